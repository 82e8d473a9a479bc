/*
 * Button listener for the history screen's dialogs that only dismisses the dialog it is attached
 * to.
 */
package org.bralavio.IpTrack;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
	final IpTrackHistory history;
	
	DismissClickListener(IpTrackHistory history)
	{
		this.history = history;
	}
	
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
