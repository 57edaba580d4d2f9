/*
 * Stand-in for FPSAnimator's DisplayObject (no registry serves the library): something a drawer
 * draws, moved frame by frame by its parabolic motion - a start point, a vertical start speed
 * pulled down by gravity, a horizontal speed, and on hitting the bottom of the view a callback
 * and, unless turned off, a rebound.
 */
package com.daasuu.library;

import android.graphics.Canvas;

import com.daasuu.library.callback.AnimCallBack;
import com.daasuu.library.drawer.BaseDrawer;

public class DisplayObject {
    private static final float GRAVITY = 2f;

    private BaseDrawer drawer;
    private Parabolic motion;

    public DisplayObject with(BaseDrawer drawer) {
        this.drawer = drawer;
        return this;
    }

    public Parabolic parabolic() {
        motion = new Parabolic();
        return motion;
    }

    void update(int height) {
        if (motion != null)
            motion.step(height);
    }

    void draw(Canvas canvas) {
        if (drawer != null && motion != null)
            drawer.draw(canvas, motion.x, motion.y);
    }

    public class Parabolic {
        private float x;
        private float y;
        private float velocityX;
        private float velocityY;
        private boolean reboundBottom = true;
        private AnimCallBack bottomHitCallback;
        private boolean hitBottom;

        /** The start point. */
        public Parabolic transform(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Parabolic reboundBottom(boolean reboundBottom) {
            this.reboundBottom = reboundBottom;
            return this;
        }

        /** The horizontal move per frame. */
        public Parabolic accelerationX(float velocityX) {
            this.velocityX = velocityX;
            return this;
        }

        /** The vertical move of the first frame. */
        public Parabolic initialVelocityY(float velocityY) {
            this.velocityY = velocityY;
            return this;
        }

        public Parabolic bottomHitCallback(AnimCallBack callback) {
            this.bottomHitCallback = callback;
            return this;
        }

        public DisplayObject end() {
            return DisplayObject.this;
        }

        private void step(int height) {
            x += velocityX;
            y += velocityY;
            velocityY += GRAVITY;
            float bottom = height - drawer.getHeight();
            if (!hitBottom && velocityY > 0 && y >= bottom) {
                if (reboundBottom) {
                    y = bottom;
                    velocityY = -velocityY;
                } else {
                    hitBottom = true;
                }
                if (bottomHitCallback != null)
                    bottomHitCallback.call();
            }
        }
    }
}
