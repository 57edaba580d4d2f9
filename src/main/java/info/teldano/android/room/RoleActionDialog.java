/*
 * Offers role and affiliation actions on one room occupant, chosen by nickname, and carries out
 * the one picked. showDialog reads the current user's own affiliation in the room and builds a
 * list of 2, 6 or 10 actions. Each longer list extends the shorter one, so a clicked index always
 * maps to the same action. onClick runs the matching request on a new thread, and an XMPPException
 * is reported by a toast on the activity's UI thread.
 */
package info.teldano.android.room;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import info.teldano.android.nawrs.MelodyService;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

public class RoleActionDialog implements
		DialogInterface.OnClickListener {
	private Activity activity;
	private MultiUserChat chat;
	private String nickname;
	/**
	 * The room address is read once at construction and is used to form occupant addresses as
	 * room/nickname.
	 */
	private String roomJid;

	public RoleActionDialog(Activity activity, MultiUserChat chat,
			String nickname) {
		super();
		this.activity = activity;
		this.chat = chat;
		this.nickname = nickname;
		this.roomJid = chat.getRoom();
	}

	public void showDialog() {

		String myNickname = null;
		// If the lookup below fails for any reason, the affiliation stays "none" and only the two
		// voice actions are offered.
		String myAffiliation = "none";
		try {

			myNickname = chat.getNickname();
			// The user's own occupant address, room/nickname, in the form getOccupant expects.
			String occupant = chat.getRoom() + "/" + myNickname;
			myAffiliation = chat.getOccupant(occupant).getAffiliation();
		} catch (Exception e) {
			// Do Nothing here

		}

		// Everyone gets the two voice actions. Admins get four more for membership and moderator,
		// and owners get four more after those for affiliation changes.
		int length = 2;
		if (myAffiliation.equals("owner"))
			length = 10;
		else if (myAffiliation.equals("admin"))
			length = 6;
		// Indices match the cases in onClick: 0 and 1 are voice, 2 and 3 are membership, 4 and 5
		// are moderator, and 6 to 9 are affiliation changes made through the service.
		CharSequence[] actions = new CharSequence[length];
		actions[0] = "منح حق التحدث";
		actions[1] = "سحب حق التحدث";

		if (myAffiliation.equals("owner")) {
			actions[2] = "منح كعضو";
			actions[3] = "سحب العضوية";
			actions[4] = "منح كمسؤل";
			actions[5] = "سحب المسؤل";
			actions[6] = "منح كمدير";
			actions[7] = "سحب المدير";

			actions[8] = "منح اونر";
			actions[9] = "سحب الاونر";
		} else if (myAffiliation.equals("admin")) {
			actions[2] = "منح كعضو";
			actions[3] = "سحب العضوية";
			actions[4] = "منح كمسؤل";
			actions[5] = "سحب المسؤل";
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				activity);
		// This object receives the click, together with the index of the chosen item.
		dialog.setItems(actions, this);
		dialog.create().show();
	}

	@Override
	public void onClick(DialogInterface dialog, final int which) {
		// Each request waits for the server's reply, so it is sent off the UI thread; a refusal is
		// toasted back on it.
		new Thread("role " + roomJid) {
			@Override
			public void run() {
				String jid;
				Exception ex;
				// which is the index of the chosen list item. An index outside 0 to 9 does
				// nothing.
				switch (which) {
					case 0:
						try {
							// Voice and moderator actions address the occupant by nickname.
							// Membership and affiliation actions need the occupant's real bare
							// jid.
							chat.grantVoice(nickname);
						} catch (XMPPException e) {
							ex = e;
							toast(ex);
						}
						break;
					case 1:
						try {
							chat.revokeVoice(nickname);
						} catch (XMPPException e) {
							ex = e;
							toast(ex);
						}
						break;
					case 2:
						try {
							String occupant = roomJid + "/" + nickname;
							Occupant who = chat.getOccupant(occupant);
							// parseBareAddress drops the resource part after the slash, so the
							// change applies to the account rather than to one connection.
							jid = who == null ? null : StringUtils.parseBareAddress(who.getJid());
							// When the occupant has left or the room does not expose its real jid,
							// nothing is changed and no message is shown.
							if (jid != null)
								chat.grantMembership(jid);
						} catch (XMPPException e) {
							ex = e;
							toast(ex);
						}
						break;
					case 3:
						try {
							String occupant = roomJid + "/" + nickname;
							Occupant who = chat.getOccupant(occupant);
							jid = who == null ? null : StringUtils.parseBareAddress(who.getJid());
							if (jid != null)
								chat.revokeMembership(jid);
						} catch (XMPPException e) {
							ex = e;
							toast(ex);
						}
						break;
					case 4:
						try {
							// Moderator is a role within the room, so it is granted by nickname
							// like voice.
							chat.grantModerator(nickname);
						} catch (XMPPException e) {
							ex = e;
							toast(ex);
						}
						break;
					case 5:
						try {
							chat.revokeModerator(nickname);
						} catch (XMPPException e) {
							ex = e;
							toast(ex);
						}
						break;
					case 6:
						try {
							String occupant = roomJid + "/" + nickname;
							Occupant who = chat.getOccupant(occupant);
							jid = who == null ? null : StringUtils.parseBareAddress(who.getJid());
							if (jid != null)
								MelodyService.getInstance().changeAffiliation(chat, jid, "admin");
						} catch (XMPPException e) {
							ex = e;
							toast(ex);
						}
						break;
					case 7:
						try {
							String occupant = roomJid + "/" + nickname;
							Occupant who = chat.getOccupant(occupant);
							jid = who == null ? null : StringUtils.parseBareAddress(who.getJid());
							if (jid != null)
								MelodyService.getInstance().changeAffiliation(chat, jid, "member");
						} catch (XMPPException e) {
							ex = e;
							toast(ex);
						}
						break;
					case 8:
						try {
							String occupant = roomJid + "/" + nickname;
							Occupant who = chat.getOccupant(occupant);
							jid = who == null ? null : StringUtils.parseBareAddress(who.getJid());
							if (jid != null)
								MelodyService.getInstance().changeAffiliation(chat, jid, "owner");
						} catch (XMPPException e) {
							ex = e;
							toast(ex);
						}
						break;
					case 9:
						try {
							String occupant = roomJid + "/" + nickname;
							Occupant who = chat.getOccupant(occupant);
							jid = who == null ? null : StringUtils.parseBareAddress(who.getJid());
							if (jid != null)
								MelodyService.getInstance().changeAffiliation(chat, jid, "admin");
						} catch (XMPPException e) {
							ex = e;
							toast(ex);
						}
						break;
				}
			}
		}.start();
	}

	/**
	 * Shows the exception's message for a long duration. It can be called from any thread, because
	 * the toast is posted to the UI thread.
	 */
	private void toast(final Exception ex) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

}
