package info.teldano.android.nawrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appeaser.sublimenavigationviewlibrary.OnNavigationMenuEventListener;
import com.appeaser.sublimenavigationviewlibrary.SublimeBaseMenuItem;
import com.appeaser.sublimenavigationviewlibrary.SublimeNavigationView;
import com.appeaser.sublimenavigationviewlibrary.SublimeMenu;
import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;

import info.teldano.R;
import info.teldano.android.AvatarLoader;
import info.teldano.android.CrashHandler;
import info.teldano.android.MediaItem;
import info.teldano.android.NotificationHelper;
import info.teldano.android.RosterItem;
import info.teldano.android.StoragePaths;
import info.teldano.android.Chats.ActivityChatDetails;
import info.teldano.android.Chats.ImageUtils;
import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.MemberAdapter.RosterFragment;
import info.teldano.android.MemberAdapter.chatlist.ChatsFragment;
import info.teldano.android.MemberAdapter.chatlist.Contact;
import info.teldano.android.MemberAdapter.chatlist.ContactListAdapter;
import info.teldano.android.adapters.UnreadChatsAdapter;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.listeners.MucParticipantListener;
import info.teldano.android.room.RoomsFragment;
import info.teldano.android.talk.AppGlobals;
import info.teldano.android.talk.MeloDyTalkApp;
import info.teldano.android.vrvbnm.img;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MainActivity extends android.support.v7.app.AppCompatActivity {
    public static String placeholderText = "z";
    public static boolean searchOpen;
    public static SharedPreferences chatPreferences;
    public static final String TAG = "MainActivity";
    private static MenuItem statusMenuItem;
    private static ProgressBar progressBar;
    private static String currentMode;
    SearchView searchView = null;
    private MeloDyTalkApp app;
    SublimeNavigationView navigationView;
    TextView nameView;
    img avatarView;
    DrawerLayout drawerLayout;
    SublimeMenu savedMenuState1;
    SublimeMenu savedMenuState2;
    private static CoordinatorLayout snackbarLayout;
    private static Toolbar toolbar;
    private String currentRoomJid = "";
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MelodyService melodyService;
    private SharedPreferences settings;
    private SuperActivityToast snackbar;
    private String selectedJid = "";

    private int[] emojiIcons = {R.drawable.emoji_people2, R.drawable.emoji_people2, R.drawable.emoji_people2};
    final String menuStateKey1 = "ss.key.menu.1";
    final String menuStateKey2 = "ss.key.menu.2";
    private boolean menuLoaded = false;

    /**
     * Adds a roster entry from the dialog. An empty jid keeps the dialog open, and a name left
     * blank falls back to the jid.
     */
    public static void showAddUserDialog(final Activity context, final String jid) {
        final MelodyService service = MelodyService.getInstance();
        LayoutInflater li1 = context.getLayoutInflater();
        View dialogLayout = li1.inflate(R.layout.add_user_dialog, (ViewGroup) context.findViewById(R.id.bookmarks_dialog_linear));

        final EditText input = (EditText) dialogLayout.findViewById(R.id.userjid);
        input.setVisibility(View.VISIBLE);
        if (jid != null && jid.length() > 0) input.setText(jid);

        TextView title = (TextView) dialogLayout.findViewById(R.id.title);
        final EditText username = (EditText) dialogLayout.findViewById(R.id.username);
        // build alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(dialogLayout);
        Button positiveButton = (Button) dialogLayout.findViewById(R.id.positive_button);
        Button closeButton = (Button) dialogLayout.findViewById(R.id.close_button);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        title.setText("          اضافة صديق");
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = username.getText().toString();
                String userJid = input.getText().toString();
                if (userJid.length() <= 0) {
                    return;
                }

                // A bare username gets the fixed server host appended.
                if (!userJid.contains("@")) {
                    userJid += "@chat.example";
                }

                final String finalJid = userJid;
                final String finalName = ((name.length() > 0) ? name : userJid);
                // The dialog closes before the connection check, so without an authenticated
                // connection the entry is dropped without notice.
                dialog.cancel();

                if (!service.hasAuthenticatedConnection()) {
                    return;
                }


                service.postToUi(new Runnable() {
                    @Override
					public void run() {
						service.addRosterEntry(
								MelodyService.currentAccount, finalJid, finalName, "");

                        // A contact already known locally is updated in place. Otherwise a new
                        // member is added with subscription "none".
                        Member existingMember = AppGlobals.memberRegistry.getMember(finalJid);
                        if(existingMember != null) {
                            existingMember.jid = finalJid;
                            existingMember.presenceCode = 6;
                            existingMember.statusMessage = "اضافة جديدة";
                            AppGlobals.memberRegistry.updateMember(existingMember);
                        }else{
                            Member newMember=new Member();
                            newMember.jid = finalJid;
                            newMember.subscription = "none";
                            newMember.nickname = finalJid;
                            newMember.presenceCode = 6;
                            newMember.statusMessage = "";
                            AppGlobals.memberRegistry.addMember(newMember);
                        }
						//send data
						Bundle data = new Bundle();
						data.putString("jid", finalJid );
						AppGlobals.listeners.dispatch(266, "CONTACT_UPDATED", data, null);

					}
				});

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View dialog2) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private void setupViewPager(ViewPager viewPager) {
        MainPagerAdapter mPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        mPagerAdapter.addFragment(new NewsFragment(), "جديدنا");
        mPagerAdapter.addFragment(new RosterFragment(), "الاصدقاء");
        mPagerAdapter.addFragment(new ChatsFragment(), "الدردشات");
        mPagerAdapter.addFragment(new RoomsFragment(), "غرف الدردشة");
        viewPager.setAdapter(mPagerAdapter);
    }

    /**
     * Shown only after the activity has created its progress bar. It also marks the status icon
     * offline, because it is used for closed connections. A duration of -2 matches
     * Snackbar.LENGTH_INDEFINITE.
     */
    public static void showSnackbar(String data) {
        if (data == null) {
            data = "";
        }

        if (progressBar != null) {
            if (statusMenuItem != null) {
                statusMenuItem.setIcon(R.drawable.status_ofline);
            }
            progressBar.setVisibility(View.GONE);
            Snackbar snackbar = Snackbar
                    .make(snackbarLayout, data, Snackbar.LENGTH_INDEFINITE)
                    .setAction("موافق", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Snackbar.make(snackbarLayout, "ChatHost", Snackbar.LENGTH_SHORT)
                                    .show();
                        }
                    });
            snackbar.setActionTextColor(Color.RED);
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    public static String toDisplayName(String jid) {
        // Non-room jids, and room jids without a resource, give the part before '@'. An occupant
        // jid turns the conference host and slash into '_', so "lobby@conference.<host>/sam"
        // becomes "lobby_sam". jid must not be null.
        if (!jid.contains("conference")) {
            return jid.split("\\@")[0];
        } else if (jid.contains("conference") &&
                StringUtils.parseResource(jid) == "") {
            return jid.split("\\@")[0];
        }
        return jid.replaceAll("@conference.chat.example/", "_");
    }

    /**
     * Sums the unread counts of all contacts. For counts 3, 0 and 2 this returns "(5)".
     */
    public static String getUnreadLabel() {
        int unreadMessagesCount = 0;
        for (Contact contact : AppGlobals.contactStore.contactList) {
            if (contact.unreadCount > 0) {
                unreadMessagesCount += contact.unreadCount;
            }
        }
        return "(" + unreadMessagesCount + ")";
    }

    /**
     * Same sum as getUnreadLabel, as a number. It iterates the shared contact list, which is why
     * the badge receiver catches ConcurrentModificationException.
     */
    public static int getUnreadCount() {
        int unreadMessagesCount = 0;
        for (Contact contact : AppGlobals.contactStore.contactList) {
            if (contact.unreadCount > 0) unreadMessagesCount += contact.unreadCount;
        }
        return unreadMessagesCount;
    }

    public static void showProgress() {
        if (progressBar != null) {
            try {
                progressBar.setVisibility(View.VISIBLE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors the icon logic in onCreateOptionsMenu, and the two must be kept in step. A mode
     * outside the five listed values leaves the icon unchanged. It does nothing until the options
     * menu has set statusMenuItem.
     */
    public static void updateStatusIcon() {
        MelodyService melodyService = MelodyService.getInstance();
        if (statusMenuItem != null && progressBar != null) {
            if (melodyService.hasAuthenticatedConnection()) {
                SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(melodyService);
                currentMode = save.getString("currentMode", "available");
                String nowStatus = save.getString("currentStatus", null);
                melodyService.setReconnectMessage(nowStatus);

                melodyService.sendBroadcast(new Intent("info.teldano.android.UPDATE"));
                if (currentMode.equals("available")) {
                    statusMenuItem.setIcon(R.drawable.status_online);
                } else if (currentMode.equals("chat")) {
                    statusMenuItem.setIcon(R.drawable.status_chat);
                } else if (currentMode.equals("away")) {
                    statusMenuItem.setIcon(R.drawable.status_away);
                } else if (currentMode.equals("xa")) {
                    statusMenuItem.setIcon(R.drawable.status_xa);
                } else if (currentMode.equals("dnd")) {
                    statusMenuItem.setIcon(R.drawable.status_dnd);
                }
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                statusMenuItem.setIcon(R.drawable.status_ofline);
            }
        }
    }


    private void refreshNavigationMenu() {
        nameView = (TextView) navigationView.getHeaderView().findViewById(R.id.tvNamePlate);

        SublimeMenu menux = navigationView.getMenu();

        if (settings.getBoolean("hideOffline", false)) {
            menux.getMenuItem(R.id.switch_item_ofline_user).setChecked(true);
        } else {
            menux.getMenuItem(R.id.switch_item_ofline_user).setChecked(false);
        }

        if (settings.getBoolean("zngarmsg", false)) {
            menux.getMenuItem(R.id.switch_item_zngar).setChecked(true);
        } else {
            menux.getMenuItem(R.id.switch_item_zngar).setChecked(false);
        }

        if (settings.getBoolean("statusawayq", false)) {
            menux.getMenuItem(R.id.switch_item_status_away).setChecked(true);
        } else {
            menux.getMenuItem(R.id.switch_item_status_away).setChecked(false);
        }


        // The switch is on for any stored mode other than manual. The stored name must be a
        // Roster.SubscriptionMode constant, or valueOf throws.
        if (Roster.SubscriptionMode.valueOf(settings.getString("SubscriptionMode",
                Roster.SubscriptionMode.manual.name())).name().contains(Roster.SubscriptionMode.manual.name())) {
            menux.getMenuItem(R.id.switch_item_nut_roster).setChecked(false);
        } else {
            menux.getMenuItem(R.id.switch_item_nut_roster).setChecked(true);
        }

        if (settings.getBoolean("nutmsgz", false)) {
            menux.getMenuItem(R.id.switch_item_nut_msg).setChecked(true);
        } else {
            menux.getMenuItem(R.id.switch_item_nut_msg).setChecked(false);
        }

        SublimeMenu menu = navigationView.getMenu();

        // This switch is the inverse of the preference: it is on when avatars are not loaded. The
        // handler in onCreate keeps that inversion by saving false when checked.
        if (settings.getBoolean("LoadAvatar", true)) {
            menu.getMenuItem(R.id.switch_item_loadavater).setChecked(false);
        } else {
            menu.getMenuItem(R.id.switch_item_loadavater).setChecked(true);
        }


        if (settings.getBoolean("hideVersion", false)) {
            menu.getMenuItem(R.id.checkbox_item_hidvirseon).setChecked(true);

        } else {
            menu.getMenuItem(R.id.checkbox_item_hidvirseon).setChecked(false);
        }

        // The notification setting also enables or disables the vibration and sound items,
        // matching the drawer handler in onCreate.
        if (settings.getBoolean("notifion", true)) {
            menu.getMenuItem(R.id.checkbox_item_notive).setChecked(true);
            menu.getMenuItem(R.id.checkbox_item_notive2).setEnabled(true);
            menux.getMenuItem(R.id.checkbox_item_sunde).setEnabled(true);
        } else {
            menu.getMenuItem(R.id.checkbox_item_notive).setChecked(false);
            menu.getMenuItem(R.id.checkbox_item_notive2).setEnabled(false);
            menux.getMenuItem(R.id.checkbox_item_sunde).setEnabled(false);
        }


        if (settings.getBoolean("vibrationModet", true)) {
            menu.getMenuItem(R.id.checkbox_item_notive2).setChecked(true);
        } else {
            menu.getMenuItem(R.id.checkbox_item_notive2).setChecked(false);
        }
        menu.getMenuItem(R.id.text_with_badge_item_1).setBadgeText("5");

        String chatCountLabel = getChatCountLabel();
        SpannableStringBuilder biggerText = new SpannableStringBuilder();
        SpannableString unreadLabel = new SpannableString(getUnreadLabel());
        unreadLabel.setSpan(new ForegroundColorSpan(android.graphics.Color.RED), 0, getUnreadLabel().length(), 0);
        biggerText.append(unreadLabel);

        try {
            menu.getMenuItem(R.id.text_with_badge_item_1).setBadgeText(biggerText);
            menu.getMenuItem(R.id.text_with_badge_item_1).setHint(chatCountLabel);

        } catch (Exception e) {
        }


        nameView.setText(getCurrentJid().replace("@chathost.example", "%"));
        // The cache file is named after the jid with '/' replaced by '%', so a resource part does
        // not create a subdirectory.
        String imgLoadPath = StoragePaths.imageCacheDir + "/" + getCurrentJid().replace("/", "%");
        File imageFile = new File(imgLoadPath);
        if (imageFile.exists()) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;

            Bitmap bitmap;
            // Two-pass decode. The first pass reads only the dimensions, so the sample size can be
            // chosen against the screen before any pixels are loaded.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgLoadPath, options);
            options.inSampleSize = ImageUtils.calculatePowerOfTwoSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(imgLoadPath, options);

            if (bitmap != null) {
                avatarView.setImageBitmap(bitmap);
            }
        } else {
            // Without a cached file, the avatar is fetched for the same jid instead.
            AvatarLoader.loadAvatar(this,getCurrentJid(),avatarView);
        }


        // Defaults to true when the key has never been saved. Keep this default in step with the
        // drawer handler in onCreate.
        if (settings.getBoolean("soundDisabled", true)) {
            menux.getMenuItem(R.id.checkbox_item_sunde).setChecked(true);
            menux.getMenuItem(R.id.checkbox_item_sunde).setIcon(R.drawable.ic_menu_sound_on);
        } else {
            menux.getMenuItem(R.id.checkbox_item_sunde).setChecked(false);
            menux.getMenuItem(R.id.checkbox_item_sunde).setIcon(R.drawable.ic_menu_sound_off);
        }
    }

    /**
     * Counts contacts with any unread messages rather than summing them. For counts 3, 0 and 2
     * this gives 2 after the label prefix.
     */
    public String getChatCountLabel() {
        int unreadMessagesCount = 0;
        for (Contact contact : AppGlobals.contactStore.contactList) {
            if (contact.unreadCount > 0) {
                unreadMessagesCount++;
            }
        }
        return "دردشة/" + unreadMessagesCount;
    }

    @Override
    public void onBackPressed() {
        // The first back press with search open only hides the search header. The next one leaves.
        if (searchOpen) {
            searchOpen = false;
            ContactListAdapter.headerLayout.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MeloDyTalkApp) getApplication();
        // Installed before anything else, so that crashes during setup are also handled. It
        // replaces the default handler for every thread in the process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        chatPreferences = getSharedPreferences("com.MeloDyTalk.chatr", 0);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(menuStateKey1)) {
                savedMenuState1 = savedInstanceState.getParcelable(menuStateKey1);
            }
            if (savedInstanceState.containsKey(menuStateKey2)) {
                savedMenuState2 = savedInstanceState.getParcelable(menuStateKey2);
            }
        }

        startService(new Intent(this, MelodyService.class));
        melodyService = MelodyService.getInstance();
        settings = PreferenceManager
                .getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_main);
        // The progress bar, toolbar and snackbar layout are held in static fields so the static
        // helpers can reach them. Those helpers do nothing until onCreate has set them.
        progressBar = (ProgressBar) findViewById(R.id.progressBar1x1);
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFF96332,
                PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.GONE);

        snackbarLayout = (CoordinatorLayout) findViewById(R.id.snackbarPosition);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerLayout = (DrawerLayout) (findViewById(R.id.drawer_layoutx));
        drawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));
        viewPager = (ViewPager) findViewById(R.id.viewpagerx);
        setupViewPager(viewPager);
        // All four pages are built at once: the search reads the contacts' and the rooms' adapters.
        viewPager.setOffscreenPageLimit(3);
        tabLayout = (TabLayout) findViewById(R.id.tabsx);
        // Page indices follow the order in setupViewPager, so 1 opens on RosterFragment.
        viewPager.setCurrentItem(1);

        tabLayout.setSelectedTabIndicatorHeight(3);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(0xFFFFFCFA);

        File tableFile = new File(StoragePaths.smileDir + "/default/table.xml");
        File icondefFile = new File(StoragePaths.smileDir + "/default/icondef.xml");
        // Assets are copied only when both descriptor files are missing. If either one exists,
        // nothing is copied.
        if (!tableFile.exists() && !icondefFile.exists()) {
            new EmotionCopyTask().execute();
        }


        navigationView = (SublimeNavigationView) findViewById(R.id.navigation_view);
        avatarView = (img) navigationView.getHeaderView().findViewById(R.id.userxnav);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ProfailActivity.class);
                startActivity(intent);
            }
        });
        nameView = (TextView) navigationView.getHeaderView().findViewById(R.id.tvNamePlate);


        navigationView.setNavigationMenuEventListener(new OnNavigationMenuEventListener() {
            @Override
            public boolean onNavigationMenuEvent(OnNavigationMenuEventListener.Event event,
                    SublimeBaseMenuItem menuItem) {

                SublimeMenu menu = navigationView.getMenu();
                Intent intent;
                switch (menuItem.getItemId()) {
                    case R.id.text_with_badge_item_1: {
                        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("رسائل غير مقروءة");
                        final UnreadChatsAdapter adapter = new UnreadChatsAdapter(MainActivity.this);
                        final DialogInterface.OnClickListener openChat = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each item's status message holds the jid to open.
                                String model = ((RosterItem) adapter.getItem(which)).getStatusMessage();
                                Intent chatIntent;

                                // A room jid without a resource that has no pending join is not
                                // opened. A snackbar offers to join instead, and selectedJid
                                // carries the room to action 1.
                                if (model.contains("conference") && StringUtils.parseResource(model) == "") {

                                    if (!melodyService.getPendingJoins(MelodyService.currentAccount).containsKey(model)) {
                                        selectedJid = model;
                                        snackbar = SuperActivityToast.create(MainActivity.this, new Style(), Style.TYPE_BUTTON);
                                        snackbar.a(R.drawable.icon_msg).b(Color.WHITE)
                                                .a("good_tag_name", 1, snackbarActionListener)
                                                .a("الانضمام للغرفة!")
                                                .a(R.drawable.ic_undo).b(Color.BLUE)
                                                .b("انت غير متصل بالغرفة بعد")
                                                .c(2750).e(2)
                                                .setColor(PaletteUtils.getSolidColor("F44336"))
                                                .f(3)
                                                .n();
                                        return;
                                    } else {
                                        chatIntent = new Intent(MainActivity.this, ActivityChatDetails.class);
                                    }
                                } else {
                                    chatIntent = new Intent(MainActivity.this, ActivityChatDetails.class);
                                }
                                chatIntent.putExtra("account", MelodyService.currentAccount);
                                chatIntent.putExtra("jid", model);
                                MainActivity.this.startActivity(chatIntent);
                            }
                        };

                        builder.setAdapter(adapter, openChat);
                        final android.support.v7.app.AlertDialog dialog = builder.create();
                        dialog.show();
                        return true;
                    }
                    case R.id.switch_item_loadavater:
                        if (menuItem.isChecked()) {
                            melodyService.saveSetting("LoadAvatar", false);
                            Bundle data = new Bundle();
                            data.putString("jid", "11");
                            AppGlobals.listeners.dispatch(266, "", data, null);
                        } else {
                            melodyService.saveSetting("LoadAvatar", true);
                            Bundle data = new Bundle();
                            data.putString("jid", "11");
                            AppGlobals.listeners.dispatch(266, "", data, null);
                        }
                        return true;
                    case R.id.itme_disco:
                        intent = new Intent(MainActivity.this, SDiscovery.class);
                        startActivity(intent);
                        return true;
                    case R.id.checkbox_item_hidvirseon:
                        if (menuItem.isChecked()) {
                            melodyService.saveSetting("hideVersion", true);
                        } else {
                            melodyService.saveSetting("hideVersion", false);
                        }
                        return true;

                    case R.id.switch_item_ofline_user:
                        if (!menuItem.isChecked()) {
                            melodyService.saveSetting("hideOffline", false);
                            Bundle data = new Bundle();
                            data.putString("jid", "");
                            AppGlobals.listeners.dispatch(266, "", data, null);
                        } else {
                            melodyService.saveSetting("hideOffline", true);
                            Bundle data = new Bundle();
                            data.putString("jid", "");
                            AppGlobals.listeners.dispatch(266, "", data, null);
                        }
                        return true;

                    case R.id.itme_accunts:
                        //إدارة الحسابات
                        Intent accountsIntent = new Intent(MainActivity.this, rxsem.class);
                        startActivity(accountsIntent);
                        MainActivity.this.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                        return true;

                    case R.id.switch_item_zngar:
                        if (!menuItem.isChecked()) {
                            melodyService.saveSetting("zngarmsg", false);

                        } else {
                            melodyService.saveSetting("zngarmsg", true);

                        }
                        return true;

                    case R.id.switch_item_status_away:
                        if (!menuItem.isChecked()) {
                            melodyService.saveSetting("statusawayq", false);

                        } else {
                            melodyService.saveSetting("statusawayq", true);

                        }
                        return true;

                    // The menu icon follows the saved value, matching refreshNavigationMenu.
                    case R.id.checkbox_item_sunde:
                        if (menuItem.isChecked()) {
                            melodyService.saveSetting("soundDisabled", true);
                            menu.getMenuItem(R.id.checkbox_item_sunde).setIcon(R.drawable.ic_menu_sound_on);
                        } else {
                            melodyService.saveSetting("soundDisabled", false);
                            menu.getMenuItem(R.id.checkbox_item_sunde).setIcon(R.drawable.ic_menu_sound_off);
                        }
                        return true;

                    case R.id.checkbox_item_notive2:
                        if (menuItem.isChecked()) {
                            melodyService.saveSetting("vibrationModet", true);
                        } else {
                            melodyService.saveSetting("vibrationModet", false);
                        }
                        return true;

                    case R.id.checkbox_item_notive:
                        if (menuItem.isChecked()) {
                            melodyService.saveSetting("notifion", true);
                            menu.getMenuItem(R.id.checkbox_item_notive2).setEnabled(true);
                            menu.getMenuItem(R.id.checkbox_item_sunde).setEnabled(true);
                        } else {
                            melodyService.saveSetting("notifion", false);
                            menu.getMenuItem(R.id.checkbox_item_notive2).setEnabled(false);
                            menu.getMenuItem(R.id.checkbox_item_sunde).setEnabled(false);
                        }
                        return true;

                    // Checked rejects all subscription requests, while unchecked sets them back to
                    // manual. The live roster is changed only when one exists, otherwise the
                    // choice is only saved.
                    case R.id.switch_item_nut_roster:
                        Roster roster;
                        if (!menuItem.isChecked()) {
                            melodyService.saveSetting("SubscriptionMode", Roster.SubscriptionMode.manual.name());
                            roster = melodyService.getRoster(MelodyService.currentAccount);
                            if (roster != null)
                                roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
                        } else {
                            melodyService.saveSetting("SubscriptionMode", Roster.SubscriptionMode.reject_all.name());
                            roster = melodyService.getRoster(MelodyService.currentAccount);
                            if (roster != null)
                                roster.setSubscriptionMode(Roster.SubscriptionMode.reject_all);
                        }
                        return true;

                    case R.id.switch_item_nut_msg:
                        if (!menuItem.isChecked()) {
                            melodyService.saveSetting("nutmsgz", false);
                        } else {
                            melodyService.saveSetting("nutmsgz", true);
                        }
                        return true;

                    case R.id.itme_help:
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "مرحبا انا استخدم برنامج الدردشة " + "\n" +
                                "يمكنك تحميله وتجربته بنفسك ماذا تنتظر!" + "\n" +
                                "http://chathost.example");
                        startActivity(Intent.createChooser(shareIntent, "مشاركة التطبيق "));
                        return true;

                    case R.id.itme_setting:
                        startActivityForResult(new Intent(MainActivity.this, Preferences.class), 10);
                        return true;

                    // The optional history delete and service stop run before System.exit(0),
                    // which ends the process, so the return is never reached.
                    case R.id.itme_exit:
                        if (settings.getBoolean("DeleteHistory", false)) {
							getContentResolver().delete(MelodyProvider.messageUri, null, null);
                        }
                        NotificationHelper.cancelAllNotifications(MainActivity.this);
                        MainActivity.this.stopService(new Intent(MainActivity.this, MelodyService.class));
                        MainActivity.this.finish();
                        System.exit(0);
                        return true;

                    case R.id.text_item_reg_pass:
                        intent = new Intent(MainActivity.this, DataFormActivity.class);
                        intent.putExtra("account", MelodyService.currentAccount);
                        intent.putExtra("comndx", true);
                        intent.putExtra("jid", "chat.example");
                        intent.putExtra("name", "تغير كلمة المرور");
                        intent.putExtra("node", "http://jabber.org/protocol/admin#repassword");
                        startActivity(intent);
                        return true;

                    default:
                        return false;
                }
            }
        });
        android.support.v7.app.ActionBarDrawerToggle mDrawerToggle;
        // Menu switches, badges, the name and the avatar are re-read from settings each time this
        // callback runs.
        mDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                refreshNavigationMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        drawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        // Fills the drawer once, so it reflects settings before any toggle callback fires.
        refreshNavigationMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_toolbar2, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_searchv).getActionView();
        // Stored statically so updateStatusIcon and showSnackbar can change the icon later.
        statusMenuItem = menu.findItem(R.id.statuszx);

        if (melodyService.hasAuthenticatedConnection()) {
            SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(melodyService);
            currentMode = save.getString("currentMode", "available");
            String nowStatus = save.getString("currentStatus", null);
            melodyService.setReconnectMessage(nowStatus);

            melodyService.sendBroadcast(new Intent("info.teldano.android.UPDATE"));
            if (currentMode.equals("available")) {
                statusMenuItem.setIcon(R.drawable.status_online);
            } else if (currentMode.equals("chat")) {
                statusMenuItem.setIcon(R.drawable.status_chat);
            } else if (currentMode.equals("away")) {
                statusMenuItem.setIcon(R.drawable.status_away);
            } else if (currentMode.equals("xa")) {
                statusMenuItem.setIcon(R.drawable.status_xa);
            } else if (currentMode.equals("dnd")) {
                statusMenuItem.setIcon(R.drawable.status_dnd);
            }
            progressBar.setVisibility(View.GONE);
        } else {
            statusMenuItem.setIcon(R.drawable.status_ofline);
        }

        if (null != searchView) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    final String finalQuery = query;
                    melodyService.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            RosterFragment.adapter.getFilter().filter(finalQuery);
                            RoomsFragment.roomAdapter.getFilter().filter(finalQuery);
                        }
                    });
                    return true;
                }
            });

        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {

            case R.id.add:
                showAddUserDialog(MainActivity.this, null);
                return true;
            case R.id.add_room:
                RoomDialogs.showAddRoomDialog(MainActivity.this, null, null);
                return true;

            case R.id.accounts:
                startActivity(new Intent(this, rxsem.class));
                this.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                return true;

            case R.id.mProfile:
                // The profile cannot be opened while ProfailActivity.saveState is non-zero.
                if (ProfailActivity.saveState == 0) {
                    intent = new Intent(this, ProfailActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "عملية تحديث الفيزا كارت جارية حاليا حاول لاحقا", Toast.LENGTH_LONG).show();
                }
                return true;


            case R.id.disco:
                intent = new Intent(this, SDiscovery.class);
                startActivity(intent);
                return true;

            case R.id.prefs:
                startActivityForResult(new Intent(MainActivity.this, Preferences.class), 10);
                return true;

            // Same exit sequence as the drawer's exit item. Keep the two in step.
            case R.id.exit:
                if (settings.getBoolean("DeleteHistory", false)) {
					getContentResolver().delete(MelodyProvider.messageUri, null, null);
                }

                NotificationHelper.cancelAllNotifications(this);
                this.stopService(new Intent(this, MelodyService.class));
                finish();
                System.exit(0);
                return true;

            case R.id.statuszx:
                // When offline, the dialog offers to connect all accounts. When online, it offers
                // to disconnect all.
                if (!melodyService.hasAuthenticatedConnection()) {
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                            MainActivity.this);
                    View layout = getLayoutInflater().inflate(R.layout.alertdialog_custom_view, null);
                    dialogBuilder.setView(layout);
                    final android.support.v7.app.AlertDialog dialog = dialogBuilder.create();

                    Button positiveButton = (Button) layout
                            .findViewById(R.id.positive_button);
                    Button closeButton = (Button) layout
                            .findViewById(R.id.close_button);

                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.cancel();
                            melodyService.connectAllAccounts();
                        }
                    });

                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View dialog2) {
                            dialog.cancel();
                        }
                    });

                    dialog.show();
                } else {
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                            MainActivity.this);
                    View layout = getLayoutInflater().inflate(R.layout.alertdialog_custom_cancel, null);
                    dialogBuilder.setView(layout);
                    final android.support.v7.app.AlertDialog dialog = dialogBuilder.create();

                    Button positiveButton = (Button) layout
                            .findViewById(R.id.positive_button);
                    Button closeButton = (Button) layout
                            .findViewById(R.id.close_button);

                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.cancel();
                            melodyService.disconnectAll();
                            // The icon is set offline immediately rather than waiting for a status
                            // broadcast.
                            statusMenuItem
                                    .setIcon(R.drawable.status_ofline);

                        }
                    });

                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View dialog2) {
                            dialog.cancel();

                        }
                    });

                    dialog.show();
                }
                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                return false;
        }

    }

    private BroadcastReceiver connectionClosedReceiver;
    private BroadcastReceiver incomingCallReceiver;
    private BroadcastReceiver errorReceiver;
    private BroadcastReceiver updateReceiver;

    /**
     * Must stay paired with the registrations in onResume, because unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(connectionClosedReceiver);
        unregisterReceiver(incomingCallReceiver);
        unregisterReceiver(errorReceiver);
        unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a suspension, the user's own presence is re-sent with its current status and mode.
        if (melodyService.suspended) {
            melodyService.suspended = false;
            final Presence ownPresence = melodyService.ownPresence;
            melodyService.broadcastPresence(ownPresence.getStatus(), ownPresence.getMode().name(), 0);
        }


        int toolbarColor = settings.getInt("tollb_arcolorqwds", 268177683);
        int tabsColor = settings.getInt("taplyot_arcolorqwsz", 268177683);
        int statusBarColor = settings.getInt("tollb_timeqwua", 0xFF950C29);

        toolbar.setBackgroundColor(toolbarColor);
        tabLayout.setBackgroundColor(tabsColor);

        int textColor = settings.getInt("tollb_textqw", 0xFFFFFFFF);
        toolbar.setTitleTextColor(textColor);
        tabLayout.setTabTextColors(ColorStateList.valueOf(textColor));

        // setStatusBarColor needs API 21. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for the
        // window to paint the status bar at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        }

        // Receivers are rebuilt on every resume, so the fields always hold the instances that
        // onPause unregisters.
        errorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Error broadcasts must carry extras, or getExtras() returns null here.
                Snackbar.make(snackbarLayout, intent.getExtras().getString("error"), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        };

        connectionClosedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showSnackbar(intent.getStringExtra("msg"));
            }
        };

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                melodyService = MelodyService.getInstance();

                try {
                    // Clears the launcher badge when the sum drops to zero.
                    if (getUnreadCount() > 0) {
                        me.leolin.shortcutbadger.ShortcutBadger.applyCount(MainActivity.this, getUnreadCount());
                    } else {
                        me.leolin.shortcutbadger.ShortcutBadger.removeCount(MainActivity.this);
                    }

                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }

            }
        };
        incomingCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        // updateReceiver is registered once per action. The single unregister in onPause removes
        // all three registrations.
        registerReceiver(updateReceiver, new IntentFilter("info.teldano.android.UPDATE"));
        registerReceiver(updateReceiver, new IntentFilter("info.teldano.android.NEW_MESSAGE"));
        registerReceiver(updateReceiver, new IntentFilter("info.teldano.android.PRESENCE_CHANGED"));
        registerReceiver(errorReceiver, new IntentFilter("info.teldano.android.ERROR"));
        registerReceiver(connectionClosedReceiver, new IntentFilter(
                "info.teldano.android.CONNECTION_CLOSED"));
        registerReceiver(incomingCallReceiver, new IntentFilter(
                "info.teldano.android.INCOMING_CALL"));

        melodyService = MelodyService.getInstance();
        melodyService.setSelfLabel("me");

        if (melodyService != null) {
            melodyService.resetState();
        }

        // Sends the same dispatch as a contact add, but with an empty jid.
        updateStatusIcon();
        Bundle data = new Bundle();
        data.putString("jid", "");
        AppGlobals.listeners.dispatch(266, "CONTACT_UPDATED", data, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Either state may be null if it was never restored.
        outState.putParcelable(menuStateKey1, savedMenuState1);
        outState.putParcelable(menuStateKey2, savedMenuState2);
    }

    public String getCurrentJid() {

        // Any account string longer than 3 characters is treated as set. Otherwise the first
        // enabled account row from the provider is used, and "" is returned when there is none.
        if (MelodyService.currentAccount.length() > 3) {
            return MelodyService.currentAccount;

        }

        Cursor cursor = getContentResolver().query(MelodyProvider.accountUri, null, "enabled = '1'", null, null);
        String selectedAccount = "";
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int columnIndex = cursor
                    .getColumnIndex("jid");
            selectedAccount = cursor.getString(columnIndex).trim();

        }
        if (cursor != null)
            cursor.close();
        return selectedAccount;
    }

    /**
     * Action ids are the numbers passed with "good_tag_name" when each snackbar is built. 1 joins
     * selectedJid with its stored nick and password, 2 asks for a new nickname and rejoins
     * currentRoomJid, and 3 reconnects all accounts.
     */
    private final SuperActivityToast.OnButtonClickListener snackbarActionListener = new SuperActivityToast.OnButtonClickListener() {
        @Override
        public void onClick(View snackView, int actionId) {
            if (actionId == 1) {

                SharedPreferences settings = getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                // The default nick is the local part of the current account. It is replaced by the
                // "nick_<room>" and "password_<room>" values from the chat preferences when
                // matching keys exist.
                String nick = toDisplayName(MelodyService.currentAccount);
                String password = "";
                Map<String, ?> keys = settings.getAll();
                // Keys are matched with contains, but the value is always read from the exact
                // "nick_"/"password_" key, falling back to "".
                for (String key : keys.keySet()) {
                    if (key.contains("nick_" + selectedJid)) {
                        nick = settings.getString("nick_" + selectedJid, "");
                    }
                    if (key.contains("password_" + selectedJid)) {
                        password = settings.getString("password_" + selectedJid, "");
                    }
                }
                JoinRoomTask joinRoom = new JoinRoomTask(selectedJid, nick, password);
                joinRoom.execute();
            } else if (actionId == 2) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        MainActivity.this);
                LayoutInflater li = getLayoutInflater();

                View layout = li.inflate(R.layout.add_room_dialog,
                        (ViewGroup) findViewById(R.id.bookmarks_dialog_linear));
                final EditText input = (EditText) layout.findViewById(R.id.pass);
                final EditText roomName = (EditText) layout.findViewById(R.id.room_name);
                final EditText nickname = (EditText) layout.findViewById(R.id.nick_name);
                TextView title = (TextView) layout.findViewById(R.id.title);
                final CheckBox autoJoin = (CheckBox) layout.findViewById(R.id.auto_join);
                title.setText("            اعادة الدخول للغرفة");
                nickname.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                Button positiveButton = (Button) layout.findViewById(R.id.positive_button);
                Button closeButton = (Button) layout.findViewById(R.id.close_button);
                dialogBuilder.setView(layout);
                final AlertDialog dialog = dialogBuilder.create();
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                input.setVisibility(View.GONE);
                autoJoin.setVisibility(View.GONE);
                roomName.setVisibility(View.GONE);

                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // An empty nickname keeps the dialog open with an error. The input is
                        // capped at 100 characters by the filter set above.
                        if (nickname.getText().toString().length() < 1) {
                            nickname.setError("ادخلت اسم خاطئ");
                            nickname.setHintTextColor(Color.parseColor("#110F10"));
                        } else {
                            dialog.cancel();
                            JoinRoomTask rejoinTask = new JoinRoomTask(
                                    currentRoomJid, nickname
                                    .getText().toString(),
                                    "");
                            rejoinTask.execute();
                            SharedPreferences conferences = getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                            Map<String, ?> keys = conferences.getAll();
                            for (String key : keys.keySet()) {
                                // The new nick is saved only for a room that already has a
                                // "room_<jid>" key. Rooms without one are rejoined but nothing is
                                // stored.
                                if (key.contains("room_" + currentRoomJid)) {
                                    SharedPreferences.Editor prefsPrivateEditor = conferences.edit();
                                    prefsPrivateEditor.putString(
                                            "nick_" + currentRoomJid,
                                            nickname.getText().toString());
                                    prefsPrivateEditor.apply();

                                }
                            }
                        }
                    }

                });
                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View dialog2) {
                        dialog.cancel();

                    }

                });

                dialog.show();

            } else if (actionId == 3) {
                melodyService.connectAllAccounts();
            }
        }
    };

    /**
     * Joins roomJid on the current account off the UI thread. On success it opens the chat; on
     * failure it shows a snackbar whose action retries or reconnects.
     */
    public class JoinRoomTask extends AsyncTask<Void, Void, String> {
        private String roomJid;
        private String nickname = "";
        private String roomPassword;

        public JoinRoomTask(String roomJid, String nickname, String password) {
            this.roomJid = roomJid;
            this.nickname = nickname;
            this.roomPassword = password;

        }

        @Override
        protected void onPreExecute() {
            // The same snackbar field is also used by the drawer's join offer. onPostExecute
            // acts on whichever instance was stored last.
            snackbar = SuperActivityToast.create(MainActivity.this, new Style(), Style.TYPE_PROGRESS_CIRCLE);
            snackbar.a(R.drawable.icon_msg).b(Color.WHITE).b("جاري الأنضمام للغرفة..")
                    .c(8500).e(2)
                    .setColor(PaletteUtils.getSolidColor("9E9E9E"))
                    .f(4)
                    .n();


        }

        @Override
        protected String doInBackground(Void... params) {
            String account = MelodyService.currentAccount;
            XMPPConnection connection = melodyService.getConnection(account);
            // This exact text is what onPostExecute matches to offer a reconnect.
            if (connection == null) return "لست متصل بالبرنامج حاليا";

            // Drops every entry for this room before the new MultiUserChat is stored below,
            // so the map never keeps the old instance next to the new one.
            while (melodyService.getMucRooms(account).containsKey(roomJid)) {
                melodyService.getMucRooms(account).remove(roomJid);
            }

            DiscussionHistory history = new DiscussionHistory();
			// Zero stanzas asks the room to replay no history on join.
			history.setMaxStanzas(0);

			MultiUserChat muc = new MultiUserChat(connection, roomJid);
			MucParticipantListener participantListener = new MucParticipantListener(
					account, roomJid);
			muc.addParticipantStatusListener(participantListener);
			muc.addParticipantListener(participantListener);

			melodyService.getMucRooms(account).put(roomJid, muc);

			Presence presence = new Presence(Presence.Type.available);
			presence.setStatus(settings.getString("currentStatus", ""));
			// The stored currentMode must be the name of a Presence.Mode constant, since valueOf
			// throws for any other text and this line sits outside the try.
			presence.setMode(Presence.Mode.valueOf(settings.getString("currentMode", "available")));

            try {
                // Waits at most 10000 ms for the join. The presence sent carries the user's saved
                // status and mode.
                muc.join(nickname, roomPassword, history, 10000L);
                muc.changeAvailabilityStatus(presence.getStatus(), presence.getMode());
                // The pending entry is recorded only after a successful join, and only if none
                // exists, so an earlier entry's nick and password are kept. The room item click at
                // the drawer's unread list checks this map to open the chat or offer a join
                // first.
                if (!melodyService.getPendingJoins(account).containsKey(
                        roomJid)) {
                    MediaItem pending = new MediaItem(roomJid, nickname,
                            roomPassword);
                    melodyService.getPendingJoins(account).put(roomJid, pending);
                }
                return null;
            } catch (Exception e) {
                // Join failures are mapped to messages by a substring of the exception text
                // ("400", then "409", a taken nick). Any other failure returns the raw localized message,
                // or the exception itself when it has none.
                if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400")) {
                    return "اسمك غير صالح للدخول اعد الدخول باسم مختلف";
                }
                if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("409")) {
                    return "هذا الاسم موجود في الغرفة اعد الدخول باسم مختلف ";
                }

                return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            }

        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // Set before the error check, so that the re-enter dialog (action 2) rejoins the room
            // that just failed, not the one selected earlier.
            currentRoomJid = roomJid;
            if (snackbar != null) {
                snackbar.dismiss();
            }
            if (errorMessage != null) {
                // The offline case is recognised by matching the exact text that doInBackground
                // returns when there is no connection. If either string changes without the other,
                // the offline failure falls through to the re-enter snackbar (action 2) instead of
                // the connect snackbar (action 3).
                if (errorMessage.contains("لست متصل بالبرنامج حاليا")) {
                    SuperActivityToast.create(MainActivity.this,
                            new Style(), Style.TYPE_BUTTON)
                            .a(R.drawable.icon_msg).b(Color.WHITE)
                            .a("good_tag_name", 3, snackbarActionListener)
                            .a("الاتصال بالبرنامج").a(R.drawable.ic_undo)
                            .b(Color.BLUE).b(errorMessage)
                            .c(8500).e(2).setColor(PaletteUtils.getSolidColor("F44336"))
                            .f(3).n();
                    return;
                }

                SuperActivityToast.create(MainActivity.this,
                        new Style(), Style.TYPE_BUTTON)
                        .a(R.drawable.icon_msg).b(Color.WHITE)
                        .a("good_tag_name", 2, snackbarActionListener)
                        .a("إعادة الدخول").a(R.drawable.ic_undo)
                        .b(Color.BLUE).b(errorMessage)
                        .c(2750).e(2).setColor(PaletteUtils.getSolidColor("F44336"))
                        .f(3).n();
                return;
            }
            Intent i = new Intent(MainActivity.this, ActivityChatDetails.class);
            i.putExtra("account", MelodyService.currentAccount);
            i.putExtra("jid", roomJid);
            startActivity(i);

        }
    }


    /**
     * fragments and pageTitles share indices, so addFragment must always add to both.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {

        private final List<android.support.v4.app.Fragment> fragments = new ArrayList<android.support.v4.app.Fragment>();
        private final List<String> pageTitles = new ArrayList<String>();
        SparseArray<android.support.v4.app.Fragment> instantiatedFragments = new SparseArray<android.support.v4.app.Fragment>();

        public MainPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);

        }

        @Override
        public android.support.v4.app.Fragment getItem(int pos) {
            return fragments.get(pos);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) super.instantiateItem(container, position);
            // Records the fragment the superclass returned for each position it builds.
            instantiatedFragments.append(position, fragment);
            return fragment;
        }

        public void addFragment(android.support.v4.app.Fragment fragment, String title) {
            this.fragments.add(fragment);
            pageTitles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return pageTitles.get(pos);
        }
    }

    private class EmotionCopyTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return copyEmotionAssets(params);
        }

        /**
         * Copies every asset under "emotion" flat into the default smiley folder, overwriting
         * files with the same name. It always returns 0, and copy errors are swallowed.
         */
        protected Integer copyEmotionAssets(Integer... params) {

            final File directory = new File(StoragePaths.smileDir + "/default");
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();

			try {
				AssetManager am = getAssets();
				for (String fileName : am.list("emotion")) {
					InputStream is = am.open("emotion/" + fileName);
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					is.close();
					FileOutputStream fos = new FileOutputStream(StoragePaths.smileDir + "/default/"+fileName);
					fos.write(buffer);
					fos.close();

				}
			}catch (Exception e){

            }


            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            onCopyResult(result);
        }

        protected void onCopyResult(Integer result) {

        }


    }


}
