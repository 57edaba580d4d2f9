/*
 * Stand-in for Android-SpinKit's DoubleBounce style: two overlapping
 * circles that grow and shrink in turn.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class DoubleBounce extends Sprite {
    @Override
    protected void drawFrame(Canvas canvas, Rect bounds) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        int alpha = paint.getAlpha();
        paint.setAlpha(alpha * 6 / 10);
        for (float offset : new float[]{0f, 0.5f}) {
            float scale = (float) (1 - Math.cos(2 * Math.PI * ((phase + offset) % 1f))) / 2f;
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * scale, paint);
        }
        paint.setAlpha(alpha);
    }
}
