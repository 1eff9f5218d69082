/*
 * A checked exception raised when the Windows registry can't be reached, with a fixed message and
 * an optional cause.
 */
package com.pelnotra.license;

public class WindowsRegistryInaccessibleException extends Exception {

	private static final long serialVersionUID = 2393437675081980838L;

	public WindowsRegistryInaccessibleException() {
		super("Could not access the Windows registry.");
	}

	public WindowsRegistryInaccessibleException(final Throwable cause) {
		super("Could not access the Windows registry.", cause);
	}

}
