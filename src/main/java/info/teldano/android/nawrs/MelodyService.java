package info.teldano.android.nawrs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.signup.SignupActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The app's XMPP service: one connection per enabled account row of MelodyProvider, kept under
 * the account's bare jid ("tmp" is the registration connection). Screens reach it through
 * getInstance() before it is started, so every piece of state is static and the early instance
 * has the application as its context.
 */
public class MelodyService extends Service {
	public static String currentAccount = "";
	public static String account = "";
	public static String accountJid = "";
	/** Who hears the login outcome: 0 WelcomeActivity, 1 rxsem, 2 SignupActivity. */
	public static int toastMode = 0;

	public static boolean suspended = false;
	public static Presence ownPresence;
	public static Map<String, XMPPConnection> connections = new ConcurrentHashMap<String, XMPPConnection>();

	private static final Hashtable<String, Bitmap> avatars = new Hashtable<String, Bitmap>();
	private static final Hashtable<String, Bitmap> thumbnails = new Hashtable<String, Bitmap>();
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());
	private static final List<String> connecting = new ArrayList<String>();
	private static MelodyService instance;

	/** Gives the screens an instance, on the application, before the service is started. */
	public static void setAppContext(Context context) {
		instance = new MelodyService();
		instance.attachBaseContext(context);
	}

	public static MelodyService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!hasAuthenticatedConnection())
			connectAllAccounts();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		disconnectAll();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void postToUi(Runnable runnable) {
		uiHandler.post(runnable);
	}

	public XMPPConnection getConnection(String account) {
		return account == null ? null : connections.get(account);
	}

	public void putConnection(String key, XMPPConnection connection) {
		connections.put(key, connection);
	}

	/** The logged-in account connections, without "tmp". */
	public Collection<XMPPConnection> getConnections() {
		List<XMPPConnection> result = new ArrayList<XMPPConnection>();
		for (Map.Entry<String, XMPPConnection> entry : connections.entrySet())
			if (!"tmp".equals(entry.getKey()) && entry.getValue().isAuthenticated())
				result.add(entry.getValue());
		return result;
	}

	public boolean hasAuthenticatedConnection() {
		return !getConnections().isEmpty();
	}

	public boolean isConnected() {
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

	/** Same as connectAllAccounts. */
	public void connect() {
		connectAllAccounts();
	}

	/** Logs in, off the UI thread, every enabled account row that has no connection yet. */
	public void connectAllAccounts() {
		Cursor cursor = getContentResolver().query(MelodyProvider.accountUri, null, "enabled = '1'", null, null);
		if (cursor == null)
			return;
		while (cursor.moveToNext())
			connectAccount(cursor.getString(cursor.getColumnIndex("jid")));
		cursor.close();
	}

	public void connectAccount(final String jid) {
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
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}
		String password = cursor.getString(cursor.getColumnIndex("password"));
		String resource = cursor.getString(cursor.getColumnIndex("resource"));
		ConnectionConfiguration config = new ConnectionConfiguration(cursor.getString(cursor.getColumnIndex("server")),
				cursor.getInt(cursor.getColumnIndex("port")), StringUtils.parseServer(jid));
		config.setSecurityMode("1".equals(cursor.getString(cursor.getColumnIndex("tls")))
				? ConnectionConfiguration.SecurityMode.enabled : ConnectionConfiguration.SecurityMode.disabled);
		config.setSASLAuthenticationEnabled("1".equals(cursor.getString(cursor.getColumnIndex("sasl"))));
		config.setCompressionEnabled("1".equals(cursor.getString(cursor.getColumnIndex("compression"))));
		cursor.close();

		final XMPPConnection connection = new XMPPConnection(config);
		try {
			connection.connect();
			connection.login(StringUtils.parseName(jid), password, resource);
		} catch (XMPPException e) {
			connection.disconnect();
			final String error = e.getXMPPError() != null ? e.getXMPPError().toString() : String.valueOf(e.getMessage());
			postToUi(new Runnable() {
				@Override
				public void run() {
					if (toastMode == 2)
						SignupActivity.showSignupError(MelodyService.this, error);
					else if (toastMode == 0)
						WelcomeActivity.showErrorMessage(jid, error);
				}
			});
			return;
		}
		connections.put(jid, connection);
		saveAccount(jid);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		broadcastPresence(prefs.getString("currentStatus", ""), prefs.getString("currentMode", Presence.Mode.available.name()), 0);
		postToUi(new Runnable() {
			@Override
			public void run() {
				String msg = "تم الاتصال بنجاح";
				if (toastMode == 2)
					SignupActivity.navigateToMain(MelodyService.this, msg);
				else if (toastMode == 0)
					WelcomeActivity.setButtonLabel(MelodyService.this, msg);
			}
		});
	}

	public void disconnectAccount(String jid) {
		XMPPConnection connection = connections.remove(jid);
		if (connection != null && connection.isConnected())
			connection.disconnect();
	}

	public void disconnectAll() {
		for (String key : new ArrayList<String>(connections.keySet()))
			disconnectAccount(key);
	}

	/** Same as disconnectAll. */
	public void disconnect() {
		disconnectAll();
	}

	/** Closes and drops the "tmp" registration connection. */
	public void closeConnection() {
		disconnectAccount("tmp");
	}

	/** After a failed login from the sign-up screen, which knows only the account's user name. */
	public void onLoginFailed(String userName) {
		for (String key : new ArrayList<String>(connections.keySet()))
			if (key.equals(userName) || StringUtils.parseName(key).equals(userName))
				disconnectAccount(key);
		toastMode = 0;
	}
}
