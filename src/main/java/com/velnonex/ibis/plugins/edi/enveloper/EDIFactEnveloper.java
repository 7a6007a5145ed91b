package com.velnonex.ibis.plugins.edi.enveloper;

import com.velnonex.ibis.plugins.edi.EDIParser;
import com.velnonex.ibis.plugins.edi.Tokenizer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISXMLBase;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Element;
import org.w3c.dom.Node;

/**
 * Finds EDIFACT envelope segments in one data buffer. Positions are offsets into it; searches
 * return -1 when nothing is found and throw when the start offset is at or past the buffer end.
 */
public class EDIFactEnveloper {

	public static final String INDEX_OF_CURRENT_ELEMENT_OUT_OF_MESSSAGE_BOUND = "IndexOfCurrentElementOutOfMesssageBound";

	private static final IBISTracer TRACER = IBISTracer.getTracer( EDIFactEnveloper.class );

	public static final int INTERCHANGE_HEADER = 0;
	public static final int INTERCHANGE_TRAILER = 1;
	public static final int GROUP_HEADER = 2;
	public static final int GROUP_TRAILER = 3;
	public static final int MESSAGE_HEADER = 4;
	public static final int MESSAGE_TRAILER = 5;
	public static final int OBJECT_HEADER = 6;
	public static final int OBJECT_TRAILER = 7;

	private String buffer;
	private Tokenizer tokenizer = null;
	private EDIParser parser = null;

	public EDIFactEnveloper() {
		super();
	}

	/**
	 *
	 * @param tokenizer
	 *            the tokenizer
	 * @param parser
	 *            the EDI parser
	 * @param buffer
	 *            the data buffer to parse
	 */
	public EDIFactEnveloper( Tokenizer tokenizer, EDIParser parser, String buffer ) {
		super();
		setTokenizer( tokenizer );
		setParser( parser );
		setDataBuffer( buffer );
	}

	public void setDataBuffer( String buffer ) {
		this.buffer = buffer;
	}

	public String getDataBuffer() {
		return this.buffer;
	}

	public void setTokenizer( Tokenizer tokenizer ) {
		this.tokenizer = tokenizer;
	}

	public EDIParser getParser() {
		return parser;
	}

	public void setParser( EDIParser parser ) {
		this.parser = parser;
	}

	public Tokenizer getTokenizer() {
		return this.tokenizer;
	}

	/**
	 * Offset of the next group header tag. An unprefixed tag counts only at offset 0, so tag
	 * letters inside element data are not taken for a header.
	 */
	public int getNextGroupPosition( int current ) throws VelnonexException {
		int position = -1;
		// When we are inside tag and child has several similar tags,
		// there should be delimeter before tag name

		if ( buffer.length() > current ) {
			// at the beginning of the buffer the group may appear without a leading delimeter,
			// otherwise it has to be prefixed
			if ( current < 1 ) {
				// find not prefixed group; if it is not at the very start,
				// search again for the prefixed one
				position = getPosition( current, GROUP_HEADER );
				// A match at offset 0 is kept. A later one is dropped and the search is repeated
				// with the delimiter prefix, which may give another offset or -1.
				if ( position > 0 ) {
					position = getPositionWithDelimeter( current, GROUP_HEADER );
				}
			} else {
				position = getPositionWithDelimeter( current, GROUP_HEADER );
			}
		} else {
			throw new VelnonexException( INDEX_OF_CURRENT_ELEMENT_OUT_OF_MESSSAGE_BOUND );
		}

		return position;
	}

	public int getNextGroupTrailerPosition( int current ) throws VelnonexException {
		int position = -1;

		if ( buffer.length() > current ) {
			// escaped occurrences are skipped
			position = getPositionWithDelimeter( current, GROUP_TRAILER );

		} else {
			throw new VelnonexException( INDEX_OF_CURRENT_ELEMENT_OUT_OF_MESSSAGE_BOUND );
		}

		return position;
	}

	public int getInterchangeHeaderPosition( int current ) throws VelnonexException {

		int position = -1;

		// check if end position is within buffer size
		if ( buffer.length() > current ) {
			if ( current < 1 ) {
				// find not prefixed tag; if it is not at the very start,
				// search again for the prefixed one
				position = getPosition( current, INTERCHANGE_HEADER );
				if ( position > 0 ) {
					position = getPositionWithDelimeter( current, INTERCHANGE_HEADER );
				}
			} else {
				position = getPositionWithDelimeter( current, INTERCHANGE_HEADER );
			}
		} else {
			throw new VelnonexException( INDEX_OF_CURRENT_ELEMENT_OUT_OF_MESSSAGE_BOUND );
		}

		return position;
	}

	public int getInterchangeTrailerPosition( int current ) throws VelnonexException {

		int position = -1;

		if ( buffer.length() > current ) {
			// escaped occurrences are skipped
			position = getPositionWithDelimeter( current, INTERCHANGE_TRAILER );

		} else {
			throw new VelnonexException( INDEX_OF_CURRENT_ELEMENT_OUT_OF_MESSSAGE_BOUND );
		}
		return position;
	}

	public int getObjectHeaderPosition( int current ) throws VelnonexException {

		int position = -1;
		if ( buffer.length() > current ) {
			position = getPositionWithDelimeter( current, OBJECT_HEADER );
		} else {
			throw new VelnonexException( INDEX_OF_CURRENT_ELEMENT_OUT_OF_MESSSAGE_BOUND );
		}
		return position;
	}

	/**
	 * Unlike the other searches, this one matches the tag without a delimiter prefix and without
	 * escape handling.
	 */
	public int getObjectTrailerPosition( int current ) throws VelnonexException {

		int position = -1;
		TRACER.debug( "getObjectTrailerPosition: buffer: " + buffer );
		TRACER.debug( "getObjectTrailerPosition: curent pos: " + current );
		if ( buffer.length() > current ) {
			String searchStr = getSegmentName( OBJECT_TRAILER );
			position = buffer.indexOf( searchStr, current );
			if ( position > 0 ) {
				TRACER.debug( "getObjectTrailerPosition: buffer substring: "
						+ buffer.substring( position ) );
			} else {
				TRACER.debug( "getObjectTrailerPosition: not found" );
			}
		} else {

			throw new VelnonexException( INDEX_OF_CURRENT_ELEMENT_OUT_OF_MESSSAGE_BOUND );
		}

		return position;
	}

	public Element getFunctionGroupHeader( int position ) throws VelnonexException {
		return getServiceSegment( position, getSegmentName( GROUP_HEADER ) );
	}

	public Element getFunctionGroupTrailer( int position ) throws VelnonexException {
		return getServiceSegment( position, getSegmentName( GROUP_TRAILER ) );
	}

	public Element getInterchangeHeader( int position ) throws VelnonexException {
		return getServiceSegment( position, getSegmentName( INTERCHANGE_HEADER ) );
	}

	public Element getInterchangeTrailer( int position ) throws VelnonexException {
		return getServiceSegment( position, getSegmentName( INTERCHANGE_TRAILER ) );
	}

	public Element getObjectHeader( int position ) throws VelnonexException {
		return getServiceSegment( position, getSegmentName( OBJECT_HEADER ) );
	}

	public Element getObjectTrailer( int position ) throws VelnonexException {
		return getServiceSegment( position, getSegmentName( OBJECT_TRAILER ) );
	}

	/**
	 * Throws if either offset is at or past the buffer end. When current is 1 or more but not
	 * above groupPosition, -1 is returned.
	 */
	public int getNextMessagePosition( int groupPosition, int current ) throws VelnonexException {

		int position = -1;
		if ( TRACER.isDebugEnabled() ) {
			TRACER.debug( "getNextMessagePosition() groupPosition - " + groupPosition
					+ "; current msg position - " + current );
		}
		if ( buffer.length() > current && buffer.length() > groupPosition ) {
			// the first message may appear without a leading delimeter
			if ( current < 1 ) {
				// find not prefixed tag; if it is not at the very start,
				// search again for the prefixed one
				position = getPosition( current, MESSAGE_HEADER );
				if ( TRACER.isDebugEnabled() ) {
					TRACER.debug( "getNextMessagePosition() new msg pos. - " + position );
				}
				if ( position > 0 ) {
					position = getPositionWithDelimeter( current, MESSAGE_HEADER );
					if ( TRACER.isDebugEnabled() ) {
						TRACER.debug( "getNextMessagePosition() new with delim. - " + position );
					}
				}
			} else {
				// following messages are only searched with the delimeter prefix
				if ( groupPosition < current ) {
					// groupPosition + 3 starts the group search past the current group tag, so
					// that tag is not found again. getNextGroupPosition throws if this offset
					// reaches the buffer end.
					position = getPositionWithDelimeter( current, MESSAGE_HEADER );
					if ( TRACER.isDebugEnabled() ) {
						TRACER.debug( "getNextMessagePosition() new msg position - " + position
								+ " new group position - "
								+ getNextGroupPosition( groupPosition + 3 ) );
					}
					// a message behind the next group doesn't belong to the current group
					if ( getNextGroupPosition( groupPosition + 3 ) > -1
							&& position > getNextGroupPosition( groupPosition + 3 ) ) {
						position = -1;
					}
				}
			}
		} else {
			throw new VelnonexException( INDEX_OF_CURRENT_ELEMENT_OUT_OF_MESSSAGE_BOUND );
		}
		return position;
	}

	/**
	 * Returns the message from position up to and including its trailer segment and the delimiter
	 * after it. The message header tag must start exactly at position.
	 */
	public String getMessage( int position ) throws VelnonexException {
		String message = null;
		String msgEnd = null;

		int endPosition = -1;
		String searchStr;

		if ( TRACER.isDebugEnabled() ) {
			TRACER.debug( "getMessage() message header tag: " + getSegmentName( MESSAGE_HEADER ) );
		}
		if ( !buffer.startsWith( getSegmentName( MESSAGE_HEADER ), position ) ) {
			TRACER.error( "getMessage() current position - " + position
					+ "; buffer starts with - " + buffer.substring( position, position + 3 ) );
			throw new VelnonexException( "UnexpectedStartOfMessageData" );
		}
		searchStr = getDelimeter( 0 )
				+ getSegmentName( MESSAGE_TRAILER );
		// endPosition is the offset of the delimiter in front of the trailer tag, not of the tag
		// itself.
		endPosition = buffer.indexOf( searchStr, position );
		if ( getEscape().length() > 0 && endPosition > -1 ) {
			String token = getFragmentCopy( endPosition );
			TRACER.debug( "getMessage: " + endPosition + "  - " + token );
			int tmpPos = position;
			// A match preceded by an unescaped escape is skipped. When no match remains, the
			// fragment is empty and the loop ends.
			while ( token.endsWith( getEscape() ) && !isEscaped( token, getEscape() ) ) {
				tmpPos = endPosition + searchStr.length();
				endPosition = buffer.indexOf( searchStr, tmpPos );
				token = getFragmentCopy( endPosition );
			}
		}
		if ( endPosition > -1 ) {
			message = buffer.substring( position, endPosition
					+ getDelimeter( 0 ).length() );
		} else {
			VelnonexException e = new VelnonexException(
					"CannotFindMessageEnd", getSegmentName( MESSAGE_TRAILER ) );
			// With no trailer, an UnexpectedSegment element is added under the writer root and the
			// rest of the buffer becomes the message. A null root aborts instead.
			Element root = getParser().getWriter().getRoot();

			if ( root == null ) {
				throw new VelnonexException( "Rule root is null!" );
			}

			Element errorElement = getParser().getWriter()
					.createElement( "UnexpectedSegment" );
			root.add( errorElement );

			Node ruleNode = getParser().getRule().getCurrentNode();
			getParser().proccesError( errorElement, ruleNode,
					e, buffer.substring( 0, position ),
					String.valueOf( position ), String.valueOf( position ) );
			message = buffer.substring( position );

		}

		// validate message end
		getTokenizer().setEDIData( buffer.substring( endPosition
				+ getDelimeter( 0 ).length() ) );
		// The tokenizer gets the data right after that delimiter, so its next segment is the
		// trailer, which is appended together with a delimiter.
		msgEnd = getTokenizer().getNextSegment();

		if ( TRACER.isDebugEnabled() ) {
			TRACER.debug( "getMessage() message end: " + msgEnd );
		}

		if ( msgEnd != null ) {
			message += msgEnd + getDelimeter( 0 );
		} else {
			throw new VelnonexException( "CannotFindMessageEndSegmentCanBeInvalid" );
		}
		return message;
	}

	/**
	 * Returns the data from position up to, not including, the unprefixed object trailer tag as an
	 * "Object" element's text, or null if no trailer follows.
	 */
	public Element getObjectElement( int position ) throws VelnonexException {
		String obj = null;
		Element objElement = null;

		String searchStr = getSegmentName( OBJECT_TRAILER );
		int endPosition = buffer.indexOf( searchStr, position );
		if ( endPosition > -1 ) {
			obj = buffer.substring( position, endPosition );
			TRACER.debug( "getObjectElement() obj data: |" + obj + "|" );
			// The tokenizer is left at the trailer, so the trailer is the next segment it reads.
			getTokenizer().setEDIData( buffer.substring( endPosition ) );
		}

		if ( obj != null ) {
			getParser().getTokenizer().getDebug().setOffset( position );
			getParser().getTokenizer().getDebug().setEndOffset(
					position + obj.length() );

			String name = "Object";
			objElement = getParser().getWriter().createElement( name );

			objElement.addText( obj );
		}
		return objElement;
	}

	/**
	 * Parses the service segment with the given rule id at the given position.
	 *
	 * @param position
	 *            start of the segment in the data buffer
	 * @param id
	 *            rule id of the envelope segment
	 * @return the parsed service segment
	 * @throws VelnonexException
	 */

	protected Element
	getServiceSegment( int position, String id )
			throws VelnonexException {
		Element element = null;

		if ( getParser() == null ) {
			throw new VelnonexException(
					"CannotParseFunctionalGroupHeaderParserNotSet" );
		}
		if ( getParser().getRule() == null ) {
			throw new VelnonexException(
					"CannotParseFunctionalGroupHeaderEnvelopeNotSet" );
		}

		// Walks the rule's element nodes until one has an id attribute equal to id. If the end is
		// reached, node is null and the exception below is raised.
		Node node = getParser().getRule().getRootElement();
		while ( node != null ) {
			node = IBISXMLBase.getNextElementNode( node );
			if ( node != null && ( (org.w3c.dom.Element) node ).getAttribute(
					"id" ).equals( id ) )
				break;
		}

		if ( node != null ) {
			// The found node becomes the rule's current node before the element name is built and
			// the segment is processed.
			getParser().getRule().setCurrentNode( node );
			getParser().getTokenizer().setEDIData( buffer.substring( position ) );
			String segment = getParser().getTokenizer().getNextSegment();
			if ( TRACER.isDebugEnabled() ) {
				TRACER.debug( "getSerivceSegment() segment token - " + segment );
				TRACER.debug( "getSerivceSegment() rule segment - "
						+ getParser().getRule().getAttribute( "id" ) );
			}
			getParser().getTokenizer().getDebug().setOffset( position );
			getParser().getTokenizer().getDebug().setEndOffset(
					position + segment.length() );

			String name = getParser().createElementName( getParser().getRule().getCurrentNode(),
					getParser().getXMLTagAttribute(), "S_" );
			Element parent = getParser().getWriter().createElement( name );
			segment = getParser().processNextSegment( getParser().getRule(), segment, parent,
					false );
			// Processing must yield exactly one child; otherwise CannotGetServiceSegment is
			// raised. The child is returned as a copy detached from the temporary parent.
			if ( parent.elements().size() == 1 ) {
				element = parent.elements().get( 0 );

				element = element.createCopy();
			} else {
				TRACER.error( "Service segment created with several elements or no elements:"
						+ parent.elements().size() );
				throw new VelnonexException( "CannotGetServiceSegment", name );
			}

			parent = null;
			segment = null;
			name = null;
			node = null;
		} else {
			throw new VelnonexException( "CannotParseFunctionalGroupHeaderNoRules", id );
		}
		return element;
	}

	/**
	 * Maps the ids 0 to 7 to EDIFACT service segment tags; any other id throws. Subclasses
	 * override this for other standards.
	 */
	public String getSegmentName( int id ) throws VelnonexException {
		switch ( id ) {
		case GROUP_HEADER:
			return "UNG";
		case GROUP_TRAILER:
			return "UNE";
		case MESSAGE_HEADER:
			return "UNH";
		case MESSAGE_TRAILER:
			return "UNT";
		case INTERCHANGE_HEADER:
			return "UNB";
		case INTERCHANGE_TRAILER:
			return "UNZ";
		case OBJECT_HEADER:
			return "UNO";
		case OBJECT_TRAILER:
			return "UNP";
		}
		throw new VelnonexException( "CannotGetEnvelopeSegmentName", String.valueOf( id ) );
	}

	private String getDelimeter( int type ) throws VelnonexException {
		return getTokenizer().getDelimiters().getDelimeter( type );
	}

	/**
	 * Offset of the first unescaped tag at or after current, with no delimiter required.
	 */
	private int getPosition( int current, int id ) throws VelnonexException {
		int position = -1;
		String searchStr = getSegmentName( id );

		position = buffer.indexOf( searchStr, current );
		if ( getEscape().length() > 0 && position > -1 ) {
			String token = getFragmentCopy( position );

			int tmpPos = current;
			// skip occurrences preceded by an unescaped escape character
			while ( token.endsWith( getEscape() ) && !isEscaped( token, getEscape() ) ) {
				tmpPos = position + searchStr.length();
				position = buffer.indexOf( searchStr, tmpPos );
				token = getFragmentCopy( position );
			}
		}
		return position;
	}

	/**
	 * Like getPosition, but the tag must follow the segment delimiter. The result points past the
	 * delimiter at the tag, so a delimiter found at 41 returns 42.
	 */
	private int getPositionWithDelimeter( int current, int id ) throws VelnonexException {

		int position = -1;
		// search for the tag prefixed with the segment delimeter
		String searchStr = getDelimeter( 0 ) + getSegmentName( id );
		// then look trough all escaped segments
		position = buffer.indexOf( searchStr, current );

		// Skipping stops at a fragment starting with "UNA", because that segment lists the service
		// characters, including the escape, literally.
		if ( getEscape().length() > 0 && position > -1 ) {
			String token = getFragmentCopy( position );
			int tmpPos = current;
			// skip occurrences preceded by an unescaped escape character,
			// except when the fragment belongs to the UNA segment
			while ( token.endsWith( getEscape() ) && !isEscaped( token, getEscape() )
					&& !token.startsWith( "UNA" ) ) {
				tmpPos = position + searchStr.length();
				position = buffer.indexOf( searchStr, tmpPos );
				token = getFragmentCopy( position );
			}
		}
		// if tag was found, add a length of delimeter that was in front of it
		if ( position > -1 ) {
			position += getDelimeter( 0 ).length();
		}

		return position;
	}

	/**
	 * The escape is delimiter type 3; an empty string turns off all escape skipping.
	 */
	public String getEscape() throws VelnonexException {
		return getDelimeter( 3 );
	}

	/**
	 * Returns at most the 10 characters before end, for checking escapes in front of a match. End
	 * 25 gives offsets 15 to 24, end 4 gives 0 to 3, and end -1 gives an empty string.
	 */
	private String getFragmentCopy( int end ) {
		String fragment = "";

		if ( end > -1 ) {
			if ( end - 10 > 0 ) {
				fragment = buffer.substring( end - 10, end );
			} else {
				// near the start of the buffer, so copy from its beginning
				fragment = buffer.substring( 0, end );
			}
		}
		return fragment;
	}
	
	/**
	 * True only when token ends in an even run of escDelim at least two long, since those escapes
	 * cancel out. With "?": "AB??" gives true; "A???" and "AB?" give false.
	 */
	public boolean isEscaped( String token, String escDelim ) {

		boolean escape = false;

		if ( escDelim.equals( "" ) ) {
			return escape;
		}
		int count = 0;

		String tempDelim = null;
		int delimLength = escDelim.length();
		int pos = token.length() - delimLength;

		// count the escape characters at the end of the token
		if ( token.endsWith( escDelim + escDelim ) ) {
			while ( pos >= 0 ) {
				tempDelim = token.substring( pos, pos + delimLength );
				if ( ( tempDelim != null ) && ( tempDelim.equals( escDelim ) ) ) {
					count++;
					pos = pos - delimLength;
				} else {
					break;
				}
			}
			if ( ( count % 2 ) == 0 ) {
				escape = true;
			}
			return escape;
		}
		return escape;
	}


	/**
	 * Gets the position of the next message in a group that is not the first one.
	 * @param groupPosition
	 *            position of the current group
	 * @param current
	 *            position of the current message
	 * @return position of the next message or -1
	 * @throws VelnonexException
	 */
	public int getNextMessageInNonFirstGroupPosition( int groupPosition, int current ) throws VelnonexException {

		// Unlike getNextMessagePosition, a current below 1 starts the search at groupPosition, so
		// a group's first message can be found anywhere in the buffer.
		int position = -1;
		if ( TRACER.isDebugEnabled() ) {
			TRACER.debug( "getNextMessagePosition() groupPosition - " + groupPosition
					+ "; current msg position - " + current );
		}
		if ( buffer.length() > current && buffer.length() > groupPosition ) {
			position = getMessage( groupPosition, current, position );
		} else {
			throw new VelnonexException( INDEX_OF_CURRENT_ELEMENT_OUT_OF_MESSSAGE_BOUND );
		}
		return position;
	}

	private int getMessage( int groupPosition, int current, int position ) throws VelnonexException {
		// the first message of the group is searched from the group position
		if ( current < 1 ) {
			current = groupPosition;

			// find not prefixed tag; if it is not at the very start,
			// search again for the prefixed one
			position = getPosition( current, MESSAGE_HEADER );
			if ( TRACER.isDebugEnabled() ) {
				TRACER.debug( "getNextMessagePosition() new msg pos. - " + position );
			}
			if ( position > 0 ) {
				position = getPositionWithDelimeter( current, MESSAGE_HEADER );
				if ( TRACER.isDebugEnabled() ) {
					TRACER.debug( "getNextMessagePosition() new with delim. - " + position );
				}
			}
		} else {
			// following messages are only searched with the delimeter prefix
			if ( groupPosition < current ) {
				position = getPositionWithDelimeter( current, MESSAGE_HEADER );
				if ( TRACER.isDebugEnabled() ) {
					TRACER.debug( "getNextMessagePosition() new msg position - " + position
							+ " new group position - "
							+ getNextGroupPosition( groupPosition + 3 ) );
				}
				// a message behind the next group doesn't belong to the current group
				if ( getNextGroupPosition( groupPosition + 3 ) > -1
						&& position > getNextGroupPosition( groupPosition + 3 ) ) {
					position = -1;
				}
			}
		}
		return position;
	}
}
