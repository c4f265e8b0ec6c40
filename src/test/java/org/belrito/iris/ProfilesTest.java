/*
 * Checks that each entry point opens the detail pane with the right profile or participant list:
 * one-to-one chats, an SMS number, rooms with a guest, and group messages. shown runs an action
 * and returns the pane's text once a fragment under the detail tag has a view.
 */
package org.belrito.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.driveuc.connect.and.R;

import org.belrito.iris.fragments.DetailPaneFragment;
import org.junit.Test;

public class ProfilesTest extends AppTestBase {

    /**
     * Detail text of Bob's profile: his name and number followed by two more lines, joined by
     * newlines.
     */
    private static final String BOB = "Bob Baker\n+15550102\nIn the office\nAvailable";

    @Test
    public void titleAndMenusOpenTheProfile() {
        start();
        openChat("bob@example.com");
        assertEquals(BOB, shown(() -> activity.findViewById(R.id.toolbar_title).performClick()));
        assertEquals(BOB, shown(() -> select(R.id.view_profile)));
        openChat("+15550100");
        // The SMS profile of this number shows just the number.
        assertEquals("+15550100", shown(() -> select(R.id.menu_sms_action_profile)));
    }

    @Test
    public void participantAvatarOpensTheirProfileAndAGuestsName() {
        start();
        openChat("room-bob");
        assertEquals(BOB, shown(() -> avatar(0)));
        assertEquals("Gina Guest", shown(() -> avatar(1)));
        // The guest's name is also passed to the pane as an argument.
        assertEquals("Gina Guest", detail().requireArguments().getString("guestDisplayName"));
    }

    @Test
    public void groupMessageParticipantsOpenTheList() {
        start();
        openChat("group-1");
        assertEquals("Bob, Carol", text(R.id.toolbar_subtitle));
        String list = "Participants\nBob Baker\nCarol Chen";
        assertEquals(list, shown(() -> activity.findViewById(R.id.toolbar_subtitle).performClick()));
        assertEquals(list, shown(() -> select(R.id.action_user)));
        openChat("group-3");
        // With three participants the subtitle names two and counts the rest.
        assertEquals("Bob, Carol and 1 more", text(R.id.toolbar_subtitle));
        assertEquals(list + "\nDave Dunn", shown(() -> activity.findViewById(R.id.toolbar_subtitle).performClick()));
    }

    private String shown(Runnable action) {
        // Pops the back stack before running the action, then waits for a detail fragment that has
        // a view.
        activity.getSupportFragmentManager().popBackStackImmediate();
        action.run();
        waitFor(() -> detail() != null && detail().getView() != null);
        return ((TextView) detail().getView().findViewById(R.id.detail_text)).getText().toString();
    }

    private Fragment detail() {
        return activity.getSupportFragmentManager().findFragmentByTag(DetailPaneFragment.TAG);
    }

    private void select(int id) {
        Menu menu = menu();
        // Asserts visibility first, so a hidden item fails the test instead of being triggered.
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
    }

    private void avatar(int position) {
        RecyclerView list = (RecyclerView) view(R.id.chat_listView);
        // The holder is null if the row is not laid out, which fails with a NullPointerException.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.chatProfile).performClick();
    }
}
