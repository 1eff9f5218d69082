/*
 * A checked LismoException with a message and an optional cause; the one-argument constructor
 * delegates with a null cause.
 */
package com.pelnotra.lismo3_0.api.exceptions;

/**
 * Signals that a license has expired.
 */
public class LicenseExpiredException extends LismoException {

	private static final long serialVersionUID = -8142678349391274617L;

	public LicenseExpiredException(String message) {
		this(message, null);
	}
	
	public LicenseExpiredException(String message, Throwable cause) {
		super(message, cause);
	}

}
