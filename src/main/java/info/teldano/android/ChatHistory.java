/*
 * Keeps an in-memory message list per account and jid, held by MelodyService, in step with rows of
 * the MelodyProvider message table. loadHistory fills that cached list from stored rows.
 * saveMessage appends to the cache, creates or refreshes the contact entry, notifies listeners
 * with event code 4 and inserts a row for non-MUC messages. The three update methods each start a
 * new thread that changes matching cached messages by id, then rewrites the newest stored row with
 * that jid and id. All shared state is reached through MelodyService.getInstance() and
 * MelodyService.currentAccount.
 */
package info.teldano.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import info.teldano.android.Chats.ChatMessage;
import info.teldano.android.MemberAdapter.chatlist.Contact;
import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.talk.AppGlobals;
import info.teldano.android.xl.StampFormatter;

import java.util.ConcurrentModificationException;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class ChatHistory {

	/**
	 * Starts from the service's cached list and appends stored rows to that same list. Conference
	 * jids, and jids with a resource, skip the database and get only the cache. Rows
	 * are read oldest first by _id.
	 */
	public static List<ChatMessage> loadHistory(Member member, boolean wholeHistory){
		MelodyService service = MelodyService.getInstance();
		// The returned list is the cached list itself, mutated in place, and stored rows are
		// appended after whatever it already holds, with no check for ids already present.
		List<ChatMessage> history = MelodyService.getInstance().getChatHistory(MelodyService.currentAccount, member.jid);
		if(!member.jid.contains("conference")&&StringUtils.parseResource(member.jid)==""){
			Cursor c = service.getContentResolver().query(MelodyProvider.messageUri, null, "jid = ?", new String[]{member.jid}, "_id");
			if(c!=null&&c.getCount()>0){
				// without the whole history only the last 10 rows are read
				if(c.getCount()>10&&!wholeHistory)
					c.moveToPosition(c.getCount()-10);
				else
					c.moveToFirst();
				// With 25 stored rows and wholeHistory false, the cursor starts at position 15 and
				// the loop reads positions 15 to 24.
				do{
					String id = c.getString((c.getColumnIndex("id")));
					String type = c.getString((c.getColumnIndex("type")));
					String message = c.getString(c.getColumnIndex("body"));
					String dbstamp = c.getString(c.getColumnIndex("stamp"));
					String received = c.getString((c.getColumnIndex("received")));
					// Boolean.valueOf yields true only for "true" in any case and false for null,
					// matching the "true"/"false" text saveMessage writes.
					boolean isMe = Boolean.valueOf(c.getString((c.getColumnIndex("me"))));
					boolean isMuc = Boolean.valueOf(c.getString((c.getColumnIndex("ismuc"))));
					int pos = (c.getInt((c.getColumnIndex("progres"))));
					String uri = (c.getString((c.getColumnIndex("uri"))));
					// ChatMessage.MessageStatus.valueOf throws if the stored "received" text is not an
					// exact constant name.
					ChatMessage message2 = new ChatMessage(id, dbstamp, member, message, isMe, type, ChatMessage.MessageStatus.valueOf(received), false, isMuc, null, null, uri, pos);		
					history.add(message2);
				}while (c.moveToNext());
				c.close();
				// The same list is stored back, so callers and the cache share one instance.
				service.setChatHistory(MelodyService.currentAccount, member.jid, history);
			} else if(c!=null)
				c.close();
			
		}
		return history;
	}
	
	/**
	 * Runs on the caller's thread, and the provider insert is synchronous.
	 */
	public static void saveMessage(final ChatMessage message){
		MelodyService service = MelodyService.getInstance();
		String jid = message.getMember().jid;
		List<ChatMessage> messages = service.getChatHistory(MelodyService.currentAccount, jid);
		// An empty cache is filled with at most the last 10 stored rows before the new message is
		// appended, so the message lands after that history.
		if(messages.isEmpty()){
			messages = ChatHistory.loadHistory(message.getMember(), false);
		}
		messages.add(message);
		service.setChatHistory(MelodyService.currentAccount, jid, messages);
		Contact contact = AppGlobals.contactStore.getContact(jid);
		String name;
		if(contact==null){
			contact = new Contact();
			Contact.ContactType r;
			if (jid.contains("conference")&&StringUtils.parseResource(jid)==""){
				r=Contact.ContactType. room;
				name = StringUtils.parseName(jid);
			} else if (jid.contains("conference")&&StringUtils.parseResource(jid)!=""){
				r=Contact.ContactType. chatroom;
				name = StringUtils.parseResource(jid+"/"+StringUtils.parseName(jid));
			} else {
				name = jid;
				r=Contact.ContactType. user;
			}
			contact.type = (r);
			contact.jid = (jid);
			contact.name = (name);
			contact.statusMessage = (message.getBody());
			contact.lastSeen = StampFormatter.format((message.getStamp()));
			// For a new contact the field still holds its default value when passed to
			// updateBadgeCount, and the returned count replaces it.
			contact.unreadCount =  service.updateBadgeCount(jid, contact.unreadCount);
			AppGlobals.contactStore.addContact(contact);
		} else {
			contact.unreadCount = service.updateBadgeCount(jid, contact.unreadCount);
			contact.statusMessage = (message.getBody());
			contact.lastSeen = StampFormatter.format((message.getStamp()));
			AppGlobals.contactStore.updateContact(contact);
		}
		Bundle d = new Bundle();
			d.putString("jid", jid);
		// Event code 4 with a "jid" bundle is the same signal the update methods send, but here
		// the new message goes with it.
		AppGlobals.listeners.dispatch(4, "", d,message);
		
		// Only messages not marked delivered are stored. The getter feeding each column must stay
		// in step with the columns loadHistory reads back and passes to ChatMessage.
		if(!message.isMuc()) {
		ContentValues values = new ContentValues();
		values.put("id",message.getId());
		values.put("type",message.getKind());
		values.put("jid",jid);
		values.put("stamp",message.getStamp());
		values.put("body", message.getBody());
		values.put("me", message.isOutgoing() ? "true" : "false");
		values.put("ismuc", message.isMuc() ? "true" : "false");
		// The enum name is stored so loadHistory can rebuild the status with
		// MessageStatus.valueOf.
		values.put("received", message.getStatus().name());
		values.put("uri", message.getFile());
		values.put("progres", Integer.valueOf(message.getPosition()));
		values.put("cot", Integer.valueOf(service.updateBadgeCount(jid, contact.unreadCount)));
		// "nick" holds the account for outgoing messages and the peer jid for incoming ones.
		values.put("nick", message.isOutgoing() ? MelodyService.currentAccount : jid);
		service.getContentResolver().insert(MelodyProvider.messageUri, values);
		}
	}
	
	/**
	 * Returns at once, and the cache, listeners and database are updated later on a new thread.
	 */
	public static void updateStatus(final String jid, final String id, final ChatMessage.MessageStatus status){
		final MelodyService service = MelodyService.getInstance();
		
		new Thread(){
			@Override
			public void run(){
		List<ChatMessage> messages = service.getChatHistory(MelodyService.currentAccount, jid);
		try{
			// The cached list is iterated without a lock. If another thread changes it, the
			// exception stops the loop, leaving later matches unchanged, but the dispatch and
			// database update below still run.
			for(ChatMessage message : messages){
				if(message != null && message.getId()!=null && message.getId().equals(id)){
					Log.e("fghjxxdddkk", message.getBody());
					Log.e("fghjxxdddkk", status.name());
					message.setStatus(status);
				}
			}
		}catch(ConcurrentModificationException ex){
			ex.printStackTrace();
		}
		Bundle d = new Bundle();
			d.putString("jid", jid);
		AppGlobals.listeners.dispatch(4, "", d, null);
		if(!jid.contains("conference")){
			// String.valueOf turns a null id into the text "null".
			Cursor c = service.getContentResolver().query(MelodyProvider.messageUri, null, "jid = ? AND id = ?", new String[]{jid, String.valueOf(id)}, "_id");
			if(c!=null&&c.getCount()>0){
				// When several rows share the jid and id, only the one with the highest _id is
				// updated.
				c.moveToLast();
			String _id =  c.getString((c.getColumnIndex("_id")));
			ContentValues values = new ContentValues();
				values.put("received", status.name());
				// SQLite column names are case-insensitive, so "_ID" matches the "_id" column read
				// above.
				service.getContentResolver().update(MelodyProvider.messageUri, values, "_ID = ?", new String[]{_id});
			}
			if(c!=null)
				c.close();
		}
			}
		}.start();
	}
	
	/**
	 * Like updateStatus but also sets the progress position, and it replaces the stored uri only
	 * when one is given.
	 */
	public static void updateStatusProgress(final String jid, final String id, final ChatMessage.MessageStatus status,final int pos, final String uri){
		final MelodyService service = MelodyService.getInstance();
		
		new Thread(){
			@Override
			public void run(){
		List<ChatMessage> messages = service.getChatHistory(MelodyService.currentAccount, jid);
		try{
			for(ChatMessage message : messages){
				if(message != null && message.getId()!=null && message.getId().equals(id)){
					message.setStatus(status);
					message.setPosition(pos);
				}
			}
		}catch(ConcurrentModificationException ex){
			ex.printStackTrace();
		}
		Bundle d = new Bundle();
			d.putString("jid", jid);
		AppGlobals.listeners.dispatch(4, "", d, null);
		if(!jid.contains("conference")){
			Cursor c = service.getContentResolver().query(MelodyProvider.messageUri, null, "jid = ? AND id = ?", new String[]{jid, String.valueOf(id)}, "_id");
			if(c!=null&&c.getCount()>0){
				c.moveToLast();
			String _id =  c.getString((c.getColumnIndex("_id")));
			ContentValues values = new ContentValues();
				// String.valueOf uses the enum's toString, which equals name() unless the enum
				// overrides it.
				values.put("received", String.valueOf(status));
				values.put("progres", Integer.valueOf(pos));
				if(uri!=null)
					values.put("uri", uri);
				service.getContentResolver().update(MelodyProvider.messageUri, values, "_ID = ?", new String[]{_id});
			}
			if(c!=null)
				c.close();
		}
			}
		}.start();
	}
	
	/**
	 * Same as updateStatus but without logging or a listener dispatch, so the change reaches views
	 * only on their next refresh.
	 */
	public static void updateStatusOnly(final String jid, final String id, final ChatMessage.MessageStatus status){
		final MelodyService service = MelodyService.getInstance();
		new Thread(){
			@Override
			public void run(){
		List<ChatMessage> messages = service.getChatHistory(MelodyService.currentAccount, jid);
		try{
			for(ChatMessage message : messages){
				if(message != null && message.getId()!=null && message.getId().equals(id)){
					message.setStatus(status);
				}
			}
		}catch(ConcurrentModificationException ex){
			ex.printStackTrace();
		}
		if(!jid.contains("conference")){
			Cursor c = service.getContentResolver().query(MelodyProvider.messageUri, null, "jid = ? AND id = ?", new String[]{jid, String.valueOf(id)}, "_id");
			if(c!=null&&c.getCount()>0){
				c.moveToLast();
			String _id =  c.getString((c.getColumnIndex("_id")));
			ContentValues values = new ContentValues();
				values.put("received", status.name());
				service.getContentResolver().update(MelodyProvider.messageUri, values, "_ID = ?", new String[]{_id});
			}
			if(c!=null)
				c.close();
		}
			}
		}.start();
	}
}
