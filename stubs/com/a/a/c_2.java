// Stand-in for the obfuscated image loader's entry point (Glide.with); hands on to Glide 4.16.
package com.a.a;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public class c_2 {
    private final Context context;
    private final RequestManager requestManager;

    private c_2(Context context) {
        this.context = context;
        this.requestManager = Glide.with(context);
    }

    public static c_2 b(Context context) {
        return new c_2(context);
    }

    public k_2 a(String url) {
        return new k_2(context, requestManager.asBitmap().load(url));
    }
}
