package org.belrito.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.driveuc.connect.and.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.http.UmsClient;
import org.belrito.iris.managers.MessageManager;
import org.belrito.iris.managers.PresenceManager;
import org.belrito.iris.util.PreferenceStore;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

public class ChatExtrasTest extends AppTestBase {

    @Test
    public void sharedContentPageOpensTheChatsLinksAndGoesBackToTheConversation() {
        start();
        server.deliver(new Gson().fromJson("{type:'chat',from:'carol@example.com',to:'alice@example.com',"
                + "body:'Draft at docs.example.com/notes'}", JsonObject.class));
        // Carol's raw message and Dave's delivered note add two senders, so the recent list grows
        // from 10 to 12 rows.
        deliver("dave@example.com", 0);
        waitFor(() -> recentChats().getCount() == 12);
        openChat("bob@example.com");
        // With HUB_ENABLED false the shared-content item is hidden; it is set back to true before
        // the page is opened.
        PreferenceStore.putBoolean("HUB_ENABLED", false);
        assertFalse(item(R.id.shared_content).isVisible());
        PreferenceStore.putBoolean("HUB_ENABLED", true);
        ListView links = sharedContent();
        assertEquals(1, links.getCount());
        // The item stays hidden while the page is showing. Pressing back returns to the
        // conversation and makes it visible again.
        assertFalse(item(R.id.shared_content).isVisible());
        assertEquals("https://www.example.com/lunch-menu", openedLink(links));
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(links.isShown());
        assertTrue(view(R.id.chat_listView).isShown());
        assertTrue(item(R.id.shared_content).isVisible());

        openChat("carol@example.com");
        links = sharedContent();
        assertEquals("http://docs.example.com/notes", openedLink(links));
        // The toolbar's back arrow also leaves the page and shows the conversation again.
        arrow().performClick();
        idle();
        assertTrue(view(R.id.chat_listView).isShown());
        assertFalse(links.isShown());

        openChat("dave@example.com");
        links = sharedContent();
        // A chat with no links shows the placeholder string as its first row, and clicking that
        // row starts no activity.
        assertEquals(activity.getString(R.string.no_shared_content), links.getItemAtPosition(0));
        assertNull(openedLink(links));
    }

    @Test
    public void voiceInputFillsTheComposeField() {
        start();
        openChat("bob@example.com");
        // Two recognition results are supplied; only the first is expected in the compose field.
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("hello there", "hello")));
        // A cancelled result leaves the field empty, while an OK result fills it and enables the
        // send button.
        speak(Activity.RESULT_CANCELED, said);
        assertEquals("", text(R.id.messageComposeEdtText));
        speak(Activity.RESULT_OK, said);
        assertEquals("hello there", text(R.id.messageComposeEdtText));
        assertTrue(view(R.id.sendMessage).isEnabled());
    }

    @Test
    public void mediaButtonOffersCameraAndGallery() {
        start();
        openChat("bob@example.com");
        // The media button and its surrounding layout open the same chooser. Position 0 starts the
        // camera, and position 1 starts a content picker for images.
        view(R.id.sendMedia).performClick();
        pick(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        view(R.id.sendMediaLayout).performClick();
        pick(1);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
    }

    @Test
    public void tappingTheReadOnlyBarExplainsIt() {
        start();
        // Tapping group-4's read-only bar opens no dialog; tapping group-5's shows an explanation.
        openChat("group-4");
        view(R.id.readOnlyView).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        openChat("group-5");
        assertEquals("This chat is read only.", text(R.id.readOnlyMessage));
        view(R.id.readOnlyView).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("You cannot reply in this chat.", ((TextView) info.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void subtitleShowsTheOtherPartysPresence() {
        start();
        deliver("carol@example.com", 0);
        deliver("dave@example.com", 0);
        waitFor(() -> recentChats().getCount() == 12);
        openChat("bob@example.com");
        assertEquals("Available", text(R.id.toolbar_subtitle));
        // Changing presence in PresenceManager updates the open chat's subtitle without reopening
        // the chat.
        PresenceManager.getInstance().setPresence("bob@example.com", new PresenceBean("dnd"));
        assertEquals("Do not disturb", text(R.id.toolbar_subtitle));
        openChat("carol@example.com");
        assertEquals("Away", text(R.id.toolbar_subtitle));
        openChat("dave@example.com");
        assertEquals("Offline", text(R.id.toolbar_subtitle));
        // Once the presenceEnabled preference is off, the subtitle is hidden in the next chat
        // opened.
        PreferenceStore.putBoolean("presenceEnabled", false);
        openChat("carol@example.com");
        idle();
        assertFalse(activity.findViewById(R.id.toolbar_subtitle).isShown());
    }

    @Test
    public void openingTheKeyboardScrollsToTheLastMessage() {
        start();
        // Fifteen new notes plus the two messages Bob already has make 17, so the last adapter
        // position is 16.
        for (int i = 1; i <= 15; i++) {
            deliver("bob@example.com", i);
        }
        waitFor(() -> MessageManager.getInstance().getMessages("bob@example.com").size() == 17);
        openChat("bob@example.com");
        // Cycles the activity through pause, stop, restart and resume before measuring.
        controller.pause().stop().restart().resume();
        idle();
        RecyclerView list = (RecyclerView) view(R.id.chat_listView);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        list.scrollToPosition(0);
        idle();
        int screen = activity.getResources().getDisplayMetrics().heightPixels;
        // Starting from the top, a display at 86% height must still show the early rows. At 60%
        // the list must jump to the last message, position 16.
        keyboard((int) (screen * 0.86));
        assertTrue(layout.findLastVisibleItemPosition() < 10);
        keyboard((int) (screen * 0.6));
        assertEquals(16, layout.findLastVisibleItemPosition());
    }

    @Test
    public void backArrowClosesTheChat() {
        start();
        openChat("bob@example.com");
        arrow().performClick();
        idle();
        assertNull(chat());
        assertEquals("Recent chats", text(R.id.toolbar_title));
        assertTrue(recentChats().isShown());
        // After closing, no chat fragment remains, the recent-chats title and list return, and the
        // navigation icon is removed.
        assertNull(toolbar().getNavigationIcon());
    }

    private View arrow() {
        ArrayList<View> arrow = new ArrayList<>();
        // The back arrow is found by its content description, the cancel string.
        toolbar().findViewsWithText(arrow, activity.getString(R.string.cancel), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return arrow.get(0);
    }

    private ListView sharedContent() {
        // Opens the page through the menu item id and requires the link list to be visible.
        toolbar().getMenu().performIdentifierAction(R.id.shared_content, 0);
        idle();
        ListView links = activity.findViewById(R.id.shared_content_list);
        assertTrue(links.isShown());
        return links;
    }

    private String openedLink(ListView links) {
        links.performItemClick(null, 0, 0);
        // Reads the application's next started activity, so null means that no link was opened.
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        return view != null ? view.getDataString() : null;
    }

    private Toolbar toolbar() {
        return activity.findViewById(R.id.toolbar);
    }

    private MenuItem item(int id) {
        return menu().findItem(id);
    }

    private void speak(int result, Intent said) {
        view(R.id.voiceCommandMsg).performClick();
        // The voice button must start a speech-recognition activity for a result; the given result
        // code and data are then returned to that same intent.
        Intent speech = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(activity).receiveResult(speech, result, said);
        idle();
    }

    private void pick(int position) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the chooser's title, its item count and the title at the given position before
        // clicking that item.
        assertEquals("Send media", shadowOf(menu).getTitle().toString());
        assertEquals(2, shadowOf(menu).getAdapter().getCount());
        assertEquals(position == 0 ? "Take photo" : "Choose from gallery",
                ((MenuItem) shadowOf(menu).getAdapter().getItem(position)).getTitle().toString());
        shadowOf(menu).clickOnItem(position);
        idle();
    }

    private void keyboard(int visibleHeight) {
        // Lowering the default display height and re-laying out the compose view simulates the
        // keyboard taking up space.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(visibleHeight);
        view(R.id.composeView).requestLayout();
        idle();
    }

    private void deliver(String from, int n) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "chat");
        message.addProperty("from", from);
        message.addProperty("to", "alice@example.com");
        message.addProperty("body", "Note " + n);
        // The timestamp grows with n so the notes sort in delivery order; n also appears in the
        // body.
        message.addProperty("createdTs", 1800000000000L + n);
        server.deliver(message);
        // Fetching at once lets the message reach MessageManager without the test waiting for a
        // later sync.
        UmsClient.getInstance().fetchNewMessages();
    }
}
