/*
 * Checks that each of the ten stub chats opens with the right title, subtitle, bottom bar and
 * message count. Each expected value has the form "title|subtitle|bar|count", where bar lists the
 * visible bottom-bar views as built by bar(). A second test checks that a query string scrolls the
 * opened chat to the matching message.
 */
package org.belrito.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.driveuc.connect.and.R;
import com.google.gson.JsonObject;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.MessageManager;
import org.junit.Test;

public class ChatScreenTest extends AppTestBase {

    @Test
    public void eachChatTypeOpensWithItsHeaderBarAndMessages() {
        start();
        String[][] chats = {
                {"group-5", "Group chat||read-only[This chat is read only.]|1"},
                {"group-4", "Carol Chen|Back at three|read-only[This is a one-way message.]|1"},
                {"group-3", "Broadcast|Bob, Carol and 1 more|compose read-only[] broadcast-icon|1"},
                {"group-2", "Dave Dunn||read-only[This is a one-way message.] reply[Reply to Dave Dunn]|1"},
                {"group-1", "Group messaging|Bob, Carol|compose|2"},
                {"room-alice", "My room||compose|2"},
                {"room-carol", "Carol Chen's room||webex|1"},
                {"room-bob", "Bob Baker's room||join[Join room]|2"},
                {"+15550100", "+15550100|SMS message|compose|2"},
                {"bob@example.com", "Bob Baker|Available|compose|2"}};
        for (int i = 0; i < chats.length; i++) {
            // The recent list's order must match the table row by row before each chat is opened.
            assertEquals(chats[i][0], ((MessageBean) recentChats().getItemAtPosition(i)).getWindowId());
            openChat(chats[i][0]);
            // A hidden subtitle counts as empty, so text left over in a hidden view does not
            // affect the comparison.
            String subtitle = activity.findViewById(R.id.toolbar_subtitle).isShown() ? text(R.id.toolbar_subtitle) : "";
            assertEquals(chats[i][0], chats[i][1], text(R.id.toolbar_title) + "|" + subtitle + "|" + bar() + "|"
                    + ((RecyclerView) view(R.id.chat_listView)).getAdapter().getItemCount());
            // Closing and idling return to the list before the next row is checked.
            activity.closeChat(false);
            idle();
        }
    }

    @Test
    public void aQueryStringScrollsToItsMessageOtherwiseTheLastShows() {
        // The 40 messages are queued before start so they arrive in the first sync. With Bob's two
        // stub messages, the chat holds 42 items and its last position is 41.
        for (int i = 0; i < 40; i++) {
            JsonObject message = new JsonObject();
            message.addProperty("msgId", "line-" + i);
            message.addProperty("type", "chat");
            message.addProperty("from", "bob@example.com");
            message.addProperty("to", "alice@example.com");
            message.addProperty("body", "Line " + i);
            message.addProperty("createdTs", 1700000070000L + i);
            server.deliver(message);
        }
        start();
        Bundle chatWindow = new Bundle();
        chatWindow.putString("queryString", "Line 12");
        activity.openChat(MessageManager.getInstance().getMessage("line-12"), chatWindow);
        awaitChat();
        LinearLayoutManager layout = layout();
        // line-12 sits at position 14, after the two stub messages at positions 0 and 1. So the
        // visible window must start past the top and include position 14.
        assertTrue(layout.findFirstVisibleItemPosition() > 0 && layout.findFirstVisibleItemPosition() <= 14);
        assertTrue(layout.findLastVisibleItemPosition() >= 14 && layout.findLastVisibleItemPosition() < 41);
        activity.closeChat(false);
        idle();
        openChat("bob@example.com");
        // Opened again without a query, the chat shows its last message.
        assertEquals(41, layout().findLastVisibleItemPosition());
    }

    private LinearLayoutManager layout() {
        return (LinearLayoutManager) ((RecyclerView) view(R.id.chat_listView)).getLayoutManager();
    }

    private String bar() {
        // Adds a space-separated token for each visible bar view, with that view's label in
        // brackets, and trims the trailing space.
        String bar = view(R.id.composeView).isShown() ? "compose " : "";
        bar += view(R.id.readOnlyView).isShown() ? "read-only[" + label(R.id.readOnlyMessage) + "] " : "";
        bar += view(R.id.joinRoomButton).isShown() ? "join[" + label(R.id.joinRoomButton) + "] " : "";
        bar += view(R.id.webexJoinRoomLayout).isShown() ? "webex " : "";
        bar += view(R.id.broadcast).isShown() ? "broadcast-icon " : "";
        return (bar + (view(R.id.replyTo).isShown() ? "reply[" + label(R.id.replyTo) + "]" : "")).trim();
    }

    private String label(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
