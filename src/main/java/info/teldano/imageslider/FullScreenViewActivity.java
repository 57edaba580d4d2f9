package info.teldano.imageslider;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import info.teldano.android.BitmapUtils;
import info.teldano.android.StoragePaths;

/**
 * Shows one image over the whole screen; a tap closes it. Extra "position" names a chat image in
 * StoragePaths.imageDir; when it is "null", extra "image" is the path of the picture to show (an
 * avatar).
 */
public class FullScreenViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(imageView);

		String position = getIntent().getStringExtra("position");
		String path;
		if (position == null || position.equals("null"))
			path = getIntent().getStringExtra("image");
		else
			path = StoragePaths.imageDir + position;
		if (path == null)
			return;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = BitmapUtils.calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
	}
}
