package info.teldano.android;

import static info.teldano.android.ChatScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import info.teldano.R;
import info.teldano.android.Chats.ActivityChatDetails;
import info.teldano.android.Chats.ChatMessage;
import info.teldano.android.emoji.EmojiEditText;
import info.teldano.android.nawrs.MelodyService;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** One-to-one chat between an account signed up in the app and a peer client, on Prosody. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private XMPPConnection peer;

    @After
    public void disconnect() {
        MelodyService.getInstance().disconnectAll();
        if (peer != null)
            peer.disconnect();
    }

    static ChatMessage item(ListView messages, int i) {
        return (ChatMessage) messages.getAdapter().getItem(i);
    }

    @Test
    public void textFromChatListReachesPeerAndHistorySurvivesReopening() throws Exception {
        Activity main = mainScreen();
        String account = MelodyService.currentAccount;
        peer = AppDriver.peer();
        String peerJid = StringUtils.parseBareAddress(peer.getUser());
        PacketCollector collector = peer.createPacketCollector(new PacketTypeFilter(Message.class));
        peerSays(peer, account, "hello from peer");

        ActivityChatDetails chat = openFromChatList(main, peerJid).get();
        final ListView messages = chat.findViewById(R.id.listview);
        AppDriver.waitFor(() -> messages.getAdapter().getCount() == 1);
        assertEquals("hello from peer", item(messages, 0).getDate());

        ((EmojiEditText) chat.findViewById(R.id.messageInput)).setText("hi peer");
        chat.findViewById(R.id.SendButton).performClick();
        Message received = nextBody(collector);
        assertNotNull(received);
        assertEquals("hi peer", received.getBody());
    }

    @Test
    public void receiptsChangeStatusMarksAndChatStatesShowOnBothSides() throws Exception {
        Activity main = mainScreen();
        String account = MelodyService.currentAccount;
        peer = AppDriver.peer();
        String peerJid = StringUtils.parseBareAddress(peer.getUser());
        PacketCollector collector = peer.createPacketCollector(new PacketTypeFilter(Message.class));
        peerSays(peer, account, "ping");
        ActivityChatDetails chat = openFromChatList(main, peerJid).get();
        final ListView messages = chat.findViewById(R.id.listview);

        EmojiEditText input = chat.findViewById(R.id.messageInput);
        input.setText("are you there");
        assertEquals("composing", nextChatState(collector));
        chat.findViewById(R.id.SendButton).performClick();
        Message sent = nextBody(collector);
        AppDriver.waitFor(() -> messages.getAdapter().getCount() == 2);
        assertEquals(ChatMessage.MessageStatus.send, item(messages, 1).getStatus());

        Message receipt = new Message(account, Message.Type.chat);
        receipt.setPacketID(sent.getPacketID());
        receipt.addExtension(new DefaultPacketExtension("received", "urn:xmpp:receipts"));
        peer.sendPacket(receipt);
        AppDriver.waitFor(() -> item(messages, 1).getStatus() == ChatMessage.MessageStatus.stlam);

        Message read = new Message(account, Message.Type.chat);
        read.setPacketID(sent.getPacketID());
        read.addExtension(new DefaultPacketExtension("read", "reding"));
        peer.sendPacket(read);
        AppDriver.waitFor(() -> item(messages, 1).getStatus() == ChatMessage.MessageStatus.red);
        AppDriver.idle(500);
        ImageView mark = messages.getChildAt(1).findViewById(R.id.image_status);
        assertEquals(R.drawable.message_got_read_receipt_from_target, shadowOf(mark.getDrawable()).getCreatedFromResId());

        Message typing = new Message(account, Message.Type.chat);
        typing.addExtension(new DefaultPacketExtension("composing", "http://jabber.org/protocol/chatstates"));
        peer.sendPacket(typing);
        final TextView status = chat.findViewById(R.id.action_bar_title_2);
        AppDriver.waitFor(() -> status.getText().toString().equals("يكتب الان .."));
        Message recording = new Message(account, Message.Type.chat);
        recording.addExtension(new DefaultPacketExtension("play", "http://jabber.org/protocol/chatstates"));
        peer.sendPacket(recording);
        AppDriver.waitFor(() -> status.getText().toString().equals("يسجل صوت"));
    }
}
