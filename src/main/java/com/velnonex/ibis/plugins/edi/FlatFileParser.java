/*
 * Turns flat-file text into XML by matching each segment token from the tokenizer against Segment
 * definitions in a rule document, then handing matched tokens to the inherited element parser.
 * parse drives the run: it decides whether the rule defines one or several segment types and reads
 * the ID field position once through getIDPosition. It then alternates between getSegmentRule,
 * which chooses the rule node for the current token, and processNextSegment, which consumes every
 * consecutive token that fits that rule and returns the first one that does not. The oneSegment
 * flag and the inherited f_element_segment and segmentCount are shared across these calls, so
 * parse must set oneSegment before processNextSegment runs.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISXMLBase;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A parser for flat files. This parser can be optimized by using start and end position 
 * of IDs in segments.
 */
public class FlatFileParser extends FixedFormatParser {

  private static final IBISTracer TRACER = IBISTracer.getTracer(FlatFileParser.class);

  /**
   * Set by parse from hasOneSegmentType; when true every token is parsed against the single
   * Segment rule and processNextSegment loops whatever the token's ID.
   */
  private boolean oneSegment = true;

  protected FlatFileParser() {
  }

  public FlatFileParser(Delimiters delim, Tokenizer tokenizer) {
    super(delim, tokenizer);
  }

  public FlatFileParser(String data, Rule rule, Delimiters delim, Tokenizer tokenizer) {
    super(data, rule, delim, tokenizer);
  }

  public FlatFileParser(String dataPath, String rulePath, Delimiters delim, Tokenizer tokenizer)
      throws VelnonexException {
    super(dataPath, rulePath, delim, tokenizer);
  }

  @Override
  public void parse() throws Exception {

    Element fragment = getWriter().getRoot();
    String token = null;
    Node segment = null;

    if (getRule() == null)
      throw new VelnonexException("FlatFileParserNoRulesToParseMessage",
          getTokenizer().getDebug().getInfo());

    oneSegment = hasOneSegmentType(getRule());

    TRACER.debug("parse()  data contains one segment - " + oneSegment);

    // Empty input leaves token null, so the loop below never runs and nothing is appended to the
    // root.
    if (getTokenizer().hasMoreSegments())
      token = getTokenizer().getNextSegment();

    TRACER.debug("parse(): init token - " + token);

    if (oneSegment) {
      if (TRACER.isDebugEnabled())
        TRACER.debug("parse(): flat file has one segment structure");

      // With one segment type the rule node is chosen once here and never changes, and
      // getSegmentRule is skipped inside the loop.
      segment = (Node) getRule().getRootElement();
      segment = IBISXMLBase.getNextElementNode(segment);
    }

    // Resolved before the loop so every token is compared against the same ID slice; a posStart of
    // 1 yields start 0, which routes both getSegmentRule and processNextSegment to the inherited
    // prefix-based overloads.
    IDPosition idPos = this.getIDPosition();

    while (token != null) {
      if (TRACER.isDebugEnabled())
        TRACER.debug("parse() try to match token |" + token + "|");

      if (!oneSegment) {
        try {
          segment = getSegmentRule(segment, token, idPos);
        } catch (VelnonexException e) {
          // A lone EOF character at the end is not reported as a bad segment; it just ends
          // parsing.
          if (token.length() == 1 && token.charAt(0) == EOF) {
            if (TRACER.isDebugEnabled())
              TRACER.debug("parse(): last char in the file is EOF !");

            break;
          } else {
            // Any other token without a rule is kept as an UnexpectedSegment element holding the
            // raw text and the error is recorded. Parsing then resumes with the next token, so one
            // bad line does not stop the file.
            Element parsedElm = getWriter().createElement("UnexpectedSegment");
            parsedElm.setText(token);
            getWriter().appendToFragment(fragment, parsedElm);
            proccesError(parsedElm, null, e, token, "" + getTokenizer().getCurrentSegmentPosition(),
                null);

            if (getTokenizer().hasMoreSegments()) {
              token = getTokenizer().getNextSegment();
              continue;
            } else {
              token = null;
              break;
            }
          }
        }
      }
      if (segment == null)
        break;

      if (TRACER.isDebugEnabled()) {
        TRACER.debug("parse() rule segment for this token |"
            + ((org.w3c.dom.Element) segment).getAttribute("id") + "|");
      }

      // The current rule node must be set before processNextSegment, which reads its id and loop
      // attributes through getRule().
      getRule().setCurrentNode(segment);

      setFirstElementPositions(getRule());
      // processNextSegment returns the first token it did not consume, or null at the end, so that
      // token is matched again on the next pass rather than lost.
      token = processNextSegment(getRule(), token, fragment, idPos);

    }

    if (!ServerConfiguration.getDisableExplicitGC())
      IBISUtilsHandler.freeMemory(0L);
  }

  /**
   * Picks the rule node for a token when the ID sits at a fixed offset. It first scans forward
   * from the current rule node through its siblings for one whose id equals the whole token. It
   * then restarts from the first element after the rule root and compares only the token slice
   * given by idPos. Every failure, including no match, surfaces as CannotGetSegmentRule, which
   * parse turns into an UnexpectedSegment.
   */
  protected Node getSegmentRule(Node node, String id, IDPosition idPos) throws VelnonexException {

    if (idPos.getStartPosition() == 0)
      return getSegmentRule(node, id);

    try {

      if (node != null) {
        if (TRACER.isDebugEnabled())
          TRACER.debug("getSegmetRule() current rule node - " + node.getNodeName() + "; id - "
              + ((org.w3c.dom.Element) node).getAttribute("id"));
      } else {
        if (TRACER.isDebugEnabled())
          TRACER.debug("getSegmetRule() current rule node - null");
      }
      // Rejects only tokens shorter than end - 1. For example, with end 6 a 4-char token is
      // refused here, while a 5-char token passes and later fails inside match, which returns
      // false.
      if (!idPos.isRangeValid(id))
        throw new VelnonexException(
            "Segment token length (" + id.length() + ") is shorter as end position ("
                + idPos.getEndPosition() + ") of id element", getTokenizer().getDebug().getInfo());

      while (node != null) {
        if (((org.w3c.dom.Element) node).getAttribute("id").equals(id))
          break;
        node = IBISXMLBase.getNextSiblingElement(node);
      }

      if (node == null) {
        node = getRule().getRootElement();
        node = IBISXMLBase.getNextElementNode(node);
        while (node != null) {
          if (idPos.match(id, ((org.w3c.dom.Element) node).getAttribute("id")))
            break;
          node = IBISXMLBase.getNextSiblingElement(node);
        }
        if (node == null)
          throw new VelnonexException("NoRulesForSegment", id, getTokenizer().getDebug().getInfo());
      }
      return node;
    } catch (Exception e) {
      TRACER.error("getSegmentRule()", e);

      throw new VelnonexException("CannotGetSegmentRule", e);
    }
  }

  /**
   * Derives the ID slice from the rule. The root's idPos (default 1) counts how many
   * getNextElementNode steps to take from the first Segment node. The element reached supplies
   * posStart, which is 1-based and converted to 0-based, and posEnd, which is kept as the
   * exclusive end. Example: posStart 4 and posEnd 6 give IDPosition(3, 6), i.e. characters 4 to 6
   * of each token.
   */
  private IDPosition getIDPosition() throws VelnonexException {

    String idPos = getRule().getRootElement().getAttribute("idPos");

    if (StringUtil.isNotSet(idPos)) {
      idPos = "1";
    }

    int _elIdPos = 0;
    try {
      // A non-numeric idPos is wrapped as IError rather than falling back to the default.
      _elIdPos = Integer.parseInt(idPos);
    } catch (Exception e) {
      TRACER.error("getIDPosition()", e);

      throw new VelnonexException("IError", e);
    }

    if (TRACER.isDebugEnabled())
      TRACER.debug("getIDElement() id position: " + _elIdPos);

    Node segmentElement = (Node) getRule().getRootElement();
    while (!segmentElement.getNodeName().equals("Segment")) {
      segmentElement = IBISXMLBase.getNextElementNode(segmentElement);
      if (segmentElement == null) {
        throw new VelnonexException("Can not find id element (rule segment not found); id element "
            + "position " + idPos);
      }
    }

    Node idElement = segmentElement;

    // With idPos 0 no step is taken, and the Segment node itself supplies posStart and posEnd.
    for (int i = 0; i < _elIdPos; i++) {
      idElement = IBISXMLBase.getNextElementNode(idElement);
      if (idElement == null) {
        throw new VelnonexException("Can not find id element; id element at position " + idPos);
      }
      if (TRACER.isDebugEnabled())
        TRACER.debug("getIDElement() index: " + i + "  element id: "
            + ((org.w3c.dom.Element) idElement).getAttribute("id"));
    }

    if (idElement == null)
      throw new VelnonexException("Can not find id element in the rule file",
          getTokenizer().getDebug().getInfo());

    try {
      int idElementStart = Integer.parseInt(((org.w3c.dom.Element) idElement).getAttribute("posStart")) - 1;
      int idElementEnd = Integer.parseInt(((org.w3c.dom.Element) idElement).getAttribute("posEnd"));
      return new IDPosition(idElementStart, idElementEnd);
    } catch (Exception e) {
      TRACER.error("getIDPosition()", e);

      throw new VelnonexException("IError", e);
    }
  }

  /**
   * Counts only direct Segment children of the rule root, so segments nested in SegmentGroup
   * elements are not counted. Zero throws, exactly one returns true, and more returns false.
   */
  protected boolean hasOneSegmentType(Rule rule) throws VelnonexException {
    int count = 0;
    NodeList list = rule.getRootElement().getChildNodes();
    for (int i = 0; i < list.getLength(); ++i) {
      if (list.item(i).getNodeType() == Node.ELEMENT_NODE// is it an element?
          && list.item(i).getNodeName().equals("Segment")) // is it a segment?
      {
        ++count;
        continue;
      }
    }
    if (count == 0)
      throw new VelnonexException("NoSegmentsPresentedInRulefile", getTokenizer().getDebug()
          .getInfo());
    else if (count == 1)
      return true;

    return false;
  }

  /**
   * Consumes consecutive tokens whose ID slice equals the current rule's id, or all tokens in
   * one-segment mode, and writes each as a segment element. It returns the first token it stops at
   * so parse can route it. The rule's loop attribute caps the repeat count: n means no cap, and an
   * unparsable value is logged and also leaves it uncapped.
   */
  public String processNextSegment(Rule rule, String token, Element parent, IDPosition idPos)
      throws VelnonexException {

    if (idPos.getStartPosition() == 0)
      return processNextSegment(rule, token, parent);

    int loop = -1;
    int counter = 0;
    String name = createElementName(getRule().getCurrentNode(), getXMLTagAttribute(), "S_");

    try {
      String value = getRule().getAttribute("loop");
      if (!value.equals("n"))
        loop = Integer.parseInt(value);
    } catch (Exception ex) {
      TRACER.error(new VelnonexException("CannnotInitSegmentRepeatLoop", ex));
    }

    while (idPos.match(token, getRule().getAttribute("id")) || oneSegment) {
      getTokenizer().resetElementPosition();
      getTokenizer().getNextElement();
      f_element_segment = getFragmentElement(f_element_segment, name, SegmentParser._SEGMENT);
      parseElements(token, f_element_segment);

      // Segments that produced no content are neither appended nor counted in segmentCount.
      if (!DOMWriter.isEmpty(f_element_segment)) {
        parent = getWriter().appendToFragment(parent, f_element_segment);
        segmentCount++;
      }

      printProgressInfo();

      setLastProcessedRuleSegment(getRule().getCurrentNode());

      // Once the count reaches loop, a token that still matches and is not the first segment of a
      // SegmentGroup lets parsing continue. Each further repeat is kept but recorded as too many,
      // with a group-specific message inside a group. Otherwise the method returns the next token,
      // so the first segment of a group ends after its count. Example: loop 2 on a plain segment
      // with three matching tokens parses the third, then flags it because counter 3 > 2.
      if (loop > -1) {
        if (++counter >= loop) {
          TRACER.debug("processNextSegment() counter - " + counter + "; loop - " + loop);
          boolean isFirstSegment = IBISXMLBase.getPreviousSiblingElement(getRule().getCurrentNode()) == null;
          boolean isGroupSegmnet = getRule().getCurrentNode().getParentNode().getNodeName()
              .equals("SegmentGroup");

          if (token != null && idPos.match(token, getRule().getAttribute("id"))
              && (!isGroupSegmnet || (isGroupSegmnet && !isFirstSegment))) {
            if (counter > loop) {

              VelnonexException iex = new VelnonexException("TooManySegmentsInMessage", getRule()
                  .getAttribute("id"), getRule().getAttribute("loop"), getTokenizer().getDebug()
                  .getInfo());

              if (isGroupSegmnet && !isFirstSegment) {

                String[] par = {
                    getRule().getAttribute("id"),
                    ((org.w3c.dom.Element) getRule().getCurrentNode().getParentNode()).getAttribute("id"),
                    getRule().getAttribute("loop"), getTokenizer().getDebug().getInfo() };

                iex = new VelnonexException("TooManySegmentsInGroup", par);
              }

              proccesError(f_element_segment, getRule().getCurrentNode(), iex, token,
                  "" + getTokenizer().getCurrentSegmentPosition(), null);

            }
          } else {
            token = getTokenizer().getNextSegment();
            return token;
          }
        }
      }

      token = getTokenizer().getNextSegment();

      // Tokens that are only the first delimiter or empty are skipped, so blank lines neither end
      // the repeat nor reach the next rule.
      while (token != null && (token.equals(getDelimeters().getDelimeter(0)) || token.equals("")))// empty
                                                                                                  // segment
        token = getTokenizer().getNextSegment();
      if (token == null)
        break;
    }

    return token;

  }

  /**
   * Same flow as the positional overload, but a token matches when it starts with the rule id;
   * this overload is used when the ID slice starts at index 0. token must be non-null on entry.
   */
  public String processNextSegment(Rule rule, String token, Element parent) throws VelnonexException {

    int loop = -1;
    int counter = 0;
    String name = createElementName(getRule().getCurrentNode(), getXMLTagAttribute(), "S_");

    try {
      String value = getRule().getAttribute("loop");
      if (!value.equals("n"))
        loop = Integer.parseInt(value);
    } catch (Exception ex) {
      TRACER.error(new VelnonexException("CannnotInitSegmentRepeatLoop", ex));
    }

    while (token.startsWith(getRule().getAttribute("id")) || oneSegment) {
      getTokenizer().resetElementPosition();
      getTokenizer().getNextElement();
      f_element_segment = getFragmentElement(f_element_segment, name, SegmentParser._SEGMENT);
      parseElements(token, f_element_segment);

      if (!DOMWriter.isEmpty(f_element_segment)) {
        parent = getWriter().appendToFragment(parent, f_element_segment);
        segmentCount++;
      }

      printProgressInfo();

      setLastProcessedRuleSegment(getRule().getCurrentNode());

      if (loop > -1) {
        if (++counter >= loop) {
          TRACER.debug("processNextSegment() counter - " + counter + "; loop - " + loop);
          boolean isFirstSegment = IBISXMLBase.getPreviousSiblingElement(getRule().getCurrentNode()) == null;
          boolean isGroupSegmnet = getRule().getCurrentNode().getParentNode().getNodeName()
              .equals("SegmentGroup");

          if (token != null && token.startsWith(getRule().getAttribute("id"))
              && (!isGroupSegmnet || (isGroupSegmnet && !isFirstSegment))) {
            if (counter > loop) {

              VelnonexException iex = new VelnonexException("TooManySegmentsInMessage", getRule()
                  .getAttribute("id"), getRule().getAttribute("loop"), getTokenizer().getDebug()
                  .getInfo());

              if (isGroupSegmnet && !isFirstSegment) {

                String[] par = {
                    getRule().getAttribute("id"),
                    ((org.w3c.dom.Element) getRule().getCurrentNode().getParentNode()).getAttribute("id"),
                    getRule().getAttribute("loop"), getTokenizer().getDebug().getInfo() };

                iex = new VelnonexException("TooManySegmentsInGroup", par);
              }

              proccesError(f_element_segment, getRule().getCurrentNode(), iex, token,
                  "" + getTokenizer().getCurrentSegmentPosition(), null);

            }
          } else {
            token = getTokenizer().getNextSegment();
            return token;
          }
        }
      }

      token = getTokenizer().getNextSegment();

      while (token != null && (token.equals(getDelimeters().getDelimeter(0)) || token.equals("")))// empty
                                                                                                  // segment
        token = getTokenizer().getNextSegment();
      if (token == null)
        break;
    }

    return token;

  }

  /**
   * ID field bounds in substring form: start is zero-based inclusive, and end is exclusive.
   */
  public class IDPosition {

    private int start = 0;
    private int end = 0;

    public IDPosition(int start, int end) {
      this.start = start;
      this.end = end;
    }

    public int getStartPosition() {
      return start;
    }

    public int getEndPosition() {
      return end;
    }

    public boolean isRangeValid(String token) {
      if (token.length() < end - 1)
        return false;
      else
        return true;
    }

    /**
     * Compares token.substring(start, end) with id; a token too short for the slice is logged and
     * treated as a non-match instead of throwing.
     */
    public boolean match(String token, String id) {

      try {
        String testId = token.substring(start, end);
        if (TRACER.isDebugEnabled())
          TRACER.debug("IDPosition match Test id=[" + testId + "]; id to match=[" + id + "]");
        if (testId.equals(id))
          return true;
      } catch (IndexOutOfBoundsException e) {
        TRACER.error("match()", e);
      }
      return false;
    }
  }

}
