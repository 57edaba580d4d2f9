package info.teldano.android;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smackx.packet.BobExtension;
import org.jivesoftware.smackx.packet.DataForm;

public class ChatMessage {

	/** The message recipient of the outgoing message. */
	private String toJid = null;

	/** The stamp of the incoming or outgoing message. */
	private String stamp = null;

	/** The text body of the incoming or outgoing message. */
	private String body = "";

	/** The subject of the incoming or outgoing message. */
	private String subject = "";

	/** The message sender of the incoming message. */
	private String from = null;

	/** The incoming or outgoing thread of the message. */
	private String thread = null;

	/** The language of the incoming messages body or subject. */
	private String language = null;

	/** The message type */
	private MessageType type = MessageType.message;
	
	/** The message delivered state */
	private boolean delivered = false;
	
	/** The message read state */
	private MessageState state = MessageState.none;
	/**The message from me*/
	private boolean me = false;
	
	/**The message from multi-user chat*/
	private boolean muc = false;
	
	/** The message sent state */
	private boolean sent = false;
	
	/** The message encrypted state */
	private boolean encrypted = false;
	
	/** The message received state */
	private boolean received = false;
	
	/** The message error(if there is) */
	private String error = null;
	
	/** The file attach */
	private boolean attachment = false;
	
	/** The data form */
	private DataForm dataForm = null;
	
	private BobExtension bobExtension = null;
	
	private boolean failed = false; 
	
	private String uri = null;
	
	private String tag = "";
	
	private String thumbnail = null;
	
	private boolean read = false;
	
	private boolean flagged = false;
	
	private String jid;
	
	private int progress;
	
	private String id;
	
	private String caption = null;
	
	private boolean isRoom = false;
	
	private boolean isStatus = false;
	
	private String reason = null;
	
	private boolean forwarded = false;
	
	private boolean hasQuote = false;
	
	private boolean hidden = false;
	
	public enum MessageState {
		none,
		send,
		stlam,
		red
	}

	public enum MessageType {
		message, status, connectionstatus,separator,
	}

	/**
	 * Stamps the message with the device's local time at creation, as day.month.year
	 * hours:minutes:seconds in 24-hour form. setStamp can replace it later. Note that tag ends up
	 * null here, not the empty string it is declared with.
	 */
	public ChatMessage(String jid, String id) {
		this.jid = jid;
		this.id = id;
		Date date1 = new Date();
        SimpleDateFormat dateformat1 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"); 
        stamp = dateformat1.format(date1);
        this.delivered = false;
        this.state = MessageState.none;
        this.me = false;
        this.muc = false;
        this.received = false;
        this.error = null;
        this.sent = false;
        this. encrypted = false;
        this.uri = null;
        this.thumbnail = null;
        this.read = false;
        this.flagged = false;
        this.caption = null;
        this.isRoom = false;
        this.isStatus = false;
        this.reason = null;
        this.forwarded = false;;
        this.hidden = false;
        this.hasQuote = false;
        this.tag = null;
        this.progress = 0;
	}
	
	public String getStamp() {
		return stamp;
	}

	/**
	 * A null type is ignored, so the previous type is kept; a new message keeps
	 * MessageType.message.
	 */
	public void setType(MessageType type) {
		if (type != null)
			this.type = type;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getBody() {
		return body;
	}
	
	public void setStamp(String stamp) {
		this.stamp =stamp;
	}
	
	public String getFrom() {
		return from;
	}
	
	/**
	 * The body must not be null. "&lt;" is turned into "<" before ";amp;" is turned into "&". For
	 * example, "a&lt;b" becomes "a<b". Neither pattern holds regex metacharacters, so replaceAll
	 * acts as a literal replace.
	 */
	public void setBody(String body) {
		this.body =body.replaceAll("&lt;", "<");
		this.body =this.body.replaceAll(";amp;", "&");
	}
	
	public String getJid() {
		return jid;
	}
	
	public String getId(){
		return id;
	}
	
	public MessageType getType() {
		return type;
	}
	
	/**
	 * Gives the stamp, a space and the sender, then ":" and a newline for plain messages or a
	 * single space for other types, then the body and a blank line. A null sender prints as
	 * "null".
	 */
	@Override
	public String toString() {
		StringBuilder txt = new StringBuilder();
		txt.append(getStamp() + " ");
		txt.append(getFrom());
		txt.append(getType() == MessageType.message ? ":\n" : " ");
		txt.append(getBody() + "\n\n");
		return txt.toString();
	}
}
