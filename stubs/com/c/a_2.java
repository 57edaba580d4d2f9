/*
 * Stand-in for the custom toast library the chat screen uses under the name com.c.a_2
 * (a toast builder; the library could not be identified and no registry serves it): a Toast whose
 * view is the text with an icon beside it on a background of its own, with the text size,
 * colours, font, gravity and duration the setters give.
 */
package com.c;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class a_2 {
    private final Context context;
    private String text = "";
    private float textSize = 16f;
    private int textColor = Color.WHITE;
    private int iconResource;
    private String iconPosition = "left";
    private ColorStateList iconTint;
    private Drawable background;
    private int duration = Toast.LENGTH_SHORT;
    private int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    private int xOffset;
    private int yOffset;
    private Typeface typeface;

    public a_2(Context context) {
        this.context = context;
    }

    /** setText */
    public a_2 a(String text) {
        this.text = text;
        return this;
    }

    /** setTextSize, in sp */
    public a_2 a(float textSize) {
        this.textSize = textSize;
        return this;
    }

    /** setTextColor */
    public a_2 a(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /** setIcon: a drawable resource and its side of the text ("left", "right", "top" or "bottom") */
    public a_2 a(int iconResource, String position) {
        this.iconResource = iconResource;
        this.iconPosition = position;
        return this;
    }

    /** setIconColor: tints the icon */
    public a_2 b(int iconColor) {
        this.iconTint = ColorStateList.valueOf(iconColor);
        return this;
    }

    /** setBackground: a drawable resource */
    public a_2 c(int backgroundResource) {
        this.background = context.getResources().getDrawable(backgroundResource, context.getTheme());
        return this;
    }

    /** setDuration: Toast.LENGTH_SHORT or Toast.LENGTH_LONG */
    public a_2 d(int duration) {
        this.duration = duration;
        return this;
    }

    /** setGravity */
    public a_2 a(int gravity, int xOffset, int yOffset) {
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        return this;
    }

    /** setFont: a font file in the app's assets */
    public a_2 b(String fontAsset) {
        this.typeface = Typeface.createFromAsset(context.getAssets(), fontAsset);
        return this;
    }

    a_2 background(Drawable background) {
        this.background = background;
        return this;
    }

    /** show */
    public void a() {
        int padding = dp(12);
        LinearLayout layout = new LinearLayout(context);
        boolean vertical = "top".equals(iconPosition) || "bottom".equals(iconPosition);
        layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding + dp(4), padding, padding + dp(4), padding);
        if (background != null)
            layout.setBackground(background);

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        if (typeface != null)
            textView.setTypeface(typeface);

        ImageView icon = null;
        if (iconResource != 0) {
            icon = new ImageView(context);
            icon.setImageResource(iconResource);
            if (iconTint != null)
                icon.setImageTintList(iconTint);
        }
        boolean iconFirst = "left".equals(iconPosition) || "top".equals(iconPosition);
        if (icon != null && iconFirst)
            layout.addView(icon, iconParams(vertical, true));
        layout.addView(textView);
        if (icon != null && !iconFirst)
            layout.addView(icon, iconParams(vertical, false));

        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(duration);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    private LinearLayout.LayoutParams iconParams(boolean vertical, boolean first) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(24), dp(24));
        int gap = dp(8);
        if (vertical) {
            if (first) params.bottomMargin = gap; else params.topMargin = gap;
        } else {
            if (first) params.rightMargin = gap; else params.leftMargin = gap;
        }
        return params;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
