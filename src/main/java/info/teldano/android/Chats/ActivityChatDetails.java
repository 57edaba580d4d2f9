/*
 * Shows one conversation, either a private chat or a multi-user room, and sends text, voice
 * recordings and images through the shared MelodyService. onCreate resolves the contact from the
 * intent and decides room mode. It then wires the views, the audio player, the room sidebar and
 * the navigation menu, and subscribes the activity to service events. onResume loads history,
 * marks incoming messages read and registers a broadcast receiver; onPause undoes the subscription
 * and the receiver. onEvent posts view updates to the UI thread, and static helpers such as
 * startAudio, showMessageMenu and sendFileMessage rely on the static state set by onCreate.
 */
package info.teldano.android.Chats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.appeaser.sublimenavigationviewlibrary.OnNavigationMenuEventListener;
import com.appeaser.sublimenavigationviewlibrary.SublimeBaseMenuItem;
import com.appeaser.sublimenavigationviewlibrary.SublimeMenu;
import com.appeaser.sublimenavigationviewlibrary.SublimeNavigationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.daasuu.library.FPSTextureView;
import com.daasuu.library.Container;
import com.daasuu.library.DisplayObject;
import com.daasuu.library.callback.AnimCallBack;
import com.daasuu.library.drawer.BitmapDrawer;
import com.daasuu.library.drawer.TextDrawer;
import com.daasuu.library.util.Util;
import com.github.johnpersano.supertoasts.library.SuperToast;
import com.squareup.picasso.Picasso;

import info.teldano.R;
import info.teldano.android.ChatHistory;
import info.teldano.android.MediaItem;
import info.teldano.android.NotificationHelper;
import info.teldano.android.RosterItem;
import info.teldano.android.StoragePaths;
import info.teldano.android.TreeNode;
import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.MemberAdapter.RosterFragment;
import info.teldano.android.MemberAdapter.chatlist.ChatsFragment;
import info.teldano.android.MemberAdapter.chatlist.Contact;
import info.teldano.android.MemberAdapter.profail.PageProfailShow;
import info.teldano.android.activity.AnimButton;
import info.teldano.android.activity.filetransfer.SendToActivity;
import com.nineoldandroids.view.ViewHelper;
import info.teldano.android.adapters.UnreadChatsAdapter;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.emoji.EmojiEditText;
import info.teldano.android.emoji.EmojiPopup;
import info.teldano.android.emoji.listeners.OnEmojiBackspaceClickListener;
import info.teldano.android.emoji.listeners.OnEmojiClickListener;
import info.teldano.android.emoji.listeners.OnEmojiPopupDismissListener;
import info.teldano.android.emoji.listeners.OnEmojiPopupShownListener;
import info.teldano.android.emoji.listeners.OnSoftKeyboardCloseListener;
import info.teldano.android.emoji.listeners.OnSoftKeyboardOpenListener;
import info.teldano.android.emoji.model.Emoji;
import info.teldano.android.mymenu.CircleTransform;
import info.teldano.android.nawrs.DataFormActivity;
import info.teldano.android.nawrs.MainActivity;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.nawrs.ProfailActivity;
import info.teldano.android.nawrs.RoomMemberDialogs;
import info.teldano.android.mymenu.ActionItem;
import info.teldano.android.mymenu.QuickAction;
import info.teldano.android.room.Owner;
import info.teldano.android.room.RoleActionDialog;
import info.teldano.android.room.Room;
import info.teldano.android.room.RoomMembersAdapter;
import info.teldano.android.room.SubjectActivity;
import info.teldano.android.talk.AppGlobals;
import info.teldano.android.talk.EventListener;
import info.teldano.android.talk.MeloDyTalkApp;
import info.teldano.android.vrvbnm.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

/**
 * Receives service events through onEvent and list scroll callbacks through onScroll. Most of its
 * state is static, so a second instance shares the contact, room, player and input field with the
 * first, and whichever onCreate ran last decides their values.
 */
public class ActivityChatDetails extends AppCompatActivity
        implements AbsListView.OnScrollListener, EventListener {
    /**
     * Static so static methods and posted runnables can reach it. onCreate creates it, the
     * delete-history item replaces it with an empty one, and reload(jid) plus notifyDataSetChanged
     * refresh it.
     */
    public static ChatAdapter messageAdapter;
    /**
     * Jid from the intent's "jid" extra. It is compared with the "room" extra of broadcasts and
     * the "jid" argument of type-4 events. It can differ from chatContact.jid, which may come from
     * a serialized contact or be rewritten by the unread-chats dialog.
     */
    private static String chatJid = "";
    /**
     * Own nickname in the open room. onCreate takes it from mucChat and the nickname dialog
     * changes it; outgoing room text, voice and image messages carry it.
     */
    public static String nickname = "";
    /** Text that ChatAdapter marks in incoming messages; null marks nothing. */
    public static String highlightText;
    /**
     * multi makes refreshMenu inflate the selection menu and makes back end the selection;
     * clearUnread is the one place here that sets it back to single.
     */
    public static ChatMode chatMode = ChatMode.single;
    /**
     * Intent key for a serialized Member. It is also the shared-element transition name of the
     * input pane, as contactzExtraKey is for the toolbar.
     */
    public static String contactExtraKey = "info.teldano.android.adapter.Contact";
    public static String contactzExtraKey = "info.teldano.android.adapter.Contactz";
    private static SuperToast snackMaker;
    /**
     * Player position in milliseconds, written by updateProgress at each tick.
     */
    public static double currentPosition;
    /**
     * Duration in milliseconds from which updateProgress subtracts the position to get the
     * remaining time it shows.
     */
    public static double totalDuration;
    public static double unusedTime;
    /**
     * Set to this in onCreate. Static methods use it as their Context, and startAudio casts it
     * back to ActivityChatDetails to reach completionListener.
     */
    private static Activity activity;
    private static Member chatContact;
    private static MelodyService service;
    /**
     * Set in onCreate from the jid. It chooses every room-versus-private branch: which menu is
     * shown, whether chat states are sent, and how messages are built and sent.
     */
    private static boolean isMucRoom;
    /**
     * Menu handed to onCreateOptionsMenu, kept so refreshMenu and onRoomMessage can rebuild it
     * later. It is null until the system first creates the menu, and those methods leave the menu
     * alone until then.
     */
    private static Menu optionsMenu;
    /**
     * Static so showMessageMenu can write quotes and replies into it without an instance.
     */
    private static EmojiEditText messageInput;
    /**
     * Room taken from the service's map for the current account. It stays null when the room is
     * not in that map, and updateSidebar then does nothing.
     */
    private static MultiUserChat mucChat;
    private static ListView messageList;
    /**
     * Shared playback engine: created in onCreate, replaced on each startAudio, stopped and reset
     * by stopAudioPlayback, and released and nulled in onDestroy.
     */
    private static MediaPlayer player;
    /**
     * Created by startAudio on the calling thread. It is null until the first playback, which is
     * why every use checks it first.
     */
    private static Handler progressHandler;
    private static TextView runTimeText;
    private static TextView totalTimeText;
    private static SeekBar seekBar;
    private static ImageView playAudioButton;
    /**
     * Playback panel. startAudio slides it in; stopAudioPlayback hides it, and so does the cancel
     * button while nothing plays.
     */
    private static LinearLayout playerLayout;
    /**
     * Set when an occupant is picked in the room sidebar. The next back press clears it and
     * reopens the chat by bare jid instead of leaving.
     */
    private static boolean reopenChat;
    /**
     * Default shared preferences, assigned in onCreate after the navigation listener is installed.
     * Code here reads "msgcolor", "nickSeparator" and "tollb_arcolor" from it.
     */
    private static SharedPreferences prefs;
    /**
     * True while the player holds prepared audio that the play button can resume.
     * stopAudioPlayback sets it false, so the next play re-prepares audioPath from the start.
     */
    private static boolean audioStarted = true;
    /**
     * Path of the last file handed to startAudio; startAudio(null) plays it again.
     */
    private static String audioPath = "";
    /**
     * Self-repeating tick. updateProgress removes any pending copy of this runnable from the
     * current handler and posts it again after 500 ms.
     */
    private static final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    /**
     * Nickname drawn by the floating-text animation. It is overwritten only when the broadcast or
     * event carries a "nick", so otherwise the previous name is drawn again.
     */
    private String senderNick = "";
    /**
     * Read in onResume from the "tochat" extra. When true, back also brings MainActivity to the
     * top with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private boolean openedFromChat = false;
    private ActionBar actionBar;
    private TextView nameText;
    private TextView adminText;
    private ImageView nameEditButton;
    private ImageView userAvatar;
    private DrawerLayout drawerLayout;
    private AnimButton sendButton;
    private ImageView smileButton;
    private ImageView cancelAudioButton;
    private ImageView attachButton;
    private ImageView recordingImage;
    private TextView recordingTimeText;
    private ProgressDialog progressDialog;
    private EmojiPopup emojiPopup;
    private ViewGroup rootView;
    private SublimeNavigationView navView;
    private Toolbar toolbar;
    private believe.cht.fadeintextview.TextView statusText;
    private ListView rightDrawerList;
    private RoomMembersAdapter sidebarAdapter;
    private FPSTextureView effectView;
    /**
     * Emitter timer of the running animation, adding five particles every 100 ms. A new animation
     * cancels the old timer, and the cleanup thread cancels and nulls it after five seconds.
     */
    private Timer particleTimer;
    private Timer recordTimer;
    private Bitmap particleBitmap;
    private View recordPanel;
    private FloatingActionButton floatingButton;
    private BroadcastReceiver connectionReceiver;
    CoordinatorLayout snackbarLayout;
    /**
     * Live MediaRecorder during a recording. It is nulled once stopped, so later stop attempts
     * skip it.
     */
    MediaRecorder recorder;
    private View slideText;
    private TextView slideToCancelText;
    /**
     * Holds the floating nickname text of an animation, while effectGroupB holds the particles.
     * Both are attached to effectView when an animation starts and detached, emptied, five seconds
     * later.
     */
    private Container effectGroupA = new Container();
    private Container effectGroupB = new Container();
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so setProgress calls from
     * updateProgress never seek the player.
     */
    private boolean seekDragging = false;
    private List<ChatMessage> messages = new ArrayList<>();
    /**
     * Last chat state sent for this conversation: true after composing, false after active. Each
     * transition is therefore sent once, not on every keystroke.
     */
    private boolean isComposing = false;
    /**
     * Arms voice recording. textWatcher sets it true whenever the input becomes empty and false
     * once it has text. The send button's touch handler starts, stops or cancels a recording only
     * while it is true.
     */
    private boolean isRecording = false;
    /**
     * X of the finger, in the send button's parent coordinates, where slide-to-cancel tracking
     * began. -1 means tracking has not begun, and each new press or release resets it.
     */
    private float dragStartX = -1F;
    /**
     * Leftward distance that cancels a recording. It starts at 80 and is recomputed from the panel
     * width once tracking begins, never above 80.
     */
    private float slideThreshold = dpToPx(80.0f);
    /**
     * SystemClock.uptimeMillis at recording start; RecordingTimerTask measures elapsed time from
     * it.
     */
    private long recordStartTime = 0;
    long elapsedSinceStart = 0;
    long baseElapsed = 0;
    /**
     * Millisecond timestamp naming the current recording file. stopRecording and slide-cancel use
     * it to find that file.
     */
    private String recordingName = "";
    /**
     * Cleared by slide-to-cancel so the later ACTION_UP of the same gesture neither stops nor
     * saves the discarded recording. Every new press sets it again.
     */
    private boolean recordingActive = true;
    /**
     * baseElapsed plus the time since recordStartTime, recomputed at each timer tick.
     */
    long totalElapsed = 0;
    /**
     * Keeps the send button, the attach button and the chat state in step with the input text. It
     * also fires for setText, such as clearing after a send or restoring the draft in onResume.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            sendButton.setButtonState(s.length() == 0 ? 1 : 2);
            // Empty input shows the attach button with its slide-in animation and arms recording,
            // because the send button then records voice instead of sending text.
            if (s == null || s.length() <= 0) {
                isRecording = true;
                Animation startAnim = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.pull_in_left);
                attachButton.startAnimation(startAnim);
                if (attachButton.getVisibility() != View.VISIBLE)
                    attachButton.setVisibility(View.VISIBLE);
                // Chat states go only to private chats and only on a change. Typing a first letter
                // sends composing once, later letters send nothing, and deleting the last letter
                // sends active once.
                if (!isComposing || isMucRoom) return;
                isComposing = false;
                service.sendChatState(MelodyService.currentAccount, chatContact.jid, ChatState.active);
            } else {
                isRecording = false;
                Animation startAnim = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.push_left_out);
                // The slide-out animation plays only while the button is still visible, so further
                // keystrokes do not replay it.
                if (attachButton.getVisibility() != View.GONE)
                    attachButton.startAnimation(startAnim);
                attachButton.setVisibility(View.GONE);

                if (isComposing || isMucRoom) return;
                isComposing = true;
                service.sendChatState(MelodyService.currentAccount, chatContact.jid, ChatState.composing);
            }
        }
    };
    /**
     * Shared by the play and cancel buttons of the playback panel, which it tells apart by view
     * id; any other id does nothing.
     */
    private View.OnClickListener audioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.play_audio) {
                if (!player.isPlaying()) {
                    // A paused track resumes in place. After stopAudioPlayback has reset the
                    // player, startAudio(null) re-prepares audioPath from the beginning.
                    if (audioStarted) {
                        player.start();
                        playAudioButton.setImageResource(R.drawable.ic_fab_paus);
                        updateProgress();
                    } else {
                        startAudio(null);
                    }
                    // Returns early so the pause icon just set stays; the pause path and the
                    // cancel-while-playing path fall through to show the play icon.
                    return;
                } else {
                    // Pausing stops the 500 ms progress loop, so the seek bar and time text freeze
                    // at the paused position.
                    if (progressHandler != null) {
                        progressHandler.removeCallbacks(progressUpdater);
                    }
                    player.pause();
                }
            } else if (id == R.id.cancel_audio) {
                // While idle, cancel only slides the panel away. The player is left as it is, so
                // audioStarted stays true and play resumes a paused track.
                if (!player.isPlaying()) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_upaudio);
                    playerLayout.startAnimation(fadeInAnimation);
                    playerLayout.setVisibility(View.GONE);
                    return;
                } else {
                    // Cancel Audio
                    if (progressHandler != null) {
                        progressHandler.removeCallbacks(progressUpdater);
                    }
                    stopAudioPlayback();
                }
            } else {
                return;
            }
            playAudioButton.setImageResource(R.drawable.ic_fab_play);
        }
    };
    /**
     * At the end of a track the panel is reset through stopAudioPlayback, the same path as
     * cancelling during playback.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopAudioPlayback();
        }
    };
    /**
     * Returning false tells MediaPlayer the error was not handled, so it goes on to call the
     * completion listener, which resets the panel.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }
    };
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Seeks only while the user drags the thumb; progress set by updateProgress arrives
            // with seekDragging false and is ignored.
            if (seekDragging) {
                player.seekTo(progress);
                Log.i("OnSeekBarChangeListener", "onProgressChanged");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seekDragging = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekDragging = false;
        }
    };

    /**
     * Builds a fresh member adapter for the room each time a drawer opens. The worker thread only
     * posts back to the UI thread, so both loading and binding the adapter run there.
     */
    private void refreshList() {
        Thread loadingThread = new Thread() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sidebarAdapter = new RoomMembersAdapter(ActivityChatDetails.this, MelodyService.currentAccount, chatContact.jid);
                        sidebarAdapter.loadMembers();
                        sidebarAdapter.notifyDataSetChanged();
                        rightDrawerList.setAdapter(sidebarAdapter);
                    }
                });
            }
        };

        loadingThread.start();
    }

    /**
     * Refills the room drawer's header and menu from the live room: own nickname, chosen message
     * colour, own affiliation label, role-dependent items, avatar and the unread badge. It does
     * nothing in a private chat or when the room was not found, because mucChat is then null.
     */
    private void updateSidebar() {
        if (mucChat != null) {
            // Own occupant is looked up by room jid plus own nickname, as in room@host/nick. When
            // the room does not list it, the result is null and the label and role parts are
            // skipped.
            Occupant occupant = mucChat.getOccupant(mucChat.getRoom() + "/" + mucChat.getNickname());
            SublimeMenu navMenu = navView.getMenu();
            navMenu.getMenuItem(R.id.text_with_badge_item_5).setHint(mucChat.getNickname());
            // The tokens match those the colour dialog saves, and "@" is the default meaning none
            // chosen, in which case the hint is not touched. The checks are substring tests, so
            // several could match one value and the last match wins.
            String color = prefs.getString("msgcolor", "@");
            if (!color.contains("@")) {
                if (color.contains("fd")) {
                    navMenu.getMenuItem(R.id.text_with_badge_item_50).setHint("فضي");
                }
                if (color.contains("sm")) {
                    navMenu.getMenuItem(R.id.text_with_badge_item_50).setHint("سماوي");
                }
                if (color.contains("red")) {
                    navMenu.getMenuItem(R.id.text_with_badge_item_50).setHint("احمر");
                }
                if (color.contains("orang")) {
                    navMenu.getMenuItem(R.id.text_with_badge_item_50).setHint("برتقالي");
                }
                if (color.contains("green")) {
                    navMenu.getMenuItem(R.id.text_with_badge_item_50).setHint("أخضر");
                }
                if (color.contains("zhr")) {
                    navMenu.getMenuItem(R.id.text_with_badge_item_50).setHint("زهري");
                }
            }
            if (occupant != null) {
                // Maps the four known affiliations to their labels and shows any other value as it
                // is.
                if (occupant.getAffiliation() != null) {
                    if (occupant.getAffiliation().equals("owner")) {
                        adminText.setText("اونر");
                    } else if (occupant.getAffiliation() != null && occupant.getAffiliation().equals("admin")) {
                        adminText.setText("مدير");

                    } else if (occupant.getAffiliation() != null && occupant.getAffiliation().equals("none")) {
                        adminText.setText("مشترك");
                    } else if (occupant.getAffiliation() != null && occupant.getAffiliation().equals("member")) {
                        adminText.setText("عضو");
                    } else if (occupant.getAffiliation() != null)
                        adminText.setText(occupant.getAffiliation().toString());
                }
                // Owners get every management item, including the settings form and the
                // room-avatar item; admins get only the second and third items with their
                // separators. Items are only made visible here, never hidden.
                if (occupant.getAffiliation() != null) {
                    if (occupant.getAffiliation().contains("owner")) {
                        navMenu.getMenuItem(R.id.text_with_badge_item_1).setVisible(true);
                        navMenu.getMenuItem(R.id.text_with_badge_item_2).setVisible(true);
                        navMenu.getMenuItem(R.id.text_with_badge_item_3).setVisible(true);
                        navMenu.getMenuItem(R.id.separator_item_91).setVisible(true);
                        navMenu.getMenuItem(R.id.separator_item_92).setVisible(true);
                        navMenu.getMenuItem(R.id.separator_item_93).setVisible(true);
                        navMenu.getMenuItem(R.id.separator_item_25).setVisible(true);
                        navMenu.getMenuItem(R.id.text_with_badge_item_15).setVisible(true);
                    } else if (occupant.getAffiliation().contains("admin")) {
                        navMenu.getMenuItem(R.id.text_with_badge_item_2).setVisible(true);
                        navMenu.getMenuItem(R.id.text_with_badge_item_3).setVisible(true);
                        navMenu.getMenuItem(R.id.separator_item_92).setVisible(true);
                        navMenu.getMenuItem(R.id.separator_item_93).setVisible(true);
                    }
                }
            }
            nameText.setText(mucChat.getNickname());
            // The room avatar comes from the image cache file named by the room jid and is rounded
            // by CircleTransform; without that file the header image is left unchanged.
            String path = StoragePaths.imageCacheDir + "/" + chatContact.jid;
            File imgFile = new File(path);
            if (imgFile.exists()) {
                Picasso.with(this).load(imgFile).resize(100, 100).transform(new CircleTransform()).into(userAvatar);
            }
            // Tapping the pencil in the header opens the same nickname dialog as the nickname menu
            // item.
            nameEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNicknameDialog(ActivityChatDetails.this, MelodyService.currentAccount, chatContact.jid);
                }
            });

            // The badge shows totalCount in red and the hint shows buildSubtitle. With three
            // contacts holding 4, 0 and 2 unread, the badge reads (6) and the hint ends in /2.
            String myStringz = buildSubtitle();
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            SpannableString msp = new SpannableString(totalCount());
            msp.setSpan(new ForegroundColorSpan(Color.RED), 0, totalCount().length(), 0);
            ssb.append(msp);
            // Any exception from these two calls is swallowed, and the header keeps what was
            // filled in above.
            try {
                navMenu.getMenuItem(R.id.text_with_badge_item_11).setBadgeText(ssb);
                navMenu.getMenuItem(R.id.text_with_badge_item_11).setHint(myStringz);

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Hides the soft keyboard through the focused view's window token; nothing happens when no
     * view has focus.
     */
    @SuppressLint("WrongConstant")
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Re-inflates the stored options menu for the current mode: the selection menu in multi mode,
     * otherwise the room menu or the private chat menu. Callers use it after a mode or room
     * change; it does nothing before the system has created the menu.
     */
    private void refreshMenu() {
        if (optionsMenu != null) {
            optionsMenu.clear();
            MenuInflater inflater = getMenuInflater();
            Log.e("gggg", String.valueOf(chatMode));
            if (chatMode == ChatMode.multi) {
                inflater.inflate(R.menu.select_messages, optionsMenu);
            } else {
                if (isMucRoom) {
                    try {
                        inflater.inflate(R.menu.muc_chat, optionsMenu);
                        // The affiliation read here is discarded. Because inflation came first, an
                        // exception from the occupant lookup still leaves the room menu in place.
                        mucChat.getOccupant(mucChat.getRoom() + "/" + mucChat.getNickname()).getAffiliation();
                    } catch (Exception ignored) {
                    }

                } else {
                    inflater.inflate(R.menu.chat, optionsMenu);
                }
            }
            super.onCreateOptionsMenu(optionsMenu);
        }
    }

    /**
     * Registers the receiver for the reconnect broadcast action, which here plays the
     * nickname-and-hearts animation for this room. Any previous receiver is dropped first, so
     * repeated onResume calls do not leave two registered; onPause unregisters it and nulls the
     * field.
     */
    private void registerConnectionReceiver() {
        if (connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
        }
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The animation runs only on API 16 and later, and only for broadcasts whose
                // "room" extra equals chatJid.
                if (Build.VERSION.SDK_INT >= 16) {
                    if (intent.getStringExtra("room").equals(chatJid)) {

                        if (intent.getStringExtra("nick") != null) {
                            senderNick = (intent.getStringExtra("nick"));
                        }
                        // Both groups are attached to the texture view before content is added to
                        // them; the cleanup thread detaches them again.
                        effectView.addChild(effectGroupB).addChild(effectGroupA);
                        particleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.emoji_2764);
                        Paint paint = new Paint();
                        paint.setColor(Color.RED);
                        paint.setTextSize(Util.convertDpToPixel(20.0F, ActivityChatDetails.this));
                        paint.setTypeface(Typeface.DEFAULT_BOLD);

                        final DisplayObject emitter = new DisplayObject();
                        // The nickname is drawn in bold red at 20 dp, starts at (800, 800) in the
                        // view and moves on a parabolic path with an upward initial velocity of
                        // 40.
                        emitter.with(new TextDrawer(senderNick, paint)).parabolic()
                                .transform(800F, 800F)
                                .initialVelocityY(-40F).end();

                        effectGroupA.addChild(emitter);
                        effectView.tickStart();
                        // A running emitter from an earlier animation is cancelled, so only one
                        // timer emits at a time.
                        if (particleTimer != null) {
                            particleTimer.cancel();
                        }
                        particleTimer = new Timer();
                        // Emits five particles every 100 ms from time 0. Over the five-second life
                        // that is about 51 runs, roughly 255 particles, each removing itself when
                        // it reaches the bottom.
                        particleTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                for (int i = 0; i < 5; i++) {
                                    emitParticle();
                                }
                            }
                        }, 0, 100);
                        // Cleanup thread: after five seconds it stops the emitter, empties and
                        // detaches both groups, and stops the view's ticking.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (particleTimer != null) {
                                    particleTimer.cancel();
                                    particleTimer = null;
                                }
                                effectGroupB.removeAllChildren();
                                effectGroupA.removeAllChildren();
                                effectView.removeChild(effectGroupB);
                                effectView.removeChild(effectGroupA);
                                effectView.tickStop();
                            }
                        }.start();

                    }
                }

            }
        };
        registerReceiver(connectionReceiver, new IntentFilter("info.teldano.android.CONNECTION_RECONNECT"));
    }

    /**
     * Refreshes the subtitle of a private chat from the service, on the UI thread. A composing or
     * play chat state comes first, then a status message containing the last-seen marker, then the
     * presence label. In a room it only clears the action bar title, and nothing changes while the
     * account has no roster.
     */
    private void updateStatus() {
        if (!isMucRoom) {
            service.postToUi(new Runnable() {
                @Override
                public void run() {
                    Roster roster = service.getRoster(MelodyService.currentAccount);
                    if (roster != null) {
                        ChatState cs = service.getChatState(MelodyService.currentAccount, chatContact.jid);
                        if (cs != null && cs == ChatState.composing) {
                            statusText.setText("يكتب الان ..");
                        } else if (cs != null && cs == ChatState.play) {
                            statusText.setText("يسجل صوت");
                        } else {
                            String statusMessage = service.getStatus(MelodyService.currentAccount, chatContact.jid);
                            if (statusMessage.contains("اخر ظهور الساعة")) {
                                statusText.setText(statusMessage);
                            } else {
                                Presence presence =
                                        service.getPresenceFor(MelodyService.currentAccount, chatContact.jid);
                                statusText.setText(presenceText(presence));
                            }
                        }
                    }
                }
            });
        } else
            actionBar.setTitle("");
    }

    /**
     * Builds the emoji popup over rootView for messageInput, so rootView, smileButton and
     * messageInput must already be found, as setupViews ensures. The smile icon switches to a
     * keyboard icon while the popup shows, and closing the soft keyboard dismisses the popup.
     */
    private void setupEmoji() {
        EmojiPopup.Builder popupBuilder = EmojiPopup.Builder.fromRootView(rootView);
        emojiPopup = popupBuilder.setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
            @Override
            public void onEmojiBackspaceClick(View view) {

            }
        }).setOnEmojiClickListener(new OnEmojiClickListener() {
            @Override
            public void onEmojiClick(Emoji emoji) {
            }
        }).setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
            @Override
            public void onEmojiPopupShown() {
                smileButton.setImageResource(R.drawable.ic_msg_panel_kb);
            }
        }).setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
            @Override
            public void onKeyboardOpen(int keyboardHeight) {
            }
        }).setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {
                smileButton.setImageResource(R.drawable.ic_msg_panel_smiles);
            }
        }).setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                emojiPopup.dismiss();
            }
        }).build(messageInput);
    }

    private void clearPendingImage() {
    }

    /**
     * Adds one heart particle launched from the bottom-left corner of effectView. Its initial
     * vertical velocity lies between -65 and -50 and its horizontal acceleration between 15 and
     * 22, with no bounce. On hitting the bottom it removes itself from effectGroupB. The particle
     * timer calls it from its own thread, and it draws whatever particleBitmap was decoded last.
     */
    private void emitParticle() {
        final DisplayObject emitter = new DisplayObject();
        emitter.with(new BitmapDrawer(particleBitmap).dpSize(this)).parabolic()
                .transform(0F, effectView.getHeight())
                .reboundBottom(false)
                .accelerationX((float) (15 + Math.random() * 7))
                .initialVelocityY((float) (-65 + Math.random() * 15))
                .bottomHitCallback(new AnimCallBack() {
                    @Override
                    public void call() {
                        effectGroupB.removeChild(emitter);
                    }
                })
                .end();

        effectGroupB.addChild(emitter);

    }

    /**
     * Stores the start time and schedules RecordingTimerTask every second after a one-second
     * delay, so the display first changes to 00:01 after a full second. The vibration marks the
     * start.
     */
    private void startRecordTimer() {
        recordStartTime = SystemClock.uptimeMillis();
        recordTimer = new Timer();
        ActivityChatDetails.RecordingTimerTask recordingTimerTask = new ActivityChatDetails.RecordingTimerTask();
        recordTimer.schedule(recordingTimerTask, 1000, 1000);
        vibrate2();
    }

    /**
     * Cancels the tick timer and, unless the display already reads 00:00, resets it and vibrates.
     * On ACTION_UP stopRecording runs first and resets the text itself, so this method then
     * returns before vibrating.
     */
    private void stopRecordTimer() {
        if (recordTimer != null)
            recordTimer.cancel();
        if (recordingTimeText.getText().toString().equals("00:00")) {
            return;
        }
        recordingTimeText.setText("00:00");
        vibrate2();
    }

    /**
     * Vibrates for 200 ms; any exception, such as from a null service, is only logged.
     */
    private void vibrate2() {
        try {
            Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Slides the panel away and returns the player to the idle state with stop then reset, without
     * releasing it, so startAudio can replace it later. It also stops the progress loop, zeroes
     * the seek bar and clears audioStarted. A NullPointerException from a missing view is logged
     * rather than thrown.
     */
    private void stopAudioPlayback() {
        try {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_upaudio);
            playerLayout.startAnimation(fadeInAnimation);
            playerLayout.setVisibility(View.GONE);
            if (player != null) {
                player.stop();
            }
            if (player != null) {
                player.reset();
            }
            playAudioButton.setImageResource(R.drawable.ic_fab_play);
            if (progressHandler != null) {
                progressHandler.removeCallbacks(progressUpdater);
            }
            seekBar.setProgress(0);
            audioStarted = false;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the seek bar to the current position, shows the remaining time as minutes:seconds
     * without zero padding, and schedules itself again in 500 ms through progressUpdater. For
     * 65,000 ms remaining the text is "1:5 ". It expects seekBar, player and runTimeText to have
     * been set by onCreate.
     */
    private static void updateProgress() {
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressUpdater);
        }
        seekBar.setProgress(player.getCurrentPosition());
        currentPosition = player.getCurrentPosition();
        double remaining = totalDuration - currentPosition;
        runTimeText.setText(String.format("%d:%d ",
                TimeUnit.MILLISECONDS.toMinutes((long) remaining),
                TimeUnit.MILLISECONDS.toSeconds((long) remaining) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) remaining))));
        if (progressHandler != null) {
            progressHandler.postDelayed(progressUpdater, 500);
        }
    }

    /**
     * Rounds up without density scaling, because the scale is fixed at 1: 30 gives 30 and 80.5
     * gives 81. Every recording-panel distance goes through it.
     */
    public static int dpToPx(float dp) {
        float scale = 1;
        return (int) Math.ceil(dp * scale);

    }

    /**
     * Counts the messages in the service's cached history for jid that are marked selected,
     * skipping null entries; the history list itself must not be null. onRoomMessage shows this
     * count on the menu counter.
     */
    public static int countUnread(String jid) {
        List<ChatMessage> messages = service.getChatHistory(MelodyService.currentAccount, jid);
        int count = 0;
        for (ChatMessage message : messages) {
            if (message != null && message.isSelected())
                count++;
        }
        return count;
    }

    /**
     * Reduces a presence to a two-value code: "1" only for type available, "2" for every other
     * type and for null. The info menu item compares against "2".
     */
    private String presenceCode(Presence presence) {
        if (presence != null) {
            Presence.Type type = presence.getType();
            if (type == Presence.Type.available) {
                return "1";
            } else if (type == Presence.Type.error) {
                return "2";            //not available
            } else {
                return "2";           //offline
            }
        } else {
            return "2";  //not available
        }
    }

    /**
     * Pops up a quick-action menu anchored on a message with quote and copy, plus reply in rooms.
     * The click is dispatched on the item's title rather than its numeric id, so the titles here
     * and in the listener must match. Being static, it writes into the shared messageInput and
     * reads the shared chatContact.
     */
    public static void showMessageMenu(View anchor, final String msg, final ChatMessage message) {
        final QuickAction menu = new QuickAction(activity);
        ActionItem quoteItem = new ActionItem(5, "اقتباس");
        ActionItem copyItem = new ActionItem(6, "نسخ");
        ActionItem mucReplyItem = new ActionItem(8, "رد");
        menu.addActionItem(quoteItem);
        menu.addActionItem(copyItem);
        if (isMucRoom) {
            menu.addActionItem(mucReplyItem);
        }
        menu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int action) {
                ActionItem actionItem = menu.getActionItem(pos);
                // Quote replaces the whole input with "nick: text" and a newline. In a room the
                // nick is the message caption; in a private chat it is the contact's display name
                // for incoming messages and the account's local part for own ones.
                if (actionItem.getTitle().equals("اقتباس")) {
                    String nick;
                    if (isMucRoom) {
                        nick = message.getCaption();
                        messageInput.setText(nick + ": " + msg + "\n");
                    } else {
                        if (!message.isOutgoing()) {
                            nick = MeloDyTalkApp.getDisplayName(chatContact, chatJid);
                        } else {
                            nick = StringUtils.parseName(MelodyService.currentAccount);
                        }
                        messageInput.setText(nick + ": " + msg + "\n");
                    }
                } else if (actionItem.getTitle().equals("نسخ")) {
                    // Copies the message text to the clipboard as text/plain, with the text itself
                    // as the clip label.
                    ClipData.Item text = new ClipData.Item(msg);
                    String[] textType = {"text/plain"};
                    ClipData cd = new ClipData(msg, textType, text);
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(cd);
                    com.c.b.c(activity, "تم نسخ النص");
                } else if (actionItem.getTitle().equals("رد")) {
                    // Reply inserts "caption:" and a newline at the cursor. A space goes first
                    // when the cursor is past the start, the input is longer than one character,
                    // and the text from one before the cursor to the end is not a single space.
                    // Input "hi" with the cursor at 2 and caption X becomes "hi X:" plus a
                    // newline, and the cursor then moves to the end.
                    int pos2 = messageInput.getSelectionEnd();
                    String msgBefore = messageInput.getText().toString();
                    String nick = message.getCaption() + ":\n";
                    messageInput.setText((pos2 > 0 && msgBefore.length() > 1 && !msgBefore.substring(pos2 - 1).equals(" ") ? msgBefore.substring(0, pos2) + " " : msgBefore.substring(0, pos2)) + nick + msgBefore.substring(pos2));
                    messageInput.setSelection(messageInput.getText().length());
                }
            }
        });
        menu.show(anchor);
    }

    /**
     * Shows the playback panel and plays either the given message's file, remembering its path, or
     * the remembered path when m is null. The old player is released and a new one prepared
     * synchronously; preparation errors are only logged. It then sets the seek bar range to the
     * duration, shows the pause icon and starts the 500 ms progress loop with a handler bound to
     * the calling thread.
     */
    public static void startAudio(ChatMessage m) {
        progressHandler = new Handler();
        playerLayout.setVisibility(View.VISIBLE);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_bottomaudio);
        playerLayout.startAnimation(fadeInAnimation);
        File audioFile;
        if (m != null) {
            audioFile = new File(m.getFile());
            audioPath = String.valueOf(audioFile);
        } else {
            audioFile = new File(audioPath);
        }
        Log.i("Selected: ", String.valueOf(audioFile));
        seekBar.setProgress(0);
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        // Completion resets the panel through the activity's listener, which needs activity to be
        // an ActivityChatDetails.
        player.setOnCompletionListener(((ActivityChatDetails) activity).completionListener);
        if (player != null) {
            player.stop();
        }
        if (player != null) {
            player.reset();
        }
        if (String.valueOf(audioFile) != null) {
            try {
                player.setDataSource(String.valueOf(audioFile));
                player.prepare();
                player.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                seekBar.setMax(player.getDuration());
                totalTimeText.setText(String.format("%d:%d ",
                        TimeUnit.MILLISECONDS.toMinutes(player.getDuration()),
                        TimeUnit.MILLISECONDS.toSeconds(player.getDuration())));
                playAudioButton.setImageResource(R.drawable.ic_fab_paus);
                updateProgress();
            } catch (NullPointerException n) {
                n.printStackTrace();
            }

            audioStarted = true;
        }
    }

    /**
     * Sends a room message announcing a file. The caller's id becomes the packet id, the body is
     * the voice or image label by type, the thread field carries the message-colour setting, and
     * the path and type travel as the packet properties "file" and "fileType". It uses the static
     * mucChat, so a room must be open, and send failures are only logged.
     */
    public static void sendFileMessage(String nick, String id, String path, String type) {
        Message fileMessage = mucChat.createMessage();
        fileMessage.setPacketID(id);
        fileMessage.setBody(type.equals("audio") ? "تسجيل صوتي" : "صورة");
        fileMessage.setThread(prefs.getString("msgcolor", "@"));
        fileMessage.setProperty("file", path);
        fileMessage.setProperty("fileType", type);
        try {
            mucChat.sendMessage(fileMessage);
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a presence into the subtitle label. For type available each mode has its own label,
     * with plain online as the fallback. An error type gives the no-information label, and any
     * other type or null gives offline.
     */
    private String presenceText(Presence presence) {
        if (presence != null) {
            Presence.Type ptype = presence.getType();
            if (ptype == Presence.Type.available) {
                Presence.Mode mode = presence.getMode();
                if (mode == Presence.Mode.away) {
                    return "بعيد";// away
                } else if (mode == Presence.Mode.xa) {
                    return "غير متوفر";// extended away
                } else if (mode == Presence.Mode.dnd) {
                    return "مشغول";// busy
                } else if (mode == Presence.Mode.chat) {
                    return "متوفر للدردشة";// chat
                } else {
                    return "متصل";// online
                }
            } else if (ptype == Presence.Type.error) {
                return "لا يتوفر معلومات";// not available
            } else {
                return "غير متصل";// offline
            }
        } else {
            return "غير متصل";
        }
    }

    /**
     * Reacts to a room event for room. It rebuilds the options menu and fits an animated counter
     * showing countUnread(room) into the cuonts item. When no messages are selected, it also
     * clears the selection state and refreshes the list on the UI thread.
     */
    private void onRoomMessage(String room) {
        refreshMenu();
        // When the current menu has no cuonts item, findItem returns null and the resulting
        // exception is swallowed, leaving the menu without a counter.
        if (optionsMenu != null) {
            try {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final TextView iv = (TextView) inflater.inflate(R.layout.iv_refresh, null);
                Animation rotation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
                rotation.setRepeatCount(Animation.INFINITE);
                iv.startAnimation(rotation);
                MenuItem refreshItem = optionsMenu.findItem(R.id.cuonts);
                refreshItem.setActionView(iv);
                iv.setText(countUnread(room) + "");
            } catch (Exception ignored) {
            }
        }
        // clearUnread rebuilds the menu once more, so when the count is zero the counter view set
        // above is dropped again.
        if (countUnread(room) < 1) {
            clearUnread(room);
            service.postToUi(new Runnable() {
                @Override
                public void run() {
                    try {
                        messageAdapter.notifyDataSetChanged();
                    } catch (ConcurrentModificationException | NullPointerException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Finishes the voice recording named recording and turns it into a message. The recorder is
     * stopped, reset, released and nulled; MediaRecorder throws a RuntimeException from stop when
     * nothing was captured, and that is only logged. The file sits in the fixed audio folder on
     * external storage with a .3gpp suffix.
     */
    private void stopRecording(String recording) {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException stopException) {
                stopException.printStackTrace();
            }
        }
        // A display still at 00:00 means less than a second passed, since the first timer tick
        // comes after one second. The press is then treated as a tap: a hint is shown in a random
        // colour and the file is deleted instead of saved.
        if (recordingTimeText.getText().toString().equals("00:00")) {
            Random rnd = new Random();
            int colorRed = rnd.nextInt(255);
            int colorGreen = rnd.nextInt(255);
            int colorBLue = rnd.nextInt(255);
            snackMaker = new SuperToast(this);
            snackMaker.dismiss();
            snackMaker.b("اضغط مطولاً للتسجيل!").c(2000).setColor(Color.argb(255, colorRed, colorGreen, colorBLue)).e(1).f(2).n();
            File recordedFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SyriaTalk/Audio/Sent/" + recording + ".3gpp");
            if (recordedFile.exists()) {
                recordedFile.delete();
            }
            return;
        }
        File recordedFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SyriaTalk/Audio/Sent/" + recording + ".3gpp");
        // A private recording is saved with no colour or nickname; a room recording carries the
        // message colour, own nickname and the room flag. Both have status none, and both reach
        // ChatHistory.saveMessage only when the file exists.
        if (!isMucRoom) {
            if (recordedFile.exists()) {
                String voicePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SyriaTalk/Audio/Sent/" + recording + ".3gpp";
                ChatMessage mRecordedMessage = new ChatMessage("" + System.currentTimeMillis(),
                        ImageUtils.getCurrentDateTime(), chatContact,
                        "تسجيل صوتي", true, "audio", ChatMessage.MessageStatus.none, false, false, null, null, voicePath, 0);
                ChatHistory.saveMessage(mRecordedMessage);
            }
        } else {
            if (recordedFile.exists()) {
                MultiUserChat chat = (MultiUserChat) service.getMucRooms(MelodyService.currentAccount).get(chatJid);
                String voicePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SyriaTalk/Audio/Sent/" + recording + ".3gpp";
                String color = prefs.getString("msgcolor", "@");
                ChatMessage mRecordedMessage = new ChatMessage("" + System.currentTimeMillis(),
                        ImageUtils.getCurrentDateTime(), chatContact, "تسجيل صوتي", true, "audio", ChatMessage.MessageStatus.none, false, true, color, nickname, voicePath, 0);
                ChatHistory.saveMessage(mRecordedMessage);
            }
        }

        // Resetting the display here is what makes stopRecordTimer skip its own reset and
        // vibration afterwards.
        recordingTimeText.setText("00:00");

    }

    /**
     * Sums the unread counts of all contacts in the global store and wraps the sum in parentheses,
     * so counts 4, 0 and 2 give "(6)". If the list changes or is null during the loop, the
     * exception is logged and the partial sum, possibly "(0)", is returned.
     */
    public static String totalCount() {
        int count = 0;
        try {
            for (Contact contact : AppGlobals.contactStore.contactList) {
                if (contact.unreadCount > 0)
                    count += contact.unreadCount;
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return "(" + count + ")";
    }

    /**
     * Dispatches service events by numeric type; types not listed are ignored. Branches that touch
     * views go through service.postToUi. Type 5 calls updateStatus directly, and updateStatus
     * posts its own work.
     */
    @Override
    public void onEvent(final int type, final String jid, final Bundle args, final ChatMessage message) {

        switch (type) {

            // For the open chat's jid, reloads the list, then sends a read receipt for each
            // incoming message whose status is not yet red and records red through ChatHistory, so
            // each message is acknowledged once. Rooms reload but send no receipts.
            case 4: {
                String rJid = args.getString("jid");
                if (rJid != null && rJid.equals(chatJid)) {
                    service.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            scrollToBottom();
                            try {
                                List<ChatMessage> chatHistory = service.getChatHistory(MelodyService.currentAccount, chatContact.jid);
                                if (chatHistory != null && !isMucRoom) {
                                    for (Iterator it = chatHistory.iterator(); it.hasNext(); ) {
                                        ChatMessage msg = (ChatMessage) it.next();
                                        if (msg.getStatus() != ChatMessage.MessageStatus.red && !msg.isOutgoing()) {
                                            service.sendReadReceipt(service.getConnection(MelodyService.currentAccount), chatContact.jid, msg.getId());
                                            ChatHistory.updateStatusOnly(chatContact.jid, msg.getId(), ChatMessage.MessageStatus.red);
                                        }
                                    }
                                }
                            } catch (ConcurrentModificationException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            }
            case 266:
                service.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        updateStatus();
                    }
                });
                break;
            // A room update: onRoomMessage with the "jid" argument refreshes the menu counter and
            // the selection state.
            case 16:
                final String finalJid5 = args.getString("jid");
                service.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        onRoomMessage(finalJid5);
                    }
                });
                break;
            case 64:
                service.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        com.c.b.a(activity, args.getString("msg"));
                    }
                });
                break;
            // updateStatus posts its own work to the UI thread, and in a room it only clears the
            // title.
            case 5:
                updateStatus();
                break;
            // Plays the same animation as the broadcast receiver, with the moderator icon as
            // particle and gray text, but matches on chatContact.jid instead of chatJid. The
            // "room" argument must be present.
            case 8:
                service.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        final String nick = args.getString("nick");
                        final String roomjid = args.getString("room");
                        if (roomjid.equals(chatContact.jid)) {
                            if (nick != null) {
                                senderNick = nick;
                            }
                            Log.e("nicknewanim", String.valueOf(senderNick));
                            effectView.addChild(effectGroupB).addChild(effectGroupA);
                            particleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_moderator);
                            Paint paint = new Paint();
                            paint.setColor(getResources().getColor(R.color.gray));
                            paint.setTextSize(Util.convertDpToPixel(20.0F, ActivityChatDetails.this));
                            paint.setTypeface(Typeface.DEFAULT_BOLD);

                            final DisplayObject emitter = new DisplayObject();
                            emitter.with(new TextDrawer(senderNick, paint)).parabolic()
                                    .transform(800F, 800F)
                                    .initialVelocityY(-40F).end();

                            effectGroupA.addChild(emitter);
                            effectView.tickStart();
                            if (particleTimer != null) {
                                particleTimer.cancel();
                            }
                            particleTimer = new Timer();
                            particleTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < 5; i++) {
                                        emitParticle();
                                    }
                                }
                            }, 0, 100);
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (particleTimer != null) {
                                        particleTimer.cancel();
                                        particleTimer = null;
                                    }
                                    effectGroupB.removeAllChildren();
                                    effectGroupA.removeAllChildren();
                                    effectView.removeChild(effectGroupB);
                                    effectView.removeChild(effectGroupA);
                                    effectView.tickStop();
                                }
                            }.start();

                        }
                    }
                });
                break;

        }
    }

    /**
     * Shows a dialog to change own nickname in the room whose jid is passed as jid. It returns
     * silently unless the room is in the service's map for accountJid and is joined. The field
     * starts with the current nickname, and an empty or unchanged entry does nothing.
     */
    public void showNicknameDialog(Activity activity, final String accountJid, final String jid) {
        final MelodyService melodyService = MelodyService.getInstance();
        final MultiUserChat chat;
        if (melodyService.getMucRooms(accountJid).containsKey(jid)) {
            chat = (MultiUserChat) melodyService.getMucRooms(accountJid).get(jid);
        } else return;
        if (!chat.isJoined()) {
            return;
        }
        final String oldNick = chat.getNickname();
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        View view = this.getLayoutInflater().inflate(R.layout.set_change_nick, (ViewGroup) this.findViewById(R.id.set_affiliate_dialog));
        final EditText nickInput = (EditText) view.findViewById(R.id.jid);
        nickInput.setText(oldNick);
        b.setView(view);
        Button okBtn = (Button) view.findViewById(R.id.positive_button);
        Button cancelBtn = (Button) view.findViewById(R.id.close_button);
        final AlertDialog dialog = b.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        // OK closes the dialog, then starts a worker thread. The inner runnable is run directly on
        // that thread, so changeNickname runs off the UI thread.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                final Thread loadingThread = new Thread() {
                    public void run() {

                        new Runnable() {
                            @Override
                            public void run() {
                                String newNick = nickInput.getText().toString();
                                if (newNick.length() > 0 && !newNick.equals(oldNick)) {
                                    try {
                                        // On success, the new nick is written to the static
                                        // nickname, the pending-join item's image-path field, the
                                        // stored room's name and the "nick_<jid>" preference. The
                                        // preference is written only when some existing key
                                        // contains that text.
                                        chat.changeNickname(newNick);
                                        nickname = newNick;
                                        if (melodyService.getPendingJoins(accountJid).containsKey(jid)) {
                                            MediaItem it = (MediaItem) melodyService.getPendingJoins(accountJid).get(jid);
                                            it.setImagePath(newNick);
                                        }
                                        Room r = AppGlobals.roomStore.get(jid);
                                        if (r != null)
                                            r.name = newNick;
                                        SharedPreferences mpprefs = getSharedPreferences("com.MeloDyTalk.chatr", MODE_PRIVATE);
                                        Map<String, ?> keys = mpprefs.getAll();
                                        for (String s : keys.keySet()) {
                                            if (s.contains("nick_" + jid)) {
                                                SharedPreferences.Editor editor = mpprefs.edit();
                                                editor.putString("nick_" + jid, newNick);
                                                editor.apply();
                                            }
                                        }

                                    } catch (XMPPException e) {
                                        // If the server refuses, the same four places are set back
                                        // to the old nick.
                                        nickname = oldNick;
                                        Room r = AppGlobals.roomStore.get(jid);
                                        if (r != null)
                                            r.name = oldNick;
                                        if (melodyService.getPendingJoins(accountJid).containsKey(jid)) {
                                            MediaItem it = (MediaItem) melodyService.getPendingJoins(accountJid).get(jid);
                                            it.setImagePath(oldNick);
                                        }
                                        SharedPreferences mpprefs = getSharedPreferences("com.MeloDyTalk.chatr", MODE_PRIVATE);
                                        Map<String, ?> keys = mpprefs.getAll();
                                        for (String s : keys.keySet()) {
                                            if (s.contains("nick_" + jid)) {
                                                SharedPreferences.Editor editor = mpprefs.edit();
                                                editor.putString("nick_" + jid, oldNick);
                                                editor.apply();
                                            }
                                        }
                                    }
                                }
                            }
                        }.run();
                    }
                };
                loadingThread.start();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();

    }

    /**
     * Opens the action list for an occupant long-pressed in the sidebar. accountJid is used as the
     * room jid, both as the key into the account's rooms and as the occupant prefix, and jid is
     * the occupant's nickname. The options depend on own role and affiliation compared with the
     * target's. Any failure looking them up leaves the defaults, no moderator and affiliation
     * none, which give only profile and message.
     */
    public void showMemberMenu(final String accountJid, final String jid) {
        final MelodyService service = MelodyService.getInstance();
        boolean isModerator = false;
        String affiliate = "none";
        boolean isTargetModerator = false;
        String targetAffiliate = "none";

        // Nested tries keep what was found before a failure. If the target is missing, own role
        // and affiliation still count, and the target is treated as a non-moderator with
        // affiliation none.
        try {
            MultiUserChat chat = (MultiUserChat) service.getMucRooms(MelodyService.currentAccount).get(accountJid);
            Occupant occupant = chat.getOccupant(chat.getRoom() + "/" + chat.getNickname());
            isModerator = occupant.getRole().equals("moderator");
            try {
                affiliate = occupant.getAffiliation();
                Occupant targetOccupant = chat.getOccupant(accountJid + "/" + jid);
                isTargetModerator = targetOccupant.getRole().equals("moderator");
                try {
                    targetAffiliate = targetOccupant.getAffiliation();
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
        CharSequence[] actions;
        // Owners, and admins acting on someone below admin, get all five items; a moderator acting
        // on a non-moderator gets four, without ban; everyone else gets profile and message. An
        // admin pressing on another admin falls to the moderator test, and gets four items only if
        // that admin is a moderator and the target is not.
        if (affiliate.equals("owner") || (affiliate.equals("admin") && !(targetAffiliate.equals("admin") || targetAffiliate.equals("owner")))) {
            actions = new CharSequence[5];
            actions[0] = ("البروفايل");
            actions[1] = ("رسالة");
            actions[2] = ("المزيد");
            actions[3] = ("طرد");
            actions[4] = ("فصل");
        } else if (isModerator && !isTargetModerator) {
            actions = new CharSequence[4];
            actions[0] = ("البروفايل");
            actions[1] = ("رسالة");
            actions[2] = (getString(R.string.Actions));
            actions[3] = ("طرد");

        } else {
            actions = new CharSequence[2];
            actions[0] = ("البروفايل");
            actions[1] = ("رسالة");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which follows the array order above, so profile, message, more, kick and ban sit
                // at 0 to 4 and the shorter lists simply stop earlier.
                switch (which) {
                    case 0:
                        Intent intent = new Intent(ActivityChatDetails.this, PageProfailShow.class);
                        intent.putExtra("jid", accountJid + "/" + jid);
                        startActivity(intent);
                        break;
                    // Inserts the nickname at the cursor. Empty input gets the nick plus the
                    // "nickSeparator" setting (": " by default); non-empty input gets the nick
                    // plus a space, with the same leading-space rule as the reply action. The
                    // drawers are then closed.
                    case 1:
                        String separator = prefs.getString("nickSeparator", ": ");

                        int pos2 = messageInput.getSelectionEnd();
                        String msg = messageInput.getText().toString();
                        String nick = jid;
                        String symbol = (msg.length() > 0 ? " " : separator);
                        nick = (nick + symbol);
                        messageInput.setText((pos2 > 0 && msg.length() > 1 && !msg.substring(pos2 - 1).equals(" ") ? msg.substring(0, pos2) + " " : msg.substring(0, pos2)) + nick + msg.substring(pos2));
                        messageInput.setSelection(messageInput.getText().length());
                        (((DrawerLayout) findViewById(R.id.drawer_layout)))
                                .closeDrawers();
                        break;
                    case 2:
                        if (service.getMucRooms(MelodyService.currentAccount).containsKey(accountJid)) {
                            final MultiUserChat chat2 = (MultiUserChat) service.getMucRooms(MelodyService.currentAccount).get(accountJid);
                            new RoleActionDialog(ActivityChatDetails.this, chat2, jid).showDialog();
                        }
                        break;
                    case 3:
                        if (service.getMucRooms(MelodyService.currentAccount).containsKey(accountJid)) {
                            final MultiUserChat chat1 = (MultiUserChat) service.getMucRooms(MelodyService.currentAccount).get(accountJid);
                            RoomMemberDialogs.showKickDialog(ActivityChatDetails.this, chat1, jid);
                        }
                        break;
                    case 4:
                        if (service.getMucRooms(MelodyService.currentAccount).containsKey(accountJid)) {
                            final MultiUserChat chat = (MultiUserChat) service.getMucRooms(MelodyService.currentAccount).get(accountJid);
                            // An occupant who has left meanwhile is not banned.
                            Occupant who = chat.getOccupant(accountJid + "/" + jid);
                            String jd = who == null ? null : StringUtils.parseBareAddress(who.getJid());
                            if (jd != null) {
                                RoomMemberDialogs.showBanDialog(ActivityChatDetails.this, chat, jd);
                            }
                        }
                        break;

                }
                // Whatever was chosen, the member drawer is closed if it is still open.
                DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (mDrawerLayout.isDrawerOpen(Gravity.END))
                    mDrawerLayout.closeDrawer(Gravity.END);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads stored messages for the current contact, oldest row first by _id, appends them to the
     * service's cached list, stores that list back and refreshes the adapter on the UI thread.
     * Unless forceRefresh is set, only the last ten rows are read: with 25 rows, reading starts at
     * position 15 and covers rows 15 to 24. The received column must hold a MessageStatus name,
     * because valueOf throws on anything else.
     */
    public void loadHistory(boolean forceRefresh) {
        List<ChatMessage> messages = MelodyService.getInstance().getChatHistory(MelodyService.currentAccount, chatContact.jid);
        Cursor cursor = getContentResolver().query(MelodyProvider.messageUri
                , null, "jid = " + DatabaseUtils.sqlEscapeString(chatContact.jid), null, "_id");
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.getCount() > 10 && !forceRefresh) {
                cursor.moveToPosition(cursor.getCount() - 10);
            } else {
                cursor.moveToFirst();
            }
            do {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String bodyType = cursor.getString(cursor.getColumnIndex("type"));
                String message = cursor.getString(cursor.getColumnIndex("body"));
                String time = cursor.getString(cursor.getColumnIndex("stamp"));
                String status = cursor.getString(cursor.getColumnIndex("received"));
                String outGoingje = cursor.getString(cursor.getColumnIndex("me"));
                // The me and ismuc columns hold text. Boolean.valueOf yields true only for "true"
                // in any case, so any other value counts as incoming or private.
                boolean outGoing = Boolean.valueOf(outGoingje);

                String ismuc = cursor.getString(cursor.getColumnIndex("ismuc"));
                boolean isMUC = Boolean.valueOf(ismuc);

                int progress = cursor.getInt(cursor.getColumnIndex("progres"));
                String po = cursor.getString(cursor.getColumnIndex("uri"));
                messages.add(new ChatMessage(id, time, chatContact, message,
                        outGoing, bodyType, ChatMessage.MessageStatus.valueOf(status), false, isMUC, null, null
                        , po, progress));
            }
            while (cursor.moveToNext());

        }
        if (cursor != null)
            cursor.close();
        service.setChatHistory(MelodyService.currentAccount, chatContact.jid, messages);
        service.postToUi(new Runnable() {
            @Override
            public void run() {
                try {
                    messageAdapter.reload(chatContact.jid);
                    messageAdapter.notifyDataSetChanged();
                    if (messageList.getCount() >= 1)
                        messageList.setSelection(messageList.getCount());
                } catch (ConcurrentModificationException | IllegalStateException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Handles the attach button by opening an image chooser; the result comes back to
     * onActivityResult as request 22.
     */
    public void actionClick(View v) {
        if (v.getId() == R.id.imsgsend) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, null), 22);
        }
    }

    /**
     * Ends selection. Every selected message in jid's cached history is deselected, the mode
     * returns to single, the menu is rebuilt, and the list redraws. Exceptions from the redraw are
     * only logged.
     */
    public void clearUnread(String jid) {
        chatMode = ChatMode.single;
        List<ChatMessage> messages = service.getChatHistory(MelodyService.currentAccount, jid);
        for (ChatMessage message : messages) {
            if (message != null && message.isSelected())
                message.setSelected(false);
        }
        refreshMenu();
        try {
            messageAdapter.notifyDataSetChanged();
        } catch (ConcurrentModificationException | NullPointerException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the drawer hint as the chat label, a slash and the number of contacts with any unread
     * messages. The counts themselves are not added, so 4, 0 and 2 unread give 2. Errors during
     * the loop are logged and the partial count is used.
     */
    public String buildSubtitle() {
        int sum = 0;
        try {
            for (Contact contact : AppGlobals.contactStore.contactList) {
                if (contact.unreadCount > 0) {
                    int unread = contact.unreadCount;
                    sum++;
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        String void_ = "دردشة" + "/" + sum;
        return void_;
    }


    /**
     * Installs the toolbar as the action bar, creates the jump-to-bottom floating button, and
     * fills in the conversation's title, subtitle and photo. It must run before the drawer toggle
     * in onCreate, which reads the toolbar field.
     */
    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        floatingButton = new FloatingActionButton.Builder(this)
                .withDrawable(getResources().getDrawable(R.drawable.ic_action_end))
                .withMargins(0, 0, 20, 75)
                .create();
        floatingButton.setFloatingActionButtonColor(getResources().getColor(R.color.blue3));
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps to the last message and hides the button; onScroll shows it again when the
                // user scrolls up.
                messageList.setSelectionFromTop(messageAdapter.getCount(), 0);
                floatingButton.hide();
            }
        });
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        final ImageView contactPhoto = (ImageView) findViewById(R.id.conversation_contact_photo);
        final TextView contactName = (TextView) findViewById(R.id.action_bar_title_1);
        statusText = (believe.cht.fadeintextview.TextView) findViewById(R.id.action_bar_title_2);


        final ImageView back = (ImageView) findViewById(R.id.cdonversation_back);
        contactName.setText(MeloDyTalkApp.getDisplayName(chatContact, chatJid));
        // The cached avatar file is named by the contact jid with every slash replaced by %, so an
        // occupant jid such as room@host/nick maps to a flat file name.
        String path = StoragePaths.imageCacheDir + "/" + chatContact.jid.replace("/", "%");

        File imgFile = new File(path);
        if (imgFile.exists()) {
            if (!isFinishing()) {
                // A signature made from the current time gives each load a new cache key, so an
                // avatar replaced on disk is shown instead of a copy Glide cached earlier.
                Glide.with(this).load(imgFile)
                        .apply(new RequestOptions()
                                .transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)})
                                .signature(new ObjectKey(System.currentTimeMillis())))
                        .into(contactPhoto);
            }
        } else {
            // Without a cached file, a jid on the fixed conference domain with no resource gets
            // the group placeholder, and any other jid gets the contact placeholder. Loads are
            // skipped once the activity is finishing.
            if (chatContact.jid.contains("@conference.chat.example")
                    && (StringUtils.parseResource(chatContact.jid)).length() < 1) {
                if (!isFinishing()) {
                    Glide.with(this).load(R.drawable.avatar_group)
                            .apply(new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}))
                            .into(contactPhoto);
                }
            } else if (!isFinishing()) {
                    Glide.with(this).load(R.drawable.avatar_contact)
                            .apply(new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}))
                            .into(contactPhoto);

            }
        }

        // Rooms show no presence subtitle and no back arrow.
        if (isMucRoom) {
            statusText.setVisibility(View.GONE);
            back.setVisibility(View.GONE);

        }
        // This local variable shadows the toolbar field; tapping the conversation image area
        // finishes the activity.
        LinearLayout toolbar = (LinearLayout) findViewById(R.id.conversation_image);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reloads and redraws the list on the UI thread. It jumps to the end only while the list holds
     * at most one item, so a longer conversation keeps its scroll position.
     */
    public void scrollToBottom() {
        service.postToUi(new Runnable() {
            @Override
            public void run() {
                try {
                    messageAdapter.reload(chatContact.jid);
                    messageAdapter.notifyDataSetChanged();
                    if (messageList.getCount() <= 1) {
                        messageList.setSelectionFromTop(messageAdapter.getCount(), 0);
                        messageList.setSelection(messageList.getCount());
                    }
                } catch (ConcurrentModificationException | IllegalStateException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wires the input row: emoji toggle, send button, recording panel and text watcher. setupEmoji
     * must come after rootView, smileButton and messageInput are found. The send button has a
     * click listener for text and a touch listener for hold-to-record; the touch listener forwards
     * each event to onTouchEvent, so clicks still fire.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupViews() {
        snackbarLayout = (CoordinatorLayout) findViewById(R.id.snackbarCoordinatorLayout);
        rootView = (ViewGroup) findViewById(R.id.rootviow);
        smileButton = (ImageView) findViewById(R.id.smileImage);
        smileButton.setColorFilter(new PorterDuffColorFilter(-5723992, PorterDuff.Mode.MULTIPLY));
        smileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiPopup.toggle();
            }
        });
        sendButton = (AnimButton) findViewById(R.id.SendButton);
        sendButton.setColorFilter(new PorterDuffColorFilter(-10309397, PorterDuff.Mode.MULTIPLY));

        LinearLayout inputPane = (LinearLayout) findViewById(R.id.InpugrtPaneggl);
        messageInput = (EmojiEditText) findViewById(R.id.messageInput);
        messageInput.setBackgroundDrawable(null);
        messageInput.setTextColor(-16777216);
        messageInput.setHintTextColor(-5066062);
        messageInput.setMaxLines(5);
        setupEmoji();
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiPopup.dismiss();
            }
        });
        ViewCompat.setTransitionName(inputPane, contactExtraKey);
        ViewCompat.setTransitionName(toolbar, contactzExtraKey);
        sendButton.setEnabled(true);
        // Sends the input text once the placeholder characters are converted back. Empty input
        // sends nothing, because in that state the button records voice instead.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (messageInput.getText().length() > 0) {
                    String s = "";
                    s = messageInput.getText().toString();
                    // turns the private placeholder characters back into text smileys
                    s = s.replaceAll("\u111a", "[:-}").replaceAll("\u222a", ":-)").replaceAll("\u333a", "*SCRATCH*").replaceAll("\u444a", ":-(")
                            .replaceAll("\u555a", ";-)").replaceAll("\u666a", ":-P").replaceAll("\u777a", "8-)").replaceAll("\u888a", ":-D")
                            .replaceAll("\u999a", ":-[").replaceAll("\u119a", "O:-)").replaceAll("\u118a", "=-O").replaceAll("\u111b", ":-*")
                            .replaceAll("\u112b", "8-(").replaceAll("\u113b", "X-.").replaceAll("\u114b", ">:O").replaceAll("\u564b", ":-|")
                            .replaceAll("\u117b", "*jokingly*").replaceAll("\u118b", "]:->").replaceAll("\u119b", "*KISSED*")
                            .replaceAll("\u110b", "*ROFL*").replaceAll("\u411b", "8-|").replaceAll("\u413b", ":help:")
                            .replaceAll("\u414b", "*wassup*").replaceAll("\u415b", ":STOP:").replaceAll("\u416b", "*KISSING*")
                            .replaceAll("\u417b", "@}->--").replaceAll("\u418b", ":FIGA:").replaceAll("\u419b", ":BEER:")
                            .replaceAll("\u420b", ":IN LOVE:").replaceAll("\u512b", ":JOKINGLY:").replaceAll("\u513b", "=:OO")
                            .replaceAll("\u514b", ":HI:").replaceAll("\u515b", "*BYE*").replaceAll("\u516b", "*YES*")
                            .replaceAll("\u517b", ":reads:").replaceAll("\u518b", ":WALL:").replaceAll("\u519b", "*WRITE*")
                            .replaceAll("\u520b", ":dntknw:").replaceAll("\u612b", ":-#").replaceAll("\u613b", "*OK*")
                            .replaceAll("\u614b", "*SORRY*").replaceAll("\u615b", ":lol:").replaceAll("\u616b", "*PARDON*")
                            .replaceAll("\u6171", "*NO*").replaceAll("\u618b", ":crazy:").replaceAll("\u619b", ":BRAVO:");
                    // In a room the message is saved first and then sent to the room, with the
                    // saved message's id as packet id and the colour setting in the thread field.
                    if (isMucRoom) {
                        String color = prefs.getString("msgcolor", "@");
                        ChatMessage message = new ChatMessage("" + System.currentTimeMillis(),
                                ImageUtils.getCurrentDateTime(), chatContact,
                                s, true, "msg", ChatMessage.MessageStatus.send, false, true, color, nickname, null, 0);
                        try {
                            ChatHistory.saveMessage(message);
                            Message mucMessage = mucChat.createMessage();
                            mucMessage.setBody(s);
                            mucMessage.setPacketID(message.getId());
                            mucMessage.setThread(color);
                            mucChat.sendMessage(mucMessage);
                        } catch (Exception e) {
                            // kept in the input to be sent again; the saved line shows it was not sent
                            message.setStatus(ChatMessage.MessageStatus.none);
                            com.c.b.a(activity, "لم يتم ارسال الرسالة");
                            return;
                        }

                    } else {
                        // Private messages go through service.sendChatMessage, which receives the
                        // whole ChatMessage.
                        final ChatMessage message = new ChatMessage("" + System.currentTimeMillis(),
                                ImageUtils.getCurrentDateTime(), chatContact,
                                s, true, "msg", ChatMessage.MessageStatus.send, false, false, null, null, null, 0);
                        service.sendChatMessage(message);
                    }
                    // Clearing the input runs textWatcher, which re-arms recording, shows the
                    // attach button and, in private chats, sends the active state.
                    messageInput.setText("");
                    messageList.setSelectionFromTop(messageAdapter.getCount(), 0);

                }
            }
        });
        recordPanel = findViewById(R.id.record_panel);
        recordingTimeText = (TextView) findViewById(R.id.recording_time_text);
        recordingImage = (ImageView) findViewById(R.id.recording_img);
        slideToCancelText = (TextView) findViewById(R.id.slideToCancelTextView);
        slideText = findViewById(R.id.slideText);
        // Drives hold-to-record on the send button. A press while isRecording is set starts
        // recording, a release or cancel saves it, and a drag left past slideThreshold discards
        // it. Every other event goes to the button's own onTouchEvent and is consumed.
        sendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.zoomout);
                // A press on empty input hides the text input and smile button, creates the folder
                // if needed, and starts a fresh 3GPP/AMR-NB recorder writing to a file named by
                // the current milliseconds. A prepare or start failure is only logged, and the
                // panel still appears.
                if (event.getAction() == MotionEvent.ACTION_DOWN && isRecording) {
                    MediaPlayer.create(getBaseContext(), R.raw.sound_out).start();
                    messageInput.setVisibility(View.GONE);
                    smileButton.setVisibility(View.GONE);
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.zoomin);
                    sendButton.startAnimation(fadeInAnimation);
                    Animation fadeInAnimation4 = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.in_top5);
                    FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                    lParams.leftMargin = dpToPx(30);
                    slideText.setLayoutParams(lParams);
                    ViewHelper.setAlpha(slideText, 1.0f);
                    dragStartX = -1;
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SyriaTalk/Audio/Sent/");
                    if (!file.exists())
                        file.mkdirs();
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
                    sdf.format(date);
                    recordingName = "" + System.currentTimeMillis();
                    // Any recorder left from an earlier press is released before a new one is
                    // built.
                    if (recorder != null)
                        recorder.release();
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    recorder.setOutputFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SyriaTalk/Audio/Sent/" + recordingName + ".3gpp");
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    try {
                        recorder.prepare();
                        recorder.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    recordingActive = true;
                    startRecordTimer();
                    // Keeps the parent from taking over the gesture while the finger slides.
                    sendButton.getParent().requestDisallowInterceptTouchEvent(true);
                    recordPanel.setVisibility(View.VISIBLE);
                    recordingTimeText.startAnimation(fadeInAnimation4);
                    recordingImage.startAnimation(fadeInAnimation4);
                    slideToCancelText.startAnimation(fadeInAnimation4);
                    isRecording = true;
                    AlphaAnimation anno = new AlphaAnimation(0.2f, 1.0f);
                    anno.setDuration(500);
                    anno.setRepeatCount(Animation.INFINITE);
                    anno.setFillAfter(true);
                    recordingImage.startAnimation(anno);
                    // Private chats announce a recording with the play chat state and return to
                    // active when it ends.
                    if (!isMucRoom) {
                        service.sendChatState(MelodyService.currentAccount, chatJid, ChatState.play);
                    }
                } else if ((event.getAction() == MotionEvent.ACTION_UP && isRecording && recordingActive)
                        || (event.getAction() == MotionEvent.ACTION_CANCEL && isRecording && recordingActive)) {
                    // Release or cancel of a live recording: stopRecording saves it, or discards a
                    // sub-second press, and the panel then gives way to the text input again.
                    // After a slide-cancel recordingActive is false, so this branch is skipped.
                    sendButton.startAnimation(fadeOutAnimation);
                    dragStartX = -1;
                    MediaPlayer.create(getBaseContext(), R.raw.message).start();
                    stopRecording(recordingName);
                    stopRecordTimer();
                    recordPanel.setVisibility(View.GONE);
                    messageInput.setVisibility(View.VISIBLE);
                    smileButton.setVisibility(View.VISIBLE);
                    if (!isMucRoom) {
                        service.sendChatState(MelodyService.currentAccount, chatJid, ChatState.active);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && isRecording) {
                    // x is relative to the send button, so it turns negative as the finger moves
                    // left past the button's left edge. Beyond -slideThreshold the recording is
                    // cancelled and its file deleted.
                    float x = event.getX();
                    if (x < -slideThreshold) {
                        sendButton.startAnimation(fadeOutAnimation);
                        smileButton.setVisibility(View.VISIBLE);
                        try {
                            if (recorder != null) {
                                try {
                                    recorder.stop();
                                    recorder.reset();
                                    recorder.release();
                                    recorder = null;
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                } catch (RuntimeException stopException) {
                                    stopException.printStackTrace();
                                }
                            }
                            recordingTimeText.setText("00:00");
                            File recordedFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SyriaTalk/Audio/Sent/" + recordingName + ".3gpp");
                            recordedFile.delete();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            File recordedFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SyriaTalk/Audio/Sent/" + recordingName + ".3gpp");
                            recordedFile.delete();
                        }
                        stopRecordTimer();
                        // Cleared so the ACTION_UP of this same gesture does not stop or save the
                        // deleted recording. Returning true here also skips onTouchEvent.
                        recordingActive = false;
                        recordPanel.setVisibility(View.GONE);
                        messageInput.setVisibility(View.VISIBLE);
                        if (!isMucRoom) {
                            service.sendChatState(MelodyService.currentAccount, chatJid, ChatState.active);
                        }
                        return true;
                    }
                    // Adding the button's X converts x to the parent's coordinates, the same space
                    // as slideText's X.
                    x = x + ViewHelper.getX(sendButton);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                    // While tracking, the hint follows the finger and fades. leftMargin is 30 plus
                    // the drag distance, and alpha is 1 plus distance over threshold, clamped to
                    // 0..1. With threshold 76 and a drag of -38, alpha is 0.5.
                    if (dragStartX != -1) {
                        float dist = (x - dragStartX);
                        params.leftMargin = dpToPx(30) + (int) dist;
                        slideText.setLayoutParams(params);
                        float alpha = 1.0f + dist / slideThreshold;
                        if (alpha > 1.0f) {
                            alpha = 1.0f;
                        } else if (alpha < 0.0f) {
                            alpha = 0.0f;
                        }
                        ViewHelper.setAlpha(slideText, alpha);
                    }
                    // Tracking begins once the finger comes within 30 of slideText's right edge.
                    // The threshold becomes half of the panel width left after the hint and 48: a
                    // 400-wide panel with a 200-wide hint gives (400-200-48)/2 = 76. A value that
                    // is not positive or is above 80 falls back to 80.
                    if (x <= (ViewHelper.getX(slideText) + slideText.getWidth()
                            + dpToPx(30))) {
                        if (dragStartX == -1) {
                            dragStartX = x;
                            slideThreshold = (recordPanel.getMeasuredWidth()
                                    - slideText.getMeasuredWidth() - dpToPx(48)) / 2.0f;
                            if (slideThreshold <= 0 || slideThreshold > dpToPx(80)) {
                                slideThreshold = dpToPx(80);
                            }
                        }
                    }
                    // Dragging right until the margin passes 50 pins the hint at 50, restores full
                    // opacity and restarts tracking.
                    if (params.leftMargin > dpToPx(50)) {
                        params.leftMargin = dpToPx(50);
                        slideText.setLayoutParams(params);
                        ViewHelper.setAlpha(slideText, 1.0f);
                        dragStartX = -1;
                    }
                }
                // Forwarding lets the button's normal click handling run, so a tap with text in
                // the input still reaches the send click listener.
                v.onTouchEvent(event);
                return true;
            }
        });
        // afterTextChanged uses sendButton and attachButton, and both have been found by this
        // point.
        messageInput.addTextChangedListener(textWatcher);
        hideKeyboard();
    }

    /**
     * Handles picked content; results other than OK are ignored. Request 94 stores the chosen
     * image uri under the "imgchatx" setting, 68 uploads the picked image as the room avatar, and
     * 22 turns the picked image into an outgoing image message. onCreate also calls this with 22
     * for a shared file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == 94) {
            Uri selectedImageUri = intent.getData();
            service.saveSetting("imgchatx", selectedImageUri.toString());
            clearPendingImage();
        } else if (requestCode == 68) {
            Uri selectedImageUri = intent.getData();
            // The real file path is resolved on the UI thread; the task compresses the file in its
            // constructor and uploads it in the background.
            new AvatarUploadTask(ImageUtils.getRealPath(this, selectedImageUri), chatContact.jid).execute(new String[0]);
        } else if (requestCode == 22 && intent != null) {
            ChatMessage mImageMessage;
            if (!isMucRoom) {
                Uri selectedImageUri = intent.getData();
                // The image is compressed to a new file whose path becomes the message's file.
                // Rooms add the colour setting, own nickname and room flag. Status none and
                // ChatHistory.saveMessage mirror the voice path.
                mImageMessage = new ChatMessage("" + System.currentTimeMillis(),
                        ImageUtils.getCurrentDateTime(), chatContact,
                        "صورة", true, "img", ChatMessage.MessageStatus.none, false, false, null, null
                        , ImageUtils.compressImage(ImageUtils.getRealPath(this, selectedImageUri), this), 0);
            } else {
                Uri selectedImageUri = intent.getData();
                String color = prefs.getString("msgcolor", "@");

                mImageMessage = new ChatMessage("" + System.currentTimeMillis(),
                        ImageUtils.getCurrentDateTime(), chatContact,
                        "صورة", true, "img", ChatMessage.MessageStatus.none, false, true, color, ActivityChatDetails.nickname
                        , ImageUtils.compressImage(ImageUtils.getRealPath(this, selectedImageUri), this), 0);
            }
            ChatHistory.saveMessage(mImageMessage);
            messageList.setSelectionFromTop(messageAdapter.getCount(), 0);
            messageList.requestFocus();
        }

    }

    /**
     * Back closes an open drawer first, then leaves selection mode, then handles the sidebar
     * reopen, and only then leaves. When the screen was opened from another chat, it also brings
     * MainActivity to the front with CLEAR_TOP.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
            return;
        } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawer(Gravity.END);
            return;
        }
        if (chatMode == ChatMode.multi) {
            // In selection mode, back only deselects and restores the normal menu.
            clearUnread(chatContact.jid);
        } else if (reopenChat) {
            // Applies in the occupant chat opened from the room sidebar. The bare form of an
            // occupant jid such as room@host/nick is the room jid, so back returns to the room.
            reopenChat = false;
            Intent intent = new Intent(this, ActivityChatDetails.class);
            intent.putExtra("jid", StringUtils.parseBareAddress(chatContact.jid));
            startActivity(intent);
            finish();
        } else if (!openedFromChat) {
            super.onBackPressed();
        } else {
            super.onBackPressed();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Sets up the conversation. The intent must carry extras with "jid"; a serialized Member under
     * contactExtraKey takes precedence over the registry, and an unknown jid gets a placeholder
     * member. Views, the player, the room sidebar and the navigation menu are wired first, then
     * the toolbar, drawer toggle, message list and input row. Last, the activity subscribes to
     * service events.
     */
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = MelodyService.getInstance();
        Intent intent = getIntent();
        chatJid = intent.getExtras().getString("jid");
        chatContact = intent.getExtras().getSerializable(contactExtraKey) != null
                ? (Member) (intent.getExtras().getSerializable(contactExtraKey)) :
                AppGlobals.memberRegistry.getMember(chatJid);
        // A contact that was neither passed nor registered is created with the jid as its nickname
        // and presence code 6, then read back from the registry so the registered instance is the
        // one used.
        if (chatContact == null) {
            Member newContact = new Member();
            newContact.jid = chatJid;
            newContact.nickname = chatJid;
            newContact.presenceCode = 6;
            newContact.type = Member.MemberType.user;
            AppGlobals.memberRegistry.addMember(newContact);
            chatContact = AppGlobals.memberRegistry.getMember(chatJid);
        }
        setContentView(R.layout.activity_chat_detailsz);
        playerLayout = (LinearLayout) findViewById(R.id.player_layout);
        playAudioButton = (ImageView) findViewById(R.id.play_audio);
        cancelAudioButton = (ImageView) findViewById(R.id.cancel_audio);
        seekBar = (SeekBar) findViewById(R.id.media_seekbar);
        runTimeText = (TextView) findViewById(R.id.run_time);
        totalTimeText = (TextView) findViewById(R.id.total_time);
        // The first player gets both listeners; startAudio replaces it later.
        player = new MediaPlayer();
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        seekBar.setOnSeekBarChangeListener(seekListener);
        playAudioButton.setOnClickListener(audioClickListener);
        cancelAudioButton.setOnClickListener(audioClickListener);
        effectView = (FPSTextureView) findViewById(R.id.animation_texture_view);
        attachButton = (ImageView) findViewById(R.id.imsgsend);
        rightDrawerList = (ListView) findViewById(R.id.right_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A transparent scrim keeps the conversation fully visible behind an open drawer.
        drawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));
        navView = (SublimeNavigationView) findViewById(R.id.nav_viewz);
        // A jid that contains "conference" and whose parsed resource passes the comparison with
        // the empty literal is treated as a room. Anything else is a private chat, whose sidebar
        // and navigation view are hidden and whose drawers are locked closed.
        if (chatContact.jid.contains("conference") && (StringUtils.parseResource(
                chatContact.jid)) == "") {
            isMucRoom = true;
            mucChat = (MultiUserChat) service.getMucRooms(MelodyService.currentAccount).get(chatContact.jid);
            if (mucChat != null) {
                nickname = mucChat.getNickname();
            }
            // Tapping an occupant opens a private chat with that occupant's full jid and sets
            // reopenChat, so back from there returns to the room.
            rightDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    try {
                        TreeNode item = (TreeNode) adapterView.getItemAtPosition(position);
                        if (item.isEntry()) {
                            reopenChat = true;
                            // An occupant who has not written has no member yet: the room stays this screen's contact.
                            Member occupant = AppGlobals.memberRegistry.getMember(item.getLabel());
                            if (occupant != null)
                                chatContact = occupant;
                            Intent intent1 = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
                            intent1.putExtra("jid", item.getLabel());
                            startActivity(intent1);
                            finish();
                        }
                    } catch (Exception ignored) {

                    }
                }
            });
            rightDrawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    TreeNode item = (TreeNode) adapterView.getItemAtPosition(position);
                    if (item.isEntry()) {
                        // A long press passes the room jid and the occupant's nickname, which is
                        // the resource part of the entry label.
                        showMemberMenu(chatContact.jid, StringUtils.parseResource(item.getLabel()));
                        return true;
                    }
                    return false;
                }
            });
        } else {
            isMucRoom = false;
            rightDrawerList.setVisibility(View.GONE);
            navView.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        nameText = (TextView) navView.getHeaderView().findViewById(R.id.myname);
        adminText = (TextView) navView.getHeaderView().findViewById(R.id.myadmin);
        nameEditButton = (ImageView) navView.getHeaderView().findViewById(R.id.myname_edit);
        userAvatar = (ImageView) navView.getHeaderView().findViewById(R.id.userxnav);
        // Handles the room drawer items. Known items close the start drawer after their action and
        // return true; unknown ones return false.
        navView.setNavigationMenuEventListener(new OnNavigationMenuEventListener() {
            @Override
            public boolean onNavigationMenuEvent(OnNavigationMenuEventListener.Event source,
                    SublimeBaseMenuItem item) {
                switch (item.getItemId()) {
                    // Owner item: opens the room settings form for this room in the current
                    // account.
                    case R.id.text_with_badge_item_1: {
                        Intent intent1 = new Intent(ActivityChatDetails.this, DataFormActivity.class);
                        intent1.putExtra("account", MelodyService.currentAccount);
                        intent1.putExtra("group", chatContact.jid);
                        intent1.putExtra("muc", true);
                        startActivity(intent1);
                        break;
                    }
                    // Room avatar: picks an image, which onActivityResult uploads as request 68.
                    case R.id.text_with_badge_item_15: {
                        Intent intentt = new Intent(Intent.ACTION_GET_CONTENT);
                        intentt.setType("image/*");
                        startActivityForResult(Intent.createChooser(intentt, null), 68);
                        break;
                    }
                    case R.id.text_with_badge_item_2: {
                        Intent intent1 = new Intent(ActivityChatDetails.this, Owner.class);
                        intent1.putExtra("account", MelodyService.currentAccount);
                        intent1.putExtra("group", chatContact.jid);
                        startActivity(intent1);
                        break;
                    }
                    case R.id.text_with_badge_item_3: {
                        Intent i = new Intent(ActivityChatDetails.this, SubjectActivity.class);
                        i.putExtra("account", MelodyService.currentAccount);
                        i.putExtra("jid", chatContact.jid);
                        startActivity(i);
                        break;
                    }
                    case R.id.text_with_badge_item_4: {
                        RoomMemberDialogs.showInviteDialog(ActivityChatDetails.this, MelodyService.currentAccount, chatContact.jid);
                        break;
                    }
                    case R.id.text_with_badge_item_5: {
                        showNicknameDialog(ActivityChatDetails.this, MelodyService.currentAccount, chatContact.jid);
                        break;
                    }
                    // Message-colour dialog. It pre-checks the radio button whose token the saved
                    // setting contains, and each button unchecks the others and saves its own
                    // token. updateSidebar names that token in the hint, and outgoing room
                    // messages carry it in their thread field.
                    case R.id.text_with_badge_item_50: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityChatDetails.this);
                        LayoutInflater inflater = ActivityChatDetails.this.getLayoutInflater();
                        View dialog = inflater.inflate(R.layout.changecolor, (ViewGroup) ActivityChatDetails.this.findViewById(R.id.bookmarks_dialog_linear));
                        builder.setView(dialog);
                        final RadioButton orangeButton = (RadioButton) dialog.findViewById(R.id.z1);
                        final RadioButton redButton = (RadioButton) dialog.findViewById(R.id.z2);
                        final RadioButton skyBlueButton = (RadioButton) dialog.findViewById(R.id.z3);
                        final RadioButton silverButton = (RadioButton) dialog.findViewById(R.id.z4);
                        final RadioButton greenButton = (RadioButton) dialog.findViewById(R.id.z5);
                        final RadioButton pinkButton = (RadioButton) dialog.findViewById(R.id.z6);
                        String color = prefs.getString("msgcolor", "@");
                        if (!color.contains("@")) {
                            if (color.contains("fd")) {
                                silverButton.setChecked(true);
                            }
                            if (color.contains("sm")) {
                                skyBlueButton.setChecked(true);
                            }
                            if (color.contains("red")) {
                                redButton.setChecked(true);
                            }
                            if (color.contains("orang")) {
                                orangeButton.setChecked(true);
                            }
                            if (color.contains("green")) {
                                greenButton.setChecked(true);
                            }
                            if (color.contains("zhr")) {
                                pinkButton.setChecked(true);
                            }
                        }
                        pinkButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                orangeButton.setChecked(false);
                                greenButton.setChecked(false);
                                redButton.setChecked(false);
                                skyBlueButton.setChecked(false);
                                silverButton.setChecked(false);
                                service.saveSetting("msgcolor", "zhr");
                            }
                        });
                        greenButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                orangeButton.setChecked(false);
                                pinkButton.setChecked(false);
                                redButton.setChecked(false);
                                skyBlueButton.setChecked(false);
                                silverButton.setChecked(false);
                                service.saveSetting("msgcolor", "green");
                            }
                        });

                        orangeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pinkButton.setChecked(false);
                                greenButton.setChecked(false);
                                redButton.setChecked(false);
                                skyBlueButton.setChecked(false);
                                silverButton.setChecked(false);
                                service.saveSetting("msgcolor", "orang");
                            }
                        });
                        redButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                orangeButton.setChecked(false);
                                greenButton.setChecked(false);
                                pinkButton.setChecked(false);
                                skyBlueButton.setChecked(false);
                                silverButton.setChecked(false);
                                service.saveSetting("msgcolor", "red");
                            }
                        });
                        skyBlueButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                orangeButton.setChecked(false);
                                greenButton.setChecked(false);
                                redButton.setChecked(false);
                                pinkButton.setChecked(false);
                                silverButton.setChecked(false);
                                service.saveSetting("msgcolor", "sm");
                            }
                        });

                        silverButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                orangeButton.setChecked(false);
                                greenButton.setChecked(false);
                                redButton.setChecked(false);
                                pinkButton.setChecked(false);
                                skyBlueButton.setChecked(false);
                                service.saveSetting("msgcolor", "fd");
                            }
                        });
                        AlertDialog otterDialog = builder.create();
                        otterDialog.show();
                        break;
                    }

                    // Clears only the cached history and restarts on the bare jid. onResume of the
                    // new instance then finds the cache empty and loads the last ten stored rows.
                    case R.id.text_with_badge_item_513: {
                        service.setChatHistory(MelodyService.currentAccount, chatContact.jid, new ArrayList<ChatMessage>());
                        Intent intent1 = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
                        intent1.putExtra("jid", StringUtils.parseBareAddress(chatContact.jid));
                        startActivity(intent1);
                        finish();
                        break;
                    }

                    // Finishes first, then leaves the room through the service.
                    case R.id.text_with_badge_item_6: {
                        ActivityChatDetails.this.finish();
                        service.leaveRoom(MelodyService.currentAccount, chatContact.jid);
                        break;
                    }
                    case R.id.text_with_badge_item_51: {
                        new ChatsFragment.ArchiveChatTask(ActivityChatDetails.this, chatContact.jid, snackbarLayout).execute(new Void[0]);
                        break;
                    }
                    // Lists chats with unread messages, and the picked item's status-message field
                    // is used as the jid. A room in the pending-join map is switched into this
                    // screen in place: chatContact.jid, the intent extra and the sidebar adapter
                    // are rewritten and onResume is called directly, while chatJid and mucChat
                    // keep their earlier values. A room missing from that map is refused, and any
                    // other jid opens a new instance.
                    case R.id.text_with_badge_item_11: {
                        final android.support.v7.app.AlertDialog.Builder builder =
                                new android.support.v7.app.AlertDialog.Builder(ActivityChatDetails.this);
                        builder.setTitle("رسائل غير مقروءة");
                        final UnreadChatsAdapter adapter = new UnreadChatsAdapter(ActivityChatDetails.this);

                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String jiddxx = ((RosterItem) adapter.getItem(which)).getStatusMessage();
                                if (jiddxx.contains("conference") && (StringUtils.parseResource(jiddxx)) == "") {

                                    if (!service.getPendingJoins(MelodyService.currentAccount).containsKey(jiddxx)) {
                                        com.c.b.a(activity, "لست متصل بالغرفة!");
                                        return;
                                    } else {

                                        chatContact.jid = jiddxx;
                                        getIntent().putExtra("jid", jiddxx);
                                        sidebarAdapter = new RoomMembersAdapter(ActivityChatDetails.this, MelodyService.currentAccount, jiddxx);
                                        onResume();

                                    }

                                } else {
                                    Intent i = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
                                    i.putExtra("account", MelodyService.currentAccount);
                                    i.putExtra("jid", jiddxx);
                                    startActivity(i);
                                    finish();
                                }

                            }
                        });
                        builder.create().show();

                        break;
                    }
                    default:
                        return false;

                }

                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }

                return true;
            }
        });
        // prefs is assigned only here, after the navigation listener is set, so code reading it
        // runs only when invoked later.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        activity = this;
        setupToolbar();
        // The toggle reads the toolbar field set by setupToolbar just above. Opening a drawer
        // hides the floating button, reloads the member list, refreshes the header, and closes the
        // end drawer when both drawers are open.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!floatingButton.isHidden())
                    floatingButton.hide();
                refreshList();
                updateSidebar();
                if (drawerLayout.isDrawerOpen(Gravity.START) && drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

            }
        };
        // Only rooms listen for drawer events; in private chats the drawers are locked closed.
        if (isMucRoom) {
            drawerLayout.setDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }
        messageList = (ListView) findViewById(R.id.listview);
        // messages holds the cached list at creation time; the adapter reloads from chatJid rather
        // than from chatContact.jid.
        messages = service.getChatHistory(MelodyService.currentAccount, chatContact.jid);
        messageAdapter = new ChatAdapter(this, chatContact);
        messageAdapter.reload(chatJid);
        messageList.setAdapter(messageAdapter);
        messageList.setSelectionFromTop(messageAdapter.getCount(), 0);
        messageList.requestFocus();
        messageList.setOnScrollListener(this);

        registerForContextMenu(messageList);
        setupViews();
        ImageUtils.applyTransparentStatusBar(this);
        // Subscribes to service events; onPause removes the listener and onResume adds it again.
        AppGlobals.listeners.addListener(this, 1500);
        // A file shared through SendToActivity carries its uri as data, as an attached image does.
        if (intent.getBooleanExtra("file", false))
            onActivityResult(22, RESULT_OK, intent);
    }


    /**
     * Only id 0 has a dialog: a cancellable horizontal progress dialog with the range 0 to 100,
     * kept in progressDialog. Other ids yield null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("جاري تحميل التطبيق..");
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(true);
                progressDialog.show();
                return progressDialog;
            default:
                return null;
        }

    }

    // ///////////////// INFLATE OPTION MENUS
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so refreshMenu can rebuild the menu whenever the mode or the room state changes.
        optionsMenu = menu;
        refreshMenu();
        return true;
    }

    /**
     * Stops the progress loop, then stops, resets and releases the player and nulls it. Because
     * player and progressHandler are static, this also affects playback shared with any other
     * instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressUpdater);
        }
        if (player != null) {
            player.stop();
        }
        if (player != null) {
            player.reset();
        }
        if (player != null) {
            player.release();
        }
        player = null;
    }

    /**
     * Handles the chat menus. Cases that return skip the add-user dialog at the end, while add
     * breaks out of the switch to reach it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            case R.id.add: {
                break;
            }
            // Copies the selected messages, then ends selection.
            case R.id.copy: {
                copyChat();
                clearUnread(chatContact.jid);
                return true;
            }
            // Empties both the cached history and every stored row for this jid, then binds a new
            // empty adapter. The jid is escaped with sqlEscapeString before it enters the where
            // clause.
            case R.id.delete_history: {
                service.setChatHistory(MelodyService.currentAccount, chatContact.jid, new ArrayList<ChatMessage>());
                getContentResolver().delete(MelodyProvider.messageUri, "jid = " + DatabaseUtils.sqlEscapeString(chatContact.jid), null);
                messageAdapter = new ChatAdapter(this, chatContact);
                messageList.setAdapter(messageAdapter);
                try {
                    messageAdapter.notifyDataSetChanged();
                } catch (ConcurrentModificationException | NullPointerException | IllegalStateException e) {
                    e.printStackTrace();
                }
                return true;
            }
            case R.id.export_history: {
                new ChatsFragment.ArchiveChatTask(this, chatContact.jid, snackbarLayout).execute(new Void[0]);
                return true;
            }
            // Shares the selected messages as plain text through SendToActivity, ends selection,
            // then continues into the sidebar toggle below.
            case R.id.finish: {
                refreshMenu();
                Intent sendIntent = new Intent(this, SendToActivity.class);
                sendIntent.putExtra("jid", chatContact.jid);
                sendIntent.putExtra("account", MelodyService.currentAccount);
                sendIntent.putExtra("toll", true);
                sendIntent.setType("text/plain");
                String chatText = buildChatText();
                sendIntent.putExtra(Intent.EXTRA_TEXT, chatText);
                clearUnread(chatContact.jid);
                startActivity(sendIntent);
            }
            // falls through
            case R.id.sidebar: {
                // Toggles the end (member) drawer, closing the start drawer first. Closing the end
                // drawer also unbinds its adapter, which the drawer-open callback rebuilds.
                // DrawerLayout throws IllegalArgumentException when no drawer has that gravity,
                // and that is ignored here.
                DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }

                try {
                    if (!mDrawerLayout.isDrawerOpen(Gravity.END)) {
                        mDrawerLayout.openDrawer(Gravity.END);
                        if (!floatingButton.isHidden())
                            floatingButton.hide();

                    } else {
                        mDrawerLayout.closeDrawer(Gravity.END);
                        rightDrawerList.setAdapter(null);
                    }

                } catch (IllegalArgumentException ignored) {
                }
                return true;
            }
            // Drops the cache, asks the adapter to reload this contact with force set, then
            // scrolls.
            case R.id.history: {
                try {
                    service.setChatHistory(MelodyService.currentAccount, chatContact.jid, new ArrayList<ChatMessage>());
                    messageAdapter.loadHistory(activity, chatContact, true);
                    try {
                        scrollToBottom();
                    } catch (ConcurrentModificationException | NullPointerException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                return true;
            }
            // A room occupant's profile opens only when presenceCode shows them as present; a
            // private contact's profile always opens, with the vertical slide transition.
            case R.id.info: {
                try {
                    final Presence presence = service.getPresenceFor(MelodyService.currentAccount, chatContact.jid);
                    if (chatContact.jid.contains("conference")) {
                        if (presenceCode(presence) == "2") {
                            com.c.b.b(activity, "الشخص غير متواجد في الغرفة حاليا!");
                        } else {
                            Intent intent = new Intent(this, PageProfailShow.class);
                            intent.putExtra("jid", chatContact.jid);
                            startActivity(intent);
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }
                    } else {

                        Intent intent = new Intent(this, PageProfailShow.class);
                        intent.putExtra("jid", chatContact.jid);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_up, R.anim.slide_bottom);
                    }
                    return true;
                } catch (Exception ignored) {
                }

                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        RosterFragment.showAddUserDialog(this, null);
        return true;
    }

    // /////////////// LIFECYCLE HANDLERS
    @Override
    public void onPause() {
        // Mirrors onResume. It resets the service's self label, saves the unsent input as the
        // draft onResume restores, unsubscribes from events, unregisters the broadcast receiver
        // and, in private chats, sends the active state.
        super.onPause();
        service.setSelfLabel("me");
        service.setStatusMessage(chatContact.jid, messageInput.getText().toString());
        AppGlobals.listeners.removeListener(this);
        // Relies on onResume having registered the receiver; nulling the field keeps
        // registerConnectionReceiver from unregistering it a second time.
        unregisterReceiver(connectionReceiver);
        connectionReceiver = null;
        if (!isMucRoom) {
            service.sendChatState(MelodyService.currentAccount, chatJid, ChatState.active);
        }
    }

    /**
     * Brings the conversation to its foreground state. Presence is rebroadcast if the service was
     * suspended, the toolbar colour and draft are restored, and notifications and unread marks for
     * this jid are cleared. History is loaded when the cache is empty, and unread incoming
     * messages get read receipts. The receiver is registered last, and onPause undoes that.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (service.suspended) {
            service.suspended = false;
            service.broadcastPresence(service.ownPresence.getStatus(),
                    service.ownPresence.getMode().name(), 0);
        }
        int color = prefs.getInt("tollb_arcolor", 268177683);
        toolbar.setBackgroundColor(color);
        // setText runs textWatcher, so a restored draft updates the buttons and can send a
        // composing state; isComposing is reset to false further down.
        messageInput.setText(service.getStatusMessage(chatContact.jid));
        NotificationHelper.cancelChatNotification(this,
                MelodyService.currentAccount, chatContact.jid);
        openedFromChat = getIntent().getBooleanExtra("tochat", false);
        service.clearUnread(MelodyService.currentAccount, chatContact.jid, this);
        service.setSelfLabel(chatContact.jid);
        service.removeSubscriptionRequest(MelodyService.currentAccount, chatContact.jid);
        service.removeMutedContact(MelodyService.currentAccount, chatContact.jid);
        service.clearUnreadMessages(MelodyService.currentAccount, chatContact.jid);
        // The contains check adds the jid to the pending-contacts list only once.
        if (!service.getPendingContacts(MelodyService.currentAccount).contains(chatContact.jid)) {
            service.addPendingContact(MelodyService.currentAccount, chatContact.jid);
        }

        // Only an empty cache triggers the database read, so returning to a chat keeps what is
        // already cached.
        if (service.getChatHistory(MelodyService.currentAccount, chatContact.jid).isEmpty()) {
            try {
                loadHistory(false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        updateStatus();
        isComposing = false;
        AppGlobals.listeners.addListener(this, 1500);
        try {
            scrollToBottom();
            List<ChatMessage> chatHistory = service.getChatHistory(MelodyService.currentAccount, chatContact.jid);
            // Each incoming message that is not yet red gets one read receipt and is marked red,
            // so the next resume skips it; rooms send none.
            if (chatHistory != null && !isMucRoom) {
                for (Iterator it = chatHistory.iterator(); it.hasNext(); ) {
                    ChatMessage msg = (ChatMessage) it.next();
                    if (msg.getStatus() != ChatMessage.MessageStatus.red && !msg.isOutgoing()) {
                        service.sendReadReceipt(service.getConnection(MelodyService.currentAccount), chatContact.jid, msg.getId());
                        ChatHistory.updateStatusOnly(chatContact.jid, msg.getId(), ChatMessage.MessageStatus.red);

                    }
                }
            }
        } catch (ConcurrentModificationException | NullPointerException e) {
            e.printStackTrace();
        }
        messageList.setSelection(messageList.getCount());
        registerConnectionReceiver();
    }

    /**
     * Shows the jump-to-bottom button when at least two items lie below the visible area and no
     * drawer is open, and hides it when the last item is visible. With 10 first, 8 visible and 20
     * total, 18 < 19, so it shows. With exactly one item below, neither branch runs and the button
     * keeps its state.
     */
    @Override
    public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if (lastInScreen == totalItemCount) {
            floatingButton.hide();
        } else if (lastInScreen < (totalItemCount - 1)) {
            final DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (!mDrawerLayout.isDrawerOpen(Gravity.END) && !mDrawerLayout.isDrawerOpen(Gravity.START)) {
                floatingButton.show();
            }
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }


    /**
     * Formats each selected message in the cached history as "[stamp] nickname: body" plus a
     * newline, using the nickname of the message's own member. Null and unselected entries are
     * skipped, and with no selection the result is an empty string.
     */
    public String buildChatText() {
        String theChat = "";
        List<ChatMessage> messages = service.getChatHistory(MelodyService.currentAccount, chatContact.jid);
        for (Iterator it = messages.iterator(); it.hasNext(); ) {
            ChatMessage msgq = (ChatMessage) it.next();
            if (msgq != null && msgq.isSelected()) {
                String date = msgq.getBody();
                theChat += "[" + msgq.getStamp() + "] " + msgq.getMember().nickname + ": " + date + "\n";
            }
        }
        return theChat;
    }

    /**
     * multi switches the options menu to the selection menu and makes back end the selection;
     * single is the normal chat.
     */
    public enum ChatMode {
        single, multi
    }

    /**
     * Copies the same text as buildChatText to the clipboard, using the old text clipboard below
     * API 11 and a plain-text clip otherwise.
     */
    public void copyChat() {
        String theChat = "";
        List<ChatMessage> messages = service.getChatHistory(MelodyService.currentAccount, chatContact.jid);
        for (Iterator it = messages.iterator(); it.hasNext(); ) {
            ChatMessage msgq = (ChatMessage) it.next();
            if (msgq != null && msgq.isSelected()) {
                String date = msgq.getBody();
                theChat += "[" + msgq.getStamp() + "] " + msgq.getMember().nickname + ": " + date + "\n";
            }
        }
        if (Build.VERSION.SDK_INT < 11) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(theChat);
        } else {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Your OTP", theChat);
            clipboard.setPrimaryClip(clip);
        }
        com.c.b.b(activity, "تم نسخ النص");
    }

    /**
     * Runs on the Timer thread once a second and formats the elapsed recording time as mm:ss
     * within the hour. 75,000 ms gives 01:15, and 3,675,000 ms also gives 01:15 because hours are
     * dropped. The view update is posted to the UI thread.
     */
    class RecordingTimerTask extends TimerTask {
        @Override
        public void run() {
            elapsedSinceStart = SystemClock.uptimeMillis() - recordStartTime;
            totalElapsed = baseElapsed + elapsedSinceStart;
            final String timeText = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(totalElapsed) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(totalElapsed)),
                    TimeUnit.MILLISECONDS.toSeconds(totalElapsed) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalElapsed)));

            long seconds = TimeUnit.MILLISECONDS.toSeconds(totalElapsed) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalElapsed));
            System.out.println(seconds + " hms " + timeText);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (recordingTimeText != null) {
                            recordingTimeText.setText(timeText);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Uploads a room avatar. The constructor compresses the picked image, doInBackground posts it
     * as multipart form data, and onPostExecute passes the server reply to showResult. The file
     * name is the hex form of the room jid followed by .jpg.
     */
    public class AvatarUploadTask extends AsyncTask {

        private String compressedPath;
        private String roomJid;
        private MelodyService service;

        public AvatarUploadTask(String path, String jid) {
            // Compression runs in the constructor, on the thread that creates the task, with no
            // Context passed.
            compressedPath = ImageUtils.compressImage(path, null);
            roomJid = jid;
            service = MelodyService.getInstance();
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Returns the response body of a successful upload. It returns null when there is no
         * compressed file, the file no longer exists, the status is not 200, or anything throws.
         * The connection, once opened, is disconnected in finally.
         */
        protected String uploadImage(String... params) {
            String resp;
            if (compressedPath == null)
                return null;
            else {
                File file = new File(compressedPath);
                if (!file.exists())
                    return null;
                String LINE_FEED = "\r\n";
                // The boundary is built from the current milliseconds. The body is a single part
                // named file, framed by --boundary lines with CRLF endings and closed by
                // --boundary--.
                String boundary = "===" + System.currentTimeMillis() + "===";
                String requestURL = "http://file.example/upload/avaterUploadRoom.php";
                HttpURLConnection conn = null;
                try {
                    String fileName = ImageUtils.stringToHex(roomJid) + ".jpg";
                    String headerString = "Content-Disposition: form-data; name=\"file\"; filename=\""
                            + fileName + "\"";
                    URL url = new URL(requestURL);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    // setRequestProperty replaces the earlier value, so the request goes out as
                    // multipart/form-data with the boundary.
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    dos.writeBytes("--" + boundary + LINE_FEED);
                    dos.writeBytes(headerString + LINE_FEED);
                    dos.writeBytes("Content-Type: application/octet-stream" + LINE_FEED);
                    dos.writeBytes(LINE_FEED);
                    byte[] bytes = ProfailActivity.readFileBytes(compressedPath);
                    dos.write(bytes, 0, bytes.length);
                    dos.writeBytes(LINE_FEED);
                    dos.writeBytes("--" + boundary + "--");
                    dos.flush();
                    dos.close();
                    int responseCode = conn.getResponseCode();
                    // Only a 200 response is read, in 1 KB chunks, and it is decoded with the
                    // platform charset.
                    if (responseCode == 200) {
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = is.read(buffer)) != -1) {
                            baos.write(buffer, 0, read);
                        }
                        byte[] result = baos.toByteArray();
                        baos.close();
                        is.close();
                        resp = new String(result);
                        return resp;
                    }
                } catch (Exception e) {
                    return null;
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is called with an empty String array, so the cast to String[] holds.
            return uploadImage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object resp) {
            showResult((String) resp);
        }

        /**
         * Any non-empty reply without the text "error" counts as success. A null or empty reply,
         * an error reply, or an exception while reporting success all lead to the same failure
         * call.
         */
        protected void showResult(String resp) {
            if (resp != null && !resp.isEmpty()) {
                try {
                    if (!resp.contains("error")) {
                        com.c.a_2 toast = new com.c.a_2(ActivityChatDetails.this);
                        toast.a("تم تحديث صورة الغرفة");
                        toast.a(18.0F);
                        toast.a(Color.WHITE);
                        toast.a(R.drawable.ic_success, "left");
                        toast.b(Color.WHITE);
                        toast.c(R.drawable.success_message_background);
                        toast.d(1);
                        toast.a(81, 0, 0);
                        toast.b("cambriai.ttf");
                        toast.a();
                    } else {
                        com.c.b.a(ActivityChatDetails.this, "اعد المحاولة لاحقا");
                    }
                } catch (Exception e) {
                    com.c.b.a(ActivityChatDetails.this, "اعد المحاولة لاحقا");
                }
            } else {
                com.c.b.a(ActivityChatDetails.this, "اعد المحاولة لاحقا");
            }
        }
    }


}
