package com.evnevo.AndroidApp.Intent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lets the user pick the mail app for an ACTION_SEND intent.
 */
public class ChooserDialog {

	/**
	 * Lists the activities that handle the intent, keeping the mail apps (those that also take
	 * "mailto:") when there are any. One candidate is started at once; none falls back to the
	 * system chooser. Call on the UI thread.
	 */
	public static void showEMailChooser(final Activity act, final Intent in, String strTitle){
		PackageManager pm = act.getPackageManager();
		List<ResolveInfo> lsSend = pm.queryIntentActivities(in, 0);
		
		Set<String> stMailPkg = new HashSet<String>();
		for (ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0))
			stMailPkg.add(ri.activityInfo.packageName);
		
		final List<ResolveInfo> lsApps = new ArrayList<ResolveInfo>();
		for (ResolveInfo ri : lsSend)
			if (stMailPkg.contains(ri.activityInfo.packageName))
				lsApps.add(ri);
		if (lsApps.isEmpty())
			lsApps.addAll(lsSend);
		
		if (lsApps.isEmpty()){
			try{
				act.startActivity(Intent.createChooser(in, strTitle));
			}catch (ActivityNotFoundException e) {/* No app at all: nothing to show */}
			return;
		}
		if (lsApps.size() == 1){
			startWith(act, in, lsApps.get(0));
			return;
		}
		
		CharSequence[] strLabels = new CharSequence[lsApps.size()];
		for (int i=0; i<strLabels.length; i++)
			strLabels[i] = lsApps.get(i).loadLabel(pm);
		
		new AlertDialog.Builder(act)
			.setTitle(strTitle)
			.setItems(strLabels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					startWith(act, in, lsApps.get(which));
				}
			})
			.show();
	}
	
	private static void startWith(Activity act, Intent in, ResolveInfo ri){
		Intent inTarget = new Intent(in);
		inTarget.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
		try{
			act.startActivity(inTarget);
		}catch (ActivityNotFoundException e) {/* App went away meanwhile */}
	}
	
}
