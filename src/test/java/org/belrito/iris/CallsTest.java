package org.belrito.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;

import androidx.appcompat.widget.Toolbar;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.driveuc.connect.and.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.belrito.iris.util.FeatureConfig;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CallsTest extends AppTestBase {

    @Test
    public void toolbarCallActionCallsTheContact() {
        start();
        openChat("bob@example.com");
        callAction().performClick();
        // A short click and a long click on the same contact record the same number with different
        // call types.
        assertEquals("+15550102 1", call(1));
        callAction().performLongClick();
        assertEquals("+15550102 4097", call(2));
    }

    @Test
    public void roomCallOffersVoiceOrVideoOnlyWithVideoCalls() {
        start();
        openChat("room-carol");
        // room-carol shows no call action. In room-bob's chat, the long click records no call,
        // because the count expected after the video choice is still 1.
        assertFalse(item(R.id.action_call).isVisible());
        openChat("room-bob");
        callAction().performLongClick();
        callAction().performClick();
        choose("Video call");
        assertEquals("+15550202 2", call(1));
        // With video off, the same click places a voice call directly, and the earlier chooser is
        // no longer showing.
        disableVideo();
        callAction().performClick();
        assertEquals("+15550202 1", call(2));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void menusPlaceTheCallTheyName() {
        start();
        openChat("bob@example.com");
        select(R.id.action_video_call);
        assertEquals("+15550102 2", call(1));
        // From Bob's chat, action_mark offers the chooser and dials +15550202, the same number
        // that room-bob's call action dialled.
        select(R.id.action_mark);
        choose("Voice call");
        assertEquals("+15550202 1", call(2));
        openChat("room-bob");
        // In room-bob's chat, menu_call is titled with Bob Baker's name and dials his own number.
        assertEquals("Call Bob Baker", item(R.id.menu_call).getTitle().toString());
        select(R.id.menu_call);
        choose("Video call");
        assertEquals("+15550102 2", call(3));
        disableVideo();
        select(R.id.menu_call);
        assertEquals("+15550102 1", call(4));
        openChat("bob@example.com");
        // With video disabled, the video-call item is hidden and action_mark calls straight away
        // without a chooser.
        assertFalse(item(R.id.action_video_call).isVisible());
        select(R.id.action_mark);
        assertEquals("+15550202 1", call(5));
    }

    private MenuItem item(int id) {
        return menu().findItem(id);
    }

    private View callAction() {
        return item(R.id.action_call).getActionView();
    }

    private void select(int id) {
        assertTrue(item(id).isVisible());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private void choose(String title) {
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        Adapter items = shadowOf(menu).getAdapter();
        // The chooser must list exactly Voice call then Video call; the choice is made by index.
        assertEquals(2, items.getCount());
        assertEquals("Voice call", ((MenuItem) items.getItem(0)).getTitle().toString());
        assertEquals("Video call", ((MenuItem) items.getItem(1)).getTitle().toString());
        shadowOf(menu).clickOnItem(title.equals("Voice call") ? 0 : 1);
        idle();
    }

    private String call(int count) {
        // Waits for at least count calls, idles, then requires exactly count, so an extra
        // unexpected call also fails the test.
        waitFor(() -> server.calls().size() >= count);
        idle();
        assertEquals(count, server.calls().size());
        JsonObject call = server.calls().get(count - 1);
        assertEquals("alice@example.com", call.get("userId").getAsString());
        return call.get("address").getAsString() + " " + call.get("type").getAsString();
    }

    private static void disableVideo() {
        Gson gson = new Gson();
        // Round-trips the bean through Gson to turn off videoCallEnabled and installs the result
        // as a new bean. The property name must match the bean's serialized field name, or the
        // change is ignored.
        JsonObject config = gson.toJsonTree(FeatureConfig.getInstance().getConfig()).getAsJsonObject();
        config.addProperty("videoCallEnabled", false);
        FeatureConfig.getInstance().setConfig(gson.fromJson(config, ConfigDetailsBean.class));
    }
}
