/*
 * Holds the seat status list for one show and house, building one SeatStatusBean per item found
 * when getItems is called with SEAT_STATUS_LIST and SEAT_STATUS.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

import java.util.ArrayList;

public class ShowSeatStatusBean extends _AbstractBaseBean{

    public String strShowId;
    public String strHouseId;
    public BeanArrayList<SeatStatusBean> seatStatusList = new BeanArrayList<SeatStatusBean>(); // SEAT_STATUS_LIST

    public ShowSeatStatusBean(){
        super();
    }
    
    public ShowSeatStatusBean(_AbstractSubData sd){

        strShowId = sd.getTagText("SHOW_OID");
        strHouseId = sd.getTagText("HOUSE_OID");
        
        // Because seatStatusList is created at declaration, it stays empty, not null, when no
        // items come back.
        ArrayList<_AbstractSubData> seatStatusDataList = sd.getItems("SEAT_STATUS_LIST", "SEAT_STATUS");
        if(seatStatusDataList!=null && seatStatusDataList.size()>0){
            for(_AbstractSubData ssd:seatStatusDataList){
                seatStatusList.add(new SeatStatusBean(ssd));
            }
        }else{
            return;
        }
    }
}
