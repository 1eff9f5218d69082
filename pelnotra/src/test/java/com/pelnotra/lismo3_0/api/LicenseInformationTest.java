/*
 * Tests the values that LicenseInformation derives from its inputs. Every license is built through
 * one helper that fixes all constructor arguments except the expiry date, the days count, the
 * server-origin flag, the host type and the notice. Expiry, license type and evaluation status are
 * checked against those inputs, along with the lookup of HostType and LicenseStatus constants from
 * native numbers.
 */
package com.pelnotra.lismo3_0.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnotra.lismo3_0.api.LicenseInformation.LicenseType;
import com.pelnotra.lismo3_0.internal.ConfigType;

import org.junit.Test;

public class LicenseInformationTest {

    @Test
    public void expiryComesFromTheDaysOrElseFromTheDate() {
        // A date with year 0 marks a permanent license, which is not expired even though its days
        // count is negative.
        LicenseInformation permanent = license("1-jan-0", -5, false, HostType.HOSTID_ANY, null);
        assertTrue(permanent.isPermanent());
        assertFalse(permanent.isExpired());

        // A given days count overrides the date: -1 is expired despite a far future date, and 0 is
        // still valid despite a past date.
        assertTrue(license("01-jan-2099", -1, false, HostType.HOSTID_ANY, null).isExpired());
        assertFalse(license("01-jan-2000", 0, false, HostType.HOSTID_ANY, null).isExpired());

        // Long.MIN_VALUE means there is no days count, so the expiry is computed from the date
        // instead.
        LicenseInformation future = license("01-jan-2099", Long.MIN_VALUE, false, HostType.HOSTID_ANY, null);
        assertTrue(future.getDaysUntilExpiration() > 365);
        assertFalse(future.isExpired());
        assertTrue(license("01-jan-2000", Long.MIN_VALUE, false, HostType.HOSTID_ANY, null).isExpired());
        // A date that cannot be parsed gives -1 days and no expiration date.
        LicenseInformation unreadable = license("someday", Long.MIN_VALUE, false, HostType.HOSTID_ANY, null);
        assertEquals(-1, unreadable.getDaysUntilExpiration());
        assertNull(unreadable.getExpirationDate());
    }

    @Test
    public void theLicenseTypeFollowsTheOriginThenTheHostType() {
        // Server origin decides before the host type does: the same Ethernet host id gives FNL
        // from a server and NL otherwise.
        assertEquals(LicenseType.FNL, license("1-jan-0", 0, true, HostType.HOSTID_ETHER, null).getLicenseType());
        assertEquals(LicenseType.NL, license("1-jan-0", 0, false, HostType.HOSTID_ETHER, null).getLicenseType());
        for (HostType dongle : new HostType[] { HostType.HOSTID_FLEXID9, HostType.HOSTID_FLEXID10,
                HostType.HOSTID_FLEXID11, HostType.HOSTID_FLEXID9_DTYPE }) {
            assertEquals(LicenseType.DONGLE, license("1-jan-0", 0, false, dongle, null).getLicenseType());
        }
        // HOSTID_FLEXID8 is not one of the four host types above, and it maps to UNKNOWN.
        assertEquals(LicenseType.UNKNOWN, license("1-jan-0", 0, false, HostType.HOSTID_FLEXID8, null).getLicenseType());
    }

    @Test
    public void anEvaluationLicenseSaysSoInItsNotice() {
        // The notice with the upper-case word counts as evaluation, the lower-case word alone does
        // not, and a null notice gives false.
        assertTrue(license("1-jan-0", 0, false, HostType.HOSTID_ANY, "MES EVALUATION license").isEvaluation());
        assertFalse(license("1-jan-0", 0, false, HostType.HOSTID_ANY, "evaluation").isEvaluation());
        assertFalse(license("1-jan-0", 0, false, HostType.HOSTID_ANY, null).isEvaluation());
    }

    @Test
    public void nativeNumbersMapToTheirConstants() {
        // parse maps native numbers to constants and throws for a number without one, as 7 shows
        // below. LicenseStatus.get returns null instead for an unknown number such as -5.
        assertEquals(HostType.NOT_SET, HostType.parse(0));
        assertEquals(HostType.HOSTID_FLEXID7, HostType.parse(10));
        assertEquals(LicenseStatus.IN_QUEUE, LicenseStatus.get(-35));
        assertNull(LicenseStatus.get(-5));
        // toString prints the config type by name and number; here that is the 1 the helper passes
        // to ConfigType.valueOf.
        assertTrue(license("1-jan-0", 0, false, HostType.HOSTID_ANY, null).toString().contains("type: CONFIG_INCREMENT (1)"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownHostTypeIsRejected() {
        HostType.parse(7);
    }

    private static LicenseInformation license(String expirationDate, long days, boolean fromServer, HostType hostType,
            String notice) {
        // Only the five parameters vary; every other value is the same for all licenses in these
        // tests.
        return new LicenseInformation("1.0", "MXAM", "01-jan-2020", expirationDate, days, "MES", notice, "SN-1", "",
                fromServer, 1, hostType, "host", ConfigType.valueOf(1));
    }
}
