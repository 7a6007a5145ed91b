package com.velnonex.ibis.plugins.edi.resolver;

import com.velnonex.ibis.plugins.edi.Delimiters;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.HashMap;
import java.util.Map;

/**
 * resolves X12 specific EDI formats
 *
 */
public class X12Resolver extends Resolver {
	private static final IBISTracer Tracer = IBISTracer.getTracer( X12Resolver.class );

	/**
	 * resolve() throws for fragments shorter than this, even when they are not X12.
	 */
	private static final int MINIMUM_FRAGMENT_LENGTH = 200;
	/**
	 * Counting "ISA" as element 1, element 17 is ISA16. Its text runs up to the next element
	 * delimiter, so it spans the component separator, the segment terminator and the start of GS.
	 */
	private static final int END_OF_SEGMENT_POSITION = 17;

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getAgency()
	 */
	@Override
	public String getAgency() {
		return "";
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getAssociationAssigned()
	 */
	@Override
	public String getAssociationAssigned() {
		return "";
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getDelimiters()
	 */
	@Override
	public Delimiters getDelimiters() {
		if (this.delim != null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug( "getDelimiters() returning delimiters resolved from ISA segment");
			}
		} else {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug( "getDelimiters() returning default ISA delimiters");
			}
			this.delim = new Delimiters();
			this.delim.setDelimeter( 0, "\n" );
			this.delim.setDelimeter( 1, "*" );
			this.delim.setDelimeter( 2, ">" );

		}
		return this.delim;
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getMessage()
	 */
	@Override
	public String getMessage() throws VelnonexException {
		// element 143 of the ST segment
		String searchStr = getSearchDelimiter( "ST" );
		// With ISA present, searchStr is the segment delimiter plus "ST". Adding length - 2 skips
		// that prefix and lands on "ST", which relies on a two-letter segment name.
		int start = fragment.indexOf( searchStr );
		// If no ST is found, the previous message (possibly null) is returned unchanged.
		if (start > -1) {
			// Element 2, counting "ST" as 1. For "ST*850*0001" this gives "850".
			this.message = getValue( fragment.substring( start + (searchStr.length() - 2) ), 2, getDelimiters().getDelimeter( 1 ) );
			if (Tracer.isDebugEnabled()) {
				Tracer.debug( "getMessage() got element 143 - " + this.message);
			}
			if (this.message == null || this.message.isEmpty()) {
				throw new VelnonexException("X12ResolverCannotGetMessage");
			}
		}
		return this.message;
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getRelease()
	 */
	@Override
	public String getRelease() throws VelnonexException {
		// The release is computed only while it is null. resolve() does not clear it, so a later
		// resolve keeps the old value unless setRelease(null) is called.
		if (this.release == null) {
			// element 480 of the GS segment
			String searchStr = getSearchDelimiter( "GS" );
			int start = 0;
			if ((start = fragment.indexOf( searchStr )) == -1) {
				throw new VelnonexException("CannotGetReleaseMissingSegmentGS");
			}
			// Element 9, counting "GS" as 1, is GS08. For example, "004010" gives the release
			// "010".
			this.release = getValue( fragment.substring( start + (searchStr.length() - 2) ),
							    9, getDelimiters().getDelimeter( 1 ) );
			if (Tracer.isDebugEnabled()) {
				Tracer.debug( "getRelease() got element 480 - " + this.release);
			}
			// the release is taken from characters 3 to 6 of element 480
			try {
				this.release = this.release.substring( 3, 6 );
			}
			catch (Exception e) {
				throw new VelnonexException("CannotGetReleaseFrom480Element", e, this.release);
			}
		}
		return this.release;
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getStandard()
	 */
	@Override
	public String getStandard() {
		return "X12";
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getVersion()
	 */
	@Override
	public String getVersion() throws VelnonexException {
		// Cached in the same way as the release; resolve() does not clear it.
		if (this.version == null) {
			// element 480 of the GS segment
			String searchStr = getSearchDelimiter( "GS" );
			int start = 0;
			if ((start = fragment.indexOf( searchStr )) == -1) {
				throw new VelnonexException("CannotGetVersionMissingSegmentGS");
			}
			this.version = getValue( fragment.substring( start + (searchStr.length() - 2) ),
							    9, getDelimiters().getDelimeter( 1 ) );
			if (Tracer.isDebugEnabled()) {
				Tracer.debug( "getVersion() got element 480 - " + this.version);
			}
			// the version is taken from characters 1 to 3 of element 480
			try {
				// For "004010" this gives "04". A value shorter than 3 characters throws.
				this.version = this.version.substring( 1, 3 );
			}
			catch (Exception e) {
				throw new VelnonexException("CannotGetVersionFrom480Element", e, this.version);
			}
		}
		return this.version;
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#resolve(java.lang.String)
	 */
	@Override
	public boolean resolve(String data) throws VelnonexException {
		this.fragment = data;
		if (Tracer.isDebugEnabled()) {
			Tracer.debug( "resolve() EDI fragment - " + this.fragment);
		}
		if (this.fragment == null || this.fragment.length() < MINIMUM_FRAGMENT_LENGTH) {
			throw new VelnonexException("EDIDataFragmentForFormatResolvingNotSpecified");
		}

		// check if first letters are ISA, GS or ST and
		// then check that ISA, GS and ST segments are contained in the fragment
		if (!this.fragment.substring( 0, 3 ).equals( "ISA" ) &&
		    !this.fragment.substring( 0, 2 ).equals( "GS" ) &&
		    !this.fragment.substring( 0, 2 ).equals( "ST" )) {
			return false;
		}
		// These are plain substring checks anywhere in the fragment, including inside data.
		if (!this.fragment.contains("ISA")) {
			throw new VelnonexException("X12ResolverMissingISASegment");
		}
		if (!this.fragment.contains("GS")) {
			throw new VelnonexException("X12ResolverMissingGSSegment");
		}
		if (!this.fragment.contains("ST")) {
			throw new VelnonexException("X12ResolverMissingSTSegment");
		}

		this.delim = new Delimiters();
		this.delim.setDelimeter( 3, "" );
		// The element delimiter is the character at index 3. Slots 2 and 0 are provisional and are
		// replaced below.
		this.delim.setDelimeter( 1, this.fragment.substring( 3, 4 ) );
		this.delim.setDelimeter( 2, ">" );
		this.delim.setDelimeter( 0, "\n" );

		if (Tracer.isDebugEnabled()) {
			Tracer.debug( "resolve(): element delimiter: |" + getDelimiters().getDelimeter( 1 ) + "|");
		}
		// For "...*0*P*>~\nGS*PO*..." this gives ">~\nGS". ">" becomes delimiter 2 and "~\n"
		// becomes delimiter 0.
		String temp = getValue( this.fragment, END_OF_SEGMENT_POSITION, getDelimiters().getDelimeter( 1 ) );
		if (Tracer.isDebugEnabled()) {
			Tracer.debug( "resolve() end of segment: |" + temp + "|");
		}
		this.delim.setDelimeter( 2, temp.substring( 0, 1 ) );
		int GS_pos = temp.indexOf( "GS" );
		// special handling if the GS segment mark does not exist in the last ISA element,
		// then search for it behind the end of the ISA segment
		if (GS_pos == -1) {
			// re-create the end segment of the ISA
			int _pos = getValuePosition( this.fragment, END_OF_SEGMENT_POSITION, getDelimiters().getDelimeter( 1 ) );
			// This rebuilds the text from the start of ISA16 up to and including the next "GS".
			temp = this.fragment.substring( _pos, this.fragment.indexOf( "GS", _pos ) + 2 );
			Tracer.debug("resolve(): new end of segment: |" + temp + "|");
			GS_pos = temp.indexOf("GS");
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug( "GS position at end: " + GS_pos);
		}
		// Delimiter 0 must be settled before the getVersion/getRelease/getMessage calls below,
		// which search with it. Those calls throw if GS or a usable element 480 is missing, so
		// resolve() throws instead of returning false.
		if (GS_pos > -1) {
			this.delim.setDelimeter( 0, temp.substring( 1, GS_pos ) );
		} else {
			// Without "GS", only the single character after the component separator is used.
			this.delim.setDelimeter( 0, temp.substring( 1, 2 ) );
		}
		// call to get and set - messages release and version
		getVersion();
		getRelease();
		getMessage();

		if (Tracer.isDebugEnabled()) {
			Tracer.debug( "resolve(): de delimiter - " + getDelimiters().getDelimeter( 1 ));
			Tracer.debug( "resolve(): cde delimiter - " + getDelimiters().getDelimeter( 2 ));
			Tracer.debug( "resolve(): segment delimiter - " + getDelimiters().getDelimeter( 0 ));
			Tracer.debug( "resolve(): escape delimiter - " + getDelimiters().getDelimeter( 3 ));
			Tracer.debug( "resolve(): version - " + getVersion());
			Tracer.debug( "resolve(): release - " + getRelease());
			Tracer.debug( "resolve(): message - " + getMessage());
		}
		return true;
	}


	/**
	 * search pattern for identifying a specific segment (with a preceding segment delimiter)
	 *
	 *
	 * @param segmentName name of the segment to search for
	 * @return the search pattern
	 * @throws VelnonexException
	 */
	String getSearchDelimiter(String segmentName) throws VelnonexException {
		String searchStr = segmentName;
		// getDelimiters() never returns null here. Without "ISA" in the fragment the bare name is
		// returned, so the callers' length - 2 offset is 0.
		if (getDelimiters() != null && fragment.contains("ISA")) {
			searchStr = getDelimiters().getDelimeter(0) + segmentName;
		}

		return searchStr;
	}

	/**
	 * Reads data for all functional groups
	 * and returns the rule file names of each group.
	 *
	 * @return Map with the rule file names as keys
	 * @throws VelnonexException
	 */
	public Map<String,String> getAllRuleFileNames() throws VelnonexException{
		Tracer.debug("Resolve all names");
		Map<String,String> names = new HashMap<String,String>();
		// String.split reads its argument as a regular expression. Piece 0 is the text before the
		// first group and is skipped.
		String[] functionalGroup = fragment.split(
				getDelimiters().getDelimeter(0) + "GS");
		for (int j = 1; j < functionalGroup.length; j++) {
			// groupData starts right after "GS", so element 1 is empty and element 9 is still
			// GS08.
			String groupData = functionalGroup[j];

			// get the version
			String ruleVersion = getValue( groupData,
				    9, getDelimiters().getDelimeter( 1 ) );
			if (Tracer.isDebugEnabled()) {
				Tracer.debug( "getVersion() got element 480 - " + ruleVersion);
			}
			try {
				ruleVersion = ruleVersion.substring( 1, 3 );
			}
			catch (Exception e) {
				throw new VelnonexException("CannotGetVersionFrom480Element", e, ruleVersion);
			}

			// get the message
			String searchStrSt = getSearchDelimiter( "ST" );
			String ruleMessage = "";
			int startSt = groupData.indexOf( searchStrSt );
			// Without an ST segment in the group, ruleMessage stays "", giving a name like
			// "X12--04-010.xml".
			ruleMessage = processX12Group(groupData, ruleMessage, searchStrSt, startSt);

			// get the release
			String messageRelease = "";
			messageRelease = getValue( groupData,
				    9, getDelimiters().getDelimeter( 1 ) );
			if (Tracer.isDebugEnabled()) {
				Tracer.debug( "getRelease() got element 480 - " + messageRelease);
			}

			try {
				messageRelease = messageRelease.substring( 3, 6 );
			}
			catch (Exception e) {
				throw new VelnonexException("CannotGetReleaseFrom480Element", e, messageRelease);
			}

			// For example, "X12-850-04-010.xml". Groups yielding the same name share one key, and
			// the values are always "".
			String fileName = "X12-"+ruleMessage+"-"+ruleVersion+"-"+messageRelease+".xml";
			names.put(fileName, "");
		}
		return names;
	}

	/**
	 * gets the message of an x12 group.
	 * @param groupData data of the functional group
	 * @param ruleMessage message returned if no ST segment was found
	 * @param searchStrSt search pattern of the ST segment
	 * @param startSt position of the ST segment in the group data
	 * @return the message
	 * @throws VelnonexException
	 */
	private String processX12Group(String groupData, String ruleMessage,
			String searchStrSt, int startSt) throws VelnonexException {
		// When no ST position was found, the passed-in ruleMessage is returned unchanged.
		if (startSt > -1) {
		    ruleMessage = getValue( groupData.substring( startSt + (searchStrSt.length() - 2) ), 2, getDelimiters().getDelimeter( 1 ) );
		    if (Tracer.isDebugEnabled()) {
				Tracer.debug( "getMessage() got element 143 - " + ruleMessage);
			}
		    if (ruleMessage == null || ruleMessage.isEmpty()) {
				throw new VelnonexException("X12ResolverCannotGetMessage");
			}
		}
		return ruleMessage;
	}
}
