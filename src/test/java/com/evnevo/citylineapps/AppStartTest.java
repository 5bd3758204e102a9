/*
 * Checks the app's start against the replacement server: the launcher is LoadingActivity, which
 * finishes and hands on to MainActivity with "EXFRA_FROM" set to "LOADING". When the server is
 * stopped, LoadingActivity instead shows the maintenance error in an AlertDialog and starts
 * nothing. The server is started once for the class and restarted after the stop test.
 */
package com.evnevo.citylineapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The start: the launcher loads its data from the server and hands on to MainActivity. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	/**
	 * Started once for the class; the server keeps running across tests.
	 */
	@BeforeClass
	public static void server() throws Exception {
		AppRunner.startServer();
	}

	@Test
	public void launcherReachesMainActivity() throws Exception {
		Activity loading = AppRunner.launch();
		assertEquals(LoadingActivity.class, loading.getClass());
		AppRunner.screenshot(loading, "01-loading");
		assertTrue("LoadingActivity hands on", AppRunner.waitFor(() -> loading.isFinishing(), 20000));
		Intent next = shadowOf(loading).peekNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("LOADING", next.getStringExtra("EXFRA_FROM"));
		Activity main = AppRunner.follow(loading);
		// Idles for 3 s so that MainActivity's own loads have drawn before the screenshot.
		AppRunner.waitFor(() -> false, 3000);
		AppRunner.screenshot(main, "02-main");
	}

	@Test
	public void serverDownShowsItsErrorMessage() throws Exception {
		AppRunner.server("StubServer").getMethod("stop").invoke(null);
		try {
			Activity loading = AppRunner.launch();
			assertTrue(AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000));
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(loading.getString(R.string.error_server_maintain), shadowOf(d).getMessage().toString());
			assertNull(shadowOf(loading).peekNextStartedActivity());
		} finally {
			// Restarted even if an assertion fails, so that later tests in the same JVM find the
			// server up.
			AppRunner.startServer();
		}
	}
}
