/*
 * Stand-in for SublimeNavigationView's SublimeBaseMenuItem (no registry serves the library): one
 * item of a SublimeMenu. Its type comes from its id's name: text_with_badge_item_*, switch_item_*,
 * checkbox_item_*, separator_item_*, anything else a text item. Changes redraw the menu.
 * The title comes from the menu resource; setBadgeText (which the library has on its badge
 * items) sets the badge text.
 */
package com.appeaser.sublimenavigationviewlibrary;

public class SublimeBaseMenuItem {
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
    SublimeMenu menu;

    SublimeBaseMenuItem(int id, int type) {
        this.id = id;
        this.type = type;
    }

    public int getItemId() {
        return id;
    }

    public boolean isChecked() {
        return checked;
    }

    public SublimeBaseMenuItem setChecked(boolean checked) {
        this.checked = checked;
        changed();
        return this;
    }

    public SublimeBaseMenuItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        changed();
        return this;
    }

    public SublimeBaseMenuItem setVisible(boolean visible) {
        this.visible = visible;
        changed();
        return this;
    }

    public SublimeBaseMenuItem setBadgeText(CharSequence badge) {
        this.badge = badge;
        changed();
        return this;
    }

    public SublimeBaseMenuItem setHint(CharSequence hint) {
        this.hint = hint;
        changed();
        return this;
    }

    public SublimeBaseMenuItem setIcon(int icon) {
        this.icon = icon;
        changed();
        return this;
    }

    private void changed() {
        if (menu != null)
            menu.changed();
    }
}
