package info.teldano.android.emoji;

import android.view.View;

import info.teldano.android.emoji.listeners.OnEmojiBackspaceClickListener;
import info.teldano.android.emoji.listeners.OnEmojiClickListener;
import info.teldano.android.emoji.listeners.OnEmojiPopupDismissListener;
import info.teldano.android.emoji.listeners.OnEmojiPopupShownListener;
import info.teldano.android.emoji.listeners.OnSoftKeyboardCloseListener;
import info.teldano.android.emoji.listeners.OnSoftKeyboardOpenListener;
import info.teldano.android.emoji.model.Emoji;

/**
 * EmojiPopup under the short names SubjectActivity uses: b() is toggle(), c() is dismiss(), and
 * a_2 is the Builder, whose a(...) methods take the listeners of package b.
 */
public class e extends EmojiPopup {

	private e(EmojiPopup.Builder builder, EmojiEditText editText) {
		super(builder, editText);
	}

	public void b() {
		toggle();
	}

	public void c() {
		dismiss();
	}

	public static final class a_2 {
		private final EmojiPopup.Builder builder;

		private a_2(View rootView) {
			builder = EmojiPopup.Builder.fromRootView(rootView);
		}

		/** EmojiPopup.Builder.fromRootView. */
		public static a_2 a(View rootView) {
			return new a_2(rootView);
		}

		public a_2 a(final info.teldano.android.emoji.b.a_2 listener) {
			builder.setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
				@Override
				public void onEmojiBackspaceClick(View view) {
					listener.a(view);
				}
			});
			return this;
		}

		public a_2 a(final info.teldano.android.emoji.b.b listener) {
			builder.setOnEmojiClickListener(new OnEmojiClickListener() {
				@Override
				public void onEmojiClick(Emoji emoji) {
					listener.a(new info.teldano.android.emoji.a.c(emoji.getUnicode()));
				}
			});
			return this;
		}

		public a_2 a(final info.teldano.android.emoji.b.c listener) {
			builder.setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
				@Override
				public void onEmojiPopupDismiss() {
					listener.a();
				}
			});
			return this;
		}

		public a_2 a(final info.teldano.android.emoji.b.d listener) {
			builder.setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
				@Override
				public void onEmojiPopupShown() {
					listener.a();
				}
			});
			return this;
		}

		public a_2 a(final info.teldano.android.emoji.b.e listener) {
			builder.setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
				@Override
				public void onKeyboardClose() {
					listener.a();
				}
			});
			return this;
		}

		public a_2 a(final info.teldano.android.emoji.b.f listener) {
			builder.setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
				@Override
				public void onKeyboardOpen(int keyboardHeight) {
					listener.a(keyboardHeight);
				}
			});
			return this;
		}

		/** EmojiPopup.Builder.build. */
		public e a(EmojiEditText editText) {
			return new e(builder, editText);
		}
	}
}
