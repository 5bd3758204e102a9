/*
 * Second demo screen. It inflates the same test layout, looks up a frame layout, and sets its text
 * view to "Page2".
 */
package com.privevan.demo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AmazeDemoPage2Activity extends Activity {
	
	private TextView mTextView;
	private FrameLayout mAdLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.evnevo.citylineapps.R.layout.test);
		
		mAdLayout = (FrameLayout) findViewById(com.evnevo.citylineapps.R.color.white);
        
        mTextView = (TextView) findViewById(com.evnevo.citylineapps.R.color.black);
        
        mTextView.setText("Page2");
        
		
	}
}
