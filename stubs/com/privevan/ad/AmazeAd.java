// Stand-in for the missing part of the Amaze ad SDK (com.privevan.ad): one shared instance that starts ABNP banners and shows crazy ads.
package com.privevan.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.net.URLEncoder;

public class AmazeAd {
	private static AmazeAd _self = null;
	private static String strPID = null;

	private Context ctx;

	private AmazeAd(Activity activity) {
		Context appCtx = activity.getApplicationContext();
		ctx = appCtx != null ? appCtx : activity;

		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		Constants.PACKAGE_NAME = activity.getPackageName();
		Constants.SCREEN_WIDTH = dm.widthPixels;
		Constants.SCREEN_HEIGHT = dm.heightPixels;
		// Both go into the ABNP query string as they are, so they are URL-encoded here.
		Constants.UserName = encode(Build.MODEL);
		Constants.UDID = encode(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	private static String encode(String str) {
		try {
			return URLEncoder.encode(str == null ? "" : str, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static void setAmazePID(String pid) {
		strPID = pid;
	}

	public static synchronized AmazeAd getInstance(Activity activity) {
		if (_self == null) {
			_self = new AmazeAd(activity);
		}
		return _self;
	}

	/**
	 * Stops every running ABNP and drops the shared instance.
	 */
	public static synchronized void destroy() {
		AppStateChangeHandler.killAll();
		_self = null;
	}

	/**
	 * Starts an ABNP that polls Constants.API_GET_ABNP for the zone and shows the banners in abnpView.
	 */
	public void commitABNPBanner(String zone, ABNPView abnpView) {
		if (abnpView == null) {
			return;
		}
		AppStateChangeHandler.registerABNP(new ABNP(ctx, zone, abnpView, strPID));
	}

	/**
	 * Asks Constants.API_GET_CRAZYAD for the zone's crazy (full-screen) ad, one line
	 * adType|timeout (s)|link, and shows it over the app in a CrazyAdActivity. An empty or broken
	 * reply shows nothing.
	 */
	public void commitCrazyAd(final String zone) {
		NetworkManager.GetInfo getInfo = new NetworkManager.GetInfo() {
			@Override
			protected void onPostExecute(String result) {
				String[] infos = result == null ? new String[0] : result.trim().split("\\|", -1);
				try {
					Intent intent = new Intent(ctx, CrazyAdActivity.class);
					intent.putExtra("adType", Integer.parseInt(infos[0].trim()));
					intent.putExtra("timeout", Integer.parseInt(infos[1].trim()));
					intent.putExtra("link", infos[2].trim());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
				} catch (Exception e) {
					Configure.Log("commitCrazyAd(" + zone + "): no crazy ad");
				}
			}
		};
		getInfo.setURL(new StringBuilder(Constants.API_GET_CRAZYAD).append("&dname=").append(Constants.UserName)
				.append("&pid=").append(strPID).append("&did=").append(Constants.UDID).append("&zone=").append(zone).toString());
		getInfo.excute();
	}
}
