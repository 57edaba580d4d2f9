/*
 * Stand-in for Android-SpinKit's Wave style: five bars that stretch
 * upwards and downwards one after the other.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Wave extends Sprite {
    @Override
    protected void drawFrame(Canvas canvas, Rect bounds) {
        float step = bounds.width() / 5f;
        float half = bounds.height() / 2f;
        for (int i = 0; i < 5; i++) {
            float t = (phase - i * 0.1f + 1f) % 1f;
            float scale = 0.4f + 0.6f * (t < 0.4f ? (float) Math.sin(Math.PI * t / 0.4f) : 0f);
            float left = bounds.left + step * i + step * 0.15f;
            canvas.drawRect(left, bounds.exactCenterY() - half * scale, left + step * 0.7f,
                    bounds.exactCenterY() + half * scale, paint);
        }
    }
}
