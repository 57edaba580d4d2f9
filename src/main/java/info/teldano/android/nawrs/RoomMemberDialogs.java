/*
 * Opens dialogs that act on a multi-user chat through Smack's MultiUserChat: inviting an online
 * contact, and kicking or banning a participant with a typed reason. Each uses the set_nick_dialog
 * layout, whose single text field carries the invitation message or the reason, and the room call
 * runs only from the positive button. Kick and ban failures reported as XMPPException appear as a
 * long toast with the exception's localized message.
 */
package info.teldano.android.nawrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import info.teldano.R;
import info.teldano.android.adapters.OnlineContactAdapter;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class RoomMemberDialogs {
    /**
     * Lists online contacts, and picking one opens a second dialog for the invitation message.
     * account and roomJid select the MultiUserChat from service.getMucRooms(account). If roomJid is
     * absent, the tap does nothing.
     */
    public static void showInviteDialog(final Activity context, final String account, final String roomJid) {
        final OnlineContactAdapter adapter = new OnlineContactAdapter(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("دعوة صديق");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                MelodyService service = MelodyService.getInstance();
                // which is the tapped list position; the contact is fetched from the adapter
                // before the room check, and choosing an item closes this list dialog.
                final RosterEntry entry = adapter.getItem(which).getEntry();
                if (service.getMucRooms(account).containsKey(roomJid)) {
                    // Looked up again by the same key; the containsKey test above is what guards
                    // an unknown roomJid.
                    final MultiUserChat chat = service.getMucRooms(account).get(roomJid);
                    LayoutInflater _inflater = context.getLayoutInflater();
                    final View view = _inflater.inflate(R.layout.set_nick_dialog, (ViewGroup) context.findViewById(R.id.set_nick_linear));
                    final EditText text = (EditText) view.findViewById(R.id.nick_edit);

                    final AlertDialog.Builder build = new AlertDialog.Builder(context);
                    build.setView(view);
                    build.setTitle("رسالة");

                    build.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                // Sends the invitation to the contact's roster jid with the typed
                                // text as the reason, which may be empty; unlike kick and ban, no
                                // exception is caught here.
                                chat.invite(entry.getUser(), text.getText().toString());
                        }
                    });
                    build.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog ad = build.create();
                    ad.show();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * participant goes straight to kickParticipant, which in Smack identifies the occupant by room
     * nickname. The reason may be empty.
     */
    public static void showKickDialog(final Activity context, final MultiUserChat chat, final String participant) {
        LayoutInflater _inflater = context.getLayoutInflater();
        final View view = _inflater.inflate(R.layout.set_nick_dialog, (ViewGroup) context.findViewById(R.id.set_nick_linear));
        final EditText reasonEdit = (EditText) view.findViewById(R.id.nick_edit);

        AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setView(view);
        build.setTitle("السبب");

        build.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    chat.kickParticipant(participant, reasonEdit.getText().toString());
                } catch (XMPPException e) {
                    // The dialog has already closed when this runs, so the toast is the only sign
                    // of failure.
                    Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                }
            }
        });
        build.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog ad = build.create();
        ad.show();
    }

    /**
     * Same flow as the kick dialog, but Smack's banUser takes the user's jid rather than a room
     * nickname, so callers must pass a jid as participant.
     */
    public static void showBanDialog(final Activity context, final MultiUserChat chat, final String participant) {
        LayoutInflater _inflater = context.getLayoutInflater();
        final View view = _inflater.inflate(R.layout.set_nick_dialog, (ViewGroup) context.findViewById(R.id.set_nick_linear));
        final EditText reasonEdit = (EditText) view.findViewById(R.id.nick_edit);

        AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setView(view);
        build.setTitle("السبب");

        build.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    chat.banUser(participant, reasonEdit.getText().toString());
                } catch (XMPPException e) {
                    Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                }
            }
        });
        build.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog ad = build.create();
        ad.show();
    }

}
