/*
 * Exercises the contact list against a live chat server. A second client session, peer, plays the
 * contact, while the test acts through the main screen's dialogs, drawer items and row buttons. It
 * checks both what the list shows and what the server roster or the peer receives. The static
 * helpers bare, addContact, befriend, presencesTo and session are package-visible so other tests
 * can reuse them. Presences the app sends are observed from the peer side through presencesTo
 * queues, polled with timeouts. Screen changes are awaited with AppDriver.waitFor, since roster
 * and presence updates arrive asynchronously. Extra sessions made inside a test are closed in its
 * own finally block.
 */
package info.teldano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.widget.EditText;

import info.teldano.R;
import info.teldano.android.nawrs.MelodyService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Contacts on the main screen: presence, add, rename, remove, subscription requests (against Prosody). */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
    /**
     * The contact's session in tests that use one. It is closed after each test together with the
     * service's connections.
     */
    private XMPPConnection peer;

    @After
    public void disconnect() {
        MelodyService.getInstance().disconnectAll();
        if (peer != null)
            peer.disconnect();
    }

    static String bare(XMPPConnection connection) {
        return connection.getUser().split("/")[0];
    }

    /** Adds a contact from the toolbar's add dialog. */
    static void addContact(Activity main, String jid, String name) {
        // Opens the add dialog from the toolbar item, fills in the address and display name, and
        // confirms. It then gives the app a short idle; callers still wait for the row to appear.
        shadowOf(main).clickMenuItem(R.id.add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.userjid)).setText(jid);
        ((EditText) dialog.findViewById(R.id.username)).setText(name);
        dialog.findViewById(R.id.positive_button).performClick();
        AppDriver.idle(100);
    }

    /** The peer asks the app's user for friendship and the user accepts it on the contact list. */
    static void befriend(XMPPConnection peer) throws Exception {
        // The peer's createEntry sends a subscription request to the app's current account. Once
        // the request row shows the peer's bare address, tapping the accept label answers it. The
        // wait ends only when the peer sees the app's account as available, so presence now flows
        // to it.
        peer.getRoster().createEntry(MelodyService.currentAccount, "app", null);
        AppDriver.waitFor(() -> AppDriver.shows(bare(peer)));
        AppDriver.clickText("قبول");
        AppDriver.waitFor(() -> peer.getRoster().getPresence(MelodyService.currentAccount).isAvailable());
    }

    /** The presences of the given types the peer receives. */
    static BlockingQueue<Presence> presencesTo(XMPPConnection peer, final Presence.Type... types) {
        // The queue is filled from Smack's listener thread and polled by the test thread, hence a
        // blocking queue. Presences of other types are dropped. A poll that times out returns
        // null, which fails the test at getType.
        final BlockingQueue<Presence> received = new LinkedBlockingQueue<Presence>();
        peer.addPacketListener((Packet packet) -> {
            for (Presence.Type type : types)
                if (((Presence) packet).getType() == type)
                    received.add((Presence) packet);
        }, new PacketTypeFilter(Presence.class));
        return received;
    }

    @Test
    public void peersPresenceChangeShows() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        addContact(main, bare(peer), "Sam");
        AppDriver.waitFor(() -> AppDriver.shows("متصل"));
        // Sends an available presence with away mode and the status "at lunch". The row must show
        // that status in parentheses.
        peer.sendPacket(ProfileJobsTest.withAppCaps(new Presence(Presence.Type.available, "at lunch", 0, Presence.Mode.away)));
        AppDriver.waitFor(() -> AppDriver.shows("(at lunch)"));
        // the peer's client names the app's caps node: its row shows the app's icon
        android.widget.ImageView client = ((android.view.View) AppDriver.onScreen("Sam").getParent().getParent()).findViewById(R.id.caps);
        AppDriver.waitFor(() -> client.getDrawable() != null
                && shadowOf(client.getDrawable()).getCreatedFromResId() == R.mipmap.ic_launcher);
    }

    @Test
    public void offlineContactsHideWhenSet() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        addContact(main, bare(peer), "Sam");
        AppDriver.waitFor(() -> AppDriver.shows("متصل"));
        // Disconnecting the peer takes the contact offline, which must show before hiding offline
        // contacts is tried.
        peer.disconnect();
        AppDriver.waitFor(() -> AppDriver.shows("غير متصل"));
        // The same drawer item toggles: the first click hides the offline contact and the second
        // shows it again.
        AppDriver.drawerItem(main, "إخفاء غير المتصلين");
        AppDriver.waitFor(() -> !AppDriver.shows("Sam"));
        AppDriver.drawerItem(main, "إخفاء غير المتصلين");
        AppDriver.waitFor(() -> AppDriver.shows("Sam"));
    }

    @Test
    public void renameThenRemoveContact() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        addContact(main, bare(peer), "Sam");
        AppDriver.waitFor(() -> AppDriver.shows("Sam"));
        // The roster is read from the service so the rename and the removal can be checked on the
        // roster entry, not only on screen.
        Roster roster = MelodyService.getInstance().getRoster(MelodyService.currentAccount);

        ((android.view.View) AppDriver.onScreen("Sam").getParent().getParent()).findViewById(R.id.more).performClick();
        // The row's more button opens a menu. The idle lets the menu appear before its item is
        // clicked by label.
        AppDriver.idle(500);
        AppDriver.clickText("تعديل الاسم");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("Samuel");
        dialog.findViewById(R.id.positive_button).performClick();
        AppDriver.waitFor(() -> AppDriver.shows("Samuel"));
        // The rename must reach the roster entry too, not only the row.
        AppDriver.waitFor(() -> "Samuel".equals(roster.getEntry(bare(peer)).getName()));

        ((android.view.View) AppDriver.onScreen("Samuel").getParent().getParent()).findViewById(R.id.more).performClick();
        AppDriver.idle(500);
        AppDriver.clickText("حذف");
        // Removal must clear both the row and the roster entry.
        AppDriver.waitFor(() -> !AppDriver.shows("Samuel") && roster.getEntry(bare(peer)) == null);
    }

    @Test
    public void subscriptionRequestAccepted() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        // The queue is set up before the request is sent, so no answer is missed.
        BlockingQueue<Presence> answers = presencesTo(peer, Presence.Type.subscribed, Presence.Type.subscribe);
        peer.getRoster().createEntry(MelodyService.currentAccount, "app", null);
        AppDriver.waitFor(() -> AppDriver.shows(bare(peer)));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // A pending request posts notification 89, which must be cancelled once the request is
        // answered.
        assertNotNull(shadowOf(notifications).getNotification(89));

        AppDriver.clickText("قبول");
        // Accepting answers with subscribed and then asks back with subscribe, in that order. Each
        // poll waits up to 10 seconds.
        assertEquals(Presence.Type.subscribed, answers.poll(10, TimeUnit.SECONDS).getType());
        assertEquals(Presence.Type.subscribe, answers.poll(10, TimeUnit.SECONDS).getType());
        // The request row must disappear once it has been answered.
        AppDriver.waitFor(() -> !AppDriver.shows("طلب صداقة"));
        assertNull(shadowOf(notifications).getNotification(89));
    }

    @Test
    public void subscriptionRequestDenied() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        BlockingQueue<Presence> answers = presencesTo(peer, Presence.Type.unsubscribed, Presence.Type.subscribed);
        peer.getRoster().createEntry(MelodyService.currentAccount, "app", null);
        AppDriver.waitFor(() -> AppDriver.shows(bare(peer)));

        AppDriver.clickText("رفض");
        // Refusing must send unsubscribed first. The queue also collects subscribed, so an
        // acceptance sent instead would fail this check.
        assertEquals(Presence.Type.unsubscribed, answers.poll(10, TimeUnit.SECONDS).getType());
        AppDriver.waitFor(() -> !AppDriver.shows(bare(peer)));
    }

    @Test
    public void rejectAllRefusesRequestsWhenSet() throws Exception {
        Activity main = AppDriver.signedUpMain();
        // The setting is turned on before the peer exists, so the request arrives with it already
        // active.
        AppDriver.drawerItem(main, "رفض طلبات الصداقة");
        peer = AppDriver.peer();
        BlockingQueue<Presence> answers = presencesTo(peer, Presence.Type.unsubscribed, Presence.Type.subscribed);
        peer.getRoster().createEntry(MelodyService.currentAccount, "app", null);
        // With the setting on, the refusal is sent without any tap on the screen.
        assertEquals(Presence.Type.unsubscribed, answers.poll(10, TimeUnit.SECONDS).getType());
        // A fixed idle gives the request time to reach the list before its absence and the missing
        // notification are asserted.
        AppDriver.idle(1000);
        assertFalse(AppDriver.shows(bare(peer)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(89));
    }

    @Test
    public void friendRequestVibratesOnlyWithSoundAndVibrationOn() throws Exception {
        Activity main = AppDriver.signedUpMain();
        android.os.Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator.class);
        peer = AppDriver.peer();
        peer.getRoster().createEntry(MelodyService.currentAccount, "app", null);
        AppDriver.waitFor(() -> AppDriver.shows(bare(peer)));
        // With default settings, a friend request vibrates for 200 ms.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        // Turning sound off alone stops the vibration. Sound is then switched back on and
        // vibration off, which must stop it too, so vibrating needs both settings on.
        AppDriver.drawerItem(main, "الصوت");
        assertEquals(0, vibrationsOnRequestFromANewPeer(vibrator));
        AppDriver.drawerItem(main, "الصوت");
        AppDriver.drawerItem(main, "الاهتزاز");
        assertEquals(0, vibrationsOnRequestFromANewPeer(vibrator));
    }

    private static long vibrationsOnRequestFromANewPeer(android.os.Vibrator vibrator) throws Exception {
        // Clears what the shadow vibrator recorded so only this request's vibration counts. A
        // fresh peer sends a request not yet shown, and it is disconnected even if the wait fails.
        org.robolectric.shadows.ShadowVibrator.reset();
        XMPPConnection other = AppDriver.peer();
        try {
            other.getRoster().createEntry(MelodyService.currentAccount, "app", null);
            AppDriver.waitFor(() -> AppDriver.shows(bare(other)));
        } finally {
            other.disconnect();
        }
        return shadowOf(vibrator).getMilliseconds();
    }

    @Test
    public void contactsAvatarShowsUnlessAvatarsAreOff() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        org.jivesoftware.smackx.packet.VCard card = new org.jivesoftware.smackx.packet.VCard();
        byte[] avatar = ProfileJobsTest.jpeg();
        card.setAvatar(avatar);
        card.save(peer);
        addContact(main, bare(peer), "Sam");
        // The avatar is cached under the contact's bare JID. A matching file length shows the
        // whole vCard image was written.
        java.io.File cached = new java.io.File(StoragePaths.imageCacheDir + "/" + bare(peer));
        AppDriver.waitFor(() -> cached.length() == avatar.length);
        android.view.View row = (android.view.View) AppDriver.onScreen("Sam").getParent().getParent();
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.contactlist_picp).getVisibility());

        // Turning off image loading must hide the picture. The row is looked up again after the
        // change rather than reusing the earlier view.
        AppDriver.drawerItem(main, "عدم تحميل الصور");
        AppDriver.idle(500);
        row = (android.view.View) AppDriver.onScreen("Sam").getParent().getParent();
        assertEquals(android.view.View.GONE, row.findViewById(R.id.contactlist_picp).getVisibility());
    }

    @Test
    public void bareNameAddedFromTheChatsTabGetsTheServersHost() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        ((android.support.design.widget.TabLayout) main.findViewById(R.id.tabsx)).getTabAt(2).select();
        AppDriver.idle(500);
        main.findViewById(R.id.fab).performClick();
        AppDriver.idle(500);
        main.findViewById(R.id.fab_1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.userjid)).setText(bare(peer).split("@")[0]);
        dialog.findViewById(R.id.positive_button).performClick();
        AppDriver.waitFor(() -> MelodyService.getInstance().getRoster(MelodyService.currentAccount).getEntry(bare(peer)) != null);
    }

    @Test
    public void listRefreshLoadsTheUsersRoster() throws Exception {
        peer = AppDriver.peer();
        // The peer's account gets a roster entry before the app logs in as that account, so the
        // list must load an existing roster.
        peer.getRoster().createEntry("ghost@chat.example", "Ghost", null);
        Activity login = LoginTest.loginScreen();
        LoginTest.logIn(login, bare(peer), "secret1");
        // The condition takes started activities until one with a component appears, then opens
        // it, moving from the login screen to the next.
        AppDriver.waitFor(() -> {
            android.content.Intent next = shadowOf(login).getNextStartedActivity();
            if (next == null || next.getComponent() == null)
                return false;
            AppDriver.open(next);
            return true;
        });
        AppDriver.idle(1000);
        // a friend request refreshes the list from the roster (as pulling it down does)
        XMPPConnection stranger = AppDriver.peer();
        try {
            stranger.getRoster().createEntry(bare(peer), "app", null);
            // Both the preexisting Ghost entry and the stranger's request must show.
            AppDriver.waitFor(() -> AppDriver.shows("Ghost") && AppDriver.shows(bare(stranger)));
        } finally {
            stranger.disconnect();
        }
    }

    /** A peer session with an account named as given. */
    static XMPPConnection session(String name, boolean create) throws Exception {
        // Connects to chat.example on port 5222 and, if asked, registers the account with password
        // secret1. It logs in with resource "other", so it can run beside the app's own session of
        // the same account.
        XMPPConnection connection = new XMPPConnection(new org.jivesoftware.smack.ConnectionConfiguration("chat.example", 5222, "chat.example"));
        connection.connect();
        if (create)
            new org.jivesoftware.smack.AccountManager(connection).createAccount(name, "secret1", new java.util.HashMap<String, String>());
        connection.login(name, "secret1", "other");
        return connection;
    }

    @Test
    public void avatarOfAContactWhoseAddressEndsAnothersIsFetched() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        XMPPConnection longer = session("x" + bare(peer).split("@")[0], true);
        try {
            byte[] avatar = ProfileJobsTest.jpeg();
            for (XMPPConnection contact : new XMPPConnection[] {longer, peer}) {
                org.jivesoftware.smackx.packet.VCard card = new org.jivesoftware.smackx.packet.VCard();
                card.setAvatar(avatar);
                card.save(contact);
                addContact(main, bare(contact), contact == peer ? "Sam" : "Tom");
                java.io.File cached = new java.io.File(StoragePaths.imageCacheDir + "/" + bare(contact));
                AppDriver.waitFor(() -> cached.length() == avatar.length);
            }
        } finally {
            longer.disconnect();
        }
    }

    @Test
    public void contactsRemovedOnAnotherDeviceLeaveOnRefresh() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        XMPPConnection friend = AppDriver.peer();
        addContact(main, bare(peer), "Sam");
        addContact(main, bare(friend), "Tom");
        AppDriver.waitFor(() -> AppDriver.shows("Sam") && AppDriver.shows("Tom"));
        friend.disconnect();
        // Logs in as the app's own account from a second session and removes every roster entry,
        // as another device would.
        XMPPConnection device = session(MelodyService.currentAccount.split("@")[0], false);
        for (org.jivesoftware.smack.RosterEntry entry : device.getRoster().getEntries())
            device.getRoster().removeEntry(entry);
        device.disconnect();
        // a friend request refreshes the list from the roster
        XMPPConnection stranger = AppDriver.peer();
        try {
            stranger.getRoster().createEntry(MelodyService.currentAccount, "app", null);
            AppDriver.waitFor(() -> AppDriver.shows(bare(stranger)) && !AppDriver.shows("Sam") && !AppDriver.shows("Tom"));
        } finally {
            stranger.disconnect();
        }
    }

    @Test
    public void friendRequestRowOpensNoEarlierContactsChat() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        addContact(main, bare(peer), "Sam");
        AppDriver.waitFor(() -> AppDriver.shows("Sam"));
        XMPPConnection stranger = AppDriver.peer();
        try {
            stranger.getRoster().createEntry(MelodyService.currentAccount, "app", null);
            AppDriver.waitFor(() -> AppDriver.shows(bare(stranger)));
            // After the rows settle, the loop drains every activity start recorded so far. The
            // assertion below then only sees what the click on the request row started.
            AppDriver.idle(1500);
            while (shadowOf(main).getNextStartedActivity() != null);
            AppDriver.clickText(bare(stranger));
            // Tapping the stranger's request row must start no activity, so it cannot open the
            // chat of the contact Sam added earlier.
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            stranger.disconnect();
        }
    }
}
