/*
 * Turns EDI text into an XML document written to the first output stream. Input comes in through a
 * constructor or setInputData, and the rule path and rule streams are set beforehand, for example
 * by setRulesAndProperties. handle() strips a byte order mark and the configured format
 * delimiters, then picks a rule. It matches the leading fragment against rule-map keys, or falls
 * back to getRule. From the rule's standard and layout it derives the format and parser name, then
 * branches: EDIFACT/EDIGAS/ODETTE, HL7, SWIFT, X12, or a custom parser, each writing into one
 * DOMWriter and finishing through schema validation. The inherited fragment and rule fields,
 * EDIData and the shared context carry state between the helper methods; after a successful run
 * EDIData is null, so handle() needs fresh input before it runs again.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.plugins.edi.enveloper.EDIFactEnveloper;
import com.velnonex.ibis.plugins.edi.enveloper.X12Enveloper;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDILayout;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.resolver.Resolver;
import com.velnonex.ibis.plugins.edi.resolver.X12Resolver;
import com.velnonex.ibis.plugins.edi.util.EDIFACTCONTRLHandler;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISXMLBase;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.w3c.dom.Node;

/**
 * This class handles the EDI Input Data
 * The Entry point is handle() after calling setInputData(String data).
 * <p>
 * <b>Example:</b> <code>
 * 	EDIHandler handler = new EDIXMLHandler(); <br/>
 * 	handler.setOutput(out); <br/>
 *	handler.setInputData(data); <br/>
 * 	handler.handle(); <br/>
 * 	</code>
 * </p>
 */
public class EDIXMLHandler extends EDIHandler {

	private static final IBISTracer TRACER = IBISTracer.getTracer(EDIXMLHandler.class);

	/**
	 * size of the leading data fragment used to detect the format
	 */
	public static final int DATA_FRAGMENT_SIZES = 512;
	/**
	 * Used by processX12Message to build its search string: for a rule key "X12-850-004-010.xml"
	 * and element delimiter "*" it looks for "ST*850" in the message.
	 */
	public static final String TRANSACTION_SET_X12 = "ST";
	/**
	 * Exception key used when text lies between messages, or between the last message and the
	 * trailer; the arguments are the stray text and its start offset.
	 */
	public static final String UNEXPECTED_EDI_DATA_FRAGMENT_FOUND = "UnexpectedEDIDataFragmentFound";
	/**
	 * Prefix for the warning logged when a functional group yields no message and parsing
	 * continues.
	 */
	public static final String HANDLE_GROUP_POSITION_IN_MESSAGE = "handle(): group possition in message - ";
	/**
	 * Attribute names copied from the rule's root element onto every generated Message element.
	 */
	public static final String RELEASE = "release";
	public static final String VERSION = "version";
	/**
	 * Compared case-insensitively with the model's parser name; a flat-file result replaces the
	 * whole output document instead of being appended to the Interchange root.
	 */
	public static final String FLAT_FILE_PARSER = "FlatFileParser";

	/**
	 * removes the BOM
	 */
	public static String removeBOMAndEncodeCorrectly(String source){
		// Without a mark, or when reading fails, the caller gets the same String instance back.
		String target = source;

		BOMInputStream bomInputStream = new BOMInputStream(
				new ByteArrayInputStream(source.getBytes()), false,
				new ByteOrderMark[] { ByteOrderMark.UTF_8,
						ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE });
		try {
			// hasBOM reads the leading bytes; the string is rebuilt only when one of the three
			// marks matches.
			if (bomInputStream.hasBOM() == true) {
				target = IOUtils.toString(bomInputStream,
						Charset.defaultCharset());
			}
		} catch (IOException e) {
			// A read failure is only logged; the input then passes through unchanged.
			TRACER.debug("removeBOMAndEncodeCorrectly: Unable to read first bytes from Stream",e);
		}
		return target;
	}



	/**
	 * store InputStream in a ByteArrayOutputStream
	 * @param inputStream
	 * @throws IOException - happens on IO exception
	 * @return ByteArrayOutPutStream
	 */
	public static ByteArrayOutputStream storePropertyMessage(InputStream inputStream) throws IOException {

		// Copies the whole stream into memory in 1024-byte chunks; the stream is read to its end
		// but not closed here, so the caller still owns it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		// read returns -1 only at end of stream; a zero-length read keeps the loop going.
		while ((len = inputStream.read(buffer)) > -1 ) {
			baos.write(buffer, 0, len);
		}
		baos.flush();

		return baos;
	}

	/**
	 * create EDIXMLHandler reading the stream as UTF-8
	 */
	public static EDIXMLHandler getEDIXMLHandler(InputStream in, OutputStream[] outs)throws VelnonexException{
		// Any failure, including an I/O error while reading the stream, is reported as
		// UnsupportedCharacterEncoding with "UTF-8" as its argument; the real cause appears only
		// in the log.
		try {
			return new EDIXMLHandler(in, "UTF-8", outs);
		} catch (Exception e) {
			TRACER.error("execute()", e);
			throw new VelnonexException("UnsupportedCharacterEncoding", "UTF-8");
		}
	}

	/**
	 * create EDIXMLHandler reading the stream with the given encoding
	 */
	public static EDIXMLHandler getEDIXMLHandler(InputStream in, OutputStream[] outs,String encoding)throws VelnonexException{
		// The given encoding is used for reading the input and, through myCharacterEncoding, for
		// writing the output.
		try {
			return new EDIXMLHandler(in, encoding, outs);
		} catch (Exception e) {
			TRACER.error("getEDIXMLHandler()", e);
			throw new VelnonexException("UnsupportedCharacterEncoding", encoding);
		}
	}

	/**
	 * Removes the model's numbered format delimiters, starting at number 1 and stopping at the
	 * first empty one. With a positive interval, the data must be fixed-length records of interval
	 * characters, each followed by the delimiter. For interval 3, delimiter "\n" and "ABC\nDEF\n":
	 * deleting at 3 gives "ABCDEF\n"; the next check is at 6, and deleting there gives "ABCDEF". A
	 * mismatch before the end throws EDIDataIsNotWellFormated. Its offset is pos plus the
	 * deletions made so far times the delimiter length, so it points into the unshortened text.
	 */
	public static String formatData( final String data, final EDIModel model) throws VelnonexException {
		String currentData = removeBOMAndEncodeCorrectly(data);

		String format;
		int formatLength;
		int interval = 0;
		int pos = 0;
		StringBuffer sb = null;
		int nrDel = 0;

		int delimitNo = 1;
		// Delimiter numbers run 1, 2, 3 and so on; the model must return an empty string, not
		// null, to end the loop.
		String formatDelmiter = model.getFormatDelimiter(delimitNo);


		while (!formatDelmiter.equals("")) {
			// The configured value is turned into real characters, and the delimiter length is
			// measured on that converted text.
			format = IBISUtilsHandler.createEscapedChars(formatDelmiter);
			formatLength = format.length();

			try {
				// A non-numeric interval aborts the whole conversion.
				interval = Integer.parseInt(model.getFormatInterval(delimitNo));
			} catch (NumberFormatException e) {
				TRACER.error("formatData()", e);
				throw new VelnonexException("EDIDataFormatIntervalPropertyNotValid");
			}
			// One buffer is shared by all delimiters, so each pass works on the output of the
			// previous one.
			if (sb == null) {
				sb = new StringBuffer(currentData);
			}
			if (interval > 0 && interval + formatLength <= sb.length()) {
				pos = interval;
				// Each deletion shifts the rest of the text left, so adding interval to pos lands
				// on the next record boundary in the shortened buffer.
				while (sb.substring(pos, pos + formatLength).equals(format)) {
					sb.delete(pos, pos + formatLength);
					pos += interval;
					nrDel++;
					if (pos >= sb.length()) {
						break;
					}
				}
				// The loop stopped on a mismatch rather than at the end, so the record layout is
				// broken at pos.
				if (pos < sb.length()) {
					throw new VelnonexException("EDIDataIsNotWellFormated",
							formatDelmiter,
							IBISUtilsHandler.quoteEscapedChars(format),
							String.valueOf(pos + nrDel * formatLength),
							IBISUtilsHandler.quoteEscapedChars(sb.substring(pos, pos + formatLength)));
				}
			} else {
				// Without a usable interval, the delimiter is removed wherever it occurs. The
				// search restarts at the same index because the following text has moved into it.
				while ((pos = sb.toString().indexOf(format, pos)) > -1) {
					sb.delete(pos, pos + format.length());
				}
			}
			delimitNo++;
			formatDelmiter = model.getFormatDelimiter(delimitNo);
		}
		// The buffer stays null only when the first delimiter is already empty; the data then
		// comes back with just the byte order mark removed.
		if (sb != null) {
			currentData = sb.toString();
		}
		return currentData;
	}

	/**
	 *
	 * @param pHandler
	 * @param outputPropertyHandler
	 * @param handler
	 * @param ruleBaos - may be null if you ise rule map
	 * @param rules
	 */
	 public static void setRulesAndProperties(IBISPropertyHandler pHandler,
			 								  IBISPluginPropertyHandler outputPropertyHandler,
			 								  EDIXMLHandler handler,
			 								  ByteArrayOutputStream ruleBaos,
			 								  Map<String, InputStream> rules) {
		 // Copies the rule path and the tag style from the property handler. shortXMLOutputTags
		 // set to "true", ignoring case and spaces, switches element naming to the rule's "id"
		 // attribute.
		 handler.setPropertiesHandler(pHandler);
		 	//set properties
		 handler.setRulePath(pHandler.getProperty("rulePath"));
		 	//set xml tag name
		 String tags;
		 if ((tags = pHandler.getProperty("shortXMLOutputTags")) != null
								 	 && tags.trim().equalsIgnoreCase("true")) {
			 handler.setXmlTagAttribute("id");
		 }

		 	//there is rule map ?
		String ruleName = "";
		// The data.rule.map property only decides whether the supplied stream map is used; its
		// value is not read here.
		IBISProperty mProp = pHandler.get("data.rule.map");

			// The rule map is used only when the property is a MapProperty and more than one
			// stream is given, or one stream with no ruleBaos. Otherwise ruleBaos is required.
			if(mProp instanceof MapProperty &&
					rules != null && (rules.size()>1 || (ruleBaos == null && !rules.isEmpty()))){
				//use ruleStream
				handler.setRuleStream(rules);
				// The reported rule name is simply the first key in the map's iteration order.
				ruleName = rules.entrySet().iterator().next().getKey();

			} else {
				//use ruleBaos
		 	Map<String, InputStream> map = new HashMap<String, InputStream>();
			// The single rule in ruleBaos is registered under the model's rule file name, so later
			// getRule calls can find it by that key.
			String name = handler.getModel().getRuleFileName();
				map.put(name, new ByteArrayInputStream(ruleBaos.toByteArray()));
			handler.setRuleStream(map);
			ruleName = name;
		}

			//set autodetect property for the action properties
			if(pHandler.getBoolProperty("use.autodetect", false)){
				// With use.autodetect, the chosen rule name and an XML list of all available rule
				// names are published as output variables.
				EDIUtils.setUsedRuleNameVariable(outputPropertyHandler, ruleName);
				EDIUtils.setUsedRuleNamesInVariableXml(outputPropertyHandler,
					EDIUtils.createRulesXml(handler.getRuleStreamMap(), pHandler));
			}
	 }

	/**
	 * Raw input text. handle() replaces it with the formatted text and sets it to null when a run
	 * completes.
	 */
	private String EDIData = null;
	/**
	 * Character encoding used when writing the XML output; only the stream constructor replaces
	 * this default.
	 */
	private String myCharacterEncoding = "ISO-8859-1";

	/**
	 * Creates only a fresh context; input data, outputs and rule settings must be supplied
	 * separately before handle().
	 */
	public EDIXMLHandler() {
		EDIContext ctx = new EDIContext();
		setContext(ctx);
	}

	/**
	 * Reads the whole stream into memory first. The field initializer has already run in the
	 * delegated constructor, so the assignment below overrides the ISO-8859-1 default.
	 */
	public EDIXMLHandler(InputStream is, String inputStreamEncoding, OutputStream[] os) throws Exception {
		this(IBISFileHandler.readStreamAsString(is, inputStreamEncoding), os);
		myCharacterEncoding = inputStreamEncoding;
	}

	/**
	 * Tags generated elements by the rule's "xmlTag" attribute unless setRulesAndProperties later
	 * switches to "id".
	 */
	public EDIXMLHandler(String data, OutputStream[] os) {
		setInputData(data);
		setOutput(os);
		setXmlTagAttribute("xmlTag");
		EDIContext ctx = new EDIContext();
		setContext(ctx);
	}

	/**
	 * Applies the static conversion with this handler's current model.
	 */
	@Override
	public String formatData(String data) throws VelnonexException {
		return formatData(data, getModel());
	}

	/**
	 * Drives one whole conversion. Format detection and rule-map matching look only at the first
	 * DATA_FRAGMENT_SIZES characters, while message extraction works on the full text. Positions
	 * below are character offsets into the formatted data. In the EDIFACT and X12 branches, one
	 * parser reads the envelope segments and a second parser reads the messages. In the EDIFACT
	 * branch the position where the next segment must begin is tracked, so that any stray text
	 * between segments is rejected.
	 */
	@Override
	public void handle() throws VelnonexException {
		boolean hasInterchangeHeader = false;
		int position = 0;
		int msgPosition = 0;
		int msgCount = 0;

		if (EDIData == null) {
			throw new VelnonexException("CannotHandleDataIsNotSpecified");
		}

		// Formatting runs before anything else, so the fragment and all offsets refer to the data
		// with format delimiters already removed.
		EDIData = formatData(EDIData);

		if (rulePath == null) {
			throw new VelnonexException("CannotHandleRulePathIsNotSpecified");
		}
		if (EDIData.length() > DATA_FRAGMENT_SIZES) {
			fragment = EDIData.substring(0, DATA_FRAGMENT_SIZES);
		} else {
			fragment = EDIData;
		}
		if (TRACER.isDebugEnabled()) TRACER.debug("handle() Data fragment - " + fragment);

		EDIModel model = getModel();
		getContext().setEDIModel(model);

		// The break condition is copied only when it is non-blank; once the parser finds it, the
		// loops below stop early.
		if (!model.getBreakOnXPathCondition().trim().equals("")) {
			getContext().setBreakOnXPathCondition(model.getBreakOnXPathCondition());
		}

		// Each rule-map key must have at least four dash-separated parts. For
		// "EDIFACT-ORDERS-D-96A.xml" the name part is "EDIFACT-ORDERS-D-96A", the second part
		// "ORDERS" and the fourth part "96A". The first key whose two parts both occur in the
		// fragment is chosen. If none matches, rule keeps its previous value.
		if (model.getRuleFileMap() != null && model.getRuleFileMap().size() >= 1) {
			Iterator<String> it = model.getRuleFileMap().keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();

				String[] ruleName = key.split(".xml");
				String ruleMessage = ruleName[0].split("-")[1];
				String ruleVersion = ruleName[0].split("-")[3];

				if (fragment.contains(ruleMessage) && fragment.contains(ruleVersion)) {
					model.setRuleFileName(key);
					rule = getRule(model.getRuleFileName(), model.getFormat().getFormat(), model.isRuleFileCached());
					break;
				}
			}
		} else {
			rule = getRule(model.getRuleFileName(), model.getFormat().getFormat(), model.isRuleFileCached());
		}
		// The check covers both paths: a rule map with no matching key, and a rule name getRule
		// cannot load.
		if (rule == null) {
			throw new VelnonexException("Rule file not found!");
		}
		getContext().setRule(rule);

		try {
			// A non-empty standard in the rule overrides the model's format. Its layout picks the
			// parser name: HWED gives EDIParser, HWFPE gives FixedFormatParser, MSWED gives
			// SegmentParser, and flat gives FlatFileParser.
			EDIFormat ruleFormat = new EDIFormat(rule.getStandard());
			if (!ruleFormat.getFormat().equals("")) {
				model.setEDIFormat(ruleFormat);
			}
			EDILayout ruleLayout = new EDILayout(rule.getLayout());
			if (ruleLayout.getLayout().equals("")) {
				throw new VelnonexException("EDI Rule \"layout\" property is not set");
			}
			if (ruleLayout.isHWEDLayout()) {
				model.setParser("EDIParser");
			} else if (ruleLayout.isHWFPELayout()) {
				model.setParser("FixedFormatParser");
			} else if (ruleLayout.isMSWEDLayout()) {
				model.setParser("SegmentParser");
			} else if (ruleLayout.isFlatLayout()) {
				model.setParser("FlatFileParser");
			}
		} catch (Exception e) {
			TRACER.error("handle(): Cannot get rule \"standard\" or \"layout\" property", e);
		}

		EDIFormat ruleFormat = createEDIFormat(model.getFormat().getFormat());
		DOMWriter writer = new DOMWriter("Interchange");
		writer.getRoot().addAttribute("format", ruleFormat.getFormat());

		// The license check runs before any parsing, so an unlicensed format produces no output at
		// all.
		validateFormatLicense(ruleFormat.getFormat());

		if (ruleFormat.isEDIFACT() || ruleFormat.isEDIGAS() || ruleFormat.isODETTE()) {
			// With group data enabled and a UNA prefix, its first nine characters ("UNA" plus six
			// service characters) are kept on the root element.
			if (model.isAddGroupData()) {
				String fragmentStart = fragment.substring(0, 3);
				if (fragmentStart.equals("UNA")) {
					writer.getRoot().addAttribute("unaData", fragment.substring(0, 9));
				}
			}
			int lastMsgPosition = 0;
			Delimiters delim = new Delimiters();

			// Custom delimiters are applied first; UNA autodetection then overwrites them, so the
			// data's own service string wins.
			setCustomDelimiters(delim);

			if (model.isAutodetectDelimiter()) {
				parseUNA(delim, fragment);
			} // end of if (autodetectDeleimiters)

			getContext().setDelimiters(delim);

			if (model.isGenerateCONTRL()) {
				getContext().setCONTRLHandler(new EDIFACTCONTRLHandler(delim, fragment));
			}

			// The tokenizer starts on the fragment only; the enveloper receives the full text
			// separately.
			Tokenizer tokenizer = new EDIFactTokenizer(fragment, delim);
			tokenizer.setPropertyHandler(model.getProperties());
			getContext().setTokenizer(tokenizer);

			if (getRuleEnveloperStream() == null) {
				throw new VelnonexException("RuleFileDoesNotExists", "EDIFACT-ENVELOPER.xml");
			}

			// The enveloper parser uses the envelope rule and writes to the main writer. The
			// message parser created next has neither rule nor writer until processEDIFACTMessage
			// gives it a new writer and a rule for each message.
			Rule enveloperRule = new Rule(getRuleEnveloperStream());

			EDIParser parser = new EDIParser(getContext());
			parser.setRule(enveloperRule);
			parser.setWriter(writer);
			parser.setPropertyHandler(model.getProperties());
			parser.setXMLTagAttribute(getXmlTagAttribute());

			EDIFactEnveloper enveloper = new EDIFactEnveloper(tokenizer, parser, EDIData);
			parser = new EDIParser(getContext());
			parser.setXMLTagAttribute(getXmlTagAttribute());
			parser.setPropertyHandler(model.getProperties());

			// A result of -1 means no interchange header. The position then stays -1 and later
			// searches start from it.
			position = enveloper.getInterchangeHeaderPosition(position);
			if (position > -1) {
				Element interchangeHeader = enveloper.getInterchangeHeader(position);
				// Both checks guard the same CONTRL handler: first the empty-segment report, then
				// the header is stored for the acknowledgement.
				if (getContext().isSetCONTRLHandler()) {
					getContext().getCONTRLHandler().reportSegmentWasEmpty();
				}
				if (getContext().isSetCONTRLHandler()) {
					getContext().getCONTRLHandler().getControlInterchange().setHeaderSegment(interchangeHeader);
				}


				writer.writeFragment(interchangeHeader);
				// The next segment must start right after this segment's terminator. A header
				// ending at 120 with a one-character terminator gives 121.
				lastMsgPosition = enveloper.getParser().getTokenizer().getDebug().getEndOffset() + delim.getDelimeter(0).length();
				hasInterchangeHeader = true;
			} else {
				if (TRACER.isDebugEnabled()) TRACER.debug("handle(): Interchange Header not found");
			}
			if (enveloper.getNextGroupPosition(position) > -1) {
				boolean addGroupData = model.isAddGroupData();
				while ((position = enveloper.getNextGroupPosition(position)) > -1) {
					// The message search starts three characters past the group start, so it never
					// finds the group header itself.
					msgPosition = position + 3;
					Element group = writer.createElement("FunctionalGroup");
					Element element = enveloper.getFunctionGroupHeader(position);
					lastMsgPosition = enveloper.getParser().getTokenizer().getDebug().getEndOffset() + delim.getDelimeter(0).length();
					group.add(element);
					Element detail = writer.createElement("FunctionalGroupDetail");
					StringBuilder groupText = new StringBuilder();

					// Each message found is parsed into its own Message element and added to the
					// group detail in document order.
					while ((msgPosition = enveloper.getNextMessagePosition(position, msgPosition)) > -1) {
						if (addGroupData) {
							// The group data attribute is the raw text of all messages in the
							// group, concatenated without separators.
							groupText.append(enveloper.getMessage(msgPosition));
						}
						element = processEDIFACTMessage(msgPosition, enveloper, parser);
						lastMsgPosition = parser.getTokenizer().getDebug().getEndOffset();
						detail.add(element);
						// Moving three characters past the message start lets the next search find
						// the following message instead of this one.
						msgPosition += 3;
						// In this branch msgCount is never reset, so the empty-group check below
						// fires only while no group so far has yielded a message.
						msgCount++;
						if (getContext().isBreakOnXPathConditionFound()) {
							break;
						}
					} // while - all messages are processed

					if (addGroupData) group.addAttribute("groupData", groupText.toString());

					if (msgCount == 0) {
						if (!model.isContinueParsingOnError()) {
							throw new VelnonexException("EDIFACTMessageGroupFoundNoMessage");
						} else {
							TRACER.warn("handle(): skipping EDIFACT func. group parsing !!!");
							TRACER.warn(HANDLE_GROUP_POSITION_IN_MESSAGE + position);
							TRACER.warn("handle(): error occured EDIFACT message functional group found but it does not contains any message");
						}
					} else {
						if (TRACER.isDebugEnabled()) TRACER.debug("handle(): EDIFACT first functional gr. msg count: " + msgCount);
					}
					group.add(detail);
					// A missing group trailer (position 0 or below) is always fatal, even when
					// continueParsingOnError is set.
					position = enveloper.getNextGroupTrailerPosition(position);
					if (position <= 0) {
						throw new VelnonexException("EDIFACTMessageNotWellFormatedMissingGroupTrailer");
					}
					element = enveloper.getFunctionGroupTrailer(position);
					lastMsgPosition = enveloper.getParser().getTokenizer().getDebug().getEndOffset() + delim.getDelimeter(0).length();
					group.add(element);
					writer.writeFragment(group);
					// Only the field is cleared; processEDIFACTMessage reads the rule from the
					// context, which keeps it for later groups.
					rule = null;
					if (getContext().isBreakOnXPathConditionFound()) {
						break;
					}
				} // while - functional groups processed
			} else {
				// Without functional groups, messages follow the interchange header directly and
				// are written straight under the root.
				msgPosition = 0;
				if (TRACER.isDebugEnabled()) TRACER.debug("handle(): EDIFACT INTERCHANGE contains only messages");
				while ((msgPosition = enveloper.getNextMessagePosition(0, msgPosition)) > -1) {
					TRACER.debug("msgPos: " + msgPosition + "   lastMsgPos: " + lastMsgPosition);
					// Any text between the end of the previous segment and the next message start
					// is rejected. With no header, lastMsgPosition is 0, so text before the first
					// message is rejected too. A header ending at 121 and a message at 125 report
					// the four characters in between.
					if (msgPosition > lastMsgPosition) {
						String unexpectedData = EDIData.substring(lastMsgPosition, msgPosition);
						TRACER.error("unexpected data between messages: |" + unexpectedData + "|");
						throw new VelnonexException(UNEXPECTED_EDI_DATA_FRAGMENT_FOUND, unexpectedData, "" + lastMsgPosition);
					}

					Element element = processEDIFACTMessage(msgPosition, enveloper, parser);
					// Here the message parser's end offset is used as is, without adding the
					// terminator length as for envelope segments.
					lastMsgPosition = parser.getTokenizer().getDebug().getEndOffset();
					writer.writeFragment(element);
					msgPosition += 3;
					msgCount++;
					if (getContext().isBreakOnXPathConditionFound()) {
						break;
					}
				} // while (msgPos...
				if (msgCount == 0) {
					if (!model.isContinueParsingOnError()) {
						throw new VelnonexException("NoEDIFACTMessagesFoundInEDIFACTInterchange");
					} else {
						TRACER.warn("handle(): finished EDIFACT interchange parsing !!!");
						TRACER.warn("handle(): error occured: no EDIFACT messages found in this EDIFACT interchange");
					}
				} else {
					if (TRACER.isDebugEnabled()) TRACER.debug("handle(): EDIFACT msg count: " + msgCount);
					msgCount = 0;
				}
			} // else - no functional groups in interchange
			// Trailer handling is skipped when the break condition stopped parsing, or when no
			// header was found.
			if (!getContext().isBreakOnXPathConditionFound() &&	hasInterchangeHeader) {
				int objectHeaderPosition = enveloper.getObjectHeaderPosition(position);
				if (objectHeaderPosition > -1) {
					Element element = enveloper.getObjectHeader(objectHeaderPosition);
					if (element != null) writer.writeFragment(element);

					int objPosition = enveloper.getParser().getTokenizer().getDebug().getEndOffset() + delim.getDelimeter(0).length();
					element = enveloper.getObjectElement(objPosition);
					if (element != null) {
						writer.writeFragment(element);
					} else {
						if (TRACER.isDebugEnabled()) TRACER.debug("handle(): EDIFACT Security object not found ");
					}
					// The object trailer search starts from offset 0, not from the object element.
					position = enveloper.getObjectTrailerPosition(0);
					if (position <= -1) {
						throw new VelnonexException("EDIFACT Object trailer segment UNP expected, but not found!");
					}
					element = enveloper.getObjectTrailer(position);
					writer.writeFragment(element);
					position = enveloper.getParser().getTokenizer().getDebug().getEndOffset();
					lastMsgPosition = enveloper.getParser().getTokenizer().getDebug().getEndOffset() + delim.getDelimeter(0).length();
				}
				position = enveloper.getInterchangeTrailerPosition(position);

				TRACER.debug("last message position: " + lastMsgPosition + "  buffer lenght: " + enveloper.getDataBuffer().length());

				String restData;
				// Anything left after the last processed segment is an error. It is either
				// everything to the end, when no trailer exists, or the gap up to the trailer. A
				// trailer starting exactly at lastMsgPosition passes.
				if (enveloper.getDataBuffer().length() > lastMsgPosition) {
					restData = enveloper.getDataBuffer().substring(lastMsgPosition);
					if (position <= -1) {
						TRACER.error("unexpected data between message and trailer: |" + restData + "|");
						throw new VelnonexException(UNEXPECTED_EDI_DATA_FRAGMENT_FOUND, restData, "" + lastMsgPosition);
					} else {
						if (lastMsgPosition < position) {
							restData = enveloper.getDataBuffer().substring(lastMsgPosition, position);
							TRACER.error("unexpected data between message and trailer: |" + restData + "|");
							throw new VelnonexException(UNEXPECTED_EDI_DATA_FRAGMENT_FOUND, restData, "" + lastMsgPosition);
						}
					}
				}
				if (position <= -1) {
					throw new VelnonexException("EDIFACTMessageNotWellFormatedMissingInterchangeTrailer");
				}

				Element element = enveloper.getInterchangeTrailer(position);
				if (getContext().isSetCONTRLHandler()) {
					getContext().getCONTRLHandler().reportSegmentWasEmpty();
				}
				if (getContext().isSetCONTRLHandler()) {
					getContext().getCONTRLHandler().getControlInterchange().setTrailerSegment(element);
				}

				writer.writeFragment(element);

				// Any UnexpectedSegment elements collected under the root are detached and moved
				// into the trailer element, so they appear inside it in the output.
				List<Element> errorElements = writer.getRoot().elements("UnexpectedSegment");
				for (Element errorElement : errorElements) {
					org.dom4j.Node n = errorElement.detach();
					element.add(n);
				}
			}
			finishDocument(writer, model);

			// Clearing EDIData means a further handle() call throws CannotHandleDataIsNotSpecified
			// until setInputData is called again.
			enveloper = null;
			enveloperRule = null;
			delim = null;
			tokenizer = null;
			Element group = null;
			Element detail = null;
			Element element = null;
			parser = null;
			rule = null;

			EDIData = null;
			fragment = null;
			writer = null;
		} else if (ruleFormat.isHL7()) {
			// HL7 input is parsed as one message from the full data, with the rule already chosen
			// above.
			Delimiters delim = new HL7Delimiters();
			setCustomDelimiters(delim);
			Tokenizer tokenizer = new HL7Tokenizer(fragment, delim);
			tokenizer.setPropertyHandler(model.getProperties());

			EDIParser parser = new HL7Parser(delim, tokenizer);
			parser.setXMLTagAttribute(getXmlTagAttribute());
			parser.setPropertyHandler(model.getProperties());
			Element element = processHL7Message(rule, parser);
			writer.writeFragment(element);
			finishDocument(writer, model);

			delim = null;
			tokenizer = null;
			element = null;
			parser = null;
			rule = null;

			EDIData = null;
			fragment = null;
			writer = null;
		} else if (ruleFormat.isSWIFT()) {
			Delimiters delim = new Delimiters();
			setCustomDelimiters(delim);
			String msgId = model.getMessageIdentifier();

			// Messages are separated by CRLF, dash, CRLF by default. With a message identifier
			// such as "MSG" and segment delimiter "\n", the separator becomes "\nMSG\n".
			String splitStr = "\r\n-\r\n";

			if (msgId != null && !msgId.equals("")) {
				splitStr = delim.getDelimeter(0) + msgId + delim.getDelimeter(0);
			}
			// String.split treats the separator as a regular expression, so characters with regex
			// meaning in the delimiter or identifier are not matched literally.
			String[] swift_messages = EDIData.split(splitStr);
			if (TRACER.isDebugEnabled()) TRACER.debug("SWIFT messages count in interchange: " + swift_messages.length);
			// All SWIFT messages share one tokenizer built from the rule and one parser.
			Tokenizer tokenizer = new SWIFTTokenizer(rule);
			tokenizer.setDelimetrs(delim);
			getContext().setTokenizer(tokenizer);
			getContext().setDelimiters(delim);
			SWIFTParser sparser = new SWIFTParser(getContext());
			sparser.setXMLTagAttribute(getXmlTagAttribute());
			sparser.setPropertyHandler(model.getProperties());

			for (String swift_message: swift_messages) {
				if (TRACER.isDebugEnabled()) TRACER.debug("message process |" +swift_message +"|");
				Element element = processCustomMessage(sparser, swift_message);
				writer.writeFragment(element);
				if (getContext().isBreakOnXPathConditionFound()) {
					break;
				}
			}
			finishDocument(writer, model);

			delim = null;
			tokenizer = null;
			Element element = null;

			rule = null;

			EDIData = null;
			fragment = null;
			writer = null;

		} else if (ruleFormat.isX12()) {
			Delimiters delim = new Delimiters();
			// Fixed defaults come first, then custom delimiters, then, with autodetection, values
			// resolved from the fragment. The last step that sets a delimiter wins.
			delim.setDelimeter(0, "\n");
			delim.setDelimeter(1, "*");
			delim.setDelimeter(2, ">");
			setCustomDelimiters(delim);

			if (model.isAutodetectDelimiter()) {
				setX12Delimiters(delim, fragment);
			}

			Tokenizer tokenizer = new EDIFactTokenizer(fragment, delim);
			tokenizer.setPropertyHandler(model.getProperties());

			if (getRuleEnveloperStream() == null) {
				throw new VelnonexException("RuleFileDoesNotExists", "X12-ENVELOPER.xml");
			}
			Rule enveloperRule = new Rule(getRuleEnveloperStream());

			EDIParser parser = new EDIParser(delim, tokenizer);
			parser.setParserContext(getContext());
			parser.setRule(enveloperRule);
			// The enveloper parser gets its own throwaway writer. Envelope elements reach the
			// output only when this method writes the returned elements.
			parser.setWriter(new DOMWriter());
			parser.setXMLTagAttribute(getXmlTagAttribute());
			parser.setPropertyHandler(model.getProperties());
			EDIFactEnveloper enveloper = new X12Enveloper(tokenizer, parser, EDIData);

			parser = new EDIParser(delim, tokenizer);
			parser.setParserContext(getContext());
			parser.setXMLTagAttribute(getXmlTagAttribute());
			parser.setPropertyHandler(model.getProperties());
			position = enveloper.getInterchangeHeaderPosition(position);
			if (position > -1) {
				Element element = enveloper.getInterchangeHeader(position);
				writer.writeFragment(element);
				hasInterchangeHeader = true;
			}
			// The first group searches messages with getNextMessagePosition; later groups use
			// getNextMessageInNonFirstGroupPosition.
			if ((position = enveloper.getNextGroupPosition(position)) > -1) {
				Element group = writer.createElement("FunctionalGroup");
				Element child = enveloper.getFunctionGroupHeader(position);
				group.add(child);
				Element detail = writer.createElement("FunctionalGroupDetail");

				while ((msgPosition = enveloper.getNextMessagePosition(position, msgPosition)) > -1) {

					// A null rule lets processX12Message choose a rule per message, from the rule
					// map or the resolver.
					child = processX12Message(msgPosition, enveloper, null, parser);
					detail.add(child);
					msgPosition += 3;
					msgCount++;
					if (getContext().isBreakOnXPathConditionFound()) {
						break;
					}
				} // while - all messages are processed

				if (msgCount == 0) {
					if (!model.isContinueParsingOnError()) {
						throw new VelnonexException("X12MessageFunctionalGroupFoundNoMessage");
					} else {
						TRACER.warn("handle(): skipping X12 func. group parsing !!!");
						TRACER.warn(HANDLE_GROUP_POSITION_IN_MESSAGE + position);
						TRACER.warn("handle(): error occured X12 message functional group found but it does not contains any message");
					}
				} else {
					if (TRACER.isDebugEnabled()) TRACER.debug("handle(): X12 first functional gr. msg count: " + msgCount);
					// Resetting after each non-empty group lets the empty-group check work for
					// every following group.
					msgCount = 0;
				}
				group.add(detail);
				position = enveloper.getNextGroupTrailerPosition(position);
				if (position <= 0) {
					throw new VelnonexException("X12MessageNotWellFormatedMissingGroupTrailer");
				}
				child = enveloper.getFunctionGroupTrailer(position);
				group.add(child);
				writer.writeFragment(group);
				// Restarting at 0 lets the next group's search begin from that group's position.
				msgPosition = 0;
				rule = null;

				while ((position = enveloper.getNextGroupPosition(position)) > -1) {
					group = writer.createElement("FunctionalGroup");
					child = enveloper.getFunctionGroupHeader(position);
					group.add(child);
					detail = writer.createElement("FunctionalGroupDetail");

					while ((msgPosition = enveloper.getNextMessageInNonFirstGroupPosition(position, msgPosition)) > -1) {

						child = processX12Message(msgPosition, enveloper, null, parser);
						detail.add(child);
						msgPosition += 3;
						msgCount++;
						if (getContext().isBreakOnXPathConditionFound()) {
							break;
						}
					} // while - all messages are processed

					if (msgCount == 0) {
						if (!model.isContinueParsingOnError()) {
							throw new VelnonexException("X12MessageFunctionalGroupFoundNoMessage");
						} else {
							TRACER.warn("handle(): skipping X12 func. group parsing !!!");
							TRACER.warn(HANDLE_GROUP_POSITION_IN_MESSAGE + position);
							TRACER.warn("handle(): error occured X12 message functional group found but it does not contains any message");
						}
					} else {
						if (TRACER.isDebugEnabled()) TRACER.debug("handle(): X12 functional gr. msg count: " + msgCount);
						msgCount = 0;
					}
					group.add(detail);
					position = enveloper.getNextGroupTrailerPosition(position);
					if (position <= 0) {
						throw new VelnonexException("X12MessageNotWellFormatedMissingGroupTrailer");
					}
					child = enveloper.getFunctionGroupTrailer(position);
					group.add(child);
					writer.writeFragment(group);
					msgPosition = 0;
					rule = null;
					if (getContext().isBreakOnXPathConditionFound()) {
						break;
					}
				} // while - functional groups processed
			} else {  // only ST-SE
				// With no functional group, msgPosition is still 0, so a single message is taken
				// from offset 0.
				Element element = processX12Message(msgPosition, enveloper, null, parser);
				writer.writeFragment(element);
			}
			// A trailer is required only when a header was found; a bare ST-SE message needs none.
			if (hasInterchangeHeader) {
				position = enveloper.getInterchangeTrailerPosition(position);
				if (position > -1) {
					Element element = enveloper.getInterchangeTrailer(position);
					writer.writeFragment(element);
				} else {
					throw new VelnonexException("X12MessageNotWellFormatedMissingInterchangeTrailer");
				}
			}

			finishDocumentForX12(writer, model);

			enveloper = null;
			enveloperRule = null;
			delim = null;
			tokenizer = null;
			Element group = null;
			Element detail = null;
			Element element = null;
			parser = null;
			rule = null;

			EDIData = null;
			fragment = null;
			writer = null;
		} else {
			// Other formats need model properties and an explicit parser name; the tokenizer made
			// here is replaced in every parser branch.
			if (model.getProperties() == null) {
				throw new VelnonexException("HandlingOfEDIFormatIsNotCurrentlyImplemented", ruleFormat.getFormat());
			}

			if (model.getParser().equals("")) {
				throw new VelnonexException("CannotHandleParserPropertyNotDefined");
			}
			Delimiters delim = new Delimiters();
			setCustomDelimiters(delim);
			Tokenizer tokenizer = new EDIFactTokenizer(EDIData, delim);
			tokenizer.setPropertyHandler(model.getProperties());

			SegmentParser sparser;

			if (model.getParser().equalsIgnoreCase("SegmentParser")) {
				if (TRACER.isDebugEnabled()) TRACER.debug("handle() - custom EDI format parser class: SegmentParser ");
				if (ruleFormat.isDATANORM()) {
					// A DATANORM header is parsed straight into the root and cut off, so the
					// segment tokenizer sees only the data records.
					EDIData = parseDatanormHeader(EDIData, writer, delim);
				}
				tokenizer = new EDIFactTokenizer(EDIData, delim);
				tokenizer.setPropertyHandler(model.getProperties());
				sparser = new SegmentParser(delim, tokenizer);
			} else if (model.getParser().equalsIgnoreCase("EDIParser")) {
				if (TRACER.isDebugEnabled()) TRACER.debug("handle() - custom EDI format parser class: EDIParser ");
				if (ruleFormat.isVATM()) {
					tokenizer = new VATMTokenizer(EDIData, delim);
					tokenizer.setPropertyHandler(model.getProperties());
					sparser = new VATMParser(delim, tokenizer);
					sparser.setFormat(ruleFormat);
				} else {
					tokenizer = new EDIFactTokenizer(EDIData, delim);
					tokenizer.setPropertyHandler(model.getProperties());
					sparser = new EDIParser(delim, tokenizer);
					sparser.setFormat(ruleFormat);
				}
			} else if (model.getParser().equalsIgnoreCase("FixedFormatParser")) {
				// A non-empty segment delimiter means delimited fixed-format records. Otherwise
				// the segment delimiter is cleared and positions come from the rule.
				if (model.isSetSegmentDelimiter() && !model.getSegmentDelimiter().equals("")) {
					tokenizer = new FixedFormatTokenizer();
				} else {
					delim.setDelimeter(0, "");
					tokenizer = new FixedPositionTokenizer(rule);
				}
				tokenizer.setDelimetrs(delim);
				tokenizer.setPropertyHandler(model.getProperties());
				if (ruleFormat.isGDV()) {
					if (TRACER.isDebugEnabled()) TRACER.debug("handle(): custom EDI format parser class: FixedFormatParser");
					sparser = new GDVParser(delim, tokenizer);
					// Numeric formatting is turned off in the model for GDV data.
					model.formatNumeric(false);
				} else {
					if (TRACER.isDebugEnabled()) TRACER.debug("handle(): custom EDI format parser class: FixedFormatParser");
					sparser = new FixedFormatParser(delim, tokenizer);
				}
			} else if (model.getParser().equalsIgnoreCase(FLAT_FILE_PARSER)) {
				if (TRACER.isDebugEnabled()) TRACER.debug("handle(): parse flat file");
				if (model.isSetSegmentDelimiter() && !model.getSegmentDelimiter().equals("")) {
					tokenizer = new FixedFormatTokenizer();
				} else {
					tokenizer = new FixedPositionTokenizer(rule);
				}
				tokenizer.setDelimetrs(delim);
				tokenizer.setPropertyHandler(model.getProperties());
				sparser = new FlatFileParser(delim, tokenizer);
				sparser.setWriter(new DOMWriter());

			} else {
				throw new VelnonexException("WrongParserTypeForFlatFileHandlingParser", model.getParser());
			}
			// Rule, writer, tag style and properties are applied to whichever parser was chosen
			// above.
			sparser.setRule(rule);
			sparser.setWriter(new DOMWriter());
			sparser.setXMLTagAttribute(getXmlTagAttribute());
			sparser.setPropertyHandler(model.getProperties());

			int start;
			int end;
			String msgId = model.getMessageIdentifier();
			TRACER.debug("message id: " + msgId);
			// With a message identifier, each chunk runs from one occurrence to the next, and any
			// text before the first occurrence is ignored. For "MSGaaMSGbb" and "MSG" the chunks
			// are "MSGaa" (0 to 5) and "MSGbb" (5 to end); then start becomes -1 and the loop
			// ends.
			if (!msgId.equals("")) {
				start = EDIData.indexOf(msgId);
				if (start < 0) {
					throw new VelnonexException("MessageStartIdentifierStringCBF", msgId);
				}
				do {
					if (start < 0) {
						break;
					}
					if (sparser.getTokenizer().getDebug() != null)
						sparser.getTokenizer().getDebug().setOffset(start);
					end = EDIData.indexOf(msgId, start + msgId.length());
					if (end > 0) {
						fragment = EDIData.substring(start, end);
					} else {
						fragment = EDIData.substring(start);
					}
					start = end;
					Element element = processCustomMessage(sparser, fragment);
					writer.writeFragment(element);
				} while (!getContext().isBreakOnXPathConditionFound());
			} else {
				String identifier;
				// Because && binds tighter, this reads as VDA, or an HWFPE layout that is not GDV.
				// The record identifier is the id of the first Segment element found by walking
				// from the rule's root.
				if (ruleFormat.isVDA() || (new EDILayout(rule.getRootElement().getAttribute("layout"))).isHWFPELayout() && !ruleFormat.isGDV()) {
					Node segment = rule.getRootElement();
					while (!segment.getNodeName().equals("Segment")) {
						segment = IBISXMLBase.getNextElementNode(segment);
						if (segment == null) {
							throw new VelnonexException("ErrorInTheRuleFilesCannotFindSegmentRule");
						}
					}
					identifier = ((org.w3c.dom.Element) segment).getAttribute("id");
					start = EDIData.indexOf(identifier);
					// Later occurrences are searched with the segment delimiter in front, so an
					// identifier inside a record is not taken as a boundary.
					int ident = delim.getDelimeter(0).length();
					identifier = delim.getDelimeter(0) + identifier;
					if (start < 0) {
						throw new VelnonexException("MessageStartIdentifierStringCBF", identifier);
					}
					do {
						if (start < 0) {
							break;
						}
						if (sparser.getTokenizer().getDebug() != null)  {
							sparser.getTokenizer().getDebug().setOffset(start);
						}
						end = EDIData.indexOf(identifier, start + identifier.length());
						// After the first record, start points at the delimiter, so it moves past
						// it. Each chunk also keeps its trailing delimiter. With "\n" and id "H",
						// "H1\nD1\nH2\nD2" splits into "H1\nD1\n" and "H2\nD2".
						if (start > 0) {
							start += ident;
						}
						if (end > 0) {
							fragment = EDIData.substring(start, end + ident);
						} else {
							fragment = EDIData.substring(start);
						}

						start = end;
						Element element = processCustomMessage(sparser, fragment);
						writer.writeFragment(element);
					} while (!getContext().isBreakOnXPathConditionFound());
				} else {
					// Otherwise the full data is one message; a flat-file result becomes the whole
					// output document instead of a fragment under the root.
					if (sparser.getTokenizer().getDebug() != null &&
							!sparser.getTokenizer().getDebug().isEDIMessageSet()) {
								sparser.getTokenizer().getDebug().setEDIMessage(EDIData);
					} // end of if (sparser.getTokenizer().getDebug() != null)

					Element element = processCustomMessage(sparser, EDIData);
					if (!model.getParser().equalsIgnoreCase(FLAT_FILE_PARSER)) {
						writer.writeFragment(element);
					} else {
						writer = new DOMWriter(element.getDocument());
					}

				}
			}
			finishDocument(writer, model);

			rule = null;
			EDIData = null;
			fragment = null;
			writer = null;
		}

		// Explicit garbage collection runs after each conversion unless the server configuration
		// disables it.
		if (!ServerConfiguration.getDisableExplicitGC())
			Runtime.getRuntime().gc();
	}

	/**
	 * A null or empty format name yields the unknown-format object instead of one built from the
	 * empty name.
	 */
	EDIFormat createEDIFormat(String ediFormat) {
		EDIFormat ruleFormat = new EDIFormat(ediFormat);
		if (StringUtils.isEmpty(ediFormat)) {
			ruleFormat = EDIFormat.getFORMAT_UNKNOWN();
		}

		if (TRACER.isDebugEnabled()) TRACER.debug("handle(): current standard - " + ruleFormat.getFormat());
		return ruleFormat;
	}

	/**
	 * Validate the document and write it to the first output stream.
	 */
	public void finishDocument(DOMWriter writer, EDIModel model) throws VelnonexException {
		if (validateAgainstXMLSchema(writer.getDocument(), out)) {
			try {
				if (model.isTrimStartAndEndWhiteSpaces()) {
					XmlUtil.trimWhiteSpaces(writer.getDocument());
				}
				writer.writeToStream(out[0], myCharacterEncoding, model.isCompactOutputFormat(true));
			} catch (Exception e) {
				throw new VelnonexException("CannotWriteDocument", e);
			}
		} else if (model.isError2ErrorBranch()) {
			throw new VelnonexException("XMLSchemaValidationFailed");
		}
	}

	/**
	 * Same flow as finishDocument, but validated with the X12-specific check.
	 */
	public void finishDocumentForX12(DOMWriter writer, EDIModel model) throws VelnonexException {
		if (validateX12MessageAgainstXMLSchema(writer.getDocument(), out)) {
			try {
				if (model.isTrimStartAndEndWhiteSpaces()) {
					XmlUtil.trimWhiteSpaces(writer.getDocument());
				}
				writer.writeToStream(out[0], myCharacterEncoding, model.isCompactOutputFormat(true));
			} catch (Exception e) {
				throw new VelnonexException("CannotWriteDocument", e);
			}
		} else if (model.isError2ErrorBranch()) {
			throw new VelnonexException("XMLSchemaValidationFailed");
		}
	}

	/**
	 * A DATANORM header starts with "V" and ends with the first segment delimiter. For
	 * "Vhead\nA..." with "\n", "Vhead\n" is parsed into the root using the envelope rule's first
	 * element, and "A..." is returned. Without a "V" prefix or a delimiter, the data comes back
	 * unchanged.
	 */
	private String parseDatanormHeader(String dat, DOMWriter writer, Delimiters delim) throws VelnonexException {
		String currentData = dat;
		if (currentData.startsWith("V")) {
			String segDelim = delim.getDelimeter(0);
			if (segDelim != null) {
				int pos;
				if ((pos = currentData.indexOf(segDelim)) > -1) {
					String headerData = currentData.substring(0, pos + segDelim.length());
					TRACER.debug("header data: " + headerData);

					currentData = currentData.substring(pos + segDelim.length());
					if (headerData.length() > 0) {
						Rule headerRule = new Rule(getRuleEnveloperStream());
						FixedFormatTokenizer tokenizer = new FixedFormatTokenizer();
						tokenizer.setDelimetrs(delim);
						tokenizer.setPropertyHandler(getModel().getProperties());

						FixedFormatParser hParser = new FixedFormatParser(delim, tokenizer);
						hParser.setParserContext(getContext());
						hParser.setData(headerData);
						hParser.setWriter(writer);
						hParser.setXMLTagAttribute(getXmlTagAttribute());
						hParser.setPropertyHandler(getModel().getProperties());
						// The parser starts at the first element under the envelope rule's root,
						// which describes the header record.
						headerRule.setCurrentNode(headerRule.getNextElementNode(headerRule.getRootElement()));
						hParser.setRule(headerRule);
						hParser.setFirstElementPositions(hParser.getRule());
						String token = null;
						// Only the first segment of the header text is parsed.
						if (hParser.getTokenizer().hasMoreSegments()) {
							token = hParser.getTokenizer().getNextSegment();
						}
						if (token != null) {
							hParser.processNextSegment(hParser.getRule(), token, writer.getRoot(), false);
						}
					}
				}
			}
		}
		return currentData;
	}

	/**
	 * take the delimiters from the UNA service string advice
	 */
	private void parseUNA(Delimiters delim, String frag) {
		String fragmentStart = frag.substring(0, 3);
		if (fragmentStart.equals("UNA")) {
			if (TRACER.isDebugEnabled()) TRACER.debug("Parse UNA: " + fragment.substring(0, 9));
			delim.setDelimeter(2, frag.substring(3, 4));  //componentElementDelimiter
			delim.setDelimeter(1, frag.substring(4, 5));  // dataElementSeparator
			delim.setDelimeter(0, frag.substring(8, 9));  // segmentDelimiter
			delim.setDelimeter(4, frag.substring(5, 6));  // decimalNotation (point or comma)
			delim.setDelimeter(7, frag.substring(5, 6));
			delim.setDelimeter(3, frag.substring(6, 7));
		}
	}

	/**
	 * process standard message (not EDIFACT message)
	 */
	private Element processCustomMessage(SegmentParser parser, String data) throws VelnonexException {
		try {
			if (TRACER.isDebugEnabled()) {
				TRACER.debug("processCustomMessage() starting message parsing");
				TRACER.debug("processCustomMessage() message data: " + data);
			}
			if (parser.getParserContext() == null) {
				parser.setParserContext(getContext());
			}

			parser.setData(data);
			if (!getModel().getParser().equalsIgnoreCase(FLAT_FILE_PARSER)){
				parser.setWriter(new DOMWriter("Message"));
				parser.getWriter().getRoot().addAttribute("type", parser.getRule().getRootElement().getAttribute("type"));
				parser.getWriter().getRoot().addAttribute(RELEASE, parser.getRule().getRootElement().getAttribute(RELEASE));
				parser.getWriter().getRoot().addAttribute(VERSION, parser.getRule().getRootElement().getAttribute(VERSION));
			} else {
				parser.setWriter(new DOMWriter("Flatfile"));
			}
			// The debug object keeps the whole input only the first time; later messages leave it
			// unchanged.
			if (!parser.getTokenizer().getDebug().isEDIMessageSet()) {
				parser.getTokenizer().getDebug().setEDIMessage(EDIData);
			}

			parser.parse();
		} catch (Exception e) {
			TRACER.error("processCustomMessage()", e);
			throw new VelnonexException("CannotProcessCustomMessage", e);
		}
		return parser.getWriter().getRoot();
	}

	/**
	 * process EDIFACT message
	 */
	private Element processEDIFACTMessage(int msgPosition, EDIFactEnveloper enveloper, EDIParser parser) throws VelnonexException {
		Rule currentRule = getContext().getRule();
		Element msg;
		try {
			if (TRACER.isDebugEnabled()) TRACER.debug("processEDIFACTMessage() new message found - position: " + msgPosition);
			fragment = enveloper.getMessage(msgPosition);

			if (TRACER.isDebugEnabled()) TRACER.debug("processEDIFACTMessage() message data: " + fragment);

			if (currentRule == null) {
				String fileName = resolveRuleFileName(fragment);

				if (TRACER.isDebugEnabled()) TRACER.debug("processEDIFACTMessage() rule file name: " + fileName);

				currentRule = getRule(fileName, getModel().getFormat().getFormat(), getModel().isRuleFileCached());
				rule = currentRule;
				getContext().setRule(currentRule);
				parser.setRule(currentRule);
			} else {
				parser.setRule(currentRule);
			}

			if (getContext().isSetCONTRLHandler()) {
				try {
					// A failure to start the CONTRL acknowledgement message is logged and does not
					// stop parsing.
					getContext().getCONTRLHandler().newControlMessage(fragment);
				} catch (VelnonexException e) {
					TRACER.error("Can not init message for CONTRL", e);
				}
			}

			parser.resetParserContext(getContext());
	        parser.setData(fragment);
	        checkMessageIsSet(parser);
	        parser.getTokenizer().getDebug().setOffset(msgPosition);
			parser.getTokenizer().getDebug().setEndOffset(msgPosition + fragment.length());

	        parser.setWriter(new DOMWriter("Message"));
	        parser.getWriter().getRoot().addAttribute("type", parser.getRule().getRootElement().getAttribute("type"));
	        parser.getWriter().getRoot().addAttribute(RELEASE,	parser.getRule().getRootElement().getAttribute(RELEASE));
	        parser.getWriter().getRoot().addAttribute(VERSION, parser.getRule().getRootElement().getAttribute(VERSION));
	        if(getModel().isExtendedAutodetect())
	        {
	     	   parser.getWriter().getRoot().addAttribute("assoc_assigned", parser.getRule().getRootElement().getAttribute("assoc_assigned"));
	     	   parser.getWriter().getRoot().addAttribute("agency", parser.getRule().getRootElement().getAttribute("agency"));

	        }

	        // The error-data flag is cleared before and after parsing, and also on failure, so it
	        // never carries over to the next message.
	        getModel().removeAppendErrorMessageData();
	        parser.parse();

	        msg = parser.getWriter().getRoot();

			// When parsing set appendErrorMessageData to "true", the raw message text is attached
			// to the result.
			if (parser.getProperty("appendErrorMessageData", "false").equals("true")) {
				msg.addAttribute("errorOriginalData", fragment);
			}

			getModel().removeAppendErrorMessageData();

		} catch (Exception e) {
			TRACER.error("processEDIFACTMessage()", e);
			getModel().removeAppendErrorMessageData();
			if (currentRule != null) {
				throw new VelnonexException("CannotProcessEDIFACTMessage", e, currentRule.getFileName());
			} else {
				throw new VelnonexException("CannotProcessEDIFACTMessage", e);
			}
		}
		fragment = null;
		return msg;
	}

	/**
	 * parse HL7 message
	 */
	private Element processHL7Message(Rule ediRule, EDIParser parser) throws VelnonexException {
		Rule currentRule = ediRule;
		try {
			if (TRACER.isDebugEnabled()) TRACER.debug("processHL7Message() new message: " + EDIData);

			if (parser.getParserContext() == null) {
				parser.setParserContext(getContext());
			}

			if (currentRule == null) {
				String fileName = resolveRuleFileName(fragment);

				TRACER.debug("processHL7Message() rule file path: " + rulePath + fileName);

				currentRule = getRule(fileName, getModel().getFormat().getFormat(), getModel().isRuleFileCached());
				rule = currentRule;
				parser.setRule(currentRule);
			} else {
				parser.setRule(currentRule);
			}
			parser.setData(EDIData);
			if (!parser.getTokenizer().getDebug().isEDIMessageSet()) {
				parser.getTokenizer().getDebug().setEDIMessage(EDIData);
			}
			parser.setWriter(new DOMWriter("Message"));
			parser.getWriter().getRoot().addAttribute("type", parser.getRule().getRootElement().getAttribute("type"));
			parser.getWriter().getRoot().addAttribute(RELEASE, parser.getRule().getRootElement().getAttribute(RELEASE));
			parser.getWriter().getRoot().addAttribute(VERSION, parser.getRule().getRootElement().getAttribute(VERSION));

			parser.parse();
		} catch (Exception e) {
			TRACER.error("processHL7Message()", e);
			if (currentRule != null) {
				throw new VelnonexException("CannotProcessHL7Message", e, currentRule.getFileName());
			} else {
				throw new VelnonexException("CannotProcessHL7Message", e);
			}
		}
		fragment = null;
		return parser.getWriter().getRoot();
	}

	/**
	 * process X12 message
	 */
	private Element processX12Message(int msgPosition, EDIFactEnveloper enveloper, Rule ediRule, EDIParser parser) throws VelnonexException {
		Rule currentRule = ediRule;
		try {
			setFragment(msgPosition, enveloper, parser);

			if (getModel().getRuleFileMap() != null && getModel().getRuleFileMap().size() >= 1) {
				Iterator<String> it = getModel().getRuleFileMap().keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();

					String[] ruleName = key.split(".xml");
					String ruleMessage = ruleName[0].split("-")[1];

					String searchString = TRANSACTION_SET_X12
							+ getModel().getElementDelimiter()
							+ ruleMessage;

					if (fragment.contains(searchString)) {
						getModel().setRuleFileName(key);
						currentRule = getRule(key, getModel().getFormat().getFormat(), getModel().isRuleFileCached());
						rule = currentRule;
						parser.setRule(currentRule);
						break;
					}
				}
			} else {
				if (currentRule == null) {
					String fileName = resolveRuleFileName(EDIData);
					if (TRACER.isDebugEnabled()) TRACER.debug("processX12Message() rule file name: " + fileName);

					currentRule = getRule(fileName, getModel().getFormat().getFormat(), getModel().isRuleFileCached());
					rule = currentRule;
					parser.setRule(currentRule);
				} else {
					parser.setRule(currentRule);
					rule = currentRule;
				}
			}

			parser.setData(fragment);
			checkMessageIsSet(parser);
			parser.getTokenizer().getDebug().setOffset(msgPosition);
			parser.setWriter(new DOMWriter("Message"));
			parser.getWriter().getRoot().addAttribute("type", parser.getRule().getRootElement().getAttribute("type"));
			parser.getWriter().getRoot().addAttribute(RELEASE, parser.getRule().getRootElement().getAttribute(RELEASE));
			parser.getWriter().getRoot().addAttribute(VERSION, parser.getRule().getRootElement().getAttribute(VERSION));

			parser.parse();
		} catch (Exception e) {
			TRACER.error("processX12Message()", e);
			// x12Error always throws, so this return never completes and only satisfies the
			// compiler.
			return x12Error(currentRule, e);
		}
		fragment = null;
		return parser.getWriter().getRoot();
	}

	/**
	 * Gives the tokenizer's debug object the whole input once; later calls leave it unchanged.
	 */
	private void checkMessageIsSet(EDIParser parser) {
		if (!parser.getTokenizer().getDebug().isEDIMessageSet()) {
			parser.getTokenizer().getDebug().setEDIMessage(EDIData);
		}
	}

	private Element x12Error(Rule currentRule, Exception e) throws VelnonexException {
		if (currentRule != null) {
			throw new VelnonexException("CannotProcessX12Message", e, currentRule.getFileName());
		} else {
			throw new VelnonexException("CannotProcessX12Message", e);
		}
	}

	/**
	 * Stores the message text in the inherited fragment field, which processX12Message reads right
	 * after.
	 */
	private void setFragment(int msgPosition, EDIFactEnveloper enveloper, EDIParser parser) throws VelnonexException {
		if (TRACER.isDebugEnabled()) TRACER.debug("processX12Message() new message found - position: " + msgPosition);

		if (parser.getParserContext() == null) {
			parser.setParserContext(getContext());
		}
		fragment = enveloper.getMessage(msgPosition);

		if (TRACER.isDebugEnabled()) TRACER.debug("processX12Message() message data: " + fragment);
	}

	/**
	 * resolve rule file name
	 */
	protected String resolveRuleFileName(String data) throws VelnonexException {
		String file = "";
		if (TRACER.isDebugEnabled()) TRACER.debug("resolveRuleFileName() start");

		FormatResolverFactory factory = new FormatResolverFactory(data);
		Resolver resolver = factory.getFormatResolver();
		if (resolver != null) {
	        file = resolver.getStandard() + "-" + resolver.getMessage() + "-" + resolver.getVersion() + "-" + resolver.getRelease() + ".xml";
	        if (TRACER.isDebugEnabled()) TRACER.debug("resolveRuleFileName() resolved file name " + file);
		} else {
			if (TRACER.isDebugEnabled()) TRACER.debug("handle() can't use standard EDI resolver - it will try parse using custom setup");
		}
		return file;
	}

	/**
	 * sets the EDI input data
	 * @param data
	 */
	public void setInputData(String data) {
		EDIData = data;
	}

	/**
	 * take the delimiters resolved from the X12 data
	 */
	private void setX12Delimiters(Delimiters delim, String frag) throws VelnonexException {
		X12Resolver x12Resolver = new X12Resolver();
		x12Resolver.resolve(frag);
		delim.setDelimeter(0, x12Resolver.getDelimiters().getDelimeter(0));  //segmentDelimiter
		delim.setDelimeter(1, x12Resolver.getDelimiters().getDelimeter(1));  //dataElementSeparator
		delim.setDelimeter(2, x12Resolver.getDelimiters().getDelimeter(2));  //componentElementDelimiter
		delim.setDelimeter(4, x12Resolver.getDelimiters().getDelimeter(4));
		delim.setDelimeter(7, x12Resolver.getDelimiters().getDelimeter(7));
		delim.setDelimeter(3, x12Resolver.getDelimiters().getDelimeter(3));
		delim.setDelimeter(6, x12Resolver.getDelimiters().getDelimeter(6));
	}

}
