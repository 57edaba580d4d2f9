/*
 * Callback that ListenerDispatcher invokes for each event whose type matches the mask the listener
 * registered with.
 */
package info.teldano.android.talk;

import android.os.Bundle;

import info.teldano.android.Chats.ChatMessage;

public interface EventListener {
	public void onEvent(final int event, final String jid, final Bundle extras, final ChatMessage msgData);
}
