package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * Tokenizes the EDI messages.
 */
public class VATMTokenizer extends EDIFactTokenizer {

	/** Creates a new instance of <code>VATMTokenizer</code>. */
	public VATMTokenizer() {
	}

	/**
	 * Creates a new instance of VATMTokenizer.
	 * 
	 * @param String
	 *            data - the input message for parsing.
	 */
	public VATMTokenizer(String data, Delimiters delim) {
		// Delimiter 1 separates the elements of a record. It is used below to split out the record
		// ID and the message type.
		super(data, delim);
	}

	/**
	 * Returns the next record (such as: H00, T00 etc.) which is the segment 
	 * in terms of the RuleBuilder plugin.
	 * 
	 * @return the record.
	 * @exception VelnonexException
	 */
	public String getNextRecord() throws VelnonexException {
		return super.getNextSegment();
	}

	/**
	 * Checks if there is more records (such as: H00, T00 etc.) to return
	 * 
	 * @return <code>true</code> if there is more records to return;
	 *         otherwise, <code>false</code> is returned.
	 */
	public boolean hasMoreRecords() {
		return super.hasMoreSegments();
	}
	
    /**
     * Returns the record indicator (such as "H00", "T00" etc.), i.e. the last
     * three characters of the nine character record ID at the start of the record.
     * 
     * @return String - the record indicator.
     * 
     * @exception VelnonexException
     *                - if the record indicator cannot be determined.
     */
    public String getRecordIndicator(String recordToken) throws VelnonexException {
    	
    	// For "000001H00" before the first delimiter, this returns "H00". A missing delimiter or
    	// an ID length other than nine ends in CannotGetSegmentID.
    	String ID = "";
		try {
			String recordID  = recordToken.substring(0, recordToken.indexOf(delimiters.getDelimeter(1)));

			if (recordID.length() != 9 ) {
				throw new VelnonexException("Illegal VATM record Indicator length");
			}
			
			ID = recordID.substring(6);
	
		} catch (Exception e) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getSegmentID() token - |" + recordToken
						+ "|; delimeter - |" + delimiters.getDelimeter(1) + "|");
			}
			throw new VelnonexException("CannotGetSegmentID");
		}

		return ID;
	}
    
    /**
	 * Return the second field of the header record containing the message type 
	 * (e.g. EOD or CON).
	 * @param record
	 * @return the message type
	 * @throws VelnonexException
	 */
	public String getMessageType(String record) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getMessageType(): token=[" + record + "]");
		}
		String recordToken = record;
		// This skips the first field. A record without a second delimiter makes substring throw
		// StringIndexOutOfBoundsException, which is not caught here.
		int idx = recordToken.indexOf(delimiters.getDelimeter(1)) +1;
		recordToken= recordToken.substring(idx);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getMessageType(): token=[" + recordToken + "]");
		}
		String msgType = recordToken.substring(0, recordToken.indexOf(delimiters.getDelimeter(1)));
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getMessageType(): msg type=" + msgType);
		}
		return msgType;
	}
	
	/**
	 * Returns the rest of the current record from the current element position. Returns "" exactly
	 * at the end and null past it.
	 */
	public String getRestSegmentToken () {
		if (currentSegment.length()>=elementPosition)
			return  currentSegment.substring(elementPosition);
		
		return null;
	}
    
    /**
     * Returns the record sequence number, i.e. the first six characters of the
     * nine character record ID at the start of the record.
     * 
     * @return String - the sequence number.
     * 
     * @exception VelnonexException
     *                - if the sequence number cannot be determined.
     */
    public String getSequenceNumber(String recordToken) throws VelnonexException {
    	
    	String nr = "";
		try {
			String recordID  = recordToken.substring(0, recordToken.indexOf(delimiters.getDelimeter(1)));
	
			if (recordID.length() != 9 ) {
				throw new VelnonexException("Illegal VATM record Indicator lenhth");
			}
			
			// For "000001H00" this returns "000001".
			nr = recordID.substring(0, 6);
	
		} catch (Exception e) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getSegmentID() token - |" + recordToken
						+ "|; delimeter - |" + delimiters.getDelimeter(1) + "|");
			}
			throw new VelnonexException("CannotGetSegmentID");
		}

		return nr;
	}

    
    @Override
    public String getFirstElement(String segment) throws VelnonexException {
		String element = "";

		if (segment == null || segment.length() == 0) {
			throw new VelnonexException("SegmentForParsingIsNotSpecified");
		}

		try {
			
			// get the next delimiter
			int next = segment.indexOf(delimiters.getDelimeter(1));
			// For a nine-character ID this yields the three-character indicator, e.g.
			// "000003D01+..." gives "D01". If the delimiter falls before index 6, the error is
			// only logged and "" is returned.
			if (next > 0) {
				element = segment.substring(6,next);
			} else {
				element = segment;
			}

		} catch (Exception ex) {

			Tracer.error("getFirstElement() error: ", ex);
		}

		if (Tracer.isDebugEnabled())
			Tracer.debug("getFirstElement() returning token - |" + element + "|");

		return element;

	}

    
    /**
     * Peeks at the next element without moving elementPosition. Returns "" when there is no
     * current segment or the extraction fails.
     */
    public String getNextExpectedSegmentId() throws VelnonexException {
		String element = "";

		if (currentSegment != null) {
			
			try {
				
				// get the next delimiter
				int next = currentSegment.indexOf(delimiters.getDelimeter(1), elementPosition);
				if (next > 0) {
					element = currentSegment.substring(elementPosition, next);
				} else {
					element = currentSegment.substring(elementPosition);
				}
	
			} catch (Exception ex) {
	
				Tracer.error("getNextExpectedSegmentId() error: ", ex);
			}
		}

		if (Tracer.isDebugEnabled())
			Tracer.debug("getNextExpectedSegmentId() returning token - |" + element + "|");

		return element;

	}

}
