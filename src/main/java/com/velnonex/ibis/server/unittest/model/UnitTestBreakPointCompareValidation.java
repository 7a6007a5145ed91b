package com.velnonex.ibis.server.unittest.model;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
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
 * Class contains all necessary constraints to validate a repository file
 * by comparing a defined XML document against a certain XML document,
 * which can be either a repository file or a defined local file.
 */
public class UnitTestBreakPointCompareValidation {

   /**
    * Errors from reading or compressing the file in asXML are logged here and never rethrown.
    */
   private static final IBISTracer Tracer = IBISTracer.getTracer(UnitTestBreakPointCompareValidation.class);

   private static final String ATTRIBUTE_NAME_EQUALS = "equals";

   private static final String ATTRIBUTE_NAME_USEDATASTREAM = "useDataStream";

   private static final String ATTRIBUTE_NAME_NODE = "node";

   private static final String ATTRIBUTE_NAME_USEVARIABLE = "useVariable";

   private static final String ATTRIBUTE_NAME_VARIABLENAME = "variableName";

   private static final String ATTRIBUTE_NAME_LOCALFILE = "localFile";

   private static final String ATTRIBUTE_NAME_TAGNAME = "tagName";

   private static final String ELEMENT_NAME_COMPARE = "compare";

   private static final String ELEMENT_NAME_PROPERTIES = "Properties";

   /**
    * getNamespaces returns this same map rather than a copy, so a caller that changes it changes
    * this instance; setNamespaces(Map) replaces it wholesale.
    */
   private Map<String, String> namespaces;

   private String xPath = "";

   private String variableName = "";

   private String repositoryUUID;

   private String tagName = "";

   private boolean equals = false;

   private boolean useDataStream = false;

   private boolean useVariable = false;

   /**
    * setUUID recomputes this from whether the path exists on disk, so any value set before setUUID
    * is overwritten.
    */
   private boolean isLocalFilePath = false;

   /**
    * Constructs a new UnitTestBreakPointCompareValidation instance
    */
   public UnitTestBreakPointCompareValidation() {
      this.repositoryUUID = "";
      this.namespaces = new HashMap<String, String>(0);
   }

   /**
    * Constructs a new UnitTestBreakPointCompareValidation instance
    * with a given XML document as {@link Element}
    */
   public UnitTestBreakPointCompareValidation(Element compareElement) {
      this.repositoryUUID = "";
      this.namespaces = new HashMap<String, String>(0);
      parse(compareElement);
   }

   /**
    * Returns an XML {@link Element} of this instance
    * 
    * @return An XML {@link Element} of this instance
    */
   public Element asXML(boolean fileContent) {
      // The text holds the UUID. With fileContent true and an existing file at that path, it holds
      // the compressed, encoded file content instead. After a read or compression error the UUID
      // text stays in place.
      Element compareElement = DocumentHelper.createElement(UnitTestBreakPointCompareValidation.ELEMENT_NAME_COMPARE);

      String repositoryUUID = getUUID();
      /* default: set text as UUID */
      compareElement.setText(repositoryUUID);

      /* overwrite it by file content, if requested */
      if (fileContent) {
         File localFile = new File(repositoryUUID);
         if (localFile.exists()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
               IBISFileCompressor.compress(new FileInputStream(localFile), output, "compareDocument", "",
                     StandardCharsets.UTF_8);
               String compressed = new String(Encoder.encode(output.toByteArray()));
               compareElement.setText(compressed);

            } catch (FileNotFoundException e) {
               Tracer.error("asXML()", e);
            } catch (IOException e) {
               Tracer.error("asXML()", e);
            } finally {
               IOUtils.closeQuietly(output);
            }
         }

      }

      /* add attributes... */
      if (getIsLocalFilePath()) {
         // The attribute is written only when true, and parse reads a missing attribute as false.
         compareElement.addAttribute(UnitTestBreakPointCompareValidation.ATTRIBUTE_NAME_LOCALFILE,
               Boolean.toString(getIsLocalFilePath()));
      }

      // This is always written; parse falls back to HEAD only when the attribute is absent.
      compareElement.addAttribute(UnitTestBreakPointCompareValidation.ATTRIBUTE_NAME_TAGNAME, getRepositoryTagName());

      boolean useDs = getUseDataStream();
      compareElement.addAttribute(UnitTestBreakPointCompareValidation.ATTRIBUTE_NAME_USEDATASTREAM,
            Boolean.toString(useDs));

      if (useDs) {
         // node is written only with useDataStream, and variableName only with useVariable; parse
         // reads either missing attribute as an empty string.
         compareElement.addAttribute(UnitTestBreakPointCompareValidation.ATTRIBUTE_NAME_NODE, getXPath());
      }

      boolean useVar = getUseVariable();
      compareElement.addAttribute(UnitTestBreakPointCompareValidation.ATTRIBUTE_NAME_USEVARIABLE,
            Boolean.toString(useVar));

      if (useVar) {
         compareElement.addAttribute(UnitTestBreakPointCompareValidation.ATTRIBUTE_NAME_VARIABLENAME, getVariableName());
      }

      compareElement.addAttribute(UnitTestBreakPointCompareValidation.ATTRIBUTE_NAME_EQUALS,
            Boolean.toString(getCompareEquals()));

      /* namespaces if any */
      MapProperty ns = MapProperty.valueOf("namespacesMap", getNamespaces());

      // The key namespacesMap must stay equal to the one setNamespaces(Element) looks up, or
      // namespaces are lost on the way back.
      IBISPropertyHandler pHandler = new IBISPropertyHandler();
      pHandler.setProperty(ns);

      compareElement.add(pHandler.getDocument().getRootElement().detach());

      return compareElement;
   }

   /**
    * Returns the flag, if XML document {@link #getUUID()} should be same as
    * compare XML document, OR if XML document {@link #getUUID()} should be different to compare
    * XML document
    * 
    * @return the equals
    */
   public boolean getCompareEquals() {
      return this.equals;
   }

   /**
    * Returns the flag, if string set from {@link #getUUID()} is a local file path
    * 
    * @return the isLocalFilePath
    */
   public boolean getIsLocalFilePath() {
      return this.isLocalFilePath;
   }

   /**
    * Returns a {@link Map} of namespaces as String values required by
    * XML validation against said namespace
    * 
    * @return the namespaces
    */
   public Map<String, String> getNamespaces() {
      return this.namespaces;
   }

   public String getRepositoryTagName() {
      return tagName;
   }

   /**
    * Returns the useDataStream
    * 
    * @return the useDataStream
    */
   public boolean getUseDataStream() {
      return this.useDataStream;
   }

   /**
    * Returns the useVariable
    * 
    * @return the useVariable
    */
   public boolean getUseVariable() {
      return this.useVariable;
   }

   /**
    * Returns the repositoryUUID
    * 
    * @return the repositoryUUID
    */
   public String getUUID() {
      return this.repositoryUUID;
   }

   /**
    * Returns the variableName
    * 
    * @return the variableName
    */
   public String getVariableName() {
      return this.variableName;
   }

   /**
    * Returns the XPath
    * 
    * @return the xPath
    */
   public String getXPath() {
      return this.xPath;
   }

   /**
    * Parse this instance from the given element
    * 
    * @param compareElement
    *           An XML {@link Element} instance
    */
   private void parse(Element compareElement) {
      // A null element leaves every default of the no-argument constructor in place.
      if (compareElement == null) {
         return;
      }

      setCompareEquals(Boolean.parseBoolean(compareElement.attributeValue(
            UnitTestBreakPointCompareValidation.ATTRIBUTE_NAME_EQUALS, "false")));
      setUseDataStream(Boolean.parseBoolean(compareElement.attributeValue(
            UnitTestBreakPointCompareValidation.ATTRIBUTE_NAME_USEDATASTREAM, "false")));
      setXPath(compareElement.attributeValue(UnitTestBreakPointCompareValidation.ATTRIBUTE_NAME_NODE, ""));
      setUseVariable(Boolean.parseBoolean(compareElement.attributeValue(
            UnitTestBreakPointCompareValidation.ATTRIBUTE_NAME_USEVARIABLE, "false")));
      setVariableName(compareElement.attributeValue(UnitTestBreakPointCompareValidation.ATTRIBUTE_NAME_VARIABLENAME, ""));
      // An absent tagName becomes HEAD here, while the no-argument constructor leaves it empty.
      setRepositoryTagName(compareElement.attributeValue(UnitTestBreakPointCompareValidation.ATTRIBUTE_NAME_TAGNAME, "HEAD"));
      setIsLocalFilePath(Boolean.parseBoolean(compareElement.attributeValue(
            UnitTestBreakPointCompareValidation.ATTRIBUTE_NAME_LOCALFILE, "false")));

      // This runs after setIsLocalFilePath and replaces the parsed localFile flag. The flag ends
      // up reflecting only whether the trimmed text names an existing file.
      setUUID(compareElement.getText().trim());

      // Without a Properties child the namespace map stays empty.
      setNamespaces(compareElement.element(UnitTestBreakPointCompareValidation.ELEMENT_NAME_PROPERTIES));
   }

   /**
    * Sets the equals flag
    * 
    * @param equals
    *           the equals to set
    */
   public void setCompareEquals(boolean equals) {
      this.equals = equals;
   }

   /**
    * Sets the isLocalFilePath
    * 
    * @param isLocalFilePath
    *           the isLocalFilePath to set
    */
   public void setIsLocalFilePath(boolean isLocalFilePath) {
      this.isLocalFilePath = isLocalFilePath;
   }

   /**
    * Sets the local file path and switch {@link #isLocalFilePath} to true
    * 
    * @param localFilePath
    *           A file URI String
    */
   public void setLocalFilePath(String localFilePath) {
      // setUUID must run first, because it sets the flag from file existence. The next call then
      // forces the flag to true, even for a path that does not exist yet.
      setUUID(localFilePath);
      setIsLocalFilePath(true);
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

      // If the property is of any other type, or missing under that key, the current map is left
      // unchanged.
      if (nsMapProp instanceof MapProperty) {
         setNamespaces(((MapProperty) nsMapProp).toMap());
      }
   }

   /**
    * Sets the namespaces
    * 
    * @param namespaces
    *           the namespaces to set
    */
   public void setNamespaces(Map<String, String> namespaces) {
      this.namespaces = namespaces;
   }

   /**
    * Sets a repository tag name
    *
    * @param tagName The repository tag to use
    */
   public void setRepositoryTagName(String tagName) {
      this.tagName = tagName;
   }

   /**
    * Sets the useDataStream
    * 
    * @param useDataStream
    *           the useDataStream to set
    */
   public void setUseDataStream(boolean useDataStream) {
      this.useDataStream = useDataStream;
   }

   /**
    * Sets the useVariable
    * 
    * @param useVariable
    *           the useVariable to set
    */
   public void setUseVariable(boolean useVariable) {
      this.useVariable = useVariable;
   }

   /**
    * Sets the repositoryUUID
    * 
    * @param uuid
    *           the repositoryUUID to set
    */
   public void setUUID(String uuid) {
      this.repositoryUUID = uuid;
      /* check, if file ref is a local file and set */
      setIsLocalFilePath(new File(uuid).exists());
   }

   /**
    * Sets the variableName
    * 
    * @param variableName
    *           the variableName to set
    */
   public void setVariableName(String variableName) {
      this.variableName = variableName;
   }

   /**
    * Sets the XPath
    * 
    * @param xPath
    *           the xPath to set
    */
   public void setXPath(String xPath) {
      this.xPath = xPath;
   }

   /**
    * Copies this instance and returns this new instance as {@link UnitTestBreakPointCompareValidation}
    * 
    * @return A new {@link UnitTestBreakPointCompareValidation} instance
    */
   public UnitTestBreakPointCompareValidation copy() {
      // The copy gets its own namespace map. Because setUUID runs after setIsLocalFilePath, the
      // copy's flag is re-derived from the file system at copy time rather than taken from this
      // instance.
      UnitTestBreakPointCompareValidation copy = new UnitTestBreakPointCompareValidation();

      copy.setCompareEquals(getCompareEquals());
      copy.setIsLocalFilePath(getIsLocalFilePath());
      copy.setNamespaces(getNamespacesCopy());
      copy.setRepositoryTagName(getRepositoryTagName());
      copy.setUseDataStream(getUseDataStream());
      copy.setUseVariable(getUseVariable());
      copy.setUUID(getUUID());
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

      // This requires a non-null namespaces map. Keys and values are Strings, so copying the
      // entries gives a fully independent map.
      Map<String, String> nsMap = getNamespaces();
      Map<String, String> nsMapCopy = new HashMap<String, String>(nsMap.size());

      Set<Map.Entry<String, String>> entries = nsMap.entrySet();

      for (Map.Entry<String, String> entry : entries) {
         nsMapCopy.put(entry.getKey(), entry.getValue());
      }

      return nsMapCopy;
   }
}
