package info.teldano.android.emoji;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view for text that may hold emoji, such as a room subject. A smiley's placeholder character
 * is shown as the smiley pack's picture of its code; other emoji are drawn by the system font.
 */
public class EmojiTextView extends TextView {

	public EmojiTextView(Context context) {
		super(context);
	}

	public EmojiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, BufferType.SPANNABLE);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (text instanceof Spannable)
			EmojiPopup.showSmileys(this, (Spannable) text, start, start + lengthAfter);
	}
}
