package info.teldano.android.Chats;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import info.teldano.android.BitmapUtils;
import info.teldano.android.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers of the chat screens: message stamps, image files and a few screen measures.
 */
public class ImageUtils {
	/** The form of every message stamp (ChatMessage, DB column "stamp"). */
	public static final String STAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** Longest side of an image after compressImage, in pixels. */
	private static final int MAX_IMAGE_SIDE = 1280;

	/** The stamp for a message made now. */
	public static String getCurrentDateTime() {
		return new SimpleDateFormat(STAMP_PATTERN, Locale.US).format(new Date());
	}

	/** The time of day of a stamp, "HH:mm", shown after a bubble's text; a stamp in another form is returned as it is. */
	public static String formatChatDate(String stamp) {
		Date date = parseStamp(stamp);
		if (date == null)
			return stamp;
		return new SimpleDateFormat("HH:mm", Locale.US).format(date);
	}

	/** The date a stamp names, or null when it is not in STAMP_PATTERN's form. */
	public static Date parseStamp(String stamp) {
		if (stamp == null)
			return null;
		try {
			return new SimpleDateFormat(STAMP_PATTERN, Locale.US).parse(stamp);
		} catch (ParseException e) {
			return null;
		}
	}

	/** Columns of the room grid: one for every 120dp of screen width, at least two. */
	public static int getSpanCount(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int columns = (int) (metrics.widthPixels / metrics.density / 120);
		return columns < 2 ? 2 : columns;
	}

	/**
	 * The UTF-8 bytes of the text as lower-case hex, two digits a byte. Room jids are Arabic, so
	 * this gives the same plain file name for a room everywhere it is uploaded or fetched.
	 */
	public static String stringToHex(String text) {
		StringBuilder hex = new StringBuilder();
		for (byte b : text.getBytes(Charset.forName("UTF-8")))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	/**
	 * The file path behind a picked image: a file uri's path, the media store's data column, or,
	 * for a provider without that column, a copy of its bytes in the cache folder.
	 */
	public static String getRealPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null) {
			int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column >= 0 && cursor.moveToFirst())
				path = cursor.getString(column);
			cursor.close();
		}
		if (path != null)
			return path;
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			File copy = new File(context.getCacheDir(), "shared_" + System.currentTimeMillis());
			FileOutputStream out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				out.write(buffer, 0, n);
			out.close();
			in.close();
			return copy.getAbsolutePath();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Writes a JPEG copy of the image, its longest side at most MAX_IMAGE_SIDE, into
	 * StoragePaths.imageDir and returns the copy's path. The context is not needed (callers pass
	 * null). If the image can't be read or written, the original path is returned.
	 */
	public static String compressImage(String path, Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return path;
		options.inSampleSize = BitmapUtils.calculateInSampleSize(options, MAX_IMAGE_SIDE, MAX_IMAGE_SIDE);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null)
			return path;
		float scale = Math.min(1f, (float) MAX_IMAGE_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		if (scale < 1f) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
			bitmap.recycle();
			bitmap = scaled;
		}
		File dir = new File(StoragePaths.imageDir);
		dir.mkdirs();
		File out = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream stream = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			stream.close();
		} catch (IOException e) {
			return path;
		} finally {
			bitmap.recycle();
		}
		return out.getAbsolutePath();
	}

	/** Lets the window paint a transparent status bar, so the drawer layout shows beneath it. */
	public static void applyTransparentStatusBar(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		}
	}

	/** The same power-of-two sample size as BitmapUtils.calculateInSampleSize. */
	public static int calculatePowerOfTwoSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		return BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);
	}
}
