// Stand-in for the missing part of the Amaze ad SDK (com.privevan.ad): the screen a crazy ad (AddictiveAdView) fills, over the app's; the ad's close button and timeout finish it.
package com.privevan.ad;

import android.app.Activity;
import android.os.Bundle;

public class CrazyAdActivity extends Activity {
	private AddictiveAdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrazyAdInfo info = new CrazyAdInfo();
		info.adType = getIntent().getIntExtra("adType", 0);
		info.timeout = getIntent().getIntExtra("timeout", 0);
		info.addictiveLink = getIntent().getStringExtra("link");
		adView = new AddictiveAdView(this, info);
		setContentView(adView);
	}

	@Override
	protected void onDestroy() {
		adView.destoryView();
		super.onDestroy();
	}
}
