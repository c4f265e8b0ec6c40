/*
 * Places calls by asking the UMS server to dial an address, and answers video-calling questions
 * from the server config. call, callRoom and callContact each pick an address and pass it to dial,
 * which builds the actions URL from DynamicBranding and sends it through UmsClient.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.text.TextUtils;

import com.belrito.android.log.Logger;
import com.belrito.android.xsilibrary.data.CallTarget;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.http.UmsClient;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.FeatureConfig;

public class CallManager {

    private static final String TAG = "CallManager";

    private static CallManager instance;

    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    public boolean isVideoCallEnabled() {
        return FeatureConfig.getInstance().getConfig().isVideoCallEnabled();
    }

    public boolean hasDialingChoice(CallTarget target) {
        return target != null && isVideoCallEnabled() && target.isVideoCapable();
    }

    public void call(Activity activity, CallTarget target, int callType) {
        dial(target != null ? target.getAddress() : null, callType);
    }

    public void callRoom(Activity activity, CallTarget target, int callType) {
        dial(target != null ? target.getRoomAddress() : null, callType);
    }

    /**
     * Prefers the contact's number and falls back to its jid when the number is empty; contact
     * must not be null.
     */
    public void callContact(Activity activity, Contact contact, int callType) {
        dial(!TextUtils.isEmpty(contact.getNumber()) ? contact.getNumber() : contact.getJid(), callType);
    }

    /**
     * A null or empty address is logged and dropped without a request. The outcome is only logged:
     * true when the server answered with a body, false on any error.
     */
    private void dial(String address, int callType) {
        if (TextUtils.isEmpty(address)) {
            Logger.d(TAG, "Nothing to dial");
            return;
        }
        UmsClient client = UmsClient.getInstance();
        // Example: endpoint E, actions path P and user u give E + P + /user/u/calls/new.
        String url = DynamicBranding.getEndpointUrl() + DynamicBranding.getActionsPath() + "/user/" + client.getUserId() + "/calls/new";
        client.call(client.api().placeCall(url, address, callType), body -> Logger.d(TAG, "Call placed to " + address + ": " + (body != null)));
    }
}
