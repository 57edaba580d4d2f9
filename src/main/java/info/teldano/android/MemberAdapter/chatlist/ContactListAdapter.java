/*
 * The adapter keeps its own copy of the caller's list, so the rows stay fixed until
 * notifyDataSetChanged takes a new copy. getView reuses inflated rows through a ViewHolder, fills
 * text and the unread badge from each Contact, and loads avatar files with Glide.
 */
package info.teldano.android.MemberAdapter.chatlist;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import info.teldano.R;
import info.teldano.android.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the chat list, over the store's own list: changes to that list show after
 * notifyDataSetChanged(). A row shows the avatar, the name, the last message, its time and the
 * unread count.
 */
public class ContactListAdapter extends BaseAdapter {
	/** A search header shown above the list while a search is open; MainActivity hides it when the search closes. */
	public static View headerLayout;

	/**
	 * The caller's live list, read only when a new copy is taken; rows never read it directly.
	 */
	private final List<Contact> source;
	/** The rows shown: the source as it was at the last notifyDataSetChanged(), which runs on the UI thread. */
	private final List<Contact> contacts = new ArrayList<Contact>();
	private final Context context;
	private final boolean showAvatars;
	private final boolean showLastMessage;

	public ContactListAdapter(List<Contact> contacts, Context context, boolean showAvatars, boolean showLastMessage) {
		this.source = contacts;
		// The first copy is taken here, so rows show before any notifyDataSetChanged.
		this.contacts.addAll(contacts);
		this.context = context;
		this.showAvatars = showAvatars;
		this.showLastMessage = showLastMessage;
	}

	@Override
	public void notifyDataSetChanged() {
		// The copy is refreshed before super is called, so when the list view re-reads the count
		// and items they already match the source.
		contacts.clear();
		contacts.addAll(source);
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Contact getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index. It does not follow a contact when the store moves it to
		// the front.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Runs only for a new row. The red rounded badge background (corner radius 11dp) is built
		// once here and kept by recycled rows.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.contact_list_adapter_chat, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.chat_row_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.chat_row_name);
			holder.message = (TextView) convertView.findViewById(R.id.chat_row_message);
			holder.time = (TextView) convertView.findViewById(R.id.chat_row_time);
			holder.badge = (TextView) convertView.findViewById(R.id.chat_row_badge);
			GradientDrawable badgeBackground = new GradientDrawable();
			badgeBackground.setColor(0xFFF44336);
			badgeBackground.setCornerRadius(11 * context.getResources().getDisplayMetrics().density);
			holder.badge.setBackgroundDrawable(badgeBackground);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Contact contact = getItem(position);
		// A contact with no name shows its jid instead.
		holder.name.setText(contact.name != null ? contact.name : contact.jid);
		holder.message.setText(contact.statusMessage);
		holder.message.setVisibility(showLastMessage ? View.VISIBLE : View.GONE);
		holder.time.setText(contact.lastSeen);
		// A badge is shown only for a count above zero; zero or a negative count hides it.
		if (contact.unreadCount > 0) {
			holder.badge.setText(String.valueOf(contact.unreadCount));
			holder.badge.setVisibility(View.VISIBLE);
		} else {
			holder.badge.setVisibility(View.GONE);
		}

		if (showAvatars) {
			holder.avatar.setVisibility(View.VISIBLE);
			// User contacts get the contact placeholder; room and chatroom contacts get the group
			// one.
			int placeholder = contact.type == Contact.ContactType.user ? R.drawable.avatar_contact : R.drawable.avatar_group;
			File avatar = contact.avatarPath != null ? new File(contact.avatarPath)
					: new File(StoragePaths.imageCacheDir + "/" + contact.jid.replace("/", "%"));
			if (avatar.exists()) {
				// The file's modification time is the Glide signature, so an avatar rewritten at
				// the same path loads again instead of coming from Glide's cache.
				Glide.with(context).load(avatar)
						.apply(new RequestOptions().placeholder(placeholder).signature(new ObjectKey(avatar.lastModified())))
						.into(holder.avatar);
			} else {
				// Clearing cancels any earlier load into this recycled row, so a previous
				// contact's avatar cannot arrive after the placeholder is set.
				Glide.with(context).clear(holder.avatar);
				holder.avatar.setImageResource(placeholder);
			}
		} else {
			holder.avatar.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caches a row's views in the row's tag, so findViewById runs only when a row is inflated.
	 */
	private static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView message;
		TextView time;
		TextView badge;
	}
}
