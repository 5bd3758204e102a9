// Stand-in for the v1 (movie) ticketing back end behind com.evnevo.CityLine.CLAPIUtil: master info,
// show groups (movies), shows, ticket prices, seat plans, posters, and the v1 transactions with
// in-memory state (sessions, holds, ticket types, charges, payment page, confirmation), taken as form POSTs.
// Data: /stubdata/v1.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class V1Api {
	static final String HOST = "ticketing.example";
	static final String PREFIX = "/java/ticketapp/android/v1/";
	static final String BASEURL_HTTPS = "https://" + HOST + PREFIX;
	static final String BASEURL_HTTP = "http://" + HOST + PREFIX;

	// The formats CLAPIUtil reads (showSdf, parameterSdf, retrievalRespSdf, priceNf)
	static final String SHOW_FMT = "yyyy-MM-dd HH:mm:ss";
	static final String PARAM_FMT = "yyyyMMddHHmmss";
	static final String RESP_FMT = "yyyy-MM-dd'T'HH:mm:ss";

	static JsonObject data;
	static final Map<String, JsonObject> houses = new HashMap<String, JsonObject>();
	static final Map<String, JsonObject> groups = new LinkedHashMap<String, JsonObject>();
	static final Map<String, JsonObject> venues = new HashMap<String, JsonObject>();

	static LocalDate builtFor;
	static final Map<String, Show> shows = new LinkedHashMap<String, Show>();

	static final Map<String, Session> sessions = new HashMap<String, Session>();
	/** show|seat → hold or sale */
	static final Map<String, SeatState> seats = new HashMap<String, SeatState>();
	static int confirmSeq = 0;
	static final Map<String, byte[]> images = new HashMap<String, byte[]>();

	static class Show {
		String id, group, venue, house, priceTable;
		Date time;
		boolean midnight;
	}

	static class Session {
		String key, card, points, role;
		boolean member;
		JsonObject offer;
		boolean paid;
		long lastUse;
	}

	static class SeatState {
		String show, seat, session, type;
		double price;
		boolean sold;
		long until;
	}

	/** A transaction error: the reply carries this code. */
	static class TxError extends Exception {
		final int code;

		TxError(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public static void register() {
		try (Reader r = new InputStreamReader(StubServer.class.getResourceAsStream("/stubdata/v1.json"), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(r).getAsJsonObject();
		} catch (Exception e) {
			throw new RuntimeException("Cannot read /stubdata/v1.json", e);
		}
		for (JsonElement e : data.getAsJsonArray("houses"))
			houses.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
		for (JsonElement e : data.getAsJsonArray("showGroups"))
			groups.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
		for (JsonElement e : data.getAsJsonArray("venues"))
			venues.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
		StubServer.route(PREFIX, V1Api::handle);
	}

	static Reply handle(Request req) throws Exception {
		String p = req.path.substring(PREFIX.length());
		if (p.startsWith("img/"))
			return poster(p.substring(4));
		synchronized (V1Api.class) {
			buildShows();
			expire();
			if (p.equals("masterinfo.api"))
				return Reply.xml(masterInfo());
			if (p.equals("showgrouplist.api"))
				return Reply.xml(showGroupList(req.query));
			if (p.equals("showlist.api"))
				return Reply.xml(showList(req.query));
			if (p.equals("ticketpricelist.api"))
				return Reply.xml(ticketPriceList(req.query));
			if (p.startsWith("seatplan/"))
				return seatPlan(p.substring(9).replace(".html", ""));
			if (p.startsWith("pay/"))
				return payPage(p.substring(4));
			if (p.startsWith("tx/")) {
				if (!"POST".equals(req.method))
					return Reply.status(405);		// transactions carry passwords and card digits: form POSTs only
				try {
					return Reply.xml("<response><code>0</code><message>OK</message>" + tx(p.substring(3), req) + "</response>");
				} catch (TxError e) {
					return Reply.xml("<response><code>" + e.code + "</code><message>" + esc(e.getMessage()) + "</message></response>");
				}
			}
		}
		return Reply.status(404);
	}

	/*
	 * Shows: expanded from the schedules, relative to today
	 */

	static void buildShows() {
		// Shows are made up from the schedules relative to the current day, and their ids are
		// numbered again from 50001 whenever the date changes. A show id the app keeps past
		// midnight can therefore name a different show.
		LocalDate today = LocalDate.now();
		if (today.equals(builtFor))
			return;
		builtFor = today;
		shows.clear();
		int id = 50001;
		long now = System.currentTimeMillis();
		for (JsonElement e : data.getAsJsonArray("schedules")) {
			JsonObject s = e.getAsJsonObject();
			List<Date> times = new ArrayList<Date>();
			List<Boolean> midnight = new ArrayList<Boolean>();
			if (s.has("days"))
				for (JsonElement d : s.getAsJsonArray("days"))
					for (JsonElement t : s.getAsJsonArray("times")) {
						String[] hm = t.getAsString().split(":");
						int h = Integer.parseInt(hm[0]), m = Integer.parseInt(hm[1]);
						times.add(Date.from(today.plusDays(d.getAsInt()).atStartOfDay(ZoneId.systemDefault())
								.plusHours(h).plusMinutes(m).toInstant()));
						midnight.add(h >= 24);
					}
			if (s.has("fromNow"))
				for (JsonElement m : s.getAsJsonArray("fromNow")) {
					long t = now + m.getAsLong() * 60000L;
					times.add(new Date(t - t % (5 * 60000L) + 5 * 60000L));
					midnight.add(false);
				}
			for (int i = 0; i < times.size(); i++) {
				Show sh = new Show();
				sh.id = String.valueOf(id++);
				sh.group = str(s, "group");
				sh.house = str(s, "house");
				sh.venue = str(houses.get(sh.house), "venue");
				sh.priceTable = str(s, "prices");
				sh.time = times.get(i);
				sh.midnight = midnight.get(i);
				shows.put(sh.id, sh);
			}
		}
	}

	static JsonObject prices(Show sh) {
		return data.getAsJsonObject("priceTables").getAsJsonObject(sh.priceTable);
	}

	/** Ticket type ids of a show, the dearest first. */
	static List<String> ticketTypes(Show sh) {
		final JsonObject pt = prices(sh);
		List<String> ids = new ArrayList<String>(pt.keySet());
		Collections.sort(ids, (a, b) -> Double.compare(pt.get(b).getAsDouble(), pt.get(a).getAsDouble()));
		return ids;
	}

	/*
	 * XML helpers
	 */

	static String esc(Object o) {
		String s = String.valueOf(o);
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String str(JsonObject o, String k) {
		return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
	}

	static String el(String tag, Object v) {
		return v == null ? "" : "<" + tag + ">" + esc(v) + "</" + tag + ">";
	}

	static String ref(String tag, String attr, String v) {
		return v == null ? "" : "<" + tag + " " + attr + "=\"" + esc(v) + "\"/>";
	}

	/** {"eng","tc","sc"} as TAG.ENG/TC/SC (sc falls back to tc). */
	static String lang(String tag, JsonObject o, String k) {
		JsonObject l = o.has(k) ? o.getAsJsonObject(k) : null;
		if (l == null)
			return "";
		String sc = str(l, "sc") != null ? str(l, "sc") : str(l, "tc");
		return "<" + tag + ">" + el("ENG", str(l, "eng")) + el("TC", str(l, "tc")) + el("SC", sc) + "</" + tag + ">";
	}

	static String same3(String tag, Object v) {
		return "<" + tag + ">" + el("ENG", v) + el("TC", v) + el("SC", v) + "</" + tag + ">";
	}

	static String fmt(String pattern, Date d) {
		return new SimpleDateFormat(pattern, Locale.US).format(d);
	}

	static Date parseParam(String s) {
		if (s == null || s.isEmpty())
			return null;
		try {
			return new SimpleDateFormat(PARAM_FMT, Locale.US).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	static String price(double d) {
		return String.format(Locale.US, "%.2f", d);
	}

	/** A list of items that each carry OID, STATUS ADD, NAME and what extra() adds. */
	interface Extra {
		String of(JsonObject o);
	}

	static String list(String listTag, String itemTag, String key, Extra extra) {
		StringBuilder sb = new StringBuilder("<" + listTag + ">");
		for (JsonElement e : data.getAsJsonArray(key)) {
			JsonObject o = e.getAsJsonObject();
			sb.append("<").append(itemTag).append(" OID=\"").append(esc(str(o, "id"))).append("\">")
					.append("<STATUS>ADD</STATUS>").append(lang("NAME", o, "name")).append(lang("DESC", o, "desc"));
			if (extra != null)
				sb.append(extra.of(o));
			sb.append("</").append(itemTag).append(">");
		}
		return sb.append("</").append(listTag).append(">").toString();
	}

	/*
	 * Data
	 */

	static String masterInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("<MASTER_INFO RESPONSETIME=\"").append(fmt(RESP_FMT, new Date())).append("\"><MASTER_INFO_LIST>");
		sb.append(list("CATEGORY_LIST", "CATEGORY", "categories", null));
		sb.append(list("VENUE_LIST", "VENUE", "venues", o -> ref("COUNTRY", "OID", str(o, "country"))
				+ ref("REGION", "OID", str(o, "region")) + lang("ADDRESS", o, "address") + lang("OPEN_HR", o, "openHours")
				+ el("PHONE1", str(o, "phone")) + el("LONGITUDE", str(o, "lng")) + el("LATITUDE", str(o, "lat"))
				+ el("SEQ", str(o, "seq"))));
		sb.append(list("VENUE_FACILITY_LIST", "VENUE_FACILITY", "houses", o -> ref("VENUE", "OID", str(o, "venue"))));
		sb.append(list("TIXTYPE_LIST", "TIXTYPE", "ticketTypes", o -> el("CODE", str(o, "code"))));
		sb.append(list("PRCZONE_LIST", "PRCZONE", "priceZones", o -> el("COLOUR", str(o, "colour"))));
		sb.append(list("COUNTRY_LIST", "COUNTRY", "countries", null));
		sb.append(list("REGION_LIST", "REGION", "regions", null));
		sb.append(list("DELIVERY_METHOD_LIST", "DELIVERY_METHOD", "deliveryMethods", o -> {
			StringBuilder c = new StringBuilder("<WITH_TXN_ADDRESS>N</WITH_TXN_ADDRESS><COUNTRY_LIST>");
			for (JsonElement e : data.getAsJsonArray("countries"))
				c.append(ref("COUNTRY", "OID", str(e.getAsJsonObject(), "id")));
			return c.append("</COUNTRY_LIST>").toString();
		}));
		sb.append(list("PAYMENT_METHOD_LIST", "PAYMENT_METHOD", "paymentMethods", null));
		sb.append("</MASTER_INFO_LIST></MASTER_INFO>");
		return sb.toString();
	}

	static String version() {
		return "v1-" + builtFor;
	}

	static String posterUrl(String group, boolean small) {
		return BASEURL_HTTP + "img/poster_" + group + (small ? "_s" : "") + ".png";
	}

	static String showGroupList(Map<String, String> q) {
		String version = version();
		StringBuilder sb = new StringBuilder("<RESPONSE VERSION=\"" + version + "\"><SHOW_GROUP_LIST>");
		if (!version.equals(q.get("version"))) {
			Date from = parseParam(q.get("from")), to = parseParam(q.get("to"));
			Date start = Date.from(builtFor.minusDays(14).atStartOfDay(ZoneId.systemDefault()).toInstant());
			Date end = Date.from(builtFor.plusDays(30).atStartOfDay(ZoneId.systemDefault()).toInstant());
			for (JsonObject g : groups.values()) {
				String id = str(g, "id");
				boolean match = false;
				for (Show sh : shows.values())
					if (sh.group.equals(id) && (from == null || !sh.time.before(from)) && (to == null || !sh.time.after(to))
							&& (q.get("venueid") == null || q.get("venueid").equals(sh.venue)))
						match = true;
				if (!match)
					continue;
				sb.append("<SHOW_GROUP OID=\"").append(esc(id)).append("\"><STATUS>ADD</STATUS>")
						.append(lang("NAME", g, "name")).append(lang("DESC", g, "desc")).append(lang("DURATION", g, "duration"))
						.append(same3("FILM_CATEGORY", str(g, "category"))).append(same3("SCREEN_TYPE", str(g, "screen")))
						.append(el("START_DATETIME", fmt(SHOW_FMT, start))).append(el("END_DATETIME", fmt(SHOW_FMT, end)))
						.append(el("VIEW_START_DATETIME", fmt(SHOW_FMT, start))).append(el("VIEW_END_DATETIME", fmt(SHOW_FMT, end)))
						.append(lang("FILM_SUBTITLE", g, "subtitle")).append(lang("DIRECTOR", g, "director"))
						.append(lang("CAST", g, "cast"))
						.append(same3("THUMBNAIL", posterUrl(id, true))).append(same3("LARGE_IMAGE", posterUrl(id, false)))
						.append(same3("KEY_ART", posterUrl(id, false)))
						.append("<PAYMENT_METHOD_LIST>").append(ids("paymentMethods", "PAYMENT_METHOD")).append("</PAYMENT_METHOD_LIST>")
						.append("<DELIVERY_METHOD_LIST>").append(ids("deliveryMethods", "DELIVERY_METHOD")).append("</DELIVERY_METHOD_LIST>")
						.append("<CATEGORY_LIST>").append(ids("categories", "CATEGORY")).append("</CATEGORY_LIST>")
						.append("<AVAILABLE>Y</AVAILABLE>").append(same3("SORT_ORDER", str(g, "sort")))
						.append("</SHOW_GROUP>");
			}
		}
		return sb.append("</SHOW_GROUP_LIST></RESPONSE>").toString();
	}

	static String ids(String key, String tag) {
		StringBuilder sb = new StringBuilder();
		for (JsonElement e : data.getAsJsonArray(key))
			sb.append(ref(tag, "OID", str(e.getAsJsonObject(), "id")));
		return sb.toString();
	}

	static String showList(Map<String, String> q) {
		Date from = parseParam(q.get("from")), to = parseParam(q.get("to"));
		Date salesStart = Date.from(builtFor.minusDays(7).atStartOfDay(ZoneId.systemDefault()).toInstant());
		StringBuilder sb = new StringBuilder("<RESPONSE><SHOW_LIST>");
		for (Show sh : shows.values()) {
			if (q.get("showgroupid") != null && !q.get("showgroupid").equals(sh.group))
				continue;
			if (q.get("venueid") != null && !q.get("venueid").equals(sh.venue))
				continue;
			if (q.get("showid") != null && !q.get("showid").equals(sh.id))
				continue;
			if ((from != null && sh.time.before(from)) || (to != null && sh.time.after(to)))
				continue;
			JsonObject g = groups.get(sh.group);
			sb.append("<SHOW OID=\"").append(sh.id).append("\"><STATUS>ADD</STATUS>").append(lang("NAME", g, "name"))
					.append(ref("SHOW_GROUP", "OID", sh.group)).append(el("SHOWDATETIME", fmt(SHOW_FMT, sh.time)))
					.append(lang("DURATION", g, "duration"))
					.append(el("SALES_START_DATETIME", fmt(PARAM_FMT, salesStart)))
					.append(el("SALES_END_DATETIME", fmt(PARAM_FMT, sh.time)))
					.append(ref("VENUE", "CODE", sh.venue)).append(ref("VENUE_FACILITY", "CODE", sh.house))
					.append(el("SEAT_NATURE", "RESERVED")).append(el("SEAT_SELECTION", "Y"));
			if (sh.midnight)
				sb.append("<SPECIAL_REMARK><ENG>Midnight show</ENG><TC>午夜場</TC><SC>午夜场</SC></SPECIAL_REMARK>");
			sb.append("<TIXPRICE_LIST>");
			for (String tt : ticketTypes(sh))
				sb.append(ref("TIXPRICE", "OID", sh.id + "-" + tt));
			sb.append("</TIXPRICE_LIST><TIXMAX_LIST><TIXMAX><TYPE>TRANSACTION</TYPE><MAX>")
					.append(data.get("maxTicketsPerTransaction").getAsInt()).append("</MAX></TIXMAX></TIXMAX_LIST>")
					.append(el("SEAT_PLAN", BASEURL_HTTPS + "seatplan/" + sh.id + ".html"))
					.append(el("AVAILABLE", openSeats(sh) > 0 ? "Y" : "N")).append("</SHOW>");
		}
		return sb.append("</SHOW_LIST></RESPONSE>").toString();
	}

	static String ticketPriceList(Map<String, String> q) {
		StringBuilder sb = new StringBuilder("<RESPONSE><TIXPRICE_LIST>");
		Show sh = shows.get(q.get("showid"));
		if (sh != null) {
			JsonObject pt = prices(sh);
			for (String tt : ticketTypes(sh))
				sb.append("<TIXPRICE OID=\"").append(sh.id).append('-').append(tt).append("\"><STATUS>ADD</STATUS>")
						.append(ref("SHOW", "OID", sh.id)).append(ref("PRCZONE", "OID", "1")).append(ref("TIXTYPE", "OID", tt))
						.append(el("PRCAMOUNT", price(pt.get(tt).getAsDouble()))).append("</TIXPRICE>");
		}
		return sb.append("</TIXPRICE_LIST></RESPONSE>").toString();
	}

	/*
	 * Seats
	 */

	/** Seat ids of a house in plan order: row letter + column number, e.g. F12. */
	static List<String> seatIds(JsonObject house) {
		List<String> ids = new ArrayList<String>();
		for (char r : str(house, "rows").toCharArray())
			for (int c = 1; c <= house.get("cols").getAsInt(); c++)
				ids.add("" + r + c);
		return ids;
	}

	/** Sold before the app came: the house's list plus a fixed pattern per show. */
	static boolean preSold(Show sh, String seat) {
		for (JsonElement e : houses.get(sh.house).getAsJsonArray("sold"))
			if (e.getAsString().equals(seat))
				return true;
		// Stands in for other buyers' sales: besides the house's fixed list, a hash of show id and
		// seat marks roughly one seat in eleven as sold. No sales outside this process ever change
		// a plan.
		return Math.floorMod((sh.id + "|" + seat).hashCode(), 11) == 0;
	}

	/** OPEN, HELD or SOLD */
	static String status(Show sh, String seat) {
		if (preSold(sh, seat))
			return "SOLD";
		SeatState st = seats.get(sh.id + "|" + seat);
		return st == null ? "OPEN" : st.sold ? "SOLD" : "HELD";
	}

	static int openSeats(Show sh) {
		int n = 0;
		for (String s : seatIds(houses.get(sh.house)))
			if (status(sh, s).equals("OPEN"))
				n++;
		return n;
	}

	static Reply seatPlan(String showId) {
		Show sh = shows.get(showId);
		if (sh == null)
			return Reply.status(404);
		JsonObject house = houses.get(sh.house);
		List<Integer> aisles = new ArrayList<Integer>();
		for (JsonElement e : house.getAsJsonArray("aisles"))
			aisles.add(e.getAsInt());
		// No '?' or backslash: the app rewrites both in the page. Plain ASCII (loaded as ISO8859-1).
		StringBuilder sb = new StringBuilder();
		sb.append("<HTML><HEAD><META name=\"viewport\" content=\"width=device-width\"><TITLE>Seat plan</TITLE>\n")
				.append("<STYLE>body{color:#fff;font-family:sans-serif;font-size:11px} #screen{margin:6px auto;width:80%;")
				.append("background:#ccc;color:#000;text-align:center} td{width:20px;height:20px;text-align:center;font-size:9px}")
				.append(" td.open{background:#2e8b57} td.sold{background:#666} td.held{background:#c87f0a}")
				.append(" td.picked{background:#1e90ff} td.row{color:#fff;background:none} td.gap{width:8px;background:none}</STYLE>\n")
				.append("<SCRIPT type=\"text/javascript\">function pick(td,seat,seg,sort,key){")
				.append("if(ViewController.addSeat(seat,seg,sort,key)){if(td.className=='open'){td.className='picked';}")
				.append("else{td.className='open';}}}</SCRIPT>\n")
				.append("</HEAD>\n<BODY>\n");
		JsonObject g = groups.get(sh.group);
		sb.append("<DIV id=\"info\">").append(esc(str(g.getAsJsonObject("name"), "eng"))).append(" - ")
				.append(esc(str(venues.get(sh.venue).getAsJsonObject("name"), "eng"))).append(", ")
				.append(esc(str(house.getAsJsonObject("name"), "eng"))).append(" - ").append(fmt("yyyy-MM-dd HH:mm", sh.time))
				.append("</DIV>\n<DIV id=\"screen\">SCREEN</DIV>\n<TABLE id=\"seatplan\" cellspacing=\"2\" align=\"center\">\n");
		int sort = 0;
		int cols = house.get("cols").getAsInt();
		for (char r : str(house, "rows").toCharArray()) {
			sb.append("<TR><TD class=\"row\">").append(r).append("</TD>");
			for (int c = 1; c <= cols; c++) {
				String seat = "" + r + c;
				String st = status(sh, seat);
				sort++;
				sb.append("<TD id=\"Seat").append(seat).append("\" class=\"").append(st.toLowerCase(Locale.US)).append('"');
				if (st.equals("OPEN"))
					sb.append(" onclick=\"pick(this,'").append(seat).append("','1','").append(sort).append("','")
							.append(sh.id).append('-').append(seat).append("')\"");
				sb.append('>').append(c).append("</TD>");
				if (aisles.contains(c))
					sb.append("<TD class=\"gap\"></TD>");
			}
			sb.append("<TD class=\"row\">").append(r).append("</TD></TR>\n");
		}
		sb.append("</TABLE>\n</BODY></HTML>\n");
		return Reply.bytes("text/html; charset=ISO-8859-1", sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/*
	 * Posters: a coloured card with the title, drawn once
	 */

	static Reply poster(String name) {
		if (!name.matches("poster_\\d+(_s)?\\.png"))
			return Reply.status(404);
		synchronized (images) {
			byte[] png = images.get(name);
			if (png == null) {
				String id = name.replaceAll("poster_(\\d+).*", "$1");
				JsonObject g = groups.get(id);
				if (g == null)
					return Reply.status(404);
				boolean small = name.contains("_s");
				int w = small ? 120 : 300, h = small ? 170 : 425;
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D gr = img.createGraphics();
				gr.setColor(Color.decode(str(g, "color")));
				gr.fillRect(0, 0, w, h);
				gr.setColor(Color.WHITE);
				gr.drawRect(4, 4, w - 9, h - 9);
				try {
					gr.setFont(new Font(Font.SANS_SERIF, Font.BOLD, small ? 11 : 24));
					gr.drawString(str(g.getAsJsonObject("name"), "eng"), 12, h / 2);
					gr.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, small ? 9 : 16));
					gr.drawString(str(g, "category") + "  " + str(g, "screen"), 12, h / 2 + (small ? 16 : 32));
				} catch (Throwable t) {
					// no fonts on this machine: the card stays plain
				}
				gr.dispose();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					ImageIO.write(img, "png", bos);
				} catch (Exception e) {
					return Reply.status(500);
				}
				png = bos.toByteArray();
				images.put(name, png);
			}
			return Reply.bytes("image/png", png);
		}
	}

	/*
	 * Payment page (non-members pay here: "Pay now" records the payment, then the page moves on to
	 * .../pay/inprogress/<key>, which the app catches to confirm; confirmpayment wants the payment)
	 */

	static Reply payPage(String p) {
		if (p.startsWith("exit.jsp"))
			return Reply.html("<html><body>Payment cancelled.</body></html>");
		boolean inProgress = p.startsWith("inprogress/"), submit = p.startsWith("submit/");
		String key = inProgress ? p.substring(11) : submit ? p.substring(7) : p;
		Session s = sessions.get(key);
		if (s == null)
			return Reply.html("<html><body><h3>Session expired</h3><a href=\"" + PREFIX + "pay/exit.jsp\">Close</a></body></html>");
		if (inProgress)
			return Reply.html("<html><body><h3>Payment in progress</h3></body></html>");
		if (submit) {
			// Pay now takes no card details and charges nothing. It only marks the session paid
			// when the session holds at least one unsold seat, which is all that confirmpayment
			// checks for a non-member.
			s.paid = !held(s).isEmpty();
			String next = PREFIX + "pay/inprogress/" + esc(key);
			return Reply.html("<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + next + "\"></head><body>"
					+ "<h3>Payment accepted</h3><a id=\"next\" href=\"" + next + "\">Continue</a></body></html>");
		}
		double sum = 0;
		StringBuilder rows = new StringBuilder();
		for (SeatState st : held(s)) {
			sum += st.price;
			rows.append("<tr><td>").append(esc(st.seat)).append("</td><td>$").append(price(st.price)).append("</td></tr>");
		}
		return Reply.html("<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Payment</title></head><body>"
				+ "<h3>Credit card payment</h3><table>" + rows + "</table><p>Tickets: $" + price(sum) + "</p>"
				+ "<p>Card starting " + esc(s.card) + "</p>"
				+ "<p><a id=\"pay\" href=\"" + PREFIX + "pay/submit/" + esc(key) + "\">Pay now</a></p>"
				+ "<p><a id=\"cancel\" href=\"" + PREFIX + "pay/exit.jsp\">Cancel</a></p></body></html>");
	}

	/*
	 * Transactions
	 */

	static void expire() {
		long now = System.currentTimeMillis();
		long idle = data.get("sessionIdleMinutes").getAsLong() * 60000L;
		for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
			Session s = it.next();
			if (now - s.lastUse > idle) {
				release(s, null);
				it.remove();
			}
		}
		for (Iterator<SeatState> it = seats.values().iterator(); it.hasNext();) {
			SeatState st = it.next();
			if (!st.sold && st.until < now)
				it.remove();
		}
	}

	/** The session's unsold holds. */
	static List<SeatState> held(Session s) {
		List<SeatState> list = new ArrayList<SeatState>();
		for (SeatState st : seats.values())
			if (!st.sold && s.key.equals(st.session))
				list.add(st);
		Collections.sort(list, (a, b) -> (a.show + "|" + a.seat).compareTo(b.show + "|" + b.seat));
		return list;
	}

	/** Releases the session's unsold holds (all, or only those in which). */
	static void release(Session s, List<String> which) {
		for (Iterator<SeatState> it = seats.values().iterator(); it.hasNext();) {
			SeatState st = it.next();
			if (!st.sold && s.key.equals(st.session) && (which == null || which.contains(st.show + "|" + st.seat)))
				it.remove();
		}
	}

	static List<String> all(Request req, String k) {
		List<String> l = req.queryAll.get(k);
		return l != null ? l : new ArrayList<String>();
	}

	static Session session(Request req, int expiredCode) throws TxError {
		Session s = sessions.get(req.query.get("key"));
		if (s == null)
			throw new TxError(expiredCode, "Session expired");
		s.lastUse = System.currentTimeMillis();
		return s;
	}

	static String masked(Session s) {
		String c = s.card;
		if (s.member)
			return "XXXX-XXXX-XXXX-" + c.substring(c.length() - 4);
		return c.substring(0, 4) + "-" + c.substring(4, 6) + "XX-XXXX-XXXX";
	}

	static double holdMillis() {
		return data.get("holdMinutes").getAsDouble() * 60000;
	}

	static String seatXml(SeatState st) {
		String row = st.seat.substring(0, 1), col = st.seat.substring(1);
		return "<seat>" + el("show", st.show) + el("id", st.seat) + el("subid", "1") + el("tickettype", st.type)
				+ el("row", row) + el("col", col) + el("price", price(st.price)) + "</seat>";
	}

	static String tx(String op, Request req) throws TxError {
		Map<String, String> q = req.query;
		if (op.equals("login")) {
			Session s = new Session();
			String user = q.get("user");
			if (user != null && !user.isEmpty()) {
				JsonObject m = null;
				for (JsonElement e : data.getAsJsonArray("members"))
					if (user.equalsIgnoreCase(str(e.getAsJsonObject(), "user")))
						m = e.getAsJsonObject();
				if (m == null)
					throw new TxError(11002, "User not found");
				if (m.has("error"))
					throw new TxError(m.get("error").getAsInt(), str(m, "message"));
				// A member entry without a "password" field logs in with any password, or with
				// none.
				if (m.has("password") && !str(m, "password").equals(q.get("pwd")))
					throw new TxError(11004, "Invalid password");
				s.member = true;
				s.card = str(m, "card");
				s.points = str(m, "points");
			} else {
				String card = q.get("auth") != null ? q.get("auth") : q.get("pwd");
				if (card == null || !card.matches("\\d{6}"))
					throw new TxError(11004, "Give the first 6 digits of the credit card");
				s.card = card;
			}
			s.key = UUID.randomUUID().toString().replace("-", "");
			s.role = s.member ? "MEMBER" : "NONMEMBER";
			s.lastUse = System.currentTimeMillis();
			sessions.put(s.key, s);
			return el("key", s.key) + el("servicename", HOST + PREFIX + "tx") + el("role", s.role);
		}
		if (op.equals("logout")) {
			Session s = session(req, 10091);
			release(s, null);
			sessions.remove(s.key);
			return "";
		}
		if (op.equals("getspecialoffer")) {
			Session s = session(req, 14091);
			StringBuilder sb = new StringBuilder("<offers>");
			for (JsonObject o : offers(s))
				sb.append("<offer>").append(el("id", str(o, "id"))).append(el("name_eng", str(o.getAsJsonObject("name"), "eng")))
						.append(el("name_tc", str(o.getAsJsonObject("name"), "tc")))
						.append(el("name_sc", str(o.getAsJsonObject("name"), "sc"))).append("</offer>");
			return sb.append("</offers>").toString();
		}
		if (op.equals("setspecialoffer")) {
			Session s = session(req, 14091);
			for (JsonObject o : offers(s))
				if (str(o, "id").equals(q.get("offerid"))) {
					if (o.has("cardPrefix") && !s.card.startsWith(str(o, "cardPrefix")))
						throw new TxError(14003, "Offer not valid for this card");
					s.offer = o;
					return el("offerid", str(o, "id"));
				}
			throw new TxError(14002, "Offer not available");
		}
		if (op.equals("getpaymenturl")) {
			Session s = session(req, 13091);
			return el("url", BASEURL_HTTPS + "pay/" + s.key);
		}
		if (op.equals("holdseat")) {
			Session s = session(req, 12091);
			Show sh = shows.get(q.get("showid"));
			if (sh == null)
				throw new TxError(12001, "Show not found");
			if (!sh.time.after(new Date()))
				throw new TxError(12010, "Sales closed");
			List<String> ids = all(req, "seat"), types = all(req, "tickettype");
			if (ids.isEmpty())
				throw new TxError(12002, "No seat given");
			List<String> houseSeats = seatIds(houses.get(sh.house));
			int already = 0;
			for (SeatState st : held(s))
				if (!(st.show.equals(sh.id) && ids.contains(st.seat)))
					already++;
			if (already + ids.size() > data.get("maxTicketsPerTransaction").getAsInt())
				throw new TxError(12005, "Too many tickets");
			for (String id : ids) {
				if (!houseSeats.contains(id))
					throw new TxError(12009, "Seat " + id + " not available");
				SeatState st = seats.get(sh.id + "|" + id);
				if (preSold(sh, id) || (st != null && (st.sold || !s.key.equals(st.session))))
					throw new TxError(12009, "Seat " + id + " not available");
			}
			List<String> valid = ticketTypes(sh);
			StringBuilder sb = new StringBuilder("<seats>");
			for (int i = 0; i < ids.size(); i++) {
				String type = i < types.size() && valid.contains(types.get(i)) ? types.get(i) : valid.get(0);
				SeatState st = new SeatState();
				st.show = sh.id;
				st.seat = ids.get(i);
				st.session = s.key;
				st.type = type;
				st.price = prices(sh).get(type).getAsDouble();
				st.until = System.currentTimeMillis() + (long) holdMillis();
				seats.put(sh.id + "|" + st.seat, st);
				sb.append(seatXml(st));
			}
			return sb.append("</seats>").toString();
		}
		if (op.equals("changetickettype")) {
			Session s = session(req, 12591);
			Show sh = shows.get(q.get("showid"));
			if (sh == null)
				throw new TxError(12501, "Show not found");
			List<String> ids = all(req, "seat"), types = all(req, "tickettype");
			if (ids.size() != types.size())
				throw new TxError(12504, "Number of seats and ticket types differ");
			List<String> valid = ticketTypes(sh);
			for (int i = 0; i < ids.size(); i++) {
				SeatState st = seats.get(sh.id + "|" + ids.get(i));
				if (st == null || st.sold || !s.key.equals(st.session))
					throw new TxError(12502, "Seat " + ids.get(i) + " is not held");
				if (!valid.contains(types.get(i)))
					throw new TxError(12503, "Ticket type " + types.get(i) + " not sold for this show");
			}
			for (int i = 0; i < ids.size(); i++) {
				SeatState st = seats.get(sh.id + "|" + ids.get(i));
				st.type = types.get(i);
				st.price = prices(sh).get(st.type).getAsDouble();
			}
			return "";
		}
		if (op.equals("preparediscountoffer")) {
			Session s = session(req, 14091);
			List<SeatState> list = held(s);
			if (list.isEmpty())
				throw new TxError(14001, "No seat held");
			Map<String, StringBuilder> byShow = new LinkedHashMap<String, StringBuilder>();
			for (SeatState st : list)
				byShow.computeIfAbsent(st.show, k -> new StringBuilder()).append(seatXml(st));
			StringBuilder sb = new StringBuilder("<shows>");
			for (Map.Entry<String, StringBuilder> e : byShow.entrySet())
				sb.append("<show>").append(el("id", e.getKey())).append("<seats>").append(e.getValue()).append("</seats></show>");
			sb.append("</shows><tickettypes>");
			Show sh = shows.get(list.get(0).show);
			for (String tt : ticketTypes(sh))
				sb.append("<tickettype>").append(el("id", tt)).append(el("price", price(prices(sh).get(tt).getAsDouble())))
						.append("</tickettype>");
			return sb.append("</tickettypes>").toString();
		}
		if (op.equals("computecharges")) {
			Session s = session(req, 15091);
			List<SeatState> list = held(s);
			if (list.isEmpty())
				throw new TxError(15001, "No seat held");
			double sum = 0;
			for (SeatState st : list)
				sum += st.price;
			if (s.offer != null)
				sum -= Math.round(sum * s.offer.get("discountPercent").getAsDouble()) / 100.0;
			double fee = data.get("bookingFeePerTicket").getAsDouble() * list.size();
			double delivery = 0;
			for (JsonElement e : data.getAsJsonArray("deliveryMethods"))
				if (str(e.getAsJsonObject(), "id").equals(q.get("deliverymethod")))
					delivery = e.getAsJsonObject().get("charge").getAsDouble();
			return el("tickets", list.size()) + el("ticketcharge", price(fee)) + el("deliverycharge", price(delivery))
					+ el("total", price(sum + fee + delivery)) + el("maskedcard", masked(s)) + el("points", s.points);
		}
		if (op.equals("confirmpayment")) {
			Session s = session(req, 16091);
			List<SeatState> list = held(s);
			if (list.isEmpty())
				throw new TxError(16001, "No seat held");
			if (!s.member && !s.paid)
				throw new TxError(16003, "Payment not received");
			int n = -1;
			try {
				n = Integer.parseInt(q.get("tickets"));
			} catch (Exception e) {
			}
			List<String> shows = all(req, "show"), ids = all(req, "seat");
			if (n != list.size() || ids.size() != list.size())
				throw new TxError(16002, "Number of tickets do not match");
			for (int i = 0; i < ids.size(); i++) {
				SeatState st = seats.get((i < shows.size() ? shows.get(i) : "") + "|" + ids.get(i));
				if (st == null || st.sold || !s.key.equals(st.session))
					throw new TxError(16002, "Seat " + ids.get(i) + " is not held");
			}
			String no = "CL" + fmt("yyMMdd", new Date()) + String.format(Locale.US, "%04d", ++confirmSeq);
			for (SeatState st : list)
				st.sold = true;
			return el("confirmationno", no) + el("maskedcard", masked(s));
		}
		if (op.equals("releaseseat")) {
			Session s = session(req, 17091);
			List<String> shows = all(req, "show"), ids = all(req, "seat"), which = new ArrayList<String>();
			for (int i = 0; i < ids.size() && i < shows.size(); i++)
				which.add(shows.get(i) + "|" + ids.get(i));
			release(s, which);
			return "";
		}
		throw new TxError(99991, "Unknown operation " + op);
	}

	static List<JsonObject> offers(Session s) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		JsonArray a = data.getAsJsonArray("specialOffers");
		for (JsonElement e : a) {
			JsonObject o = e.getAsJsonObject();
			if (!o.has("memberOnly") || !o.get("memberOnly").getAsBoolean() || s.member)
				list.add(o);
		}
		return list;
	}
}
