package com.velnonex.ibis.server.unittest.model;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Class represents an XSLT validation script instance.
 */
public class UnitTestBreakPointXSLTValidation {

   private static final IBISTracer Tracer = IBISTracer.getTracer(UnitTestBreakPointXSLTValidation.class);

   private static final String ELEMENT_NAME_STYLESHEET = "stylesheet";

   private static final String ELEMENT_NAME_SCRIPT = "script";

   private static final String ATTRIBUTE_NAME_USEDATASTREAM = "useDataStream";

   private static final String ATTRIBUTE_NAME_USEVARIABLE = "useVariable";

   private static final String ATTRIBUTE_NAME_NODE = "node";

   private static final String ATTRIBUTE_NAME_VARIABLENAME = "variableName";

   /**
    * This holds the script as XML text. The String constructor stores it unchecked; it is only
    * parsed in asXML.
    */
   private String fXSLTScript = "";

   private String fXPath = "";

   private boolean fUseDataStream = false;

   private String fVariableName = "";

   private boolean fUseVariable = false;

   /**
    * Constructs a new UnitTestBreakPointXSLTValidation instance
    */
   public UnitTestBreakPointXSLTValidation() {
   }

   /**
    * Constructs a new UnitTestBreakPointXSLTValidation instance
    * with a given XML document as {@link Element}
    */
   public UnitTestBreakPointXSLTValidation(Element scriptElement) {
      parse(scriptElement);
   }

   /**
    * Constructs a new UnitTestBreakPointXSLTValidation instance with a given XSLT script as string
    */
   public UnitTestBreakPointXSLTValidation(String xsltScript) {
      setXSLTScript(xsltScript);
   }

   /**
    * Returns the flag, if XPath should be used
    * 
    * @return The flag, if XPath should be used
    */
   public boolean getUseDataStream() {
      return this.fUseDataStream;
   }

   /**
    * Returns the flag, if local variable name should be used
    * 
    * @return The flag, if local variable name should be used
    */
   public boolean getUseVariable() {
      return this.fUseVariable;
   }

   /**
    * Returns the fXPath
    * 
    * @return the fXPath
    */
   public String getXPath() {
      return this.fXPath;
   }

   /**
    * Returns the XSLT script
    * 
    * @return An XSLT validation script
    */
   public String getXsltScript() {
      return this.fXSLTScript;
   }

   /**
    * Returns an XML Element representation of this instance
    * 
    * @return An {@link Element} representation of this instance
    */
   public Element asXML() {

      // The script is parsed and its root element added as the only child. For an unset script, or
      // one that fails to parse, there is no child, but the attributes are still written.
      Element scriptElement = DocumentHelper.createElement(ELEMENT_NAME_SCRIPT);

      String xsltScript = getXsltScript();

      if (StringUtil.isSet(xsltScript)) {
         try {
            // Each call parses the text again, so every returned element has its own fresh tree.
            scriptElement.add(XmlUtil.getDocument(new StringReader(xsltScript)).getRootElement());
         } catch (VelnonexException e) {
            Tracer.error("asXML()", e);
         }
      }

      boolean useDs = getUseDataStream();
      scriptElement.addAttribute(ATTRIBUTE_NAME_USEDATASTREAM, Boolean.toString(useDs));

      // node is written only with useDataStream, and parse reads a missing node as an empty
      // string.
      if (useDs) {
         scriptElement.addAttribute(ATTRIBUTE_NAME_NODE, getXPath());
      }

      boolean useVar = getUseVariable();
      scriptElement.addAttribute(ATTRIBUTE_NAME_USEVARIABLE, Boolean.toString(useVar));

      // variableName is written only with useVariable; a missing one parses as an empty string.
      if (useVar) {
         scriptElement.addAttribute(ATTRIBUTE_NAME_VARIABLENAME, getVariableName());
      }

      return scriptElement;
   }

   /**
    * Parse this instance from the given element
    * 
    * @param scriptElement
    *           An XML {@link Element} instance
    */
   private void parse(Element scriptElement) {
      // A null element leaves all defaults, including an empty script.
      if (scriptElement == null) {
         return;
      }

      // Only a child named stylesheet is read. asXML adds the script's own root, so a script whose
      // root has another name does not come back after the round trip.
      setStylesheet(scriptElement.element(ELEMENT_NAME_STYLESHEET));

      setUseDataStream(Boolean.parseBoolean(scriptElement.attributeValue(ATTRIBUTE_NAME_USEDATASTREAM, "false")));
      setUseVariable(Boolean.parseBoolean(scriptElement.attributeValue(ATTRIBUTE_NAME_USEVARIABLE, "false")));
      setVariableName(scriptElement.attributeValue(ATTRIBUTE_NAME_VARIABLENAME, ""));
      setXPath(scriptElement.attributeValue(ATTRIBUTE_NAME_NODE, ""));

   }

   /**
    * Sets the fVariableName
    * 
    * @param variableName
    *           the variableName to set
    */
   public void setVariableName(String variableName) {
      this.fVariableName = variableName;
   }

   /**
    * Returns the local variable name set by {@link #setVariableName(String)}
    * 
    * @return The corresponding local variable name
    */
   public String getVariableName() {
      return this.fVariableName;
   }

   /**
    * Sets the XSLT stylesheet from the given element
    * 
    * @param stylesheetElement
    *           An XML {@link Element} instance
    */
   private void setStylesheet(Element stylesheetElement) {
      if (stylesheetElement == null) {
         return;
      }
      // The element is stored as serialized text, so later changes to the element do not reach
      // this instance.
      setXSLTScript(stylesheetElement.asXML());
   }

   /**
    * Sets a flag, if XPath should be used
    * 
    * @param useDataStream
    *           FALSE or TRUE
    */
   public void setUseDataStream(boolean useDataStream) {
      this.fUseDataStream = useDataStream;
   }

   /**
    * Sets a flag, if local variable name should be used
    * 
    * @param useVariable
    *           FALSE or TRUE
    */
   public void setUseVariable(boolean useVariable) {
      this.fUseVariable = useVariable;
   }

   /**
    * Sets the fXPath
    * 
    * @param xPath
    *           the xPath to set
    */
   public void setXPath(String xPath) {
      this.fXPath = xPath;
   }

   /**
    * Set the XSLT script
    * 
    * @param xsltScript
    *           An XSLT script as string
    */
   public void setXSLTScript(String xsltScript) {
      this.fXSLTScript = xsltScript;
   }

   /**
    * Copies this instance and returns this new instance as {@link UnitTestBreakPointXSLTValidation}
    * 
    * @return A new {@link UnitTestBreakPointXSLTValidation} instance
    */
   public UnitTestBreakPointXSLTValidation copy() {
      // All fields are Strings or booleans, so the copy shares nothing that can be changed.
      UnitTestBreakPointXSLTValidation copy = new UnitTestBreakPointXSLTValidation();

      copy.setUseDataStream(getUseDataStream());
      copy.setUseVariable(getUseVariable());
      copy.setVariableName(getVariableName());
      copy.setXPath(getXPath());
      copy.setXSLTScript(getXsltScript());

      return copy;
   }

}
