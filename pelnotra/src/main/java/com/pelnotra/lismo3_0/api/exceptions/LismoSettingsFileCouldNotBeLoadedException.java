/*
 * Builds its message with String.format from a template that names the file. The cause form
 * appends the cause's message, for example "The settings file a.config could not be loaded. Disk
 * full". A null cause there throws NullPointerException.
 */
package com.pelnotra.lismo3_0.api.exceptions;

public class LismoSettingsFileCouldNotBeLoadedException extends LismoException {

	private static final String MESSAGE = "The settings file %s could not be loaded.";

	private static final long serialVersionUID = -2052468177677659905L;

	public LismoSettingsFileCouldNotBeLoadedException(String settingsFileName) {
		this(MESSAGE, null, settingsFileName);
	}
	
	public LismoSettingsFileCouldNotBeLoadedException(String settingsFileName, Throwable cause) {
		this(MESSAGE + " %s", cause, settingsFileName, cause.getMessage());
	}
	
	private LismoSettingsFileCouldNotBeLoadedException(String message, Throwable cause, Object... params) {
		super(String.format(message, params), cause);
	}
}
