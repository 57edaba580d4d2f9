package info.teldano.android.nawrs;

/**
 * One choice of the status spinner: its title and icon resource.
 */
public class StatusItem {
	private final String title;
	private final int icon;

	public StatusItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}
}
