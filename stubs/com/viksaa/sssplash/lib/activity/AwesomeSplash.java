/*
 * Stand-in for AwesomeSplash's activity (no registry serves the library), which
 * SplashScreenActivity extends. It asks the subclass for its settings (initSplash), shows the
 * background, logo and title, plays the logo and then the title animation with
 * AndroidViewAnimations, and then calls the subclass's animationsFinished.
 */
package com.viksaa.sssplash.lib.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.YoYo;
import com.viksaa.sssplash.lib.model.ConfigSplash;

public abstract class AwesomeSplash extends AppCompatActivity {

    public abstract void initSplash(ConfigSplash configSplash);

    public abstract void animationsFinished();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ConfigSplash config = new ConfigSplash();
        initSplash(config);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(ContextCompat.getColor(this, config.backgroundColor));
        final ImageView logo = new ImageView(this);
        logo.setImageResource(config.logo);
        root.addView(logo);
        final TextView title = new TextView(this);
        title.setText(config.title);
        title.setTextColor(ContextCompat.getColor(this, config.titleColor));
        title.setTextSize(config.titleSize);
        title.setVisibility(View.INVISIBLE);
        root.addView(title);
        setContentView(root);

        // In this stub revealDuration only delays the logo animation and no circular reveal is
        // played, whereas the library reveals the background with a circular animation; the reveal
        // flags and path settings in ConfigSplash are never read here.
        YoYo.with(config.logoTechnique).duration(config.logoDuration).delay(config.revealDuration)
                .onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(android.animation.Animator animator) {
                        title.setVisibility(View.VISIBLE);
                        YoYo.with(config.titleTechnique).duration(config.titleDuration)
                                .onEnd(new YoYo.AnimatorCallback() {
                                    @Override
                                    public void call(android.animation.Animator animator) {
                                        animationsFinished();
                                    }
                                }).playOn(title);
                    }
                }).playOn(logo);
    }
}
