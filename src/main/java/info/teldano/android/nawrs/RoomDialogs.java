/*
 * Builds the room add, edit and remove dialogs from inflated layouts that carry their own positive
 * and close buttons, and does all saving inside the positive button's click handler, only after
 * validation passes and the dialog is cancelled. The add path validates a short room name, appends
 * the conference domain to form the jid, writes the preference keys, then registers a Room and a
 * room Member only when none exists for that jid. Edit changes the stored Room's name and private
 * flag and rewrites the nick and autojoin keys; remove deletes the room's keys and its roomStore
 * entry. Each completed save dispatches event 923 to AppGlobals.listeners.
 */
package info.teldano.android.nawrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

import info.teldano.R;
import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.room.Room;
import info.teldano.android.talk.AppGlobals;

/**
 * Static helpers that build the room add, edit and remove dialogs. Room settings live in two
 * places that these dialogs keep in step: the "com.MeloDyTalk.chatr" preferences, keyed "room_",
 * "nick_", "password_" and "autojoin_" plus the full room jid, and the in-memory
 * AppGlobals.roomStore and AppGlobals.memberRegistry.
 */
public class RoomDialogs {

    /**
     * Resolved once when the class is first loaded, not on each dialog call.
     */
    static final MelodyService service = MelodyService.getInstance();

    /**
     * Returns the trimmed jid of the first account row whose enabled column is '1', or null when
     * the query yields no cursor or no rows; the cursor is closed on both paths. No sort order is
     * passed, so with several enabled accounts the provider's default order decides which jid is
     * returned. Both dialogs use it to fill an empty nickname.
     */
    public static String getEnabledJid() {
        ContentResolver contentResolver = MelodyService.getInstance().getContentResolver();
        String string = "enabled = '1'";
        Cursor cursor = contentResolver.query(MelodyProvider.accountUri, null, string, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String jid = cursor.getString(cursor.getColumnIndex("jid")).trim();
            cursor.close();
            return jid;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * A null room shows nothing. Fields are prefilled from the room: the short room name, the
     * current name as nickname and the private flag on the checkbox; the jid that gets saved
     * always stays room.jid, whatever is typed.
     */
    public static void showEditRoomDialog(final Activity mContext, final Room room) {
        if (room == null) return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

        LayoutInflater inflater = mContext.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.edit_room_dialog, (ViewGroup) mContext.findViewById(R.id.bookmarks_dialog_linear));

        final EditText pass = (EditText) dialogView.findViewById(R.id.pass);
        pass.setText("");
        final EditText roomName = (EditText) dialogView.findViewById(R.id.room_name);
        roomName.setText(room.jid.replaceAll("@conference.chat.example", ""));
        final EditText nickEdit = (EditText) dialogView.findViewById(R.id.nick_name);
        // Removes every regex match of chat.example anywhere in the name, not only a trailing
        // domain.
        nickEdit.setText(room.name.replaceAll("chat.example", "").toString());

        final CheckBox autoJoin = (CheckBox) dialogView.findViewById(R.id.auto_join);
        autoJoin.setChecked(room.isPrivate());

        // Set after setText, so only later edits are held to 100 characters.
        roomName.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(100)
        });

        dialog.setView(dialogView);

        Button positiveButton = (Button) dialogView.findViewById(R.id.positive_button);
        Button closeButton = (Button) dialogView.findViewById(R.id.close_button);
        final AlertDialog alertDialog = dialog.create();

        // Set before show() so the style's animations apply when the window opens and closes.
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String roomJid = room.jid;
                String nickName = nickEdit.getText().toString();
                String passText = pass.getText().toString();

                // Input must be non-empty and contain no @; either failure marks the field with an
                // error and returns with the dialog still open, so nothing is saved.
                if (roomName.getText().toString().length() < 1) {
                    roomName.setError("رجاء اضف اسم الغرفة");
                    roomName.setHintTextColor(Color.parseColor("#110F10"));
                    return;
                }
                if (roomName.getText().toString().contains("@")) {
                    roomName.setError("اسم غرفة خاطئ");
                    roomName.setHintTextColor(Color.parseColor("#110F10"));
                    return;
                }
                // Closed before saving; the captured fields keep their text, so the reads below
                // still work.
                alertDialog.cancel();

                if (!roomName.getText().toString().contains(
                        room.jid.replaceAll("@conference.chat.example", ""))) {
                    Toast.makeText(mContext,
                            "لا يمكن تعديل اسم الغرفة في وضع التعديل", Toast.LENGTH_LONG)
                            .show();
                }
                // The Room is changed in place with the raw nickname text, read before the
                // fallback below, so an empty field leaves an empty name in the Room while the
                // preferences get the account-derived nick.
                Room pre = AppGlobals.roomStore.get(roomJid);
                if(pre != null){
                    pre.name = nickName;
                    pre.privateRoom = autoJoin.isChecked();
                }
                AppGlobals.roomStore.update(pre);

                if (nickName.length() <= 0) {
                    // With no enabled account (removed in the system's account settings) the
                    // nickname stays empty.
                    String accountJid = RoomDialogs.getEnabledJid();
                    if (accountJid != null)
                        nickName = accountJid.replaceAll("@chat.example", "").toString();
                }


                SharedPreferences roomPrefs = mContext.getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);

                // Iterates a snapshot of all keys and writes only when some key contains "nick_"
                // plus the room jid, so a room without that key gets no preference update here;
                // several matching keys repeat the same write.
                Set<String> prefKeys = roomPrefs.getAll().keySet();

                for (String key : prefKeys) {
                    if(key.contains("nick_"+room.jid)){
                        SharedPreferences.Editor edit = roomPrefs.edit();
                        edit.putString("nick_" + roomJid.toString(), nickName);
                        edit.putBoolean("autojoin_" + roomJid.toString(), autoJoin.isChecked());
                        edit.apply();
                    }
                }
                // Sent with an empty jid string; the same event number is used by the add and
                // remove dialogs.
                Bundle b = new Bundle();
                b.putString("jid", "");
                AppGlobals.listeners.dispatch(923, "KJKJ", b, null);
            }
        });
        // Close only cancels; nothing typed is kept.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * A non-null jid prefills the room name field as given, so it must be the short name: a value
     * containing @ is rejected on save.
     */
    public static void showAddRoomDialog(final Activity mContext, String jid, String nickN) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = mContext.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.add_room_dialog, (ViewGroup) mContext.findViewById(R.id.bookmarks_dialog_linear));
        final EditText pass = (EditText) dialogView.findViewById(R.id.pass);
        final EditText roomName = (EditText) dialogView.findViewById(R.id.room_name);
        if (jid != null) {
            roomName.setText(jid);
        }
        final EditText nickName = (EditText) dialogView.findViewById(R.id.nick_name);
        final CheckBox autoJoin = (CheckBox) dialogView.findViewById(R.id.auto_join);
        roomName.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(100)
        });
        // Adds 2 pixels of extra line spacing with a multiplier of 1.
        roomName.setLineSpacing(2, 1);
        autoJoin.setChecked(false);

        dialog.setView(dialogView);

        Button positiveButton = (Button) dialogView.findViewById(R.id.positive_button);
        Button closeButton = (Button) dialogView.findViewById(R.id.close_button);
        final AlertDialog alertDialog = dialog.create();


        alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same validation as the edit dialog; a failed check keeps the dialog open and
                // writes nothing.
                if (roomName.getText().toString().length() < 1) {
                    roomName.setError("رجاء اضف اسم الغرفة");
                    roomName.setHintTextColor(Color.parseColor("#110F10"));
                    return;
                }
                if (roomName.getText().toString().contains("@")) {
                    roomName.setError("اسم غرفة خاطئ");
                    roomName.setHintTextColor(Color.parseColor("#110F10"));
                    return;
                }
                alertDialog.cancel();

                String roomNmae = roomName.getText().toString();
                String nick = nickName.getText().toString();
                String passW = pass.getText().toString();

                ContentResolver resolver = mContext.getContentResolver();
                Cursor cursor = resolver.query(
                        MelodyProvider.messageUri,
                        null,
                        "jid = ?",
                        new String[]{roomNmae + "@conference.chat.example"},
                        null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    Toast.makeText(mContext, "هذه الغرفة موجودة مسبقا", Toast.LENGTH_LONG).show();
                    cursor.close();
                    return;
                }
                if (cursor != null)
                    cursor.close();


                // Always true at this point, since an empty name already returned during
                // validation.
                if (roomNmae.length() > 0) {
                    if (nick.length() <= 0) {
                        // With no enabled account (removed in the system's account settings) the
                        // nickname stays empty.
                        String accountJid = RoomDialogs.getEnabledJid();
                        if (accountJid != null)
                            nick = accountJid.replaceAll("@chat.example", "").toString();
                    }
                    SharedPreferences room = mContext.getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mContext
                            .getSharedPreferences("com.MeloDyTalk.chatr",
                                    Context.MODE_PRIVATE).edit();
                    // All four keys end with the full room jid; the room_ entry stores that jid as
                    // its own value and password_ holds the typed text, which may be empty.
                    editor.putString(
                            "room_"
                                    + roomNmae
                                    + "@conference.chat.example",
                            roomNmae + "@conference.chat.example");
                    editor.putString(
                            "nick_"
                                    + roomNmae
                                    + "@conference.chat.example", nick);
                    editor.putString(
                            "password_"
                                    + roomNmae
                                    + "@conference.chat.example",
                            passW);
                    editor.putBoolean(
                            "autojoin_"
                                    + roomNmae
                                    + "@conference.chat.example", autoJoin.isChecked());
                    editor.apply();
                    // A Room already in roomStore for this jid is left as it is, so its name,
                    // subject and private flag keep their old values although the preferences
                    // above were overwritten. A new Room keeps the password text in its subject
                    // field.
                    Room roomRe = AppGlobals.roomStore.get(roomNmae + "@conference.chat.example");
                    if(roomRe == null){
                        roomRe = new Room();
                        roomRe.jid = roomNmae + "@conference.chat.example";
                        roomRe.name = nick;
                        roomRe.subject = passW;
                        roomRe.privateRoom = autoJoin.isChecked();
                        AppGlobals.roomStore.add(roomRe);
                    }

                    // Registered once per jid as a room-type Member whose nickname is the short
                    // room name, not the user's nick.
                    Member roomMem = AppGlobals.memberRegistry.getMember(roomNmae + "@conference.chat.example");

                    if(roomMem == null) {
                        roomMem = new Member();
                        roomMem.jid = roomNmae + "@conference.chat.example";
                        roomMem.type = Member.MemberType.room;
                        roomMem.nickname = roomNmae;
                        AppGlobals.memberRegistry.addMember(roomMem);
                    }
                    Bundle b = new Bundle();
                    b.putString("jid", "");
                    AppGlobals.listeners.dispatch(923, "KJKJ", b, null);
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();

    }

    /**
     * A null room shows nothing. The message shows the short room name; confirming removes the
     * preference keys and the roomStore entry.
     */
    public static void showRemoveRoomDialog(final Activity mContext, final Room room) {
        if (room == null) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = mContext.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.room_dialog, null);
        TextView message = (TextView) dialogView.findViewById(R.id.message);
        message.setText(room.jid.replaceAll("@conference.chat.example", ""));
        dialog.setView(dialogView);

        Button positiveButton = (Button) dialogView.findViewById(R.id.positive_button);
        Button closeButton = (Button) dialogView.findViewById(R.id.close_button);
        final AlertDialog alertDialog = dialog.create();

        // Uses DialogAnimation_2, unlike the add and edit dialogs.
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                // The three removals are repeated once per key in the snapshot with the same
                // result; an empty preferences file means the loop never runs, and then there is
                // nothing to remove. Any exception here is swallowed so the store removal and
                // dispatch below still run.
                try {
                    SharedPreferences sharedPref = mContext.getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                    Set<String> prefKeys = sharedPref.getAll().keySet();
                    for (String key : prefKeys) {
                        SharedPreferences.Editor edit = sharedPref.edit();
                        edit.remove("room_" + room.jid);
                        edit.remove("nick_" + room.jid);
                        edit.remove("password_" + room.jid);
                        edit.apply();
                    }
                } catch (Exception ex) {
                }

                // Only the roomStore entry is removed. The Member added by the add dialog stays in
                // memberRegistry.
                Room rem = AppGlobals.roomStore.get(room.jid);
                AppGlobals.roomStore.remove(rem);


                // This Bundle has no jid entry, unlike the ones sent by the add and edit dialogs.
                Bundle b = new Bundle();
                AppGlobals.listeners.dispatch(923, "KJKJ", b, null);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }
}
