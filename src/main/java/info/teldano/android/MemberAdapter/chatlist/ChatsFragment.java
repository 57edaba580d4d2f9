/*
 * Shows the user's chats as a list over the shared contact store and handles what the user does
 * with them. Tapping a row opens its conversation, except that a room not yet joined first offers
 * a join toast. A long press opens a sheet to archive or delete the chat, and pulling down at the
 * top scans stored messages for chats not yet listed. JoinRoomTask joins a room and reports its
 * result through toasts whose buttons feed event codes back into snackCallback. The static
 * service, preferences, adapter and toast fields are set in onCreateView, and the rest of the
 * class assumes that has already run.
 */
package info.teldano.android.MemberAdapter.chatlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import com.melnykov.fab.FloatingActionButton;

import info.teldano.R;
import info.teldano.android.Chats.ActivityChatDetails;
import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.MemberAdapter.RosterFragment;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.MediaItem;
import info.teldano.android.StoragePaths;
import info.teldano.android.ChatMessage;
import info.teldano.android.NotificationHelper;
import info.teldano.android.listeners.MucParticipantListener;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.nawrs.ProfailActivity;
import info.teldano.android.nawrs.RoomDialogs;
import info.teldano.android.room.Room;
import info.teldano.android.talk.EventListener;
import info.teldano.android.talk.AppGlobals;
import info.teldano.android.xl.StampFormatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatsFragment extends Fragment implements

        SwipeRefreshLayout.OnRefreshListener, EventListener {
    public static String listMode = "n";
    /**
     * Shared adapter over AppGlobals.contactStore.contactList, rebuilt on every onCreateView.
     * Every refresh in this class reaches it as notifyDataSetChanged posted through
     * service.postToUi.
     */
    public static ContactListAdapter chatAdapter;
    Animation fab1ShowAnim, fabTextShowAnim, fab1HideAnim, fab2ShowAnim,
            fab2HideAnim, fab3ShowAnim, fab3HideAnim;
    CoordinatorLayout coordinatorLayout;
    /**
     * Set from MelodyService.getInstance() in onCreateView and again in the click handlers and
     * LoadChatsTask. getCurrentJid, onEvent and JoinRoomTask read it without a null check, so they
     * rely on onCreateView having run first.
     */
    private static MelodyService service;
    private static SharedPreferences preferences;
    /**
     * Holds the toast most recently built by the tap handler or by JoinRoomTask.onPreExecute.
     * showJoinResult dismisses it and then requires it to be non-null before building any result
     * toast.
     */
    private static SuperActivityToast snackBuilder;
    LinearLayout menuLayout1, menuLayout2, menuLayout3;
    FloatingActionButton mainFab, fab1, fab2, fab3;
    private ListView chatList;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set from the tapped row by both the click listener and the long-click listener before they
     * read its jid.
     */
    private Contact selectedChat;
    private TextView label1, label2, label3;
    private ArrayList<View> views = new ArrayList<>();
    /**
     * pendingJid is the room the user tapped but had not joined, and snackCallback's event 1 joins
     * it. currentJid is set by showJoinResult to the last room a join was tried for, and the
     * re-join dialog of event 2 reuses it.
     */
    private String currentJid = "", pendingJid = "",
            nickName = "", password = "";
    /**
     * True only while showFabMenu's margin shift is applied. Each hideFabMenu call is guarded by
     * this flag, so margins are subtracted exactly once for each addition.
     */
    private boolean menuExpanded = false;

    /**
     * Resolves the active account: MelodyService.currentAccount if it is longer than three
     * characters, otherwise the first enabled account row from the provider, otherwise null. For
     * example, an empty currentAccount makes it query the provider, and with no enabled rows it
     * returns null.
     */
    public static String getCurrentJid() {
        String jid;
        if (MelodyService.currentAccount.length() > 3)
            jid = MelodyService.currentAccount;
        else {
            // Only rows whose enabled column is '1' are candidates, and only the first one
            // returned is used.
            Cursor cursor = service.getContentResolver().query(MelodyProvider.accountUri,
                    null, "enabled = '1'", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The stored jid is trimmed so that surrounding whitespace does not end up in
                // later comparisons or intents.
                jid = cursor.getString(cursor.getColumnIndex("jid")).trim();
            } else
                jid = null;
            // The cursor is closed on both branches, whether or not a row was found.
            if (cursor != null)
                cursor.close();
        }
        return jid;
    }

    public static String getChatName(String jid) {
        if (!jid.contains("conference"))
            return jid.split("\\@")[0];
        else if (jid.contains("conference") && (StringUtils.parseResource(jid) == ""))
            return jid.split("\\@")[0];
        else
            return jid.replaceAll("@conference.chat.example/", "_");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The service and preferences are stored before any listener is attached, because the
        // handlers, onEvent and JoinRoomTask all read these statics.
        service = MelodyService.getInstance();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        chatAdapter = new ContactListAdapter(AppGlobals.contactStore.contactList, getActivity(), true, true);
        final View view = inflater.inflate(R.layout.chatsnew,null);
        chatList = (ListView) view.findViewById(R.id.users_chats);
        chatAdapter.notifyDataSetChanged();
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.snackbarCoordinatorLayout);
        chatList.setCacheColorHint(-58342);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // The fragment itself is the refresh listener, so a pull-down calls onRefresh, which runs
        // LoadChatsTask.
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorScheme(
                R.color.blue,
                R.color.blue2,
                R.color.blue3,
                R.color.blue3);
        chatList.setDividerHeight(1);
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent;
                selectedChat = (Contact) parent.getItemAtPosition(position);
                String jid = selectedChat.jid;
                Member contact;
                // A bare room jid (it contains "conference" and its resource equals "") opens only
                // if the current account's pending joins already hold it. User jids and
                // room-occupant jids go to the else branch and open directly.
                if (jid.contains("conference") && (StringUtils.parseResource(jid) == "")) {
                    service = MelodyService.getInstance();
                    if(!service.getPendingJoins(MelodyService.currentAccount).containsKey(jid)) {
                        // Remembered so that snackCallback's event 1, fired from this toast, knows
                        // which room to join.
                        pendingJid = jid;
                        // The button toast passes snackCallback along with the event value 1,
                        // which selects the join branch in snackCallback.
                        snackBuilder = SuperActivityToast.create(getActivity(), new Style(), Style.TYPE_BUTTON);
                        if (snackBuilder != null)
                            snackBuilder.a(R.drawable.icon_msg)
                                    .b(Color.WHITE)
                                    .a("good_tag_name", 1, snackCallback)
                                    .a("الانضمام للغرفة!")
                                    .a(R.drawable.ic_undo)
                                    .b(Color.BLUE)
                                    .b("انت غير متصل بالغرفة بعد")
                                    .c(2750)
                                    .e(2)
                                    .setColor(PaletteUtils.getSolidColor("F44336"))
                                    .f(3).n();
                        // Returning here keeps the chat closed until the join succeeds. A
                        // successful join opens the chat from showJoinResult instead.
                        return;
                    } else {
                            // For a joined room, the details screen gets the registry's member for
                            // that jid together with the raw jid under "jid".
                            contact = AppGlobals.memberRegistry
                                    .getMember(selectedChat.jid);
                            intent = new Intent(getActivity(), ActivityChatDetails.class);
                        intent.putExtra(ActivityChatDetails.contactExtraKey, contact);
                        intent.putExtra("jid", selectedChat.jid);

                        startActivity(intent);
                        }
                } else {
                    // Non-room chats open the same details screen with the same two extras,
                    // without any join check.
                    contact = AppGlobals.memberRegistry.getMember(selectedChat.jid);
                    intent = new Intent(getActivity(), ActivityChatDetails.class);
                    intent.putExtra(ActivityChatDetails.contactExtraKey, contact);
                    intent.putExtra("jid", selectedChat.jid);

                    startActivity(intent);
                }
            }
        });
        // Returning true consumes the long press, so the row's tap handler does not also open the
        // chat.
        chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                service = MelodyService.getInstance();
                selectedChat = (Contact) parent.getItemAtPosition(position);
                showChatOptions(selectedChat.jid, MelodyService.currentAccount, selectedChat.name);
                return true;
            }
        });

        chatList.setAdapter(chatAdapter);
        chatList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Registers for events under the key 1230. onResume registers again, and onPause and
        // onDestroyView remove the listener.
        AppGlobals.listeners.addListener(this, 1230);
        label1 = (TextView) view.findViewById(R.id.fabtext1);
        label2 = (TextView) view.findViewById(R.id.fabtext2);
        label3 = (TextView) view.findViewById(R.id.fabtext3);
        menuLayout1 = (LinearLayout) view.findViewById(R.id.tfab_1);
        menuLayout2 = (LinearLayout) view.findViewById(R.id.tfab_2);
        menuLayout3 = (LinearLayout) view.findViewById(R.id.tfab_3);
        mainFab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab1 = (FloatingActionButton) view.findViewById(R.id.fab_1);
        fab2 = (FloatingActionButton) view.findViewById(R.id.fab_2);
        fab3 = (FloatingActionButton) view.findViewById(R.id.fab_3);
        // The animations are loaded once per view and then reused by every showFabMenu and
        // hideFabMenu call.
        fab1ShowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fab1_show);
        fabTextShowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_t1_show);
        fab1HideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fab1_hide);

        fab2ShowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fab2_show);
        fab2HideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fab2_hide);

        fab3ShowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fab3_show);
        fab3HideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fab3_hide);

        // Scrolling in either direction collapses an open menu, which puts the margins back before
        // the list moves under it.
        mainFab.attachToListView(chatList, new com.melnykov.fab.ScrollDirectionListener() {

            @Override
            public void onScrollDown() {
                Log.d("ListViewFragment", "onScrollDown()");
                if (menuExpanded) {
                    hideFabMenu();
                    menuExpanded = false;
                }
            }

            @Override
            public void onScrollUp() {
                Log.d("ListViewFragment", "onScrollUp()");
                if (menuExpanded) {
                    hideFabMenu();
                    menuExpanded = false;
                }
            }
        }, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                Log.d("ListViewFragment", "onScrollStateChanged()");
            }

            // An empty list has no children, so refresh stays disabled and a pull on an empty list
            // starts no LoadChatsTask.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // swipe to refresh listener
                if (chatList != null && chatList.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = chatList.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = chatList.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    swipeRefresh.setEnabled(firstItemVisible && topOfFirstItemVisible);
                } else
                    swipeRefresh.setEnabled(false);
            }
        });
        // The main button toggles the menu, and menuExpanded keeps the show and hide calls
        // alternating.
        mainFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!menuExpanded) {
                    showFabMenu();
                    menuExpanded = true;
                } else {
                    hideFabMenu();
                    menuExpanded = false;
                }}});
        // Each menu button collapses the menu first, so its margins are restored before the next
        // dialog or screen opens. This one opens the add-contact dialog.
        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuExpanded){
                    hideFabMenu();
                    menuExpanded = false;}
                RosterFragment.showAddUserDialog(getActivity(), null);
            }
        });
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuExpanded){
                    hideFabMenu();
                    menuExpanded = false;}
                // Profile editing opens only while ProfailActivity.saveState is 0; any other value
                // shows a busy toast instead.
                if (ProfailActivity.saveState == 0) {
                    Intent i = new Intent(getActivity(), ProfailActivity.class);
                    startActivity(i);
                } else {
                    Toast.makeText(getActivity(), "عملية تحديث الفيزا كارت جارية حاليا حاول لاحقا",  Toast.LENGTH_LONG).show();
                }
            }
        });
        // Opens the add-room dialog with no preset values.
        fab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuExpanded){
                    hideFabMenu();
                    menuExpanded = false;}
                RoomDialogs.showAddRoomDialog(getActivity(), null, null);
            }
        });
        return  view;
    }

    /**
     * Shows a bottom sheet built from the chat-options menu, where which is the id of the chosen
     * menu item. Archiving runs in the background, and deletion runs inline.
     */
    private void showChatOptions(final String jid, final String account, final String chatName) {
        new com.cocosw.bottomsheet.BottomSheet.Builder(getActivity(), R.style.BottomSheet_StyleDialog)
            .title("خيارات الدردشة")
            .sheet(R.menu.menu_dialog_chatnew)
            .listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case R.id.archiv:
                            // The coordinator layout is passed along so the task's success
                            // snackbar and its undo action attach to this screen.
                            new ArchiveChatTask(getActivity(), jid, coordinatorLayout).execute();
                            break;
                        case R.id.delusers:
                               // Deletion works in order: it drops the contact from the store,
                               // clears its pending-contact entry, resets its subscription
                               // requests to an empty list, deletes its stored messages and, for a
                               // bare room jid, leaves the room. A NullPointerException anywhere
                               // in these steps is printed, and the remaining steps are skipped.
                               try {
                                if (jid != null) {
                                    Contact contact = AppGlobals.contactStore.getContact(jid);
                                    AppGlobals.contactStore.remove(contact);
                                    service.removePendingContact(getCurrentJid(), jid);
                                    service.setSubscriptionRequests(getCurrentJid(), jid, new ArrayList<String>());
                                    // The new thread only posts the message delete back with
                                    // runOnUiThread, so the delete itself runs on the UI thread.
                                    new Thread() {
                                        public void run() {
                                            getActivity().runOnUiThread(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     getActivity().getContentResolver().delete(MelodyProvider.messageUri, "jid = ?", new String[]{jid});
                                                                 }
                                                             }
                                            );
                                        }
                                    }.start();
                                    // Only a bare room jid (no resource) is left. An occupant jid
                                    // only loses its contact entry and messages.
                                    if (jid.contains("conference")) {
                                        if(StringUtils.parseResource(jid) == "")
                                     service.leaveRoom(getCurrentJid(), jid);
                                    }
                                    Bundle data = new Bundle();
                                    // Event 4, sent with an empty jid and an empty Bundle, reaches
                                    // this fragment's onEvent and any other registered listener,
                                    // which then refresh their views.
                                    AppGlobals.listeners.dispatch(4, "", data, null);

                                  }
                              }catch (NullPointerException e){
                                e.printStackTrace();
                            }

                            default:
                            break;
                    }
                }

            })
            .build().show();
    }

    /**
     * Logs every event and then refreshes the adapter through service.postToUi. Event 266 skips
     * the switch and posts one refresh. Event 4 posts one and returns, event 5 posts one in the
     * switch and another after it, and any other event does nothing.
     */
    @Override
    public void onEvent(int event, final String jid, Bundle args, info.teldano.android.Chats.ChatMessage message) {
        Log.e("eventevent111",String.valueOf(event));
        if (event != 266) {
            switch (event) {
                case 4:
                    service.postToUi(new Runnable() {
                        @Override public void run() {
                            chatAdapter.notifyDataSetChanged();
                        }
                    });
                    return;
                case 5:
                    service.postToUi(new Runnable() {
                        @Override public void run() {
                            chatAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
                default:
                    return;
            }
        }
        service.postToUi(new Runnable() {
            @Override
            public void run() {
                chatAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRefresh() {
        // Runs LoadChatsTask, whose onPostExecute clears the spinner that the pull started.
        new LoadChatsTask().execute();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Passes the same bundle to SuperActivityToast so the toasts can store their state next to
        // the fragment's.
        SuperActivityToast.onSaveState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on return, because events sent while paused did not reach this fragment.
        service.postToUi(new Runnable() {
            @Override
            public void run() {

                chatAdapter.notifyDataSetChanged();
            }
        });
        AppGlobals.listeners.addListener(this, 1230);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops event delivery while the fragment is in the background. onResume adds the listener
        // back and refreshes to catch up.
        AppGlobals.listeners.removeListener(this);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppGlobals.listeners.removeListener(this);
        // Collapses an open menu so its layouts and margins are reset when the view is torn down.
        if (menuExpanded) {
            hideFabMenu();
            menuExpanded = false;
        }}
    /**
     * Raises each menu row above the main button by adding its own height times 2.0, 3.2 or 4.4 to
     * its bottom margin. It then shows the row, animates it and makes it clickable. With rows 48
     * px high, the margins grow by 96, 153 and 211, since the int cast drops 153.6 and 211.2 to
     * whole numbers.
     */
    private void showFabMenu() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) menuLayout1.getLayoutParams();
        layoutParams.bottomMargin += (int) (menuLayout1.getHeight() * 2.0);
        menuLayout1.setLayoutParams(layoutParams);
        menuLayout1.setVisibility(View.VISIBLE);
        fab1.startAnimation(fab1ShowAnim);
        label1.startAnimation(fabTextShowAnim);
        fab1.setClickable(true);
        layoutParams = (FrameLayout.LayoutParams) menuLayout2.getLayoutParams();
        layoutParams.bottomMargin += (int) (menuLayout2.getHeight() * 3.2);
        menuLayout2.setLayoutParams(layoutParams);
        menuLayout2.setVisibility(View.VISIBLE);
        fab2.startAnimation(fab2ShowAnim);
        label2.startAnimation(fabTextShowAnim);
        fab2.setClickable(true);
        layoutParams = (FrameLayout.LayoutParams) menuLayout3.getLayoutParams();
        layoutParams.bottomMargin += (int) (menuLayout3.getHeight() * 4.4);
        menuLayout3.setLayoutParams(layoutParams);
        menuLayout3.setVisibility(View.VISIBLE);
        fab3.startAnimation(fab3ShowAnim);
        label3.startAnimation(fabTextShowAnim);
        fab3.setClickable(true);

    }
    /**
     * Reverses showFabMenu by subtracting the same height products, which restores the margins as
     * long as the row heights have not changed since the show. It then starts the hide animations,
     * sets all three rows GONE and makes the buttons unclickable.
     */
    private void hideFabMenu() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) menuLayout1.getLayoutParams();
        layoutParams.bottomMargin -= (int) (menuLayout1.getHeight() * 2.0);
        menuLayout1.setLayoutParams(layoutParams);
        fab1.startAnimation(fab1HideAnim);
        fab1.setClickable(false);
        layoutParams = (FrameLayout.LayoutParams) menuLayout2.getLayoutParams();
        layoutParams.bottomMargin -= (int) (menuLayout2.getHeight() * 3.2);
        menuLayout2.setLayoutParams(layoutParams);
        fab2.startAnimation(fab2HideAnim);
        fab2.setClickable(false);
        layoutParams = (FrameLayout.LayoutParams) menuLayout3.getLayoutParams();
        layoutParams.bottomMargin -= (int) (menuLayout3.getHeight() * 4.4);
        menuLayout3.setLayoutParams(layoutParams);
        fab3.startAnimation(fab3HideAnim);
        menuLayout3.setVisibility(View.GONE);
        menuLayout2.setVisibility(View.GONE);
        menuLayout1.setVisibility(View.GONE);
        fab3.setClickable(false);

    }
    /**
     * Handles the toast buttons by their event value. 1 joins pendingJid, 2 opens a nickname-only
     * dialog to re-join currentJid, 3 reconnects all accounts, and 4 shuts the app down. The
     * values 2, 3 and 4 come from showJoinResult, and 1 comes from the row tap.
     */
    private final SuperActivityToast.OnButtonClickListener snackCallback = new SuperActivityToast.OnButtonClickListener() {
        @Override
        public void onClick(View token, int event) {
            if (event == 1) {
                String newNick = "";
                // The nick is the stored room's name if the room is known. Otherwise it is
                // getChatName of the current account, so "alice@host/res" gives "alice".
                Room mucRoom = AppGlobals.roomStore.get(pendingJid);
                if(mucRoom != null)
                    newNick = mucRoom.name;
                    else  newNick = ChatsFragment.getChatName(MelodyService.currentAccount);
                // Joins with an empty password. showJoinResult later records pendingJid as
                // currentJid.
                new ChatsFragment.JoinRoomTask(pendingJid, newNick, "").execute();
            } else if (event == 2) {
                AlertDialog.Builder dialogBuilder= new AlertDialog.Builder(getActivity());
                // Reuses the add-room layout and hides the password, auto-join and room-name
                // fields, so only the nickname can be entered.
                final View editTextsLayout=getActivity().getLayoutInflater().inflate(R.layout.add_room_dialog,(ViewGroup) getActivity().findViewById(R.id.bookmarks_dialog_linear));
                final EditText pass=(EditText)editTextsLayout.findViewById(R.id.pass);
                final EditText roomName=(EditText)editTextsLayout.findViewById(R.id.room_name);
                final EditText nickName=(EditText)editTextsLayout.findViewById(R.id.nick_name);
                TextView title=(TextView)editTextsLayout.findViewById(R.id.title);
                final CheckBox auto_join=(CheckBox) editTextsLayout.findViewById(R.id.auto_join);
                title.setText("            اعادة الدخول للغرفة");
                // Caps the entered nickname at 100 characters.
                nickName.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(100)});
                Button positive = (Button) editTextsLayout.findViewById(R.id.positive_button);
                Button close = (Button) editTextsLayout.findViewById(R.id.close_button);
                dialogBuilder.setView(editTextsLayout);
                final AlertDialog dialog = dialogBuilder.create();
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();
                // The dialog window is given the DialogAnimation style for its enter and exit
                // animations.
                wlp.windowAnimations = R.style.DialogAnimation;
                pass.setVisibility(View.GONE);
                auto_join.setVisibility(View.GONE);
                roomName.setVisibility(View.GONE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty nickname shows an error and keeps the dialog open. Any
                        // non-empty text is accepted.
                        if (nickName.getText().toString().length() < 1) {
                            nickName.setError("ادخلت اسم خاطئ");
                            nickName.setHintTextColor(Color.parseColor("#110F10"));
                        } else {
                            dialog.cancel();
                            // Re-joins currentJid, the room of the last join attempt, because
                            // showJoinResult always stores it before showing this toast.
                            new JoinRoomTask(currentJid, nickName.getText().toString(), "").execute();
                            SharedPreferences  chatPrefs = getActivity().
                                    getSharedPreferences("com.MeloDyTalk.chatr",
                                            Context.MODE_PRIVATE);
                            // Saves the new nick under "nick_" plus currentJid only if some stored
                            // key contains "room_" plus currentJid. Several matching keys rewrite
                            // the same value each time.
                            for (String key: chatPrefs.getAll().keySet()) {
                                if (key.contains("room_" + currentJid)){
                                    SharedPreferences.Editor editor = chatPrefs.edit();
                                    editor.putString("nick_" + currentJid, nickName.getText().toString());
                                    editor.apply();}
                            }
                        }
                    }
                });
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                dialog.show();

            } else if (event == 3) {
                // Asks the service to connect every account. It offers no room re-join of its own.
                service.connectAllAccounts();

            } else if (event == 4) {
                // Clears notifications, stops the service and finishes the activity before
                // System.exit(0) ends the whole process.
                NotificationHelper.cancelAllNotifications(getActivity());
                getActivity().stopService(new Intent(getActivity(), MelodyService.class));
                getActivity().finish();
                System.exit(0);
            }

        }
    };
    /**
     * Scans the message store for the latest message of each jid and turns jids that are not yet
     * in the contact store into Contact rows. Those rows are merged on the UI thread and the
     * adapter is refreshed. onPostExecute always stops the refresh spinner.
     */
    public class LoadChatsTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            try {
                service = MelodyService.getInstance();
                // The subquery keeps a single row per jid, the one with the highest _id, so each
                // chat is represented by its newest stored message.
                Cursor cursor = getActivity().getContentResolver().query(MelodyProvider.messageUri,
                        null, "_id IN (SELECT MAX(_id)\n                 FROM msg\n                 GROUP BY jid)", null, "id");
                final List<Contact> chats = new ArrayList<>();
                String jid, body, time, nick;
                int unreadCount;
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        jid = cursor.getString(cursor.getColumnIndex("jid"));
                        body = cursor.getString(cursor.getColumnIndex("body"));
                        time = cursor.getString(cursor.getColumnIndex("stamp"));
                        unreadCount = cursor.getInt(cursor.getColumnIndex("cot"));
                        cursor.getString(cursor.getColumnIndex("received"));
                        // Jids already in the contact store are skipped here, and only new chats
                        // are collected.
                        Contact known = AppGlobals.contactStore.getContact(jid);
                        if(known == null) {
                            Contact contact = new Contact();
                            String resource = StringUtils.parseResource(jid);
                            // A bare room jid is named by its local part and typed as room. It
                            // gets an avatar if the image cache holds a file named after the jid
                            // with "/" replaced by "%".
                            if (jid.contains("conference") && (resource == "")) {
                                nick = StringUtils.parseName(jid);
                                File avatarFile = new File(StoragePaths.imageCacheDir + "/" + (jid.replace("/", "%")));
                                if (avatarFile.exists())
                                    contact.avatarPath = avatarFile.toString();
                                contact.type =  Contact.ContactType.room;
                            } else if (jid.contains("conference") && (resource != "")) {
                                nick = StringUtils.parseResource(jid + "/" + StringUtils.parseName(jid));
                                contact.type =  Contact.ContactType.chatroom;
                            } else {
                                // Any other jid is a user contact, and the full jid is used as its
                                // name.
                                nick = jid;
                                contact.type =  Contact.ContactType.user;
                            }
                            contact.unreadCount = unreadCount;
                            contact.jid = jid;
                            contact.name = nick;
                            contact.statusMessage = body;
                            // The last message body serves as the status line, and its stamp, run
                            // through StampFormatter.format, serves as lastSeen.
                            contact.lastSeen = StampFormatter.format(time);
                            chats.add(contact);
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();

                // Store changes happen on the UI thread. The second containsKey check stops a
                // contact that was added between the scan and this post from being listed twice.
                service.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        for (Contact chat:chats) {
                            if (AppGlobals.contactStore.byJid.containsKey(chat.jid)) continue;

                            AppGlobals.contactStore.contactList.add(chat);
                            AppGlobals.contactStore.byJid.put(chat.jid, chat);

                        }
                        // The adapter refresh is posted after the merge, so it sees the added
                        // rows.
                        service.postToUi(new Runnable() {
                            @Override public void run() {
                                chatAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            } catch (NullPointerException | IllegalStateException e) {
                // A NullPointerException or IllegalStateException ends the scan with nothing
                // merged, and onPostExecute still stops the spinner.
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The spinner field is checked before use, since the task may finish after the
            // fragment's view is gone.
            if (swipeRefresh!= null)
                swipeRefresh.setRefreshing(false);
        }

    }
    /**
     * Writes a chat's text messages to archiveDir plus a "dd_MM/" folder, in a file named
     * getChatName(jid) plus ".txt". doInBackground returns null on success or the write error's
     * message. onPostExecute shows a snackbar whose undo deletes the file, or a toast with the
     * error.
     */
    public static class ArchiveChatTask extends AsyncTask<Void, Void, String> {
        private String jid;
        private CoordinatorLayout layout;
        private Activity activity;
        public ArchiveChatTask(Activity activity, String jid, CoordinatorLayout coordinatorLayout) {
            this.jid = jid;
            this.activity = activity;
            layout = coordinatorLayout;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(activity,"جارري ارشفة المحادثة: " + jid,  Toast.LENGTH_LONG).show();
        }
        @Override
        protected String doInBackground(Void... arg0) {
            StringBuffer archiveText = new StringBuffer();
            // One ChatMessage is built per row, and each one's toString output is appended with no
            // separator, so the file format is whatever ChatMessage.toString produces.
            ChatMessage msg;
            // Only text rows (type 'msg') are written, in insertion order, as plain messages.
            String sql = "jid = ? AND type = 'msg'";
            Cursor cursor = activity.getContentResolver().query(MelodyProvider.messageUri,
                    null, sql, new String[]{jid}, "_id" );
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String nick, type, time,body;
                do {
                    nick= cursor.getString(cursor.getColumnIndex("nick"));
                    type = cursor.getString(cursor.getColumnIndex("type"));
                    time = cursor.getString(cursor.getColumnIndex("stamp"));
                    body = cursor.getString(cursor.getColumnIndex("body"));
                    // Every row becomes a plain message addressed from the current account to this
                    // jid, with the row's nick as the sender.
                    msg = new ChatMessage(getCurrentJid(),jid);
                    msg.setFrom(nick);
                    msg.setType(ChatMessage.MessageType.message);
                    msg.setStamp(time);
                    msg.setBody(body);
                    archiveText.append(msg.toString());
                } while (cursor.moveToNext());
                cursor.close();
            }
            Date date = new Date();
            // The "dd_MM/" pattern always yields six characters, so substring(0, 6) keeps all of
            // it. On the seventh of March, a chat with alice@host is written to archiveDir +
            // "07_03/alice.txt".
            SimpleDateFormat sdf = new SimpleDateFormat("dd_MM/");
            String formattedDate = sdf.format(date);
            String fulldate = formattedDate.substring(0, 6);
            String dayFolder = com.AppFolders.archiveDir + fulldate;
            String filename = dayFolder + getChatName(jid) + ".txt";
            //create folder if not exists
            File folder = new File(dayFolder);
            // mkdirs also creates any missing parent folders of the day folder.
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // Write
            try {
                // FileWriter without append replaces an earlier archive of the same chat made on
                // the same day and month.
                FileWriter fw = new FileWriter(filename);
                fw.write(archiveText.toString());
                fw.close();
            } catch (IOException exception) {
                // The error text is returned as the task's result, and onPostExecute shows it in a
                // toast. Null means the write succeeded.
                return exception.getLocalizedMessage();
            }
            return null;
        }
        @Override
        protected void onPostExecute(String error) {
            if (error == null) {
                // The undo action rebuilds the path the same way, from the date at the moment it
                // is tapped, and deletes that file.
                Snackbar snackbar = Snackbar
                        .make(layout, " تمت الارشفة بنجاح!", Snackbar.LENGTH_LONG)
                        .setAction("الغاء", new View.OnClickListener() {
                            @Override public void onClick(View view) {
                                Date date = new Date();
                                SimpleDateFormat sdf = new SimpleDateFormat("dd_MM/");
                                String formattedDate = sdf.format(date);
                                String fulldate = formattedDate.substring(0, 6);
                                String dayFolder =com.AppFolders.archiveDir +  fulldate;
                                String filename = dayFolder + getChatName(jid) + ".txt";
                                File delete = new File(filename);
                                delete.delete();
                            }
                        });
                snackbar.setActionTextColor(Color.YELLOW);
                View sbView = snackbar.getView();
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#FFFFFF"));
                snackbar.show();
            } else {
                Toast.makeText(activity, "Error: " + error, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Joins a room with the given nick and password, showing a progress toast while joinRoom runs
     * in the background. Because the class is inner, it reads and writes the fragment's fields,
     * including currentJid and snackBuilder.
     */
    public class JoinRoomTask extends AsyncTask<Void, Void, String> {
        private String roomJid, nick = "", password = "";
        public JoinRoomTask(String jid, String userNick, String pass) {
            this.roomJid = jid;
            this.nick = userNick;
            this.password = pass;
        }

        @Override
        protected String doInBackground(Void... Void) {
            return joinRoom();
        }

                @Override
        protected void onPostExecute(String result) {
            showJoinResult(result);
        }

        @Override
        protected void onPreExecute () {
        // The progress toast is kept in snackBuilder so that showJoinResult can dismiss it once
        // the join finishes.
        snackBuilder = SuperActivityToast.create(getActivity(), new Style(), Style.TYPE_PROGRESS_CIRCLE);
        if (snackBuilder != null)
            snackBuilder.a(R.drawable.icon_msg)
                    .b(Color.WHITE)
                    .b("جاري الأنضمام للغرفة..")
                    .c(8500)
                    .e(2)
                    .setColor(PaletteUtils.getSolidColor("9E9E9E"))
                    .f(4).n();
        }
        
        /**
         * Returns null on success or a message string on failure. It leaves the room first, drops
         * any registered MultiUserChat, builds and registers a new one with a participant listener
         * and then joins. After joining it applies the saved status and mode and records the room
         * in the pending joins.
         */
        protected String joinRoom() {
            // No connection for the current account returns the restart message, and a lost one
            // the not-connected message; showJoinResult matches those exact texts.
            XMPPConnection conn = service.connections.get(MelodyService.currentAccount);

            if (conn == null) {
                return "قم باعادة تشغيل البرنامج" ;
            } else if (!conn.isConnected()) {
                return "لست متصل بالبرنامج حاليا";
            } else if (conn != null) {
                // The unavailable presence ends any earlier occupancy of the room before the fresh
                // join.
                Presence presence = new Presence(Presence.Type.unavailable);
                presence.setTo(roomJid);
                conn.sendPacket(presence);
                // Removes the room key until containsKey reports it gone.
                while (service.getMucRooms(MelodyService.currentAccount).containsKey(roomJid)) {
                    service.getMucRooms(MelodyService.currentAccount).remove(roomJid);
                };
                DiscussionHistory history = new DiscussionHistory();
                // Zero stanzas asks the room for no message history on join.
                history.setMaxStanzas(0);
                try {
                    MultiUserChat muc = new MultiUserChat(conn, roomJid);
                    MucParticipantListener participantListener = new MucParticipantListener(MelodyService.currentAccount, roomJid);
                    muc.addParticipantStatusListener(participantListener);
                    // The MultiUserChat is registered before the join attempt, so it stays in the
                    // map even if the join throws.
                    service.getMucRooms(MelodyService.currentAccount).put(roomJid, muc);
                    presence = new Presence(Presence.Type.available);
                    String status = preferences.getString("currentStatus", "");
                    String mode = preferences.getString("currentMode", "available");
                    presence.setStatus(status);
                    // The saved mode must exactly match a Presence.Mode constant name, and it
                    // defaults to "available".
                    presence.setMode(Presence.Mode.valueOf(mode));
                    try {
                        // The join waits up to 10000 ms for the room's reply.
                        muc.join(nick, password, history, 10000);
                        muc.changeAvailabilityStatus(presence.getStatus(), presence.getMode());
                        // This pending-joins entry is what the row tap checks before opening a
                        // room chat directly. An existing entry is left as it is.
                        if(!service.getPendingJoins(MelodyService.currentAccount).containsKey(roomJid)){
                            MediaItem room = new MediaItem(roomJid,nick,password);
                            service.getPendingJoins(MelodyService.currentAccount).put(roomJid, room);}
                    } catch (Exception e) {
                        if (e.getLocalizedMessage() != null) {
                            // Server error codes map to fixed messages: 400 means an invalid nick,
                            // and 409 (conflict) means the nick is taken. A lost connection gives the
                            // not-connected message, and any other failure returns the raw text.
                            if (e.getLocalizedMessage().contains("400"))
                                return "اسمك غير صالح للدخول اعد الدخول باسم مختلف";
                            else if (e.getLocalizedMessage().contains("409"))
                                 return "هذا الاسم موجود في الغرفة اعد الدخول باسم مختلف ";
                                    else if (e.getLocalizedMessage().contains("Not connected to"))
                                    return"لست متصل بالبرنامج حاليا";
                        }
                        return e.getLocalizedMessage();
                    }
                } catch (IllegalStateException e) {
                        e.printStackTrace();
                }
            }
                return null;
        }

        protected void showJoinResult(String error) {
            // Set before the result is examined, so event 2's re-join dialog always targets this
            // room, whether the join worked or not.
            currentJid = roomJid;
            try {
            if (snackBuilder != null)
                snackBuilder.dismiss();
            if (error != null) {
                // The restart message attaches event 4 to its toast, and that event's callback
                // branch exits the app.
                if (error.contains("قم باعادة تشغيل البرنامج")) {
                    if (snackBuilder != null)
                    SuperActivityToast.create(getActivity(), new Style(), Style.TYPE_BUTTON)
                            .a(R.drawable.icon_msg)
                            .b(Color.WHITE)
                            .a("good_tag_name", 4, snackCallback)
                            .a("اعادة تشغيل ")
                            .a(R.drawable.ic_undo)
                            .b(Color.BLUE)
                            .b(error)
                            .c(8500)
                            .e(2)
                            .setColor(PaletteUtils.getSolidColor("F44336"))
                            .f(3).n();
                } else if (error.contains("لست متصل بالبرنامج حاليا")) {
                    // The not-connected message attaches event 3, which reconnects all accounts.
                    if (snackBuilder != null)
                    SuperActivityToast.create(getActivity(), new Style(), Style.TYPE_BUTTON)
                            .a(R.drawable.icon_msg)
                            .b(Color.WHITE)
                            .a("good_tag_name", 3, snackCallback)
                            .a("الاتصال بالبرنامج")
                            .a(R.drawable.ic_undo)
                            .b(Color.BLUE)
                            .b(error)
                            .c(8500)
                            .e(2)
                            .setColor(PaletteUtils.getSolidColor("F44336"))
                            .f(3).n();
                } else {
                    // Any other error, such as a nick that is invalid or taken, attaches event 2,
                    // which offers a dialog to re-join with a new nickname.
                    if (snackBuilder != null)
                    SuperActivityToast.create(getActivity(), new Style(), Style.TYPE_BUTTON)
                            .a(R.drawable.icon_msg)
                            .b(Color.WHITE)
                            .a("good_tag_name", 2, snackCallback)
                            .a("إعادة الدخول")
                            .a(R.drawable.ic_undo)
                            .b(Color.BLUE)
                            .b(error)
                            .c(2750)
                            .e(2)
                            .setColor(PaletteUtils.getSolidColor("F44336"))
                            .f(3).n();
                }
            } else {
                // On success, the room chat opens with the resolved account and the room jid. No
                // member extra is sent on this path.
                Intent intent;
                intent = new Intent(getActivity(), ActivityChatDetails.class);
                intent.putExtra("account", getCurrentJid());
                intent.putExtra("jid", roomJid);
                startActivity(intent);
            }
            }catch (NullPointerException e){
                // A NullPointerException while showing the result is printed, and no toast or chat
                // screen appears.
                e.printStackTrace();
            }
        }

    }

}
