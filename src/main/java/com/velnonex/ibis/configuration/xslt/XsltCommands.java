package com.velnonex.ibis.configuration.xslt;

import com.velnonex.ibis.configuration.utils.XmlUtilUI;

import java.util.List;
import java.util.Locale;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Utility class for handling the command description file. 
 * Globally available. 
 */
public class XsltCommands {


  private static final String NAME = "name";
  private static final String DEFAULT = "default";
  private static final String POSITION = "position";
  private static final String BEFORE = "before";
  private static final String AFTER = "after";

  private static final String COMMAND_LIST_ONE = "One";

  private static final String COMMAND_LIST_TWO= "Two";

  private static final String COMMAND_LIST_THREE = "Three";

  private static final String DESCRIPTION_START = "description[@xml:lang='";

  private static final String DESCRIPTION_END = "']";

  private static final String ATTRIBUTE_START = "attribute[@name='";

  private static final String ATTRIBUTE_VERSION ="' and (not(@version) or @version='";

  private static final String ATTRIBUTE_VERSION_END ="')]/";

  private static final String ATTRIBUTE_END = "']/";

  private static final String TYPE = "@type";

  private static final String NECESSARY = "@necessary";


  /**
   * The three description trees are loaded once, when the class is first used, and every lookup
   * reads them as shared state. Only the getCommandList methods hand out copies; other callers get
   * the shared elements.
   */
  static Element commandsRoot10 =  XmlUtilUI.getDocumentUI(XsltCommands.class.getResourceAsStream("XsltCommands10.xml")).getRootElement();
  static Element commandsRoot20 =  XmlUtilUI.getDocumentUI(XsltCommands.class.getResourceAsStream("XsltCommands20.xml")).getRootElement();
  static Element commandsRoot30 =  XmlUtilUI.getDocumentUI(XsltCommands.class.getResourceAsStream("XsltCommands30.xml")).getRootElement();

  private XsltCommands() {
  }

  /**
   * Gets the description XML tag for the given command.
   */
  public static Element description(String unQualifiedName) {
    // Only the 3.0 description tree is consulted here, whatever version is being edited. Returns
    // null when the tree has no child with this name.
    return commandsRoot30.element(unQualifiedName);
  }

  /**
   * Looks up and returns the help text for the given tag name
   */
  public static String getElementHelp(String elementName) { // de or en
    // is determined by the set language
    String code = Locale.getDefault().getLanguage();
    // Only German and English descriptions are looked up. Any other default language falls back to
    // English, so "fr" reads description[@xml:lang='en'].
    if (!(code.equals("de") || code.equals("en"))) { // and the available
      // languages are
      // checked
      code = "en"; // english is the fallback
    }
    // The command must exist in the 3.0 tree. Otherwise element() yields null and this call throws
    // instead of returning empty text.
    return commandsRoot30.element(elementName).valueOf(
        DESCRIPTION_START + code + DESCRIPTION_END);
  }

  /**
   * Looks up and returns the help text for the given tag and attribute names
   */
  public static String getAttributeHelp(String elementName, String attributeName) {
    // is determined by the set language
    String code = Locale.getDefault().getLanguage();
    if (!(code.equals("de") || code.equals("en"))) { // and the
      // available
      // languages are
      // checked
      code = "en"; // english is the fallback
    }
    // The query for select in English is attribute[@name='select']/description[@xml:lang='en'].
    // valueOf returns "" when nothing matches.
    return commandsRoot30.element(elementName).valueOf(
        ATTRIBUTE_START + attributeName + "']/" + DESCRIPTION_START + code
        + DESCRIPTION_END);
  }

  public static String getAttributeValues(String elementName, String attributeName, String version) {
    if (version.equals("2.0")) {
      return commandsRoot20.element(elementName).valueOf(
          ATTRIBUTE_START + attributeName + ATTRIBUTE_VERSION + version
          + ATTRIBUTE_VERSION_END + TYPE);
    } else if (version.equals("1.0")) {
      return commandsRoot10.element(elementName).valueOf(
          ATTRIBUTE_START + attributeName + ATTRIBUTE_VERSION + version
          + ATTRIBUTE_VERSION_END + TYPE);
    }
    return commandsRoot30.element(elementName).valueOf(
        ATTRIBUTE_START + attributeName + ATTRIBUTE_VERSION + version
        + ATTRIBUTE_VERSION_END + TYPE);
  }

  /**
   * Looks up and determines whether the given attribute is necessary for the
   * given command.
   */
  public static boolean isAttributeNecessary(String elementName, String attributeName) {
    // Any non-empty @necessary counts, so necessary="false" also returns true.
    return commandsRoot30.element(elementName).valueOf(
        ATTRIBUTE_START + attributeName + ATTRIBUTE_END + NECESSARY).length() > 0;
  }



  /**
   * Determines whether the command with the given name has an attribute of
   * type XPATH.
   */
  public static boolean hasCommandAnXPathAttribute(String name) {
    Element description = XsltCommands.description(name);
    if (description == null) {
      return false;
    }
    return hasCommandAnXPathAttribute(description);
  }

  /**
   * Determines whether the command that is described by the given
   * {@link Element} has an attribute of type XPATH.
   */
  public static boolean hasCommandAnXPathAttribute(Element description) {
    // Only the names test, match and select decide this. The attribute's declared type is not
    // checked.
    List<Element> children = description.elements("attribute");
    String name;
    for (Element child : children) {
      name = child.attributeValue(NAME);
      if ("test".equals(name) || "match".equals(name) || "select".equals(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a new element representing the tag that is described by the given
   * {@link Element}. "Description" might be the description element for the
   * tag.
   * <p>
   * Also adds necessary attributes and sub elements, so they are not missing.
   */
  public static Element create(Element description) {
    Element element = null;
    if (description != null) {
      // The new element takes the description's QName, so description children must be named after
      // the commands they describe.
      element = DocumentHelper.createElement(description.getQName());
      // Add necessary attributes
      for (Node value : description.createXPath(
          "attribute[@necessary='true' or @create='true']").selectNodes(description)) {
        Element necessaryAttribute = (Element) value;
        String name = necessaryAttribute.attributeValue(NAME);
        // XPath attributes are not created here, see createXPathAttribute
        if (!name.equals("select") && !name.equals("test") && !name.equals("match")) {
          element.addAttribute(name, necessaryAttribute.attributeValue(DEFAULT, ""));
        }
      }
      // Add necessary sub elements
      for (Node node : description.createXPath(
          "content/*[@quantifier='+' or @quantifier='?']").selectNodes(description)) {
        Element child = (Element) node;
        // Both required ('+') and optional ('?') children get exactly one instance. The recursion
        // ends only if no description requires itself through its content.
        element.add(create(description(child.getName())));
      }
    }
    return element;
  }

  /**
   * Creates and adds to the given element the an attribute of type XPATH.
   * Might be the attribute select, test or match. Depends on the given
   * element.
   * <p>
   * If the element has such an attribute, then the given element is modified
   * and the attribute is returned.
   * If the element has not such an attribute, then it remains unchanged and
   * null is returned.
   */
  public static Attribute createXPathAttribute(Element element, String version) {
    Element description = XsltCommands.description(element.getName());
    Attribute xpathAttr = null;
    if (description != null) {
      // If several XPath attributes are valid for this version, the first in document order wins.
      Element xpathElement = (Element) description.selectSingleNode(
          "attribute[(@name='select' or @name='match' or @name='test') and (not(@version) or @version='" +version + "')]");
      if (xpathElement != null) {
        String name = xpathElement.attributeValue(NAME);
        String value = xpathElement.attributeValue(DEFAULT);
        // A missing default becomes an empty value, so the attribute exists afterwards and can be
        // returned.
        element.addAttribute(name, value != null ? value : "");
        xpathAttr = element.attribute(name);
      }
    }
    return xpathAttr;
  }

  /**
   * Returns if the command is to be placed before
   */
  public static boolean isBefore(Element description) {
    // A command without a position attribute counts as placed after.
    return description.attributeValue(POSITION, AFTER).equals(BEFORE);
  }

  /**
   * Returns command model for editing.
   */
  public static Document getCommandListVersion1() {
    // The clone keeps edits to the returned document out of the shared description tree.
    return DocumentHelper.createDocument((Element) commandsRoot10.element(
        COMMAND_LIST_ONE).clone());
  }

  public static Document getCommandListVersion2() {
    return DocumentHelper.createDocument((Element) commandsRoot20.element(
        COMMAND_LIST_TWO).clone());
  }

  public static Document getCommandListVersion3() {
    return DocumentHelper.createDocument((Element) commandsRoot30.element(
        COMMAND_LIST_THREE).clone());
  }

}
