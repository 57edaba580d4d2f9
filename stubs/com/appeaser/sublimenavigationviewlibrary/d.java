/*
 * Stand-in for SublimeNavigationView's SublimeBaseMenuItem (obfuscated name
 * com.appeaser.sublimenavigationviewlibrary.d; no registry serves the library): one item of a
 * SublimeMenu (h). Its type comes from its id's name: text_with_badge_item_*, switch_item_*,
 * checkbox_item_*, separator_item_*, anything else a text item. Changes redraw the menu.
 * The title comes from the menu resource; a(CharSequence) sets the badge text.
 */
package com.appeaser.sublimenavigationviewlibrary;

public class d {
    static final int TEXT = 0;
    static final int TEXT_WITH_BADGE = 1;
    static final int SWITCH = 2;
    static final int CHECKBOX = 3;
    static final int SEPARATOR = 4;

    final int id;
    final int type;
    CharSequence title;
    CharSequence hint;
    CharSequence badge;
    int icon;
    boolean checked;
    boolean enabled;
    boolean visible;
    h menu;

    d(int id, int type) {
        this.id = id;
        this.type = type;
    }

    /** getItemId */
    public int f() {
        return id;
    }

    /** isChecked */
    public boolean m() {
        return checked;
    }

    /** setChecked */
    public d e(boolean checked) {
        this.checked = checked;
        changed();
        return this;
    }

    /** setEnabled */
    public d b(boolean enabled) {
        this.enabled = enabled;
        changed();
        return this;
    }

    /** setVisible */
    public d h(boolean visible) {
        this.visible = visible;
        changed();
        return this;
    }

    /** setBadgeText */
    public d a(CharSequence badge) {
        this.badge = badge;
        changed();
        return this;
    }

    /** setHint */
    public d b(CharSequence hint) {
        this.hint = hint;
        changed();
        return this;
    }

    /** setIcon */
    public d a(int icon) {
        this.icon = icon;
        changed();
        return this;
    }

    private void changed() {
        if (menu != null)
            menu.changed();
    }
}
