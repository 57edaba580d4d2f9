package info.teldano.android.emoji.b;

/**
 * OnEmojiClickListener under the short name SubjectActivity uses.
 */
public interface b {
	void a(info.teldano.android.emoji.a.c emoji);
}
