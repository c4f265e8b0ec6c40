/*
 * Covers room actions on the chat screen against the stub server: joining and leaving by button
 * and by menu, a refused join, rejoining on open, Webex rooms, invitation links and the
 * participants dialog. Membership is checked on the server through roomMembers with ME. On screen
 * it shows in whether the join bar or the compose view is visible. Menu actions go through
 * chat().onOptionsItemSelected, and waitFor covers requests that finish asynchronously.
 */
package org.belrito.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.driveuc.connect.and.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ParticipantsDialogFragment;
import org.belrito.iris.http.UmsClient;
import org.belrito.iris.managers.RoomInfoManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RoomsTest extends AppTestBase {

    private static final String ME = "alice@example.com";

    private MenuItem menu(int id) {
        return menu().findItem(id);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Toast text shown when a request is refused.
     */
    private String unable() {
        return activity.getString(R.string.unable_to_process);
    }

    @Test
    public void joinButtonJoinsTheRoomThenLeaveRoomLeavesIt() {
        start();
        openChat("room-bob");
        // An unjoined room shows the join bar instead of the compose view.
        assertTrue(shown(R.id.joinRoomParent));
        assertFalse(shown(R.id.composeView));
        TextView join = (TextView) view(R.id.joinRoomButton);
        join.performClick();
        // The label changes on click, before the server replies.
        assertEquals(activity.getString(R.string.joining_room), join.getText().toString());
        waitFor(() -> shown(R.id.composeView));
        assertFalse(shown(R.id.joinRoomParent));
        assertTrue(server.roomMembers("room-bob").contains(ME));

        MenuItem leave = menu(R.id.action_leave_room);
        assertTrue(leave.isVisible());
        chat().onOptionsItemSelected(leave);
        // Leaving brings back the join bar and its original label.
        waitFor(() -> shown(R.id.joinRoomParent) && !shown(R.id.composeView));
        assertEquals(activity.getString(R.string.join_room), join.getText().toString());
        assertFalse(server.roomMembers("room-bob").contains(ME));
    }

    @Test
    public void menuJoinsTheOwnersRoomAndTheJoinActionOnALockedRoomIsRefused() {
        start();
        openChat("bob@example.com");
        // In Bob's chat this item joins his room, and its title changes to leave once joined.
        MenuItem item = menu(R.id.action_new_broadcast);
        assertEquals(activity.getString(R.string.join_room), item.getTitle().toString());
        chat().onOptionsItemSelected(item);
        waitFor(() -> server.roomMembers("room-bob").contains(ME));
        item = menu(R.id.action_new_broadcast);
        assertEquals(activity.getString(R.string.menu_leave_room), item.getTitle().toString());
        chat().onOptionsItemSelected(item);
        // A dialog shows right after leave is chosen; the server is checked only after the dialog
        // closes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(server.roomMembers("room-bob").contains(ME));

        // A hand-built message for room-dave, opened with the join action, asks to join on open;
        // the server refuses, so a toast appears and the room stays unjoined.
        MessageBean message = new MessageBean();
        message.setMsgId("m-room-dave-1");
        message.setWindowId("room-dave");
        message.setType("groupchat");
        message.setFrom("dave@example.com");
        message.setTo("room-dave");
        message.setBody("Locked room.");
        Bundle bundle = new Bundle();
        bundle.putString("actionString", "join");
        activity.openChat(message, bundle);
        awaitChat();
        waitFor(() -> unable().equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(R.id.joinRoomParent));
        assertFalse(shown(R.id.composeView));
        assertEquals(activity.getString(R.string.join_room), ((TextView) view(R.id.joinRoomButton)).getText().toString());
        assertFalse(server.roomMembers("room-dave").contains(ME));
    }

    @Test
    public void openingAnActiveRoomRejoinsIt() throws Exception {
        start();
        // Leaves through the client API rather than the UI; opening the room must then add ME
        // back.
        UmsClient.getInstance().api().leave("room-alice", ME).execute();
        assertFalse(server.roomMembers("room-alice").contains(ME));
        openChat("room-alice");
        waitFor(() -> server.roomMembers("room-alice").contains(ME));
    }

    @Test
    public void webexRoomOpensItsUrlOrSaysItHasNoInfo() {
        start();
        openChat("room-carol");
        assertTrue(shown(R.id.webexJoinRoomLayout));
        // A Webex room shows its own join button instead of the regular one.
        assertFalse(shown(R.id.joinRoomButton));
        view(R.id.webexJoinRoomButton).performClick();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.webex.com/meet/carol", intent.getDataString());

        // An empty Webex URL gives a toast instead of an intent.
        RoomInfoManager.getInstance().getRoom("room-carol").webexUrl = "";
        view(R.id.webexJoinRoomButton).performClick();
        assertEquals(activity.getString(R.string.room_info_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownRoomCopiesAndEmailsItsLinksAndAnEmptyLinkIsRefused() {
        start();
        openChat("room-alice");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        chat().onOptionsItemSelected(menu(R.id.action_copy_my_room_invitation));
        // Copy puts the invitation link on the clipboard, and email sends it in an ACTION_SENDTO
        // intent.
        assertEquals("https://meet.example.com/invite/room-alice", clipboard.getPrimaryClip().getItemAt(0).getText());
        chat().onOptionsItemSelected(menu(R.id.action_email_my_room_invitation));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("https://meet.example.com/invite/room-alice", intent.getStringExtra(Intent.EXTRA_TEXT));
        MenuItem guest = menu(R.id.action_copy_guest_join_link);
        assertTrue(guest.isVisible());
        // Cleared so the check below cannot pass on the earlier clip.
        clipboard.clearPrimaryClip();
        chat().onOptionsItemSelected(guest);
        assertEquals("https://meet.example.com/guest/room-alice", clipboard.getPrimaryClip().getItemAt(0).getText());

        // An empty invitation link is refused with the toast.
        RoomInfoManager.getInstance().getRoom("room-alice").invitationLink = "";
        chat().onOptionsItemSelected(menu(R.id.action_copy_my_room_invitation));
        assertEquals(unable(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void participantsDialogListsTheRoomsMembersAndGuests() {
        start();
        openChat("room-bob");
        // Joins first, then checks that the participants item is visible.
        view(R.id.joinRoomButton).performClick();
        waitFor(() -> shown(R.id.composeView));
        MenuItem item = menu(R.id.action_view_participants);
        assertTrue(item.isVisible());
        chat().onOptionsItemSelected(item);
        idle();
        DialogFragment dialog = (DialogFragment) chat().getChildFragmentManager().findFragmentByTag(ParticipantsDialogFragment.TAG);
        ListAdapter names = ((AlertDialog) dialog.getDialog()).getListView().getAdapter();
        // The list fills asynchronously. The test waits for four entries, checks three names, and
        // prints the list if the check fails.
        waitFor(() -> names.getCount() == 4);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < names.getCount(); i++) {
            shown.add(names.getItem(i));
        }
        assertTrue(shown.toString(), shown.containsAll(List.of("Bob Baker", "Carol Chen", "Gina Guest")));
    }
}
