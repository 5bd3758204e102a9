// Replacement server (stand-in for the app's version, ad, log and push services and its web pages):
// answers from stubs/data/misc.json and keeps the uploaded logs and push tokens in memory.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class MiscApi {
	static final String BASE = "/java/ticketapp/android/";

	public static JsonObject data;
	/** Which entry of "versions" the version check answers; tests switch it. */
	public static String version;
	/** The ad source key answered ("MTELAD", "NOAD", …); tests switch it; null answers a reply that is not XML. */
	public static String adSource;
	/** Banner impressions counted by ad id (the ad items' "log" URL). */
	public static final Map<String, Integer> impressions = new ConcurrentHashMap<String, Integer>();
	public static final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
	public static final Map<String, String> pushTokens = new ConcurrentHashMap<String, String>();

	public static void register() throws Exception {
		data = JsonParser.parseReader(new InputStreamReader(MiscApi.class.getResourceAsStream("/stubdata/misc.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		version = data.get("version").getAsString();
		adSource = data.getAsJsonObject("adSource").get("adkey").getAsString();
		StubServer.route("/java/citylineapp/android/vcheckandroid.pgo", MiscApi::versionCheck);
		StubServer.route(BASE + "adsource.api", r -> adSource == null ? Reply.text("maintenance") : Reply.xml("<response><itemsInfo><adkey>" + adSource + "</adkey><adparam>"
				+ data.getAsJsonObject("adSource").get("adparam").getAsString() + "</adparam></itemsInfo></response>"));
		StubServer.route(BASE + "adlist.api", MiscApi::adList);
		StubServer.route(BASE + "adlog.api", r -> {
			impressions.merge(String.valueOf(r.query.get("id")), 1, Integer::sum);
			return Reply.text("OK");
		});
		// The Amaze SDK's banner campaign: one line id|executionType|displayStyle|img1&img2|link|alertMsg|alertMsgLanguage|seconds|repeat
		StubServer.route("/abnp", r -> Reply.text(data.get("abnp").getAsString()));
		// The Amaze SDK's crazy (full-screen) ad of the zone: one line adType|timeout (s)|link; none for another zone
		StubServer.route("/crazyad", r -> {
			JsonElement ad = data.getAsJsonObject("crazyAd").get(String.valueOf(r.query.get("zone")));
			return Reply.text(ad == null ? "" : ad.getAsString());
		});
		StubServer.route(BASE + "log.api", MiscApi::log);
		StubServer.route(BASE + "registerpush.api", MiscApi::registerPush);
		StubServer.route("/", MiscApi::page);
	}

	static Reply versionCheck(Request r) {
		JsonObject v = data.getAsJsonObject("versions").getAsJsonObject(version);
		return Reply.xml("<version><name>" + v.get("name").getAsString() + "</name><code>" + v.get("code").getAsInt()
				+ "</code><url>" + esc(v.get("url").getAsString()) + "</url></version>");
	}

	static Reply adList(Request r) {
		StringBuilder sb = new StringBuilder("<response><items>");
		for (JsonElement e : data.getAsJsonArray("ads")) {
			JsonObject ad = e.getAsJsonObject();
			sb.append("<item id=\"").append(ad.get("id").getAsString()).append("\">");
			for (Map.Entry<String, JsonElement> f : ad.entrySet())
				sb.append('<').append(f.getKey()).append('>').append(esc(f.getValue().getAsString())).append("</").append(f.getKey()).append('>');
			sb.append("</item>");
		}
		return Reply.xml(sb.append("</items></response>").toString());
	}

	/** Keeps each log upload, decrypted with the key the app shares (AES-ECB, Base64). */
	static Reply log(Request r) throws Exception {
		String enc = r.query.get("encryptedlog");
		if (enc == null)
			return Reply.status(400);
		byte[] key = data.get("logKey").getAsString().getBytes(StandardCharsets.UTF_8);
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		logs.add(new String(c.doFinal(Base64.getMimeDecoder().decode(enc)), StandardCharsets.UTF_8));
		return Reply.text("OK");
	}

	/** Keeps a push token whose checksum MD5(device + token base + token) is right. */
	static Reply registerPush(Request r) throws Exception {
		String token = r.query.get("token"), udid = r.query.get("UDID");
		if (token == null)
			return Reply.status(400);
		byte[] md = MessageDigest.getInstance("MD5").digest(((udid == null || udid.equals("null") ? "00000000" : udid)
				+ data.get("pushTokenBase").getAsString() + token).getBytes(StandardCharsets.UTF_8));
		StringBuilder cs = new StringBuilder();
		for (byte b : md)
			cs.append(String.format("%02X", b));
		if (!cs.toString().equals(r.query.get("cs")))
			return Reply.status(403);
		pushTokens.put(token, udid);
		return Reply.text("OK");
	}

	/** Web pages of the app's hosts: a plain page naming the address; images: a solid placeholder. */
	static Reply page(Request r) throws Exception {
		String p = r.path.toLowerCase();
		if (p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".gif"))
			return Reply.bytes("image/png", placeholder(r.path));
		if (p.endsWith(".jsp") || p.endsWith(".html") || p.endsWith("/"))
			return Reply.html("<html><head><title>" + esc(r.path) + "</title></head><body><h3>" + esc(r.host + r.path)
					+ "</h3><p>" + esc(String.valueOf(r.query)) + "</p><a href=\"exit.jsp\">OK</a></body></html>");
		return Reply.status(404);
	}

	static byte[] placeholder(String name) throws Exception {
		// banners (ad*, abnp*) are banner-shaped; other pictures a little taller
		String file = name.substring(name.lastIndexOf('/') + 1);
		BufferedImage img = new BufferedImage(320, file.startsWith("ad") || file.startsWith("abnp") ? 50 : 120, BufferedImage.TYPE_INT_RGB);
		Color c = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.setUseCache(false);		// the disk cache's file may be closed under a concurrent request
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
