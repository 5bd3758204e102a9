/*
 * Runs the app through AppRunner against the replacement server's MiscApi class, whose static
 * fields the tests set (adSource) and read (logs, impressions) by reflection. Each ad test picks
 * an ad source before starting the app, then waits for the matching child of MainActivity's ADView
 * to become visible and for taps to start the expected activity. The logging tests push items into
 * LogTool's SharedPreferences queue until a send is due, then check the single line the server
 * received. Every banner a test creates goes into the banners list so that reset can destroy it,
 * and adSource is put back to MTELAD after each test.
 */
package com.evnevo.citylineapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnevo.AndroidApp.AD.ADActivity;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.Logging.LogTool;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.pixelad.AdControl;
import com.privevan.ad.ABNPView;
import com.privevan.demo.AmazeDemoActivity;
import com.privevan.demo.AmazeDemoPage2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

/** Banners (in-house list, Amaze, PixelAd splash), the Amaze demo and the usage log, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsLoggingTest {

	/**
	 * The server lives in the system class loader and keeps its lists from test to test, so they
	 * are emptied first; later size and containsKey checks then see only this test's sends.
	 */
	@Before
	public void clearServer() throws Exception {
		AppRunner.startServer();
		logs().clear();
		impressions().clear();
	}

	/** Banners of this test's screens; their timers are stopped after it, as the screens' onDestroy would. */
	final List<ADView> banners = new java.util.ArrayList<ADView>();
	/**
	 * Set by startMain and null until then; tests use it to find views, take screenshots and
	 * follow the activities it starts.
	 */
	Activity main;

	/**
	 * adSource is a static on the shared server and would otherwise carry into the next test,
	 * including tests in other classes.
	 */
	@After
	public void reset() throws Exception {
		AppRunner.setServer("MiscApi", "adSource", "MTELAD");
		for (ADView ad : banners)
			ad.destroy();
	}

	/** The app from its start to MainActivity; returns its banner. */
	ADView startMain() throws Exception {
		// startApp waits for LoadingActivity to finish and follows it, so the result is the
		// MainActivity it started.
		main = AppRunner.startApp();
		ADView ad = (ADView) main.findViewById(R.id.adView);
		// Recorded so that reset destroys it even if the test fails before reaching its end.
		banners.add(ad);
		return ad;
	}

	@SuppressWarnings("unchecked")
	static List<String> logs() throws Exception {
		// Reflection returns the server's own list object, so a list taken once still shows sends
		// made later; the waitFor checks rely on this.
		return (List<String>) AppRunner.server("MiscApi").getField("logs").get(null);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Integer> impressions() throws Exception {
		// The same live map; the in-house test waits for the keys "1" and "2".
		return (Map<String, Integer>) AppRunner.server("MiscApi").getField("impressions").get(null);
	}

	/** The banner's one visible child (the in-house image, or an ad service's view), or null. */
	static View shownBanner(ADView ad) {
		// Children are checked in index order and the first visible one is returned; null means
		// nothing is shown, which the no-ad test asserts.
		for (int i = 0; i < ad.getChildCount(); i++)
			if (ad.getChildAt(i).getVisibility() == View.VISIBLE)
				return ad.getChildAt(i);
		return null;
	}

	static SharedPreferences logQueue() {
		// Mode 0 is MODE_PRIVATE; the tests read LogTool's queued text (PREF_PARAM) and item count
		// (PREF_PARAMINDEX) from this file.
		return RuntimeEnvironment.getApplication().getSharedPreferences(_AbstractResourceTaker.PREFS_LOGTOOL_NAME, 0);
	}

	/** Queues items one by one until the n-th (which may be sent, emptying the queue). */
	static void logUntil(int n, String strItem) throws Exception {
		// The count starts from what is already queued, so items logged at app start count toward
		// n; if the index is 3 and n is 5, two items are logged, and if it is already n or more,
		// none are.
		for (int i = logQueue().getInt(LogTool.PREF_PARAMINDEX, 0); i < n; i++) {
			// The loop variable changes, so a final copy is captured for the lambda.
			final int before = i;
			ResourceTaker.getInstance(RuntimeEnvironment.getApplication()).getLogTool().logItem("test", strItem);
			// Waits for the index to move: it either rises by one or drops to 0 when the queue is
			// sent. If it does not move within 20 s, the assertion fails.
			assertTrue(AppRunner.waitFor(() -> logQueue().getInt(LogTool.PREF_PARAMINDEX, 0) != before, 20000));
		}
	}

	@Test
	public void inHouseBannerRotatesServerListAndOpensTappedAd() throws Exception {
		ADView ad = startMain();
		ImageView banner = (ImageView) ad.getChildAt(0);
		// Taken once; because the map is live, the later waits see impressions counted after this
		// line.
		Map<String, Integer> impressions = impressions();
		// the first shown is the list's second item (BROWSER), then the first (INAPP) after its 5 s
		assertTrue("banner shown", AppRunner.waitFor(() -> banner.getDrawable() != null, 20000));
		// Kept to detect rotation by reference: a new drawable is a different object, even for a
		// similar image.
		android.graphics.drawable.Drawable first = banner.getDrawable();
		assertSame(banner, shownBanner(ad));
		assertTrue("impression counted", AppRunner.waitFor(() -> impressions.containsKey("2"), 20000));
		AppRunner.screenshot(main, "13-01-main-banner");
		// getNextStartedActivity consumes this intent, so the later follow(main) sees only the
		// start caused by the second click.
		banner.performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://app.example/android/ad2.jsp", browser.getDataString());

		// Compares by reference against the drawable kept earlier.
		assertTrue("banner rotates", AppRunner.waitFor(() -> banner.getDrawable() != first, 20000));
		assertTrue("impression counted", AppRunner.waitFor(() -> impressions.containsKey("1"), 20000));
		banner.performClick();
		// This item opens inside the app, so the started intent names ADActivity and carries the
		// address as the "url" extra.
		Activity page = AppRunner.follow(main);
		assertEquals(ADActivity.class, page.getClass());
		assertEquals("http://app.example/android/ad1.jsp", page.getIntent().getStringExtra("url"));
		AppRunner.screenshot(page, "13-02-adactivity");
	}

	@Test
	public void splashAdFromLoadingIsTheSecondSourcesPixelAd() throws Exception {
		// Set before startMain so that LoadingActivity's load already sees the new source.
		AppRunner.setServer("MiscApi", "adSource", "PIXELAD");
		ADView ad = startMain();
		AdControl splash = (AdControl) main.findViewById(R.id.adControl);
		assertEquals(View.VISIBLE, splash.getVisibility());
		// the banner below takes the same source
		assertTrue(AppRunner.waitFor(() -> shownBanner(ad) instanceof AdControl, 20000));
		AppRunner.screenshot(main, "13-03-main-pixelad");
	}

	@Test
	public void amazeBannerShowsTheCampaignsImagesAndOpensItsLink() throws Exception {
		AppRunner.setServer("MiscApi", "adSource", "AMAZE");
		ADView ad = startMain();
		// the splash: the zone's crazy ad over the screen until its close button
		assertTrue(AppRunner.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 20000));
		Activity splash = AppRunner.follow(main);
		// The crazy ad is the content's first child, and its third child is the WebView whose last
		// loaded address is checked.
		ViewGroup crazy = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://ads.example/splash.html", shadowOf((WebView) crazy.getChildAt(2)).getLastLoadedUrl());
		AppRunner.screenshot(splash, "13-04-amaze-splash");
		// Clicking the close button must finish the splash screen.
		splash.findViewById(100).performClick();
		assertTrue(splash.isFinishing());
		// Waits until an ABNPView is the visible child and holds two children.
		assertTrue(AppRunner.waitFor(() -> shownBanner(ad) instanceof ABNPView && ((ABNPView) shownBanner(ad)).getChildCount() == 2, 20000));
		AppRunner.screenshot(main, "13-04-main-amaze");
		assertEquals(View.GONE, main.findViewById(R.id.adControl).getVisibility());
		// The campaign's view becomes clickable only once loaded, and clicking earlier would start
		// nothing.
		assertTrue(AppRunner.waitFor(() -> shownBanner(ad).isClickable(), 20000));
		shownBanner(ad).performClick();
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://ads.example/landing.html", link.getDataString());
	}

	@Test
	public void amazeDemoLabelChangesAndButtonOpensPage2() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Started directly with its own intent, without the launcher path or the server's ad
		// source.
		Activity demo = AppRunner.start(AmazeDemoActivity.class, new Intent(ctx, AmazeDemoActivity.class));
		TextView label = (TextView) demo.findViewById(R.color.black);
		// The label's text is replaced once the demo's updates run, so its "Time passed" prefix is
		// waited for.
		assertTrue(AppRunner.waitFor(() -> label.getText().toString().startsWith("Time passed"), 20000));
		AppRunner.screenshot(demo, "13-05-amazedemo");
		demo.findViewById(R.color.yellow).performClick();
		Activity page2 = AppRunner.follow(demo);
		assertEquals(AmazeDemoPage2Activity.class, page2.getClass());
		assertEquals("Page2", ((TextView) page2.findViewById(R.color.black)).getText().toString());
		AppRunner.screenshot(page2, "13-06-amazedemo-page2");
	}

	@Test
	public void usageLogIsQueuedThenSentEncryptedPastItsItemLimit() throws Exception {
		startMain();
		// a screen that turns runtime logging on logs one runtime item at once
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
		c.get().bnRuntimeLogging = true;
		// Added to banners so that reset stops this second screen's banner as well.
		banners.add((ADView) c.get().findViewById(R.id.adView));
		c.start().resume();
		assertTrue(AppRunner.waitFor(() -> logQueue().getString(LogTool.PREF_PARAM, "").contains("=runtime&"), 20000));

		// Queues items until one past the item limit, which triggers the send.
		logUntil(LogTool.BUFFERITEMLIMIT + 1, "x");
		List<String> logs = logs();
		// Done means exactly one line reached the server and the queue's index is back to 0.
		assertTrue(AppRunner.waitFor(() -> logs.size() == 1 && logQueue().getInt(LogTool.PREF_PARAMINDEX, -1) == 0, 20000));
		String log = logs.get(0);
		// The line numbers every item queued since app start, beginning with the app-start section
		// item; the test's last "x" item is number 26.
		assertTrue(log, log.startsWith("items=26&cat1=section&item1=appstart&period1="));
		assertTrue(log, log.contains("=runtime&item") && log.contains("&cat26=test&item26=x&period26="));
		// Ends the hand-built screen, since AppRunner's running list does not hold it.
		c.pause().stop().destroy();
	}

	@Test
	public void logIsSentOncePastItsSizeLimitNotBefore() throws Exception {
		startMain();
		StringBuilder half = new StringBuilder();
		// Grows in steps of ten to at least limit/2 + 100 characters; with a limit of 1000 the
		// item is 600 characters, so one item (600) stays under the limit and two (1200) exceed
		// it.
		while (half.length() < LogTool.BUFFERSIZELIMIT / 2 + 100)
			half.append("0123456789");
		// Items already queued by app start; the two test items become numbers n+1 and n+2.
		int n = logQueue().getInt(LogTool.PREF_PARAMINDEX, 0);
		logUntil(n + 1, half.toString());
		logUntil(n + 2, half.toString());
		List<String> logs = logs();
		assertTrue(AppRunner.waitFor(() -> logs.size() == 1, 20000));
		String log = logs.get(0);
		// An items count of n+2 shows that the first large item alone did not trigger a send.
		assertTrue(log, log.startsWith("items=" + (n + 2) + "&"));
		assertTrue(log.contains("&item" + (n + 1) + "=" + half + "&") && log.contains("&item" + (n + 2) + "=" + half + "&"));
	}

	@Test
	public void noAdSourceShowsNoBannerNorSplash() throws Exception {
		AppRunner.setServer("MiscApi", "adSource", "NOAD");
		ADView ad = startMain();
		// Waits until the banner has taken the server's source.
		assertTrue(AppRunner.waitFor(() -> "NOAD".equals(ad.getADSource()), 20000));
		// A check that never holds simply idles the main looper for 2.5 s, giving any late banner
		// or splash time to appear; the false result is ignored.
		AppRunner.waitFor(() -> false, 2500);
		assertNull(shownBanner(ad));
		assertEquals(View.GONE, main.findViewById(R.id.adControl).getVisibility());
	}

	@Test
	public void failedAdSourceFallsBackToInHouseBanner() throws Exception {
		// With no source value on the server, the app must end up on MTELAD and show the in-house
		// image.
		AppRunner.setServer("MiscApi", "adSource", null);
		ADView ad = startMain();
		ImageView banner = (ImageView) ad.getChildAt(0);
		assertTrue(AppRunner.waitFor(() -> banner.getDrawable() != null, 20000));
		assertEquals("MTELAD", ad.getADSource());
		assertSame(banner, shownBanner(ad));
	}
}
