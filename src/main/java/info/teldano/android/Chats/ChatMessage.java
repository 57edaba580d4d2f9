/*
 * Holds one message's fields for the chat screens. Only status, selection, file and position can
 * change after construction; every other field is fixed by the constructor and has only a getter.
 */
package info.teldano.android.Chats;

import info.teldano.android.MemberAdapter.Member;

/**
 * One chat line, as the chat screens, ChatHistory and the service pass it around. The kind is
 * msg, status, img or audio; the file is a path or url.
 */
public class ChatMessage {
	/**
	 * The values are kept as they stand (none, send, stlam, red); this class only stores one per
	 * message and gives them no order or meaning of its own.
	 */
	public enum MessageStatus {
		none,
		send,
		stlam,
		red
	}

	private String id;
	private String stamp;
	private Member member;
	private String body;
	private boolean outgoing;
	private String kind;
	private MessageStatus status;
	private boolean selected;
	private boolean muc;
	private String replyId;
	private String caption;
	private String file;
	private int position;

	/**
	 * Takes every field at once and checks none of them, so a null kind, status or stamp is stored
	 * and later returned as given.
	 */
	public ChatMessage(String id, String stamp, Member member, String body, boolean outgoing, String kind,
			MessageStatus status, boolean selected, boolean muc, String replyId, String caption, String file,
			int position) {
		this.id = id;
		this.stamp = stamp;
		this.member = member;
		this.body = body;
		this.outgoing = outgoing;
		this.kind = kind;
		this.status = status;
		this.selected = selected;
		this.muc = muc;
		this.replyId = replyId;
		this.caption = caption;
		this.file = file;
		this.position = position;
	}

	public String getId() {
		return id;
	}

	public String getStamp() {
		return stamp;
	}

	public Member getMember() {
		return member;
	}

	public String getBody() {
		return body;
	}

	public boolean isOutgoing() {
		return outgoing;
	}

	public String getKind() {
		return kind;
	}

	public MessageStatus getStatus() {
		return status;
	}

	public void setStatus(MessageStatus status) {
		this.status = status;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isMuc() {
		return muc;
	}

	public String getReplyId() {
		return replyId;
	}

	public String getCaption() {
		return caption;
	}

	public String getFile() {
		return file;
	}

	/**
	 * The file can be replaced after construction, for example when a message's path or url
	 * changes later.
	 */
	public void setFile(String file) {
		this.file = file;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * The position is a plain stored index: nothing here keeps it in step with a message's place
	 * in any list.
	 */
	public void setPosition(int position) {
		this.position = position;
	}
}
