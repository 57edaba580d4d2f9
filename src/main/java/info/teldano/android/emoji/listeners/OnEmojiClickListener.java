/*
 * Callback fired after a tapped smiley was written into the text.
 */
package info.teldano.android.emoji.listeners;

import info.teldano.android.emoji.model.Emoji;

public interface OnEmojiClickListener {
	void onEmojiClick(Emoji emoji);
}
