/*
 * Stand-in for FPSAnimator's FPSTextureView (no registry serves the library): a transparent
 * TextureView that, while ticking, moves and draws its containers 30 times a second on a timer
 * thread of its own.
 */
package com.daasuu.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class FPSTextureView extends TextureView {
    private static final int FPS = 30;

    private final List<c_2> children = new CopyOnWriteArrayList<>();
    private Timer timer;

    public FPSTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOpaque(false);
    }

    /** addChild; a container already added is not added twice */
    public FPSTextureView a(c_2 container) {
        if (!children.contains(container))
            children.add(container);
        return this;
    }

    /** removeChild */
    public FPSTextureView b(c_2 container) {
        children.remove(container);
        return this;
    }

    /** tickStart */
    public synchronized void a() {
        if (timer != null)
            return;
        timer = new Timer("FPSTextureView");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, 0, 1000 / FPS);
    }

    /** tickStop: stops and clears the view */
    public synchronized void c() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Canvas canvas = lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            unlockCanvasAndPost(canvas);
        }
    }

    private synchronized void tick() {
        if (timer == null)
            return;
        int height = getHeight();
        for (c_2 container : children)
            container.update(height);
        Canvas canvas = lockCanvas();
        if (canvas == null)
            return;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (c_2 container : children)
            container.draw(canvas);
        unlockCanvasAndPost(canvas);
    }
}
