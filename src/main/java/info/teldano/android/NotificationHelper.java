/*
 * Builds and posts the app's system notifications from static methods that reach the running
 * service through MelodyService.getInstance(). Connection state shares notification id 1 and chat
 * messages share id 0, while invites (7), file requests (4), file transfers (3) and friend
 * requests (89) each reuse a fixed id, so a new post replaces the last; password prompts get a
 * clock-derived id. Incoming chat lines are kept per account in pendingMessages, which
 * showMessageNotification fills to build an inbox-style summary and cancelChatNotification trims
 * before clearing id 0. On API 26 and above, message and presence posts use the low-importance
 * channel from ensureChannel and the others share "notify_001", created before posting. The app's
 * own chat only gets a sound, played through playIncomingSound from a lazily loaded SoundPool.
 */
package info.teldano.android;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.util.Log;

import info.teldano.R;
import info.teldano.android.Chats.ActivityChatDetails;
import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.MemberAdapter.chatlist.Contact;
import info.teldano.android.activity.filetransfer.ReceiveFileActivity;
import info.teldano.android.nawrs.MainActivity;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.talk.AppGlobals;
import info.teldano.android.talk.LooperThread;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransfer;

public class NotificationHelper {



    /**
     * Crops a bitmap to the oval inscribed in its bounds (a circle for a square input): an opaque
     * oval is drawn on a transparent ARGB_8888 canvas, then the source is drawn with SRC_IN, so
     * only pixels inside the oval survive and the corners stay transparent. The input is recycled,
     * so callers must not use it afterwards.
     */
    private static Bitmap circleBitmap(Bitmap bitmap) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // The colour only marks the oval's coverage; with SRC_IN the result takes the source's
        // colours, so none of it shows.
        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        bitmap.recycle();

        return output;
    }

    /**
     * Registers the low-importance channel used by message and presence posts and returns its id
     * for NotificationCompat.Builder; synchronized on the class, so concurrent posts register it
     * one at a time. Creating it again with the same id does not add a second channel, so calling
     * this before every post is enough. If no NotificationManager is available the service stops
     * itself, yet the id is still returned.
     */
    @TargetApi(26)
    private synchronized static String ensureChannel(final MelodyService context) {
        String name = "SyriaTalk";
        String id = "SyriaTalk";
        int importance = NotificationManager.IMPORTANCE_LOW;


        NotificationChannel channel = new NotificationChannel(id, name, importance);


        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        } else {
            context.stopSelf();
        }

        return id;
    }

    /**
     * Posts the connected-state notification under id 1, titled with the entry of the status
     * string array at the saved "currentSelection" index. It also hands the saved custom status to
     * the service as its reconnect message and broadcasts UPDATE so open screens refresh. On API
     * levels below 14 nothing happens.
     */
    public static void showOnlineNotification() {
        if (Build.VERSION.SDK_INT >= 14) {


            MelodyService service = MelodyService.getInstance();
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(service);

            NotificationManager mNotificationManager = (NotificationManager) service
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            String nId = "";
            // Below API 26 the builder gets an empty channel id, as channels do not exist there.
            if (Build.VERSION.SDK_INT >= 26) {
                nId = ensureChannel(service);
            }


            mPreferences.getString("currentMode", "available");

            // Must be a valid index into the status array or the title lookup throws; the default
            // 0 takes its first entry.
            int presencePriority = mPreferences.getInt("currentSelection", 0);
            String customStatus = mPreferences.getString("currentStatus", null);

            String[] presenceEntries = service.getResources().getStringArray(R.array.statusArray);

            service.setReconnectMessage(customStatus);

            service.sendBroadcast(new Intent("info.teldano.android.UPDATE"));


            // Tapping opens MainActivity with the UPDATE action and status=false;
            // FLAG_ACTIVITY_CLEAR_TOP brings back a running instance by closing the activities
            // above it.
            final Intent notifyIntent = new Intent(service, MainActivity.class);
            notifyIntent.setAction("info.teldano.android.UPDATE");
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notifyIntent.putExtra("status", false);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces
            // its extras instead of making a new one.
            final PendingIntent pNotifyIntent = PendingIntent.getActivity(service, 0,
                    notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            final Intent ntIntent = new Intent(service, MainActivity.class);
            ntIntent.setAction("info.teldano.android.PRESENCE_CHANGED");
            ntIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ntIntent.putExtra("status", true);
            final PendingIntent pntIntent = PendingIntent.getActivity(service, 0,
                    ntIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(service, nId);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic_launcher));
            mBuilder.setSmallIcon(R.drawable.stat_online);
            mBuilder.setContentTitle(presenceEntries[presencePriority]);
            mBuilder.setContentIntent(pNotifyIntent);

            // Id 1 is shared with showOfflineNotification, so the online and offline notifications
            // replace each other.
            mNotificationManager.notify(1, mBuilder.build());


        }
    }

    /** Tells the screens (launcher badge, lists) that contacts or counts changed. */
    public static void update() {
        MelodyService.getInstance().sendBroadcast(new Intent("info.teldano.android.UPDATE"));
    }

    /**
     * Clears every notification this app has posted, whatever its id.
     */
    public static void cancelAllNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Shows the disconnected state under id 1, with the app name as title and the given status
     * (null shown as empty) as text. It also sets the service's reconnect message to a fixed
     * offline label and broadcasts UPDATE.
     */
    public static void showOfflineNotification(Context context, String status) {

        // A NullPointerException anywhere in here, such as when MelodyService.getInstance()
        // returns null, is printed; since posting is the last step, nothing is shown then.
        try {
            if (status == null) {
                status = "";
            }
            final Intent notifyIntent = new Intent(context, MainActivity.class);
            // Same action and category as a start from the launcher, so tapping brings the app
            // forward as if opened from the home screen.
            notifyIntent.setAction(Intent.ACTION_MAIN);
            notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            MelodyService service = MelodyService.getInstance();

            service.setReconnectMessage("غير متصل");
            context.sendBroadcast(new Intent("info.teldano.android.UPDATE"));

            String nId = "";
            if (Build.VERSION.SDK_INT >= 26) {
                nId = ensureChannel(service);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, nId);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            mBuilder.setSmallIcon(R.drawable.stat_offline);
            mBuilder.setContentTitle(context.getString(R.string.app_name));
            mBuilder.setContentText(status);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(1, mBuilder.build());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Per account, the "name: text" lines still shown in the message notification, in arrival
     * order; filled by showMessageNotification and trimmed by cancelChatNotification. Hashtable
     * synchronizes each single get or put, but the lists inside are plain ArrayLists.
     */
    private static Hashtable<String, List<String>> pendingMessages = new Hashtable<String, List<String>>();

    /**
     * Removes a chat's lines from the pending list and cancels the shared message notification (id
     * 0), which clears it for every chat, not only this one. The chat's display name is resolved
     * as in showMessageNotification so its lines can be found: a room address gives the room's
     * local part, a full address inside a known room gives the nickname, otherwise the roster name
     * or, failing that, the jid itself.
     */
    public static void cancelChatNotification(Context context, String account, String jid) {
        
        MelodyService service = MelodyService.getInstance();
        String name = jid;
        
        if (service.getMucRooms(account).containsKey(jid)) {
            name = StringUtils.parseName(jid);
        } else if (service.getMucRooms(account).containsKey(StringUtils.parseBareAddress(jid))) {
            name = StringUtils.parseResource(jid);
        } else {
            Roster roster = MelodyService.getInstance().getRoster(account);
            if (roster != null) {
                RosterEntry rosterEntry = roster.getEntry(jid);
                if (rosterEntry != null) {
                    if (rosterEntry.getName() != null) {
                        name = rosterEntry.getName();
                    }
                }
            }
        }

        if (pendingMessages.containsKey(account)) {
            List<String> arr = pendingMessages.get(account);

            Iterator<String> it = arr.iterator();
            while (it.hasNext()) {

                String str = it.next();
                Log.e("joinjoinzz", str);
                // Any line containing the name, e.g. "bob: hi" for name "bob", is removed through
                // the iterator, which allows removal while looping.
                if (str.contains(name)) {

                    it.remove();

                }

            }

        }

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(0);
    }

    /**
     * Lazily built SoundPool for the incoming sound; soundId holds the sample id (0 until a load
     * is requested) and soundLoading marks that a load was started, so the load is requested at
     * most once.
     */
    private static SoundPool soundPool;
    private static boolean soundLoading;
    private static int soundId;

    /**
     * Plays the short incoming sound by posting the work to notificationQueue, so the SoundPool
     * fields are only touched from those posted Runnables. Every exception is swallowed, including
     * one from a null service instance.
     */
    public static void playIncomingSound() {
        try {
            final MelodyService context = MelodyService.getInstance();

            notificationQueue.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the sound when lastSoundTime is within 500 ms of now; abs() treats a
                    // time just behind lastSoundTime the same as one just after.
                    if (Math.abs(System.currentTimeMillis() - lastSoundTime) <= 500) {
                        return;
                    }

                    try {
                        if (soundPool == null) {
                            // Up to 3 simultaneous streams on the system audio stream, with
                            // quality 0 as SoundPool expects.
                            soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
                            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                @Override
                                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                    // On the first call the sample is still loading when play is
                                    // tried below, so this listener plays it once the load reports
                                    // status 0 (success).
                                    if (status == 0) {
                                        try {
                                            soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                        }
                        // Once started, soundLoading stays set, so a later call never requests
                        // another load.
                        if (soundId == 0 && !soundLoading) {
                            soundLoading = true;
                            soundId = soundPool.load(context, R.raw.sound_in, 1);
                        }
                        // Once the id is known, later calls play the sample directly; the listener
                        // fires only for the load.
                        if (soundId != 0) {
                            soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
                        }
                    } catch (Exception e2) {

                    }
                }
            });
        } catch (Exception e3) {

        }
    }

    /**
     * Reference time for the 500 ms throttle in playIncomingSound; starts at 0.
     */
    private static long lastSoundTime = 0;
    /**
     * Chat address of the most recent message notification, set in showMessageNotification.
     */
    private static String lastChatJid = "";
    private static String lastSender = "";

    /**
     * How showMessageNotification reads jid: Direct is a full address reduced to its bare form for
     * the chat key, Chat is used as given, and Conference only vibrates and never posts.
     */
    public enum MessageType {
        Chat,
        Conference,
        Direct
    }

    /**
     * Its string form becomes the action of the chat intent, e.g. "{}" when empty; since actions
     * take part in PendingIntent matching, different contents give different PendingIntents under
     * request code 0.
     */
    public static final HashMap<String, Integer> sessionCounts = new HashMap<>();

    /**
     * Handles one incoming message: resolves the chat and its display name, vibrates or plays
     * sounds per preference, records "name: text" in pendingMessages and posts the shared message
     * notification under id 0. It returns without posting when notifications are off ("notifion"),
     * for Conference messages, and when the chat is the service's self label other than "me",
     * which only plays the incoming sound. A non-null image, video, file or voice replaces body
     * with a fixed label; otherwise body must be non-null. mMember goes to the chat screen as its
     * contact extra.
     */
    public static void showMessageNotification(String account, String jid, final MessageType messageType, String body, Object image,
                                               Object video,
                                               Object file,
                                               Object voice,Member mMember) {
        MelodyService service = MelodyService.getInstance();
        final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(service);
        if (!mPreferences.getBoolean("notifion", true)) {
            return;
        }
        String lastIn = MelodyService.getInstance().getSelfLabel();


            String chatJid = "";
            // Stripping the resource, e.g. bob@host/phone to bob@host, keys a Direct chat by
            // contact.
            if (messageType == MessageType.Direct) {
                chatJid = StringUtils.parseBareAddress(jid);
            } else {
                chatJid = jid;
            }
            String name = "";

            // Resolved as in cancelChatNotification (room local part, room nickname, roster name,
            // else the address), so the "name: " prefixes written below are the ones it searches
            // for.
            if (service.getMucRooms(account).containsKey(chatJid)) {
                name = StringUtils.parseName(chatJid);
            } else if (service.getMucRooms(account).containsKey(StringUtils.parseBareAddress(chatJid))) {
                name = StringUtils.parseResource(chatJid);
            } else {
                Roster roster = MelodyService.getInstance().getRoster(account);
                if (roster != null) {
                    RosterEntry rosterEntry = roster.getEntry(chatJid);
                    if (rosterEntry != null) {
                        if (rosterEntry.getName() != null) {
                            name = rosterEntry.getName();
                        } else {
                            name = chatJid;
                        }
                    } else {
                        name = chatJid;
                    }
                } else {
                    name = chatJid;
                }
            }
            // Light colour from preferences, with a fixed fallback value when none is stored.
            final int indicatorColor = mPreferences.getInt("mycolornawrs", -433358);
            Vibrator vb = (Vibrator)service.getSystemService(Context.VIBRATOR_SERVICE);
            String ringtoneString = "";
            // Conference messages never reach the posting code; they only vibrate, and only when
            // the room is not the self label (or the self label is "me"), the sound preference is
            // on and vibration is on.
            if (messageType == MessageType.Conference) {
            if(!lastIn.equals(chatJid) ||lastIn.equals("me")){
                if (mPreferences.getBoolean("soundDisabled", true)) {
                    if (mPreferences.getBoolean("vibrationModet", true)) {
                        vb.vibrate(200);
                    }
                } }

                return;
            }

            // The checks run in order, so the last non-null one wins: a message with both an image
            // and a voice shows the voice label.
            if (image != null) {
                body = "صورة";
            }
            if (video != null) {
                body = "فيديو";
            }
            if (file != null) {
                body = "ملف";
            }
            if (voice != null) {
                body = "رسالة صوتية";
            }
            // Keeps at most 50 chars: an 80-char body shows its first 50.
            if (50 < body.length()) {
                body = body.substring(0, 50);
            }
            // Here vibration depends only on vibrationModet, unlike the Conference path, which
            // also needs the sound preference.
            boolean vibrate = mPreferences.getBoolean("vibrationModet", true);

            // With sound on, the saved ringtone uri string is used, defaulting to the system's
            // default notification sound; with sound off the string stays empty and playSound is
            // false.
            if (mPreferences.getBoolean("soundDisabled", true)) {
                ringtoneString = mPreferences.getString("ringtone", String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)));

            }

            boolean playSound = (!ringtoneString.equals(""));

            // Messages from the own label only play the incoming sound
            if(lastIn.equals(chatJid)&&!lastIn.equals("me")){
                // This happens before the pending list is touched and without vibrating, since
                // vibration is applied further down.
                playIncomingSound();
                return;
            }
            String title = name;

            List<String> arr = new ArrayList<String>();

            // The stored list is changed in place; a line identical to one already pending is not
            // added again, e.g. a second "bob: hi" keeps one entry.
            if (pendingMessages.containsKey(account)) {
                arr = pendingMessages.get(account);
                if (!arr.contains(title + ": " + body)) {
                    arr.add(title + ": " + body);
                }
            } else {
                arr.add(title + ": " + body);
            }

            // Needed to store a new account's list; for an existing account it puts back the same
            // list.
            pendingMessages.put(account, arr);

            if (vibrate) {

                    vb.vibrate(200);

            }
            // Only used below when playSound is true.
            Uri ringtoneUri = Uri.parse(ringtoneString);

            String key = account + "/" + chatJid;

            sessionCounts.size();

            lastChatJid = chatJid;

            final Intent notifyIntent = new Intent(service, ActivityChatDetails.class);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notifyIntent.setAction("" + sessionCounts);
            notifyIntent.putExtra("jid", chatJid);
            notifyIntent.putExtra("account", account);
           notifyIntent.putExtra("tochat", true);
            notifyIntent.putExtra(ActivityChatDetails.contactExtraKey,mMember);
            // Tapping opens ActivityChatDetails for this chat and account; request code 0 with
            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent with fresh extras, so the
            // notification opens the chat of the latest message.
            final PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String content = body;
            String lastOut = "me";

            Bitmap bitmap =
                    BitmapFactory.decodeResource(service.getResources(), R.drawable.avatar_contact);
            String filePath = "";

            // Direct messages use the group avatar and prefix the content with local part and
            // resource; the others use the sender's local part and, if LoadNotifyAvatar is on, the
            // cached avatar cropped to a circle.
            if (messageType == MessageType.Direct) {
                lastOut = StringUtils.parseName(chatJid) + "/" + StringUtils.parseResource(chatJid);

                bitmap = BitmapFactory.decodeResource(service.getResources(), R.drawable.avatar_group);
                content = lastOut + ": " + body;


            } else {
                lastOut = StringUtils.parseName(jid);
                content = lastOut + ": " + body;
                if (mPreferences.getBoolean("LoadNotifyAvatar", true)) {
                    // The cache file name is the full jid with each "/" replaced by "%", e.g.
                    // bob@host/phone becomes bob@host%phone.
                    filePath = StoragePaths.imageCacheDir + jid.replaceAll("/", "%");
                    // A file that is no picture (a download cut short) decodes to null and
                    // keeps the default avatar.
                    Bitmap avatar = new File(filePath).exists() ? BitmapFactory.decodeFile(filePath) : null;
                    if (avatar != null) {
                        bitmap = circleBitmap(avatar);
                        int mWidth = bitmap.getWidth();
                    }
                }
            }

            String nId = "";
            if (Build.VERSION.SDK_INT >= 26) {
                nId = ensureChannel(service);
            }

                NotificationCompat.Builder notificationbuilder = new NotificationCompat.Builder(service, nId);
                notificationbuilder.setSmallIcon(R.drawable.xxs1);

                notificationbuilder.setColor(service.getResources().getColor(R.color.colorPrimary));


            notificationbuilder.setLights(indicatorColor, 2000, 3000);
            notificationbuilder.setContentIntent(pendingIntent);
            notificationbuilder.setContentInfo(content);
                // The badge number is the unread total over all contacts, not only this chat.
                notificationbuilder.setNumber(countUnreadMessages());
                notificationbuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                notificationbuilder.setLargeIcon(bitmap);
                if (playSound) {
                    notificationbuilder.setSound(ringtoneUri);
                    // From API 26 NotificationCompat drops this sound for the channel's, and the
                    // SyriaTalk channel (IMPORTANCE_LOW) is silent, so the ringtone is played here
                    // (getRingtone gives null for a uri it can't play).
                    if (Build.VERSION.SDK_INT >= 26) {
                        Ringtone ringtone = RingtoneManager.getRingtone(service, ringtoneUri);
                        if (ringtone != null)
                            ringtone.play();
                    }
                }
                NotificationCompat.Style style = null;
                // Before Jelly Bean (API 16) one big-text view with the sender as title is used,
                // however many lines are pending.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    style = new NotificationCompat.BigTextStyle();
                    ((NotificationCompat.BigTextStyle) style).setBigContentTitle(title);
                    ((NotificationCompat.BigTextStyle) style).bigText(body);
                    notificationbuilder.setStyle(((NotificationCompat.BigTextStyle) style));
                    notificationbuilder.setContentTitle(title);
                    notificationbuilder.setContentText(body);
                } else {
                        style = new NotificationCompat.InboxStyle();

                        // With one pending line for the account, this message is shown with the
                        // sender as title. From a second distinct line on, e.g. from another
                        // contact, the inbox style lists every pending line under a fixed app
                        // title, with the launcher icon instead of the avatar and a summary of
                        // unread messages and chats.
                        if(arr.size()==1){

                            notificationbuilder.setContentTitle(title);
                            notificationbuilder.setContentText(body);
                            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                            bigTextStyle.setBigContentTitle(title);
                            bigTextStyle.bigText(body);
                            notificationbuilder.setStyle(bigTextStyle);
                        }else {
                            notificationbuilder.setContentText(body);
                            notificationbuilder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic_launcher));
                            notificationbuilder.setContentTitle("SyriaTalk");

                            for (String strMsg : pendingMessages.get(account)) {
                                ((NotificationCompat.InboxStyle) style).addLine(new SpannableString(strMsg));
                            }

                            ((NotificationCompat.InboxStyle) style).setSummaryText(countUnreadMessages() + "رسالة جديدة من" + countUnreadChats() + "محادثات");
                            notificationbuilder.setStyle(style);
                        }

                }

                final NotificationManager mNotifyMgr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

                // Id 0 is shared by all chats and accounts, so each message replaces the previous
                // notification, and cancelChatNotification clears it.
                mNotifyMgr.notify(0, notificationbuilder.build());
            }




    /**
     * Sums unreadCount over contactStore.contactList, counting only positive values; counts 3, 0
     * and 2 give 5.
     */
    public static int countUnreadMessages() {
        int sum = 0;
       for (Contact mMember : AppGlobals.contactStore.contactList) {
            if(mMember.unreadCount > 0) {
                sum=sum+mMember.unreadCount;
            }
        }
        return sum;
    }

    /**
     * Counts contacts with a positive unreadCount; for the same 3, 0 and 2 it gives 2.
     */
    public static int countUnreadChats() {
        int sum = 0;
        for (Contact mMember : AppGlobals.contactStore.contactList) {
            if(mMember.unreadCount > 0) {
                sum=sum+1;
            }
        }
        return sum;
    }

    /**
     * Posts a room invitation under id 7, the id cancelInviteNotification clears, with a fixed
     * title and the room jid as text; tapping opens MainActivity and auto-cancel dismisses it.
     */
    public static void showInviteNotification(String account, String jid, String from, String roomName, String reason) {
        final MelodyService service = MelodyService.getInstance();
        final Intent notifyIntent = new Intent(service, MainActivity.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        // Posted on channel "notify_001", which is created below before posting.
        final NotificationCompat.Builder mInviteBuilder = new NotificationCompat.Builder(service, "notify_001");
        mInviteBuilder.setSmallIcon(R.drawable.invite3);
        mInviteBuilder.setLights(Color.BLUE, 2000, 3000);
  
        mInviteBuilder.setAutoCancel(true);
        mInviteBuilder.setContentInfo("دعوة الى غرفة: " + jid);
        mInviteBuilder.setContentTitle("دعوة الى غرفة");
        mInviteBuilder.setContentText(jid);
        mInviteBuilder.setContentIntent(pendingIntent);

        String id = "notify_001";
        String title = "Channel human readable title";

        final NotificationManager mInviteNotifyMgr = (NotificationManager) service
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26 and above the channel has to exist before notify, so it is created first;
        // creating it again with the same id adds no second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            mInviteNotifyMgr.createNotificationChannel(new NotificationChannel(id, title, NotificationManager.IMPORTANCE_DEFAULT));
            mInviteNotifyMgr.notify(7, mInviteBuilder.build());

        } else {
            mInviteNotifyMgr.notify(7, mInviteBuilder.build());

        }
    }

    /**
     * Posts the friend request under id 89, matching cancelFriendRequestNotification. Both
     * vibration and ringtone are skipped when the sound is off ("soundDisabled" is true when on).
     */
    public static void showFriendRequestNotification(Context context, String account,String from) {

        String ringtoneString = "";

        final MelodyService service = MelodyService.getInstance();
        final Intent notifyIntent = new Intent(service, MainActivity.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (mPreferences.getBoolean("soundDisabled", true)) {
            if (mPreferences.getBoolean("vibrationModet", true)) {
                Vibrator vb = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                vb.vibrate(200);
            }
            // Unlike the message path there is no default ringtone here: with none stored, no
            // sound is set on the builder.
            ringtoneString = mPreferences.getString("ringtone", "");
        }

        NotificationCompat.Builder notificationbuilder = new NotificationCompat.Builder(context, "notify_001");
        notificationbuilder.setAutoCancel(true);
        notificationbuilder.setOngoing(false);
        notificationbuilder.setSmallIcon(R.drawable.subx);
        notificationbuilder.setLights(Color.BLUE, 2000, 3000);
        notificationbuilder.setContentTitle("طلب صداقة");
        // Only the sender's local part is shown, e.g. bob for bob@host/res.
        notificationbuilder.setContentText(StringUtils.parseName(from));
        notificationbuilder.setContentIntent(pendingIntent);
        notificationbuilder.setContentInfo(" :طلب صداقة من"+StringUtils.parseName(from));
        if (!ringtoneString.isEmpty()) {
            Uri ringtoneUri = Uri.parse(ringtoneString);
            notificationbuilder.setSound(ringtoneUri);
        }
        final int NOTIFICATION_ID = 89;


        final NotificationManager mFriendRequestNotifyMgr;


        mFriendRequestNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);



        String id = "notify_001";
        String title = "Channel human readable title";

        if (Build.VERSION.SDK_INT >= 26) {
            mFriendRequestNotifyMgr.createNotificationChannel(new NotificationChannel(id, title, NotificationManager.IMPORTANCE_DEFAULT));
            mFriendRequestNotifyMgr.notify(NOTIFICATION_ID, notificationbuilder.build());

        } else {
            mFriendRequestNotifyMgr.notify(NOTIFICATION_ID, notificationbuilder.build());

        }


    }

    /**
     * Posts under id 4 on channel "notify_001", created here as the invite path creates it.
     */
    public static void showFileRequestNotification() {
        MelodyService service = MelodyService.getInstance();
        final Intent notifyIntent = new Intent(service, ReceiveFileActivity.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT) ;

        String id = "notify_001";

        NotificationCompat.Builder mInviteBuilder;
        mInviteBuilder = new NotificationCompat.Builder(service,id);
        mInviteBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
        mInviteBuilder.setLights(Color.BLUE, 2000, 3000);
        mInviteBuilder.setContentTitle(service.getString(R.string.app_name));
        mInviteBuilder.setContentText(service.getString(R.string.AcceptFile));
        mInviteBuilder.setContentIntent(pendingIntent);
        mInviteBuilder.setAutoCancel(true);
        final NotificationManager mInviteNotifyMgr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26)
            mInviteNotifyMgr.createNotificationChannel(new NotificationChannel(id, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed id 4 means a newer file request replaces an older one.
        mInviteNotifyMgr.notify(4, mInviteBuilder.build());
    }

    /**
     * Shows a transfer's state under id 3, one slot for all transfers, so each update replaces the
     * previous one whatever file it was for. Finished states (complete, cancelled or refused,
     * error) auto-cancel and are not ongoing; negotiating and in-progress are ongoing, so they
     * stay until replaced. Any other status returns without touching the current notification.
     */
    public static void showFileTransferNotification(String filename, FileTransfer.Status transferStatus) {
        final MelodyService service = MelodyService.getInstance();
        NotificationCompat.Builder mFileTransferBuilder = new NotificationCompat.Builder(service, "notify_001");

        mFileTransferBuilder.setContentTitle(filename);
        if (transferStatus == FileTransfer.Status.complete) {
            mFileTransferBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            mFileTransferBuilder.setContentText(service.getString(R.string.Completed));
            mFileTransferBuilder.setContentInfo(service.getString(R.string.Completed));
            mFileTransferBuilder.setAutoCancel(true);
            mFileTransferBuilder.setOngoing(false);
        } else if (transferStatus == FileTransfer.Status.cancelled ||
                transferStatus == FileTransfer.Status.refused) {
            mFileTransferBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
            mFileTransferBuilder.setContentText(service.getString(R.string.Canceled));
            mFileTransferBuilder.setContentInfo(service.getString(R.string.Canceled));
            mFileTransferBuilder.setAutoCancel(true);
            mFileTransferBuilder.setOngoing(false);
        } else if (transferStatus == FileTransfer.Status.error) {
            mFileTransferBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
            mFileTransferBuilder.setContentText(service.getString(R.string.Error));
            mFileTransferBuilder.setContentInfo(service.getString(R.string.Error));
            mFileTransferBuilder.setAutoCancel(true);
            mFileTransferBuilder.setOngoing(false);
        } else if (transferStatus == FileTransfer.Status.negotiating_transfer) {
            mFileTransferBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            mFileTransferBuilder.setContentText(service.getString(R.string.Waiting));
            mFileTransferBuilder.setContentInfo(service.getString(R.string.Waiting));
            mFileTransferBuilder.setOngoing(true);
        } else if (transferStatus == FileTransfer.Status.in_progress) {
            mFileTransferBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            mFileTransferBuilder.setContentText(service.getString(R.string.Downloading));
            mFileTransferBuilder.setContentInfo(service.getString(R.string.Downloading));
            mFileTransferBuilder.setOngoing(true);
        } else {
            return;
        }

        final NotificationManager mFileTransferNotifyMgr = (NotificationManager)
                service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            mFileTransferNotifyMgr.createNotificationChannel(new NotificationChannel("notify_001", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT));
        mFileTransferNotifyMgr.notify(3, mFileTransferBuilder.build());
    }

    /**
     * Posts a fixed password prompt with a red light, under an id taken from the clock, so prompts
     * posted at different times stack instead of replacing each other.
     */
    public static void showPasswordNotification(String error) {
        MelodyService service = MelodyService.getInstance();
        NotificationCompat.Builder mPasswordBuilder = new NotificationCompat.Builder(service, "notify_001");
        mPasswordBuilder.setAutoCancel(true);
        mPasswordBuilder.setOngoing(false);
        mPasswordBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
        mPasswordBuilder.setLights(Color.RED, 2000, 3000);
        mPasswordBuilder.setContentTitle(service.getString(R.string.app_name));
        mPasswordBuilder.setContentText("Enter password!");
        mPasswordBuilder.setContentInfo("Enter password!");
        final NotificationManager mPasswordNotifyMgr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the millisecond clock's decimal string after its first seven digits, e.g.
        // 1234567890123 gives 890123, which fits in an int.
        int id = Integer.parseInt((System.currentTimeMillis()  + "").substring(7));
        if (Build.VERSION.SDK_INT >= 26)
            mPasswordNotifyMgr.createNotificationChannel(new NotificationChannel("notify_001", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT));
        mPasswordNotifyMgr.notify(id, mPasswordBuilder.build());
    }

    /**
     * Clears the invite posted under id 7 by showInviteNotification.
     */
    public static void cancelInviteNotification() {
        ((NotificationManager) MelodyService.getInstance().getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(7);
    }

    public static void cancelFriendRequestNotification() {
        ((NotificationManager) MelodyService.getInstance().getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(89);
    }

    /**
     * Queue that playIncomingSound posts its sound work to; the SoundPool fields are only touched
     * from those Runnables.
     */
    private static LooperThread notificationQueue = new LooperThread("notificationsQueue");
}
