package info.teldano.android.scroll;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Watches a RecyclerView scrolling down and calls onLoadMore once when no more than threshold
 * items are left below the last visible one; it calls it again only after the list has grown.
 */
public class EndlessScrollListener extends RecyclerView.OnScrollListener {
	private int threshold = 5;
	private int previousTotal = 0;
	private boolean loading = false;

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		if (dy <= 0 || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager))
			return;
		LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		int total = layoutManager.getItemCount();
		if (loading && total > previousTotal)
			loading = false;
		if (!loading && layoutManager.findLastVisibleItemPosition() + threshold >= total - 1) {
			loading = true;
			previousTotal = total;
			onLoadMore(total);
		}
	}

	/** Called with the current item count when the end is near; the roster list loads everything at once, so nothing is done here. */
	public void onLoadMore(int totalItemCount) {
	}
}
