/*
 * Shows and edits the subject of a joined multi-user chat room. The room is looked up in
 * MelodyService.getMucRooms(account) under the intent's "jid" extra, and the activity finishes if
 * the room is absent or not joined. onClick switches between a read mode (subject text and edit
 * button) and an edit mode (emoji edit field, smile icon, ok and cancel) by changing visibilities.
 * Ok calls changeSubject inside the click handler and waits for it. An emoji popup attached to the
 * edit field is opened and closed by the smile icon.
 */
package info.teldano.android.room;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import info.teldano.R;
import info.teldano.android.ThemeColors;
import info.teldano.android.emoji.EmojiEditText;
import info.teldano.android.emoji.EmojiTextView;
import info.teldano.android.nawrs.MelodyService;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class SubjectActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
	EmojiEditText subjectEdit;
	EmojiTextView subjectView;
	Button okButton;
	Button cancelButton;
	Button editButton;
	String subject;
	String account;
	String jid;
	MultiUserChat chat;
	private ImageView smileImage;
	private ViewGroup rootLayout;
	private info.teldano.android.emoji.EmojiPopup emojiPopup;

	/**
	 * Needs rootLayout and subjectEdit already found, which is why onCreate calls it last.
	 */
	private void setupEmojiPopup() {
		emojiPopup = info.teldano.android.emoji.EmojiPopup.Builder.fromRootView(rootLayout).setOnEmojiBackspaceClickListener(new info.teldano.android.emoji.listeners.OnEmojiBackspaceClickListener() {
			@Override
			public void onEmojiBackspaceClick(View view) {
			}
		}).setOnEmojiClickListener(new info.teldano.android.emoji.listeners.OnEmojiClickListener() {
			@Override
			public void onEmojiClick(info.teldano.android.emoji.model.Emoji emoji) {
			}
		}).setOnEmojiPopupShownListener(new info.teldano.android.emoji.listeners.OnEmojiPopupShownListener() {
			@Override
			public void onEmojiPopupShown() {
				// The smile icon shows a keyboard image while the popup is open and the emoji
				// image after it closes, so it always shows what a tap will switch to.
				smileImage.setImageResource(R.drawable.ic_keyboard_grey_500_36dp);
			}
		}).setOnSoftKeyboardOpenListener(new info.teldano.android.emoji.listeners.OnSoftKeyboardOpenListener() {
			@Override
			public void onKeyboardOpen(int height) {
			}
		}).setOnEmojiPopupDismissListener(new info.teldano.android.emoji.listeners.OnEmojiPopupDismissListener() {
			@Override
			public void onEmojiPopupDismiss() {
				smileImage.setImageResource(R.drawable.emoji_people);
			}
		}).setOnSoftKeyboardCloseListener(new info.teldano.android.emoji.listeners.OnSoftKeyboardCloseListener() {
			@Override
			public void onKeyboardClose() {
				// Closing the soft keyboard also closes the emoji popup.
				emojiPopup.dismiss();
				
			}
		}).build(subjectEdit);
	}

	@Override
	public void onClick(View v) {
		if (v == editButton) {
			// Editing starts from the subject currently shown, not from any earlier unsaved text.
			subjectEdit.setText(subjectView.getText().toString());
			subjectView.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);

			smileImage.setVisibility(View.VISIBLE); // smile
			cancelButton.setVisibility(View.VISIBLE);
			subjectEdit.setVisibility(View.VISIBLE);
			okButton.setVisibility(View.VISIBLE);
		} else if (v == cancelButton) {
			subjectView.setVisibility(View.VISIBLE); 
			editButton.setVisibility(View.VISIBLE);
			// Cancel throws away edits by resetting the editor to the subject shown.
			subjectEdit.setText(subjectView.getText().toString());
			subjectEdit.setVisibility(View.GONE);
			okButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			smileImage.setVisibility(View.GONE);
		} else if (v == okButton) {
			// The subject field takes the typed text even when changeSubject then fails.
			subject = subjectEdit.getText().toString();
			// If changeSubject throws, the error is toasted and the view keeps the room's subject.
			try {
				chat.changeSubject(subject);
				subjectView.setText(subject);
			} catch (XMPPException e) {
				Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG)
						.show();
			}
			// Success and failure both return the screen to read mode.
			subjectView.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.VISIBLE);

			subjectEdit.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			okButton.setVisibility(View.GONE);
			smileImage.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean lightTheme = ThemeColors.lightTheme;
		setTheme(R.style.AppThemeMelody);
		setContentView(R.layout.subject);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbariix);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.big_arrow_left_white);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout layout = (LinearLayout) findViewById(R.id.linear);
		layout.setBackgroundColor(ThemeColors.colorWhiteBg);

		subjectEdit = (EmojiEditText) findViewById(R.id.subject_edit);
		subjectEdit.setVisibility(View.GONE);

		subjectView = (EmojiTextView) findViewById(R.id.subject_view);
		subjectView.setVisibility(View.VISIBLE);
		// The size from the string resource is the default. The "FontSize" preference overrides
		// it, and if that value does not parse, for example "abc", the NumberFormatException is
		// swallowed and the default stays.
		subjectView.setTextSize(Integer.parseInt(getResources()
				.getString(R.string.DefaultFontSize)));
		subjectView.setTextColor(0xffed9b02);
		
		try {
			subjectView.setTextSize(Integer.parseInt(preferences.getString(
					"FontSize", getResources()
							.getString(R.string.DefaultFontSize))));
		} catch (NumberFormatException ex) {}

		okButton = (Button) findViewById(R.id.ok);
		okButton.setVisibility(View.GONE);
		okButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setVisibility(View.GONE);
		cancelButton.setOnClickListener(this);

		editButton = (Button) findViewById(R.id.edit);
		editButton.setVisibility(View.VISIBLE);
		editButton.setOnClickListener(this);

		smileImage = (ImageView) findViewById(R.id.smileImage);
		// The same view as the layout above, used as the emoji popup's root.
		rootLayout = (ViewGroup) findViewById(R.id.linear);
		smileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				emojiPopup.toggle();
				
			}
		});
		// Hidden until edit mode shows it.
		smileImage.setVisibility(View.GONE);
		
		MelodyService service = MelodyService.getInstance();
		account = getIntent().getStringExtra("account");
		jid = getIntent().getStringExtra("jid");
		
		// A room missing from the map (left, or the account went offline) or known but not joined
		// closes the activity.
		if(service.getMucRooms(account).containsKey(jid))
		{
			chat = (MultiUserChat)service.getMucRooms(account).get(jid);
			
			if(chat.isJoined())
			{
				subject = chat.getSubject();
				// A room with no subject is shown as an empty string.
				if(subject==null)subject="";
						
				subjectEdit.setText(subject);
				subjectView.setText(subject);
			}
			else
			{
				// finish only schedules the close, so onCreate still goes on to setupEmojiPopup.
				finish();
			}
		}
		else
		{
			finish();
		}
		
		setupEmojiPopup();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The home item closes the activity, like the toolbar's navigation click.
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
