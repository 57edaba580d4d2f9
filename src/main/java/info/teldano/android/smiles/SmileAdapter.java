/*
 * Builds list rows for smiles, where each item key is looked up in smilePaths to get an image file
 * path. The decoded image is scaled to smileSize pixels high and shown in the row's ImageView.
 */
package info.teldano.android.smiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import info.teldano.R;

import java.util.Hashtable;

public class SmileAdapter extends ArrayAdapter<String> {

    private Context context;
    private Hashtable<String, String> smilePaths;

    private int smileSize;

    protected SmileAdapter() {
        super(null, 0);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String key = getItem(position);
        View v = convertView;

        // A row view is inflated only when there is no recycled one to reuse.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.smile, null);
        }
        // If the file is missing or can't be decoded, bmp is null and the row keeps its previous
        // image.
        Bitmap bmp = BitmapFactory.decodeFile(smilePaths.get(key));
        if (bmp != null) {
        		int oldheight = bmp.getHeight();
        		int oldwidth = bmp.getWidth();
        		// Scale to the smile height while keeping the aspect ratio
        		int i = (int) (oldwidth/((double) oldheight/smileSize));
            // The width keeps the aspect ratio: a 64×32 image with smileSize 16 gives 32/16 = 2.0,
            // and 64/2.0 = 32, so the result is 32×16.
            Bitmap smileBitmap = Bitmap.createScaledBitmap(bmp, i, smileSize, true);
            ImageView imageView = (ImageView) v.findViewById(R.id.smile);
            imageView.setImageBitmap(smileBitmap);
        }
        return v;
    }
}
