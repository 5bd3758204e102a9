/*
 * Turns one delivery-method element into a bean. The parent constructor parses the common name and
 * description. This constructor then reads the English, TC and SC terms texts, a yes/no address
 * flag, two day counts, and the country and region ids that the method lists.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.Tools.XML._AbstractSubData;

import java.util.ArrayList;
import java.util.List;

public class DeliveryMethodBean extends _AbstractNameDescBean {
	public String strTermsCond_eng;
	public String strTermsCond_tc;
	public String strTermsCond_sc;	
	public boolean bnWithTxnAddress=false;
	/**
	 * -1 is the starting value and is also passed to string2int below as the fallback for both day
	 * counts.
	 */
	public int intEffectDaysBeforeShowday=-1;
	public int intEffectStartDays=-1;
	public String strCheckAddressLevel;
	public List<String> strCountryIdList;
	public List<String> strRegionIdList;
	
	public DeliveryMethodBean(_AbstractSubData sd)
	{
		super(sd);
		
		strTermsCond_eng=sd.getTagText("TERMS_CONDITIONS.ENG");
		strTermsCond_tc=sd.getTagText("TERMS_CONDITIONS.TC");
		strTermsCond_sc=sd.getTagText("TERMS_CONDITIONS.SC");

		String strWithTxnAddress=sd.getTagText("WITH_TXN_ADDRESS");
		// Only a case-insensitive "y" gives true. A missing tag or any other text, such as "N" or
		// "yes", gives false.
		bnWithTxnAddress=(strWithTxnAddress!=null?strWithTxnAddress.toLowerCase().equals("y"):false); 
		
		strCheckAddressLevel=sd.getTagText("CHECK_ADDRESS_LEVEL");
		intEffectDaysBeforeShowday=CLAPIUtil.string2int(sd.getTagText("EFFECTIVE_DAYS_BEFORE_SHOWDAY"),-1);
		intEffectStartDays=CLAPIUtil.string2int(sd.getTagText("EFFECTIVE_START_DAYS"),-1);
		
		List<_AbstractSubData> countryTagList=sd.getItems("COUNTRY_LIST","COUNTRY");
		// The country list is always created, so it is empty rather than null when COUNTRY_LIST is
		// absent.
		strCountryIdList=new ArrayList<String>();
		if(countryTagList!=null)
			for(_AbstractSubData countryTag:countryTagList)
			{
				String strCountryId=countryTag.getAttribute("OID");
				strCountryIdList.add(strCountryId);
			}
		List<_AbstractSubData> regionTagList=sd.getItems("DELIVERY_REGION_LIST","DELIVERY_REGION");
		// strRegionIdList is created only inside this branch, so it stays null when
		// DELIVERY_REGION_LIST is absent. Callers must null-check it, unlike the country list.
		if(regionTagList!=null)
		{
			strRegionIdList=new ArrayList<String>();
			for(_AbstractSubData regionTag:regionTagList)
			{
				String strRegionId=regionTag.getAttribute("OID");
				strRegionIdList.add(strRegionId);
			}
		}
	}
	

	
}
