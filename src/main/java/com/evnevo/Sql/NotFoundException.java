package com.evnevo.Sql;

/**
 * The requested record does not exist.
 */
public class NotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotFoundException(String strMessage) {
		super(strMessage);
	}

}
