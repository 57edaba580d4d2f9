/*
 * Runs end-to-end chat scenarios. Each test signs up a fresh account through AppDriver, logs a
 * plain Smack peer into the same server, and drives the chat screen. It then checks what the peer
 * receives, what the list shows and what the message table keeps. The peer field holds each test's
 * second connection so that disconnect, which runs after every test, can close it along with all
 * of the service's accounts. The tests read shared state through the MelodyService singleton and
 * static fields such as currentAccount and ActivityChatDetails.chatMode, which is why every
 * account is disconnected between tests.
 */
package info.teldano.android;

import static info.teldano.android.ChatScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import info.teldano.android.activity.filetransfer.SendToActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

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
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One-to-one chat between an account signed up in the app and a peer client, on Prosody. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Set when a test creates its peer. It stays null when a test fails before AppDriver.peer
     * returns, which is why disconnect checks it.
     */
    private XMPPConnection peer;

    @After
    public void disconnect() {
        // Runs after each test, pass or fail, so no account's session carries over into the next
        // test.
        MelodyService.getInstance().disconnectAll();
        if (peer != null)
            peer.disconnect();
    }

    /**
     * Reads the adapter's model at position i rather than a row view, so it also works for rows
     * the list has not laid out. The cast assumes the adapter holds ChatMessage objects.
     */
    static ChatMessage item(ListView messages, int i) {
        return (ChatMessage) messages.getAdapter().getItem(i);
    }

    @Test
    public void textFromChatListReachesPeerAndHistorySurvivesReopening() throws Exception {
        Activity main = AppDriver.signedUpMain();
        String account = MelodyService.currentAccount;
        peer = AppDriver.peer();
        final String peerJid = StringUtils.parseBareAddress(peer.getUser());
        // Created before anything is sent, so the collector queues every Message packet the peer
        // receives from here on and none sent by the app is missed.
        PacketCollector collector = peer.createPacketCollector(new PacketTypeFilter(Message.class));
        // Eleven lines are sent so that later, with the reply added, the table holds twelve
        // messages and the reopened chat's ten rows leave two for the history item to load.
        for (int i = 0; i < 11; i++)
            peerSays(peer, account, "line " + i);

        ActivityChatDetails chat = openFromChatList(main, peerJid);
        final ListView messages = chat.findViewById(R.id.listview);
        // Waits on the adapter count instead of a fixed sleep, because the messages arrive over
        // the network at no set time.
        AppDriver.waitFor(() -> messages.getAdapter().getCount() == 11);
        assertEquals("line 0", item(messages, 0).getBody());
        // paused and resumed, the screen keeps one receiver
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(chat);
        // Equal counts show that pausing undoes whatever resuming registers.
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

        ((EmojiEditText) chat.findViewById(R.id.messageInput)).setText("hi peer");
        chat.findViewById(R.id.SendButton).performClick();
        Message received = nextBody(collector);
        assertNotNull(received);
        assertEquals("hi peer", received.getBody());
        // Back finishes the chat, and AppDriver.back then pauses, stops and destroys it, so the
        // next open builds a new screen.
        AppDriver.back(chat);

        // A new process starts with the service's cache empty: the chat reads the message table.
        MelodyService.getInstance().setChatHistory(account, peerJid, new ArrayList<ChatMessage>());
        chat = openFromChatList(main, peerJid);
        final ListView reopened = chat.findViewById(R.id.listview);
        AppDriver.waitFor(() -> reopened.getAdapter().getCount() == 10);
        assertEquals("line 2", item(reopened, 0).getBody());
        assertEquals("hi peer", item(reopened, 9).getBody());
        assertTrue(item(reopened, 9).isOutgoing());
        // The reply comes back from the table with status send, since the peer has sent no receipt
        // yet.
        assertEquals(ChatMessage.MessageStatus.send, item(reopened, 9).getStatus());

        shadowOf(chat).clickMenuItem(R.id.history);
        AppDriver.waitFor(() -> reopened.getAdapter().getCount() == 12);
        assertEquals("line 0", item(reopened, 0).getBody());
    }

    @Test
    public void receiptsChangeStatusMarksAndChatStatesShowOnBothSides() throws Exception {
        Activity main = AppDriver.signedUpMain();
        String account = MelodyService.currentAccount;
        peer = AppDriver.peer();
        String peerJid = StringUtils.parseBareAddress(peer.getUser());
        PacketCollector collector = peer.createPacketCollector(new PacketTypeFilter(Message.class));
        peerSays(peer, account, "ping");
        ActivityChatDetails chat = openFromChatList(main, peerJid);
        final ListView messages = chat.findViewById(R.id.listview);

        EmojiEditText input = chat.findViewById(R.id.messageInput);
        input.setText("are you there");
        // Typing alone, before Send, makes the app send a composing chat state to the peer.
        assertEquals("composing", nextChatState(collector));
        chat.findViewById(R.id.SendButton).performClick();
        Message sent = nextBody(collector);
        // Two rows: the peer's ping and the text just sent.
        AppDriver.waitFor(() -> messages.getAdapter().getCount() == 2);
        assertEquals(ChatMessage.MessageStatus.send, item(messages, 1).getStatus());

        Message receipt = new Message(account, Message.Type.chat);
        // The receipt carries the sent message's packet id, which ties it to that message.
        receipt.setPacketID(sent.getPacketID());
        receipt.addExtension(new DefaultPacketExtension("received", "urn:xmpp:receipts"));
        peer.sendPacket(receipt);
        // Once the receipt arrives, the status moves from send to stlam.
        AppDriver.waitFor(() -> item(messages, 1).getStatus() == ChatMessage.MessageStatus.stlam);

        Message read = new Message(account, Message.Type.chat);
        read.setPacketID(sent.getPacketID());
        // The read notice uses the same id, with a read element in the reding namespace, and moves
        // the status on to red.
        read.addExtension(new DefaultPacketExtension("read", "reding"));
        peer.sendPacket(read);
        AppDriver.waitFor(() -> item(messages, 1).getStatus() == ChatMessage.MessageStatus.red);
        // Idling lets the list redraw the row, so its status icon catches up with the new status.
        AppDriver.idle(500);
        // Child 1 is the second laid-out row, which matches adapter position 1 while both rows fit
        // on screen.
        ImageView mark = messages.getChildAt(1).findViewById(R.id.image_status);
        assertEquals(R.drawable.message_got_read_receipt_from_target, shadowOf(mark.getDrawable()).getCreatedFromResId());

        Message typing = new Message(account, Message.Type.chat);
        typing.addExtension(new DefaultPacketExtension("composing", "http://jabber.org/protocol/chatstates"));
        // A bare composing state has no body, so it changes the title's second line and adds
        // nothing to the list.
        peer.sendPacket(typing);
        final TextView status = chat.findViewById(R.id.action_bar_title_2);
        AppDriver.waitFor(() -> status.getText().toString().equals("يكتب الان .."));
        Message recording = new Message(account, Message.Type.chat);
        // The play state is the one the app shows as its recording label.
        recording.addExtension(new DefaultPacketExtension("play", "http://jabber.org/protocol/chatstates"));
        peer.sendPacket(recording);
        AppDriver.waitFor(() -> status.getText().toString().equals("يسجل صوت"));
        // a state the app doesn't know, from another client, with a message
        Message other = new Message(account, Message.Type.chat);
        other.setBody("back");
        other.addExtension(new DefaultPacketExtension("recording", "http://jabber.org/protocol/chatstates"));
        peer.sendPacket(other);
        // The unknown state adds no label, but its body still arrives as the third row.
        AppDriver.waitFor(() -> messages.getAdapter().getCount() == 3 && item(messages, 2).getBody().equals("back"));
    }

    @Test
    public void messageIsNotifiedWhenTheCachedAvatarIsNoPicture() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        String peerJid = StringUtils.parseBareAddress(peer.getUser());
        // an avatar download cut short, which a device decodes to no picture
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        new File(StoragePaths.imageCacheDir).mkdirs();
        // The avatar file is named by the peer's bare jid inside the image cache directory.
        FileWriter avatar = new FileWriter(StoragePaths.imageCacheDir + peerJid);
        avatar.write("\u0089PNG");
        avatar.close();
        final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        peerSays(peer, MelodyService.currentAccount, "hello");
        // The test passes only if the notification is still built when the cached avatar decodes
        // to nothing.
        AppDriver.waitFor(() -> shadowOf(notifications).getNotification(0) != null);
        assertEquals("hello", shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void textSentWhileOfflineComesBackFromTheTableAsWaiting() throws Exception {
        Activity main = AppDriver.signedUpMain();
        String account = MelodyService.currentAccount;
        peer = AppDriver.peer();
        String peerJid = StringUtils.parseBareAddress(peer.getUser());
        peerSays(peer, account, "are you online");
        ActivityChatDetails chat = openFromChatList(main, peerJid);
        // With the account's connection cut, the next send cannot go out.
        MelodyService.getInstance().disconnectAccount(account);

        ((EmojiEditText) chat.findViewById(R.id.messageInput)).setText("later");
        chat.findViewById(R.id.SendButton).performClick();
        AppDriver.back(chat);
        // Clearing the service's cache makes the reopened chat read the message table.
        MelodyService.getInstance().setChatHistory(account, peerJid, new ArrayList<ChatMessage>());
        chat = openFromChatList(main, peerJid);
        final ListView reopened = chat.findViewById(R.id.listview);
        // Two rows: the peer's question and the offline text.
        AppDriver.waitFor(() -> reopened.getAdapter().getCount() == 2);
        assertEquals("later", item(reopened, 1).getBody());
        // Status none marks a message that never went out, and its row shows the grey waiting
        // icon.
        assertEquals(ChatMessage.MessageStatus.none, item(reopened, 1).getStatus());
        ImageView mark = reopened.getChildAt(1).findViewById(R.id.image_status);
        assertEquals(R.drawable.msg_status_gray_waiting, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void smileysTypedReachThePeerAndIncomingOnesShowAsPictures() throws Exception {
        Activity main = AppDriver.signedUpMain();
        String account = MelodyService.currentAccount;
        // the installed smiley pack: one code and its picture
        File pack = new File(StoragePaths.smileDir + "default/");
        pack.mkdirs();
        // A 16x16 bitmap saved as PNG gives the pack a picture that can be decoded.
        Bitmap smile = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        FileOutputStream png = new FileOutputStream(new File(pack, "smile.png"));
        smile.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        FileWriter icondef = new FileWriter(new File(pack, "icondef.xml"));
        // The one icon lists two texts, so both :-) and ;-) map to smile.png.
        icondef.write("<icondef><icon><text>:-)</text><text>;-)</text><object mime='image/png'>smile.png</object></icon></icondef>");
        icondef.close();

        peer = AppDriver.peer();
        String peerJid = StringUtils.parseBareAddress(peer.getUser());
        PacketCollector collector = peer.createPacketCollector(new PacketTypeFilter(Message.class));
        // The body mixes a pack code with an emoji. The code should become an ImageSpan, while the
        // emoji stays as text.
        peerSays(peer, account, "good :-) \uD83D\uDE00");
        ActivityChatDetails chat = openFromChatList(main, peerJid);
        final ListView messages = chat.findViewById(R.id.listview);
        AppDriver.waitFor(() -> messages.getChildCount() == 1);
        CharSequence shown = ((TextView) messages.getChildAt(0).findViewById(R.id.text_content)).getText();
        ImageSpan[] pictures = ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class);
        assertEquals(1, pictures.length);
        // The span starts at index 5, right after "good " (five characters), where :-) stands.
        assertEquals(5, ((Spanned) shown).getSpanStart(pictures[0]));
        assertTrue(shown.toString().contains("\uD83D\uDE00"));

        // ":-)" and ";-)" are the picker's second and fifth smileys
        GridView grid = AppDriver.smileyPicker(chat);
        // The id argument repeats the position. Clicking positions 1 and 4 picks the two codes of
        // the one icon.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        shown = ((EmojiEditText) chat.findViewById(R.id.messageInput)).getText();
        // Each chosen smiley shows in the input as a picture span.
        assertEquals(2, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
        chat.findViewById(R.id.SendButton).performClick();
        // The smileys go out as their plain codes, back to back, with no separator.
        assertEquals(":-);-)", nextBody(collector).getBody());
        AppDriver.waitFor(() -> messages.getChildCount() == 2);
        shown = ((TextView) messages.getChildAt(1).findViewById(R.id.text_content)).getText();
        // The app's own message row also shows both codes as pictures.
        assertEquals(2, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
    }

    @Test
    public void quoteCopyMultiSelectForwardAndDraft() throws Exception {
        Activity main = AppDriver.signedUpMain();
        String account = MelodyService.currentAccount;
        peer = AppDriver.peer();
        String peerJid = StringUtils.parseBareAddress(peer.getUser());
        peerSays(peer, account, "first");
        peerSays(peer, account, "second");
        ActivityChatDetails chat = openFromChatList(main, peerJid);
        final ListView messages = chat.findViewById(R.id.listview);
        AppDriver.waitFor(() -> messages.getChildCount() == 2);
        EmojiEditText input = chat.findViewById(R.id.messageInput);

        // A plain click on a row's thread view opens a popup menu whose first item is checked
        // against the quote label before it is used.
        messages.getChildAt(0).findViewById(R.id.lyt_thread).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("اقتباس", ((TextView) menu.getChildAt(0)).getText().toString());
        menu.getChildAt(0).performClick();
        // Quoting writes the sender's jid, a colon, the body and a newline into the input.
        assertEquals(peerJid + ": first\n", input.getText().toString());
        messages.getChildAt(1).findViewById(R.id.lyt_thread).performClick();
        menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The second popup item puts the row's body on the clipboard.
        menu.getChildAt(1).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("second", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A long click starts multi-select. The plain click that follows adds the other row
        // instead of opening the popup.
        messages.getChildAt(0).findViewById(R.id.lyt_thread).performLongClick();
        AppDriver.idle(100);
        messages.getChildAt(1).findViewById(R.id.lyt_thread).performClick();
        AppDriver.idle(100);
        assertNotNull(shadowOf(chat).getOptionsMenu().findItem(R.id.copy));
        shadowOf(chat).clickMenuItem(R.id.copy);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Copy puts every selected body, each followed by a newline, on the clipboard. The order
        // is not asserted.
        assertTrue(copied, copied.contains("first\n") && copied.contains("second\n"));
        // After the copy, the static chat mode is single again, so the selection has ended.
        assertEquals(ActivityChatDetails.ChatMode.single, ActivityChatDetails.chatMode);

        messages.getChildAt(1).findViewById(R.id.lyt_thread).performLongClick();
        AppDriver.idle(100);
        // With one row selected, the finish item forwards it as an intent to SendToActivity that
        // carries the quoted text as EXTRA_TEXT.
        shadowOf(chat).clickMenuItem(R.id.finish);
        Intent forward = shadowOf(chat).getNextStartedActivity();
        assertEquals(SendToActivity.class.getName(), forward.getComponent().getClassName());
        assertTrue(forward.getStringExtra(Intent.EXTRA_TEXT).endsWith(": second\n"));

        // Text left in the input when leaving is kept as a draft and restored when the chat
        // reopens.
        input.setText("unfinished thought");
        AppDriver.back(chat);
        chat = openFromChatList(main, peerJid);
        assertEquals("unfinished thought", ((EmojiEditText) chat.findViewById(R.id.messageInput)).getText().toString());

        // Deleting the history empties both the list and this jid's rows in the message table.
        shadowOf(chat).clickMenuItem(R.id.delete_history);
        assertEquals(0, ((ListView) chat.findViewById(R.id.listview)).getAdapter().getCount());
        Cursor rows = chat.getContentResolver().query(MelodyProvider.messageUri, null, "jid = ?", new String[]{peerJid}, null);
        assertEquals(0, rows.getCount());
        rows.close();
    }

    @Test
    public void replyMentionsTheSenderOfARoomMessage() throws Exception {
        Activity main = AppDriver.signedUpMain();
        final String account = MelodyService.currentAccount;
        peer = AppDriver.peer();
        final String room = AppDriver.uniqueName() + "@conference.chat.example";
        MultiUserChat peerRoom = new MultiUserChat(peer, room);
        // The peer joins under the nick sami, so its room message carries that nick as the sender.
        peerRoom.join("sami");
        MelodyService.getInstance().joinRoom(account, room, "me1", "");
        // The peer speaks only once the service lists the room among the account's pending joins.
        AppDriver.waitFor(() -> MelodyService.getInstance().getPendingJoins(account).containsKey(room));
        peerRoom.sendMessage("who is here");

        ActivityChatDetails chat = openFromChatList(main, room);
        final ListView messages = chat.findViewById(R.id.listview);
        // Waits until every adapter item is laid out and the last one is the peer's message, so
        // the last child is that message's row.
        AppDriver.waitFor(() -> messages.getChildCount() == messages.getAdapter().getCount()
                && item(messages, messages.getChildCount() - 1).getBody().equals("who is here"));
        EmojiEditText input = chat.findViewById(R.id.messageInput);
        input.setText("hi ");
        // Puts the cursor after "hi ", where the reply text is inserted.
        input.setSelection(3);
        messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.lyt_thread).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // In a room chat, the third popup item is checked against the reply label.
        assertEquals("رد", ((TextView) menu.getChildAt(2)).getText().toString());
        menu.getChildAt(2).performClick();
        // Reply inserts the sender's nick, a colon and a newline at the cursor.
        assertEquals("hi sami:\n", input.getText().toString());
    }
}
