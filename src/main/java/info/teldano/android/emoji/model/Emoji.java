package info.teldano.android.emoji.model;

/**
 * One emoji of the popup: the characters it puts into the text.
 */
public class Emoji {
	private final String unicode;

	public Emoji(String unicode) {
		this.unicode = unicode;
	}

	public String getUnicode() {
		return unicode;
	}
}
