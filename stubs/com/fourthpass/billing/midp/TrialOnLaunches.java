// Stand-in for the billing SDK's trial check, which is not rebuilt here. It answers as for an
// unpaid copy whose trial is over; only a test's own call to setExpired may change that.
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;

public final class TrialOnLaunches
{
	private static boolean expired = true;

	private TrialOnLaunches()
	{
	}

	/** Returns true when the trial is over, so the application must not go on. */
	public static boolean expirationOnLaunches(MIDlet midlet)
	{
		return expired;
	}

	/** Records that the launch was checked; the stand-in keeps no count of launches. */
	public static void setIsCheckedExpiration()
	{
	}

	/** For tests only: sets the answer that expirationOnLaunches gives. */
	public static void setExpired(boolean value)
	{
		expired = value;
	}
}
