/*
 * Lists the conversations in AppGlobals.contactStore that have unread messages, one row each with
 * a name, the count and a delete button. refresh rebuilds the rows from the store. The constructor
 * calls it, and so does the delete button after it clears that conversation through the service
 * and dispatches CONTACT_UPDATED to AppGlobals.listeners. Each row is a RosterItem of the group
 * kind whose status message carries the conversation's jid.
 */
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

/**
 * The context passed in must be an Activity, because the delete button casts it to one.
 */
public class UnreadChatsAdapter extends ArrayAdapter<RosterItem> {
    private MelodyService service;
    private Context context;

    public UnreadChatsAdapter(Context context){
        super(context, 0);
        this.service = MelodyService.getInstance();
        this.context = context;

        refresh();
    }

    public void refresh() {
        // The name is reused from one contact to the next and set again for every row that is
        // added.
        String name = "";

        clear();

        // Rows follow the store's order, most recently updated first, and only contacts with a
        // count above zero are added.
        for (Contact contact : AppGlobals.contactStore.contactList) {

            if (contact.unreadCount > 0) {
                // The group kind is the only kind getView draws; every row added here is of that
                // kind.
                RosterItem item = new RosterItem(RosterItem.ContactKind.group, null);

                // A conference jid whose resource passes the "" check is named by its local part
                // plus the Arabic word for room.
                if (contact.jid.contains("conference") && StringUtils.parseResource(contact.jid) == "") {
                    name = StringUtils.parseName(contact.jid);
                    name = name + "  غرفة  ";
                    item.setFallbackName(name);
                } else {
                    // For other conference jids, the name comes from the resource part of the jid
                    // with the room's local part appended.
                    if (contact.jid.contains("conference") && StringUtils.parseResource(contact.jid) != "") {
                        String resource = contact.jid + "/" + StringUtils.parseName(contact.jid);
                        name = StringUtils.parseResource(resource);
                        item.setFallbackName(name);
                    } else item.setFallbackName(contact.jid);
                }

                // The jid is stored as the status message. getView reads it back to find the
                // roster entry and to clear the unread count.
                item.setStatusMessage(contact.jid);
                item.setUnreadCount(contact.unreadCount);
                add(item);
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
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The row is inflated without a parent, so the parent's layout parameters are not
                // applied to the row's root view.
                convertView = inflater.inflate(R.layout.cuot, null);
            }
            name= (TextView) convertView.findViewById(R.id.name);
            text = (TextView) convertView.findViewById(R.id.cot);
            ImageView  btnDel= (ImageView) convertView.findViewById(R.id.jid_dell);

            final String contactJid = item.getStatusMessage();
            {
                // The name shown is the roster entry's name under the current account when it has
                // one; otherwise it is the fallback name set in refresh.
                Roster roster = service.getRoster(MelodyService.currentAccount);
                {
                    RosterEntry entry = null;
                    if (roster != null) entry = roster.getEntry(item.getStatusMessage());
                    if (entry != null  && entry.getName() != null) {
                        name.setText(entry.getName());
                    } else
                        name.setText(item.getDisplayName());
                }
                int unread=	item.getUnreadCount();
                text.setText(unread+"");

                btnDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears the unread count through the service, then rebuilds the rows, so
                        // the cleared conversation drops out, and tells the listeners the contacts
                        // changed.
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
                        // A long press only shows a short toast; it removes nothing.
                        Toast.makeText(context, "حذف ",  Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

            }
        }
        return convertView;
    }

}
