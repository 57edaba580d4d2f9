/*
 * Data behind one roster row: its kind, an optional RosterEntry, an unread count and a status
 * text. getDisplayName prefers the entry's name, then the entry's user JID, and uses the fallback
 * name for rows without an entry.
 */
package info.teldano.android;

import org.jivesoftware.smack.RosterEntry;

public class RosterItem {

    public enum ContactKind {
        account, group, entry, self, muc
    }


    private ContactKind kind;
    private RosterEntry entry;
    private int unreadCount;
    private String fallbackName;
    private String statusMessage = null;
    private boolean expanded = false;

    /**
     * entry may be null; fallbackName stays null until set, so such an item's display name is null
     * until setFallbackName is called.
     */
    public RosterItem(ContactKind kind, RosterEntry entry) {
        this.kind = kind;
        this.entry = entry;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setUnreadCount(int val) {
        unreadCount = val;
    }

    public void setFallbackName(String val) {
        this.fallbackName = val;
    }

    public int getUnreadCount() {
        return this.unreadCount;
    }

    public void setStatusMessage(String val) {
        this.statusMessage = val;
    }

    public boolean isGroup() {
        return this.kind == ContactKind.group;
    }

    public String getDisplayName() {

        if (this.entry == null) {
            return this.fallbackName;
        }

        // An entry named "" or null shows its JID, so "a@x" without a name displays as "a@x".
        if (this.entry.getName() != null && this.entry.getName().length() > 0)
            return this.entry.getName();
        else
            return this.entry.getUser();
    }


}
