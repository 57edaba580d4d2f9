package info.teldano.android.emoji;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import info.teldano.android.emoji.model.Emoji;

/**
 * The text box the emoji popup writes into. A smiley's placeholder character is shown as the
 * smiley pack's picture of its code.
 */
public class EmojiEditText extends EditText {

	public EmojiEditText(Context context) {
		super(context);
	}

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (text instanceof Spannable)
			EmojiPopup.showSmileys(this, (Spannable) text, start, start + lengthAfter);
	}

	/** Replaces the selection (or inserts at the cursor) with the smiley's placeholder character. */
	void input(Emoji emoji) {
		Editable text = getText();
		int start = Math.max(getSelectionStart(), 0);
		int end = Math.max(getSelectionEnd(), 0);
		text.replace(Math.min(start, end), Math.max(start, end), emoji.getUnicode());
	}

	/** Deletes one character before the cursor, the way the keyboard's delete key does. */
	void backspace() {
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
	}
}
