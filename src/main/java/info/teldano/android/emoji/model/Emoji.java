package info.teldano.android.emoji.model;

/**
 * One smiley of the popup: the placeholder character it puts into the text, and the smiley pack's
 * code that the chat screen sends in its place.
 */
public class Emoji {
	private final String unicode;
	private final String code;

	public Emoji(String unicode, String code) {
		this.unicode = unicode;
		this.code = code;
	}

	public String getUnicode() {
		return unicode;
	}

	public String getCode() {
		return code;
	}
}
