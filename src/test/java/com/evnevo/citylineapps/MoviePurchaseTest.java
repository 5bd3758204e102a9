/*
 * Drives the app under Robolectric from the start screen to a finished movie ticket purchase, and
 * checks each step both on the screens and against the server. Every test first reaches a show
 * still on sale through openShowFromStart, then logs in through a dialog. It picks seats by
 * calling the seat plan's JavaScript interface directly and confirms on the ticket-type screen.
 * Helpers fetch the seat plan and payment pages with plain GET requests, and tx posts transaction
 * calls as a second buyer would, so a test can change or inspect server state outside the app.
 * Dialog checks always read ShadowDialog.getLatestDialog, so each wait assumes the newest dialog
 * is the one that matters; results pass back between screens through receiveResult.
 */
package com.evnevo.citylineapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnevo.Tools.Net.NetUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Buying movie tickets: login on the show's screen, seats on the plan, ticket types and offers, confirmation (v1 transaction). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoviePurchaseTest {

	/**
	 * Member flow: two seats bought as one Adult and one Child ticket, then the confirmation
	 * message and the sold seats are checked.
	 */
	@Test
	public void memberBuysTwoSeatsAsTwoTicketTypesFromTheStart() throws Exception {
		ShowDetailActivity show = openShowFromStart();
		AppRunner.screenshot(show, "70-movie-showdetail");
		SelectSeatActivity select = login(show, R.id.login, R.id.membername, "member");
		List<String[]> open = openSeats(select);
		// pick returns whether the plan's controller accepted the seat; element 0 of each seat
		// array is the label that textSeat joins with ", ".
		assertTrue(pick(select, open.get(0)));
		assertTrue(pick(select, open.get(1)));
		assertEquals(open.get(0)[0] + ", " + open.get(1)[0], ((TextView) select.findViewById(R.id.textSeat)).getText().toString());
		AppRunner.screenshot(select, "71-movie-selectseat");
		SelectTicketTypeActivity types = toTicketTypes(select);
		// A row per ticket type of the seats' zone; the first takes both seats until changed
		assertEquals("Adult $85.00", rowText(types, 0));
		// Spinner position equals ticket count, so position 2 means the first row holds both
		// seats.
		assertEquals(2, spinner(types, 0).getSelectedItemPosition());
		// Dropping Adult to one ticket frees the second seat for the Child row chosen next.
		choose(types, 0, 1);
		choose(types, row(types, "Child $65.00"), 1);
		assertEquals("$166.00", text(types, R.id.transactionConfirmPriceAmount)); // 85 + 65 + 2 x $8 booking fee
		assertEquals("$16.00", text(types, R.id.transactionTicketPriceAmount));
		assertEquals("1200", text(types, R.id.transactionBonusPoint));
		AppRunner.screenshot(types, "72-movie-tickettypes");
		types.findViewById(R.id.btnTransactionConfirm).performClick();
		AlertDialog done = waitForAlert(types, types.getString(R.string.transaction_success));
		String msg = shadowOf(done).getMessage().toString();
		// (?s) lets .* cross the newline: the first line must be the confirmation label, ": CL"
		// and exactly ten digits, and the total must follow somewhere after it.
		assertTrue(msg, msg.matches("(?s)" + types.getString(R.string.transaction_confirmationno) + ": CL\\d{10}\n.*\\$166\\.00.*"));
		AppRunner.screenshot(types, "73-movie-confirmed");
		// Sold now: the plan offers neither seat again
		String plan = get(seatPlanUrl(select));
		assertFalse(plan.contains("'" + open.get(0)[0] + "'"));
		assertFalse(plan.contains("'" + open.get(1)[0] + "'"));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppRunner.waitFor(types::isFinishing, 20000));
		// Robolectric does not hand results back on its own; passing the ticket screen's result
		// code to the seat screen is what makes it finish.
		shadowOf(select).receiveResult(types.getIntent(), shadowOf(types).getResultCode(), null);
		assertTrue(select.isFinishing());
	}

	/**
	 * Member flow: a ticket count that does not match the seats is refused, the member offer
	 * lowers the server's total, and cancel releases the hold.
	 */
	@Test
	public void ticketNumbersMustMatchTheSeatsAndAnOfferChangesTheTotal() throws Exception {
		SelectSeatActivity select = login(openShowFromStart(), R.id.login, R.id.membername, "member");
		List<String[]> open = openSeats(select);
		pick(select, open.get(0));
		pick(select, open.get(1));
		SelectTicketTypeActivity types = toTicketTypes(select);
		// Both seats start as Adult: 2 x $85 + 2 x $8 booking fee = $186.
		assertEquals("$186.00", text(types, R.id.transactionConfirmPriceAmount));
		// One ticket for two seats: confirm refuses
		choose(types, 0, 1);
		types.findViewById(R.id.btnTransactionConfirm).performClick();
		waitForMessage(types.getString(R.string.error_noofseat_notmatchwith_noofticket));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		choose(types, 0, 2);
		// The member's offer, 10% off the tickets: the server's total drops by $17
		RadioGroup offers = (RadioGroup) types.findViewById(R.id.linearLayout2);
		assertEquals(2, offers.getChildCount());
		offers.getChildAt(0).performClick();
		// Ten percent of the $170 in tickets is $17, so the total goes from $186 to $169 once the
		// server answers.
		assertTrue(AppRunner.waitFor(() -> text(types, R.id.transactionConfirmPriceAmount).equals("$169.00"), 20000));
		assertEquals("-$17.00", text(types, R.id.contentTextView1));
		// Cancel gives the seats back and logs out; the plan closes too
		types.findViewById(R.id.btnTransactionCancel).performClick();
		assertTrue(AppRunner.waitFor(types::isFinishing, 20000));
		// The seat is offered on the plan again once the hold is released.
		assertTrue(get(seatPlanUrl(select)).contains("'" + open.get(1)[0] + "'"));
		shadowOf(select).receiveResult(types.getIntent(), shadowOf(types).getResultCode(), null);
		assertTrue(select.isFinishing());
	}

	/**
	 * Non-member flow: a card-based offer is refused, and payment runs through the web payment
	 * page before the confirmation.
	 */
	@Test
	public void nonMemberPaysOnThePaymentPage() throws Exception {
		ShowDetailActivity show = openShowFromStart();
		// A non-member logs in with six card digits instead of a member name.
		SelectSeatActivity select = login(show, R.id.nonmemberlogin, R.id.creditcard6digit, "550000");
		String[] seat = openSeats(select).get(0);
		pick(select, seat);
		SelectTicketTypeActivity types = toTicketTypes(select);
		// The partner bank's offer is not for this card: the charges stay
		RadioGroup offers = (RadioGroup) types.findViewById(R.id.linearLayout2);
		assertEquals(1, offers.getChildCount());
		offers.getChildAt(0).performClick();
		assertTrue("offer refused", AppRunner.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Waiting for bnProcessing to clear makes sure the offer request has finished;
			// text(ViewGroup) reads the first TextView of the alert's custom view.
			return d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getView() != null && !types.bnProcessing
					&& types.getString(R.string.error_beaspecialoffer).equals(text((ViewGroup) shadowOf((AlertDialog) d).getView()));
		}, 20000));
		// -1 means no radio button is checked, so the refused offer is unselected again.
		assertEquals(-1, offers.getCheckedRadioButtonId());
		// One Adult seat: $85 + $8 booking fee = $93, the same as before the offer was tried.
		assertEquals("$93.00", text(types, R.id.transactionConfirmPriceAmount));
		ShadowDialog.getLatestDialog().dismiss();
		types.findViewById(R.id.btnTransactionConfirm).performClick();
		SettingWebActivity pay = (SettingWebActivity) AppRunner.follow(types);
		// Confirm for a non-member opens the payment screen instead of finishing the purchase in
		// place.
		WebView wv = (WebView) pay.findViewById(R.id.webView);
		String payUrl = shadowOf(wv).getLastLoadedUrl();
		// The payment page's address ends with a key; that key comes back later in the in-progress
		// address.
		assertTrue(payUrl, payUrl.startsWith("https://ticketing.example/java/ticketapp/android/v1/pay/"));
		String page = get(payUrl);
		assertTrue(page, page.contains(seat[0]) && page.contains("550000"));
		AppRunner.screenshot(pay, "74-movie-paymentpage");
		// "Pay now" (the page's link), then the page moves on to .../pay/inprogress/<key>, which the screen catches
		String submit = link(page, "pay");
		// Robolectric's WebView runs no page, so the test calls the screen's WebViewClient the way
		// a link tap would and follows the page's own links with get.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, submit);
		assertEquals(submit, shadowOf(wv).getLastLoadedUrl());
		// The submit address is let through to the WebView, so the screen stays open.
		assertFalse(pay.isFinishing());
		String inprogress = link(get(submit), "next");
		// The last path segment of the payment address is the key the in-progress address must end
		// with.
		assertTrue(inprogress, inprogress.endsWith("/v1/pay/inprogress/" + payUrl.substring(payUrl.lastIndexOf('/') + 1)));
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, inprogress);
		// Only the in-progress address is caught: the screen finishes with the non-member confirm
		// code rather than loading it.
		assertTrue(pay.isFinishing());
		assertEquals(SelectTicketTypeActivity.RESULTLISTENER_NONMEMBERINFORM_CONFIRM, shadowOf(pay).getResultCode());
		shadowOf(types).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		AlertDialog done = waitForAlert(types, types.getString(R.string.transaction_success));
		String msg = shadowOf(done).getMessage().toString();
		// The card shows only its first six digits in masked form, next to the "CL" confirmation
		// number.
		assertTrue(msg, msg.contains("CL") && msg.contains("5500-00XX-XXXX-XXXX"));
		assertFalse(get(seatPlanUrl(select)).contains("'" + seat[0] + "'"));
	}

	/**
	 * Failure paths: rejected logins, empty card digits, a seat held by another buyer before this
	 * app's hold, and logout on cancel.
	 */
	@Test
	public void failuresTheScreensHandle() throws Exception {
		ShowDetailActivity show = openShowFromStart();
		// Wrong login: unknown member, locked account; nothing is started
		submitLogin(show, R.id.login, R.id.membername, "nobody");
		waitForMessage(show.getString(R.string.login_usernotfound));
		submitLogin(show, R.id.login, R.id.membername, "locked");
		waitForMessage(show.getString(R.string.login_accountlocaked));
		// Empty card digits: the dialog asks for them and stays
		Dialog d = submitLogin(show, R.id.nonmemberlogin, R.id.creditcard6digit, "");
		waitForMessage(show.getString(R.string.nonmemberlogin_reminder_alert));
		assertTrue(d.isShowing());
		// None of the three failed logins started the seat screen.
		assertNull(shadowOf(show).peekNextStartedActivity());

		// A seat taken by another buyer between the pick and the hold
		SelectSeatActivity select = login(show, R.id.login, R.id.membername, "member");
		List<String[]> open = openSeats(select);
		pick(select, open.get(0));
		pick(select, open.get(1));
		// A second session from another device; its key is the text between the <key> tags of the
		// login reply.
		String other = between(tx("login", "dev=other&user=demo&pwd=demo"), "<key>", "</key>");
		// The other session holds the second picked seat; the reply must carry code 0 before the
		// test goes on.
		assertTrue(tx("holdseat", "key=" + other + "&showid=" + select.strShowId + "&seat=" + open.get(1)[0]).contains("<code>0</code>"));
		select.findViewById(R.id.confirm).performClick();
		// The ticket screen still starts; its hold then fails because one of the seats is already
		// taken.
		SelectTicketTypeActivity types = (SelectTicketTypeActivity) AppRunner.follow(select);
		waitForMessage(select.getString(R.string.transaction_holdseat_fail_heldbyother));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppRunner.idle();
		// Dismissing the failure closes the ticket screen.
		assertTrue(types.isFinishing());
		shadowOf(select).receiveResult(types.getIntent(), shadowOf(types).getResultCode(), null);
		AppRunner.idle();
		// A fresh plan: nothing picked, the taken seat no longer offered, the other one still is
		assertFalse(select.isFinishing());
		// Coming back to the plan reloads it with an empty selection.
		assertEquals("", ((TextView) select.findViewById(R.id.textSeat)).getText().toString());
		String plan = get(seatPlanUrl(select));
		assertFalse(plan.contains("'" + open.get(1)[0] + "'"));
		assertTrue(plan.contains("'" + open.get(0)[0] + "'"));
		// Cancel logs out: the session is gone
		java.lang.reflect.Field key = com.evnevo.CityLine.CLTransactionUtil.class.getDeclaredField("strServiceUniqueKey");
		key.setAccessible(true);
		String mine = (String) key.get(select.util);
		select.findViewById(R.id.cancel).performClick();
		assertTrue(AppRunner.waitFor(select::isFinishing, 20000));
		// Logging the app's key out again must return code 10091.
		assertTrue(tx("logout", "key=" + mine).contains("<code>10091</code>"));
		// Ends the other session this test opened.
		tx("logout", "key=" + other);
	}

	/*
	 * Helpers
	 */

	/** MainActivity → the first movie → MovieDetailActivity → a show still on sale → ShowDetailActivity. */
	static ShowDetailActivity openShowFromStart() throws Exception {
		// Picks the first movie, then goes through its show times and returns the first show that
		// starts more than 20 minutes from now.
		Activity main = AppRunner.startApp();
		AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.MainList);
		assertTrue("movies listed", AppRunner.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity detail = AppRunner.follow(main);
		ViewGroup cinemas = (ViewGroup) detail.findViewById(R.id.cinemalist);
		assertTrue("times listed", AppRunner.waitFor(() -> !timings(cinemas).isEmpty(), 20000));
		AdapterView<?> dates = (AdapterView<?>) detail.findViewById(R.id.galleryDateList);
		// 20 x 60000 ms = 1,200,000 ms, so the show must start over 20 minutes after this moment.
		long soon = System.currentTimeMillis() + 20 * 60000L;
		// The first time still on sale a while, on the first day that has one (late in the day, the next)
		for (int day = 0; day < 2; day++) {
			if (day > 0) {
				dates.setSelection(day);
				// A fixed 500 ms pause while the schedule reloads for the chosen date.
				AppRunner.waitFor(() -> false, 500);
			}
			for (TextView t : timings(cinemas)) {
				t.performClick();
				AppRunner.idle();
				// confirm the midnight warning and then the remark, where the show has them
				for (Dialog d; (d = ShadowDialog.getLatestDialog()) instanceof AlertDialog && d.isShowing(); AppRunner.idle())
					((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				// getNextStartedActivity removes the intent, so a time that does not qualify does
				// not block the next one; it is null when the tap started nothing.
				Intent i = shadowOf(detail).getNextStartedActivity();
				// The show's start time is read from the server by its SHOWID, not from the
				// screen.
				if (i != null && showTime(i.getStringExtra("SHOWID")).getTime() > soon) {
					// Starts the show screen directly with the captured intent and waits until its
					// data has loaded.
					ShowDetailActivity show = AppRunner.start(ShowDetailActivity.class, i);
					assertTrue("show loaded", AppRunner.waitFor(() -> show.showBean != null && !show.isLoading(), 20000));
					return show;
				}
			}
		}
		throw new AssertionError("no show on sale");
	}

	/**
	 * Collects clickable TextViews whose whole text is HH:MM, depth-first; "14:30" matches, "4:30"
	 * does not.
	 */
	static List<TextView> timings(View v) {
		List<TextView> out = new ArrayList<TextView>();
		if (v instanceof TextView && v.hasOnClickListeners() && ((TextView) v).getText().toString().matches("\\d\\d:\\d\\d"))
			out.add((TextView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(timings(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** The server's time of a show. */
	static Date showTime(String id) throws Exception {
		// The server class keeps its shows in a static map keyed by show id, each with a private
		// Date field named time.
		java.lang.reflect.Field fs = AppRunner.server("V1Api").getDeclaredField("shows");
		fs.setAccessible(true);
		Object show = ((java.util.Map<?, ?>) fs.get(null)).get(id);
		// An id missing from the map leaves show null, and this call then throws
		// NullPointerException.
		java.lang.reflect.Field f = show.getClass().getDeclaredField("time");
		f.setAccessible(true);
		return (Date) f.get(show);
	}

	/** Opens a login dialog, types into its field, confirms, and follows to SelectSeatActivity. */
	static SelectSeatActivity login(ShowDetailActivity show, int button, int field, String text) throws Exception {
		// The dialog is filled and confirmed by submitLogin; this method only adds the waits for a
		// successful login.
		Dialog d = submitLogin(show, button, field, text);
		assertTrue("seat selection started", AppRunner.waitFor(() -> shadowOf(show).peekNextStartedActivity() != null, 20000));
		SelectSeatActivity select = (SelectSeatActivity) AppRunner.follow(show);
		// A null URL means the plan WebView has not loaded yet; isLoading must also be false
		// before seats can be read.
		assertTrue("seat plan loaded", AppRunner.waitFor(() -> seatPlanUrl(select) != null && !select.isLoading(), 20000));
		return select;
	}

	/**
	 * Returns at once without waiting, so the caller decides whether to wait for a message or for
	 * the next screen.
	 */
	static Dialog submitLogin(ShowDetailActivity show, int button, int field, String text) {
		show.findViewById(button).performClick();
		AppRunner.idle();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(field)).setText(text);
		d.findViewById(R.id.confirm).performClick();
		return d;
	}

	/** Confirm on the plan hands the seats on: SelectTicketTypeActivity holds them and shows the charges. */
	static SelectTicketTypeActivity toTicketTypes(SelectSeatActivity select) throws Exception {
		// Waits until the request is done, the hold succeeded and a total is shown; without that,
		// the price checks could read an empty field.
		select.findViewById(R.id.confirm).performClick();
		SelectTicketTypeActivity types = (SelectTicketTypeActivity) AppRunner.follow(select);
		assertTrue("seats held", AppRunner.waitFor(() -> !types.bnProcessing && types.util.isHoldSeat()
				&& !text(types, R.id.transactionConfirmPriceAmount).isEmpty(), 20000));
		return types;
	}

	static Spinner spinner(SelectTicketTypeActivity types, int intRow) {
		// Row intRow of linearLayout1 is one ticket type; its spinner sets how many seats take
		// that type.
		return (Spinner) ((ViewGroup) types.findViewById(R.id.linearLayout1)).getChildAt(intRow).findViewById(R.id.spinner1);
	}

	static String rowText(SelectTicketTypeActivity types, int intRow) {
		return ((TextView) ((ViewGroup) types.findViewById(R.id.linearLayout1)).getChildAt(intRow).findViewById(R.id.transactionTicketType)).getText().toString();
	}

	/**
	 * Returns the first row whose label exactly equals strText, such as "Child $65.00", or fails
	 * the test.
	 */
	static int row(SelectTicketTypeActivity types, String strText) {
		for (int i = 0; i < ((ViewGroup) types.findViewById(R.id.linearLayout1)).getChildCount(); i++)
			if (rowText(types, i).equals(strText))
				return i;
		throw new AssertionError("no row " + strText);
	}

	/** Sets a row's number of tickets and waits while the seats' types change. */
	static void choose(SelectTicketTypeActivity types, int intRow, int intCount) throws Exception {
		// The spinner position is the ticket count: 0 is none, 2 is two seats.
		spinner(types, intRow).setSelection(intCount);
		// A fixed 300 ms pause lets the change start processing, so the wait below does not pass
		// before it has begun.
		AppRunner.waitFor(() -> false, 300);
		assertTrue(AppRunner.waitFor(() -> !types.bnProcessing, 20000));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the first child as a TextView; used for the custom view of an alert.
	 */
	static String text(ViewGroup layout) {
		return ((TextView) layout.getChildAt(0)).getText().toString();
	}

	static String seatPlanUrl(SelectSeatActivity select) {
		// Null until the plan WebView has loaded an address; login waits on that.
		return shadowOf((WebView) select.findViewById(R.id.webViewSeatTable)).getLastLoadedUrl();
	}

	/** The seats the plan page offers: the arguments its onclick hands to ViewController.addSeat. */
	static List<String[]> openSeats(SelectSeatActivity select) throws Exception {
		// Captures the four quoted arguments of each pick(this,...) call:
		// pick(this,'a','b','c','d') gives {"a","b","c","d"}; an argument that contains a quote is
		// not matched.
		Matcher m = Pattern.compile("pick\\(this,'([^']*)','([^']*)','([^']*)','([^']*)'\\)").matcher(get(seatPlanUrl(select)));
		List<String[]> out = new ArrayList<String[]>();
		while (m.find())
			out.add(new String[] { m.group(1), m.group(2), m.group(3), m.group(4) });
		return out;
	}

	/** A tap on a seat of the plan: the page calls the object registered as "ViewController". */
	static boolean pick(SelectSeatActivity select, String[] seat) {
		WebView wv = (WebView) select.findViewById(R.id.webViewSeatTable);
		// Calls addSeat on the registered controller directly, since the plan page itself never
		// runs.
		SelectSeatActivity.SeatViewController vc = (SelectSeatActivity.SeatViewController) shadowOf(wv).getJavascriptInterface("ViewController");
		boolean b = vc.addSeat(seat[0], seat[1], seat[2], seat[3]);
		// Runs the UI work queued by addSeat so the seat text is updated before the caller checks
		// it.
		AppRunner.idle();
		return b;
	}

	/**
	 * The title must match exactly; the dialog is read again after the wait.
	 */
	static AlertDialog waitForAlert(Activity a, String title) throws Exception {
		assertTrue("dialog " + title, AppRunner.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
		}, 20000));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * startsWith lets messages that carry extra detail after the expected text still match.
	 */
	static void waitForMessage(String text) throws Exception {
		assertTrue("message " + text, AppRunner.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(text);
		}, 20000));
	}

	/** A v1 transaction call straight to the server, as another buyer's app would make it: a form POST. */
	static String tx(String op, String form) throws Exception {
		// Posts the form to the tx path named by op and returns the reply body through getData.
		return NetUtil.getResultExtend("https://ticketing.example/java/ticketapp/android/v1/tx/" + op, null, null, 20000, null, form, null, null).getData();
	}

	static String between(String s, String a, String b) {
		// Text after the first a up to the next b: between("<key>k1</key>", "<key>", "</key>")
		// gives "k1".
		int i = s.indexOf(a) + a.length();
		return s.substring(i, s.indexOf(b, i));
	}

	/** The absolute address of a page's link with this id. */
	static String link(String page, String id) {
		// The page's href is server-relative, so the server origin is put in front of it.
		return "https://ticketing.example" + between(page, "id=\"" + id + "\" href=\"", "\"");
	}

	static String get(String url) throws Exception {
		// Reads the whole body and decodes it as ISO-8859-1, one character per byte; an error
		// status makes getInputStream throw IOException.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("ISO-8859-1");
		}
	}
}
