package com.velnonex.ibis.server.unittest.model;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Class represents a validation schema component, which can be used to
 * check XML documents, if they're valid to a certain defined schema file or not.
 * Schema validation will contain a reference to a schema file, namespaces the
 * XML document is affected with and an xPath statement for a corresponding node
 * within the XML document.
 */
public class UnitTestBreakPointSchemaValidation {

   /**
    * Errors from reading or compressing the XSD in asXML are logged here and never rethrown.
    */
   private static final IBISTracer Tracer = IBISTracer.getTracer(UnitTestBreakPointSchemaValidation.class);

   private static final String ELEMENT_NAME_SCHEMA = "schema";

   private static final String ATTRIBUTE_NAME_USEDATASTREAM = "useDataStream";

   private static final String ATTRIBUTE_NAME_USEVARIABLE = "useVariable";

   private static final String ATTRIBUTE_NAME_NODE = "node";

   private static final String ATTRIBUTE_NAME_VALIDTOSCHEMA = "validToSchema";

   private static final String ATTRIBUTE_NAME_VARIABLENAME = "variableName";

   private static final String ELEMENT_NAME_PROPERTIES = "Properties";

   private String fReferencePath = "";

   /**
    * getNamespaces hands out this map itself, so changes made through the returned reference
    * affect this instance.
    */
   private Map<String, String> fNamespaces;

   private String fXPath = "";

   private boolean fUseDataStream = false;

   private String fVariableName = "";

   private boolean fUseVariableStream = false;

   /**
    * A new instance starts as true, but parse reads a missing validToSchema attribute as false.
    */
   private boolean fCondition = true;

   /**
    * Constructs a new UnitTestBreakPointSchemaValidation instance
    */
   public UnitTestBreakPointSchemaValidation() {
      fNamespaces = new HashMap<String, String>(0);
   }

   /**
    * Constructs a new UnitTestBreakPointSchemaValidation instance
    * with a given XML document as {@link Element}
    */
   public UnitTestBreakPointSchemaValidation(Element schemaElement) {
      fNamespaces = new HashMap<String, String>(0);
      parse(schemaElement);
   }

   /**
    * Returns an XML {@link Element} of this instance
    * 
    * @return An XML {@link Element} of this instance
    */
   public Element asXML(boolean includeXSDContent) {

      // The text holds the XSD path. With includeXSDContent true and an existing file at that
      // path, it holds the compressed, encoded content instead. After an error the path text
      // remains.
      Element schemaElement = DocumentHelper.createElement(ELEMENT_NAME_SCHEMA);

      String repositoryUUID = getRepositoryPath();
      /* default: set text as path to XSD */
      schemaElement.setText(repositoryUUID);

      /* overwrite it by file content, if requested */
      if (includeXSDContent) {
         File localFile = new File(repositoryUUID);
         if (localFile.exists()) {

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
               IBISFileCompressor.compress(new FileInputStream(localFile), output, "schemaDocument", "",
                     StandardCharsets.UTF_8);
               String compressed = new String(Encoder.encode(output.toByteArray()));
               schemaElement.setText(compressed);

            } catch (FileNotFoundException e) {
               Tracer.error("asXML()", e);
            } catch (IOException e) {
               Tracer.error("asXML()", e);
            } finally {
               IOUtils.closeQuietly(output);
            }
         }

      }

      boolean useDs = getUseDataStream();
      schemaElement.addAttribute(ATTRIBUTE_NAME_USEDATASTREAM, Boolean.toString(useDs));

      // node is written only with useDataStream, and parse reads a missing node as an empty
      // string.
      if (useDs) {
         schemaElement.addAttribute(ATTRIBUTE_NAME_NODE, getXPath());
      }

      boolean useVar = getUseVariable();
      schemaElement.addAttribute(ATTRIBUTE_NAME_USEVARIABLE, Boolean.toString(useVar));

      // variableName is written only with useVariable; a missing one parses as an empty string.
      if (useVar) {
         schemaElement.addAttribute(ATTRIBUTE_NAME_VARIABLENAME, getVariableName());
      }

      schemaElement.addAttribute(ATTRIBUTE_NAME_VALIDTOSCHEMA, Boolean.toString(isValidTo()));

      /* namespaces if any */
      MapProperty ns = MapProperty.valueOf("namespacesMap", getNamespaces());
      // The key namespacesMap must match the key setNamespaces(Element) reads back.
      IBISPropertyHandler pHandler = new IBISPropertyHandler();
      pHandler.setProperty(ns);

      schemaElement.add(pHandler.getDocument().getRootElement().detach());

      return schemaElement;
   }

   /**
    * Returns the fCondition
    * 
    * @return the condition
    */
   public boolean isValidTo() {
      return this.fCondition;
   }

   /**
    * Returns a {@link Map} of namespaces as String values required by
    * XML validation against said namespace
    * 
    * @return the namespaces
    */
   public Map<String, String> getNamespaces() {
      return this.fNamespaces;
   }

   /**
    * Returns the fUseDataStream
    * 
    * @return the useDataStream
    */
   public boolean getUseDataStream() {
      return this.fUseDataStream;
   }

   /**
    * Returns the fUseVariableStream
    * 
    * @return the useVariableStream
    */
   public boolean getUseVariable() {
      return this.fUseVariableStream;
   }

   /**
    * Returns the fReferencePath
    * 
    * @return the fReferencePath
    */
   public String getRepositoryPath() {
      return this.fReferencePath;
   }

   /**
    * Returns the fVariableName
    * 
    * @return the fVariableName
    */
   public String getVariableName() {
      return this.fVariableName;
   }

   /**
    * Returns the XPath
    * 
    * @return the xPath
    */
   public String getXPath() {
      return this.fXPath;
   }

   /**
    * Parse this instance from the given element
    * 
    * @param schemaElement
    *           An XML {@link Element} instance
    */
   private void parse(Element schemaElement) {
      // A null element leaves the defaults, including validToSchema true.
      if (schemaElement == null) {
         return;
      }

      /* may contain file content (compressed), but we only need the repository path to XSD here */
      setRepositoryPath(schemaElement.getText().trim());
      // The text read above becomes the path even when asXML(true) wrote compressed file content
      // into it.
      setUseDataStream(Boolean.parseBoolean(schemaElement.attributeValue(ATTRIBUTE_NAME_USEDATASTREAM, "false")));
      setUseVariable(Boolean.parseBoolean(schemaElement.attributeValue(ATTRIBUTE_NAME_USEVARIABLE, "false")));
      setVariableName(schemaElement.attributeValue(ATTRIBUTE_NAME_VARIABLENAME, ""));
      setXPath(schemaElement.attributeValue(ATTRIBUTE_NAME_NODE, ""));
      // An element without this attribute yields false, unlike the true a fresh instance has.
      setValidTo(Boolean.parseBoolean(schemaElement.attributeValue(ATTRIBUTE_NAME_VALIDTOSCHEMA, "false")));

      // Without a Properties child the namespace map stays empty.
      setNamespaces(schemaElement.element(ELEMENT_NAME_PROPERTIES));
   }

   /**
    * Sets the namespaces from the given root element, which contains
    * a {@link MapProperty} instance that covers all String parameters to be set
    * 
    * @param namespaceElement
    *           An XML {@link Element} instance
    */
   private void setNamespaces(Element namespaceElement) {
      if (namespaceElement == null) {
         return;
      }
      IBISPropertyHandler pHandler = new IBISPropertyHandler(namespaceElement);
      IBISProperty nsMapProp = pHandler.get("namespacesMap");
      // If the property is of another type, or missing, the current map is kept.
      if (nsMapProp instanceof MapProperty) {
         setNamespaces(((MapProperty) nsMapProp).toMap());
      }
   }

   /**
    * Sets the fCondition
    * 
    * @param condition
    *           the condition to set
    */
   public void setValidTo(boolean condition) {
      this.fCondition = condition;
   }

   /**
    * Sets the namespaces
    * 
    * @param namespaces
    *           the namespaces to set
    */
   public void setNamespaces(Map<String, String> namespaces) {
      this.fNamespaces = namespaces;
   }

   /**
    * Sets the fUseDataStream
    * 
    * @param useDataStream
    *           the useDataStream to set
    */
   public void setUseDataStream(boolean useDataStream) {
      this.fUseDataStream = useDataStream;
   }

   /**
    * Sets the fUseVariableStream
    * 
    * @param useVariableStream
    *           the useVariableStream to set
    */
   public void setUseVariable(boolean useVariableStream) {
      this.fUseVariableStream = useVariableStream;
   }

   /**
    * Sets the fReferencePath
    * 
    * @param repositoryPath
    *           the repositoryPath to set
    */
   public void setRepositoryPath(String repositoryPath) {
      // Unset values are ignored and the previous path is kept, so this setter can never clear the
      // path back to empty.
      if (StringUtil.isNotSet(repositoryPath)) {
         return;
      }
      this.fReferencePath = repositoryPath;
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
    * Sets the XPath
    * 
    * @param xPath
    *           the xPath to set
    */
   public void setXPath(String xPath) {
      this.fXPath = xPath;
   }

   /**
    * Copies this instance and returns this new instance as {@link UnitTestBreakPointSchemaValidation}
    * 
    * @return A new {@link UnitTestBreakPointSchemaValidation} instance
    */
   public UnitTestBreakPointSchemaValidation copy() {
      // The copy gets its own namespace map. Copying an empty path is ignored by setRepositoryPath
      // and leaves the copy's default of an empty string.
      UnitTestBreakPointSchemaValidation copy = new UnitTestBreakPointSchemaValidation();

      copy.setValidTo(isValidTo());
      copy.setNamespaces(getNamespacesCopy());
      copy.setUseDataStream(getUseDataStream());
      copy.setUseVariable(getUseVariable());
      copy.setRepositoryPath(getRepositoryPath());
      copy.setVariableName(getVariableName());
      copy.setXPath(getXPath());

      return copy;
   }

   /**
    * Returns a copy of the hash map containing the namespaces
    * 
    * @return A {@link HashMap} that contains all namespaces as key-value pairs
    */
   private Map<String, String> getNamespacesCopy() {

      // This requires a non-null namespaces map. The String entries make the copy fully
      // independent.
      Map<String, String> nsMap = getNamespaces();
      Map<String, String> nsMapCopy = new HashMap<String, String>(nsMap.size());

      Set<Map.Entry<String, String>> entries = nsMap.entrySet();

      for (Map.Entry<String, String> entry : entries) {
         nsMapCopy.put(entry.getKey(), entry.getValue());
      }

      return nsMapCopy;
   }

}
