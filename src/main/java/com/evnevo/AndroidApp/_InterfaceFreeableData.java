package com.evnevo.AndroidApp;

/**
 * Data that holds memory worth releasing by hand (bitmaps, cached lists).
 */
public interface _InterfaceFreeableData {
	
	public void freeMemory();
	
}
