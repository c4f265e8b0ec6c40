/*
 * Shows a room's participant names in a list dialog with an OK button. Names for the "roomId"
 * argument are fetched from RoomManager and added to the adapter in its callback, which may run
 * after the dialog is already showing. A caller-supplied dismiss listener runs after the base
 * dismissal.
 */
package org.belrito.iris.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.driveuc.connect.and.R;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.util.Utility;

public class ParticipantsDialogFragment extends DialogFragment {

    public static final String TAG = "ParticipantsDialogFragment";

    /**
     * Not saved in instance state, so a dialog recreated by the framework has no listener.
     */
    private DialogInterface.OnDismissListener dismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayAdapter<String> names = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        // ArrayAdapter.add notifies its observers by default, so names that arrive later appear in
        // the open dialog.
        RoomManager.getInstance().getParticipants(requireArguments().getString("roomId"), participants -> {
            if (participants != null) {
                for (MUCParticipant participant : participants) {
                    Contact contact = ContactManager.getInstance().getContact(participant.getJid());
                    // Guests are named from their first and last names. Others use the contact
                    // display name, or the nickname when no contact is found. A null result adds
                    // nothing.
                    if (participant.isGuest()) {
                        names.add(Utility.buildGuestName(participant.getFirstName(), participant.getLastName()));
                    } else {
                        names.add(contact != null ? Utility.getDisplayName(contact) : participant.getNickname());
                    }
                }
            }
        });
        return new AlertDialog.Builder(requireContext()).setTitle(R.string.participants).setAdapter(names, null)
                .setPositiveButton(R.string.ok, null).create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Base dismissal runs first, then the caller's listener.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
