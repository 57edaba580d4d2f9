package info.teldano.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import info.teldano.R;
import info.teldano.android.Chats.ActivityChatDetails;
import info.teldano.android.MemberAdapter.chatlist.Contact;
import info.teldano.android.signup.SignupActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the chat tests share: the main screen of a new account, the peer's side, the chat list rows. */
public class ChatScreens {

    /** Signs up a new account on the app's screens and follows it to nawrs.MainActivity. */
    public static Activity mainScreen() throws Exception {
        AppDriver.signedUpAccount();
        final Activity signup = SignupActivity.activity;
        AppDriver.waitFor(() -> {
            Intent next = shadowOf(signup).peekNextStartedActivity();
            return next != null && next.getComponent() != null;
        });
        return AppDriver.follow(signup);
    }

    public static Message peerSays(XMPPConnection peer, String to, String body) {
        Message message = new Message(to, Message.Type.chat);
        message.setBody(body);
        peer.sendPacket(message);
        return message;
    }

    /** The next packet the peer receives, running the app's main looper meanwhile; null after 20 s. */
    static Packet next(PacketCollector collector) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Packet p = collector.nextResult(50);
            if (p != null)
                return p;
            AppDriver.idle(50);
        }
        return null;
    }

    /** The next message with a body the peer receives, or null after 20 s. */
    public static Message nextBody(PacketCollector collector) {
        for (Packet p = next(collector); p != null; p = next(collector))
            if (((Message) p).getBody() != null && ((Message) p).getBody().length() > 0)
                return (Message) p;
        return null;
    }

    /** The name of the next chat state the peer receives, or null after 20 s. */
    public static String nextChatState(PacketCollector collector) {
        for (Packet p = next(collector); p != null; p = next(collector)) {
            PacketExtension state = p.getExtension("http://jabber.org/protocol/chatstates");
            if (state != null)
                return state.getElementName();
        }
        return null;
    }

    public static Contact chatRow(Activity main, String jid) {
        ListView list = main.findViewById(R.id.users_chats);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Contact) list.getAdapter().getItem(i)).jid.equals(jid))
                return (Contact) list.getAdapter().getItem(i);
        return null;
    }

    /** Waits for the chat list row of jid and taps it; returns the chat screen it starts. */
    public static ActivityController<ActivityChatDetails> openFromChatList(Activity main, final String jid) throws Exception {
        AppDriver.waitFor(() -> chatRow(main, jid) != null);
        ListView list = main.findViewById(R.id.users_chats);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Contact) list.getAdapter().getItem(i)).jid.equals(jid))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return followChat(main);
    }

    /** Like AppDriver.follow for the chat screen, keeping the controller so the test can pause and close it. */
    public static ActivityController<ActivityChatDetails> followChat(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null)
            next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            throw new AssertionError("no screen was started");
        ActivityController<ActivityChatDetails> chat = Robolectric.buildActivity(ActivityChatDetails.class, next).setup();
        AppDriver.idle(100);
        return chat;
    }
}
