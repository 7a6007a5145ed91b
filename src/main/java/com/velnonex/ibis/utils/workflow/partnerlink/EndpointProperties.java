package com.velnonex.ibis.utils.workflow.partnerlink;

import com.velnonex.ibis.configuration.webservice.EndpointPropertiesWSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionHolder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.net.URI;
import java.util.Set;

import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;
import javax.xml.validation.Schema;

import org.dom4j.Document;
import org.xml.sax.InputSource;

/**
 * Describes one partner link endpoint. getWSDLDefinition and getWSDLDefinitionThrowing narrow the
 * inherited return type to EndpointPropertiesWSDLDefinition.
 */
public interface EndpointProperties extends WSDLDefinitionHolder {

  public static final String PROPERTYNAME_TEMPLATE_FILE = "TemplateFile";

  /**
   * @return the binding style and use of the operations
   */
  public String getBindingStyleAndUse();

  public boolean hasRPCStyleBinding();

  /**
   * @return the map for the operations representing
   * how the soap body will look like
   */
  public BindingMessagePartsMap getBindingMessagePartsMap();

  public QName getPortName();
  public QName getServiceName();

  public String getEndpointAddressDisplayText();

  public String getEndpointAddress();

  public String getSOAPVersion();



  public String getAddressingNamespaceURI();


  public boolean isMTOMEnabled();

  public boolean isExtractIncomingBinaryData();

  public boolean isBasicAuthEnabled();

  public String getBasicAuthLogin();

  public boolean isAliasSelected();

  public String getAlias();

  public String getBasicAuthPassword();

  public Document getWSDLDocument();
  /**
   * The three overloads accept the WSDL as a parsed document, a URI or an input source, and all of
   * them may throw WSDLException.
   */
  public void setWSDLDocument(Document wsdlDocument) throws WSDLException;

  public void setWSDLDocument(URI wsdlURI) throws WSDLException;

  public void setWSDLDocument(InputSource wsdlInputSource) throws WSDLException;

  public String getWSDLDocumentString();
  public void updateFromWSDLDefinition();

  /**  provides access to the (parsed) WSDL definition of this endpoint
  *    using a {@link EndpointPropertiesWSDLDefinition}
   * @return the {@link EndpointPropertiesWSDLDefinition}
   * which wraps the Definition of the parsed WSDL
   */
  @Override
  public EndpointPropertiesWSDLDefinition getWSDLDefinition();

  /** @return the endpoint's {@link EndpointPropertiesWSDLDefinition}
   * @throws WSDLException if the WSDL definition cannot be obtained
   */
  @Override
  public EndpointPropertiesWSDLDefinition getWSDLDefinitionThrowing() throws WSDLException;

  public Set<String> getOperationNames();

  public Document getServiceRef();

  /**
   * PartnerLinkEndpoint sets "useMetro" on this handler and, when serializing, detaches the root
   * element of its document.
   */
  public IBISPropertyHandler getEndpointPropertyHandler();

  public boolean isEndpointPropertiesReadOnly();
  public void setEndpointPropertiesReadOnly(boolean readOnly);

  @Deprecated
  public boolean isEndpointPropertiesNull();


  /**
   * PartnerLinkEndpoint reads only isProvidedEndpoint to choose its type; every other endpoint is
   * treated as invoked.
   */
  public boolean isProvidedEndpoint();
  public boolean isInvokedEndpoint();


  public String getWSDLLocation();
  public void setWSDLLocation(String wsdlLocation);
  public boolean isWSDLUndefined();

  public String getOriginalWSDLLocation();
  public void setOriginalWSDLLocation(String wsdlLocation);

  public boolean isValidateRequest();
  public boolean isValidateResponse();

  /**
   * @return the schema for validation
   * @throws VelnonexException
   */
  public Schema getValidationSchema() throws VelnonexException;

}
