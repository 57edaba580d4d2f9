/*
 * Feeds Member rows into a RecyclerView, showing a filtered subset and binding each row
 * differently for invite, adfrind and user members. The caller's list is held as members;
 * MemberFilter builds displayedMembers from it using the query and the hideOffline preference, and
 * item count and binding read only displayedMembers. Row buttons act through the shared
 * MelodyService instance, AppGlobals.memberRegistry and NotificationHelper, then dispatch
 * CONTACT_UPDATED so listeners can refresh. Clicks on user rows go to listeners the host sets
 * through the three setters. The constructor starts an empty-query filter pass, so room and
 * chatroom rows drop out once its result is published.
 */
package info.teldano.android.MemberAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import info.teldano.R;
import info.teldano.android.AvatarLoader;
import info.teldano.android.ClientIconSetter;
import info.teldano.android.NotificationHelper;
import info.teldano.android.StoragePaths;
import info.teldano.android.MemberAdapter.profail.PageProfailShow;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.talk.AppGlobals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class MemberListAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * Static and shared by all adapters; it is reassigned from MelodyService.getInstance() in the
     * constructor and at every bind, and the button handlers read whatever instance was stored
     * last.
     */
    private  static  MelodyService melodyService;
    /**
     * The caller's list object itself is kept, not copied, so changes the caller makes are seen by
     * the next filter pass.
     */
    private List<Member> members = new ArrayList<Member>();

    /**
     * This is the list shown on screen. It is the same object as members until the first filter
     * result arrives, and publishResults replaces it wholesale.
     */
    private List<Member> displayedMembers = new ArrayList<Member>();

    private MemberFilter memberFilter = new MemberFilter();

    private  SharedPreferences preferences;

    private OnItemClickListener  itemClickListener;

    private OnItemLongClickListener  itemLongClickListener;

    private PopupMenuListener  popupMenuListener;

    /**
     * Holds the activated state by adapter position; each user row reads its flag from here, with
     * false as the default.
     */
    private SparseBooleanArray selectedItems;

    private Activity context;

    /**
     * Showing the full list first gives the RecyclerView rows at once. Filter then runs
     * performFiltering on a worker thread and publishResults on the main thread, so the filtered
     * list replaces it a moment later.
     */
    public MemberListAdapter(Activity context, List<Member> members) {
        melodyService=MelodyService.getInstance();
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.members = members;
        this.displayedMembers = members;
        selectedItems = new SparseBooleanArray();
        getFilter().filter("");
    }

    @Override
    public Filter getFilter() {
        return memberFilter;
    }

    @Override
    public int getItemCount() {
        // Reports no rows instead of failing while displayedMembers is null.
        try{
            return displayedMembers.size();
        }catch(NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMemberViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ViewHolder) holder, position);
    }

    private class MemberFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // With a non-empty query, a member matches when its nickname contains the query, or
            // when its jid does and it is not a room or chatroom. The match uses the query with
            // its case kept, so "Ann" matches "Anna" but not "anna".
            final String filterPattern = charSequence.toString().toLowerCase();
            final FilterResults filteredChats = new FilterResults();

            final List<Member> allMembers = members;
            final int count = allMembers.size();
            final ArrayList<Member> filteredFriendList = new ArrayList<>(count);


            // The preference is read on every pass, so toggling it takes effect at the next
            // filter() call.
            final boolean hideOffline = preferences.getBoolean("hideOffline", false);

            for (int i = 0; i<count; i++) {
                if (charSequence.length() > 0) {
                    if (allMembers.get(i).nickname.contains(charSequence) || (allMembers.get(i).jid.contains(charSequence) && ((allMembers.get(i).type != Member.MemberType.room) && (allMembers.get(i).type != Member.MemberType.chatroom)))) {
                        filteredFriendList.add(allMembers.get(i));
                    }
                } else {
                    // With an empty query, room and chatroom members are always left out. With
                    // hideOffline, members at presenceCode 6 are left out too; bind shows that
                    // code with the offline icon, and a new Member starts at it.
                    if (hideOffline) {
                        if ((allMembers.get(i).presenceCode != 6) && ((allMembers.get(i).type != Member.MemberType.room) && (allMembers.get(i).type != Member.MemberType.chatroom))) {
                            filteredFriendList.add(allMembers.get(i));
                        }
                        Log.e("ccc1111",String.valueOf(allMembers.get(i).presenceCode));
                    } else {
                        if (!(allMembers.get(i).type == Member.MemberType.room || allMembers.get(i).type == Member.MemberType.chatroom)) {
                            filteredFriendList.add(allMembers.get(i));
                        }
                    }
                }

            }

            filteredChats.values = filteredFriendList;
            filteredChats.count = filteredFriendList.size();
            return filteredChats;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

            // The shown list becomes the filter's own new ArrayList, so later edits to members
            // reach the screen only after another filter pass; notifyDataSetChanged rebinds every
            // visible row.
            displayedMembers = (List<Member>) filterResults.values;
            notifyDataSetChanged();

        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        itemClickListener = onItemClickListener;
    }
    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        itemLongClickListener = onItemLongClickListener;
    }
    public void setPopupMenuListener(PopupMenuListener popupListener) {
        popupMenuListener = popupListener;
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, Member obj, int pos);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Member obj, int pos);

    }
    public interface PopupMenuListener {
        void onMenuItemSelected(View view, Member obj, int item);

    }

    /**
     * Every row uses the same layout and viewType is ignored; the row kinds are told apart only at
     * bind time.
     */
    public MemberListAdapter.ViewHolder createMemberViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.xcv, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Invite and adfrind rows show the add and delete buttons and hide the more icon. User rows
     * show presence, the subscription badge, the avatar and the click handlers. Any other type
     * only writes a log entry.
     */
    public void bindViewHolder(final ViewHolder view, final int position) {
        melodyService=MelodyService.getInstance();
        final Member member = displayedMembers.get(position);

        Log.e("ffffffffffff", String.valueOf(member.type));
        // Only user rows open the chat or profile; a recycled holder drops a user row's listeners.
        view.itemLayout.setOnClickListener(null);
        view.itemLayout.setOnLongClickListener(null);
        view.avatarView.setOnClickListener(null);

        if (member.type.equals(Member.MemberType.invite)) {
            view.moreIcon.setVisibility(View.GONE);
            view.nameText.setText(member.jid);
            view.statusText.setText(member.statusMessage + "دعوة من:");
            view.capsIcon.setVisibility(View.GONE);
            view.badgeIcon.setVisibility(View.GONE);
            view.addButton.setVisibility(View.VISIBLE);
            view.addButton.setText("انضمام");
            view.deleteButton.setVisibility(View.VISIBLE);

            view.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The room nickname is the account JID before '@', so "user@host" gives
                    // "user". The room JID is the invite's jid with a fixed conference domain
                    // appended. Joining happens before the invite leaves the registry and
                    // CONTACT_UPDATED is dispatched with its jid.
                    String[] nickParts = MelodyService.accountJid.split("\\@");
                    melodyService.joinRoom(MelodyService.accountJid, member.jid+"@conference.chat.example",nickParts[0],"");
                    NotificationHelper.cancelInviteNotification();
                    if (member != null) {
                        AppGlobals.memberRegistry.removeMember(member);
                    }
                    Bundle extras = new Bundle();
                    extras.putString("jid", member.jid);
                    AppGlobals.listeners.dispatch(266, "CONTACT_UPDATED", extras, null);
                }
            });
            view.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining removes the invite from the registry and clears its notification
                    // without a joinRoom call, then sends the same update event as joining.
                    if (member != null) {
                        AppGlobals.memberRegistry.removeMember(member);
                    }
                    NotificationHelper.cancelInviteNotification();
                    Bundle extras = new Bundle();
                    extras.putString("jid", member.jid);
                    AppGlobals.listeners.dispatch(266, "CONTACT_UPDATED", extras, null);
                }
            });
            // The cache file name is the jid with each '/' replaced by '%', so "a/b" becomes "a%b"
            // and stays a single name under imageCacheDir.
            String groupAvatarPath = StoragePaths.imageCacheDir+"/"+member.jid.replace("/", "%");
            File groupAvatarFile =new File(groupAvatarPath);
            RequestBuilder<Drawable> glideRequest;
            RequestOptions requestOptions;

            if (groupAvatarFile.exists()) {
                glideRequest = Glide.with(context).load(groupAvatarFile);
                // A signature built from the current time gives Glide a new cache key at each
                // bind, so a file replaced on disk is reloaded rather than served from Glide's
                // cache.
                requestOptions = new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}).signature(new ObjectKey(System.currentTimeMillis()));
            } else {
                glideRequest = Glide.with(context).load(R.drawable.avatar_group);
                requestOptions = new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)});
            }

            glideRequest.apply(requestOptions).into(view.avatarView);
            // Invite rows always show the offline presence icon.
            glideRequest = Glide.with(context).load(R.drawable.presence_offline);
            requestOptions = new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)});
            glideRequest.apply(requestOptions).into(view.statusIcon);

        } else  if (member.type.equals(Member.MemberType.adfrind)) {
            view.moreIcon.setVisibility(View.GONE);
            Log.e("rrrrrrrrrr1",member.jid);
            view.nameText.setText(member.jid);
            view.statusText.setText(member.statusMessage);
            view.capsIcon.setVisibility(View.GONE);
            view.badgeIcon.setVisibility(View.VISIBLE);
            view.badgeIcon.setImageResource(R.drawable.ic_send_cancel_dnd);

            view.addButton.setVisibility(View.VISIBLE);
            view.addButton.setText("قبول");
            view.deleteButton.setVisibility(View.VISIBLE);

            view.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String presenceMsg="<presence to='"+member.jid+"' type='subscribe'/>";
                    presenceMsg = presenceMsg+"<presence to='"+member.jid+"' type='subscribed'/>";
                    Presence presence = new Presence(Presence.Type.subscribed);
                    presence.setTo(member.jid);
                    presence.setType(Presence.Type.subscribe);
                    Presence presence2 = new Presence(Presence.Type.subscribed);
                    presence2.setTo(member.jid);
                    presence2.setType(Presence.Type.subscribed);
                    // Only with an authenticated connection does accepting remove the request from
                    // the registry and send 'subscribed' (approving the contact) and then
                    // 'subscribe' (asking for the contact's presence). Without one, the request
                    // stays and only the update event fires.
                    boolean ifConnected = melodyService.hasAuthenticatedConnection();
                    if (ifConnected) {
                        AppGlobals.memberRegistry.removeMember(member);
                        melodyService.sendPacket(MelodyService.accountJid, presence2);
                        melodyService.sendPacket(MelodyService.accountJid, presence);
                        NotificationHelper.cancelFriendRequestNotification();
                    }
                    Bundle extras = new Bundle();
                    AppGlobals.listeners.dispatch(266, "CONTACT_UPDATED", extras, null);
                }
            });
            view.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The 'unsubscribed' refusal is sent only when connected, but the request is
                    // removed from the registry and its notification cleared either way.
                    Presence presence = new Presence(Presence.Type.subscribed);
                    presence.setType(Presence.Type.unsubscribed);
                    presence.setTo(member.jid);
                    boolean ifConnected = melodyService.hasAuthenticatedConnection();
                    if (ifConnected) {
                        melodyService.sendPacket(MelodyService.accountJid, presence);
                    }
                    AppGlobals.memberRegistry.removeMember(member);
                    NotificationHelper.cancelFriendRequestNotification();
                    Bundle extras = new Bundle();
                    AppGlobals.listeners.dispatch(266, "CONTACT_UPDATED", extras, null);
                }
            });
            // adfrind rows take the avatar from member.localAvatarPath rather than the image
            // cache, and fall back to the contact attachment drawable.
            File imgFile = new File(member.localAvatarPath);
            RequestBuilder<Drawable> glideRequest;
            RequestOptions requestOptions;

            if (imgFile.exists()) {
                glideRequest = Glide.with(context).load(imgFile);
                requestOptions = new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}).signature(new ObjectKey(System.currentTimeMillis()));
            } else {
                glideRequest = Glide.with(context).load(R.drawable.attach_contact);
                requestOptions = new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)});
            }

            glideRequest.apply(requestOptions).into(view.avatarView);

            glideRequest = Glide.with(context).load(R.drawable.presence_offline);
            requestOptions = new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)});
            glideRequest.apply(requestOptions).into(view.statusIcon);

        } else if (member.type.equals(Member.MemberType.user)) {
            view.moreIcon.setVisibility(View.VISIBLE);
            view.addButton.setVisibility(View.GONE);
            view.deleteButton.setVisibility(View.GONE);
            // An empty nickname falls back to the jid, so nickname "" with jid "user@host" shows
            // "user@host".
            String name  = member.nickname;
            if (name.length() < 1)
                name = member.jid;
            view.nameText.setText(name);

            String presenceLabel = "";

            Log.e("asdfg",String.valueOf(member.jid));
            Log.e("asdfg",String.valueOf(member.presenceCode));
            try {
                // presenceCode values 1 to 6 each pick an icon and a label. Any other code leaves
                // the icon as it was and the label empty.
                switch (member.presenceCode) {
                    case 1:
                        view.statusIcon.setImageResource(R.drawable.presence_online);
                        presenceLabel = "متصل";
                        break;
                    case 2:
                        view.statusIcon.setImageResource(R.drawable.ic_status_xa_18dp);
                        presenceLabel = "غير متوفر";
                        break;
                    case 3:
                        view.statusIcon.setImageResource(R.drawable.presence_away);
                        presenceLabel = "بـعـيـد";
                        break;
                    case 4:
                        view.statusIcon.setImageResource(R.drawable.ic_status_chat_18dp);
                        presenceLabel = "متوفر للدردشة";
                        break;
                    case 5:
                        view.statusIcon.setImageResource(R.drawable.presence_busy);
                        presenceLabel = "عدم ازعاج";
                        break;
                    case 6:
                        view.statusIcon.setImageResource(R.drawable.presence_offline);
                        presenceLabel = "غير متصل";
                        break;

                }
            }
            catch(NullPointerException e) {
                e.printStackTrace();
            }
            String statusMessage;
            // A non-empty status message takes priority over the presence label.
            if (member.statusMessage.length() != 0) {
                statusMessage = member.statusMessage;
            } else {
                statusMessage = presenceLabel;
            }

            view.statusText.setText(statusMessage);


            view.badgeIcon.setVisibility(View.VISIBLE);
            // The badge picks one of three icons. A subscription containing "both", or a jid
            // containing the account JID, gets the first. Otherwise a subscription containing
            // "from" gets the third, and any other value the second.
            if (member.subscription.contains("both") || member.jid.contains(MelodyService.accountJid)) {
                view.badgeIcon.setImageResource(R.drawable.ic_buth);
            } else {
                if(!member.subscription.contains("from")) {
                    view.badgeIcon.setImageResource(R.drawable.ic_send_cancel_dnd);
                } else {
                    view.badgeIcon.setImageResource(R.drawable.ic_send_cancel_away);
                }

            }

            // The LoadAvatar preference defaults to true; when it is false the avatar view is set
            // to GONE.
            boolean showAvatars = preferences.getBoolean("LoadAvatar", true);
            if (showAvatars) {
                RequestBuilder<Drawable> glideRequest;
                RequestOptions requestOptions;
                // Two fixed service JIDs show the app launcher icon instead of a cached avatar.
                if (member.jid.equals("chatservice.example") || member.jid.contains("contact@mailhost.example")) {
                    glideRequest = Glide.with(context).load(R.mipmap.ic_launcher);
                    requestOptions = new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)});
                    glideRequest.apply(requestOptions).into(view.avatarView);
                } else {
                    String file = StoragePaths.imageCacheDir+"/"+member.jid.replace("/", "%");
                    File imgFile =new File(file);


                    if (imgFile.exists()) {
                        glideRequest = Glide.with(context).load(imgFile);
                        requestOptions = new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}).signature(new ObjectKey(System.currentTimeMillis()));
                    } else {
                        glideRequest = Glide.with(context).load(R.drawable.avatar_contact);
                        requestOptions = new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)});
                    }

                    glideRequest.apply(requestOptions).into(view.avatarView);
                    // After the cached file or the default drawable is shown, the escaped jid and
                    // the avatar view are handed to AvatarLoader.fetchAvatar.
                    AvatarLoader.fetchAvatar(context, member.jid.replace("/", "%"), view.avatarView);
                }
            } else {
                view.avatarView.setVisibility(View.GONE);
            }

            // These handlers capture the member and the bind-time position. They are replaced
            // whenever the row is rebound, for example after notifyDataSetChanged in
            // publishResults.
            view.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, member, position);
                    }
                }
            });
            view.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemLongClickListener != null) {
                        itemLongClickListener.onItemLongClick(v, member, position);
                    }
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
            // The activated state comes from selectedItems for this position, or false when the
            // position is absent.
            view.itemLayout.setActivated(selectedItems.get(position, false));
            view.moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v, member);
                }
            });
            view.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    {
                        // Tapping the avatar opens the profile screen with the member's jid as the
                        // only extra.
                        Intent i = new Intent(context, PageProfailShow.class);
                        i.putExtra("jid", member.jid);
                        context.startActivity(i);
                    }
                }
            });

            // The capabilities string is passed to ClientIconSetter, which sets the caps icon for
            // this row.
            ClientIconSetter.showClientIcon(this.context, view.capsIcon, member.capabilities);

        } else {
            Log.e("asdfgaaa",String.valueOf(member.jid));
        }

    }

    /**
     * A new PopupMenu is built from menu_friends_popup on each tap. The chosen item id, the member
     * and the tapped view are forwarded to popupMenuListener, which must be set before an item is
     * picked.
     */
    private void showPopupMenu( View view,final Member member) {
        PopupMenu popup = new PopupMenu(context, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                popupMenuListener.onMenuItemSelected(view, member, menuItem.getItemId());
                return true;
            }
        });

        popup.inflate(R.menu.menu_friends_popup);
        popup.show();

    }
    /**
     * Each child view is looked up once per inflated row so that binding does not search the
     * layout again. An id missing from R.layout.xcv leaves its field null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatarView;
        public ImageView statusIcon;
        public TextView statusText;
        public TextView nameText;
        public LinearLayout itemLayout;
        public ImageView badgeIcon;
        public ImageView capsIcon;
        public ImageView moreIcon;
        public Button addButton;
        public Button deleteButton;

        public ViewHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.namep);
            statusText = (TextView) v.findViewById(R.id.statusp);
            statusIcon = (ImageView) v.findViewById(R.id.statusicon);
            avatarView = (ImageView) v.findViewById(R.id.contactlist_picp);
            itemLayout = (LinearLayout) v.findViewById(R.id.lyt_parent);
            badgeIcon = (ImageView) v.findViewById(R.id.buth);
            capsIcon = (ImageView) v.findViewById(R.id.caps);
            moreIcon = (ImageView) v.findViewById(R.id.more);
            addButton = (Button) v.findViewById(R.id.addfrind);
            deleteButton = (Button) v.findViewById(R.id.delfrind);
        }
    }
}
