package com.pelnotra.lismo3_0.internal;

/**
 * FLEXlm license setup parameters.
 */
public enum FLEXlmSetupParameter {
	/**
	 * The Java type of each default picks the native setter in FLEXlmSession.setAttribute.
	 * LM_A_DISABLE_ENV is therefore sent as an Integer, not a Boolean.
	 */
	LM_A_DISABLE_ENV(2, 0),
	LM_A_LICENSE_DEFAULT(56, ";"),
	LM_A_CKOUT_INSTALL_LIC(76, false),
	LM_A_PROMPT_FOR_FILE(71, false),
	LM_A_PERROR_MSGBOX(78, false),
	LM_A_CHECK_INTERVAL(6, 60), // seconds
	LM_A_RETRY_COUNT(9, 3), // times
	LM_A_RETRY_INTERVAL(7, 60), // seconds
	LM_A_TCP_TIMEOUT(63, 7200), // seconds
	LM_A_LINGER(27, 0), // seconds
	LM_A_PHYSICAL_ETHERNETID(203, -2);

	private final int id;
	private final Object defaultValue;

	/**
	 * @param id
	 *            FLEXlm intern parameter id.
	 * @param defaultValue
	 *            Default value of setting.
	 */
	private FLEXlmSetupParameter(int id, Object defaultValue) {
		this.id = id;
		this.defaultValue = defaultValue;
	}

	public int getID() {
		return id;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
