/*
 * Requests are built with the nested Param builder and sent through httpCall. Each reply is parsed
 * by QuickReaderJDOM into CityLine beans or one of the nested response classes. Data calls go
 * through getData, which adds APIBASE and the common parameters and lets IOException reach the
 * caller. Transaction calls go through txCall, which wraps IOException and checks the reply code.
 * Login alone uses the fixed TXBASE; every later transaction call needs the session key, device id
 * and domain from a successful login. The static formats are shared across threads, which is why
 * they override their core methods as synchronized.
 */
package com.evnevo.CityLine;

import android.util.Log;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.ShowBean;
import com.evnevo.CityLine.Beans.ShowGroupBean;
import com.evnevo.CityLine.Beans.ShowGroupList;
import com.evnevo.CityLine.Beans.TicketPriceBean;
import com.evnevo.Tools.Net.NetUtil;
import com.evnevo.Tools.XML.QuickReaderJDOM;
import com.evnevo.Tools.XML._AbstractSubData;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.HttpResponseException;

/**
 * The v1 (movie) API client. Data calls are HTTP GETs with query parameters; transaction calls POST
 * theirs as a form, so passwords and card digits stay out of the address. Every reply is XML.
 * Data calls (master info, show groups, shows, ticket prices) build the CityLine beans. Transaction
 * calls reply &lt;response&gt;&lt;code&gt;0&lt;/code&gt;...; a non-zero code becomes a CLAPIException
 * with that code, and a network failure a CLServerErrorException (code -999) with the cause.
 */
public class CLAPIUtil {
	/**
	 * When true, httpCall logs each request's method and full address; form bodies are never
	 * logged, so transaction parameters stay out of the log.
	 */
	public static boolean ISDEBUG = false;

	/**
	 * Data calls append the .api name and a query to this base; TXBASE plus "/login" gives the
	 * login address.
	 */
	public static final String APIBASE = "https://ticketing.example/java/ticketapp/android/v1/";
	/** Login goes here; the other transaction calls go to the login reply's service name. */
	public static final String TXBASE = APIBASE + "tx";

	/** Show, show group and view dates, e.g. 2030-01-31 19:30:00 (local time). */
	public static final SimpleDateFormat showSdf = syncSdf("yyyy-MM-dd HH:mm:ss");
	/** Sales and price dates, and the date parameters of requests, e.g. 20300131193000. */
	public static final SimpleDateFormat parameterSdf = syncSdf("yyyyMMddHHmmss");
	/** RESPONSETIME of master info, e.g. 2030-01-31T19:30:00. */
	public static final SimpleDateFormat retrievalRespSdf = syncSdf("yyyy-MM-dd'T'HH:mm:ss");
	/** PRCAMOUNT, e.g. 85.00 */
	public static final NumberFormat priceNf = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)) {
		// NumberFormat.format(double) and parse(String) both end in these two overrides, so
		// locking them serializes every use of the shared DecimalFormat's internal state.
		@Override
		public synchronized Number parse(String text, ParsePosition pos) {
			return super.parse(text, pos);
		}

		@Override
		public synchronized StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
			return super.format(number, result, fieldPosition);
		}
	};

	/**
	 * May be null; when present it supplies the common query parameters, otherwise
	 * getCommonParameter builds a default.
	 */
	protected _AbstractResourceTaker rt;
	/**
	 * Passed to NetUtil on every request of this instance, data and transaction calls alike.
	 */
	protected int intTimeout = 60 * 1000;

	public CLAPIUtil(_AbstractResourceTaker rt) {
		this.rt = rt;
	}

	/** The formats are shared by the takers' threads, so they are synchronized. */
	private static SimpleDateFormat syncSdf(String strPattern) {
		// SimpleDateFormat.format(Date) and DateFormat.parse(String) route through these
		// overrides, so locking them guards the shared Calendar for every caller; Locale.US keeps
		// digits independent of the device locale.
		return new SimpleDateFormat(strPattern, Locale.US) {
			@Override
			public synchronized Date parse(String text, ParsePosition pos) {
				return super.parse(text, pos);
			}

			@Override
			public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
				return super.format(date, toAppendTo, pos);
			}
		};
	}

	/** strData as an int, or intDef when it is null or not a number. */
	public static int string2int(String strData, int intDef) {
		// Trimming first makes " 12 " give 12; a null strData throws inside the try and, like
		// "abc", yields intDef.
		try {
			return Integer.parseInt(strData.trim());
		} catch (Exception e) {
			return intDef;
		}
	}

	/**
	 * Returns a logged-in transaction (CLTransactionUtil's constructor logs in). A null username
	 * is a non-member, who gives the first 6 digits of the credit card as strAuthCode.
	 */
	public CLTransactionUtil createTransaction(String strDeviceId, String strUsername, String strPassword,
			String strAuthCode) throws ExcryptException, CLAPIException {
		// A failed login surfaces as the constructor's exception, so no half-initialised
		// transaction is ever returned.
		return new CLTransactionUtil(this, strDeviceId, strUsername, strPassword, strAuthCode);
	}

	/*
	 * Transport
	 */

	protected String getCommonParameter() {
		// The taker's parameters win; without a taker the query still names the client type and
		// default language but sends an empty UDID.
		if (rt != null)
			return rt.getCommonParameter();
		return "dt=" + _AbstractResourceTaker.CLIENTTYPE + "&lang=" + _AbstractResourceTaker.LANG_DEFAULT + "&UDID=";
	}

	/** A GET of strUrl, or a form POST of strPostBody to it when that is not null. */
	protected String httpCall(String strUrl, String strPostBody) throws IOException, CLAPIException {
		if (ISDEBUG)
			Log.d(getClass().getName(), (strPostBody == null ? "GET " : "POST ") + strUrl);
		try {
			// The reply body comes back as text; every caller passes it on to parse as XML.
			return NetUtil.getResultExtend(strUrl, null, null, intTimeout, null, strPostBody, null, null).getData();
		} catch (HttpResponseException e) {
			// HttpResponseException is itself an IOException, so this catch must stay specific: an
			// error status becomes a CLServerErrorException carrying that status, while other
			// network errors pass on unchanged as IOException.
			throw new CLServerErrorException(e.getStatusCode(), "HTTP " + e.getStatusCode() + " from " + strUrl);
		}
	}

	protected QuickReaderJDOM parse(String strXml) throws CLAPIException {
		try {
			// Whatever QuickReaderJDOM throws on the text becomes CLServerErrorException, so
			// callers see a server error rather than a parser's own exception.
			return new QuickReaderJDOM(strXml);
		} catch (Exception e) {
			throw new CLServerErrorException("Unreadable reply", e);
		}
	}

	/** A data call: network errors stay as they are, so the screens can tell them apart. */
	protected QuickReaderJDOM getData(String strApi, String strParam) throws IOException, CLAPIException {
		// The address is APIBASE + strApi + "?" + common parameters, with "&" and strParam added
		// only when strParam is non-empty; for example ("showgrouplist.api", "") gives APIBASE +
		// "showgrouplist.api?" + the common parameters.
		String strUrl = APIBASE + strApi + "?" + getCommonParameter() + (strParam.length() > 0 ? "&" + strParam : "");
		return parse(httpCall(strUrl, null));
	}

	/** A transaction call; the reply must carry code 0. */
	protected QuickReaderJDOM txCall(String strDomain, String strOp, Param param) throws CLAPIException {
		String strXml;
		try {
			// The operation follows a slash: login becomes TXBASE + "/login", later operations the
			// session domain + "/" + op, with the Param text as the POST body.
			strXml = httpCall(strDomain + "/" + strOp, param.toString());
		} catch (IOException ioe) {
			// Unlike data calls, network failures are folded in here, so transaction callers only
			// need to catch CLAPIException.
			throw new CLServerErrorException(ioe.toString(), ioe);
		}
		QuickReaderJDOM qr = parse(strXml);
		String strCode = qr.getTagText("code");
		// A reply without a code tag counts as a server error even if the rest looks valid.
		if (strCode == null)
			throw new CLServerErrorException("No result code", null);
		// A code that is not a number maps to -999 and so also fails; for example "x" raises
		// CLAPIException(-999, message).
		int intCode = string2int(strCode, -999);
		if (intCode != 0)
			throw new CLAPIException(intCode, qr.getTagText("message"));
		return qr;
	}

	/** Form parameters; a list is sent as a repeated key, in order. */
	protected static class Param {
		/**
		 * Holds the encoded form "k=v&k=v"; the first add writes no leading "&".
		 */
		private StringBuilder sb = new StringBuilder();

		Param add(String strKey, Object value) {
			// A null value adds nothing at all, so an optional argument left null is absent from
			// the form rather than sent empty.
			if (value == null)
				return this;
			if (sb.length() > 0)
				sb.append('&');
			try {
				// String.valueOf gives Java's own text for numbers, e.g. 85.0 becomes "85.0", and
				// URL encoding turns a space into "+" and "@" into "%40".
				sb.append(strKey).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// Every Java platform supports UTF-8, so this only satisfies the checked
				// exception.
				throw new RuntimeException(e);
			}
			return this;
		}

		Param addAll(String strKey, List<?> values) {
			if (values != null)
				for (Object value : values)
					add(strKey, value == null ? "" : value);
			return this;
		}

		@Override
		public String toString() {
			return sb.toString();
		}
	}

	protected Param session(String strKey, String strDeviceId) {
		// Every transaction call after login starts with the session key and device id; operation
		// parameters chain onto the returned Param.
		return new Param().add("key", strKey).add("dev", strDeviceId);
	}

	private static double string2double(String strData) {
		// Unlike string2int there is no default argument: null, blank or non-numeric text reads as
		// 0, so a missing price or charge shows as 0.0.
		try {
			return Double.parseDouble(strData.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static List<_AbstractSubData> items(_AbstractSubData sd, String strList, String strItem) {
		List<_AbstractSubData> list = sd.getItems(strList, strItem);
		// A missing list element yields an empty list, so the reading loops simply run zero times.
		return list != null ? list : new ArrayList<_AbstractSubData>();
	}

	/*
	 * Data
	 */

	/**
	 * Master info. With earlier data, the reply is folded into it (same ids replace, DELETE
	 * removes) and the same object is returned.
	 */
	public MiscellaneousBean getMiscellaneous(MiscellaneousBean prev) throws IOException, CLAPIException, ParseException {
		Param p = new Param();
		// Only earlier data with a retrieval date asks for changes, with that date sent in the
		// compact parameter form; otherwise the full master info is requested.
		if (prev != null && prev.dtRetrievalDate != null)
			p.add("lastupdate", parameterSdf.format(prev.dtRetrievalDate));
		QuickReaderJDOM qr = getData("masterinfo.api", p.toString());
		// Checked before any bean is built or touched, so a reply without RESPONSETIME leaves prev
		// unchanged.
		if (qr.getAttribute("RESPONSETIME") == null)
			throw new CLServerErrorException("No RESPONSETIME in master info", null);
		if (prev == null)
			return new MiscellaneousBean(qr);
		// prev is changed in place, so every holder of that object sees the merged data.
		prev.update(qr);
		return prev;
	}

	/** Every show group, with the list's version. */
	public ShowGroupList getCachedShowGroupList() throws IOException, CLAPIException, ParseException {
		return readShowGroupList(getData("showgrouplist.api", ""));
	}

	/** The changes since full's version, merged into a new list. */
	public ShowGroupList getCachedShowGroupList(ShowGroupList full) throws IOException, CLAPIException, ParseException {
		// full must not be null; if its version is null, Param drops the parameter and the request
		// is the same as the plain call, whose result is still merged.
		ShowGroupList delta = readShowGroupList(getData("showgrouplist.api", new Param().add("version", full.strVersionNo).toString()));
		ShowGroupList result = ShowGroupList.merge(full, delta);
		// The merged list takes the delta's version so the next call asks for changes since this
		// one; a delta without VERSION leaves it null.
		result.strVersionNo = delta.strVersionNo;
		return result;
	}

	/** Show groups with a show between dtFrom and dtTo (either may be null). */
	public List<ShowGroupBean> getShowGroupList(String strCategoryId, String strSubCategoryId, String strVenueId,
			String strKeyword, Date dtFrom, Date dtTo) throws IOException, CLAPIException, ParseException {
		// Param drops null filters, so each omitted argument leaves that criterion off the query
		// entirely.
		Param p = new Param().add("categoryid", strCategoryId).add("subcategoryid", strSubCategoryId)
				.add("venueid", strVenueId).add("keyword", strKeyword);
		if (dtFrom != null)
			p.add("from", parameterSdf.format(dtFrom));
		if (dtTo != null)
			p.add("to", parameterSdf.format(dtTo));
		return readShowGroupList(getData("showgrouplist.api", p.toString()));
	}

	protected ShowGroupList readShowGroupList(QuickReaderJDOM qr) throws ParseException {
		ShowGroupList list = new ShowGroupList();
		// Null when the reply has no VERSION attribute.
		list.strVersionNo = qr.getAttribute("VERSION");
		for (_AbstractSubData sd : items(qr, "SHOW_GROUP_LIST", "SHOW_GROUP"))
			list.add(new ShowGroupBean(sd));
		return list;
	}

	/** Shows of a show group and/or venue (null = any), showing between dtFrom and dtTo (null = open). */
	public List<ShowBean> getShowList(String strShowGroupId, String strShowId, String strCategoryId,
			String strSubCategoryId, String strVenueId, Date dtFrom, Date dtTo)
			throws IOException, CLAPIException, ParseException {
		Param p = new Param().add("showgroupid", strShowGroupId).add("showid", strShowId)
				.add("categoryid", strCategoryId).add("subcategoryid", strSubCategoryId).add("venueid", strVenueId);
		if (dtFrom != null)
			p.add("from", parameterSdf.format(dtFrom));
		if (dtTo != null)
			p.add("to", parameterSdf.format(dtTo));
		// The same null-dropping applies here: a null show group id with a venue id asks for that
		// venue's shows of any group.
		QuickReaderJDOM qr = getData("showlist.api", p.toString());
		List<ShowBean> list = new ArrayList<ShowBean>();
		for (_AbstractSubData sd : items(qr, "SHOW_LIST", "SHOW"))
			list.add(new ShowBean(sd));
		return list;
	}

	/** Ticket prices of one show, the dearest first. */
	public List<TicketPriceBean> getTicketPriceList(String strShowGroupId, String strShowId)
			throws IOException, CLAPIException, ParseException {
		Param p = new Param().add("showgroupid", strShowGroupId).add("showid", strShowId);
		QuickReaderJDOM qr = getData("ticketpricelist.api", p.toString());
		List<TicketPriceBean> list = new ArrayList<TicketPriceBean>();
		for (_AbstractSubData sd : items(qr, "TIXPRICE_LIST", "TIXPRICE"))
			list.add(new TicketPriceBean(sd));
		return list;
	}

	/*
	 * Transactions
	 */

	public static class LoginResponse {
		public String strServiceUniqueKey;
		/** Host and path of the transaction service, without scheme. */
		public String strServiceName;
		/** MEMBER or NONMEMBER */
		public String strASCRoleID;
	}

	public static class SpecialOfferBean {
		public String strOfferId;
		public String strName_eng, strName_tc, strName_sc;
	}

	public static class GetSpecialOfferRespond {
		public List<SpecialOfferBean> specialOfferBeanList = new ArrayList<SpecialOfferBean>();
	}

	public static class SetSpecialOfferRespond {
		public String strOfferId;
	}

	public static class GetPaymentURLResponse {
		public String strPaymentUrl;
	}

	public static class HoldSeatBean {
		public String strSeatId, strSeatSubId, strTicketTypeId, strDetail_Row, strDetail_Col;
	}

	public static class HoldSeatRespond {
		public List<HoldSeatBean> holdSeatList = new ArrayList<HoldSeatBean>();
	}

	public static class PrepareDiscountOfferSeatBean {
		public String strSeatId, strSubSeatId, strTicketTypeId;
		public Double ftPriceAmount;
	}

	public static class PrepareDiscountOfferSeatsBean {
		public String strShowId;
		public List<PrepareDiscountOfferSeatBean> SeatBeanList = new ArrayList<PrepareDiscountOfferSeatBean>();
	}

	/** A ticket type the show sells, with its price. */
	public static class TicketTypeId {
		public String strTicketTypeId;
		public double ftPriceAmount;
	}

	public static class PrepareDiscountOfferRespond {
		public List<PrepareDiscountOfferSeatsBean> prepareDiscountOfferSeatsBeanList = new ArrayList<PrepareDiscountOfferSeatsBean>();
		public List<TicketTypeId> ticketTypeIdList = new ArrayList<TicketTypeId>();
	}

	public static class ComputeChargesRespond {
		public int intNoOfTicket;
		public double ftTotalTicketCharge, ftDeliveryCharge, ftTotalTicketAmount;
		public String strMaskedCreditCard, strCardPoints;
	}

	public static class ConfirmPaymentRespond {
		public String strConfirmationNo, strMaskedCreditCard;
	}

	/** A member gives user and password; a non-member (null user) the first 6 card digits as strAuthCode. */
	public LoginResponse login(String strDeviceId, String strUsername, String strPassword, String strAuthCode)
			throws ExcryptException, CLAPIException {
		// For a non-member the null user and password are dropped, leaving dev and auth; for a
		// member a null auth is dropped the same way.
		Param p = new Param().add("dev", strDeviceId).add("user", strUsername).add("pwd", strPassword)
				.add("auth", strAuthCode);
		// Login is the only call with a fixed domain and no session key.
		QuickReaderJDOM qr = txCall(TXBASE, "login", p);
		LoginResponse resp = new LoginResponse();
		// Each tag is read as-is; a missing tag leaves its field null, and txCall has already made
		// sure the code was 0.
		resp.strServiceUniqueKey = qr.getTagText("key");
		resp.strServiceName = qr.getTagText("servicename");
		resp.strASCRoleID = qr.getTagText("role");
		return resp;
	}

	public void logout(String strKey, String strDeviceId, String strDomain) throws ExcryptException, CLAPIException {
		// The reply carries only the code, so txCall's check is the whole result.
		txCall(strDomain, "logout", session(strKey, strDeviceId));
	}

	public GetSpecialOfferRespond getSpecialOffer(String strKey, String strDeviceId, String strDomain, String strCountry)
			throws ExcryptException, CLAPIException, ParseException {
		QuickReaderJDOM qr = txCall(strDomain, "getspecialoffer", session(strKey, strDeviceId).add("country", strCountry));
		GetSpecialOfferRespond resp = new GetSpecialOfferRespond();
		// Each offer element under offers becomes one bean; a missing name tag leaves that
		// language's name null.
		for (_AbstractSubData sd : items(qr, "offers", "offer")) {
			SpecialOfferBean bean = new SpecialOfferBean();
			bean.strOfferId = sd.getTagText("id");
			bean.strName_eng = sd.getTagText("name_eng");
			bean.strName_tc = sd.getTagText("name_tc");
			bean.strName_sc = sd.getTagText("name_sc");
			resp.specialOfferBeanList.add(bean);
		}
		return resp;
	}

	public SetSpecialOfferRespond setSpecialOffer(String strKey, String strDeviceId, String strDomain, String strOfferId)
			throws ExcryptException, CLAPIException, ParseException {
		QuickReaderJDOM qr = txCall(strDomain, "setspecialoffer", session(strKey, strDeviceId).add("offerid", strOfferId));
		SetSpecialOfferRespond resp = new SetSpecialOfferRespond();
		resp.strOfferId = qr.getTagText("offerid");
		return resp;
	}

	public GetPaymentURLResponse getPaymentURL(String strKey, String strDeviceId, String strDomain)
			throws ExcryptException, CLAPIException, ParseException {
		QuickReaderJDOM qr = txCall(strDomain, "getpaymenturl", session(strKey, strDeviceId));
		GetPaymentURLResponse resp = new GetPaymentURLResponse();
		resp.strPaymentUrl = qr.getTagText("url");
		return resp;
	}

	public HoldSeatRespond holdSeat(String strKey, String strDeviceId, String strDomain, String strShowId,
			Date dtShowDateTime, String strCountry, List<String> seatIdList, List<String> ticketTypeIdList,
			List<Double> priceAmountList) throws ExcryptException, CLAPIException, ParseException {
		Param p = session(strKey, strDeviceId).add("showid", strShowId).add("country", strCountry);
		// The show date is optional and goes out in the compact yyyyMMddHHmmss form.
		if (dtShowDateTime != null)
			p.add("showdate", parameterSdf.format(dtShowDateTime));
		// The three lists go out as repeated keys, so seat i, ticket type i and price i belong
		// together only if the caller keeps the lists parallel.
		p.addAll("seat", seatIdList).addAll("tickettype", ticketTypeIdList).addAll("price", priceAmountList);
		QuickReaderJDOM qr = txCall(strDomain, "holdseat", p);
		HoldSeatRespond resp = new HoldSeatRespond();
		// Each held seat comes back with its sub-id, ticket type, row and column; the sub-ids are
		// what changeTicketType and release calls send back.
		for (_AbstractSubData sd : items(qr, "seats", "seat")) {
			HoldSeatBean bean = new HoldSeatBean();
			bean.strSeatId = sd.getTagText("id");
			bean.strSeatSubId = sd.getTagText("subid");
			bean.strTicketTypeId = sd.getTagText("tickettype");
			bean.strDetail_Row = sd.getTagText("row");
			bean.strDetail_Col = sd.getTagText("col");
			resp.holdSeatList.add(bean);
		}
		return resp;
	}

	public void changeTicketType(String strKey, String strDeviceId, String strDomain, String strShowId,
			List<String> seatIdList, List<String> seatSubIdList, List<String> oldTicketTypeIdList,
			List<Double> oldPriceAmountList, List<String> newTicketTypeIdList, List<Double> newPriceAmountList)
			throws ExcryptException, CLAPIException, ParseException {
		// Six parallel lists with one entry per seat; a null element is sent as an empty value so
		// positions still line up.
		Param p = session(strKey, strDeviceId).add("showid", strShowId).addAll("seat", seatIdList)
				.addAll("subid", seatSubIdList).addAll("oldtickettype", oldTicketTypeIdList)
				.addAll("oldprice", oldPriceAmountList).addAll("tickettype", newTicketTypeIdList)
				.addAll("price", newPriceAmountList);
		txCall(strDomain, "changetickettype", p);
	}

	public PrepareDiscountOfferRespond prepareDiscountOffer(String strKey, String strDeviceId, String strDomain,
			String strCountry, String strEMail, String strOfferId, String strPromotionCode)
			throws ExcryptException, CLAPIException, ParseException {
		Param p = session(strKey, strDeviceId).add("country", strCountry).add("email", strEMail)
				.add("offerid", strOfferId).add("promotion", strPromotionCode);
		QuickReaderJDOM qr = txCall(strDomain, "preparediscountoffer", p);
		PrepareDiscountOfferRespond resp = new PrepareDiscountOfferRespond();
		// Seats are nested per show: each show element holds its own seats list, read with the
		// same empty-list fallback.
		for (_AbstractSubData sdShow : items(qr, "shows", "show")) {
			PrepareDiscountOfferSeatsBean seats = new PrepareDiscountOfferSeatsBean();
			seats.strShowId = sdShow.getTagText("id");
			for (_AbstractSubData sd : items(sdShow, "seats", "seat")) {
				PrepareDiscountOfferSeatBean bean = new PrepareDiscountOfferSeatBean();
				bean.strSeatId = sd.getTagText("id");
				bean.strSubSeatId = sd.getTagText("subid");
				bean.strTicketTypeId = sd.getTagText("tickettype");
				// A missing or bad price becomes 0.0, never null, even though the field is a
				// Double.
				bean.ftPriceAmount = string2double(sd.getTagText("price"));
				seats.SeatBeanList.add(bean);
			}
			resp.prepareDiscountOfferSeatsBeanList.add(seats);
		}
		// Ticket types sit beside the shows in the reply, not inside them.
		for (_AbstractSubData sd : items(qr, "tickettypes", "tickettype")) {
			TicketTypeId tt = new TicketTypeId();
			tt.strTicketTypeId = sd.getTagText("id");
			tt.ftPriceAmount = string2double(sd.getTagText("price"));
			resp.ticketTypeIdList.add(tt);
		}
		return resp;
	}

	public ComputeChargesRespond computeCharges(String strKey, String strDeviceId, String strDomain,
			String strDeliveryMethodId, String strPriceZoneId) throws ExcryptException, CLAPIException, ParseException {
		Param p = session(strKey, strDeviceId).add("deliverymethod", strDeliveryMethodId).add("pricezone", strPriceZoneId);
		QuickReaderJDOM qr = txCall(strDomain, "computecharges", p);
		ComputeChargesRespond resp = new ComputeChargesRespond();
		// A missing ticket count becomes 0 and missing amounts 0.0; the masked card and points
		// stay null when absent.
		resp.intNoOfTicket = string2int(qr.getTagText("tickets"), 0);
		resp.ftTotalTicketCharge = string2double(qr.getTagText("ticketcharge"));
		resp.ftDeliveryCharge = string2double(qr.getTagText("deliverycharge"));
		resp.ftTotalTicketAmount = string2double(qr.getTagText("total"));
		resp.strMaskedCreditCard = qr.getTagText("maskedcard");
		resp.strCardPoints = qr.getTagText("points");
		return resp;
	}

	/** The maps are keyed by show id; the lists in them run parallel to the show's seat list. */
	public ConfirmPaymentRespond confirmPayment(String strKey, String strDeviceId, String strDomain, int intNoOfTicket,
			double ftTotal, double ftTicketCharge, double ftDeliveryCharge, List<String> showIdList,
			Map<String, List<String>> mpSeatIdList, Map<String, List<String>> mpSeatSubIdList,
			Map<String, List<String>> mpTicketTypeIdList, Map<String, List<Double>> mpPriceAmountList)
			throws ExcryptException, CLAPIException {
		// Numbers go out through String.valueOf, e.g. a total of 120.5 as "120.5" and 2 tickets as
		// "2".
		Param p = session(strKey, strDeviceId).add("tickets", intNoOfTicket).add("total", ftTotal)
				.add("ticketcharge", ftTicketCharge).add("deliverycharge", ftDeliveryCharge);
		// All seat tuples come first, then one price run per show in showIdList order; showIdList
		// must not be null, and a show absent from mpPriceAmountList sends no prices.
		addSeats(p, showIdList, mpSeatIdList, mpSeatSubIdList, mpTicketTypeIdList);
		for (String strShowId : showIdList)
			p.addAll("price", mpPriceAmountList.get(strShowId));
		QuickReaderJDOM qr = txCall(strDomain, "confirmpayment", p);
		ConfirmPaymentRespond resp = new ConfirmPaymentRespond();
		resp.strConfirmationNo = qr.getTagText("confirmationno");
		resp.strMaskedCreditCard = qr.getTagText("maskedcard");
		return resp;
	}

	public void releaseSeat(String strKey, String strDeviceId, String strDomain, List<String> showIdList,
			Map<String, List<String>> mpSeatIdList, Map<String, List<String>> mpSeatSubIdList,
			Map<String, List<String>> mpTicketTypeIdList) throws ExcryptException, CLAPIException {
		Param p = session(strKey, strDeviceId);
		// The same seat tuples as confirmPayment, without prices.
		addSeats(p, showIdList, mpSeatIdList, mpSeatSubIdList, mpTicketTypeIdList);
		txCall(strDomain, "releaseseat", p);
	}

	/** Flattens per-show lists into parallel repeated keys: show, seat, subid, tickettype. */
	private static void addSeats(Param p, List<String> showIdList, Map<String, List<String>> mpSeatIdList,
			Map<String, List<String>> mpSeatSubIdList, Map<String, List<String>> mpTicketTypeIdList) {
		for (String strShowId : showIdList) {
			List<String> seats = mpSeatIdList.get(strShowId);
			// A show with no seat list is skipped; mpSeatIdList itself must not be null, while the
			// sub-id and ticket type maps may be.
			if (seats == null)
				continue;
			List<String> subs = mpSeatSubIdList != null ? mpSeatSubIdList.get(strShowId) : null;
			List<String> types = mpTicketTypeIdList != null ? mpTicketTypeIdList.get(strShowId) : null;
			for (int i = 0; i < seats.size(); i++) {
				p.add("show", strShowId).add("seat", seats.get(i));
				// Sub-ids and ticket types are padded with empty values: show S1 with seats [A, B]
				// and sub-ids [x] gives
				// show=S1&seat=A&subid=x&tickettype=&show=S1&seat=B&subid=&tickettype=.
				p.add("subid", subs != null && i < subs.size() && subs.get(i) != null ? subs.get(i) : "");
				p.add("tickettype", types != null && i < types.size() && types.get(i) != null ? types.get(i) : "");
			}
		}
	}
}
