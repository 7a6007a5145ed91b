package com.velnonex.ibis.server.data;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.Serializable;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

/**
 * Encapsulates a client UID like Webclient@sessionID@@@serverName###guiVersion, or the undefined client ID
 * {@link #UNDEFINED_CLIENT_ID}.
 * 
 */
public final class ClientUID implements Serializable {
	private static final IBISTracer Tracer = IBISTracer.getTracer(ClientUID.class);
	
	private static final String VERSION_DELIMITER = "###";
	
	private static final String UID_DELIMITER = "@";
	private static final String HOSTNAME_DELIMITER = "@@@";
	
	private static final String UID_REGEX = "[0-9a-fA-F:\\-]+";
	private static final String HOSTNAME_REGEX = "[a-zA-Z0-9\\-\\\\.]+";
	/**
	 * The star allows an empty build version, so a UID ending right after "###" still matches.
	 */
	private static final String BUILD_VERSION_REGEX = "[a-zA-Z_0-9:\\-\\\\.]*";
	/**
	 * Compiled once and shared by all callers. Pattern objects are immutable and can be used from
	 * several threads.
	 */
	private static final Pattern CLIENT_UID_REGEX = generateRegExp();
	
	public static final String UNDEFINED_CLIENT_ID = "-1";
	
	private final String uID;

	/**
	 * Only the leading GUI name is checked, not the rest of the format. Any string starting with
	 * "-1" also passes, and a null uID throws NullPointerException.
	 */
	private ClientUID(String uID) {
		if (!uID.startsWith("Portal") && !uID.startsWith("Toolset")
				&& !uID.startsWith("Webclient") && !uID.startsWith("Webclient (Portlet)")
				&& !uID.startsWith(UNDEFINED_CLIENT_ID))
			throw new IllegalArgumentException("UID must start with one of the defined GUI name constants. Invalid UID: '" + uID + "'.");
		this.uID = uID;
	}

	/**
	 * Factory method for {@link ClientUID}. First of all determines the Client ID <b>within the string</b>. If not found return validated string
	 * 
	 * @param objectNameOrType
	 *            that contains a clientUID
	 * @return {@link ClientUID} with defined UID
	 * @see #determineClientUID(String)
	 * @see #validUIDStringOrUndefined(String)
	 */
	public static ClientUID clientUIDFromObjectNameOrType(final String objectNameOrType) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("clientUIDFromObjectNameOrType(objectNameOrType=" + objectNameOrType + ")");
		}
		// A UID embedded in the input (XML toolset_id, or the text after the "###" delimiter)
		// wins. Only if none is found is the whole input searched for the pattern.
		String clientUID = determineClientUID(objectNameOrType);
		if (clientUID.equals(UNDEFINED_CLIENT_ID)) {
			clientUID = validUIDStringOrUndefined(objectNameOrType);
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("clientUIDFromObjectNameOrType(clientUID=" + clientUID + ")");
		}
		// A toolset_id taken from XML is not matched against the pattern. If it does not start
		// with a known GUI name, the constructor throws IllegalArgumentException.
		return new ClientUID(clientUID);
	}

	/**
	 * Factory method to create a {@link ClientUID} from String.
	 * <ul>
	 * <li>If clientUIDString is a valid {@link ClientUID} string => clientID is created from it</li>
	 * <li>else clientID is set to {@link #undefinedClientUID()} and warning is logged</li>
	 * </ul>
	 * 
	 * @param clientUIDString
	 *            clientUID as String
	 * @return the created {@link ClientUID}
	 */
	public static ClientUID stringToClientUID(final String clientUIDString) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("stringToClientUID(clientUIDString=" + clientUIDString + ")");
		}
		final String checkedUIDString = validUIDStringOrUndefined(clientUIDString);
		// The sentinel "-1" passed in returns silently. Null, blank or non-matching input is
		// logged, with a stack trace at debug level to locate the caller.
		if (checkedUIDString.equals(UNDEFINED_CLIENT_ID) && !checkedUIDString.equals(clientUIDString)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("No valid clientUID string found in '" + clientUIDString + "':\n" + IBISTracer.getStackTrace());
			} else {
				Tracer.warn("No valid clientUID string found in '" + clientUIDString + "'.");
			}
		} else if (Tracer.isDebugEnabled()) {
			Tracer.debug("stringToClientUID(checkedUIDString=" + checkedUIDString + ")");
		}
		return new ClientUID(checkedUIDString);
	}

	/**
	 * Generate the regular expression for the client UID
	 * 
	 * @return pattern for client UID
	 */
	private static Pattern generateRegExp() {
		final StringBuilder sb = new StringBuilder();
		sb.append("(?:");
		sb.append("Portal");
		sb.append("|");
		sb.append("Toolset");
		sb.append("|");
		sb.append("Webclient");
		sb.append("|");
		// The parentheses are escaped so "Webclient (Portlet)" is matched literally instead of as
		// a regex group.
		sb.append("Webclient (Portlet)".replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)"));
		sb.append(")");
		sb.append(UID_DELIMITER);
		sb.append(UID_REGEX);
		sb.append(HOSTNAME_DELIMITER);
		sb.append(HOSTNAME_REGEX);
		sb.append(VERSION_DELIMITER);
		sb.append(BUILD_VERSION_REGEX);
		// The resulting shape is Name@uid@@@host###version, for example "Toolset@ab12@@@srv-1###"
		// with an empty version.
		return Pattern.compile(sb.toString());
	}

	/**
	 * Checks whether clientUIDString satisfies {@link #CLIENT_UID_REGEX}. If a valid Client UID is found in clientUIDString return the match,
	 * else {@link #UNDEFINED_CLIENT_ID}.
	 * 
	 * @param clientUIDString
	 *            client UID as string
	 * @return the possible {@link ClientUID} string from clientUIDString or {@link #UNDEFINED_CLIENT_ID}
	 */
	private static String validUIDStringOrUndefined(final String clientUIDString) {
		if (UNDEFINED_CLIENT_ID.equals(clientUIDString)) {
			return UNDEFINED_CLIENT_ID;
		}
		if (StringUtils.isNotBlank(clientUIDString)) {
			final Matcher matcher = CLIENT_UID_REGEX.matcher(clientUIDString);
			// This uses find(), not matches(), so the UID may sit anywhere in the input. Only the
			// first match is returned and the surrounding text is dropped.
			if (matcher.find()) {
				return matcher.group();
			}
		}
		return UNDEFINED_CLIENT_ID;
	}

	/**
	 * Factory method to get {@link ClientUID} with undefined ID
	 * 
	 * @return {@link ClientUID} with {@link #UNDEFINED_CLIENT_ID}
	 */
	public static ClientUID undefinedClientUID() {
		return new ClientUID(UNDEFINED_CLIENT_ID);
	}

	/**
	 * @return the client UID string
	 */
	public String getUID() {
		return uID;
	}

	@Override
	public String toString() {
		return uID;
	}

	/**
	 * Determines the client UID contained in the given string, either from the toolset_id attribute of an XML request
	 * or from the part following the version delimiter.
	 * 
	 * @param objectName
	 *            string containing a client id
	 * @return the determined client UID or {@link #UNDEFINED_CLIENT_ID}, never <code>null</code>.
	 */
	private static String determineClientUID(final String objectName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("determineClientUID(objectName=" + objectName + ")");
		}
		if (StringUtils.isNotBlank(objectName)) {
			// A string starting with an XML declaration is treated as a request document. A parse
			// failure yields the undefined ID instead of an exception.
			if (objectName.startsWith("<?xml")) {
				try {
					return getClientUidFromXml(objectName);
				} catch (final VelnonexException e) {
					// String is xml but could not be parsed.
					return UNDEFINED_CLIENT_ID;
				}
			} else {
				final int index = getClientUIDStartingIndex(objectName);
				if (index >= 0) {
					final String possibleClientUIDString = objectName.substring(index, objectName.length());
					return validUIDStringOrUndefined(possibleClientUIDString);
				}
			}
		}
		return UNDEFINED_CLIENT_ID;
	}
	
	private static String getClientUidFromXml(final String objectName) throws VelnonexException {
		final Document document = XmlUtil.getDocument(new StringReader(objectName));
		final String toolsetID = document.valueOf("/Request/@toolset_id");
		if (StringUtil.isNotSet(toolsetID)) {
			return UNDEFINED_CLIENT_ID;
		}
		return toolsetID;
	}

	/**
	 * Returns starting index of the Client UID at the end of the given string. The given String is not <code>blank</code> or <code>empty</code>.
	 * 
	 * @param objectName
	 * @return index of starting index of the Client UID at end of given String. Or <code>-1</code>. <code>0</code> is a valid answer means the
	 *         given String is only the clientuid
	 */
	private static int getClientUIDStartingIndex(final String objectName) {
		// find suffix
		final int lastIndex = objectName.lastIndexOf("===");
		// The search starts at the last "===" so delimiters before it are ignored. When "===" is
		// absent, lastIndex is -1 and indexOf treats it as 0.
		final int index = objectName.indexOf(VERSION_DELIMITER, lastIndex);
		// Example: for "obj###Toolset@ab@@@h###" the first "###" is at 3 and another follows, so 6
		// is returned (the start of "Toolset"). For "Toolset@ab@@@h###" there is only one "###",
		// so 0 is returned and the whole string is searched.
		if (containsVersionDelimiterAfterIndex((objectName), index)) {
			final int secondIndex = index + VERSION_DELIMITER.length();
			if (containsVersionDelimiterAfterIndex((objectName), secondIndex)) {
				return secondIndex;
			}
			return 0;
		}
		return -1;
	}

	private static boolean containsVersionDelimiterAfterIndex(final String objectName, final int index) {
		return objectName.indexOf(VERSION_DELIMITER, index) != -1;
	}

	/**
	 * Remove the toolset clientUID from given objectName
	 * 
	 * @param objectName
	 *            to remove the toolset clientUID
	 * @return modified String if objectName has toolset ClientUID, else the given String
	 */
	public static String removeToolsetClientUID(final String objectName) {
		// Null or blank input is returned unchanged.
		if (StringUtils.isNotBlank(objectName)) {
			final int clientUIDIndex = getRemoveClientUIDIndex(objectName, 0);
			if (clientUIDIndex != -1) {
				final String modifiedObjectName = objectName.substring(0, clientUIDIndex);
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("removeToolsetClientUID: return modified objectName=" + modifiedObjectName);
				}
				return modifiedObjectName;
			}
		}
		return objectName;
	}

	/**
	 * Get the toolset clientUID index of objectName.
	 * 
	 * @param objectName
	 *            to determine the index
	 * @param suffixIndex
	 *            index to start the search from
	 * @return index of toolset clientUID, -1 if there is no toolset clientUID
	 */
	private static int getRemoveClientUIDIndex(final String objectName, final int suffixIndex) {
		// Only the Toolset form is cut, from the first "###Toolset" to the end. For example,
		// "obj###Toolset@ab@@@h###" becomes "obj".
		return objectName.indexOf(VERSION_DELIMITER + "Toolset", suffixIndex);
	}
	
	/**
	 * Check if the uID string is undefined (i.e. "-1") or contains a real clientUID info.
	 * @return true if there is no real cliendUID info
	 */
	public boolean isUndefined() {
		return uID.equals(UNDEFINED_CLIENT_ID);
	}
}
