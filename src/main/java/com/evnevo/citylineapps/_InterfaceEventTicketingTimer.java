/*
 * Declares a timer listener: tick takes a long count, and timerEnd takes nothing.
 */
package com.evnevo.citylineapps;

public interface _InterfaceEventTicketingTimer {
	public void tick(long nSeconds);
	public void timerEnd();
}
