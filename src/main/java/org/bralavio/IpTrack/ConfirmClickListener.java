/*
 * Handles the exit dialog's Yes button by calling the owning activity's onExitConfirmed, which
 * each subclass implements to carry out the exit.
 */
package org.bralavio.IpTrack;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener
{
	final BaseExitActivity activity;
	
	ConfirmClickListener(BaseExitActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		activity.onExitConfirmed();
	}
	
}
