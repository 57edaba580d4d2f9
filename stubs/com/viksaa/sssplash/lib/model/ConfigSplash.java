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

    public void setBackgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; }
    public void setAnimCircularRevealDuration(int revealDuration) { this.revealDuration = revealDuration; }
    public void setRevealFlagX(int revealFlagX) { this.revealFlagX = revealFlagX; }
    public void setRevealFlagY(int revealFlagY) { this.revealFlagY = revealFlagY; }
    public void setLogoSplash(int logo) { this.logo = logo; }
    public void setAnimLogoSplashDuration(int logoDuration) { this.logoDuration = logoDuration; }
    public void setAnimLogoSplashTechnique(Techniques logoTechnique) { this.logoTechnique = logoTechnique; }
    public void setOriginalHeight(int originalHeight) { this.originalHeight = originalHeight; }
    public void setOriginalWidth(int originalWidth) { this.originalWidth = originalWidth; }
    public void setAnimPathStrokeDrawingDuration(int pathDrawDuration) { this.pathDrawDuration = pathDrawDuration; }
    public void setPathSplashStrokeSize(int pathStrokeSize) { this.pathStrokeSize = pathStrokeSize; }
    public void setPathSplashStrokeColor(int pathStrokeColor) { this.pathStrokeColor = pathStrokeColor; }
    public void setAnimPathFillingDuration(int pathFillDuration) { this.pathFillDuration = pathFillDuration; }
    public void setPathSplashFillColor(int pathFillColor) { this.pathFillColor = pathFillColor; }
    public void setTitleSplash(String title) { this.title = title; }
    public void setTitleTextColor(int titleColor) { this.titleColor = titleColor; }
    public void setTitleTextSize(float titleSize) { this.titleSize = titleSize; }
    public void setAnimTitleDuration(int titleDuration) { this.titleDuration = titleDuration; }
    public void setAnimTitleTechnique(Techniques titleTechnique) { this.titleTechnique = titleTechnique; }
}
