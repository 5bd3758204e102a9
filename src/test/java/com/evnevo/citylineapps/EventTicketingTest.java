/*
 * Drives ticketing from the event list down to a show's screen and logs in through its dialogs. It
 * then follows seats through best seats, the seating plan, the basket, release and the session
 * timer. openShowDetail and login prepare each test, while waitDialog, waitPage and js wait for
 * alerts and page loads and make the page's script calls. held, seatField and session read static
 * state of the server class named "V2Trans" by reflection, so a test can check which seats the
 * server holds under its session key. The @After hook logs the app out so no session carries into
 * the next test.
 */
package com.evnevo.citylineapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evnevo.CityLine2.CLAPIUtil2;
import com.evnevo.CityLine2.UTSVTransactionUtil;
import com.evnevo.CityLine2.Beans.SeatBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Event ticketing: login, best seats, seating plan, release, the session timer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventTicketingTest {

	/**
	 * The event every test books. openShowDetail opens its first date.
	 */
	static final String SYMPHONY = "Symphony Under the Stars";

	/**
	 * Logs the shared ResourceTaker out after every test, failed ones included, so the next test
	 * starts logged out.
	 */
	@After
	public void logout() {
		ResourceTaker.getInstance(RuntimeEnvironment.getApplication()).logoutUTSVTransaction();
	}

	@Test
	public void memberLoginAndBestSeatsToBasket() throws Exception {
		EventShowDetailActivity a = openShowDetail(SYMPHONY);
		AppRunner.screenshot(a, "90-eventshowdetail");
		String key = login(a, "demo");
		assertEquals(View.GONE, a.llLoginSection.getVisibility());
		assertEquals(View.VISIBLE, a.llTimer.getVisibility());
		AppRunner.screenshot(a, "91-eventshowdetail-loggedin");
		// Selection index 2 on the first ticket-type row asks for 2 tickets, which matches the two
		// holds checked below. The server holds them when the best-seats screen opens, while the
		// screen's own list fills in later and is waited for.
		a.spvList.get(0).setSelection(2);
		a.findViewById(R.id.fasttran).performClick();
		BestSeatsActivity best = (BestSeatsActivity) AppRunner.follow(a);
		List<String> held = held(key);
		assertEquals(2, held.size());
		assertTrue(AppRunner.waitFor(() -> best.ltTempSeatIdList.size() == 2, 20000));
		assertTrue(held.containsAll(best.ltTempSeatIdList));
		// A wait whose condition never holds, used only as a one-second pause before the
		// screenshot. Its result is ignored.
		AppRunner.waitFor(() -> false, 1000);
		AppRunner.screenshot(best, "92-bestseats");
		best.findViewById(R.id.add2Basket).performClick();
		AlertDialog done = waitDialog(best, R.string.event_add_to_basket_success);
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
		// Confirming the success alert opens the basket. Adding keeps the same holds on the
		// server, and the basket counts 2 tickets of this show.
		assertEquals(BasketActivity.class.getName(), shadowOf(best).getNextStartedActivity().getComponent().getClassName());
		assertEquals("seats kept", held, held(key));
		assertEquals(2, best.rat.getCurrentUTSVTransactionUtil().getShowTicketinBasket(a.strCurrentShowId));
	}

	@Test
	public void seatingPlanSwitchHousePickAndAdd() throws Exception {
		EventShowDetailActivity a = openShowDetail(SYMPHONY);
		String key = login(a, "demo");
		int zoneB = firstRowOfZone(a, "2");
		a.spvList.get(zoneB).setSelection(2);
		a.findViewById(R.id.normaltran).performClick();
		EventSeatingPlanActivity plan = (EventSeatingPlanActivity) AppRunner.follow(a);
		String page = waitPage(plan.wvSeatPlan);
		// The plan page must carry the seat scripts and run init and hightlight on load. Seats
		// held on entry appear with element ids "Seat" followed by the seat id.
		assertTrue(page.contains("function tapSeat") && page.contains("function hightlight") && page.contains("onload=\"init(); hightlight()\""));
		List<String> first = new ArrayList<String>(plan.ltTempSeatIdList);
		assertEquals(2, first.size());
		assertTrue(page.contains("id=\"Seat" + first.get(0) + "\""));
		AppRunner.screenshot(plan, "93-seatingplan");

		// The floor plan: another house
		plan.findViewById(R.id.previewseatplan).performClick();
		AppRunner.idle();
		// The floor plan opens as a dialog with its own WebView. Calling loadHouse through
		// ViewController2 acts as a tap on house 5012, and the confirm alert's positive button
		// makes the switch.
		Dialog houses = ShadowDialog.getLatestDialog();
		WebView floor = (WebView) houses.findViewById(R.id.wvFloorPlan);
		String fp = waitPage(floor);
		assertTrue(fp.contains("function loadHouse") && fp.contains("loadHouse('5012')"));
		js(floor, "ViewController2", "loadHouse", "5012");
		AppRunner.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
		// Runs a second of main-looper time so delayed work can finish. The switch must release
		// the held seats and set the current house to 5012.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(AppRunner.waitFor(() -> held(key).isEmpty() && "5012".equals(plan.strCurrentHouseId), 20000));
		// Passing the old page waits for a new one instead of returning the first plan again.
		String page2 = waitPage(plan.wvSeatPlan, page);
		assertTrue(page2.contains("Row G") || page2.contains(">G<"));

		// Two open zone-2 seats in the new house are picked through the page's addSeat call, which
		// returns true when the screen accepts a seat.
		List<String> open = openSeats(plan, "2", 2);
		for (String s : open)
			assertEquals(true, js(plan.wvSeatPlan, "ViewController", "addSeat", s, "2"));
		AppRunner.screenshot(plan, "94-seatingplan-circle");
		plan.findViewById(R.id.add2Basket).performClick();
		AlertDialog done = waitDialog(plan, R.string.event_add_to_basket_success);
		// The server now holds exactly the picked seats. It stores ticket type "71", chosen on the
		// show screen, on each of them.
		assertEquals(open, held(key));
		assertEquals("ticket type kept", "71", seatField(a.strCurrentShowId, open.get(0), "tt"));
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
		assertEquals(BasketActivity.class.getName(), shadowOf(plan).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelAndBackReleaseHeldSeats() throws Exception {
		// Cancel releases the single held seat, and only then does the screen close.
		EventShowDetailActivity a = openShowDetail(SYMPHONY);
		String key = login(a, "demo");
		a.spvList.get(0).setSelection(1);
		a.findViewById(R.id.fasttran).performClick();
		BestSeatsActivity best = (BestSeatsActivity) AppRunner.follow(a);
		assertEquals(1, held(key).size());
		assertTrue(AppRunner.waitFor(() -> best.ltTempSeatIdList.size() == 1, 20000));
		best.findViewById(R.id.cancel).performClick();
		assertTrue(AppRunner.waitFor(() -> best.isFinishing(), 20000));
		assertEquals(0, held(key).size());

		// Back: the release, not the key, closes the screen
		a.findViewById(R.id.fasttran).performClick();
		BestSeatsActivity best2 = (BestSeatsActivity) AppRunner.follow(a);
		assertEquals(1, held(key).size());
		assertTrue(AppRunner.waitFor(() -> best2.ltTempSeatIdList.size() == 1, 20000));
		back(best2);
		// Right after the key isFinishing is still false. Back only starts the release, and the
		// screen closes once the release is done.
		assertFalse("closed before the release", best2.isFinishing());
		assertTrue(AppRunner.waitFor(() -> best2.isFinishing(), 20000));
		assertEquals(0, held(key).size());

		// The seating plan holds its two seats on entry and releases them on Back the same way.
		// Releasing seats leaves the member logged in.
		a.spvList.get(0).setSelection(2);
		a.findViewById(R.id.normaltran).performClick();
		EventSeatingPlanActivity plan = (EventSeatingPlanActivity) AppRunner.follow(a);
		assertEquals(2, held(key).size());
		waitPage(plan.wvSeatPlan);
		back(plan);
		assertFalse("closed before the release", plan.isFinishing());
		assertTrue(AppRunner.waitFor(() -> plan.isFinishing(), 20000));
		assertEquals(0, held(key).size());
		assertNotNull("still logged in", a.rat.getCurrentUTSVTransactionUtil());
	}

	@Test
	public void timeOutLogsOutAndReleases() throws Exception {
		EventShowDetailActivity a = openShowDetail(SYMPHONY);
		String key = login(a, "demo");
		// The session timer starts at ten minutes. The pattern also accepts 09:5x in case a tick
		// has already passed.
		assertTrue(AppRunner.waitFor(() -> a.txtTimer.getText().toString().matches("10:00|09:5."), 20000));
		a.spvList.get(0).setSelection(1);
		a.findViewById(R.id.fasttran).performClick();
		assertTrue(AppRunner.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 20000));
		assertEquals(1, held(key).size());
		// ShadowSystemClock moves the clock forward. After 5 minutes the timer must read 04:xx or
		// 05:xx, and after another 5 the session ends with the timeout alert.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		assertTrue("the timer row counts down: " + a.txtTimer.getText(), AppRunner.waitFor(() -> a.txtTimer.getText().toString().matches("0[45]:.."), 20000));
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		AlertDialog d = waitDialog(a, R.string.event_login_session_timeout);
		AppRunner.screenshot(a, "95-timeout");
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppRunner.idle();
		// After the alert the screen shows the login section again. The server must drop both the
		// holds and the session for the key.
		assertTrue(AppRunner.waitFor(() -> a.llLoginSection.getVisibility() == View.VISIBLE, 20000));
		assertNull(a.rat.getCurrentUTSVTransactionUtil());
		assertEquals(View.GONE, a.llTimer.getVisibility());
		assertTrue("the server releases", AppRunner.waitFor(() -> held(key).isEmpty() && !session(key), 20000));
	}

	@Test
	public void leavingTicketingAsksAndLogsOut() throws Exception {
		EventShowDetailActivity a = openShowDetail(SYMPHONY);
		String key = login(a, "demo");
		a.spvList.get(0).setSelection(1);
		a.findViewById(R.id.fasttran).performClick();
		BestSeatsActivity best = (BestSeatsActivity) AppRunner.follow(a);
		assertTrue(AppRunner.waitFor(() -> best.ltTempSeatIdList.size() > 0, 20000));
		best.findViewById(R.id.add2Basket).performClick();
		// The success alert's negative button returns to the event list instead of the basket.
		waitDialog(best, R.string.event_add_to_basket_success).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRunner.idle();
		Activity list = AppRunner.follow(best);
		assertEquals(EventListActivity.class, list.getClass());
		// Leaving through tab 1 while logged in asks first. Confirming opens the main screen, logs
		// out, and lets the server release everything.
		list.findViewById(R.id.tab1).performClick();
		AlertDialog ask = waitDialog(list, R.string.event_leaveeventticketing_warning);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
		assertTrue(AppRunner.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, 20000));
		assertEquals(MainActivity.class.getName(), shadowOf(list).peekNextStartedActivity().getComponent().getClassName());
		assertNull(a.rat.getCurrentUTSVTransactionUtil());
		assertTrue("the server releases", AppRunner.waitFor(() -> held(key).isEmpty() && !session(key), 20000));
	}

	@Test
	public void loginBranchesAndRegister() throws Exception {
		EventShowDetailActivity a = openShowDetail(SYMPHONY);
		// Register opens the common web screen.
		a.findViewById(R.id.register).performClick();
		assertEquals(CommonWebActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Each user name pairs with the alert its login reply brings: not found, locked, expired
		// card, missing card. Every attempt must leave the screen logged out with the login
		// section showing.
		for (Object[] c : new Object[][] { { "nobody", R.string.login_usernotfound }, { "locked", R.string.login_accountlocaked },
				{ "expired", R.string.login_creditcardexpired }, { "nocard", R.string.error_login_missingcreditcard } }) {
			Dialog d = loginDialog(a, R.id.login);
			((TextView) d.findViewById(R.id.membername)).setText((String) c[0]);
			d.findViewById(R.id.confirm).performClick();
			waitDialog(a, (Integer) c[1]).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppRunner.idle();
			assertNull(a.rat.getCurrentUTSVTransactionUtil());
			assertEquals(View.VISIBLE, a.llLoginSection.getVisibility());
		}
		Dialog d = loginDialog(a, R.id.nonmemberlogin);
		((TextView) d.findViewById(R.id.creditcard6digit)).setText("12345");
		d.findViewById(R.id.confirm).performClick();
		waitDialog(a, R.string.nonmemberlogin_reminder_alert);
		assertNull(a.rat.getCurrentUTSVTransactionUtil());
		((TextView) d.findViewById(R.id.creditcard6digit)).setText("123456");
		d.findViewById(R.id.confirm).performClick();
		assertTrue(AppRunner.waitFor(() -> a.llTransSection.getVisibility() == View.VISIBLE, 20000));
		assertTrue(a.rat.getCurrentUTSVTransactionUtil().isNonMemberLogin());
	}

	@Test
	public void tooManyTickets() throws Exception {
		EventShowDetailActivity a = openShowDetail(SYMPHONY);
		String key = login(a, "demo");
		// max is read from the show bean's intMaxTransaction.
		int max = a.showBean.intMaxTransaction;
		a.spvList.get(0).setSelection(2);
		a.findViewById(R.id.fasttran).performClick();
		BestSeatsActivity best = (BestSeatsActivity) AppRunner.follow(a);
		assertTrue(AppRunner.waitFor(() -> best.ltTempSeatIdList.size() > 0, 20000));
		best.findViewById(R.id.add2Basket).performClick();
		waitDialog(best, R.string.event_add_to_basket_success);
		// the same zone again: the screen counts the basket
		a.spvList.get(0).setSelection(max - 1);
		a.findViewById(R.id.fasttran).performClick();
		String quota = a.getString(R.string.event_showquota_exceeded).replace("%%QUOTA%%", "" + max).replace("%%EXCEEDED%%", "1");
		waitDialog(a, quota).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppRunner.idle();
		// another zone: the server counts the show
		a.spvList.get(0).setSelection(0);
		a.spvList.get(firstRowOfZone(a, "2")).setSelection(max - 1);
		a.findViewById(R.id.fasttran).performClick();
		waitDialog(a, R.string.error_maxtixexceed);
		assertEquals(2, held(key).size());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void seatTakenAndWrongSeatCount() throws Exception {
		EventShowDetailActivity a = openShowDetail(SYMPHONY);
		String key = login(a, "demo");
		a.spvList.get(0).setSelection(2);
		a.findViewById(R.id.normaltran).performClick();
		EventSeatingPlanActivity plan = (EventSeatingPlanActivity) AppRunner.follow(a);
		waitPage(plan.wvSeatPlan);
		List<String> mine = new ArrayList<String>(plan.ltTempSeatIdList);
		// One open zone-1 seat that this screen does not already hold.
		String other = openSeats(plan, "1", 1).get(0);
		// one more than held
		assertEquals(false, js(plan.wvSeatPlan, "ViewController", "addSeat", other, "1"));
		// With two seats held, a third pick is refused (addSeat returns false), and the alert
		// names the allowed count, 2.
		waitDialog(plan, plan.getString(R.string.event_transaction_ticketingallownoofticket).replace("%%TICKET%%", "2"))
				.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppRunner.idle();
		// one fewer than held
		assertEquals(true, js(plan.wvSeatPlan, "ViewController", "addSeat", mine.get(0), "1"));
		// Adding with only one seat picked is refused with an alert naming the 2 tickets held, and
		// the holds stay as they were.
		plan.findViewById(R.id.add2Basket).performClick();
		waitDialog(plan, plan.getString(R.string.event_transaction_lessthanselectedticket).replace("%%TICKET%%", "2"))
				.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppRunner.idle();
		assertEquals(mine, held(key));
		// the seat picked is taken meanwhile by someone else
		assertEquals(true, js(plan.wvSeatPlan, "ViewController", "addSeat", other, "1"));
		// A second client logs in as "other" and holds the seat this screen has just picked, with
		// ticket type "71" at 480. The screen's next add therefore finds that seat taken.
		CLAPIUtil2 c = new CLAPIUtil2();
		CLAPIUtil2.LoginResponse r = c.login("other", "secure", "secret", null);
		c.holdSeat(r.strServiceUniqueKey, "other", "https://" + r.strServiceName, a.strCurrentShowId, null, "1",
				Arrays.asList(other), Arrays.asList("71"), Arrays.asList(480.0), null);
		plan.findViewById(R.id.add2Basket).performClick();
		// After the held-by-other alert the plan closes, and the seat stays held under the other
		// session's key. That session is logged out at the end so its hold does not remain.
		waitDialog(plan, R.string.transaction_holdseat_fail_heldbyother).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppRunner.idle();
		assertTrue(AppRunner.waitFor(() -> plan.isFinishing(), 20000));
		assertEquals(Arrays.asList(other), held(r.strServiceUniqueKey));
		c.logout(r.strServiceUniqueKey, "other", "https://" + r.strServiceName);
	}

	// ---- steps ----

	/** From the start: tab 3, the event named, its first date. */
	static EventShowDetailActivity openShowDetail(String eventName) throws Exception {
		// Opens tab 3, finds the event by name in the list's showEventList, and opens it, then
		// taps the first clickable date. performItemClick gets a null view, so the position alone
		// selects the event. The show screen is ready once its ticket-type rows exist.
		Activity main = AppRunner.startApp();
		main.findViewById(R.id.tab3).performClick();
		AppRunner.idle();
		EventListActivity list = (EventListActivity) AppRunner.follow(main);
		AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.MainList);
		assertTrue(AppRunner.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 20000));
		int pos = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (eventName.equals(list.showEventList.get(i).strName_eng))
				pos = i;
		assertTrue(pos >= 0);
		grid.performItemClick(null, pos, pos);
		Activity detail = AppRunner.follow(list);
		ViewGroup dates = (ViewGroup) detail.findViewById(R.id.datelist);
		List<TextView> cells = new ArrayList<TextView>();
		// cells is emptied on each poll so an earlier partial scan leaves no stale entries.
		assertTrue(AppRunner.waitFor(() -> { cells.clear(); clickable(dates, cells); return !cells.isEmpty(); }, 20000));
		cells.get(0).performClick();
		EventShowDetailActivity a = (EventShowDetailActivity) AppRunner.follow(detail);
		assertTrue(AppRunner.waitFor(() -> a.llTicketTypeList.getChildCount() > 0, 20000));
		return a;
	}

	/**
	 * Collects, depth-first, the text views with click listeners and non-empty text. On the detail
	 * screen these are the date cells.
	 */
	static void clickable(View v, List<TextView> out) {
		if (v instanceof TextView && v.hasOnClickListeners() && ((TextView) v).getText().length() > 0)
			out.add((TextView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				clickable(((ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * Searches the shown dialogs newest first, so the login dialog this tap opened wins over older
	 * ones. Fails if no member or non-member login dialog is found.
	 */
	static Dialog loginDialog(EventShowDetailActivity a, int button) {
		a.findViewById(button).performClick();
		AppRunner.idle();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof EventShowDetailActivity.LoginDialog || shown.get(i) instanceof EventShowDetailActivity.NonMemberLoginDialog)
				return shown.get(i);
		throw new AssertionError("no login dialog");
	}

	/** Member login from the screen; gives the session key the server handed out. */
	static String login(EventShowDetailActivity a, String user) throws Exception {
		// The session key is a private field of the current UTSVTransactionUtil, read by
		// reflection once the transaction section shows.
		Dialog d = loginDialog(a, R.id.login);
		((TextView) d.findViewById(R.id.membername)).setText(user);
		d.findViewById(R.id.confirm).performClick();
		assertTrue(AppRunner.waitFor(() -> a.llTransSection.getVisibility() == View.VISIBLE, 20000));
		Field f = UTSVTransactionUtil.class.getDeclaredField("strServiceUniqueKey");
		f.setAccessible(true);
		return (String) f.get(a.rat.getCurrentUTSVTransactionUtil());
	}

	/** The Back key pressed and let go. */
	static void back(Activity a) {
		// Sent as a down event and then an up event, as a real press would be, since a screen can
		// act on either one.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Index of the first ticket-type row in price zone pz, or -1 when no row is in it.
	 */
	static int firstRowOfZone(EventShowDetailActivity a, String pz) {
		return a.spinnerItemPriceZoneList.indexOf(pz);
	}

	static AlertDialog waitDialog(Activity a, int message) throws Exception {
		// Resolves the string resource, then waits for an alert with exactly that text.
		return waitDialog(a, a.getString(message));
	}

	static AlertDialog waitDialog(Activity a, String message) throws Exception {
		// Only the newest dialog counts. It must be a showing AlertDialog with exactly this
		// message, so an earlier alert with the same text does not end the wait.
		boolean shown = AppRunner.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		}, 20000);
		Dialog d = ShadowDialog.getLatestDialog();
		// On timeout, the failure message names the latest dialog's text, which shows what
		// appeared instead.
		assertTrue("dialog '" + message + "', latest: " + latest(), shown);
		return (AlertDialog) d;
	}

	static String latest() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : String.valueOf(d);
	}

	/** The page the WebView was last given (once it differs from 'old'). */
	static String waitPage(WebView w, String... old) throws Exception {
		// old is optional: with none, any loaded page ends the wait, and with one, only a page
		// whose data differs from old[0] does. Only loadDataWithBaseURL calls are seen, so pages
		// loaded by URL would not end the wait.
		assertTrue("no page; latest dialog: " + latest(), AppRunner.waitFor(() -> {
			org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL l = shadowOf(w).getLastLoadDataWithBaseURL();
			return l != null && (old.length == 0 || !l.data.equals(old[0]));
		}, 20000));
		return shadowOf(w).getLastLoadDataWithBaseURL().data;
	}

	/** What the page's script would do: call the object the screen registered under that name. */
	static Object js(WebView w, String name, String method, String... args) throws Exception {
		// Looks up the object the screen added under that name and invokes the public method
		// taking that many String arguments. It then idles so work posted by the call runs before
		// the caller checks anything.
		Object o = shadowOf(w).getJavascriptInterface(name);
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Method m = o.getClass().getMethod(method, types);
		m.setAccessible(true);
		Object r = m.invoke(o, (Object[]) args);
		AppRunner.idle();
		return r;
	}

	/** Open seats of the zone in the house the plan shows, not among those the screen holds. */
	static List<String> openSeats(EventSeatingPlanActivity plan, String pz, int n) {
		// Walks the plan's seat beans in order and stops adding at n. The assertion fails when
		// fewer than n such seats exist.
		List<String> r = new ArrayList<String>();
		for (SeatBean s : plan.seatBeanList)
			if (r.size() < n && pz.equals(s.strPriceZoneId) && SeatBean.SEATSTATUS_OPEN.equals(s.strSeatStatus)
					&& !plan.ltTempSeatIdList.contains(s.strId))
				r.add(s.strId);
		assertEquals(n, r.size());
		return r;
	}

	// ---- the server's state ----

	@SuppressWarnings("unchecked")
	static List<String> held(String key) {
		// The server keeps seats per show id, then per seat id, and each seat object has status,
		// holder and id fields. Seats from every show count, but only HOLD seats whose holder is
		// this key. The read holds the server class's monitor, so it cannot interleave with server
		// code that locks the same object.
		try {
			Class<?> t = AppRunner.server("V2Trans");
			Field f = t.getDeclaredField("seats");
			f.setAccessible(true);
			List<String> r = new ArrayList<String>();
			synchronized (t) {
				for (Map<String, Object> show : ((Map<String, Map<String, Object>>) f.get(null)).values())
					for (Object s : show.values())
						if ("HOLD".equals(get(s, "status")) && key.equals(get(s, "holder")))
							r.add((String) get(s, "id"));
			}
			return r;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	static String seatField(String showId, String seatId, String field) throws Exception {
		Class<?> t = AppRunner.server("V2Trans");
		Field f = t.getDeclaredField("seats");
		f.setAccessible(true);
		synchronized (t) {
			return (String) get(((Map<String, Map<String, Object>>) f.get(null)).get(showId).get(seatId), field);
		}
	}

	/**
	 * True while the server still has a session under the key. The timeout and leave tests expect
	 * it to be gone.
	 */
	static boolean session(String key) {
		try {
			Class<?> t = AppRunner.server("V2Trans");
			Field f = t.getDeclaredField("sessions");
			f.setAccessible(true);
			synchronized (t) {
				return ((Map<?, ?>) f.get(null)).containsKey(key);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Finds only fields declared on the object's own class, not inherited ones.
	 */
	static Object get(Object o, String field) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o);
	}
}
