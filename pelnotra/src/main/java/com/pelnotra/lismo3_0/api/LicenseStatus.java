/*
 * Maps integer checkout return codes to statuses, with 0 meaning checked out.
 */
package com.pelnotra.lismo3_0.api;

public enum LicenseStatus {

    CHECKED_OUT(0),
    NO_CONNECTION(-15),
    IN_QUEUE(-35),
    NOT_CHECKED_OUT(-41);

    public final int returnValue;

    LicenseStatus(int returnValue) {
        this.returnValue = returnValue;
    }

    /**
     * Unlike HostType.parse, an unknown code returns null, so callers must check for it.
     */
    static public LicenseStatus get(int returnValue) {
        for (LicenseStatus status : LicenseStatus.values()) {
            if (status.returnValue == returnValue) {
                return status;
            }
        }
        return null;
    }
}
