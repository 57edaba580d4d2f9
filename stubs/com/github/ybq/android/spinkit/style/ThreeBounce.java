/*
 * Stand-in for Android-SpinKit's ThreeBounce style: three dots in a row
 * that swell one after the other.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class ThreeBounce extends Sprite {
    @Override
    protected void drawFrame(Canvas canvas, Rect bounds) {
        float radius = Math.min(bounds.width() / 3f, bounds.height()) / 2f;
        float step = bounds.width() / 3f;
        for (int i = 0; i < 3; i++) {
            float t = (phase - i * 0.16f + 1f) % 1f;
            float scale = t < 0.4f ? (float) Math.sin(Math.PI * t / 0.4f) : 0f;
            canvas.drawCircle(bounds.left + step * i + step / 2f, bounds.exactCenterY(), radius * scale, paint);
        }
    }
}
