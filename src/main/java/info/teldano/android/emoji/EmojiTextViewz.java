package info.teldano.android.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text of a chat bubble. Emoji are plain characters, drawn by the system font.
 */
public class EmojiTextViewz extends TextView {

	public EmojiTextViewz(Context context) {
		super(context);
	}

	public EmojiTextViewz(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiTextViewz(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
