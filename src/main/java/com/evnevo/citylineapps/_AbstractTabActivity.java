/*
 * Three-tab bar: once the layout is set, tab1, tab2 and tab3 start the main, cinema and settings
 * screens with FLAG_ACTIVITY_CLEAR_TOP. A subclass marks its own tab with a highlight method, and
 * clicks on that tab are ignored. Unlike the four-tab bar, this activity is not finished after
 * navigating.
 */
package com.evnevo.citylineapps;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class  _AbstractTabActivity extends _AbstractActivity {
	
	/**
	 * Ids compared with intTab. Before any highlight call intTab is 0, which matches none of them,
	 * so every tab found in the layout navigates.
	 */
	final int TABID_MAIN=1;
	final int TABID_CINEMA=2;
	final int TABID_OPTION=3;
	final int TABID_EVENT=4;
	int intTab=0;
	
	@Override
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
	    	        	final int intThisTabId=TABID_MAIN;
	    	        	// This activity is not finished here; it is closed only if the target
	    	        	// already sits below it in the task, where CLEAR_TOP closes everything
	    	        	// above the target.
	    	        	if (getCurrentTab()!=intThisTabId)
	    	        	{
		    	        	Intent target=new Intent(_AbstractTabActivity.this, MainActivity.class);
		    	            target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	            startActivity(target);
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
	    	        	final int intThisTabId=TABID_CINEMA;
	    	        	if (getCurrentTab()!=intThisTabId)
	    	        	{
		    	        	Intent target=new Intent(_AbstractTabActivity.this, CinemaListActivity.class);
		    	            target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	            startActivity(target);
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
	    	        	// Option has id 3 here and is bound to tab3, while the four-tab bar gives
	    	        	// option id 4.
	    	        	final int intThisTabId=TABID_OPTION;
	    	        	if (getCurrentTab()!=intThisTabId)
	    	        	{
		                	Intent target=new Intent(_AbstractTabActivity.this, SettingActivity.class);
		    	            target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	            startActivity(target);
	    	        	}
	    	        }
	    		}
	    	);
		}
	}

	
	public int getCurrentTab()
	{
		return intTab;
	}
	
	
	protected void highlightTabMovie() {
		intTab=TABID_MAIN;
		ImageView tabIcon = (ImageView) super.findViewById(R.id.tab1);
		tabIcon.setImageResource(R.drawable.tabbar_label1_inactive);
	}
	
	protected void highlightTabCinema() {
		intTab=TABID_CINEMA;
		ImageView tabIcon = (ImageView) super.findViewById(R.id.tab2);
		tabIcon.setImageResource(R.drawable.tabbar_label2_inactive);
	}
	
	/**
	 * Option is tab3 in this layout; the view must exist, since this method does no null check.
	 */
	protected void highlightTabOption() {
		intTab=TABID_OPTION;
		ImageView tabIcon = (ImageView) super.findViewById(R.id.tab3);
		tabIcon.setImageResource(R.drawable.tabbar_label3_inactive);
	}
	
	/**
	 * Hides the whole tab section, not only the option tab.
	 */
	protected void hideTabOption() {
		LinearLayout tabIcon = (LinearLayout) super.findViewById(R.id.tabsection);
		tabIcon.setVisibility(View.GONE);
	}

}
