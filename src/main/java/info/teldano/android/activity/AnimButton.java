package info.teldano.android.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The chat screen's send button. State 1 (empty input) shows the microphone for a voice note,
 * state 2 (some text) the send arrow; a change of state shrinks the old icon away and grows the
 * new one.
 */
public class AnimButton extends ImageView {
	private static final int STATE_RECORD = 1;
	private static final int STATE_SEND = 2;

	private int buttonState = 0;

	public AnimButton(Context context) {
		super(context);
		setButtonState(STATE_RECORD);
	}

	public AnimButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setButtonState(STATE_RECORD);
	}

	public AnimButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setButtonState(STATE_RECORD);
	}

	public void setButtonState(int state) {
		if (state == buttonState)
			return;
		final int icon = state == STATE_SEND ? android.R.drawable.ic_menu_send : android.R.drawable.ic_btn_speak_now;
		boolean first = buttonState == 0;
		buttonState = state;
		if (first) {
			setImageResource(icon);
			return;
		}
		animate().cancel();
		animate().scaleX(0f).scaleY(0f).setDuration(100).withEndAction(new Runnable() {
			@Override
			public void run() {
				setImageResource(icon);
				animate().scaleX(1f).scaleY(1f).setDuration(100);
			}
		});
	}
}
