/*
 * Wraps a single chat. It hosts a ChatFragment on the chat page and a list of links shared in the
 * chat on a second page, switched by showPage. The MessageBean in the arguments identifies the
 * chat, and the same arguments go unchanged to the child ChatFragment. For "chat"-type
 * conversations it requests the other party's presence when the view is created and forwards
 * presence updates to the child. While the links page shows, a back press returns to the chat page
 * instead of leaving.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.driveuc.connect.and.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.MessageManager;
import org.belrito.iris.managers.PresenceManager;
import org.belrito.iris.util.Utility;

public class ChatContainerFragment extends BaseFragment {

    /**
     * 0 is the chat page and 1 is the links page. Any other value hides both.
     */
    private int currentPage = 0;
    /**
     * Starts disabled, and showPage enables it only for page 1, so Back normally reaches the
     * activity.
     */
    private final OnBackPressedCallback backToChat = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            showPage(0);
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_container_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the first creation adds the child. After recreation the child fragment manager
        // restores it, and replace keeps one fragment under the tag.
        if (savedInstanceState == null) {
            ChatFragment chat = new ChatFragment();
            chat.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().replace(R.id.chat_page, chat, ChatFragment.TAG).commit();
        }
        // Tied to the view lifecycle, so the callback is removed with the view and does not pile
        // up across view recreations.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backToChat);
        MessageBean message = getMessage();
        // The type test ignores case. Presence is requested only when PresenceManager reports it
        // enabled for this context.
        if ("chat".equalsIgnoreCase(message.getType()) && PresenceManager.getInstance().isPresenceEnabled(getContext())) {
            PresenceManager.getInstance().requestPresence(otherParty(message));
        }
    }

    public Toolbar getToolbar() {
        return requireActivity().findViewById(R.id.toolbar);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void showPage(int page) {
        currentPage = page;
        View view = requireView();
        view.findViewById(R.id.chat_page).setVisibility(page == 0 ? View.VISIBLE : View.GONE);
        ListView list = view.findViewById(R.id.shared_content_list);
        list.setVisibility(page == 1 ? View.VISIBLE : View.GONE);
        if (page == 1) {
            List<String> links = new ArrayList<>();
            for (MessageBean message : MessageManager.getInstance().getMessages(getMessage().getWindowId())) {
                // A null body is matched as an empty string, so it adds no links.
                Matcher matcher = Patterns.WEB_URL.matcher(message.getBody() != null ? message.getBody() : "");
                while (matcher.find()) {
                    links.add(matcher.group());
                }
            }
            list.setOnItemClickListener(links.isEmpty() ? null : (parent, row, position, id) -> Utility.openUrl(
                    links.get(position).matches("(?i)[a-z]+://.*") ? links.get(position) : "http://" + links.get(position)));
            if (links.isEmpty()) {
                links.add(getString(R.string.no_shared_content));
            }
            list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, links));
            // While links show, the toolbar navigation returns to the chat page.
            getToolbar().setNavigationOnClickListener(v -> showPage(0));
        } else if (getChatFragment() != null) {
            // Back on page 0, the child ChatFragment sets up navigation again.
            getChatFragment().setToolbarNavigation(true, -1, null);
        }
        backToChat.setEnabled(page == 1);
        // Rebuilds the options menu so it can follow the page change.
        requireActivity().invalidateOptionsMenu();
    }

    public void refreshChat(MessageBean message) {
        ChatFragment chat = getChatFragment();
        // Does nothing until the child exists and has a view.
        if (chat != null && chat.getView() != null) {
            chat.setupViews(chat.getView());
        }
    }

    @Override
    public void onPresenceChanged(boolean isActive) {
        MessageBean message = getMessage();
        ChatFragment chat = getChatFragment();
        // Only "chat"-type conversations forward presence to the child.
        if (chat != null && "chat".equalsIgnoreCase(message.getType())) {
            chat.setPresence(PresenceManager.getInstance().getPresence(otherParty(message)));
        }
    }

    private ChatFragment getChatFragment() {
        return (ChatFragment) getChildFragmentManager().findFragmentByTag(ChatFragment.TAG);
    }

    private MessageBean getMessage() {
        return (MessageBean) requireArguments().getSerializable("messageBean");
    }

    private static String otherParty(MessageBean message) {
        // For an own message the other party is the recipient; otherwise it is the sender.
        return Utility.isOwnMessage(message) ? message.getTo() : message.getFrom();
    }
}
