/*
 * Shows the animated splash, makes sure the runtime permissions are granted, then sends the user
 * on to the main screen or to sign-up. initSplash configures the animation and installs
 * CrashHandler, and onResume calls checkPermissions, which requests any missing permission under
 * request code 88. onRequestPermissionsResult then either routes through animationsFinished, asks
 * again with an explanation, or points to the app's settings page. animationsFinished is also
 * called by the splash library when its animations end, and the launched flag makes the first of
 * these calls the only one that navigates.
 */
package info.teldano.android.nawrs;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.daimajia.androidanimations.library.Techniques;
import com.viksaa.sssplash.lib.activity.AwesomeSplash;
import com.viksaa.sssplash.lib.model.ConfigSplash;

import info.teldano.R;
import info.teldano.android.CrashHandler;
import info.teldano.android.Chats.ChatMessage;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.signup.SignupActivity;
import info.teldano.android.talk.AppGlobals;
import info.teldano.android.talk.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * initSplash() sets up the welcome animation. animationsFinished() decides where to go next,
 * depending on whether any account is enabled.
 */
public class SplashScreenActivity extends AwesomeSplash implements EventListener {

    /**
     * Taken from MelodyService.getInstance() in animationsFinished, to test for an authenticated
     * connection before starting the service.
     */
    private static MelodyService melodyService;
    private boolean launched = false;
    // Set when a permission answer arrives, so that the resume which follows it does not ask again.
    private boolean permissionsAnswered = false;

    /**
     * Both buttons share one listener, so that listener has to switch on the button id to tell OK
     * from Cancel.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(SplashScreenActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
     }
    private void openMainActivity() {
        Intent in = new Intent(SplashScreenActivity.this, MainActivity.class);
        startActivity(in);
        finish();
        overridePendingTransition(R.anim.push_left_in,
                R.anim.push_left_out);
    }

    /**
     * Collects every permission not yet granted and requests them together under code 88, the code
     * onRequestPermissionsResult handles. Returns false when a request was made and true when
     * nothing is missing; for example, with only audio recording and storage writing denied, the
     * request holds those two and the method returns false. Storage reading is requested only on
     * API 16 and up.
     */
    private boolean checkPermissions() {

        List<String> allNeededPermissions = null;
        int internet = ContextCompat.checkSelfPermission(SplashScreenActivity.this, android.Manifest.permission.INTERNET);
        int networkAccess = ContextCompat.checkSelfPermission(SplashScreenActivity.this, android.Manifest.permission.ACCESS_NETWORK_STATE);
        int writeStorage = ContextCompat.checkSelfPermission(SplashScreenActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStorage = ContextCompat.checkSelfPermission(SplashScreenActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int recordAudio = ContextCompat.checkSelfPermission(SplashScreenActivity.this, Manifest.permission.RECORD_AUDIO);

        allNeededPermissions = new ArrayList<>();
        if (recordAudio != PackageManager.PERMISSION_GRANTED)
            allNeededPermissions.add(Manifest.permission.RECORD_AUDIO);
        if (internet != PackageManager.PERMISSION_GRANTED)
            allNeededPermissions.add(android.Manifest.permission.INTERNET);
        if (networkAccess != PackageManager.PERMISSION_GRANTED)
            allNeededPermissions.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
        if (writeStorage != PackageManager.PERMISSION_GRANTED)
            allNeededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readStorage != PackageManager.PERMISSION_GRANTED )
            if (Build.VERSION.SDK_INT >= 16)
                allNeededPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (!allNeededPermissions.isEmpty())
        {
            ActivityCompat.requestPermissions(SplashScreenActivity.this,
                    allNeededPermissions.toArray(new String[allNeededPermissions.size()]),
                    88);
            return false;
        }
        return true;
    }
    /**
     * Reached when the user has denied and no rationale may be shown any more. Yes opens the
     * system details page for the package info.teldano so permissions can be granted by hand, and
     * onResume checks again when the user comes back; Cancel closes the splash.
     */
    private void showSettingsDialog() {
        android.support.v7.app.AlertDialog.Builder alertDialog;
        alertDialog = new android.support.v7.app.AlertDialog.Builder(SplashScreenActivity.this);
        alertDialog.setMessage("تصريح للتطبيق");
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:info.teldano"));
                SplashScreenActivity.this.startActivity(localIntent);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.show();
    }
    @Override
    public void onEvent(int i, String s, Bundle bundle, ChatMessage chatMessage) {

    }

    @Override
    public void initSplash(ConfigSplash welcomeScreenConfiguration) {
        // Set first, so that crashes from any thread during start-up go to CrashHandler; the
        // default handler is process-wide, not tied to this activity.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(SplashScreenActivity.this));

        // Colours in this configuration are passed as resource ids, not colour values.
        welcomeScreenConfiguration.setBackgroundColor(R.color.colorPrimary);

        welcomeScreenConfiguration.setAnimCircularRevealDuration(700);

        welcomeScreenConfiguration.setRevealFlagX(4);

        welcomeScreenConfiguration.setRevealFlagY(2);

        welcomeScreenConfiguration.setLogoSplash(R.mipmap.ic_launcher);

        welcomeScreenConfiguration.setAnimLogoSplashDuration(700);

        welcomeScreenConfiguration.setAnimLogoSplashTechnique(Techniques.Bounce);


        welcomeScreenConfiguration.setOriginalHeight(400);

        welcomeScreenConfiguration.setOriginalWidth(400);

        welcomeScreenConfiguration.setAnimPathStrokeDrawingDuration(1000);

        welcomeScreenConfiguration.setPathSplashStrokeSize(3);

        welcomeScreenConfiguration.setPathSplashStrokeColor(R.color.colorWhite);

        welcomeScreenConfiguration.setAnimPathFillingDuration(1000);

        welcomeScreenConfiguration.setPathSplashFillColor(R.color.colorPrimaryDark);

        welcomeScreenConfiguration.setTitleSplash(getString(R.string.app_name));

        welcomeScreenConfiguration.setTitleTextColor(R.color.colorWhite);

        welcomeScreenConfiguration.setTitleTextSize(30.0F);

        welcomeScreenConfiguration.setAnimTitleDuration(1000);

        welcomeScreenConfiguration.setAnimTitleTechnique(Techniques.FlipInX);
    }

    @Override
    public void animationsFinished() {
        // Reached from the end of the animation and from granted permissions: it routes once.
        if (launched)
            return;
        launched = true;
        // With at least one enabled account, MelodyService is started only when it has no
        // authenticated connection, then MainActivity opens. With none, SignupActivity opens. The cursor
        // is closed before navigating on both paths.
        melodyService=MelodyService.getInstance();
        ContentResolver resolver=getContentResolver();
        Cursor cr=resolver.query(MelodyProvider.accountUri, null,
                "enabled = '1'", null, null);
        // Any enabled row at all counts; the accounts themselves are not read here.
        if (cr!=null && cr.getCount() >=1) {
            cr.close();
            if (!melodyService.hasAuthenticatedConnection()) {
                Intent serviceIntent = new Intent(SplashScreenActivity.this, MelodyService.class);
                startService(serviceIntent);
            }

            openMainActivity();

        } else {
            if (cr != null)
                cr.close();
            Intent i = new Intent(getApplicationContext(), SignupActivity.class);
            startActivityForResult(i, 0);
            // Finishing right after starting SignupActivity keeps the back button from returning
            // to the splash.
            this.finish();
            // Same slide transition that openMainActivity uses.
            overridePendingTransition(R.anim.push_left_in,
                    R.anim.push_left_out);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters this activity from AppGlobals.listeners whenever it leaves the foreground.
        AppGlobals.listeners.removeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the code that checkPermissions uses is handled; any other code is ignored.
            case 88: {
                permissionsAnswered = true;
                // Every needed permission is first set to 0, which is
                // PackageManager.PERMISSION_GRANTED, and then overwritten by the returned results.
                // A permission that was already granted, and so was not part of the request,
                // therefore counts as granted: if only RECORD_AUDIO was requested and allowed, all
                // five checks pass.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(android.Manifest.permission.INTERNET, 0);
                perms.put(android.Manifest.permission.ACCESS_NETWORK_STATE, 0);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
                if (Build.VERSION.SDK_INT >= 16)
                    perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
                perms.put(Manifest.permission.RECORD_AUDIO, 0);
                // Fill with results
                if (grantResults.length > 0) {
                    // Reached only with a non-empty result. An interrupted request returns none,
                    // and then nothing is done here; the resume right after is skipped too, so the
                    // next check comes with a later resume.
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    // All five must be granted to continue; a single denial leads to the dialogs
                    // below.
                    if (perms.get(Manifest.permission.INTERNET ) == PackageManager.PERMISSION_GRANTED
                            && perms.get(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
                    {
                        // All granted: go on as the splash does, by the accounts.
                        animationsFinished();

                    }
                    else {
                        Log.d("jjj", "Some permissions are not granted ask again ");
                        //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                        // shouldShowRequestPermissionRationale will return true
                        //show a dialog saying it's necessary and try again
                        if (ActivityCompat.shouldShowRequestPermissionRationale(SplashScreenActivity.this,
                                android.Manifest.permission.INTERNET)
                                || ActivityCompat.shouldShowRequestPermissionRationale(SplashScreenActivity.this,
                                android.Manifest.permission.ACCESS_NETWORK_STATE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(SplashScreenActivity.this,
                                Manifest.permission.RECORD_AUDIO)
                                || ActivityCompat.shouldShowRequestPermissionRationale(SplashScreenActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(SplashScreenActivity.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            showMessageDialog("Service Permissions are required for this app",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // Requests again only what is still missing, since
                                                    // checkPermissions rebuilds its list from the
                                                    // current grants.
                                                    checkPermissions();
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    // quit the app
                                                    finish();
                                                    break;
                                            }
                                        }
                                    });
                        }

                        else {
                            //permission is denied (and never ask again is  checked)
                            //shouldShowRequestPermissionRationale will return false
                            showSettingsDialog();

                        }
                    }
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Permissions are checked again each time the screen returns, except right after an
        // answer: the dialogs shown for that answer ask again themselves.
        if (!permissionsAnswered)
            checkPermissions();
        // Reset on every resume, so that only the one resume right after a permission answer skips
        // the check.
        permissionsAnswered = false;
    }
}
