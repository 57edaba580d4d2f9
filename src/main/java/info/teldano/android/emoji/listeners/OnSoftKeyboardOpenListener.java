/*
 * Callback fired when the keyboard opens or its height changes, with the height in pixels.
 */
package info.teldano.android.emoji.listeners;

public interface OnSoftKeyboardOpenListener {
	void onKeyboardOpen(int keyboardHeight);
}
