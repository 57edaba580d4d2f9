/*
 * Delivers events to registered listeners, each stored with an integer bitmask of the event types
 * it wants. Registering the same listener again replaces its mask, and delivery follows the map's
 * unspecified iteration order.
 */
package info.teldano.android.talk;

import android.os.Bundle;

import info.teldano.android.Chats.ChatMessage;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

public class ListenerDispatcher {
	public Map<EventListener, Integer> listeners;
	
	public ListenerDispatcher() {
		listeners = new HashMap<EventListener, Integer>();
	}
	
	public void dispatch(int eventType, String jid, Bundle args, ChatMessage msgData) {
		try {
			// A copy is walked, so a listener may add or remove listeners from its onEvent.
			for (Map.Entry<EventListener, Integer> entry: new HashMap<EventListener, Integer>(listeners).entrySet()) {
				// This is a bitwise test: a listener with mask 6 (binary 110) receives event 2 but
				// not event 1.
				if (0 != (entry.getValue() & eventType)) {
					entry.getKey().onEvent(eventType, jid, args, msgData);
				}
			}
		} catch(ConcurrentModificationException e) {
			e.printStackTrace();
		}
	}
	
	public void removeListener(EventListener eventListener) {
		listeners.remove(eventListener);
	}
	
	public void addListener(EventListener eventListener, int mask) {
		listeners.put(eventListener, mask);
	}
}
