package com.velnonex.ibis.configuration.webservice;

import com.velnonex.ibis.configuration.utils.wsdl.DefinitionImpl;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.SchemaImpl;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.WSDLXsdLocator;
import com.velnonex.ibis.configuration.utils.wsdl.factory.WSDLFactoryImpl;
import com.velnonex.ibis.configuration.utils.wsdl.xml.DefaultWSDLLocator;
import com.velnonex.ibis.configuration.utils.wsdl.xml.WSDLReaderImpl;
import com.velnonex.ibis.configuration.utils.wsdl.xml.WSDLWriterImpl;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.configuration.utils.xsd.XsdTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.XsdTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.configuration.webservice.qos.WSDLDefinitionQOSHelper;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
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
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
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
import javax.wsdl.xml.WSDLLocator;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.xml.sax.InputSource;

/**
 * Wraps a javax.wsdl Definition and keeps bindings, port types, messages and schemas in step while
 * they are edited. Re-reading a document replaces the wrapped Definition and notifies the
 * registered listeners.
 */
public class WSDLDefinitionImpl implements WSDLDefinition {

	/*
	 * Serial version uid
	 */
	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(WSDLDefinitionImpl.class);

	/**
	 * Request messages carry no suffix, so an input message shares its operation's name.
	 */
	private static final String MSG_NAME_REQUEST_SUFFIX = "";
	private static final String MSG_NAME_RESPONSE_SUFFIX = "Response";
	private static final String MSG_NAME_FAULT_SUFFIX = "Fault";

	/**
	 * Part name for the document-style input and output parts created by addOperation.
	 */
	private static final String DEFAULT_MSG_PART_NAME = "parameters";
	/**
	 * Part name of the single part added by addBindingFault.
	 */
	private static final String DEFAULT_FAULT_MSG_PART_NAME = "fault";

	protected Definition definition = null;
	/**
	 * Transient, so it is not serialized and is rebuilt by getQOSHelper.
	 */
	protected transient WSDLDefinitionQOSHelper qosHelper = null;

	protected List<WSDLDefinitionListener> wsdlDefinitionListeners = new ArrayList<WSDLDefinitionListener>();

	private WSDLLocator wsdlLocator;
	private WSDLXsdLocator xsdLocator;

	
	public WSDLDefinitionImpl() {
		// Starts with an empty definition that declares only the "wsdl" prefix.
		definition = WSDLFactoryImpl.getInstance().newDefinition();
		definition.addNamespace("wsdl", "http://schemas.xmlsoap.org/wsdl/");
	}

	public WSDLDefinitionImpl(Definition definition) {
		this.definition = definition;
	}

	public WSDLDefinitionImpl(String wsdlFilePath) throws WSDLException {
		// A null path and a missing file both end in a WSDLException of type "OTHER_ERROR" before
		// anything is read.
		if (wsdlFilePath == null) {
			throw new WSDLException("OTHER_ERROR",
					"WSDL could not be read: Empty file path given!");
		}
		File file = new File(wsdlFilePath);
		if (!file.exists()) {
			throw new WSDLException("OTHER_ERROR",
					"WSDL could not be read: file '" + file.getPath()
							+ "' does not exist!");
		}
		initDefinitionFromURI(file.toURI());
	}

	public WSDLDefinitionImpl(WSDLLocator wsdlLocator) throws WSDLException {
		// This locator is used for this read only. getWSDLLocator still falls back to a
		// DefaultWSDLLocator for later reads.
		this.definition = readWSDL(wsdlLocator);
	}
	
	public WSDLDefinitionImpl(WSDLLocator wsdlLocator, XsdLocator externalXsdLocator) throws WSDLException {
		this.definition = readWSDL(wsdlLocator, externalXsdLocator);
		// Must run after definition is assigned, because getXsdLocator derives its locator from
		// the definition. Storing the external locator there makes later re-reads through
		// createAndInitWsdlReader() use it too.
		getXsdLocator().setExternalXsdLocator(externalXsdLocator);
	}

	public WSDLDefinitionImpl(URI uri) throws WSDLException {
		initDefinitionFromURI(uri);
	}

	public WSDLDefinitionImpl(InputSource inputSource) throws WSDLException {
		// setDocument goes through setDefinition. That drops the XSD locator which
		// createAndInitWsdlReader cached while definition was still null.
		setDocument(inputSource);
	}

	public WSDLDefinitionImpl(Document doc) throws WSDLException {
		InputSource source = new InputSource(XmlUtil.documentToInputStream(doc));

		String encoding = doc.getXMLEncoding();
		if (encoding != null) {
			source.setEncoding(encoding);
		}

		this.definition = readWSDL(source);
	}

	public static WSDLDefinition createFromWSDLString(String wsdlData) throws WSDLException {
		WSDLDefinition wsdlDefinition = new WSDLDefinitionImpl();
		InputSource source = new InputSource(new StringReader(wsdlData));
		
		/*
		 * determine the encoding of the XML source String and
		 * set the encoding to the InputSource
		 */
		String encoding = XmlUtil.getEncodingFromXML(wsdlData);
		source.setEncoding(encoding);
		wsdlDefinition.setDocument(source);
		return wsdlDefinition;
	}
	
	public static WSDLDefinition createFromWSDLString(String wsdlData, WSDLLocator wsdlLocator) throws WSDLException {
		WSDLDefinition wsdlDefinition = new WSDLDefinitionImpl();
		// The locator must be set before setDocument, which passes getWSDLLocator() to the reader.
		wsdlDefinition.setWSDLLocator(wsdlLocator);
		InputSource source = new InputSource(new StringReader(wsdlData));
		
		/*
		 * determine the encoding of the XML source String and
		 * set the encoding to the InputSource
		 */
		String encoding = XmlUtil.getEncodingFromXML(wsdlData);
		source.setEncoding(encoding);
		wsdlDefinition.setDocument(source);
		return wsdlDefinition;
	}
	
	private void initDefinitionFromURI(URI uri) throws WSDLException {
		Tracer.debug("initDefinition: uri = " + uri);
		this.definition = readWSDL(uri);
	}

	public void addWSDLDefinitionListener(WSDLDefinitionListener listener) {
		wsdlDefinitionListeners.add(listener);
	}

	public void removeWSDLDefinitionListener(WSDLDefinitionListener listener) {
		wsdlDefinitionListeners.remove(listener);
	}

	public void fireDefinitionReinitialized() {
		// Listeners run in registration order. A listener that adds or removes listeners during
		// the callback makes this loop throw ConcurrentModificationException.
		for (WSDLDefinitionListener listener : this.wsdlDefinitionListeners) {
			listener.definitionReinitialized();
		}
	}

	public void setWSDLLocator(WSDLLocator wsdlLocator) {
		this.wsdlLocator = wsdlLocator;
	}

	public WSDLLocator getWSDLLocator() {
		// Created lazily. After setWSDLLocator(null), the next call falls back to a new
		// DefaultWSDLLocator.
		if (this.wsdlLocator == null) {
			this.wsdlLocator = new DefaultWSDLLocator();
		}
		return wsdlLocator;
	}

	public WSDLXsdLocator getXsdLocator() {
		// Cached until setDefinition installs another definition. A DefinitionImpl supplies its
		// own locator; any other Definition gets a new WSDLXsdLocator.
		if (xsdLocator == null) {
			if (this.definition instanceof DefinitionImpl) {
				xsdLocator = ((DefinitionImpl) this.definition).getWSDLXsdLocator();
			} else {
				xsdLocator = new WSDLXsdLocator(this.definition);
			}
		}
		return xsdLocator;
	}

	public Definition getDefinition() {
		return definition;
	}

	public void setDefinition(Definition definition) {
		// Passing the current instance again neither clears the locator nor notifies listeners.
		if (this.definition != definition) {
			this.definition = definition;
			this.xsdLocator = null;
			fireDefinitionReinitialized();
		}
	}

	public List<String> getSOAPBindingPortNames(QName serviceName) {
		return getPortNames(serviceName, true);
	}

	public List<String> getPortNames(QName serviceName) {
		return getPortNames(serviceName, false);
	}

	/**
	 * Names come in the iteration order of the service's port map, and an unknown service gives an
	 * empty list. With onlyWithSOAPBinding, ports whose binding yields no SOAP version are
	 * skipped.
	 */
	protected List<String> getPortNames(QName serviceName,
			boolean onlyWithSOAPBinding) {
		List<String> portNames = new ArrayList<String>();

		/*
		 * iterate over all ports of this service and collect the port names
		 */
		Service service = this.definition.getService(serviceName);
		if (service != null) {
			Map<String, Port> portMap = service.getPorts();
			for (String portName : portMap.keySet()) {

				if (onlyWithSOAPBinding) {
					Port port = portMap.get(portName);
					String soapVersion = DefinitionUtil.getSOAPVersion(port
							.getBinding());
					if (soapVersion != null) {
						portNames.add(portName);
					}
				} else {
					portNames.add(portName);
				}
			}
		}
		return portNames;
	}

	public List<QName> getServiceNames() {
		List<QName> serviceNames = new ArrayList<QName>();

		/*
		 * iterate over all services in the WSDLDefinition and collect the
		 * service names
		 */
		Map<QName, Service> serviceMap = definition.getServices();
		for (QName serviceName : serviceMap.keySet()) {
			serviceNames.add(serviceName);
		}
		return serviceNames;
	}

	/**
	 * The first SOAP 1.1 or SOAP 1.2 address wins. Returns null when the port is null or has
	 * neither.
	 */
	public final String getServiceAddress(Port port) {
		String address = null;
		if (port != null) {
			List<ExtensibilityElement> extElements = port
					.getExtensibilityElements();
			for (ExtensibilityElement extEl : extElements) {

				if (extEl instanceof SOAPAddress) {
					address = ((SOAPAddress) extEl).getLocationURI();
					break;
				} else if (extEl instanceof SOAP12Address) {
					address = ((SOAP12Address) extEl).getLocationURI();
					break;
				}

			}
		}

		return address;
	}

	public String getTargetNamespace() {
		return getDefinition().getTargetNamespace();
	}

	/**
	 * Null when no prefix is declared for the target namespace.
	 */
	public String getTargetNamespacePrefix() {
		return getDefinition().getPrefix(getTargetNamespace());
	}

	public SchemaImpl getSchema(String namespaceURI) {
		Map<String, SchemaImpl> schemaElements = this.getAllSchemasMap();
		if (schemaElements.containsKey(namespaceURI)) {
			return schemaElements.get(namespaceURI);
		}
		return null;
	}

	/**
	 * Keyed by target namespace. Schemas without one are left out, and when several share a
	 * namespace the one coming last from getAllSchemas wins.
	 */
	public Map<String, SchemaImpl> getAllSchemasMap() {
		Map<String, SchemaImpl> map = new HashMap<String, SchemaImpl>();

		for (SchemaImpl schema : getAllSchemas()) {
			XsdDocument xsd = schema.getSchema();
			String tns = XsdHelper.getNamespaceURI(xsd);
			if (tns != null) {
				map.put(tns, schema);
			}
		}
		return map;
	}

	/**
	 * All the schemas that are included in the document's wsdl:types element
	 */
	private Map<String, SchemaImpl> getLocalSchemasMap() {
		Map<String, SchemaImpl> map = new HashMap<String, SchemaImpl>();

		for (SchemaImpl schema : getSchemas()) {
			XsdDocument xsd = schema.getSchema();
			String tns = xsd.getTargetNamespaceURI();
			if (tns != null) {
				map.put(tns, schema);
			}
		}
		return map;
	}

	public List<SchemaImpl> getSchemas() {
		return DefinitionUtil.getSchemas(this.definition);
	}

	public List<SchemaImpl> getAllSchemas() {
		return DefinitionUtil.getAllSchemas(this.definition);
	}

	/**
	 * Only schemas inside this document's wsdl:types count here; imported schemas with the same
	 * namespace are ignored. When none matches the definition's target namespace, an empty schema
	 * is appended. If creating it throws, only a warning is logged and null is returned.
	 */
	public SchemaImpl getDefaultSchema() {
		SchemaImpl schema = null;

		Types types = this.definition.getTypes();
		if (types == null) {
			/*
			 * There is no types element in the definition, so create it
			 */
			types = this.definition.createTypes();
			this.definition.setTypes(types);
		}

		Map<String, SchemaImpl> schemas = this.getLocalSchemasMap();
		if (!schemas.isEmpty() && schemas.containsKey(this.definition.getTargetNamespace())) {
			schema = schemas.get(this.definition.getTargetNamespace());
		} else {
			Document schemaDoc = createNewDefaultSchemaDocument();

			/*
			 * ExtensibilityElement.insertionIndex should be the size of the
			 * List of all extensibility elements.
			 */
			int schemaIndexInWSDL = types.getExtensibilityElements().size();
			// The index equals the current element count, so the new schema is appended at the
			// end. With two schemas already present it gets index 2.
			try {
				schema = new SchemaImpl(schemaDoc, this.definition, schemaIndexInWSDL);
				types.addExtensibilityElement(schema);
			} catch (Exception e) {
				Tracer.warn("exception adding default schema "+e);
			}
		}
		
		return schema;
	}
	
	/**
	 * Creates a new (dom4j) XsdDocument, with targetNamespace and prefix in the
	 * root element (same as WSDL document). This document does not contain
	 * further elements!
	 */
	private Document createNewDefaultSchemaDocument() {

		// With elementFormDefault "qualified", local elements of this schema belong to the target
		// namespace.
		Document schemaDocument = XsdXmlHelper.createEmptySchemaDocument(
				this.definition.getTargetNamespace(),
				this.getTargetNamespacePrefix());
		// set "qualified"
		schemaDocument.getRootElement().addAttribute("elementFormDefault",
				"qualified");

		return schemaDocument;
	}

	public Map<QName, XsdType> getXsdTypes() {
		List<SchemaImpl> schemas = this.getAllSchemas();
		return getXsdTypes(schemas);
	}

	/**
	 * Built-in types are registered with the "xs" prefix. QName equality ignores the prefix, so a
	 * lookup with "xsd" or any other prefix bound to the same namespace still finds them. Types
	 * defined in schemas are added afterwards into the same map.
	 */
	private static Map<QName, XsdType> getXsdTypes(List<SchemaImpl> schemas) {
		Map<QName, XsdType> xsdTypes = new HashMap<QName, XsdType>();

		/*
		 * add all built-in types of the XSD namespace
		 */
		for (String localPart : XsdHelper.getBuildInTypes().keySet()) {
			QName qName = new QName("http://www.w3.org/2001/XMLSchema",
					localPart, "xs");
			xsdTypes.put(qName, (XsdType) XsdHelper.getBuildInTypes().get(localPart));
		}

		/*
		 * add all types defined in all schemas
		 */
		for (SchemaImpl schema : schemas) {
			addSchemaXsdTypesToMap(schema, xsdTypes);
		}

		return xsdTypes;
	}

	private static void addSchemaXsdTypesToMap(SchemaImpl schema,
			Map<QName, XsdType> xsdTypesToAddTo) {
		XsdDocument xsdDocument = schema != null ? schema.getSchema() : null;
		if (xsdDocument != null) {
			XsdHelper.getTypesMap(xsdDocument, true, xsdTypesToAddTo);
		}
	}

	/**
	 * Rebuilds the complete type map, built-ins included, on every call.
	 */
	public XsdType getXsdType(QName typeName) {
		return getXsdTypes().get(typeName);
	}

	public Map<QName, XsdElement> getXsdElements() {
		List<SchemaImpl> schemas = this.getAllSchemas();
		return getXsdElements(schemas);
	}

	public static Map<QName, XsdElement> getXsdElements(List<SchemaImpl> schemas) {
		Map<QName, XsdElement> xsdElements = new HashMap<QName, XsdElement>();

		for (SchemaImpl schema : schemas) {
			addSchemaXsdElementsToMap(schema, xsdElements);
		}

		return xsdElements;
	}

	private static void addSchemaXsdElementsToMap(SchemaImpl schema,
			Map<QName, XsdElement> xsdElementsToAddTo) {
		XsdDocument xsdDocument = schema != null ? schema.getSchema() : null;
		if (xsdDocument != null) {
			XsdHelper.getElementsMap(xsdDocument, true, xsdElementsToAddTo);
		}
	}

	/**
	 * Rebuilds the element map from all schemas on every call.
	 */
	public XsdElement getXsdElementType(QName elementName) {
		return getXsdElements().get(elementName);
	}

	/**
	 * update the targetNamespace of the document to the new given
	 * targetNamespace: - the given targetNamespace must be a valid URI! - the
	 * prefix associated with the old targetNamespace on the root element is
	 * kept, if it is already declared - all target- and namespace attributes
	 * for import and include elements are also updated since they refer to the
	 * old tns
	 */
	public void updateTargetNamespace(String newTargetNamespace) {
		try {
			this.updateNamespaces(newTargetNamespace, null);
		} catch (WSDLException e) {
			Tracer.error("error updating targetNamespace", e);
		}
	}

	/**
	 * update the targetNamespace of the document to the new given
	 * targetNamespace: - the given targetNamespace must be a valid URI - all
	 * namespaces in newNamespaces must be valid - at first the declared
	 * namespaces of the root element are overwritten with the new data from
	 * newNamespaces - if newNamespaces == null: the prefix associated with the
	 * old targetNamespace on the root element is kept, if it is already
	 * declared - after updating the namespaces, the targetNamespace of the
	 * document itself, and also all target- and namespace attributes for
	 * import and include elements are updated since they refer to the old tns
	 */
	public void updateNamespaces(String newTargetNamespace,
			Map<String, String> newNamespaces) throws WSDLException {

		// Must be read before anything changes, because it drives the rewriting of the schema
		// elements below.
		String oldTargetNamespace = this.getDefinition().getTargetNamespace();

		String declaredTargetNSPrefix = null;
		// All edits happen on a Document produced by the WSDL writer. The Definition is replaced
		// only at the end by setDocument, which also fires definitionReinitialized.
		Document wsdlDocument = this.getWSDLDocument();

		if (newNamespaces != null) {
			XsdHelper.changeDocumentRootNamespaces(wsdlDocument, newNamespaces,
					true);
			/*
			 * find the prefix for the target namespace
			 */
			for (String prefix : newNamespaces.keySet()) {
				if (newNamespaces.get(prefix) != null
						&& newNamespaces.get(prefix).equals(newTargetNamespace)) {
					declaredTargetNSPrefix = prefix;
				}
			}
		} else {

			// get all declared namespaces on the root element
			List<?> existingNamespaces = wsdlDocument.getRootElement()
					.declaredNamespaces();

			for (Object objectNS : existingNamespaces) {
				Namespace existingNS = (Namespace) objectNS;

				// Every prefix bound to the old target namespace on the root is rebound to the new
				// URI under the same prefix.
				if (existingNS.getURI().equals(oldTargetNamespace)) {
					// reuse the prefix:
					declaredTargetNSPrefix = existingNS.getPrefix();
					// but first remove the old namespace ...
					wsdlDocument.getRootElement().remove(existingNS);
					// ... and now add the new one:
					Namespace newNamespaceForTNSUri = new Namespace(
							declaredTargetNSPrefix, newTargetNamespace);
					wsdlDocument.getRootElement().add(newNamespaceForTNSUri);
				}
			}
		}
		/*
		 * We need to change the targetNamespace attribute in the document itself
		 * (if this was not done by changeDocumentRootNamespaces())
		 */
		wsdlDocument.getRootElement().addAttribute("targetNamespace",
				newTargetNamespace);

		Element typesElement = wsdlDocument.getRootElement().element("types");
		if (typesElement != null) {
			List<?> schemaElements = typesElement.elements("schema");
			for (Object schemaObj : schemaElements) {
				Element schemaElement = (Element) schemaObj;
				/*
				 * Handling the changed targetNamespace (including existing
				 * import or include references)
				 */
				this.handleChangedTargetNamespaceInSchemaElement(schemaElement,
						oldTargetNamespace, newTargetNamespace);
			}
		}

		// create a new Definition with the new WSDL document:
		setDocument(wsdlDocument);
	}

	/**
	 * Used both for schemas inside this WSDL and, from importTypes, for schemas of the copied
	 * source definition. When the schema's own targetNamespace matched, imports and includes are
	 * not examined. Otherwise only imports and includes without schemaLocation whose namespace
	 * equals the old one are switched.
	 */
	private void handleChangedTargetNamespaceInSchemaElement(Element schemaElement, 
			String oldTargetNamespace, String newTargetNamespace) {

		/*
		 * If the targetNamespace attribute of the schema element equals the old
		 * targetNamespace, we have to update the attribute as well.
		 */
		if (schemaElement.attributeValue("targetNamespace") != null
				&& schemaElement.attributeValue("targetNamespace").equals(
						oldTargetNamespace)) {

			/*
			 * Update the targetNamespace of the schema element
			 */
			schemaElement.addAttribute("targetNamespace", newTargetNamespace);
		} else {
			/*
			 * If there is a namespace attribute of an include or import
			 * element which refers to the old targetNamespace, we have to
			 * replace it with the new targetNamespace!
			 */
			List<?> subElements = schemaElement.elements();
			for (Object subElObj : subElements) {
				Element subEl = (Element) subElObj;

				if (subEl.getName().equals("import")
						|| subEl.getName().equals("include")) {
					if (subEl.attributeValue("schemaLocation") == null) {
						/*
						 * only update when there is no schemaLocation
						 * attribute
						 */
						if (StringUtil.isSet(oldTargetNamespace)
								&& oldTargetNamespace.equals(subEl
										.attributeValue("namespace"))) {
							subEl.addAttribute("namespace", newTargetNamespace);
						}
					}
				}
			}
		}

		/*
		 * If there is already a declared namespace (e.g.
		 * xmlns:tn="http://former.tns") on the schema element, we have to
		 * change it. We have to handle here both default and non-default
		 * namespaces!
		 */
		Namespace oldTNS = schemaElement
				.getNamespaceForURI(oldTargetNamespace);
		// The prefix is kept, including an empty default prefix, so qualified references such as
		// tn:Foo keep resolving after the URI changes. Only the one declaration returned above is
		// rebound.
		if (oldTNS != null) {
			// remove the namespace first ...
			schemaElement.remove(oldTNS);
			// ... and add a new namespace with the new namespace URI
			// but with the old prefix!
			Namespace newTNSNamespace = new Namespace(oldTNS.getPrefix(),
					newTargetNamespace);
			schemaElement.add(newTNSNamespace);
		}

	}

	/**
	 * update the style of the binding (if existing SOAPBinding element). Only
	 * the values "rpc" and "document" are allowed
	 */
	public void updateBindingStyle(Binding binding, String newBindingStyle) {
		// The value is checked before the binding, so an invalid style throws even when binding is
		// null, and a null style throws a NullPointerException. Bindings without a SOAP binding
		// element are left unchanged.
		if ((!newBindingStyle.equals("rpc"))
				&& (!newBindingStyle.equals("document"))) {
			throw new IllegalArgumentException("illegal value of binding param");
		}
		if (binding != null) {
			List<ExtensibilityElement> extElements = binding
					.getExtensibilityElements();
			for (ExtensibilityElement extensibilityElement : extElements) {
				if (extensibilityElement instanceof SOAPBinding) {
					((SOAPBinding) extensibilityElement)
							.setStyle(newBindingStyle);
				} else if (extensibilityElement instanceof SOAP12Binding) {
					((SOAP12Binding) extensibilityElement)
							.setStyle(newBindingStyle);
				}
			}
		}
	}

	/**
	 * update the use of the SOAPBody, SOAPHeader and SOAPFault elements of all
	 * binding operations. Only the values "encoded" and "literal" are allowed
	 */
	public void updateBindingUse(Binding binding, String newUse) {
		// Same check order as updateBindingStyle. For every binding operation the use of bodies,
		// headers, header faults and faults is rewritten. A null binding does nothing.
		if ((!newUse.equals("encoded")) && (!newUse.equals("literal"))) {
			throw new IllegalArgumentException("illegal value of use param");
		}
		List<BindingOperation> bOperations = null;
		if (binding != null) {
			bOperations = binding.getBindingOperations();

			for (BindingOperation operation : bOperations) {

				BindingInput input = operation.getBindingInput();
				if (input != null) {
					List<ExtensibilityElement> elements = input
							.getExtensibilityElements();
					updateUseInExtElements(elements, newUse);
				}
				BindingOutput output = operation.getBindingOutput();
				if (output != null) {
					List<ExtensibilityElement> elements = output
							.getExtensibilityElements();
					updateUseInExtElements(elements, newUse);
				}
				Map<String, BindingFault> faults = operation.getBindingFaults();
				for (BindingFault bindingFault : faults.values()) {
					List<ExtensibilityElement> extElements = bindingFault
							.getExtensibilityElements();
					for (ExtensibilityElement extensibilityElement : extElements) {
						if (extensibilityElement instanceof SOAPFault) {
							((SOAPFault) extensibilityElement).setUse(newUse);
						} else if (extensibilityElement instanceof SOAP12Fault) {
							((SOAP12Fault) extensibilityElement).setUse(newUse);
						}
					}
				}

			}
		}
	}

	private void updateUseInExtElements(
			List<ExtensibilityElement> extElements, String newUse) {
		for (ExtensibilityElement extensibilityElement : extElements) {
			updateUseInExtElement(extensibilityElement, newUse);
		}
	}

	private void updateUseInExtElement(ExtensibilityElement extensibilityElement,
			String newUse) {
		if (extensibilityElement instanceof SOAPBody) {
			((SOAPBody) extensibilityElement).setUse(newUse);
		} else if (extensibilityElement instanceof SOAP12Body) {
			((SOAP12Body) extensibilityElement).setUse(newUse);
		} else if (extensibilityElement instanceof SOAPHeader) {
			((SOAPHeader) extensibilityElement).setUse(newUse);
			List<?> headerFaults = ((SOAPHeader) extensibilityElement)
					.getSOAPHeaderFaults();
			if (headerFaults != null) {
				for (Object object : headerFaults) {
					((SOAPHeaderFault) object).setUse(newUse);
				}
			}
		} else if (extensibilityElement instanceof SOAP12Header) {
			((SOAP12Header) extensibilityElement).setUse(newUse);
			List<?> headerFaults = ((SOAP12Header) extensibilityElement)
					.getSOAP12HeaderFaults();
			if (headerFaults != null) {
				for (Object object : headerFaults) {
					((SOAP12HeaderFault) object).setUse(newUse);
				}
			}
		}
	}

	public Binding createBindingForPortType(QName bindingName,
			PortType portType, String soapVersion, String bindingStyle,
			String elementUse) {
		Binding binding = this.definition.createBinding();

		// Only exactly "1.2" declares the SOAP 1.2 prefix here; any other value declares the SOAP
		// 1.1 prefix. ensureCorrectBinding normalizes the version separately through
		// ensureSoapVersionIsValid.
		if (soapVersion.equals("1.2")) {
			this.definition.addNamespace("wsdlsoap12",
					"http://schemas.xmlsoap.org/wsdl/soap12/");
		} else {
			this.definition.addNamespace("wsdlsoap",
					"http://schemas.xmlsoap.org/wsdl/soap/");
		}

		this.definition.addBinding(binding);
		binding.setQName(bindingName);
		binding.setPortType(portType);
		binding.setUndefined(false);

		/*
		 * add required binding operations and also the soap binding element
		 */
		ensureCorrectBinding(binding, soapVersion, bindingStyle, elementUse);

		return binding;
	}

	public void ensureCorrectBinding(Binding binding, String soapVersion,
			String bindingStyle, String elementUse) {

		soapVersion = DefinitionUtil.ensureSoapVersionIsValid(soapVersion);
		// The SOAP binding element is added only when the binding has none; an existing element of
		// the other SOAP version is left as it is. The input, output and fault helpers below read
		// the version from the binding, not from the soapVersion parameter.
		String bindingSoapVersion = DefinitionUtil.getSOAPVersion(binding);

		/*
		 * check if soap binding element/extensibility is correct
		 */
		if (bindingSoapVersion == null) {
			/*
			 * Create the soap binding element and add it to the binding
			 */
			ExtensibilityElement soapBinding = DefinitionUtil
					.createSOAPBinding(soapVersion, bindingStyle);
			binding.addExtensibilityElement(soapBinding);
			Tracer.debug("ensureCorrectBinding(): adding SOAPBinding element");
		}

		List<BindingOperation> existingBindingOperations = binding
				.getBindingOperations();
		// Keyed by the Operation object found on each binding operation. If two binding operations
		// refer to the same operation, only the last one is kept here as the match.
		Map<Operation, BindingOperation> existingBindingOperationsMap = new HashMap<Operation, BindingOperation>();
		if (existingBindingOperations != null) {
			for (BindingOperation bindingOperation : existingBindingOperations) {
				if (bindingOperation.getOperation() != null) {
					existingBindingOperationsMap.put(bindingOperation
							.getOperation(), bindingOperation);
				}
			}
		}

		/*
		 * check binding operations:
		 */
		List<Operation> operations = binding.getPortType().getOperations();
		for (Operation operation : operations) {
			BindingOperation bindingOperation;
			// Matched binding operations are taken out of the map. Whatever remains after the loop
			// has no port type operation and is deleted at the end. Binding operations whose
			// operation is null never enter the map, so that cleanup keeps them.
			if (existingBindingOperationsMap.containsKey(operation)) {
				bindingOperation = existingBindingOperationsMap
						.remove(operation);
			} else {
				bindingOperation = definition.createBindingOperation();
				binding.addBindingOperation(bindingOperation);
				Tracer.debug("ensureCorrectBinding(): adding BindingOperation for operation "
						+ operation.getName());
			}

			bindingOperation.setName(operation.getName());
			bindingOperation.setOperation(operation);

			/*
			 * Check if SOAPOperation element is present and add if necessary
			 */
			// TODO: also correct soapVersion should be present, correct it if
			// needed
			@SuppressWarnings("unchecked")
			Class soapOperationClass = "1.1".equals(soapVersion) ? SOAPOperation.class
					: SOAP12Operation.class;

			// After ensureSoapVersionIsValid, every version other than "1.1" looks for, and if
			// needed creates, a SOAP 1.2 operation element.
			ExtensibilityElement element = DefinitionUtil
					.getExtensibilityElement(bindingOperation
							.getExtensibilityElements(), soapOperationClass);
			if (element == null) {
				ExtensibilityElement soapOperation = DefinitionUtil
						.createSOAPOperation(soapVersion);
				bindingOperation.addExtensibilityElement(soapOperation);
				Tracer.debug("ensureCorrectBinding(): adding SOAPOperation element");
			}

			/*
			 * ensure correct binding operation input if there is an input
			 * existing in the operation:
			 * 
			 * ensureCorrectBindingInput also ensures that there will be a
			 * correct input (this).
			 */
			if (operation.getInput() != null) {
				ensureCorrectBindingInputWithMessage(binding, bindingOperation,
						elementUse);
			}

			/*
			 * ensure correct binding operation output if there is an output
			 * existing in the operation:
			 * 
			 * ensureCorrectBindingOutput also ensures that there will be a
			 * correct output (this).
			 */
			if (operation.getOutput() != null) {
				ensureCorrectBindingOutputWithMessage(binding,
						bindingOperation, elementUse);
			}

			/*
			 * ensure correct binding faults:
			 */
			if (operation.getFaults() != null) {
				Map<String, Fault> faults = operation.getFaults();
				for (Fault fault : faults.values()) {
					ensureCorrectBindingFaultWithMessage(binding,
							bindingOperation, fault.getName(), elementUse);
				}
			}

		}

		/*
		 * remove all existing binding operations for which no Operation was
		 * found
		 */
		for (BindingOperation bindingOperation : existingBindingOperationsMap
				.values()) {
			// Leftover binding operations are removed by name plus their input and output names.
			binding.removeBindingOperation(bindingOperation.getName(),
					DefinitionUtil.getInputName(bindingOperation),
					DefinitionUtil.getOutputName(bindingOperation));
		}

	}

	/**
	 * @return the created and added BindingOperation or null if there is no
	 *         binding or portType
	 */
	public BindingOperation addOperation(Binding binding,
			String operationName, boolean requestResponse, String soapVersion,
			String bindingStyle, String elementUse) throws VelnonexException {

		// Returns null without changes when there is no binding or no port type.
		if (binding == null || binding.getPortType() == null) {
			return null;
		}

		// Nothing has been changed yet when this throws with the key "WSCErrorMethodExist".
		if (DefinitionUtil.isOperationNameUsed(binding, operationName,
				requestResponse)) {
			throw new VelnonexException("WSCErrorMethodExist");
		}

		// The operation is added to the port type before its input and output exist. Its style is
		// set only at the end, to ONE_WAY or REQUEST_RESPONSE.
		Operation operation = definition.createOperation();
		operation.setName(operationName);
		operation.setUndefined(false);

		/*
		 * add operation to binding portType
		 */
		PortType portType = binding.getPortType();
		portType.addOperation(operation);

		BindingOperation bindingOperation = definition.createBindingOperation();
		bindingOperation.setName(operationName);
		bindingOperation.setOperation(operation);

		ExtensibilityElement soapOperation = DefinitionUtil
				.createSOAPOperation(soapVersion);
		bindingOperation.addExtensibilityElement(soapOperation);
		binding.addBindingOperation(bindingOperation);

		/*
		 * add an input message for the operation
		 */
		Message inputMsg = addDefaultMsgForOperationInput(operationName);
		String inputMessageName = inputMsg.getQName().getLocalPart();
		Input input = definition.createInput();
		input.setName(inputMessageName);
		input.setMessage(inputMsg);
		operation.setInput(input);

		/*
		 * add a bindingInput for the above operation input message to the
		 * bindingOperation
		 */
		BindingInput bindingInput = definition.createBindingInput();
		bindingInput.setName(inputMessageName);
		bindingOperation.setBindingInput(bindingInput);

		/*
		 * add a soap body as ExtensibilityElement to the BindingInput
		 */
		ExtensibilityElement inputSoapBody = DefinitionUtil.createSOAPBody(
				this.definition, soapVersion, bindingStyle, elementUse);
		bindingInput.addExtensibilityElement(inputSoapBody);

		// Only document style gets a SOAPAction and a part. The part refers to a top-level element
		// named after the operation: "getOrder" for the request and "getOrderResponse" for the
		// response. RPC-style operations start with empty messages.
		if ("document".equals(bindingStyle)) {

			DefinitionUtil.setSOAPAction(bindingOperation, operationName,
					soapVersion);

			XsdElement partType = createElementType(operationName);

			// define part for the new message:
			addBindingInputMessagePart(binding, bindingOperation,
					DEFAULT_MSG_PART_NAME, partType, false, elementUse);
		}

		if (requestResponse) {

			/*
			 * add an output message for the operation
			 */
			Message outputMsg = addDefaultMsgForOperationOutput(operationName);
			String outputMessageName = outputMsg.getQName().getLocalPart();
			Output output = definition.createOutput();
			output.setName(outputMessageName);
			output.setMessage(outputMsg);
			operation.setOutput(output);
			operation.setStyle(OperationType.REQUEST_RESPONSE);

			/*
			 * add a bindingOutput for the above operation output message to the
			 * bindingOperation
			 */
			BindingOutput bindingOutput = definition.createBindingOutput();
			bindingOutput.setName(outputMessageName);
			bindingOperation.setBindingOutput(bindingOutput);

			/*
			 * add a soap body as ExtensibilityElement to the BindingOutput
			 */
			ExtensibilityElement outputSoapBody = DefinitionUtil.createSOAPBody(
					this.definition, soapVersion, bindingStyle, elementUse);
			bindingOutput.addExtensibilityElement(outputSoapBody);

			if ("document".equals(bindingStyle)) {

				XsdElement partType = createElementType(operationName
						+ MSG_NAME_RESPONSE_SUFFIX);

				// define part for the new message:
				addBindingOutputMessagePart(binding, bindingOperation,
						DEFAULT_MSG_PART_NAME, partType, false, elementUse);
			}

		} else {
			operation.setStyle(OperationType.ONE_WAY);
		}

		return bindingOperation;
	}

	/**
	 * Reuses a top-level element of that name in the default schema, or else creates one typed
	 * anyType. As a side effect, getDefaultSchema may add a wsdl:types element and an empty schema
	 * to the definition.
	 */
	private XsdElement createElementType(String elementTypeName) {
		XsdDocument xsdDocument = this.getDefaultSchema().getSchema();

		XsdElementTopLevel elementType = xsdDocument.getDefinedBits()
				.getElement(elementTypeName);
		if (elementType == null) {
			Element xmlDefinition = XsdXmlHelper.createElement(xsdDocument,
					elementTypeName);
			elementType = XsdHelper.createElementTopLevel(xmlDefinition,
					xsdDocument);
			
			XsdType anyType = XsdHelper.getBuildInType("anyType");

			elementType.setType(anyType);

			xsdDocument.getDefinedBits().addElement(elementType);
		}

		return elementType;
	}

	/**
	 * (Create and) add a message part to the input message of the given
	 * bindingOperation. - If no Input exists, a matching message and Input is
	 * created - If the Input has no message element, a matching message is
	 * created - If no BindingInput exists, a matching one is created - If no
	 * SOAPElement exists for the BindingInput, a matching one is created
	 * 
	 * Then a matching message part is created and added.
	 */
	public Part addBindingInputMessagePart(Binding binding,
			BindingOperation bindingOperation, String partName, XsdBit type,
			boolean putInSOAPHeader, String elementUse) {

		// soapVersion comes from the binding's SOAP binding element. getPortNames treats a null
		// version as "no SOAP binding". With such a binding the equals calls below throw a
		// NullPointerException, so the binding must carry a SOAP 1.1 or 1.2 binding element.
		String soapVersion = DefinitionUtil.getSOAPVersion(binding);
		String bindingStyle = DefinitionUtil.getBindingStyle(binding);

		/*
		 * make sure the operation input and binding input is correct
		 */
		ensureCorrectBindingInputWithMessage(binding, bindingOperation,
				elementUse);
		BindingInput bindingInput = bindingOperation.getBindingInput();
		Input input = bindingOperation.getOperation().getInput();

		/*
		 * if a part with the same name is already in the message, do nothing!
		 */
		if (input.getMessage().getPart(partName) != null) {
			return null;
		}

		/*
		 * Ensure that there is no invalid SOAPBody part but an undefined one
		 * instead. This is necessary before putting the newly added part into
		 * SOAPBody or SOAPHeader
		 */
		ExtensibilityElement soapBody = null;
		if (soapVersion.equals("1.1")) {
			soapBody = DefinitionUtil.getExtensibilityElement(bindingInput
					.getExtensibilityElements(), SOAPBody.class);
		} else if (soapVersion.equals("1.2")) {
			soapBody = DefinitionUtil.getExtensibilityElement(bindingInput
					.getExtensibilityElements(), SOAP12Body.class);
		}
		if (soapBody != null) {
			Map<Part, QName> soapHeaderParts = DefinitionUtil
					.getPartsOfSOAPHeaders(definition, bindingInput
							.getExtensibilityElements());
			DefinitionUtil.initSOAPBodyPartsIfNeeded(soapBody, input.getMessage(),
					soapHeaderParts);
		}

		Part newPart = createPart(partName, type);
		input.getMessage().addPart(newPart);

		/*
		 * if putInSOAPHeader, add the SOAP header and update SOAPBody
		 * accordingly
		 */
		if (putInSOAPHeader) {
			ExtensibilityElement soapHeader = createSOAPHeader(partName, input
					.getMessage().getQName(), soapVersion, bindingStyle,
					elementUse);
			bindingInput.addExtensibilityElement(soapHeader);
		} else {
			/*
			 * if new part comes in body, make sure the new part is added to the
			 * SOAPBody
			 */
			DefinitionUtil.updateSOAPBodyParts(soapBody, null, partName);
		}

		return newPart;
	}

	public BindingInput addBindingInput(Binding binding,
			BindingOperation bindingOperation, String elementUse) {

		ensureCorrectBindingInputWithMessage(binding, bindingOperation,
				elementUse);

		return bindingOperation.getBindingInput();
	}

	private void ensureCorrectBindingInputWithMessage(Binding binding,
			BindingOperation bindingOperation, String elementUse) {

		String soapVersion = DefinitionUtil.getSOAPVersion(binding);

		/*
		 * make sure there are Operation and bindingOperation:
		 */
		ensureCorrectOperation(binding, bindingOperation);
		Operation operation = bindingOperation.getOperation();
		BindingInput bindingInput = bindingOperation.getBindingInput();

		/*
		 * ensure that there is a valid input with input.message:
		 */
		Input input = operation.getInput();
		if (input == null) {
			Tracer.debug("ensureCorrectBindingInputWithMessage: Input was missing");

			// => add a matching input message
			Message inputMsg = addDefaultMsgForOperationInput(bindingOperation
					.getName());
			String inputMessageName = inputMsg.getQName().getLocalPart();
			input = definition.createInput();
			input.setName(inputMessageName);
			/*
			 * rename the BindingInput accordingly (if exists):
			 */
			if (bindingInput != null) {
				bindingInput.setName(inputMessageName);
			}
			input.setMessage(inputMsg);

			operation.setInput(input);
			// update the style:
			operation.setStyle((operation.getOutput() != null) ? OperationType.REQUEST_RESPONSE
					: OperationType.ONE_WAY);
		}

		Message inputMessage = input.getMessage();
		if (inputMessage == null) {
			Tracer.debug("ensureCorrectBindingInputWithMessage: Message was missing");

			// => add matching message
			inputMessage = addDefaultMsgForOperationInput(bindingOperation
					.getName());
			String inputMessageName = inputMessage.getQName().getLocalPart();
			input.setName(inputMessageName);
			/*
			 * rename the BindingInput accordingly:
			 */
			if (bindingInput != null) {
				bindingInput.setName(inputMessageName);
			}
			input.setMessage(inputMessage);
		} else if (inputMessage.isUndefined()) {
			Tracer.warn("ensureCorrectBindingInputWithMessage: Message was undefined");

			// => set message again
			input.setMessage(inputMessage);
			inputMessage.setUndefined(false);
		}

		/*
		 * make sure a BindingInput exists:
		 */
		if (bindingInput == null) {
			Tracer.debug("ensureCorrectBindingInputWithMessage: BindingInput was missing");
			bindingInput = definition.createBindingInput();
		}
		// The BindingInput name is always aligned with the Input name, also for a BindingInput
		// that already existed.
		bindingInput.setName(input.getName());
		bindingOperation.setBindingInput(bindingInput);

		/*
		 * check if SOAPBody element is present and add if necessary
		 */
		ExtensibilityElement soapBody = null;
		// Only the body of the binding's SOAP version is kept, and a body of the other version is
		// removed. After a version switch exactly one body remains. For any other version neither
		// branch runs, and a new body is created below.
		if (soapVersion.equals("1.1")) {
			soapBody = DefinitionUtil.getExtensibilityElement(bindingInput
					.getExtensibilityElements(), SOAPBody.class);
			// remove an SOAP 1.2 body from the input in case the soap version
			// has changed
			DefinitionUtil.removeExtensibilityElements(bindingInput
					.getExtensibilityElements(), SOAP12Body.class);
		} else if (soapVersion.equals("1.2")) {
			soapBody = DefinitionUtil.getExtensibilityElement(bindingInput
					.getExtensibilityElements(), SOAP12Body.class);
			// remove an SOAP 1.1 body from the input in case the soap version
			// has changed
			DefinitionUtil.removeExtensibilityElements(bindingInput
					.getExtensibilityElements(), SOAPBody.class);
		}
		if (soapBody == null) {
			Tracer.debug("ensureCorrectBindingInputWithMessage: SOAPBody was missing");
			String bindingStyle = DefinitionUtil.getBindingStyle(binding);
			soapBody = DefinitionUtil.createSOAPBody(this.definition,
					soapVersion, bindingStyle, elementUse);
			bindingInput.addExtensibilityElement(soapBody);
		}

	}

	/**
	 * (Create and) add a message part to the output message of the given
	 * bindingOperation. - If no Output exists, a matching message and Output is
	 * created - If the Output has no message element, a matching message is
	 * created - If no BindingOutput exists, a matching one is created - If no
	 * SOAPElement exists for the BindingOutput, a matching one is created
	 * 
	 * Then a matching message part is created and added.
	 */
	public Part addBindingOutputMessagePart(Binding binding,
			BindingOperation bindingOperation, String partName, XsdBit type,
			boolean putInSOAPHeader, String elementUse) {

		String soapVersion = DefinitionUtil.getSOAPVersion(binding);
		String bindingStyle = DefinitionUtil.getBindingStyle(binding);

		/*
		 * make sure the operation output and binding output is correct
		 */
		ensureCorrectBindingOutputWithMessage(binding, bindingOperation,
				elementUse);
		BindingOutput bindingOutput = bindingOperation.getBindingOutput();
		Output output = bindingOperation.getOperation().getOutput();

		/*
		 * if a part with the same name is already in the message, do nothing!
		 */
		if (output.getMessage().getPart(partName) != null) {
			return null;
		}

		/*
		 * Ensure that there is no invalid SOAPBody part but an undefined one
		 * instead
		 */

		ExtensibilityElement soapBody = null;
		if (soapVersion.equals("1.1")) {
			soapBody = DefinitionUtil.getExtensibilityElement(bindingOutput
					.getExtensibilityElements(), SOAPBody.class);
		} else if (soapVersion.equals("1.2")) {
			soapBody = DefinitionUtil.getExtensibilityElement(bindingOutput
					.getExtensibilityElements(), SOAP12Body.class);
		}
		if (soapBody != null) {
			Map<Part, QName> soapHeaderParts = DefinitionUtil
					.getPartsOfSOAPHeaders(this.definition, bindingOutput
							.getExtensibilityElements());
			DefinitionUtil.initSOAPBodyPartsIfNeeded(soapBody, output.getMessage(),
					soapHeaderParts);
		}

		Part newPart = createPart(partName, type);
		output.getMessage().addPart(newPart);

		// if putInSOAPHeader, add the SOAP header and update SOAPBody
		// accordingly
		if (putInSOAPHeader) {
			ExtensibilityElement soapHeader = createSOAPHeader(partName, output
					.getMessage().getQName(), soapVersion, bindingStyle,
					elementUse);
			bindingOutput.addExtensibilityElement(soapHeader);
		} else {
			// if new part comes in body, make sure the new part is added to the
			// SOAPBody
			DefinitionUtil.updateSOAPBodyParts(soapBody, null, partName);
		}

		return newPart;
	}

	public BindingOutput addBindingOutput(Binding binding,
			BindingOperation bindingOperation, String elementUse) {

		ensureCorrectBindingOutputWithMessage(binding, bindingOperation,
				elementUse);

		return bindingOperation.getBindingOutput();
	}

	private void ensureCorrectBindingOutputWithMessage(Binding binding,
			BindingOperation bindingOperation, String elementUse) {

		String soapVersion = DefinitionUtil.getSOAPVersion(binding);

		/*
		 * make sure there are Operation and bindingOperation:
		 */
		ensureCorrectOperation(binding, bindingOperation);
		Operation operation = bindingOperation.getOperation();
		BindingOutput bindingOutput = bindingOperation.getBindingOutput();

		/*
		 * ensure that there is a valid output with output.message:
		 */
		Output output = operation.getOutput();
		if (output == null) {
			Tracer.debug("ensureCorrectBindingOutputWithMessage: Output was missing");

			// => add matching message
			Message outputMsg = addDefaultMsgForOperationOutput(bindingOperation
					.getName());
			String outputMessageName = outputMsg.getQName().getLocalPart();

			output = definition.createOutput();
			output.setName(outputMessageName);

			/*
			 * rename the BindingOutput accordingly (if exists):
			 */
			if (bindingOutput != null) {
				bindingOutput.setName(outputMessageName);
			}
			output.setMessage(outputMsg);
			// After the output is set, the style becomes REQUEST_RESPONSE when an input exists,
			// otherwise NOTIFICATION.
			operation.setOutput(output);
			// update the style:
			operation.setStyle((operation.getInput() != null) ? OperationType.REQUEST_RESPONSE
					: OperationType.NOTIFICATION);
		}

		Message outputMessage = output.getMessage();
		if (outputMessage == null) {
			Tracer.debug("ensureCorrectBindingOutputWithMessage: Message was missing");

			// => add matching message
			outputMessage = addDefaultMsgForOperationOutput(bindingOperation
					.getName());
			String outputMessageName = outputMessage.getQName().getLocalPart();
			output.setName(outputMessageName);
			/*
			 * rename the BindingOutput accordingly:
			 */
			if (bindingOutput != null) {
				bindingOutput.setName(outputMessageName);
			}
			output.setMessage(outputMessage);
		} else if (outputMessage.isUndefined()) {
			Tracer.warn("ensureCorrectBindingOutputWithMessage: Message was undefined");

			// => set message again
			output.setMessage(outputMessage);
			outputMessage.setUndefined(false);
		}

		/*
		 * make sure a BindingOutput exists:
		 */
		if (bindingOutput == null) {
			Tracer.debug("ensureCorrectBindingOutputWithMessage: BindingOutput was missing");
			bindingOutput = definition.createBindingOutput();
		}
		bindingOutput.setName(output.getName());
		bindingOperation.setBindingOutput(bindingOutput);

		/*
		 * check if SOAPBody element is present and add if necessary
		 */
		ExtensibilityElement soapBody = null;
		if (soapVersion.equals("1.1")) {
			soapBody = DefinitionUtil.getExtensibilityElement(bindingOutput
					.getExtensibilityElements(), SOAPBody.class);
			// remove an SOAP 1.2 body from the output in case the soap version
			// has changed
			DefinitionUtil.removeExtensibilityElements(bindingOutput
					.getExtensibilityElements(), SOAP12Body.class);
		} else if (soapVersion.equals("1.2")) {
			soapBody = DefinitionUtil.getExtensibilityElement(bindingOutput
					.getExtensibilityElements(), SOAP12Body.class);
			// remove an SOAP 1.1 body from the output in case the soap version
			// has changed
			DefinitionUtil.removeExtensibilityElements(bindingOutput
					.getExtensibilityElements(), SOAPBody.class);
		}
		if (soapBody == null) {
			Tracer.debug("ensureCorrectBindingOutputWithMessage: SOAPBody was missing");
			String bindingStyle = DefinitionUtil.getBindingStyle(binding);
			soapBody = DefinitionUtil.createSOAPBody(this.definition,
					soapVersion, bindingStyle, elementUse);
			bindingOutput.addExtensibilityElement(soapBody);
		}

	}

	/**
	 * (Create) and add a message part to the fault message of the given
	 * bindingOperation's operation.
	 */
	public Part addBindingFaultMessagePart(Binding binding,
			BindingOperation bindingOperation, String faultName,
			String partName, XsdBit type, String elementUse) {

		ensureCorrectBindingFaultWithMessage(binding, bindingOperation,
				faultName, elementUse);

		Fault fault = bindingOperation.getOperation().getFault(faultName);

		// A fault message takes a single part. When the message already has any part, nothing is
		// added and null is returned.
		if (fault.getMessage().getParts() != null
				&& !fault.getMessage().getParts().isEmpty()) {
			/*
			 * a correct Fault should only contain one Part
			 */
			return null;
		}

		Part newPart = createPart(partName, type);
		fault.getMessage().addPart(newPart);

		return newPart;
	}

	public BindingFault addBindingFault(Binding binding,
			BindingOperation bindingOperation, String faultName, String elementUse) {

		// The part refers to a top-level element named exactly faultName and is itself named
		// "fault". An existing element of that name in the default schema is reused. If the fault
		// message already has a part, no new part is added.
		ensureCorrectBindingFaultWithMessage(binding, bindingOperation,
				faultName, elementUse);

		/*
		 * Create and add a part to the new fault message
		 */
		XsdElement partType = createElementType(faultName);

		// define part for the new message:
		addBindingFaultMessagePart(binding, bindingOperation, faultName,
				DEFAULT_FAULT_MSG_PART_NAME, partType, elementUse);

		return bindingOperation.getBindingFault(faultName);
	}

	private void ensureCorrectBindingFaultWithMessage(Binding binding,
			BindingOperation bindingOperation, String faultName, String elementUse) {

		String soapVersion = DefinitionUtil.getSOAPVersion(binding);

		/*
		 * ensure there are Operation and BindingOperation:
		 */
		ensureCorrectOperation(binding, bindingOperation);
		Operation operation = bindingOperation.getOperation();
		BindingFault bindingFault = bindingOperation.getBindingFault(faultName);

		/*
		 * ensure that there is a valid (operation) fault with fault.message:
		 */
		Fault fault = operation.getFault(faultName);
		if (fault == null) {
			Tracer.debug("ensureCorrectBindingFaultWithMessage: Fault was missing");

			// => add matching fault message
			Message faultMsg = addDefaultMsgForOperationFault(bindingOperation
					.getName(), faultName);

			fault = definition.createFault();
			fault.setName(faultName);
			/*
			 * rename the BindingFault accordingly (if exists):
			 */
			if (bindingFault != null) {
				bindingFault.setName(faultName);
			}
			fault.setMessage(faultMsg);
			operation.addFault(fault);
		}
		Message faultMessage = fault.getMessage();
		if (faultMessage == null) {
			Tracer.debug("ensureCorrectBindingFaultWithMessage: Message was missing");

			// => add matching message
			faultMessage = addDefaultMsgForOperationFault(bindingOperation
					.getName(), faultName);
			String faultMessageName = faultMessage.getQName().getLocalPart();
			// When the fault's message was missing, the Fault is renamed to the new message's
			// local name, e.g. "getOrderFault_notFound". The SOAPFault below still gets faultName.
			fault.setName(faultMessageName);

			/*
			 * rename the BindingFault accordingly:
			 */
			if (bindingFault != null) {
				bindingFault.setName(faultMessageName);
			}
			fault.setMessage(faultMessage);
		} else if (faultMessage.isUndefined()) {
			Tracer.warn("ensureCorrectBindingFaultWithMessage: Message was undefined");

			// => set message again
			fault.setMessage(faultMessage);
			faultMessage.setUndefined(false);
		}

		/*
		 * make sure a BindingFault exists:
		 */
		if (bindingFault == null) {
			Tracer.debug("ensureCorrectBindingFaultWithMessage: BindingFault was missing");
			// A newly created BindingFault takes the Fault's name, which can differ from faultName
			// after the rename above.
			bindingFault = definition.createBindingFault();
			bindingFault.setName(fault.getName());
			bindingOperation.addBindingFault(bindingFault);
		}

		/*
		 * check if SOAPFault element is present and add if necessary
		 */
		ExtensibilityElement soapFault = null;
		if (soapVersion.equals("1.1")) {
			soapFault = DefinitionUtil.getExtensibilityElement(bindingFault
					.getExtensibilityElements(), SOAPFault.class);
			// remove an SOAP 1.2 fault from the bindingFault in case the soap
			// version has changed
			DefinitionUtil.removeExtensibilityElements(bindingFault
					.getExtensibilityElements(), SOAP12Fault.class);
		} else if (soapVersion.equals("1.2")) {
			soapFault = DefinitionUtil.getExtensibilityElement(bindingFault
					.getExtensibilityElements(), SOAP12Fault.class);
			// remove an SOAP 1.1 fault from the bindingFault in case the soap
			// version has changed
			DefinitionUtil.removeExtensibilityElements(bindingFault
					.getExtensibilityElements(), SOAPFault.class);
		}

		if (soapFault == null) {
			Tracer.debug("ensureCorrectBindingFaultWithMessage: SOAPFault was missing");
			String bindingStyle = DefinitionUtil.getBindingStyle(binding);
			soapFault = DefinitionUtil.createSOAPFault(this.definition,
					faultName, soapVersion, bindingStyle, elementUse);
			bindingFault.addExtensibilityElement(soapFault);
		}

		/*
		 * update name of SOAPFault in case the name of the fault was updated:
		 */
		// TODO: what about the other properties: parts, use, and so on?
		if (soapFault instanceof SOAPFault) {
			((SOAPFault) soapFault).setName(faultName);
		} else if (soapFault instanceof SOAP12Fault) {
			((SOAP12Fault) soapFault).setName(faultName);
		}
	}

	/**
	 * make sure there is an Operation (for the given bindingOperation) and that
	 * the Operation is for the given binding
	 */
	private void ensureCorrectOperation(Binding binding,
			BindingOperation bindingOperation) {

		// Both a missing and an undefined operation end up added to the binding's port type and
		// attached to the binding operation.
		Operation operation = bindingOperation.getOperation();
		if (operation == null) {
			Tracer.debug("ensureCorrectOperation: Operation was missing");
			// create and add to BindingOperation:
			operation = definition.createOperation();
			operation.setName(bindingOperation.getName());
			operation.setUndefined(false);

			PortType portType = binding.getPortType();
			portType.addOperation(operation);
			bindingOperation.setOperation(operation);
			
		} else if (operation.isUndefined()) {
			Tracer.warn("ensureCorrectOperation: Operation was undefined");
			// set not undefined and add to BindingOperation:
			operation.setUndefined(false);

			PortType portType = binding.getPortType();
			portType.addOperation(operation);
			bindingOperation.setOperation(operation);
			
		}
	}

	public void removeBindingOperation(Binding binding,
			BindingOperation bindingOperation) {
		// Removed by name together with the input and output names read from the binding
		// operation.
		binding.removeBindingOperation(bindingOperation.getName(),
				DefinitionUtil.getInputName(bindingOperation),
				DefinitionUtil.getOutputName(bindingOperation));

		// The port type operation and its messages are deleted only when no other binding in the
		// definition points to the same PortType object. The check is by identity, so a different
		// PortType instance with the same name does not count as shared.
		boolean deletePortTypeOperation = true;
		Map<QName, Binding> allBindings = definition.getBindings();
		for (Binding tmpBinding : allBindings.values()) {
			/*
			 * just check if there are other bindings with the same PortType
			 */
			if (tmpBinding.getPortType() == binding.getPortType()) {
				if (tmpBinding != binding) {					
					deletePortTypeOperation = false;
				}
			}
		}
		if (deletePortTypeOperation) {
			Operation operation = bindingOperation.getOperation();
			Tracer.debug("removing operation " + operation.getName()
					+ "(" + operation.hashCode() + ")" + "; isUndefined "
					+ operation.isUndefined());

			Operation removedOperation = binding.getPortType()
					.removeOperation(operation.getName(),
							DefinitionUtil.getInputName(operation),
							DefinitionUtil.getOutputName(operation));

			// removeOperation looks the operation up by name plus input and output names, so it
			// can return another object than the one on the binding operation. This is only
			// logged, and the messages deleted below are still those of the operation taken from
			// the binding operation.
			if (operation != removedOperation) {
				Tracer.warn("removed operation is different: "
						+ removedOperation.getName() + "("
						+ removedOperation.hashCode() + ")" + "; isUndefined "
						+ removedOperation.isUndefined());
			}

			/*
			 * remove the messages of the operation
			 */
			Input input = operation.getInput();
			if (input != null) {
				if (input.getMessage() != null) {
					this.definition.removeMessage(input.getMessage().getQName());
				}
			}
			Output output = operation.getOutput();
			if (output != null) {
				if (output.getMessage() != null) {
					this.definition.removeMessage(output.getMessage().getQName());
				}
			}
			Map<String, Fault> faults = operation.getFaults();
			for (Fault fault : faults.values()) {
				if (fault.getMessage() != null) {
					this.definition.removeMessage(fault.getMessage().getQName());
				}
			}

		}
	}

	/**
	 * Does nothing unless a BindingInput exists. The operation's Input and its message are removed
	 * only when the operation has an Input.
	 */
	public void removeBindingOperationInput(BindingOperation bindingOperation) {
		BindingInput bindingInput = bindingOperation.getBindingInput();
		if (bindingInput != null) {
			bindingOperation.setBindingInput(null);

			if (bindingOperation.getOperation() != null
					&& bindingOperation.getOperation().getInput() != null) {
				// remove input with message from operation:
				if (bindingOperation.getOperation().isUndefined()) {
					Tracer.warn("removeBindingOperationInput: operation is undefined");
				}
				bindingOperation.getOperation().setStyle(
						OperationType.NOTIFICATION);

				Input input = bindingOperation.getOperation().getInput();
				if (input.getMessage() != null) {
					this.definition.removeMessage(input.getMessage().getQName());
				}
				bindingOperation.getOperation().setInput(null);
			}
		}
	}

	public void removeBindingOperationOutput(BindingOperation bindingOperation) {
		BindingOutput bindingOutput = bindingOperation.getBindingOutput();
		if (bindingOutput != null) {
			bindingOperation.setBindingOutput(null);

			if (bindingOperation.getOperation() != null
					&& bindingOperation.getOperation().getOutput() != null) {
				// try to remove operation output:
				if (bindingOperation.getOperation().isUndefined()) {
					Tracer.warn("removeBindingOperationOutput: operation is undefined");
				}
				bindingOperation.getOperation()
						.setStyle(OperationType.ONE_WAY);

				Output output = bindingOperation.getOperation().getOutput();
				if (output.getMessage() != null) {
					this.definition.removeMessage(output.getMessage().getQName());
				}
				bindingOperation.getOperation().setOutput(null);
			}
		}
	}

	public void removeBindingOperationFault(BindingOperation bindingOperation,
			String faultName) {
		BindingFault bindingFault = bindingOperation
				.getBindingFault(faultName);
		// Does nothing unless the binding fault exists. The operation fault of that name and its
		// message are then removed as well.
		if (bindingFault != null) {
			bindingOperation.removeBindingFault(faultName);

			if (bindingOperation.getOperation() != null
					&& bindingOperation.getOperation().getFault(faultName) != null) {
				// remove fault with message from operation:
				Fault fault = bindingOperation.getOperation().getFault(faultName);
				if (fault.getMessage() != null) {
					this.definition.removeMessage(fault.getMessage().getQName());
				}

				bindingOperation.getOperation().removeFault(faultName);
			}
		}
	}

	/**
	 * The body part list is updated whether or not the message exists. Header removal needs the
	 * message QName, so it runs only when the input and its message are present.
	 */
	public void removeBindingInputMessagePart(BindingInput bindingInput,
			Input input, String partName) {
		// update SOAPBody parts in extensibility element of bindingInput:
		DefinitionUtil.updateSOAPBodyParts(bindingInput
				.getExtensibilityElements(), partName, null);

		// remove part from Input Message:
		if (input != null && input.getMessage() != null) {
			input.getMessage().removePart(partName);

			// remove part from SOAPHeader element in bindingInput
			// extensibility element:
			DefinitionUtil.removeSOAPHeader(bindingInput
					.getExtensibilityElements(), input.getMessage().getQName(),
					partName);
		}
	}

	public void removeBindingOutputMessagePart(BindingOutput bindingOutput,
			Output output, String partName) {
		// update SOAPBody parts in extensibility element of bindingOutput:
		DefinitionUtil.updateSOAPBodyParts(bindingOutput
				.getExtensibilityElements(), partName, null);

		// remove part from Output Message:
		if (output != null && output.getMessage() != null) {
			output.getMessage().removePart(partName);

			// remove part from SOAPHeader element in bindingOutput
			// extensibility element:
			DefinitionUtil.removeSOAPHeader(bindingOutput
					.getExtensibilityElements(), output.getMessage().getQName(),
					partName);
		}
	}

	/**
	 * A null fault, or a fault without a message, is ignored.
	 */
	public void removeFaultMessagePart(Fault fault, String partName) {
		// remove part from fault Message:
		if (fault != null && fault.getMessage() != null) {
			fault.getMessage().removePart(partName);
		}
	}

	/**
	 * A null type yields a part with neither type nor element. Otherwise the namespace of the
	 * referenced name is declared on the definition so the reference can be written with a prefix.
	 */
	private Part createPart(String partName, XsdBit type) {
		Part newPart = definition.createPart();
		newPart.setName(partName);
		if (type != null) {
			if (XsdHelper.isType(type)) {
				newPart.setTypeName(type.getQName().getQName());
			} else {
				newPart.setElementName(type.getQName().getQName());
			}

			DefinitionUtil.addNamespace(this.definition, type.getQName().getQName());
		}

		return newPart;
	}

	/**
	 * The casts expect DefinitionUtil.createSOAPHeader to return the header class for the given
	 * version. For other versions the header is returned without message, part or use.
	 */
	private ExtensibilityElement createSOAPHeader(String partName,
			QName messageName, String soapVersion, String bindingStyle,
			String elementUse) {
		ExtensibilityElement soapHeader = DefinitionUtil.createSOAPHeader(
				this.definition, soapVersion, bindingStyle, elementUse);

		if (soapVersion.equals("1.1")) {
			((SOAPHeader) soapHeader).setMessage(messageName);
			((SOAPHeader) soapHeader).setPart(partName);
			((SOAPHeader) soapHeader).setUse(elementUse);
		} else if (soapVersion.equals("1.2")) {
			((SOAP12Header) soapHeader).setMessage(messageName);
			((SOAP12Header) soapHeader).setPart(partName);
			((SOAP12Header) soapHeader).setUse(elementUse);
		}

		return soapHeader;
	}

	protected Message addDefaultMsgForOperationInput(String operationName) {
		// The request suffix is empty, so an input message gets exactly the operation's name, e.g.
		// "getOrder". The matching output message is "getOrderResponse".
		String messageName = operationName + MSG_NAME_REQUEST_SUFFIX;

		QName messageQName = new QName(this.definition.getTargetNamespace(),
				messageName);
		return addMessage(messageQName);
	}

	protected Message addDefaultMsgForOperationOutput(String operationName) {
		String messageName = operationName + MSG_NAME_RESPONSE_SUFFIX;

		QName messageQName = new QName(this.definition.getTargetNamespace(),
				messageName);
		return addMessage(messageQName);
	}

	protected Message addDefaultMsgForOperationFault(String operationName,
			String faultName) {
		// Fault messages are named: operation name, "Fault", an underscore, then the fault name.
		// Operation "getOrder" with fault "notFound" gives "getOrderFault_notFound", in the
		// definition's target namespace.
		String messageName = operationName + MSG_NAME_FAULT_SUFFIX + "_"
				+ faultName;

		QName messageQName = new QName(this.definition.getTargetNamespace(),
				messageName);
		return addMessage(messageQName);
	}

	/**
	 * An existing message with the same QName is reused, not replaced, so two callers deriving the
	 * same name share one Message. In both cases the message ends up marked as defined.
	 */
	private Message addMessage(QName messageQName) {
		
		Message msg = definition.getMessage(messageQName);
		if (msg == null) {
			msg = definition.createMessage();
			msg.setQName(messageQName);
			this.definition.addMessage(msg);
		} else {
			Tracer.debug("addMessage: Message " + messageQName
					+ " already exists");
		}
		msg.setUndefined(false);
		return msg;
	}

	/**
	 * @param importedBindingExtensibilityElements
	 *            the extensibility elements of the BindingInput, BindingOutput,
	 *            BindingFault which is imported
	 */
	private void importSOAPHeaderPartsMessages(WSDLDefinition definitionToImportFrom, 
			List<ExtensibilityElement> importedBindingExtensibilityElements, List<Message> newMessages) {

		// Only header messages not yet present here are copied. The copy is moved into this
		// definition's target namespace, whereas the operation messages take the namespace of the
		// parent binding. The header is then pointed at the new name.
		if (importedBindingExtensibilityElements != null) {

			for (ExtensibilityElement extensibilityElement : importedBindingExtensibilityElements) {
				QName headerMessageName = null;
				if (extensibilityElement instanceof SOAPHeader) {
					headerMessageName = ((SOAPHeader) extensibilityElement)
							.getMessage();
				} else if (extensibilityElement instanceof SOAP12Header) {
					headerMessageName = ((SOAP12Header) extensibilityElement)
							.getMessage();
				}

				// The check uses the header's original QName. A message that exists here under
				// that name is not copied, and the header keeps pointing to it.
				if (headerMessageName != null
						&& this.definition.getMessage(headerMessageName) == null) {
					/*
					 * SOAP Header refers to another message that is not yet
					 * added, but exists in the definition to import from
					 */
					if (definitionToImportFrom.getDefinition().getMessage(headerMessageName) != null) {

						/*
						 * clone SOAP Header Message
						 */
						Message headerMessageClone = DeepCopy
								.copy(definitionToImportFrom.getDefinition().getMessage(
										headerMessageName));
						// set new namespace on cloned header message:
						headerMessageClone.setQName(new QName(this.definition
								.getTargetNamespace(), headerMessageClone
								.getQName().getLocalPart()));

						// add new header message to wsdlDefinition:
						this.definition.addMessage(headerMessageClone);
						newMessages.add(headerMessageClone);
						
						/*
						 * update soapHeader messageName
						 */
						if (extensibilityElement instanceof SOAPHeader) {
							((SOAPHeader) extensibilityElement)
									.setMessage(headerMessageClone.getQName());
						} else if (extensibilityElement instanceof SOAP12Header) {
							((SOAP12Header) extensibilityElement)
									.setMessage(headerMessageClone.getQName());
						}

					}
				}
			}
		}

	}

	public BindingOperation importBindingOperation(BindingOperation bindingOperationToImport, 
			WSDLDefinition definitionToImportFrom, Binding newParentBinding) {
		// Imported messages move into the namespace of the parent binding's QName and keep their
		// local names.
		String targetNamespaceURI = newParentBinding.getQName().getNamespaceURI();

		// If the binding already has an operation with the same name and input and output names,
		// the import returns null without changes.
		if (newParentBinding.getBindingOperation(bindingOperationToImport.getName(),
				DefinitionUtil.getInputName(bindingOperationToImport),
				DefinitionUtil.getOutputName(bindingOperationToImport)) != null) {
			return null;
		}

		/*
		 * The new BindingOperations must be copied!
		 */
		BindingOperation bindingOperationClone = DeepCopy
				.copy(bindingOperationToImport);

		/*
		 * add the clone to the list of binding operations:
		 */
		newParentBinding.addBindingOperation(bindingOperationClone);

		/*
		 * add the cloned operation to the portType of the new parent binding:
		 */
		newParentBinding.getPortType().addOperation(
				bindingOperationClone.getOperation());

		/*
		 * new namespace on imported input, output and fault messages!
		 */
		List<Message> newMessages = new ArrayList<Message>();
		if (bindingOperationClone.getOperation().getInput() != null) {
			if (bindingOperationClone.getOperation().getInput().getMessage() != null) {
				Message inputMessage = bindingOperationClone.getOperation()
						.getInput().getMessage();
				// The message reached through the cloned operation is renamed in place before it
				// is registered here.
				inputMessage.setQName(new QName(targetNamespaceURI,inputMessage.getQName().getLocalPart()));
				this.definition.addMessage(inputMessage);
				newMessages.add(inputMessage);
				
				if (bindingOperationClone.getBindingInput() != null) {
					/*
					 * also import the messages which contain the SOAPHeaders:
					 */
					this.importSOAPHeaderPartsMessages(definitionToImportFrom, bindingOperationClone
							.getBindingInput().getExtensibilityElements(), newMessages);
				}
			}
		}
		if (bindingOperationClone.getOperation().getOutput() != null) {
			if (bindingOperationClone.getOperation().getOutput().getMessage() != null) {
				Message outputMessage = bindingOperationClone.getOperation()
						.getOutput().getMessage();
				outputMessage.setQName(new QName(targetNamespaceURI,outputMessage.getQName().getLocalPart()));
				this.definition.addMessage(outputMessage);
				newMessages.add(outputMessage);
				
				if (bindingOperationClone.getBindingOutput() != null) {
					/*
					 * also import the messages which contain the SOAPHeaders:
					 */
					this.importSOAPHeaderPartsMessages(definitionToImportFrom, bindingOperationClone
							.getBindingOutput().getExtensibilityElements(), newMessages);
				}
			}
		}
		if (bindingOperationClone.getOperation().getFaults() != null) {
			Map<String, Fault> faults = bindingOperationClone.getOperation()
					.getFaults();
			for (Fault fault : faults.values()) {
				Message faultMessage = fault.getMessage();
				if (faultMessage == null) {
					continue;
				}
				faultMessage.setQName(new QName(targetNamespaceURI,faultMessage.getQName().getLocalPart()));
				this.definition.addMessage(faultMessage);
				newMessages.add(faultMessage);
			}
		}

		// import xsd elements and types which are needed:
		this.importTypesFromMessages(definitionToImportFrom, newMessages);

		return bindingOperationClone;
	}

	public BindingInput importBindingInput(BindingInput bindingInputToImport, Input inputToImport,
			WSDLDefinition definitionToImportFrom, BindingOperation newParentBindingOperation, Binding newParentBinding) {
		String targetNamespaceURI = newParentBinding.getQName().getNamespaceURI();

		// Returns null only when the target already has a BindingInput. An existing operation
		// Input is replaced by the clone.
		if (newParentBindingOperation.getBindingInput() != null) {
			return null;
		}

		/*
		 * The new BindingInput, Input, Message must be copied!
		 */
		BindingInput bindingInputClone = DeepCopy.copy(bindingInputToImport);
		Input inputClone = DeepCopy.copy(inputToImport);

		/*
		 * set new input and binding input and update style of the operation
		 */
		newParentBindingOperation.setBindingInput(bindingInputClone);
		newParentBindingOperation.getOperation().setInput(inputClone);
		newParentBindingOperation.getOperation().setStyle(
				(newParentBindingOperation.getOperation().getOutput() != null) ? OperationType.REQUEST_RESPONSE
						: OperationType.ONE_WAY);

		/*
		 * new namespace on imported message!
		 */
		List<Message> newMessages = new ArrayList<Message>();
		if (inputClone.getMessage() != null) {
			Message inputMessage = inputClone.getMessage();
			inputMessage.setQName(new QName(targetNamespaceURI,
					inputMessage.getQName().getLocalPart()));
			this.definition.addMessage(inputMessage);
			newMessages.add(inputMessage);

			/*
			 * also import the messages which contain the SOAPHeaders:
			 */
			this.importSOAPHeaderPartsMessages(definitionToImportFrom, bindingInputClone
					.getExtensibilityElements(), newMessages);
		}

		/*
		 * import xsd elements and types which are needed:
		 */
		this.importTypesFromMessages(definitionToImportFrom, newMessages);

		return bindingInputClone;
	}

	public BindingOutput importBindingOutput(BindingOutput bindingOutputToImport, Output outputToImport,
			WSDLDefinition definitionToImportFrom, BindingOperation newParentBindingOperation, Binding newParentBinding) {
		String targetNamespaceURI = newParentBinding.getQName().getNamespaceURI();

		// Returns null only when the target already has a BindingOutput. An existing operation
		// Output is replaced by the clone.
		if (newParentBindingOperation.getBindingOutput() != null) {
			return null;
		}

		/*
		 * The new BindingOutput, Output must be copied!
		 */
		BindingOutput bindingOutputClone = DeepCopy.copy(bindingOutputToImport);
		Output outputClone = DeepCopy.copy(outputToImport);

		/*
		 * set new output and binding output and update style of the operation
		 */
		newParentBindingOperation.setBindingOutput(bindingOutputClone);
		newParentBindingOperation.getOperation().setOutput(outputClone);
		newParentBindingOperation
				.getOperation()
				.setStyle(
						(newParentBindingOperation.getOperation().getInput() != null) ? OperationType.REQUEST_RESPONSE
								: OperationType.NOTIFICATION);

		/*
		 * new namespace on imported message!
		 */
		List<Message> newMessages = new ArrayList<Message>();
		if (outputClone.getMessage() != null) {
			Message outputMessage = outputClone.getMessage();
			outputMessage.setQName(new QName(targetNamespaceURI,
					outputMessage.getQName().getLocalPart()));
			this.definition.addMessage(outputMessage);
			newMessages.add(outputMessage);

			/*
			 * also import the messages which contain the SOAPHeaders:
			 */
			this.importSOAPHeaderPartsMessages(definitionToImportFrom, bindingOutputClone
					.getExtensibilityElements(), newMessages);
		}

		/*
		 * import xsd elements and types which are needed:
		 */
		this.importTypesFromMessages(definitionToImportFrom, newMessages);

		return bindingOutputClone;
	}

	public BindingFault importBindingFault(BindingFault bindingFaultToImport, Fault faultToImport,
			WSDLDefinition definitionToImportFrom, BindingOperation newParentBindingOperation, Binding newParentBinding) {
		String targetNamespaceURI = newParentBinding.getQName().getNamespaceURI();

		// An existing binding fault with the same name makes the import return null. Header
		// messages are not imported for faults.
		if (newParentBindingOperation.getBindingFaults() != null
				&& newParentBindingOperation.getBindingFault(faultToImport.getName()) != null) {
			return null;
		}

		/*
		 * The new BindingFault, Fault must be copied!
		 */
		BindingFault bindingFaultClone = DeepCopy.copy(bindingFaultToImport);
		Fault faultClone = DeepCopy.copy(faultToImport);

		/*
		 * set new fault and binding fault
		 */
		newParentBindingOperation.addBindingFault(bindingFaultClone);
		newParentBindingOperation.getOperation().addFault(faultClone);

		/*
		 * new namespace on imported message!
		 */
		List<Message> newMessages = new ArrayList<Message>();
		if (faultClone.getMessage() != null) {
			Message faultMessage = faultClone.getMessage();
			faultMessage.setQName(new QName(targetNamespaceURI,
					faultMessage.getQName().getLocalPart()));
			this.definition.addMessage(faultMessage);
			newMessages.add(faultMessage);
		}

		/*
		 * import xsd elements and types which are needed:
		 */
		this.importTypesFromMessages(definitionToImportFrom, newMessages);

		return bindingFaultClone;
	}

	public Part importBindingInputMessagePart(Part partToImport,
			WSDLDefinition definitionToImportFrom, BindingInput newParentBindingInput,
			BindingOperation newParentBindingOperation, Binding newParentBinding,
			boolean putInSOAPHeader) {

		// Returns null when the target operation has no input message or already has a part of
		// that name.
		if (newParentBindingOperation.getOperation() != null
				&& newParentBindingOperation.getOperation().getInput() != null
				&& newParentBindingOperation.getOperation().getInput().getMessage() != null) {
			if (newParentBindingOperation.getOperation().getInput().getMessage().getPart(partToImport.getName()) == null) {

				/*
				 * The new Part must be copied!
				 */
				Part partClone = DeepCopy.copy(partToImport);

				newParentBindingOperation.getOperation().getInput().getMessage().addPart(partClone);
				String soapVersion = DefinitionUtil.getSOAPVersion(newParentBinding);

				// The header uses the style and use read from the parent binding.
				if (putInSOAPHeader) {
					String bindingStyle = DefinitionUtil.getBindingStyle(newParentBinding);
					String elementUse = DefinitionUtil.getBindingElementUse(newParentBinding);

					ExtensibilityElement soapHeader = createSOAPHeader(
							partClone.getName(), newParentBindingOperation.getOperation()
									.getInput().getMessage().getQName(),
							soapVersion, bindingStyle, elementUse);
					newParentBindingInput.addExtensibilityElement(soapHeader);
				} else {
					/*
					 * if new part comes in body, make sure the new part is added to
					 * the SOAPBody
					 */
					ExtensibilityElement soapBody = null;
					if (soapVersion.equals("1.1")) {
						soapBody = DefinitionUtil.getExtensibilityElement(
								newParentBindingInput.getExtensibilityElements(), SOAPBody.class);
					} else if (soapVersion.equals("1.2")) {
						soapBody = DefinitionUtil.getExtensibilityElement(
								newParentBindingInput.getExtensibilityElements(), SOAP12Body.class);
					}
					DefinitionUtil.updateSOAPBodyParts(soapBody, null, partClone.getName());
				}

				List<Part> partsUsingTheTypes = new ArrayList<Part>();
				partsUsingTheTypes.add(partClone);

				this.importTypes(definitionToImportFrom, partsUsingTheTypes);
				return partClone;
			}
		}

		return null;
	}

	public Part importBindingOutputMessagePart(Part partToImport,
			WSDLDefinition definitionToImportFrom, BindingOutput newParentBindingOutput,
			BindingOperation newParentBindingOperation, Binding newParentBinding,
			boolean putInSOAPHeader) {

		if (newParentBindingOperation.getOperation() != null
				&& newParentBindingOperation.getOperation().getOutput() != null
				&& newParentBindingOperation.getOperation().getOutput().getMessage() != null) {
			if (newParentBindingOperation.getOperation().getOutput().getMessage().getPart(partToImport.getName()) == null) {

				/*
				 * The new Part must be copied!
				 */
				Part partClone = DeepCopy.copy(partToImport);

				newParentBindingOperation.getOperation().getOutput().getMessage().addPart(partClone);
				String soapVersion = DefinitionUtil.getSOAPVersion(newParentBinding);

				if (putInSOAPHeader) {
					String bindingStyle = DefinitionUtil.getBindingStyle(newParentBinding);
					String elementUse = DefinitionUtil.getBindingElementUse(newParentBinding);

					ExtensibilityElement soapHeader = createSOAPHeader(
							partClone.getName(), newParentBindingOperation.getOperation()
									.getOutput().getMessage().getQName(),
							soapVersion, bindingStyle, elementUse);
					newParentBindingOutput.addExtensibilityElement(soapHeader);
				} else {
					/*
					 * if new part comes in body, make sure the new part is added to
					 * the SOAPBody
					 */
					ExtensibilityElement soapBody = null;
					if (soapVersion.equals("1.1")) {
						soapBody = DefinitionUtil.getExtensibilityElement(
								newParentBindingOutput.getExtensibilityElements(), SOAPBody.class);
					} else if (soapVersion.equals("1.2")) {
						soapBody = DefinitionUtil.getExtensibilityElement(
								newParentBindingOutput.getExtensibilityElements(), SOAP12Body.class);
					}
					DefinitionUtil.updateSOAPBodyParts(soapBody, null, partClone.getName());
				}

				List<Part> partsUsingTheTypes = new ArrayList<Part>();
				partsUsingTheTypes.add(partClone);

				this.importTypes(definitionToImportFrom, partsUsingTheTypes);
				return partClone;
			}
		}

		return null;
	}

	public Part importBindingFaultMessagePart(Part partToImport,
			WSDLDefinition definitionToImportFrom, BindingFault newParentBindingFault,
			BindingOperation newParentBindingOperation) {

		// The target fault is looked up by the binding fault's name.
		if (newParentBindingOperation.getOperation() != null
				&& newParentBindingOperation.getOperation().getFault(
						newParentBindingFault.getName()) != null
				&& newParentBindingOperation.getOperation().getFault(
						newParentBindingFault.getName()).getMessage() != null) {
			if (newParentBindingOperation.getOperation().getFault(newParentBindingFault.getName())
					.getMessage().getPart(partToImport.getName()) == null) {

				/*
				 * The new Part must be copied!
				 */
				Part partClone = DeepCopy.copy(partToImport);

				newParentBindingOperation.getOperation().getFault(newParentBindingFault.getName())
						.getMessage().addPart(partClone);

				List<Part> partsUsingTheTypes = new ArrayList<Part>();
				partsUsingTheTypes.add(partClone);

				this.importTypes(definitionToImportFrom, partsUsingTheTypes);
				return partClone;
			}
		}

		return null;
	}

	private void importTypesFromMessages(WSDLDefinition fromDefinition,
			List<Message> messagesUsingTheTypes) {
		List<Part> partsUsingTheTypes = new ArrayList<Part>();

		for (Message message : messagesUsingTheTypes) {

			if (message.getParts() != null) {
				Map<String, Part> messageParts = message.getParts();
				for (Part part : messageParts.values()) {

					// A part with a type name is matched on that, otherwise on its element name.
					// Parts with neither are not passed on.
					QName type = (part.getTypeName() != null) ? part
							.getTypeName() : part.getElementName();

					if (type != null) {
						partsUsingTheTypes.add(part);
					}
				}
			}

		}

		this.importTypes(fromDefinition, partsUsingTheTypes);
	}

	private void importTypes(WSDLDefinition fromDefinition,
			List<Part> partsUsingTheTypes) {

		boolean partNSChanged = false;
		// Rewriting happens only when the source has a target namespace that differs from ours;
		// parts pointing to other namespaces stay as they are. Element names are checked first, so
		// a part with both only has its element rewritten.
		if (StringUtil.isSet(fromDefinition.getTargetNamespace())
				&& !fromDefinition.getTargetNamespace().equals(getTargetNamespace())) {
			for (Part part : partsUsingTheTypes) {
				if (part.getElementName() != null) {
					if (part.getElementName().getNamespaceURI()
							.equals(fromDefinition.getTargetNamespace())) {
						// Only the namespace changes; the local name stays.
						part.setElementName(new QName(getTargetNamespace(),
								part.getElementName().getLocalPart()));
						partNSChanged = true;
					}
				} else if (part.getTypeName() != null) {
					if (part.getTypeName().getNamespaceURI()
							.equals(fromDefinition.getTargetNamespace())) {
						part.setTypeName(new QName(getTargetNamespace(),
								part.getTypeName().getLocalPart()));
						partNSChanged = true;
					}
				}
			}
		}

		List<SchemaImpl> allSchemas;

		// The schemas are then taken from DeepCopy.copy(fromDefinition) and moved to our
		// namespace, so lookups by the rewritten part names find them.
		if (partNSChanged) {
			WSDLDefinition fromDefinitionCopy = DeepCopy.copy(fromDefinition);

			allSchemas = fromDefinitionCopy.getAllSchemas();
			// update the namespace for all elements and types:
			for (SchemaImpl schemaImpl : allSchemas) {
				this
						.handleChangedTargetNamespaceInSchemaElement(schemaImpl
								.getSchema().getSchemaXmlDefinition()
								.getRootElement(), fromDefinition
								.getTargetNamespace(), this.getTargetNamespace());
			}
		} else {
			allSchemas = fromDefinition.getAllSchemas();
		}

		// URIs of every source schema. importTypes below merges these schemas instead of
		// referencing them through xs:import, even when they are remote.
		Set<URI> notImportableSchemaURIs = new HashSet<URI>();
		for (SchemaImpl schemaImpl : allSchemas) {
			notImportableSchemaURIs.add(schemaImpl.getSchema().getURI());
		}

		this.importTypes(getXsdElements(allSchemas), getXsdTypes(allSchemas),
				partsUsingTheTypes, notImportableSchemaURIs);
	}

	public void importTypes(Map<QName, XsdElement> xsdElementsToImportFrom,
			Map<QName, XsdType> xsdTypesToImportFrom, List<Part> partsUsingTheTypes) {
		// Passing null lets every remote, non-file schema be referenced through xs:import instead
		// of merged.
		importTypes(xsdElementsToImportFrom, xsdTypesToImportFrom, partsUsingTheTypes,
				null);
	}

	private void importTypes(Map<QName, XsdElement> xsdElementsToImportFrom,
			Map<QName, XsdType> xsdTypesToImportFrom, List<Part> partsUsingTheTypes,
			Set<URI> notImportableSchemaURIs) {

		Tracer.debug("importTypes: parts: " + partsUsingTheTypes);

		Map<QName, XsdElement> existingXsdElements = this.getXsdElements();
		Map<QName, XsdType> existingXsdTypes = this.getXsdTypes();

		Set<QName> xsdElementNamesToAdd = new HashSet<QName>();
		Set<QName> xsdTypeNamesToAdd = new HashSet<QName>();

		Set<XsdDocument> xsdDocumentsToAdd = new HashSet<XsdDocument>();
		Set<XsdTopLevel> topLevelBitsToAdd = new HashSet<XsdTopLevel>();

		// find the new elements and types necessary according to the given
		// parts:
		for (Part part : partsUsingTheTypes) {
			if (part.getElementName() != null) {
				// Names already defined here are skipped, compared by namespace and local part.
				// The existing definition is kept, not merged.
				if (!existingXsdElements.containsKey(part.getElementName())) {
					xsdElementNamesToAdd.add(part.getElementName());
				} else {
					Tracer.debug("will not import element "
							+ part.getElementName()
							+ "; it already exists in WSDLDefinition");
				}
			} else if (part.getTypeName() != null) {
				if (!existingXsdTypes.containsKey(part.getTypeName())) {
					xsdTypeNamesToAdd.add(part.getTypeName());
				} else {
					Tracer.debug("will not import type " + part.getTypeName()
							+ "; it already exists in WSDLDefinition");
				}
			}
		}
		if (!xsdElementNamesToAdd.isEmpty() || !xsdTypeNamesToAdd.isEmpty()) {
			Tracer.debug("xsdElementsToAdd: " + xsdElementNamesToAdd);
			Tracer.debug("xsdTypesToAdd: " + xsdTypeNamesToAdd);

			// get the new elements and types to be added:
			for (QName elementNameToAdd : xsdElementNamesToAdd) {
				QName elementNameToAddWithPrefix = elementNameToAdd;

				if (xsdElementsToImportFrom.containsKey(elementNameToAdd)) {
					XsdElement xsdElement = xsdElementsToImportFrom
							.get(elementNameToAdd);
					// convertQName may give the name another prefix. That name is used only to
					// declare the namespace below.
					elementNameToAddWithPrefix = XsdHelper.convertQName(xsdElement
							.getQName());

					if (xsdElement.getSchema() != null) {
						xsdDocumentsToAdd.add(xsdElement.getSchema());
						if (xsdElement instanceof XsdElementTopLevel) {
							topLevelBitsToAdd
									.add(((XsdElementTopLevel) xsdElement));
						} else {
							Tracer.warn("not a top-level element: "
									+ xsdElement);
						}
					} else {
						Tracer.warn("schema not found for element "
								+ xsdElement);
					}
				} else {
					Tracer.warn("element "
							+ elementNameToAdd
							+ " not found in source WSDLDefinition");
				}

				// The namespace is declared even when the element was not found in the source.
				DefinitionUtil.addNamespace(this.getDefinition(), elementNameToAddWithPrefix);
			}
			for (QName typeNameToAdd : xsdTypeNamesToAdd) {
				QName typeNameToAddWithPrefix = typeNameToAdd;

				if (xsdTypesToImportFrom.containsKey(typeNameToAdd)) {
					XsdType xsdType = xsdTypesToImportFrom.get(typeNameToAdd);

					// if needed, the prefix may have been be changed during the
					// adding process:
					typeNameToAddWithPrefix = XsdHelper.convertQName(xsdType.getQName());

					// category 3: built-in types have no schema to import
					if (xsdType.getCategory() != XsdBit.BUILDIN_TYPE) {

						if (xsdType.getSchema() != null) {
							xsdDocumentsToAdd.add(xsdType.getSchema());

							if (xsdType instanceof XsdTypeTopLevel) {
								topLevelBitsToAdd
										.add(((XsdTypeTopLevel) xsdType));
							} else {
								Tracer.warn("not a top-level type: " + xsdType);
							}
						} else {
							Tracer.warn("schema not found for type " + xsdType);
						}

					}
				}

				DefinitionUtil.addNamespace(this.getDefinition(), typeNameToAddWithPrefix);
			}
		}

		Set<XsdDocument> schemasInImports;

		// Merge the found elements and types in the new schema document:
		if (!xsdDocumentsToAdd.isEmpty()) {

			schemasInImports = new HashSet<XsdDocument>();

			for (Map.Entry<Element, XsdDocument> importEntry : XsdHelper
					.getAllImportedAndIncludedSchemas(xsdDocumentsToAdd).entrySet()) {
				// Imports or includes without schemaLocation are always pulled in for merging.
				// Ones with a location are added only when their URI is known and its scheme is
				// not "file".
				if (StringUtil.isNotSet(importEntry.getKey().attributeValue("schemaLocation"))) {
					// missing schemaLocation: use different strategy to import schemas (merge XSD elements/types)
					schemasInImports.add(importEntry.getValue());
				} else {
					// schemaLocation present: only add the imported schemas
					// that are not file based
					if (importEntry.getValue().getURI() != null && !"file".equals(importEntry.getValue().getURI().getScheme())) {
						schemasInImports.add(importEntry.getValue());
					}
				}
			}

			// add all imported schemas needed
			xsdDocumentsToAdd.addAll(schemasInImports);

			// Read once before the loop, so schemas created inside the loop are not seen by later
			// iterations. Two documents with the same namespace then get separate SchemaImpls.
			Map<String, SchemaImpl> existingSchemasMap = this.getAllSchemasMap();
			List<SchemaImpl> createdSchemas = new ArrayList<SchemaImpl>();

			for (XsdDocument xsdDocumentToAdd : xsdDocumentsToAdd) {
				Tracer.debug("need to import xsdDocument with targetNamespaceURI "
						+ xsdDocumentToAdd.getTargetNamespaceURI());
				String targetNamespaceURI = xsdDocumentToAdd.getTargetNamespaceURI();

				XsdDocument xsdDocForNewSchemaImpl = null;
				SchemaImpl existingTNSSchema = existingSchemasMap.get(targetNamespaceURI);

				// A remote absolute URI that is not one of the source definition's own schemas is
				// referenced with an xs:import instead of being copied. For example, a schema
				// loaded from an http URL by some import becomes an import element with that URL
				// as location.
				if (xsdDocumentToAdd.getURI() != null && xsdDocumentToAdd.getURI().isAbsolute()
						&& !UrlUtil.isFileURI(xsdDocumentToAdd.getURI())
						&& (notImportableSchemaURIs == null || !notImportableSchemaURIs.contains(xsdDocumentToAdd.getURI()))) {
					// the available XsdDocument is not file based, but remotely
					// accessible
					// CREATE a new xsdImport and attach it to the existing TargetNamespace or create new using it

					try {
						XsdDocument importXsd = XsdHelper.createDocument(xsdDocumentToAdd.getURI(), this.getXsdLocator());

						if (existingTNSSchema != null) {
							existingTNSSchema.getSchema().addImport(importXsd, importXsd.getTargetNamespaceURI(), xsdDocumentToAdd.getURI().toString());
						} else {
							// create new New XsdDocument
							xsdDocForNewSchemaImpl = XsdHelper.createDocument();
							xsdDocForNewSchemaImpl.addImport(importXsd, importXsd.getTargetNamespaceURI(), xsdDocumentToAdd.getURI().toString());
						}

					} catch (XsdException e) {
						Tracer.debug("importTypes: error creating import schema", e);
						// On failure nothing is added for this document, and the error is logged
						// at debug level only.
						xsdDocForNewSchemaImpl = null;
					}
				} else if (existingTNSSchema != null) {
					// If another document being added imports this namespace, the whole document
					// is merged. Otherwise only the top-level bits collected above are merged.
					if (isXsdDocumentImportedFromOtherDocument(xsdDocumentToAdd, xsdDocumentsToAdd)) {
						/*
						 * We can assume that every needed top-level Bit is
						 * imported here
						 */
						XsdHelper.mergeSchemas(existingTNSSchema.getSchema(), xsdDocumentToAdd);
					} else {
						/*
						 * The existing top-level Bits (even with correct name
						 * and prefix) are available in xsdDocumentToAdd (this
						 * has adjusted the name and prefix according to the
						 * namespace-mapping) => only merge according to the
						 * topLevelBitsToAdd.
						 */
						XsdHelper.mergeSchemas(existingTNSSchema.getSchema(), xsdDocumentToAdd, topLevelBitsToAdd);
					}
				} else {
					// use the Origin xsDoc as new doc (all the needed elements
					// and types are already there
					xsdDocForNewSchemaImpl = XsdHelper.createDocument(xsdDocumentToAdd.getSchemaXmlDefinition());
					// assign the right locator
					xsdDocForNewSchemaImpl.setXsdLocator(this.getXsdLocator());
				}

				if (xsdDocForNewSchemaImpl != null) {
					/*
					 * ExtensibilityElement.insertionIndex should be the size of
					 * the List of all extensibility elements.
					 */
					int schemaIndexInWSDL = this.definition.getTypes() != null ? this.definition.getTypes().getExtensibilityElements().size() : 0;

					SchemaImpl newSchemaImpl = new SchemaImpl(xsdDocForNewSchemaImpl, this.definition, schemaIndexInWSDL);
					this.addSchema(newSchemaImpl);
					createdSchemas.add(newSchemaImpl);
				}
			}

			/*
			 * Update all references between schemas and wsdl Definition
			 */
			for (SchemaImpl createdSchemaImpl : createdSchemas) {
				// Runs only after all schemas exist, so each new schema can reference the others
				// created in the same call.
				createdSchemaImpl.addWSDLSchemaCrossReferences(createdSchemas, true);
			}
		}

		// The full WSDL is serialized only when debug tracing is on.
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("##############\n" + this.getWSDLDocument().asXML());
		}

	}

	private static boolean isXsdDocumentImportedFromOtherDocument(XsdDocument xsdDocument, Collection<XsdDocument> allXsdDocs) {
		for (XsdDocument xsdDocInLoop : allXsdDocs) {
			// Identity comparison, so a document never counts as importing itself.
			if (xsdDocInLoop != xsdDocument) {
				if (XsdHelper.containsImportWithNamespace(xsdDocInLoop, xsdDocument.getTargetNamespaceURI())) {
					return true;
				}
			}
		}
		return false;
	}

	public void addSchema(SchemaImpl schema) {
		Types types = this.definition.getTypes();
		if (types == null) {
			types = this.definition.createTypes();
			this.definition.setTypes(types);
		}
		types.addExtensibilityElement(schema);

		String schemaTNSURI = schema.getSchema().getTargetNamespaceURI();
		// A schema with an empty target namespace is added without declaring a prefix on the
		// definition.
		if (!schemaTNSURI.isEmpty()) {
			DefinitionUtil.addNamespace(this.definition, schemaTNSURI, schema
					.getSchema().getTargetNamespacePrefix());
		} else {
			Tracer
					.debug("addSchema(): targetNamespace of schema is empty");
		}
	}

	public void removeSchema(SchemaImpl schema) {
		Types types = this.definition.getTypes();
		if (types == null) {
			return;
		}
		types.removeExtensibilityElement(schema);

		// update indexes (documentUri) of all SchemaImpls

		int i = 0;
		// Remaining local schemas are renumbered by position so their document URIs stay
		// consecutive. Removing the second of three turns the third's index 2 into 1. New schemas
		// take the current count as their index.
		for (SchemaImpl schemaInList : this.getSchemas()) {
			schemaInList.setXsdDocumentURI(i);
			i++;
		}
	}

	public void setDocument(Document wsdlDocument) throws WSDLException {
		// The document is serialized and parsed again, so the Definition is built fresh from its
		// XML.
		InputSource source = new InputSource(XmlUtil
				.documentToInputStream(wsdlDocument));

		// The encoding from the document's XML declaration is passed on when known.
		String encoding = wsdlDocument.getXMLEncoding();
		if (encoding != null) {
			source.setEncoding(encoding);
		}

		setDocument(source);
	}

	public void setDocument(InputSource source) throws WSDLException {
		setDefinition(readWSDL(source));
	}

	public void setDocument(URI uri) throws WSDLException {
		setDefinition(readWSDL(uri));
	}

	/**
	 * Reads and parses the given wsdl document and returns the Definition
	 */
	private Definition readWSDL(WSDLLocator wsdlLocator, XsdLocator externalXsdLocator) throws WSDLException {
		WSDLReaderImpl reader = createAndInitWsdlReader(externalXsdLocator);		
		try {
			return reader.readWSDL(wsdlLocator);
		} catch (XsdException e) {
			// Only the message of the XsdException is kept; the original exception is not attached
			// as cause.
			throw new WSDLException(WSDLException.PARSER_ERROR, "Error loading schema(s): "+e.getMessage());
		}
	}
	
	/**
	 * Reads and parses the given wsdl document and returns the Definition
	 */
	protected Definition readWSDL(WSDLLocator wsdlLocator) throws WSDLException {
		WSDLReaderImpl reader = createAndInitWsdlReader();
		try {			
			return reader.readWSDL(wsdlLocator);
		} catch (XsdException e) {
			throw new WSDLException(WSDLException.PARSER_ERROR, "Error loading schema(s): "+e.getMessage());
		}
	}

	/**
	 * Reads and parses the given wsdl document and returns the Definition
	 */
	protected Definition readWSDL(InputSource source) throws WSDLException {
		WSDLReaderImpl reader = createAndInitWsdlReader();
		// The new document is read relative to the current definition's base URI, so relative
		// imports keep resolving after setDocument. While a constructor is still running, the
		// definition is null and no base URI is used.
		String documentBaseURI = this.definition != null ? this.definition.getDocumentBaseURI() : null;
		try {
			return reader.readWSDL(documentBaseURI, source, this.getWSDLLocator());
		} catch (XsdException e) {
			throw new WSDLException(WSDLException.PARSER_ERROR, "Error loading schema(s): "+e.getMessage());
		}
	}

	/**
	 * Reads and parses the given wsdl document and returns the Definition
	 */
	protected Definition readWSDL(URI uri) throws WSDLException {
		WSDLReaderImpl reader = createAndInitWsdlReader();
		try {
			return reader.readWSDL(null, uri.toString(), this.getWSDLLocator());
		} catch (XsdException e) {
			throw new WSDLException(WSDLException.PARSER_ERROR, "Error loading schema(s): "+e.getMessage());
		}
	}

	/**
	 * creates a reader using the external XsdLocator of this definition
	 */
	private WSDLReaderImpl createAndInitWsdlReader() {
		// getXsdLocator may cache a locator built for the definition current at this moment.
		// setDefinition clears it once a new definition is installed.
		return createAndInitWsdlReader(this.getXsdLocator().getExternalXsdLocator());
	}
	
	/**
	 * creates a non-verbose reader using the given external XsdLocator
	 */
	private WSDLReaderImpl createAndInitWsdlReader(XsdLocator externalXsdLocator) {
		WSDLReaderImpl reader = (WSDLReaderImpl) WSDLFactoryImpl.getInstance()
				.newWSDLReader();
		// With javax.wsdl.verbose off, the reader prints no progress messages.
		reader.setFeature("javax.wsdl.verbose", false);

		reader.setExternalXsdLocator(externalXsdLocator);
		return reader;
	}

	/**
	 * Returns null when writing fails; the error is only logged.
	 */
	public Document getWSDLDocument() {

		Document wsdlDoc = null;

		WSDLWriterImpl writer = (WSDLWriterImpl) WSDLFactoryImpl.getInstance()
				.newWSDLWriter();

		try {
			wsdlDoc = writer.getWSDL(this.definition);
		} catch (Exception e) {
			Tracer.error("wsdl generator error", e);
		}

		return wsdlDoc;
	}

	/**
	 * Returns an empty string, not null, when writing fails.
	 */
	public String asXML() {

		StringWriter stringWriter = new StringWriter();
		WSDLWriterImpl writer = (WSDLWriterImpl) WSDLFactoryImpl.getInstance().newWSDLWriter();
		try {
			writer.writeWSDL(definition, stringWriter);
		} catch (Exception e) {
			Tracer.error("wsdl generator error", e);
			return "";
		}
		return stringWriter.toString();
	}
	
	public WSDLDefinitionQOSHelper getQOSHelper() {
		// qosHelper is transient, so after deserialization it is null and is rebuilt here on first
		// use.
		if (this.qosHelper == null) {
			this.qosHelper = new WSDLDefinitionQOSHelper(this);
		}
		return this.qosHelper;
	}

	@Override
	public String toString() {
		return "[WSDLDefinition #" + this.hashCode() + "; Definition #"
				+ definition.hashCode() + "; targetNamespace: "
				+ definition.getTargetNamespace() + "; documentBaseURI: "
				+ definition.getDocumentBaseURI() + "]";
	}

}
