/*
 * Tests the basket and checkout screens against the replacement server. Each test runs the app to
 * the event list, then logs in (or opens an anonymous transaction with a card number) and holds
 * seats for one fixed show, zone and ticket type through the same UTSVTransactionUtil calls the
 * seat screens make, so that BasketActivity opens on a basket the server knows. The user name
 * chooses the server's behaviour: "demo" pays normally, "badcard" is refused. Helpers wait with
 * AppRunner.waitFor on view counts and on ShadowDialog's latest dialog, because loads and dialogs
 * arrive after background work posts to the main looper.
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
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.ShowBean;
import com.evnevo.CityLine2.Beans.ShowPriceBean;
import com.evnevo.CityLine2.CLAPIUtil2;
import com.evnevo.CityLine2.UTSVTransactionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Basket and checkout: the basket's shows, preview, member and non-member checkout, timer, Back and the logout warning. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BasketTest {

	/**
	 * The show, price zone and ticket type that take always holds; the assertions expect a unit
	 * price of 380.00 for them.
	 */
	static final String SHOW = "101", ZONE = "2", STANDARD = "71";

	@Test
	public void basketListsExpandsAndRemovesAShow() throws Exception {
		EventListActivity list = eventList();
		// The held seat beans are returned so that the rows shown can be compared with the seats
		// the server gave.
		List<UTSVTransactionUtil.TransactionSeatBean> held = take(list, "demo", null, 2);
		BasketActivity basket = openBasket(list);
		LinearLayout rows = basket.findViewById(R.id.llEventList);
		assertEquals(1, rows.getChildCount());
		View row = rows.getChildAt(0);
		assertEquals("Symphony Under the Stars", text(row, R.id.itemTitle));
		assertEquals("City Concert Hall", text(row, R.id.textEventLocation));
		assertEquals("Main Auditorium", text(row, R.id.textEventHall));
		// Formatted with the basket's own showSdf, so the check does not depend on the date
		// format.
		assertEquals(basket.showSdf.format(show(list).dtShowDateTime), text(row, R.id.textSchDate));
		assertEquals("2", text(row, R.id.textNumOfTicket));
		// 2 tickets × 380.00 = 760.00.
		assertEquals("760.00", text(row, R.id.textTransactionPrice));
		assertEquals("Standard ($380.00) x2", text(row, R.id.textTransactionTicketType));
		// the seats: a ticket-type title, then one line per seat held
		LinearLayout seats = row.findViewById(R.id.llSeatDetail);
		// One ticket-type title plus one line for each of the 2 seats held.
		assertEquals(3, seats.getChildCount());
		assertEquals("Standard", text(seats.getChildAt(0), R.id.textSeatType));
		for (int i = 0; i < 2; i++) {
			// Offset by one because child 0 is the ticket-type title.
			assertEquals(held.get(i).strSeatRow, text(seats.getChildAt(i + 1), R.id.textRow));
			assertEquals(held.get(i).strSeatCol, text(seats.getChildAt(i + 1), R.id.textCol));
		}

		View detail = row.findViewById(R.id.llEventTicketDetail);
		// Only a change is checked, so the test works whether the detail starts shown or hidden.
		int before = detail.getVisibility();
		row.findViewById(R.id.opendescription).performClick();
		assertNotEquals(before, detail.getVisibility());
		// Advances the main looper's clock by 100 ms so that delayed posts from the toggle run
		// before the screenshot.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		AppRunner.screenshot(basket, "10-basket");

		row.findViewById(R.id.llRemove).performClick();
		AppRunner.idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(basket.getString(R.string.event_confirmtoreleaseshowticket), shadowOf(ask).getMessage().toString());
		// The positive button releases the show's seats on the server and reloads the basket.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("the row goes", AppRunner.waitFor(() -> rows.getChildCount() == 0, 20000));
		// Not asserted here; the next assertions report the failure if the empty view never
		// appears.
		AppRunner.waitFor(() -> basket.findViewById(R.id.noDataView).getVisibility() == View.VISIBLE, 5000);
		assertEquals(basket.getString(R.string.no_iteminbasket), text(basket, R.id.noDataMessage));
		assertEquals(View.GONE, basket.findViewById(R.id.llPreviewTransaction).getVisibility());
		// released on the server: the reloaded basket is empty
		assertEquals(0, basket.rat.getCurrentUTSVTransactionUtil().getTotalTicketinBasket());
	}

	@Test
	public void memberChecksOutToAConfirmationNumber() throws Exception {
		EventListActivity list = eventList();
		take(list, "demo", null, 2);
		BasketActivity basket = openBasket(list);
		Dialog preview = preview(basket);
		// charges from the server: 2 x 380 tickets, 2 x 8 handling, 10 delivery (the first method not deleted)
		assertEquals("$26.00", text(preview, R.id.txtTotalOperationCharge));
		// 760 for the tickets plus 26 in charges (16 handling, 10 delivery) gives 786.
		assertEquals("$786.00", text(preview, R.id.txtTotalAmount));
		assertEquals("$760.00", text(preview, R.id.paymentPreviewPrice));
		shot(preview, "11-basket-preview");
		preview.findViewById(R.id.confirm).performClick();
		Dialog finish = finishDialog(basket);
		String conf = text(finish, R.id.transactionConfirmationId);
		// The server's confirmation number is "EV" followed by digits.
		assertTrue(conf, conf.matches("EV\\d+"));
		// The masked card of the "demo" user, as the server returns it.
		assertEquals("XXXX-XXXX-XXXX-4321", text(finish, R.id.transactionCreditCard));
		assertEquals(View.VISIBLE, finish.findViewById(R.id.llTransactionCreditCard).getVisibility());
		assertEquals("$26.00", text(finish, R.id.txtTotalOperationCharge));
		assertEquals("$786.00", text(finish, R.id.txtTotalAmount));
		shot(finish, "12-basket-finish");
		// done: the session ends and the event list comes back
		finish.findViewById(R.id.btnTransactionFinishConfirm).performClick();
		// Confirming the finish dialog ends the session, so the transaction is null and the event
		// list is started again.
		assertTrue(AppRunner.waitFor(() -> basket.isFinishing(), 20000));
		assertNull(basket.rat.getCurrentUTSVTransactionUtil());
		assertEquals(EventListActivity.class.getName(), shadowOf(basket).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void nonMemberPaysOnThePaymentPage() throws Exception {
		EventListActivity list = eventList();
		// A null user makes take open an anonymous transaction with this card number, for one
		// seat.
		take(list, null, "123456", 1);
		BasketActivity basket = openBasket(list);
		Dialog preview = preview(basket);
		preview.findViewById(R.id.confirm).performClick();
		// A non-member is not charged by the preview; confirming starts the payment page instead.
		SettingWebActivity pay = (SettingWebActivity) AppRunner.follow(basket);
		Intent toPay = pay.getIntent();
		WebView web = pay.findViewById(R.id.webView);
		String url = toPay.getStringExtra("URL");
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// the page's "Pay now" pays, then moves on to its "inprogress" address, which the screen takes as paid
		Matcher m = Pattern.compile("id=\"pay\" href=\"([^\"]+)\"").matcher(fetch(url));
		assertTrue(m.find());
		// The client does not handle this address itself, so it is loaded into the view, as the
		// next check shows.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1));
		assertEquals(m.group(1), shadowOf(web).getLastLoadedUrl());
		// Fetching the pay address pays on the server; the returned page's "next" link is the
		// "inprogress" address.
		m = Pattern.compile("id=\"next\" href=\"([^\"]+)\"").matcher(fetch(m.group(1)));
		assertTrue(m.find());
		// Returning true means the screen handled the address itself: it finishes with the confirm
		// result code.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1)));
		assertTrue(pay.isFinishing());
		assertEquals(BasketActivity.RESULTLISTENER_NONMEMBERINFORM_CONFIRM, shadowOf(pay).getResultCode());
		// Robolectric does not deliver the result on its own, so it is handed to the basket, which
		// then completes the transaction.
		shadowOf(basket).receiveResult(toPay, shadowOf(pay).getResultCode(), null);
		Dialog finish = finishDialog(basket);
		assertTrue(text(finish, R.id.transactionConfirmationId).matches("EV\\d+"));
		// One ticket: 380 plus 8 handling plus 10 delivery gives 398.
		assertEquals("$398.00", text(finish, R.id.txtTotalAmount));
		shot(finish, "13-basket-finish-nonmember");
	}

	@Test
	public void emptyBasketSaysSo() throws Exception {
		EventListActivity list = eventList();
		// without a session the basket asks for a login first
		list.findViewById(R.id.btn_backet).performClick();
		AppRunner.idle();
		assertEquals(list.getString(R.string.login_first), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Logged in, but no seats are taken, so the basket opens empty.
		list.rat.createUserUTSVTransaction("demo", "x");
		BasketActivity basket = open(list);
		assertEquals(basket.getString(R.string.no_iteminbasket), text(basket, R.id.noDataMessage));
		assertEquals(View.VISIBLE, basket.findViewById(R.id.noDataView).getVisibility());
		assertEquals(View.GONE, basket.findViewById(R.id.llPreviewTransaction).getVisibility());
		AppRunner.screenshot(basket, "14-basket-empty");
	}

	@Test
	public void basketEmptiedOnTheServerListsNothing() throws Exception {
		EventListActivity list = eventList();
		take(list, "demo", null, 2);
		// the server's basket empties behind the app's back; the app still counts the show
		UTSVTransactionUtil util = list.rat.getCurrentUTSVTransactionUtil();
		// Empties the basket through the API directly, with the transaction's own service key and
		// domain, without updating the app.
		new CLAPIUtil2().clearBasket((String) EventTicketingTest.get(util, "strServiceUniqueKey"), "x", (String) EventTicketingTest.get(util, "strAPIDomain"));
		// The app's transaction still lists the show, so the basket asks the server about it.
		assertEquals(Arrays.asList(SHOW), util.getShowIdList());
		BasketActivity basket = open(list);
		// the screen's own basket load is done (checkCompleted posts processData under the screen's lock)
		assertTrue(AppRunner.waitFor(() -> { synchronized (basket) { return basket.bnIsLast; } }, 20000));
		assertTrue(AppRunner.waitFor(() -> !basket.isLoading(), 20000));
		// The reload finds nothing on the server, so no row is shown and the ticket count drops to
		// 0.
		assertEquals(0, ((LinearLayout) basket.findViewById(R.id.llEventList)).getChildCount());
		assertEquals(0, util.getTotalTicketinBasket());
	}

	@Test
	public void wrongCardEndsTheTransaction() throws Exception {
		EventListActivity list = eventList();
		// The "badcard" user makes the server refuse the payment on confirm.
		take(list, "badcard", null, 1);
		BasketActivity basket = openBasket(list);
		preview(basket).findViewById(R.id.confirm).performClick();
		AlertDialog error = error(basket, R.string.error_transationfail_wrongcridetcard);
		// Dismissing the error ends the transaction and closes the basket.
		error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(AppRunner.waitFor(() -> basket.isFinishing(), 20000));
		assertNull(basket.rat.getCurrentUTSVTransactionUtil());
	}

	@Test
	public void chargesThatDoNotMatchTheSeatsStopThePreview() throws Exception {
		EventListActivity list = eventList();
		take(list, "demo", null, 2);
		BasketActivity basket = openBasket(list);
		// one seat is let go on the server behind the basket's back: the server now counts one ticket
		UTSVTransactionUtil util = basket.rat.getCurrentUTSVTransactionUtil();
		// Releases the first held seat behind the basket's back, so the server's charges count one
		// ticket while the screen shows two.
		util.releaseShowTempBestSeats(SHOW, ZONE, util.getShowTransactionSeatBean(SHOW).subList(0, 1));
		basket.findViewById(R.id.btnPreviewTransaction).performClick();
		// The preview finds that the charges do not match the seats and reports an unknown error
		// instead of showing.
		AlertDialog error = error(basket, R.string.error_unknown);
		error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(AppRunner.waitFor(() -> basket.isFinishing(), 20000));
		assertNull(basket.rat.getCurrentUTSVTransactionUtil());
		assertEquals(EventListActivity.class.getName(), shadowOf(basket).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void timerBackAndLogoutWarning() throws Exception {
		EventListActivity list = eventList();
		take(list, "demo", null, 1);
		list.findViewById(R.id.btn_backet).performClick();
		// Built by hand instead of followed, so the test can pause, stop and restart the same
		// screen; this also consumes the list's started intent.
		ActivityController<BasketActivity> c = Robolectric.buildActivity(BasketActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		BasketActivity basket = c.get();
		// The countdown shows minutes and seconds and must be under ten minutes.
		assertTrue(AppRunner.waitFor(() -> text(basket, R.id.textTimer).matches("0\\d:\\d\\d"), 20000));
		assertEquals(View.VISIBLE, basket.findViewById(R.id.linearLayoutTimer).getVisibility());

		// Back: to the event list, clearing what is above it
		basket.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back starts the event list with FLAG_ACTIVITY_CLEAR_TOP and finishes the basket.
		Intent back = shadowOf(basket).getNextStartedActivity();
		assertEquals(EventListActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(basket.isFinishing());

		// the session times out while the basket is away; coming back warns once and shows it empty
		c.pause().stop();
		ResourceTaker rat = basket.rat;
		// Ends the session and raises the warning flag, as a timeout would while the screen is
		// stopped.
		rat.logoutUTSVTransaction();
		rat.bnUTSVLoginForLogoutWarning = true;
		c.restart().resume();
		AlertDialog warn = error(basket, R.string.event_login_session_timeout);
		// The flag is cleared when the warning is shown, so coming back again does not warn twice.
		assertFalse(rat.bnUTSVLoginForLogoutWarning);
		warn.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppRunner.idle();
		// Without a session the timer is hidden and the basket is reloaded empty.
		assertEquals(View.GONE, basket.findViewById(R.id.linearLayoutTimer).getVisibility());
		assertEquals(basket.getString(R.string.no_iteminbasket), text(basket, R.id.noDataMessage));
	}

	@Test
	public void timerRunningOutEmptiesTheBasket() throws Exception {
		EventListActivity list = eventList();
		take(list, "demo", null, 1);
		BasketActivity basket = openBasket(list);
		// Moves the system clock forward by the whole session timeout, so the countdown reaches
		// zero on its next tick.
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(ResourceTaker.UTSV_TIMEOUT));
		AlertDialog warn = error(basket, R.string.event_login_session_timeout);
		assertEquals("00:00", text(basket, R.id.textTimer));
		warn.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppRunner.idle();
		assertNull(basket.rat.getCurrentUTSVTransactionUtil());
		assertEquals(View.VISIBLE, basket.findViewById(R.id.noDataView).getVisibility());
		assertEquals(0, ((LinearLayout) basket.findViewById(R.id.llEventList)).getChildCount());
	}

	// ---- helpers ----

	/** The app from its start to the event tab. */
	static EventListActivity eventList() throws Exception {
		// The third tab starts EventListActivity, which is followed.
		Activity main = AppRunner.startApp();
		main.findViewById(R.id.tab3).performClick();
		return (EventListActivity) AppRunner.follow(main);
	}

	/** Logs in and takes best seats as EventShowDetailActivity and BestSeatsActivity do. */
	static List<UTSVTransactionUtil.TransactionSeatBean> take(EventListActivity a, String user, String card, int n) throws Exception {
		// A non-null user logs in with password "x"; otherwise an anonymous transaction is opened
		// with the card.
		UTSVTransactionUtil util = user != null ? a.rat.createUserUTSVTransaction(user, "x") : a.rat.createAnonymousUTSVTransaction(card);
		ShowBean show = show(a);
		// Stays 0 if the server sends no matching price row; if several rows match, the last one
		// wins.
		double price = 0;
		for (ShowPriceBean p : load(a.rat.getEventShowPriceTaker()))
			if (p.strShowId.equals(SHOW) && p.strPriceZoneId.equals(ZONE) && p.strTicketTypeId.equals(STANDARD))
				price = p.ftUnitPrice;
		// The lists give one ticket type, its unit price and the number of seats; the returned
		// beans are the seats held for the zone.
		List<UTSVTransactionUtil.TransactionSeatBean> best = util.getTempBestSeat(null, show, null, ZONE, true, null,
				Arrays.asList(STANDARD), Arrays.asList(price), Arrays.asList(n));
		List<String> ids = new ArrayList<String>(), blocks = new ArrayList<String>();
		for (UTSVTransactionUtil.TransactionSeatBean b : best) {
			ids.add(b.strSeatId);
			// Every seat gets the block value "1" in the same order as its id.
			blocks.add("1");
		}
		// Confirms the temporary seats into the basket; until then the basket does not list the
		// show.
		util.confirmTempTransactionSeatBeanList(show, ZONE, ids, blocks, STANDARD, price);
		return best;
	}

	static ShowBean show(EventListActivity a) throws Exception {
		for (ShowBean s : load(a.rat.getEventShowTaker()))
			if (s.strId.equals(SHOW))
				return s;
		// Fails the test if the server's show list lacks the show.
		throw new AssertionError("show " + SHOW + " not served");
	}

	static <T extends com.evnevo.CityLine2.Beans._AbstractBaseBean> BeanArrayList<T> load(com.evnevo.AndroidApp._AbstractTaker<BeanArrayList<T>> taker) throws Exception {
		AtomicReference<BeanArrayList<T>> got = new AtomicReference<BeanArrayList<T>>();
		// The taker answers through its callback after a background load, so the result is passed
		// out through the AtomicReference.
		taker.getData(new BasicCallBack<BeanArrayList<T>>() {
			public void recivedData(BeanArrayList<T> data) {
				got.set(data);
			}
			// Failures are ignored; the reference then stays null and the assertion below fails
			// after 20 s.
			public void onFail(Exception ex) {
			}
		});
		assertTrue(AppRunner.waitFor(() -> got.get() != null, 20000));
		return got.get();
	}

	/** The event list's basket button. */
	static BasketActivity open(EventListActivity list) throws Exception {
		list.findViewById(R.id.btn_backet).performClick();
		BasketActivity b = (BasketActivity) AppRunner.follow(list);
		// Waits for the basket's load to end without asserting, because the empty-basket tests
		// also open it.
		AppRunner.waitFor(() -> !b.isLoading(), 20000);
		return b;
	}

	static BasketActivity openBasket(EventListActivity list) throws Exception {
		BasketActivity b = open(list);
		// Asserts that at least one show row has been built from the server's basket.
		assertTrue("the basket lists its show", AppRunner.waitFor(() -> ((LinearLayout) b.findViewById(R.id.llEventList)).getChildCount() > 0, 20000));
		return b;
	}

	static Dialog preview(BasketActivity b) throws Exception {
		b.findViewById(R.id.btnPreviewTransaction).performClick();
		// previewDialog is set once the charges load, so both its presence and its showing are
		// waited for.
		assertTrue("preview", AppRunner.waitFor(() -> b.previewDialog != null && b.previewDialog.isShowing(), 20000));
		return b.previewDialog;
	}

	static Dialog finishDialog(BasketActivity b) throws Exception {
		// Waits for the finish dialog's content as well, since the dialog can show before its
		// confirmation view is inflated.
		assertTrue("finish", AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BasketActivity.FinishTransactionDialog
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.transactionConfirmationId) != null, 20000));
		return ShadowDialog.getLatestDialog();
	}

	static AlertDialog error(BasketActivity b, int msg) throws Exception {
		String want = b.getString(msg);
		// String.valueOf turns a missing message into "null" instead of throwing inside the wait
		// loop.
		assertTrue("dialog: " + want, AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& want.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 20000));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String text(Object in, int id) {
		// Looks the id up in an Activity, a Dialog or a View; anything else fails the cast to
		// View.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The server's pages are read as UTF-8.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** A dialog's own window, drawn like a screen. */
	static void shot(Dialog d, String name) throws Exception {
		View v = d.getWindow().getDecorView();
		// A fixed 480 × 800 size is measured and laid out, since a dialog's window has no screen
		// size of its own in the test.
		int w = 480, h = 800;
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
		// Filled white first, so that transparent parts of the dialog window come out white in the
		// PNG.
		b.eraseColor(0xFFFFFFFF);
		v.draw(new android.graphics.Canvas(b));
		java.io.File f = new java.io.File("target/screenshots/" + name + ".png");
		f.getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
