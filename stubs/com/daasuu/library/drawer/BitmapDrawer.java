/*
 * Stand-in for FPSAnimator's BitmapDrawer (no registry serves the library): draws a bitmap, at
 * its pixel size or, after dpSize, at its size in dp.
 */
package com.daasuu.library.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class BitmapDrawer extends BaseDrawer {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF dst = new RectF();
    private float scale = 1f;

    public BitmapDrawer(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public BitmapDrawer dpSize(Context context) {
        scale = context.getResources().getDisplayMetrics().density;
        return this;
    }

    @Override
    public void draw(Canvas canvas, float x, float y) {
        dst.set(x, y, x + getWidth(), y + getHeight());
        canvas.drawBitmap(bitmap, null, dst, paint);
    }

    @Override
    public float getWidth() {
        return bitmap.getWidth() * scale;
    }

    @Override
    public float getHeight() {
        return bitmap.getHeight() * scale;
    }
}
