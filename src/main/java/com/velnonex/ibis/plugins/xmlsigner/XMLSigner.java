/*
 * Runs the XML signer plugin on a single input stream. It checks the input, property and output
 * stream arrays and parses the input into a DOM document. It then builds a model from the property
 * stream and picks a sign or verify action from the model's mode. The action performs its work and
 * then writes the result to the first output stream. Extra property and output streams are
 * ignored, but extra input streams are rejected.
 */
package com.velnonex.ibis.plugins.xmlsigner;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.XMLProcessorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XMLSigner implements I_IBISPluginInterface {

  @SuppressWarnings("PMD.AvoidCatchingGenericException")
  @Override
  public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
      OutputStream[] propertyOutputMessages) throws XMLSignerPluginException {
    InputStream inputMessage = validateInputMessages(inputMessages);
    InputStream propertyMessage = validatePropertyMessage(propertyMessages);
    OutputStream outputMessage = validateOutputMessages(outputMessages);

    Document readInputXML = readInputXML(inputMessage);

    IBISPropertyHandler propertyHandler = new IBISPropertyHandler(propertyMessage);
    XMLSignerPluginModel signerPluginModel = new XMLSignerPluginModel(propertyHandler);

    XMLSignerPluginAction xmlSignerPluginAction = getXMLSignerPluginAction(signerPluginModel);
    // Both calls receive the same parsed Document, so writeResult sees whatever perform left in
    // it.
    xmlSignerPluginAction.perform(inputMessage, readInputXML);
    xmlSignerPluginAction.writeResult(outputMessage, readInputXML);
  }

  private InputStream validateInputMessages(InputStream[] inputMessages) throws XMLSignerPluginException {
    // A null array, an empty array and a null first element all raise MissingInputMessage. This
    // test runs before the length test, so an array of two streams with a null first entry reports
    // the missing message rather than the count.
    if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
      throw new XMLSignerPluginException("MissingInputMessage");
    } else if (inputMessages.length != 1) {
      throw new XMLSignerPluginException("OnlyOneInputMessageSupported");
    } else {
      return inputMessages[0];
    }
  }

  private InputStream validatePropertyMessage(InputStream[] propertyMessages) throws XMLSignerPluginException {
    if (propertyMessages == null || propertyMessages.length == 0 || propertyMessages[0] == null) {
      throw new XMLSignerPluginException("MissingPropertyMessage");
    } else {
      return propertyMessages[0];
    }
  }

  private OutputStream validateOutputMessages(OutputStream[] outputMessages) throws XMLSignerPluginException {
    if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null) {
      throw new XMLSignerPluginException("MissingOutputMessage");
    } else {
      return outputMessages[0];
    }
  }

  private XMLSignerPluginAction getXMLSignerPluginAction(XMLSignerPluginModel signerPluginModel)
      throws XMLSignerPluginException {
    XMLSignerPluginMode signerPluginMode = signerPluginModel.getXMLSignerPluginMode();

    if (signerPluginMode == XMLSignerPluginMode.SIGN_XML) {
      return new XMLSignerPluginSignAction(signerPluginModel);
    } else if (signerPluginMode == XMLSignerPluginMode.VERIFY_XML) {
      return new XMLSignerPluginSignVerifierAction(signerPluginModel);
    } else {
      // The message lists the allowed modes as "signer, verifier".
      String allowedPluginModes = String.join(", ", XMLSignerPluginMode.SIGN_XML.getSignerMode(),
          XMLSignerPluginMode.VERIFY_XML.getSignerMode());
      String givenPluginMode = signerPluginMode.getSignerMode();
      throw new XMLSignerPluginException("Error.UnsupportedAction", givenPluginMode, allowedPluginModes);
    }
  }

  private Document readInputXML(InputStream inputMessage) throws XMLSignerPluginException {
    // Try-with-resources closes the caller's input stream when parsing ends, whether parsing
    // succeeds or fails.
    try (final InputStream is = inputMessage) {
      return XMLProcessorUtil.getDocumentBuilder(true).parse(is);
    } catch (IOException | ParserConfigurationException | SAXException ex) {
      throw new XMLSignerPluginException("Error.XMLSignFailedToReadXMLInput", ex);
    }
  }

}
