/*
 * Wraps another WSDLDefinition and pins it to one service and one port, whose binding supplies the
 * SOAP version, binding style and element use that this class caches in its fields. Constructors
 * build or accept the wrapped definition; initEndpointData then picks the requested service and
 * port, or falls back to the first SOAP-bound port, and initEndpointBindingProperties reads that
 * binding's settings. Port, Binding and PortType are looked up again from serviceName and portName
 * on every call, so those two fields must name entries present in the current Definition. Most
 * remaining methods forward to the wrapped definition, and replacing its Definition or document
 * re-runs endpoint selection through afterDefinitionReinitialized.
 */
package com.velnonex.ibis.configuration.webservice;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.SchemaImpl;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.WSDLXsdLocator;
import com.velnonex.ibis.configuration.utils.wsdl.factory.WSDLFactoryImpl;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.webservice.qos.WSDLDefinitionQOSHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.net.InetAddress;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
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
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.xml.WSDLLocator;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.xml.sax.InputSource;

public class EndpointWSDLDefinition implements WSDLDefinition
{

	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(EndpointWSDLDefinition.class);
	/**
	 * Cached style of the selected binding; null until initEndpointData or initEmptyDefinition has
	 * run, and passed on when addOperation builds new operations.
	 */
	protected String bindingStyle = null;
	protected String elementUse = null;
	/**
	 * Starts at "1.1" and is also the version handed to the fallback port search in
	 * initEndpointData, so a first selection looks for SOAP 1.1 ports; later searches use whatever
	 * version the previous binding set.
	 */
	protected String soapVersion = "1.1";
	/**
	 * Together with portName this is the key getService and getPort use on each call; it is
	 * reassigned by initEndpointData, initEmptyDefinition, updateServiceName and updateNamespaces.
	 */
	protected QName serviceName = null;
	protected String portName = null;
	/**
	 * Every delegating method forwards here, and getDefinition returns its Definition, so all
	 * lookups in this class read the wrapped object's state.
	 */
	protected final WSDLDefinition wrappedWSDLDefinition;

	/**
	 * empty constructor
	 */
	protected EndpointWSDLDefinition()
	{
		// No service or port is selected here, so serviceName and portName stay null and getPort
		// returns null until initEmptyDefinition or initEndpointData runs.
		wrappedWSDLDefinition = new WSDLDefinitionImpl();
	}

	/**
	 * Wraps an existing definition without selecting an endpoint; a null argument is rejected up
	 * front because every delegating method would otherwise dereference it.
	 */
	protected EndpointWSDLDefinition(WSDLDefinition wrappedWSDLDefinition) throws WSDLException
	{
		if (wrappedWSDLDefinition == null)
		{
			throw new WSDLException("OTHER_ERROR", "WSDLDefinition must not be null");
		}
		else
		{
			this.wrappedWSDLDefinition = wrappedWSDLDefinition;
		}
	}

	public EndpointWSDLDefinition(String wsdlFilePath, QName serviceName, String portName) throws WSDLException
	{
		this.wrappedWSDLDefinition = new WSDLDefinitionImpl(wsdlFilePath);
		// Fails with WSDLException when the loaded document has no usable service and port, so a
		// constructed instance always has both names set.
		initEndpointData(serviceName, portName);
	}

	public EndpointWSDLDefinition(URI uri, QName serviceName, String portName) throws WSDLException
	{
		this.wrappedWSDLDefinition = new WSDLDefinitionImpl(uri);
		initEndpointData(serviceName, portName);
	}

	public EndpointWSDLDefinition(Document doc, QName serviceName, String portName) throws WSDLException
	{
		this.wrappedWSDLDefinition = new WSDLDefinitionImpl(doc);
		initEndpointData(serviceName, portName);
	}

	/**
	 * The requested pair is used only when both names are given, the port name is non-empty, the
	 * service and port exist and the port's binding is not HTTP; otherwise the first SOAP-bound
	 * port is taken. On failure the fields keep their previous values, because they are only
	 * assigned in the success branch.
	 */
	protected void initEndpointData(QName defaultServiceName, String defaultPortName) throws WSDLException
	{
		Service service = null;
		Port port = null;
		if (defaultServiceName != null && (defaultPortName != null && !defaultPortName.isEmpty()))
		{
			service = getDefinition().getService(defaultServiceName);
			// a port with an HTTP binding is ignored, a default one is chosen instead
			if (service != null)
			{
				port = service.getPort(defaultPortName);
				if (port != null && DefinitionUtil.isHttpBinding(port.getBinding()))
				{
					// Example: asking for service S and port P, where P uses an HTTP binding, logs
					// this warning, clears both locals and lets the fallback below pick the first
					// SOAP port.
					Tracer.warn("Given Binding of Port " + defaultPortName + " is a HTTP Binding, Port will not be used");
					// Both locals are cleared so the fallback condition below is met.
					service = null;
					port = null;
				}
			}
		}
		// fall back to the first service port with a SOAP binding
		if (service == null || port == null)
		{
			// The search uses the current soapVersion field, which is "1.1" on a fresh instance.
			WSDLServicePort servicePort = DefinitionUtil.getFirstServicePortWithSOAPBinding(getDefinition(), soapVersion, false);
			if (servicePort != null)
			{
				service = servicePort.getService();
				port = servicePort.getPort();
			}
		}

		if (service != null && port != null)
		{
			// The names are stored before initEndpointBindingProperties runs, because it finds the
			// port again through getPort, which reads these fields.
			this.serviceName = service.getQName();
			this.portName = port.getName();
			initEndpointBindingProperties();
			Tracer.debug("initEndpointData(): \n" + "serviceName: " + this.serviceName + 
				"\nportName: " + this.portName + "\nelementUse: " + this.elementUse + 
				"\nbindingStyle: " + this.bindingStyle + "\nsoapVersion: " + this.soapVersion);
			return;
		}
		Tracer.warn("initEndpointData(): no service/port found");
		throw new WSDLException("OTHER_ERROR", "no service/port found");
	}

	/**
	 * Precondition: serviceName and portName already name an existing port. Afterwards
	 * soapVersion, bindingStyle and elementUse reflect that port's binding.
	 */
	protected void initEndpointBindingProperties() throws WSDLException
	{
		Port port = getPort();
		if (port == null)
		{
			Tracer.error("initEndpointBindingProperties(): port not found");
			throw new WSDLException("OTHER_ERROR", "port " + portName + " not found");
		}
		Binding binding = port.getBinding();
		// In javax.wsdl an undefined binding is one that is referenced but never declared, so it
		// has no operations or extensions to read.
		if (binding.isUndefined())
		{
			Tracer.error("initEndpointBindingProperties(): binding " + binding.getQName().getLocalPart() + " of port " + port.getName() + " not found");
			throw new WSDLException("OTHER_ERROR", "binding " + binding.getQName().getLocalPart() + " of port " + port.getName() + " not found");
		}
		soapVersion = DefinitionUtil.getSOAPVersion(binding);
		// A null version is treated as a binding that is not SOAP.
		if (soapVersion == null)
		{
			Tracer.warn("initEndpointBindingProperties(): selected binding is not a SOAP Binding");
			// A binding that is neither SOAP nor HTTP is turned into a SOAP 1.1 literal binding:
			// the namespaces are declared, ensureCorrectBinding rewrites the binding, and a SOAP
			// address carrying the default listener address is added to the port.
			if (!DefinitionUtil.isHttpBinding(binding))
			{
				Tracer.warn("initEndpointBindingProperties(): selected binding is also not a HTTP Binding, marking it as a SOAP-Binding...");
				soapVersion = "1.1";
				elementUse = "literal";
				bindingStyle = DefinitionUtil.guessBindingStyle(binding);

				DefinitionUtil.addNamespace(getDefinition(), DefinitionUtil.getSOAPEncodingNamespace(soapVersion), "soapenc");
				DefinitionUtil.addNamespace(getDefinition(), "http://schemas.xmlsoap.org/wsdl/soap/", "wsdlsoap");

				ensureCorrectBinding(binding, soapVersion, bindingStyle, elementUse);
				// create a new SOAPAddress with the default value for the address and add to this port
				ExtensibilityElement soapAddress = DefinitionUtil.createSOAPAddress(soapVersion, getDefaultListenerServiceAddress());
				port.addExtensibilityElement(soapAddress);
			}
			else
			{
				// Only logged; soapVersion stays null, and style and use are still read from the
				// binding below.
				Tracer.error("initEndpointBindingProperties(): selected binding is a HTTP Binding -> not supported");
			}
		}
		// The style is read again from the binding in every case, so for a converted binding it
		// reflects what ensureCorrectBinding wrote; a guess is made only when nothing standard is
		// declared.
		bindingStyle = DefinitionUtil.getBindingStyle(binding);
		if (bindingStyle == null)
		{
			Tracer.warn("initEndpointBindingProperties(): BindingStyle not defined in a standard way, guessing it...");
			bindingStyle = DefinitionUtil.guessBindingStyle(binding);
		}
		elementUse = DefinitionUtil.getBindingElementUse(binding);
		if (elementUse == null)
		{
			// A binding without a declared use falls back to "literal".
			elementUse = getDefaultElementUse();
		}
	}

	/**
	 * Fills in missing defaults and builds a skeleton service, port and binding in the wrapped
	 * definition. Example: with no service name and currentTimeMillis returning 1234, the service
	 * local part is "1234", the port becomes "1234Port", and the namespace comes from
	 * getDefaultTargetNamespace(""), which reads the clock again.
	 */
	protected void initEmptyDefinition(QName defaultServiceName, String defaultPortName, String defaultSoapVersion, String defaultElementUse, String defaultBindingStyle)
	{
		this.serviceName = defaultServiceName;
		this.portName = defaultPortName;
		if (this.serviceName == null)
		{
			this.serviceName = new QName(getDefaultTargetNamespace(""), String.valueOf(System.currentTimeMillis()));
		}
		// The port name is derived from the service local part whenever StringUtil.isNotSet
		// reports it as not set.
		if (StringUtil.isNotSet(this.portName))
		{
			this.portName = this.serviceName.getLocalPart() + "Port";
		}
		this.soapVersion = ((defaultSoapVersion != null) ? defaultSoapVersion : "1.1");
		this.elementUse = ((defaultElementUse != null) ? defaultElementUse : "literal");
		this.bindingStyle = ((defaultBindingStyle != null) ? defaultBindingStyle : "document");
		// The skeleton takes the resolved field values and not the raw arguments, so the defaults
		// chosen above appear in the definition.
		WSDLDefinitionUtil.initEmptyDefinition(this.wrappedWSDLDefinition, this.serviceName, this.portName, this.soapVersion, this.bindingStyle, getDefaultListenerServiceAddress());
	}

	/**
	 * Replaces the Definition with a fresh, empty one and rebuilds the skeleton from the cached
	 * fields; afterDefinitionReinitialized is not called, so the fields must already hold usable
	 * values.
	 */
	public void initNewDefinition()
	{
		wrappedWSDLDefinition.setDefinition(WSDLFactoryImpl.getInstance().newDefinition());
		WSDLDefinitionUtil.initEmptyDefinition(wrappedWSDLDefinition, this.serviceName, this.portName, this.soapVersion, this.bindingStyle, getDefaultListenerServiceAddress());
	}

	public void setServiceAndPortToBeUsed(QName defaultServiceName, String defaultPortName) throws WSDLException
	{
		// Endpoint selection runs again only when the requested pair differs from the stored one.
		// The null checks come first, so equals is never called on a null field; if selection fell
		// back to another port, the next call with the same arguments runs it again.
		if (serviceName == null || !this.serviceName.equals(defaultServiceName) || portName == null || !this.portName.equals(defaultPortName))
		{
			initEndpointData(defaultServiceName, defaultPortName);
		}
	}

	public String getElementUse()
	{
		return elementUse;
	}

	public String getDefaultElementUse()
	{
		// Used only when the binding declares no use.
		return "literal";
	}

	public String getBindingStyle()
	{
		return bindingStyle;
	}

	public String getDefaultBindingStyle()
	{
		// Differs from the "document" style that initEmptyDefinition applies when no style is
		// given.
		return "rpc";
	}

	public final String getServiceAddress()
	{
		// The port is resolved on each call, so the wrapped definition receives null while no
		// endpoint is selected.
		return wrappedWSDLDefinition.getServiceAddress(getPort());
	}

	/**
	 * Only the first SOAP 1.1 or SOAP 1.2 address element on the port is updated; a port with
	 * neither is left unchanged and nothing is logged.
	 */
	public void setServiceAddress(String address)
	{
		Port port = this.getPort();
		if (port != null)
		{
			List<ExtensibilityElement> extensibilityElements = port.getExtensibilityElements();
			for (ExtensibilityElement extensibilityElement : extensibilityElements)
			{
				if (extensibilityElement instanceof SOAPAddress)
				{
					((SOAPAddress) extensibilityElement).setLocationURI(address);
					break;
				}
				if (extensibilityElement instanceof SOAP12Address)
				{
					((SOAP12Address) extensibilityElement).setLocationURI(address);
					break;
				}
			}
		}
		else
		{
			Tracer.warn("Unable to set service address: port is null");
		}
	}

	public String getDefaultListenerServiceAddress()
	{
		// Used for the address written by initEmptyDefinition, initNewDefinition and the binding
		// conversion; the method is public and not final, so subclasses can supply a real listener
		// address.
		return "";
	}

	/**
	 * Example: with a server URL of "<server>", a clock value of 1234 and identifier "Calc", the
	 * result is "<server>/ibis/ws/1234/Calc". The timestamp makes the result differ between calls
	 * made at different milliseconds.
	 */
	public static String getDefaultTargetNamespace(String serviceIdentifier)
	{
		return (getServerUrl() + "/ibis/ws/" + System.currentTimeMillis() + "/" + serviceIdentifier);
	}

	/**
	 * The rename in the Definition must happen before the field changes, because both getPort and
	 * renamePort use the old name. If the current port cannot be found, nothing is renamed.
	 */
	public void updatePortName(String newPortName)
	{
		Port port = this.getPort();
		if (port != null)
		{
			Tracer.debug("updatePortName: " + newPortName);
			DefinitionUtil.renamePort(getDefinition(), this.serviceName, port.getName(), newPortName);
			this.portName = newPortName;
		}
	}

	public void updateServiceName(String newLocalName)
	{
		Service service = this.getService();
		if (service != null)
		{
			Tracer.debug("updateServiceName: " + newLocalName);
			// Only the local part changes; the namespace of the current service name is kept.
			QName serviceQName = new QName(this.serviceName.getNamespaceURI(), newLocalName);
			DefinitionUtil.renameService(getDefinition(), service.getQName(), serviceQName);
			this.serviceName = serviceQName;
		}
	}

	/**
	 * Duplicates are detected by binding operation names, not port type names. The method returns
	 * null when there is no binding or the binding has no port type, and new operations use the
	 * cached SOAP version, style and use.
	 */
	public BindingOperation addOperation(String operationName, boolean requestResponse) throws VelnonexException
	{
		if (getOperationNames().contains(operationName))
		{
			throw new VelnonexException("WSCErrorMethodExist");
		}
		else
		{
			Binding binding = getBinding();
			if (binding != null && binding.getPortType() != null)
			{
				return addOperation(binding, operationName, requestResponse, this.soapVersion, this.bindingStyle, this.elementUse);
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Removes the first port type operation with this name, deletes its input, output and fault
	 * messages from the Definition, then removes the first binding operation with the same name.
	 * The port type and binding steps run independently, so either can still succeed when the
	 * other finds nothing.
	 */
	public void removeOperation(String name)
	{
		PortType portType = getPortType();
		if (portType != null)
		{
			List<Operation> list = portType.getOperations();
			ListIterator<Operation> lit = list.listIterator();

			//remove operation in portType
			while (lit.hasNext())
			{
				Operation op = lit.next();
				if (op.getName().equals(name))
				{
					//Remove all available messages for this operation
					Input input = op.getInput();
					if (input != null)
					{
						Message inputMsg = input.getMessage();
						if (inputMsg != null)
						{
							getDefinition().removeMessage(inputMsg.getQName());
						}
					}

					Output output = op.getOutput();
					if (output != null)
					{
						Message outputMsg = output.getMessage();
						if (outputMsg != null)
						{
							getDefinition().removeMessage(outputMsg.getQName());
						}
					}

					Map<String, Fault> faults = op.getFaults();
					for (String fName : faults.keySet())
					{
						Fault fault = faults.get(fName);
						Message faultMsg = fault.getMessage();
						if (faultMsg != null)
						{
							getDefinition().removeMessage(faultMsg.getQName());
						}
					}

					// The operation is removed through the iterator that is walking the list, and
					// the loop stops at the first match.
					lit.remove();
					break;
				}
			}
			//PortType is empty now-> its safe to remove all associated schemas
			if (portType.getOperations().isEmpty())
			{
				Types _types = getDefinition().getTypes();
				List<ExtensibilityElement> schemaElements = _types.getExtensibilityElements();
				if (schemaElements != null)
				{
					//remove all associated schemas and their namespaces from Definition
					Map<String, SchemaImpl> schemas = getAllSchemasMap();
					for (String nsURI : schemas.keySet())
					{
						SchemaImpl schema = schemas.get(nsURI);
						// The schema of the definition's own target namespace and its prefix are
						// kept; every other schema is removed from the types section and its
						// prefix is unbound.
						if (!nsURI.equals(getDefinition().getTargetNamespace()))
						{
							if (schema != null && schemaElements.contains(schema))
							{
								schemaElements.remove(schema);
							}

							// remove namespace from Definition
							Map<String, String> nsMap = getDefinition().getNamespaces();
							// The prefix is looked up before removal, and only a prefix actually
							// present in the namespace map is deleted.
							String prefix = getDefinition().getPrefix(nsURI);
							if (prefix != null && nsMap.keySet().contains(prefix))
							{
								nsMap.remove(prefix);
							}
						}
					}
				}
			}
		}

		// The binding operation is removed by name independently of the port type step above.
		Binding binding = getBinding();
		if (binding != null)
		{
			List<BindingOperation> list = binding.getBindingOperations();
			ListIterator<BindingOperation> lit = list.listIterator();
			// Remove binding
			while (lit.hasNext())
			{
				BindingOperation op = lit.next();
				if (op.getName().equals(name))
				{
					lit.remove();
					break;
				}
			}
		}
	}

	public static String getServerUrl()
	{
		String url = CurrentUser.getUrl();
		if (url.contains("localhost"))
		{
			try
			{
				String hostName = ServerConfiguration.getServerName();
				if (StringUtil.isNotSet(hostName))
				{
					hostName = InetAddress.getLocalHost().getHostName();
				}
				url = IBISUtilsHandler.replaceChars(url, "localhost", hostName);
			}
			catch (Exception ex)
			{
				Tracer.error("getServerUrl() error: ", ex);
			}
		}
		// reduce the URL to scheme, host and port
		try
		{
			URI uri = new URI(url);
			url = uri.getScheme() + "://" + uri.getHost();
			// URI.getPort returns -1 when the URL has no explicit port, and then no port suffix is
			// appended.
			if (uri.getPort() != -1)
			{
				url += ":" + uri.getPort();
			}
		}
		catch (Exception e)
		{
			Tracer.error("parse host error ", e);
		}

		return url;
	}

	public Operation getOperation(String operationName)
	{
		Operation operation = null;
		PortType portType = getPortType();
		if (portType != null)
		{
			// Null input and output names leave those names unconstrained, so the operation is
			// matched by name alone.
			operation = portType.getOperation(operationName, null, null);
		}
		return operation;
	}

	public Message getOperationInputMessage(String operationName)
	{
		Message operationInputMsg = null;
		Operation operation = getOperation(operationName);
		if (operation != null && operation.getInput() != null)
		{
			operationInputMsg = operation.getInput().getMessage();
		}
		return operationInputMsg;
	}

	public Message getOperationOutputMessage(String operationName)
	{
		Message operationInputMsg = null;
		Operation operation = getOperation(operationName);
		if (operation != null && operation.getOutput() != null)
		{
			operationInputMsg = operation.getOutput().getMessage();
		}
		return operationInputMsg;
	}

	/**
	 * getService, getPort, getBinding and getPortType form a chain in which each returns null when
	 * an earlier link is missing; callers test for null and no exception is raised.
	 */
	public PortType getPortType()
	{
		PortType portType = null;
		Binding binding = getBinding();
		if (binding != null)
		{
			portType = binding.getPortType();
		}
		return portType;
	}

	public Binding getBinding()
	{
		Binding binding = null;
		Port port = getPort();
		if (port != null)
		{
			binding = port.getBinding();
		}
		return binding;
	}

	public Port getPort()
	{
		Port port = null;
		if (serviceName != null && portName != null)
		{
			Service service = this.getDefinition().getService(serviceName);
			if (service != null)
			{
				port = service.getPort(portName);
			}
		}
		return port;
	}

	public Service getService()
	{
		Service service = null;
		if (serviceName != null)
		{
			service = this.getDefinition().getService(serviceName);
		}
		return service;
	}

	public Set<String> getOperationNames()
	{
		// A new set is built on each call from the binding's operations, so changing it does not
		// affect the definition.
		Set<String> operationNames = new HashSet<String>();
		Binding binding = getBinding();
		if (binding != null)
		{
			List<BindingOperation> bOperations = binding.getBindingOperations();
			for (BindingOperation bindingOperation : bOperations)
			{
				operationNames.add(bindingOperation.getName());
			}
		}
		return operationNames;
	}

	public String getSOAPAction(String operationName, String operationInputName, String operationOutputName)
	{
		Binding binding = getBinding();
		if (binding == null)
		{
			// With no binding an empty string is returned, not null.
			return "";
		}
		BindingOperation bindingOperation = binding.getBindingOperation(operationName, operationInputName, operationOutputName);
		return DefinitionUtil.getSOAPAction(bindingOperation);
	}

	public void setSOAPAction(String operationName, String operationInputName, String operationOutputName, String actionURI)
	{
		// Nothing is changed when there is no binding or no action URI; otherwise the action is
		// written in the form of the cached SOAP version.
		if (getBinding() == null || actionURI == null)
		{
			return;
		}
		BindingOperation bindingOperation = getBinding().getBindingOperation(operationName, operationInputName, operationOutputName);
		DefinitionUtil.setSOAPAction(bindingOperation, actionURI, soapVersion);
	}

	public String getWSDLSOAPVersion()
	{
		return soapVersion;
	}

	/**
	 * The cached use changes only when the given binding has the same QName as the endpoint's
	 * binding, but the wrapped definition is updated in every case.
	 */
	public void updateBindingUse(Binding binding, String newUse)
	{
		if (binding != null && getBinding() != null)
		{
			if (binding.getQName().equals(getBinding().getQName()))
			{
				this.elementUse = newUse;
			}
		}
		wrappedWSDLDefinition.updateBindingUse(binding, newUse);
	}

	/**
	 * Same rule as updateBindingUse: the cached style follows only for the endpoint's own binding.
	 */
	public void updateBindingStyle(Binding binding, String newBindingStyle)
	{
		if (binding != null && getBinding() != null)
		{
			if (binding.getQName().equals(getBinding().getQName()))
			{
				this.bindingStyle = newBindingStyle;
			}
		}
		wrappedWSDLDefinition.updateBindingStyle(binding, newBindingStyle);
	}

	public void updateNamespaces(String newTargetNamespace, Map<String, String> newNamespaces) throws WSDLException
	{
		if (this.serviceName != null)
		{
			// The service QName moves to the new target namespace so that later lookups use the
			// new namespace.
			this.serviceName = new QName(newTargetNamespace, this.serviceName.getLocalPart());
		}
		wrappedWSDLDefinition.updateNamespaces(newTargetNamespace, newNamespaces);
	}

	public void setDefinition(Definition definition)
	{
		// This compares references, so passing the Definition already in use does not trigger
		// re-selection.
		if (wrappedWSDLDefinition.getDefinition() != definition)
		{
			wrappedWSDLDefinition.setDefinition(definition);
			afterDefinitionReinitialized();
		}
	}

	public void setDocument(Document wsdlDocument) throws WSDLException
	{
		// Unlike setDefinition, each setDocument variant always re-runs endpoint selection.
		wrappedWSDLDefinition.setDocument(wsdlDocument);
		afterDefinitionReinitialized();
	}

	public void setDocument(InputSource source) throws WSDLException
	{
		wrappedWSDLDefinition.setDocument(source);
		afterDefinitionReinitialized();
	}

	public void setDocument(URI uri) throws WSDLException
	{
		wrappedWSDLDefinition.setDocument(uri);
		afterDefinitionReinitialized();
	}

	/**
	 * Selection runs again with the current names, so a renamed or missing port leads to the first
	 * SOAP port. Failures are only logged, and the fields then keep their old values.
	 */
	protected void afterDefinitionReinitialized()
	{
		try
		{
			initEndpointData(this.serviceName, this.portName);
		}
		catch (WSDLException e)
		{
			Tracer.error("afterDefinitionReinitialized()", e);
		}
	}

	public BindingFault addBindingFault(Binding binding, BindingOperation bindingOperation, String faultName, String elementUse)
	{
		return wrappedWSDLDefinition.addBindingFault(binding, bindingOperation, faultName, elementUse);
	}

	public Part addBindingFaultMessagePart(Binding binding, BindingOperation bindingOperation, String faultName, String partName, XsdBit type, String elementUse)
	{
		return wrappedWSDLDefinition.addBindingFaultMessagePart(binding, bindingOperation, faultName, partName, type, elementUse);
	}

	public BindingInput addBindingInput(Binding binding, BindingOperation bindingOperation, String elementUse)
	{
		return wrappedWSDLDefinition.addBindingInput(binding, bindingOperation, elementUse);
	}

	public Part addBindingInputMessagePart(Binding binding, BindingOperation bindingOperation, String partName, XsdBit type, boolean putInSOAPHeader, String elementUse)
	{
		return wrappedWSDLDefinition.addBindingInputMessagePart(binding, bindingOperation, partName, type, putInSOAPHeader, elementUse);
	}

	public BindingOutput addBindingOutput(Binding binding, BindingOperation bindingOperation, String elementUse)
	{
		return wrappedWSDLDefinition.addBindingOutput(binding, bindingOperation, elementUse);
	}

	public Part addBindingOutputMessagePart(Binding binding, BindingOperation bindingOperation, String partName, XsdBit type, boolean putInSOAPHeader, String elementUse)
	{
		return wrappedWSDLDefinition.addBindingOutputMessagePart(binding, bindingOperation, partName, type, putInSOAPHeader, elementUse);
	}

	public BindingOperation addOperation(Binding binding, String operationName, boolean requestResponse, String soapVersion, String bindingStyle, String elementUse) throws VelnonexException
	{
		// Takes explicit version, style and use; the single-name addOperation passes the cached
		// values from this class.
		return wrappedWSDLDefinition.addOperation(binding, operationName, requestResponse, soapVersion, bindingStyle, elementUse);
	}

	//exposed methods
	public void addSchema(SchemaImpl schema)
	{
		wrappedWSDLDefinition.addSchema(schema);
	}

	public void addWSDLDefinitionListener(WSDLDefinitionListener listener)
	{
		wrappedWSDLDefinition.addWSDLDefinitionListener(listener);
	}

	@Override
	public String asXML()
	{
		return wrappedWSDLDefinition.asXML();
	}

	public Binding createBindingForPortType(QName bindingName, PortType portType, String soapVersion, String bindingStyle, String elementUse)
	{
		return wrappedWSDLDefinition.createBindingForPortType(bindingName, portType, soapVersion, bindingStyle, elementUse);
	}

	public void ensureCorrectBinding(Binding binding, String soapVersion, String bindingStyle, String elementUse)
	{
		// Also called during binding conversion in initEndpointBindingProperties.
		wrappedWSDLDefinition.ensureCorrectBinding(binding, soapVersion, bindingStyle, elementUse);
	}

	public void fireDefinitionReinitialized()
	{
		wrappedWSDLDefinition.fireDefinitionReinitialized();
	}

	public SchemaImpl getDefaultSchema()
	{
		return wrappedWSDLDefinition.getDefaultSchema();
	}

	public Definition getDefinition()
	{
		// Every lookup in this class goes through this Definition, so it changes whenever
		// setDefinition, setDocument or initNewDefinition replaces it.
		return wrappedWSDLDefinition.getDefinition();
	}

	public List<String> getPortNames(QName serviceName)
	{
		return wrappedWSDLDefinition.getPortNames(serviceName);
	}

	public WSDLDefinitionQOSHelper getQOSHelper()
	{
		return wrappedWSDLDefinition.getQOSHelper();
	}

	public SchemaImpl getSchema(String namespaceURI)
	{
		return wrappedWSDLDefinition.getSchema(namespaceURI);
	}

	public List<SchemaImpl> getSchemas()
	{
		return wrappedWSDLDefinition.getSchemas();
	}

	public List<SchemaImpl> getAllSchemas()
	{
		return wrappedWSDLDefinition.getAllSchemas();
	}

	public Map<String, SchemaImpl> getAllSchemasMap()
	{
		return wrappedWSDLDefinition.getAllSchemasMap();
	}

	public String getServiceAddress(Port port)
	{
		return wrappedWSDLDefinition.getServiceAddress(port);
	}

	public List<QName> getServiceNames()
	{
		return wrappedWSDLDefinition.getServiceNames();
	}

	public List<String> getSOAPBindingPortNames(QName serviceName)
	{
		return wrappedWSDLDefinition.getSOAPBindingPortNames(serviceName);
	}

	public String getTargetNamespace()
	{
		return wrappedWSDLDefinition.getTargetNamespace();
	}

	public String getTargetNamespacePrefix()
	{
		return wrappedWSDLDefinition.getTargetNamespacePrefix();
	}

	public Document getWSDLDocument()
	{
		return wrappedWSDLDefinition.getWSDLDocument();
	}

	public Map<QName, XsdElement> getXsdElements()
	{
		return wrappedWSDLDefinition.getXsdElements();
	}

	public XsdElement getXsdElementType(QName elementName)
	{
		return wrappedWSDLDefinition.getXsdElementType(elementName);
	}

	public XsdType getXsdType(QName typeName)
	{
		return wrappedWSDLDefinition.getXsdType(typeName);
	}

	public Map<QName, XsdType> getXsdTypes()
	{
		return wrappedWSDLDefinition.getXsdTypes();
	}

	public BindingOperation importBindingOperation(BindingOperation bindingOperationToImport, WSDLDefinition definitionToImportFrom, Binding newParentBinding)
	{
		return wrappedWSDLDefinition.importBindingOperation(bindingOperationToImport, definitionToImportFrom, newParentBinding);
	}

	public BindingInput importBindingInput(BindingInput bindingInputToImport, Input inputToImport, WSDLDefinition definitionToImportFrom, BindingOperation newParentBindingOperation,
			Binding newParentBinding)
	{
		return wrappedWSDLDefinition.importBindingInput(bindingInputToImport, inputToImport, definitionToImportFrom, newParentBindingOperation, newParentBinding);
	}

	public BindingOutput importBindingOutput(BindingOutput bindingOutputToImport, Output outputToImport, WSDLDefinition definitionToImportFrom, BindingOperation newParentBindingOperation,
			Binding newParentBinding)
	{
		return wrappedWSDLDefinition.importBindingOutput(bindingOutputToImport, outputToImport, definitionToImportFrom, newParentBindingOperation, newParentBinding);
	}

	public BindingFault importBindingFault(BindingFault bindingFaultToImport, Fault faultToImport, WSDLDefinition definitionToImportFrom, BindingOperation newParentBindingOperation,
			Binding newParentBinding)
	{
		return wrappedWSDLDefinition.importBindingFault(bindingFaultToImport, faultToImport, definitionToImportFrom, newParentBindingOperation, newParentBinding);
	}

	public Part importBindingInputMessagePart(Part partToImport, WSDLDefinition definitionToImportFrom, BindingInput newParentBindingInput, BindingOperation newParentBindingOperation,
			Binding newParentBinding, boolean putInSOAPHeader)
	{
		return wrappedWSDLDefinition.importBindingInputMessagePart(partToImport, definitionToImportFrom, newParentBindingInput, newParentBindingOperation, newParentBinding, putInSOAPHeader);
	}

	public Part importBindingOutputMessagePart(Part partToImport, WSDLDefinition definitionToImportFrom, BindingOutput newParentBindingOutput, BindingOperation newParentBindingOperation,
			Binding newParentBinding, boolean putInSOAPHeader)
	{
		return wrappedWSDLDefinition.importBindingOutputMessagePart(partToImport, definitionToImportFrom, newParentBindingOutput, newParentBindingOperation, newParentBinding, putInSOAPHeader);
	}

	public Part importBindingFaultMessagePart(Part partToImport, WSDLDefinition definitionToImportFrom, BindingFault newParentBindingFault, BindingOperation newParentBindingOperation)
	{
		return wrappedWSDLDefinition.importBindingFaultMessagePart(partToImport, definitionToImportFrom, newParentBindingFault, newParentBindingOperation);
	}

	public void importTypes(Map<QName, XsdElement> xsdElementsToImportFrom, Map<QName, XsdType> xsdTypesToImportFrom, List<Part> partsUsingTheTypes)
	{
		wrappedWSDLDefinition.importTypes(xsdElementsToImportFrom, xsdTypesToImportFrom, partsUsingTheTypes);
	}

	public void removeBindingInputMessagePart(BindingInput bindingInput, Input input, String partName)
	{
		wrappedWSDLDefinition.removeBindingInputMessagePart(bindingInput, input, partName);
	}

	public void removeBindingOperation(Binding binding, BindingOperation bindingOperation)
	{
		wrappedWSDLDefinition.removeBindingOperation(binding, bindingOperation);
	}

	public void removeBindingOperationFault(BindingOperation bindingOperation, String faultName)
	{
		wrappedWSDLDefinition.removeBindingOperationFault(bindingOperation, faultName);
	}

	public void removeBindingOperationInput(BindingOperation bindingOperation)
	{
		wrappedWSDLDefinition.removeBindingOperationInput(bindingOperation);
	}

	public void removeBindingOperationOutput(BindingOperation bindingOperation)
	{
		wrappedWSDLDefinition.removeBindingOperationOutput(bindingOperation);
	}

	public void removeBindingOutputMessagePart(BindingOutput bindingOutput, Output output, String partName)
	{
		wrappedWSDLDefinition.removeBindingOutputMessagePart(bindingOutput, output, partName);
	}

	public void removeFaultMessagePart(Fault fault, String partName)
	{
		wrappedWSDLDefinition.removeFaultMessagePart(fault, partName);
	}

	public void removeSchema(SchemaImpl schema)
	{
		wrappedWSDLDefinition.removeSchema(schema);
	}

	public void removeWSDLDefinitionListener(WSDLDefinitionListener listener)
	{
		wrappedWSDLDefinition.removeWSDLDefinitionListener(listener);
	}

	@Override
	public void setWSDLLocator(WSDLLocator wsdlLocator)
	{
		wrappedWSDLDefinition.setWSDLLocator(wsdlLocator);
	}

	@Override
	public WSDLLocator getWSDLLocator()
	{
		return wrappedWSDLDefinition.getWSDLLocator();
	}

	@Override
	public WSDLXsdLocator getXsdLocator()
	{
		return wrappedWSDLDefinition.getXsdLocator();
	}

	@Override
	public void updateTargetNamespace(String newTargetNamespace)
	{
		wrappedWSDLDefinition.updateTargetNamespace(newTargetNamespace);
	}

	public String toString()
	{
		// The binding is resolved twice through the Definition; when no port is selected, an empty
		// binding name is printed.
		return "[" + this.getClass().getSimpleName() + " #" + this.hashCode() + "; serviceName: " + serviceName + "; portName: " + portName + "; bindingName: " + (getBinding() != null ? getBinding().getQName() : "") + "]";
	}
}
