/*
 * Lets the signed-in user set presence and status text and edit their XMPP vCard, including the
 * avatar. onCreate builds the screen and, after a one-second delay, VCardLoadTask fetches the
 * vCard in the background and fills the form. Picking a gallery image goes through
 * onActivityResult into cacheAndScaleAvatarImage, which leaves a 170-pixel JPEG in avatarJpeg.
 * Confirming a delete sets avatarDeleted. The OK button reads these fields and vcardEnabled, sends
 * the edited vCard from a background thread, and starts one of the two static upload tasks to post
 * the avatar over HTTP.
 */
package info.teldano.android.nawrs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;

import info.teldano.R;
import info.teldano.android.BitmapUtils;
import info.teldano.android.Chats.ImageUtils;
import info.teldano.android.StoragePaths;
import info.teldano.android.dbsqlitfor.MelodyProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.VCard;

public class ProfailActivity extends android.support.v7.app.AppCompatActivity
{

    // vCard avatar
    private String selectedImagePath;
    private ImageView avatarView;
    SpinnerItemAdapter statusAdapter;

    /**
     * Filled by VCardLoadTask and then edited and saved by the OK button's thread; it stays null
     * when no connection exists or the load fails.
     */
    private VCard vcard = null;

    private VCard olxvVCard = null;

    /**
     * Set to 1 only when the delete action in deleteAvatar is confirmed. The OK button then clears
     * the vCard photo and starts ProfileUploadTask.
     */
    private int avatarDeleted = 0;
    /**
     * Static, so it outlives the activity. It is 1 from the moment OK finds a change to send until
     * the background save ends, whether the save succeeds or fails.
     */
    public static int saveState = 0;

    private byte[] pictureBytes = null;

    /**
     * Flipped between 0 and 1 by the vCard button, which also shows or hides the form. At 1, OK
     * saves the form fields even when the avatar is unchanged.
     */
    private int vcardEnabled = 0;
    // edittexts
    private EditText nameEdit;
    private EditText birthdayEdit;
    private EditText emailEdit;
    private EditText addressEdit;
    private EditText otherEdit;
    private EditText phoneEdit;
    private EditText urlEdit;
    private EditText statusEdit;
    /**
     * Static because deleteAvatar anchors its Snackbar here; onCreate sets it.
     */
    private static CoordinatorLayout snackbarContainer;
    private LinearLayout vcardLayout;
    /**
     * Raw image bytes, either read from the picked gallery item or taken from the loaded vCard's
     * photo.
     */
    private byte[] pickedImageBytes = null;

    private ProgressBar progressBar;

    /**
     * JPEG bytes for a new avatar, set only by encodeAvatarJpeg after a gallery pick. When
     * non-null, OK puts them in the vCard.
     */
    private byte[] avatarJpeg = null;

    /**
     * Shared service singleton that supplies the XMPP connection, the in-memory avatar table and
     * settings storage.
     */
    private MelodyService melody = MelodyService.getInstance();

    /**
     * Decodes a picked image and shows it. It also stores the bitmap in the service's avatar table
     * under the current JID, writes the original bytes to the image cache file named after that
     * JID, and calls encodeAvatarJpeg. Through that call it is the only path that sets avatarJpeg.
     */
    private void cacheAndScaleAvatarImage(byte[] bytes) {
        Hashtable<String, Bitmap> avatars = melody.getAvatars();
        Bitmap bmp;

        // get max avatar size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The screen width caps the displayed width; both screen dimensions go to
        // calculateInSampleSize.
        final int maxSize = displayMetrics.widthPixels;
        final int minSize = displayMetrics.heightPixels;

        // get image size
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode reads only the image bounds into opts, so calculateInSampleSize can
        // pick a sample size before any pixels are loaded.
        opts.inJustDecodeBounds = true;
        bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

        // load bitmap
        opts.inSampleSize = BitmapUtils.calculateInSampleSize(opts, maxSize, minSize);
        opts.inJustDecodeBounds = false;
        bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

        // scale bitmap to appropriate size
        if (bmp != null) {
            final int w = bmp.getWidth();
            // A wide decode is fitted to the screen width with its aspect kept, for example
            // 2000x1500 on a 1080-pixel screen gives 1080x810. The height is computed as
            // h*maxSize/w in ints, so it is rounded down.
            if (w > maxSize) {
                final int h = bmp.getHeight();
                bmp = Bitmap.createScaledBitmap(bmp, maxSize, h * maxSize / w, true);
            } else {
                // A narrower image is enlarged by the screen density instead, for example 400x300
                // at density 2.0 becomes 800x600.
                final int scaledWidth = (int) (w * getResources().getDisplayMetrics().density);
                final int scaledHeight = (int) (bmp.getHeight() * getResources().getDisplayMetrics().density);
                bmp = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, true);
            }
            // display in imageview
            avatarView.setImageBitmap(bmp);

            // add to cache
            avatars.put(getCurrentJid(), bmp);

            // save to cache
            try {
                (new File(StoragePaths.imageCacheDir)).mkdirs();
                // The cache file holds the original bytes, not the scaled bitmap. Any write
                // failure is ignored, and the method still goes on to build the JPEG.
                FileOutputStream fos = new FileOutputStream(StoragePaths.imageCacheDir + "/" + getCurrentJid());
                try {
                    fos.write(bytes);
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                // do nothing
            }

            // encode bitmap to jpeg

            this.encodeAvatarJpeg(bmp);
        }
    }

    /**
     * Same decode, scale and cache-write steps as cacheAndScaleAvatarImage, used for the avatar
     * that comes with a loaded vCard. It leaves avatarJpeg and the avatar table untouched, so
     * loading alone does not make OK treat the avatar as changed.
     */
    private void scaleAndSaveAvatarImage(byte[] bytes) {


        // get max avatar size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int maxSize = displayMetrics.widthPixels;
        final int minSize = displayMetrics.heightPixels;

        // get image size
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

        // load bitmap
        opts.inSampleSize = BitmapUtils.calculateInSampleSize(opts, maxSize, minSize);
        opts.inJustDecodeBounds = false;
        bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

        // scale bitmap to appropriate size
        if (bmp != null) {
            int w = bmp.getWidth();
            if (w > maxSize) {
                int h = bmp.getHeight();
                bmp = Bitmap.createScaledBitmap(bmp, maxSize, h * maxSize / w, true);
            } else {
                int scaledWidth = (int) (w * getResources().getDisplayMetrics().density);
                int scaledHeight = (int) (bmp.getHeight() * getResources().getDisplayMetrics().density);
                bmp = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, true);
            }
            // display in imageview
            avatarView.setImageBitmap(bmp);


            // save to cache
            try {
                (new File(StoragePaths.imageCacheDir)).mkdirs();
                FileOutputStream fos = new FileOutputStream(StoragePaths.imageCacheDir + "/" + getCurrentJid());
                try {
                    fos.write(bytes);
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }


    /**
     * Reads a whole file into memory. It throws IOException when the file cannot be opened, or
     * when its length does not fit an int: a file of 2^31 bytes casts to a negative int that
     * differs from the long length.
     */
    public static byte[] readFileBytes(String filePath) throws IOException {
        byte[] buffer = null;
        RandomAccessFile f = new RandomAccessFile(filePath, "r");
        try {
            long longlength = f.length();
            int length = (int) longlength;
            // A length of 2^31 or more changes value when cast to int, so the comparison catches
            // it before the array is allocated.
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            buffer = new byte[length];
            f.readFully(buffer);
        } finally {
            f.close();
        }
        return buffer;
    }


    /**
     * Maps a spinner position to an XMPP presence mode string. Positions 0 to 4 follow the order
     * of the items built in onCreate, and any position other than 0 to 5 gives null.
     */
    private static String getPresenceMode(int position) {
        String show = null;
        switch (position) {
            case 0:
                show = "available";
                break;

            case 1:
                show = "away";
                break;

            case 2:
                show = "xa";
                break;

            case 3:
                show = "dnd";
                break;

            case 4:
                show = "chat";
                break;

            case 5:
                show = "unavailable";
                break;
        }

        return show;
    }

    /**
     * Returns the Arabic display label for the same positions as getPresenceMode, or null for an
     * unknown position.
     */
    private static String getPresenceLabel(int position) {
        String label = null;
        switch (position) {
            case 0:
                label = "متصل";
                break;

            case 1:
                label = "بعيد";
                break;

            case 2:
                label = "غير متوفر";
                break;

            case 3:
                label = "عدم الازعاج";
                break;

            case 4:
                label = "متوفر للدردشة";
                break;

            case 5:
                label = "غير متصل";
                break;
        }

        return label;
    }

    /**
     * Queries the account provider for rows with enabled = '1' and returns the trimmed jid of the
     * first row, or null when there is no such row or the cursor is null. Every call runs a new
     * query, and the cursor is closed on both paths.
     */
    public static String getCurrentJid() {
        String sql = "enabled = '1'";
        Cursor cursor = MelodyService.getInstance().getContentResolver().query(MelodyProvider.accountUri, null, sql, null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            String jid = cursor.getString(cursor.getColumnIndex("jid")).trim();
            cursor.close();
            return jid;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Inflates the back menu; onOptionsItemSelected closes the screen for that item or for the
     * toolbar home button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.back, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        if (id == R.id.back || id == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    /**
     * Wires the whole screen. It applies the saved toolbar and status-bar colours, builds the
     * presence spinner and restores its saved position, hides the vCard form, schedules the vCard
     * load, and sets the OK and vCard-toggle handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_scrolling);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarzz);
        final Spinner spinner = (Spinner) findViewById(R.id.statuss);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Colours come from saved preferences with fixed fallbacks. The status-bar colour is
        // applied only on Lollipop and later, where setStatusBarColor exists.
        int allcolor = preferences.getInt("tollb_arcolor", 268177683);
        toolbar.setBackgroundColor(allcolor);
        int tollb_time = preferences.getInt("tollb_time", -15198437);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(tollb_time);
        }
        int tollb_text = preferences.getInt("tollb_text", Color.WHITE);
        toolbar.setTitleTextColor(tollb_text);


        // Reset on every creation, so a delete confirmed in an earlier instance is not carried
        // over.
        avatarDeleted = 0;

        // The list order fixes the meaning of the spinner positions that getPresenceMode and the
        // saved "currentSelection" use. Only five items are added.
        final ArrayList<StatusItem> items = new ArrayList<StatusItem>();
        items.add(new StatusItem("متصل", android.R.drawable.presence_online));
        items.add(new StatusItem("بعيد", android.R.drawable.presence_away));
        items.add(new StatusItem("غير متوفر", R.drawable.ic_status_xa_18dp));
        items.add(new StatusItem("عدم الازعاج", android.R.drawable.presence_busy));
        items.add(new StatusItem("متوفر للدردشة", R.drawable.ic_status_chat_18dp));
        CoordinatorLayout layout = (CoordinatorLayout) findViewById(R.id.snackbarPosition);
        snackbarContainer = layout;

        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        statusAdapter = new SpinnerItemAdapter(getApplicationContext(), items);
        spinner.setDrawingCacheBackgroundColor(Color.WHITE);
        spinner.setAdapter(statusAdapter);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAvatarMenu();
            }
        });
        // Restores the position that OK saved through saveSetting. A fresh install falls back to
        // 0, the first item.
        int cst = preferences.getInt("currentSelection", 0);
        spinner.setSelection(cst);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String label = getPresenceLabel(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        avatarView = (ImageView) findViewById(R.id.avaterme);
        vcardLayout = (LinearLayout) findViewById(R.id.vcardlinearc);

        nameEdit = (EditText) findViewById(R.id.namevcard);
        birthdayEdit = (EditText) findViewById(R.id.aedvcard);
        emailEdit = (EditText) findViewById(R.id.emailcvard);
        addressEdit = (EditText) findViewById(R.id.addresvcard);
        otherEdit = (EditText) findViewById(R.id.ohtervcard);
        phoneEdit = (EditText) findViewById(R.id.phonevcard);
        urlEdit = (EditText) findViewById(R.id.urlvcard);
        // The form starts hidden and vcardEnabled starts at 0, so OK ignores the form fields until
        // the vCard button is pressed.
        vcardLayout.setVisibility(View.GONE);

        statusEdit = (EditText) findViewById(R.id.statusmsg);
        statusEdit.setText(preferences.getString("currentStatus", ""));
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks the keyboard to stay hidden even though the status field is filled from
        // preferences.
        imm.hideSoftInputFromWindow(statusEdit.getWindowToken(), 0, null);


        Button okButton = (Button) findViewById(R.id.okxl);
        Button vcardButton = (Button) findViewById(R.id.vcardsett);
        // Starts the vCard load one second after creation on the main-thread Handler. A
        // RuntimeException thrown while starting the task is printed and otherwise ignored.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                try{
                    new VCardLoadTask().execute();
                } catch (RuntimeException rx)
                {
                    rx.printStackTrace();
                }

            }
        }, 1000);


        // Always broadcasts the new presence and saves it first. The vCard part runs only when the
        // current account has a connection, and without one the activity stays open.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String statusMsg = statusEdit.getText().toString();
                final int presenceIndex = spinner.getSelectedItemPosition();
                final String presenceMode = getPresenceMode(presenceIndex);
                // The presence mode comes from the spinner position, for example position 1 gives
                // "away".
                melody.broadcastPresenceFor(getCurrentJid(), statusMsg, presenceMode, 0);

                // save current selection
                melody.saveSetting("currentSelection", presenceIndex);
                melody.saveSetting("currentMode", presenceMode);
                melody.saveSetting("currentStatus", statusMsg);
                // Keeps the last status text per mode, for example mode "away" is stored under
                // "lastStatusaway".
                melody.saveSetting("lastStatus" + presenceMode, statusMsg);
                if (melody.getConnection(getCurrentJid()) != null) {
                    try {
                        // Marks a save in progress when the form is enabled, a new avatar JPEG
                        // exists, or a delete was confirmed. The next check uses the same three
                        // conditions inverted.
                        if ((vcardEnabled == 1) || (avatarJpeg != null) || (avatarDeleted == 1))
                        {
                            saveState = 1;
                        }
                        // With nothing to save, the screen closes right away.
                        if ((vcardEnabled != 1) && (avatarJpeg == null ) && (avatarDeleted != 1)) {
                            finish();
                        } else {
                            // The vCard is saved off the main thread. finish() below runs right
                            // after start(), so the thread keeps working after the screen closes
                            // and reports through broadcasts.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // A field is copied only when it holds two or more
                                        // characters; empty or one-character input leaves the
                                        // loaded value unchanged.
                                        if (urlEdit.getText().length() > 1) {
                                            vcard.setField("URL", urlEdit.getText().toString());
                                        }

                                        if (nameEdit.getText().length() > 1) {
                                            vcard.setNickName(nameEdit.getText().toString());
                                        }

                                        if (birthdayEdit.getText().length() > 1) {
                                            vcard.setField("BDAY", birthdayEdit.getText().toString());
                                        }

                                        if (emailEdit.getText().length() > 1) {
                                            vcard.setEmailHome(emailEdit.getText().toString());
                                        }

                                        if (otherEdit.getText().length() > 1) {
                                            vcard.setField("DESC", otherEdit.getText().toString());
                                        }

                                        if (phoneEdit.getText().length() > 1) {
                                            vcard.setPhoneHome("VOICE", phoneEdit.getText().toString());
                                        }

                                        if (addressEdit.getText().length() > 1) {
                                            vcard.setAddressFieldHome("CTRY", addressEdit.getText().toString());
                                        }
                                        // selectedImagePath is set only by a gallery pick. An
                                        // empty path still lets the JPEG go into the vCard but
                                        // skips the HTTP upload.
                                        if (selectedImagePath != null) {


                                            if (avatarJpeg != null) {
                                                vcard.setAvatar(avatarJpeg);

                                            }
                                            // AvatarUploadTask receives new String[0];
                                            // doInBackground casts its params back to String[],
                                            // which works because the array passed is itself a
                                            // String[].
                                            if (!(selectedImagePath.length() == 0)) {
                                                new AvatarUploadTask(selectedImagePath, getCurrentJid()).execute(new String[0]);
                                            }
                                        } else {
                                            // On a confirmed delete, ProfileUploadTask posts to
                                            // the server and the vCard photo is cleared.
                                            if (avatarDeleted == 1) {
                                                new ProfileUploadTask(getCurrentJid()).execute(new String[0]);
                                                vcard.setAvatar((byte[])null);
                                            }
                                        }


                                        try {
                                            // A null vcard, left when the load failed, makes this
                                            // throw NullPointerException. The catch below only
                                            // prints it, so save() then throws again and the outer
                                            // catch reports it.
                                            vcard.setType(IQ.Type.SET);
                                        } catch (NullPointerException ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                        // Sends the edited vCard over the account's connection.
                                        // Failures land in the catch that follows, which also
                                        // resets saveState.
                                        vcard.save(melody.getConnection(getCurrentJid()));
                                        saveState = 0;
                                        // Success and failure both use the same ERROR action
                                        // broadcast. Success carries a fixed Arabic message,
                                        // failure the exception's message.
                                        Intent intent = new Intent("info.teldano.android.ERROR");
                                        intent.putExtra("error", "تم تحديث الفيزا كارت خاصتك");
                                        sendBroadcast(intent);

                                    } catch (XMPPException | NullPointerException | IllegalArgumentException e) {
                                        // Resets the flag on failure too, so saveState never stays
                                        // at 1 after the thread ends through one of the caught
                                        // exceptions.
                                        saveState = 0;
                                        Intent intent = new Intent("info.teldano.android.ERROR");
                                        intent.putExtra("error", e.getLocalizedMessage());
                                        sendBroadcast(intent);
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                        finish();

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        // Each press flips both the form visibility and vcardEnabled, keeping them in step.
        vcardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vcardEnabled == 0) {
                    vcardLayout.setVisibility(View.VISIBLE);
                    vcardEnabled = 1;
                } else {
                    vcardLayout.setVisibility(View.GONE);
                    vcardEnabled = 0;
                }
            }
        });


    }

    /**
     * Builds the avatar JPEG by scaling the bitmap so its shorter side is 170 pixels, then
     * cropping the centre to 170x170 if it is not square. For example, 400x300 scales to
     * ceil(226.67)=227 by 170 and is cropped from x=28 to 170x170. The result goes to avatarJpeg
     * at JPEG quality 90; a null bitmap or a failed compress leaves avatarJpeg null.
     */
    public void encodeAvatarJpeg(Bitmap bmp) {
        byte[] jpegData = null;
        if (bmp != null) {
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            // The ratio is computed before scaling and only decides whether a crop is needed;
            // exactly 1.0 means square.
            double ratio = (double) Math.max(w, h) / Math.min(w, h);
            int shorter = Math.min(w, h);
            // Multiplying in double before ceil keeps the shorter side at exactly 170 and the
            // longer side at least 170.
            w = (int) Math.ceil(170.0 * w / shorter);
            h = (int) Math.ceil(170.0 * h / shorter);
            bmp = Bitmap.createScaledBitmap(bmp, w, h, false);

            if (bmp != null) { // crop if not square
                if (ratio != 1.0) {
                    w = bmp.getWidth();
                    h = bmp.getHeight();
                    // Offsets centre the crop, and (w - 170) / 2 rounds down when the excess is
                    // odd.
                    int xs = w > 170 ? (w - 170) / 2 : 0;
                    int ys = h > 170 ? (h - 170) / 2 : 0;
                    w = w > 170 ? 170 : w;
                    h = h > 170 ? 170 : h;
                    bmp = Bitmap.createBitmap(bmp, xs, ys, w, h);
                }
            }

        }

        if (bmp != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // compress returns false on failure; the bytes are kept only on success.
            if (bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos)) {
                jpegData = baos.toByteArray();
                Log.e("jjjjj", String.valueOf(jpegData.length));
            }
            try {
                baos.close();
            } catch (Throwable t) {
            }
        }

        avatarJpeg = jpegData;
    }

    /**
     * Posts one avatar image to the upload endpoint as multipart form data, with the JID as the
     * filename. The result is only logged.
     */
    public static class AvatarUploadTask extends AsyncTask {

        private String avatarPath = null;
        private String jid = null;
        private static MelodyService melodyService;

        public AvatarUploadTask(String path, String jid) {
            super();
            // The path is replaced by whatever ImageUtils.compressImage returns; the upload checks
            // that result for null and for existence.
            this.avatarPath = ImageUtils.compressImage(path, null);
            this.jid = jid;
            melodyService = MelodyService.getInstance();
        }



        /**
         * The params are ignored; the path and JID come from the constructor. It returns the
         * response body on HTTP 200, and null for any other status, a missing file or any
         * exception.
         */
        protected String uploadAvatar(String... params) {
            // The boundary changes with the current time, so each request gets a new one; the same
            // string is used in the header and in the body.
            String boundary = "===" + System.currentTimeMillis() + "===";
            HttpURLConnection connection = null;
            DataOutputStream request = null;
            String urlPath = "http://chat-service.example/upload/avaterUploadz.php";
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String contentType = "application/octet-stream";
            String otherContentType = "multipart/form-data; boundary=" + boundary;
            String attachmentName = "file";
            String attachmentFileName = jid + ".jpg";
            String crlf = "\r\n";


            try {
                if (avatarPath == null)
                    return null;
                if (!(new File(avatarPath)).exists())
                    return null;

                // The form part is named "file" with filename "<jid>.jpg".
                String beforeFileSend = "Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + attachmentFileName + "\"";
                URL url = new URL(urlPath);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", contentType);
                // setRequestProperty replaces the earlier value, so the multipart type with the
                // boundary is the one sent.
                connection.setRequestProperty("Content-Type", otherContentType);

                request = new DataOutputStream(connection.getOutputStream());

                // The body is one part: the boundary line, headers, a blank line, the file bytes,
                // CRLF, then the closing boundary with the trailing "--".
                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes(beforeFileSend + crlf);
                request.writeBytes("Content-Type: " + contentType + crlf);
                request.writeBytes(lineEnd);

                // Reads the whole file into memory before writing it; readFileBytes throws for
                // files of 2 GB or more, which the catch turns into null.
                byte[] param = readFileBytes(avatarPath);
                request.write(param, 0, param.length);
                request.writeBytes(lineEnd);
                request.writeBytes(twoHyphens + boundary + twoHyphens);
                request.flush();
                request.close();

                // Only a 200 response is read, in 1024-byte chunks, and decoded with the platform
                // default charset.
                if (connection.getResponseCode() == 200) {
                    InputStream responseStream = connection.getInputStream();
                    ByteArrayOutputStream responseStreamBytes = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];
                    int byteRead = 0;
                    while ((byteRead = responseStream.read(buffer)) != -1) {
                        responseStreamBytes.write(buffer, 0, byteRead);
                    }

                    byte[] result = responseStreamBytes.toByteArray();
                    responseStreamBytes.close();
                    responseStream.close();

                    return new String(result);
                } else {
                    return null;
                }

            } catch (Exception e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        protected void logUploadResult(String result) {
            if (result != null && !result.isEmpty()) {
                Log.e("bbgbg", result);
            } else {
                Log.e("bbgbg", "none");
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Unwraps the varargs and casts them to String[]; onPostExecute casts the String
            // result back.
            return uploadAvatar((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            logUploadResult((String) result);
        }
    }
    /**
     * Sent after an avatar delete. It posts the same multipart framing for "<jid>.jpg" as
     * AvatarUploadTask but with no file bytes.
     */
    public static class ProfileUploadTask extends AsyncTask {

        private String jid = null;
        private static MelodyService melodyService;

        public ProfileUploadTask(String jid) {
            super();
            this.jid = jid;
            melodyService = MelodyService.getInstance();
        }



        /**
         * Returns the body on HTTP 200, "xx" for any other status, or the exception's message on
         * failure; the caller does nothing with any of them.
         */
        protected String uploadStatus(String... params) {
            String boundary = "===" + System.currentTimeMillis() + "===";
            HttpURLConnection connection = null;
            DataOutputStream request = null;
            String urlPath = "http://chat-service.example/upload/dilet.php";
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String contentType = "application/octet-stream";
            String otherContentType = "multipart/form-data; boundary=" + boundary;
            String attachmentName = "file";
            String attachmentFileName = jid + ".jpg";
            String crlf = "\r\n";


            try {

                String beforeFileSend = "Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + attachmentFileName + "\"";
                URL url = new URL(urlPath);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", contentType);
                connection.setRequestProperty("Content-Type", otherContentType);

                request = new DataOutputStream(connection.getOutputStream());

                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes(beforeFileSend + crlf);
                request.writeBytes("Content-Type: " + contentType + crlf);
                // The blank line ends the part headers, and the next CRLF ends the part with an
                // empty body.
                request.writeBytes(lineEnd);

                request.writeBytes(lineEnd);
                request.writeBytes(twoHyphens + boundary + twoHyphens);
                request.flush();
                request.close();

                if (connection.getResponseCode() == 200) {
                    InputStream responseStream = connection.getInputStream();
                    ByteArrayOutputStream responseStreamBytes = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];
                    int byteRead = 0;
                    while ((byteRead = responseStream.read(buffer)) != -1) {
                        responseStreamBytes.write(buffer, 0, byteRead);
                    }

                    byte[] result = responseStreamBytes.toByteArray();
                    responseStreamBytes.close();
                    responseStream.close();

                    return new String(result);
                } else {
                    return "xx";
                }

            } catch (Exception e) {
                return e.getMessage();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Both branches are empty, so the result has no effect.
         */
        protected void handleUploadResult(String result) {
            // perform nothing on upload result
            if (result != null && result.isEmpty()) {
            } else {

            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return uploadStatus((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleUploadResult((String) result);
        }
    }

    /**
     * Shows the avatar bottom sheet. Gallery opens an image chooser under request code 678, which
     * onActivityResult matches; the camera item does nothing; delete goes to deleteAvatar.
     */
    private void showAvatarMenu() {
        new BottomSheet.Builder(this)
                .title("الصورة الشخصية")
                .sheet(R.menu.menu_dialog)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.GALLERY:

                                Intent intent = new Intent(
                                        Intent.ACTION_GET_CONTENT);
                                intent.setType("image/*");
                                startActivityForResult(
                                        Intent.createChooser(intent, null), 678);

                                break;
                            case R.id.camira:
                                break;
                            case R.id.delimag:
                                deleteAvatar();
                                break;
                        }

                    }
                }).darkTheme().build().show();
    }

    /**
     * Nothing changes until the Snackbar action is tapped. The tap resets the image view, sets
     * avatarDeleted, removes the cached bitmap and cache file for the current JID, and sends the
     * UPDATE broadcast.
     */
    private void deleteAvatar() {
        final Hashtable<String, Bitmap> avatars = MelodyService.getInstance().getAvatars();
        Snackbar s = Snackbar.make(snackbarContainer, "", Snackbar.LENGTH_LONG)
                .setAction("تأكيد الحذف", new View.OnClickListener() {
                    public void onClick(View v) {
                        avatarView.setImageResource(R.drawable.avatar_contact);
                        // This flag is what makes OK clear the vCard photo and start
                        // ProfileUploadTask.
                        avatarDeleted = 1;
                        avatars.remove(getCurrentJid());
                        final File file = new File(StoragePaths.imageCacheDir + "/" + getCurrentJid().toString());
                        if (file.exists()) {
                            file.delete();

                        }
                        // Broadcast after the cached avatar is removed.
                        Intent intent = new Intent("info.teldano.android.UPDATE");
                        sendBroadcast(intent);
                    }
                });
        s.setActionTextColor(Color.YELLOW);
        View sbView = s.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        s.show();
    }

    /**
     * Handles the gallery result of request code 678. It records the file path for uploading and
     * passes the image bytes to cacheAndScaleAvatarImage, which shows the image and builds
     * avatarJpeg.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Hashtable<String, Bitmap> avatars = melody.getAvatars();
        if (requestCode == 1)
        {
            if (data != null) {
                Bundle extras = data.getExtras();

            }

        }
        if (requestCode == 678) {
            if (data != null) {

                if (data != null) {

                    Uri contactData = Uri.parse(data.getDataString());

                    // The resolved path is what OK hands to AvatarUploadTask; null there means no
                    // upload and no new JPEG in the vCard.
                    selectedImagePath = ImageUtils.getRealPath(this, contactData);

                    InputStream input = null;
                    try {
                        // The buffer size comes from available() and a single read fills it. An
                        // IOException skips the rest of the block silently, leaving the avatar
                        // unchanged.
                        input = getContentResolver().openAssetFileDescriptor(contactData, "r").createInputStream();
                        pickedImageBytes = new byte[input.available()];
                        input.read(pickedImageBytes);
                        // An empty read leaves the avatar and avatarJpeg unchanged.
                        if (pickedImageBytes.length > 0) {
                            cacheAndScaleAvatarImage(pickedImageBytes);
                        }

                        input.close();

                    } catch (IOException ie) {
                    }
                }


            }
        }
    }

    /**
     * Loads the current account's vCard off the main thread and, back on the main thread, fills
     * the form and avatar while showing the progress bar. It loads only while vcard is still null.
     */
    private class VCardLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... strings) {

            // With no connection, vcard stays null, so the form stays empty.
            if (melody.getConnection(getCurrentJid()) != null) {
                if (vcard == null) {
                    vcard = new VCard();
                    try {
                        vcard.load(melody.getConnection(getCurrentJid()), getCurrentJid());
                    } catch (IllegalArgumentException e) {
                        // not loaded (e.g. offline): no vCard is kept, so a save cannot send an
                        // empty one over the server's
                        vcard = null;
                        e.printStackTrace();
                    } catch (XMPPException e) {
                        // an account without a vCard yet gets item-not-found and keeps the empty one
                        if (e.getXMPPError() == null || !"item-not-found".equals(e.getXMPPError().getCondition()))
                            vcard = null;
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        /**
         * Runs on the main thread, where the views may be updated. Each form field takes the
         * loaded value, and null getters leave the field empty.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (vcard != null) {
                nameEdit.setText(vcard.getNickName());
                birthdayEdit.setText(vcard.getField("BDAY"));
                emailEdit.setText(vcard.getEmailHome());
                addressEdit.setText(vcard.getAddressFieldHome("CTRY"));
                otherEdit.setText(vcard.getField("DESC"));
                phoneEdit.setText(vcard.getPhoneHome("VOICE"));
                urlEdit.setText(vcard.getField("URL"));
                // The vCard photo passes through scaleAndSaveAvatarImage, which does not set
                // avatarJpeg, so OK does not resend an unchanged photo.
                pickedImageBytes = vcard.getAvatar();
                if (pickedImageBytes != null) {
                    scaleAndSaveAvatarImage(pickedImageBytes);
                    try {
                        (new File(StoragePaths.imageCacheDir)).mkdirs();
                        FileOutputStream fos = new FileOutputStream(StoragePaths.imageCacheDir + "/" + getCurrentJid());
                        try {
                            fos.write(pickedImageBytes);
                        } finally {
                            fos.close();
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
            // Hidden on every path, including when no vCard was loaded.
            progressBar.setVisibility(View.GONE);


        }
    }

}
