/*
 * Runs the sign-in screen of the chat app. It checks a typed account and password and saves them
 * as the enabled row in the MelodyProvider account table. On a first sign-in it also adds a system
 * account, then asks MelodyService to connect. The public static showMessageAndOpenMain and
 * showLoginError update this screen from outside, so the buttons, the jid field and the activity
 * sit in static fields that onCreate must fill first. Back navigation opens the main screen when
 * an enabled account exists and the signup screen when none does.
 */
package info.teldano.android.nawrs;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daasuu.library.Container;
import com.dd.CircularProgressButton;

import info.teldano.R;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.ThemeColors;
import info.teldano.android.signup.SignupActivity;

import java.security.MessageDigest;
import java.util.Timer;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Extends AccountAuthenticatorActivity so that a sign-in begun from the system account settings
 * can get its AccountAuthenticatorResponse answered.
 */
public class rxsem extends AccountAuthenticatorActivity {
	private static Timer timer = new Timer();
	private Container helper = new Container();
	/**
	 * Static so the static status methods can reach it, which means it refers to the view of
	 * whichever instance ran onCreate last.
	 */
	static CircularProgressButton loginButton;
	private RelativeLayout rootLayout;
	ImageView logoImage;
	private EditText passwordInput;
	private Button registerButton;
	private static EditText jidInput;
	private static ProgressBar progressBar;
	private static Button statusButton;
	/**
	 * Hashes the platform-default bytes of message and writes each digest byte as unpadded hex.
	 * Byte 0x0A becomes "a" and 0xFF becomes "ff", so the 16-byte digest gives 16 to 32
	 * characters. Any failure returns an empty string.
	 */
	public static String md5Hex(String message) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] b = md.digest(message.getBytes());
			int size = b.length;
			StringBuffer h = new StringBuffer();
			for (int i = 0; i < size; i++) {
				h.append(Integer.toHexString(b[i] & 255));
			}
			return h.toString();
		} catch (Throwable th) {
		}
		return "";
	}
	public static void showStatus(final Context context, final String status) {
	}
	/**
	 * Needs a thread with a Looper, since new Handler() binds to the caller's thread. After 400 ms
	 * the login button is swapped for the status button showing status. After 600 ms MainActivity
	 * opens with CLEAR_TOP and the stored activity finishes, so the message is visible briefly.
	 */
	public static void showMessageAndOpenMain(final Context context, final String status) {
		loginButton.setProgress(0);
		loginButton.setText("");
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				loginButton.setVisibility(View.GONE);
				statusButton.setVisibility(View.VISIBLE);
				statusButton.setText(status);
				
			}
		}, 400);
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				activity.startActivity(new Intent(activity, MainActivity.class).addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP));
				activity.finish();
			}
		}, 600);
	}
	/**
	 * Shows a failure on the status button, then restores its sign-in label, and drops the service
	 * connection for the jid currently typed.
	 */
	public static void showLoginError(final Context context, final String status) {
		String errStatus = status;
		// A status such as "SASL 401 not-authorized" contains "401", so it is shown as the
		// localized wrong-password text. Any other status is shown unchanged.
		if (status.contains("401"))
			errStatus = "كلمة المرور غير صحيحة";
		final String shownStatus = errStatus;
		
		loginButton.setProgress(0);
		loginButton.setText("");
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				loginButton.setVisibility(View.GONE);
				statusButton.setVisibility(View.VISIBLE);
				statusButton.setText(shownStatus);
				
			}
		}, 400);
		// Fires 1000 ms after the error text appears, putting the button back to its normal
		// sign-in label so the user can tap it to retry.
		h.postDelayed(new Runnable() {
			public void run() {
				statusButton.setText("تسجيل الدخول");
				
			}
		}, 1400);
		// Runs at once, before either delayed UI update, using the field's text at the moment of
		// the call.
		MelodyService.getInstance().disconnectAccount(jidInput.getText().toString());
	} 
	/**
	 * Joins the second column of every enabled account row into one string. Callers only test its
	 * length, to ask whether any enabled account exists: below 2 in attemptLogin and above 5 in
	 * onResume.
	 */
	public String getEnabledJids() {
		Cursor c = getContentResolver().query(MelodyProvider.accountUri, null, "enabled = '1'", null,
			null);
		StringBuffer out = new StringBuffer();
		while (c.moveToNext()) {
			out.append(c.getString(1));
		}
		c.close();
		return out.toString();
	}
	/**
	 * Starts MelodyService, validates the fields, then writes the account row in one of three
	 * ways. Where no enabled account existed and the jid is new, it also adds a system account.
	 * Finally it hides the keyboard and connects. If validation fails, it only sets a field error
	 * and recolours that field's hint.
	 */
	public void attemptLogin() {
		MelodyService service = MelodyService.getInstance();
		Intent intent = new Intent(this, MelodyService.class);
		startService(intent);
		String enabledJids = getEnabledJids();
		String jid = jidInput.getText().toString();
		final String password = passwordInput.getText().toString();
		// Caps both fields at 100 characters for later typing. The filters are set on each
		// attempt, after the text has already been read.
		InputFilter lengthFilter = new InputFilter.LengthFilter(100);
		jidInput.setFilters(new InputFilter[] {lengthFilter});
		passwordInput.setFilters(new InputFilter[] {lengthFilter});
		jidInput.setLineSpacing(2, 1);
		passwordInput.setLineSpacing(2, 1);
		EditText focusView = null;
		// Checks the jid first, so an empty password is only reported once the jid has at least
		// two characters.
		if (jid.length() < 2) {
			jidInput.setError("رجاء اضف حسابك");
			focusView = jidInput; 
		} else if (password.length() < 1) {
			passwordInput.setError("ادخل كلمة المرور");
			focusView = passwordInput;
		} else {
			// Input "user" has no "@", so the fixed server domain is appended both to the field
			// and to jid. A jid whose domain is different fails the check that follows and only
			// shows a toast.
			if (!jid.contains("@")){
			jidInput.append("@chat.example");	
			jid += "@chat.example";
		}
		if (!(jid.contains("chat.example"))) {
		Toast.makeText(this, "ادخلت حساب خاطئ", Toast.LENGTH_LONG).show();
		} else {
			// Progress 50 with indeterminate mode on shows the spinner. The check stops a second
			// tap from resetting a spinner that is already running.
			if (loginButton.getProgress() == 0) {
				loginButton.setVisibility(View.VISIBLE);
				statusButton.setVisibility(View.GONE);
				loginButton.setProgress(50);
			}
		ContentValues values = new ContentValues();
		values.put("jid", jid);
		values.put("password", password);
		// The resource combines a fixed client tag with deviceId, so onCreate must have set
		// deviceId first.
		values.put("resource", "ChatApp_4.4.5_" + deviceId);
		values.put("server", "chat.example");
		values.put("port", 5222);
		values.put("enabled", "1");
		values.put("tls", "1");
		values.put("sasl", "1");
		values.put("compression", "1");
		values.put("nick", "");
		// Fewer than two characters means no enabled account row exists.
		if (enabledJids.length() < 2) {
			Cursor cur = getContentResolver().query(MelodyProvider.accountUri, null,
				"jid = ?", new String[] {jid}, null);
			// The jid is not stored yet: insert it, connect it directly, and register it with
			// AccountManager under the app-name type.
			if ((cur == null) || (cur.getCount() == 0)) {
				if (cur != null)
					cur.close();
				getContentResolver().insert(MelodyProvider.accountUri, values);
				MelodyService.getInstance().connectAccount(jid);
				MelodyService.toastMode = 1;
				Account account = new Account(jid, getString(R.string.app_name));
				AccountManager am = AccountManager.get(this);
				
				// addAccountExplicitly returns false when the account already exists, and then no
				// authenticator result is sent.
				final boolean createdAccount = am.addAccountExplicitly(account, null, null);
				final Bundle extras = getIntent().getExtras();
				
				if ((extras != null) && (createdAccount == true)) {
					AccountAuthenticatorResponse response = extras.getParcelable("accountAuthenticatorResponse");
					Bundle result = new Bundle();
					result.putString("authAccount", jid);
					result.putString("accountType", getString(R.string.app_name));
					if (response != null) {
						response.onResult(result);
					}
				}
			} else {
				// The jid is already stored but not enabled. The user table and every enabled row
				// are cleared before the row is written again.
				cur.close();
			getContentResolver().delete(MelodyProvider.usersUri, null, null);
			getContentResolver().delete(MelodyProvider.accountUri, "enabled = '1'", null);
				getContentResolver().insert(MelodyProvider.accountUri, values);
			}
		} else {
			// An enabled account exists. Users, rooms and templates are wiped only when a
			// different jid signs in, and a re-login with the same jid keeps them. The enabled row
			// is always replaced.
			if (!enabledJids.equals(jid)) {
				getContentResolver().delete(MelodyProvider.usersUri, null, null);
				getContentResolver().delete(MelodyProvider.roomxUri, null, null);
				getContentResolver().delete(MelodyProvider.templateUri, null, null);
			}
			getContentResolver().delete(MelodyProvider.accountUri, "enabled = '1'", null);
			getContentResolver().insert(MelodyProvider.accountUri, values);
		}

		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
		
		.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0, null);
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
		
		.hideSoftInputFromWindow(jidInput.getWindowToken(), 0, null);
		MelodyService.toastMode = 1;
		// Reconnects everything when a session is already authenticated, otherwise makes a fresh
		// connection for each account.
		if (service.hasAuthenticatedConnection()) {
			service.reconnectAll();
		} else {
		    service.connectAllAccounts();
		}
			}
		}
		// Set only when validation failed, so a successful attempt leaves the hints unchanged.
		if (focusView != null) {
			focusView.setHintTextColor(Color.parseColor("#110F10"));
		}
	}
	private static MelodyService melodyService;
	public static String deviceId;
	public static Activity activity;
	/**
	 * Starts the registration connection against the fixed server domain.
	 */
	public void nawrs3(View view) {
		new XmppConnectTask("chat.example").execute();		
	}
	// Connects to the server and opens the in-band registration form.
	private class XmppConnectTask extends AsyncTask<String, Void, Void> {
		
		
		private String serverHost;

		public XmppConnectTask(String serverHost) {
			this.serverHost = serverHost;
		}
		/**
		 * Runs on the worker thread through doInBackground. A failed connect shows a toast through
		 * runOnUiThread and stops.
		 */
		protected Void connectInBackground(String... params) {
			XMPPConnection connection = new XMPPConnection(serverHost);
			try {
				connection.connect();
			} catch (XMPPException e) {
				rxsem.this.runOnUiThread(new Runnable() {

				    public void run() {
				        Toast.makeText(rxsem.this, "لا يمكن الاتصال بلخادم حاليا", Toast.LENGTH_LONG).show();
				    }
				});
				return null;
			}
			// The open connection is handed to the service under the key "tmp", which
			// DataFormActivity receives as its "account" extra. The "regnew" extra asks it for a
			// new-account form.
			MelodyService.getInstance().registerConnectionListener("tmp", connection);
			Intent intent = new Intent(rxsem.this, DataFormActivity.class);
			intent.putExtra("account", "tmp");
			intent.putExtra("regnew", true);
			intent.putExtra("jid", serverHost);
			// Request code 10 identifies this result, but this class does not override
			// onActivityResult.
			startActivityForResult(intent, 10);
			return null;
		}

		protected void handleResult(Void result) {
			super.onPostExecute(result);						
		}

		@Override
		protected Void doInBackground(String... params) {
			return connectInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	/**
	 * Before going on, queries for an enabled account: with one it reopens MainActivity with
	 * CLEAR_TOP, and with none it opens signup and finishes this screen.
	 */
	@Override
	public void onBackPressed () {
		super.onBackPressed();
        	overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
		Cursor cursor = getContentResolver().query(MelodyProvider.accountUri, null,
				"enabled = '1'", null, null);
		if (((cursor != null) && (cursor.getCount() >= 1))) {
			cursor.close();
	              Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent.addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));
		} else {
			cursor.close();
			Intent i = new Intent(getApplicationContext(),
					   SignupActivity.class);
				startActivityForResult(i, 0);
				rxsem.this.finish();

				   overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		
	}
	/**
	 * Sets the shared statics first: the service instance, the 8-character deviceId, and activity.
	 * It then binds the views, the two button handlers and the entrance animations.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		melodyService = MelodyService.getInstance();
		// The secure Android ID is hashed and cut to its first 8 hex characters. md5Hex always
		// gives at least 16 characters when it succeeds.
		deviceId = md5Hex(Settings.Secure.getString(getContentResolver(), "android_id"))
			.substring(0, 8);
		activity = this;
		boolean darkTheme = !ThemeColors.lightTheme;
		setTheme(R.style.AppTheme);
		setContentView(R.layout.account);
		
		final AlphaAnimation inAnimation = new AlphaAnimation(0.2f, 1.0f);
		inAnimation.setDuration(5000);
		inAnimation.setRepeatCount(Animation.INFINITE);
		inAnimation.setFillAfter(true);
		final Animation outAnimation = AnimationUtils.loadAnimation(this,
					R.anim.out_bottom);
			final Animation inAnimation2 = AnimationUtils.loadAnimation(this,
					R.anim.in_top2);

		rootLayout = (RelativeLayout) findViewById(R.id.hh);
		logoImage = (ImageView) findViewById(R.id.imgLogo);
		statusButton = (Button) findViewById(R.id.account_ok);
		registerButton = (Button) findViewById(R.id.reg);
		jidInput = (EditText) findViewById(R.id.account_jid);
		passwordInput = (EditText) findViewById(R.id.account_password);
		loginButton = (CircularProgressButton) findViewById(R.id.login);
		loginButton.setIndeterminateProgressMode(true); 
		// The status button is the control that actually calls attemptLogin.
		statusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
		// Cycles the login button by its progress value. At 0 it starts the spinner, and at 100 it
		// resets and shows "ok" on the status button. Any other value, such as the running 50,
		// jumps to 100 and shows the sign-in label again.
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loginButton.getProgress() == 0) {
					loginButton.setVisibility(View.VISIBLE);
					statusButton.setVisibility(View.GONE);
					loginButton.setProgress(50);
				} else if (loginButton.getProgress() == 100) {
					loginButton.setProgress(0);
					loginButton.setVisibility(View.GONE);
					statusButton.setVisibility(View.VISIBLE);
					statusButton.setText("ok");
				} else {
					loginButton.setProgress(100);
					loginButton.setVisibility(View.GONE);
					statusButton.setVisibility(View.VISIBLE);
					statusButton.setText("تسجيل الدخول");
				}
			}
		});
		
		// Runs the entrance animations through the service's postToUi rather than inline in
		// onCreate. The logo fades forever because inAnimation repeats infinitely. One loaded
		// outAnimation instance serves both buttons.
		melodyService.postToUi(new Runnable() {
			
			@Override
			public void run() {
				rootLayout.startAnimation(inAnimation2);
				logoImage.startAnimation(inAnimation);
				statusButton.startAnimation(outAnimation);
				registerButton.startAnimation(outAnimation);

			}
		});
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
				   SignupActivity.class);
				startActivity(i);
				   rxsem.this.finish();

				   overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 getMenuInflater().inflate(R.menu.back, menu);		
		 return true;
	}
	
	/**
	 * The menu back item and the home button route the same way as onBackPressed: to MainActivity
	 * when an enabled account row exists, otherwise to signup after finishing this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
		case R.id.back:
			Cursor c = getContentResolver().query(MelodyProvider.accountUri, null,
					"enabled = '1'", null, null);
			 if (((c != null) && (c.getCount() >= 1))) {
				c.close();
                              Intent intent = new Intent(this, MainActivity.class);
			      startActivity(intent.addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP));
			      return true;
			 }
			if (c != null)
				c.close();
			Intent i = new Intent(getApplicationContext(),
                           SignupActivity.class);
			startActivityForResult(i, 0);
			rxsem.this.finish();

			   overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			return true;
		
		case android.R.id.home:
			c = getContentResolver().query(MelodyProvider.accountUri, null,
					"enabled = '1'", null, null);
			 if (((c != null) && (c.getCount() >= 1))) {
				c.close();
                      Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent.addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));
			} else{
				if (c != null)
					c.close();
				 i = new Intent(getApplicationContext(),
							   SignupActivity.class);
				startActivityForResult(i, 0);
				rxsem.this.finish();

				   overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
			return true;
		 default:
			 return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * When the enabled-jid string is longer than 5 characters, it fills both fields from the first
	 * enabled row's jid and password columns, so a returning user can sign in again. It also
	 * refreshes the cached service instance.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (getEnabledJids().length()>5){
			this.setTitle("diiitttt");
			String jid = "";
			String pass = "";
			Cursor cur = getContentResolver().query(MelodyProvider.accountUri, null, "enabled = '1'", null, null);
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
			        jid = cur.getString(cur.getColumnIndex("jid"));
				pass = cur.getString(cur.getColumnIndex("password"));
			}
			cur.close();
			jidInput.setText(jid);
			passwordInput.setText(pass);
		}
		melodyService = MelodyService.getInstance();
	}

	
}
