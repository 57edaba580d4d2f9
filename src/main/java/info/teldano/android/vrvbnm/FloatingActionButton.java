package info.teldano.android.vrvbnm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A round button floating over an activity's content, in its bottom end corner. Builder.create()
 * adds it to the activity; hide() slides it down out of sight and show() brings it back.
 */
public class FloatingActionButton extends View {
	private static final int SIZE_DP = 56;

	private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable drawable;
	private boolean hidden = false;

	private FloatingActionButton(Context context) {
		super(context);
		buttonPaint.setColor(Color.WHITE);
		buttonPaint.setStyle(Paint.Style.FILL);
		buttonPaint.setShadowLayer(dp(3), 0, dp(1), 0x55000000);
		// The shadow layer is drawn only in software.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		setClickable(true);
	}

	public void setFloatingActionButtonColor(int color) {
		buttonPaint.setColor(color);
		invalidate();
	}

	public boolean isHidden() {
		return hidden;
	}

	/** Slides the button below the bottom edge. */
	public void hide() {
		if (hidden)
			return;
		hidden = true;
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
		int distance = getHeight() + (params != null ? params.bottomMargin : 0);
		animate().translationY(distance).setDuration(200);
	}

	/** Brings the button back after hide(). */
	public void show() {
		if (!hidden)
			return;
		hidden = false;
		animate().translationY(0).setDuration(200);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - dp(4), buttonPaint);
		if (drawable != null) {
			int half = (int) (radius / 2);
			int cx = getWidth() / 2;
			int cy = getHeight() / 2;
			drawable.setBounds(cx - half, cy - half, cx + half, cy + half);
			drawable.draw(canvas);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A pressed button is drawn a little lighter.
		setAlpha(isPressed() ? 0.8f : 1f);
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	public static class Builder {
		private final Activity activity;
		private Drawable drawable;
		private int left, top, right, bottom;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder withDrawable(Drawable drawable) {
			this.drawable = drawable;
			return this;
		}

		/** Margins in dp from the content's edges. */
		public Builder withMargins(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			return this;
		}

		/** Makes the button and adds it to the activity's content view. */
		public FloatingActionButton create() {
			FloatingActionButton button = new FloatingActionButton(activity);
			button.drawable = drawable;
			int size = button.dp(SIZE_DP);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
			params.setMargins(button.dp(left), button.dp(top), button.dp(right), button.dp(bottom));
			params.setMarginStart(button.dp(left));
			params.setMarginEnd(button.dp(right));
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			content.addView(button, params);
			return button;
		}
	}
}
