/*
 * The abstract checked base of every exception here; it passes message and cause to Exception.
 */
package com.pelnotra.lismo3_0.api.exceptions;

public abstract class LismoException extends Exception {

	private static final long serialVersionUID = -2295841630621526149L;

	public LismoException(String message, Throwable cause) {
		super(message, cause);
	}
}
