// Stand-in for the v2 (events) back end of the ticketing service, which can't be had: the JSON data
// endpoints the Event*Takers read, the seat-plan page, and (through V2Trans) the UTSV transactions
// of CLAPIUtil2. Data comes from stubs/data/v2.json; dates there are relative to today.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class V2Api {

	static final String P = "/java/ticketapp/android/";
	static final String C = "/java/citylineapp/android/";

	static JsonObject data;
	static JsonObject config;
	/** Expanded price rows (one per show, zone and ticket type). */
	static JsonArray prices = new JsonArray();
	/** show|pz|tt -> unit price */
	static Map<String, Double> priceTable = new HashMap<String, Double>();

	public static void register() throws Exception {
		try (InputStream in = StubServer.class.getResourceAsStream("/stubdata/v2.json")) {
			data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		config = data.getAsJsonObject("config");
		int id = 6001;
		for (JsonElement s : data.getAsJsonArray("shows")) {
			JsonObject show = s.getAsJsonObject();
			for (JsonElement p : data.getAsJsonArray("prices")) {
				JsonObject pr = p.getAsJsonObject();
				if (!str(pr, "strShowGroupId").equals(str(show, "strShowGroupId")))
					continue;
				JsonObject row = pr.deepCopy();
				row.addProperty("strId", String.valueOf(id++));
				row.addProperty("strStatus", "ADD");
				row.addProperty("strShowId", str(show, "strId"));
				row.addProperty("strShowLocationId", str(show, "strShowLocationId"));
				row.addProperty("strCurrency", "HKD");
				prices.add(row);
				priceTable.put(str(show, "strId") + "|" + str(pr, "strPriceZoneId") + "|" + str(pr, "strTicketTypeId"),
						pr.get("ftUnitPrice").getAsDouble());
			}
		}

		list(P + "showeventlist.api", "events");
		list(P + "showlist.api", "shows");
		StubServer.route(P + "showpricelist.api", req -> Reply.json(prices.toString()));
		list(P + "showeventsupportinfolist.api", "eventSupportInfo");
		list(P + "showgroupsupportinfolist.api", "showGroupSupportInfo");
		list(P + "showgrouplist.api", "showGroups");
		list(P + "showlocationlist.api", "locations");
		list(C + "showacsschedulelist.api", "schedules");
		list(C + "masterinfo.api", "masterinfo");
		StubServer.route(P + "showseattemplate.api", V2Api::seatTemplate);
		StubServer.route(P + "showseatsupportinfo.api", V2Api::seatSupportInfo);
		StubServer.route(P + "showseatdetail.api", V2Trans::seatDetail);
		StubServer.route(P + "showseatstatus.api", V2Trans::seatStatus);
		StubServer.route(P + "seatplan.jsp", V2Trans::seatPlanPage);
		V2Trans.register();
	}

	private static void list(String path, final String key) {
		StubServer.route(path, req -> Reply.json(dates(data.get(key)).toString()));
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static JsonObject show(String showId) {
		for (JsonElement s : data.getAsJsonArray("shows"))
			if (str(s.getAsJsonObject(), "strId").equals(showId))
				return s.getAsJsonObject();
		return null;
	}

	static JsonObject template(String showId) {
		JsonObject show = show(showId);
		if (show == null)
			return null;
		for (JsonElement t : data.getAsJsonArray("seatTemplates"))
			if (str(t.getAsJsonObject(), "strSeatTemplateId").equals(str(show, "strSeatTemplateId")))
				return t.getAsJsonObject();
		return null;
	}

	private static Reply seatTemplate(Request req) {
		String showId = req.query.getOrDefault("showid", "");
		JsonObject t = template(showId);
		if (t == null)
			return Reply.status(404);
		JsonObject o = new JsonObject();
		o.addProperty("strId", showId);
		o.addProperty("strShowId", showId);
		o.addProperty("strSeatTemplateId", str(t, "strSeatTemplateId"));
		o.addProperty("strCode", str(t, "strCode"));
		o.addProperty("strDesc", str(t, "strDesc"));
		JsonArray houses = new JsonArray();
		for (JsonElement h : t.getAsJsonArray("houseList")) {
			JsonObject src = h.getAsJsonObject();
			JsonObject house = new JsonObject();
			house.addProperty("strId", str(src, "strId"));
			house.addProperty("strStatus", "ADD");
			house.addProperty("strName", str(src, "strName"));
			house.addProperty("strNature", str(src, "strNature"));
			house.add("arAreaList", src.get("arAreaList"));
			houses.add(house);
		}
		o.add("houseList", houses);
		return Reply.json(o.toString());
	}

	private static Reply seatSupportInfo(Request req) {
		String showId = req.query.getOrDefault("showid", "");
		if (show(showId) == null)
			return Reply.status(404);
		JsonObject o = data.getAsJsonObject("seatSupportInfo").deepCopy();
		o.addProperty("strId", showId);
		o.addProperty("strShowId", showId);
		JsonArray pzs = new JsonArray();
		for (JsonElement e : data.getAsJsonObject("masterinfo").getAsJsonArray("priceZoneList")) {
			JsonObject src = e.getAsJsonObject();
			JsonObject pz = new JsonObject();
			pz.addProperty("strId", str(src, "strId"));
			pz.addProperty("strStatus", "ADD");
			pz.addProperty("strName_eng", str(src, "strName_eng"));
			pz.addProperty("strName_tc", str(src, "strName_tc"));
			pz.addProperty("strName_sc", str(src, "strName_sc"));
			pz.addProperty("strColor", str(src, "strColour"));
			pzs.add(pz);
		}
		o.add("priceZoneList", pzs);
		return Reply.json(o.toString());
	}

	// ---- dates relative to today ----

	/** A copy of e in which every {"day":n[,"time":"HH:mm"]} or {"minutes":n} object is an ISO-8601 UTC date. */
	static JsonElement dates(JsonElement e) {
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement x : e.getAsJsonArray())
				a.add(dates(x));
			return a;
		}
		if (!e.isJsonObject())
			return e;
		JsonObject o = e.getAsJsonObject();
		if ((o.has("day") || o.has("minutes")) && o.size() <= 2)
			return new JsonPrimitive(iso(toDate(o)));
		JsonObject r = new JsonObject();
		for (Map.Entry<String, JsonElement> en : o.entrySet())
			r.add(en.getKey(), dates(en.getValue()));
		return r;
	}

	static Date toDate(JsonObject spec) {
		Calendar c = Calendar.getInstance();
		if (spec.has("day")) {
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.add(Calendar.DATE, spec.get("day").getAsInt());
			if (spec.has("time")) {
				String[] hm = spec.get("time").getAsString().split(":");
				c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
				c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
			}
		}
		if (spec.has("minutes"))
			c.add(Calendar.MINUTE, spec.get("minutes").getAsInt());
		return c.getTime();
	}

	static String iso(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}
}
