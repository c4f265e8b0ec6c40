// Stand-in for the obfuscated image loader's transition interface (Glide's Transition).
package com.a.a.g.b;

public interface b_2<T> {
}
