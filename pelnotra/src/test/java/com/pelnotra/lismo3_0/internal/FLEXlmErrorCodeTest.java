/*
 * Tests FLEXlmErrorCode.handle, which turns a licence server error into a typed LismoException.
 * assertRaises builds a cause with a given error number, calls handle with a fixed text, and
 * checks the exact exception class and that the cause is kept. When a message is given, it also
 * checks the message, which is the caller's text plus, for some numbers, an extra sentence.
 */
package com.pelnotra.lismo3_0.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.pelnotra.lismo3_0.api.exceptions.LicenseBorrowException;
import com.pelnotra.lismo3_0.api.exceptions.LicenseExpiredException;
import com.pelnotra.lismo3_0.api.exceptions.LicenseNotAvailableException;
import com.pelnotra.lismo3_0.api.exceptions.LicenseNumberUsersReachedException;
import com.pelnotra.lismo3_0.api.exceptions.LicenseUnknownFeatureException;
import com.pelnotra.lismo3_0.api.exceptions.LismoException;
import com.pelnotra.lismo3_0.internal.exceptions.FLEXlmException;

import org.junit.Test;

public class FLEXlmErrorCodeTest {

    @Test
    public void eachErrorNumberRaisesItsTypedException() {
        assertRaises(-4, LicenseNumberUsersReachedException.class, "Checkout failed. Number of users reached.");
        assertRaises(-5, LicenseUnknownFeatureException.class, "Checkout failed. License feature is not known.");
        assertRaises(-10, LicenseExpiredException.class, "Checkout failed. License is expired.");
        // All of these numbers map to the borrow exception; their messages are not checked.
        for (int borrowError : new int[] { -67, -68, -104, -105, -118 }) {
            assertRaises(borrowError, LicenseBorrowException.class, null);
        }
        // -102 and -15 add nothing to the caller's text, while -97 appends advice.
        assertRaises(-102, LicenseNotAvailableException.class, "Checkout failed.");
        assertRaises(-15, LicenseNotAvailableException.class, "Checkout failed.");
        assertRaises(-97, LicenseNotAvailableException.class, "Checkout failed. Please contact your license administrator.");
        // Only the number of this constant is checked.
        assertEquals(-116, FLEXlmErrorCode.LM_NOCROSUPPORT.errNr);
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownErrorNumberIsRejected() throws LismoException {
        // A number with no constant is rejected outright, not mapped to a general exception.
        FLEXlmErrorCode.handle("Checkout failed.", new FLEXlmException("unknown", -1000));
    }

    private static void assertRaises(int errorNumber, Class<? extends LismoException> type, String message) {
        FLEXlmException cause = new FLEXlmException("FlexNet Licensing error:" + errorNumber, errorNumber);
        try {
            FLEXlmErrorCode.handle("Checkout failed.", cause);
            // Reached only if handle returns normally, which fails the test, because every number
            // passed here must throw.
            fail();
        } catch (LismoException e) {
            assertEquals(type, e.getClass());
            assertSame(cause, e.getCause());
            if (message != null) {
                assertEquals(message, e.getMessage());
            }
        }
    }
}
