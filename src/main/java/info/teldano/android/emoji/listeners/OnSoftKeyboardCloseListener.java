/*
 * Callback fired when the measured keyboard height drops back to the threshold or below.
 */
package info.teldano.android.emoji.listeners;

public interface OnSoftKeyboardCloseListener {
	void onKeyboardClose();
}
