/*
 * Stand-in for SuperToasts 2.0's Style (no registry serves the library): the look and behaviour
 * of one toast, filled in by the setters of SuperToast and SuperActivityToast.
 */
package com.github.johnpersano.supertoasts.library;

import android.graphics.Color;

public class Style {
    public static final int TYPE_STANDARD = 1;
    public static final int TYPE_BUTTON = 2;
    public static final int TYPE_PROGRESS_CIRCLE = 3;
    public static final int TYPE_PROGRESS_BAR = 4;

    public static final int FRAME_STANDARD = 1;
    public static final int FRAME_KITKAT = 2;
    public static final int FRAME_LOLLIPOP = 3;

    public static final int ANIMATIONS_FADE = 1;
    public static final int ANIMATIONS_FLY = 2;
    public static final int ANIMATIONS_SCALE = 3;
    public static final int ANIMATIONS_POP = 4;

    public int type = TYPE_STANDARD;
    public String text = "";
    public int textColor = Color.WHITE;
    public int duration = 2000;
    public int color = Color.DKGRAY;
    public int frame = FRAME_STANDARD;
    public int animations = ANIMATIONS_FADE;
    public int iconResource;
    public String buttonText;
    public String buttonTag;
    public int buttonToken;
    public int progressBarColor = Color.WHITE;
}
