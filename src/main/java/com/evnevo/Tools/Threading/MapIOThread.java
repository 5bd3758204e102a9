package com.evnevo.Tools.Threading;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Thread that runs kickOff with a Map of inputs. Whatever kickOff throws is caught and logged in
 * run(), so the thread never dies with an uncaught exception; kickOff reports results itself.
 */
public abstract class MapIOThread extends Thread {
	
	protected Map mpInput;
	
	public MapIOThread() {
		this(new HashMap());
	}
	
	public MapIOThread(Map mpInput) {
		this.mpInput = mpInput;
	}
	
	protected abstract Map kickOff(Map mpInput) throws Throwable;
	
	@Override
	public void run() {
		try{
			kickOff(mpInput);
		}catch (Throwable t) {
			Log.e(getClass().getName(), "kickOff failed", t);
		}
	}
	
}
