/*
 * Holds app-wide branding state and turns it into colors, strings, drawables and a logo image for
 * views. applyBranding reads the stored branding response, builds the color and text override maps
 * and the logo URL, and the resolve methods check those maps before falling back to bundled
 * resources. Most drawable and state-list builders go through resolveColor, so one override
 * changes every tint, stroke and state color derived from it. Logos are read from a cache folder
 * first, otherwise fetched with Glide from brandingUrl and written back as PNG files, which the
 * about-page WebView also uses. All state is static: setBrandingResponse must be called before
 * applyBranding, and clearOverrides resets colors and the URL but keeps text overrides.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.driveuc.connect.and.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class DynamicBranding {

    private static final String logTag = "DynamicBranding";

    /**
     * Set by setBrandingResponse; while it is null, applyBranding does nothing and the endpoint
     * getters read stored preferences instead.
     */
    private static DynamicBrandingResponse brandingResponse;
    /**
     * Maps a color resource id to an ARGB override; applyBranding swaps in a freshly built map
     * each time it runs.
     */
    private static Map<Integer, Integer> colorOverrides = new HashMap<>();
    /**
     * A later entry with the same name and language replaces an earlier one when applyBranding
     * fills this map.
     */
    private static Map<String, Map<String, String>> textOverrides = new HashMap<>(); // <name, <language, text>>
    /**
     * Used as a plain string prefix for logo downloads; null or empty means the bundled logo
     * resource is shown.
     */
    public static String brandingUrl;
    /**
     * Root of the image cache, filled lazily from the app storage path by loadLogo and
     * preloadLogos.
     */
    public static String cacheDir;
    /**
     * Subfolder under cacheDir that holds the downloaded logo PNG files.
     */
    public static String imagesPath = "/Images/";

    public static int parseHexColor(String hexColor) {
        if (!TextUtils.isEmpty(hexColor)) {
            String hex = hexColor.substring(1);
            // The first character is skipped, so the value is expected to start with "#". With six
            // digits, opaque alpha is added: "#3366CC" gives 0xFF3366CC; eight digits keep their own
            // alpha. Null or empty input returns -1; applyBranding skips empty values before parsing.
            return (int) Long.parseLong(hex, 16) + (hex.length() > 6 ? 0x0 : 0xFF000000);
        }
        return -1;
    }

    /**
     * Looks up an override first and otherwise returns the bundled color, with a dark-mode rule
     * that narrows which overrides apply.
     */
    public static int resolveColor(Context context, int colorId) {
        boolean isDarkMode = PreferenceStore.getBoolean("key_dark_mode", false);
        if (isDarkMode) {
            // In dark mode these three ids follow PrimaryButton, so they show the branded button
            // color even if they have overrides of their own.
            if (colorId == R.color.AccentText || colorId == R.color.MenuIcon || colorId == R.color.WidgetOn) {
                colorId = R.color.PrimaryButton;

            }

            // Only the PrimaryButton override is honored in dark mode; any other id, such as
            // PrimaryBackground, falls through to the bundled color.
            if (colorId == R.color.PrimaryButton && colorOverrides.containsKey(colorId)) {
                return colorOverrides.get(colorId);
            }
        } else {
            if (colorOverrides.containsKey(colorId)) {
                return colorOverrides.get(colorId);
            }
        }

        return ContextCompat.getColor(context, colorId);
    }

    /**
     * Replaces the map reference rather than copying entries; clearOverrides later empties
     * whichever map was set last.
     */
    public static void setColorOverrides(Map<Integer, Integer> colorOverrides) {
        DynamicBranding.colorOverrides = colorOverrides;
    }

    public static void setTextOverrides(Map<String, Map<String, String>> textOverrides) {
        DynamicBranding.textOverrides = textOverrides;
    }

    /**
     * Only one string id can be overridden; the device language is tried first, then "en", and an
     * empty or missing text falls back to the bundled string.
     */
    public static String resolveString(Context context, int stringId) {
        if(stringId == R.string.broadworks_anywhere) {
            if (textOverrides.containsKey("BroadWorks Anywhere")) {
                Map<String, String> map = textOverrides.get("BroadWorks Anywhere");
                String text = map.get(AppUtil.getLanguageCode());
                if (!TextUtils.isEmpty(text)) {
                    return text;
                }
                text = map.get("en");
                if (!TextUtils.isEmpty(text)) {
                    return text;
                }
            }
        }
        return context.getResources().getString(stringId);
    }

    /**
     * Builds thumb and track tint lists from the given color and the WidgetOff gray;
     * lighten(color, 0.7f) turns a channel of 0 into 178, giving a pale track.
     */
    public static void tintSwitch(SwitchCompat aSwitch, int color) {
        int colorLighter = lighten(color, 0.7f);
        int grayColor = resolveColor(AppUtil.getContext(), R.color.WidgetOff);
        int grayColorLighter = lighten(grayColor, 0.9f);
        int grayColorThumbLighter = lighten(grayColor, 0.7f);

        // ColorStateList uses the first matching entry, so disabled is checked before checked, and
        // the empty set catches every other state.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };

        // The disabled thumb is the lightened gray at 30% of its alpha, e.g. 255 becomes
        // Math.round(76.5) = 77.
        int grayColorAlpha = withAlpha(grayColorLighter, 0.3f);
        int[] thumbColors = new int[]{
                grayColorAlpha,
                color,
                grayColorLighter
        };
        int[] trackColors = new int[]{
                grayColorThumbLighter,
                colorLighter,
                grayColor
        };

        ColorStateList thumbColorStateList = new ColorStateList(states, thumbColors);
        ColorStateList trackColorStateList = new ColorStateList(states, trackColors);

        aSwitch.setThumbTintList(thumbColorStateList);
        aSwitch.setTrackTintList(trackColorStateList);
    }

    /**
     * Scales only the alpha channel and rounds it; factor 0.5 on an opaque color gives alpha 128.
     */
    public static int withAlpha(int color, float factor) {
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Reads a percentage from an integer resource, caps it at 100 and maps it to 0..255; the
     * color's own alpha is replaced, not combined.
     */
    public static int resolveOpacityColor(Context context, int key, int color) {
        int max = context.getResources().getInteger(key);
        // A resource value of 50 gives (int) 127.5 = 127, and 100 gives 255.
        int opacity = (int) (2.55f * Math.min(max, 100));
        return Color.argb(opacity, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Moves each RGB channel toward white by the fraction while keeping alpha: channel = c × (1 −
     * f) + 255 × f.
     */
    public static int lighten(int color, float fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        float inverse = 1.0f - fraction;
        // With c = 200 and f = 0.7: 200 × 0.3 + 178.5 = 238.5, truncated to 238.
        red = (int) ((red * inverse / 255.0f + fraction) * 255.0f);
        green = (int) ((green * inverse / 255.0f + fraction) * 255.0f);
        blue = (int) ((blue * inverse / 255.0f + fraction) * 255.0f);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * Multiplies each RGB channel by the fraction and rounds; 0.85 turns 200 into 170, and factors
     * above 1 brighten until the 255 cap.
     */
    public static int darken(int color, float fraction) {
        int alpha = Color.alpha(color);
        int red = Math.round(Color.red(color) * fraction);
        int green = Math.round(Color.green(color) * fraction);
        int blue = Math.round(Color.blue(color) * fraction);
        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    /**
     * Recolors a container background through applyDrawableColors, with no stroke and no separate
     * middle layer.
     */
    public static void applyViewBackground(Context context, View view) {
        Drawable drawable = view.getBackground();
        applyDrawableColors(context, drawable, R.color.selector_color, R.color.AvatarBackground);
    }

    public static void applyButtonBackground(Context context, Button button) {
        Drawable drawable = button.getBackground();
        // mutate() gives this button its own drawable state, so the recoloring below is not shared
        // with other drawables loaded from the same resource.
        drawable.mutate();
        applyContainerColors(context, drawable, R.color.ContentBackground, R.color.AvatarBackground, R.color.AvatarBackground, R.color.selector_color);
    }

    /**
     * Same layering as applyViewBackground, but the inner layers take PrimaryButtonReverse and the
     * top layer PrimaryButton.
     */
    public static void applyReverseButtonBackground(Context context, Button button) {
        Drawable drawable = button.getBackground();
        applyDrawableColors(context, drawable, R.color.PrimaryButtonReverse, R.color.PrimaryButton);
    }

    public static void setViewGradientColor(Context context, View view, int colorId) {
        // The cast requires a GradientDrawable or null background; any other drawable type throws
        // ClassCastException here.
        GradientDrawable gradient = (GradientDrawable) view.getBackground();
        if(gradient != null) {
            gradient.setColor(resolveColor(context, colorId));
        }
    }

    /**
     * Passing -1 for stroke and middle colors tells applyContainerColors to skip both features.
     */
    public static void applyDrawableColors(Context context, Drawable drawable, int inColor, int topColor) {
        applyContainerColors(context, drawable, inColor, topColor, -1 , -1);
    }

    /**
     * Unlike setViewGradientColor, this checks the type first and leaves non-gradient backgrounds
     * untouched.
     */
    public static void setButtonColor(Context context, Button button) {

        if (button != null) {
            Drawable drawable = button.getBackground();
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(resolveColor(context, R.color.PrimaryButton));
            }
        }

    }

    /**
     * Recolors each GradientDrawable child of a container drawable (such as a state list or level
     * list); the drawable's constant state must be a DrawableContainerState and every child a
     * GradientDrawable.
     */
    public static void applyContainerColors(Context context, Drawable drawable, int inColor, int topColor, int strokeColor, int midColor) {
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        if (null != drawableContainerState) {
            int numChildren = drawableContainerState.getChildCount();
            Drawable[] drawableItems = drawableContainerState.getChildren();

            for (int i = 0; i < numChildren; i++) {
                GradientDrawable shape = (GradientDrawable) drawableItems[i];
                if (shape != null) {
                    // The last child always gets topColor, even when it is also index 1; with
                    // three children and a midColor, the order is in, mid, top.
                    if (i == numChildren - 1) {
                        // last shape (top one)
                        shape.setColor(resolveColor(context, topColor));
                    } else {
                        if (midColor != -1 && i == 1) {
                            // middle shape
                            shape.setColor(resolveColor(context, midColor));
                        } else {
                            shape.setColor(resolveColor(context, inColor));
                        }
                    }
                    if (strokeColor != -1) {
                        // The stroke is one density-independent pixel, e.g. 3 px at density 3.0,
                        // using the system display density.
                        float density = Resources.getSystem().getDisplayMetrics().density;
                        shape.setStroke((int) (1 * density), resolveColor(context, strokeColor));
                    }
                }
            }
        }
    }

    /**
     * Tinting is delegated to AppUtil; the view must already hold a drawable.
     */
    public static void tintImageView(ImageView imageView, int color) {
        AppUtil.tintDrawable(imageView.getDrawable(), color);
    }

    /**
     * Same top/inner layering as applyContainerColors, but children must be ColorDrawable and the
     * constant state is assumed present.
     */
    public static void applyColorDrawable(Context context, Drawable drawable, int inColor, int topColor) {
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        int numChildren = drawableContainerState.getChildCount();
        Drawable[] drawableItems = drawableContainerState.getChildren();

        for (int i = 0; i < numChildren; i++) {
            ColorDrawable shape = (ColorDrawable) drawableItems[i];
            if (shape != null) {
                if (i == numChildren-1) {
                    // last shape (top one)
                    shape.setColor(resolveColor(context, topColor));
                } else {
                    shape.setColor(resolveColor(context, inColor));
                }
            }
        }
    }

    /**
     * Only logo_top has a cached-file name, chosen by the dark-mode preference; every other id
     * returns null and callers use the bundled resource.
     */
    public static String getLogoName(int resId) {
        if (resId == R.drawable.logo_top) {
            boolean darkModeValue = PreferenceStore.getBoolean("key_dark_mode", false);
            return darkModeValue ? "darkmode-logo-top" : "logo-top";
        }
        return null;
    }

    /**
     * Shows a logo from, in order, the bundled resource when no branding URL is set, the cached
     * file, or a download started on the main thread.
     */
    public static void loadLogo(Context con, final ImageView logo, final int resId) {
        if (cacheDir == null) {
            cacheDir = AppUtil.getStoragePath();
        }
        // Makes sure the images folder exists before files in it are read or written.
        AppUtil.createDirectory(cacheDir, imagesPath);
        if (TextUtils.isEmpty(brandingUrl) && (logo != null)) {
            logo.setImageDrawable(ContextCompat.getDrawable(con, resId));
            return;
        }
        final String logoName = getLogoName(resId);
        if (logoName == null && logo != null) {
            logo.setImageDrawable(ContextCompat.getDrawable(con, resId));
            return;
        }
        File path = new File(cacheDir, imagesPath);
        File logoFile = new File(path, logoName);

        // A cached file is shown without any network request. Only a missing file, or one that
        // does not decode, leads to a download.
        if (logoFile.exists()) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
                if (logo != null) {
                    logo.setImageBitmap(bitmap);
                }
                // A null bitmap means the file did not decode; the view was already cleared by
                // setImageBitmap(null), and the download below replaces it.
                if (bitmap != null) {
                    return;
                }
            } catch (Exception e) {
                Logger.error(logTag, e.getMessage(), e);
            }
        }
        postLogoLoad(con, logoName, logo, resId);
    }

    /**
     * Same cache-then-download lookup as loadLogo but with an explicit file name and none of its
     * checks; downloadLogo uses it to fall back from the dark-mode logo to the light one.
     */
    public static void loadLogoFile(Context con, final ImageView logo, final int resId, String logoName) {
        File path = new File(cacheDir, imagesPath);
        File logoFile = new File(path, logoName);

        if (logoFile.exists()) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
                if(logo!=null){
                    logo.setImageBitmap(bitmap);
                }
                if (bitmap != null) {
                    return;
                }
            } catch (Exception e) {
                Logger.error(logTag, e.getMessage(), e);
            }
        }
        postLogoLoad(con, logoName, logo, resId);
    }

    /**
     * Posts to the main looper because Glide requires into() to be called on the main thread, and
     * defers the work until the current message finishes.
     */
    public static void postLogoLoad(Context con, final String logoName, final ImageView logo, final int resId){
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadLogoInternal(con, logoName, logo, resId);
            }
        });
    }

    private static void loadLogoInternal(Context con, final String logoName, final ImageView logo, final int resId){
        downloadLogo(con, logoName, logo, resId, null);
    }

    /**
     * Downloads a density-specific logo with Glide, shows it, caches it as PNG and then runs
     * postOp, which may be null.
     */
    public static void downloadLogo(final Context con, final String logoName, final ImageView logo, final int resId, final Runnable postOp){
        CustomTarget<BitmapDrawable> logoTarget = new CustomTarget<BitmapDrawable>() {
            @Override
            public void onResourceReady(@NonNull final BitmapDrawable resource, @Nullable Transition<? super BitmapDrawable> transition) {
                Logger.debug(logTag,"onResource ready");
                // The bitmap is shown right away, and the file is written afterwards on a separate
                // thread so disk work stays off the callback thread.
                final Bitmap bitmap = resource.getBitmap();
                if ((logo != null)) {
                    logo.setImageBitmap(bitmap);
                }
                // This Handler binds to the thread delivering the callback, so postOp runs back on
                // that thread once the write is done.
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File path = new File(cacheDir, imagesPath);
                        File logoFile = new File(path, logoName);
                        // An older file is removed first so the new PNG fully replaces it.
                        if (logoFile.exists()) {
                            logoFile.delete();
                        }
                        try (FileOutputStream out = new FileOutputStream(logoFile)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        } catch (Exception e) {
                            Logger.error(logTag, e.getMessage(), e);
                        } finally {
                            // Sitting in finally, postOp runs whether or not the write succeeded.
                            if (postOp != null) {
                               handler.post(postOp);
                            }
                        }
                    }
                }).start();
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                Logger.warn(logTag, "onLoadFailed: Glide error");
                // A failed dark-mode logo falls back to the light logo file, which loadLogoFile
                // may download in turn; other names show the bundled resource.
                if (logoName.contains("darkmode")) {
                    loadLogoFile(con, logo, resId, "logo-top");
                } else {
                    if (logo != null) {
                        logo.setImageDrawable(ContextCompat.getDrawable(con, resId));
                    }
                }
                // Here postOp runs at once on the callback thread, not through a Handler.
                if (postOp != null) {
                    postOp.run();
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        };
        // Builds brandingUrl + name + "-" + density bucket + ".png?timestamp" plus the current
        // milliseconds, e.g. ending in "logo-top-xhdpi.png?timestamp…"; the changing suffix makes
        // every request URL unique.
        String url = brandingUrl+logoName+"-"+getDensityBucket(con)+".png?timestamp"+System.currentTimeMillis();
        Logger.debug(logTag, "Downloading logo image "+url);
        try {
            Glide.with(con)
                    .as(BitmapDrawable.class)
                    .load(url)
                    .into(logoTarget);
        }catch (Exception e){
            // Loading may throw when the activity has already been destroyed
            Logger.debug(logTag,"Glide Exception(Activity might be destroyed)");
            Logger.error(logTag, e.getMessage(), e);
        }
    }

    /**
     * Stores the URL and refreshes the cached logo with no view attached, so the file is ready for
     * later loadLogo calls and the about page.
     */
    public static void applyBrandingUrl(String url) {
        brandingUrl = url;
        Context context = AppUtil.getContext();
        loadLogo(context, null, R.drawable.logo_top);
    }

    /**
     * Loads the bundled info HTML; with a branding URL set, it also points the page's first image
     * at the cached logo file.
     */
    public static void loadInfoWebView(WebView webView, Context context){
        if (TextUtils.isEmpty(brandingUrl)) {
            String aboutText = readRawResource(R.raw.info,context);
            webView.loadDataWithBaseURL("file:///android_res/raw/", aboutText, "text/html", null, null);

        } else {
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setJavaScriptEnabled(true);

            String cacheDir = AppUtil.getStoragePath();
            File path = new File(cacheDir, DynamicBranding.imagesPath);
            // Tries the logo for the current mode first, then the light "logo-top" file.
            File logoFile = new File(path, getLogoName(R.drawable.logo_top));

            if (!logoFile.exists()) {
                logoFile = new File(path, "logo-top");
            }
            String aboutText = readRawResource(R.raw.info,context);
            if (logoFile.exists()) {
                // The script only targets the first img element, so the info HTML must contain one
                // for the logo to appear.
                aboutText += "<script>document.getElementsByTagName('img')[0].src = '" + "file://" + logoFile.getAbsolutePath() + "';</script>";
            }
            webView.loadDataWithBaseURL("file:///android_res/raw/", aboutText, null, null, null);
        }
    }

    /**
     * Reads the whole raw resource into a String using the platform default charset.
     */
    public static String readRawResource(int resourceId, Context context) {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        if (inputStream != null) {
            return new String(AppUtil.readBytes(inputStream));
        }
        return null;
    }

    /**
     * Maps display density to a resource bucket name by lower bounds, e.g. density 2.75 gives
     * "xhdpi" and anything below 1.0 gives "ldpi".
     */
    public static String getDensityBucket(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double density = dm.density;
        if (density >= 4.0) {
            return "xxxhdpi";
        }
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }

    /**
     * Deletes the cached light and dark logo files for logo_top, so the next loadLogo call finds
     * no cache and downloads fresh copies.
     */
    public static void preloadLogos(Context con) {
        if (cacheDir == null) {
            cacheDir = AppUtil.getStoragePath();
        }

        int[] resources = new int[]{
                R.drawable.logo_top
        };
        int i = 0;
        while (i < resources.length) {
            if (resources[i] == R.drawable.logo_top) {
                deleteCachedImage ("logo-top");
                deleteCachedImage ("darkmode-logo-top");
            }
            i++;
        }
    }

    /**
     * A null name is ignored; a missing file is not an error.
     */
    public static void deleteCachedImage (String name) {
        File path = new File(cacheDir, imagesPath);
        if (name != null) {
            File logoFile = new File(path, name);
            if (logoFile.exists()) {
                logoFile.delete();
            }
        }
    }

    /**
     * Rebuilds all overrides from the stored response and then refreshes the logo; the override
     * maps are replaced, not merged with earlier ones.
     */
    public static void applyBranding(Context con) {
        if (brandingResponse != null && brandingResponse.getBranding() != null) {

            // Local maps shadow the static fields and are only published through the setters once
            // filled.
            Map<Integer, Integer> colorOverrides = new HashMap<>();
            Map<String, Map<String, String>>  textOverrides = new HashMap<>();

            for (DynamicBrandingResponse.Color color : brandingResponse.getBranding().getColors()) {
                // getIdentifier returns 0 for a name that has no color resource, so unknown names
                // are skipped, as are empty hex values.
                int colorId = con.getResources().getIdentifier(color.getName(), "color", con.getPackageName());
                if (colorId != 0) {
                    if (!TextUtils.isEmpty(color.getHex())) {
                        colorOverrides.put(colorId, parseHexColor(color.getHex()));
                    }
                }
            }

            // When PrimaryBackground is branded, ChatPrimaryText and SecondaryGradient default to
            // it unless they were branded themselves.
            if (colorOverrides.containsKey(R.color.PrimaryBackground)) {
                if (!colorOverrides.containsKey(R.color.ChatPrimaryText)) {
                    colorOverrides.put(R.color.ChatPrimaryText, colorOverrides.get(R.color.PrimaryBackground));
                }
                if (!colorOverrides.containsKey(R.color.SecondaryGradient)) {
                    colorOverrides.put(R.color.SecondaryGradient, colorOverrides.get(R.color.PrimaryBackground));
                }
            }

            // A branded PrimaryButton also becomes the default for AccentText, MenuIcon and
            // WidgetOn, which matches the dark-mode redirect in resolveColor.
            if (colorOverrides.containsKey(R.color.PrimaryButton)) {
                if (!colorOverrides.containsKey(R.color.AccentText)) {
                    colorOverrides.put(R.color.AccentText, colorOverrides.get(R.color.PrimaryButton));
                }

                if (!colorOverrides.containsKey(R.color.MenuIcon)) {
                    colorOverrides.put(R.color.MenuIcon, colorOverrides.get(R.color.PrimaryButton));
                }

                if (!colorOverrides.containsKey(R.color.WidgetOn)) {
                    colorOverrides.put(R.color.WidgetOn, colorOverrides.get(R.color.PrimaryButton));
                }
            }

            // Colors are published before the logo load below, so views built from here on see the
            // new values.
            DynamicBranding.setColorOverrides(colorOverrides);

            // Groups text entries by name and then language; a repeated name and language pair
            // keeps the last value.
            for (DynamicBrandingResponse.Text text : brandingResponse.getBranding().getText()) {
                Map<String, String> map = textOverrides.get(text.getName());
                if (map == null) {
                    map = new HashMap<>();
                    textOverrides.put(text.getName(), map);
                }
                map.put(text.getLanguage(), text.getString());
            }

            DynamicBranding.setTextOverrides(textOverrides);

            // A missing images block gives a null URL, which makes loadLogo show the bundled logo.
            DynamicBrandingResponse.Image image = brandingResponse.getBranding().getImages();
            String imageSrc = (image != null) ? image.getSrc() : null;

            // The bundled boolean is passed as the default the response falls back to, and the
            // result is saved under "secureInputText".
            PreferenceStore.putBoolean("secureInputText",brandingResponse.getBranding().isUsernameAndPasswordPasteEditActionEnabled(con.getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled)));
            applyBrandingUrl(imageSrc);
        }
    }

    public static void setBrandingResponse(DynamicBrandingResponse response) {
        brandingResponse = response;
    }

    public static DynamicBrandingResponse getBrandingResponse() {
        return brandingResponse;
    }

    /**
     * A loaded branding response wins over the stored server address, even if its own value is
     * null.
     */
    public static String getEndpointUrl() {
        if(brandingResponse == null) {
            return PreferenceStore.getString("uServerAdd", null);
        } else {
            return brandingResponse.getXsiEndpointUrl();
        }
    }

    /**
     * Same precedence as getEndpointUrl, for the actions path.
     */
    public static String getActionsPath() {
        if(brandingResponse == null) {
            return PreferenceStore.getString("uAction", null);
        } else {
            return brandingResponse.getXsiActionsPath();
        }
    }

    /**
     * Unlike resolveString, an empty text is returned as is; only a missing language falls back to
     * "en", and an unknown key gives null.
     */
    public static String getLocalizedText(Context context, String key) {
        Map<String, String> map = textOverrides.get(key);
        if (map != null) {
            String text = map.get(AppUtil.getLanguageCode());
            if (text == null) {
                text = map.get("en");
            }
            return text;
        }
        return null;
    }

    /**
     * Empties the color map in place and drops the logo URL; text overrides and the branding
     * response stay as they are.
     */
    public static void clearOverrides() {
        if (colorOverrides != null) {
            colorOverrides.clear();
        }
        brandingUrl = null;
    }

    /**
     * Cell-selected color with its alpha replaced by the vm_normal percentage.
     */
    public static int getVmNormalColor(Context context) {
        int color = resolveColor(context, R.color.CellSelectedBackground);

        return resolveOpacityColor(context, R.integer.vm_normal, color);
    }

    /**
     * A rounded rectangle filled with the vm_selected opacity of the cell color and outlined in
     * SecondaryBackground, wrapped in a one-layer LayerDrawable.
     */
    public static LayerDrawable getVmSelectedDrawable(Context context) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.vm_selected_corner_radius));
        int color = resolveColor(context, R.color.CellSelectedBackground);
        int vmSelectedColor = resolveOpacityColor(context, R.integer.vm_selected, color);
        background.setColor(vmSelectedColor);
        background.setStroke(context.getResources().getDimensionPixelSize(R.dimen.vm_selected_stroke_width),
                resolveColor(context, R.color.SecondaryBackground));
        return new LayerDrawable(new Drawable[]{background});
    }

    /**
     * Wraps a single rounded GradientDrawable in a LayerDrawable; a radius of 0 gives square
     * corners.
     */
    private static LayerDrawable createRoundedLayer(int color, float radius) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(radius);
        background.setColor(color);
        return new LayerDrawable(new Drawable[]{background});
    }

    /**
     * Both the focused and the normal layers use the same faint fill, so every state of the field
     * looks alike.
     */
    private static StateListDrawable createFocusStateDrawable(Context context, int radius) {
        StateListDrawable states = new StateListDrawable();

        int primaryTextColor = resolveColor(context, R.color.PrimaryContentText);
        // Alpha 20 out of 255 is roughly 8% opacity of the primary text color.
        int transparentPrimaryTextColor = Color.argb(20, Color.red(primaryTextColor), Color.green(primaryTextColor), Color.blue(primaryTextColor));

        LayerDrawable focused = createRoundedLayer(transparentPrimaryTextColor, radius);
        LayerDrawable normal = createRoundedLayer(transparentPrimaryTextColor, radius);

        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_focused * -1}, normal);
        states.addState(new int[]{android.R.attr.state_pressed}, focused);
        states.addState(new int[]{android.R.attr.enabled}, normal);
        states.addState(new int[]{android.R.attr.enabled * -1}, normal);
        states.addState(StateSet.WILD_CARD, normal);

        return states;
    }

    /**
     * Gives the field a pill-shaped faint background sized from its measured height and tints the
     * text cursor with the resolved color.
     */
    public static void applyEditTextBranding(EditText editText, int colorId) {
        Context context = editText.getContext();

        // measure(0, 0) asks for UNSPECIFIED width and height, so the measured height is the
        // field's natural height even before layout.
        editText.measure(0, 0);
        int measuredHeight = editText.getMeasuredHeight();
        // Half the height gives fully rounded ends, e.g. 96 px gives a 48 px radius; a height of 0
        // gives square corners.
        int radius = measuredHeight > 0 ? (measuredHeight >> 1) : measuredHeight;
        StateListDrawable focusDrawable = createFocusStateDrawable(context, radius);
        editText.setBackground(focusDrawable);

        int cursorColor = resolveColor(context, colorId);
        // setTextCursorDrawable exists from API 29, so newer systems take this public path and
        // older ones fall back to reflection.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.cursor_searchdrawable);
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(cursorColor, PorterDuff.Mode.SRC_IN));
            }
            editText.setTextCursorDrawable(drawable);
        } else {

            try {
                // Get the cursor resource id
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                int drawableResId = field.getInt(editText);

                // Get the editor
                field = TextView.class.getDeclaredField("mEditor");
                field.setAccessible(true);
                Object editor = field.get(editText);

                // Get the drawable and set a color filter
                Drawable[] drawables = new Drawable[2];
                for (int i = 0; i < drawables.length; i++) {
                    drawables[i] = ContextCompat.getDrawable(context, drawableResId);
                    drawables[i].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
                }

                field = editor.getClass().getDeclaredField("mCursorDrawable");
                field.setAccessible(true);
                // Both slots of the editor's cursor array get separate tinted copies of the
                // TextView's own cursor resource.
                field.set(editor, drawables);

            } catch (Exception e) {
                // Any missing field or access failure only logs, and the default cursor stays.
                Logger.error("DynamicBranding", "applyEditTextBranding() failed", e);
            }
        }
    }

    /**
     * Enabled text uses PrimaryButton, disabled text the same at half alpha, and the final
     * transparent entry covers any state the first two miss.
     */
    public static ColorStateList getPrimaryButtonTextColors(Context context) {
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
                new int[]{}
        };

        final int[] colors = new int[]{
                resolveColor(context, R.color.PrimaryButton),
                withAlpha(resolveColor(context, R.color.PrimaryButton), 0.5f),
                resolveColor(context, android.R.color.transparent)
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Same three-state layout as getPrimaryButtonTextColors, based on PrimaryButtonReverse.
     */
    public static ColorStateList getReverseButtonTextColors(Context context) {
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
                new int[]{}
        };

        final int[] colors = new int[]{
                resolveColor(context, R.color.PrimaryButtonReverse),
                withAlpha(resolveColor(context, R.color.PrimaryButtonReverse), 0.5f),
                resolveColor(context, android.R.color.transparent)
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Radius is half the button height, e.g. 48 px becomes 24, so the background ends are fully
     * round.
     */
    public static void applyDisabledLoginButton(Context context, Button loginButton) {
        Resources resources = context.getResources();
        int radius = resources.getDimensionPixelSize(R.dimen.button_height) / 2;


        // SymbolicGreen is used for the enabled and pressed states, and SymbolicBlack, faded by an
        // opacity resource, for the disabled state.
        int disabledBackgroundColor = resolveColor(context, R.color.SymbolicGreen);
        int enabledBackgroundColor = resolveColor(context, R.color.SymbolicBlack);

        int textDisabledColor = resolveColor(context, R.color.SecondaryContentText);
        int textEnabledColor = resolveColor(context, R.color.PrimaryButtonReverse);

        // Disabled text is SecondaryContentText with its alpha taken from the
        // loginbutton_disabled_text_opacity percentage.
        int syncedTextDisabledColor = resolveOpacityColor(context, R.integer.loginbutton_disabled_text_opacity, textDisabledColor);
        loginButton.setTextColor(createColorStateList(syncedTextDisabledColor, textEnabledColor));

        int syncedDisabledBackgroundColor = resolveOpacityColor(context, R.integer.loginbutton_disabled_background_opacity, enabledBackgroundColor);
        loginButton.setBackground(createRoundedButtonStates(disabledBackgroundColor, syncedDisabledBackgroundColor, radius));
    }

    /**
     * Normal state is a TertiaryBackground oval; pressed and disabled use the same color at the
     * opacity set by dialpad_button_presses_state.
     */
    public static void applyDialpadBackground(Context context, ImageButton imgButton) {
        int stateColor = resolveColor(context, R.color.TertiaryBackground);
        int syncedColor = resolveOpacityColor(context, R.integer.dialpad_button_presses_state, stateColor);
        imgButton.setBackground(createButtonStateDrawable(stateColor, syncedColor));
    }

    /**
     * The disabled entry is listed before pressed, so a disabled button never shows the pressed
     * look; the empty set matches all other states.
     */
    private static StateListDrawable createButtonStateDrawable(int color, int disabledColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_enabled}, createOvalDrawable(disabledColor));
        drawable.addState(new int[]{android.R.attr.state_pressed}, createOvalDrawable(disabledColor));
        drawable.addState(new int[]{}, createOvalDrawable(color));
        return drawable;
    }

    private static GradientDrawable createOvalDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Pressed uses the normal color darkened to 85%, e.g. a channel of 200 becomes 170; disabled
     * uses the given disabled color.
     */
    private static StateListDrawable createRoundedButtonStates(int color, int disabledColor, int radiusPixels) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_enabled}, createRoundedRectangle(disabledColor, radiusPixels));
        drawable.addState(new int[]{android.R.attr.state_pressed}, createRoundedRectangle(darken(color, 0.85F), radiusPixels));
        drawable.addState(new int[]{}, createRoundedRectangle(color, radiusPixels));
        return drawable;
    }

    private static GradientDrawable createRoundedRectangle(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Two entries: not-enabled gets the disabled color, and the empty set catches every other
     * state.
     */
    private static ColorStateList createColorStateList(int disabledColor, int enabledColor) {
        return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, new int[]{disabledColor, enabledColor});
    }

    /**
     * The first matching state wins, so selected or focused buttons show PrimaryButton and all
     * other states show SecondaryText.
     */
    public static void applyButtonTextColors(Context context, Button button) {

        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected},
                new int[]{android.R.attr.state_selected, -android.R.attr.state_pressed},
                new int[]{} // Normal state
        };

        final int[] colors = new int[]{
                resolveColor(context, R.color.PrimaryButton), // Selected text color
                resolveColor(context, R.color.PrimaryButton), // Focused text color
                resolveColor(context, R.color.SecondaryText), // Pressed text color
                resolveColor(context, R.color.SecondaryText), // Selected, not pressed text color
                resolveColor(context, R.color.SecondaryText)  // Default text color
        };

        ColorStateList textColors = new ColorStateList(states, colors);

        button.setTextColor(textColors);
    }

    /**
     * Focused, pressed and selected items share the cell-selected color; everything else uses
     * MenuBackground, both with square corners.
     */
    public static StateListDrawable getMenuItemDrawable(Context context) {
        LayerDrawable uiNormal = DynamicBranding.createRoundedLayer(
                DynamicBranding.resolveColor(context, R.color.MenuBackground), 0f);
        LayerDrawable uiPressed = DynamicBranding.createRoundedLayer(
                DynamicBranding.getCellSelectedColor(context), 0f);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused}, uiPressed);
        background.addState(new int[]{android.R.attr.state_pressed}, uiPressed);
        background.addState(new int[]{android.R.attr.state_selected}, uiPressed);
        background.addState(new int[]{}, uiNormal);

        return background;
    }

    /**
     * CellSelectedBackground with its alpha replaced by the cell_selected percentage, e.g. 50
     * gives alpha 127.
     */
    public  static int getCellSelectedColor(Context context) {
        int stateColor = resolveColor(context, R.color.CellSelectedBackground);

        return resolveOpacityColor(context, R.integer.cell_selected, stateColor);
    }

    /**
     * Same cursor tinting as applyEditTextBranding, without changing the background.
     */
    public static void applyEditTextCursorColor(EditText editText, int colorId) {
        Context context = editText.getContext();
        int cursorColor = DynamicBranding.resolveColor(context, colorId);
        // API 29 and up use the public cursor setter; older versions go through the reflection
        // path below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.cursor_searchdrawable);
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(cursorColor, PorterDuff.Mode.SRC_IN));
            }
            editText.setTextCursorDrawable(drawable);
        } else {


            try {
                // Get the cursor resource id
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                int drawableResId = field.getInt(editText);

                // Get the editor
                field = TextView.class.getDeclaredField("mEditor");
                field.setAccessible(true);
                Object editor = field.get(editText);

                // Get the drawable and set a color filter
                Drawable[] drawables = new Drawable[2];
                for (int i = 0; i < drawables.length; i++) {
                    drawables[i] = ContextCompat.getDrawable(context, drawableResId);
                    drawables[i].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
                }

                field = editor.getClass().getDeclaredField("mCursorDrawable");
                field.setAccessible(true);
                field.set(editor, drawables);

            } catch (Exception e) {
                Logger.error("Cursor Color", "applyEditTextCursorColor() failed", e);
            }
        }
    }
}
