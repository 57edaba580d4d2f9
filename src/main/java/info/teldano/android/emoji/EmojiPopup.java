/*
 * Builds and drives a bottom popup that stands in for the soft keyboard with a grid of smiley
 * placeholders. The constructor creates the window and hooks a global layout listener on the root
 * view. Each layout pass runs onRootLayout, which measures how much of the root view the keyboard
 * covers, records whether it is open and how tall it is, and shows the popup if toggle() left a
 * show pending. Grid taps and the delete button write through the EmojiEditText. showSmileys, used
 * by the grid and the text views, lays the smiley pack's pictures over placeholder characters.
 */
package info.teldano.android.emoji;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import info.teldano.android.emoji.listeners.OnEmojiBackspaceClickListener;
import info.teldano.android.emoji.listeners.OnEmojiClickListener;
import info.teldano.android.emoji.listeners.OnEmojiPopupDismissListener;
import info.teldano.android.emoji.listeners.OnEmojiPopupShownListener;
import info.teldano.android.emoji.listeners.OnSoftKeyboardCloseListener;
import info.teldano.android.emoji.listeners.OnSoftKeyboardOpenListener;
import info.teldano.android.emoji.model.Emoji;
import info.teldano.android.nawrs.MelodyService;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of the smiley pack's smileys shown in the place of the soft keyboard, below the root view.
 * Tapping a smiley writes its placeholder character into the EmojiEditText; the delete button
 * removes one character. The popup watches the root view's height to tell when the keyboard opens
 * and closes.
 */
public class EmojiPopup {
	/** Least height difference, in dp, between the root view and its visible frame that means an open keyboard. */
	private static final int MIN_KEYBOARD_HEIGHT_DP = 100;

	private final View rootView;
	private final Context context;
	private final EmojiEditText editText;
	private final PopupWindow popupWindow;

	private final OnEmojiBackspaceClickListener onEmojiBackspaceClickListener;
	private final OnEmojiClickListener onEmojiClickListener;
	private final OnEmojiPopupShownListener onEmojiPopupShownListener;
	private final OnEmojiPopupDismissListener onEmojiPopupDismissListener;
	private final OnSoftKeyboardOpenListener onSoftKeyboardOpenListener;
	private final OnSoftKeyboardCloseListener onSoftKeyboardCloseListener;

	/**
	 * Both keyboard fields are written only by onRootLayout, from the measured root view.
	 */
	private boolean keyboardOpen;
	/**
	 * In pixels; it stays 0 until the keyboard has been seen open, and until then show() keeps the
	 * 250 dp height set at construction.
	 */
	private int keyboardHeight;
	/** toggle() asked for the popup while the keyboard was closed: it shows once the keyboard opens. */
	private boolean pendingShow;

	protected EmojiPopup(Builder builder, EmojiEditText editText) {
		this.rootView = builder.rootView;
		this.context = builder.rootView.getContext();
		this.editText = editText;
		this.onEmojiBackspaceClickListener = builder.onEmojiBackspaceClickListener;
		this.onEmojiClickListener = builder.onEmojiClickListener;
		this.onEmojiPopupShownListener = builder.onEmojiPopupShownListener;
		this.onEmojiPopupDismissListener = builder.onEmojiPopupDismissListener;
		this.onSoftKeyboardOpenListener = builder.onSoftKeyboardOpenListener;
		this.onSoftKeyboardCloseListener = builder.onSoftKeyboardCloseListener;

		popupWindow = new PopupWindow(createContent(), ViewGroup.LayoutParams.MATCH_PARENT, dp(250));
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (onEmojiPopupDismissListener != null)
					onEmojiPopupDismissListener.onEmojiPopupDismiss();
			}
		});
		// Keyboard changes are noticed here: every layout pass of the root's view tree re-measures
		// through onRootLayout.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				onRootLayout();
			}
		});
	}

	/** Shows the popup if it is hidden, and hides it if it is shown. */
	public void toggle() {
		if (popupWindow.isShowing()) {
			dismiss();
		} else if (keyboardOpen) {
			show();
		} else {
			// The popup takes the keyboard's place, so the keyboard is opened first.
			pendingShow = true;
			// Focus and showSoftInput bring up the keyboard; the popup then appears from
			// onRootLayout once the keyboard's height is measured.
			editText.requestFocus();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public void dismiss() {
		// Clearing the pending show keeps a later keyboard opening from bringing the popup back
		// after a dismiss.
		pendingShow = false;
		if (popupWindow.isShowing())
			popupWindow.dismiss();
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	private void show() {
		pendingShow = false;
		if (keyboardHeight > 0)
			popupWindow.setHeight(keyboardHeight);
		// Placed at the bottom of the root view's window, over the area the keyboard takes.
		popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
		if (onEmojiPopupShownListener != null)
			onEmojiPopupShownListener.onEmojiPopupShown();
	}

	private void onRootLayout() {
		Rect visible = new Rect();
		rootView.getWindowVisibleDisplayFrame(visible);
		// This is the part of the root view below the visible frame. For example, a 1920 px root
		// with visible.bottom 1100 gives 820 px, which is above the 100 dp threshold of 200 px at
		// density 2, so the keyboard counts as open.
		int height = rootView.getRootView().getHeight() - visible.bottom;
		if (height > dp(MIN_KEYBOARD_HEIGHT_DP)) {
			// Only a new opening or a changed height goes on, so repeated layouts with the same
			// keyboard fire no listener and no second show.
			if (!keyboardOpen || height != keyboardHeight) {
				keyboardOpen = true;
				keyboardHeight = height;
				if (onSoftKeyboardOpenListener != null)
					onSoftKeyboardOpenListener.onKeyboardOpen(height);
				if (pendingShow)
					show();
			}
		} else if (keyboardOpen) {
			// A gap at or under the threshold counts as closed, and the close listener fires only
			// on the change from open.
			keyboardOpen = false;
			if (onSoftKeyboardCloseListener != null)
				onSoftKeyboardCloseListener.onKeyboardClose();
		}
	}

	private View createContent() {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);

		ImageButton backspace = new ImageButton(context);
		backspace.setImageResource(android.R.drawable.ic_input_delete);
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.backspace();
				if (onEmojiBackspaceClickListener != null)
					onEmojiBackspaceClickListener.onEmojiBackspaceClick(v);
			}
		});
		// Weight 0 keeps the button at its own height; the grid below, with height 0 and weight 1,
		// takes the rest.
		content.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
		((LinearLayout.LayoutParams) backspace.getLayoutParams()).gravity = Gravity.END;

		// The adapter and the click listener share this list, so a grid position is the same
		// smiley in both.
		final List<Emoji> emojis = allEmojis();
		GridView grid = new GridView(context);
		// Fits as many 44 dp columns as the width allows, about 8 on a screen 360 dp wide.
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth(dp(44));
		grid.setAdapter(new ArrayAdapter<Emoji>(context, 0, emojis) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) convertView;
				// A recycled cell is set up only once and then just gets new text below.
				if (view == null) {
					view = new TextView(context);
					view.setGravity(Gravity.CENTER);
					view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
					view.setMinHeight(dp(44));
				}
				// Each cell gets a fresh SpannableString, so a recycled cell's picture span is not
				// carried over to another smiley.
				SpannableString smiley = new SpannableString(getItem(position).getUnicode());
				showSmileys(view, smiley, 0, smiley.length());
				view.setText(smiley);
				return view;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Emoji emoji = emojis.get(position);
				editText.input(emoji);
				if (onEmojiClickListener != null)
					onEmojiClickListener.onEmojiClick(emoji);
			}
		});
		content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		return content;
	}

	/**
	 * Each smiley's placeholder character and code, in the order of the chat screen's send button,
	 * which turns the placeholders back into the codes.
	 */
	private static final String[] SMILEYS = {
			"\u111a", "[:-}", "\u222a", ":-)", "\u333a", "*SCRATCH*", "\u444a", ":-(",
			"\u555a", ";-)", "\u666a", ":-P", "\u777a", "8-)", "\u888a", ":-D",
			"\u999a", ":-[", "\u119a", "O:-)", "\u118a", "=-O", "\u111b", ":-*",
			"\u112b", "8-(", "\u113b", "X-.", "\u114b", ">:O", "\u564b", ":-|",
			"\u117b", "*jokingly*", "\u118b", "]:->", "\u119b", "*KISSED*", "\u110b", "*ROFL*",
			"\u411b", "8-|", "\u413b", ":help:", "\u414b", "*wassup*", "\u415b", ":STOP:",
			"\u416b", "*KISSING*", "\u417b", "@}->--", "\u418b", ":FIGA:", "\u419b", ":BEER:",
			"\u420b", ":IN LOVE:", "\u512b", ":JOKINGLY:", "\u513b", "=:OO", "\u514b", ":HI:",
			"\u515b", "*BYE*", "\u516b", "*YES*", "\u517b", ":reads:", "\u518b", ":WALL:",
			"\u519b", "*WRITE*", "\u520b", ":dntknw:", "\u612b", ":-#", "\u613b", "*OK*",
			"\u614b", "*SORRY*", "\u615b", ":lol:", "\u616b", "*PARDON*", "\u6171", "*NO*",
			"\u618b", ":crazy:", "\u619b", ":BRAVO:"
	};

	/** The smileys of SMILEYS, by their placeholders. */
	private static List<Emoji> allEmojis() {
		List<Emoji> emojis = new ArrayList<Emoji>();
		// Steps by two to take only the placeholder of each pair; the grid shows them in array
		// order.
		for (int i = 0; i < SMILEYS.length; i += 2)
			emojis.add(new Emoji(SMILEYS[i]));
		return emojis;
	}

	/** Puts the smiley pack's picture of its code over each smiley placeholder in text from start to end. */
	static void showSmileys(TextView view, Spannable text, int start, int end) {
		// Each character in start..end is compared with the first character of every placeholder,
		// up to 46 pairs, stopping at the first match.
		for (int i = start; i < end; i++) {
			for (int j = 0; j < SMILEYS.length; j += 2) {
				if (text.charAt(i) == SMILEYS[j].charAt(0)) {
					// SMILEYS[j + 1] is the code that follows the placeholder; when the pack has
					// no picture for it, the character gets no span.
					ImageSpan picture = MelodyService.getSmileyPack(view.getContext()).getSmiley(view, SMILEYS[j + 1]);
					if (picture != null)
						text.setSpan(picture, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				}
			}
		}
	}

	private int dp(int value) {
		// Rounds to the nearest pixel: 44 dp at density 1.5 gives 66 + 0.5, cast to 66.
		return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Collects the root view and the optional listeners; any listener left unset stays null, and
	 * the popup skips it.
	 */
	public static final class Builder {
		private final View rootView;
		private OnEmojiBackspaceClickListener onEmojiBackspaceClickListener;
		private OnEmojiClickListener onEmojiClickListener;
		private OnEmojiPopupShownListener onEmojiPopupShownListener;
		private OnEmojiPopupDismissListener onEmojiPopupDismissListener;
		private OnSoftKeyboardOpenListener onSoftKeyboardOpenListener;
		private OnSoftKeyboardCloseListener onSoftKeyboardCloseListener;

		private Builder(View rootView) {
			this.rootView = rootView;
		}

		/** rootView: the activity's outermost view; the popup is placed at its bottom. */
		public static Builder fromRootView(View rootView) {
			return new Builder(rootView);
		}

		public Builder setOnEmojiBackspaceClickListener(OnEmojiBackspaceClickListener listener) {
			onEmojiBackspaceClickListener = listener;
			return this;
		}

		public Builder setOnEmojiClickListener(OnEmojiClickListener listener) {
			onEmojiClickListener = listener;
			return this;
		}

		public Builder setOnEmojiPopupShownListener(OnEmojiPopupShownListener listener) {
			onEmojiPopupShownListener = listener;
			return this;
		}

		public Builder setOnEmojiPopupDismissListener(OnEmojiPopupDismissListener listener) {
			onEmojiPopupDismissListener = listener;
			return this;
		}

		public Builder setOnSoftKeyboardOpenListener(OnSoftKeyboardOpenListener listener) {
			onSoftKeyboardOpenListener = listener;
			return this;
		}

		public Builder setOnSoftKeyboardCloseListener(OnSoftKeyboardCloseListener listener) {
			onSoftKeyboardCloseListener = listener;
			return this;
		}

		/**
		 * Each call makes a new popup window and adds another layout listener to the root view.
		 */
		public EmojiPopup build(EmojiEditText editText) {
			return new EmojiPopup(this, editText);
		}
	}
}
