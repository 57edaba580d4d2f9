/*
 * Adapter that shows a list of StatusItem entries, each as a row from custom_spinner_item with the
 * item's title in a text view and its icon resource in an image view. getView reuses convertView
 * when one is passed in and inflates a new row otherwise.
 */
package info.teldano.android.nawrs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.teldano.R;

import java.util.ArrayList;

public class
        SpinnerItemAdapter extends BaseAdapter {

    Context context;
    public static String separator=".";
    ArrayList<StatusItem> items;

    public SpinnerItemAdapter(Context context,
                              ArrayList<StatusItem> items) {

        this.context = context;
        this.items = items;

    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view shows no rows instead of failing.
        if (items==null)
            return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart; callers must go by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.custom_spinner_item, parent, false);
        }

        StatusItem item = items.get(position);


        TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imageView);
        txtTitle.setText(item.getTitle());
        imgIcon.setImageResource(item.getIcon());

        return convertView;
    }

}
