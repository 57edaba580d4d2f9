/*
 * Shows the account's contact list in a swipe-to-refresh RecyclerView backed by the shared member
 * registry, and offers dialogs to add and rename contacts. The service, adapter, progress bar and
 * refresh layout sit in static fields so the static RosterLoadTask and the static dialogs can
 * reach them. A pull to refresh, or event 7, 32 or 128, waits one second and then runs
 * RosterLoadTask. That task builds Member objects from the server roster on a worker thread and
 * merges them into the registry on the UI thread. Each registry change made here ends by
 * dispatching event 266 with "CONTACT_UPDATED", which this fragment handles by re-running the
 * adapter filter.
 */
package info.teldano.android.MemberAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.teldano.R;
import info.teldano.android.Chats.ActivityChatDetails;
import info.teldano.android.Chats.ChatMessage;
import info.teldano.android.AvatarLoader;
import info.teldano.android.StoragePaths;
import info.teldano.android.NotificationHelper;
import info.teldano.android.scroll.EndlessScrollListener;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.talk.AppGlobals;
import info.teldano.android.talk.EventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

public class RosterFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, EventListener
{

	/**
	 * Static so RosterLoadTask, a static nested class, can use it; set in onCreateView and set
	 * again at the start of doInBackground.
	 */
	private static MelodyService melodyService;
	/**
	 * Replaced by a new adapter on every onCreateView; onEvent and onResume act on whichever
	 * adapter was created last.
	 */
	public static MemberListAdapter adapter;
	public static String rosterTag = "n";
	/**
	 * Static so RosterLoadTask.onPostExecute can stop the spinner; it holds the layout from the
	 * latest onCreateView.
	 */
	private static SwipeRefreshLayout swipeRefresh;
	private boolean loaded = false;
	/**
	 * Shown in RosterLoadTask.onPreExecute and hidden in onPostExecute, and both null-check it
	 * because the task can run before any view exists.
	 */
	public static ProgressBar progressBar;
	private SharedPreferences preferences;
	private RecyclerView recyclerView;
	private EndlessScrollListener scrollListener;

	/**
	 * The adapter wraps the registry's memberList itself, so later registry edits appear after a
	 * filter pass or notifyDataSetChanged. Registers this fragment for events with the value 1230
	 * as given; onResume registers again and onPause removes it.
	 */
	@SuppressLint("ResourceAsColor")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		melodyService = MelodyService.getInstance();
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		adapter  = new MemberListAdapter (getActivity(), AppGlobals.memberRegistry.memberList);

		View rootView = inflater.inflate(R.layout.roster, null);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Tells RecyclerView that adapter changes never change its own size, so updates skip a
		// re-measure of the list.
		recyclerView.setHasFixedSize(true);
		DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL);
		recyclerView.addItemDecoration(itemDecoration);

		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorScheme(R.color.blue, R.color.blue2, R.color.blue3, R.color.primary);
		progressBar = (ProgressBar) rootView.findViewById(R.id.secondBar);

		recyclerView.setAdapter(adapter);
		scrollListener = new EndlessScrollListener();
		recyclerView.setOnScrollListener(scrollListener);

		scrollListener.setThreshold(4);

		AppGlobals.listeners.addListener(this, 1230);

		adapter.setPopupMenuListener(new MemberListAdapter.PopupMenuListener() {
			@Override
			public void onMenuItemSelected(View view, Member member, int item) {
				switch (item)
				{
					// Asks the service to drop the entry, then removes the registry copy only when
					// one exists and has a jid, updates notifications and dispatches 266 with an
					// empty bundle so the list is re-filtered.
					case R.id.action_remove:
						melodyService.removeRosterEntry(MelodyService.account, member.jid);
						Member memberInRegistry = AppGlobals.memberRegistry.getMember(member.jid);
						if (memberInRegistry != null && memberInRegistry.jid != null)
						{
							AppGlobals.memberRegistry.removeMember(memberInRegistry);
						}
						NotificationHelper.update();
						Bundle bundle = new Bundle();
						AppGlobals.listeners.dispatch(266, "CONTACT_UPDATED", bundle, null);
						break;

					case R.id.action_edit:
						// Passes an empty group; the edit dialog changes only the nickname.
						showEditUserDialog(getActivity(), MelodyService.account, member.jid, member.nickname, "");
						break;
				}

			}

		});
		adapter.setOnItemClickListener(new MemberListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, Member obj, int position)
			{
				Intent theIntent = new Intent(getActivity(), ActivityChatDetails.class);
				// putExtra with an object only accepts Serializable or Parcelable values, so
				// Member has to stay one of those for this call to compile.
				theIntent.putExtra(ActivityChatDetails.contactExtraKey, obj);
				theIntent.putExtra("jid", obj.jid);
				startActivity(theIntent);
			}
		});

		return rootView;
	}

	/**
	 * Creates the Handler on the calling thread's looper, so this runs on the UI thread both from
	 * the swipe gesture and from onEvent's posted runnable. Each call schedules its own
	 * RosterLoadTask, whose progress bar takes over from the hidden swipe spinner.
	 */
	@Override
	public void onRefresh()
	{
		// Initial delay of 1 second
		new  Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				if (swipeRefresh != null) {
					swipeRefresh.setRefreshing(false);
				}

				new RosterLoadTask().execute();
			}
		}, 1000);

	}

	/**
	 * May be called from any thread, so every UI action is handed to melodyService.postToUi and
	 * not run directly.
	 */
	public void onEvent(int pEvent, final String pJid, final Bundle pBundle, ChatMessage pPayload)
	{
		Log.e("yuio",pJid);
		// Cases fall through: 7 and 32 filter, refresh and filter again; 128 refreshes and filters; 266 filters
		switch (pEvent) {
			// Because the runnables are queued rather than run, a 32 queues a filter pass, then
			// onRefresh, then a second filter pass; the reload starts one second later and ends by
			// dispatching 266, which filters once more. Codes other than these four do nothing.
			case 7:
			case 32:

				melodyService.postToUi(new Runnable() {
					@Override
					public void run() {
						adapter.getFilter().filter("");
					}
				});
			case 128:
				melodyService.postToUi(new Runnable() {
					@Override
					public void run() {
						onRefresh();
					}
				});

			case 266:
				melodyService.postToUi(new Runnable() {
					@Override
					public void run() {
						adapter.getFilter().filter("");
					}
				});

		}
	}

	/**
	 * Left empty because taps arrive through the adapter's own click listener set in onCreateView.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{

	}

	/**
	 * Static so it can be opened from any Activity. It uses the layout's own buttons and not the
	 * builder's, so each button has to cancel the dialog itself.
	 */
	public static void showAddUserDialog(Activity activity, String prefillJid)
	{
		final MelodyService service = MelodyService.getInstance();

		LayoutInflater li = activity.getLayoutInflater();
		View theView = li.inflate(R.layout.add_user_dialog,
				(ViewGroup) activity.findViewById(R.id.bookmarks_dialog_linear));

		final EditText userJidText = (EditText) theView.findViewById(R.id.userjid);
		userJidText.setVisibility(View.VISIBLE);
		// A non-empty prefillJid prefills the jid field. null or "" leaves it blank.
		if (prefillJid != null && prefillJid.length() > 0) {
			userJidText.setText(prefillJid);
		}

		final TextView title = (TextView) theView.findViewById(R.id.title);
		final EditText nameText = (EditText) theView.findViewById(R.id.username);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setView(theView);
		Button positive_btn = (Button) theView.findViewById(R.id.positive_button);
		Button close_btn = (Button) theView.findViewById(R.id.close_button);
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

			title.setText("          \u0627\u0636\u0627\u0641\u0629 \u0635\u062f\u064a\u0642");


		positive_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = nameText.getText().toString();
				String user = userJidText.getText().toString();
				// An empty jid leaves the dialog open and does nothing. A jid without "@" gets a
				// fixed domain appended, for example "sam" becomes "sam@" plus that domain; a
				// blank name falls back to the full jid.
				if (user.length() > 0) {
					if (!user.contains("@")) {
						user += "@chat.example";
					}
					if (name.length() <= 0) {
						name = user;
					}
					// The dialog closes before the connection check, so without an authenticated
					// connection the input is dropped and nothing is added.
					alertDialog.cancel();

					if (service.hasAuthenticatedConnection()) {
						final String jid = user;
						final String nickname = name;
							// Runs on the UI thread because the registry's memberList is the
							// adapter's data.
							service.postToUi(new Runnable() {
								public void run() {
									service.addRosterEntry(MelodyService.account, jid, nickname, "");
									// The typed nickname goes only to the server roster; a new
									// local Member uses the jid as its nickname until a later
									// RosterLoadTask copies the roster's name over. Both branches
									// set presence code 6 and the same status text.
									final Member mem = AppGlobals.memberRegistry.getMember(jid);
									if (mem != null) {
										mem.jid = jid;
										mem.presenceCode = 6;
                                        mem.statusMessage = "\u0627\u0636\u0627\u0641\u0629 \u062c\u062f\u064a\u062f\u0629";
										mem.type = Member.MemberType.user;

										AppGlobals.memberRegistry.updateMember(mem);

									} else {
										Member newMember = new Member();
										newMember.jid = jid;
										newMember.subscription = "none";
										newMember.nickname = jid;
										newMember.presenceCode = 6;
										newMember.type = Member.MemberType.user;
                                        newMember.statusMessage = "\u0627\u0636\u0627\u0641\u0629 \u062c\u062f\u064a\u062f\u0629";
										AppGlobals.memberRegistry.addMember(newMember);

									}

									Bundle mBundle = new Bundle();
									mBundle.putString("jid", jid);
									AppGlobals.listeners.dispatch(266, "CONTACT_UPDATED", mBundle, null);
								}
							});

					}

				}
			}
		});
		close_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
		alertDialog.show();

	}

	/**
	 * Reuses the add-user layout, showing the jid in the title padded with spaces and the current
	 * nickname in the name field.
	 */
	private static void showEditUserDialog(Activity activity, final String account, final String jid, String nick, String group)
	{
		final MelodyService service = MelodyService.getInstance();

		LayoutInflater li = activity.getLayoutInflater();
		View theView = li.inflate(R.layout.add_user_dialog,
				(ViewGroup) activity.findViewById(R.id.bookmarks_dialog_linear));


		final EditText nameText = (EditText) theView.findViewById(R.id.username);
		nameText.setText(nick);

		final TextView title = (TextView) theView.findViewById(R.id.title);
		if (jid != null) {
			title.setText("          " + jid);
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setView(theView);

		Button positive_btn = (Button) theView.findViewById(R.id.positive_button);
		Button close_btn = (Button) theView.findViewById(R.id.close_button);
		final AlertDialog alertDialog = alertDialogBuilder.create();


		alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		positive_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = nameText.getText().toString();
				// A blank name falls back to the jid. When the account is offline the dialog just
				// closes with no change.
				if (name.length() <= 0) {
					name = jid;
				}
				if (service.isOnline(account)) {

					// Calls addRosterEntry again for an existing jid to store the new name on the
					// server.
					MelodyService.getInstance().addRosterEntry(account, jid, name, "");

					Member mem = AppGlobals.memberRegistry.getMember(jid);
					mem.nickname = name;

					AppGlobals.memberRegistry.updateMember(mem);
					Bundle b = new Bundle();
					b.putString("jid", jid);
					AppGlobals.listeners.dispatch(266, "CONTACT_UPDATED", b, null);
				}

				alertDialog.cancel();
			}
		});


		NotificationHelper.update();

		close_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
		alertDialog.show();
	}


	/**
	 * Posts a full redraw to pick up registry changes made while paused, and registers again to
	 * pair with the removeListener in onPause.
	 */
	public void onResume()
	{
		super.onResume();

		melodyService.postToUi(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
		AppGlobals.listeners.addListener(this, 1230);
	}

	public void onPause()
	{
		super.onPause();

		AppGlobals.listeners.removeListener(this);
	}


	/**
	 * Runs onPreExecute and onPostExecute on the UI thread and doInBackground on a worker; having
	 * no outer reference, it reaches views only through the fragment's static fields.
	 */
	public static class RosterLoadTask extends AsyncTask<String, Void, Void>
	{

		protected void onPreExecute()
		{
			super.onPreExecute();

			// Runs on the UI thread before any roster data is read.
			AppGlobals.memberRegistry.removeUserMembers(melodyService);

			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(String... params) {

			melodyService = MelodyService.getInstance();
			final List<Member> members = new ArrayList<Member>();

			/*
			 * Load current melodyService roster
			 */
			Roster roster = melodyService.getRoster(MelodyService.account);
			// With no roster, nothing is merged and no 266 is dispatched, but onPostExecute still
			// hides the progress bar.
			if (roster != null)
			{
				Collection<RosterEntry> rosterEntries = roster.getEntries();
				for (RosterEntry rosterEntry : rosterEntries)
				{


					final String capsNode = melodyService.getCapsNode(MelodyService.account, rosterEntry.getUser());

					Member member = new Member();
					member.jid = rosterEntry.getUser();
					// The cache file is named after the jid with "/" turned into "%", so
					// "ann@host/phone" maps to imageCacheDir + "/ann@host%phone". A missing file
					// gives an empty path and queues a download.
					String userFilePath = StoragePaths.imageCacheDir + "/" + rosterEntry.getUser().replace("/", "%");
					File file = new File(userFilePath);
					if (file.exists())
					{
						member.localAvatarPath = StoragePaths.imageCacheDir + "/" + rosterEntry.getUser().replace("/", "%");
					}
					else
					{
						member.localAvatarPath = "";
						AvatarLoader.queueAvatarDownload(rosterEntry.getUser());
					}

					Presence presence = melodyService.getPresenceFor(MelodyService.account, member.jid);

					member.capabilities = capsNode;
					// Stores the name of the entry's type enum constant; a null roster name
					// becomes "".
					member.subscription = rosterEntry.getType().name();
					member.nickname = rosterEntry.getName() != null ? rosterEntry.getName() : "";
					member.presenceCode = MelodyService.presenceToCode(presence);
					member.type = Member.MemberType.user;
					member.statusMessage = melodyService.getStatus(MelodyService.account, member.jid);

					members.add(member);
				}

				// Runs on the UI thread because memberList is the list the adapter shows. Existing
				// members keep their presence, status and avatar, and only nickname and
				// subscription are copied over. New entries go into memberList and membersByJid
				// together so the two stay in step.
				melodyService.postToUi(new Runnable() {
					public void run() {
						for (Member entry : members) {
							if (AppGlobals.memberRegistry.membersByJid.containsKey(entry.jid)) {
								Member existing = AppGlobals.memberRegistry.membersByJid.get(entry.jid);
								existing.nickname = entry.nickname;
								existing.subscription = entry.subscription;
							} else {
								AppGlobals.memberRegistry.memberList.add(entry);
								AppGlobals.memberRegistry.membersByJid.put(entry.jid, entry);
							}

						}
						// A sort failure from a concurrent change or a null is caught and printed,
						// so the 266 dispatch below still runs.
						try {
							AppGlobals.memberRegistry.sortMembers(false);
						} catch (ConcurrentModificationException  | NullPointerException pException)
						{
							pException.printStackTrace();
						}

						Bundle details = new Bundle();
						details.putString("jid", "");
						AppGlobals.listeners.dispatch(266, "CONTACT_UPDATED", details, null);
					}

				});
			}

			// Returns as soon as the merge is posted, so onPostExecute can hide the progress bar
			// before the posted merge has run.
			return null;
		}

		@Override
		protected void onPostExecute(Void pVoid)
		{
			super.onPostExecute(pVoid);
			if (swipeRefresh != null) {
				swipeRefresh.setRefreshing(false);
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}
}
