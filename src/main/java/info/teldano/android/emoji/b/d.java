package info.teldano.android.emoji.b;

/**
 * OnEmojiPopupShownListener under the short name SubjectActivity uses.
 */
public interface d {
	void a();
}
