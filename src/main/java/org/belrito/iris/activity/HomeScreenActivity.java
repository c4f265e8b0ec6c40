/*
 * Hosts the home screen. The recent-chats list goes in the main container, at most one chat
 * container fragment goes in the chat container, and detail panes go in the detail container.
 * Opening a chat removes any chat already attached and hides the recents list. Closing a chat
 * removes it, shows recents again and resets the toolbar to the home heading. The options menu is
 * inflated only while a chat container is attached, so each change to the open chat ends with
 * invalidateOptionsMenu.
 */
package org.belrito.iris.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.driveuc.connect.and.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatContainerFragment;
import org.belrito.iris.fragments.DetailPaneFragment;
import org.belrito.iris.fragments.RecentChatsFragment;
import org.belrito.iris.http.UmsClient;
import org.belrito.iris.util.AppUtil;
import org.belrito.iris.util.Utility;

public class HomeScreenActivity extends BaseActivity {

    /**
     * The single open chat container is added and found under this tag.
     */
    private static final String CHAT_TAG = "ChatContainerFragment";

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.init(this);
        setContentView(R.layout.home_layout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The default title is switched off because the layout's toolbar_title and
        // toolbar_subtitle views carry the heading.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        showHomeTitle();
        // On recreation the fragment manager restores the recents fragment on its own. Adding it
        // again here would leave two fragments under one tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, new RecentChatsFragment(), RecentChatsFragment.TAG).commit();
        }
        // Called on every creation, including recreation after a configuration change.
        UmsClient.getInstance().loadAll();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While no chat is attached the menu stays empty, but returning true still lets it be
        // displayed.
        if (getSupportFragmentManager().findFragmentByTag(CHAT_TAG) != null) {
            getMenuInflater().inflate(R.menu.main_menu, menu);
        }
        return true;
    }

    /**
     * Convenience overload that passes a chat-window bundle whose fragmentId is -1.
     */
    public void openChat(MessageBean message) {
        Bundle chatWindow = new Bundle();
        chatWindow.putInt("fragmentId", -1);
        openChat(message, chatWindow);
    }

    public void openChat(MessageBean message, Bundle chatWindowBundle) {
        Bundle args = new Bundle();
        // ChatContainerFragment reads this back under the key "messageBean" and passes the whole
        // argument bundle on to its ChatFragment.
        args.putSerializable("messageBean", message);
        args.putBoolean("pagingEnabled", false);
        args.putBundle("chatwindowBundle", chatWindowBundle);
        ChatContainerFragment container = new ChatContainerFragment();
        container.setArguments(args);
        Fragment recents = getSupportFragmentManager().findFragmentByTag(RecentChatsFragment.TAG);
        Fragment open = getSupportFragmentManager().findFragmentByTag(CHAT_TAG);
        // commitNow detaches the old container before the new one is added under the same tag, so
        // the later findFragmentByTag cannot return the stale one.
        if (open != null) {
            getSupportFragmentManager().beginTransaction().remove(open).commitNow();
        }
        // commitNow makes the new container findable by tag before invalidateOptionsMenu calls
        // onCreateOptionsMenu again.
        getSupportFragmentManager().beginTransaction().hide(recents).add(R.id.chat_container, container, CHAT_TAG).commitNow();
        invalidateOptionsMenu();
    }

    public void closeChat(boolean keepDetail) {
        Fragment chat = getSupportFragmentManager().findFragmentByTag(CHAT_TAG);
        Fragment recents = getSupportFragmentManager().findFragmentByTag(RecentChatsFragment.TAG);
        // If no chat is attached, the toolbar is still reset below.
        if (chat != null) {
            getSupportFragmentManager().beginTransaction().remove(chat).show(recents).commitNow();
        }
        // visible=false takes setNavigation's else branch, which clears the navigation icon.
        setNavigation(false, null, -1);
        showHomeTitle();
        invalidateOptionsMenu();
    }

    public void onChatDestroyed() {
        // Lets the recents list reload once a chat goes away, if that list is still attached.
        RecentChatsFragment recents = (RecentChatsFragment) getSupportFragmentManager().findFragmentByTag(RecentChatsFragment.TAG);
        if (recents != null) {
            recents.onChatClosed(false);
        }
    }

    public boolean shouldKeepRoomObserver() {
        return false;
    }

    public void showProfile(Bundle data) {
        showDetailFragment(data);
    }

    public void showParticipants(List<Contact> participants, Object options) {
        Bundle data = new Bundle();
        data.putInt("fragmentId", 2001);
        // A null list becomes an empty list so DetailPaneFragment can iterate it. Copying into an
        // ArrayList gives a Serializable value whatever list type was passed. The fragmentId 2001
        // selects the participant branch in DetailPaneFragment.
        data.putSerializable("participantList", participants != null ? new ArrayList<>(participants) : new ArrayList<Contact>());
        showDetailFragment(data);
    }

    public void showDetailFragment(Bundle data) {
        DetailPaneFragment detail = new DetailPaneFragment();
        detail.setArguments(data);
        // replace keeps one detail pane in the container. The back-stack entry is what a tap on
        // the pane later pops. Unlike openChat, this commit is asynchronous.
        getSupportFragmentManager().beginTransaction().replace(R.id.detail_container, detail, DetailPaneFragment.TAG)
                .addToBackStack(DetailPaneFragment.TAG).commit();
    }

    public void setNavigation(boolean visible, View.OnClickListener listener, int icon) {
        // The icon is shown only when visible is true and icon is not -1. In the else branch the
        // previous listener and description are left in place.
        if (visible && icon != -1) {
            toolbar.setNavigationIcon(icon);
            toolbar.setNavigationContentDescription(R.string.cancel);
            toolbar.setNavigationOnClickListener(listener);
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    public void adjustToolbarTitles(TextView subtitle, TextView title) {
        // The title is 16 when the subtitle is visible and 18 otherwise. For example, after
        // showHomeTitle hides the subtitle, the title gets 18.
        title.setTextSize(subtitle.getVisibility() == View.VISIBLE ? 16 : 18);
    }

    public DeploymentModel.TargetType getTargetType() {
        String type = Utility.getConfigDetails().getTargetType();
        // The configured string must equal an enum constant name exactly, or valueOf throws
        // IllegalArgumentException. A null value falls back to MESSAGING.
        return type != null ? DeploymentModel.TargetType.valueOf(type) : DeploymentModel.TargetType.MESSAGING;
    }

    /**
     * Used at startup and by closeChat to restore the recent-chats heading without a subtitle.
     */
    private void showHomeTitle() {
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.recent_chats);
        findViewById(R.id.toolbar_subtitle).setVisibility(View.GONE);
    }
}
