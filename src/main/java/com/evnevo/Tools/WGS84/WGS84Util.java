/*
 * Converts degree coordinates to map points in integer microdegrees. It also computes great-circle
 * distances in kilometres between two points using the spherical law of cosines.
 */
package com.evnevo.Tools.WGS84;

import com.google.android.maps.GeoPoint;

public class WGS84Util {
	
	public static GeoPoint getPoint(double latitude, double longitude) {
	    // Scaling by one million and casting truncates toward zero, so 1.5 becomes 1500000 and any
	    // fraction of a microdegree is dropped.
	    return(new GeoPoint((int)(latitude*1000000.0),(int)(longitude*1000000.0)));
	}
	
	/**
	 * @return double distance (km)
	 */
	public static double distanceCalculator(GeoPoint geo1, GeoPoint geo2)
	{
	    double lat1 = geo1.getLatitudeE6()/1E6;
	    double lon1 = geo1.getLongitudeE6()/1E6;
	    double lat2 = geo2.getLatitudeE6()/1E6;
	    double lon2 = geo2.getLongitudeE6()/1E6;
	
	    double distance = distanceCalculator(lat1, lon1, lat2, lon2);
	
	    return distance;
	}
	
	
	/**
	 * @return double distance (km)
	 */
	public static double distanceCalculator(double lat1, double lon1, double lat2, double lon2)
	{
	    double earthRadiusKilometers = 6378.1;
	
	    lat1 = convertDegreesToRadians(lat1);
	    lon1 = convertDegreesToRadians(lon1);
	    lat2 = convertDegreesToRadians(lat2);
	    lon2 = convertDegreesToRadians(lon2);
	
	    // The sum equals cos(lat1)cos(lat2)cos(lon1 - lon2) + sin(lat1)sin(lat2), the cosine of
	    // the central angle. Clamping it to [-1, 1] keeps rounding from making acos return NaN.
	    // Two equator points one degree apart give about 0.01745 rad times 6378.1, roughly 111.3
	    // km.
	    double KiloDist = Math.acos(Math.max(-1.0, Math.min(1.0,
	            Math.cos(lat1)
	            * Math.cos(lon1)
	            * Math.cos(lat2)
	            * Math.cos(lon2)
	            + Math.cos(lat1)
	            * Math.sin(lon1)
	            * Math.cos(lat2)
	            * Math.sin(lon2)
	            + Math.sin(lat1)
	            * Math.sin(lat2)
	    )))
	    * earthRadiusKilometers;
	
	    return KiloDist;
	}
    
    
    protected static double convertDegreesToRadians(double deg)
    {
        return Math.PI * deg / 180.0;
    }


    protected static double convertRadiansToDegrees(double rad)
    {
        return 180.0 * rad / Math.PI;
    }

}
