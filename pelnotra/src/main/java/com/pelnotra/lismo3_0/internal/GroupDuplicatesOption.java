/*
 * Gives each duplicate-grouping choice the int that License.checkout passes to the session as its
 * grouping mode.
 */
package com.pelnotra.lismo3_0.internal;

public enum GroupDuplicatesOption {

	LM_DUP_NONE(0x4000),
	LM_DUP_SITE(0x0),
	LM_DUP_USER(0x1),
	LM_DUP_HOST(0x2),
	LM_DUP_DISP(0x4),
	LM_DUP_VENDOR(0x8),
	LM_DUP_BUNDLE(0x10);

	private final int param;

	private GroupDuplicatesOption(int parameter) {
		this.param = parameter;
	}

	public int getParam() {
		return param;
	}
}
