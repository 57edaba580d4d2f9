package info.teldano.android.smiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Xml;
import android.widget.TextView;

import info.teldano.android.StoragePaths;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws text smileys (":-)", "*ROFL*" ...) as pictures from the smiley pack in
 * StoragePaths.smileDir + "default/". The pack's icondef.xml (the JISP icon definition: each
 * &lt;icon&gt; has one or more &lt;text&gt; codes and an &lt;object&gt; naming its picture file) gives the
 * codes; it is read again whenever the file changes.
 */
public class SmileyPack {
	private final Context context;
	/** Code → picture file. */
	private final Map<String, String> smileFiles = new HashMap<String, String>();
	/** Codes, longest first, so ":-))" is not taken for ":-)". */
	private final List<String> codes = new ArrayList<String>();
	private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	private long loadedStamp = -1;

	public SmileyPack(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Puts an ImageSpan over every smiley code in text from start on and returns text itself. The
	 * characters stay as they are, so offsets the caller computed still hold. The pictures are
	 * drawn a little taller than the view's text. account and jid do not change the pack.
	 */
	public SpannableStringBuilder applySmileys(TextView view, SpannableStringBuilder text, int start, String account, String jid) {
		loadPack();
		if (codes.isEmpty())
			return text;
		String plain = text.toString();
		int i = start;
		while (i < plain.length()) {
			String found = null;
			for (String code : codes) {
				if (plain.startsWith(code, i)) {
					found = code;
					break;
				}
			}
			if (found == null) {
				i++;
				continue;
			}
			ImageSpan picture = getSmiley(view, found);
			if (picture != null)
				text.setSpan(picture, i, i + found.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			i += found.length();
		}
		return text;
	}

	/**
	 * The picture of one smiley code, drawn a little taller than the view's text, or null when the
	 * pack has no picture for the code.
	 */
	public ImageSpan getSmiley(TextView view, String code) {
		loadPack();
		String path = smileFiles.get(code);
		Bitmap bitmap = path != null ? getBitmap(path) : null;
		if (bitmap == null)
			return null;
		int size = (int) (view.getTextSize() * 1.2f);
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		int width = bitmap.getHeight() > 0 ? bitmap.getWidth() * size / bitmap.getHeight() : size;
		drawable.setBounds(0, 0, width, size);
		return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
	}

	private Bitmap getBitmap(String path) {
		Bitmap bitmap = bitmaps.get(path);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null)
				bitmaps.put(path, bitmap);
		}
		return bitmap;
	}

	/** Reads icondef.xml when it has changed since the last read; with no file there are no codes. */
	private void loadPack() {
		String dir = StoragePaths.smileDir + "default/";
		File icondef = new File(dir + "icondef.xml");
		long stamp = icondef.exists() ? icondef.lastModified() : 0;
		if (stamp == loadedStamp)
			return;
		loadedStamp = stamp;
		smileFiles.clear();
		codes.clear();
		bitmaps.clear();
		if (stamp == 0)
			return;
		try {
			InputStream in = new FileInputStream(icondef);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			List<String> iconCodes = new ArrayList<String>();
			String iconFile = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("icon".equals(name)) {
						iconCodes.clear();
						iconFile = null;
					} else if ("text".equals(name)) {
						iconCodes.add(parser.nextText().trim());
					} else if ("object".equals(name)) {
						iconFile = parser.nextText().trim();
					}
				} else if (event == XmlPullParser.END_TAG && "icon".equals(parser.getName()) && iconFile != null) {
					for (String code : iconCodes) {
						if (code.length() > 0 && !smileFiles.containsKey(code)) {
							smileFiles.put(code, dir + iconFile);
							codes.add(code);
						}
					}
				}
				event = parser.next();
			}
			in.close();
		} catch (Exception e) {
			// A broken file leaves the codes read before the error.
		}
		Collections.sort(codes, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
	}
}
