/*
 * Converts an XML document whose root describes an interchange into EDI or fixed-format text and
 * writes the encoded bytes to the first output stream. handle checks the root element, takes the
 * standard from its format attribute, loads the rules and hands off to a per-standard writer
 * method. Each of those walks the XML tree and passes Message or segment elements to writeMessage
 * or writeSegment, which drive an EDIWriter and append its output to the inherited outBuffer.
 * groupCounter and msgCounter are shared across these calls and are written into trailer segments.
 * writeFlatfile and writeGAEBfile are separate entry points for documents with other root
 * elements.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.rule.Group;
import com.velnonex.ibis.plugins.edi.rule.RuleComponent;
import com.velnonex.ibis.plugins.edi.rule.RuleHandler;
import com.velnonex.ibis.plugins.edi.rule.Segment;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Class is responsible for converting XML data to EDI.
 *
 */
public class XMLEDIHandler extends EDIHandler {

    private static final IBISTracer TRACER = IBISTracer.getTracer(XMLEDIHandler.class);

    /**
     * Codes passed as the message of VelnonexException. INPUT_DOCUMENT_IS_NOT_VALID,
     * WRITE_SEGMENT_COUNT_START_POS and END_POS are used only as text for trace output.
     */
    public static final String CANNOT_HANDLE_INPUT_XML_DOCUMENT_NOT_SET = "CannotHandleInputXMLDocumentNotSet";
    public static final String CANNOT_HANDLE_INPUT_XML_DOCUMENT_EMPTY = "CannotHandleInputXMLDocumentEmpty";
    public static final String CANNOT_HANDLE_INVALID_ROOT_ELEMENT = "CannotHandleInvalidRootElement";
    public static final String XML_SCHEMA_VALIDATION_FAILED = "XMLSchemaValidationFailed";
    public static final String CANNOT_WRITE_DOCUMENT = "CannotWriteDocument";
    public static final String UNSUPPORTED_DATA_ELEMENT_IN_TOP_LEVEL_OF_DOCUMENT = "UnsupportedDataElementInTopLevelOfDocument";
    public static final String ATTRIBUTE_NOT_DEFINED_IN_MESSAGE_ELEMENT = "AttributeNotDefinedInMessageElement";
    public static final String RULES_NOT_DEFINED_CANNOT_PARSE_XMLEDI_FILE = "RulesNotDefinedCannotParseXMLEDIFile";
    public static final String INPUT_DOCUMENT_IS_NOT_VALID = "Input document is not valid !!!";
    public static final String WRITE_SEGMENT_COUNT_START_POS = "writeSegment() count start pos: ";
    public static final String END_POS = " end pos: ";
    /**
     * Standard name that handle passes to writeEDIFactInterchange for both EDIFACT and EDIGAS.
     * writeMessage also puts it at the front of derived rule file names.
     */
    public static final String EDIFACT = "EDIFACT";

    /**
     * Set by setInputData. handle, writeFlatfile and writeGAEBfile refuse to run while it is null,
     * and writeEDIFactInterchange iterates it directly.
     */
    private Document doc = null;
    /**
     * Counts FunctionalGroup elements. writeSegment writes this count into interchange trailers.
     * It is reset only at the start of handle.
     */
    private int groupCounter = 0;
    /**
     * Counts Message elements. writeSegment writes it into an EDIFACT interchange trailer when no
     * group was seen, and into each X12 group trailer, after which it goes back to zero.
     */
    private int msgCounter = 0;

    /**
     * Default constructor.
     */
    public XMLEDIHandler() {
    }

    /**
     * Constructor sets input data and outputs.
     *
     * @param document a Document, xml document to convert
     * @param os OutputStreams[], destination of the EDI file
     * @throws VelnonexException if it was not able to set input data
     */
    public XMLEDIHandler(Document document, OutputStream[] os) throws VelnonexException {
        // setInputData throws on a null document, so the outputs and the context are set only for
        // a non-null one.
        setInputData(document);
        setOutput(os);
        // create EDI context that will store all information required before writing
        // EDI input
        EDIContext ctx = new EDIContext();
        setContext(ctx);
    }


    /**
     * Constructor sets input data and outputs.
     *
     * @param is Input stream that contains XML bytes
     * @param os OutputStreams[], destination of the body of the EDI file
     * @throws VelnonexException if it was not able to set input data
     */
    public XMLEDIHandler(InputStream is, OutputStream[] os) throws VelnonexException {
        Document document = null;
        // A null result here is turned into CannotParseInputEDIXMLDocument below.
        document = XmlUtil.getDocument(is);
        if (document == null) {
            if (TRACER.isDebugEnabled()) {
                // Reading the stream again serves only the debug log. A failure there is logged,
                // and the parse error is still thrown afterwards.
                try {
                    TRACER.debug("XMLEDIHandler() input data: " + IBISFileHandler.readStreamAsStringUTF8(is));
                } catch (Exception e) {
                    TRACER.debug("XMLEDIHandler() cant read input data");
                    TRACER.error(e);
                }
            }
            throw new VelnonexException("CannotParseInputEDIXMLDocument");
        }
        setInputData(document);
        setOutput(os);
        // create EDI context that will store all information required before writing
        // EDI input
        EDIContext ctx = new EDIContext();
        setContext(ctx);
    }

    /**
     * Leaves doc unset and creates no EDIContext. setInputData must be called before handle,
     * writeFlatfile or writeGAEBfile, which otherwise fail with
     * CannotHandleInputXMLDocumentNotSet.
     */
    public XMLEDIHandler(OutputStream[] os) {
        setOutput(os);

    }

    /**
     * Split the string to lines with the specified size of characters.
     *
     * @param data a string to format
     * @return String formatted string
     * @throws VelnonexException when wrong property for interval value is set
     */
    @Override
    public String formatData(String data) throws VelnonexException {
        // Inserts the delimiter made by createEscapedChars after every interval characters. The
        // last chunk is padded with spaces to a full interval before a final delimiter. Trace with
        // interval 3, a one-character delimiter and data abcdefg: the delimiter goes in at 3 and
        // 7; pos then reaches 11, past the length 9, so two spaces and the delimiter are appended.
        // The result is abc, def and g plus two spaces, each followed by the delimiter. Empty data
        // skips the loop and comes back as is.
        String currentData = data;
        int interval = 0;
        int pos = 0;
        String format = null;

        EDIModel model = getModel();
        String formatDelim = getModel().getFormatDelimiter();
        // With an empty format delimiter, format stays null. The block below is then skipped and
        // the data is returned unchanged, even when an interval is set.
        if (!formatDelim.equals("")) {
            format = IBISUtilsHandler.createEscapedChars(formatDelim);
        }
        if (model.isSetFormatInterval() && format != null) {
            String formatInterval = model.getFormatInterval();
            // An empty or non-numeric interval is a configuration error. Zero or a negative number
            // only turns wrapping off.
            if (formatInterval.equals("")) {
                throw new VelnonexException("EDIDataFormatIntervalPropertyNotValid");
            }
            try {
                interval = Integer.parseInt(formatInterval);
            } catch (NumberFormatException e) {
                throw new VelnonexException("EDIDataFormatIntervalPropertyNotValid");
            }
            if (interval <= 0) {
                // just return data string if interval value wrong or not set
                return currentData;
            }
            StringBuilder sb = new StringBuilder(currentData);
            // pos moves forward by interval and then past the inserted delimiter, so every chunk
            // holds exactly interval data characters.
            for (; pos < sb.length(); pos += format.length()) {
                pos += interval;
                if (pos < sb.length()) {
                    sb.insert(pos, format);
                } else {
                    // Past the end, the gap is filled with spaces. For data whose length is an
                    // exact multiple, such as abcdef with interval 3, spaceLeft is zero and only
                    // the trailing delimiter is appended.
                    int spaceLeft = pos - sb.length();
                    for (int i = 0; i < spaceLeft; i++) {
                        sb.append(" ");
                    }
                    sb.append(format);
                    // This puts pos at the new length, and the loop step moves it past the end, so
                    // the loop stops after this final delimiter.
                    pos = pos + spaceLeft + format.length();
                }
            }
            currentData = sb.toString();
        }
        return currentData;
    }


    /**
     * Converts custom tag name to EDI predefined type.
     *
     * @param standard name of the EDI standard (X12, EDIFACT,etc)
     * @param segment name of the tag in XML.
     * @return String tag name.
     */
    private String getSegmentName(String standard, String segment) {
        // Maps the generic header and trailer names to segment rule names only when
        // getXmlTagAttribute() returns id. For any other tag attribute, and for any standard or
        // name not listed, the name comes back unchanged. For example, EDIFACT with
        // InterchangeHeader gives S_UNB and X12 with FunctionalGroupTrailer gives S_GE. A name
        // such as Object is never mapped.
        String currentSegment = segment;
        if (getXmlTagAttribute().equals("id")) {
            if (standard.equals("X12")) {
                if (currentSegment.equals("InterchangeHeader")) {
                    currentSegment = "S_ISA";
                } else if (currentSegment.equals("InterchangeTrailer")) {
                    currentSegment = "S_IEA";
                } else if (currentSegment.equals("FunctionalGroupHeader")) {
                    currentSegment = "S_GS";
                } else if (currentSegment.equals("FunctionalGroupTrailer")) {
                    currentSegment = "S_GE";
                }
            } else if (standard.equals("EDIFACT")) {
                if (currentSegment.equals("InterchangeHeader")) {
                    currentSegment = "S_UNB";
                } else if (currentSegment.equals("InterchangeTrailer")) {
                    currentSegment = "S_UNZ";
                } else if (currentSegment.equals("FunctionalGroupHeader")) {
                    currentSegment = "S_UNG";
                } else if (currentSegment.equals("FunctionalGroupTrailer")) {
                    currentSegment = "S_UNE";
                } else if (currentSegment.equals("ObjectHeader")) {
                    currentSegment = "S_UNO";
                } else if (currentSegment.equals("ObjectTrailer")) {
                    currentSegment = "S_UNP";
                }
            } else if (standard.equals("DATANORM")) {
                if (currentSegment.equals("InterchangeHeader")) {
                    currentSegment = "S_V";
                }
            }
        }
        return currentSegment;
    }

    /**
     * Converts xml to EDI message.
     *
     * @throws VelnonexException if error occurs.
     */
    @Override
    public void handle() throws VelnonexException {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("- handle() ");
        }
        // The writer starts as a plain EDIWriter. Further down it is replaced by a
        // FixedFormatWriter when the model converts to flat output or the format is GDV.
        EDIWriter writer = new EDIWriter();
        writer.omitteElementsToSegmentEnd(getModel().isInsertOptionalElements());
        RuleHandler ruleHandler = null;
        RuleHandler enveloperRule = null;
        // Counters and outBuffer are reset on every call. writeSegment writes trailer counts from
        // the counters, and all writer methods append to the buffer.
        groupCounter = 0;
        msgCounter = 0;
        outBuffer = new StringBuffer();

        // The checks run in this order: null document, root without child elements, root not named
        // Interchange. Each has its own error code.
        if (doc == null) {
            throw new VelnonexException(CANNOT_HANDLE_INPUT_XML_DOCUMENT_NOT_SET);
        }
        if (doc.getRootElement().elements().isEmpty()) {
            throw new VelnonexException(CANNOT_HANDLE_INPUT_XML_DOCUMENT_EMPTY);
        }
        if (!doc.getRootElement().getName().equals("Interchange")) {
            throw new VelnonexException(CANNOT_HANDLE_INVALID_ROOT_ELEMENT,
                                      doc.getRootElement().getName());
        }
        // The format attribute on the root selects the standard. Without it, nothing is written
        // and CannotGetDataFormatAttribute is thrown.
        String std = doc.getRootElement().attributeValue("format");
        if (std != null && !std.equals("")) {
            EDIFormat format = new EDIFormat(std);
            EDIModel model = getModel();
            if (model.isConvertToFlat()) {
                writer = new FixedFormatWriter();
                writer.omitteElementsToSegmentEnd(true);
            }
            model.setEDIFormat(format);
            // Properties are handed over after any swap to a flat writer, so the writer actually
            // used receives them. The GDV path sets properties on its own writer.
            writer.setPropertyHandler(model.getProperties());
            //set enveloper rule first
            enveloperRule = getEnvRuleHandler(format.getFormat());
            // The enveloper rule just fetched serves the service segments, apart from the message
            // rule. A message rule is loaded only when a rule file name is set. Otherwise
            // ruleHandler stays null, and writeMessage resolves a rule file from each Message's
            // attributes.
            if (!model.getRuleFileName().equals("")) {
                ruleHandler = getRuleHandler(model.getRuleFileName(), model.getFormat().getFormat(),
                                             model.isRuleFileCached());
                // Schema validation runs only when a rule file is set. On failure, the error
                // branch setting decides between throwing and returning quietly; when it returns,
                // nothing reaches the output stream.
                if (model.isValidation()) {
                    if (!validateAgainstXMLSchema(doc, out)) {
                        TRACER.error(INPUT_DOCUMENT_IS_NOT_VALID);
                        if (model.isError2ErrorBranch()) {
                            throw new VelnonexException(XML_SCHEMA_VALIDATION_FAILED);
                        } else {
                            return;
                        }
                    }
                    // Memory is released only after validation has passed, and only when explicit
                    // GC is not disabled in the server configuration.
                    if (!ServerConfiguration.getDisableExplicitGC()) {
                        IBISUtilsHandler.freeMemory(0);
                    }
                }
                // The rule's layout chooses the writer name stored in the model, which
                // writeCustomInterchange reads. An unknown non-empty layout leaves the model's
                // writer name as it was.
                String layout = ruleHandler.getLayout();
                if (layout == null || layout.equals("")) {
                    throw new VelnonexException("EDI Rule \"layout\" property is not set");
                }
                if (layout.equals("hwed")) {
                    model.setWriter("EDIWriter");
                } else if (layout.equals("hwfpe")) {
                    model.setWriter("FixedFormatWriter");
                } else if (layout.equals("mswed")) {
                    model.setWriter("SegmentWriter");
                } else if (layout.equals("flatfile")) {
                    model.setWriter("FlatFileWriter");
                }

            }
            // EDIFACT, EDIGAS and ODETTE share the EDIFACT walker. ODETTE passes its own standard
            // name, which getSegmentName leaves unmapped and writeMessage uses in rule file names.
            if (format.isEDIFACT()) {
                writeEDIFactInterchange(doc, writer, ruleHandler, enveloperRule, EDIFACT);
                // when it's GAS format we also know Edifact
            } else if (format.isEDIGAS()) {
                writeEDIFactInterchange(doc, writer, ruleHandler, enveloperRule, EDIFACT);
            } else if (format.isODETTE()) {
                writeEDIFactInterchange(doc, writer, ruleHandler, enveloperRule, "ODETTE");
            } else if (format.isX12()) {
                writeX12Interchange(doc, writer, ruleHandler, enveloperRule);
            } else if (format.isHL7()) {
                writeHL7Message(doc, writer, ruleHandler);

            } else if (format.isGDV()) {
                // GDV always gets a fresh FixedFormatWriter in place of the writer prepared above,
                // and writeGDVMessage configures it.
                writer = new FixedFormatWriter();
                writeGDVMessage(doc, writer, ruleHandler);
            } else if (format.isVATM()) {
                writeVATMMessage(doc, writer, ruleHandler, model.getInterchangeId());
            } else {
                // Any other format goes to writeCustomInterchange, which picks its writer from the
                // model's writer name.
                writeCustomInterchange(doc, format.getFormat(), writer, ruleHandler, enveloperRule);
            }
            // The buffer is wrapped by formatData and encoded with the model's character encoding,
            // with ISO-8859-1 passed as the default. An unknown encoding gets its own error code;
            // any other failure while writing becomes CannotWriteDocument.
            String encoding = model.getCharacterEncoding("ISO-8859-1");
            try {
              byte [] buffer = formatData(outBuffer.toString()).getBytes(encoding);
              out[0].write(buffer);
            } catch (UnsupportedEncodingException ec) {
              throw new VelnonexException("UnsupportedCharacterEncoding", encoding);
            } catch (Exception e) {
                throw new VelnonexException(CANNOT_WRITE_DOCUMENT, e);
            }
            // Dropping the buffer releases the converted text once it has been written.
            outBuffer = null;
        } else {
            throw new VelnonexException("CannotGetDataFormatAttribute",
                                      "Interchange");
        }

    }

   /**
    * Set default delimiters
    *
    * @param delim delimiters to set
    */
    private void setDefaultDelimeters(Delimiters delim) {
        // Only the first matching branch applies, so DATANORM, BEMIS and VDA settings win over the
        // layout of the inherited rule field and over flat conversion. When no branch matches, the
        // delimiters are left untouched. Every branch sets index 0 to a newline and indexes 2 and
        // 3 to empty. They differ only in whether index 1 is a semicolon or empty.
        EDIModel model = getModel();
        EDIFormat ediFormat = model.getFormat();

        if (ediFormat.isDATANORM() && !model.isConvertToFlat()) {
            delim.setDelimeter(0, "\n");
            delim.setDelimeter(3, "");
            delim.setDelimeter(1, ";");
            delim.setDelimeter(2, "");
        } else if (ediFormat.isBEMIS() && !model.isConvertToFlat()) {
            delim.setDelimeter(0, "\n");
            delim.setDelimeter(3, "");
            delim.setDelimeter(1, ";");
            delim.setDelimeter(2, "");
        } else if (ediFormat.isVDA()) {
            // vda standard doesn't have delimiters :-)
            delim.setDelimeter(0, "\n");
            delim.setDelimeter(3, "");
            delim.setDelimeter(1, "");
            delim.setDelimeter(2, "");
        } else if (rule != null && rule.getLayout().equals("hwfpe")) {
            delim.setDelimeter(0, "\n");
            delim.setDelimeter(3, "");
            delim.setDelimeter(1, "");
            delim.setDelimeter(2, "");
        } else if (rule != null && rule.getLayout().equals("mswed")) {
            delim.setDelimeter(0, "\n");
            delim.setDelimeter(3, "");
            delim.setDelimeter(1, ";");
            delim.setDelimeter(2, "");
        } else if (model.isConvertToFlat()) {
            delim.setDelimeter(0, "\n");
            delim.setDelimeter(3, "");
            delim.setDelimeter(1, "");
            delim.setDelimeter(2, "");
        }
    }

    /**
     * Sets XML document to handle.
     *
     * @param document Document, XML data to convert to EDI
     * @throws VelnonexException if it was not able to set input data
     */
    public void setInputData(Document document) throws VelnonexException {
        // A null document is rejected here, so any document set earlier stays in place.
        if (document == null) {
            throw new VelnonexException("CannotSetInputDataInputXMLEDIDocumentIsNull");
        }
        doc = document;
    }

    /**
     * Handles write of a custom interchange.
     */
    public void writeCustomInterchange(Document inputDoc, String standard, EDIWriter writer,
                                 RuleHandler ruleHandler, RuleHandler enveloperRule)
        throws VelnonexException {
        // Starts as the configured message rule. It is replaced by whatever writeMessage returns,
        // so a rule resolved from the first Message's attributes is reused for later messages.
        RuleHandler curentRuleHandler = ruleHandler;
        Element dataElement = null;
        //set default writer
        writer.setRule(ruleHandler);
        Delimiters delim = new Delimiters();
        // Defaults are applied first, and setCustomDelimiters then runs on the same object.
        setDefaultDelimeters(delim);
        setCustomDelimiters(delim);
        writer.setDelimeters(delim);
        Iterator interchangeIterator = inputDoc.getRootElement().elementIterator();

        EDIModel model = getModel();
        // Only an empty writer name, EDIWriter, SegmentWriter or FixedFormatWriter is accepted.
        // Any other name, FlatFileWriter included, ends in ValueForDataWriterPropertyNotSupported.
        if (model.getWriter().equals("") || model.getWriter().equals("EDIWriter")) {
            while (interchangeIterator.hasNext()) {
                dataElement = (Element)interchangeIterator.next();
                // Elements with no child nodes at all are skipped here and in every other loop of
                // this class. dom4j's hasContent counts text and child elements but not
                // attributes.
                if (!dataElement.hasContent()) {
                    continue;
                }
                if (dataElement.getName().equals("Message")) {
                    curentRuleHandler = writeMessage(standard, dataElement, curentRuleHandler, writer);
                } else {
                    throw new VelnonexException(UNSUPPORTED_DATA_ELEMENT_IN_TOP_LEVEL_OF_DOCUMENT, dataElement.getName());
                }
            }
        } else if (model.getWriter().equals("SegmentWriter")) {
            // In this mode each child of a Message is written as one segment through writeSegment
            // with the same rule. No rule file is derived from Message attributes here.
            while (interchangeIterator.hasNext()) {
                dataElement = (Element)interchangeIterator.next();
                if (!dataElement.hasContent()) {
                    continue;
                }
                if (dataElement.getName().equals("Message")) {
                    Iterator segmentIterator = dataElement.elementIterator();
                    while (segmentIterator.hasNext()) {
                        dataElement = (Element)segmentIterator.next();
                        if (!dataElement.hasContent()) {
                            continue;
                        }
                        writeSegment(dataElement, curentRuleHandler, writer);
                    }
                } else if (!standard.equalsIgnoreCase("DATANORM")) {
                    throw new VelnonexException(UNSUPPORTED_DATA_ELEMENT_IN_TOP_LEVEL_OF_DOCUMENT, dataElement.getName());
                } else if (dataElement.getName().equals(getSegmentName(standard,
                                                                        "InterchangeHeader"))) {
                    TRACER.debug("write datanorm: " + dataElement.getName());
                    // The DATANORM header gets its own FixedFormatWriter. It keeps only delimiter
                    // 0 from the main set, clears the others, and is written with the enveloper
                    // rule.
                    FixedFormatWriter swriter;
                    swriter = new FixedFormatWriter();
                    swriter.setPropertyHandler(model.getProperties());
                    Delimiters delimiters = new Delimiters();
                    delimiters.setDelimeter(0, delim.getDelimeter(0));
                    delimiters.setDelimeter(3, "");
                    delimiters.setDelimeter(1, "");
                    delimiters.setDelimeter(2, "");
                    swriter.setDelimeters(delimiters);
                    swriter.setRule(curentRuleHandler);
                    swriter.omitteElementsToSegmentEnd(true);
                    writeServiceSegment(dataElement, enveloperRule, swriter);
                } else {
                    throw new VelnonexException(UNSUPPORTED_DATA_ELEMENT_IN_TOP_LEVEL_OF_DOCUMENT, dataElement.getName());
                }
            }
        } else if (model.getWriter().equals("FixedFormatWriter")) {
            // Fixed format mode clears delimiters 1 to 3 on the shared set and writes through its
            // own FixedFormatWriter instead of the writer passed in.
            delim.setDelimeter(3, "");
            delim.setDelimeter(1, "");
            delim.setDelimeter(2, "");
            FixedFormatWriter currentWriter = new FixedFormatWriter();
            currentWriter.setPropertyHandler(model.getProperties());
            currentWriter.setDelimeters(delim);
            currentWriter.setRule(curentRuleHandler);
            currentWriter.omitteElementsToSegmentEnd(true);
            while (interchangeIterator.hasNext()) {
                dataElement = (Element)interchangeIterator.next();
                if (!dataElement.hasContent()) {
                    continue;
                }
                if (dataElement.getName().equals("Message")) {
                    curentRuleHandler = writeMessage(standard, dataElement, curentRuleHandler,
                                                     currentWriter);
                } else {
                    throw new VelnonexException(UNSUPPORTED_DATA_ELEMENT_IN_TOP_LEVEL_OF_DOCUMENT, dataElement.getName());
                }
            }
        } else {
             throw new VelnonexException("ValueForDataWriterPropertyNotSupported", model.getWriter());
        }

    }

    /**
     * Handles write of xml document.
     *
     *
     */
    public void writeEDIFactInterchange(Document inputDoc, EDIWriter writer 
                                 , RuleHandler ruleHandler, RuleHandler enveloperRule, String standard)
        throws VelnonexException {
        // Carries a rule resolved by writeMessage on to later messages. It is set back to null
        // after each FunctionalGroupDetail, so each group's messages can resolve their rule from
        // their own attributes.
        RuleHandler customRuleHandler = ruleHandler;
        boolean foundHeader = false;
        boolean foundTrailer = false;

        Element dataElement = null;
        //set default writer
        Delimiters delim = new Delimiters();

        // A valid UNA string in the root's unaData attribute supplies the delimiters; otherwise
        // setCustomDelimiters fills them. In either case, flat conversion then overrides
        // delimiters 0 to 3.
        String unaData = inputDoc.getRootElement().attributeValue("unaData");
        if (isUNAWithDelimiters(unaData)) {
            setDelimitersFromUNA(unaData, delim);
        } else {
            setCustomDelimiters(delim);
        }
        EDIModel model = getModel();
        if (model.isConvertToFlat()) {
            delim.setDelimeter(0, "\n");
            delim.setDelimeter(3, "");
            delim.setDelimeter(1, "");
            delim.setDelimeter(2, "");
        }
        writer.setDelimeters(delim);
        // The walk goes over the stored doc field, and handle passes that same document as
        // inputDoc.
        Iterator<Element> interchangeIterator = doc.getRootElement().elementIterator();

        while (interchangeIterator.hasNext()) {
            dataElement = interchangeIterator.next();
            if (!dataElement.hasContent()) {
                continue;
            }
            TRACER.debug("element name: " + dataElement.getName());
            // write header
            if (dataElement.getName().equals(getSegmentName(standard,
                                                            "InterchangeHeader"))) {
                // When enabled, the UNA segment goes into the buffer directly before the
                // interchange header.
                if (model.isWriteUNA()) {
                    //write UNA
                    writeUNA(delim);
                }
                writeServiceSegment(dataElement, enveloperRule, writer);
                foundHeader = true;
                TRACER.debug("Found haeder!!!");
            //write group
            } else if (dataElement.getName().equals("FunctionalGroup")) {
                // Every FunctionalGroup that has any content is counted, including one with text
                // but no child elements.
                groupCounter++;
                if (!dataElement.elements().isEmpty()) {
                    Iterator<Element> groupIterator = dataElement.elementIterator();
                    while (groupIterator.hasNext()) {
                        // Children of a group other than its header, detail and trailer match no
                        // branch and are ignored without error.
                        dataElement = groupIterator.next();
                        if (!dataElement.hasContent()) {
                            continue;
                        }
                        // write group header
                        if (dataElement.getName().equals(getSegmentName(standard,
                                                                        "FunctionalGroupHeader"))) {
                            writeServiceSegment(dataElement, enveloperRule, writer);
                        //write group details
                        } else if (dataElement.getName().equals("FunctionalGroupDetail")) {
                            if (!dataElement.elements().isEmpty()) {
                                Iterator<Element> msgIterator = dataElement.elementIterator();
                                while (msgIterator.hasNext()) {
                                    dataElement = msgIterator.next();
                                    if (!dataElement.hasContent()) {
                                        continue;
                                    }
                                    if (dataElement.getName().equals("Message")) {
                                        // Nothing on the EDIFACT path resets msgCounter, so it
                                        // counts messages across the whole interchange.
                                        msgCounter++;
                                        customRuleHandler = 
                                            writeMessage(standard, dataElement, customRuleHandler,
                                                         writer);
                                    } else {
                                        throw new VelnonexException("UnsupportedDataElementInFGOfXMLEDIDocument",
                                                                  dataElement.getName());
                                    }
                                }
                            } else {
                                TRACER.warn("Found functional group detail but it is empty");
                            }
                            // After this reset, a configured rule file applies only up to the end
                            // of the first group detail. Later messages resolve their rule from
                            // their type, version and release attributes.
                            customRuleHandler = null;
                        // write group trailer
                        } else if (dataElement.getName().equals(getSegmentName(standard,
                                                                               "FunctionalGroupTrailer"))) {
                            writeServiceSegment(dataElement, enveloperRule, writer);
                        }
                    }
                } else {
                    TRACER.warn("Found functional group but it is empty");
                }
            //write message
            } else if (dataElement.getName().equals("Message")) {
                // A Message directly under the root is allowed here, unlike on the X12 path, and
                // also counts toward msgCounter.
                msgCounter++;
                customRuleHandler = writeMessage(standard, dataElement, customRuleHandler, writer);
            //write edi object header
            } else if (dataElement.getName().equals(getSegmentName(standard,
                                                                   "ObjectHeader"))) {
                TRACER.debug("Found Object header!!!");
                writeServiceSegment(dataElement, enveloperRule, writer);
            //write edi object data
            } else if (dataElement.getName().equals(getSegmentName(standard,
                                                                   "Object"))) {
                TRACER.debug("Found Object !!!");
                // Object content is appended as raw text, without going through any writer or
                // rule.
                String text = dataElement.getText();
                outBuffer.append(text);
            //write edi object trailer
            } else if (dataElement.getName().equals(getSegmentName(standard,
                                                                   "ObjectTrailer"))) {
                TRACER.debug("Found Object trailer!!!");
                writeServiceSegment(dataElement, enveloperRule, writer);
            //write footer
            } else if (dataElement.getName().equals(getSegmentName(standard,
                                                                   "InterchangeTrailer"))) {
                TRACER.debug("Found trailer!!!");
                // writeSegment writes the group or message count into this trailer.
                writeServiceSegment(dataElement, enveloperRule, writer);
                foundTrailer = true;
            } else {
                throw new VelnonexException(UNSUPPORTED_DATA_ELEMENT_IN_TOP_LEVEL_OF_DOCUMENT, dataElement.getName());
            }
        }
        // A missing header or trailer is an error only when parsing is not set to continue on
        // error. When both are missing, the header is reported.
        if (!foundHeader || !foundTrailer) {
            if (!model.isContinueParsingOnError()) {
                if (!foundHeader) {
                    throw new VelnonexException("XMLEDIMissingInterchangeHeader");
                } else if (!foundTrailer) {
                    throw new VelnonexException("XMLEDIMissingInterchangeTrailer");
                }
            }
        }
    }

    /**
     * Separate entry point for a root named Flatfile. It loads the model's rule file, validates
     * when enabled, and writes each non-empty child of the root as one segment through a
     * FixedFormatWriter. It then wraps, encodes and writes the buffer the same way handle does.
     * Unlike handle, it checks the root name before emptiness and reports an empty root with the
     * not-set code.
     */
    public void writeFlatfile() throws VelnonexException {
        EDIWriter writer = new FixedFormatWriter();
        RuleHandler ruleHandler = null;
        Element dataElement = null;
        boolean callFreeMemory = false;
        outBuffer = new StringBuffer();


        if (doc == null) {
            throw new VelnonexException(CANNOT_HANDLE_INPUT_XML_DOCUMENT_NOT_SET);
        }
        if (!doc.getRootElement().getName().equals("Flatfile")) {
            throw new VelnonexException(CANNOT_HANDLE_INVALID_ROOT_ELEMENT,
                                      doc.getRootElement().getName());
        }
        if (doc.getRootElement().elements().isEmpty()) {
            throw new VelnonexException(CANNOT_HANDLE_INPUT_XML_DOCUMENT_NOT_SET);
        }

        EDIModel model = getModel();
        ruleHandler = getRuleHandler(model.getRuleFileName(), model.getFormat().getFormat(),
                                           model.isRuleFileCached());
        // A failed validation either throws or returns before anything is written, depending on
        // the error branch setting.
        if (model.isValidation()) {
            if (!validateAgainstXMLSchema(doc, out)) {
                TRACER.error(INPUT_DOCUMENT_IS_NOT_VALID);
                if (model.isError2ErrorBranch()) {
                    throw new VelnonexException(XML_SCHEMA_VALIDATION_FAILED);
                } else {
                    return;
                }
            }
        }
        // Unlike in handle, memory is released here even when validation is off, whenever explicit
        // GC is not disabled.
        if (!ServerConfiguration.getDisableExplicitGC()) {
            // free memory
            IBISUtilsHandler.freeMemory(0);
        }
        // Custom delimiters are read first. Indexes 1 to 3 are then cleared, so only delimiter 0
        // is left to separate segments.
        Delimiters delim = new Delimiters();
        // default values
        setCustomDelimiters(delim);

        delim.setDelimeter(3, "");
        delim.setDelimeter(1, "");
        delim.setDelimeter(2, "");
        writer.setPropertyHandler(model.getProperties());
        writer.setDelimeters(delim);
        writer.setRule(ruleHandler);
        writer.omitteElementsToSegmentEnd(true);
        Iterator segmentIterator = doc.getRootElement().elementIterator();
        while (segmentIterator.hasNext()) {
            dataElement = (Element)segmentIterator.next();
            if (!dataElement.hasContent()) {
                continue;
            }
            writeSegment(dataElement, ruleHandler, writer);
        }
        // Same encoding rules as handle: the model's encoding with ISO-8859-1 as default, and a
        // separate error code for an unknown encoding.
        String encoding = model.getCharacterEncoding("ISO-8859-1");
        try {
          byte [] buffer = formatData(outBuffer.toString()).getBytes(encoding);
          out[0].write(buffer);
        } catch (UnsupportedEncodingException ec) {
          throw new VelnonexException("UnsupportedCharacterEncoding", encoding);
        } catch (Exception e) {
            throw new VelnonexException(CANNOT_WRITE_DOCUMENT, e);
        }
        outBuffer = null;
    }

    /**
     * Converts XML data to GAEB format.
     *
     * @param ruleHandler ruleHandler
     * @throws VelnonexException when error occured.
     */
    public void writeGAEBfile(RuleHandler ruleHandler) throws VelnonexException {
        // Works like writeFlatfile for a root named GAEB, with these differences: the rule handler
        // comes from the caller, there is no validation or memory release, the writer's data
        // standard is set to GAEB, and the output uses the server encoding instead of the model's.
        EDIWriter writer = new FixedFormatWriter();
        Element dataElement = null;
        outBuffer = new StringBuffer();


        if (doc == null) {
            throw new VelnonexException(CANNOT_HANDLE_INPUT_XML_DOCUMENT_NOT_SET);
        }
        if (!doc.getRootElement().getName().equals("GAEB")) {
            throw new VelnonexException(CANNOT_HANDLE_INVALID_ROOT_ELEMENT,
                                      doc.getRootElement().getName());
        }
        if (doc.getRootElement().elements().isEmpty()) {
            throw new VelnonexException(CANNOT_HANDLE_INPUT_XML_DOCUMENT_NOT_SET);
        }

        Delimiters delim = new Delimiters();
        setCustomDelimiters(delim);

        delim.setDelimeter(3, "");
        delim.setDelimeter(1, "");
        delim.setDelimeter(2, "");
        writer.setPropertyHandler(getModel().getProperties());
        writer.setDelimeters(delim);
        writer.setRule(ruleHandler);
        writer.omitteElementsToSegmentEnd(true);
        writer.setDataXMLStandard("GAEB");
        Iterator segmentIterator = doc.getRootElement().elementIterator();
        while (segmentIterator.hasNext()) {
            dataElement = (Element)segmentIterator.next();
            if (!dataElement.hasContent()) {
                continue;
            }
            writeSegment(dataElement, ruleHandler, writer);
        }
        try {
            out[0].write(formatData(outBuffer.toString()).getBytes(ServerConfiguration.getServerEncoding()));
        } catch (Exception e) {
            throw new VelnonexException(CANNOT_WRITE_DOCUMENT, e);
        }
        outBuffer = null;
    }


    /**
     * Write xml data to GDV edi format.
     *
     * @param inputDoc xml data to write
     * @param writer fixed format writer
     * @param ruleHandler rule handler
     * @throws VelnonexException when error occured.
     */
    public void writeGDVMessage(Document inputDoc, EDIWriter writer, RuleHandler ruleHandler)
        throws VelnonexException {
        Element dataElement = null;
        // Starts a fresh outBuffer, so anything appended before this call is discarded, and handle
        // writes whatever this method leaves in it. Only the first Message child of the root is
        // converted; a root without one yields empty output.
        outBuffer = new StringBuffer();
        if (getModel().isValidation()) {
            if (!validateAgainstXMLSchema(inputDoc, out)) {
                TRACER.error(INPUT_DOCUMENT_IS_NOT_VALID);
                if (getModel().isError2ErrorBranch()) {
                    throw new VelnonexException(XML_SCHEMA_VALIDATION_FAILED);
                } else {
                    return;
                }
            }
        }
        if (!ServerConfiguration.getDisableExplicitGC()) {
            // free memory
            IBISUtilsHandler.freeMemory(0);
        }

        Delimiters delim = new Delimiters();
        setCustomDelimiters(delim);

        delim.setDelimeter(3, "");
        delim.setDelimeter(1, "");
        delim.setDelimeter(2, "");
        writer.setPropertyHandler(getModel().getProperties());
        writer.setDelimeters(delim);
        writer.setRule(ruleHandler);
        writer.omitteElementsToSegmentEnd(true);
        Element message = inputDoc.getRootElement().element("Message");
        if (message != null) {
            Iterator<Element> segmentIterator = message.elementIterator();
            while (segmentIterator.hasNext()) {
                dataElement = segmentIterator.next();
                if (!dataElement.hasContent()) {
                    continue;
                }
                writeGDVSegmnet(dataElement, ruleHandler, writer);
            }
        }
    }


    /**
     * Write VATM message.
     *
     * @param inputDoc xml document
     * @param writer fixedformatwriter
     * @param ruleHandler
     * @param interchangeId
     * @throws VelnonexException
     */
    public void writeVATMMessage(Document inputDoc, EDIWriter writer, RuleHandler ruleHandler,
                                 String interchangeId) throws VelnonexException {
        // Writes each non-empty child of the root's first Message as one record: a nine-character
        // identifier, then the writer's output, then the custom delimiter 0 as record separator.
        // Segment records use the interchange id in the identifier; group records use a running
        // number that starts at 1.
        Element dataElement = null;
        RuleComponent ruleCP = null;
        int recordId = 1;
        String data;

        outBuffer = new StringBuffer();
        if (!ServerConfiguration.getDisableExplicitGC()) {
            IBISUtilsHandler.freeMemory(0);
        }
        Delimiters delim = new Delimiters();
        setCustomDelimiters(delim);
        // The record separator is saved before delimiter 0 is overwritten with delimiter 1. Inside
        // the writer, segments therefore end with delimiter 1, while each record still ends with
        // the custom delimiter 0.
        String recordDelim = delim.getDelimeter(0);

        delim.setDelimeter(0, delim.getDelimeter(1));
        delim.setDelimeter(3, "");
        delim.setDelimeter(2, "");

        writer.setPropertyHandler(getModel().getProperties());
        writer.setDelimeters(delim);
        writer.setRule(ruleHandler);
        writer.omitteElementsToSegmentEnd(true);
        writer.setDataXMLStandard("VATM");
        Element message = inputDoc.getRootElement().element("Message");
        if (message != null) {
            Iterator<Element> segmentIterator = message.elementIterator();
            while (segmentIterator.hasNext()) {
                dataElement = segmentIterator.next();
                if (!dataElement.hasContent()) {
                    continue;
                }
                // Each element name must match a message component in the rule. A component of a
                // type other than 1 or 2 writes nothing.
                ruleCP = ruleHandler.getMessageComponent(dataElement.getName());
                // type 2: segment, type 1: group
                if (ruleCP.getType() == 2) {
                    writer.resetResult();
                    writer.setRule(ruleHandler);
                    String id =
                        getVATMRecordIdentifier(interchangeId, ((Segment)ruleCP).getId());
                    outBuffer.append(id);
                    writer.writeSegment(dataElement, ruleCP);
                    // The first three characters are dropped only when the output is longer than
                    // four, and the last character is always dropped. A ten-character output keeps
                    // the six characters at positions 3 to 8.
                    data = writer.getEDIMessage();
                    writer.setVATMRecordCount(writer.getVATMRecordCount() + 1);
                    // omit leading segment tag and delimiter
                    if (data.length() > 4) {
                        data = data.substring(3);
                    }
                    // ignore last delimiter
                    data = data.substring(0, data.length() - 1);
                    if (TRACER.isDebugEnabled()) {
                        TRACER.debug("writeVATMMessage() " + ruleCP.getName() +
                                     " record; data found - " + data);
                    }
                    try {
                        outBuffer.append(data);
                        outBuffer.append(recordDelim);
                    } catch (Exception e) {
                        throw new VelnonexException(CANNOT_WRITE_DOCUMENT, e);
                    }
                } else if (ruleCP.getType() == 1) {
                    writer.resetResult();
                    writer.setRule(ruleHandler);
                    // Group records put delimiter 1 after the identifier and keep the writer
                    // output whole.
                    String id =
                        getVATMRecordIdentifier("" + recordId, ((Group)ruleCP).getId()) +
                        delim.getDelimeter(1);
                    outBuffer.append(id);
                    writer.writeGroup(dataElement, ruleCP);
                    data = writer.getEDIMessage();
                    writer.setVATMRecordCount(writer.getVATMRecordCount() + 1);
                    if (TRACER.isDebugEnabled()) {
                        TRACER.debug("writeVATMMessage() " + ruleCP.getName() +
                                     " record; data found - " + data);
                    }
                    try {
                        outBuffer.append(data);
                        outBuffer.append(recordDelim);
                        // recordId advances only for group records, so segment records do not use
                        // up numbers.
                        recordId++;
                    } catch (Exception e) {
                        throw new VelnonexException(CANNOT_WRITE_DOCUMENT, e);
                    }
                }
            }
        }
    }

    /**
     * Builds a nine-character identifier by joining id and the three-character record id, then
     * padding on the left with zeros. For id 42 and record ABC this gives 000042ABC. An id of six
     * characters fills all nine. An id of seven or more is cut to its first five, so 1234567 with
     * ABC gives 012345ABC. A record id of any other length throws.
     */
    private String getVATMRecordIdentifier(String id, String record) throws VelnonexException {
        if (id.length() > 6) {
            id = id.substring(0, 5);
        }

        if (record.length() != 3) {
            throw new VelnonexException("Inavalid VATM message record ID" + record);
        }
        StringBuilder value = new StringBuilder(id + record);
        while (value.length() < 9) {
            value.insert(0, "0");
        }
        return value.toString();
    }

    /**
     * Write GDV segments.
     *
     * @param segment element
     * @param ruleHandler rulehandler
     * @param writer fixed format writer
     * @throws VelnonexException when error occured.
     */
    private void writeGDVSegmnet(Element segment, RuleHandler ruleHandler, EDIWriter writer)
        throws VelnonexException {
        // Looks up the rule component by a key made from the element name and its nummer, version
        // and sparte attributes, all three of which are required. An element Rec with nummer 0100,
        // version 1 and sparte 030 is looked up as Rec_0100_1_030. Unlike writeSegment, it writes
        // no counters.
        String data;
        RuleComponent ruleCP = null;
        writer.resetResult();
        writer.setRule(ruleHandler);

        String _name = segment.getName();
        String part = segment.attributeValue("nummer");
        if (part == null) {
            throw new VelnonexException("Segment part idetifier attribute "+"'nummer'"+" should be set on the element '"+_name+"'");
        }
        String version = segment.attributeValue("version");
        if (version == null) {
            throw new VelnonexException("Segment version attribute "+"'version'"+" should be set on the element '"+_name+"'");
        }
        String sparte = segment.attributeValue("sparte");
        if (sparte == null) {
            throw new VelnonexException("Segment business class attribute "+"'sparte'"+" should be set on the element '"+_name+"'");
        }
        /*
         * get rule name from the attributes
         * rule name is created based on the attributes fixed values
         */
        String key = _name + "_" + part + "_" + version + "_" + sparte;
        ruleCP = ruleHandler.getMessageComponent(key);
        TRACER.debug("writeSegment() segment name: " + (ruleCP != null ? ruleCP.getName() : key));
        // Without a matching rule, this throws unless parsing continues on error. In that case,
        // the text of the first child element plus delimiter 0 is appended as is, or nothing when
        // there is no child element.
        if (ruleCP == null) {
            if (!getModel().isContinueParsingOnError()) {
                throw new VelnonexException("CannotLocateRuleSegmentNodeWithAttribute", "id",
                                          segment.getName());
            }
            else {
              if(!segment.elements().isEmpty()) {
                String text = segment.elements().get(0).getText();   
                text+=writer.getDelimeters().getDelimeter(0);
                outBuffer.append(text);
              }
            
              return;
            }
        } else {
            // When skipEmptyXMLTags is on, the child list is normalized before the segment is
            // written.
            if (getModel().isSkipEmptyXMLTags()) {
                writer.normalizeList(segment.elements());
            }
            writer.writeSegment(segment, ruleCP);
            data = writer.getEDIMessage();


        }
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("writeServiceSegment() " + ruleCP.getName() +
                         " segment; data found - " + data);
        }
        try {
            outBuffer.append(data);
        } catch (Exception e) {
            throw new VelnonexException(CANNOT_WRITE_DOCUMENT, e);
        }
    }



    /**
     * Handles write of xml document.
     *
     * @throws VelnonexException when error occured.
     */
    public void writeHL7Message(Document inputDoc, EDIWriter writer, 
                                 RuleHandler ruleHandler) throws VelnonexException {
        // HL7 uses its own HL7Delimiters set, adjusted by setCustomDelimiters, and only Message
        // elements may appear under the root. The handler returned by writeMessage is not kept, so
        // with no configured rule each message resolves its own rule file from its attributes.
        Element dataElement = null;
        String standard = "HL7";
        
        Delimiters delim = new HL7Delimiters();
        
        setCustomDelimiters(delim);
        
        writer.setDelimeters(delim);
        writer.omitteElementsToSegmentEnd(getModel().isInsertOptionalElements());

        Iterator<Element> interchangeIterator = inputDoc.getRootElement().elementIterator();

        while (interchangeIterator.hasNext()) {
            dataElement = interchangeIterator.next();
            if (!dataElement.hasContent()) {
                continue;
            }
            if (dataElement.getName().equals("Message")) {
                writeMessage(standard, dataElement, ruleHandler, writer);
            } else {
                throw new VelnonexException(UNSUPPORTED_DATA_ELEMENT_IN_TOP_LEVEL_OF_DOCUMENT, dataElement.getName());
            }
        }
    }

  /**
    * handle write message.
    *
    * @param standard EDI standard
    * @param message Element
    * @param ruleHandler RuleHandler
    * @param writer EDIWriterI
    * @return RuleHandler
    * @throws VelnonexException when error occured.
    */
  private RuleHandler writeMessage(String standard, Element message,
                                     RuleHandler ruleHandler, EDIWriter writer) throws VelnonexException {
    // Writes a whole Message element through the writer and returns the rule handler used, which
    // callers keep for their next message. With no handler given, the rule file name is built from
    // the standard and the type, version and release attributes, each of which must be present and
    // non-empty. All parts are upper-cased: EDIFACT with type orders, version d and release 96a
    // gives EDIFACT-ORDERS-D-96A.xml.
    RuleHandler currentRuleHandler = ruleHandler;
    String version = null;
    String release = null;
    String msgName = null;
    String fileName = null;
    String msgEDI = null;

    if (message == null) {
      throw new VelnonexException("MessageDocumentIsNotDefined");
    }
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("writeMessage() message element - " + message.getName());
    }

    if (!message.getName().equals("Message")) {
      throw new VelnonexException("InvalidInputFormatRootElementShouldBe", "Message");
    }

    if (currentRuleHandler == null) {
      msgName = message.attributeValue("type");
      if (msgName == null || msgName.equals("")) {
         throw new VelnonexException(ATTRIBUTE_NOT_DEFINED_IN_MESSAGE_ELEMENT,
                                     "type");
      }
      version = message.attributeValue("version");
      if (version == null || version.equals("")) {
         throw new VelnonexException(ATTRIBUTE_NOT_DEFINED_IN_MESSAGE_ELEMENT,
                                     "version");
      }
      release = message.attributeValue("release");
      if (release == null || release.equals("")) {
        throw new VelnonexException(ATTRIBUTE_NOT_DEFINED_IN_MESSAGE_ELEMENT,
                                      "release");
      }
      message.attributeValue("agency", "");
      // rule file name
      fileName = standard.toUpperCase() + "-" + msgName.toUpperCase() + "-" +
                 version.toUpperCase() + "-" + release.toUpperCase() + ".xml";
      currentRuleHandler = getRuleHandler(fileName,
                                          getModel().getFormat().getFormat(),
                                          getModel().isRuleFileCached());
      // A rule file that cannot be loaded is logged under its derived name before the generic
      // error is thrown.
      if (currentRuleHandler == null) {
          TRACER.error("Can't get requered rule file: " +fileName);
          throw new VelnonexException(RULES_NOT_DEFINED_CANNOT_PARSE_XMLEDI_FILE);
      }
      writer.setRule(currentRuleHandler);
    } else {
      if (currentRuleHandler == null) {
        throw new VelnonexException(RULES_NOT_DEFINED_CANNOT_PARSE_XMLEDI_FILE);
      } else {
        writer.setRule(currentRuleHandler);
      }
    }
    if (writer.getRule() == null) {
      throw new VelnonexException(RULES_NOT_DEFINED_CANNOT_PARSE_XMLEDI_FILE);
    } else {
      // The writer is reset, given the message, normalized when skipEmptyXMLTags is on, then
      // written. Its EDI text is appended to outBuffer.
      writer.resetResult();
      writer.setData(message);
      if (getModel().isSkipEmptyXMLTags()) {
          writer.normalize();
      }
      writer.write();
      msgEDI = writer.getEDIMessage();
      try {
        outBuffer.append(msgEDI);
      } catch (Exception e) {
        throw new VelnonexException(CANNOT_WRITE_DOCUMENT, e);
      }
    }
    return currentRuleHandler;
  }


    /**
     *   write edi segment
     * @param segment - segment element
     * @param ruleHandler - rule handler
     * @param writer - edi writer
     * @throws VelnonexException when error occured.
     */

    private void writeSegment(Element segment, RuleHandler ruleHandler, EDIWriter writer)
        throws VelnonexException {
        // Writes one element as a single segment, using the rule component named like the element.
        // With no matching component, it throws unless parsing continues on error. In that case,
        // the first child's text and delimiter 0 are appended instead and no counter is written.
        String data = null;
        RuleComponent ruleCP = null;
        writer.resetResult();
        writer.setRule(ruleHandler);

        ruleCP = ruleHandler.getMessageComponent(segment.getName());
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("writeSegment() segment name: "
                         + (ruleCP != null ? ruleCP.getName() : segment.getName()));
        }
        EDIModel model = getModel();
        if (ruleCP == null) {
            if (!model.isContinueParsingOnError()) {
                throw new VelnonexException("CannotLocateRuleSegmentNodeWithAttribute", "id",
                                          segment.getName());
            }
            else {
              if(!segment.elements().isEmpty()) {
                String text = segment.elements().get(0).getText();   
                text+=writer.getDelimeters().getDelimeter(0);
                outBuffer.append(text);
              }
              return;
            }
        } else {
            if (model.isSkipEmptyXMLTags()) {
                writer.normalizeList(segment.elements());
            }
            writer.writeSegment(segment, ruleCP);
            data = writer.getEDIMessage();
            if (TRACER.isDebugEnabled()) {
                TRACER.debug("writeSegment() got segment [" + data + "]");
            }
        }
        
        // Counter writing depends on the model's format, not on the standard string the caller
        // passed.
        EDIFormat format = model.getFormat();
        if (format.isEDIFACT() || format.isEDIGAS()) {
            if (ruleCP.getName().equals("S_UNZ") ||
                ruleCP.getName().equals("InterchangeTrailer")) {

                // The first field lies between the first and second occurrence of delimiter 1, or
                // runs to the end when there is no second one. For UNZ+0+REF' with + as delimiter
                // 1, start is 4 and end is 5; with three messages and no groups this becomes
                // UNZ+3+REF'.
                String del = writer.getDelimeters().getDelimeter(1);

                int start = data.indexOf(del) + del.length();
                int end = data.indexOf(del, start);
                if (end < 0) {
                    end = data.length();
                }
                if (TRACER.isDebugEnabled()) {
                    TRACER.debug("writeSegment() EDIFACT write interchange trailer msg. count: " +
                                 msgCounter);
                    TRACER.debug("writeSegment() EDIFACT write interchange trailer group. count: " +
                                 groupCounter);
                    TRACER.debug(WRITE_SEGMENT_COUNT_START_POS + start +
                                 END_POS + end);
                }
                StringBuilder sb = new StringBuilder(data);
                // The group count is used whenever at least one FunctionalGroup was seen;
                // otherwise the message count is used.
                if (groupCounter > 0) {
                    sb.replace(start, end, "" + groupCounter);
                } else {
                    sb.replace(start, end, "" + msgCounter);
                }
                data = sb.toString();
            }
        } else if (format.isX12()) {
            // The X12 interchange trailer always receives groupCounter, even when it is zero.
            if (ruleCP.getName().equals("S_IEA") ||
                ruleCP.getName().equals("InterchangeTrailer")) {

                String del = writer.getDelimeters().getDelimeter(1);
                //S_IEA
                int start = data.indexOf(del) + del.length();
                int end = data.indexOf(del, start);
                if (end < 0) {
                    end = data.length();
                }
                if (TRACER.isDebugEnabled()) {
                    TRACER.debug("writeSegment() X12 write interchange trailer group. count: " +
                                 groupCounter);
                    TRACER.debug(WRITE_SEGMENT_COUNT_START_POS + start +
                                 END_POS + end);
                }
                StringBuilder sb = new StringBuilder(data);
                sb.replace(start, end, "" + groupCounter);
                data = sb.toString();
                // set the GE count of transaction sets
            } else if (ruleCP.getName().equals("S_GE") ||
                       ruleCP.getName().equals("FunctionalGroupTrailer")) {
                // A group trailer receives the number of messages counted since the previous group
                // trailer.
                String del = writer.getDelimeters().getDelimeter(1);
                int start = data.indexOf(del) + del.length();
                int end = data.indexOf(del, start);
                if (end < 0) {
                    end = data.length();
                }
                if (TRACER.isDebugEnabled()) {
                    TRACER.debug("writeSegment() X12 write group trailer msg. count: " + 
                                 msgCounter);
                    TRACER.debug(WRITE_SEGMENT_COUNT_START_POS + start +
                                 END_POS + end);
                }
                StringBuilder sb = new StringBuilder(data);
                //replace should be done for expression between start and end position
                sb.replace(start, end, "" + msgCounter);
                // The reset happens when a group trailer is written, so each X12 group trailer
                // counts only its own messages. A group without a trailer passes its count on to
                // the next group.
                msgCounter = 0;
                data = sb.toString();
            }
        }
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("writeServiceSegment() " + ruleCP.getName() +
                         " segment; data found - " + data);
        }
        try {
            outBuffer.append(data);
        } catch (Exception e) {
            throw new VelnonexException(CANNOT_WRITE_DOCUMENT, e);
        }
    }


    /**
     * Write custom xml segment to edi.
     *
     * @param dataElement
     * @param ruleHandler
     * @param writer
     * @throws VelnonexException when error occured.
     */
    private void writeServiceSegment(Element dataElement, RuleHandler ruleHandler,
                                     EDIWriter writer) throws VelnonexException {
        // Service segments are written with the enveloper rule. The writer's rule is then cleared
        // so it does not stay set, and writeMessage sets its own rule again before each message.
        writeSegment(dataElement, ruleHandler, writer);
        writer.setRule(null);

    }

    /**
     * Write UNA segment.
     *
     * @param delim delimiters
     * @throws VelnonexException when error occured.
     */
    private void writeUNA(Delimiters delim) throws VelnonexException {
        // Builds UNA followed by delimiters 2, 1, 7, 3, 6 and 0 in that order, the same positions
        // setDelimitersFromUNA reads them from. An unset delimiter 7 becomes a full stop and an
        // empty delimiter 6 a space, so the segment is nine characters long when every delimiter
        // is a single character.
        String seg = "UNA";
        seg += delim.getDelimeter(2);
        seg += delim.getDelimeter(1);

        //decimal repr of '.' which is default value
        if (StringUtil.isSet(delim.getDelimeter(7))) {
            seg += delim.getDelimeter(7);
        } else {
            seg += ".";
        }

        seg += delim.getDelimeter(3);
        
        if("".equals(delim.getDelimeter(6))){
            seg += " ";
        }else{
            seg += delim.getDelimeter(6);
        }
        
        seg += delim.getDelimeter(0);
        try {            
          outBuffer.append(seg);
        } catch (Exception e) {
            throw new VelnonexException(CANNOT_WRITE_DOCUMENT, e);
        }
    }

    /**
     * Accepts only a string that starts with UNA and is exactly nine characters long, such as
     * UNA:+.? ' with its closing apostrophe. An unset value returns false without logging; any
     * other rejected value is logged as invalid.
     */
    private boolean isUNAWithDelimiters(String unaData) {
      if (StringUtil.isSet(unaData)) {
        if (unaData.startsWith("UNA")
            && unaData.length() == 9) {
          return true;
        } else {
          TRACER.error("Can not set delimiters from fixed unaData |" + unaData +
                       "| - given UNA is not valid");
        }
      }
      return false;
    }


    /**
     * Reads one character per position of a nine-character UNA string: position 3 to delimiter 2,
     * 4 to 1, 5 to both 4 and 7, 6 to 3, 7 to 6 and 8 to 0. For UNA:+.? ' this gives : as
     * delimiter 2, + as 1, the full stop as 4 and 7, ? as 3, a space as 6 and the apostrophe as 0.
     * Call it only after isUNAWithDelimiters has accepted the string, since shorter input makes
     * substring throw.
     */
    private void setDelimitersFromUNA(String unaData, Delimiters delim) {
      delim.setDelimeter(2, unaData.substring(3,4));
      delim.setDelimeter(1, unaData.substring(4,5));
      delim.setDelimeter(0, unaData.substring(8,9));
      
      //if release indicator wasnt set we take the default one
      //which is the same as decimal notation indicator
      delim.setDelimeter(4, unaData.substring(5,6));
      delim.setDelimeter(7, unaData.substring(5,6));
      delim.setDelimeter(3, unaData.substring(6,7));
      delim.setDelimeter(6, unaData.substring(7,8));
    }

    /**
    * Handles write of xml document.
    *
    *
    */
   public void writeX12Interchange(Document inputDoc, EDIWriter writer, 
                                RuleHandler ruleHandler, RuleHandler enveloperRule)
       throws VelnonexException {
       // Walks an X12 interchange. Header and trailer are service segments written with the
       // enveloper rule, and messages are accepted only inside a FunctionalGroupDetail within a
       // FunctionalGroup. Unlike the EDIFACT path, it does not check that a header and a trailer
       // are present.
       RuleHandler currentRuleHandler = ruleHandler;
       Element dataElement = null;
       String standard = "X12";
       
       // Defaults of *, > and a newline for delimiters 1, 2 and 0, plus an empty delimiter 3, are
       // set first. setCustomDelimiters then runs on the same object.
       Delimiters delim = new Delimiters();
       //defaults
       delim.setDelimeter(3, "");
       delim.setDelimeter(1, "*");
       delim.setDelimeter(2, ">");
       delim.setDelimeter(0, "\n");
       setCustomDelimiters(delim);
       writer.setDelimeters(delim);

       Iterator<Element> interchangeIterator = inputDoc.getRootElement().elementIterator();

       while (interchangeIterator.hasNext()) {
           dataElement = interchangeIterator.next();
           if (!dataElement.hasContent()) {
               continue;
           }
           if (dataElement.getName().equals(getSegmentName(standard,
                                                           "InterchangeHeader"))) {
               writeServiceSegment(dataElement, enveloperRule, writer);
           //write group
           } else if (dataElement.getName().equals("FunctionalGroup")) {
               // Each group with any content raises groupCounter, even one without child elements,
               // and writeSegment writes this count into the interchange trailer.
               groupCounter++;
               if (!dataElement.elements().isEmpty()) {
                   Iterator<Element> groupIterator = dataElement.elementIterator();
                   while (groupIterator.hasNext()) {
                       dataElement = groupIterator.next();
                       if (!dataElement.hasContent()) {
                           continue;
                       }
                       // write group header
                       if (dataElement.getName().equals(getSegmentName(standard,
                                                                       "FunctionalGroupHeader"))) {
                           writeServiceSegment(dataElement, enveloperRule, writer);
                       //write group details
                       } else if (dataElement.getName().equals("FunctionalGroupDetail")) {
                           if (!dataElement.elements().isEmpty()) {
                               Iterator<Element> msgIterator = dataElement.elementIterator();
                               while (msgIterator.hasNext()) {
                                   dataElement = msgIterator.next();
                                   if (!dataElement.hasContent()) {
                                       continue;
                                   }
                                   if (dataElement.getName().equals("Message")) {
                                       msgCounter++;
                                       currentRuleHandler = writeMessage(standard, dataElement,
                                                                         currentRuleHandler, writer);
                                   } else {
                                       throw new VelnonexException("UnsupportedDataElementInFGOfXMLEDIDocument",
                                                                 dataElement.getName());
                                   }
                               }
                           } else {
                               TRACER.warn("Found functional group detail but it is empty");
                           }
                           // As on the EDIFACT path, the rule is cleared after every group detail,
                           // so later messages resolve their rule from their attributes.
                           currentRuleHandler = null;
                       // write group trailer
                       } else if (dataElement.getName().equals(getSegmentName(standard,
                                                                              "FunctionalGroupTrailer"))) {
                           writeServiceSegment(dataElement, enveloperRule, writer);
                       }
                   }
               } else {
                   TRACER.warn("Found functional group but it is empty");
               }
           //write message
           } else if (dataElement.getName().equals("Message")) {
             // A Message directly under the root is rejected, because X12 messages must sit inside
             // a functional group with its header and trailer.
             throw new VelnonexException("MissingMandatoryGroupHeaderSegmentsForX12Message");
           } else if (dataElement.getName().equals(getSegmentName(standard,
                                                                       "InterchangeTrailer"))) {
               // writeSegment puts groupCounter into the first field of this trailer.
               writeServiceSegment(dataElement, enveloperRule, writer);
           } else {
               throw new VelnonexException(UNSUPPORTED_DATA_ELEMENT_IN_TOP_LEVEL_OF_DOCUMENT,
                                         dataElement.getName());
           }
       }
   }


}
