/*
 * Adds no fields; the single-argument constructor forwards a null cause to the message-and-cause
 * constructor.
 */
package com.pelnotra.lismo3_0.api.exceptions;

public class LicenseUnknownFeatureException extends LismoException {

	private static final long serialVersionUID = -4891052231707680344L;

	public LicenseUnknownFeatureException(String message) {
		this(message, null);
	}
	
	public LicenseUnknownFeatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
