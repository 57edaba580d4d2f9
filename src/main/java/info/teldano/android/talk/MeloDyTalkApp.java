/*
 * Sets up process-wide state when the application starts, and offers static helpers for display
 * names and cache cleanup. onCreate gives the service its context, registers presence lifecycle
 * callbacks where the platform supports them, and fills the AppGlobals fields that other code
 * reads afterwards.
 */
package info.teldano.android.talk;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.LruCache;

import info.teldano.android.AvatarLoader;
import info.teldano.android.PresenceLifecycleCallbacks;
import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.MemberAdapter.chatlist.Contact;
import info.teldano.android.MemberAdapter.contacts.ContactStore;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.room.RoomList;

import java.io.File;
import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;

public class MeloDyTalkApp extends Application {
	PresenceLifecycleCallbacks lifecycleCallbacks;
	
	/**
	 * Prefers a contact name longer than one character, so a one-letter name falls through to the
	 * jid-based rules; a jid that does not contain "conference" comes back unchanged.
	 */
	public static String getDisplayName(Contact contact, String jid) {
		if (contact != null) {
			if (contact.name != null && contact.name.length() > 1)
				return contact.name;
			if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
				return StringUtils.parseName(jid);
			} else if (jid.contains("conference") && StringUtils.parseResource(jid) != "") {
				return StringUtils.parseResource(jid + "/" + StringUtils.parseName(jid));
			}
		} else {
			if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
				return StringUtils.parseName(jid);
			} else if (jid.contains("conference") && StringUtils.parseResource(jid) != "") {
				return StringUtils.parseResource(jid + "/" + StringUtils.parseName(jid));
			}
		}
		return jid;
	}
	/**
	 * Follows the same rules as the Contact overload, using the member's nickname instead.
	 */
	public static String getDisplayName(Member member, String jid) {
		if (member != null) {
			if (member.nickname != null && member.nickname.length() > 1)
				return member.nickname;
			if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
				return StringUtils.parseName(jid);
			} else if (jid.contains("conference") && StringUtils.parseResource(jid) != "") {
				return StringUtils.parseResource(jid + "/" + StringUtils.parseName(jid));
			}
		} else {
			if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
				return StringUtils.parseName(jid);
			} else if (jid.contains("conference") && StringUtils.parseResource(jid) != "") {
				return StringUtils.parseResource(jid + "/" + StringUtils.parseName(jid));
			}
		}
		return jid;
	}
	@SuppressLint("NewApi")
	public static void clearCache(Context context){
	    try {
	        deleteRecursive(context.getCacheDir());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Deletes depth-first, removing children before their directory. It stops at the first
	 * failure, returns false and leaves the rest in place; null, or a path that is neither a file
	 * nor a directory, yields false. Clearing the cache dir this way also removes the directory
	 * itself.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
	        for (String file : fileOrDirectory.list())
	        {
		        boolean success = deleteRecursive(new File(fileOrDirectory, file));
	            if (!success)
	            {
	                return false;
	            }
	        }
	        return fileOrDirectory.delete();
	    }
	    else if(fileOrDirectory != null && fileOrDirectory.isFile())
	        return fileOrDirectory.delete();
	    else
	        return false;
	}
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		MelodyService.setAppContext(this);
		lifecycleCallbacks = new PresenceLifecycleCallbacks();
		// Registering lifecycle callbacks needs API 14, so older devices run without them.
		if (Build.VERSION.SDK_INT >= 14) {
			registerActivityLifecycleCallbacks(lifecycleCallbacks);
			registerComponentCallbacks(lifecycleCallbacks);
		}
		AppGlobals.displayNames = new HashMap<String, String>();
		AppGlobals.listeners = new ListenerDispatcher();
		AppGlobals.memberRegistry = new MemberRegistry();
		AppGlobals.contactStore = new ContactStore();
		AppGlobals.roomStore = new RoomList();
		AppGlobals.memberRegistry.sortMembers(false);
		// onCreate runs on the main thread, so this Handler posts to the main looper.
		AppGlobals.mainHandler = new Handler();
		AppGlobals.avatarLoader = new AvatarLoader(this);
		if (Build.VERSION.SDK_INT >= 12) {
			// Below API 12 the cache stays null. With the default entry size of one, 200 bounds
			// the number of bitmaps, not bytes.
			AppGlobals.bitmapCache = new LruCache<String, Bitmap>(200); 
		}
	}
	

}
