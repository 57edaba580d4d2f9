/*
 * Drives the main screen after sign-up under Robolectric, against a live XMPP server reached
 * through AppDriver, with a second peer connection where a test needs one. Most tests start from
 * AppDriver.signedUpMain() and act through drawer items, menus, tabs and dialogs. They then check
 * the default SharedPreferences, the provider's message table, the roster's subscription mode,
 * notifications, or the presence the peer sees for the account. The prefs, messageRows and
 * exitFromDrawer helpers are shared between tests, and ContactJobsTest supplies the contact
 * helpers. The @After method closes every app connection and the peer.
 */
package info.teldano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;

import info.teldano.R;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.nawrs.HelpMy;
import info.teldano.android.nawrs.MainActivity;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.nawrs.Preferences;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The main screen after login: tabs, drawer settings, search, settings, help, share, exit (against Prosody). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    /**
     * Only tests that need a second account assign this; the others leave it null.
     */
    private XMPPConnection peer;

    @After
    public void disconnect() {
        MelodyService.getInstance().disconnectAll();
        if (peer != null)
            peer.disconnect();
    }

    /**
     * The store that both the drawer toggles and the settings screen write, and that the
     * assertions read back.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** As its notification opens it once the account is gone, in a new process. */
    @Test
    public void opensWithoutAnAccount() throws Exception {
        // With the static account name cleared, MainActivity is opened directly; the test passes
        // only if the screen does not start finishing.
        MelodyService.currentAccount = "";
        Activity main = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertFalse(main.isFinishing());
    }

    @Test
    public void tabsShowNewsContactsChatsAndRooms() throws Exception {
        Activity main = AppDriver.signedUpMain();
        TabLayout tabs = main.findViewById(R.id.tabsx);
        // The screen opens on the contacts tab, checked by the label at the selected position
        // rather than by index.
        assertEquals(4, tabs.getTabCount());
        assertEquals("الاصدقاء", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        tabs.getTabAt(0).select();
        // Each tab switch is followed by an idle so that tab's page is in place before its views
        // are looked up.
        AppDriver.idle(500);
        WebView news = main.findViewById(R.id.webView1);
        // The first tab loads its page into webView1; the shadow records the last URL passed to
        // it.
        assertEquals("http://chat.example/music.html", shadowOf(news).getLastLoadedUrl());
        tabs.getTabAt(2).select();
        AppDriver.idle(500);
        assertNotNull(main.findViewById(R.id.users_chats));
        tabs.getTabAt(3).select();
        AppDriver.idle(500);
        assertEquals("غرف الدردشة", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
    }

    @Test
    public void drawerTogglesAreSavedAndShownOnReopen() throws Exception {
        Activity main = AppDriver.signedUpMain();
        // Each item is clicked once, flipping it from its default. Every getBoolean below passes
        // the opposite of the expected value as its default, so a key that was never written fails
        // the assertion.
        for (String item : new String[]{"إخفاء غير المتصلين", "عدم تحميل الصور", "الصوت", "الاهتزاز",
                "رفض طلبات الصداقة", "إيقاف الغياب التلقائي", "الإشعارات"})
            AppDriver.drawerItem(main, item);
        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("hideOffline", false));
        assertFalse(prefs.getBoolean("LoadAvatar", true));
        assertFalse(prefs.getBoolean("soundDisabled", true));
        assertFalse(prefs.getBoolean("vibrationModet", true));
        assertEquals("reject_all", prefs.getString("SubscriptionMode", ""));
        // The friend-request item both stores "reject_all" and applies it to the live roster of
        // the current account.
        assertEquals(Roster.SubscriptionMode.reject_all, MelodyService.getInstance().getRoster(MelodyService.currentAccount).getSubscriptionMode());
        assertTrue(prefs.getBoolean("statusawayq", false));
        assertFalse(prefs.getBoolean("notifion", true));
        // notifications off also turns the sound and vibration items off
        assertFalse(((android.view.View) AppDriver.onScreen("الصوت").getParent().getParent()).isEnabled());

        // A new MainActivity instance must rebuild the drawer from the saved values: clicking
        // notifications again flips notifion back to true, and the friend-request row's switch
        // shows checked.
        Activity again = AppDriver.open(new Intent(main, info.teldano.android.nawrs.MainActivity.class));
        AppDriver.drawerItem(again, "الإشعارات");
        assertTrue(prefs.getBoolean("notifion", false));
        // getParent().getParent() climbs from the label to its row; child 1 of the row is the
        // switch.
        assertTrue(((android.widget.CompoundButton) ((android.view.ViewGroup) AppDriver.onScreen("رفض طلبات الصداقة").getParent().getParent()).getChildAt(1)).isChecked());
    }

    @Test
    public void searchFiltersContactsAndRooms() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        // The two contacts differ in whether the text "Sam" appears, so a filter on "Sam" must
        // keep one and hide the other.
        ContactJobsTest.addContact(main, ContactJobsTest.bare(peer), "Sam");
        ContactJobsTest.addContact(main, "nobody@chat.example", "Nora");
        // Two rooms are created the same way, one whose name contains the query and one whose name
        // does not.
        shadowOf(main).clickMenuItem(R.id.add_room);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.room_name)).setText("samroom");
        dialog.findViewById(R.id.positive_button).performClick();
        shadowOf(main).clickMenuItem(R.id.add_room);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.room_name)).setText("other");
        dialog.findViewById(R.id.positive_button).performClick();
        // Both contacts must be listed before searching, otherwise a hidden row could just be one
        // not yet loaded.
        AppDriver.waitFor(() -> AppDriver.shows("Sam") && AppDriver.shows("nobody@chat.example"));

        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_searchv);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Sam", false);
        AppDriver.idle(1000);
        assertTrue(AppDriver.shows("Sam"));
        assertFalse(AppDriver.shows("nobody@chat.example"));
        ((SearchView) search.getActionView()).setQuery("sam", false);
        ((TabLayout) main.findViewById(R.id.tabsx)).getTabAt(3).select();
        AppDriver.idle(1000);
        assertTrue(AppDriver.shows("samroom"));
        assertFalse(AppDriver.shows("other"));
    }

    @Test
    public void settingsScreenFromTheDrawerWritesTheKeysTheAppReads() throws Exception {
        Activity main = AppDriver.signedUpMain();
        AppDriver.drawerItem(main, "الإعدادات");
        Activity settings = AppDriver.follow(main);
        assertEquals(Preferences.class, settings.getClass());
        // Each preference title is clicked once: DeleteHistory goes from its false default to
        // true, vibrationModet from true to false.
        AppDriver.clickText("حذف المحادثات عند الخروج");
        AppDriver.clickText("الاهتزاز");
        assertTrue(prefs().getBoolean("DeleteHistory", false));
        assertFalse(prefs().getBoolean("vibrationModet", true));
    }

    @Test
    public void helpScreenShowsFromSettings() throws Exception {
        Activity main = AppDriver.signedUpMain();
        AppDriver.drawerItem(main, "الإعدادات");
        Activity settings = AppDriver.follow(main);
        android.widget.ListView list = settings.findViewById(android.R.id.list);
        // Scrolling to the last entry lays out the help preference so clickText can find it.
        list.setSelection(list.getCount() - 1);
        AppDriver.idle(500);
        AppDriver.clickText("المساعدة");
        Activity help = AppDriver.follow(main);
        assertEquals(HelpMy.class, help.getClass());
        assertEquals("https://facebook.com/example.page", ((android.widget.TextView) help.findViewById(R.id.mail)).getText().toString());
    }

    @Test
    public void shareTheAppSendsItsText() throws Exception {
        Activity main = AppDriver.signedUpMain();
        AppDriver.drawerItem(main, "مشاركة التطبيق");
        // The share item starts a chooser; the ACTION_SEND text intent it wraps is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://"));
    }

    /** Exit ends the process: the test stands in for the system and catches System.exit. */
    static void exitFromDrawer(Activity main) {
        // Installs a SecurityManager whose checkExit throws, turning the app's System.exit into a
        // SecurityException caught below. The previous manager is restored in finally even if the
        // click throws something else.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // The exit status is kept in the message for a failing run's output.
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            AppDriver.drawerItem(main, "خروج");
            // Reached only if the drawer click returned without calling System.exit.
            throw new AssertionError("the app did not exit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /**
     * Counts every row in the message table, with no selection, so it covers all accounts.
     */
    static int messageRows() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MelodyProvider.messageUri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void exitDeletesHistoryOnlyWhenSet() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        Message hello = new Message(MelodyService.currentAccount, Message.Type.chat);
        hello.setBody("hello");
        peer.sendPacket(hello);
        // Waits until the peer's chat message is stored, so there is history for the exit to keep
        // or delete.
        AppDriver.waitFor(() -> messageRows() > 0);
        exitFromDrawer(main);
        // With DeleteHistory unset, the rows survive the exit, and exiting also stopped
        // MelodyService.
        assertTrue(messageRows() > 0);
        assertEquals(MelodyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // commit() writes synchronously, so the flag is saved before the second exit reads it.
        prefs().edit().putBoolean("DeleteHistory", true).commit();
        // The first exit left that activity behind, so a new MainActivity is opened for the second
        // one.
        exitFromDrawer(AppDriver.open(new Intent(main, info.teldano.android.nawrs.MainActivity.class)));
        assertEquals(0, messageRows());
    }

    @Test
    public void autoAwayWhenHiddenUnlessTurnedOff() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        // The peer becomes a friend so that its roster reports the account's presence.
        ContactJobsTest.befriend(peer);
        // The first click turns auto-away off; the UI-hidden trim signal then must not make the
        // account away.
        AppDriver.drawerItem(main, "إيقاف الغياب التلقائي");
        RuntimeEnvironment.getApplication().onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // A fixed sleep, because the check is that nothing changes and a condition wait cannot
        // prove an absence.
        Thread.sleep(2000);
        assertNotEquals(org.jivesoftware.smack.packet.Presence.Mode.away, peer.getRoster().getPresence(MelodyService.currentAccount).getMode());

        // The second click turns auto-away back on, and the same signal now sets away mode with a
        // status that has a fixed prefix.
        AppDriver.drawerItem(main, "إيقاف الغياب التلقائي");
        RuntimeEnvironment.getApplication().onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        AppDriver.waitFor(() -> peer.getRoster().getPresence(MelodyService.currentAccount).getMode() == org.jivesoftware.smack.packet.Presence.Mode.away);
        assertTrue(peer.getRoster().getPresence(MelodyService.currentAccount).getStatus().startsWith("اخر ظهور الساعة"));
    }

    @Test
    public void chatNotificationsOnlyWhenNotificationsAreOn() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        android.app.NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        Message one = new Message(MelodyService.currentAccount, Message.Type.chat);
        one.setBody("one");
        peer.sendPacket(one);
        // The first message, sent with notifications on, must post notification id 0.
        AppDriver.waitFor(() -> shadowOf(manager).getNotification(0) != null);

        AppDriver.drawerItem(main, "الإشعارات");
        // Clearing the first notification means anything at id 0 afterwards could only come from
        // message two.
        manager.cancelAll();
        Message two = new Message(MelodyService.currentAccount, Message.Type.chat);
        two.setBody("two");
        peer.sendPacket(two);
        AppDriver.waitFor(() -> messageRows() >= 2);
        // The message is stored before this extra idle, which gives a notification time to appear
        // before its absence is asserted.
        AppDriver.idle(500);
        assertNull(shadowOf(manager).getNotification(0));
    }
}
