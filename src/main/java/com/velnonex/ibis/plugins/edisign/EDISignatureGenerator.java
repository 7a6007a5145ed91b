/*
 * Signs UN/EDIFACT interchanges, or checks signed ones, as a plugin driven by the boolean property
 * edi.sign. In sign mode the input is cut into interchanges at each segment terminator followed by
 * UNB. Each interchange is walked with EDIFactSignatureEnveloper to find its header, groups,
 * messages and trailers. A security header (USH, USA, USC, USA) is inserted before each message's
 * BGM, and UST plus a hex SHA1withRSA signature in USR before its UNT, with everything gathered in
 * outputMessage and written once as UTF-8. Otherwise EDISignatureValidator checks the signature,
 * results go to the output properties and the security segments are stripped. Delimiters from UNA
 * overwrite static fields of EDISignatureUtilityConstants that every builder here reads, and the
 * current interchange and message pass between helpers through instance fields, so calls on one
 * instance must not overlap.
 */
package com.velnonex.ibis.plugins.edisign;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.edi.Delimiters;
import com.velnonex.ibis.plugins.edi.EDIContext;
import com.velnonex.ibis.plugins.edi.EDIFactProcessingHelper;
import com.velnonex.ibis.plugins.edi.EDIFactTokenizer;
import com.velnonex.ibis.plugins.edi.EDIParser;
import com.velnonex.ibis.plugins.edi.Rule;
import com.velnonex.ibis.plugins.edi.Tokenizer;
import com.velnonex.ibis.plugins.edi.enveloper.EDIFactSignatureEnveloper;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class EDISignatureGenerator implements I_IBISPluginInterface {

    /**
     * Holds the same text as the literal "EDIDelimiterNotSupported" that extractTextToSign and
     * extractOriginalEDIMessage throw, so the two must be kept in step when either is renamed.
     */
    public static final String EDI_DELIMITER_NOT_SUPPORTED = "EDIDelimiterNotSupported";

    private static final IBISTracer TRACER = IBISTracer.getTracer(EDISignatureGenerator.class);

    /**
     * Random value from 0 to 9999, drawn by processSignMode and written by
     * getSecurityHeaderSegment as the USH security reference element.
     */
    private int securityReferenceNumber;
    /**
     * Replaced at the start of every execute call from the first property stream, and read by the
     * key lookup, the USC builder, the tokenizer and parser, and every EDIModel created here.
     */
    private IBISPropertyHandler propertyHandler;
    /**
     * The complete raw input as read by execute; getDelimiters inspects its first nine characters,
     * and verify mode cuts the USH, USC and UST segments out of it.
     */
    private StringBuilder ediMessage;
    /**
     * Gathers the signed output of every message and interchange in order, including the copied
     * header, group and trailer segments, until execute writes it out in one go.
     */
    private StringBuilder outputMessage = new StringBuilder();
    /**
     * Text of the message being processed: first the leading 512 characters used to prime the
     * tokenizer, then the message returned by enveloper.getMessage; set back to null when each
     * message and interchange is finished.
     */
    protected String fragment = "";
    /**
     * Text of the current interchange, decoded as UTF-8; checkForInvalidData cuts gap text out of
     * it, and it becomes the tokenizer's debug message when none is set yet.
     */
    private String edidata = null;
    /**
     * Current interchange as returned by the helper; sender, receiver, header and trailer segments
     * are all cut from this string by offset.
     */
    private String singleInterchange = "";



    /*
     * 1. If property edi.sign == true, then process edi signing.
     * 2. Else, validate the signature and fetch the original message. 
     * Write output of original message. 
     */
    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
                        OutputStream[] propertyOutputMessages) throws VelnonexException
    {

        TRACER.info("execute() EDI signing");
        // Runs before any stream is read. It guarantees inputMessages[0], propertyMessages[0] and
        // outputMessages[0] exist, but checks none of the other slots used below.
        validateInputOutputMessages(inputMessages, propertyMessages, outputMessages);

        propertyHandler = new IBISPropertyHandler(propertyMessages[0]);

        try {
            boolean signMode =  propertyHandler.getBoolProperty("edi.sign");
            EDIFactProcessingHelper edifactProcessingHelper = new EDIFactProcessingHelper("ISO_8859_1", propertyHandler);

            StringWriter strWriter = new StringWriter();
            // Reads the input with the platform default charset, while the output is always
            // written as UTF-8, so non-ASCII bytes can change between input and output when the
            // platform default is not UTF-8.
            IOUtils.copy(inputMessages[0], strWriter, Charset.defaultCharset());

            ediMessage = new StringBuilder(strWriter.toString());
            // Must run before anything that uses EDISignatureUtilityConstants, because a leading
            // UNA rewrites those static delimiters. Without UNA the constants keep whatever values
            // they already hold, including values set by an earlier message in the same JVM.
            Delimiters delim = getDelimiters();

            Rule enveloperRule = null;
            // Indexing slot 2 needs propertyMessages to have at least three entries; a null slot
            // means the parser is given a null rule.
            if (propertyMessages[2] != null)
            {
                enveloperRule = new Rule(propertyMessages[2]);
            }
            if (signMode)
            {
                String inputEdiMessage = strWriter.toString();
                String regexDataDelimiterSegment = EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER;
                // When the helper does not flag the segment delimiter as a regex, a backslash is
                // put in front so String.split treats it as a literal character.
                boolean checkSegmentForRegex = edifactProcessingHelper.isRegex(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER);
                if (!checkSegmentForRegex)
                {
                    regexDataDelimiterSegment = "\\"
                            + EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER;
                }
                // With the delimiter ' the pattern is \'UNB, so "UNA:+.? 'UNB+...'UNZ+1+1'UNB+..."
                // splits into the UNA text, then the body of each interchange with its UNB tag
                // removed.
                String splitStr = regexDataDelimiterSegment + "UNB";
                String[] ediArr = inputEdiMessage.split(splitStr);
                // The first piece holds whatever came before the first UNB, which is where a UNA
                // service string can appear.
                String unaString = edifactProcessingHelper.getUNAString(ediArr[0], EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER);

                // Joins split pieces again where the split fell on an escaped segment delimiter,
                // so each list entry describes one real interchange.
                ArrayList<String> streams1 = edifactProcessingHelper.checkForEscapedSegmentDelimiter(inputEdiMessage, ediArr,
                                                                                                     EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER,
                                                                                                     EDISignatureUtilityConstants.SECURITY_ESCAPE_DELIMITER,
                                                                                                     splitStr);

                parseEDIInterchanges(delim, inputEdiMessage, unaString, streams1, enveloperRule, edifactProcessingHelper);

                // Closing the writer also closes outputMessages[0], so nothing else can be written
                // to that stream after sign mode.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputMessages[0], StandardCharsets.UTF_8));
                writer.write(outputMessage.toString());
                writer.flush();
                writer.close();
            }

            else
            {
                // normal mode
                processNormalMode(inputMessages, propertyMessages, outputMessages, propertyOutputMessages);
            }
        }
        catch (IOException exception)
        {
            TRACER.error("Error in writing output", exception);
            throw new VelnonexException("EDISignatureAdditionFailed", exception);
        }
        catch (Exception exception)
        {
            // Any failure other than an IOException, including plugin exceptions raised by the
            // helpers, is rethrown under the generic InternalPluginError key.
            TRACER.error("Error while signing EDI message..", exception);
            throw new VelnonexException("InternalPluginError", exception, "EDI Signature Utility");
        }
    }

    private void parseEDIInterchanges(Delimiters delim, String inputEdiMessage, String unaString, ArrayList<String> streams1, Rule enveloperRule, EDIFactProcessingHelper edifactProcessingHelper) throws Exception
    {
        // Processes the interchanges in list order; output from each is appended to outputMessage,
        // so output order follows input order.
        int numberOfInterChanges = 0;
        while (numberOfInterChanges < streams1.size())
        {
            parseSingleInterchange(delim, inputEdiMessage, unaString, streams1, numberOfInterChanges,
                                   enveloperRule, edifactProcessingHelper);
            numberOfInterChanges++;

        }
    }

    private void parseSingleInterchange(Delimiters delim, String inputEdiMessage, String unaString,
                                        ArrayList<String> streams1, int numberOfInterChanges,
                                        Rule enveloperRule, EDIFactProcessingHelper edifactProcessingHelper)
            throws Exception
    {
        // Rebuilds one full interchange from the pieces, using the UNA string found earlier, and
        // keeps it in a field for the sender, receiver and segment-cutting code.
        singleInterchange =
                edifactProcessingHelper.getSingleInterchange(inputEdiMessage, EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER, unaString, streams1,
                                                             numberOfInterChanges);
        // getBytes uses the platform default charset while the stream is read back as UTF-8, so
        // the two agree only for ASCII or a UTF-8 platform.
        InputStream is = new ByteArrayInputStream(singleInterchange.getBytes());


        int lastMsgPosition = 0;
        boolean hasInterchangeHeader = false;
        int position = 0;
        int msgPosition = 0;
        int msgCount = 0;
        EDIFactSignatureEnveloper enveloper = null;
        Tokenizer tokenizer = null;
        EDIParser parser = null;
        EDIModel model = getModel(propertyHandler);
        edidata = IBISFileHandler.readStreamAsString(is, "UTF-8");
        // Only the first 512 characters go to the tokenizer below, which is enough for it to find
        // the interchange header; the enveloper is given the full edidata.
        extractFragments();

        // The same tokenizer instance goes to both parsers and to the enveloper, and the header,
        // group and trailer reads below reset its data with setEDIData.
        tokenizer = new EDIFactTokenizer(fragment, delim);
        tokenizer.setPropertyHandler(propertyHandler);
        parser = new EDIParser(delim, tokenizer);
        parser.setRule(enveloperRule);
        parser.setPropertyHandler(propertyHandler);
        enveloper = new EDIFactSignatureEnveloper(tokenizer, parser, edidata);
        // A second parser over the same tokenizer, this one without the enveloper rule, used only
        // to read single header and group segments.
        parser = new EDIParser(delim, tokenizer);
        parser.setPropertyHandler(propertyHandler);
        // Returns the offset of the interchange header, or -1 when there is none, in which case no
        // header or trailer is copied to the output.
        position = enveloper.getInterchangeHeaderPosition(position);

        if (position > -1)
        {
            // Resumes scanning just after the header: the end offset the enveloper's tokenizer
            // reports plus the length of the segment terminator.
            lastMsgPosition =
                    enveloper.getParser().getTokenizer().getDebug().getEndOffset() + delim.getDelimeter(0).length();
            hasInterchangeHeader = true;
            // Points the tokenizer at the header so getNextSegment returns exactly that segment,
            // which is copied unchanged with its terminator appended.
            parser.getTokenizer().setEDIData(singleInterchange.substring(position));
            String interchangeHeader = parser.getTokenizer().getNextSegment();
            outputMessage.append(interchangeHeader + EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER);

        }
        else
        {
            TRACER.debug("handle(): Interchange Header not found");
        }

        // Chooses between an interchange with functional groups and one whose messages sit
        // directly under the interchange header.
        if (enveloper.getNextGroupPosition(position) > -1)
        {
            while ((position = enveloper.getNextGroupPosition(position)) > -1)
            {
                parser.getTokenizer().setEDIData(singleInterchange.substring(position));
                String groupHeader = parser.getTokenizer().getNextSegment();
                outputMessage.append(groupHeader + EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER);
                // Starting three characters past the group tag makes the message search begin
                // after the group header's own start.
                msgPosition = position + 3;

                // Finds each message inside the current group; -1 ends the loop.
                while ((msgPosition = enveloper.getNextMessagePosition(position, msgPosition)) > -1)
                {
                    TRACER.debug("msgPos: " + msgPosition + "   lastMsgPos: " + lastMsgPosition);
                    checkForInvalidData(lastMsgPosition, msgPosition);
                    processEDIFACTMessage(msgPosition, enveloper, parser);
                    // processEDIFACTMessage sets the tokenizer's end offset to message start plus
                    // message length, so this becomes the end of the message just signed.
                    lastMsgPosition = parser.getTokenizer().getDebug().getEndOffset();
                    // Moving three characters past the found message tag stops the next search
                    // from returning the same message again.
                    msgPosition += 3;
                    // msgCount is not reset between groups, so it is the running total for the
                    // whole interchange.
                    msgCount++;
                }

                checkForGroupWithNoMessages(position, msgCount, model);
                // The group trailer is located from the group header, and the text from there on
                // is copied as is.
                position = enveloper.getNextGroupTrailerPosition(position);
                lastMsgPosition = fetchGroupTrailer(delim, position, enveloper);
            }
        }
        else
        {
            // With no groups, messages are searched from the start of the interchange.
            msgPosition = 0;
            while ((msgPosition = enveloper.getNextMessagePosition(0, msgPosition)) > -1)
            {
                TRACER.debug("msgPos: " + msgPosition + "   lastMsgPos: " + lastMsgPosition);
                checkForInvalidData(lastMsgPosition, msgPosition);
                processEDIFACTMessage(msgPosition, enveloper, parser);
                lastMsgPosition = parser.getTokenizer().getDebug().getEndOffset();
                msgPosition += 3;
                msgCount++;
            }
            // Fails or only warns when the interchange has no messages, depending on the model's
            // continue-on-error flag.
            checkForMessages(msgCount, model);
        }
        // position is the last group trailer position, or the header position when there were no
        // groups; the trailer check starts from it.
        checkForInterchangeTrailer(delim, lastMsgPosition, hasInterchangeHeader, position, enveloper);
        // Releases the interchange text so the next interchange starts clean; singleInterchange is
        // left until the next one overwrites it.
        edidata = null;
        fragment = null;
    }

    /**
     * Copies the group trailer and any text after it, up to the next group header or, when no
     * group follows, up to the interchange trailer. Returns the offset just past the trailer, to
     * be used as the next lastMsgPosition. A trailer position of zero or less raises the
     * missing-trailer error.
     */
    private int fetchGroupTrailer(Delimiters delim, int position, EDIFactSignatureEnveloper enveloper) throws VelnonexException
    {
        if (position > 0)
        {
            int trailerPosition = enveloper.getNextGroupPosition(position);
            if (trailerPosition == -1)
            {
                trailerPosition = enveloper.getInterchangeTrailerPosition(position);
            }
            // Appends the characters from position up to but not including trailerPosition.
            outputMessage.append(singleInterchange, position, trailerPosition);
            // The end offset comes from the enveloper's tokenizer after the searches above, plus
            // one segment terminator.
            return enveloper.getParser().getTokenizer().getDebug().getEndOffset() + delim.getDelimeter(0).length();
        }
        else
        {
            throw new VelnonexException("EDIFACTMessageNotWellFormatedMissingGroupTrailer");
        }
    }

    private void checkForInterchangeTrailer(Delimiters delim, int lastMsgPosition, boolean hasInterchangeHeader, int position, EDIFactSignatureEnveloper enveloper) throws VelnonexException
    {
        // getContext builds a new EDIContext on each call, so this flag is read from a fresh
        // context, not from anything set during parsing.
        if (getContext().isBreakOnXPathConditionFound() == false)
        {
            if (hasInterchangeHeader == true)
            {
                // When an object header is present, scanning resumes after its matching object
                // trailer, which getTrailerPosition requires to exist.
                int objectHeaderPosition = enveloper.getObjectHeaderPosition(position);
                if (objectHeaderPosition > -1)
                {
                    position = getTrailerPosition(enveloper);
                    lastMsgPosition =
                            enveloper.getParser().getTokenizer().getDebug().getEndOffset() + delim.getDelimeter(0).length();
                }
                // Locates the interchange trailer from the last known position;
                // checkForInvalidEndData copies it and everything after it.
                position = enveloper.getInterchangeTrailerPosition(position);
                TRACER.debug("last message position: " + lastMsgPosition + "  buffer lenght: " + enveloper.getDataBuffer().length());
                checkForInvalidEndData(lastMsgPosition, position, enveloper);
            }
        }

    }

    /**
     * Called after each group's message loop. Because msgCount is the running total, it is zero
     * only when no message has been seen in the interchange so far. Zero either throws or logs
     * warnings, depending on isContinueParsingOnError of the model; otherwise the count is logged
     * at debug level.
     */
    private void checkForGroupWithNoMessages(int position, int msgCount, EDIModel model) throws VelnonexException
    {
        if (msgCount == 0)
        {
            if (model.isContinueParsingOnError() == false)
            {
                throw new VelnonexException("EDIFACTMessageGroupFoundNoMessage");
            }
            else
            {
                TRACER.warn("handle(): skipping EDIFACT func. group parsing !!!");
                TRACER.warn("handle(): group possition in message - " + position);
                TRACER.warn("handle(): error occured EDIFACT message functional group found but it does not contains any message");
            }
        }
        else if (TRACER.isDebugEnabled())
        {
            TRACER.debug("handle(): EDIFACT first functional gr. msg count: " + msgCount);
        }
    }

    /**
     * Only acts when the data buffer runs past the last processed offset. The interchange trailer
     * and anything after it are then copied to the output, and any text between the last message
     * and the trailer is logged as an error without stopping the run.
     */
    private void checkForInvalidEndData(int lastMsgPosition, int position, EDIFactSignatureEnveloper enveloper)
    {
        if (enveloper.getDataBuffer().length() > lastMsgPosition)
        {
            String restData = enveloper.getDataBuffer().substring(position);
            outputMessage.append(restData);
            if (position > -1)
            {
                // Example: lastMsgPosition 200 and a trailer at 205 log the five characters at 200
                // to 204.
                if (lastMsgPosition < position)
                {
                    restData = enveloper.getDataBuffer().substring(lastMsgPosition, position);
                    TRACER.error("unexpected data between message and trailer: |" + restData + "|");
                }
            }
            else
            {
                TRACER.error("unexpected data between message and trailer: |" + restData + "|");
            }
        }
    }

    /**
     * The search starts at offset 0 of the enveloper's data. The result is the tokenizer's end
     * offset after the trailer is found, not the trailer's start.
     */
    private int getTrailerPosition(EDIFactSignatureEnveloper enveloper) throws VelnonexException
    {
        int position = enveloper.getObjectTrailerPosition(0);

        if (position > -1)
        {
            position = enveloper.getParser().getTokenizer().getDebug().getEndOffset();
            return position;
        }
        else
        {
            throw new VelnonexException("EDIFACT Object trailer segment UNP expected, but not found!");
        }
    }
    /**
     * Same rule as checkForGroupWithNoMessages, for an interchange without groups: zero messages
     * throws unless the model allows parsing to continue on error.
     */
    private void checkForMessages(int msgCount, EDIModel model) throws VelnonexException
    {
        if (msgCount == 0)
        {
            if (model.isContinueParsingOnError() == false)
            {
                throw new VelnonexException("NoEDIFACTMessagesFoundInEDIFACTInterchange");
            }
            else
            {
                TRACER.warn("handle(): finished EDIFACT interchange parsing !!!");
                TRACER.warn("handle(): error occured: no EDIFACT messages found in this EDIFACT interchange");
            }
        }
        else if (TRACER.isDebugEnabled())
        {
            TRACER.debug("handle(): EDIFACT msg count: " + msgCount);
        }
    }
    /**
     * Only logs stray text and never fails. Example: lastMsgPosition 40 and msgPosition 45 log
     * edidata characters 40 to 44; equal offsets log nothing.
     */
    private void checkForInvalidData(int lastMsgPosition, int msgPosition)
    {
        if (msgPosition > lastMsgPosition)
        {
            String invalidData = edidata.substring(lastMsgPosition, msgPosition);
            TRACER.error("unexpected data between messages: |" + invalidData + "|");
        }
    }

    /**
     * A 1000-character interchange gives a fragment of characters 0 to 511; one of 300 characters
     * is used whole.
     */
    private void extractFragments()
    {
        if (edidata.length() > 512)
        {
            fragment = edidata.substring(0, 512);
        }
        else
        {
            fragment = edidata;
        }
    }


    private Delimiters getDelimiters() throws VelnonexException
    {
        Delimiters delim = new Delimiters();
        // Delimiters from UNA are applied only when the message starts with those three letters;
        // otherwise the default Delimiters object is returned unchanged.
        if (StringUtils.isNotEmpty(ediMessage.toString()) && (ediMessage.substring(0, 3).equals("UNA")))
        {
            extractDelimiters(ediMessage, delim);
            setDelimitersFromUNA(delim);
        }
        return delim;
    }

    /**
     * If property edi.sign == false, then process normal mode
     *
     * @param inputMessages
     * @param propertyMessages
     * @param outputMessages
     * @param propertyOutputMessages
     * @throws VelnonexException
     */
    private void processNormalMode(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
                                   OutputStream[] propertyOutputMessages) throws Exception
    {
        EDISignatureValidator ediSignatureValidator = new EDISignatureValidator();
        
        // The validator gets the raw message and the property handler; the result is a plain
        // boolean.
        boolean isSignValid = ediSignatureValidator.validateSignature(ediMessage, propertyHandler);
        
        TRACER.debug("Is signature valid: " + isSignValid);
        // Output properties start from propertyMessages[1] and are saved to
        // propertyOutputMessages[1], so both slots must exist in verify mode even though they are
        // not validated.
        IBISPluginPropertyHandler outputPropertyHandler = new IBISPluginPropertyHandler(propertyMessages[1]);
        outputPropertyHandler.setProperty("signature.valid", isSignValid);
        
        // An acknowledgement is built only when it is requested and the signature checked out as
        // valid.
        boolean generateAutoAcknowledgement = propertyHandler
                .getBoolProperty("edi.generate.acknowledgement");
        
        if (generateAutoAcknowledgement && isSignValid)
        {
            // The cut runs from the terminator before USC to the terminator before BGM, so the
            // segment text starts with that terminator character.
            String uscSegment = ediMessage.substring(
                    ediMessage.indexOf(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER + "USC"),
                    ediMessage.indexOf(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER + "BGM"));
            // Example: "'USC+1234+X:alias..." gives "1234", the random certificate reference that
            // getSecurityCertificateSegment writes on the signing side.
            String certificateReference = getCertificateReference(uscSegment);
            
            // Cut from the terminator before USH to the terminator before the first USA, so it
            // holds only the USH segment.
            String ushSegment = ediMessage.substring(
                    ediMessage.indexOf(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER + "USH"),
                    ediMessage.indexOf(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER + "USA"));
            
            String controlReference = getControlReference(ushSegment);
            
            // The whole signed message is passed as bytes in the platform default charset.
            byte[] signedMessageBytes = ediMessage.toString().getBytes();
            
            String autAckMessage = new EDIAutAcknowledgement().generateAutAckMessage(signedMessageBytes,
                    certificateReference, controlReference, false);
                  
            outputPropertyHandler.setProperty("edifact.aut.acknowledgement", autAckMessage);
        }

        // Saved before the original message is extracted, so the signature.valid property is
        // written even if extraction then throws.
        outputPropertyHandler.save(propertyOutputMessages[1]);

        // Throws when the USH or UST block is missing; the caller's catch then reports
        // InternalPluginError.
        String originalMessage = extractOriginalEDIMessage();
        ediSignatureValidator.writeToOutputStream(outputMessages[0], originalMessage, isSignValid);
    }

    /**
     * Get the control reference (third element) of the USH segment
     * 
     * @param ushSegment
     * @return control reference, or an empty string if not found
     */
    private String getControlReference(String ushSegment)
    {
        // Returns the text between the second and third element delimiters. Example:
        // "'USH+X+1234+2+..." gives "1234", the security reference. Null or empty input, or fewer
        // than three delimiters, gives an empty string.
        String controlReference = "";

        if (StringUtil.isSet(ushSegment))
        {
            int ushSegmentFirstElemDelimiter = ushSegment.indexOf(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
            int ushSegmentSecondElemDelimiter = ushSegment.indexOf(
                    EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER,
                    ushSegmentFirstElemDelimiter + 1);

            if (ushSegmentFirstElemDelimiter >= 0 && ushSegmentSecondElemDelimiter >= 0)
            {
                int ushSegmentThirdElemDelimiter = ushSegment.indexOf(
                        EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER, ushSegmentSecondElemDelimiter + 1);
                
                if (ushSegmentThirdElemDelimiter >= 0)
                {
                    controlReference = ushSegment.substring(ushSegmentSecondElemDelimiter + 1,
                            ushSegmentThirdElemDelimiter);
                }
            }
        }

        return controlReference;
    }

    /**
     * Get the certificate reference (first element) of the USC segment
     * 
     * @param uscSegment
     * @return certificate reference, or an empty string if not found
     */
    private String getCertificateReference(String uscSegment)
    {
        String certificateReference = "";

        if (StringUtil.isSet(uscSegment))
        {
            // Returns the text between the first and second element delimiters; null or empty
            // input, or fewer than two delimiters, gives an empty string.
            int uscSegmentFirstElemDelimiter = uscSegment.indexOf(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
            
            int uscSegmentSecondElemDelimiter = uscSegment.indexOf(
                    EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER, uscSegmentFirstElemDelimiter + 1);
           
            if (uscSegmentFirstElemDelimiter >= 0 && uscSegmentSecondElemDelimiter >= 0)
                certificateReference = uscSegment.substring(uscSegmentFirstElemDelimiter + 1,
                        uscSegmentSecondElemDelimiter);
        }

        return certificateReference;
    }
    
    /**
     * Signs the single EDI message using the details in the KeyStore
     *
     * @throws VelnonexException
     *
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     * @throws InvalidKeyException
     */
    private void processSignMode() throws VelnonexException, NoSuchAlgorithmException, SignatureException, InvalidKeyException
    {
        // Works on a copy of the current message, so fragment itself stays unsigned for the parser
        // bookkeeping in processEDIFACTMessage.
        StringBuilder singleMessage = new StringBuilder();
        singleMessage.append(fragment);
        // Inserts the security header and UST into singleMessage and returns the USH-to-UST text;
        // only that text is hashed, not the UNH, BGM-to-end or UNT parts.
        StringBuilder extractedMsg = new StringBuilder(extractTextToSign(singleMessage));
        TRACER.debug("Message to calculate hash value: " + extractedMsg);

        SecureRandom random = new SecureRandom();
        // nextInt(10000) yields a value from 0 to 9999.
        securityReferenceNumber = random.nextInt(10000);
        signEDIMessage(extractedMsg.toString().getBytes(), singleMessage);
    }

    /**
     * Validate the input and output messages
     *
     * @param inputMessages
     * @param propertyMessages
     * @param outputMessages
     * @throws VelnonexException
     */
    private void validateInputOutputMessages(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages)
            throws VelnonexException
    {
        // Checks run in order and the first failure wins, so a missing input is reported even when
        // the other arrays are missing too. More than one input stream is refused.
        if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null)
        {
            throw new VelnonexException("MissingInputMessage");
        }
        else if (propertyMessages == null || propertyMessages.length == 0 || propertyMessages[0] == null)
        {
            throw new VelnonexException("MissingPropertyMessage");
        }
        else if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null)
        {
            throw new VelnonexException("MissingOutputMessage");
        }
        else if (inputMessages.length != 1)
        {
            throw new VelnonexException("OnlyOneInputMessageSupported");
        }
    }

    /**
     * Removes all edi-security related segments and returns only the original edi message
     *
     * @return {@link String} Original message
     */
    private String extractOriginalEDIMessage() throws VelnonexException
    {
        // Each block is cut from the first letter of its first tag up to just before the next tag,
        // so the terminator in front of USH stays and the message remains well formed.
        // StringUtils.remove deletes every identical copy of the block, and indexOf finds only the
        // first USH and UST.
        String resultString = ediMessage.toString();
        int indexOfUSH = resultString.indexOf(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER + "USH");
        int indexOfBGM = resultString.indexOf(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER + "BGM");
        if (indexOfUSH >= 0 && indexOfBGM >= 0)
        {
            indexOfUSH++;
            indexOfBGM++;
            String securityHeader = resultString.substring(indexOfUSH, indexOfBGM);
            resultString = StringUtils.remove(resultString, securityHeader);

            // Searched again in the shortened string; the UST-to-UNT block also holds the USR
            // signature segment, because signing puts USR between UST and UNT.
            int indexOfUST = resultString.indexOf(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER + "UST");
            int indexOfUNT = resultString.indexOf(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER + "UNT");

            if (indexOfUST >= 0 && indexOfUNT >= 0)
            {
                indexOfUST++;
                indexOfUNT++;
                String securityTrailor = resultString.substring(indexOfUST, indexOfUNT);
                resultString = StringUtils.remove(resultString, securityTrailor);
            }

            else
            {
                TRACER.error("Security trailor not found");
                throw new VelnonexException("EDIDelimiterNotSupported");
            }
        }

        else
        {
            TRACER.error("Security header not found");
            throw new VelnonexException("EDIDelimiterNotSupported");
        }

        return resultString;
    }

    /**
     * Sets all delimiters to extracted delimiters from the UNA segment
     *
     * @param delim
     *            {@link Delimiters}
     * @throws VelnonexException
     */
    private static void setDelimitersFromUNA(Delimiters delim) throws VelnonexException
    {

        // Overwrites static shared constants, so every later segment build, split and search in
        // the JVM uses these delimiters until the next UNA message. Slot 6 is never set by
        // extractDelimiters, so the repetition delimiter comes from the Delimiters default.
        EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER = delim.getDelimeter(0);
        EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER = delim.getDelimeter(1);
        EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER = delim.getDelimeter(2);
        EDISignatureUtilityConstants.SECURITY_ESCAPE_DELIMITER = delim.getDelimeter(3);
        EDISignatureUtilityConstants.SECURITY_DECIMAL_DELIMETER = delim.getDelimeter(4);
        EDISignatureUtilityConstants.SECURITY_DECIMAL_DELIMETER_OUT = delim.getDelimeter(7);
        EDISignatureUtilityConstants.DEFAULT_REPETITION_DELIMETER = delim.getDelimeter(6);

    }
    /**
     * Signs the EDI message using Private Key, The signed message is drawn in USR segment of {@link StringBuilder}
     *
     * @param extractedMsgBytes
     *            since we need to calculate hash value for a particular portion of the edi message and not the whole message
     * @param originalMessage
     *            {@link StringBuilder}
     */
    private void signEDIMessage(byte[] extractedMsgBytes, StringBuilder originalMessage) throws NoSuchAlgorithmException,
                                                                                        VelnonexException, InvalidKeyException, SignatureException
    {

        // The hash algorithm named here must match the algorithm code written by
        // getSecuritySignatureAlgorithmSegment, or the header will describe a different hash from
        // the one used.
        Signature signatureRSA = Signature.getInstance("SHA1withRSA");
        signatureRSA.initSign(getPrivateKey());
        signatureRSA.update(extractedMsgBytes);
        byte[] signature = signatureRSA.sign();

        addSignatureToEDI(signature, originalMessage);
    }

    /**
     * Get Private keystore and corresponding keyalias for the keystore
     *
     * @return null if keystore is not set in property handler else Private Key
     */
    private PrivateKey getPrivateKey() throws VelnonexException
    {
        try
        {

            // No keystore data makes this return null, which is then passed straight to initSign.
            if (propertyHandler.getProperty("edi.keystore.data") == null)
            {
                return null;
            }
            // The property holds an encoded keystore that Encoder.decode turns into bytes; a null
            // result fails requireNonNull and ends in EDISignPrivateKeyNotFound.
            ByteArrayInputStream bais = new ByteArrayInputStream(
                    Objects.requireNonNull(Encoder.decode(propertyHandler.getProperty("edi.keystore.data").getBytes())));

            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

            String password = propertyHandler.getProperty("edi.keystore.alias.password");

            // The same password opens the keystore and unlocks the key entry, and a missing
            // password property fails here with a null dereference that the catch block rewraps.
            keystore.load(bais, password.toCharArray());

            String alias = propertyHandler.getProperty("edi.keystore.alias");

            // Looked up by edi.keystore.alias, while the USC segment writes the value of
            // edi.private.key.alias; the two properties are read independently.
            Key key = keystore.getKey(alias, password.toCharArray());

            if (key instanceof PrivateKey)
            {
                return (PrivateKey) key;
            }
            else
            {
                return null;
            }
        }
        catch (Exception exception)
        {
            TRACER.error("Exception while extracting private key.", exception);
            throw new VelnonexException("EDISignPrivateKeyNotFound", exception);
        }
    }

    /**
     * Inserts the security header before BGM and the security trailer before UNT, and returns the text from USH up to
     * UNT on which the hash value is calculated.
     *
     * @param message
     * @return text to sign
     * @throws VelnonexException
     */
    public String extractTextToSign(StringBuilder message) throws VelnonexException
    {
        // A terminator followed by USH counts as already signed, and signing is refused.
        if (message.toString().contains((EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER + "USH")))
        {
            TRACER.error("EDI Message is already signed.");
            throw new VelnonexException("EDIDelimiterNotSupported");
        }

        // The header goes in after the terminator before BGM, so it lands directly in front of the
        // BGM tag.
        int indexOfBGM = message.indexOf(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER + "BGM");
        if (indexOfBGM == -1)
        {
            TRACER.error("No valid segment delimiter found");
            throw new VelnonexException("EDIDelimiterNotSupported");

        }
        else
        {
            indexOfBGM++;
        }
        message.insert(indexOfBGM, getSecurityHeader());

        // Searched after the header insert, because the insert shifts every later offset.
        int indexOfUNT = message.indexOf(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER + "UNT");
        indexOfUNT++;
        message.insert(indexOfUNT, getSecurityTrailor());

        // Example: "UNH+1+X'BGM+9'UNT+3+1'" becomes
        // "UNH+1+X'USH...'USA...'USC...'USA...'BGM+9'UST+1'UNT+3+1'", and the returned text runs
        // from USH through "UST+1'", leaving out UNT.
        return message.substring(message.indexOf(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER + "USH") + 1,
                                 message.indexOf(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER + "UNT") + 1);
    }

    /**
     * Contructs security header of the given string buffer that starts from USH to USA and includes USC
     *
     * @return {@link String} Constructed String buffer
     */
    private String getSecurityHeader()
    {

        StringBuilder securityHeader = new StringBuilder();

        String segmentUSH = getSecurityHeaderSegment();
        String segmentUSA = getSecurityAlgorithmSegment();
        String segmentUSC = getSecurityCertificateSegment();
        String segmentSAUSA = getSecuritySignatureAlgorithmSegment();

        // The segment order USH, USA, USC, USA is fixed here, and each segment is followed by one
        // segment terminator.
        String[] segments = { segmentUSH, segmentUSA, segmentUSC, segmentSAUSA };

        for (int segmentCount = 0; segmentCount < segments.length; segmentCount++)
        {
            securityHeader.append(segments[segmentCount]);
            securityHeader.append(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER);
        }

        return securityHeader.toString();
    }

    /**
     * Generates random certificate reference and returns USC segment
     *
     * @return {@link String} USC segment
     */
    private String getSecurityCertificateSegment()
    {
        SecureRandom random = new SecureRandom();
        // The certificate reference is random from 0 to 9999 and is not linked to the key or the
        // certificate itself.
        int certRef = random.nextInt(10000);
        StringBuilder securityCertificateDetails = new StringBuilder("USC");
        securityCertificateDetails.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        securityCertificateDetails.append(certRef);
        securityCertificateDetails.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        // Qualifier codes are looked up by label in the constant maps, so a changed label returns
        // null, which is then appended as the text "null".
        securityCertificateDetails.append(EDISignatureUtilityConstants.listAllowed0577Codes().get("Certificate owner"));
        securityCertificateDetails.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityCertificateDetails.append(propertyHandler.getProperty("edi.private.key.alias"));
        securityCertificateDetails.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        // Six element delimiters in a row leave five empty data elements before the timestamp.
        securityCertificateDetails.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        securityCertificateDetails.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        securityCertificateDetails.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        securityCertificateDetails.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        securityCertificateDetails.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        Date date = new Date(Calendar.getInstance().getTimeInMillis());

        securityCertificateDetails
                .append(EDISignatureUtilityConstants.listAllowed0517Codes().get("Security Timestamp"));
        securityCertificateDetails.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        // Date and time come from one Date instance, formatted in the default time zone, so the
        // two parts always refer to the same instant.
        securityCertificateDetails.append(DateFormatUtils.format(date, "yyyyMMdd"));
        securityCertificateDetails.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityCertificateDetails.append(DateFormatUtils.format(date, "HHmmss"));
        return securityCertificateDetails.toString();
    }

    /**
     * Get the details of the edi interchange (sender, receiver etc..) and frames the USH segment
     * for the edi message and returns it.
     *
     * @return {@link String} USH segment
     */
    private String getSecurityHeaderSegment()
    {

        // Both values are cut from the UNB segment of singleInterchange, so they reflect the
        // interchange now being processed.
        String ediMessageSender = getSenderInformation();
        String ediMessageReceiver = getReceiverInformation();

        StringBuilder securityHeader = new StringBuilder("USH");
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        securityHeader.append(EDISignatureUtilityConstants.listAllowed0501Codes().get("Non-repudiation of origin"));
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        securityHeader.append(securityReferenceNumber);
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        // The literals "2" here and "1" further down are written as they are, without any lookup.
        securityHeader.append("2");
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        securityHeader.append(
                EDISignatureUtilityConstants.listAllowed0505Codes().get("Hexadecimal filter"));
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        securityHeader.append(EDISignatureUtilityConstants.listAllowed0507Codes().get("UTF-8"));
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        securityHeader.append(
                EDISignatureUtilityConstants.listAllowed0577Codes().get("Message sender"));
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        // The sender and receiver go into the last two components of one composite element, after
        // five empty components.
        securityHeader.append(ediMessageSender);
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityHeader.append(ediMessageReceiver);
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        securityHeader.append("1");
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        Date date = new Date(Calendar.getInstance().getTimeInMillis());

        securityHeader.append(
                EDISignatureUtilityConstants.listAllowed0517Codes().get("Security Timestamp"));
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityHeader.append(DateFormatUtils.format(date, "yyyyMMdd"));
        securityHeader.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityHeader.append(DateFormatUtils.format(date, "HHmmss"));

        return securityHeader.toString();
    }

    /**
     * Retrieves EDI Message interchange Sender from the interchange header (UNB segment)
     *
     * @return {@link String} Value of the sender (parts of UNB segment)
     */
    private String getSenderInformation()
    {
        // Takes everything before the first terminator followed by UNH and splits it on the
        // element delimiter, escaped so that characters such as + or ? split literally.
        String resultString = singleInterchange;
        int indexOfUNH = resultString.indexOf(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER + "UNH");
        resultString = resultString.substring(0, indexOfUNH);
        String[] elementList = resultString.split("\\" + EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);

        // A UNA prefix holds the element delimiter itself, which adds one extra piece. Example:
        // "UNA:+.? 'UNB+UNOC:3+S1+R1+..." gives S1 at index 3, while "UNB+UNOC:3+S1+R1" gives S1
        // at index 2.
        if (singleInterchange.startsWith("UNA"))
        {
            return elementList[3];
        }
        return elementList[2];
    }

    /**
     * Retrieves EDI Message interchange Receiver from the interchange header (UNB segment)
     *
     * @return {@link String} Value of the receiver (parts of UNB segment)
     */
    private String getReceiverInformation()
    {
        String resultString = singleInterchange;
        int indexOfUNH = resultString.indexOf(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER + "UNH");
        resultString = resultString.substring(0, indexOfUNH);
        // Same split as getSenderInformation; the receiver is one element after the sender, at
        // index 4 with UNA and 3 without.
        String[] elementList = resultString.split("\\" + EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        if (singleInterchange.startsWith("UNA"))
        {
            return elementList[4];
        }
        return elementList[3];
    }

    /**
     * Construct USA segment with security algorithm information and returns it
     *
     * @return {@link String} USA segment
     */
    private String getSecurityAlgorithmSegment()
    {
        // Describes the signing algorithm; its algorithm code must stay consistent with the
        // signature that signEDIMessage creates.
        StringBuilder securityAlg = new StringBuilder("USA");
        securityAlg.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        securityAlg.append(
                EDISignatureUtilityConstants.listAllowed0523Codes().get("Owner signing"));
        securityAlg.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityAlg.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityAlg.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityAlg.append(EDISignatureUtilityConstants.listAllowed0527Codes().get("RSA"));
        securityAlg.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityAlg.append(EDISignatureUtilityConstants.listAllowed0529Codes().get("UN/CEFACT"));

        return securityAlg.toString();
    }

    /**
     * Construct USA segment with hash information and returns it
     *
     * @return {@link String} USA segment
     */
    private String getSecuritySignatureAlgorithmSegment()
    {
        // The second USA segment describes the hash algorithm. getSecurityHeader places it after
        // USC, and processNormalMode cuts USH off at the first USA.
        StringBuilder securityAlg = new StringBuilder("USA");
        securityAlg.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        securityAlg.append(
                EDISignatureUtilityConstants.listAllowed0523Codes().get("Owner hashing"));
        securityAlg.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityAlg.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityAlg.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityAlg.append(EDISignatureUtilityConstants.listAllowed0527Codes().get("SHA1"));
        securityAlg.append(EDISignatureUtilityConstants.SECURITY_COMPOSITE_ELEMENT_DELIMITER);
        securityAlg.append(EDISignatureUtilityConstants.listAllowed0529Codes().get("UN/CEFACT"));

        return securityAlg.toString();
    }

    /**
     * Construct UST segment and returns it
     *
     * @return {@link String} UST segment
     */
    private String getSecurityTrailor()
    {
        // Unlike the header builders, this segment ends with its own terminator, so it can be
        // inserted as it is before UNT.
        StringBuilder securityTrailor = new StringBuilder("UST");
        securityTrailor.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
        securityTrailor.append("1");
        securityTrailor.append(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER);

        return securityTrailor.toString();
    }

    /**
     * Inserts the USR segment before UNT in the edi message and appends the signed message to the output.
     *
     * @param sign
     *            Signature of the edi message, added in USR segment
     * @param originalMessage
     *            {@link StringBuilder}
     */
    private void addSignatureToEDI(byte[] sign, StringBuilder originalMessage)
    {
        // The +1 skips the terminator, so USR goes directly before the UNT tag, after the UST
        // inserted earlier.
        int indexOfUNT = originalMessage.indexOf(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER + "UNT") + 1;
        String segmentUSR = "USR" + EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER;
        // The signature is written as lowercase hex in one element; a 256-byte signature gives 512
        // characters.
        segmentUSR = segmentUSR + getHexFormat(sign) + EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER;
        originalMessage.insert(indexOfUNT, segmentUSR);
        // The whole signed message is appended after any header and group segments already copied
        // for this interchange.
        outputMessage.append(originalMessage);
    }

    /**
     * Converts the bytes to a lower case hex string
     *
     * @param hashInBytes
     * @return hex string
     */
    private String getHexFormat(byte[] hashInBytes)
    {
        StringBuilder hexString = new StringBuilder();
        for (byte byteValue : hashInBytes)
        {
            // The %02x format turns each byte into two hex digits; negative bytes come out as
            // their unsigned value, so -1 gives "ff".
            hexString.append(String.format("%02x", byteValue));
        }
        return hexString.toString();
    }

    /**
     * Extracts all delimiters from UNA segment of EDI interchange and set all delimiters to the {@link Delimiters} object
     *
     * @param frag
     *            {@link StringBuilder}
     * @param delim
     *            {@link Delimiters}
     * @return Only {@link Delimiters} but all delimiters from UNA segment
     */
    private Delimiters extractDelimiters(StringBuilder frag, Delimiters delim)
    {

        // Expects the fixed UNA layout of "UNA" plus six characters. Example: "UNA:+.? '" gives
        // ':' composite, '+' element, '.' decimal, '?' escape and the apostrophe as segment
        // terminator. The character at offset 7 is never read.
        delim.setDelimeter(2, frag.substring(3, 4)); // comp data element
                                                     // delimiter
        delim.setDelimeter(1, frag.substring(4, 5)); // data element
                                                     // delimiter
        delim.setDelimeter(0, frag.substring(8, 9)); // segment delimiter
        delim.setDelimeter(4, frag.substring(5, 6)); // decimal point indicator
        // Slot 7, the output decimal mark, is taken from the same UNA character as the input
        // decimal mark.
        delim.setDelimeter(7, frag.substring(5, 6)); // out decimal point indicator
        delim.setDelimeter(3, frag.substring(6, 7)); // escape character

        return delim;
    }

    /**
     * Process each single EDI message in the EDI interchange to be signed
     *
     * @param msgPosition
     * @param enveloper
     * @param parser
     * @throws VelnonexException
     */
    private void processEDIFACTMessage(int msgPosition, EDIFactSignatureEnveloper enveloper, EDIParser parser) throws VelnonexException
    {
        // Taken from a fresh context; it is only used to add a rule file name to the error when
        // processing fails.
        Rule currentRule = getContext().getRule();
        try
        {
            if (TRACER.isDebugEnabled())
            {
                TRACER.debug("processEDIFACTMessage() new message found - position: " + msgPosition);
            }

            // The message text at msgPosition; the length of this unsigned text sets the end
            // offset below, not the length of the signed copy.
            fragment = enveloper.getMessage(msgPosition);
            // Signs a copy of fragment and appends it to outputMessage; any failure is caught
            // below and reported as CannotProcessEDIFACTMessage.
            processSignMode();
            if (TRACER.isDebugEnabled())
            {
                TRACER.debug("processEDIFACTMessage() message data: " + fragment);
            }

            // Loads the unsigned message into the parser so the tokenizer's debug offsets can be
            // set for the caller.
            parser.setData(fragment);

            if (parser.getTokenizer().getDebug().isEDIMessageSet() == false)
            {
                parser.getTokenizer().getDebug().setEDIMessage(edidata);
            }
            // The caller reads getEndOffset straight after this call, so the end offset must stay
            // msgPosition plus message length. Example: start 120 and length 80 give 200 as the
            // next lastMsgPosition.
            parser.getTokenizer().getDebug().setOffset(msgPosition);
            parser.getTokenizer().getDebug().setEndOffset(msgPosition + fragment.length());

            // Acts on a new EDIModel from getModel, not the model held by parseSingleInterchange.
            getModel(propertyHandler).removeAppendErrorMessageData();
        }
        catch (Exception e)
        {
            TRACER.error("processEDIFACTMessage()", e);
            getModel(propertyHandler).removeAppendErrorMessageData();
            // The rule file name is added only when the fresh context has a rule; otherwise the
            // bare error key is used.
            if (currentRule != null)
            {
                throw new VelnonexException("CannotProcessEDIFACTMessage", e, currentRule.getFileName());
            }
            throw new VelnonexException("CannotProcessEDIFACTMessage", e);
        }

        // Cleared so leftover message text is not used for the next message.
        fragment = null;
    }

    /**
     * Create new EDIContext for parsing the EDI Interchnage
     *
     * @return EDIContext Context for EDI parsing
     */
    private EDIContext getContext()
    {
        // Each call returns a new context, so no flag or rule set on one instance is seen by
        // another call.
        return new EDIContext();
    }

    /*
     * Creates new EDI model for parsing the EDI interchange
     */
    public EDIModel getModel(IBISPropertyHandler handler)
    {
        // Each call builds a new model from the handler, so settings are re-read every time and no
        // state passes between calls.
        EDIModel fEDIModel = null;
        fEDIModel = new EDIModel(handler);
        return fEDIModel;
    }
}
