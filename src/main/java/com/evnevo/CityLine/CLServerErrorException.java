/*
 * A server-error subclass of CLAPIException that passes both constructor forms unchanged to its
 * parent.
 */
package com.evnevo.CityLine;

public class CLServerErrorException extends CLAPIException {

	public CLServerErrorException(int intCode, String msg) {
		super(intCode, msg);
	}

	public CLServerErrorException(String msg, Throwable tw) {
		super(msg, tw);
	}

}
