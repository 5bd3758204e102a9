/*
 * Drives the Settings tab and the web-based screens that it and other parts of the app open, under
 * Robolectric. Most tests start from AppRunner.startApp, move from screen to screen with
 * AppRunner.follow, and read what a WebView loaded through its shadow's last loaded URL. Web
 * navigation is played by calling the WebView client's shouldOverrideUrlLoading directly. Mail
 * handling is tested by registering made-up mail activities with the shadow package manager. The
 * language test ends by switching back to English, and the update test puts the server's version
 * back in a finally block.
 */
package com.evnevo.citylineapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Settings (tab 4), the app's web pages, the BEA terms, the cinema rules, the banner browser, exit and update. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsWebTest {
	/**
	 * Common prefix for the info pages; each Settings button appends its own type name.
	 */
	static final String INFO = "http://m.ticketing.example/mobile/android/info.jsp?type=";

	@Test
	public void settingLinksMailHotlineAndUpdate() throws Exception {
		Activity s = setting();
		AppRunner.screenshot(s, "s01-setting");
		String imei = ResourceTaker.getInstance(s).getDeviceId();
		// Pairs of button id and the exact URL extra CommonWebActivity must receive; these are the
		// addresses before imei and lang are added.
		Object[][] links = { { R.id.btn_contactus, INFO + "contactus" }, { R.id.btn_cinemarule, INFO + "uarnr" },
				{ R.id.btn_unregister, "https://m.ticketing.example/mobile/android/unregIMEI.jsp" }, { R.id.btn_tc, INFO + "tnc" },
				{ R.id.btn_disclaimer, INFO + "disclaimer" }, { R.id.btn_privacy, "http://www.ticketing.example/eng/helpdesk/security.jsp" },
				{ R.id.btn_faq, "http://www.ticketing.example/eng/helpdesk/faq.jsp" } };
		for (Object[] l : links) {
			// Each click queues one started activity; taking it with getNextStartedActivity leaves
			// the queue empty for the next pair.
			s.findViewById((Integer) l[0]).performClick();
			Intent i = shadowOf(s).getNextStartedActivity();
			assertEquals(CommonWebActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(l[1], i.getStringExtra(CommonWebActivity.EXTRA_URL));
		}
		// Clicked again because the loop used up the earlier start; follow then really starts the
		// queued activity so its WebView loads.
		s.findViewById(R.id.btn_faq).performClick();
		Activity web = AppRunner.follow(s);
		// The FAQ address has no query, so the added parameters begin with '?'; the contact page
		// in the web test already has one, so there they follow with '&'.
		assertEquals("http://www.ticketing.example/eng/helpdesk/faq.jsp?imei=" + imei + "&lang=en_US", loaded(web));
		AppRunner.screenshot(web, "s02-commonweb");

		s.findViewById(R.id.btn_hotline).performClick();
		Intent dial = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:55550100", dial.getDataString());
		s.findViewById(R.id.btn_swupdate).performClick();
		Intent update = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals("https://market.android.com/details?id=com.evnevo.citylineapps", update.getDataString());

		// Feedback: two mail apps → the chooser lists both; the one picked gets the mail
		installMailApp(s, "com.mail.one");
		installMailApp(s, "com.mail.two");
		s.findViewById(R.id.btn_submitcomment).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView apps = chooser.getListView();
		assertEquals(2, apps.getAdapter().getCount());
		shadowOf(apps).performItemClick(1);
		Intent mail = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("com.mail.two", mail.getComponent().getPackageName());
		assertArrayEquals(new String[] { "feedback@ticketing.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(s.getString(R.string.submitcommet), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void languageIsSavedAndReadBackAtTheNextStart() throws Exception {
		Activity s = setting();
		assertEquals("en_US", rat().getCurrentLang());
		// Switching language finishes Settings and queues MainActivity with CLEAR_TOP; peek leaves
		// that start queued so follow can run it.
		s.findViewById(R.id.tabChi).performClick();
		assertTrue(s.isFinishing());
		// The choice is kept in the "Setting" preferences under LANGUAGE.
		assertEquals("zh_TW", RuntimeEnvironment.getApplication().getSharedPreferences("Setting", 0).getString("LANGUAGE", null));
		Intent back = shadowOf(s).peekNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		Activity main = AppRunner.follow(s);
		// Resources now resolve in Chinese, checked through the exit message string.
		assertEquals("確定離開城市電腦售票？", main.getString(R.string.exit_msg));

		// The next start reads the saved language back
		Activity zh = setting();
		assertEquals("zh_TW", rat().getCurrentLang());
		assertEquals("意見反映", ((TextView) zh.findViewById(R.id.btn_submitcomment)).getText().toString());
		AppRunner.screenshot(zh, "s03-setting-zh");
		zh.findViewById(R.id.btn_faq).performClick();
		// In Chinese the FAQ link moves to the Chinese help path.
		assertEquals("http://www.ticketing.example/chi/helpdesk/faq.jsp", shadowOf(zh).getNextStartedActivity().getStringExtra("URL"));
		// Switches back to English; following the restarted main screen confirms the exit message
		// is English again.
		zh.findViewById(R.id.tabEng).performClick();
		assertEquals("en_US", rat().getCurrentLang());
		assertEquals("Quit Cityline Tickets?", AppRunner.follow(zh).getString(R.string.exit_msg));
	}

	@Test
	public void webPagesAddImeiAndLangAndHandleExitMailAndPhone() throws Exception {
		Activity s = setting();
		String imei = rat().getDeviceId();
		s.findViewById(R.id.btn_contactus).performClick();
		Activity web = AppRunner.follow(s);
		// the address already has a query: the parameters follow with '&'
		assertEquals(INFO + "contactus&imei=" + imei + "&lang=en_US", loaded(web));
		WebView wv = (WebView) web.findViewById(R.id.webView);
		// An http address on the site loads inside the same WebView.
		navigate(wv, "http://m.ticketing.example/mobile/android/next.jsp");
		assertEquals("http://m.ticketing.example/mobile/android/next.jsp", loaded(web));
		// tel: links become ACTION_DIAL intents instead of loading.
		navigate(wv, "tel:55550199");
		Intent dial = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:55550199", dial.getDataString());
		// One mail app is enough here; the mailto: link becomes ACTION_SEND with the address in
		// EXTRA_EMAIL and the contact-us subject, and the page stays open.
		installMailApp(web, "com.mail.one");
		navigate(wv, "mailto:help@ticketing.example");
		Intent mail = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "help@ticketing.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(web.getString(R.string.contactus), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertFalse(web.isFinishing());
		// Navigating to the exit page finishes the activity.
		navigate(wv, "http://m.ticketing.example/mobile/android/exit.jsp");
		assertTrue(web.isFinishing());

		// SettingWebActivity: the same, with NOIMEIPARAMETER, "&amp;", and its results for the basket
		Intent i = new Intent(s, SettingWebActivity.class).putExtra("URL", "https://m.ticketing.example/mobile/android/pay.jsp?a=1&amp;b=2");
		SettingWebActivity pay = AppRunner.start(SettingWebActivity.class, i);
		assertEquals("https://m.ticketing.example/mobile/android/pay.jsp?a=1&b=2&imei=" + imei + "&lang=en_US", loaded(pay));
		AppRunner.screenshot(pay, "s04-settingweb");
		// Reuses the intent with NOIMEIPARAMETER set to "true", so the URL loads with nothing
		// added.
		i.putExtra("NOIMEIPARAMETER", "true").putExtra("URL", "https://m.ticketing.example/mobile/android/pay.jsp");
		SettingWebActivity bare = AppRunner.start(SettingWebActivity.class, i);
		assertEquals("https://m.ticketing.example/mobile/android/pay.jsp", loaded(bare));
		// Back finishes the screen with BasketActivity's cancel result code.
		bare.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(bare.isFinishing());
		assertEquals(BasketActivity.RESULTLISTENER_NONMEMBERINFORM_CANCEL, shadowOf(bare).getResultCode());
	}

	@Test
	public void beaTermsLinkOpensBeaDiscount() throws Exception {
		Activity show = showOnSale();
		screenshot(ShadowDialog.getLatestDialog(), "s05-nonmemberlogin");
		TextView reminder = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bea_reminder);
		// The BEA reminder in the non-member login dialog must hold exactly one link; its onClick
		// starts an ACTION_VIEW intent.
		URLSpan[] links = ((Spanned) reminder.getText()).getSpans(0, reminder.length(), URLSpan.class);
		assertEquals(1, links.length);
		links[0].onClick(reminder);
		Intent view = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Resolving through the package manager checks that the manifest routes this intent to
		// BeaDiscountActivity, not just that some intent was sent.
		ResolveInfo ri = show.getPackageManager().resolveActivity(view, 0);
		assertEquals(BeaDiscountActivity.class.getName(), ri.activityInfo.name);
		Activity bea = AppRunner.start(BeaDiscountActivity.class, view);
		// The BEA terms page gets imei and lang appended like the other web pages.
		assertEquals("https://m.ticketing.example/mobile/android/info.jsp?type=beatnc&imei=" + rat().getDeviceId() + "&lang=en_US", loaded(bea));
		AppRunner.screenshot(bea, "s05-beadiscount-page");
	}

	@Test
	public void cinemaRulesShowsItsText() throws Exception {
		AppRunner.startApp();
		Intent i = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), CinemaRulesActivity.class));
		// resolveActivity returns null for an explicit component that is not declared, so this
		// checks the manifest entry.
		assertNotNull("declared in the manifest", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0));
		Activity rules = AppRunner.start(CinemaRulesActivity.class, i);
		assertEquals(rules.getString(R.string.cinemarule_title), ((TextView) rules.findViewById(R.id.titleTextView)).getText().toString());
		assertEquals(rules.getString(R.string.cinemarule_msg), ((TextView) rules.findViewById(R.id.contentTextView)).getText().toString());
		AppRunner.screenshot(rules, "s06-cinemarules");
		rules.findViewById(R.id.btn_back).performClick();
		assertTrue(rules.isFinishing());
	}

	@Test
	public void bannerOpensTheSmallBrowser() throws Exception {
		Activity main = AppRunner.startApp();
		main.findViewById(R.id.tab2).performClick();
		Activity cinemas = AppRunner.follow(main);
		cinemas.findViewById(R.id.tabEventLocation).performClick();
		Activity venues = AppRunner.follow(cinemas);
		ListView list = (ListView) venues.findViewById(R.id.cinemalist);
		// The venue list fills asynchronously, so the test waits for a non-empty adapter before
		// clicking the first row.
		assertTrue("venues listed", AppRunner.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000));
		shadowOf(list).performItemClick(0);
		Activity venue = AppRunner.follow(venues);
		venue.findViewById(R.id.butLocation).performClick();
		EventVenueMapActivity map = (EventVenueMapActivity) AppRunner.follow(venue);
		// the banner shows the first ad (in-app) once the list has come
		assertTrue("banners loaded", AppRunner.waitFor(() -> map.adItems.size() > 0 && map.intAdIndex % map.adItems.size() == 0, 20000));
		map.findViewById(R.id.ADView).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof webDialog && d.isShowing());
		WebView wv = (WebView) d.findViewById(R.id.webView);
		assertEquals("http://app.example/android/ad1.jsp", shadowOf(wv).getLastLoadedUrl());
		screenshot(d, "s07-webdialog");
		// a link on the page: it loads here, and the page's history now has two entries
		shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
		shadowOf(wv).pushEntryToHistory("http://app.example/android/ad1.jsp");
		shadowOf(wv).pushEntryToHistory("http://app.example/android/ad1more.jsp");
		navigate(wv, "http://app.example/android/ad1more.jsp");
		assertEquals("http://app.example/android/ad1more.jsp", shadowOf(wv).getLastLoadedUrl());
		// Once the link has loaded, the progress bar is no longer visible.
		assertNotEquals(View.VISIBLE, d.findViewById(R.id.ProcessBar).getVisibility());
		d.findViewById(R.id.txtPrev).performClick();
		// Each toolbar label calls one WebView method once; the shadow counts those calls.
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		d.findViewById(R.id.txtNext).performClick();
		assertEquals(1, shadowOf(wv).getGoForwardInvocations());
		d.findViewById(R.id.txtRefresh).performClick();
		assertEquals(1, shadowOf(wv).getReloadInvocations());
		d.findViewById(R.id.txtClose).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void backExitsTheAppAndUpdatePromptOpensTheUpdateAddress() throws Exception {
		Activity main = AppRunner.startApp();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.exit_msg), shadowOf(exit).getTitle().toString());
		// System.exit is caught by installing ExitCatcher; the previous manager is restored in
		// finally so later code runs under it again.
		SecurityManager before = System.getSecurityManager();
		ExitCatcher sm = new ExitCatcher();
		System.setSecurityManager(sm);
		try {
			exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppRunner.idle();
		} catch (SecurityException e) {
			// System.exit stopped here
		} finally {
			System.setSecurityManager(before);
		}
		// The exit dialog's positive button must exit with status 0.
		assertEquals(Integer.valueOf(0), sm.status);

		// The splash: a newer version → confirm → the server's update address
		AppRunner.setServer("MiscApi", "version", "newer");
		try {
			Activity loading = AppRunner.launch();
			// The prompt appears only after the splash's version check comes back, so the test
			// waits for a showing AlertDialog.
			assertTrue(AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 20000));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppRunner.idle();
			Intent update = shadowOf(loading).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, update.getAction());
			assertEquals("http://app.example/android/update.jsp", update.getDataString());
			assertTrue(loading.isFinishing());
		} finally {
			AppRunner.setServer("MiscApi", "version", "current");
		}
	}

	/*
	 * Helpers
	 */

	/** Stops System.exit and keeps its status. */
	static class ExitCatcher extends SecurityManager {
		/**
		 * Status passed to System.exit; null until checkExit runs.
		 */
		Integer status;

		/**
		 * Both checkPermission overrides allow everything, so only exiting is refused while this
		 * manager is installed.
		 */
		@Override
		public void checkPermission(java.security.Permission p) {}

		@Override
		public void checkPermission(java.security.Permission p, Object context) {}

		@Override
		public void checkExit(int s) {
			status = s;
			// Throwing stops the exit; the test catches this SecurityException.
			throw new SecurityException("exit " + s);
		}
	}

	/** Saves what a dialog's window shows under target/screenshots/. */
	static void screenshot(Dialog d, String name) throws Exception {
		View v = d.getWindow().getDecorView();
		// A dialog's decor view may not have been laid out yet; it is measured at exactly the
		// screen width and at most the screen height, then laid out, so createBitmap gets a
		// non-zero size.
		if (v.getWidth() == 0) {
			android.util.DisplayMetrics dm = v.getResources().getDisplayMetrics();
			v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		}
		// An ARGB_8888 bitmap the size of the view is drawn into, then written as PNG at quality
		// 100.
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		java.io.File f = new java.io.File("target/screenshots/" + name + ".png");
		// Creates target/screenshots if it does not exist yet.
		f.getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static ResourceTaker rat() {
		// Gets the running instance through the base class's static accessor and casts it; the
		// tests use it for the current language and the device id.
		return (ResourceTaker) com.evnevo.AndroidApp._AbstractResourceTaker.getRunningInstance();
	}

	/** From the app's start to the Settings tab. */
	static Activity setting() throws Exception {
		Activity main = AppRunner.startApp();
		main.findViewById(R.id.tab4).performClick();
		Activity s = AppRunner.follow(main);
		// Fails early if the fourth tab leads anywhere other than SettingActivity.
		assertEquals(SettingActivity.class, s.getClass());
		return s;
	}

	static String loaded(Activity a) {
		// Expects the activity's layout to have a WebView with id webView.
		return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/** What the WebView does when a page links to the address. */
	static void navigate(WebView wv, String url) {
		// Calls the client's override hook directly and ignores its return value; idle then lets
		// any started work run.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		AppRunner.idle();
	}

	/** A mail app: takes ACTION_SEND of HTML and "mailto:" addresses. */
	static void installMailApp(Activity a, String pkg) throws Exception {
		// The component is named after the package; addActivityIfNotPresent makes it resolvable
		// before the filters are attached.
		ComponentName cn = new ComponentName(pkg, pkg + ".Compose");
		org.robolectric.shadows.ShadowPackageManager pm = shadowOf(a.getPackageManager());
		pm.addActivityIfNotPresent(cn);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		// One filter takes ACTION_SEND of text/html and the other ACTION_SENDTO of mailto:
		// addresses.
		send.addDataType("text/html");
		pm.addIntentFilterForActivity(cn, send);
		IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
		sendTo.addCategory(Intent.CATEGORY_DEFAULT);
		sendTo.addDataScheme("mailto");
		pm.addIntentFilterForActivity(cn, sendTo);
	}

	/** From the start: the first movie → its show times → a show on sale, with its non-member login open. */
	static Activity showOnSale() throws Exception {
		// Reuses MoviePurchaseTest's route from the start to a show on sale; the click and idle
		// then open its non-member login.
		ShowDetailActivity show = MoviePurchaseTest.openShowFromStart();
		show.findViewById(R.id.nonmemberlogin).performClick();
		AppRunner.idle();
		return show;
	}
}
