/*
 * Stand-in for FPSAnimator's Util (no registry serves the library).
 */
package com.daasuu.library.util;

import android.content.Context;

public class Util {
    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
