/*
 * Builds a flat list of online roster contacts across all of the service's XMPP connections and
 * draws each one as a name plus a presence icon. refresh rebuilds the list from roster data, and
 * getView reads presence again, so icons follow changes made after the last refresh.
 */
package info.teldano.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.teldano.R;
import info.teldano.android.AvatarFactory;
import info.teldano.android.ContactItem;
import info.teldano.android.ThemeColors;
import info.teldano.android.nawrs.MelodyService;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class OnlineContactAdapter extends ArrayAdapter<ContactItem> {
	
	private MelodyService service;
	
	public OnlineContactAdapter(Context context){
		super(context, R.id.item);
		service=MelodyService.getInstance();
		
		// Filling the list at construction means it has content before its first display.
		refresh();
	}
	public void refresh() {
		// Clearing first keeps a repeated refresh from duplicating contacts.
		clear();
	    for(XMPPConnection connection:service.getConnections()){
	    		// Connections that are not logged in have no user and are skipped.
	    		if (connection.getUser()!=null){
	    			String jid=StringUtils.parseBareAddress(connection.getUser());
	    			Roster roster=service.getRoster(jid);
	    			if (roster!=null)
	    			for (RosterEntry entry:roster.getEntries()){
	    				// Only contacts whose current presence is available are added, and offline
	    				// entries are left out.
	    				if (roster.getPresence(entry.getUser()).isAvailable()){
	    					add(new ContactItem(jid, ContactItem.ItemType.entry, entry));
	    				}
	    			}
	    		}
	    }
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		AvatarFactory avatars=service.getAvatarFactory();
		
		final ContactItem item=getItem(position);
		
		final RosterEntry entry=item.getEntry();
		
		String name=entry.getName();
		// Falls back to the contact's JID when the nickname is null or empty.
		if (name==null || name.length()<1) name=entry.getUser(); 
		
		if (convertView==null){
        	String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater)service.getSystemService(inflater);
            convertView = vi.inflate(R.layout.selector, null);
		}
		
		TextView viewName=(TextView) convertView.findViewById(R.id.item);
		
		viewName.setText(name);
		
		viewName.setTextColor(ThemeColors.colorShadowBlack);

		Roster roster=service.getRoster(item.getJid());
		// If the roster has gone since the last refresh, the contact is shown as unavailable
		// instead of failing.
		Presence presence=roster==null ? new Presence(Presence.Type.unavailable) : roster.getPresence(entry.getUser());
		
		ImageView status=(ImageView) convertView.findViewById(R.id.status);
		status.setImageBitmap(avatars.getPresenceIcon(presence));
		return convertView;
	}
}
