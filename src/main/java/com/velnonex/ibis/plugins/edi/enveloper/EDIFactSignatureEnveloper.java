package com.velnonex.ibis.plugins.edi.enveloper;

import com.velnonex.ibis.plugins.edi.EDIParser;
import com.velnonex.ibis.plugins.edi.SegmentParser;
import com.velnonex.ibis.plugins.edi.Tokenizer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Element;

/**
 * Enveloper that reads service segments without looking up their rules.
 */
public class EDIFactSignatureEnveloper extends EDIFactEnveloper {

	private static final IBISTracer TRACER = IBISTracer.getTracer( EDIFactEnveloper.class );

	public EDIFactSignatureEnveloper() {
		super();
	}

	public EDIFactSignatureEnveloper( Tokenizer tokenizer, EDIParser parser, String buffer ) {
		super();
		setTokenizer( tokenizer );
		setParser( parser );
		setDataBuffer( buffer );
	}

	/**
	 * Reads the service segment at the given position.
	 *
	 * @param position
	 *            start of the segment in the data buffer
	 * @param id
	 *            rule id of the envelope segment
	 * @return the service segment
	 * @throws VelnonexException
	 */

	@Override
	protected Element getServiceSegment( int position, String id )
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

		// No rule is looked up by id, which is ignored here. The segment is read at position,
		// named after the rule's current node and parsed with it.
		getParser().getTokenizer().setEDIData( getDataBuffer().substring( position ) );
		String segment = getParser().getTokenizer().getNextSegment();
		if ( TRACER.isDebugEnabled() ) {
			TRACER.debug( "getSerivceSegment() segment token - " + segment );
			TRACER.debug( "getSerivceSegment() rule segment - "
					+ getParser().getRule().getAttribute( "id" ) );
		}
		// Debug offsets run from position to position plus the raw segment length.
		getParser().getTokenizer().getDebug().setOffset( position );
		getParser().getTokenizer().getDebug().setEndOffset(
				position + segment.length() );

		String name = SegmentParser.createElementName( getParser().getRule().getCurrentNode(), getParser()
				.getXMLTagAttribute(), "S_" );
		Element parent = getParser().getWriter().createElement( name );
		segment = getParser().processNextSegment( getParser().getRule(), segment, parent, false );
		
		// Exactly one child element is required; otherwise CannotGetServiceSegment is raised. The
		// result is a detached copy.
		if ( parent.elements().size() == 1 ) {
			element = parent.elements().get( 0 );

			element = element.createCopy();
		} else {
			TRACER.error( "Service segment created with several elements or no elements:"
					+ parent.elements().size() );
			throw new VelnonexException( "CannotGetServiceSegment", name );
		}

		return element;
	}

}
