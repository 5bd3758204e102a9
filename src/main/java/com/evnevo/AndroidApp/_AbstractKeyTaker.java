package com.evnevo.AndroidApp;

import android.util.Log;

import com.evnevo.Tools.Threading.MapIOThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loader holding, for each key, its own in-flight flag, waiting callbacks, worker thread, loaded
 * data and creation time.
 */
public abstract class _AbstractKeyTaker<D, I> implements _InterfaceFreeableData{
	protected boolean ISDEBUG = _AbstractResourceTaker.ISDEBUG;	

	
	protected Map<I, Boolean> isSetDataCreationTime = new HashMap<I, Boolean>();
	protected Map<I,Boolean> bnCalling = new HashMap<I,Boolean>();
	protected Map<I,Thread> runningThread = new HashMap<I,Thread>();
	protected Map<I,ArrayList<BasicCallBack<D>>> vtCallBack = new HashMap<I,ArrayList<BasicCallBack<D>>>();
	/**
	 * Weak keys: an entry goes once its key is no longer strongly reachable, and getData then
	 * loads it again.
	 */
	private Map<I, D> data = new WeakHashMap<I,D>();
	protected Map<I, Calendar> gcDataCreationTime = new WeakHashMap<I,Calendar>();
	
	protected _AbstractResourceTaker rt = null; 
	
	
	protected _AbstractKeyTaker(
			_AbstractResourceTaker rt){
		this.rt = rt;
	}

	

	
	public void freeMemory() {
		//do nothing, overide if needed
	}

	

	
	public D getCurrentData(I objKey){
		return this.data.get(objKey);
	}
	
	protected void setCurrentData(I objKey, D data){
		this.data.put(objKey, data);
	}
	
	
	public Calendar getDataCreationTime(I objKey){
		return this.gcDataCreationTime.get(objKey);
	}
	
	protected void setDataCreationTime(
			I objKey, Calendar gcDataCreationTime){
		this.isSetDataCreationTime.put(objKey, true);
		this.gcDataCreationTime.put(objKey, gcDataCreationTime);
	}
	
	protected void onError(I objKey, Exception e){
		//do nothing, override if needed
	}


	/** 
	 * Loads the data for the given key; may throw on failure.
	 * @param objKey key of the data to load
	 * @return the loaded data
	 */
	protected abstract D loadingData(I objKey) throws Exception;
	
	protected abstract boolean isExpired(Calendar gcDataCreationTime);
	
	protected abstract String getDataKeyPrefix(I objKey);


	
	protected void loadData(
			I objKey,
			final BasicCallBack<D> cb){
		// While a load for this key is running, the callback only joins the queue and gets that
		// load's result; no second thread starts.
		synchronized(this){
		if(bnCalling.get(objKey)!=null && bnCalling.get(objKey)){
			vtCallBack.get(objKey).add(cb);
		}else{
			bnCalling.put(objKey, true);
			if(vtCallBack.get(objKey)==null){
				vtCallBack.put(objKey, new ArrayList<BasicCallBack<D>>());
			}
			this.vtCallBack.get(objKey).add(cb);
			
			Map mpIn = new HashMap();
			
			this.runningThread.put(objKey, 
					new MapIOThread(mpIn){
				public Map kickOff(Map mpIn){
					try{
						// Reset before loading so a setDataCreationTime call made inside
						// loadingData can be told apart; otherwise the current time is used.
						_AbstractKeyTaker.this.isSetDataCreationTime.put(objKey, 
								false); //make sure we can know whether setDataCreation is called 

						D newData = _AbstractKeyTaker.this.loadingData(objKey);
						
						if(_AbstractKeyTaker.this.isSetDataCreationTime.get(objKey)==null
								|| !_AbstractKeyTaker.this.isSetDataCreationTime.get(objKey)){
							_AbstractKeyTaker.this.setDataCreationTime(objKey, Calendar.getInstance());
						}
						
						// Data is stored before callbacks run, so a callback reading
						// getCurrentData sees the new value.
						_AbstractKeyTaker.this.setCurrentData(objKey, newData);
						_AbstractKeyTaker.this.processCompleted(objKey, newData);
						}catch(Exception e){
						if(_AbstractKeyTaker.this.ISDEBUG){
							Log.e(this.getClass().getName(), "loadData fail",e);
						}
						_AbstractKeyTaker.this.rt.setLastError(e);
						_AbstractKeyTaker.this.onError(objKey, e);
						_AbstractKeyTaker.this.processFail(objKey, e);
					}finally{
						// Runs on success and failure, so the next loadData for this key starts a
						// fresh thread.
						synchronized(_AbstractKeyTaker.this){
							if(_AbstractKeyTaker.this.runningThread.get(objKey)==this){
								_AbstractKeyTaker.this.bnCalling.put(objKey,false);
								_AbstractKeyTaker.this.runningThread.remove(objKey);
							}
						}
					}
					return mpIn;
				}
			});
			this.runningThread.get(objKey).start();
		}
		}
		
	}
	
	/**
	 * Ends the key's load and empties its queue under the lock; the callbacks taken run outside
	 * it, so one that loads the key again queues for the new load.
	 */
	private synchronized ArrayList<BasicCallBack<D>> takeCallBacks(I objKey){
		this.bnCalling.put(objKey,false);
		ArrayList<BasicCallBack<D>> callBacks = new ArrayList<BasicCallBack<D>>(this.vtCallBack.get(objKey));
		this.vtCallBack.get(objKey).clear();
		return callBacks;
	}
	
	/**
	 * Called on the worker thread; a throwing callback is logged and skipped so the rest still
	 * run. The queue is emptied before they run.
	 */
	protected void processFail(I objKey, Exception e){
		for(BasicCallBack<D> i: takeCallBacks(objKey)){
			try{
				i.onFail(e);
			}catch(Exception e2){
				if(ISDEBUG){
					Log.d(this.getClass().getName(), "processFail: failed on calling CallBack", e2);
				}
			}
		}
	}
	
	/**
	 * Called on the worker thread; a throwing callback is logged and skipped so the rest still
	 * run. The queue is emptied before they run.
	 */
	protected void processCompleted(I objKey, D data){
		for(BasicCallBack<D> i: takeCallBacks(objKey)){
			try{
				i.recivedData(data);
			}catch(Exception e2){
				if(ISDEBUG){
					Log.d(this.getClass().getName(), "processCompleted: failed on calling CallBack", e2);
				}
			}
		}
		
		
	}
	
	/**
	 * True when a load started and cb answers later from the worker thread; false when cached data
	 * went to cb before returning.
	 */
	public boolean getData(I objKey, BasicCallBack<D> cb){
		if(this.getCurrentData(objKey)==null){
			if(ISDEBUG){
				Log.d(this.getClass().getName(), "getCurrentData(objKey) == null: true");
			}
			
		}
		if(this.gcDataCreationTime.get(objKey) != null
				&& this.isExpired(this.gcDataCreationTime.get(objKey))){
			if(ISDEBUG){
				Log.d(this.getClass().getName(), "gcDataCreationTime.get(objKey) != null" 
				+" && isExpired(gcDataCreationTime.get(objKey)): true");
			}
			
		}
		boolean isCalled = false;
		// Data with no creation time counts as fresh.
		if(this.getCurrentData(objKey)==null
				|| (this.gcDataCreationTime.get(objKey) != null
				&& this.isExpired(this.gcDataCreationTime.get(objKey)))){
			if(ISDEBUG){
				Log.d(this.getClass().getName(), "getData called, start loading data");
			}
			isCalled = true;
			this.loadData(objKey, cb);
		}else{
			if(ISDEBUG){
				Log.d(this.getClass().getName(), "getData called, using cache");
			}
			cb.recivedData(this.getCurrentData(objKey));
			isCalled = false;
		}
		return isCalled;
	}
	
	/**
	 * Skips the cache check; if a load is running, cb joins it.
	 */
	public void getDataForce(I objKey, BasicCallBack<D> cb){
			if(ISDEBUG){
				Log.d(this.getClass().getName(), "getDataForce called, start loading data");
			}
			this.loadData(objKey, cb);
	}
	
	/**
	 * Throws until some load has stored data for this key.
	 */
	public D getRunningData(I objKey){
		if(this.getCurrentData(objKey)==null){
			throw new IllegalStateException("Data do not init yet," +
					" you must getData once with Activity");
		}
		return this.getCurrentData(objKey);

	}

}
