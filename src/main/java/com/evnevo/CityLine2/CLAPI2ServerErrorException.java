/*
 * Marks API errors as server errors, keeping the parent's code and message handling.
 */
package com.evnevo.CityLine2;

public class CLAPI2ServerErrorException extends CLAPI2Exception {
	public CLAPI2ServerErrorException(int intCode, String msg) {
		super(intCode, msg);
	}
	public CLAPI2ServerErrorException(String msg, Throwable tw) {
		super(msg, tw);
	}
}
