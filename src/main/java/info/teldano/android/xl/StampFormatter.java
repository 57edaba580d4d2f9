package info.teldano.android.xl;

import info.teldano.android.Chats.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The time label of a chat list row, from a message stamp.
 */
public class StampFormatter {

	/**
	 * "HH:mm" for a stamp of today, "dd/MM/yyyy" for an older one. A stamp not in
	 * ImageUtils.STAMP_PATTERN's form is returned as it is.
	 */
	public static String format(String stamp) {
		Date date = ImageUtils.parseStamp(stamp);
		if (date == null)
			return stamp;
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();
		if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
			return new SimpleDateFormat("HH:mm", Locale.US).format(date);
		return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date);
	}
}
