package info.teldano.android.emoji.b;

/**
 * OnSoftKeyboardOpenListener under the short name SubjectActivity uses.
 */
public interface f {
	void a(int keyboardHeight);
}
