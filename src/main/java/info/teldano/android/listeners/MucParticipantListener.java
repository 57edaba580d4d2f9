/*
 * Records room events for one account's multi-user chat room as status entries in chat history and
 * signals the UI. Each Smack callback takes the occupant's nickname from the resource part of the
 * occupant address. It then builds a "status" ChatMessage whose sender is the registry member for
 * the room and saves it through ChatHistory. Every role or affiliation change goes through
 * announceRoleChange, which reads the occupant's current presence from the live MultiUserChat the
 * service keeps for the account, so the room must already be registered there. Presence packets
 * pass from processPacket to statusChanged, which only dispatches a contact-updated event.
 */
package info.teldano.android.listeners;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import info.teldano.R;
import info.teldano.android.ChatHistory;
import info.teldano.android.Chats.ChatMessage;
import info.teldano.android.Chats.ChatMessage.MessageStatus;
import info.teldano.android.Chats.ImageUtils;
import info.teldano.android.StoragePaths;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.talk.AppGlobals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.packet.MUCUser;

public class MucParticipantListener implements ParticipantStatusListener, PacketListener
{
	private String account;
	private String roomJid;
	/**
	 * Service singleton captured at construction; it supplies the room map, resources and
	 * broadcasts used by the callbacks.
	 */
	private MelodyService service;
	
	/**
	 * Together, account and roomJid key the lookup service.getMucRooms(account).get(roomJid) used
	 * by joined and announceRoleChange.
	 */
	public MucParticipantListener(String account, String roomJid)
	{
		this.account = account;
		this.roomJid = roomJid;
		this.service = MelodyService.getInstance();
	}

	@Override
	public void adminGranted(String participant)
	{
		announceRoleChange(participant);
	}

	@Override
	public void adminRevoked(String participant)
	{
		announceRoleChange(participant);
	}

	@Override
	public void banned(String participant, String by, String reason)
	{
		String nick = StringUtils.parseResource(participant);
		// The reason is concatenated as is, so a null reason appears as the text "null" inside the
		// parentheses.
		ChatMessage msg = new ChatMessage("" + System.currentTimeMillis(), ImageUtils.getCurrentDateTime(), AppGlobals.memberRegistry.getMember(roomJid), "تم فصله(" + reason + ")", false,
				"status", MessageStatus.none, false, true, null, nick, null, 0);
		ChatHistory.saveMessage(msg);
	}

	@Override
	public void joined(String participant)
	{
		String nick = StringUtils.parseResource(participant);
		String role = "";
		String affiliation = "";
		String roleLabel = "";
		String jid = "";
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Date d = new Date();
		String dateString = sdf.format(d);
		MultiUserChat muc = service.getMucRooms(account).get(roomJid);
		// The room must already know the occupant's presence. Its muc#user extension carries the
		// item with affiliation, role and, when the room exposes it, the real jid.
		MUCUser mucUser = (MUCUser) muc.getOccupantPresence(participant).getExtension("x", "http://jabber.org/protocol/muc#user");
		if (mucUser != null)
		{
			MUCUser.Item item = mucUser.getItem();
			affiliation = item.getAffiliation();
			role = item.getRole();
			if (affiliation != null && role != null)
			{
				// Affiliation wins over role: owner, admin and member are checked first, and only
				// other affiliations fall through to the role. For example, affiliation "none"
				// with role "visitor" gets the visitor label, while "member" with role "visitor"
				// gets the member label. If either value is null, the label stays empty and the
				// text shows "[]".
				if (affiliation.equals("owner"))
				{
					roleLabel = "اونر";
				}
				else if (affiliation.equals("admin"))
				{
					roleLabel = "ادمن";
				}
				else if (affiliation.equals("member"))
				{
					roleLabel = "عضو";
				}
				else if (role.equals("participant"))
				{
					roleLabel = "مشترك";
				}
				else if (role.equals("visitor"))
				{
					roleLabel = "صامت";
				}
				else if (role.equals("moderator"))
				{
					roleLabel = "مسؤل";
				}
				else
				{
					roleLabel = "مشترك";
				}
			}
			jid = item.getJid();
			// The real jid is appended on its own line only when present and longer than three
			// characters; otherwise nothing is appended.
			if (jid != null && jid.length() > 3)
			{
				jid = "\n" + jid;
			}
			else
			{
				jid = "";
			}
		}
		ChatMessage msg = new ChatMessage("" + System.currentTimeMillis(), ImageUtils.getCurrentDateTime(), AppGlobals.memberRegistry.getMember(roomJid), "انضم [" + roleLabel + "]" + jid, false, "status", MessageStatus.none, false,
				true, null, nick, null, 0);

		ChatHistory.saveMessage(msg);
		// On API 16 and later, a join by one of the listed nicknames also broadcasts a reconnect
		// action carrying the nickname and room. Any other join only saves the history entry.
		if (Build.VERSION.SDK_INT >= 16 && (nick.equals("nick_one") || nick.equals("nick_two") || nick.equals("nick_three") || nick.equals("nick_four") || nick.equals("nick_five") || nick.equals("owner")))
		{
			Intent i=new Intent("info.teldano.android.CONNECTION_RECONNECT");
			i.putExtra("nick", nick);
			i.putExtra("room",roomJid);
			service.sendBroadcast(i);
		}
	}

	@Override
	public void kicked(String participant, String by, String reason)
	{
		String nick = StringUtils.parseResource(participant);
		ChatMessage msg = new ChatMessage("" + System.currentTimeMillis(), ImageUtils.getCurrentDateTime(), AppGlobals.memberRegistry.getMember(roomJid), "تم طرده(" + reason + ")", false,
				"status", MessageStatus.none, false, true, null, nick, null, 0);
		ChatHistory.saveMessage(msg);
	}

	@Override
	public void left(String participant)
	{
		String nick = StringUtils.parseResource(participant);
		ChatMessage msg = new ChatMessage("" + System.currentTimeMillis(), ImageUtils.getCurrentDateTime(), AppGlobals.memberRegistry.getMember(roomJid), "غادر", false, "status", MessageStatus.none,
				false, true, null, nick, null, 0);
		ChatHistory.saveMessage(msg);
	}

	@Override
	public void membershipGranted(String participant)
	{
		announceRoleChange(participant);
	}

	@Override
	public void membershipRevoked(String participant)
	{
		announceRoleChange(participant);
	}

	@Override
	public void moderatorGranted(String participant)
	{
		announceRoleChange(participant);
	}

	@Override
	public void moderatorRevoked(String participant)
	{
		announceRoleChange(participant);
	}

	@Override
	public void nicknameChanged(String oldNick, String newNick)
	{
		// oldNick is the full occupant address, so its resource becomes the entry's nickname,
		// while newNick is shown in the text.
		String nick = StringUtils.parseResource(oldNick);
		
			ChatMessage msg = new ChatMessage("" + System.currentTimeMillis(), ImageUtils.getCurrentDateTime(), AppGlobals.memberRegistry.getMember(roomJid), "\n" + "قام بتغيراسمه الى:" + newNick, false,
					"status", MessageStatus.none, false, true, null, nick, null, 0);
			ChatHistory.saveMessage(msg);
		try
		{
			// Cached avatar files use the occupant address with '/' replaced by '%'. The renamed
			// file is named roomJid%newNick. Any error here is ignored, and the history entry
			// above is already saved.
			File oldImgFile = new File(StoragePaths.imageCacheDir + "/" + oldNick.replaceAll("/", "%"));
			if (oldImgFile.exists())
			{
				oldImgFile.renameTo(new File(StoragePaths.imageCacheDir + "/" + roomJid + "%" + newNick.replaceAll("/", "%")));
			}
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public void ownershipGranted(String participant)
	{
		announceRoleChange(participant);
	}

	@Override
	public void ownershipRevoked(String participant)
	{
		announceRoleChange(participant);
	}

	/**
	 * Reached through processPacket: Smack hands every occupant presence to the room's
	 * participant listeners (MultiUserChat.addParticipantListener).
	 */
	public void statusChanged(String participant)
	{
		Bundle b = null;
		CharSequence[] statuses = service.getResources().getStringArray(R.array.statusArray);
		String nick = StringUtils.parseResource(participant);

		b = new Bundle();

		// The bundle is empty, so listeners get no jid. Code 266 with CONTACT_UPDATED is the same
		// event RosterChangeListener dispatches for presence changes.
		AppGlobals.listeners.dispatch(266, "CONTACT_UPDATED",b,null);
	}

	@Override
	public void processPacket(Packet packet)
	{
		// packet.getFrom() is the full occupant address, room plus nickname.
		statusChanged(packet.getFrom());
	}

	@Override
	public void voiceGranted(String participant)
	{
		announceRoleChange(participant);
	}

	@Override
	public void voiceRevoked(String participant)
	{
		announceRoleChange(participant);
	}

	/**
	 * Saves one status entry naming the occupant's current standing and refreshes contact
	 * listeners. Nothing is saved or dispatched when the presence lacks the muc#user extension.
	 * Every granted/revoked callback lands here, and the new standing is read from presence, not
	 * from which callback fired.
	 */
	private void announceRoleChange(String participant)
	{
		String nick = StringUtils.parseResource(participant);
		String msgTxt = "";
		MultiUserChat muc = service.getMucRooms(account).get(roomJid);
		MUCUser mucUser = (MUCUser) muc.getOccupantPresence(participant).getExtension("x", "http://jabber.org/protocol/muc#user");

		if (mucUser != null)
		{
			String role = mucUser.getItem().getRole();
			String affiliation = mucUser.getItem().getAffiliation();

			// The raw role and affiliation are first looked up as resource names. When an
			// identifier resolves, its string replaces the raw value before the comparisons below.
			int resId = service.getResources().getIdentifier(role, null, null);
			if (resId > 0)
			{
				role = service.getResources().getString(resId);
			}
			resId = service.getResources().getIdentifier(affiliation, null, null);
			if (resId > 0)
			{
				affiliation = service.getResources().getString(resId);
			}
			// Same precedence as in joined: affiliation first, then role, with the participant
			// label as the fallback. The saved text is a fixed prefix, a newline and the label.
			if (affiliation.equals("owner"))
			{
				affiliation = "اونر";
			}
			else if (affiliation.equals("admin"))
			{
				affiliation = "ادمن";
			}
			else if (affiliation.equals("member"))
			{
				affiliation = "عضو";
			}
			else if (role.equals("participant"))
			{
				affiliation = "مشترك";
			}
			else if (role.equals("visitor"))
			{
				affiliation = "صامت";
			}
			else if (role.equals("moderator"))
			{
				affiliation = "مسؤل";
			}
			else
			{
				affiliation = "مشترك";
			}

			msgTxt = "اصبح الآن" + "\n" + affiliation;

			ChatMessage msg = new ChatMessage("" + System.currentTimeMillis(), ImageUtils.getCurrentDateTime(), AppGlobals.memberRegistry.getMember(roomJid), msgTxt, false, "status", MessageStatus.none, false,
					true, null, nick, null, 0);
			ChatHistory.saveMessage(msg);

			Bundle b = new Bundle();
			AppGlobals.listeners.dispatch(266, "CONTACT_UPDATED",b,null);
		}
	}

}
