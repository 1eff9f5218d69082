/*
 * Adds no state; both constructors reach the same super call, the shorter one with a null cause.
 */
package com.pelnotra.lismo3_0.api.exceptions;

public class LicenseNumberUsersReachedException extends LismoException {

	private static final long serialVersionUID = 1479743674935743745L;

	public LicenseNumberUsersReachedException(String message) {
		this(message, null);
	}
	
	public LicenseNumberUsersReachedException(String message, Throwable cause) {
		super(message, cause);
	}

}
