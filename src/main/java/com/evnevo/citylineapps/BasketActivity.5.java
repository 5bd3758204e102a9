package com.evnevo.citylineapps;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.CLAPI2Exception;
import java.text.DecimalFormat;
import java.util.Timer;

public class BasketActivity
extends _Abstract4TabActivity
{
	LinearLayout llEventList;
	LinearLayout llPreviewTransaction;
	RelativeLayout noDataView;
	TextView noDataTextView;
	ScrollView svEventList;
	
	LinearLayout llTimer;
	TextView txtTimer;
	 
	/**
	 * Two decimals with thousands grouping, for example 1234.5 gives "1,234.50".
	 */
	public final DecimalFormat df = new DecimalFormat("###,###,##0.00");

	
	PreviewTransactionDialog previewDialog=null;
	FinishTransactionDialog finishDialog=null;
	
	@Override
	public void startTimer() {
		// Cancel any earlier timer first so only one countdown runs; onResume can call this again
		// after onStop.
		stopTimer();
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "start Timer.");
	    // A cancelled java.util.Timer can't schedule new tasks, so each start makes a fresh one.
	    ticketingTimer = new Timer();
	    // Every start passes the full 600000 ms (10 minutes) to the task.
	    long temp_timeout = 600000;//10 min
	    eventticketingTimeTask = new EventTicketingTimerTask(
	    		rat,
	    		_Handler,
	    		temp_timeout, 
	    		new _InterfaceEventTicketingTimer(){
					@Override
					public void tick(long lngRemain) {
						// A remaining time of zero or below shows 00:00 rather than negative
						// values; for example 125000 ms gives 2 minutes, 5 seconds, "02:05".
						long minutes = lngRemain>0?lngRemain/1000/60:0;
						long seconds = lngRemain>0?lngRemain/1000%60:0;
						DecimalFormat df = new DecimalFormat("00");

						String remain=df.format(minutes)+":"+df.format(seconds);
						txtTimer.setText(remain);
						
						
					}
					@Override
					public void timerEnd() {
						
						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "timerEnd");

						dismissLoading();
					    stopTimer();
						String strMessage = getResources().getString(R.string.event_login_session_timeout);
 
						showError("", strMessage,
								new DialogInterface.OnCancelListener(){
									@Override
									public void onCancel(DialogInterface arg0) {
										// The clean-up is posted to _Handler, so it runs after
										// this cancel callback returns.
										BasketActivity.this._Handler.post(new Runnable(){
											public void run(){
												rat.logoutUTSVTransaction();
												llEventList.removeAllViews();

												noDataTextView.setText(R.string.no_iteminbasket);
												llTimer.setVisibility(View.GONE);
												svEventList.setVisibility(View.GONE);
												llPreviewTransaction.setVisibility(View.GONE);

												noDataView.setVisibility(View.VISIBLE);
												// Either dialog may be open or never created, so
												// each is null-checked before dismiss.
												if (finishDialog!=null)
												{
													finishDialog.dismiss();
												}
												if(previewDialog!=null)
												{
													previewDialog.dismiss();
												}
												
											}
										});
										
									}
						});
					}
					    			
	    
	    });
	    
	    // The first tick runs at once (delay 0), then one every 1000 ms, so the label updates
	    // within a second of starting.
	    ticketingTimer.scheduleAtFixedRate(eventticketingTimeTask, 0L, 1000L);
	}
	
	@Override
	public void stopTimer() {
		// Both are null-checked because this runs from startTimer and onStop before any timer may
		// exist.
		if(ticketingTimer != null) {
			ticketingTimer.cancel();
		}
		
		if(eventticketingTimeTask != null) {
			eventticketingTimeTask.cancel();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "on KeyBack");
        // Only the first back event counts, not auto-repeats. super.onKeyDown still runs
        // afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
        	Intent intent = new Intent(_self, EventListActivity.class);
			// CLEAR_TOP finishes any activities above an existing EventListActivity in the task
			// instead of stacking a new copy on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onPause");
	
		super.onPause();
	}
	
	@Override
	public void onStop() {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onStop");
		// The countdown stops while the activity isn't visible; onResume restarts it if a
		// transaction still exists.
		stopTimer();
        
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onStart");

		super.onStart();
	}
	
	@Override
	protected void onResume() {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onResume");
		// With no current transaction the basket is shown as empty and the timer row is hidden.
		if(rat.getCurrentUTSVTransactionUtil() != null){
			llTimer.setVisibility(View.VISIBLE);
			startTimer();
		}
		else{
			llTimer.setVisibility(View.GONE);
			noDataTextView.setText(R.string.no_iteminbasket);
			svEventList.setVisibility(View.GONE);
			llEventList.removeAllViews();
			llPreviewTransaction.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);


			if(rat.bnUTSVLoginForLogoutWarning){
				// The flag is cleared before the dialog is shown, so the timeout warning appears
				// once per flag set.
				rat.bnUTSVLoginForLogoutWarning = false;
				String strMessage = getResources().getString(R.string.event_login_session_timeout);
 
				showError("", strMessage,
						new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface arg0) {
								BasketActivity.this._Handler.post(new Runnable(){
									public void run(){
										rat.logoutUTSVTransaction();
										llEventList.removeAllViews();

										noDataTextView.setText(R.string.no_iteminbasket);
										llTimer.setVisibility(View.GONE);
										svEventList.setVisibility(View.GONE);
										llPreviewTransaction.setVisibility(View.GONE);

										noDataView.setVisibility(View.VISIBLE);
										if (finishDialog!=null)
										{
											finishDialog.dismiss();
										}
										if(previewDialog!=null)
										{
											previewDialog.dismiss();
										}
									}
								});
								
							}
					});
								
			}
		}
	
		super.onResume();
	}
	
	
	public void handleException(final String strSubTag,Object ex) {
		String strMessage = getResources().getString(R.string.error_unknown);
		
		// The loading dialog and countdown stop before any error dialog, so no tick or timeout
		// fires over it.
		dismissLoading();

		stopTimer();
		if (ex instanceof CLAPI2Exception) 
		{	
			CLAPI2Exception e = (CLAPI2Exception) ex;
			if (ResourceTaker.ISDEBUG)
				Log.e(getClass().getName(), strSubTag + ": handleException CLAPI2Exception", e);
			
			// session expired codes: clear the basket view in place
			if(e.getErrorCode() == 12091 || 
					e.getErrorCode() == 12591 || 
					e.getErrorCode() == 13091 || 
					e.getErrorCode() == 14091 || 
					e.getErrorCode() == 15091 || 
					e.getErrorCode() == 16091 || 
					e.getErrorCode() == 17091 || 
					e.getErrorCode() == 10091) 
			{
				strMessage = getResources().getString(R.string.error_login_sessionexpired); 
				
				showError("", strMessage,

						new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface arg0) {
								BasketActivity.this._Handler.post(new Runnable(){
									public void run(){
										rat.logoutUTSVTransaction();
										llEventList.removeAllViews();

										noDataTextView.setText(R.string.no_iteminbasket);
										llTimer.setVisibility(View.GONE);
										svEventList.setVisibility(View.GONE);
										llPreviewTransaction.setVisibility(View.GONE);

										noDataView.setVisibility(View.VISIBLE);
									}
								});
								
							}
				});
			}
			else if (e.getErrorCode() == 12009)
			{
				strMessage = getResources().getString(R.string.transaction_holdseat_fail_heldbyother); 

				showError("", strMessage,
						new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface arg0) {
								showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout),null);
								BasketActivity.this._Handler.post(new Runnable(){
									public void run(){
										rat.logoutUTSVTransaction();
										
										llTimer.setVisibility(View.GONE);

										Intent intent = new Intent(_self, EventListActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										finish();
										dismissLoading();
									}
								});
								
							}
				});
			}		
			else{
				showError("", strMessage,
						new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface arg0) {
								showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout),null);
								BasketActivity.this._Handler.post(new Runnable(){
									public void run(){
										rat.logoutUTSVTransaction();
										
										llTimer.setVisibility(View.GONE);

										Intent intent = new Intent(_self, EventListActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										finish();
										dismissLoading();
									}
								});
								
							}
				});
			}
		}
		else if (ex instanceof Exception) {
			Exception e = (Exception) ex;
			if (ResourceTaker.ISDEBUG)
				Log.e(getClass().getName(), strSubTag + ": handleException Exception", e);
			
			// Plain exceptions get the generic unknown-error message set at the top.
			showError("", strMessage,
					new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface arg0) {
							showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout),null);
							BasketActivity.this._Handler.post(new Runnable(){
								public void run(){
									rat.logoutUTSVTransaction();
									
									llTimer.setVisibility(View.GONE);

									Intent intent = new Intent(_self, EventListActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
									dismissLoading();
								}
							});
							
						}
			});
		}
		else
		{
			// Objects that aren't Exceptions are only logged through toString and get the same
			// generic message.
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), strSubTag + ": handleException Unknow: " + ex.toString());
			
			showError("", strMessage,
					new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface arg0) {
							showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout),null);
							BasketActivity.this._Handler.post(new Runnable(){
								public void run(){
									rat.logoutUTSVTransaction();

									llTimer.setVisibility(View.GONE);

									Intent intent = new Intent(_self, EventListActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
									dismissLoading();
								}
							});
							
						}
			});
		}
	}
	
	 
	/**
	 * Full-screen dialog. Back from it logs out the transaction and returns to the event list.
	 */
	public class FinishTransactionDialog extends Dialog{
	    LinearLayout btnConfirm;
	    LinearLayout  llMain;
	    ScrollView  svMain;
	    ProgressBar loadingView;
	    
	    ProgressBar progressBar;
	    

	    public FinishTransactionDialog(Context context) {
	        super(context, android.R.style.Theme_Light);
	        // Colour 0 is fully transparent, so the theme's window background doesn't show.
	        getWindow().setBackgroundDrawable(new ColorDrawable(0));
	    }
	 
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	        	showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout),null);
	        	BasketActivity.this._Handler.post(new Runnable(){
					public void run(){
						rat.logoutUTSVTransaction();
						Intent intent = new Intent(_self, EventListActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
	        			FinishTransactionDialog.this.dismiss();
	        			dismissLoading();
					}
				});

		    	// Back is consumed here: false is returned without the default dismiss. The posted
		    	// runnable closes the dialog and the activity itself.
		    	return false;
			}else{
				return super.onKeyDown(keyCode, event);
			}
	    }
	}
}
