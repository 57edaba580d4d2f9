package info.teldano.android.emoji.model;

/**
 * One smiley of the popup: the placeholder character it puts into the text.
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
