/*
 * Tests the library behaviour that the takers and beans rely on, under Robolectric. It covers
 * dotted XML paths with null or empty results for missing data, ETag and If-None-Match replies
 * decoded in the server's charset, keeping the old ETag when a reply fails dataProcess, the object
 * cache's round trip and its handling of corrupt files, and a forced reload started from inside a
 * taker callback. etagServer serves replies that follow a mutable array the test changes between
 * loads. loadOnce and reloadFromCallback block until the asynchronous callbacks report.
 */
package com.evnevo.Tools;

import static org.junit.Assert.*;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.AndroidApp._AbstractTaker;
import com.evnevo.CityLine.Beans.TicketPriceBean;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.ShowBean;
import com.evnevo.IO.SerializableObjectTools;
import com.evnevo.Tools.Net.NetUtil;
import com.evnevo.Tools.XML.QuickReaderJDOM;
import com.evnevo.Tools.XML._AbstractSubData;
import com.evnevo.citylineapps.AppRunner;
import com.evnevo.citylineapps.ResourceTaker;
import com.evnevo.citylineapps.taker.EventShowTaker;
import com.evnevo.citylineapps.taker.ShowPriceTaker;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the takers and beans rest on: XML paths, the HTTP cache headers, the object cache, a reload from a callback. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void xmlPathsAttributesItemsAndMissingData() throws Exception {
		QuickReaderJDOM qr = new QuickReaderJDOM("<r a=\"1\"><itemsInfo><adkey> NOAD </adkey></itemsInfo>"
				+ "<LIST><X OID=\"7\"><NAME><ENG>Hall</ENG></NAME></X><X OID=\"8\"/></LIST></r>");
		// The text around NOAD is padded with spaces, so this checks that getTagText trims.
		assertEquals("NOAD", qr.getTagText("itemsInfo.adkey"));
		assertEquals("1", qr.getAttribute("a"));
		assertEquals("7", qr.getTagAttribute("LIST.X", "OID"));
		ArrayList<_AbstractSubData> items = qr.getItems("LIST", "X");
		assertEquals(2, items.size());
		assertEquals("Hall", items.get(0).getTagText("NAME.ENG"));
		assertEquals("8", items.get(1).getAttribute("OID"));
		// A missing tag or attribute gives null, and a missing list gives an empty result instead
		// of throwing.
		assertNull(qr.getTagText("itemsInfo.adparam"));
		assertNull(qr.getTagAttribute("nothing.here", "OID"));
		assertNull(items.get(1).getTagText("NAME.ENG"));
		assertTrue(qr.getItems("NOLIST", "X").isEmpty());
	}

	@Test
	public void notModifiedAndCharsetFollowTheServer() throws Exception {
		// A Big5 body checks that the text is decoded with the charset passed to getResultExtend.
		HttpServer s = etagServer(new String[] { "\"v1\"", "價格" }, Charset.forName("Big5"));
		try {
			String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/data";
			NetUtil.StringHTTPResult first = NetUtil.getResultExtend(url, null, null, 5000, null, null, "Big5", "test");
			assertFalse(first.isNotChanged());
			assertEquals("價格", first.getData());
			assertEquals("\"v1\"", first.getETag());
			// Sending back the ETag received gets a 304, which shows as isNotChanged.
			assertTrue(NetUtil.getResultExtend(url, first.getETag(), null, 5000, null, null, "Big5", "test").isNotChanged());
		} finally {
			s.stop(0);
		}
	}

	@Test
	public void aReplyThatFailsToProcessLeavesTheOldValidators() throws Exception {
		// Starts the app so that getRunningInstance returns a running resource taker.
		AppRunner.startApp();
		// Shared with the server handler; changing an element changes the next reply.
		String[] etagAndBody = { "\"v1\"", "v1" };
		HttpServer s = etagServer(etagAndBody, Charset.forName("UTF-8"));
		try {
			String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/data";
			_AbstractHTTPFileCacherTaker<String> taker = new _AbstractHTTPFileCacherTaker<String>(
					_AbstractResourceTaker.getRunningInstance(), "validators") {
				protected String getHTTPUrl() {
					return url;
				}
				protected String dataProcess(String strData) throws Exception {
					if (strData.equals("cut off"))
						throw new Exception("unreadable reply");
					return strData;
				}
				protected String getDataKeyPrefix() {
					return "VALIDATORS";
				}
				// Always expired, so every load goes to the server.
				protected boolean isExpired(Calendar gcTime) {
					return true;
				}
			};
			assertEquals("v1", loadOnce(taker));
			// the server's next version comes cut off once, then whole
			etagAndBody[0] = "\"v2\"";
			etagAndBody[1] = "cut off";
			// If the failed reply had stored ETag v2, the next request would send it and get a
			// 304, so receiving "v2" below shows the old validator was kept.
			assertTrue(loadOnce(taker) instanceof Exception);
			etagAndBody[1] = "v2";
			assertEquals("v2", loadOnce(taker));
		} finally {
			s.stop(0);
		}
	}

	/** Serves etagAndBody[1] under the ETag etagAndBody[0], or 304 to a client that has that ETag. */
	static HttpServer etagServer(String[] etagAndBody, Charset cs) throws Exception {
		// Port 0 binds a free port, which the tests read back through getAddress().getPort().
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			byte[] body = etagAndBody[1].getBytes(cs);
			ex.getResponseHeaders().set("ETag", etagAndBody[0]);
			if (etagAndBody[0].equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
				// A length of -1 sends a 304 with no body.
				ex.sendResponseHeaders(304, -1);
			} else {
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		s.start();
		return s;
	}

	/** One forced load: its data, or the exception it failed with. */
	static <T> Object loadOnce(_AbstractTaker<T> taker) throws Exception {
		// A thread-safe list, because the callback runs on another thread.
		List<Object> got = new CopyOnWriteArrayList<Object>();
		taker.getDataForce(new BasicCallBack<T>() {
			public void recivedData(T data) {
				got.add(data);
			}
			public void onFail(Exception ex) {
				got.add(ex);
			}
		});
		// Waits up to 20 seconds and fails the test if no result arrives.
		assertTrue(AppRunner.waitFor(() -> !got.isEmpty(), 20000));
		return got.get(0);
	}

	@Test
	public void objectCacheRoundTripAndCorruptFile() throws Exception {
		String dir = tmp.getRoot().getAbsolutePath() + "/cache/";
		SerializableObjectTools tools = new SerializableObjectTools(dir, ".obj");
		List<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
		tools.saveObject(list, "KEY");
		assertEquals(list, tools.getObjectQuiet("KEY"));
		// Overwrites the cache file with bytes that are not a serialized object; getObjectQuiet
		// must then return null instead of throwing.
		try (FileOutputStream out = new FileOutputStream(new File(dir + "KEY" + tools.getExt()))) {
			out.write("not an object".getBytes());
		}
		assertNull(tools.getObjectQuiet("KEY"));
		assertNull(tools.getObjectQuiet("MISSING"));
		// Saving null deletes the cached file.
		tools.saveObject(null, "KEY");
		assertFalse(new File(dir + "KEY.obj").exists());
	}

	@Test
	public void aCallbackThatReloadsTheTakerGetsTheReload() throws Exception {
		AppRunner.startApp();
		ResourceTaker rat = (ResourceTaker) _AbstractResourceTaker.getRunningInstance();
		EventShowTaker shows = rat.getEventShowTaker();
		List<BeanArrayList<ShowBean>> loads = reloadFromCallback(shows::getDataForce);
		// The second load gives a new object, and that object becomes the taker's current data.
		assertNotSame("a second load", loads.get(0), loads.get(1));
		assertSame(shows.getCurrentData(), loads.get(1));

		// the same for a keyed taker: a show's prices
		ShowPriceTaker priceTaker = rat.getTicketPriceTaker();
		// The same check for a taker keyed by show id.
		List<List<TicketPriceBean>> prices = reloadFromCallback(cb -> priceTaker.getDataForce("50001", cb));
		assertSame(priceTaker.getCurrentData("50001"), prices.get(1));
		assertFalse(prices.get(1).isEmpty());
	}

	/** Loads through force, and once more from the first load's callback; gives both loads' data, none failing. */
	static <T> List<T> reloadFromCallback(Consumer<BasicCallBack<T>> force) throws Exception {
		List<Exception> failed = new CopyOnWriteArrayList<Exception>();
		List<T> loads = new CopyOnWriteArrayList<T>();
		BasicCallBack<T> again = new BasicCallBack<T>() {
			public void recivedData(T data) {
				loads.add(data);
			}
			public void onFail(Exception ex) {
				failed.add(ex);
			}
		};
		force.accept(new BasicCallBack<T>() {
			public void recivedData(T data) {
				loads.add(data);
				// The second load is requested from inside the first load's callback, which is
				// what this helper tests.
				force.accept(again);
			}
			public void onFail(Exception ex) {
				failed.add(ex);
			}
		});
		// Waits for both loads or any failure, then requires that no load failed.
		assertTrue(AppRunner.waitFor(() -> loads.size() == 2 || !failed.isEmpty(), 20000));
		assertEquals(new ArrayList<Exception>(), failed);
		return loads;
	}
}
