/*
 * Runs one ticket-buying session against a remote service through the shared CLAPIUtil client. The
 * constructor logs in and derives the API domain; callers then pick a show, collect seat ids, hold
 * them, change ticket types, fetch charges and offers, and finally confirm or log out. Flags for
 * login, hold, completion and discount preparation decide which calls are allowed, and each state
 * change happens only after its server call returns. Per-seat maps keyed by seat id carry sub id,
 * ticket type and price from the hold through type changes, confirmation and release.
 */
package com.evnevo.CityLine;

import android.util.Log;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.ShowBean;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CLTransactionUtil {
	/**
	 * Default codes passed to the server as the country, price zone and delivery method arguments
	 * of the calls below.
	 */
	public static final String DEFCOUNTRY = "1";

	public static final String DEFPRICEZONE = "1";

	public static final String DEFDELIVERYMETHOD = "3";

	public static final String DEFPAYMETHOD = "1";


	/**
	 * Client that performs every server call; each call also receives the service key, device id
	 * and API domain kept here.
	 */
	protected CLAPIUtil clUtil;	
	protected String strUniqueDeviceId;
	protected String strUsername;
	protected String strPassword;
	protected String strAuthCode;

	/**
	 * Session values returned by login; the service key is the first argument of every later
	 * server call.
	 */
	protected String strServiceUniqueKey;
	protected String strServiceName;
	protected String strASCRoleID;
	protected String strAPIDomain;
	protected boolean bnLogin = false;
	/**
	 * True when the session was opened without a username.
	 */
	protected boolean bnNonMemberLogin = false;
	protected String strCreditCard;
	protected String strMaskedCreditCard;

	protected String strEMail;
	
	private ShowBean showData = null;
	
	/**
	 * Hold freezes the show and seat list; completed stops logout from releasing the seats;
	 * prepared makes the discount-offer step run once per session.
	 */
	private boolean bnSeatHold = false;
	private boolean bnCompleted = false;
	private boolean bnPreparedDiscountOffer = false;
	
	/**
	 * Seat ids in the order sent to the server; after a hold it is replaced by the held seats in
	 * row/column order.
	 */
	private List<String> seatIdList = new ArrayList<String>();
	private List<CLAPIUtil.SpecialOfferBean> specialOfferBeanList = new ArrayList<CLAPIUtil.SpecialOfferBean>();
	
	private List<CLAPIUtil.TicketTypeId> ticketTypeIdList = new ArrayList<CLAPIUtil.TicketTypeId>();	
	
	/**
	 * Per-seat state keyed by seat id, filled at hold time and overwritten by the discount-offer
	 * step and by type changes.
	 */
	private Map<String, String> mpSeatSubId = new HashMap<String, String>();
	private Map<String, String> mpTicketTypeId = new HashMap<String, String>();
	private Map<String, Double> mpPriceAmount = new HashMap<String, Double>();
	private Map<String, String> mpSeatName = new HashMap<String, String>();
	private Map<String, String> mpSeatCol = new HashMap<String, String>();
	private Map<String, String> mpSeatRow = new HashMap<String, String>();
	
	private String strComfirmationNo = null;
	private double ftTicketTotalAmount = 0;
	private double ftTotalCharge = 0;
	private double ftTicketCharge = 0;
	private double ftDeliveryCharge = 0;
	private String strBonsPoints = null;
	
	/**
	 * Logs in before any field derived from the response is set, so a login failure throws and no
	 * instance is created.
	 */
	protected CLTransactionUtil(CLAPIUtil clUtil, String strUniqueDeviceId, 
			String strUsername, String strPassword, String strAuthCode) throws ExcryptException, CLAPIException{
		this.clUtil = clUtil;
		
		this.strUniqueDeviceId = strUniqueDeviceId;
		this.strUsername = strUsername;
		this.strPassword = strPassword;
		this.strAuthCode = strAuthCode;
		
		CLAPIUtil.LoginResponse resp = clUtil.login(strUniqueDeviceId, strUsername, strPassword, strAuthCode);
		bnLogin = true;
		if(strUsername!=null) bnNonMemberLogin = false;
		else bnNonMemberLogin = true;
		
		strServiceUniqueKey = resp.strServiceUniqueKey;
		strServiceName = resp.strServiceName;
		strASCRoleID = resp.strASCRoleID;
		
		strAPIDomain = strServiceName;
		if(!strAPIDomain.startsWith("https://")) strAPIDomain = "https://"+strAPIDomain;
		
	}
	
	public Boolean isNonMemberLogin(){
		return bnNonMemberLogin;
	}

	/**
	 * The show can be replaced freely until seats are held.
	 */
	public void selectShow(ShowBean showData) throws IllegalStateException{
		if(bnSeatHold) throw new IllegalStateException("Cannot change show after hold seat");
		if(!bnLogin) throw new IllegalStateException("Cannot change show after logout");
		this.showData = showData;
	}
	public ShowBean getShowBean(){
		return this.showData;
	}
	
	public boolean isHoldSeat(){
		return this.bnSeatHold;
	}
	
	/**
	 * Seat ids are appended without any duplicate check.
	 */
	public void addSeat(String strSeatId) throws IllegalStateException{
		if(bnSeatHold) throw new IllegalStateException("Cannot change seat after hold seat");
		if(!bnLogin) throw new IllegalStateException("Cannot change seat after logout");
		
		this.seatIdList.add(strSeatId);
	}
	
	public void addSeats(List<String> seatIdListTemp) throws IllegalStateException{
		if(bnSeatHold) throw new IllegalStateException("Cannot change seat after hold seat");
		if(!bnLogin) throw new IllegalStateException("Cannot change seat after logout");
				
		this.seatIdList.addAll(seatIdListTemp);
	}
	
	public void clearSeats() throws IllegalStateException{
		if(bnSeatHold) throw new IllegalStateException("Cannot change seat after hold seat");
		if(!bnLogin) throw new IllegalStateException("Cannot change seat after logout");
		this.seatIdList.clear();
	}
	
	/**
	 * Returns the internal list itself, so after a hold it reflects the sorted, server-confirmed
	 * order.
	 */
	public List<String> getSeatList(){
		return this.seatIdList;
	}
	
	/**
	 * Name is row followed by column, so row "A" and column "12" give "A12"; an unknown seat or an
	 * empty name yields null.
	 */
	public String getSeatName(String strSeatId) throws IllegalStateException{
		if(!bnSeatHold) throw new IllegalStateException("Cannot call this API before hold seat");
		
		String strSeatName  = mpSeatName.get(strSeatId);
		if(strSeatName==null||strSeatName.equals("")){
			strSeatName = null;
		}
		return strSeatName;
	}
	
	public String getComfirmationId(){
		return strComfirmationNo;
	}
	
	public double getTicketCharge(){
		return ftTicketCharge;
	}
	public double getDeliveryCharge(){
		return ftDeliveryCharge;
	}
	public double getTotalCharge(){
		return this.ftTotalCharge;
	}
	
	public String getMaskedCreditCard(){
		return strMaskedCreditCard;
	}
	
	/**
	 * Queries the server on every call and replaces the cached offer list with the result.
	 */
	public List<CLAPIUtil.SpecialOfferBean> getSpecialOfferBeanList() 
			throws IllegalStateException, ExcryptException, CLAPIException, ParseException{
		CLAPIUtil.GetSpecialOfferRespond getSpecialOfferRespond = 
				clUtil.getSpecialOffer(strServiceUniqueKey,
		        strUniqueDeviceId, strAPIDomain,DEFCOUNTRY);
		specialOfferBeanList = getSpecialOfferRespond.specialOfferBeanList;
		return specialOfferBeanList;
	}
	
	/**
	 * Returns true for any non-null response; server errors surface as exceptions, not as false.
	 */
	public boolean setSpecialOffer(String strSpecialOfferId) 
			throws IllegalStateException, ExcryptException, CLAPIException, ParseException{
		boolean bnReturn = false;
		CLAPIUtil.SetSpecialOfferRespond setSpecialOfferRespond = 
				clUtil.setSpecialOffer(strServiceUniqueKey,strUniqueDeviceId, strAPIDomain, strSpecialOfferId);
		if(setSpecialOfferRespond!=null){
			bnReturn = true;
		}
		return bnReturn;
	}
	
	public String getPaymentUrl() throws IllegalStateException, ExcryptException, CLAPIException, ParseException{
		CLAPIUtil.GetPaymentURLResponse getPaymentURLResponse = 
		clUtil.getPaymentURL(strServiceUniqueKey,strUniqueDeviceId, strAPIDomain);
		if(getPaymentURLResponse != null)
			return getPaymentURLResponse.strPaymentUrl;
		else
			return null;
	}
	
	/**
	 * First call holds the selected seats and then applies the requested types and prices; a later
	 * call only changes types. Both paths return the total charge from computeCharges.
	 */
	public double holdSeat(String strEMail, List<String> ticketTypeIdList, List<Double> priceAmountList) 
			throws IllegalStateException, ExcryptException, CLAPIException, ParseException{
		if(!bnSeatHold){
			if(!bnLogin) throw new IllegalStateException("Cannot hold seat after logout");
			
			if(showData==null) throw new IllegalStateException("Please selectShow before hold seat");
			
			// Seat, type and price lists must line up one-to-one; a mismatch is rejected before
			// any server call.
			if(seatIdList.size()!=ticketTypeIdList.size()||seatIdList.size()!=priceAmountList.size()) 
				throw new CLAPIException(0, "Number of seat do not match");
			
			this.strEMail = strEMail;
			
			// Seats are held with the first ticket type and price; the requested types are applied afterwards
			List<String> tempTicketTypeIdList = new ArrayList<String>();
			List<Double> tempPriceAmountList = new ArrayList<Double>();
			// Builds lists of the same length filled with the first entry, e.g. types [T1,T2,T3]
			// and prices [100,80,60] become [T1,T1,T1] and [100,100,100]. An empty list skips the
			// loop, so get(0) is never reached.
			for(String strSeatId:ticketTypeIdList){
				tempTicketTypeIdList.add(ticketTypeIdList.get(0));
				tempPriceAmountList.add(priceAmountList.get(0));
			}
			
			
			// The hold flag is set only after this call returns, so a failed hold leaves the seat
			// list editable.
			CLAPIUtil.HoldSeatRespond holdResult = 
					clUtil.holdSeat(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, 
					showData.strId, showData.dtShowDateTime, DEFCOUNTRY, seatIdList, tempTicketTypeIdList, tempPriceAmountList);
			bnSeatHold = true;
			// Type and price maps start fresh for this hold; the sub id and name maps are only
			// added to.
			mpTicketTypeId = new HashMap<String, String>();
			mpPriceAmount = new HashMap<String, Double>();
			List<CLAPIUtil.HoldSeatBean> holdSeatList = holdResult.holdSeatList;
			// Sorts the held seats by row, then column, using holdSeatBeanComparator.
			Collections.sort(holdSeatList,new CLTransactionUtil.holdSeatBeanComparator());
			for(CLAPIUtil.HoldSeatBean hsb:holdSeatList){
			}
			// Keeps only returned seats that were requested, in sorted order; a seat id listed
			// twice in seatIdList is added once per occurrence.
			List<String> ltSeatIdTemp = new ArrayList<String>();
			for(CLAPIUtil.HoldSeatBean hsb:holdSeatList){
				for(String seatid : seatIdList){
					if(seatid.equals(hsb.strSeatId)){
						ltSeatIdTemp.add(hsb.strSeatId);
						
						mpSeatSubId.put(hsb.strSeatId, hsb.strSeatSubId);
						mpTicketTypeId.put(hsb.strSeatId, hsb.strTicketTypeId);
						// The price is looked up by the seat's position in the original list,
						// which at this point holds the first price for every seat.
						mpPriceAmount.put(hsb.strSeatId, tempPriceAmountList.get(seatIdList.indexOf(hsb.strSeatId)));
						
						mpSeatName.put(hsb.strSeatId, hsb.strDetail_Row+hsb.strDetail_Col);
						
						mpSeatCol.put(hsb.strSeatId, hsb.strDetail_Col);
						mpSeatRow.put(hsb.strSeatId, hsb.strDetail_Row);
						if(_AbstractResourceTaker.ISDEBUG){
							Log.d(this.getClass().getName(),
								""+"strSeatId:"+hsb.strSeatId+";strSeatSubId:"+hsb.strSeatSubId+";strTicketTypeId:"+hsb.strTicketTypeId+
								";strDetail_Row:"+hsb.strDetail_Row+";strDetail_Col:"+hsb.strDetail_Col+";PriceAmount:"+mpPriceAmount.get(hsb.strSeatId));
						}
					}
				}
			}
			// From here changeTicketType pairs the caller's type and price lists by position with
			// this reordered list.
			seatIdList=ltSeatIdTemp;
			return changeTicketType(ticketTypeIdList, priceAmountList);
		}else{
			// A repeat call must give as many types as there are held seats.
			if(ticketTypeIdList.size()!=mpSeatSubId.size())
				throw new IllegalStateException("Cannot hold seat again");
			
			return changeTicketType(ticketTypeIdList, priceAmountList);
		}
	}
	
	// Orders seats by row then column; shorter names sort first, equal lengths compare lexically
	public static class holdSeatBeanComparator implements Comparator<CLAPIUtil.HoldSeatBean>{
		
		/**
		 * Null or equal names compare as 0. A shorter name sorts first, so "9" precedes "10";
		 * names of equal length compare lexically, so "A" precedes "B".
		 */
		private int compareName(String lhs, String rhs){
			int result = 0;
		     if(lhs != null && rhs !=null && !lhs.equals(rhs)){
		    	 if(lhs.length() == rhs.length()){
		    		 Log.d(this.getClass().getName(),
		    				 	lhs+".compareTo("+rhs+") : "+lhs.compareTo(rhs));
		    		 result = lhs.compareTo(rhs);
		    	 }else
		    		 result = lhs.length() - rhs.length();
		     }
			return result;
		}
		
		@Override
		public int compare(CLAPIUtil.HoldSeatBean lhs, CLAPIUtil.HoldSeatBean rhs) {
		     int result = 0;
		     if(lhs.strDetail_Row != null && rhs.strDetail_Row !=null){
		    	 if(compareName(lhs.strDetail_Row, rhs.strDetail_Row) == 0){
		    		 if(lhs.strDetail_Col != null && rhs.strDetail_Col !=null){
		    			 result = compareName(lhs.strDetail_Col, rhs.strDetail_Col);
		    		 }
		    	 }else{
		    		 result = compareName(lhs.strDetail_Row, rhs.strDetail_Row);
		    	 }
		     }else{
		    	 if(lhs.strDetail_Col != null && rhs.strDetail_Col !=null){
		    		 result = compareName(lhs.strDetail_Col, rhs.strDetail_Col);
		    	 }
		     }
		     return result;
		}
		
	}
	
	/**
	 * Sends each seat's current type and price together with the new ones, then records the new
	 * values and recomputes charges. The lists are matched to seatIdList by index.
	 */
	public double changeTicketType(List<String> ticketTypeIdList, List<Double> priceAmountList) 
			throws ExcryptException, CLAPIException, ParseException{
		if(!bnSeatHold)
			throw new IllegalStateException("Cannot change seattype before hold seat");

		if(!bnLogin) throw new IllegalStateException("Cannot change seattype after logout");
		
		if(showData==null) throw new IllegalStateException("Please selectShow before hold seat");
		
		if(seatIdList.size()!=ticketTypeIdList.size()||seatIdList.size()!=priceAmountList.size()) 
			throw new CLAPIException(0, "Number of seat do not match");

		// Old values come from the per-seat maps in seatIdList order, which must match the new
		// lists' order.
		List<String> seatSubIdList = new ArrayList<String>();
		List<String> ticketTypeIdOrgList = new ArrayList<String>();		
		List<Double> priceAmountOrgList = new ArrayList<Double>();
		
		int intSeatIndex = 0;
		for(String strSeatId:seatIdList){
			seatSubIdList.add(mpSeatSubId.get(strSeatId));
			ticketTypeIdOrgList.add(mpTicketTypeId.get(strSeatId));
			priceAmountOrgList.add(mpPriceAmount.get(strSeatId));
			if(CLAPIUtil.ISDEBUG)
				Log.d(this.getClass().getName(), 
							"changeTicketType: "+
								"Changing ticket type for "+strSeatId+" from "+
									mpTicketTypeId.get(strSeatId)+"("+mpPriceAmount.get(strSeatId)+") to "+
									ticketTypeIdList.get(intSeatIndex)+"("+priceAmountList.get(intSeatIndex)+")"
					);
			intSeatIndex++;
		};
		
		clUtil.changeTicketType(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, showData.strId, 
				seatIdList, seatSubIdList, ticketTypeIdOrgList, priceAmountOrgList, ticketTypeIdList, priceAmountList);
		
		// Maps are updated only after the server accepts the change, so a failure keeps the
		// previous types and prices.
		for(intSeatIndex = 0; intSeatIndex < seatIdList.size(); intSeatIndex++){
			String strSeatId = seatIdList.get(intSeatIndex);
			mpTicketTypeId.put(strSeatId, ticketTypeIdList.get(intSeatIndex));
			mpPriceAmount.put(strSeatId, priceAmountList.get(intSeatIndex));
		}
		return computeCharges();
	}
	
	/**
	 * On the first call per session, prepares the discount offer and overwrites each seat's sub
	 * id, type and price with the server's values. Every call then fetches charges, which must
	 * cover exactly as many tickets as seatIdList holds.
	 */
	private double computeCharges() 
			throws ExcryptException, CLAPIException, ParseException{
		if(!bnPreparedDiscountOffer){
			CLAPIUtil.PrepareDiscountOfferRespond disResult = 
					clUtil.prepareDiscountOffer(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, 
				DEFCOUNTRY, strEMail,null,null);
			
			for(CLAPIUtil.PrepareDiscountOfferSeatsBean pdosb:disResult.prepareDiscountOfferSeatsBeanList){
				for(CLAPIUtil.PrepareDiscountOfferSeatBean sb:pdosb.SeatBeanList){
					mpSeatSubId.put(sb.strSeatId, sb.strSubSeatId);
					mpTicketTypeId.put(sb.strSeatId, sb.strTicketTypeId);
					mpPriceAmount.put(sb.strSeatId, sb.ftPriceAmount);
				}
			}
			// Replaces the cached ticket type list returned by getTickTypeIdFromDiscount.
			ticketTypeIdList = disResult.ticketTypeIdList;
			bnPreparedDiscountOffer = true;
		}
		
		this.ftTicketTotalAmount = 0;
		
		CLAPIUtil.ComputeChargesRespond chargeResp = 
				clUtil.computeCharges(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, DEFDELIVERYMETHOD, DEFPRICEZONE);
		
		if(chargeResp.intNoOfTicket!=seatIdList.size()) 
			throw new CLAPIException(0, "Number of seat do not match from Cityline server");
		this.ftTicketCharge = chargeResp.ftTotalTicketCharge;
		this.ftDeliveryCharge = chargeResp.ftDeliveryCharge;
		
		// The total charge comes from the response's total ticket amount; the masked card and card
		// points are refreshed here as well.
		this.ftTotalCharge = chargeResp.ftTotalTicketAmount;
		this.strMaskedCreditCard = chargeResp.strMaskedCreditCard;
		this.strBonsPoints = chargeResp.strCardPoints;
		
		return ftTotalCharge;
	}
	
	/**
	 * Wraps the single show's seats, sub ids, types and prices into maps keyed by show id and
	 * sends them with the stored charges. No state flags are checked, and a null show throws
	 * NullPointerException. Success stores the confirmation number and marks the session
	 * completed.
	 */
	public void confirmTransaction() 
			throws ExcryptException, CLAPIException{
		List<String> strShowIdList = new ArrayList<String>();
		strShowIdList.add(showData.strId);
		
		Map<String, List<String>> mpSeatsIdList = new HashMap<String, List<String>>();
		mpSeatsIdList.put(showData.strId, seatIdList);
		
		List<String> seatSubIdList = new ArrayList<String>();
		List<String> ticketTypeIdList = new ArrayList<String>();		
		List<Double> priceAmountList = new ArrayList<Double>();
		for(String strSeatId:seatIdList){
			seatSubIdList.add(mpSeatSubId.get(strSeatId));
			ticketTypeIdList.add(mpTicketTypeId.get(strSeatId));
			priceAmountList.add(this.mpPriceAmount.get(strSeatId));
		}
		Map<String, List<String>> mpSeatsSubIdList = new HashMap<String, List<String>>();
		mpSeatsSubIdList.put(showData.strId, seatSubIdList);
		
		Map<String, List<String>> mpTicketTypeIdList = new HashMap<String, List<String>>();
		mpTicketTypeIdList.put(showData.strId, ticketTypeIdList);
		
		Map<String, List<Double>> mpPriceAmount = new HashMap<String, List<Double>>();
		mpPriceAmount.put(showData.strId, priceAmountList);
		
		CLAPIUtil.ConfirmPaymentRespond confirmResp = clUtil.confirmPayment(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, 
				seatIdList.size(), ftTotalCharge,ftTicketCharge,ftDeliveryCharge, strShowIdList, mpSeatsIdList, mpSeatsSubIdList, mpTicketTypeIdList, mpPriceAmount);
		strComfirmationNo = confirmResp.strConfirmationNo;
		strMaskedCreditCard = confirmResp.strMaskedCreditCard;
		
		bnCompleted = true;
		
	}
	
	/**
	 * Releases held seats only when the purchase was not confirmed, then ends the login. Each step
	 * has its own try block, so a failed release still lets logout run; errors are printed rather
	 * than thrown.
	 */
	public void logout(){
		try{
			if(bnSeatHold&&!bnCompleted){
				List<String> strShowIdList = new ArrayList<String>();
				strShowIdList.add(showData.strId);
				
				// Same single-show maps as confirmTransaction, without prices.
				Map mpSeatsIdList = new HashMap<String, List<String>>();
				mpSeatsIdList.put(showData.strId, seatIdList);
				
				List<String> seatSubIdList = new ArrayList<String>();
				List<String> ticketTypeIdList = new ArrayList<String>();		
				for(String strSeatId:seatIdList){
					seatSubIdList.add(mpSeatSubId.get(strSeatId));
					ticketTypeIdList.add(mpTicketTypeId.get(strSeatId));
				}
				
				Map<String, List<String>> mpSeatsSubIdList = new HashMap<String, List<String>>();
				mpSeatsSubIdList.put(showData.strId, seatSubIdList);
				
				Map<String, List<String>> mpTicketTypeIdList = new HashMap<String, List<String>>();
				mpTicketTypeIdList.put(showData.strId, ticketTypeIdList);
				
				clUtil.releaseSeat(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, strShowIdList, mpSeatsIdList, mpSeatsSubIdList, mpTicketTypeIdList);
				// The hold flag is cleared only when the release call succeeds.
				bnSeatHold = false;
				
			}
		}catch(Exception ex){
			System.err.println("Unexcepted error while releasing seat: "+ex);
			ex.printStackTrace(System.err);
		}
		try{
			if(bnLogin){
				clUtil.logout(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain);
				bnLogin = false;				
			}
		}catch(Exception ex){
			System.err.println("Unexcepted error while logout: "+ex);
			ex.printStackTrace(System.err);		
		}
	}
	
	public List<CLAPIUtil.TicketTypeId> getTickTypeIdFromDiscount(){
		return this.ticketTypeIdList;
	}
	
	/**
	 * This instance stays logged out; the returned instance logs in again with the stored
	 * credentials and starts with no show, seats or holds.
	 */
	public CLTransactionUtil logoutAndLoginAgain() throws ExcryptException, CLAPIException{
		this.logout();
		return new CLTransactionUtil(clUtil, strUniqueDeviceId, strUsername, strPassword, strAuthCode);
	}
	
	public String getBonusPoint(){
		return this.strBonsPoints;
	}
	
}
