package com.pelnotra.lismo3_0.api;

/**
 * FIXME: Add JavaDoc to all public members.
 */
public interface CheckoutCallback {
    /**
     * Called with the feature name and the status reached for that feature.
     */
    void notify(String feature, LicenseStatus status);
}
