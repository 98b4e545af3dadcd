/*
 * Accepts a tap only if more than the delay has passed since the last accepted tap; rejected taps
 * don't move lastTap, so they don't restart the wait.
 */
package de.DORMETRO.erfasstterminal.util;

import android.util.Log;

import java.util.Calendar;

public class DoubleTapChecker
{
	private Calendar lastTap;
	private int TAP_DELAY = 2000;
	
	
	public DoubleTapChecker()
	{
		lastTap = Calendar.getInstance();
		lastTap.add(Calendar.MILLISECOND, -TAP_DELAY);
	}
	
	public DoubleTapChecker(int tapDelay)
	{
		this();
		// The default constructor left lastTap at now minus 2000 ms; adding 2000 minus tapDelay
		// puts it at now minus tapDelay, e.g. 500 gives now minus 500 ms, so the first tap passes.
		lastTap.add(Calendar.MILLISECOND, TAP_DELAY - tapDelay);
		this.TAP_DELAY = tapDelay;
	}
	
	public boolean isValidTap()
	{
		Calendar now = Calendar.getInstance();
		Calendar lastTapClone = (Calendar)lastTap.clone();
		lastTapClone.add(Calendar.MILLISECOND, TAP_DELAY);
		boolean valid = now.after(lastTapClone);
		Log.v("123", "Tap check");
		if(valid)
			lastTap = now;
		return valid;
	}
}
