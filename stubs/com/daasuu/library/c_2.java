/*
 * Stand-in for FPSAnimator's Container (obfuscated name com.daasuu.library.c_2; no registry
 * serves the library): a group of display objects that an FPSTextureView moves and draws each
 * frame. Children may be added and removed from any thread, also while a frame runs.
 */
package com.daasuu.library;

import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class c_2 {
    private final List<e_2> children = new CopyOnWriteArrayList<>();

    /** addChild */
    public void a(e_2 child) {
        children.add(child);
    }

    /** removeChild */
    public void b(e_2 child) {
        children.remove(child);
    }

    /** removeAllChildren */
    public void a() {
        children.clear();
    }

    void update(int height) {
        for (e_2 child : children)
            child.update(height);
    }

    void draw(Canvas canvas) {
        for (e_2 child : children)
            child.draw(canvas);
    }
}
