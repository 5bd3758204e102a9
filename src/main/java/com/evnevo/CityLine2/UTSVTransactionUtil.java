/*
 * Keeps one logged-in ticketing session's basket in memory and mirrors each change to the server
 * through CLAPIUtil2, passing the service key, device id and API domain from login on every call.
 * Seats enter the basket in one of three ways: holdSeat, getBestSeat, or getTempBestSeat followed
 * by confirmTempTransactionSeatBeanList. Each of these records a TransactionSeatBean per seat
 * under a show id and price zone key. getBasket rebuilds those maps from the server, and the
 * release methods refresh through it. computeCharges checks the local seat count and stores the
 * charges that confirmTransaction later sends with every recorded seat.
 */
package com.evnevo.CityLine2;

import android.util.Log;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.ShowBean;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-session state: an instance exists only once the constructor's login call has returned, and
 * logoutAndLoginAgain hands back a fresh instance rather than reusing this one.
 */
public class UTSVTransactionUtil {

	/**
	 * Defaults sent to the server: DEFTRANSACTIONTYPE goes to confirmPayment, DEFDELIVERYMETHOD
	 * and DEFCOUNTRY go to the computeCharges forms that take no such argument, and the delivery,
	 * payment and country defaults also seed the matching fields below.
	 */
	public static final String DEFTRANSACTIONTYPE = "REG";
	public static final String DEFPAYMETHOD = "1";
	public static final String DEFCOUNTRY = "145";
	public static final String DEFDELIVERYMETHOD = "101";
	public static final String DEFPRICEZONE = "1";

	final long EVENTTICKETINGTIMEOUT = 30000;
	SimpleDateFormat TICKETINGTIMERSDF = new SimpleDateFormat("mm:ss");

	/**
	 * Gates the Log.d calls in this class; holdSeat checks _AbstractResourceTaker.ISDEBUG instead.
	 */
	private boolean ISDEBUG = true;

	/**
	 * Set true when the constructor's login call returns, and set false again only when logout's
	 * server call returns; addSeat, addSeats, holdSeat, getBestSeat, changeTicketType and
	 * getLoginDateTime check it.
	 */
	protected boolean bnLogin = false;
	/**
	 * True when the session was opened with a null username; two of the computeCharges forms pass
	 * its negation to the server.
	 */
	protected boolean bnNonMemberLogin = false;
	protected CLAPIUtil2 clUtil = null;

	protected String strServiceUniqueKey;
    protected String strServiceName;
    protected String strASCRoleID;

    protected String strUniqueDeviceId;
    /**
     * Built in the constructor from the login response's service name, not from a caller argument,
     * and sent on every later server call.
     */
    protected String strAPIDomain;
    protected String strUsername;
    protected String strPassword;
    protected String strAuthCode;

    protected String strRegionId;
    protected String strEMail;
    protected String strFirstName;
    protected String strLastName;
    protected String strPhone;
    protected String strAddress1;
    protected String strAddress2;
    protected String strAddress3;
    protected String strDistrict;

    /**
     * Start at the defaults and are overwritten by setDeliveryMethod, setPaymentMethod and the
     * two-argument computeCharges.
     */
    protected String strDeliveryMethod = DEFDELIVERYMETHOD;
    protected String strPaymentMethod = DEFPAYMETHOD;
    protected String strCountryId = DEFCOUNTRY;
    protected String strCity;
    protected String strPostalCode;
    protected String strCreditCard;
    protected String strMaskedCreditCard;
    protected String strExpiry;
    private boolean bnCompleted = false;


    /**
     * Show ids in first-added order. getShowBeanList, the charge checks, confirmTransaction,
     * releaseAllSeats and the basket totals walk this list, so a show missing here is skipped by
     * all of them even if its seats are in the maps below.
     */
    private List<String> showIdList = new ArrayList<String>();
    /**
     * Result list of getShowBeanList, cleared and refilled on every call.
     */
    private List<ShowBean> showDataList = new ArrayList<ShowBean>();
    /**
     * Show bean per id; getBasket does not rebuild this map, so beans added earlier survive a
     * basket refresh.
     */
    private Map<String, ShowBean> showBeanById = new HashMap<String, ShowBean>();
    private Map<String, List<String>> showPriceZoneList = new HashMap<String, List<String>>();				// Show ID -> List Of PriceZone
    private Map<String, List<String>> showSeatTicketTypeIdList = new HashMap<String, List<String>>();			// Show ID -> List Of Seat Ticket Type ID
    private Map<String, Boolean> showIsHoldSeat = new HashMap<String, Boolean>();							// Show ID -> Seat hold?
    /**
     * Keys are showId + "_" + priceZone, and each value holds entries of the form seatId + "_" +
     * seatSubId; for show S1, zone 2 and seat 10 with sub id 3, the entry "10_3" sits under
     * "S1_2".
     */
    private Map<String, List<String>> showIdPriceZoneSeatIdSeatSubIdList = new HashMap<String, List<String>>();	// Show ID_PriceZone ID -> List of SeatID_SeatSubID

    /**
     * Keyed by the same showId + "_" + priceZone key, not by show id alone. The inner map goes
     * from seatId + "_" + seatSubId to that seat's bean, and changeTicketType, releaseSeats and
     * confirmTransaction read ticket types and prices from it.
     */
    private Map<String, Map<String, TransactionSeatBean>> mpTransactionSeatBeanByShowId = new HashMap<String, Map<String, TransactionSeatBean>>();
    private List<CLAPIUtil2.TicketTypeId> ticketTypeIdList = new ArrayList<CLAPIUtil2.TicketTypeId>();
    private Map<String, List<TransactionSeatBean>> mpShowIdPriceZoneTransactionSeatBeanList = new HashMap<String, List<TransactionSeatBean>>();
    /**
     * Best-seat suggestions from getTempBestSeat that are not yet part of the basket, keyed by
     * showId + "_" + priceZone.
     */
    private Map<String, List<TransactionSeatBean>> mpTempTransactionSeatBeanList = new HashMap<String, List<TransactionSeatBean>>();
    /**
     * Seat lists last released by releaseShowTempBestSeats, kept so
     * confirmTempTransactionSeatBeanList can reuse their ticket types and prices when no current
     * suggestion exists for the key.
     */
    private Map<String, List<TransactionSeatBean>> mpTempTransactionSeatBeanList2 = new HashMap<String, List<TransactionSeatBean>>();

    /**
     * Results of the last computeCharges, setDeliveryMethod or confirmTransaction call. They stay
     * null or 0.0 until then, and confirmTransaction sends the charge values as they stand.
     */
    private String strConfirmationNo = null;
    private double ftTicketTotalAmount = 0.0;
    private double ftTotalCharge = 0.0;
    private double ftTicketCharge = 0.0;
    private double ftDeliveryCharge = 0.0;

    /**
     * Local time at which the constructor finished logging in.
     */
    protected GregorianCalendar gcLoginDateTime;


	/**
	 * Logs in first, so a failed login throws out of the constructor and no session object exists;
	 * only after that call returns are the login flag, member flag and server-given keys set.
	 */
	protected UTSVTransactionUtil(CLAPIUtil2 clUtil, String strUniqueDeviceId, String strUsername, String strPassword, String strAuthCode)
			throws ExcryptException, CLAPI2Exception
	{
		this.clUtil = clUtil;
		this.strUniqueDeviceId = strUniqueDeviceId;
		this.strUsername = strUsername;
		this.strPassword = strPassword;
		this.strAuthCode = strAuthCode;

		CLAPIUtil2.LoginResponse resp = clUtil.login(strUniqueDeviceId, strUsername, strPassword, strAuthCode);
		this.bnLogin = true;

		// A null username marks a non-member login; any other value marks a member.
		if (strUsername != null)
		{
			this.bnNonMemberLogin = false;
		}
		else
		{
			this.bnNonMemberLogin = true;
		}

		this.strServiceUniqueKey = resp.strServiceUniqueKey;
		this.strServiceName = resp.strServiceName;
		this.strASCRoleID = resp.strASCRoleID;

        this.strAPIDomain = strServiceName;
        if (!this.strAPIDomain.startsWith("https://"))
        {
        	this.strAPIDomain = "https://" + strAPIDomain;
        }

        this.gcLoginDateTime = new GregorianCalendar();
	}

	public Boolean isNonMemberLogin()
	{
		return bnNonMemberLogin;
	}

	/**
	 * Throws instead of returning the time once bnLogin is false, so after a logout call that
	 * returned, the stored time can no longer be read.
	 */
	public GregorianCalendar getLoginDateTime()
		throws IllegalStateException
	{
		if (!bnLogin)
		{
			throw new IllegalStateException("not logined");
		}

		return gcLoginDateTime;
	}

	/**
	 * Registers a show bean under its id; adding the same id again replaces the bean but keeps the
	 * id's original position in showIdList.
	 */
	public void addShow(ShowBean showData)
	{
		String strId = showData.strId;
		showBeanById.put(strId, showData);
		if (!showIdList.contains(strId))
		{
			showIdList.add(strId);
		}
	}

	/**
	 * Appends a price zone to the show's list, creating the list on first use and ignoring a zone
	 * already present, so zones stay in first-added order.
	 */
	public void addPriceZone(String strShowId, String strPriceZone)
	{
		List<String> list = null;
		if (showPriceZoneList.get(strShowId) != null)
		{
			list = showPriceZoneList.get(strShowId);
		}
		else
		{
			list = new ArrayList<String>();
		}
		if (!list.contains(strPriceZone))
		{
			list.add(strPriceZone);
		}
		showPriceZoneList.put(strShowId, list);
	}

	// Hold state is not tracked; seats are always reported as not held
	public boolean isHoldSeat(String strShowId)
	{
		if (showIsHoldSeat.get(strShowId) != null)
		{
		}
		return false;
	}

	/**
	 * Records one seat key under showId + "_" + priceZone and does not add a key that is already
	 * present. It throws IllegalStateException once the session is logged out, which also stops
	 * callers such as holdSeat, getBestSeat and getBasket partway through their loops.
	 */
	public void addSeat(String strShowId, String strPriceZone, String strSeatIdSeatSubId)
			throws IllegalStateException
	{
		if (isHoldSeat(strShowId))
		{
			throw new IllegalStateException("Cannot change seat after hold seat");
		}
		if (!bnLogin)
		{
			throw new IllegalStateException("Cannot change seat after logout");
		}

		if (showIdPriceZoneSeatIdSeatSubIdList.get(strShowId + "_" + strPriceZone) != null)
		{
			List<String> seatIdList = showIdPriceZoneSeatIdSeatSubIdList.get(strShowId + "_" + strPriceZone);
			if (!seatIdList.contains(strSeatIdSeatSubId))
			{
				seatIdList.add(strSeatIdSeatSubId);
			}
			showIdPriceZoneSeatIdSeatSubIdList.put(strShowId + "_" + strPriceZone, seatIdList);
		}
		else {
			List<String> seatIdList = new ArrayList<String>();
			seatIdList.add(strSeatIdSeatSubId);
			showIdPriceZoneSeatIdSeatSubIdList.put(strShowId + "_" + strPriceZone, seatIdList);
		}
	}

	/**
	 * Bulk form of addSeat with the same checks; entries already stored under the key are skipped
	 * one by one.
	 */
	public void addSeats(String strShowId, String strPriceZone, List<String> seatIdListTemp)
			throws IllegalStateException
	{
		if (isHoldSeat(strShowId))
		{
			throw new IllegalStateException("Cannot change seat after hold seat");
		}
		if (!bnLogin)
		{
			throw new IllegalStateException("Cannot change seat after logout");
		}

		if (showIdPriceZoneSeatIdSeatSubIdList.get(strShowId + "_" + strPriceZone) != null)
		{
			List<String> seatIdList = showIdPriceZoneSeatIdSeatSubIdList.get(strShowId + "_" + strPriceZone);

			for (String strSeatId : seatIdListTemp)
			{
				if (!seatIdList.contains(strSeatId))
				{
					seatIdList.add(strSeatId);
				}
			}

			showIdPriceZoneSeatIdSeatSubIdList.put(strShowId + "_" + strPriceZone, seatIdList);
		}
		else {
			// The first list for a key is a new list filled with every given entry, so the
			// caller's list is not shared; no contains check runs here, so duplicates within the
			// input are kept.
			List<String> seatIdList = new ArrayList<String>();
			seatIdList.addAll(seatIdListTemp);
			showIdPriceZoneSeatIdSeatSubIdList.put(strShowId + "_" + strPriceZone, seatIdList);
		}
	}

	/**
	 * Returns the live list, so callers that change it change the session's show order. getBasket
	 * and releaseSeats replace the list object, which leaves earlier references pointing at the
	 * old one.
	 */
	public List<String> getShowIdList()
	{
		return showIdList;
	}

	/**
	 * Rebuilds the shared showDataList in showIdList order and skips ids with no stored bean, as
	 * happens for shows that reached showIdList only through getBasket. A list returned earlier is
	 * refilled by the next call.
	 */
	public List<ShowBean> getShowBeanList()
	{
		showDataList.clear();
		for (String strId : showIdList)
		{
			if (showBeanById.get(strId) != null)
			{
				showDataList.add(showBeanById.get(strId));
			}
		}
		return showDataList;
	}

	/**
	 * Returns the live zone list, or null for a show with no recorded zones.
	 */
	public List<String> getShowPriceZoneList(String strShowId)
	{
		return showPriceZoneList.get(strShowId);
	}

	/**
	 * Returns the live seat-key list, or null when the key has none.
	 */
	public List<String> getSeatIdSeatSubIdList(String strShowId, String strPriceZone)
	{
		return showIdPriceZoneSeatIdSeatSubIdList.get(strShowId + "_" + strPriceZone);
	}

	public Map<String, TransactionSeatBean> getShowPriceZoneTransactionSeatBeanMap(String strShowId, String strPriceZone)
	{
		return mpTransactionSeatBeanByShowId.get(strShowId + "_" + strPriceZone);
	}

	/**
	 * Null when either the zone's bean map or the seat key is missing.
	 */
	public TransactionSeatBean getShowPriceZoneTransactionSeatBean(String strShowId, String strPriceZone, String strSeatIdSeatSubId)
	{
		return mpTransactionSeatBeanByShowId.get(strShowId + "_" + strPriceZone) != null ? mpTransactionSeatBeanByShowId.get(strShowId + "_" + strPriceZone).get(strSeatIdSeatSubId) : null;
	}

	/**
	 * Collects beans in zone order, then in seat-key order, skipping keys without a bean; it
	 * returns a new list, which is empty when the show has no zones.
	 */
	public List<TransactionSeatBean> getShowTransactionSeatBean(String strShowId)
	{
		List<TransactionSeatBean> transactionSeatBeanList = new ArrayList<TransactionSeatBean>();

		List<String> priceZoneList = showPriceZoneList.get(strShowId);
		if (priceZoneList != null)
		{
			for (String priceZone : priceZoneList) {
				List<String> seatIdSeatSubIdList = getSeatIdSeatSubIdList(strShowId, priceZone);
				if (seatIdSeatSubIdList != null)
				{
					for (String strSeatIdSeatSubId : seatIdSeatSubIdList) {
						TransactionSeatBean tsb = getShowPriceZoneTransactionSeatBean(strShowId, priceZone, strSeatIdSeatSubId);
						if (tsb != null)
						{
							transactionSeatBeanList.add(tsb);
						}
					}
				}
			}
		}

		return transactionSeatBeanList;
	}

	/**
	 * Set by confirmTransaction from the server's reply; null before that.
	 */
	public String getConfirmationId()
	{
		return strConfirmationNo;
	}

	public double getTicketCharge()
	{
		return ftTicketCharge;
	}

	public double getDeliveryCharge()
	{
		return ftDeliveryCharge;
	}

	public double getTotalCharge()
	{
		return ftTotalCharge;
	}

	public String getMaskedCreditCard()
	{
		return strMaskedCreditCard;
	}

	/**
	 * Holds the listed seats on the server, records each seat returned, then switches them to the
	 * requested ticket types. The seat, ticket type and price lists must have equal length, and
	 * ticketTypeIdList must not be empty because the hold uses its first entry; blockIdList goes
	 * to the server unchanged.
	 */
	public void holdSeat(String strEMail, String strShowId, String strPriceZone,
			List<String> seatIdList, List<String> ticketTypeIdList, List<Double> priceAmountList, List<String> blockIdList)
			throws IllegalStateException, ExcryptException, CLAPI2Exception, ParseException
	{
		if (!bnLogin)
		{
			throw new IllegalStateException("Cannot hold seat after logout");
		}
		else if (showBeanById.get(strShowId) == null)
		{
			throw new IllegalStateException("Please addShow before hold seat");
		}
		else if ((seatIdList.size() != ticketTypeIdList.size()) || (seatIdList.size() != priceAmountList.size()))
		{
			throw new CLAPI2Exception(0, "Number of seat do not match");
		}

		// Stored even when null, as confirmTempTransactionSeatBeanList passes null here.
		this.strEMail = strEMail;

		String showIdPriceZoneKey = strShowId+"_"+strPriceZone;

		ShowBean showData = showBeanById.get(strShowId);

		List<String> tempTicketTypeIdList = new ArrayList<String>();
		List<Double> tempPriceAmountList = new ArrayList<Double>();

		// Hold every seat with the first ticket type; the requested types are applied by changeTicketType below
		for (String s : ticketTypeIdList)
		{
			tempTicketTypeIdList.add(ticketTypeIdList.get(0));
			tempPriceAmountList.add(priceAmountList.get(0));
		}

		// The hold request sends the first ticket type and first price for every seat; with seats
		// [A, B], types [T1, T2] and prices [100, 50], it asks for A and B both as T1 at 100.
		CLAPIUtil2.HoldSeatRespond holdResult = clUtil.holdSeat(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain,
				strShowId, showData.dtShowDateTime, strPriceZone, seatIdList, tempTicketTypeIdList, tempPriceAmountList, blockIdList);

		Map<String, TransactionSeatBean> mpTransactionBean = null;
		if (mpTransactionSeatBeanByShowId.get(showIdPriceZoneKey) != null)
		{
			mpTransactionBean = mpTransactionSeatBeanByShowId.get(showIdPriceZoneKey);
		}
		else
		{
			mpTransactionBean = new HashMap<String, TransactionSeatBean>();
		}
		List<CLAPIUtil2.HoldSeatBean> holdSeatList = holdResult.holdSeatList;
		List<String> seatIdSeatSubIdList = new ArrayList<String>();
		// Seats are matched to the server's hold beans by seat id. A requested seat with no
		// matching bean is left out, and an id matched by several beans yields several entries,
		// each with its own sub id.
		for (String seatid : seatIdList)
		{
			for (CLAPIUtil2.HoldSeatBean hsb : holdSeatList)
			{
				if (seatid.equals(hsb.strSeatId))
				{
					seatIdSeatSubIdList.add(seatid + "_" + hsb.strSeatSubId);

					TransactionSeatBean transactionSeatBean = new TransactionSeatBean();
					transactionSeatBean.strSeatId = hsb.strSeatId;
					transactionSeatBean.strSeatTicketType = hsb.strTicketTypeId;
					transactionSeatBean.strSeatSubId = hsb.strSeatSubId;
					// The price is looked up through the seat's position in seatIdList. Every temp
					// price is the first one, so the bean starts at that price until
					// changeTicketType below replaces it.
					transactionSeatBean.ftSeatPriceAmount = tempPriceAmountList.get(seatIdList.indexOf(hsb.strSeatId));
					transactionSeatBean.strSeatName = hsb.strDetail_Gate+hsb.strDetail_Section+hsb.strDetail_Row+hsb.strDetail_Col;
					transactionSeatBean.strSeatCol = hsb.strDetail_Col;
					transactionSeatBean.strSeatRow = hsb.strDetail_Row;
					transactionSeatBean.strSeatHouse = hsb.strDetail_House;
					transactionSeatBean.strHouseId = hsb.strDetail_HouseId;
					transactionSeatBean.strSeatGate = hsb.strDetail_Gate;
					transactionSeatBean.strSeatSection = hsb.strDetail_Section;
					transactionSeatBean.strDetail_Desc_ENG = hsb.strDetail_Desc_ENG;
					transactionSeatBean.strDetail_Desc_TC = hsb.strDetail_Desc_TC;
					transactionSeatBean.strDetail_Desc_SC = hsb.strDetail_Desc_SC;

					mpTransactionBean.put(hsb.strSeatId+"_"+hsb.strSeatSubId, transactionSeatBean);

					if (_AbstractResourceTaker.ISDEBUG)
					{
					Log.d(this.getClass().getName(), "strSeatId:" + hsb.strSeatId + ";strSeatSubId:"+ hsb.strSeatSubId + ";strTicketTypeId:" + hsb.strTicketTypeId+";strDetail_Row:" + hsb.strDetail_Row + ";strDetail_Col:" + hsb.strDetail_Col+";PriceAmount:"+String.valueOf(tempPriceAmountList.get(seatIdList.indexOf(hsb.strSeatId))));
					}
					// addSeat runs inside the loop, so the seat key is already in the basket
					// before the bean map is stored after the loop.
					addSeat(strShowId, strPriceZone, hsb.strSeatId+"_"+hsb.strSeatSubId);
				}
			}
		}

		// Stored before changeTicketType, which reads the beans back from this map by seat key.
		mpTransactionSeatBeanByShowId.put(showIdPriceZoneKey, mpTransactionBean);

		// Passes the keys built above in seat order, so each key lines up with the caller's type
		// and price at the same index: continuing the example, A stays T1 at 100 and B goes from
		// T1 at 100 to T2 at 50. If the number of matched seats differs from the number requested,
		// the list sizes differ and changeTicketType throws CLAPI2Exception after the hold.
		changeTicketType(strShowId, strPriceZone, seatIdSeatSubIdList, ticketTypeIdList, priceAmountList);
	}

	/**
	 * Asks the server for suggested best seats and returns them as beans, without adding the show,
	 * zone or seats to the basket and without a login or hold check. Both temp maps are reset
	 * first, so afterwards only this latest suggestion is stored, under showId + "_" + priceZone.
	 */
	public List<TransactionSeatBean> getTempBestSeat(String strEMail, ShowBean showData, String strBlockId, String strPriceZone,
			boolean bnAdjacent, List<String> specialRequestList, List<String> ticketTypeIdList, List<Double> priceAmountList, List<Integer> quantityList)
			throws IllegalStateException, ExcryptException, CLAPI2Exception, ParseException
	{
		mpTempTransactionSeatBeanList = new HashMap<String, List<TransactionSeatBean>>();
		mpTempTransactionSeatBeanList2 = new HashMap<String, List<TransactionSeatBean>>();
		String strShowId = showData.strId;
		String showIdPriceZoneKey = strShowId+"_"+strPriceZone;

		this.strEMail = strEMail;

		// The type, price and quantity lists go to the server unchanged; the server picks the
		// seats and the ticket type of each.
		CLAPIUtil2.BestSeatRespond bestSeatResult = clUtil.getBestSeatRespond(
				strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, showData.strId, showData.dtShowDateTime, strPriceZone, strBlockId, bnAdjacent, specialRequestList
    		,ticketTypeIdList, priceAmountList, quantityList);

		List<CLAPIUtil2.BestSeatBean> bestSeatList = bestSeatResult.bestSeatList;
		List<TransactionSeatBean> transactionSeatBeanList = new ArrayList<TransactionSeatBean>();
		for (CLAPIUtil2.BestSeatBean bsb : bestSeatList)
		{
			String strSeatId = bsb.strSeatId;
			String strSeatSubId = bsb.strSeatSubId;
			String strSeatName = bsb.strDetail_Gate+bsb.strDetail_Section+bsb.strDetail_Row+bsb.strDetail_Col;
			String strRow = bsb.strDetail_Row;
			String strCol = bsb.strDetail_Col;
			String strSeatTicketType = bsb.strTicketTypeId;
			String strSection = bsb.strDetail_Section;
			String strGate = bsb.strDetail_Gate;
			String strHouse = bsb.strDetail_House;
			String strHouseId = bsb.strDetail_HouseId;
			String strDetail_Desc_ENG = bsb.strDetail_Desc_ENG;
			String strDetail_Desc_TC = bsb.strDetail_Desc_TC;
			String strDetail_Desc_SC = bsb.strDetail_Desc_SC;
			double ftSeatPriceAmount = 0.0;
			// The bean's price is the price at the last position whose ticket type equals the
			// seat's. With types [T1, T2, T1] and prices [100, 50, 80], a T1 seat gets 80, and a
			// seat whose type is not listed keeps 0.0.
			for (int i=0;i<ticketTypeIdList.size();i++)
			{
				String selectTicketTypeId = ticketTypeIdList.get(i);
				if (selectTicketTypeId.equals(strSeatTicketType))
				{
					ftSeatPriceAmount = priceAmountList.get(i);
				}
			}

			TransactionSeatBean transactionSeatBean = new TransactionSeatBean();
			transactionSeatBean.strSeatId = strSeatId;
			transactionSeatBean.strSeatTicketType = strSeatTicketType;
			transactionSeatBean.strSeatSubId = strSeatSubId;
			transactionSeatBean.ftSeatPriceAmount = ftSeatPriceAmount;
			transactionSeatBean.strSeatName = strSeatName;
			transactionSeatBean.strSeatCol = strCol;
			transactionSeatBean.strSeatRow = strRow;
			transactionSeatBean.strSeatHouse = strHouse;
			transactionSeatBean.strHouseId = strHouseId;
			transactionSeatBean.strSeatGate = strGate;
			transactionSeatBean.strSeatSection = strSection;

			transactionSeatBean.strDetail_Desc_ENG = strDetail_Desc_ENG;
			transactionSeatBean.strDetail_Desc_TC = strDetail_Desc_TC;
			transactionSeatBean.strDetail_Desc_SC = strDetail_Desc_SC;

			transactionSeatBeanList.add(transactionSeatBean);
		}

		mpTempTransactionSeatBeanList.put(showIdPriceZoneKey, transactionSeatBeanList);

		return transactionSeatBeanList;
	}

	/**
	 * Returns null when no suggestion is stored for the key, including after
	 * confirmTempTransactionSeatBeanList or a release has cleared the map.
	 */
	public List<TransactionSeatBean> getTempTransactionSeatBeanList(String strShowId, String strPriceZone)
	{
		String showIdPriceZoneKey = strShowId+"_"+strPriceZone;
		return mpTempTransactionSeatBeanList.get(showIdPriceZoneKey);
	}

	/**
	 * Moves the user's final seat choice into the basket. Suggested seats still chosen are adopted
	 * as they are, suggested seats no longer chosen are released, and chosen seats that were not
	 * suggested are held anew. seatIdList must not be null, blockIdList may be null or shorter,
	 * and the default ticket type and price apply only to new seats that cannot inherit a released
	 * seat's type.
	 */
	public void confirmTempTransactionSeatBeanList(ShowBean showData, String strPriceZone, List<String> seatIdList,
			List<String> blockIdList, String strDefTicketTypeId, Double dbDefPriceAmount)
			throws IllegalStateException, ExcryptException, CLAPI2Exception, ParseException
	{
		// Registers the show and zone first, so the later addSeat and holdSeat calls find the show
		// bean and the seats are counted under the zone.
		addShow(showData);

		String strShowId = showData.strId;
		String showIdPriceZoneKey = strShowId+"_"+strPriceZone;
		this.addPriceZone(strShowId, strPriceZone);
		List<String> seatIdSeatSubIdList = null;
		if (showIdPriceZoneSeatIdSeatSubIdList.get(showIdPriceZoneKey) != null)
		{
			seatIdSeatSubIdList = showIdPriceZoneSeatIdSeatSubIdList.get(showIdPriceZoneKey);
		}else
		{
			seatIdSeatSubIdList = new ArrayList<String>();
		}

		Map<String, TransactionSeatBean> mpTransactionBean = null;
		if (mpTransactionSeatBeanByShowId.get(showIdPriceZoneKey) != null)
		{
			mpTransactionBean = mpTransactionSeatBeanByShowId.get(showIdPriceZoneKey);
		}
		else
		{
			mpTransactionBean = new HashMap<String, TransactionSeatBean>();
		}

		List<TransactionSeatBean> tempTransactionSeatBeanList = getTempTransactionSeatBeanList(strShowId, strPriceZone);
		if (ISDEBUG)
		{
			Log.d(this.getClass().getName(), "tempTransactionSeatBeanList: "+(tempTransactionSeatBeanList == null ? "null" : tempTransactionSeatBeanList.size()));
		}

		if (ISDEBUG)
		{
			Log.d(this.getClass().getName(), "seatIdList: "+(seatIdList == null ? "null" : seatIdList.size()));
		}


		//check si any of temp seat has been remove
		List<TransactionSeatBean> ltRemoveSeat = new ArrayList<UTSVTransactionUtil.TransactionSeatBean>();

		for (String id : seatIdList)
		{
			if (ISDEBUG)
			{
				Log.d(this.getClass().getName(), "final seat id: "+id);
			}
		}

		// A suggested seat whose id is absent from the final choice is collected for release, and
		// its ticket type and price are handed on to a newly added seat below.
		if (tempTransactionSeatBeanList != null)
		{
			for (TransactionSeatBean bean : tempTransactionSeatBeanList)
			{
				if (!seatIdList.contains(bean.strSeatId))
				{
					if (ISDEBUG)
					{
						Log.d(this.getClass().getName(), "remove seat id: "+bean.strSeatId+"("+bean.strSeatTicketType+")");
					}
					ltRemoveSeat.add(bean);
				}
			}
		}

		List<String> ltAddSeat = new ArrayList<String>();

		List<String> remainSeatId = new ArrayList<String>();
		// Each chosen id takes the first suggested bean with that id whose id-and-sub-id key has
		// not been used yet, so an id listed twice consumes two different suggested sub ids. Ids
		// left without a bean go to ltAddSeat for a fresh hold, and adopted beans keep the
		// suggestion's ticket type and price.
		for (String seatId : seatIdList)
		{
			boolean bnfound = false;
			if (tempTransactionSeatBeanList != null)
			{
				for (int index=0;index<tempTransactionSeatBeanList.size() && !bnfound;index++)
				{
					TransactionSeatBean bean = tempTransactionSeatBeanList.get(index);
					if (bean.strSeatId.equals(seatId) && !remainSeatId.contains(seatId+"_"+bean.strSeatSubId))
					{
						bnfound = true;
						remainSeatId.add(seatId+"_"+bean.strSeatSubId);

						mpTransactionBean.put(seatId+"_"+bean.strSeatSubId, bean);
						addSeat(strShowId, strPriceZone, seatId+"_"+bean.strSeatSubId);
					}
				}
			}

			if (!bnfound)
			{
				ltAddSeat.add(seatId);
			}
		}
		mpTransactionSeatBeanByShowId.put(showIdPriceZoneKey, mpTransactionBean);

		// Releasing the dropped suggestions also clears mpTempTransactionSeatBeanList and stores
		// them in mpTempTransactionSeatBeanList2.
		if (ltRemoveSeat.size() > 0)
		{
			releaseShowTempBestSeats(strShowId, strPriceZone, ltRemoveSeat);
		}
		else if (tempTransactionSeatBeanList == null)
		{
			// When no suggestion exists for this key, the seats last released for it are put into
			// ltRemoveSeat only so that their ticket types and prices carry over to the new holds;
			// they are not released again.
			List<TransactionSeatBean> tempTransactionSeatBeanList2 = mpTempTransactionSeatBeanList2.get(strShowId+"_"+strPriceZone);
			if (tempTransactionSeatBeanList2 != null)
			{
				for (TransactionSeatBean bean : tempTransactionSeatBeanList2)
				{
					if (ISDEBUG)
					{
						Log.d(this.getClass().getName(), "remove seat id from other house: "+bean.strSeatId+"("+bean.strSeatTicketType+")");
					}
					ltRemoveSeat.add(bean);
				}
			}
		}

		if (ltAddSeat.size() > 0)
		{
			List<String> ticketTypeIdList = new ArrayList<String>();
			List<Double> priceAmountList = new ArrayList<Double>();
			List<String> addBlockIdList = new ArrayList<String>();
			// The i-th seat to add takes the ticket type and price of the i-th bean in
			// ltRemoveSeat, or the given default ticket type and price when ltRemoveSeat has no
			// i-th bean.
			for (int i=0;i<ltAddSeat.size();i++)
			{
				String addSeatId = ltAddSeat.get(i);
				if (ISDEBUG)
				{
					Log.d(this.getClass().getName(), "AddSeat: "+addSeatId);
				}
				for (String seatId : seatIdList)
				{
					if (seatId.equals(addSeatId))
					{
						TransactionSeatBean removedSeat = i < ltRemoveSeat.size() ? ltRemoveSeat.get(i) : null;
						String strTicketTypeId = removedSeat != null ? removedSeat.strSeatTicketType : strDefTicketTypeId;
						Double dbPriceAmount = removedSeat != null ? removedSeat.ftSeatPriceAmount : dbDefPriceAmount;
						if (ISDEBUG)
						{
							Log.d(this.getClass().getName(), "AddSeatTicketType: "+strTicketTypeId);
						}
						ticketTypeIdList.add(strTicketTypeId);
						priceAmountList.add(dbPriceAmount);

						// The block id comes from the seat's position in the caller's list; with
						// blockIdList [B1] and the seat at position 1, the size check fails and an
						// empty string is sent.
						int pos = seatIdList.indexOf(addSeatId);
						addBlockIdList.add(blockIdList != null && blockIdList.size() > pos ? blockIdList.get(pos) : "");
					}
				}
			}
			// Holds the new seats with a null email, which holdSeat stores into strEMail. holdSeat
			// also records the seats in both basket maps and applies the inherited ticket types.
			holdSeat(null, strShowId, strPriceZone, ltAddSeat, ticketTypeIdList, priceAmountList, addBlockIdList);
		}


		// Merges every bean key now stored under the key into the seat-key list read at the start,
		// so adopted, newly held and earlier seats all end up listed once.
		if (mpTransactionSeatBeanByShowId.get(showIdPriceZoneKey) != null)
		{
			Map<String, TransactionSeatBean> mpTransactionSeatBean = mpTransactionSeatBeanByShowId.get(showIdPriceZoneKey);
			Set<String> key = mpTransactionSeatBean.keySet();

			for (Iterator<String> i = key.iterator(); i.hasNext(); ) {
			    String seat = i.next();
			    if (ISDEBUG)
				{
					Log.d(this.getClass().getName(), "finally add: "+seat);
				}
			    if (!seatIdSeatSubIdList.contains(seat))
				{
			    	seatIdSeatSubIdList.add(seat);
				}
			}

			showIdPriceZoneSeatIdSeatSubIdList.put(showIdPriceZoneKey, seatIdSeatSubIdList);
		}


		// Clearing the suggestions here means a second confirm for the same key finds no temp
		// list.
		mpTempTransactionSeatBeanList.clear();

	}

	/**
	 * Like getTempBestSeat, but commits the suggestion directly: the show is registered and every
	 * returned seat is added to both basket maps, with prices chosen by the same
	 * last-matching-ticket-type rule. It does not call addPriceZone, so the seat counts,
	 * computeCharges and confirmTransaction include these seats only once the zone is added or a
	 * getBasket call rebuilds the zones.
	 */
	public List<TransactionSeatBean> getBestSeat(String strEMail, ShowBean showData, String strBlockId, String strPriceZone,
			boolean bnAdjacent, List<String> specialRequestList, List<String> ticketTypeIdList, List<Double> priceAmountList, List<Integer> quantityList)
			throws IllegalStateException, ExcryptException, CLAPI2Exception, ParseException
	{
		if (isHoldSeat(showData.strId))
		{
			throw new IllegalStateException("Cannot hold seat again");
		}
		else if (!bnLogin)
		{
			throw new IllegalStateException("Cannot hold seat after logout");
		}
		addShow(showData);

		String strShowId = showData.strId;
		String showIdPriceZoneKey = strShowId+"_"+strPriceZone;

		this.strEMail = strEMail;

		CLAPIUtil2.BestSeatRespond bestSeatResult = clUtil.getBestSeatRespond(
				strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, showData.strId, showData.dtShowDateTime, strPriceZone, strBlockId, bnAdjacent, specialRequestList
    		,ticketTypeIdList, priceAmountList, quantityList);

		List<CLAPIUtil2.BestSeatBean> bestSeatList = bestSeatResult.bestSeatList;
		List<String> seatIdList = new ArrayList<String>();
		List<TransactionSeatBean> transactionSeatBeanList = new ArrayList<TransactionSeatBean>();

		Map<String, TransactionSeatBean> mpTransactionBean = null;
		if (mpTransactionSeatBeanByShowId.get(showIdPriceZoneKey) != null)
		{
			mpTransactionBean = mpTransactionSeatBeanByShowId.get(showIdPriceZoneKey);
		}
		else
		{
			mpTransactionBean = new HashMap<String, TransactionSeatBean>();
		}
		for (CLAPIUtil2.BestSeatBean bsb : bestSeatList)
		{
			String strSeatId = bsb.strSeatId;
			String strSeatSubId = bsb.strSeatSubId;
			String strSeatName = bsb.strDetail_Gate+bsb.strDetail_Section+bsb.strDetail_Row+bsb.strDetail_Col;
			String strRow = bsb.strDetail_Row;
			String strCol = bsb.strDetail_Col;
			String strSeatTicketType = bsb.strTicketTypeId;
			String strSection = bsb.strDetail_Section;
			String strGate = bsb.strDetail_Gate;
			String strHouse = bsb.strDetail_House;
			String strHouseId = bsb.strDetail_HouseId;
			String strDetail_Desc_ENG = bsb.strDetail_Desc_ENG;
			String strDetail_Desc_TC = bsb.strDetail_Desc_TC;
			String strDetail_Desc_SC = bsb.strDetail_Desc_SC;
			double ftSeatPriceAmount = 0.0;
			for (int i=0;i<ticketTypeIdList.size();i++)
			{
				String selectTicketTypeId = ticketTypeIdList.get(i);
				if (selectTicketTypeId.equals(strSeatTicketType))
				{
					ftSeatPriceAmount = priceAmountList.get(i);
				}
			}

			TransactionSeatBean transactionSeatBean = new TransactionSeatBean();
			transactionSeatBean.strSeatId = strSeatId;
			transactionSeatBean.strSeatTicketType = strSeatTicketType;
			transactionSeatBean.strSeatSubId = strSeatSubId;
			transactionSeatBean.ftSeatPriceAmount = ftSeatPriceAmount;
			transactionSeatBean.strSeatName = strSeatName;
			transactionSeatBean.strSeatCol = strCol;
			transactionSeatBean.strSeatRow = strRow;
			transactionSeatBean.strSeatHouse = strHouse;
			transactionSeatBean.strHouseId = strHouseId;
			transactionSeatBean.strSeatGate = strGate;
			transactionSeatBean.strSeatSection = strSection;

			transactionSeatBean.strDetail_Desc_ENG = strDetail_Desc_ENG;
			transactionSeatBean.strDetail_Desc_TC = strDetail_Desc_TC;
			transactionSeatBean.strDetail_Desc_SC = strDetail_Desc_SC;

			mpTransactionBean.put(strSeatId+"_"+strSeatSubId, transactionSeatBean);

			seatIdList.add(strSeatId);
			transactionSeatBeanList.add(transactionSeatBean);
			addSeat(showData.strId, strPriceZone, strSeatId+"_"+strSeatSubId);
		}
		mpTransactionSeatBeanByShowId.put(showIdPriceZoneKey, mpTransactionBean);

		return transactionSeatBeanList;
	}

	/**
	 * Asks the server to change ticket types for seats already recorded, sending each seat's
	 * current type and price alongside the new ones, and updates the local beans only after that
	 * call returns. Every entry of seatIdSeatSubIdList must be a key of the bean map for showId +
	 * "_" + priceZone, and the three lists must have equal length.
	 */
	public void changeTicketType(String strShowId, String strPriceZone, List<String> seatIdSeatSubIdList,
			List<String> ticketTypeIdList, List<Double> priceAmountList)
			throws ExcryptException, CLAPI2Exception, ParseException
	{
		List<String> list = showIdPriceZoneSeatIdSeatSubIdList.get(strShowId + "_" + strPriceZone);
		ShowBean showData = showBeanById.get(strShowId);
		if (!bnLogin)
		{
			throw new IllegalStateException("Cannot change seattype after logout");
		}
		else if (showData == null)
		{
			throw new IllegalStateException("Please selectShow before hold seat");
		}
		else if ((seatIdSeatSubIdList.size() != ticketTypeIdList.size()) || (seatIdSeatSubIdList.size() != priceAmountList.size()))
		{
			throw new CLAPI2Exception(0, "Number of seat do not match");
		}

		List<String> seatIdList = new ArrayList<String>();
		List<String> seatSubIdList = new ArrayList<String>();
		List<String> ticketTypeIdOrgList = new ArrayList<String>();
		List<Double> priceAmountOrgList = new ArrayList<Double>();
		int intSeatIndex = 0;

		String showIdPriceZoneKey = strShowId+"_"+strPriceZone;
		Map<String, TransactionSeatBean> mpTransactionBean = mpTransactionSeatBeanByShowId.get(showIdPriceZoneKey);

		// Builds parallel lists of seat id, sub id, current type and current price in the caller's
		// order, so index i of each list describes the same seat as index i of the new lists.
		for (String strSeatIdSeatSubId : seatIdSeatSubIdList)
		{
			seatIdList.add(mpTransactionBean.get(strSeatIdSeatSubId).strSeatId);
			seatSubIdList.add(mpTransactionBean.get(strSeatIdSeatSubId).strSeatSubId);
			ticketTypeIdOrgList.add(mpTransactionBean.get(strSeatIdSeatSubId).strSeatTicketType);
			priceAmountOrgList.add(mpTransactionBean.get(strSeatIdSeatSubId).ftSeatPriceAmount);
			if (ISDEBUG)
			{
				Log.d(this.getClass().getName(), "changeTicketType: Changing ticket type for "+strSeatIdSeatSubId+" from "+
						mpTransactionBean.get(strSeatIdSeatSubId).strSeatTicketType+"("+
						mpTransactionBean.get(strSeatIdSeatSubId).ftSeatPriceAmount+") to "+ticketTypeIdList.get(intSeatIndex)+"("+String.valueOf(priceAmountList.get(intSeatIndex))+")");
			}
			 intSeatIndex++;
		}

		clUtil.changeTicketType(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, showData.strId, seatIdList, seatSubIdList, ticketTypeIdOrgList, priceAmountOrgList, ticketTypeIdList, priceAmountList);

		// Reached only when the server call did not throw, so a rejected change leaves the local
		// types and prices as they were.
		for (intSeatIndex=0;intSeatIndex<seatIdSeatSubIdList.size();intSeatIndex++)
		{
			String strSeatIdSeatSubId = seatIdSeatSubIdList.get(intSeatIndex);
			mpTransactionBean.get(strSeatIdSeatSubId).strSeatTicketType = ticketTypeIdList.get(intSeatIndex);
			mpTransactionBean.get(strSeatIdSeatSubId).ftSeatPriceAmount = priceAmountList.get(intSeatIndex);
		}
		mpTransactionSeatBeanByShowId.put(showIdPriceZoneKey, mpTransactionBean);
	}

	/**
	 * Replaces the local show id, zone, seat-key and bean maps with the server's basket. Show
	 * beans added by addShow stay, and showIdList is swapped in only after every basket entry has
	 * been read. Each seat goes through addSeat, so the call throws IllegalStateException once the
	 * session is logged out.
	 */
	public void getBasket()
			throws ExcryptException, CLAPI2Exception, ParseException
	{
		try {
			CLAPIUtil2.BasketRespond basket = clUtil.getBasket(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain);

			List<CLAPIUtil2.BasketSeatsBean> basketSeatsList = basket.basketSeatsList;

			if (ISDEBUG)
			{
				Log.d(this.getClass().getName(), "basketSeatsList : "+basketSeatsList.size());
			}

			List<String> showList = new ArrayList<String>();
			// New map objects are created rather than cleared, so lists or maps obtained from the
			// getters before this call keep their old contents.
			this.showPriceZoneList = new HashMap<String, List<String>>();
			this.showIdPriceZoneSeatIdSeatSubIdList = new HashMap<String, List<String>>();
			this.mpTransactionSeatBeanByShowId = new HashMap<String, Map<String, TransactionSeatBean>>();

			for (CLAPIUtil2.BasketSeatsBean basketSeatsBean : basketSeatsList)
			{
				String strShowId = basketSeatsBean.strShowId;
				if (!showList.contains(strShowId))
				{
					showList.add(strShowId);
					if (ISDEBUG)
					{
						Log.d(this.getClass().getName(), "basket add show : "+strShowId);
					}

				}

				String strPriceZone = basketSeatsBean.strPriceZoneId;
				List<String> priceZoneList = null;
				if (this.showPriceZoneList.get(strShowId) != null)
				{
					priceZoneList = this.showPriceZoneList.get(strShowId);
					if (!priceZoneList.contains(strPriceZone))
					{
						priceZoneList.add(strPriceZone);
						if (ISDEBUG)
						{
							Log.d(this.getClass().getName(), "basket add showpricezone : "+strShowId+"/"+strPriceZone);
						}
						this.showPriceZoneList.put(strShowId, priceZoneList);
					}
				}
				else
				{
					priceZoneList = new ArrayList<String>();
					priceZoneList.add(strPriceZone);
					if (ISDEBUG)
					{
						Log.d(this.getClass().getName(), "basket add showpricezone : "+strShowId+"/"+strPriceZone);
					}
					this.showPriceZoneList.put(strShowId, priceZoneList);
				}

				String showIdPriceZoneKey = strShowId+"_"+strPriceZone;

				List<CLAPIUtil2.BasketSeatBean> basketSeatList = basketSeatsBean.basketSeatList;

				Map<String, TransactionSeatBean> mpTransactionBean = null;
				if (this.mpTransactionSeatBeanByShowId.get(showIdPriceZoneKey) != null)
				{
					mpTransactionBean = this.mpTransactionSeatBeanByShowId.get(showIdPriceZoneKey);
				}
				else
				{
					mpTransactionBean = new HashMap<String, TransactionSeatBean>();
				}
				List<String> seatIdList = new ArrayList<String>();
				// Unlike the hold paths, the price here comes from the basket entry itself, and
				// strHouseId is not filled.
				for (CLAPIUtil2.BasketSeatBean bsb : basketSeatList)
				{
					String strSeatId = bsb.strSeatId;
					String strSeatSubId = bsb.strSeatSubId;
					String strSeatName = bsb.strDetail_Gate+bsb.strDetail_Section+bsb.strDetail_Row+bsb.strDetail_Col;
					String strRow = bsb.strDetail_Row;
					String strCol = bsb.strDetail_Col;
					String strSeatTicketType = bsb.strTicketTypeId;
					Double ftSeatPriceAmount = bsb.ftPriceAmount;
					String strSection = bsb.strDetail_Section;
					String strGate = bsb.strDetail_Gate;
					String strHouse = bsb.strDetail_House;
					String strDetail_Desc_ENG = bsb.strDetail_Desc_ENG;
					String strDetail_Desc_TC = bsb.strDetail_Desc_TC;
					String strDetail_Desc_SC = bsb.strDetail_Desc_SC;

					TransactionSeatBean transactionSeatBean = new TransactionSeatBean();
					transactionSeatBean.strSeatId = strSeatId;
					transactionSeatBean.strSeatTicketType = strSeatTicketType;
					transactionSeatBean.strSeatSubId = strSeatSubId;
					transactionSeatBean.ftSeatPriceAmount = ftSeatPriceAmount;
					transactionSeatBean.strSeatName = strSeatName;
					transactionSeatBean.strSeatCol = strCol;
					transactionSeatBean.strSeatRow = strRow;
					transactionSeatBean.strSeatHouse = strHouse;
					transactionSeatBean.strSeatGate = strGate;
					transactionSeatBean.strSeatSection = strSection;

					transactionSeatBean.strDetail_Desc_ENG = strDetail_Desc_ENG;
					transactionSeatBean.strDetail_Desc_TC = strDetail_Desc_TC;
					transactionSeatBean.strDetail_Desc_SC = strDetail_Desc_SC;

					mpTransactionBean.put(strSeatId+"_"+strSeatSubId, transactionSeatBean);
					this.addSeat(strShowId, strPriceZone, strSeatId+"_"+strSeatSubId);
				}
				mpTransactionSeatBeanByShowId.put(showIdPriceZoneKey, mpTransactionBean);

			}

			this.showIdList = showList;
		} catch (CLAPI2Exception e) {
			// Error code 12810 from the server leaves the session with an empty local basket
			// instead of failing; any other CLAPI2Exception propagates to the caller.
			if (e.getErrorCode() == 12810)
			{
				this.showIdList = new ArrayList<String>();
				this.showPriceZoneList = new HashMap<String, List<String>>();
				this.showIdPriceZoneSeatIdSeatSubIdList = new HashMap<String, List<String>>();
				this.mpTransactionSeatBeanByShowId = new HashMap<String, Map<String, TransactionSeatBean>>();
			}else
			{
				throw (e);
			}
		}
	}

	/**
	 * Sends the payment choice to the server, then stores the card, expiry, email and method
	 * locally only after the call returns; the loyalty id is passed through but not kept.
	 */
	public void setPaymentMethod(String paymentMethodId, String strEmail, String strCreditCard, String strExpiry, String strLoyaltyId)
		throws ExcryptException, CLAPI2Exception
	{
		{
		clUtil.setPaymentMethod(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, paymentMethodId, strEmail, strCreditCard, strExpiry, strLoyaltyId);

		this.strCreditCard = strCreditCard;
		this.strEMail = strEmail;
		this.strExpiry = strExpiry;
		this.strPaymentMethod = paymentMethodId;
		}
	}

	/**
	 * Sends the delivery details, then stores them along with the delivery charge from the reply
	 * only after the server call returns; a later computeCharges overwrites that charge.
	 */
	public void setDeliveryMethod(String strCountryId, String strDeliveryMethodId, String strFirstName, String strLastName, String strPhone,
			String strAddress1, String strAddress2, String strAddress3, String strDistrict, String strCity, String strRegionId, String strPostalCode)
		throws ExcryptException, CLAPI2Exception, ParseException
	{
		{
		CLAPIUtil2.SetDeliveryMethodResponse sdmr = clUtil.setDeliveryMethod(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, strCountryId, strDeliveryMethodId,
				strFirstName, strLastName, strPhone, strAddress1, strAddress2, strAddress3, strDistrict, strCity, strRegionId, strPostalCode);

		this.ftDeliveryCharge = sdmr.ftDeliveryCharge;
		this.strCountryId = strCountryId;
		this.strDeliveryMethod = strDeliveryMethodId;
		this.strFirstName = strFirstName;
		this.strLastName = strLastName;
		this.strPhone = strPhone;
		this.strAddress1 = strAddress1;
		this.strAddress2 = strAddress2;
		this.strAddress3 = strAddress3;
		this.strDistrict = strDistrict;
		this.strCity = strCity;
		this.strRegionId = strRegionId;
		this.strPostalCode = strPostalCode;
		}
	}

	/**
	 * Releases the given seats on the server, then reloads the basket. mpPriceZoneList must hold a
	 * non-null zone list for every show, mpSeatsIdSeatSubIdsList a non-null key list for every
	 * show-and-zone key, and each key must map to a recorded bean, because all three are read
	 * without null checks.
	 */
	private void releaseSeats(List<String> showIdList, Map<String, List<String>> mpPriceZoneList, Map<String, List<String>> mpSeatsIdSeatSubIdsList)
			throws ExcryptException, CLAPI2Exception, ParseException
	{
		Map<String, List<String>> mpSeatsIdList = new HashMap<String, List<String>>();
		Map<String, List<String>> mpSeatSubIdList = new HashMap<String, List<String>>();
		Map<String, List<String>> mpTicketTypeList = new HashMap<String, List<String>>();

		for (String showId : showIdList)
		{
			List<String> priceZoneList = mpPriceZoneList.get(showId);
			for (String priceZone : priceZoneList)
			{
				String showIdPriceZoneKey = showId+"_"+priceZone;
				Map<String, TransactionSeatBean> mpTransactionBean = null;
				if (mpTransactionSeatBeanByShowId.get(showIdPriceZoneKey) != null)
				{
					mpTransactionBean = mpTransactionSeatBeanByShowId.get(showIdPriceZoneKey);
				}
				else
				{
					mpTransactionBean = new HashMap<String, TransactionSeatBean>();
				}

				List<String> seatIdList = new ArrayList<String>();
				List<String> seatSubIdList = new ArrayList<String>();
				List<String> ticketTypeIdList = new ArrayList<String>();

				List<String> seatIdSeatSubList = mpSeatsIdSeatSubIdsList.get(showIdPriceZoneKey);

				if (ISDEBUG)
				{
					Log.d(this.getClass().getName(), "seatIdSeatSubList("+showIdPriceZoneKey+") size: "+seatIdSeatSubList.size());
				}

				for (String seatIdSeatSubId : seatIdSeatSubList)
				{
					if (ISDEBUG)
					{
						Log.d(this.getClass().getName(), "seatIdSeatSubId in ("+showIdPriceZoneKey+"): "+seatIdSeatSubId);
					}

					// The server needs seat id, sub id and ticket type per seat, which are taken
					// from the recorded bean rather than by splitting the key.
					TransactionSeatBean tsb = mpTransactionBean.get(seatIdSeatSubId);
					String seatId = tsb.strSeatId;
					String seatSubId = tsb.strSeatSubId;
					String ticketTypeId = tsb.strSeatTicketType;

					seatIdList.add(seatId);
					seatSubIdList.add(seatSubId);
					ticketTypeIdList.add(ticketTypeId);
				}
				mpSeatsIdList.put(showIdPriceZoneKey, seatIdList);
				mpSeatSubIdList.put(showIdPriceZoneKey, seatSubIdList);
				mpTicketTypeList.put(showIdPriceZoneKey, ticketTypeIdList);
			}
		}

		{
			// All given shows are released in one server call before the local state is touched.
			clUtil.releaseSeat(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, showIdList, mpPriceZoneList, mpSeatsIdList, mpSeatSubIdList, mpTicketTypeList);
		}
		try
		{
			// Refreshes the local maps from the server, so the released seats leave them.
			getBasket();
		}catch (CLAPI2Exception e) {
			if (e.intCode == 12810)
			{
				List<String> showIdList1 = new ArrayList<String>();
				showPriceZoneList = new HashMap<String, List<String>>();
				showIdPriceZoneSeatIdSeatSubIdList = new HashMap<String, List<String>>();
				mpTransactionSeatBeanByShowId = new HashMap<String, Map<String, TransactionSeatBean>>();
				this.showIdList = showIdList1;
			}
			else
			{
				throw (e);
			}
		}
	}

	/**
	 * Releases every recorded seat of the given shows. Each show must have a recorded zone list,
	 * and each zone a seat list, because releaseSeats reads them without null checks.
	 */
	public void releaseShowSeats(List<String> showIdList)
			throws ExcryptException, CLAPI2Exception, ParseException
	{
		Map<String, List<String>> mpPriceZoneList = new HashMap<String, List<String>>();
		Map<String, List<String>> mpSeatsIdList = new HashMap<String, List<String>>();

		for (String showId : showIdList)
		{
			List<String> showPriceZoneList = getShowPriceZoneList(showId);
			mpPriceZoneList.put(showId, showPriceZoneList);
			for (String priceZone : showPriceZoneList)
			{
				String showIdPriceZoneKey = showId+"_"+priceZone;
				List<String> seatIdSeatSubIdList = getSeatIdSeatSubIdList(showId, priceZone);
				mpSeatsIdList.put(showIdPriceZoneKey, seatIdSeatSubIdList);
			}
		}

		releaseSeats(showIdList, mpPriceZoneList, mpSeatsIdList);
	}

	public void releaseAllSeats()
		throws ExcryptException, CLAPI2Exception, ParseException
	{
		// Passes the live fields; releaseSeats finishes reading them before getBasket replaces
		// them with new maps.
		releaseSeats(showIdList, showPriceZoneList, showIdPriceZoneSeatIdSeatSubIdList);
	}

	/**
	 * Releases whatever suggestion is stored for the key; nothing happens when none is stored.
	 */
	public void releaseShowTempBestSeats(String strShowId, String strPriceZoneId)
			throws ExcryptException, CLAPI2Exception, ParseException
	{
		String showIdPriceZoneKey = strShowId+"_"+strPriceZoneId;
		List<TransactionSeatBean> seatBeanList = getTempTransactionSeatBeanList(strShowId, strPriceZoneId);

		releaseShowTempBestSeats(strShowId, strPriceZoneId, seatBeanList);
	}

	/**
	 * Releases the given beans under a single show and price zone, then remembers them as the last
	 * released list for that key. A null or empty list returns before any server call, and after a
	 * release all stored suggestions, for every key, are dropped.
	 */
	public void releaseShowTempBestSeats(String strShowId, String strPriceZoneId, List<TransactionSeatBean> seatBeanList)
			throws ExcryptException, CLAPI2Exception, ParseException
	{
		if ((seatBeanList == null) || (seatBeanList.size() <= 0))
		{
			return;
		}

		List<String> showIdList = new ArrayList<String>();
		Map<String, List<String>> mpShowId2PriceIdList = new HashMap<String, List<String>>();
		Map<String, List<String>> mpSeatsIdList = new HashMap<String, List<String>>();
		Map<String, List<String>> mpSeatSubIdList = new HashMap<String, List<String>>();
		Map<String, List<String>> mpTicketTypeList = new HashMap<String, List<String>>();

		showIdList.add(strShowId);

		// Each loop runs once, for the single show and the single zone, building the per-key maps
		// that releaseSeat expects.
		for (String showId : showIdList)
		{
			List<String> ltPriceZoneIdList = new ArrayList<String>();
			ltPriceZoneIdList.add(strPriceZoneId);
			for (String priceZoneId : ltPriceZoneIdList)
			{
				String showIdPriceZoneKey = showId+"_"+priceZoneId;

				List<String> seatIdList = new ArrayList<String>();
				List<String> seatSubIdList = new ArrayList<String>();
				List<String> ticketTypeIdList = new ArrayList<String>();
				for (TransactionSeatBean bean : seatBeanList)
				{
					seatIdList.add(bean.strSeatId);
					seatSubIdList.add(bean.strSeatSubId);
					ticketTypeIdList.add(bean.strSeatTicketType);
				}
				mpSeatsIdList.put(showIdPriceZoneKey, seatIdList);
				mpSeatSubIdList.put(showIdPriceZoneKey, seatSubIdList);
				mpTicketTypeList.put(showIdPriceZoneKey, ticketTypeIdList);
			}
			mpShowId2PriceIdList.put(showId, ltPriceZoneIdList);
		}

		// For a list of two beans, the maps carry one key with two entries in each of the seat id,
		// sub id and ticket type lists.
		clUtil.releaseSeat(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, showIdList, mpShowId2PriceIdList, mpSeatsIdList, mpSeatSubIdList, mpTicketTypeList);

		mpTempTransactionSeatBeanList = new HashMap<String, List<TransactionSeatBean>>();

		String showIdPriceZoneKey = strShowId+"_"+strPriceZoneId;
		mpTempTransactionSeatBeanList2.put(showIdPriceZoneKey, seatBeanList);
	}

	/**
	 * Iterates over a copy because each release replaces mpTempTransactionSeatBeanList with a new
	 * map; the copy is what lets the remaining keys still be released after the first one drops
	 * all suggestions.
	 */
	public void releaseAllTempBestSeats()
		throws ExcryptException, CLAPI2Exception, ParseException
	{
		Map<String, List<TransactionSeatBean>> mpTempList = new HashMap<String, List<TransactionSeatBean>>(mpTempTransactionSeatBeanList);
		for (Map.Entry<String, List<TransactionSeatBean>> entry : mpTempList.entrySet())
		{
			String showIdPriceZoneKey = entry.getKey();
			// Keys are split at the last underscore, so "S1_2" becomes show "S1" and zone "2";
			// this relies on zone ids holding no underscore.
			int pos = showIdPriceZoneKey.lastIndexOf("_");
			releaseShowTempBestSeats(showIdPriceZoneKey.substring(0, pos), showIdPriceZoneKey.substring(pos + 1), entry.getValue());
		}
	}

	/**
	 * Returns null when the server reply is null, and otherwise the URL string from the reply.
	 */
	public String getPaymentUrl()
			throws IllegalStateException, ExcryptException, CLAPI2Exception, ParseException
	{
		CLAPIUtil2.GetPaymentURLResponse getPaymentURLResponse = clUtil.getPaymentURL(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain);
		return getPaymentURLResponse != null ? getPaymentURLResponse.strPaymentUrl : null;
	}

	/**
	 * Prices the basket on the server with the default delivery method and country, checks the
	 * server's ticket count against the seats recorded locally, and stores the charges. For
	 * example, two shows with 3 and 1 recorded seat keys give 4, and any other server count throws
	 * CLAPI2Exception before any charge field changes. Every show in showIdList must have a zone
	 * list.
	 */
	public double computeCharges(String strPaymentMethodId)
		throws ExcryptException, CLAPI2Exception, ParseException
	{
		ftTicketTotalAmount = 0.0;
		CLAPIUtil2.ComputeChargesRespond chargeResp = clUtil.computeCharges(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain
				, DEFDELIVERYMETHOD, DEFCOUNTRY, strPaymentMethodId, true);

		int intTotalSeat = 0;
		for (String showId : showIdList)
		{
			List<String> priceZoneList = showPriceZoneList.get(showId);
			for (String priceZoneId : priceZoneList)
			{
				List<String> seatIdList = showIdPriceZoneSeatIdSeatSubIdList.get(showId+"_"+priceZoneId);
				intTotalSeat += seatIdList != null ? seatIdList.size() : 0;
			}
		}
		if (chargeResp.intNoOfTicket != intTotalSeat)
		{
			throw new CLAPI2Exception(0, "Number of seat do not match from Cityline server");
		}

		this.ftTicketCharge = chargeResp.ftTotalTicketCharge;
		this.ftDeliveryCharge = chargeResp.ftDeliveryCharge;
		// The total returned here, and later sent by confirmTransaction, is the reply's total
		// ticket amount.
		this.ftTotalCharge = chargeResp.ftTotalTicketAmount;
		this.strMaskedCreditCard = chargeResp.strMaskedCreditCard;

		return ftTotalCharge;
	}

	/**
	 * Same check and storage as the one-argument form, but it uses the caller's delivery method,
	 * which is also stored, and passes the negation of isNonMemberLogin as the last flag.
	 */
	public double computeCharges(String strPaymentMethodId, String strDeliveryMethodId)
		throws ExcryptException, CLAPI2Exception, ParseException
	{
		ftTicketTotalAmount = 0.0;
		CLAPIUtil2.ComputeChargesRespond chargeResp = clUtil.computeCharges(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain
				, strDeliveryMethodId, DEFCOUNTRY, strPaymentMethodId, !isNonMemberLogin());

		this.strDeliveryMethod = strDeliveryMethodId;

		int intTotalSeat = 0;
		for (String showId : showIdList)
		{
			List<String> priceZoneList = showPriceZoneList.get(showId);
			for (String priceZoneId : priceZoneList)
			{
				List<String> seatIdList = showIdPriceZoneSeatIdSeatSubIdList.get(showId+"_"+priceZoneId);
				intTotalSeat += seatIdList != null ? seatIdList.size() : 0;
			}
		}
		if (chargeResp.intNoOfTicket != intTotalSeat)
		{
			throw new CLAPI2Exception(0, "Number of seat do not match from Cityline server");
		}

		this.ftTicketCharge = chargeResp.ftTotalTicketCharge;
		this.ftDeliveryCharge = chargeResp.ftDeliveryCharge;
		this.ftTotalCharge = chargeResp.ftTotalTicketAmount;
		this.strMaskedCreditCard = chargeResp.strMaskedCreditCard;

		return ftTotalCharge;
	}

	/**
	 * Same as the other forms, but uses the default delivery method and country, no payment
	 * method, and the negation of isNonMemberLogin as the last flag.
	 */
	public double computeCharges()
			throws ExcryptException, CLAPI2Exception, ParseException
		{
			ftTicketTotalAmount = 0.0;
			CLAPIUtil2.ComputeChargesRespond chargeResp = clUtil.computeCharges(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain
					, DEFDELIVERYMETHOD, DEFCOUNTRY, null, !isNonMemberLogin());

			int intTotalSeat = 0;
			for (String showId : showIdList)
			{
				List<String> priceZoneList = showPriceZoneList.get(showId);
				for (String priceZoneId : priceZoneList)
				{
					List<String> seatIdList = showIdPriceZoneSeatIdSeatSubIdList.get(showId+"_"+priceZoneId);
					intTotalSeat += seatIdList != null ? seatIdList.size() : 0;
				}
			}
			if (chargeResp.intNoOfTicket != intTotalSeat)
			{
				throw new CLAPI2Exception(0, "Number of seat do not match from Cityline server");
			}

			this.ftTicketCharge = chargeResp.ftTotalTicketCharge;
			this.ftDeliveryCharge = chargeResp.ftDeliveryCharge;
			this.ftTotalCharge = chargeResp.ftTotalTicketAmount;
			this.strMaskedCreditCard = chargeResp.strMaskedCreditCard;

			return ftTotalCharge;
		}

	/**
	 * Sends every recorded seat with its current ticket type and price, grouped by showId + "_" +
	 * priceZone, together with the seat count and the charges stored by the last computeCharges,
	 * then keeps the confirmation number and masked card from the reply. Call computeCharges
	 * first; otherwise the charges sent are 0.0 or values from an earlier pricing. Every recorded
	 * zone must have a seat list and every seat key a bean.
	 */
	public void confirmTransaction()
		throws ExcryptException, CLAPI2Exception
	{
		Map<String, List<String>> mpSeatsIdList = new HashMap<String, List<String>>();
		Map<String, List<String>> mpSeatsSubIdList = new HashMap<String, List<String>>();
		Map<String, List<String>> mpTicketTypeIdList = new HashMap<String, List<String>>();
		Map<String, List<Double>> mpPriceAmount = new HashMap<String, List<Double>>();
		int intNumOfSeat = 0;

		for (String showId : showIdList)
		{
			List<String> priceZoneList = showPriceZoneList.get(showId);
			for (String priceZone : priceZoneList)
			{
				String showIdPriceZoneKey = showId+"_"+priceZone;

				List<String> seatIdSeatSubIdList = showIdPriceZoneSeatIdSeatSubIdList.get(showIdPriceZoneKey);
				// The count sums seat keys across all shows and zones; two zones with 2 and 1 keys
				// send 3.
				intNumOfSeat += seatIdSeatSubIdList != null ? seatIdSeatSubIdList.size() : 0;

				Map<String, TransactionSeatBean> mpTransactionBean = null;
				if (mpTransactionSeatBeanByShowId.get(showIdPriceZoneKey) != null)
				{
					mpTransactionBean = mpTransactionSeatBeanByShowId.get(showIdPriceZoneKey);
				}
				else
				{
					mpTransactionBean = new HashMap<String, TransactionSeatBean>();
				}

				List<String> seatSubIdList = new ArrayList<String>();
				List<String> ticketTypeIdList = new ArrayList<String>();
				List<Double> priceAmountList = new ArrayList<Double>();
				List<String> seatIdList = new ArrayList<String>();
				for (String seatIdSeatSubId : seatIdSeatSubIdList)
				{
					TransactionSeatBean tsb = mpTransactionBean.get(seatIdSeatSubId);
					String seatSubId = tsb.strSeatSubId;
					String ticketTypeId = tsb.strSeatTicketType;
					Double priceAmountId = tsb.ftSeatPriceAmount;
					String seatId = tsb.strSeatId;

					seatSubIdList.add(seatSubId);
					ticketTypeIdList.add(ticketTypeId);
					priceAmountList.add(priceAmountId);
					seatIdList.add(seatId);
				}
				mpSeatsIdList.put(showIdPriceZoneKey, seatIdList);
				mpSeatsSubIdList.put(showIdPriceZoneKey, seatSubIdList);
				mpTicketTypeIdList.put(showIdPriceZoneKey, ticketTypeIdList);
				mpPriceAmount.put(showIdPriceZoneKey, priceAmountList);
			}
		}

		CLAPIUtil2.ConfirmPaymentRespond confirmPayment = clUtil.confirmPayment(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain
			,DEFTRANSACTIONTYPE, intNumOfSeat , this.ftTotalCharge, this.ftTicketCharge, this.ftDeliveryCharge
    			, showIdList, showPriceZoneList, mpSeatsIdList, mpSeatsSubIdList, mpTicketTypeIdList, mpPriceAmount);

		this.strConfirmationNo = confirmPayment.strConfirmationNo;
		this.strMaskedCreditCard = confirmPayment.strMaskedCreditCard;
	}

	/**
	 * Returns the live ticketTypeIdList field, not a copy.
	 */
	public List<CLAPIUtil2.TicketTypeId> getTickTypeIdFromDiscount()
	{
		return ticketTypeIdList;
	}

	/**
	 * Clears the server basket while bnCompleted is false, then logs out if still logged in. Each
	 * step has its own catch that prints to standard error, so a failed basket clear still lets
	 * the logout run and no exception reaches the caller; bnLogin is reset only when the logout
	 * call returns.
	 */
	public void logout()
	{
		try {
			if (!this.bnCompleted)
			{
				clUtil.clearBasket(this.strServiceUniqueKey, this.strUniqueDeviceId, this.strAPIDomain);
			}
		}
		catch (Exception ex)
		{
			System.err.println("Unexcepted error while clearBasket : "+ex);
			ex.printStackTrace(System.err);
		}


		try {
			if (this.bnLogin)
			{
				clUtil.logout(this.strServiceUniqueKey, this.strUniqueDeviceId, this.strAPIDomain);
				this.bnLogin = false;
			}
		}
		catch (Exception ex)
		{
			System.err.println("Unexcepted error while logout : "+ex);
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Logs this session out and returns a new instance logged in with the same client, device id
	 * and credentials. The new instance starts with an empty local basket, and this one stays
	 * logged out if its logout call returned.
	 */
	public UTSVTransactionUtil logoutAndLoginAgain()
		throws ExcryptException, CLAPI2Exception
	{
		logout();
		return new UTSVTransactionUtil(this.clUtil, this.strUniqueDeviceId, this.strUsername, this.strPassword, this.strAuthCode);
	}

	/**
	 * Sums getShowTicketinBasket over showIdList, so shows recorded in the maps but not in
	 * showIdList are not counted.
	 */
	public int getTotalTicketinBasket()
	{
		int intTotal = 0;
		for (String strShowId : showIdList)
		{
			intTotal += getShowTicketinBasket(strShowId);
		}

		return intTotal;
	}

	/**
	 * Counts seat keys across the show's price zones; it returns 0 when the show has no zones, and
	 * a zone without a seat list adds 0.
	 */
	public int getShowTicketinBasket(String strShowId)
	{
		int intTotal = 0;

		if (showPriceZoneList.get(strShowId) == null)
		{
			return intTotal;
		}

		for (String priceZone : showPriceZoneList.get(strShowId))
		{
			String showIdPriceZoneKey = strShowId+"_"+priceZone;

			List<String> seatList = showIdPriceZoneSeatIdSeatSubIdList.get(showIdPriceZoneKey);
			intTotal += seatList != null ? seatList.size() : 0;
		}

		return intTotal;
	}

	/**
	 * Per-seat record held in the basket maps. As a non-static inner class, each instance needs an
	 * enclosing UTSVTransactionUtil to be created. The three description fields start as empty
	 * strings, while the rest start null.
	 */
	public class TransactionSeatBean
	{
		public String strSeatId;
		public String strSeatTicketType;
		public String strSeatSubId;
		/**
		 * Boxed, so it can hold null when a basket entry carries no price; confirmTransaction
		 * passes it on as is.
		 */
		public Double ftSeatPriceAmount;
		/**
		 * Built by concatenating gate, section, row and column with no separator; gate "G",
		 * section "S", row "R" and column "5" give "GSR5".
		 */
		public String strSeatName;
		public String strSeatCol;
		public String strSeatRow;
		public String strSeatHouse;
		public String strHouseId;
		public String strSeatGate;
		public String strSeatSection;

		public String strDetail_Desc_ENG = "";
		public String strDetail_Desc_TC = "";
		public String strDetail_Desc_SC = "";

	}

}
