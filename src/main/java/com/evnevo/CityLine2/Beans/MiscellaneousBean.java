/*
 * Loads the master info zip into one bean list per kind of reference data. The stream constructor
 * passes the zip to CLAPIUtil2.unzipToFile with this object as the callback, and getData handles
 * one extracted XML file: it picks the target list by file-name prefix, turns each row element
 * into a bean and merges the result into any list already loaded. Failures inside getData are
 * stored in the error fields instead of thrown, and the constructor rethrows them once unzipping
 * returns.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.CityLine2.CLAPI2Exception;
import com.evnevo.CityLine2.CLAPIUtil2;
import com.evnevo.Tools.XML.QuickReaderJDOM;
import com.evnevo.Tools.XML._AbstractSubData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.List;
import java.util.zip.ZipException;

import org.jdom.JDOMException;

/**
 * Miscellaneous data. extracted from master info zip. refers to MIP xml
 */
public class MiscellaneousBean implements CLAPIUtil2.CallBack<File>, Serializable {

	private static final long serialVersionUID = 1771423443279929712L;
	
	/**
	 * Each list stays null until a file with its prefix is read, so a kind absent from the zip
	 * leaves its field null.
	 */
	public BeanArrayList<CategoryBean> categoryList;
	public BeanArrayList<SubCategoryBean> subCategoryList;
	public BeanArrayList<PresenterBean> presenterList;
	public BeanArrayList<VenueBean> venueList;
	public BeanArrayList<VenueFacilityBean> venueFacilityList;
	public BeanArrayList<TicketTypeBean> ticketTypeList;
	public BeanArrayList<PriceZoneBean> priceZoneList;
	public BeanArrayList<CountryBean> countryList;
	public BeanArrayList<RegionBean> regionList;
	public BeanArrayList<DeliveryMethodBean> deliveryMethodList;
	public BeanArrayList<DeliveryRegionBean> deliveryRegionList;
	public BeanArrayList<PaymentMethodBean> paymentMethodList;
	public BeanArrayList<DeliveryMethodLocationBean> deliveryMethodLocationList;
	
	/**
	 * Set by getData when a file fails and rethrown by the stream constructor; null means no error
	 * of that kind.
	 */
	public CLAPI2Exception errorCE = null;
	public IOException errorIOE = null;
	public ParseException errorPE = null;
	
	/**
	 * Leaves every list and error field null.
	 */
	public MiscellaneousBean(){
		super();
	}
	
	public MiscellaneousBean(InputStream zipInputStream) throws CLAPI2Exception, ZipException, IOException, ParseException{
		CLAPIUtil2.unzipToFile(zipInputStream, this);
		// The check order decides which error surfaces when several kinds were stored:
		// CLAPI2Exception first, then IOException, then ParseException.
		if(errorCE != null)throw errorCE;
		if(errorIOE != null)throw errorIOE;
		if(errorPE != null)throw errorPE;
	}
	
	@Override
	public void getXMLData(_AbstractSubData qr){
	}
	
	/**
	 * Prefix tests run in order and the first match wins; for example delivery_region_1.xml fails
	 * both delivery_method tests and reaches the delivery_region branch, while region_1.xml
	 * matches region earlier.
	 */
	@Override
	public void getData(File xmlFile) throws JDOMException {
		try{
			
			String strXmlFileName = xmlFile.getName();
			// A JDOMException from parsing leaves getData directly, while IOException and
			// CLAPI2Exception are caught below and stored.
			_AbstractSubData qr = new QuickReaderJDOM(xmlFile);
			
			if(strXmlFileName.startsWith("category")){
				try{
					// The list's retrieval date is parsed from the root's RESPONSETIME attribute;
					// a ParseException here is wrapped as a CLAPI2Exception with code -999 and
					// stored in errorCE.
					BeanArrayList<CategoryBean> result = new BeanArrayList<CategoryBean>(qr);
					// Rows are the CATEGORY children of MASTER_INFO_LIST; each later branch reads
					// its own tag name the same way.
					List<_AbstractSubData> tagList = qr.getItems("MASTER_INFO_LIST","CATEGORY");
					for(_AbstractSubData sd : tagList){
						result.add(new CategoryBean(sd));
					}
					// When an earlier file already filled this list, the old list and the new rows
					// go to merge and the returned collection, cast back, becomes the field; the
					// first file's list is stored as is.
					if(categoryList != null){
						result = (BeanArrayList<CategoryBean>) _AbstractBaseBean.merge(categoryList, result);
					}
					categoryList = result;
				}catch(ParseException ex){
					throw new CLAPI2Exception("Parsing exception on category", ex);
				}
			
			}else if(strXmlFileName.startsWith("sub_category")){
				try{
					// Same steps as the category branch: a new list dated from RESPONSETIME, one
					// bean per SUBCATEGORY row, then a merge with any earlier list.
					BeanArrayList<SubCategoryBean> result = new BeanArrayList<SubCategoryBean>(qr);
					for(_AbstractSubData sd : qr.getItems("MASTER_INFO_LIST","SUBCATEGORY")){
						result.add(new SubCategoryBean(sd));
					}
					if(subCategoryList != null){
						result = (BeanArrayList<SubCategoryBean>) _AbstractBaseBean.merge(subCategoryList, result);
					}
					subCategoryList = result;
				}catch(ParseException ex){
					throw new CLAPI2Exception("Parsing exception on subcategory", ex);
				}
				
			}else if(strXmlFileName.startsWith("presenter")){
				try{
					BeanArrayList<PresenterBean> result = new BeanArrayList<PresenterBean>(qr);
					for(_AbstractSubData sd : qr.getItems("MASTER_INFO_LIST","PRESENTER")){
						result.add(new PresenterBean(sd));
					}
					if(presenterList != null){
						result = (BeanArrayList<PresenterBean>) _AbstractBaseBean.merge(presenterList, result);
					}
					presenterList = result;
				}catch(ParseException ex){
					throw new CLAPI2Exception("Parsing exception on subcategory", ex);
				}
			
			}else if(strXmlFileName.startsWith("venue") && !strXmlFileName.startsWith("venue_facility")){
				try{
					BeanArrayList<VenueBean> result = new BeanArrayList<VenueBean>(qr);
					for(_AbstractSubData sd : qr.getItems("MASTER_INFO_LIST","VENUE")){
						result.add(new VenueBean(sd));
					}
					if(venueList != null){
						result = (BeanArrayList<VenueBean>) _AbstractBaseBean.merge(venueList, result);
					}
					venueList = result;
				}catch(ParseException ex){
					throw new CLAPI2Exception("Parsing exception on venue", ex);
				}
				
			}else if(strXmlFileName.startsWith("venue_facility")){
				try{
					BeanArrayList<VenueFacilityBean> result = new BeanArrayList<VenueFacilityBean>(qr);
					for(_AbstractSubData sd : qr.getItems("MASTER_INFO_LIST","VENUE_FACILITY")){
						result.add(new VenueFacilityBean(sd));
					}
					if(venueFacilityList != null){
						result = (BeanArrayList<VenueFacilityBean>) _AbstractBaseBean.merge(venueFacilityList, result);
					}
					venueFacilityList = result;
				}catch(ParseException ex){
					throw new CLAPI2Exception("Parsing exception on venue facility", ex);
				}
			
			}else if(strXmlFileName.startsWith("ticket_type")){
				try{
					BeanArrayList<TicketTypeBean> result = new BeanArrayList<TicketTypeBean>(qr);
					for(_AbstractSubData sd : qr.getItems("MASTER_INFO_LIST","TICKET_TYPE")){
						result.add(new TicketTypeBean(sd));
					}
					if(ticketTypeList != null){
						result = (BeanArrayList<TicketTypeBean>) _AbstractBaseBean.merge(ticketTypeList, result);
					}
					ticketTypeList = result;
				}catch(ParseException ex){
					throw new CLAPI2Exception("Parsing exception on ticket type", ex);
				}
			
			}else if(strXmlFileName.startsWith("price_zone")){
				try{
					BeanArrayList<PriceZoneBean> result = new BeanArrayList<PriceZoneBean>(qr);
					for(_AbstractSubData sd : qr.getItems("MASTER_INFO_LIST","PRICE_ZONE")){
						result.add(new PriceZoneBean(sd));
					}
					if(priceZoneList != null){
						result = (BeanArrayList<PriceZoneBean>) _AbstractBaseBean.merge(priceZoneList, result);
					}
					priceZoneList = result;
				}catch(ParseException ex){
					throw new CLAPI2Exception("Parsing exception on price zone", ex);
				}
			
			}else if(strXmlFileName.startsWith("country")){
				try{
					BeanArrayList<CountryBean> result = new BeanArrayList<CountryBean>(qr);
					for(_AbstractSubData sd : qr.getItems("MASTER_INFO_LIST","COUNTRY")){
						result.add(new CountryBean(sd));
					}
					if(countryList != null){
						result = (BeanArrayList<CountryBean>) _AbstractBaseBean.merge(countryList, result);
					}
					countryList = result;
				}catch(ParseException ex){
					throw new CLAPI2Exception("Parsing exception on country", ex);
				}
			
			}else if(strXmlFileName.startsWith("region")){
				try{
					BeanArrayList<RegionBean> result = new BeanArrayList<RegionBean>(qr);
					for(_AbstractSubData sd : qr.getItems("MASTER_INFO_LIST","REGION")){
						result.add(new RegionBean(sd));
					}
					if(regionList != null){
						result = (BeanArrayList<RegionBean>) _AbstractBaseBean.merge(regionList, result);
					}
					regionList = result;
				}catch(ParseException ex){
					throw new CLAPI2Exception("Parsing exception on region", ex);
				}
			
			}else if(strXmlFileName.startsWith("delivery_method") && !strXmlFileName.startsWith("delivery_method_location")){
				try{
					BeanArrayList<DeliveryMethodBean> result = new BeanArrayList<DeliveryMethodBean>(qr);
					for(_AbstractSubData sd : qr.getItems("MASTER_INFO_LIST","DELIVERY_METHOD")){
						result.add(new DeliveryMethodBean(sd));
					}
					if(deliveryMethodList != null){
						result = (BeanArrayList<DeliveryMethodBean>) _AbstractBaseBean.merge(deliveryMethodList, result);
					}
					deliveryMethodList = result;
				}catch(ParseException ex){
					throw new CLAPI2Exception("Parsing exception on delivery method", ex);
				}
			
			}else if(strXmlFileName.startsWith("payment_method")){
				try{
					BeanArrayList<PaymentMethodBean> result = new BeanArrayList<PaymentMethodBean>(qr);
					for(_AbstractSubData sd : qr.getItems("MASTER_INFO_LIST","PAYMENT_METHOD")){
						result.add(new PaymentMethodBean(sd));
					}
					if(paymentMethodList != null){
						result = (BeanArrayList<PaymentMethodBean>) _AbstractBaseBean.merge(paymentMethodList, result);
					}
					paymentMethodList = result;
				}catch(ParseException ex){
					throw new CLAPI2Exception("Parsing exception on payment method", ex);
				}
			
			}else if(strXmlFileName.startsWith("delivery_method_location")){
				try{
					BeanArrayList<DeliveryMethodLocationBean> result = new BeanArrayList<DeliveryMethodLocationBean>(qr);
					for(_AbstractSubData sd : qr.getItems("MASTER_INFO_LIST","DELIVERY_METHOD_LOCATION")){
						result.add(new DeliveryMethodLocationBean(sd));
					}
					if(deliveryMethodLocationList != null){
						result = (BeanArrayList<DeliveryMethodLocationBean>) _AbstractBaseBean.merge(deliveryMethodLocationList, result);
					}
					deliveryMethodLocationList = result;
				}catch(ParseException ex){
					throw new CLAPI2Exception("Parsing exception on delivery method location", ex);
				}
			
			}else if(strXmlFileName.startsWith("delivery_region")){
				try{
					// Reached only for names that matched none of the earlier prefixes, including
					// delivery_region ones.
					BeanArrayList<DeliveryRegionBean> result = new BeanArrayList<DeliveryRegionBean>(qr);
					for(_AbstractSubData sd : qr.getItems("MASTER_INFO_LIST","DELIVERY_REGION")){
						result.add(new DeliveryRegionBean(sd));
					}
					if(deliveryRegionList != null){
						result = (BeanArrayList<DeliveryRegionBean>) _AbstractBaseBean.merge(deliveryRegionList, result);
					}
					deliveryRegionList = result;
				}catch(ParseException ex){
					throw new CLAPI2Exception("Parsing exception on delivery method location", ex);
				}
			}else{
				// A file with no known prefix is recorded as a -999 error rather than skipped, so
				// the stream constructor then throws it.
				throw new CLAPI2Exception(-999, "Unexpected XML file name on master info zip: "+strXmlFileName);
			}
		}catch(CLAPI2Exception ex){
			// Each store replaces the previous error, so when several files fail only the last
			// error of each kind is kept.
			errorCE = ex;
		}catch(IOException ex){
			errorIOE = ex;
		}
	}
}
