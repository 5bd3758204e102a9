/*
 * Counts down the current UTSV transaction from ResourceTaker. Each scheduled run posts a check to
 * handler. The check passes the remaining milliseconds to tick. Once the time reaches zero, the
 * transaction util is null, or the check throws, it calls timerEnd and clears
 * rat.bnUTSVLoginForLogoutWarning. bnFinished makes that ending happen at most once per task.
 */
package com.evnevo.citylineapps;

import android.os.Handler;
import android.util.Log;

import java.util.Date;
import java.util.TimerTask;

public class EventTicketingTimerTask extends TimerTask {
	protected long lngTimeout = 0;
	protected long INTERVAL = 1000;
	_InterfaceEventTicketingTimer interfaceTimer = null;
	/**
	 * Once true, every later run does nothing.
	 */
	private boolean bnFinished = false;
	private boolean bnShowWarning = false;
	
	ResourceTaker rat;
	Handler handler;
  public EventTicketingTimerTask(ResourceTaker rat, long timeout){
    this.rat=rat;
		this.lngTimeout=timeout;
  }
  public EventTicketingTimerTask(ResourceTaker rat, Handler handler, long timeout){
    this.rat=rat;
    this.handler=handler;
		this.lngTimeout=timeout;
  }
  public EventTicketingTimerTask(ResourceTaker rat, Handler handler, long timeout, _InterfaceEventTicketingTimer interfaceTimer){
    this.rat=rat;
    this.handler=handler;
		this.lngTimeout=timeout;
		this.interfaceTimer=interfaceTimer;
  }

	@Override
  public void run(){
    // The check runs on handler's thread rather than the Timer thread, so run needs a handler from
    // one of the constructors that take it.
    handler.post( new Runnable() {
      public void run() {
      	Date p = new Date();
      	try{
      		if ((rat.getCurrentUTSVTransactionUtil()!=null)&&(!bnFinished)){
          	long lngRN = rat.getCurrentUTSVTransactionUtil().getLoginDateTime().getTime().getTime();
	      		long lngDiff = rat.getUTSVTransactionRemainTime();
	      		
          	if (lngDiff > 0){
	      			long diffSeconds = lngDiff / 1000 % 60;
						}
						
						boolean isDebug = ResourceTaker.ISDEBUG;
          	// A remaining time of 5000 calls tick(5000); negative values are not passed on.
          	if((lngDiff>=0)&&(interfaceTimer!=null))
          		interfaceTimer.tick(lngDiff);
          	//if expired
          	if((lngDiff==0)&&(!bnFinished)){
          		bnFinished=true;
						if(ResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(),"call timerEnd");
          		if(interfaceTimer!=null)
          			interfaceTimer.timerEnd();
          		rat.bnUTSVLoginForLogoutWarning=false;
          	}
      		}else{
      			if(!bnFinished){
      				bnFinished=true;
							if(ResourceTaker.ISDEBUG)
								Log.d(this.getClass().getName(),"call timerEnd (rat.getCurrentUTSVTransactionUtil()==null)");
      				if(interfaceTimer!=null)
      					interfaceTimer.timerEnd();
      				rat.bnUTSVLoginForLogoutWarning=false;
      			}
      		}        		
      	}catch(Exception ex){
      		if(!bnFinished){
      			bnFinished=true;
						if(ResourceTaker.ISDEBUG)
							Log.e(this.getClass().getName(),"Exception in timertask.", ex);
      			if(interfaceTimer!=null)
      				interfaceTimer.timerEnd();
      			rat.bnUTSVLoginForLogoutWarning=false;
      		}
      	}
      }
    });
  }
  
  /**
   * Lets a listener be attached after construction; with none set, ticks and the end are not
   * reported.
   */
  public void setInterfaceEventTicketingTimer(_InterfaceEventTicketingTimer interfaceTimer){
  	this.interfaceTimer=interfaceTimer;
  }
}
