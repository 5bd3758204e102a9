/*
 * Base activity on the Maps MapActivity. It obtains the ResourceTaker and gives subclasses loading
 * and error dialogs plus optional runtime logging. Dialog requests are runnables posted to
 * _Handler, and the lifecycle callbacks track visibility in bnIsShowing, so a loading dialog
 * requested while the activity is hidden appears on resume. When a subclass sets bnRuntimeLogging,
 * a timer runs while the activity is visible and logs a runtime item about once every 90 seconds
 * on average.
 */
package com.evnevo.citylineapps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.AndroidApp.AD.ADView;

import java.util.Timer;
import java.util.TimerTask;

public abstract class _AbstractActivity extends MapActivity {
	
	/**
	 * Set at the start of onCreate and used as the Context for dialog builders.
	 */
	public _AbstractActivity _self=null;
	public ResourceTaker rat=null;
	public Resources rs=null;
	
	/**
	 * Created with the activity; every dialog request is posted here.
	 */
	final Handler _Handler = new Handler();
	protected ProgressDialog topPd=null;
	/**
	 * bnOnLoading stays true from a loading request until its dismissal runs. bnIsShowing is true
	 * from start or resume until pause or stop.
	 */
	private boolean bnOnLoading=false;
	private boolean bnIsShowing=false;
	
	/**
	 * Off unless a subclass sets it before onStart. bnRuntimeLoggingRunning keeps onStart and
	 * onResume, which both run, from scheduling a second timer.
	 */
	protected boolean bnRuntimeLogging=false;
	protected boolean bnRuntimeLoggingRunning=false;
	/**
	 * Logging interval and timer tick (intRunningPeriod), both in milliseconds.
	 */
	protected static final long RUNTIMELOGGING_TIMING=90000;
	
	protected static final long intRunningPeriod=60000;
	protected long intTimeStarted=0;
	protected long intTimeLastIndexed=0;
	protected long intTotalTime=0;
	protected Timer runtimeTimer= new Timer();
	protected TimerTask runtimeTimeTask= new RuntimeTimerTask();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		_self=this;
		super.onCreate(savedInstanceState);
		
		// rs and the ResourceTaker both receive the Resources current at creation, but
		// onConfigurationChanged refreshes only the ResourceTaker's copy.
		rat=ResourceTaker.getInstance(this);
		rs=_self.getResources();
		rat.updateResources(getResources());
		
	}
	
	@Override
	protected void onStart()  {
		super.onStart();
		bnIsShowing=true;
		// The screen's banner rotates the app's ad list when its source is MTELAD.
		if (findViewById(R.id.adView) instanceof ADView)
		{
			((ADView) findViewById(R.id.adView)).setADTaker(rat.getADTaker());
		}
		if (bnRuntimeLogging)
		{
			if (!bnRuntimeLoggingRunning)
			{
				bnRuntimeLoggingRunning=true;
				intTimeStarted=System.currentTimeMillis();
				// A cancelled Timer cannot schedule again, so each start makes a new Timer and
				// task. The first tick runs at once, then one every 60 s.
				runtimeTimer= new Timer();
				runtimeTimeTask= new RuntimeTimerTask();
				runtimeTimer.schedule(runtimeTimeTask, 0, intRunningPeriod);
			}
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		bnIsShowing=true;
		
		if (bnRuntimeLogging)
		{
			if (!bnRuntimeLoggingRunning)
			{
				bnRuntimeLoggingRunning=true;
				intTimeStarted=System.currentTimeMillis();
				runtimeTimer= new Timer();
				runtimeTimeTask= new RuntimeTimerTask();
				runtimeTimer.schedule(runtimeTimeTask, 0, intRunningPeriod);
			}
		}
		
		// A loading request made while the activity was not showing only set bnOnLoading, so the
		// dialog is shown here once the activity resumes.
		if (bnOnLoading)
		{
			if (topPd!=null)
			{
				if (!topPd.isShowing())
				{
					try
					{
						topPd.show();
					}
					catch (Exception e)
					{
						if (_AbstractResourceTaker.ISDEBUG) { Log.d(this.getClass().getName(), "Error on resuming dialog", e); }
					}
				}
			}
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		bnIsShowing=false;
		
		if (bnRuntimeLogging)
		{
			if (bnRuntimeLoggingRunning)
			{
				bnRuntimeLoggingRunning=false;
				runtimeTimeTask.cancel();
				runtimeTimer.cancel();
			}
		}
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		bnIsShowing=false;
		
		// Because this is posted, the dismissal runs after any loading request already queued.
		dismissLoading();
		
		if (bnRuntimeLogging)
		{
			if (bnRuntimeLoggingRunning)
			{
				bnRuntimeLoggingRunning=false;
				runtimeTimeTask.cancel();
				runtimeTimer.cancel();
			}
		}
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		rat.updateResources(getResources());
	}

	/**
	 * The dialog work runs on _Handler's thread whichever thread calls this. A null listener makes
	 * the dialog non-cancelable.
	 */
	public void showLoading(String strTitle, String strDesc, OnCancelListener ocl)
	{
		_Handler.post(new _LoadingDialog(strTitle, strDesc, ocl));
	}
	
	public void dismissLoading()
	{
		_Handler.post(new _LoadingDialogStopper());
	}
	
	/**
	 * False when no dialog exists, including after a dismissal has set topPd to null.
	 */
	public boolean isLoading()
	{
		return (topPd!=null)?topPd.isShowing():false;
	}
	
	public void showError(String strTitle, String strDesc)
	{
		showError(strTitle, strDesc, null);
	}
	
	public void showError(String strTitle, String strDesc, OnCancelListener ocl)
	{
		_Handler.post(new _ErrorDialog(strTitle, strDesc, ocl));
	}
	
	/**
	 * bnDisplayed only blocks re-entry while run is executing. The finally block resets it, so the
	 * same instance shows its dialog again if posted twice.
	 */
	protected class  _ErrorDialog implements Runnable {
		OnCancelListener ocl=null;
		boolean bnDisplayed=false;
		String strTitle; String strDesc;
		
		protected _ErrorDialog (String strTitle, String strDesc)
		{
			this.strTitle=strTitle;
			this.strDesc=strDesc;
		}

		protected _ErrorDialog (String strTitle, String strDesc, OnCancelListener ocl)
		{
			this.strTitle=strTitle;
			this.strDesc=strDesc;
			this.ocl=ocl;
		}
		
		public void setOnCancelListener(OnCancelListener ocl)
		{
			this.ocl=ocl;
		}

		public void run() {
			if (!bnDisplayed)
			{
				bnDisplayed=true;
				try
				{
					AlertDialog.Builder alertBldr=new  AlertDialog.Builder(_self);
					alertBldr.setMessage(strDesc); 
					alertBldr.setTitle(strTitle);
					alertBldr.setNeutralButton
					(getResources().getString(R.string.confirm), 
						new DialogInterface.OnClickListener() {
		                	public void onClick(DialogInterface arg0, int arg1) {
		                		// The confirm button also calls the cancel listener, so ocl runs
		                		// whether the user confirms or backs out.
		                		if (ocl!=null) { ocl.onCancel(arg0); }
		            			arg0.dismiss();
		                	}  
		            	}  
		            );
					
					if (ocl!=null)	{ alertBldr.setOnCancelListener(ocl); }
					
		            // Exceptions from show() are caught, and in that case the dialog is dropped
		            // without any error.
		            try
		            {
						alertBldr.show();
		            }
		            catch (Exception e)
		            {
		            	
		            }
				}
				finally
				{
					bnDisplayed=false;
				}
			}
		}
	}


	protected class  _LoadingDialog implements Runnable {
		OnCancelListener ocl=null;
		String strTitle; String strDesc;
		
		protected _LoadingDialog(String strTitle, String strDesc) {
			this.strTitle=strTitle;
			this.strDesc=strDesc;
		}

		protected _LoadingDialog(String strTitle, String strDesc, OnCancelListener ocl) {
			this.strTitle=strTitle;
			this.strDesc=strDesc;
			this.ocl=ocl;
		}
		
		public void setOnCancelListener(OnCancelListener ocl) {
			this.ocl=ocl;
		}

		public void run() {
        	// The ProgressDialog is reused while it exists, and a new one is made once a dismissal
        	// has nulled topPd. The new title and message replace any earlier ones.
        	if (topPd == null) {
        		topPd = new ProgressDialog(_AbstractActivity.this);
        	}
    		
        	topPd.setTitle(strTitle);
        	topPd.setMessage(strDesc);
	        topPd.setIndeterminate(true);
	        
	        if (ocl==null)	{
	        	topPd.setCancelable(false);
	        }
	        else {
	        	topPd.setCancelable(true);
	        	topPd.setOnCancelListener(ocl);
	        }
	        
	        if (!topPd.isShowing()) {
	        	// The dialog is not shown while the activity is hidden, but bnOnLoading is still
	        	// set below so that onResume shows it.
	        	if (bnIsShowing) {
		        	if (_AbstractResourceTaker.ISDEBUG) { Log.d(this.getClass().getName(), "Loading Dialog showing"); }
		        	topPd.show();
	        	}
        	}
	        else {
	        	if (_AbstractResourceTaker.ISDEBUG) {
	        		Log.d(this.getClass().getName(), "Loading Dialog already show");
	        	}
	        }
	        bnOnLoading=true;
		}
	}
	

	protected class  _LoadingDialogStopper implements Runnable {
		public void run() {
			if (topPd!=null)
			{
				if (_AbstractResourceTaker.ISDEBUG) { Log.d(this.getClass().getName(), "Dismissing Loading Dialog"); }
				try
				{
					topPd.dismiss();
				}
				catch (Exception e)
				{
					if (_AbstractResourceTaker.ISDEBUG) {
						 Log.d(this.getClass().getName(), "Error while Loading Dialog", e);
					}
				}
				// Clearing topPd makes the next showLoading build a fresh dialog. If topPd is
				// already null, nothing changes.
				topPd=null;
				bnOnLoading=false;
			}
		}
	}
	
	
	/**
	 * MapActivity requires this method; these screens report that no route is displayed.
	 */
	protected boolean isRouteDisplayed()	{
		return false;
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	protected void resetImageResource(int intRID, int intImageID) {
		//reset image
		((ImageView) findViewById(intRID)).setImageDrawable(null);
		((ImageView) findViewById(intRID)).setImageResource(intImageID);
	}
	
	protected void resetBackgroundResource(int intRID, int intBackgroundID) {
		//reset background
		findViewById(intRID).setBackgroundDrawable(null);
		findViewById(intRID).setBackgroundResource(intBackgroundID);
	}
	
	protected void resetTextResource(int intRID, int intTextID) {
		String strTxt=getResources().getString(intTextID);
		((TextView)findViewById(intRID)).setText(strTxt);
	}
	
	/**
	 * Ticks every 60 s but logs only when more than 90 s have passed since intTimeLastIndexed. The
	 * first tick logs and sets the mark to the start S, and later logs add 90 s. With the strict
	 * comparison, ticks at S+120 s, S+240 s and S+300 s log, while S+60 s and S+180 s do not.
	 * After a restart, a mark older than the new start jumps to it on the next log.
	 */
	private class RuntimeTimerTask extends TimerTask {
		@Override
		public void run() {
			long intCurrentTime=System.currentTimeMillis();
			// log a runtime item once per logging interval
			if (intCurrentTime>intTimeLastIndexed+RUNTIMELOGGING_TIMING)
			{
				rat.getLogTool().logItem("runtime", "3");
				
				if (intTimeLastIndexed<intTimeStarted)	{ intTimeLastIndexed=intTimeStarted; }
				else { intTimeLastIndexed+=RUNTIMELOGGING_TIMING; }
			}
		}
	    
	}
}
