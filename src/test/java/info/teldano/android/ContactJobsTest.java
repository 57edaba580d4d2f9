package info.teldano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
        shadowOf(main).clickMenuItem(R.id.add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.userjid)).setText(jid);
        ((EditText) dialog.findViewById(R.id.username)).setText(name);
        dialog.findViewById(R.id.positive_button).performClick();
        AppDriver.idle(100);
    }

    /** The peer asks the app's user for friendship and the user accepts it on the contact list. */
    static void befriend(XMPPConnection peer) throws Exception {
        peer.getRoster().createEntry(MelodyService.currentAccount, "app", null);
        AppDriver.waitFor(() -> AppDriver.onScreen(bare(peer)) != null);
        AppDriver.tap("قبول");
        AppDriver.waitFor(() -> peer.getRoster().getPresence(MelodyService.currentAccount).isAvailable());
    }

    /** The presences of the given types the peer receives. */
    static BlockingQueue<Presence> presencesTo(XMPPConnection peer, final Presence.Type... types) {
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
        AppDriver.waitFor(() -> AppDriver.onScreen("متصل") != null);
        peer.sendPacket(ProfileJobsTest.withAppCaps(new Presence(Presence.Type.available, "at lunch", 0, Presence.Mode.away)));
        AppDriver.waitFor(() -> AppDriver.onScreen("(at lunch)") != null);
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
        AppDriver.waitFor(() -> AppDriver.onScreen("متصل") != null);
        peer.disconnect();
        AppDriver.waitFor(() -> AppDriver.onScreen("غير متصل") != null);
        AppDriver.drawerItem(main, "إخفاء غير المتصلين");
        AppDriver.waitFor(() -> AppDriver.onScreen("Sam") == null);
        AppDriver.drawerItem(main, "إخفاء غير المتصلين");
        AppDriver.waitFor(() -> AppDriver.onScreen("Sam") != null);
    }

    @Test
    public void renameThenRemoveContact() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        addContact(main, bare(peer), "Sam");
        AppDriver.waitFor(() -> AppDriver.onScreen("Sam") != null);
        Roster roster = MelodyService.getInstance().getRoster(MelodyService.currentAccount);

        ((android.view.View) AppDriver.onScreen("Sam").getParent().getParent()).findViewById(R.id.more).performClick();
        AppDriver.idle(500);
        AppDriver.tap("تعديل الاسم");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("Samuel");
        dialog.findViewById(R.id.positive_button).performClick();
        AppDriver.waitFor(() -> AppDriver.onScreen("Samuel") != null);
        AppDriver.waitFor(() -> "Samuel".equals(roster.getEntry(bare(peer)).getName()));

        ((android.view.View) AppDriver.onScreen("Samuel").getParent().getParent()).findViewById(R.id.more).performClick();
        AppDriver.idle(500);
        AppDriver.tap("حذف");
        AppDriver.waitFor(() -> AppDriver.onScreen("Samuel") == null && roster.getEntry(bare(peer)) == null);
    }

    @Test
    public void subscriptionRequestAccepted() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        BlockingQueue<Presence> answers = presencesTo(peer, Presence.Type.subscribed, Presence.Type.subscribe);
        peer.getRoster().createEntry(MelodyService.currentAccount, "app", null);
        AppDriver.waitFor(() -> AppDriver.onScreen(bare(peer)) != null);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(89));

        AppDriver.tap("قبول");
        assertEquals(Presence.Type.subscribed, answers.poll(10, TimeUnit.SECONDS).getType());
        assertEquals(Presence.Type.subscribe, answers.poll(10, TimeUnit.SECONDS).getType());
        AppDriver.waitFor(() -> AppDriver.onScreen("طلب صداقة") == null);
        assertNull(shadowOf(notifications).getNotification(89));
    }

    @Test
    public void subscriptionRequestDenied() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        BlockingQueue<Presence> answers = presencesTo(peer, Presence.Type.unsubscribed, Presence.Type.subscribed);
        peer.getRoster().createEntry(MelodyService.currentAccount, "app", null);
        AppDriver.waitFor(() -> AppDriver.onScreen(bare(peer)) != null);

        AppDriver.tap("رفض");
        assertEquals(Presence.Type.unsubscribed, answers.poll(10, TimeUnit.SECONDS).getType());
        AppDriver.waitFor(() -> AppDriver.onScreen(bare(peer)) == null);
    }

    @Test
    public void rejectAllRefusesRequestsWhenSet() throws Exception {
        Activity main = AppDriver.signedUpMain();
        AppDriver.drawerItem(main, "رفض طلبات الصداقة");
        peer = AppDriver.peer();
        BlockingQueue<Presence> answers = presencesTo(peer, Presence.Type.unsubscribed, Presence.Type.subscribed);
        peer.getRoster().createEntry(MelodyService.currentAccount, "app", null);
        assertEquals(Presence.Type.unsubscribed, answers.poll(10, TimeUnit.SECONDS).getType());
        AppDriver.idle(1000);
        assertNull(AppDriver.onScreen(bare(peer)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(89));
    }

    @Test
    public void friendRequestVibratesOnlyWithSoundAndVibrationOn() throws Exception {
        Activity main = AppDriver.signedUpMain();
        android.os.Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator.class);
        peer = AppDriver.peer();
        peer.getRoster().createEntry(MelodyService.currentAccount, "app", null);
        AppDriver.waitFor(() -> AppDriver.onScreen(bare(peer)) != null);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        AppDriver.drawerItem(main, "الصوت");
        org.robolectric.shadows.ShadowVibrator.reset();
        XMPPConnection second = AppDriver.peer();
        try {
            second.getRoster().createEntry(MelodyService.currentAccount, "app", null);
            AppDriver.waitFor(() -> AppDriver.onScreen(bare(second)) != null);
        } finally {
            second.disconnect();
        }
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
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
        java.io.File cached = new java.io.File(StoragePaths.imageCacheDir + "/" + bare(peer));
        AppDriver.waitFor(() -> cached.length() == avatar.length);
        android.view.View row = (android.view.View) AppDriver.onScreen("Sam").getParent().getParent();
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.contactlist_picp).getVisibility());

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
}
