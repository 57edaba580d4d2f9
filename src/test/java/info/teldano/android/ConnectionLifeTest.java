/*
 * Drives the connection lifecycle end to end against a running chat server. It covers the
 * toolbar's status item toggling the accounts off and on, connectivity broadcasts closing and
 * restoring the link, and the main screen going to the background and back changing the sent
 * presence. It also covers ping and software-version queries answered by the app, and removal of
 * the Android account. Most tests start from an account made through AppDriver and observe
 * MelodyService's connection for that JID. Some open a second XMPP session as peer to send
 * requests the app must answer. The @After method disconnects everything, so no connection carries
 * into the next test.
 */
package info.teldano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import info.teldano.R;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.nawrs.AuthenticationService;
import info.teldano.android.nawrs.MainActivity;
import info.teldano.android.nawrs.MelodyService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.Ping;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The connection's life: the main screen's status item, the network, the app in the background, pings, account removal. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionLifeTest {
    /**
     * A second client session that some tests open to talk to the app. It stays null in tests that
     * never create one.
     */
    private XMPPConnection peer;

    @After
    public void disconnect() {
        // Runs after each test, whether it passed or not. peer is null-checked because only some
        // tests set it.
        MelodyService.getInstance().disconnectAll();
        if (peer != null)
            peer.disconnect();
    }

    /**
     * Each call opens the status item's dialog and confirms it, toggling the connections. In
     * statusItemDisconnectsAllThenConnectsAll the first call takes the account offline and the
     * second brings it back. The test fails if no dialog appeared.
     */
    private static void confirmStatusDialog(Activity main) {
        shadowOf(main).clickMenuItem(R.id.statuszx);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.positive_button).performClick();
    }

    @Test
    public void statusItemDisconnectsAllThenConnectsAll() throws Exception {
        final String jid = AppDriver.signedUpAccount();
        Activity main = AppDriver.follow(AppDriver.launch());
        assertEquals(MainActivity.class, main.getClass());
        confirmStatusDialog(main);
        assertFalse(MelodyService.getInstance().isOnline(jid));
        // The offline state must also show on the toolbar icon, not only in the service.
        assertEquals(R.drawable.status_ofline, statusIcon(main));
        confirmStatusDialog(main);
        // Reconnecting happens asynchronously, so the test waits rather than asserting at once.
        AppDriver.waitFor(() -> MelodyService.getInstance().isOnline(jid));
        // the service hands the login to the screen: the icon shows the mode again
        AppDriver.waitFor(() -> statusIcon(main) == R.drawable.status_online);
        // Once connected, the progress bar must be hidden again.
        assertEquals(android.view.View.GONE, main.findViewById(R.id.progressBar1x1).getVisibility());
    }

    private static int statusIcon(Activity main) {
        android.support.v7.widget.Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Robolectric records which drawable resource the menu icon was built from, so the icon
        // can be compared by resource id.
        return shadowOf(toolbar.getMenu().findItem(R.id.statuszx).getIcon()).getCreatedFromResId();
    }

    @Test
    public void contactsShowOfflineWhileTheAccountIsOffline() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        // The peer is added as contact Sam. The next wait needs its row to show its presence label
        // before the account is turned off.
        ContactJobsTest.addContact(main, ContactJobsTest.bare(peer), "Sam");
        AppDriver.waitFor(() -> AppDriver.shows("متصل"));
        confirmStatusDialog(main);
        AppDriver.waitFor(() -> AppDriver.shows("غير متصل") && !AppDriver.shows("متصل"));
    }

    private static void network(boolean up) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds a Wi-Fi NetworkInfo in the connected or disconnected state and makes it the
        // active network. It then broadcasts CONNECTIVITY_ACTION so the app reacts, and gives it a
        // short idle.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.idle(10);
    }

    @Test
    public void networkLossClosesAndItsReturnReconnects() throws Exception {
        final String jid = AppDriver.signedUpAccount();
        // The service is created first, so it exists when the connectivity broadcasts arrive.
        Robolectric.buildService(MelodyService.class).create();
        network(true); // the first, sticky, delivery
        network(false);
        // After the network goes down, the account must already be offline with no waiting.
        assertFalse(MelodyService.getInstance().isOnline(jid));
        network(true);
        AppDriver.waitFor(() -> MelodyService.getInstance().isOnline(jid));
    }

    @Test
    public void backgroundSetsAwayAndComingBackRestores() throws Exception {
        String jid = AppDriver.signedUpAccount();
        final List<Presence> sent = new ArrayList<Presence>();
        // Records every Presence the app's own connection writes; the PacketTypeFilter makes the
        // cast safe. The listener is added before any screen is built, so the first presence sent
        // is caught.
        MelodyService.getInstance().getConnection(jid).addPacketWriterListener(p -> sent.add((Presence) p),
                new org.jivesoftware.smack.filter.PacketTypeFilter(Presence.class));
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing and stopping the only screen must send an away presence. Its status text must
        // begin with the fixed prefix checked below.
        first.pause().stop();
        AppDriver.waitFor(() -> !sent.isEmpty());
        assertEquals(Presence.Mode.away, sent.get(0).getMode());
        assertTrue(sent.get(0).getStatus().startsWith("اخر ظهور الساعة"));

        // A new MainActivity coming up must send a second presence, this time available.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.waitFor(() -> sent.size() > 1);
        assertEquals(Presence.Mode.available, sent.get(1).getMode());
    }

    @Test
    public void backToTheSameScreenRestores() throws Exception {
        String jid = AppDriver.signedUpAccount();
        final List<Presence> sent = new ArrayList<Presence>();
        MelodyService.getInstance().getConnection(jid).addPacketWriterListener(p -> sent.add((Presence) p),
                new org.jivesoftware.smack.filter.PacketTypeFilter(Presence.class));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        AppDriver.waitFor(() -> !sent.isEmpty());
        // Unlike the test above, the same activity instance is restarted and resumed, which must
        // also restore available.
        main.restart().resume();
        AppDriver.waitFor(() -> sent.size() > 1);
        assertEquals(Presence.Mode.available, sent.get(1).getMode());
    }

    @Test
    public void pingIsAnswered() throws Exception {
        String jid = AppDriver.signedUpAccount();
        peer = AppDriver.peer();
        Ping ping = new Ping();
        ping.setTo(MelodyService.getInstance().getConnection(jid).getUser());
        // The collector is created before the ping is sent, so a fast reply cannot be missed. It
        // matches only packets carrying the ping's ID.
        PacketCollector collector = peer.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
        peer.sendPacket(ping);
        // nextResult returns null after 5000 ms without a reply, which the next assertion reports.
        IQ reply = (IQ) collector.nextResult(5000);
        assertNotNull(reply);
        assertEquals(IQ.Type.RESULT, reply.getType());
    }

    @Test
    public void versionIsAnsweredUnlessHidden() throws Exception {
        String jid = AppDriver.signedUpAccount();
        peer = AppDriver.peer();
        String to = MelodyService.getInstance().getConnection(jid).getUser();
        org.jivesoftware.smackx.packet.Version reply = (org.jivesoftware.smackx.packet.Version) askVersion(to);
        assertEquals("MeloDyTalk", reply.getName());

        // With hideVersion saved the app must not answer, so askVersion times out after 3 seconds
        // and returns null.
        MelodyService.getInstance().saveSetting("hideVersion", true);
        assertEquals(null, askVersion(to));
    }

    private IQ askVersion(String to) {
        org.jivesoftware.smackx.packet.Version request = new org.jivesoftware.smackx.packet.Version();
        request.setTo(to);
        PacketCollector collector = peer.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        peer.sendPacket(request);
        // Returns null on timeout. The collector is cancelled either way so it stops gathering
        // packets on the peer's connection.
        IQ reply = (IQ) collector.nextResult(3000);
        collector.cancel();
        return reply;
    }

    @Test
    public void removingTheAndroidAccountDeletesTheRowAndDisconnects() throws Exception {
        String jid = AppDriver.signedUpAccount();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        // The service's binder is wrapped as the platform's IAccountAuthenticator, so the test
        // calls it the way AccountManager would.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticationService.class, bind).create().get().onBind(bind));
        // A one-element array lets the anonymous response store the result it receives.
        final Bundle[] result = new Bundle[1];
        authenticator.getAccountRemovalAllowed(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) { result[0] = value; }
            public void onRequestContinued() { }
            public void onError(int code, String message) { }
        }, new Account(jid, RuntimeEnvironment.getApplication().getString(R.string.app_name)));
        // result[0] is read right after the call, so the response must have been delivered during
        // it. The removal must be allowed, the account row for the JID must be gone from the
        // provider, and the JID must be offline.
        assertTrue(result[0].getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MelodyProvider.accountUri, null, "jid = ?", new String[]{jid}, null);
        assertEquals(0, c.getCount());
        c.close();
        assertFalse(MelodyService.getInstance().isOnline(jid));
    }
}
