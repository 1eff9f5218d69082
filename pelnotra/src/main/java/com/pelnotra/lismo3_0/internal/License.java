/*
 * Tracks one feature checked out for one tool through a shared session. It offers checkout,
 * immediate checkin, delayed checkin and a status refresh. Every method locks this object first
 * and then the session, and that order must be kept to avoid deadlock. After each checkout, the
 * checkedOut and queued flags are refreshed from the session's status. Delayed checkins run on a
 * private scheduler and then follow the same doCheckin path, which tells the listener what
 * happened.
 */
package com.pelnotra.lismo3_0.internal;

import com.pelnotra.lismo3_0.api.LicenseInformation;
import com.pelnotra.lismo3_0.api.LicenseStatus;
import com.pelnotra.lismo3_0.internal.exceptions.FLEXlmException;

import java.text.MessageFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class License {

	private static final String CHECKIN_REQUESTED_WITH_DELAY = "Checkin requested with delay of {0} seconds.";

	private static final String CHECKING_IN_LICENSE = "Checking in license of [{0}] in version [{1}] for tool [{2}].";

	private static final String CHECKED_IN_LICENSE = "Checked in license of [{0}] in version [{1}] for tool [{2}].";

	private static final String REMOVED_QUEUED_LICENSE = "Removed license of [{0}] in version [{1}] for tool [{2}] from checkout queue.";

	private static final String CHECK_IN_LICENSE_ABORTED = "Check in license of [{0}] in version [{1}] for tool [{2}] aborted.";

	private static final String CHECKIN_RESTARTED_WITH_DELAY = "Checkin restarted with delay of {0} seconds.";

	private static final String CHECKIN_ALREADY_REQUESTED = "Checkin already requested and will be restarted with delay of {0} seconds.";

	private static final String CHECKIN_STARTED_WITH_DELAY = "Checkin started with delay of {0} seconds.";

	/**
	 * With a core size of zero, threads are started only when a scheduled checkin runs.
	 */
	private final ScheduledExecutorService checkinTaskExecutor = Executors.newScheduledThreadPool(0);

	private final Logger LOG;

	private final InternalLicenseChangeListener listener;

	private ScheduledCheckinTask checkinTask;

	private final Feature feature;

	private final String toolIdentifier;

	private CheckoutOption option;

	private GroupDuplicatesOption dupGroup;

	private int lingerTime;

	private FLEXlmSession session;

	private boolean checkedOut = false;

	/**
	 * Set when checkout reports that the request was queued rather than granted. It is cleared
	 * once the license is checked out or withdrawn.
	 */
	private boolean queued;

	public License(FLEXlmSession session, Feature feature, String toolIdentifier,
			InternalLicenseChangeListener listener) {
		super();
		this.session = session;
		this.feature = feature;
		this.toolIdentifier = toolIdentifier;
		this.listener = listener;
		LOG = LismoLogger.getLogger(License.class, toolIdentifier);
	}

	/**
	 * checkout dereferences both option and dupGroup, so setQueueMode and setDupGroup must be
	 * called before the first checkout.
	 */
	public void setQueueMode(CheckoutOption option) {
		this.option = option;
	}

	public void setDupGroup(GroupDuplicatesOption dupGroup) {
		this.dupGroup = dupGroup;
	}

	public void setLinger(int linger) {
		this.lingerTime = linger;
	}

	public Feature getFeature() {
		return feature;
	}

	public boolean isLicenseFor(String featureName, String version) {
		return feature.isCompatible(featureName, version);
	}

	/**
	 * Returns null when the session is no longer alive.
	 */
	public synchronized LicenseInformation getInformation() throws FLEXlmException {
		synchronized (session) {
			if (session.isAlive()) {
				return session.getLicenseInformation(feature);
			}
		}

		return null;
	}

	public synchronized boolean checkout(int amount) throws FLEXlmException {

		synchronized (session) {
			if (!session.isAlive()) {
				return false;
			}
			// The linger time is applied to the session before every checkout, so a later
			// setLinger affects only later checkouts.
			session.setAttribute(FLEXlmSetupParameter.LM_A_LINGER, lingerTime);
			try {
				session.checkOut(feature, amount, option.getParam(), dupGroup.getParam());
			} catch (FLEXlmException e) {
				// A queue error is not a failure here: it marks the request as queued and
				// continues to updateStatus. The method then usually returns false while queued
				// stays true. Any other error is rethrown.
				if (e.getErrorNumber() == FLEXlmErrorCode.LM_FEATQUEUE.errNr) {
					queued = true;
				} else {
					throw e;
				}
			}
		}
		updateStatus();
		return checkedOut;
	}

	public synchronized void checkin() {
		// cancel any pending delayed checkin; check in if checked out or still queued
		if (cancelCheckin() || queued) {
			doCheckin();
		}
	}

	/**
	 * A delay of zero or less checks in immediately. Otherwise the request is honored only while
	 * the license is checked out. A second request replaces the first: checkin(30) followed five
	 * seconds later by checkin(10) checks in ten seconds after the second call.
	 */
	public synchronized void checkin(int delay) {
		if (delay <= 0) {
			checkin();
			return;
		}

		if (checkedOut) {
			LOG.info(MessageFormat.format(CHECKIN_REQUESTED_WITH_DELAY, delay));
			if (checkinTask == null) {
				checkinTask = scheduleCheckin(delay);
				LOG.info(MessageFormat.format(CHECKIN_STARTED_WITH_DELAY, delay));
			} else {
				checkinTask.cancel();
				LOG.info(MessageFormat.format(CHECKIN_ALREADY_REQUESTED, delay));
				checkinTask = scheduleCheckin(delay);
				LOG.info(MessageFormat.format(CHECKIN_RESTARTED_WITH_DELAY, delay));
			}
		}
	}

	/**
	 * Returns checkedOut whether or not a task existed, so callers can read the result as "still
	 * held".
	 */
	public synchronized boolean cancelCheckin() {
		if (checkinTask != null) {
			checkinTask.cancel();
		}
		return checkedOut;
	}

	private synchronized void doCheckin() {
		synchronized (session) {
			if (session.isAlive()) {
				if (!queued) {
					LOG.info(MessageFormat.format(CHECKING_IN_LICENSE, feature.getName(), feature.getVersion(),
							toolIdentifier));
				}
				session.checkIn(feature);
			} else {
				// With a dead session, the flags, the listener and the pending task are all left
				// untouched.
				return;
			}
		}
		checkedOut = false;
		checkinTask = null;
		// queued decides both the listener event and the log line, so it is reset only after both
		// have used it.
		if (!queued) {
			listener.licenseCheckedIn(this);
			LOG.info(MessageFormat.format(CHECKED_IN_LICENSE, feature.getName(), feature.getVersion(), toolIdentifier));
		} else {
			listener.licenseRemovedFromQueue(this);
			LOG.info(MessageFormat.format(REMOVED_QUEUED_LICENSE, feature.getName(), feature.getVersion(),
					toolIdentifier));
		}
		queued = false;

	}

	/**
	 * Both the future and the task are kept because future.cancel(false) cannot stop a run that
	 * has already started. The task's canceled flag covers a run that is waiting for this object's
	 * lock.
	 */
	private ScheduledCheckinTask scheduleCheckin(int delay) {
		CheckinTask checkinTask = new CheckinTask();
		return new ScheduledCheckinTask(checkinTaskExecutor.schedule(checkinTask, delay, TimeUnit.SECONDS), checkinTask);
	}

	private class ScheduledCheckinTask {
		private final ScheduledFuture<?> future;
		private final CheckinTask task;

		public ScheduledCheckinTask(ScheduledFuture<?> future, CheckinTask task) {
			super();
			this.future = future;
			this.task = task;
		}

		public void cancel() {
			synchronized (License.this) {
				future.cancel(false);
				task.cancel();
				LOG.info(MessageFormat.format(CHECK_IN_LICENSE_ABORTED, feature.getName(), feature.getVersion(),
						toolIdentifier));
			}
		}
	}

	private class CheckinTask implements Runnable {
		private boolean canceled = false;

		@Override
		public void run() {
			// The lock is taken before reading canceled, so a cancel that holds the lock first
			// always wins.
			synchronized (License.this) {
				if (!canceled) {
					doCheckin();
				}
			}
		}

		public void cancel() {
			synchronized (License.this) {
				canceled = true;
			}
		}
	}

	public synchronized LicenseStatus updateStatus() {
		synchronized (session) {
			if (session.isAlive()) {
				LicenseStatus status = session.getStatus(feature);
				checkedOut = status == LicenseStatus.CHECKED_OUT;
				// Once the license is granted it stops counting as queued. For example, queued
				// true with status CHECKED_OUT leaves queued false, while any other status leaves
				// queued unchanged.
				queued &= !checkedOut;
				return status;
			}
		}

		// A dead session clears both flags and reports NOT_CHECKED_OUT.
		checkedOut = false;
		queued = false;
		return LicenseStatus.NOT_CHECKED_OUT;
	}
}
