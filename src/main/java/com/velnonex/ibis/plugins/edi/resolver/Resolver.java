package com.velnonex.ibis.plugins.edi.resolver;

import com.velnonex.ibis.plugins.edi.Delimiters;
import com.velnonex.ibis.plugins.edi.model.AutoDetectionMapping;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This is the "abstract" resolver class all special resolvers extend.
 *
 */
public abstract class Resolver {
	private static final IBISTracer Tracer = IBISTracer.getTracer( Resolver.class );

	private static final String EMPTY_STRING = "";

	/**
	 * version
	 */
	protected String version = null;

	/**
	 * release
	 */
	protected String release = null;

	/**
	 * message
	 */
	protected String message = null;

	/**
	 * EDI data fragment
	 */
	protected String fragment = null;

	/**
	 * delimiters
	 */
	protected Delimiters delim = null;

	/**
	 * list of mappings, used for automatically mapping file detection
	 */
	protected List<AutoDetectionMapping> mappings = new ArrayList<AutoDetectionMapping>();

	/**
	 * gets delimiters as detected by starting group or interchange segment
	 *
	 * @return the resolved delimiters
	 */
	public abstract Delimiters getDelimiters();

	/**
	 * gets the message of the interchange
	 *
	 * @return the message
	 * @throws VelnonexException
	 */
	public abstract String getMessage() throws VelnonexException ;

	/**
	 * gets the release
	 *
	 * @return the release as string
	 * @throws VelnonexException
	 */
	public abstract String getRelease() throws VelnonexException;

	/**
	 * returns the standard - e.g. EDIFACT or X12
	 *
	 * @return standard
	 */
	public abstract String getStandard();

	/**
	 * gets the version of the interchange
	 *
	 * @return the version
	 * @throws VelnonexException
	 */
	public abstract String getVersion() throws VelnonexException;

	/**
	 * gets the edig.as version of the interchange
	 *
	 * default returns empty string
	 *
	 * @return the version
	 */
	public String getEdigasVersion() {
        return EMPTY_STRING;
	}

	/**
	 * gets the agency
	 *
	 * @return the agency
	 * @throws VelnonexException
	 */
	public abstract String getAgency() throws VelnonexException;

	/**
	 * gets the association assigned
	 *
	 * @return the association assigned
	 * @throws VelnonexException
	 */
	public abstract String getAssociationAssigned() throws VelnonexException;

	/**
	 * resolve every thing about the format
	 *
	 * @param data - the [beginning of the] EDI data string
	 * @return true if resolving works fine, otherwise false
	 * @throws VelnonexException
	 */
	public abstract boolean resolve(String data) throws VelnonexException;

	/**
	 * sets the message of the EDI data fragment
	 *
	 * @param msg - the message of the EDI data fragment - e.g. ORDERS
	 */
    public void setMessage(String msg) {
		this.message = msg;
	}

    /**
     * sets the release of the EDI data fragment
     *
     * @param release - the release of the EDI data fragment - e.g. "96A"
     */
	public void setRelease(String release) {
		this.release = release;
	}

    /**
     * sets the version of the EDI data fragment
     *
     * @param version - the version of the EDI data fragment - e.g. "v3r04"
     */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Method used to resolve specific elements in EDI format.
	 *
	 * @param data - the [beginning of the] EDI data
	 *
	 */
	public void setData(String data) {
		this.fragment = data;
	}

	/**
	 * Method used to get element's value by the specified element's position.
	 *
	 * @param position element position
	 * @param delimiter element delimiter
	 * @return required elements data value
	 *
	 * @throws VelnonexException
	 */
	public String getValue(int position, String delimiter) throws VelnonexException {
		// This reads the fragment stored by resolve() or setData().
		return getValue(this.fragment, position, delimiter);
	}

	/**
	 * Method used to get specific element's value by the specified element's position.
	 *
	 * @param value string from which to get the information
	 * @param position element position
	 * @param delimiter element delimiter
	 * @return required elements data value
	 * @throws VelnonexException
	 */
	public static String getValue(String value, int position, String delimiter) throws VelnonexException {
		// Positions are 1-based: for "A|B|C", positions 1, 2 and 3 give "A", "B" and "C". A value
		// without the delimiter comes back whole, and "" gives "".
		int valuePosition = getValuePosition(value, position, delimiter);
		int nextDelimiterPosition = value.indexOf(delimiter, valuePosition);
		if (nextDelimiterPosition > -1) {
			return value.substring(valuePosition, nextDelimiterPosition);
		} else {
			return value.substring(valuePosition);
		}
	}

	/**
	 * Method used to get elements data position.
	 *
	 * @param str data string
	 * @param position element position
	 * @param delimiter element delimiter
	 * @return elements data position
	 * @throws VelnonexException
	 */
	public static int getValuePosition(String str, int position, String delimiter) throws VelnonexException {
		// This returns the start index of the element. A position past the last delimiter gives
		// the start of the trailing element if it is non-empty ("A|B", position 5 gives 2). It
		// throws if the string ends with the delimiter ("A|B|", position 5).
		int counter = 0;
		int pos;
		int posLast = 0;
		int currentPos = 0;

		if (Tracer.isDebugEnabled()) {
			Tracer.debug( "getValuePosition() string: \"" + str + "\"  pos: " + position + " delim: |" + delimiter + "|");
		}
		// Null or empty input returns 0 whatever the position.
		if (str == null || str.isEmpty()) return currentPos;
		while ((pos = str.indexOf( delimiter, posLast )) > -1) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug( "getValuePosition() tokenizer -  pos: " + counter + "  value: |" + str.substring( posLast, pos ) + "| position: " + posLast);
			}
			// remember start
			currentPos = posLast;
			// start from next character behind delimiter
			posLast = pos + delimiter.length();
			counter++;
			// A position of 0 or below never matches, so the loop runs to the last delimiter. For
			// "A|B|C", position 0 gives 2 ("B").
			if (counter == position) {
				break;
			}
		}
		// Fewer delimiters were found than the requested position.
		if (counter < position) {
			// get last element if exists
			if (posLast < str.length()) {
				currentPos = posLast;
				if (Tracer.isDebugEnabled()) {
					Tracer.debug( "getValuePosition() last value tokenizer -  pos: " + position + "  value: |" + str.substring( posLast ) + "| position: " + posLast);
				}
				return currentPos;
			}
			if (Tracer.isDebugEnabled()) {
				Tracer.debug( "getValuePosition() element delimiter - " + delimiter +
					  "; element position - " + position +
					  "; data fragment - " + str);
			}
			throw new VelnonexException( "can't get element data position - fragment too short" );
		}
		return currentPos;
	}

	/**
	 * Method used to get the token at the given number, counted from the start position.
	 *
	 * @param value - the data string
	 * @param startPosition - movable start position
	 * @param delimiter - delimiter
	 * @param number - number of movable tokens
	 * @return value
	 */
	public static String getValueBetween(String value, int startPosition, String delimiter, int number) {
		// A negative start is treated as 0. A start beyond the length makes substring throw.
		int startIdx = Math.max(startPosition, 0);
		String stringToTokenize = value.substring(startIdx);
		// StringTokenizer treats each character of delimiter as a separator and drops empty
		// tokens, so "A||B" yields two tokens.
		StringTokenizer tokenizer = new StringTokenizer(stringToTokenize, delimiter);

		// A number of 0 or below returns "". A number above the token count also returns "".
		if (tokenizer.countTokens() >= number) {
			String token = EMPTY_STRING;
			for (int i = 0; i < number; i++) {
				token = tokenizer.nextToken();
			}
			return token;
		} else return EMPTY_STRING;
	}

	/**
	 * adds the automatically mapping files for the resolved formats
	 *
	 * @param aMappings the mappings to add
	 */
	public void setAutoDetectionMappings(List<AutoDetectionMapping> aMappings) {
        // This appends, so repeated calls accumulate entries and keep duplicates.
        mappings.addAll(aMappings);
	}

	/**
	 * gets the automatically mapping files for the resolved formats
	 *
	 * @return the mappings
	 */
	public List<AutoDetectionMapping> getAutoDetectionMappings() {
        // This returns the live list; changes made by callers affect later matching.
        return mappings;
	}

	/**
	 * returns the name of the mapping file that matches the resolved format
	 *
	 * @return mapping file name
	 */
	public String getMatchingMappingFileName() {
	    return EMPTY_STRING;
	}
}
