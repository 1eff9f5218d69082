/*
 * Thrown by LismoConfig.loadConfigFile when the file is absent and creation was not requested; no
 * cause is ever attached.
 */
package com.pelnotra.lismo3_0.api.exceptions;

public class ConfigurationFileDoesNotExistException extends LismoException {

	private static final long serialVersionUID = 1449464322238729958L;
	
	private static final String DEFAULT_MESSAGE = "The configuration file does not exist.";

	public ConfigurationFileDoesNotExistException() {
		this(DEFAULT_MESSAGE);
	}
	
	public ConfigurationFileDoesNotExistException(String message) {
		super(message, null);
	}
}
