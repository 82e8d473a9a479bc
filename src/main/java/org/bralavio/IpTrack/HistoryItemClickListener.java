/*
 * Stores the id of a tapped history row in the history activity's recordId, then shows that
 * activity's dialog 0.
 */
package org.bralavio.IpTrack;

import android.view.View;
import android.widget.AdapterView;

final class HistoryItemClickListener implements AdapterView.OnItemClickListener
{
	final IpTrackHistory history;
	
	HistoryItemClickListener(IpTrackHistory history)
	{
		this.history = history;
	}
	
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		history.recordId = id;
		history.showDialog(0);
	}
}
