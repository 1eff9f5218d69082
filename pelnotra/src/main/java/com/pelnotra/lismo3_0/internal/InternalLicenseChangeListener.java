/*
 * Receives license events. License calls licenseCheckedIn after a real check-in and
 * licenseRemovedFromQueue when only a queued request is withdrawn.
 */
package com.pelnotra.lismo3_0.internal;

public interface InternalLicenseChangeListener {
	public void licenseCheckedIn(License license);

	public void checkedInAllLicenses();
	
	public void licenseValidationFailed(String errorCode);

	public void licenseValidationPending(String errorCode);
	
	public void licenseValidationSuccessful(String errorCode);

	public void licenseRemovedFromQueue(License license);
}
