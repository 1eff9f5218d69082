/*
 * Locates or unpacks the lmutil executable in the Lismo library directory and runs it as a child
 * process to read host ids or to query a license server. The constructor resolves the lmutil file
 * for the platform and extracts it from the classpath when it is absent. Each public query then
 * checks that the file is readable, wraps an LmUtilCommand in an ExecuteLmUtilCommand and hands it
 * to a watcher thread. The watcher starts the command on a further thread, shows the progress
 * listener and polls until the command reports it is finished. Results reach the caller through
 * the LmUtilInformer rather than a return value, so both public queries return before any output
 * exists.
 */
package com.pelnotra.license;

import com.pelnotra.lismo3_0.api.LismoSettings;
import com.sun.jna.Platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accesses Flexera by commands in command line to retrieve information.
 */
public class FlexeraInformation {

    /**
     * Each filename is used twice: to look the file up in the library directory, and as the
     * classpath resource name when it must be extracted.
     */
    public final static String LMUTIL_WIN = "lmutil.exe";
    public final static String LMUTIL_LINUX = "lmutil";

    /**
     * lmUtilCommand splits these argument strings at single spaces, so tokens must be separated by
     * exactly one space.
     */
    private static final String GET_HOST_ID_COMMAND = "lmhostid -all";
    private static final String GET_DONGLE_ID_COMMAND = "lmhostid -flexid -all";
    /**
     * The trailing space lets the server be appended directly; with an empty server, String.split
     * drops the trailing empty token and no server argument is passed.
     */
    private static final String CHECK_LICENSE_SERVER_COMMAND = "lmstat -S MES -c ";

    private ProgressListener progressListener;
    /**
     * Stays null on unsupported platforms, which makes both public queries throw
     * LmUtilFileNotFoundException.
     */
    private File lmUtilFile;
    private LmUtilInformer informer;

    public FlexeraInformation(ProgressListener progressListener, LmUtilInformer informer) {
        super();
        // Runs before the listener and informer are stored; it only sets lmUtilFile.
        checkLMUtilFile();
        this.progressListener = progressListener;
        this.informer = informer;
    }

    /**
     * Resolves lmutil inside the Lismo library directory and triggers extraction only when no
     * regular file exists there; an existing file is reused as is.
     */
    private void checkLMUtilFile() {
        String lmUtilFilename = null;
        if (Platform.isWindows()) {
            lmUtilFilename = LMUTIL_WIN;
        } else if (Platform.isLinux()) {
            lmUtilFilename = LMUTIL_LINUX;
        } else {
            LicenseManagerUI.logCrit("Lmutil not supported for " + Platform.getOSType(), null);
            return;
        }

        Path lismoLibraryDir = Paths.get(LismoSettings.getLismoLibraryDirectory());
        Path lmUtilPath = lismoLibraryDir.resolve(lmUtilFilename);
        // lmUtilFile must be set before extractLmUtil runs, because extraction reads it afterwards
        // to decide whether to set permissions.
        lmUtilFile = lmUtilPath.toFile();
        if (!lmUtilFile.isFile()) {
            extractLmUtil(lmUtilPath);
        }
    }

    private void extractLmUtil(Path lmUtilPath) {
        String lmUtilFilename = lmUtilPath.getFileName().toString();
        // The resource is looked up at the classpath root under the bare filename, e.g.
        // "lmutil.exe".
        try (InputStream in = FlexeraInformation.class.getClassLoader().getResourceAsStream(lmUtilFilename)) {
            if (in != null) {
                Files.copy(in, lmUtilPath, StandardCopyOption.REPLACE_EXISTING);
            } else {
                LicenseManagerUI.logCrit("Lmutil not found in lismo.jar file.", null);
            }
            // Also reached when the resource was missing; isFile is then false and nothing
            // changes. On Linux the file gets rwxr-x--- so owner and group can execute it.
            if (lmUtilFile.isFile() && Platform.isLinux()) {
                Set<PosixFilePermission> perms = new HashSet<>(Arrays.asList(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_EXECUTE));
                Files.setPosixFilePermissions(lmUtilFile.toPath(), perms);
            }
        } catch (IOException ioe) {
            // Failures are only logged; if no file was created, canRead in the public queries
            // returns false and they throw.
            LicenseManagerUI.logCrit("Lmutil could not be extracted.", ioe);
        }
    }

    /**
     * Retrieves information about host ids for all available network interfaces.
     * @throws LmUtilFileNotFoundException When the needed file from Flexera is not accessible
     */
    public void getHostIds() throws LmUtilFileNotFoundException {
        // Only readability is checked here; the call returns once the watcher thread starts, and
        // ids arrive later through showHostIds.
        if (lmUtilFile == null || !lmUtilFile.canRead()) {
            throw new LmUtilFileNotFoundException();
        }

        getCommandOutput(new GetHostIdCommand(informer));
    }

    /**
     * Retrieves information about the given license server
     * @param server The value of the host port that should be tested. Also allows to check the local license file (example: 999@localhost).
     * @throws LmUtilFileNotFoundException When the needed file from Flexera is not accessible
     */
    public void testLicenseServer(String server) throws LmUtilFileNotFoundException {
        // Same readability check as getHostIds; the result arrives later through
        // showResultOfTestServer.
        if (lmUtilFile == null || !lmUtilFile.canRead()) {
            throw new LmUtilFileNotFoundException();
        }

        getCommandOutput(new TestServerCommand(informer, server));
    }

    private void getCommandOutput(LmUtilCommand command) {
        // No reference to either thread is kept, so completion is visible only through the
        // progress listener and the informer.
        ExecuteLmUtilCommand runningCommand = new ExecuteLmUtilCommand(command);

        ExecutionWithProgressWatching commandThread = new ExecutionWithProgressWatching(runningCommand);
        commandThread.start();
    }

    /**
     * Connects the progress listener with the status of the executed Flexera process.
     */
    private class ExecutionWithProgressWatching extends Thread {
        private final ExecuteLmUtilCommand runningCommand;

        ExecutionWithProgressWatching(ExecuteLmUtilCommand runningCommand) {
            this.runningCommand = runningCommand;
        }

        @Override
        public void run() {
            try {
                // The command runs on its own thread while this thread only watches it.
                new Thread(runningCommand).start();

                progressListener.showProgressBar();

                // Polls every 500 ms; hideProgressBar runs only after the command reports
                // finished.
                while (!runningCommand.isFinished()) {
                    Thread.sleep(500);
                }

                progressListener.hideProgressBar();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; hideProgressBar is not reached on this path.
                LicenseManagerUI.logCrit("Interrupting command '" + runningCommand + "'", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Executes a command calling Flexera and parse the output.
     */
    private class ExecuteLmUtilCommand extends ExecuteCommanding {

        /**
         * Supplies the argument vectors to run and receives the collected output for parsing.
         */
        private final LmUtilCommand lmutilCommand;

        /**
         * @param lmutilCommand The command to be executed.
         */
        public ExecuteLmUtilCommand(LmUtilCommand lmutilCommand) {
            super();
            this.lmutilCommand = lmutilCommand;
        }

        /**
         * The three overrides adapt an LmUtilCommand to the ExecuteCommanding hooks: the commands
         * to run, a printable label, and where the output lines go.
         */
        @Override
        protected List<String[]> getCommands() {
            return lmutilCommand.createCommands();
        }

        @Override
        protected String getWholeCommand() {
            return lmutilCommand.toString();
        }

        @Override
        protected void informSomeone(List<String> text) {
            lmutilCommand.inform(text);
        }
    }

    /**
     * lmutil's path stays one argument whatever spaces it holds; the arguments given are split at
     * spaces.
     */
    private String[] lmUtilCommand(String arguments) {
        // E.g. "lmhostid -all" becomes [<lmutil path>, "lmhostid", "-all"]; the path is added
        // after splitting so spaces in it are never split.
        List<String> command = new ArrayList<>(Arrays.asList(arguments.split(" ")));
        command.add(0, lmUtilFile.getPath());
        return command.toArray(new String[0]);
    }

    /**
     * createCommands supplies one or more argument vectors, and inform receives their output lines
     * and passes a formatted result to the informer.
     */
    private interface LmUtilCommand {

        List<String[]> createCommands();

        void inform(List<String> output);
    }

    /**
     * Command to retrieve the host ids for all available network interfaces.
     */
    private class GetHostIdCommand implements LmUtilCommand {

        /**
         * Any run of 12 hex digits anywhere in a line counts as a host id.
         */
        private static final String REG_MAC_ADDRESS = "[0-9A-Fa-f]{12}";
        /**
         * Dongle ids keep their "FLEXID=" prefix in the result, e.g. "FLEXID=" followed by two
         * digits, a dash and eight hex digits.
         */
        private static final String REG_DONGLE_ID = "FLEXID=\\d{2}-[0-9A-Fa-f]{8}";

        private LmUtilInformer informer;

        private GetHostIdCommand(LmUtilInformer informer) {
            super();
            this.informer = informer;
        }

        @Override
        public List<String[]> createCommands() {
            // Both lmhostid invocations run, and their output is parsed as one list of lines.
            return Arrays.asList(lmUtilCommand(GET_HOST_ID_COMMAND), lmUtilCommand(GET_DONGLE_ID_COMMAND));
        }

        @Override
        public void inform(List<String> output) {
            informer.showHostIds(parseOutput(output));
        }

        private String parseOutput(List<String> output) {
            return parseHostIds(output);
        }

        private String parseHostIds(List<String> output) {
            StringBuilder parsed = new StringBuilder();
            // Within each line, all MAC-like matches are appended before any dongle match, one id
            // per output line; duplicates across lines are kept.
            for (String line : output) {
                addHostids(line, REG_MAC_ADDRESS, parsed);
                addHostids(line, REG_DONGLE_ID, parsed);
            }

            return parsed.toString();
        }

        private void addHostids(String line, String regex, StringBuilder builder) {
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(line);

            while (m.find()) {
                builder.append(m.group(0)).append(System.lineSeparator());
            }
        }
    }

    /**
     * Command to test the given server if it is reachable, running and returns different information about it.
     */
    private class TestServerCommand implements LmUtilCommand {

        private final String server;
        private LmUtilInformer informer;

        private TestServerCommand(LmUtilInformer informer, String server) {
            super();
            this.informer = informer;
            // Spaces are stripped because the server is appended to lmutil's arguments, which are
            // split at spaces, e.g. "27000 @ host" becomes "27000@host".
            this.server = server.replace(" ", "");
        }

        @Override
        public List<String[]> createCommands() {
            return Collections.singletonList(lmUtilCommand(CHECK_LICENSE_SERVER_COMMAND + server));
        }

        @Override
        public void inform(List<String> output) {
            informer.showResultOfTestServer(addErrorInfoIfNeccessary(parseOutput(output)));
        }

        private String parseOutput(List<String> output) {
            StringBuilder parsed = new StringBuilder();

            // Keeps only lines containing one of the lmstat markers; e.g. "License server status:
            // 27000@host" and "Users of MXAM: ..." are kept and a blank line is dropped.
            for (String line : output) {

                LmstatLinesOfInterest lineOfInterest = LmstatLinesOfInterest.parse(line);
                if (lineOfInterest != null) {
                    parsed.append(line).append(System.lineSeparator());
                }
            }

            // When no line matches any marker, the full output is returned unfiltered so that
            // unexpected messages still reach the user.
            if (parsed.length() == 0) {
                for (String line : output) {
                    parsed.append(line).append(System.lineSeparator());
                }
            }

            return parsed.toString();
        }

        private String addErrorInfoIfNeccessary(String output) {
            StringBuilder builder = new StringBuilder();

            // Only the start of the filtered text is checked, so the header is added only when the
            // first kept line begins with "Error getting status".
            if (output.startsWith(LmstatLinesOfInterest.ERROR_LINE.lineMarker)) {
                builder.append("Error connecting to server '" + server + "'. Flexera message: ")
                    .append(System.lineSeparator())
                    .append(System.lineSeparator());
            }

            builder.append(output);
            return builder.toString();
        }
    }

    /**
     * parse returns the first constant in declaration order whose marker occurs anywhere in the
     * line, compared case-sensitively; callers only test the result for null.
     */
    private enum LmstatLinesOfInterest {
        ERROR_LINE("Error getting status"),
        SERVER_STATUS_LINE("License server status"),
        LICENSE_SERVER_VERSION_LINE("license server"),
        MES_VENDOR_VERSION_LINE("MES: "),
        MES_FEATURE_LINE("Users of ");

        private final String lineMarker;

        LmstatLinesOfInterest(String lineMarker) {
            this.lineMarker = lineMarker;
        }

        private static LmstatLinesOfInterest parse(String line) {
            if (line == null) {
                return null;
            }
            for (LmstatLinesOfInterest lineOfInterest : LmstatLinesOfInterest.values()) {
                if (line.contains(lineOfInterest.lineMarker)) {
                    return lineOfInterest;
                }
            }

            return null;
        }
    }

    /**
     * Both methods are called from the watcher thread, not from the thread that started the query.
     */
    public interface ProgressListener {
        void showProgressBar();

        void hideProgressBar();
    }

    /**
     * Both methods are called on the command's thread after its output has been parsed.
     */
    public interface LmUtilInformer {
        void showHostIds(String hostids);

        void showResultOfTestServer(String testServerResult);
    }

    /**
     * Created without a message, so getMessage returns null.
     */
    public static class LmUtilFileNotFoundException extends Exception {
        private static final long serialVersionUID = 3464913706628256447L;
    }

}
