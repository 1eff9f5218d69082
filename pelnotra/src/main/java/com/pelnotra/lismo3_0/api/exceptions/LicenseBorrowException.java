/*
 * A checked LismoException with a message and an optional cause; the one-argument form passes a
 * null cause.
 */
package com.pelnotra.lismo3_0.api.exceptions;

public class LicenseBorrowException extends LismoException {

	private static final long serialVersionUID = -7081114419406716660L;

	public LicenseBorrowException(String message) {
		this(message, null);
	}
	
	public LicenseBorrowException(String message, Throwable cause) {
		super(message, cause);
	}

}
