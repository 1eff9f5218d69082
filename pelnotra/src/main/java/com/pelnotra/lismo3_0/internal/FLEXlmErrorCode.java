package com.pelnotra.lismo3_0.internal;

import com.pelnotra.lismo3_0.api.exceptions.LicenseBorrowException;
import com.pelnotra.lismo3_0.api.exceptions.LicenseExpiredException;
import com.pelnotra.lismo3_0.api.exceptions.LicenseNotAvailableException;
import com.pelnotra.lismo3_0.api.exceptions.LicenseNumberUsersReachedException;
import com.pelnotra.lismo3_0.api.exceptions.LicenseUnknownFeatureException;
import com.pelnotra.lismo3_0.api.exceptions.LismoException;
import com.pelnotra.lismo3_0.internal.exceptions.FLEXlmException;

import java.text.MessageFormat;

/**
 * Error code list which is returned by Flex error interface.
 */
public enum FLEXlmErrorCode {

	/**
	 * Each constant holds the native error number: 0 for success, negative values for failures.
	 * handle looks constants up by this number, so a failure number not listed here makes it throw
	 * IllegalArgumentException instead of a LismoException. Constants without a body use the
	 * default doThrow.
	 */
	LM_NOERROR(0),
	LM_NOCONFFILE(-1),
	LM_BADFILE(-2),
	LM_NOSERVER(-3),
	/**
	 * Constants with a body replace the default doThrow. They raise a more specific LismoException
	 * subtype and append a fixed detail sentence after the caller's text.
	 */
	LM_MAXUSERS(-4) {
		@Override
		protected void doThrow(String text, FLEXlmException exception) throws LicenseNumberUsersReachedException {
			throw new LicenseNumberUsersReachedException(MessageFormat.format(MESSAGE_WITH_DETAIL, text, "Number of users reached."), exception);
		}
	},
	/**
	 * An unknown feature gets its own exception type, distinct from the
	 * LicenseNumberUsersReachedException raised when all licenses are in use.
	 */
	LM_NOFEATURE(-5) {
		@Override
		protected void doThrow(String text, FLEXlmException exception) throws LicenseUnknownFeatureException {
			throw new LicenseUnknownFeatureException(MessageFormat.format(MESSAGE_WITH_DETAIL, text, "License feature is not known."), exception);
		}
	},
	LM_NOSERVICE(-6),
	LM_NOSOCKET(-7),
	LM_BADCODE(-8),
	LM_NOTTHISHOST(-9),
	/**
	 * Only this code maps to LicenseExpiredException. FLEXlmSession also compares day counts
	 * against this number to mark an expired license.
	 */
	LM_LONGGONE(-10) {
		@Override
		protected void doThrow(String text, FLEXlmException exception) throws LicenseExpiredException {
			throw new LicenseExpiredException(MessageFormat.format(MESSAGE_WITH_DETAIL, text, "License is expired."), exception);
		}
	},
	LM_BADDATE(-11),
	LM_BADCOMM(-12),
	LM_NO_SERVER_IN_FILE(-13),
	LM_BADHOST(-14),
	LM_CANTCONNECT(-15),
	LM_CANTREAD(-16),
	LM_CANTWRITE(-17),
	LM_NOSERVSUPP(-18),
	LM_SELECTERR(-19),
	LM_SERVBUSY(-20),
	LM_OLDVER(-21),
	LM_CHECKINBAD(-22),
	LM_BUSYNEWSERV(-23),
	LM_USERSQUEUED(-24),
	LM_SERVLONGGONE(-25),
	LM_TOOMANY(-26),
	LM_CANTREADKMEM(-27),
	LM_CANTREADVMUNIX(-28),
	LM_CANTFINDETHER(-29),
	LM_NOREADLIC(-30),
	LM_TOOEARLY(-31),
	LM_NOSUCHATTR(-32),
	LM_BADHANDSHAKE(-33),
	LM_CLOCKBAD(-34),
	LM_FEATQUEUE(-35),
	LM_FEATCORRUPT(-36),
	LM_BADFEATPARAM(-37),
	LM_FEATEXCLUDE(-38), // this host is in a feature exclude list
	LM_FEATNOTINCLUDE(-39), // this host is not in feature include list
	LM_CANTMALLOC(-40), // out of memory
	LM_NEVERCHECKOUT(-41), // never will be able to checkout license
	LM_BADPARAM(-42), // bad parameter to license library
	LM_NOKEYDATA(-43), // keyfile specific
	LM_BADKEYDATA(-44), // keyfile specific
	LM_FUNCNOTAVAIL(-45), // function not installed and available.
	LM_DEMOKIT(-46), // demo kit detected
	LM_NOCLOCKCHECK(-47), // couldn't read clock chip
	LM_BADPLATFORM(-48), // this function not supported on this platform
	LM_DATE_TOOBIG(-49), // the license date starts later than the system date
	LM_EXPIREDKEYS(-50), // expired demo keys are on the system
	LM_NOFLEXLMINIT(-51), // flexlm not initialized on system
	LM_NOSERVRESP(-52), // The server isn't responding
	LM_CHECKOUTFILTERED(-53), // Checkout request filtered by vendor daemon
	LM_NOFEATSET(-54), // None of the features in feature set were available
	LM_BADFEATSET(-55), // Fewer than min no.
	LM_CANTCOMPUTEFEATSET(-56), // Couldn't find a feature set
	LM_SOCKETFAIL(-57),
	LM_SETSOCKFAIL(-58),
	LM_BADCHECKSUM(-59), // Corrupted license key.
	LM_SERVBADCHECKSUM(-60), // checksum failed on server
	LM_SERVNOREADLIC(-61), // server can't read license file
	LM_NONETWORK(-62), // Network software (TCP/IP) not available
	LM_NOTLICADMIN(-63), // Must be license administrator for this operation
	LM_REMOVETOOSOON(-64), // Too soon to remove these uses
	LM_BADVENDORDATA(-65), // Vendor data didn't match
	LM_LIBRARYMISMATCH(-66),
	/**
	 * This code, LM_NOBORROWSUPP and the codes -104, -105 and -118 raise LicenseBorrowException.
	 * Other borrow codes such as LM_BORROW_ERROR or LM_BORROWLOCKED use the default and raise
	 * LicenseNotAvailableException.
	 */
	LM_NONETOBORROW(-67) {
		@Override
		protected void doThrow(String text, FLEXlmException exception) throws LicenseBorrowException {
			throw new LicenseBorrowException(MessageFormat.format(MESSAGE_WITH_DETAIL, text, "No license available to borrow."), exception);
		}
	},
	LM_NOBORROWSUPP(-68) {
		@Override
		protected void doThrow(String text, FLEXlmException exception) throws LicenseBorrowException {
			throw new LicenseBorrowException(MessageFormat.format(MESSAGE_WITH_DETAIL, text, "Support for borrowing licenses is not enabled."), exception);
		}
	},
	LM_NOTONSERVER(-69),
	LM_BORROWLOCKED(-70), // a metered group cannot be borrowed, since the roaming lock is set.
	LM_BAD_TZ(-71),
	LM_OLDVENDORDATA(-72),
	LM_LOCALFILTER(-73), // a local filter couldn't be established
	LM_ENDPATH(-74), // End of path type error
	LM_VMS_SETIMR_FAILED(-75), // VMS only: Use of IMR is disabled on the system
	LM_INTERNAL_ERROR(-76), // An internal error occurred.
	LM_BAD_VERSION(-77), // A client/vendor daemon version was incorrect
	LM_NOADMINAPI(-78), // This client toolkit doesn't support admin.
	LM_NOFILEOPS(-79),
	LM_NODATAFILE(-80),
	LM_NOFILEVSEND(-81),
	LM_BADPKG(-82),
	LM_SERVOLDVER(-83),
	LM_USER_BASED(-84),
	LM_NOSERVCAP(-85),
	LM_OBJECTUSED(-86),
	LM_MAXLIMIT(-87),
	LM_BADSYSDATE(-88), // The system date has changed
	LM_PLATNOTLIC(-89),
	LM_FUTURE_FILE(-90), // File is "future" format version
	LM_DEFAULT_SEEDS(-91), // Default seeds used - prehistory code
	LM_SERVER_REMOVED(-92), // Server died & was restarted
	LM_POOL(-93),
	LM_LGEN_VER(-94),
	LM_NOT_THIS_HOST(-95), // This daemon not running on this host
	LM_HOSTDOWN(-96), // LM_NO_LOCALHOST is the same as this
	/**
	 * Raises the same type as the default, but with a detail sentence appended. For example, the
	 * text "Checkout failed." becomes "Checkout failed. Please contact your license
	 * administrator.".
	 */
	LM_VENDOR_DOWN(-97) {
		@Override
		protected void doThrow(String text, FLEXlmException exception) throws LicenseNotAvailableException {
			throw new LicenseNotAvailableException(MessageFormat.format(MESSAGE_WITH_DETAIL, text, "Please contact your license administrator."), exception);
		}
	},
	LM_CANT_DECIMAL(-98),
	LM_BADDECFILE(-99),
	LM_REMOVE_LINGER(-100),
	LM_RESVFOROTHERS(-101),
	LM_BORROW_ERROR(-102),
	LM_TSOK_ERR(-103),
	LM_BORROW_TOOLONG(-104) {
		@Override
		protected void doThrow(String text, FLEXlmException exception) throws LicenseBorrowException {
			throw new LicenseBorrowException(MessageFormat.format(MESSAGE_WITH_DETAIL, text, "Borrow is time to long."), exception);
		}
	},
	LM_UNBORROWED_ALREADY(-105) {
		@Override
		protected void doThrow(String text, FLEXlmException exception) throws LicenseBorrowException {
			throw new LicenseBorrowException(MessageFormat.format(MESSAGE_WITH_DETAIL, text, "Feature was already returned to license server."), exception);
		}
	},
	LM_SERVER_MAXED_OUT(-106),
	LM_NOBORROWCOMP(-107),
	LM_BORROW_METEREMPTY(-108),
	LM_NOBORROWMETER(-109),
	LM_NODONGLE(-110),
	LM_NORESLINK(-111),
	LM_NODONGLEDRIVER(-112),
	LM_FLEXLOCK2CKOUT(-113),
	LM_SIGN_REQ(-114),
	LM_PUBKEY_ERR(-115),
	LM_NOTRLSUPPORT(-116),
	LM_NOCROSUPPORT(LM_NOTRLSUPPORT.errNr),
	LM_BORROW_LINGER_ERR(-117), // Linger not allowed
	LM_BORROW_EXPIRED(-118) {
		@Override
		protected void doThrow(String text, FLEXlmException exception) throws LicenseBorrowException {
			throw new LicenseBorrowException(
					MessageFormat.format(MESSAGE_WITH_DETAIL, text, "The borrowed license expired and therefore can no longer be checked."), exception);
		}
	},
	LM_MUST_BE_LOCAL(-119),
	LM_BORROW_DOWN(-120),
	LM_FLOATOK_ONEHOSTID(-121),
	LM_BORROW_DELETE_ERR(-122),
	LM_BORROW_RETURN_EARLY_ERR(-123),
	LM_BORROW_RETURN_SERVER_ERR(-124),
	LM_CANT_CHECKOUT_JUST_PACKAGE(-125),
	LM_COMPOSITEID_INIT_ERR(-126),
	LM_COMPOSITEID_ITEM_ERR(-127),
	LM_BORROW_MATCH_ERR(-128),
	LM_NULLPOINTER(-129),
	LM_BADHANDLE(-130),
	LM_EMPTYSTRING(-131),
	LM_BADMEMORYACCESS(-132),
	LM_NOTSUPPORTED(-133), // Unsupported License Feature
	LM_NULLJOBHANDLE(-134), /* job handle was null */
	LM_EVENTLOG_INIT_ERR(-135), /* Cannot create event log */
	LM_EVENTLOG_DISABLED(-136), /* Event Logging disabled */
	LM_EVENTLOG_WRITE_ERR(-137),
	LM_BADINDEX(-138),
	LM_TIMEOUT(-139),
	LM_BADCOMMAND(-140), // Bad command
	LM_SOCKET_BROKEN_PIPE(-141), // Server socket connection broken
	LM_INVALID_SIGNATURE(-142),
	LM_UNCOUNTED_NOT_SUPPORTED(-143), // LM_UNCOUNTED licenses are not supported.
	LM_REDUNDANT_SIGNATURES(-144),
	LM_BADCODE_V71_LK(-145),
	LM_BADCODE_V71_SIGN(-146),
	LM_BADCODE_V80_LK(-147),
	LM_BADCODE_V80_SIGN(-148),
	LM_BADCODE_V81_LK(-149),
	LM_BADCODE_V81_SIGN(-150),
	LM_BADCODE_V81_SIGN2(-151),
	LM_BADCODE_V84_LK(-152),
	LM_BADCODE_V84_SIGN(-153),
	LM_BADCODE_V84_SIGN2(-154),
	LM_LK_REQ(-155), // Signature required for public key license
	LM_BADAUTH(-156), // Bad License Authorization Code
	LM_REPAIR_NEEDED(-157),
	LM_TS_OPEN(-158), // Connection to Trusted Station established.
	LM_BAD_FULFILLMENT(-159), // Bad Fulfillment reply
	LM_BAD_ACTREQ(-160), // Bad Activation Request
	LM_TS_NO_FULFILL_MATCH(-161), // Trusted Store did not recognize fulfillment response
	LM_BAD_ACT_RESP(-162), // Bad Activation Response
	LM_CANTRETURN(-163), // Cant return <id> <reason>
	LM_RETURNEXCEEDSMAX(-164), // Return exceeds max count <id> <count>
	LM_NO_REPAIRS_LEFT(-165), // no repairs left for all feature counts
	LM_NOT_ALLOWED(-166), // not allowed
	LM_ENTLEXCLUDE(-167), // Entitlement Id is in the server's EXCLUDE_ENTITLEMENT list for the user client
	LM_ENTLNOTINCLUDE(-168), // Entitlement Id is not in the server's INCLUDE_ENTITLEMENT list for the user client
	LM_ACTIVATION(-169), // Activation error
	LM_TS_BADDATE(-170), // Date go backwards detected
	LM_ENCRYPTION_FAILED(-171), // Encryption failed
	LM_DECRYPTION_FAILED(-172), // Decryption failed
	LM_BADCONTEXT(-173), // Function called with an invalid context parameter
	LM_SUPERSEDE_CONFLICT(-174), // Supersede mtx conflict
	LM_INVALID_SUPERSEDE_SIGN(-175), // Invalid supersede signature
	LM_SUPERSEDE_SIGN_EMPTYSTRING(-176), // Empty mtx/sig list
	LM_ONE_TSOK_PLATFORM_ERR(-177), // One TS OK - platform not same family
	LM_ONE_TSOK_MTX_ERR(-178), // One TS OK - TS older than last TS OK date
	LM_ONE_TSOK_ERR(-179), // One TS OK - various errors
	LM_SSIDNULL(-180), // Activation ID is NULL
	LM_SMTXNOTREL(-181), // Supersede fulfillment does not match Trusted Store's ID
	LM_MTXNOPERM(-182), // Not permitted by the master id activation matrix
	LM_COMPOSITEID_ETHER_ERR(-183), // compositeId error : no ether
	LM_LIC_FILE_CHAR_EXCEED(-184),
	LM_TZ_INVALID_SYNTAX(-185), // TZ environment invalid syntax
	LM_TZ_INVALID_TZONE_SPEC(-186), // TZ environment invalid timezone name length
	LM_TZ_INVALID_TZONE_INFO(-187), // TZ environment invalid timezone info
	LM_TZ_UNAUTHORIZED(-188), // Unauthorized TZ environment variable
	LM_INVALID_VM_PLATFORMS(-189), // Unsupported virtualize platform
	LM_VM_PHYSICAL_ONLY(-190), // License is only valid on a physical machine
	LM_VM_VIRTUAL_ONLY(-191), // License is only valid on a virtualized machine
	LM_VM_NOT_SUPPORT(-192), // VM information is not supported by the library/api
	LM_VM_BAD_KEY(-193), // Error encountered when generating VM Component Hash Key
	LM_MAXLIMIT_EXCEED(-194), // the quantity of licenses to checkout exceeds the MAX option value of an INCREMENT line
	LM_BA_API_INTERNAL_ERROR(-195), // Internal API error for borrowable license service
	LM_BA_COMM_ERROR(-196), // Borrowable license did not work.
	LM_INVALID_BA_VERSION(-197), // Unsupported Borrowable Version
	LM_UNSUPPORTED_FEATURE_HOSTID(-198), // hostId is not supported for the feature
	LM_SERVERQUERY_LOAD_REQUEST_FAILED(-199), // failed to connect to the vendor daemon or query for the load
	LM_SERVERQUERY_RESPONSE_FAILED(-200), // Response from vendor daemon is null or empty
	LM_INVALID_IPADDRESS(-201), // IP address is invalid
	LM_UNRESOLVED_FEATURE(-202), // Unable to resolve the feature name
	LM_TS_GET_TOTAL_FEAT_COUNT_FAILED(-203), // failed to get count: "TS GET_TOTAL FEAT_COUNT"
	LM_TS_ACT_RECLAIM_NOT_ALLOWED(-204), // not allowed: "TS ACT RECLAIM"
	LM_TS_ACT_RECLAIM_FAILED(-205), // failed to reclaim: "TS ACT RECLAIM"
	LM_TS_ACT_RECLAIM_NO_DR_FOUND(-206), // no DR found: "TS ACT RECLAIM"
	LM_TS_ACT_RECLAIM_LS_TS_NOT_SUPPORTED(-207), // not supported by LicenseServer (TS): "TS ACT RECLAIM"
	LM_TS_SAVE_ERROR(-208),
	LM_MAXSERVERS(-209), // server count is at max
	LM_LICSRVC_FAILED(-210),
	LM_NO_VMATTR_PHY_SYS(-211),
	LM_LIC_SVC_DISABLED(-212),
	LM_LIC_SVC_NOTINSTALLED(-213),
	LM_LIC_SVC_VER_ERR(-214),
	LM_VM_HOSTID_NOT_AVAILABLE(-215),
	LM_COAVAIL_RECONN_NOT_ALL_CNT_AVAIL(-216),
	LM_COAVAIL_FLAG_NOT_SUPPORTED(-217),
	LM_COAVAIL_PACKAGE_NOT_SUPPORTED(-218),
	LM_COAVAIL_UNSUPPORTED(-219),
	LM_ONLY_TS_ALLOWED(-220),
	/**
	 * valueOf returns the first constant with a matching number, so -220 always resolves to
	 * LM_ONLY_TS_ALLOWED and handle never picks LM_LAST_ERRNO.
	 */
	LM_LAST_ERRNO(-220);

	/**
	 * Joins the caller text and the detail with one space. The pattern has no quotes, and
	 * arguments are inserted as given without being parsed as patterns. A null text is written as
	 * "null".
	 */
	private static final String MESSAGE_WITH_DETAIL = "{0} {1}";

	/**
	 * Package-private; FLEXlmSession reads it directly to detect LM_LONGGONE in a day count.
	 */
	final int errNr;

	FLEXlmErrorCode(int errNr) {
		this.errNr = errNr;
	}

	/**
	 * Throws the typed exception belonging to this error code.
	 * 
	 * @throws LicenseNotAvailableException
	 *             Thrown for all error codes without a more specific exception.
	 */
	protected void doThrow(String text, FLEXlmException exception) throws LismoException {
		// Used by every constant without its own body, including LM_NOERROR. The text is passed on
		// with no detail added. A FLEXlmException carrying number 0, as thrown when a session
		// cannot be created, therefore ends up as LicenseNotAvailableException.
		throw new LicenseNotAvailableException(text, exception);
	}

	/**
	 * Handles the occurred exception and throws the typed exception for its error number.
	 * 
	 * @throws IllegalArgumentException
	 *             The error number of the exception is not supported.
	 * @throws LismoException
	 *             The typed exception for the error number.
	 */
	public static void handle(String text, FLEXlmException exception) throws LismoException {
		// Never returns normally. It throws either the typed exception for the number or
		// IllegalArgumentException if the number is not listed. The given FLEXlmException becomes
		// the cause of the typed exception.
		valueOf(exception.getErrorNumber()).doThrow(text, exception);
	}

	/**
	 * Scans in declaration order and the first constant with a matching number wins, which decides
	 * the result where numbers repeat. This private int overload is separate from the enum's
	 * built-in valueOf(String).
	 */
	private static FLEXlmErrorCode valueOf(int errorNumber) {
		for (FLEXlmErrorCode code : values()) {
			if (code.errNr == errorNumber) {
				return code;
			}
		}
		throw new IllegalArgumentException("Unsupported error number");
	}
}
