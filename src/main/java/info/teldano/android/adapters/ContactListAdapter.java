/*
 * applyFilter runs over every connection in the service's order and adds rows in this order: the
 * account, its rooms sorted by jid, then its roster groups sorted by name ignoring case, with the
 * unfiled group last. Notifications are switched off during the rebuild, so clear and add send no
 * update for each row. getView styles a row by its kind and indents it one, two or three 16dp
 * units for account, group and leaf rows.
 */
package info.teldano.android.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import info.teldano.android.AvatarFactory;
import info.teldano.android.ContactItem;
import info.teldano.android.nawrs.MelodyService;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The share target picker: for each logged-in account an account row, its joined rooms, and its
 * roster groups with their contacts. An account or group is open (highlighted) while its jid is
 * in the service's active jids; a group's jid is "account/group name". applyFilter rebuilds the
 * rows: with a filter, only contacts and rooms whose name or jid contains it are listed, every
 * group open.
 */
public class ContactListAdapter extends ArrayAdapter<ContactItem> {
	/**
	 * The title of the group that gathers roster entries that are in no group; it is always added
	 * after the named groups.
	 */
	private static final String NO_GROUP = "بدون مجموعة";

	private final Activity activity;
	private final MelodyService service;
	private final AvatarFactory avatars;

	public ContactListAdapter(Activity activity) {
		super(activity, 0, new ArrayList<ContactItem>());
		this.activity = activity;
		this.service = MelodyService.getInstance();
		this.avatars = new AvatarFactory(activity);
	}

	public void applyFilter(String filter) {
		setNotifyOnChange(false);
		clear();
		// A null filter acts as an empty one. The query is trimmed and lower-cased with the
		// default locale, the same locale matches uses for jids and names.
		String query = filter == null ? "" : filter.trim().toLowerCase(Locale.getDefault());
		List<String> active = service.getActiveJids();
		for (XMPPConnection connection : service.getConnections()) {
			// A connection with no user yet (not logged in) gets no rows at all.
			if (connection.getUser() == null)
				continue;
			String account = StringUtils.parseBareAddress(connection.getUser());
			ContactItem accountItem = new ContactItem(account, ContactItem.ItemType.account, null);
			accountItem.setAlias(account);
			boolean accountOpen = active.contains(account);
			accountItem.setHighlighted(accountOpen);
			add(accountItem);
			// A closed account shows only its own row while the query is empty. Any non-empty
			// query lists the rooms and groups of every account.
			if (!accountOpen && query.length() == 0)
				continue;

			List<String> rooms = new ArrayList<String>(service.getMucRooms(account).keySet());
			Collections.sort(rooms);
			for (String room : rooms) {
				// A room is matched by its jid only, since it has no separate name; its row shows
				// the jid's local part.
				if (matches(query, room, null)) {
					ContactItem roomItem = new ContactItem(room, ContactItem.ItemType.muc, null);
					roomItem.setAccount(account);
					roomItem.setAlias(StringUtils.parseName(room));
					add(roomItem);
				}
			}

			Roster roster = service.getRoster(account);
			// Without a roster, the account shows only its rooms.
			if (roster == null)
				continue;
			List<RosterGroup> groups = new ArrayList<RosterGroup>(roster.getGroups());
			Collections.sort(groups, new Comparator<RosterGroup>() {
				@Override
				public int compare(RosterGroup a, RosterGroup b) {
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (RosterGroup group : groups)
				addGroup(account, group.getName(), group.getEntries(), query, active);
			addGroup(account, NO_GROUP, roster.getUnfiledEntries(), query, active);
		}
		setNotifyOnChange(true);
	}

	/**
	 * Matches are collected first, and a group with no match adds no row at all. The count in the
	 * title counts matches only: a group "Friends" with five entries, two of them matching "ali",
	 * shows "Friends (2)".
	 */
	private void addGroup(String account, String name, Collection<RosterEntry> entries, String query, List<String> active) {
		List<ContactItem> shown = new ArrayList<ContactItem>();
		for (RosterEntry entry : entries) {
			if (matches(query, entry.getUser(), entry.getName())) {
				// The entry row's jid is the account; the RosterEntry carries the contact's user.
				// getView depends on this when it looks up the roster.
				ContactItem item = new ContactItem(account, ContactItem.ItemType.entry, entry);
				item.setAccount(account);
				shown.add(item);
			}
		}
		if (shown.isEmpty())
			return;
		String groupJid = account + "/" + name;
		ContactItem groupItem = new ContactItem(groupJid, ContactItem.ItemType.group, null);
		groupItem.setAlias(name + " (" + shown.size() + ")");
		// A query opens every group, but the highlight comes only from the active jids. So during
		// a search a group that is not active shows "▸" while its children are listed.
		boolean open = active.contains(groupJid) || query.length() > 0;
		groupItem.setHighlighted(active.contains(groupJid));
		add(groupItem);
		if (!open)
			return;
		// Entries are sorted by display name, ignoring case, only when the group is open.
		Collections.sort(shown, new Comparator<ContactItem>() {
			@Override
			public int compare(ContactItem a, ContactItem b) {
				return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
			}
		});
		addAll(shown);
	}

	/**
	 * An empty query matches everything; otherwise the lower-cased query must be a substring of
	 * the jid or of the name.
	 */
	private static boolean matches(String query, String jid, String name) {
		if (query.length() == 0)
			return true;
		if (jid.toLowerCase(Locale.getDefault()).contains(query))
			return true;
		return name != null && name.toLowerCase(Locale.getDefault()).contains(query);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		ContactItem item = getItem(position);
		// Account and group rows share type 0, and room and contact rows type 1, so a recycled
		// view always comes from rows styled the same way.
		return item.isAccount() || item.isGroup() ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactItem item = getItem(position);
		TextView view = (TextView) convertView;
		if (view == null)
			view = (TextView) LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false);
		// One unit is 16dp, truncated to whole pixels; for example, a density of 1.5 gives 24px.
		int unit = (int) (16 * activity.getResources().getDisplayMetrics().density);
		if (item.isAccount()) {
			view.setText((item.isHighlighted() ? "▾ " : "▸ ") + item.getDisplayName());
			view.setTypeface(Typeface.DEFAULT_BOLD);
			view.setBackgroundColor(0xFFE0E0E0);
			// Each branch sets the typeface, background, drawables and padding again, because a
			// recycled view still carries the other row kind's settings.
			view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			view.setPaddingRelative(unit, 0, unit, 0);
		} else if (item.isGroup()) {
			view.setText((item.isHighlighted() ? "▾ " : "▸ ") + item.getDisplayName());
			view.setTypeface(Typeface.DEFAULT_BOLD);
			view.setBackgroundColor(0xFFF5F5F5);
			view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			view.setPaddingRelative(unit * 2, 0, unit, 0);
		} else {
			view.setTypeface(Typeface.DEFAULT);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setPaddingRelative(unit * 3, 0, unit, 0);
			view.setCompoundDrawablePadding(unit / 2);
			if (item.isMuc()) {
				view.setText(item.getDisplayName());
				view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			} else {
				view.setText(item.getDisplayName());
				// item.getJid() here is the account jid, which selects that account's roster. The
				// presence is that of the entry's user; with no roster, the null presence gives
				// the grey offline dot.
				Roster roster = service.getRoster(item.getJid());
				BitmapDrawable icon = new BitmapDrawable(activity.getResources(),
						avatars.getPresenceIcon(roster != null ? roster.getPresence(item.getEntry().getUser()) : null));
				view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
			}
		}
		return view;
	}
}
