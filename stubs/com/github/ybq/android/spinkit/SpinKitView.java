/*
 * Stand-in for Android-SpinKit's SpinKitView (no registry serves the library): a ProgressBar
 * that spins one of the SpinKit sprites as its indeterminate drawable. Without the library's
 * style attributes it shows the Circle style.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.style.Circle;

public class SpinKitView extends ProgressBar {
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
        setIndeterminateDrawable(new Circle());
    }
}
