/*
 * Keeps the event ticketing timer and its task. stopTimer cancels whichever of the two is set, and
 * the four-tab bar calls it before logging a transaction out.
 */
package com.evnevo.citylineapps;

import java.util.Timer;
import java.util.TimerTask;

public class  _AbstractUTSVActivity extends _AbstractActivity {
	
	Timer ticketingTimer = null;
	TimerTask eventticketingTimeTask = null;
	
	@Override
	public void setContentView (int layoutResID)	{
		super.setContentView(layoutResID);
	}
	
	public void startTimer()	{
		
	}
	
	public void stopTimer()
	{	
		if (ticketingTimer != null)	{ ticketingTimer.cancel(); }
		if (eventticketingTimeTask != null)	{ eventticketingTimeTask.cancel(); }
	}	
}
