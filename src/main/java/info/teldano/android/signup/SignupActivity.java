/*
 * Handles sign-up for a new chat account: it checks the entered name and passwords, opens a
 * connection to the chat server in the background, sends a registration request, and on success
 * stores the new account in the app's content provider, restarts the chat service and adds a
 * system account. Control passes from attemptSignup to ConnectTask, which stores its connection
 * under the key "tmp", then to registerAccount's worker thread, then back to the UI thread for the
 * result. The views and the spinner are static, so the static navigateToMain and showSignupError
 * methods can reach the most recently created screen.
 */
package info.teldano.android.signup;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.ButterKnife;

import java.util.HashMap;
import java.util.Map;

import info.teldano.R;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.nawrs.MainActivity;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.nawrs.rxsem;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.XMPPError;

/*
 * Activity that is started when the user chooses to sign up.
 * Upon successful registration, an account is added for the user, and the service is started.
 */

public class SignupActivity extends AccountAuthenticatorActivity {

    /**
     * Static so the static helpers below can change these views; each onCreate rebinds them to the
     * newest instance.
     */
    private static EditText nameInput;
    private static EditText passwordInput;
    private static EditText repasswordInput;
    private static Button signupButton;
    private static Button loginLinkButton;

    /**
     * Set in onCreate and used by navigateToMain to start the main screen and finish this one.
     */
    public static Activity activity ;


    /**
     * Captured once when the activity object is built; every task and thread here shares this one
     * service reference.
     */
    private MelodyService melodyService = MelodyService.getInstance();
    private RelativeLayout layout;
    /**
     * Spinner drawn inside the sign-up button; start and stop calls on it show or hide progress.
     */
    private static com.github.ybq.android.spinkit.style.Circle  progressDrawable;
    /*
     * When account created and added, start MainActivity with newly created
 * account.
 */
public static void navigateToMain(Context context,String msg) {
    // Stops the spinner and shows the given message, then after 600 ms opens MainActivity through
    // the static activity reference and finishes that screen.
    progressDrawable.stop();
    signupButton.setText(msg);


    // A Handler built without a looper binds to the calling thread's looper, so this method must
    // be called on a thread that has one, such as the UI thread.
    Handler handler= new Handler();
    final Runnable r = new Runnable() {
        public void run() {
            // Start new Intent
            Intent intent = new Intent(activity, MainActivity.class);
            activity.startActivity(intent);
            activity.finish();


        }
        };

        handler.postDelayed(r, 600);






}


    public static void showSignupError(Context context,String msg) {

        // Any message containing "401" is swapped for a fixed localized message before it is
        // shown.
        progressDrawable.stop();
        if(msg.contains("401")) msg ="كلمة المرور غير صحيحة";
        signupButton.setText(msg);
        // The button shows the error for 1400 ms and then goes back to its default label.
        Handler handler = new Handler();

        final Runnable r = new Runnable() {
            public void run() {
                signupButton.setText("تسجيل الحساب");
            }
        };
        handler.postDelayed(r, 1400);

        // Reports the failure to the service using whatever is currently typed in the name field.
        MelodyService melodyService = MelodyService.getInstance();
        melodyService.onLoginFailed(nameInput.getText().toString());
    }

    /**
     * Checks run in order and stop at the first failure, which puts an error on its field and
     * returns; for example "ab" fails the length check, and "a b" passes length and symbols but
     * fails the space check.
     */
    public void attemptSignup() {
        String username = nameInput.getText().toString();
        String password = passwordInput.getText().toString();
      String repassword = repasswordInput.getText().toString();


      if(username.isEmpty() || username.length() < 3 ){
          nameInput.setError("اسم الحساب قصير جداً الحد الادنى 3");
           return;
      }

       if (username.contains("@") || username.contains("^") || username.contains("&") || username.contains("%") || username.contains("$")) {
          nameInput.setError("لا تستخدم رموز غريبة");
           return;
          }

        if (username.contains(" ")) {
            nameInput.setError("يجب الا يحتوي الحساب على اي فراغ");
            return;
        }else{
            nameInput.setError(null);
        }



      // Passwords of 3 characters or fewer are rejected, so "abc" fails and "abcd" passes.
      if(password.isEmpty() || password.length() < 4){
          passwordInput.setError("كلمة المرور يجب ان تكون اكبر من 3 احرف");
          return;
      }
      if(!password.equals(repassword)){

          repasswordInput.setError("كلمتي المرور غير متطابقة");
          return;
      }
        // Password errors are cleared only once both password checks pass, so an earlier error
        // stays until then.
        passwordInput.setError(null);
        repasswordInput.setError(null);

          // Hides the soft keyboard for the name and password fields before the network work
          // begins.
          InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0, null);

        InputMethodManager imm22 = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm22.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0, null);

        // execute runs onPreExecute on this thread before it returns, so the button label changes
        // before the spinner starts.
        new ConnectTask(username,password).execute();
        progressDrawable.start();
}

    /**
     * Records the signed-up account with the service and the system AccountManager, then updates
     * the button label.
     */
    private class AddAccountTask extends AsyncTask<String, Void, Void> {
        private String accountName;

        public AddAccountTask(String accountName) {
            this.accountName = accountName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            signupButton.setText("جاري الاتصال بالحساب...");
        }

        @Override
        protected Void doInBackground(String... params) {

            // The service is told about the account before the system account is added, so it
            // happens even if AccountManager throws.
            melodyService.saveAccount(accountName);
            try {
                Account account = new Account(accountName, getString(R.string.app_name));
                AccountManager accountManager = AccountManager.get(SignupActivity.this);
                // addAccountExplicitly returns false when the account is not added, and in that
                // case no result is sent back.
                boolean created = accountManager.addAccountExplicitly(account, null, null);
                Bundle extras = getIntent().getExtras();
                // A result goes to the authenticator response only when the intent carries extras,
                // the account was created, and a response object is present.
                if (extras != null) {
                    if (created) {


                        AccountAuthenticatorResponse response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                        //Set the account authentication response as the result
                        Bundle result = new Bundle();
                        result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
                        result.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.app_name));
                        if (response != null) {
                            response.onResult(result);
                           }
                    }
                }
            } catch (SecurityException se) {
                // A SecurityException from AccountManager is only logged, and the task still
                // reaches onPostExecute.
                se.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Only the label changes here; moving on to the main screen is left to navigateToMain.
            signupButton.setText("جاري تحميل معلومات اتصالك");



        }
    }


    /**
     * Opens the server connection off the UI thread, then on completion starts registration with
     * the entered credentials.
     */
    private class ConnectTask extends AsyncTask<String, Void, Void> {
        private String username, password;

        public ConnectTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            signupButton.setText("جاري الاتصال بالخادم");
        }

        @Override
        protected Void doInBackground(String... params) {
            XMPPConnection connection = new XMPPConnection("chat.example");

            // If connect fails, the toast and the button reset run on the UI thread, but
            // onPostExecute still runs and registration then finds no connected socket.
            try {
                connection.connect();
            } catch (XMPPException xe) {
                xe.printStackTrace();
                // The toast, the spinner and the handler need the UI thread's looper.
                SignupActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(SignupActivity.this,"تعذر الاتصال حاليا حاول في وقت لاحق",Toast.LENGTH_LONG).show();
                        progressDrawable.stop();
                        Handler handler = new Handler();
                        final Runnable r = new Runnable() {
                            public void run() {
                                signupButton.setText("تسجيل الحساب");

                            }
                        };
                        handler.postDelayed(r, 1400);
                    }
                });
            }
            // This runs even when connect() threw, so "tmp" always holds this connection object;
            // registerAccount sends only on a connected one.
            MelodyService.getInstance().putConnection("tmp", connection);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            signupButton.setText("جاري انشاء الحساب...");
            // Runs on the UI thread after doInBackground, by which point the "tmp" connection has
            // been stored.
            registerAccount(username, password);
        }
    }

    /*
     * Given a username and password submitted by the user, attempt to register the
 * account over the temporary connection.
 */
    public void registerAccount(final String username, final String password) {


        // The request and the wait for the reply run on this thread; the reply is handled, and
        // the database written, on the UI thread.
        Thread registerThread = new Thread() {
            @Override
            public void run() {

                // The current time in milliseconds becomes the packet ID, so the reply can be
                // matched to this request.
                String id = System.currentTimeMillis() + "";
                Registration reg = new Registration();
                reg.setPacketID(id);
                // A set-type IQ sent to the server carries the username and password as
                // registration attributes.
                reg.setType(IQ.Type.SET);
                reg.setTo("chat.example");
                // Values are escaped so they cannot break the XML of the stanza
                Map<String, String> data = new HashMap<String, String>();
                data.put("username", TextUtils.htmlEncode(username));
                data.put("password", TextUtils.htmlEncode(password));
                reg.setAttributes(data);

                XMPPConnection connection = melodyService.getConnection("tmp");
                IQ reply = null;
                if (connection != null && connection.isConnected()) {

                    // The collector is created before sending, so a reply that arrives at once is
                    // still caught; it only accepts packets with the same ID.
                    PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(id));

                    connection.sendPacket(reg);

                    // Waits up to 5000 ms; if no matching packet arrives in that time, reply stays
                    // null.
                    reply = (IQ) collector.nextResult(5000);
                }
                final IQ result = reply;

                SignupActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                            // A non-null reply with no error counts as success; a reply that
                            // carries an error shows that error on the button.
                            if (result!= null) {

                                XMPPError error = result.getError();


                                if (error != null) {

                                    int code = error.getCode();

                                    String condition = error.getCondition();

                                    String msg = error.getMessage();
                                    // Code 409 means the name is already taken, and its text is
                                    // replaced with a fixed localized message.
                                    if(code == 409) msg = "هذا الأسم مسجل مسبقا قم بتسجيل باسم مختلف";





                                    progressDrawable.stop();
                                    signupButton.setText(msg);
                                    Handler handler = new Handler();

                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            signupButton.setText("تسجيل الحساب");

                                        }
                                    };
                                    handler.postDelayed(r, 1400);


                                    // Leaves the UI runnable so no account data is written after
                                    // an error.
                                    return;

                                }

                                // Removes rows flagged enabled='1' and every user row, so the
                                // inserted account becomes the enabled one.
                                getContentResolver().delete(MelodyProvider.accountUri, "enabled = '1'", null);
                                getContentResolver().delete(MelodyProvider.usersUri, null, null);
                                ContentValues values = new ContentValues();
                                // The JID is built from the raw username, while the request sent
                                // earlier used the HTML-escaped form.
                                values.put("jid", username + "@chat.example");
                                values.put("password", password);
                                values.put("resource", "new");
                                values.put("server", "chat.example");
                                values.put("port", 5222);
                                values.put("enabled", "1");
                                values.put("tls", "1");
                                values.put("sasl", "1");
                                values.put("compression", "0");
                                values.put("nick", "");
                                getContentResolver().insert(MelodyProvider.accountUri, values);

                                // The service's connections are dropped, the service is stopped
                                // and started, and then told to connect all accounts, which now
                                // include the new row.
                                if (melodyService.isConnected()) {
                                    melodyService.disconnectAll();
                                } else {
                                    melodyService.closeConnection();
                                }
                                SignupActivity.this.stopService(new Intent(SignupActivity.this, MelodyService.class));
                                SignupActivity.this.startService(new Intent(SignupActivity.this, MelodyService.class));
                                melodyService.toastMode = 2;
                                melodyService.connectAllAccounts();
                                // Given the full JID, so the system account and the service's
                                // saved account use the username plus server form.
                                new AddAccountTask(username + "@chat.example").execute();
                                return;
                            }

                        // Reached when there is no connected "tmp" connection or no reply arrived in
                        // time.
                        progressDrawable.stop();
                        signupButton.setText("تسجيل الحساب");


                    }
                });


            }


        };
        registerThread.start();

    }

    /**
     * Hides the soft keyboard using the given view's window token.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_signup);
    // Binds annotated fields; the views used here are also looked up by ID below.
    ButterKnife.bind(this);


    layout = (RelativeLayout) findViewById(R.id.relativeLayout);

    // Stores this instance for the static navigateToMain.
    activity = this;

    nameInput = (EditText) findViewById(R.id.input_name);
    passwordInput = (EditText) findViewById(R.id.input_password);
    repasswordInput = (EditText) findViewById(R.id.input_repassword);
    signupButton = (Button) findViewById(R.id.btn_signup);
    loginLinkButton = (Button) findViewById(R.id.link_login);
    // Caps the name at 100 characters when it is typed or pasted.
    InputFilter[] inputFilters = {new InputFilter.LengthFilter(100)};
    nameInput.setFilters(inputFilters);
    nameInput.setLineSpacing(2.0f, 1.0f);

    ImageView logoImage = (ImageView) findViewById(R.id.imgLogo);
    Animation zoomOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
            R.anim.zoom_out_animation);
    logoImage.startAnimation(zoomOutAnimation);
    Animation animZoomIn = AnimationUtils.loadAnimation(this, R.anim.okbutton);

    AnimationUtils.loadAnimation(this, R.anim.in_top2);
    AnimationUtils.loadAnimation(this, R.anim.in_top);

    // The same Animation object runs on both the login link and the sign-up button.
    Animation textAnim = animZoomIn;

    Animation textDAnim = AnimationUtils.loadAnimation(this, R.anim.out_bottom);

    loginLinkButton.startAnimation(textAnim);

    // Implement the accounts action when user touches the sign up button.
    signupButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            attemptSignup();
        }
    });

    progressDrawable = new com.github.ybq.android.spinkit.style.Circle();
    // setCompoundDrawables draws a drawable at its own bounds, so without this 100×100 box the
    // spinner would not appear on the button.
    progressDrawable.setBounds(0, 0, 100, 100);

    progressDrawable.setColor(Color.WHITE);

    signupButton.setCompoundDrawables(null, null, progressDrawable, null);



    // Implementation for login action when user touches the login link.
    loginLinkButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Switches to the login screen, finishes this one, and swaps in the slide transition.
            Intent intent = new Intent(getApplicationContext(), rxsem.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    });

    signupButton.startAnimation(textAnim);



    // The whole layout runs the out_bottom animation at startup.
    layout.startAnimation(textDAnim);

    // Hides any soft keyboard shown for the name or password field when the screen opens.
    InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0, null);

    InputMethodManager imm2 = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
    imm2.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0, null);
}
}
