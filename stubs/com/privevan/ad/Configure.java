// Stand-in for the missing part of the Amaze ad SDK (com.privevan.ad): logging and small helpers.
package com.privevan.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;

public class Configure {

	public static void Log(String msg) {
		Log.d(Constants.TAG, String.valueOf(msg));
	}

	public static void Error(String msg) {
		Log.e(Constants.TAG, String.valueOf(msg));
	}

	public static float convertDipToPx(Context context, int dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	/**
	 * The intent for a link that leaves the ad's WebView: market:, tel: and mailto: links and http(s)
	 * links to the app store. Null for every other link, which stays in the WebView. The int is
	 * unused (callers pass 0).
	 */
	public static Intent getUrlIntentAction(String url, int type) {
		if (url == null) {
			return null;
		}
		String lower = url.trim().toLowerCase();
		boolean leave = lower.startsWith("market:") || lower.startsWith("tel:") || lower.startsWith("mailto:");
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			String host = Uri.parse(lower).getHost();
			leave = host != null && (host.equals("play.google.com") || host.equals("market.android.com"));
		}
		if (!leave) {
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
