/*
 * Turns a room's affiliates into list rows showing each JID. Taps on a row's icons become MUC
 * admin IQ SET packets addressed to the room and sent over the connection of
 * MelodyService.currentAccount. The lower icon lowers the affiliation by one step, and the menu
 * icon opens a QuickAction menu with four fixed choices. After each send, an UPDATE broadcast with
 * updatex=true asks the list fragments to refetch, and they pass the result back through
 * setAffiliates.
 */
package info.teldano.android.room;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.teldano.R;
import info.teldano.android.mymenu.ActionItem;
import info.teldano.android.mymenu.QuickAction;
import info.teldano.android.nawrs.MelodyService;

import java.util.Collection;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCAdmin;

public class AffiliateAdapter extends ArrayAdapter<Affiliate> {
	
	private Context context;
	private MultiUserChat chat;
	
	public AffiliateAdapter(Context context, MultiUserChat chat) {
		super(context, R.id.item);
		this.context = context;
		
		this.chat = chat;
	}

	/**
	 * Replaces all rows with the given collection, and an empty collection empties the list.
	 * Iterating a null collection would throw NullPointerException.
	 */
	public void setAffiliates(Collection<Affiliate> affiliates) {
		clear();
		for (Affiliate affiliate : affiliates) {
			add(affiliate);
		}
	}
	
	/**
	 * A new menu is built on every tap. The item titles below are matched against the same
	 * literals in onItemClick, so a title and its comparison must change together.
	 */
	private void showAffiliateMenu(View anchor,final String jid)
	{
		final QuickAction menu = 
				new QuickAction(context, 1);
		
		ActionItem owner = new ActionItem(2,"\u0627\u0648\u0646\u0631");
		ActionItem admin = new ActionItem(3,"\u0645\u062f\u064a\u0631");
		ActionItem member = new ActionItem(3,"\u0639\u0636\u0648");
		ActionItem visitor = new ActionItem(3,"\u0632\u0627\u0626\u0631");
				
		menu.addActionItem(owner);
		menu.addActionItem(admin);
		menu.addActionItem(member);
		menu.addActionItem(visitor);
		menu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) 
			{
				ActionItem menuItem = menu.getActionItem(pos);
				
				if(menuItem.getTitle().equals("\u0627\u0648\u0646\u0631"))
				{
					// The item carries an affiliation with a null role, targets the tapped JID,
					// and is sent to the room returned by chat.getRoom().
					MUCAdmin.Item muc = new MUCAdmin.Item("owner", null);
					muc.setJid(jid);
					MUCAdmin packet = new MUCAdmin();
					packet.setType(IQ.Type.SET);
					packet.setTo(chat.getRoom());
					packet.addItem(muc);

					MelodyService.getInstance().getConnection(
							MelodyService.currentAccount).sendPacket(packet);
				}
				else if(menuItem.getTitle().equals("\u0645\u062f\u064a\u0631"))
				{
					MUCAdmin.Item muc = new MUCAdmin.Item("admin", null);
					muc.setJid(jid);
					MUCAdmin packet = new MUCAdmin();
					packet.setType(IQ.Type.SET);
					packet.setTo(chat.getRoom());
					packet.addItem(muc);

					MelodyService.getInstance().getConnection(
							MelodyService.currentAccount).sendPacket(packet);
				}
				else if(menuItem.getTitle().equals("\u0639\u0636\u0648"))
				{
					MUCAdmin.Item muc = new MUCAdmin.Item("member", null);
					muc.setJid(jid);
					MUCAdmin packet = new MUCAdmin();
					packet.setType(IQ.Type.SET);
					packet.setTo(chat.getRoom());
					packet.addItem(muc);

					MelodyService.getInstance().getConnection(
							MelodyService.currentAccount).sendPacket(packet);
				}
				else if(menuItem.getTitle().equals("\u0632\u0627\u0626\u0631"))
				{
					// The fourth choice sends affiliation "none", which clears the user's
					// affiliation instead of naming a new one.
					MUCAdmin.Item muc = new MUCAdmin.Item("none", null);
					muc.setJid(jid);
					MUCAdmin packet = new MUCAdmin();
					packet.setType(IQ.Type.SET);
					packet.setTo(chat.getRoom());
					packet.addItem(muc);

					MelodyService.getInstance().getConnection(
							MelodyService.currentAccount).sendPacket(packet);
				}
				
				// This broadcast is sent after every menu click, even when no title matched and no
				// packet was sent.
				Intent intent = new Intent("info.teldano.android.UPDATE");
				intent.putExtra("updatex", true);
				context.sendBroadcast(intent);
			}
		});
		
		menu.show(anchor);
	}
	
	@Override
	public View getView(int index, View view, ViewGroup parent) {
		Affiliate item = this.getItem(index);
		MelodyService.getInstance().getAvatarFactory();

		final String jid = item.getJid();
		final String affiliation = item.getAffiliation();

		// Rows are recycled, so the listeners below are set again on every call to capture this
		// row's jid and affiliation.
		if(view == null) {
			final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.room, null);
		}	
				

		TextView nameView = (TextView)view.findViewById(R.id.namex);
		RelativeLayout hiddenLayout = (RelativeLayout) view.findViewById(R.id.ccc);
		nameView.setText(jid);
		hiddenLayout.setVisibility(View.GONE);
		nameView.setTextSize(12);
		
		ImageView lowerIcon = (ImageView) view.findViewById(R.id.room_dell);
		final ImageView menuIcon = (ImageView) view.findViewById(R.id.status_iconx);
		
		lowerIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String action = "";
				// One-step lowering. For example, "owner" or "admin" becomes "member", and
				// "member" or "outcast" becomes "none". Any other affiliation leaves action as "",
				// and an item with that empty affiliation is still sent.
				if(affiliation.equals("owner") || affiliation.equals("admin"))
				{
					action = "member";
				}
				else if(affiliation.equals("member") || affiliation.equals("outcast"))
				{
					action = "none";
				}
				
				MUCAdmin.Item muc = new MUCAdmin.Item(action, null);
				muc.setJid(jid);
				MUCAdmin packet = new MUCAdmin();
				packet.setType(IQ.Type.SET);
				packet.setTo(chat.getRoom());
				packet.addItem(muc);

				MelodyService.getInstance().getConnection(
						MelodyService.currentAccount).sendPacket(packet);
				
				Intent intent = new Intent("info.teldano.android.UPDATE");
				intent.putExtra("updatex", true);
				context.sendBroadcast(intent);
			}
		});
		
		menuIcon.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// A long press only shows a fixed label as a toast and returns true, so no click
				// is fired after it.
				Toast.makeText(context, "\u062d\u0630\u0641",
						Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
		menuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showAffiliateMenu(v, jid); 
			}
		});
		
		lowerIcon.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				Toast.makeText(context, "\u062a\u0639\u062f\u064a\u0644",
						Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	
		return view;
		
	}

}
