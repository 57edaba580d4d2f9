/*
 * Part of the stand-in for FPSAnimator (no registry serves the library): what a DisplayObject
 * (e_2) draws - BitmapDrawer (c.b) or TextDrawer (c.c) - drawn with its top left at (x, y).
 */
package com.daasuu.library.c;

import android.graphics.Canvas;

public abstract class a {
    public abstract void draw(Canvas canvas, float x, float y);

    public abstract float getWidth();

    public abstract float getHeight();
}
