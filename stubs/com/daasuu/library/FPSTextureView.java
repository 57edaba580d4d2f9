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

    private final List<Container> children = new CopyOnWriteArrayList<>();
    private Timer timer;

    public FPSTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOpaque(false);
    }

    /** A container already added is not added twice. */
    public FPSTextureView addChild(Container container) {
        if (!children.contains(container))
            children.add(container);
        return this;
    }

    public FPSTextureView removeChild(Container container) {
        children.remove(container);
        return this;
    }

    public synchronized void tickStart() {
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

    /** Stops and clears the view. */
    public synchronized void tickStop() {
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
        for (Container container : children)
            container.update(height);
        Canvas canvas = lockCanvas();
        if (canvas == null)
            return;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (Container container : children)
            container.draw(canvas);
        unlockCanvasAndPost(canvas);
    }
}
