package info.teldano.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import info.teldano.android.nawrs.MelodyService;

import java.io.ByteArrayOutputStream;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Own profile and a contact's profile (against Prosody). */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    private XMPPConnection peer;

    @After
    public void disconnect() {
        MelodyService.getInstance().disconnectAll();
        if (peer != null)
            peer.disconnect();
    }

    /** A small JPEG picture. */
    static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
