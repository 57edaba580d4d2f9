/*
 * Stand-in for FPSAnimator's Util (obfuscated name com.daasuu.library.e.a_2; no registry serves
 * the library).
 */
package com.daasuu.library.e;

import android.content.Context;

public class a_2 {
    /** convertDpToPixel */
    public static float a(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
