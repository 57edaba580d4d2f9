/*
 * Tests how the app starts: the launcher (SplashScreenActivity) and WelcomeActivity both route to
 * sign-up when the accounts table has no enabled row. With such a row they start MelodyService and
 * open MainActivity. launch and follow wrap AppDriver, and addEnabledAccount inserts an account
 * row through the provider before a screen is built. Two further tests check that denied
 * permissions are not requested again when the splash resumes, and that leaving the welcome screen
 * through its login button starts nothing after rxsem.
 */
package info.teldano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.nawrs.MainActivity;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.nawrs.SplashScreenActivity;
import info.teldano.android.nawrs.WelcomeActivity;
import info.teldano.android.nawrs.rxsem;
import info.teldano.android.signup.SignupActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The app's start: the launcher (splash) and the welcome screen route by the accounts table. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Thin wrappers that keep AppDriver's navigation calls short inside this class.
     */
    static Activity launch() throws Exception {
        return AppDriver.launch();
    }

    static Activity follow(Activity from) throws Exception {
        return AppDriver.follow(from);
    }

    /**
     * Writes through MelodyProvider.accountUri. enabled is the string "1", matching the "enabled =
     * '1'" selection LoginTest uses to read accounts back.
     */
    static void addEnabledAccount(String jid) {
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("password", "secret");
        values.put("resource", "test");
        values.put("server", "chat.example");
        values.put("port", 5222);
        values.put("enabled", "1");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MelodyProvider.accountUri, values);
    }

    @Test
    public void launcherWithoutAccountShowsSignUp() throws Exception {
        // The tables are empty in a fresh Robolectric app, so the launcher falls through to
        // sign-up.
        Activity signup = follow(launch());
        assertEquals(SignupActivity.class, signup.getClass());
        assertEquals("تسجيل الحساب", ((Button) signup.findViewById(info.teldano.R.id.btn_signup)).getText().toString());
    }

    @Test
    public void launcherWithAccountStartsServiceAndOpensMain() throws Exception {
        addEnabledAccount("alice@chat.example");
        Activity splash = launch();
        // The service start is recorded by launch itself, before the next screen is followed.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MelodyService.class.getName(), service.getComponent().getClassName());
        assertEquals(MainActivity.class, follow(splash).getClass());
    }

    @Test
    public void welcomeRoutesByAccount() throws Exception {
        // Granting these permissions up front keeps the welcome screen from stopping to request
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper(Duration.ofMillis(1300).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(SignupActivity.class, follow(welcome).getClass());

        // The same class, rebuilt after the insert, must now start the service and route to
        // MainActivity.
        addEnabledAccount("bob@chat.example");
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(MelodyService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class, follow(welcome).getClass());
    }

    @Test
    public void deniedPermissionsAreNotAskedAgainOnResume() throws Exception {
        // setup() runs create, start and resume, during which the splash records one permission
        // request.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash.get()).getLastRequestedPermission();
        // One PERMISSION_DENIED answer per requested permission, as the system would return on
        // refusal.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The system's permission dialog pauses the screen; the answer comes before it resumes.
        splash.pause();
        splash.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        splash.resume();
        // assertSame proves the recorded request is still the first one, so resume asked for
        // nothing new.
        assertSame(asked, shadowOf(splash.get()).getLastRequestedPermission());
    }

    @Test
    public void welcomeLeftForTheLoginOpensNothingElse() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity welcome = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
        welcome.findViewById(info.teldano.R.id.account_ok).performClick();
        AppDriver.finished(welcome);
        // Lets any delayed routing the welcome screen had posted run after it finished.
        AppDriver.idle(1300);
        assertEquals(rxsem.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // The only started activity is rxsem; an empty queue shows the delayed routing opened
        // nothing after the welcome screen was left.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }
}
