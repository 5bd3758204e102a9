/*
 * Adds navigation for a four-tab bar to an activity that can hold an event ticketing transaction.
 * Once the layout is set, each tab image found in it gets a click handler that starts the matching
 * screen with FLAG_ACTIVITY_CLEAR_TOP. A subclass calls one of the highlight methods to mark its
 * own tab, and that value in intTab decides whether a click does anything and whether this
 * activity is finished afterwards. When the user leaves the event tab while rat reports an open
 * transaction, the handler asks for confirmation first. On yes it shows a loading dialog, stops
 * the ticketing timer and logs the transaction out before navigating.
 */
package com.evnevo.citylineapps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evnevo.Tools.Threading.MapIOThread;

import java.util.HashMap;
import java.util.Map;

public class  _Abstract4TabActivity extends _AbstractUTSVActivity {
	

	/**
	 * Tab ids compared with intTab; the layout's tab1 to tab4 map to movie, cinema, event and
	 * option in that order.
	 */
	static final int MOVIE_TABID=1;
	static final int CINEMA_TABID=2;
	static final int EVENT_TABID=3;
	static final int OPTION_TABID=4;
	/**
	 * Current tab id. It is 0 until a highlight method runs, and 0 matches no tab, so before then
	 * every tab found in the layout navigates on click.
	 */
	int intTab=0;
	
	/**
	 * The parent is called first so the layout is inflated before the tab views are looked up. A
	 * tab id missing from the layout is skipped, and that view gets no handler.
	 */
	public void setContentView (int layoutResID)
	{
		super.setContentView(layoutResID);
        

		ImageView tab1Icon = (ImageView) super.findViewById(R.id.tab1);
		if (tab1Icon != null)
		{
			tab1Icon.setOnClickListener
			(
				new View.OnClickListener() {
	    	        public void onClick(View v) {
	    	        	// A click on the tab already marked current does nothing.
	    	        	final int intThisTabId=MOVIE_TABID;
	    	        	if (getCurrentTab()!=intThisTabId)
	    	        	{
	    	        		// leaving an open event ticketing transaction needs confirmation and a logout
	    	        		if (getCurrentTab()==_Abstract4TabActivity.EVENT_TABID && rat.getCurrentUTSVTransactionUtil()!=null)
	    	        		{
	    	        			// The confirmation dialog is built and shown from a runnable
	    	        			// posted to _Handler, so it runs on that handler's thread
	    	        			// whichever thread handled the click.
	    	        			_Handler.post(new Runnable()  {
	    	        				@Override
	    	        				public void run() {
	    	        					AlertDialog.Builder builder = new AlertDialog.Builder(_self);
	    	                    	 	builder.setMessage(R.string.event_leaveeventticketing_warning);
	    	                    	    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    	                    	        public void onClick(DialogInterface arg0, int arg1) {
	    	                    	        	// showLoading only posts a runnable, and the handler
	    	                    	        	// runs posts in order, so the loading dialog is set
	    	                    	        	// up before the logout work posted next begins.
	    	                    	        	showLoading(
	    	                    	        			getResources().getString(R.string.loading_win_title),
	    	                    	        			getResources().getString(R.string.loading_msg_logout),
	    	                    	        			null
	    	                    	        	);
	    	                    	        	_Handler.post(new Runnable(){
	    	                    	            	public void run() {
	    	                    	            		// kickOff holds the logout sequence and returns the
	    	                    	            		// map it is given unchanged.
	    	                    	            		MapIOThread t = new MapIOThread(new HashMap())	{
	    	                    	            			@SuppressWarnings("unchecked")
	    	                    	            			public Map kickOff(Map mpIO) throws Throwable
	    	                    	            			{
	    	                    	            				// The ticketing timer and its task are cancelled
	    	                    	            				// (see _AbstractUTSVActivity) before the transaction
	    	                    	            				// is logged out.
	    	                    	            				stopTimer();
	    	                    	            				rat.logoutUTSVTransaction();
	    	                    	    	    	        	// With CLEAR_TOP, activities above an existing
	    	                    	    	    	        	// MainActivity in the task are closed, so repeated
	    	                    	    	    	        	// tab switches do not pile up screens in the back
	    	                    	    	    	        	// stack.
	    	                    	    	    	        	Intent target=new Intent(_Abstract4TabActivity.this, MainActivity.class);
	    	                    	    	    	            target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	                    	    	            		startActivity(target);
	    	                    	    	            		// dismissLoading only posts to _Handler, so the
	    	                    	    	            		// dialog is closed on the handler's thread even when
	    	                    	    	            		// this code runs elsewhere.
	    	                    	    	            		dismissLoading();
	    	                    	    	            		
	    	                    	    	            		// The activity marked as the movie tab is kept
	    	                    	    	            		// alive; an activity marked as any other tab, or as
	    	                    	    	            		// none, is finished after launching the target.
	    	                    	    	            		if (getCurrentTab()!=MOVIE_TABID)
	    	                    	    	                 		{
	    	                    	    	                   			finish();
	    	                    	    	                 		}
	    	                    	            				return mpIO;
	    	                    	            			}
	    	                    	            		};
	    	                    	            		t.start();
	    	                    	                }
	    	                    	            });                	                                    }
	    	                    	    });
	    	                    	    // Choosing no just closes the dialog, which leaves the
	    	                    	    // user on the event tab with the transaction still open.
	    	                    	    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	    	                    	        public void onClick(DialogInterface dialog, int which) {
	    	                    	        }
	    	                    	    });
	    	                    	    builder.show();

	    	                    	} 
	    	        			});
	    	        		}
	    	        		else
	    	        		{
		    	        		// Either this is not the event tab or no transaction is open, so
		    	        		// it navigates at once without a logout.
		    	        		Intent target=new Intent(_Abstract4TabActivity.this, MainActivity.class);
		    	        		target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		            startActivity(target);
		    		            
		    		            if (getCurrentTab()!=MOVIE_TABID)
		    		            {
		    		            	finish();
		    		            }
	    	        		}
	    	        	}
	    	        }
	    		}
	    	);
		}
		
		ImageView tab2Icon = (ImageView) super.findViewById(R.id.tab2);
		if (tab2Icon != null)
		{
			tab2Icon.setOnClickListener
			(
				new View.OnClickListener() {
	    	        public void onClick(View v) {
	    	        	// Same flow as the movie tab, with CinemaListActivity as the target.
	    	        	final int intThisTabId=CINEMA_TABID;
	    	        	if (getCurrentTab()!=intThisTabId)
	    	        	{
	    	        		if (getCurrentTab()==_Abstract4TabActivity.EVENT_TABID && rat.getCurrentUTSVTransactionUtil()!=null)
	    	        		{
	    	        			_Handler.post(new Runnable()  {
	    	        				@Override
	    	        				public void run() {
	    	        					AlertDialog.Builder builder = new AlertDialog.Builder(_self);
	    	                    	 	builder.setMessage(R.string.event_leaveeventticketing_warning);
	    	                    	    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    	                    	        public void onClick(DialogInterface arg0, int arg1) {
	    	                    	        	showLoading(
	    	                    	        			getResources().getString(R.string.loading_win_title),
	    	                    	        			getResources().getString(R.string.loading_msg_logout),
	    	                    	        			null
	    	                    	        	);
	    	                    	        	_Handler.post(new Runnable(){
	    	                    	            	public void run() {
	    	                    	            		MapIOThread t = new MapIOThread(new HashMap())	{
	    	                    	            			@SuppressWarnings("unchecked")
	    	                    	            			public Map kickOff(Map mpIO) throws Throwable
	    	                    	            			{
	    	                    	            				stopTimer();
	    	                    	            				rat.logoutUTSVTransaction();
	    	                    	    	    	        	Intent target=new Intent(_Abstract4TabActivity.this, CinemaListActivity.class);
	    	                    	    	    	            target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	                    	    	            		startActivity(target);
	    	                    	    	            		dismissLoading();
	    	                    	    	            		
	    	                    	    	            		if (getCurrentTab()!=MOVIE_TABID)
	    	                    	    	                 		{
	    	                    	    	                   			finish();
	    	                    	    	                 		}
	    	                    	            				return mpIO;
	    	                    	            			}
	    	                    	            		};
	    	                    	            		t.start();
	    	                    	                }
	    	                    	            });                	                                    }
	    	                    	    });
	    	                    	    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	    	                    	        public void onClick(DialogInterface dialog, int which) {
	    	                    	        }
	    	                    	    });
	    	                    	    builder.show();

	    	                    	} 
	    	        			});
	    	        		}
	    	        		else
	    	        		{
		    	        		Intent target=new Intent(_Abstract4TabActivity.this, CinemaListActivity.class);
		    	        		target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		            startActivity(target);
		    		            if (getCurrentTab()!=MOVIE_TABID)
		    		            {
		    		            	finish();
		    		            }
	    	        		}
	    	        	}
	    	        }
	    		}
	    	);
		}
		
		ImageView tab3Icon = (ImageView) super.findViewById(R.id.tab3);
		if (tab3Icon != null)
		{
			tab3Icon.setOnClickListener
			(
				new View.OnClickListener() {
	    	        public void onClick(View v) {
	    	        	// No transaction check is needed here: only the event tab checks for one,
	    	        	// and a click on the current tab is ignored.
	    	        	final int intThisTabId=EVENT_TABID;
	    	        	if (getCurrentTab()!=intThisTabId)
	    	        	{
	    	        		Intent target=new Intent(_Abstract4TabActivity.this, EventListActivity.class);
	    	        		target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		            startActivity(target);
	    		            
	    		            if (getCurrentTab()!=MOVIE_TABID)
	    		            {
	    		            	finish();
	    		            }
	    	        	}
	    	        }
	    		}
	    	);
		}
		
		ImageView tab4Icon = (ImageView) super.findViewById(R.id.tab4);
		if (tab4Icon != null)
		{
			tab4Icon.setOnClickListener
			(
				new View.OnClickListener() {
	    	        public void onClick(View v) {
	    	        	// Same flow as the movie tab, with SettingActivity as the target.
	    	        	final int intThisTabId=OPTION_TABID;
	    	        	if (getCurrentTab()!=intThisTabId)
	    	        	{
	    	        		if (getCurrentTab()==_Abstract4TabActivity.EVENT_TABID && rat.getCurrentUTSVTransactionUtil()!=null)
	    	        		{
	    	        			_Handler.post(new Runnable()  {
	    	        				@Override
	    	        				public void run() {
	    	        					AlertDialog.Builder builder = new AlertDialog.Builder(_self);
	    	                    	 	builder.setMessage(R.string.event_leaveeventticketing_warning);
	    	                    	    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    	                    	        public void onClick(DialogInterface arg0, int arg1) {
	    	                    	        	showLoading(
	    	                    	        			getResources().getString(R.string.loading_win_title),
	    	                    	        			getResources().getString(R.string.loading_msg_logout),
	    	                    	        			null
	    	                    	        	);
	    	                    	        	_Handler.post(new Runnable(){
	    	                    	            	public void run() {
	    	                    	            		MapIOThread t = new MapIOThread(new HashMap())	{
	    	                    	            			@SuppressWarnings("unchecked")
	    	                    	            			public Map kickOff(Map mpIO) throws Throwable
	    	                    	            			{
	    	                    	            				stopTimer();
	    	                    	            				rat.logoutUTSVTransaction();
	    	                    	    	    	        	Intent target=new Intent(_Abstract4TabActivity.this, SettingActivity.class);
	    	                    	    	    	            target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	                    	    	            		startActivity(target);
	    	                    	    	            		dismissLoading();
	    	                    	    	            		
	    	                    	    	            		if (getCurrentTab()!=MOVIE_TABID)
	    	                    	    	                 		{
	    	                    	    	                   			finish();
	    	                    	    	                 		}
	    	                    	            				return mpIO;
	    	                    	            			}
	    	                    	            		};
	    	                    	            		t.start();
	    	                    	                }
	    	                    	            });                	                                    }
	    	                    	    });
	    	                    	    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	    	                    	        public void onClick(DialogInterface dialog, int which) {
	    	                    	        }
	    	                    	    });
	    	                    	    builder.show();

	    	                    	} 
	    	        			});
	    	        		}
	    	        		else
	    	        		{
		                		Intent target=new Intent(_Abstract4TabActivity.this, SettingActivity.class);
		                		target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		            startActivity(target);
		    		            
		    		            if (getCurrentTab()!=MOVIE_TABID)
		    		            {
		    		            	finish();
		    		            }
	    	        		}
	    	        	}
	    	        }
	    		}
	    	);
		}
	}

	
	/**
	 * Returns the id set by the last highlight call, or 0 if none has been made.
	 */
	public int getCurrentTab()
	{
		return intTab;
	}
	
	
	/**
	 * Marks this activity as the movie tab and swaps tab1's image. tab1 must be in the layout,
	 * because unlike setContentView this method does no null check.
	 */
	protected void highlightTabMovie() {
		intTab=MOVIE_TABID;
		ImageView tabIcon = (ImageView) super.findViewById(R.id.tab1);
		tabIcon.setImageResource(R.drawable.tab4bar_label1_inactive);
	}
	

	protected void highlightTabCinema() {
		intTab=CINEMA_TABID;
		ImageView tabIcon = (ImageView) super.findViewById(R.id.tab2);
		tabIcon.setImageResource(R.drawable.tab4bar_label2_inactive);
	}
	

	/**
	 * In this bar option is tab4 with id 4; the three-tab bar puts it on tab3.
	 */
	protected void highlightTabOption() {
		intTab=OPTION_TABID;
		ImageView tabIcon = (ImageView) super.findViewById(R.id.tab4);
		tabIcon.setImageResource(R.drawable.tab4bar_label4_inactive);
	}

	
	/**
	 * Marks the event tab (tab3). While it is current and a transaction is open, leaving through
	 * tab 1, 2 or 4 asks for confirmation first.
	 */
	protected void highlightTabEventOption() {
		intTab=EVENT_TABID;
		ImageView tabIcon = (ImageView) super.findViewById(R.id.tab3);
		tabIcon.setImageResource(R.drawable.tab4bar_label3_inactive);
	}
	
	/**
	 * Hides the whole tab section, not only the option tab, so none of its tabs can be tapped
	 * while it is gone.
	 */
	protected void hideTabOption() {
		LinearLayout tabIcon = (LinearLayout) super.findViewById(R.id.tabsection);
		tabIcon.setVisibility(View.GONE);
	}

}
