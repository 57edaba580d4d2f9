/*
 * Stand-in for FPSAnimator's Container (no registry
 * serves the library): a group of display objects that an FPSTextureView moves and draws each
 * frame. Children may be added and removed from any thread, also while a frame runs.
 */
package com.daasuu.library;

import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Container {
    private final List<DisplayObject> children = new CopyOnWriteArrayList<>();

    public void addChild(DisplayObject child) {
        children.add(child);
    }

    public void removeChild(DisplayObject child) {
        children.remove(child);
    }

    public void removeAllChildren() {
        children.clear();
    }

    void update(int height) {
        for (DisplayObject child : children)
            child.update(height);
    }

    void draw(Canvas canvas) {
        for (DisplayObject child : children)
            child.draw(canvas);
    }
}
