package info.teldano.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import info.teldano.R;
import info.teldano.android.nawrs.MainActivity;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.room.RoomsFragment;
import info.teldano.android.signup.SignupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Group rooms on Prosody's MUC: the app's account and a plain Smack peer. */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {

    @After
    public void disconnect() {
        MelodyService.getInstance().disconnectAll();
    }

    /** Signs up, opens the main screen and its rooms tab, and pulls the list to refresh. */
    static RoomsFragment roomsTab() throws Exception {
        AppDriver.signedUpAccount();
        AppCompatActivity main = (AppCompatActivity) opened(SignupActivity.activity);
        ((TabLayout) main.findViewById(R.id.tabsx)).getTabAt(3).select();
        AppDriver.idle(500);
        RoomsFragment rooms = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof RoomsFragment)
                rooms = (RoomsFragment) f;
        // What the list's SwipeRefreshLayout calls when pulled down (its spinner animation, which
        // hands the pull on, does not run here).
        rooms.onRefresh();
        RecyclerView list = rooms.getView().findViewById(R.id.recyclerView);
        AppDriver.waitFor(() -> list.getChildCount() > 0);
        return rooms;
    }

    /** Waits until from starts a screen of the app, and opens it. */
    static Activity opened(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        AppDriver.waitFor(() -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null)
                next[0] = intent;
            return next[0] != null;
        });
        return AppDriver.open(next[0]);
    }

    static View row(RoomsFragment rooms, String title) {
        RecyclerView list = rooms.getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title))
                return row;
        }
        return null;
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void savedRoomsShownAddedEditedAndRemoved() throws Exception {
        RoomsFragment rooms = roomsTab();
        assertNotNull(row(rooms, "lobby") == null ? row(rooms, "تعارف") : row(rooms, "lobby"));

        String name = AppDriver.uniqueName();
        shadowOf(rooms.getActivity()).clickMenuItem(R.id.add_room);
        Dialog add = ShadowDialog.getLatestDialog();
        type(add, R.id.room_name, name);
        type(add, R.id.nick_name, "sam");
        add.findViewById(R.id.positive_button).performClick();
        AppDriver.idle(500);
        assertEquals("sam", ((TextView) row(rooms, name).findViewById(R.id.time)).getText().toString());
        assertEquals("sam", MainActivity.chatPreferences.getString("nick_" + name + "@conference.chat.example", null));

        row(rooms, name).findViewById(R.id.more).performClick();
        AppDriver.clickText("تعديل");
        Dialog edit = ShadowDialog.getLatestDialog();
        type(edit, R.id.nick_name, "max");
        edit.findViewById(R.id.positive_button).performClick();
        AppDriver.idle(500);
        assertEquals("max", ((TextView) row(rooms, name).findViewById(R.id.time)).getText().toString());
        assertEquals("max", MainActivity.chatPreferences.getString("nick_" + name + "@conference.chat.example", null));

        row(rooms, name).findViewById(R.id.more).performClick();
        AppDriver.clickText("حذف");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        AppDriver.idle(500);
        assertNull(row(rooms, name));
        assertFalse(MainActivity.chatPreferences.contains("room_" + name + "@conference.chat.example"));
    }
}
