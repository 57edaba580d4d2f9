/*
 * Each test signs up a fresh unique name through the AppDriver and StartTest helpers against the
 * chat server, then waits for asynchronous results. It checks those results through the shared
 * MelodyService singleton's online state, the next started activity, the account content provider
 * or a button's text. The After hook drops every connection so that no session carries into the
 * next test.
 */
package info.teldano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import info.teldano.R;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.nawrs.MainActivity;
import info.teldano.android.nawrs.MelodyService;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In-band registration from the sign-up screen, against the Prosody that .ci/run starts. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    @After
    public void disconnect() {
        // The service is a process-wide singleton, so connections left open here would still be
        // live in the following test.
        MelodyService.getInstance().disconnectAll();
    }

    @Test
    public void newNameRegistersLogsInAndOpensMain() throws Exception {
        final Activity signup = StartTest.follow(StartTest.launch());
        String name = AppDriver.uniqueName();
        AppDriver.signUp(signup, name, "secret1");
        // Registration and login finish off the main flow, so waitFor polls until the new address
        // is online.
        AppDriver.waitFor(() -> MelodyService.getInstance().isOnline(name + "@chat.example"));
        AppDriver.waitFor(() -> {
            // getNextStartedActivity removes the intent it returns, so each poll looks at the next
            // started activity until MainActivity appears.
            android.content.Intent next = shadowOf(signup).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
        // Only the enabled account is read, and column 1 is expected to hold the full address
        // built from the new name.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MelodyProvider.accountUri, null, "enabled = '1'", null, null);
        assertTrue(c.moveToFirst());
        assertEquals(name + "@chat.example", c.getString(1));
        c.close();
    }

    @Test
    public void takenNameShowsConflict() throws Exception {
        String name = AppDriver.uniqueName();
        Activity first = StartTest.follow(StartTest.launch());
        AppDriver.signUp(first, name, "secret1");
        AppDriver.waitFor(() -> MelodyService.getInstance().isOnline(name + "@chat.example"));
        // The first account is disconnected before the same name is registered a second time.
        MelodyService.getInstance().disconnectAll();

        final Activity second = org.robolectric.Robolectric.buildActivity(info.teldano.android.signup.SignupActivity.class).setup().get();
        AppDriver.signUp(second, name, "other12");
        final Button button = second.findViewById(R.id.btn_signup);
        // The conflict is reported by replacing the sign-up button's text, which is what this
        // polls for.
        AppDriver.waitFor(() -> button.getText().toString().equals("هذا الأسم مسجل مسبقا قم بتسجيل باسم مختلف"));
    }

    @Test
    public void wrongPasswordShowsTheMessageOnTheWelcomeScreen() throws Exception {
        String name = AppDriver.uniqueName();
        Activity signup = StartTest.follow(StartTest.launch());
        AppDriver.signUp(signup, name, "secret1");
        AppDriver.waitFor(() -> MelodyService.getInstance().isOnline(name + "@chat.example"));
        MelodyService.getInstance().disconnectAll();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("password", "wrong");
        // Overwriting the stored password for the enabled account makes the next login with it
        // fail.
        RuntimeEnvironment.getApplication().getContentResolver().update(MelodyProvider.accountUri, values, "enabled = '1'", null);

        // Permissions are granted before the welcome screen is set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity welcome = org.robolectric.Robolectric.buildActivity(info.teldano.android.nawrs.WelcomeActivity.class).setup().get();
        // The state is reset before reconnecting, so the login reads the altered password from the
        // provider.
        MelodyService.getInstance().resetState();
        MelodyService.getInstance().connectAllAccounts();
        final Button button = welcome.findViewById(R.id.account_ok);
        AppDriver.waitFor(() -> button.getText().toString().equals("كلمة المرور غير صحيحة"));
    }
}
