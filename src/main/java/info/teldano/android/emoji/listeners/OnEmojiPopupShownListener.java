/*
 * Callback fired each time the emoji popup has been shown.
 */
package info.teldano.android.emoji.listeners;

public interface OnEmojiPopupShownListener {
	void onEmojiPopupShown();
}
