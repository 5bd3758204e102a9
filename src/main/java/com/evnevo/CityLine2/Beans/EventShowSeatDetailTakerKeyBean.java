/*
 * Bundles the show, house and, optionally, price zone ids used together as one lookup key; the
 * two-argument constructor leaves strPriceZoneId null.
 */
package com.evnevo.CityLine2.Beans;

/**
 * Key for looking up event show seat details
 */
public class EventShowSeatDetailTakerKeyBean {
	public String strShowId;
	public String strHouseId;
	public String strPriceZoneId;
	
	public EventShowSeatDetailTakerKeyBean(String strShowId, String strHouseId){
		this.strShowId = strShowId;
		this.strHouseId = strHouseId;
	}
	
	public EventShowSeatDetailTakerKeyBean(String strShowId, String strHouseId, String strPriceZoneId){
		this.strShowId = strShowId;
		this.strHouseId = strHouseId;
		this.strPriceZoneId = strPriceZoneId;
	}
}
