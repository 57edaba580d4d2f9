/*
 * Stand-in for Android-SpinKit's RotatingCircle style: a disc that turns
 * over about its vertical axis, then about its horizontal one.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class RotatingCircle extends Sprite {
    @Override
    protected void drawFrame(Canvas canvas, Rect bounds) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float turn = (float) Math.abs(Math.cos(2 * Math.PI * phase));
        canvas.save();
        if (phase < 0.5f)
            canvas.scale(turn, 1f, bounds.exactCenterX(), bounds.exactCenterY());
        else
            canvas.scale(1f, turn, bounds.exactCenterX(), bounds.exactCenterY());
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        canvas.restore();
    }
}
