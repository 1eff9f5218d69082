package com.pelnotra.lismo3_0.internal;

/**
 * Collection of options which can be used for checkout calls.
 */
public enum CheckoutOption {
	LM_CO_NOWAIT(0), // if all licenses are in use, returns immediately with an error
	LM_CO_WAIT(1), // if all licenses are in use, continues to attempt to acquire a license until one becomes available
	LM_CO_QUEUE(2), // if all licenses are in use, returns immediately, and indicates the user has been "queued"
	LM_CO_LOCALTEST(3), // if set, checks only locally for a license; doesn't contact any servers
	LM_CO_AVAIL_NOWAIT(4),
	LM_CO_AVAIL_NOWAIT_RC(5);

	private final int param;

	CheckoutOption(int param) {
		this.param = param;
	}

	/**
	 * Returns the raw option code. Use this rather than ordinal(), even though both give 0 to 5
	 * for these constants.
	 */
	public int getParam() {
		return param;
	}
}
