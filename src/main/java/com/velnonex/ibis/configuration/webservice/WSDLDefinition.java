package com.velnonex.ibis.configuration.webservice;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.SchemaImpl;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.WSDLXsdLocator;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.webservice.qos.WSDLDefinitionQOSHelper;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.WSDLException;
import javax.wsdl.xml.WSDLLocator;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.xml.sax.InputSource;

/**
 * Editable view of a javax.wsdl Definition together with its XML schemas, binding operations and
 * backing XML document. Implementations are Serializable and notify registered listeners when the
 * definition is reinitialized.
 */
public interface WSDLDefinition extends Serializable {

    public static final String NS_URI_XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String NS_URI_WSDL = "http://schemas.xmlsoap.org/wsdl/";
    /**
     * These two are the SOAP encoding namespaces used with encoded messages, not the SOAP envelope
     * namespaces.
     */
    public static final String NS_URI_SOAP_V11 = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String NS_URI_SOAP_V12 = "http://www.w3.org/2003/05/soap-encoding";
    /**
     * Namespaces of the WSDL SOAP binding extensions for SOAP 1.1 and SOAP 1.2.
     */
    public static final String NS_URI_WSDLSOAP_V11 = "http://schemas.xmlsoap.org/wsdl/soap/";
    public static final String NS_URI_WSDLSOAP_V12 = "http://schemas.xmlsoap.org/wsdl/soap12/";

    /**
     * Values of the use attribute of soap:body and of the style attribute of soap:binding.
     */
    public static final String SOAP_USE_LITERAL = "literal";
    public static final String SOAP_USE_ENCODED = "encoded";
    public static final String SOAP_STYLE_RPC = "rpc";
    public static final String SOAP_STYLE_DOCUMENT = "document";

    /**
     * Version strings as stored in the SOAPVersion property, where "1.1" is the default.
     */
    public static final String SOAP_VERSION_11 = "1.1";

    public static final String SOAP_VERSION_12 = "1.2";

    public static final String DEFAULT_PREFIX_TARGETNS_URI = "wsc";

    /**
     * Combined style/use strings, for example "rpc/encoded" or "document/literal".
     */
    public static final String BINDINGSTYLE_RPC_ENCODED = SOAP_STYLE_RPC + "/" + SOAP_USE_ENCODED;
    public static final String BINDINGSTYLE_DOC_ENCODED = SOAP_STYLE_DOCUMENT + "/" + SOAP_USE_ENCODED;
    public static final String BINDINGSTYLE_RPC_LITERAL = SOAP_STYLE_RPC + "/" + SOAP_USE_LITERAL;
    public static final String BINDINGSTYLE_DOC_LITERAL = SOAP_STYLE_DOCUMENT + "/" + SOAP_USE_LITERAL;

    public abstract void addWSDLDefinitionListener(WSDLDefinitionListener listener);

    public abstract void removeWSDLDefinitionListener(WSDLDefinitionListener listener);

    /**
     * Notifies registered listeners. EndpointPropertiesWSDLDefinition also resyncs its service
     * address after reinitialization.
     */
    public abstract void fireDefinitionReinitialized();

    /**
     * @return the underlying WSDL definition.
     */
    public abstract Definition getDefinition();

    public abstract void setDefinition(Definition definition);

    public abstract List<String> getSOAPBindingPortNames(QName serviceName);

    public abstract List<String> getPortNames(QName service);

    public abstract List<QName> getServiceNames();

    public String getServiceAddress(Port port);

    /**
     * @return the target namespace of the default WSDL/XSD
     */
    public abstract String getTargetNamespace();

    public abstract String getTargetNamespacePrefix();

    /**
     * @param namespaceURI the namespace of the requested schema
     * @return the schema for the given namespace
     * @throws XsdException
     */
    public abstract SchemaImpl getSchema(String namespaceURI) throws XsdException;

    /**
     * extracts all schemas from the wsdl and its external XML schemas
     * XML schemas are mapped to their namespaces
     * @return namespace to schema map, including schemas from the core WSDL definition
     * @throws XsdException
     */
    public abstract Map<String, SchemaImpl> getAllSchemasMap() throws XsdException;

    /**
     * @return all schemas found in the Definition
     */
    public abstract List<SchemaImpl> getSchemas();

    /**
     * @return all schemas found in the Definition, including Schemas referenced by import
     */
    public abstract List<SchemaImpl> getAllSchemas();

    /**
     * @return the schema with the targetNamespace of the WSDL <types> section.
     */
    public abstract SchemaImpl getDefaultSchema();

    /**
     * @return all known XsdTypes
     * @throws XsdException
     */
    public abstract Map<QName, XsdType> getXsdTypes() throws XsdException;

    public abstract XsdType getXsdType(QName name) throws XsdException;

    /**
     * @return all declared Xsd Elements, as
     * inside <xsd:schema> are inside <wsdl:types>
     * @throws XsdException
     */
    public abstract Map<QName, XsdElement> getXsdElements() throws XsdException;

    /**
     * returns the XsdElementType for a given QName (must be in the list of
     * getXsdElements()) with its contained elements / types.
     * @param name
     * @return the element type
     * @throws XsdException
     */
    public abstract XsdElement getXsdElementType(QName name) throws XsdException;

    /**
     * updates the default targetnamespace of the WSDL document to newTargetNamespace
     *
     * @param newTargetNamespace
     */
    public abstract void updateTargetNamespace(String newTargetNamespace);

    /**
     * replaces the prefix for the given namespaces
     * @param newPrefix
     * @param namespaceNameToNamespaceUri
     * @throws WSDLException
     */
    public abstract void updateNamespaces(String newPrefix, Map<String,String> namespaceNameToNamespaceUri) throws WSDLException;

    /**
     * newBindingStyle is expected to be SOAP_STYLE_RPC or SOAP_STYLE_DOCUMENT. The property-backed
     * implementation also stores it in BindingStyle.
     */
    public abstract void updateBindingStyle(Binding binding, String newBindingStyle);

    /**
     * newUse is expected to be SOAP_USE_LITERAL or SOAP_USE_ENCODED. The property-backed
     * implementation stores any value other than literal as encoded and requires it to be
     * non-null.
     */
    public abstract void updateBindingUse(Binding binding, String newUse);

    /**
     * uses the name as wsdl:binding name
     * @param name
     * @param portType
     * @return The new binding
     */
    public abstract Binding createBindingForPortType(QName name, PortType portType, String soapVersion, String bindingStyle, String elementUse);

    /**
     * Ensures correct settings in the given binding.
     *
     * This covers SOAP version, binding style and element use.
     */
    public void ensureCorrectBinding(Binding binding, String soapVersion, String bindingStyle, String elementUse);

    /**
     * adds an operation to the given binding
     * @param binding
     * @param operationName The name of the WSDL operation
     * @param generateInput
     * @param inputName
     * @param outputName
     * @param fault
     * @return the new binding operation
     * @throws VelnonexException
     */
    public abstract BindingOperation addOperation(Binding binding, String operationName, boolean generateInput, String inputName, String outputName, String fault) throws VelnonexException;

    public abstract Part addBindingInputMessagePart(Binding binding, BindingOperation operation, String bindingInputName,
            XsdBit bindingInputTypeOrElement, boolean header, String partName);

    /**
     * Adds a bindingInput to the specified bindingOperation in the given binding.
     *
     * Using bindingInputName as wsdl:input name (use null for unnamed).
     *
     * @return the newly created bindingInput.
     */
    public abstract BindingInput addBindingInput(Binding binding, BindingOperation bindingOperation, String bindingInputName);

    public abstract Part addBindingOutputMessagePart(Binding binding, BindingOperation operation, String bindingOutputName,
            XsdBit bindingOutputTypeOrElement, boolean header, String partName);

    /**
     * Adds a bindingOutput to the specified bindingOperation in the given binding.
     *
     * Using bindingOutputName as wsdl:output name (use null for unnamed).
     *
     * @return the newly created bindingOutput.
     */
    public abstract BindingOutput addBindingOutput(Binding binding, BindingOperation bindingOperation, String bindingOutputName);

    /**
     * Adds a part to the specified bindingFault for the given BindingOperation and Binding.
     *
     * Use null for unnamed bindingFaults.
     *
     * @param binding the binding this bindingOperation and bindingFault reside under.
     * @param bindingOperation the operation the specified bindingFault reside under.
     * @param bindingFaultName the name of the bindingFault.
     * @param partName
     * @param bindingFaultTypeOrElement
     * @param innerTypeOrElement
     * @return the newly created part.
     */
    public abstract Part addBindingFaultMessagePart(
            Binding binding,
            BindingOperation bindingOperation,
            String bindingFaultName,
            String partName,
            XsdBit bindingFaultTypeOrElement,
            String innerTypeOrElement);

    public abstract BindingFault addBindingFault(Binding binding, BindingOperation bindingOperation, String inputName2, String faultName);

    /**
     * Removes a Binding Operation.
     * @param binding
     * @param operationToRemove
     */
    public abstract void removeBindingOperation(Binding binding, BindingOperation operationToRemove);

    public abstract void removeBindingOperationInput(BindingOperation inputToRemove);

    public abstract void removeBindingOperationOutput(BindingOperation outputToRemove);

    public abstract void removeBindingOperationFault(BindingOperation opParent, String faultToRemove);

    public abstract void removeBindingInputMessagePart(BindingInput inputParent, Input op, String messageToRemove);

    public abstract void removeBindingOutputMessagePart(BindingOutput outputParent, Output out, String outputToRemove);

    public abstract void removeFaultMessagePart(Fault faultParent, String faultToRemove);

    /**
     * imports the given operation from the given definition into the given binding
     * @param operation
     * @param from
     * @param toBinding
     * @return the imported operation
     */
    public abstract BindingOperation importBindingOperation(BindingOperation operation, WSDLDefinition from, Binding toBinding);

    public abstract BindingInput importBindingInput(BindingInput source,Input toImport, WSDLDefinition from,
            BindingOperation parent, Binding toBinding);

    public abstract BindingOutput importBindingOutput(BindingOutput source, Output toImport, WSDLDefinition from,
            BindingOperation parent, Binding toBinding);

    public abstract BindingFault importBindingFault(BindingFault source, Fault toImport, WSDLDefinition from,
            BindingOperation parent, Binding toBinding);

    public abstract Part importBindingInputMessagePart(Part p, WSDLDefinition from, BindingInput parent, BindingOperation bop,
            Binding b, boolean header);

    public abstract Part importBindingOutputMessagePart(Part p, WSDLDefinition from, BindingOutput parent,BindingOperation bop,
            Binding b, boolean header);

    public abstract Part importBindingFaultMessagePart(Part p, WSDLDefinition from, BindingFault parent, BindingOperation bop);

    public abstract void importTypes(Map<QName, XsdElement> elementsToImport, Map<QName, XsdType> typesToImport, List<Part> messages);

    /**
     * Adds a new schema to the default wsdl:types section.
     * @param schema
     */
    public void addSchema(SchemaImpl schema) ;

    /**
     * Removes a schema from the default wsdl:types section.
     * @param schemaToRemove
     */
    public void removeSchema(SchemaImpl schemaToRemove) ;

    /**
     * Set the location to use when resolving imports or includes.
     *
     * @param wsdlLocator the WSDLLocator to use.
     */
    public void setWSDLLocator(WSDLLocator wsdlLocator);

    /**
     * @return the WSDLLocator in use.
     */
    public WSDLLocator getWSDLLocator();

    /**
     * @return the XsdLocator in use.
     */
    public WSDLXsdLocator getXsdLocator();

    /**
     * These overloads replace the whole definition. EndpointPropertiesWSDLDefinition routes the
     * InputSource and URI forms to its workflow WSDL when it has one.
     */
    public void setDocument(Document document) throws WSDLException;

    public void setDocument(InputSource source) throws WSDLException;

    public void setDocument(URI definitionUri) throws WSDLException;

    /**
     * Callers in this package check the result for null and for a missing root element before
     * serializing it.
     */
    public Document getWSDLDocument();

    public String asXML();

    public WSDLDefinitionQOSHelper getQOSHelper();

}
