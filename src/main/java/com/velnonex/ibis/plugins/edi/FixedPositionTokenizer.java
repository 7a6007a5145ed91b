package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.sun.org.apache.xpath.internal.XPathAPI;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Node;

/**
 * Tokenizer for EDI-Files which have fixed size segments in a position-layout ! 
 */
public class FixedPositionTokenizer extends FixedFormatTokenizer {

    static IBISTracer Tracer = IBISTracer.getTracer(FixedFormatParser.class);

    private PositionSegmentTokenizer segmentTokenizer = null;

    private Set segmentSet = null;

    private int segmentLenght = -1;

    /**
     * A fixed segment length is only worked out when the rule declares exactly one segment ID.
     * With several IDs, segments are found by searching for the IDs, and -1 marks the length as
     * unknown.
     */
    public FixedPositionTokenizer(Rule rule) {
        this.setSegmentIDSSet(rule.getSegmentIDSSet());
        if (this.segmentSet != null && this.segmentSet.size() == 1) {
            this.segmentLenght = this.getSegmentLength(rule);
        } else {
            this.segmentLenght = -1;
        }
    }

    /**
     * @see com.velnonex.ibis.plugins.edi.Tokenizer#setEDIData(java.lang.String)
     */
    @Override
    public void setEDIData(String data) {
        if (segmentTokenizer != null) {
            segmentTokenizer = null;
        }

        // Each call starts afresh at the beginning of the new data with its own DebugInfo.
        debugInfo = new Tokenizer.DebugInfo();
        segmentTokenizer = new PositionSegmentTokenizer(data, segmentSet, segmentLenght, debugInfo);
    }

    /**
     * Sets the set of segment IDs (SG) used to split the data.
     * 
     * @param set
     */
    public void setSegmentIDSSet(Set set) {
        this.segmentSet = set;
    }

    /**
     * @see com.velnonex.ibis.plugins.edi.Tokenizer#getNextSegment()
     */
    @Override
    public String getNextSegment() throws VelnonexException {
        if (segmentTokenizer != null && segmentTokenizer.hasMoreTokens()) {
            this.currentSegment = segmentTokenizer.nextToken();
        } else {
            this.currentSegment = null;
        }
        // Element reading restarts at the beginning of the new segment; currentSegment is null
        // once the data is used up.
        this.elementPosition = 0;
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getNextSegment() returning segment - |" + this.currentSegment + "|");
        }
        return this.currentSegment;
    }

    @Override
    public int getCurrentSegmentPosition() {
        // Requires setEDIData to have been called first.
        return segmentTokenizer.getCurrentPosition();
    }

    /**
     * @return true if current data string contains more segments, or false
     *         otherwise
     * @see com.velnonex.ibis.plugins.edi.Tokenizer#hasMoreSegments()
     */
    @Override
    public boolean hasMoreSegments() {
        return this.segmentTokenizer.hasMoreTokens();
    }

    /**
     * args[0] is the data file, read as UTF-8, and args[1] the rule file; each segment is logged
     * with its start offset.
     */
    public static void main(String args[]) {
        try {
            FixedPositionTokenizer tokenizer = new FixedPositionTokenizer(new Rule(new File(args[1])));
            tokenizer.setEDIData(IBISFileHandler.readFileAsStringUTF8(new File(args[0]).getAbsolutePath()));

            while (tokenizer.hasMoreSegments()) {
                String segment = tokenizer.getNextSegment();
                Tracer.log("pos (" + tokenizer.getCurrentSegmentPosition() + ")  -|" + segment + "|");
            }

        } catch (Exception ex) {
            Tracer.error(ex);
        }
    }

    /**
     * Gets the length of each segment from the end position of the last
     * element of the first segment in the rule.
     * 
     * @param rule
     * @return the segment length, or -1 if it can not be determined
     */
    private int getSegmentLength(Rule rule) {
        Tracer.debug("getSegmentLength()");
        int lenght = -1;
        // posEnd is used directly as the length, which fits positions counted from 1: a last
        // element ending at 80 gives 80-character segments.
        String xpath = "Segment[1]/Element[last()]/@posEnd";
        try {
            Node nodeAttr = XPathAPI.selectSingleNode(rule.getRootElement(), xpath);

            if (nodeAttr != null) {
                String end = nodeAttr.getNodeValue();

                if (end != null) {
                    try {
                        int endInt = Integer.parseInt(end);

                        lenght = endInt;
                    } catch (Exception e) {
                        Tracer.error("Can not parse end of segment! [" + end + "]", e);
                    }
                } else {
                    Tracer.error("Can not get endPos attribute !");
                }
            } else {
                Tracer.error("Can not get endPos attribute - null !");
            }
        } catch (Exception e) {
            // Every failure is only logged and leaves -1, with which the single-ID case finds no
            // segments.
            Tracer.debug("Can not get posEnd: ", e);
        }

        Tracer.debug("getSegmentLength() return length -" + lenght);

        return lenght;
    }

    /**
     * Tokenizer for split Data in position segments in fixed length 
     */
    class PositionSegmentTokenizer {

        private String data;

        private Integer pos = null;

        private Integer posEnd = null;

        /**
         * Holds segment start offsets in ascending order. Each token runs from one start to the
         * next, and the last to the end of data. Text before the first start is never returned.
         */
        private TreeMap segmentPos = null;

        private Iterator posKeys = null;

        private int _segmentLength = -1;

        private Tokenizer.DebugInfo info = null;

        /**
         * Tokenizer for data where there are many tags on one line
         * without any delimiters!
         */
        public PositionSegmentTokenizer(String data, Set set, int sgLength) {
            this.data = data;
            this._segmentLength = sgLength;
            this.setSegmentPositions(data, set);
        }

        public PositionSegmentTokenizer(String data, Set set, int sgLength, Tokenizer.DebugInfo df) {
            this.data = data;
            this._segmentLength = sgLength;
            this.setSegmentPositions(data, set);
            this.info = df;
        }

        /**
         * Returns true if there are more Tokens in the String, otherwise false.
         */
        public boolean hasMoreTokens() {
            // pos is always a key object taken from segmentPos, so the identity comparison with
            // lastKey() matches. An Integer built elsewhere would not be identical to the key.
            if (this.pos == null && !this.segmentPos.isEmpty() || this.pos != null
                    && this.pos != (Integer) this.segmentPos.lastKey()) {
                return true;
            }

            return false;
        }

        /**
         * Returns the next Segment in the String.
         * 
         * This method returns the segments from the given SG - IDs
         */
        public String nextToken() {
            String token = null;

            // Must only be called while hasMoreTokens() is true; with no starts found,
            // posKeys.next() throws NoSuchElementException. On the first call pos takes the first
            // start and posEnd the second; later calls shift posEnd into pos.
            if (this.pos == null) {
                this.pos = (Integer) this.posKeys.next();
            }

            if (this.pos != null) {
                if (this.posEnd != null) {
                    this.pos = this.posEnd;
                }

                if (this.posKeys.hasNext()) {
                    this.posEnd = (Integer) this.posKeys.next();
                } else {
                    // After the last start, posEnd is null and the token runs to the end of data.
                    this.posEnd = null;
                }
            }

            if (null != this.pos && null != this.posEnd) {
                token = this.data.substring(this.pos.intValue(), this.posEnd.intValue());
            } else if (null != this.pos) {
                token = this.data.substring(this.pos.intValue());
            }

            if (null != this.info && null != token) {
                this.info.setPosition(this.pos);
                this.info.setToken(token);
            }

            return token;
        }

        public int getCurrentPosition() {
            // 0 before the first token.
            if (this.pos == null) {
                return 0;
            }

            return this.pos.intValue();
        }

        /**
         * Checks for position of segments in data
         * 
         * @param data
         * @param segmentSet
         */
        private void setSegmentPositions(String data, Set segmentSet) {
            this.segmentPos = new TreeMap();
            int sgPos = 0;
            int lastPos = 0;

            if (segmentSet.size() > 1) {// normal IDs

                Iterator it = segmentSet.iterator();

                while (it.hasNext()) {
                    String sg = (String) it.next();
                    lastPos = 0;

                    // Every occurrence of each ID becomes a start, including occurrences inside
                    // values. The search resumes after each match, so matches of one ID do not
                    // overlap, and two IDs found at the same offset share one key.
                    while ((sgPos = data.indexOf(sg, lastPos)) > -1) {
                        this.segmentPos.put(new Integer(sgPos), sg);
                        lastPos = sgPos + sg.length();
                    }

                }
            } else if (segmentSet.size() == 1) {
                /*
                 * In this case there is no ID - put a fix length in as "ID" and
                 * save the position in data in a local member. It can be used
                 * for get the current parsed segment in data from this
                 * Tokenizer by getCurrentPosition() method !
                 */
                FixedPositionTokenizer.Tracer.debug("Rule file has only one segment declaration !");

                String sg = (String) segmentSet.iterator().next();

                // The data is cut every _segmentLength characters from offset 0, without looking
                // for the ID: 200 characters with length 80 give starts 0, 80 and 160, the last
                // segment holding 40. An unknown length (-1) yields no starts.
                if (this._segmentLength > -1) {
                    lastPos = 0;
                    while (lastPos < data.length()) {
                        this.segmentPos.put(new Integer(lastPos), sg);
                        lastPos += this._segmentLength;
                    }
                }

            } else {
                // With no starts recorded, hasMoreTokens() is false from the outset.
                FixedPositionTokenizer.Tracer.error("Rule file has no segment declaration !!!");
            }

            this.posKeys = this.segmentPos.keySet().iterator();
        }

    }

}
