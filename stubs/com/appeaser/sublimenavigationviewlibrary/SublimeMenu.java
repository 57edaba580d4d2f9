/*
 * Stand-in for SublimeNavigationView's SublimeMenu (no registry serves the library): the items
 * of a navigation menu, read from a menu XML resource (<item> elements with android:id, title,
 * icon, checked, enabled and visible, in <group>s or not). Parcelable, so it can be kept in a
 * saved instance state.
 */
package com.appeaser.sublimenavigationviewlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SublimeMenu implements Parcelable {
    private static final int[] ITEM_ATTRS = sorted(android.R.attr.id, android.R.attr.title,
            android.R.attr.icon, android.R.attr.checked, android.R.attr.enabled, android.R.attr.visible);

    final List<SublimeBaseMenuItem> items = new ArrayList<>();
    private Runnable onChange;

    SublimeMenu() {
    }

    public SublimeBaseMenuItem getMenuItem(int id) {
        for (SublimeBaseMenuItem item : items)
            if (item.id == id)
                return item;
        return null;
    }

    static SublimeMenu inflate(Context context, int menuRes) {
        SublimeMenu menu = new SublimeMenu();
        XmlResourceParser parser = context.getResources().getXml(menuRes);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"item".equals(parser.getName()))
                    continue;
                TypedArray a = context.obtainStyledAttributes(attrs, ITEM_ATTRS);
                int id = a.getResourceId(index(android.R.attr.id), 0);
                SublimeBaseMenuItem item = new SublimeBaseMenuItem(id, typeOf(context, id));
                item.title = a.getText(index(android.R.attr.title));
                item.icon = a.getResourceId(index(android.R.attr.icon), 0);
                item.checked = a.getBoolean(index(android.R.attr.checked), false);
                item.enabled = a.getBoolean(index(android.R.attr.enabled), true);
                item.visible = a.getBoolean(index(android.R.attr.visible), true);
                a.recycle();
                menu.add(item);
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException("Error inflating menu XML", e);
        } finally {
            parser.close();
        }
        return menu;
    }

    private static int typeOf(Context context, int id) {
        if (id == 0)
            return SublimeBaseMenuItem.TEXT;
        String name = context.getResources().getResourceEntryName(id);
        if (name.startsWith("text_with_badge_item_"))
            return SublimeBaseMenuItem.TEXT_WITH_BADGE;
        if (name.startsWith("switch_item_"))
            return SublimeBaseMenuItem.SWITCH;
        if (name.startsWith("checkbox_item_"))
            return SublimeBaseMenuItem.CHECKBOX;
        if (name.startsWith("separator_item_"))
            return SublimeBaseMenuItem.SEPARATOR;
        return SublimeBaseMenuItem.TEXT;
    }

    private static int[] sorted(int... attrs) {
        Arrays.sort(attrs);
        return attrs;
    }

    private static int index(int attr) {
        return Arrays.binarySearch(ITEM_ATTRS, attr);
    }

    private void add(SublimeBaseMenuItem item) {
        item.menu = this;
        items.add(item);
    }

    void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    void changed() {
        if (onChange != null)
            onChange.run();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (SublimeBaseMenuItem item : items) {
            dest.writeInt(item.id);
            dest.writeInt(item.type);
            TextUtils.writeToParcel(item.title, dest, flags);
            TextUtils.writeToParcel(item.hint, dest, flags);
            TextUtils.writeToParcel(item.badge, dest, flags);
            dest.writeInt(item.icon);
            dest.writeInt(item.checked ? 1 : 0);
            dest.writeInt(item.enabled ? 1 : 0);
            dest.writeInt(item.visible ? 1 : 0);
        }
    }

    public static final Creator<SublimeMenu> CREATOR = new Creator<SublimeMenu>() {
        @Override
        public SublimeMenu createFromParcel(Parcel source) {
            SublimeMenu menu = new SublimeMenu();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                SublimeBaseMenuItem item = new SublimeBaseMenuItem(source.readInt(), source.readInt());
                item.title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
                item.hint = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
                item.badge = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
                item.icon = source.readInt();
                item.checked = source.readInt() != 0;
                item.enabled = source.readInt() != 0;
                item.visible = source.readInt() != 0;
                menu.add(item);
            }
            return menu;
        }

        @Override
        public SublimeMenu[] newArray(int size) {
            return new SublimeMenu[size];
        }
    };
}
