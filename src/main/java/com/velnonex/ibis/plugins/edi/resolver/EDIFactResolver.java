/*
 * Recognises EDIFACT data and reads its header to tell the rest of the EDI plugin which message,
 * version, release, agency and rule files apply. resolve must run first: it stores the fragment,
 * takes the delimiters from a UNA service string or falls back to defaults, and records whether a
 * UNG group comes before the first UNH; the rule-file scans read the stored delimiters directly.
 * Each getter builds a new EdifactHeaderParser over the fragment and picks elements out of the UNH
 * composite S009. When the association code 0057 in S009 matches an entry in the EDIGAS subset
 * document, getStandard reports the EDIGAS subset, and getMessage, getRelease and getVersion
 * switch to EDIGAS rules that read the BGM segment and the message list document.
 */
package com.velnonex.ibis.plugins.edi.resolver;

import com.velnonex.ibis.plugins.edi.Delimiters;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class EDIFactResolver extends Resolver {

    private static final IBISTracer TRACER = IBISTracer.getTracer(EDIFactResolver.class);

    /**
     * Format name that getStandard returns for EDIGAS data; isEDIGASStandard compares against it,
     * so every EDIGAS branch in this class depends on this value.
     */
    private static final String SUBSET_EDIGAS = EDIFormat.getFORMAT_EDIGAS().getFormat();

    /**
     * Shared error key thrown by getMessage and createRuleFileName when S009 is empty.
     */
    private static final String CANNOT_GET_MESSAGE_NAME_TOO_SHORT_ELEMENT = "CannotGetMessageNameTooShortElement";

    /**
     * Set by each successful resolve call: true only when a UNG segment appears before the first
     * UNH, and it selects which scan getAllRuleFileNames uses.
     */
    private boolean hasGroups = false;

    @Override
    public String getAgency() throws VelnonexException {
        // Agency is element 0051, position 4 of S009; the parser gives an empty string when S009
        // cannot be found.
        EdifactHeaderParser parser = new EdifactHeaderParser(fragment, getDelimiters());
        return parser.getElementE0051();
    }


    /**
     * Returns the rule file names of all messages in the fragment.
     *
     * @return unique EDIFACT rule file names
     * @throws VelnonexException
     */
    public Set<String> getAllRuleFileNames() throws VelnonexException {
        TRACER.debug("Resolve all rule file names");

        // Grouped data is scanned per UNG, so only the first message of each group is named;
        // ungrouped data is scanned for every UNH.
        if (hasGroups())
            return createRuleFileNamesForGroups();

        return createRuleFileNames();
    }


    /**
     * Parse fragment and generate a rule file name for each message.
     * <p>
     * Supports EDIFACT data without groups.
     *
     * @return unique EDIFACT rule file names
     * @throws VelnonexException
     */
    private Set<String> createRuleFileNames() throws VelnonexException {
        Set<String> ruleFileNames = new HashSet<String>();
        // The segment delimiter is put in front of the fragment so that a UNH at position 0 still
        // matches msgIdentifier, which needs a delimiter before the tag. delim is read directly
        // here, so resolve must have set it.
        String elementDelimiter = getDelimiters().getDelimeter(1);
        String msgIdentifier = delim.getDelimeter(0) + "UNH" + elementDelimiter;
        String text = delim.getDelimeter(0) + fragment;

        // Each hit starts at the segment delimiter; advancing by the identifier length moves past
        // it so indexOf finds the next UNH rather than the same one again.
        for (int start = 0; (start = text.indexOf(msgIdentifier, start)) > -1; start += msgIdentifier.length()) {
            // start + 1 drops the one-character segment delimiter, and position 3 of the UNH text
            // split on the element delimiter is the S009 composite.
            String segmentS009 = getValue(text.substring(start + 1), 3, elementDelimiter);
            TRACER.debugf("createRuleFileNames(): got segment S009 - %s", segmentS009);

            // The set collapses repeated message types, so ten messages of the same type and
            // version give a single name.
            ruleFileNames.add(createRuleFileName(segmentS009));
        }

        return ruleFileNames;
    }


    /**
     * Parse fragment and generate a rule file name for each message in all
     * groups.
     *
     * @return unique EDIFACT rule file names
     * @throws VelnonexException
     */
    private Set<String> createRuleFileNamesForGroups() throws VelnonexException {
        Set<String> ruleFileNames = new HashSet<String>();
        // Unlike createRuleFileNames the fragment is not prefixed here, so a UNG is only counted
        // when a segment delimiter precedes it.
        String segmentDelimiter = delim.getDelimeter(0);
        String elementDelimiter = getDelimiters().getDelimeter(1);
        String groupIdentifier = segmentDelimiter + "UNG" + elementDelimiter;
        String msgIdentifier = segmentDelimiter + "UNH" + elementDelimiter;

        // For each UNG only the nearest following UNH is read, so later messages in the same group
        // add no names; a UNG with no UNH after it is skipped.
        for (int pos = 0; (pos = fragment.indexOf(groupIdentifier, pos)) > -1; pos += groupIdentifier.length()) {
            int start = fragment.indexOf(msgIdentifier, pos);

            if (start > -1) {
                String segmentS009 = getValue(fragment.substring(start + 1), 3, elementDelimiter);
                TRACER.debugf("createRuleFileNamesForGroups(): got segment S009 - %s", segmentS009);

                ruleFileNames.add(createRuleFileName(segmentS009));
            }
        }

        return ruleFileNames;
    }


    /**
     * Builds the name from S009 elements 0065, 0052 and 0054 at composite positions 1 to 3; with
     * ORDERS, D and 96A it is EDIFACT-ORDERS-D-96A.xml. An empty S009 is rejected before any
     * split.
     */
    private String createRuleFileName(String segmentS009) throws VelnonexException {
        if (segmentS009.isEmpty()) {
            throw new VelnonexException(CANNOT_GET_MESSAGE_NAME_TOO_SHORT_ELEMENT);
        }

        String element0065 = getValue(segmentS009, 1, getDelimiters().getDelimeter(2));
        String element0052 = getValue(segmentS009, 2, getDelimiters().getDelimeter(2));
        String element0054 = getValue(segmentS009, 3, getDelimiters().getDelimeter(2));
        return "EDIFACT-" + element0065 + "-" + element0052 + "-" + element0054 + ".xml";
    }


    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getAssociationAssigned()
     */
    @Override
    public String getAssociationAssigned() throws VelnonexException {
        EdifactHeaderParser parser = new EdifactHeaderParser(fragment, getDelimiters());
        return parser.getElementE0057();
    }


    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getDelimiters()
     */
    @Override
    public Delimiters getDelimiters() {
        // Before resolve has set delim, a new default Delimiters object is returned on each call
        // and not stored, so changes made to it are not seen by later calls.
        if (delim == null) {
            TRACER.debug("getDelimiters(): returning default EDIFACT delimiters");
            return new Delimiters();
        }

        // Logging only; a failure to read a delimiter is ignored so that the resolved delimiters
        // are still returned.
        try {
            if (TRACER.isDebugEnabled()) {
                TRACER.debug("getDelimiters(): returning delimiters resolved from UNA segment");
                TRACER.debug("getDelimiters(): de delimiter - " + delim.getDelimeter(1));
                TRACER.debug("getDelimiters(): cde delimiter - " + delim.getDelimeter(2));
                TRACER.debug("getDelimiters(): segment delimiter - " + delim.getDelimeter(0));
                TRACER.debug("getDelimiters(): escape delimiter - " + delim.getDelimeter(3));
            }
        } catch (VelnonexException ex) {
            // nothing to do
        }

        return delim;
    }


    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getMessage()
     */
    @Override
    public String getMessage() throws VelnonexException {
        // EDIGAS data takes its name from BGM element 1004 instead of S009; when that lookup gives
        // null, the message field is left null and an exception is thrown.
        if (isEDIGASStandard()) {
            message = getEDIGASSubsetMessageName();

            if (message == null)
                throw new VelnonexException("EDIGAS subset message name not detected. Is a mapping missing in EDIGAS-MESSAGES.xml?");

            return message;
        }

        EdifactHeaderParser parser = new EdifactHeaderParser(fragment, getDelimiters());
        String segmentS009 = parser.getSegmentS009();
        TRACER.debugf("getMessage(): got segment S009 - %s", segmentS009);

        // The message field is cleared before throwing, so a name from earlier data is not kept.
        if (segmentS009.isEmpty()) {
            message = null;
            throw new VelnonexException(CANNOT_GET_MESSAGE_NAME_TOO_SHORT_ELEMENT);
        }

        String compositeElementDelimiter = getDelimiters().getDelimeter(2);
        // Message type is element 0065, position 1 of S009 split on the composite delimiter.
        message = getValue(segmentS009, 1, compositeElementDelimiter);
        return message;
    }


    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getRelease()
     */
    @Override
    public String getRelease() throws VelnonexException {
        // EDIGAS data has no release here: an empty string is stored and returned without parsing
        // the header.
        if (isEDIGASStandard()) {
            release = "";
            return release;
        }

        EdifactHeaderParser parser = new EdifactHeaderParser(fragment, getDelimiters());
        String segmentS009 = parser.getSegmentS009();
        TRACER.debugf("getRelease(): got segment S009 - %s", segmentS009);

        if (segmentS009.isEmpty()) {
            release = null;
            throw new VelnonexException("CannotGetMessageReleaseTooShortElement");
        }

        // Release is element 0054, position 3 of S009.
        release = getValue(segmentS009, 3, getDelimiters().getDelimeter(2));
        TRACER.debugf("getRelease(): %s", release);
        return release;
    }


    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getStandard()
     */
    @Override
    public String getStandard() {
        // Never throws: a missing S009, an empty 0057, no subset entry or any parse error all give
        // EDIFACT. isEDIGASStandard calls this, so each EDIGAS check parses the header and loads
        // the subset document again.
        try {
            String subset = getStandardSubset();

            if (subset == null)
                return "EDIFACT";

            return subset;
        } catch (VelnonexException ex) {
            TRACER.warn("Unable to retrieve standard subset. Defaulting to 'EDIFACT'.", ex);
            return "EDIFACT";
        }
    }


    /**
     * Gives the EDIGAS format only when S009 is present, 0057 is non-empty and the subset document
     * holds a subset whose edifact-type equals 0065 and whose edifact-version equals 0057; every
     * other case, including a missing document, gives null, which getStandard maps to EDIFACT.
     */
    private String getStandardSubset() throws VelnonexException {
        EdifactHeaderParser parser = new EdifactHeaderParser(fragment, getDelimiters());
        String segmentS009 = parser.getSegmentS009();
        TRACER.debugf("getRelease(): got segment S009 - %s", segmentS009);

        if (segmentS009.isEmpty())
            return null;

        String element0057 = parser.getElementE0057();
        String element0065 = parser.getElementE0065();

        if (element0057 != null && !element0057.isEmpty()) {
            Document edigasSubsetsDoc = getEDIGASSubset();

            if (edigasSubsetsDoc == null)
                return null;

            Element root = edigasSubsetsDoc.getRootElement();
            // Both values come from the data, so they pass through toXPathLiteral rather than
            // being placed between fixed quotes.
            String xPath = "//subsets/subset[@edifact-type=" + toXPathLiteral(element0065) + "][@edifact-version=" + toXPathLiteral(element0057) + "]";
            List<Node> result = XPathUtil.evaluateXPathAsNodeList(root, xPath);

            if (result.isEmpty()) {
                TRACER.debugf("getStandardSubset(): no entry found in EDIGAS-MESSAGES.xml for edifact-type=%s and edifact-version=%s", element0065, element0057);
                return null;
            }

            return SUBSET_EDIGAS;
        }

        return null;
    }


    /**
     * Returns null instead of throwing on every failure; getMessage turns that null into the
     * exception.
     */
    private String getEDIGASSubsetMessageName() {

        try {
            EdifactHeaderParser parser = new EdifactHeaderParser(fragment, getDelimiters());
            String bgmElementE1004 = parser.getBGMElementE1004();

            if (TRACER.isDebugEnabled())
                TRACER.debugf("getEDIGASSubsetMessageName(): EDIGAS BGM element 1004 - |%s|", bgmElementE1004);

            // Only values longer than six characters count, so a 1004 of exactly six characters
            // also gives null; for nomint-001 the name is NOMINT.
            if (bgmElementE1004.length() <= 6)
                return null;

            String msgName = bgmElementE1004.substring(0, 6).toUpperCase();

            if (TRACER.isDebugEnabled())
                TRACER.debugf("getEDIGASSubsetMessageName(): EDIGAS BGM msg name - |%s|", msgName);

            // The six-character name must appear as an edigas-type in the message list document,
            // otherwise null.
            if (!isEDIGASMessage(msgName)) {
                if (TRACER.isDebugEnabled())
                    TRACER.debugf("getEDIGASSubsetMessageName(): EDIGAS BGM msg name - |%s| not found in EDIGAS-MESSAGES.xml", msgName);

                return null;
            }

            return msgName;
        } catch (VelnonexException ex) {
            TRACER.error("Error while getting EDIGAS subset message name.", ex);
            return null;
        }
    }


    /**
     * False for an unset name, a missing document, no matching subset, or an XPath failure, which
     * is logged only at debug level.
     */
    private boolean isEDIGASMessage(String msgName) {
        if (StringUtil.isNotSet(msgName))
            return false;

        Document edigasMessages = getEDIGASMessages();

        if (edigasMessages == null)
            return false;

        if (TRACER.isDebugEnabled())
            TRACER.debugf("isEDIGASMessage(): check EDIGAS list [%d]...", edigasMessages.getRootElement().elements().size());

        try {
            String xPath = "//subsets/subset[@edigas-type=" + toXPathLiteral(msgName) + "]";
            List<Node> result = XPathUtil.evaluateXPathAsNodeList(edigasMessages.getRootElement(), xPath);

            if (!result.isEmpty())
                return true;

            TRACER.debugf("isEDIGASMessage(): no entry in EDIGAS-MESSAGES.xml for edigas-type=%s", msgName);
        } catch (VelnonexException ex) {
            TRACER.debug("Error while detecting EDIGAS message.", ex);
        }

        return false;
    }


    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getVersion()
     */
    @Override
    public String getVersion() throws VelnonexException {
        EdifactHeaderParser parser = new EdifactHeaderParser(fragment, getDelimiters());
        String segmentS009 = parser.getSegmentS009();

        if (TRACER.isDebugEnabled())
            TRACER.debugf("getVersion(): got segment S009 - %s", segmentS009);

        // The S009 check comes before isEDIGASStandard, so an empty S009 throws even for EDIGAS
        // data.
        if (segmentS009.isEmpty()) {
            version = null;
            throw new VelnonexException("CannotGetMessageVersionTooShortElement");
        }

        if (isEDIGASStandard()) {
            // EDIGAS version is element 0057, position 5 of S009, with a trailing segment
            // delimiter plus BGM removed: with ' as segment delimiter, a value X'BGM becomes X.
            String testEnd = getDelimiters().getDelimeter(0) + "BGM";
            String element0057 = getValue(segmentS009, 5, getDelimiters().getDelimeter(2));
            version = getElement0057Value(element0057, testEnd);
        } else {
            // Plain EDIFACT version is element 0052, position 2 of S009.
            version = getValue(segmentS009, 2, getDelimiters().getDelimeter(2));
        }

        if (TRACER.isDebugEnabled())
            TRACER.debugf("getVersion() - %s", version);

        return version;
    }


    public boolean hasGroups() {
        return hasGroups;
    }


    @Override
    public boolean resolve(String data) throws VelnonexException {
        // fragment is stored before validation, so it is replaced even when this call throws or
        // returns false.
        fragment = data;

        if (TRACER.isDebugEnabled())
            TRACER.debugf("resolve(): EDI fragment - %s", fragment);

        // At least ten characters are required, which covers indexes 0 to 8 read by the UNA
        // branch.
        if (fragment == null || fragment.length() < 10)
            throw new VelnonexException("EDIDataFragmentForFormatResolvingNotSpecified");

        // Data not starting with a UNA, UNB or UNH tag gives false, and delim and hasGroups keep
        // their values from the previous call.
        if (!fragment.startsWith("UNA") && !fragment.startsWith("UNB") && !fragment.startsWith("UNH"))
            return false;

        // extract delimiters from fragment
        if (fragment.startsWith("UNA")) {
            if (TRACER.isDebugEnabled())
                TRACER.debugf("resolve()  UNA segment detected - %s", fragment.substring(0, 9));

            // UNA layout by index: 3 is the composite delimiter (slot 2), 4 the element delimiter
            // (slot 1), 5 goes into slots 4 and 7, 6 is the escape (slot 3), 8 the segment
            // delimiter (slot 0); index 7 is not read. For UNA:+.? ' this gives composite :,
            // element +, slots 4 and 7 as ., escape ?, segment '.
            delim = new Delimiters();
            delim.setDelimeter(2, fragment.substring(3, 4));
            delim.setDelimeter(1, fragment.substring(4, 5));
            delim.setDelimeter(0, fragment.substring(8, 9));
            delim.setDelimeter(4, fragment.substring(5, 6));
            delim.setDelimeter(7, fragment.substring(5, 6));
            delim.setDelimeter(3, fragment.substring(6, 7));
        }

        if (!fragment.startsWith("UNA")) {
            // Without UNA the default delimiters are used.
            delim = new Delimiters();
        }

        String groupIdentifier = delim.getDelimeter(0) + "UNG" + delim.getDelimeter(1);
        String msgIdentifier = delim.getDelimeter(0) + "UNH" + delim.getDelimeter(1);

        // Only a UNG before the first UNH counts. With no UNH, indexOf gives -1 and the flag is
        // false.
        hasGroups = fragment.contains(groupIdentifier) && fragment.indexOf(groupIdentifier) < fragment.indexOf(msgIdentifier);

        return true;
    }


    /**
     * {@inheritDoc}
     *
     * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getEdigasVersion()
     */
    @Override
    public String getEdigasVersion() {
        // Every failure, whether a missing S009, no subset document, no match or any exception,
        // returns an empty string instead of throwing.
        try {
            EdifactHeaderParser parser = new EdifactHeaderParser(fragment, getDelimiters());
            String segmentS009 = parser.getSegmentS009();

            if (TRACER.isDebugEnabled())
                TRACER.debugf("getRelease() got segment S009 - %s", segmentS009);

            if (segmentS009.isEmpty())
                return "";

            String testEnd = getDelimiters().getDelimeter(0) + "BGM";
            // 0057 is read at position 5 and trimmed the same way getVersion does; 0065 is read at
            // position 1.
            String element0057 = getElement0057Value(getValue(segmentS009, 5, getDelimiters().getDelimeter(2)), testEnd);
            String element0065 = getValue(segmentS009, 1, getDelimiters().getDelimeter(2));

            Document edigasSubsetsDoc = getEDIGASSubset();

            if (edigasSubsetsDoc == null)
                return "";

            // getMessage also stores the message field; for EDIGAS data it is the BGM-based name,
            // so type, version and EDIGAS name must all match one subset.
            String message = getMessage();
            String xPath = "//subsets/subset[@edifact-type=" + toXPathLiteral(element0065) + "][@edifact-version=" + toXPathLiteral(element0057) + "][@edigas-type=" + toXPathLiteral(message) + "]";
            List<Node> result = XPathUtil.evaluateXPathAsNodeList(edigasSubsetsDoc.getRootElement(), xPath);

            if (result.isEmpty()) {
                TRACER.debugf("getEdigasVersion(): no entry in EDIGAS-MESSAGES.xml for edifact-type=%s, edifact-version=%s, edigas-type=%s", element0065, element0057, message);
                return "";
            }

            // The first matching subset wins; its edigas-version attribute is returned, which is
            // null if the attribute is absent.
            Element version = (Element)result.get(0);
            return version.attributeValue("edigas-version");
        } catch (VelnonexException ex) {
            TRACER.warn("Error while looking up EDIGAS version.", ex);
            return "";
        }
    }


    /**
     * Null passes through unchanged, and the suffix is removed at most once.
     */
    private String getElement0057Value(String element0057, String testEnd) {
        if (element0057 != null && element0057.endsWith(testEnd))
            element0057 = element0057.substring(0, element0057.length() - testEnd.length());

        return element0057;
    }


    /**
     * Quotes a value as an XPath string literal, so that quotes in the EDI data
     * cannot change the expression.
     */
    private static String toXPathLiteral(String value) {
        // ab gives 'ab', O'Neil gives "O'Neil", and a'b"c gives concat('a',"'",'b"c'); a null
        // value becomes the literal 'null'.
        if (value == null || !value.contains("'"))
            return "'" + value + "'";

        if (!value.contains("\""))
            return "\"" + value + "\"";

        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }


    /**
     * Each call parses the header again and reloads the subset document through getStandard.
     */
    private boolean isEDIGASStandard() {
        return getStandard().equals(SUBSET_EDIGAS);
    }


    /**
     * Protected so a subclass can supply the message list; null on failure, which isEDIGASMessage
     * treats as no match.
     */
    protected Document getEDIGASMessages() {
        try {
            return XmlUtil.getDocument(EDIUtils.getEDIGASMessages());
        } catch (VelnonexException ex) {
            TRACER.error("getEDIGASMessages(): Cannot get EDIGAS-MESSAGES.xml file content.", ex);
            return null;
        }
    }


    /**
     * Same pattern for the subset document read by getStandardSubset and getEdigasVersion; null
     * there means no EDIGAS match.
     */
    protected Document getEDIGASSubset() {
        try {
            return XmlUtil.getDocument(EDIUtils.getEDIGASSubset());
        } catch (VelnonexException ex) {
            TRACER.error("Cannot get EDIGAS-MESSAGES.xml file content.", ex);
            return null;
        }
    }

}
