// Stand-in for the obfuscated image loader's target (Glide's Target): a() on success, c() on failure.
package com.a.a.g.a;

import android.graphics.drawable.Drawable;

import com.a.a.g.b.b_2;

public abstract class f_2<T> {

    public abstract void a(T resource, b_2<? super T> transition);

    public abstract void c(Drawable errorDrawable);
}
