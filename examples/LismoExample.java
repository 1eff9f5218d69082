/*
 * Walks one tool's life with the licensing API in the order a program needs. It writes the licence
 * location into the tool's own config and reads it back. It builds a Lismo on those settings and
 * then checks features out, blocking and asynchronously. It feeds malformed arguments, checks
 * licences in, tries borrow dates, works the idle timer and finally tears down. Every result,
 * refusal and listener event goes through print, so the output shows the calls in the order they
 * were made.
 */
import com.pelnotra.lismo3_0.api.CheckoutFuture;
import com.pelnotra.lismo3_0.api.LicenseChangeListener;
import com.pelnotra.lismo3_0.api.Lismo;
import com.pelnotra.lismo3_0.api.LismoSettings;
import com.pelnotra.lismo3_0.api.exceptions.LismoException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Does a tool's part with the Lismo API: keeps the licence location in lismo.config, checks a
 * feature out and in, borrows, runs the idle timer and tears down, printing what each call gives
 * back.
 * <p>
 * Arguments: licence location (port@host or a licence file or folder), feature, version, and a
 * folder for the tool's lismo.config and its log. The global lismo.config lies under user.home.
 */
public class LismoExample {

    public static void main(String[] args) throws Exception {
        String location = args[0];
        String feature = args[1];
        String version = args[2];
        File folder = new File(args[3]);
        // The folder must exist before the settings file and the log file are written into it.
        folder.mkdirs();

        // A missing lismo.config is created; as it names nothing usable, the global one is used.
        File config = new File(folder, "lismo.config");
        LismoSettings settings = new LismoSettings(config.getPath());
        // Prints whether constructing the settings already put a file on disk.
        print("LismoSettings created " + config, config.isFile());
        // A location with an '@' is taken as port@host and stored as the server ids, with the file
        // path emptied. Anything else, such as /opt/a.lic, is stored as the file path, with the
        // server ids emptied.
        settings.setLicenseServerIds(location.contains("@") ? location : "");
        settings.setLicenseFilePath(location.contains("@") ? "" : location);
        settings.saveConfigToFile();
        File global = new File(LismoSettings.getCurrentLismoGlobalConfigDirectory(), "lismo.config");
        print("isValidConfiguration " + config, LismoSettings.isValidConfiguration(config));
        print("isValidConfiguration " + global, LismoSettings.isValidConfiguration(global));
        // Reads the saved file back in a fresh instance, so the two prints below show what was
        // written rather than what is held in memory.
        settings = new LismoSettings(config.getPath());
        print("license_server_id", settings.getLicenseServerIds());
        print("license_file_dir", settings.getLicenseFilePaths());

        // The server ids and the file paths go in as one list of two strings, and the folder is
        // where the log is expected, as the check of lismo.client.log below shows.
        Lismo lismo = new Lismo("LISMO_EXAMPLE",
                Arrays.asList(settings.getLicenseServerIds(), settings.getLicenseFilePaths()), folder.getPath());
        lismo.addLicenseChangeListener(new LicenseChangeListener() {
            @Override
            public void licenseCheckedOut(String feature, String version) {
                print("listener: checked out", feature + " " + version);
            }

            @Override
            public void licenseCheckedIn(String feature, String version) {
                print("listener: checked in", feature + " " + version);
            }

            @Override
            public void licenseRevoked(String feature, String version) {
                print("listener: revoked", feature + " " + version);
            }
        });
        print("log file", new File(folder, "lismo.client.log").isFile());

        // The blocking checkout reports a refusal as a LismoException; printRefusal also shows its
        // cause.
        try {
            lismo.checkout(feature, version);
            print("checkout", "checked out");
        } catch (LismoException e) {
            printRefusal("checkout", e);
        }

        // The asynchronous form returns at once; the callback prints each message and status it
        // receives, and waitForCheckout waits up to one minute for the outcome.
        CheckoutFuture future = lismo.checkout(feature, version, true,
                (message, status) -> print("callback", message + " " + status));
        try {
            print("waitForCheckout", future.waitForCheckout(1, TimeUnit.MINUTES));
        } catch (LismoException e) {
            printRefusal("waitForCheckout", e);
        }
        print("checkoutCompleted", future.checkoutCompleted());
        print("cancelCheckout", future.cancelCheckout());

        // Two malformed pairs, a version of "x" and a blank feature name. Only
        // IllegalArgumentException is caught here, so any other exception ends the program.
        for (String[] wrong : new String[][] { { feature, "x" }, { " ", version } }) {
            try {
                lismo.checkout(wrong[0], wrong[1]);
            } catch (IllegalArgumentException e) {
                print("checkout '" + wrong[0] + "' '" + wrong[1] + "'", e);
            }
        }

        print("isLicenseBound", lismo.isLicenseBound(feature, version));
        try {
            print("getLicenseInformation", lismo.getLicenseInformation(feature, version));
        } catch (LismoException e) {
            print("getLicenseInformation", e);
        }
        lismo.checkin(feature, version);
        lismo.checkin(feature, version, 5);
        lismo.checkinAllLicenses();
        print("checkin, checkin with delay, checkinAllLicenses", "done");

        // Tomorrow's date in day-month-year form with an English month abbreviation, built from
        // the current clock plus one day.
        String tomorrow = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)));
        // Tries the word "tomorrow", the formatted date three times, which shows how a repeated
        // request is answered, and the date with ":12:00" appended.
        for (String until : new String[] { "tomorrow", tomorrow, tomorrow, tomorrow + ":12:00" }) {
            try {
                lismo.enableBorrowing(until);
                print("enableBorrowing " + until, "accepted");
            } catch (LismoException e) {
                print("enableBorrowing " + until, e);
            }
        }
        try {
            lismo.returnBorrowedLicense(feature);
        } catch (LismoException e) {
            print("returnBorrowedLicense", e);
        }

        // After stopIdleTimer, the second restartIdleTimer print shows what a restart returns when
        // no timer runs.
        lismo.startIdleTimer(60);
        print("restartIdleTimer", lismo.restartIdleTimer());
        lismo.stopIdleTimer();
        print("restartIdleTimer after stopIdleTimer", lismo.restartIdleTimer());

        lismo.tearDown();
        // Prints whether the log's .lck file is still present after tearDown.
        print("tearDown, log file still locked", new File(folder, "lismo.client.log.lck").exists());
    }

    /**
     * Prints the exception and then its cause, which may be null.
     */
    private static void printRefusal(String call, LismoException e) {
        print(call, e);
        print(call + ", cause", e.getCause());
    }

    private static void print(String call, Object result) {
        System.out.println(call + ": " + result);
    }
}
