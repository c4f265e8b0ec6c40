/*
 * Talks to the UMS REST server and feeds its answers into the in-memory managers. api() builds a
 * Retrofit interface from the server URL stored in PreferenceStore, and rebuilds it when that URL
 * changes. call() runs a request asynchronously and hands a Result either the body or null on any
 * error, on the main thread. loadAll() fetches config, branding, contacts and rooms, then starts a
 * message poll that repeats itself every five seconds; lastSequence keeps the poll's position in
 * the message stream.
 */
package org.belrito.iris.http;

import android.os.Handler;
import android.os.Looper;

import com.belrito.android.log.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.driveuc.connect.and.R;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.MessageManager;
import org.belrito.iris.managers.PresenceManager;
import org.belrito.iris.managers.RoomInfoManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.managers.RoomInfoManager.RoomInfo;
import org.belrito.iris.util.AppUtil;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.FeatureConfig;
import org.belrito.iris.util.PreferenceStore;
import org.belrito.iris.util.Utility;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public class UmsClient {

    private static final String TAG = "UmsClient";

    /**
     * Delay between two message polls; the poll runnable reposts itself with this delay after each
     * fetch.
     */
    private static final long POLL_INTERVAL_MS = 5000;

    private static UmsClient instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UmsApi api;
    private String baseUrl;
    /**
     * Holds the server's last value from the newest poll and is sent as the after query, so each
     * poll asks only for newer messages; it is reset to 0 when the server URL changes.
     */
    private long lastSequence;
    /**
     * Stays false until the first poll after a reset has returned, so that backlog does not set
     * the incoming-message sound flag.
     */
    private boolean fetched;
    /**
     * Fetches, then reposts itself on the main looper, forming an endless chain; loadAll removes
     * any pending copy first, so calling loadAll again restarts the chain rather than stacking a
     * second one.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            fetchNewMessages();
            mainHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    /**
     * Receives the response body, or null when the request failed or the server answered with a
     * non-success code.
     */
    public interface Result<T> {
        void done(T body);
    }

    public interface UmsApi {
        @GET("ums/users/{uid}/config")
        Call<ConfigDetailsBean> config(@Path("uid") String uid);

        @GET("ums/branding")
        Call<DynamicBrandingResponse> branding();

        @GET("ums/users/{uid}/contacts")
        Call<List<Contact>> contacts(@Path("uid") String uid);

        @GET("ums/users/{uid}/presence/{cid}")
        Call<PresenceBean> presence(@Path("uid") String uid, @Path("cid") String contactId);

        @GET("ums/users/{uid}/rooms")
        Call<List<RoomInfo>> rooms(@Path("uid") String uid);

        @GET("ums/users/{uid}/messages")
        Call<Messages> messages(@Path("uid") String uid, @Query("after") long after);

        @POST("ums/users/{uid}/messages")
        Call<ResponseBody> send(@Path("uid") String uid, @Body SendMessageRequest request);

        @POST("ums/rooms/{roomId}/join")
        Call<RoomInfo> join(@Path("roomId") String roomId, @Query("userId") String uid);

        @POST("ums/rooms/{roomId}/leave")
        Call<ResponseBody> leave(@Path("roomId") String roomId, @Query("userId") String uid);

        @GET("ums/rooms/{roomId}/participants")
        Call<List<MUCParticipant>> participants(@Path("roomId") String roomId);

        /**
         * Takes a full URL, so the request goes to that address instead of the base URL given to
         * Retrofit.
         */
        @POST
        Call<ResponseBody> placeCall(@Url String url, @Query("address") String address, @Query("type") int type);
    }

    /**
     * Poll answer filled by Gson: the new messages and the sequence value to pass as after on the
     * next poll.
     */
    public static class Messages {
        List<MessageBean> messages;
        long last;
    }

    public static synchronized UmsClient getInstance() {
        if (instance == null) {
            instance = new UmsClient();
        }
        return instance;
    }

    public String getUserId() {
        return PreferenceStore.getString("userId", AppUtil.getContext().getString(R.string.default_user_id));
    }

    /**
     * Synchronized because it can reset shared poll state. Building a new client also sets
     * lastSequence to 0 and fetched to false, so after a server switch the next poll starts from
     * the beginning and its backlog stays silent. Callbacks run through mainHandler.post, so every
     * Result runs on the main thread.
     */
    public synchronized UmsApi api() {
        String url = PreferenceStore.getString("umsServerUrl", AppUtil.getContext().getString(R.string.default_ums_server_url));
        if (api == null || !url.equals(baseUrl)) {
            baseUrl = url;
            lastSequence = 0;
            fetched = false;
            api = new Retrofit.Builder().baseUrl(url).callbackExecutor(mainHandler::post)
                    .addConverterFactory(GsonConverterFactory.create()).build().create(UmsApi.class);
        }
        return api;
    }

    /**
     * Errors are logged with the request URL and then reported as null, so callers cannot tell a
     * failed call from a non-success code; a successful answer with no body also arrives as null.
     */
    public <T> void call(Call<T> call, Result<T> result) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (!response.isSuccessful()) {
                    Logger.e(TAG, call.request().url() + " answered " + response.code());
                }
                result.done(response.isSuccessful() ? response.body() : null);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                Logger.e(TAG, call.request().url() + " failed: " + t.getMessage());
                result.done(null);
            }
        });
    }

    /**
     * The four requests run in parallel and may finish in any order; each handler skips a null
     * result, so a failed request leaves the previous data in place.
     */
    public void loadAll() {
        String uid = getUserId();
        call(api().config(uid), config -> {
            if (config != null) {
                FeatureConfig.getInstance().setConfig(config);
            }
        });
        call(api().branding(), branding -> {
            if (branding != null) {
                DynamicBranding.setBrandingResponse(branding);
                DynamicBranding.applyBranding(AppUtil.getContext());
            }
        });
        call(api().contacts(uid), contacts -> {
            if (contacts != null) {
                ContactManager.getInstance().setContacts(contacts);
                // Seeds each contact's presence from the value carried in the contact list, before
                // any per-contact presence request.
                for (Contact contact : contacts) {
                    PresenceManager.getInstance().setPresence(contact.getContactId(), new PresenceBean(contact.getPresence()));
                }
            }
        });
        call(api().rooms(uid), rooms -> {
            if (rooms != null) {
                RoomInfoManager.getInstance().setRooms(rooms);
                RoomManager.getInstance().notifyChange(R.string.mucroomlistupdate);
            }
        });
        // Drops any queued poll before running one now, so the chain restarts at once.
        mainHandler.removeCallbacks(poll);
        poll.run();
    }

    public void fetchPresence(String contactId) {
        // A null answer is passed on unchanged, which makes PresenceManager drop the cached
        // presence for that contact.
        call(api().presence(getUserId(), contactId), presence -> PresenceManager.getInstance().setPresence(contactId, presence));
    }

    public void fetchNewMessages() {
        // api() is evaluated before lastSequence is read, so if the server URL changed the request
        // already uses the reset value 0.
        call(api().messages(getUserId(), lastSequence), result -> {
            if (result == null || result.messages == null) {
                return;
            }
            List<MessageBean> received = new ArrayList<>();
            for (MessageBean message : result.messages) {
                String type = message.getType();
                // Own messages echoed back by the server are marked sent; incoming one-to-one chat
                // and SMS messages are filed under the sender's window and contact.
                if (message.isSender()) {
                    message.setStatus(MessageBean.STATUS_SENT);
                } else if ("chat".equalsIgnoreCase(type) || "SMS".equalsIgnoreCase(type)) {
                    message.setWindowId(message.getFrom());
                    message.setContactId(message.getFrom());
                }
                // Flags a pending receive sound only for incoming messages whose id is not yet
                // stored, and only after the first poll since a reset; this check must come before
                // saveMessages below, or every message would already be known.
                if (fetched && !message.isSender() && MessageManager.getInstance().getMessage(message.getMsgId()) == null) {
                    Utility.receiveSoundPending = true;
                }
                received.add(message);
            }
            // max keeps the position from moving backwards if the server reports a smaller last
            // value.
            lastSequence = Math.max(lastSequence, result.last);
            fetched = true;
            if (!received.isEmpty()) {
                MessageManager.getInstance().saveMessages(received);
            }
        });
    }

    /**
     * Stores the message as sending before the request so it shows up at once, then saves it again
     * with the outcome. The first save assigns a msgId when there is none, so the second save
     * replaces the same entry instead of adding another.
     */
    public void send(SendMessageRequest request) {
        // The request must carry a MessageBean, or this cast throws.
        MessageBean message = (MessageBean) request.getMessage();
        message.setIsSender(true);
        message.setStatus(MessageBean.STATUS_SENDING);
        MessageManager.getInstance().saveMessage(message);
        call(api().send(getUserId(), request), body -> {
            message.setStatus(body != null ? MessageBean.STATUS_SENT : MessageBean.STATUS_FAILED);
            MessageManager.getInstance().saveMessage(message);
        });
    }
}
