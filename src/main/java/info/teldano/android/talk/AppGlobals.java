/*
 * Process-wide static holders for the shared member, contact and room stores, the listener
 * dispatcher, the main-thread handler and the image helpers. They are null until the application's
 * onCreate assigns them, and bitmapCache stays null below API 12.
 */
package info.teldano.android.talk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.LruCache;

import info.teldano.android.AvatarLoader;
import info.teldano.android.MemberAdapter.contacts.ContactStore;
import info.teldano.android.room.RoomList;

import java.util.Map;

public class AppGlobals {
	public static Map<String, String> displayNames;
	public static MemberRegistry memberRegistry; 
	public static ContactStore contactStore;
	public static RoomList roomStore;
	public static ListenerDispatcher listeners;
	public static Handler mainHandler;
	public static AvatarLoader avatarLoader;
	public static LruCache<String, Bitmap> bitmapCache;
}
