/*
 * Hosts four fragment tabs for one room (OwnersFragment, AdminListFragment, MembersFragment,
 * OutcastsFragment) in a ViewPager linked to a TabLayout. onCreate copies the intent's "group" and
 * "account" extras into static fields, and the fragments read the room from there. The options
 * menu's add item opens a dialog that takes a JID and an affiliation, sends a MUC admin IQ SET to
 * the room over that account's connection, and broadcasts UPDATE with updatex=true so the tabs
 * that are listening reload.
 */
package info.teldano.android.room;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import info.teldano.R;
import info.teldano.android.ThemeColors;
import info.teldano.android.nawrs.MelodyService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCAdmin;

public class Owner extends android.support.v7.app.AppCompatActivity {
	private TabLayout tabLayout;
	private ViewPager viewPager;
	/**
	 * Static so the fragments can read the room. Each Owner created overwrites both fields, so
	 * they always hold the room opened most recently.
	 */
	public static String groupName;
	public static String accountName;
	private MultiUserChat chat;
	

	/**
	 * Fragments and titles are kept in two parallel lists. addFragment keeps the lists the same
	 * length, so getItem(i) and getPageTitle(i) describe the same tab.
	 */
	class TabAdapter extends FragmentPagerAdapter {
		private final List<android.support.v4.app.Fragment> pages = new ArrayList<android.support.v4.app.Fragment>();
		private final List<String> titles = new ArrayList<String>();

		public TabAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public android.support.v4.app.Fragment getItem(int index) {
			return pages.get(index);
		}

		/**
		 * Appends to both lists in one call, so a fragment and its title share an index.
		 */
		public void addFragment(android.support.v4.app.Fragment fragment, String title) {
			pages.add(fragment);
			titles.add(title);
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}

	private void setupPager(ViewPager viewPager) {
		TabAdapter adapter = new TabAdapter(getSupportFragmentManager());
		// Tab order follows insertion order, so this fragment is tab 0.
		adapter.addFragment(new OwnersFragment(), "\u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0627\u0648\u0646\u0631\u0627\u062a");
		adapter.addFragment(new AdminListFragment(), "\u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0645\u062f\u0631\u0627\u0621");
		adapter.addFragment(new MembersFragment(), "\u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0627\u0639\u0636\u0627\u0621");
		adapter.addFragment(new OutcastsFragment(), "\u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0645\u0641\u0635\u0648\u0644\u064a\u0646");
		viewPager.setAdapter(adapter);
	}

	private void showAffiliateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Owner.this);
		View layout = getLayoutInflater().inflate(R.layout.set_affiliate_dialog, (ViewGroup) findViewById(R.id.set_affiliate_dialog));

		final EditText jidEdit = (EditText) layout.findViewById(R.id.jid);
		// The spinner shows the labels in this order, and the click handler maps each one back to
		// an affiliation by equality. Editing a label means editing its comparison as well.
		String[] labels = { "\u0627\u0648\u0646\u0631", "\u0627\u062f\u0645\u0646", "\u0639\u0636\u0648", "\u0645\u0641\u0635\u0648\u0644" };
		ArrayAdapter<String> adapt = new ArrayAdapter<String>(this, R.layout.spinner_textview,
				labels);

		adapt.setDropDownViewResource(R.layout.spinner_textview);
		final Spinner spinner = (Spinner) layout.findViewById(R.id.spinner);
		spinner.setAdapter(adapt);

		builder.setView(layout);
		Button positive_button = (Button) layout.findViewById(R.id.positive_button);
		Button close_button = (Button) layout.findViewById(R.id.close_button);

		final AlertDialog dialog = builder.create();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.windowAnimations = R.style.DialogAnimation;

		positive_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// For example, choosing the third label gives "member". A label with no match
				// leaves action as "", and the packet is still sent.
				String label = (String) spinner.getSelectedItem();
				String action = "";
				if (label.equals("\u0627\u0648\u0646\u0631")) {
					action = "owner";
				} else if (label.equals("\u0627\u062f\u0645\u0646")) {
					action = "admin";
				} else if (label.equals("\u0639\u0636\u0648")) {
					action = "member";
				} else if (label.equals("\u0645\u0641\u0635\u0648\u0644")) {
					action = "outcast";
				}

				MUCAdmin.Item muc = new MUCAdmin.Item(action, null);
				muc.setJid(jidEdit.getText().toString());
				MUCAdmin packet = new MUCAdmin();
				packet.setType(IQ.Type.SET);
				// Addressed to groupName and sent over accountName's connection, both taken from
				// this activity's intent.
				packet.setTo(groupName);
				packet.addItem(muc);

				// The dialog closes before the packet goes out, so a failure during sending
				// doesn't keep it open.
				dialog.cancel();

				MelodyService.getInstance().getConnection(accountName).sendPacket(
						packet);
				Intent intent = new Intent("info.teldano.android.UPDATE");
				intent.putExtra("updatex", true);
				sendBroadcast(intent);
			}
		});

		close_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The room statics are set first, so every fragment created or restored later reads this
		// room.
		groupName = getIntent().getStringExtra("group");
		accountName = getIntent().getStringExtra("account");
		
		chat = (MultiUserChat) MelodyService.getInstance().getMucRooms(accountName).get(groupName);
		
		super.onCreate(savedInstanceState);
		boolean lightTheme = ThemeColors.lightTheme;
		// setTheme comes before setContentView so the inflated layout uses this theme.
		setTheme(R.style.AppThemeMelody);
		setContentView(R.layout.listmuc);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbariix);
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.big_arrow_left_white);
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		setupPager(viewPager);

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		// Tab labels come from TabAdapter.getPageTitle, one for each page.
		tabLayout.setupWithViewPager(viewPager);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.muc_users, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Both the home item and the toolbar navigation click close the activity.
		case android.R.id.home:
			finish();
			return true;
		// The add item from the muc_users menu opens the affiliation dialog.
		case R.id.add:
			showAffiliateDialog();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
