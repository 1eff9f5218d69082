/*
 * Message-only construction delegates to the two-argument form with a null cause, ending in
 * LismoException.
 */
package com.pelnotra.lismo3_0.api.exceptions;

public class LicenseNotAvailableException extends LismoException {

	private static final long serialVersionUID = -4957626936333347861L;

	public LicenseNotAvailableException(String message) {
		this(message, null);
	}
	
	public LicenseNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
