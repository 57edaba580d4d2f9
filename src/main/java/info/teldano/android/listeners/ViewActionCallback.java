/*
 * Callback contract handing a view and an action string to implementers.
 */
package info.teldano.android.listeners;

import android.view.View;

public interface ViewActionCallback
{
	 public void onViewAction(View view, String action);
}
