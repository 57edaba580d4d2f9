/*
 * Stand-in for FPSAnimator's TextDrawer (no registry serves the library): draws a line of text
 * with the given paint.
 */
package com.daasuu.library.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;

public class TextDrawer extends BaseDrawer {
    private final String text;
    private final Paint paint;

    public TextDrawer(String text, Paint paint) {
        this.text = text;
        this.paint = paint;
    }

    @Override
    public void draw(Canvas canvas, float x, float y) {
        canvas.drawText(text, x, y - paint.ascent(), paint);
    }

    @Override
    public float getWidth() {
        return paint.measureText(text);
    }

    @Override
    public float getHeight() {
        return paint.descent() - paint.ascent();
    }
}
