/*
 * Builds the settings screen in code. onCreate creates an empty PreferenceScreen, adds titled
 * categories through category(), and fills them with text, list, checkbox, ringtone and colour
 * preferences keyed by the stored values. showValue ties a text or list preference's summary to
 * its value, both when the screen is built and after each change. ColorPreference stores an int
 * picked from a dialog grid of PALETTE swatches and refreshes its icon and summary after each pick
 * or reset. A final plain entry opens HelpMy through an intent.
 */
package info.teldano.android.nawrs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.InputType;
import android.view.View;
import android.widget.GridLayout;

/**
 * The settings screen of the drawer, over the default SharedPreferences. It writes the keys the
 * rest of the app reads, with their types: FontSize and nickSeparator (String), msgcolor (one of
 * fd, sm, red, orang, green, zhr, or "@" for the default), DeleteHistory, notifion, soundDisabled
 * (true = sound on, as the drawer's switch writes it), vibrationModet, LoadNotifyAvatar (boolean),
 * ringtone (a ringtone uri, "" for none) and the colours (int): mycolornawrs and each screen's
 * tollb_* / taplyot_* keys. A colour set back to default is removed, so each reader's own default
 * applies again.
 */
public class Preferences extends PreferenceActivity {
	/**
	 * The 22 colours offered, as ARGB ints with full alpha; the dialog lays them out six per row,
	 * so three full rows and a last row of four.
	 */
	private static final int[] PALETTE = {
			0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3,
			0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39,
			0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF9E9E9E, 0xFF607D8B,
			0xFF950C29, 0xFF161616, 0xFF0A0A0A, 0xFFFFFFFF};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// category() adds each category to this screen before it gets children, so each child is
		// attached to this manager as it is added; ColorPreference needs that to read its saved
		// colour in onAttachedToHierarchy.
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);

		PreferenceCategory chat = category(screen, "الدردشة");
		EditTextPreference fontSize = new EditTextPreference(this);
		fontSize.setKey("FontSize");
		fontSize.setTitle("حجم الخط");
		// Only the keyboard is numeric; the value is still stored as a String.
		fontSize.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		chat.addPreference(fontSize);
		// Called after addPreference so the summary is read from this screen's SharedPreferences;
		// with no stored value the summary is empty.
		showValue(fontSize);

		EditTextPreference separator = new EditTextPreference(this);
		separator.setKey("nickSeparator");
		separator.setTitle("الفاصل بعد الاسم عند الرد");
		separator.setDefaultValue(": ");
		chat.addPreference(separator);
		showValue(separator);

		ListPreference msgColor = new ListPreference(this);
		msgColor.setKey("msgcolor");
		msgColor.setTitle("لون الاسم في الغرف");
		msgColor.setEntries(new CharSequence[]{"الافتراضي", "رمادي", "أزرق", "أحمر", "برتقالي", "أخضر", "زهري"});
		// Entry values line up with the entries by index, so "@" pairs with the first, default,
		// label.
		msgColor.setEntryValues(new CharSequence[]{"@", "fd", "sm", "red", "orang", "green", "zhr"});
		msgColor.setDefaultValue("@");
		chat.addPreference(msgColor);
		showValue(msgColor);

		chat.addPreference(checkBox("DeleteHistory", "حذف المحادثات عند الخروج", false));

		PreferenceCategory notifications = category(screen, "الاشعارات");
		notifications.addPreference(checkBox("notifion", "اشعارات الرسائل", true));
		notifications.addPreference(checkBox("soundDisabled", "الصوت", true));
		notifications.addPreference(checkBox("vibrationModet", "الاهتزاز", true));
		notifications.addPreference(checkBox("LoadNotifyAvatar", "الصورة في الاشعار", true));
		RingtonePreference ringtone = new RingtonePreference(this);
		ringtone.setKey("ringtone");
		ringtone.setTitle("نغمة الاشعار");
		// Limits the picker to notification sounds and offers a silent choice as well.
		ringtone.setRingtoneType(android.media.RingtoneManager.TYPE_NOTIFICATION);
		ringtone.setShowSilent(true);
		notifications.addPreference(ringtone);
		notifications.addPreference(new ColorPreference(this, "mycolornawrs", "لون ضوء الاشعار"));

		PreferenceCategory main = category(screen, "الواجهة الرئيسية");
		main.addPreference(new ColorPreference(this, "tollb_arcolorqwds", "لون الشريط العلوي"));
		main.addPreference(new ColorPreference(this, "taplyot_arcolorqwsz", "لون شريط الصفحات"));
		main.addPreference(new ColorPreference(this, "tollb_timeqwua", "لون شريط الحالة"));
		main.addPreference(new ColorPreference(this, "tollb_textqw", "لون النص"));

		PreferenceCategory chatScreen = category(screen, "المحادثة والملف الشخصي");
		chatScreen.addPreference(new ColorPreference(this, "tollb_arcolor", "لون الشريط العلوي"));
		chatScreen.addPreference(new ColorPreference(this, "tollb_time", "لون شريط الحالة"));
		chatScreen.addPreference(new ColorPreference(this, "tollb_text", "لون النص"));

		PreferenceCategory discovery = category(screen, "استكشاف الخادم");
		discovery.addPreference(new ColorPreference(this, "tollb_arcolorxcgg", "لون الشريط العلوي"));
		discovery.addPreference(new ColorPreference(this, "tollb_timexd", "لون شريط الحالة"));
		discovery.addPreference(new ColorPreference(this, "tollb_textty", "لون النص"));

		// Nothing else in the app opens the help screen.
		Preference help = new Preference(this);
		help.setTitle("المساعدة");
		help.setIntent(new Intent(this, HelpMy.class));
		screen.addPreference(help);
	}

	private PreferenceCategory category(PreferenceScreen screen, String title) {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(title);
		screen.addPreference(category);
		return category;
	}

	/**
	 * The default decides the box's state only while nothing is stored under the key.
	 */
	private CheckBoxPreference checkBox(String key, String title, boolean defaultValue) {
		CheckBoxPreference preference = new CheckBoxPreference(this);
		preference.setKey(key);
		preference.setTitle(title);
		preference.setDefaultValue(defaultValue);
		return preference;
	}

	/** Keeps the preference's summary showing its current value. */
	private void showValue(Preference preference) {
		// Text preferences show the stored string, or "" when the key is absent; list preferences
		// show the label of the stored value.
		preference.setSummary(preference instanceof ListPreference ? ((ListPreference) preference).getEntry()
				: getPreferenceManager().getSharedPreferences().getString(preference.getKey(), ""));
		// The listener runs before the new value is saved, and returning true lets it be saved, so
		// the summary is taken from newValue rather than read back.
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (preference instanceof ListPreference) {
					ListPreference list = (ListPreference) preference;
					// Maps the new value back to its label, e.g. "red" is index 3 of the entry
					// values, so the fourth entry becomes the summary.
					preference.setSummary(list.getEntries()[list.findIndexOfValue((String) newValue)]);
				} else {
					// Only the EditTextPreferences reach this branch, and their values are
					// Strings.
					preference.setSummary((String) newValue);
				}
				return true;
			}
		});
	}

	/**
	 * A colour saved as an int under its key, picked from PALETTE; "default" removes the key. The
	 * icon shows the saved colour.
	 */
	private static class ColorPreference extends Preference {

		ColorPreference(Context context, String key, String title) {
			super(context);
			setKey(key);
			setTitle(title);
			// Persistent so that persistInt writes under the key; without it nothing would be
			// saved.
			setPersistent(true);
		}

		@Override
		protected void onAttachedToHierarchy(android.preference.PreferenceManager preferenceManager) {
			super.onAttachedToHierarchy(preferenceManager);
			// The shared preferences are reachable only once attached, so the icon and summary are
			// first set here.
			showColor();
		}

		private void showColor() {
			// contains() tells an unset colour from a saved one; getPersistedInt(0) alone could
			// not, since 0 is also an int a key could hold.
			if (getSharedPreferences().contains(getKey())) {
				GradientDrawable swatch = new GradientDrawable();
				// 24 dp, e.g. a 48 px square at density 2.0.
				int size = (int) (24 * getContext().getResources().getDisplayMetrics().density);
				swatch.setSize(size, size);
				swatch.setShape(GradientDrawable.OVAL);
				swatch.setColor(getPersistedInt(0));
				swatch.setStroke(1, 0xFF9E9E9E);
				setIcon(swatch);
				// %08X prints all four ARGB bytes, e.g. 0xFFF44336 as #FFF44336.
				setSummary(String.format("#%08X", getPersistedInt(0)));
			} else {
				setIcon(null);
				setSummary("الافتراضي");
			}
		}

		@Override
		protected void onClick() {
			Context context = getContext();
			GridLayout grid = new GridLayout(context);
			grid.setColumnCount(6);
			// 40 dp per swatch with an eighth of that as each margin, e.g. 80 px and 10 px at
			// density 2.0.
			int size = (int) (40 * context.getResources().getDisplayMetrics().density);
			int margin = size / 8;
			// The dialog is built before the swatches so each swatch's click listener can dismiss
			// it.
			final AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle(getTitle())
					.setView(grid)
					.setNegativeButton("الافتراضي", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							// With the key removed, showColor finds it absent and drops the icon.
							getSharedPreferences().edit().remove(getKey()).commit();
							showColor();
						}
					})
					.create();
			// Each listener captures its own final color, so each swatch saves only its own value.
			for (final int color : PALETTE) {
				View swatch = new View(context);
				GradientDrawable background = new GradientDrawable();
				background.setShape(GradientDrawable.OVAL);
				background.setColor(color);
				background.setStroke(1, 0xFF9E9E9E);
				swatch.setBackgroundDrawable(background);
				swatch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Saves the picked colour, redraws the icon and summary from it, then
						// closes the dialog.
						persistInt(color);
						showColor();
						dialog.dismiss();
					}
				});
				GridLayout.LayoutParams params = new GridLayout.LayoutParams();
				params.width = size;
				params.height = size;
				params.setMargins(margin, margin, margin, margin);
				grid.addView(swatch, params);
			}
			dialog.show();
		}
	}
}
