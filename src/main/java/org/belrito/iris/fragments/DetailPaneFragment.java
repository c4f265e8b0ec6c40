/*
 * Renders a detail pane as one block of text, chosen by the "fragmentId" argument: 2001 lists
 * participants, and any other value shows one contact. Tapping anywhere on the pane pops the back
 * stack, which removes the entry that HomeScreenActivity.showDetailFragment added.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.driveuc.connect.and.R;

import java.util.List;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.PresenceHelper;
import org.belrito.iris.managers.PresenceManager;
import org.belrito.iris.util.Utility;

public class DetailPaneFragment extends BaseFragment {

    public static final String TAG = "DetailPaneFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detail_pane_layout, container, false);
        view.setOnClickListener(v -> getParentFragmentManager().popBackStack());
        TextView text = view.findViewById(R.id.detail_text);
        Bundle args = requireArguments();
        StringBuilder lines = new StringBuilder();
        // 2001 is the value HomeScreenActivity.showParticipants sets. A missing key reads as 0 and
        // takes the profile branch.
        if (args.getInt("fragmentId") == 2001) {
            lines.append(getString(R.string.participants));
            // The list must be non-null. showParticipants ensures this by substituting an empty
            // list. The output is the header line followed by one display name per line.
            for (Contact contact : (List<Contact>) args.getSerializable("participantList")) {
                lines.append('\n').append(Utility.getDisplayName(contact));
            }
        } else {
            String contactId = args.getString("contactId");
            // Tries getContact first and falls back to findContact only when that returns null.
            Contact contact = ContactManager.getInstance().getContact(contactId);
            if (contact == null) {
                contact = ContactManager.getInstance().findContact(contactId);
            }
            // A guest display name wins even when a contact was found.
            if (!TextUtils.isEmpty(args.getString("guestDisplayName"))) {
                lines.append(args.getString("guestDisplayName"));
            } else if (contact != null) {
                lines.append(Utility.getDisplayName(contact)).append('\n').append(contact.getNumber());
                if (contact.getStatusInfo() != null) {
                    lines.append('\n').append(contact.getStatusInfo().getStatusText());
                }
                // A throwaway TextView, never added to the layout, only receives the text
                // PresenceHelper formats; that text is then appended.
                TextView presence = new TextView(requireContext());
                PresenceBean bean = PresenceManager.getInstance().getPresence(contact.getContactId());
                PresenceHelper.getInstance().showPresence(presence, bean, bean != null);
                lines.append('\n').append(presence.getText());
            } else {
                // Neither guest nor contact: the raw id is shown. A null id appends the text null.
                lines.append(contactId);
            }
        }
        text.setText(lines);
        return view;
    }
}
