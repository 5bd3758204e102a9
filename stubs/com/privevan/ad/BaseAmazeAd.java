// Stand-in for the missing part of the Amaze ad SDK (com.privevan.ad): base of ABNP (context, image cache, campaign history).
package com.privevan.ad;

import android.content.Context;

import java.io.File;

abstract class BaseAmazeAd {
	private static final String HISTORY_PREFS = "amaze_campaign_history";

	private Context ctx;

	public BaseAmazeAd(Context context) {
		ctx = context;
	}

	public Context getContext() {
		return ctx;
	}

	/** Banner images are cached as private files named by ABNP. */
	protected boolean isImageCached(String name) {
		File file = ctx.getFileStreamPath(name);
		return file.exists() && file.length() > 0;
	}

	protected String getCampignFromHistory(int type, String zone) {
		return ctx.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE).getString(type + "_" + zone, null);
	}

	protected void saveCampignToHistory(int type, String zone, String campign) {
		ctx.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE).edit().putString(type + "_" + zone, campign).commit();
	}

	/**
	 * A campaign is one line of 9 fields separated by '|': id|executionType|displayStyle|imgURL1&imgURL2...|
	 * tapThroughLink|alertMsg|alertMsgLanguage|bannerDuration (s)|repeat (0 = repeat). Null when absent or short.
	 */
	protected String[] getCampignInfos(String campign) {
		if (campign == null || campign.trim().length() == 0) {
			return null;
		}
		String[] infos = campign.trim().split("\\|", -1);
		if (infos.length < 9) {
			return null;
		}
		for (int i = 0; i < infos.length; i++) {
			infos[i] = infos[i].trim();
		}
		return infos;
	}
}
