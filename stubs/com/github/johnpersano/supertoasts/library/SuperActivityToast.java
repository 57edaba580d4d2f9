/*
 * Stand-in for SuperToasts 2.0's SuperActivityToast (no registry serves the library): the toast
 * view of SuperToast, added on top of its activity's content (android.R.id.content) and removed
 * when its duration is over, when dismissed, or when its button is pressed. The button reports
 * to its OnButtonClickListener with the token it was set with.
 */
package com.github.johnpersano.supertoasts.library;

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

public class SuperActivityToast extends SuperToast {
    private static final List<SuperActivityToast> showing = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    private OnButtonClickListener buttonListener;
    private View view;

    public interface OnButtonClickListener {
        void onClick(View view, int token);
    }

    protected SuperActivityToast(Context context, Style style, int type) {
        super(context, style);
        style.type = type;
    }

    public static SuperActivityToast create(Context context, Style style, int type) {
        return new SuperActivityToast(context, style, type);
    }

    /** Keeps the toasts on screen in the bundle, under "supertoasts". */
    public static void onSaveState(Bundle bundle) {
        ArrayList<Bundle> states = new ArrayList<>();
        for (SuperActivityToast toast : showing) {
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
    public SuperActivityToast a(int iconResource) {
        style.iconResource = iconResource;
        return this;
    }

    /** setProgressBarColor */
    public SuperActivityToast b(int color) {
        style.progressBarColor = color;
        return this;
    }

    /** setOnButtonClickListener(tag, token, listener) */
    public SuperActivityToast a(String tag, int token, OnButtonClickListener listener) {
        style.buttonTag = tag;
        style.buttonToken = token;
        buttonListener = listener;
        return this;
    }

    /** setButtonText */
    public SuperActivityToast a(String buttonText) {
        style.buttonText = buttonText;
        return this;
    }

    @Override
    public SuperActivityToast b(String text) {
        super.b(text);
        return this;
    }

    @Override
    public SuperActivityToast c(int duration) {
        super.c(duration);
        return this;
    }

    @Override
    public SuperActivityToast setColor(int color) {
        super.setColor(color);
        return this;
    }

    @Override
    public SuperActivityToast e(int frame) {
        super.e(frame);
        return this;
    }

    @Override
    public SuperActivityToast f(int animations) {
        super.f(animations);
        return this;
    }

    /** show */
    @Override
    public void n() {
        ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
        view = createView();
        FrameLayout.LayoutParams params;
        if (style.frame == Style.FRAME_LOLLIPOP) {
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

    @Override
    public void dismiss() {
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
        if (style.type != Style.TYPE_BUTTON)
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
                dismiss();
            }
        });
        row.addView(button);
    }
}
