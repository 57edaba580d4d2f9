/*
 * Shows the owners of one multi-user chat room in a list. onCreateView takes the room from
 * MelodyService and installs an AffiliateAdapter on the list view. While the fragment is resumed,
 * a broadcast receiver listens for update broadcasts and reloads the list. Each reload asks
 * MelodyService for the "owner" affiliates on a background thread, then hands the result to the
 * adapter on the UI thread, or shows a toast if the request fails.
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

public class OwnersFragment extends android.support.v4.app.Fragment {

    /**
     * The room whose owners are listed; a null room makes refreshList skip the fetch.
     */
    private  MultiUserChat chat;
    private MelodyService melodyService;
    private  ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        melodyService = MelodyService.getInstance();
        // The lookup uses the static Owner.accountName and Owner.groupName, which must already
        // name an existing account and room.
        chat = (MultiUserChat) MelodyService.getInstance().getMucRooms(Owner.accountName).get(Owner.groupName);
        View view  = inflater.inflate(R.layout.fergment_listmuc, null);
        listView = (ListView) view.findViewById(R.id.muc);
        listView.setDividerHeight(3);
        // Placing the adapter here is what lets refreshList later cast the list's adapter and
        // update it.
        listView.setAdapter(new AffiliateAdapter(getActivity(), chat));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Replaced on every onResume, so onPause always unregisters the receiver from the latest
     * resume.
     */
    private BroadcastReceiver updateReceiver;

    @Override
    public void onResume() {
        super.onResume();

        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // A broadcast without the "updatex" extra, or with it set to false, is ignored.
                if (intent.getBooleanExtra("updatex", false)) {
                    refreshList();
                }
            }
        };
        // Paired with the unregister in onPause, which uses the receiver created by the latest call
        // here.
        getActivity().registerReceiver(updateReceiver,
                new IntentFilter(
                        "info.teldano.android.UPDATE"));
        // The first load happens on resume rather than in onCreateView, so it also repeats after
        // each pause.
        refreshList();

    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(updateReceiver);
    }
    private void refreshList() {
        Thread t = new Thread() {
            public void run() {
                final android.app.Activity activity = getActivity();
                // The server is asked here; the adapter is only changed inside a UI-thread runnable.
                if (chat != null)
                    try {
                        // The fetch is delegated to MelodyService with the affiliation name
                        // "owner"; an XMPPException from it goes to the catch below.
                        final Collection<Affiliate> affiliates = melodyService.getAffiliates(chat, "owner");
                        activity.runOnUiThread(
                                new Runnable() {
                                    public void run() {
                                        // Safe to cast because onCreateView always sets an AffiliateAdapter.
                                        AffiliateAdapter adapter = (AffiliateAdapter) listView.getAdapter();
                                        adapter.setAffiliates(affiliates);
                                    }
                                }
                        );
                    } catch (final XMPPException e) {
                        // Failures are reported only by a short toast prefixed with "Owners: ",
                        // and the list keeps its previous contents.
                        activity.runOnUiThread(
                                new Runnable() {
                                    public void run() {
                                        Toast.makeText(activity, "Owners: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                        );
                    }
            }
        };
        t.start();
    }
}
