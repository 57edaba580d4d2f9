/*
 * Runs the entry screen that decides, on each resume, whether the user goes to the main screen or
 * to signup. onCreate sets up a button with a spinner, installs a crash handler and registers as a
 * listener. onResume first makes sure the runtime permissions are granted; answers come back
 * through onRequestPermissionsResult and its dialogs. It then looks up an enabled account through
 * the content provider, starts MelodyService if needed, and routes after 1200 ms; onPause cancels
 * that pending route. The static button and spinner let other code change this screen through
 * setButtonLabel and showErrorMessage, which post their work to the main looper.
 */
package info.teldano.android.nawrs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import believe.cht.fadeintextview.TextView;

import com.github.ybq.android.spinkit.style.WanderingCubes;

import info.teldano.R;
import info.teldano.android.Chats.ChatMessage;
import info.teldano.android.CrashHandler;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.signup.SignupActivity;
import info.teldano.android.talk.AppGlobals;
import info.teldano.android.talk.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WelcomeActivity extends android.support.v7.app.AppCompatActivity implements EventListener {
    /**
     * Static, so the static helpers below can reach the button of the latest created screen; set
     * in onCreate and null until then, which every helper checks before use.
     */
    private static Button accountButton;
    private static MelodyService melodyService;
    /**
     * Spinner drawn at the right side of accountButton; every path that leaves or reports an error
     * stops it.
     */
    private static WanderingCubes loadingDrawable;
    private WelcomePrefs bootstrap;
    // Holds the routing onResume posts, so that leaving the screen first can drop it.
    private final Handler routeHandler = new Handler();
    // Set when a permission answer arrives, so that the resume which follows it does not ask again.
    private boolean permissionsAnswered = false;

    /**
     * Sets the label at once on the calling thread, then posts the spinner stop to the main looper
     * with zero delay, so the drawable is only touched on the UI thread.
     */
    public static void setButtonLabel(final Context context, final String label) {

        try {
            if (accountButton != null)
                accountButton.setText(label);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadingDrawable != null)
                        loadingDrawable.stop();
                }
            }, 0);

        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

    }

    /**
     * Passes the same listener to both buttons, so the listener tells them apart by the which
     * argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", listener)
                .create().show();
    }

    /**
     * Stops the spinner, shows a message on the button for about one second, restores the label
     * and disconnects jid; a null errorMessage throws inside contains, which the catch prints, so
     * the disconnect is skipped.
     */
    public static void showErrorMessage(final String jid, final String errorMessage) {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadingDrawable != null)
                        loadingDrawable.stop();
                }
            }, 0);

            final String msg;
            // Any text containing 401, for example "HTTP 401", is replaced by a fixed message; any
            // other text is shown as it is.
            if (errorMessage.contains("401")) {
                msg = "كلمة المرور غير صحيحة";
            } else {
                msg = errorMessage;
            }
            // Both later posts go to this handler and count from now: the message appears at 400
            // ms and is replaced by the fixed label at 1400 ms.
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (accountButton != null)
                        accountButton.setVisibility(View.VISIBLE);
                    if (accountButton != null)
                        accountButton.setText(msg);

                }
            }, 400);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (accountButton != null)
                        accountButton.setText("الحساب");
                }
            }, 1400);
            // Runs right away, before either delayed post fires.
            MelodyService.getInstance().disconnectAccount(jid);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Stops the spinner before leaving, since the static drawable outlives this screen.
     */
    private void openMainActivity() {
        if (loadingDrawable != null)
            loadingDrawable.stop();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        this.finish();
        // Applied after startActivity and finish, so it animates this switch.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

    }

    /**
     * Ignores every event; the registration in onCreate does not change this screen.
     */
    @Override
    public void onEvent(int type, String status, Bundle data, ChatMessage chat) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcomeend);
            accountButton = (Button) findViewById(R.id.account_ok);

            accountButton.setText("SyriaTalk");
        TextView myText = (TextView) findViewById(R.id.ddd);
        myText.setText(R.string.app_name);
             // setCompoundDrawables draws a drawable inside its current bounds, so without these
             // 100 by 100 bounds the spinner would have no size.
             loadingDrawable = new WanderingCubes();
            loadingDrawable.setBounds(0, 0, 100, 100);
            loadingDrawable.setColor(Color.WHITE);
            accountButton.setCompoundDrawables(null, null, loadingDrawable, null);
            // A tap leaves for rxsem at once; the onPause that follows removes the pending route,
            // so only one screen opens.
            accountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), rxsem.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            // Replaces the uncaught exception handler for every thread of the process, not only
            // for this screen.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
            bootstrap = new WelcomePrefs(this);
            // Removed again in onPause.
            AppGlobals.listeners.addListener(this, 1089);

            if (Build.VERSION.SDK_INT >= 21) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(0xfff45d17);
            }

        }


    /**
     * The listener is added only in onCreate, so a later resume does not register it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        AppGlobals.listeners.removeListener(this);
        // The next resume posts the routing again.
        routeHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns true only when every listed permission is granted. Otherwise it requests just the
     * missing ones with code 88 and returns false, and the answer arrives in
     * onRequestPermissionsResult. onResume calls this on every resume but the one right after an
     * answer.
     */
    private boolean checkPermissions() {

        // On API 23 and above INTERNET and ACCESS_NETWORK_STATE are normal permissions granted at
        // install, so in practice the request holds only the storage and audio ones.
        int internet = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.INTERNET");
        int accesState = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_NETWORK_STATE");
        int permissionWriteExternalStorage =
                android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        int permissionExternalStorage =
                android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
        int recordAudio = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO");

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (recordAudio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add("android.permission.RECORD_AUDIO");
        }
        if (internet != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add("android.permission.INTERNET");
        }

        if (accesState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add("android.permission.ACCESS_NETWORK_STATE");
        }


        if (permissionWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }


        // READ_EXTERNAL_STORAGE is checked only on API 16 and above.
        if (permissionExternalStorage != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 16) {
            listPermissionsNeeded.add("android.permission.READ_EXTERNAL_STORAGE");
        }

        if (!listPermissionsNeeded.isEmpty()) {

            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 88);
            return false;
        }
        return true;
    }

    /**
     * Callback received when a permissions request has been completed.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 88: {
                permissionsAnswered = true;
                // Every permission starts as granted, because checkPermissions requests only the
                // missing ones. For example, if only RECORD_AUDIO was requested and granted, the
                // other four keep this default and the all-granted branch runs.
                Map<String, Integer> perms = new HashMap<>();

                perms.put("android.permission.INTERNET", PackageManager.PERMISSION_GRANTED);
                perms.put("android.permission.ACCESS_NETWORK_STATE", PackageManager.PERMISSION_GRANTED);
                perms.put("android.permission.WRITE_EXTERNAL_STORAGE", PackageManager.PERMISSION_GRANTED);
                if (Build.VERSION.SDK_INT >= 16)
                    perms.put("android.permission.READ_EXTERNAL_STORAGE", PackageManager.PERMISSION_GRANTED);
                perms.put("android.permission.RECORD_AUDIO", PackageManager.PERMISSION_GRANTED);

                // Fill with results
                if (grantResults.length > 0) {
                    // Overwrites the defaults with the real answers, relying on permissions and
                    // grantResults sharing indexes. An empty result array, as on a cancelled
                    // request, skips everything, and the screen stays until the next resume.
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    // Every one of the five must be granted; one denial leads to the dialogs
                    // below.
                    if (perms.get("android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED
                            && perms.get("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED
                            && perms.get("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED
                            && perms.get("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                            && perms.get("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                        // All Permissions Granted
                        startActivityForResult(new Intent(getApplicationContext(), SignupActivity.class), 0);
                        // Goes straight to signup, without the account lookup onResume makes.
                        finish();
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                    } else {
                        // Permission Denied
                        Log.d("jjj", "Some permissions are not granted ask again ");
                        //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                        //    shouldShowRequestPermissionRationale will return true
                        //show the dialog saying its necessary and try again
                        if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.INTERNET") ||
                                android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_NETWORK_STATE") ||
                                android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.RECORD_AUDIO") ||
                                android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") ||
                                android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                            // Reached when the platform still allows asking for at least one
                            // permission. OK reruns checkPermissions, which requests again only
                            // those still missing; Cancel closes the screen.
                            showConfirmDialog("Service Permissions are required for this app", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    switch (which) {
                                                        case DialogInterface.BUTTON_POSITIVE:
                                                            // The return value is not needed here, because the
                                                            // new answer comes back through this callback.
                                                            checkPermissions();
                                                            break;
                                                        case DialogInterface.BUTTON_NEGATIVE:
                                                            finish();
                                                            break;
                                                    }
                                                }
                                            }
                            );
                        } else {
                            //permission is denied (and never ask again is  checked)
                            //shouldShowRequestPermissionRationale will return false
                            showSettingsDialog();
                        }
                    }
                }
            }
        }
    }

    /**
     * Used when no rationale is due, for example after "never ask again", so granting is possible
     * only from the app's settings page.
     */
    private void showSettingsDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage("تصريح للتطبيق")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opening settings pauses this screen. On return, permissionsAnswered is
                        // already cleared, so onResume checks the permissions again.
                        startActivity((new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")).setData(Uri.parse("package:info.teldano")));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the screen is the only other way out, since without the
                        // permissions onResume never routes.
                        finish();
                    }
                });
        builder.show();
    }


    /**
     * Routing happens on every resume with the permissions granted, not only the first.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Right after an answer the dialogs shown for it ask again themselves.
        boolean permitted = !permissionsAnswered && checkPermissions();
        // Cleared on every resume, so only the one resume right after an answer is skipped; for
        // example, a return from settings checks again.
        permissionsAnswered = false;
        if (permitted)
        {
            melodyService = MelodyService.getInstance();


            // Counts accounts whose enabled column is '1'.
            Cursor currentCursor = getContentResolver().query(MelodyProvider.accountUri, null,
                    "enabled = '1'", null, null);

            // A null cursor is treated like no account and leads to signup; the cursor is closed
            // in both branches before anything is posted.
            if (currentCursor != null && currentCursor.getCount() >= 1) {
                currentCursor.close();

                // The service is started only when the instance reports no authenticated
                // connection.
                if (!melodyService.hasAuthenticatedConnection())
                    startService(new Intent(this, MelodyService.class));

                // The 1200 ms delay keeps this screen in view; posting through routeHandler lets
                // onPause cancel the route if the screen is left first.
                routeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        openMainActivity();

                    }
                }, 1200);
            } else {
                if (currentCursor != null)
                    currentCursor.close();

                // Same delay and cancellation as the account branch, but ends in signup.
                routeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
                        startActivityForResult(intent, 0);
                        finish();
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                }, 1200);

            }

        }


    }

}
