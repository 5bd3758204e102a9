// Stand-in for the GCM client library (com.google.android.gcm): no Google service is reached.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the GCM intents to the app's callbacks: REGISTRATION with the extra registration_id,
 * unregistered or error goes to onRegistered, onUnregistered or onError; RECEIVE goes to
 * onMessage. The callbacks get the application context.
 */
public abstract class GCMBaseIntentService extends IntentService {
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) return;
		Context ctx = getApplicationContext();
		String strAction = intent.getAction();
		if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(strAction)) {
			String strId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String strUnregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
			String strError = intent.getStringExtra(EXTRA_ERROR);
			if (strId != null) {
				onRegistered(ctx, strId);
			} else if (strUnregistered != null) {
				onUnregistered(ctx, strUnregistered);
			} else if (strError != null) {
				onError(ctx, strError);
			}
		} else if (INTENT_FROM_GCM_MESSAGE.equals(strAction)) {
			onMessage(ctx, intent);
		}
	}
}
