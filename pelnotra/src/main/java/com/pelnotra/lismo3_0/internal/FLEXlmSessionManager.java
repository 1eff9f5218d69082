package com.pelnotra.lismo3_0.internal;

import com.pelnotra.lismo3_0.internal.exceptions.FLEXlmException;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which takes care for that all flex sessions will be set up and cleared.
 */
public class FLEXlmSessionManager {

	/**
	 * Singleton of repository.
	 */
	public static final FLEXlmSessionManager INSTANCE = new FLEXlmSessionManager();

	/**
	 * Shared through the single instance; holds every session from newInstance until teardown.
	 */
	private final static List<FLEXlmSession> sessions = new ArrayList<>();

	/**
	 * Prohibit instances of this class.
	 */
	private FLEXlmSessionManager() {
	}

	/**
	 * Creates new instance for a new flex lm session.
	 * 
	 * @param listener
	 *            the listener to notify, if any license changes in this session are observed
	 * @return Returns the created flex session.
	 * @throws FLEXlmException
	 *             Thrown if no session could be initialized.
	 */
	public FLEXlmSession newInstance(InternalLicenseChangeListener listener) throws FLEXlmException {
		FLEXlmSession session = new FLEXlmSession(listener);

		// Every parameter is set to its default before the session is listed. If one fails, the
		// exception propagates and the session is never added.
		for (FLEXlmSetupParameter parameter : FLEXlmSetupParameter.values()) {
			session.setAttribute(parameter, parameter.getDefaultValue());
		}
		sessions.add(session);

		return session;
	}

	/**
	 * @param handle
	 *            Session Id.
	 * @return Returns the session for the given handle, null if no session has been found.
	 */
	public FLEXlmSession findSessionFor(long handle) {
		for (FLEXlmSession session : sessions) {
			if (session.isSessionFor(handle)) {
				return session;
			}
		}
		return null;
	}

	/**
	 * Tears down the given session.
	 * 
	 * @param session
	 *            Session to be torn down.
	 */
	public void teardown(FLEXlmSession session) {
		session.tearDown();
		// Removed only after tearDown returns, so findSessionFor still finds the session while it
		// is being torn down.
		sessions.remove(session);
	}
}
