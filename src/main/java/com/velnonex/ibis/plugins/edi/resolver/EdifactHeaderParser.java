/*
 * Pulls header values out of an EDIFACT fragment once, in the constructor, and keeps them in final
 * fields for the getters. The UNH segment is cut out by segment delimiter, its S009 composite is
 * taken with the element delimiter, and single S009 elements are split out of it with the
 * composite delimiter. BGM element 1004 is read separately from the first BGM after the UNH. A
 * missing UNH segment or BGM segment yields empty strings instead of an exception.
 */
package com.velnonex.ibis.plugins.edi.resolver;

import com.velnonex.ibis.plugins.edi.Delimiters;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * The {@link EdifactHeaderParser} extracts various pieces of header information
 * from EDIFACT.
 */
public class EdifactHeaderParser {

    private final String elementS009E0057; // Association assigned code.
    private final String segmentS009; // UNH subelements.
    private final String bgmElement1004; // BGM element 1004 required for EDIGAS message name detection.
    private final String elementS009E0051;
    private final String elementS009E0065;

    /**
     * The UNH check runs first, so a fragment without UNH throws before any field is set; a null
     * fragment throws NullPointerException there.
     */
    public EdifactHeaderParser(final String edifactHeaderFragment, final Delimiters delimiters) throws VelnonexException{
        ensureValidHeaderFragment(edifactHeaderFragment);

        this.segmentS009 = extractSegmentS009(edifactHeaderFragment, delimiters);
        this.elementS009E0057 = extractElementC0057(edifactHeaderFragment, delimiters);
        this.elementS009E0051 = extractElementM0051(edifactHeaderFragment, delimiters);
        this.elementS009E0065 = extractElementM0065(edifactHeaderFragment, delimiters);
        this.bgmElement1004 = extractBGMElement1004(edifactHeaderFragment, delimiters);
    }

    private void ensureValidHeaderFragment(final String edifactHeaderFragment) throws VelnonexException {
        // Matches UNH anywhere in the text and needs no delimiter before it, unlike
        // extractUNHSegment.
        if(!edifactHeaderFragment.contains("UNH")) {
            throw new VelnonexException("Missing UNH segment identifier.");
        }
    }

    private String extractSegmentS009(final String edifactHeaderFragment, final Delimiters delimiters)
            throws VelnonexException {
        String unhSegment = extractUNHSegment(edifactHeaderFragment, delimiters);

        if (unhSegment.isBlank()) {
            return "";
        }

        String elementDelimiter = delimiters.getDelimeter(1);
        // S009 is position 3 of the UNH segment split on the element delimiter.
        return Resolver.getValue(unhSegment, 3, elementDelimiter);
    }

    private String extractElementM0065(final String edifactHeaderFragment, final Delimiters delimiters) throws VelnonexException{
        // Positions 1, 4 and 5 of S009 hold elements 0065, 0051 and 0057.
        return extractElementAtPositionFromSegment009(edifactHeaderFragment, 1, delimiters);
    }

    private String extractElementM0051(final String edifactHeaderFragment, final Delimiters delimiters) throws VelnonexException{
        return extractElementAtPositionFromSegment009(edifactHeaderFragment, 4, delimiters);
    }

    private String extractElementC0057(final String edifactHeaderFragment, final Delimiters delimiters) throws VelnonexException {
        return extractElementAtPositionFromSegment009(edifactHeaderFragment, 5, delimiters);
    }

    private String extractElementAtPositionFromSegment009(final String edifactHeaderFragment,
                                                          final int position, final Delimiters delimiters)
            throws VelnonexException {
        // S009 is extracted again for each of the three element fields, and a blank S009 gives an
        // empty string.
        String s009Segment = extractSegmentS009(edifactHeaderFragment, delimiters);

        if (s009Segment.isBlank()) {
            return "";
        }

        String elementDelimiter = delimiters.getDelimeter(2);
        return Resolver.getValue(s009Segment, position, elementDelimiter);
    }

    private String extractBGMElement1004(final String edifactHeaderFragment, final Delimiters delimiters)
            throws VelnonexException {
        String elementDelimiter = delimiters.getDelimeter(1);
        String segmentDelimiter = delimiters.getDelimeter(0);

        // The search starts at the first UNH, which the constructor has already checked exists, so
        // a BGM before it is ignored.
        int unhIndex = edifactHeaderFragment.indexOf("UNH");
        int bgmIndex = edifactHeaderFragment.indexOf(segmentDelimiter + "BGM" + elementDelimiter, unhIndex);

        if (bgmIndex == -1) {
            return "";
        }

        // Position 3 of the BGM text split on the element delimiter; a trailing segment delimiter
        // is cut off, so with ' as delimiter nomint' becomes nomint.
        String value = Resolver.getValue(edifactHeaderFragment.substring(bgmIndex), 3, elementDelimiter);

        if (value.endsWith(segmentDelimiter)) {
            return value.substring(0, value.length() - segmentDelimiter.length());
        }

        return value;
    }

    private String extractUNHSegment(final String edifactHeaderFragment, final Delimiters delimiters) throws VelnonexException {
        String segmentDelimiter = delimiters.getDelimeter(0);

        // The segment delimiter must come before UNH, so a UNH at the very start of the fragment
        // is not found here and S009 ends up empty.
        int unhIndex = edifactHeaderFragment.indexOf(segmentDelimiter + "UNH");
        if (unhIndex == -1) {
            return "";
        }

        return Resolver.getValueBetween(edifactHeaderFragment, unhIndex, segmentDelimiter, 1);
    }

    /**
     * Returns the composite Element based on the element S009. In case S009 was
     * not found the empty string is returned instead.
     */
    public String getSegmentS009() {
        return segmentS009;
    }

    public String getBGMElementE1004() {
        return bgmElement1004;
    }

    public String getElementE0051() {
        return elementS009E0051;
    }

    public String getElementE0057() {
        return elementS009E0057;
    }

    public String getElementE0065() {
        return elementS009E0065;
    }
}
