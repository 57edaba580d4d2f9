/*
 * Empty AppCompat activity with no behaviour of its own.
 */
package info.teldano.android.nawrs;

import android.support.v7.app.AppCompatActivity;

public class GoogleAds extends AppCompatActivity {
}
