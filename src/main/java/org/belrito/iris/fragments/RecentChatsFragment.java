/*
 * Shows the recent chats list, one row per MessageBean from MessageManager.getRecentChats, titled
 * by chat type with an unread count suffix. The whole list reloads on start, whenever the
 * registered ContentObserver fires, and on status or close notices. removeChat instead drops rows
 * locally until the next reload. Tapping a row calls HomeScreenActivity.openChat, so the host must
 * be that activity or the cast throws.
 */
package org.belrito.iris.fragments;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.driveuc.connect.and.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.UmsClient;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.MessageManager;
import org.belrito.iris.managers.RoomInfoManager;
import org.belrito.iris.util.Utility;

public class RecentChatsFragment extends BaseFragment {

    public static final String TAG = "RecentChatsFragment";

    /**
     * Backing list for the adapter and the click handler; list positions index straight into it.
     */
    private final List<MessageBean> chats = new ArrayList<>();
    private final ChatsAdapter adapter = new ChatsAdapter();
    /**
     * Its Handler is on the main looper, so refresh and notifyDataSetChanged run on the UI thread
     * whatever thread reports the change.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            refresh();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.recent_chats_layout, container, false);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> ((HomeScreenActivity) requireActivity()).openChat(chats.get(position)));
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered under this fragment's TAG, the same key onDestroy uses to unregister.
        MessageManager.getInstance().registerObserver(TAG, observer);
        refresh();
    }

    @Override
    public void onDestroy() {
        MessageManager.getInstance().unregisterObserver(TAG);
        super.onDestroy();
    }

    /**
     * The arguments are ignored; any status change triggers a full reload.
     */
    public void updateChatStatus(String windowId, int status) {
        refresh();
    }

    public void onChatClosed(boolean refreshSelection) {
        refresh();
    }

    public void removeChat(String windowId) {
        // Walks backwards so removals don't shift indices not yet visited. Every case-insensitive
        // match goes, for example [A, B, a] with "a" leaves [B].
        for (int i = chats.size() - 1; i >= 0; i--) {
            if (windowId.equalsIgnoreCase(chats.get(i).getWindowId())) {
                chats.remove(i);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The list is replaced wholesale before notifying, so the adapter never sees a partial reload.
     */
    private void refresh() {
        chats.clear();
        chats.addAll(MessageManager.getInstance().getRecentChats());
        adapter.notifyDataSetChanged();
    }

    private String titleOf(MessageBean message) {
        // A null type is treated as "chat". For "groupchat" the room owner, or the address if the
        // room is unknown, is compared with the current user to pick "my room" or another owner's
        // room. "groupalias" and "groupchatad" get fixed titles. An own message of any other type
        // except chat or SMS is titled broadcast. Everything else shows the other party's name.
        String type = message.getType() != null ? message.getType() : "chat";
        String party = Utility.isOwnMessage(message) ? message.getTo() : message.getFrom();
        if ("groupchat".equalsIgnoreCase(type)) {
            RoomInfoManager.RoomInfo room = RoomInfoManager.getInstance().getRoom(party);
            party = room != null ? room.owner : party;
            return UmsClient.getInstance().getUserId().equalsIgnoreCase(party) ? getString(R.string.my_room) : getString(R.string.others_room, nameOf(party));
        } else if ("groupalias".equalsIgnoreCase(type)) {
            return getString(R.string.group_messaging);
        } else if ("groupchatad".equalsIgnoreCase(type)) {
            return getString(R.string.group_chat);
        } else if (Utility.isOwnMessage(message) && !"chat".equalsIgnoreCase(type) && !"SMS".equalsIgnoreCase(type)) {
            return getString(R.string.broadcast);
        }
        return nameOf(party);
    }

    private String nameOf(String address) {
        Contact contact = ContactManager.getInstance().getContact(address);
        // An address with no matching contact is shown as it is.
        return contact != null ? Utility.getDisplayName(contact) : address;
    }

    private class ChatsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return chats.size();
        }

        @Override
        public Object getItem(int position) {
            return chats.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids change whenever the list reloads.
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Reuses the recycled row when one is passed in.
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_chat_row, parent, false);
            }
            MessageBean message = chats.get(position);
            // For example, 3 unread gives "Title (3)", and zero unread adds no suffix.
            int unread = MessageManager.getInstance().getUnreadCount(message.getWindowId());
            ((TextView) row.findViewById(R.id.row_title)).setText(titleOf(message) + (unread > 0 ? " (" + unread + ")" : ""));
            ((TextView) row.findViewById(R.id.row_body)).setText(message.getBody());
            return row;
        }
    }
}
