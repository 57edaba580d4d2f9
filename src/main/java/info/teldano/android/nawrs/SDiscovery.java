/*
 * Lists the XMPP service-discovery items of a host and lets the user walk down its node tree or
 * open a command form. discover() starts a DiscoverTask. The task takes the enabled account's
 * connection in onPreExecute and queries items for serverHost, plus a node if one is given, off
 * the main thread. It then wraps each item in a ConnectionSettings row and hands a new
 * DiscoveryAdapter to the list in onPostExecute. onItemClick reads a tapped row back and either
 * starts DataFormActivity or discovers that row's node, while serverHost, accountJid and
 * resultAdapter carry state between the activity and the task.
 */
package info.teldano.android.nawrs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import info.teldano.R;
import info.teldano.android.ConnectionSettings;
import info.teldano.android.ThemeColors;
import info.teldano.android.adapters.DiscoveryAdapter;
import info.teldano.android.dbsqlitfor.MelodyProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverItems;

public class SDiscovery extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Host that DiscoverTask queries; set in onCreate and overwritten with the tapped item's JID
     * in onItemClick.
     */
    public String serverHost;
    private MelodyService service;
    private ProgressBar progressBar;
    private DiscoverTask discoverTask;
    private SharedPreferences prefs;
    private ListView listView;
    private DiscoveryAdapter resultAdapter;
    /**
     * Bare JID of the enabled account, set in onCreate before the first discovery; DiscoverTask
     * uses it to pick the connection.
     */
    private String accountJid;

    public static String defaultTag = "r";
    /**
     * Returns the trimmed jid column of the first account row with enabled = '1', or null when the
     * query gives no cursor or no rows; the cursor is closed on both paths. Being static, it
     * reaches the content resolver through MelodyService's instance rather than through this
     * activity.
     */
    public static String getEnabledJid() {
        Cursor cr = MelodyService.getInstance().getContentResolver().query(MelodyProvider.accountUri, null,
                "enabled = '1'", null, null);
        String jid = null;
        if (cr != null && cr.getCount()>0) {
            cr.moveToFirst();
            int tindex = cr.getColumnIndex("jid");
            jid = cr.getString(tindex).trim();
            cr.close();
            return jid;
        }
        if (cr != null)
            cr.close();
        return jid;
    }
    /**
     * Starts a fresh DiscoverTask for a node, null meaning the host's root items. A task still
     * running is cancelled without interrupting it, and AsyncTask then does not run that task's
     * onPostExecute.
     */
    public void discover(String nodeToDiscover) {
        if (discoverTask != null && discoverTask.getStatus() == AsyncTask.Status.RUNNING)
            discoverTask.cancel(false);
        discoverTask = new SDiscovery.DiscoverTask();
        discoverTask.execute(nodeToDiscover);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service=MelodyService.getInstance();
        prefs= PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.discovery);

        Toolbar toolbar=(Toolbar) findViewById(R.id.toolbarii);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        final String[] ITEMS = { "ChatHub", " ", " ", " " };
        toolbar.setTitle(ITEMS[0]);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.big_arrow_left_white);
        LinearLayout discoverlin = (LinearLayout) findViewById(R.id.discovery_linear);

        discoverlin.setBackgroundColor(ThemeColors.colorWhiteBg);
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        // bare JIDs of all connected accounts
        List<String> jids=new ArrayList<String>();
        for (XMPPConnection c:service.getConnections()) {
        	jids.add(StringUtils.parseBareAddress(c.getUser()));
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, jids);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Toolbar, status bar and title colours come from preferences, each with a fixed ARGB
        // fallback when the key is absent.
        toolbar.setBackgroundColor(prefs.getInt("tollb_arcolorxcgg", 0xFF0A0A0A));


        int color =  prefs.getInt("tollb_timexd", 0xFF161616) ;
        // Status bar colouring needs API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for
        // setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window1 = getWindow();
            window1.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window1.setStatusBarColor(color);

        }

        toolbar.setTitleTextColor(prefs.getInt("tollb_textty", 0xffffffff));
        service=MelodyService.getInstance();
        progressBar=(ProgressBar)findViewById(R.id.progress);
        serverHost = "chat.example";

        listView = (ListView)findViewById(R.id.list);
        listView.setDividerHeight(2);
        listView.setOnItemClickListener(this);
        this.registerForContextMenu(listView);


        accountJid=getEnabledJid();



        // accountJid and serverHost must both be set before this call, since onPreExecute and
        // doInBackground read them; the first query lists the root items of the host.
        discover(null);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.back, menu);
        return true;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View tView, int pos, long id) {
        // Rows reuse ConnectionSettings fields as doInBackground filled them: status holds the
        // item's entity JID, resource its node and server its display name.
        ConnectionSettings item=(ConnectionSettings)parent.getItemAtPosition(pos);
        String jid=item.getStatus();
        String 	node=item.getResource();
        serverHost=jid;
        // Only items whose JID equals the host set in onCreate lead anywhere. A node containing
        // the admin-command namespace or the modules path opens DataFormActivity with the account,
        // JID, name and node. Any other node is discovered in place, so the list drills one level
        // down; for other JIDs nothing opens, but serverHost keeps the tapped JID.
        if (serverHost.equals("chat.example")) {
            if (node.contains("http://jabber.org/protocol/admin") || node.contains("running nodes/ejabberd@localhost/modules/")) {
                Log.e("albld......", " " + node);
                Intent intent = new Intent(this, DataFormActivity.class);

                intent.putExtra("account", getEnabledJid());


                intent.putExtra("comndx", true);
                intent.putExtra("jid", jid);
                intent.putExtra("name", item.getServer());
                intent.putExtra("node", item.getResource());

                startActivity(intent);
            } else {
                discover(item.getResource());
                return;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The menu's back item and the toolbar home button both close the screen.
            case R.id.back:
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * A new instance is made for every query, so failed and discoveryManager start fresh each
     * time.
     */
    private class DiscoverTask extends AsyncTask<String, Integer, Void> {
        ServiceDiscoveryManager discoveryManager;
        boolean failed;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // With no connection for accountJid, discoveryManager stays null and the progress bar
            // stays hidden; doInBackground then fails inside its try block.
            XMPPConnection conn=service.getConnection(accountJid);
            if (conn!=null) {
                discoveryManager=ServiceDiscoveryManager.getInstanceFor(conn);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        @Override
        protected Void doInBackground(String... params) {
            String node=params[0];
            String _host=serverHost;
            List<ConnectionSettings> results=new ArrayList<ConnectionSettings>();
            DiscoverItems items=new DiscoverItems();
            // Any exception, including a NullPointerException from a null discoveryManager, sets
            // failed and leaves items as the empty DiscoverItems built above, so the list is
            // replaced by an empty one. A null or empty node asks for the host's root items.
            try {
                if (node!=null && node.length()>0)
                    items=discoveryManager.discoverItems(_host, node);
                else
                    items=discoveryManager.discoverItems(_host);
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            Iterator< DiscoverItems.Item> iterator=items.getItems();
            while (iterator.hasNext()){
                DiscoverItems.Item item=iterator.next();
                String entityId=item.getEntityID();
                String itemNode=item.getNode();
                String name=item.getName();
                Log.e("vvvvv", item.toXML());
                // Items without a name are listed under their entity JID; for example, an item
                // with JID conference.chat.example and no name shows that JID as its label.
                if (name==null || name.length()<=0)
                    name=entityId;
                ConnectionSettings row = new ConnectionSettings();
                row.setStatus(entityId);
                row.setResource(itemNode);
                row.setServer(name);
                results.add(row);
            }
            // The adapter is built here, off the main thread, and is only attached to the list in
            // onPostExecute.
            resultAdapter=new DiscoveryAdapter(SDiscovery.this, results);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            listView.setAdapter(resultAdapter);
            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // The toast appears after the list, which is empty on failure, has been shown.
            if (failed)
                Toast.makeText(SDiscovery.this, "لا يمكن الاتصال حاليا", Toast.LENGTH_SHORT).show();
        }
    }
}
