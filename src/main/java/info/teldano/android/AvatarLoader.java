/*
 * Shows contact and room avatars in ImageViews and fetches missing ones from vCards over XMPP.
 * displayAvatar and applyAvatar first check the service's in-memory avatar table, then decode a
 * cached file under StoragePaths.imageCacheDir, and otherwise start an AvatarDownloadTask.
 * fetchAvatar starts an AvatarRefreshTask instead, and queueAvatarDownload posts an
 * AvatarFetchRunnable that repeats displayAvatar's download branch. JIDs are turned into file
 * names and map keys by replacing "/" with "%", so "r@host/nick" becomes "r@host%nick".
 * pendingDownloads records, per current account, which JIDs already had a download started, so
 * later calls here skip them. Both tasks broadcast UPDATE and PRESENCE_CHANGED intents when they
 * finish.
 */
package info.teldano.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import info.teldano.R;
import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.MemberAdapter.Member.MemberType;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.talk.AppGlobals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

public class AvatarLoader {

    /**
     * Assigned only by queueAvatarDownload and read by AvatarFetchRunnable.run; it is null until
     * queueAvatarDownload has run once, and the other methods use their own local service
     * variables instead.
     */
    private static MelodyService melodyService;
    public static String tag = "o";
    /**
     * Thumbnail size in dp; the display methods multiply it by the screen density, so at density
     * 2.0 the 52 dp width becomes 104 pixels.
     */
    private static int thumbWidthDp = 52;
    private static int thumbHeightDp = 52;
    private static int largeWidthDp = 280;
    private static int largeHeightDp = 280;
    /**
     * Maps the current account key to the JIDs whose download was started; this class only adds
     * entries, so a JID already listed for that account is not requested again here.
     */
    private static Hashtable<String, List<String>> pendingDownloads = new Hashtable<>();
    private Context context;


    public AvatarLoader(Context applicationContext) {
        this.context = applicationContext;
    }

    /**
     * A new thread only posts back to the activity's UI thread, and there it starts an
     * AvatarRefreshTask when the JID's presence is available; any exception, including one from a
     * null presence, is swallowed, so nothing is shown or retried.
     */
    public static void fetchAvatar(final Activity activity, final String jid, final ImageView imageView) {

        Thread worker = new Thread() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        MelodyService melodyService = MelodyService.getInstance();
                        try {
                            // The presence lookup needs the real JID, so "%" is turned back into
                            // "/" here.
                            Presence xPresence = melodyService.getPresenceFor(melodyService.currentAccount, jid.replace("%", "/"));
                            if (xPresence.isAvailable()) {
                                // The refresh task gets the "%" form, which it uses as the cache
                                // file name and converts back to "/" before loading the vCard.
                                AvatarRefreshTask at = new AvatarRefreshTask(melodyService.getConnection(melodyService.currentAccount), jid.replace("/", "%"));
                                at.execute();
                            }
                        } catch (Exception ex) {

                        }

                    }
                });
            }
        };

        worker.start();


    }

    /**
     * Resolves the bitmap in order: memory table, cached file, then a background download if the
     * contact is online; the view gets the bitmap or a placeholder now, and a finished download
     * only shows up on a later call.
     */
    public static void displayAvatar(final Activity activity, final String jid, final ImageView imageView, final boolean isGroup) {
        new Thread() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        final MelodyService xmService = MelodyService.getInstance();
                        final Bitmap bitmap;


                        // The memory key is the "%" form, so "r@host/nick" and "r@host%nick" hit
                        // the same entry.
                        if (xmService.getAvatars().containsKey(jid.replace("/", "%"))) {
                            bitmap = xmService.getAvatars().get(jid.replace("/", "%"));
                        } else {
                            Bitmap bitmap1 = null;
                            try {
                                String avatarPath = StoragePaths.imageCacheDir + "/" + jid.replace("/", "%");
                                File file = new File(avatarPath);

                                if (file.exists()) {

                                    // This path decodes toward a 200 dp square, larger than the
                                    // thumbnail; at density 1.5 that is 300 by 300 pixels.
                                    final int widthPixels = (int) (200.0f * activity.getResources().getDisplayMetrics().density);
                                    final int heightPixels = (int) (200.0f * activity.getResources().getDisplayMetrics().density);
                                    BitmapFactory.Options opts = new BitmapFactory.Options();
                                    // With inJustDecodeBounds set, decodeFile only fills
                                    // opts.outWidth and opts.outHeight and returns no bitmap,
                                    // giving the sample-size step the image's real size.
                                    opts.inJustDecodeBounds = true;
                                    bitmap1 = BitmapFactory.decodeFile(avatarPath, opts);

                                    try {

                                        opts.inSampleSize = BitmapUtils.calculateInSampleSize(opts, widthPixels, heightPixels);
                                        // The flag must be cleared, or the second decode would
                                        // again return no pixels.
                                        opts.inJustDecodeBounds = false;
                                        bitmap1 = BitmapFactory.decodeFile(avatarPath, opts);

                                        // If decoding failed, bitmap1 is null and Hashtable.put
                                        // throws NullPointerException; the inner catch absorbs it,
                                        // nothing is cached and a placeholder is shown.
                                        xmService.getAvatars().put(jid.replace("/", "%"), bitmap1);
                                    } catch (Exception e) {

                                    }
                                } else {

                                    // Downloads are only started for a contact whose presence is
                                    // available; this lookup uses the JID as passed.
                                    Presence xPresence = xmService.getPresenceFor(xmService.currentAccount, jid);

                                    if (xPresence.isAvailable()) {

                                        // An account seen before reuses its list, and the task
                                        // starts only if this JID is not yet in it.
                                        if (pendingDownloads.containsKey(xmService.currentAccount)) {
                                            List<String> queued = pendingDownloads.get(xmService.currentAccount);

                                            if (!queued.contains(jid.replace("/", "%"))) {
                                                queued.add(jid.replace("/", "%"));

                                                // execute returns at once, so this call still shows
                                                // the placeholder; the file written by the task is
                                                // picked up by a later call.
                                                AvatarDownloadTask at = new AvatarDownloadTask(xmService.getConnection(xmService.currentAccount), jid.replace("/", "%"));
                                                at.execute();
                                            }

                                        } else {
                                            // The first JID for an account creates that account's
                                            // list, then starts its download.
                                            List<String> queued = new ArrayList<>();
                                            queued.add(jid.replace("/", "%"));
                                            pendingDownloads.put(xmService.currentAccount, queued);
                                            AvatarDownloadTask at = new AvatarDownloadTask(xmService.getConnection(xmService.currentAccount), jid.replace("/", "%"));
                                            at.execute();

                                        }

                                    }
                                }

                            } catch (final Exception e) {
                            }
                            bitmap = bitmap1;
                        }

                        // Only the width is forced to the thumbnail size; the height keeps
                        // whatever the layout set.
                        if (imageView != null) {
                            final int thumbWidthPixels = (int) (thumbWidthDp * activity.getResources().getDisplayMetrics().density);

                            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                            layoutParams.width = thumbWidthPixels;
                            imageView.setLayoutParams(layoutParams);

                            if (bitmap != null)
                                imageView.setImageBitmap(bitmap);
                            else {
                                // Returning here skips setVisibility below, so a group placeholder
                                // keeps the view's current visibility.
                                if (isGroup) {
                                    imageView.setImageResource(R.drawable.avatar_group);
                                    return;
                                } else if (jid.contains("@conference.chat.example") && StringUtils.parseResource(jid).length() < 1) {
                                    imageView.setImageResource(R.drawable.avatar_group);
                                } else {
                                    imageView.setImageResource(R.drawable.avatar_contact);
                                }
                            }

                            imageView.setVisibility(View.VISIBLE);
                        }

                    }
                });
            }
        }.start();
    }

    /**
     * The static field must be set before posting, because the posted AvatarFetchRunnable reads it
     * when it runs.
     */
    public static void queueAvatarDownload(final String jid) {

        melodyService = MelodyService.getInstance();

        melodyService.postToUi(new AvatarFetchRunnable(jid.replace("/", "%")));

    }

    /**
     * Same as applyAvatar with isGroup false, so a missing bitmap shows the contact placeholder.
     */
    public static void loadAvatar(final Activity activity, final String jid, final ImageView imageView) {
        applyAvatar(activity, jid, imageView, false);
    }

    /**
     * Works like displayAvatar, but uses jid unchanged as the memory key and file name, decodes at
     * thumbnail size, records the file in the member registry, and starts a download without
     * checking presence.
     */
    public static void applyAvatar(final Activity activity, final String jid, final ImageView imageView, final boolean isGroup) {
        new Thread() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        final MelodyService xmService = MelodyService.getInstance();
                        final Bitmap bitmap;
                        final Hashtable<String, Bitmap> avatars = xmService.getAvatars();
                        xmService.getThumbnails();


                        if (avatars.containsKey(jid)) {
                            bitmap = avatars.get(jid);
                        } else {
                            Bitmap bitmap1 = null;
                            try {
                                String avatarPath = StoragePaths.imageCacheDir + "/" + jid;
                                File file = new File(avatarPath);

                                if (file.exists()) {

                                    // At density 3.0 the 52 dp target becomes 156 by 156 pixels
                                    // for the sample-size calculation.
                                    final int widthPixels = (int) (thumbWidthDp * activity.getResources().getDisplayMetrics().density);
                                    final int heightPixels = (int) (thumbHeightDp * activity.getResources().getDisplayMetrics().density);
                                    BitmapFactory.Options opts = new BitmapFactory.Options();
                                    opts.inJustDecodeBounds = true;
                                    bitmap1 = BitmapFactory.decodeFile(avatarPath, opts);

                                    try {

                                        opts.inSampleSize = BitmapUtils.calculateInSampleSize(opts, widthPixels, heightPixels);
                                        opts.inJustDecodeBounds = false;
                                        bitmap1 = BitmapFactory.decodeFile(avatarPath, opts);

                                        // A failed decode leaves bitmap1 null, the put throws, and
                                        // the catch skips the registry update as well.
                                        avatars.put(jid, bitmap1);

                                        Member member;

                                        // The registry lookup uses jid unchanged; a new Member's
                                        // type comes from the JID: "conference" with no resource
                                        // gives room, with a resource gives chatroom, and anything
                                        // else gives user.
                                        if (AppGlobals.memberRegistry.getMember(jid) == null) {
                                            member = new Member();

                                            if (jid.contains("conference")) {
                                                if (StringUtils.parseResource(jid.replace("%", "/")).equals("")) {
                                                    member.type = MemberType.room;
                                                } else {
                                                    member.type = MemberType.chatroom;
                                                }
                                            } else {
                                                member.type = MemberType.user;
                                            }

                                            member.jid = jid.replace("/", "%");

                                            AppGlobals.memberRegistry.addMember(member);
                                        } else {
                                            member = AppGlobals.memberRegistry.getMember(jid);
                                        }

                                        // The member, new or existing, is written back with the
                                        // path of the file that was just decoded.
                                        member.localAvatarPath = avatarPath;
                                        AppGlobals.memberRegistry.updateMember(member);

                                    } catch (Exception e) {

                                    }

                                } else {

                                    // Queued entries here are the JID unchanged, while the task
                                    // receives it with every "%" replaced by "/", which it
                                    // converts back when naming the file.
                                    if (pendingDownloads.containsKey(xmService.currentAccount)) {
                                        List<String> queued = pendingDownloads.get(xmService.currentAccount);

                                        if (!queued.contains(jid)) {
                                            queued.add(jid);

                                            AvatarDownloadTask at = new AvatarDownloadTask(xmService.getConnection(xmService.currentAccount), jid.replaceAll("%", "/"));
                                            at.execute();
                                        }

                                    } else {
                                        List<String> queued = new ArrayList<>();
                                        queued.add(jid);
                                        pendingDownloads.put(xmService.currentAccount, queued);
                                        AvatarDownloadTask at = new AvatarDownloadTask(xmService.getConnection(xmService.currentAccount), jid.replaceAll("%", "/"));
                                        at.execute();

                                    }
                                }

                            } catch (final Exception e) {
                            }
                            bitmap = bitmap1;
                        }

                        if (imageView != null) {
                            final int thumbWidthPixels = (int) (thumbWidthDp * activity.getResources().getDisplayMetrics().density);

                            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                            layoutParams.width = thumbWidthPixels;
                            imageView.setLayoutParams(layoutParams);

                            // Unlike displayAvatar, there is no conference-domain check here:
                            // without a bitmap only isGroup decides between the group and contact
                            // placeholders.
                            if (bitmap != null)
                                imageView.setImageBitmap(bitmap);
                            else
                                if (isGroup) {
                                    imageView.setImageResource(R.drawable.avatar_group);
                                    return;
                                } else
                                    imageView.setImageResource(R.drawable.avatar_contact);

                            imageView.setVisibility(View.VISIBLE);
                        }

                    }
                });
            }
        }.start();
    }

    /**
     * Delegates to displayAvatar with isGroup false, so the 200 dp decode and the conference check
     * apply.
     */
    public static void showAvatarThumb(Activity activity, final String jid, final ImageView imageView) {
        AvatarLoader.displayAvatar(activity, jid, imageView, false);
    }

    /**
     * Matches only the cached file of this JID, named with "/" replaced by "%". For example, "a@x"
     * does not match a cached file named "ba@x".
     */
    private static class AvatarNameFilter implements FilenameFilter {
        private String nameFragment;

        public AvatarNameFilter(String nameFragment) {
            this.nameFragment = nameFragment;
        }

        @Override
        public boolean accept(File dir, String filename) {
            if (filename.equals(nameFragment.replace("/", "%")))
                return true;
            else
                return false;
        }
    }

    /**
     * Background job started by fetchAvatar: it returns early if a cache file already exists;
     * otherwise it loads the vCard, writes the avatar bytes to the cache and notifies
     * AppGlobals.listeners with the JID in a bundle.
     */
    private static class AvatarRefreshTask extends AsyncTask<Void, Void, Void> {
        private XMPPConnection connection;
        private String jid;

        public AvatarRefreshTask(XMPPConnection connection, String jid) {
            this.connection = connection;
            this.jid = jid;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // doInBackground runs off the UI thread, which the blocking vCard load needs.
            return downloadAvatar(params);
        }

        protected Void downloadAvatar(Void... params) {
            String imageCacheDir = StoragePaths.imageCacheDir;

            File directory = new File(imageCacheDir);
            // The cache directory must exist before it is listed and before FileOutputStream
            // creates the file in it.
            if (!directory.exists()) {
                directory.mkdirs();
            }

            try {
                FilenameFilter avatarNameFilter = new AvatarNameFilter(jid);
                // If the directory cannot be listed, list returns null, reading its length throws,
                // and the catch ends the task with nothing written.
                String[] subfiles = directory.list(avatarNameFilter);
                // Any file with exactly this JID's name means the avatar is already cached, so the
                // network is not used.
                if (subfiles.length > 0) {
                    return null;
                }

                VCard vcard = new VCard();
                vcard.load(connection, jid.replace("%", "/"));

                byte[] bytes = vcard.getAvatar();

                // A vCard without an avatar writes nothing and sends no event, though
                // onPostExecute still broadcasts.
                if (bytes != null) {
                    FileOutputStream outputStream = new FileOutputStream(imageCacheDir + "/" + jid.replace("/", "%"));
                    outputStream.write(bytes);
                    outputStream.close();

                    Bundle aBundle = new Bundle();
                    aBundle.putString("jid", jid);

                    AppGlobals.listeners.dispatch(266, "CONTACT_UPDATED", aBundle, null);
                }

            } catch (Exception e) {
            }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground, whether it downloaded, returned early or
         * failed.
         */
        protected void onPostExecute(Void result) {
            broadcastUpdate(result);
        }

        protected void broadcastUpdate(Void result) {
            Intent intent = new Intent("info.teldano.android.UPDATE");
            MelodyService.getInstance().sendBroadcast(intent);

            Intent intentx = new Intent("info.teldano.android.PRESENCE_CHANGED");
            MelodyService.getInstance().sendBroadcast(intentx);
        }
    }

    /**
     * Background job started by the display methods and AvatarFetchRunnable: same cache check and
     * vCard download as AvatarRefreshTask, but after saving it records the file path in the member
     * registry instead of sending a listener event.
     */
    private static class AvatarDownloadTask extends AsyncTask<Void, Void, Void> {
        private XMPPConnection connection;
        private String jid;

        public AvatarDownloadTask(XMPPConnection connection, String jid) {
            this.connection = connection;
            this.jid = jid;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return downloadAvatar(params);
        }

        protected Void downloadAvatar(Void... params) {
            String imageCacheDir = StoragePaths.imageCacheDir;

            File directory = new File(imageCacheDir);
            // mkdirs only returns false when the directory already exists, so calling it
            // unconditionally is harmless.
            directory.mkdirs();

            try {
                FilenameFilter avatarNameFilter = new AvatarNameFilter(jid);
                String[] subfiles = directory.list(avatarNameFilter);
                if (subfiles.length > 0) {
                    return null;
                }

                VCard vcard = new VCard();
                vcard.load(connection, jid.replace("%", "/"));

                byte[] bytes = vcard.getAvatar();

                if (bytes != null) {
                    FileOutputStream outputStream = new FileOutputStream(imageCacheDir + "/" + jid.replace("/", "%"));
                    outputStream.write(bytes);
                    outputStream.close();

                    String avatarPath = StoragePaths.imageCacheDir + "/" + jid.replace("/", "%");
                    File file = new File(avatarPath);

                    // The registry is only touched once the written file can be found at the path
                    // the display methods read.
                    if (file.exists()) {

                        Member member;

                        // A new Member's type follows the same rule as in applyAvatar, and its jid
                        // is stored in the "%" form.
                        if (AppGlobals.memberRegistry.getMember(jid) == null) {
                            member = new Member();

                            if (jid.contains("conference")) {
                                if (StringUtils.parseResource(jid.replace("%", "/")).equals("")) {
                                    member.type = MemberType.room;
                                } else {
                                    member.type = MemberType.chatroom;
                                }
                            } else {
                                member.type = MemberType.user;
                            }

                            member.jid = jid.replace("/", "%");

                            AppGlobals.memberRegistry.addMember(member);
                        } else {
                            member = AppGlobals.memberRegistry.getMember(jid);
                        }

                        member.localAvatarPath = avatarPath;
                        AppGlobals.memberRegistry.updateMember(member);

                    }
                }

            } catch (Exception e) {
            }

            return null;
        }

        /**
         * Broadcasts on the UI thread even when nothing was downloaded, so listeners may refresh
         * without a new avatar.
         */
        protected void onPostExecute(Void result) {
            broadcastUpdate(result);
        }

        protected void broadcastUpdate(Void result) {
            Intent intent = new Intent("info.teldano.android.UPDATE");
            MelodyService.getInstance().sendBroadcast(intent);

            Intent intentx = new Intent("info.teldano.android.PRESENCE_CHANGED");
            MelodyService.getInstance().sendBroadcast(intentx);
        }
    }

    /**
     * Posted by queueAvatarDownload; when the JID's presence is available it starts an
     * AvatarDownloadTask unless pendingDownloads already lists that JID for the current account.
     * It reads the static melodyService field, so it fails silently inside the catch if that field
     * is still null.
     */
    static class AvatarFetchRunnable implements Runnable {

        private final String jid;

        AvatarFetchRunnable(final String jid) {
            this.jid = jid;
        }

        public void run() {
            try {
                final Presence xPresence = melodyService.getPresenceFor(MelodyService.currentAccount, jid.replace("%", "/"));

                if (xPresence.isAvailable()) {

                    if (pendingDownloads.containsKey(MelodyService.currentAccount)) {
                        final List<String> queued = pendingDownloads.get(MelodyService.currentAccount);

                        // The "%" form is the queue key here, matching displayAvatar, so both
                        // paths share one entry per JID.
                        if (!queued.contains(jid.replace("/", "%"))) {
                            queued.add(jid.replace("/", "%"));

                            final AvatarDownloadTask at = new AvatarDownloadTask(MelodyService.getInstance().getConnection(MelodyService.currentAccount), jid.replace("/", "%"));
                            at.execute();
                        } else
                            return;

                    } else {
                        final List<String> queued = new ArrayList<>();
                        queued.add(jid.replace("/", "%"));
                        pendingDownloads.put(MelodyService.currentAccount, queued);
                        final AvatarDownloadTask at = new AvatarDownloadTask(MelodyService.getInstance().getConnection(MelodyService.currentAccount), jid.replace("/", "%"));
                        at.execute();

                    }

                }

            } catch (final Exception e) {
            }
        }
    }
}
