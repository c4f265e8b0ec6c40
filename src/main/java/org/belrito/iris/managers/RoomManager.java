/*
 * Joins, leaves and queries rooms through UmsClient, and tracks which rooms are active on the
 * RoomInfo objects held by RoomInfoManager. Each active-state change and each room list refresh is
 * broadcast to registered ContentObservers with the room list update URI. joinRoom returns an Rx
 * Observable that makes a blocking request on the io scheduler; the other calls use asynchronous
 * Retrofit callbacks that run on the main thread.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.driveuc.connect.and.R;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.http.UmsClient;
import org.belrito.iris.managers.RoomInfoManager.RoomInfo;
import org.belrito.iris.util.AppUtil;
import org.belrito.iris.util.Utility;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoomManager {

    private static RoomManager instance;

    private final List<ContentObserver> observers = new ArrayList<>();

    public static synchronized RoomManager getInstance() {
        if (instance == null) {
            instance = new RoomManager();
        }
        return instance;
    }

    /**
     * Ignores an observer that is already registered, so it is notified once per change.
     */
    public synchronized void registerObserver(ContentObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void unregisterObserver(ContentObserver observer) {
        observers.remove(observer);
    }

    /**
     * Observers are copied under the lock and called outside it.
     */
    public void notifyChange(int uriId) {
        Uri uri = Uri.parse(AppUtil.getContext().getString(uriId));
        List<ContentObserver> targets;
        synchronized (this) {
            targets = new ArrayList<>(observers);
        }
        for (ContentObserver observer : targets) {
            observer.dispatchChange(false, uri);
        }
    }

    public boolean isRoomActive(String roomId) {
        RoomInfo room = RoomInfoManager.getInstance().getRoom(roomId);
        // getRoom also matches by owner, so the roomId check keeps a user id that owns a room from
        // counting as that room being active.
        return room != null && room.active && room.roomId.equalsIgnoreCase(roomId);
    }

    /**
     * With a callback, the raw Retrofit response goes to it, non-success codes included; without
     * one, the join goes through UmsClient.call, which only logs errors. Neither path marks the
     * room active.
     */
    public void rejoinRoom(String roomId, Callback<RoomInfo> callback) {
        UmsClient client = UmsClient.getInstance();
        Call<RoomInfo> call = client.api().join(roomId, client.getUserId());
        if (callback != null) {
            call.enqueue(callback);
        } else {
            client.call(call, room -> { });
        }
    }

    /**
     * Nothing runs until subscribed. The request runs on the io scheduler, and a non-success code
     * or an empty body becomes an IOException error. Results are delivered on the main thread,
     * where the room is marked active.
     */
    public Observable<RoomInfo> joinRoom(Activity activity, String roomAddress, String roomId, Object options) {
        Handler main = new Handler(Looper.getMainLooper());
        return Observable.fromCallable(() -> {
            UmsClient client = UmsClient.getInstance();
            Response<RoomInfo> response = client.api().join(roomId, client.getUserId()).execute();
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Join refused: " + response.code());
            }
            return response.body();
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.from(main::post)).doOnNext(room -> setActive(roomId, true));
    }

    /**
     * A success (a body) marks the room inactive; on error the active flag stays as it was. The
     * progress indicator is hidden in both cases.
     */
    public void leaveRoom(String roomId, boolean silent) {
        UmsClient client = UmsClient.getInstance();
        client.call(client.api().leave(roomId, client.getUserId()), body -> {
            Utility.hideProgress();
            setActive(roomId, body == null && isRoomActive(roomId));
        });
    }

    /**
     * result gets null on any error.
     */
    public void getParticipants(String roomId, UmsClient.Result<List<MUCParticipant>> result) {
        UmsClient.getInstance().call(UmsClient.getInstance().api().participants(roomId), result);
    }

    public String getGuestJoinLink() {
        RoomInfo room = ownRoom();
        return room != null ? room.guestJoinLink : null;
    }

    public String getRoomInvitationLink() {
        RoomInfo room = ownRoom();
        return room != null ? room.invitationLink : null;
    }

    /**
     * The room whose id or owner is the current user id.
     */
    private RoomInfo ownRoom() {
        return RoomInfoManager.getInstance().getRoom(UmsClient.getInstance().getUserId());
    }

    /**
     * Notifies even when no room matches roomId.
     */
    private void setActive(String roomId, boolean active) {
        RoomInfo room = RoomInfoManager.getInstance().getRoom(roomId);
        if (room != null) {
            room.active = active;
        }
        notifyChange(R.string.mucroomlistupdate);
    }
}
