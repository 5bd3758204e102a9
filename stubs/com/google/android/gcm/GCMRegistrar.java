// Stand-in for the GCM client library (com.google.android.gcm): no Google service is reached.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Registration without Google: register() makes an id (kept in the preferences "com.google.android.gcm",
 * key "regId", and reused later) and delivers it as a REGISTRATION intent to the app's service
 * &lt;package&gt;.GCMIntentService.
 */
public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		String strId = getRegistrationId(context);
		if (strId.length() == 0) {
			strId = "stand-in-" + UUID.randomUUID().toString();
			prefs(context).edit().putString(PROPERTY_REG_ID, strId).commit();
		}
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, strId);
		context.startService(intent);
	}

	/** @return the id made by register(), or "" before that */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
