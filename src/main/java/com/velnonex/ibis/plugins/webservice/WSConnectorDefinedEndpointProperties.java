/*
 * Keeps a WSDL as a string in the "WsdlData" entry of the shared property handler and exposes it
 * as endpoint properties. Construction runs one fixed sequence: a WsdlData holding only a prolog
 * is blanked, an empty WsdlData is loaded from WsdlUrl, missing TargetNamespace, ServiceName or
 * PortName are taken from the first matching SOAP service port, updateFromWSDLDefinition runs when
 * BindingStyle is absent, and TemplateFile is chosen. An EndpointPropertiesWSDLDefinition built
 * over the same properties is created lazily and cached in wsdlDefinition; once present, it is
 * written back into the properties before WsdlData is returned and after a new document is set.
 * While the properties are read-only, the setters only log a warning.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointPropertiesWSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionImpl;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLServicePort;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.partnerlink.AbstractEndpointPropertiesImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.Map;

import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.xml.sax.InputSource;

/**
 * {@link AbstractEndpointPropertiesImpl} presupposing endpoints defined by WSDLs or references to WSDLs
 */
public class WSConnectorDefinedEndpointProperties extends AbstractEndpointPropertiesImpl 
{

	// Tracing
	private static final IBISTracer Tracer = IBISTracer.getTracer(WSConnectorDefinedEndpointProperties.class);
	
	// Lazy initialization of WSDL
	protected transient EndpointPropertiesWSDLDefinition wsdlDefinition;

	// ==========================================================================================
	// Constructors
	// ==========================================================================================
	/**
	 *  constructor for endpoint properties based on a {@link IBISPropertyHandler}, e.g. a workflow
	 */
	public WSConnectorDefinedEndpointProperties(IBISPropertyHandler properties) {
		super(properties);
		// Runs after the superclass constructor, because every step reads and writes the inherited
		// properties field.
		initProperties();
	}

	/**
	 * initializes properties
	 */
	private void initProperties() {
		// This must come first, so that a WsdlData holding only a prolog or whitespace counts as
		// undefined and can be replaced from WsdlUrl below.
		fixWsdlDataPropertyContainingOnlyXmlProlog();
		
		// These three values are read before any step changes them, so they decide on their own
		// whether the WSDL-based derivation below runs.
		String serviceLocalName = properties.getProperty("ServiceName");
		String portLocalName = properties.getProperty("PortName");
		String targetNamespace = properties.getProperty("TargetNamespace");		
		
		// WSDL data from WSDL url
		if (isWSDLUndefined() && StringUtil.isSet(properties.getProperty("WsdlUrl"))) {
			Tracer.debug("initProperties(): WsdlData is empty - initializing it from WsdlUrl");
			try {
				URI wsdlUri = UrlUtil.createURIFromURLString(properties.getProperty("WsdlUrl"));
				// Relative import locations are rewritten against the URL, because the stored WSDL
				// string no longer carries its original location.
				properties.setProperty("WsdlData", WSConnectorDefinedEndpointProperties.getUriContentAsWsdlString(wsdlUri, true));	
			} catch (Exception e) {
				// The failure is only logged, so WsdlData stays empty and every later step that
				// needs a WSDL is skipped.
				Tracer.error("initProperties(): could not init WsdlData from URL " + properties.getProperty("WsdlUrl"));
			}
		}	
		
		// Service, port and target namespace from WSDL
		if (    (    serviceLocalName == null
				  || portLocalName   == null
				  || targetNamespace == null
				)
			&& !isWSDLUndefined()
			)
		{
			Tracer.debug("initProperties(): ServiceName, PortName and/or TargetNamespace empty, getting them from WSDL...");	
					
				WSDLDefinition tmpWSDLDef = null;
				try
				{
					String wsdlXml = properties.getProperty("WsdlData");
					// If parsing fails, tmpWSDLDef stays null and no property is derived from the
					// WSDL.
					tmpWSDLDef = WSDLDefinitionImpl.createFromWSDLString(wsdlXml);
				}
				catch (WSDLException e)
				{
					Tracer.error(e);
				}	
			
				if ( tmpWSDLDef != null ) {
					// This overwrites TargetNamespace even when only ServiceName or PortName was
					// missing.
					properties.setProperty("TargetNamespace", tmpWSDLDef.getTargetNamespace());
					
					// #################################################
					//  settings for ServerName and SOAPVersion, must match
					// #################################################
					
					String portLocationToMatch = null;
					// ServerName only in combination with Receivers (setting Listener=false)
					if ( !properties.getBoolProperty("ListenerConnector", true) && properties.getProperty("ServerName") != null) {				              
						// A missing ListenerConnector defaults to true here, so ServerName filters
						// ports only when ListenerConnector is explicitly false.
						portLocationToMatch = properties.getProperty("ServerName");	
					}
					
					String soapVersionToMatch = properties.getProperty("SOAPVersion");	
					// A null criterion matches everything: for a listener with no SOAPVersion set,
					// the first port of any service whose binding has a SOAP version is taken.
					WSDLServicePort foundServicePort = getFirstMatchingServicePort(tmpWSDLDef,
							portLocationToMatch, soapVersionToMatch);

					// With no matching port, ServiceName and PortName keep their current values,
					// which may be null.
					if (foundServicePort != null) {
						// Set serviceName, portName
						properties.setProperty(
								"ServiceName",
								foundServicePort.getService().getQName().getLocalPart());
						properties.setProperty(
								"PortName",
								foundServicePort.getPort().getName());
						
						Tracer.debug("set ServiceName '" +  foundServicePort.getService().getQName().getLocalPart()
								+ "', PortName '" + foundServicePort.getPort().getName() + "'");
						}
					}				
				}
			

		// A missing BindingStyle is taken as the sign that the remaining WSDL-derived settings
		// have not been filled in yet.
		if ( properties.getProperty("BindingStyle") == null && !isWSDLUndefined() ) {
			Tracer.warn("initProperties(): WSDL related properties (e.g. BindingStyle) missing, getting them from WSDL...");
			updateFromWSDLDefinition();
		}
		
		
		// The order of preference is wsdl.source when it is non-empty, then wsdl.schema, then the
		// empty string, since both lookups default to "".
		if (properties.getProperty("TemplateFile") == null) {
			if (!properties.getProperty("wsdl.source", "").isEmpty()) {
				properties.setProperty("TemplateFile",
						properties.getProperty("wsdl.source", ""));
			} else {
				properties.setProperty("TemplateFile",
						properties.getProperty("wsdl.schema", ""));
			}
		}

	}

	/**
	 * Looks for the first {@link Service} {@link Port} combination whose binding has a SOAP version and that
	 * matches the criteria specified by <code>soapVersionToMatch</code> and <code>portLocationToMatch</code>
	 * @param tmpWSDLDef
	 * @param portLocationToMatch (<code>null</code> for "match-all")
	 * @param soapVersionToMatch (<code>null</code> for "match-all")
	 * @return {@link WSDLServicePort} <code>null</code> if no such service-port is found
	 */
	@SuppressWarnings("unchecked")
	private WSDLServicePort getFirstMatchingServicePort(
			WSDLDefinition tmpWSDLDef, String portLocationToMatch, String soapVersionToMatch)
	{
		// Which port counts as first depends on the iteration order of the service and port maps
		// returned by the WSDL definition.
		Map<QName, Service> serviceMap = tmpWSDLDef.getDefinition().getServices();
		for(Service service: serviceMap.values())
		{
			Map<String, Port> portMap = service.getPorts();
			for (Port port : portMap.values()) {						
				
				// A port whose binding yields no SOAP version is skipped, even when both criteria
				// are null.
				String portBindingSOAPVersion = DefinitionUtil.getSOAPVersion(port.getBinding());
				if (portBindingSOAPVersion != null
					&& (soapVersionToMatch == null || soapVersionToMatch.equals(portBindingSOAPVersion))
					&& ( portLocationToMatch == null || portLocationToMatch.equals(tmpWSDLDef.getServiceAddress(port)))
					)
				{
					// Found
					return new WSDLServicePort(service, port);
				}
			}
		}
		return null;
	}

	/**
	 * if WsdlData contains only the <code>&lt;?xml ...?&gt;</code>-prolog or whitespace
	 * (see {@link XmlUtil#stringContainsJustXMLPrologOrWhitespace(String)}), set it to the empty string
	 **/
	private void fixWsdlDataPropertyContainingOnlyXmlProlog() {
		String wsdlXml = properties.getProperty("WsdlData");
		if ( wsdlXml != null && XmlUtil.stringContainsJustXMLPrologOrWhitespace(wsdlXml) ) {
			// Setting the empty string makes isWSDLUndefined return true, so the WsdlUrl fallback
			// in initProperties can fill WsdlData.
			properties.setProperty("WsdlData", "");
		}
	}



	/////////////////////////////
	// Public Methods
	////////////////////////////

	@Override
	public EndpointPropertiesWSDLDefinition getWSDLDefinitionThrowing() throws WSDLException
	{
		// A created definition is cached for later calls; for an invoked endpoint with no WSDL,
		// null is returned and creation is tried again on each call.
		if (wsdlDefinition == null && !isInvokedEndpointWithEmptyWSDL()) {
			wsdlDefinition = new EndpointPropertiesWSDLDefinition(properties);
		}
		return wsdlDefinition;
	}


	/**
	 * @return <code>true</code> if this is not a listener endpoint and no WSDL data is set
	 */
	private boolean isInvokedEndpointWithEmptyWSDL() {
		// Here a missing ListenerConnector defaults to false, so an endpoint without that property
		// is treated as invoked, the opposite of the default in initProperties.
		return !properties.getBoolProperty("ListenerConnector", false) && isWSDLUndefined();
	}


	@Override
	public String getWSDLDocumentString() {
		// Changes made through the definition are written back first, so the returned string
		// reflects them; read-only properties return the stored string as it is.
		if (wsdlDefinition != null && !this.isEndpointPropertiesReadOnly()) {
			wsdlDefinition.updateProperties();
		}
		
		return properties.getProperty("WsdlData");
	}

	@Override
	public void setWSDLDocument(Document wsdlDocument) throws WSDLException {
		if (!this.isEndpointPropertiesReadOnly()) {
			// With a definition available, the document goes through it and is written back to the
			// properties. Otherwise WsdlData is written first, because the new definition is built
			// from the properties.
			if (getWSDLDefinition() != null) {
				
				wsdlDefinition.setDocument(wsdlDocument);
				wsdlDefinition.updateProperties();
				
			} else { // no WSDLDefinition available
				// set manually
				Tracer.debug("setWSDLDocument() wsdlDefinition null, initializing new wsdlDefinition with given document");
				

				properties.setProperty("WsdlData", XmlUtil.serialize(wsdlDocument));
				wsdlDefinition = new EndpointPropertiesWSDLDefinition(properties);
			}
		} else {
			Tracer.warn("Attempt to change readonly EndpointProperties");
		}
	}
	
	@Override
	public void setWSDLDocument(URI uri) throws WSDLException {
		if (!this.isEndpointPropertiesReadOnly()) {
			if (getWSDLDefinition() != null) {	
				wsdlDefinition.setDocument(uri);
				wsdlDefinition.updateProperties();
				
			} else { // no WSDLDefinition available, set manually
				try {
					Tracer.debug("setWSDLDocument() wsdlDefinition null, initializing new wsdlDefinition with given uri");
					// Unlike the WsdlUrl path in initProperties, relative imports are not
					// rewritten here. Any failure is wrapped in a WSDLException that keeps only
					// the message.
					properties.setProperty("WsdlData", getUriContentAsWsdlString(uri, false));
					wsdlDefinition = new EndpointPropertiesWSDLDefinition(properties);
				} catch (Exception e) {
					throw new WSDLException("OTHER_ERROR", e.getMessage());
				}
			}
		} else {
			Tracer.warn("Attempt to change readonly EndpointProperties");
		}	
	}
	
	private static String getUriContentAsWsdlString(URI uri, boolean adaptRelativeImports) throws IOException, VelnonexException {
		InputStream inputStream = uri.toURL().openStream();				
		Document document = XmlUtil.getDocument(inputStream);
		
		// Only a document whose root element is named definitions is accepted; any other root
		// raises a VelnonexException.
		if (document.getRootElement() != null &&
			document.getRootElement().getName().equals("definitions"))
			{
				// When rewriting is requested, the URI string serves as the base for resolving
				// relative locations.
				if (adaptRelativeImports) {
					WSDLDefinitionUtil.adaptRelativeLocations(document, uri.toString());
				}				
					
				return XmlUtil.serialize(document);		
			} else {
				throw new VelnonexException("URI does not reference a WSDL");
		}
		
	}
	

	@Override
	public void setWSDLDocument(InputSource inputSource) throws WSDLException {
		if (!this.isEndpointPropertiesReadOnly()) {
			if (getWSDLDefinition() != null) {			
				wsdlDefinition.setDocument(inputSource);
				wsdlDefinition.updateProperties();
				
			} else { // no WSDLDefinition available
				// set manually
				try {
					Tracer.debug("setWSDLDocument() wsdlDefinition null, initializing new wsdlDefinition with given inputSource");

					// The definition is then built from whatever string this returns, including
					// null.
					String wsdlData = inputSourceAsString(inputSource);
					properties.setProperty("WsdlData", wsdlData);
					wsdlDefinition = new EndpointPropertiesWSDLDefinition(properties);
					
				} catch (IOException e) {
					throw new WSDLException("OTHER_ERROR", e.getMessage());
				}
			}	
		}
		else {
			Tracer.warn("Attempt to change readonly EndpointProperties");
		}
	}

	private static String inputSourceAsString(InputSource inputSource) throws IOException {
		String data = null;
		// A byte stream takes precedence over a character stream. Bytes are decoded with the
		// declared encoding or, if none is given, as UTF-8. A source with neither stream yields
		// null.
		if ( inputSource.getByteStream() != null ) {
			if ( inputSource.getEncoding() != null ) {
				data = IBISUtilsHandler.readStream(inputSource.getByteStream()).toString(inputSource.getEncoding());
			} else {
				data = IBISFileHandler.readStreamAsStringUTF8(inputSource.getByteStream());
			}
		} else if ( inputSource.getCharacterStream() != null ) {
			StringWriter writer = new StringWriter();
			IBISPluginStreamUtils.readReader(inputSource.getCharacterStream(), writer);
			data = writer.toString();
		}
		return data;
	}

	
	/**
	 * @return <code>true</code> if the WSDL data is not set
	 */
	@Override
	public boolean isWSDLUndefined() {
		// An empty string counts as undefined, which is why a WsdlData holding only a prolog is
		// blanked during construction.
		return StringUtil.isNotSet(properties.getProperty("WsdlData"));
	}
	
	@Override
	public String getWSDLLocation() {
		// Only the plain file name of the original location is returned, or "" when no location is
		// set.
		String originalWSDLLocation = getOriginalWSDLLocation();
		if (StringUtil.isSet(originalWSDLLocation)) {
			return StringUtil.getPlainFileName(originalWSDLLocation);
		} else {
			return "";
		}
	}
	
	/**
	 * Calls are ignored without an error, so callers cannot tell that the value was dropped.
	 */
	@Override
	public void setWSDLLocation(String wsdlLocation) {
		// not allowed for endpoint properties of this type
	}
	

}
