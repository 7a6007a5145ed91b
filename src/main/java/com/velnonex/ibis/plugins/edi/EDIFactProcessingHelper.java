/*
 * Turns an EDIFACT message stream into XML, one interchange at a time. processEDIFACTMessages
 * reads the whole input as text and strips format delimiters with formatData. It then works out
 * the segment and escape delimiters from the model, a UNA header or defaults, splits the text
 * wherever a segment delimiter is followed by UNB, and rejoins pieces that were cut at an escaped
 * delimiter. Each piece is rebuilt into a full interchange by getSingleInterchange and run through
 * its own EDIXMLHandler, fed with rule, enveloper and schema messages buffered from
 * propertyMessage. The XML in each handler's first output buffer is attached under an Interchanges
 * element, and writeOutputToStream writes either that wrapper or, when there is only one
 * interchange, that interchange's XML alone.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class EDIFactProcessingHelper {

    /**
     * Tag of the interchange header segment: the input is split wherever a segment delimiter is
     * followed by this tag, and the tag is put back in front of each piece.
     */
    public static final String EDIFACT_INTERCHANGE_IDENTIFIER = "UNB";
    /**
     * Tag of the service string advice header: when the input starts with it, delimiters are read
     * from fixed positions in it and it is copied in front of each interchange.
     */
    private static final String EDIFACT_DELIMITER_IDENTIFIER = "UNA";
    /**
     * Escape (release) string used when neither the model nor a UNA header gives one.
     */
    private static final String EDIFACT_DEFAULT_ESCAPE_DELIMITER = "?";

    /**
     * Charset used both to decode the input and to write the final XML.
     */
    private String defaultCharacterEncoding = "";
    /**
     * Built from the property handler given to the constructor; supplies configured delimiters and
     * the properties passed to every handler.
     */
    private EDIModel ediModel = null;

    public EDIFactProcessingHelper(String defaultEncoding, IBISPropertyHandler pHandler) {
        this.defaultCharacterEncoding = defaultEncoding;
        this.ediModel = new EDIModel(pHandler);
    }

    /**
     * Reports whether the text compiles as a Java regular expression, so the segment delimiter can
     * be used in split unchanged: "'" compiles and is kept as it is, while "+" throws
     * PatternSyntaxException and is then prefixed with a backslash.
     */
    public boolean isRegex(String str){
        try{
            Pattern.compile(str);
            return true;
        }
        catch(PatternSyntaxException e){
            return false;
        }
    }

    public EDIXMLHandler processEDIFACTMessages(InputStream input, InputStream[] propertyMessage, OutputStream out,
            IBISPluginPropertyHandler outputPropertyHandler, IBISPropertyHandler pHandler) throws Exception{


        Document document = DocumentHelper.createDocument();
        Element element = document.addElement("Interchanges");

        StringWriter strWriter = new StringWriter();
        // The whole input is held in memory as one string.
        IOUtils.copy(input, strWriter, defaultCharacterEncoding);

        String inputEdiMessage = strWriter.toString();
        //FORMAT DATA
        inputEdiMessage = formatData(inputEdiMessage, pHandler);


        String dataDelimiterSegment = getSegmentDelimiter(inputEdiMessage);
        String dataDelimiterEscape = getEscapeDelimiter(inputEdiMessage);

        String regexDataDelimiterSegment = dataDelimiterSegment;

        boolean checkSegmentForRegex = isRegex(dataDelimiterSegment);

        if(!checkSegmentForRegex){
            regexDataDelimiterSegment = "\\" + dataDelimiterSegment;
        }

        // Example with "'" as delimiter: "UNB+a'UNZ'UNB+b'UNZ'" splits into "UNB+a'UNZ" and
        // "+b'UNZ'". The first piece keeps its UNB because only delimiter plus UNB is matched;
        // with a UNA header the first piece is that header minus its terminator.
        String splitStr = regexDataDelimiterSegment + EDIFACT_INTERCHANGE_IDENTIFIER;
        String []ediArr = inputEdiMessage.split(splitStr);

        // Null unless the first piece is a UNA header.
        String unaString = getUNAString(ediArr[0], dataDelimiterSegment);


        //need to consider escape delimiter
        ArrayList<String> segments = checkForEscapedSegmentDelimiter(inputEdiMessage, ediArr, dataDelimiterSegment, dataDelimiterEscape, splitStr);

        ByteArrayOutputStream ruleByteArrayOutputStream = null;
        ByteArrayOutputStream xmlValidationByteArrayOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        // The enveloper message at index 3 is buffered once, so every interchange can get a fresh
        // stream over the same bytes.
        if (propertyMessage[3] != null) {
            byteArrayOutputStream = EDIXMLHandler.storePropertyMessage(propertyMessage[3]);
        }

        // Values of the rule map are indices into propertyMessage; see prepareStream.
        IBISProperty ruleProp = pHandler.get("data.rule.map");
        Map<String, String> rules = null;
        Map<String, InputStream> ruleStream = new HashMap<String, InputStream>();

        if(null != ruleProp){
            rules = ((MapProperty)ruleProp).toMap();
        }

        IBISProperty schemaProp = pHandler.get("data.schema.map");
        Map<String, String> schemas = null;
        Map<String, InputStream> schemaStream = new HashMap<String, InputStream>();

        if(null != schemaProp){
            schemas = ((MapProperty)schemaProp).toMap();
        }

        // With no rule map or a single entry, the rule message at index 2 and the schema at index
        // 4 are buffered as single streams; otherwise each mapped rule is buffered by key, and
        // each mapped schema too if a schema map exists.
        if(rules == null || rules.size() == 1){

            if (propertyMessage[2] != null) {
                ruleByteArrayOutputStream = EDIXMLHandler.storePropertyMessage(propertyMessage[2]);
            }
            if (propertyMessage[4] != null) {
                xmlValidationByteArrayOutputStream = EDIXMLHandler.storePropertyMessage(propertyMessage[4]);
            }

        }else{
            prepareStream(propertyMessage, rules, ruleStream);

            if(schemas != null){
                prepareStream(propertyMessage, schemas, schemaStream);
            }
        }

        ArrayList<OutputStream> streams = new ArrayList<OutputStream>();
        EDIXMLHandler handler = null;
        for (int i = 0; i < segments.size(); i++) {
          String singleInterchange = getSingleInterchange(inputEdiMessage,
                  dataDelimiterSegment, unaString, segments, i);

          InputStream is = new ByteArrayInputStream(singleInterchange.getBytes());
                // The first output is a fresh buffer for this interchange, kept in streams and
                // read back as XML afterwards.
                OutputStream[] outTmpArr = {new ByteArrayOutputStream(), out};
            handler = EDIXMLHandler.getEDIXMLHandler(is, outTmpArr);
            // Schema streams are shared by all handlers, so they are rewound before each
            // interchange so they can be read from the start again.
            for (InputStream ss : schemaStream.values()) {
                ss.reset();
            }
            EDIXMLHandler.setRulesAndProperties(this.ediModel.getProperties(), outputPropertyHandler,
                    handler, ruleByteArrayOutputStream, ruleStream);
            streams.add(outTmpArr[0]);

            setHandlerProperties(propertyMessage, byteArrayOutputStream,
                    xmlValidationByteArrayOutputStream, rules, schemas,
                    schemaStream, handler);
            handler.handle();
            is.close();
            // Copies this interchange's XML from its buffer into the Interchanges element.
            checkForXmlValidationErrors(propertyMessage[4], element, outTmpArr[0]);
        }

        writeOutputToStream(out, document, streams);

        if (byteArrayOutputStream != null) {
            byteArrayOutputStream.close();
        }
        strWriter.close();
        // Returns the handler of the last interchange processed.
        return handler;
    }

    /**
     * Set handler properties to process interchange.
     * @param propertyMessage
     * @param baos
     * @param xmlValidationBaos
     * @param rules
     * @param schemas
     * @param schemaStream
     * @param handler
     */
    private void setHandlerProperties(InputStream[] propertyMessage,
            ByteArrayOutputStream baos, ByteArrayOutputStream xmlValidationBaos,
            Map<String, String> rules, Map<String, String> schemas,
            Map<String, InputStream> schemaStream, EDIXMLHandler handler) {
        // Each handler gets a new stream over the buffered enveloper bytes, because a stream read
        // by one handler would be at its end for the next.
        if (propertyMessage[3] != null && baos != null) {

            handler.setRuleEnveloperStream(new ByteArrayInputStream(baos.toByteArray()));
        }

        // The single schema is set only in single-rule mode, matching where processEDIFACTMessages
        // buffered it.
        if((rules == null || rules.size() == 1) && propertyMessage[4] != null && xmlValidationBaos != null){

            handler.setXMLSchemaStream(new ByteArrayInputStream(xmlValidationBaos.toByteArray()));
        }

        if(schemas != null && schemas.size() >= 1){
            handler.setXMLSchemaStreamMap(schemaStream);
        }
    }


    /**
     * @param inputEdiMessage
     * @param dataDelimiterSegment
     * @param unaString
     * @param segments
     * @param i
     * @return string
     */
    public String getSingleInterchange(String inputEdiMessage,
            String dataDelimiterSegment, String unaString,
            ArrayList<String> segments, int i) {
        // For UNA input every piece lost its leading UNB in the split, so UNB is put back on each
        // piece. The terminator removed by the split is re-added on all but the last piece, which
        // keeps its own, and the UNA header is prefixed. Example: "+a'UNZ" and "+b'UNZ'" with
        // header "UNA:+.? '" become "UNA:+.? 'UNB+a'UNZ'" and "UNA:+.? 'UNB+b'UNZ'".
        String singleInterchange;
        if(inputEdiMessage.startsWith(EDIFACT_DELIMITER_IDENTIFIER)){

          singleInterchange = segments.get(i);
          if(i == segments.size()-1){
              singleInterchange = EDIFACT_INTERCHANGE_IDENTIFIER + singleInterchange;
          }else{
              singleInterchange= EDIFACT_INTERCHANGE_IDENTIFIER + singleInterchange + dataDelimiterSegment;
          }

          singleInterchange = unaString + singleInterchange;
        }else{

          // Without UNA the first piece still begins with UNB, which getInterchange accounts for.
          singleInterchange = segments.get(i);
          singleInterchange = getInterchange(dataDelimiterSegment, segments,
                i, singleInterchange);
        }
        return singleInterchange;
    }

    /**
     * @param dataDelimiterSegment
     * @param segments
     * @param i
     * @param singleInterchange
     * @return string
     */
    public String getInterchange(String dataDelimiterSegment,
            ArrayList<String> segments, int i, String singleInterchange) {
        // A single piece is the whole message and is returned unchanged.
        if(segments.size() == 1){

          }else if(i == segments.size()-1){

                // Last piece: UNB is restored, and it keeps the trailing terminator from the
                // input.
                singleInterchange= EDIFACT_INTERCHANGE_IDENTIFIER + singleInterchange;
            }else if(i != 0){

                // Middle pieces get UNB in front and the terminator removed by the split after
                // them.
                singleInterchange= EDIFACT_INTERCHANGE_IDENTIFIER + singleInterchange + dataDelimiterSegment;
            }else{

                // The first piece already starts with UNB, so only its terminator is re-added; in
                // the split example "UNB+a'UNZ" becomes "UNB+a'UNZ'" and "+b'UNZ'" becomes
                // "UNB+b'UNZ'".
                singleInterchange+= dataDelimiterSegment;
            }
        return singleInterchange;
    }

    /**
     * @param propertyMessage
     * @param rules
     * @param ruleStream
     * @throws IOException
     */
    private void prepareStream(InputStream[] propertyMessage,
            Map<String, String> rules, Map<String, InputStream> ruleStream)
            throws IOException {
        // Each map value must parse as an int index into propertyMessage: a non-numeric value
        // throws NumberFormatException and an index outside the array throws. Keys whose message
        // is null are left out of the result map.
        for (Map.Entry<String, String> key : rules.entrySet()) {
            int index = Integer.parseInt(key.getValue());

            ByteArrayOutputStream ruleBaosStrem = null;
            if (propertyMessage[index] != null) {
                ruleBaosStrem = EDIXMLHandler.storePropertyMessage(propertyMessage[index]);
                ruleStream.put(key.getKey(), new ByteArrayInputStream(ruleBaosStrem.toByteArray()));
            }
        }
    }

    /**
     * Strips a BOM, then removes the delimiter configured in data.format.delimiter.1, either
     * everywhere or at the fixed interval from data.format.interval.1; without a delimiter
     * property the BOM-stripped text is returned.
     */
    public static String formatData(String data, IBISPropertyHandler propertyHandler) throws VelnonexException{

        String currentData = EDIXMLHandler.removeBOMAndEncodeCorrectly(data);
        int interval = 0, pos = 0;
        StringBuilder sb = null;
        int nrDel = 0;

        String formatDelmiter = propertyHandler.getProperty("data.format.delimiter.1");
        // The body runs at most once, since formatDelmiter is set to "" at its end.
        while(formatDelmiter != null && !("").equals(formatDelmiter)){
            String format = IBISUtilsHandler.createEscapedChars(formatDelmiter);
            int formatLength = format.length();
            try{
                // A missing interval also ends here, because Integer.parseInt(null) throws
                // NumberFormatException.
                interval =  Integer.parseInt(propertyHandler.getProperty("data.format.interval.1"));
            }catch(NumberFormatException e){
                throw new VelnonexException("EDIDataFormatIntervalPropertyNotValid");
            }
            sb = new StringBuilder(currentData);
            // An interval of zero or less, or text too short for one interval plus delimiter,
            // removes the delimiter wherever it appears; pos is not advanced after a delete
            // because the following text shifts into place.
            if(interval <= 0 || interval+formatLength > sb.length()){
                while( (pos = sb.toString().indexOf(format,pos)) > -1 ){
                    sb.delete(pos, pos+format.length());
                }
            }else{
                // Fixed-width mode: the delimiter must follow every interval characters, and each
                // delete shifts the rest left, so pos plus interval is the next expected spot.
                // Example with "\n" and interval 3: "ABC\nDEF\nGHI" is cut at 3 and then at 6,
                // leaving "ABCDEFGHI" with pos 9, which ends the loop without error.
                pos = interval;
                while(sb.substring(pos, pos+formatLength).equals(format)) {
                    sb.delete(pos, pos+formatLength);
                    pos += interval;
                    nrDel++;
                    if(pos >= sb.length()){
                        break;
                    }
                }
                // Stopping short of the end means a mismatch; pos + nrDel*formatLength maps back
                // to the unshrunk text, so pos 6 after one one-character delete is reported as 7.
                if((pos < sb.length())){//Error message
                    throw new VelnonexException("EDIDataIsNotWellFormated", formatDelmiter, IBISUtilsHandler.quoteEscapedChars(format), String.valueOf(pos + nrDel*formatLength), IBISUtilsHandler.quoteEscapedChars(sb.substring(pos, pos+formatLength)));
                }
            }
            formatDelmiter = "";
        }
        if(sb != null){
            currentData = sb.toString();
        }
        return currentData;
    }

    /**
     * @param out
     * @param document
     * @param streams
     * @throws Exception
     */
    private void writeOutputToStream(OutputStream out, Document document,
            ArrayList<OutputStream> streams) throws Exception {
        // With several interchanges the Interchanges document is written; with exactly one, that
        // interchange's buffered XML is parsed again and written alone, without the wrapper. An
        // empty list makes get(0) throw.
        if (streams.size() > 1) {
            DOMWriter writer = new DOMWriter(document);
            writer.writeToStream(out,defaultCharacterEncoding,false);
        } else {
            Document originalDoc = XMLProcessorUtil.getSaxReader().read(
                      new StringReader(streams.get(0).toString()));
              DOMWriter writer = new DOMWriter(originalDoc);
              writer.writeToStream(out,defaultCharacterEncoding,false);
        }
    }

    /**
     * Adds back the terminator the split removed from the UNA header, or returns null when s does
     * not start with UNA.
     */
    public String getUNAString(String s, String dataDelimiterSegment) {
        String unaString = null;
        if(s.startsWith(EDIFACT_DELIMITER_IDENTIFIER)){
            unaString = s + dataDelimiterSegment;
          }
        return unaString;
    }

    /**
     * @param inputStream
     * @param element
     * @param outputStream
     */
    private void checkForXmlValidationErrors(InputStream inputStream,
            Element element, OutputStream outputStream) {
        // A Validation block is looked for only when a schema message was supplied. If it comes
        // before the Interchange tag, the text from Validation onward is kept so the validation
        // result stays in the output; otherwise the text from the first Interchange tag onward is
        // kept.
        if(inputStream != null){
            String outputString = outputStream.toString();
            if(outputString.contains("<Validation>")){
              if(outputString.indexOf("<Interchange") > outputString.indexOf("<Validation")){
                  int i = outputString.indexOf("<Validation>");

                  String tempXmlString = outputString.substring(i);
                  element.addEntity("Interchange", tempXmlString);

              }else{
                  addInterchangeToDocument(element, outputStream);
              }

            }else{
                addInterchangeToDocument(element, outputStream);
            }

        }else{
            addInterchangeToDocument(element, outputStream);
        }
    }

    /**
     * @param element
     * @param outputStream
     */
    private void addInterchangeToDocument(Element element,
            OutputStream outputStream) {
        String outputString = outputStream.toString();
        // Everything before the first Interchange tag is dropped, and the rest is added as an
        // entity named Interchange under the root element.
        int i = outputString.indexOf("<Interchange");
        String tempXmlString = outputString.substring(i);
        element.addEntity("Interchange", tempXmlString);
    }

    public ArrayList<String> checkForEscapedSegmentDelimiter(
            String inputEdiMessage, String[] ediArr, String dataDelimiterSegment, String dataDelimiterEscape, String splitStr) {
        // The piece-by-piece check runs only when the text contains escape, delimiter and UNB in a
        // row, meaning a split may have cut at an escaped delimiter.
        boolean checkEscapedUNB = inputEdiMessage.contains(dataDelimiterEscape + dataDelimiterSegment + EDIFACT_INTERCHANGE_IDENTIFIER);
        ArrayList<String> segments = new ArrayList<String>();
        if(checkEscapedUNB){
            for(int k= 0; k<ediArr.length; k++){
                if(k != ediArr.length-1){
                    if(ediArr[k].endsWith(dataDelimiterEscape)){
                        int pos = ediArr[k].length();
                        boolean b = false;
                        int index = pos;
                        // Walks back over the trailing run of escape characters; index ends at the
                        // 1-based position of the first one.
                        for(int j=pos; j>0; j--){
                            b = (ediArr[k].substring(j-1, j).endsWith(dataDelimiterEscape));
                            if(b){
                                index = j;
                            }else{
                                break;
                            }
                        }

                        // An even run means the escapes cancel each other and the delimiter was
                        // real, so the piece stands; an odd run means it was escaped, so the piece
                        // is glued onto the next one in the caller's array and judged again on the
                        // next pass. Example: a piece ending "??" is kept, one ending "?" is
                        // merged.
                        if( (ediArr[k].substring(index-1, pos).length() %2) == 0){
                            segments.add(ediArr[k]);
                        }else{

                            ediArr[k+1] = ediArr[k] + splitStr + ediArr[k+1];
                        }
                    }else{
                        // UNA pieces are left out here and in the other branches; the header
                        // travels separately via getUNAString.
                        if(!ediArr[k].startsWith(EDIFACT_DELIMITER_IDENTIFIER)){

                            segments.add(ediArr[k]);
                        }
                    }
                }else{
                    if(!ediArr[k].startsWith(EDIFACT_DELIMITER_IDENTIFIER)){
                        segments.add(ediArr[k]);
                    }
                }
            }
        }else{
            for(String anEdiArr : ediArr){
                if(!anEdiArr.startsWith(EDIFACT_DELIMITER_IDENTIFIER)){
                    segments.add(anEdiArr);
                }
            }
        }
        return segments;
    }

    /**
     * A model setting wins; otherwise UNA input uses the character at index 8, the segment
     * terminator position in the UNA header, and any other input uses "'".
     */
    private String getSegmentDelimiter(String inputEdiMessage) {
        String delimiter = ediModel.getSegmentDelimiter();
        String dataDelimiterSegment;
        if(StringUtil.isSet(delimiter)){
            dataDelimiterSegment = delimiter;
        }else if(inputEdiMessage.startsWith(EDIFACT_DELIMITER_IDENTIFIER)){
              dataDelimiterSegment = inputEdiMessage.substring(8,9);
        }else{
              dataDelimiterSegment = "'";
          }
        return dataDelimiterSegment;
    }

    /**
     * Same precedence as getSegmentDelimiter, using index 6, the release character position in the
     * UNA header, and "?" as the default.
     */
    private String getEscapeDelimiter(String inputEdiMessage) {
        String delimiter = ediModel.getEscapeDelimiter();
        String dataDelimiterEscape;
        if(StringUtil.isSet(delimiter)){
            dataDelimiterEscape = delimiter;
        }else if(inputEdiMessage.startsWith(EDIFACT_DELIMITER_IDENTIFIER)){
              dataDelimiterEscape = inputEdiMessage.substring(6,7);
        }else{
            dataDelimiterEscape = EDIFACT_DEFAULT_ESCAPE_DELIMITER;
        }
        return dataDelimiterEscape;
    }

}
