// Replacement server for the app's hosts (stand-in for the ticketing, ad, log and push back ends, which
// can't be had): HTTP on port 80 and HTTPS on 443, every host alike, each path to the handler that
// registered the longest matching prefix. Data comes from the files in stubs/data (/stubdata/ on the class path).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	private static final TreeMap<String, Handler> routes = new TreeMap<String, Handler>();
	private static boolean registered = false;
	private static HttpServer http, https;

	public static void main(String[] args) throws Exception {
		ensureStarted();
		System.out.println("Replacement server listening on ports 80 and 443");
	}

	public static synchronized void route(String pathPrefix, Handler h) {
		routes.put(pathPrefix, h);
	}

	/** Starts both listeners once per JVM. */
	public static synchronized void ensureStarted() throws Exception {
		if (http != null)
			return;
		if (!registered) {
			V1Api.register();
			V2Api.register();
			MiscApi.register();
			registered = true;
		}

		http = HttpServer.create(new InetSocketAddress(80), 50);
		http.createContext("/", StubServer::serve);
		http.setExecutor(Executors.newCachedThreadPool(daemon()));
		http.start();

		HttpsServer s = HttpsServer.create(new InetSocketAddress(443), 50);
		https = s;
		s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", StubServer::serve);
		https.setExecutor(Executors.newCachedThreadPool(daemon()));
		https.start();
	}

	/** Closes both listeners (the app then finds the server down); ensureStarted opens them again. */
	public static synchronized void stop() {
		if (http == null)
			return;
		http.stop(0);
		https.stop(0);
		http = https = null;
	}

	private static java.util.concurrent.ThreadFactory daemon() {
		return r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		};
	}

	private static SSLContext sslContext() throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("server.keystore", "target/server.p12"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/**
	 * Picks the handler by path alone: the Host header is stored on the request but never
	 * consulted here, so every host the app calls (ticketing, ad, log or push) is answered from
	 * this one table rather than by its own back end.
	 */
	private static Handler find(String path) {
		synchronized (StubServer.class) {
			for (Map.Entry<String, Handler> e = routes.floorEntry(path); e != null; e = routes.lowerEntry(e.getKey()))
				if (path.startsWith(e.getKey()))
					return e.getValue();
		}
		return null;
	}

	private static void serve(HttpExchange ex) {
		Reply reply;
		try {
			Request req = new Request();
			req.method = ex.getRequestMethod();
			String host = ex.getRequestHeaders().getFirst("Host");
			req.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			req.path = ex.getRequestURI().getPath();
			req.body = ex.getRequestBody().readAllBytes();
			req.queryAll = new LinkedHashMap<String, List<String>>();
			req.query = new LinkedHashMap<String, String>();
			String q = ex.getRequestURI().getRawQuery();
			if ("POST".equals(req.method) && req.body.length > 0)
				q = (q == null ? "" : q + "&") + new String(req.body, StandardCharsets.UTF_8);
			if (q != null)
				for (String pair : q.split("&")) {
					if (pair.isEmpty())
						continue;
					int i = pair.indexOf('=');
					String k = decode(i < 0 ? pair : pair.substring(0, i));
					String v = i < 0 ? "" : decode(pair.substring(i + 1));
					req.queryAll.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
					req.query.put(k, v);
				}
			Handler h = find(req.path);
			reply = h == null ? Reply.status(404) : h.handle(req);
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.status(500);
		}
		try {
			if (reply.contentType != null)
				ex.getResponseHeaders().set("Content-Type", reply.contentType);
			ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply.body);
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;		// a stray '%' in a value the app didn't encode
		}
	}
}
