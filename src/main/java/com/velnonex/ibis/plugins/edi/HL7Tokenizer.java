/*
 * Extends the EDIFACT tokenizer with cursors for repetitions, split on delimiter 6, and
 * subelements, split on delimiter 5, and overrides component splitting to use delimiter 2. Each
 * level keeps a string and a position. A setter, hasRepeatedElements or
 * getNextElementFromComposite loads the string and resets the position to 0. getNext… returns the
 * text up to the next delimiter and moves past it, and hasMore… compares the position with the
 * length. A delimiter preceded by the escape string is treated as text by joining the pieces
 * around it.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;

public class HL7Tokenizer extends EDIFactTokenizer {

    /**
     * Subelement cursor: the string being split and, below, the index of the next piece to return.
     */
    protected String currentSubElement = null;

    protected int subElementPosition = 0;

    /**
     * Repetition cursor, used the same way as the subelement pair above.
     */
    protected String currentRepElement = null;

    protected int repElementPosition = 0;

    public HL7Tokenizer() {
    }

    public HL7Tokenizer(String data, Delimiters delim) {
        super(data, delim);
    }

    /**
     * @return true if at least one element presents, and false in the other case
     */
    @Override
    public boolean hasMoreElements() {
        // True while a segment is loaded and the element position is still inside it.
        return (getCurrentSegment() != null) && (getCurrentSegment().length() > getElementPosition())
                && (getCurrentSegment().length() >= getElementPosition() + 1);
    }

    public boolean hasMoreSubelements() {
        // Has no trailing-empty case: with a stored string a, delimiter, the position after a is
        // 2, equal to the length, so no empty last piece is offered.
        return ((currentSubElement != null) && (currentSubElement.length() > subElementPosition));
    }

    public boolean hasSubelements() throws VelnonexException {
        return hasSubelements(currentSubElement);
    }

    /**
     * Returns true at the first delimiter-5 occurrence that is not directly preceded by the escape
     * string; a delimiter at index 0 counts as unescaped. A null value gives false. Unlike
     * hasRepeatedElements, it loads no cursor.
     */
    public boolean hasSubelements(String element) throws VelnonexException {
        boolean has = false;
        // searching for the defined delimiter of subelements
        int pos = 0;
        if (element != null) {
            try {
                while ((pos = element.indexOf(delimiters.getDelimeter(5), pos)) > -1) {
                    // check for the presence of escape sequence which intended
                    // for preventing delimiter
                    // processing
                    if ((pos <= 0) || !element.substring(pos - getEscape().length(), pos).equals(getEscape())) {
                        has = true;
                        break;
                    }
                    // slide delimiter position to the next element
                    pos += 1;
                }
            } catch (Exception ex) {
                Tracer.error(ex);
            }
        }
        return has;
    }

    /**
     * Resets the composite cursor that getNextElementFromComposite reads.
     */
    public void setComposite(String element) {
        this.currentC_Element = element;
        this.c_elementPosition = 0;
    }

    public void setRepeatedElement(String element) {
        this.currentRepElement = element;
        this.repElementPosition = 0;
    }

    public boolean hasMoreRepeatedElements() {
        return ((currentRepElement != null) && (currentRepElement.length() > repElementPosition));
    }

    public boolean hasRepeatedElements() throws VelnonexException {
        return hasRepeatedElements(currentRepElement);
    }

    /**
     * Same scan as hasSubelements, but for delimiter 6. On a hit it also loads the string into the
     * repetition cursor and resets the position, as setRepeatedElement does.
     */
    public boolean hasRepeatedElements(String element) throws VelnonexException {
        boolean has = false;
        // searching for the defined delimiter of repeated elements
        int pos = 0;
        if (element != null) {
            try {
                while ((pos = element.indexOf(delimiters.getDelimeter(6), pos)) > -1) {
                    // check for the presence of escape sequence which intended
                    // for preventing delimiter processing
                    if ((pos <= 0) || !element.substring(pos - getEscape().length(), pos).equals(getEscape())) {
                        has = true;
                        this.currentRepElement = element;
                        this.repElementPosition = 0;
                        break;
                    }
                    // slide delimiter position to the next element
                    pos += 1;
                }
            } catch (Exception ex) {
                Tracer.error(ex);
            }
        }
        return has;
    }

    /**
     * Example: for a stored a b, delimiter, c d, the first call returns ab and moves the position
     * from 0 to 3. The second returns cd and moves it to 6, after which hasMoreRepeatedElements is
     * false.
     */
    public String getNextRepeated() throws VelnonexException {
        String element = "";
        int next = 0;
        if (currentRepElement != null) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("getNextRepeated() element group - |" + currentRepElement
                        + "|;  element position to fetch - " + repElementPosition);
            }
            try {
                next = currentRepElement.indexOf(delimiters.getDelimeter(6), repElementPosition);
                if (next > -1) {
                    element = currentRepElement.substring(repElementPosition, next);
                } else {
                    element = currentRepElement.substring(repElementPosition);
                }
                // The +1 steps over a one-character delimiter, or past the end when no delimiter
                // followed.
                repElementPosition = repElementPosition + element.length() + 1;
                // A piece ending in escapes means the following delimiter was escaped, unless the
                // run of trailing escapes is exactly two. The last escape is dropped, the
                // delimiter restored and the next piece appended, recursively: with escape E, the
                // stored text aE, delimiter, b comes back as a, delimiter, b in one call.
                if (getEscape().length() > 0) {
                    while ((element.endsWith(getEscape()))
                            && ((!element.endsWith(getEscape() + getEscape()))
                            || (element.endsWith(getEscape() + getEscape() + getEscape())))) {
                        element = element.substring(0, element.lastIndexOf(getEscape()))
                                + getDelimiters().getDelimeter(6) + getNextRepeated();
                    }
                }
            } catch (Exception ex) {
                Tracer.error(ex);
            }
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getNextRepeated() returning token - |" + element + "|");
        }
        return element;
    }

    /**
     * Same algorithm as getNextRepeated, applied to the subelement cursor and delimiter 5.
     */
    public String getNextSubelement() throws VelnonexException {
        String element = "";
        int next = 0;
        if (currentSubElement != null) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("getNextSubelement() current element  - |" + currentSubElement
                        + "|; subelemet position to fetch - " + subElementPosition);
            }
            try {
                next = currentSubElement.indexOf(delimiters.getDelimeter(5), subElementPosition);
                if (next > -1) {
                    element = currentSubElement.substring(subElementPosition, next);
                } else {
                    element = currentSubElement.substring(subElementPosition);
                }
                subElementPosition = subElementPosition + element.length() + 1;

                if (getEscape().length() > 0) {
                    while ((element.endsWith(getEscape()))
                            && ((!element.endsWith(getEscape() + getEscape()))
                            || (element.endsWith(getEscape() + getEscape() + getEscape())))) {
                        element = element.substring(0, element.lastIndexOf(getEscape()))
                                + getDelimiters().getDelimeter(5) + getNextSubelement();
                    }
                }
            } catch (Exception ex) {
                Tracer.error(ex);
            }
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getNextSubelement() returning token - |" + element + "|");
        }
        return element;
    }

    /**
     * Same algorithm as getNextRepeated, applied to the composite cursor and delimiter 2.
     */
    @Override
    public String getNextElementFromComposite() throws VelnonexException {
        String element = "";
        int next = 0;
        if (currentC_Element != null) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("getNextElementFromComposite() current CE - |" + currentC_Element
                        + "|; elemet position to fetch - " + c_elementPosition);
            }
            try {
                next = currentC_Element.indexOf(delimiters.getDelimeter(2), c_elementPosition);
                if (next > -1) {
                    element = currentC_Element.substring(c_elementPosition, next);
                } else {
                    element = currentC_Element.substring(c_elementPosition);
                }
                c_elementPosition = c_elementPosition + element.length() + 1;

                if (getEscape().length() > 0) {
                    while ((element.endsWith(getEscape()))
                            && ((!element.endsWith(getEscape() + getEscape()))
                            || (element.endsWith(getEscape() + getEscape() + getEscape())))) {
                        element = element.substring(0, element.lastIndexOf(getEscape()))
                                + getDelimiters().getDelimeter(2) + getNextElementFromComposite();
                    }
                }
            } catch (Exception ex) {
                Tracer.error(ex);
            }
        }
        // check for the subelements
        if (hasSubelements(element)) {
            subElementPosition = 0;
            currentSubElement = element;
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getNextElementFromComposite() returning token - |" + element + "|");
        }
        return element;
    }

    /**
     * Debug driver: reads the file named by the first argument as UTF-8, then logs its segments,
     * elements and composite components through the tracer.
     */
    public static void main(String[] args) {
        try {
            Delimiters dl = new HL7Delimiters();
            new IBISFileHandler();
            String data = IBISFileHandler.readFileAsStringUTF8(new File(args[0]).getAbsolutePath());
            HL7Tokenizer tok = new HL7Tokenizer(data, dl);
            while (tok.hasMoreSegments()) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug(tok.getNextSegment());
                }
                while (tok.hasMoreElements()) {
                    Tracer.debug(" ---|" + tok.getNextElement() + "|-----");
                    if (tok.isElementComposite()) {
                        while (tok.hasMoreElementsInComposite()) {
                            Tracer.debug(" ------|" + tok.getNextElementFromComposite() + "|-----");
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Tracer.error(ex);
        }

    }

}
