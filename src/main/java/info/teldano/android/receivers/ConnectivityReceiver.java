/*
 * Reacts to connectivity broadcasts by reconnecting or shutting down the accounts marked enabled
 * in MelodyProvider. The first broadcast an instance receives is only logged. Each later one reads
 * the enabled account rows and checks the active network once per row. When a network is
 * connected, a background thread calls connectAllAccounts every ten seconds until the service has
 * an authenticated connection, and an UPDATE broadcast is sent. Without a connected network it
 * broadcasts CONNECTION_CLOSED, reports an error to the account's connection listener, shows an
 * offline notification and disconnects every account.
 */
package info.teldano.android.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import info.teldano.android.NotificationHelper;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.listeners.AccountConnectionListener;
import info.teldano.android.nawrs.MelodyService;

public class ConnectivityReceiver extends BroadcastReceiver {
	/**
	 * Cleared by the first onReceive call. While it is true the broadcast is skipped, so an
	 * instance acts only from its second broadcast on.
	 */
	private boolean firstRun = true;
	/**
	 * True while a reconnect thread runs, so at most one runs at a time.
	 */
	private boolean reconnecting = false;
	
	@Override
	public void onReceive(Context context,Intent intent)
	{
		if(firstRun)
		{
			Log.e("netnetnet111","");
			firstRun = false;
		}
		else
		{
			Log.e("netnetnet22","");
			final MelodyService service = MelodyService.getInstance();
			final ConnectivityManager con = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Null when no network is active. The null case takes the same disconnect branch as a
			// network that is present but not connected.
			final NetworkInfo activeNetwork = con.getActiveNetworkInfo();
			
			Log.e("netnetnet333",String.valueOf(activeNetwork));
			
			// The service is used without a null check, so MelodyService must already have an
			// instance when any broadcast after the first arrives.
			ContentResolver cr = service.getContentResolver();
			
			// The selection keeps only rows whose enabled column is '1'. A null cursor does
			// nothing, and an empty one is only closed.
			Cursor cursor = cr.query(MelodyProvider.accountUri,null,"enabled = '1'",null,null);
			
			if(cursor!=null && cursor.getCount()>0)
			{
				cursor.moveToFirst();
				
				do{
					String main_account = cursor.getString(cursor.getColumnIndex(
							"jid")).trim();
					
					// activeNetwork is read once per broadcast, so every row in a single pass
					// takes the same branch.
					if (activeNetwork != null && activeNetwork.isConnected()) {
						// A reconnect starts only for an account that already has a connection
						// object and while no reconnect thread is running.
						if (service.getConnection(main_account) != null && reconnecting==false) {
							
							reconnecting = true;
							Thread thread = new Thread(){
								@Override
								public void run()
								{
									// Each pass calls connectAllAccounts and then sleeps 10 * 1000
									// ms, which is 10 seconds. The loop stops only when
									// hasAuthenticatedConnection returns true. An exception during
									// the sleep is swallowed and the loop keeps going.
									while(!service.hasAuthenticatedConnection())
									{
										service.connectAllAccounts();
										
										 Log.e("ConListener", "Trying to connect11111111111111");
											
											 try {
												 Thread.sleep(10 * 1000);
											 } catch (Exception e) {}

										
									}
									reconnecting = false;
								}
							};
							
							thread.start();
							
							// Sent as soon as the thread starts, before any reconnect has
							// finished. It carries no "updatex" extra, so AdminListFragment's
							// receiver ignores it.
							Intent i = new Intent("info.teldano.android.UPDATE");
							
							context.sendBroadcast(i);
					    }
						
					}
					else 
					{
						Intent i = new Intent("info.teldano.android.CONNECTION_CLOSED");
						i.putExtra("msg", "\u062a\u0645 \u0642\u0637\u0639 \u0627\u0644\u0627\u062a\u0635\u0627\u0644");
						context.sendBroadcast(i);
						
						AccountConnectionListener connectionListener = service
								.getConnectionListener(main_account);
						if (connectionListener != null) {
							connectionListener
									.connectionClosedOnError(
											new Exception("\u0627\u0646\u0642\u0637\u0639 \u0627\u0644\u0627\u062a\u0635\u0627\u0644!"));
						}
						NotificationHelper.showOfflineNotification(
								context, "\u0627\u0646\u0642\u0637\u0639 \u0627\u0644\u0627\u062a\u0635\u0627\u0644!");

						service.disconnectAll();
					}
					
				}while(cursor.moveToNext());
				
				cursor.close();
			}
			else if(cursor!=null)
			{
				cursor.close();
			}
		}
						
	}
}
