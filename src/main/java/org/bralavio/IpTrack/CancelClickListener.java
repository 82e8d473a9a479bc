/*
 * Handles the exit dialog's No button by cancelling the dialog, which leaves the activity running.
 */
package org.bralavio.IpTrack;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
	final BaseExitActivity activity;
	
	CancelClickListener(BaseExitActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
	
}
