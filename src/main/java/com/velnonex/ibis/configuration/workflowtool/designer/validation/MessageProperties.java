/*
 * Answers lookups by message id for validation messages. Severity and the fatal flag come from
 * attributes of the matching message element in an XML resource, parsed once per instance. The
 * short and long texts come from language strings keyed by the id. If the resource can't be read
 * or parsed, the error is logged and the document stays null, so every id is treated as unknown:
 * getLevel gives Information and isFatal gives false. setLevel changes only the in-memory
 * document.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XMLProcessorUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MessageProperties {

  private static final IBISTracer Tracer = IBISTracer.getTracer(MessageProperties.class);

  /**
   * Parsed when the instance is constructed; null if loading failed.
   */
  private final Document xmlFile = readValidationMessagesDocument();

  private Document readValidationMessagesDocument() {
    try {
      return XMLProcessorUtil.getDocumentBuilder(false).parse(getClass().getResourceAsStream("/com/velnonex/ibis/configuration/workflowtool/designer/validation/validation-messages.xml"));
    } catch (IOException ex) {
      Tracer.error("could not find configuration file", ex);
    } catch (ParserConfigurationException | SAXException ex) {
      Tracer.error("could not parse configuration file", ex);
    }
    return null;
  }

  public String getLongText(String id) {
    return BasePanel.getLangString("ValidateDiagram.Messages." + id + ".FullText");
  }

  public String getShortText(String id) {
    return BasePanel.getLangString("ValidateDiagram.Messages." + id + ".ShortText");
  }

  /**
   * Matching ignores case; a missing message, a missing attribute or an unrecognised value all
   * give Information.
   */
  public ValidationResult.Type getLevel(String id) {
    final String level = valueOfAttribute(getNodeForMessage(id), "type");
    if (level.equalsIgnoreCase("error")) {
      return ValidationResult.Type.Error;
    }
    else if (level.equalsIgnoreCase("warning")){
      return ValidationResult.Type.Warning;
    }
    else if (level.equalsIgnoreCase("badPractice")){
      return ValidationResult.Type.BadPractice;
    }
    return ValidationResult.Type.Information;
  }

  /**
   * Writes the enum name, for example "BadPractice", which getLevel reads back because it ignores
   * case. Does nothing if no message has this id.
   */
  public void setLevel(String id, ValidationResult.Type level){
    Element messageElement = getNodeForMessage(id);
    if (messageElement != null){
      messageElement.setAttribute("type", level.toString());
    }
  }

  public boolean isFatal(String id) {
    final String fatalValue = valueOfAttribute(getNodeForMessage(id), "fatal");
    // Any value other than "" or exactly "false" counts as fatal. For example "true" is fatal, and
    // so is "FALSE", because this comparison is case-sensitive.
    return !(fatalValue.equals("") || fatalValue.equals("false"));
  }

  /**
   * Linear scan over all message elements below the root, and the first one whose name attribute
   * equals the id wins.
   */
  private synchronized Element getNodeForMessage(String id) {
    if (xmlFile == null) {
      return null;
    }
    final NodeList messages = xmlFile.getDocumentElement().getElementsByTagName("message");
    for (int i = 0; i < messages.getLength(); ++i) {
      Element messageElement = (Element) messages.item(i);
      if (messageElement.getAttribute("name").equals(id)) {
        return messageElement;
      }
    }
    return null;
  }

  /**
   * A missing element is mapped to "", so callers can compare strings without null checks.
   */
  private String valueOfAttribute(Element messageNode, String attributeName) {
    if (messageNode == null) {
      return "";
    }
    final String attributeValue = messageNode.getAttribute(attributeName);
    return attributeValue != null ? attributeValue : "";

  }

}
