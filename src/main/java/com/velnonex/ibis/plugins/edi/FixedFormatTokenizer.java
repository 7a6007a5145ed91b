/*
 * Serves the fixed-position parser by cutting segments at delimiter 0 and elements at character
 * windows. getNextSegment() joins escaped delimiters back into the segment text. The parser sets a
 * first-element window with setFirstElementPosition() so that getFirstElement() can read the
 * segment identifier. Before each getNextElement() call, the parser sets the element window with
 * setPositions(). Both windows are 0-based, with an exclusive end.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

public class FixedFormatTokenizer extends Tokenizer{

    @SuppressWarnings("hiding")
    static IBISTracer Tracer = IBISTracer.getTracer(FixedFormatTokenizer.class);


    /**
     * Window of the element for the next getNextElement() call; nothing here advances it.
     */
    private int startPosition = 0;
    private int endPosition = 0;

    /*
     * This position must be set before parsing the segments;
     */

    private int firstStartPosition = 0;
    /**
     * A value of zero means unset, and getFirstElement() refuses to run until it changes.
     */
    private int firstEndPosition = 0;

    /**
     * With a 10-character segment: window 3–6 gives substring(3,6). Window 8–12 falls in the
     * second branch and gives substring(8), so the result is cut off at the segment end. A start
     * of 10 or more gives "".
     */
    @Override
    public String getNextElement() throws VelnonexException {

        String elem ="";

if(Tracer.isDebugEnabled()) Tracer.debug( "getNextElement() startPos: " + startPosition + "  endPos: " + endPosition + " seg len: " + currentSegment.length() );

        if ( startPosition >= 0 && startPosition <= currentSegment.length() - 2
				&& endPosition > startPosition && endPosition <= currentSegment.length() - 1  ) {
            elem = currentSegment.substring( startPosition, endPosition );
        } else if (  startPosition <= currentSegment.length() - 1
				&& endPosition >= currentSegment.length() ) {
            elem = currentSegment.substring( startPosition );
        }
        else{
if(Tracer.isDebugEnabled()) Tracer.debug( "getNextElement() can not get element !!!");
        }

if(Tracer.isDebugEnabled()) Tracer.debug( "getNextElement() returning elem: |" + elem + "|");

        //TODO add handling escape and qualifier characters

        return elem;
    }

    /**
     * Returns the next segment text, or null when none remain, and always resets elementPosition
     * to 0. Tokens equal to delimiter 0 are treated as separators.
     */
    @Override
    public String getNextSegment() throws VelnonexException {

        boolean wasLooping = false;
        String token = "";


        if ((segmentTokenizer != null) && (segmentTokenizer.hasMoreTokens())) {

            this.currentSegment = "";

            if (this.getEscape().length() > 0) {

                // With delimiter ' and escape ?, the input "AB?'CD'EF" yields "AB'CD". The escape
                // is removed, the delimiter is restored, the delimiter token is skipped, and the
                // loop continues with "CD".
                while (( token = this.segmentTokenizer.nextToken() ).endsWith( this.getEscape() )) {
if(Tracer.isDebugEnabled()) Tracer.debug( "getNextSegment() token loop - " + token + "|");

                    // A doubled escape at the end is a literal escape, so the loop stops and the
                    // token is appended unchanged.
                    if ( token.endsWith( this.getEscape() + this.getEscape() ) ) {
						break;
					}

					this.currentSegment += token.substring( 0, token.lastIndexOf( this.getEscape() ) ) + this.getDelimiters().getDelimeter(0);
					token = this.segmentTokenizer.nextToken();
					wasLooping = true;
                }
            } else {
                token = this.segmentTokenizer.nextToken();
            }

if(Tracer.isDebugEnabled()) Tracer.debug( "getNextSegment() last token after loop  - |" + token + "| was looping - " + wasLooping);

            // If the segment starts with delimiters, they are skipped. If only delimiters are
            // left, the result is null.
            if ( wasLooping && token.equals( this.getDelimiters().getDelimeter(0))) {
                // the text ended with an escaped delimiter; this token is the segment terminator
            } else if ( token.equals( this.getDelimiters().getDelimeter(0))) {
                // skip consecutive delimiters; no token left means no segment
                do {
                    if ( ! this.segmentTokenizer.hasMoreTokens()) {
                        token = null;
                        break;
                    }
                    token = this.segmentTokenizer.nextToken();
                } while ( token.equals( this.getDelimiters().getDelimeter(0)));
                if ( token != null ) {
                    this.currentSegment += token;


                    if ( wasLooping && this.segmentTokenizer.hasMoreTokens()) {
						token = this.segmentTokenizer.nextToken();
					}
                } else {
                    this.currentSegment = null;
                }
            } else {
                this.currentSegment += token;
                if ( wasLooping && this.segmentTokenizer.hasMoreTokens()) {
					token = this.segmentTokenizer.nextToken();
				}
            }

            //suck the token from the global tokenizer
            if ( ! wasLooping && this.segmentTokenizer.hasMoreTokens()) {
				// Consumes the delimiter that follows a plain segment, so the next call starts at
				// the next segment's text.
				token = this.segmentTokenizer.nextToken();
			}

if(Tracer.isDebugEnabled()) Tracer.debug( "getNextSegment() next token before return  - |" + token + "|");

        } else {
            this.currentSegment = null;
        }

        this.elementPosition = 0;
if(Tracer.isDebugEnabled()) Tracer.debug( "getNextSegment() returning token - |" + currentSegment + "|");

        return currentSegment;
    }

    @Override
    public String getNextElementFromComposite() throws VelnonexException {

        return "";
    }

    /**
     * With window 0–3, "ABC123" gives "ABC". The call fails for an empty segment, for an unset
     * end, and for a segment shorter than the end.
     */
    @Override
    public String getFirstElement(String segment) throws VelnonexException {

        String element = "";

if(Tracer.isDebugEnabled()) Tracer.debug( "getFirstElement() current segment - " + segment);
if(Tracer.isDebugEnabled()) Tracer.debug( "getFirstElement() start pos - " + firstStartPosition + " ; end pos - " + firstEndPosition);

        if ( (segment == null) || (segment.length() == 0) ) {
            throw new VelnonexException("SegmentForParsingIsNotSpecified");
        }

        if ( firstEndPosition == 0 ) {
            throw new VelnonexException("FirstElementEndPositionNotSet");
        }

        if ( firstEndPosition > segment.length() ) {
            throw new VelnonexException("FirstElementEndPositionGreaterAsLength");
        }

        try{
            element = segment.substring(firstStartPosition, firstEndPosition);
        }catch(Exception ex){
            throw new VelnonexException("CannotFetchFirstElement" , ex);
        }

if(Tracer.isDebugEnabled()) Tracer.debug( "getFirstElement() returning token - |" + element + "|");

        return element;

    }


    @Override
    public String getFirstElement() throws VelnonexException {

        return getFirstElement( currentSegment );

    }

    /**
     * Negative values are rejected. Note that start >= end is checked only after both fields are
     * assigned, so when that exception is thrown the window has already changed.
     */
    public void setPositions( int start, int end ) throws VelnonexException {

        if ( start > -1 ) {
            startPosition = start;
        }
        else{
            throw new VelnonexException("ElementStartPositionCannotBe", String.valueOf(start));
        }

        if ( end > -1 ) {
            endPosition = end;
        }
        else{
            throw new VelnonexException( "ElementEndPositionCannotBe", String.valueOf(end));
        }

        if ( start >= end ){
            throw new VelnonexException( "InvalidElementPositionCombination", String.valueOf(start), String.valueOf(end));
        }

    }

    public int getStartPosition(){
        return startPosition;
    }

    public int getEndPosition(){
        return this.endPosition;
    }

    /**
     * Applies the same checks as setPositions(), but to the identifier window that
     * getFirstElement() uses.
     */
    public void setFirstElementPosition(int start, int end) throws VelnonexException {

        if ( start > -1 ) {
            firstStartPosition = start;
        }
        else{
            throw new VelnonexException("FirstElementStartPositionCannotBe", String.valueOf(start));
        }

        if ( end > -1 ) {
            firstEndPosition = end;
        }
        else{
            throw new VelnonexException("FirstElementEndPositionCannotBe", String.valueOf(end));
        }

        if ( start >= end ){
            throw new VelnonexException("InvalidElementPositionCombination", String.valueOf(start), String.valueOf(end));
        }
    }
}
