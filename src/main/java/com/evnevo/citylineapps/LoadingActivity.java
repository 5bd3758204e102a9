/*
 * Splash screen that holds the user until five startup tasks finish, then routes to MainActivity
 * or an update prompt. initData starts a four-second delay thread and four data loads through rat.
 * Each completion marks its slot in isCalled and calls checkComplete, which moves on once all five
 * slots are set. Failures of the ad-source and version loads still mark their slots. Misc and
 * show-group failures leave their slots unset and show an error dialog whose cancel finishes the
 * activity. checkComplete is synchronized and guarded by isDone, so whichever thread finishes last
 * acts once.
 */
package com.evnevo.citylineapps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.privevan.ad.AmazeAd;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.ShowGroupList;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine.CLServerErrorException;
import com.evnevo.citylineapps.beans.VersionBean;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;

public class LoadingActivity extends _AbstractActivity{
	public static final String PAGENAME="LOADING";
	/**
	 * Slots 0 to 4 are, in order, the delay thread, misc data, today's show groups, ad source and
	 * version check.
	 */
	private boolean[] isCalling = new boolean[5];
	private boolean[] isCalled = new boolean[5];
	
	/**
	 * Set only by a successful version check. While it is null, checkComplete skips the update
	 * test.
	 */
	public VersionBean versionBean = null;
	private boolean isDone = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A failing AmazeAd.destroy is caught and only logged in debug builds, and loading
		// continues.
		try{AmazeAd.destroy();}catch(Exception ex){if(ResourceTaker.ISDEBUG){Log.d(this.getClass().getName(), "AmazeAd.destroy error", ex);}}
		
		setContentView(R.layout.loading);
		
		if(ResourceTaker.ISDEBUG){Log.d(this.getClass().getName(), "Setting Language: "+rat.getCurrentLang());}
		// Reapplies the current language and stores it as the default before any data is
		// requested.
		rat.setCurrentLang(rat.getCurrentLang());
		rat.saveCurrentLanguageAsDefault();
		
		initData();
		rat.getLogTool().logItem("section","appstart");
	}
	
	protected boolean initData(){
		// The sleeping thread sets a minimum display time: even if every load returns at once,
		// checkComplete cannot pass before about four seconds.
		isCalling[0] = true;
		new Thread(){
			public void run(){
				try {
					// An interrupt only cuts the wait short, and the slot is still marked done.
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				isCalling[0] = false;
				isCalled[0] = true;
				checkComplete();
			}
		}.start();
		
		// isCalling takes whatever getData returns and is cleared in the callbacks. checkComplete
		// reads only isCalled.
		isCalling[1] = rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>(){
			public void recivedData(MiscellaneousBean data){
				if(_AbstractResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "MiscItem got");
				isCalling[1] = false;
				isCalled[1] = true;
				checkComplete();
			}
			
			// A failure here never sets isCalled[1], so checkComplete cannot go on. The way out is
			// the error dialog's cancel, which finishes the activity.
			public void onFail(Exception ex){
				Boolean bnOutdateVersion = false;
				
				if(_AbstractResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "MiscItem fail", ex);
				String strMessage = getResources().getString(R.string.error_unknown);
				
				// HttpHostConnectException is a ConnectException and therefore a SocketException.
				// It has to be tested before the SocketException branch, or it would show the
				// timeout text.
				if(ex instanceof SocketTimeoutException)strMessage = getResources().getString(R.string.error_network_timeout);
				else if(ex instanceof UnknownHostException)strMessage = getResources().getString(R.string.error_no_network);
				else if(ex instanceof HttpHostConnectException)strMessage = getResources().getString(R.string.error_server_maintain);
				else if(ex instanceof SocketException)strMessage = getResources().getString(R.string.error_network_timeout);
				else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					int intErrorCode = ((CLAPIException) ex).getErrorCode();
					// In debug builds the raw exception message replaces the maintenance text,
					// except that error code 2 still shows the date-time text.
					if(ResourceTaker.ISDEBUG)strMessage = ex.getMessage();
					if(intErrorCode == 2){
						strMessage = getResources().getString(R.string.error_datetime_incorrect);
						bnOutdateVersion = false;
					}
				}
				
				if(!bnOutdateVersion)showError("",strMessage,
					new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog){
							finish();
						}
					});
				else {
					showError("",strMessage,
					new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog){
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.evnevo.citylineapps"));
							startActivity(intent);
							rat.getLogTool().logItem("section","swupdate");
						}
					});
				}
			}
			
		});
		
		isCalling[2] = rat.getShowGroupTakerToday().getData(new BasicCallBack<ShowGroupList>(){
			public void recivedData(ShowGroupList data){
				if(_AbstractResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "ShowGroupItem got");
				isCalling[2] = false;
				isCalled[2] = true;
				checkComplete();
			}
			
			// Mirrors the misc handler, except that CLServerErrorException also maps to the
			// maintenance text. isCalled[2] stays false on failure, so startup stops at the
			// dialog.
			public void onFail(Exception ex){
				if(_AbstractResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "ShowGroupItem fail", ex);
				String strMessage = getResources().getString(R.string.error_unknown);
				Boolean bnOutdateVersion = false;
				
				if(ex instanceof SocketTimeoutException)strMessage = getResources().getString(R.string.error_network_timeout);
				else if(ex instanceof UnknownHostException)strMessage = getResources().getString(R.string.error_no_network);
				else if(ex instanceof HttpHostConnectException)strMessage = getResources().getString(R.string.error_server_maintain);
				else if(ex instanceof SocketException)strMessage = getResources().getString(R.string.error_network_timeout);
				else if(ex instanceof CLServerErrorException)strMessage=getResources().getString(R.string.error_server_maintain);
				else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					int intErrorCode = ((CLAPIException) ex).getErrorCode();
					if(ResourceTaker.ISDEBUG)strMessage = ex.getMessage();
					if(intErrorCode == 2){
						strMessage = getResources().getString(R.string.error_datetime_incorrect);
						bnOutdateVersion = false;
					}
				}
				
				if(!bnOutdateVersion){
					showError("",strMessage,
					new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog){
							finish();
						}
					});
				} else {
					showError("",strMessage,
					new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog){
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.evnevo.citylineapps"));
							intent.putExtra("EXFRA_FROM", PAGENAME);
							startActivity(intent);
							rat.getLogTool().logItem("section","swupdate");
							finish();
						}
					});
				}
			}
		});
		
		// Success and failure both mark slot 3 done, so startup goes on whether or not the ad
		// source loads.
		isCalling[3] = rat.getADSourceTaker2().getData(new BasicCallBack<Map<String, String>>(){
			public void recivedData(Map<String, String> data){
				isCalling[3] = false;
				isCalled[3] = true;
				checkComplete();
			}
			
			public void onFail(Exception ex){
				isCalling[3] = false;
				isCalled[3] = true;
				checkComplete();
			}
		});
		
		isCalling[4] = rat.getVersionCheckTaker().getData(new BasicCallBack<VersionBean>(){
			public void recivedData(VersionBean data){
				if(_AbstractResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "VersionBean got");
				
				versionBean = data;
				
				isCalling[4] = false;
				isCalled[4] = true;
				checkComplete();
			}
			
			// A failed version check only marks the slot, so versionBean stays null and the update
			// test is skipped.
			public void onFail(Exception ex){
				if(_AbstractResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "VersionBean fail", ex);
				
				isCalling[4] = false;
				isCalled[4] = true;
				checkComplete();
			}
		});
		return true;
	}
	
	public synchronized void checkComplete(){
		// All five slots must be true. isDone makes a second finisher arriving after the first do
		// nothing.
		if(!isDone && isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && isCalled[4]){
			isDone = true;
			if(versionBean != null){
				// Stays -1 if the package lookup fails, so any server version code of 0 or more
				// then asks for an update. For example, server 57 against installed 55 shows the
				// prompt, while 55 against 55 goes straight to MainActivity.
				int intCurrentVersionCode = -1;
				try {
					intCurrentVersionCode = _self.getPackageManager().getPackageInfo(_self.getPackageName(), 0 ).versionCode;
				} catch (PackageManager.NameNotFoundException e) {}
				
				if(versionBean.intVersionCode > intCurrentVersionCode){
					// checkComplete may run on the delay thread, so the dialog is built inside a
					// Runnable posted to _Handler.
					_Handler.post(new Runnable(){
						public void run(){
							final String strUpdateUrl = versionBean.strUrl;
							final String strMessage = getResources().getString(R.string.error_updaterequired);
							final String strConfirm = getResources().getString(R.string.confirm);
							final String strCancel = getResources().getString(R.string.cancel);
							
							AlertDialog.Builder dialog = new AlertDialog.Builder(_self);
							dialog.setMessage(strMessage);
							// The dialog is not cancelable, so the user must pick a button.
							// Confirm opens the server's URL and finishes. Cancel goes on to
							// MainActivity, so the update is not forced.
							dialog.setCancelable(false);
							dialog.setPositiveButton(strConfirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUpdateUrl));
									intent.putExtra("EXFRA_FROM", PAGENAME);
									startActivity(intent);
									rat.getLogTool().logItem("section","swupdate");
									finish();
								}
							});
							dialog.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									gotoMainActivity();
								}
							});
							dismissLoading();
							dialog.show();
						}
					});
				} else gotoMainActivity();
			} else gotoMainActivity();
		}
	}
	
	/**
	 * Tags the intent with this page's name under EXFRA_FROM and finishes, so back from
	 * MainActivity does not return to the splash screen.
	 */
	public void gotoMainActivity(){
		Intent intent = new Intent(this,MainActivity.class);
		intent.putExtra("EXFRA_FROM", PAGENAME);
		startActivity(intent);
		finish();
	}
}
