/*
 * Shows the cinema rules title and text in the shared enquiry layout, with the tab options hidden
 * and a back button that finishes the activity.
 */
package com.evnevo.citylineapps;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class CinemaRulesActivity extends _Abstract4TabActivity{
 
	TextView titleTextView, contentTextView;

  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      buildLayout();
    	//record this section is cinemarule
    	rat.getLogTool().logItem("section","cinemarule");
  }

	private void buildLayout()
	{
		//inflate this layout
		setContentView(R.layout.enquiry);
		rat.resizeImageView(findViewById(R.id.topBannerLayout),R.drawable.topbanner);
		
		hideTabOption();
		
    titleTextView = (TextView) findViewById(R.id.titleTextView);
    titleTextView.setText(R.string.cinemarule_title);

    contentTextView = (TextView) findViewById(R.id.contentTextView);
    contentTextView.setText(R.string.cinemarule_msg);
    
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener(){
    	public void onClick(View v) {
    		finish();
	    }
		});
	}
}
