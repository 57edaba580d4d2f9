/*
 * Accepts an incoming SIP call for the account named by the intent's "account" extra. That
 * account's SipManager builds a SipAudioCall from the intent, with no listener attached, and the
 * call is handed to the service. A missing account or manager drops the broadcast, and a
 * SipException is only logged.
 */
package info.teldano.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.util.Log;

import info.teldano.android.nawrs.MelodyService;

public class IncomingCallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String account = intent.getStringExtra("account"); 
		if(account==null)return;
		
		try{
			MelodyService service = MelodyService.getInstance();
			SipManager manager = service.getSipManager(account);
			
			if(manager!=null)
			{
				SipAudioCall audioCall = manager.takeAudioCall(intent,null);
				
				if(audioCall!=null)
				service.setAudioCall(audioCall);
			}
		}
		catch(SipException ex)
		{
			Log.e("IncomingListener",ex.getLocalizedMessage());
		}
	}
}
