// Stand-in for the obfuscated image loader's request builder; loads a bitmap through Glide 4.16.
package com.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.a.a.g.a.f_2;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class k_2 {
    private final Context context;
    private final RequestBuilder<Bitmap> request;

    k_2(Context context, RequestBuilder<Bitmap> request) {
        this.context = context;
        this.request = request;
    }

    public void a(final f_2<BitmapDrawable> target) {
        request.into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                target.a(new BitmapDrawable(context.getResources(), resource), null);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                target.c(errorDrawable);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }
}
