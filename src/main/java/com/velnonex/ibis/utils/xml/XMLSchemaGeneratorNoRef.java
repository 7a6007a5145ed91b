/*
 * Turns a dom4j rule document into a W3C XML Schema in which nested rule elements become inline
 * anonymous complex and simple types rather than global declarations. generate builds the schema
 * root and envelope declarations through generateRoot, then converts the rule root's children
 * recursively through addSequence and createXSDElement, which call each other down the rule tree.
 * While converting, createXSDElement fills _simpleTypeMap with shared named simple types for
 * qualifier elements, and generate appends those after the message element once the walk is
 * finished. Envelope segments are looked up in the envelope rules, converted with the same
 * createXSDElement, and referenced from the Interchange or FunctionalGroup declarations.
 */
package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * creates a W3C-XML schema definition
 * without using the "ref" attribute of the elements
 *
 */
public class XMLSchemaGeneratorNoRef extends XMLSchemaGenerator {

    /**
     * Shared logger; every number-parse failure in createXSDElement is reported here and then
     * ignored, so the method carries on with its default value.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(XMLSchemaGeneratorNoRef.class);

    /**
     * Named qualifier simple types keyed by type name, so each name is created once however many
     * elements use it. The TreeMap makes generate append them in name order, and the map keeps its
     * entries for the life of the instance.
     */
    private final Map<String, Element> _simpleTypeMap = new TreeMap<String, Element>();

    /**
     * instantiates a new XMLSchemaGeneratorNoRef with no ruleset
     */
    public XMLSchemaGeneratorNoRef() {
        super();
    }

    public XMLSchemaGeneratorNoRef(Document rules) {
        super(rules);
    }

    /**
     * Converts each rule child in order and appends the result to the given sequence, or choice
     * when called from generate. A null or empty list adds nothing, and null results (from
     * Qualifier children) are dropped, so the output can hold fewer children than the rule
     * element.
     */
    private void addSequence(List<Element> list, Element sequence) throws VelnonexException {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (Element listElement : list) {
            Element element = listElement;
            if (element != null) {
                element = createXSDElement(element);
            }
            if (element != null) {
                sequence.add(element);
            }
        }
    }

    /**
     * Builds one xsd:element for a rule element and recurses through addSequence for its children,
     * so a whole rule subtree becomes one nested declaration. Returns null only for Qualifier
     * elements; any other element yields a declaration, with a complex type when it has children
     * and otherwise a simple type or xsd:string.
     */
    private Element createXSDElement(Element ruleElement) throws VelnonexException {
        // no element is created for a Qualifier element
        if (ruleElement.getName().equals("Qualifier")) {
            return null;
        }
        Element xsdElm = DocumentHelper.createElement("xsd:element");
        xsdElm.addAttribute("name", getElementName(ruleElement));
        // Occurrence attributes are skipped for Segments under a Flatfile root, because generate
        // wraps that root's children in an unbounded xsd:choice that already allows any segment to
        // repeat.
        if (!ruleElement.getName().equals("Segment") || !getRule().getRootElement().getName().equals("Flatfile")) {
            // Required value C makes the element optional (minOccurs 0); any other value,
            // including a missing attribute, makes it mandatory.
            if ("C".equals(ruleElement.attributeValue("required"))) {
                xsdElm.addAttribute("minOccurs", "0");
                // check the loop number ..
                String loop = ruleElement.attributeValue("loop");
                // Without a loop value an optional element gets no maxOccurs, which XSD treats as
                // 1.
                if (loop != null && !loop.equals("")) {
                    if (loop.equals("n")) {
                        xsdElm.addAttribute("maxOccurs", "unbounded");
                    } else {
                        int loopNumb = 1;
                        try {
                            loopNumb = Integer.parseInt(loop);
                        } catch (Exception e) {
                            Tracer.error("createXSDElement()", e);
                        }
                        // Loop counts below 90 are copied as written, and larger ones become
                        // unbounded: loop 5 gives maxOccurs 5, loop 99 gives unbounded. When the
                        // value does not parse, loopNumb stays 1, so the text is copied as it
                        // stands.
                        if (loopNumb < 90) {
                            xsdElm.addAttribute("maxOccurs", loop);
                        } else {
                            xsdElm.addAttribute("maxOccurs", "unbounded");
                        }
                    }
                }
            } else {
                // The mandatory branch repeats the loop handling above, but a missing loop value
                // produces an explicit maxOccurs 1.
                xsdElm.addAttribute("minOccurs", "1");
                // check the loop number ..
                String loop = ruleElement.attributeValue("loop");
                if (StringUtil.isSet(loop)) {
                    if (loop.equals("n")) {
                        xsdElm.addAttribute("maxOccurs", "unbounded");
                    } else {
                        int loopNumb = 1;
                        try {
                            loopNumb = Integer.parseInt(loop);
                        } catch (Exception e) {
                            Tracer.error("createXSDElement()", e);
                        }
                        if (loopNumb < 90) {
                            xsdElm.addAttribute("maxOccurs", loop);
                        } else {
                            xsdElm.addAttribute("maxOccurs", "unbounded");
                        }
                    }
                } else {
                    xsdElm.addAttribute("maxOccurs", "1");
                }
            }
        }
        // add annotation (if set)
        if (isAnnotationSet()) {
            // The annotation text is the rule's name attribute, not the generated tag name.
            Element annot = getAnnotation(ruleElement.attributeValue("name"));
            if (annot != null) {
                xsdElm.add(annot);
            }
        }
        // add ComplexType
        List<Element> list = ruleElement.elements();
        // A leaf rule element gets a simple type chosen in this order: qualifier restriction,
        // position-derived length, minLength/maxLength, regular expression, and finally plain
        // xsd:string.
        if (list == null || list.isEmpty()) {
            if (isQualifierType(ruleElement)) {
                String qRef = ruleElement.attributeValue("qRef", "");
                String qRestrict = ruleElement.attributeValue("qRestrict");
                // A null restriction means no qualifier values were found, so the element falls
                // back to xsd:string.
                Element restriction = getQRestriction(qRef, isAnnotationSet(), qRestrict);
                if (restriction == null) {
                    xsdElm.addAttribute("type", "xsd:string");
                } else if (StringUtil.isNotSet(qRestrict)) {
                    // create simple type
                    String typeName = "st_D_" + qRef;
                    if (!_simpleTypeMap.containsKey(typeName)) {
                        Element sType = DocumentHelper.createElement("xsd:simpleType");
                        sType.addAttribute("name", typeName);
                        sType.add(restriction);
                        _simpleTypeMap.put(typeName, sType);

                    }
                    xsdElm.addAttribute("type", typeName);
                } else {
                    // With qRestrict set the restriction can differ per element, so it stays an
                    // anonymous inline simple type.
                    Element sType = DocumentHelper.createElement("xsd:simpleType");
                    sType.add(restriction);
                    xsdElm.add(sType);
                }
            } else {
                boolean positionLength = false;
                int start, end;
                String posStart = ruleElement.attributeValue("posStart");
                String posEnd = ruleElement.attributeValue("posEnd");
                int length = -1;
                // Field length is derived from inclusive positions: posStart 5 and posEnd 12 give
                // length 8. If either value fails to parse, length stays -1 and no position-based
                // type is made.
                if (StringUtil.isSet(posStart) && StringUtil.isSet(posEnd)) {
                    try {
                        start = Integer.parseInt(posStart);
                        end = Integer.parseInt(posEnd);
                        length = end -start + 1;
                    } catch (Exception e) {
                        Tracer.error("createXSDElement()", e);
                    }
                }
                if (length > -1) {
                    Element sType = DocumentHelper.createElement("xsd:simpleType");
                    Element res = DocumentHelper.createElement("xsd:restriction");
                    if (isNumericType(ruleElement)) {
                        // Optional numeric fields get a pattern that also accepts an empty integer
                        // part; mandatory ones must have at least one digit.
                        if ("C".equals(ruleElement.attributeValue("required"))) {
                            setConditionalRestrictionNumeric(res, length);
                        } else {
                            setMandatoryRestrictionNumeric(res, length);
                        }
                    } else if (isBinaryType(ruleElement)) {
                        setRestrictionBinary(res);
                    } else if (isRegularExpressionType(ruleElement)) {
                        String regex = ruleElement.attributeValue("regex", "");
                        setRestrictionRegEx(res, regex);
                    } else {
                        // Non-numeric, non-binary, non-regex fields are limited only by maximum
                        // length, so a shorter value still matches: length 8 allows 0 to 8
                        // characters.
                        setRestrictionString(res);
                        Element maxLengthElement = DocumentHelper.createElement("xsd:maxLength");
                        maxLengthElement.addAttribute("value", String.valueOf(length));
                        res.add(maxLengthElement);
                    }
                    sType.add(res);
                    xsdElm.add(sType);
                    // Marks that positions have already supplied the simple type, so the min/max
                    // and regex branches below add no second one.
                    positionLength = true;
                }
                String min = ruleElement.attributeValue("minLength");
                String max = ruleElement.attributeValue("maxLength");
                // check, if min and/or max is set => simple type have to be added, unless the
                // positions gave one already (they take precedence, as in XMLSchemaGeneratorRef)
                if (!positionLength && (StringUtil.isSet(min) || StringUtil.isSet(max))) {
                    Element sType = DocumentHelper.createElement("xsd:simpleType");
                    Element res = DocumentHelper.createElement("xsd:restriction");
                    if (isNumericType(ruleElement)) {
                        // This calls the two-argument setRestrictionNumeric rather than the
                        // private three-argument one below, so no pattern is set here. If
                        // maxLength is missing or not a number, parsing fails and 0 is passed;
                        // setRestrictionNumeric in this class would then add no totalDigits.
                        int maxLength = 0;
                        try {
                            maxLength = Integer.parseInt(max);
                        } catch (NumberFormatException e) {
                            Tracer.error("createXSDElement()", e);
                        }
                        setRestrictionNumeric(res, maxLength);
                    } else if (isBinaryType(ruleElement)) {
                        setRestrictionBinary(res);
                    } else {
                        setRestrictionString(res);
                        // Equal bounds collapse into a single xsd:length: min 3 and max 3 give
                        // length 3 instead of minLength 3 plus maxLength 3.
                        if (min != null && max != null && min.equals(max)) {
                            Element _length = DocumentHelper.createElement("xsd:length");
                            _length.addAttribute("value", "" + min);
                            res.add(_length);
                        } else {
                            if (StringUtil.isSet(min)) {
                                Element minLength = DocumentHelper.createElement("xsd:minLength");
                                minLength.addAttribute("value", "" + min);
                                res.add(minLength);
                            }
                            if (StringUtil.isSet(max)) {
                                Element maxLength = DocumentHelper.createElement("xsd:maxLength");
                                maxLength.addAttribute("value", "" + max);
                                res.add(maxLength);
                            }
                        }
                    }
                    sType.add(res);
                    xsdElm.add(sType);
                } else {
                    // A regex type is used only when neither positions nor min/max supplied a
                    // simple type; otherwise the element is typed as plain xsd:string.
                    if (!positionLength) {
                        if (isRegularExpressionType(ruleElement)) {
                            Element sType = DocumentHelper.createElement("xsd:simpleType");
                            Element res = DocumentHelper.createElement("xsd:restriction");
                            String regex = ruleElement.attributeValue("regex", "");
                            setRestrictionRegEx(res, regex);
                            sType.add(res);
                            xsdElm.add(sType);
                        } else {
                            xsdElm.addAttribute("type", "xsd:string");
                        }
                    }
                }
            }
        } else {
            // Elements with children get an anonymous complex type whose sequence is filled
            // recursively, so the rule hierarchy is mirrored by nesting rather than by references.
            Element cType = DocumentHelper.createElement("xsd:complexType");
            Element sequence = DocumentHelper.createElement("xsd:sequence");
            cType.add(sequence);
            addSequence(list, sequence);
            xsdElm.add(cType);
        }
        return xsdElm;
    }

    /**
     * sets the restriction for a mandatory numeric type
     * @param restrictionElement the restriction element of the simple type
     * @param max the total number of digits
     */
    private void setMandatoryRestrictionNumeric(Element restrictionElement, int max) {
        // regex has to be set regardless whether there are decimal places or not
        String pattern = "\\s*[+-]?\\d*[0-9](|.\\d*[0-9]|,\\d*[0-9])?\\s*";
        // Allows surrounding whitespace, an optional sign, at least one integer digit and an
        // optional fractional part after a separator; max is the total digit count passed on as
        // totalDigits.
        setRestrictionNumeric(restrictionElement, max, pattern);
    }

    /**
     * Same as the mandatory form except that the integer part may be empty, so a conditional field
     * can hold fewer digits.
     */
    private void setConditionalRestrictionNumeric(Element restrictionElement, int max) {
        String pattern = "\\s*[+-]?\\d*[0-9]*(|.\\d*[0-9]|,\\d*[0-9])?\\s*";
        setRestrictionNumeric(restrictionElement, max, pattern);
    }

    /**
     * The decimal base type and the pattern always apply; totalDigits is added only for a positive
     * max, so 0 leaves the digit count unlimited. totalDigits is added to the restriction before
     * the pattern.
     */
    private void setRestrictionNumeric(Element restrictionElement, int max, String pattern) {
        restrictionElement.addAttribute("base", "xsd:decimal");
        Element patternElement = DocumentHelper.createElement("xsd:pattern");
        patternElement.addAttribute("value", pattern);
        if (max > 0) {
            Element maxLength = DocumentHelper.createElement("xsd:totalDigits");
            maxLength.addAttribute("value", String.valueOf(max));
            restrictionElement.add(maxLength);
        }
        restrictionElement.add(patternElement);
    }

    @Override
    public Document generate() throws VelnonexException {
        // The root must be built first, because the message element and the collected simple types
        // are appended to getSchema's root element.
        setSchema(generateRoot());
        if (getRule() == null) {
            return getSchema();
        }
        Element ruleRoot = getRule().getRootElement();

        // Only Message and Flatfile rule roots get a message declaration; for any other root name
        // the schema holds just what generateRoot produced.
        if (ruleRoot.getName().equals("Message") || ruleRoot.getName().equals("Flatfile")) {
            Element current = DocumentHelper.createElement("xsd:element");
            //Add Annotation
            if (isAnnotationSet()) {
                Element annot = getAnnotation(ruleRoot.attributeValue("name"));
                if (annot != null) current.add(annot);
            }
            current.addAttribute("name", ruleRoot.getName());
            // add ComplexType to element
            Element temp = DocumentHelper.createElement("xsd:complexType");
            Element sequence = DocumentHelper.createElement("xsd:sequence");
            // Flatfile roots and rule sets with layout mswed let children appear in any order and
            // any number of times, at least once, instead of as a fixed sequence.
            if (ruleRoot.getName().equals("Flatfile") || "mswed".equals(ruleRoot.attributeValue("layout"))) {
                sequence = DocumentHelper.createElement("xsd:choice");
                sequence.addAttribute("minOccurs", "1");
                sequence.addAttribute("maxOccurs", "unbounded");
            }
            temp.add(sequence);
            if (ruleRoot.getName().equals("Message")) {
                // Attribute declarations must follow the sequence inside the complex type, so they
                // are added after it.
                List<Element> attrList = createMessageElementAttributes(ruleRoot);
                for (Element attrElement : attrList) {
                    temp.add(attrElement);
                }
            }
            current.add(temp);
            List<Element> list = ruleRoot.elements();
            //Add sequences in new element
            addSequence(list, sequence);
            //Add new-element into schema-root node
            getSchema().getRootElement().add(current);
            for (Element simpleType : _simpleTypeMap.values()) {
                getSchema().getRootElement().add(simpleType);
            }
        }
        return getSchema();
    }

    /**
     * Generates the root of the XSD, including an "Interchange"-element and all segments needed under the root of the
     * ruleset.
     * 
     * @return the Xsd as a Document
     * @throws VelnonexException
     */
    private Document generateRoot() throws VelnonexException {
        // Builds the xsd:schema element with the xsd namespace. With no rule document it holds
        // only the optional annotation.
        Element root = DocumentHelper.createElement("xsd:schema");
        //Add Annotation
        if (isAnnotationSet()) {
            Element annot = getAnnotation("W3C XML Schema generated by EXAMPLE VENDOR EDI-XML rule editor");
            if (annot != null) root.add(annot);
        }
        root.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
        if (getRule() == null) {
            return DocumentHelper.createDocument(root);
        }

        Element inter = DocumentHelper.createElement("xsd:element");

        //Add Annotation
        if (isAnnotationSet()) {
            Element annot = getAnnotation("EDI-XML interchange declaration (EDI-XML document root tag)");
            if (annot != null) inter.add(annot);
        }

        // Only write Interchange element, if root is message (no flatfile)
        if (getRule().getRootElement().getName().equals("Message")) {
            inter.addAttribute("name", "Interchange");
            Element cType = DocumentHelper.createElement("xsd:complexType");
            Element sequence = DocumentHelper.createElement("xsd:sequence");
            Element attr = DocumentHelper.createElement("xsd:attribute");
            attr.addAttribute("name", "format");
            attr.addAttribute("use", "required");
            attr.addAttribute("type", "xsd:string");
            Element unaAttr = DocumentHelper.createElement("xsd:attribute");
            unaAttr.addAttribute("name", "unaData");
            unaAttr.addAttribute("use", "optional");
            unaAttr.addAttribute("type", "xsd:string");

            Element msg = DocumentHelper.createElement("xsd:element");
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("generateRoot(): standard=" + getRule().getRootElement().attribute("standard"));
            }
            // Messages sit directly in the interchange unless the standard is X12, or EDIFACT with
            // a functional group header; those go through a FunctionalGroup, whose declaration is
            // added at the end of this method under the same test.
            if (!"X12".equals(getRule().getRootElement().attributeValue("standard", ""))
                    && !(isFunctionalGroupHeader() && "EDIFACT".equals(getRule().getRootElement()
                    .attributeValue("standard", "")))) {
                msg.addAttribute("ref", "Message");
            } else {
                msg.addAttribute("ref", "FunctionalGroup");
            }
            msg.addAttribute("minOccurs", "1");
            msg.addAttribute("maxOccurs", "unbounded");

            cType.add(sequence);
            cType.add(attr);
            cType.add(unaAttr);
            inter.add(cType);
            root.add(inter);

            // given envelope header, footer
            Element _header = this.getEnvelopeHeader();
            Element _trailer = this.getEnvelopeTrailer();
            Element header;
            // The interchange header is referenced only when interchange headers are enabled and
            // the envelope rules contain one, and then exactly once.
            if (isInterchangeHeader() && _header != null) {
                header = DocumentHelper.createElement("xsd:element");
                header.addAttribute("ref", _header.attributeValue("name"));
                header.addAttribute("minOccurs", "1");
                header.addAttribute("maxOccurs", "1");
                sequence.add(header);
                root.add(_header);
            }

            // add message(s) element
            sequence.add(msg);

            if (isInterchangeHeader()
                    && getRule().getRootElement().attributeValue("standard", "").equals("EDIFACT")) {
                Element _oHeader = this.getObjectHeader();
                Element _oTrailer = this.getObjectTrailer();
                if (_oHeader != null) {
                    header = DocumentHelper.createElement("xsd:element");
                    header.addAttribute("ref", _oHeader.attributeValue("name"));
                    header.addAttribute("minOccurs", "0");
                    header.addAttribute("maxOccurs", "1");
                    sequence.add(header);
                    root.add(_oHeader);
                }
                // insert Object element
                String elmName = "Object";
                Element eleObj = DocumentHelper.createElement("xsd:element");
                eleObj.addAttribute("type", "xsd:string");
                eleObj.addAttribute("name", "Object");
                root.add(eleObj);

                Element objRef = DocumentHelper.createElement("xsd:element");
                objRef.addAttribute("ref", elmName);
                // set referenced element cardinality
                objRef.addAttribute("minOccurs", "0");
                objRef.addAttribute("maxOccurs", "1");
                sequence.add(objRef);

                if (_oTrailer != null) {
                    Element trailer = DocumentHelper.createElement("xsd:element");
                    // insert Interchange Object trailer in root
                    trailer.addAttribute("ref", _oTrailer.attributeValue("name"));
                    trailer.addAttribute("minOccurs", "0");
                    trailer.addAttribute("maxOccurs", "1");
                    sequence.add(trailer);
                    root.add(_oTrailer);
                }
            }
            if (isInterchangeHeader() && _trailer != null) {
                Element trailer = DocumentHelper.createElement("xsd:element");
                // insert Interchange trailer in root
                trailer.addAttribute("ref", _trailer.attributeValue("name"));
                trailer.addAttribute("minOccurs", "1");
                trailer.addAttribute("maxOccurs", "1");
                sequence.add(trailer);
                root.add(_trailer);
            }
        }
        // The FunctionalGroup definition is added whenever the message ref above points to it,
        // whether or not the root is a Message.
        if (("X12".equals(getRule().getRootElement().attributeValue("standard", "")))
                || (isFunctionalGroupHeader() && "EDIFACT".equals(getRule().getRootElement().attributeValue("standard",
                        "")))) {
            // functional group
            Element group = getX12FunctionalGroup();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("generateRoot(): group=" + group);
            }
            if (group != null) {
                root.add(group);
            }
        }
        return DocumentHelper.createDocument(root);
    }

    /**
     * Returns an annotation for a given name.<br>
     * GIVEN:<xsd:annotation><xsd:documentation>EinText</xsd:documentation></xsd:annotation>
     * 
     * @param name
     * @return Element
     */
    private Element getAnnotation(String name) {
        // Returns null for a null or empty name, so every caller checks for null before adding the
        // annotation.
        Element anno = null;
        if (name != null && !name.equals("")) {
            anno = DocumentHelper.createElement("xsd:annotation");
            Element doc = DocumentHelper.createElement("xsd:documentation");
            doc.addText(name);
            anno.add(doc);
        }
        return anno;
    }

    private String getElementName(Element element) {
        if (element == null) {
            return "";
        }
        // return the value of the configurable attribute
        if (getTagNameAttribute().equals("xmlTag")) {
            return element.attributeValue(getTagNameAttribute());
        } else {
            // else return the prefixed value of the element name (S_, D_, C_ ...)
            String elementName = element.getName();
            String prefix = "";
            if (elementName.equals("Segment")) {
                prefix = "S_";
            } else if (elementName.equals("SegmentGroup")) {
                prefix = "G_";
            } else if (elementName.equals("Element")) {
                prefix = "D_";
            } else if (elementName.equals("CompositeElement")) {
                prefix = "C_";
            } else if (elementName.equals("SubElement")) {
                prefix = "B_";
            }
            return prefix + element.attributeValue(getTagNameAttribute());
        }
    }

    /**
     * @return Element
     * @throws VelnonexException
     */
    private Element getEnvelopeHeader() throws VelnonexException {
        // Looks up the segment tagged InterchangeHeader in the envelope rules and returns null
        // when there are no envelope rules or no match.
        Element header = null;
        if (getEnvRules() != null) {
            String xPath = "/Enveloper/Segment[@xmlTag='InterchangeHeader']";
            Element elm = (Element) getEnvRules().getRootElement().selectSingleNode(xPath);
            if (elm != null) {
                header = createXSDElement(elm);
                // remove mandatory and loop attributes
                header.remove(DocumentHelper.createAttribute(header, "minOccurs", ""));
                header.remove(DocumentHelper.createAttribute(header, "maxOccurs", ""));
            }
        }
        return header;
    }

    private Element getEnvelopeTrailer() throws VelnonexException {
        // Same lookup and attribute stripping as the header, for the segment tagged
        // InterchangeTrailer.
        Element trailer = null;
        if (getEnvRules() != null) {
            String xPath = "/Enveloper/Segment[@xmlTag='InterchangeTrailer']";
            Element elm = (Element) getEnvRules().selectSingleNode(xPath);
            if (elm != null) {
                trailer = createXSDElement(elm);
                // remove mandatory and loop attributes
                trailer.remove(DocumentHelper.createAttribute(trailer, "minOccurs", ""));
                trailer.remove(DocumentHelper.createAttribute(trailer, "maxOccurs", ""));
            }
        }
        return trailer;
    }

    /**
     * Same pattern for the EDIFACT object header; generateRoot references it as optional (0..1).
     */
    private Element getObjectHeader() throws VelnonexException {
        Element header = null;
        if (getEnvRules() != null) {
            String xPath = "/Enveloper/Segment[@xmlTag='ObjectHeader']";
            Element elm = (Element) getEnvRules().selectSingleNode(xPath);
            if (elm != null) {
                header = createXSDElement(elm);
                // remove mandatory and loop attributes
                header.remove(DocumentHelper.createAttribute(header, "minOccurs", ""));
                header.remove(DocumentHelper.createAttribute(header, "maxOccurs", ""));
            }
        }
        return header;
    }

    /**
     * Same pattern for the EDIFACT object trailer, also referenced as optional.
     */
    private Element getObjectTrailer() throws VelnonexException {
        Element trailer = null;
        if (getEnvRules() != null) {
            String xPath = "/Enveloper/Segment[@xmlTag='ObjectTrailer']";
            Element elm = (Element) getEnvRules().selectSingleNode(xPath);
            if (elm != null) {
                trailer = createXSDElement(elm);
                // remove mandatory and loop attributes
                trailer.remove(DocumentHelper.createAttribute(trailer, "minOccurs", ""));
                trailer.remove(DocumentHelper.createAttribute(trailer, "maxOccurs", ""));
            }
        }
        return trailer;
    }

    /**
     * Same pattern for the functional group header; getX12FunctionalGroup embeds the result inline
     * instead of referencing it.
     */
    private Element getFGHeader() throws VelnonexException {
        Element header = null;
        if (getEnvRules() != null) {
            String xPath = "/Enveloper/Segment[@xmlTag='FunctionalGroupHeader']";
            Element elm = (Element) getEnvRules().selectSingleNode(xPath);
            if (elm != null) {
                header = createXSDElement(elm);
                // remove mandatory and loop attributes
                header.remove(DocumentHelper.createAttribute(header, "minOccurs", ""));
                header.remove(DocumentHelper.createAttribute(header, "maxOccurs", ""));
            }
        }
        return header;
    }

    /**
     * Same pattern for the functional group trailer, embedded inline by getX12FunctionalGroup.
     */
    private Element getFGTrailer() throws VelnonexException {
        Element trailer = null;
        if (getEnvRules() != null) {
            String xPath = "/Enveloper/Segment[@xmlTag='FunctionalGroupTrailer']";
            Element elm = (Element) getEnvRules().selectSingleNode(xPath);
            if (elm != null) {
                trailer = createXSDElement(elm);
                // remove mandatory and loop attributes
                trailer.remove(DocumentHelper.createAttribute(trailer, "minOccurs", ""));
                trailer.remove(DocumentHelper.createAttribute(trailer, "maxOccurs", ""));
            }
        }
        return trailer;
    }

    /**
     * Define an element of type FunctionalGroup for the declaration of messages, included in the X12 envelope.
     * 
     * @return Element
     * @throws VelnonexException
     */
    private Element getX12FunctionalGroup() throws VelnonexException {
        // Builds a FunctionalGroup whose sequence is the group header, a FunctionalGroupDetail
        // holding one or more Message refs, and the group trailer; missing header or trailer
        // segments are simply left out.
        Element group = DocumentHelper.createElement("xsd:element");
        group.addAttribute("name", "FunctionalGroup");

        //Add Annotation
        if (isAnnotationSet()) {
            Element annot = getAnnotation("X12 functional group");
            if (annot != null) group.add(annot);
        }

        Element cType = DocumentHelper.createElement("xsd:complexType");
        Element sequence = DocumentHelper.createElement("xsd:sequence");

        Element gr = DocumentHelper.createElement("xsd:element");
        gr.addAttribute("name", "FunctionalGroupDetail");
        gr.addAttribute("minOccurs", "1");
        gr.addAttribute("maxOccurs", "1");
        Element cTypeGr = DocumentHelper.createElement("xsd:complexType");
        Element sequenceGr = DocumentHelper.createElement("xsd:sequence");
        cTypeGr.add(sequenceGr);

        Element msg = DocumentHelper.createElement("xsd:element");
        msg.addAttribute("ref", "Message");
        msg.addAttribute("minOccurs", "1");
        msg.addAttribute("maxOccurs", "unbounded");
        sequenceGr.add(msg);
        gr.add(cTypeGr);

        cType.add(sequence);
        group.add(cType);

        Element _g_header = getFGHeader();
        Element _g_trailer = getFGTrailer();

        // The header is placed inline rather than referenced, so the exactly-once cardinality
        // stripped in getFGHeader is set again on the element itself.
        if (_g_header != null) {
            _g_header.addAttribute("minOccurs", "1");
            _g_header.addAttribute("maxOccurs", "1");
            sequence.add(_g_header);
        }
        //insert element for group msg
        sequence.add(gr);

        if (_g_trailer != null) {
            _g_trailer.addAttribute("minOccurs", "1");
            _g_trailer.addAttribute("maxOccurs", "1");
            sequence.add(_g_trailer);
        }
        return group;
    }
}
