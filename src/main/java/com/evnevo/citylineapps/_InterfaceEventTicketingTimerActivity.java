/*
 * Declares the start and stop operations an implementing class must provide.
 */
package com.evnevo.citylineapps;

public interface _InterfaceEventTicketingTimerActivity {
	public void startTimer();
	public void stopTimer();
}
