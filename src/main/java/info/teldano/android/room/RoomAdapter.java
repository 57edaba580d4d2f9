/*
 * Binds a list of rooms to RecyclerView rows, filters them by jid, and fills in each row's
 * occupant count asynchronously. The constructor keeps the given list both as the full set and as
 * the shown set. The filter builds a new shown list from the full set, and publishResults swaps it
 * in. Each bind sets the title, name, avatar and online status. It then either shows a cached
 * count or starts an OccupantCountTask, which sends a disco#info query to the room and caches the
 * parsed count in the static occupantCounts table. Row clicks and menu picks are passed to
 * listeners set from outside.
 */
package info.teldano.android.room;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import info.teldano.R;
import info.teldano.android.StoragePaths;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.vrvbnm.img;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

public class RoomAdapter extends RecyclerView.Adapter implements Filterable {
	/**
	 * Static, so the context of the most recently constructed adapter is used by every instance
	 * for popup menus and image loads.
	 */
	private static Context context;

	/**
	 * Static so that the static OccupantCountTask can reach the connection.
	 */
	private static MelodyService service;

	/**
	 * The rows being shown. The filter replaces this list, while allRooms keeps the full set.
	 */
	private List<Room> rooms = new ArrayList<>();
	 private RoomFilter filter = new RoomFilter();
	private List<Room> allRooms = new ArrayList<>();
	final ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
	public RoomAdapter(Context context, List<Room> rooms) {
		RoomAdapter.context = context;
		service = MelodyService.getInstance();
		// No copy is made: both fields refer to the caller's list, so changes to it show up until
		// a filter result replaces rooms.
		allRooms = rooms;
		this.rooms = rooms;

	}

	/**
	 * Occupant count text by room jid, shared by all adapters. An entry stays until a click on
	 * that room's avatar removes it.
	 */
	public static Hashtable<String, String> occupantCounts = new Hashtable<String, String>();
	public static Hashtable<String, String> roomTitles = new Hashtable<String, String>();

	public interface RoomClickListener {
		public void onItemClick(View v, Room obj, int pos);
	}

	public interface RoomMenuListener {
		public void onMenuAction(View v, Room obj, int itemId);
	}

	/**
	 * Menu picks are passed to menuListener with the item id, so the listener must be set before a
	 * menu item is picked.
	 */
	private void showPopupMenu(final View view, final Room room) {
		PopupMenu popup = new PopupMenu(context, view);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				menuListener.onMenuAction(view, room, item.getItemId());
				return true;
			}

		});
		popup.inflate(R.menu.menu_more_rooms);
		popup.show();
	}

	@Override
	public int getItemCount() {
		return rooms.size();
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	private class RoomFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            String filterString = charSequence.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // Filtering always starts from the full set, so both narrowing and widening the text
            // work.
            List<Room> list = allRooms;

            int count = list.size();
            final List<Room> newlist = new ArrayList<>(count);



            for (int i = 0; i < list.size(); i++) {
				// Empty text keeps every room. Otherwise a room is kept when its jid contains the
				// text as typed; for example "dev" keeps a jid beginning "devs" and drops one
				// beginning "ops".
				if ((charSequence.length() > 0 && list.get(i).jid.contains(charSequence)) || (charSequence.length() <= 0)) {
                newlist.add(list.get(i));

				}
			}


            results.values = newlist;
            results.count = newlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread and swaps in the new list; allRooms still holds the full set.
            rooms = (List<Room>) filterResults.values;
            notifyDataSetChanged();
        }
    }
	public class RoomViewHolder extends RecyclerView.ViewHolder {
		public ImageView moreButton;

		public TextView titleView;
		public TextView contentView;
		public TextView timeView;
		public info.teldano.android.vrvbnm.img avatarView;
		public LinearLayout itemLayout;
		public ProgressBar countProgress;
		public ImageView statusIcon;
        private ProgressBar loadingBar;
		public TextView nameView, ownerView;
        private FrameLayout hiddenLayout;


        public RoomViewHolder(View v) {
			super(v);
			moreButton = (ImageView) v.findViewById(R.id.more);
			titleView = (TextView) v.findViewById(R.id.title);
			contentView = (TextView) v.findViewById(R.id.content);
			timeView = (TextView) v.findViewById(R.id.time);
			avatarView = (img) v.findViewById(R.id.image);
			itemLayout = (LinearLayout) v.findViewById(R.id.lyt_parentz);
			countProgress = (ProgressBar) v.findViewById(R.id.secondBar);
			statusIcon = (ImageView) v.findViewById(R.id.statusicon);
			loadingBar = (ProgressBar) v.findViewById(R.id.progresso);
			nameView = (TextView) v.findViewById(R.id.namex);
            hiddenLayout = (FrameLayout) v.findViewById(R.id.lord);
            ownerView = (TextView) v.findViewById(R.id.namez);
		}
	}

	/**
	 * The row is inflated using the parent's layout parameters but is not attached, which
	 * RecyclerView requires.
	 */
	public RoomViewHolder createHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.row_groups, parent, false);
		RoomViewHolder vh = new RoomViewHolder(view);
		return vh;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		RoomViewHolder vh = (RoomViewHolder) holder;
		bindRoom(vh, position);
	}

	private RoomClickListener clickListener;
	private RoomMenuListener menuListener;

	public void setClickListener(RoomClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setMenuListener(RoomMenuListener menuListener) {
		this.menuListener = menuListener;
	}

	public void bindRoom(final RoomViewHolder holder, final int position) {
		final Room room = rooms.get(position);
		final String roomJid = room.jid;
		// The title is the jid with the conference service suffix removed. replaceAll treats that
		// suffix as a regular expression, so each dot in it matches any character.
		holder.titleView.setText(room.jid.replaceAll("@conference.chat.example", ""));

		// The time view is used to show the room's name.
		holder.timeView.setText(room.name);
        // These optional row parts are hidden on every bind, so no row shows them.
        holder.nameView.setVisibility(View.GONE);
		holder.ownerView.setVisibility(View.GONE);
		holder.hiddenLayout.setVisibility(View.GONE);

		holder.moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupMenu(v, room);
			}
		});
		// The count is fetched only once per jid while it stays in the cache. Otherwise the cached
		// text is shown and the spinner is hidden. The tag names the room the row shows now, so a
		// count fetched for the row's earlier room is not written into it.
		holder.contentView.setTag(roomJid);
		if (!occupantCounts.containsKey(roomJid)) {
			new OccupantCountTask(holder.contentView, roomJid,
					holder.countProgress).execute();
		} else {
			holder.contentView.setText(occupantCounts.get(roomJid));
			holder.contentView.setVisibility(View.VISIBLE);
			holder.countProgress.setVisibility(View.GONE);
		}
		try {
			// The avatar file is named after the room jid, inside the image cache directory.
			File ImageRoom = new File(StoragePaths.imageCacheDir + "/" + roomJid);
			if (ImageRoom.exists()) {
				// A signature made from the current time makes Glide treat every load as new, so a
				// file replaced on disk is shown instead of a cached bitmap.
				Glide.with(context)
						.load(ImageRoom)

						.apply(new RequestOptions().transforms(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(20)).signature(new ObjectKey(Long.valueOf(System.currentTimeMillis()))))
						.into(holder.avatarView);
			} else {
				// With no cached file, the default room drawable is shown with the same crop and
				// rounding.
				Glide.with(context)
						.load(R.drawable.roomx)

						.apply(new RequestOptions().transforms(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(20)))
						.into(holder.avatarView);
			}
		} catch (IllegalArgumentException e) {
			// Glide's IllegalArgumentException is only printed, and binding goes on to the status
			// icon.
			e.printStackTrace();
		}
		// A room is shown as online when the current account has a pending-join entry for its jid.
		if(!service.getPendingJoins(MelodyService.currentAccount).containsKey(roomJid)){
			holder.statusIcon.setImageResource(R.drawable.status_ofline);
		}else{
			holder.statusIcon.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.status_online));
		}

		holder.itemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					// The position passed to the listener is the one captured when this row was
					// bound.
					clickListener.onItemClick(v, room, position);
				}
			}
        });

		holder.avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Drops the cached count, so the next bind of this room fetches it again.
                occupantCounts.remove(roomJid);
				RoomsFragment.showRoomInfoDialog(room, context);
			}
		});

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	/**
	 * Static, so it holds no reference to the adapter. It writes only to the views and the shared
	 * cache it was given, and to the views only while they still show its room.
	 */
	private static class OccupantCountTask extends AsyncTask<Void, Void, String> {
		private String errorText;
		private TextView countView;
		private String roomJid;
		private ProgressBar progressBar;

		public OccupantCountTask(TextView contentView, String roomJid,
		ProgressBar countProgress) {
			errorText = "";
			this.countView = contentView;
			this.roomJid = roomJid;
			this.progressBar = countProgress;
		}

		/**
		 * Runs on the background thread. It returns the count text, or "?" when no reply arrives
		 * within 2 seconds or the reply is not a RESULT. It returns null when the current account
		 * has no connection.
		 */
		protected String fetchOccupantCount(Void... nothing) {
			String accountId = MelodyService.currentAccount;
			String roomCount = null;

			if (service.getConnection(accountId) != null) {
				// An anonymous IQ whose child element is an empty disco#info query; the room
				// answers with its info form.
				final IQ discoInfoIQ = new IQ() {

					@Override
					public String getChildElementXML() {
						return "<query xmlns=\"http://jabber.org/protocol/disco#info\" />";
					}
				};

				// A packet id made from the current time in milliseconds. The collector below
				// picks out the reply by this id.
				discoInfoIQ.setPacketID("" + System.currentTimeMillis());

				discoInfoIQ.setType(IQ.Type.GET);

				discoInfoIQ.setTo(roomJid);
				// The collector is created before the query is sent, so the reply cannot arrive
				// before anything is waiting for it.
				PacketCollector discoInfoCollector = service.getConnection(accountId)
					.createPacketCollector(new PacketIDFilter(discoInfoIQ.getPacketID()));

				try {
					service.getConnection(accountId).sendPacket(discoInfoIQ);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

				// Wait up to 2s for the disco#info response

				IQ response = (IQ) discoInfoCollector.nextResult(2000);
				if (response != null && response.getType() == IQ.Type.RESULT) {
					// Extract the muc#roominfo_occupants value from the response
					roomCount = response.toXML();
					// Example: "...var=\"muc#roominfo_occupants\" type=\"text-single\"><value>7</value>..."
					// gives "7"; attributes after var are skipped. If that field is missing, the result is "".
					String[] countSplit = roomCount.split("var=\"muc#roominfo_occupants\"[^>]*><value>");
					roomCount = countSplit.length > 1 ? countSplit[1] : "";

					// With no closing tag, split returns the whole remaining string, and that
					// string is kept as the count.
					countSplit = roomCount.split("</value>");
					roomCount = countSplit[0];
					return roomCount;
				} else {
					// we got no response from the server or error
					return "?";
				}

			} else {
				errorText = "null";
				return null;
			}
		}

		protected void showCount(String count) {
			// A null result is neither cached nor shown. The spinner set in onPreExecute stays
			// visible. A row recycled for another room meanwhile is left to that room.
			if (count != null) {
				// Any non-null result, including "?" and "", is cached, so it is not fetched
				// again.
				occupantCounts.put(roomJid, count);
				if (roomJid.equals(countView.getTag())) {
					countView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					countView.setText(count);
				}

			}
		}

		@Override
		protected String doInBackground(Void... nothing) {
			return fetchOccupantCount(nothing);
		}

		@Override
		protected void onPostExecute(String count) {
			showCount(count);
		}

		@Override
		protected void onPreExecute() {
			// Before the fetch, the count text is hidden and the spinner is shown in its place.
			countView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

	}

}
