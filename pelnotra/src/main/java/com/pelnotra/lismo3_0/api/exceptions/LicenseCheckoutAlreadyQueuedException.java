/*
 * A checked exception that carries the CheckoutFuture given at construction, so catch code can
 * reach it. The field is transient, so a deserialized copy returns null from getCheckoutFuture.
 */
package com.pelnotra.lismo3_0.api.exceptions;

import com.pelnotra.lismo3_0.api.CheckoutFuture;

public class LicenseCheckoutAlreadyQueuedException extends LismoException {

	private static final long serialVersionUID = 8938963594837153358L;

	private final transient CheckoutFuture checkoutFuture;
    
    /**
     * Creates a new instance of LicenseCheckoutAlreadyQueuedException
     */
    public LicenseCheckoutAlreadyQueuedException(final String message, final CheckoutFuture checkoutFuture) {
        super(message, null);
         this.checkoutFuture = checkoutFuture;
    }

    /**
     * Gets the CheckoutFuture.
     *
     * @return the CheckoutFuture
     */
	public CheckoutFuture getCheckoutFuture() {
		return checkoutFuture;
	}

}
