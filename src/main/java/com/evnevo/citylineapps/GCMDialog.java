/*
 * Shows a dialog-style screen for a push notification, built from the starting intent's extras.
 * Missing extras fall back to the app name for the title, an empty description, the open-app
 * action and the default button label. The OK button removes the notification, then opens a
 * browser for the web action, or for any other action starts the activity named by the target
 * class (or MainActivity) and forwards the action value. The cancel button only removes the
 * notification, and both buttons close the screen.
 */
package com.evnevo.citylineapps;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class GCMDialog extends _AbstractActivity  {

	/**
	 * These are the recognised values of the EXTRA_ACTION extra.
	 */
	static final public String ACTION_OPENAPPLICATION = "OPENAPP";
	static final public String ACTION_OPENWEB = "OPENWEB";
	
	static final public String EXTRA_TITLE = "TITLE";
	static final public String EXTRA_DESCRIPTION = "DESCRIPTION";
	static final public String EXTRA_ACTION = "ACTION";
	static final public String EXTRA_ACTIONVALUE = "ACTIONVALUE";
	static final public String EXTRA_ACTIONTARGET = "ACTIONTARGET";
	static final public String EXTRA_NOTIFI = "NOTFID";
	static final public String EXTRA_ACTIONNAME = "ACTIONNAME";
	
	static final public Class DEFAULT_ACTIVITY = MainActivity.class;  
	
	
	/**
	 * A value of -1 means there is no notification to remove; discardNotification acts only on ids
	 * of 0 or more.
	 */
	private int intNotfId = -1;
	private String strTitle = null; 
	private String strDescription = "";
	private String strAction = ACTION_OPENAPPLICATION;
	private String strActionValue = null;
	private String strActionTarget = null;//target activity or target web page 
	private String strActionName = null;//action button label 

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Each string field is overwritten only when its extra is present, so missing keys
			// keep the defaults declared above.
			intNotfId = extras.getInt(EXTRA_NOTIFI,-1);
			
			if(extras.getString(EXTRA_TITLE) !=null)
				strTitle = extras.getString(EXTRA_TITLE);
			
			if(extras.getString(EXTRA_DESCRIPTION) !=null)
				strDescription = extras.getString(EXTRA_DESCRIPTION);
			
			if(extras.getString(EXTRA_ACTION) != null)
				strAction = extras.getString(EXTRA_ACTION);
			
			if(extras.getString(EXTRA_ACTIONTARGET) != null)
				strActionTarget = extras.getString(EXTRA_ACTIONTARGET);
			
			if(extras.getString(EXTRA_ACTIONVALUE) != null)
				strActionValue = extras.getString(EXTRA_ACTIONVALUE);
			
			if(extras.getString(EXTRA_ACTIONNAME) != null)
				strActionName = extras.getString(EXTRA_ACTIONNAME);
		}
		// A missing title falls back to the app name, which is used for both the window title and
		// the title text view.
		if(strTitle == null){
			strTitle = getResources().getString(R.string.app_name);
		}
		buildLayout();
	}
	
    private void buildLayout(){
		setContentView(R.layout.c2dm_dialog);
		setTitle(strTitle);

		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(strTitle);

		TextView txtMessage = (TextView)findViewById(R.id.txtMessage);
		txtMessage.setText(strDescription);

		Button btnOk = (Button)findViewById(R.id.btnOk);
		if(strActionName != null)
			btnOk.setText(strActionName);
		btnOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				discardNotification();
				
				Intent intent = null;
				// Only ACTION_OPENWEB is matched exactly, and any other action string opens an
				// activity. A web action without a target leaves the intent null, so the screen
				// just closes.
				if (strAction.equals(ACTION_OPENWEB) ){
					//open web browser
					if(strActionTarget != null)
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strActionTarget));					
				}else{ // default case to treat as ACTION_OPENAPP
					//open target activity or default activity
					
					if(strActionTarget != null){
						try {							 						 
								// The target must be a fully qualified class name, loaded by
								// reflection. If the class is not found, the error is logged and
								// the intent stays null, so no activity is started.
								intent = new Intent(_self, Class.forName(strActionTarget));								
						} catch (ClassNotFoundException e) {
							Log.e(this.getClass().getName(),"Activity not found: " + strActionTarget + ". Please make sure the activity exist and include in this package." );
						}
					}else{
						intent = new Intent(_self, DEFAULT_ACTIVITY);
						
					}
					
					// The action value is forwarded under the same EXTRA_ACTIONVALUE key, even
					// when it is null.
					if(intent != null)
						intent.putExtra(EXTRA_ACTIONVALUE, strActionValue);
					
				}				
				if(intent != null)
					startActivity(intent);
				// The dialog closes whether or not an intent was started.
				finish();
			}
       });
		View btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				discardNotification();
				finish();
			}
       });
    }
    
    private void discardNotification(){
    	if(intNotfId >= 0){
    		//discard the notification
    		String ns = Context.NOTIFICATION_SERVICE;
    		NotificationManager mNM = (NotificationManager) getSystemService(ns);
    		// Cancels the notification with the id received in EXTRA_NOTIFI through the system
    		// NotificationManager.
    		mNM.cancel(intNotfId);
    	}
    }

}
