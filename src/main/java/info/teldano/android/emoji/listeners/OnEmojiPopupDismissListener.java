/*
 * Callback fired whenever the emoji popup window is dismissed.
 */
package info.teldano.android.emoji.listeners;

public interface OnEmojiPopupDismissListener {
	void onEmojiPopupDismiss();
}
