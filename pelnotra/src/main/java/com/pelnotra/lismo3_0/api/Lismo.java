/*
 * Wraps a native license session behind a small API for checking licenses out, queuing, borrowing,
 * returning and checking them in. Each checkout runs as a CheckoutTask on a thread pool and hands
 * back a CheckoutFuture. The task records the license in checkedOutLicenses or in queuedLicenses,
 * and queued ones are polled until they are granted or leave the queue. Session events come back
 * through LismoLicenseChangeListener, which updates the same collections and passes the change on
 * to the registered public listeners. The session is created lazily on first use, and an idle
 * timer can later check in and revoke every license.
 */
package com.pelnotra.lismo3_0.api;

import com.pelnotra.lismo3_0.api.exceptions.LicenseBorrowException;
import com.pelnotra.lismo3_0.api.exceptions.LicenseCheckoutAlreadyQueuedException;
import com.pelnotra.lismo3_0.api.exceptions.LicenseNotAvailableException;
import com.pelnotra.lismo3_0.api.exceptions.LismoException;
import com.pelnotra.lismo3_0.api.exceptions.LismoInitializationException;
import com.pelnotra.lismo3_0.internal.CheckoutOption;
import com.pelnotra.lismo3_0.internal.FLEXlmErrorCode;
import com.pelnotra.lismo3_0.internal.FLEXlmSession;
import com.pelnotra.lismo3_0.internal.FLEXlmSessionManager;
import com.pelnotra.lismo3_0.internal.FLEXlmSetupParameter;
import com.pelnotra.lismo3_0.internal.Feature;
import com.pelnotra.lismo3_0.internal.FlexeraApiAccess;
import com.pelnotra.lismo3_0.internal.GroupDuplicatesOption;
import com.pelnotra.lismo3_0.internal.InternalLicenseChangeListener;
import com.pelnotra.lismo3_0.internal.License;
import com.pelnotra.lismo3_0.internal.LicenseParameters;
import com.pelnotra.lismo3_0.internal.LismoLogger;
import com.pelnotra.lismo3_0.internal.ReconnectCallback;
import com.pelnotra.lismo3_0.internal.ReconnectDoneCallback;
import com.pelnotra.lismo3_0.internal.exceptions.FLEXlmException;

import java.io.File;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Lismo {

    private static final int CHECKOUT_THREAD_WAITTIME = 1;
    private static final String ADDED_LICENSE_TO_QUEUE = "Adding of license \'\'{0}\'\' to queue successful.";
    private static final String LICENSE_ALREADY_CHECKED_OUT = "Requested license [{0}] in version [{1}] for tool [{2}] is already checked out.";
    private static final String CHECK_OUT_LICENSE = "Check out of license \'\'{0}\'\' {1}.";
    private static final String CHECK_OUT_QUEUED_LICENSE = "Queued check out of license \'\'{0}\'\' {1}.";
    private static final String BORROWED_LICENSE = "License \'\'{0}\'\' borrowed until {1}.";
    private static final int LM_A_BORROW_EXPIRE = 93;

    /**
     * Shared by all instances: looks up the session that owns the native job handle and tells it a
     * reconnect has begun; with no matching session the event is dropped.
     */
    private static final ReconnectCallback RECONNECT_CALLBACK = new ReconnectCallback() {
        @Override
        public int callback(long hJob, String name, int major, int minor, int patch) {
            FLEXlmSession session = FLEXlmSessionManager.INSTANCE.findSessionFor(hJob);
            if (session != null) {
                session.notifyReconnecting(name, major, minor, patch);
            }
            return 0;
        }
    };

    /**
     * Same routing as RECONNECT_CALLBACK, but reports that the reconnect has finished.
     */
    private static final ReconnectDoneCallback RECONNECT_DONE_CALLBACK = new ReconnectDoneCallback() {
        @Override
        public int callback(long hJob, String name, int major, int minor, int patch) {
            FLEXlmSession session = FLEXlmSessionManager.INSTANCE.findSessionFor(hJob);
            if (session != null) {
                session.notifyReconnected(name, major, minor, patch);
            }
            return 0;
        }
    };

    private final Logger LOG;

    private final String toolIdentifier;

    /**
     * Licenses waiting in the server queue, each mapped to the holder of its CheckoutFuture. The
     * holder can still be empty for a short time after the task has queued the license, so readers
     * must null-check what it holds.
     */
    private final Map<License, AtomicReference<CheckoutFuture>> queuedLicenses = Collections.synchronizedMap(new HashMap<License, AtomicReference<CheckoutFuture>>());
    private final List<License> checkedOutLicenses = Collections.synchronizedList(new ArrayList<License>());
    /**
     * Licenses with a delayed checkin still pending. revokeLicenses skips them, and a later
     * checkout of the same feature can reclaim one by cancelling that checkin.
     */
    private final Set<License> scheduledforCheckin = Collections.synchronizedSet(new HashSet<License>());

    private final String licenseSourceLocations;
    private FLEXlmSession session;

    private final LismoLicenseChangeListener licenseChangeListener = new LismoLicenseChangeListener();

    private final boolean linger;
    /**
     * Null until enableBorrowing succeeds. Once set it turns off queued checkouts and switches the
     * checkout log message to the borrow wording.
     */
    private String borrowingExpirationDateAndTime;

    public final boolean IGNORE_STOP_IDLE_LICENSE_CHECK_THREAD = false;

    private final List<LicenseChangeListener> licenseChangeListeners = Collections.synchronizedList(new ArrayList<LicenseChangeListener>());

    private IdleTimer idleTimer;

    /**
     * Each checkout gets its own pooled thread, so a queued license can poll for minutes without
     * blocking other checkouts; tearDown shuts the pool down.
     */
    private final ExecutorService checkoutExecutor = Executors.newCachedThreadPool();

    static {
        // Registered once, when the class loads, so reconnect events reach every session created
        // later.
        FlexeraApiAccess.registerReconnectCallbacks(RECONNECT_CALLBACK, RECONNECT_DONE_CALLBACK);
    }

    public Lismo(String toolIdentifier, List<String> licenseSourceLocations, String logfilePath) {
        this(toolIdentifier, licenseSourceLocations, logfilePath, false);
    }

    public Lismo(String toolIdentifier, List<String> licenseSourceLocations, String logfilePath, boolean linger) {
        this.LOG = LismoLogger.initLoggerForLismoClass(toolIdentifier, logfilePath);
        this.toolIdentifier = toolIdentifier;
        this.licenseSourceLocations = toString(licenseSourceLocations);
        this.linger = linger;
    }

    /**
     * Joins the non-empty entries with the platform path separator; for example ["a", "", null,
     * "b"] becomes "a" + File.pathSeparator + "b". A null list gives null rather than a string.
     */
    private static String toString(List<String> licenseLocations) {
        if (licenseLocations == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("");
        for (String l : licenseLocations) {
            if (l != null && !l.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(File.pathSeparator);
                }
                sb.append(l);
            }
        }
        return sb.toString();
    }

    public Lismo addLicenseChangeListener(LicenseChangeListener listener) {
        licenseChangeListeners.add(listener);
        return this;
    }

    /**
     * Blocking form: asks for a checkout without queueing and waits up to one minute for the
     * future.
     */
    public void checkout(String name, String version) throws LismoException {
        checkout(name, version, false).waitForCheckout(1, TimeUnit.MINUTES);
    }

    public CheckoutFuture checkout(String name, String version, boolean queue)
            throws LismoInitializationException, LicenseCheckoutAlreadyQueuedException {
        return checkout(name, version, queue, null);
    }

    /**
     * Queueing is only used when the caller asks for it and borrowing is off. For example, with
     * borrowing enabled, queue=true still runs a no-wait checkout.
     */
    public CheckoutFuture checkout(String featureName, String version, boolean queue, final CheckoutCallback callback)
            throws LismoInitializationException, LicenseCheckoutAlreadyQueuedException {
        return checkout(featureName, version, queue && borrowingExpirationDateAndTime == null
                ? CheckoutOption.LM_CO_QUEUE
                : CheckoutOption.LM_CO_NOWAIT, callback);
    }

    /**
     * Synchronized so that two callers can't both miss an existing license and start duplicate
     * checkouts for it.
     */
    private synchronized CheckoutFuture checkout(String name, String version, CheckoutOption mode, CheckoutCallback callback)
            throws LismoInitializationException, LicenseCheckoutAlreadyQueuedException {
        ensureInitialized();
        setIdle(false);

        // In queue mode an existing queued request is handed back instead of queueing a second
        // one. If its future holder is still empty, a new checkout is started.
        if (mode == CheckoutOption.LM_CO_QUEUE) {
            synchronized (queuedLicenses) {
                License queuedLicense = getQueuedLicense(name, version);
                if (queuedLicense != null) {
                    CheckoutFuture queuedCheckoutFuture = queuedLicenses.get(queuedLicense).get();
                    if (queuedCheckoutFuture != null) {
                        return queuedCheckoutFuture;
                    }
                }
            }
        } else if (alreadyCheckedOutLicenseCanBeUsed(name, version)) {
            LOG.info(MessageFormat.format(LICENSE_ALREADY_CHECKED_OUT, name, version, toolIdentifier));
            return new CheckoutFuture(true);
        }

        // Duplicate grouping and linger depend on the linger flag given to the constructor:
        // per-user grouping and a nonzero linger when it is set, otherwise the default group and
        // zero.
        License license = new License(session, new Feature(name, version), toolIdentifier, licenseChangeListener);
        license.setDupGroup(linger ? GroupDuplicatesOption.LM_DUP_USER : LicenseParameters.FNL_DUP_GROUP);
        license.setLinger(linger ? 28800 : 0);
        license.setQueueMode(mode);

        // The task is submitted before the future exists, so it gets an empty holder that is
        // filled right after. That is why readers of queuedLicenses must cope with a null future.
        AtomicReference<CheckoutFuture> callbackRef = new AtomicReference<CheckoutFuture>();
        CheckoutTask task = new CheckoutTask(license, mode, callbackRef, callback);
        CheckoutFuture future = new CheckoutFuture(checkoutExecutor.submit(task), license);
        callbackRef.set(future);
        return future;
    }

    /**
     * Returns true when a license held here can be reused, which is decided by whether
     * cancelCheckin on it succeeds. It throws if the feature is queued with a known future,
     * because the caller has to wait on that future. A queued license whose holder is still empty
     * falls through to cancelCheckin.
     */
    private boolean alreadyCheckedOutLicenseCanBeUsed(String name, String version)
            throws LicenseCheckoutAlreadyQueuedException {
        License bound = getCheckedOutLicense(name, version);
        if (bound == null) {
            // we still check, if a license has already been queued using lismo
            bound = getQueuedLicense(name, version);
            if (bound == null) {
                return false;
            }
            // Read once: the polling task may move the license to checked out in the meantime.
            AtomicReference<CheckoutFuture> checkoutFutureRef = queuedLicenses.get(bound);
            CheckoutFuture checkoutFuture = checkoutFutureRef == null ? null : checkoutFutureRef.get();
            if (checkoutFuture != null) {
                throw new LicenseCheckoutAlreadyQueuedException(
                        "License has already been queued. Checkout future must be used to wait for the license.",
                        checkoutFuture);
            }
        }
        // if successfully canceled it means the license can be used
        return bound.cancelCheckin();
    }

    /**
     * Can only be set once. Calling again with the same value does nothing, and a different value
     * throws. The value must parse as "dd-MMM-yyyy" or "dd-MMM-yyyy:HH:mm", for example
     * "31-Dec-2030" or "31-Dec-2030:18:00".
     */
    public void enableBorrowing(String borrowingExpirationDateAndTime)
            throws LismoInitializationException, LicenseBorrowException {
        if (this.borrowingExpirationDateAndTime != null) {
            if (!Objects.equals(this.borrowingExpirationDateAndTime, borrowingExpirationDateAndTime)) {
                throw new LicenseBorrowException("Cannot change expiration date and time for borrow of licenses.");
            } else {
                return; // borrowing has already been enabled.
            }
        }
        try {
            new DateAndOptionalTimeFormat().parse(borrowingExpirationDateAndTime);
        } catch (ParseException ex) {
            throw new LicenseBorrowException("Failed to enable borrowing. Format of expiration date and time is invalid.", ex);
        }
        try {
            ensureInitialized();
            session.setAttribute(LM_A_BORROW_EXPIRE, "LM_A_BORROW_EXPIRE", borrowingExpirationDateAndTime);
            LOG.info(MessageFormat.format("Enabled borrowing licenses until {0}.", borrowingExpirationDateAndTime));
            // Stored only after the session accepted the attribute, so a failed attempt leaves
            // borrowing off and can be retried.
            this.borrowingExpirationDateAndTime = borrowingExpirationDateAndTime;
        } catch (FLEXlmException ex) {
            throw new LicenseBorrowException("Failed to enable borrowing.", ex);
        }
    }

    /**
     * The license is looked up by name only. Without a session the call returns quietly, but with
     * a session and no matching license it throws.
     */
    public void returnBorrowedLicense(String name) throws LismoException {
        if (session == null) {
            // no session, no borrowed license
            return;
        }
        License borrowedLicense = getLicense(name, null);
        if (borrowedLicense != null) {
            try {
                session.returnBorrowedLicense(name);
                removeInactiveLicense(borrowedLicense);
            } catch (FLEXlmException ex) {
                FLEXlmErrorCode.handle("Failed to return borrowed license.", ex);
            }
        } else {
            throw new LicenseBorrowException(
                    "License was not checked out and therefore cannot be returned to the server.");
        }
    }

    /**
     * Only checked-out licenses qualify; a queued license counts as not available.
     */
    public LicenseInformation getLicenseInformation(String name, String version)
            throws LicenseNotAvailableException {
        LOG.info("License information requested.");
        setIdle(false);
        License li = getCheckedOutLicense(name, version);
        if (li == null) {
            throw new LicenseNotAvailableException(
                    "Requested feature is not checked out. No license information available.");
        }
        try {
            return li.getInformation();
        } catch (FLEXlmException ex) {
            throw new LicenseNotAvailableException("Failed to read license information.", ex);
        }
    }

    public boolean isLicenseBound(String name, String version) {
        setIdle(false);
        return getCheckedOutLicense(name, version) != null;
    }

    public void checkin(String name, String version) {
        checkin(name, version, 0);
    }

    /**
     * Works on a checked-out license first, otherwise on a queued one, and does nothing when
     * neither matches.
     */
    public void checkin(String name, String version, int delayInSeconds) {
        License license = getLicense(name, version);
        checkin(license, delayInSeconds);
    }

    private void checkin(License license, int delayInSeconds) {
        if (license != null) {
            setIdle(false);
            license.checkin(delayInSeconds);
            // A delayed checkin is remembered so that idle revocation leaves the license alone and
            // a new checkout can take it back.
            if (delayInSeconds > 0) {
                scheduledforCheckin.add(license);
            }
        }
    }

    /**
     * Does nothing until a session exists. Going idle stops the timer and revokes every license.
     * Any other activity restarts the timer, and public calls use setIdle(false) for that.
     */
    synchronized final void setIdle(boolean idle) {
        if (session != null) {
            session.setIdle(idle);
        } else {
            return;
        }
        if (idle) {
            stopIdleTimer();
            revokeLicenses();
        } else {
            restartIdleTimer();
        }
    }

    /**
     * Works on a snapshot of both collections, so that removing entries while looping doesn't
     * touch a collection being iterated. After checking in everything on the session, it reports
     * each license as revoked, except those waiting for a delayed checkin.
     */
    private void revokeLicenses() {
        if (session == null) {
            return;
        }
        final List<License> licensesToBeRevoked = new ArrayList<License>();
        synchronized (queuedLicenses) {
            licensesToBeRevoked.addAll(queuedLicenses.keySet());
        }
        synchronized (checkedOutLicenses) {
            licensesToBeRevoked.addAll(checkedOutLicenses);
        }
        session.checkInAll();
        for (License license : licensesToBeRevoked) {
            if (scheduledforCheckin.contains(license)) {
                continue;
            }
            removeInactiveLicense(license);
            synchronized (licenseChangeListeners) {
                for (LicenseChangeListener listener : licenseChangeListeners) {
                    listener.licenseRevoked(license.getFeature().getName(),
                            license.getFeature().getVersion());
                }
            }
        }
    }

    /**
     * Any running timer is stopped first, so at most one timer per instance is active.
     */
    public synchronized void startIdleTimer(int interval) {
        if (idleTimer != null) {
            idleTimer.stop();
        }
        idleTimer = new IdleTimer(this, interval);
        idleTimer.start();
    }

    public synchronized boolean restartIdleTimer() {
        if (idleTimer != null) {
            return idleTimer.restart();
        }
        return false;
    }

    public synchronized void stopIdleTimer() {
        if (idleTimer != null) {
            idleTimer.stop();
        }
    }

    private License getLicense(String name, String version) {
        License checkedOut = getCheckedOutLicense(name, version);
        if (checkedOut != null) {
            return checkedOut;
        }
        return getQueuedLicense(name, version);
    }

    private License getCheckedOutLicense(String name, String version) {
        return findLicense(name, version, checkedOutLicenses);
    }

    private License getQueuedLicense(String name, String version) {
        return findLicense(name, version, queuedLicenses.keySet());
    }

    /**
     * Returns the first license in iteration order whose isLicenseFor matches, or null if none
     * does.
     */
    private License findLicense(String name, String version, Collection<License> collection) {
        synchronized (collection) {
            for (License license : collection) {
                if (license.isLicenseFor(name, version)) {
                    return license;
                }
            }
        }
        return null;
    }

    /**
     * Dropping a license from queuedLicenses also ends the polling loop of its CheckoutTask, which
     * then checks the license in and reports the checkout as canceled.
     */
    private void removeInactiveLicense(License license) {
        if (scheduledforCheckin.remove(license)) {
            // cancel the pending delayed checkin
            license.cancelCheckin();
        }
        queuedLicenses.remove(license);
        checkedOutLicenses.remove(license);
    }

    /**
     * Like revokeLicenses, but it doesn't skip delayed checkins and reports each license as
     * checked in rather than revoked.
     */
    private void removeAllLicenses() {
        final List<License> licensesToBeRemoved = new ArrayList<License>();
        synchronized (queuedLicenses) {
            licensesToBeRemoved.addAll(queuedLicenses.keySet());
        }
        synchronized (checkedOutLicenses) {
            licensesToBeRemoved.addAll(checkedOutLicenses);
        }
        for (License license : licensesToBeRemoved) {
            removeInactiveLicense(license);
            synchronized (licenseChangeListeners) {
                for (LicenseChangeListener listener : licenseChangeListeners) {
                    listener.licenseCheckedIn(license.getFeature().getName(), license.getFeature().getVersion());
                }
            }
        }
    }

    /**
     * Only asks the session to check everything in; this method doesn't change the local
     * collections itself.
     */
    public void checkinAllLicenses() {
        setIdle(false);
        if (session == null) {
            return;
        }
        session.checkInAll();
    }

    /**
     * Order matters. The timer is dropped before setIdle(false) so that call can't restart it.
     * Clearing the queue ends every polling loop, shutdownNow interrupts tasks that are sleeping,
     * and the session is torn down only after waiting up to ten seconds for them.
     */
    public void tearDown() {
        stopIdleTimer();
        idleTimer = null;

        setIdle(false);
        queuedLicenses.clear();

        checkoutExecutor.shutdownNow();

        try {
            // Wait a while for licence checkout tasks to terminate
            //noinspection ResultOfMethodCallIgnored
            checkoutExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }

        if (session != null) {
            LOG.info("Tearing down license module.");
            FLEXlmSessionManager.INSTANCE.teardown(session);
        }
        // The logger is set up by the constructor, so it is torn down with or without a session.
        LismoLogger.teardown(toolIdentifier);
    }

    /**
     * Lazy and idempotent. session is assigned only after the whole setAttribute chain succeeds,
     * so a failure leaves it null and the next call tries again.
     */
    private void ensureInitialized() throws LismoInitializationException {
        if (session != null) {
            return;
        }
        try {
            session = FLEXlmSessionManager.INSTANCE.newInstance(licenseChangeListener)
                    .setAttribute(FLEXlmSetupParameter.LM_A_LICENSE_DEFAULT, licenseSourceLocations)
                    .setAttribute(FLEXlmSetupParameter.LM_A_DISABLE_ENV, 0)
                    .setAttribute(FLEXlmSetupParameter.LM_A_RETRY_INTERVAL, 60)
                    .setAttribute(FLEXlmSetupParameter.LM_A_CHECK_INTERVAL, 60)
                    .setAttribute(FLEXlmSetupParameter.LM_A_RETRY_COUNT, -1)
                    .setAttribute(FLEXlmSetupParameter.LM_A_TCP_TIMEOUT, 180);

            LOG.info(MessageFormat.format("License Module initialized for [{0}].", toolIdentifier));
        } catch (FLEXlmException ex) {
            throw new LismoInitializationException("Failed to initialize Lismo", ex);
        }
    }

    /**
     * Receives session events and keeps the three collections in step with them, then passes the
     * relevant ones on to the public listeners.
     */
    private class LismoLicenseChangeListener implements InternalLicenseChangeListener {

        @Override
        public void licenseCheckedIn(License license) {
            removeInactiveLicense(license);
            synchronized (licenseChangeListeners) {
                for (LicenseChangeListener listener : licenseChangeListeners) {
                    listener.licenseCheckedIn(license.getFeature().getName(), license.getFeature().getVersion());
                }
            }
        }

        @Override
        public void checkedInAllLicenses() {
            removeAllLicenses();
        }

        /**
         * The revoked license is found by feature name only. Features that aren't held here are
         * only logged.
         */
        @Override
        public void licenseValidationFailed(String feature) {
            LOG.warning("Reconnecting to license server failed. Connection lost.");
            License revokedLicense = getLicense(feature, null);
            if (revokedLicense == null) {
                return;
            }
            LOG.warning(MessageFormat.format("Revoking license \'\'{0}\'\'.", feature));
            removeInactiveLicense(revokedLicense);
            synchronized (licenseChangeListeners) {
                for (LicenseChangeListener listener : licenseChangeListeners) {
                    listener.licenseRevoked(revokedLicense.getFeature().getName(),
                            revokedLicense.getFeature().getVersion());
                }
            }
        }

        @Override
        public void licenseValidationPending(String feature) {
            LOG.info("Connection to license server lost. Trying to reconnect.");
        }

        @Override
        public void licenseValidationSuccessful(String feature) {
            LOG.info("Connection to license server reestablished");
        }

        @Override
        public void licenseRemovedFromQueue(License license) {
            removeInactiveLicense(license);
        }
    }

    /**
     * Runs one checkout. It first makes a short attempt; in queue mode an unsuccessful attempt
     * leads to registering the license as queued and polling until it is granted or cancelled. The
     * Boolean result says whether the license ended up checked out.
     */
    private class CheckoutTask implements Callable<Boolean> {

        private static final int QUEUED_LICENSE_STATUS_CHECK_INTERVAL_SECONDS = 5;
        private final MessageFormat WAITING_FOR_LICENSE_MESSAGE = new MessageFormat("Waiting for availability of \'\'{0}\'\' \' license.");
        private static final String LICENSE_CHECKED_OUT_MESSAGE = "License checked out";
        private final MessageFormat LICENSE_CHECKOUT_QUEUED_MESSAGE = new MessageFormat("Checkout of license \'\'{0}\'\' got queued.");
        private static final String QUEUED_LICENSE_CHECKOUT_CANCELED = "Queued license checkout got canceled.";
        private final License license;
        private final CheckoutOption mode;
        private final AtomicReference<CheckoutFuture> checkoutFutureRef;
        private final CheckoutCallback checkoutCallback;

        private CheckoutTask(License license, CheckoutOption mode, AtomicReference<CheckoutFuture> checkoutFutureRef,
                             CheckoutCallback checkoutCallback) {

            this.license = license;
            this.mode = mode;
            this.checkoutFutureRef = checkoutFutureRef;
            // A no-op callback stands in for a null one, so the code below can call notify without
            // null checks.
            this.checkoutCallback = checkoutCallback != null ? checkoutCallback : new CheckoutCallback() {
                @Override
                public void notify(String message, LicenseStatus status) {
                }
            };

        }

        @Override
        public Boolean call() throws Exception {
            String licenseName = license.getFeature().getName();
            try {
                if (license.checkout(1)) {// checkout with a short timeout
                    rememberCheckedOutLicense(license);
                    if (borrowingExpirationDateAndTime == null) {
                        LOG.info(MessageFormat.format(CHECK_OUT_LICENSE, licenseName, "successful"));
                    } else {
                        LOG.info(MessageFormat.format(BORROWED_LICENSE, licenseName, borrowingExpirationDateAndTime));
                    }
                    return true;
                } else {
                    // A false result is only expected in queue mode; a no-wait checkout is not
                    // expected to return false here.
                    assert CheckoutOption.LM_CO_QUEUE == mode;
                    // already available?
                    LicenseStatus status = license.updateStatus();
                    checkoutCallback.notify(LICENSE_CHECKOUT_QUEUED_MESSAGE.format(new Object[]{licenseName}), status);
                    // The license is registered only after the first attempt failed, and the
                    // future holder registered with it may still be empty.
                    queuedLicenses.put(license, checkoutFutureRef);
                    LOG.info(MessageFormat.format(ADDED_LICENSE_TO_QUEUE, licenseName));
                    return pollForQueuedCheckout(license);
                }
            } catch (FLEXlmException ex) {
                final String msg = MessageFormat.format(CHECK_OUT_LICENSE, licenseName, "failed");
                LOG.log(Level.SEVERE, msg, ex);
                // The error is logged before being passed on, so it is recorded even if handle
                // throws.
                FLEXlmErrorCode.handle(msg, ex);
                return false;
            }
        }

        /**
         * Checks the status every five seconds while the license stays in queuedLicenses. Leaving
         * the loop without a grant, whether by removal or interruption, checks the request in and
         * reports NOT_CHECKED_OUT.
         */
        public boolean pollForQueuedCheckout(License license) throws InterruptedException {
            try {
                while (queuedLicenses.containsKey(license)) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    LicenseStatus status = license.updateStatus();
                    if (status == LicenseStatus.CHECKED_OUT) {
                        checkoutCallback.notify(LICENSE_CHECKED_OUT_MESSAGE, status);
                        // The license is taken off the queue before it is added to
                        // checkedOutLicenses, so for a moment it is in neither collection.
                        queuedLicenses.remove(license);
                        rememberCheckedOutLicense(license);
                        LOG.info(MessageFormat.format(CHECK_OUT_QUEUED_LICENSE, license.getFeature().getName(),
                                "successful"));
                        return true;
                    }
                    checkoutCallback.notify(WAITING_FOR_LICENSE_MESSAGE.format(new Object[]{license.getFeature().getName()}),
                            status);
                    Thread.sleep(QUEUED_LICENSE_STATUS_CHECK_INTERVAL_SECONDS * 1000);
                }
            } catch (InterruptedException ex) {
                // The interrupt flag is set again so the executor still sees the shutdown after
                // this method returns false.
                Thread.currentThread().interrupt();
            }
            license.checkin(); // cancel the checkout
            checkoutCallback.notify(QUEUED_LICENSE_CHECKOUT_CANCELED, LicenseStatus.NOT_CHECKED_OUT);
            return false;
        }

        /**
         * Clearing any pending delayed checkin keeps a reused license from being skipped later by
         * revokeLicenses.
         */
        private void rememberCheckedOutLicense(License license) {
            checkedOutLicenses.add(license);
            scheduledforCheckin.remove(license);

            synchronized (licenseChangeListeners) {
                for (LicenseChangeListener listener : licenseChangeListeners) {
                    listener.licenseCheckedOut(license.getFeature().getName(), license.getFeature().getVersion());
                }
            }
        }
    }

    /**
     * Accepts a date with or without a time of day, but always formats with the time.
     */
    static final class DateAndOptionalTimeFormat extends DateFormat {
        private static final long serialVersionUID = 3833252804009970540L;

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        SimpleDateFormat dateAndTimeFormat = new SimpleDateFormat("dd-MMM-yyyy:HH:mm", Locale.ENGLISH);

        public DateAndOptionalTimeFormat() {
            setCalendar(Calendar.getInstance(Locale.ENGLISH));
            setLenient(false);
            // Parsing goes through the two patterns, not this format's own calendar, so they are made strict too.
            dateFormat.setLenient(false);
            dateAndTimeFormat.setLenient(false);
        }

        /**
         * Tries the date-and-time pattern first. A failed SimpleDateFormat parse leaves pos.index
         * where it was, so the date-only pattern starts from the same place. For example,
         * "05-Mar-2031:14:30" matches the first pattern, while "05-Mar-2031" falls through to the
         * second.
         */
        @Override
        public Date parse(String source, ParsePosition pos) {
            Date result = dateAndTimeFormat.parse(source, pos);
            if (result != null) {
                return result;
            }
            return dateFormat.parse(source, pos);
        }

        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
            return dateAndTimeFormat.format(date, toAppendTo, fieldPosition);
        }

        /**
         * Every instance of this class counts as equal, since all of them use the same fixed
         * patterns.
         */
        @Override
        public boolean equals(Object o) {
            return o != null && o.getClass() == getClass();
        }

        @Override
        public int hashCode() {
            return Objects.hash(dateFormat, dateAndTimeFormat);
        }
    }
}
