package info.teldano.android.emoji.a;

import info.teldano.android.emoji.model.Emoji;

/**
 * model.Emoji under the short name SubjectActivity uses.
 */
public class c extends Emoji {

	public c(String unicode) {
		super(unicode);
	}
}
