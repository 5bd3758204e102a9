/*
 * Builds the settings screen: a language toggle, buttons that open help pages, mail, the dialer
 * and the store listing, and an advertising banner. onCreate lays out the views first and then
 * asks the ad source taker for data. Its callback, on success or on failure, calls initalAD, which
 * posts a task that reads the taker's current source and parameter and passes them to the ad view.
 * The lifecycle overrides start, pause and destroy the ad view, and onStop frees the ad taker's
 * memory; rat, _self and _Handler are inherited.
 */
package com.evnevo.citylineapps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.evnevo.AndroidApp.AD.ADBean;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp.Intent.ChooserDialog;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;

public class SettingActivity extends _Abstract4TabActivity {
	private ADView						adView;
	TextView							txtTabCht;
	TextView							txtTabEng;
	/**
	 * Only index 1 is written in this class: it takes the boolean that getData returns and is set
	 * back to false when ad data arrives.
	 */
	private boolean[]					isCalling				= new boolean[3];
	/**
	 * Index 1 becomes true once ad data has been received; index 2 starts out true.
	 */
	private boolean[]					isCalled				= { false, false, true };

	/**
	 * Holds the map passed to the success callback, or null after a failure; initalAD reads the
	 * taker's current data rather than this field.
	 */
	Map<String, String>					mpAD					= new HashMap<String, String>();
	List<ADBean>						adItems					= new ArrayList<ADBean>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout comes before initData so adView is already found when a callback leads to
		// initalAD.
		buildLayout();
		initData();
		rat.getLogTool().logItem("section", "setting");

	}

	protected void buildLayout() {
		this.setContentView(R.layout.setting);
		highlightTabOption();
		adView = (ADView) this.findViewById(R.id.adView);
		txtTabCht = (TextView) findViewById(R.id.tabChi);
		txtTabEng = (TextView) findViewById(R.id.tabEng);

		// Only the tab for the other language gets a click listener, so tapping the current
		// language's tab does nothing.
		if (this.rat.getCurrentLang().equals("zh_TW")) {
			txtTabCht.setBackgroundResource(R.drawable.setting_tab1_inactive);
			txtTabEng.setBackgroundResource(R.drawable.setting_tab2_active);
			txtTabCht.setTextColor(getResources().getColor(R.color.white));
			txtTabEng.setTextColor(getResources().getColor(R.color.black));

			txtTabEng.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The chosen language is set and saved as the default, then MainActivity is
					// started with CLEAR_TOP so the activities above it are removed and the
					// screens are rebuilt in the new language.
					rat.setCurrentLang("en_US");
					rat.saveCurrentLanguageAsDefault();
					Intent swithLanguage = new Intent(_self, MainActivity.class);
					swithLanguage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(swithLanguage);
					finish();
				}

			});
		} else {
			txtTabCht.setBackgroundResource(R.drawable.setting_tab1_inactive);
			txtTabEng.setBackgroundResource(R.drawable.setting_tab2_active);
			txtTabCht.setTextColor(getResources().getColor(R.color.white));
			txtTabEng.setTextColor(getResources().getColor(R.color.black));

			// In any language other than zh_TW, the Chinese tab gets the active background and
			// black text, and it is the tab that switches.
			txtTabCht.setBackgroundResource(R.drawable.setting_tab1_active);
			txtTabEng.setBackgroundResource(R.drawable.setting_tab2_inactive);
			txtTabCht.setTextColor(getResources().getColor(R.color.black));
			txtTabEng.setTextColor(getResources().getColor(R.color.white));
			txtTabCht.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					rat.setCurrentLang("zh_TW");
					rat.saveCurrentLanguageAsDefault();
					Intent swithLanguage = new Intent(_self, MainActivity.class);
					swithLanguage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(swithLanguage);
					finish();
				}

			});

		}

		this.findViewById(R.id.btn_submitcomment).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A send intent with a fixed recipient and subject; ChooserDialog lets the user
				// pick which mail client sends it.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.submitcommet));
				String[] emailS = { "feedback@ticketing.example" };
				i.putExtra(Intent.EXTRA_EMAIL, emailS);
				i.setType("text/html");
				ChooserDialog.showEMailChooser(_self, i, "Please choose email client to send");
			}
		});

		this.findViewById(R.id.btn_contactus).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each info button follows the same pattern: it opens CommonWebActivity with the
				// page address in the "URL" extra, then logs a "section" item naming the page.
				Intent intentUrl = new Intent(SettingActivity.this, CommonWebActivity.class);
				if (rat.getCurrentLang().equals("en_US")) {
					intentUrl
					        .putExtra("URL", "http://m.ticketing.example/mobile/android/info.jsp?type=contactus");
				} else {
					intentUrl
					        .putExtra("URL", "http://m.ticketing.example/mobile/android/info.jsp?type=contactus");
				}
				SettingActivity.this.startActivity(intentUrl);
				rat.getLogTool().logItem("section", "contactus");
			}
		});

		this.findViewById(R.id.btn_hotline).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in, so the user still
				// has to place the call.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:55550100"));
				startActivity(intent);
				rat.getLogTool().logItem("section", "hotline");
			}
		});
		this.findViewById(R.id.btn_cinemarule).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentCinemaRule = new Intent(SettingActivity.this, CommonWebActivity.class);
				intentCinemaRule.putExtra("URL", "http://m.ticketing.example/mobile/android/info.jsp?type=uarnr");
				SettingActivity.this.startActivity(intentCinemaRule);
				rat.getLogTool().logItem("section", "cinemarule");
			}

		});

		this.findViewById(R.id.btn_unregister).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentUrl = new Intent(SettingActivity.this, CommonWebActivity.class);
				intentUrl
				        .putExtra("URL", "https://m.ticketing.example/mobile/android/unregIMEI.jsp");
				SettingActivity.this.startActivity(intentUrl);
				rat.getLogTool().logItem("section", "unregister");
			}
		});
		this.findViewById(R.id.btn_swupdate).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens this package's store page in whatever app handles the view intent.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				        .parse("https://market.android.com/details?id=com.evnevo.citylineapps"));
				SettingActivity.this.startActivity(intent);
				rat.getLogTool().logItem("section", "swupdate");
			}
		});

		this.findViewById(R.id.btn_tc).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentUrl = new Intent(SettingActivity.this, CommonWebActivity.class);
				if (rat.getCurrentLang().equals("en_US")) {
					intentUrl
					        .putExtra("URL", "http://m.ticketing.example/mobile/android/info.jsp?type=tnc");
				} else {
					intentUrl
					        .putExtra("URL", "http://m.ticketing.example/mobile/android/info.jsp?type=tnc");
				}
				SettingActivity.this.startActivity(intentUrl);
				rat.getLogTool().logItem("section", "tnc");
			}
		});
		this.findViewById(R.id.btn_disclaimer).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentUrl = new Intent(SettingActivity.this, CommonWebActivity.class);
				if (rat.getCurrentLang().equals("en_US")) {
					intentUrl
					        .putExtra("URL", "http://m.ticketing.example/mobile/android/info.jsp?type=disclaimer");
				} else {
					intentUrl
					        .putExtra("URL", "http://m.ticketing.example/mobile/android/info.jsp?type=disclaimer");
				}
				SettingActivity.this.startActivity(intentUrl);
				rat.getLogTool().logItem("section", "disclaim");
			}
		});
		this.findViewById(R.id.btn_privacy).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentUrl = new Intent(SettingActivity.this, CommonWebActivity.class);
				// Only en_US selects the English page; zh_TW or any other language gets the
				// Chinese one.
				if (rat.getCurrentLang().equals("en_US")) {
					intentUrl.putExtra("URL", "http://www.ticketing.example/eng/helpdesk/security.jsp");
				} else {
					intentUrl.putExtra("URL", "http://www.ticketing.example/chi/helpdesk/security.jsp");
				}
				SettingActivity.this.startActivity(intentUrl);
				rat.getLogTool().logItem("section", "privacy");
			}
		});
		this.findViewById(R.id.btn_faq).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentUrl = new Intent(SettingActivity.this, CommonWebActivity.class);
				if (rat.getCurrentLang().equals("en_US")) {
					intentUrl.putExtra("URL", "http://www.ticketing.example/eng/helpdesk/faq.jsp");
				} else {
					intentUrl.putExtra("URL", "http://www.ticketing.example/chi/helpdesk/faq.jsp");
				}
				SettingActivity.this.startActivity(intentUrl);
				rat.getLogTool().logItem("section", "faq");
			}
		});

	}

	@SuppressWarnings("unchecked")
	protected void initData() {
		// The callback receives either the ad configuration map or the exception that stopped it.
		isCalling[1] = rat.getADSourceTaker().getData(new BasicCallBack<Map<String, String>>() {

			@Override
			public void recivedData(Map<String, String> data) {
				isCalling[1] = false;
				isCalled[1] = true;
				mpAD = data;
				if (isCalled[1]) {
					initalAD();
				}
			}

			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "AD fail", ex);
				}
				// The exception is mapped to a message resource in order. HttpHostConnectException
				// is a subclass of SocketException, so it must be tested before the
				// SocketException branch, or it would get the timeout message instead of the
				// maintenance one.
				String msgUnknowError = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					msgUnknowError = getResources().getString(R.string.error_network_timeout);
				} else if ((ex instanceof UnknownHostException)) {
					msgUnknowError = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof HttpHostConnectException) {
					msgUnknowError = getResources().getString(R.string.error_server_maintain);
				} else if (ex instanceof SocketException) {
					msgUnknowError = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof CLAPIException) {
					msgUnknowError = getResources().getString(R.string.error_server_maintain);
					if (ResourceTaker.ISDEBUG)
						msgUnknowError += ex.getMessage();
				}
				// A failure still calls initalAD, so the ad view is set up from whatever the
				// taker's getCurrentData returns.
				mpAD = null;
				initalAD();
			}
		});
	}

	public void initalAD() {
		if (ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "initalAD..");
		// The update is posted through _Handler instead of running directly in the callback.
		_Handler.post(new Runnable() {
			public void run() {
				ADSourceTaker adsTaker = rat.getADSourceTaker();
				@SuppressWarnings("unchecked")
				Map<String, String> mpADS = adsTaker.getCurrentData();
				// With no current ad data, the ad view keeps its present source.
				if (mpADS != null) {
					if (ResourceTaker.ISDEBUG)
						Log.d(getClass().getName(),
						        "initalAD: " + mpADS.get("ADSOURCE") + ": "
						                + mpADS.get("ADPARAM") + "");
					adView.switchADSource(_self, mpADS.get("ADSOURCE"),
					        mpADS.get("ADPARAM"));
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		// adView is null only if buildLayout did not find the view, so every lifecycle call on it
		// is guarded.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (adView != null) {
			// startAD is called from both onStart and onResume, so the ad restarts after the
			// screen comes back from either a stop or a pause.
			adView.startAD();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.startAD();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) {
			// Pausing here pairs with startAD in onResume.
			adView.pauseAD();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Ad memory is freed each time the screen stops, while the ad view itself is destroyed
		// only in onDestroy.
		rat.getADTaker().freeMemory();
	}
}
