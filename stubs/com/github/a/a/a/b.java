/*
 * Stand-in for SuperToasts 2.0's SuperActivityToast (obfuscated name com.github.a.a.a.b; no
 * registry serves the library): the toast view of SuperToast (c), added on top of its activity's
 * content (android.R.id.content) and removed when its duration is over, when dismissed, or when
 * its button is pressed. The button reports to an OnButtonClickListener (nested a_2) with the
 * token it was set with.
 */
package com.github.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class b extends c {
    private static final List<b> showing = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            o();
        }
    };
    private a_2 buttonListener;
    private View view;

    /** OnButtonClickListener */
    public interface a_2 {
        void onClick(View view, int token);
    }

    protected b(Context context, com.github.a.a.a.a_2 style, int type) {
        super(context, style);
        style.type = type;
    }

    /** create */
    public static b a(Context context, com.github.a.a.a.a_2 style, int type) {
        return new b(context, style, type);
    }

    /** onSaveState: keeps the toasts on screen in the bundle, under "supertoasts" */
    public static void a(Bundle bundle) {
        ArrayList<Bundle> states = new ArrayList<>();
        for (b toast : showing) {
            Bundle state = new Bundle();
            state.putInt("type", toast.style.type);
            state.putString("text", toast.style.text);
            state.putInt("duration", toast.style.duration);
            state.putInt("color", toast.style.color);
            state.putString("buttonText", toast.style.buttonText);
            state.putString("buttonTag", toast.style.buttonTag);
            state.putInt("buttonToken", toast.style.buttonToken);
            states.add(state);
        }
        bundle.putParcelableArrayList("supertoasts", states);
    }

    /** setIconResource */
    public b a(int iconResource) {
        style.iconResource = iconResource;
        return this;
    }

    /** setProgressBarColor */
    public b b(int color) {
        style.progressBarColor = color;
        return this;
    }

    /** setOnButtonClickListener(tag, token, listener) */
    public b a(String tag, int token, a_2 listener) {
        style.buttonTag = tag;
        style.buttonToken = token;
        buttonListener = listener;
        return this;
    }

    /** setButtonText */
    public b a(String buttonText) {
        style.buttonText = buttonText;
        return this;
    }

    @Override
    public b b(String text) {
        super.b(text);
        return this;
    }

    @Override
    public b c(int duration) {
        super.c(duration);
        return this;
    }

    @Override
    public b d(int color) {
        super.d(color);
        return this;
    }

    @Override
    public b e(int frame) {
        super.e(frame);
        return this;
    }

    @Override
    public b f(int animations) {
        super.f(animations);
        return this;
    }

    /** show */
    @Override
    public void n() {
        ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
        view = createView();
        FrameLayout.LayoutParams params;
        if (style.frame == com.github.a.a.a.a_2.FRAME_LOLLIPOP) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        } else {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.leftMargin = params.rightMargin = params.bottomMargin = dp(24);
        }
        content.addView(view, params);
        showing.add(this);
        handler.postDelayed(dismissRunnable, style.duration);
    }

    /** dismiss */
    @Override
    public void o() {
        handler.removeCallbacks(dismissRunnable);
        showing.remove(this);
        if (view != null) {
            final View shown = view;
            view = null;
            shown.animate().alpha(0f).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (shown.getParent() != null)
                        ((ViewGroup) shown.getParent()).removeView(shown);
                }
            });
        }
    }

    @Override
    protected void addButton(LinearLayout row) {
        if (style.type != com.github.a.a.a.a_2.TYPE_BUTTON)
            return;
        View divider = new View(context);
        divider.setBackgroundColor(0x44FFFFFF);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(dp(1), dp(24));
        dividerParams.leftMargin = dividerParams.rightMargin = dp(8);
        row.addView(divider, dividerParams);
        TextView button = new TextView(context);
        button.setText(style.buttonText);
        button.setTextColor(style.textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setPadding(dp(4), dp(4), dp(4), dp(4));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null)
                    buttonListener.onClick(v, style.buttonToken);
                o();
            }
        });
        row.addView(button);
    }
}
