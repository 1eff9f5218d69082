/*
 * Holds the details of one licensed feature as a serializable value, either filled once by the
 * full constructor or left empty by the no-argument one, which isEmpty reports through the
 * initialized flag. Expiry is kept both as the raw date string and as a day count; the count is
 * either given by the caller or derived from the string at construction. isPermanent, isExpired
 * and getExpirationDate read from those two fields, getLicenseType classifies the license from the
 * server flag and host type, and toString renders the fields as a multi-line text block.
 */
package com.pelnotra.lismo3_0.api;

import com.pelnotra.lismo3_0.internal.ConfigType;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Container class for license information.
 */
public class LicenseInformation implements Serializable {

    private static final long serialVersionUID = 6923013592731642240L;
    /**
     * Marker expiration string; isPermanent compares against it exactly, so any other spelling of
     * the same date counts as non-permanent.
     */
    public static final String PERMANENT_LICENSE_DATE = "1-jan-0";

    private String versionString;
    private String featureName;
    private String startDate;
    /**
     * Defaults to the permanent marker, so an instance built with the no-argument constructor
     * reports isPermanent true and isExpired false.
     */
    private String expirationDate = PERMANENT_LICENSE_DATE;
    private long daysUntilExpiration;
    private String vendorString;
    private String notice;
    private String serialNumber;
    private String distInfo;
    private HostType hosttype;
    private String hostname;
    private boolean fromLicenseServer;
    private int numberUsers = 0;

    private static final int EMPTY_NUMBER_USERS = 0;

    private static final String EVAL_LICENSE_NOTICE_TAG = "EVALUATION";

    private ConfigType type;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; the English
     * locale lets month abbreviations parse the same whatever the default locale is.
     */
    static private final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        }
    };

    private final boolean initialized;

    public LicenseInformation(String versionString, String featureName, String startDate, String expirationDate, long daysUntilExpiration, String vendorString, String notice, String serialNumber, String distInfo, boolean fromServer, int numUsers, HostType hosttype, String hostname, ConfigType licConfigType) {
        super();
        this.versionString = versionString;
        this.featureName = featureName;
        this.startDate = startDate;
        this.expirationDate = expirationDate;
        // Long.MIN_VALUE asks for the count to be computed from the expiration date; this must
        // come after the expirationDate assignment above, since computeDaysExpired reads that
        // field.
        this.daysUntilExpiration = daysUntilExpiration != Long.MIN_VALUE ? daysUntilExpiration : computeDaysExpired();
        this.vendorString = vendorString;
        this.notice = notice;
        this.serialNumber = serialNumber;
        this.distInfo = distInfo;
        this.fromLicenseServer = fromServer;
        this.numberUsers = numUsers;
        this.type = licConfigType;
        this.hosttype = hosttype;
        this.hostname = hostname;
        this.initialized = true;
    }

    public LicenseInformation() {
        this.initialized = false;
    }

    public boolean isEmpty() {
        return !initialized;
    }

    public ConfigType getType() {
        return type;
    }

    public String getVersionString() {
        return versionString;
    }

    public String getFeatureName() {
        return featureName;
    }

    /**
     * The string getters return an empty string instead of null; getVersionString, getFeatureName
     * and getHostname return their field as is.
     */
    public String getStartDate() {
        return (startDate == null) ? "" : startDate;
    }

    public String getVendorString() {
        return (vendorString == null) ? "" : vendorString;
    }

    /**
     * Returns the notice taken from the license, default is empty string.
     *
     * @return value of notice
     */
    public String getNotice() {
        return (notice == null) ? "" : notice;
    }

    public String getDistInfo() {
        return (distInfo == null) ? "" : distInfo;
    }

    /**
     * Returns the serialNumber, default is empty ("") String.
     *
     * @return value of serialNumber
     */
    public String getSerialNumber() {
        return (serialNumber == null) ? "" : serialNumber;
    }

    /**
     * Returns whether this license was obtained from a license server.
     *
     * @return true if the license came from a license server
     */
    public boolean getFromServer() {
        return fromLicenseServer;
    }

    public int getNumberUsers() {
        return numberUsers;
    }

    /**
     * Returns the host type of this license.
     *
     * @return type of hostname
     */
    public HostType getHosttype() {
        return hosttype;
    }

    /**
     * Returns the host ID information corresponding to value returned by getHosttype().
     *
     * @return hostname
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Returns whether the Hosttype was identified during license check out
     *
     * @return true if the host type is set
     */
    public boolean isHostnameSet() {
        // Compares only with NOT_SET, so a null host type, as in an empty instance, also counts as
        // set.
        return (getHosttype() != HostType.NOT_SET);
    }

    /**
     * @return the kind of license, derived from its origin and host type
     */
    public LicenseType getLicenseType() {
        // Server origin is checked first, so a server license is FNL whatever its host type;
        // otherwise HOSTID_ETHER gives NL, the FLEXID9, FLEXID10, FLEXID11 and FLEXID9_DTYPE types
        // give DONGLE, and everything else, including null, gives UNKNOWN.
        if (this.getFromServer()) {
            return LicenseType.FNL;
        } else if (hosttype == HostType.HOSTID_ETHER) {
            return LicenseType.NL;
        } else if (hosttype == HostType.HOSTID_FLEXID9 || hosttype == HostType.HOSTID_FLEXID10 || hosttype == HostType.HOSTID_FLEXID11 || hosttype == HostType.HOSTID_FLEXID9_DTYPE) {
            return LicenseType.DONGLE;
        }
        return LicenseType.UNKNOWN;
    }

    /**
     *
     * @return true if evaluation otherwise false
     */
    public boolean isEvaluation() {
        // Case-sensitive substring test on the raw notice, so a notice containing EVALUATION
        // anywhere qualifies and a null notice does not.
        return (notice != null && notice.contains(EVAL_LICENSE_NOTICE_TAG));
    }

    /**
     * Returns true if the current feature licence is permanent
     * @return Returns true if permanent false otherwise
     */
    public boolean isPermanent() {
        return PERMANENT_LICENSE_DATE.equals(expirationDate);
    }

    public boolean isExpired() {
        // Permanent licenses never expire whatever the stored day count; otherwise only a negative
        // count means expired, so a count of 0 is still valid.
        if (isPermanent()) {
            return false;
        }
        long daysExpired = getDaysUntilExpiration();
        return (daysExpired < 0);
    }

    public long getDaysUntilExpiration() {
        return daysUntilExpiration;
    }

    public Date getExpirationDate() {
        Date expDate = null;
        try {
            // Returns null when the string does not match dd-MMM-yyyy, so callers must handle a
            // null date; the parse failure is swallowed, not rethrown.
            expDate = dateFormat.get().parse(expirationDate);
        } catch (ParseException pe) {
            // ignore
        }
        return expDate;
    }

    public String getExpirationDateString() {
        return expirationDate;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("\nLicense Information\n");
        buf.append("feature: ");
        buf.append(this.getFeatureName());
        buf.append("\n");
        buf.append("version: ");
        buf.append(this.getVersionString());
        buf.append("\n");
        buf.append("start: ");
        buf.append(this.getStartDate());
        buf.append("\n");
        buf.append("expires: ");
        buf.append(this.getExpirationDateString());
        buf.append("\n");
        buf.append("days until expires: ");
        buf.append(this.getDaysUntilExpiration());
        buf.append("\n");
        buf.append("vendor string: ");
        buf.append(this.getVendorString());
        buf.append("\n");
        buf.append("notice: ");
        buf.append(this.getNotice());
        buf.append("\n");
        buf.append("from server: ");
        buf.append(this.getFromServer());
        buf.append("\n");
        buf.append("number users: ");
        buf.append(this.getNumberUsers());
        buf.append("\n");
        buf.append("type: ");
        buf.append(this.getType());
        // The ordinal is appended only when a config type is present, so a null type prints as
        // just null.
        if (this.getType() != null) {
            buf.append(" (" + this.getType().ordinal() + ")");
        }
        buf.append("\n");
        buf.append("\n");
        return buf.toString();
    }

    /**
     * Truncates toward zero: an expiry 36 hours ahead gives 1, one 12 hours past gives 0 and so is
     * not yet expired, and one 30 hours past gives -1. An unparseable date also yields -1, so such
     * a non-permanent license reads as expired.
     */
    private long computeDaysExpired() {
        long ret = -1;
        Date expDate = getExpirationDate();
        if (expDate != null) {
            long diff = expDate.getTime() - System.currentTimeMillis();
            ret = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        }
        return ret;
    }

    public static enum LicenseType {

        /**
         * Node Locked License
         */
        NL,
        /**
         * FlexNet network license
         */
        FNL,
        /**
         * Dongle licenses
         */
        DONGLE,
        /**
         * Unknown license type
         */
        UNKNOWN;
    }
}
