/*
 * Demo screen that inflates the test layout and wires a button to open the second page. It also
 * starts a background task that sleeps 500 ms before writing the elapsed time into the text view.
 */
package com.privevan.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privevan.ad.ABNPView;
import com.privevan.ad.ABOXView;
import com.privevan.ad.Configure;

public class AmazeDemoActivity extends Activity {

	private TextView mTextView;
	private Button mButton;
	private FrameLayout mAdLayout;
	
	private ABNPView abnpView;
	private ABNPView abnpView2;
	private ABOXView aboxView;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.evnevo.citylineapps.R.layout.test);
        
        mTextView = (TextView) findViewById(com.evnevo.citylineapps.R.color.black);        
        
        mButton = (Button) findViewById(com.evnevo.citylineapps.R.color.yellow);
		// The button is made visible explicitly, whatever visibility the layout gives it.
		mButton.setVisibility(View.VISIBLE);
		mButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click starts a new second-page activity on top of this one.
				startActivity(new Intent(AmazeDemoActivity.this, AmazeDemoPage2Activity.class));
			}
		});
        
        
        // This text stays until the first task's onPostExecute replaces it.
        mTextView.setText("Preparing, should be changed after 500ms");
        
        // Captured before the task starts, so the shown time covers queueing, the sleep and the
        // return to the UI thread.
        final long timeStart = System.currentTimeMillis();
        // onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker,
        // so the three log lines appear in that order.
        new AsyncTask<Void, Void, Void>() {
        	final long SLEEP_TIME = 500;
        	@Override
        	protected void onPreExecute() {
        		Configure.Log("onPreExecute - 1");
        	}
        	@Override
        	protected Void doInBackground(Void... params) {
        		Configure.Log("doInBackground - 1");
        		try {
        			Thread.sleep(SLEEP_TIME);
        		} catch (Exception ex) {
        			ex.printStackTrace();
        		}
        		return null;
        	}
        	@Override
        	protected void onPostExecute(Void result) {
        		Configure.Log("onPostExecute - 1");
        		
        		// Example: if this runs 512 ms after timeStart, the text reads "Time passed
        		// 512ms".
        		mTextView.setText(String.format("Time passed %dms", System.currentTimeMillis() - timeStart));
        	}
        }.execute();
        
        new AsyncTask<Void, Void, Void>() {
        	@Override
        	protected void onPreExecute() {
        		Configure.Log("onPreExecute - 2");
        	}
        	@Override
        	protected Void doInBackground(Void... params) {
        		Configure.Log("doInBackground - 2");
        		try{
        			Thread.sleep(1000);
        		} catch (InterruptedException e) {
        			e.printStackTrace();
        		}
        		return null;
        	}
        	@Override
        	protected void onPostExecute(Void result) {
        		Configure.Log("onPostExecute - 2");
        		
        	}
        };
        
        new AsyncTask<Void, Void, Void>() {
        	@Override
        	protected void onPreExecute() {
        		Configure.Log("onPreExecute - 3");
        	}
        	@Override
        	protected Void doInBackground(Void... params) {
        		Configure.Log("doInBackground - 3");
        		try{
        			Thread.sleep(50000);
        		} catch (InterruptedException e) {
					e.printStackTrace();
        		}
        		return null;
        	}
        	@Override
        	protected void onPostExecute(Void result) {
        		Configure.Log("onPostExecute - 3");
        		
        		mAdLayout.setVisibility(View.INVISIBLE);
        	}
        };
    }
}
