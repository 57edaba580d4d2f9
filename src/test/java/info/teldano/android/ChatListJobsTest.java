/*
 * Drives the main screen's chat list under Robolectric against a second XMPP client that writes to
 * the signed-up account. Each test signs up through AppDriver, opens that peer, sends chat
 * messages with ChatScreens.peerSays, and then checks the list rows, their long-press sheet, the
 * floating action menu and message notifications. The peer is kept in a field so the @After method
 * can close it together with the app's connections. Deliveries arrive on Smack's threads and reach
 * the views only while the main looper runs, so most checks poll with AppDriver.waitFor instead of
 * asserting once.
 */
package info.teldano.android;

import static info.teldano.android.ChatScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.shadows.ShadowMediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import org.robolectric.shadows.ShadowVibrator;
import android.app.Dialog;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import info.teldano.R;
import info.teldano.android.Chats.ActivityChatDetails;
import info.teldano.android.MemberAdapter.RosterFragment;
import info.teldano.android.MemberAdapter.chatlist.ChatsFragment;
import info.teldano.android.MemberAdapter.chatlist.Contact;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.nawrs.ProfailActivity;
import info.teldano.android.talk.AppGlobals;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The chat list tab of the main screen, with a peer client writing to the account on Prosody. */
@RunWith(RobolectricTestRunner.class)
public class ChatListJobsTest {
    /**
     * Kept as a field rather than a local so disconnect() can close it even when a test fails
     * partway; it is still null if a test fails before AppDriver.peer() returns.
     */
    private XMPPConnection peer;

    /**
     * Runs after each test, passed or failed, so no connection from one test is still open in the
     * next.
     */
    @After
    public void disconnect() {
        MelodyService.getInstance().disconnectAll();
        if (peer != null)
            peer.disconnect();
    }

    /** The row view the chat list shows for jid. */
    static View rowView(Activity main, String jid) {
        // Scans the adapter's current items by position and matches Contact.jid with equals, so
        // jid must be the bare address; a full JID with a resource finds no row.
        ListView list = main.findViewById(R.id.users_chats);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Contact) list.getAdapter().getItem(i)).jid.equals(jid))
                return list.getAdapter().getView(i, null, list);
        return null;
    }

    /**
     * Every stored message row of one jid, ordered by _id; the caller must close the cursor, as
     * the waits below do right after counting.
     */
    static Cursor rows(String jid) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(MelodyProvider.messageUri, null, "jid = ?", new String[]{jid}, "_id");
    }

    /** Long-presses the chat list row of jid and picks an item of the sheet it shows. */
    static void chatOption(Activity main, String jid, int item) {
        // Calls the long-click listener directly with a freshly inflated row instead of sending a
        // touch, passing the position as both position and id.
        ListView list = main.findViewById(R.id.users_chats);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Contact) list.getAdapter().getItem(i)).jid.equals(jid))
                list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
        // Lets the main looper run for 100 ms so the bottom sheet is showing before it is looked
        // up.
        AppDriver.idle(100);
        // The sheet is taken as the most recently shown dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView grid = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        // Matches each grid entry's MenuItem id against item, e.g. R.id.archiv, and clicks the
        // matching entry.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((MenuItem) grid.getAdapter().getItem(i)).getItemId() == item)
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        // Gives the chosen action's handler time on the main looper before the caller checks its
        // effects.
        AppDriver.idle(100);
    }

    @Test
    public void rowShowsLastMessageTimeAndUnreadUntilOpenedAndComesBackFromTheTable() throws Exception {
        // currentAccount is read after signedUpMain so it names the account that was just
        // registered.
        Activity main = AppDriver.signedUpMain();
        String account = MelodyService.currentAccount;
        peer = AppDriver.peer();
        // Strips the resource, because chat rows are keyed by the bare JID.
        final String peerJid = StringUtils.parseBareAddress(peer.getUser());
        peerSays(peer, account, "one");
        peerSays(peer, account, "two");
        // Two messages from one peer must give one row whose unreadCount is 2; the row is looked
        // up again on every poll since it may not exist yet.
        AppDriver.waitFor(() -> chatRow(main, peerJid) != null && chatRow(main, peerJid).unreadCount == 2);
        View row = rowView(main, peerJid);
        assertEquals("two", ((TextView) row.findViewById(R.id.chat_row_message)).getText().toString());
        // Only a two-digit, colon, two-digit time is checked, e.g. 09:05; no date part is
        // expected.
        assertTrue(((TextView) row.findViewById(R.id.chat_row_time)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals("2", ((TextView) row.findViewById(R.id.chat_row_badge)).getText().toString());

        // Opening the chat from the list must reset the count to 0 and hide the badge entirely
        // (GONE), not just blank its text.
        openFromChatList(main, peerJid);
        assertEquals(0, chatRow(main, peerJid).unreadCount);
        assertEquals(View.GONE, rowView(main, peerJid).findViewById(R.id.chat_row_badge).getVisibility());

        // A new process starts with an empty chat list: pulling it down rebuilds the rows from the table.
        AppGlobals.contactStore.remove(chatRow(main, peerJid));
        // The ChatsFragment is found among the support fragment manager's fragments and its
        // onRefresh is called directly, as a pull-down gesture would.
        for (Fragment f : ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().getFragments())
            if (f instanceof ChatsFragment)
                ((ChatsFragment) f).onRefresh();
        AppDriver.waitFor(() -> chatRow(main, peerJid) != null);
        // The rebuilt row must show the newer of the two messages.
        assertEquals("two", ((TextView) rowView(main, peerJid).findViewById(R.id.chat_row_message)).getText().toString());
    }

    @Test
    public void archiveWritesTheChatToATextFileAndDeleteRemovesTheConversation() throws Exception {
        Activity main = AppDriver.signedUpMain();
        String account = MelodyService.currentAccount;
        peer = AppDriver.peer();
        final String peerJid = StringUtils.parseBareAddress(peer.getUser());
        peerSays(peer, account, "keep this");
        peerSays(peer, account, "and this");
        AppDriver.waitFor(() -> chatRow(main, peerJid) != null && chatRow(main, peerJid).unreadCount == 2);
        // Also waits until both messages are stored, not just shown, so the archive and the delete
        // act on two rows.
        AppDriver.waitFor(() -> { Cursor c = rows(peerJid); int n = c.getCount(); c.close(); return n == 2; });

        chatOption(main, peerJid, R.id.archiv);
        // The archive lands in a day-and-month folder under archiveDir, from the dd_MM/ pattern,
        // named after the user part of the peer's JID, e.g. user@host gives user.txt.
        File archive = new File(com.AppFolders.archiveDir + new SimpleDateFormat("dd_MM/").format(new Date())
                + StringUtils.parseName(peerJid) + ".txt");
        AppDriver.waitFor(archive::exists);
        String text = new String(Files.readAllBytes(archive.toPath()), "UTF-8");
        // Expects the sender's bare JID, a colon and a newline before the first body, with the
        // messages in the order received; the file text is the failure message so a mismatch
        // prints it.
        assertTrue(text, text.contains(peerJid + ":\nkeep this\n") && text.indexOf("keep this") < text.indexOf("and this"));

        chatOption(main, peerJid, R.id.delusers);
        // The row must be gone at once after chatOption's idle, while the stored rows are polled
        // below as they may be removed later.
        assertNull(chatRow(main, peerJid));
        AppDriver.waitFor(() -> { Cursor c = rows(peerJid); int n = c.getCount(); c.close(); return n == 0; });
    }

    @Test
    public void listChangesOnlyWithItsNotifyOnTheUiThread() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        final String peerJid = StringUtils.parseBareAddress(peer.getUser());
        ListView list = main.findViewById(R.id.users_chats);
        // The row count before the peer writes, to compare against once the store has taken the
        // message.
        int shown = list.getAdapter().getCount();
        peerSays(peer, MelodyService.currentAccount, "hello");
        // the store takes the message on Smack's thread; the main looper does not run meanwhile
        long end = System.currentTimeMillis() + 20000;
        // Gives up after 20 s; the loop ends as soon as the store gains an entry.
        while (AppGlobals.contactStore.contactList.size() == shown && System.currentTimeMillis() < end)
            Thread.sleep(50);
        // The adapter must still report the old count although its store has grown, so it follows
        // the store only once notified.
        assertEquals(shown, list.getAdapter().getCount());
        // AppDriver.waitFor runs the main looper, so the pending notify now delivers the new row.
        AppDriver.waitFor(() -> chatRow(main, peerJid) != null);
    }

    @Test
    public void floatingMenuAddsAFriendWhoseChatOpensFromTheContactList() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        final String peerJid = StringUtils.parseBareAddress(peer.getUser());
        View fab1 = main.findViewById(R.id.fab_1);
        // Opening the floating menu must show the label beside fab_1.
        main.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tfab_1).getVisibility());

        fab1.performClick();
        // Picking fab_1 must close the menu again before its add dialog appears.
        assertEquals(View.GONE, main.findViewById(R.id.tfab_1).getVisibility());
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.userjid)).setText(peerJid);
        add.findViewById(R.id.positive_button).performClick();
        // The added friend is confirmed in the service's roster for the current account, not in
        // any view.
        AppDriver.waitFor(() -> MelodyService.getInstance().getRoster(MelodyService.currentAccount).getEntry(peerJid) != null);

        RosterFragment roster = null;
        for (Fragment f : ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().getFragments())
            if (f instanceof RosterFragment)
                roster = (RosterFragment) f;
        final RecyclerView contacts = roster.getView().findViewById(R.id.recyclerView);
        // The RecyclerView lays out its children only after the roster updates, so the count is
        // polled.
        AppDriver.waitFor(() -> contacts.getChildCount() > 0);
        View contactRow = null;
        for (int i = 0; i < contacts.getChildCount(); i++)
            if (((TextView) contacts.getChildAt(i).findViewById(R.id.namep)).getText().toString().contains(StringUtils.parseName(peerJid)))
                contactRow = contacts.getChildAt(i);
        assertNotNull(contactRow);
        contactRow.findViewById(R.id.lyt_parent).performClick();
        // follow returns the activity the contact tap started from main, expected to be the chat
        // screen.
        ActivityChatDetails chat = (ActivityChatDetails) AppDriver.follow(main);
        assertEquals(peerJid, ((TextView) chat.findViewById(R.id.action_bar_title_1)).getText().toString());

        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.fab_2).performClick();
        // fab_2 must start ProfailActivity; the shadow reports the started intent without
        // launching it.
        assertEquals(ProfailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.fab_3).performClick();
        // fab_3 must show a dialog that has a room_name field.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.room_name));
    }

    @Test
    public void messageNotificationSoundsAndVibratesAsSetAndOpensTheChat() throws Exception {
        Activity main = AppDriver.signedUpMain();
        String account = MelodyService.currentAccount;
        peer = AppDriver.peer();
        final String peerJid = StringUtils.parseBareAddress(peer.getUser());
        final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A thread-safe list, because players may be created off the test thread while waitFor
        // reads the list.
        final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every media source reports a 60000 ms duration with no preparation delay, long enough to
        // still be playing when checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Raises the ring stream volume to 5 before the message arrives.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        peerSays(peer, account, "knock knock");
        // The message notification is posted with id 0.
        AppDriver.waitFor(() -> shadowOf(notifications).getNotification(0) != null);
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals(peerJid, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("knock knock", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Exactly one player must have been created, and it must be playing.
        AppDriver.waitFor(() -> players.size() == 1 && players.get(0).isPlaying());
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow records the length of the last vibration, here 200 ms.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        // The notification's PendingIntent is unwrapped to its intent and started by hand, as a
        // tap would.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        Activity chat = AppDriver.open(open);
        final ListView messages = chat.findViewById(R.id.listview);
        AppDriver.waitFor(() -> messages.getAdapter().getCount() == 1);
        assertEquals(peerJid, ((TextView) chat.findViewById(R.id.action_bar_title_1)).getText().toString());
        // Opening the chat must cancel notification 0.
        assertNull(shadowOf(notifications).getNotification(0));
        AppDriver.back(chat);

        // With both keys set to false, the test expects neither sound nor vibration on the next
        // message.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean("soundDisabled", false).putBoolean("vibrationModet", false).commit();
        // Clears the recorded vibration so a 0 below shows that none happened after this point.
        ShadowVibrator.reset();
        players.clear();
        peerSays(peer, account, "quietly");
        AppDriver.waitFor(() -> shadowOf(notifications).getNotification(0) != null);
        shown = shadowOf(notifications).getNotification(0);
        assertEquals("quietly", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // No player was created for the second message.
        assertTrue(players.isEmpty());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }
}
