/*
 * Holds the seat layout of one show and house: the seat width and height, and one SeatBean per
 * SEAT element under the first SEAT_LIST. Each seat is built by the parsing constructor of
 * SeatBean.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

import java.util.ArrayList;

public class ShowSeatDetailsBean extends _AbstractBaseBean{

    public String strShowId;
    public String strHouseId;
    public String strSeatPlanUrl;

    public String strSeatWidth; // SEAT_LIST/SEAT_WIDTH
    public String strSeatHeight; // SEAT_LIST/SEAT_HEIGHT

    public BeanArrayList<SeatBean> seatList = new BeanArrayList<SeatBean>(); // SEAT_LIST

    public ShowSeatDetailsBean(){
        super();
    }
    
    public ShowSeatDetailsBean(_AbstractSubData sd){
        super(sd);

        strShowId = sd.getTagText("SHOW_OID");
        strHouseId = sd.getTagText("HOUSE_OID");

        // Only the first SEAT_LIST match is used, and the code assumes at least one exists.
        _AbstractSubData seatListData = sd.getItems("", "SEAT_LIST").get(0);

        strSeatWidth = seatListData.getTagText("SEAT_WIDTH");
        strSeatHeight = seatListData.getTagText("SEAT_HEIGHT");
        
        // A null or empty SEAT result leaves seatList empty rather than null, since it is created
        // at declaration.
        ArrayList<_AbstractSubData> seatDataList = seatListData.getItems("", "SEAT");
        if(seatDataList!=null && seatDataList.size()>0){
            for(_AbstractSubData seatdata:seatDataList){
                seatList.add(new SeatBean(seatdata));
            }
        }else{
            return;
        }

    }

    
}
