package info.teldano.android.emoji.b;

import android.view.View;

/**
 * OnEmojiBackspaceClickListener under the short name SubjectActivity uses.
 */
public interface a_2 {
	void a(View view);
}
