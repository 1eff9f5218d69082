package com.pelnotra.lismo3_0.internal.exceptions;

/**
 * FLEXlm error that carries the numeric error code along with its message.
 */
public class FLEXlmException extends Exception {

	private static final long serialVersionUID = 6003026695957279078L;

	private final int errorNumber;

	/**
	 * No cause is attached; the error number is fixed at construction.
	 */
	public FLEXlmException(String message, int errorNumber) {
		super(message);

		this.errorNumber = errorNumber;
	}

	public int getErrorNumber() {
		return errorNumber;
	}
}
