/*
 * Stand-in for SuperToasts 2.0's PaletteUtils (obfuscated name com.github.a.a.a.a.d; no registry
 * serves the library): turns a hex colour such as "F44336" into a colour int.
 */
package com.github.a.a.a.a;

import android.graphics.Color;

public class d {
    /** getSolidColor */
    public static int a(String hex) {
        return Color.parseColor("#" + hex);
    }
}
