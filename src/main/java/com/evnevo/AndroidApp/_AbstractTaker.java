/*
 * Caches one value of type K that is loaded on a background thread, and queues callers' callbacks
 * while a load is running. getData serves the cached value unless it is missing or isExpired
 * reports it stale; otherwise it calls loadData, which starts a MapIOThread only when no load is
 * in flight and else just appends the callback. The thread runs the subclass's loadingData, stamps
 * the creation time unless the subclass already set one, stores the value, and passes it, or the
 * failure (also recorded through rt.setLastError), to every queued callback. bnCalling,
 * runningThread and vtCallBack are guarded by the instance lock.
 */
package com.evnevo.AndroidApp;

import android.util.Log;

import com.evnevo.Tools.Threading.MapIOThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public abstract class _AbstractTaker<K> implements _InterfaceFreeableData{
	/**
	 * Copied when the object is created, so later changes to the static flag don't reach existing
	 * takers.
	 */
	protected boolean ISDEBUG = _AbstractResourceTaker.ISDEBUG;
	
	/**
	 * Reset before each load so a setDataCreationTime call made inside loadingData can be
	 * detected.
	 */
	protected boolean isSetDataCreationTime = false;
	
	protected boolean bnCalling = false;
	protected Thread runningThread = null;
	protected ArrayList<com.evnevo.AndroidApp.BasicCallBack<K>> vtCallBack = new ArrayList<BasicCallBack<K>>();
	
	private K data = null;	
	protected Calendar gcDataCreationTime = null; 
	
	
	protected _AbstractTaker(_AbstractResourceTaker rt) {
		this.rt = rt;
	}

	protected _AbstractResourceTaker rt = null;
	
	@Override
	public void freeMemory() {
		// Subclasses may override to free memory references
	}
	
	
	protected abstract K loadingData() throws Exception;
	
	protected abstract String getDataKeyPrefix();
	

	
	public K getCurrentData(){
		return data;
	}
	
	protected void setCurrentData(K data){
		this.data = data;
	}
	
	
	public Calendar getDataCreationTime(){
		return gcDataCreationTime;
	}
	
	protected void setDataCreationTime(Calendar gcDataCreationTime){
		isSetDataCreationTime = true;
		this.gcDataCreationTime = gcDataCreationTime;
	}
	
	
	protected abstract boolean isExpired(Calendar gcTime);
	
	
	protected void onError(Exception e){/* user can overide */}
	
	


	/**
	 * Callbacks run on the load thread, never on the caller's thread.
	 */
	protected synchronized void loadData(final BasicCallBack<K> cb){
		if (!bnCalling){
			bnCalling = true;
			vtCallBack.add(cb);
			
			Map mpIn = new HashMap();
			
			
			runningThread = new MapIOThread(mpIn) {
				
				@Override
				public Map kickOff(Map mpIn) {
				
					try{
						_AbstractTaker.this.isSetDataCreationTime = false;
						
						K newData = _AbstractTaker.this.loadingData();
						
						// Lets loadingData supply a server-side time; otherwise the time of
						// loading is used.
						if (!_AbstractTaker.this.isSetDataCreationTime){
							_AbstractTaker.this.setDataCreationTime(Calendar.getInstance());
						}
						
						_AbstractTaker.this.setCurrentData(newData);
						
						_AbstractTaker.this.processCompleted(newData);
					}catch (Exception e) {
						if (_AbstractTaker.this.ISDEBUG)
							Log.e(getClass().getName(), "loadData fail", e);
						
						// Recorded so that the next getCommonParameter call reports it.
						_AbstractTaker.this.rt.setLastError(e);
						
						_AbstractTaker.this.onError(e);
						_AbstractTaker.this.processFail(e);
					}finally{
						// Leaves the state alone when a callback has already started a newer load.
						synchronized (_AbstractTaker.this) {
							// Here this is the MapIOThread, compared with the thread that is
							// current for the taker.
							if (_AbstractTaker.this.runningThread == this) {
								_AbstractTaker.this.bnCalling = false;
								_AbstractTaker.this.runningThread = null;
							}
						}
					}
					
					return mpIn;
				}
				
			};
			
			runningThread.start();
		}else
			vtCallBack.add(cb);
	}
	
	
	
	/**
	 * Ends the load and empties the queue under the lock; the callbacks taken run outside it, so
	 * one that loads again queues for the new load.
	 */
	private synchronized ArrayList<BasicCallBack<K>> takeCallBacks(){
		bnCalling = false;
		ArrayList<BasicCallBack<K>> callBacks = new ArrayList<BasicCallBack<K>>(vtCallBack);
		vtCallBack.clear();
		return callBacks;
	}
	
	/**
	 * Each callback is isolated; one throwing does not stop the rest, and the list is emptied
	 * before they run.
	 */
	protected void processFail(Exception e){
		for (BasicCallBack<K> i : takeCallBacks()) {
			
			try{
				i.onFail(e);
			}catch(Exception e2){
				if (ISDEBUG)
					Log.d(getClass().getName(), "processFail: failed on calling CallBack", e2);
			}
			
		}
	}
	
	
	
	/**
	 * Every queued callback gets the same data instance.
	 */
	protected void processCompleted(K data){
		for (BasicCallBack<K> i : takeCallBacks()){
				try{
					i.recivedData(data);
				}catch(Exception e){
					if (ISDEBUG)
						Log.d(getClass().getName(), "processCompleted: failed on calling CallBack", e);
				}
			}
	}
	
	
	
	public boolean getData(BasicCallBack<K> cb){
		// Without a creation time the expiry check is skipped. A cache hit calls cb at once on the
		// caller's thread and returns false.
		if (getCurrentData() == null || (gcDataCreationTime != null && isExpired(gcDataCreationTime))){
			if (ISDEBUG)
				Log.d(getClass().getName(), "getData called, start loading data");
			
			loadData(cb);
			return true;
		}else{
			
			if (ISDEBUG)
				Log.d(getClass().getName(), "getData called, using cache");
			
			cb.recivedData(getCurrentData());
			return false;
		}
	}
	
	
	/**
	 * Still joins a load already in flight instead of starting a second one.
	 */
	public void getDataForce(BasicCallBack<K> cb){
		if (ISDEBUG)
			Log.d(getClass().getName(), "getDataForce called, start loading data");
		
		loadData(cb);
	}
	
	
	
	/**
	 * Throws instead of loading, so getData must have succeeded once before this is used.
	 */
	public K getRunningData() {
		if (getCurrentData() == null)
			throw new IllegalStateException("Data do not init yet, you must getData once with Activity");
		
		return getCurrentData();
	}
	
	
}
