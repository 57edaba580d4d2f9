/*
 * Stand-in for SuperToasts 2.0's PaletteUtils (no registry serves the library): turns a hex
 * colour such as "F44336" into a colour int.
 */
package com.github.johnpersano.supertoasts.library.utils;

import android.graphics.Color;

public class PaletteUtils {
    public static int getSolidColor(String hex) {
        return Color.parseColor("#" + hex);
    }
}
