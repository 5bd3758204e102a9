/*
 * Keeps the process-wide state the screens share, created once through getInstance with the
 * application context. Each taker and image helper is built lazily in a synchronized getter, so
 * every caller gets one shared instance; the v1 takers are given the v1 API util, and the event
 * misc and event show group takers the v2 util. Three maps cache drawables by bean or show group
 * id. It also holds the current v1 and v2 ticketing transactions; setting a v2 transaction starts
 * a ten-minute timer that, when it fires, logs the session out on a background thread and raises a
 * warning flag the screens read.
 */
package com.evnevo.citylineapps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.evnevo.AndroidApp.ImageUtil;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADTaker;
import com.evnevo.AndroidApp.Logging.LogTool;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.CityLine.CLTransactionUtil;
import com.evnevo.CityLine2.CLAPI2Exception;
import com.evnevo.CityLine2.CLAPIUtil2;
import com.evnevo.CityLine2.UTSVTransactionUtil;
import com.evnevo.Tools.encrypt.ExcryptException;
import com.evnevo.citylineapps.taker.*;
import com.google.android.gcm.GCMRegistrar;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

/**
 * The app's resource holder: one per process. Holds the takers, the image caches, the log tool and
 * the current ticketing transactions (v1 for movies, v2 for events).
 */
public class ResourceTaker extends _AbstractResourceTaker {

	public static final String APPID 					= "citylineapps";
	public static final String HTTPAPI_ADSOURCE 		= "http://app-api.example/java/ticketapp/android/adsource.api";
	public static final String HTTPAPI_AD 				= "http://app-api.example/java/ticketapp/android/adlist.api";
	public static final String HTTPAPI_LOG 				= "http://app-api.example/java/ticketapp/android/log.api";
	public static final String HTTPAPI_REGISTER_PUSH 	= "http://app-api.example/java/ticketapp/android/registerpush.api";
	public static final String REGISTER_PUSH_APPID 		= APPID;
	public static final String GCM_SENDER_ID 			= "citylineapps-push";
	/** Salt of the push token checksum; the push server holds the same. */
	public static final String PUSH_TOKEN_BASE 			= "citylineapps-token";
	/** AES key of the usage log; the log server holds the same. */
	public static final String LOG_ENCKEY 				= "citylineapps-log";

	/** Fixed fee added to the prices at the directors' club house (venue 11). */
	public static final double CTL_DIRECTORCLUB_FIXFEE 	= 20;
	/** A ticketing session lasts 10 minutes from login or from the last restart of its timer. */
	public static final long UTSV_TIMEOUT 				= 10 * 60 * 1000;
	/**
	 * Formats a time as minutes and seconds only; any hours are dropped.
	 */
	public static final SimpleDateFormat TICKETINGTIMERSDF = new SimpleDateFormat("mm:ss");

	/** Raised when a ticketing session ends on its own; the next event screen warns once and clears it. */
	public volatile boolean bnUTSVLoginForLogoutWarning = false;

	/**
	 * Set once, in getInstance; the application context outlives every activity, so holding it
	 * keeps no screen alive.
	 */
	private static Context appCtx;
	/**
	 * Shared by the v1 takers and the v1 transactions.
	 */
	private final CLAPIUtil clUtil;
	private final CLAPIUtil2 clUtil2;

	private LogTool logTool;
	private ImageUtil defImageUtil, lowQImageUtil;
	private ADTaker adTaker;
	private ADSourceTaker adSourceTaker;
	private ADSourceTaker2 adSourceTaker2;
	private VersionCheckTaker versionCheckTaker;
	private MiscTaker miscTaker;
	private ShowGroupTaker2 showGroupTaker;
	private ShowTaker3 showTaker;
	private ShowPriceTaker ticketPriceTaker;
	private EventMiscTaker eventMiscTaker;
	private EventShowGroupTaker eventShowGroupTaker;
	private EventTaker eventTaker;
	private EventShowTaker eventShowTaker;
	private EventShowPriceTaker eventShowPriceTaker;
	private EventShowLocationTaker eventShowLocationTaker;
	private EventShowAcsScheduleListTaker eventShowAcsScheduleListTaker;
	private EventShowGroupSupportInfoTaker eventShowGroupSupportInfoTaker;
	private EventShowEventSupportInfoTaker eventShowEventSupportInfoTaker;
	private EventShowSeatTemplateTaker eventShowSeatTemplateTaker;
	private EventShowSeatSupportInfoTaker eventShowSeatSupportInfoTaker;
	private EventShowSeatDetailTaker eventShowSeatDetailTaker;
	private EventShowSeatStatusTaker eventShowSeatStatusTaker;

	/**
	 * Plain maps keyed by id; nothing in this class removes their entries.
	 */
	private final Map<String, Drawable> mpShowGroupDrawable = new HashMap<String, Drawable>();
	private final Map<String, Drawable> mpEventDrawable = new HashMap<String, Drawable>();
	private final Map<String, Drawable> mpSeatPlanTemplateDrawable = new HashMap<String, Drawable>();

	/**
	 * Replaced on each successful create call; stays null until the first login.
	 */
	private CLTransactionUtil currentTransactionUtil;
	private UTSVTransactionUtil currentUTSVTransactionUtil;
	private Timer utsvTimer;
	/**
	 * elapsedRealtime at the last timer start, read by getUTSVTransactionRemainTime.
	 */
	private long lngUTSVTimerStart = 0;

	protected ResourceTaker(Context ctx) {
		super(ctx);
		// clUtil is given this holder; clUtil2 is built without it.
		clUtil = new CLAPIUtil(this);
		clUtil2 = new CLAPIUtil2();
	}

	/**
	 * Synchronized on the class so two first callers cannot build two holders; later calls ignore
	 * ctx and return the existing one.
	 */
	public static synchronized ResourceTaker getInstance(Context ctx) {
		if (_self == null) {
			appCtx = ctx.getApplicationContext();
			_self = new ResourceTaker(appCtx);
			// Registers for push once; GCMIntentService.onRegistered sends the id to the push server.
			if (GCMRegistrar.getRegistrationId(appCtx).length() == 0)
				GCMRegistrar.register(appCtx, GCM_SENDER_ID);
		}
		return (ResourceTaker) _self;
	}

	/** Escapes '\' and '$' so the text can stand as a replaceAll replacement. */
	public static String pathRE(String str) {
		// For example "$5" becomes "\$5", so replaceAll inserts it literally instead of reading a
		// group reference; null gives an empty string.
		return str == null ? "" : Matcher.quoteReplacement(str);
	}

	@Override
	public String getApplicationName() {
		return "citylineapps";
	}

	/** Called from the base constructor, so it reads the static context that getInstance sets first. */
	@Override
	public String getApplicationVersion() {
		try {
			// The versionName of this app's own package; the NameNotFoundException branch yields
			// an empty version.
			return appCtx.getPackageManager().getPackageInfo(appCtx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	@Override
	public String[] getSupportedLanguage() {
		return new String[] { LANG_ZH_TW, LANG_EN_US };
	}

	@Override
	public String getDefaultLanguage() {
		return LANG_DEFAULT;
	}

	public SimpleDateFormat getSimpleDateFormatLocale(String strLang, String strPattern) {
		// Only en_US gets Locale.US; any other value, null included, gets Locale.TAIWAN. A new
		// formatter is made on each call, so a caller may set its time zone without affecting
		// others.
		return new SimpleDateFormat(strPattern, LANG_EN_US.equals(strLang) ? Locale.US : Locale.TAIWAN);
	}

	public SimpleDateFormat getSimpleDateFormatLocale2(String strLang, String strPattern) {
		return getSimpleDateFormatLocale(strLang, strPattern);
	}

	/** Sizes the view to the screen width, at the height the drawable's aspect ratio gives. */
	public void resizeImageView(View v, int intDrawableId) {
		if (v == null)
			return;
		Drawable d = getResources().getDrawable(intDrawableId);
		// A drawable with no intrinsic width would divide by zero below, so the view is left as it
		// is.
		if (d.getIntrinsicWidth() <= 0)
			return;
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp == null)
			return;
		// Example: screen width 720 and a 640x100 drawable give 720*100/640 = 112 after integer
		// division.
		lp.height = getScreenWidth() * d.getIntrinsicHeight() / d.getIntrinsicWidth();
		v.setLayoutParams(lp);
	}

	/**
	 * Built lazily under the holder's lock, so all callers share one log tool.
	 */
	public synchronized LogTool getLogTool() {
		if (logTool == null)
			logTool = new LogTool(this, logtoolsp, HTTPAPI_LOG, APPID, LOG_ENCKEY);
		return logTool;
	}

	public synchronized ImageUtil getDefImageUtil() {
		if (defImageUtil == null)
			defImageUtil = ImageUtil.getInstance(this);
		return defImageUtil;
	}

	/**
	 * A separate private-mode helper, not the shared default instance.
	 */
	public synchronized ImageUtil getLowQImageUtil() {
		if (lowQImageUtil == null) {
			lowQImageUtil = new ImageUtil(this, ImageUtil.MODE_PRIVATE);
			// Example: a 1080 wide screen gives a target width of 270.
			lowQImageUtil.setTargetWidth(getScreenWidth() / 4);
		}
		return lowQImageUtil;
	}

	// Image caches, by bean id
	public Drawable getShowGroupDrawable(com.evnevo.CityLine.Beans.ShowGroupBean bean) {
		return mpShowGroupDrawable.get(bean.strId);
	}

	public void setShowGroupDrawable(com.evnevo.CityLine.Beans.ShowGroupBean bean, Drawable d) {
		mpShowGroupDrawable.put(bean.strId, d);
	}

	public Drawable getEventDrawable(com.evnevo.CityLine2.Beans.ShowEventBean bean) {
		return mpEventDrawable.get(bean.strId);
	}

	public void setEventDrawable(com.evnevo.CityLine2.Beans.ShowEventBean bean, Drawable d) {
		mpEventDrawable.put(bean.strId, d);
	}

	public Drawable getEventShowGroupSeatPlanTemplateDrawable(com.evnevo.CityLine2.Beans.ShowBean bean) {
		// Keyed by the show's group id, so every show of one group shares one seat plan template
		// drawable.
		return mpSeatPlanTemplateDrawable.get(bean.strShowGroupId);
	}

	public void setEventShowGroupSeatPlanTemplateDrawable(com.evnevo.CityLine2.Beans.ShowBean bean, Drawable d) {
		mpSeatPlanTemplateDrawable.put(bean.strShowGroupId, d);
	}

	// Takers
	public synchronized ADTaker getADTaker() {
		// Every taker getter follows this pattern: create on the first call under the lock, then
		// return the same instance.
		if (adTaker == null)
			adTaker = new ADTaker(this, HTTPAPI_AD, APPID);
		return adTaker;
	}

	public synchronized ADSourceTaker getADSourceTaker() {
		if (adSourceTaker == null)
			adSourceTaker = new ADSourceTaker(this, HTTPAPI_ADSOURCE, APPID);
		return adSourceTaker;
	}

	public synchronized ADSourceTaker2 getADSourceTaker2() {
		if (adSourceTaker2 == null)
			adSourceTaker2 = new ADSourceTaker2(this, HTTPAPI_ADSOURCE, APPID);
		return adSourceTaker2;
	}

	public synchronized VersionCheckTaker getVersionCheckTaker() {
		if (versionCheckTaker == null)
			versionCheckTaker = new VersionCheckTaker(this);
		return versionCheckTaker;
	}

	public synchronized MiscTaker getMiscTaker() {
		if (miscTaker == null)
			miscTaker = new MiscTaker(this, clUtil, "misc");
		return miscTaker;
	}

	public synchronized ShowGroupTaker2 getShowGroupTaker() {
		if (showGroupTaker == null)
			showGroupTaker = new ShowGroupTaker2(this, clUtil, "showgroup");
		return showGroupTaker;
	}

	/** Today's show groups are the same list: the splash loads it for the first screen. */
	public ShowGroupTaker2 getShowGroupTakerToday() {
		return getShowGroupTaker();
	}

	public synchronized ShowTaker3 getShowTaker() {
		if (showTaker == null)
			showTaker = new ShowTaker3(this, clUtil, "show");
		return showTaker;
	}

	public synchronized ShowPriceTaker getTicketPriceTaker() {
		if (ticketPriceTaker == null)
			ticketPriceTaker = new ShowPriceTaker(this, clUtil);
		return ticketPriceTaker;
	}

	public synchronized EventMiscTaker getEventMiscTaker() {
		// The event misc and event show group takers take the v2 util; the other event takers
		// below get only this holder and a name.
		if (eventMiscTaker == null)
			eventMiscTaker = new EventMiscTaker(this, clUtil2, "eventmisc");
		return eventMiscTaker;
	}

	public synchronized EventShowGroupTaker getEventShowGroupTaker() {
		if (eventShowGroupTaker == null)
			eventShowGroupTaker = new EventShowGroupTaker(this, clUtil2, "eventshowgroup");
		return eventShowGroupTaker;
	}

	public synchronized EventTaker getEventTaker() {
		if (eventTaker == null)
			eventTaker = new EventTaker(this, "event");
		return eventTaker;
	}

	public synchronized EventShowTaker getEventShowTaker() {
		if (eventShowTaker == null)
			eventShowTaker = new EventShowTaker(this, "eventshow");
		return eventShowTaker;
	}

	public synchronized EventShowPriceTaker getEventShowPriceTaker() {
		if (eventShowPriceTaker == null)
			eventShowPriceTaker = new EventShowPriceTaker(this, "eventshowprice");
		return eventShowPriceTaker;
	}

	public synchronized EventShowLocationTaker getEventShowLocationTaker() {
		if (eventShowLocationTaker == null)
			eventShowLocationTaker = new EventShowLocationTaker(this, "eventshowlocation");
		return eventShowLocationTaker;
	}

	public synchronized EventShowAcsScheduleListTaker getEventShowAcsScheduleListTaker() {
		if (eventShowAcsScheduleListTaker == null)
			eventShowAcsScheduleListTaker = new EventShowAcsScheduleListTaker(this, "eventacsschedule");
		return eventShowAcsScheduleListTaker;
	}

	public synchronized EventShowGroupSupportInfoTaker getEventShowGroupSupportInfoTaker() {
		if (eventShowGroupSupportInfoTaker == null)
			eventShowGroupSupportInfoTaker = new EventShowGroupSupportInfoTaker(this, "eventshowgroupsupportinfo");
		return eventShowGroupSupportInfoTaker;
	}

	public synchronized EventShowEventSupportInfoTaker getEventShowEventSupportInfoTaker() {
		if (eventShowEventSupportInfoTaker == null)
			eventShowEventSupportInfoTaker = new EventShowEventSupportInfoTaker(this, "eventshoweventsupportinfo");
		return eventShowEventSupportInfoTaker;
	}

	public synchronized EventShowSeatTemplateTaker getEventShowSeatTemplateTaker() {
		if (eventShowSeatTemplateTaker == null)
			eventShowSeatTemplateTaker = new EventShowSeatTemplateTaker(this, "eventseattemplate");
		return eventShowSeatTemplateTaker;
	}

	public synchronized EventShowSeatSupportInfoTaker getEventShowSeatSupportInfoTaker() {
		if (eventShowSeatSupportInfoTaker == null)
			eventShowSeatSupportInfoTaker = new EventShowSeatSupportInfoTaker(this, "eventseatsupportinfo");
		return eventShowSeatSupportInfoTaker;
	}

	public synchronized EventShowSeatDetailTaker getEventShowSeatDetailTaker() {
		if (eventShowSeatDetailTaker == null)
			eventShowSeatDetailTaker = new EventShowSeatDetailTaker(this, "eventseatdetail");
		return eventShowSeatDetailTaker;
	}

	public synchronized EventShowSeatStatusTaker getEventShowSeatStatusTaker() {
		if (eventShowSeatStatusTaker == null)
			eventShowSeatStatusTaker = new EventShowSeatStatusTaker(this, "eventseatstatus");
		return eventShowSeatStatusTaker;
	}

	// v1 (movie) transaction
	public CLTransactionUtil createUserTransaction(String strUser, String strPassword) throws ExcryptException, CLAPIException {
		// If createTransaction throws, the previously held transaction stays in place; on success
		// it is replaced without being logged out here.
		currentTransactionUtil = clUtil.createTransaction(getDeviceId(), strUser, strPassword, null);
		return currentTransactionUtil;
	}

	/** A non-member logs in with the first 6 digits of the credit card. */
	public CLTransactionUtil createAnonymousTransaction(String strCard) throws ExcryptException, CLAPIException {
		// User and password go as null and the card digits as the fourth argument.
		currentTransactionUtil = clUtil.createTransaction(getDeviceId(), null, null, strCard);
		return currentTransactionUtil;
	}

	public CLTransactionUtil getCurrentTransactionUtil() {
		return currentTransactionUtil;
	}

	// v2 (event) transaction
	public UTSVTransactionUtil createUserUTSVTransaction(String strUser, String strPassword) throws ExcryptException, CLAPI2Exception {
		// setCurrentUTSVTransaction runs only when creation succeeded, so a failed login leaves
		// the old session and its timer untouched.
		setCurrentUTSVTransaction(clUtil2.createTransaction(getDeviceId(), strUser, strPassword, null));
		return currentUTSVTransactionUtil;
	}

	public UTSVTransactionUtil createAnonymousUTSVTransaction(String strCard) throws ExcryptException, CLAPI2Exception {
		setCurrentUTSVTransaction(clUtil2.createTransaction(getDeviceId(), null, null, strCard));
		return currentUTSVTransactionUtil;
	}

	/**
	 * Private: only the two create methods set a session, each after a successful login.
	 */
	private synchronized void setCurrentUTSVTransaction(UTSVTransactionUtil util) {
		currentUTSVTransactionUtil = util;
		// A new login clears any pending timeout warning before the fresh timer starts.
		bnUTSVLoginForLogoutWarning = false;
		startUTSVTimer();
	}

	public synchronized UTSVTransactionUtil getCurrentUTSVTransactionUtil() {
		return currentUTSVTransactionUtil;
	}

	/** Ends the ticketing session: the server releases what was held and not paid. */
	public void logoutUTSVTransaction() {
		UTSVTransactionUtil util;
		// The swap and timer stop happen under the lock so a timer firing at the same moment sees
		// the cleared session and does nothing; the network call then runs outside the lock.
		synchronized (this) {
			util = currentUTSVTransactionUtil;
			currentUTSVTransactionUtil = null;
			stopUTSVTimer();
		}
		if (util != null) {
			// The screens call this on the main thread, where Android refuses network calls.
			final UTSVTransactionUtil old = util;
			new Thread("utsv-logout") {
				public void run() {
					try {
						// Works on the snapshot taken above, so a session created meanwhile is not
						// touched.
						old.logout();
					} catch (Exception e) {
						// the session may already be gone on the server
					}
				}
			}.start();
		}
	}

	/** (Re)starts the 10-minute countdown (elapsed time, which clock changes don't move); at zero the session is logged out and the warning raised. */
	public synchronized void startUTSVTimer() {
		stopUTSVTimer();
		lngUTSVTimerStart = android.os.SystemClock.elapsedRealtime();
		// A daemon timer, so a pending countdown does not keep the process alive.
		final Timer timer = new Timer(true);
		utsvTimer = timer;
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (ResourceTaker.this) {
					// cancel does not stop a task that is already running; this identity check
					// makes a task of a replaced or stopped timer do nothing. The call to
					// logoutUTSVTransaction re-enters this lock, which Java allows.
					if (utsvTimer == timer && currentUTSVTransactionUtil != null) {
						logoutUTSVTransaction();
						// Raised after the logout, so screens see the flag only once the session
						// is already cleared.
						bnUTSVLoginForLogoutWarning = true;
					}
				}
			}
		}, UTSV_TIMEOUT);
	}

	public synchronized void stopUTSVTimer() {
		if (utsvTimer != null)
			utsvTimer.cancel();
		// Nulling the field is what makes a late-running task fail its identity check.
		utsvTimer = null;
	}

	/** Milliseconds left in the session, exactly 0 once it is over. */
	public synchronized long getUTSVTransactionRemainTime() {
		// With no v2 session the result is 0 whatever the timer holds.
		if (currentUTSVTransactionUtil == null)
			return 0;
		// Example: started at 1,000,000 ms and now 1,300,000 gives 1,000,000 + 600,000 - 1,300,000
		// = 300,000 ms left; past the deadline the result is clamped to 0.
		return Math.max(0, lngUTSVTimerStart + UTSV_TIMEOUT - android.os.SystemClock.elapsedRealtime());
	}

	public void submitEventTransactionLog(int intNoOfTicket) {
		// The ticket count is logged as its decimal text, e.g. 3 as "3".
		getLogTool().logItem("eventtransaction", String.valueOf(intNoOfTicket));
	}
}
