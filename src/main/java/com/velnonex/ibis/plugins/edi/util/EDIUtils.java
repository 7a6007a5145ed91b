/*
 * Static helpers for EDI rule handling. They convert qualifier code lists between a verbose
 * List/Code/Restrictions layout and a compact l/c/r/e layout, and split raw EDI text into one
 * segment per line while honouring escape characters. They also load, store, delete and list rule
 * files through the server's EDI data facade, the repository and the blocking client. Uploading a
 * rule stores it, writes an audit entry and user metadata, then builds four XML schemas from the
 * stored copy, so schema generation needs the rule (and any qualifier under the same name) already
 * stored. Rule detection works either on a parsed document or by peeking at a marked buffered
 * stream; both require a Message root carrying six fixed attributes.
 */
package com.velnonex.ibis.plugins.edi.util;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.utils.WorkerUtil;
import com.velnonex.ibis.plugins.edi.Rule;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.EDIUserData;
import com.velnonex.ibis.server.data.EDIUserMetadata;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.rest.edi.EDIHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.xml.StAXUtils;
import com.velnonex.ibis.utils.xml.XMLSchemaGenerator;
import com.velnonex.ibis.utils.xml.XMLSchemaGeneratorFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.impl.xpath.regex.ParseException;
import org.apache.xerces.impl.xpath.regex.RegularExpression;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Every member is static and the only fields are constants, so the class is used without an
 * instance and calls share nothing but the logger.
 */
public class EDIUtils {

    private static final IBISTracer Tracer = IBISTracer.getTracer(EDIUtils.class);

    /**
     * Message key used when a lower-level exception is wrapped in VelnonexException.
     */
    public static final String ERROR = "Error";

    /**<p>
     * convert a compact qualifier into a valid Qualifer XML document.
     * </p>
     */
    public static Element convertCompact2QualifierList(Element compactQualifier) {
        // A null root is rejected up front with an explicit message instead of failing later
        // inside isCompactQualifier.
        if (compactQualifier == null) {
            throw new NullPointerException("Compact qualifier is null!");
        }
        // Both the element name and the compact flag must hold. isCompactQualifier may strip the
        // compact attribute from the input when it also finds List children; this method then
        // falls through to the IllegalArgumentException below.
        if (compactQualifier.getName().equals("Qualifier") && isCompactQualifier(compactQualifier)) {
            //create new XML document
            Element qualifierElement = DocumentHelper.createElement("Qualifier");
            //get list elements
            List<Element> compactListElements = compactQualifier.elements("l");
            // Each compact l becomes a List. A missing id is written as an empty id attribute,
            // while name is copied only when present, so absent names stay absent.
            for (Element compactListElement : compactListElements) {
                //create list element
                Element listElement = qualifierElement.addElement("List");
                listElement.addAttribute("id", compactListElement.attributeValue("id", ""));
                if (compactListElement.attributeValue("name") != null) {
                    listElement.addAttribute("name", compactListElement.attributeValue("name", ""));
                }
                //get code elements
                List<Element> compactCodeElements = compactListElement.elements("c");
                //create code element in list element
                for (Element compactCodeElement : compactCodeElements) {
                    // The code value moves from the v attribute of c into the text of Code, e.g.
                    // <c v="ZZ" def="Mutually defined"/> becomes <Code def="Mutually
                    // defined">ZZ</Code>. A missing v gives an empty Code.
                    Element codeElement = listElement.addElement("Code");
                    codeElement.setText(compactCodeElement.attributeValue("v", ""));
                    if (compactCodeElement.attributeValue("def") != null) {
                        codeElement.addAttribute("def", compactCodeElement.attributeValue("def", ""));
                    }
                }

                //get restriction element
                Element compactRestrictions = compactListElement.element("r");
                // No Restrictions element is written when r is missing or has no child elements at
                // all. An r whose children are not e elements still yields an empty Restrictions
                // element.
                if (compactRestrictions == null || compactRestrictions.elements().isEmpty()) {
                    continue;
                }

                //add restriction element to list element
                Element restrictionsElement = listElement.addElement("Restrictions");

                //copy code elements
                //first get code elements in restriction element
                List<Element> compactRestrictionElements = compactRestrictions.elements("e");
                // Each restriction e becomes an Element carrying the same id (empty when missing)
                // and optional name, and its c codes are converted exactly like the list codes
                // above.
                for (Element compactRestrictionElement : compactRestrictionElements) {
                    //add new Element element to restrictionElement
                    Element restrictionElement = restrictionsElement.addElement("Element");
                    //add attribute
                    restrictionElement.addAttribute("id", compactRestrictionElement.attributeValue("id", ""));
                    if (compactRestrictionElement.attributeValue("name") != null) {
                        restrictionElement.addAttribute("name", compactRestrictionElement.attributeValue("name", ""));
                    }

                    //get list of codes from compactRestrictionElement element
                    List<Element> compactRestrictionCodes = compactRestrictionElement.elements("c");
                    for (Element compactRestrictionCode : compactRestrictionCodes) {
                        //create new code element
                        Element codeElement = restrictionElement.addElement("Code");
                        //set code value
                        codeElement.setText(compactRestrictionCode.attributeValue("v", ""));
                        if (compactRestrictionCode.attributeValue("def") != null) {
                            codeElement.addAttribute("def", compactRestrictionCode.attributeValue("def", ""));
                        }
                    }
                }
            }

            // The result is a standalone element not attached to any document; the input element
            // is left unchanged apart from what isCompactQualifier may remove.
            return qualifierElement;
        }
        // Reached when the root is not named Qualifier, or is not (or no longer) flagged compact.
        throw new IllegalArgumentException("Qualifier is not a compact qualifier!");
    }

    /**
     * Convert qualifier list into compact mode.  
     * 
     * @param qualifier
     * @return converted qualifier 
     */
    public static Element convertQualifierList2Compact(Element qualifier) {
        // Stays null, and is returned as null, when the input is null or its root is not named
        // Qualifier; callers must check for null because no exception is thrown.
        Element converted = null;

        if (qualifier != null && qualifier.getName().equals("Qualifier")) {

            converted = DocumentHelper.createElement("Qualifier");
            // The compact flag is what isCompactQualifier and convertCompact2QualifierList check,
            // so a result without List children can be converted back.
            converted.addAttribute("compact", "true");

            List<Element> ql = qualifier.elements("List");
            for (Element _l : ql) {
                // A List with no child elements is dropped entirely, so empty lists do not survive
                // a round trip through the compact form.
                if (!_l.elements().isEmpty()) {

                    Element l = DocumentHelper.createElement("l");

                    l.addAttribute("id", _l.attributeValue("id"));
                    if (_l.attributeValue("name") != null) {
                        l.addAttribute("name", _l.attributeValue("name"));
                    }

                    List<Element> codes = _l.elements("Code");
                    for (Element _c : codes) {
                        Element c = DocumentHelper.createElement("c");
                        // Reverse of the compact expansion: the Code text becomes the v attribute,
                        // e.g. <Code def="Mutually defined">ZZ</Code> becomes <c v="ZZ"
                        // def="Mutually defined"/>.
                        c.addAttribute("v", _c.getText());
                        if (_c.attributeValue("def") != null) {
                            c.addAttribute("def", _c.attributeValue("def"));
                        }

                        l.add(c);
                    }

                    Element restrictions = _l.element("Restrictions");
                    // The r element is added only when Restrictions has child elements, matching
                    // the emptiness check in convertCompact2QualifierList.
                    if (restrictions != null && !restrictions.elements().isEmpty()) {
                        Element res = DocumentHelper.createElement("r");
                        List<Element> el = restrictions.elements("Element");

                        for (Element _e : el) {
                            Element e = DocumentHelper.createElement("e");

                            e.addAttribute("id", _e.attributeValue("id"));
                            // Presence is tested through the attribute object rather than its
                            // value; in both cases name is copied only when it exists on the
                            // source.
                            if (_e.attribute("name") != null) {
                                e.addAttribute("name", _e.attributeValue("name"));
                            }

                            List<Element> codesR = _e.elements("Code");
                            for (Element _c : codesR) {
                                Element c = DocumentHelper.createElement("c");
                                c.addAttribute("v", _c.getText());
                                if (_c.attributeValue("def") != null) {
                                    c.addAttribute("def", _c.attributeValue("def"));
                                }

                                e.add(c);
                            }

                            res.add(e);
                        }

                        l.add(res);

                    }

                    // The l element is attached only after its codes and restrictions are filled
                    // in; the returned root itself is detached from any document.
                    converted.add(l);
                }
            }
        }
        return converted;
    }

    /**
     * Formats a complete EDI source stream by placing a carriage return (line feed)
     * after each segment delimiter.
     *
     * @param ediData, the complete edi data
     * @param segmentDelimiter, the delimiter for the segments
     * @param escapeDelimiter, the escape delimiter
     * @return the same edi data but with line feeds after each segment
     */
    public static String formatEDIData(String ediData, String segmentDelimiter, String escapeDelimiter) {
        // Null or unset data and an unset delimiter return the data unchanged, which also keeps
        // the loop below from searching for an empty delimiter.
        if (StringUtil.isNotSet(ediData) || StringUtil.isNotSet(segmentDelimiter)) {
            return ediData;
        }

        final String newLine = "\n";
        final int newLineLength = newLine.length();

        // When the delimiter is anything but LF or CRLF, every CR and LF is stripped first so the
        // only line breaks in the result are the inserted ones; with a line-break delimiter the
        // existing breaks are kept because they mark segments.
        String tmpText = ediData;

        //segments should be single line
        if (!segmentDelimiter.equals(newLine) && !segmentDelimiter.equals("\r\n")) {
            //Windows and Unix compatibility
            tmpText = ediData.replaceAll("\r", "").replaceAll("\n", "");
        }

        // Trace with delimiter ' and escape ?: for A+B?'C'D' the first ' at index 4 follows one ?,
        // so it is skipped and the search moves on to the ' at index 6; a newline is inserted
        // after it and another after the final ', giving A+B?'C', newline, D', newline.
        StringBuilder buffer = new StringBuilder(tmpText);
        int currentPos = 0;
        // currentPos always points just past the last consumed delimiter or inserted newline, so
        // each search starts in text not yet processed.
        int idx = buffer.indexOf(segmentDelimiter, currentPos);
        final int segmentDelimiterLength = segmentDelimiter.length();
        while (idx != -1) {
            idx += segmentDelimiterLength;
            String fragment = buffer.substring(currentPos, idx);
            currentPos = idx;
            // While the fragment ends in an escaped delimiter, the fragment grows to the next
            // delimiter instead of getting a newline. Only the piece since the previous delimiter
            // is checked, which suffices because escapes sit directly before the delimiter.
            while (isEscaped(fragment, segmentDelimiter, escapeDelimiter)) {
                idx = buffer.indexOf(segmentDelimiter, currentPos);
                // An escaped delimiter with no later delimiter ends the inner search; the newline
                // is then inserted after that escaped delimiter and the outer loop finds nothing
                // more.
                if (idx == -1) {
                    break;
                }
                idx += segmentDelimiterLength;
                fragment = buffer.substring(currentPos, idx);
                currentPos = idx;
            }
            // Inserting shifts all later text by the newline length, so currentPos is advanced
            // past it before the next search.
            buffer.insert(currentPos, newLine);
            currentPos += newLineLength;
            idx = buffer.indexOf(segmentDelimiter, currentPos);
        }
        return buffer.toString();
    }

    /**
     * Reads the compact attribute with false as default; Boolean.parseBoolean treats any value
     * other than a case-insensitive true as false.
     */
    public static boolean isCompactQualifier(Element qualifierListRootElement) {
        if (qualifierListRootElement == null) {
            throw new NullPointerException("Compact qualifier is null!");
        }
        boolean isCompact = Boolean.parseBoolean(qualifierListRootElement.attributeValue("compact", "false"));
        // This check mutates the given element: the compact attribute is removed, so later calls
        // on the same element also report false.
        if (isCompact && !qualifierListRootElement.elements("List").isEmpty()) {
            //cleanup broken qualifier files: compact flag set although List elements are present
            qualifierListRootElement.remove(qualifierListRootElement.attribute("compact"));
            return false;

        }

        return isCompact;
    }

    /**
     * Determine whether an escaped delimiter is at the end of a fragment. It <b>assumes</b> that
     * fragment ends with the <b>endDelimiter</b>.
     * @param fragment, a piece of the complete edi data
     * @param endDelimiter, the delimiter for the segments
     * @param escapeDelimiter, the escape delimiter
     * @return true when the fragment contains an escaped delimiter
     */
    public static boolean isEscaped(String fragment, String endDelimiter, String escapeDelimiter) {
        // An unset fragment or delimiter means no escape can be detected, so the answer is false
        // rather than an exception.
        if (StringUtil.isNotSet(fragment) || StringUtil.isNotSet(endDelimiter) || StringUtil.isNotSet(escapeDelimiter)) {
            return false;
        }

        StringBuilder builder = new StringBuilder(fragment);
        int start = builder.length() - endDelimiter.length();
        int end = builder.length();
        // A fragment shorter than the delimiter gives a negative start and cannot end with the
        // delimiter, so false is returned.
        if (start < 0 || end < 0 || start > end) {
            return false;
        }
        //remove endDelimiter from copy of fragment
        builder.delete(start, end);
        // Counts how many escape sequences directly precede the delimiter by peeling them off the
        // copy's end one at a time.
        int cnt = 0;
        while (builder.length() > 0 && endsWith(builder, escapeDelimiter)) {
            builder.delete(builder.length() - escapeDelimiter.length(), builder.length());
            cnt++;
        }

        // An odd count means the last escape applies to the delimiter. With ' and ?, AB?' gives 1
        // and is escaped, while AB??' gives 2: the escape escapes itself and the delimiter is
        // real.
        return (cnt % 2 != 0);
    }

    /**
     * Compares the builder's tail with the escape string, so multi-character escapes work; a
     * builder shorter than the escape or an unset escape yields false.
     */
    private static boolean endsWith(StringBuilder builder, String escapeDelimiter) {
        if (builder == null || builder.length() == 0) {
            return false;
        }
        if (StringUtil.isNotSet(escapeDelimiter)) {
            return false;
        }

        int builderLength = builder.length();
        int escDelimLength = escapeDelimiter.length();

        if (builderLength < escDelimLength) {
            return false;
        }

        String builderEnd = builder.substring(builderLength - escDelimLength, builderLength);
        return builderEnd.equals(escapeDelimiter);
    }

    /**
     * Takes "Qualifier" elements out of the document and returns them in a list.
     * @param ruleDocument, rule document to process
     * @return a list of Qualifier elements or an empty list
     */
    public static List<Element> removeQualifiers(Document ruleDocument) {
        // A null document gives an empty list, so callers can iterate without a null check.
        if (ruleDocument == null) {
            return new ArrayList<Element>(0);
        }
        // Only direct children of the root named Qualifier are taken; Qualifier elements deeper in
        // the tree stay in place.
        List<Element> qualifierElements = getQualifierElements(ruleDocument);
        if (qualifierElements != null && !qualifierElements.isEmpty()) {
            //detach qualifier elements from rule document
            for (Element qualifierElement : qualifierElements) {
                // After detach the elements have no parent, so the rule document no longer
                // contains them while the returned list still holds them.
                qualifierElement.detach();
            }
        }
        return qualifierElements;
    }

    /**
     * Detaches every direct Qualifier child from the rule and wraps one in a new document: the
     * first found, replaced by each later one that has child elements. An empty Qualifier followed
     * by a filled one yields the filled one; a filled one followed by an empty one keeps the
     * first. All Qualifiers leave the rule either way; with none, or a null input, the result is
     * null.
     */
    public static Document getQualifierDocumentFromRule(Document ruleDocument) {
        if (ruleDocument == null) {
            return null;
        }

        Document qDoc = null;

        Element root = ruleDocument.getRootElement();
        if (root != null) {
            List<Element> qualifierElements = root.elements("Qualifier");
            for (Element qualifierElement : qualifierElements) {
                // detach returns the element itself without a parent, which is what createDocument
                // needs for a new root.
                qualifierElement = (Element) qualifierElement.detach();
                if (qDoc == null) {
                    qDoc = DocumentHelper.createDocument(qualifierElement);
                } else {
                    List<Element> subElements = qualifierElement.elements();
                    if (!subElements.isEmpty()) {
                        qDoc = DocumentHelper.createDocument(qualifierElement);
                    }
                }
            }
        }
        return qDoc;
    }

    /**
     * Returns all "Qualifier" element from the document passed in.
     * @param ruleDocument, rule document to process
     * @return a list of Qualifier elements or an empty list
     */
    public static List<Element> getQualifierElements(Document ruleDocument) {
        // Only direct children of the root are returned; a null document or a document without a
        // root gives a new empty list.
        if (ruleDocument == null) {
            return new ArrayList<Element>(0);
        }
        Element root = ruleDocument.getRootElement();
        if (root != null) {
            return root.elements("Qualifier");
        }
        return new ArrayList<Element>(0);
    }

    /**
     * Each of these getters reads one named file from the fixed rule metadata folder in the
     * repository; the overloads without a tag name pass null on to the lookup.
     */
    public static InputStream getEDIGASMessages() throws VelnonexException {
        return getRuleMetaFileFromRepository("EDIGAS-MESSAGES.xml");
    }

    public static InputStream getEDIGASSubset() throws VelnonexException {
        return getRuleMetaFileFromRepository("EDIGAS-MESSAGES.xml");
    }

    public static InputStream getEDIGASEnveloper() throws VelnonexException {
        return getEDIGASEnveloper(null);
    }

    public static InputStream getEDIGASEnveloper(String tagName) throws VelnonexException {
        return getRuleMetaFileFromRepository("EDIFACT-ENVELOPER.xml", tagName);
    }

    public static InputStream getEDIFACTEnveloper() throws VelnonexException {
        return getEDIFACTEnveloper(null);
    }

    public static InputStream getEDIFACTEnveloper(String tagName) throws VelnonexException {
        return getRuleMetaFileFromRepository("EDIFACT-ENVELOPER.xml", tagName);
    }

    public static InputStream getEDIFACT_CONTROL_32() throws VelnonexException {
        return getRuleMetaFileFromRepository("EDIFACT-CONTRL-3.2.xml");
    }

    public static InputStream getX12Enveloper() throws VelnonexException {
        return getX12Enveloper(null);
    }

    public static InputStream getX12Enveloper(String tagName) throws VelnonexException {
        return getRuleMetaFileFromRepository("X12-ENVELOPER.xml", tagName);
    }

    public static InputStream getDATANORMEnveloper() throws VelnonexException {
        return getDATANORMEnveloper(null);
    }

    public static InputStream getDATANORMEnveloper(String tagName) throws VelnonexException {
        return getRuleMetaFileFromRepository("DATANORM-ENVELOPER.xml", tagName);
    }

    /**
     * Single-name convenience: wraps the name in a one-element array and returns the first
     * document, or null when the name is unset or the lookup failed.
     */
    public static Document getRuleDocFromServer(String fileName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getRuleDocFromServer(): name=" + fileName);
        }
        if (StringUtil.isNotSet(fileName)) {
            return null;
        }
        String[] name = { fileName };
        Document[] doc = getRuleDocFromServer(name);
        if (doc == null) {
            return null;
        }
        return doc[0];
    }

    /**
     * Any exception from the worker lookup is logged and turned into a null result, so callers see
     * failure only as null.
     */
    public static Document[] getRuleDocFromServer(String[] fileName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getRuleDocFromServer() - " + fileName);
        }
        try {
            return WorkerUtil.getDocuments("", fileName);
        } catch (Exception e) {
            Tracer.error("RuleEditorPanel.getRuleDocFromServer(): ", e);
        }
        return null;
    }

    public static InputStream getRuleMetaFileFromRepository(String ruleFileName) throws VelnonexException {
        return getRuleMetaFileFromRepository(ruleFileName, null);
    }

    /**
     * The tag name is handed to the repository unchanged; the untagged overloads pass null.
     */
    private static InputStream getRuleMetaFileFromRepository(String ruleFileName, String tagName)
              throws VelnonexException {
        try {
            // For example, EDIFACT-ENVELOPER.xml resolves to /Global/System/EDI Specification/Rule
            // Metadata/EDIFACT-ENVELOPER.xml.
            String repositoryFilePath = "/Global/System/EDI Specification/Rule Metadata/" + ruleFileName;
            return GenericRepositoryAccess.getInstance().getInputStream(repositoryFilePath, tagName);
        } catch (IOException e) {
            // An IOException is logged and then wrapped, so callers only ever see
            // VelnonexException from this lookup.
            Tracer.error("Can not read EDI rule metadata file from repository", e);
            // IOException is logged and wrapped, so callers see only VelnonexException.
            throw new VelnonexException("", e);
        }
    }

    public static InputStream getExistingEDIRuleContent(String ruleName) throws VelnonexException {
        // The existence check comes first, so a missing rule produces a VelnonexException naming
        // the rule rather than an IOException from getRule; read failures afterwards are logged
        // and wrapped with the ERROR key.
        if (!ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().existsRule(ruleName)) {
            throw new VelnonexException("EDI rule " + ruleName + " does not exist in cache!");
        }
        try {
            return ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getRule(ruleName);
        } catch (IOException ex) {
            Tracer.error("downloadEDIRuleFile()", ex);
            throw new VelnonexException(ERROR, ex);
        }
    }

    public static InputStream getEDIRuleSchemaContent(String ruleName) throws VelnonexException {
        // Same pattern as getExistingEDIRuleContent, applied to the schema store of the data
        // facade.
        if (!ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().existsSchema(ruleName)) {
            throw new VelnonexException("EDI Schema " + ruleName + " does not exist in cache!");
        }
        try {
            return ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getSchema(ruleName);
        } catch (IOException ex) {
            Tracer.error("downloadEDIRuleSchemaFile()", ex);
            throw new VelnonexException(ERROR, ex);
        }
    }

    public static Document getGeneratedEDIRuleContent(
            String messageName, String igmlFileName, String standard) throws VelnonexException {
       if (Tracer.isDebugEnabled()) {
           Tracer.debug("generateEDIRuleFile(): name=" + messageName + "   file=" + igmlFileName + "   standard=" + standard);
       }
       try {
           // The extension selects the generator: a .zip archive goes to UneceDir2Rule, which
           // works in the server temp directory, and any other file is read by IGML2Rule with
           // message name and standard. A null file name throws NullPointerException here, which
           // the generic catch wraps.
           if (!igmlFileName.endsWith(".zip")) {
               IGML2Rule generator = new IGML2Rule(igmlFileName, messageName, standard);
               generator.generateRules();
               return  generator.getRuleDocument();
           }
           else {
               UneceDir2Rule generator = new UneceDir2Rule(new File(IBISController.getIBISTempDirectory()));
               generator.parse(messageName, igmlFileName);
               return  generator.getRuleDocument();
           }
       }
       catch (VelnonexException e) {
           Tracer.error("generateEDIRuleFile(): standard=" + standard, e);
           throw e;
       }
       catch (Exception e) {
           throw new VelnonexException(ERROR, e);
       }
   }

     public static void uploadEDIRule(String ruleName, byte[] ruleContent, String loggedInUser) throws VelnonexException {
         //create rule file
        try {
            // ruleContent must not be null: its length is read before anything is stored, and the
            // resulting NullPointerException is not caught by the IOException handler.
            Tracer.debugf("uploadEDIRule(): %s (size=%s)", ruleName, ruleContent.length);
            String auditLogIdentifier = EDIHelper.getAuditLogIdentifier(ruleName);
            // The rule is written first; the audit entry and user metadata are recorded only after
            // a successful write, and a write failure skips them and the schemas.
            ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().updateRule(ruleName, new ByteArrayInputStream(ruleContent));
            //create audit log event
            IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog(auditLogIdentifier, ruleName, true, "", loggedInUser, null);
            //update meta data
            updateEDIRuleMetaDataEvent(ruleName, loggedInUser);
            Tracer.debugf("uploadEDIRule(): rule file created [%s]", ruleName);
       } catch (IOException e) {
            Tracer.error("uploadEDIRule()", e);
           throw new VelnonexException("Error uploading EDI rule", e);
       }
        // Schemas are built after the try so a generation failure raises its own VelnonexException
        // and is not reported as an upload error. They read the rule back from the data facade, so
        // the rule must be stored first. If generation fails, the rule, audit entry and metadata
        // are already written.
        generateEDIRuleSchema(ruleName);


    }

     public static void uploadEDIId (String filepath, byte[] messageContent, String loggedInUser) throws VelnonexException {
        try {
            // messageContent must not be null, because its length is logged before storing and
            // only IOException is caught.
            Tracer.debugf("uploadEDIIds size: %s ", messageContent.length);
            // The key joins filepath and a fixed file name with the platform's File.separator, so
            // it reads dir/ListOfGeneratedEDIIds.xml on Unix-like systems and
            // dir\ListOfGeneratedEDIIds.xml on Windows.
            String ediKeyName = filepath  + File.separator + "ListOfGeneratedEDIIds.xml";
            ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().updateEDIId(ediKeyName,
                                                                                                 new ByteArrayInputStream(messageContent));

            //create audit log event
            IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogAddEDIRules", ediKeyName, true, "", loggedInUser, null);

           Tracer.debugf("uploadedEDIIds");

       } catch (IOException e) {
            Tracer.error("uploadEDIId", e);
           throw new VelnonexException("Error uploading EDI ID", e);
       }

    }

    /**
     * Writes four schemas in the order short rd, short vb, long rd, long vb; for ORDERS.xml these
     * are ORDERS-shortTags-rd.xsd, ORDERS-shortTags-vb.xsd, ORDERS-longTags-rd.xsd and
     * ORDERS-longTags-vb.xsd. A failure stops the sequence with earlier schemas already stored,
     * and any exception is wrapped in one VelnonexException naming the rule.
     */
    private static void generateEDIRuleSchema(String ruleName) throws VelnonexException {

        Tracer.debugf("generateEDIRuleSchema for rule '%s'", ruleName);
        try {
            //generate short and long tag schemas for both schema styles (0 = rd, 1 = vb)
            generateEDIRuleShortSchema(ruleName, createSchemaGenerator(ruleName, 0), 0);
            generateEDIRuleShortSchema(ruleName, createSchemaGenerator(ruleName, 1), 1);
            generateEDIRuleLongSchema(ruleName, createSchemaGenerator(ruleName, 0), 0);
            generateEDIRuleLongSchema(ruleName, createSchemaGenerator(ruleName, 1), 1);
        } catch (Exception e) {
            Tracer.warn("generateEDIRuleSchema(): Cannot create xml schema generator!");
            throw new VelnonexException("Error generating EDI rule schema for rule '" + ruleName + "'", e);
        }
    }

    private static XMLSchemaGenerator createSchemaGenerator(String ruleName, int schemaStyle) throws VelnonexException,
              IOException {
        // The rule is parsed from the data facade, so it must already be stored under ruleName.
        Document ruleDocument = getEDIRuleDocument(ruleName);
        XMLSchemaGenerator generator = XMLSchemaGeneratorFactory.getInstance(ruleDocument, schemaStyle);
        final EDIFormat format = getEdiFormat(ruleName);
        // The format decides the envelope: EDIFACT and EDIGAS share the EDIFACT enveloper, while
        // X12 and DATANORM use their own. Any other format gets neither an interchange header nor
        // envelope rules.
        if (format.isEDIFACT() || format.isEDIGAS()) {
            generator.setInterchangeHeader(true);
            generator.setEnvRules(XmlUtil.getDocument(getEDIFACTEnveloper()));
        } else if (format.isX12()) {
            generator.setInterchangeHeader(true);
            generator.setEnvRules(XmlUtil.getDocument(getX12Enveloper()));
        } else if (format.isDATANORM()) {
            generator.setInterchangeHeader(true);
            generator.setEnvRules(XmlUtil.getDocument(getDATANORMEnveloper()));
        }

        // Annotations are switched off for every generated schema, whatever the style.
        generator.setAnnotation(false);

        // A qualifier is attached only when one is stored under the rule's own name, which is how
        // uploadEDIQualifierRule stores it.
        if (ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().existsQualifier(ruleName)) {
            Document qualifierDocument = getEDIRuleQualifierDocument(ruleName);
            generator.setQualifier(qualifierDocument);
        }
        return generator;
    }

    private static EDIFormat getEdiFormat(String ruleName) throws IOException {
        // The stored rule is read a second time, this time through Rule, only to obtain its
        // standard for EDIFormat.
        Rule ediRule = new Rule(ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getRule(ruleName));
        return new EDIFormat(ediRule.getStandard());
    }

    /**
     * Read failures and parse failures are logged and rethrown with different messages so the
     * cause can be told apart; the parse branch relies on XmlUtil.getDocument signalling errors as
     * VelnonexException.
     */
    private static Document getEDIRuleQualifierDocument(String ruleName) throws VelnonexException {
        try {
            InputStream inputStream = ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getRuleQualifier(ruleName);
            return XmlUtil.getDocument(inputStream);
        } catch (IOException e) {
            Tracer.error("getEDIRuleQualifierDocument()", e);
            throw new VelnonexException("Failed reading rule qualifier document for rule " + ruleName, e);
        } catch (VelnonexException e) {
            Tracer.error("getEDIRuleQualifierDocument()", e);
            throw new VelnonexException("Failed parsing rule qualifier document for rule " + ruleName, e);
        }
    }

    private static Document getEDIRuleDocument(String ruleName) throws IOException, VelnonexException {
        InputStream inputStream = ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getRule(ruleName);
        return XmlUtil.getDocument(inputStream);
    }

    private static void generateEDIRuleLongSchema(String ruleName, XMLSchemaGenerator generator, int schemaStyle) throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("generateEDIRuleLongSchema()");
        }

        // The long variant passes xmlTag as the generator's tag name attribute and the short
        // variant passes id; apart from the file name this is the only difference between them.
        generator.setTagNameAttribute("xmlTag");

        final String schemaLongFileName = getLongSchemaFileName(ruleName, schemaStyle);
        generateEDIRuleSchema(schemaLongFileName, generator);
    }

    private static void generateEDIRuleShortSchema(String ruleName, XMLSchemaGenerator generator, int schemaStyle) throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("generateEDIRuleShortSchema()");
        }

        generator.setTagNameAttribute("id");

        final String schemaShortFileName = getShortSchemaFileName(ruleName, schemaStyle);
        generateEDIRuleSchema(schemaShortFileName, generator);
    }

    private static void generateEDIRuleSchema(String schemaFileName, XMLSchemaGenerator generator) throws VelnonexException {
        try {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("generateEDIRuleSchema(): create schema file=" + schemaFileName);
            }
            // The generated document is turned into a stream and stored in the data facade under
            // the schema file name; an IOException there is logged and wrapped with an empty
            // message key.
            InputStream schemaData = XmlUtil.documentToInputStream(generator.generate());
            ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().setSchema(schemaFileName, schemaData);
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("generateEDIRuleSchema(): schema created [" + schemaFileName + "] and stored in cache");
            }

        } catch (IOException e) {
            Tracer.error("Cannot set schema file to cache!");
            throw new VelnonexException("", e);
        }
    }

    /**
     * Style 0 gives -rd and 1 gives -vb; any other style gives no suffix, e.g. ORDERS.xml with
     * style 2 maps to ORDERS-shortTags.xsd.
     */
    private static String getSchemaStylePrefix(int schemaStyle) {
        String stylePrefix = "";
        if (schemaStyle == 0) {
            stylePrefix = "-rd";
        } else if (schemaStyle == 1) {
            stylePrefix = "-vb";
        }
        return stylePrefix;
    }

    private static String getLongSchemaFileName(String ruleName, int schemaStyle) {
        return getSchemaFileName(ruleName, "-longTags"+getSchemaStylePrefix(schemaStyle));
    }

    private static String getShortSchemaFileName(String ruleName, int schemaStyle) {
        return getSchemaFileName(ruleName, "-shortTags"+getSchemaStylePrefix(schemaStyle));
    }

    private static String getSchemaFileName( String ruleName, String schemaPrefix) {
        // Assumes a four-character extension such as .xml: ORDERS.xml becomes ORDERS, then
        // ORDERS-longTags-vb.xsd. Names shorter than four characters throw
        // StringIndexOutOfBoundsException, and longer extensions lose only their last four
        // characters.
        final int fileExtensionLength = 4;
        final String ruleBaseName = ruleName.substring(0, ruleName.length() - fileExtensionLength);
        return ruleBaseName + schemaPrefix + ".xsd";
    }

    /**
     * Stores the qualifier under the given name, then regenerates all four schemas for a rule of
     * that same name. The name must therefore match a stored rule; if it does not, schema
     * generation fails after the qualifier has already been saved.
     */
    public static void uploadEDIQualifierRule(String qualifierRuleName, byte[] ruleContent) throws VelnonexException {
        try {
            Tracer.debugf("uploadEDIQualifierRule(): %s", qualifierRuleName);
            ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().setRuleQualifier(qualifierRuleName, new ByteArrayInputStream(ruleContent));
        } catch (IOException e) {
            Tracer.error("uploadEDIQualifierRule()", e);
            throw new VelnonexException("Error uploading EDI qualifier rule", e);
        }
         generateEDIRuleSchema(qualifierRuleName);
    }

    public static boolean isMatchingRegularExpression(String data, RegularExpression regularExpression) {
        // Unset data or a null expression yields false, even for a pattern that would match the
        // empty string.
        if (StringUtil.isSet(data) && regularExpression != null) {
            //Check the data property string with regular expression
            return regularExpression.matches(data);
        }
        return false;
    }

    public static RegularExpression compileRegularExpression(String regularExpression) throws VelnonexException {
        try {
            // The Xerces option X selects XML Schema regular expression syntax, the dialect of XSD
            // pattern facets.
            String xmlSchemaRegularExpressionOption = "X";
            return new RegularExpression(regularExpression, xmlSchemaRegularExpressionOption);
        } catch (ParseException e) {
            // The pattern is passed as a message argument so the error can show which expression
            // failed to compile.
            String errorKey = "EDIParser.Error.CannotCompileRegularExpression";
            throw new VelnonexException(errorKey, e, regularExpression);
        }
    }

    public static List<EDIRuleDetails> getEDIRuleListFromServer() throws VelnonexException {
        // Uses the blocking client, so the call waits for the server; each returned string
        // describes one rule as a delimited row.
        I_IBISClientInterface client = IBISClient.getBlockingInstance();
        List<String> objectList = client.getObjectList(CurrentUser.getName(), "", "edi_config_files_details");
        List<EDIRuleDetails> ruleList = new ArrayList<EDIRuleDetails>(objectList.size());
        for (String object : objectList) {
            EDIRuleDetails rule = createEDIRuleDetails(object);
            ruleList.add(rule);
        }
        return ruleList;
    }

    private static EDIRuleDetails createEDIRuleDetails(String object) {
        // Each row needs at least twelve @@@-separated fields in fixed order, from file name
        // through modified time; fewer fields make get throw IndexOutOfBoundsException, and extra
        // fields are ignored.
        final List<String> rowDetails = StringUtil.explode("@@@", object);
        EDIRuleDetails details = new EDIRuleDetails();
        details.setFileName(rowDetails.get(0));
        details.setStandard(rowDetails.get(1));
        details.setType(rowDetails.get(2));
        details.setAgency(rowDetails.get(3));
        details.setRelease(rowDetails.get(4));
        details.setVersion(rowDetails.get(5));
        details.setComment(rowDetails.get(6));
        details.setQualifier(rowDetails.get(7));
        details.setSchema(rowDetails.get(8));
        details.setAssociationAssigned(rowDetails.get(9));
        details.setModifiedBy(rowDetails.get(10));
        details.setModifiedTime(rowDetails.get(11));
        return details;
    }

    /**
     * Lists all rules under the path with no file name filter and no tag name.
     */
    public static List<EDIRuleDetails> getEDIRuleListFromRepository(String repositoryPath, boolean recursive) throws VelnonexException {
        return getEDIRuleListFromRepository(repositoryPath, "", recursive, null);
    }

    /**
     * Return a list of <b>EDIRuleDetails</b> instances for the EDI rule files contained in the
     * given repository path. If a <b>fileName</b> is given and the search is not recursive, return
     * just one entry for this rule file.
     * @param repositoryPath the path to search for EDI rule files
     * @param fileName name of the file to process
     * @param isRecursive if <b>true</b> then sub-directories are processed too
     * @param tagName tag name or <b>null</b>
     * @return a list of EDI Rule Details
     * @throws VelnonexException if something went wrong during processing
     */
    public static List<EDIRuleDetails> getEDIRuleListFromRepository(String repositoryPath, String fileName, boolean isRecursive, String tagName) throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getEDIRuleListFromRepository(): path=" + repositoryPath);
        }

        try {
            RepositoryAccess repositoryAccess = GenericRepositoryAccess.getInstance();

            List<RepositoryObject> repositoryObjects = new ArrayList<RepositoryObject>();
            // A non-empty file name with a non-recursive search reads exactly one object by path.
            // Any other combination lists every object of content type application/edi+xml under
            // the path, with the file name handed to the filter.
            if (!StringUtils.isEmpty(fileName) && !isRecursive) {
                String path = getRepositoryPathWithFileName(repositoryPath, fileName);
                RepositoryObject object = repositoryAccess.getRepositoryObjectByPath(path, tagName);
                repositoryObjects.add(object);
            } else {
                RepositoryFilter filter = RepositoryFilter.createContentTypeFilter("application/edi+xml");
                filter.setFileNameUnderPath(fileName, repositoryPath, isRecursive);
                repositoryObjects.addAll(repositoryAccess.getAllRepositoryObjects(filter, tagName));
            }

            List<EDIRuleDetails> details = new ArrayList<EDIRuleDetails>(repositoryObjects.size());
            for (RepositoryObject repositoryObject : repositoryObjects) {
                // Each rule file is downloaded and parsed to read its root attributes, so one
                // unreadable or malformed file aborts the whole listing.
                Document ediRuleDocument = XmlUtil.getDocument(repositoryAccess.getInputStream(repositoryObject.getPath(), tagName));
                Element rootElement = ediRuleDocument.getRootElement();

                EDIRuleRepositoryDetails detail = new EDIRuleRepositoryDetails();
                detail.setStandard(rootElement.attributeValue("standard", ""));
                detail.setType(rootElement.attributeValue("type", ""));
                detail.setFileName(repositoryObject.getName());
                // The comment field is filled from the root's name attribute; any missing
                // attribute becomes an empty string. Qualifier, schema and modification fields
                // stay unset here.
                detail.setComment(rootElement.attributeValue("name", ""));
                detail.setVersion(rootElement.attributeValue("version", ""));
                detail.setRelease(rootElement.attributeValue("release", ""));
                detail.setAgency(rootElement.attributeValue("agency", ""));
                // These entries carry the repository path, which getPathWithFileNameRecursively
                // returns as the location of a found rule.
                detail.setRepositoryPath(repositoryObject.getPath());

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getEDIRuleListFromRepository(): add=" + detail);
                }
                details.add(detail);
            }

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("getEDIRuleListFromRepository(): list=" + details.size());
            }
            return details;

        } catch (IOException e) {
            // Only I/O failures are wrapped here; parse errors from XmlUtil propagate as their own
            // VelnonexException.
            throw new VelnonexException("Cannot download repository file content!", e);
        }
    }

    /**
     * Returns a path combined with the filename
     */
    public static String getRepositoryPathWithFileName(String repositoryPath, String fileName) {
        // Adds a slash only when missing, so /EDI and /EDI/ both give /EDI/ORDERS.xml for
        // ORDERS.xml; a null path throws NullPointerException.
        String path = repositoryPath;
        if (!path.endsWith("/")) {
            path += "/";
        }
        return path + fileName;
    }


    /**
     * Get the Path of the EDI rule file name in repository under root directory recursively.
     */
    static String getPathWithFileNameRecursively(String repositoryPath, String ruleName) throws VelnonexException {
        // Every call lists all rules under the path recursively, then returns the repository path
        // of the first entry whose file name equals ruleName exactly, case included.
        List<EDIRuleDetails> ediRulesDetails = getEDIRuleListFromRepository(repositoryPath, true);
        for (EDIRuleDetails ruleDetails : ediRulesDetails) {
            // The listing builds only EDIRuleRepositoryDetails entries, so the check always passes
            // for it and guards the cast below.
            if (ruleDetails instanceof EDIRuleRepositoryDetails) {
                String fileName = ruleDetails.getFileName();
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getPathWithFileNameRecursively(): search for ruleName=" + ruleName + ", found=" + fileName);
                }
                if (fileName.equals(ruleName)) {
                    return ((EDIRuleRepositoryDetails) ruleDetails).getRepositoryPath();
                }
            }
        }
        // Reached when no entry matches; callers such as createRulesXml get this exception instead
        // of a path.
        throw new VelnonexException("EDI rule file [" + ruleName + "] not found in repository path "+ repositoryPath +"!");
    }

    public static void setUsedRuleNameVariable(IBISPropertyHandler variableOutputPropertyHandler, String ruleName) {
        variableOutputPropertyHandler.setProperty("edi.autodetect.rule.name", ruleName);
    }

    /**
     * Builds a <rules> document with one <rule> per map key whose text is that rule's location;
     * the map's streams are never read.
     */
    public static Document createRulesXml(Map<String, InputStream> rules, IBISPropertyHandler propertyHandler) {
        String xmlString = null;
        Document document = null;
        String repoPath = "";

        try {
            // Create the document
            document = DocumentHelper.createDocument();
            Element rootElement = document.addElement("rules");

            // Without the repository path property each rule is written by its bare name; with it,
            // the recursive flag, which must be exactly the string true, picks a recursive lookup
            // over simple path joining.
            if (propertyHandler.getProperty("data.rule.repository.path") != null) {
                repoPath = propertyHandler.getProperty("data.rule.repository.path");
            }
            // Element order follows the map's key iteration order, so a HashMap gives no fixed
            // order of rule elements.
            for (String ruleName: rules.keySet()) {
                // In recursive mode each rule triggers a complete repository listing, and a rule
                // not found throws; the catch below then logs it and the document built so far is
                // returned.
                Element childElement = rootElement.addElement("rule");

                // We need to check property whether user selected "repository.path.recursive" or not.
                if (propertyHandler.getProperty("data.rule.repository.path.recursive") != null
                        && propertyHandler.getProperty("data.rule.repository.path.recursive").equals("true")) {
                    //Set path of the rule file found recursively under the repository path
                    childElement.setText(Objects.equals(repoPath, "") ? ruleName : getPathWithFileNameRecursively(repoPath, ruleName));
                } else {
                    //Set path related to repository path with file name
                    childElement.setText(
                        Objects.equals(repoPath, "")
                        ?
                        ruleName :
                        getRepositoryPathWithFileName(repoPath, ruleName));
                }
            }

            // The pretty-printed string serves only the debug log below; callers receive the
            // document itself.
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setIndent(true);
            format.setIndentSize(2);

            StringWriter sw = new StringWriter();
            XMLWriter writer = new XMLWriter(sw, format);
            writer.write(document);
            writer.flush();
            writer.close();
            xmlString = sw.toString();

            // Formatted XML content
            Tracer.debug(xmlString);
        } catch (Exception e) {
            // Errors are logged and not rethrown, so callers may get a document with fewer rule
            // elements than map entries, or only the empty root.
            Tracer.error("createRulesXml()", e);
        }

        return document;
    }

    public static void setUsedRuleNamesInVariableXml(IBISPropertyHandler variableOutputPropertyHandler, Document ruleName) {
        // Stores the whole document as an XML property under the key edi.autodetect.rule.path.
        XMLDocumentProperty headersProperty = new XMLDocumentProperty("edi.autodetect.rule.path", ruleName);
        variableOutputPropertyHandler.setProperty(headersProperty);
    }

    /**
     *
     * @param document
     *            , XML document
     * @return true if document is an EDI rule document and false otherwise.
     */
    public static boolean isEDIRuleDocument(Document document) {
        // Null documents and roots fail the check. The root must be named Message and carry all
        // six attributes standard, layout, type, name, release and version, whatever their values.
        if (document != null) {
            Element rootElement = document.getRootElement();
            if (isEDIRuleRootElement(rootElement)) {
                return hasEDIRuleRootElementAttributes(rootElement);
            }
        }

        return false;
    }

    private static boolean isEDIRuleRootElement(Element rootElement) {
        return rootElement != null && rootElement.getName().equals("Message");
    }

    private static boolean hasEDIRuleRootElementAttributes(Element rootElement) {
        return rootElement != null && rootElement.attribute("standard") != null
                && rootElement.attribute("layout") != null && rootElement.attribute("type") != null
                && rootElement.attribute("name") != null && rootElement.attribute("release") != null
                && rootElement.attribute("version") != null;
    }

    public static boolean streamContainsEDIRule(BufferedInputStream inputStream) {
        // The 10 MiB read limit lets reset rewind the stream after parsing. If the parser read
        // past that limit before finding the first element, the mark may be lost and reset fails
        // with the RuntimeException below.
        inputStream.mark(10 * 1024 * 1024); // mark stream in case it's not an EDI rule
        XMLStreamReader reader = null;
        boolean readerContainsEDIDocument = false;
        try {
            // Any parse error or unexpected content counts as not an EDI rule, and the reader is
            // closed quietly in every case.
            reader = XmlUtil.createMinimalXMLStreamReader(inputStream);
            readerContainsEDIDocument = readerContainsEDIDocument(reader);

        } catch (Exception pex) {
            // if reader throws here, this is NOT an EDI Rule.
        } finally {
            StAXUtils.closeReaderQuietly(reader);
        }
        try {
            // Rewinding happens whatever the answer, so the caller can read the stream again from
            // its start.
            inputStream.reset(); // rewind the mark
        } catch (IOException ex) {
            throw new RuntimeException("unable to reset stream", ex);
        }
        return readerContainsEDIDocument;
    }

    private static boolean readerContainsEDIDocument(XMLStreamReader parser) throws XMLStreamException {
        // Only the first start element decides, so reading stops right after the root tag; a
        // stream that ends without any element gives false.
        for (int type = parser.next(); type != XMLStreamConstants.END_DOCUMENT; type = parser.next()) {
            if (type == XMLStreamConstants.START_ELEMENT) {
                return xmlStreamReaderIsAtEDIRuleRootElement(parser);
            }

        }
        return false;
    }

    private static boolean xmlStreamReaderIsAtEDIRuleRootElement(XMLStreamReader parser) {
        // Local names are compared, so namespace prefixes on Message or its attributes do not
        // affect the match; the six required attributes match those in
        // hasEDIRuleRootElementAttributes.
        if (!parser.getLocalName().equals("Message")) {
            return false;
        }

        Set<String> attributeNames = new HashSet<String>(parser.getAttributeCount());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attributeNames.add(parser.getAttributeLocalName(i));
        }

        return (attributeNames.contains("standard") && attributeNames.contains("layout")
                && attributeNames.contains("type") && attributeNames.contains("name")
                && attributeNames.contains("release") && attributeNames.contains("version"));
    }

    public static void deleteEDIRule(String ediRuleName, String loggedInUser) throws VelnonexException {

        Tracer.info("Deleting EDI rule:" + ediRuleName);
        // The audit entry is written only after the delete returns; a failing delete throws before
        // any audit record exists.
        ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().deleteEDIRule(ediRuleName);

        //create audit log event
        IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogDeleteEDIRules", ediRuleName, true, "", loggedInUser, null);

    }

    public static void updateEDIRuleMetaDataEvent (String ediRuleName, String loggedInUser) {
        EDIUserData ediUserData = new EDIUserData();
        ediUserData.setUserName(loggedInUser);
        // The metadata records the logged-in user and the current time in milliseconds since the
        // epoch.
        EDIUserMetadata ediUserMetadata = new EDIUserMetadata(ediRuleName, ediUserData, System.currentTimeMillis());
        List<EDIUserMetadata> ruleMetaData = IBISController.getInstance().getLoggerInstance().logsDAO.getEDIUserMetadata(ediRuleName);
        // Inserts when the rule has no metadata rows yet, otherwise updates, so the first upload
        // creates the record and later uploads refresh user and time.
        if (ruleMetaData.isEmpty()) {
            Tracer.debug("Insert user data for edi rule : " + ediRuleName);
            IBISController.getInstance().getLoggerInstance().logsDAO.insertEDIUserMetadata(ediUserMetadata);
        } else {
            Tracer.debug("Update user data for edi rule : " + ediRuleName);
            IBISController.getInstance().getLoggerInstance().logsDAO.updateEDIUserMetadata(ediUserMetadata);
        }

    }

}
