package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointPropertiesWSDLDefinition;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.WSDLMessageProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.partnerlink.BindingMessagePartsMap;
import com.velnonex.ibis.utils.workflow.partnerlink.EndpointProperties;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.wsdl.BindingOperation;
import javax.wsdl.Part;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A preconfigured SOAP message builder providing
 * methods to build a request/response SOAP message or a SOAP fault message.
 */
public class SOAPMessageBuilder {
	private static IBISTracer Tracer = IBISTracer.getTracer(SOAPMessageBuilder.class);
	
	/**
	 * the wsdl message property containing the preformatted content
	 * for the message's parts. The WSDL message which the parts of this property belong
	 * to must be used in the message that is built.
	 */
	protected final WSDLMessageProperty messageProperty;
	
	protected final EndpointProperties endpointProperties;
	
	/**
	 * the operation this message is used in
	 */
	protected final String operation;

	/**
	 * the message factory to be used for creating the SOAP message
	 */
	private MessageFactory messageFactory;

	/**
	 * the SOAP factory to be used for creating additional elements 
	 */
	private SOAPFactory soapFactory;
	
	/**
	 * constructor
	 * @param messageProperty the WSDLMessageProperty containing the parts to be sent in the SOAP body
	 * @param endpointProperties the endpoint properties 
	 * @param operation the name of the operation this message is used in
	 */
	public SOAPMessageBuilder(WSDLMessageProperty messageProperty, EndpointProperties endpointProperties, String operation) {
		// The factories are not created here but on first use, so constructing a builder never
		// throws SOAPException.
		this.messageProperty = messageProperty;
		this.endpointProperties = endpointProperties;
		this.operation = operation;
	}

	/**
	 * returns a SOAP message factory using the
	 * SOAP protocol version configured in the endpointProperties
	 * @return the MessageFactory
	 * @throws SOAPException if an error occurs while creating the MessageFactory
	 */
	private MessageFactory getMessageFactory() throws SOAPException {
		// Created on first use and reused afterwards, so SOAPVersion is read only once per builder
		// for this factory; the SOAP factory is cached the same way.
		if (messageFactory == null) {
			messageFactory = MessageFactory.newInstance(getProtocolString());
		}
		
		return messageFactory;
	}

	/**
	 * returns a SOAP factory using the
	 * SOAP protocol version configured in the endpointProperties
	 * @return the SOAPFactory
	 * @throws SOAPException if an error occurs while creating the SOAPFactory
	 */
	private SOAPFactory getSOAPFactory() throws SOAPException {
		if (soapFactory == null) {
			soapFactory = SOAPFactory.newInstance(getProtocolString());
		}
		
		return soapFactory;
	}
	
	/**
	 * returns the SOAP version to be used
	 * @return "1.1" or "1.2"
	 */
	private String getSOAPVersion() {
		
		// An endpoint without a SOAPVersion property is treated as SOAP 1.1.
		return endpointProperties.getEndpointPropertyHandler().getProperty("SOAPVersion", "1.1");
	}
	
	/**
	 * returns the String describing the SOAP protocol to be used with the MessageFactory
	 * @return the protocol as String
	 */
	private String getProtocolString() {
		
		// Only the exact string "1.2" selects SOAP 1.2; any other value, such as "1.2 " or "2",
		// gives SOAP 1.1.
		return "1.2".equals(getSOAPVersion()) ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL;
	}
	
	/**
	 * builds a SOAP request message using the message property and
	 * the endpoint properties' configuration
	 * @return the SOAP message or null, if the message could not be created
	 */
	public SOAPMessage buildRequestMessage() {
		
		return buildRequestResponseMessage(false);
	}
	
	/**
	 * builds a SOAP response message using the message property and
	 * the endpoint properties' configuration
	 * @return the SOAP message or null, if the message could not be created
	 */
	public SOAPMessage buildResponseMessage() {
		
		return buildRequestResponseMessage(true);
	}
	
	/**
	 * called from buildRequestMessage() and buildResponseMessage().
	 * builds a SOAP request or response message using the message property and
	 * the endpoint properties' configuration. Decides based on the endpoint properties
	 * if the SOAP message will be using literal or encoded style and if the parts will be added to
	 * the document's body or header.
	 * @param isResponse <code>true</code> if this method should build a SOAP response message,
	 * <code>false</code> if it should build a request message
	 * @return the SOAP message or null, if the message could not be created
	 */
	private SOAPMessage buildRequestResponseMessage(boolean isResponse) {
		Tracer.debug("buildRequestResponseMessage()");
		SOAPMessage soapMessage = null;
		
		try {
			
			soapMessage = getMessageFactory().createMessage();
		
			SOAPPart soapPart = soapMessage.getSOAPPart();
			
			SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
			
			// LiteralStyle defaults to false, so an endpoint without that property builds
			// SOAP-encoded messages.
			boolean isSOAPEncoded = !endpointProperties.getEndpointPropertyHandler().getBoolProperty("LiteralStyle", false);
				
			if (isSOAPEncoded) {
				// xsi is declared for the xsi:type attributes, and xsd so that XML Schema type
				// names resolve to an "xsd:" prefix in addXsiTypeAttribute.
				soapEnvelope.addNamespaceDeclaration(SOAPUtil.XSI_TYPE.getPrefix(), SOAPUtil.XSI_TYPE.getNamespaceURI());
				soapEnvelope.addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
			}
			
			SOAPBody soapBody = soapEnvelope.getBody();
			
			BindingMessagePartsMap bindingMessagePartsMap = endpointProperties.getBindingMessagePartsMap();
			
			// Header parts are added before the body, and only when the binding map reports a
			// header part for this operation and direction.
			if (bindingMessagePartsMap.isPartUsedInHeader(operation, isResponse)) {
				addSOAPHeaderParts(soapEnvelope.getHeader(), soapMessage, isSOAPEncoded, bindingMessagePartsMap, isResponse);
			}
			
			// Only the exact value "rpc" selects RPC style; anything else, including a missing
			// property, falls through to document style.
			if ("rpc".equals(endpointProperties.getEndpointPropertyHandler().getProperty("BindingStyle"))) {
				String namespace = isResponse ? getSOAPBindingOutputNamespace() : getSOAPBindingInputNamespace();
				// For operation "getQuote", the request wrapper is "getQuote" and the response
				// wrapper is "getQuoteResponse". Both use prefix "wsc" and the binding's body
				// namespace.
				String operationNodeName = isResponse ? operation + "Response" : operation;
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("building RPC style message with soapBody subnode " 
						+ new QName(namespace, operationNodeName).toString());
				}
				
				SOAPElement operationNode = soapBody.addChildElement(
					new QName( namespace, operationNodeName, "wsc"));
				
				if (isSOAPEncoded) {
					// The encoding style is set on the wrapper element, with the encoding URI that
					// matches the configured SOAP version.
					operationNode.setEncodingStyle(
							"1.2".equals(getSOAPVersion()) ?
							"http://www.w3.org/2003/05/soap-encoding" :
							"http://schemas.xmlsoap.org/soap/encoding/");
				}
				
				addSOAPBodyParts(operationNode, soapMessage, isSOAPEncoded, bindingMessagePartsMap, isResponse);
				
			} else {
				if (!"document".equals(endpointProperties.getEndpointPropertyHandler().getProperty("BindingStyle"))) {
					Tracer.warn("invalid value for 'BindingStyle' property in EndpointProperties: " 
							+ endpointProperties.getEndpointPropertyHandler().getProperty("BindingStyle")
							+ "; assuming Document style...");
				}
				Tracer.debug("building Document style message");
				
				// In document style the parts go directly under Body; in RPC style they go under
				// the operation wrapper.
				addSOAPBodyParts(soapBody, soapMessage, isSOAPEncoded, bindingMessagePartsMap, isResponse);
			}
			
		} catch(SOAPException e){
			// If createMessage fails, the result is null; a failure after that returns the message
			// built so far, without the remaining parts.
			Tracer.error("buildSoapMessage():", e);
		}
		
		return soapMessage;
		
	}
	
	/**
	 * builds a SOAP fault message using the message property and
	 * the endpoint properties' configuration
	 * @param faultName the name of the fault to be used
	 * @return the SOAP message or null, if the message could not be created
	 */
	public SOAPMessage buildFaultMessage(String faultName) {
		SOAPMessage soapMessage = null;
		try {
			
			soapMessage = getMessageFactory().createMessage();
					
			SOAPPart soapPart = soapMessage.getSOAPPart();
			
			SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
			
			boolean isSOAPEncoded = !endpointProperties.getEndpointPropertyHandler().getBoolProperty("LiteralStyle", false);
				
			if (isSOAPEncoded) {
				soapEnvelope.addNamespaceDeclaration(SOAPUtil.XSI_TYPE.getPrefix(), SOAPUtil.XSI_TYPE.getNamespaceURI());
				soapEnvelope.addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
			}
			
			SOAPBody soapBody = soapEnvelope.getBody();
			
			String soapEnvelopeNSUri = "1.2".equals(getSOAPVersion()) 
				? SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE : SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE;
			// The fault code is "Client" (SOAP 1.1) or "Sender" (SOAP 1.2) in the envelope namespace
			// of the configured version, whatever faultName is; faultName becomes the fault string.
			QName faultCode = new QName(soapEnvelopeNSUri, "1.2".equals(getSOAPVersion()) ? "Sender" : "Client");
			SOAPFault soapFault = soapBody.addFault(faultCode, faultName);
			
			Detail detail = soapFault.addDetail();
			
			addFaultParts(detail, soapMessage, isSOAPEncoded);
				
		} catch(SOAPException e){
			// As in buildRequestResponseMessage, a failure after createMessage returns a partly
			// built message rather than null.
			Tracer.error("buildSoapFaultMessage():", e);
		}
		
		return soapMessage;
	}

	/**
	 * adds the message property's parts to the SOAPMessage's Fault Detail
	 * @param partsParent parent SOAP element (SOAP Fault Detail) to contain all part elements 
	 * @param soapMessage the SOAP message (only needed to import nodes that have the wrong document owner otherwise)
	 * @param isSOAPEncoded flag if the message to add the parts to is SOAPEncoded
	 * @throws SOAPException
	 */
	private void addFaultParts(SOAPElement partsParent, SOAPMessage soapMessage, boolean isSOAPEncoded) throws SOAPException {
		
		// The fault detail receives every part of the message property; no binding-map filtering
		// applies here, unlike body and header.
		addParts(messageProperty.getParts(), partsParent, soapMessage, isSOAPEncoded);
	}
	
	/**
	 * adds the message property's parts to the SOAPMessage's Body
	 * @param partsParent parent SOAP element (SOAP Body or wrapper element) to contain all part elements 
	 * @param soapMessage the SOAP message (only needed to import nodes that have the wrong document owner otherwise)
	 * @param isSOAPEncoded flag if the message to add the parts to is SOAPEncoded
	 * @param bindingMessagePartsMap
	 * @param isResponse
	 * @throws SOAPException
	 */
	private void addSOAPBodyParts(SOAPElement partsParent, SOAPMessage soapMessage, boolean isSOAPEncoded, 
			BindingMessagePartsMap bindingMessagePartsMap, boolean isResponse)
		throws SOAPException {
		
		List<Part> partsToUse = new ArrayList<Part>();
		for (Part part : messageProperty.getParts()) {
			// Body parts are selected by part name, operation and direction; header selection
			// additionally passes the message name.
			if (bindingMessagePartsMap.isPartUsedInBody(part.getName(), operation, isResponse)) {
				partsToUse.add(part);
			}
		}
		
		addParts(partsToUse, partsParent, soapMessage, isSOAPEncoded);
		
	}

	/**
	 * adds the message property's parts to the SOAPMessage's Header
	 * @param partsParent parent SOAP element (SOAP Header) to contain all part elements 
	 * @param soapMessage the SOAP message (only needed to import nodes that have the wrong document owner otherwise)
	 * @param isSOAPEncoded flag if the message to add the parts to is SOAPEncoded
	 * @param bindingMessagePartsMap
	 * @param isResponse
	 * @throws SOAPException
	 */
	private void addSOAPHeaderParts(SOAPElement partsParent, SOAPMessage soapMessage, boolean isSOAPEncoded, 
			BindingMessagePartsMap bindingMessagePartsMap, boolean isResponse)
		throws SOAPException {
		
		List<Part> partsToUse = new ArrayList<Part>();
		for (Part part : messageProperty.getParts()) {
			if (bindingMessagePartsMap.isPartUsedInHeader(messageProperty.getMessageName(), part.getName(), operation, isResponse)) {
				partsToUse.add(part);
			}
		}
		
		addParts(partsToUse, partsParent, soapMessage, isSOAPEncoded);
		
	}
	
	/**
	 * adds a list of parts to a DOM element
	 * @param partsToAdd the List of parts to be added
	 * @param partsParent parent SOAP element (SOAP Body or wrapper element) to contain all part elements 
	 * @param soapMessage the SOAP message (only needed to import nodes that have the wrong document owner otherwise)
	 * @param isSOAPEncoded flag if the message to add the parts to is SOAPEncoded
	 * @throws SOAPException
	 */
	private void addParts(List<Part> partsToAdd, SOAPElement partsParent, SOAPMessage soapMessage, boolean isSOAPEncoded) throws SOAPException {		
		Map<String, IBISProperty> partsProperties = messageProperty.getPartsProperties();
		
		for (Part part : partsToAdd) {
			// A part with no stored value is skipped with only a warning, and the message is still
			// built without it.
			if (!partsProperties.containsKey(part.getName())) {
				Tracer.warn("no value found for part " + part.getName());
				continue;
			}
			
			IBISProperty partProperty = partsProperties.get(part.getName());
					
			// An element name takes precedence over a type name; a part with neither is dropped
			// without any warning.
			if (part.getElementName() != null) {
				addElementPart(part, partProperty, partsParent, soapMessage, isSOAPEncoded);
				
				continue;
			}
			
			if (part.getTypeName() != null) {
				addTypePart(part, partProperty, partsParent, soapMessage, isSOAPEncoded);
			}
		}
	}
	
	/**
	 * called from addParts(), handles a part with an element type.
	 * @param part the part to be added to the SOAP message
	 * @param partProperty the part's value
	 * @param partsParent parent SOAP element (SOAP Body or wrapper element) to contain all part elements 
	 * @param soapMessage the SOAP message (only needed to import nodes that have the wrong document owner otherwise)
	 * @param isSOAPEncoded flag if the message to add the parts to is SOAPEncoded
	 * @throws SOAPException
	 */
	private void addElementPart(Part part, IBISProperty partProperty, SOAPElement partsParent, SOAPMessage soapMessage, boolean isSOAPEncoded) throws SOAPException {
		if (partProperty instanceof XMLDocumentProperty) {
			if (Tracer.isDebugEnabled()){
			Tracer.debug("addParts(): part '" + part.getName() + "' is element: " 
					+ partProperty.getStringValueForTrace());
			}
			Document partContentDocument = null; 
			try {
				// A parse failure is only logged: the part is left out and building continues with
				// the next part.
				partContentDocument = XmlW3CUtil.getDocument(partProperty.getStringValue());
			}
			catch (Exception e) {
				Tracer.error("error parsing content for part " + part.getName(), e);
			}
			
			if (partContentDocument != null) {
				Element docElement = partContentDocument.getDocumentElement();
				SOAPElement partElement = getSOAPFactory().createElement(docElement);
				// partElement certainly belongs to a different document than
				//its parent, so importing is necessary:
				partElement = (SOAPElement)soapMessage.getSOAPPart().importNode(partElement, true); 
				partsParent.appendChild(partElement);
				// The xsi:type attribute is added only after appendChild, because
				// addXsiTypeAttribute resolves the type's prefix with lookupPrefix, which sees the
				// envelope's declarations only once the element is in the tree.
				if (isSOAPEncoded) {
					addXsiTypeAttribute(partElement, part.getElementName());
				}
			}
			
		} else {
			Tracer.warn("part is of element type but not stored in an XMLDocumentProperty");
		}
	}
	
	/**
	 * called from addParts(), handles a part with a complex type.
	 * @param part the part to be added to the SOAP message
	 * @param partProperty the part's value
	 * @param partsParent parent SOAP element (SOAP Body or wrapper element) to contain all part elements 
	 * @param soapMessage the SOAP message (only needed to import nodes that have the wrong document owner otherwise)
	 * @param isSOAPEncoded flag if the message to add the parts to is SOAPEncoded
	 * @throws SOAPException
	 */
	private void addTypePart(Part part, IBISProperty partProperty, SOAPElement partsParent, SOAPMessage soapMessage, boolean isSOAPEncoded) throws SOAPException{
		if (partProperty instanceof XMLDocumentProperty) {
			if (Tracer.isDebugEnabled()){
			Tracer.debug("addParts(): part '" + part.getName() + "' is a complex type: " 
					+ partProperty.getStringValueForTrace());
			}
			Document partContentDocument = null; 
			try {
				// Same as for element parts: unparsable content omits this part but not the
				// message.
				partContentDocument = XmlW3CUtil.getDocument(partProperty.getStringValue());
			}
			catch (Exception e) {
				Tracer.error("error parsing content for part " + part.getName(), e);
			}
			
			if (partContentDocument != null) {
				Element docElement = partContentDocument.getDocumentElement();
				
				// The parsed root is renamed to the part name before it is turned into a SOAP
				// element, so the accessor element always carries the part's name, whatever the
				// content's root was called. For part "amount" with content <Quote>...</Quote>,
				// the message gets <amount>...</amount>.
				partContentDocument.renameNode(docElement, "", part.getName());
				
				SOAPElement partElement = getSOAPFactory().createElement(docElement);
				
				// partElement certainly belongs to a different document than
				//its parent, so importing is necessary:
				partElement = (SOAPElement)soapMessage.getSOAPPart().importNode(partElement, true); 
				
				partsParent.appendChild(partElement);
				// As for element parts, this runs after appendChild so that the prefix lookup can
				// reach the envelope's namespace declarations.
				if (isSOAPEncoded) {
					addXsiTypeAttribute(partElement, part.getTypeName());
				}
			}
			
		}
		else {
			// the value of the property might be a simple type, too
		
			if (Tracer.isDebugEnabled()){
				Tracer.debug("addParts(): part '" + part.getName() + "' is a simple type, has content '" 
					+ partProperty.getStringValueForTrace() + "'");
			}
			// A value that is not an XML document becomes a text-only element named after the
			// part, with no namespace.
			SOAPElement partElement = partsParent.addChildElement(new QName(part.getName()));
			partElement.addTextNode(partProperty.getStringValue());
			if (isSOAPEncoded) {
				addXsiTypeAttribute(partElement, part.getTypeName());
			}
		}
	}
	
	/**
	 * gives the namespace name of the SOAP input message body (e.g. for use as element namespace).
	 * Used in RPC style services.
	 * @return input message namespace name (either a string of if no value is found from the WSDL definition:
	 * 		the endpoint property "TargetNamespace")
	 */
	private String getSOAPBindingInputNamespace() {
		String namespace = null;
		EndpointPropertiesWSDLDefinition definition = endpointProperties.getWSDLDefinition();
		if (definition != null && definition.getBinding() != null) {
			BindingOperation bOperation = null;
			try {
				// With null input and output names, the operation is matched by name only.
				bOperation = definition.getBinding().getBindingOperation(operation, null, null);
			}
			catch (IllegalArgumentException e) {
				// this exception indicates that the operation occurs more than once with the same name (not necessarily
				// with the same inputs/outputs however)
				Tracer.warn("getSOAPBindingInputNamespace(): Can not get BindingOperation for operation " + operation
						+ ": duplicate operation names exist (not supported here)");
			}
			
			if (bOperation != null && bOperation.getBindingInput() != null) {
				List<ExtensibilityElement> bindingExtensibilityElements = bOperation.getBindingInput().getExtensibilityElements();
				
				// if the WSDL file fully complies to WS-I BP, then the namespace should be here
				namespace = DefinitionUtil.getSOAPBodyNamespace(bindingExtensibilityElements);
			}
		}
		else {
			Tracer.warn("could not get BindingInput ExtensibilityElements");
		}
		
		// Falls back to the TargetNamespace endpoint property, which also happens when no WSDL
		// definition or binding is available.
		if (namespace == null) {
			// fallback: assume targetNamespace
			namespace = endpointProperties.getEndpointPropertyHandler().getProperty("TargetNamespace");
			Tracer.warn("missing namespace on soapbind:body (WS-I BP violation), using targetNamespace instead");
		}
		
		return namespace;
	}
	

	/**
	 * gives the namespace name of the SOAP output message body (e.g. for use as element namespace).
	 * Used in RPC style services.
	 * @return output message namespace name (either a string of if no value is found from the WSDL definition:
	 * the endpoint property "TargetNamespace")
	 */
	private String getSOAPBindingOutputNamespace() {
		String namespace = null;
		
		EndpointPropertiesWSDLDefinition definition = endpointProperties.getWSDLDefinition();
		if (definition != null && definition.getBinding() != null) {
			BindingOperation bOperation = null;
			try {
				bOperation = definition.getBinding().getBindingOperation(operation, null, null);
			}
			catch (IllegalArgumentException e) {
				// this exception indicates that the operation occurs more than once with the same name (not necessarily
				// with the same inputs/outputs however)
				Tracer.warn("getSOAPBindingOutputNamespace(): Can not get BindingOperation for operation " + operation
						+ ": duplicate operation names exist (not supported here)");
			}
			
			if (bOperation != null && bOperation.getBindingOutput() != null) {
				List<ExtensibilityElement> bindingExtensibilityElements = bOperation.getBindingOutput().getExtensibilityElements();
				
				//if the WSDL file fully complies to WS-I BP, then the namespace should be here
				namespace = DefinitionUtil.getSOAPBodyNamespace(bindingExtensibilityElements);
			}
		}
		else {
			Tracer.warn("could not get BindingOutput ExtensibilityElements");
		}
		
		// Same fallback as for the input namespace: TargetNamespace is used whenever the binding
		// yields none.
		if (namespace == null) {
			// fallback: assume targetNamespace
			namespace = endpointProperties.getEndpointPropertyHandler().getProperty("TargetNamespace");
			Tracer.warn("missing namespace on soapbind:body (WS-I BP violation), using targetNamespace instead");
		}
		
		return namespace;
	}
	
	/**
	 * adds an xsi:type attribute to the part element
	 * @param partElement the element to which the attribute is applied
	 * @param typeName the QName that will be used as attribute value
	 */
	private static void addXsiTypeAttribute(Element partElement, QName typeName) {
		
		
		String typeString;
		String prefix = partElement.lookupPrefix(typeName.getNamespaceURI());
		
		if ((prefix == null) || (prefix.length() == 0)) {
			
			typeString = typeName.getLocalPart();
		}
		else {	
			typeString = prefix + ":" + typeName.getLocalPart();
		}
		
		// Written with the xsi prefix of SOAPUtil.XSI_TYPE; callers reach here only in encoded
		// mode, where that prefix is declared on the envelope.
		partElement.setAttributeNS(SOAPUtil.XSI_TYPE.getNamespaceURI(),
				SOAPUtil.XSI_TYPE.getPrefix() + ":" + SOAPUtil.XSI_TYPE.getLocalPart(),
				typeString);
	}

	
}
