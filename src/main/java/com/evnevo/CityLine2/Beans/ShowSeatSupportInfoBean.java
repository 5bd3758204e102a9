/*
 * Gathers the reference data a seat map uses for one show: seat types, block types, price zones
 * and seat remarks. The constructor takes the first SEAT_SUPT_INFO item and, for each of the four
 * lists, builds one bean per child element. The lists are filled independently of one another, so
 * a missing list leaves only that list empty.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

import java.util.ArrayList;

public class ShowSeatSupportInfoBean extends _AbstractBaseBean{
    
    public String strShowId;

    public BeanArrayList<SeatTypeBean> seatTypeList = new BeanArrayList<SeatTypeBean>(); // SEATTYPE_LIST/SEATTYPE
    public BeanArrayList<BlockBean> blockTypeList = new BeanArrayList<BlockBean>(); // BLOCKTYPE_LIST/BLOCKTYPE
    public BeanArrayList<SeatPriceZoneBean> priceZoneList = new BeanArrayList<SeatPriceZoneBean>(); // PRCZONE_LIST/PRCZONE
    public BeanArrayList<SeatRemarkBean> seatRemarkList = new BeanArrayList<SeatRemarkBean>(); // SEATRMK_LIST/SEATRMK

    public ShowSeatSupportInfoBean(){
        super();
    }

    public ShowSeatSupportInfoBean(_AbstractSubData sd){

        strShowId = sd.getTagText("SHOW_OID");

        // Only the first SEAT_SUPT_INFO match is read, and the code assumes one exists. Every list
        // below is looked up inside it rather than in sd.
        _AbstractSubData ssidata = sd.getItems("", "SEAT_SUPT_INFO").get(0);

        ArrayList<_AbstractSubData> seatTypeDataList = ssidata.getItems("SEATTYPE_LIST", "SEATTYPE");
        if(seatTypeDataList!=null && seatTypeDataList.size()>0){
            for(_AbstractSubData sid:seatTypeDataList){
                seatTypeList.add(new SeatTypeBean(sid));
            }
        }
        
        // BLOCKTYPE children are wrapped in BlockBean.
        ArrayList<_AbstractSubData> blockTypeDataList = ssidata.getItems("BLOCKTYPE_LIST", "BLOCKTYPE");
        if(blockTypeDataList!=null && blockTypeDataList.size()>0){
            for(_AbstractSubData hd:blockTypeDataList){
                blockTypeList.add(new BlockBean(hd));
            }
        }

        ArrayList<_AbstractSubData> priceZoneDataList = ssidata.getItems("PRCZONE_LIST", "PRCZONE");
        if(priceZoneDataList!=null && priceZoneDataList.size()>0){
            for(_AbstractSubData pzd:priceZoneDataList){
                priceZoneList.add(new SeatPriceZoneBean(pzd));
            }
        }

        ArrayList<_AbstractSubData> SeatRemarkDataList = ssidata.getItems("SEATRMK_LIST", "SEATRMK");
        if(SeatRemarkDataList!=null && SeatRemarkDataList.size()>0){
            for(_AbstractSubData srd:SeatRemarkDataList){
                seatRemarkList.add(new SeatRemarkBean(srd));
            }
        }else{
            return;
        }
        
    }
    
}
