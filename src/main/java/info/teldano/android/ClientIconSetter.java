/*
 * Sets a contact's client icon from a caps string on the UI thread. A null string or a null view
 * hides the view if there is one; otherwise the view is made visible and the first listed
 * substring found in the lowercased string chooses the drawable, with a default drawable when none
 * matches.
 */
package info.teldano.android;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import info.teldano.R;

public class ClientIconSetter {

    public static void showClientIcon(final Activity activity, final ImageView iconView, final String caps) {
        // The worker thread only posts back to the activity, because view changes must run on the
        // UI thread.
        Thread worker = new Thread() {
            public void run() {


                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        if (caps == null || iconView == null) {
                            if (iconView != null)
                                iconView.setVisibility(View.GONE);

                        } else {
                            iconView.setVisibility(View.VISIBLE);

                            // Checks run top to bottom, so a string containing two of these
                            // substrings gets the earlier one's icon; lowercasing makes the match
                            // case-insensitive.
                            if (caps.toLowerCase().contains("botclient.example/caps/bot")) {
                                iconView.setImageResource(R.drawable.client_aceim);
                            } else if (caps.toLowerCase().contains("http://chat-mirror.example/")) {
                                iconView.setImageResource(R.drawable.client_aceim);
                            } else
                            if (caps.toLowerCase().contains("http://chat.example/caps")) {
                                iconView.setImageResource(R.mipmap.ic_launcher);
                            } else
                            if (caps.toLowerCase().contains("qip")) {
                                iconView.setImageResource(R.drawable.client_qip);
                            } else
                            if (caps.toLowerCase().contains("www.google.com/xmpp/client/caps")) {
                                iconView.setImageResource(R.drawable.client_talkonaut);
                            } else {
                                iconView.setImageResource(R.drawable.client_jabbroid);
                            }

                        }
                    }
                });
            }
        };

        worker.start();
    }
}
