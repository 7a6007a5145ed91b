/*
 * Unpacks an incoming RNIF multipart MIME message into preamble, delivery header, service header
 * and service content, validating each against a configured DTD and appending copies of their root
 * elements under one RosettaNetXML document. The constructor runs the whole pipeline once, and the
 * getters only report what it found. The four part handlers run in a fixed order and share state
 * through fields: the service header sets pipCode, pipInstanceID, inReplyToMessageTrackingID and
 * the signal flags, and these choose how the service content is handled. Afterwards the raw bytes
 * are saved through RosettaNetConnector.saveMessage under a category picked from those flags, and
 * the ID handler is told about closed, failed or duplicate messages.
 */
package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.Validator;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.xml.sax.InputSource;

/**
 * Parses a received RNIF MIME message in the constructor and exposes the outcome through getters.
 * An error either throws an VelnonexException (ErrorCheck on, the default) or is traced and recorded
 * in isErrorOccurred. With RN.ErrorHandlingSignal, some errors become an exception document to
 * send back. If nothing throws, the received bytes are saved in a category chosen from the
 * outcome.
 */
public class RosettaNetMimeMessage {

  private static final IBISTracer TRACER = IBISTracer.getTracer ( RosettaNetMimeMessage.class );
  /**
   * Read once from the ErrorCheck property, default true; when false, the handlers trace failures
   * instead of throwing, except in branches that throw unconditionally.
   */
  private final boolean _errorCheck;
  
  /**
   * Connector configuration: supplies ErrorCheck, the DUNS and location properties, the
   * PIP_Version. and PIP_Code. entries, RN.ErrorHandlingSignal and the DTD lookups done through
   * RosettaNetConnector.getDtd.
   */
  private final IBISPropertyHandler _ph;
  private final IBISPropertyHandler _wfv;
  /**
   * Tracks message state: closes acknowledged messages, marks tracking IDs as erroneous and
   * answers the duplicate check.
   */
  private final RosettaNetIDHandler _idH;
  /**
   * Taken from the delivery header; stays empty when the node is missing and error checks are off,
   * and is then passed unchanged to saveMessage.
   */
  private String messageTrackingID = "";
  /**
   * Set only after business action content passes validation or validation is disabled; it is
   * checked first when processMessage picks the save category.
   */
  boolean isBusinessMessage;
  /**
   * Set for PIP 0A1 content even when its validation fails; in that case _errorOccurred is also
   * true, so the message is saved as erroneous instead.
   */
  private boolean isNof;
  /**
   * Built from the Exception and Pip0A1FailureNotification DTDs; every handler uses it for error
   * texts and for the exception documents sent back.
   */
  private final RosettaNetException _rnException;
  
  /**
   * Has a RosettaNetXML root, and each handled part appends a copy of its own root element here,
   * in part order.
   */
  private Document _xmlDocument;
  private boolean _errorOccurred;   //error of the message process steps
  
  /**
   * True when an error or a duplicate is to be answered with _exceptionDoc rather than a thrown
   * exception; it is only set when RN.ErrorHandlingSignal is on.
   */
  private boolean _sendException;
  /**
   * Copy of the delivery header root with declared namespaces other than xml removed; it is kept
   * even when that header fails validation.
   */
  private Document _recAckDelHeader;
  /**
   * Copy of the service header root with declared namespaces other than xml removed; it is built
   * even for an invalid header, but not when parsing threw.
   */
  private Document _recAckSerHeader;
  /**
   * Equals pipCode as soon as the PIP code node is found, even when the code is empty.
   */
  private String _pipCodeRetry = "";
  private String inReplyToMessageTrackingID = "";
  private String pipInstanceID = "";
  /**
   * Holds an exception document to send back when _sendException is true, or, for a received
   * Exception signal, the received exception content itself.
   */
  private Document _exceptionDoc;
  /**
   * True for NoF and business action content; for business content it is set before validation, so
   * it stays true when that validation fails.
   */
  private boolean _sendAck;
  private boolean _isRecAck;
  private boolean _isException;
  /**
   * Result of the ID handler's duplicate check, which runs only for business or NoF content with
   * no error and no pending exception document.
   */
  private boolean _messAlreadyProc;
  private String pipCode = "";
  /**
   * When false, business action content is accepted without DTD validation; acknowledgement,
   * Exception and NoF contents are validated regardless.
   */
  private final boolean validateServiceContent;

  /**
   * All parsing, validation, saving and ID-handler updates happen inside this constructor; a
   * failure propagates as VelnonexException and no instance is returned.
   */
  public RosettaNetMimeMessage(IBISPropertyHandler ph, IBISPropertyHandler wfv, RosettaNetIDHandler idH, byte[] mimeData, boolean validateServiceContent) throws VelnonexException {
    this.validateServiceContent = validateServiceContent; 
    _wfv = wfv;
    _ph = ph;
    _idH = idH;
    _errorCheck = ph.getBoolProperty ( "ErrorCheck", true );
    InputSource dtdNameException = RosettaNetConnector.getDtd(ph, "Exception", "");
    InputSource dtdNameNoF = RosettaNetConnector.getDtd(ph, "Pip0A1FailureNotification", "");
    // Created before processMessage runs, because each part handler relies on it for error texts
    // and exception documents.
    _rnException = new RosettaNetException(dtdNameException, dtdNameNoF);
    processMessage(mimeData);
  }
  
  public String getPipCodeRetry(){
    return _pipCodeRetry;
  }
  
  public String getMessageTrackingID(){
    return messageTrackingID;
  }
  
  public String getInReplyToMessageTrackingID(){
    return inReplyToMessageTrackingID;
  }
  
  public String getPIPInstanceID(){
    return pipInstanceID;
  }

  /**
   * True when the service header carried a signal code other than Exception.
   */
  public boolean isRecAck(){
    return _isRecAck;
  }
  
  public Document getRecAckSerHeader(){
    return _recAckSerHeader;
  }
  
  public Document getRecAckDelHeader(){
    return _recAckDelHeader;
  }
  
  public String getPIPCode(){
    return pipCode;
  }
  
  /**
   * Returns the combined RosettaNetXML document; parts that were skipped or returned early add no
   * element to it.
   */
  public Document getVelnonexXML(){
    return _xmlDocument;  
  }
  
  public boolean isSendAcknowledge() {
    return _sendAck;
  }
  
  public boolean isErrorOccurred() {
    return _errorOccurred;
  }
  
  public boolean isSendException(){
    return _sendException;
  }
  
  public boolean isMessAlreadyProc(){
    return _messAlreadyProc;
  }
  
  public Document getExceptionDoc(){
    return _exceptionDoc;
  }
  
  /**
   * True when the service header's signal code is exactly Exception.
   */
  public boolean isException(){
    return _isException;
  }
  
  /**
   * Runs the four part handlers in their fixed order, then saves the raw bytes according to the
   * outcome. Saving happens only if no handler threw; the categories are tested in the order
   * business, receipt acknowledgement, exception, NoF, and a clean message matching none of them
   * is not saved.
   */
  private void processMessage(byte[] mimeData) throws VelnonexException {
    
    try {
      
      // The whole byte array is parsed as one MIME entity whose content must be multipart.
      MimeBodyPart message = new MimeBodyPart(new FastByteArrayInputStream(mimeData));
 
      Object contentObject = message.getContent();
      
      TRACER.debug("class contentObject = " + contentObject.getClass());
      
      // Thrown regardless of ErrorCheck, because a single-part body cannot hold the four parts
      // read below.
      if(!(contentObject instanceof MimeMultipart)){
        throw new VelnonexException("WrongRosettaNetFormat");
      } 
      
      TRACER.debug("message.getContentType() = " + message.getContentType ());
      
      MimeMultipart multipart = (MimeMultipart)message.getContent();
      
      int numberOfParts = multipart.getCount();
      TRACER.debug ( "Number of parts: " + numberOfParts );
      
      // The handlers read only the parts at indexes 0 to 3; any further parts are ignored.
      if(numberOfParts < 4){
        throw new VelnonexException("WrongRosettaNetFormat");
      } else {
        
        // Created before the handlers run because each of them appends its part's root element
        // here.
        _xmlDocument = DocumentHelper.createDocument();
        _xmlDocument.addElement("RosettaNetXML");
        
        processPreamble(multipart.getBodyPart(0));
        processDeliveryHeader(multipart.getBodyPart(1));
        TRACER.debug("Process payload");
        processServiceHeader(multipart.getBodyPart(2));
        // The content is skipped once the header handler flagged an error, including one answered
        // with an exception document, because the content branches depend on pipCode and the
        // signal flags set there.
        if (!_errorOccurred) {
          processServiceContent(multipart.getBodyPart(3), validateServiceContent); 
        }
        
        //check if successful validated
        if(!_errorOccurred) {
          //if successful validated -> save messages
          if (isBusinessMessage) {
            TRACER.debug("Saving received and successful validated business message message...");
            // Received bytes go to the input category that matches the content type, filed under
            // the pipCode and messageTrackingID read from the headers.
            RosettaNetConnector.saveMessage(_ph, pipCode, messageTrackingID, "BusinessMessage", "input", mimeData );
          } else if (_isRecAck) {
            TRACER.debug("Saving received and successful validated receipt acknowledge message...");
            RosettaNetConnector.saveMessage(_ph, pipCode, messageTrackingID, "RecAckMessage", "input", mimeData );
          } else if (_isException) {
            TRACER.debug("Saving received error message...");
            // Exception and NoF messages also mark their own tracking ID as erroneous; for an
            // Exception, the content step has already marked the inReplyTo ID as well.
            RosettaNetConnector.saveMessage(_ph, pipCode, messageTrackingID, "ExceptionMessage", "input", mimeData );
            //mark the message tracking ID as erroneous
            _idH.setMessageTrackingIDError(pipCode, messageTrackingID);
          } else if (isNof) {
            TRACER.debug("Saving received nof message...");
            RosettaNetConnector.saveMessage(_ph, pipCode, messageTrackingID, "NoF", "input", mimeData );
            //mark the message tracking ID as erroneous
            _idH.setMessageTrackingIDError(pipCode, messageTrackingID);
          }
        //otherwise save it as an erroneous message
        } else {
          TRACER.debug("Saving received erroneous message...");
          // Any flagged error, including one answered with an exception document, lands in the
          // error category under whatever pipCode and tracking ID were read before the failure.
          RosettaNetConnector.saveMessage(_ph, pipCode, messageTrackingID, "ErroneousMessage", "error", mimeData );
        }
      }
    }
    catch (VelnonexException ex) {
      // Errors that are already specific are rethrown unchanged so that their message keys are
      // kept.
      throw ex;
    }
    catch (Throwable ex) {
      // Any other failure, such as a MIME parsing error or an unexpected runtime error, is wrapped
      // under ErrorDuringMimeMessageParsing with the cause kept.
      throw new VelnonexException("ErrorDuringMimeMessageParsing", ex);
    }
  }
  
  /**
   * Checks that part 0 is an application/xml part labelled RN-Preamble, validates it against the
   * RN-Preamble DTD and appends its root to _xmlDocument. A wrong MIME type always throws; the
   * other failures follow ErrorCheck.
   */
  private void processPreamble(BodyPart part) throws Exception {

    TRACER.debug("Process preamble header");
    
    if(!part.isMimeType("application/xml")){
      throw new VelnonexException("WrongRosettaNetFormat");
    }
    
    String[] rnHeader = part.getHeader("Content-Location");
    // Only the first Content-Location value is compared, ignoring case; a missing header goes to
    // the read-error branch.
    if(rnHeader != null && "RN-Preamble".equalsIgnoreCase(rnHeader[0])) {
      InputStream is = part.getInputStream();
      Document document = XmlUtil.getDocument(is);
      
      // A root without a namespace is moved into the RNIF V02.00 namespace before DTD validation
      // runs.
      if(Namespace.NO_NAMESPACE.equals(document.getRootElement().getNamespace())){
        XmlUtil.changeNamespace(document.getRootElement(), Namespace.NO_NAMESPACE, "", "http://www.rosettanet.org/RNIF/V02.00");
      }

      //validate the preamble schema
      InputSource dtdName = RosettaNetConnector.getDtd(_ph, "RN-Preamble", "");
      TRACER.debug("Validating against preamble dtd... ");
      
      StringWriter errors = new StringWriter();
      boolean validationSuccess = Validator.validate(document, errors, dtdName, true);
      
      TRACER.debug("Validation successful: " + validationSuccess);
      
      // _errorOccurred is set before the ErrorCheck decision, so even with checks off the message
      // ends up saved as erroneous.
      if(validationSuccess == false) {
        _errorOccurred = true;
        if(_errorCheck) {
          throw new VelnonexException("UnpPrmbValerr", new Exception(errors.toString()));
        } else {
          TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("UnpPrmbValerr") + _rnException.getUnpPrmbValerrStr());
        }
      }
      
      // Declarations other than the xml prefix are stripped from the preamble before its copy is
      // added to the combined document.
      Set<String> excludePrefixes = new HashSet<String>();
      excludePrefixes.add("xml");
      XmlUtil.removeAllDeclaratedNamespaces(document.getRootElement(),excludePrefixes);
      
      //add preamble to the xml document
      Element rootElement = document.getRootElement();
      // Appended even after a failed validation when error checks are off.
      _xmlDocument.getRootElement().add(rootElement.createCopy());
    } else {
      // With checks off this branch only traces, leaves _errorOccurred unchanged and adds no
      // preamble to _xmlDocument.
      if(_errorCheck) {
        _errorOccurred = true;
        throw new VelnonexException("UnpPrmbReaderr",  _rnException.getUnpPrmbReaderrStr());
      } else {
        TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("UnpPrmbValerr") + _rnException.getUnpPrmbReaderrStr());
      }
    }
  }

  /**
   * Validates part 1 as RN-Delivery-Header, keeps a copy for the receipt acknowledgement, compares
   * the partner identifiers with configured values and reads messageTrackingID. DUNS and location
   * mismatches throw when ErrorCheck is on and are only traced otherwise, without setting
   * _errorOccurred.
   */
  private void processDeliveryHeader(BodyPart part) throws Exception {
    
    TRACER.debug("Process devlivery header");
    
    if(!part.isMimeType("application/xml")){
      throw new VelnonexException("WrongRosettaNetFormat");
    }
    
    String[] rnHeader = part.getHeader("Content-Location");
    if(rnHeader != null && "RN-Delivery-Header".equalsIgnoreCase(rnHeader[0])) {
      
      InputStream is = part.getInputStream();
      Document document = XmlUtil.getDocument(is);
      
      if(Namespace.NO_NAMESPACE.equals(document.getRootElement().getNamespace())){
        XmlUtil.changeNamespace(document.getRootElement(), Namespace.NO_NAMESPACE, "", "http://www.rosettanet.org/RNIF/V02.00");
      }
      
      //validate the delivery header schema
      InputSource dtdName = RosettaNetConnector.getDtd(_ph, "RN-Delivery-Header", "");
      TRACER.debug("Validating against delivery header dtd...");
      
      StringWriter errors = new StringWriter();
      boolean validationSuccess = Validator.validate(document, errors, dtdName, true);
      
      TRACER.debug("Validation successful: " + validationSuccess);
      
      //store the unformatted Document
      _recAckDelHeader = DocumentHelper.createDocument();
      // The copy is stored before the validation result is acted on, so it exists even when
      // validation fails with checks off.
      _recAckDelHeader.add((Node) document.getRootElement().createCopy());  
      
      Set<String> excludePrefixes = new HashSet<String>();
      excludePrefixes.add("xml");
      XmlUtil.removeAllDeclaratedNamespaces(_recAckDelHeader.getRootElement(), excludePrefixes);
      
      if(validationSuccess == false) {
        _errorOccurred = true;
        if(_errorCheck) {
          throw new VelnonexException("UnpDhdrValerr", new Exception(errors.toString()));
        } else {
          TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("UnpDhdrValerr") + _rnException.getUnpDhdrValerrStr());
        }
      }
            
      // Declarations are removed from the original as well; the XPath lookups below use unprefixed
      // element names and run only after this step.
      XmlUtil.removeAllDeclaratedNamespaces(document.getRootElement(), excludePrefixes);
      
      // Compares the business identifier under messageSenderIdentification with the RecipientDUNS
      // property, ignoring case; a missing node skips the check.
      if(_ph.getBoolProperty("RecipientDUNSCheck", true)) { 
        //check receiver duns
        String senderDunsXpath = "/DeliveryHeader/messageSenderIdentification/PartnerIdentification/GlobalBusinessIdentifier";
        if(document.selectSingleNode(senderDunsXpath) != null) {
          String senderDunsChk = document.selectSingleNode(senderDunsXpath).getText();
          if(!senderDunsChk.equalsIgnoreCase(_ph.getProperty("RecipientDUNS", ""))) {
            if(_errorCheck) {
              throw new VelnonexException("DhdrdSendDunsValerr", _rnException.getUnpDhdrValerrStr());
            } else {
              TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("DhdrdSendDunsValerr") + _rnException.getUnpDhdrValerrStr());
            }
          } 
        }
      }
      
      //check the receiver Location_ID
      String senderLocationIdXpath = "/DeliveryHeader/messageSenderIdentification/PartnerIdentification/locationID/Value";
      // A missing location node counts as an empty string and the property defaults to empty, so
      // the check passes when both are absent; otherwise the match is case-sensitive, and "ABC"
      // against "abc" fails.
      String senderLocationIdChk = "";
      if(document.selectSingleNode(senderLocationIdXpath) != null) {
        senderLocationIdChk = document.selectSingleNode(senderLocationIdXpath).getText();
      }
      if(!senderLocationIdChk.equals(_ph.getProperty("RecipLocation_ID", ""))) {
        if(_errorCheck) {
          throw new VelnonexException("DhdrSendLocIdValerr", _rnException.getUnpDhdrValerrStr());
        } else {
          TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("DhdrSendLocIdValerr") + _rnException.getUnpDhdrValerrStr());
        }
      } 
      
      // Compares the business identifier under messageReceiverIdentification with the SenderDUNS
      // property, ignoring case; skipped when the node is missing.
      if(_ph.getBoolProperty("SenderDUNSCheck", true)) { 
        //check sender duns
        String recipientDunsXpath = "/DeliveryHeader/messageReceiverIdentification/PartnerIdentification/GlobalBusinessIdentifier";
        if(document.selectSingleNode(recipientDunsXpath) != null) {
          String recipientDunsChk = document.selectSingleNode(recipientDunsXpath).getText();
          if(!recipientDunsChk.equalsIgnoreCase(_ph.getProperty("SenderDUNS"))) {
            if(_errorCheck) {
              throw new VelnonexException("DhdrRecDunsValerr", _rnException.getUnpDhdrValerrStr());
            } else {
              TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("DhdrRecDunsValerr") + _rnException.getUnpDhdrValerrStr());
            }
          } 
        }
      }
      
      //check the sender Location_ID
      String recipientLocationIdXpath = "/DeliveryHeader/messageReceiverIdentification/PartnerIdentification/locationID/Value";
      String recipientLocationIdChk = "";
      if(document.selectSingleNode(recipientLocationIdXpath) != null) {
        recipientLocationIdChk = document.selectSingleNode(recipientLocationIdXpath).getText();
      } 
      // Same rule as the sender location: an absent node and an unset SenderLocation_ID both read
      // as empty and match.
      if(!recipientLocationIdChk.equals(_ph.getProperty("SenderLocation_ID", ""))) {
        if(_errorCheck) {
          throw new VelnonexException("DhdrRecLocIdValerr", _rnException.getUnpDhdrValerrStr());
        } else {
          TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("DhdrRecLocIdValerr") + _rnException.getUnpDhdrValerrStr());
        }
      } 
      
      //get the messageTrackingID
      String XpathInstanceIdDelHeader = "/DeliveryHeader/messageTrackingID/InstanceIdentifier";
      Node messageTrackingIDNode =  document.selectSingleNode(XpathInstanceIdDelHeader);
      // hasContent rejects an element with no children, so an empty InstanceIdentifier is handled
      // like a missing one.
      if(messageTrackingIDNode != null && messageTrackingIDNode.hasContent()) {
        messageTrackingID = messageTrackingIDNode.getText();
      } else {
        if(_errorCheck) {
          throw new VelnonexException("DhdrInstIdValerr", _rnException.getUnpDhdrValerrStr());
        } else {
          TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("DhdrInstIdValerr") + _rnException.getUnpDhdrValerrStr());
        }
      }
      
      //add deliveryHeader to the xml document
      Element rootElement = document.getRootElement();
      // Appended even when identifier checks failed while error checks were off.
      _xmlDocument.getRootElement().add(rootElement.createCopy());
      
    } else {
      // With checks off this only traces; messageTrackingID stays empty and _errorOccurred is
      // unchanged.
      if(_errorCheck) {
        _errorOccurred = true;
        throw new VelnonexException("UnpDhdrReaderr",  _rnException.getUnpDhdrReaderrStr());
      } else {
        TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("UnpDhdrReaderr") + _rnException.getUnpDhdrReaderrStr());
      }
    }
  }
  
  /**
   * Validates part 2 as RN-Service-Header, reads the PIP code, signal type, inReplyTo ID and PIP
   * instance ID from it, then checks the PIP against configuration. Unlike the earlier parts, a
   * wrong MIME type here follows ErrorCheck, and several failures can be answered with an
   * exception document under RN.ErrorHandlingSignal.
   */
  private void processServiceHeader(BodyPart part) throws Exception {
    
    TRACER.debug("Process service header");
    
    if(!part.isMimeType("application/xml")){
      _errorOccurred = true;
      if(_errorCheck) {
        throw new VelnonexException(_rnException.getUnpShdrReaderrStr() + " Content-type of the service header is wrong.");
      } else {
        TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("ShdrReadErr") + _rnException.getUnpShdrReaderrStr());
        // Returning here leaves pipCode and the signal flags unset; _errorOccurred makes
        // processMessage skip the content.
        return;
      }
    }
    
    String[] rnHeader = part.getHeader("Content-Location");
    if(rnHeader != null && "RN-Service-Header".equalsIgnoreCase(rnHeader[0])) {
      
      boolean validationSuccess = false;
      Document document = null;
      StringWriter errors = new StringWriter();
      
      // Parse errors and validation errors share one outcome: any Throwable in this block is
      // traced and treated as failed validation, in which case errors may stay empty.
      try {
      
        document = XmlUtil.getDocument(part.getInputStream());
  
        if(Namespace.NO_NAMESPACE.equals(document.getRootElement().getNamespace())){
          XmlUtil.changeNamespace(document.getRootElement(), Namespace.NO_NAMESPACE, "", "http://www.rosettanet.org/RNIF/V02.00");
        }
  
        //validate the service header schema
        InputSource dtdName = RosettaNetConnector.getDtd(_ph, "RN-Service-Header", "");
        TRACER.debug("Validating against service header dtd...");
        validationSuccess = Validator.validate(document, errors, dtdName, true);
        
        TRACER.debug("Validation successful: " + validationSuccess);
        
        _recAckSerHeader = DocumentHelper.createDocument();
        _recAckSerHeader.add((Node) document.getRootElement().createCopy());  
        
        Set<String> excludePrefixes = new HashSet<String>();
        excludePrefixes.add("xml");
        XmlUtil.removeAllDeclaratedNamespaces(_recAckSerHeader.getRootElement(), excludePrefixes);
      
      } catch (Throwable t) {
        TRACER.debug("Document validation failed");
        TRACER.debug(t);
        validationSuccess = false;
      }
      
      if(validationSuccess == false) {
        _errorOccurred = true;
        TRACER.debug(errors.toString());
        if(_errorCheck) {
          throw new VelnonexException("UnpShdrValerr", new Exception(errors.toString()));
        } else {
          TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("UnpShdrValerr") + _rnException.getUnpShdrValerrStr());
          // Returning with checks off means document, which is null when parsing threw, is never
          // used below.
          return;
        }
      }
      
      Set<String> excludePrefixes = new HashSet<String>();
      excludePrefixes.add("xml");
      XmlUtil.removeAllDeclaratedNamespaces(document.getRootElement(), excludePrefixes);
      
      //check ServiceHeader/ProcessControl/pipCode/GlobalProcessIndicatorCode
      String pipVersionProperties;
      String pipCodeProperties;
      Node n = null;
     // A missing PIP code node throws only with checks on; otherwise pipCode stays empty and
     // processing continues.
     n = document.selectSingleNode("/ServiceHeader/ProcessControl/pipCode/GlobalProcessIndicatorCode");
     if(n == null) {
       if(_errorCheck) {
         throw new VelnonexException(_rnException.getUnpShdrValerrStr() + " The business message does not contain /ServiceHeader/ProcessControl/pipCode/GlobalProcessIndicatorCode");
       }
     } else {
       pipCode = n.getText();
       //remember the PIP code for the retry
       _pipCodeRetry = pipCode;
       // A code that StringUtil.isSet rejects throws with checks on; with checks off it is kept as
       // read.
       if(!StringUtil.isSet(pipCode) && _errorCheck) {
         throw new VelnonexException(_rnException.getUnpShdrValerrStr() + " The business message contained an empty PIP code.");
       }
     }
     TRACER.debug("PIP code: " + pipCode);
     
      Node globalBusinessSignalCode = document.selectSingleNode("/ServiceHeader/ProcessControl/ActivityControl/MessageControl/Manifest/ServiceContentControl/SignalIdentity/GlobalBusinessSignalCode");
      // Any signal code other than Exception is treated as a receipt acknowledgement; without the
      // node the message is an action, handled later as NoF or business content.
      if(globalBusinessSignalCode != null){
        TRACER.debug("Message is signal message.");
        String signalCodeText = globalBusinessSignalCode.getText();
        if("Exception".equals(signalCodeText)){
          _isException = true;
        } else {
          _isRecAck = true;
        }
      } 
      
        // Configuration keys carry the PIP code as suffix, so code 3A4 reads PIP_Version.3A4 and
        // PIP_Code.3A4.
        pipVersionProperties = _ph.getProperty("PIP_Version." + pipCode, "");
        pipCodeProperties = _ph.getProperty("PIP_Code." + pipCode, "");
      
      // Runs only while no error is flagged; both entries must be non-empty for the PIP to count
      // as configured.
      if(!_errorOccurred && ("".equals(pipVersionProperties) || "".equals(pipCodeProperties))) {
        //the PIP is not configured
        _errorOccurred = true;
        TRACER.debug("PipCode configured in the RosettaNet Connector wizard:" + pipCodeProperties);
        TRACER.debug("PipVersion configured in the RosettaNet Connector wizard:" + pipVersionProperties);
        if(_errorCheck) {
          // With RN.ErrorHandlingSignal the error is answered with an exception document and
          // processing continues; this flag is consulted only when ErrorCheck is on.
          if(_ph.getBoolProperty("RN.ErrorHandlingSignal")) {
            _sendException = true;
            _exceptionDoc = _rnException.getUnpShdrValerrDoc("The business message you sent contained a PIP, which the RosettaNet Connector of your business partner isn't configured for.");
          } else {
            throw new VelnonexException("PipNotConf", pipCode);
          }
        } else {
          TRACER.debug(IBISUtilsHandler.getErrorLangString("PipNotConf", pipCode));
        }
      }

      // Optional here; the content step closes this ID for an acknowledgement or marks it as
      // erroneous for an Exception.
      if(document.selectSingleNode("/ServiceHeader/ProcessControl/ActivityControl/MessageControl/inReplyTo/ActionControl/messageTrackingID/InstanceIdentifier") != null){
        inReplyToMessageTrackingID = document.selectSingleNode("/ServiceHeader/ProcessControl/ActivityControl/MessageControl/inReplyTo/ActionControl/messageTrackingID/InstanceIdentifier").getText();
      }
      
      n = document.selectSingleNode("/ServiceHeader/ProcessControl/pipInstanceId/InstanceIdentifier");
      // An empty identifier counts as missing, and the check below runs even after earlier errors
      // were flagged.
      if(n != null && !"".equalsIgnoreCase(n.getText())){
        pipInstanceID = n.getText();
      }
      if("".equals(pipInstanceID)){
        _errorOccurred = true;
        if(_errorCheck) {
          throw new VelnonexException(_rnException.getUnpShdrValerrStr() + " The service header does not contain /ServiceHeader/ProcessControl/pipInstanceId/InstanceIdentifier");
        } else {
          TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("ShdrMissingInstanceId"));
          return;
        }
      }
      // Skipped once any error is flagged, so only the first configuration problem produces an
      // exception document.
      if(!_errorOccurred) {
        //check ServiceHeader/ProcessControl/GlobalUsageCode
        n = document.selectSingleNode("/ServiceHeader/ProcessControl/GlobalUsageCode");
        String globalUsuageCode = n.getText();
        // Only the exact values Test and Production are accepted; case matters, so test is
        // rejected.
        if(!"Test".equals(globalUsuageCode) && !"Production".equals(globalUsuageCode)) {
          _errorOccurred = true;
          if(_errorCheck) {
            if(_ph.getBoolProperty("RN.ErrorHandlingSignal")) {
              _sendException = true;
              _exceptionDoc = _rnException.getUnpShdrValerrDoc("Illegal value for /ServiceHeader/ProcessControl/GlobalUsageCode");
            } else {
              throw new VelnonexException("ShdrGlobUsCodeValerr", _rnException.getUnpShdrValerrStr());
            }
          } else {
            TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("ShdrGlobUsCodeValerr") + _rnException.getUnpShdrValerrStr());
          }
        }
      }
      
      if(!_errorOccurred) {
        n = document.selectSingleNode("/ServiceHeader/ProcessControl/pipVersion/VersionIdentifier");
        String versionIdentifier = n.getText();
        TRACER.debug("PIP Version: " + versionIdentifier);
        // The header version must equal the configured PIP_Version value exactly, so one differing
        // only in case is rejected.
        if(!versionIdentifier.equals(pipVersionProperties)) {
          _errorOccurred = true;
          if(_errorCheck) {
            if(_ph.getBoolProperty("RN.ErrorHandlingSignal")) {
              _sendException = true;
              _exceptionDoc = _rnException.getUnpShdrValerrDoc("Invalid value for /ServiceHeader/ProcessControl/pipVersion/VersionIdentifier");
            } else {
              throw new VelnonexException("ShdrInvalidPip", versionIdentifier, pipVersionProperties, _rnException.getUnpShdrValerrStr());
            }
          } else {
            TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("ShdrInvalidPip", versionIdentifier, pipVersionProperties, _rnException.getUnpShdrValerrStr()));
          }
        }
      }
      //add serviceHeader to the xml document
      Element rootElement = document.getRootElement();
      // Appended even when a configuration check set an error without throwing, so _xmlDocument
      // can hold a header whose message is saved as erroneous.
      _xmlDocument.getRootElement().add(rootElement.createCopy());
      
    } else {
      _errorOccurred = true;
      if(_errorCheck) {
        throw new VelnonexException(_rnException.getUnpShdrReaderrStr() + " Content location of the service header is wrong.");
      } else {
        TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("ShdrReadErr") + _rnException.getUnpShdrReaderrStr());
      }
    }
  }
  
  /**
   * Handles part 3 according to what the header established: receipt acknowledgement, Exception
   * signal, PIP 0A1 failure notification or business action, in that order of precedence. Each
   * branch validates against its own DTD and updates the ID handler or the acknowledgement flags;
   * business and NoF contents then go through a duplicate check.
   */
  private void processServiceContent(BodyPart part, boolean validateServiceContent) throws Exception {
    
    if(!part.isMimeType("application/xml")){
      _errorOccurred = true;
      if(_errorCheck) {
        if(_ph.getBoolProperty("RN.ErrorHandlingSignal")) {
          _sendException = true;
          _exceptionDoc = _rnException.getUnpSconReaderrDoc("Content-type of the service content is wrong.");
        } else {
          throw new VelnonexException("WrongRosettaNetFormat");
        }
      } else {
        TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("UnpSconReaderr") + _rnException.getUnpSconReaderrStr());
      }
      // A wrong MIME type always ends content handling, whichever way the error was reported.
      return;
    }
    
    TRACER.debug("Process service content");
    
    String[] rnHeader = part.getHeader("Content-Location");
    if(rnHeader != null && "RN-Service-Content".equalsIgnoreCase(rnHeader[0])) {
      
      String senderDuns = "";
      InputSource dtdName;
      boolean validationSuccess = false;
      Document document = null;
      StringWriter errors = new StringWriter();
      
      if(_isRecAck) {
        TRACER.debug("Service Content is a Receipt Acknowledge.");
        
        try {

          document = XmlUtil.getDocument(part.getInputStream());

          if(Namespace.NO_NAMESPACE.equals(document.getRootElement().getNamespace())){
            XmlUtil.changeNamespace(document.getRootElement(), Namespace.NO_NAMESPACE, "", "http://www.rosettanet.org/RNIF/V02.00");
          }

          //validate the receipt acknowledge schema
          dtdName = RosettaNetConnector.getDtd(_ph, "AcknowledgeOfReceipt", "");
          TRACER.debug("Validating against ReceiptAcknowledge dtd... ");
          
          validationSuccess = Validator.validate(document, errors, dtdName, true);
          
          TRACER.debug("Validation successful: " + validationSuccess);
        
        } catch (Exception t) {
          TRACER.debug(t);
          validationSuccess = false;
        }
        
        if(validationSuccess == false) {
          _errorOccurred = true;
          TRACER.debug(errors.toString());
          if(_errorCheck) {
            throw new VelnonexException("UnpSconValerr", new Exception(errors.toString()));
          } else {
            TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("UnpSconValerr") + _rnException.getUnpSconValerrStr());
            return;
          }
        }
        
        if(!_errorOccurred && validationSuccess) {
          // A valid acknowledgement closes the outgoing message whose ID came from the header's
          // inReplyTo element.
          _idH.closeMessage(pipCode, inReplyToMessageTrackingID);
        }
        
      } else if(_isException) {
        TRACER.debug("Service Content is a RosettaNet Exception message.");
        
        try {

          document = XmlUtil.getDocument(part.getInputStream());

          if(Namespace.NO_NAMESPACE.equals(document.getRootElement().getNamespace())){
            XmlUtil.changeNamespace(document.getRootElement(), Namespace.NO_NAMESPACE, "", "http://www.rosettanet.org/RNIF/V02.00");
          }

          //validate the exception schema
          dtdName = RosettaNetConnector.getDtd(_ph, "Exception", "");
          TRACER.debug("Validating exception dtd... ");
          
          validationSuccess = Validator.validate(document, errors, dtdName, true);
          
          TRACER.debug("Validation successful: " + validationSuccess);
        
        } catch (Exception t) {
          TRACER.debug(t);
          validationSuccess = false;
        }
        
        // Invalid Exception content always throws, regardless of ErrorCheck and
        // RN.ErrorHandlingSignal.
        if(validationSuccess == false) {
          _errorOccurred = true;
          throw new VelnonexException("UnpSconValerr", new Exception(errors.toString()));
        }
        
        Set<String> excludePrefixes = new HashSet<String>();
        excludePrefixes.add("xml");
        XmlUtil.removeAllDeclaratedNamespaces(document.getRootElement(), excludePrefixes);
        
        // The received exception is kept in _exceptionDoc while _sendException stays false, so
        // callers must check that flag to tell the two uses apart.
        _exceptionDoc = document;
        
        //set error of the sent message with inreplyto
        _idH.setMessageTrackingIDError(pipCode, inReplyToMessageTrackingID);
        
      } else if("0A1".equals(pipCode)) {
        TRACER.debug("Service Content is a Notification Of Failure.");
        
        try {

          // Unlike the other branches, the NoF root keeps its namespace; no RNIF namespace is
          // added before validation.
          document = XmlUtil.getDocument(part.getInputStream());

          //validate the notification of failure schema
          dtdName = RosettaNetConnector.getDtd(_ph, "Pip0A1FailureNotification", "");
          TRACER.debug("Validating notifiction of failure dtd... ");
          
          validationSuccess = Validator.validate(document, errors, dtdName, true);
          
          TRACER.debug("Validation successful: " + validationSuccess);
        
        } catch (Exception t) {
          TRACER.debug(t);
          validationSuccess = false;
        }
        
        // This branch ignores ErrorCheck: it either prepares an exception document or throws.
        if(validationSuccess == false) {
          _errorOccurred = true;
          if(_ph.getBoolProperty("RN.ErrorHandlingSignal")) {
            TRACER.debug(errors.toString());
            _sendException = true;
            _exceptionDoc = _rnException.getUnpSconValerrDoc("Service content validation failed.");
          } else {
            throw new VelnonexException("UnpSconValerr", new Exception(errors.toString()));
          }
        }
        // Set even after failed validation; the error flag then makes processMessage save the
        // message as erroneous.
        isNof = true;
        TRACER.debug("Acknowledge required...");
        _sendAck = true;
      } else {
        TRACER.debug("Service Content is an business action message for pip " + pipCode + ". Acknowledge required..." );
        
        // Set before validation, so the acknowledgement flag stays true even if validation fails.
        _sendAck = true;
        
        try {
          // Parse failures are only traced, leaving document null.
          document = XmlUtil.getDocument( part.getInputStream () );
        } catch(Exception t) {
          TRACER.debug(t);
        }
        
        
        //validate the service content
        if( validateServiceContent ){
          validationSuccess = false;
            // The DTD is looked up with the PIP_DTD key and the PIP code.
            InputSource dtdSource = RosettaNetConnector.getDtd(_ph, "PIP_DTD", pipCode);
            _ph.getProperty("PIP_DTD_TYPE." + pipCode, "DTD");
            TRACER.debug("Validating parsed service content against service content schema... ");
            TRACER.debug("content:" + XmlUtil.serializePretty(document));
            try {
              validationSuccess = Validator.validate(document, errors, dtdSource, true);
              TRACER.debug("Validation successful: " + validationSuccess);
            } catch(Exception t) {
              TRACER.debug(t);
              validationSuccess = false;
            }
        } else {
          // Disabled validation counts as success.
          validationSuccess = true;
        }
        
        if(validationSuccess == false) {
          _errorOccurred = true;
          if(_errorCheck) {
            if(_ph.getBoolProperty("RN.ErrorHandlingSignal")) {
              TRACER.debug(errors.toString());
              _sendException = true;
              _exceptionDoc = _rnException.getUnpSconValerrDoc("Service content validation failed.");
            } else {
              throw new VelnonexException("UnpSconValerr", new Exception(errors.toString()));
            }
          } else {
            TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("UnpSconValerr") + _rnException.getUnpSconValerrStr());
          }
          // Returning before isBusinessMessage is set keeps the message out of the BusinessMessage
          // category.
          return;
        }
        isBusinessMessage = true;
      }
      
      // Only business and NoF contents that got through without error or exception document reach
      // the duplicate check; acknowledgements and Exception signals are never checked.
      if(!_sendException && !_errorOccurred && !_isRecAck && !_isException) {
        TRACER.debug("Checking whether the received message was already processed...");
        //check whether the incoming action was already processed
        _messAlreadyProc = _idH.checkMessageAllreadyProcessed(pipCode, messageTrackingID, senderDuns);
        // A duplicate is answered with an exception document only under RN.ErrorHandlingSignal;
        // otherwise only _messAlreadyProc is set. _errorOccurred stays false either way, so
        // processMessage still saves the message in its normal category.
        if(_messAlreadyProc && _ph.getBoolProperty("RN.ErrorHandlingSignal")) {
          _sendException = true;
          _exceptionDoc = _rnException.getPrfActnGenerrDoc("Message already processed."); 
        }
      }
      
      //add the service content to the xml document
      if(document != null) {
        Element rootElement = document.getRootElement();
        _xmlDocument.getRootElement().add(rootElement.createCopy());
      }
      
    } else {
      // A wrong Content-Location is reported like a wrong MIME type, with an exception document, a
      // throw or a trace.
      _errorOccurred = true;
      if(_errorCheck) {
        if(_ph.getBoolProperty("RN.ErrorHandlingSignal")) {
          _sendException = true;
          _exceptionDoc = _rnException.getUnpSconReaderrDoc("Content location of the service content is wrong.");
        } else {
          throw new VelnonexException("UnpSconReaderr", _rnException.getUnpSconReaderrStr());
        }
      } else {
        TRACER.debug("Error checks are disabled but the following error occurred:" + IBISUtilsHandler.getErrorLangString("UnpSconReaderr") + _rnException.getUnpSconReaderrStr());
      }
    }
  }
}
