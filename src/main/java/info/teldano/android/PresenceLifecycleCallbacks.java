/*
 * Switches the user's own XMPP presence as the app moves between foreground and background.
 * onActivityResumed sets resumeState to 1, and onActivityPaused or a UI-hidden trim sets it to 0;
 * stop, destroy, trim and resume then call updatePresence. With state 0 it saves the preferred
 * presence, marks the service suspended and broadcasts away with a last-seen time; with state 1 it
 * rebroadcasts the saved presence. When A opens B the order is A paused, B resumed, A stopped, so
 * by A's stop the state is 1 again and no away is sent.
 */
package info.teldano.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import info.teldano.android.nawrs.MelodyService;

import java.util.Date;

import org.jivesoftware.smack.packet.Presence;

@TargetApi(14)
public class PresenceLifecycleCallbacks implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    /**
     * Static, so it is shared by every instance: 1 after any resume, 0 after a pause or a
     * UI-hidden trim.
     */
    public static int resumeState;

    private static final String TAG = "a";

    /**
     * Set whenever the away branch is entered, even if it returns early, and cleared by the next
     * foreground update.
     */
    public boolean restorePending = false;

    // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        Log.i(TAG, activity.getLocalClassName());
        resumeState = 1;
        updatePresence(activity);
    }

    public void onActivityPaused(Activity activity) {
        Log.i(TAG, activity.getLocalClassName());
        resumeState = 0;
    }

    // ComponentCallbacks2
    public void onTrimMemory(int level) {
        switch (level) {
            // Only TRIM_MEMORY_UI_HIDDEN is handled; it arrives when the app's whole UI leaves the
            // screen, and other levels do nothing.
            case TRIM_MEMORY_UI_HIDDEN:
                resumeState = 0;

                // updatePresence does not read the activity, so null is accepted.
                updatePresence(null);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    public void onLowMemory() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        updatePresence(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.i(TAG, activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        updatePresence(activity);
    }

    // Sends an away presence while no activity is in front and restores the saved one when an activity returns.
    public void updatePresence(final Activity activity) {
        final MelodyService melodyService = MelodyService.getInstance();

        if (resumeState == 0) {
            restorePending = true;

            // Without an authenticated connection nothing is sent, but restorePending stays true
            // for the next resume.
            if (!melodyService.hasAuthenticatedConnection())
                return;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(melodyService);

            // The "statusawayq" preference turns the automatic away status off when true.
            if (prefs.getBoolean("statusawayq", false))
                return;

            // Once suspended, further background calls send nothing until a resume clears the
            // flag.
            if (!melodyService.isSuspended()) {

                String currentMode = prefs.getString("currentMode", Presence.Mode.available.name());
                String currentStatus = prefs.getString("currentStatus", "");


                Presence newPresence = new Presence(Presence.Type.available);
                newPresence.setStatus(currentStatus);
                // currentMode must hold the name of a Presence.Mode constant; any other text makes
                // valueOf throw IllegalArgumentException.
                newPresence.setMode(Presence.Mode.valueOf(currentMode));
                newPresence.setPriority(0);

                // Saves the preferred presence that the resume branch later rebroadcasts.
                melodyService.setOwnPresence(newPresence);

                melodyService.setSuspended(true);

                Date now = new Date();

                now.setTime(System.currentTimeMillis());

                // The status text is a fixed prefix, a newline and the current time in the
                // device's 12- or 24-hour format.
                String reason = "اخر ظهور الساعة\n" + DateFormat.getTimeFormat(melodyService).format(now);
                melodyService.broadcastPresence(reason, Presence.Mode.away.name(), 0);
            }

        } else {
            // Restores only when this instance marked a restore and the service is still
            // suspended, using the status and mode saved at setOwnPresence.
            if (restorePending && (melodyService.suspended)) {
                melodyService.suspended = false;
                melodyService.broadcastPresence(melodyService.ownPresence.getStatus(), melodyService.ownPresence.getMode().name(), 0);
            }
            restorePending = false;
        }
    }
}
