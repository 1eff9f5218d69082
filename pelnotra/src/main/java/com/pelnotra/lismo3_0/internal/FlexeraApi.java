/*
 * Maps the functions of a native licensing library onto Java through JNA. Most calls take a job
 * handle, which createNewJob returns and freeJob releases. That handle is passed to attribute
 * setters, checkout and checkin calls, status and information queries, and error lookups. License
 * details come back as a LicenseInformation structure copied by value. The reconnect callbacks are
 * registered without a job, and the per-job setReconnect calls take only the handle.
 */
package com.pelnotra.lismo3_0.internal;

import com.sun.jna.Library;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

interface FlexeraApi extends Library {

	public long createNewJob();

	public int setStringAttribute(long job, int jobAttribute, String value);

	public int setBooleanAttribute(long job, int jobAttribute, boolean value);

	public int setIntegerAttribute(long job, int jobAttribute, int value);

	/**
	 * The int result is handed back unchanged; getErrorNumber and getErrorText take the same job
	 * handle for further error detail.
	 */
	public int checkOut(long job, String featureName, String version, int quantity, int queueMode, int groupDupsMode);

	public void checkIn(long job, String featureName);

	public void checkInAll(long job);

	/**
	 * Because the return type is the ByValue subclass, JNA copies the returned native structure
	 * into a new Java object, not a pointer to native memory.
	 */
	public LicenseInformation.ByValue getLicenseInformation(long job, String featureName);

	public int getStatus(long job, String featureName);

	public void freeJob(long job);

	public int getErrorNumber(long job);

	public String getErrorText(long job);
	
	public void printError(long job, String errorText);

	/**
	 * Takes no job handle, so registration is not tied to any one job. JNA keeps a native callback
	 * alive only while the Java callback object stays strongly referenced.
	 */
	public void registerReconnectCallback(ReconnectCallback reconnectCallback);

	public void registerReconnectDoneCallback(ReconnectDoneCallback reconnectDoneCallback);

	public int setReconnectCallback(long job);

	public int setReconnectDoneCallback(long job);
	
	public void setIdle(long job, int minutes);

	public int returnBorrowedLicense(long job, String featureName);
	
	public String getFlexVersion();

	/*
	 * Native structure definitions
	 */

	@SuppressWarnings("unused")
	public static class LicenseInformation extends Structure {
		/**
		 * JNA fills these fields by reflection even though they are final, so their values come
		 * from native memory, not from the constructor's assignments.
		 */
		public final boolean isValid;
		public final String feature;
		public final String version;
		public final String startDate;
		public final String expirationDate;
		public final long daysUntilExpiration;
		public final String vendor;
		public final String notice;
		public final String serialNumber;
		public final String distInfo;
		public final boolean fromServer;
		public final int numberUsers;
		public final int hosttype;
		public final String hostname;
		public final short type;

		/**
		 * Java requires every final field to be assigned. read() then copies the structure's
		 * current native memory over these placeholder values.
		 */
		public LicenseInformation() {
			isValid = false;
			feature = null;
			version = null;
			startDate = null;
			expirationDate = null;
			daysUntilExpiration = 0;
			vendor = null;
			notice = null;
			serialNumber = null;
			distInfo = null;
			fromServer = false;
			numberUsers = 0;
			hosttype = 0;
			hostname = null;
			type = 0;
			read();
		}

		@Override
		protected List<String> getFieldOrder() {
			// JNA derives the native memory layout from this list, so it must match the native
			// declaration order exactly. Reordering or renaming an entry shifts every later field.
			return Arrays.asList("isValid", "feature", "version", "startDate", "expirationDate", "daysUntilExpiration",
					"vendor", "notice", "serialNumber", "distInfo", "fromServer", "numberUsers", "hosttype",
					"hostname", "type");
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result
					+ Objects.hash(expirationDate, daysUntilExpiration, feature, fromServer, isValid, notice,
							serialNumber, distInfo, numberUsers, startDate, type, hosttype, hostname, vendor, version);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			LicenseInformation other = (LicenseInformation) obj;
			// Only expiration date, days until expiration, feature, server flag, validity, vendor
			// and version are compared once Structure's own equality passes.
			return Objects.equals(expirationDate, other.expirationDate)
					&& Objects.equals(daysUntilExpiration, other.daysUntilExpiration)
					&& Objects.equals(feature, other.feature) && fromServer == other.fromServer
					&& isValid == other.isValid && Objects.equals(vendor, other.vendor)
					&& Objects.equals(version, other.version);
		}

		/**
		 * The JNA Structure.ByValue marker makes the structure pass and return by value rather
		 * than by pointer.
		 */
		public static class ByValue extends LicenseInformation implements Structure.ByValue {
		}
	}

}
