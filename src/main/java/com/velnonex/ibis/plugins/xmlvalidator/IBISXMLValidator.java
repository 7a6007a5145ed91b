/*
 * Validates one XML message using the method named in the module properties: a plain
 * well-formedness parse, a DTD, a W3C XML Schema, or a Schematron schema. execute checks the
 * stream arrays, then readAndSetProperties loads or compiles the grammar, then validate runs the
 * matching check, and finally two system properties report the outcome. The grammar comes either
 * from documents embedded in the StaticSchemaSet property or from an external URI, and it can be
 * cached in the shared SchemaPool. The check methods pass their result back through the instance
 * fields myErrorString and errorExist, so each run depends on configuration and validation running
 * in that order on the same instance.
 */
package com.velnonex.ibis.plugins.xmlvalidator;

import com.helger.schematron.svrl.jaxb.SchematronOutputType;
import com.ibm.wsdl.util.StringUtils;
import com.velnonex.ibis.configuration.repository.references.finder.FinderUtil;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.ModuleLocationInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInModuleInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.I_IBIS_RepositoryReferenceInModuleFinder;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.plugins.xmlvalidator.schematron.SchematronValidator;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.utils.SchemaPool;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.xml.CompiledSchemaHolder;
import com.velnonex.ibis.utils.xml.ValidationResult;
import com.velnonex.ibis.utils.xml.Validator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.transform.Templates;
import javax.xml.validation.Schema;

import net.sf.saxon.trans.XPathException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.DocumentType;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.tree.DefaultDocumentType;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Besides validating, the class lists its two module variables and reports or rewrites repository
 * references held in the ExternalLocationURI property.
 */
public class IBISXMLValidator implements I_IBIS_SC_PluginInterface,I_IBIS_ModuleVariablesInfoProvider, I_IBIS_RepositoryReferenceInModuleFinder{

  public static final String XML_VALIDATOR_CAN_NOT_COMPILE_SCHEMA = "XMLValidatorCanNotCompileSchema";
  public static final String COULD_NOT_VALIDATE_XML_DOCUMENT = "CouldNotValidateXmlDocument";
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISXMLValidator.class);

  public static final String OPTION_VALIDATE_PARSE = "parse";
  public static final String OPTION_VALIDATE_DTD = "dtd";
  public static final String OPTION_VALIDATE_SCHEMA = "xmlSchema";
  public static final String OPTION_VALIDATE_SCHEMATRON = "schematron";
  public static final String STATIC_SCHEMA = "StaticSchemaSet";
  public static final String STATIC_SCHEMA_MD5 = "StaticSchemaMD5";
  public static final String SELECTED_SCHEMA_ITEM = "selectedSchemaItem";
  private static final String XML_VALIDATOR_CANNOT_RESOLVE_URI = "XMLValidatorCanNotResolveURI";
  private static final String XML_VALIDATOR_ERROR = "ISXMLValidatorError";
  private static final String XML_VALIDATOR_ERROR_STRING = "ISXMLValidatorErrorString";
  /**
   * Marker used to detect a run without errors: any error string that contains this text counts as
   * "no errors" in execute and validateJAXP.
   */
  public static final String ERRORS = "<Errors/>";
  public static final String EXTERNAL_LOCATION_URI = "ExternalLocationURI";
  public static final String COULD_NOT_VALIDATE_SCHEMATRON_XML_DOCUMENT = "CouldNotValidateSchematronXmlDocument";
  private static final String ERROR_SCHEMATRON_XPATH = "error.schematron.xpath";
  private static final String ERROR_SCHEMATRON_XML_OUTPUT = "error.schematron.xml.output";
  private static final String ERROR_SCHEMATRON_VALIDATION = "error.schematron.validation";
  private static final String ERROR_MSG_XPATH_EXPRESSION = "An error occurred while evaluating the XPath expression.";
  private static final String ERROR_MSG_JAXB = "An error occurred while creating the XML output message.";
  private static final String ERROR_MSG_SCHEMATRON_VALIDATION = "An error occurred while validating the XML input against the Schematron rule.";

  /**
   * When true and a second output stream exists, an invalid document is written to outputStream[1]
   * and the run ends with an exception instead of continuing on stream 0.
   */
  protected boolean error2branch = false;
  /**
   * Passed to every Validator call; the Validator decides how it affects reporting.
   */
  protected boolean failFast = false;
  /**
   * Error text of the last check; execute maps null, or any text containing the marker, to "no
   * error".
   */
  private String myErrorString = null;
  private String myMethod = "";
  /**
   * Filled by convertOldProperties or by the ExternalLocationURI property; it is used only when no
   * embedded StaticSchemaSet is present.
   */
  private String externalLocationURI = null;
  private boolean errorExist = false;
  /**
   * Only the field that matches the selected method is used by validate, and validate skips a
   * method whose field is still null.
   */
  private Schema schema = null;
  private Templates schematronXsltTemplates = null;
  private byte[] dtdHolder = null;
  SchematronValidator schematronValidator = new SchematronValidator();

  /**
   * A single process-wide pool, so compiled grammars cached under a key are shared by all module
   * instances.
   */
  private static SchemaPool getSchemaPool() {
    return SchemaPool.getInstance();
  }


  /**
   * Expects propertyMessages[0] to hold the module properties and propertyMessages[1] the system
   * properties; the result flags are written to propertyOutputMessages[1].
   */
  @Override
  public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {


    Tracer.debug("execute(...)");
    long executeTime = System.currentTimeMillis();

    if(inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null){
      throw new VelnonexException("MissingInputMessage");
    }
    if(propertyMessages == null || propertyMessages.length < 2 || propertyMessages[0] == null || propertyMessages[1] == null){
      throw new VelnonexException("MissingPropertyMessage");
    }
    if(outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null){
      throw new VelnonexException("MissingOutputMessage");
    }

    // Any configuration failure, including a failed schema compile or an unreadable URI, is
    // wrapped under one configuration error key.
    try{
      readAndSetProperties(propertyMessages[0]);
    }catch(Exception e){
      throw new VelnonexException("XMLValidatorCannotConfigure", e);
    }

    IBISPropertyHandler systemPropertyHandler = new IBISPropertyHandler(propertyMessages[1]);

    long validateTime = System.currentTimeMillis();
    // If validate throws, for example when an invalid document is sent to the error branch,
    // execution stops here and no system properties are written.
    validate(inputMessages[0], outputMessages);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("Validate time: " + (System.currentTimeMillis() - validateTime));
    }
    try {
      // Maps the check result to the two variables: text without the marker gives error=true with
      // that text; null or marker text gives error=false with an empty string. For example, a
      // successful parse sets the marker, so the error flag is "false".
      if (myErrorString != null) {
        if (!myErrorString.contains(ERRORS)) {
          systemPropertyHandler.setProperty(XML_VALIDATOR_ERROR, "true");
          systemPropertyHandler.setProperty(XML_VALIDATOR_ERROR_STRING, myErrorString);
          systemPropertyHandler.writeAsXml(propertyOutputMessages[1]);
        }
        else {
          systemPropertyHandler.setProperty(XML_VALIDATOR_ERROR, "false");
          systemPropertyHandler.setProperty(XML_VALIDATOR_ERROR_STRING, "");
          systemPropertyHandler.writeAsXml(propertyOutputMessages[1]);
        }
      }
      else{
        systemPropertyHandler.setProperty(XML_VALIDATOR_ERROR, "false");
        systemPropertyHandler.setProperty(XML_VALIDATOR_ERROR_STRING, "");
        systemPropertyHandler.writeAsXml(propertyOutputMessages[1]);
      }
    }catch (IOException e) {
      throw new VelnonexException(COULD_NOT_VALIDATE_SCHEMATRON_XML_DOCUMENT, e.getMessage());
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("Execute time: " + (System.currentTimeMillis() - executeTime));
    }
  }

  /**
   * convertOldProperties runs first so that ExternalLocationURI, read right after it, takes
   * precedence over the alternative location properties. Embedded StaticSchemaSet documents take
   * precedence over any external URI. The branch flags are read last for every method.
   */
  protected void readAndSetProperties(InputStream propertyStream) throws Exception{
    IBISPropertyHandler propertyHandler = new IBISPropertyHandler();
    propertyHandler.read(propertyStream);
    convertOldProperties(propertyHandler);
    boolean cacheSchemas = propertyHandler.getBoolProperty("CacheCompiledSchema", false);
    myMethod = propertyHandler.getProperty("ValidateMethod", OPTION_VALIDATE_PARSE);
    if (!propertyHandler.getProperty(EXTERNAL_LOCATION_URI, "").equals("")) {
      externalLocationURI = propertyHandler.getProperty(EXTERNAL_LOCATION_URI);
    }
    if (propertyHandler.containsProperty(STATIC_SCHEMA)) {
      if (myMethod.equals(OPTION_VALIDATE_SCHEMA)) {
        String key = propertyHandler.getProperty(STATIC_SCHEMA_MD5);
        // With no MD5 there is no cache key, so caching is turned off and the schema is compiled
        // from the embedded documents.
        if(StringUtil.isNotSet(key) && cacheSchemas) {
          cacheSchemas = false;
          Tracer.debug("Schema MD5 is not set - disabling cache");
        }
        if (cacheSchemas) {
          schema = getSchemaPool().getSchema(key);
        }
        // Compiles when caching is off or the pool had no entry for the key.
        if (schema == null) {
          //load it
          //get the schema(s)
          List<InputStream> is = new ArrayList<InputStream>();
          IBISProperty schemaContainer = propertyHandler.get(STATIC_SCHEMA);
          // Selection rule: if selectedSchemaItem names a document, only that document is used. If
          // the name is empty, every document is added and they are compiled together. For
          // example, with documents A and B, "B" gives [B] and "" gives [A, B]. A name that
          // matches nothing leaves the list empty.
          if (schemaContainer instanceof ListProperty) {
            String selectedDoc = "";
            if (null != propertyHandler.get(SELECTED_SCHEMA_ITEM)) {
              selectedDoc = propertyHandler.get(SELECTED_SCHEMA_ITEM).getStringValue();
            }
            ListProperty docList = (ListProperty) schemaContainer;
            for (int i = 0; i < docList.size(); i++) {
              // Assumes every list entry is an InternalDocumentProperty; any other entry causes a
              // ClassCastException, which execute reports as a configuration failure.
              InternalDocumentProperty idp = (InternalDocumentProperty) docList.get(i);
              if (idp.getDocName().equals(selectedDoc)) {
                is.add(idp.getInputStream());
                break;
              }
              else if ("".equals(selectedDoc)) {
                is.add(idp.getInputStream());
              }
            }
          }
          else if (schemaContainer instanceof InternalDocumentProperty) {
            is.add(((InternalDocumentProperty) schemaContainer).getInputStream());
          }

          CompiledSchemaHolder schemaHolder;
          try {
            schemaHolder = Validator.compileW3CXMLSchema(is);
          }catch (Exception e) {
            throw new VelnonexException(XML_VALIDATOR_CAN_NOT_COMPILE_SCHEMA, e);
          }
          schema = schemaHolder.getSchema();
          if (cacheSchemas) {
            // The referenced schema URIs are stored together with the cached schema in the pool.
            getSchemaPool().addSchema(key, schema, schemaHolder.getReferencedSchemaURIs());
          }
        }
      }
      else if (myMethod.equals(OPTION_VALIDATE_DTD)) {
        //caching
        String key = propertyHandler.getProperty(STATIC_SCHEMA_MD5, "md5-not-set");
        // Caches only under a real MD5; the "md5-not-set" default or an unset value disables
        // caching.
        cacheSchemas = cacheSchemas && !StringUtil.isNotSet(key) && !"md5-not-set".equals(key);
        if (cacheSchemas) {
          dtdHolder = getSchemaPool().getDTD(key);
        }
        if (dtdHolder == null) {
          //load it
          //get the schema(s)
          IBISProperty schemaContainer = propertyHandler.get(STATIC_SCHEMA);
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          InternalDocumentProperty idp = null;
          if (schemaContainer instanceof ListProperty) {
            ListProperty docList = (ListProperty) schemaContainer;
            String selectedDoc = "";
            if (null != propertyHandler.get(SELECTED_SCHEMA_ITEM)) {
              selectedDoc = propertyHandler.get(SELECTED_SCHEMA_ITEM).getStringValue();
            }
            // Only one DTD can be used. With an empty selection, each document overwrites idp, so
            // the last one wins. For example, A and B with "" gives B.
            for (int i = 0; i < docList.size(); i++) {
              InternalDocumentProperty idpProperty = (InternalDocumentProperty) docList.get(i);
              if (idpProperty.getDocName().equals(selectedDoc)) {
                idp = idpProperty;
                break;
              }else if("".equals(selectedDoc)){
                idp = idpProperty;
              }
            }
          }
          else if (schemaContainer instanceof InternalDocumentProperty) {
            idp = (InternalDocumentProperty) schemaContainer;
          }else{
            // Unlike the XML Schema branch, any container that is neither a list nor a single
            // document is rejected here.
            throw new VelnonexException("Illegal value of StaticSchemaSet module property");
          }

          // If no document matched, dtdHolder becomes an empty array rather than null, so validate
          // still runs the DTD check.
          if(idp != null){
            IBISPluginStreamUtils.readStream(idp.getInputStream(), bos);
          }
          dtdHolder = bos.toByteArray();
          // toByteArray never returns null, so only the cache flag decides whether the DTD is
          // stored.
          if(dtdHolder != null && cacheSchemas){            
            getSchemaPool().addDTD(key,dtdHolder);
          }
        }
      } else if (myMethod.equals(OPTION_VALIDATE_SCHEMATRON)) {
        // Same key rule as the DTD branch: an unset MD5 or the default value disables caching.
        String key = propertyHandler.getProperty(STATIC_SCHEMA_MD5, "md5-not-set");
        if ((StringUtil.isNotSet(key) || "md5-not-set".equals(key)) && cacheSchemas) {
          cacheSchemas = false;
          Tracer.debug("Schematron is not set - disabling cache");
        }
        if (cacheSchemas) {
          schematronXsltTemplates = getSchemaPool().getSchematronSchema(key);
        }
        if (schematronXsltTemplates == null) {
          // load schematron schema
          InputStream schematronStream = null;
          IBISProperty schemaContainer = propertyHandler.get(STATIC_SCHEMA);
          // Same last-wins selection as the DTD branch. If nothing matches, the stream stays null
          // and is still passed to the compiler.
          if (schemaContainer instanceof ListProperty) {
            ListProperty docList = (ListProperty) schemaContainer;
            String selectedDoc = "";
            if (null != propertyHandler.get(SELECTED_SCHEMA_ITEM)) {
              selectedDoc = propertyHandler.get(SELECTED_SCHEMA_ITEM).getStringValue();
            }
            for (int i = 0; i < docList.size(); i++) {
              InternalDocumentProperty idp = (InternalDocumentProperty) docList.get(i);
              if (idp.getDocName().equals(selectedDoc)) {
                schematronStream = idp.getInputStream();
                break;
              }
              else if ("".equals(selectedDoc)) {
                schematronStream = idp.getInputStream();
              }
            }
          }
          else if (schemaContainer instanceof InternalDocumentProperty) {
            schematronStream = ((InternalDocumentProperty) schemaContainer).getInputStream();
          }
          compilePureSchematronSchema(cacheSchemas, key, schematronStream);
        }
      }
    }
    else if (externalLocationURI != null) {
      if (myMethod.equals(OPTION_VALIDATE_SCHEMA)) {
        // The pool derives the cache key from the URI, so the same external schema is shared
        // across modules.
        String key = getSchemaPool().getDefaultCacheKeyForSchemaURI(externalLocationURI);
        if (cacheSchemas) {
          schema = getSchemaPool().getSchema(key);
        }
        if (schema == null) {
          //load it
          //resolve the URI and recursively retrieve the schema
          XsdDocument doc;
          try{
            URI extURI = new URI(externalLocationURI);
            // Any URI syntax or retrieval failure is reported with the URI under the resolve-URI
            // key.
            doc = XsdHelper.createDocument(extURI);
          }
          catch(Exception e){
            throw new VelnonexException(XML_VALIDATOR_CANNOT_RESOLVE_URI, e, externalLocationURI);
          }
          CompiledSchemaHolder schemaHolder = null;
          try {
            schemaHolder = Validator.compileW3CXMLSchemaFromXsdDocument(doc);
          }catch (Exception e) {
            throw new VelnonexException(XML_VALIDATOR_CAN_NOT_COMPILE_SCHEMA, e);
          }
          schema = schemaHolder.getSchema();
          if (cacheSchemas) {
            getSchemaPool().addSchema(key, schema, schemaHolder.getReferencedSchemaURIs());
          }
        }
      }
      else if (myMethod.equals(OPTION_VALIDATE_DTD)) {
        // DTDs from a URI are cached under the raw URI string.
        String key = externalLocationURI;
        if (cacheSchemas) {
          dtdHolder = getSchemaPool().getDTD(key);
        }
        if (dtdHolder == null) {
          //load it
          URI extURI = new URI(externalLocationURI);
          try {
            dtdHolder = readURIContent(extURI);
          }catch (Exception e) {
            throw new VelnonexException(XML_VALIDATOR_CANNOT_RESOLVE_URI, e, externalLocationURI);
          }

          if (dtdHolder != null && cacheSchemas) {
            getSchemaPool().addDTD(key, dtdHolder);
          }
        }
      }
      else if (myMethod.equals(OPTION_VALIDATE_SCHEMATRON)) {
        String key = getSchemaPool().getDefaultCacheKeyForSchemaURI(externalLocationURI);
        if (cacheSchemas) {
          schematronXsltTemplates = getSchemaPool().getSchematronSchema(key);
        }
        if (schematronXsltTemplates == null) {
          //load it
          //resolve the URI and compile the schematron schema
          try{
            URI extURI = new URI(externalLocationURI);
            // Loads the Schematron source from the URL; compile errors here are also reported
            // under the resolve-URI key.
            java.io.InputStream schematronStream = StringUtils.getContentAsInputStream(extURI.toURL());
            compilePureSchematronSchema(cacheSchemas, key, schematronStream);
          }
          catch(Exception e){
            throw new VelnonexException(XML_VALIDATOR_CANNOT_RESOLVE_URI, e, externalLocationURI);
          }
        }
      }
    }
    // These flags are read after the grammar setup, so a failure above leaves the values from the
    // previous run in place.
    error2branch = propertyHandler.getBoolProperty("data.validate.error2errorBranch", false);
    failFast = propertyHandler.getBoolProperty("data.validate.failFast", false);
  }
  /**
   * Compile the schematron schema.<br/>
   * If the cacheSchemas flag is enabled, add the compiled schematron to the cache in case it does not exist yet.
   */
  private void compilePureSchematronSchema(boolean cacheSchemas, String key, InputStream schematronStream) throws VelnonexException {
    // The cache is filled only when it has no entry for the key, so an entry that is already there
    // is kept. Schematron entries are stored with no referenced URIs.
    schematronXsltTemplates = schematronValidator.compileSchematronSchema(schematronStream,key);
    if (cacheSchemas && null == getSchemaPool().getSchematronSchema(key)) {
      getSchemaPool().addSchematronSchema(key, schematronXsltTemplates, Collections.emptySet());
    }
  }

  /**
   * Builds Validation/Errors/Error containing the message, followed by
   * Validation/OriginalDocument/Data containing the encoded input in the server encoding. The Data
   * element is added before its text is computed, so an unsupported encoding leaves an empty Data
   * element.
   */
  protected Document createParseErrorDocument(InputStream inputMessageStream, String error){
    Document errorDoc = DocumentHelper.createDocument();
    Element validation = DocumentHelper.createElement("Validation");
    errorDoc.setRootElement(validation);
    validation.addElement("Errors").addElement("Error").addText(error);
    try{
      validation.addElement("OriginalDocument").addElement("Data").addText(new String(Encoder.encode(inputMessageStream), ServerConfiguration.getServerEncoding()));
    }catch(UnsupportedEncodingException ex){
      Tracer.log(ex);
    }
    return errorDoc;
  }

  /**
   * Buffers the whole input once, because each check and the output step need their own fresh
   * stream over the same bytes. errorExist is reset here for every run.
   */
  protected void validate(InputStream inputMessageStream , OutputStream[] outputStream) throws VelnonexException{
    Tracer.log("validate(...)");
    errorExist = false;
    ByteArrayOutputStream boas = null;
    try{
      // A failed read is logged and treated as empty input, which then fails the check that
      // follows.
      boas = IBISUtilsHandler.readStream(inputMessageStream);
    }catch(Exception ex){
      Tracer.debug(ex);
      boas = new ByteArrayOutputStream();
    }
    
    // The parse method writes its own output and returns early, skipping the memory release and
    // the final flush and close below.
    if(myMethod.equals(OPTION_VALIDATE_PARSE)){
      validateParse(outputStream, boas);
      return;
    }
    // A method whose grammar was not loaded falls back to validateJAXP. For example, "dtd" with a
    // null dtdHolder, or an unknown method name, is validated that way.
    if(myMethod.equals(OPTION_VALIDATE_DTD) && dtdHolder != null){
      validateDTD(boas);
    }
    else if(myMethod.equals(OPTION_VALIDATE_SCHEMA) && schema != null){
      validateSchema(boas);
    }
    else if (myMethod.equals(OPTION_VALIDATE_SCHEMATRON) && schematronXsltTemplates != null) {
      validateInputFileWithSchematronSchema(boas);
    }
    else{
      validateJAXP(boas);
    }

    if (!ServerConfiguration.getDisableExplicitGC()) {
      IBISUtilsHandler.freeMemory(0L);
    }

    try{
      // A valid document is copied unchanged to stream 0; an invalid one is replaced or branched
      // by writeError.
      if (errorExist) {
        writeError(outputStream, boas);
      }
      else {
        //write to outputStream
        IBISFileHandler.writeBytesToStream(outputStream[0], boas.toByteArray());
      }
    } catch (VelnonexException iex) {
      // Re-throws as is so that the error-branch exceptions from writeError keep their own keys
      // instead of being wrapped as write failures.
      throw iex;
    } catch(Exception ex){
      Tracer.error("could not write the xml content to the output stream.", ex);
      throw new VelnonexException("CouldNotWriteXMLContentToOutputStream", ex);
    }
    finally{
      // Stream 0 is flushed and closed even when the error branch threw; close errors are only
      // logged.
      try{
        outputStream[0].flush();
        outputStream[0].close();
      }catch(IOException e){
        Tracer.debug("Close of output stream caused error");
      }
    }
  }

  /**
   * Re-parses the buffered input to embed it in a ValidationResult together with myErrorString.
   * Input that is not well-formed therefore fails here with a read error.
   */
  private void writeError(OutputStream[] outputStream, ByteArrayOutputStream boas) throws VelnonexException, IOException {
    Document sourceDocument;
    try {
      sourceDocument = Validator.readInputStream(new ByteArrayInputStream(boas.toByteArray()));
    }catch (Exception e) {
      throw new VelnonexException("CouldNotReadContentOfXMLDocument", e);
    }
    // drop the DocType from the document embedded in the error result
    sourceDocument.setDocType(null);
    ValidationResult result = new ValidationResult(sourceDocument, myErrorString);
    OutputFormat format = new OutputFormat();
    // The result is written in the same encoding that the input document declared.
    format.setEncoding(sourceDocument.getXMLEncoding());
    //write the error to the proper output
    if (error2branch && outputStream.length >= 2 && outputStream[1] != null) {
      XmlUtil.documentToOutputStream(result, outputStream[1], format);
      if (myMethod.equals(OPTION_VALIDATE_SCHEMATRON)) {
        throw new VelnonexException(COULD_NOT_VALIDATE_SCHEMATRON_XML_DOCUMENT);
      }
      else {
        throw new VelnonexException("XMLSchemaValidationFailed");
      }
    }
    else {
      XmlUtil.documentToOutputStream(result, outputStream[0], format);
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug(">>>> Errors:\n" + myErrorString);
    }
  }

  /**
   * A nested cause is kept when there is one; otherwise only the message is carried into the new
   * exception.
   */
  private void validateJAXP(ByteArrayOutputStream boas) throws VelnonexException {
    try {
      myErrorString = Validator.validateJAXP(new ByteArrayInputStream(boas.toByteArray()), failFast);
    }catch (VelnonexException ie) {
      if(ie.getNestedException() != null)
        throw new VelnonexException(COULD_NOT_VALIDATE_XML_DOCUMENT, ie.getNestedException());
      else
        throw new VelnonexException(COULD_NOT_VALIDATE_XML_DOCUMENT, ie.getMessage());
    }catch(Exception e){
      Tracer.error("validation error: ", e);
      throw new VelnonexException(COULD_NOT_VALIDATE_XML_DOCUMENT, e.getMessage());
    }

    // An error string without the marker means the validator reported problems.
    if (!myErrorString.contains(ERRORS)) {
      errorExist = true;
    }
  }

  private void validateSchema(ByteArrayOutputStream boas) throws VelnonexException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // The Validator writes error text into bos and returns false on failure; that text is decoded
    // with the platform default charset.
    boolean result = Validator.validate(new ByteArrayInputStream(boas.toByteArray()), bos, schema, failFast);
    errorExist = !result;
    if (errorExist) {
      myErrorString = new String(bos.toByteArray());
    }
  }

  /**
   * Re-parses the input so that a DOCTYPE can be forced onto it. Any DOCTYPE already declared is
   * replaced.
   */
  private void validateDTD(ByteArrayOutputStream boas) throws VelnonexException {
    Document sourceDocument;
    try {
      sourceDocument = Validator.readInputStream(new ByteArrayInputStream(boas.toByteArray()));
    }catch (Exception e) {
      throw new VelnonexException("CouldNotReadContentOfXMLDocument", e);
    }
    // Binds the root to a fixed system id. For example, a root named Order becomes DOCTYPE Order
    // SYSTEM "ibisExternal.dtd", and the InputSource below carries the same id so that it resolves
    // to the in-memory DTD bytes.
    DocumentType docType = new DefaultDocumentType(sourceDocument.getRootElement().getName(), "ibisExternal.dtd");
    sourceDocument.setDocType(docType);
    InputSource dtdSource = new InputSource(new ByteArrayInputStream(dtdHolder));
    dtdSource.setSystemId("ibisExternal.dtd");
    StringWriter errors = new StringWriter();
    boolean result = Validator.validate(sourceDocument, errors, dtdSource, failFast);
    errorExist = !result;
    if (errorExist) {
      myErrorString = errors.toString();
    }
  }

  /**
   * Parsing is only a well-formedness check; the parsed document is discarded and the original
   * bytes are copied to the output streams.
   */
  private void validateParse(OutputStream[] outputStream, ByteArrayOutputStream boas) throws VelnonexException {
    try{
      XmlUtil.getDocument (new ByteArrayInputStream(boas.toByteArray()));
      IBISPluginStreamUtils.readStream(new ByteArrayInputStream(boas.toByteArray()), outputStream);
      myErrorString = ERRORS;
    }catch(Exception ex){
      try{
        // Error-branch mode sends the raw input bytes, not an error document, to stream 1. The
        // exception thrown right after is caught by the outer catch and rewrapped as a write
        // failure.
        if (error2branch && (outputStream.length >= 2) && outputStream[1]!=null) {
          // error filter set - send thru 2nd path
          IBISFileHandler.writeBytesToStream(outputStream[1],boas.toByteArray());
          throw new VelnonexException("XMLSchemaValidationFailed");
        }
        else {
          // Otherwise stream 0 receives the pretty-printed ISO-8859-1 error document, and
          // myErrorString is set without the marker so that execute reports an error.
          XmlUtil.documentToOutputStream(createParseErrorDocument(new ByteArrayInputStream(boas.toByteArray()),ex.getMessage()),outputStream[0],XmlUtil.createPrettyPrintFormatISO88591());
          myErrorString ="<Errors>" + ex.getMessage() + "</Errors>";
        }
      }catch(Exception e){
        Tracer.debug(e);
        throw new VelnonexException("CouldNotWriteXMLContentToOutputStream" , e);
      }
    }
  }

  /**
   * Reflects the last run's DTD, schema, Schematron or JAXP check; the parse path leaves it at the
   * false set at the start of validate.
   */
  public boolean isErrorFound(){
    return errorExist;
  }
  /**
   * Reads the whole resource behind the URL into memory.
   */
  private byte[] readURIContent(URI uri) throws Exception{
    InputStream is = StringUtils.getContentAsInputStream(uri.toURL());
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    IBISPluginStreamUtils.readStream(is,bos);
    return bos.toByteArray();
  }

  /**
   * Maps alternative location properties onto externalLocationURI. Later checks override earlier
   * ones, so NoNamespaceSchemaLocation beats SchemaLocation, which beats DTDLocation.
   */
  private void convertOldProperties(IBISPropertyHandler propertyHandler) {
    if (!propertyHandler.getProperty("DTDLocation", "").equals("")) {
      externalLocationURI = propertyHandler.getProperty("DTDLocation", "");
    }
    if (!propertyHandler.getProperty("SchemaLocation", "").equals("")) {
      String location = propertyHandler.getProperty("SchemaLocation", "").trim();
      if (location.indexOf(" ") > 0) {
        externalLocationURI = location.substring(location.indexOf(" ") + 1).trim();
      }
      else {
        externalLocationURI = location;
      }
    }
    if (!propertyHandler.getProperty("NoNamespaceSchemaLocation", "").equals("")) {
      externalLocationURI = propertyHandler.getProperty("NoNamespaceSchemaLocation", "");
    }
  }

  @Override
  public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
    myMethod = propertyHandler.getProperty("ValidateMethod", OPTION_VALIDATE_PARSE);
    if (!propertyHandler.getProperty(EXTERNAL_LOCATION_URI, "").equals("")) {
      externalLocationURI = propertyHandler.getProperty(EXTERNAL_LOCATION_URI);
    }

    if (externalLocationURI != null) {
      //resolve the URI and check its content
      testConnectionExternalLocationURI();
    }
    else {
      throw new VelnonexException("XMLValidatorURINotSet");
    }
  }
  /**
   * Checks in order: URI syntax, retrieval, non-empty content, and for xmlSchema a full compile.
   * The size check throws inside the try, so the generic handler rewraps it under the resolve-URI
   * key.
   */
  private void testConnectionExternalLocationURI() throws VelnonexException {
    URI extURI;
    try {
      extURI = new URI(externalLocationURI);
      byte[] content = readURIContent(extURI);
      if (content.length == 0) {
        throw new VelnonexException("XMLValidatorDTDSchemaContentSize0");
      }
    }catch(URISyntaxException e){
      throw new VelnonexException("XMLValidatorURINotValid", externalLocationURI);
    }catch(Exception e){
      throw new VelnonexException(XML_VALIDATOR_CANNOT_RESOLVE_URI, e, externalLocationURI);
    }

    // DTD and Schematron targets are only checked for reachable, non-empty content, not compiled.
    if (myMethod.equals(OPTION_VALIDATE_SCHEMA)) {
      //try to compile schema
      try {
        XsdDocument doc = XsdHelper.createDocument(extURI);
        Validator.compileW3CXMLSchemaFromXsdDocument(doc);
      } catch (SAXException e) {
        throw new VelnonexException(XML_VALIDATOR_CAN_NOT_COMPILE_SCHEMA, e);
      } catch (Exception e) {
        throw new VelnonexException("XMLValidatorCanNotParseXMLSchema", e);
      }
    }
  }
  @Override
  public String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
    // nothing to return here
    throw new VelnonexException("FunctionNotYetImplemented", "getSystemConnectionIdentifier");
  }
  /**
   * Names of the two system properties that execute writes after each run.
   */
  @Override
  public Set<String> getModuleVariableNames() {
    Set<String> varNames = new HashSet<String>();
    varNames.add(XML_VALIDATOR_ERROR);
    varNames.add(XML_VALIDATOR_ERROR_STRING);
    return varNames;
  }

  @Override
  public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
    List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();
    varDefs.add(new IBISModuleVariableInfo(XML_VALIDATOR_ERROR));
    varDefs.add(new IBISModuleVariableInfo(XML_VALIDATOR_ERROR_STRING));
    return varDefs;
  }
  @Override
  public boolean containsReferencesInModuleProperties(RepositoryReferenceFinder.Filter filter) {
    return filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.XSD);
  }
  @Override
  public List<RepositoryReferenceInModuleInfo> getReferencesInModuleProperties(IBISPropertyHandler moduleProperties, ModuleLocationInfo moduleLocationInfo, RepositoryReferenceFinder.Filter filter) {
    List<RepositoryReferenceInModuleInfo> resultList = new ArrayList<RepositoryReferenceInModuleInfo>();
    // this can be a reference: ExternalLocationURI
    String locationURI = moduleProperties.getProperty(EXTERNAL_LOCATION_URI);
    if (StringUtil.isSet(locationURI) && locationURI.startsWith("inubitrepository:/")) {
      RepositoryReferenceInModuleInfo result =
          new RepositoryReferenceInModuleInfo(
              RepositoryReferenceInfo.Type.XSD,
              moduleLocationInfo
          );    
    result.setRepositoryObjectPath(RepositoryUtils.getRepositoryFilePath(locationURI));
    resultList.add(result);
    }
    return resultList;
  }
  @Override
  public boolean migrateReferencesInModuleProperties(IBISPropertyHandler moduleProperties, Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {
    if (changedPathsMap.isEmpty()) {
      return false;
    }
    boolean changed = false;
    // this can be a reference: ExternalLocationURI
    String locationURI = moduleProperties.getProperty(EXTERNAL_LOCATION_URI);
    if (StringUtil.isSet(locationURI) && locationURI.startsWith("inubitrepository:/")) {
      String newLocationURI = FinderUtil.getReplacementForRepositoryLocationURI(
          locationURI,
          changedPathsMap
      );
      if (newLocationURI != null) {
        moduleProperties.setProperty(
            EXTERNAL_LOCATION_URI,
            newLocationURI
        );
        Tracer.debug("migrateReferencesInModuleProperties() migrated references inside 'ExternalLocationURI' property");
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Validates the input against the compiled schematron schema and stores the found errors.
   */
  private void validateInputFileWithSchematronSchema(ByteArrayOutputStream boas) throws VelnonexException {
    try {
      StringBuilder errorString = new StringBuilder();
      SchematronOutputType schematronOutputType = schematronValidator.validateSchematron(boas, schematronXsltTemplates);
      if (null == schematronOutputType) {
        throw new VelnonexException("InputIsNOTXMLMessage");
      }
      // The validator returns true when the SVRL output contains failures and appends their text
      // to errorString.
      errorExist = schematronValidator.validateSchematronOutput(schematronOutputType, errorString);
      if (errorExist) {
        myErrorString = errorString.toString();
      }
    } catch (XPathException e) {
      Tracer.error(ERROR_MSG_XPATH_EXPRESSION, e);
      myErrorString=ERROR_MSG_XPATH_EXPRESSION;
      throw new VelnonexException(ERROR_SCHEMATRON_XPATH,e);
    } catch (JAXBException e) {
      Tracer.error(ERROR_MSG_JAXB, e);
      myErrorString=ERROR_MSG_JAXB;
      throw new VelnonexException(ERROR_SCHEMATRON_XML_OUTPUT,e);
    } catch (Exception e) {
      Tracer.error(ERROR_MSG_SCHEMATRON_VALIDATION, e);
      myErrorString=ERROR_MSG_SCHEMATRON_VALIDATION;
      throw new VelnonexException(ERROR_SCHEMATRON_VALIDATION,e);
    }
  }

}
