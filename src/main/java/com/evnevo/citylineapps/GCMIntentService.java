/*
 * Turns incoming push messages into status-bar notifications that open GCMDialog. onMessage reads
 * the ttl, msg and pageload extras, parses pageload with text2Map into action fields and a sound
 * flag, and hands them to showNotification, which posts the build-and-notify work to _Handler. The
 * static notiId counter is shared across messages. It serves as both the notification id and the
 * PendingIntent request code, and it is passed to the dialog as NOTFID before it advances. The
 * static string helpers trim values and turn blank ones into empty or null results for text2Map
 * and onMessage.
 */
package com.evnevo.citylineapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.evnevo.AndroidApp._AbstractGCMBaseIntentService;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GCMIntentService extends _AbstractGCMBaseIntentService{
	/**
	 * Created along with the service, so it is bound to the looper of the thread that built the
	 * instance. showNotification posts to it instead of notifying from the thread running
	 * onMessage.
	 */
	protected Handler _Handler = new Handler();
	/**
	 * Cycles through 3000 to 3999 and serves as both notification id and request code, so up to
	 * 1000 notifications stay separate before an id is reused and replaces the older one. Static,
	 * as the service ends after each message.
	 */
	private static int notiId = 3000;
	
	public GCMIntentService(){
		// Hands the sender id, push-registration endpoint, token base and app id from
		// ResourceTaker to the base class.
		super(ResourceTaker.GCM_SENDER_ID, ResourceTaker.HTTPAPI_REGISTER_PUSH, ResourceTaker.PUSH_TOKEN_BASE, ResourceTaker.REGISTER_PUSH_APPID );
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		if(_AbstractResourceTaker.ISDEBUG){Log.d(this.getClass().getName(), "Message arrived.");}
		
		Bundle bndPayload;
		bndPayload = intent.getExtras();		
		
		// A message without extras produces no notification.
		if(bndPayload != null){
			if(_AbstractResourceTaker.ISDEBUG){
				Set<String> keys = bndPayload.keySet();
				Iterator<String> itKey = keys.iterator();
				while(itKey.hasNext()){
					Log.d(this.getClass().getName(), "Message Key: "+itKey.next());
				}
				Log.d(this.getClass().getName(), "Message value(ttl): "+bndPayload.getString("ttl"));
				Log.d(this.getClass().getName(), "Message value(msg): "+bndPayload.getString("msg"));
				Log.d(this.getClass().getName(), "Message value(pageload): "+bndPayload.getString("pageload"));
			}	
			String strTitle = bndPayload.getString("ttl");
			String strMsg = bndPayload.getString("msg");
			String strPayload = bndPayload.getString("pageload");	
			String strAction = null;
			String strActionName = null;
			String strActionTarget = null;
			String strActionValue = null;
			Boolean bnSound = false;
			
			// A missing title falls back to the app name, while a missing msg is passed on as
			// null.
			if(strTitle == null) strTitle = getResources().getString(R.string.app_name);
			
			if(strPayload != null){
				// pageload is a key=value list split on semicolons. For example,
				// "A=open;AN=Go;sound=1" gives A "open", AN "Go" and sound "1", and absent keys
				// read as null.
				Map mpPayload = text2Map(strPayload, "=",";");
				strAction = (String) mpPayload.get("A");
				strActionName = (String) mpPayload.get("AN");
				strActionTarget = (String) mpPayload.get("AT");
				strActionValue = (String) mpPayload.get("AV");
				
				// Any non-blank sound value turns sound on, including "0". A blank or missing
				// value leaves it off, because stringRepure returns null for both.
				if(stringRepure((String) mpPayload.get("sound")) != null)bnSound = true;
			}
			
			showNotification(context, strTitle, strMsg, bnSound, strAction, strActionName, strActionTarget, strActionValue);
		}
	}
	
	private void showNotification(final Context ctx, final String title, final String msg, final Boolean bnSound, final String strAction, final String strActionName, final String strActionTarget, final String strActionValue){
		_Handler.post(new Runnable(){
			public void run(){
				NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
				Intent intent = new Intent(ctx,GCMDialog.class);
				
					// notiId is read here, again for the request code and again for notify below,
					// and is advanced only afterwards, so the dialog receives the same id as the
					// notification it came from.
					intent.putExtra("NOTFID", notiId);
					intent.putExtra("TITLE", title);
					intent.putExtra("DESCRIPTION", msg);
					if(strAction!=null)intent.putExtra("ACTION", strAction);
					if(strActionName!=null)intent.putExtra("ACTIONNAME", strActionName);
					if(strActionTarget!=null)intent.putExtra("ACTIONTARGET", strActionTarget);
					if(strActionValue!=null)intent.putExtra("ACTIONVALUE", strActionValue);
				
				// A distinct request code per notification keeps each one's extras apart
				PendingIntent contentIntent = PendingIntent.getActivity(ctx, notiId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				// setLatestEventInfo left the SDK in 23, and from O on a notification without a channel is
				// dropped; there the channel, not defaults, gives the sound
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					notification.setLatestEventInfo(ctx, title, msg, contentIntent);
				} else {
					// Two channel ids keep sounding and silent messages apart, since re-creating a
					// channel cannot change its importance. LOW plays no sound and DEFAULT does.
					mNM.createNotificationChannel(new NotificationChannel(bnSound ? "pushsound" : "push", getString(R.string.app_name), bnSound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW));
					// recoverBuilder carries over the icon and time given to the constructor
					// above, then title, text and intent are set on the builder.
					notification = Notification.Builder.recoverBuilder(ctx, notification).setChannelId(bnSound ? "pushsound" : "push").setContentTitle(title).setContentText(msg).setContentIntent(contentIntent).build();
				}
				// This applies on both paths, but on O and later the channel decides whether the
				// sound plays.
				if(bnSound)notification.defaults |= Notification.DEFAULT_SOUND;
				mNM.notify(notiId, notification);
				notiId++;
				// The counter wraps after 3999: a message notified with 3999 moves it to 4000,
				// which resets it to 3000.
				if(notiId >= 4000)notiId = 3000;
			}
		});
		
	}
	
	/**
		* Return a repured-string or null(has exception or empty)
		*/
		public static String stringRepure(String inpStr){
			// The input is trimmed, then tested. Null input throws inside stringClean and is
			// caught, leaving null. Empty or whitespace-only input trims to "" and also returns
			// null. Anything else comes back trimmed, so " x " gives "x". The second test in the
			// condition is true whenever the first is, so only the empty check decides.
			String strReturn=null;
			try{
				inpStr = stringClean(inpStr);
				if(inpStr.equals("") && !inpStr.equalsIgnoreCase("null"))return strReturn;
				
				strReturn = inpStr;
			}catch(Exception ex){}
			return strReturn;
		}
		/**
		* Return a trimmed string, or an empty string for empty input
		* When error occur, null will be returned
		*/
		public static String stringRefill(String inpStr){
			String strReturn=null;
			try{
				// strReturn is set to "" before inpStr is touched, so a null input throws after
				// that point and the method returns "" as well. Non-empty input is trimmed, so
				// whitespace-only input also gives "".
				strReturn = "";
				if(inpStr.equals("") && !inpStr.equalsIgnoreCase("null"))return strReturn;
				
				strReturn = stringClean(inpStr);
			}catch(Exception ex){/*NullPointerException*/}
			
			return strReturn;
		}
		public static String stringClean(String inpStr){
			return inpStr.trim();
		}
		
		/**
		 * Each call builds a fresh HashMap, which is empty for null or "" text. String.split reads
		 * both delimiters as regular expressions, and null delimiters default to ";" and "=".
		 */
		public static Map text2Map(String text, String equalDelim, String breakDelim){
			Map<String, String> mapResult = null;
			
			if(text == null){
				mapResult = new HashMap<String, String>();
				return mapResult;
			}
			if(text.equals("")){
				mapResult = new HashMap<String, String>();
				return mapResult;
			}
			if(breakDelim == null) breakDelim = ";";
			if(equalDelim == null) equalDelim = "=";
			mapResult = new HashMap<String, String>();
			String[] arrayText = text.split(breakDelim);
			String[] field;
			String key, value;
			
			for(int i=0; i<arrayText.length; i++){
				field = arrayText[i].split(equalDelim);
				
				if(field.length == 2){
					key = stringRefill(field[0]);
					value = stringRefill(field[1]);
					// Both sides of a pair are trimmed, and a repeated key keeps the last value.
					mapResult.put(key, value);
				} else {
					// Extra delimiters belong to the value: "AV=a=b" splits into three parts and
					// is rejoined as "a=b".
					if(field.length > 2) {
						key = stringRefill(field[0]);
						value = field[1];
						for(int j=2; j< field.length; j++){
							value = value + equalDelim + field[j];
						}
						value = stringRefill(value);
						mapResult.put(key, value);
					} else {
						// A piece with no delimiter is kept whole under "default" plus its
						// position, so "flag" third in the list becomes "default2". "key=" also
						// lands here, because split drops the trailing empty value.
						mapResult.put("default"+i, arrayText[i]);
					}
				}
			} //end for
			return mapResult;
		}
}
