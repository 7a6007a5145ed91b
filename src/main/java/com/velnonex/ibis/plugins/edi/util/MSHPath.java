/*
 * Resolves a slash-separated MSH header path such as MSH/MSH07/MSH071 against the HL7 enveloper
 * document. For each level it reaches, it records the matched ID and that node's 1-based position
 * among its siblings. The constructor checks the string and then runs parse, which looks for the
 * second path part among the enveloper's Segment children. From a matching CompositeElement it
 * descends through parseCompositeElements, and from there into SubElement children through
 * parseSubElements. Each matched node is appended to a shared MSHXPath, so the short and long
 * XPaths grow in the same order as this walk, and any unmatched or missing part ends construction
 * with a VelnonexException.
 */
package com.velnonex.ibis.plugins.edi.util;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Simple class, which contains the path / ID of an element inside the MSH segment
 *
 * <p>
 * This class contains the path / ID of an element inside the MSH segment.
 * The path can be for example MSH/MSH06 or MSH/MSH07/MSH071.
 * </p>
 *
 */
public class MSHPath {

    /**
     * Used both for the containment check in the constructor and for the split in parse.
     */
    private static final String PATH_SEPARATOR = "/";
    /**
     * Filled only during construction and read afterwards by the two XPath getters.
     */
    private final MSHXPath mshXPath = new MSHXPath();

    private final String path;

    /**
     * IDs and positions stay null and -1 for levels the path does not reach. A constructed object
     * always has elementID and a positive elementPosition, because parse either matches the
     * element or throws.
     */
    private String elementID = null;
    private String compositeID = null;
    private String subElementID = null;

    private int elementPosition = -1;
    private int compositePosition = -1;
    private int subElementPosition = -1;

    /**
     * The path must be non-empty and contain "/". Otherwise, or if any part cannot be found in the
     * enveloper segment, an VelnonexException is thrown.
     */
    public MSHPath(final String path) throws VelnonexException {

        // Assigned before the checks so that the error messages, which embed path, can show the
        // rejected value.
        this.path = path;

        if (!StringUtil.isSet(path)) {
            throw new VelnonexException("MSH Header Path is not set");
        }
        // A set path without a separator, such as "MSH06", is rejected here before any document
        // lookup.
        if (!path.contains(PATH_SEPARATOR)) {
            final String errorMessage = getInvalidMSHHeaderPathErrorMessage();
            throw new VelnonexException(errorMessage);
        }
        parse();
    }

    private void parse() throws VelnonexException {
        final String[] pathParts = path.split(PATH_SEPARATOR);
        // String.split drops trailing empty strings, so "MSH/" yields one part and fails here,
        // while "/MSH06" yields two parts and goes on with "MSH06".
        if (pathParts.length < 2) {
            final String errorMessage = getInvalidMSHHeaderPathErrorMessage();
            throw new VelnonexException(errorMessage);
        }
        // The first part is never compared with anything; the second part names the element within
        // the segment.
        this.elementID = pathParts[1];

        final Element enveloperSegment = getHL7EnveloperDocument().getRootElement().element("Segment");
        // The segment itself starts both XPaths, so a found element always yields at least two
        // steps.
        mshXPath.appendElement(enveloperSegment, "/S_");
        final List<Element> segmentElements = enveloperSegment.elements();
        // Positions count every child of the segment, whatever its element name; a match at index
        // 5 gives position 6.
        for (int i = 0; i < segmentElements.size(); i++) {
            final Element segmentElement = segmentElements.get(i);
            if (segmentElement.attributeValue("id", "").equals(this.elementID)) {
                this.elementPosition = i + 1;
                // A child named neither Element nor CompositeElement still sets the position and
                // returns, but adds no XPath step.
                if (segmentElement.getName().equals("Element")) {
                    mshXPath.appendElement(segmentElement, "/D_");
                } else if (segmentElement.getName().equals("CompositeElement")) {
                    // A composite requires the path to name one of its children, so MSH/MSH07
                    // fails here when MSH07 is a CompositeElement.
                    if (pathParts.length < 3) {
                        final String errorMessage =
                                getInvalidMSHHeaderPathErrorMessage("first part is composite, but composite ID is not given!");
                        throw new VelnonexException(errorMessage);
                    }
                    parseCompositeElements(pathParts, segmentElement);
                }
                // The first child with a matching id wins, and later children with the same id are
                // not examined.
                return;
            }
        }
        final String errorMessage = (getInvalidMSHHeaderPathErrorMessage(" element with ID " + this.elementID
                + " not found in MSH segment!"));
        throw new VelnonexException(errorMessage);
    }

    private void parseCompositeElements(final String[] pathParts, final Element segmentElement) throws VelnonexException {
        this.compositeID = pathParts[2];
        // The composite is appended with a C_ prefix before its child. For MSH/MSH07/MSH071 the
        // short XPath becomes /S_ plus the segment id, then /C_MSH07/D_MSH071, and the long XPath
        // is the three xmlTag values, each preceded by a slash.
        mshXPath.appendElement(segmentElement, "/C_");
        final List<Element> compositeElements = segmentElement.elements();
        for (int i = 0; i < compositeElements.size(); i++) {
            final Element compositeElement = compositeElements.get(i);
            if (compositeElement.attributeValue("id", "").equals(this.compositeID)) {
                this.compositePosition = i + 1;
                mshXPath.appendElement(compositeElement, "/D_");
                // Only children named SubElement are collected here, so subElementPosition is
                // 1-based within that filtered list.
                final List<Element> subElements = compositeElement.elements("SubElement");
                if (subElements != null && subElements.size() > 0) {
                    // Sub elements make a fourth path part mandatory; a composite child without
                    // them ends the walk at this level and leaves the sub element fields unset.
                    if (pathParts.length < 4) {
                        final String errorMessage =
                                getInvalidMSHHeaderPathErrorMessage(" composite element in path contains sub elements, but sub element ID is not given!");
                        throw new VelnonexException(errorMessage);
                    }
                    parseSubElements(pathParts, subElements);
                }
                return;
            }
        }
        final String errorMessage = (getInvalidMSHHeaderPathErrorMessage(" element with ID " + this.compositeID
                + " not found in MSH composite " + this.elementID + "!"));
        throw new VelnonexException(errorMessage);
    }

    private void parseSubElements(final String[] pathParts, final List<Element> subElements) throws VelnonexException {
        this.subElementID = pathParts[3];
        for (int i = 0; i < subElements.size(); i++) {
            final Element subElement = subElements.get(i);
            if (subElement.attributeValue("id", "").equals(this.subElementID)) {
                this.subElementPosition = i + 1;
                // Sub elements use the B_ prefix in the short XPath, while the long XPath again
                // takes the xmlTag attribute.
                mshXPath.appendElement(subElement, "/B_");
                return;
            }
        }
        final String errorMessage = (getInvalidMSHHeaderPathErrorMessage(" subElement with ID " + this.subElementID
                + " not found in MSH element " + this.compositeID + "!"));
        throw new VelnonexException(errorMessage);
    }

    private String getInvalidMSHHeaderPathErrorMessage() {
        return getInvalidMSHHeaderPathErrorMessage("");
    }

    /**
     * A space is inserted unless the detail already starts with one, so both " element with ID
     * ..." and "first part is composite..." read as "Invalid MSH Header path: <path> <detail>".
     */
    private String getInvalidMSHHeaderPathErrorMessage(final String additionalErrorMessage) {
        final StringBuilder builder = new StringBuilder("Invalid MSH Header path: ");
        builder.append(path);
        if (StringUtils.isNotEmpty(additionalErrorMessage)) {
            if (!additionalErrorMessage.startsWith(" ")) {
                builder.append(" ");
            }
            builder.append(additionalErrorMessage);
        }
        return builder.toString();
    }

    public int getElementPosition() {
        return elementPosition;
    }

    public int getCompositePosition() {
        return compositePosition;
    }

    public int getSubElementPosition() {
        return subElementPosition;
    }

    public String getElementID() {
        return elementID;
    }

    public String getCompositeID() {
        return compositeID;
    }

    public String getSubElementID() {
        return subElementID;
    }

    public String getXpathForShortXmlTag() {
        return mshXPath.getShortXPath();
    }

    public String getXpathForLongXmlTag() {
        return mshXPath.getLongXPath();
    }

    /**
     * Called once per construction, from parse, to obtain the document whose Segment element is
     * searched.
     */
    Document getHL7EnveloperDocument() throws VelnonexException {
        return XmlUtil.getDocument(HL7Util.getHL7Enveloper());
    }

    /**
     * Builds two parallel XPaths: the short one from each node's id attribute behind a level
     * prefix, the long one from each node's xmlTag attribute. A missing attribute contributes an
     * empty string.
     */
    private static class MSHXPath {

        private final StringBuilder shortXPath = new StringBuilder();
        private final StringBuilder longXPath = new StringBuilder();

        /**
         * Appends to both builders in one call, so their steps always correspond one to one.
         */
        public void appendElement(final Element element,
                                  final String prefix) {
            appendShortXPath(element, prefix);
            appendLongXPath(element);
        }

        private void appendLongXPath(final Element element) {
            this.longXPath.append("/");
            this.longXPath.append(element.attributeValue("xmlTag", ""));
        }

        private void appendShortXPath(final Element element,
                                      final String prefix) {
            this.shortXPath.append(prefix);
            this.shortXPath.append(element.attributeValue("id", ""));
        }

        public String getShortXPath() {
            return shortXPath.toString();
        }

        public String getLongXPath() {
            return longXPath.toString();
        }

    }

}
