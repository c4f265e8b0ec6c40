/*
 * Drives the chat screen against the stub messaging server: sending by button and by Enter, the
 * send gate, retrying a failed send, replies and room menu chats, deleting a chat, incoming
 * messages, and refreshes triggered by manager notifications. Results are checked on screen,
 * through the chat list's adapter count and its row views. They are also checked on the server, by
 * reading a user's stored messages over HTTP with mailbox. Each test calls start before opening a
 * chat, and waitFor polls because sends and arrivals complete asynchronously.
 */
package org.belrito.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.driveuc.connect.and.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.MessageManager;
import org.belrito.iris.managers.RoomInfoManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.util.FeatureConfig;
import org.belrito.iris.util.PreferenceStore;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import umsserver.UmsStandIn;

public class MessagingTest extends AppTestBase {

    @Test
    public void sendsByButtonAndEnterButNotBlankText() throws Exception {
        start();
        openChat("bob@example.com");
        TextView send = (TextView) view(R.id.sendMessage);
        // Send stays disabled while the compose field is empty; whitespace-only text is clicked
        // too, to show blank input is not sent.
        assertFalse(send.isEnabled());
        compose().setText("  ");
        send.performClick();
        compose().setText("Lunch at one?");
        assertTrue(send.isEnabled());
        send.performClick();
        assertEquals("", compose().getText().toString());
        // Worked count: the chat opens with two messages, the blank click adds none and the real
        // send makes three.
        waitFor(() -> count() == 3);
        compose().setText("See you");
        // Enter on the compose field sends the same way as the button.
        compose().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> count() == 4);
        JsonArray got = mailbox("bob@example.com");
        // Exactly two messages on the server confirms the blank text never went out.
        assertEquals(2, got.size());
        assertEquals("Lunch at one?", got.get(0).getAsJsonObject().get("body").getAsString());
        assertEquals("See you", got.get(1).getAsJsonObject().get("body").getAsString());
    }

    @Test
    public void sendStaysOffWhileMessagingIsNotAllowed() {
        start();
        // Replaces the feature config after start; with only these two flags set, send stays
        // disabled even with text present.
        FeatureConfig.getInstance().setConfig(new Gson().fromJson("{chatEnabled:true,presenceEnabled:true}", ConfigDetailsBean.class));
        openChat("bob@example.com");
        compose().setText("Hello");
        assertFalse(view(R.id.sendMessage).isEnabled());
    }

    @Test
    public void failedMessageIsSentAgainWithItsIdOnTryAgain() throws Exception {
        start();
        openChat("bob@example.com");
        // Stopping the server makes the next send fail and shows the error icon on its row.
        server.stop();
        compose().setText("Still there?");
        view(R.id.sendMessage).performClick();
        waitFor(() -> errorIcon() != null && errorIcon().getVisibility() == View.VISIBLE);
        // The row's tag holds the message, which gives the id to check after the retry.
        String msgId = ((MessageBean) errorIcon().getTag()).getMsgId();
        errorIcon().performClick();
        Button retry = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Try again", retry.getText().toString());
        // A fresh stub starts from the same data, and its base URL is stored so the retry reaches
        // it.
        server = UmsStandIn.start("stubs/ums-data.json", 0);
        PreferenceStore.putString("umsServerUrl", server.getBaseUrl());
        retry.performClick();
        waitFor(() -> errorIcon().getVisibility() == View.GONE);
        // Still three rows: the retry resends the existing message under the same id rather than
        // adding a new one.
        assertEquals(3, count());
        assertEquals(MessageBean.STATUS_SENT, MessageManager.getInstance().getMessage(msgId).getStatus());
        JsonArray got = mailbox("bob@example.com");
        assertEquals(1, got.size());
        assertEquals(msgId, got.get(0).getAsJsonObject().get("msgId").getAsString());
    }

    @Test
    public void replyToBroadcastAndRoomMenuChatOpenOneToOneChats() throws Exception {
        start();
        openChat("group-2");
        // group-2 shows a reply bar naming its sender, and tapping it opens a one-to-one chat with
        // that person.
        assertEquals("Reply to Dave Dunn", ((TextView) view(R.id.replyTo)).getText().toString());
        view(R.id.replyTo).performClick();
        awaitChat();
        assertEquals("Dave Dunn", text(R.id.toolbar_title));
        compose().setText("Count me in");
        view(R.id.sendMessage).performClick();
        waitFor(() -> count() == 1);
        // The reply lands in Dave's mailbox as a plain chat message.
        assertEquals("chat", mailbox("dave@example.com").get(0).getAsJsonObject().get("type").getAsString());
        openChat("room-bob");
        assertEquals("Chat Bob Baker", menu().findItem(R.id.menu_chat).getTitle().toString());
        // The room menu offers a chat with Bob, which opens his one-to-one chat with its two
        // messages.
        menu().performIdentifierAction(R.id.menu_chat, 0);
        awaitChat();
        assertEquals("Bob Baker", text(R.id.toolbar_title));
        assertEquals(2, count());
    }

    @Test
    public void deleteChatRemovesMessagesChatAndRow() {
        start();
        openChat("bob@example.com");
        assertTrue(menu().findItem(R.id.delete_chat).isVisible());
        menu().performIdentifierAction(R.id.delete_chat, 0);
        idle();
        // The deletion is checked in three places: the open chat is closed, Bob's stored messages
        // are gone, and the recent list keeps nine rows, none of them Bob's.
        assertNull(chat());
        assertTrue(MessageManager.getInstance().getMessages("bob@example.com").isEmpty());
        assertEquals(9, recentChats().getCount());
        for (int i = 0; i < 9; i++) {
            assertFalse(((MessageBean) recentChats().getItemAtPosition(i)).getWindowId().equals("bob@example.com"));
        }
    }

    @Test
    public void arrivalsShowInOpenChatsByThemselvesWithOneSoundEachButSendingIsSilent() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Gives every media source a duration so players can start, and records each player as it
        // is created so sounds can be counted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start();
        openChat("group-1");
        assertTrue(menu().findItem(R.id.get_new_msg).isVisible());
        compose().setText("Thanks");
        view(R.id.sendMessage).performClick();
        // The send adds no player; the i + 1 count after each arrival below shows that sending is
        // silent.
        waitFor(() -> count() == 3);
        // Each row holds the window id, the message type, the body and the recipient. The first
        // message arrives in the chat already open, the others after their own chat is opened.
        String[][] arrivals = {{"group-1", "groupalias", "New slides", "group-1"},
                {"bob@example.com", "chat", "Call me", "alice@example.com"}, {"room-alice", "groupchat", "Agenda is up", "room-alice"}};
        for (int i = 0; i < arrivals.length; i++) {
            String[] arrival = arrivals[i];
            if (i > 0) {
                openChat(arrival[0]);
            }
            int before = count();
            // The stub pushes this message to the app with Bob as the sender.
            server.deliver(new Gson().fromJson("{from:'bob@example.com',to:'" + arrival[3]
                    + "',windowId:'" + arrival[0] + "',type:'" + arrival[1] + "',body:'" + arrival[2]
                    + "',members:[{value:'alice@example.com'}]}", JsonObject.class));
            waitFor(() -> count() == before + 1);
            assertEquals(0, MessageManager.getInstance().getUnreadCount(arrival[0])); // read while open
            // There is one player per arrival, and each plays the receive sound.
            assertEquals(i + 1, players.size());
            assertEquals(R.raw.receive_sound, players.get(i).getSourceResId());
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(i).getState());
            MessageBean top = (MessageBean) recentChats().getItemAtPosition(0);
            // The arriving message moves its chat to the top of the recent list.
            assertEquals(arrival[0] + ": " + arrival[2], top.getWindowId() + ": " + top.getBody());
        }
    }

    @Test
    public void vcardRoomListAndContactChangesRefreshTheOpenChat() {
        start();
        openChat("room-bob");
        assertEquals(View.VISIBLE, view(R.id.joinRoomParent).getVisibility());
        // Marks the room active directly. The vcard notification must then show Leave room while
        // compose stays hidden until the room list notification.
        RoomInfoManager.getInstance().getRoom("room-bob").active = true;
        MessageManager.getInstance().notifyChange(R.string.vcardupdate);
        waitFor(() -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_leave_room).isVisible());
        assertEquals(View.GONE, view(R.id.composeView).getVisibility());
        RoomManager.getInstance().notifyChange(R.string.mucroomlistupdate);
        waitFor(() -> view(R.id.composeView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.joinRoomParent).getVisibility());
        // Renaming Bob in the contact list must retitle the open room without reopening it.
        ContactManager.getInstance().setContacts(List.of(new Gson().fromJson(
                "{contactId:'bob@example.com',firstName:'Robert',lastName:'Baker'}", Contact.class)));
        waitFor(() -> text(R.id.toolbar_title).equals("Robert Baker's room"));
    }

    private EditText compose() {
        return (EditText) view(R.id.messageComposeEdtText);
    }

    private int count() {
        return ((RecyclerView) view(R.id.chat_listView)).getAdapter().getItemCount();
    }

    private View errorIcon() {
        // Looks up the last row's error icon; the holder is null while that row is not laid out,
        // so callers check for null.
        RecyclerView.ViewHolder row = ((RecyclerView) view(R.id.chat_listView)).findViewHolderForAdapterPosition(count() - 1);
        return row != null ? row.itemView.findViewById(R.id.msgSendErrorImg) : null;
    }

    private JsonArray mailbox(String uid) throws Exception {
        // Reads every stored message for uid from the stub's endpoint; try-with-resources closes
        // the stream.
        URL url = new URL(server.getBaseUrl() + "ums/users/" + uid + "/messages?after=0");
        try (InputStreamReader in = new InputStreamReader(url.openStream())) {
            return new Gson().fromJson(in, JsonObject.class).getAsJsonArray("messages");
        }
    }
}
