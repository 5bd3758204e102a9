/*
 * Builds the detail page for one event, whose id arrives in the EVENTID intent extra. After the
 * views are bound, nine independent data requests and one ad-source request are started. Each of
 * the nine success callbacks stores its result, marks its slot in isCalled and calls
 * checkCompleted. A failure in any of the nine shows an error dialog that closes the screen when
 * dismissed. When all nine results are in, processData joins the lists on their id fields to keep
 * only upcoming shows that are currently viewable and on sale, derives venues, distinct prices and
 * distinct show dates, and hands them to loadEventData and loadEventScheduleData. The lifecycle
 * methods start, pause and destroy the ad view and run a ticketing countdown while a transaction
 * util is present.
 */
package com.evnevo.citylineapps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.evnevo.AndroidApp.AD.ADBean;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.MiscellaneousBean;
import com.evnevo.CityLine2.Beans.ShowAcsScheduleBean;
import com.evnevo.CityLine2.Beans.ShowBean;
import com.evnevo.CityLine2.Beans.ShowEventBean;
import com.evnevo.CityLine2.Beans.ShowEventSupportInfoBean;
import com.evnevo.CityLine2.Beans.ShowGroupBean;
import com.evnevo.CityLine2.Beans.ShowGroupCategorySubCategoryBean;
import com.evnevo.CityLine2.Beans.ShowGroupSupportInfoBean;
import com.evnevo.CityLine2.Beans.ShowLocationBean;
import com.evnevo.CityLine2.Beans.ShowPriceBean;
import com.evnevo.CityLine2.Beans.TicketTypeBean;
import com.evnevo.CityLine2.Beans.VenueBean;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * rat, _Handler, _self, the loading and error dialog helpers, and the ticketingTimer and
 * eventticketingTimeTask fields are not declared in this class, so they come from the superclass.
 * startTimer and stopTimer override its versions.
 */
public class EventDetailActivity extends _Abstract4TabActivity {
	/**
	 * Sent as the "FROM" extra when a date button opens the show-detail screen.
	 */
	public static final String PAGENAME = "EVENTDETAIL";
	/* extra */
	public static final String EXTRA_EVENTID = "EVENTID";
	/**
	 * The zone is set to GMT+8 only in onCreate, so dates format in that zone from then on. The
	 * de-duplication keys for show dates and the SHOWDATE extra both come from this formatter, so
	 * they always agree. For example, a show at 23:30 UTC is labelled with the following calendar
	 * day.
	 */
	public final SimpleDateFormat showEventSdf = new SimpleDateFormat("yyyy/MM/dd");
	/* UI */
	TableLayout tblEventDetail;
	LinearLayout llEventDetailLoading;
	ImageView imgMovieThumb;
	ScrollView scrMain;
	LinearLayout llMain;
	TextView txtEventName;
	TextView txtEventLocation;
	TextView txtEventPricelist;
	TextView txtEventDescription;
	LinearLayout lytEventDateList;
	RelativeLayout rltDescriptionHeader;
	LinearLayout llDescriptionBox;
	ImageView imgDescriptionSwitch;
	TextView txtDescriptionHeader;
	LinearLayout llTimer;
	TextView txtTimer;
	private ADView adView;
	/* boolean */
	private boolean[] isCalling = new boolean[9];
	/**
	 * A slot turns true only in its success callback. processData needs all nine slots to be true.
	 */
	private boolean[] isCalled = new boolean[9];
	/**
	 * Once set by a date-header expand at the bottom of the scroll view, it is never reset. Every
	 * later expand then scrolls to the end.
	 */
	public boolean bnIsLast = false;
	/* Data */
	String strCurrentShowEventId;
	/**
	 * Supplies venueList for resolving venue ids and ticketTypeList for filtering prices. Both are
	 * read only after all nine requests have succeeded.
	 */
	MiscellaneousBean miscBean;
	BeanArrayList<ShowEventBean> showEventList;
	/**
	 * Set in processData to the first event whose strId matches the requested id. It stays null
	 * when nothing matches.
	 */
	ShowEventBean showEventBean;
	BeanArrayList<ShowGroupBean> showGroupList;
	BeanArrayList<ShowBean> showList;
	BeanArrayList<ShowLocationBean> showLocationList;
	BeanArrayList<ShowPriceBean> showPriceList;
	BeanArrayList<ShowGroupCategorySubCategoryBean> showGroupCategorySubCategoryList;
	BeanArrayList<ShowAcsScheduleBean> showAcsScheduleList;
	BeanArrayList<ShowGroupSupportInfoBean> showGroupSupportInfoList;
	BeanArrayList<ShowEventSupportInfoBean> showEventSupportInfoList;
	/* Data - AD related */
	/** This Map store the AD related data from server */
	Map<String, String> mpAD = new HashMap<String, String>();
	List<ADBean> adItems = new ArrayList<ADBean>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must happen before any formatting. processData and the date buttons rely on GMT+8
		// day boundaries.
		this.showEventSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			strCurrentShowEventId = extras.getString(EXTRA_EVENTID);
			rat.getLogTool().logItem("event", strCurrentShowEventId);
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "strCurrentShowEventId: " + strCurrentShowEventId);
			}
		}
		// The views are bound before initData starts the requests, because the callbacks and the
		// later load methods write to these fields.
		buildLayout();
		rat.getCurrentUTSVTransactionUtil();
		// The requests run asynchronously. The page is filled later through the callbacks, not
		// when this call returns.
		initData();
		rat.getLogTool().logItem("section", "evtdetail");
	}

	private void buildLayout() {
		setContentView(R.layout.eventdetail);
		hideTabOption();
		// Scales the top banner container using the topbanner drawable's proportions.
		rat.resizeImageView(this.findViewById(R.id.topBannerLayout), R.drawable.topbanner);
		// back button
		this.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adView = (ADView) this.findViewById(R.id.adView);
		tblEventDetail = (TableLayout) this.findViewById(R.id.tableLayout1);
		llEventDetailLoading = (LinearLayout) this.findViewById(R.id.llLoading);
		imgMovieThumb = (ImageView) this.findViewById(R.id.moiveImage);
		scrMain = (ScrollView) this.findViewById(R.id.scrollView1);
		llMain = (LinearLayout) this.findViewById(R.id.llscrollmain);
		txtEventName = (TextView) this.findViewById(R.id.textEventName);
		txtEventLocation = (TextView) this.findViewById(R.id.textEventLocation);
		txtEventPricelist = (TextView) this.findViewById(R.id.textEventPrice);
		txtEventDescription = (TextView) this.findViewById(R.id.textEventDescription);
		lytEventDateList = (LinearLayout) this.findViewById(R.id.datelist);
		rltDescriptionHeader = (RelativeLayout) this.findViewById(R.id.descriptiontabheader);
		txtDescriptionHeader = (TextView) this.findViewById(R.id.descriptionheadertext);
		llDescriptionBox = (LinearLayout) this.findViewById(R.id.descriptionbox);
		imgDescriptionSwitch = (ImageView) this.findViewById(R.id.opendescription);
		// The description starts collapsed with the expand icon. The header click listener added
		// in loadEventData toggles both.
		llDescriptionBox.setVisibility(View.GONE);
		imgDescriptionSwitch.setImageResource(R.drawable.btn_expand);
		// ticket timer
		llTimer = (LinearLayout) this.findViewById(R.id.linearLayoutTimer);
		txtTimer = (TextView) this.findViewById(R.id.textTimer);
	}

	private boolean initData() {
		/**
		 * Prepare the request of MiscellaneousBean from server
		 */
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_downloadserver), null);
		// Request slot 0. Success stores the bean, flips isCalling and isCalled, and calls
		// checkCompleted, so the order in which the nine responses arrive does not matter.
		isCalling[0] = rat.getEventMiscTaker().getData(new BasicCallBack<MiscellaneousBean>() {
			@Override
			public void recivedData(MiscellaneousBean result) {
				miscBean = result;
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "MiscItem got");
				}
				isCalling[0] = false;
				isCalled[0] = true;
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "MiscItem fail", ex);
				}
				String strMessage = getResources().getString(R.string.error_unknown);
				// These checks run in a fixed order. HttpHostConnectException is a SocketException
				// subclass, so it must be tested before the generic SocketException branch, or
				// refused connections would be reported as timeouts. Any unmatched exception keeps
				// the unknown-error text.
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
					// In debug builds the server's own exception message replaces the generic
					// maintenance text.
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}
				// The loading dialog is closed before the error appears. Cancelling the error
				// finishes the activity, because the page cannot be built without this data.
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});
		// Slot 1: show groups, later tied to the event through strShowEventOId and to shows
		// through strShowGroupId.
		isCalling[1] = rat.getEventShowGroupTaker().getData(new BasicCallBack<BeanArrayList<ShowGroupBean>>() {
			@Override
			public void recivedData(BeanArrayList<ShowGroupBean> result) {
				showGroupList = result;
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowGroupItem got");
				}
				isCalling[1] = false;
				isCalled[1] = true;
				Date d = new Date();
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowGroupItem fail", ex);
				}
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
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});
		// Slot 2: the event list. processData searches it for the entry whose strId equals the
		// requested id.
		isCalling[2] = rat.getEventTaker().getData(new BasicCallBack<BeanArrayList<ShowEventBean>>() {
			@Override
			public void recivedData(BeanArrayList<ShowEventBean> result) {
				showEventList = result;
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowEventItem got size: " + showEventList.size());
				}
				isCalling[2] = false;
				isCalled[2] = true;
				Date d = new Date();
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowEventItem fail", ex);
				}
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
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});
		// Slot 3: shows. Each show carries the group id and show time used in the join.
		isCalling[3] = rat.getEventShowTaker().getData(new BasicCallBack<BeanArrayList<ShowBean>>() {
			@Override
			public void recivedData(BeanArrayList<ShowBean> result) {
				showList = result;
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowBean list got");
				}
				isCalling[3] = false;
				isCalled[3] = true;
				Date d = new Date();
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowEventItem fail", ex);
				}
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
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});
		// Slot 4: per-show prices, filtered by ticket type in processData.
		isCalling[4] = rat.getEventShowPriceTaker().getData(new BasicCallBack<BeanArrayList<ShowPriceBean>>() {
			@Override
			public void recivedData(BeanArrayList<ShowPriceBean> result) {
				showPriceList = result;
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowPriceBean got");
				}
				isCalling[4] = false;
				isCalled[4] = true;
				Date d = new Date();
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowPriceBean fail", ex);
				}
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
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});
		// Slot 5: show locations, which map show group ids to venue ids.
		isCalling[5] = rat.getEventShowLocationTaker().getData(new BasicCallBack<BeanArrayList<ShowLocationBean>>() {
			@Override
			public void recivedData(BeanArrayList<ShowLocationBean> result) {
				showLocationList = result;
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowLocationBean got size: " + showLocationList.size());
				}
				isCalling[5] = false;
				isCalled[5] = true;
				Date d = new Date();
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowLocationBean fail", ex);
				}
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
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});
		// Slot 6: viewing and sales schedules. A show is listed only if one of its schedules is
		// open now.
		isCalling[6] = rat.getEventShowAcsScheduleListTaker().getData(
				new BasicCallBack<BeanArrayList<ShowAcsScheduleBean>>() {
					@Override
					public void recivedData(BeanArrayList<ShowAcsScheduleBean> result) {
						showAcsScheduleList = result;
						if (_AbstractResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(), "ShowAcsScheduleBean got: " + showAcsScheduleList.size());
						}
						isCalling[6] = false;
						isCalled[6] = true;
						checkCompleted();
					}

					@Override
					public void onFail(Exception ex) {
						if (_AbstractResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(), "ShowAcsScheduleBean fail", ex);
						}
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
							if (ResourceTaker.ISDEBUG) {
								strMessage = ex.getMessage();
							}
						}
						dismissLoading();
						showError("", strMessage, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
					}
				});
		// Slot 7: show group support info. Its completion flag also gates processData.
		isCalling[7] = rat.getEventShowGroupSupportInfoTaker().getData(
				new BasicCallBack<BeanArrayList<ShowGroupSupportInfoBean>>() {
					@Override
					public void recivedData(BeanArrayList<ShowGroupSupportInfoBean> result) {
						showGroupSupportInfoList = result;
						if (_AbstractResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(), "ShowGroupSupportInfoBean got: " + showGroupSupportInfoList.size());
						}
						isCalling[7] = false;
						isCalled[7] = true;
						checkCompleted();
					}

					@Override
					public void onFail(Exception ex) {
						if (_AbstractResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(), "ShowGroupSupportInfoBean fail", ex);
						}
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
							if (ResourceTaker.ISDEBUG) {
								strMessage = ex.getMessage();
							}
						}
						dismissLoading();
						showError("", strMessage, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
					}
				});
		// Slot 8: event support info. loadEventData searches it for the thumbnail URL.
		isCalling[8] = rat.getEventShowEventSupportInfoTaker().getData(
				new BasicCallBack<BeanArrayList<ShowEventSupportInfoBean>>() {
					@Override
					public void recivedData(BeanArrayList<ShowEventSupportInfoBean> result) {
						showEventSupportInfoList = result;
						if (_AbstractResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(),
									"ShowEventSupportInfoBean got: " + showEventSupportInfoList.size());
						}
						isCalling[8] = false;
						isCalled[8] = true;
						checkCompleted();
					}

					@Override
					public void onFail(Exception ex) {
						if (_AbstractResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(), "ShowEventSupportInfoBean fail", ex);
						}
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
							if (ResourceTaker.ISDEBUG) {
								strMessage = ex.getMessage();
							}
						}
						dismissLoading();
						showError("", strMessage, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
					}
				});
		/**
		 * Request the AD source from server, after that, system will call initalAD
		 */
		rat.getADSourceTaker().getData(new BasicCallBack<Map<String, String>>() {
			@Override
			public void recivedData(Map result) {
				// Unchecked cast from the raw Map parameter to the typed field.
				mpAD = (Map<String, String>) result;
				initalAD();
			}

			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "AD fail", ex);
				}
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
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}
				// On failure mpAD is cleared, but initalAD still runs. initalAD reads the taker's
				// getCurrentData rather than mpAD, so the ad view is switched only if the taker
				// still holds a source.
				mpAD = null;
				initalAD();
			}
		});
		// Always true. onCreate ignores the value.
		return true;
	}

	private void checkCompleted() {
		// If any request fails, its flag never becomes true, so processData never runs and the
		// error dialog is the only outcome.
		if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && isCalled[4] && isCalled[5] && isCalled[6]
				&& isCalled[7] && isCalled[8]) {
			processData();
		}
	}

	private void processData() {
		// The work is posted to _Handler, so the joins and all view updates below run on that
		// handler's thread rather than inside the network callback.
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				showLoading(getResources().getString(R.string.loading_win_title),
						getResources().getString(R.string.loading_msg_processing), null);
				BeanArrayList<ShowBean> filteredShowList = new BeanArrayList<ShowBean>();
				BeanArrayList<ShowGroupBean> filteredShowGroupBeanList = new BeanArrayList<ShowGroupBean>();
				BeanArrayList<VenueBean> filteredVenueBeanList = new BeanArrayList<VenueBean>();
				List<String> showIdList = new ArrayList<String>();
				List<String> showGroupIdList = new ArrayList<String>();
				List<String> venueIdList = new ArrayList<String>();
				Date dtNow = new Date();

				// The scan stops at the first event with a matching id. Events listed after it are
				// never considered.
				for (ShowEventBean bean : showEventList) {
					if (!bean.strId.equals(EventDetailActivity.this.strCurrentShowEventId)) {
						continue;
					}
					showEventBean = bean;
					// Nested join: event to show groups (strShowEventOId), group to shows
					// (strShowGroupId), and show to schedules (strShowId). Cost grows with the
					// product of the list sizes.
					for (ShowGroupBean showGroupBean : showGroupList) {
						if (showGroupBean.strShowEventOId.equals(EventDetailActivity.this.strCurrentShowEventId)) {
							for (ShowBean showBean : showList) {
								if (showBean.strShowGroupId.equals(showGroupBean.strId)) {
									for (ShowAcsScheduleBean scheduleBean : showAcsScheduleList) {
										// Both the viewing window and the sales window must
										// contain the current moment, with both ends inclusive. A
										// schedule whose sales ended one second ago is skipped,
										// even if it is still viewable.
										if ((scheduleBean.dtViewStartDateTime.before(dtNow) || scheduleBean.dtViewStartDateTime
												.equals(dtNow))
												&& (scheduleBean.dtViewEndDateTime.after(dtNow) || scheduleBean.dtViewEndDateTime
														.equals(dtNow))
												&& (scheduleBean.dtSalesStartDateTime.before(dtNow) || scheduleBean.dtSalesStartDateTime
														.equals(dtNow))
												&& (scheduleBean.dtSalesEndDateTime.after(dtNow) || scheduleBean.dtSalesEndDateTime
														.equals(dtNow))) {
										} else {
											continue;
										}
										// The show time must be now or later, and the schedule
										// must belong to this show. Several open schedules for one
										// show are de-duplicated just below.
										if ((showBean.dtShowDateTime.after(dtNow) || showBean.dtShowDateTime.equals(dtNow))
												&& scheduleBean.strShowId.equals(showBean.strId)) {
											// showIdList keeps the filtered list free of duplicate
											// shows when more than one schedule matches.
											if (!showIdList.contains(showBean.strId)) {
												showIdList.add(showBean.strId);
												filteredShowList.add(showBean);
											}
											// The test uses the show's group id, but the add uses
											// the group's id. The join condition above makes them
											// equal. A group's venues are gathered only the first
											// time one of its shows qualifies.
											if (!showGroupIdList.contains(showBean.strShowGroupId)) {
												showGroupIdList.add(showGroupBean.strId);
												filteredShowGroupBeanList.add(showGroupBean);
												for (ShowLocationBean showLocationBean : showLocationList) {
													if (showGroupBean.strId.equals(showLocationBean.strShowGroupId)) {
														String venueId = showLocationBean.strVenueId;
														if (!venueIdList.contains(venueId)) {
															// A venue id is kept only if miscBean.venueList
															// contains a matching entry. Unknown ids are
															// silently dropped, and venueIdList stops the same
															// venue being added twice.
															for (VenueBean venueBean : miscBean.venueList) {
																if (venueId.equals(venueBean.strId)) {
																	venueIdList.add(venueId);
																	filteredVenueBeanList.add(venueBean);
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
					// Only the matched event is processed. Any later event in the list is skipped.
					break;
				}
				// Sorts by show time ascending before the dates are derived, so the date buttons
				// come out in chronological order.
				filteredShowList.sort(new CompareShowTime());
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "filteredShowList size: " + filteredShowList.size());
				}
				/* extract the event price and date list */
				List<String> eventDateList = new ArrayList<String>();
				for (ShowBean bean : filteredShowList) {
					// Shows on the same GMT+8 day collapse to one entry. For example, shows at
					// 14:00 and 20:00 on one day produce a single date string.
					String strDate = showEventSdf.format(bean.dtShowDateTime);
					if (!eventDateList.contains(strDate)) {
						eventDateList.add(strDate);
					}
				}
				List<Float> fltPriceList = new ArrayList<Float>();
				for (ShowBean showBean : filteredShowList) {
					String showId = showBean.strId;
					// Prices are gathered only for shows that survived the filter above, so
					// sold-out windows and past shows contribute none.
					for (ShowPriceBean priceBean : showPriceList) {
						if (priceBean.strShowId.equals(showId)) {
							for (TicketTypeBean ttbean : miscBean.ticketTypeList) {
								if (ttbean.strId.equals(priceBean.strTicketTypeId)
										&& ttbean.strNature.equals("0")) {
									Float fltPrice = new Float(priceBean.ftUnitPrice);
									// Float.equals removes repeated values. Two shows both priced
									// 120.0 add one entry.
									if (!fltPriceList.contains(fltPrice)) {
										fltPriceList.add(fltPrice);
									}
								}
							}
						}
					}
				}
				// Ascending order, so the lowest price is printed first.
				Collections.sort(fltPriceList);
				// This check comes after the derivations, which simply yield empty lists when no
				// event matched. It then ends the screen with the unknown-error dialog.
				if (showEventBean == null) {
					dismissLoading();
					showError("", getResources().getString(R.string.error_unknown), new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
					return;
				}
				// The event fields are filled before the date grid is built. The loading dialog is
				// dismissed only after both are done.
				loadEventData(showEventBean, filteredVenueBeanList, fltPriceList);
				loadEventScheduleData(eventDateList);
				dismissLoading();
			}
		});
	}

	private void loadEventData(final ShowEventBean eventBean, BeanArrayList<VenueBean> venueList, List<Float> fltPriceList) {
		// "zh_TW" selects the Traditional Chinese fields. Any other language falls back to the
		// English fields.
		txtEventName.setText(rat.getCurrentLang().equals("zh_TW") ? eventBean.strName_tc
				: eventBean.strName_eng);
		// Price list
		String strPriceList = "";
		final String dollarSign = "$";
		// Prints at most one decimal place with no forced trailing zero. For example, the sorted
		// prices 80.0 and 120.5 become "$80, $120.5".
		NumberFormat formatter = new DecimalFormat("##.#");
		for (Float fltprice : fltPriceList) {
			if (strPriceList.length() > 0) {
				strPriceList += ", ";
			}
			String strPrice = dollarSign + formatter.format(fltprice);
			strPriceList += strPrice;
		}
		txtEventPricelist.setText(strPriceList);
		// Venue list
		String strLocation = "";
		// Venues appear in the order processData first found them. An empty list leaves the
		// location text blank.
		for (VenueBean vb : venueList) {
			if (strLocation.length() > 0) {
				strLocation += ", ";
			}
			strLocation += rat.getCurrentLang().equals("zh_TW") ? vb.strName_tc : vb.strName_eng;
		}
		txtEventLocation.setText(strLocation);
		// Description
		String strDesc;
		if (rat.getCurrentLang().equals("zh_TW")) {
			strDesc = eventBean.strDesc_tc;
		} else {
			strDesc = eventBean.strDesc_eng;
		}
		// A null or empty description leaves the header without a click listener, so the box stays
		// collapsed, and the header shows the "no detail" text instead.
		if (strDesc != null && !strDesc.equals("")) {
			txtEventDescription.setText(strDesc);
			rltDescriptionHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Looks up the same views held in llDescriptionBox and imgDescriptionSwitch.
					// Each click flips the box between visible and gone and swaps the icon to
					// match.
					View view = findViewById(R.id.descriptionbox);
					ImageView viewBtn = (ImageView) findViewById(R.id.opendescription);
					if (view.getVisibility() == View.VISIBLE) {
						view.setVisibility(View.GONE);
						viewBtn.setImageResource(R.drawable.btn_expand);
					} else {
						view.setVisibility(View.VISIBLE);
						viewBtn.setImageResource(R.drawable.btn_close);
					}
				}
			});
		} else {
			// null description
			imgDescriptionSwitch.setVisibility(View.INVISIBLE);
			llDescriptionBox.setVisibility(View.GONE);
			txtDescriptionHeader.setText(R.string.no_eventdetail);
		}
		// Set the default image
		final Drawable dwDefault = getResources().getDrawable(R.drawable.event_loading_thumbnail);
		imgMovieThumb.setImageDrawable(dwDefault);
		// Try to find the image from resource pool, otherwise download it from server
		if (rat.getEventDrawable(eventBean) != null) {
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "event image found on resources map");
			}
			imgMovieThumb.setImageDrawable(rat.getEventDrawable(eventBean));
		} else {
			try {
				if (showEventSupportInfoList != null) {
					for (ShowEventSupportInfoBean bean : showEventSupportInfoList) {
						// The image comes from the first event support entry whose nature id is
						// "LAYOUT_GRAPHICS" and whose event id matches. Its strFileContent is used
						// as the download URL.
						if (bean.strShowEventSupportInfoNatureId.equals("LAYOUT_GRAPHICS")
								&& bean.strShowEventId.equals(eventBean.strId)) {
							String strUrl = bean.strFileContent;
							// The downloaded drawable is stored with setEventDrawable before it is
							// displayed, so the cache check above finds it the next time.
							rat.queueDownloadImage(strUrl, rat.getLowQImageUtil(), new BasicCallBack<Drawable>() {
								@Override
								public void recivedData(Drawable image) {
									rat.setEventDrawable(eventBean, image);
									final Drawable dwImage = image;
									// Posted to _Handler so the ImageView is updated on the
									// handler's thread, not on the thread that delivered the
									// download.
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											// A null drawable skips the anti-alias cast and clears
											// the image view.
											if (dwImage != null) {
												((BitmapDrawable) dwImage).setAntiAlias(true);
											}
											imgMovieThumb.setImageDrawable(dwImage);
										}
									});
								}

								@Override
								public void onFail(Exception ex) {
									if (ResourceTaker.ISDEBUG) {
										Log.d(getClass().getName(), "Fail to download image", ex);
									}
									// A failed download restores the placeholder.
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											Drawable dwDefault = getResources().getDrawable(R.drawable.event_loading_thumbnail);
											imgMovieThumb.setImageDrawable(dwDefault);
										}
									});
								}
							});
							// At most one download is queued per call.
							break;
						}
					}
				}
			} catch (Exception e) {
				// fail, set default
				imgMovieThumb.setImageDrawable(dwDefault);
			}
		}
		// Reveals the detail table only after every text and image field has been set.
		tblEventDetail.setVisibility(View.VISIBLE);
		llEventDetailLoading.setVisibility(View.GONE);
	}

	private void loadEventScheduleData(List<String> showDateList) {
		// A null or empty date list falls through to the branch that adds a single "no event
		// available" header.
		if (showDateList != null && showDateList.size() > 0) {
			LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View venueHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader, null);
			final ImageView venueBtn = (ImageView) venueHeader.findViewById(R.id.opencinemasch);
			// This container holds the date rows. A new LinearLayout starts visible, which is why
			// the header icon starts as the close icon.
			final LinearLayout venueTiming = new LinearLayout(this);
			venueTiming.setOrientation(LinearLayout.VERTICAL);
			((TextView) venueHeader.findViewById(R.id.cinamaname)).setText(R.string.event_date);
			venueHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (venueTiming.getVisibility() == View.VISIBLE) {
						venueTiming.setVisibility(View.GONE);
						venueBtn.setImageResource(R.drawable.btn_expand);
					} else {
						venueTiming.setVisibility(View.VISIBLE);
						venueBtn.setImageResource(R.drawable.btn_close);
						// Detects that the view was already scrolled to the very bottom (offset
						// above 0, and offset plus height equal to the content height) before
						// expanding. For example, with scrollY 400, height 800 and content 1200,
						// bnIsLast becomes true.
						if (scrMain.getScrollY() > 0 && 
							    scrMain.getScrollY() + scrMain.getHeight() == llMain.getHeight()) {
							bnIsLast = true;
						}
						if (bnIsLast) {
							// The scroll is posted so it runs after this click returns, once the
							// newly shown rows can take part in layout.
							_Handler.post(new Runnable() {
								@Override
								public void run() {
									scrMain.smoothScrollTo(0, llMain.getHeight());
								}
							});
						}						
					}
				}
			});
			venueBtn.setImageResource(R.drawable.btn_close);
			lytEventDateList.addView(venueHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			/* Filled with the show date */
			int intShowIndex = 0;
			// The row size is taken from the inflated layout: the highest textTimingN present,
			// from 7 down to 4. A layout with fewer than four slots throws.
			View view = layoutInflater.inflate(R.layout.eventdetaildateline, null);
			int intViewSize;
			if (view.findViewById(R.id.textTiming7) != null) {
				intViewSize = 7;
			} else if (view.findViewById(R.id.textTiming6) != null) {
				intViewSize = 6;
			} else if (view.findViewById(R.id.textTiming5) != null) {
				intViewSize = 5;
			} else if (view.findViewById(R.id.textTiming4) != null) {
				intViewSize = 4;
			} else {
				throw new RuntimeException("moviedetailvenueline is invalid");
			}
			TextView[] viewList = getTextViewList(view, intViewSize);
			for (final String strDate : showDateList) {
				// Fills the current row slot by slot. With seven slots and nine dates, dates 1 to
				// 7 fill the first row, and dates 8 and 9 fill slots 0 and 1 of the second row.
				TextView curTextView = viewList[intShowIndex % intViewSize];
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "Event Date: intShowIndex % intViewSize: " + intShowIndex % intViewSize);
				}
				// Only the slots that receive a date get the green background, text and click
				// handler. Unused slots in the last row keep their layout defaults.
				curTextView.setBackgroundResource(R.drawable.ticket_green);
				curTextView.setText(strDate);
				curTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent targetIntent = new Intent(EventDetailActivity.this, EventShowDetailActivity.class);
						// The show-detail screen receives the same event id, the clicked GMT+8
						// date string and this page's name.
						targetIntent.putExtra(EXTRA_EVENTID, strCurrentShowEventId);
						targetIntent.putExtra("SHOWDATE", strDate);
						targetIntent.putExtra("FROM", PAGENAME);
						startActivity(targetIntent);
					}
				});
				intShowIndex++;
				// A row is added when it is full or when the last date has been placed. With nine
				// dates and seven slots, rows are added at counts 7 and 9.
				if (intShowIndex % intViewSize == 0 || showDateList.size() == intShowIndex) {
					if (ResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), "Add View: " + view.hashCode());
					}
					venueTiming.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					// A fresh row is inflated after each flush. After the final date this last
					// inflated row is never added.
					view = layoutInflater.inflate(R.layout.eventdetaildateline, null);
					viewList = getTextViewList(view, intViewSize);
				}
			}
			// The container is added below the header, after all rows are in place.
			lytEventDateList.addView(venueTiming, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			// The header doubles as the empty message. Its toggle icon is hidden and no click
			// listener is attached.
			LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View venueHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader, null);
			TextView cinamaNameTV = (TextView) venueHeader.findViewById(R.id.cinamaname);
			cinamaNameTV.setText(R.string.no_event_avaliable);
			ImageView venueBtn = (ImageView) venueHeader.findViewById(R.id.opencinemasch);
			venueBtn.setVisibility(View.GONE);
			lytEventDateList.addView(venueHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Builds the same grid from show beans instead of date strings. This version creates one
	 * button per show rather than per day, applies a white text style, and omits the "FROM" extra.
	 */
	private void loadEventScheduleData(BeanArrayList<ShowBean> showBeanList) {
		if (showBeanList != null && showBeanList.size() > 0) {
			LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View venueHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader, null);
			final ImageView venueBtn = (ImageView) venueHeader.findViewById(R.id.opencinemasch);
			final LinearLayout venueTiming = new LinearLayout(this);
			venueTiming.setOrientation(LinearLayout.VERTICAL);
			((TextView) venueHeader.findViewById(R.id.cinamaname)).setText(R.string.event_date);
			venueHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (venueTiming.getVisibility() == View.VISIBLE) {
						venueTiming.setVisibility(View.GONE);
						venueBtn.setImageResource(R.drawable.btn_expand);
					} else {
						venueTiming.setVisibility(View.VISIBLE);
						venueBtn.setImageResource(R.drawable.btn_close);
						if (scrMain.getScrollY() > 0 && 
							    scrMain.getScrollY() + scrMain.getHeight() == llMain.getHeight()) {
							bnIsLast = true;
						}
						if (bnIsLast) {
							_Handler.post(new Runnable() {
								@Override
								public void run() {
									scrMain.smoothScrollTo(0, llMain.getHeight());
								}
							});
						}		
					}
				}
			});
			venueBtn.setImageResource(R.drawable.btn_close);
			lytEventDateList.addView(venueHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			/* Filled with the show date */
			int intShowIndex = 0;
			View view = layoutInflater.inflate(R.layout.eventdetaildateline, null);
			int intViewSize;
			if (view.findViewById(R.id.textTiming7) != null) {
				intViewSize = 7;
			} else if (view.findViewById(R.id.textTiming6) != null) {
				intViewSize = 6;
			} else if (view.findViewById(R.id.textTiming5) != null) {
				intViewSize = 5;
			} else if (view.findViewById(R.id.textTiming4) != null) {
				intViewSize = 4;
			} else {
				throw new RuntimeException("eventdetaildateline is invalid");
			}
			TextView[] viewList = getTextViewList(view, intViewSize);
			for (final ShowBean sb : showBeanList) {
				TextView curTextView = viewList[intShowIndex % intViewSize];
				// The text appearance is applied before the background and text, so the style's
				// colour and size take effect for the label set below.
				curTextView.setTextAppearance(_self, R.style.DateTimeGallery_White);
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "Event Date: intShowIndex % intViewSize: " + intShowIndex % intViewSize);
				}
				curTextView.setBackgroundResource(R.drawable.ticket_green);
				curTextView.setText(showEventSdf.format(sb.dtShowDateTime));
				curTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent targetIntent = new Intent(EventDetailActivity.this, EventShowDetailActivity.class);
						targetIntent.putExtra(EXTRA_EVENTID, strCurrentShowEventId);
						// Two shows on the same GMT+8 day get separate buttons with identical
						// labels and identical SHOWDATE extras.
						targetIntent.putExtra("SHOWDATE",
								showEventSdf.format(sb.dtShowDateTime));
						startActivity(targetIntent);
					}
				});
				intShowIndex++;
				if (intShowIndex % intViewSize == 0 || showBeanList.size() == intShowIndex) {
					if (ResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), "Add View: " + view.hashCode());
					}
					venueTiming.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					view = layoutInflater.inflate(R.layout.eventdetaildateline, null);
					viewList = getTextViewList(view, intViewSize);
				}
			}
			lytEventDateList.addView(venueTiming, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View venueHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader, null);
			TextView cinamaNameTV = (TextView) venueHeader.findViewById(R.id.cinamaname);
			cinamaNameTV.setText(R.string.no_event_avaliable);
			ImageView venueBtn = (ImageView) venueHeader.findViewById(R.id.opencinemasch);
			venueBtn.setVisibility(View.GONE);
			lytEventDateList.addView(venueHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * switch the AD view to the current AD source
	 */
	public void initalAD() {
		if (ResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "initalAD..");
		}
		// Posted to _Handler, so the ad view is switched on the handler's thread even when called
		// from a network callback.
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				ADSourceTaker adsTaker = rat.getADSourceTaker();
				// Reads the taker's current map, not the mpAD field. When it returns null, the ad
				// view is left unchanged.
				Map<String, String> mpADS = adsTaker.getCurrentData();
				if (mpADS != null) {
					if (ResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(),
								"initalAD: " + mpADS.get("ADSOURCE") + ": "
										+ mpADS.get("ADPARAM"));
					}
					// The "ADSOURCE" and "ADPARAM" entries are passed as they are. A missing key
					// gives null for that argument.
					adView.switchADSource(_self, mpADS.get("ADSOURCE"),
							mpADS.get("ADPARAM"));
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		// The ad view is destroyed before the superclass teardown. The null check covers the case
		// where buildLayout never bound it.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Ads start on onStart and again on onResume. onPause pauses them in between.
		if (adView != null) {
			adView.startAD();
		}
	}

	@Override
	protected void onResume() {
		// A live transaction util shows the countdown and restarts it. Stopping first cancels any
		// timer left from an earlier resume before startTimer replaces the fields.
		if (rat.getCurrentUTSVTransactionUtil() != null) {
			llTimer.setVisibility(View.VISIBLE);
			stopTimer();
			startTimer();
		} else {
			llTimer.setVisibility(View.GONE);
			// A one-shot flag: it is cleared before the dialog is shown, so the session-timeout
			// warning appears only once. Dismissing it does nothing further.
			if (rat.bnUTSVLoginForLogoutWarning) {
				rat.bnUTSVLoginForLogoutWarning = false;
				String strMessage = getResources().getString(R.string.event_login_session_timeout);
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
			}
		}
		if (adView != null) {
			adView.startAD();
		}
		// The superclass onResume runs after the timer and ad handling.
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The superclass is paused first, then the ad view.
		if (adView != null) {
			adView.pauseAD();
		}
	}
	
	@Override
	public void onStop() {
		// The countdown is stopped whenever the screen leaves view. onResume restarts it from the
		// full length.
		stopTimer();
		rat.getADTaker().freeMemory();
		super.onStop();
	}

	/**
	 * Returns the first intViewSize timing slots of a date row. The first three are always looked
	 * up, so the row layout must contain textTiming1 to textTiming3. Callers pass only 4 to 7,
	 * which keeps every index below inside the array.
	 */
	private TextView[] getTextViewList(View parent, int intViewSize) {
		TextView[] result = new TextView[intViewSize];
		result[0] = (TextView) parent.findViewById(R.id.textTiming1);
		result[1] = (TextView) parent.findViewById(R.id.textTiming2);
		result[2] = (TextView) parent.findViewById(R.id.textTiming3);
		if (intViewSize >= 4) {
			result[3] = (TextView) parent.findViewById(R.id.textTiming4);
		}
		if (intViewSize >= 5) {
			result[4] = (TextView) parent.findViewById(R.id.textTiming5);
		}
		if (intViewSize >= 6) {
			result[5] = (TextView) parent.findViewById(R.id.textTiming6);
		}
		if (intViewSize >= 7) {
			result[6] = (TextView) parent.findViewById(R.id.textTiming7);
		}
		return result;
	}
	
	@Override
	public void startTimer() {
		if (ResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "start Timer.");
		}
		// A new Timer is created on every start. stopTimer must cancel the previous one first, as
		// onResume does.
		ticketingTimer = new Timer();
		// Countdown length in milliseconds: 600000 ms is 10 minutes, fixed here rather than taken
		// from the transaction.
		long temp_timeout = 600000L;
		if (ResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "Timeout is " + 
					ResourceTaker.TICKETINGTIMERSDF.format(new Date(temp_timeout)));	
		}
		eventticketingTimeTask = new EventTicketingTimerTask(rat, _Handler, temp_timeout, new _InterfaceEventTicketingTimer() {							
			public void tick(long  lngRemain) {
				long minutes = 0;
				long seconds = 0;
				// Non-positive remaining time shows "00:00". For example, 125500 ms is 125 whole
				// seconds, which prints "02:05".
				if (lngRemain > 0) {
					minutes = (lngRemain / 1000) / 60;
				}
				if (lngRemain > 0) {
					seconds = (lngRemain / 1000) % 60;
				}
				// The "00" pattern pads each part to two digits. Minutes above 99 still print in
				// full.
				DecimalFormat df = new DecimalFormat("00");
				String remain = df.format(minutes) + ":" + df.format(seconds);
				txtTimer.setText(remain);
			}
			
			public void timerEnd() {
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "timerEnd");	
				}
				// The timer is stopped before the dialog, so no further ticks arrive while the
				// message is shown.
				stopTimer();					
				String strMessage = getResources().getString(R.string.event_login_session_timeout);
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The logout and hiding the countdown happen only after the user dismisses
						// the timeout dialog, posted to _Handler.
						_Handler.post(new Runnable() {
							@Override
							public void run() {
								rat.logoutUTSVTransaction();
								llTimer.setVisibility(View.GONE);
							}
						});
					}
				});
			}		
		});
		// Zero delay and a 1000 ms period: the first tick fires at once, then once per second.
		ticketingTimer.scheduleAtFixedRate(eventticketingTimeTask, 0, 1000);
	}
	
	@Override
	public void stopTimer() {
		// Both checks are null-safe, so calling stopTimer before any start does nothing.
		if (ticketingTimer != null) {
			ticketingTimer.cancel();
		}
		if (eventticketingTimeTask != null) {
			eventticketingTimeTask.cancel();
		}
	}

	/**
	 * Orders shows by dtShowDateTime ascending. Both show times must be non-null, or compareTo
	 * throws.
	 */
	protected class CompareShowTime implements Comparator<ShowBean> {
		@Override
		public int compare(ShowBean lhs, ShowBean rhs) {			
			return lhs.dtShowDateTime.compareTo(rhs.dtShowDateTime);
		}
	}
	
}
