/*
 * Stand-in for Android-SpinKit's WanderingCubes style: two squares that
 * travel round the edges of the bounds, half a lap apart.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

/**
 * The squares only move along the edges here, whereas SpinKit's WanderingCubes also rotates and
 * shrinks them.
 */
public class WanderingCubes extends Sprite {
    @Override
    protected void drawFrame(Canvas canvas, Rect bounds) {
        float side = Math.min(bounds.width(), bounds.height()) * 0.25f;
        for (float offset : new float[]{0f, 0.5f}) {
            float p = (phase + offset) % 1f * 4;
            float travel = Math.min(bounds.width(), bounds.height()) - side;
            float x, y;
            if (p < 1) { x = p * travel; y = 0; }
            else if (p < 2) { x = travel; y = (p - 1) * travel; }
            else if (p < 3) { x = (3 - p) * travel; y = travel; }
            else { x = 0; y = (4 - p) * travel; }
            canvas.drawRect(bounds.left + x, bounds.top + y, bounds.left + x + side, bounds.top + y + side, paint);
        }
    }
}
