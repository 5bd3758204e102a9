/*
 * Shows one venue on a map screen. onCreate reads the venue id, buildLayout sets up the text views
 * and a map with one pin overlay, and initData asks the misc taker for the venue list. When the
 * list arrives, loadCinemaData runs on the main handler, finds the venue by id, fills in name,
 * address and phone, and places the pin if the coordinates parse. A missing venue or a failed
 * request shows an error whose dismissal closes the screen, and so does cancelling the loading
 * dialog.
 */
package com.evnevo.citylineapps;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.VenueBean;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Shows the cinema chosen by EXTRA_VENUEID (a v1 venue) on a map with its pin, name, address and
 * phone. The v1 twin of EventVenueMapActivity.
 */
public class CinemaMapActivity extends _Abstract4TabActivity {
	public static final String EXTRA_VENUEID = "VENUEID";

	/**
	 * Stays empty when the intent carries no venue id; then no venue matches and loadCinemaData
	 * shows the unknown error.
	 */
	String strVenueId = "";
	/**
	 * Set by loadCinemaData; if more than one venue in the list has the id, the last one wins.
	 */
	VenueBean venueBean;

	MapView mMapView;
	GeoItemizedOverlay mItemizedOverlay;
	TextView txtCinemaName, txtCinemaAddress, txtCinemaPhone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Both checks are needed: extras may be absent, and a missing key gives null, which would
		// otherwise replace the empty default.
		if (extras != null && extras.getString(EXTRA_VENUEID) != null) {
			strVenueId = extras.getString(EXTRA_VENUEID);
		}

		// The layout must exist before initData, since the data callback writes into these views
		// and into the overlay.
		buildLayout();
		initData();
		rat.getLogTool().logItem("section", "cinemamap");
	}

	protected void buildLayout() {
		setContentView(R.layout.cinemalocation);
		hideTabOption();

		rat.resizeImageView(findViewById(R.id.topBannerLayout), R.drawable.topbanner);
		txtCinemaName = (TextView) findViewById(R.id.textCinemaName);
		txtCinemaAddress = (TextView) findViewById(R.id.textAddress);
		txtCinemaPhone = (TextView) findViewById(R.id.textPhone);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mMapView = (MapView) findViewById(R.id.webGoogleMap);
		mMapView.setBuiltInZoomControls(true);
		// Level 17 is kept once the pin is placed; animateTo only moves the centre.
		mMapView.getController().setZoom(17);
		Drawable drawable = getResources().getDrawable(R.drawable.pin2);
		mItemizedOverlay = new GeoItemizedOverlay(drawable);
		mMapView.getOverlays().add(mItemizedOverlay);
	}

	protected void initData() {
		// Cancelling the loading dialog closes the screen.
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_downloadserver),
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});

		rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>() {
			public void recivedData(final MiscellaneousBean misc) {
				// The taker's callback may come on another thread, so the views are filled through
				// the main handler.
				_Handler.post(new Runnable() {
					public void run() {
						loadCinemaData(misc);
					}
				});
				dismissLoading();
			}

			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "MiscellaneousBean fail", ex);
				String strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException || ex instanceof ConnectTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof CLAPIException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
					if (ResourceTaker.ISDEBUG) strMessage = ex.getMessage();
				}
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						finish();
					}
				});
			}
		});
	}

	private void loadCinemaData(MiscellaneousBean misc) {
		if (misc != null && misc.venueList != null) {
			for (VenueBean vb : misc.venueList) {
				if (vb.strId.equals(strVenueId)) venueBean = vb;
			}
		}
		// Covers a null misc bean, a null venue list and an id that is not in the list.
		if (venueBean == null) {
			showError("", getResources().getString(R.string.error_unknown), new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			});
			return;
		}

		boolean bnChi = rat.getCurrentLang().equals("zh_TW");
		txtCinemaName.setText(bnChi ? venueBean.strName_tc : venueBean.strName_eng);
		String strAddress = bnChi ? venueBean.strAddr_tc : venueBean.strAddr_eng;
		// A null address becomes empty so the break search below cannot throw.
		if (strAddress == null) strAddress = "";
		// Only the first line of the address is shown.
		int intBRIndex = strAddress.toLowerCase().indexOf("<br");
		// A break at index 0, or none (-1), keeps the whole text; "Line A<br>Line B" becomes "Line
		// A", and the lower-casing makes "<BR>" match too.
		if (intBRIndex > 0) strAddress = strAddress.substring(0, intBRIndex);
		txtCinemaAddress.setText(strAddress);
		txtCinemaPhone.setText(venueBean.strPhone1);

		try {
			// GeoPoint takes microdegrees: a latitude string of 1.5 gives 1500000. A null or
			// non-numeric value throws here and falls to the catch, so no pin is added.
			GeoPoint gp = new GeoPoint((int) (Double.parseDouble(venueBean.strLatitude) * 1000000.0),
					(int) (Double.parseDouble(venueBean.strLongitude) * 1000000.0));
			mItemizedOverlay.addOverlay(new OverlayItem(gp, venueBean.strId, venueBean.strId));
			mMapView.getController().animateTo(gp);
			mMapView.invalidate();
		} catch (Exception ex) {
			// Without coordinates only the text is shown.
			if (ResourceTaker.ISDEBUG) Log.e(getClass().getName(), "No location for " + venueBean.strId, ex);
		}
	}

	/** The cinema's pin. */
	public class GeoItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public GeoItemizedOverlay(Drawable marker) {
			// boundCenterBottom sets the drawable's bounds so the pin's bottom middle sits on the
			// point.
			super(boundCenterBottom(marker));
			// populate must run after each change to the list so the overlay re-reads size and
			// createItem; here it covers the empty start.
			populate();
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			populate();
		}

		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		public int size() {
			return mOverlays.size();
		}

		protected boolean onTap(int i) {
			// Tapping the pin recentres the map on it; returning true marks the tap as handled.
			mMapView.getController().animateTo(getItem(i).getPoint());
			return true;
		}
	}
}
