/*
 * Stand-in for FPSAnimator's AnimCallBack (obfuscated name com.daasuu.library.b.a_2; no registry
 * serves the library): called when an animated object hits the bottom of the view.
 */
package com.daasuu.library.b;

public interface a_2 {
    /** call */
    void a();
}
