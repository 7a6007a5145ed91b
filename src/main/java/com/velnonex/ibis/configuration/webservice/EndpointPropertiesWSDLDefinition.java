/*
 * Keeps a WSDL endpoint definition and a property handler in step with each other. Constructors
 * build or parse the definition from properties such as "TargetNamespace", "ServiceName",
 * "PortName" and "WsdlData", then write the resolved service name, port name, binding style,
 * element use and SOAP version back. The overridden setters write the property first and then
 * delegate, so the property and the definition change together. The "ListenerConnector" flag picks
 * the listener side, where the address comes from the server URL, or the caller side, where a
 * stored "ServerName" wins. Locators receive optional basic auth credentials and an SSL provider
 * built from the same properties.
 */
package com.velnonex.ibis.configuration.webservice;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.WSDLXsdLocator;
import com.velnonex.ibis.configuration.utils.wsdl.factory.WSDLFactoryImpl;
import com.velnonex.ibis.configuration.utils.wsdl.xml.DefaultWSDLLocator;
import com.velnonex.ibis.configuration.utils.wsdl.xml.WSDLReaderImpl;
import com.velnonex.ibis.plugins.webservice.WebServiceDeploymentUtil;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.ssl.PropertyBasedSSLSocketFactoryProvider;
import com.velnonex.ibis.utils.ssl.SSLSocketFactoryProvider;
import com.velnonex.ibis.utils.workflow.partnerlink.BindingMessagePartsMap;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;

import java.io.StringReader;
import java.net.URI;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.xml.WSDLLocator;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.xml.sax.InputSource;

public class EndpointPropertiesWSDLDefinition extends EndpointWSDLDefinition {

    private static final long serialVersionUID = 1L;

    private static final IBISTracer Tracer = IBISTracer.getTracer(EndpointPropertiesWSDLDefinition.class);

    /**
     * Source and sink of every endpoint setting; each constructor rejects null before anything
     * else reads it.
     */
    private final IBISPropertyHandler propertyHandler;

    /**
     * Non-null only via the first constructor; when set, document replacement goes through it and
     * serializeToProperty writes no "WsdlData".
     */
    private final WorkflowWSDL workflowWSDL;

    /**
     * Built from the same properties in every constructor and attached to the WSDL and XSD
     * locators each time they are fetched.
     */
    private final SSLSocketFactoryProvider sslSocketFactoryProvider;

    public EndpointPropertiesWSDLDefinition(IBISPropertyHandler propertyHandler, WorkflowWSDL workflowWSDL)
            throws WSDLException {
        super(workflowWSDL.getWSDLDefinition());
        if (propertyHandler == null) {
            throw new IllegalArgumentException("propertyHandler is null");
        }
        this.propertyHandler = propertyHandler;
        this.workflowWSDL = workflowWSDL;
        sslSocketFactoryProvider = new PropertyBasedSSLSocketFactoryProvider(propertyHandler);

        QName usedServiceQName = null;
        final String usedTargetNamespace = propertyHandler.getProperty("TargetNamespace");
        final String usedServiceName = propertyHandler.getProperty("ServiceName");
        // A QName is formed only when both parts are present, e.g. "urn:a" and "Orders" give
        // {urn:a}Orders; if either is missing, null is passed on and the superclass chooses.
        if(usedTargetNamespace != null && usedServiceName != null) {
            usedServiceQName = new QName(usedTargetNamespace, usedServiceName);
        }
        final String usedPortName = propertyHandler.getProperty("PortName");

        // Endpoint data must be resolved first, because updateServiceAddress may build the
        // listener address from serviceName.
        initEndpointData(usedServiceQName, usedPortName);
        updateServiceAddress();
    }

    /**
     * Same flow as above but with an explicit definition and names; with no workflowWSDL,
     * updateProperties will later serialize the document into "WsdlData".
     */
    public EndpointPropertiesWSDLDefinition(IBISPropertyHandler propertyHandler,
            WSDLDefinition wsdlDefinition,
            QName serviceName, String portName
            ) throws WSDLException {
        super(wsdlDefinition);
        if (propertyHandler == null) {
            throw new IllegalArgumentException("propertyHandler is null");
        }
        this.propertyHandler = propertyHandler;
        workflowWSDL = null;
        sslSocketFactoryProvider = new PropertyBasedSSLSocketFactoryProvider(propertyHandler);

        initEndpointData(serviceName, portName);
        updateServiceAddress();
    }

    /**
     * Builds the definition from properties alone: it parses "WsdlData" when present, otherwise
     * only a listener may continue, using an empty definition from the style defaults. The
     * inherited serviceName and portName fields are assigned directly here, before any definition
     * exists.
     */
    public EndpointPropertiesWSDLDefinition(final IBISPropertyHandler propertyHandler)
            throws WSDLException {
        if(propertyHandler == null) {
            throw new IllegalArgumentException("propertyHandler is null");
        }
        this.propertyHandler = propertyHandler;
        workflowWSDL = null;
        sslSocketFactoryProvider = new PropertyBasedSSLSocketFactoryProvider(propertyHandler);

        final String usedTargetNamespace = propertyHandler.getProperty("TargetNamespace");
        final String usedServiceName = propertyHandler.getProperty("ServiceName");
        if(usedTargetNamespace != null && usedServiceName != null) {
            serviceName = new QName(usedTargetNamespace, usedServiceName);
        }
        portName = propertyHandler.getProperty("PortName");

        // The "" default makes a missing property take the no-WSDL branch.
        final String wsdl = propertyHandler.getProperty("WsdlData", "");
        if(StringUtil.isSet(wsdl)) {
            try {
                // Read before parsing and written back afterwards on the caller side, so
                // updateServiceAddress applies this configured address rather than whatever the
                // property holds by then.
                String serviceAddress = propertyHandler.getProperty("ServerName");
                // The declared encoding from the XML text is passed with the character stream to
                // the reader.
                String encoding = XmlUtil.getEncodingFromXML(wsdl);
                InputSource source = new InputSource(new StringReader(wsdl));
                source.setEncoding(encoding);
                WSDLReaderImpl reader = (WSDLReaderImpl) WSDLFactoryImpl.getInstance().newWSDLReader();
                reader.setFeature("javax.wsdl.verbose", false);

                // The overridden getWSDLLocator is used so that imports fetched during parsing
                // carry the credentials and SSL provider.
                setDefinition(reader.readWSDL(null, source, getWSDLLocator()));// BASEURI may be "null"!
                if(!propertyHandler.getBoolProperty("ListenerConnector", false)){
                    if(StringUtil.isSet(serviceAddress)) {
                        propertyHandler.setProperty("ServerName", serviceAddress);
                    }
                }
                updateServiceAddress();
            }
            catch (Exception e) {
                // WSDLExceptions propagate unchanged; any other failure is logged at debug and
                // rethrown as an "OTHER_ERROR" WSDLException carrying only its message.
                if(e instanceof WSDLException){
                    throw (WSDLException)e;
                }
                Tracer.debug("wsdl parse error 2: ", e);
                throw new WSDLException("OTHER_ERROR", e.getMessage());
            }
        }
        else {
            // Without WSDL data only a listener can go on; the caller side fails with "WSDL
            // empty".
            if(!propertyHandler.getBoolProperty("ListenerConnector", false)){
                throw new WSDLException("OTHER_ERROR", "WSDL empty");
            }
            // Only a warning: the empty definition is still created, possibly with a null service
            // name or port name.
            if (serviceName == null || StringUtil.isNotSet(portName)) {
                Tracer.warn(
                        "EndpointProperties not properly initialized: " +
                                "no WSDL data and no ServiceName, PortName and/or TargetNamespace set");
            }

            Tracer.debug("creating new wsdl definition");
            String defaultSoapVersion = propertyHandler.getProperty("SOAPVersion", "1.1");
            // "LiteralStyle" defaults to true, so a missing property gives "literal".
            String defaultElementUse = propertyHandler.getBoolProperty("LiteralStyle", true) ? "literal" : "encoded";
            String defaultBindingStyle = propertyHandler.getProperty("BindingStyle", "document");

            // The override below also writes the resulting names and styles back into the
            // properties.
            initEmptyDefinition(serviceName, portName, defaultSoapVersion, defaultElementUse, defaultBindingStyle);
        }
    }

    /**
     * Lets the superclass build the skeleton, then mirrors its service, port and style settings
     * into the properties.
     */
    @Override
    protected void initEmptyDefinition(QName defaultServiceName, String defaultPortName, String defaultSoapVersion,
            String defaultElementUse, String defaultBindingStyle) {
        super.initEmptyDefinition(defaultServiceName, defaultPortName, defaultSoapVersion, defaultElementUse,
                defaultBindingStyle);

        updateServiceAndPortProperties();
    }

    /**
     * The superclass selects service and port first; a listener whose port it could not resolve
     * gets a freshly built service and port. Properties are refreshed on every path.
     */
    @Override
    protected void initEndpointData(QName defaultServiceName, String defaultPortName) throws WSDLException {
        super.initEndpointData(defaultServiceName, defaultPortName);

        // is this the listener side ("Listener" in workflow in designer)?
        if(propertyHandler.getBoolProperty("ListenerConnector", false) && StringUtil.isNotSet(portName)) {
            Tracer.debug("initEndpointData(): no service/port found, new service and port will be created");
            // The stale service under this name is dropped so the one added below does not clash
            // with it.
            if(serviceName != null){
                getDefinition().removeService(serviceName);
            }
            // try to reuse existing bindings
            Binding bindingToUse = null;

            Map<QName, Binding> bindings = getDefinition().getBindings();
            if(bindings != null && !bindings.isEmpty()) {
                for(Binding binding : bindings.values()){
                    // Keeps the last binding that either has a SOAP version or is not HTTP, so
                    // with several candidates the iteration order of the map decides; plain HTTP
                    // bindings are never chosen.
                    if (DefinitionUtil.getSOAPVersion(binding) != null || !DefinitionUtil.isHttpBinding(binding)) {
                        // HTTP bindings without SOAP version are skipped
                        bindingToUse = binding;
                    }
                }
            }

            if(bindingToUse != null){
                Tracer.debug("initEndpointData(): using existing binding " + bindingToUse.getQName().getLocalPart());
                // reuse existing binding
                serviceName = defaultServiceName;
                portName = defaultPortName;

                // determine from binding or use defaults
                soapVersion = DefinitionUtil.getSOAPVersion(bindingToUse);
                if(soapVersion == null){
                    soapVersion = propertyHandler.getProperty("SOAPVersion", "1.1");
                }

                bindingStyle = DefinitionUtil.getBindingStyle(bindingToUse);
                if(bindingStyle == null){
                    bindingStyle = propertyHandler.getProperty("BindingStyle", "document");
                }

                elementUse = DefinitionUtil.getBindingElementUse(bindingToUse);
                if(elementUse == null){
                    elementUse = propertyHandler.getBoolProperty("LiteralStyle", true) ? "literal" : "encoded";
                }

                // ensure that reused binding is valid
                ensureCorrectBinding(bindingToUse, soapVersion, bindingStyle, elementUse);

                // create port and service for this binding
                Port port = getDefinition().createPort();
                port.setName(portName);
                port.setBinding(bindingToUse);
                // The address is derived from serviceName, so serviceName must already hold the
                // new name assigned above.
                ExtensibilityElement soapAddress =
                        DefinitionUtil.createSOAPAddress(soapVersion, getDefaultListenerServiceAddress());
                port.addExtensibilityElement(soapAddress);

                // The new service holds only this one port and is added back to the definition
                // under serviceName.
                Service service = getDefinition().createService();
                service.setQName(serviceName);
                service.addPort(port);
                getDefinition().addService(service);
            }
            else{
                // No usable binding: service, port and binding are all built from the property
                // defaults.
                Tracer.debug("initEndpointData(): creating new service/port/binding...");
                String defaultSoapVersion = propertyHandler.getProperty("SOAPVersion", "1.1");
                String defaultElementUse = propertyHandler.getBoolProperty("LiteralStyle", true) ? "literal" : "encoded";
                String defaultBindingStyle = propertyHandler.getProperty("BindingStyle", "document");

                initEmptyDefinition(defaultServiceName, defaultPortName, defaultSoapVersion,
                        defaultElementUse, defaultBindingStyle);
            }
        }

        // Runs for listener and caller alike, so the properties always reflect the resolved names.
        updateServiceAndPortProperties();
    }

    /**
     * Joins the server URL, a path chosen by "useMetro" and the service local name: with server
     * URL U and service {ns}Orders this gives U/ibis/ws/Orders when true and
     * U/ibis/services/Orders otherwise; with no service the name is "unnamedService".
     */
    @Override
    public String getDefaultListenerServiceAddress() {
        String address;
        String serviceNameLocalPart = serviceName != null ? serviceName.getLocalPart() : "unnamedService";
        // default endpoint address for listener connector
        if(propertyHandler.getBoolProperty("useMetro", false)) {
            address = getServerUrl() + "/ibis/ws/" + serviceNameLocalPart;
        }
        else {
            address = getServerUrl() + "/ibis/services/" + serviceNameLocalPart;
        }
        return address;
    }

    @Override
    public String getDefaultElementUse() {
        // Only an explicit false gives "encoded"; true or a missing property gives "literal".
        return !propertyHandler.getBoolProperty("LiteralStyle", true) ? SOAP_USE_ENCODED : SOAP_USE_LITERAL;
    }

    @Override
    public void setDocument(final InputSource source) throws WSDLException {
        // A workflow-backed definition is replaced through workflowWSDL, and the reinitialization
        // hook is then called here directly.
        if(workflowWSDL == null) {
            super.setDocument(source);
        }
        else {
            workflowWSDL.setWSDLDocument(source);
            afterDefinitionReinitialized();
        }
    }

    @Override
    public void setDocument(final URI uri) throws WSDLException {
        // Same dispatch as the InputSource variant.
        if(workflowWSDL == null) {
            super.setDocument(uri);
        }
        else {
            workflowWSDL.setWSDLDocument(uri);
            afterDefinitionReinitialized();
        }
    }

    @Override
    protected void afterDefinitionReinitialized() {
        super.afterDefinitionReinitialized();

        // Caller side with service and port resolved: clearing "ServerName" makes
        // updateServiceAddress take the address from the new WSDL instead of keeping the old one.
        if(!propertyHandler.getBoolProperty("ListenerConnector", false)) {
            // reset the stored server address
            if ((serviceName != null) && StringUtil.isSet(portName)) {
                propertyHandler.setProperty("ServerName", "");
            }
        }
        updateServiceAddress();
    }

    @Override
    public void setServiceAddress(String address) {
        // The stored address is updated before the definition, so both carry the same value.
        propertyHandler.setProperty("ServerName", address);
        super.setServiceAddress(address);
    }

    @Override
    public void updateBindingStyle(Binding binding, String newBindingStyle) {
        propertyHandler.setProperty("BindingStyle", newBindingStyle);
        super.updateBindingStyle(binding, newBindingStyle);
    }

    @Override
    public void updateBindingUse(Binding binding, String newUse) {
        // Stored as a boolean that is true only for "literal".
        propertyHandler.setProperty("LiteralStyle", newUse.equals(SOAP_USE_LITERAL));
        super.updateBindingUse(binding, newUse);
    }

    @Override
    public void updatePortName(String newPortName) {
        propertyHandler.setProperty("PortName", newPortName);
        super.updatePortName(newPortName);
    }

    /**
     * {@inheritDoc}
     * <br>
     * If the property "UseOriginalWsdl" is set, the service address of the service is updated to
     * the new service name too.
     */
    @Override
    public void updateServiceName(String newLocalName) {
        // The old name is read before it is overwritten, since it drives the address rewrite
        // below.
        String oldServiceName = propertyHandler.getProperty("ServiceName");
        propertyHandler.setProperty("ServiceName", newLocalName);
        super.updateServiceName(newLocalName);

        // The "$" anchor replaces only a trailing path segment, e.g. "/ibis/services/TestService"
        // with new name "S2" becomes "/ibis/services/S2"; setServiceAddress also updates
        // "ServerName".
        if(propertyHandler.getBoolProperty("UseOriginalWsdl", false)) {
            String serviceAddress = getServiceAddress();
            // e.g. update "/ibis/services/TestService" to "/ibis/services/WSDLWorkflowPluginService2" on service name
            // change
            setServiceAddress(serviceAddress.replaceAll("/" + oldServiceName + "$", "/" + newLocalName));
        }
    }

    /**
     * Pushes the full endpoint state into properties: the address first, then names and styles,
     * the serialized WSDL, the addressing namespace and the binding message parts map built from
     * this definition.
     */
    public void updateProperties() {
        Tracer.debug("updateProperties()");
        updateServiceAddress();

        updateServiceAndPortProperties();
        serializeToProperty();

        // Set only when the namespace is declared; an older value is not cleared here when it is
        // absent.
        if(getDefinition() != null &&
                getDefinition().getNamespaces().containsValue("http://schemas.xmlsoap.org/ws/2004/08/addressing")) {
            // the WSDL declares the WS-Addressing namespace, so store it as the addressing namespace
            propertyHandler.setProperty("AddressingNamespaceURI", "http://schemas.xmlsoap.org/ws/2004/08/addressing");
        }

        BindingMessagePartsMap bindingMessagePartsMap = new BindingMessagePartsMap();
        bindingMessagePartsMap.initFromWSDL(this);
        propertyHandler.setProperty(bindingMessagePartsMap.getMapProperty());
    }

    private void updateServiceAndPortProperties() {
        // Style, use and SOAP version are written only when both service and port are resolved;
        // names and namespace are always written, as "" when null.
        if (getService() != null && getPort() != null) {
            propertyHandler.setProperty("BindingStyle", getBindingStyle());
            propertyHandler.setProperty("LiteralStyle", SOAP_USE_LITERAL.equals(getElementUse()));
            propertyHandler.setProperty("SOAPVersion", getWSDLSOAPVersion());
        }
        else {
            Tracer.debug("updateServiceAndPortProperties(): Service or Port null");
        }
        propertyHandler.setProperty("ServiceName", serviceName != null ? serviceName.getLocalPart() : "");
        propertyHandler.setProperty("PortName", portName != null ? portName: "");
        propertyHandler.setProperty("TargetNamespace", serviceName != null ? serviceName.getNamespaceURI() : "");
    }

    private void serializeToProperty() {
        // A document without a root element is logged as an error and leaves "WsdlData" unchanged.
        if(workflowWSDL == null) { // if no WorkflowWSDL is given, write Document into property
            Document wsdl = getWSDLDocument();
            if (wsdl != null && wsdl.getRootElement() != null) {
                Tracer.debug("serializeWSDL(): writing WsdlData property");
                propertyHandler.setProperty("WsdlData", XmlUtil.serialize(wsdl));
                // Also records the WSDL location URIs in the same property handler.
                WebServiceDeploymentUtil.putWSDLLocationURIsInPropertyHandler(wsdl, propertyHandler);
            }
            else {
                Tracer.error("serializeWSDL(): wsdl null");
            }
        }
    }

    private void updateServiceAddress() {
        // Listener: with "UseOriginalWsdl" the property mirrors the WSDL address, otherwise both
        // get the default listener address. Caller: a non-empty "ServerName" is pushed into the
        // definition, and an empty one is filled from the WSDL.
        if (propertyHandler.getBoolProperty("ListenerConnector", false)) {
            // for listener connector, replace server address by IBIS server address

            if (propertyHandler.getBoolProperty("UseOriginalWsdl", false)) {
                // use the address from the WSDL as it is
                propertyHandler.setProperty("ServerName", getServiceAddress());
            }
            else {
                // use the default listener address
                String defaultAddress = getDefaultListenerServiceAddress();
                setServiceAddress(defaultAddress);
                propertyHandler.setProperty("ServerName", defaultAddress);
            }
        }
        else {
            String address = propertyHandler.getProperty("ServerName", "");
            if(!address.isEmpty()) {
                setServiceAddress(address);
            }
            else {
                propertyHandler.setProperty("ServerName", getServiceAddress());
            }
        }
    }

    /**
     * Credentials and the SSL provider are applied again on every call, so later property changes
     * take effect.
     */
    @Override
    public WSDLXsdLocator getXsdLocator() {
        WSDLXsdLocator xsdLocator = super.getXsdLocator();
        setBasicAuthCredentialsIfNeeded(xsdLocator);
        xsdLocator.getExternalXsdLocator().setSslSocketFactoryProvider(sslSocketFactoryProvider );
        return xsdLocator;
    }

    /**
     * Credentials are set only when "Login" is non-empty; the password is passed as read.
     */
    private void setBasicAuthCredentialsIfNeeded(final WSDLXsdLocator xsdLocator) {
        final String login = propertyHandler.getProperty("Login");
        if (StringUtil.isNotSet(login)) {
            return;
        }
        xsdLocator.setBasicAuthCredentials(login, propertyHandler.getProperty("Password"));
    }

    /**
     * Only a DefaultWSDLLocator is configured; any other locator is returned untouched.
     */
    @Override
    public WSDLLocator getWSDLLocator() {
        if (super.getWSDLLocator() instanceof DefaultWSDLLocator) {
            final DefaultWSDLLocator defaultWSDLLocator = (DefaultWSDLLocator) super.getWSDLLocator();
            setBasicAuthCredentialsIfNeeded(defaultWSDLLocator);
            defaultWSDLLocator.setSslSocketFactoryProvider(sslSocketFactoryProvider );
        }
        return super.getWSDLLocator();
    }

    /**
     * Same rule as the XSD variant, applied to the WSDL locator.
     */
    private void setBasicAuthCredentialsIfNeeded(final DefaultWSDLLocator wsdlLocator) {
        final String login = propertyHandler.getProperty("Login");
        if (StringUtil.isNotSet(login)) {
            return;
        }
        wsdlLocator.setBasicAuthCredentials(login, propertyHandler.getProperty("Password"));

    }

}
