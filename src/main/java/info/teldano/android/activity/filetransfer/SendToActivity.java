/*
 * Lets the user choose a contact or group chat to receive content shared into the app. A
 * ContactListAdapter fills the list and is refiltered as the search text changes. Tapping a group
 * or account row toggles its jid in the service's active-jid list and refilters. Tapping a contact
 * or multi-user chat opens ActivityChatDetails for that jid with the shared text or stream, then
 * closes. The list only appears when the service has an authenticated connection; otherwise a
 * label is shown in its place.
 */
package info.teldano.android.activity.filetransfer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import info.teldano.R;
import info.teldano.android.Chats.ActivityChatDetails;
import info.teldano.android.ContactItem;
import info.teldano.android.ThemeColors;
import info.teldano.android.adapters.ContactListAdapter;
import info.teldano.android.nawrs.MelodyService;

public class SendToActivity extends AppCompatActivity
{
    /**
     * Taken from the service singleton; the null check at startup decides whether the list is
     * shown at all.
     */
    private MelodyService melodyService;
    private ContactListAdapter adapter;

    /**
     * Applies the filter and notifies the adapter so the ListView redraws; it is called at startup
     * with an empty string, on each search edit, and after each row toggle.
     */
    private void updateFilter(String filter)
    {
        adapter.applyFilter(filter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        melodyService = MelodyService.getInstance();
        final Intent intent = getIntent();

        setContentView(R.layout.send_to);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.big_arrow_left_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A true "toll" extra replaces the toolbar title with a fixed string.
        if (intent != null && intent.getBooleanExtra("toll", false))
            getSupportActionBar().setTitle("اعادة توجيه");

        LinearLayout linearLayout = ((LinearLayout) findViewById(R.id.linear));
        linearLayout.setBackgroundColor(ThemeColors.colorWhiteBg);

        adapter = new ContactListAdapter(this);

        final TextView label = (TextView) findViewById(R.id.label);
        final EditText search = (EditText) findViewById(R.id.search);

        // Only afterTextChanged acts, refiltering with the full search text after every edit.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateFilter(s.toString());
            }
        });

        final ListView entries = (ListView) findViewById(R.id.list);
        entries.setAdapter(adapter);
        entries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Adds the flag to the launching intent itself; each forwarded intent below sets
                // its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The shared MIME type picks the branch below: "text/plain" sends text, anything
                // else sends a stream.
                String type = intent.getType();

                ContactItem item = (ContactItem) adapterView.getItemAtPosition(i);

                String jid = item.getJid();
                String account = item.getAccount();

                if (item.isGroup() || item.isAccount()) {
                    if (item.isHighlighted()) {
                        // Repeats removal until the jid is gone, so duplicate entries left by
                        // earlier toggles are cleared as well.
                        while(melodyService.getActiveJids().contains(jid)) {
                            melodyService.getActiveJids().remove(jid);
                        }
                        item.setHighlighted(false);
                    }
                    else {
                        melodyService.getActiveJids().add(jid);
                        item.setHighlighted(true);
                    }
                    // Reapplies the current search text so the list is rebuilt with the changed
                    // highlight and active set.
                    updateFilter(search.getText().toString());
                }
                else if (item.isEntry() || (item.isMuc())) {
                    // A multi-user chat keeps its own jid, while a contact row uses its roster
                    // entry's user.
                    if (item.isMuc()) {
                        jid = item.getJid();

                    }
                    else {
                        jid = item.getEntry().getUser();

                    }
                    // For plain text, the shared text is handed to setStatusMessage for the chosen
                    // jid, and the chat screen opens with only the account and jid.
                    if (type.equals("text/plain")) {
                        melodyService.setStatusMessage(jid, intent.getStringExtra(Intent.EXTRA_TEXT));
                        Intent target = new Intent(SendToActivity.this, ActivityChatDetails.class);
                        target.putExtra("account", account);
                        target.putExtra("jid", jid);
                        target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(target);

                    } else {
                        // For other types, e.g. "image/png", the EXTRA_STREAM Uri becomes the data
                        // of a SEND intent flagged with file=true.
                        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        Intent target = new Intent(SendToActivity.this, ActivityChatDetails.class);
                        target.putExtra("account", account);
                        target.putExtra("jid", jid);
                        target.putExtra("file", true);
                        target.setAction(Intent.ACTION_SEND);
                        target.setData(uri);
                        target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(target);
                    }
                    // Closes the picker after launching, so Back does not return to it.
                    finish();
                }
            }
        });

        if (melodyService != null && melodyService.hasAuthenticatedConnection())
        {
            label.setVisibility(View.GONE);
            entries.setVisibility(View.VISIBLE);
            // An empty filter shows the whole list.
            updateFilter("");
        }
        else
        {
            label.setVisibility(View.VISIBLE);
            entries.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu selection reaches the superclass.
        return (true);
    }
}
