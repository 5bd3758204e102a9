package com.evnevo.citylineapps;
import android.content.DialogInterface;
import android.util.Log;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.MiscellaneousBean;
import com.evnevo.CityLine2.Beans.ShowAcsScheduleBean;
import com.evnevo.CityLine2.Beans.ShowBean;
import com.evnevo.CityLine2.Beans.ShowEventBean;
import com.evnevo.CityLine2.Beans.ShowEventSupportInfoBean;
import com.evnevo.CityLine2.Beans.ShowGroupBean;
import com.evnevo.CityLine2.Beans.ShowGroupSupportInfoBean;
import com.evnevo.CityLine2.Beans.ShowLocationBean;
import com.evnevo.CityLine2.Beans.ShowPriceBean;
import com.evnevo.CityLine2.CLAPI2Exception;
import com.evnevo.CityLine2.UTSVTransactionUtil;
import com.evnevo.Tools.Threading.MapIOThread;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Loads nine reference data sets and the basket in parallel before the basket screen can be used.
 * It tracks progress per request slot and closes the activity on any failure.
 */
public class BasketActivity extends _Abstract4TabActivity {


	/**
	 * Slot n of both flag arrays belongs to one request: 0 miscellaneous, 1 show groups, 2 events,
	 * 3 shows, 4 prices, 5 locations, 6 ACS schedules, 7 group support info, 8 event support info,
	 * 9 basket. isCalling holds what getData returned and is cleared when that request's data
	 * arrives.
	 */
	private boolean[] isCalling = new boolean[10];
	/**
	 * A slot becomes true when its data arrives and is never reset here. Counting the true slots
	 * gives progress out of 10.
	 */
	private boolean[] isCalled = new boolean[10];
	
	UTSVTransactionUtil currentTranUtil;
	MiscellaneousBean miscBean;

	BeanArrayList<ShowGroupBean>	showGroupList;
	BeanArrayList<ShowEventBean>	showEventList;
	BeanArrayList<ShowBean>			showList;
	BeanArrayList<ShowLocationBean>	showLocationList;
	BeanArrayList<ShowPriceBean>	showPriceList;
	BeanArrayList<ShowAcsScheduleBean>			showAcsScheduleList;
	BeanArrayList<ShowGroupSupportInfoBean>		showGroupSupportInfoList;
	BeanArrayList<ShowEventSupportInfoBean>		showEventSupportInfoList;
	
	
	private boolean initData(){
		// totalApi comes from isCalling.length but is used to scan isCalled, so both arrays must
		// keep the same length. Adding a request means growing both arrays and giving it a free
		// slot.
		final int  totalApi = isCalling.length;
		
		
		// The loading dialog covers all ten requests. Every failure path dismisses it, and the
		// success paths leave it to checkCompleted.
		this.showLoading(getResources().getString(R.string.loading_win_title),
			getResources().getString(R.string.loading_msg_downloadserver), null);

		// getData's result is stored only after getData returns. If the callback runs before that,
		// this assignment replaces the false the callback wrote into isCalling[0].
		isCalling[0]=rat.getEventMiscTaker().getData(new BasicCallBack<MiscellaneousBean>(){

			@Override
			public void recivedData(MiscellaneousBean data) {
				miscBean = data;
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "MiscItem got");

				isCalling[0] = false;
				isCalled[0] = true;
				// The progress count is recomputed from scratch on each arrival. For example,
				// after the misc and show-group callbacks it logs "calledApi: 2/10", and after all
				// nine taker callbacks it logs 9/10 until the basket slot is set.
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				// This is called after every single success, not only the last one. Fields for
				// requests still pending may be null when it runs.
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "MiscItem fail", ex);
				// Defaults to error_unknown, so any exception type not matched below still gets a
				// message.
				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					// Debug builds show the raw exception message in place of the maintenance
					// text. Release builds keep the fixed string.
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}
				// The loading dialog is dismissed before the error appears, so the two dialogs are
				// never shown together from this path.
				dismissLoading();
				// No retry is offered. Cancelling the error dialog finishes the activity, so one
				// failed request ends the whole screen.
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		isCalling[1] = rat.getEventShowGroupTaker().getData(new BasicCallBack<BeanArrayList<ShowGroupBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowGroupBean> data) {
				showGroupList = data;
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowGroupItem got");

				isCalling[1] = false;
				isCalled[1] = true;
				
				Date now = new Date();
				
				// The group list is null-checked before iterating here. Every group's id and name
				// is written to the debug log.
				if(ResourceTaker.ISDEBUG && showGroupList!=null ){
					Iterator<ShowGroupBean> i = showGroupList.iterator();
					while (i.hasNext()) {
						ShowGroupBean sgb = i.next();
						Log.d(getClass().getName(), "ShowGroupBean id: "+sgb.strId+" name: "+sgb.strName_tc);
					}
				}
				
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowGroupItem fail", ex);
				
				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}		
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		isCalling[2] = rat.getEventTaker().getData(new BasicCallBack<BeanArrayList<ShowEventBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowEventBean> data) {
				showEventList = data;
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowEventItem got size: "+showEventList.size());

				isCalling[2] = false;
				isCalled[2] = true;
				
				Date now = new Date();
				
				if(ResourceTaker.ISDEBUG && showEventList!=null ){
					Iterator<ShowEventBean> i = showEventList.iterator();
					while (i.hasNext()) {
						ShowEventBean sgb = i.next();
						Log.d(getClass().getName(), "ShowEventBean id: "+sgb.strId+" oid: "+sgb.strOId+" name: "+sgb.strName_tc);
					}
				}
				
				
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowEventItem fail", ex);
				
				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}		
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		
		isCalling[3] = rat.getEventShowTaker().getData(new BasicCallBack<BeanArrayList<ShowBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowBean> data) {
				showList = data;
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowBean list got");
			
				isCalling[3] = false;
				isCalled[3] = true;
				
				Date now = new Date();
				
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				// This failure is logged under the same tag text as the event request, although it
				// is the show list that failed.
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowEventItem fail", ex);

				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}	
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		
		isCalling[4] = rat.getEventShowPriceTaker().getData(new BasicCallBack<BeanArrayList<ShowPriceBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowPriceBean> data) {
				showPriceList = data;
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowPriceBean got");

				isCalling[4] = false;
				isCalled[4] = true;
				
				Date now = new Date();
				
				
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowPriceBean fail", ex);

				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}		
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		
		isCalling[5] = rat.getEventShowLocationTaker().getData(new BasicCallBack<BeanArrayList<ShowLocationBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowLocationBean> data) {
				showLocationList = data; 
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowLocationBean got size: "+showLocationList.size());

				isCalling[5] = false;
				isCalled[5] = true;
				
				Date now = new Date();
				
				// Only the first location is logged
				if(ResourceTaker.ISDEBUG && showLocationList!=null  ){
					Iterator<ShowLocationBean> i = showLocationList.iterator();
					if (i.hasNext()) {
						ShowLocationBean sgb = i.next();
						Log.d(getClass().getName(), "ShowLocationBean id: "+sgb.strId+" /ShowGroupId: "+sgb.strShowGroupId+" /SeatNature: "+sgb.strSeatNature);
					}
				}
				
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowLocationBean fail", ex);

				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}		
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		
		
		
		
		isCalling[6] = rat.getEventShowAcsScheduleListTaker().getData(new BasicCallBack<BeanArrayList<ShowAcsScheduleBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowAcsScheduleBean> data) {
				showAcsScheduleList = data; 
				// Unlike the other debug lines, the logged size is read directly from the received
				// list.
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowAcsScheduleBean got: "+showAcsScheduleList.size());

				isCalling[6] = false;
				isCalled[6] = true;
				
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowAcsScheduleBean fail", ex);

				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}		
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		
		
		isCalling[7] = rat.getEventShowGroupSupportInfoTaker().getData(new BasicCallBack<BeanArrayList<ShowGroupSupportInfoBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowGroupSupportInfoBean> data) {
				showGroupSupportInfoList = data; 
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowGroupSupportInfoBean got: "+showGroupSupportInfoList.size());

				isCalling[7] = false;
				isCalled[7] = true;
				
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowGroupSupportInfoBean fail", ex);

				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}		
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		
		
		
		isCalling[8] = rat.getEventShowEventSupportInfoTaker().getData(new BasicCallBack<BeanArrayList<ShowEventSupportInfoBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowEventSupportInfoBean> data) {
				showEventSupportInfoList = data;
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowEventSupportInfoBean got: "+showEventSupportInfoList.size());

				isCalling[8] = false;
				isCalled[8] = true;
				
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowEventSupportInfoBean fail", ex);

				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}		
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		
		

		// The basket is fetched on a worker thread; it counts as the last (tenth) call
		MapIOThread t = new MapIOThread(new HashMap()){

			// Only ExcryptException and CLAPI2Exception are handled here. Anything else getBasket
			// throws leaves kickOff and is not turned into an error dialog.
			@Override
			public Map kickOff(Map input) throws Throwable {
				// Without a transaction util there is no basket to fetch, so the generic error is
				// shown and the screen closes.
				if (currentTranUtil != null) {
					try {
						currentTranUtil.getBasket();
						
						// The basket slot is marked only after getBasket returns without throwing.
						// A null currentTranUtil or a caught exception leaves isCalled[9] false.
						isCalled[9] = true;
						// This runs on the MapIOThread, not in a taker callback like the other
						// nine checkCompleted calls, so it can overlap with them.
						checkCompleted();
					} catch (ExcryptException e) {
						dismissLoading();
						// Encryption failures show only the generic message, even in debug builds.
						String strMessage=BasketActivity.this.getResources().getString(R.string.error_unknown);
						
						showError("", strMessage, new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								BasketActivity.this.finish();
							}});						
						
					} catch (CLAPI2Exception e) {
						// Login-related codes from the basket call get their own text, unlike the
						// network errors handled in the taker callbacks.
						dismissLoading();
						
						String strMessage=BasketActivity.this.getResources().getString(R.string.error_unknown);
						// Each listed code selects its own login-related message. Any other code
						// keeps error_unknown.
						if(e.intCode==11004){
							strMessage=BasketActivity.this.getResources().getString(R.string.login_invlidpassword);
						}else if(e.intCode==11003){
							strMessage=BasketActivity.this.getResources().getString(R.string.login_accountlocaked);
						}else if(e.intCode==11002){
							strMessage=BasketActivity.this.getResources().getString(R.string.login_usernotfound);
						}else if(e.intCode==11005){
							strMessage=BasketActivity.this.getResources().getString(R.string.login_creditcardexpired);
						}else if(e.intCode==11006){
							strMessage=BasketActivity.this.getResources().getString(R.string.error_login_missingcreditcard);
						}else if(e.intCode==99991){
							strMessage=BasketActivity.this.getResources().getString(R.string.error_login_systemproblem);
						}
						
						
						// Debug builds append the server message in parentheses after the chosen
						// text, rather than replacing it.
						if(ResourceTaker.ISDEBUG){
							strMessage+="("+e.getMessage()+")";
						}
						
						showError("", strMessage, new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								BasketActivity.this.finish();
							}});							
					}
				} else {
					String strMessage=BasketActivity.this.getResources().getString(R.string.error_unknown);
					
					dismissLoading();
					showError("", strMessage, new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							BasketActivity.this.finish();
						}});	
				}

				// The input map is returned unchanged, and nothing fetched here is put into it.
				return input;
			}
			
		};
		// The thread starts only after all nine getData requests have been issued, so the basket
		// fetch runs alongside them.
		t.start();
		
		// Returns true as soon as all ten requests have been started. Their results arrive later
		// through the callbacks and the worker thread.
		return true;
	}



}
