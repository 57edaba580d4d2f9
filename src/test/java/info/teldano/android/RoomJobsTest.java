/*
 * Tests group rooms end to end: the app, driven through Robolectric and AppDriver, against a live
 * MUC service, with plain Smack connections acting as the other occupants. Static helpers open the
 * rooms tab, save and join rooms through the add-room dialog, find list rows, message lines,
 * affiliation rows and fragment views, and wait for the next screen the app starts. Most tests
 * take a fresh room name from AppDriver.uniqueName and let the peer join first so that the peer
 * creates the room; where the app must own the room, the app joins first instead. The peer field
 * is shared with the helpers that open a peer, and the @After method disconnects the app's
 * accounts and that peer.
 */
package info.teldano.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import info.teldano.R;
import info.teldano.android.nawrs.MainActivity;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.room.AdminListFragment;
import info.teldano.android.room.MembersFragment;
import info.teldano.android.room.OutcastsFragment;
import info.teldano.android.room.Owner;
import info.teldano.android.room.OwnersFragment;
import info.teldano.android.room.RoomsFragment;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.view.Gravity;

import info.teldano.android.Chats.ActivityChatDetails;
import info.teldano.android.Chats.ChatMessage;
import info.teldano.android.MemberAdapter.RosterFragment;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.DefaultUserStatusListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Group rooms on Prosody's MUC: the app's account and a plain Smack peer. */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {

    private XMPPConnection peer;

    @After
    public void disconnect() {
        MelodyService.getInstance().disconnectAll();
        if (peer != null)
            peer.disconnect();
    }

    /** The peer's room, made by joining it under nick "peer"; a password if one is given. */
    MultiUserChat peerRoom(String name, String password) throws Exception {
        peer = AppDriver.peer();
        // Joining a room that does not exist yet creates it with the peer as occupant; the
        // password is then set through the room's configuration form, which the creating occupant
        // may submit.
        MultiUserChat muc = new MultiUserChat(peer, name + "@conference.chat.example");
        muc.join("peer");
        if (password != null) {
            // createAnswerForm copies the server's form into one that can be submitted; only the
            // room secret field is answered.
            Form form = muc.getConfigurationForm().createAnswerForm();
            form.setAnswer("muc#roomconfig_roomsecret", password);
            muc.sendConfigurationForm(form);
        }
        return muc;
    }

    /** Saves a room through the main screen's "add room" dialog. */
    static void addRoom(RoomsFragment rooms, String name, String nick, String password) {
        // Opens the add-room dialog from the main screen's menu, fills name, nick and password and
        // presses the positive button; the idle lets the list update before callers look for the
        // new row.
        shadowOf(rooms.getActivity()).clickMenuItem(R.id.add_room);
        Dialog add = ShadowDialog.getLatestDialog();
        type(add, R.id.room_name, name);
        type(add, R.id.nick_name, nick);
        type(add, R.id.pass, password);
        add.findViewById(R.id.positive_button).performClick();
        AppDriver.idle(500);
    }

    /** Joins a saved room from the rooms tab as nick and returns its chat screen. */
    static Activity joinedRoom(String name, String nick) throws Exception {
        RoomsFragment rooms = roomsTab();
        // The room is saved with an empty password; clicking lyt_parentz, the row's body, starts
        // the chat screen that opened() then waits for.
        addRoom(rooms, name, nick, "");
        row(rooms, name).findViewById(R.id.lyt_parentz).performClick();
        return opened(rooms.getActivity());
    }

    /** Whether a row of the chat screen's message list shows text. */
    static boolean showsLine(Activity chat, String text) {
        // Only the children currently laid out are scanned, so a line scrolled out of view is not
        // found; rows without a text_content view are skipped.
        ListView list = chat.findViewById(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView line = list.getChildAt(i).findViewById(R.id.text_content);
            if (line != null && line.getText().toString().contains(text))
                return true;
        }
        return false;
    }

    /** The message line of the chat screen that shows text. */
    static TextView line(Activity chat, String text) {
        // Same scan as showsLine, returning the first matching view instead of a flag, or null
        // when none shows the text.
        ListView list = chat.findViewById(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView line = list.getChildAt(i).findViewById(R.id.text_content);
            if (line != null && line.getText().toString().contains(text))
                return line;
        }
        return null;
    }

    static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageInput)).setText(text);
        // The idle lets the send run before the caller checks the input or the peer's side.
        chat.findViewById(R.id.SendButton).performClick();
        AppDriver.idle(300);
    }

    /** The next room message with a body (the room's subject comes first). */
    static Message nextWithBody(MultiUserChat muc) {
        // Each wait lasts up to 5 seconds; a null from a timeout ends the loop and is returned to
        // the caller.
        Message message = muc.nextMessage(5000);
        while (message != null && message.getBody() == null)
            message = muc.nextMessage(5000);
        return message;
    }

    /**
     * Passes only messages with a body; it is used after a MessageTypeFilter in an AndFilter,
     * which stops at the first filter that fails, so only Message packets reach the cast.
     */
    static final PacketFilter withBody = packet -> ((Message) packet).getBody() != null;

    /** Opens the chat screen's occupants list, as its menu item does. */
    static void openOccupants(Activity chat) {
        // Closed first without animation so the menu item always starts from a closed drawer.
        DrawerLayout drawer = chat.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.END, false);
        shadowOf(chat).clickMenuItem(R.id.sidebar);
        // The drawer's slide animation, which reports it opened, does not run here.
        drawer.openDrawer(Gravity.END, false);
        AppDriver.idle(500);
    }

    /** Types text into the dialog on top and presses its OK button. */
    static void answer(String text) {
        // nick_edit is the text field of the prompt on top: the kick and ban reasons and the
        // invitation reason all go through it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nick_edit)).setText(text);
        AppDriver.clickText("موافق");
    }

    /** The view of the screen's fragment of a class. */
    static View fragmentView(Activity screen, Class<?> type) {
        // Returns the view of the first attached fragment of the given class, or null when none is
        // attached.
        for (Fragment f : ((AppCompatActivity) screen).getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f.getView();
        return null;
    }

    /** The row of an affiliation list that shows jid. */
    static View affiliateRow(View tab, String jid) {
        // Matches the namex text exactly, so the jid given must equal the shown text character for
        // character.
        ListView list = tab.findViewById(R.id.muc);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.namex)).getText().toString().equals(jid))
                return list.getChildAt(i);
        return null;
    }

    static boolean inRoom(MultiUserChat muc, String nick) {
        // Occupants are keyed by room/nick, so this is true while the nick is in the room as this
        // connection sees it.
        return muc.getOccupant(muc.getRoom() + "/" + nick) != null;
    }

    /** Signs up, opens the main screen and its rooms tab, and pulls the list to refresh. */
    static RoomsFragment roomsTab() throws Exception {
        // Tab index 3 is the rooms tab; the loop below picks its RoomsFragment among the attached
        // fragments and leaves rooms null if it is not attached.
        AppCompatActivity main = (AppCompatActivity) AppDriver.signedUpMain();
        ((TabLayout) main.findViewById(R.id.tabsx)).getTabAt(3).select();
        AppDriver.idle(500);
        RoomsFragment rooms = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof RoomsFragment)
                rooms = (RoomsFragment) f;
        // What the list's SwipeRefreshLayout calls when pulled down (its spinner animation, which
        // hands the pull on, does not run here).
        rooms.onRefresh();
        RecyclerView list = rooms.getView().findViewById(R.id.recyclerView);
        // Waits until the refreshed list has rows, so callers can look for saved rooms straight
        // away.
        AppDriver.waitFor(() -> list.getChildCount() > 0);
        return rooms;
    }

    /** Waits until from starts a screen of the app, and opens it. */
    static Activity opened(Activity from) throws Exception {
        // The one-element array keeps the found intent across polls; intents without a component,
        // such as implicit ones, are skipped, so only the app's own screens are opened.
        Intent[] next = new Intent[1];
        AppDriver.waitFor(() -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null)
                next[0] = intent;
            return next[0] != null;
        });
        return AppDriver.open(next[0]);
    }

    static View row(RoomsFragment rooms, String title) {
        // Matches the title exactly among the laid-out rows; null when the room is not shown.
        RecyclerView list = rooms.getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title))
                return row;
        }
        return null;
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void savedRoomsShownAddedEditedAndRemoved() throws Exception {
        RoomsFragment rooms = roomsTab();
        // Either of two names counts, so the check holds whichever of them the server's default
        // room has.
        assertNotNull(row(rooms, "lobby") == null ? row(rooms, "تعارف") : row(rooms, "lobby"));

        String name = AppDriver.uniqueName();
        addRoom(rooms, name, "sam", "");
        // A row's time view shows the room's nick; the nick is also stored in chatPreferences
        // under nick_ plus the room's full jid.
        assertEquals("sam", ((TextView) row(rooms, name).findViewById(R.id.time)).getText().toString());
        assertEquals("sam", MainActivity.chatPreferences.getString("nick_" + name + "@conference.chat.example", null));

        // The row's more button opens its menu; the edit item reopens the room dialog, where only
        // the nick is retyped.
        row(rooms, name).findViewById(R.id.more).performClick();
        AppDriver.clickText("تعديل");
        Dialog edit = ShadowDialog.getLatestDialog();
        type(edit, R.id.nick_name, "max");
        edit.findViewById(R.id.positive_button).performClick();
        AppDriver.idle(500);
        assertEquals("max", ((TextView) row(rooms, name).findViewById(R.id.time)).getText().toString());
        assertEquals("max", MainActivity.chatPreferences.getString("nick_" + name + "@conference.chat.example", null));

        row(rooms, name).findViewById(R.id.more).performClick();
        AppDriver.clickText("حذف");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        AppDriver.idle(500);
        assertNull(row(rooms, name));
        // Deleting must remove both the row and the room_ key for the room's full jid.
        assertFalse(MainActivity.chatPreferences.contains("room_" + name + "@conference.chat.example"));
    }

    @Test
    public void addedRoomsTakeTheirPlaceInTheList() throws Exception {
        RoomsFragment rooms = roomsTab();
        // Added in order a then b, which is also name order; a must sit at the lower adapter
        // position.
        String name = AppDriver.uniqueName();
        addRoom(rooms, name + "a", "sam", "");
        addRoom(rooms, name + "b", "sam", "");
        RecyclerView list = rooms.getView().findViewById(R.id.recyclerView);
        assertTrue(list.getChildAdapterPosition(row(rooms, name + "a")) < list.getChildAdapterPosition(row(rooms, name + "b")));
    }

    @Test
    public void recycledRowShowsItsOwnRoomsCount() throws Exception {
        String name = AppDriver.uniqueName();
        // The peer alone is in the room, so its row's content view shows an occupant count of 1.
        peerRoom(name, null);
        RoomsFragment rooms = roomsTab();
        addRoom(rooms, name, "sam", "");
        AppDriver.waitFor(() -> ((TextView) row(rooms, name).findViewById(R.id.content)).getText().toString().equals("1"));
        // To the list's end and straight back: the rows come back recycled from rooms whose counts
        // are still being asked for.
        RecyclerView list = rooms.getView().findViewById(R.id.recyclerView);
        // Scrolling 100000 pixels each way reaches both ends whatever the list's length.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -100000);
        // Waiting until the last stored room's count has arrived in occupantCounts, then idling,
        // lets the late count replies arrive before the row is checked.
        List<info.teldano.android.room.Room> all = info.teldano.android.talk.AppGlobals.roomStore.roomList;
        String last = all.get(all.size() - 1).jid;
        AppDriver.waitFor(() -> info.teldano.android.room.RoomAdapter.occupantCounts.containsKey(last));
        AppDriver.idle(300);
        TextView count = row(rooms, name).findViewById(R.id.content);
        assertEquals("1", count.getText().toString());
        // The count must be visible as well as correct.
        assertTrue(count.isShown());
    }

    @Test
    public void joinWithNickAndPasswordThenLeave() throws Exception {
        String name = AppDriver.uniqueName();
        // The room is protected by pw1, and the app saves the same password below.
        MultiUserChat peerMuc = peerRoom(name, "pw1");
        RoomsFragment rooms = roomsTab();
        addRoom(rooms, name, "sam", "pw1");
        // A count of 1 is the peer only, before the app joins.
        AppDriver.waitFor(() -> ((TextView) row(rooms, name).findViewById(R.id.content)).getText().toString().equals("1"));
        row(rooms, name).findViewById(R.id.lyt_parentz).performClick();
        Activity chat = opened(rooms.getActivity());
        assertEquals(ActivityChatDetails.class, chat.getClass());
        // The peer's view of the room gains nick sam once the app is in.
        AppDriver.waitFor(() -> inRoom(peerMuc, "sam"));

        ((DrawerLayout) chat.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // The leave item in the start drawer finishes the chat screen and takes the app out of the
        // room, as the peer sees it.
        AppDriver.clickText("مغادرة الغرفة");
        assertTrue(chat.isFinishing());
        AppDriver.waitFor(() -> !inRoom(peerMuc, "sam"));
    }

    @Test
    public void takenNickOffersRetryWithAnother() throws Exception {
        String name = AppDriver.uniqueName();
        MultiUserChat peerMuc = peerRoom(name, "pw1");
        RoomsFragment rooms = roomsTab();
        // The app's nick equals the peer's own, so the join is refused and the app shows its
        // taken-nick message with a retry item.
        addRoom(rooms, name, "peer", "pw1");
        row(rooms, name).findViewById(R.id.lyt_parentz).performClick();
        AppDriver.waitFor(() -> AppDriver.shows("هذا الاسم موجود في الغرفة اعد الدخول باسم مختلف "));
        // The retry item opens the room dialog again; the new nick typed there joins at once and
        // opens the chat screen.
        AppDriver.clickText("إعادة الدخول");
        type(ShadowDialog.getLatestDialog(), R.id.nick_name, "sam");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertEquals(ActivityChatDetails.class, opened(rooms.getActivity()).getClass());
        assertTrue(inRoom(peerMuc, "sam"));
    }

    @Test
    public void chatListJoinWhileOfflineOffersToConnect() throws Exception {
        String name = AppDriver.uniqueName(), room = name + "@conference.chat.example";
        MultiUserChat peerMuc = peerRoom(name, null);
        RoomsFragment rooms = roomsTab();
        Activity main = rooms.getActivity();
        addRoom(rooms, name, "sam", "");
        row(rooms, name).findViewById(R.id.lyt_parentz).performClick();
        Activity chat = opened(main);
        // The peer's message, once shown, gives the room a row in the chat list after the chat
        // screen is left.
        peerMuc.sendMessage("hello");
        AppDriver.waitFor(() -> showsLine(chat, "hello"));
        AppDriver.back(chat);
        // the status item takes the account offline, out of its rooms
        shadowOf(main).clickMenuItem(R.id.statuszx);
        // Confirming the status dialog takes the account offline; the room's row is then looked up
        // in the chat list.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        AppDriver.waitFor(() -> ChatScreens.chatRow(main, room) != null);
        ListView list = main.findViewById(R.id.users_chats);
        // The row's position is found by identity against ChatScreens.chatRow, and
        // performItemClick gets a newly built view for that position, as a tap would.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == ChatScreens.chatRow(main, room))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Joining while offline must offer to connect; the connect item brings the account back
        // online.
        AppDriver.clickText("الانضمام للغرفة!");
        AppDriver.waitFor(() -> AppDriver.shows("الاتصال بالبرنامج"));
        AppDriver.clickText("الاتصال بالبرنامج");
        AppDriver.waitFor(() -> MelodyService.getInstance().isOnline(MelodyService.currentAccount));
    }

    @Test
    public void roomChatSendsReceivesAndNotifiesMentions() throws Exception {
        String name = AppDriver.uniqueName();
        MultiUserChat peerMuc = peerRoom(name, null);
        Activity chat = joinedRoom(name, "sam");
        AppDriver.waitFor(() -> inRoom(peerMuc, "sam"));

        send(chat, "hello all");
        // The app's message reaches the peer from the app's occupant address, room/sam.
        Message heard = nextWithBody(peerMuc);
        assertEquals("hello all", heard.getBody());
        assertEquals(peerMuc.getRoom() + "/sam", heard.getFrom());
        AppDriver.waitFor(() -> showsLine(chat, "hello all"));

        peerMuc.sendMessage("welcome");
        // An incoming line shows the sender's nick and the body on separate lines.
        AppDriver.waitFor(() -> showsLine(chat, "peer\nwelcome"));

        // With the chat screen left, a message naming sam raises notification 0 with the message
        // text.
        AppDriver.back(chat);
        peerMuc.sendMessage("sam, look");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppDriver.waitFor(() -> shadowOf(notifications).getNotification(0) != null);
        assertTrue(shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString().contains("sam, look"));
    }

    @Test
    public void occupantsJoinsLeavesAndRoleChangesShownAsLines() throws Exception {
        String name = AppDriver.uniqueName();
        MultiUserChat peerMuc = peerRoom(name, null);
        Activity chat = joinedRoom(name, "sam");
        AppDriver.waitFor(() -> inRoom(peerMuc, "sam"));

        // A second peer; it is disconnected in finally because the @After method closes only the
        // peer field.
        XMPPConnection bob = AppDriver.peer();
        try {
            MultiUserChat bobMuc = new MultiUserChat(bob, peerMuc.getRoom());
            bobMuc.join("bob");
            // Each change must appear as its own line: the join with its role, the moderator grant
            // by the room's creator, then the leave.
            AppDriver.waitFor(() -> showsLine(chat, "انضم [مشترك] bob:"));
            peerMuc.grantModerator("bob");
            AppDriver.waitFor(() -> showsLine(chat, "مسؤل bob:"));
            bobMuc.leave();
            AppDriver.waitFor(() -> showsLine(chat, "غادر bob:"));
        } finally {
            bob.disconnect();
        }
    }

    @Test
    public void occupantsListOpensPrivateChat() throws Exception {
        String name = AppDriver.uniqueName();
        MultiUserChat peerMuc = peerRoom(name, null);
        Activity chat = joinedRoom(name, "sam");
        AppDriver.waitFor(() -> inRoom(peerMuc, "sam"));
        // Collects only chat-type messages with a body, so the room's groupchat traffic never
        // reaches it.
        PacketCollector privately = peer.createPacketCollector(new AndFilter(new MessageTypeFilter(Message.Type.chat), withBody));

        // The drawer is opened by hand after the menu item, as openOccupants does.
        shadowOf(chat).clickMenuItem(R.id.sidebar);
        ((DrawerLayout) chat.findViewById(R.id.drawer_layout)).openDrawer(Gravity.END, false);
        AppDriver.idle(500);
        assertTrue(AppDriver.shows("sam"));
        // the peer has not written: a private chat opens with him all the same
        AppDriver.clickText("peer");
        // Tapping the peer finishes the room screen and starts the private chat screen.
        AppDriver.finished(chat);
        Activity direct = opened(chat);
        send(direct, "just you");
        Message heard = (Message) privately.nextResult(5000);
        assertEquals("just you", heard.getBody());
        // The private message reaches the peer from the app's occupant address, not its account.
        assertEquals(peerMuc.getRoom() + "/sam", heard.getFrom());

        // The reply goes to the app's occupant address, which the room service passes on to the
        // app's connection.
        Message reply = new Message(peerMuc.getRoom() + "/sam", Message.Type.chat);
        reply.setBody("got it");
        peer.sendPacket(reply);
        AppDriver.waitFor(() -> showsLine(direct, "got it"));
    }

    @Test
    public void ownerKicksAndBansWithReason() throws Exception {
        String name = AppDriver.uniqueName();
        // The app joins first and so owns the new room; the peer joins after, with a listener that
        // records how it was removed.
        Activity chat = joinedRoom(name, "sam");
        peer = AppDriver.peer();
        MultiUserChat peerMuc = new MultiUserChat(peer, name + "@conference.chat.example");
        String[] outcome = new String[1];
        peerMuc.addUserStatusListener(new DefaultUserStatusListener() {
            public void kicked(String actor, String reason) { outcome[0] = "kicked " + reason; }
            public void banned(String actor, String reason) { outcome[0] = "banned " + reason; }
        });
        peerMuc.join("peer");
        // Waits on the app's own MultiUserChat for the room, taken from MelodyService, so the
        // occupants list can include the peer.
        AppDriver.waitFor(() -> inRoom(MelodyService.getInstance().getMucRooms(MelodyService.currentAccount).get(peerMuc.getRoom()), "peer"));

        openOccupants(chat);
        // Long-clicking opens the occupant menu; the kick item asks for a reason, typed through
        // answer().
        AppDriver.longClickText("peer");
        AppDriver.clickText("طرد");
        answer("spam");
        AppDriver.waitFor(() -> "kicked spam".equals(outcome[0]));

        // The peer rejoins after the kick so the ban can be tried on it; the ban overwrites
        // outcome.
        peerMuc.join("peer");
        AppDriver.waitFor(() -> inRoom(MelodyService.getInstance().getMucRooms(MelodyService.currentAccount).get(peerMuc.getRoom()), "peer"));
        openOccupants(chat);
        AppDriver.longClickText("peer");
        AppDriver.clickText("فصل");
        answer("bye");
        AppDriver.waitFor(() -> "banned bye".equals(outcome[0]));
    }

    @Test
    public void ownerChangesRoleAndAffiliation() throws Exception {
        String name = AppDriver.uniqueName();
        Activity chat = joinedRoom(name, "sam");
        peer = AppDriver.peer();
        MultiUserChat peerMuc = new MultiUserChat(peer, name + "@conference.chat.example");
        peerMuc.join("peer");
        String peerInRoom = peerMuc.getRoom() + "/peer";
        AppDriver.waitFor(() -> inRoom(MelodyService.getInstance().getMucRooms(MelodyService.currentAccount).get(peerMuc.getRoom()), "peer"));

        openOccupants(chat);
        AppDriver.longClickText("peer");
        AppDriver.clickText("المزيد");
        // The more item opens the role and affiliation choices; the result is checked on the
        // peer's own view of its occupant entry.
        AppDriver.clickText("منح كمسؤل");
        AppDriver.waitFor(() -> "moderator".equals(peerMuc.getOccupant(peerInRoom).getRole()));

        // The occupants list is reopened for each action, as the menu closes after one choice.
        openOccupants(chat);
        AppDriver.longClickText("peer");
        AppDriver.clickText("المزيد");
        AppDriver.clickText("منح كمدير");
        AppDriver.waitFor(() -> "admin".equals(peerMuc.getOccupant(peerInRoom).getAffiliation()));
    }

    /** The app in a new room with the peer, its occupants' menu opened on the peer; returns the peer's room. */
    private MultiUserChat occupantMenuOnThePeer() throws Exception {
        // Same setup as the moderation tests, stopping with the long-click menu open, so callers
        // can make the peer leave before choosing an item.
        String name = AppDriver.uniqueName();
        Activity chat = joinedRoom(name, "sam");
        peer = AppDriver.peer();
        MultiUserChat peerMuc = new MultiUserChat(peer, name + "@conference.chat.example");
        peerMuc.join("peer");
        AppDriver.waitFor(() -> inRoom(MelodyService.getInstance().getMucRooms(MelodyService.currentAccount).get(peerMuc.getRoom()), "peer"));
        openOccupants(chat);
        AppDriver.longClickText("peer");
        return peerMuc;
    }

    @Test
    public void banOfAnOccupantWhoLeftAsksNothing() throws Exception {
        MultiUserChat peerMuc = occupantMenuOnThePeer();
        MultiUserChat mine = MelodyService.getInstance().getMucRooms(MelodyService.currentAccount).get(peerMuc.getRoom());
        // The menu is recorded before the peer leaves; after the ban item the latest dialog must
        // still be that menu, so no reason prompt opened.
        Dialog menu = ShadowDialog.getLatestDialog();
        peerMuc.leave();
        AppDriver.waitFor(() -> !inRoom(mine, "peer"));
        AppDriver.clickText("فصل");
        AppDriver.idle(300);
        assertSame(menu, ShadowDialog.getLatestDialog());
    }

    @Test
    public void roleActionForAnOccupantWhoLeftChangesNothing() throws Exception {
        MultiUserChat peerMuc = occupantMenuOnThePeer();
        MultiUserChat mine = MelodyService.getInstance().getMucRooms(MelodyService.currentAccount).get(peerMuc.getRoom());
        AppDriver.clickText("المزيد");
        peerMuc.leave();
        AppDriver.waitFor(() -> !inRoom(mine, "peer"));
        // Uncaught exceptions from other threads are recorded instead of ending the run; the
        // earlier handler is put back in finally.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            AppDriver.clickText("منح كمدير");
            // The real sleep gives a background thread time to fail before crash is checked.
            Thread.sleep(1000);
            AppDriver.idle(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
    }

    @Test
    public void inviteAContactToTheRoom() throws Exception {
        String name = AppDriver.uniqueName();
        RoomsFragment rooms = roomsTab();
        peer = AppDriver.peer();
        String peerJid = StringUtils.parseBareAddress(peer.getUser());
        String[] invited = new String[1];
        MultiUserChat.addInvitationListener(peer, (conn, room, inviter, reason, password, message) -> invited[0] = room + " " + reason);
        // The add item with the peer's jid adds it as a contact; waiting for its presence lets the
        // invite list show it.
        shadowOf(rooms.getActivity()).clickMenuItem(R.id.add);
        type(ShadowDialog.getLatestDialog(), R.id.userjid, peerJid);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        AppDriver.waitFor(() -> MelodyService.getInstance().getPresenceFor(MelodyService.currentAccount, peerJid).isAvailable());

        addRoom(rooms, name, "sam", "");
        row(rooms, name).findViewById(R.id.lyt_parentz).performClick();
        Activity chat = opened(rooms.getActivity());
        ((DrawerLayout) chat.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        AppDriver.clickText("دعوة صديق");
        AppDriver.clickText(peerJid);
        answer("join us");
        // The peer's listener records room and reason in one string, compared as a whole.
        AppDriver.waitFor(() -> (name + "@conference.chat.example join us").equals(invited[0]));
    }

    @Test
    public void invitationAcceptedOrDeclined() throws Exception {
        AppCompatActivity main = (AppCompatActivity) AppDriver.signedUpMain();
        String account = MelodyService.currentAccount;
        // The contacts fragment's view is where the invitation rows appear; roster copies it into
        // a final variable for the lambdas.
        View contacts = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof RosterFragment)
                contacts = f.getView();
        View roster = contacts;
        peer = AppDriver.peer();
        String accepted = AppDriver.uniqueName(), declined = AppDriver.uniqueName();
        MultiUserChat first = new MultiUserChat(peer, accepted + "@conference.chat.example");
        first.join("peer");
        first.invite(account, "come");
        AppDriver.waitFor(() -> AppDriver.shows(roster, accepted));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The invitation notification has id 7; its channel must be registered with the
        // notification manager.
        String channel = shadowOf(notifications).getNotification(7).getChannelId();
        assertTrue(channel != null && notifications.getNotificationChannel(channel) != null);
        AppDriver.clickText("انضمام");
        // After accepting, the app's occupant nick is the local part of the account.
        AppDriver.waitFor(() -> inRoom(first, StringUtils.parseName(account)));
        AppDriver.waitFor(() -> !AppDriver.shows(roster, accepted));

        MultiUserChat second = new MultiUserChat(peer, declined + "@conference.chat.example");
        second.join("peer");
        second.invite(account, "come");
        AppDriver.waitFor(() -> AppDriver.shows(roster, declined));
        AppDriver.clickText("رفض");
        AppDriver.waitFor(() -> !AppDriver.shows(roster, declined));
        // Declining must leave the room out of the app's joined rooms.
        assertFalse(MelodyService.getInstance().getMucRooms(account).containsKey(declined + "@conference.chat.example"));
    }

    @Test
    public void affiliationListsShownAndEdited() throws Exception {
        String name = AppDriver.uniqueName();
        Activity chat = joinedRoom(name, "sam");
        ((DrawerLayout) chat.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        AppDriver.clickText("قوائم الصلاحيات");
        Activity lists = opened(chat);
        // The app created the room, so its own account appears in the owners list.
        AppDriver.waitFor(() -> affiliateRow(fragmentView(lists, OwnersFragment.class), MelodyService.currentAccount) != null);

        String other = AppDriver.uniqueName() + "@chat.example";
        shadowOf(lists).clickMenuItem(R.id.add);
        Dialog add = ShadowDialog.getLatestDialog();
        type(add, R.id.jid, other);
        ((Spinner) add.findViewById(R.id.spinner)).setSelection(1);
        // Spinner position 1 adds the jid as an admin.
        add.findViewById(R.id.positive_button).performClick();
        AppDriver.waitFor(() -> affiliateRow(fragmentView(lists, AdminListFragment.class), other) != null);

        // room_dell on the admin row removes the admin rights; the jid is then expected in the
        // members tab, index 2, and no longer among admins.
        affiliateRow(fragmentView(lists, AdminListFragment.class), other).findViewById(R.id.room_dell).performClick();
        ((TabLayout) lists.findViewById(R.id.tabs)).getTabAt(2).select();
        AppDriver.waitFor(() -> affiliateRow(fragmentView(lists, MembersFragment.class), other) == null
                ? false : affiliateRow(fragmentView(lists, AdminListFragment.class), other) == null);

        // status_iconx opens a choice of affiliations; the chosen item moves the jid into owners
        // and out of members.
        affiliateRow(fragmentView(lists, MembersFragment.class), other).findViewById(R.id.status_iconx).performClick();
        AppDriver.clickText("اونر");
        AppDriver.waitFor(() -> affiliateRow(fragmentView(lists, OwnersFragment.class), other) == null
                ? false : affiliateRow(fragmentView(lists, MembersFragment.class), other) == null);

        ((TabLayout) lists.findViewById(R.id.tabs)).getTabAt(3).select();
        shadowOf(lists).clickMenuItem(R.id.add);
        add = ShadowDialog.getLatestDialog();
        // In this dialog spinner position 3 adds the jid as an outcast, shown in the outcasts tab.
        type(add, R.id.jid, "spam" + other);
        ((Spinner) add.findViewById(R.id.spinner)).setSelection(3);
        add.findViewById(R.id.positive_button).performClick();
        AppDriver.waitFor(() -> affiliateRow(fragmentView(lists, OutcastsFragment.class), "spam" + other) != null);
    }

    @Test
    public void ownerChangesTheSubject() throws Exception {
        String name = AppDriver.uniqueName();
        Activity chat = joinedRoom(name, "sam");
        peer = AppDriver.peer();
        MultiUserChat peerMuc = new MultiUserChat(peer, name + "@conference.chat.example");
        peerMuc.join("peer");

        ((DrawerLayout) chat.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        AppDriver.clickText("موضوع الغرفة");
        Activity subject = opened(chat);
        subject.findViewById(R.id.edit).performClick();
        ((EditText) subject.findViewById(R.id.subject_edit)).setText("rules: be kind");
        // the picker's second smiley is ":-)"
        GridView grid = AppDriver.smileyPicker(subject);
        // The smiley is inserted as one character at index 14, right after the 14 typed
        // characters, and carries an ImageSpan; the same text with that character becomes the
        // subject the peer sees.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        subject.findViewById(R.id.ok).performClick();
        CharSequence shown = ((TextView) subject.findViewById(R.id.subject_view)).getText();
        assertEquals("rules: be kind\u222a", shown.toString());
        assertEquals(14, ((Spanned) shown).getSpanStart(((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class)[0]));
        AppDriver.waitFor(() -> "rules: be kind\u222a".equals(peerMuc.getSubject()));
    }

    @Test
    public void subjectScreenClosesForARoomNoLongerJoined() throws Exception {
        String name = AppDriver.uniqueName();
        Activity chat = joinedRoom(name, "sam");
        ((DrawerLayout) chat.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // The connection drops, as on a lost network, which forgets the joined rooms.
        MelodyService.getInstance().disconnectAll();
        // The subject item still starts its screen, which finishes at once because the room is no
        // longer among the joined ones.
        AppDriver.clickText("موضوع الغرفة");
        assertTrue(opened(chat).isFinishing());
    }

    @Test
    public void roomAddressInAMessageOpensThatRoom() throws Exception {
        String name = AppDriver.uniqueName(), other = AppDriver.uniqueName() + "@conference.chat.example";
        MultiUserChat peerMuc = peerRoom(name, null);
        Activity chat = joinedRoom(name, "sam");
        AppDriver.waitFor(() -> inRoom(peerMuc, "sam"));
        // A room address inside a message becomes a ClickableSpan; the span at the address's first
        // character is clicked directly.
        peerMuc.sendMessage("see " + other + " now");
        AppDriver.waitFor(() -> line(chat, other) != null);

        TextView line = line(chat, other);
        Spanned text = (Spanned) line.getText();
        ClickableSpan[] links = text.getSpans(text.toString().indexOf(other), text.toString().indexOf(other) + 1, ClickableSpan.class);
        links[0].onClick(line);
        Activity opened = opened(chat);
        // The opened screen gets the room jid as extra, and the room is queued among the pending
        // joins.
        assertEquals(other, opened.getIntent().getStringExtra("jid"));
        assertTrue(MelodyService.getInstance().getPendingJoins(MelodyService.currentAccount).containsKey(other));
    }

    @Test
    public void ownerSavesRoomSettingsChosenFromAList() throws Exception {
        String name = AppDriver.uniqueName();
        Activity chat = joinedRoom(name, "sam");
        ((DrawerLayout) chat.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        AppDriver.clickText("اعدادات الغرفة");
        Activity settings = opened(chat);
        AppDriver.waitFor(() -> AppDriver.shows("ارسال"));

        Spinner whois = null;
        // Finds, among all spinners, the one that has an option valued anyone, since the settings
        // fields are built at run time from the room's configuration form.
        for (View view : AppDriver.views(settings.getWindow().getDecorView(), Spinner.class))
            for (int i = 0; i < ((Spinner) view).getCount(); i++)
                if ("anyone".equals(((FormField.Option) ((Spinner) view).getItemAtPosition(i)).getValue())) {
                    whois = (Spinner) view;
                    whois.setSelection(i);
                }
        AppDriver.idle(300);
        // The selected view shows the option's label, not its value.
        assertEquals("Anyone", ((TextView) whois.getSelectedView()).getText().toString());
        AppDriver.clickText("ارسال");
        peer = AppDriver.peer();
        // A whois setting of anyone makes the room non-anonymous, which its disco info reports as
        // the muc_nonanonymous feature.
        AppDriver.waitFor(() -> ServiceDiscoveryManager.getInstanceFor(peer).discoverInfo(name + "@conference.chat.example").containsFeature("muc_nonanonymous"));
    }

    // Rules and error paths the room jobs rest on.

    @Test
    public void addRoomDialogKeepsEmptyAndFullJidNamesOut() throws Exception {
        RoomsFragment rooms = roomsTab();
        shadowOf(rooms.getActivity()).clickMenuItem(R.id.add_room);
        Dialog add = ShadowDialog.getLatestDialog();
        // An empty name sets an error on the field; a full room jid is refused too, keeping the
        // dialog open and saving nothing under the doubled suffix it would make.
        add.findViewById(R.id.positive_button).performClick();
        assertNotNull(((EditText) add.findViewById(R.id.room_name)).getError());
        type(add, R.id.room_name, "lobby@conference.chat.example");
        add.findViewById(R.id.positive_button).performClick();
        assertTrue(add.isShowing());
        assertNotNull(((EditText) add.findViewById(R.id.room_name)).getError());
        assertFalse(MainActivity.chatPreferences.contains("room_lobby@conference.chat.example@conference.chat.example"));
    }

    @Test
    public void autoJoinRoomIsJoinedWhenTheListLoads() throws Exception {
        String name = AppDriver.uniqueName();
        MultiUserChat peerMuc = peerRoom(name, null);
        RoomsFragment rooms = roomsTab();
        shadowOf(rooms.getActivity()).clickMenuItem(R.id.add_room);
        Dialog add = ShadowDialog.getLatestDialog();
        type(add, R.id.room_name, name);
        type(add, R.id.nick_name, "sam");
        // auto_join is ticked; saving alone does not join, but the next refresh joins the room and
        // opens its chat.
        add.findViewById(R.id.auto_join).performClick();
        add.findViewById(R.id.positive_button).performClick();
        assertFalse(inRoom(peerMuc, "sam"));

        rooms.onRefresh();
        assertEquals(ActivityChatDetails.class, opened(rooms.getActivity()).getClass());
        assertTrue(inRoom(peerMuc, "sam"));
    }

    @Test
    public void wrongPasswordShowsTheRefusalAndOpensNoChat() throws Exception {
        String name = AppDriver.uniqueName();
        peerRoom(name, "pw1");
        RoomsFragment rooms = roomsTab();
        addRoom(rooms, name, "sam", "nope");
        row(rooms, name).findViewById(R.id.lyt_parentz).performClick();
        AppDriver.waitFor(() -> AppDriver.shows("إعادة الدخول"));
        // The server's refusal is shown with its condition and code; no screen starts and no
        // pending join is left for the room.
        assertTrue(AppDriver.shows("not-authorized(401)"));
        assertNull(shadowOf(rooms.getActivity()).getNextStartedActivity());
        assertFalse(MelodyService.getInstance().getPendingJoins(MelodyService.currentAccount).containsKey(name + "@conference.chat.example"));
    }

    @Test
    public void ownEchoMarksTheMessageDeliveredAndMentionsNotifyOffScreenOnly() throws Exception {
        String name = AppDriver.uniqueName();
        MultiUserChat peerMuc = peerRoom(name, null);
        Activity chat = joinedRoom(name, "sam");
        AppDriver.waitFor(() -> inRoom(peerMuc, "sam"));
        send(chat, "first words");
        List<ChatMessage> history = MelodyService.getInstance().getChatHistory(MelodyService.currentAccount, peerMuc.getRoom());
        // The last history entry reaches stlam once the room echoes the message back, and the echo
        // adds no second copy of it.
        AppDriver.waitFor(() -> history.get(history.size() - 1).getStatus() == ChatMessage.MessageStatus.stlam);
        assertEquals(1, history.stream().filter(m -> "first words".equals(m.getBody())).count());

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A mention while the chat is on screen raises no notification; off screen, only the
        // message naming sam does.
        peerMuc.sendMessage("sam, on screen");
        AppDriver.waitFor(() -> showsLine(chat, "sam, on screen"));
        AppDriver.back(chat);
        peerMuc.sendMessage("nobody named");
        peerMuc.sendMessage("now sam");
        AppDriver.waitFor(() -> shadowOf(notifications).getNotification(0) != null);
        String shown = shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString();
        assertTrue(shown.contains("now sam"));
        assertFalse(shown.contains("nobody named") || shown.contains("on screen"));
    }

    @Test
    public void participantIsOfferedNoModerationAndNoOwnerItems() throws Exception {
        String name = AppDriver.uniqueName();
        // The peer creates the room, so the app joins as a plain participant.
        MultiUserChat peerMuc = peerRoom(name, null);
        Activity chat = joinedRoom(name, "sam");
        AppDriver.waitFor(() -> inRoom(peerMuc, "sam"));
        openOccupants(chat);
        AppDriver.longClickText("peer");
        assertTrue(AppDriver.shows("البروفايل"));
        assertFalse(AppDriver.shows("طرد") || AppDriver.shows("فصل") || AppDriver.shows("المزيد"));
        ShadowDialog.getLatestDialog().dismiss();

        ((DrawerLayout) chat.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        AppDriver.idle(300);
        assertTrue(AppDriver.shows("مغادرة الغرفة"));
        assertFalse(AppDriver.shows("قوائم الصلاحيات") || AppDriver.shows("موضوع الغرفة"));
    }

    @Test
    public void ownerAddsToTheListsOfARoomNotJoined() throws Exception {
        String account = AppDriver.signedUpAccount();
        MultiUserChat peerMuc = peerRoom(AppDriver.uniqueName(), null);
        // The peer makes the app's account an owner, so the Owner screen, opened with account and
        // group extras without joining, can edit the room's lists.
        MelodyService.getInstance().changeAffiliation(peerMuc, account, "owner");
        Activity lists = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), Owner.class)
                .putExtra("account", account).putExtra("group", peerMuc.getRoom()));

        String other = AppDriver.uniqueName() + "@chat.example";
        shadowOf(lists).clickMenuItem(R.id.add);
        Dialog add = ShadowDialog.getLatestDialog();
        type(add, R.id.jid, other);
        ((Spinner) add.findViewById(R.id.spinner)).setSelection(2);
        // Position 2 adds the jid as a member, checked on the peer's view of the member list.
        add.findViewById(R.id.positive_button).performClick();
        AppDriver.waitFor(() -> peerMuc.getMembers().stream().anyMatch(a -> other.equals(a.getJid())));
    }

    @Test
    public void roomAddressTappedWithoutAConnectionOpensNoRoom() throws Exception {
        Activity main = AppDriver.signedUpMain();
        String account = MelodyService.currentAccount;
        peer = AppDriver.peer();
        String room = AppDriver.uniqueName() + "@conference.chat.example";
        ChatScreens.peerSays(peer, account, "see " + room + " now");
        Activity chat = ChatScreens.openFromChatList(main, StringUtils.parseBareAddress(peer.getUser()));
        AppDriver.waitFor(() -> line(chat, room) != null);
        // The account drops after the link appears, so tapping it cannot join: the app shows a
        // toast and starts nothing.
        MelodyService.getInstance().disconnectAccount(account);
        TextView line = line(chat, room);
        Spanned text = (Spanned) line.getText();
        text.getSpans(text.toString().indexOf(room), text.toString().indexOf(room) + 1, ClickableSpan.class)[0].onClick(line);
        AppDriver.waitFor(() -> "لم يتم الدخول حاول مجدددا".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void roomMessageThatCannotBeSentStaysInTheInput() throws Exception {
        Activity chat = joinedRoom(AppDriver.uniqueName(), "sam");
        // Only the connection itself is closed, not through MelodyService; the text must stay in
        // the input after the send fails.
        MelodyService.getInstance().getConnection(MelodyService.currentAccount).disconnect();
        send(chat, "lost words");
        assertEquals("lost words", ((EditText) chat.findViewById(R.id.messageInput)).getText().toString());
    }

    static long timers() {
        // Counts live threads named with a Timer- prefix, the default name java.util.Timer gives
        // its thread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void twoNickAnimationsInARowLeaveNoTimerRunning() throws Exception {
        String name = AppDriver.uniqueName();
        peer = AppDriver.peer();
        MultiUserChat star = new MultiUserChat(peer, name + "@conference.chat.example");
        // The peer joins under this nick before the app, and two messages from it in a row start
        // two nick animations in the app.
        star.join("التميز");
        joinedRoom(name, "sam");
        AppDriver.waitFor(() -> inRoom(star, "sam"));
        long before = timers();
        star.sendMessage("hi: from me");
        star.sendMessage("hi: from me");
        // The count rises while the animations run; some 6 seconds later both timers must be gone,
        // leaving the count as it was.
        AppDriver.waitFor(() -> timers() > before);
        Thread.sleep(6000);
        AppDriver.waitFor(() -> timers() == before);
    }
}
