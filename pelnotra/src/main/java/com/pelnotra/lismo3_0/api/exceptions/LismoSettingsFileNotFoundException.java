/*
 * Formats the file name into the message. When created is true, a second sentence about a newly
 * created file is appended, and the flag stays readable through getNewSettingsFileCreated.
 * LismoSettings passes false.
 */
package com.pelnotra.lismo3_0.api.exceptions;

public class LismoSettingsFileNotFoundException extends LismoException {

	private static final String MESSAGE_ERROR = "The settings file %s could not be found.";

	private static final String MESSAGE_NEW_CREATED = "A new settings file has been created.";

	private static final long serialVersionUID = -6224347489762285817L;

	private final boolean created;
	
	public LismoSettingsFileNotFoundException(String settingsFileName, boolean created) {
		super(String.format(MESSAGE_ERROR, settingsFileName) + (created ? MESSAGE_NEW_CREATED : ""), null);
		this.created = created;
	}

	public boolean getNewSettingsFileCreated() {
		return created;
	}
}
