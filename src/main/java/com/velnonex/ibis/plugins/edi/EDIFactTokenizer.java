/*
 * Splits EDIFACT text into segments, elements and composite components, honouring an escape string
 * that lets a delimiter appear inside data. getNextSegment pulls tokens from the inherited segment
 * tokenizer and rejoins text cut at an escaped segment delimiter. getNextElement and
 * getNextElementFromComposite then walk the current segment and the current composite by position
 * counters, so calls go segment, then elements, then components. Each new segment resets the
 * element position and each composite element resets the component position, while BEMIS mode
 * strips surrounding double quotes.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;

public class EDIFactTokenizer extends Tokenizer {

    /**The tracer for debugging*/
    static IBISTracer Tracer = IBISTracer.getTracer(EDIFactTokenizer.class);
    
	public EDIFactTokenizer(){
		super();
	}

    /**
     * @param data string to parse
     * @param delim delimiters to use for parsing
     */
    public EDIFactTokenizer(String data, Delimiters delim) {
    
    	delimiters = delim;
    	setEDIData(data);
    }

    /**
     * get next non-empty segment
     * 
     * @return next segment 
     */
    @Override
    public String getNextSegment() throws VelnonexException {

    	// Records that at least one escaped delimiter was joined, which changes how the closing
    	// delimiter token is consumed below.
    	boolean wasLooping = false;
    	String token = "";
    	currentElementPosition = 0;
    	// The code treats the segment tokenizer as returning delimiter tokens as well as text,
    	// which is why tokens are compared with delimiter 0 and extra nextToken calls step over
    	// them.
    	if (segmentTokenizer != null && segmentTokenizer.hasMoreTokens()) {
    		currentSegmentPosition = segmentTokenizer.getCurrentPosition();
    		currentSegment = "";
    		if (getEscape().length() > 0){
    			while ((token = segmentTokenizer.nextToken()).endsWith(getEscape())) {
        			if (Tracer.isDebugEnabled())
        				Tracer.debug("getNextSegment() token loop - " + token + "|");
        			// An odd trailing escape run (isEscaped false) means the delimiter was
        			// escaped. The text, escape kept, is joined with delimiter 0, the delimiter
        			// token is skipped, and the loop condition fetches the next text; with "?" and
        			// "'", "FTX+a?" then "'" then "b" gives "FTX+a?'b".
        			if (!isEscaped(token, getEscape())) {
        				// concatenate if escaped
        				currentSegment += (token.substring(0, token.lastIndexOf(getEscape()) + 1) + getDelimiters().getDelimeter(0));
        				token = segmentTokenizer.nextToken();
        				wasLooping = true;
        			}
        			else {
        				break;
        			}		
        		}
    		}
    		else {
    			token = segmentTokenizer.nextToken();
    		}
    		if (Tracer.isDebugEnabled())
    			Tracer.debug("getNextSegment() last token after loop  - |" + token + "| was looping - " + wasLooping);
    		// A lone delimiter token means an empty segment; otherwise the text is added and,
    		// after joining, the closing delimiter token is skipped.
    		if (!token.equals(getDelimiters().getDelimeter(0))) {
    			currentSegment += token;
       			if (wasLooping && segmentTokenizer.hasMoreTokens()) {
           			token = segmentTokenizer.nextToken();
    			}
    		}
    		// Without joining, the delimiter after the text is consumed here.
    		if (!wasLooping && segmentTokenizer.hasMoreTokens()) {
    			token = segmentTokenizer.nextToken();		
    		}
    		if (Tracer.isDebugEnabled())
    			Tracer.debug("getNextSegment() last token before return  - |" + token + "|");
    	}		
    	else {
    		currentSegment = null;
    	}
    	// Makes getNextElement start from the beginning of the new segment.
    	elementPosition = 0;
    	// A blank segment is returned as null, the same value as the end of input.
    	if (currentSegment != null && currentSegment.trim().equals("")) {
    		currentSegment = null;
    	}
   		if (Tracer.isDebugEnabled())
   			Tracer.debug("getNextSegment() returning token - |" + currentSegment + "|");
    	return currentSegment;
	}

    /**
     * get First element of the segment
     * 
     * @return First segment
     */
	@Override
	public String getFirstElement() throws VelnonexException {

		return getFirstElement(currentSegment);	
	}

	/**
	 * @param segment segment to parse
	 * @return element
	 * @throws VelnonexException
	 */
	@Override
	public String getFirstElement(String segment) throws VelnonexException {

		// Returns the text before the first element delimiter, or the whole segment when that
		// delimiter is absent or at index 0; a null or empty segment throws, and any other failure
		// is logged and leaves "".
		String element = "";
		if (segment == null  ||  segment.length() == 0) {
			throw new VelnonexException("SegmentForParsingIsNotSpecified");
		}
		try {
			int next = segment.indexOf(delimiters.getDelimeter(1));
			if(next > 0){
				element = segment.substring(0 ,next);
			}
			else {
				element = segment;
			}
		}
		catch (Exception ex) {
			Tracer.error("getFirstElement() error: ", ex);
		}
		if (isStandardBEMIS) {
			// A single quote mark or an empty quoted pair becomes "".
			if (element.startsWith("\"") && element.endsWith("\"")) {
				// strip quotes for the BEMIS standard
				if (element.length() > 2)
					element = element.substring(1, element.length() - 1);
				else {
					element = "";
				}
			}
		}
		if (Tracer.isDebugEnabled())
			Tracer.debug("getFirstElement() returning token - |" + element + "|");
	
		return element;
	}

    /**
     * get next element in current segment
     * 
     * @return next element
     */
    @Override
    public String getNextElement() throws VelnonexException {

    	String element = "";
    	// Scans from elementPosition to the next element delimiter, then moves elementPosition
    	// past the element and one delimiter character.
    	currentElementPosition = elementPosition;
    	currentC_elementPosition = 0;
    	if(currentSegment != null){
    		try {
    			int next = currentSegment.indexOf(delimiters.getDelimeter(1), elementPosition);
    			if (next > 0)
    				element = currentSegment.substring(elementPosition ,next);
    			else
    				element = currentSegment.substring(elementPosition);
    			elementPosition += (element.length() + 1);
        		if (getEscape().length() > 0) {
        			// An escaped delimiter is rejoined by dropping the last escape, putting the
        			// delimiter back and appending the next element through a recursive call,
        			// which also advances elementPosition. Example with "+" and "?": "a?+b+c"
        			// returns "a+b" and leaves "c" for the next call.
        			while (element.endsWith(getEscape()) && !isEscaped(element, getEscape())) {
        				element = element.substring(0, element.lastIndexOf(getEscape())) + getDelimiters().getDelimeter(1) + getNextElement();
        			}
        		}
    		} 
    		catch (Exception ex) {
    			Tracer.error("getNextElement() error: ", ex);
    		}
    	}
		if (isStandardBEMIS) {
			// Keeps the text between the first and last quote.
			if (element.startsWith("\"") && element.lastIndexOf("\"") > 0) {
				// strip quotes for the BEMIS standard
				if (element.length() > 2)
					element = element.substring(1, element.lastIndexOf("\""));
				else
					element = "";
			}
		}
		// A composite element becomes the source for getNextElementFromComposite, starting at its
		// first component.
		if (isElementComposite(element)) {
			c_elementPosition = 0;
			currentC_Element = element;
		}
   		if (Tracer.isDebugEnabled())
   			Tracer.debug("getNextElement() returning token - |" + element + "|");
   		return element;
	}

    /**
     * get next element from current composite
     * 
     * @return next element
     */
    @Override
    public String getNextElementFromComposite() throws VelnonexException {

    	String element = "";
    	int next = 0;
    	currentC_elementPosition = c_elementPosition;
    	if(currentC_Element != null){
    		if (Tracer.isDebugEnabled())
       			Tracer.debug("getNextElementFromComposite() current CE - |" + currentC_Element + "|; elemet position to fetch - " + c_elementPosition);
    		try {
    			// Same scan as getNextElement, using delimiter 2 over currentC_Element; a
    			// delimiter at index 0 gives an empty first component.
    			next = currentC_Element.indexOf(delimiters.getDelimeter(2), c_elementPosition);
    			if (next > -1)
    				element = currentC_Element.substring(c_elementPosition, next);
    			else
    				element = currentC_Element.substring(c_elementPosition);
    			c_elementPosition += (element.length() + 1);
        		if (getEscape().length() > 0) {
        			while (element.endsWith(getEscape()) && !isEscaped(element, getEscape())) {
        				element = element.substring(0, element.lastIndexOf(getEscape())) + getDelimiters().getDelimeter(2) + getNextElementFromComposite();
        			}
        		}
    		} 
    		catch (Exception ex) {
    			Tracer.error("getNextElementFromComposite() error: ", ex);
    		}

    	}
		if (Tracer.isDebugEnabled())
			Tracer.debug("getNextElementFromComposite() returning token - |" + element + "|");
   		return element;
	}

    /**
     * check whether token is escaped by the escape delimiter
     * 
     * @param token token to check
     * @param escDelim escape delimiter 
     * @return true is escaped, false otherwise
     */
    public boolean isEscaped(String token, String escDelim) {

    	// Returns true only when the token ends in an even run of at least two escapes, so a
    	// following delimiter is real; a single or odd run, or an empty escape, gives false.
    	// Example with "?": "a??" is true, "a???" and "a?" are false.
    	boolean escape = false;
    	if (escDelim.equals("")) {
    		return escape;
    	}
    	int count = 0;
    	String tempDelim = null;
    	int delimLength = escDelim.length();
    	int pos = token.length() - delimLength;
    	if ((token.endsWith(escDelim + escDelim)))	{  	
    		do {
    			tempDelim = token.substring(pos, pos + delimLength);
    			if (tempDelim != null && tempDelim.equals(escDelim)) {
    				count++;
    				pos = pos - delimLength;			
    			}
    			else {
    				break;
    			}				
    		} while (pos != -1);
    		if (count%2 == 0)
    			escape = true;
    		return escape;
    	}
    	return escape;
    }

    /**
     * Debug driver: reads the file named in args[0] as UTF-8, tokenizes it with default Delimiters
     * and logs each segment, element and composite component at debug level, logging any exception
     * the same way.
     */
    public static void main(String[] args) {

    	try {
    		Delimiters dl = new Delimiters();
        	new IBISFileHandler();
    		String data = IBISFileHandler.readFileAsStringUTF8(new File(args[0]).getAbsolutePath());
    		Tokenizer tok = new EDIFactTokenizer(data, dl);
    		while (tok.hasMoreSegments()) {
    			Tracer.debug(tok.getNextSegment());		
    			while (tok.hasMoreElements()) {
   					Tracer.debug(" ---|" + tok.getNextElement() + "|-----");
   					if (tok.isElementComposite()) {
   						while (tok.hasMoreElementsInComposite()) {
   	    					Tracer.debug(" ------|" + tok.getNextElementFromComposite() + "|-----");
   						}
   					}
    			}
    		}
    	}
    	catch (Exception ex) {
    		Tracer.debug(ex);
    	}
	}
}
