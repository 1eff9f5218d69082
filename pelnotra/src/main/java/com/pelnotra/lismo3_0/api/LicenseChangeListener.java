package com.pelnotra.lismo3_0.api;

/**
 * Listens for changes occurring to features controlled through this licensed session.
 */
public interface LicenseChangeListener {

    /**
     * Fired after an end-user checked out the given feature.
     *
     * @param feature name of the feature.
     * @param user name of the end-user.
     */
    void licenseCheckedOut(String feature, String user);

    /**
     * Fired after an end-user released the given feature.
     *
     * @param feature name of the feature.
     * @param user name of the end-user.
     */
    void licenseCheckedIn(String feature, String user);

    /**
     * Fired when a license for the given feature is taken back from an end-user.
     *
     * @param feature name of the feature.
     * @param user name of the end-user.
     */
    void licenseRevoked(String feature, String user);
}
