/*
 * A checked LismoException that offers only a constructor taking both a message and a cause.
 */
package com.pelnotra.lismo3_0.api.exceptions;

public class LismoConfigurationException extends LismoException {

	private static final long serialVersionUID = -3830779255300435114L;

	public LismoConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

}
