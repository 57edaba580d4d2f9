/*
 * Shows the admins of the room opened in Owner, fetching them from the server on a worker thread
 * and handing them to an AffiliateAdapter. The room comes from the static Owner.accountName and
 * Owner.groupName, so Owner.onCreate must set them before this view is created. A refresh runs on
 * every resume and on each UPDATE broadcast with updatex=true, which AffiliateAdapter and Owner
 * send after changing an affiliation.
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

/**
 * Tab that lists the room's admins. onResume registers the UPDATE receiver and refreshes, and onPause
 * unregisters it, so the two must stay paired.
 */
public class AdminListFragment extends android.support.v4.app.Fragment {
	private ListView listView;
	private BroadcastReceiver updateReceiver;
	private MultiUserChat chat;
	private MelodyService service;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		service = MelodyService.getInstance();
		
		// A room missing from the map leaves chat null. refreshAdmins then loads nothing, and the
		// adapter receives the null chat.
		chat = (MultiUserChat) MelodyService.getInstance().getMucRooms(Owner.accountName).get(Owner.groupName);
		
		View view = inflater.inflate(R.layout.listmuc_admin, null);
		listView = (ListView) view.findViewById(R.id.muc);
		listView.setDividerHeight(3);
		listView.setAdapter(new AffiliateAdapter(getActivity(), chat));
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	private void refreshAdmins() {
		
		Thread t = new Thread() {
			@Override
			public void run() {
				// Read on the worker thread and used only to post results back to the UI thread.
				final android.app.Activity activity = getActivity();
				// The thread asks the server; only the adapter update and the error toast are posted to
				// the UI thread.
				// A null chat skips the refresh silently.
				if (chat != null) {
					try {
						// A blocking server query for the "admin" affiliation, which is why it
						// runs off the UI thread.
						final Collection<Affiliate> admins = service.getAffiliates(chat, "admin");
						
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								((AffiliateAdapter) listView
										.getAdapter())
										.setAffiliates(admins);
							}
						});
					} catch (final XMPPException e) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(
										activity,
										"Admins: "
												+ e.getLocalizedMessage(),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		};
		t.start();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Only broadcasts carrying updatex=true trigger a reload, so plain UPDATE intents
				// without the extra are ignored.
				if (intent.getBooleanExtra("updatex", false)) {
					refreshAdmins();						
				}
			}
		};
		getActivity().registerReceiver(updateReceiver, new IntentFilter(
				"info.teldano.android.UPDATE"));

		refreshAdmins();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregisters the receiver object created by the most recent onResume. Each resume builds
		// a new one.
		getActivity().unregisterReceiver(updateReceiver);
	}
}
