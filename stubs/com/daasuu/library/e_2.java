/*
 * Stand-in for FPSAnimator's DisplayObject (obfuscated name com.daasuu.library.e_2; no registry
 * serves the library): something a drawer draws, moved frame by frame by its parabolic motion -
 * a start point, a vertical start speed pulled down by gravity, a horizontal speed, and on
 * hitting the bottom of the view a callback and, unless turned off, a rebound.
 */
package com.daasuu.library;

import android.graphics.Canvas;

import com.daasuu.library.b.a_2;
import com.daasuu.library.c.a;

public class e_2 {
    private static final float GRAVITY = 2f;

    private a drawer;
    private Parabolic motion;

    /** with */
    public e_2 b(a drawer) {
        this.drawer = drawer;
        return this;
    }

    /** parabolic */
    public Parabolic b() {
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
        private a_2 bottomHitCallback;
        private boolean hitBottom;

        /** transform: the start point */
        public Parabolic a(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        /** reboundBottom */
        public Parabolic a(boolean reboundBottom) {
            this.reboundBottom = reboundBottom;
            return this;
        }

        /** accelerationX: the horizontal move per frame */
        public Parabolic b(float velocityX) {
            this.velocityX = velocityX;
            return this;
        }

        /** initialVelocityY: the vertical move of the first frame */
        public Parabolic a(float velocityY) {
            this.velocityY = velocityY;
            return this;
        }

        /** bottomHitCallback */
        public Parabolic a(a_2 callback) {
            this.bottomHitCallback = callback;
            return this;
        }

        /** end */
        public e_2 a() {
            return e_2.this;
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
                    bottomHitCallback.a();
            }
        }
    }
}
