/*
 * Parses an EDI token stream against an XML rule tree and builds a dom4j result tree. parse()
 * walks the top-level rule nodes and hands each token either to the inherited processNextSegment
 * or to the recursive parseGroup; data elements inside segments are handled by parseElements,
 * which checks each value through validateElement and the length and qualifier overrides here. The
 * parser, the groups and the element walk all share the rule's current node (set through
 * setCurrentNode) and the tokenizer's position, so each step depends on where the previous one
 * left them. Structure or data that does not fit is mostly recorded through proccesError or
 * proccesErrorCreateElement, and reported to the CONTRL handler when one is set; a missing rule
 * set and unknown rule node types are thrown instead.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISXMLBase;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;
import org.w3c.dom.Node;

/**
 * Specialises SegmentParser with a top-level document walk, repeating segment groups, element and
 * composite parsing, and numeric-aware length checks plus qualifier checks.
 */
public class EDIParser extends SegmentParser
{

    //Message keys

    //throw this error in case of unknown token on root level of the document
    public static final String UNSUPPORTED_DATA_ELEMENT_IN_TOP_LEVEL_OF_DOCUMENT = "UnsupportedDataElementInTopLevelOfDocument";

    //throw this error in case that a mandatory group is missing
    public static final String MISSING_MANDATORY_GROUP = "MissingMandatoryGroup";

    //throw this error in case that a mandatory segment within a group is missing
    public static final String MISSING_MANDATORY_SEGMENT_IN_GROUP = "MissingMandatorySegmentInGroup";

    //the logger instance
    private static final IBISTracer TRACER = IBISTracer.getTracer(EDIParser.class);

    /**
     * Each constructor only passes its arguments to the matching SegmentParser constructor; the
     * overloads differ in how the data, rules, delimiters and tokenizer are supplied.
     */
    public EDIParser(Delimiters delim, Tokenizer tokenizer)
    {
        super(delim, tokenizer);
    }

    public EDIParser(EDIContext ctx)
    {
        super(ctx);
    }

    public EDIParser(String data, Rule rule, Delimiters delim, Tokenizer tokenizer)
    {
        super(data, rule, delim, tokenizer);
    }

    /**
     * The path-based variant can fail with VelnonexException while the superclass sets itself up
     * from the given paths.
     */
    public EDIParser(String dataPath, String rulePath, Delimiters delim, Tokenizer tokenizer) throws VelnonexException
    {
        super(dataPath, rulePath, delim, tokenizer);
    }

    /**
     * Matches tokens against the root rule's child nodes in document order, one rule node per
     * step. The same token may be offered to several rule nodes in turn until one consumes it. The
     * loop ends when either the tokens or the rule nodes run out.
     */
    @Override
    public void parse() throws Exception
    {
        //reset the segment count
        resetSegmentCount();
        // segment is the cursor in the rule tree, token is the raw segment text that has not been
        // consumed yet, and parentElement is the output root that receives top-level results.
        Node segment = null;
        org.dom4j.Element parentElement = getWriter().getRoot();
        String token = null;
        //get the first segment for document rules
        if (getRule() == null)
        {
            // Checked before any token is read, so a missing rule set fails at once instead of
            // surfacing as a null pointer later.
            throw new VelnonexException("NoRulesToParseMessage", getTokenizer().getDebug().getInfo());
        }
        // With no input at all, token stays null, the loop never runs and nothing is reported.
        if (getTokenizer().hasMoreSegments())
        {
            token = getTokenizer().getNextSegment();
        }
        // The cursor is first set on the root and then moved to its first element child, because
        // the later calls (processNextSegment, getAttribute("id"), isMandatory) read the rule's
        // current node instead of taking it as an argument.
        segment = getRule().getRootElement();

        getRule().setCurrentNode(segment);

        segment = getRule().getNextElementNode();
        getRule().setCurrentNode(segment);

        //parse the document rules
        boolean lastMandatoryChecked = false;
        // Each pass either hands the token to the current rule node and then moves to the next
        // sibling rule, or records an unknown segment and steps the rule cursor back.
        while ((token != null) && (segment != null))
        {
            // tempStr keeps the token as it was offered; processNextSegment and parseGroup return
            // the next unconsumed token, so an equal string afterwards means the rule node did not
            // consume it.
            String tempStr = token;
            //for supported segments
            if (getSegmentIDSSet().contains(getTokenizer().getFirstElement(token)))
            {
                // A group rule recurses into parseGroup with the output root as parent, and gets
                // back the first token the group could not use.
                if (segment.getNodeName().equals("SegmentGroup"))
                {
                    if (TRACER.isDebugEnabled()) TRACER.debug("parse() try to match token |" + token + "| in group: " + getRule().getAttribute("id"));
                    token = parseGroup(getRule(), token, segment, parentElement);
                }
                else
                {
                    if (segment.getNodeName().equals("Segment"))
                    {
                        if (TRACER.isDebugEnabled()) TRACER.debug("parse() try to match token |" + token + "| in segment: " + getRule().getAttribute("id"));
                        // A plain segment rule is matched and written directly under the root.
                        token = processNextSegment(getRule(), token, parentElement, true);
                    }
                    else
                    {
                        // Any other node type at the top level of the rule tree is fatal: it is
                        // reported to the CONTRL handler and thrown, not recorded.
                        if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportSegmentError("15");
                        throw new VelnonexException(UNSUPPORTED_DATA_ELEMENT_IN_TOP_LEVEL_OF_DOCUMENT, segment.getNodeName(), getTokenizer().getDebug().getInfo());
                    }
                }
                //after it is clear that the data can be parsed !!!
                if (token != null && getRule().isMandatory(segment) && token.equals(tempStr))
                {
                    // A mandatory rule node left the token untouched. The flag stops the check
                    // after the loop from reporting again. If later rule siblings exist, the
                    // mandatory node is reported missing and the same token is tried on them; if
                    // this was the last rule node, the token itself is reported as unsupported.
                    // For example, with rules UNH, BGM (mandatory), DTM and the token DTM arriving
                    // after UNH, BGM is recorded as missing and DTM is then matched by the DTM
                    // rule.
                    lastMandatoryChecked = true;
                    VelnonexException iex = null;
                    if (getRule().getNextSiblingElement(segment) != null)
                    {
                        if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportSegmentError("13");
                        iex = new VelnonexException("MissingMandatorySegmentInRootDataTree", getRule().getAttribute((org.w3c.dom.Element) segment, "id"), getTokenizer().getDebug().getInfo());
                    }
                    else
                    {
                        if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportSegmentError("15");
                        iex = new VelnonexException(UNSUPPORTED_DATA_ELEMENT_IN_TOP_LEVEL_OF_DOCUMENT, token, getTokenizer().getDebug().getInfo());
                    }
                    // The error is recorded against the rule node and does not stop parsing; the
                    // position is the tokenizer's current segment position.
                    proccesErrorCreateElement(segment, iex, null, "" + getTokenizer().getCurrentSegmentPosition(), null);
                }
                // The rule cursor advances whether or not the token was consumed, so an optional
                // node that did not match is simply passed over.
                segment = getRule().getNextSiblingElement(segment);
                getRule().setCurrentNode(segment);
            }
            else
            {
                //not defined data elements
                if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportSegmentError("15");
                // An unknown segment tag is written as an UnexpectedSegment element carrying the
                // raw token under the root, and the error is attached to that element. The message
                // is built text, not one of the message keys.
                VelnonexException iex = new VelnonexException("Unexpected data segment - " + token + getTokenizer().getDebug().getInfo());
                org.dom4j.Element parsedElm = getWriter().createElement("UnexpectedSegment");
                parsedElm.setText(token);
                getWriter().appendToFragment(parentElement, parsedElm);
                proccesError(parsedElm, null, iex, token, "" + getTokenizer().getCurrentSegmentPosition(), null);
                // After skipping the unknown token, the rule cursor moves one sibling back so that
                // the next token is matched starting from the rule node before the current one; a
                // null previous sibling ends the loop. If this was the last token, the loop stops
                // with the token still set.
                if (getTokenizer().hasMoreSegments())
                {
                    //get the next token
                    token = getTokenizer().getNextSegment();
                    //return one rule back
                    segment = getRule().getPreviousSiblingElement(segment);
                    // The cursor must be kept in step with segment because the matching calls read
                    // it.
                    getRule().setCurrentNode(segment);
                }
                else break;
            }
        }
        // The rule nodes ran out while a token was still waiting, and no mandatory error already
        // covered it, so that token is reported as unsupported at the root. Only the current token
        // is named; tokens after it are not read here.
        if (!lastMandatoryChecked && token != null && segment == null)
        {
            if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportSegmentError("15");
            VelnonexException iex = new VelnonexException(UNSUPPORTED_DATA_ELEMENT_IN_TOP_LEVEL_OF_DOCUMENT, token, getTokenizer().getDebug().getInfo());
            proccesError(parentElement, null, iex, token, "" + getTokenizer().getCurrentSegmentPosition(), null);
        }
    }

    /**
     * Matches one segment group, repetition after repetition, and returns the first token that the
     * group does not consume. Each pass of the outer loop is one repetition with its own G_ output
     * element. The inner do-while walks the group's child rule nodes, recursing for nested groups.
     * mandatorySegment tracks the next mandatory child that is still expected, so that skipped
     * mandatory children can be reported.
     */
    protected String parseGroup(Rule rule, String token, Node group, Element parentElement) throws VelnonexException
    {
        //dom element to hold parsed data
        org.dom4j.Element currentGroupElement = null;

        // Set when the group itself is optional; it suppresses the missing-mandatory report when
        // the input leaves the group.
        boolean skipMandatoryCheck = false;
        //flag for number of repetitions
        int loop = -1;
        // loop is the maximum number of repetitions, where -1 means no limit; counter is the
        // number of the current repetition, starting at 1.
        int counter = 1;
        //save the last visited mandatory segment in the group
        Node mandatorySegment = null;
        //get the first segment
        Node segment = getRule().getNextElementNode(group);
        // Holds the last token text (or nested group id) that a mandatory node consumed. The
        // startsWith checks below use it so that an already matched mandatory node is not reported
        // again; for example, a value of "NAD+BY" covers a mandatory id of "NAD".
        String lastTokenMatch = "";
        //set current node
        getRule().setCurrentNode(segment);
        try
        {
            // A loop attribute of "n" leaves the limit at -1, and a number such as "5" caps the
            // repetitions at 5. Any parse failure, for example an empty value, is only logged, and
            // the group is then treated as unlimited.
            String value = getRule().getAttribute((org.w3c.dom.Element) group, "loop");
            if (!value.equals("n"))
            {
                loop = Integer.parseInt(value);
            }
        }
        catch (Exception ex)
        {
            VelnonexException iex = new VelnonexException("CannnotInitSegmentRepeatLoop", ex);
            TRACER.error(iex.getFormattedMessageForLog());
            //just write to log !!!
        }

        // Debug tracing only; it has no effect on parsing.
        if (TRACER.isDebugEnabled()) TRACER.debug("parseGroup() current group - " + ((org.w3c.dom.Element) group).getAttribute("id"));
        // One pass per repetition; a null token means the input ended inside the group.
        while (token != null)
        {

            // The result depends only on the group, so it gives the same answer on every pass.
            if (!getRule().isMandatory(group)) skipMandatoryCheck = true;
            // The token's tag belongs to this group, so a repetition starts. If the current child
            // is mandatory, it becomes the expected mandatory node; otherwise the next mandatory
            // child after it does.
            if (getRule().isInGroup(group, getTokenizer().getFirstElement(token)))
            {
                if (TRACER.isDebugEnabled()) TRACER.debug("parseGroup() token is in the same group !");
                // The no-argument isMandatory() reads the rule's current node, which was set just
                // before.
                if (getRule().isMandatory()) mandatorySegment = getRule().getCurrentNode();
                else mandatorySegment = getRule().getNextMandatoryElement(getRule().getCurrentNode());
                //group node
                _segmentName = createElementName(group, getXMLTagAttribute(), "G_");
                //current group element exists?
                if (currentGroupElement != null)
                {
                    // An element left empty by the previous repetition was never appended, so it
                    // is reused and renamed. A non-empty one has already been appended to the
                    // parent, so a fresh element is created.
                    if (getWriter().isEmpty(currentGroupElement))
                    {
                        //the previous loop didn't find a match
                        //rename the existing one
                        currentGroupElement.setName(_segmentName);
                    }
                    else
                    {
                        //the group had correct members and now the name can be replaced
                        currentGroupElement = getWriter().createElement(_segmentName);
                    }
                }
                else
                {
                    //create
                    currentGroupElement = getWriter().createElement(_segmentName);
                }
                // Debug tracing of the repetition count only.
                if (TRACER.isDebugEnabled()) TRACER.debug("parseGroup() group repeat count - " + counter);
                // Set when a returned token starts the group over from its first child; it ends
                // the walk early and triggers the check for mandatory children that were not
                // reached.
                boolean isFirstSegment = false;
                // Walks the group's child rule nodes in order, offering the current token to each.
                do
                {
                    // Marks that a segment rule returned the token unchanged, which points to an
                    // optional segment inside this group.
                    boolean canBeSameGroup = false;
                    String tempStr = token;
                    // The position plus offset is taken before matching so that it can be compared
                    // with the value afterwards. A token can be consumed even when the next token
                    // has identical text; for example, two equal DTM segments give equal strings
                    // but different positions.
                    int lastTokenPosition = getTokenizer().getDebug().getPosition() + getTokenizer().getDebug().getOffset();
                    int tokenPosition = lastTokenPosition;
                    if (segment.getNodeName().equals("Segment"))
                    {

                        if (TRACER.isDebugEnabled()) TRACER.debug("parseGroup() before process segment - rule id: " + ((org.w3c.dom.Element) segment).getAttribute("id") + "; token: " + token);
                        // processNextSegment writes its output into this repetition's group
                        // element and returns the next unconsumed token.
                        token = processNextSegment(rule, token, currentGroupElement, true);
                        tokenPosition = getTokenizer().getDebug().getPosition() + getTokenizer().getDebug().getOffset();

                        // If the returned token starts with this segment's own id and the current
                        // rule node has no previous sibling, the token starts a new repetition of
                        // the group, so the inner walk stops and the outer loop takes over.
                        String seg_id = ((org.w3c.dom.Element) segment).getAttribute("id");
                        if (token != null && getTokenizer().getFirstElement(token).equals(seg_id))
                        {
                            //the returned token starts a new repetition of this group
                            isFirstSegment = IBISXMLBase.getPreviousSiblingElement(getRule().getCurrentNode()) == null;
                            if (isFirstSegment) break;
                        }
                        // An unchanged string is recorded here so that the missing-mandatory check
                        // below can tell an optional skip from a real gap.
                        if (token != null && token.equals(tempStr))
                        {
                            //if a token returns back and this is in a group than it is optional segment in the current group
                            //else will return up mismatchToken in the mandatory segment with a different id
                            canBeSameGroup = true;
                        }
                        if (TRACER.isDebugEnabled()) TRACER.debug("parseGroup() after process segment - rule id: " + ((org.w3c.dom.Element) segment).getAttribute("id") + "; token: " + token);


                    }
                    else
                    {
                        if (segment.getNodeName().equals("SegmentGroup"))
                        {
                            // The guid is created only when debug is on, and only pairs the before
                            // and after log lines of one nested call.
                            String groupReqursionID = null;
                            if (TRACER.isDebugEnabled()) groupReqursionID = Misc.guid();
                            if (TRACER.isDebugEnabled()) TRACER.debug("parseGroup() before process nested group (" + groupReqursionID + ")- rule id: " + ((org.w3c.dom.Element) segment).getAttribute("id") + "; token: " + token);

                            // A nested group writes into the current repetition's element and
                            // returns the first token it could not use.
                            token = parseGroup(rule, token, segment, currentGroupElement);

                            // The position is read again after the nested group, so the
                            // unchanged-token check below compares against where the tokenizer
                            // really stands.
                            tokenPosition = getTokenizer().getDebug().getPosition() + getTokenizer().getDebug().getOffset();
                            if (TRACER.isDebugEnabled()) TRACER.debug("parseGroup() after process nested group (" + groupReqursionID + ") - token: " + token);
                        }
                        else
                        {
                            // A group may only contain Segment and SegmentGroup nodes; anything
                            // else is thrown, not recorded.
                            throw new VelnonexException("UnsupportedNodeFoundInRuleDocumentGroupBranch", segment.getNodeName(), getTokenizer().getDebug().getInfo());
                        }

                    }
                    //the token has been consumed by the segment or group
                    if (!tempStr.equals(token))
                    {
                        // A mandatory node consumed the token. If it is not the expected mandatory
                        // node, that expected one was skipped and is reported, as a missing
                        // segment or a missing group depending on its node type. The expected node
                        // then moves on to the next mandatory node after this one.
                        if (getRule().isMandatory(segment))
                        {
                            if (segment != mandatorySegment)
                            {
                                if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportSegmentError("13");
                                VelnonexException iex = new VelnonexException(MISSING_MANDATORY_GROUP, ((org.w3c.dom.Element) mandatorySegment).getAttribute("id"), getTokenizer().getDebug().getInfo());
                                if (mandatorySegment.getNodeName().equals("Segment"))
                                {
                                    iex = new VelnonexException(MISSING_MANDATORY_SEGMENT_IN_GROUP, getRule().getAttribute((org.w3c.dom.Element) mandatorySegment, "id"), ((org.w3c.dom.Element) group).getAttribute("id"), getTokenizer().getDebug().getInfo());
                                }
                                proccesErrorCreateElement(mandatorySegment, iex, null, "" + getTokenizer().getCurrentSegmentPosition(), null);
                            }
                            // A nested group records its id and a segment records its token text,
                            // which is what the startsWith checks compare against.
                            if (segment.getNodeName().equals("SegmentGroup"))
                                lastTokenMatch = ((org.w3c.dom.Element) segment).getAttribute("id");
                            else lastTokenMatch = tempStr;
                            mandatorySegment = getRule().getNextMandatoryElement(segment);
                        }
                        else
                        {
                            // Debug tracing of the pending mandatory node only.
                            if (TRACER.isDebugEnabled())
                            {
                                if (mandatorySegment != null)
                                    TRACER.debug("parseGroup() check mandatory - last mandatory: " + ((org.w3c.dom.Element) mandatorySegment).getAttribute("id") + "  " + ((org.w3c.dom.Element) mandatorySegment).getAttribute("name"));
                                else TRACER.debug("parseGroup() check mandatory - last mandatory: null");
                            }
                            //if you comeback it is after this optional rule element and there is no mandatory after this element
                            //check that all mandatory segments are already consumated
                            if (mandatorySegment != null && getRule().getPreviousMandatoryElement(segment) == mandatorySegment)
                            {
                                // An optional node consumed the token while the pending mandatory
                                // node still lies before it, so that mandatory node was skipped.
                                // The error element is created at the optional node, and the
                                // message variant is chosen by that node's type.
                                if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportSegmentError("13");
                                VelnonexException iex = new VelnonexException(MISSING_MANDATORY_GROUP, ((org.w3c.dom.Element) mandatorySegment).getAttribute("id"), getTokenizer().getDebug().getInfo());
                                if (segment.getNodeName().equals("Segment"))
                                {
                                    iex = new VelnonexException(MISSING_MANDATORY_SEGMENT_IN_GROUP, getRule().getAttribute((org.w3c.dom.Element) mandatorySegment, "id"), ((org.w3c.dom.Element) group).getAttribute("id"), getTokenizer().getDebug().getInfo());
                                }
                                proccesErrorCreateElement(segment, iex, null, "" + getTokenizer().getCurrentSegmentPosition(), null);
                            }
                        }
                    }
                    else
                    {
                        //the token has not changed - this means that no segment has processed
                        if (segment == mandatorySegment &&
                                (!canBeSameGroup ||
                                tokenPosition == lastTokenPosition)
                                && !lastTokenMatch.startsWith(((org.w3c.dom.Element) mandatorySegment).getAttribute("id")))
                        {
                            //Check if the mandatory segment is missing and the current action in a group of several segments repeations
                            if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportSegmentError("13");
                            // Nothing was consumed at the expected mandatory node, the token is
                            // not a returned optional one (or the tokenizer did not move), and no
                            // earlier match covers the node's id, so it is reported as missing.
                            // The expectation then moves to the next mandatory node so that the
                            // same gap is not reported twice.
                            VelnonexException iex = new VelnonexException(MISSING_MANDATORY_GROUP, ((org.w3c.dom.Element) segment).getAttribute("id"), getTokenizer().getDebug().getInfo());
                            if (segment.getNodeName().equals("Segment"))
                            {
                                iex = new VelnonexException(MISSING_MANDATORY_SEGMENT_IN_GROUP, getRule().getAttribute((org.w3c.dom.Element) mandatorySegment, "id"), ((org.w3c.dom.Element) group).getAttribute("id"), getTokenizer().getDebug().getInfo());
                            }
                            proccesErrorCreateElement(segment, iex, null, "" + getTokenizer().getCurrentSegmentPosition(), null);
                            mandatorySegment = getRule().getNextMandatoryElement(segment);
                        }
                    }
                    // End of input: the walk stops here and the remaining children are not
                    // checked.
                    if (token == null) break;
                    //move to next rule element
                    segment = IBISXMLBase.getNextSiblingElement(segment);
                    // The next child becomes the current rule node; a null child ends the
                    // do-while.
                    getRule().setCurrentNode(segment);
                }
                while (segment != null);
                // The repetition was cut short by a token restarting the group, so the first
                // mandatory child after the current rule node was never reached and is reported
                // once.
                if (isFirstSegment)
                {
                    //Check if the mandatory segment is missing and the current action in a group of several segments repetition
                    Node groupNextMandatorySegment = getRule().getNextMandatoryElement(getRule().getCurrentNode());
                    if (groupNextMandatorySegment != null)
                    {
                        VelnonexException iex = new VelnonexException(MISSING_MANDATORY_SEGMENT_IN_GROUP, getRule().getAttribute((org.w3c.dom.Element) groupNextMandatorySegment, "id"), ((org.w3c.dom.Element) group).getAttribute("id"), getTokenizer().getDebug().getInfo());
                        proccesErrorCreateElement(segment, iex, null, "" + getTokenizer().getCurrentSegmentPosition(), null);
                    }

                }
                // Only a repetition that produced content is attached; an empty one stays in
                // currentGroupElement for reuse. The return value of appendToFragment becomes the
                // parent for later repetitions.
                if (currentGroupElement != null && !getWriter().isEmpty(currentGroupElement))
                {
                    //append only if there are something parsed
                    //in other case try to use the curent one
                    parentElement = getWriter().appendToFragment(parentElement, currentGroupElement);
                }
                // The count is checked only when a limit is set. With loop=2, the third repetition
                // has counter 3 > 2 and is reported, but parsing goes on; counter grows by one per
                // repetition.
                if (loop > -1)
                {
                    if (counter > loop)
                    {
                        if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportSegmentError("36", -1);
                        VelnonexException iex = new VelnonexException("TooManyRepetitionOfGroupMAXAllowedRepetition", ((org.w3c.dom.Element) group).getAttribute("id"), String.valueOf(loop), getTokenizer().getDebug().getInfo());
                        proccesError(currentGroupElement, getRule().getCurrentNode(), iex, lastTokenMatch, "" + getTokenizer().getCurrentSegmentPosition(), null);
                    }
                    counter++;
                }
                // The input ended after this repetition, so there is no next repetition to check.
                if (token == null) break;
                // The next token still belongs to the group, so the cursor is reset to the first
                // child for another repetition. If that first child is mandatory and the token is
                // not its tag, the group returns to its caller instead, because a repetition
                // cannot start without its mandatory first segment.
                if (getRule().isInGroup(group, getTokenizer().getFirstElement(token)))
                {
                    if (TRACER.isDebugEnabled()) TRACER.debug("parseGroup() token in the same group; continue parsing this group - token: " + token);
                    //get first element in next segment
                    segment = getRule().getNextElementNode(group);
                    getRule().setCurrentNode(segment);
                    String id = getRule().getAttribute("id");
                    if (!getTokenizer().getFirstElement(token).equals(id) && getRule().isMandatory())
                    {
                        if (TRACER.isInfoEnabled()) TRACER.info("parseGroup(): return to parent group - token: " + token);
                        break;
                    }
                }

            }
            else
            {
                // The token lies outside the group, so the group ends here. A pending mandatory
                // node is reported unless the group is optional or lastTokenMatch already covers
                // it.
                if (TRACER.isDebugEnabled()) TRACER.debug("parseGroup() token in not in this group !");
                if (!skipMandatoryCheck && mandatorySegment != null
                        && !lastTokenMatch.startsWith(((org.w3c.dom.Element) mandatorySegment).getAttribute("id")))
                {
                    if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportSegmentError("13");
                    VelnonexException iex = new VelnonexException(MISSING_MANDATORY_GROUP, ((org.w3c.dom.Element) mandatorySegment).getAttribute("id"), getTokenizer().getDebug().getInfo());
                    proccesErrorCreateElement(mandatorySegment, iex, null, "" + getTokenizer().getCurrentSegmentPosition(), null);
                }
                break;
            }
        }
        if (TRACER.isDebugEnabled()) TRACER.debug("parseGroup() returning from group - " + ((org.w3c.dom.Element) group).getAttribute("id"));
        // The caller receives the first token this group did not consume, or null at end of input.
        return token;
    }

    /**
     * Walks one segment's data elements against the child rule nodes of the current segment node.
     * Simple values are validated and written as D_ elements, and composites are wrapped in
     * f_element_c_element, one component at a time. Missing mandatory values, surplus data and
     * validation failures are recorded and set errorExist instead of stopping the walk.
     */
    @Override
    protected void parseElements(String token, org.dom4j.Element parentElement) throws VelnonexException
    {
        org.dom4j.Element parsedElm = null;
        //get next element to handle
        Node element = getRule().getNextElementNode(getRule().getCurrentNode());
        Node temp = null;
        // The first data element is read before the loop; every later read happens at the bottom
        // of the loop once the rule has moved on.
        String dataElement = getTokenizer().getNextElement();
        if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().newElement(false);

        // Re-evaluated each time the rule node changes, because composites need the separate
        // component walk.
        boolean composite = element.getNodeName().equals("CompositeElement");
        boolean errorExist = false;
        do
        {
            // An empty value for a mandatory element is reported, and both the data and the rule
            // move forward one step, so the next value is compared with the next rule element.
            if (getRule().isMandatory(element) && dataElement.equals(""))
            {
                errorExist = true;
                if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportElementError("13");
                VelnonexException iex = new VelnonexException("MissingMandatoryElementInSegment", getRule().getAttribute((org.w3c.dom.Element) element, "id"), getRule().getAttribute((org.w3c.dom.Element) getRule().getCurrentNode(), "id"), getTokenizer().getDebug().getInfo());
                proccesErrorCreateElement(element, iex, null, null, "" + getTokenizer().getCurrentElementPosition());
                dataElement = getTokenizer().getNextElement();
                element = getRule().getNextSiblingElement(element);
                if (element != null)
                {
                    composite = element.getNodeName().equals("CompositeElement");
                }

            }
            else
            {
                if (!dataElement.equals(""))
                {
                    if (composite)
                    {
                        // temp keeps the composite rule node. The component loop runs while the
                        // current element's parent is still temp, and element is reset to temp at
                        // the end so that the outer loop moves to the composite's next sibling.
                        temp = element;
                        // Prepares the wrapper element for this composite; the components are
                        // appended to it and the wrapper is appended to the segment afterwards.
                        f_element_c_element = getFragmentElement(f_element_c_element, element, 1);
                        element = getRule().getNextElementNode(element);
                        //get next token to see if it is composite
                        if (getTokenizer().isElementComposite(dataElement))
                        {
                            if (TRACER.isDebugEnabled()) TRACER.debug("parseElements() parsing composite element - " + ((org.w3c.dom.Element) element).getAttribute("id") + "; value - |" + dataElement + "|");
                            dataElement = getTokenizer().getNextElementFromComposite();
                            if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().newElement(true);
                            do
                            {
                                // An empty mandatory component is reported, and both the component
                                // data and the rule component advance. Running out of rule
                                // components ends the composite.
                                if (getRule().isMandatory(element) && dataElement.equals(""))
                                {
                                    //throw new mandatory exception
                                    errorExist = true;
                                    if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportElementError("13");
                                    VelnonexException iex = new VelnonexException("MissingMandatoryElementInCompositeElementInSegment", getRule().getAttribute((org.w3c.dom.Element) element, "id"), getRule().getAttribute((org.w3c.dom.Element) temp, "id"), getRule().getAttribute((org.w3c.dom.Element) getRule().getCurrentNode(), "id"), getTokenizer().getDebug().getInfo());
                                    proccesErrorCreateElement(element, iex, null, null, "" + getTokenizer().getCurrentElementPosition());
                                    dataElement = getTokenizer().getNextElementFromComposite();
                                    if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().newElement(false);
                                    element = getRule().getNextSiblingElement(element);
                                    if (element == null)
                                    {
                                        break;
                                    }
                                }
                                else
                                {
                                    //save the data if it is not empty, otherwise it will save the data if the empty are alloved
                                    if (!dataElement.equals("") || Boolean.valueOf(getProperty("omittElements", "false")).booleanValue())
                                    {
                                        //process the data element
                                        dataElement = getTokenizer().removeEscapes(dataElement);
                                        // Escapes are removed before validation, so the length
                                        // checks measure the unescaped text.
                                        _segmentName = createElementName(element, getXMLTagAttribute(), "D_");
                                        parsedElm = getWriter().createElement(_segmentName);
                                        try
                                        {
                                            // If validation throws, the error is attached to the
                                            // element and the unvalidated value is still written,
                                            // so the output keeps the data.
                                            dataElement = validateElement((org.w3c.dom.Element) element, dataElement);
                                        }
                                        catch (VelnonexException e)
                                        {
                                            errorExist = true;
                                            proccesError(parsedElm, element, e, null, null, "" + getTokenizer().getCurrentElementPosition());
                                        }
                                        parsedElm.setText(dataElement);
                                        f_element_c_element = getWriter().appendToFragment(f_element_c_element, parsedElm);
                                    }
                                    //get next from composite
                                    element = getRule().getNextSiblingElement(element);
                                    // All rule components are used up. Leftover data components
                                    // are reported as too many and gathered into one
                                    // UnexpectedElement joined with delimiter 2. With rule
                                    // components A, B and data A, B, C, D, its text is C,
                                    // delimiter 2, D, and the position recorded is the one where C
                                    // was read.
                                    if (element == null)
                                    {
                                        //check if all elements are handled
                                        if (getTokenizer().hasMoreElementsInComposite())
                                        {
                                            errorExist = true;
                                            String data = getTokenizer().getNextElementFromComposite();
                                            if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportElementError("16", 0, 1);
                                            VelnonexException iex = new VelnonexException("TooManyDataElementInCompositeElementInCurrentSegment", getRule().getAttribute((org.w3c.dom.Element) temp, "id"), getRule().getAttribute((org.w3c.dom.Element) getRule().getCurrentNode(), "id"), data, getTokenizer().getDebug().getInfo());
                                            parsedElm = getWriter().createElement("UnexpectedElement");
                                            int pos = getTokenizer().getCurrentElementPosition();
                                            while (getTokenizer().hasMoreElementsInComposite())
                                            {
                                                data += this.getDelimeters().getDelimeter(2) + getTokenizer().getNextElementFromComposite();
                                            }
                                            parsedElm.setText(data);
                                            f_element_c_element = getWriter().appendToFragment(f_element_c_element, parsedElm);
                                            proccesError(parsedElm, null, iex, null, null, "" + pos);
                                        }
                                        break;
                                    }
                                    else
                                    {
                                        //get from composite and compare namespace with rule
                                        if (!getTokenizer().hasMoreElementsInComposite())
                                        {
                                            //look for mandatory
                                            if (getRule().isMandatory(element) || getRule().getNextMandatoryElement(element) != null)
                                            {
                                                // The data components ran out while the current
                                                // component, or a later one, is mandatory, so the
                                                // first such component is reported. The composite
                                                // then ends without reading further.
                                                errorExist = true;
                                                Node mandatory = element;
                                                if (!getRule().isMandatory(element))
                                                    mandatory = getRule().getNextMandatoryElement(element);

                                                if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportElementError("13");
                                                VelnonexException iex = new VelnonexException("Missing mandatory element data in composite element" + getTokenizer().getDebug().getInfo());
                                                proccesErrorCreateElement(mandatory, iex, null, null, "" + getTokenizer().getCurrentElementPosition());
                                            }
                                            break;
                                        }
                                        else
                                        {
                                            // Reads the next component and tells the CONTRL
                                            // handler that a new component starts.
                                            dataElement = getTokenizer().getNextElementFromComposite();
                                            if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().newElement(true);
                                        }
                                    }
                                }
                            }
                            while (element.getParentNode() == temp);
                        }
                        else
                        {
                            //process the data element
                            dataElement = getTokenizer().removeEscapes(dataElement);
                            // A composite rule given a value without separators stores it as the
                            // first component. If any later component is mandatory, the first one
                            // of those is reported missing.
                            _segmentName = createElementName(element, getXMLTagAttribute(), "D_");
                            parsedElm = getWriter().createElement(_segmentName);
                            try
                            {
                                dataElement = validateElement((org.w3c.dom.Element) element, dataElement);
                            }
                            catch (VelnonexException e)
                            {
                                errorExist = true;
                                proccesError(parsedElm, element, e, null, null, "" + getTokenizer().getCurrentElementPosition());
                            }
                            parsedElm.setText(dataElement);
                            f_element_c_element = getWriter().appendToFragment(f_element_c_element, parsedElm);
                            Node mandatory = getRule().getNextMandatoryElement(element);
                            if (mandatory != null)
                            {
                                errorExist = true;
                                if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportElementError("13");

                                VelnonexException iex = new VelnonexException("Missing mandatory element data" + getTokenizer().getDebug().getInfo());
                                proccesErrorCreateElement(mandatory, iex, null, null, "" + getTokenizer().getCurrentElementPosition());
                            }
                        }
                        // element goes back to the composite node, and the filled wrapper is
                        // appended to the segment output.
                        element = temp;
                        parentElement = getWriter().appendToFragment(parentElement, f_element_c_element);
                    }
                    else
                    {
                        //save the data
                        dataElement = getTokenizer().removeEscapes(dataElement);
                        // A simple element: it is unescaped, validated and written as a D_ element
                        // under the segment.
                        _segmentName = createElementName(element, getXMLTagAttribute(), "D_");
                        parsedElm = getWriter().createElement(_segmentName);

                        try
                        {
                            dataElement = validateElement((org.w3c.dom.Element) element, dataElement);
                        }
                        catch (VelnonexException e)
                        {
                            errorExist = true;
                            proccesError(parsedElm, element, e, null, null, "" + getTokenizer().getCurrentElementPosition());
                        }

                        parsedElm.setText(dataElement);
                        //store the element
                        parentElement = getWriter().appendToFragment(parentElement, parsedElm);
                    }

                }
                else
                {
                    // An empty optional value produces a placeholder only when the EDI model asks
                    // for optional elements to be inserted; otherwise nothing is written.
                    if (dataElement.equals("") && getParserContext().getEDIModel().isInsertOptionalElements())
                    {
                        if (composite)
                        {
                            // An empty composite produces just its wrapper, with no components.
                            f_element_c_element = getFragmentElement(f_element_c_element, element, 1);
                            parentElement = getWriter().appendToFragment(parentElement, f_element_c_element);
                        }
                        else
                        {
                            _segmentName = createElementName(element, getXMLTagAttribute(), "D_");
                            parsedElm = getWriter().createElement(_segmentName);

                            // An element created without content is given a single empty text node
                            // as its content, so it holds empty text instead of no content at all.
                            if (parsedElm.content().isEmpty())
                            {
                                List<org.dom4j.Node> ediEmptyAttribute = new ArrayList<org.dom4j.Node>();
                                ediEmptyAttribute.add(DocumentHelper.createText(""));
                                ((DefaultElement) parsedElm).setContent(ediEmptyAttribute);
                            }

                            parentElement = getWriter().appendToFragment(parentElement, parsedElm);
                        }
                    }
                }
                //move to next in rule segment
                element = getRule().getNextSiblingElement(element);
                // The rule has no more elements. Any data left is reported as too many and joined
                // into one UnexpectedElement with delimiter 1, using the position of the first
                // surplus value.
                if (element == null)
                {
                    if (getTokenizer().hasMoreElements())
                    {
                        errorExist = true;
                        //throw too many data exception
                        String data = getTokenizer().getNextElement();
                        if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportElementError("16");
                        VelnonexException iex = new VelnonexException("TooManyDataElementInCurrentSegment", getRule().getAttribute((org.w3c.dom.Element) getRule().getCurrentNode(), "id"), data, getTokenizer().getDebug().getInfo());
                        parsedElm = getWriter().createElement("UnexpectedElement");
                        int pos = getTokenizer().getCurrentElementPosition();
                        while (getTokenizer().hasMoreElements())
                        {
                            data += this.getDelimeters().getDelimeter(1) + getTokenizer().getNextElement();
                        }
                        parsedElm.setText(data);
                        parentElement = getWriter().appendToFragment(parentElement, parsedElm);
                        proccesError(parsedElm, null, iex, null, null, "" + pos);
                    }
                    // The segment ends here, whether or not surplus data was found.
                    break;
                }
                // The composite flag is updated for the rule element that the next value will be
                // matched against.
                composite = element.getNodeName().equals("CompositeElement");

                // The data ran out while the rule still has elements; only the first mandatory
                // one, from the current element on, is reported, and the walk ends.
                if (!getTokenizer().hasMoreElements())
                {
                    //look for mandatory
                    if (getRule().isMandatory(element) || getRule().getNextMandatoryElement(element) != null)
                    {
                        Node mandatory = element;
                        errorExist = true;
                        if (!getRule().isMandatory(element))
                            mandatory = getRule().getNextMandatoryElement(element);

                        if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportElementError("13");
                        VelnonexException iex = new VelnonexException("MissingMandatoryElementInSegment", getRule().getAttribute((org.w3c.dom.Element) mandatory, "id"), getRule().getAttribute((org.w3c.dom.Element) getRule().getCurrentNode(), "id"), getTokenizer().getDebug().getInfo());
                        proccesErrorCreateElement(mandatory, iex, null, null, "" + getTokenizer().getCurrentElementPosition());
                    }
                    break;
                }
                // Reads the next data element and tells the CONTRL handler that a new element
                // starts.
                dataElement = getTokenizer().getNextElement();
                if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().newElement(false);

            }
        }
        while (getRule().isElementInSegment(getRule().getCurrentNode(), element));
        // The segment-level error info is added only if some error was seen and appendErrorInfo is
        // "true", compared without regard to case.
        if (errorExist && getProperty("appendErrorInfo", "false").equalsIgnoreCase("true"))
            appendErrorInfo(parentElement, null, token, null, "" + getTokenizer().getCurrentSegmentPosition(), null);
    }

    /**
     * Adds the qualifier check after the base length checks, so it runs only when those did not
     * throw.
     */
    @Override
    protected void validateMinMaxLength(org.w3c.dom.Element element, String data) throws VelnonexException
    {

        super.validateMinMaxLength(element, data);
        validateQualifier(element, data);
    }

    /**
     * A missing or empty minLength skips the check, and a non-numeric one is thrown as a parse
     * error. For type N, the length leaves out '-', ',' and '.'; for example, "-12.50" counts as
     * 4, so with minLength 5 it is too short.
     */
    @Override
    protected void validateMinLength(org.w3c.dom.Element element, String data) throws VelnonexException
    {
        String attr = "";
        int minLength = 0;
        // The empty statement makes the missing-attribute case a no-op.
        if ((attr = element.getAttribute("minLength")) == null || attr.equals(""))
            ;
        else
        {
            try
            {
                minLength = Integer.parseInt(attr);
            }
            catch (Exception ex)
            {
                throw new VelnonexException("CannotParseMINAttributeFromElement", ex);
            }
            //get the Lenght for the numeric values
            //value with ',', '.' and '-' are excluded from the value length
            int numericValueLenght = getNumericTypeLength(element, data);
            int valueLenght = numericValueLenght > -1 ? numericValueLenght : data.length();
            if (valueLenght < minLength)
            {
                // The short length is reported to the CONTRL handler before the trailing-space
                // test, so a value padded with spaces is still reported there even though no
                // exception is thrown.
                if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportElementError("40");
                //values padded with trailing spaces are not reported as too short
                if (!data.endsWith(" "))
                {
                    throw new VelnonexException("ErrorValidateElementTooShort", String.valueOf(minLength), String.valueOf(valueLenght), element.getAttribute("id"), data, getTokenizer().getDebug().getInfo());
                }
            }
        }
    }

    /**
     * "n" means no upper limit, and a non-numeric value is thrown as a parse error. For example,
     * with maxLength 3, the value "1.23" passes for type N (length 3) but fails for other types
     * (length 4).
     */
    @Override
    protected void validateMaxLength(org.w3c.dom.Element element, String data) throws VelnonexException
    {
        String attr = element.getAttribute("maxLength");
        if (StringUtil.isSet(attr))
        {
            boolean infinite = false;
            int maxLength = 0;
            try
            {
                if (attr.equals("n"))
                    infinite = true;
                else
                {
                    maxLength = Integer.parseInt(attr);
                }
            }
            catch (Exception ex)
            {
                throw new VelnonexException("CannotParseMAXAttributeFromElement", ex);
            }
            int numericValueLenght = getNumericTypeLength(element, data);
            int valueLenght = numericValueLenght > -1 ? numericValueLenght : data.length();
            if (!infinite && valueLenght > maxLength)
            {
                if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportElementError("39");
                throw new VelnonexException("ErrorValidateElementTooLong", String.valueOf(maxLength), String.valueOf(valueLenght), element.getAttribute("id"), data, getTokenizer().getDebug().getInfo());
            }
        }
    }

    /**
     * Returns -1 for any type other than N, which makes callers fall back to the plain string
     * length. For type N it removes '-', ',' and '.' before counting, so "-1.234,5" has length 5.
     */
    protected int getNumericTypeLength(org.w3c.dom.Element ruleElement, String data)
    {
        int lenght = -1;
        //check for specifical type elements
        String typeAttribute = ruleElement.getAttribute("type");
        // Unlike the other trace calls, these run without an isDebugEnabled guard.
        TRACER.debug("value data: |" + data + "|; type: |" + typeAttribute);
        if (typeAttribute.equals("N"))
        {
            String tempData = StringUtil.replace(data, "-", "");
            tempData = StringUtil.replace(tempData, ",", "");
            tempData = StringUtil.replace(tempData, ".", "");
            TRACER.debug("Real data: |" + data + "|; replace: |" + tempData + "| len: " + tempData.length());
            lenght = tempData.length();
        }
        return lenght;
    }

    /**
     * Runs only for type QL and only when data.validate.qualifier is exactly "true" (this
     * comparison does not ignore case). The value is checked against the list named by qRef,
     * narrowed by qRestrict. On failure it reports to the CONTRL handler and throws with the list
     * of allowed values.
     */
    private void validateQualifier(org.w3c.dom.Element element, String data)
            throws VelnonexException
    {
        //check for specifical type elements
        String typeAttribute = element.getAttribute("type");
        //qualifiers are validated only if enabled by property
        if ("QL".equals(typeAttribute) && getProperty("data.validate.qualifier", "false").equals("true"))
        {
            // qRef picks the qualifier list and qRestrict limits it; both come from the rule
            // element's attributes.
            boolean validQ = getRule().isQualifierValid(element.getAttribute("qRef"), data, element.getAttribute("qRestrict"));
            if (!validQ)
            {
                if (getParserContext() != null && getParserContext().isSetCONTRLHandler()) getParserContext().getCONTRLHandler().reportElementError("14");
                //the validation of non valid qualifier code
                String validList = getRule().getQualifierValidValues(element.getAttribute("qRef"), element.getAttribute("qRestrict"));
                // The thrown error names both the rejected value and the allowed values, which are
                // looked up with the same qRef and qRestrict.
                throw new VelnonexException("ErrorValidateInvalidQualifier", data, validList);
            }
        }
    }

}
