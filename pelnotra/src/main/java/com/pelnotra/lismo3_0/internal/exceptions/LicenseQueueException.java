package com.pelnotra.lismo3_0.internal.exceptions;

/**
 * Used for errors that involve the {@link LicenseQueue}
 */
public class LicenseQueueException extends Exception {

	private static final long serialVersionUID = -4950110221842436507L;

	public LicenseQueueException(String message) {
		// Delegates with a null cause, so getCause() returns null for this form.
		this(message, null);
	}

	public LicenseQueueException(String message, Throwable cause) {
		super(message, cause);
	}
}
