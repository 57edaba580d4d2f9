/*
 * Lists discovered servers as rows, each showing only the server name from a ConnectionSettings
 * entry. The constructor copies the given list into the adapter, and getView styles each row with
 * the user's font size preference and a fixed theme color. The hosting context must be an
 * SDiscovery, because getView casts it on every call.
 */
package info.teldano.android.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.teldano.R;
import info.teldano.android.ConnectionSettings;
import info.teldano.android.ThemeColors;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.nawrs.SDiscovery;

import java.util.List;

public class DiscoveryAdapter extends ArrayAdapter<ConnectionSettings>{

	private MelodyService service;
	private Context mContext;

	public DiscoveryAdapter(Context con, List<ConnectionSettings> list) {
		super(con, R.id.name);
		mContext=con;
		service=MelodyService.getInstance();

		// Items are copied one by one, so later changes to the passed list do not reach the
		// adapter.
		for (ConnectionSettings cs:list) add(cs);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
final  SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(mContext);	
int fontSize;
		String fontSizeSetting;
		
		// The preference is stored as a string, and the DefaultFontSize resource is used when the
		// key is absent.
		fontSizeSetting=sp.getString("FontSize",mContext.getResources().getString(R.string.DefaultFontSize));
		// A stored "18" gives 18, while a non-numeric value such as "big" fails to parse and falls
		// back to the default resource.
		try {
			fontSize=Integer.parseInt(fontSizeSetting);
		} catch (NumberFormatException e) {
			fontSize=Integer.parseInt(mContext.getResources().getString(R.string.DefaultFontSize));
		}
		
		
		// Recycled rows are reused as they are, and only a fresh row inflates entrydico, so every
		// shown field must be set below on each call.
		if(convertView==null){
		  	String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            convertView = vi.inflate(R.layout.entrydico,null,false);
		}
		// Throws ClassCastException if the adapter was built with any context other than an
		// SDiscovery.
		String hint=((SDiscovery) mContext).serverHost;
        ConnectionSettings cs=getItem(position);
        String user=cs.getStatus();
        String ress=cs.getResource();
        String name=cs.getServer();
        LinearLayout layout=(LinearLayout) convertView.findViewById(R.id.entry_layout);


		TextView viewName=(TextView) convertView.findViewById(R.id.name);
        viewName.setTextSize(fontSize);
        viewName.setText(name);

		viewName.setTextColor(ThemeColors.colorShadowBlack);

        return convertView;
	}
}
