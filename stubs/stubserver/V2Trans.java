// Stand-in for the v2 (UTSV) ticketing transactions, which can't be had: sessions, seat holds, best
// seats, basket, charges, payment page and confirmation, kept in memory, in the wire format of
// com.evnevo.CityLine2.CLAPIUtil2 (POST of form parameters; JSON reply with intCode, strMessage and
// the response fields). Also the seat detail, seat status and seat-plan page, which follow the holds.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class V2Trans {

	static final String PREFIX = "/java/ticketapp/android/utsv/";

	static class Seat {
		String id, showId, houseId, houseName, row, col, pz, block;
		int x, y;
		String status = "OPEN";		// OPEN, HOLD, SOLD, RESVD
		String holder, tt;
		double price;
		long holdUntil;
	}

	static class Session {
		String key, masked, dm;
		boolean member, declined;
		boolean paid;		// the payment page's Pay went through; a non-member confirms only after it
		long lastUsed;
	}

	/** showId -> seatId -> seat, in plan order; built on first use. */
	static final Map<String, Map<String, Seat>> seats = new HashMap<String, Map<String, Seat>>();
	static final Map<String, Session> sessions = new HashMap<String, Session>();
	static int confSeq;
	static final SecureRandom random = new SecureRandom();

	/** Session-expired code of each operation. */
	static final Map<String, Integer> expiredCode = new HashMap<String, Integer>();

	static void register() {
		confSeq = V2Api.config.get("confirmationStart").getAsInt();
		String[][] codes = { { "holdseat", "12091" }, { "bestseat", "12591" }, { "changetickettype", "13091" },
				{ "basket", "14091" }, { "releaseseat", "14091" }, { "clearbasket", "14091" },
				{ "setpaymentmethod", "15091" }, { "setdeliverymethod", "15091" }, { "computecharges", "15091" },
				{ "paymenturl", "16091" }, { "confirmpayment", "17091" } };
		for (String[] c : codes)
			expiredCode.put(c[0], Integer.valueOf(c[1]));
		StubServer.route(PREFIX, V2Trans::handle);
	}

	static class Fail extends Exception {
		final int code;
		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	// ---- seats ----

	static Map<String, Seat> showSeats(String showId) {
		Map<String, Seat> m = seats.get(showId);
		if (m != null)
			return m;
		JsonObject show = V2Api.show(showId);
		JsonObject t = V2Api.template(showId);
		if (show == null || t == null)
			return null;
		Set<String> sold = labels("presold", showId), resvd = labels("reserved", showId);
		Set<String> soldZones = new HashSet<String>();
		for (JsonElement e : V2Api.data.getAsJsonArray("soldOutZones"))
			if (V2Api.str(e.getAsJsonObject(), "strShowId").equals(showId))
				soldZones.add(V2Api.str(e.getAsJsonObject(), "strPriceZoneId"));
		m = new LinkedHashMap<String, Seat>();
		for (JsonElement he : t.getAsJsonArray("houseList")) {
			JsonObject h = he.getAsJsonObject();
			JsonArray rows = h.getAsJsonArray("rows");
			for (int r = 0; r < rows.size(); r++) {
				JsonObject row = rows.get(r).getAsJsonObject();
				int n = row.get("seats").getAsInt();
				for (int c = 1; c <= n; c++) {
					Seat s = new Seat();
					s.showId = showId;
					s.houseId = V2Api.str(h, "strId");
					s.houseName = V2Api.str(h, "strName");
					s.row = V2Api.str(row, "row");
					s.col = String.valueOf(c);
					s.id = s.houseId + String.format(Locale.US, "%02d%02d", r + 1, c);
					s.pz = V2Api.str(row, "pz");
					s.block = row.has("block") ? V2Api.str(row, "block") : "1";
					s.x = 40 + (c - 1) * 30;
					s.y = 50 + r * 30;
					if (sold.contains(s.row + s.col) || soldZones.contains(s.pz))
						s.status = "SOLD";
					else if (resvd.contains(s.row + s.col))
						s.status = "RESVD";
					m.put(s.id, s);
				}
			}
		}
		seats.put(showId, m);
		return m;
	}

	private static Set<String> labels(String key, String showId) {
		Set<String> r = new HashSet<String>();
		JsonObject o = V2Api.data.getAsJsonObject(key);
		if (o != null && o.has(showId))
			for (JsonElement e : o.getAsJsonArray(showId))
				r.add(e.getAsString());
		return r;
	}

	/** Frees holds past their time and ends idle sessions (releasing their holds). */
	static void tidy(long now) {
		for (Map<String, Seat> m : seats.values())
			for (Seat s : m.values())
				if ("HOLD".equals(s.status) && s.holdUntil < now)
					release(s);
		long idle = V2Api.config.get("sessionMinutes").getAsLong() * 60000L;
		for (Session s : new ArrayList<Session>(sessions.values()))
			if (s.lastUsed + idle < now) {
				releaseAll(s);
				sessions.remove(s.key);
			}
	}

	static void release(Seat s) {
		s.status = "OPEN";
		s.holder = null;
		s.tt = null;
		s.price = 0;
	}

	static void releaseAll(Session ses) {
		for (Seat s : held(ses))
			release(s);
	}

	/** The session's holds, in show order, then plan order. */
	static List<Seat> held(Session ses) {
		List<Seat> r = new ArrayList<Seat>();
		for (JsonElement e : V2Api.data.getAsJsonArray("shows")) {
			Map<String, Seat> m = seats.get(V2Api.str(e.getAsJsonObject(), "strId"));
			if (m != null)
				for (Seat s : m.values())
					if ("HOLD".equals(s.status) && ses.key.equals(s.holder))
						r.add(s);
		}
		return r;
	}

	static int heldInShow(Session ses, String showId) {
		int n = 0;
		for (Seat s : held(ses))
			if (s.showId.equals(showId))
				n++;
		return n;
	}

	static void hold(Session ses, Seat s, String tt, String clientPrice) {
		s.status = "HOLD";
		s.holder = ses.key;
		s.tt = tt;
		s.price = price(s, tt, clientPrice);
		s.holdUntil = System.currentTimeMillis() + V2Api.config.get("holdMinutes").getAsLong() * 60000L;
	}

	static double price(Seat s, String tt, String clientPrice) {
		Double p = V2Api.priceTable.get(s.showId + "|" + s.pz + "|" + tt);
		if (p != null)
			return p;
		try {
			return Double.parseDouble(clientPrice);
		} catch (Exception e) {
			return 0;
		}
	}

	static JsonObject seatJson(Seat s) {
		JsonObject o = new JsonObject();
		o.addProperty("strSeatId", s.id);
		o.addProperty("strSeatSubId", "1");
		o.addProperty("strTicketTypeId", s.tt);
		o.addProperty("strDetail_Gate", "");
		o.addProperty("strDetail_Section", "");
		o.addProperty("strDetail_Row", s.row);
		o.addProperty("strDetail_Col", s.col);
		o.addProperty("strDetail_House", s.houseName);
		o.addProperty("strDetail_HouseId", s.houseId);
		o.addProperty("strDetail_Desc_ENG", s.houseName + " Row " + s.row + " Seat " + s.col);
		o.addProperty("strDetail_Desc_TC", s.houseName + " " + s.row + "排" + s.col + "號");
		o.addProperty("strDetail_Desc_SC", s.houseName + " " + s.row + "排" + s.col + "号");
		return o;
	}

	static int maxTransaction(String showId) {
		JsonObject show = V2Api.show(showId);
		return show == null ? 0 : show.get("intMaxTransaction").getAsInt();
	}

	// ---- transactions ----

	static Reply handle(Request req) throws Exception {
		String op = req.path.substring(PREFIX.length());
		synchronized (V2Trans.class) {
			long now = System.currentTimeMillis();
			tidy(now);
			if (op.equals("payment"))
				return paymentPage(req);
			if (op.equals("paymentsubmit"))
				return paymentSubmit(req);
			if (op.equals("paymentinprogress"))
				return Reply.html("<HTML><BODY><h3>Payment in progress</h3><p>Please wait while your payment is processed.</p></BODY></HTML>");
			if (op.equals("exit.jsp"))
				return Reply.html("<HTML><BODY><p>You may close this page.</p></BODY></HTML>");
			if (!"POST".equals(req.method))
				return Reply.status(405);		// transactions carry passwords and card numbers: form POSTs only
			try {
				if (op.equals("login"))
					return ok(login(req));
				Session ses = sessions.get(req.query.getOrDefault("key", ""));
				if (op.equals("logout")) {
					if (ses != null) {
						releaseAll(ses);
						sessions.remove(ses.key);
					}
					return ok(new JsonObject());
				}
				Integer expired = expiredCode.get(op);
				if (expired == null)
					return Reply.status(404);
				if (ses == null)
					throw new Fail(expired, "Session expired");
				ses.lastUsed = now;
				switch (op) {
				case "holdseat": return ok(holdSeat(ses, req));
				case "bestseat": return ok(bestSeat(ses, req));
				case "changetickettype": return ok(changeTicketType(ses, req));
				case "basket": return ok(basket(ses));
				case "releaseseat": return ok(releaseSeat(ses, req));
				case "clearbasket": releaseAll(ses); return ok(new JsonObject());
				case "setpaymentmethod": return ok(new JsonObject());
				case "setdeliverymethod": return ok(setDeliveryMethod(ses, req));
				case "computecharges": return ok(computeCharges(ses, req));
				case "paymenturl": return ok(paymentUrl(ses));
				case "confirmpayment": return ok(confirm(ses, req));
				default: return Reply.status(404);
				}
			} catch (Fail f) {
				JsonObject o = new JsonObject();
				o.addProperty("intCode", f.code);
				o.addProperty("strMessage", f.getMessage());
				return Reply.json(o.toString());
			}
		}
	}

	static Reply ok(JsonObject o) {
		o.addProperty("intCode", 0);
		o.addProperty("strMessage", "OK");
		return Reply.json(o.toString());
	}

	static List<String> all(Request req, String k) {
		List<String> l = req.queryAll.get(k);
		return l == null ? Collections.<String>emptyList() : l;
	}

	static String at(List<String> l, int i) {
		return i < l.size() ? l.get(i) : "";
	}

	static JsonObject login(Request req) throws Fail {
		String user = req.query.get("user"), pwd = req.query.get("pwd"), auth = req.query.get("auth");
		Session ses = new Session();
		if (user != null && !user.isEmpty()) {
			JsonObject m = null;
			for (JsonElement e : V2Api.data.getAsJsonArray("members"))
				if (V2Api.str(e.getAsJsonObject(), "strUser").equalsIgnoreCase(user))
					m = e.getAsJsonObject();
			if (m == null)
				throw new Fail(11002, "User not found");
			if (m.has("intCode"))
				throw new Fail(m.get("intCode").getAsInt(), "Login refused");
			if (m.has("strPassword") && !V2Api.str(m, "strPassword").equals(pwd))
				throw new Fail(11004, "Invalid password");
			ses.member = true;
			ses.masked = V2Api.str(m, "strMaskedCreditCard");
			ses.declined = m.has("bnCardDeclined") && m.get("bnCardDeclined").getAsBoolean();
		} else {
			String card = auth != null && !auth.isEmpty() ? auth : pwd;
			if (card == null || !card.matches("\\d{6}"))
				throw new Fail(11006, "Card digits missing");
			ses.masked = "XXXX-XXXX-XX" + card.substring(0, 2) + "-" + card.substring(2);
			for (JsonElement e : V2Api.data.getAsJsonArray("declinedNonMemberCards"))
				if (e.getAsString().equals(card))
					ses.declined = true;
		}
		byte[] b = new byte[12];
		random.nextBytes(b);
		StringBuilder key = new StringBuilder("UTSV");
		for (byte x : b)
			key.append(String.format("%02x", x));
		ses.key = key.toString();
		ses.lastUsed = System.currentTimeMillis();
		sessions.put(ses.key, ses);
		JsonObject o = new JsonObject();
		o.addProperty("strServiceUniqueKey", ses.key);
		o.addProperty("strServiceName", V2Api.str(V2Api.config, "serviceName"));
		o.addProperty("strASCRoleID", ses.member ? "MEMBER" : "GUEST");
		return o;
	}

	static JsonObject holdSeat(Session ses, Request req) throws Fail {
		String showId = req.query.getOrDefault("show", "");
		Map<String, Seat> m = showSeats(showId);
		if (m == null)
			throw new Fail(12001, "Show not found");
		List<String> ids = all(req, "seat"), tts = all(req, "tt"), prices = all(req, "price");
		int fresh = 0;
		for (String id : ids) {
			Seat s = m.get(id);
			if (s == null)
				throw new Fail(12001, "Seat not found: " + id);
			boolean mine = "HOLD".equals(s.status) && ses.key.equals(s.holder);
			if (!mine && !"OPEN".equals(s.status))
				throw new Fail(12009, "Seat taken: " + id);
			if (!mine)
				fresh++;
		}
		if (heldInShow(ses, showId) + fresh > maxTransaction(showId))
			throw new Fail(12005, "More than " + maxTransaction(showId) + " tickets");
		JsonArray list = new JsonArray();
		for (int i = 0; i < ids.size(); i++) {
			Seat s = m.get(ids.get(i));
			hold(ses, s, tts.isEmpty() ? null : (i < tts.size() ? tts.get(i) : tts.get(0)), at(prices, i));
			list.add(seatJson(s));
		}
		JsonObject o = new JsonObject();
		o.add("holdSeatList", list);
		return o;
	}

	static JsonObject bestSeat(Session ses, Request req) throws Fail {
		String showId = req.query.getOrDefault("show", ""), pz = req.query.getOrDefault("pz", "");
		boolean adjacent = "Y".equals(req.query.get("adjacent"));
		Map<String, Seat> m = showSeats(showId);
		if (m == null)
			throw new Fail(12501, "Show not found");
		List<String> tts = all(req, "tt"), qtys = all(req, "qty"), prices = all(req, "price");
		List<String> wanted = new ArrayList<String>();		// one ticket type per seat
		List<String> wantedPrice = new ArrayList<String>();
		for (int i = 0; i < tts.size(); i++) {
			int q = 0;
			try {
				q = Integer.parseInt(at(qtys, i));
			} catch (NumberFormatException e) {
			}
			for (int j = 0; j < q; j++) {
				wanted.add(tts.get(i));
				wantedPrice.add(at(prices, i));
			}
		}
		int n = wanted.size();
		if (n == 0)
			throw new Fail(12501, "No tickets requested");
		if (heldInShow(ses, showId) + n > maxTransaction(showId))
			throw new Fail(12506, "More than " + maxTransaction(showId) + " tickets");
		List<Seat> open = new ArrayList<Seat>();
		for (Seat s : m.values())
			if (s.pz.equals(pz) && "OPEN".equals(s.status))
				open.add(s);
		if (open.isEmpty())
			throw new Fail(12510, "Sold out");
		List<Seat> pick = new ArrayList<Seat>();
		if (adjacent) {
			// first run of n open seats side by side in one row
			for (Seat s : open) {
				if (!pick.isEmpty()) {
					Seat last = pick.get(pick.size() - 1);
					if (!(last.houseId.equals(s.houseId) && last.row.equals(s.row)
							&& Integer.parseInt(last.col) + 1 == Integer.parseInt(s.col)))
						pick.clear();
				}
				pick.add(s);
				if (pick.size() == n)
					break;
			}
		} else {
			for (Seat s : open)
				if (pick.size() < n)
					pick.add(s);
		}
		if (pick.size() < n)
			throw new Fail(12507, "Not enough seats available");
		JsonArray list = new JsonArray();
		for (int i = 0; i < n; i++) {
			hold(ses, pick.get(i), wanted.get(i), wantedPrice.get(i));
			list.add(seatJson(pick.get(i)));
		}
		JsonObject o = new JsonObject();
		o.add("bestSeatList", list);
		return o;
	}

	static JsonObject changeTicketType(Session ses, Request req) throws Fail {
		String showId = req.query.getOrDefault("show", "");
		Map<String, Seat> m = showSeats(showId);
		if (m == null)
			throw new Fail(13001, "Show not found");
		List<String> ids = all(req, "seat"), tts = all(req, "tt"), prices = all(req, "price");
		for (String id : ids) {
			Seat s = m.get(id);
			if (s == null || !"HOLD".equals(s.status) || !ses.key.equals(s.holder))
				throw new Fail(13009, "Seat not held: " + id);
		}
		for (int i = 0; i < ids.size(); i++) {
			Seat s = m.get(ids.get(i));
			s.tt = at(tts, i);
			s.price = price(s, s.tt, at(prices, i));
		}
		return new JsonObject();
	}

	static JsonObject basket(Session ses) throws Fail {
		List<Seat> held = held(ses);
		if (held.isEmpty())
			throw new Fail(12810, "Basket is empty");
		Map<String, JsonObject> groups = new LinkedHashMap<String, JsonObject>();
		for (Seat s : held) {
			JsonObject g = groups.get(s.showId + "_" + s.pz);
			if (g == null) {
				g = new JsonObject();
				g.addProperty("strShowId", s.showId);
				g.addProperty("strPriceZoneId", s.pz);
				g.add("basketSeatList", new JsonArray());
				groups.put(s.showId + "_" + s.pz, g);
			}
			JsonObject seat = seatJson(s);
			seat.addProperty("ftPriceAmount", s.price);
			g.getAsJsonArray("basketSeatList").add(seat);
		}
		JsonArray list = new JsonArray();
		for (JsonObject g : groups.values())
			list.add(g);
		JsonObject o = new JsonObject();
		o.add("basketSeatsList", list);
		return o;
	}

	static JsonObject releaseSeat(Session ses, Request req) {
		List<String> shows = all(req, "show"), ids = all(req, "seat");
		for (int i = 0; i < ids.size(); i++) {
			Map<String, Seat> m = showSeats(at(shows, i));
			Seat s = m == null ? null : m.get(ids.get(i));
			if (s != null && "HOLD".equals(s.status) && ses.key.equals(s.holder))
				release(s);
		}
		return new JsonObject();
	}

	static double deliveryCharge(String dm) throws Fail {
		for (JsonElement e : V2Api.data.getAsJsonObject("masterinfo").getAsJsonArray("deliveryMethodList")) {
			JsonObject o = e.getAsJsonObject();
			if (V2Api.str(o, "strId").equals(dm) && !"DELETE".equals(V2Api.str(o, "strStatus")))
				return o.get("ftCharge").getAsDouble();
		}
		throw new Fail(15002, "Unknown delivery method: " + dm);
	}

	static JsonObject setDeliveryMethod(Session ses, Request req) throws Fail {
		String dm = req.query.getOrDefault("dm", "");
		double charge = deliveryCharge(dm);
		ses.dm = dm;
		JsonObject o = new JsonObject();
		o.addProperty("ftDeliveryCharge", charge);
		return o;
	}

	static JsonObject charges(Session ses) throws Fail {
		List<Seat> held = held(ses);
		double tickets = 0;
		for (Seat s : held)
			tickets += s.price;
		double handling = V2Api.config.get("handlingFeePerTicket").getAsDouble() * held.size();
		double delivery = held.isEmpty() ? 0 : deliveryCharge(ses.dm == null ? "101" : ses.dm);
		JsonObject o = new JsonObject();
		o.addProperty("intNoOfTicket", held.size());
		o.addProperty("ftTotalTicketCharge", handling);
		o.addProperty("ftDeliveryCharge", delivery);
		o.addProperty("ftTotalTicketAmount", tickets + handling + delivery);
		o.addProperty("strMaskedCreditCard", ses.masked);
		return o;
	}

	static JsonObject computeCharges(Session ses, Request req) throws Fail {
		String dm = req.query.get("dm");
		if (dm != null && !dm.isEmpty()) {
			deliveryCharge(dm);
			ses.dm = dm;
		}
		return charges(ses);
	}

	static String serviceUrl() {
		return "https://" + V2Api.str(V2Api.config, "serviceName");
	}

	static JsonObject paymentUrl(Session ses) {
		JsonObject o = new JsonObject();
		o.addProperty("strPaymentUrl", serviceUrl() + "/payment?key=" + ses.key);
		return o;
	}

	static JsonObject confirm(Session ses, Request req) throws Fail {
		List<Seat> held = held(ses);
		List<String> shows = all(req, "show"), ids = all(req, "seat");
		Set<String> sent = new HashSet<String>(), mine = new HashSet<String>();
		for (int i = 0; i < ids.size(); i++)
			sent.add(at(shows, i) + "|" + ids.get(i));
		for (Seat s : held)
			mine.add(s.showId + "|" + s.id);
		int n = -1;
		try {
			n = Integer.parseInt(req.query.getOrDefault("n", ""));
		} catch (NumberFormatException e) {
		}
		if (held.isEmpty())
			throw new Fail(12810, "Basket is empty");
		if (!ses.member && !ses.paid)
			throw new Fail(16003, "Payment not received");
		if (n != held.size() || !sent.equals(mine))
			throw new Fail(17003, "Basket does not match the seats held");
		if (ses.declined)
			throw new Fail(89999, "Credit card rejected");
		String conf = "EV" + (confSeq++);
		for (Seat s : held) {
			s.status = "SOLD";
			s.holder = null;
		}
		JsonObject o = new JsonObject();
		o.addProperty("strConfirmationNo", conf);
		o.addProperty("strMaskedCreditCard", ses.masked);
		return o;
	}

	static Reply paymentPage(Request req) throws Fail {
		Session ses = sessions.get(req.query.getOrDefault("key", ""));
		String exit = serviceUrl() + "/exit.jsp";
		if (ses == null)
			return Reply.html("<HTML><BODY><h3>Session expired</h3><a href=\"" + exit + "\">Close</a></BODY></HTML>");
		JsonObject c = charges(ses);
		StringBuilder h = new StringBuilder("<HTML><HEAD><title>Payment</title></HEAD><BODY><h3>Payment</h3><table>");
		for (Seat s : held(ses))
			h.append("<tr><td>Show ").append(s.showId).append("</td><td>").append(esc(s.houseName)).append(" ")
					.append(esc(s.row)).append(s.col).append("</td><td>$").append(String.format(Locale.US, "%.2f", s.price)).append("</td></tr>");
		h.append("</table><p>Total: $").append(String.format(Locale.US, "%.2f", c.get("ftTotalTicketAmount").getAsDouble())).append("</p>");
		String next = serviceUrl() + "/paymentsubmit";
		h.append("<form action=\"").append(next).append("\" method=\"get\"><input type=\"hidden\" name=\"key\" value=\"")
				.append(ses.key).append("\"/>Card number <input name=\"card\" value=\"\"/> Expiry (MM/YY) <input name=\"expiry\"/>")
				.append("<input type=\"submit\" value=\"Pay\"/></form>");
		h.append("<p><a id=\"pay\" href=\"").append(next).append("?key=").append(ses.key).append("\">Pay now</a> ");
		h.append("<a id=\"cancel\" href=\"").append(exit).append("\">Cancel</a></p></BODY></HTML>");
		return Reply.html(h.toString());
	}

	/**
	 * The payment page's Pay: a session with seats held is paid, and the page moves on to
	 * "paymentinprogress", the address the app's payment screen catches. Without a session, the
	 * payment page's own session-expired page.
	 */
	static Reply paymentSubmit(Request req) throws Fail {
		Session ses = sessions.get(req.query.getOrDefault("key", ""));
		if (ses == null)
			return paymentPage(req);
		ses.paid = !held(ses).isEmpty();
		String next = serviceUrl() + "/paymentinprogress?key=" + ses.key;
		return Reply.html("<HTML><HEAD><meta http-equiv=\"refresh\" content=\"0;url=" + next + "\"></HEAD><BODY><h3>Payment accepted</h3><a id=\"next\" href=\""
				+ next + "\">Continue</a></BODY></HTML>");
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- seat data that follows the holds ----

	static List<Seat> houseSeats(String showId, String houseId) {
		List<Seat> r = new ArrayList<Seat>();
		Map<String, Seat> m = showSeats(showId);
		if (m != null)
			for (Seat s : m.values())
				if (s.houseId.equals(houseId))
					r.add(s);
		return r;
	}

	static Reply seatDetail(Request req) {
		String showId = req.query.getOrDefault("showid", ""), houseId = req.query.getOrDefault("houseid", ""),
				pz = req.query.getOrDefault("pricezoneid", "");
		synchronized (V2Trans.class) {
			tidy(System.currentTimeMillis());
			if (showSeats(showId) == null)
				return Reply.status(404);
			JsonObject o = new JsonObject();
			o.addProperty("strId", showId + "_" + houseId);
			o.addProperty("strShowId", showId);
			o.addProperty("strHouseId", houseId);
			o.addProperty("strSeatPlanUrl", V2Api.str(V2Api.config, "seatPlanUrl") + "?showid=" + showId + "&houseid=" + houseId
					+ "&pricezoneid=" + pz);
			o.addProperty("strSeatWidth", V2Api.str(V2Api.config, "seatWidth"));
			o.addProperty("strSeatHeight", V2Api.str(V2Api.config, "seatHeight"));
			JsonArray list = new JsonArray();
			for (Seat s : houseSeats(showId, houseId)) {
				JsonObject j = new JsonObject();
				j.addProperty("strId", s.id);
				j.addProperty("intPointX", s.x);
				j.addProperty("intPointY", s.y);
				j.addProperty("strRow", s.row);
				j.addProperty("strCol", s.col);
				j.addProperty("strSeatTypeId", "1");
				j.addProperty("strPriceZoneId", s.pz);
				j.addProperty("strBlockTypeId", s.block);
				j.addProperty("strSeatStatus", s.status);
				list.add(j);
			}
			o.add("seatList", list);
			return Reply.json(o.toString());
		}
	}

	static Reply seatStatus(Request req) {
		String showId = req.query.getOrDefault("showid", ""), houseId = req.query.getOrDefault("houseid", "");
		synchronized (V2Trans.class) {
			tidy(System.currentTimeMillis());
			if (showSeats(showId) == null)
				return Reply.status(404);
			JsonObject o = new JsonObject();
			o.addProperty("strId", showId + "_" + houseId);
			o.addProperty("strShowId", showId);
			o.addProperty("strHouseId", houseId);
			JsonArray list = new JsonArray();
			for (Seat s : houseSeats(showId, houseId)) {
				JsonObject j = new JsonObject();
				j.addProperty("strId", s.id);
				j.addProperty("strSeatId", s.id);
				j.addProperty("strBlockTypeId", s.block);
				j.addProperty("strSeatStatus", s.status);
				list.add(j);
			}
			o.add("seatStatusList", list);
			return Reply.json(o.toString());
		}
	}

	/**
	 * The seat plan of one house: every seat is a "Seat<id>" element (shown when open) and a
	 * "HoldSeat<id>" element (shown when held, sold or reserved). A tap on an open seat calls
	 * tapSeat(el, seatId, priceZoneId), which the app's js/eventseatplan.js defines (it asks
	 * ViewController.addSeat).
	 */
	static Reply seatPlanPage(Request req) {
		String showId = req.query.getOrDefault("showid", ""), houseId = req.query.getOrDefault("houseid", ""),
				pz = req.query.getOrDefault("pricezoneid", "");
		Map<String, String> colours = new HashMap<String, String>();
		for (JsonElement e : V2Api.data.getAsJsonObject("masterinfo").getAsJsonArray("priceZoneList"))
			colours.put(V2Api.str(e.getAsJsonObject(), "strId"), V2Api.str(e.getAsJsonObject(), "strColour"));
		int w = V2Api.config.get("seatWidth").getAsInt(), ht = V2Api.config.get("seatHeight").getAsInt();
		StringBuilder h = new StringBuilder();
		h.append("<HTML>\n<HEAD>\n<title>Seat plan</title>\n<style type=\"text/css\">\n");
		h.append(".seat{position:absolute;width:").append(w).append("px;height:").append(ht)
				.append("px;line-height:").append(ht).append("px;font-size:10px;text-align:center;color:#fff;border-radius:4px;}\n");
		h.append(".other{opacity:0.35;}\n.selected{border:2px solid #000;}\n");
		h.append(".hold{position:absolute;width:").append(w).append("px;height:").append(ht).append("px;line-height:").append(ht)
				.append("px;font-size:10px;text-align:center;color:#fff;background-color:#9E9E9E;border-radius:4px;}\n");
		h.append(".rowlabel{position:absolute;font-size:12px;}\n#stage{position:absolute;left:40px;top:8px;height:24px;background:#424242;color:#fff;text-align:center;}\n</style>\n");
		h.append("</HEAD>\n<BODY>\n");
		synchronized (V2Trans.class) {
			tidy(System.currentTimeMillis());
			List<Seat> list = houseSeats(showId, houseId);
			if (list.isEmpty() && showSeats(showId) == null)
				return Reply.status(404);
			int maxX = 0;
			Set<String> rows = new HashSet<String>();
			for (Seat s : list)
				maxX = Math.max(maxX, s.x);
			h.append("<div id=\"stage\" style=\"width:").append(maxX + w - 40).append("px;\">STAGE</div>\n");
			for (Seat s : list) {
				if (rows.add(s.row))
					h.append("<div class=\"rowlabel\" style=\"left:8px;top:").append(s.y + 4).append("px;\">").append(esc(s.row)).append("</div>\n");
				boolean open = "OPEN".equals(s.status);
				String pos = "left:" + s.x + "px;top:" + s.y + "px;";
				h.append("<div id=\"Seat").append(s.id).append("\" class=\"seat").append(s.pz.equals(pz) ? "" : " other")
						.append("\" style=\"").append(open ? "display:block;" : "display:none;").append(pos)
						.append("background-color:").append(colours.getOrDefault(s.pz, "#607D8B")).append(";\" onclick=\"tapSeat(this, '")
						.append(s.id).append("', '").append(s.pz).append("')\">").append(esc(s.col)).append("</div>\n");
				h.append("<div id=\"HoldSeat").append(s.id).append("\" class=\"hold\" style=\"").append(open ? "display:none;" : "display:block;")
						.append(pos).append("\">").append("SOLD".equals(s.status) ? "X" : "").append("</div>\n");
			}
		}
		h.append("</BODY>\n</HTML>\n");
		return Reply.html(h.toString());
	}
}
