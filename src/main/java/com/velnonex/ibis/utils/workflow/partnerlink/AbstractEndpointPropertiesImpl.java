/*
 * Exposes a partner-link endpoint's settings, read by key from a shared IBISPropertyHandler, and
 * builds data derived from its WSDL. Subclasses supply the WSDL string and the
 * EndpointPropertiesWSDLDefinition, and every WSDL-based method here works only through those.
 * Most getters read one property with a default. getBindingMessagePartsMap also writes a parts
 * cache back into the same handler on first use. getServiceRef wraps a WS-Addressing
 * EndpointReference (address, service and port metadata, a copy of the WSDL) in a serviceref
 * element. getValidationSchema compiles a schema from the WSDL and pools it under a key built from
 * the encoded WSDL text and the current thread's tag.
 */
package com.velnonex.ibis.utils.workflow.partnerlink;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.SchemaImpl;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.impl.WsdlToSoapSchema;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointPropertiesWSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.utils.SchemaPool;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.xml.CompiledSchemaHolder;
import com.velnonex.ibis.utils.xml.Validator;

import java.io.Serializable;
import java.io.StringReader;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.DocumentSource;
import org.xml.sax.InputSource;

/**
 * Left abstract because WSDL storage and parsing (the setters, getWSDLDocumentString,
 * getWSDLDefinitionThrowing) belong to subclasses; the rest only combines those with handler
 * lookups.
 */
public abstract class AbstractEndpointPropertiesImpl implements EndpointProperties, Serializable {

  private static final long serialVersionUID = 1L;
  private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractEndpointPropertiesImpl.class);

  /**
   * Only stored and reported for callers; no method in this class consults it before writing to
   * the handler.
   */
  private boolean endpointPropertiesReadOnly = false;

  protected final IBISPropertyHandler properties;

  protected AbstractEndpointPropertiesImpl(final IBISPropertyHandler properties) {
    // A null handler is accepted and only logged; isEndpointPropertiesNull reports it, while every
    // other getter dereferences properties directly and would throw a NullPointerException.
    if (properties == null) {
      Tracer.debug("AbstractEndpointPropertiesImpl given properties is null");
    }
    this.properties = properties;
  }

  @Override
  public String getEndpointAddress() {
    // Returns the raw ServerName value, with no template or default, unlike the display text
    // below.
    return properties.getProperty("ServerName");
  }

  @Override
  public String getEndpointAddressDisplayText() {
    String address;
    // Provided endpoints (ListenerConnector true) get a placeholder URL ending in the service
    // local name; for example, service Orders without useMetro gives
    // http(s)://[ServerName]:[Port]/ibis/services/Orders. Invoked endpoints show the stored
    // ServerName.
    if (isProvidedEndpoint()) {
      if (properties.getBoolProperty("useMetro", false) == true) {
        address = "http(s)://[ServerName]:[Port]/ibis/ws/" + this.getServiceName().getLocalPart();
      }
      else {
        address = "http(s)://[ServerName]:[Port]/ibis/services/" + this.getServiceName().getLocalPart();
      }
    }
    else {
      address = properties.getProperty("ServerName");
    }

    return address;
  }

  @Override
  public String getBindingStyleAndUse() {
    // BindingStyle defaults to rpc and LiteralStyle to true, so an empty handler yields
    // rpc/literal; any style value other than document or rpc yields null.
    if ("document".equals(properties.getProperty("BindingStyle", "rpc"))) {
      if (properties.getBoolProperty("LiteralStyle", true)) {
        return "document/literal";
      }
      else {
        return "document/encoded";
      }
    }
    else if ("rpc".equals(properties.getProperty("BindingStyle", "rpc"))) {
      if (properties.getBoolProperty("LiteralStyle", true)) {
        return "rpc/literal";
      }
      else {
        return "rpc/encoded";
      }
    }
    else {
      return null;
    }
  }

  @Override
  public boolean hasRPCStyleBinding() {
    // An absent BindingStyle counts as rpc, matching the default used in getBindingStyleAndUse.
    return "rpc".equals(properties.getProperty("BindingStyle", "rpc"));
  }

  @Override
  public BindingMessagePartsMap getBindingMessagePartsMap() {
    // The key equals BindingMessagePartsMap.MAPPROPERTY_NAME, so the map stored in the else branch
    // is found on later calls and the WSDL bindings are scanned only once per handler.
    final IBISProperty property = properties.get("BindingMessagePartsCache");
    BindingMessagePartsMap bindingMessagePartsMap;
    if (property != null) {
      bindingMessagePartsMap = new BindingMessagePartsMap((MapProperty)property);
    }
    else {
      bindingMessagePartsMap = new BindingMessagePartsMap();
      // With no definition the map stays empty but is still cached; an empty map makes
      // isPartUsedInBody treat every part as a body part.
      bindingMessagePartsMap.initFromWSDL(this.getWSDLDefinition());
      properties.setProperty(bindingMessagePartsMap.getMapProperty());
    }

    return bindingMessagePartsMap;
  }

  @Override
  public QName getPortName() {
    final String portName = properties.getProperty("PortName");
    final String targetNamespace = properties.getProperty("TargetNamespace");
    // Port and service names share TargetNamespace; an unset name gives null instead of a QName
    // with an empty local part.
    return (StringUtil.isSet(portName) ? new QName(targetNamespace, portName) : null);
  }

  @Override
  public QName getServiceName() {
    final String serviceName = properties.getProperty("ServiceName");
    final String targetNamespace = properties.getProperty("TargetNamespace");
    return (StringUtil.isSet(serviceName) ? new QName(targetNamespace, serviceName) : null);
  }

  @Override
  public String getSOAPVersion() {
    return properties.getProperty("SOAPVersion", "1.1");
  }

  @Override
  public String getAddressingNamespaceURI() {
    return properties.getProperty("AddressingNamespaceURI", "http://www.w3.org/2005/08/addressing");
  }

  @Override
  public boolean isMTOMEnabled() {
    // An explicit MTOMAttachments setting overrides enableMTOM even when it is false; enableMTOM
    // is read only when the key is absent.
    if (properties.containsProperty("MTOMAttachments")) {
      return properties.getBoolProperty("MTOMAttachments", false);
    }
    else {
      return properties.getBoolProperty("enableMTOM", false);
    }
  }

  @Override
  public boolean isExtractIncomingBinaryData() {
    // The same MTOMAttachments key takes precedence here too, so one setting drives both outgoing
    // MTOM and extraction of incoming binary data.
    if (properties.containsProperty("MTOMAttachments")) {
      return properties.getBoolProperty("MTOMAttachments", false);
    }
    else {
      return properties.getBoolProperty("extractIncomingBinaryData", false);
    }
  }

  @Override
  public boolean isBasicAuthEnabled() {
    return properties.getBoolProperty("Auth", false);
  }

  @Override
  public String getBasicAuthLogin() {
    return properties.getProperty("Login");
  }

  @Override
  public boolean isAliasSelected() {
    return properties.getBoolProperty("IsAliasSelected");
  }

  @Override
  public String getAlias() {
    return properties.getProperty("Alias");
  }

  @Override
  public String getBasicAuthPassword() {
    return properties.getProperty("Password");
  }

  @Override
  public Document getWSDLDocument() {
    Document wsdlDocument = null;
    // Prefers the parsed definition's document; the raw string is reparsed only when no definition
    // can be built, and a parse failure is logged and yields null.
    if (getWSDLDefinition() != null) {
      wsdlDocument = getWSDLDefinition().getWSDLDocument();
    }
    else {
      try {
        wsdlDocument = XmlUtil.getDocument(new StringReader(getWSDLDocumentString()));
      }
      catch (final VelnonexException e) {
        Tracer.error("error parsing wsdl for endpoint definition", e);
      }
    }
    return wsdlDocument;
  }

  @Override
  public abstract void setWSDLDocument(Document wsdlDom4JDocument) throws WSDLException;

  @Override
  public abstract void setWSDLDocument(URI serviceDefinitionLink) throws WSDLException;

  @Override
  public abstract void setWSDLDocument(InputSource wsdlInputSource) throws WSDLException;

  @Override
  public abstract String getWSDLDocumentString();

  @Override
  public void updateFromWSDLDefinition() {
    // A definition that fails to build is skipped here, its error having been logged by
    // getWSDLDefinition.
    if (getWSDLDefinition() != null) {
      getWSDLDefinition().updateProperties();
    }
  }

  @Override
  public EndpointPropertiesWSDLDefinition getWSDLDefinition() {
    EndpointPropertiesWSDLDefinition endpointDefinition = null;
    // Turns the checked WSDLException into a logged error and a null result, so callers in this
    // class test for null instead of catching.
    try {
      endpointDefinition = getWSDLDefinitionThrowing();
    }
    catch (final WSDLException e) {
      Tracer.error("error creating WSDLDefinition", e);
    }
    return endpointDefinition;
  }


  /**
   * The WSDLException thrown here is what getWSDLDefinition logs and turns into null.
   */
  @Override
  public abstract EndpointPropertiesWSDLDefinition getWSDLDefinitionThrowing() throws WSDLException;


  @Override
  public Set<String> getOperationNames() {
    // A new set is built on each call and is empty when no definition is available, so callers may
    // modify it freely.
    final Set<String> operationNames = new HashSet<String>();
    final EndpointPropertiesWSDLDefinition definition = getWSDLDefinition();
    if (definition != null) {
      operationNames.addAll(definition.getOperationNames());
    }
    return operationNames;
  }

  @Override
  public Document getServiceRef() {
    // create new serviceRef
    final Document serviceRefDocument = DocumentHelper.createDocument();
    // The root's local name and prefix come from ELConstants.Q_ELEM_SERVICE_REF, but its namespace
    // is fixed to the WS-BPEL serviceref URI.
    final Element serviceRefElement = DocumentHelper.createElement(new org.dom4j.QName(ELConstants.Q_ELEM_SERVICE_REF
      .getLocalPart(), new Namespace(ELConstants.Q_ELEM_SERVICE_REF.getPrefix(),
      "http://docs.oasis-open.org/wsbpel/2.0/serviceref")));
    serviceRefDocument.setRootElement(serviceRefElement);

    // append the (detached) endpoint reference document as a child
    serviceRefElement.add(getW3CEndpointReferenceDocument().getRootElement().detach());

    return serviceRefDocument;
  }

  private Document getW3CEndpointReferenceDocument() {
    // Builds the document fresh on each call, because getServiceRef detaches its root; Address
    // takes ServerName, or empty text when unset, and ReferenceParameters is always left empty.
    final Document endpointRefDocument = DocumentHelper.createDocument();
    final Namespace wsAddressingNS = new Namespace("wsa", "http://www.w3.org/2005/08/addressing");
    final Element endpointRefElement = DocumentHelper.createElement(new org.dom4j.QName("EndpointReference",
      wsAddressingNS));
    endpointRefDocument.setRootElement(endpointRefElement);

    final Element addressElement = endpointRefElement.addElement(new org.dom4j.QName("Address", wsAddressingNS));
    addressElement.setText(properties.getProperty("ServerName", ""));

    endpointRefElement.addElement(new org.dom4j.QName("ReferenceParameters", wsAddressingNS));

    final Element metadataElement = endpointRefElement.addElement(new org.dom4j.QName("Metadata", wsAddressingNS));
    final Namespace wsaMetadataNS = new Namespace("wsam", "http://www.w3.org/2007/05/addressing/metadata");
    // When a port name is set, its local part becomes the EndpointName attribute.
    if (getServiceName() != null) {
      // Example: service {urn:x}Orders with port OrdersPort gives a wsam:ServiceName element
      // declaring svc as urn:x, with text svc:Orders and EndpointName OrdersPort.
      final Element mdServiceNameElement = metadataElement.addElement(new org.dom4j.QName("ServiceName",
        wsaMetadataNS));
      mdServiceNameElement.addNamespace("svc", getServiceName().getNamespaceURI());
      mdServiceNameElement.setText("svc:" + getServiceName().getLocalPart());
      if (getPortName() != null) {
        mdServiceNameElement.addAttribute("EndpointName", getPortName().getLocalPart());
      }
    }

    if (getWSDLDefinition() != null) {
      final Document wsdlDom4JDocument = getWSDLDefinition().getWSDLDocument();
      // createCopy leaves the definition's own WSDL tree untouched; adding the original root would
      // move it into this document.
      metadataElement.add(wsdlDom4JDocument.getRootElement().createCopy());
    }

    return endpointRefDocument;
  }

  @Override
  public IBISPropertyHandler getEndpointPropertyHandler() {
    return properties;
  }

  @Override
  public boolean isEndpointPropertiesReadOnly() {
    return endpointPropertiesReadOnly;
  }

  @Override
  public void setEndpointPropertiesReadOnly(final boolean flag) {
    this.endpointPropertiesReadOnly = flag;
  }

  @Override
  public boolean isEndpointPropertiesNull() {
    return (properties == null) ? true : false;
  }

  @Override
  public boolean isProvidedEndpoint() {
    // ListenerConnector true marks an endpoint this server provides; isInvokedEndpoint is its
    // exact negation, so each endpoint is exactly one of the two.
    return properties.getBoolProperty("ListenerConnector", false);
  }
  @Override
  public boolean isInvokedEndpoint() {
    return !this.isProvidedEndpoint();
  }


  @Override
  public String getOriginalWSDLLocation() {
    // WsdlFile wins over WsdlUrl; when both are unset the empty default is returned.
    String location = properties.getProperty("WsdlFile", "");
    if (location.isEmpty()) {
      location = properties.getProperty("WsdlUrl", "");
    }
    return location;
  }

  @Override
  public void setOriginalWSDLLocation(final String originalWSDLLocation) {
    // Afterwards one key holds the location and the other is blanked, so the file-first lookup in
    // getOriginalWSDLLocation returns the value just set.
    if (StringUtil.isFileLocation(originalWSDLLocation)) {
      properties.setProperty("WsdlFile", originalWSDLLocation);
      properties.setProperty("WsdlUrl", "");
    }
    else {
      properties.setProperty("WsdlUrl", originalWSDLLocation);
      properties.setProperty("WsdlFile", "");
    }
  }


  @Override
  public boolean isValidateRequest() {
    return properties.getBoolProperty("ValidateRequest", false);
  }

  @Override
  public boolean isValidateResponse() {
    return properties.getBoolProperty("ValidateResponse", false);
  }

  @Override
  public Schema getValidationSchema() throws VelnonexException {
    // Same WSDL text under tag v2 and under head get different keys, since head or a missing
    // controller adds no suffix; on a miss the schema is compiled and pooled with its referenced
    // schema URIs.
    String schemaCacheKey = getMD5OfWSDL() + getCurrentTag();
    Schema schema = SchemaPool.getInstance().getSchema(schemaCacheKey);

    if (schema == null) {
      final CompiledSchemaHolder schemaHolder = createValidationSchema();
      schema = schemaHolder.getSchema();
      SchemaPool.getInstance().addSchema(schemaCacheKey, schema, schemaHolder.getReferencedSchemaURIs());
    }
    else {
      Tracer.debug("getValidationSchema(): using schema from pool");
    }

    return schema;
  }

  private static String getCurrentTag() {
    // The tag is read from the current thread's data; an unset tag or head in any letter case maps
    // to the empty suffix, so head shares pool entries with untagged calls.
    if (IBISController.isControllerCreated()
            && StringUtil.isSet(IBISController.getInstance().getCurrentThreadThreadLocalData().getTag())
            && !IBISController.getInstance().getCurrentThreadThreadLocalData().getTag().equalsIgnoreCase("head"))
      return IBISController.getInstance().getCurrentThreadThreadLocalData().getTag();

    return "";
  }

  private CompiledSchemaHolder createValidationSchema() throws VelnonexException {
    Tracer.debug("createValidationSchema()");

    CompiledSchemaHolder schemaHolder = null;
    // Only document/literal together with useMetro compiles the WSDL's own schemas; every other
    // combination converts the whole WSDL into one SOAP-encoding XSD.
    if ("document/literal".equals(getBindingStyleAndUse()) && properties.getBoolProperty("useMetro", false)) {
      // load all schemas from WSDL component
      List<SchemaImpl> allSchemas;
      try {
        allSchemas = getWSDLDefinitionThrowing().getAllSchemas();
      }
      catch (final Exception e) {
        throw new VelnonexException("error creating validation schema: " + e.getMessage());
      }

      // convert the schemas into Sources; they are compiled with the XSD locator of the WSDL definition
      final Set<String> allWSDLSchemaTargetNamespaceURIs = DefinitionUtil.getSchemaNamespaceURIs(getWSDLDefinition().getSchemas());
      // Slot 0 holds the envelope schema and slots 1 to n the WSDL schemas in list order; i always
      // points at the next free slot.
      final Source[] xsdSources = new Source[allSchemas.size() + 1]; // the additional one for the SOAP schema
      int i = 0;

      // add the corresponding SOAP envelope schema first
      if ("1.2".equals(this.getSOAPVersion())) {
        // SOAPVersion 1.2 picks the 1.2 envelope schema; any other value, including the default
        // 1.1, picks the 1.1 one.
        xsdSources[i++] = new StreamSource(WSDLDefinition.class.getResourceAsStream("soapEnvelope12.xsd"));
      }
      else {
        xsdSources[i++] = new StreamSource(WSDLDefinition.class.getResourceAsStream("soapEnvelope11.xsd"));
      }

      // add all other WSDL schemas
      for (final SchemaImpl schemaImpl : allSchemas) {
        xsdSources[i++] = getAdaptedWSDLSchemaAsDocumentSource(schemaImpl, allWSDLSchemaTargetNamespaceURIs);
        // j is the slot just filled; a source left without a system ID, because its URI was
        // missing or relative, gets the schema's URI string here instead.
        int j = i - 1;
        if ((xsdSources[j] != null) && (xsdSources[j].getSystemId() == null)) {
          // use the URI of the schema as System ID of the source
          xsdSources[j].setSystemId(UrlUtil.getURIString(schemaImpl.getSchema().getURI()));
        }
      }

      try {
        // Failures in lookup and compilation are rethrown with only their message, so the original
        // cause is not attached.
        schemaHolder = Validator.compileW3CXMLSchema(xsdSources, getWSDLDefinition().getXsdLocator());
      }
      catch (final Exception e) {
        throw new VelnonexException("error creating validation schema: " + e.getMessage());
      }

    }
    else {
      // create a compiled schema from the SOAP-ENC equivalent version of the WSDL
      try {
        // Unlike the useMetro branch, this branch logs the failure before rethrowing it.
        final XsdDocument xsdDocument = new WsdlToSoapSchema(getWSDLDefinitionThrowing().getWSDLDocument()).convert();
        schemaHolder = Validator.compileW3CXMLSchemaFromXsdDocument(xsdDocument);
      }
      catch (final Exception e) {
        Tracer.error("createValidationSchema(): error creating schema:",
          e);
        throw new VelnonexException("error creating validation schema: " + e.getMessage());
      }
    }

    return schemaHolder;
  }

  private Source getAdaptedWSDLSchemaAsDocumentSource(final SchemaImpl schema,
    final Set<String> wsdlSchemaTargetNamespaceURIs) {
    Document schemaDocument = schema.getSchema().getSchemaXmlDefinition();

    // add imports without a location for the target namespaces of the other WSDL schemas if they are missing
    if (XsdHelper.isMissingImportElementsWithNoLocation(schemaDocument, wsdlSchemaTargetNamespaceURIs)) {
      Tracer.debug("schema " + schema.getSchema().getURI() + " is missing imports to other WSDL schemas - adding them...");
      // work on a copy so the original schema document stays unchanged
      schemaDocument = (Document)schemaDocument.clone();
      XsdHelper.addMissingImportElementsWithNoLocation(schemaDocument, wsdlSchemaTargetNamespaceURIs);
    }

    // A missing or relative URI leaves the system ID unset, so the caller supplies one.
    Source schemaDocumentSource = new DocumentSource(schemaDocument);
    if ((schema.getSchema().getURI() != null) && schema.getSchema().getURI().isAbsolute()) {
      // use the absolute URI of the schema as System ID of the source
      schemaDocumentSource.setSystemId(UrlUtil.getURIString(schema.getSchema().getURI()));
    }

    return schemaDocumentSource;
  }

  /**
   * Any failure, including a missing WSDL string, surfaces as VelnonexException, so
   * getValidationSchema never caches under a partial key.
   */
  private String getMD5OfWSDL() throws VelnonexException {
    try {
      // getBytes uses the platform default charset, so for non-ASCII WSDL text the pool key can
      // differ between JVMs with different defaults.
      return new String(Encoder.encode(getWSDLDocumentString().getBytes(), 7), "US-ASCII");
    }
    catch (final Exception e) {
      throw new VelnonexException("error calculating checksum",
        e);
    }
  }


}
