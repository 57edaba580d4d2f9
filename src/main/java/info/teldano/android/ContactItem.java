/*
 * One row of the contact list: a fixed kind (account, group, roster entry, the user's own row or a
 * room), an address, an optional roster entry, and a settable alias, account and highlight flag.
 * The is… checks compare the kind, and getDisplayName picks the label shown for the row.
 */
package info.teldano.android;

import org.jivesoftware.smack.RosterEntry;

public class ContactItem {

    public enum ItemType {
        account,
        group,
        entry,
        self,
        muc
    }

    private ItemType type;
    private String jid;
    private RosterEntry entry;
    private boolean highlighted = false;
    private String alias;
    private String nickname = null;
    private String statusText = null;
    private String presenceText = null;
    private String subtitle = "";
    private String account;
    
    /**
     * Kind, address and entry are fixed from here on; no setter replaces them.
     */
    public ContactItem(String jid, ItemType type, RosterEntry entry) {
        super();
        this.jid = jid;
        this.type = type;
        this.entry = entry;
    }
    
    public void setAlias(String alias) {
        this.alias = alias;
    }
    
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
    
    public boolean isGroup() {
        return type == ItemType.group;
    }
    
    public boolean isAccount() {
        return type == ItemType.account;
    }
    
    public boolean isEntry() {
        return type == ItemType.entry;
    }
    
    public boolean isSelf() {
        return type == ItemType.self;
    }
    
    public boolean isMuc() {
        return type == ItemType.muc;
    }
    
    public boolean isHighlighted() {
        return highlighted;
    }
    
    /** The account the row belongs to. */
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public RosterEntry getEntry() {
        return entry;
    }
    
    /**
     * With a roster entry, the entry's non-empty name wins, else its user, e.g. name "" gives
     * "bob@host"; the alias is used only when there is no entry, and may be null.
     */
    public String getDisplayName() {
        if (entry == null) {
            return alias;
        }
        else {
            if ((entry.getName() != null) && (entry.getName().length() > 0)) {
                return entry.getName(); 
            }
            else {
                return entry.getUser();
            }
        }
    }

    public String getJid() {
        return jid;
    }
}
