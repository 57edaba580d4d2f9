/*
 * Renders one conversation's messages as list rows and runs the media transfers started from those
 * rows. getView inflates or reuses a row and caches its widgets in a ViewHolder. It then hands off
 * to bindMessage for one-to-one chats or to bindMessageAt for group rooms; both build styled text
 * spans and choose layout, bubble, status icon and media controls from the message direction, kind
 * and transfer position. Tapping an image or audio control starts one of the AsyncTask inner
 * classes, which stream the file over HTTP. Each task publishes percentages into the static
 * progressByJid table keyed by message id, and binding reads that table so recycled rows keep
 * showing in-flight progress. Tapping a mention either opens a contact dialog or joins a room
 * through RoomJoinTask.
 */
package info.teldano.android.Chats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.AudioStorage;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.dd.CircularProgressButton;

import info.teldano.R;
import info.teldano.android.ChatHistory;
import info.teldano.android.MediaItem;
import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.MemberAdapter.RosterFragment;
import info.teldano.android.StoragePaths;
import info.teldano.android.dbsqlitfor.MelodyProvider;
import info.teldano.android.emoji.EmojiTextViewz;
import info.teldano.android.listeners.MucParticipantListener;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.smiles.SmileyPack;
import info.teldano.android.talk.AppGlobals;
import info.teldano.imageslider.FullScreenViewActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mbanje.kurt.fabbutton.FabButton;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatAdapter extends ArrayAdapter<ChatMessage> {
	/**
	 * Keyed by message id, not by JID. Each value is a percentage as a string. An entry exists
	 * only while an upload or download task runs: onPreExecute adds it with an empty string or
	 * "1", and the result handler removes it. While an entry is present, the click listeners
	 * refuse to start a second task for the same message.
	 */
	public static Hashtable<String, String> progressByJid = new Hashtable<String, String>();
	/**
	 * Playback percentage per message id, written by ProgressUpdater on every tick and removed
	 * when playback reaches the end. bindMessage checks for an entry to decide between the pause
	 * and play icons on a completed audio row.
	 */
	public static Hashtable<String, Integer> pendingProgress = new Hashtable<String, Integer>();

	/**
	 * Static, so each new adapter overwrites it. The inner tasks and click handlers of every
	 * instance use whichever activity was passed to the most recent constructor.
	 */
	private static Activity activity;
	private static MelodyService melodyService;

	/**
	 * Points at the same list object the service stores for the current member, so items the
	 * service adds show up here without copying.
	 */
	public static List<ChatMessage> chatList;
	/**
	 * Read by bindMessageAt to show playback state and by ProgressUpdater to compute the
	 * percentage; it is null until something assigns a player.
	 */
	public static MediaPlayer player;
	public static double playbackPercent;

	public int[] retryCount = new int[1];
	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that initialises
	 * this class. ProgressUpdater reposts itself on it every 100 ms.
	 */
	static final Handler mainHandler = new Handler();
	private SharedPreferences preferences;
	private SmileyPack connectionHelper;
	/**
	 * Text size in sp, taken from the FontSize preference string. It stays 0 when the preference
	 * is not a number.
	 */
	private int fontSize;

	/**
	 * Reads the font size preference and points chatList at the service's history for member.jid.
	 * The ArrayAdapter itself starts empty; items arrive later through reload. The resource id
	 * given to super is never used for inflation because getView inflates its own layout.
	 */
	@SuppressLint("ResourceType")
	public ChatAdapter(Activity activity, Member member) {

		super(activity, R.id.chat1);
		connectionHelper = MelodyService.getSmileyPack(activity);
		this.activity = activity;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);

		try {
			// The preference is stored as a string, so it is parsed here; the string resource
			// supplies the default when the key is absent.
			fontSize = Integer.parseInt(preferences.getString("FontSize", activity.getResources().getString(R.string.DefaultFontSize)));
		}catch(NumberFormatException e) {
		}

		melodyService = MelodyService.getInstance();
		chatList = MelodyService.getInstance().getChatHistory(MelodyService.currentAccount, member.jid);
	}

	/**
	 * Normalises the room id by appending the conference domain when it is missing. If the current
	 * account has no pending-join record for that room, it joins in the background with
	 * RoomJoinTask, using the account's local part as nickname and an empty password. Otherwise it
	 * opens the chat screen directly, and CLEAR_TOP reuses an existing ActivityChatDetails
	 * instance already on the stack.
	 */
	private void openChat(String jid) {
		if(!jid.contains("@conference.chat.example")) {
			jid += "@conference.chat.example";
		}
		if(!melodyService.getPendingJoins(MelodyService.currentAccount).containsKey(jid)) {
			// nick[0] is the text before the first '@' of the current account; an account without
			// '@' yields the whole string.
			String[] nick = MelodyService.currentAccount.split("\\@");
			new RoomJoinTask(jid, nick[0], "").execute();
		}else {
			try {
				Intent intent = new Intent(activity, ActivityChatDetails.class);
				intent.putExtra("jid", jid);
				intent.putExtra("account", MelodyService.currentAccount);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Any exception from starting the activity is swallowed, so a failed launch leaves
				// the user on the current screen with no message.
				activity.startActivity(intent);
			}catch(Exception e) {
			}

		}

	}

	private void showContact(String jid) {
		RosterFragment.showAddUserDialog(activity, jid);
	}

	/**
	 * Compares canonical paths, which resolve "..", "." and symbolic links. A separator is
	 * appended to the folder path so that a sibling such as /d/img2 does not pass as being inside
	 * /d/img just because it shares the prefix. An IOException while resolving either path counts
	 * as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Builds the styled text in two passes over the same builder. First, every JID-like token
	 * found by the regex gets a ClickableSpan plus bold, enlarged, blue styling. Then every
	 * space-separated word that starts with '#' and has at least one more character gets the same
	 * styling without a click handler. Span offsets come from text.indexOf, so they refer to
	 * positions in the unmodified input text.
	 */
	public SpannableStringBuilder linkifyText(String text, TextView tv) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		String[] summer = text.split(" ");

		// The pattern needs one or more characters that are neither dot nor whitespace, then '@',
		// then one or more dot-terminated labels, then at least two word characters ending at a
		// word boundary. A token with no dot after the '@' is therefore not matched.
		Pattern mentionRegex = Pattern.compile("(?:[^.\\s])+@(?:[^.\\s]+\\.)+\\w{2,}\\b");
		Matcher matcher = mentionRegex.matcher(text);
		while (matcher.find()) {
			// A ClickableSpan only receives touches when the TextView uses LinkMovementMethod. It
			// is set only when at least one match exists, so text without mentions keeps the
			// view's existing movement method.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			final int start = text.indexOf(matcher.group());
			final int end = start+matcher.group().length();
			final String address = matcher.group();
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if(!address.contains("@conference.chat.example")) {
						showContact(address);

					}else {
						openChat(address);
					}
				}
			};

			ssb.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// getTextSize returns pixels and AbsoluteSizeSpan(int) takes pixels, so the token is
			// drawn 5 px larger than the surrounding text.
			ssb.setSpan(new AbsoluteSizeSpan((int) tv.getTextSize() + 5), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new TextAppearanceSpan(activity, R.style.MyTextAppearance), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#3344ff")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		}
		for(String word : summer) {
			if (word.startsWith("#")) {
				// A bare "#" is skipped, so only words of two or more characters are styled.
				if(word.length() < 2) {
					continue;
				}
				final int start = text.indexOf(word);
				final int end = start+word.length();
				ssb.setSpan(new AbsoluteSizeSpan((int) tv.getTextSize() + 5), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new TextAppearanceSpan(activity, R.style.MyTextAppearance), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#3344ff")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		}
		return ssb;

	}


	/**
	 * Works like linkifyText, but hashtag candidates come from the words of caption while their
	 * offsets are still searched in text. bindMessageAt passes the message body as caption, so
	 * only words of the body are considered as hashtags, not the sender prefix or the date. The
	 * words of text itself are not used.
	 */
	public SpannableStringBuilder formatStatusText(String text, String caption, TextView tv) {

		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		String[] summer = text.split(" ");

		String[] summer2 = caption.split(" ");
		Pattern mentionRegex = Pattern.compile("(?:[^.\\s])+@(?:[^.\\s]+\\.)+\\w{2,}\\b");
		Matcher matcher = mentionRegex.matcher(text);
		while (matcher.find()) {
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			final int start = text.indexOf(matcher.group());
			final int end = start+matcher.group().length();
			final String address = matcher.group();
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (!address.contains("@conference.chat.example")) {
						showContact(address);
					}else {
						openChat(address);
					}
				}
			};

			ssb.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new AbsoluteSizeSpan((int) tv.getTextSize() + 5), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new TextAppearanceSpan(activity, R.style.MyTextAppearance), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#3344ff")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		for(String word : summer2) {
			if (word.startsWith("#")) {
				if(word.length() < 2) {
					continue;
				}
				final int start = text.indexOf(word);
				final int end = start+word.length();
				ssb.setSpan(new AbsoluteSizeSpan((int) tv.getTextSize() + 5), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new TextAppearanceSpan(activity, R.style.MyTextAppearance), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#3344ff")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		}
		return ssb;

	}


	/**
	 * Appends stored rows for member.jid, ordered by _id, to the service's existing list for that
	 * member; it never clears that list. It then stores the list back through setChatHistory and
	 * points chatList at it. Without all, a cursor of 25 rows starts at position 15, so rows 15 to
	 * 24 are appended. With 10 or fewer rows, or with all set, every row is read from the first.
	 * The list is stored back on every path, including an empty or null cursor.
	 */
	public void loadHistory(Context context, Member member, boolean all) {
		List<ChatMessage> messages = MelodyService.getInstance().getChatHistory(MelodyService.currentAccount, member.jid);
		Cursor cursor = context.getContentResolver().query(MelodyProvider.messageUri, null, "jid = ?", new String[]{member.jid}, "_id");
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				// without "all" only the last 10 messages are loaded
				if(cursor.getCount() > 10 && !all) {
					cursor.moveToPosition(cursor.getCount()-10);
				}else {
					cursor.moveToFirst();
				}
				do {
					// Each column is read into a local and passed to the ChatMessage constructor
					// in the order shown; the local names do not describe the columns, so follow
					// the column names when changing this mapping.
					String id = cursor.getString(cursor.getColumnIndex("id"));
					String from = cursor.getString(cursor.getColumnIndex("type"));
					String time = cursor.getString(cursor.getColumnIndex("body"));
					String date = cursor.getString(cursor.getColumnIndex("stamp"));
					String caption = cursor.getString(cursor.getColumnIndex("received"));
					// me and ismuc are stored as text; Boolean.valueOf returns true only for
					// "true" (any case), so any other value, including null, reads as false.
					boolean flag = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("me")));
					boolean isMuc = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("ismuc")));
					// The progres column holds the transfer position that the binders interpret:
					// 100 means done, -1 means failed and 0 means not started; any other value is
					// treated as a percentage.
					int position = cursor.getInt(cursor.getColumnIndex("progres"));
					String path = cursor.getString(cursor.getColumnIndex("uri"));
					// received must hold the exact name of a MessageStatus constant, because
					// valueOf throws IllegalArgumentException for any other text.
					ChatMessage.MessageStatus status = ChatMessage.MessageStatus.valueOf(caption);

					messages.add(new ChatMessage(id, date, member, time, flag, from, status, false, isMuc, null,null, path, position));

				}while(cursor.moveToNext());

				cursor.close();
				melodyService.setChatHistory(MelodyService.currentAccount, member.jid, messages);
			}else {
				cursor.close();
				melodyService.setChatHistory(MelodyService.currentAccount, member.jid, messages);
			}
		}else {
			melodyService.setChatHistory(MelodyService.currentAccount, member.jid, messages);

		}
		chatList = messages;
	}




	/**
	 * Binds a one-to-one row. The text is the body, a space and the formatted stamp; it is
	 * linkified, the date tail is shrunk and greyed, and smileys are applied. Direction then sets
	 * alignment, padding, bubble background and the status icon. Finally the message kind decides
	 * which of the image button, image view and audio button are visible and what they show. Each
	 * branch sets every media widget's visibility because the row may be a recycled view that
	 * showed another kind.
	 */
	public void bindMessage(final ViewHolder holder, final ChatMessage message) {

		// One-to-one rows never show an avatar; it is hidden because a recycled row may come from
		// a group room with its avatar visible.
		holder.avatar.setVisibility(View.GONE);
		String datetime = " " + ImageUtils.formatChatDate(message.getStamp());
		String date = message.getBody() + datetime;
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		ssb.append(linkifyText(date, holder.messageText));
		// datetime is appended last, so its offset marks the start of the date tail. For a
		// 2-character body "hi", pos is 2 and the tail spans from 2 to 2 + datetime.length().
		int pos = date.toString().indexOf(datetime);
		try {
			ssb.setSpan(new RelativeSizeSpan(0.7f), pos, pos+datetime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(Color.GRAY), pos, pos+datetime.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}catch(IndexOutOfBoundsException e) {
		}
		// applySmileys returns the builder that is displayed; the linkified ssb is its input, so
		// spans set above carry through.
		SpannableStringBuilder spannableStringBuilder = connectionHelper.applySmileys(holder.messageText, ssb, 0, MelodyService.currentAccount, message.getMember().jid);
		holder.messageText.setText(spannableStringBuilder);


		// Outgoing rows are right-aligned with wide left padding, and the status icon reflects the
		// delivery stage: none, send, stlam or red, each with its own drawable.
		if (message.isOutgoing()) {
			holder.messageText.setGravity(Gravity.RIGHT);
			holder.contentLayout.setPadding(100, 0, 15, 0);
			holder.contentLayout.setGravity(Gravity.RIGHT);
			holder.bubbleLayout.setBackgroundResource(R.drawable.bg_chitchat_send);
			holder.statusIcon.setVisibility(View.VISIBLE);

			if (message.getStatus() == ChatMessage.MessageStatus.none) {
				holder.statusIcon.setImageResource(R.drawable.msg_status_gray_waiting);
			}
			if (message.getStatus() == ChatMessage.MessageStatus.send) {
				holder.statusIcon.setImageResource(R.drawable.msg_status_server_receive);
			}

			if (message.getStatus() == ChatMessage.MessageStatus.stlam) {
				holder.statusIcon.setImageResource(R.drawable.msg_status_client_received);
			}

			if (message.getStatus() == ChatMessage.MessageStatus.red) {
				holder.statusIcon.setImageResource(R.drawable.message_got_read_receipt_from_target);			}

		} else {


			// Incoming rows get a 10 px left margin on the bubble and a hidden status icon.
			ViewGroup.MarginLayoutParams positionMarginParams = (ViewGroup.MarginLayoutParams) holder.bubbleLayout.getLayoutParams();
			positionMarginParams.setMargins(10, 0, 0, 1);
			holder.bubbleLayout.setLayoutParams(positionMarginParams);
			holder.messageText.setGravity(Gravity.LEFT);
			holder.contentLayout.setPadding(15, 0, 100, 0);
			holder.contentLayout.setGravity(Gravity.LEFT);
			holder.bubbleLayout.setBackgroundResource(R.drawable.bg_chitchat_receive);
			holder.statusIcon.setVisibility(View.GONE);


		}

		// Kind matching uses contains, so any kind string containing "img" is treated as an image
		// and any containing "audio" as audio.
		if(message.getKind().contains("img")) {
			holder.sendButton.setTextColor(activity.getResources().getColor(R.color.white));
			holder.audioButton.setVisibility(View.GONE);
			holder.sendButton.setVisibility(View.VISIBLE);
			holder.imageContent.setVisibility(View.VISIBLE);
			holder.sendButton.setIndeterminateProgressMode(true);
			// Outgoing image button: at 100 it is hidden; at -1 and 0 it shows a fixed text label;
			// any other value shows a percentage. The live value in progressByJid wins over
			// message.getPosition(). When that entry is still the empty placeholder put there by
			// ImageUploadTask.onPreExecute, the parse fails and the position, which is 50 at that
			// point, is shown instead.
			if(message.isOutgoing()){
				if(message.getPosition() == 100) {
					holder.sendButton.setVisibility(View.GONE);
				}else {
					if(message.getPosition() == -1) {
						holder.sendButton.setText("اعادة ارسال");
					}else if(message.getPosition() == 0) {
						holder.sendButton.setText("ارسال");
					}else {
						if(progressByJid.containsKey(message.getId())) {
							int p = 0;
							try {
								p = Integer.parseInt(progressByJid.get(message.getId()));
							}catch(NumberFormatException e) {
								p = message.getPosition();
							}
							holder.sendButton.setText(p+"");
							holder.sendButton.setProgress(p);
						}else {
							holder.sendButton.setText(message.getPosition()+"");
							holder.sendButton.setProgress(message.getPosition());
						}
					}
				}
				File photo = new File(message.getFile());
				// Glide cannot start a load for a destroyed activity, so binding stops here while
				// the activity is finishing and the image view keeps whatever it showed before.
				if(activity.isFinishing()) {
					return;
				}
				// The thumbnail is requested at 400x400, centre-cropped and given 20 px rounded
				// corners.
				Glide.with(activity).load(photo).apply(new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}).override(400, 400)).into(holder.imageContent);

			}else {
				// Incoming images show the downloaded file only at 100; before that they show the
				// gallery placeholder drawable, together with the live percentage while a download
				// runs.
				holder.sendButton.setText("تحميل");
				if(message.getPosition() == 100) {
					holder.sendButton.setVisibility(View.GONE);
					File photo = new File(message.getFile());
					if(activity.isFinishing()) {
						return;
					}
					Glide.with(activity).load(photo).apply(new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}).override(400, 400)).into(holder.imageContent);
				}else {
					if(message.getPosition() == -1 || message.getPosition() == 0) {
						if(activity.isFinishing()) {
							return;
						}
						Glide.with(activity).load(Integer.valueOf(R.drawable.attach_gallery)).apply(new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}).override(400, 400)).into(holder.imageContent);

					}else {
						if(!activity.isFinishing()) {
							Glide.with(activity).load(Integer.valueOf(R.drawable.attach_gallery)).apply(new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}).override(400, 400)).into(holder.imageContent);
						}
						if(progressByJid.containsKey(message.getId())) {
							int p = 0;
							try {
								p = Integer.parseInt(progressByJid.get(message.getId()));
							}catch(NumberFormatException e) {
								p = message.getPosition();
							}
							holder.sendButton.setText(p+"");
							holder.sendButton.setProgress(p);

						}else {
							holder.sendButton.setText(message.getPosition()+"");
							holder.sendButton.setProgress(message.getPosition());
						}

					}

				}

			}
		}else if(message.getKind().contains("audio")) {
			holder.sendButton.setVisibility(View.GONE);
			holder.imageContent.setVisibility(View.GONE);
			holder.audioButton.setVisibility(View.VISIBLE);
			// Not yet transferred: outgoing rows get the upload arrow, incoming rows the download
			// arrow.
			if(message.getPosition() == -1 || message.getPosition() == 0) {
				if(message.isOutgoing()) {
					holder.audioButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_up), activity.getResources().getDrawable(R.drawable.ic_up));
				}else {
					holder.audioButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_dwon), activity.getResources().getDrawable(R.drawable.ic_dwon));
				}
			}
			// A running transfer drives the ring from progressByJid, falling back to the stored
			// position when the entry is the empty placeholder.
			if(progressByJid.containsKey(message.getId())) {
				int p = 0;
				try {
					p = Integer.parseInt(progressByJid.get(message.getId()));
				}catch(NumberFormatException e) {
					p = message.getPosition();
				}
				holder.audioButton.setProgress(p);

			}else {
				holder.audioButton.showProgress(false);
				holder.audioButton.setProgress(0);
			}
			// A completed clip shows pause while pendingProgress has an entry for it, meaning
			// ProgressUpdater is still ticking for this message, and shows play otherwise.
			if(message.getPosition() == 100) {
				if(pendingProgress.containsKey(message.getId())) {
					holder.audioButton.showProgress(true);
					holder.audioButton.setProgress(pendingProgress.get(message.getId()).intValue());
					holder.audioButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_fab_paus), activity.getResources().getDrawable(R.drawable.ic_fab_paus));
				}else {
					holder.audioButton.showProgress(false);
					holder.audioButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_fab_play), activity.getResources().getDrawable(R.drawable.ic_fab_play));
				}
			}
			// A clip that is not done starts an upload or download only when no task for this id
			// is running; a tap during a transfer does nothing. A completed clip is handed to
			// ActivityChatDetails.startAudio for playback.
			holder.audioButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(message.getPosition() != 100) {
						if(!progressByJid.containsKey(message.getId())) {

							if(message.isOutgoing()) {
								new AudioUploadTask(holder, message).execute();

							}else {
								new AudioDownloadTask(holder, message).execute();

							}

						}
					}else {
						ActivityChatDetails.startAudio(message);
					}

				}
			});
		}else {
			// Plain-text kinds hide every media widget, which a recycled row may have left
			// visible.
			holder.audioButton.setVisibility(View.GONE);
			holder.sendButton.setVisibility(View.GONE);
			holder.imageContent.setVisibility(View.GONE);
		}

	}



	/**
	 * Binds a group-room row. Rows of status kind get a centred notice layout and return early.
	 * Other rows are prefixed with the sender's caption in a colour chosen from replyId. Search
	 * matches are highlighted, and incoming rows get an avatar on the first of each run of
	 * messages from the same sender. Media handling then follows the same position rules as
	 * bindMessage, except for the audio icons.
	 */
	public void bindMessageAt(final ViewHolder holder, final ChatMessage message, final int position) {

		holder.avatar.setVisibility(View.GONE);

		// Status rows read as body, a space, the caption and ": ", with the body in black and the
		// caption part in red. They are centred, drawn 2 sp smaller than fontSize, and have every
		// media widget hidden.
		if (message.getKind().contains("status")) {

			String status = message.getCaption() + ":" + " ";
			String datetime = " " + ImageUtils.formatChatDate(message.getStamp());
			String date = message.getBody() +" "+ status;
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(date);
			SpannableStringBuilder mt = connectionHelper.applySmileys(holder.messageText, ssb,  0, MelodyService.currentAccount, message.getMember().jid);
			if(status != null && date.toString().contains(status)) {
				int start = date.indexOf(message.getBody());
				int end = date.toString().indexOf(status);
				mt.setSpan(new ForegroundColorSpan(Color.BLACK), start, start+message.getBody().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				mt.setSpan(new ForegroundColorSpan(Color.RED), end, end+status.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				mt.append(" ");
			}
			holder.messageText.setText(mt);
			holder.messageText.setGravity(Gravity.CENTER);
			holder.contentLayout.setPadding(30, 0, 30, 0);
			holder.contentLayout.setGravity(Gravity.CENTER);
			// The plain text-field background is used when the row text contains the fixed word in
			// this check, and the invite background otherwise.
			if (date.contains("غادر")) {
				holder.bubbleLayout.setBackgroundResource(R.drawable.textfield_default);
			}else {
				holder.bubbleLayout.setBackgroundResource(R.drawable.chat_message_invite);
			}
			holder.statusIcon.setVisibility(View.GONE);
			holder.messageText.setTextSize(fontSize - 2);
			holder.sendButton.setVisibility(View.GONE);
			holder.imageContent.setVisibility(View.GONE);
			holder.audioButton.setVisibility(View.GONE);
			ViewGroup.MarginLayoutParams positionMarginParams = (ViewGroup.MarginLayoutParams) holder.bubbleLayout.getLayoutParams();
			positionMarginParams.setMargins(20, 0, 20, 1);
			holder.bubbleLayout.setLayoutParams(positionMarginParams);
			// Returning here skips the direction, avatar and media code, so status rows never get
			// click-to-transfer behaviour.
			return;
		}else {
			// Non-status rows restore the full size because a recycled view may still carry the
			// smaller status size.
			holder.messageText.setTextSize(fontSize);
		}
		String name = "";
		// An empty caption becomes ":". Otherwise the caption and a newline put the sender name on
		// its own line, so a row reads caption, newline, body, space, then the formatted stamp.
		if(message.getCaption().length() < 1) {
			name = ":";
		}else {
			name = message.getCaption() + "\n";
		}

		String datetime = " " + ImageUtils.formatChatDate(message.getStamp());
		String date = name + message.getBody() + datetime;
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(formatStatusText(date, message.getBody(), holder.messageText));
		SpannableStringBuilder mt = connectionHelper.applySmileys(holder.messageText, ssb, 0, MelodyService.currentAccount, message.getMember().jid);
		if(name != null && date.toString().contains(name)) {
			int start = date.toString().indexOf(name);
			int startDate = date.toString().indexOf(message.getBody());
			int startdatetime = date.toString().indexOf(datetime);
			// The date tail is shrunk to 70% and drawn dark grey, matching the one-to-one layout.
			mt.setSpan(new RelativeSizeSpan(0.7f), startdatetime, startdatetime+datetime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mt.setSpan(new ForegroundColorSpan(Color.DKGRAY), startdatetime, startdatetime+datetime.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

			mt.setSpan(new StyleSpan(Typeface.BOLD), start, start+name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

			// The sender name's colour comes from replyId. A value containing '@' is red.
			// Otherwise the first matching substring, checked in the order fd, sm, red, orang,
			// green, zhr, picks a fixed colour, so a value containing both "sm" and "red" gets the
			// sm colour. A value matching none of them, or a null replyId, is red.
			if(message.getReplyId() != null) {
				if(message.getReplyId().contains("@")) {
					mt.setSpan(new ForegroundColorSpan(Color.RED), start, start+name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}else {
					if(message.getReplyId().contains("fd")) {
						mt.setSpan(new ForegroundColorSpan(Color.GRAY), start, start+name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					}else if(message.getReplyId().contains("sm")) {
						mt.setSpan(new ForegroundColorSpan(0xff1485d6), start, start+name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					}else if(message.getReplyId().contains("red")) {
						mt.setSpan(new ForegroundColorSpan(Color.RED), start, start+name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					}else if(message.getReplyId().contains("orang")) {
						mt.setSpan(new ForegroundColorSpan(0xffef6313), start, start+name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					}else if(message.getReplyId().contains("green")) {
						mt.setSpan(new ForegroundColorSpan(0xff188745), start, start+name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					}else if(message.getReplyId().contains("zhr")) {
						mt.setSpan(new ForegroundColorSpan(0xffcf18b7), start, start+name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

					}else {
						mt.setSpan(new ForegroundColorSpan(Color.RED), start, start+name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					}
				}
			}else {
				mt.setSpan(new ForegroundColorSpan(Color.RED), start, start+name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			// When the search text occurs anywhere in the composed row text, including the name
			// and date parts, an incoming row's body is drawn bold blue. Outgoing rows are never
			// highlighted.
			if(ActivityChatDetails.highlightText != null) {
				if(date.toString().contains(ActivityChatDetails.highlightText)) {
					if(!message.isOutgoing()) {
						int start1 = date.toString().indexOf(message.getBody());
						mt.setSpan(new ForegroundColorSpan(Color.BLUE), start1, start1+message.getBody().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
						mt.setSpan(new StyleSpan(Typeface.BOLD), start1, start1+message.getBody().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					}
				}
			}

			holder.messageText.setText(mt);
		}


		// Outgoing group rows have a 10 px right margin and show the delivery icon for none, send
		// and stlam.
		if (message.isOutgoing()) {
			holder.messageText.setGravity(Gravity.RIGHT);
			holder.contentLayout.setPadding(100, 0, 15, 0);
			holder.contentLayout.setGravity(Gravity.RIGHT);
			ViewGroup.MarginLayoutParams positionMarginParams = (ViewGroup.MarginLayoutParams) holder.bubbleLayout.getLayoutParams();
			positionMarginParams.setMargins(0, 0, 10, 2);
			holder.bubbleLayout.setLayoutParams(positionMarginParams);
			holder.bubbleLayout.setBackgroundResource(R.drawable.chat_flow_outgoing_bubble);
			holder.statusIcon.setVisibility(View.VISIBLE);

			if (message.getStatus() == ChatMessage.MessageStatus.none) {
				holder.statusIcon.setImageResource(R.drawable.msg_status_gray_waiting);
			}
			if (message.getStatus() == ChatMessage.MessageStatus.send) {
				holder.statusIcon.setImageResource(R.drawable.msg_status_server_receive);
			}

			if (message.getStatus() == ChatMessage.MessageStatus.stlam) {
				holder.statusIcon.setImageResource(R.drawable.msg_status_client_received);
			}
		} else {
			// the avatar is shown only on the first of consecutive messages from the same sender
			if(getItem(position).getCaption() != null && position > 0 && getItem(position-1).getCaption().equals(getItem(position).getCaption())) {
				holder.avatar.setVisibility(View.GONE);
			}else {
				holder.avatar.setVisibility(View.VISIBLE);
				// The cached avatar file is named after the room id and the sender caption joined
				// by '%'; when no such file exists, the default contact drawable is used.
				String avatarPath = StoragePaths.imageCacheDir+"/"+message.getMember().jid+"%"+message.getCaption();
				File image = new File(avatarPath);
				if (image.exists()) {
					if(!activity.isFinishing()) {
						Glide.with(activity).load(image).apply(new RequestOptions().transforms(new Transformation[]{new CircleCrop(), new RoundedCorners(20)})).into(holder.avatar);
					}

				}else {
					if(!activity.isFinishing()) {
						Glide.with(activity).load(Integer.valueOf(R.drawable.avatar_contact)).apply(new RequestOptions().transforms(new Transformation[]{new CircleCrop(), new RoundedCorners(20)})).into(holder.avatar);
					}

				}
			}
			// 50 dp converted to pixels reserves the avatar column as the bubble's left margin; at
			// a density of 2.0 that is 100 px.
			int size = (int) (50 * activity.getResources().getDisplayMetrics().density);
			holder.messageText.setGravity(Gravity.LEFT);
			holder.contentLayout.setPadding(15, 0, 100, 0);
			holder.contentLayout.setGravity(Gravity.LEFT);
			holder.bubbleLayout.setBackgroundResource(R.drawable.user_info_status);

			holder.statusIcon.setVisibility(View.GONE);

			ViewGroup.MarginLayoutParams positionMarginParams = (ViewGroup.MarginLayoutParams) holder.bubbleLayout.getLayoutParams();
			positionMarginParams.setMargins(size, 0, 0, 5);
			holder.bubbleLayout.setLayoutParams(positionMarginParams);
		}
		// Image handling repeats the bindMessage rules: 100 means shown and done, -1 and 0 get
		// fixed labels, and other values are live percentages.
		if(message.getKind().contains("img")) {
			holder.sendButton.setTextColor(activity.getResources().getColor(R.color.white));
			holder.audioButton.setVisibility(View.GONE);
			holder.sendButton.setVisibility(View.VISIBLE);
			holder.imageContent.setVisibility(View.VISIBLE);
			holder.sendButton.setIndeterminateProgressMode(true);
			if(message.isOutgoing()){
				if(message.getPosition() == 100) {
					holder.sendButton.setVisibility(View.GONE);
				}else {
					if(message.getPosition() == -1) {
						holder.sendButton.setText("اعادة ارسال");
					}else if(message.getPosition() == 0) {
						holder.sendButton.setText("ارسال");
					}else {
						if(progressByJid.containsKey(message.getId())) {
							int p = 0;
							try {
								p = Integer.parseInt(progressByJid.get(message.getId()));
							}catch(NumberFormatException e) {
								p = message.getPosition();
							}
							holder.sendButton.setText(p+"");
							holder.sendButton.setProgress(p);
						}else {
							holder.sendButton.setText(message.getPosition()+"");
							holder.sendButton.setProgress(message.getPosition());
						}
					}
				}
				File photo = new File(message.getFile());
				if(activity.isFinishing()) {
					return;
				}
				Glide.with(activity).load(photo).apply(new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}).override(400, 400)).into(holder.imageContent);

			}else {
				holder.sendButton.setText("تحميل");
				if(message.getPosition() == 100) {
					holder.sendButton.setVisibility(View.GONE);
					File photo = new File(message.getFile());
					if(activity.isFinishing()) {
						return;
					}
					Glide.with(activity).load(photo).apply(new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}).override(400, 400)).into(holder.imageContent);
				}else {
					if(message.getPosition() == -1 || message.getPosition() == 0) {
						if(activity.isFinishing()) {
							return;
						}
						Glide.with(activity).load(Integer.valueOf(R.drawable.attach_gallery)).apply(new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}).override(400, 400)).into(holder.imageContent);

					}else {
						if(!activity.isFinishing()) {
							Glide.with(activity).load(Integer.valueOf(R.drawable.attach_gallery)).apply(new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}).override(400, 400)).into(holder.imageContent);
						}
						if(progressByJid.containsKey(message.getId())) {
							int p = 0;
							try {
								p = Integer.parseInt(progressByJid.get(message.getId()));
							}catch(NumberFormatException e) {
								p = message.getPosition();
							}
							holder.sendButton.setText(p+"");
							holder.sendButton.setProgress(p);

						}else {
							holder.sendButton.setText(message.getPosition()+"");
							holder.sendButton.setProgress(message.getPosition());
						}

					}

				}

			}
		}else if(message.getKind().contains("audio")) {
			holder.sendButton.setVisibility(View.GONE);
			holder.imageContent.setVisibility(View.GONE);
			holder.audioButton.setVisibility(View.VISIBLE);
			// Here a completed clip always starts with the play icon, regardless of
			// pendingProgress.
			if(message.getPosition() == 100) {
				holder.audioButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_fab_play), activity.getResources().getDrawable(R.drawable.ic_fab_play));
			}else if(message.getPosition() == -1 || message.getPosition() == 0) {
				if(message.isOutgoing()) {
					holder.audioButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_up), activity.getResources().getDrawable(R.drawable.ic_up));
				}else {
					holder.audioButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_dwon), activity.getResources().getDrawable(R.drawable.ic_dwon));
				}
			}
			if(progressByJid.containsKey(message.getId())) {
				int p = 0;
				try {
					p = Integer.parseInt(progressByJid.get(message.getId()));
				}catch(NumberFormatException e) {
					p = message.getPosition();
				}
				holder.audioButton.setProgress(p);

			}else {
				holder.audioButton.showProgress(false);
				holder.audioButton.setProgress(0);
			}
			// Whenever the shared player is playing, the row switches to pause and fills the ring
			// from the holder's playPosition.
			if(player != null && player.isPlaying()) {
				holder.audioButton.showProgress(true);
				holder.audioButton.setProgress((float) holder.playPosition);
				holder.audioButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_fab_paus), activity.getResources().getDrawable(R.drawable.ic_fab_paus));
			}
			holder.audioButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(message.getPosition() != 100) {
						if(!progressByJid.containsKey(message.getId())) {

							if(message.isOutgoing()) {
								new AudioUploadTask(holder, message).execute();

							}else {
								new AudioDownloadTask(holder, message).execute();

							}

						}
					}else {
						ActivityChatDetails.startAudio(message);
					}

				}
			});
		}else {
			holder.audioButton.setVisibility(View.GONE);
			holder.sendButton.setVisibility(View.GONE);
			holder.imageContent.setVisibility(View.GONE);
		}

	}
	/**
	 * Rebuilds the adapter's items from the service's current list for jid. ArrayAdapter.add
	 * notifies observers after each item by default, so the list view refreshes as items arrive.
	 */
	public void reload(String jid) {
		Log.e("ggggzzz", jid);
		this.clear();
		List<ChatMessage> messages = MelodyService.getInstance().getChatHistory(MelodyService.currentAccount, jid);
		for (int i=0; i < messages.size(); i++) {
			add(messages.get(i));
		}
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View row = convertView;

		if (row == null) {
			holder = new ViewHolder();
			row = LayoutInflater.from(activity).inflate(R.layout.row_chat_details, parent, false);
			holder.imageContent = (ImageView) row.findViewById(R.id.image_content);
			holder.avatar = (ImageView) row.findViewById(R.id.avater);
			holder.messageText = (EmojiTextViewz) row.findViewById(R.id.text_content);
			holder.bubbleLayout = (CardView) row.findViewById(R.id.lyt_thread);
			holder.contentLayout = (LinearLayout) row.findViewById(R.id.lyt_parent);
			holder.statusIcon = (ImageView) row.findViewById(R.id.image_status);
			holder.selectionMarker = (View) row.findViewById(R.id.viow);
			holder.audioButton = (FabButton) row.findViewById(R.id.playaudio);
			holder.sendButton = (CircularProgressButton) row.findViewById(R.id.send);
			row.setTag(holder);
		}else {
			holder = (ViewHolder) row.getTag();
		}

		final ChatMessage message = getItem(position);
		final ViewHolder holder2 = holder;

		// The size is set before binding because bindMessageAt shrinks it for status rows on the
		// same recycled views.
		holder.messageText.setTextSize(fontSize);
		if (message.isMuc()) {

			bindMessageAt(holder, message, position);
		} else {
			bindMessage(holder, message);
		}

		// The selection marker and the content background both follow message.isSelected(), which
		// the click handlers below toggle.
		if(message.isSelected()) {
			holder.selectionMarker.setVisibility(View.VISIBLE);
		}else {
			holder.selectionMarker.setVisibility(View.GONE);
		}

		// Selected rows use the resource colour and all others use the fixed integer colour.
		holder.contentLayout.setBackgroundColor(message.isSelected() ? activity.getResources().getColor(R.color.colorPrimaryvioe) : 16577266);

		// Ignored while a transfer for this id runs. Otherwise an outgoing image is uploaded and
		// an incoming one is downloaded.
		holder.sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!progressByJid.containsKey(message.getId())) {

					if(message.isOutgoing()) {
						new ImageUploadTask(holder2, message).execute();

					}else {
						new FileDownloadTask(holder2, message).execute();

					}

				}
			}
		});
		// Only text-like kinds, msg or status, react. In any mode other than multi, a tap opens
		// the message menu anchored on the bubble. In multi mode it toggles the selection, redraws
		// the list and dispatches listener event 16 with the member's jid. The text and the bubble
		// get identical handlers, so a tap anywhere on the row behaves the same.
		holder.contentLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(message.getKind().contains("msg") || message.getKind().contains("status")) {
					if(ActivityChatDetails.chatMode != ActivityChatDetails.ChatMode.multi) {
						ActivityChatDetails.showMessageMenu(holder2.bubbleLayout, ChatAdapter.this.getItem(position).getBody(), ChatAdapter.this.getItem(position));
					}else {
						message.setSelected(!message.isSelected() ? true:false);
						notifyDataSetChanged();
						Bundle bundle = new Bundle();
						bundle.putString("jid",  message.getMember().jid);
						AppGlobals.listeners.dispatch(16, "",
								bundle, null);
					}

				}
			}
		});

		holder.messageText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(message.getKind().contains("msg") || message.getKind().contains("status")) {
					if(ActivityChatDetails.chatMode != ActivityChatDetails.ChatMode.multi) {
						ActivityChatDetails.showMessageMenu(holder2.bubbleLayout, ChatAdapter.this.getItem(position).getBody(), ChatAdapter.this.getItem(position));
					}else {
						message.setSelected(!message.isSelected() ? true:false);
						notifyDataSetChanged();
						Bundle bundle = new Bundle();
						bundle.putString("jid",  message.getMember().jid);
						AppGlobals.listeners.dispatch(16, "",
								bundle, null);
					}

				}
			}
		});
		holder.bubbleLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(message.getKind().contains("msg") || message.getKind().contains("status")) {
					if(ActivityChatDetails.chatMode != ActivityChatDetails.ChatMode.multi) {
						ActivityChatDetails.showMessageMenu(holder2.bubbleLayout, ChatAdapter.this.getItem(position).getBody(), ChatAdapter.this.getItem(position));
					}else {
						message.setSelected(!message.isSelected() ? true:false);
						notifyDataSetChanged();
						Bundle bundle = new Bundle();
						bundle.putString("jid",  message.getMember().jid);
						AppGlobals.listeners.dispatch(16, "",
								bundle, null);
					}

				}
			}
		});
		// A long press switches the screen-wide chat mode to multi and toggles this message's
		// selection. Returning true consumes the event, so no click fires after it.
		holder.contentLayout.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				if(message.getKind().contains("msg") || message.getKind().contains("status")) {
					ActivityChatDetails.chatMode = ActivityChatDetails.ChatMode.multi;
					if(message.isSelected()) {
						message.setSelected(false);

					}else {
						message.setSelected(true);

					}
					notifyDataSetChanged();
					Bundle bundle = new Bundle();
					bundle.putString("jid",  message.getMember().jid);
					AppGlobals.listeners.dispatch(16, "",
							bundle, null);

				}
				return true;
			}
		});
		holder.messageText.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				if(message.getKind().contains("msg") || message.getKind().contains("status")) {
					ActivityChatDetails.chatMode = ActivityChatDetails.ChatMode.multi;
					if(message.isSelected()) {
						message.setSelected(false);

					}else {
						message.setSelected(true);

					}
					notifyDataSetChanged();
					Bundle bundle = new Bundle();
					bundle.putString("jid",  message.getMember().jid);
					AppGlobals.listeners.dispatch(16, "",
							bundle, null);

				}
				return true;
			}
		});

		holder.bubbleLayout.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				if(message.getKind().contains("msg") || message.getKind().contains("status")) {
					ActivityChatDetails.chatMode = ActivityChatDetails.ChatMode.multi;
					if(message.isSelected()) {
						message.setSelected(false);

					}else {
						message.setSelected(true);

					}
					notifyDataSetChanged();
					Bundle bundle = new Bundle();
					bundle.putString("jid",  message.getMember().jid);
					AppGlobals.listeners.dispatch(16, "",
							bundle, null);

				}
				return true;
			}
		});
		// Opens the full-screen viewer, passing only the file's name, not its path, under the
		// "position" extra.
		holder.imageContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				File photo = new File(message.getFile());
				Intent intent = new Intent(activity, FullScreenViewActivity.class);
				intent.putExtra("position", photo.getName());
				activity.startActivity(intent);

			}
		});

		return row;
	}

	/**
	 * Joins a group room in the background and reports the outcome. joinRoom returns null on
	 * success or a message text on failure; onPostExecute runs on the UI thread and shows a
	 * generic toast for any failure text, or opens the chat screen on success.
	 */
	private class RoomJoinTask extends AsyncTask<Void, Void, String> {
		private String jid;
		private String nickname = "";
		private String password;

		public RoomJoinTask(String jid, String nickname, String password) {
			this.jid = jid;
			this.nickname = nickname;
			this.password = password;
		}

		protected String joinRoom(Void... arg0) {
			// Registers a room Member for the id when the registry has none, using the part before
			// '@' as its nickname, so the chat screen can look it up afterwards.
			Member member = AppGlobals.memberRegistry.getMember(jid);
			String[] nick = jid.split("\\@");
			if(member == null) {
				member = new Member();
				member.jid = jid;
				member.type = Member.MemberType.room;
				member.nickname = nick[0];
				AppGlobals.memberRegistry.addMember(member);
			}
			String account = MelodyService.currentAccount;
			XMPPConnection connection = melodyService.getConnection(account);
			// Returns fixed messages when there is no connection or it is not authenticated,
			// before touching the room map.
			if (connection == null) {
				return "لا يتوفر اتصال حاليا ";
			}
			if (!connection.isConnected() || !connection.isAuthenticated()) {
				return "قم باعادة تشغيل البرنامج";
			}
			// Drops any MultiUserChat previously registered for this room so the new instance
			// replaces it.
			while (true) {
				if(!melodyService.getMucRooms(account).containsKey(jid)) {
					break;
				}
				melodyService.getMucRooms(account).remove(jid);
			}
			DiscussionHistory history = new DiscussionHistory();
			// Zero stanzas asks the server to send no room history on join.
			history.setMaxStanzas(0);
			try {
				final MultiUserChat muc = new MultiUserChat(connection, jid);
				muc.addParticipantStatusListener(new MucParticipantListener(account, jid));
				melodyService.getMucRooms(account).put(jid, muc);
				Presence presence = new Presence(Presence.Type.available);
				String statusString = preferences.getString("currentStatus", "");
				presence.setStatus(statusString);
				String currentMode = preferences.getString("currentMode", "available");
				// currentMode must hold the name of a Presence.Mode constant; "available" is the
				// default when the key is absent.
				presence.setMode(Presence.Mode.valueOf(currentMode));

				try {
					// join waits up to 10000 ms for the server to confirm. The availability status
					// is sent only after a successful join.
					muc.join(nickname, password, history, 10000L);
					muc.changeAvailabilityStatus(presence.getStatus(), presence.getMode());
				}catch(Exception e) {
					if(e.getLocalizedMessage() != null) {
						if(e.getLocalizedMessage().contains("400")) {
							return "اسمك غير صالح للدخول اعد الدخول باسم مختلف";
						}else if(e.getLocalizedMessage().contains("409")) {
							return "هذا الاسم موجود في الغرفة اعد الدخول باسم مختلف ";

						}else if(e.getLocalizedMessage().contains("Not connected to")) {
							return "لا يتوفر اتصال حاليا ";

						}
					}
					return e.getLocalizedMessage();


				}
				// Records the join so that openChat opens this room directly next time instead of
				// joining again.
				if(!melodyService.getPendingJoins(account).containsKey(jid)) {
					MediaItem item = new MediaItem(jid, nickname, password);
					melodyService.getPendingJoins(account).put(jid, item);

				}
			}catch(IllegalStateException e ) {
				e.printStackTrace();
			}

			return null;
		}



		/**
		 * Any non-null result shows the same generic toast, so the detail text from joinRoom is
		 * not displayed. On success the chat screen gets the room id and the registered Member as
		 * extras.
		 */
		protected void onJoinResult(String arg0) {
			try {
				if(arg0 != null) {
					Toast.makeText(activity,"لم يتم الدخول حاول مجدددا", Toast.LENGTH_SHORT).show();
				}else {
					Intent intent = new Intent(activity, ActivityChatDetails.class);
					intent.putExtra("jid", jid);
					Member member = AppGlobals.memberRegistry.getMember(jid);
					intent.putExtra(ActivityChatDetails.contactExtraKey, member);
					activity.startActivity(intent);


				}
			}catch(NullPointerException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return joinRoom(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onJoinResult(result);
		}
		@Override
		protected void onPreExecute() {
			try {
				Toast.makeText(activity,"جاري الأنضمام للغرفة..", Toast.LENGTH_SHORT).show();
			}catch(NullPointerException e) {
				try {
					Toast.makeText(activity,"جاري الأنضمام للغرفة..", Toast.LENGTH_SHORT).show();
				}catch(NullPointerException e2) {
					e2.printStackTrace();
				}
			}
		}
	}
	/**
	 * Uploads an outgoing image as multipart form data. onPreExecute runs on the UI thread: it
	 * opens the file, records its size, shows 50 and reserves the progressByJid entry. uploadImage
	 * streams the body and publishes percentages. onPostExecute clears the entry, then either
	 * sends a file message carrying the server's reply and persists status send at 100, or
	 * persists none at -1.
	 */
	private class ImageUploadTask extends AsyncTask<String, String, String> {
		private int totalBytes = 0;
		private ViewHolder holder;
		private File file;
		private ChatMessage message;

		public ImageUploadTask(ViewHolder holder, ChatMessage message) {
			this.holder = holder;
			this.message = message;
		}

		protected void onImageUploadResult(final String result) {
			super.onPostExecute(result);
			progressByJid.remove(message.getId());
			holder.sendButton.setTextColor(activity.getResources().getColor(R.color.white));
			// Success means the reply is non-null, non-empty and contains no "error"; a failed
			// request leaves the result null.
			if(result != null && !result.isEmpty() && !result.contains("error")){
				holder.sendButton.setProgress(0);
				// Posting to the main looper runs the send after this result handler has finished
				// updating the row.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// One-to-one messages go through the service; room messages go through
						// ActivityChatDetails using the caption and id.
						if(!message.isMuc()) {
							MelodyService.getInstance().sendFileMessage(message, result+"", "img");
						}else {
							ActivityChatDetails.sendFileMessage(message.getCaption(), message.getId(), result+"", "img");
						}
					}
				});
				ChatHistory.updateStatusProgress(message.getMember().jid, message.getId(), ChatMessage.MessageStatus.send, 100, null);
			}else {
				holder.sendButton.setProgress(0);
				message.setPosition(-1);
				ChatHistory.updateStatusProgress(message.getMember().jid, message.getId(), ChatMessage.MessageStatus.none, -1, null);
			}
			notifyDataSetChanged();
		}
		/**
		 * Runs on the UI thread for each publishProgress. The same percentage string is shown on
		 * the button, stored as the message position and put in progressByJid so rebinding shows
		 * it.
		 */
		protected void updateImageProgress(String... progress) {
			holder.sendButton.setTextColor(activity.getResources().getColor(R.color.white));
			holder.sendButton.setText(progress[0]+"");
			message.setPosition(Integer.parseInt(progress[0]));
			progressByJid.put(message.getId(), progress[0]);
		}

		protected String uploadImage(String... params) {
			String result = null;

			// Just disable followRedirects in general
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection urlConnection = null;
			String fileName = file.getName()+"";
			String[] nick = MelodyService.currentAccount.split("\\@");
			// The stored name is the account's local part followed by the file name; account
			// "u1@h" with file "p.jpg" uploads as "u1p.jpg".
			fileName = nick[0]+fileName;
			try {
				URL url = new URL("http://file.chatservice.example/upload/uploadimage.php" );
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("POST");
				String attachmentName = "fileToUpload";
				String attachmentFileName = fileName;
				String metadata = "";
				String boundary =  "---------------------------boundary";
				String endBoundary = "\r\n" + "--" + boundary + "--\r\n";
				urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				urlConnection.setDoOutput(true);

				String attachmentMetadata = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"metadata\"\r\n\r\n" + metadata + "\r\n";
				String attachmentHeader = "-----------------------------boundary\r\nContent-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + attachmentFileName + "\"\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n";

				// contentLength covers the file plus the closing delimiter, and requestLength adds
				// both part headers. In fixed-length streaming mode the bytes written must total
				// exactly requestLength. For parts of m and h characters, a file of f bytes and a
				// closing delimiter of e characters, that is m + h + f + e.
				long contentLength = endBoundary.length() + file.length() ;
				String sContentLength = "Content-length: " + contentLength + "\r\n";
				attachmentHeader += sContentLength + "\r\n";

				long requestLength = attachmentMetadata.length() + attachmentHeader.length() + contentLength;
				urlConnection.setRequestProperty("Content-length", "" + requestLength);

				// Fixed-length streaming sends the body as it is written instead of buffering it
				// all in memory first.
				urlConnection.setFixedLengthStreamingMode((int) requestLength);
				urlConnection.connect();
				DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());

				out.writeBytes(attachmentMetadata);
				out.writeBytes(attachmentHeader);
				out.flush();

				// Write out the bytes of the content string to the stream.
				int maxBufferSize = 1024;
				byte[] buffer = new byte[maxBufferSize];
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));

				int bytesRead = -1;
				int uploadedBytes = 0;
				// The file is sent in 1 KB chunks, with a percentage published after each. For a
				// 3000-byte file, the first chunk gives 1024 * 100 / 3000 = 34.
				while ((bytesRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, bytesRead);
					out.flush();
					uploadedBytes += bytesRead;
					publishProgress(""+(uploadedBytes*100/totalBytes));
				}


				out.writeBytes(endBoundary);
				out.flush();
				out.close();

				// Read the response.
				BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
				StringBuilder sb = new StringBuilder();
				String output;
				// Response lines are joined without separators; the resulting text is the server's
				// reference to the stored file.
				while ((output = br.readLine()) != null) {
					sb.append(output);
				}
				result = sb.toString();
			} catch (Exception e) {

			}
			finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			return result;
		}
		@Override
		protected String doInBackground(String... params) {
			return uploadImage(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onImageUploadResult(result);
		}

		@Override
		protected void onPreExecute() {
			String path = message.getFile();
			file = new File(path);
			totalBytes = (int)file.length();
			// 50 is shown immediately so the button leaves its idle state before the first chunk
			// is reported.
			holder.sendButton.setProgress(50);
			message.setPosition(50);
			if(!progressByJid.containsKey(message.getId())) {
				progressByJid.put(message.getId(), "");
			}
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			updateImageProgress(values);
		}
	}

	/**
	 * Same upload flow as ImageUploadTask, sent to the audio endpoint and reported on the circular
	 * audio button instead of the send button.
	 */
	private class AudioUploadTask extends AsyncTask<String, String, String> {
		private int totalBytes = 0;
		private ViewHolder holder;
		private File file;
		private ChatMessage message;

		public AudioUploadTask(ViewHolder holder, ChatMessage message) {
			this.holder = holder;
			this.message = message;
		}

		/**
		 * Success fills the ring, sends an audio file message and persists status send at 100. An
		 * error reply or a missing reply resets the ring and persists none at -1.
		 */
		protected void onUploadResult(final String result) {
			super.onPostExecute(result);
			progressByJid.remove(message.getId());
			if(result != null && !result.isEmpty()){
				if(!result.contains("error")) {
					holder.audioButton.setProgress(100);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							if(!message.isMuc()) {
								MelodyService.getInstance().sendFileMessage(message, result+"", "audio");
							}else {
								ActivityChatDetails.sendFileMessage(message.getCaption(), message.getId(), result+"", "audio");
							}
						}
					});
					ChatHistory.updateStatusProgress(message.getMember().jid, message.getId(), ChatMessage.MessageStatus.send, 100, null);
					return;
				}
				holder.audioButton.setProgress(0);
				message.setPosition(-1);
				ChatHistory.updateStatusProgress(message.getMember().jid, message.getId(), ChatMessage.MessageStatus.none, -1, null);
				return;
			}
			holder.audioButton.setProgress(0);
			message.setPosition(-1);
			ChatHistory.updateStatusProgress(message.getMember().jid, message.getId(), ChatMessage.MessageStatus.none, -1, null);
			notifyDataSetChanged();
		}
		protected void updateUploadProgress(String... progress) {
			holder.audioButton.setProgress(Integer.parseInt(progress[0]));
			message.setPosition(Integer.parseInt(progress[0]));
			progressByJid.put(message.getId(), progress[0]);
		}

		protected String uploadAudio(String... params) {
			String result = null;

			// Just disable followRedirects in general
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection urlConnection = null;
			String fileName = file.getName() + "";
			String[] nick = MelodyService.currentAccount.split("\\@");
			fileName = nick[0]+fileName;
			try {
				URL url = new URL("http://file.chatservice.example/upload/uploadaudio.php" );
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("POST");
				String attachmentName = "fileToUpload";
				String attachmentFileName = fileName;
				String metadata = "";
				String boundary =  "---------------------------boundary";
				String endBoundary = "\r\n" + "--" + boundary + "--\r\n";
				urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				urlConnection.setDoOutput(true);

				String attachmentMetadata = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"metadata\"\r\n\r\n" + metadata + "\r\n";
				String attachmentHeader = "-----------------------------boundary\r\nContent-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + attachmentFileName + "\"\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n";

				long contentLength = endBoundary.length() + file.length() ;
				String sContentLength = "Content-length: " + contentLength + "\r\n";
				attachmentHeader += sContentLength + "\r\n";

				long requestLength = attachmentMetadata.length() + attachmentHeader.length() + contentLength;
				urlConnection.setRequestProperty("Content-length", "" + requestLength);

				urlConnection.setFixedLengthStreamingMode((int) requestLength);
				urlConnection.connect();
				DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());

				out.writeBytes(attachmentMetadata);
				out.writeBytes(attachmentHeader);
				out.flush();

				// Write out the bytes of the content string to the stream.
				int maxBufferSize = 1024;
				byte[] buffer = new byte[maxBufferSize];
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));

				int bytesRead = -1;
				int uploadedBytes = 0;
				while ((bytesRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, bytesRead);
					out.flush();
					uploadedBytes += bytesRead;
					publishProgress(""+(uploadedBytes*100/totalBytes));
				}


				out.writeBytes(endBoundary);
				out.flush();
				out.close();

				// Read the response.
				BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
				StringBuilder sb = new StringBuilder();
				String output;
				while ((output = br.readLine()) != null) {
					sb.append(output);
				}
				result = sb.toString();
			} catch (Exception e) {

			}
			finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			return result;
		}
		@Override
		protected String doInBackground(String... params) {
			return uploadAudio(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onUploadResult(result);
		}

		@Override
		protected void onPreExecute() {
			if(!progressByJid.containsKey(message.getId())) {
				progressByJid.put(message.getId(), "");
			}
			String path = message.getFile();
			file = new File(path);
			totalBytes = (int)file.length();
			// The icon is reset and the ring shown at 1 so the button switches to progress display
			// before any bytes are sent.
			holder.audioButton.resetIcon();
			holder.audioButton.showProgress(true);
			holder.audioButton.setProgress(1);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			updateUploadProgress(values);
		}
	}
	/**
	 * Downloads an incoming image into the image folder under the remote name prefixed with "0".
	 * An already existing file is returned at once without network access. A failure returns
	 * "error", which the result handler turns into position -1.
	 */
	public class FileDownloadTask extends  AsyncTask<String, Integer, String> {
		private ViewHolder holder;
		private ChatMessage message;

		public FileDownloadTask(ViewHolder holder, ChatMessage message) {
			this.holder = holder;
			this.message = message;
		}

		protected String downloadFile(String... params) {
			URL url2 = null;
			int fileLength = 0;
			String url = "http://file.chatservice.example/upload/upload/"+message.getFile();
			String ffname = "0"+message.getFile();
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.reset();
				md.update(url.getBytes(Charset.forName("UTF8")));
				md.digest();
			} catch (NoSuchAlgorithmException e) {
			}

			File folder = new File(StoragePaths.imageDir);
			if(!folder.exists()) {
				folder.mkdirs();
			}
			// The name is appended directly to imageDir, so the containment check passes only when
			// imageDir ends with a separator.
			String outFileName = StoragePaths.imageDir + ffname;
			File file = new File(outFileName);
			// Rejects remote names that resolve outside the image folder. A remote name of
			// "/../../x" becomes "0/../../x", whose canonical path leaves the folder, so "error"
			// is returned before any request is made.
			if(!isInsideFolder(folder, file)) {
				return "error";
			}
			if(file.exists()) {
				return outFileName;
			}
			try {
				url2 = new URL(url);
				URLConnection con = url2.openConnection();
				fileLength = con.getContentLength();
				InputStream input = new BufferedInputStream(url2.openStream());
				OutputStream output = new FileOutputStream(outFileName);
				byte data[] = new byte[1024];
				long total = 0;
				int count = 0;
				while ((count = input.read(data, 0, 1024)) != -1) {
					total += count;
					// The percentage uses long arithmetic on the bytes received and the length the
					// server reports; 2048 of 4096 bytes gives 50.
					publishProgress(Integer.valueOf("" + (int) ((total * 100) / fileLength)));
					output.write(data, 0, count);
				}
				input.close();
				output.close();
			}catch(Exception e) {
				return "error";
			}
			return outFileName;
		}
		/**
		 * Success marks the message done at 100, swaps its file reference for the local path and
		 * persists both.
		 */
		protected void onFileDownloadResult(String result) {
			super.onPostExecute(result);
			progressByJid.remove(message.getId());
			holder.sendButton.setTextColor(activity.getResources().getColor(R.color.white));
			if(result != null && !result.isEmpty() && !result.contains("error")){
				holder.sendButton.setProgress(0);
				message.setPosition(100);
				message.setFile(result);
				ChatHistory.updateStatusProgress(message.getMember().jid, message.getId(), ChatMessage.MessageStatus.send, 100, result);
			}else {
				holder.sendButton.setProgress(0);
				message.setPosition(-1);
				ChatHistory.updateStatusProgress(message.getMember().jid, message.getId(), ChatMessage.MessageStatus.none, -1, null);
			}
			notifyDataSetChanged();
		}
		/**
		 * The button text gets a " %" suffix, and the same value is stored as the position and in
		 * progressByJid.
		 */
		protected void updateFileProgress(Integer... progress) {
			super.onProgressUpdate(progress);
			holder.sendButton.setTextColor(activity.getResources().getColor(R.color.white));
			holder.sendButton.setText(progress[0]+" %");
			message.setPosition(Integer.parseInt(progress[0]+""));
			holder.sendButton.setProgress(Integer.parseInt(progress[0]+""));
			progressByJid.put(message.getId(), "" + Integer.parseInt(progress[0]+""));
		}

		@Override
		protected String doInBackground(String... params) {
			return downloadFile(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onFileDownloadResult(result);
		}

		@Override
		protected void onPreExecute() {
			if(!progressByJid.containsKey(message.getId())) {
				// The placeholder "1" parses as a number, so a rebind before the first update
				// shows 1 instead of falling back to the position.
				progressByJid.put(message.getId(), "1");
			}
			holder.sendButton.setProgress(2);
			// Position 2 puts the row in the in-progress branch of the binders, since it is
			// neither 0, -1 nor 100.
			message.setPosition(2);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateFileProgress(values);
		}
	}
	/**
	 * Same download flow as FileDownloadTask, saved into the audio folder and reported on the
	 * audio button.
	 */
	public class AudioDownloadTask extends  AsyncTask<String, Integer, String> {
		private ViewHolder holder;
		private ChatMessage message;

		public AudioDownloadTask(ViewHolder holder, ChatMessage message) {
			this.holder = holder;
			this.message = message;
		}

		protected String downloadAudio(String... params) {
			URL url2 = null;
			int fileLength = 0;
			String url = "http://file.chatservice.example/upload/uploadaudio/"+message.getFile();
			File folder = new File(AudioStorage.audioDir);
			if(!folder.exists()) {
				folder.mkdirs();
			}
			String ffname = "0"+message.getFile();
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.reset();
				md.update(url.getBytes(Charset.forName("UTF8")));
				md.digest();
			} catch (NoSuchAlgorithmException e) {
			}

			String outFileName = AudioStorage.audioDir + ffname;
			File file = new File(outFileName);
			if(!isInsideFolder(folder, file)) {
				return "error";
			}
			if(file.exists()) {
				return outFileName;
			}
			try {
				url2 = new URL(url);
				URLConnection con = url2.openConnection();
				fileLength = con.getContentLength();
				InputStream input = new BufferedInputStream(url2.openStream());
				OutputStream output = new FileOutputStream(outFileName);
				byte data[] = new byte[1024];
				long total = 0;
				int count = 0;
				while ((count = input.read(data, 0, 1024)) != -1) {
					total += count;
					publishProgress(Integer.valueOf("" + (int) ((total * 100) / fileLength)));
					output.write(data, 0, count);
				}
				input.close();
				output.close();
			}catch(Exception e) {
				return "error";
			}
			return outFileName;
		}
		protected void onDownloadResult(String result) {
			super.onPostExecute(result);
			progressByJid.remove(message.getId());
			// Success fills the ring, stores the local path on the message and persists status
			// send at 100 with that path.
			if(result != null && !result.isEmpty() && !result.contains("error")){
				holder.audioButton.setProgress(100);

				message.setFile(result);
				ChatHistory.updateStatusProgress(message.getMember().jid, message.getId(), ChatMessage.MessageStatus.send, 100, result);
			}else {
				holder.audioButton.setProgress(0);
				message.setPosition(-1);
				ChatHistory.updateStatusProgress(message.getMember().jid, message.getId(), ChatMessage.MessageStatus.none, -1, null);
			}
			notifyDataSetChanged();
		}
		protected void updateDownloadProgress(Integer... progress) {
			super.onProgressUpdate(progress);
			holder.audioButton.setProgress(Integer.parseInt(progress[0]+""));
			message.setPosition(Integer.parseInt(progress[0]+""));
			progressByJid.put(message.getId(), progress[0]+"");
		}

		@Override
		protected String doInBackground(String... params) {
			return downloadAudio(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onDownloadResult(result);
		}

		@Override
		protected void onPreExecute() {
			if(!progressByJid.containsKey(message.getId())) {
				progressByJid.put(message.getId(), "");
			}
			holder.audioButton.resetIcon();
			holder.audioButton.showProgress(true);
			holder.audioButton.setProgress(1);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateDownloadProgress(values);
		}
	}

	/**
	 * Widget references cached on each inflated row through its tag, so rebinding avoids
	 * findViewById. playPosition feeds the playback ring in bindMessageAt.
	 */
	static class ViewHolder {
		ImageView statusIcon;
		LinearLayout contentLayout;
		CardView bubbleLayout;
		EmojiTextViewz messageText;
		ImageView imageContent;
		ImageView avatar;
		View selectionMarker;
		CircularProgressButton sendButton;
		FabButton audioButton;
		double playPosition = 0;
		double audioDuration = 0;

		private ViewHolder() {
		}
	}
}
