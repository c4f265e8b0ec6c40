/*
 * Turns a contact id into a CallTarget by combining contact details from ContactManager, room
 * details from RoomInfoManager and video capability from CallManager. The result is published
 * through one LiveData that each call replaces.
 */
package org.belrito.iris.viewmodels;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.belrito.android.xsilibrary.data.CallTarget;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.RoomInfoManager;
import org.belrito.iris.util.Utility;

public class ContactViewModel extends ViewModel {

    private final MutableLiveData<CallTarget> callTarget = new MutableLiveData<>();

    public LiveData<CallTarget> getCallTarget(String contactId) {
        Contact contact = ContactManager.getInstance().getContact(contactId);
        RoomInfoManager.RoomInfo room = RoomInfoManager.getInstance().getRoom(contactId);
        CallTarget target = new CallTarget();
        if (contact != null) {
            // Prefers the contact's phone number over its jid as the address. With no contact
            // record, the raw id serves as both address and name.
            target.setAddress(!TextUtils.isEmpty(contact.getNumber()) ? contact.getNumber() : contact.getJid());
            target.setName(Utility.getDisplayName(contact));
        } else {
            target.setAddress(contactId);
            target.setName(contactId);
        }
        // Video capability comes from the global call setting, not from the contact or the room.
        target.setVideoCapable(CallManager.getInstance().isVideoCallEnabled());
        if (room != null) {
            // The room flag is true only when the id has room info but no contact record. Room
            // number, call service and dialable are copied whenever room info exists.
            target.setRoom(contact == null);
            target.setRoomAddress(room.number);
            target.setCallService(room.callService);
            target.setDialable(room.dialable);
        }
        callTarget.setValue(target);
        return callTarget;
    }
}
