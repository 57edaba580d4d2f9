/*
 * Plain holders with public view fields for group, contact, member and account rows. They have no
 * behavior and only keep the views a caller assigns, so a row's views can be reused without
 * looking them up again.
 */
package info.teldano.android;

import android.widget.ImageView;
import android.widget.TextView;

public class RowHolders {


    public static class GroupRowHolder {
        public TextView titleView;
        public TextView countView;
        public ImageView arrowView;
        public ImageView iconView;
    }
    public static class ContactRowHolder {
        public TextView nameView;
        public TextView statusView;
        public TextView timeView;
        public ImageView avatarView;
        public ImageView statusIcon;
        public ImageView clientIcon;
        public ImageView badgeView;
    }

    public static class MemberRowHolder {
        public TextView nameView;
        public ImageView iconView;
    }

    public static class AccountRowHolder {
        /**
         * Keeps the account data next to the views, unlike the other holders, which hold only
         * views.
         */
        public Accounts.AccountItem accountItem;
        public ImageView avatarView;
        public ImageView statusIcon;
    }
}
