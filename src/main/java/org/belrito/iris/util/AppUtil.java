/*
 * Static helpers around the application context stored by init, plus file, stream and drawable
 * utilities.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AppUtil {

    private static Context context;

    /**
     * Must run before getContext or getStoragePath; it keeps the application context, so no
     * activity is held statically.
     */
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getStoragePath() {
        return context.getFilesDir().getAbsolutePath();
    }

    public static void createDirectory(String parent, String child) {
        new File(parent, child).mkdirs();
    }

    /**
     * Closes the stream in every case and returns an empty array if reading fails.
     */
    public static byte[] readBytes(InputStream inputStream) {
        try (InputStream in = inputStream) {
            return in.readAllBytes();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * mutate keeps the tint off other drawables that share the same state; null is ignored.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
