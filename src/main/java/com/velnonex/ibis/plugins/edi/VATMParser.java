package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISXMLBase;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.HashSet;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Node;

/**
 * Parses record-based messages in which every record starts with a nine-character ID: a
 * six-character sequence number followed by a three-character record indicator such as H00 or T00.
 * The message type in each H00 header selects how the records after it are parsed.
 */
public class VATMParser extends SegmentParser {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(VATMParser.class);
	/**
	 * Starts empty and is replaced only by setRecordIDSet with a non-null rule. It also serves as
	 * the segment ID set reported to the superclass.
	 */
	private Set recordIDS = new HashSet();

	/**
	 * Creates a new instance of VATMParser
	 */
	public VATMParser(Delimiters delim, Tokenizer tokenizer) {
		super(delim, tokenizer);
	}

	/**
	 * Creates a new instance of VATMParser
	 */
	public VATMParser(String data, Rule rule, Delimiters delim,
			Tokenizer tokenizer) {
		super(data, rule, delim, tokenizer);
	}

	/**
	 * Parse segments/components/elements from the data message. Create xmml fragment.
	 * 
	 * @exception Exception
	 */
	@Override
	public void parse() throws Exception {
		// The count is reset so that segmentCount reflects only this parse run.
		resetSegmentCount();

		Element fragment = getWriter().getRoot();

		String token = null;
		String recordID = null;
		
		String record = null;
		Node segment = null;

		// Without a rule, no record can be matched, so parsing aborts before any record is read.
		if (getRule() == null) {
			Tracer.error("Rule file not set!");
			throw new VelnonexException("SegmentParserNoRulesToParseMessage",
					getTokenizer().getDebug().getInfo());
		}
		
		 // set the first record 
		if (((VATMTokenizer) getTokenizer()).hasMoreRecords())
			record = ((VATMTokenizer) getTokenizer())
					.getNextRecord();
		
		boolean isCon = false;

		// The loop ends when a handler returns null for the next record, or when the rule has no
		// segment left.
		while (record != null) {

			recordID = ((VATMTokenizer) getTokenizer()).getRecordIndicator(record);
			Tracer.warn("record ID=" + recordID);

			if (Tracer.isDebugEnabled())
				Tracer.debug("parse(): try to match record |" + record + "|");

			// A record that no rule segment matches is reported as an UnexpectedSegment element
			// instead of aborting the parse.
			try {
				// check if the token belongs to mandatory segment
				segment = getSegmentRule(segment, recordID);
			} catch (VelnonexException e) {
				Element parsedElm = getWriter().createElement(
						"UnexpectedSegment");
				getWriter().appendToFragment(fragment, parsedElm);

				// add error info
				proccesError(parsedElm, null, e, token, "" + getTokenizer()
						.getCurrentSegmentPosition(), null);

				// remove this token from parsing
				if (getTokenizer().hasMoreSegments()) {
					record = ((VATMTokenizer) getTokenizer()).getNextRecord();
					continue;
				} else
					break;
			}

			// no more rules in rule file
			if (segment == null)
				break;
			
			if (Tracer.isDebugEnabled())
				Tracer.debug("parse() rule segment for this token |"
						+ ((org.w3c.dom.Element) segment).getAttribute("id") + "|");

			getRule().setCurrentNode(segment);
			
			// Header and trailer records use the generic segment parser. Only the records between
			// them depend on the message type.
			if (recordID.equals("H00") || recordID.equals("T00")) {
				// isCon stays set until the next H00 header, so every data record after a CON
				// header takes the CON path.
				if (recordID.equals("H00")) {
					String messageType = ((VATMTokenizer) getTokenizer()).getMessageType(record);
					
					if (messageType.equals("EOD")) {
						isCon = false;
					} else if (messageType.equals("CON")) {
						isCon = true;
					} else  {
						// Only EOD and CON are accepted. Any other header type stops the whole
						// parse.
						throw new VelnonexException("Unknown message type in header found [" + messageType + "]!");
					}
				}
				record = processNextSegment(getRule(), record, fragment, true);
			} else {
				if (isCon) { 
					record = processNextCONSegment(getRule(), record, segment, fragment);
				} else {
					record = processNextRecord(getRule(), record, segment, fragment);
				}
			}
		}

		segment = null;
	
		token = null;
		
	}
	
	/**
	 * Parses one CON data record. In this mode a missing mandatory element or surplus data throws
	 * instead of being recorded as error info. Returns the next record.
	 */
	private String processNextCONSegment(Rule rule, String token, Node segment,
			Element fragment) throws VelnonexException  {
		String segmentID = getTokenizer().getNextElement();
		// The segment ID is the last three characters of the record's first element, e.g.
		// "000002D01" gives "D01".
		segmentID = segmentID.substring(segmentID.length()-3);

		Node ruleSegment =  rule.getNodeByID(segmentID);
		if (ruleSegment == null)  {
			throw new VelnonexException("Segment [" + segmentID + "] not specified in rule!");
		}

		rule.setCurrentNode(ruleSegment);

		// The tag name and the element rules come from the segment argument. The looked-up
		// ruleSegment only has to exist and becomes the current node.
		String segmentName = createElementName(segment, getXMLTagAttribute(),
				"S_");
		Element segmentTag = getWriter().createElement(segmentName);
		
		Element elementTag = null;

		Node nextRuleElement = rule.getNextElementNode(segment);

		while (getTokenizer().hasMoreElements()) { 
			if (nextRuleElement != null) {
				String nextElement = ((VATMTokenizer) getTokenizer()).getNextElement(); 

				if (rule.isMandatory(nextRuleElement)
						&& (nextElement == null || nextElement.equals("")))  {
					throw new VelnonexException("Mandatory element ["
							+ rule.getAttribute((org.w3c.dom.Element) nextRuleElement, "id")
							+ "] not set! Found=[" + nextElement + "]");
				}
		 //each element must begin with its own tag 
				String elementName = createElementName(nextRuleElement,
						getXMLTagAttribute(), "E_");
				elementTag = getWriter().createElement(elementName);
				elementTag.setText(nextElement);

				getWriter().appendToFragment(segmentTag, elementTag);

				nextRuleElement = rule.getNextSiblingElement(nextRuleElement);
			} else if (segmentID.equals("D02") && elementTag != null) {
				String rest = ((VATMTokenizer) getTokenizer()).getRestSegmentToken();
				elementTag.addText(getDelimeters().getDelimeter(1));
				elementTag.addText(rest);
				break;
			} else {
				throw new VelnonexException("No rule element found for token ["
						+ ((VATMTokenizer) getTokenizer()).getNextElement() + "]!");
			}
		}

		getWriter().appendToFragment(fragment, segmentTag);


		return ((VATMTokenizer) getTokenizer()).getNextRecord();
	}

	/**
	 * Parses a group of segments
	 * 
	 * @param Rule
	 *            rule - rule document according to which the message is parsed
	 * @param String
	 *            token - the token to parse in current group or next group
	 * @param Node
	 *            group - the ID of the processed group in the rule document.
	 * @param Element
	 *            parent - the parent where generated segment must be appended.
	 * 
	 * @exception VelnonexException
	 * @returns String the next unprocessed out of current group token
	 */
	private String processNextRecord(Rule rule, String token, Node group,
			Element parentElement) throws VelnonexException {

		Element currentGroupElement = null;
		// -1 means the group may repeat without limit. This applies to a loop value of "n" and
		// also when the value cannot be parsed, since that failure is only logged.
		int loop = -1;
		int counter = 1;
		Node mandatorySegment = null;

		Node segment = getRule().getNextElementNode(group);
		if (Tracer.isDebugEnabled())
			Tracer.debug("group segment: " + segment);

		String tempStr = null;
		String lastTokenMatch = "";
		getRule().setCurrentNode(segment);

		try {
			String value = getRule().getAttribute((org.w3c.dom.Element) group, "loop");
			if (!value.equals("n"))
				loop = Integer.parseInt(value);
		} catch (Exception ex) {
			VelnonexException iex = new VelnonexException(
					"CannnotInitSegmentRepeatLoop", ex);
			Tracer.error(iex.getFormattedMessageForLog());
		}

		if (Tracer.isDebugEnabled())
			Tracer.debug("processNextRecord() current group - "
					+ ((org.w3c.dom.Element) group).getAttribute("id"));
		
		while (token != null) {

			if (getRule().isMandatory()) {
				mandatorySegment = getRule().getCurrentNode();
			} else {
				mandatorySegment = getRule().getNextMandatoryElement(
						getRule().getCurrentNode());
			}

			// create new record
			_segmentName = createElementName(group, getXMLTagAttribute(), "G_");
			// A group element that stayed empty in the previous pass is reused under the new name,
			// so empty group elements are never appended.
			if (currentGroupElement != null
					&& DOMWriter.isEmpty(currentGroupElement)) {
				currentGroupElement
					.setName(_segmentName);
			} else {
				currentGroupElement = getWriter().createElement(_segmentName);
			}

			if (Tracer.isDebugEnabled())
				Tracer.debug("processNextRecord() group repeat count - "
						+ counter);
			
			// This advances past the record's first element. The ID actually used is the one
			// peeked next.
			String segmentId = getTokenizer().getNextElement();
			segmentId =  ((VATMTokenizer) getTokenizer()).getNextExpectedSegmentId();

			// process all token in this group
			while (true) {
				tempStr = segmentId;

				if (!segment.getNodeName().equals("Segment")) {
					throw new VelnonexException(
							"UnsupportedNodeFoundInRuleDocumentGroupBranch",
							segment.getNodeName(), getTokenizer().getDebug().getInfo());
				}

				if (Tracer.isDebugEnabled())
					Tracer.debug("processNextRecord() before process segment - rule id: "
							+ ((org.w3c.dom.Element) segment).getAttribute("id") +  "; token: " + token);

				segmentId = processNextVATMSegment(rule, segmentId, currentGroupElement,
						true);
				token  = ((VATMTokenizer)getTokenizer()).getRestSegmentToken();
				
				if (Tracer.isDebugEnabled())
					Tracer.debug("processNextRecord() after process segment - rule id: "
							+ ((org.w3c.dom.Element) segment).getAttribute("id") +  "; token: " + token);
				
				// Mandatory checks run only when the segment call ended on a different ID than it
				// started with.
				if (tempStr != null && !tempStr.equals(segmentId)) {
					if (getRule().isMandatory(segment)) {
						if (segment != mandatorySegment) {
							Tracer.debug("processNextRecord() check mandatory 1 - last mandatory: "
									+ ((org.w3c.dom.Element) mandatorySegment).getAttribute("id")
									+ "  current id "
									+ ((org.w3c.dom.Element) segment).getAttribute("id"));
							VelnonexException iex = new VelnonexException(
									"MissingMandatorySegmentInGroup",
									getRule().getAttribute((org.w3c.dom.Element) segment,
											"id"), ((org.w3c.dom.Element) group)
											.getAttribute("id"), getTokenizer()
											.getDebug().getInfo());

							// add the error info in xml document
							proccesErrorCreateElement(segment, iex, null, ""
									+ getTokenizer().getCurrentSegmentPosition(), null);
						}

						lastTokenMatch = tempStr;
						mandatorySegment = getRule().getNextMandatoryElement(
								segment);
					} else {
						if (Tracer.isDebugEnabled()) {
							if (mandatorySegment != null) {
								Tracer.debug("processNextRecord() check mandatory - last mandatory: "
										+ ((org.w3c.dom.Element) mandatorySegment).getAttribute("id")
										+ "  "
										+ ((org.w3c.dom.Element) mandatorySegment).getAttribute("name"));
							} else {
								Tracer
										.debug("parseGroup() check mandatory - last mandatory: null");
							}
						}

						if ((mandatorySegment != null)
								&& getRule().getPreviousMandatoryElement(segment) == mandatorySegment) {

							Tracer.debug("processNextRecord() check mandatory 2 - last mandatory: "
									+ ((org.w3c.dom.Element) mandatorySegment).getAttribute("id")
									+ "  current id "
									+ ((org.w3c.dom.Element) segment).getAttribute("id"));
							VelnonexException iex = new VelnonexException(
									"MissingMandatorySegmentInGroup",
									getRule().getAttribute((org.w3c.dom.Element) segment,
											"id"), ((org.w3c.dom.Element) group)
											.getAttribute("id"), getTokenizer()
											.getDebug().getInfo());

							// add the error info in xml document
							proccesErrorCreateElement(segment, iex, null, ""
									+ getTokenizer().getCurrentSegmentPosition(), null);
						}
					}
				}

				// if no more segments in the group then return
				if (token == null) {
					break;
				}

				// The next rule segment is tried against the same record. When the rule runs out
				// while data remains, the leftover text goes into an UnexpectedSegment element as
				// CDATA-wrapped ErrorText.
				segment = IBISXMLBase.getNextSiblingElement(segment);
				getRule().setCurrentNode(segment);
				if (segment == null) {

					if (token != null && getTokenizer().hasMoreElements()) {
						VelnonexException iex = new VelnonexException(
								"Unexpected data segment - " + token
										+ getTokenizer().getDebug().getInfo());
						Element parsedElm = getWriter().createElement(
								"UnexpectedSegment");
						Element tmp = DocumentHelper.createElement("ErrorText");
						tmp.setText(token);
						parsedElm.add(DocumentHelper.createCDATA(tmp.asXML()));

						getWriter().appendToFragment(parentElement, parsedElm);

						// add error info
						proccesError(parsedElm, null, iex, token, ""
								+ getTokenizer().getCurrentSegmentPosition(), null);
					}

					break;
				}
			}

			if (currentGroupElement != null
					&& !DOMWriter.isEmpty(currentGroupElement)) {
				parentElement = getWriter().appendToFragment(parentElement,
						currentGroupElement);
			}

			// Repetitions beyond the limit are still parsed and appended. Each one only gets
			// TooManyRepetition error info.
			if (loop > -1) {
				if (counter > loop) {
					VelnonexException iex = new VelnonexException(
							"TooManyRepetitionOfGroupMAXAllowedRepetition",
							((org.w3c.dom.Element) group).getAttribute("id"), String
									.valueOf(loop), getTokenizer().getDebug().getInfo());

					// add the error info in xml document
					proccesError(currentGroupElement, getRule().getCurrentNode(),
							iex, lastTokenMatch, ""
									+ getTokenizer().getCurrentSegmentPosition(),
							null);

				}

				counter++;
			}

			// set the next token
			if (((VATMTokenizer) getTokenizer()).hasMoreRecords()) {
				token = ((VATMTokenizer) getTokenizer()).getNextRecord();
			}

			// The group repeats while the next record's indicator, from getFirstElement, equals
			// the group ID. Any other record is returned to the caller unprocessed.
			if (token == null || !getTokenizer().getFirstElement(token).equals(((org.w3c.dom.Element) group).getAttribute("id"))) {
				break;
			} else {
				// continue parsing tokens for this group
				if (Tracer.isDebugEnabled())
					Tracer.debug("processNextRecord() token in the same group; continue parsing this group - token: " + token);
				
				segment = getRule().getNextElementNode(group);
				getRule().setCurrentNode(segment);
			}
		}

		if (Tracer.isDebugEnabled())
			Tracer.debug("processNextRecord() returning from group - "
					+ ((org.w3c.dom.Element) group).getAttribute("id"));
		
		mandatorySegment = null;
		segment = null;
		tempStr = null;
		lastTokenMatch = null;

		return  token;
	}

	/**
	 * Parses consecutive occurrences of the current rule segment from the current record. Returns
	 * the ID that follows them, or null when the data is exhausted.
	 */
	public String processNextVATMSegment(Rule rule, String token, Element parent,
			boolean validateSegment) throws VelnonexException {

		int loop = -1;
		int counter = 0;
		String name = createElementName(getRule().getCurrentNode(),
				getXMLTagAttribute(), "S_");

		// get the max number of segment element repeats
		String segmentId = null;
		try {
			String value = getRule().getAttribute("loop");
			if (!value.equals("n"))
				loop = Integer.parseInt(value);
		} catch (Exception ex) {
			Tracer.error(new VelnonexException("CannnotInitSegmentRepeatLoop", ex)
					.getFormattedMessageForLog());
		}

		segmentId = ((VATMTokenizer) getTokenizer()).getNextExpectedSegmentId();
		// If the next ID is not the current rule segment, nothing is consumed and that ID is
		// returned, so the caller can try the next rule segment.
		if (!segmentId.equals(getRule().getAttribute("id"))) {
			Tracer.debug("processNextVATMSegment() segmet " + segmentId
					+ " not match rule" + getRule().getAttribute("id")
					+ " return from start ");
			return segmentId;
		}

		// This consumes the ID element, so element parsing starts at the first value.
		getTokenizer().getNextElement();
		do {

			// create new element in fragment document
			// according to specified output format, if specified will be used
			// desired one
			f_element_segment = getFragmentElement(f_element_segment, name, SegmentParser._SEGMENT);

			Tracer.debug("processNextVATMSegment()  " + segmentId);
			// get the next segment
			segmentId = parseVATMSegmentElements(rule, token, f_element_segment);
			// Only segments that produced content are appended and counted.
			if (!DOMWriter.isEmpty(f_element_segment)) {
				parent = getWriter().appendToFragment(parent, f_element_segment);

				// increase processed segments count
				segmentCount++;
			}

			setLastProcessedRuleSegment(getRule().getCurrentNode());
			
			// separate the data only from the segments specified in rule file
			// for current group - in case the data contain more segments
			if (loop > -1) {

				// With loop 2, a third consecutive occurrence is still parsed. Because counter
				// then exceeds loop, that occurrence carries TooManySegmentsInMessage error info.
				if (++counter >= loop) {

					Tracer.debug("processNextSegment() counter - " + counter
							+ "; loop - " + loop);

					if (counter > loop) {
						// data segment is not specified in rule file or
						// there is more than 1 instances of the same segment

						VelnonexException iex = new VelnonexException(
								"TooManySegmentsInMessage", getRule()
										.getAttribute("id"), getRule()
										.getAttribute("loop"), getTokenizer()
										.getDebug().getInfo());

						proccesError(f_element_segment, getRule().getCurrentNode(),
								iex, token, "" + getTokenizer().getCurrentSegmentPosition(), null);
					}

					if (segmentId == null || !segmentId.equals(getRule().getAttribute("id"))) {
						return segmentId;
					}
				}
			}

			if (segmentId == null || !segmentId.equals(getRule().getAttribute("id"))) {
				Tracer.debug("processNextVATMSegment() brake " + segmentId);
				return segmentId;
			}

			getTokenizer().getNextElement();

		} while (true);

	}

	/**
	 * Parses a segment elements.
	 * 
	 * @param Rule
	 *            rule - rule document according to which the message is parsed
	 * @param String
	 *            token - the token to parse.
	 * @param Element
	 *            elementFragment - the parent where generated elements must be
	 *            appended.
	 * 
	 * @exception VelnonexException
	 */

	protected String parseVATMSegmentElements(Rule rule, String token,
			Element elementFragment) throws VelnonexException {
		// get first element in segment
		Node element =  getRule().getNextElementNode(getRule().getCurrentNode());
		String dataElement;

		// With no data left, null tells the caller that the record is finished.
		if (!getTokenizer().hasMoreElements()) {
			Tracer.debug("rule element: "+ getRule().getAttribute((org.w3c.dom.Element)element, "id") + " tokenizer emty ");
			return null;
		}

		dataElement = getTokenizer().getNextElement();

		boolean errorExist = false;

		do {
			// An empty mandatory value is recorded as error info rather than thrown, and parsing
			// moves on to the next element.
			if (getRule().isMandatory(element) && dataElement.equals("")) {
				errorExist = true;

				String[] par = { getRule().getAttribute((org.w3c.dom.Element) element,
						"id"), getRule().getAttribute(
						(org.w3c.dom.Element) getRule().getCurrentNode(), "id"),
						getTokenizer().getDebug().getInfo() };
				VelnonexException iex = new VelnonexException(
						"MissingMandatoryElementInSegment", par);

				// add error info
				proccesErrorCreateElement(element, iex, null, null, ""
						+ getTokenizer().getCurrentElementPosition());

				element =   getRule().getNextSiblingElement(element);
				if (element == null) {
					dataElement = getTokenizer().hasMoreElements()
							? ((VATMTokenizer) getTokenizer()).getNextExpectedSegmentId() : null;
					break;
				}
				dataElement = getTokenizer().getNextElement();
				continue;
			} else if (!dataElement.equals("")) {
				// if processing EDI message remove the escape characters from
				// data
				dataElement = getTokenizer().removeEscapes(dataElement);

				_segmentName = createElementName(element, getXMLTagAttribute(),
						"D_");
				Element parsedElm = getWriter().createElement(_segmentName);

				// validate data value in terms of length, data type, etc.
				try {
					// On validation failure the element is still written, with the value it had
					// before validation, plus error info.
					dataElement = validateElement((org.w3c.dom.Element) element, dataElement);
				} catch (VelnonexException e) {
					errorExist = true;
					proccesError(parsedElm, element, e, null, null, ""
							+ getTokenizer().getCurrentElementPosition());
				}

				parsedElm.setText(dataElement);

				elementFragment = getWriter().appendToFragment(elementFragment,
						parsedElm);
			}

			// next element
			element =  getRule().getNextSiblingElement(element);
			if (element == null) {
				
				// When the rule runs out of elements, the next data element is only peeked, not
				// consumed, and is returned as the next segment ID.
				if(getTokenizer().hasMoreElements()){
				
					dataElement = ((VATMTokenizer)getTokenizer()).getNextExpectedSegmentId();
					break;
				} else {
					dataElement =null;
					break;
				}
				
			} else if (!getTokenizer().hasMoreElements()) {
				// no more data
				// just add error info if there are mandatory elements left in
				// rule

				// breaks only when element is not mandatory and
				// there are no mandatory left elements in the rule
				if (getRule().isMandatory(element)
						|| getRule().getNextMandatoryElement(element) != null) {

					errorExist = true;
					Node mandatory = element;
					if (!getRule().isMandatory(element)) {
						mandatory = getRule().getNextMandatoryElement(element);
					}

					String[] par = {
							getRule().getAttribute((org.w3c.dom.Element) mandatory, "id"),
							getRule().getAttribute(
									(org.w3c.dom.Element) getRule().getCurrentNode(), "id"),
							getTokenizer().getDebug().getInfo() };
					VelnonexException iex = new VelnonexException(
							"MissingMandatoryElementInSegment", par);

					// add error info
					proccesErrorCreateElement(mandatory, iex, null, null, ""
							+ getTokenizer().getCurrentElementPosition());
				}

				// return null to continue with next token despite there are
				// mandatory elements left
				break;
			} else {
				// get next element
				dataElement = getTokenizer().getNextElement();
			}

		} while (getRule().isElementInSegment(getRule().getCurrentNode(), element));

		// if specified in properties and the segment contains errors - append to
		// all segment elements specific property
		if (errorExist && getProperty("appendErrorInfo", "false").toLowerCase().equals("true"))
			appendErrorInfo(elementFragment, null, token, null, "" + getTokenizer().getCurrentSegmentPosition(), null);

		return dataElement;
	}

	/**
	 * A null rule keeps the previous set.
	 */
	protected void setRecordIDSet(Rule rule) {
		if (rule != null )
			recordIDS = rule.getTopIDSSet();
	}
	
	protected Set getRecordIDSet(){
		return recordIDS;
	}

	@Override
	public Set getSegmentIDSSet() {
		return getRecordIDSet();
	}
}
