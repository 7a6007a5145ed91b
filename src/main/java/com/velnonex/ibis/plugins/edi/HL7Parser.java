/*
 * Turns the fields of one HL7 segment into dom4j elements by walking the rule's DOM element
 * definitions in step with the HL7Tokenizer cursors. parseElements works at field level: it splits
 * each field into repetitions and, where the rule node is a CompositeElement, into components.
 * parseSubelements works one level lower, for a value whose rule is followed by SubElement nodes.
 * Output names come from createElementName with prefix C_ for composites, D_ for data elements and
 * B_ for subelements, and the inherited _segmentName field is reused as scratch for every name.
 * Problems are built or caught locally and handed to proccesError or proccesErrorCreateElement,
 * and parsing then goes on.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Element;
import org.w3c.dom.Node;

/**
 * The tokenizer must be an HL7Tokenizer, because both parsing methods cast getTokenizer() to it;
 * any other tokenizer fails with a ClassCastException as soon as a non-empty field is reached.
 */
public class HL7Parser extends EDIParser {

    /**
     * instance of the IBISTracer
     * 
     */
    private static final IBISTracer TRACER = IBISTracer.getTracer(HL7Parser.class);

    /**
     * All three constructors only delegate to EDIParser.
     */
    public HL7Parser(Delimiters delim, Tokenizer tokenizer) {
        super(delim, tokenizer);
    }

    public HL7Parser(String data, Rule rule, Delimiters delim, Tokenizer tokenizer) {
        super(data, rule, delim, tokenizer);
    }

    public HL7Parser(String dataPath, String rulePath, Delimiters delim, Tokenizer tokenizer) throws VelnonexException {
        super(dataPath, rulePath, delim, tokenizer);
    }

    /**
     * parsing data segment
     * @param token current token
     * @param elementFragment current fragment
     * @throws VelnonexException any exception which can be thrown in parsing
     */
    @Override
    protected void parseElements(String token, Element elementFragment) throws VelnonexException {
        Element parsedElm = null;
        Element ceFragment = null;
        // Takes the first element definition after the rule's current node. The current node must
        // already be this segment's definition, because the loop condition and the error messages
        // both treat it as the segment.
        Node element = getRule().getNextElementNode(getRule().getCurrentNode());
        Node saveRepeated = null;
        String dataElement = null;
        boolean errorExist = false;
        // Tracks whether the rule node being filled is a CompositeElement; it is recomputed every
        // time element moves to another rule node.
        boolean composite = element.getNodeName().equals("CompositeElement");
        // Set when a composite rule received a value without components; element is then left on
        // the composite's first child, so the shift after the repetitions must start from its
        // parent.
        boolean wasCompositeFromOneElement = false;
        // For MSH the first value is delimiter 1 itself, not a token read from the data, so the
        // first field rule receives the field separator as its value, matching HL7 where the
        // separator is MSH-1.
        if (token.startsWith("MSH")) {
            dataElement = getDelimeters().getDelimeter(1);
        } else {
            dataElement = getTokenizer().getNextElement();
        }
        // Each pass pairs one field from the tokenizer with one field rule, and ends once the rule
        // node is no longer inside the current segment.
        do {
            // An empty value for a mandatory field creates an error element, then both the data
            // cursor and the rule cursor advance.
            if (getRule().isMandatory(element) && dataElement.equals("")) {
                errorExist = true;
                VelnonexException iex = new VelnonexException("MissingMandatoryElementInSegment",
                        getRule().getAttribute((org.w3c.dom.Element) element, "id"), getRule().getAttribute(
                                (org.w3c.dom.Element) getRule().getCurrentNode(), "id"));
                proccesErrorCreateElement(element, iex, null, null, "" + getTokenizer().getCurrentElementPosition());
                dataElement = getTokenizer().getNextElement();
                element = getRule().getNextSiblingElement(element);
                // The sibling can be null at the end of the segment, hence the null guard before
                // reading its name.
                composite = element != null && element.getNodeName().equals("CompositeElement");
            } else {
                // An empty optional field produces no output and goes straight to the shift below,
                // so its rule is still consumed.
                if (!dataElement.equals("")) {
                    if (TRACER.isDebugEnabled()) {
                        TRACER.debug("parseElements() current data Element - " + dataElement);
                    }
                    ((HL7Tokenizer) getTokenizer()).setRepeatedElement(dataElement);
                    // Every repetition is matched against the same field rule, and the composite
                    // branch moves element onto its children, so element is reset from here on
                    // each pass.
                    saveRepeated = element;
                    do {
                        dataElement = ((HL7Tokenizer) getTokenizer()).getNextRepeated();
                        // cycle will be continue if repeated was encountered
                        element = saveRepeated;
                        if (TRACER.isDebugEnabled()) {
                            TRACER.debug("parseElements() current repeated data Element - " + dataElement);
                            TRACER.debug("parseElements() rule ID - "
                                    + getRule().getAttribute((org.w3c.dom.Element) element, "id"));
                        }
                        //for composite parsing
                        if (composite) {
                            // temp keeps the composite rule so its children can be recognised by
                            // parentNode == temp, and element is put back on it after the
                            // components.
                            Node temp = element;
                            ((HL7Tokenizer) getTokenizer()).setComposite(dataElement);
                            _segmentName = createElementName(element, getXMLTagAttribute(), "C_");
                            ceFragment = getWriter().createElement(_segmentName);
                            //shifting after composite element node
                            element = getRule().getNextElementNode(element);
                            // A value with components is matched component by component against
                            // the composite's children. Otherwise, in the else branch, the whole
                            // value goes to the first child only.
                            if (getTokenizer().isElementComposite(dataElement)) {
                                dataElement = getTokenizer().getNextElementFromComposite();
                                // Pairs each component with the next child rule; the loop ends
                                // when a rule outside this composite is reached or one of the
                                // breaks fires.
                                do {
                                    if (getRule().isMandatory(element) && dataElement.equals("")) {
                                        errorExist = true;
                                        VelnonexException iex = new VelnonexException(
                                                "MissingMandatoryElementInCompositeElementInSegment", getRule()
                                                        .getAttribute((org.w3c.dom.Element) element, "id"), getRule()
                                                        .getAttribute((org.w3c.dom.Element) temp, "id"), getRule()
                                                        .getAttribute((org.w3c.dom.Element) getRule().getCurrentNode(),
                                                                "id"), getTokenizer().getDebug().getInfo());
                                        proccesErrorCreateElement(element, iex, null, null, ""
                                                + getTokenizer().getCurrentElementPosition());
                                        // With no components left there is nothing further to pair
                                        // with, so the composite ends after reporting the empty
                                        // mandatory one.
                                        if (!getTokenizer().hasMoreElementsInComposite()) {
                                            break;
                                        }
                                        dataElement = getTokenizer().getNextElementFromComposite();
                                        element = getRule().getNextSiblingElement(element);
                                        if (element == null) {
                                            break;
                                        }
                                    } else {
                                        if (!dataElement.equals("")) {
                                            _segmentName = createElementName(element, getXMLTagAttribute(), "D_");
                                            parsedElm = getWriter().createElement(_segmentName);
                                            // The value becomes plain text only if it has no
                                            // unescaped subelement delimiter and the rule has no
                                            // SubElement node after it; otherwise parseSubelements
                                            // splits it under parsedElm.
                                            if (!((HL7Tokenizer) getTokenizer()).hasSubelements(dataElement)
                                                    && !(nextElementIsSubElement(element))) {
                                                if (element instanceof org.w3c.dom.Element) {
                                                    try {
                                                        validateElement((org.w3c.dom.Element) element, dataElement);
                                                    } catch (VelnonexException e) {
                                                        errorExist = true;
                                                        proccesError(parsedElm, element, e, null, null, ""
                                                                + getTokenizer().getCurrentElementPosition());
                                                    }
                                                }
                                                parsedElm.setText(dataElement);
                                            } else {
                                                parseSubelements(element, dataElement, parsedElm);
                                            }
                                            // appendToFragment returns the fragment to keep using,
                                            // so the result is reassigned each time.
                                            ceFragment = getWriter().appendToFragment(ceFragment, parsedElm);
                                        }
                                        element = getRule().getNextSiblingElement(element);
                                        // Past the composite's last child rule. Example: with two
                                        // child rules and four components, the third and fourth
                                        // are joined with delimiter 2 into one UnexpectedElement,
                                        // and the error is reported at the third component's
                                        // position.
                                        if (element == null) {
                                            // shouldn't be left elements after last sibling if present occur exception and break
                                            if (getTokenizer().hasMoreElementsInComposite()) {
                                                errorExist = true;
                                                String data = getTokenizer().getNextElementFromComposite();
                                                VelnonexException iex = new VelnonexException(
                                                        "TooManyDataElementInCompositeElementInCurrentSegment", getRule()
                                                                .getAttribute((org.w3c.dom.Element) temp, "id"), getRule()
                                                                .getAttribute((org.w3c.dom.Element) getRule()
                                                                        .getCurrentNode(), "id"), data, getTokenizer()
                                                                .getDebug().getInfo());
                                                parsedElm = getWriter().createElement("UnexpectedElement");
                                                int pos = getTokenizer().getCurrentElementPosition();
                                                while (getTokenizer().hasMoreElementsInComposite()) {
                                                    data += getDelimeters().getDelimeter(2) + getTokenizer().getNextElementFromComposite();
                                                }
                                                if (element instanceof org.w3c.dom.Element) {
                                                    try {
                                                        validateElement((org.w3c.dom.Element) element, data);
                                                    } catch (VelnonexException e) {
                                                        errorExist = true;
                                                        proccesError(parsedElm, element, e, null, null, ""
                                                                + getTokenizer().getCurrentElementPosition());
                                                    }
                                                }
                                                parsedElm.setText(data);
                                                ceFragment = getWriter().appendToFragment(ceFragment, parsedElm);
                                                proccesError(parsedElm, null, iex, null, null, "" + pos);
                                            }
                                            break;
                                        }
                                        // Components ran out before the child rules did. The
                                        // method stops quietly unless this child or a later one is
                                        // mandatory; if so, this child or the one
                                        // getNextMandatoryElement returns gets an error element.
                                        if (!getTokenizer().hasMoreElementsInComposite()) {
                                            if (!(getRule().isMandatory(element))
                                                    && !(getRule().getNextMandatoryElement(element) != null)) {
                                                break;
                                            }
                                            errorExist = true;
                                            Node mandatory = null;
                                            mandatory = element;
                                            if (!(getRule().isMandatory(element))) {
                                                mandatory = getRule().getNextMandatoryElement(element);
                                            }
                                            VelnonexException iex = new VelnonexException(
                                                    "Missing mandatory element data in composite element"
                                                            + getTokenizer().getDebug().getInfo());
                                            proccesErrorCreateElement(mandatory, iex, null, null, ""
                                                    + getTokenizer().getCurrentElementPosition());
                                            break;
                                        }
                                        dataElement = getTokenizer().getNextElementFromComposite();
                                    }
                                } while (element.getParentNode() == temp);
                                // restore after composite element
                                element = temp;
                                // element is back on the composite rule itself, so the ordinary
                                // sibling shift applies after this composite.
                                wasCompositeFromOneElement = false;
                            } else {
                                // A composite given a single undivided value: an error is raised
                                // if getNextMandatoryElement finds a later child, then the value
                                // is stored under the first child's D_ name inside the C_ element.
                                if (getRule().getNextMandatoryElement(element) != null) {
                                    errorExist = true;
                                    VelnonexException iex = new VelnonexException("Missing mandatory element data");
                                    proccesErrorCreateElement(getRule().getNextMandatoryElement(element), iex, null, null, ""
                                            + getTokenizer().getCurrentElementPosition());
                                }
                                _segmentName = createElementName(element, getXMLTagAttribute(), "D_");
                                parsedElm = getWriter().createElement(_segmentName);
                                if (!((HL7Tokenizer) getTokenizer()).hasSubelements(dataElement)
                                        && !(nextElementIsSubElement(element))) {
                                    // Escapes are removed before validation, so the text that is
                                    // validated is the same as the text that is stored.
                                    dataElement = getTokenizer().removeEscapes(dataElement);
                                    if (element instanceof org.w3c.dom.Element) {
                                        try {
                                            validateElement((org.w3c.dom.Element) element, dataElement);
                                        } catch (VelnonexException e) {
                                            errorExist = true;
                                            proccesError(parsedElm, element, e, null, null, ""
                                                    + getTokenizer().getCurrentElementPosition());
                                        }
                                    }
                                    parsedElm.setText(dataElement);
                                } else {
                                    parseSubelements(element, dataElement, parsedElm);
                                }
                                ceFragment = getWriter().appendToFragment(ceFragment, parsedElm);
                                wasCompositeFromOneElement = true; //will be shifted correctly in next step outside of the composite element
                            }
                            // The C_ element is appended once per repetition, so a repeated
                            // composite yields several sibling C_ elements.
                            elementFragment = getWriter().appendToFragment(elementFragment, ceFragment);
                            //end composite
                        } else {
                            // Fields with rule id MSH.2 or 00002 keep their escapes. Their value
                            // was cut at delimiter 6 by the repetition split, so the next
                            // repetition is fetched and rejoined with that delimiter: a value a,
                            // delimiter, b gives back the whole text in one D_ element.
                            if (!(((org.w3c.dom.Element) element).getAttribute("id").equals("MSH.2"))
                                    && !(((org.w3c.dom.Element) element).getAttribute("id").equals("00002"))) {
                                dataElement = getTokenizer().removeEscapes(dataElement);
                            } else {
                                dataElement += getDelimeters().getDelimeter(6) + ((HL7Tokenizer) getTokenizer()).getNextRepeated();
                            }
                            // Created per repetition, so a repeated simple field becomes several
                            // sibling D_ elements with the same name.
                            _segmentName = createElementName(element, getXMLTagAttribute(), "D_");
                            parsedElm = getWriter().createElement(_segmentName);
                            if (!((HL7Tokenizer) getTokenizer()).hasSubelements(dataElement)
                                    && !(nextElementIsSubElement(element))) {
                                try {
                                    validateElement((org.w3c.dom.Element) element, dataElement);
                                } catch (VelnonexException e) {
                                    errorExist = true;
                                    proccesError(parsedElm, element, e, null, null, ""
                                            + getTokenizer().getCurrentElementPosition());
                                }
                                parsedElm.setText(dataElement);
                            } else {
                                parseSubelements(element, dataElement, parsedElm);
                            }
                            elementFragment = getWriter().appendToFragment(elementFragment, parsedElm);
                        }
                    } while (((HL7Tokenizer) getTokenizer()).hasMoreRepeatedElements());
                    //let's try to shift and continue cycle
                }
                // After a composite filled from one value, element still sits on the composite's
                // first child, so the next field rule is the sibling of its parent.
                if (wasCompositeFromOneElement) {
                    element = getRule().getNextSiblingElement(element.getParentNode());
                    wasCompositeFromOneElement = false; // restore
                } else
                    element = getRule().getNextSiblingElement(element);
                // No field rule is left in the segment. Any remaining fields are joined with
                // delimiter 1 into one UnexpectedElement: a rule with five fields and data with
                // seven yields one element holding fields six and seven, reported at field six's
                // position.
                if (element == null) {
                    if (getTokenizer().hasMoreElements()) {
                        errorExist = true;
                        String data = getTokenizer().getNextElement();
                        VelnonexException iex = new VelnonexException("TooManyDataElementInCurrentSegment", getRule()
                                .getAttribute((org.w3c.dom.Element) getRule().getCurrentNode(), "id"), data,
                                getTokenizer().getDebug().getInfo());
                        parsedElm = getWriter().createElement("UnexpectedElement");
                        int pos = getTokenizer().getCurrentElementPosition();
                        while (getTokenizer().hasMoreElements()) {
                            data += getDelimeters().getDelimeter(1) + getTokenizer().getNextElement();
                        }
                        if (element instanceof org.w3c.dom.Element) {
                            try {
                                validateElement((org.w3c.dom.Element) element, data);
                            } catch (VelnonexException e) {
                                errorExist = true;
                                proccesError(parsedElm, element, e, null, null, ""
                                        + getTokenizer().getCurrentElementPosition());
                            }
                        }
                        parsedElm.setText(data);
                        elementFragment = getWriter().appendToFragment(elementFragment, parsedElm);
                        proccesError(parsedElm, null, iex, null, null, "" + pos);
                    }
                    break;
                }
                // The new rule node decides whether the next value is treated as a composite.
                composite = element.getNodeName().equals("CompositeElement");
                // The data ran out. Parsing ends quietly if this rule and every later one are
                // optional; otherwise the first mandatory one gets an error element and the loop
                // stops.
                if (!getTokenizer().hasMoreElements()) {
                    if (!(getRule().isMandatory(element)) && !(getRule().getNextMandatoryElement(element) != null)) {
                        break;
                    }
                    errorExist = true;
                    Node mandatory = null;
                    mandatory = element;
                    if (!(getRule().isMandatory(element))) {
                        mandatory = getRule().getNextMandatoryElement(element);
                    }
                    VelnonexException iex = new VelnonexException("MissingMandatoryElementInSegment", getRule()
                            .getAttribute((org.w3c.dom.Element) mandatory, "id"), getRule().getAttribute(
                            (org.w3c.dom.Element) getRule().getCurrentNode(), "id"), getTokenizer().getDebug().getInfo());
                    proccesErrorCreateElement(mandatory, iex, null, null, ""
                            + getTokenizer().getCurrentElementPosition());
                    break;
                }
                // Reads the value for the rule node just reached, so the next pass handles both
                // together.
                dataElement = getTokenizer().getNextElement();
            }
        } while (getRule().isElementInSegment(getRule().getCurrentNode(), element));

        // The segment-level error summary is appended only when the appendErrorInfo property
        // equals "true" in any case; it defaults to "false".
        if (errorExist && getProperty("appendErrorInfo", "false").equalsIgnoreCase("true")) {
            appendErrorInfo(elementFragment, null, token, null, "" + getTokenizer().getCurrentSegmentPosition(), null);
        }

        element = null;
        Node temp = null;
        dataElement = null;
    }

    /**
     * checking for the subElement after current node
     * @param element DOM node
     * @return true, if next element is SUBElement, false in the other case
     */
    private boolean nextElementIsSubElement(Node element) {
        // A value counts as subdivided when the very next rule node is a SubElement, so it goes
        // through parseSubelements even when it contains no subelement delimiter.
        Node nextElement = getRule().getNextElementNode(element);
        if (nextElement != null) {
            return nextElement.getNodeName().equals("SubElement");
        } else
            return false;
    }

    /**
     * parsing data and building fragment for the subelement
     * @param ruleNode parser rule DOM node
     * @param token data to be parsed
     * @param elementFragment instance of the element fragment
     * @throws VelnonexException any exception which can be thrown in parsing
     */
    protected void parseSubelements(Node ruleNode, String token, Element elementFragment) throws VelnonexException {
        // Starts at the first subelement rule after ruleNode; subelement values are matched to
        // these rules by position.
        Node element = getRule().getNextElementNode(ruleNode);
        String dataElement = null;
        // a single non-empty subelement without subelement delimiters
        if (!(((HL7Tokenizer) getTokenizer()).hasSubelements(token)) && !token.equals("")) {
            if (TRACER.isDebugEnabled()) {
                TRACER.debug("parseSubelements() only one subelement presented - " + token);
            }
            dataElement = getTokenizer().removeEscapes(token);
            if (element instanceof org.w3c.dom.Element) {
                try {
                    validateElement((org.w3c.dom.Element) element, dataElement);
                } catch (VelnonexException e) {
                    // Validation errors are recorded against the parent fragment, because the B_
                    // element has not been created yet at this point.
                    proccesError(elementFragment, element, e, null, null, ""
                            + getTokenizer().getCurrentElementPosition());
                }
            }
            _segmentName = createElementName(element, getXMLTagAttribute(), "B_");
            Element parsedElm = getWriter().createElement(_segmentName);
            parsedElm.setText(dataElement);
            elementFragment = getWriter().appendToFragment(elementFragment, parsedElm);
            return;
        }
        //there are some subelements in data element
        dataElement = ((HL7Tokenizer) getTokenizer()).getNextSubelement();
        while (true) {
            // Empty pieces produce nothing but still use up a rule node, keeping positions
            // aligned: pieces a, empty, c give B_ elements for the first and third rules only.
            if (!dataElement.equals("")) {
                dataElement = getTokenizer().removeEscapes(dataElement);
                if (element instanceof org.w3c.dom.Element) {
                    try {
                        validateElement((org.w3c.dom.Element) element, dataElement);
                    } catch (VelnonexException e) {
                        proccesError(elementFragment, element, e, null, null, ""
                                + getTokenizer().getCurrentElementPosition());
                    }
                }
                _segmentName = createElementName(element, getXMLTagAttribute(), "B_");
                Element parsedElm = getWriter().createElement(_segmentName);
                parsedElm.setText(dataElement);
                elementFragment = getWriter().appendToFragment(elementFragment, parsedElm);
            }
            element = getRule().getNextSiblingElement(element);
            // No subelement rule is left. Only the next surplus piece becomes an
            // UnexpectedElement; any pieces after it are not read here.
            if (element == null) {
                if (((HL7Tokenizer) getTokenizer()).hasMoreSubelements()) {
                    String data = ((HL7Tokenizer) getTokenizer()).getNextSubelement();
                    VelnonexException iex = new VelnonexException("TooManyDataElementInCurrentSegment", getRule()
                            .getAttribute((org.w3c.dom.Element) getRule().getCurrentNode(), "id"), data,
                            getTokenizer().getDebug().getInfo());
                    Element parsedElm = getWriter().createElement("UnexpectedElement");
                    parsedElm.setText(data);
                    elementFragment = getWriter().appendToFragment(elementFragment, parsedElm);
                    proccesError(parsedElm, null, iex, null, null, "" + getTokenizer().getCurrentElementPosition());
                }
                break;
            }
            // Stops when the pieces run out; the remaining subelement rules are not checked for
            // mandatory ones at this level.
            if (!(((HL7Tokenizer) getTokenizer()).hasMoreSubelements())) {
                break;
            } else
                dataElement = ((HL7Tokenizer) getTokenizer()).getNextSubelement();
            // Stops once the rule node has left ruleNode's children, that is, reached the next
            // field or component definition.
            if (element.getParentNode() != ruleNode) {
                break;
            }
        }
    }
}
