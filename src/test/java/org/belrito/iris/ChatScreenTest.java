package org.belrito.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driveuc.connect.and.R;

import org.belrito.iris.datamodel.db.MessageBean;
import org.junit.Test;

public class ChatScreenTest extends AppTestBase {

    @Test
    public void opensAConversationFromRecentChats() {
        start();
        assertEquals("group-5", ((MessageBean) recentChats().getItemAtPosition(0)).getWindowId());
        openChat("bob@example.com");
        assertEquals("Bob Baker", text(R.id.toolbar_title));
        assertEquals("Available", text(R.id.toolbar_subtitle));
        assertEquals(View.VISIBLE, view(R.id.composeView).getVisibility());
        RecyclerView list = (RecyclerView) view(R.id.chat_listView);
        assertEquals(2, list.getAdapter().getItemCount());
        System.out.println("title=" + text(R.id.toolbar_title) + " subtitle=" + text(R.id.toolbar_subtitle));
    }
}
