/*
 * Creates the shared ResourceTaker when the process starts and keeps the app's chosen language in
 * force. onCreate makes rat and fixes the language on the base resources. onConfigurationChanged
 * reapplies rat's locale as the default and pushes the configuration to the base resources.
 */
package com.evnevo.citylineapps;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class MainApplication extends Application{
	public ResourceTaker rat = null;
	
	@Override
	public void finalize() throws Throwable{
		super.finalize();
	}
	
	@Override
	public void onCreate(){
		rat = ResourceTaker.getInstance(this);
		rat.fixCurrentLanguage(getBaseContext().getResources());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConf){
		super.onConfigurationChanged(newConf);
		
		// Below API 16 the new configuration's locale field is overwritten directly. From 16 on,
		// newConf keeps its own locale and only the default Locale is set.
		if (Build.VERSION.SDK_INT < 16) {
			newConf.locale = rat.getCurrentLocale();
        }
		Locale.setDefault(rat.getCurrentLocale());
		getBaseContext().getResources().updateConfiguration(newConf,getBaseContext().getResources().getDisplayMetrics());
	}
	
	@Override
	public void onTerminate(){
		super.onTerminate();
	}
}
