/*
 * Cursor binder for the history list that shows start_time values as date-time text through
 * IpTrackUtils.formatTime. For every other column it returns false, so SimpleCursorAdapter binds
 * those columns itself.
 */
package org.bralavio.IpTrack;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

final class TimeViewBinder implements SimpleCursorAdapter.ViewBinder
{
	final IpTrackHistory history;
	
	TimeViewBinder(IpTrackHistory history)
	{
		this.history = history;
	}
	
	public final boolean setViewValue(View view, Cursor cursor, int columnIndex)
	{	
		int startColumn = cursor.getColumnIndex("start_time");
		if (columnIndex == startColumn)
		{
			long startTime = cursor.getLong(columnIndex);
			((TextView) view).setText(IpTrackUtils.formatTime(startTime));

			return true;
		}
		
		return false;
	}
}
