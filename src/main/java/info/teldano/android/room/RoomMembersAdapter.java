/*
 * Builds a flat list from the MultiUserChat that MelodyService holds for the account and room jid.
 * loadMembers sorts occupants into buckets by role and then sorts each bucket by the resource part
 * of the jid. It adds a header TreeNode that holds the bucket's entries as children, followed by
 * those same entries as rows. getView, getItemViewType and isEnabled treat headers and entries as
 * two view types, and only entries can be selected. Calling loadMembers again refreshes the list,
 * since it clears it first.
 */
package info.teldano.android.room;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import info.teldano.android.TreeNode;
import info.teldano.android.nawrs.MelodyService;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The occupants of a joined room for the chat screen's side list: a group row per role
 * (moderators, participants, visitors) followed by its occupants, each an entry whose label is
 * the occupant's full jid in the room. Nothing is listed before loadMembers().
 */
public class RoomMembersAdapter extends ArrayAdapter<TreeNode> {
	/**
	 * Indexes here match ROLE_TITLES and fix the order of the groups in the list.
	 */
	private static final String[] ROLES = {"moderator", "participant", "visitor"};
	private static final String[] ROLE_TITLES = {"المشرفين", "الأعضاء", "الزوار"};

	private final Activity activity;
	private final String account;
	private final String roomJid;

	public RoomMembersAdapter(Activity activity, String account, String roomJid) {
		super(activity, 0, new ArrayList<TreeNode>());
		this.activity = activity;
		this.account = account;
		this.roomJid = roomJid;
	}

	/** Fills the list from the room's current occupants; a room that is not joined gives an empty list. */
	public void loadMembers() {
		clear();
		MultiUserChat muc = MelodyService.getInstance().getMucRooms(account).get(roomJid);
		if (muc == null)
			return;
		List<List<TreeNode>> byRole = new ArrayList<List<TreeNode>>();
		for (int i = 0; i < ROLES.length; i++)
			byRole.add(new ArrayList<TreeNode>());
		Iterator<String> occupants = muc.getOccupants();
		while (occupants.hasNext()) {
			String jid = occupants.next();
			Occupant occupant = muc.getOccupant(jid);
			// An occupant with no Occupant record or with an unknown role falls into the
			// participants group, index 1.
			int role = 1;
			if (occupant != null) {
				for (int i = 0; i < ROLES.length; i++)
					if (ROLES[i].equals(occupant.getRole()))
						role = i;
			}
			// true marks an entry row; group headers are created with false.
			byRole.get(role).add(new TreeNode(jid, true));
		}
		for (int i = 0; i < ROLES.length; i++) {
			List<TreeNode> entries = byRole.get(i);
			if (entries.isEmpty())
				continue;
			// Sorted case-insensitively by the part after the slash, e.g. room@conf/bob before
			// room@conf/Carl.
			Collections.sort(entries, new Comparator<TreeNode>() {
				@Override
				public int compare(TreeNode a, TreeNode b) {
					return StringUtils.parseResource(a.getLabel()).compareToIgnoreCase(StringUtils.parseResource(b.getLabel()));
				}
			});
			// The header carries the count, e.g. three moderators give the first title followed by
			// " (3)".
			TreeNode group = new TreeNode(ROLE_TITLES[i] + " (" + entries.size() + ")", false);
			for (TreeNode entry : entries)
				group.addChild(entry);
			add(group);
			// The entries become both the group's children and rows of their own, so each occupant
			// has its own position after its header.
			addAll(entries);
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Headers use type 0 and entries type 1, so a recycled convertView is always of the same
		// kind; getView styles headers only when inflating and relies on this.
		return getItem(position).isEntry() ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position).isEntry();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNode node = getItem(position);
		TextView view = (TextView) convertView;
		if (view == null) {
			// Inflated against the parent without attaching, so the list's layout params apply.
			view = (TextView) LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false);
			if (!node.isEntry()) {
				view.setTypeface(Typeface.DEFAULT_BOLD);
				view.setBackgroundColor(0xFFEEEEEE);
				view.setTextColor(Color.DKGRAY);
			}
		}
		// Entries show only the nick after the slash; headers show their full label.
		view.setText(node.isEntry() ? StringUtils.parseResource(node.getLabel()) : node.getLabel());
		return view;
	}
}
