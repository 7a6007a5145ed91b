/*
 * Prefixes fully qualified class names used as XPath namespace values with "java:" in three places
 * of a workflow: the namespace map of each module's data assignments, the namespacesMap children
 * inside dom4j frame elements, and namespacesMap map properties of a module. Each place checks the
 * value with XSLTPropertyConverter.isFullyQualifiedClassname, prepends the prefix, then calls
 * handleMultipleJavaCallOccurrence to collapse a doubled prefix. For module properties the
 * property is serialized with IBISPropertyExternalizer, read back as text, parsed as XML with
 * XPath to recover name/value pairs, and rebuilt as a new MapProperty. Parse and conversion
 * failures are caught and logged as warnings.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.plugins.xslt.XSLTPropertyConverter;
import com.velnonex.ibis.server.cache.ispn.externalizer.IBISPropertyExternalizer;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.dom4j.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathPropertyConverter {

  private static final IBISTracer Tracer = IBISTracer.getTracer(XPathPropertyConverter.class);

  /**
   * Prefix that marks a namespace value as a Java class reference; doubled occurrences are
   * collapsed by handleMultipleJavaCallOccurrence.
   */
  public static final String XPATH_JAVA = "java:";
  /**
   * Name of the namespace map property, also used as a substring test on serialized frame XML.
   */
  public static final String NAMESPACES_MAP = "namespacesMap";

  /**
   * Forbidden - this is a utility class
   */
  private XPathPropertyConverter() {
    Tracer.info("XPathPropertyConverter utility class");
  }

  /**
   * To prepend java: for old xpath entries under dataAssignments of WorkflowModuleData
   * 
   * @param wfModuleData The module Data
   */
  public static void updateWorkflowVariableAssignment(WorkflowModuleData wfModuleData) {
    Map<String, String> nameSpaceMap = wfModuleData.getDataAssignments().getNamespaces();
    Map<String, String> updatedNameSpaceMap = new HashMap<>();
    // A new map is filled rather than editing the source map while iterating over it; an entry
    // whose conversion throws is logged and left out of the new map.
    for (Map.Entry<String, String> entry : nameSpaceMap.entrySet()) {
      try {
        if (XSLTPropertyConverter.isFullyQualifiedClassname(entry.getValue())) {
          // replaceAll treats the value as a regular expression that matches itself, so for
          // example "com.x.Y" becomes "java:com.x.Y".
          String updatedValue = entry.getValue()
              .replaceAll(entry.getValue(), XPATH_JAVA + entry.getValue());
          updatedValue = handleMultipleJavaCallOccurrence(updatedValue, entry.getValue());
          updatedNameSpaceMap.put(entry.getKey(), updatedValue);
        } else {
          updatedNameSpaceMap.put(entry.getKey(), entry.getValue());
        }
      } catch (Exception e) {
        Tracer.warn("ERROR: Unable to update namespace for variable assignment : " + e.getMessage());
      }
    }
    wfModuleData.getDataAssignments().setNamespaces(updatedNameSpaceMap);
  }

  /**
   * To prepend java: for old xpath entries under wData.getFramesAsDom4JElements()
   * 
   * @param wData The workflow Data
   */
  public static void updateWorkflowFrames(WorkflowData wData) {
    List<Element> elementList = new ArrayList<>();
    for (Element wfModuleFrame : wData.getFramesAsDom4JElements()) {
      // The test is a substring match on the whole serialized frame; frames without it are kept
      // unchanged, and list order is preserved.
      if (wfModuleFrame.asXML().contains(NAMESPACES_MAP)) {
        Tracer.debug("Updating xpath properties under frame");
        elementList.add(getUpdatedXpathProperty(wfModuleFrame));
      } else {
        elementList.add(wfModuleFrame);
      }
    }
    wData.setFramesAsDom4JElements(elementList);
  }

  /**
   * To prepend java: for old xpath entries under wfModuleData.getWFModulePropertyHandler() If
   * namespacesMap exists
   * 
   * @param wfModuleData The module Data
   */
  public static void updateWorkflowModules(WorkflowModuleData wfModuleData) {
    // Modules without a property handler are skipped.
    if (wfModuleData.getWFModulePropertyHandler() != null) {
      List<IBISProperty> modulePropertyList =
          wfModuleData.getWFModulePropertyHandler().getPropertyList();
      for (IBISProperty moduleProperty : modulePropertyList) {
        // Only a non-empty MapProperty whose name equals namespacesMap, ignoring case, is
        // rewritten.
        if (moduleProperty instanceof MapProperty
            && moduleProperty.getName().equalsIgnoreCase(NAMESPACES_MAP)
            && (!((MapProperty) moduleProperty).getMapValue().isEmpty())) {
          if (StringUtil.isSet(moduleProperty.getStringValue())) {
            Tracer.debug("Updating xpath properties for module : "
                + wfModuleData.getModuleNameAndId());
            // The replacement is a new MapProperty built from the parsed entries, always named
            // namespacesMap in that exact case.
            wfModuleData.getWFModulePropertyHandler()
                .setProperty(getUpdatedXpathProperty(moduleProperty));
          } else {
            Tracer.warn("Unable to update xpath properties for module : "
                + wfModuleData.getModuleNameAndId());
          }
        }
      }
    }
  }

  /**
   * To update namespacesMap under wfModuleData.getWFModulePropertyHandler()
   * 
   * @param moduleProperty
   */
  private static IBISProperty getUpdatedXpathProperty(IBISProperty moduleProperty) {
    // The property is turned into text by serializing it and reading the bytes back;
    // getNameSpacesMap then parses that text as XML.
    String xpathPropertyValue = readOutputStream(moduleProperty);
    Tracer.debug("Adapting java calls for old xpath entries");
    MapProperty updatedMapProps = new MapProperty(NAMESPACES_MAP);
    // On a failure the returned property keeps only the entries added so far, possibly none.
    try {
      Map<String, String> nameSpaceList = getNameSpacesMap(xpathPropertyValue);
      for (Map.Entry<String, String> entry : nameSpaceList.entrySet()) {
        if (XSLTPropertyConverter.isFullyQualifiedClassname(entry.getValue())) {
          String updatedValue = entry.getValue()
              .replaceAll(entry.getValue(), XPATH_JAVA + entry.getValue());
          updatedValue = handleMultipleJavaCallOccurrence(updatedValue, entry.getValue());
          updatedMapProps.setProperty(new StringProperty(entry.getKey(), updatedValue));
        } else {
          updatedMapProps.setProperty(new StringProperty(entry.getKey(), entry.getValue()));
        }
      }
    } catch (Exception e) {
      Tracer.warn("Unable to update namespace for xpath property : " + e.getMessage());
    }
    return updatedMapProps;

  }

  private static Element getUpdatedXpathProperty(Element workflowModules) {
    Tracer.debug("Adapting java calls for old xpath element");
    // Walks three levels: children whose XML contains "Properties", their children whose XML
    // contains namespacesMap, and each child of those, which is edited in place; the same element
    // is returned.
    for (Element wfElement : workflowModules.elements()) {
      if (wfElement.asXML().contains("Properties")) {
        for (Element propElement : wfElement.elements()) {
          if (propElement.asXML().contains(NAMESPACES_MAP)) {
            for (Element nsElement : propElement.elements()) {
              updateNameSpaceOnXpathElement(nsElement);
            }
          }
        }
      }
    }
    return workflowModules;
  }

  /**
   * To update xpath namespace on frame element
   * 
   * @param nsElement Data
   */
  private static void updateNameSpaceOnXpathElement(Element nsElement) {
    try {
      if (XSLTPropertyConverter.isFullyQualifiedClassname(nsElement.getStringValue())) {
        String updatedValue = nsElement.getStringValue()
            .replaceAll(nsElement.getStringValue(), XPATH_JAVA + nsElement.getStringValue());
        updatedValue = handleMultipleJavaCallOccurrence(updatedValue, nsElement.getStringValue());
        // setText replaces the element's content with the prefixed value, and values not
        // recognized as class names are left untouched.
        nsElement.setText(updatedValue);
      }
    } catch (Exception ex) {
      Tracer.warn("ERROR: Unable to update namespace on xpath element : " + ex.getMessage());
    }
  }

  /**
   * If a xpath property was already updated, update it to avoid multiple occurrence of java:
   * 
   * @param nameSpaceProperty property to be udated
   * @param nameSpace if property has qualified names
   */
  private static String handleMultipleJavaCallOccurrence(String nameSpaceProperty,
      String nameSpace) {
    Tracer.debug("Handling Multiple Java Calls Occurrence");
    // Example: nameSpaceProperty "java:java:com.x.Y" with nameSpace "com.x.Y" becomes
    // "java:com.x.Y", while a single prefix is returned unchanged.
    return nameSpaceProperty.replaceAll(XPATH_JAVA + XPATH_JAVA + nameSpace, XPATH_JAVA + nameSpace);
  }

  /**
   * To get NamespacesList from namespacesMap
   * 
   * @param xmlDoc property to be udated
   * @return namespaceList
   */
  private static Map<String, String> getNameSpacesMap(String xmlDoc) {
    Map<String, String> nameSpaceMap = new HashMap<>();
    try {
      Document xmlDocument = XmlW3CUtil.getDocument(xmlDoc);
      XPath xPath = XPathFactory.newInstance().newXPath();
      // Selects the name attribute of every Property element nested directly in the root Property.
      String expression = "/Property/Property/@name";
      NodeList nodelist =
          (NodeList) xPath.compile(expression).evaluate(xmlDocument, XPathConstants.NODESET);
      for (int numOfNodes = 0; numOfNodes < nodelist.getLength(); numOfNodes++) {
        Node propNameNode = nodelist.item(numOfNodes);
        // Relies on the attribute node's toString rendering as name="value"; the split on = and
        // the substring drop the quotes, so name="ns1" gives ns1.
        if (propNameNode.toString().contains("name")) {
          String[] nameNode = propNameNode.toString().split("=");
          String classname = nameNode[1].substring(1, nameNode[1].length() - 1);
          // The recovered name is spliced into a second expression to fetch that element's text
          // nodes.
          String classExpression =
              "/Property/Property[@name='" + classname + "']/text()";
          NodeList namespaceList =
              (NodeList) xPath.compile(classExpression).evaluate(xmlDocument, XPathConstants.NODESET);
          for (int noOfNamespaceNodes = 0; noOfNamespaceNodes < namespaceList
              .getLength(); noOfNamespaceNodes++) {
            Node nsNode = namespaceList.item(noOfNamespaceNodes);
            // A text node renders as [#text: value], so splitting on "[#text:" leaves " value]"
            // and the substring strips the leading space and the closing bracket. A later text
            // node for the same name overwrites an earlier one.
            if (nsNode.toString().contains("#text")) {
              String[] textNode = nsNode.toString().split("\\[#text:");
              String namespaceValue = textNode[1].substring(1,
                  textNode[1].length() - 1);
              nameSpaceMap.put(classname, namespaceValue);
            }
          }
        }
      }
    } catch (Exception ex) {
      Tracer.warn("ERROR: Unable to handle Multiple Java Calls Occurrence" + ex.getMessage());
    }
    return nameSpaceMap;
  }

  /**
   * To read property output stream
   * 
   * @param moduleProperty
   */
  private static String readOutputStream(IBISProperty moduleProperty) {
    // The try-with-resources in writePropertyInOutputStream closes the wrapping stream before the
    // buffer is read back here.
    FastByteArrayOutputStream outputStream = new FastByteArrayOutputStream();
    writePropertyInOutputStream(outputStream, moduleProperty);

    StringBuilder stringBuilder = new StringBuilder();
    BufferedReader reader =
        new BufferedReader(new InputStreamReader(outputStream.getInputStream()));
    String line;
    String updatedStylesheetValue = "";
    try {
      // Each line gets a platform line separator appended, so the text ends with one; a read
      // failure returns the empty string rather than partial text.
      while ((line = reader.readLine()) != null) {
        stringBuilder.append(line).append(System.lineSeparator());
      }
      updatedStylesheetValue = stringBuilder.toString();
    } catch (Exception ex) {
      Tracer.warn("ERROR: Unable to read property stream: " + ex.getMessage());
    }

    return updatedStylesheetValue;
  }

  /**
   * Write the serialized property into the output stream
   * 
   * @param outputStream The output stream where the property should be written
   * @param moduleProperty
   */
  private static void writePropertyInOutputStream(OutputStream outputStream, IBISProperty moduleProperty) {
    try (DataOutputStream dataOutputStream = new DataOutputStream(outputStream)) {
      // A null property writes nothing, leaving the buffer empty.
      if (moduleProperty != null) {
        IBISPropertyExternalizer propertyExternalizer = new IBISPropertyExternalizer();
        propertyExternalizer.writeObject(dataOutputStream, moduleProperty);
      }
    } catch (Exception ex) {
      Tracer.warn("ERROR: Unable to write process id information : " + ex.getMessage());
    }
  }

  public static void updateWorkflowXpathVersion(WorkflowData workflowData) {
    // The version is set unconditionally, whatever value the workflow had before.
    workflowData.setXPathVersion("3.1");
  }
}
