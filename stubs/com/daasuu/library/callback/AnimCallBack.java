/*
 * Stand-in for FPSAnimator's AnimCallBack (no registry serves the library): called when an
 * animated object hits the bottom of the view.
 */
package com.daasuu.library.callback;

public interface AnimCallBack {
    void call();
}
