/*
 * Splits a raw X12 input into its separate ISA interchanges, runs each through its own
 * EDIXMLHandler, and writes one combined XML result. processX12Messages reads the whole input as
 * text and splits it on the segment delimiter followed by ISA; getInterchange then restores the
 * text that the split removed. Rule, enveloper and schema inputs from propertyMessage are buffered
 * once and fed to every handler, and the schema streams are rewound before each interchange. Each
 * handler's captured output is appended to an Interchanges element, and writeOutputToStream writes
 * either that element's document or, for a single interchange, that interchange's own output.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class X12ProcessingHelper {  
  /**
   * Built from the property handler in the constructor; it supplies the segment delimiter and the
   * properties passed to every handler.
   */
  private EDIModel ediModel = null;
  /**
   * Charset used both to read the input and to write the final XML.
   */
  private String defaultCharacterEncoding = "";

  public static final String  EDIFACT_INTERCHANGE_IDENTIFIER = "ISA";
  
  public X12ProcessingHelper(String defaultEncoding, IBISPropertyHandler pHandler) {
    defaultCharacterEncoding = defaultEncoding;
    ediModel = new EDIModel(pHandler);
  }
  
  //Check the segment is regex or not
  public boolean isRegex(String regex) {
      // True when the text compiles as a Java regex. A delimiter "~" compiles and is used as is,
      // while a lone "*" throws PatternSyntaxException, so the caller prefixes it with a
      // backslash.
      try {
          Pattern.compile(regex);
          return true;
      } catch(PatternSyntaxException e) {
          return false;
      }   
  }
  
  public EDIXMLHandler processX12Messages(InputStream input, InputStream[] propertyMessage, OutputStream out, IBISPluginPropertyHandler outputPropertyHandler, IBISPropertyHandler pHandler) throws Exception {
    Document document = DocumentHelper.createDocument();
    Element element = document.addElement("Interchanges");
    StringWriter strWriter = new StringWriter();
    // Reads the entire input into memory; all splitting works on this one string.
    IOUtils.copy(input, strWriter, defaultCharacterEncoding);
    
    String inputEdiMessage = strWriter.toString();
    String dataDelimiterSegment = getSegmentDelimiter();
    String regexDataDelimiterSegment = dataDelimiterSegment;
    boolean checkSegmentForRegex = isRegex(dataDelimiterSegment);
    
    // A delimiter that is not a valid regex on its own is escaped with a backslash so split treats
    // it literally; one that compiles, such as the default newline, is used unchanged.
    if(!checkSegmentForRegex) {
       regexDataDelimiterSegment = "\\" + dataDelimiterSegment;    
    }
    
    // Splitting on delimiter plus ISA cuts before every interchange except the first, and removes
    // both the delimiter and the ISA tag from the pieces; getSingleInterchange puts them back.
    // String.split also drops trailing empty pieces.
    String splitStr = regexDataDelimiterSegment +EDIFACT_INTERCHANGE_IDENTIFIER;
    String[] ediArr = inputEdiMessage.split(splitStr);
    List<String> streams1 = convertToList(ediArr);
    
    ByteArrayOutputStream baos = null;
    ByteArrayOutputStream xmlValidationBaos = null;
    ByteArrayOutputStream ruleBaos = null;
    
    // propertyMessage slot 3 holds the enveloper input, buffered once so that each handler can get
    // its own copy.
    if(propertyMessage[3] != null){
      baos = EDIXMLHandler.storePropertyMessage(propertyMessage[3]);
   }
   
   // data.rule.map and data.schema.map map names to indexes into propertyMessage, which
   // prepareStream parses.
   IBISProperty ruleProp = pHandler.get("data.rule.map");
   Map<String, String> rules = null;
   Map<String, InputStream> ruleStream = new HashMap<>();
   
   if(ruleProp != null) {
      rules = ((MapProperty)ruleProp).toMap();
   }
   
   IBISProperty schemaProp = pHandler.get("data.schema.map");    
   Map<String, String> schemas = null;
   Map<String, InputStream> schemaStream = new HashMap<>();
   
   if(schemaProp != null) {
      schemas = ((MapProperty)schemaProp).toMap();
   }
   
   // With no rule map, or a map with only one entry, the single rule comes from slot 2 and the
   // single schema from slot 4. Otherwise every mapped slot is buffered into ruleStream and, when
   // a schema map exists, into schemaStream.
   if(rules == null || rules.size() == 1) {
     if(propertyMessage[2] != null){
        ruleBaos = EDIXMLHandler.storePropertyMessage(propertyMessage[2]);
     }
      
     if(propertyMessage[4] != null){
        xmlValidationBaos = EDIXMLHandler.storePropertyMessage(propertyMessage[4]);
     }
   }
   else {
     prepareStream(propertyMessage, rules, ruleStream);
     if(schemas != null) {
       prepareStream(propertyMessage, schemas, schemaStream);    
     }
   }
   
   ArrayList<OutputStream> streams = new ArrayList<OutputStream>();
   EDIXMLHandler handler = null;
   
   // Each iteration handles one interchange with a fresh handler. The handler returned is the one
   // from the last iteration; split always yields at least one piece.
   for (int i = 0; i < streams1.size(); i++){
      // Schema streams are shared across iterations, so they are rewound to their start before the
      // next handler reads them.
      resetStreams(schemaStream);
      String singleInterchange = getSingleInterchange(dataDelimiterSegment, streams1, i);
      InputStream is = new ByteArrayInputStream(singleInterchange.getBytes());  
      // Slot 0 is a private buffer whose content is collected in streams and merged into the
      // Interchanges element; slot 1 is the caller's stream.
      OutputStream[] outTmpArr = new OutputStream[] { new ByteArrayOutputStream(), out };
      handler = EDIXMLHandler.getEDIXMLHandler(is, outTmpArr);
      EDIXMLHandler.setRulesAndProperties(ediModel.getProperties(), outputPropertyHandler, handler, ruleBaos, ruleStream);
      streams.add(outTmpArr[0]);
      setHandlerProperties(propertyMessage, baos, xmlValidationBaos, rules, schemas, schemaStream, handler);
      
      handler.handle();
      is.close();
     
      // Slot 4 is passed only to learn whether a schema was supplied; its content is not read
      // here.
      checkForXmlValidationErrors(propertyMessage[4], element, outTmpArr[0]);
   }
    
   writeOutputToStream(out, document, streams);
   
   if(baos != null) {
     baos.close();
   }
   strWriter.close();
    
   return handler;  
 
  }

  /**
   * Hands each handler fresh ByteArrayInputStreams over the buffered enveloper and single-schema
   * bytes, so no handler consumes another's stream. The schema map is set only when
   * data.schema.map has at least one entry.
   */
  private void setHandlerProperties(InputStream[] propertyMessage, ByteArrayOutputStream baos, ByteArrayOutputStream xmlValidationBaos, Map<String, String> rules, Map<String, String> schemas, Map<String, InputStream> schemaStream, EDIXMLHandler handler) {
    if(propertyMessage[3] != null){
       if(baos != null){
         handler.setRuleEnveloperStream(new ByteArrayInputStream(baos.toByteArray()));
       } 
     }
    
     if(rules == null || rules.size() == 1) {         
        if(propertyMessage[4] != null){
           if(xmlValidationBaos != null){
             handler.setXMLSchemaStream(new ByteArrayInputStream(xmlValidationBaos.toByteArray()));
           }
        }
     }
     
     if(schemas != null && schemas.size() >= 1) {
       handler.setXMLSchemaStreamMap(schemaStream);     
     }
  }

  public String getSingleInterchange(String dataDelimiterSegment, List<String> streams1, int i) {
    String singleInterchange = streams1.get(i);
    singleInterchange = getInterchange(dataDelimiterSegment, streams1, i, singleInterchange);
    return singleInterchange;
  }
  
 

  /**
   * Restores what the split removed. With delimiter "~", the input "ISA*a~GS~ISA*b~" splits on
   * "~ISA" into "ISA*a~GS" and "*b~". Index 0 gets "~" appended, giving "ISA*a~GS~". The last
   * piece gets "ISA" prepended, giving "ISA*b~". Any middle piece gets both, and a single piece is
   * returned unchanged.
   */
  public String getInterchange(String dataDelimiterSegment, List<String> streams1, int i, String singleInterchange) {
    if(streams1.size() != 1) {  
      if(i == (streams1.size() - 1)){
        singleInterchange = EDIFACT_INTERCHANGE_IDENTIFIER+singleInterchange;
     }else if(i != 0){
        singleInterchange = EDIFACT_INTERCHANGE_IDENTIFIER+singleInterchange+dataDelimiterSegment;
     }
      else {
        singleInterchange = singleInterchange+dataDelimiterSegment;
      }
    }
    return singleInterchange;
  }
  
  /**
   * Each map value must be a decimal index into propertyMessage: a non-numeric value throws
   * NumberFormatException and an out-of-range one throws ArrayIndexOutOfBoundsException. Null
   * slots are skipped, so their keys are absent from the result map.
   */
  private void prepareStream(InputStream[] propertyMessage, Map<String, String> rules, Map<String, InputStream> ruleStream) throws IOException {
    for(Map.Entry<String, String> key : rules.entrySet()) {
      int index = Integer.parseInt(key.getValue());
      
      ByteArrayOutputStream ruleBaosStrem = null;
      
      if(propertyMessage[index] != null){
        ruleBaosStrem = EDIXMLHandler.storePropertyMessage(propertyMessage[index]);
        ruleStream.put(key.getKey(), new ByteArrayInputStream(ruleBaosStrem.toByteArray()));
      }
      
    }
  }
  
  /**
   * The streams are ByteArrayInputStreams, whose reset returns to position 0 because no mark is
   * set.
   */
  private void resetStreams(Map<String, InputStream> streamMap) throws IOException {
    for (InputStream stream : streamMap.values()) {
      stream.reset();
    }
  }

  private void writeOutputToStream(OutputStream out, Document document, ArrayList<OutputStream> streams) throws Exception {
    // With several interchanges the merged Interchanges document is written. With one, that
    // interchange's own captured output is parsed and rewritten, so the wrapper element built in
    // the loop is not used.
    if(streams.size() > 1) {
      DOMWriter writer = new DOMWriter(document);
      writer.writeToStream(out, defaultCharacterEncoding, false);
    }
    else {
      Document originalDoc = XMLProcessorUtil.getSaxReader().read(new StringReader(streams.get(0).toString()));
      DOMWriter writer = new DOMWriter(originalDoc);
      writer.writeToStream(out, defaultCharacterEncoding, false);
    }
  }
  
  /**
   * Without a schema input, or when the output has no "<Validation>" tag, the text from
   * "<Interchange" onward is kept. When a validation block comes before the interchange, the text
   * from "<Validation>" onward is kept instead, so validation results stay in the merged output.
   */
  private void checkForXmlValidationErrors(InputStream inputStream, Element element, OutputStream outputStream) {
    if(inputStream != null){
      String outputString = outputStream.toString();
       
       //check for the Validation
       if(outputString.contains("<Validation>")){
          if(outputString.indexOf("<Interchange") > outputString.indexOf("<Validation")){
             int i = outputString.indexOf("<Validation>");
             String tempXmlString = outputString.substring(i, outputString.length());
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
   * Drops anything before the first "<Interchange", such as an XML declaration, and attaches the
   * rest as an entity node named Interchange.
   */
  private void addInterchangeToDocument(Element element, OutputStream outputStream) {
    String outputString = outputStream.toString();
           
     int i =  outputString.indexOf("<Interchange");
     String tempXmlString = outputString.substring(i, outputString.length());
     element.addEntity("Interchange", tempXmlString);
  }
  
  /**
   * Returns a mutable ArrayList holding the split pieces in their original order.
   */
  public List<String> convertToList(String[] ediArr) {
    ArrayList<String> streams1 = new ArrayList<String>();
    String[] streams = Arrays.copyOf(ediArr, ediArr.length);
    Collections.addAll(streams1, streams);
    return streams1;
  }

  private String getSegmentDelimiter() {
    String dataDelimiterSegment;
    String delimiter = ediModel.getSegmentDelimiter();
    
      // Falls back to a newline when the model has no segment delimiter set.
      if(StringUtil.isSet(delimiter)) {
        dataDelimiterSegment = delimiter;
      }
      else {
        dataDelimiterSegment = "\n";
      }
      return dataDelimiterSegment;
  }
}
