/*
 * Adapts data form options for a spinner, showing each option's label or, failing that, its value.
 * getView draws the closed spinner with the spinner_textview layout, and getDropDownView draws the
 * list entries at the user's font size preference.
 */
package info.teldano.android.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import info.teldano.R;

import java.util.Iterator;

import org.jivesoftware.smackx.FormField;

public class OptionAdapter extends ArrayAdapter<FormField.Option>{
private Context mContext;
	
	public OptionAdapter(Context context, Iterator<FormField.Option> options) {
		super(context, R.id.name);
		
		mContext=context;
		while (options.hasNext()) add(options.next());
	}
	
	/**
	 * An option whose label is null or "" is shown by its value instead.
	 */
	private String labelAt(int pos){
		FormField.Option option=getItem(pos);
    	String label=option.getLabel();
    	if (label!=null && !label.equals("")){
    		return label;
    	}else return option.getValue();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		  SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(mContext);
		  int fontSize=  Integer.parseInt(mContext.getResources().getString(R.string.DefaultFontSize));
			
			// A non-numeric FontSize preference falls back to the DefaultFontSize resource.
			try {
				
				fontSize=Integer.parseInt(sp.getString("FontSize",mContext.getResources().getString(R.string.DefaultFontSize)));
				
			} catch (NumberFormatException e) {
				fontSize=Integer.parseInt(mContext.getResources().getString(R.string.DefaultFontSize));
			}
        	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			CheckedTextView view;
			// A new view is inflated on every call, so nothing from convertView carries over.
			view = (CheckedTextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);

		// Padding is in pixels: 10 on the left and right, 16 on the top and bottom.
		view.setPadding(10, 16, 10, 16);
		view.setTextSize(fontSize);
		
		view.setText(labelAt(position));
		
		return view;
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        	// No font size is set here, so the text size of the closed spinner comes from
        	// spinner_textview.
        	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView view;
		view = (TextView) inflater.inflate(R.layout.spinner_textview, null);

		view.setText(labelAt(position));

		return view;
	}
}
