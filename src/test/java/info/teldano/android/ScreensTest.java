package info.teldano.android;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import info.teldano.R;
import info.teldano.android.nawrs.GoogleAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens no job opens (the jobs' tests open the others) inflate with the views they look up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void unusedScreensInflate() {
        Activity drawer = Robolectric.buildActivity(info.teldano.android.talk.MainActivity.class).setup().get();
        assertNotNull(drawer.findViewById(R.id.drawer_layout));
        assertNotNull(((android.support.v7.app.AppCompatActivity) drawer).getSupportActionBar());
        Robolectric.buildActivity(GoogleAds.class).setup();
    }
}
