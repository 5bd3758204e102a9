package com.evnevo.citylineapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** Runs the app as a user would: the replacement server, the launcher, the screens it reaches. */
public final class AppRunner {
	private AppRunner() {}

	/** The replacement server runs once per JVM, outside Robolectric's class loader. */
	public static Class<?> server(String name) throws Exception {
		return Class.forName("stubserver." + name, true, ClassLoader.getSystemClassLoader());
	}

	/**
	 * Robolectric puts Conscrypt first among the security providers, and the JDK's TLS classes then
	 * fail to initialise in the server's threads: they are initialised once with the JDK's own first.
	 */
	public static void startServer() throws Exception {
		synchronized (java.security.Security.class) {
			java.util.List<java.security.Provider> all = java.util.Arrays.asList(java.security.Security.getProviders());
			for (java.security.Provider p : all)
				if (p.getName().startsWith("Conscrypt"))
					java.security.Security.removeProvider(p.getName());
			javax.net.ssl.SSLContext.getDefault().createSSLEngine().getSession();
			for (int i = 0; i < all.size(); i++)
				if (all.get(i).getName().startsWith("Conscrypt"))
					java.security.Security.insertProviderAt(all.get(i), i + 1);
		}
		server("StubServer").getMethod("ensureStarted").invoke(null);
	}

	public static void setServer(String cls, String field, Object value) throws Exception {
		server(cls).getField(field).set(null, value);
	}

	/**
	 * Starts the activity that the manifest names as the launcher, as at a new start of the process:
	 * Robolectric keeps the app's statics from test to test, so the resource holder is made anew.
	 */
	@SuppressWarnings("unchecked")
	public static Activity launch() throws Exception {
		// The screens of an earlier test end, so that their banner timers stop.
		for (ActivityController<?> c : running)
			try {
				c.pause().stop().destroy();
			} catch (Throwable alreadyGone) {
			}
		running.clear();
		Context ctx = RuntimeEnvironment.getApplication();
		java.lang.reflect.Field self = com.evnevo.AndroidApp._AbstractResourceTaker.class.getDeclaredField("_self");
		self.setAccessible(true);
		self.set(null, null);
		((MainApplication) ctx).onCreate();
		Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		return start((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i);
	}

	/** The app from its launcher to the first screen: LoadingActivity's loads, then MainActivity. */
	public static Activity startApp() throws Exception {
		startServer();
		Activity loading = launch();
		if (!waitFor(() -> loading.isFinishing(), 20000))
			throw new AssertionError("LoadingActivity did not hand on");
		return follow(loading);
	}

	private static final java.util.List<ActivityController<?>> running = new java.util.ArrayList<ActivityController<?>>();

	public static <T extends Activity> T start(Class<T> cls, Intent i) {
		ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		running.add(c);
		idle();
		return c.get();
	}

	/**
	 * Starts the activity that 'from' started last, with its intent. A screen may start it from a
	 * background load, so that start itself is waited for.
	 */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 20000);
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null)
			throw new AssertionError("nothing started from " + from.getClass().getSimpleName());
		return start((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background loads finish, running what they post, until the check holds or time runs out. */
	public static boolean waitFor(java.util.function.BooleanSupplier check, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			if (check.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		idle();
		return check.getAsBoolean();
	}

	/** Saves what the screen shows under target/screenshots/. */
	public static File screenshot(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView().getRootView();
		int w = v.getWidth() > 0 ? v.getWidth() : 480, h = v.getHeight() > 0 ? v.getHeight() : 800;
		if (v.getWidth() == 0) {
			v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, w, h);
		}
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File("target/screenshots/" + name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
