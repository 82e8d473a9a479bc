/*
 * Updates the owner's mobile network views whenever signal strength changes: type, operator and
 * subtype text, then the signal in asu with its dBm value. On LTE the asu comes from
 * IpTrack.readLteSignalStrength instead of the GSM reading. Non-GSM readings show only a
 * not-supported text.
 */
package org.bralavio.IpTrack;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

final class SignalStrengthListener extends PhoneStateListener
{
	final IpTrack owner;			
	
	SignalStrengthListener(IpTrack ipTrack)
	{
		owner = ipTrack;
	}
	
	@Override
	public final void onSignalStrengthsChanged(SignalStrength strength)
	{
		super.onSignalStrengthsChanged(strength);
		if (strength.isGsm())
		{
			try
			{
				owner.typeView.setText(R.string.generic_type_mobile);
				owner.operatorView.setText( owner.getOperatorName() );
				owner.operatorTypeView.setText(owner.getNetworkSubtypeName());
				
				int asu;
				// The LTE level is read separately from the GSM value.
				if (owner.telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE)
					asu = IpTrack.readLteSignalStrength(strength);
				else
					asu = strength.getGsmSignalStrength();
				
				// 99 is treated as no reading, so the unknown text is shown instead of a number.
				if (asu != 99)
				    owner.signalView.setText(String.format("%d asu ( %d dBm )", asu, IpTrack.asuToDbm(asu)));
				else 
				    owner.signalView.setText(owner.getString(R.string.generic_unknown));
			}
			catch (Exception e)
			{
				// Any failure while reading or formatting falls back to the unknown text.
				owner.signalView.setText(owner.getString(R.string.generic_unknown));
			}
		}
		else
			owner.signalView.setText("Not Supported");		
	}
}
