package info.teldano.android.mymenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A small pop-up menu of ActionItems shown at an anchor view. The items are laid out in a column
 * (orientation 1) or a row (orientation 0); tapping one closes the menu and reports the item's
 * position and id to the listener.
 */
public class QuickAction {
	private static final int HORIZONTAL = 0;

	private final Context context;
	private final LinearLayout itemLayout;
	private final PopupWindow popupWindow;
	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	/** A menu with its items in a column. */
	public QuickAction(Context context) {
		this(context, 1);
	}

	/** orientation: 0 for a row of items, 1 for a column. */
	public QuickAction(Context context, int orientation) {
		this.context = context;
		itemLayout = new LinearLayout(context);
		itemLayout.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		popupWindow = new PopupWindow(itemLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setElevation(8 * context.getResources().getDisplayMetrics().density);
	}

	public void addActionItem(ActionItem item) {
		final int pos = actionItems.size();
		final ActionItem action = item;
		actionItems.add(item);
		TextView view = new TextView(context);
		view.setText(item.getTitle());
		view.setTextColor(Color.BLACK);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		view.setPadding(padding * 2, padding, padding * 2, padding);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				if (listener != null)
					listener.onItemClick(QuickAction.this, pos, action.getActionId());
			}
		});
		itemLayout.addView(view);
	}

	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/** Shows the menu below the anchor, or above it where there is no room below. */
	public void show(View anchor) {
		popupWindow.showAsDropDown(anchor);
	}
}
