/*
 * Drives the event screens of the running app through Robolectric, starting from the start screen,
 * then checks what the views show and which screen each tap starts. The navigation helpers
 * (openEventList, openDetail, openVenueList, openVenue) build on one another, so each test reaches
 * its screen by the same taps a user would make. AppRunner.waitFor, with a 20000 limit, covers the
 * screens' loading. shown, dateCells and texts read results back from views and adapters.
 * setSchedule and setPrice edit static data of the server class named "V2Api" by reflection. Every
 * test that uses them restores the old value in a finally block, because later tests read the same
 * data.
 */
package com.evnevo.citylineapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnevo.CityLine2.Beans.ShowEventBean;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The event screens: event list, event detail, event venues, a venue, its map (tab 3 and tab 2's venue sub-tab). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventScreensTest {

	/**
	 * The three event names in the served data. The tests below pair them with event ids "1"
	 * (SYM), "2" (ROCK) and "3" (COMEDY), and sorting puts them in the order COMEDY, ROCK, SYM.
	 */
	static final String SYM = "Symphony Under the Stars", ROCK = "Harbour Rock Festival", COMEDY = "Comedy Night Live";

	// ---- the jobs, from the app's start ----

	@Test
	public void eventListShowsGridAndListAndOpensAnEvent() throws Exception {
		// The grid counts as loaded only when it has all 3 cells and every cell's picture is wide.
		// One narrow or missing drawable makes the lambda return false, so the wait goes on.
		EventListActivity list = openEventList();
		ViewGroup grid = list.findViewById(R.id.MainList);
		assertTrue("pictures", AppRunner.waitFor(() -> {
			for (int i = 0; i < grid.getChildCount(); i++)
				if (!wide((ImageView) grid.getChildAt(i).findViewById(R.id.moiveImage)))
					return false;
			return grid.getChildCount() == 3;
		}, 20000));
		AppRunner.screenshot(list, "e01-eventlist-grid");
		// This test does not check the grid's order, so both sides are compared sorted.
		assertEquals(Arrays.asList(COMEDY, ROCK, SYM), sorted(shown(list)));

		// The view-type button swaps the grid for the list view. Both visibilities are checked
		// because shown() reads whichever view is visible.
		list.findViewById(R.id.btn_viewtype).performClick();
		AppRunner.idle();
		ListView lv = list.findViewById(R.id.MainList2);
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.MainList).getVisibility());
		assertEquals(3, lv.getAdapter().getCount());
		AppRunner.screenshot(list, "e02-eventlist-list");

		// Before any login, the basket button only shows the login_first alert and starts no
		// screen.
		list.findViewById(R.id.btn_backet).performClick();
		AppRunner.idle();
		assertEquals(list.getString(R.string.login_first), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(shadowOf(list).peekNextStartedActivity());

		// The row's index in shown() is passed as both position and id. The started intent must
		// carry the rock event's id "2".
		int pos = shown(list).indexOf(ROCK);
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		Intent i = shadowOf(list).peekNextStartedActivity();
		assertEquals(EventDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("2", i.getStringExtra("EVENTID"));
	}

	@Test
	public void eventDetailShowsTheEventAndOpensADate() throws Exception {
		EventDetailActivity d = openDetail(SYM);
		assertEquals(SYM, text(d, R.id.textEventName));
		assertEquals("City Concert Hall", text(d, R.id.textEventLocation));
		// The price line lists the symphony's prices joined by ", ". The complimentary $0 ticket
		// named in the filter test does not appear in it.
		assertEquals("$140, $190, $240, $280, $380, $480", text(d, R.id.textEventPrice));
		// the event's picture (wide) replaces the upright placeholder
		assertTrue("image", AppRunner.waitFor(() -> wide(d.findViewById(R.id.moiveImage)), 20000));

		View box = d.findViewById(R.id.descriptionbox);
		// The description box starts collapsed and opens only when its header is tapped.
		assertEquals(View.GONE, box.getVisibility());
		d.findViewById(R.id.descriptiontabheader).performClick();
		AppRunner.idle();
		assertEquals(View.VISIBLE, box.getVisibility());
		assertTrue(text(d, R.id.textEventDescription).startsWith("The City Philharmonic"));
		AppRunner.screenshot(d, "e03-eventdetail");

		// Only filled date cells count, so the symphony shows two dates, days 3 and 5 from today.
		// day() yields only the Hong Kong date, and the 19:30 time decides which date that is.
		List<TextView> dates = dateCells(d.findViewById(R.id.datelist));
		assertEquals(Arrays.asList(day(3, "19:30"), day(5, "19:30")), texts(dates));
		dates.get(1).performClick();
		// peekNextStartedActivity leaves the intent queued. The show screen is told the event, the
		// chosen date, and through FROM that the detail screen sent it.
		Intent i = shadowOf(d).peekNextStartedActivity();
		assertEquals(EventShowDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1", i.getStringExtra("EVENTID"));
		assertEquals(day(5, "19:30"), i.getStringExtra("SHOWDATE"));
		assertEquals("EVENTDETAIL", i.getStringExtra("FROM"));
	}

	@Test
	public void venueListShowsTheVenuesAndOpensOne() throws Exception {
		Activity venues = openVenueList();
		AppRunner.screenshot(venues, "e04-venuelist");
		ListView lv = venues.findViewById(R.id.cinemalist);
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("Harbour Arena", ((TextView) lv.getChildAt(1).findViewById(R.id.itemCinemaName)).getText().toString());
		assertEquals("9 Arena Road, Hung Hom", ((TextView) lv.getChildAt(1).findViewById(R.id.itemCinemaAddress)).getText().toString());
		// Row 1 of the three venues is Harbour Arena, and its id "32" goes into the venue screen's
		// intent.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Intent i = shadowOf(venues).peekNextStartedActivity();
		assertEquals(EventVenueActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("32", i.getStringExtra("VENUEID"));
	}

	@Test
	public void venueShowsItsEventsDatesAndMapButton() throws Exception {
		EventVenueActivity v = openVenue(2);
		assertEquals("Studio Theatre", text(v, R.id.textCinemaName));
		ViewGroup events = v.findViewById(R.id.eventlist);
		v.processData(); // a second load finishing at once builds the list again: each event still shows once
		AppRunner.idle();
		// Studio Theatre has two events. A count above 2 would mean the second processData
		// appended rows instead of rebuilding the list.
		assertEquals(2, events.getChildCount());
		assertEquals(COMEDY, ((TextView) events.getChildAt(0).findViewById(R.id.cinamaname)).getText().toString());
		// dateCells searches the whole event list, so these are the dates of all its events in
		// layout order: day 1 and day 2 at 21:00.
		List<TextView> dates = dateCells(events);
		assertEquals(Arrays.asList(day(1, "21:00"), day(2, "21:00")), texts(dates));
		AppRunner.screenshot(v, "e05-venue");

		dates.get(0).performClick();
		// getNextStartedActivity takes this intent off the queue. As a result, the peek after the
		// map button sees the map screen's intent and not this one.
		Intent i = shadowOf(v).getNextStartedActivity();
		assertEquals(EventShowDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("3", i.getStringExtra("EVENTID"));
		assertEquals(day(1, "21:00"), i.getStringExtra("SHOWDATE"));
		assertEquals("VENUEDETAIL", i.getStringExtra("FROM"));

		v.findViewById(R.id.butLocation).performClick();
		i = shadowOf(v).peekNextStartedActivity();
		assertEquals(EventVenueMapActivity.class.getName(), i.getComponent().getClassName());
		// The map screen gets the venue's own id, "33" for Studio Theatre.
		assertEquals("33", i.getStringExtra("VENUEID"));
	}

	@Test
	public void venueMapShowsThePinAddressPhoneAndBanner() throws Exception {
		// Venue 0 is City Concert Hall. follow() returns the map screen the location button
		// started, and its name, address and phone fill in once its data arrives.
		EventVenueActivity v = openVenue(0);
		v.findViewById(R.id.butLocation).performClick();
		Activity map = AppRunner.follow(v);
		assertTrue(AppRunner.waitFor(() -> "City Concert Hall".equals(text(map, R.id.textCinemaName)), 20000));
		assertEquals("1 Harbour Road, Central", text(map, R.id.textAddress));
		assertEquals("2100 0031", text(map, R.id.textPhone));
		MapView mv = map.findViewById(R.id.webGoogleMap);
		// The map can hold other overlays. The loop keeps the last ItemizedOverlay it finds, which
		// here holds 3 pins, one per venue.
		ItemizedOverlay<?> pins = null;
		for (Overlay o : mv.getOverlays())
			if (o instanceof ItemizedOverlay)
				pins = (ItemizedOverlay<?>) o;
		assertEquals(3, pins.size());
		// Coordinates are in millionths of a degree: the map centres on the venue shown, at
		// 22.2819 N, 114.1589 E.
		assertEquals(22281900, mv.getMapCenter().getLatitudeE6());
		assertEquals(114158900, mv.getMapCenter().getLongitudeE6());
		// the other venues are pinned where they are, not on top of this one
		assertEquals(22301600, pins.getItem(1).getPoint().getLatitudeE6());
		ImageView banner = map.findViewById(R.id.ADView);
		assertTrue("banner shown", AppRunner.waitFor(() -> banner.getDrawable() != null, 20000));
		AppRunner.screenshot(map, "e06-venuemap");
	}

	// ---- the rules they rest on ----

	@Test
	public void dateRangeAndPriceFiltersNarrowTheList() throws Exception {
		// Gallery positions used here: 0 all dates, 1 today, 2 tomorrow, 3 a week, 4 a month. Each
		// select() idles so the list reacts before shown() reads it.
		EventListActivity list = openEventList();
		Gallery g = list.findViewById(R.id.galleryDateList);
		select(g, 1); // today: nothing left today
		assertEquals(View.VISIBLE, list.findViewById(R.id.noDataView).getVisibility());
		// An empty result shows the noDataView with the no_event_avaliable text instead of an
		// empty list.
		assertEquals(list.getString(R.string.no_event_avaliable), text(list, R.id.noDataMessage));
		AppRunner.screenshot(list, "e07-eventlist-empty");
		select(g, 2); // tomorrow
		assertEquals(Arrays.asList(COMEDY), shown(list));
		select(g, 3); // a week
		assertEquals(3, shown(list).size());
		select(g, 0); // all

		list.findViewById(R.id.eventlist_price_100).performClick();
		AppRunner.idle();
		// below $100 only: the symphony's complimentary $0 ticket is no price
		assertEquals(Arrays.asList(COMEDY), shown(list));
		// Comedy, which matched the below-$100 band, is missing from the $500 band, so a band has
		// a lower bound as well as an upper one.
		list.findViewById(R.id.eventlist_price_500).performClick();
		AppRunner.idle();
		assertEquals(Arrays.asList(ROCK, SYM), sorted(shown(list)));
		list.findViewById(R.id.eventlist_price_o500).performClick();
		AppRunner.idle();
		// No event has a price above $500, so that band empties the list.
		assertEquals(View.VISIBLE, list.findViewById(R.id.noDataView).getVisibility());
		// Back to all prices, and a month of dates, which again takes in all three events.
		list.findViewById(R.id.eventlist_price_all).performClick();
		select(g, 4); // a month
		assertEquals(3, shown(list).size());

		// setPrice returns the old price so the finally block can restore it. The change is read
		// by a newly opened list, not by the one already on screen.
		double student = setPrice("201", "72", 100); // the rock show's student ticket: exactly $100
		try {
			EventListActivity again = openEventList();
			again.findViewById(R.id.eventlist_price_100).performClick();
			AppRunner.idle();
			// a band's upper bound is in the band
			assertEquals(Arrays.asList(COMEDY, ROCK), sorted(shown(again)));
		} finally {
			setPrice("201", "72", student);
		}
	}

	@Test
	public void onlyShowsInsideTheirViewAndSalesWindowsAreListed() throws Exception {
		// data as served: the symphony's show on day 20 is not on sale yet, so only two dates
		EventDetailActivity sym = openDetail(SYM);
		assertEquals(2, dateCells(sym.findViewById(R.id.datelist)).size());

		// Each setSchedule takes JSON relative to today and returns the old bound as JSON text,
		// which the finally block writes back unchanged.
		String viewStart = setSchedule("54", "dtViewStartDateTime", "{\"day\":1}"); // the rock show: not viewable yet
		String salesEnd = setSchedule("55", "dtSalesEndDateTime", "{\"minutes\":-5}"); // comedy's first show: sales over
		String viewEnd = setSchedule("52", "dtViewEndDateTime", "{\"minutes\":-5}"); // the symphony's day-5 show: no longer viewable
		try {
			EventListActivity list = openEventList();
			// Once schedule 54 is not yet viewable, the rock event has no show left, so it drops
			// out of the list.
			assertEquals(Arrays.asList(COMEDY, SYM), sorted(shown(list)));
			EventDetailActivity comedy = openDetailFrom(list, COMEDY);
			// Comedy's first show is past its sales end, leaving only its day-2 date.
			assertEquals(Arrays.asList(day(2, "21:00")), texts(dateCells(comedy.findViewById(R.id.datelist))));

			// Nothing at venue "32" is viewable now. Its event list therefore holds a single
			// no_event row, with the schedule button hidden.
			EventVenueActivity arena = (EventVenueActivity) AppRunner.start(EventVenueActivity.class,
					new Intent().putExtra("VENUEID", "32"));
			assertTrue(AppRunner.waitFor(() -> ((ViewGroup) arena.findViewById(R.id.eventlist)).getChildCount() > 0, 20000));
			ViewGroup events = arena.findViewById(R.id.eventlist);
			assertEquals(1, events.getChildCount());
			assertEquals(arena.getString(R.string.no_event_avaliable), ((TextView) events.getChildAt(0).findViewById(R.id.cinamaname)).getText().toString());
			assertEquals(View.GONE, events.getChildAt(0).findViewById(R.id.opencinemasch).getVisibility());

			// Opened by id, the rock event still loads, but its date list holds the no_event row
			// and its price line is empty.
			EventDetailActivity rock = AppRunner.start(EventDetailActivity.class, new Intent().putExtra("EVENTID", "2"));
			assertTrue(AppRunner.waitFor(() -> ((ViewGroup) rock.findViewById(R.id.datelist)).getChildCount() > 0, 20000));
			assertEquals(rock.getString(R.string.no_event_avaliable),
					((TextView) rock.findViewById(R.id.datelist).findViewById(R.id.cinamaname)).getText().toString());
			assertEquals("", text(rock, R.id.textEventPrice));

			// the symphony's day-5 date, listed before its show left the viewing window: no show is left for it
			dateCells(sym.findViewById(R.id.datelist)).get(1).performClick();
			// follow() returns the show screen the click started. Its error_unknown alert must
			// appear, and the alert's neutral button must close that screen.
			Activity show = AppRunner.follow(sym);
			String unknown = show.getString(R.string.error_unknown);
			assertTrue("error shown", AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
					&& ShadowDialog.getLatestDialog().isShowing()
					&& unknown.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 20000));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			assertTrue(AppRunner.waitFor(show::isFinishing, 20000));
		} finally {
			setSchedule("54", "dtViewStartDateTime", viewStart);
			setSchedule("55", "dtSalesEndDateTime", salesEnd);
			setSchedule("52", "dtViewEndDateTime", viewEnd);
		}
	}

	// ---- helpers ----

	static EventListActivity openEventList() throws Exception {
		// Tab 3 leads to the event list. The wait ends when the grid is shown with an adapter or
		// when the no-data view is shown, so an empty list does not time out.
		Activity main = AppRunner.startApp();
		main.findViewById(R.id.tab3).performClick();
		EventListActivity list = (EventListActivity) AppRunner.follow(main);
		assertTrue("events listed", AppRunner.waitFor(() -> list.findViewById(R.id.MainList).getVisibility() == View.VISIBLE
				&& ((AbsListView) list.findViewById(R.id.MainList)).getAdapter() != null
				|| list.findViewById(R.id.noDataView).getVisibility() == View.VISIBLE, 20000));
		return list;
	}

	static EventDetailActivity openDetail(String name) throws Exception {
		return openDetailFrom(openEventList(), name);
	}

	/**
	 * The name's index in shown() is used as the grid position, which holds only while the grid,
	 * not the list view, is visible. The detail screen counts as loaded once tableLayout1 is
	 * visible.
	 */
	static EventDetailActivity openDetailFrom(EventListActivity list, String name) throws Exception {
		AbsListView grid = list.findViewById(R.id.MainList);
		int pos = shown(list).indexOf(name);
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		EventDetailActivity d = (EventDetailActivity) AppRunner.follow(list);
		assertTrue("detail loaded", AppRunner.waitFor(() -> d.findViewById(R.id.tableLayout1).getVisibility() == View.VISIBLE, 20000));
		return d;
	}

	/**
	 * Tab 2 opens the cinema screen, and its event-location tab opens the venue list. The class
	 * check makes sure that tab really led to the venue list.
	 */
	static Activity openVenueList() throws Exception {
		Activity main = AppRunner.startApp();
		main.findViewById(R.id.tab2).performClick();
		Activity cinemas = AppRunner.follow(main);
		cinemas.findViewById(R.id.tabEventLocation).performClick();
		Activity venues = AppRunner.follow(cinemas);
		assertEquals(EventVenueListActivity.class, venues.getClass());
		assertTrue("venues listed", AppRunner.waitFor(() -> ((ListView) venues.findViewById(R.id.cinemalist)).getChildCount() > 0, 20000));
		return venues;
	}

	/**
	 * pos is a row index in the venue list. The venue screen counts as loaded once its event list
	 * has any child, and that includes a no_event row.
	 */
	static EventVenueActivity openVenue(int pos) throws Exception {
		Activity venues = openVenueList();
		ListView lv = venues.findViewById(R.id.cinemalist);
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		EventVenueActivity v = (EventVenueActivity) AppRunner.follow(venues);
		assertTrue("venue loaded", AppRunner.waitFor(() -> ((ViewGroup) v.findViewById(R.id.eventlist)).getChildCount() > 0, 20000));
		return v;
	}

	/** The events the list shows, in its order, grid or list. */
	static List<String> shown(EventListActivity list) {
		// Pending UI work runs first, so the result reflects the last tap. Names come from the
		// adapter's backing list, not from the row views, so rows off screen count too. The cast
		// expects the grid to use ImageAdapter and the list view ListImageAdapter.
		AppRunner.idle();
		List<String> names = new ArrayList<String>();
		if (list.findViewById(R.id.noDataView).getVisibility() == View.VISIBLE)
			return names;
		AbsListView v = list.findViewById(list.findViewById(R.id.MainList).getVisibility() == View.VISIBLE ? R.id.MainList : R.id.MainList2);
		Object a = v.getAdapter();
		for (ShowEventBean b : a instanceof EventListActivity.ImageAdapter ? ((EventListActivity.ImageAdapter) a).showEventList
				: ((EventListActivity.ListImageAdapter) a).eventList)
			names.add(b.strName_eng);
		return names;
	}

	static List<String> sorted(List<String> l) {
		// Works on a copy, so the caller's list keeps its order.
		List<String> r = new ArrayList<String>(l);
		java.util.Collections.sort(r);
		return r;
	}

	static void select(Gallery g, int pos) {
		// idle() lets the list react to the new selection before the caller reads it.
		g.setSelection(pos);
		AppRunner.idle();
	}

	/** The event's picture (wide) instead of the upright placeholder. */
	static boolean wide(ImageView img) {
		// A drawable without an intrinsic size reports -1 for both sides, so it also fails this
		// check.
		return img.getDrawable() != null && img.getDrawable().getIntrinsicWidth() > img.getDrawable().getIntrinsicHeight();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The date cells (filled ones) under a date section, in order. */
	static List<TextView> dateCells(View root) {
		List<TextView> cells = new ArrayList<TextView>();
		// The four timing ids a date row can hold. collect() leaves out the empty ones.
		int[] ids = { R.id.textTiming1, R.id.textTiming2, R.id.textTiming3, R.id.textTiming4 };
		collect(root, ids, cells);
		return cells;
	}

	private static void collect(View v, int[] ids, List<TextView> cells) {
		// Visits depth-first, each parent before its children, so cells come out in layout-tree
		// order. Any view carrying one of these ids is cast to TextView.
		for (int id : ids)
			if (v.getId() == id && ((TextView) v).getText().length() > 0)
				cells.add((TextView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), ids, cells);
	}

	static List<String> texts(List<TextView> l) {
		List<String> r = new ArrayList<String>();
		for (TextView t : l)
			r.add(t.getText().toString());
		return r;
	}

	/** A show date as the event screens write it (the day in Hong Kong time): today + n days at hh:mm here. */
	static String day(int n, String hm) {
		// Hour and minute are set in the device's time zone, and only the date is then formatted
		// in GMT+8. For example, with the device on UTC, day(3, "19:30") is 19:30 UTC three days
		// ahead, which is already 03:30 the next day in Hong Kong, so it prints that next date. hm
		// must be "hh:mm".
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, n);
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm.substring(0, 2)));
		c.set(Calendar.MINUTE, Integer.parseInt(hm.substring(3)));
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
		f.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		return f.format(c.getTime());
	}

	/** Sets one window bound of a schedule in the server's data (JSON, relative to today); returns the old one. */
	static String setSchedule(String id, String field, String json) throws Exception {
		// JsonElement and JsonParser are taken from the system class loader. getMethod("add", ...)
		// matches only if that JsonElement is the same class the data object's own methods use.
		ClassLoader sys = ClassLoader.getSystemClassLoader();
		java.lang.reflect.Field f = AppRunner.server("V2Api").getDeclaredField("data");
		f.setAccessible(true);
		Object data = f.get(null);
		Class<?> elem = Class.forName("com.google.gson.JsonElement", true, sys);
		Object value = Class.forName("com.google.gson.JsonParser", true, sys).getMethod("parseString", String.class).invoke(null, json);
		for (Object s : (Iterable<?>) data.getClass().getMethod("getAsJsonArray", String.class).invoke(data, "schedules")) {
			// JsonElement.toString gives JSON text, so a string id is compared with its quotes,
			// for example "\"54\"".
			if (s.getClass().getMethod("get", String.class).invoke(s, "strId").toString().equals("\"" + id + "\"")) {
				Object old = s.getClass().getMethod("get", String.class).invoke(s, field);
				s.getClass().getMethod("add", String.class, elem).invoke(s, field, value);
				// The old bound is returned as JSON text. Passing it back to setSchedule parses it
				// into the same value again.
				return old.toString();
			}
		}
		throw new AssertionError("no schedule " + id);
	}

	/** Sets the unit price of a show's ticket type in the server's price rows; returns the old one. */
	static double setPrice(String show, String ticketType, double price) throws Exception {
		// Each price row is a JSON object read through its get(). String values print with quotes,
		// while ftUnitPrice prints as a bare number that parseDouble can read back.
		java.lang.reflect.Field f = AppRunner.server("V2Api").getDeclaredField("prices");
		f.setAccessible(true);
		for (Object p : (Iterable<?>) f.get(null)) {
			java.lang.reflect.Method get = p.getClass().getMethod("get", String.class);
			if (get.invoke(p, "strShowId").toString().equals("\"" + show + "\"")
					&& get.invoke(p, "strTicketTypeId").toString().equals("\"" + ticketType + "\"")) {
				double old = Double.parseDouble(get.invoke(p, "ftUnitPrice").toString());
				// addProperty replaces the existing ftUnitPrice, with the double boxed to Number
				// for the reflective call.
				p.getClass().getMethod("addProperty", String.class, Number.class).invoke(p, "ftUnitPrice", price);
				return old;
			}
		}
		throw new AssertionError("no price " + show + "/" + ticketType);
	}
}
