package info.teldano.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import info.teldano.R;
import info.teldano.android.RosterItem;
import info.teldano.android.MemberAdapter.chatlist.Contact;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.talk.AppGlobals;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;

public class RoomAdapter extends ArrayAdapter<RosterItem> {
    private MelodyService service;
    private Context context;

    public RoomAdapter(Context context){
        super(context, 0);
        this.service = MelodyService.getInstance();
        this.context = context;

        refresh();
    }

    public void refresh() {
        String name = "";

        clear();

        for (Contact room : AppGlobals.contactStore.contactList) {

            if (room.unreadCount > 0) {
                RosterItem r = new RosterItem(RosterItem.ContactKind.group, null);

                if (room.jid.contains("conference") && StringUtils.parseResource(room.jid) == "") {
                    name = StringUtils.parseName(room.jid);
                    name = name + "  غرفة  ";
                    r.setFallbackName(name);
                } else {
                    if (room.jid.contains("conference") && StringUtils.parseResource(room.jid) != "") {
                        String resource = room.jid + "/" + StringUtils.parseName(room.jid);
                        name = StringUtils.parseResource(resource);
                        r.setFallbackName(name);
                    } else r.setFallbackName(room.jid);
                }

                r.setStatusMessage(room.jid);
                r.setUnreadCount(room.unreadCount);
                add(r);
            }

        }
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final RosterItem item = getItem(position);
        if (item.isGroup()) {
            final TextView name;
            final TextView text;
            if (convertView == null) {
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater vi;
                vi = (LayoutInflater) getContext().getSystemService(inflater);
                convertView = vi.inflate(R.layout.cuot, null);
            }
            name= (TextView) convertView.findViewById(R.id.name);
            text = (TextView) convertView.findViewById(R.id.cot);
            ImageView  btnDel= (ImageView) convertView.findViewById(R.id.jid_dell);

            final String contactJid = item.getStatusMessage();
            {
                Roster r = service.getRoster(MelodyService.currentAccount);
                {
                    RosterEntry go = null;
                    if (r != null) go = r.getEntry(item.getStatusMessage());
                    if (go != null  && go.getName() != null) {
                        name.setText(go.getName());
                    } else
                        name.setText(item.getDisplayName());
                }
                int unread=	item.getUnreadCount();
                text.setText(unread+"");

                btnDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        service.clearUnread(MelodyService.currentAccount, item.getStatusMessage(), (Activity) context);
                          refresh();
                        Bundle b = new Bundle();
                        b.putString("jid", "uu");
                        AppGlobals.listeners.dispatch(2, "CONTACT_UPDATED", b, null);

                    }
                });

                btnDel.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Toast.makeText(context, "حذف ",  Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

            }
        }
        return convertView;
    }

}
