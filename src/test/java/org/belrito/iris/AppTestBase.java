package org.belrito.iris;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;


import com.driveuc.connect.and.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.http.UmsClient;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.MessageManager;
import org.belrito.iris.managers.PresenceManager;
import org.belrito.iris.managers.RoomInfoManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.util.AppUtil;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.FeatureConfig;
import org.belrito.iris.util.PreferenceStore;
import org.belrito.iris.util.Utility;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import umsserver.UmsStandIn;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected UmsStandIn server;
    protected HomeScreenActivity activity;
    protected ActivityController<HomeScreenActivity> controller;

    @Before
    public void startServer() throws Exception {
        // Each listed class must declare a static field named "instance", or getDeclaredField
        // throws. Setting it to null makes the next getInstance build a fresh object, so no state
        // carries over from an earlier test.
        for (Class<?> type : new Class<?>[]{MessageManager.class, ContactManager.class, RoomManager.class,
                RoomInfoManager.class, PresenceManager.class, FeatureConfig.class, UmsClient.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        DynamicBranding.setBrandingResponse(null);
        DynamicBranding.clearOverrides();
        DynamicBranding.setTextOverrides(new HashMap<>());
        DynamicBranding.cacheDir = null;
        Utility.receiveSoundPending = false;
        server = UmsStandIn.start("stubs/ums-data.json", 0);
        // AppUtil must be initialised before the preference write, because PreferenceStore gets
        // its SharedPreferences through AppUtil's context.
        AppUtil.init(RuntimeEnvironment.getApplication());
        PreferenceStore.putString("umsServerUrl", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void start() {
        controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        activity = controller.get();
        // Ten is the number of chats the stub data gives the recent list. All of these conditions
        // depend on asynchronous loading, so the test waits until every one of them holds.
        waitFor(() -> recentChats().getCount() == 10 && ContactManager.getInstance().getContact("bob@example.com") != null
                && RoomInfoManager.getInstance().getRoom("room-bob") != null && FeatureConfig.getInstance().isChatEnabled()
                && DynamicBranding.getBrandingResponse() != null);
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Polls with a 15-second wall-clock limit. Each round advances the paused main looper by
        // 50 ms so that posted UI work runs, then sleeps 5 ms so background threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected ListView recentChats() {
        return activity.findViewById(R.id.recent_list);
    }

    /**
     * Clicks the row whose window id matches the argument and waits for the chat to open; throws
     * if no row matches.
     */
    protected ChatFragment openChat(String windowId) {
        ListView list = recentChats();
        for (int i = 0; i < list.getCount(); i++) {
            if (((MessageBean) list.getItemAtPosition(i)).getWindowId().equals(windowId)) {
                list.performItemClick(null, i, i);
                return awaitChat();
            }
        }
        throw new AssertionError("no chat " + windowId);
    }

    protected ChatFragment awaitChat() {
        // The chat counts as open once the fragment has a view and its RecyclerView has an
        // adapter.
        waitFor(() -> chat() != null && chat().getView() != null
                && ((RecyclerView) chat().getView().findViewById(R.id.chat_listView)).getAdapter() != null);
        idle();
        return chat();
    }

    protected ChatFragment chat() {
        // ChatFragment lives in the child fragment manager of the container fragment, so this
        // returns null when no container is attached.
        Fragment container = activity.getSupportFragmentManager().findFragmentByTag("ChatContainerFragment");
        return container != null ? (ChatFragment) container.getChildFragmentManager().findFragmentByTag(ChatFragment.TAG) : null;
    }

    protected void idle() {
        // Twenty steps of 100 ms advance the looper by 2 seconds of simulated time, letting
        // delayed UI work settle.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    protected Menu menu() {
        // Invalidating and then idling makes the options menu rebuild, so item visibility reflects
        // the current state.
        activity.invalidateOptionsMenu();
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected View view(int id) {
        // Searches inside the open chat's view; a NullPointerException results if no chat is open.
        return chat().getView().findViewById(id);
    }
}
