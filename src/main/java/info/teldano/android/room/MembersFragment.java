/*
 * Shows the members of one multi-user chat room in a list and keeps that list current.
 * onCreateView finds the room in the service's room map for the owner's account and group, and
 * attaches an AffiliateAdapter to the list. onResume registers a receiver for the update broadcast
 * and loads the members once. After that, the receiver reloads them whenever a broadcast carries a
 * true "updatex" extra. Each load asks the room for its members on a background thread and hands
 * the result to the adapter on the UI thread; onPause unregisters the receiver.
 */
package info.teldano.android.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import info.teldano.R;
import info.teldano.android.nawrs.MelodyService;

import java.util.Collection;
import java.util.Map;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MembersFragment extends Fragment {
    /**
     * The room whose members are listed. It is null when the map has no entry for the group, and
     * then every load does nothing.
     */
    private MultiUserChat chat;
    private ListView membersList;
    private MelodyService service;
    /**
     * A new receiver is created on each onResume and removed again in onPause.
     */
    private BroadcastReceiver updateReceiver ;
    /**
     * getMembers runs in the thread; only the list update and the error toast are posted to the UI
     * thread.
     */
    private void loadMembers() {
        new Thread() {
            @Override
            public void run() {
                // The activity is read once on the background thread, so both posted runnables use
                // the same one.
                final android.app.Activity activity = getActivity();
                // When no room was found, the thread ends without touching the list.
                if(chat!=null){
                    try {
                        // The request waits for the server's reply, or fails with XMPPException.
                        final Collection<Affiliate> affiliate = chat.getMembers();
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ((AffiliateAdapter) membersList.getAdapter()).setAffiliates(affiliate);
                            }
                        });
                    } catch (final XMPPException e) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(activity, "Members: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        service = MelodyService.getInstance();
        // The room is looked up by Owner.accountName and Owner.groupName. These must be set before this
        // view is created.
        Map<String, MultiUserChat> mucRooms = MelodyService.getInstance().getMucRooms(Owner.accountName);
        chat = mucRooms.get(Owner.groupName);
        // Inflated with no parent, so the layout root's own layout parameters are not applied.
        View v = inflater.inflate(R.layout.listmuc_admin, null);
        membersList = (ListView) v.findViewById(R.id.muc);
        // The gap between rows, in pixels.
        membersList.setDividerHeight(3);
        // loadMembers later casts this adapter to AffiliateAdapter and replaces its affiliates, so
        // the adapter type must stay AffiliateAdapter.
        membersList.setAdapter(new AffiliateAdapter(getActivity(), chat));
        return v;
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
                // Broadcasts on the update action without a true updatex extra are ignored.
                if(intent.getBooleanExtra("updatex", false))
                    loadMembers();
            }
        };
        // Registered in onResume and unregistered in onPause. The two must stay paired, because Android throws
        // when unregistering a receiver that is not registered.
        getActivity().registerReceiver(updateReceiver, new IntentFilter(
                "info.teldano.android.UPDATE"));
        // The list is also loaded on every resume, so it is fresh whenever the screen comes back.
        loadMembers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, no broadcast triggers a reload.
        getActivity().unregisterReceiver(updateReceiver);
    }
}
