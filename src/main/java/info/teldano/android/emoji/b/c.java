package info.teldano.android.emoji.b;

/**
 * OnEmojiPopupDismissListener under the short name SubjectActivity uses.
 */
public interface c {
	void a();
}
