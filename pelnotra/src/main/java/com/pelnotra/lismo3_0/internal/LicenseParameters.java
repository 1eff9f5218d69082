/*
 * Holds fixed license timing and checkout constants. FNL_LINGER_SECONDS is 8*60*60 = 28800
 * seconds, and FNL_DUP_GROUP selects LM_DUP_NONE.
 */
package com.pelnotra.lismo3_0.internal;

public class LicenseParameters {

	public static final int LICENSE_TIMEOUT_SECONDS = 180;
	public static final int HEARTBEAT_INTERVALL_SECONDS = 60;
	public static final int HEARTBEAT_RETRY_INTERVALL_SECONDS = 60;
	public static final int HEARTBEAT_RETRY_LIMIT = 3;
	public static final GroupDuplicatesOption FNL_DUP_GROUP = GroupDuplicatesOption.LM_DUP_NONE;
	public static final int FNL_NO_LINGER = 0;
	public static final int FNL_LINGER_SECONDS = 8 * 60 * 60;
	public static final int CHECKOUT_AMOUNT = 1;

	private LicenseParameters() {
	}
}
