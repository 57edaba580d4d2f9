/*
 * Stand-in for FPSAnimator's BaseDrawer (no registry serves the library): what a DisplayObject
 * draws - BitmapDrawer or TextDrawer - drawn with its top left at (x, y).
 */
package com.daasuu.library.drawer;

import android.graphics.Canvas;

public abstract class BaseDrawer {
    public abstract void draw(Canvas canvas, float x, float y);

    public abstract float getWidth();

    public abstract float getHeight();
}
