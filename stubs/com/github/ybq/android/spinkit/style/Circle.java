/*
 * Stand-in for Android-SpinKit's Circle style: twelve dots around a
 * circle, the brightest one running round.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Circle extends Sprite {
    @Override
    protected void drawFrame(Canvas canvas, Rect bounds) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        int alpha = paint.getAlpha();
        for (int i = 0; i < 12; i++) {
            double angle = 2 * Math.PI * i / 12;
            float lag = (phase * 12 - i + 12) % 12 / 12f;
            paint.setAlpha((int) (alpha * (1f - lag)));
            canvas.drawCircle(bounds.exactCenterX() + (float) (Math.sin(angle) * radius * 0.8f),
                    bounds.exactCenterY() - (float) (Math.cos(angle) * radius * 0.8f), radius * 0.15f, paint);
        }
        paint.setAlpha(alpha);
    }
}
