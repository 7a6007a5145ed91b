package com.velnonex.ibis.plugins.xslt;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is a utility class for converting the old version of xslt properties with java calls
 * to the newer version values.
 * 
 */
public class XSLTPropertyConverter {

  /**
   * Private constructor: the class offers only static methods and is never meant to be
   * instantiated.
   */
  private XSLTPropertyConverter() {
    Tracer.info("XSLTPropertyConverter utility class");
  }

  private static final IBISTracer Tracer = IBISTracer.getTracer(XSLTPropertyConverter.class);

  /** xslt namespace constants */
  public static final String XSLT_JAVA = "java:";

  /**
   * This method accepts property file name and xslt ( java call ) property as parameters , converts the value to
   * newer value version and updates the property file with the changes.
   *
   * @param propertyFileName the property file name
   * @param propertyStylesheet the xslt calls property of the module
   */
  public static void convertOldXsltStylesheetPropertyWithJavaCallsAndUpdateXsltTransformerProperty(
      String propertyFileName, String propertyStylesheet) {

    // Any failure is only logged as a warning; if it happens before save, the property file is
    // left unchanged.
    try {
      ModulePropertyHandler updatedModulePropertyHandler = new ModulePropertyHandler(propertyFileName);

      String xsltStyleSheetValue = updatedModulePropertyHandler.getProperty(propertyStylesheet);

      // The stylesheet is rewritten only when the property has a value; an empty or missing
      // stylesheet is not touched.
      if (StringUtil.isSet(xsltStyleSheetValue)) {
        String updatedXsltStyleSheetValue = getUpdatedXsltStyleSheetValue(xsltStyleSheetValue);
        updatedModulePropertyHandler.setProperty(new XMLDocumentProperty(propertyStylesheet, updatedXsltStyleSheetValue));
      }

      // An existing transformer setting is always switched to the Saxon enterprise factory. A
      // missing property stays missing.
      IBISProperty xsltTransformer = updatedModulePropertyHandler.get("xslt.transformer");
      if (xsltTransformer != null) {
        String xsltTransformerValue = xsltTransformer.getStringValue();
        if (xsltTransformerValue != null
            && !xsltTransformerValue.equalsIgnoreCase("com.saxonica.config.EnterpriseTransformerFactory")) {
          updatedModulePropertyHandler.setProperty("xslt.transformer",
              "com.saxonica.config.EnterpriseTransformerFactory");
        }
      }
      // Saves even when nothing changed.
      updatedModulePropertyHandler.save();
    } catch (Exception e) {
      Tracer.warn("ERROR: Unable to process stylesheet for : " + propertyFileName + " " + e.getMessage());
    }
  }

  /**
   * This method prefixes the java class namespaces found in the given xslt stylesheet with the java: prefix.
   *
   * @param xsltStyleSheetValue the xlst stylesheet value
   * @return the updated xslt style sheet value
   */
  public static String getUpdatedXsltStyleSheetValue(String xsltStyleSheetValue) {
    String updatedXsltStyleSheetValue = xsltStyleSheetValue;
    Tracer.debug("Adapting java calls for old xslt module version");
    try {

      // Namespaces are collected from the original text. A stylesheet that is already converted
      // yields none, because "java:" fails the class name check, so running this twice changes
      // nothing.
      List<String> nameSpaceList = getNameSpaces(xsltStyleSheetValue);
      for (String nameSpace : nameSpaceList) {
        if (xsltStyleSheetValue.contains(nameSpace)) {
          // Every occurrence gets the prefix, including ones already prefixed. The same namespace
          // can also be listed more than once. The next call folds the result back, e.g.
          // "java:java.util.ArrayList" becomes "java:java:java.util.ArrayList" and then
          // "java:java.util.ArrayList" again.
          updatedXsltStyleSheetValue = updatedXsltStyleSheetValue.replaceAll(nameSpace, XSLT_JAVA + nameSpace);
          updatedXsltStyleSheetValue = handleMultipleJavaCallOccurrence(updatedXsltStyleSheetValue, nameSpace);
        }
      }
    } catch (Exception e) {
      Tracer.warn("ERROR: Unable to update stylesheet " + e.getMessage());
    }
    return updatedXsltStyleSheetValue;
  }

  /**
   * This method Handles Multiple Java Calls Occurrence in xslt style sheet during import/Restore.
   *
   * @param xsltStyleSheet the xslt style sheet
   * @param xsltExt the java class namespace
   * @return the string
   */
  public static String handleMultipleJavaCallOccurrence(String xsltStyleSheet, String xsltExt) {
    Tracer.debug("Handling Multiple Java Calls Occurrence in xslt style sheet during import/Restore");
    // Removes one doubled prefix per occurrence, so three stacked prefixes would become two, not
    // one.
    return xsltStyleSheet.replaceAll(XSLT_JAVA + XSLT_JAVA + xsltExt, XSLT_JAVA + xsltExt);
  }

  /**
   * This method gets name spaces from the document by querying the document nodes
   *
   * @param xmlDoc the xml doc
   * @return the name spaces
   */
  public static List<String> getNameSpaces(String xmlDoc) {

    //List to store all the class name spaces existing in the document.

    List<String> nameSpaceList = new ArrayList<String>();

    // On a parse or XPath error, the namespaces found so far are returned; this may be an empty
    // list, never null.
    try {
      //Converting the xmlDoc to Document object .
      Document xmlDocument = XmlW3CUtil.getDocument(xmlDoc);

      //Getting the X path instance
      XPath xPath = XPathFactory.newInstance().newXPath();

      // Selects the in-scope namespace nodes of every element, so one declaration is returned once
      // per element under it, and the implicit xml namespace is included too.
      String expression = "//namespace::*";

      //Fetching data from the doc.
      NodeList nodelist = (NodeList) xPath.compile(expression).evaluate(xmlDocument, XPathConstants.NODESET);

      //Looping for all the items fetched in the document.
      for (int numOfNodes = 0; numOfNodes < nodelist.getLength(); numOfNodes++) {

        //Fetching each items in the array.
        Node myNodes = nodelist.item(numOfNodes);

        //Split the string to get the nodename and the namespace.
        //Sample: xsltns="java:java.util.ArrayList"
        if (myNodes.toString().contains("=")) {

          //Splitting the string.
          String[] myNode = myNodes.toString().split("[\\=]");

          //Getting the class name from th string.
          String classname = myNode[1].substring(1, myNode[1].length() - 1);

          // The value has had its surrounding quotes removed. It is kept only if it names a class
          // that can be loaded, so ordinary namespace URIs are dropped.
          if (isFullyQualifiedClassname(classname)) {
            nameSpaceList.add(classname);
          }
        }
      }
    } catch (Exception e) {
      Tracer.warn("ERROR: Error occurred during getNameSpaces call !! " + e.getMessage());
    }
    return nameSpaceList;
  }

  /**
   * this method determines if the supplied classname follows the pattern of a FullyQualifiedClassname
   * and can be loaded.
   * <p>
   * The following rules apply to a package name:
   * <ul>
   * <li>the fully qualified name of a package has at least one part</li>
   * <li>every part of a package name consists of characters
   * that are valid in an identifier</li>
   * <li>every part of a package name starts with a character
   * that is valid as first character for an identifier</li>
   * </p>
   * Here are some examples of legal package names:
   * <ul>
   * <li>com.foo.bar</li>
   * <li>java.lang</li>
   * <li>com.sun.tools.xjc</li>
   * </ul>
   * Here are some examples of illegal package names:
   * <ul>
   * <li>com.sun..net</li>
   * <li>com.sun.foo^bar.baz</li>
   * <li>com.sun.2cows</li>
   * </ul>
   * @param classname the class name to check
   * @return true if the class name is valid and the class can be loaded
   */
  public static boolean isFullyQualifiedClassname(String classname) {
    if (classname == null) {
      return false;
    }
    // split drops trailing empty strings, so "com.foo." passes this syntax check. A leading or
    // inner empty part, as in ".com" or "com..foo", fails at the DONE check. A string made only of
    // dots gives no parts.
    String[] parts = classname.split("[\\.]");
    if (parts.length == 0) {
      return false;
    }
    for (String part : parts) {
      CharacterIterator iter = new StringCharacterIterator(part);
      char nameSpaceCharacter = iter.first();
      if (nameSpaceCharacter == CharacterIterator.DONE) {
        return false;
      }
      // Identifier-ignorable characters are accepted anywhere in a part.
      if ((!Character.isJavaIdentifierStart(nameSpaceCharacter)) && (!Character.isIdentifierIgnorable(nameSpaceCharacter))) {
        return false;
      }
      for (nameSpaceCharacter = iter.next(); nameSpaceCharacter != CharacterIterator.DONE; nameSpaceCharacter = iter.next()) {
        if ((!Character.isJavaIdentifierPart(nameSpaceCharacter)) && (!Character.isIdentifierIgnorable(nameSpaceCharacter))) {
          return false;
        }
      }
    }
    // Class.forName also initialises the class. A name that passes the syntax check but cannot be
    // loaded returns false.
    try {
      Class.forName(classname);
      return true;
    } catch (Exception e) {
    }
    return false;
  }
}
