/*
 * Stand-in for AwesomeSplash's ConfigSplash (no registry serves the library). It holds the
 * splash settings the activity sets.
 */
package com.viksaa.sssplash.lib.model;

import com.daimajia.androidanimations.library.Techniques;

public class ConfigSplash {
    public int backgroundColor, revealDuration, revealFlagX, revealFlagY, logo, logoDuration;
    public int originalHeight, originalWidth, pathDrawDuration, pathStrokeSize, pathStrokeColor;
    public int pathFillDuration, pathFillColor, titleColor, titleDuration;
    public float titleSize;
    public String title;
    public Techniques logoTechnique, titleTechnique;

    public void g(int backgroundColor) { this.backgroundColor = backgroundColor; }
    public void h(int revealDuration) { this.revealDuration = revealDuration; }
    public void l(int revealFlagX) { this.revealFlagX = revealFlagX; }
    public void m(int revealFlagY) { this.revealFlagY = revealFlagY; }
    public void i(int logo) { this.logo = logo; }
    public void j(int logoDuration) { this.logoDuration = logoDuration; }
    public void a(Techniques logoTechnique) { this.logoTechnique = logoTechnique; }
    public void d(int originalHeight) { this.originalHeight = originalHeight; }
    public void e(int originalWidth) { this.originalWidth = originalWidth; }
    public void n(int pathDrawDuration) { this.pathDrawDuration = pathDrawDuration; }
    public void b(int pathStrokeSize) { this.pathStrokeSize = pathStrokeSize; }
    public void c(int pathStrokeColor) { this.pathStrokeColor = pathStrokeColor; }
    public void o(int pathFillDuration) { this.pathFillDuration = pathFillDuration; }
    public void a(int pathFillColor) { this.pathFillColor = pathFillColor; }
    public void a(String title) { this.title = title; }
    public void f(int titleColor) { this.titleColor = titleColor; }
    public void a(float titleSize) { this.titleSize = titleSize; }
    public void k(int titleDuration) { this.titleDuration = titleDuration; }
    public void b(Techniques titleTechnique) { this.titleTechnique = titleTechnique; }
}
