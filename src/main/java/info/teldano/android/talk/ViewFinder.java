/*
 * Finds a view with the given id under a view, first through findViewById and then by recursing
 * depth-first into a ViewGroup's children. It returns null for a null view or when nothing
 * matches.
 */
package info.teldano.android.talk;

import android.view.View;
import android.view.ViewGroup;

public class ViewFinder {
	public static View findViewRecursive(View view, int id) {
		if (view == null)
			return null;
		View ret = view.findViewById(id);
		if (ret != null)
			return ret;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View candidate = findViewRecursive(
						((ViewGroup) view).getChildAt(i), id);
				if (candidate != null)
					return candidate;
			}
		}
		return null;
	}
}
