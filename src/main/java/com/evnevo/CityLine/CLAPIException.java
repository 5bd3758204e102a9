/*
 * A checked exception that carries an integer error code: either the supplied code, which is also
 * prefixed to the message, or -999 when it wraps a cause.
 */
package com.evnevo.CityLine;

public class CLAPIException extends Exception {

	public int intCode = -1;

	public CLAPIException(int intCode, String msg){
		super(String.valueOf(intCode) + ": "+msg);
		this.intCode = intCode;
	}

	public CLAPIException(String msg, Throwable tw){
		super(msg, tw);
		intCode = -999;
	}

	public int getErrorCode() {
		return intCode;
	}

}
