package com.evnevo.CityLine2;

/**
 * Exception extends from Exception used for API errors.
 */
public class CLAPI2Exception extends Exception {
	
	// store the error code (CityLine error code or -999 for wrapped exceptions)
	public int intCode = -1;
	
	/**
	 * A constructor for creating exception with error code and message
	 * @param intCode error code integer
	 * @param msg error message string
	 */
	public CLAPI2Exception(int intCode, String msg) {
		// The message reads "code: msg", e.g. code 12 with "Bad show" gives "12: Bad show".
		super(intCode + ": " + msg);
		this.intCode = intCode;
	}
	
	/**
	 * A constructor for creating exception with other exception
	 * @param msg a message for this exception
	 * @param tw a throwable
	 */ 
	public CLAPI2Exception(String msg, Throwable tw) {
		super(msg, tw);
		// -999 marks a wrapped throwable rather than a CityLine error code.
		this.intCode = -999;
	}
	
	/**
	 * getError code from this exception
	 * @return the error code
	 */
	public int getErrorCode() {
		return this.intCode;
	}
	
}
