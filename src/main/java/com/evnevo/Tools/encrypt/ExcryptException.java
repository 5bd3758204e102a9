package com.evnevo.Tools.encrypt;

/**
 * Encryption failed: bad or missing key, or no cipher available.
 */
public class ExcryptException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExcryptException(String strMessage) {
		super(strMessage);
	}

	public ExcryptException(String strMessage, Throwable cause) {
		super(strMessage, cause);
	}

}
