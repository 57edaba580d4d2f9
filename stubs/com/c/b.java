/*
 * Stand-in for the static helpers of the chat screen's custom toast library (under the name
 * com.c.b; the library could not be identified and no registry serves it): ready-styled toasts
 * built with the builder com.c.a_2 - an error (red), a warning (amber) and a success (green)
 * toast, each with the framework's matching icon.
 */
package com.c;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Toast;

public class b {
    /** error */
    public static void a(Context context, String message) {
        show(context, message, Color.parseColor("#D50000"), android.R.drawable.ic_delete);
    }

    /** warning */
    public static void b(Context context, String message) {
        show(context, message, Color.parseColor("#FFA000"), android.R.drawable.ic_dialog_alert);
    }

    /** success */
    public static void c(Context context, String message) {
        show(context, message, Color.parseColor("#388E3C"), android.R.drawable.checkbox_on_background);
    }

    private static void show(Context context, String message, int color, int icon) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(24 * context.getResources().getDisplayMetrics().density);
        new a_2(context).a(message).a(Color.WHITE).a(icon, "left").b(Color.WHITE)
                .background(background).d(Toast.LENGTH_LONG)
                .a(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0).a();
    }
}
