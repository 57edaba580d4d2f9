package info.teldano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import info.teldano.android.nawrs.DataFormActivity;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.nawrs.SDiscovery;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Service discovery and the change-password command (against Prosody with
 * server/modules/mod_app_commands.lua loaded).
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobsTest {

    @After
    public void disconnect() {
        MelodyService.getInstance().disconnectAll();
    }

    static EditText firstField(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstField(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Fills the command's form with a new password and sends it; the form closes when the server is done. */
    static void newPassword(Activity form, String password) throws Exception {
        assertEquals(DataFormActivity.class, form.getClass());
        AppDriver.waitFor(() -> AppDriver.shows("ارسال"));
        firstField(form.getWindow().getDecorView()).setText(password);
        AppDriver.clickText("ارسال");
        AppDriver.waitFor(form::isFinishing);
    }

    static void logsIn(String jid, String password) throws XMPPException {
        XMPPConnection connection = new XMPPConnection("chat.example");
        connection.connect();
        try {
            connection.login(jid.split("@")[0], password, "check");
            assertTrue(connection.isAuthenticated());
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void serverItemsAreListedBrowsedAndACommandOpensItsForm() throws Exception {
        Activity main = AppDriver.signedUpMain();
        String jid = MelodyService.currentAccount;
        AppDriver.drawerItem(main, "اكتشاف الخدمات");
        Activity discovery = AppDriver.follow(main);
        assertEquals(SDiscovery.class, discovery.getClass());
        AppDriver.waitFor(() -> AppDriver.shows("conference.chat.example"));
        AppDriver.clickText("Commands");
        AppDriver.waitFor(() -> AppDriver.shows("Change password"));
        AppDriver.clickText("Change password");
        newPassword(AppDriver.follow(discovery), "fresh22");
        logsIn(jid, "fresh22");
    }

    @Test
    public void passwordIsChangedFromTheDrawer() throws Exception {
        Activity main = AppDriver.signedUpMain();
        String jid = MelodyService.currentAccount;
        AppDriver.drawerItem(main, "تغيير كلمة المرور");
        newPassword(AppDriver.follow(main), "other33");
        logsIn(jid, "other33");
        try {
            logsIn(jid, "secret1");
            throw new AssertionError("the old password still works");
        } catch (XMPPException expected) {
        }
        // the app keeps the new password: its next login succeeds
        MelodyService.getInstance().reconnectAll();
        AppDriver.waitFor(() -> MelodyService.getInstance().isOnline(jid));
    }
}
