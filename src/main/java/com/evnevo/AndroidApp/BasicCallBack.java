package com.evnevo.AndroidApp;

/**
 * Result of an asynchronous job. Takers and downloaders call it on their worker thread, so an
 * implementation that touches views must post to the UI thread itself.
 */
public interface BasicCallBack<T> {
	
	public void recivedData(T data);
	
	public void onFail(Exception ex);
	
}
