/*
 * Exercises the dynamic branding helpers: colors, localized text, logo download and caching, the
 * about page, and the state-list drawables built for widgets. Some tests run the app against the
 * stub server so branding arrives from it. Others inject a parsed response and call applyBranding
 * directly. The small helpers resolve colors and strings through one themed context and read back
 * state lists, so each assertion goes through the same lookup the views use. Dark mode is a stored
 * preference that lookups read at resolve time, so tests switch it mid-test without applying
 * branding again.
 */
package org.belrito.iris;

import static org.belrito.iris.util.DynamicBranding.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.*;
import android.graphics.drawable.*;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;
import android.widget.*;
import androidx.appcompat.widget.SwitchCompat;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.driveuc.connect.and.R;
import com.google.gson.Gson;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.belrito.iris.util.AppUtil;
import org.belrito.iris.util.PreferenceStore;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DynamicBrandingTest extends AppTestBase {

    /**
     * State attribute ids used to build the state sets passed to at and fill; LOGO is the bundled
     * drawable that loadLogo falls back to.
     */
    static final int E = android.R.attr.state_enabled, P = android.R.attr.state_pressed, C = android.R.attr.state_checked,
            S = android.R.attr.state_selected, F = android.R.attr.state_focused, LOGO = R.drawable.logo_top;
    /**
     * Wrapping the application in AppTheme lets resolveColor and resolveString see the theme the
     * screens use.
     */
    final Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    int color(int id) {
        return resolveColor(ctx, id);
    }

    String anywhere() {
        return resolveString(ctx, R.string.broadworks_anywhere);
    }

    static void dark(boolean on) {
        PreferenceStore.putBoolean("key_dark_mode", on);
    }

    /**
     * Path of a logo in the app's storage Images directory; the tests use the names logo-top and
     * darkmode-logo-top.
     */
    static File cached(String name) {
        return new File(AppUtil.getStoragePath() + "/Images/" + name);
    }

    /**
     * Returns true only once the file holds a whole PNG. ISO-8859-1 maps each byte to one char, so
     * the regex can match the signature at the start and an IEND chunk after it, and (?s) lets the
     * dot cross newline bytes. A missing or half-written file gives false, so waitFor keeps
     * polling.
     */
    static boolean png(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").matches("(?s)\u0089PNG.*IEND.*");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A state set that matches no entry yields the default 0, so a 0 result means no match rather
     * than a transparent color.
     */
    static int at(ColorStateList list, int... state) {
        return list.getColorForState(state, 0);
    }

    /**
     * Selects the current child for the given states and reads its solid fill, going through the
     * first layer when that child is a LayerDrawable. Any other drawable type fails the cast, and
     * a shape with no solid color returns null from getColor, so the call throws.
     */
    static int fill(Drawable d, int... state) {
        d.setState(state);
        Drawable c = d.getCurrent();
        return ((GradientDrawable) (c instanceof LayerDrawable ? ((LayerDrawable) c).getDrawable(0) : c)).getColor().getDefaultColor();
    }

    @Test
    public void startAppliesBrandingToChatScreen() {
        // The values asserted below are the ones start applies from the stub server's branding.
        start();
        assertEquals(0xFFF1F8E9, color(R.color.ChatBackground));
        assertEquals(0x80FF0000, color(R.color.SymbolicRed));
        assertEquals(0xFF2E7D32, color(R.color.WidgetOn));
        assertEquals(0xFF1B5E20, color(R.color.SecondaryGradient));
        // The default locale is read when the string is resolved, so changing it after start still
        // selects the German override.
        Locale.setDefault(Locale.GERMAN);
        assertEquals("Green Anywhere", anywhere()); // else English
        assertTrue(PreferenceStore.getBoolean("secureInputText", false));
        // The logo downloads in the background, so the test waits for a complete file before
        // moving on.
        waitFor(() -> png(cached("logo-top")));
        openChat("bob@example.com");
        assertEquals(0xFFF1F8E9, ((ColorDrawable) view(R.id.chat_listView).getBackground()).getColor());
    }

    @Test
    public void brandingRulesDarkModeAndLanguages() {
        // Seeds a stale override so the test can show that applyBranding replaces the overrides
        // instead of merging into them.
        setColorOverrides(new HashMap<>(Map.of(R.color.ChatBackground, 0)));
        // Both values are preset so the asserts after applyBranding show they are reset when the
        // response carries neither.
        brandingUrl = "http://old/";
        PreferenceStore.putBoolean("secureInputText", true);
        // Shared prefix for the three text entries. Gson's lenient parsing accepts the unquoted
        // names and single quotes, and French appears twice so the test can check which entry
        // wins.
        String t = "{name:'BroadWorks Anywhere',language:";
        setBrandingResponse(new Gson().fromJson("{branding:{colors:[{name:'WidgetOn',hex:'#0000FF'},{name:'PrimaryButton',"
                + "hex:'#80FF0000'},{name:'SymbolicRed',hex:'#00FF00'},{name:'ChatBackground',hex:''},{name:'ChatPrimaryText',hex:'#FFFFFF'}],text:[" + t + "'fr',string:'Un'},"
                + t + "'fr',string:'Deux'}," + t + "'de',string:''}]}}", DynamicBrandingResponse.class));
        applyBranding(ctx);
        assertEquals(0xFFFAFAFA, color(R.color.ChatBackground)); // old entry dropped, '' skipped
        assertEquals(0xFF0000FF, color(R.color.WidgetOn)); // explicit value kept
        // Worked case: PrimaryButton is '#80FF0000' and the response has no AccentText, so
        // AccentText resolves to 0x80FF0000 with the alpha kept.
        assertEquals(0x80FF0000, color(R.color.AccentText)); // derived
        assertEquals(0xFF43A047, color(R.color.SecondaryGradient)); // no PrimaryBackground
        assertNull(brandingUrl);
        assertFalse(PreferenceStore.getBoolean("secureInputText", true));
        assertEquals(0xFF00FF00, color(R.color.SymbolicRed));
        assertEquals(0xFFFFFFFF, color(R.color.ChatPrimaryText)); // white kept
        // Dark mode is switched on without calling applyBranding again; the next lookups already
        // reflect it.
        dark(true);
        assertEquals(0x80FF0000, color(R.color.WidgetOn)); // as PrimaryButton
        assertEquals(0xFFD32F2F, color(R.color.SymbolicRed)); // override ignored
        assertEquals("BroadWorks Anywhere", anywhere()); // no "en"
        Locale.setDefault(Locale.FRENCH);
        assertEquals("Deux", anywhere()); // later wins
        Locale.setDefault(Locale.GERMAN);
        assertEquals("BroadWorks Anywhere", anywhere()); // empty = missing
        // Unlike anywhere(), getLocalizedText returns only the override, so the empty German entry
        // comes back as an empty string instead of the bundled text.
        assertEquals("", getLocalizedText(ctx, "BroadWorks Anywhere"));
    }

    @Test
    public void logoCacheDownloadAndFallbacks() {
        start();
        waitFor(() -> png(cached("logo-top")));
        ImageView logo = new ImageView(ctx);
        loadLogo(ctx, logo, LOGO);
        // 96 is the intrinsic width of the downloaded logo. The bundled drawable reports 120, as
        // checked at the end, so the width tells the two sources apart.
        assertEquals(96, logo.getDrawable().getIntrinsicWidth()); // cached
        // Kept so the working branding URL can be restored after the 404 case.
        String url = brandingUrl;
        dark(true);
        // Points logo downloads at a path the stub server does not serve. Clearing the ImageView
        // first lets waitFor detect when the asynchronous load has set a drawable.
        brandingUrl = server.getBaseUrl() + "images/unknown-";
        logo.setImageDrawable(null);
        loadLogo(ctx, logo, LOGO); // dark 404: cached light
        waitFor(() -> logo.getDrawable() != null);
        assertEquals(96, logo.getDrawable().getIntrinsicWidth());
        brandingUrl = url;
        // With the URL restored and dark mode still on, loadLogo fetches and caches the dark
        // variant.
        loadLogo(ctx, logo, LOGO);
        waitFor(() -> png(cached("darkmode-logo-top")));
        // Right after preloadLogos returns, neither cached logo file exists.
        preloadLogos(ctx);
        assertFalse(cached("logo-top").exists() || cached("darkmode-logo-top").exists());
        // With the server stopped and the cache empty, both downloads fail, which leaves the
        // bundled LOGO drawable.
        server.stop();
        logo.setImageDrawable(null);
        loadLogo(ctx, logo, LOGO); // both fail: bundled
        waitFor(() -> logo.getDrawable() != null);
        assertEquals(120, logo.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void aboutPageEndpointsAndClearOverrides() {
        // Before start, these getters return the values stored under uServerAdd and uAction.
        PreferenceStore.putString("uServerAdd", "http://xsi.test");
        PreferenceStore.putString("uAction", "/act");
        assertEquals("http://xsi.test", getEndpointUrl());
        assertEquals("/act", getActionsPath());
        WebView web = new WebView(ctx);
        loadInfoWebView(web, ctx);
        // Without branding, the about page HTML carries no script.
        assertFalse(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<script>"));
        start();
        waitFor(() -> png(cached("logo-top")));
        // After start, branding supplies an endpoint on the stub server and a fixed actions path
        // in place of the stored ones.
        assertEquals(server.getBaseUrl() + "xsi", getEndpointUrl());
        assertEquals("/xsi-actions/v2.0", getActionsPath());
        dark(true);
        loadInfoWebView(web, ctx);
        // In dark mode the page ends with a script that points the image at the cached light logo
        // file, the only logo downloaded at this point.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.endsWith(
                "src = 'file://" + cached("logo-top").getAbsolutePath() + "';</script>"));
        assertEquals("Green Anywhere", getLocalizedText(ctx, "BroadWorks Anywhere"));
        dark(false);
        // clearOverrides drops the branding URL and the color overrides but keeps the text
        // overrides.
        clearOverrides();
        assertNull(brandingUrl);
        assertEquals(0xFFFAFAFA, color(R.color.ChatBackground));
        assertEquals("Green Anywhere", anywhere()); // text overrides stay
    }

    @Test
    public void stateListsDisabledFirstDefaultLast() {
        SwitchCompat sw = new SwitchCompat(ctx);
        tintSwitch(sw, 0xFF000000);
        // Worked case: {C} lacks state_enabled and hits the disabled entry, 0x4DF5F5F5. {E, C}
        // reaches the passed color 0xFF000000, and {E} falls to the default 0xFFF5F5F5.
        assertEquals(0x4DF5F5F5, at(sw.getThumbTintList(), C));
        assertEquals(0xFF000000, at(sw.getThumbTintList(), E, C));
        assertEquals(0xFFF5F5F5, at(sw.getThumbTintList(), E));
        assertEquals(0xFFB2B2B2, at(sw.getTrackTintList(), E, C));
        ImageButton pad = new ImageButton(ctx);
        applyDialpadBackground(ctx, pad);
        // Pressed without enabled gets the disabled look: 0x7F1B5E20, which is the enabled
        // 0xFF1B5E20 at alpha 0x7F.
        assertEquals(0x7F1B5E20, fill(pad.getBackground(), P));
        assertEquals(0xFF1B5E20, fill(pad.getBackground(), E));
        Button login = new Button(ctx);
        applyDisabledLoginButton(ctx, login);
        assertEquals(0x66000000, fill(login.getBackground(), P));
        // Only {E, P} reaches the pressed fill, so pressed is honored only on an enabled button.
        assertEquals(0xFF39883C, fill(login.getBackground(), E, P));
        assertEquals(0xFF43A047, fill(login.getBackground(), E));
        assertEquals(0x99616161, at(login.getTextColors()));
        assertEquals(0xFFFFFFFF, at(login.getTextColors(), E));
        Drawable menu = getMenuItemDrawable(ctx);
        // Focused, pressed and selected share one highlight fill, while enabled alone gets the
        // default.
        for (int s : new int[]{F, P, S}) {
            assertEquals(0x33C8E6C9, fill(menu, E, s));
        }
        assertEquals(0xFFFFFFFF, fill(menu, E));
        assertEquals(0xFF2E7D32, at(getPrimaryButtonTextColors(ctx), E));
        // With no states the disabled entry applies: the enabled color at alpha 0x80.
        assertEquals(0x802E7D32, at(getPrimaryButtonTextColors(ctx)));
        applyButtonTextColors(ctx, login);
        // {S, P} gives the primary color while {P} alone gives 0xFF424242, so the selected entry
        // matches before any entry that {P} reaches.
        assertEquals(0xFF2E7D32, at(login.getTextColors(), S, P));
        assertEquals(0xFF424242, at(login.getTextColors(), P));
    }

    @Test
    public void backgroundsVoicemailAndEditText() {
        // Built by hand so the test controls the order of the children and keeps a reference to
        // the pressed child.
        StateListDrawable three = new StateListDrawable();
        GradientDrawable shared = new GradientDrawable();
        three.addState(new int[]{P}, shared);
        three.addState(new int[]{S}, new GradientDrawable());
        three.addState(new int[]{}, new GradientDrawable());
        Button button = new Button(ctx);
        button.setBackground(three);
        applyButtonBackground(ctx, button);
        assertEquals(0xFFFFFFFF, fill(three, P));
        assertEquals(0xFFE0E0E0, fill(three, S)); // middle: selector_color
        // {E} matches only the empty default entry, the last child.
        assertEquals(0xFFBDBDBD, fill(three, E));
        assertNull(shared.getColor()); // mutated first
        // The reverse variant recolors the same drawable: selected becomes white and the default
        // takes the primary button color.
        applyReverseButtonBackground(ctx, button);
        assertEquals(0xFFFFFFFF, fill(three, S));
        assertEquals(0xFF2E7D32, fill(three, E));
        // The selected and normal voicemail colors share the RGB C8E6C9 and differ only in alpha,
        // 0x4C against 0x00.
        assertEquals(0x4CC8E6C9, ((GradientDrawable) getVmSelectedDrawable(ctx).getDrawable(0)).getColor().getDefaultColor());
        assertEquals(0x00C8E6C9, getVmNormalColor(ctx));
        EditText edit = new EditText(ctx);
        // SymbolicRed resolves to 0xFFD32F2F here. The cursor is tinted with it through an SRC_IN
        // filter, and the focused background fill is 0x14212121.
        applyEditTextBranding(edit, R.color.SymbolicRed);
        assertEquals(0x14212121, fill(edit.getBackground(), F));
        Drawable shape = ((LayerDrawable) edit.getBackground().getCurrent()).getDrawable(0);
        // The corner radius is half the measured height.
        assertEquals(edit.getMeasuredHeight() / 2, ((GradientDrawable) shape).getCornerRadius(), 0);
        assertEquals(new PorterDuffColorFilter(0xFFD32F2F, PorterDuff.Mode.SRC_IN), edit.getTextCursorDrawable().getColorFilter());
        // Tinting again replaces the cursor filter with the new color.
        applyEditTextCursorColor(edit, R.color.PrimaryButton);
        assertEquals(new PorterDuffColorFilter(0xFF2E7D32, PorterDuff.Mode.SRC_IN), edit.getTextCursorDrawable().getColorFilter());
    }
}
