/*
 * Holds the master reference lists parsed from one response (categories, presenters, venues,
 * ticket types, price zones, countries, regions, delivery and payment methods) along with the
 * response time. update parses each list from its MASTER_INFO_LIST path and keeps only beans whose
 * status is set. It then combines them with the list already held through _AbstractBaseBean.merge,
 * so a later call on another response is combined with the earlier data. The static merge folds a
 * second bean's lists into a first one the same way. The nested comparator orders venues for
 * sorting.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.Tools.XML._AbstractSubData;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MiscellaneousBean implements Serializable
{
	public List<CategoryBean> categoryList;
	public List<SubCategoryBean> subCategoryList;
	public List<PresenterBean> presenterList;
	public List<VenueBean> venueList;

	public List<VenueFacilityBean> venueFacilityList;
	public List<TicketTypeBean> ticketTypeList;
	public List<PriceZoneBean> priceZoneList;

	public List<CountryBean> countryList;
	public List<RegionBean> regionList;
	public List<DeliveryMethodBean> deliveryMethodList;
	public List<PaymentMethodBean> paymentMethodList;
	/**
	 * Response time of the most recently applied data. Both update and the static merge overwrite
	 * it.
	 */
	public Date dtRetrievalDate;

	/**
	 * Construction is just a first update. Every list field is still null here, so each merge call
	 * in update receives null as the held list.
	 */
	public MiscellaneousBean(_AbstractSubData qr)throws ParseException
	{
		update(qr);
	}
	public void update(_AbstractSubData qr)throws ParseException
	{
		// The response time is parsed before any list, so a ParseException here leaves every list
		// as it was.
		dtRetrievalDate=CLAPIUtil.retrievalRespSdf.parse(qr.getAttribute("RESPONSETIME"));

		// An absent list tag yields null here, but beanList is still created empty, so merge
		// always gets a non-null second argument.
		List<_AbstractSubData> tagList=qr.getItems("MASTER_INFO_LIST.CATEGORY_LIST","CATEGORY");
		List<CategoryBean> beanList=new ArrayList<CategoryBean>();
		if(tagList!=null)
		for(_AbstractSubData sd:tagList)
		{
			CategoryBean bean=new CategoryBean(sd);
			// The same filter runs for every list below: an entry whose strStatus is null is not
			// passed to merge.
			if(bean!=null&&bean.strStatus!=null)
				beanList.add(bean);
		}
		// The field is replaced by merge's result rather than by the new list. The unchecked cast
		// relies on merge returning a list of the same element type.
		categoryList=(List<CategoryBean>)_AbstractBaseBean.merge(categoryList,beanList);
		
		tagList=qr.getItems("MASTER_INFO_LIST.SUBCATEGORY_LIST","SUBCATEGORY");
		List<SubCategoryBean> subCategoryBeanList=new ArrayList<SubCategoryBean>();
		if(tagList!=null)
			for(_AbstractSubData sd:tagList)
			{
				SubCategoryBean bean=new SubCategoryBean(sd);
				if(bean!=null&&bean.strStatus!=null)
					subCategoryBeanList.add(bean);
			}
		this.subCategoryList=(List<SubCategoryBean>)_AbstractBaseBean.merge(subCategoryList,subCategoryBeanList);
		
		tagList=qr.getItems("MASTER_INFO_LIST.PRESENTER_LIST","PRESENTER");
		
		List<PresenterBean> presenterBeanList=new ArrayList<PresenterBean>();
		if(tagList!=null)
		for(_AbstractSubData sd:tagList)
		{
			PresenterBean bean=new PresenterBean(sd);
			if(bean!=null&&bean.strStatus!=null)
				presenterBeanList.add(bean);
		}
		presenterList=(List<PresenterBean>)_AbstractBaseBean.merge(presenterList,presenterBeanList);

		tagList=qr.getItems("MASTER_INFO_LIST.VENUE_LIST","VENUE");
		
		List<VenueBean> venueBeanList=new ArrayList<VenueBean>();
		if(tagList!=null)
		for(_AbstractSubData sd:tagList)
		{
			VenueBean bean=new VenueBean(sd);
			if(bean!=null&&bean.strStatus!=null)
				venueBeanList.add(bean);
		}
		venueList=(List<VenueBean>)_AbstractBaseBean.merge(venueList,venueBeanList);

		tagList=qr.getItems("MASTER_INFO_LIST.VENUE_FACILITY_LIST","VENUE_FACILITY");
		

		List<VenueFacilityBean> venueFacilityBeanList=new ArrayList<VenueFacilityBean>();
		if(tagList!=null)
		for(_AbstractSubData sd:tagList)
		{
			VenueFacilityBean bean=new VenueFacilityBean(sd);
			if(bean!=null&&bean.strStatus!=null)
				venueFacilityBeanList.add(bean);
		}
		venueFacilityList=(List<VenueFacilityBean>)_AbstractBaseBean.merge(venueFacilityList,venueFacilityBeanList);

		// Ticket types and price zones come from the TIXTYPE and PRCZONE element names.
		tagList=qr.getItems("MASTER_INFO_LIST.TIXTYPE_LIST","TIXTYPE");
		List<TicketTypeBean> ticketTypeBeanList=new ArrayList<TicketTypeBean>();
		if(tagList!=null)
		for(_AbstractSubData sd:tagList)
		{
			TicketTypeBean bean=new TicketTypeBean(sd);
			if(bean!=null&&bean.strStatus!=null)
				ticketTypeBeanList.add(bean);
		}

		ticketTypeList=(List<TicketTypeBean>)_AbstractBaseBean.merge(ticketTypeList,ticketTypeBeanList);

		tagList=qr.getItems("MASTER_INFO_LIST.PRCZONE_LIST","PRCZONE");
		List<PriceZoneBean> priceZoneBeanList=new ArrayList<PriceZoneBean>();
		if(tagList!=null)
		for(_AbstractSubData sd:tagList)
		{
			PriceZoneBean bean=new PriceZoneBean(sd);
			if(bean!=null&&bean.strStatus!=null)
				priceZoneBeanList.add(bean);
		}
		priceZoneList=(List<PriceZoneBean>)_AbstractBaseBean.merge(priceZoneList,priceZoneBeanList);

		tagList=qr.getItems("MASTER_INFO_LIST.COUNTRY_LIST","COUNTRY");
		List<CountryBean> countryBeanList=new ArrayList<CountryBean>();
		if(tagList!=null)
		for(_AbstractSubData sd:tagList)
		{
			CountryBean bean=new CountryBean(sd);
			if(bean!=null&&bean.strStatus!=null)
				countryBeanList.add(bean);
		}
		countryList=(List<CountryBean>)_AbstractBaseBean.merge(countryList,countryBeanList);

		tagList=qr.getItems("MASTER_INFO_LIST.REGION_LIST","REGION");
		List<RegionBean> regionBeanList=new ArrayList<RegionBean>();
		if(tagList!=null)
		for(_AbstractSubData sd:tagList)
		{
			RegionBean bean=new RegionBean(sd);
			if(bean!=null&&bean.strStatus!=null)
				regionBeanList.add(bean);
		}
		regionList=(List<RegionBean>)_AbstractBaseBean.merge(regionList,regionBeanList);

		tagList=qr.getItems("MASTER_INFO_LIST.DELIVERY_METHOD_LIST","DELIVERY_METHOD");
		List<DeliveryMethodBean> deliveryMethodBeanList=new ArrayList<DeliveryMethodBean>();
		if(tagList!=null)
		for(_AbstractSubData sd:tagList)
		{
			DeliveryMethodBean bean=new DeliveryMethodBean(sd);
			if(bean!=null&&bean.strStatus!=null)
				deliveryMethodBeanList.add(bean);
		}
		deliveryMethodList=(List<DeliveryMethodBean>)_AbstractBaseBean.merge(deliveryMethodList,deliveryMethodBeanList);

		tagList=qr.getItems("MASTER_INFO_LIST.PAYMENT_METHOD_LIST","PAYMENT_METHOD");
		List<PaymentMethodBean> paymentMethodBeanList=new ArrayList<PaymentMethodBean>();
		if(tagList!=null)
		for(_AbstractSubData sd:tagList)
		{
			PaymentMethodBean bean=new PaymentMethodBean(sd);
			if(bean!=null&&bean.strStatus!=null)
				paymentMethodBeanList.add(bean);
		}
		paymentMethodList=(List<PaymentMethodBean>)_AbstractBaseBean.merge(paymentMethodList,paymentMethodBeanList);

	
	}

	/**
	 * Folds delta into full list by list and returns full itself, so the caller's full object is
	 * changed in place and delta's lists are only read.
	 */
	public static MiscellaneousBean merge(MiscellaneousBean full,MiscellaneousBean delta)
	{

		full.categoryList=(List<CategoryBean>)_AbstractBaseBean.merge(full.categoryList,delta.categoryList);
				
		full.subCategoryList=(List<SubCategoryBean>)_AbstractBaseBean.merge(full.subCategoryList,delta.subCategoryList);
			
		full.presenterList=(List<PresenterBean>)_AbstractBaseBean.merge(full.presenterList,delta.presenterList);
			
		full.venueList=(List<VenueBean>)_AbstractBaseBean.merge(full.venueList,delta.venueList);
			
		full.venueFacilityList=(List<VenueFacilityBean>)_AbstractBaseBean.merge(full.venueFacilityList,delta.venueFacilityList);
		full.ticketTypeList=(List<TicketTypeBean>)_AbstractBaseBean.merge(full.ticketTypeList,delta.ticketTypeList);
		full.priceZoneList=(List<PriceZoneBean>)_AbstractBaseBean.merge(full.priceZoneList,delta.priceZoneList);
		full.countryList=(List<CountryBean>)_AbstractBaseBean.merge(full.countryList,delta.countryList);
		full.regionList=(List<RegionBean>)_AbstractBaseBean.merge(full.regionList,delta.regionList);
		full.deliveryMethodList=(List<DeliveryMethodBean>)_AbstractBaseBean.merge(full.deliveryMethodList,delta.deliveryMethodList);
		full.paymentMethodList=(List<PaymentMethodBean>)_AbstractBaseBean.merge(full.paymentMethodList,delta.paymentMethodList);
		// The date is copied without any comparison, so merging a delta with an older response
		// time moves the date backwards.
		full.dtRetrievalDate=delta.dtRetrievalDate;
		
		return full;

	}
	
	// Orders venues by their sequence number
	public static class venueComparator implements Comparator<VenueBean>
	{
		/**
		 * Ascending by intSeq. For sequences 3 and 5 it returns -1, and equal sequences give 0, so
		 * a stable sort such as Collections.sort keeps tied venues in their prior order.
		 */
		@Override
		public int compare(VenueBean vb1,VenueBean vb2)
		{
			String strVb1Eng=null,strVb2Eng=null;
			if(vb1.strRemark_eng!=null)
				strVb1Eng=vb1.strRemark_eng;
			if(vb2.strRemark_eng!=null)
				strVb2Eng=vb2.strRemark_eng;
			
			int intVB1seq=vb1.intSeq;
			int intVB2seq=vb2.intSeq;
			
			// Comparing values instead of subtracting them avoids int overflow on extreme sequence
			// numbers.
			return (intVB1seq>intVB2seq?1:(intVB1seq<intVB2seq?-1:0));
		}

	}

}
