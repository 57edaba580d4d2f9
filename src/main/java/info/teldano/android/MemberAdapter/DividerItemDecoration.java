/*
 * Draws divider lines between RecyclerView children using the theme's listDivider drawable, and
 * reserves room for them. The constructor reads the drawable from the context's theme and checks
 * the orientation. getItemOffsets adds the divider's intrinsic height below each item in a
 * vertical list, or its width to the right in a horizontal one. onDraw then paints the divider
 * into that gap for each child currently attached to the RecyclerView.
 */
package info.teldano.android.MemberAdapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * An item decoration that draws list dividers between RecyclerView items.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * A one-entry attribute set, so index 0 of the TypedArray obtained from it is the listDivider
     * drawable.
     */
    private static final int[] ATTRS = new int[] {android.R.attr.listDivider};

    private Drawable divider;

    private int orientation;

    /**
     * Creates the ItemDecoration.
     */
    public DividerItemDecoration(Context context, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        // The TypedArray is recycled right after the drawable is read.
        a.recycle();
        setOrientation(orientation);
    }

    /**
     * Sets the recyclerview orientation (horizontal or vertical).
     */
    public void setOrientation(int orientation) {
        // Accepts only the two LinearLayoutManager orientation constants; any other value throws
        // before the field changes.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The gap reserved here must match the size that drawVertical or drawHorizontal
            // paints, or the divider overlaps the next item.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    /**
     * Draws a divider below each child of a vertical list
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the child's bottom margin and spans the padded width. For
            // example, child bottom 200, bottomMargin 8 and divider height 2 give top 208 and
            // bottom 210; width 1080 with padding 16 on each side gives left 16 and right 1064.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Draws a divider to the right of each child of a horizontal list
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Mirrors drawVertical: the divider starts after the child's right margin, is as wide
            // as the drawable's intrinsic width and spans the padded height.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

}
