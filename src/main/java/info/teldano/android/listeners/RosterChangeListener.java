/*
 * Keeps the shared member registry in step with one account's roster and presence traffic. Roster
 * entry changes only broadcast an update intent. presenceChanged creates or updates the member for
 * the sender's bare address, then dispatches a contact-updated event: code 128 for subscription
 * requests, 266 otherwise. The service supplies the account's roster and capability node, and may
 * have no roster once the account is offline.
 */
package info.teldano.android.listeners;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import info.teldano.android.NotificationHelper;
import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.talk.AppGlobals;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class RosterChangeListener implements RosterListener
{

	private String account;
	public static Map<String, String> displayNames = new HashMap<String, String>();
	/**
	 * Holds the roster entry looked up for the most recent new member; it is reset on each such
	 * lookup.
	 */
	private RosterEntry lastEntry = null;
	private MelodyService service = MelodyService.getInstance();

	public RosterChangeListener(String account)
	{
		this.account = account;
	}

	/**
	 * Maps a presence mode to the numeric presenceCode stored on members. Any mode not listed,
	 * including null, becomes 6, the same code used for unavailable presences.
	 */
	public int toStatusCode(Presence.Mode statusMode)
	{
		if (statusMode == Presence.Mode.chat)
			return 4;
		else if (statusMode == Presence.Mode.away)
			return 3;
		else if (statusMode == Presence.Mode.xa)
			return 2;
		else if (statusMode == Presence.Mode.dnd)
			return 5;
		else if (statusMode == Presence.Mode.available)
			return 1;
		else
			// offline
			return 6;
	}

	@Override
	public void entriesAdded(Collection<String> entries)
	{
		// All three entry callbacks ignore which entries changed and send the same update
		// broadcast.
		Intent i = new Intent("info.teldano.android.UPDATE");
		service.sendBroadcast(i);
	}

	@Override
	public void entriesDeleted(Collection<String> entries)
	{
		Intent i = new Intent("info.teldano.android.UPDATE");
		service.sendBroadcast(i);
	}

	@Override
	public void entriesUpdated(Collection<String> entries)
	{
		Intent i = new Intent("info.teldano.android.UPDATE");
		service.sendBroadcast(i);
	}

	@Override
	public void presenceChanged(Presence presence)
	{
		String from = "";
		String statusText = "";
		String capsId = "";
		String name = "";
		Bundle b = null;
		
		Log.e("presencepresence", presence.toXML());
		
		// Subscription requests notify the user and store the sender as a friend-request member
		// with code 1 and the bare address as nickname. This overwrites an existing member's
		// nickname and presence.
		if (presence.getType() == Presence.Type.subscribe)
		{
			NotificationHelper.showFriendRequestNotification(service, account, presence.getFrom());

			from = StringUtils.parseBareAddress(presence.getFrom());

			Member member = AppGlobals.memberRegistry.getMember(from);
			if (member != null)
			{
				member.jid = from;
				member.nickname = from;
				member.presenceCode = 1;
				member.statusMessage = "طلب صداقة";

				member.type = Member.MemberType.adfrind;
				AppGlobals.memberRegistry.updateMember(member);
			}
			else
			// new member
			{
				member = new Member();
				member.jid = from;
				member.nickname = from;
				member.presenceCode = 1;
				member.statusMessage = "طلب صداقة";

				member.type = Member.MemberType.adfrind;

				AppGlobals.memberRegistry.addMember(member);
			}

			b = new Bundle();

			// This dispatch carries an empty bundle, unlike the code-266 dispatch below, which
			// carries the jid.
			AppGlobals.listeners.dispatch(128, "CONTACT_UPDATED", b, null);
		}
		else
		{
			from = StringUtils.parseBareAddress(presence.getFrom());

			Roster roster = service.getRoster(account);
			// The roster is gone once the account is offline; its contacts' unavailable presences still count.
			RosterEntry rosterEntry = roster == null ? null : roster.getEntry(from);

			if (rosterEntry != null && rosterEntry.getName() != null)
			{
				name = rosterEntry.getName();
			}
			else
				name = from;

			// A presence with no mode counts as plain available, so it maps to code 1 rather than
			// 6.
			Presence.Mode statusMode = presence.getMode();
			if (statusMode == null)
				statusMode = Presence.Mode.available;
			// For example, status "Busy" becomes "(Busy)"; a null or empty status leaves the text
			// empty.
			String status = presence.getStatus();
			if (status != null && status.length() > 0)
			{
				statusText = "(" + status + ")";
			}

			Member member = AppGlobals.memberRegistry.getMember(from);
			capsId = service.getCapsNode(account, from);
			if (member != null)
			{
				// An unavailable presence only sets code 6 and clears the status text, keeping the
				// earlier nickname, capabilities and subscription.
				if (presence.isAvailable())
				{
					member.jid = from;
					member.presenceCode = toStatusCode(statusMode);
					member.statusMessage = statusText;
					member.capabilities = capsId;
					member.nickname = name;
					if (rosterEntry != null)
						member.subscription = rosterEntry.getType().name();
				}
				else
				{
					member.presenceCode = 6;
					member.statusMessage = "";
				}
				AppGlobals.memberRegistry.updateMember(member);
			}
			else
			// new member
			{
				try
				{
					// If this lookup throws (no roster once offline), the member gets no subscription.
					lastEntry = service.getRoster(account).getEntry(from);
				}
				catch (Exception e)
				{
					lastEntry = null;
				}
				member = new Member();
				member.jid = from;
				member.nickname = name;
				if (lastEntry != null)
					member.subscription = lastEntry.getType().name();
				member.capabilities = capsId;
				member.presenceCode = presence.isAvailable() ? toStatusCode(statusMode) : 6;
				member.statusMessage = statusText;

				// The type comes from the address: one containing "conference" becomes a room or a
				// room occupant depending on its resource part, and anything else is a plain user.
				if (from.contains("conference") && StringUtils.parseResource(from) == "")
				{
					member.type = Member.MemberType.room;
				}
				else if (from.contains("conference") && StringUtils.parseResource(from) != "")
				{
					member.type = Member.MemberType.adfrind;
				}
				else
				{
					member.type = Member.MemberType.user;
				}

				AppGlobals.memberRegistry.addMember(member);
			}

			b = new Bundle();
			// Listeners receive the bare address under "jid" so they know which member changed.
			b.putString("jid", from);

			AppGlobals.listeners.dispatch(266, "CONTACT_UPDATED", b, null);
		}
	}
}
