package info.teldano.android.emoji.b;

/**
 * OnSoftKeyboardCloseListener under the short name SubjectActivity uses.
 */
public interface e {
	void a();
}
