/*
 * Keeps the app's XMPP connections and per-account chat state in static fields, so the running
 * service and the object made by setAppContext read and write the same data. connectAllAccounts
 * reads the enabled account rows and hands each jid to connectAccount, which runs login on its own
 * thread. login builds a configuration from the row, connects, attaches handlers in addListeners,
 * stores the connection under the jid and sends the saved presence. The outcome reaches the UI
 * through uiHandler and one of three screens chosen by toastMode. Per-account maps are made lazily
 * by forAccount, and the rooms and joins of an account are cleared when it goes offline.
 */
package info.teldano.android.nawrs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import info.teldano.android.AvatarFactory;
import info.teldano.android.ChatHistory;
import info.teldano.android.MediaItem;
import info.teldano.android.NotificationHelper;
import info.teldano.android.Chats.ChatMessage;
import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.MemberAdapter.chatlist.Contact;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.listeners.AccountConnectionListener;
import info.teldano.android.listeners.FileTransferHandler;
import info.teldano.android.listeners.InvitationHandler;
import info.teldano.android.listeners.MessageHandler;
import info.teldano.android.listeners.MucParticipantListener;
import info.teldano.android.listeners.PingResponder;
import info.teldano.android.listeners.RosterChangeListener;
import info.teldano.android.receivers.ConnectivityReceiver;
import info.teldano.android.receivers.ScreenStateReceiver;
import info.teldano.android.smiles.SmileyPack;
import info.teldano.android.signup.SignupActivity;
import info.teldano.android.talk.AppGlobals;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ProviderAdditions;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.Ping;
import org.jivesoftware.smackx.packet.Version;

/**
 * The app's XMPP service: one connection per enabled account row of MelodyProvider, kept under
 * the account's bare jid ("tmp" is the registration connection). Screens reach it through
 * getInstance() before it is started, so every piece of state is static and the early instance
 * has the application as its context.
 */
public class MelodyService extends Service {
	/**
	 * saveAccount sets all three to the jid that logged in last; sendChatMessage and
	 * sendFileMessage send on currentAccount, whichever account the chat belongs to.
	 */
	public static String currentAccount = "";
	public static String account = "";
	public static String accountJid = "";
	/** Who hears the login outcome: 0 WelcomeActivity, 1 rxsem, 2 SignupActivity. */
	public static int toastMode = 0;

	/**
	 * Used both to add the c element to outgoing presences and to read it back from contacts'
	 * presences in getCapsNode.
	 */
	private static final String CAPS_NAMESPACE = "http://jabber.org/protocol/caps";
	/** The entity-caps node of the app's presences. */
	private static final String CAPS_NODE = "http://chat.example/caps";

	public static boolean suspended = false;
	public static Presence ownPresence;
	/**
	 * Keyed by bare jid or "tmp". Login threads write while the UI reads, hence the concurrent
	 * map; a put under an existing key replaces the stored connection without disconnecting the
	 * old one.
	 */
	public static Map<String, XMPPConnection> connections = new ConcurrentHashMap<String, XMPPConnection>();

	private static final Hashtable<String, Bitmap> avatars = new Hashtable<String, Bitmap>();
	private static final Hashtable<String, Bitmap> thumbnails = new Hashtable<String, Bitmap>();
	/**
	 * Bound to the main looper, so runnables posted from login threads run on the UI thread.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Jids whose login thread is still running; a plain list, so every access synchronizes on the
	 * list itself.
	 */
	private static final List<String> connecting = new ArrayList<String>();
	/**
	 * Account to room jid to MultiUserChat; the inner maps are made by getMucRooms.
	 */
	private static final Map<String, Map<String, MultiUserChat>> mucRooms = new ConcurrentHashMap<String, Map<String, MultiUserChat>>();
	private static final Map<String, Map<String, MediaItem>> pendingJoins = new ConcurrentHashMap<String, Map<String, MediaItem>>();
	/**
	 * Keyed "account/jid": account "a@x" and jid "b@x" give "a@x/b@x"; a null account gives
	 * "null/b@x".
	 */
	private static final Map<String, List<ChatMessage>> chatHistory = new ConcurrentHashMap<String, List<ChatMessage>>();
	private static final Map<String, List<String>> pendingContacts = new ConcurrentHashMap<String, List<String>>();
	private static final Map<String, List<String>> mutedContacts = new ConcurrentHashMap<String, List<String>>();
	private static final Map<String, List<String>> subscriptionRequests = new ConcurrentHashMap<String, List<String>>();
	private static final Map<String, ChatState> chatStates = new ConcurrentHashMap<String, ChatState>();
	/**
	 * Keyed by contact jid only, since the account arguments are not read, so one jid under two
	 * accounts shares a single count.
	 */
	private static final Map<String, Integer> unread = new ConcurrentHashMap<String, Integer>();
	private static final Map<String, String> drafts = new ConcurrentHashMap<String, String>();
	/**
	 * A synchronized list: single calls are atomic, but a caller iterating it has to hold the
	 * list's lock.
	 */
	private static final List<String> activeJids = Collections.synchronizedList(new ArrayList<String>());
	private static final Queue<FileTransferRequest> fileTransferRequests = new ConcurrentLinkedQueue<FileTransferRequest>();
	private static final Map<String, AccountConnectionListener> connectionListeners = new ConcurrentHashMap<String, AccountConnectionListener>();
	/**
	 * updateBadgeCount reports 0 for the jid equal to this label.
	 */
	private static String selfLabel = "me";
	private static String reconnectMessage;
	private static SmileyPack smileyPack;
	private static AvatarFactory avatarFactory;
	private static SipAudioCall audioCall;

	/**
	 * Registered in onCreate and unregistered in onDestroy; the object made by setAppContext gets
	 * no onCreate and so never registers them.
	 */
	private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
	private final ScreenStateReceiver screenStateReceiver = new ScreenStateReceiver();

	static {
		// Runs once when the class is loaded, before any XMPPConnection is made here.
		ProviderAdditions.register();
	}
	/**
	 * Set by setAppContext, then replaced by the started service in onCreate; getInstance returns
	 * null before either happens.
	 */
	private static MelodyService instance;

	/** Gives the screens an instance, on the application, before the service is started. */
	public static void setAppContext(Context context) {
		instance = new MelodyService();
		// Gives the unstarted object a context so content resolver, preferences and getString work
		// through it; it is never started, so onCreate does not run for it.
		instance.attachBaseContext(context);
	}

	public static MelodyService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Replacing the application-backed object loses nothing, because all shared state is
		// static.
		instance = this;
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screen.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenStateReceiver, screen);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Connects only when no account is logged in; with one account online, a new start leaves
		// other enabled but offline accounts alone.
		if (!hasAuthenticatedConnection())
			connectAllAccounts();
		// The system may recreate a killed service and call this with a null intent; the intent is
		// never read here.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(screenStateReceiver);
		// Runs after the receivers are gone, so no broadcast can start a reconnect during
		// shutdown.
		disconnectAll();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; screens reach the service through getInstance.
		return null;
	}

	public void postToUi(Runnable runnable) {
		// Returns at once; the runnable runs later on the main thread and reads fields such as
		// toastMode at that time.
		uiHandler.post(runnable);
	}

	public XMPPConnection getConnection(String account) {
		// A ConcurrentHashMap throws on get(null), so a null account returns null first.
		return account == null ? null : connections.get(account);
	}

	public void putConnection(String key, XMPPConnection connection) {
		connections.put(key, connection);
	}

	/** The logged-in account connections, without "tmp". */
	public Collection<XMPPConnection> getConnections() {
		List<XMPPConnection> result = new ArrayList<XMPPConnection>();
		// Returns a fresh list: with "a@x" logged in, "tmp" logged in and "b@y" connected but not
		// logged in, only a@x's connection is returned.
		for (Map.Entry<String, XMPPConnection> entry : connections.entrySet())
			if (!"tmp".equals(entry.getKey()) && entry.getValue().isAuthenticated())
				result.add(entry.getValue());
		return result;
	}

	public boolean hasAuthenticatedConnection() {
		return !getConnections().isEmpty();
	}

	public boolean isConnected() {
		// Unlike getConnections, this counts "tmp" and connections that are not logged in.
		for (XMPPConnection connection : connections.values())
			if (connection.isConnected())
				return true;
		return false;
	}

	public boolean isOnline(String account) {
		XMPPConnection connection = getConnection(account);
		return connection != null && connection.isConnected() && connection.isAuthenticated();
	}

	public Roster getRoster(String account) {
		return isOnline(account) ? getConnection(account).getRoster() : null;
	}

	/** Never null: an unavailable presence when the account is offline or the jid unknown. */
	public Presence getPresenceFor(String account, String jid) {
		Roster roster = getRoster(account);
		// Callers can read the result without a null check.
		return roster == null ? new Presence(Presence.Type.unavailable) : roster.getPresence(jid);
	}

	public Hashtable<String, Bitmap> getAvatars() {
		return avatars;
	}

	public Hashtable<String, Bitmap> getThumbnails() {
		return thumbnails;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		MelodyService.suspended = suspended;
	}

	public void setOwnPresence(Presence presence) {
		ownPresence = presence;
	}

	/** Sends the presence on every logged-in account; ownPresence stays as it is. */
	public void broadcastPresence(String status, String mode, int priority) {
		for (XMPPConnection connection : getConnections())
			connection.sendPacket(new Presence(Presence.Type.available, status, priority, Presence.Mode.valueOf(mode)));
	}

	public void saveAccount(String jid) {
		currentAccount = jid;
		account = jid;
		accountJid = jid;
	}

	/** Logs in, off the UI thread, every enabled account row that has no connection yet. */
	public void connectAllAccounts() {
		// The enabled column is compared as the text '1'.
		Cursor cursor = getContentResolver().query(MelodyProvider.accountUri, null, "enabled = '1'", null, null);
		if (cursor == null)
			return;
		while (cursor.moveToNext())
			connectAccount(cursor.getString(cursor.getColumnIndex("jid")));
		cursor.close();
	}

	public void connectAccount(final String jid) {
		// The online check and the connecting set together keep two login threads from running for
		// one jid; the check-and-add is inside the lock, so of two racing callers only one adds.
		if (isOnline(jid))
			return;
		synchronized (connecting) {
			if (connecting.contains(jid))
				return;
			connecting.add(jid);
		}
		new Thread("connect " + jid) {
			@Override
			public void run() {
				try {
					login(jid);
				} finally {
					// In finally, so the jid is released even after an early return or an
					// exception, and a later connectAccount can try again.
					synchronized (connecting) {
						connecting.remove(jid);
					}
				}
			}
		}.start();
	}

	private void login(final String jid) {
		Cursor cursor = getContentResolver().query(MelodyProvider.accountUri, null, "jid = ?", new String[]{jid}, null);
		if (cursor == null)
			return;
		// No row for the jid: the thread ends and nothing is shown to the user.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}
		String password = cursor.getString(cursor.getColumnIndex("password"));
		String resource = cursor.getString(cursor.getColumnIndex("resource"));
		// Host and port come from the row, the service name from the jid's domain: "user@host"
		// gives "host".
		ConnectionConfiguration config = new ConnectionConfiguration(cursor.getString(cursor.getColumnIndex("server")),
				cursor.getInt(cursor.getColumnIndex("port")), StringUtils.parseServer(jid));
		// Only the text "1" enables TLS; any other value, null included, disables it, and the same
		// holds for SASL and compression.
		config.setSecurityMode("1".equals(cursor.getString(cursor.getColumnIndex("tls")))
				? ConnectionConfiguration.SecurityMode.enabled : ConnectionConfiguration.SecurityMode.disabled);
		config.setSASLAuthenticationEnabled("1".equals(cursor.getString(cursor.getColumnIndex("sasl"))));
		config.setCompressionEnabled("1".equals(cursor.getString(cursor.getColumnIndex("compression"))));
		// Closed before the network work, which can take long.
		cursor.close();
		postToUi(new Runnable() {
			@Override
			public void run() {
				MainActivity.showProgress();
			}
		});

		final XMPPConnection connection = new XMPPConnection(config);
		try {
			connection.connect();
			// Logs in with the jid's local part: "user@host" gives "user", with the row's
			// resource.
			connection.login(StringUtils.parseName(jid), password, resource);
		} catch (XMPPException e) {
			// A login refused on a live connection is not-authorized: 401, which the screens test for.
			XMPPError xmppError = e.getXMPPError() != null ? e.getXMPPError()
					: connection.isConnected() ? new XMPPError(XMPPError.Condition.not_authorized) : null;
			// Runs whether the failure came from connect or login, so the connection is not stored
			// and no listeners are attached.
			connection.disconnect();
			// String.valueOf turns a null message into "null" instead of throwing.
			final String error = xmppError != null ? xmppError.toString() : String.valueOf(e.getMessage());
			postToUi(new Runnable() {
				@Override
				public void run() {
					// Runs for every toastMode; values other than 0, 1 and 2 show nothing else.
					MainActivity.updateStatusIcon();
					if (toastMode == 1)
						rxsem.showLoginError(MelodyService.this, error);
					else if (toastMode == 2)
						SignupActivity.showSignupError(MelodyService.this, error);
					else if (toastMode == 0)
						WelcomeActivity.showErrorMessage(jid, error);
				}
			});
			return;
		}
		// Handlers are attached before the connection is stored, so anyone getting it from
		// connections sees it fully set up.
		addListeners(jid, connection);
		registerConnectionListener(jid, connection);
		// The last account to log in becomes currentAccount.
		saveAccount(jid);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Sent on every logged-in account, not only this one, with priority 0 and the mode read
		// from preferences, which must be an exact enum name.
		broadcastPresence(prefs.getString("currentStatus", ""), prefs.getString("currentMode", Presence.Mode.available.name()), 0);
		Bundle extras = new Bundle();
		extras.putString("jid", jid);
		// The app-wide listeners get event 266 with the jid in the Bundle under "jid".
		AppGlobals.listeners.dispatch(266, jid, extras, null);
		postToUi(new Runnable() {
			@Override
			public void run() {
				NotificationHelper.showOnlineNotification();
				MainActivity.updateStatusIcon();
				// The text handed to whichever screen toastMode selects.
				String msg = "تم الاتصال بنجاح";
				if (toastMode == 1)
					rxsem.showMessageAndOpenMain(MelodyService.this, msg);
				else if (toastMode == 2)
					SignupActivity.navigateToMain(MelodyService.this, msg);
				else if (toastMode == 0)
					WelcomeActivity.setButtonLabel(MelodyService.this, msg);
			}
		});
	}

	/** The listeners nothing else makes: messages, roster, invitations, pings, file offers, version requests. */
	private void addListeners(String account, final XMPPConnection connection) {
		// Receives every Message packet on this connection.
		connection.addPacketListener(new MessageHandler(this, connection, account), new PacketTypeFilter(Message.class));
		final RosterChangeListener rosterListener = new RosterChangeListener(account);
		Roster roster = connection.getRoster();
		roster.addRosterListener(rosterListener);
		// Smack's Roster keeps subscription requests from its listeners; RosterChangeListener handles them
		// while they are answered by hand (Smack answers them itself in the other modes).
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Presence presence = (Presence) packet;
				// The mode is read when each presence arrives, so a later setSubscriptionMode
				// takes effect at once.
				if (presence.getType() == Presence.Type.subscribe
						&& connection.getRoster().getSubscriptionMode() == Roster.SubscriptionMode.manual)
					rosterListener.presenceChanged(presence);
			}
		}, new PacketTypeFilter(Presence.class));
		// Only the exact value "reject_all" rejects; anything else, a missing key included, gives
		// manual.
		if ("reject_all".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("SubscriptionMode", "manual")))
			roster.setSubscriptionMode(Roster.SubscriptionMode.reject_all);
		else
			roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
		// Entity capabilities: every presence names the app's node, which other copies of the app look for.
		connection.addPacketInterceptor(new PacketInterceptor() {
			@Override
			public void interceptPacket(Packet packet) {
				// A presence already carrying a c element keeps it, so this never adds a second.
				if (packet.getExtension("c", CAPS_NAMESPACE) == null)
					packet.addExtension(new PacketExtension() {
						public String getElementName() {
							return "c";
						}

						public String getNamespace() {
							return CAPS_NAMESPACE;
						}

						public String toXML() {
							// Carries only the node attribute.
							return "<c xmlns='" + CAPS_NAMESPACE + "' node='" + CAPS_NODE + "'/>";
						}
					});
			}
		}, new PacketTypeFilter(Presence.class));
		MultiUserChat.addInvitationListener(connection, new InvitationHandler(account));
		connection.addPacketListener(new PingResponder(connection), new PacketTypeFilter(Ping.class));
		new FileTransferManager(connection).addFileTransferListener(new FileTransferHandler());
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Version request = (Version) packet;
				// Only GET requests get a reply; none is sent at all when the hideVersion
				// preference is true.
				if (request.getType() != IQ.Type.GET
						|| PreferenceManager.getDefaultSharedPreferences(MelodyService.this).getBoolean("hideVersion", false))
					return;
				Version reply = new Version();
				reply.setType(IQ.Type.RESULT);
				// The reply keeps the request's packet id and goes back to its sender, so the
				// requester can pair the two.
				reply.setPacketID(request.getPacketID());
				reply.setTo(request.getFrom());
				reply.setName(getString(info.teldano.R.string.app_name));
				reply.setVersion("4.4.5");
				reply.setOs("Android " + android.os.Build.VERSION.RELEASE);
				connection.sendPacket(reply);
			}
		}, new PacketTypeFilter(Version.class));
	}

	public void disconnectAccount(String jid) {
		// Rooms and joins are forgotten first; no leave() is sent for each room.
		getMucRooms(jid).clear();
		getPendingJoins(jid).clear();
		// Removed from the map, so getConnection returns null and connectAccount can log the jid
		// in again.
		XMPPConnection connection = connections.remove(jid);
		if (connection != null && connection.isConnected())
			connection.disconnect();
	}

	/** Goes offline on every account; the connections stay known, so ConnectivityReceiver can bring them back. */
	public void disconnectAll() {
		// Entries stay in the map, "tmp" included; isOnline turns false because the connections
		// are no longer connected.
		for (Map.Entry<String, XMPPConnection> entry : connections.entrySet()) {
			getMucRooms(entry.getKey()).clear();
			getPendingJoins(entry.getKey()).clear();
			if (entry.getValue().isConnected())
				entry.getValue().disconnect();
		}
	}

	/** Closes and drops the "tmp" registration connection. */
	public void closeConnection() {
		disconnectAccount("tmp");
	}

	/** After a failed login from the sign-up screen, which knows only the account's user name. */
	public void onLoginFailed(String userName) {
		// A copy of the keys is iterated while entries are removed. Key "alice@host" matches
		// userName "alice", as does "alice@other", so every account with that local part is
		// dropped.
		for (String key : new ArrayList<String>(connections.keySet()))
			if (key.equals(userName) || StringUtils.parseName(key).equals(userName))
				disconnectAccount(key);
		// Later login outcomes go to the welcome screen.
		toastMode = 0;
	}

	private static <V> V forAccount(Map<String, V> map, String account, V empty) {
		// A null account is kept under the key "".
		if (account == null)
			account = "";
		V value = map.get(account);
		// The empty value is built by every caller but stored only when the key is absent; later
		// calls return that same stored object.
		if (value == null) {
			map.put(account, empty);
			value = empty;
		}
		return value;
	}

	/** Room bare jid to its MultiUserChat, for one account; never null. */
	public Map<String, MultiUserChat> getMucRooms(String account) {
		return forAccount(mucRooms, account, new ConcurrentHashMap<String, MultiUserChat>());
	}

	/** The rooms joined: room jid to MediaItem(room, nick, password). */
	public Map<String, MediaItem> getPendingJoins(String account) {
		return forAccount(pendingJoins, account, new ConcurrentHashMap<String, MediaItem>());
	}

	public List<ChatMessage> getChatHistory(String account, String jid) {
		// The key is built before forAccount, so a null account gives "null/jid" rather than the
		// "" key.
		return forAccount(chatHistory, account + "/" + jid, Collections.synchronizedList(new ArrayList<ChatMessage>()));
	}

	public void setChatHistory(String account, String jid, List<ChatMessage> history) {
		// Stores the given list itself; later getChatHistory calls return that same object.
		chatHistory.put(account + "/" + jid, history);
	}

	public List<String> getPendingContacts(String account) {
		return forAccount(pendingContacts, account, Collections.synchronizedList(new ArrayList<String>()));
	}

	public void addPendingContact(String account, String jid) {
		// Duplicates are kept; List.remove drops only the first match, so after adding "b@x" twice
		// and removing once, one remains.
		getPendingContacts(account).add(jid);
	}

	public void removePendingContact(String account, String jid) {
		getPendingContacts(account).remove(jid);
	}

	public void removeMutedContact(String account, String jid) {
		// Nothing here adds to this list; removing from an account without one creates an empty
		// list.
		forAccount(mutedContacts, account, Collections.synchronizedList(new ArrayList<String>())).remove(jid);
	}

	public void setSubscriptionRequests(String account, String jid, List<String> requests) {
		subscriptionRequests.put(account + "/" + jid, requests);
	}

	public void removeSubscriptionRequest(String account, String jid) {
		subscriptionRequests.remove(account + "/" + jid);
	}

	public List<String> getActiveJids() {
		return activeJids;
	}

	/** The draft of a chat; "" if none. */
	public String getStatusMessage(String jid) {
		String draft = drafts.get(jid);
		return draft == null ? "" : draft;
	}

	public void setStatusMessage(String jid, String text) {
		// A null text is stored as "".
		drafts.put(jid, text == null ? "" : text);
	}

	/** The jid of the chat on screen; "me" when none is. */
	public String getSelfLabel() {
		return selfLabel;
	}

	public void setSelfLabel(String jid) {
		selfLabel = jid;
	}

	public void incrementUnread(String account, String jid) {
		Integer count = unread.get(jid);
		// Absent gives 1, 1 gives 2.
		unread.put(jid, count == null ? 1 : count + 1);
	}

	public void clearUnreadMessages(String account, String jid) {
		unread.remove(jid);
	}

	public void clearUnread(String account, String jid, Context context) {
		clearUnreadMessages(account, jid);
		Contact contact = AppGlobals.contactStore.getContact(jid);
		// Clears both the service's count and the count on the contact-list entry.
		if (contact != null)
			contact.unreadCount = 0;
	}

	/** The unread count of jid as the service counts it (0 for the chat on screen). */
	public int updateBadgeCount(String jid, int currentCount) {
		// jid must not be null. With unread {"b@x": 3}, selfLabel "b@x" gives 0 and selfLabel "me"
		// gives 3.
		Integer count = unread.get(jid);
		return count == null || jid.equals(selfLabel) ? 0 : count;
	}

	public String getReconnectMessage() {
		return reconnectMessage;
	}

	public void setReconnectMessage(String message) {
		reconnectMessage = message;
	}

	public void resetState() {
		toastMode = 0;
	}

	public void saveSetting(String key, String value) {
		// apply() writes in the background; the change is visible to readers of the same
		// preferences at once.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, value).apply();
	}

	public void saveSetting(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(key, value).apply();
	}

	public void saveSetting(String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(key, value).apply();
	}

	/** available (or no mode) 1, xa 2, away 3, chat 4, dnd 5, unavailable 6. */
	public static int presenceToCode(Presence presence) {
		// Any unavailable presence gives 6, whatever its mode: an away presence gives 3, an
		// unavailable one with mode away gives 6.
		if (presence == null || !presence.isAvailable())
			return 6;
		Presence.Mode mode = presence.getMode();
		if (mode == null || mode == Presence.Mode.available)
			return 1;
		switch (mode) {
			case xa:
				return 2;
			case away:
				return 3;
			case chat:
				return 4;
			case dnd:
				return 5;
			default:
				return 6;
		}
	}

	public Presence.Mode getPresenceMode(String account, String jid) {
		// Can be null, since a plain available presence may carry no mode.
		return getPresenceFor(account, jid).getMode();
	}

	public Presence.Type getPresenceType(String account, String jid) {
		return getPresenceFor(account, jid).getType();
	}

	/** The status text of the contact's presence; "" if none. */
	public String getStatus(String account, String jid) {
		String status = getPresenceFor(account, jid).getStatus();
		return status == null ? "" : status;
	}

	/** The entity-caps node the contact's presence carries, or null. */
	public String getCapsNode(String account, String jid) {
		PacketExtension caps = getPresenceFor(account, jid).getExtension("c", CAPS_NAMESPACE);
		// An extension of any other class, or none, gives null.
		if (caps instanceof DefaultPacketExtension)
			return ((DefaultPacketExtension) caps).getValue("node");
		return null;
	}

	public ChatState getChatState(String account, String jid) {
		// Null until setChatState is called for the pair.
		return chatStates.get(account + "/" + jid);
	}

	public void setChatState(String account, String jid, ChatState state) {
		chatStates.put(account + "/" + jid, state);
	}

	public void sendPacket(String account, Packet packet) {
		XMPPConnection connection = getConnection(account);
		// With no connection, or a disconnected one, the packet is dropped with no error and no
		// queue.
		if (connection != null && connection.isConnected())
			connection.sendPacket(packet);
	}

	/** The same presence on one account. */
	public void broadcastPresenceFor(String account, String status, String mode, int priority) {
		sendPacket(account, new Presence(Presence.Type.available, status, priority, Presence.Mode.valueOf(mode)));
	}

	/** Adds (or renames) a roster entry, off the UI thread. */
	public void addRosterEntry(final String account, final String jid, final String name, final String group) {
		final Roster roster = getRoster(account);
		if (roster == null)
			return;
		new Thread() {
			@Override
			public void run() {
				try {
					// An empty or null group adds the entry with no groups; the thread waits on
					// the server, so the caller's thread never does.
					roster.createEntry(jid, name, group == null || group.length() == 0 ? null : new String[]{group});
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void removeRosterEntry(String account, final String jid) {
		final Roster roster = getRoster(account);
		if (roster == null)
			return;
		new Thread() {
			@Override
			public void run() {
				// Looked up on the worker thread; a jid not on the roster is ignored.
				RosterEntry entry = roster.getEntry(jid);
				try {
					if (entry != null)
						roster.removeEntry(entry);
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void sendChatMessageTo(String account, String jid, String body, String thread) {
		// No receipt request and nothing stored in the history.
		Message message = new Message(jid, Message.Type.chat);
		message.setBody(body);
		message.setThread(thread);
		sendPacket(account, message);
	}

	/** A chat-state notification: an element named after the state in the chatstates namespace. */
	public void sendChatState(String account, String jid, ChatState state) {
		Message message = new Message(jid, Message.Type.chat);
		// ChatState composing becomes an empty composing element in that namespace, with no body.
		message.addExtension(new DefaultPacketExtension(state.name(), "http://jabber.org/protocol/chatstates"));
		sendPacket(account, message);
	}

	/** Tells jid that its message msgId was read: the same packet id with a "reding" extension. */
	public void sendReadReceipt(XMPPConnection connection, String jid, String msgId) {
		Message message = new Message(jid, Message.Type.chat);
		// Reuses the id of the message being acknowledged.
		message.setPacketID(msgId);
		message.addExtension(new DefaultPacketExtension("read", "reding"));
		if (connection != null && connection.isConnected())
			connection.sendPacket(message);
	}

	/** Acknowledges message packetId (XEP-0184 received). */
	public void sendReceipt(XMPPConnection connection, String jid, String packetId) {
		Message message = new Message(jid, Message.Type.chat);
		message.setPacketID(packetId);
		message.addExtension(new DefaultPacketExtension("received", "urn:xmpp:receipts"));
		if (connection != null && connection.isConnected())
			connection.sendPacket(message);
	}

	/** A file message: its url and kind ("img" or "audio") as properties, the body as text. */
	public void sendFileMessage(ChatMessage chatMessage, String url, String type) {
		Message message = new Message(chatMessage.getMember().jid, Message.Type.chat);
		// The ChatMessage's id becomes the packet id, tying the sent stanza to the stored message.
		message.setPacketID(chatMessage.getId());
		message.setBody(chatMessage.getBody());
		message.setProperty("file", url);
		message.setProperty("fileType", type);
		message.addExtension(new DefaultPacketExtension("request", "urn:xmpp:receipts"));
		// Sends on currentAccount, the last account to log in.
		sendPacket(currentAccount, message);
	}

	public void addFileTransferRequest(FileTransferRequest request) {
		fileTransferRequests.add(request);
	}

	public FileTransferRequest pollFileTransferRequest() {
		// Oldest request first; null when the queue is empty.
		return fileTransferRequests.poll();
	}

	/** Leaves the room and forgets it. */
	public void leaveRoom(String account, String roomJid) {
		// Forgotten in both maps before leaving; leave() is sent only when still joined.
		MultiUserChat muc = getMucRooms(account).remove(roomJid);
		getPendingJoins(account).remove(roomJid);
		if (muc != null && muc.isJoined())
			muc.leave();
	}

	/**
	 * Joins a room off the UI thread, with the presence the user set; the join is remembered once it succeeds.
	 * Like the screens' join tasks, it first makes sure the room has its Member, under which the occupant
	 * lines are kept.
	 */
	public void joinRoom(final String account, final String roomJid, final String nick, final String password) {
		final XMPPConnection connection = getConnection(account);
		// Returns silently when the account is not logged in.
		if (connection == null || !connection.isAuthenticated())
			return;
		// Made on the caller's thread before the join thread starts, so the Member exists before
		// any occupant event.
		if (AppGlobals.memberRegistry.getMember(roomJid) == null) {
			Member member = new Member();
			member.jid = roomJid;
			member.type = Member.MemberType.room;
			member.nickname = StringUtils.parseName(roomJid);
			AppGlobals.memberRegistry.addMember(member);
		}
		new Thread("join " + roomJid) {
			@Override
			public void run() {
				// A previous MultiUserChat for the same room is left and replaced, so a rejoin
				// does not keep two.
				MultiUserChat old = getMucRooms(account).remove(roomJid);
				if (old != null && old.isJoined())
					old.leave();
				MultiUserChat muc = new MultiUserChat(connection, roomJid);
				// Listeners are added before join so occupant presences sent during the join reach
				// them.
				MucParticipantListener listener = new MucParticipantListener(account, roomJid);
				muc.addParticipantStatusListener(listener);
				muc.addParticipantListener(listener);
				// Stored before joining, so getMucRooms lists the room during and even after a
				// failed join; only getPendingJoins waits for success.
				getMucRooms(account).put(roomJid, muc);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MelodyService.this);
				DiscussionHistory history = new DiscussionHistory();
				// Zero stanzas asks the room for no history.
				history.setMaxStanzas(0);
				try {
					// Waits up to 10000 ms for the room's answer.
					muc.join(nick, password, history, 10000);
					muc.changeAvailabilityStatus(prefs.getString("currentStatus", ""),
							Presence.Mode.valueOf(prefs.getString("currentMode", Presence.Mode.available.name())));
					getPendingJoins(account).put(roomJid, new MediaItem(roomJid, nick, password));
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The room's affiliates of one kind (owner, admin, member or outcast), asked for in the muc#admin
	 * namespace. Smack 3.2.1's getOwners and getAdmins ask in muc#owner, which the server answers with
	 * the room's configuration form and no items; its own muc#admin query is private.
	 */
	@SuppressWarnings("unchecked")
	public Collection<Affiliate> getAffiliates(MultiUserChat chat, String affiliation) throws XMPPException {
		return (Collection<Affiliate>) callMuc(chat, "getAffiliatesByAdmin", new Class<?>[]{String.class}, affiliation);
	}

	/**
	 * Gives jid the affiliation in the room, in the muc#admin namespace. Smack 3.2.1's grantAdmin,
	 * revokeAdmin, grantOwnership and revokeOwnership send it in muc#owner, which the server refuses.
	 */
	public void changeAffiliation(MultiUserChat chat, String jid, String affiliation) throws XMPPException {
		// The third String argument is passed as null.
		callMuc(chat, "changeAffiliationByAdmin", new Class<?>[]{String.class, String.class, String.class}, jid, affiliation, null);
	}

	private static Object callMuc(MultiUserChat chat, String name, Class<?>[] types, Object... args) throws XMPPException {
		try {
			// getDeclaredMethod finds private methods declared on MultiUserChat itself, not
			// inherited ones.
			Method method = MultiUserChat.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(chat, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof XMPPException)
				throw (XMPPException) e.getCause();
			throw new XMPPException(e.getCause());
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible method also surfaces as an XMPPException.
			throw new XMPPException(e);
		}
	}

	/** Keeps the connection under key, with the AccountConnectionListener that watches it. */
	public void registerConnectionListener(String key, XMPPConnection connection) {
		// One listener per key; a put replaces the listener kept for that key.
		AccountConnectionListener listener = new AccountConnectionListener(key);
		connection.addConnectionListener(listener);
		connectionListeners.put(key, listener);
		connections.put(key, connection);
	}

	public AccountConnectionListener getConnectionListener(String account) {
		return connectionListeners.get(account);
	}

	public static SmileyPack getSmileyPack(Context context) {
		// Made once, with the context of the first caller; not synchronized.
		if (smileyPack == null)
			smileyPack = new SmileyPack(context);
		return smileyPack;
	}

	public AvatarFactory getAvatarFactory() {
		// Built with whichever object, started service or application-backed, calls first.
		if (avatarFactory == null)
			avatarFactory = new AvatarFactory(this);
		return avatarFactory;
	}

	/** No SIP server is configured here: the stand-in's manager takes calls from the incoming-call intent. */
	public SipManager getSipManager(String account) {
		// A new manager on each call; SipManager.newInstance returns null where the SIP API is not
		// supported.
		return SipManager.newInstance(this);
	}

	public void setAudioCall(SipAudioCall call) {
		audioCall = call;
	}

	/** The incoming call IncomingCallReceiver took last, or null. */
	public SipAudioCall getAudioCall() {
		return audioCall;
	}

	/** Sends a text with a receipt request and keeps it in the history. */
	public void sendChatMessage(ChatMessage chatMessage) {
		Message message = new Message(chatMessage.getMember().jid, Message.Type.chat);
		message.setPacketID(chatMessage.getId());
		message.setBody(chatMessage.getBody());
		message.addExtension(new DefaultPacketExtension("request", "urn:xmpp:receipts"));
		XMPPConnection connection = getConnection(currentAccount);
		// With no live connection, the status is set to none and the message is still saved;
		// otherwise the status is left as it was.
		if (connection == null || !connection.isConnected())
			chatMessage.setStatus(ChatMessage.MessageStatus.none);
		else
			connection.sendPacket(message);
		ChatHistory.saveMessage(chatMessage);
	}

	public void reconnectAll() {
		// disconnectAll keeps the entries but leaves them offline, so isOnline fails and
		// connectAccount logs each enabled account in again, storing the new connection over the
		// old.
		disconnectAll();
		connectAllAccounts();
	}
}
