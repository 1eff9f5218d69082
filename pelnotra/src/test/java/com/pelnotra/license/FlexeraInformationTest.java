/*
 * Checks how FlexeraInformation turns lmutil output into what it shows. Each test writes the text
 * lmutil should print, starts a query and then reads the shared queue, to which both callbacks
 * append. A query's result must arrive before the HIDDEN marker that hideProgressBar adds, and
 * hideProgressBar must come even when lmutil cannot run. The queue is polled with timeouts because
 * results come from another thread.
 */
package com.pelnotra.license;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * How FlexeraInformation reads lmutil's output. The test's home, whose path holds a space, holds an
 * lmutil of its own, which prints the file named after its first two arguments; "lmhostid -flexid"
 * takes a second. The end of the progress shows as HIDDEN.
 */
public class FlexeraInformationTest {

    /**
     * Expected outputs end every line with the platform line separator, whatever separator the
     * input files used.
     */
    private static final String NL = System.lineSeparator();
    private static final String HIDDEN = "progress bar hidden";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the callbacks and drained by poll in the test thread; the blocking queue lets the
     * two threads hand over without extra locking.
     */
    private final BlockingQueue<String> shown = new LinkedBlockingQueue<>();
    private String userHome;
    private File lmutilFolder;
    private FlexeraInformation information;

    @Before
    public void installLmutil() throws Exception {
        // Saved so restoreHome can put back the real home after each test.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", folder.newFolder("user home").getPath());
        // The tool looks for lmutil in ~/.mes/lismo/3.5 under the home set just above, whose path
        // contains a space.
        lmutilFolder = folder.newFolder("user home", ".mes", "lismo", "3.5");
        File lmutil = new File(lmutilFolder, "lmutil");
        // The script prints the file named by joining its first two arguments, so "lmhostid -all"
        // prints lmhostid-all. For -flexid it sleeps one second first, which makes that call
        // finish after the other.
        write(lmutil, "#!/bin/sh\n[ \"$2\" = -flexid ] && sleep 1\ncat \"$(dirname \"$0\")/$1$2\"\n");
        lmutil.setExecutable(true);
        // showProgressBar records nothing, so the queue holds only results and the final HIDDEN.
        information = new FlexeraInformation(new FlexeraInformation.ProgressListener() {
            @Override
            public void showProgressBar() {
            }

            @Override
            public void hideProgressBar() {
                shown.add(HIDDEN);
            }
        }, new FlexeraInformation.LmUtilInformer() {
            @Override
            public void showHostIds(String hostids) {
                shown.add(hostids);
            }

            @Override
            public void showResultOfTestServer(String testServerResult) {
                shown.add(testServerResult);
            }
        });
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    public void hostIdsAreTheTwelveDigitHexRunsAndTheFlexIds() throws Exception {
        // Each 12-digit hex run becomes one id. The 16-digit serial yields its first twelve
        // digits, 0123456789ab, and the version line yields nothing.
        write(new File(lmutilFolder, "lmhostid-all"), "lmhostid stand-in 11.16\nThe host ids are \"0242ac110002 001122334455\"\nserial 0123456789abcdef\n");
        write(new File(lmutilFolder, "lmhostid-flexid"), "FLEXID=10-0a1b2c3d\nFLEXID=9-00000000\n");
        information.getHostIds();
        // Of the two FLEXID lines, only the first is expected in the output.
        assertEquals("0242ac110002" + NL + "001122334455" + NL + "0123456789ab" + NL + "FLEXID=10-0a1b2c3d" + NL,
                shownBeforeHiding());
    }

    @Test
    public void anLmutilThatCannotRunStillEndsTheProgress() throws Exception {
        // With lmutil not executable, no result text is expected, only HIDDEN within 20 seconds.
        new File(lmutilFolder, "lmutil").setExecutable(false);
        information.getHostIds();
        assertEquals(HIDDEN, shown.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void serverStatusKeepsTheLinesOfInterestOrElseAll() throws Exception {
        // The header line, "Vendor daemon status" and "Feature usage info" are dropped; the
        // server, daemon and "Users of" lines are kept.
        write(new File(lmutilFolder, "lmstat-S"), "lmstat 11.16\nLicense server status: 27000@srv\n"
                + "    srv: license server UP v11.16\nVendor daemon status (on srv):\n      MES: UP v11.16\n"
                + "Feature usage info:\nUsers of MXAM:  (Total of 5 licenses issued)\n");
        information.testLicenseServer("27000@srv");
        assertEquals("License server status: 27000@srv" + NL + "    srv: license server UP v11.16" + NL
                + "      MES: UP v11.16" + NL + "Users of MXAM:  (Total of 5 licenses issued)" + NL,
                shownBeforeHiding());

        // With no line of interest, every line is shown unchanged.
        write(new File(lmutilFolder, "lmstat-S"), "lmstat 11.16\nNo status\n");
        information.testLicenseServer("27000@srv");
        assertEquals("lmstat 11.16" + NL + "No status" + NL, shownBeforeHiding());

        write(new File(lmutilFolder, "lmstat-S"), "lmstat 11.16\nError getting status: Cannot connect\n");
        // An error line produces the connection message; the server is quoted without the spaces
        // it was passed with, 27000@srv.
        information.testLicenseServer("27000 @ srv");
        assertEquals("Error connecting to server '27000@srv'. Flexera message: " + NL + NL
                + "Error getting status: Cannot connect" + NL, shownBeforeHiding());
    }

    /**
     * Takes the first item and then requires HIDDEN right after it, which checks both the text and
     * the order. A 20-second timeout yields null and fails the assertion.
     */
    private String shownBeforeHiding() throws InterruptedException {
        String text = shown.poll(20, TimeUnit.SECONDS);
        assertEquals(HIDDEN, shown.poll(20, TimeUnit.SECONDS));
        return text;
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
