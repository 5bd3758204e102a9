/*
 * Drives the push path end to end under Robolectric. It sends a GCM RECEIVE broadcast, runs by
 * hand the intent service that broadcast starts, reads the posted notification's content intent,
 * starts GCMDialog with it and clicks the dialog's buttons. The helpers chain as open → deliver →
 * runStartedService, and open finds the one new notification by comparing the manager's list
 * before and after delivery. All tests share the application and its shadow notification manager.
 * startApp therefore clears the registration's service start first, or runStartedService would
 * take that start instead of the message's.
 */
package com.evnevo.citylineapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.Map;

/** Push: the app registers its token with the push server; a message becomes a notification that opens GCMDialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the system notification manager; its count and list are what the tests compare
	 * before and after each delivery.
	 */
	private final ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/** Runs the service the app (or the GCM receiver) started, as the system would. */
	private void runStartedService() {
		// Takes the next pending service start off the shadow's queue, so each call uses up one
		// start; a call with no new start gets null and fails the assert.
		Intent i = shadowOf(app).getNextStartedService();
		assertNotNull("a service was started", i);
		assertEquals(GCMIntentService.class.getName(), i.getComponent().getClassName());
		// Robolectric does not run services by itself, so the service is created here and the
		// intent is delivered through startCommand with flags 0 and start id 1.
		Robolectric.buildService(GCMIntentService.class, i).create().startCommand(0, 1);
	}

	/** A push message as GCM broadcasts it; the manifest's receiver hands it to GCMIntentService. */
	private void deliver(String ttl, String msg, String pageload) {
		// The category is the app's package name, so the manifest's receiver for this package
		// matches the broadcast.
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// A null argument leaves that extra out entirely, which lets tests send messages with no
		// title or no action.
		if (ttl != null) i.putExtra("ttl", ttl);
		if (msg != null) i.putExtra("msg", msg);
		if (pageload != null) i.putExtra("pageload", pageload);
		app.sendBroadcast(i);
		// Idle first so the broadcast reaches the receiver, which starts the service that
		// runStartedService then takes.
		AppRunner.idle();
		runStartedService();
	}

	/** Delivers a message and opens the notification it posts. */
	private GCMDialog open(String ttl, String msg, String pageload) throws Exception {
		// Snapshot before delivery; the new notification is found as the difference, so
		// notifications still shown from earlier messages are not picked.
		List<Notification> before = nm.getAllNotifications();
		deliver(ttl, msg, pageload);
		// Polls through AppRunner.waitFor until the count grows past the snapshot, failing if the
		// 20000 limit passes first.
		assertTrue("notification posted", AppRunner.waitFor(() -> nm.size() > before.size(), 20000));
		List<Notification> now = nm.getAllNotifications();
		// removeAll matches entries by Notification equality; get(0) then takes the first entry
		// left, which is the one this delivery posted.
		now.removeAll(before);
		Notification n = now.get(0);
		// The saved intent is what tapping the notification would start; starting GCMDialog with
		// it plays the user's tap.
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(GCMDialog.class.getName(), i.getComponent().getClassName());
		return AppRunner.start(GCMDialog.class, i);
	}

	/** The app from its start, with its own registration's service start set aside. */
	private void startApp() throws Exception {
		AppRunner.startApp();
		// AppRunner.startApp also starts the registration service; clearing that start keeps
		// runStartedService from taking it in place of the message's.
		shadowOf(app).clearStartedServices();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void appStartRegistersTokenWithServer() throws Exception {
		AppRunner.startApp();
		// GCMRegistrar's stored id must be non-empty after the start; the same value is then
		// looked for on the test server and in ResourceTaker.
		String token = GCMRegistrar.getRegistrationId(app);
		assertFalse(token.isEmpty());
		// Without startApp's clear, the queued start here is the registration one, and running it
		// comes before the check that the server holds the token.
		runStartedService();
		@SuppressWarnings("unchecked")
		Map<String, String> tokens = (Map<String, String>) AppRunner.server("MiscApi").getField("pushTokens").get(null);
		assertTrue("server keeps the token", AppRunner.waitFor(() -> tokens.containsKey(token), 20000));
		assertEquals(token, ResourceTaker.getInstance(app).getC2DRegisterToken());
	}

	@Test
	public void messageOpensDialogAndOkOpensWebPage() throws Exception {
		startApp();
		// The pageload string is semicolon-separated key=value pairs: A picks the action, AT its
		// target, AN the OK button's label.
		GCMDialog d = open("Sale", "Tickets on sale now", "A=OPENWEB;AT=http://app.example/android/sale.jsp?id=1;AN=Go");
		Notification n = nm.getAllNotifications().get(0);
		assertEquals("Sale", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Tickets on sale now", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		NotificationManager mgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// This payload has no sound key, so the channel is expected at IMPORTANCE_LOW; the later
		// "sound=0" case expects IMPORTANCE_DEFAULT.
		assertEquals("no sound asked: a quiet channel", NotificationManager.IMPORTANCE_LOW, mgr.getNotificationChannel(n.getChannelId()).getImportance());
		assertTrue((shadowOf(n.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
		assertEquals("Sale", text(d, R.id.txtTitle));
		assertEquals("Tickets on sale now", text(d, R.id.txtMessage));
		assertEquals("Go", text(d, R.id.btnOk));
		AppRunner.screenshot(d, "12-push-dialog");
		d.findViewById(R.id.btnOk).performClick();
		Intent web = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://app.example/android/sale.jsp?id=1"), web.getData());
		assertTrue(d.isFinishing());
		// Pressing OK also cancels the notification, leaving none.
		assertEquals("notification cleared", 0, nm.size());
	}

	@Test
	public void messageBranchesAndActions() throws Exception {
		startApp();
		// no extras: nothing is shown
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
		AppRunner.idle();
		runStartedService();
		// The condition is never true, so this just lets the 1000 limit pass, giving any late
		// notification time to appear before the zero count is checked.
		AppRunner.waitFor(() -> false, 1000);
		assertEquals(0, nm.size());

		// no title: the app's name; OPENAPP opens the named screen with the value
		GCMDialog d = open(null, "New events", "A=OPENAPP;AT=" + EventListActivity.class.getName() + ";AV=x=1");
		assertEquals(app.getString(R.string.app_name), text(d, R.id.txtTitle));
		d.findViewById(R.id.btnOk).performClick();
		Intent next = shadowOf(d).getNextStartedActivity();
		assertEquals(EventListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("x=1", next.getStringExtra(GCMDialog.EXTRA_ACTIONVALUE));
		assertEquals(0, nm.size());

		// no action: MainActivity; any sound value asks for sound
		d = open("Hello", "Welcome", "sound=0");
		Notification n = nm.getAllNotifications().get(0);
		NotificationManager mgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, mgr.getNotificationChannel(n.getChannelId()).getImportance());
		d.findViewById(R.id.btnOk).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

		// a screen that does not exist: nothing is started, the dialog closes
		d = open("Hello", "Welcome", "A=OPENAPP;AT=com.evnevo.citylineapps.NoSuchActivity");
		d.findViewById(R.id.btnOk).performClick();
		assertNull(shadowOf(d).getNextStartedActivity());
		assertTrue(d.isFinishing());

		// each message keeps its own notification; Cancel closes and clears its own, starting nothing
		deliver("First", "One", null);
		assertTrue(AppRunner.waitFor(() -> nm.size() == 1, 20000));
		d = open("Hello", "Welcome", "A=OPENWEB;AT=http://app.example/");
		assertEquals(2, nm.size());
		d.findViewById(R.id.btnCancel).performClick();
		assertNull(shadowOf(d).getNextStartedActivity());
		assertTrue(d.isFinishing());
		assertEquals(1, nm.size());
		assertEquals("First", nm.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
