/*
 * Shows the outcasts of one multi-user chat room in a list. onCreateView looks the room up through
 * MelodyService and installs an AffiliateAdapter on the list view. onResume registers a receiver
 * for the update broadcast and loads the list, and onPause removes that receiver. Each load
 * fetches the outcasts on a new background thread, then either passes them to the adapter on the
 * UI thread or shows a short toast with the error.
 */
package info.teldano.android.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import info.teldano.R;
import info.teldano.android.nawrs.MelodyService;

import java.util.Collection;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class OutcastsFragment extends android.support.v4.app.Fragment{

    private BroadcastReceiver updateReceiver;

    /**
     * The room whose outcasts are listed; when it is null, refreshList starts its thread but
     * fetches nothing.
     */
    private MultiUserChat chat;
    private  ListView listView;
    private MelodyService melodyService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        melodyService = MelodyService.getInstance();
        // The room comes from the map returned for the static Owner.accountName, under the key
        // Owner.groupName, so both must be set before this view is created.
        chat = (MultiUserChat) MelodyService.getInstance().getMucRooms(Owner.accountName).get(Owner.groupName);
        View view;

        view = inflater.inflate(R.layout.listmuc_none, null);
        listView = (ListView) view.findViewById(R.id.muc);
        listView.setDividerHeight(3);
        // The adapter starts from the room alone; its contents are replaced later through
        // setAffiliates.
        listView.setAdapter(new AffiliateAdapter(getActivity(), chat));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Only a broadcast whose "updatex" extra is true triggers a reload; a missing
                // extra counts as false.
                if (intent.getBooleanExtra("updatex", false)) {
                    refreshList();
                }
            }
        };
        // Registered here and removed in onPause, so onPause relies on onResume having run first to set
        // updateReceiver.
        getActivity().registerReceiver(updateReceiver,
                new IntentFilter(
                        "info.teldano.android.UPDATE"));
        // Loads on every resume, so changes broadcast while the fragment was paused and
        // unregistered still show up.
        refreshList();

    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(updateReceiver);
    }
    private void refreshList() {
        // Each call starts its own thread, so overlapping refreshes can run at once, and the one
        // that posts last sets the list.
        Thread t = new Thread() {
            public void run() {
                final android.app.Activity activity = getActivity();
                // Fetching runs here; only the adapter updates are posted to the UI thread, where the
                // list view is touched.
                if (chat != null)
                    try {
                        // This query goes to the chat server and can throw XMPPException, which is
                        // caught below.
                        final Collection<Affiliate> affiliates = chat.getOutcasts();
                        activity.runOnUiThread(
                          new Runnable() {
                              public void run() {
                                  // The cast holds because onCreateView installs an AffiliateAdapter
                                  // on this list.
                                  AffiliateAdapter adapter = (AffiliateAdapter) listView.getAdapter();
                                  adapter.setAffiliates(affiliates);
                              }
                          }
                        );
                    } catch (final XMPPException e) {
                        // The toast must be shown on the UI thread, so the error is posted there,
                        // prefixed with "Outcasts: ".
                        activity.runOnUiThread(
                          new Runnable() {
                              public void run() {
                                  Toast.makeText(activity, "Outcasts: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                              }
                          }
                        );
                    }
            }
        };
        t.start();
    }
}
