/*
 * Walks the app's movie browsing screens under Robolectric from the start screen and checks what
 * each screen lists and which activity and extras each tap launches. Tests move between screens
 * with AppRunner.startApp and AppRunner.follow, wait on lists filled in the background with
 * AppRunner.waitFor, and read dialogs through ShadowDialog.getLatestDialog. The helpers
 * cinemaNames and times walk the view tree a movie or cinema screen builds for its schedule. They
 * treat each row carrying R.id.cinamaname as a cinema header and every clickable TextView as a
 * show time. Expected names, prices and counts match the data the server returns.
 */
package com.evnevo.citylineapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The movie screens from the app's start: today's movies, a movie's times, cinemas, a cinema's map, one showing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieScreensTest {

	/**
	 * Start screen: the same movies in grid and list form, the back-key exit prompt, and opening a
	 * movie with its dates.
	 */
	@Test
	public void mainShowsTodaysMoviesAsGridAndListAndOpensOne() throws Exception {
		MainActivity main = (MainActivity) AppRunner.startApp();
		// MainList is the grid and MainList2 the list; only one is visible at a time.
		AbsListView grid = main.findViewById(R.id.MainList), list = main.findViewById(R.id.MainList2);
		assertTrue(AppRunner.waitFor(() -> grid.getChildCount() > 0, 20000));
		assertEquals(View.VISIBLE, grid.getVisibility());
		int movies = grid.getAdapter().getCount();
		assertTrue(movies > 0);

		// The view-type button shows the list and hides the grid, with the same movie count.
		main.findViewById(R.id.btn_viewtype).performClick();
		assertTrue(AppRunner.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0, 20000));
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(movies, list.getAdapter().getCount());
		shot(main, "61-main-list");

		// Back opens an exit prompt; its negative button keeps the app running.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals(main.getString(R.string.exit_msg), shadowOf(exit).getTitle().toString());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());

		View first = list.getChildAt(0);
		list.performItemClick(first, 0, 0);
		// peekNextStartedActivity leaves the intent in place so follow can still start that
		// screen.
		Intent next = shadowOf(main).peekNextStartedActivity();
		assertEquals(MovieDetailActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(next.getStringExtra("SHOWID"));
		// Start and end dates use yyyy-MM-dd HH:mm:ss, for example 2024-01-31 20:15:00.
		assertTrue(next.getStringExtra("SHOWSTARTDATE").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(next.getStringExtra("SHOWENDDATE").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		String title = ((TextView) first.findViewById(R.id.itemTitle)).getText().toString();
		Activity detail = AppRunner.follow(main);
		assertTrue(AppRunner.waitFor(() -> title.equals(text(detail, R.id.textMovieName)), 20000));
	}

	/**
	 * Movie detail: filtering times by district, an empty district, and the extras of a show tap.
	 */
	@Test
	public void movieDetailNarrowsTimesByDistrictAndOpensAShow() throws Exception {
		MovieDetailActivity detail = openMovie(AppRunner.startApp(), "Harbour Lights");
		LinearLayout cinemas = detail.findViewById(R.id.cinemalist);
		assertTrue(AppRunner.waitFor(() -> cinemaNames(cinemas).size() > 0 && !detail.isLoading(), 20000));
		assertEquals("Leung Ka Yan", text(detail, R.id.textMovieDirector));
		assertEquals(View.GONE, detail.findViewById(R.id.tabsection).getVisibility());
		Gallery dates = detail.findViewById(R.id.galleryDateList);
		// The date gallery offers at least three days.
		assertTrue(dates.getAdapter().getCount() >= 3);
		detail.findViewById(R.id.descriptiontabheader).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.descriptionbox).getVisibility());
		shot(detail, "62-moviedetail");
		List<String> all = cinemaNames(cinemas);

		detail.findViewById(R.id.district_hki).performClick();
		AppRunner.idle();
		List<String> hki = cinemaNames(cinemas);
		assertTrue(all.size() > hki.size());
		// The HKI district narrows the schedule to a single cinema.
		assertEquals(java.util.Arrays.asList("Central Palace Cinema"), hki);

		detail.findViewById(R.id.district_nt).performClick();
		AppRunner.idle();
		// A district with no cinema leaves one header row that carries the "no cinema" text, so
		// cinemaNames returns that text.
		assertEquals(java.util.Arrays.asList(detail.getString(R.string.no_cinema_avaliable)), cinemaNames(cinemas));

		detail.findViewById(R.id.district_hki).performClick();
		AppRunner.idle();
		TextView time = times(cinemas).get(0);
		time.performClick();
		AppRunner.idle();
		Intent next = shadowOf(detail).peekNextStartedActivity();
		assertEquals(ShowDetailActivity.class.getName(), next.getComponent().getClassName());
		// The show intent carries the venue id of the remaining cinema and marks its origin as the
		// movie detail screen.
		assertEquals("2", next.getStringExtra("VENUEID"));
		assertEquals("MOVIEDETAIL", next.getStringExtra("FROM"));
	}

	/**
	 * Cinema list: a tap opens the cinema and a long click opens its map, both with the same venue
	 * id.
	 */
	@Test
	public void cinemaListOpensACinemaAndItsMapOnLongClick() throws Exception {
		Activity main = AppRunner.startApp();
		main.findViewById(R.id.tab2).performClick();
		CinemaListActivity list = (CinemaListActivity) AppRunner.follow(main);
		AbsListView cinemas = list.findViewById(R.id.cinemalist);
		assertTrue(AppRunner.waitFor(() -> cinemas.getChildCount() > 0, 20000));
		// Five cinemas are listed; the first row is venue 1.
		assertEquals(5, cinemas.getAdapter().getCount());
		shot(list, "63-cinemalist");
		View first = cinemas.getChildAt(0);
		assertEquals("Harbourfront Cinema", ((TextView) first.findViewById(R.id.itemCinemaName)).getText().toString());

		cinemas.performItemClick(first, 0, 0);
		// getNextStartedActivity removes the intent, so the long click's intent is the next one
		// read.
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(CinemaActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("VENUEID"));

		assertTrue(first.performLongClick());
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(CinemaMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("1", map.getStringExtra("VENUEID"));
	}

	/**
	 * One cinema's screen: its movies for another date, a show tap, and its map.
	 */
	@Test
	public void cinemaShowsItsMoviesPerDateOpensAShowAndItsMap() throws Exception {
		// Position 1 is the second row of the cinema list.
		CinemaActivity cinema = openCinema(AppRunner.startApp(), 1);
		LinearLayout movies = cinema.findViewById(R.id.showgrouplist);
		assertTrue(AppRunner.waitFor(() -> times(movies).size() > 0 && !cinema.isLoading(), 20000));
		assertEquals("Central Palace Cinema", text(cinema, R.id.textCinemaName));
		shot(cinema, "64-cinema");
		Gallery dates = cinema.findViewById(R.id.galleryDateList);
		String day = cinema.strTargetDate;
		dates.setSelection(1); // a later day, whose morning shows are still to come at any hour of the test
		// The date change has taken effect once strTargetDate differs and the later day's movie is
		// listed.
		assertTrue(AppRunner.waitFor(() -> !day.equals(cinema.strTargetDate) && cinemaNames(movies).contains("Paper Boats"), 20000));

		times(movies).get(0).performClick();
		AppRunner.idle();
		Intent show = shadowOf(cinema).getNextStartedActivity();
		assertEquals(ShowDetailActivity.class.getName(), show.getComponent().getClassName());
		assertEquals("CINEMA", show.getStringExtra("FROM"));
		// The show intent carries the cinema's selected date and marks its origin as the cinema
		// screen.
		assertEquals(cinema.strTargetDate, show.getStringExtra("DATE"));

		cinema.findViewById(R.id.butLocation).performClick();
		CinemaMapActivity map = (CinemaMapActivity) AppRunner.follow(cinema);
		assertTrue(AppRunner.waitFor(() -> text(map, R.id.textCinemaName).length() > 0, 20000));
		assertEquals("Central Palace Cinema", text(map, R.id.textCinemaName));
		assertEquals("G/F, 18 Queen's Road Central, Central, Hong Kong", text(map, R.id.textAddress));
		assertEquals("2100 0002", text(map, R.id.textPhone));
		assertEquals(1, map.mItemizedOverlay.size());
		// Latitude in E6 units is millionths of a degree, so 22282000 is 22.282 degrees.
		assertEquals(22282000, map.mMapView.getMapCenter().getLatitudeE6());
		shot(map, "65-cinemamap");
	}

	/**
	 * Show detail: the showing's fields, the seat plan load, and the two login dialogs and
	 * register link.
	 */
	@Test
	public void showDetailShowsTheShowingAndItsButtons() throws Exception {
		MovieDetailActivity detail = openMovie(AppRunner.startApp(), "Harbour Lights");
		LinearLayout cinemas = detail.findViewById(R.id.cinemalist);
		assertTrue(AppRunner.waitFor(() -> times(cinemas).size() > 0 && !detail.isLoading(), 20000));
		((Gallery) detail.findViewById(R.id.galleryDateList)).setSelection(1); // a day whose shows are all on sale
		// Waits until the second date is the screen's target date, so the times read next belong
		// to it.
		assertTrue(AppRunner.waitFor(() -> detail.dateList.get(1).equals(detail.strTargetDate), 20000));
		detail.findViewById(R.id.district_hki).performClick();
		AppRunner.idle();
		List<TextView> times = times(cinemas);
		String time = times.get(0).getText().toString();
		times.get(0).performClick();
		ShowDetailActivity show = (ShowDetailActivity) AppRunner.follow(detail);
		assertTrue(AppRunner.waitFor(() -> text(show, R.id.textSchPrice).length() > 0 && !show.isLoading(), 20000));
		assertEquals("Harbour Lights", text(show, R.id.textMovieName));
		assertEquals(time, text(show, R.id.textSchTime));
		assertEquals("Central Palace Cinema - Grand Hall", text(show, R.id.textCinemaName));
		assertEquals("$85", text(show, R.id.textSchPrice));
		assertTrue(text(show, R.id.textSchDate).matches("\\d\\d/\\d\\d\\(.+\\)"));
		// The show screen's date gallery has one entry per time listed for that cinema.
		assertEquals(times.size(), ((Gallery) show.findViewById(R.id.galleryDateList)).getAdapter().getCount());
		assertTrue(AppRunner.waitFor(() -> shadowOf((android.webkit.WebView) show.findViewById(R.id.webViewSeatTable))
				.getLastLoadDataWithBaseURL() != null, 20000));
		// The seat plan is loaded as data with a base address under /seatplan/.
		assertTrue(shadowOf((android.webkit.WebView) show.findViewById(R.id.webViewSeatTable)).getLastLoadDataWithBaseURL()
				.baseUrl.contains("/seatplan/"));
		shot(show, "66-showdetail");

		show.findViewById(R.id.login).performClick();
		// Each login button opens its own dialog class; each dialog is dismissed before the next
		// button.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShowDetailActivity.LoginDialog);
		ShadowDialog.getLatestDialog().dismiss();
		show.findViewById(R.id.nonmemberlogin).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShowDetailActivity.NonMemberLoginDialog);
		ShadowDialog.getLatestDialog().dismiss();
		show.findViewById(R.id.register).performClick();
		Intent web = shadowOf(show).getNextStartedActivity();
		assertEquals(CommonWebActivity.class.getName(), web.getComponent().getClassName());
		// Register opens a web screen whose URL ends in /getIMEI.jsp.
		assertTrue(web.getStringExtra("URL").endsWith("/getIMEI.jsp"));
	}

	/**
	 * Tab bar: the current tab does nothing, other tabs open their screens, and leaving the cinema
	 * tab finishes it.
	 */
	@Test
	public void tabBarSwitchesBetweenItsScreens() throws Exception {
		Activity main = AppRunner.startApp();
		main.findViewById(R.id.tab1).performClick();
		assertNull("the current tab does nothing", shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.tab2).performClick();
		Activity list = AppRunner.follow(main);
		assertFalse("the movie tab stays behind", main.isFinishing());
		list.findViewById(R.id.tab1).performClick();
		Intent back = shadowOf(list).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// Going back to the movie tab finishes the cinema list, so it does not stay behind.
		assertTrue(list.isFinishing());
		list.findViewById(R.id.tab4).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// The events tab, tapped on the movie screen, opens the event list.
		main.findViewById(R.id.tab3).performClick();
		assertEquals(EventListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * A show past midnight asks for confirmation before its screen opens, and a category III movie
	 * shows a warning there.
	 */
	@Test
	public void midnightShowAsksForConfirmationAndCategoryThreeWarns() throws Exception {
		MovieDetailActivity detail = openMovie(AppRunner.startApp(), "Kowloon Nights");
		LinearLayout cinemas = detail.findViewById(R.id.cinemalist);
		assertTrue(AppRunner.waitFor(() -> times(cinemas).size() > 0 && !detail.isLoading(), 20000));
		assertEquals("the category III mark", View.VISIBLE, detail.findViewById(R.id.imageClassThree).getVisibility());
		Gallery dates = detail.findViewById(R.id.galleryDateList);
		TextView midnight = null;
		// Steps through the dates until one lists a time starting with "00:"; within a day the
		// last such time found is kept.
		for (int i = 0; midnight == null && i < dates.getAdapter().getCount(); i++) {
			dates.setSelection(i);
			int day = i;
			// The day index is copied into an effectively final local for the lambda.
			assertTrue(AppRunner.waitFor(() -> detail.dateList.get(day).equals(detail.strTargetDate) && times(cinemas).size() > 0, 20000));
			for (TextView t : times(cinemas))
				if (t.getText().toString().startsWith("00:"))
					midnight = t;
		}
		assertNotNull("a show past midnight", midnight);
		midnight.performClick();
		AppRunner.idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		String msg = shadowOf(ask).getMessage().toString();
		// The prompt shows the time with "00:" written as "12:", for example "00:15" as "12:15",
		// and contains no leftover "%%%".
		assertTrue(msg, msg.contains(midnight.getText().toString().replace("00:", "12:")) && !msg.contains("%%%"));
		// Nothing starts until the prompt is accepted.
		assertNull(shadowOf(detail).peekNextStartedActivity());
				ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
		ShowDetailActivity show = (ShowDetailActivity) AppRunner.follow(detail);
		// A new alert, not the midnight prompt, must appear on the show screen; its message is the
		// warning text.
		assertTrue(AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != ask, 20000));
		assertEquals(show.getString(R.string.warning_msg), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	// ---- helpers

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The screen as drawn after a layout pass (a click's changes are laid out on the next frame). */
	static void shot(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		if (v.getWidth() > 0) {
			v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
			v.layout(0, 0, v.getWidth(), v.getHeight());
		}
		AppRunner.screenshot(a, name);
	}

	/**
	 * Opens the cinema tab and taps the row at position, waiting until the list has more than
	 * position rows; the position is also passed as the row id.
	 */
	static CinemaActivity openCinema(Activity main, int position) throws Exception {
		main.findViewById(R.id.tab2).performClick();
		Activity list = AppRunner.follow(main);
		AbsListView cinemas = list.findViewById(R.id.cinemalist);
		assertTrue(AppRunner.waitFor(() -> cinemas.getChildCount() > position, 20000));
		cinemas.performItemClick(cinemas.getChildAt(position), position, position);
		return (CinemaActivity) AppRunner.follow(list);
	}

	/**
	 * Searches only the grid rows currently present and fails the test when no title matches name.
	 */
	static MovieDetailActivity openMovie(Activity main, String name) throws Exception {
		AbsListView grid = main.findViewById(R.id.MainList);
		assertTrue(AppRunner.waitFor(() -> grid.getChildCount() > 0, 20000));
		for (int i = 0; i < grid.getChildCount(); i++) {
			View v = grid.getChildAt(i);
			if (name.equals(((TextView) v.findViewById(R.id.itemTitle)).getText().toString())) {
				grid.performItemClick(v, i, i);
				return (MovieDetailActivity) AppRunner.follow(main);
			}
		}
		throw new AssertionError("no movie " + name);
	}

	/** The cinema headers of the schedule, in order. */
	static List<String> cinemaNames(ViewGroup schedule) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < schedule.getChildCount(); i++) {
			View v = schedule.getChildAt(i).findViewById(R.id.cinamaname);
			if (v != null)
				names.add(((TextView) v).getText().toString());
		}
		return names;
	}

	/** The show times of the schedule that can be tapped. */
	static List<TextView> times(ViewGroup schedule) {
		List<TextView> out = new ArrayList<TextView>();
		collect(schedule, out);
		return out;
	}

	/**
	 * A clickable TextView is added without looking inside it; other groups are walked
	 * depth-first, so the order follows the layout.
	 */
	private static void collect(View v, List<TextView> out) {
		if (v instanceof TextView && v.hasOnClickListeners())
			out.add((TextView) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
