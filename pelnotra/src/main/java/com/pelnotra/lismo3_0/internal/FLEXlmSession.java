package com.pelnotra.lismo3_0.internal;

import com.pelnotra.lismo3_0.api.HostType;
import com.pelnotra.lismo3_0.api.LicenseInformation;
import com.pelnotra.lismo3_0.api.LicenseStatus;
import com.pelnotra.lismo3_0.internal.exceptions.FLEXlmException;

import java.text.MessageFormat;

/**
 * Represents a single Flex lm session which can be used by at least on user of the library.
 */
public class FLEXlmSession {

	/**
	 * Native job handle, never 0 once the constructor returns. findSessionFor matches sessions on
	 * it.
	 */
	private final long handle;
	private final InternalLicenseChangeListener listener;
	/**
	 * Set to false only by tearDown; read and written under this object's lock.
	 */
	private boolean alive = true;

	/**
	 * @throws FLEXlmException
	 *             Thrown if session can not be initialized.
	 */
	public FLEXlmSession(InternalLicenseChangeListener listener) throws FLEXlmException {
		this.listener = listener;
		handle = FlexeraApiAccess.INSTANCE.createNewJob();
		// A zero handle means the job was not created. Error number 0 is used because there is no
		// job to ask for its last error.
		if (handle == 0) {
			throw new FLEXlmException("Failed to initialize FLEXlm session.", 0);
		}
		FlexeraApiAccess.INSTANCE.setReconnectCallback(handle);
		FlexeraApiAccess.INSTANCE.setReconnectDoneCallback(handle);
	}

	/**
	 * Sets the given value for the flex environment parameter.
	 * 
	 * @param parameter
	 *            Environment parameter.
	 * @param value
	 *            Value for parameter. Can be null, which will change the parameter back to its default value.
	 * @return Returns itself to allow concatenation of multiple <code>setAttribute</code> calls.
	 * @throws FLEXlmException
	 */
	public FLEXlmSession setAttribute(FLEXlmSetupParameter parameter, Object value) throws FLEXlmException {
		Object parameterValue = value;
		// Null selects the parameter's default. Every FLEXlmSetupParameter has a non-null default,
		// so the value sent is never null.
		if (parameterValue == null) {
			parameterValue = parameter.getDefaultValue();
		}
		return setAttribute(parameter.getID(), parameter.name(), parameterValue);
	}

	/**
	 * Sets the given val for the flex environment parameter.
	 * 
	 * @param id
	 *            Parameter ID.
	 * @param name
	 *            Parameter name.
	 * @param val
	 *            Value for the parameter.
	 * @return Returns itself to allow concatenation of multiple <code>setAttribute</code> calls.
	 * @throws FLEXlmException
	 */
	public FLEXlmSession setAttribute(int id, String name, Object val) throws FLEXlmException {
		int errNo = 0;
		// Only Boolean, Integer and String are accepted; any other type, or null, is rejected
		// before any native call. For example, a Long 60 is rejected even though the Integer 60
		// would be accepted.
		if (val instanceof Boolean) {
			errNo = FlexeraApiAccess.INSTANCE.setBooleanAttribute(handle, id, (Boolean) val);
		} else if (val instanceof Integer) {
			errNo = FlexeraApiAccess.INSTANCE.setIntegerAttribute(handle, id, (Integer) val);
		} else if (val instanceof String) {
			errNo = FlexeraApiAccess.INSTANCE.setStringAttribute(handle, id, (String) val);
		} else {
			throw new IllegalArgumentException(MessageFormat.format("Value ''{0}'' for parameter ''{1}'' could not be set, because the type is not supported.",
					val, name));
		}
		// The last error is read right after the failing call, before another call on this handle
		// can replace it.
		if (errNo != 0) {
			throw exceptionWithLastError();
		}
		return this;
	}

	/**
	 * Checks out license for the given feature with its version.
	 * 
	 * @param feature
	 *            Used feature.
	 * @param checkOutOptions
	 *            Defines what to do if there are no more licenses remaining.
	 * @param countedLicenses
	 *            The number of counted licenses
	 * @param uncountedLicenses
	 *            The number of uncounted licenses
	 * @throws FLEXlmException
	 *             Thrown if checkout fails.
	 */
	public void checkOut(Feature feature, int checkOutOptions, int countedLicenses, int uncountedLicenses) throws FLEXlmException {
		int rc = FlexeraApiAccess.INSTANCE.checkOut(handle, feature.getName(), feature.getVersion(), checkOutOptions, countedLicenses, uncountedLicenses);
		if (rc != 0) {
			throw exceptionWithLastError();
		}
	}

	/**
	 * Checks in the given feature.
	 * 
	 * @param feature
	 *            Related feature.
	 */
	public void checkIn(Feature feature) {
		// The result is not checked, and unlike checkInAll this does not notify the listener.
		FlexeraApiAccess.INSTANCE.checkIn(handle, feature.getName());
	}

	/**
	 * Checks in all features.
	 */
	public void checkInAll() {
		FlexeraApiAccess.INSTANCE.checkInAll(handle);
		listener.checkedInAllLicenses();
	}

	/**
	 * Tears down this session and checks in all remaining licenses.
	 */
	public synchronized void tearDown() {
		// Licenses are checked in while the job still exists. The handle is freed only afterwards,
		// and alive is cleared last.
		checkInAll();
		FlexeraApiAccess.INSTANCE.freeJob(handle);
		alive = false;
	}

	/**
	 * @return Gets error code of most recent api call.
	 */
	public int getLastErrorNumber() {
		return FlexeraApiAccess.INSTANCE.getErrorNumber(handle);
	}

	/**
	 * @return Gets error text of most recent api call.
	 */
	public String getLastErrorText() {
		return FlexeraApiAccess.INSTANCE.getErrorText(handle);
	}

	/**
	 * Indicates the availability of the desired feature.
	 * 
	 * @param feature
	 *            Checked feature.
	 * @return Returns status of the given feature.
	 */
	public LicenseStatus getStatus(Feature feature) {
		return LicenseStatus.get(FlexeraApiAccess.INSTANCE.getStatus(handle, feature.getName()));
	}

	/**
	 * Indicates that the given session handle matches this session.
	 * 
	 * @param sessionHandle
	 *            Handle of session.
	 * @return True, if session matches.
	 */
	public boolean isSessionFor(long sessionHandle) {
		return handle == sessionHandle;
	}

	public void notifyReconnecting(String sFeatureName, int attemptNo, int percentage, int timeSinceStart) {
		// Attempts 1 to 3 report pending; the fourth and any later attempt report failure.
		if (attemptNo > 3) {
			listener.licenseValidationFailed(sFeatureName);
		} else {
			listener.licenseValidationPending(sFeatureName);
		}

	}

	public void notifyReconnected(String s, int iError, int iTimeInSecond, int iRemainingTime) {
		listener.licenseValidationSuccessful(s);
	}

	/**
	 * @param feature
	 *            the feature to request license information for
	 * @return a {@code LicenseInformation} object for the given feature
	 * @throws FLEXlmException
	 *             Thrown if request information fails.
	 */
	public LicenseInformation getLicenseInformation(Feature feature) throws FLEXlmException {
		final FlexeraApi.LicenseInformation lic = FlexeraApiAccess.INSTANCE.getLicenseInformation(handle, feature.getName());
		// An invalid result carries no usable data, so the session's last error is thrown instead.
		if (lic.isValid) {
			// A day count equal to LM_LONGGONE's number (-10) becomes Long.MIN_VALUE; every other
			// count passes through unchanged.
			final long daysUntilExpiration = lic.daysUntilExpiration == FLEXlmErrorCode.LM_LONGGONE.errNr ? Long.MIN_VALUE
					: lic.daysUntilExpiration;
			return new LicenseInformation(lic.version, lic.feature, lic.startDate, lic.expirationDate, daysUntilExpiration,
					lic.vendor, lic.notice, lic.serialNumber, lic.distInfo, lic.fromServer, lic.numberUsers,
					HostType.parse(lic.hosttype), lic.hostname, ConfigType.valueOf(lic.type));
		} else {
			throw exceptionWithLastError();
		}
	}

	public void setIdle(boolean idle) {
		FlexeraApiAccess.INSTANCE.setIdle(handle, idle ? 1 : 0);
	}

	private FLEXlmException exceptionWithLastError() {
		return new FLEXlmException(this.getLastErrorText(), this.getLastErrorNumber());
	}

	public void returnBorrowedLicense(String featureID) throws FLEXlmException {
		int rc = FlexeraApiAccess.INSTANCE.returnBorrowedLicense(handle, featureID);
		if (rc != 0) {
			throw exceptionWithLastError();
		}
	}

	public synchronized boolean isAlive() {
		return this.alive;
	}

	public String getFlexVersion() {
		return FlexeraApiAccess.INSTANCE.getFlexVersion();
	}
}
