/*
 * A new contact is mapped by its jid and put first in the list. updateContact takes the object out
 * of the list and adds it again, which moves it to the front.
 */
package info.teldano.android.MemberAdapter.contacts;

import info.teldano.android.MemberAdapter.chatlist.Contact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat list: byJid and contactList hold the same conversations, the most recently updated
 * first.
 */
public class ContactStore {
	public Map<String, Contact> byJid = new HashMap<String, Contact>();
	public List<Contact> contactList = new CopyOnWriteArrayList<Contact>();

	public Contact getContact(String jid) {
		return byJid.get(jid);
	}

	public void addContact(Contact contact) {
		byJid.put(contact.jid, contact);
		// Inserting at index 0 keeps the most recent first. The copy-on-write list lets other
		// threads iterate a snapshot while it changes.
		contactList.add(0, contact);
	}

	public void updateContact(Contact contact) {
		// List removal uses equals, which Contact does not override, so the same object must be
		// passed.
		contactList.remove(contact);
		addContact(contact);
	}

	public void remove(Contact contact) {
		if (contact == null)
			return;
		byJid.remove(contact.jid);
		contactList.remove(contact);
	}
}
