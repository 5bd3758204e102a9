/*
 * Builds a show-group record from one parsed XML node. The inherited constructors read the id,
 * status, names and descriptions first. This constructor then reads the ENG, TC and SC text
 * fields, four date-times parsed with the shared CLAPIUtil.showSdf format, five lists of child
 * items, an availability flag and three sort orders. All fields are public, so callers read them
 * straight after construction. A ParseException from any date aborts the whole construction.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.Tools.XML._AbstractSubData;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ShowGroupBean extends _AbstractNameDescBean {
    /**
     * These "2D" defaults are overwritten in the constructor by whatever the SCREEN_TYPE tags
     * return.
     */
    public String strScreenType_eng="2D", strScreenType_tc="2D", strScreenType_sc="2D";
    /**
     * The start and end values keep these construction-time defaults when their tags are absent,
     * because the constructor parses them only when the tag text is non-null.
     */
    public Date dtStartDateTime=new Date(), dtEndDateTime=new Date(), dtViewStartDateTime=new Date(), dtViewEndDateTime=new Date();
    /**
     * The constructor always overwrites these zeros; a missing or non-numeric SORT_ORDER tag
     * leaves -1.
     */
    public long lngSortOrder_tc=0, lngSortOrder_eng=0, lngSortOrder_sc=0;
    //duration
    public String strDuration_eng, strDuration_tc, strDuration_sc;
    //filmcate
    public String strFilmCategory_eng, strFilmCategory_tc, strFilmCategory_sc;
    //subtitle
    public String strSubtitle_eng, strSubtitle_tc, strSubtitle_sc;
    //director
    public String strDirector_eng, strDirector_tc, strDirector_sc;
    //cast
    public String strCast_eng, strCast_tc, strCast_sc;
    //trailerMS
    public String strTrailerMS_eng, strTrailerMS_tc, strTrailerMS_sc;
    //trailerReal
    public String strTrailerReal_eng, strTrailerReal_tc, strTrailerReal_sc;
    //thumbnail
    public String strThumbnail_eng, strThumbnail_tc, strThumbnail_sc;
    //largeimage
    public String strLargeImage_eng, strLargeImage_tc, strLargeImage_sc;
    //keyart
    public String strKeyart_eng, strKeyart_tc, strKeyart_sc;
    //multiple
    public List<String> strPaymentMethodList, strDeliveryMethodList;
    /**
     * Each entry is the OID attribute of one child element, kept in document order.
     */
    public List<String> strCategoryList, strSubCategoryList;
    /**
     * Unlike the other lists, each entry is the text content of a REF_LINK element, not an OID
     * attribute.
     */
    public List<String> strRefLinkList;    
    public String strAvailable;
    
    /**
     * super(sd) must run first, because it fills strId, strStatus, the names and the descriptions
     * that the rest of the object relies on.
     */
    public ShowGroupBean(_AbstractSubData sd) throws ParseException {
        super(sd);
        strDuration_eng = sd.getTagText("DURATION.ENG");
        strDuration_tc = sd.getTagText("DURATION.TC");
        strDuration_sc = sd.getTagText("DURATION.SC");
        strFilmCategory_eng = sd.getTagText("FILM_CATEGORY.ENG");
        strFilmCategory_tc = sd.getTagText("FILM_CATEGORY.TC");
        strFilmCategory_sc = sd.getTagText("FILM_CATEGORY.SC");
        strScreenType_eng = sd.getTagText("SCREEN_TYPE.ENG");
        strScreenType_tc = sd.getTagText("SCREEN_TYPE.TC");
        strScreenType_sc = sd.getTagText("SCREEN_TYPE.SC");
        String strStartDateTime=sd.getTagText("START_DATETIME");
        // When START_DATETIME is missing, the field initializer's Date stays in place.
        if (strStartDateTime!=null) {
            dtStartDateTime=CLAPIUtil.showSdf.parse(strStartDateTime);
        }
        String strEndDateTime=sd.getTagText("END_DATETIME");
        if (strEndDateTime!=null) {
            dtEndDateTime=CLAPIUtil.showSdf.parse(strEndDateTime);
        }
        String strViewStartDateTime=sd.getTagText("VIEW_START_DATETIME");
        dtViewStartDateTime=CLAPIUtil.showSdf.parse(strViewStartDateTime);
        String strViewEndDateTime=sd.getTagText("VIEW_END_DATETIME");
        dtViewEndDateTime=CLAPIUtil.showSdf.parse(strViewEndDateTime);        
        strSubtitle_eng = sd.getTagText("FILM_SUBTITLE.ENG");
        strSubtitle_tc = sd.getTagText("FILM_SUBTITLE.TC");
        strSubtitle_sc = sd.getTagText("FILM_SUBTITLE.SC");
        strDirector_eng = sd.getTagText("DIRECTOR.ENG");
        strDirector_tc = sd.getTagText("DIRECTOR.TC");
        strDirector_sc = sd.getTagText("DIRECTOR.SC");
        strCast_eng = sd.getTagText("CAST.ENG");
        strCast_tc = sd.getTagText("CAST.TC");
        strCast_sc = sd.getTagText("CAST.SC");
        strTrailerMS_eng = sd.getTagText("TRAILER_MS.ENG");
        strTrailerMS_tc = sd.getTagText("TRAILER_MS.TC");
        strTrailerMS_sc = sd.getTagText("TRAILER_MS.SC");
        strTrailerReal_eng = sd.getTagText("TRAILER_REAL.ENG");
        strTrailerReal_tc = sd.getTagText("TRAILER_REAL.TC");
        strTrailerReal_sc = sd.getTagText("TRAILER_REAL.SC");
        strThumbnail_eng = sd.getTagText("THUMBNAIL.ENG");
        strThumbnail_tc = sd.getTagText("THUMBNAIL.TC");
        strThumbnail_sc = sd.getTagText("THUMBNAIL.SC");
        strLargeImage_eng = sd.getTagText("LARGE_IMAGE.ENG");
        strLargeImage_tc = sd.getTagText("LARGE_IMAGE.TC");
        strLargeImage_sc = sd.getTagText("LARGE_IMAGE.SC");
        strKeyart_eng = sd.getTagText("KEY_ART.ENG");
        strKeyart_tc = sd.getTagText("KEY_ART.TC");
        strKeyart_sc = sd.getTagText("KEY_ART.SC");
        //payment list
        List<_AbstractSubData> paymentMethodTagList = sd.getItems("PAYMENT_METHOD_LIST", "PAYMENT_METHOD");
        // The list is created before the null check, so a missing PAYMENT_METHOD_LIST gives an
        // empty list rather than null; the four lists below follow the same rule.
        this.strPaymentMethodList = new ArrayList<String>();
        // One iterator variable is reused by each of the five loops in turn.
        Iterator<_AbstractSubData> i; 
        if (paymentMethodTagList != null) {
            i = paymentMethodTagList.iterator();
            while (i.hasNext()) {
                _AbstractSubData sdc = i.next();
                String strPaymentMethod = sdc.getAttribute("OID");
                strPaymentMethodList.add(strPaymentMethod);
            }            
        }
        //delivery list
        List<_AbstractSubData> deliveryMethodTagList = sd.getItems("DELIVERY_METHOD_LIST", "DELIVERY_METHOD");
        this.strDeliveryMethodList = new ArrayList<String>();
        if (deliveryMethodTagList!=null) {
             i = deliveryMethodTagList.iterator();
             while (i.hasNext()) {
                 _AbstractSubData sdc = i.next();
                 String strDeliveryMethod = sdc.getAttribute("OID");
                 strDeliveryMethodList.add(strDeliveryMethod);
             }            
        }        
        //category
        List<_AbstractSubData> categoryTagList = sd.getItems("CATEGORY_LIST", "CATEGORY");
        this.strCategoryList = new ArrayList<String>();
        if (categoryTagList != null)
        {
           i = categoryTagList.iterator();
           while (i.hasNext()) {
               _AbstractSubData sdc = i.next();
               String strCategory = sdc.getAttribute("OID");
               strCategoryList.add(strCategory);
           }
        }        
        //sub category
        List<_AbstractSubData> subCategoryTagList = sd.getItems("SUBCATEGORY_LIST", "SUBCATEGORY");
        this.strSubCategoryList = new ArrayList<String>();
        if (subCategoryTagList != null)
        {
           i = subCategoryTagList.iterator();
           while (i.hasNext()) {
               _AbstractSubData sdc = i.next();
               String strSubcategory = sdc.getAttribute("OID");
               strSubCategoryList.add(strSubcategory);
           }
        }        
        //ref link list
        List<_AbstractSubData> refLinkList = sd.getItems("REF_LINK_LIST", "REF_LINK");
        this.strRefLinkList = new ArrayList<String>();
        if (refLinkList!=null) {
            i = refLinkList.iterator();
            while (i.hasNext()) {
                _AbstractSubData sdc = i.next();
                // Ref links store element text, so a REF_LINK with an OID but no text adds
                // whatever getText returns.
                String strRefLink = sdc.getText();
                strRefLinkList.add(strRefLink);
            }
        }
        this.strAvailable=sd.getTagText("AVAILABLE");
        
        // Passing -1 as the default makes a missing or malformed sort order distinguishable from
        // an explicit 0.
        this.lngSortOrder_tc = parseLng(sd.getTagText("SORT_ORDER.TC"), -1);
        this.lngSortOrder_eng = parseLng(sd.getTagText("SORT_ORDER.ENG"), -1);
        this.lngSortOrder_sc = parseLng(sd.getTagText("SORT_ORDER.SC"), -1);
        
        
    }
    
    /**
     * Returns the parsed value, or intDef when parsing throws. For example, "12" gives 12, while
     * "abc" or null (Long.parseLong throws NumberFormatException for both) return intDef
     * unchanged. The parameter doubles as the result holder.
     */
    public static long parseLng(String strData,long intDef) {
        try {
            intDef=Long.parseLong(strData);
        } catch(Exception e) {
        }
        return intDef;
    }
    
}
