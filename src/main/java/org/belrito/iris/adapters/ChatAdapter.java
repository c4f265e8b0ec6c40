/*
 * Binds chat messages to RecyclerView rows. Each message gets an outgoing or incoming layout, its
 * body is bolded when it contains the search query, a failure icon shows when sending failed, and
 * the sender is named on layouts that have a profile view. The item list is the caller's own list,
 * changed in place by clearItems and addItems. Neither method notifies, so the caller must call a
 * notify method afterwards. One long-pressed position is kept as the selection. Row, error-icon
 * and profile clicks all go to the single supplied listener; the icon and the profile carry the
 * message as their tag.
 */
package org.belrito.iris.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.driveuc.connect.and.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.models.ChatItem;
import org.belrito.iris.util.Utility;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {

    private final Activity activity;
    /**
     * Stored by reference, so changes the caller makes to this list are what the adapter shows.
     */
    private final ArrayList<ChatItem> items;
    private final String queryString;
    private final View.OnClickListener clickListener;
    /**
     * NO_POSITION means no row is selected.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public ChatAdapter(Activity activity, ArrayList<ChatItem> items, String queryString, View.OnClickListener clickListener) {
        this.activity = activity;
        this.items = items;
        this.queryString = queryString;
        this.clickListener = clickListener;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItems(List<ChatItem> newItems) {
        items.addAll(newItems);
    }

    public void dismissSelection() {
        // Only the previously selected row is redrawn. With no selection, nothing is notified.
        int previous = selectedPosition;
        selectedPosition = RecyclerView.NO_POSITION;
        if (previous != RecyclerView.NO_POSITION) {
            notifyItemChanged(previous);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every item must be a MessageBean or the cast throws. Own messages get type 0, which
        // selects the outgoing layout, and the rest get 1.
        return Utility.isOwnMessage((MessageBean) items.get(position)) ? 0 : 1;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == 0 ? R.layout.chat_row_outgoing : R.layout.chat_row_incoming;
        return new Holder(LayoutInflater.from(activity).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MessageBean message = (MessageBean) items.get(position);
        View root = holder.itemView;
        // Listeners are set on every bind because row views are recycled. The long click reads the
        // holder's current adapter position, not the position captured at bind time.
        root.setOnClickListener(clickListener);
        root.setOnLongClickListener(v -> {
            selectedPosition = holder.getAdapterPosition();
            v.setActivated(true);
            return true;
        });
        // Resets the activated state so a recycled view does not keep another row's highlight.
        root.setActivated(position == selectedPosition);
        TextView body = root.findViewById(R.id.msgBody);
        body.setText(message.getBody());
        // The match is a case-insensitive substring test. Query "Hi" bolds the body "oh hi there".
        // An empty query or a null body stays normal.
        body.setTypeface(null, !TextUtils.isEmpty(queryString) && message.getBody() != null
                && message.getBody().toLowerCase().contains(queryString.toLowerCase()) ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        View errorIcon = root.findViewById(R.id.msgSendErrorImg);
        // Present only in layouts that include it. The message tag lets the shared listener tell
        // which message's icon was tapped.
        if (errorIcon != null) {
            errorIcon.setVisibility(message.getStatus() == MessageBean.STATUS_FAILED ? View.VISIBLE : View.GONE);
            errorIcon.setTag(message);
            errorIcon.setOnClickListener(clickListener);
        }
        View profile = root.findViewById(R.id.chatProfile);
        // Only layouts with a chatProfile view show a sender name.
        if (profile != null) {
            profile.setTag(message);
            profile.setOnClickListener(clickListener);
            ((TextView) root.findViewById(R.id.msgSender)).setText(senderName(message));
        }
    }

    /**
     * Guest name parts win when either is non-empty. Otherwise the participant address, or the
     * from address if participant is empty, is looked up as a contact. An unknown address is
     * returned as it is.
     */
    private String senderName(MessageBean message) {
        if (!TextUtils.isEmpty(message.getGuestFirst()) || !TextUtils.isEmpty(message.getGuestLast())) {
            return Utility.buildGuestName(message.getGuestFirst(), message.getGuestLast());
        }
        String sender = !TextUtils.isEmpty(message.getParticipant()) ? message.getParticipant() : message.getFrom();
        Contact contact = ContactManager.getInstance().getContact(sender);
        return contact != null ? Utility.getDisplayName(contact) : sender;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
