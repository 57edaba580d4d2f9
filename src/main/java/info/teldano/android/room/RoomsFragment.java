/*
 * Shows the saved chat rooms in a grid, loads them from preferences (or seeds a fixed set when
 * none are saved), joins rooms over XMPP multi-user chat and opens the chat screen. onCreateView
 * binds RoomAdapter to AppGlobals.roomStore.roomList. Pull-to-refresh runs LoadRoomsTask, which
 * builds Room objects on a worker thread and merges them into the store on the UI thread. Tapping
 * a room runs JoinRoomTask when the account's pending-joins map has no entry for its jid, and
 * otherwise opens ActivityChatDetails directly. A failed join shows a bar whose button opens a
 * retry dialog for lastRoomJid. The static fields are shared with the static dialog and nested
 * tasks, and the fragment receives events through AppGlobals.listeners while it sits between
 * onResume and onPause.
 */
package info.teldano.android.room;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import com.github.ybq.android.spinkit.style.RotatingCircle;

import info.teldano.R;
import info.teldano.android.Chats.ActivityChatDetails;
import info.teldano.android.Chats.ChatMessage;
import info.teldano.android.Chats.ImageUtils;
import info.teldano.android.MediaItem;
import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.StoragePaths;
import info.teldano.android.listeners.MucParticipantListener;
import info.teldano.android.nawrs.MainActivity;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.nawrs.RoomDialogs;
import info.teldano.android.talk.AppGlobals;
import info.teldano.android.talk.EventListener;
import info.teldano.android.talk.MeloDyTalkApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverItems;

public class RoomsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, EventListener {
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Static so that LoadRoomsTask.onPostExecute can stop the spinner; it is reassigned on each
     * onCreateView and null-checked before use.
     */
    private static SwipeRefreshLayout swipeRefresh;
    /**
     * Shared with other classes. Its notifyDataSetChanged() is called from UI runnables posted by
     * events and by the loader.
     */
    public static RoomAdapter roomAdapter;
    /**
     * Static because showRoomInfoDialog is static and uses it in its button handler; it is
     * assigned only in onCreateView and LoadRoomsTask, so that handler needs one of them to have
     * run first.
     */
    private static MelodyService service;
    private SharedPreferences prefs;
    /**
     * Holds the most recent status bar from RoomUsersTask or JoinRoomTask. Each onPreExecute
     * replaces it, and each onPostExecute dismisses whatever it holds before showing a result, so
     * only the latest bar is dismissed.
     */
    private SuperActivityToast messageBar;
    /**
     * Filled by LoadRoomsTask only in its seeding branch and not cleared between runs; duplicate
     * jids collapse in the merge, because a jid already in roomsByJid only has its name and
     * subject updated.
     */
    List<String> defaultRooms = new ArrayList<>();
    /**
     * Set by JoinRoomTask.onPostExecute on every outcome, success or failure; roomClickListener
     * rejoins this jid.
     */
    private String lastRoomJid = "";

    /**
     * Shows a details dialog for one room, with the jid in the name field and room.name in the
     * address field. Any cached avatar is shown at once, and RoomAvatarTask then downloads a fresh
     * copy into the same view. The button either requests a join through event 924 or opens the
     * chat if the room is already joined.
     */
    public static void showRoomInfoDialog(final Room room, final Context context) {
        final Dialog dialog = new Dialog(context);
        MeloDyTalkApp.clearCache(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_contact_info);
        // Copies the dialog window's current attributes with width and height set to wrap content;
        // the copy is applied only at the end, after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        final LinearLayout groupsLayout = dialog.findViewById(R.id.ddf);
        ((TextView) dialog.findViewById(R.id.name)).setText(room.jid);
        ((TextView) dialog.findViewById(R.id.address)).setText(room.name);
        // The cached file is looked up as the cache directory, then "/", then the jid; nothing is
        // loaded when the file is absent. The time-based ObjectKey gives each load a new cache
        // key, so Glide's cached copy of an older image is not reused.
        final String localPath = StoragePaths.imageCacheDir + "/" + room.jid;
        File imgFile = new File(localPath);
        if (imgFile.exists())
        {
            try {
                Glide.with(context)
                        .load(imgFile)
                        .apply(new RequestOptions()
                                .transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)})
                                .signature(new ObjectKey(System.currentTimeMillis())))
                        .into(((ImageView) dialog.findViewById(R.id.image)));
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
        // Runs whether or not a cached image was found; it shows the progress bar and replaces the
        // image 2.5 seconds after its download finishes.
        RoomAvatarTask avatarTask = new RoomAvatarTask(((ImageView) dialog.findViewById(R.id.image)),((ProgressBar) dialog.findViewById(R.id.progresso)), room.jid, context);
        avatarTask.execute();
        Button sendMessageButton = ((Button) dialog.findViewById(R.id.bt_send_message));
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An entry in the pending-joins map is what JoinRoomTask adds after a successful
                // join, so the map serves as the joined check here and in the adapter click
                // listener.
                if (!service.getPendingJoins(service.currentAccount).containsKey(room.jid))
                {
                    // Not yet joined: event 924 carries jid, nick (room.name) and pass
                    // (room.subject). This fragment's onEvent turns it into a JoinRoomTask, but
                    // only while the fragment is registered. The "CONTACT_REMOVED" argument only
                    // reaches onEvent's log line.
                    dialog.cancel();
                    Bundle data = new Bundle();
                    data.putString("jid", room.jid);
                    data.putString("nick", room.name);
                    data.putString("pass", room.subject);
                    AppGlobals.listeners.dispatch(924, "CONTACT_REMOVED", data, null);

                }
                else
                {
                    dialog.cancel();
                    if(AppGlobals.memberRegistry.getMember(room.jid) == null) { // create a member entry for the room if none exists
                        Member m = new Member();
                        m.jid = room.jid;
                        m.type = Member.MemberType.room;
                        m.nickname = room.jid;
                        AppGlobals.memberRegistry.addMember(m);
                    }
                    Intent i = new Intent(context, ActivityChatDetails.class);
                    // This launch passes the account and jid but not the Member extra that the
                    // other chat launches in this file add.
                    i.putExtra("account", service.currentAccount);
                    i.putExtra("jid", room.jid);
                    context.startActivity(i);
                }
            }
        });
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Button listener for the failure bar that JoinRoomTask.onPostExecute shows. It opens a dialog
     * that asks only for a nickname, then rejoins lastRoomJid with that nickname and the password
     * saved as "password_" plus the jid in MainActivity.chatPreferences, or "" when none is saved.
     */
    private final SuperActivityToast.OnButtonClickListener roomClickListener = new SuperActivityToast.OnButtonClickListener() {
        @Override
        public void onClick(View view, int pos) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.add_room_dialog, (ViewGroup) getActivity().findViewById(R.id.bookmarks_dialog_linear));
            final EditText password = dialogView.findViewById(R.id.pass);
            final EditText server = dialogView.findViewById(R.id.room_name);
            final EditText nickname = dialogView.findViewById(R.id.nick_name);
            final TextView title = dialogView.findViewById(R.id.title);
            final CheckBox autoconnect = dialogView.findViewById(R.id.auto_join);
            title.setText("            اعادة الدخول للغرفة");
            // The nickname is capped at 100 characters as it is typed.
            nickname.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)
            });
            final Button positiveButton = dialogView.findViewById(R.id.positive_button);
            final Button cancelButton = dialogView.findViewById(R.id.close_button);
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();
            // The window animation is set on the attributes before show(), so it applies to the
            // opening transition.
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            {
                // Password, auto-join and room fields are hidden because the retry reuses
                // lastRoomJid and the password saved for it.
                password.setVisibility(View.GONE);
                autoconnect.setVisibility(View.GONE);
                server.setVisibility(View.GONE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only emptiness is checked. A single space has length 1 and is accepted,
                        // while an empty field sets the error and keeps the dialog open.
                        if (nickname.getText().toString().length() < 1) {
                            nickname.setError("ادخلت اسم خاطئ");
                            nickname.setHintTextColor(Color.parseColor("#110F10"));
                        } else {
                            dialog.cancel();
                            JoinRoomTask joinTask = new JoinRoomTask(lastRoomJid, nickname.getText().toString(), MainActivity.chatPreferences.getString("password_" + lastRoomJid, ""));
                            joinTask.execute();
                        }
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            }
            dialog.show();
        }
    };

    /**
     * Sets up the grid, whose column count comes from ImageUtils.getSpanCount, and registers this
     * fragment for events. It creates a new static roomAdapter over the shared room list and wires
     * the menu and item click handlers.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        service = MelodyService.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        AppGlobals.listeners.addListener(this, 753);
        rootView = inflater.inflate(R.layout.page_fragment_group, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), ImageUtils.getSpanCount(getActivity())));
        recyclerView.setHasFixedSize(true);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);

        // The adapter is given roomStore.roomList itself, so rooms the loader adds to that list
        // appear after the next notifyDataSetChanged() call.
        roomAdapter = new RoomAdapter(getActivity(), AppGlobals.roomStore.roomList);
        recyclerView.setAdapter(roomAdapter);
        // Edit and remove are delegated to RoomDialogs; show_users starts RoomUsersTask for the
        // chosen room.
        roomAdapter.setMenuListener(new RoomAdapter.RoomMenuListener() {
            @Override
            public void onMenuAction(View v, Room c, int actionId) {
                switch (actionId) {
                    case R.id.action_edit:{
                        RoomDialogs.showEditRoomDialog(getActivity(), c);
                        break;
                    }
                    case R.id.action_remove:{
                        RoomDialogs.showRemoveRoomDialog(getActivity(), c);
                        break;
                    }
                    case R.id.show_users:{
                        // The catch covers only creating and starting the task on this thread. The
                        // discovery itself runs later on a worker thread and reports failure by
                        // returning null.
                        try {
                            RoomUsersTask task = new RoomUsersTask(c);
                            task.execute();
                        }
                        catch (RuntimeException e)
                        {
                            Toast.makeText(getActivity(), "الغرفة غير موجودة", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }
            }
        });
        // Same joined check as in showRoomInfoDialog. Rooms built by LoadRoomsTask hold the saved
        // nick in c.name and the saved password in c.subject, which is why they are passed as nick
        // and password here.
        roomAdapter.setClickListener(new RoomAdapter.RoomClickListener() {
            @Override
            public void onItemClick(View v, Room c, int pos) {
                try {
                    if (!service.getPendingJoins(service.currentAccount).containsKey(c.jid)) {
                        JoinRoomTask joinTask = new JoinRoomTask(c.jid, c.name, c.subject);
                        joinTask.execute();
                    } else {
                        // Already joined: the chat opens with a shared-element transition. Both
                        // pairs use the same lyt_parentz view under two transition names, and the
                        // Member passed as extra may be null if none is registered for the jid.
                        Intent i = new Intent(getActivity(), ActivityChatDetails.class);
                        i.putExtra("jid", c.jid);
                        Member m = AppGlobals.memberRegistry.getMember(c.jid);
                        i.putExtra(ActivityChatDetails.contactExtraKey, m);
                        Pair<View, String> p1 = new Pair<View, String>(v.findViewById(R.id.lyt_parentz), ActivityChatDetails.contactExtraKey);
                        Pair<View, String> p2 = new Pair<View, String>(v.findViewById(R.id.lyt_parentz), ActivityChatDetails.contactzExtraKey);
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p1, p2);
                        ActivityCompat.startActivity(getActivity(), i, options.toBundle());
                    }
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }

            }
        });

        return rootView;
    }


    /**
     * Downloads a room's avatar into the image cache and shows it in the given view.
     * doInBackground returns the local file path on success or the literal "error" on any
     * exception, and onPostExecute picks the image from that string.
     */
    public static class RoomAvatarTask extends AsyncTask<String, String, String> {
        private ImageView avatarView;
        private ProgressBar progressBar;
        private String roomJid;
        private Context context;

        public RoomAvatarTask(ImageView avatarView, ProgressBar progressBar, String roomJid, Context context) {
            this.avatarView = avatarView;
            this.roomJid = roomJid;
            this.progressBar = progressBar;
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            // The remote file name is the jid passed through ImageUtils.stringToHex with a ".jpg"
            // suffix.
            String urlkey = "http://file.chat.example/upload/avaterRoom/" + ImageUtils.stringToHex(roomJid) + ".jpg";
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("MD5");
                digest.reset();
                digest.update(urlkey.getBytes(Charset.forName("UTF8")));
                digest.digest();

            } catch (NoSuchAlgorithmException e) {

            }
            // Creates the cache directory if it is missing; the result of mkdirs() is not checked,
            // and a failure shows up later as an exception caught below.
            File cacheDir = new File(StoragePaths.imageCacheDir);
            if (!cacheDir.exists()) cacheDir.mkdirs();
            // The cache directory and the file name are joined with no separator, and "/" in the
            // jid becomes "%". For example, jid room@host/x gives imageCacheDir followed directly
            // by room@host%x.
            String localPath = StoragePaths.imageCacheDir + roomJid.replace("/", "%");
            try {
                URL url = new URL(urlkey);
                URLConnection conn = url.openConnection();
                // The copy goes in 1024-byte chunks until read() returns -1. Only count bytes are
                // written each time, because the last read is usually partial. Any failure, such
                // as a missing remote file, no network or a write error, makes the method return
                // "error".
                BufferedInputStream in = new BufferedInputStream(new URL(urlkey)
                        .openStream());
                FileOutputStream fout = new FileOutputStream(localPath);

                final byte data[] = new byte[1024];
                int count;
                while ((count = in.read(data, 0, 1024)) != -1) {
                    fout.write(data, 0, count);
                }
                in.close();
                fout.close();
                return localPath;
            } catch (Exception e) {
                return "error";
            }
        }

        /**
         * Runs on the UI thread, so the new Handler posts to the main looper. After 2500 ms the
         * progress bar is hidden and the view gets either the downloaded file or the default group
         * avatar.
         */
        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    // The choice is made with contains("error"), so any path that has that word in
                    // it also gets the default avatar. For example, a jid beginning "error@" gives
                    // such a path even when the download succeeded.
                    if(result != null && !result.isEmpty()) {
                        if (!result.contains("error")) {
                            try {
                                Glide.with(context)
                                        .load(result)
                                        .apply(new RequestOptions()
                                                .transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)})
                                                .signature(new ObjectKey(System.currentTimeMillis())))
                                        .into(avatarView);
                            }
                            catch (IllegalArgumentException e)
                            {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                Glide.with(context)
                                        .load(R.drawable.avatar_group)
                                        .apply(new RequestOptions()
                                                .transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}))
                                        .into(avatarView);
                            }
                            catch (IllegalArgumentException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        try {
                            Glide.with(context)
                                    .load(R.drawable.avatar_group)
                                    .apply(new RequestOptions()
                                            .transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}))
                                    .into(avatarView);
                        }
                        catch (IllegalArgumentException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }, 2500);

        }

        /**
         * Shows the progress bar with a RotatingCircle drawable in colorPrimaryvioe before the
         * download starts.
         */
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            final RotatingCircle bouncyCircle = new RotatingCircle();
            progressBar.setIndeterminateDrawable(bouncyCircle);
            bouncyCircle.setColor(context.getResources().getColor(R.color.colorPrimaryvioe));
            super.onPreExecute();

        }
    }

    /**
     * Events can arrive on any dispatching thread, so adapter refreshes are posted through
     * service.postToUi. Event 266 has no break and falls into 923, which queues two refreshes.
     */
    @Override
    public void onEvent(final int eventId, final String chatJid, final Bundle data, final ChatMessage msg) {
        Log.e("onEventzzzzzzz", chatJid + eventId);
        switch (eventId) {
            case 266:
                service.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        roomAdapter.notifyDataSetChanged();
                    }
                });
                // falls through: the list is refreshed a second time
            case 923: { //refresh list
                service.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        roomAdapter.notifyDataSetChanged();
                    }
                });
                break;
            }
            // Reads jid, nick and pass from the bundle, which must not be null for this event;
            // Bundle.getString gives null for a missing key. execute() is called on the
            // dispatching thread, and AsyncTask must be started from the UI thread, as the
            // dispatch in showRoomInfoDialog's click handler is.
            case 924:{
                String roomjid =  data.getString("jid");
                String roomnick =  data.getString("nick");
                String roompass =  data.getString("pass");
                JoinRoomTask joinTask = new JoinRoomTask(roomjid, roomnick, roompass);
                joinTask.execute();
            }
        }
    }

    /**
     * Clears the room store and the adapter's static occupant counts, then reloads.
     * LoadRoomsTask.onPostExecute stops the swipe spinner when it finishes.
     */
    @Override
    public void onRefresh() {
        AppGlobals.roomStore.clear();
        RoomAdapter.occupantCounts.clear();
        new LoadRoomsTask().execute();
    }

    /**
     * Builds the room list from MainActivity.chatPreferences on a worker thread and merges it into
     * AppGlobals.roomStore on the UI thread. When chatPreferences is null nothing is loaded, and
     * only the spinner is stopped.
     */
    public class LoadRoomsTask extends AsyncTask<String, String, Void> {

        @Override
        protected Void doInBackground(String... params) {
            service = MelodyService.getInstance();
            final List<Room> loadedRooms = new ArrayList<>();
            if (MainActivity.chatPreferences != null) {
                // The empty test is textual. An empty map prints as "{}", but any stored value
                // that contains "{}" also makes it true, so the fixed rooms are seeded even when
                // rooms are saved.
                if (String.valueOf(MainActivity.chatPreferences.getAll()).contains("{}")) {
                    String accountName = MelodyService.currentAccount;
                    // Thirty-one fixed room jids on one conference host are appended here; every
                    // one is written to preferences and added to loadedRooms.
                    defaultRooms.add("تعارف@conference.chat.example");
                    defaultRooms.add("حمص@conference.chat.example");
                    defaultRooms.add("مشاغبات@conference.chat.example");
                    defaultRooms.add("سوريا@conference.chat.example");
                    defaultRooms.add("الحب@conference.chat.example");
                    defaultRooms.add("ملكات@conference.chat.example");
                    defaultRooms.add("الساحل@conference.chat.example");
                    defaultRooms.add("حلب@conference.chat.example");
                    defaultRooms.add("غرام@conference.chat.example");
                    defaultRooms.add("شباب@conference.chat.example");
                    defaultRooms.add("ذكريات@conference.chat.example");
                    defaultRooms.add("الجيش@conference.chat.example");
                    defaultRooms.add("همسات@conference.chat.example");
                    defaultRooms.add("القرداحة@conference.chat.example");
                    defaultRooms.add("بنات@conference.chat.example");
                    defaultRooms.add("يويو@conference.chat.example");
                    defaultRooms.add("خاص@conference.chat.example");
                    defaultRooms.add("صبايا@conference.chat.example");
                    defaultRooms.add("اللاذقية@conference.chat.example");
                    defaultRooms.add("راقيات@conference.chat.example");
                    defaultRooms.add("نواعم@conference.chat.example");
                    defaultRooms.add("جبلة@conference.chat.example");
                    defaultRooms.add("طرطوس@conference.chat.example");
                    defaultRooms.add("مطر@conference.chat.example");
                    defaultRooms.add("مشاكسات@conference.chat.example");
                    defaultRooms.add("البنات@conference.chat.example");
                    defaultRooms.add("الغواني@conference.chat.example");
                    defaultRooms.add("ضباط@conference.chat.example");
                    defaultRooms.add("دمشق@conference.chat.example");
                    defaultRooms.add("حماه@conference.chat.example");
                    defaultRooms.add("lobby@conference.chat.example");
                    for (String r : defaultRooms) {
                        // The account must be at least 2 characters. Its part before "@" becomes
                        // the nickname, so "user@host" gives "user". Each seeded room gets an
                        // empty password and autojoin false, so none is joined automatically.
                        if (accountName.length() >= 2) {
                            String[] accountParts = accountName.split("\\@");
                            // Seeded entries go to the "com.MeloDyTalk.chatr" preferences file,
                            // and apply() writes them asynchronously. getActivity() is called from
                            // the worker thread here.
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE).edit();
                            editor.putString("room_" + r, r);
                            editor.putString("nick_" + r, accountParts[0]);
                            editor.putString("password_" + r, "");
                            editor.putBoolean("autojoin_" + r, false);
                            editor.apply();
                            Room c = new Room();
                            c.jid = r;
                            c.name = accountParts[0];
                            c.subject = "";
                            c.privateRoom = false;
                            loadedRooms.add(c);
                        }
                    }
                } else {
                    // Every key starting with "room_" names a room. For example, key "room_x@conf"
                    // gives jid "x@conf", with nick_x@conf as name, password_x@conf as subject and
                    // autojoin_x@conf as privateRoom. A key of exactly "room_" gives an empty jid
                    // and is skipped.
                    for (Map.Entry<String, ?> entry : MainActivity.chatPreferences.getAll().entrySet()) {
                        if (entry.getKey().startsWith("room_")) {
                            String chatJid = entry.getKey().substring("room_".length());
                            if (chatJid.length() > 0) {
                                Room m = new Room();
                                m.jid = chatJid;
                                m.name = MainActivity.chatPreferences.getString("nick_" + chatJid, "");
                                m.subject = MainActivity.chatPreferences.getString("password_" + chatJid, "");
                                m.privateRoom = MainActivity.chatPreferences.getBoolean("autojoin_" + chatJid, false);
                                loadedRooms.add(m);
                                // privateRoom was filled from the autojoin_ flag. Rooms for which
                                // isPrivate() holds are joined while the list loads; the task is
                                // started on the UI thread, where its onPreExecute shows the bar.
                                if (m.isPrivate()) {
                                    // Missing nick or password keys default to "", so a join may
                                    // be tried with an empty nickname.
                                    final JoinRoomTask joinTask = new JoinRoomTask(chatJid,MainActivity.chatPreferences.getString("nick_" + chatJid, ""),MainActivity.chatPreferences.getString("password_" + chatJid, ""));
                                    service.postToUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            joinTask.execute();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                // The merge runs on the UI thread. A jid already in roomsByJid keeps its existing
                // Room object and list position, and only name and subject are copied over, so
                // privateRoom is not updated. A new jid is added to roomList, at its place in the
                // display order, and to roomsByJid together.
                service.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        for (Room room: loadedRooms){
                            if(AppGlobals.roomStore.roomsByJid.containsKey(room.jid)){
                                Room old = AppGlobals.roomStore.roomsByJid.get(room.jid);
                                old.name = room.name;
                                old.subject = room.subject;
                            }
                            else{
                                AppGlobals.roomStore.add(room);
                            }
                        }
                        Bundle data = new Bundle();
                        data.putString("jid", "");
                        try {
                            // roomAdapter is static and set in onCreateView, so it is null-checked
                            // before the refresh.
                            if(roomAdapter != null) {
                                roomAdapter.notifyDataSetChanged();
                            }
                        }
                        catch (NullPointerException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground returns and only stops the spinner; the room
         * merge is posted separately through service.postToUi.
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if(swipeRefresh!=null)
            {
                swipeRefresh.setRefreshing(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

    /**
     * Hands the bundle to SuperActivityToast's state saving so the toast library can store its own
     * state along with the fragment's.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        SuperActivityToast.onSaveState(savedInstanceState);
    }

    /**
     * A refresh is queued on every resume, so changes made to roomList while the fragment was
     * paused become visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        service.postToUi(new Runnable() {
            @Override
            public void run() {
                roomAdapter.notifyDataSetChanged();
            }
        });
        // Registration here pairs with the unregister in onPause().
        AppGlobals.listeners.addListener(this, 753);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppGlobals.listeners.removeListener(this);
    }
    @Override
    public void onDestroyView() {
        // roomAdapter is static and is not cleared here. Refreshes posted afterwards still reach
        // the adapter from the last onCreateView.
        roomAdapter.notifyDataSetChanged();
        super.onDestroyView();
    }

    /**
     * Lists the occupants of one room by asking the server for the room jid's service-discovery
     * items. In multi-user chat these items are occupant addresses of the form room@service/nick.
     * onPostExecute shows the names with a join button, or a retry message when the result is
     * null.
     */
    private class RoomUsersTask extends AsyncTask<Void, Void, List<String>> {
        private Room room;

        public RoomUsersTask(Room room) {
            this.room = room;
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> result = discoverUsers();
            return result;
        }

        protected List<String> discoverUsers() {
            MelodyService service = MelodyService.getInstance();
            String jid = room.jid;
            // Null is returned when there is no connection, and also on an XMPPException or
            // IllegalStateException during discovery.
            if (service.getConnection(service.currentAccount) != null) {
                try {
                    List<String> usersList = new ArrayList<>();
                    DiscoverItems items;
                    ServiceDiscoveryManager disco = ServiceDiscoveryManager.getInstanceFor(service.getConnection(service.currentAccount));
                    items = disco.discoverItems(jid);
                    Iterator<DiscoverItems.Item> iterator = items.getItems();
                    while (iterator.hasNext()) {
                        DiscoverItems.Item item = iterator.next();
                        // The resource part of each item is the occupant nickname. Repeats are
                        // skipped, so items room/a, room/a and room/b give [a, b].
                        String parseResource = StringUtils.parseResource(item.getEntityID());
                        if (!usersList.contains(parseResource)) {
                            usersList.add(parseResource);
                        }
                    }
                    return usersList;
                } catch (XMPPException e) {
                    e.printStackTrace();
                    return null;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final List<String> result) {
            try {

                // Dismisses the progress bar started in onPreExecute before showing the outcome.
                if (messageBar != null) {
                    messageBar.dismiss();
                }
                if (result != null) {
                    // If the fragment is detached, getActivity() returns null; the
                    // NullPointerException is caught by the outer catch, and nothing is shown.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, result);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    View dialogView = getActivity().getLayoutInflater().inflate(R.layout.room_users, null);
                    builder.setView(dialogView);
                    ListView lv = dialogView.findViewById(R.id.listisx);
                    lv.setAdapter(adapter);
                    Button joinButton = dialogView.findViewById(R.id.joine_button);
                    Button cancelButton = dialogView.findViewById(R.id.close_button);
                    final AlertDialog dialog = builder.create();
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
                    joinButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Joins through service.joinRoom on the UI thread, with the room's
                            // name as nick and subject as password, rather than through
                            // JoinRoomTask. It then broadcasts the PRESENCE_CHANGED action.
                            String jid = room.jid;
                            String nick = room.name;
                            String pass = room.subject;
                            service.joinRoom(service.currentAccount, jid, nick, pass);
                            dialog.cancel();
                            Intent intent = new Intent("info.teldano.android.PRESENCE_CHANGED");
                            getActivity().sendBroadcast(intent);
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                } else {
                    // A null result means discovery failed or there was no connection; a plain
                    // Toast is the fallback if the toast bar cannot be created.
                    try {
                        messageBar = SuperActivityToast.create(getActivity(), new Style(), Style.TYPE_STANDARD);
                        messageBar.a(R.drawable.icon_msg).b(Color.WHITE).b("اعد المحاولة لاحقا!").c(2000).e(2)
                                .setColor(PaletteUtils.getSolidColor("2196F3")).f(4).n();
                    }
                    catch (NullPointerException e2)
                    {
                        Toast.makeText(getActivity(), "اعد المحاولة لاحقا!", Toast.LENGTH_LONG).show();
                    }
                }
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Shows the discovery progress bar, with a plain Toast as the fallback if creating it
         * throws a NullPointerException.
         */
        @Override
        protected void onPreExecute() {
            try {
                messageBar = SuperActivityToast.create(getActivity(), new Style(), Style.TYPE_PROGRESS_BAR);
                messageBar.a(R.drawable.icon_msg).b(Color.WHITE).b("جاري اكتشاف الزوار..").c(8500).e(2)
                        .setColor(PaletteUtils.getSolidColor("2196F3")).f(4).n();
            }
            catch (NullPointerException e)
            {
                Toast.makeText(getActivity(), "جاري اكتشاف الزوار..", Toast.LENGTH_LONG).show();
            }
        }
    }
    /*
     * Join a room
     */
    private class JoinRoomTask extends AsyncTask<Void, Void, String> {
        /**
         * The jid, nick and password come straight from the caller: a tapped room, event 924, the
         * retry dialog or an autojoin entry.
         */
        private String roomJid;
        private String nick = "";
        private String password;

        public JoinRoomTask(String jid, String nick, String password) {
            this.roomJid = jid;
            this.nick = nick;
            this.password = password;
        }

        /**
         * A null result is read as success by onPostExecute, which opens the chat. Null is also
         * returned when there is no connection at all and after an IllegalStateException. Any
         * non-null string is shown as the failure text.
         */
        @Override
        protected String doInBackground(Void... params) {
            Member m = AppGlobals.memberRegistry.getMember(roomJid);
            String[] jidParts = roomJid.split("\\@");
            if (m == null)
            {
                Member m2 = new Member();
                m2.jid = roomJid;
                m2.type = Member.MemberType.room;
                m2.nickname = jidParts[0];
                AppGlobals.memberRegistry.addMember(m2);
            }
            String account = MelodyService.currentAccount;
            XMPPConnection connection = service.getConnection(account);
            if (connection == null)
                return null;
            // A connection that is not connected or not authenticated returns the text that
            // onPostExecute matches with contains() to show the restart-style bar.
            if (!connection.isConnected() || !connection.isAuthenticated()) {
                return "قم باعادة تشغيل البرنامج";
            }
            // if there is any MucRoom for this jid then delete it
            while (service.getMucRooms(account).containsKey(roomJid)) {
                service.getMucRooms(account).remove(roomJid);
            }
            // request no history
            DiscussionHistory history = new DiscussionHistory();
            history.setMaxStanzas(0);
            try {
                // create the MUC
                MultiUserChat mucRoom = new MultiUserChat(connection, roomJid);
                // track participant status changes
                MucParticipantListener participantListener = new MucParticipantListener(account, roomJid);
                mucRoom.addParticipantStatusListener(participantListener);
                mucRoom.addParticipantListener(participantListener);
                // register the room for this account
                service.getMucRooms(account).put(roomJid, mucRoom);
                // The stored currentMode must be the name of a Presence.Mode constant such as
                // "available" or "away". Enum.valueOf throws IllegalArgumentException for other
                // text, and only IllegalStateException is caught around this block.
                Presence muPresence = new Presence(Presence.Type.available);
                muPresence.setStatus(prefs.getString("currentStatus", ""));
                muPresence.setMode(Presence.Mode.valueOf(prefs.getString("currentMode", "available")));
                try {
                    // Waits up to 10000 ms for the join. On success the availability is updated,
                    // and a MediaItem is recorded in pending joins if none exists; the click
                    // handlers check that entry to decide whether to open the chat.
                    mucRoom.join(nick, password, history, 10000);
                    mucRoom.changeAvailabilityStatus(muPresence.getStatus(), muPresence.getMode());
                    if (!service.getPendingJoins(account).containsKey(roomJid)) {
                        MediaItem job = new MediaItem(roomJid, nick, password);
                        service.getPendingJoins(account).put(roomJid, job);
                    }
                } catch (Exception e) {
                    // Error texts are matched by substring in this order, and the first match
                    // wins. "400" means the nickname was refused, "409" (conflict) means the nickname is
                    // in use, and "Not connected to" means there is no connection. Any other message
                    // is passed through unchanged.
                    if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400")) {
                        return "اسمك غير صالح للدخول اعد الدخول باسم مختلف";
                    } else if(e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("409")) {
                        return "هذا الاسم موجود في الغرفة اعد الدخول باسم مختلف ";
                    }
                    else if(e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Not connected to")) {
                        return "لا يتوفر اتصال حاليا ";
                    }
                    else {
                        // An exception with no message yields null here, which onPostExecute
                        // treats as success.
                        return e.getLocalizedMessage();
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Records the jid as lastRoomJid first, so the retry button always targets the room of the
         * most recent attempt. Any failure text gets a bar wired to roomClickListener, and the
         * restart text gets its own label. Null opens the chat with the room's Member.
         */
        @Override
        protected void onPostExecute(String reason) {
            try {
                lastRoomJid = roomJid;
                if (messageBar != null) {
                    messageBar.dismiss();
                }
                if (reason != null) {
                    if (reason.contains("قم باعادة تشغيل البرنامج")) {
                        messageBar = SuperActivityToast.create(getActivity(), new Style(), Style.TYPE_BUTTON);
                        messageBar.a(R.drawable.icon_msg).b(Color.WHITE).a("good_tag_name", 4, roomClickListener).a("اعادة تشغيل ").a(R.drawable.ic_undo).b(Color.BLUE)
                                .b(reason).c(8500).e(2)
                                .setColor(PaletteUtils.getSolidColor("F44336")).f(3).n();
                    } else {
                        messageBar = SuperActivityToast.create(getActivity(), new Style(), Style.TYPE_BUTTON);
                        messageBar.a(R.drawable.icon_msg).b(Color.WHITE).a("good_tag_name", 8, roomClickListener).a("إعادة الدخول").a(R.drawable.ic_undo).b(Color.BLUE)
                                .b(reason).c(2750).e(2)
                                .setColor(PaletteUtils.getSolidColor("F44336")).f(3).n();
                    }
                } else {
                    Intent i = new Intent(getActivity(), ActivityChatDetails.class);
                    i.putExtra("jid", roomJid);
                    Member m = AppGlobals.memberRegistry.getMember(roomJid);
                    i.putExtra(ActivityChatDetails.contactExtraKey, m);
                    startActivity(i);
                }
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Shows the joining progress bar; a plain Toast is the fallback when it cannot be created,
         * for example when the fragment is detached.
         */
        @Override
        protected void onPreExecute() {
            try {
                messageBar = SuperActivityToast.create(getActivity(), new Style(), Style.TYPE_PROGRESS_CIRCLE);
                messageBar.a(R.drawable.icon_msg).b(Color.WHITE).b("جاري الأنضمام للغرفة..").c(8500).e(2)
                        .setColor(PaletteUtils.getSolidColor("9E9E9E")).f(4).n();
            }
            catch (NullPointerException e)
            {
                Toast.makeText(getActivity(), "جاري الأنضمام للغرفة..", Toast.LENGTH_LONG).show();
            }

        }
    }
}
