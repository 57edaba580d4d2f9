/*
 * Turns one account's connection events into app broadcasts and listener dispatches. Either kind
 * of close sends the close broadcast with a message, then the update broadcast, then event 266
 * with the account in the extras. A successful reconnect restores presence and rooms before
 * dispatching the same event. Reconnect countdowns and failures do nothing.
 */
package info.teldano.android.listeners;

import android.content.Intent;
import android.os.Bundle;

import info.teldano.android.MediaItem;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.talk.AppGlobals;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.packet.Presence;

/**
 * One per account connection, made by MelodyService. A close tells the screens (CONNECTION_CLOSED,
 * UPDATE, event 266); a reconnect sends the user's presence again and rejoins the rooms joined
 * before. ConnectivityReceiver calls connectionClosedOnError itself when the network goes.
 */
public class AccountConnectionListener implements ConnectionListener {
	private final String account;

	public AccountConnectionListener(String account) {
		this.account = account;
	}

	private void closed(String msg) {
		MelodyService service = MelodyService.getInstance();
		Intent intent = new Intent("info.teldano.android.CONNECTION_CLOSED");
		intent.putExtra("msg", msg);
		service.sendBroadcast(intent);
		service.sendBroadcast(new Intent("info.teldano.android.UPDATE"));
		Bundle extras = new Bundle();
		extras.putString("jid", account);
		AppGlobals.listeners.dispatch(266, account, extras, null);
	}

	@Override
	public void connectionClosed() {
		closed("تم قطع الاتصال");
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		// The exception's message, which can be null, is the text the screens receive.
		closed(e.getMessage());
	}

	@Override
	public void reconnectingIn(int seconds) {
	}

	@Override
	public void reconnectionSuccessful() {
		MelodyService service = MelodyService.getInstance();
		Presence own = MelodyService.ownPresence;
		// Presence is sent again only when one was set and the service is not suspended.
		if (own != null && !MelodyService.suspended)
			service.broadcastPresenceFor(account, own.getStatus(), own.getMode().name(), 0);
		// Each room still listed for the account is joined again with its stored title, image path
		// and url.
		for (MediaItem room : service.getPendingJoins(account).values())
			service.joinRoom(account, room.getTitle(), room.getImagePath(), room.getUrl());
		Bundle extras = new Bundle();
		extras.putString("jid", account);
		AppGlobals.listeners.dispatch(266, account, extras, null);
	}

	@Override
	public void reconnectionFailed(Exception e) {
	}
}
