/*
 * Registers a new account through DataFormActivity's server-supplied form, then proves it exists
 * by logging in. A raw connection is stored in MelodyService under the key "tmp", and the activity
 * is pointed at that key with the regnew flag. The test finds the form's views by walking the view
 * tree, fills the first two text fields and submits. waitFor and the finishing loop each poll up
 * to 100 times at 100 ms, idling the main looper so posted screen updates run.
 */
package info.teldano.android;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import info.teldano.android.nawrs.DataFormActivity;
import info.teldano.android.nawrs.MelodyService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** In-band registration through DataFormActivity over the "tmp" connection (needs the project's Prosody). */
@RunWith(RobolectricTestRunner.class)
public class DataFormTest {

    @Test
    public void registersAnAccountThroughTheServersForm() throws Exception {
        XMPPConnection tmp = new XMPPConnection("chat.example");
        tmp.connect();
        MelodyService.getInstance().putConnection("tmp", tmp);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataFormActivity.class)
                .putExtra("account", "tmp").putExtra("regnew", true).putExtra("jid", "chat.example");
        DataFormActivity activity = Robolectric.buildActivity(DataFormActivity.class, intent).setup().get();

        // findViews walks the tree depth-first in child order, so index 0 is the first button in
        // layout order.
        Button submit = findViews(activity, Button.class).get(0);
        waitFor(submit, View.VISIBLE);
        // The time suffix gives each run a username that is not yet registered.
        String user = "form" + System.currentTimeMillis();
        // The server's form lists the username before the password.
        List<EditText> fields = findViews(activity, EditText.class);
        fields.get(0).setText(user);
        fields.get(1).setText("secret1");
        submit.performClick();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The activity finishing is taken as the server having accepted the form.
        assertTrue("the form was not accepted", activity.isFinishing());
        tmp.disconnect();

        XMPPConnection login = new XMPPConnection("chat.example");
        login.connect();
        // A fresh connection logging in with the new name and password shows the account exists.
        login.login(user, "secret1", "test");
        assertTrue(login.isAuthenticated());
        login.disconnect();
    }

    private static void waitFor(View view, int visibility) throws InterruptedException {
        for (int i = 0; i < 100 && view.getVisibility() != visibility; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("the form did not come", view.getVisibility() == visibility);
    }

    private static <T extends View> List<T> findViews(DataFormActivity activity, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    /**
     * Each view is checked before its children, which gives pre-order. A ViewGroup can itself
     * match the wanted type, so both checks run.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }
}
