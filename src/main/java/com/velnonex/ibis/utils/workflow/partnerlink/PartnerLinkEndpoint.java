package com.velnonex.ibis.utils.workflow.partnerlink;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * contains data about a single endpoint / service of a partner link type.
 * it can be either a provided endpoint or an invoked endpoint.
 * 
 * the port of this endpoint can be accessed by the portName.
 * the service of the port is identified by the serviceName
 */
public class PartnerLinkEndpoint implements Serializable {

	private static final long serialVersionUID = 1L;

	static final IBISTracer Tracer = IBISTracer.getTracer(PartnerLinkEndpoint.class);

	public static final String EPR_OVERRIDE_VARNAME_PREFIX = "_hidden_overridePartnerLink_";
	
	public static final String ELEMENTNAME_INVOKED_ENDPOINT = "InvokedEndpoint";
	public static final String ELEMENTNAME_PROVIDED_ENDPOINT = "ProvidedEndpoint";


	public static enum Type {
		INVOKED_ENDPOINT,
		PROVIDED_ENDPOINT;
	};

	
	
	private Type type = null;
	
	private EndpointProperties endpointProperties;

  private IBISPropertyHandler properties;

  private WorkflowWSDLs workflowWSDLs;

	/**
	 * The type comes from the ListenerConnector property, where missing means false and so
	 * invoked. endpointProperties stays null until getEndpointProperties() builds it.
	 */
	private PartnerLinkEndpoint(IBISPropertyHandler properties, WorkflowWSDLs workflowWSDLs){
	  this.properties = properties;
	  this.workflowWSDLs = workflowWSDLs;

    if (properties.getBoolProperty("ListenerConnector", false))
      type = Type.PROVIDED_ENDPOINT;
    else
      type = Type.INVOKED_ENDPOINT;
	}

	/**
	 * Writes ListenerConnector into the caller's handler so that a later rebuild through the
	 * single-argument constructor, as in copy(), derives the same type. A null type matches
	 * neither branch and is rejected.
	 */
	private PartnerLinkEndpoint(IBISPropertyHandler properties, Type type, WorkflowWSDLs workflowWSDLs){
		this.properties = properties;
		this.workflowWSDLs = workflowWSDLs;

		if (type == Type.INVOKED_ENDPOINT) {
		  properties.setProperty("ListenerConnector", false);
		}else if (type == Type.PROVIDED_ENDPOINT) {
		  properties.setProperty("ListenerConnector", true);
		}else {
			throw new IllegalArgumentException("wrong value of type");
		}
		this.type = type;
	}

	/**
	 * Wraps existing properties. The type follows isProvidedEndpoint(), and the handler is flagged
	 * "useMetro" just as on the lazy path in getEndpointProperties().
	 */
	public PartnerLinkEndpoint(EndpointProperties endpointProperties) {
	  this.endpointProperties = endpointProperties;
	  if (endpointProperties.isProvidedEndpoint()) {
	    this.type = Type.PROVIDED_ENDPOINT;
	  }else {
	    this.type = Type.INVOKED_ENDPOINT;
	  }

		endpointProperties.getEndpointPropertyHandler().setProperty("useMetro", true);
	}

	

	
	
	
	/** see {@link #createProvidedEndpointDefinition(IBISPropertyHandler, WorkflowWSDLs)}
	 * 
	 * the Boolean property 'ListenerConnector' will be set to false
	 *           because this method is meant to create an "invoked" endpoint
	 * @param properties
	 * @return a new PartnerLinkEndpoint for an invoked Endpoint
	 */
	public static PartnerLinkEndpoint createInvokedEndpointDefinition(
	    IBISPropertyHandler properties, WorkflowWSDLs workflowWSDLs) {
		return new PartnerLinkEndpoint(properties, Type.INVOKED_ENDPOINT, workflowWSDLs);
	}

	public static PartnerLinkEndpoint createNewInvokedEndpointDefinition(WorkflowWSDLs workflowWSDLs) {
		return new PartnerLinkEndpoint(new IBISPropertyHandler(),Type.INVOKED_ENDPOINT, workflowWSDLs);
	}

	/** see {@link #createInvokedEndpointDefinition(IBISPropertyHandler, WorkflowWSDLs)}
	 * 
	 * the Boolean property 'ListenerConnector' will be set to true
	 *           because this method is meant to create a "provided" endpoint
	 * @param properties
	 * @return a new PartnerLinkEndpoint for a provided Endpoint
	 */
	public static PartnerLinkEndpoint createProvidedEndpointDefinition(
	    IBISPropertyHandler properties, WorkflowWSDLs workflowWSDLs) {
		return new PartnerLinkEndpoint(properties, Type.PROVIDED_ENDPOINT, workflowWSDLs);
	}

	/**
	 * @return the name of the role for which this
	 * endpoint is used
	 */
	public String getRoleName() {

		// This triggers lazy creation. The role name is the service's local part, or null when no
		// service name is set.
		QName serviceQName = getEndpointProperties().getServiceName();
		if (serviceQName == null)
			return null;
		else
			return serviceQName.getLocalPart();
	}

	/**
	 * Created on first access from the stored handler and WSDLs, so the other constructors never
	 * need an EndpointProperties.
	 */
	public EndpointProperties getEndpointProperties() {
	  if (endpointProperties == null) {
	    endpointProperties = new WorkflowDefinedEndpointProperties(properties, workflowWSDLs);
	    endpointProperties.getEndpointPropertyHandler().setProperty("useMetro", true);
	  }
	  return endpointProperties;
	}

	public Document getServiceRef() {
		return getEndpointProperties().getServiceRef();

	}

	/**
	 * @return the distinct name of the element for serializing this instance.
	 * "InvokedEndpoint" or "ProvidedEndpoint"
	 */
	protected String getSerializationElementName() {
		// Every constructor sets type, so this exception can only be reached if that ever changes.
		if (type == Type.INVOKED_ENDPOINT)
			return ELEMENTNAME_INVOKED_ENDPOINT;
		else if (type == Type.PROVIDED_ENDPOINT)
			return ELEMENTNAME_PROVIDED_ENDPOINT;
		else
			throw new RuntimeException("type not initialized");
	}




	/**
	 * @return a dom4j-element representation of this instance
	 * for XML process definition serialization usage
	 */
	public Element asDom4JElement() {

		Element endpointElement = DocumentHelper.createElement(getSerializationElementName());

		// detach() moves the root element out of the handler's document into the new element, so
		// afterwards the handler's document has no root element.
		Element propertyElement = (Element) getEndpointProperties().getEndpointPropertyHandler().
				getDocument().getRootElement().detach();
		endpointElement.add(propertyElement);

		return endpointElement;
	}




	 /**
	   * @param document
	   * @return a new element containing this instance
	   */
	public org.w3c.dom.Element asW3cDomElement(org.w3c.dom.Document document) {

		org.w3c.dom.Element endpointElement = document.createElement(getSerializationElementName());

		Element propertyDom4JElement = (Element) getEndpointProperties().getEndpointPropertyHandler().
         getDocument().getRootElement().detach();

		// Converts the detached dom4j element into the target document. Only a non-null result is
		// appended.
		org.w3c.dom.Element propertyElement = XmlW3CUtil.toW3CNode(propertyDom4JElement, true, document);

		if (propertyElement != null) {
			endpointElement.appendChild(propertyElement);
		}

		return endpointElement;
	}

	@Override
	public String toString() {

		// Reads the field rather than the getter so that toString() never triggers lazy creation.
		if (endpointProperties == null)
		  return "[" + type + ": (endpointProperties not initialized yet)]";

		return "[" + type +
				": ServiceName:" + endpointProperties.getServiceName() +
				"; PortName:" + endpointProperties.getPortName()  + "]";

	}

	/**
	 * The copy's type is re-read from ListenerConnector in the copied handler. Its endpoint
	 * properties are rebuilt lazily against workflowWSDLsCopy.
	 */
	public PartnerLinkEndpoint copy(WorkflowWSDLs workflowWSDLsCopy) {
		return new PartnerLinkEndpoint(this.getEndpointProperties()
				.getEndpointPropertyHandler().copy(), workflowWSDLsCopy);
	}


}
