/*
 * Builds, queries and edits WSDL definitions held in the javax.wsdl object model, handling SOAP
 * 1.1 and SOAP 1.2 side by side by testing for both extensibility element types wherever a
 * binding, operation, body, header, fault or address is involved. Creation helpers attach new port
 * types, bindings, services and SOAP elements to a Definition. Query helpers read style, use, SOAP
 * version, action and the split of message parts between SOAP body and headers. Rename helpers
 * re-key the renamed object in its owning map and then patch SOAP body and header references that
 * still carry the old name. Most recursive collectors follow imports while sharing a set of
 * visited document base URIs so that import cycles stop, and a pre-parsed xmime schema built at
 * class load is copied into a definition's types on request.
 */
package com.velnonex.ibis.configuration.webservice;

import com.ibm.wsdl.extensions.soap.SOAPAddressImpl;
import com.ibm.wsdl.extensions.soap.SOAPBindingImpl;
import com.ibm.wsdl.extensions.soap.SOAPBodyImpl;
import com.ibm.wsdl.extensions.soap.SOAPFaultImpl;
import com.ibm.wsdl.extensions.soap.SOAPHeaderImpl;
import com.ibm.wsdl.extensions.soap.SOAPOperationImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12AddressImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12BindingImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12BodyImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12FaultImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12HeaderImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12OperationImpl;
import com.velnonex.ibis.configuration.utils.wsdl.MessageImpl;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PartnerLinkType;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Property;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PropertyAlias;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Role;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.SchemaImpl;
import com.velnonex.ibis.configuration.utils.wsdl.factory.WSDLFactoryImpl;
import com.velnonex.ibis.configuration.utils.wsdl.xml.WSDLWriterImpl;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPFault;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPHeaderFault;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Fault;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.wsdl.extensions.soap12.SOAP12HeaderFault;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.xml.namespace.QName;

import org.dom4j.Document;

/**
 * Holds only static members; each method works on the Definition and element objects passed to it,
 * so callers see every change in place and no state is kept between calls apart from the logger
 * and the pre-parsed xmime schema.
 */
public class DefinitionUtil {
	
	
	/**
	 * Used for debug output while guessing a binding style and for warnings about invalid SOAP
	 * versions, failed part renames and a failure to add the xmime schema.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(DefinitionUtil.class);


	/**
	 * The static schema text and addXmimeSchema both spell out this namespace themselves, so
	 * changing the constant alone does not change the schema's target namespace or the prefix
	 * binding.
	 */
	public static final String XMIME_SCHEMA_URI = "http://www.w3.org/2005/05/xmlmime";

    /**
     * Parsed once in the static block and afterwards only cloned by getXmimeSchema, so each
     * definition that receives the schema gets its own document instance; it stays null when
     * parsing fails.
     */
    private static final Document XMIME_SCHEMA_DOCUMENT;
	
	/**
	 * Assembles the xmime schema text: a contentType attribute restricted to strings of at least
	 * three characters, an expectedContentTypes string attribute, and base64Binary and hexBinary
	 * complex types that extend the XML Schema built-in types of the same names with the
	 * contentType attribute.
	 */
	static
	{
	   StringBuilder xsdBuilder = new StringBuilder();
	   xsdBuilder.append("<?xml version=\"1.0\"?>");
	   xsdBuilder.append("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xmime=\"http://www.w3.org/2005/05/xmlmime\" targetNamespace=\"http://www.w3.org/2005/05/xmlmime\">");
	   xsdBuilder.append(" <xs:attribute name=\"contentType\">");
	   xsdBuilder.append("    <xs:simpleType>");
	   xsdBuilder.append("      <xs:restriction base=\"xs:string\">");
	   xsdBuilder.append("      <xs:minLength value=\"3\"/>");
	   xsdBuilder.append("      </xs:restriction>");
	   xsdBuilder.append("    </xs:simpleType>");
	   xsdBuilder.append(" </xs:attribute>");
	   xsdBuilder.append(" <xs:attribute name=\"expectedContentTypes\" type=\"xs:string\"/>");
	   xsdBuilder.append(" <xs:complexType name=\"base64Binary\">");
	   xsdBuilder.append("    <xs:simpleContent>");
	   xsdBuilder.append("        <xs:extension base=\"xs:base64Binary\">");
	   xsdBuilder.append("            <xs:attribute ref=\"xmime:contentType\"/>");
	   xsdBuilder.append("        </xs:extension>");
	   xsdBuilder.append("    </xs:simpleContent>");
	   xsdBuilder.append(" </xs:complexType>");
	   xsdBuilder.append(" <xs:complexType name=\"hexBinary\">");
	   xsdBuilder.append("    <xs:simpleContent>");
	   xsdBuilder.append("        <xs:extension base=\"xs:hexBinary\">");
	   xsdBuilder.append("            <xs:attribute ref=\"xmime:contentType\"/>");
	   xsdBuilder.append("        </xs:extension>");
	   xsdBuilder.append("    </xs:simpleContent>");
	   xsdBuilder.append(" </xs:complexType>");
	   xsdBuilder.append("</xs:schema>");

	   // A local variable is used so the final field can be assigned exactly once after the try
	   // block, whether parsing succeeds or not; a parse failure leaves null instead of failing
	   // class initialization.
	   Document xmimeSchema = null;
	   try {
	      // The schema text contains only ASCII characters, so the platform default charset used
	      // by getBytes yields the same bytes on any usual platform.
	      xmimeSchema = XmlUtil.getDocument(xsdBuilder.toString().getBytes());
	   }
	   catch (VelnonexException e) {
	      //ignore; if the XML is not working, the schema is NULL
	   }
	   
	   // Single assignment of the final field, reached on both the success and the exception path.
	   XMIME_SCHEMA_DOCUMENT = xmimeSchema;
	}
	
	
	/**
	 * Binds soapenc to the encoding namespace of the given version, xs to XML Schema, wsdl to WSDL
	 * and wsc to the definition's own target namespace, then adds exactly one of the SOAP 1.2 or
	 * SOAP 1.1 WSDL binding prefixes depending on soapVersion.
	 */
	public static void addDefaultNamespaces(Definition definition, String soapVersion) {
		definition.addNamespace("soapenc", getSOAPEncodingNamespace(soapVersion));
		definition.addNamespace("xs", "http://www.w3.org/2001/XMLSchema");
		definition.addNamespace("wsdl", "http://schemas.xmlsoap.org/wsdl/");
		definition.addNamespace("wsc", definition.getTargetNamespace());
		
		// soapVersion must be non-null here because equals is called on it; any value other than
		// exactly "1.2", including "1.1" or an unexpected string, takes the SOAP 1.1 branch.
		if (soapVersion.equals("1.2")) {
			definition.addNamespace("wsdlsoap12", "http://schemas.xmlsoap.org/wsdl/soap12/");
		}
		else {
			definition.addNamespace("wsdlsoap", "http://schemas.xmlsoap.org/wsdl/soap/");
		}
	}
	
	/**
	 * Marks the port type as defined (undefined=false), so collectors such as getAllPortTypes
	 * treat it as a real declaration rather than a placeholder reference, and registers it with
	 * the definition under portTypeName.
	 */
	public static PortType addPortType(Definition definition, QName portTypeName) {
		PortType portType = definition.createPortType();
		portType.setQName(portTypeName);
		portType.setUndefined(false);
		definition.addPortType(portType);
		
		return portType;
	}
	
	/**
	 * Creates a binding for portType carrying a single SOAP binding extensibility element;
	 * createSOAPBinding turns an invalid soapVersion into "1.1" and passes bindingStyle through
	 * unchanged, so a null style gives an element without a style attribute.
	 */
	public static Binding addBinding(Definition definition, QName bindingName, PortType portType, String soapVersion, String bindingStyle) {
		Binding binding = definition.createBinding();
		binding.setQName(bindingName);
		binding.setPortType(portType);
		binding.setUndefined(false);
		
		// The element type (SOAP 1.1 or 1.2) chosen here is what getSOAPVersion later reads back
		// from this binding.
		ExtensibilityElement soapBinding = createSOAPBinding(soapVersion, bindingStyle);
		
		binding.addExtensibilityElement(soapBinding);
		definition.addBinding(binding);
		
		return binding;
	}
	
	/**
	 * Creates one port that refers to binding and carries a SOAP address for serviceAddress, then
	 * wraps it in a new service registered with the definition; the returned service holds exactly
	 * that port.
	 */
	public static Service addService(Definition definition, QName serviceName, String portName, Binding binding, String soapVersion, String serviceAddress) {
		Port port = definition.createPort();
		port.setName(portName);
		port.setBinding(binding);
		
		// The address element's SOAP version should match the binding's version; createSOAPAddress
		// normalizes an invalid version to "1.1" independently of the binding.
		ExtensibilityElement soapAddress = createSOAPAddress(soapVersion, serviceAddress);
		
		port.addExtensibilityElement(soapAddress);
		
		Service service = definition.createService();
		
		service.setQName(serviceName);

		service.addPort(port);
		
		definition.addService(service);
		
		return service;
	}
	
	@SuppressWarnings("unchecked")
	public static QName findService(Definition definition, String serviceName){
		QName serviceQName = null;
		if(serviceName!=null && !serviceName.equals("")) {
			Map<QName, Service> serviceMap = definition.getServices();
			for(Iterator<QName> iterator = serviceMap.keySet().iterator(); iterator.hasNext();){
				QName existingServiceName = iterator.next();
				if(existingServiceName.getLocalPart().equals(serviceName)){
					serviceQName = existingServiceName;
					break;
				}
			}
		}
		return serviceQName;
	}


	@SuppressWarnings("unchecked")
	public static String getBindingStyle(Binding binding) {
		if (binding == null)
			return null;

		String bindingStyle = null;
		List<ExtensibilityElement> list = (List<ExtensibilityElement>) binding.getExtensibilityElements();
		
		for (Iterator<ExtensibilityElement> itl=list.iterator(); itl.hasNext();) {
			ExtensibilityElement exelm = itl.next();
			if (exelm instanceof SOAPBinding) {
				SOAPBinding soapBinding = (SOAPBinding) exelm;
				bindingStyle = soapBinding.getStyle();
				// An element cannot be both kinds, so continue only skips the pointless second
				// instanceof test.
				continue;
			}
			if (exelm instanceof SOAP12Binding) {
				SOAP12Binding soap12Binding = (SOAP12Binding) exelm;
				bindingStyle = soap12Binding.getStyle();
			}
		}
		return bindingStyle;
	}


	/**
	 * Returns the style declared on the first binding operation's soap:operation or
	 * soap12:operation, or null when there are no operations or StringUtil.isSet rejects the
	 * style; getSOAPBindingOperationStyle returns "" when the operation has no such element, which
	 * this filter turns into null.
	 */
	public static String getBindingStyleFromFirstBindingOperation(Binding binding) {
		if (binding != null && binding.getBindingOperations() != null && binding.getBindingOperations().size() > 0) {
			BindingOperation firstBindingOperation = (BindingOperation) binding.getBindingOperations().get(0);
			String bindingOperationStyle = getSOAPBindingOperationStyle(firstBindingOperation);
			if (StringUtil.isSet(bindingOperationStyle)) {
				return bindingOperationStyle;
			}
		}
		return null;
	}
	
	/**
	 * Determines the binding style; if the binding does not declare one, the style is taken
	 * from the first binding operation or guessed from the first input message part.
	 * @param binding
	 * @return
	 */
	public static String guessBindingStyle(Binding binding) {
		// Decides in this order: style on the binding element; else style on the first binding
		// operation; else "rpc" when the first input part of the first port type operation is
		// declared by type; else "document". Example: no styles anywhere and the first part
		// declared type="xs:string" gives "rpc", while element="tns:Order" gives "document".
		// Unlike getBindingStyle, this path dereferences binding, so it must be non-null.
		String bindingStyle = getBindingStyle(binding);
		if (bindingStyle == null) {
			bindingStyle = "document";
			// Only the first binding operation is consulted; later operations with a different
			// style are not considered.
			if (binding.getBindingOperations() != null && binding.getBindingOperations().size() > 0) {
				BindingOperation firstBindingOperation = (BindingOperation) binding.getBindingOperations().get(0);
				String bindingOperationStyle = getSOAPBindingOperationStyle(firstBindingOperation);
				if (null != firstBindingOperation && StringUtil.isSet(bindingOperationStyle)) {
					Tracer.debug("guessBindingStyle(): taking style '" + bindingOperationStyle + "' from operation "
							+ firstBindingOperation.getName());
					return bindingOperationStyle;
				}
			}
			// Without any port type operation there is nothing to inspect, so the default
			// "document" is returned.
			if (binding.getPortType() == null || binding.getPortType().getOperations() == null
					|| binding.getPortType().getOperations().isEmpty()) {
				return bindingStyle;
			}
			Operation operation = (Operation) binding.getPortType().getOperations().get(0);
			if (operation != null && operation.getInput() != null && operation.getInput().getMessage() != null) {
				Message message = operation.getInput().getMessage();
				if (message.getParts() != null && message.getParts().size() > 0) {
					// The part tested is the first one in the parts map's iteration order.
					Iterator<Part> iterator = message.getParts().values().iterator();
					QName typeName = iterator.next().getTypeName();
					// A part declared with element instead of type has a null type name and leaves
					// the result at "document".
					if (typeName != null) {
						Tracer.debug("guessBindingStyle(): operation: " + operation.getName() + "; message: "
								+ message.getQName() + "; typeName: " + typeName);
						bindingStyle = "rpc";
					}
				}
			}
		}
		return bindingStyle;
	}

	@SuppressWarnings("unchecked")
	public static String getBindingElementUse(Binding binding) {
		String elementUse = null;
		List<BindingOperation> bOperations = binding.getBindingOperations();
		for (Iterator<BindingOperation> its=bOperations.iterator(); its.hasNext();) {
			BindingOperation operation = its.next();
			BindingInput input = operation.getBindingInput();
			if (input != null) {
				List<ExtensibilityElement> elements = input.getExtensibilityElements();
				for (Iterator<ExtensibilityElement> elementIt=elements.iterator();
				elementIt.hasNext() && (elementUse == null); ) {
					ExtensibilityElement exelm = elementIt.next();
					if (exelm instanceof SOAPBody) {
						SOAPBody soapBody = (SOAPBody) exelm;
						elementUse = soapBody.getUse();
						continue;
					}
					if (exelm instanceof SOAP12Body) {
						SOAP12Body soap12Body = (SOAP12Body) exelm;
						elementUse = soap12Body.getUse();
					}
				}
			}
			BindingOutput  output = operation.getBindingOutput();
			// The output body is consulted only when the input of the same operation gave no use.
			if ((elementUse == null) && (output != null)) {
				List<ExtensibilityElement> elements = output.getExtensibilityElements();
				for (Iterator<ExtensibilityElement> elementIt = elements.iterator(); elementIt.hasNext() && (elementUse == null); ) {
					ExtensibilityElement exelm = elementIt.next();
					if (exelm instanceof SOAPBody) {
						SOAPBody soapBody = (SOAPBody) exelm;
						elementUse = soapBody.getUse();
						continue;
					}
					if (exelm instanceof SOAP12Body) {
						SOAP12Body soap12Body = (SOAP12Body) exelm;
				        elementUse = soap12Body.getUse();
					}
				}
			}
			// The first operation that yields a use decides for the whole binding; the remaining
			// operations are not checked for consistency.
			if (elementUse != null)
				break;
		}
		
		return elementUse;
	}

	/**
	 * Checks if a given {@link Binding} represents an HTTP protocol binding.
	 * @param binding the binding to check
	 * @return <code>true</code> if the given binding represents an HTTP binding, <code>false</code> otherwise.
	 */
	public static boolean isHttpBinding(Binding binding) {
		
		// A null binding yields false; otherwise any HTTPBinding element among the binding's
		// extensibility elements makes it an HTTP binding, regardless of other elements present.
		if (binding != null) {
			@SuppressWarnings("unchecked")
			List<ExtensibilityElement> bindingEElements = binding.getExtensibilityElements();
			
			for(ExtensibilityElement extensibilityElement: bindingEElements) {
				
					if (extensibilityElement instanceof HTTPBinding) {
						return true;
					}
			}
			
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public static String getSOAPVersion(Binding binding){
		String bindingSOAPVersion = null;
		if(binding != null){
			List<ExtensibilityElement> bindingEElements = binding.getExtensibilityElements();
			
			for(Iterator iterator = bindingEElements.iterator(); iterator.hasNext();){
				ExtensibilityElement extensibilityElement = (ExtensibilityElement)iterator.next();
				
				// Every extensibility element of the binding must have a non-null element type,
				// since its namespace and local part are read unconditionally.
				String namespaceURI = extensibilityElement.getElementType().getNamespaceURI();
				String elementName = extensibilityElement.getElementType().getLocalPart();
				
				if(elementName.equals("binding")
						&& (namespaceURI.equalsIgnoreCase("http://schemas.xmlsoap.org/wsdl/soap/")
								|| namespaceURI.equalsIgnoreCase("http://schemas.xmlsoap.org/wsdl/soap12/"))){
					bindingSOAPVersion = 
							namespaceURI.equalsIgnoreCase("http://schemas.xmlsoap.org/wsdl/soap/") ? "1.1" : "1.2";
					break;
				}
			}
		}
		return bindingSOAPVersion;
	}

	
	/**
	 * Tries the definition's own services first, returning the first service in map iteration
	 * order that has a suitable port; only if none qualifies does it search getAllServices, which
	 * in the javax.wsdl API also covers imported definitions. Returns null when neither pass finds
	 * a port.
	 */
	public static WSDLServicePort getFirstServicePortWithSOAPBinding(Definition definition,
			String soapVersion, boolean soapVersionMatchRequired) {
		@SuppressWarnings("unchecked")
		Collection<Service> services = definition.getServices().values();
		for (Service service : services) {
			Port port = getPortWithSOAPBinding(service, soapVersion, soapVersionMatchRequired);
			if (port != null) {
				return new WSDLServicePort(service, port);
			}
		}
		//new try with AllServices
		services = definition.getAllServices().values();
		for (Service service : services) {
			Port port = getPortWithSOAPBinding(service, soapVersion, soapVersionMatchRequired);
			if (port != null) {
				return new WSDLServicePort(service, port);
			}
		}
		return null;
	}


	/**
	 * With a non-null soapVersion and soapVersionMatchRequired, only a port of exactly that
	 * version is accepted. Otherwise the given version, or "1.1" when it is null, is tried first
	 * and then any SOAP version. Example: soapVersion "1.2", match not required, service with only
	 * a 1.1 port: the first lookup returns null and the fallback returns the 1.1 port.
	 */
	public static Port getPortWithSOAPBinding(Service service,
			String soapVersion, boolean soapVersionMatchRequired) {
		Port port = null;
		// A null version with soapVersionMatchRequired set falls to the else branch, so the flag
		// has no effect without a version.
		if (soapVersion != null && soapVersionMatchRequired) {
			//find exactly this version
			port = getPortWithSOAPBinding(service, soapVersion);
		}
		else {
			//prefer either given version or default version (1.1) 
			String preferredSOAPVersion = (soapVersion != null ? soapVersion : "1.1");
			port = getPortWithSOAPBinding(service, preferredSOAPVersion);
			//or take any, if none of this version has been found
			if (port == null) {
				port = getPortWithSOAPBinding(service, null);
			}
		}
		return port;
	}

	@SuppressWarnings("unchecked")
	private static Port getPortWithSOAPBinding(Service service, String soapVersion) {
		Collection<Port> ports = service.getPorts().values();
		for (Port port : ports) {
			if (port.getBinding() != null) {
				String portBindingSoapVersion = getSOAPVersion(port.getBinding());
				if (portBindingSoapVersion != null
						&& (soapVersion == null || soapVersion.equals(portBindingSoapVersion))) {
					return port;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static String getSOAPBindingOperationStyle(BindingOperation bindingOperation){
		String style = "";
		if(bindingOperation != null){
			List<ExtensibilityElement> elements = bindingOperation.getExtensibilityElements();
			for(Iterator<ExtensibilityElement> elementIt=elements.iterator(); elementIt.hasNext();){
				ExtensibilityElement exelm = elementIt.next();
				if(exelm instanceof SOAPOperation){
					SOAPOperation soapOperation = (SOAPOperation) exelm;
					style = soapOperation.getStyle();
					break;
				}
				if(exelm instanceof SOAP12Operation){
					SOAP12Operation soap12Operation = (SOAP12Operation) exelm;
					style = soap12Operation.getStyle();
					break;
				}
			}
		}
		return style;
	}
	
	@SuppressWarnings("unchecked")
	public static String getSOAPAction(BindingOperation bindingOperation) {
		String actionURI = "";
		if(bindingOperation != null){
			List<ExtensibilityElement> elements = bindingOperation.getExtensibilityElements();
			for(Iterator<ExtensibilityElement> elementIt=elements.iterator(); elementIt.hasNext();){
				ExtensibilityElement exelm = elementIt.next();
				if(exelm instanceof SOAPOperation){
					SOAPOperation soapOperation = (SOAPOperation) exelm;
					actionURI = soapOperation.getSoapActionURI();
					break;
				}
				if(exelm instanceof SOAP12Operation){
					SOAP12Operation soap12Operation = (SOAP12Operation) exelm;
					actionURI = soap12Operation.getSoapActionURI();
					break;
				}
			}
		}
		return actionURI;
	}

	@SuppressWarnings("unchecked")
	public static void setSOAPAction(BindingOperation bindingOperation, String actionURI, String soapVersion) {
		if (bindingOperation == null) {
			return;
		}
		
		// An invalid or null version is normalized to "1.1" with a warning, so one of the two
		// branches below always runs.
		String useSoapVersion = ensureSoapVersionIsValid(soapVersion);
		
		// The list is read before a new element may be added; the later lookups for the other
		// version's element only need the elements that existed before.
		List<ExtensibilityElement> elements = bindingOperation.getExtensibilityElements();
		
		if (useSoapVersion.equals("1.1")) {
			//search for SOAPOperation, remove ones of other versions
			SOAPOperation soapOperation = getExtensibilityElement(elements, SOAPOperation.class);
			if (soapOperation == null) {
				soapOperation = (SOAPOperation) createSOAPOperation(useSoapVersion);
				bindingOperation.addExtensibilityElement(soapOperation);
			}
			if (null != soapOperation) {
				soapOperation.setSoapActionURI(actionURI);
			}
			
			// Removes only the first SOAP 1.2 operation element, which is enough as long as a
			// binding operation carries at most one per version.
			SOAP12Operation soap12Operation = getExtensibilityElement(elements, SOAP12Operation.class);
			if (soap12Operation != null) {
				bindingOperation.removeExtensibilityElement(soap12Operation);
			}
		} else if (useSoapVersion.equals("1.2")) {
			//search for SOAP12Operation, remove ones of other versions
			SOAP12Operation soap12Operation = getExtensibilityElement(elements, SOAP12Operation.class);
			if (soap12Operation == null) {
				soap12Operation = (SOAP12Operation) createSOAPOperation(useSoapVersion);
				bindingOperation.addExtensibilityElement(soap12Operation);
			}
			if (soap12Operation != null) {
				soap12Operation.setSoapActionURI(actionURI);
			}
			
			// Mirror of the SOAP 1.1 branch: the SOAP 1.1 operation element is removed after the
			// 1.2 one has received the action.
			SOAPOperation soapOperation = getExtensibilityElement(elements, SOAPOperation.class);
			if (soapOperation != null) {
				bindingOperation.removeExtensibilityElement(soapOperation);
			}
		}
	}

	/**
	 * Checks if a SOAPAction URI is needed for a given BindingOperation
	 * @param bindingOperation The BindingOperation
	 * @param binding
	 * @param definition
	 * @return true if a SOAPAction URI is needed 
	 */
	public static boolean isSOAPActionNeeded(BindingOperation bindingOperation, Binding binding, Definition definition){
		/*
		 * SOAPAction not needed for RPC, possibly needed for doc/lit,
		 * but only if input message's only part is not the operation's element
		 * (or a workaround, if operation has not defined input or input message etc.)...
		 */ 
		
		boolean needed = false;
		
		// Only the style on the binding element counts; a binding without a style (null) is
		// treated like rpc here, so the first phase leaves needed at false for it.
		String bindingStyle = DefinitionUtil.getBindingStyle(binding);

		if ("document".equals(bindingStyle)) {
			// Document style starts as needing an action; the checks below can clear it only when
			// the operation has a portType input with a message.
			needed = true;

			// Example: operation "getOrder" whose input body resolves to one part with element
			// {urn:x}getOrder does not need an action; if that part's element is "OrderRequest" or
			// the body has two parts, it does.
			if ((bindingOperation.getBindingInput() != null)
					&& (bindingOperation.getOperation() != null)
					&& (bindingOperation.getOperation().getInput() != null)) {
				Input operationInput = bindingOperation.getOperation().getInput();

				if ((operationInput.getMessage() != null) 
						&& (operationInput.getMessage().getParts() != null)) {
					Map<String, Part> msgParts = operationInput.getMessage().getParts();
					List<String> soapBodyParts = DefinitionUtil.getSOAPBodyParts(bindingOperation.getBindingInput().getExtensibilityElements());
					
					List<Part> actualBodyParts = new ArrayList<Part>();
					for (Iterator<Part> iterator = msgParts.values().iterator(); iterator.hasNext();) {
						Part messagePart = iterator.next();
						// A null list means the soap:body has no parts attribute, which puts every
						// message part into the body, so nothing is filtered out.
						if (soapBodyParts != null) {
							if (!soapBodyParts.contains(messagePart.getName())) {
								continue;
							}
						}
						actualBodyParts.add(messagePart);
					}
					// Only the local part of the element name is compared with the operation name;
					// its namespace is ignored.
					if ((actualBodyParts.size() == 1)
							&& actualBodyParts.get(0).getElementName() != null
							&& actualBodyParts.get(0).getElementName().getLocalPart()
							.equals(bindingOperation.getOperation().getName())) {
						needed = false;
					}
				}
			} // else: no workaround; leave it as is (SOAPAction as default if possible)
		}
		
		// An action that is not needed by style is still forced when the binding itself declares
		// WS-Addressing or references a policy; operation-level elements are not inspected, and
		// binding must be non-null here.
		if (!needed) { 
			//check if Addressing-extension or a policy reference is used in the binding
			boolean wsAddressingInUse = false;
			@SuppressWarnings("unchecked")
			List<ExtensibilityElement> extensibilityElements = binding.getExtensibilityElements();

			for (Iterator iterator = extensibilityElements.iterator(); iterator.hasNext();) {
				ExtensibilityElement extensibilityElement = (ExtensibilityElement)iterator.next();

				// Matched by local name only, so a UsingAddressing element from any namespace and
				// of any Java type triggers the rule.
				if (extensibilityElement.getElementType().getLocalPart().equals("UsingAddressing")) {
					wsAddressingInUse = true;
					break;
				}
				//PolicyReference elements are only available as unknown extensibility elements
				if(extensibilityElement.getElementType().getLocalPart().equals("PolicyReference")
						&& extensibilityElement instanceof UnknownExtensibilityElement){
					wsAddressingInUse = true;
					break;
				}
			}
			if (wsAddressingInUse) {
				needed = true;
			}
		}
		return needed;
	}

	@SuppressWarnings("unchecked")
	public static ExtensibilityElement getBindingSOAPHeader(List<ExtensibilityElement> bindingExtensibilityElements, QName messageName, String partName) {
		Object found = null;
		for (ExtensibilityElement ee : bindingExtensibilityElements) {
			if (ee instanceof SOAPHeader) {
				SOAPHeader foundSoapHeader = (SOAPHeader) ee;
				if (messageName.equals(foundSoapHeader.getMessage()) 
						&& partName.equals(foundSoapHeader.getPart())) {
					found = foundSoapHeader;
					break;
				}
			}
			else if (ee instanceof SOAP12Header) {
				SOAP12Header foundSoapHeader = (SOAP12Header) ee;
				if (messageName.equals(foundSoapHeader.getMessage()) 
						&& partName.equals(foundSoapHeader.getPart())) {
					found = foundSoapHeader;
					break;
				}
			}
		}
		return (ExtensibilityElement) found;
	}

	/**
	 * @param bindingExtensibilityElements
	 * @return List of Strings containing the names of the parts that are mapped into the body
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getSOAPBodyParts(List<ExtensibilityElement> bindingExtensibilityElements) {
		// Returns the parts list of the first SOAP 1.1 or 1.2 body element; null means either no
		// body element or a body without a parts attribute, and callers such as isSOAPActionNeeded
		// treat null as "every message part is in the body".
		List<String> parts = null;
		if (bindingExtensibilityElements != null) {
			for (ExtensibilityElement ee : bindingExtensibilityElements) {
				if (ee instanceof SOAPBody) {
					SOAPBody soapBody = (SOAPBody) ee;
					parts = soapBody.getParts();
					break;
				}
				else if (ee instanceof SOAP12Body) {
					SOAP12Body soap12Body = (SOAP12Body) ee;
					parts = soap12Body.getParts();
					break;
				}
			}
		}
		return parts;
	}

	@SuppressWarnings("unchecked")
	public static String getSOAPBodyNamespace(List<ExtensibilityElement> bindingExtensibilityElements) {
		// Returns the namespace of the first SOAP body element, or null; createSOAPBody sets it to
		// the target namespace only for rpc style, so document-style bodies built here report
		// null.
		String ns = null;
		if (bindingExtensibilityElements != null) {
			for (ExtensibilityElement ee : bindingExtensibilityElements) {
				if (ee instanceof SOAPBody) {
					SOAPBody soapBody = (SOAPBody) ee;
					ns = soapBody.getNamespaceURI();
					break;
				}
				else if (ee instanceof SOAP12Body) {
					SOAP12Body soap12Body = (SOAP12Body) ee;
					ns = soap12Body.getNamespaceURI();
					break;
				}
			}
		}
		return ns;
	}

	@SuppressWarnings("unchecked")
	public static List<Part> getPartsOfSOAPBody(Definition definition, Message message, List<ExtensibilityElement> bindingExtensibilityElements) {
		Map<String, Part> allMsgParts = message.getParts();
		List<String> soapBodyPartNames = null;
		if (bindingExtensibilityElements != null) {
			for (ExtensibilityElement ee : bindingExtensibilityElements) {
				if (ee instanceof SOAPBody) {
					SOAPBody soapBody = (SOAPBody) ee;
					soapBodyPartNames = soapBody.getParts();
					break;
				}
				else if (ee instanceof SOAP12Body) {
					SOAP12Body soap12Body = (SOAP12Body) ee;
					soapBodyPartNames = soap12Body.getParts();
					break;
				}
			}
		}
		
		if (soapBodyPartNames == null) {
			// A new list is returned, so callers may modify it without touching the message.
			return new ArrayList<Part>(allMsgParts.values());
		}
		else {
			List<Part> soapBodyParts = new ArrayList<Part>(soapBodyPartNames.size());
			for (String soapBodyPartName : soapBodyPartNames) {
				soapBodyParts.add(allMsgParts.get(soapBodyPartName));
			}
			return soapBodyParts;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static Map<Part, QName> getPartsOfSOAPHeaders(Definition definition, List<ExtensibilityElement> bindingExtensibilityElements) {
		Map<Part, QName> partsOfSoapHeaders = new HashMap<Part, QName>();
		if (bindingExtensibilityElements != null) {
			for (ExtensibilityElement extensibilityElement : bindingExtensibilityElements) {
				QName messageName = null;
				String partName = null;
				
				if (extensibilityElement instanceof SOAPHeader) {
					SOAPHeader soapHeader = (SOAPHeader) extensibilityElement;
					messageName = soapHeader.getMessage();
					partName = soapHeader.getPart();
				}
				else if (extensibilityElement instanceof SOAP12Header) {
					SOAP12Header soapHeader = (SOAP12Header) extensibilityElement;
					messageName = soapHeader.getMessage();
					partName = soapHeader.getPart();
				}
				
				if (messageName != null && partName != null && definition.getMessage(messageName) != null) {
					Part part = definition.getMessage(messageName).getPart(partName);
					partsOfSoapHeaders.put(part, messageName);
				}
			}
		}
		return partsOfSoapHeaders;
	}

	@SuppressWarnings("unchecked")
	public static boolean isSOAPHeaderPart(Definition definition, List<ExtensibilityElement> bindingExtensibilityElements, String partName, QName messageQName) {
		Map<Part, QName> partsOfSOAPHeaders = DefinitionUtil.getPartsOfSOAPHeaders(definition, bindingExtensibilityElements);
		for (Part part : partsOfSOAPHeaders.keySet()) {
			if (part.getName().equals(partName) && partsOfSOAPHeaders.get(part).equals(messageQName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gathers the portType input (null when the binding operation has no portType operation) and
	 * the binding-level style, then applies the BindingInput rules of
	 * isFurtherSOAPBodyPartAllowed.
	 */
	public static boolean isFurtherSOAPBodyPartAllowedInInput(Binding binding, BindingOperation bindingOperation) {
		Input input = null;
		if (bindingOperation.getOperation() != null) {
			input = bindingOperation.getOperation().getInput();
		}
		return isFurtherSOAPBodyPartAllowed(bindingOperation.getBindingInput(), input, getBindingStyle(binding));
	}
	
	/**
	 * Output counterpart: passes the portType output and the binding-level style to the
	 * BindingOutput overload.
	 */
	public static boolean isFurtherSOAPBodyPartAllowedInOutput(Binding binding, BindingOperation bindingOperation) {
		Output output = null;
		if (bindingOperation.getOperation() != null) {
			output = bindingOperation.getOperation().getOutput();
		}
		return isFurtherSOAPBodyPartAllowed(bindingOperation.getBindingOutput(), output, getBindingStyle(binding));
	}
	
	/**
	 * Check if further SOAP Body parts are allowed according to binding input, portType input and style
	 * @param bindingInput The binding operation's input
	 * @param input The portType operation's input
	 * @param bindingStyle The binding style (from the binding)
	 * @return true if at least one further SOAP Body part can be added.
	 */
	public static boolean isFurtherSOAPBodyPartAllowed(BindingInput bindingInput, Input input, String bindingStyle){
		// Non-document styles allow more parts. In document style, a parts attribute with at least
		// one entry forbids more; an empty parts list allows them; a missing attribute allows more
		// only when the portType message has no parts. Example: document style, no parts
		// attribute, message with one part gives false, since that part already fills the body.
		boolean furtherBodyPartAllowed = true;
		
		if( "document".equals( bindingStyle) ){

			if( bindingInput != null ){
				List<String> soapBodyParts = DefinitionUtil.getSOAPBodyParts( bindingInput.getExtensibilityElements());
				if(soapBodyParts == null){
					// Without a portType input or message there is nothing to count, so the
					// default true stays.
					if( (input != null) && (input.getMessage() != null) ){
						//Message only allowed to have one part in document style
						furtherBodyPartAllowed = ( (input.getMessage().getParts() == null)
								|| (input.getMessage().getParts().size() == 0) );
					}
					// else: no workaround; leave it as is (further BodyPart allowed as default)
				}else{
					//if there is one (or more) SOAPBodyPart it is not allowed to add further ones
					if(soapBodyParts.size() > 0){
						furtherBodyPartAllowed = false;
					}
				}
			}
			//else: no workaround; leave it as is (further BodyPart allowed as default)
		}
		
		return furtherBodyPartAllowed;
	}
	
	/**
	 * @see {@link #isFurtherSOAPBodyPartAllowed(BindingInput, Input, String)}
	 */
	public static boolean isFurtherSOAPBodyPartAllowed(BindingOutput bindingOutput, Output output, String bindingStyle) {
		// Same rules as the input variant, with the style and presence checks folded into one
		// condition: only document style with a binding output can yield false.
		boolean furtherBodyPartAllowed = true;
		
		if ("document".equals(bindingStyle) && bindingOutput != null) {
			List<String> soapBodyParts = DefinitionUtil.getSOAPBodyParts(bindingOutput.getExtensibilityElements());
			if (soapBodyParts == null) {
				if ((output != null) && (output.getMessage() != null)) {					
					furtherBodyPartAllowed = ((output.getMessage().getParts() == null) || (output.getMessage().getParts().size() == 0));
				}
				// else: no workaround; leave it as is (further BodyPart allowed as default)
			}
			else {
				if (soapBodyParts.size() > 0) {
					furtherBodyPartAllowed = false;
				}
			}
		}
		
		return furtherBodyPartAllowed;
	}

	/**
	 * @param definition
	 * @param binding
	 * @param soapBodyElementQName
	 * @return	list with all binding operations that have a single part
	 *          whose element has the given QName in the input for the given binding.
	 */
	@SuppressWarnings("unchecked")
	public static List<BindingOperation> getBindingOperationsWithGivenInputSOAPBodyPart(Definition definition,
			Binding binding, QName soapBodyElementQName) {
		
		// A null binding gets the shared immutable empty list, so callers must not add to the
		// result in that case; otherwise a new modifiable ArrayList is returned.
		if (binding == null) {
			return Collections.EMPTY_LIST;
		}
		
		List<BindingOperation> matchingBindingOperationsList = new ArrayList<BindingOperation>();

		List<BindingOperation> bindingOperations = binding.getBindingOperations();
		// An operation matches only when its input body resolves to exactly one part whose element
		// QName equals soapBodyElementQName, namespace included; parts declared by type have a
		// null element name and never match, and operations without a portType operation, binding
		// input or input message are skipped.
		for (BindingOperation bindingOperation : bindingOperations) {
			if (bindingOperation.getOperation() != null
					&& bindingOperation.getBindingInput() != null
					&& bindingOperation.getBindingInput().getExtensibilityElements() != null) {
				Message inputMessage = DefinitionUtil.getInputMessage(bindingOperation);
				if (inputMessage != null) {
					List<Part> partsOfSOAPBody = DefinitionUtil.getPartsOfSOAPBody(definition, inputMessage,
							bindingOperation.getBindingInput().getExtensibilityElements());
					
					if (partsOfSOAPBody.size() == 1
							&& soapBodyElementQName.equals(partsOfSOAPBody.get(0).getElementName())) {
						matchingBindingOperationsList.add(bindingOperation);
					}
				}
			}
		}
		
		return matchingBindingOperationsList;
	}

	@SuppressWarnings("unchecked")
	public static void updateInputOperationSOAPBodyParts(Definition definition, QName bindingName,
			String operationName, String operationInputName, String operationOutputName, String oldPartName, String newPartName) {
		Binding binding = definition.getBinding(bindingName);
		if (binding == null) {
			return;
		}

		BindingOperation bindingOperation = binding.getBindingOperation(operationName, operationInputName, operationOutputName);
		if (bindingOperation == null) {
			return;
		}
		
		BindingInput bindingInput = bindingOperation.getBindingInput();
		if (bindingInput != null) {
			DefinitionUtil.updateSOAPBodyParts(bindingInput.getExtensibilityElements(), oldPartName, newPartName);
		}
	}
	
	/**
	 * replace a part in the first SOAP body of the given extensibility elements
	 * @param extensibilityElements	extensibility elements containing the SOAP body
	 * @param partToBeRemoved	part to be removed
	 * @param partToBeAdded	part to be added
	 */
	@SuppressWarnings("unchecked")
	public static void updateSOAPBodyParts(List<ExtensibilityElement> extensibilityElements, String partToBeRemoved, String partToBeAdded) {
		// Stops after the first SOAP 1.1 or 1.2 body element; any further body elements in the
		// list keep their parts unchanged.
		for (int i = 0; i < extensibilityElements.size(); i++) {
			ExtensibilityElement ee = extensibilityElements.get(i);
			if (ee instanceof SOAPBody || ee instanceof SOAP12Body) {
				DefinitionUtil.updateSOAPBodyParts(ee, partToBeRemoved, partToBeAdded);
				break; //only update first SOAPBody
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void updateSOAPBodyParts(ExtensibilityElement soapBody, String partToBeRemoved, String partToBeAdded) {
		if (soapBody == null) {
			throw new IllegalArgumentException("ExtensibilityElement is null");
		}
		if (!(soapBody instanceof SOAPBody || soapBody instanceof SOAP12Body)) {
			throw new IllegalArgumentException("ExtensibilityElement must be either SOAPBody or SOAP12Body, not "
					+ soapBody.getClass().getSimpleName());
		}
		
		List<String> existingParts = null;
		if (soapBody instanceof SOAPBody) {
			existingParts = ((SOAPBody) soapBody).getParts();
		}
		else {
			existingParts = ((SOAP12Body) soapBody).getParts();
		}
		
		List<String> newParts = new ArrayList<String>();
		if (existingParts != null) {
			for (String existingPart : existingParts) {
				// A null partToBeRemoved matches nothing, because equals(null) is false, so the
				// call only appends.
				if (!existingPart.equals(partToBeRemoved)) {
					newParts.add(existingPart);
				}
			}
		}
		
		// The added name is placed last, so a replaced part moves to the end of the list rather
		// than keeping its position; updatePartNameInSOAPBody is the variant that keeps the index.
		if (partToBeAdded != null) {
			newParts.add(partToBeAdded);
		}
		// An empty list is turned into null so the body is written without a parts attribute
		// instead of an empty one.
		if (newParts.size() == 0) {
			newParts = null;
		}
		
		if (soapBody instanceof SOAPBody) {
			((SOAPBody) soapBody).setParts(newParts);
		}
		else {
			((SOAP12Body) soapBody).setParts(newParts);
		}
	}
	
	/**
	 * set the list of body parts to be contained all message parts except for header parts
	 * @param soapBody	soap body extensibility element (if already initialized, this method doesn't do anything)
	 */
	@SuppressWarnings("unchecked")
	public static void initSOAPBodyPartsIfNeeded(ExtensibilityElement soapBody, Message message, Map<Part, QName> soapHeaderParts) {
		// Makes the implicit "all parts" body explicit: fills an unset parts list with every
		// message part name except header parts of this message. Example: message {urn:x}Req with
		// parts h, a, b and a header map entry h to {urn:x}Req gives [a, b]; if every part is a
		// header part the list stays null.
		if (soapBody == null) {
			throw new IllegalArgumentException("ExtensibilityElement is null");
		}
		if (!(soapBody instanceof SOAPBody || soapBody instanceof SOAP12Body)) {
			throw new IllegalArgumentException("ExtensibilityElement must be either SOAPBody or SOAP12Body, not "
					+ soapBody.getClass().getSimpleName());
		}

		// Any non-null list, even an empty one, counts as already initialized and is left
		// untouched.
		if ((soapBody instanceof SOAPBody && ((SOAPBody) soapBody).getParts() != null)
				|| soapBody instanceof SOAP12Body && ((SOAP12Body) soapBody).getParts() != null) {
			return; //soapBody already initialized
		}
		
		Set<String> headerPartNames = null; 
		if (soapHeaderParts != null && !soapHeaderParts.isEmpty()) {
			headerPartNames = new HashSet<String>();
			for (Part headerPart : soapHeaderParts.keySet()) {
				// Header parts are excluded only when mapped to this message's QName, so a header
				// part of another message with the same part name does not remove a body part.
				if (soapHeaderParts.get(headerPart).equals(message.getQName())) {
					headerPartNames.add(headerPart.getName());
				}
			}
		}
		
		List<String> newParts = new ArrayList<String>();
		
		Map<String, Part> allMsgParts = message.getParts();
		// Part names are taken in the parts map's iteration order.
		for (Part msgPart : allMsgParts.values()) {
			if (headerPartNames != null && headerPartNames.contains(msgPart.getName())) {
				continue;
			}
			newParts.add(msgPart.getName());
		}
		
		if (newParts.size() == 0) {
			newParts = null;
		}
		
		if (soapBody instanceof SOAPBody) {
			((SOAPBody) soapBody).setParts(newParts);
		}
		else {
			((SOAP12Body) soapBody).setParts(newParts);
		}
	}
	
	/**
	 * remove a SOAP body part from the list of parts (does not modify other parts of this list)
	 * 
	 * @param bindingExtensibilityElements
	 * @param partName
	 */
	@SuppressWarnings("unchecked")
	public static void removeSOAPBodyPart(List<ExtensibilityElement> bindingExtensibilityElements, String partName) {
		// Unlike the list variant of updateSOAPBodyParts, this visits every body element in the
		// list; a body whose parts list is null keeps null, so a part cannot be removed from an
		// implicit "all parts" body this way.
		for (int i = 0; i < bindingExtensibilityElements.size(); i++) {
			ExtensibilityElement ee = bindingExtensibilityElements.get(i);
			if (ee instanceof SOAPBody || ee instanceof SOAP12Body) {
				DefinitionUtil.updateSOAPBodyParts(ee, partName, null);
			}
		}
	}
	
	/**
	 * remove a SOAP header (does not modify other headers)
	 * 
	 * @param bindingExtensibilityElements
	 * @param messageQName
	 * @param partName
	 */
	@SuppressWarnings("unchecked")
	public static boolean removeSOAPHeader(List<ExtensibilityElement> bindingExtensibilityElements, QName messageQName, String partName) {
		// Removes the first soap:header or soap12:header that names messageQName and partName,
		// returning true if one was removed; header faults are not checked, and both arguments
		// must be non-null.
		boolean removed = false;
		for (ExtensibilityElement ee : bindingExtensibilityElements) {
			QName foundMessage = null;
			String foundPart = null;

			if (ee instanceof SOAPHeader) {
				SOAPHeader soapHeader = (SOAPHeader) ee;
				foundMessage = soapHeader.getMessage();
				foundPart = soapHeader.getPart();
			}
			else if(ee instanceof SOAP12Header) {
				SOAP12Header soapHeader = (SOAP12Header) ee;
				foundMessage = soapHeader.getMessage();
				foundPart = soapHeader.getPart();
			}
			
			if (foundMessage != null && foundPart != null){
				if (messageQName.equals(foundMessage) && partName.equals(foundPart)) {
					// The list is changed during the for-each, so the break right after it
					// matters: continuing the iteration over a modified ArrayList would throw
					// ConcurrentModificationException. The list must be the binding element's own
					// modifiable list for the removal to take effect.
					bindingExtensibilityElements.remove(ee);
					removed = true;
					break;
				}
			}
		}
		return removed;
	}

	/**
	 * Looks up a binding operation using the naming convention of this code: input name equals
	 * operationName and, for request-response, output name is operationName plus "Response".
	 * Example: "getOrder" with requestResponse true checks input "getOrder" and output
	 * "getOrderResponse"; binding must be non-null.
	 */
	public static boolean isOperationNameUsed(Binding binding, String operationName,
			boolean requestResponse) {
		
		String inputName = operationName;
		String outputName = (requestResponse ? operationName + "Response" : null);
		
		BindingOperation bOperation = null;
		try {
			bOperation = binding.getBindingOperation(operationName, inputName, outputName);
		}
		catch (IllegalArgumentException e) {
			// An IllegalArgumentException from the lookup is treated as the name being in use.
			return true;
		}

		// The second lookup drops the output name; a match found this way that has a binding
		// output has a different output name and is discarded, so only an input-only operation
		// with this name blocks a new request-response operation.
		if (bOperation == null && requestResponse) {
			try {
				bOperation = binding.getBindingOperation(operationName, inputName, null);
			}
			catch (IllegalArgumentException e) {
				return true;
			}
			
			if (bOperation != null && bOperation.getBindingOutput() != null) {
				bOperation = null; //existing operation with same name, but different outputName
			}
		}
		
		if (bOperation == null) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Uses the duplicate-free ordered parts; an empty message counts as "last" for any name.
	 * Example: parts [a, b] gives true for "b" and false for "a".
	 */
	public static boolean isLastParam(Message msg, String paramName) {
		boolean last = false;
		List<Part> list = getOrderedMessageParts(msg);
		if (list.isEmpty()) {
			return true;
		}
		Part part = list.get(list.size() - 1);
		if (part.getName().equals(paramName)) {
			last = true;
		} 
		return last;
	}
	
	/**
	 * Same rules as isLastParam but compares with the first ordered part; an empty message returns
	 * true for any name.
	 */
	public static boolean isFirstParam(Message msg, String paramName) {
		boolean first = false;
		List<Part> list = getOrderedMessageParts(msg);
		if (list.isEmpty()) {
			return true;
		}
		Part part = list.get(0);
		if (part.getName().equals(paramName)) {
			first = true;
		} 
		return first;
	}

	/**
	 * Both SOAP versions get the SOAP over HTTP transport URI and the given style, which may be
	 * null; after normalization the version is either "1.1" or "1.2", so one branch always assigns
	 * the element and the result is non-null.
	 */
	public static ExtensibilityElement createSOAPBinding(String soapVersion, String bindingStyle) {
		String useSoapVersion = ensureSoapVersionIsValid(soapVersion);
		Tracer.debug("createSOAPBinding: " + useSoapVersion + "; " + bindingStyle);
		Object element = null;
		if (useSoapVersion.equals("1.1")) {
			element = new SOAPBindingImpl();
			((SOAPBinding) element).setTransportURI("http://schemas.xmlsoap.org/soap/http");
			((SOAPBinding) element).setStyle(bindingStyle);
		}
		else if (useSoapVersion.equals("1.2")) {
			element = new SOAP12BindingImpl();
			((SOAP12Binding) element).setTransportURI("http://schemas.xmlsoap.org/soap/http");
			((SOAP12Binding) element).setStyle(bindingStyle);
		}
		
		return (ExtensibilityElement) element;
	}
	
	/**
	 * For rpc style the body's namespace is set to the definition's target namespace; encoding
	 * styles are added only for "encoded" use, as a one-entry list for SOAP 1.1 and a single
	 * string for SOAP 1.2. The use value is copied as given, even null. Example: version "1.2",
	 * "rpc", "literal" gives a SOAP12Body with the target namespace, literal use and no encoding
	 * style.
	 */
	public static ExtensibilityElement createSOAPBody(Definition definition, String soapVersion, String bindingStyle, String elementUse) {
		String useSoapVersion = ensureSoapVersionIsValid(soapVersion);
		
		Object element = null;
		if (useSoapVersion.equals("1.1")) {
			element = new SOAPBodyImpl();
			/*
			 * for rpc style, TNS needs to be set;
			 * encodingStyles are only set for encoded use
			 */
			if ("rpc".equals(bindingStyle)) {
				((SOAPBody) element).setNamespaceURI(definition.getTargetNamespace());
			}
			// For encoded use the encoding namespace follows the normalized version, so the SOAP
			// 1.1 branch always gets the SOAP 1.1 encoding namespace.
			if ("encoded".equals(elementUse)) {
				((SOAPBody) element).setEncodingStyles(getSOAPEncodings(useSoapVersion));
			}
			((SOAPBody) element).setUse(elementUse);
		}
		else if (useSoapVersion.equals("1.2")) {
			element = new SOAP12BodyImpl();
			/*
			 * for rpc style, TNS needs to be set;
			 * encodingStyle is only set for encoded use
			 */
			if ("rpc".equals(bindingStyle)) {
				((SOAP12Body) element).setNamespaceURI(definition.getTargetNamespace());
			}
			if ("encoded".equals(elementUse)) {
				((SOAP12Body) element).setEncodingStyle(getSOAPEncodings(useSoapVersion).get(0));
			}
			((SOAP12Body) element).setUse(elementUse);
		}
		
		return (ExtensibilityElement) element;
	}
	
	/**
	 * Same rules as createSOAPBody, with the fault name added; definition is read only for rpc
	 * style.
	 */
	public static ExtensibilityElement createSOAPFault(Definition definition, String faultName, String soapVersion, String bindingStyle, String elementUse) {
		String useSoapVersion = ensureSoapVersionIsValid(soapVersion);
		
		Object element = null;
		if (useSoapVersion.equals("1.1")) {
			element = new SOAPFaultImpl();
			/*
			 * for rpc style, TNS needs to be set;
			 * encodingStyles are only set for encoded use
			 */
			if ("rpc".equals(bindingStyle)) {
				((SOAPFault) element).setNamespaceURI(definition.getTargetNamespace());
			}
			if ("encoded".equals(elementUse)) {
				((SOAPFault) element).setEncodingStyles(getSOAPEncodings(useSoapVersion));
			}
			((SOAPFault) element).setUse(elementUse);
			((SOAPFault) element).setName(faultName);
		}
		else if (useSoapVersion.equals("1.2")) {
			element = new SOAP12FaultImpl();
			/*
			 * for rpc style, TNS needs to be set;
			 * encodingStyle is only set for encoded use
			 */
			if ("rpc".equals(bindingStyle)) {
				((SOAP12Fault) element).setNamespaceURI(definition.getTargetNamespace());
			}
			if ("encoded".equals(elementUse)) {
				((SOAP12Fault) element).setEncodingStyle(getSOAPEncodings(useSoapVersion).get(0));
			}
			((SOAP12Fault) element).setUse(elementUse);
			((SOAP12Fault) element).setName(faultName);
		}
		
		return (ExtensibilityElement) element;
	}
	
	/**
	 * Same namespace, encoding and use rules as createSOAPBody; message and part are left unset
	 * for the caller to fill in before the header can be matched by getBindingSOAPHeader or
	 * getPartsOfSOAPHeaders.
	 */
	public static ExtensibilityElement createSOAPHeader(Definition definition, String soapVersion, String bindingStyle, String elementUse) {
		String useSoapVersion = ensureSoapVersionIsValid(soapVersion);
		
		Object element = null;
		if (useSoapVersion.equals("1.1")) {
			element = new SOAPHeaderImpl();
			/*
			 * for rpc style, TNS needs to be set;
			 * encodingStyles are only set for encoded use
			 */
			if ("rpc".equals(bindingStyle)) {
				((SOAPHeader) element).setNamespaceURI(definition.getTargetNamespace());
			}
			if ("encoded".equals(elementUse)) {
				((SOAPHeader) element).setEncodingStyles(getSOAPEncodings(useSoapVersion));
			}
			((SOAPHeader) element).setUse(elementUse);
		}
		else if (useSoapVersion.equals("1.2")) {
			element = new SOAP12HeaderImpl();
			/*
			 * for rpc style, TNS needs to be set;
			 * encodingStyle is only set for encoded use
			 */
			if ("rpc".equals(bindingStyle)) {
				((SOAP12Header) element).setNamespaceURI(definition.getTargetNamespace());
			}
			if ("encoded".equals(elementUse)) {
				((SOAP12Header) element).setEncodingStyle(getSOAPEncodings(useSoapVersion).get(0));
			}
			((SOAP12Header) element).setUse(elementUse);
		}
		
		return (ExtensibilityElement) element;
	}
	
	/**
	 * The action starts as "" and no style is set, so getSOAPAction returns "" and
	 * getSOAPBindingOperationStyle returns null for a fresh element until setSOAPAction or a
	 * caller changes them.
	 */
	public static ExtensibilityElement createSOAPOperation(String soapVersion) {
		String useSoapVersion = ensureSoapVersionIsValid(soapVersion);
		
		Object element = null;
		if (useSoapVersion.equals("1.1")) {
			element = new SOAPOperationImpl();
			((SOAPOperation) element).setSoapActionURI("");
		}
		else if (useSoapVersion.equals("1.2")) {
			element = new SOAP12OperationImpl();
			((SOAP12Operation) element).setSoapActionURI("");
		}
		
		return (ExtensibilityElement) element;
	}
	
	/**
	 * The location is copied unchanged, including null.
	 */
	public static ExtensibilityElement createSOAPAddress(String soapVersion, String address) {
		String useSoapVersion = ensureSoapVersionIsValid(soapVersion);
		
		Object element = null;
		if (useSoapVersion.equals("1.1")) {
			element = new SOAPAddressImpl();
			((SOAPAddress) element).setLocationURI(address);
		}
		else if (useSoapVersion.equals("1.2")) {
			element = new SOAP12AddressImpl();
			((SOAP12Address) element).setLocationURI(address);
		}
		
		return (ExtensibilityElement) element;
	}
	
	/**
	 * Exact, case-sensitive match against "1.1" and "1.2"; anything else, such as null, "1.10" or
	 * " 1.2", is logged and replaced by "1.1", so callers can branch on these two values only.
	 */
	public static String ensureSoapVersionIsValid(String soapVersion) {
		String validSoapVersion = soapVersion;
		
		if (! ("1.1".equals(validSoapVersion) 
				|| "1.2".equals(validSoapVersion))) {
			Tracer.warn("illegal value for soap version: '" + validSoapVersion + "'; using default: 1.1");
			validSoapVersion = "1.1";
		}
		return validSoapVersion;
	}
	
	/**
	 * Any value other than "1.2", including null, yields the SOAP 1.1 encoding namespace.
	 */
	protected static String getSOAPEncodingNamespace(String soapVersion) {
		if ("1.2".equals(soapVersion)) {
			return "http://www.w3.org/2003/05/soap-encoding";
		}
		else {
			return "http://schemas.xmlsoap.org/soap/encoding/";
		}
	}
	
	/**
	 * Returns the same two WSDL SOAP binding namespaces that getSOAPVersion recognizes, again
	 * treating everything but "1.2" as SOAP 1.1.
	 */
	protected static String getSOAPWSDLNamespace(String soapVersion) {
		if ("1.2".equals(soapVersion)) {
			return "http://schemas.xmlsoap.org/wsdl/soap12/";
		}
		else {
			return "http://schemas.xmlsoap.org/wsdl/soap/";
		}
	}
	
	/**
	 * The list has exactly one entry; SOAP 1.2 builders take only get(0) because their setter
	 * accepts a single encoding style.
	 */
	private static List<String> getSOAPEncodings(String soapVersion) {
		List<String> soapEncodings = new ArrayList<String>(1);
		soapEncodings.add(getSOAPEncodingNamespace(soapVersion));
		return soapEncodings;
	}

	@SuppressWarnings("unchecked")
	public static <T extends ExtensibilityElement> T getExtensibilityElement(List<ExtensibilityElement> elements, Class<T> elementClass) {
		T element = null;
		if (elements != null) {
			for (ExtensibilityElement extensibilityElement : elements) {
				if (elementClass.isInstance(extensibilityElement)) {
					element = elementClass.cast(extensibilityElement);
					break;
				}
			}
		}
		return element;
	}

	@SuppressWarnings("unchecked")
	public static <T extends ExtensibilityElement> List<T> getExtensibilityElements(List<ExtensibilityElement> elements, Class<T> elementClass) {
		List<T> foundElements = new ArrayList<T>();
		if (elements != null) {
			for (ExtensibilityElement extensibilityElement : elements) {
				if (elementClass.isInstance(extensibilityElement)) {
					foundElements.add(elementClass.cast(extensibilityElement));
				}
			}
		}
		return foundElements;
	}

	/**
	 * Uses the iterator's remove so matching elements can be dropped during traversal; the list
	 * must support removal, and a null list is ignored.
	 */
	public static void removeExtensibilityElements(List<ExtensibilityElement> elements, Class<? extends ExtensibilityElement> elementClass) {
		if (elements != null) {
			for (Iterator<ExtensibilityElement> extIterator = elements.iterator(); extIterator.hasNext();) {
				ExtensibilityElement extensibilityElement = extIterator.next();
				if (elementClass.isInstance(extensibilityElement)) {
					extIterator.remove();
				}
			}
		}
	}
	
	/**
	 * Removes every import whose location URI equals location, in every namespace; location must
	 * be non-null, and a namespace key whose list becomes empty is not removed here.
	 */
	public static void removeImport(Definition definition, String location) {
		@SuppressWarnings("unchecked")
		Map<String, List<Import>> importsMap = definition.getImports();
		for (String namespaceURI : importsMap.keySet()) {
			List<Import> list = importsMap.get(namespaceURI);
			if (list != null) {
				for (Iterator<Import> importIter = list.iterator(); importIter.hasNext();) {
					Import singleImport = importIter.next();
					if (location.equals(singleImport.getLocationURI())) {
						importIter.remove();
					}
				}
			}
		}
	}

	/**
	 * Reads only this definition's own extensibility elements, not imports; a null definition
	 * yields a new empty list.
	 */
	public static List<PartnerLinkType> getPartnerLinkTypes(Definition definition) {
		if (definition == null) {
			return new ArrayList<PartnerLinkType>();
		}
		
		return getExtensibilityElements(definition.getExtensibilityElements(), PartnerLinkType.class);
	}

	public static List<PartnerLinkType> getAllPartnerLinkTypes(Definition definition) {
		// Starts the recursive walk with a fresh visited set, so separate calls do not affect each
		// other.
		return getAllPartnerLinkTypes(definition, new HashSet<String>());
	}
	
	@SuppressWarnings("unchecked")
	private static List<PartnerLinkType> getAllPartnerLinkTypes(Definition definition, Set<String> alreadyHandledImportURIs) {
		if (definition == null) {
			return Collections.emptyList();
		}
		
		// Definitions without a base URI are not recorded, so only the identity check against the
		// importing definition below protects against revisiting them.
		if (definition.getDocumentBaseURI() != null) {
			if (alreadyHandledImportURIs.contains(definition.getDocumentBaseURI())) {
				return Collections.emptyList();
			}
			alreadyHandledImportURIs.add(definition.getDocumentBaseURI());
		}
		
		// getExtensibilityElements returns a new list, so adding imported entries below does not
		// change the definition.
		List<PartnerLinkType> partnerLinkTypes = getExtensibilityElements(definition.getExtensibilityElements(), PartnerLinkType.class);
		Map<String, List<Import>>  imports = definition.getImports();
		for (List<Import> importList : imports.values()) {
			for (Import importElement : importList) {
				Definition importDefinition = importElement.getDefinition();
				if (importDefinition != null && importDefinition != definition) {
					partnerLinkTypes.addAll(getAllPartnerLinkTypes(importDefinition,
							alreadyHandledImportURIs));
				}
			}
		}
		return partnerLinkTypes;
	}

	/**
	 * Only this definition is searched; properties marked undefined are dropped, and a null
	 * definition yields a new empty list.
	 */
	public static List<Property> getProperties(Definition definition) {
		
		if (definition == null) {
			return new ArrayList<Property>();
		}
		
		List<Property> properties = getExtensibilityElements(definition.getExtensibilityElements(), Property.class);
		for (Iterator<Property> propertyIter = properties.iterator(); propertyIter.hasNext();) {
			if (propertyIter.next().isUndefined()) {
				propertyIter.remove();
			}
		}
		return properties;
	}

	@SuppressWarnings("unchecked")
	public static List<Property> getAllProperties(Definition definition) {
		return getAllProperties(definition, new HashSet<String>());
	}

	@SuppressWarnings("unchecked")
	private static List<Property> getAllProperties(Definition definition, Set<String> alreadyHandledImportURIs) {
		if (definition == null) {
			return Collections.emptyList();
		}
		
		if (definition.getDocumentBaseURI() != null) {
			if (alreadyHandledImportURIs.contains(definition.getDocumentBaseURI())) {
				return Collections.emptyList();
			}
			alreadyHandledImportURIs.add(definition.getDocumentBaseURI());
		}
		
		List<Property> properties = getExtensibilityElements(definition.getExtensibilityElements(), Property.class);
		for (Iterator<Property> propertyIter = properties.iterator(); propertyIter.hasNext();) {
			if (propertyIter.next().isUndefined()) {
				propertyIter.remove();
			}
		}

		Map<String, List<Import>> imports = definition.getImports();
		for (List<Import> importList : imports.values()) {
			for (Import importElement : importList) {
				Definition importDefinition = importElement.getDefinition();
				if (importDefinition != null) {
					properties.addAll(getAllProperties(importDefinition, alreadyHandledImportURIs));
				}
			}
		}
		
		return properties;
	}

	/**
	 * Starts a fresh visited set for the lookup.
	 */
	public static Property getProperty(QName propertyName, Definition definition) {
		return getProperty(propertyName, definition, new HashSet<String>());
	}

	@SuppressWarnings("unchecked")
	private static Property getProperty(QName propertyName, Definition definition, Set<String> alreadyHandledImportURIs) {
		if (definition == null) {
			return null;
		}
		
		if (definition.getDocumentBaseURI() != null) {
			if (alreadyHandledImportURIs.contains(definition.getDocumentBaseURI())) {
				return null;
			}
			alreadyHandledImportURIs.add(definition.getDocumentBaseURI());
		}
		
		List<ExtensibilityElement> extensibilityElements = definition.getExtensibilityElements();

		for (ExtensibilityElement extensibilityElement : extensibilityElements) {
			if (extensibilityElement instanceof Property) {
				Property property = (Property) extensibilityElement;
				// Each Property in the list must have a non-null QName, since equals is called on
				// it.
				if (property.getQName().equals(propertyName)) {
					return property;
				}
			}
		}
		
		Map<String, List<Import>>  imports = definition.getImports();
		// Imports under other namespaces are not searched, even if they might declare the
		// property.
		List<Import> importsWithRightNS = imports.get(propertyName.getNamespaceURI());
		if (importsWithRightNS != null) {
			for (Import importElement : importsWithRightNS) {
				Definition importDefinition = importElement.getDefinition();
				if (importDefinition != null) {
					Property propertyInImport = getProperty(propertyName, importDefinition, alreadyHandledImportURIs);
					if (propertyInImport != null) {
						return propertyInImport;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Starts a fresh visited set for collecting aliases.
	 */
	public static List<PropertyAlias> getPropertyAliasList(QName propertyName, Definition definition) {
		return getPropertyAliasList(propertyName, definition, new HashSet<String>());
	}

	@SuppressWarnings("unchecked")
	private static List<PropertyAlias> getPropertyAliasList(QName propertyName, Definition definition, Set<String> alreadyHandledImportURIs) {
		if (definition == null) {
			return Collections.emptyList();
		}
		
		if (definition.getDocumentBaseURI() != null) {
			if (alreadyHandledImportURIs.contains(definition.getDocumentBaseURI())) {
				return Collections.emptyList();
			}
			alreadyHandledImportURIs.add(definition.getDocumentBaseURI());
		}
		
		List<PropertyAlias> propertyAliasList = new ArrayList<PropertyAlias>();
		List<ExtensibilityElement> extensibilityElements = definition.getExtensibilityElements();
		
		for (ExtensibilityElement extensibilityElement : extensibilityElements) {
			if (extensibilityElement instanceof PropertyAlias) {
				PropertyAlias propertyAlias = (PropertyAlias) extensibilityElement;
				if (propertyAlias.getProperty() != null
						&& propertyAlias.getProperty().getQName().equals(propertyName)) {
					propertyAliasList.add(propertyAlias);
				}
			}
		}
		
		Map<String, List<Import>>  imports = definition.getImports();
		List<Import> importsWithRightNS = imports.get(propertyName.getNamespaceURI());
		if (importsWithRightNS != null) {
			for (Import importElement : importsWithRightNS) {
				Definition importDefinition = importElement.getDefinition();
				if (importDefinition != null) {
					propertyAliasList.addAll(getPropertyAliasList(propertyName, importDefinition, alreadyHandledImportURIs));
				}
			}
		}
		
		return propertyAliasList;
	}
	
	/**
	 * Derives the version from the definition's namespace declarations; a null result means no
	 * known version is declared, which the add methods below replace with WSEL_20.
	 */
	public static ELConstants.Version getELVersion(Definition definition) {
		return ELConstants.getVersionFromNamespaceURIs(definition);
	}

	/**
	 * Binds the partner link namespace for the detected or default version, rewrites the element
	 * types of the partner link type and its roles to that version, gives prefixes to the
	 * namespaces of its name and role port types, and adds it only when the definition does not
	 * already contain an equal element.
	 */
	public static void addPartnerLinkType(Definition definition, PartnerLinkType partnerLinkType) {
		ELConstants.Version elVersion = getELVersion(definition);
		if (elVersion == null) {
			// default to version 2.0
			elVersion = ELConstants.Version.WSEL_20;
		}

		// Binds the prefix directly, unlike addNamespace below, which avoids clashes with an
		// existing binding of the same prefix.
		definition.addNamespace(elVersion.Q_ELEM_PARTNERLINKTYPE.getPrefix(), elVersion.NAMESPACE_PLNKTYPE);
		
		// fix namespace of extensibility element
		partnerLinkType.setElementType(elVersion.Q_ELEM_PARTNERLINKTYPE);
		
		// Ensures the partner link type's own namespace has a prefix so its name can be written
		// qualified.
		addNamespace(definition, partnerLinkType.getQName());

		List<Role> roles = partnerLinkType.getRoles();
		if (roles != null) {
			for (Role role : roles) {
				// fix namespace of extensibility element
				role.setElementType(elVersion.Q_ELEM_ROLE);
				if (role.getPortType() != null) {
					addNamespace(definition, role.getPortType().getQName());
				}
			}
		}

		List<PartnerLinkType> existingProperties = getExtensibilityElements(definition.getExtensibilityElements(), PartnerLinkType.class);
		// contains relies on equals, so an equal partner link type already present is not added a
		// second time, while its element types have still been updated above.
		if (!existingProperties.contains(partnerLinkType)) {
			definition.addExtensibilityElement(partnerLinkType);
		}
	}

	/**
	 * The property becomes defined only when it has a type or, failing that, an element; without
	 * either it keeps its undefined flag and is still added, so getProperties will filter it out.
	 */
	public static void addProperty(Definition definition, Property property) {
		ELConstants.Version elVersion = getELVersion(definition);
		if (elVersion == null) {
			// default to version 2.0
			elVersion = ELConstants.Version.WSEL_20;
		}

		// Unlike addPropertyAlias, the property namespace is bound whether the version was
		// detected or defaulted.
		definition.addNamespace(elVersion.Q_ELEM_PROPERTY.getPrefix(), elVersion.NAMESPACE_VAR_PROP);
		
		// fix namespace of extensibility element
		property.setElementType(elVersion.Q_ELEM_PROPERTY);
		
		QName typeName = property.getType();
		if (typeName == null) {
			typeName = property.getElement();
		}
		
		if (typeName != null) {
			property.setUndefined(false);
			addNamespace(definition, typeName);
		}

		List<Property> existingProperties = getExtensibilityElements(definition.getExtensibilityElements(), Property.class);
		if (!existingProperties.contains(property)) {
			definition.addExtensibilityElement(property);
		}
	}

	/**
	 * The property namespace prefix is bound only when the version had to be defaulted; the alias
	 * and its query get element types of the chosen version, and the first non-null of type,
	 * element and message type gets a namespace prefix.
	 */
	public static void addPropertyAlias(Definition definition, PropertyAlias propertyAlias) {
		ELConstants.Version elVersion = getELVersion(definition);
		if (elVersion == null) {
			// default to version 2.0
			elVersion = ELConstants.Version.WSEL_20;
			definition.addNamespace(elVersion.Q_ELEM_PROPERTYALIAS.getPrefix(),
					elVersion.NAMESPACE_VAR_PROP);
		}
		
		// fix namespace of extensibility element
		propertyAlias.setElementType(elVersion.Q_ELEM_PROPERTYALIAS);
		if (propertyAlias.getQuery() != null) {
			propertyAlias.getQuery().setElementType(elVersion.Q_ELEM_QUERY);
		}

		QName typeName = propertyAlias.getType();
		if (typeName == null) {
			typeName = propertyAlias.getElement();
		}
		if (typeName == null) {
			typeName = propertyAlias.getMessageType();
		}
		
		if (typeName != null) {
			addNamespace(definition, typeName);
		}
		
		// The referenced property's namespace also needs a prefix, because the alias refers to the
		// property by QName.
		if (propertyAlias.getProperty() != null && propertyAlias.getProperty().getQName() != null) {
			addNamespace(definition, propertyAlias.getProperty().getQName());
		}

		List<PropertyAlias> existingPropertyAliases = getExtensibilityElements(definition.getExtensibilityElements(), PropertyAlias.class);
		if (!existingPropertyAliases.contains(propertyAlias)) {
			definition.addExtensibilityElement(propertyAlias);
		}
	}

	public static void addNamespace(Definition definition, QName qName) {
		// A QName without a namespace needs no declaration, so nothing is added.
		if (qName.getNamespaceURI() == null
				|| qName.getNamespaceURI().length() == 0) {
			return;
		}

		String namespaceURI = qName.getNamespaceURI();
		String desiredPrefix = qName.getPrefix();
		addNamespace(definition, namespaceURI, desiredPrefix);
	}

	/**
	 * Keeps any existing prefix for namespaceURI; otherwise binds desiredPrefix, or "ns" when it
	 * is empty, and if that prefix is already taken appends numbers starting at 1. Example: "tns"
	 * bound to urn:a and "tns1" to urn:b, adding urn:c with "tns" binds "tns2".
	 */
	public static void addNamespace(Definition definition, String namespaceURI, String desiredPrefix) {
		String prefix = desiredPrefix;
		if (prefix == null || prefix.length() == 0) {
			prefix = "ns";
		} 

		if (definition.getPrefix(namespaceURI) != null) {
			// namespaceURI already bound to a prefix
			return;
		}
		
		if (definition.getNamespace(prefix) == null) {
			// prefix not yet bound, so use that prefix
			definition.addNamespace(prefix, namespaceURI);
		} else {
			// This branch is reached only when the prefix already has a namespace; the equality
			// test keeps the existing binding untouched when it already points at namespaceURI.
			if (!definition.getNamespace(prefix).equals(namespaceURI)) {
				// prefix already in use: add running number
				int i = 1;
				String prefixToUse = prefix + i;
				
				while (definition.getNamespace(prefixToUse) != null) {
					// exists: increase number
					prefixToUse = prefix + ++i;
				}
				
				// prefixToUse now is unused
				definition.addNamespace(prefixToUse, namespaceURI);
			} 
		}
	}
	
	/**
	 * Returns a new QName carrying a prefix the definition binds to the same namespace, taking the
	 * first match in the namespaces map iteration order; null arguments or an unbound namespace
	 * return origQName unchanged, and prefixes bound to values rejected by StringUtil.isSet are
	 * skipped.
	 */
	public static QName getQNameWithPrefix(QName origQName, Definition definition) {
		if (definition == null || origQName == null) {
			return origQName;
		}
		
		String newPrefix = origQName.getPrefix();
		
		@SuppressWarnings("unchecked")
		Map<String, String> namespaces = definition.getNamespaces();
		for (String prefix : namespaces.keySet()) {
			String namespaceURI = namespaces.get(prefix);
			if (StringUtil.isSet(namespaceURI)
					&& namespaceURI.equals(origQName.getNamespaceURI())) {
				newPrefix = prefix;
				return new QName(origQName.getNamespaceURI(), origQName.getLocalPart(), newPrefix);
			}
		}
		return origQName;
	}

	/**
	 * get message of input
	 * @param bindingOperation
	 * @return
	 */
	public static Message getInputMessage(BindingOperation bindingOperation) {
		// Returns null when the binding operation, its portType operation or that operation's
		// input is missing; the message itself may still be null.
		if (bindingOperation != null && bindingOperation.getOperation() != null
				&& bindingOperation.getOperation().getInput() != null) {
			return bindingOperation.getOperation().getInput().getMessage();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Output counterpart of getInputMessage with the same null handling.
	 */
	public static Message getOutputMessage(BindingOperation bindingOperation) {
		if (bindingOperation != null && bindingOperation.getOperation() != null
				&& bindingOperation.getOperation().getOutput() != null) {
			return bindingOperation.getOperation().getOutput().getMessage();
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the message used in the given fault of the given bindingOperation. Returns <code>null</code> iff there is no
	 * such fault defined for this operation.
	 * @param bindingOperation	operation for which to return the message
	 * @param faultName	name of the fault for which to return the message
	 */
	public static Message getFaultMessage(BindingOperation bindingOperation, String faultName) {
		// Looks the fault up on the portType operation, not on the binding operation, so a binding
		// fault without a matching portType fault yields null.
		if (bindingOperation != null && bindingOperation.getOperation() != null 
				&& bindingOperation.getOperation().getFault(faultName) != null) {
			return bindingOperation.getOperation().getFault(faultName).getMessage();
		}
		return null;
	}
	
	/**
	 * get the name for an Input
	 * 
	 * returns the name of the Input in binding op.
	 * If this Input does not have a name, ":none" will be returned.
	 * If there is no Input, null will be returned.
	 * 
	 * @param bindingOperation
	 * @return
	 */
	public static String getInputName(BindingOperation bindingOperation) {
	   // Reads the portType operation's input, not the binding input; bindingOperation itself must
	   // be non-null.
	   String inputName = null;
	   Input input = bindingOperation.getOperation() != null ? 
		bindingOperation.getOperation().getInput() : null;
	   if ( null != input ) {
		  inputName = input.getName() != null ? input.getName() : ":none";
	   }
	   return inputName;
	}
	
	/**
	 * get the name of an Output 
	 * 
	 * returns the name of the Output in binding op.
	 * If this Output does not have a name, ":none" will be returned.
	 * If there is no Output, null will be returned.
	 * 
	 * @param bindingOperation
	 * @return
	 */
	public static String getOutputName(BindingOperation bindingOperation) {
	   // Reads the portType operation's output, not the binding output; bindingOperation itself
	   // must be non-null.
	   String outputName = null;
	   Output output = bindingOperation.getOperation() != null ? 
		bindingOperation.getOperation().getOutput() : null;
	   if ( null != output ) {
		  outputName = output.getName() != null ? output.getName() : ":none";
	   }
	   return outputName;
	}

	/**
	 * get the name of an Input (in portType)
	 * 
	 * returns the name of the Input in portType op.
	 * If this Input does not have a name, ":none" will be returned.
	 * If there is no Input, null will be returned.
	 * 
	 * @param operation
	 * @return
	 */
	public static String getInputName(Operation operation) {
		// operation must be non-null; the name comes straight from the portType operation's input.
		String inputName = null;
		Input input = operation.getInput();
		if (input != null) {
			inputName = input.getName() != null ? input.getName() : ":none";
		}
		return inputName;
	}
	   
	/**
	 * get the name of an Output (in portType)
	 * 
	 * returns the name of the Output in portType op.
	 * If this Output does not have a name, ":none" will be returned.
	 * If there is no Output, null will be returned.
	 * 
	 * @param operation
	 * @return
	 */
	public static String getOutputName(Operation operation) {
		// operation must be non-null; the name comes straight from the portType operation's
		// output.
		String outputName = null;
		Output output = operation.getOutput();
		if (output != null) {
			outputName = output.getName() != null ? output.getName() : ":none";
		}
		return outputName;
	}

	/**
	 * update name of a <part> within a <message> 
	 * 
	 * @param definition
	 *            Definition holding the message
	 * @param message
	 *            the message to be updated
	 * @param oldPartName
	 *            the old name of the part
	 * @param newPartName
	 *            the new name of the part
	 */
	@SuppressWarnings("unchecked")
	public static void renamePart(Definition definition, Message message, String oldPartName, String newPartName) {
		// Renames the part in the message, then, unless the old name is empty, patches references
		// in every binding of this definition: SOAP body parts of inputs and outputs whose
		// portType message is this message, and SOAP headers and header faults naming this
		// message's QName. Example: renaming "in" to "order" turns parts="in extra" into
		// parts="order extra". A missing old part or an existing new name stops everything with a
		// warning.
		if (definition == null || message == null) {
			return;
		}

		if (message.getPart(oldPartName) == null) {
			Tracer.warn("updatePartName(): part " + oldPartName + " not found in message");
			return;
		}
		
		if (message.getPart(newPartName) != null) {
			Tracer.warn("updatePartName(): part with new name " + newPartName + " already exists in message");
			return;
		}
		
		// MessageImpl renames in place and keeps part order; any other Message loses the part and
		// gets it back, which may move it to the end of the ordered parts.
		if (message instanceof MessageImpl) {
			MessageImpl messageImpl = (MessageImpl) message;
			messageImpl.renamePart(oldPartName, newPartName);
		}
		else {
			//warn: parts may not be in correct order as this depends on ordered map implementation of message
			Tracer.warn("updatePartName(): Message not of our MessageImpl class - changing part name could possibly alter part order");
			Part part = message.removePart(oldPartName);
			part.setName(newPartName);
			message.addPart(part);
		}
		
		// oldPartName must be non-null here since its length is read.
		if (oldPartName.length() == 0) {
			//an unnamed part is not referenced in the bindings
			return;
		}

		// Only bindings of this definition are patched; bindings in imported definitions keep the
		// old part name.
		Map<QName, Binding> bindings = definition.getBindings();
		for (Binding binding : bindings.values()) {
			List<BindingOperation> bindingOperations = binding.getBindingOperations();
			for (BindingOperation bindingOperation : bindingOperations) {
				//update input part name in binding if necessary
				if (bindingOperation.getBindingInput() != null
						&& bindingOperation.getBindingInput().getExtensibilityElements() != null) {
					if (bindingOperation.getOperation() != null
							&& bindingOperation.getOperation().getInput() != null) {
						if (bindingOperation.getOperation().getInput().getMessage() != null) {
							// The body is patched only where the operation really uses this
							// message, because body parts name parts without naming their message.
							if (bindingOperation.getOperation().getInput().getMessage().equals(message)) {
								updatePartNameInSOAPBody(bindingOperation.getBindingInput().getExtensibilityElements(), oldPartName, newPartName);
							}
						}
					}
					// Header references are patched for every binding input, because each header
					// names its message explicitly and updatePartNameInSOAPHeader filters by
					// message QName.
					updatePartNameInSOAPHeader(bindingOperation.getBindingInput().getExtensibilityElements(), message.getQName(), oldPartName, newPartName);
				}
				

				//update output part name in binding if necessary
				if (bindingOperation.getBindingOutput() != null
						&& bindingOperation.getBindingOutput().getExtensibilityElements() != null) {
					if (bindingOperation.getOperation() != null
							&& bindingOperation.getOperation().getOutput() != null) {
						if (bindingOperation.getOperation().getOutput().getMessage() != null) {
							if (bindingOperation.getOperation().getOutput().getMessage().equals(message)) {
								updatePartNameInSOAPBody(bindingOperation.getBindingOutput().getExtensibilityElements(), oldPartName, newPartName);
							}
						}
					}
					updatePartNameInSOAPHeader(bindingOperation.getBindingOutput().getExtensibilityElements(), message.getQName(), oldPartName, newPartName);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void updatePartNameInSOAPBody(List<ExtensibilityElement> extensibilityElements, String oldPartName, String newPartName) {
		for (ExtensibilityElement ee : extensibilityElements) {
			List<String> parts = null;
			if (ee instanceof SOAPBody) {
				SOAPBody soapBody = (SOAPBody) ee;
				parts = soapBody.getParts();
			}
			else if (ee instanceof SOAP12Body) {
				SOAP12Body soapBody = (SOAP12Body) ee;
				parts = soapBody.getParts();
			}
			if (parts != null) {
				int oldPartIndex = -1;
				for (int i = 0; i < parts.size(); i++) {
					if (parts.get(i).equals(oldPartName)) {
						oldPartIndex = i;
						break;
					}
				}
				if (oldPartIndex >= 0) {
					parts.remove(oldPartIndex);
					parts.add(oldPartIndex, newPartName);
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	private static void updatePartNameInSOAPHeader(List<ExtensibilityElement> extensibilityElements, QName messageName, String oldPartName, String newPartName) {
		
		for (ExtensibilityElement ee : extensibilityElements) {
			if (ee instanceof SOAPHeader) {
				SOAPHeader soapHeader = (SOAPHeader) ee;
				if (messageName.equals(soapHeader.getMessage())
						&& oldPartName.equals(soapHeader.getPart())) {
					soapHeader.setPart(newPartName);
				}
				
				List<SOAPHeaderFault> headerFaults = soapHeader.getSOAPHeaderFaults();
				if (headerFaults != null) {
					for (SOAPHeaderFault headerFault : headerFaults) {
						if (messageName.equals(headerFault.getMessage())
								&& oldPartName.equals(headerFault.getPart())) {
							headerFault.setPart(newPartName);
						}
					}
				}
			}
			else if (ee instanceof SOAP12Header) {
				SOAP12Header soapHeader = (SOAP12Header) ee;
				if (messageName.equals(soapHeader.getMessage())
						&& oldPartName.equals(soapHeader.getPart())) {
					soapHeader.setPart(newPartName);
				}
				
				List<SOAP12HeaderFault> headerFaults = soapHeader.getSOAP12HeaderFaults();
				if (headerFaults != null) {
					for (SOAP12HeaderFault headerFault : headerFaults) {
						if (messageName.equals(headerFault.getMessage())
								&& oldPartName.equals(headerFault.getPart())) {
							headerFault.setPart(newPartName);
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * rename a message in given definition, including references in SOAP headers
	 * 
	 * @param definition
	 * @param oldMsgName
	 * @param newMsgName
	 */
	@SuppressWarnings("unchecked")
	public static void renameMessage(Definition definition, QName oldMsgName, QName newMsgName) {

		// Returns without change when newMsgName is already taken or oldMsgName is not found;
		// portType inputs, outputs and faults hold the Message object itself and so follow the
		// rename without further edits.
		if (definition.getMessage(newMsgName) != null) {
			//new message name already exists -> there's nothing to do here
			return;
		}

		// Removing and re-adding re-keys the messages map under the new QName; only calling
		// setQName would leave the message stored under its old key.
		Message message = definition.removeMessage(oldMsgName);
		if (message == null) {
			//old message name doesn't exists -> nothing to do here
			return;
		}
		
		message.setQName(newMsgName);
		definition.addMessage(message);

		// Only SOAP header references are stored as QNames and need patching; bindings of imported
		// definitions are not visited.
		Map<QName, Binding> bindings = definition.getBindings();
		for (Binding binding : bindings.values()) {
			List<BindingOperation> bindingOperations = binding.getBindingOperations();
			for (BindingOperation bindingOperation : bindingOperations) {
				if (bindingOperation.getBindingInput() != null
						&& bindingOperation.getBindingInput().getExtensibilityElements() != null) {
					updateMessageNameInSOAPHeader(bindingOperation.getBindingInput().getExtensibilityElements(), oldMsgName, newMsgName);
				}
				if (bindingOperation.getBindingOutput() != null
						&& bindingOperation.getBindingOutput().getExtensibilityElements() != null) {
					updateMessageNameInSOAPHeader(bindingOperation.getBindingOutput().getExtensibilityElements(), oldMsgName, newMsgName);
				}
			}
		}
	}

	/**
	 * renaming message in a wsdl binding <soap:header> element including item which are contained in <soap:headerfault>
	 * 
	 * @param extensibilityElements	list of extensibility elements (input/output)
	 * @param oldMessageName
	 * @param newMessageName
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	private static void updateMessageNameInSOAPHeader(List<ExtensibilityElement> extensibilityElements, QName oldMessageName, QName newMessageName) {
		// Replaces oldMessageName with newMessageName on every matching header and header fault in
		// the list, for both SOAP versions.
		for (ExtensibilityElement ee : extensibilityElements) {
			if (ee instanceof SOAPHeader) {
				SOAPHeader soapHeader = (SOAPHeader) ee;
				
				if (oldMessageName.equals(soapHeader.getMessage())) {
					soapHeader.setMessage(newMessageName);
				}
				
				List<SOAPHeaderFault> headerFaults = soapHeader.getSOAPHeaderFaults();
				if (headerFaults != null) {
					for (SOAPHeaderFault headerFault : headerFaults) {
						if (oldMessageName.equals(headerFault.getMessage())) {
							headerFault.setMessage(newMessageName);
						}
					}
				}
			}
			else if (ee instanceof SOAP12Header) {
				SOAP12Header soapHeader = (SOAP12Header) ee;

				if (oldMessageName.equals(soapHeader.getMessage())) {
					soapHeader.setMessage(newMessageName);
				}
				
				List<SOAP12HeaderFault> headerFaults = soapHeader.getSOAP12HeaderFaults();
				if (headerFaults != null) {
					for (SOAP12HeaderFault headerFault : headerFaults) {
						if (oldMessageName.equals(headerFault.getMessage())) {
							headerFault.setMessage(newMessageName);
						}
					}
				}
			}
		}
	}

	/**
	 * rename a binding in given definition
	 * 
	 * @param definition	Definition to rename the binding in
	 * @param oldBindingName
	 * @param newBindingName
	 */
	@SuppressWarnings("unchecked")
	public static void renameBinding(Definition definition, QName oldBindingName, QName newBindingName) {
		// Remove and re-add re-keys the bindings map; oldBindingName must exist, since the binding
		// is dereferenced, and ports keep working because they hold the Binding object.
		Binding binding = definition.getBinding(oldBindingName);
		
		definition.removeBinding(oldBindingName);
		binding.setQName(newBindingName);
		definition.addBinding(binding);
	}

	/**
	 * rename a portType in given definition
	 * 
	 * @param definition
	 * @param oldPortTypeName
	 * @param newPortTypeName
	 */
	@SuppressWarnings("unchecked")
	public static void renamePortType(Definition definition, QName oldPortTypeName, QName newPortTypeName) {
		// Remove and re-add re-keys the port types map; oldPortTypeName must exist, and bindings
		// hold the PortType object so they follow the rename.
		PortType portType = definition.getPortType(oldPortTypeName);
		
		definition.removePortType(oldPortTypeName);
		portType.setQName(newPortTypeName);
		definition.addPortType(portType);
	}

	@SuppressWarnings("unchecked")
	public static void renameFault(BindingOperation bindingOperation, String oldFaultName, String newFaultName) {
		if (bindingOperation.getBindingFault(newFaultName) != null) {
			//new fault name already existing?!
			return;
		}
		
		BindingFault bindingFault = bindingOperation.removeBindingFault(oldFaultName);
		if (bindingFault != null) {
			bindingFault.setName(newFaultName);
			bindingOperation.addBindingFault(bindingFault);
		}

		if (bindingOperation.getOperation() != null) {
			// Removing and re-adding re-keys the operation's fault map under the new name.
			Fault fault = bindingOperation.getOperation().removeFault(oldFaultName);
			if (fault != null) {
				fault.setName(newFaultName);
				bindingOperation.getOperation().addFault(fault);
			}
		}
	}
	
	/**
	 * rename oldServiceName within definition to newServiceName
	 * 
	 * @param definition
	 *            Definition to rename the service in
	 * @param oldServiceName
	 * @param newServiceName
	 */
	@SuppressWarnings("unchecked")
	public static void renameService(Definition definition, QName oldServiceName, QName newServiceName) {
		// Remove and re-add re-keys the services map; oldServiceName must exist, since the service
		// is dereferenced.
		Service service = definition.getService(oldServiceName);
		
		definition.removeService(oldServiceName);
		service.setQName(newServiceName);
		definition.addService(service);
	}

	/**
	 * renames a port in a service
	 * 
	 * @param definition
	 * @param serviceName
	 * @param oldPortName
	 * @param newPortName
	 */
	@SuppressWarnings("unchecked")
	public static void renamePort(Definition definition, QName serviceName, String oldPortName, String newPortName) {
		// Unlike renameService, a missing service or port is ignored; remove and re-add re-keys
		// the service's port map.
		Service service = definition.getService(serviceName);
		if (service == null) {
			return;
		}

		Port port = service.getPort(oldPortName);
		if (port == null) {
			return;
		}
		
		service.removePort(oldPortName);
		port.setName(newPortName);
		service.addPort(port);
	}

	/**
	 * search all operations of portType for a fault whose message has a part with the given element and return the fault name
	 * 
	 * @param portType
	 * @param elementName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String getSOAPFaultNameByElementName(PortType portType, QName elementName) {
		
		// Searches operations in list order, their faults and parts in map iteration order, and
		// returns the first fault with a part whose element QName equals elementName, namespace
		// included; null input or no match gives null.
		if (null == portType || null == elementName) {
			return null;
		}
		
		List<Operation> operations = portType.getOperations();
		for (Operation operation : operations) {
			Map<String, Fault> faults = operation.getFaults();
			if (faults == null) {
				continue;
			}
			
			for (Fault fault : faults.values()) {
				if (fault.getMessage() != null && fault.getMessage().getParts() != null) {
					Map<String, Part> messageParts = fault.getMessage().getParts();
					for (Part part : messageParts.values()) {
						if (elementName.equals(part.getElementName())) {
							return fault.getName();
						}
					}
				}
			}
		}
		
		return null;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Message> getSOAPFaultMessages(PortType portType) {
		Map<String, Message> faultNames = new HashMap<String, Message>();
		
		if (portType == null) {
			return faultNames;
		}
		
		List<Operation> operations = portType.getOperations();
		for (Operation operation : operations) {
			Map<String, Fault> faults = operation.getFaults();
			if (faults == null) {
				continue;
			}
			
			for (Fault fault : faults.values()) {
				faultNames.put(fault.getName(), fault.getMessage());
			}
		}
		
		return faultNames;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Message> getSOAPFaultMessages(PortType portType, String operationName) {
		Map<String, Message> faultNames = new HashMap<String, Message>();
		
		if (portType == null) {
			return faultNames;
		}
		
		Operation operation = portType.getOperation(operationName, null, null);

		Map<String, Fault> faults = operation.getFaults();
		if (faults == null) {
			return faultNames;
		}
			
		for (Fault fault : faults.values()) {
			faultNames.put(fault.getName(), fault.getMessage());
		}
		
		return faultNames;
	}

	/**
	 * returns the ordered parts of the given message
	 * @param message
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<Part> getOrderedMessageParts(Message message) {
		// getOrderedParts(null) returns all parts in order. For messages other than MessageImpl
		// with more than one part, later duplicates are removed in place and the first occurrence
		// kept: [a, b, a] becomes [a, b].
		List<Part> parts = message.getOrderedParts(null);

		if (parts.size() > 1 && !(message instanceof MessageImpl)) {
			//parts might occur multiple times in the list: remove duplicates
			Set<Part> partsSet = new HashSet<Part>(parts.size());
			for (Iterator<Part> iterator = parts.iterator(); iterator.hasNext();) {
				Part part = iterator.next();
				if (partsSet.contains(part)) {
					iterator.remove();
				}
				// Adding a part already in the set has no effect, so this line needs no else
				// branch.
				partsSet.add(part);
			}
		}

		return parts;
	}

	/**
	 * method to get a list of all wsdl messages, including the ones of imported definitions
	 * 
	 * @return Collection of all wsdl Messages
	 */
	@SuppressWarnings("unchecked")
	public static List<Message> getAllMessages(Definition definition) {
		// Starts a fresh visited set for the message walk.
		return getAllMessages(definition, new HashSet<String>());
	}

	@SuppressWarnings("unchecked")
	private static List<Message> getAllMessages(Definition definition, Set<String> alreadyHandledImportURIs) {
		if (definition == null) {
			return Collections.emptyList();
		}
		
		if (definition.getDocumentBaseURI() != null) {
			if (alreadyHandledImportURIs.contains(definition.getDocumentBaseURI())) {
				return Collections.emptyList();
			}
			alreadyHandledImportURIs.add(definition.getDocumentBaseURI());
		}
		
		List<Message> messagesToReturn = new ArrayList<Message>();
		Map<QName, Message> wsdlMessages = definition.getMessages();
		for (Message wsdlMessage : wsdlMessages.values()) {
			//only add used, not undefined messages
			if (!wsdlMessage.isUndefined()) {
				messagesToReturn.add(wsdlMessage);
			}
		}

		Map<String, List<Import>> imports = definition.getImports();
		for (List<Import> importList : imports.values()) {
			for (Import importElement : importList) {
				Definition importDefinition = importElement.getDefinition();
				if (importDefinition != null && importDefinition != definition) {
					messagesToReturn.addAll(getAllMessages(importDefinition, alreadyHandledImportURIs));
				}
			}
		}
		
		return messagesToReturn;
	}
	
	/**
	 * method to get a map of all wsdl bindings, including the ones of imported definitions
	 * 
	 * @return Map of all wsdl bindings
	 */
	public static Map<QName, Binding> getAllBindings(Definition definition) {
		// Starts a fresh visited set for the binding walk.
		return getAllBindings(definition, new HashSet<String>());
	}
	
	@SuppressWarnings("unchecked")
	private static Map<QName, Binding> getAllBindings(Definition definition, Set<String> alreadyHandledImportURIs) {
		if (definition.getDocumentBaseURI() != null) {
			if (alreadyHandledImportURIs.contains(definition.getDocumentBaseURI())) {
				return Collections.emptyMap();
			}
			alreadyHandledImportURIs.add(definition.getDocumentBaseURI());
		}
		
		Map<QName, Binding> allBindings = new HashMap<QName, Binding>(definition.getBindings());

		Map<String, List<Import>> importMap = definition.getImports();
		for (List<Import> importDefs : importMap.values()) {
			for (Import importDef : importDefs) {
				Definition importedDef = importDef.getDefinition();
				if (importedDef != null && importedDef != definition) {
					Set<Map.Entry<QName, Binding>> allBindingsInImportEntries = getAllBindings(importedDef, alreadyHandledImportURIs).entrySet();
					for (Map.Entry<QName, Binding> bindingInImportEntry : allBindingsInImportEntries) {
						if (allBindings.containsKey(bindingInImportEntry.getKey())) {
							//replace undefined binding with defined one, if defined binding exists in imported definition
							Binding bindingAlreadyInMap = allBindings.get(bindingInImportEntry.getKey());
							if (bindingAlreadyInMap.getPortType() == null
									|| bindingAlreadyInMap.getPortType().isUndefined()) {
								allBindings.put(bindingInImportEntry.getKey(), bindingInImportEntry.getValue());
							}
						}
						else {
							allBindings.put(bindingInImportEntry.getKey(), bindingInImportEntry.getValue());
						}
					}
				}
			}
		}

		return allBindings;
	}

	public static Map<QName, PortType> getAllPortTypes(Definition definition) {
		// Starts a fresh visited set for the port type walk.
		return getAllPortTypes(definition, new HashSet<String>());
	}

	@SuppressWarnings("unchecked")
	private static Map<QName, PortType> getAllPortTypes(Definition definition, Set<String> alreadyHandledImportURIs) {
		if (definition.getDocumentBaseURI() != null) {
			if (alreadyHandledImportURIs.contains(definition.getDocumentBaseURI())) {
				return Collections.emptyMap();
			}
			alreadyHandledImportURIs.add(definition.getDocumentBaseURI());
		}

		Map<QName, PortType> allPortTypes = new HashMap<QName, PortType>(definition.getPortTypes());

		Map<String, List<Import>> importMap = definition.getImports();
		for (List<Import> importDefs : importMap.values()) {
			for (Import importDef : importDefs) {
				Definition importedDef = importDef.getDefinition();
				if (importedDef != null) {
					Set<Map.Entry<QName, PortType>> allPortTypesInImportEntries = getAllPortTypes(importedDef, alreadyHandledImportURIs).entrySet();
					for (Map.Entry<QName, PortType> portTypeInImportEntry : allPortTypesInImportEntries) {
						if (allPortTypes.containsKey(portTypeInImportEntry.getKey())) {
							//replace undefined portType with defined one, if defined portType exists in imported definition
							PortType portTypeAlreadyInMap = allPortTypes.get(portTypeInImportEntry.getKey());
							if (portTypeAlreadyInMap.isUndefined()) {
								allPortTypes.put(portTypeInImportEntry.getKey(), portTypeInImportEntry.getValue());
							}
						}
						else {
							allPortTypes.put(portTypeInImportEntry.getKey(), portTypeInImportEntry.getValue());
						}
					}
				}
			}
		}

		return allPortTypes;
	}

	@SuppressWarnings("unchecked")
	public static Map<QName, Service> getAllServices(Definition definition) {
		return getAllServices(definition, new HashSet<String>());
	}
	
	@SuppressWarnings("unchecked")
	private static Map<QName, Service> getAllServices(Definition definition, Set<String> alreadyHandledImportURIs) {
		if (definition.getDocumentBaseURI() != null) {
			if (alreadyHandledImportURIs.contains(definition.getDocumentBaseURI())) {
				return Collections.emptyMap();
			}
			alreadyHandledImportURIs.add(definition.getDocumentBaseURI());
		}
		
		Map<QName, Service> allServices = new HashMap<QName, Service>(definition.getServices());

		Map<String, List<Import>> importMap = definition.getImports();
		for (List<Import> importDefs : importMap.values()) {
			for (Import importDef : importDefs) {
				Definition importedDef = importDef.getDefinition();
				if (importedDef != null) {
					allServices.putAll(getAllServices(importedDef, alreadyHandledImportURIs));
				}
			}
		}

		return allServices;
	}
	
	@SuppressWarnings("unchecked")
	public static List<Import> getImports(Definition definition) {
		List<Import> importsList = new ArrayList<Import>();
		Map<String, List<Import>> importsMap = definition.getImports();
		for (String namespaceURI : importsMap.keySet()) {
			List<Import> list = importsMap.get(namespaceURI);
			if (list != null) {
				importsList.addAll(list);
			}
		}
		return importsList;
	}
	
	/**
	 * Writes with this project's WSDL writer and flushes; the stream is left open for the caller
	 * to close.
	 */
	public static void writeToOutputStream(Definition definition, OutputStream outputStream) throws WSDLException, IOException {
		WSDLWriterImpl wsdlWriter = (WSDLWriterImpl)WSDLFactoryImpl.getInstance().newWSDLWriter();
		wsdlWriter.writeWSDL(definition, outputStream);
		outputStream.flush();
	}
	
	/**
	 * Same writer as writeToOutputStream, but the writer is neither flushed nor closed here.
	 */
	public static void writeToWriter(Definition definition, Writer writer) throws WSDLException {
		WSDLWriterImpl wsdlWriter = (WSDLWriterImpl)WSDLFactoryImpl.getInstance().newWSDLWriter();
		wsdlWriter.writeWSDL(definition, writer);
	}
	
	/**
	 * Get all schemas (SchemaImpl) that are declared in 
	 * definition's wsdl:types (extensibility elements) -- excluding the ones
	 * declared in imported files!  
	 * @param definition
	 * @return methods returns only Schema within this wsdl definition
	 */
	public static List<SchemaImpl> getSchemas(Definition definition) {
		// A new list is filled, so callers may modify it freely.
		List<SchemaImpl> schemaElements = new ArrayList<SchemaImpl>();
		DefinitionUtil.addLocalSchemasToList(definition, schemaElements);
		return schemaElements;
	}
	
	/**
	 * Get all schemas (SchemaImpl) that are declared in 
	 * definition's wsdl:types (extensibility elements) -- including the ones
	 * declared in imported files
	 * @param definition
	 * @return methods ALSO returns the imports schemas
	 */
	@SuppressWarnings("unchecked")
	public static List<SchemaImpl> getAllSchemas(Definition definition) {
		// Starts with this definition's own schemas, then follows each direct import recursively;
		// each direct import starts its own visited set, which stops cycles within that import's
		// subtree.
		List<SchemaImpl> schemaElements = getSchemas(definition);
		
		// get imports	   
	    Map<String, List<Import>> getImportsResult = definition.getImports();
	    if (getImportsResult != null) {
	    	for (String importNamespaceURI : getImportsResult.keySet()) {
	    		for (Import imported : getImportsResult.get(importNamespaceURI)) {
	    			if (imported.getDefinition() != null) {
	    				addAllSchemasToList(imported.getDefinition(), schemaElements, new HashSet<String>());
	        		}
	    		}
    		}
	    }
	    return schemaElements;
	}

	/**
	 * Add all SchemaImpl elements to list, starting at definition and following imports.
	 * @param definition
	 * @param schemaElements
	 * @param alreadyHandledImportURIs	set of import URIs already handled
	 */
	@SuppressWarnings("unchecked")
	private static void addAllSchemasToList(Definition definition, List<SchemaImpl> schemaElements, Set<String> alreadyHandledImportURIs) {
		// The visited set is keyed by document base URI; definitions without one are not recorded.
		if (definition.getDocumentBaseURI() != null) {
			if (alreadyHandledImportURIs.contains(definition.getDocumentBaseURI())) {
				return;
			}
			alreadyHandledImportURIs.add(definition.getDocumentBaseURI());
		}

    	// add schemas from this wsdl
		DefinitionUtil.addLocalSchemasToList(definition, schemaElements);

	    // get recursively schemas from imported wsdls
	    Map<String, List<Import>> getImportsResult = definition.getImports();
	    if (getImportsResult != null) {
	    	for (String importNamespaceURI : getImportsResult.keySet()) {
	    		for (Import imported : getImportsResult.get(importNamespaceURI)) {
	    			if (imported.getDefinition() != null) {
	    				DefinitionUtil.addAllSchemasToList(imported.getDefinition(), schemaElements, alreadyHandledImportURIs);
	        		}
	    		}
    		}
	    }
	}

	/**
	 * Add all local SchemaImpl elements (excluding the ones in imports) to list.
	 * @param definition
	 * @param schemaElements
	 */
	@SuppressWarnings("unchecked")
	private static void addLocalSchemasToList(Definition definition, List<SchemaImpl> schemaElements) {
		// get all Schemas in current WSDL
		Types types = definition.getTypes();
	    // Only SchemaImpl elements in wsdl:types are collected; other extensibility elements there
	    // are ignored.
	    if (types != null) {
	    	List<ExtensibilityElement> typeExtElements = types.getExtensibilityElements();
	    	if (typeExtElements != null) {
	    		for (ExtensibilityElement extensibilityElement : typeExtElements) {
	    			if (extensibilityElement instanceof SchemaImpl) {
	    				schemaElements.add((SchemaImpl) extensibilityElement);
	    			}
	    		}
	    	}
	    }
	}
	
	/**
	 * Adds xmime Schema to the wsdl document
	 * @param definition
	 */
	@SuppressWarnings("unchecked")
	public static void addXmimeSchema(Definition definition) {
		// Creates and sets Types when missing and appends a copy of the xmime schema at the
		// current end of the types list, binding "xmime" only after the schema was added; an
		// exception is only logged, and a newly created Types stays on the definition.
		if (definition == null) {
			return;
		}

		Types types = definition.getTypes();
		if (types == null) {
			types = definition.createTypes();
			definition.setTypes(types);
		}
		
		// The number of existing elements equals the index the new schema will have after
		// addExtensibilityElement appends it.
		int schemaIndexInWSDL = types.getExtensibilityElements().size();
		try {
			SchemaImpl schema = new SchemaImpl(getXmimeSchema(), definition, schemaIndexInWSDL);
			types.addExtensibilityElement(schema);
			definition.addNamespace("xmime", "http://www.w3.org/2005/05/xmlmime");
		}
		catch (Exception ex) {
			//unexpected exception ... should not be possible...
			Tracer.warn("exception adding xmime schema " + ex);
		}
	}
	
	/**
	 * Gets the XMIME Schema
	 * @return Document with the xmime schema
	 */
	private static Document getXmimeSchema(){
	   // Returns a clone so the shared parsed schema is not modified through a definition that
	   // received it; the cast is needed because clone is declared to return Object.
	   return (Document) DefinitionUtil.XMIME_SCHEMA_DOCUMENT.clone();
	}

	/**
	 * Returns all target namespace URIs of given schemas
	 * @param allWsdlSchemas	list of schemas (of entire WSDL document - this may also contain imported schemas)
	 * @return Set of all schema namespace URIs
	 */
	public static Set<String> getSchemaNamespaceURIs(List<SchemaImpl> allWsdlSchemas) {
		// A set collapses schemas sharing a target namespace into one entry; each schema's
		// namespace is read through XsdHelper.
		Set<String> allWSDLSchemaTargetNamespaceURIs = new HashSet<String>();
		for (SchemaImpl schemaImpl : allWsdlSchemas) {
			allWSDLSchemaTargetNamespaceURIs.add(XsdHelper.getNamespaceURI(schemaImpl.getSchema()));
		}
		return allWSDLSchemaTargetNamespaceURIs;
	}
	
	/**
	 * Returns the import of the given definition that leads to the definition containing the given binding
	 * @param definition	definition to search the imports of
	 * @param binding	binding to look for
	 * @return the import, or null if the binding is defined in the definition itself or not found
	 */
	@SuppressWarnings("unchecked")
	public static Import getImportWithBinding(Definition definition, Binding binding) {
		
		// Returns null when the binding object is in this definition itself. Otherwise only
		// imports under the binding's namespace are searched depth-first, and the import returned
		// is the one whose definition directly holds the binding: with A importing B and B
		// importing C, where C holds the binding, the call on A returns B's import of C.
		Map<QName, Binding> bindings = definition.getBindings();
		
		if(bindings.containsValue(binding)){
			return null;
		}else{
			// binding must have a non-null QName, since its namespace selects the imports to
			// search.
			List<Import> importsWithBindingNS = definition.getImports(binding.getQName().getNamespaceURI());
			if(importsWithBindingNS == null){
				return null;
			}else{
				for(Import importWithBindingNS : importsWithBindingNS){
					if(importWithBindingNS != null && importWithBindingNS.getDefinition() != null){
						Map<QName, Binding> bindingsInImport = importWithBindingNS.getDefinition().getBindings();
						if(bindingsInImport.containsValue(binding)){
							return importWithBindingNS;
						}else{
							Import nestedImport = getImportWithBinding(importWithBindingNS.getDefinition(), binding);
							if(nestedImport != null){
								return nestedImport;
							}
						}
					}
				}
			}
		}
		
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static Import getImportWithPortType(Definition definition, PortType portType) {
		
		Map<QName, PortType> portTypes = definition.getPortTypes();

		if (portTypes.containsValue(portType)) {
			return null;
		}
		else {
			List<Import> importsWithPortTypeNS = definition.getImports(portType.getQName().getNamespaceURI());
			if (importsWithPortTypeNS == null) {
				return null;
			}
			else {
				for (Import importWithPortTypeNS : importsWithPortTypeNS) {
					if (importWithPortTypeNS != null && importWithPortTypeNS.getDefinition() != null) {
						Map<QName, PortType> portTypesInImport = importWithPortTypeNS.getDefinition().getPortTypes();
						if (portTypesInImport.containsValue(portType)) {
							return importWithPortTypeNS;
						}
						else {
							Import nestedImport = getImportWithPortType(importWithPortTypeNS.getDefinition(), portType);
							if (nestedImport != null) {
								return nestedImport;
							}
						}
					}
				}
			}
		}
		
		return null;
	}
	
}
