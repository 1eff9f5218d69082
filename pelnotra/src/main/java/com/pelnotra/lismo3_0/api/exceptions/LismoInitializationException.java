/*
 * A checked LismoException that offers only a constructor taking both a message and a cause.
 */
package com.pelnotra.lismo3_0.api.exceptions;

public class LismoInitializationException extends LismoException {

	private static final long serialVersionUID = 2766872170908863426L;

	public LismoInitializationException(String message, Throwable cause) {
		super(message, cause);
	}

}
