package com.velnonex.ibis.plugins.edi.enveloper;

import com.velnonex.ibis.plugins.edi.EDIParser;
import com.velnonex.ibis.plugins.edi.Tokenizer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Reuses the EDIFACT search logic with X12 envelope tags.
 */
public class X12Enveloper extends EDIFactEnveloper {

	static IBISTracer Tracer = IBISTracer.getTracer( X12Enveloper.class );

	/** Constructor of the class. */
	public X12Enveloper() {
		super();
	}

	/**
	 * Constructor of the class.
	 * 
	 * @param tokenizer
	 *            the tokenizer
	 * @param parser
	 *            the EDI parser
	 * @param buffer
	 *            the data buffer to parse
	 */
	public X12Enveloper( Tokenizer tokenizer, EDIParser parser, String buffer ) {
		super();
		super.setTokenizer( tokenizer );
		super.setParser( parser );
		super.setDataBuffer( buffer );
	}

	/**
	 * returns segment name based on its code id
	 * 
	 * @param id
	 *            one of segment codes (ex. INTERCHANGE_HEADER)
	 * @return segment name
	 */
	@Override
	public String getSegmentName( int id ) throws VelnonexException {
		// Object header and trailer have no tag here, so they throw like unknown ids. Group and
		// message tags have two letters, interchange tags three.
		switch ( id ) {
		case EDIFactEnveloper.GROUP_HEADER:
			return "GS";
		case EDIFactEnveloper.GROUP_TRAILER:
			return "GE";
		case EDIFactEnveloper.MESSAGE_HEADER:
			return "ST";
		case EDIFactEnveloper.MESSAGE_TRAILER:
			return "SE";
		case EDIFactEnveloper.INTERCHANGE_HEADER:
			return "ISA";
		case EDIFactEnveloper.INTERCHANGE_TRAILER:
			return "IEA";
		}
		throw new VelnonexException( "CannotGetEnvelopeSegmentName", String.valueOf( id ) );
	}
}
