/*
 * A broadcast receiver whose constructor just calls BroadcastReceiver's, and whose onReceive does
 * nothing with the intent.
 */
package info.teldano.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver {
	
	// Constructor
	public ScreenStateReceiver() {
		super();
	}
 
	@Override
	public void onReceive(Context context, Intent intent) {

	}
	
}
