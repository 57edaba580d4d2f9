package info.teldano.android;

import android.graphics.BitmapFactory;

public class BitmapUtils {
	/**
	 * The largest power of two that keeps the decoded image at least reqWidth by reqHeight, from
	 * the bounds a decode with inJustDecodeBounds left in options.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth)
			inSampleSize *= 2;
		return inSampleSize;
	}
}
