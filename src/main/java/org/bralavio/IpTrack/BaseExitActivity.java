/*
 * Base activity that asks the user to confirm an exit in a Yes/No dialog. The dialog body comes
 * from one of two layouts, chosen by the boot-tracking preference. Yes calls the subclass's
 * onExitConfirmed through ConfirmClickListener, and No cancels the dialog through
 * CancelClickListener.
 */
package org.bralavio.IpTrack;

import android.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseExitActivity extends AppCompatActivity
{
	protected static IpTrackDebug debug;
	
	protected abstract void onExitConfirmed();

	public final void showExitDialog()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		
		View exitView;
		
		if (IpTrackUtils.isBootTrackingEnabled(this))
			exitView = inflater.inflate(R.layout.iptrack_exit_boot, null);
		
		else
			exitView = inflater.inflate(R.layout.iptrack_exit_no_boot, null);
		

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(exitView);
		builder.setPositiveButton("Yes", new ConfirmClickListener(this));
		builder.setNegativeButton("No", new CancelClickListener(this));
		AlertDialog exitDialog = builder.create();
		exitDialog.show();
	}
}
