/*
 * Checks three separate pieces under Robolectric: timestamp formatting for chat bubbles and the
 * chat list, the smiley pack turning text codes into image spans, and the settings screen writing
 * the keys other code reads. The smiley test writes its own icon pack to disk first, so it needs
 * no pack already present. The settings test clicks preferences by their position in the screen's
 * flattened list, which indexOf looks up.
 */
package info.teldano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import info.teldano.android.Chats.ImageUtils;
import info.teldano.android.nawrs.Preferences;
import info.teldano.android.smiles.SmileyPack;
import info.teldano.android.xl.StampFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Stamps, smileys and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ClassesTest {

    @Test
    public void stampsFormatForBubblesAndChatList() {
        String now = ImageUtils.getCurrentDateTime();
        // The substring assumes a stamp laid out like "2019-03-05 14:30:00", where characters 11
        // to 16 are "14:30". A stamp from today must format as only that time in both formatters.
        assertEquals(now.substring(11, 16), ImageUtils.formatChatDate(now));
        assertEquals(now.substring(11, 16), StampFormatter.format(now));
        // An older date shows as day/month/year in the list formatter. formatChatDate keeps only
        // the time for the same stamp.
        assertEquals("05/03/2019", StampFormatter.format("2019-03-05 14:30:00"));
        assertEquals("14:30", ImageUtils.formatChatDate("2019-03-05 14:30:00"));
    }

    @Test
    public void smileyCodeBecomesImageSpan() throws Exception {
        File dir = new File(StoragePaths.smileDir + "default/");
        dir.mkdirs();
        // icondef.xml maps each text code to an image file in the same folder. Both images are
        // then written next to it so the pack can load them.
        FileWriter icondef = new FileWriter(new File(dir, "icondef.xml"));
        icondef.write("<icondef><icon><text>:-)</text><object mime=\"image/png\">smile.png</object></icon>"
                + "<icon><text>*ROFL*</text><object mime=\"image/png\">rofl.png</object></icon></icondef>");
        icondef.close();
        for (String name : new String[]{"smile.png", "rofl.png"}) {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        SmileyPack store = new SmileyPack(RuntimeEnvironment.getApplication());
        SpannableStringBuilder text = new SpannableStringBuilder("hi :-) and *ROFL*");
        // The spans are checked on the returned builder, not on the text passed in.
        SpannableStringBuilder result = store.applySmileys(new TextView(RuntimeEnvironment.getApplication()), text, 0, "a@chat.example", "b@chat.example");
        ImageSpan[] spans = result.getSpans(0, result.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        // ":-)" sits at indexes 3 to 5 of "hi :-) and *ROFL*", so its span runs from 3 to the
        // exclusive end 6. The string itself stays unchanged, because the image only overlays the
        // code.
        assertEquals(3, result.getSpanStart(spans[0]));
        assertEquals(6, result.getSpanEnd(spans[0]));
        assertEquals("hi :-) and *ROFL*", result.toString());
    }

    @Test
    public void preferencesWriteTheKeysTheAppReads() {
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);

        Preference deleteHistory = screen.findPreference("DeleteHistory");
        // onItemClick takes a position in the root adapter, so the preference's index is looked up
        // rather than hard-coded. The click must flip the stored DeleteHistory boolean to true.
        screen.getPreferenceScreen().onItemClick(null, null, indexOf(screen, deleteHistory), 0);
        assertTrue(prefs.getBoolean("DeleteHistory", false));

        Preference toolbar = screen.findPreference("tollb_arcolor");
        screen.getPreferenceScreen().onItemClick(null, null, indexOf(screen, toolbar), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup palette = (ViewGroup) shadowOf(dialog).getView();
        palette.getChildAt(0).performClick();
        // Clicking the first swatch of the palette dialog must store 0xFFF44336 under
        // tollb_arcolor. The default passed to getInt only matters if nothing was written.
        assertEquals(0xFFF44336, prefs.getInt("tollb_arcolor", 268177683));
    }

    /** The position of a preference in the screen's flattened list. */
    private static int indexOf(Preferences screen, Preference preference) {
        // The root adapter lists preferences inside categories as flat rows, which matches the
        // positions onItemClick expects. A preference that is not shown ends the test with an
        // AssertionError naming its key.
        android.widget.ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == preference)
                return i;
        throw new AssertionError(preference.getKey() + " is not shown");
    }
}
