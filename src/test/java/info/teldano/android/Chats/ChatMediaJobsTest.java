/*
 * Exercises image and voice-note messages in a one-to-one chat under Robolectric: the signed-up
 * app and a peer XMPP client exchange file messages, while helper methods place or fetch files on
 * the upload server over plain HTTP. A file message carries its uploaded name and kind as the
 * message properties file and fileType; the tests read these from what the peer collects, download
 * that name and compare its bytes with the app's copy, then send the same properties back so the
 * app downloads it. ChatMessage's position serves as transfer progress, reaching 100 when a
 * transfer ends and -1 when a download fails, and its status moves from none to send once
 * uploaded.
 */
package info.teldano.android.Chats;

import static info.teldano.android.ChatScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.CircularProgressButton;

import info.teldano.R;
import info.teldano.android.AppDriver;
import info.teldano.android.StoragePaths;
import info.teldano.imageslider.FullScreenViewActivity;
import info.teldano.android.nawrs.MelodyService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Images and voice notes in a one-to-one chat: uploads to and downloads from the stand-in web
 * server (server/start-web.sh), the file message to the peer on Prosody, viewing and playing.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobsTest {
    /**
     * Kept as a field so disconnect() can close it after a failed test; still null if the test
     * failed before AppDriver.peer() returned.
     */
    private XMPPConnection peer;

    @After
    public void disconnect() {
        MelodyService.getInstance().disconnectAll();
        if (peer != null)
            peer.disconnect();
    }

    static ChatMessage item(ListView messages, int i) {
        // Items by adapter position: index 0 is the first message in the chat, the peer's opening
        // text or file.
        return (ChatMessage) messages.getAdapter().getItem(i);
    }

    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole body; openStream throws for an HTTP error status, so a missing file
            // fails the calling test.
            return in.readAllBytes();
        }
    }

    /** Uploads data under name through one of the .php endpoints, as the app's upload tasks do; returns the answer. */
    static String upload(String endpoint, String name, byte[] data) throws Exception {
        // endpoint is the last path segment, e.g. uploadimage.php.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://file.chatservice.example/upload/" + endpoint).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // One fixed boundary; the body is a single part with this boundary opening it and the
        // boundary plus -- closing it.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        OutputStream out = conn.getOutputStream();
        // The part is named fileToUpload and carries name as its filename, with no Content-Type of
        // its own.
        out.write(("--b0undary\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
        out.write("\r\n--b0undary--\r\n".getBytes("UTF-8"));
        out.close();
        // getInputStream throws for an error status; the third test expects the answer to equal
        // the uploaded name.
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** A file message as the app sends it: the uploaded name and its kind as properties. */
    static void peerSendsFile(XMPPConnection peer, String to, String body, String name, String type) {
        // body is shown as message text, while the file and fileType properties tell the app what
        // to fetch; the kinds used here are img and audio.
        Message message = new Message(to, Message.Type.chat);
        message.setBody(body);
        message.setProperty("file", name);
        message.setProperty("fileType", type);
        peer.sendPacket(message);
    }

    @Test
    public void imageIsUploadedSentDownloadedAndOpensFullScreen() throws Exception {
        Activity main = AppDriver.signedUpMain();
        String account = MelodyService.currentAccount;
        peer = AppDriver.peer();
        String peerJid = StringUtils.parseBareAddress(peer.getUser());
        // Created before any message is sent so nothing the app sends is missed; only Message
        // packets are queued.
        PacketCollector collector = peer.createPacketCollector(new PacketTypeFilter(Message.class));
        // The peer writes first so the chat list has a row to open.
        peerSays(peer, account, "send me a picture");
        ActivityChatDetails chat = openFromChatList(main, peerJid);
        final ListView messages = chat.findViewById(R.id.listview);

        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.png");
        picture.getParentFile().mkdirs();
        // A 64x48 bitmap compressed to PNG at full quality gives a real image file on external
        // storage for the picker to return.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        chat.findViewById(R.id.imsgsend).performClick();
        // The image button starts a picker for a result; the test answers that request with
        // RESULT_OK and the file's Uri.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Two rows: the peer's text and the picked image.
        AppDriver.waitFor(() -> messages.getChildCount() == 2);
        final ChatMessage image = item(messages, 1);
        assertEquals("img", image.getKind());
        // Status none until the send button is tapped; picking alone uploads nothing.
        assertEquals(ChatMessage.MessageStatus.none, image.getStatus());
        CircularProgressButton send = messages.getChildAt(1).findViewById(R.id.send);
        assertEquals("ارسال", send.getText().toString());

        send.performClick();
        // the row bound again while the upload runs shows its progress
        messages.getAdapter().getView(1, messages.getChildAt(1), messages);
        // Mid-upload the button text is the progress number, here 50.
        assertEquals("50", send.getText().toString());
        // nextBody skips packets with no body, such as chat states.
        Message sent = nextBody(collector);
        assertEquals("صورة", sent.getBody());
        assertEquals("img", sent.getProperty("fileType"));
        String name = (String) sent.getProperty("file");
        // The upload is served back under upload/upload/ plus the name the message carries, and
        // must match the file the app holds byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(image.getFile()).toPath()),
                download("http://file.chatservice.example/upload/upload/" + name));
        // Both conditions are polled together: progress 100 and status send.
        AppDriver.waitFor(() -> image.getPosition() == 100 && image.getStatus() == ChatMessage.MessageStatus.send);

        // The peer sends the same uploaded name back so the app must fetch it.
        peerSendsFile(peer, account, "صورة", name, "img");
        AppDriver.waitFor(() -> messages.getChildCount() == 3);
        final ChatMessage received = item(messages, 2);
        CircularProgressButton fetch = messages.getChildAt(2).findViewById(R.id.send);
        assertEquals("تحميل", fetch.getText().toString());
        fetch.performClick();
        AppDriver.waitFor(() -> received.getPosition() == 100);
        // Downloads are saved as imageDir + "0" + name, e.g. name x.png gives imageDir + "0x.png".
        assertEquals(StoragePaths.imageDir + "0" + name, received.getFile());
        assertArrayEquals(Files.readAllBytes(new File(image.getFile()).toPath()), Files.readAllBytes(new File(received.getFile()).toPath()));

        // Lets the row rebind with the downloaded picture before its image is tapped.
        AppDriver.idle(100);
        messages.getChildAt(2).findViewById(R.id.image_content).performClick();
        Activity viewer = AppDriver.follow(chat);
        assertEquals(FullScreenViewActivity.class, viewer.getClass());
        // The viewer's content view is the ImageView itself, and it must hold a decoded bitmap.
        ImageView shown = (ImageView) shadowOf(viewer).getContentView();
        assertNotNull(((BitmapDrawable) shown.getDrawable()).getBitmap());
    }

    @Test
    public void voiceNoteIsRecordedUploadedSentAndPlays() throws Exception {
        final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
        // Set before signing up so every player made during the test is recorded; each source
        // reports 3000 ms.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity main = AppDriver.signedUpMain();
        String account = MelodyService.currentAccount;
        peer = AppDriver.peer();
        String peerJid = StringUtils.parseBareAddress(peer.getUser());
        PacketCollector collector = peer.createPacketCollector(new PacketTypeFilter(Message.class));
        peerSays(peer, account, "say something");
        ActivityChatDetails chat = openFromChatList(main, peerJid);
        final ListView messages = chat.findViewById(R.id.listview);

        // hold the send button while the input is empty
        chat.findViewById(R.id.SendButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("play", nextChatState(collector));
        // The recorder's shadow writes no audio, so the test writes bytes itself at the path the
        // app chose.
        String path = shadowOf(chat.recorder).getOutputPath();
        assertTrue(path, path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SyriaTalk/Audio/Sent/"));
        FileOutputStream voice = new FileOutputStream(path); // what the microphone gives
        voice.write(new byte[]{35, 33, 65, 77, 82, 10, 1, 2, 3, 4, 5, 6});
        voice.close();
        final TextView time = chat.findViewById(R.id.recording_time_text);
        // Waits for the timer to tick past 00:00 so the recording is long enough to keep; the
        // third test shows a release before that drops it.
        AppDriver.waitFor(() -> !time.getText().toString().equals("00:00"));
        chat.findViewById(R.id.SendButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Releasing sends the chat state active.
        assertEquals("active", nextChatState(collector));
        AppDriver.waitFor(() -> messages.getChildCount() == 2);
        final ChatMessage note = item(messages, 1);
        assertEquals("audio", note.getKind());
        assertEquals(path, note.getFile());

        // Tapping play on an own note that is not yet uploaded uploads and sends it, as the
        // message collected next shows.
        messages.getChildAt(1).findViewById(R.id.playaudio).performClick();
        Message sent = nextBody(collector);
        assertEquals("تسجيل صوتي", sent.getBody());
        assertEquals("audio", sent.getProperty("fileType"));
        String name = (String) sent.getProperty("file");
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()),
                download("http://file.chatservice.example/upload/uploadaudio/" + name));
        AppDriver.waitFor(() -> note.getPosition() == 100);

        peerSendsFile(peer, account, "تسجيل صوتي", name, "audio");
        AppDriver.waitFor(() -> messages.getChildCount() == 3);
        final ChatMessage received = item(messages, 2);
        // The first tap on a received note downloads it; the tap after the download plays it.
        messages.getChildAt(2).findViewById(R.id.playaudio).performClick();
        AppDriver.waitFor(() -> received.getPosition() == 100);
        AppDriver.idle(100);
        // Cleared so the last player in the list is the one the second tap creates.
        players.clear();
        messages.getChildAt(2).findViewById(R.id.playaudio).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.player_layout).getVisibility());
        MediaPlayer playing = players.get(players.size() - 1);
        // Received notes are stored as audioDir + "0" + name.
        assertEquals(DataSource.toDataSource(com.AudioStorage.audioDir + "0" + name), shadowOf(playing).getDataSource());
        assertTrue(playing.isPlaying());
        // at its end the player panel closes
        AppDriver.idle(3500);
        assertEquals(View.GONE, chat.findViewById(R.id.player_layout).getVisibility());
    }

    @Test
    public void voiceNoteTooShortOrSlidAwayIsDroppedAndAFailedDownloadCanBeRetried() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity main = AppDriver.signedUpMain();
        String account = MelodyService.currentAccount;
        peer = AppDriver.peer();
        String peerJid = StringUtils.parseBareAddress(peer.getUser());
        PacketCollector collector = peer.createPacketCollector(new PacketTypeFilter(Message.class));
        // A unique name never uploaded, so the first download of it must fail.
        String late = AppDriver.uniqueName() + ".jpg";
        peerSendsFile(peer, account, "صورة", late, "img");
        ActivityChatDetails chat = openFromChatList(main, peerJid);
        final ListView messages = chat.findViewById(R.id.listview);
        // The only row is the peer's image message.
        AppDriver.waitFor(() -> messages.getChildCount() == 1);

        View button = chat.findViewById(R.id.SendButton);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Down and an immediate up with no timer tick: the recording must be deleted and no
        // message added.
        File tooShort = new File(shadowOf(chat.recorder).getOutputPath());
        tooShort.createNewFile();
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(tooShort.exists());

        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        File slid = new File(shadowOf(chat.recorder).getOutputPath());
        slid.createNewFile();
        final TextView time = chat.findViewById(R.id.recording_time_text);
        AppDriver.waitFor(() -> !time.getText().toString().equals("00:00"));
        // Moving 300 px left before releasing cancels the recording: its file is deleted and the
        // record panel hidden.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -300, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -300, 0, 0));
        assertFalse(slid.exists());
        assertEquals(View.GONE, chat.findViewById(R.id.record_panel).getVisibility());
        AppDriver.idle(500);
        // After both attempts the chat still holds only the image row.
        assertEquals(1, messages.getAdapter().getCount());
        // Each dropped recording still sent the peer play when pressed and active when released,
        // in that order twice.
        assertEquals("play", nextChatState(collector));
        assertEquals("active", nextChatState(collector));
        assertEquals("play", nextChatState(collector));
        assertEquals("active", nextChatState(collector));

        final ChatMessage image = item(messages, 0);
        messages.getChildAt(0).findViewById(R.id.send).performClick();
        // A failed download sets position to -1 and leaves no file in imageDir.
        AppDriver.waitFor(() -> image.getPosition() == -1);
        assertFalse(new File(StoragePaths.imageDir + "0" + late).exists());
        // the peer's upload completes later: a second tap fetches it
        assertEquals(late, upload("uploadimage.php", late, new byte[]{1, 2, 3, 4}));
        AppDriver.idle(100);
        // The second tap on the same row retries the download.
        messages.getChildAt(0).findViewById(R.id.send).performClick();
        AppDriver.waitFor(() -> image.getPosition() == 100);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(new File(StoragePaths.imageDir + "0" + late).toPath()));
        // the same picture sent again is stored already: its download ends at once
        peerSendsFile(peer, account, "صورة", late, "img");
        AppDriver.waitFor(() -> messages.getChildCount() == 2);
        final ChatMessage again = item(messages, 1);
        messages.getChildAt(1).findViewById(R.id.send).performClick();
        // Reaches 100 without the peer uploading anything new, since imageDir + "0" + late already
        // exists.
        AppDriver.waitFor(() -> again.getPosition() == 100);
    }
}
