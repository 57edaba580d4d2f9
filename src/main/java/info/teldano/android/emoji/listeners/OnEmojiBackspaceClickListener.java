/*
 * Callback fired after the popup's delete button has removed a character.
 */
package info.teldano.android.emoji.listeners;

import android.view.View;

public interface OnEmojiBackspaceClickListener {
	void onEmojiBackspaceClick(View view);
}
