/*
 * Drives the app's own-profile screen and a contact's profile page under Robolectric against a
 * live XMPP server, with a second Smack connection as the peer that reads back what the app
 * published. Static helpers build a red JPEG, add an entity-caps extension to a presence, probe an
 * HTTP url, load a vCard and open the own profile. Every test signs up through AppDriver first.
 * The peer field holds the peer connection so that the @After method can close it once the app's
 * accounts are disconnected. Tests that wait on ProfailActivity.saveState expect it to return to 0
 * when a save ends, whether it succeeded or failed.
 */
package info.teldano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import info.teldano.R;
import info.teldano.android.MemberAdapter.profail.PageProfailShow;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.nawrs.ProfailActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Own profile and a contact's profile (against Prosody and the web server stand-in, server/start-web.sh). */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    private XMPPConnection peer;

    /**
     * Runs after every test: the app's accounts are disconnected first, then the peer, so the next
     * test starts with none of this test's connections open.
     */
    @After
    public void disconnect() {
        MelodyService.getInstance().disconnectAll();
        // Null when the test never opened a peer, as in
        // savingAfterTheConnectionDroppedFailsAndFreesTheProfile.
        if (peer != null)
            peer.disconnect();
    }

    /** A small JPEG picture. */
    static byte[] jpeg() {
        // A 40x40 ARGB bitmap filled with red and compressed at JPEG quality 90; the bytes serve
        // as avatar data that BitmapFactory can decode again.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The presence another copy of the app sends: it names the app's entity-caps node, as the app's own does. */
    static Presence withAppCaps(Presence presence) {
        // The anonymous extension's toXML is sent as written, so the presence carries a caps
        // element naming the app's node, which the app looks for when it meets other copies of
        // itself.
        presence.addExtension(new PacketExtension() {
            public String getElementName() {
                return "c";
            }

            public String getNamespace() {
                return "http://jabber.org/protocol/caps";
            }

            public String toXML() {
                return "<c xmlns='http://jabber.org/protocol/caps' node='http://chat.example/caps'/>";
            }
        });
        return presence;
    }

    /** The answer of the web server (the stand-in in stubs/webserver) to a GET of the url. */
    static int httpStatus(String url) throws Exception {
        // Only the status code is read; the connection is disconnected in finally whether
        // getResponseCode returns or throws, so waitFor can call this again and again.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A new VCard is loaded on each call, so waitFor lambdas that call it see the server's current
     * card rather than an earlier copy.
     */
    static VCard vcardOf(XMPPConnection connection, String jid) throws Exception {
        VCard card = new VCard();
        card.load(connection, jid);
        return card;
    }

    /** The own profile, opened from the main screen's toolbar, with its vCard loaded. */
    static Activity ownProfile(Activity main) throws Exception {
        // Clicks the toolbar's profile item; AppDriver.follow then opens the activity the main
        // screen started.
        shadowOf(main).clickMenuItem(R.id.mProfile);
        Activity profile = AppDriver.follow(main);
        assertEquals(ProfailActivity.class, profile.getClass());
        // The fixed idle lets the vCard load begin; the wait then ends only once the progress view
        // is hidden again, so the returned screen has its fields filled.
        AppDriver.idle(1100);
        AppDriver.waitFor(() -> profile.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        return profile;
    }

    @Test
    public void ownStatusAndModeAreSetAndBroadcast() throws Exception {
        // befriend puts each side in the other's roster, so the peer's roster can report the app's
        // presence below.
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        ContactJobsTest.befriend(peer);
        Activity profile = ownProfile(main);
        ((Spinner) profile.findViewById(R.id.statuss)).setSelection(3);
        ((EditText) profile.findViewById(R.id.statusmsg)).setText("in a meeting");
        // OK sends the chosen mode and status message and finishes the screen.
        profile.findViewById(R.id.okxl).performClick();
        String app = MelodyService.currentAccount;
        // Spinner position 3 is expected to come out as Presence.Mode.dnd in the presence the peer
        // receives; the status text arrives in the same presence.
        AppDriver.waitFor(() -> peer.getRoster().getPresence(app).getMode() == Presence.Mode.dnd);
        assertEquals("in a meeting", peer.getRoster().getPresence(app).getStatus());
        assertTrue(profile.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The mode is also stored in default preferences under currentMode, and a newly opened
        // profile shows spinner position 3 again.
        assertEquals("dnd", prefs.getString("currentMode", ""));
        assertEquals(3, ownProfile(main).<Spinner>findViewById(R.id.statuss).getSelectedItemPosition());
    }

    @Test
    public void vcardFieldsAreSavedAndLoadedBack() throws Exception {
        Activity main = AppDriver.signedUpMain();
        Activity profile = ownProfile(main);
        // Every vCard edit in these tests clicks vcardsett before typing into the fields.
        profile.findViewById(R.id.vcardsett).performClick();
        ((EditText) profile.findViewById(R.id.namevcard)).setText("Layla");
        ((EditText) profile.findViewById(R.id.emailcvard)).setText("layla@mail.example");
        ((EditText) profile.findViewById(R.id.phonevcard)).setText("5550101");
        ((EditText) profile.findViewById(R.id.addresvcard)).setText("Damascus");
        ((EditText) profile.findViewById(R.id.urlvcard)).setText("http://layla.example");
        ((EditText) profile.findViewById(R.id.ohtervcard)).setText("hello there");
        ((EditText) profile.findViewById(R.id.aedvcard)).setText("1990-01-01");
        profile.findViewById(R.id.okxl).performClick();
        // The confirmation text is awaited before the peer reads the card, so the save has reached
        // the server.
        AppDriver.waitFor(() -> AppDriver.shows("تم تحديث الفيزا كارت خاصتك"));

        peer = AppDriver.peer();
        // Read from a separate connection, as the server stores it; the nickname and the VOICE
        // home phone are checked there.
        VCard saved = vcardOf(peer, MelodyService.currentAccount);
        assertEquals("Layla", saved.getNickName());
        assertEquals("5550101", saved.getPhoneHome("VOICE"));

        // A second opening reloads the vCard into the form, so each field typed above must come
        // back unchanged.
        Activity again = ownProfile(main);
        assertEquals("Layla", ((EditText) again.findViewById(R.id.namevcard)).getText().toString());
        assertEquals("layla@mail.example", ((EditText) again.findViewById(R.id.emailcvard)).getText().toString());
        assertEquals("5550101", ((EditText) again.findViewById(R.id.phonevcard)).getText().toString());
        assertEquals("Damascus", ((EditText) again.findViewById(R.id.addresvcard)).getText().toString());
        assertEquals("http://layla.example", ((EditText) again.findViewById(R.id.urlvcard)).getText().toString());
        assertEquals("hello there", ((EditText) again.findViewById(R.id.ohtervcard)).getText().toString());
        assertEquals("1990-01-01", ((EditText) again.findViewById(R.id.aedvcard)).getText().toString());
    }

    @Test
    public void avatarIsSetThenDeleted() throws Exception {
        Activity main = AppDriver.signedUpMain();
        Activity profile = ownProfile(main);
        // The fab opens a menu; after a short idle the picture-choosing item is clicked, which
        // must start a chooser for a result.
        profile.findViewById(R.id.fab).performClick();
        AppDriver.idle(500);
        AppDriver.clickText("اختيار صورة");
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // The picture is written to the app's cache dir and handed back as a file Uri, as a
        // chooser would return it.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(jpeg());
        out.close();
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        profile.findViewById(R.id.okxl).performClick();
        peer = AppDriver.peer();
        // Polls until the peer sees an avatar in the vCard, then until the upload url, built from
        // the account id plus .jpg, answers 200.
        AppDriver.waitFor(() -> vcardOf(peer, MelodyService.currentAccount).getAvatar() != null);
        String uploaded = "http://chat-service.example/upload/avater/" + MelodyService.currentAccount + ".jpg";
        AppDriver.waitFor(() -> httpStatus(uploaded) == 200);

        // Reopened so the menu acts on the saved picture; both the delete item and its
        // confirmation are clicked before OK.
        profile = ownProfile(main);
        profile.findViewById(R.id.fab).performClick();
        AppDriver.idle(500);
        AppDriver.clickText("حذف الصورة");
        AppDriver.clickText("تأكيد الحذف");
        profile.findViewById(R.id.okxl).performClick();
        // Deletion must clear the vCard avatar and make the same upload url answer 404.
        AppDriver.waitFor(() -> vcardOf(peer, MelodyService.currentAccount).getAvatar() == null);
        AppDriver.waitFor(() -> httpStatus(uploaded) == 404);
    }

    @Test
    public void profileOpenedOfflineSavesNoEmptyVCardOverTheServersOne() throws Exception {
        // A card with nickname and email is saved straight over the app's connection, then every
        // account drops before the profile opens, so the form is opened without that card.
        Activity main = AppDriver.signedUpMain();
        String account = MelodyService.currentAccount;
        VCard card = new VCard();
        card.setNickName("Layla");
        card.setEmailHome("layla@mail.example");
        card.save(MelodyService.getInstance().getConnection(account));
        MelodyService.getInstance().disconnectAll();
        Activity profile = ownProfile(main);
        // Reconnected before the save so the OK click has a live connection; only the name field
        // is changed.
        MelodyService.getInstance().connectAllAccounts();
        AppDriver.waitFor(() -> MelodyService.getInstance().isOnline(account));
        profile.findViewById(R.id.vcardsett).performClick();
        ((EditText) profile.findViewById(R.id.namevcard)).setText("Lina");
        profile.findViewById(R.id.okxl).performClick();
        // saveState back at 0 marks the save as ended; the email saved earlier must still be on
        // the server, so the form's empty fields did not replace it.
        AppDriver.waitFor(() -> ProfailActivity.saveState == 0);
        peer = AppDriver.peer();
        assertEquals("layla@mail.example", vcardOf(peer, account).getEmailHome());
    }

    @Test
    public void savingAfterTheConnectionDroppedFailsAndFreesTheProfile() throws Exception {
        Activity main = AppDriver.signedUpMain();
        Activity profile = ownProfile(main);
        // The accounts disconnect after the profile has loaded, so the save below has no
        // connection.
        MelodyService.getInstance().disconnectAll();
        profile.findViewById(R.id.vcardsett).performClick();
        ((EditText) profile.findViewById(R.id.namevcard)).setText("Lina");
        profile.findViewById(R.id.okxl).performClick();
        // The save fails, and saveState must still return to 0, or the wait runs out.
        AppDriver.waitFor(() -> ProfailActivity.saveState == 0);
    }

    @Test
    public void widePictureIsCroppedToASquareAvatarNotStretched() throws Exception {
        Activity main = AppDriver.signedUpMain();
        Activity profile = ownProfile(main);
        // blue left and green right edges, each a sixth of the width, around red
        Bitmap wide = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // A centred 40x40 square keeps columns 10 to 49, exactly the red band, while squeezing 60
        // columns into 40 would keep blue and green at the sides.
        for (int x = 0; x < 60; x++)
            for (int y = 0; y < 40; y++)
                wide.setPixel(x, y, x < 10 ? Color.BLUE : x < 50 ? Color.RED : Color.GREEN);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        // Quality 100 keeps JPEG colour bleeding at the band borders small.
        wide.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        profile.findViewById(R.id.fab).performClick();
        AppDriver.idle(500);
        AppDriver.clickText("اختيار صورة");
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        profile.findViewById(R.id.okxl).performClick();
        peer = AppDriver.peer();
        AppDriver.waitFor(() -> vcardOf(peer, MelodyService.currentAccount).getAvatar() != null);
        byte[] saved = vcardOf(peer, MelodyService.currentAccount).getAvatar();
        // The saved avatar must be 170x170; x=20 and x=150 lie near its left and right sides,
        // where a squeezed picture would show blue or green but a crop shows red.
        Bitmap avatar = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        assertEquals(170, avatar.getWidth());
        assertEquals(170, avatar.getHeight());
        // the centre keeps the red middle at both sides; the edges are cut off
        for (int x : new int[]{20, 150})
            assertTrue(Integer.toHexString(avatar.getPixel(x, 85)), Color.red(avatar.getPixel(x, 85)) > 200
                    && Color.blue(avatar.getPixel(x, 85)) < 80 && Color.green(avatar.getPixel(x, 85)) < 80);
    }

    @Test
    public void contactsPageShowsTheVCardWhenItsAvatarCannotBeCached() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        // The peer saves its own vCard with an avatar, so the page has a picture to cache.
        VCard card = new VCard();
        card.setNickName("Sammy");
        card.setAvatar(jpeg());
        card.save(peer);
        String jid = ContactJobsTest.bare(peer);
        // the cache file's place is taken, so it cannot be opened for writing
        assertTrue(new File(StoragePaths.imageCacheDir + "/" + jid + "/taken").mkdirs());
        // Opened directly with the jid extra; the nickname appearing shows the vCard is still
        // displayed after the cache write fails.
        Activity page = AppDriver.open(new Intent(main, PageProfailShow.class).putExtra("jid", jid));
        AppDriver.waitFor(() -> "Sammy".equals(((TextView) page.findViewById(R.id.myname)).getText().toString()));
    }

    @Test
    public void contactsProfileShowsTheirVCardAndAvatar() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        VCard card = new VCard();
        card.setNickName("Sammy");
        card.setEmailHome("sam@mail.example");
        // Each field set here maps to one TextView checked below: the VOICE home phone, the CTRY
        // home address field, and the URL, DESC and BDAY fields.
        card.setPhoneHome("VOICE", "5550199");
        card.setAddressFieldHome("CTRY", "Aleppo");
        card.setField("URL", "http://sam.example");
        card.setField("DESC", "about sam");
        card.setField("BDAY", "1991-02-02");
        byte[] avatar = jpeg();
        card.setAvatar(avatar);
        card.save(peer);
        String jid = ContactJobsTest.bare(peer);
        // Added under a display name other than the vCard nickname; waiting for the online text
        // shows the peer's presence reached the contact list.
        ContactJobsTest.addContact(main, jid, "Sam");
        AppDriver.waitFor(() -> AppDriver.shows("متصل"));

        ((android.view.View) AppDriver.onScreen("Sam").getParent().getParent()).findViewById(R.id.contactlist_picp).performClick();
        Activity page = AppDriver.follow(main);
        assertEquals(PageProfailShow.class, page.getClass());
        AppDriver.waitFor(() -> "Sammy".equals(((TextView) page.findViewById(R.id.myname)).getText().toString()));
        // The email view shows the bare jid, while the mail view holds the vCard's email.
        assertEquals(jid, ((TextView) page.findViewById(R.id.email)).getText().toString());
        assertEquals("sam@mail.example", ((TextView) page.findViewById(R.id.mail)).getText().toString());
        assertEquals("5550199", ((TextView) page.findViewById(R.id.phone)).getText().toString());
        assertEquals("Aleppo", ((TextView) page.findViewById(R.id.addres)).getText().toString());
        assertEquals("http://sam.example", ((TextView) page.findViewById(R.id.wep)).getText().toString());
        assertEquals("about sam", ((TextView) page.findViewById(R.id.frommy)).getText().toString());
        assertEquals("1991-02-02", ((TextView) page.findViewById(R.id.mylad)).getText().toString());
        // The cached avatar file at imageCacheDir/jid must have exactly the saved JPEG's byte
        // count.
        assertEquals(avatar.length, new File(StoragePaths.imageCacheDir + "/" + jid).length());
        AppDriver.waitFor(() -> "متصل".equals(((TextView) page.findViewById(R.id.status_icon)).getText().toString()));
    }

    @Test
    public void friendCountComesBackAndAddsAsFriend() throws Exception {
        Activity main = AppDriver.signedUpMain();
        peer = AppDriver.peer();
        String jid = ContactJobsTest.bare(peer);
        // Collects the questions the app sends: messages that carry a test property.
        final BlockingQueue<Message> asked = new LinkedBlockingQueue<Message>();
        peer.addPacketListener((Packet packet) -> {
            if (packet.getPropertyNames().contains("test"))
                asked.add((Message) packet);
        }, new PacketTypeFilter(Message.class));
        // A directed available presence carrying the app's caps node, so the app sees the peer as
        // an online copy of itself.
        Presence presence = withAppCaps(new Presence(Presence.Type.available));
        presence.setTo(MelodyService.currentAccount);
        peer.sendPacket(presence);
        AppDriver.waitFor(() -> MelodyService.getInstance().getPresenceFor(MelodyService.currentAccount, jid).isAvailable());

        // Opening the page must make the app ask the peer; poll waits up to 10 seconds and returns
        // null on timeout.
        Activity page = AppDriver.open(new Intent(main, PageProfailShow.class).putExtra("jid", jid));
        Message question = asked.poll(10, TimeUnit.SECONDS);
        assertNotNull("the friend count was not asked", question);
        // the peer's copy of the app answers as its MessageHandler does
        Message answer = new Message(question.getFrom(), Message.Type.normal);
        // The answer carries 4 under mael7 and the peer's jid as thread; the page then shows [7],
        // so the shown count is not the raw property value.
        answer.setProperty("mael7", 4);
        answer.setThread(jid);
        peer.sendPacket(answer);
        AppDriver.waitFor(() -> page.findViewById(R.id.addfrind).isEnabled());
        assertEquals("[7]", ((TextView) page.findViewById(R.id.frindnumber)).getText().toString());

        // Adding the friend puts the jid in the app's roster and leaves the button disabled.
        page.findViewById(R.id.addfrind).performClick();
        AppDriver.waitFor(() -> MelodyService.getInstance().getRoster(MelodyService.currentAccount).getEntry(jid) != null);
        assertFalse(page.findViewById(R.id.addfrind).isEnabled());
    }

    @Test
    public void answersTheFriendCountAPeerAsks() throws Exception {
        AppDriver.signedUpMain();
        peer = AppDriver.peer();
        ContactJobsTest.befriend(peer);
        // the app's presence names its entity-caps node, which other copies of the app look for
        PacketExtension caps = peer.getRoster().getPresence(MelodyService.currentAccount).getExtension("c", "http://jabber.org/protocol/caps");
        // Smack parses an element it has no provider for into a DefaultPacketExtension, so the
        // node attribute is read by name.
        assertEquals("http://chat.example/caps", ((DefaultPacketExtension) caps).getValue("node"));
        final BlockingQueue<Message> answers = new LinkedBlockingQueue<Message>();
        // Every message the peer receives is queued; the first one after the question is expected
        // to be the app's answer.
        peer.addPacketListener((Packet packet) -> answers.add((Message) packet), new PacketTypeFilter(Message.class));
        Message question = new Message(MelodyService.currentAccount, Message.Type.normal);
        // A test property, value 5, is the question; the answer must carry mael1 and the app's own
        // account as its thread.
        question.setProperty("test", 5);
        peer.sendPacket(question);
        Message answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull(answer);
        assertTrue(answer.getPropertyNames().contains("mael1"));
        assertEquals(MelodyService.currentAccount, answer.getThread());
    }
}
