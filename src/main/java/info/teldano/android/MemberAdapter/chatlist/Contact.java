package info.teldano.android.MemberAdapter.chatlist;

/**
 * One conversation of the chat list: a user, a room or a room occupant.
 */
public class Contact {
	public enum ContactType {
		room,
		chatroom,
		user
	}

	public ContactType type = ContactType.user;
	public String jid;
	/** Display name: the room's local part, an occupant's nick, or the user's jid. */
	public String name;
	/** Path of the avatar file. */
	public String avatarPath;
	/** Body of the last message. */
	public String statusMessage;
	/** Formatted stamp of the last message. */
	public String lastSeen;
	public int unreadCount;
}
