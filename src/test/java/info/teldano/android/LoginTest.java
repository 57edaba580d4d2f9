/*
 * Exercises the login screen end to end under Robolectric against a live XMPP account that
 * AppDriver.peer() opens. The loginScreen helper walks launcher, sign-up screen and login link,
 * and asserts that the result is rxsem. logIn then fills the two fields and presses the ok button.
 * Each test checks the outcome asynchronously through the service's online state, the next started
 * activity, the accounts table or the button's text. The @After method closes the app's
 * connections and the peer so that no session outlives its test.
 */
package info.teldano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;

import info.teldano.R;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.nawrs.MainActivity;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.nawrs.rxsem;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logging in from the login screen (rxsem), reached from the sign-up screen's login link. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Assigned at the start of each test; it stays null if AppDriver.peer() throws, which is why
     * disconnect checks it.
     */
    private XMPPConnection peer;

    @After
    public void disconnect() {
        MelodyService.getInstance().disconnectAll();
        if (peer != null)
            peer.disconnect();
    }

    /** The login screen as the user reaches it: launcher, sign-up screen, "login" link. */
    static Activity loginScreen() throws Exception {
        // A fresh Robolectric app has no enabled account, so the launcher routes to the sign-up
        // screen first.
        Activity signup = AppDriver.follow(AppDriver.launch());
        signup.findViewById(R.id.link_login).performClick();
        Activity login = AppDriver.follow(signup);
        // Failing here on a changed link target is clearer than failing later on a missing field
        // in logIn.
        assertEquals(rxsem.class, login.getClass());
        return login;
    }

    /**
     * The activity must be the rxsem screen; the click only starts the login, so callers wait for
     * its effects.
     */
    static void logIn(Activity login, String jid, String password) {
        ((EditText) login.findViewById(R.id.account_jid)).setText(jid);
        ((EditText) login.findViewById(R.id.account_password)).setText(password);
        login.findViewById(R.id.account_ok).performClick();
    }

    @Test
    public void bareNameLogsInSavesTheAccountAndOpensMain() throws Exception {
        peer = AppDriver.peer();
        // parseBareAddress drops the resource, so "user@host/res" becomes "user@host".
        final String jid = org.jivesoftware.smack.util.StringUtils.parseBareAddress(peer.getUser());
        final Activity login = loginScreen();
        logIn(login, org.jivesoftware.smack.util.StringUtils.parseName(jid), "secret1");
        AppDriver.waitFor(() -> MelodyService.getInstance().isOnline(jid));
        AppDriver.waitFor(() -> {
            // getNextStartedActivity removes the intent it returns, so the condition keeps
            // draining started activities until one is MainActivity.
            Intent next = shadowOf(login).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MelodyProvider.accountUri, null, "enabled = '1'", null, null);
        assertTrue(c.moveToFirst());
        assertEquals(jid, c.getString(c.getColumnIndex("jid")));
        // Exactly one enabled row, so logging in did not store the account twice.
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void wrongPasswordShowsTheMessage() throws Exception {
        peer = AppDriver.peer();
        String jid = org.jivesoftware.smack.util.StringUtils.parseBareAddress(peer.getUser());
        Activity login = loginScreen();
        logIn(login, jid, "wrong");
        final Button status = login.findViewById(R.id.account_ok);
        // The error appears as the ok button's own text, not in a separate view.
        AppDriver.waitFor(() -> status.getText().toString().equals("كلمة المرور غير صحيحة"));
        assertTrue(!MelodyService.getInstance().isOnline(jid));
    }
}
