/*
 * Tests the jobs of the Lismo API as a tool calls them. Each test gets a fresh Lismo that writes
 * its log into a temporary folder. tearDown runs after every test, including tests that already
 * tore the instance down, so a second tearDown must not fail. The tests cover logging, refused and
 * queued checkouts, feature validation, check-ins of features never checked out, the borrowing
 * expiry format and the idle timer.
 */
package com.pelnotra.lismo3_0.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnotra.lismo3_0.api.exceptions.LicenseBorrowException;
import com.pelnotra.lismo3_0.api.exceptions.LicenseNotAvailableException;
import com.pelnotra.lismo3_0.api.exceptions.LismoException;
import com.pelnotra.lismo3_0.internal.exceptions.FLEXlmException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Lismo API's jobs as a tool calls them, on the licence server's stand-in of stubs/, which
 * refuses every checkout.
 */
public class LismoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Lismo lismo;

    @Before
    public void createLismo() {
        // The arguments are a name, the server list and the log folder; the log file is expected
        // to exist right after construction.
        lismo = new Lismo("LISMO_TEST", Collections.singletonList("27000@localhost"), folder.getRoot().getPath());
    }

    @After
    public void tearDown() {
        lismo.tearDown();
    }

    @Test
    public void logsIntoTheLogFolderUntilTearDown() throws Exception {
        File log = new File(folder.getRoot(), "lismo.client.log");
        assertTrue(log.isFile());
        lismo.enableBorrowing("01-Jan-2099");
        // Torn down early so that the log lock file is gone before the log is read; the @After
        // method then calls tearDown a second time.
        lismo.tearDown();
        assertFalse(new File(folder.getRoot(), "lismo.client.log.lck").exists());
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("Enabled borrowing licenses until 01-Jan-2099."));

        File unusedLogs = folder.newFolder("unused");
        // A Lismo that only starts and stops must also leave no lock file behind.
        new Lismo("LISMO_UNUSED", Collections.singletonList("27000@localhost"), unusedLogs.getPath()).tearDown();
        assertFalse(new File(unusedLogs, "lismo.client.log.lck").exists());
    }

    @Test
    public void checkoutIsRefusedWithTheServersError() throws Exception {
        try {
            lismo.checkout("MXAM", "1.0");
            fail();
        } catch (LicenseNotAvailableException e) {
            // The typed exception wraps the server's error, and the test expects its number and
            // message unchanged.
            FLEXlmException cause = (FLEXlmException) e.getCause();
            assertEquals(-15, cause.getErrorNumber());
            assertTrue(cause.getMessage(), cause.getMessage().contains("FlexNet Licensing error:-15,"));
        }
    }

    @Test
    public void aQueuedCheckoutsFutureGivesTheSameRefusal() throws Exception {
        // A queued checkout returns a future instead of throwing, and the refusal comes out of
        // waitForCheckout.
        CheckoutFuture future = lismo.checkout("MXAM", "1.0", true, null);
        try {
            future.waitForCheckout(1, TimeUnit.MINUTES);
            fail();
        } catch (LicenseNotAvailableException e) {
            assertEquals(-15, ((FLEXlmException) e.getCause()).getErrorNumber());
        }
        // Once refused, the checkout counts as completed and can no longer be cancelled.
        assertTrue(future.checkoutCompleted());
        assertFalse(future.cancelCheckout());
    }

    @Test
    public void aWrongFeatureIsRejected() throws Exception {
        // A version that is not numeric and a blank name both raise IllegalArgumentException
        // instead of the server's refusal.
        for (String[] feature : new String[][] { { "MXAM", "x" }, { " ", "1.0" } }) {
            try {
                lismo.checkout(feature[0], feature[1]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void aFeatureNotCheckedOutIsNotBoundAndCheckinsPass() throws Exception {
        // Nothing was checked out, so the feature is not bound, asking for its information fails,
        // and each form of check-in returns without error.
        assertFalse(lismo.isLicenseBound("MXAM", "1.0"));
        try {
            lismo.getLicenseInformation("MXAM", "1.0");
            fail();
        } catch (LicenseNotAvailableException expected) {
        }
        lismo.checkin("MXAM", "1.0");
        lismo.checkin("MXAM", "1.0", 5);
        lismo.checkinAllLicenses();
    }

    @Test
    public void borrowingTakesOneWellFormedExpiry() throws Exception {
        // Refused: a dotted date, day 32, and a month abbreviation that is not English.
        for (String wrong : new String[] { "31.12.2099", "32-Dec-2099", "31-Dez-2099" }) {
            assertBorrowRefused(wrong);
        }
        // Enabling twice with the same expiry is accepted; a different expiry afterwards is
        // refused, and returning a borrow that never happened fails.
        lismo.enableBorrowing("31-Dec-2099:12:00");
        lismo.enableBorrowing("31-Dec-2099:12:00");
        assertBorrowRefused("31-Dec-2099");
        try {
            lismo.returnBorrowedLicense("MXAM");
            fail();
        } catch (LicenseBorrowException expected) {
        }
    }

    @Test
    public void theIdleTimerRunsUntilStoppedOrFired() throws Exception {
        // A running timer can be restarted, and after stopIdleTimer, restartIdleTimer reports
        // false.
        lismo.startIdleTimer(60);
        assertTrue(lismo.restartIdleTimer());
        lismo.stopIdleTimer();
        assertFalse(lismo.restartIdleTimer());

        // A checkout is attempted and its refusal ignored. The one-second timer then fires during
        // the two-second sleep, so restartIdleTimer reports false, as it does after a stop.
        try {
            lismo.checkout("MXAM", "1.0");
        } catch (LicenseNotAvailableException refused) {
        }
        lismo.startIdleTimer(1);
        Thread.sleep(2000);
        assertFalse(lismo.restartIdleTimer());
    }

    private void assertBorrowRefused(String expiry) throws LismoException {
        try {
            lismo.enableBorrowing(expiry);
            fail(expiry);
        } catch (LicenseBorrowException expected) {
        }
    }
}
