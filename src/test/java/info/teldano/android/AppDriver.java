package info.teldano.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.EditText;

import info.teldano.R;
import info.teldano.android.nawrs.MelodyService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplay;

/** Drives the app as a user does, against the Prosody that .ci/run starts. */
public class AppDriver {

    /** Launches the manifest's launcher activity, as the home screen does, and lets it run. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A device has an id; Robolectric's starts without one.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "3f2a9c41d07e5b68");
        // A device plays any sound it is given; Robolectric's player needs to be told their length.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, launcher.activityInfo.name);
        Activity splash = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        idle(5000);
        return splash;
    }

    /** Opens the last screen the app started, as the system would, and returns it. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        while (next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity();
            assertNotNull("no screen of the app was started", next);
        }
        return open(next);
    }

    /** Opens a screen of the app for an intent. */
    public static Activity open(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity reached = controller.get();
        controllers.put(reached, controller);
        System.out.println("Reached screen: " + reached.getClass().getName());
        return reached;
    }

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();

    /** Presses Back on a screen opened by open or follow; a screen that finishes is paused, stopped and destroyed, as the system does. */
    public static void back(Activity screen) {
        screen.onBackPressed();
        idle(300);
        if (screen.isFinishing())
            finished(screen);
    }

    /** Ends a screen opened by open or follow that has finished, as the system does: paused (before the next is created), stopped and destroyed. */
    public static void finished(Activity screen) {
        controllers.remove(screen).pause().stop().destroy();
    }

    /** Runs the main looper for ms of its clock. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens screen's smiley picker, which shows once the keyboard takes the screen's lower part, and gives its grid. */
    static GridView smileyPicker(Activity screen) {
        screen.findViewById(R.id.smileImage).performClick();
        Display display = ShadowDisplay.getDefaultDisplay();
        shadowOf(display).setHeight(display.getHeight() - 200);
        screen.getWindow().getDecorView().requestLayout();
        idle(100);
        return (GridView) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1);
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
            Thread.sleep(50);
        }
    }

    /**
     * Clicks the view that shows text in the topmost window holding one (a dialog, a popup menu, the screen);
     * a row of a list is clicked as its list clicks it. Then lets the app run.
     */
    public static void clickText(String text) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            if (window.getWidth() == 0) {
                // A popup window is laid out by the window manager, which does not here.
                DisplayMetrics screen = window.getResources().getDisplayMetrics();
                window.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.AT_MOST));
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            }
            View view = findText(window, text);
            if (view == null)
                continue;
            for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
                if (child.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) child.getParent();
                    int position = list.getPositionForView(child);
                    list.performItemClick(child, position, list.getItemIdAtPosition(position));
                    idle(300);
                    return;
                }
            }
            while (!view.isClickable() && view.getParent() instanceof View)
                view = (View) view.getParent();
            view.performClick();
            idle(300);
            return;
        }
        throw new AssertionError("nothing shows " + text);
    }

    /** Long-presses the row of a list that shows text, in the topmost window holding one, as the list does. */
    public static void longClickText(String text) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = findText(windows.get(i), text);
            for (View child = view; child != null && child.getParent() instanceof View; child = (View) child.getParent()) {
                if (child.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) child.getParent();
                    int position = list.getPositionForView(child);
                    list.getOnItemLongClickListener().onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
                    idle(300);
                    return;
                }
            }
        }
        throw new AssertionError("no list row shows " + text);
    }

    /** Whether some window shows text. */
    public static boolean shows(String text) {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews())
            if (findText(window, text) != null)
                return true;
        return false;
    }

    /** The views of a type inside a view (itself included). */
    public static List<View> views(View in, Class<? extends View> type) {
        List<View> found = new ArrayList<View>();
        if (type.isInstance(in))
            found.add(in);
        if (in instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) in).getChildCount(); i++)
                found.addAll(views(((ViewGroup) in).getChildAt(i), type));
        return found;
    }

    /** Whether a view, or one inside it, shows text. */
    public static boolean shows(View in, String text) {
        return findText(in, text) != null;
    }

    public static String uniqueName() {
        return "u" + Long.toString(System.nanoTime(), 36);
    }

    public static void signUp(Activity signup, String name, String password) {
        ((EditText) signup.findViewById(R.id.input_name)).setText(name);
        ((EditText) signup.findViewById(R.id.input_password)).setText(password);
        ((EditText) signup.findViewById(R.id.input_repassword)).setText(password);
        signup.findViewById(R.id.btn_signup).performClick();
    }

    /** A new account made on the app's sign-up screen and logged in by the service; returns its jid. */
    public static String signedUpAccount() throws Exception {
        Activity signup = follow(launch());
        final String name = uniqueName();
        signUp(signup, name, "secret1");
        waitFor(() -> MelodyService.getInstance().isOnline(name + "@chat.example"));
        return name + "@chat.example";
    }

    /** The main screen as the app opens it after a new account is signed up on the sign-up screen and logged in. */
    public static Activity signedUpMain() throws Exception {
        signedUpAccount();
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> {
            Intent next = app.peekNextStartedActivity();
            if (next != null && next.getComponent() == null)
                app.getNextStartedActivity();
            return next != null && next.getComponent() != null;
        });
        Activity main = open(app.getNextStartedActivity());
        idle(1000);
        return main;
    }

    /** The first shown view under root showing exactly this text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The view showing this text in the topmost window that shows it (screens, dialogs, popups), or null. */
    public static TextView onScreen(String text) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            TextView found = findText(windows.get(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Opens the main screen's drawer (at once: Robolectric runs no drag animation) and taps one of its items. */
    public static void drawerItem(Activity main, String title) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layoutx)).openDrawer(GravityCompat.START, false);
        idle(100);
        clickText(title);
    }

    /** A second user outside the app: a plain Smack connection, registered and logged in. */
    public static XMPPConnection peer() throws Exception {
        String name = uniqueName();
        XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("chat.example", 5222, "chat.example"));
        connection.connect();
        Map<String, String> attributes = new HashMap<String, String>();
        new AccountManager(connection).createAccount(name, "secret1", attributes);
        connection.login(name, "secret1", "peer");
        return connection;
    }
}
