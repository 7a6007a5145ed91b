/*
 * Keeps one process-wide registry of deployed JAX-WS endpoints and the workflow modules whose
 * listeners they carry, and publishes those endpoints by rebuilding the servlet delegate stored in
 * the servlet context. deployWebService validates a module's connector properties, attaches a
 * listener to a new or shared endpoint keyed by service QName and port local name, and installs
 * servlet adapters only for endpoints that were not yet registered. testDeployWebService runs the
 * same checks without changing the maps, the servlet context or a module that is already deployed.
 * The undeploy methods take listeners off their endpoint and tear the endpoint down once nothing
 * is left on it. Deployment errors per module are kept as HTML for display.
 */
package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.plugins.webservice.WSConnectorProperties;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.servlets.JAXWSServlet;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

/**
 * The mutating methods are synchronized on the single instance, so deploy, undeploy and fault
 * bookkeeping run one at a time.
 */
public class WebServiceRegistry
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(WebServiceRegistry.class);

  /**
   * Created eagerly when the class loads, so IBISController must already supply a servlet context
   * at that point, because the constructor resolves the real path of the WSDL directory.
   */
  private static final WebServiceRegistry instance = new WebServiceRegistry();

  public static final String WEB_INF_WSDL = "/WEB-INF/wsdl/";

  /**
   * Each registered endpoint appears here exactly once under its service and port; an entry is
   * added only after its servlet adapters were installed.
   */
  private final Map<ServicePort, WebServiceEndpoint> registeredEndpoints = new HashMap<ServicePort, WebServiceEndpoint>();
  /**
   * Several modules can point at the same ServicePort when an endpoint hands different operations
   * to different listeners; endpoints deployed through deployEndpoint get no entry here.
   */
  private final Map<String, ServicePort> moduleNameToPortMapping = new HashMap<String, ServicePort>();

  /**
   * Keys are module names with spaces removed; see addToFaultyServices.
   */
  private final Hashtable<String, String> moduleNameForFaultyWebService = new Hashtable<String, String>();

  private WebServiceRegistry()
  {
    initWSDLDir();
  }

  private void initWSDLDir()
  {
    // File.delete removes only an empty directory, so if it fails the error is traced and mkdirs
    // leaves the existing directory in place.
    File wsdlDir = new File(getServletContext().getRealPath(WEB_INF_WSDL) + File.separator);
    if (wsdlDir.exists())
    {
      boolean delete = wsdlDir.delete();
      if (!delete)
      {
        Tracer.error("Unable to delete wsdlDir : " + wsdlDir);
      }
    }
    wsdlDir.mkdirs();
  }

  private ServletContext getServletContext()
  {
    return IBISController.getInstance().getServletContext();
  }

  public static WebServiceRegistry getInstance()
  {
    return instance;
  }

  /**
   * Builds the same key that deployment uses, so the lookup succeeds only for an exact service
   * QName and port local name; otherwise null.
   */
  public WebServiceEndpoint getWebServiceEndpoint(QName wsdlService, String wsdlPort)
  {
    WebServiceEndpoint endpoint = null;
    final ServicePort servicePort = new ServicePort(wsdlService, wsdlPort);
    if (this.registeredEndpoints.containsKey(servicePort))
    {
      endpoint = this.registeredEndpoints.get(servicePort);
    }
    return endpoint;
  }

  /**
   * Goes module name to port to endpoint and then asks the endpoint for that module's listener;
   * null when any step finds nothing.
   */
  public WebServiceListener getWebServiceListenerWithModuleName(String moduleName)
  {
    WebServiceListener listener = null;
    WebServiceEndpoint endpoint = null;
    if (moduleNameToPortMapping.containsKey(moduleName))
    {
      ServicePort servicePort = moduleNameToPortMapping.get(moduleName);
      if (this.registeredEndpoints.containsKey(servicePort))
      {
        endpoint = this.registeredEndpoints.get(servicePort);
      }
    }
    if (endpoint != null)
    {
      listener = endpoint.getListenerWithModuleName(moduleName);
    }
    return listener;
  }

  /**
   * Dry run of deployWebService: it repeats the validation, but an existing deployment of the same
   * module stays in place, only testWsdlAndSchemaImports and testAddListener touch the endpoint,
   * and neither map nor the servlet context is changed.
   */
  public synchronized void testDeployWebService(WorkflowModuleData moduleData, WSConnectorProperties wsConnectorProperties) throws VelnonexException
  {
    Tracer.debug("testDeployWebService: for module '" + moduleData.getModuleName() + "'");
    if (wsConnectorProperties.isEndpointPropertiesNull())
    {
      Tracer.error("endpointProperties empty for module " + moduleData.getModuleName());
      // Only the dry run tells a missing partner link apart from plain missing endpoint
      // properties.
      if (wsConnectorProperties.isUsePartnerLink() && wsConnectorProperties.getPartnerLink() == null)
      {
        throw new VelnonexException("WebServiceConnector.Deploy.ErrorNoPartnerLinkSelected", moduleData.getModuleName());
      }
      else
      {
        throw new VelnonexException("WebServiceConnector.Deploy.ErrorEndpointPropertiesNull", moduleData.getModuleName());
      }
    }
    else
    {
      try
      {
        // Called only to force the WSDL to load; a WSDLException becomes an error that names the
        // module.
        wsConnectorProperties.getEndpointProperties().getWSDLDefinitionThrowing();
      }
      catch (WSDLException e)
      {
        Tracer.error("WSDL could not be loaded for module " + moduleData.getModuleName(), e);
        throw new VelnonexException("WebServiceConnector.Deploy.ErrorLoadingWSDL", e, moduleData.getModuleName());
      }
    }

    // With HTTP authentication switched on, either a selected alias with a name or a login must be
    // present.
    if (wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().getBoolProperty("Auth"))
    {
      boolean isAliasSelected = wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().getBoolProperty("IsAliasSelected", false);
      
      if (!isAliasSelected && wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().getProperty("Login") == null)
      {
        throw new VelnonexException("HttpAuthYesButMissingLogin");
      }
      if (isAliasSelected && StringUtil.isNotSet(String.valueOf(wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().getProperty("Alias"))))
      {
        throw new VelnonexException("AliasNameMissing");
      }
    }

    WSConnectorListener existingListenerForModule = getDeployedWSConnectorListener(moduleData.getModuleName());

    // Another deployment of the same module name is allowed only when it comes from the same
    // module and workflow; in this dry run it is only noted, not removed.
    if (existingListenerForModule != null)
    {
      if (!existingListenerForModule.isBasedOnSameModule(moduleData, wsConnectorProperties.getWorkflowName()))
      {
        Tracer.warn("Different instance of WS-Connector '" + moduleData.getModuleName() + "' already registered");
        throw new VelnonexException("WebServiceConnector.Deploy.AlreadyDeployedByAnotherInstance", moduleData.getModuleName());
      }
      else
      {
        Tracer.debug("WS-Connector '" + moduleData.getModuleName() + "' already registered");
      }
    }

    final ServicePort servicePort = new ServicePort(wsConnectorProperties.getEndpointProperties().getServiceName(), wsConnectorProperties.getEndpointProperties()
        .getPortName().getLocalPart());
    WebServiceEndpoint endpoint;
    boolean endpointIsNew = false;
    // An existing endpoint for this service and port is shared, so only the listener is tested
    // against it.
    if (this.registeredEndpoints.containsKey(servicePort))
    {
      endpoint = this.registeredEndpoints.get(servicePort);
    }
    else
    {
      endpoint = new WebServiceEndpoint(wsConnectorProperties.getEndpointProperties(), moduleData.getUser(), moduleData.getTagName());
      try
      {
        endpoint.testWsdlAndSchemaImports();
        // The endpoint counts as new only after its WSDL and schema imports passed, so the clash
        // check below runs only for endpoints that would actually be created.
        endpointIsNew = true;
      }
      catch (VelnonexException e)
      {
        throw new VelnonexException("WebServiceConnector.Deploy.ErrorDeployingModule", e, moduleData.getModuleName());
      }
    }
    endpoint.testAddListener(moduleData, wsConnectorProperties, existingListenerForModule);

    if (endpointIsNew)
    {
      // Clashes are judged on the service local part alone, e.g. {urn:a}Orders already deployed
      // blocks a new {urn:b}Orders, and so does another port of {urn:a}Orders.
      for (ServicePort deployedServicePort : this.registeredEndpoints.keySet())
      {
        if (deployedServicePort.getServiceQName().getLocalPart().equals(endpoint.getServiceName().getLocalPart()))
        {
          String moduleNameOfDeployedService = getModuleNameOfDeployedService(deployedServicePort);
          // Unlike deployWebService, the module's own earlier deployment is still registered here,
          // so a clash with a port that belongs to the same module name is tolerated.
          if (!moduleData.getModuleName().equals(moduleNameOfDeployedService))
          {
            // A null name means the clashing endpoint came from deployEndpoint and has no module,
            // so the generic message is used.
            if (moduleNameOfDeployedService != null)
            {
              throw new VelnonexException("WebServiceConnector.Deploy.ErrorEndpointWithSameServiceLocalPartExists", moduleData.getModuleName(),
                  moduleNameOfDeployedService, endpoint.getServiceName().getLocalPart());
            }
            else
            {
              throw new VelnonexException("Endpoint " + endpoint + " cannot be deployed: another endpoint with the same service localname '"
                  + endpoint.getServiceName().getLocalPart() + "' is already deployed");
            }
          }
        }
      }
    }
  }

  /**
   * Order: validate properties and WSDL, check authentication settings, undeploy this module's
   * earlier listener, attach the listener to a shared or new endpoint, reject local-name clashes,
   * install adapters for a new endpoint, then record the module's port.
   */
  public synchronized void deployWebService(WorkflowModuleData moduleData, WSConnectorProperties wsConnectorProperties) throws VelnonexException
  {
    Tracer.debug("Deploy web service for module '" + moduleData.getModuleName() + "'");
    if (wsConnectorProperties.isEndpointPropertiesNull())
    {
      Tracer.error("endpointProperties empty for module " + moduleData.getModuleName());
      throw new VelnonexException("WebServiceConnector.Deploy.ErrorEndpointPropertiesNull", moduleData.getModuleName());
    }
    else
    {
      try
      {
        wsConnectorProperties.getEndpointProperties().getWSDLDefinitionThrowing();
      }
      catch (WSDLException e)
      {
        Tracer.error("WSDL could not be loaded for module " + moduleData.getModuleName(), e);
        throw new VelnonexException("WebServiceConnector.Deploy.ErrorLoadingWSDL", e, moduleData.getModuleName());
      }
    }

    if (wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().getBoolProperty("Auth"))
    {
      boolean isAliasSelected = wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().getBoolProperty("IsAliasSelected", false);
      
      if (!isAliasSelected && wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().getProperty("Login") == null)
      {
        throw new VelnonexException("HttpAuthYesButMissingLogin");
      }
      if (isAliasSelected && StringUtil.isNotSet(String.valueOf(wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().getProperty("Alias"))))
      {
        throw new VelnonexException("AliasNameMissing");
      }
    }

    WSConnectorListener existingListenerForModule = getDeployedWSConnectorListener(moduleData.getModuleName());

    if (existingListenerForModule != null)
    {
      if (!existingListenerForModule.isBasedOnSameModule(moduleData, wsConnectorProperties.getWorkflowName()))
      {
        Tracer.warn("Different instance of WS-Connector '" + moduleData.getModuleName() + "' already registered");
        throw new VelnonexException("WebServiceConnector.Deploy.AlreadyDeployedByAnotherInstance", moduleData.getModuleName());
      }
      else
      {
        Tracer.debug("WS-Connector '" + moduleData.getModuleName() + "' already registered, undeploying it first");
        // Taking the old listener off first also drops the module's port mapping and fault entry,
        // so the redeploy starts clean and no clash is reported against itself.
        undeployWebService(moduleData.getModuleName());
      }
    }

    final ServicePort servicePort = new ServicePort(wsConnectorProperties.getEndpointProperties().getServiceName(), wsConnectorProperties.getEndpointProperties()
        .getPortName().getLocalPart());
    WebServiceEndpoint endpoint;
    boolean endpointIsNew = false;
    if (this.registeredEndpoints.containsKey(servicePort))
    {
      endpoint = this.registeredEndpoints.get(servicePort);
    }
    else
    {
      endpoint = new WebServiceEndpoint(wsConnectorProperties.getEndpointProperties(), moduleData.getUser(), moduleData.getTagName());
      endpointIsNew = true;
    }
    // For a new endpoint the listener is added before the clash check; if that check throws, the
    // endpoint was never put in registeredEndpoints and is simply dropped.
    endpoint.addListener(moduleData, wsConnectorProperties);

    if (endpointIsNew)
    {
      // Any match here is a clash, because the module's own earlier entry was already undeployed
      // above.
      for (ServicePort deployedServicePort : this.registeredEndpoints.keySet())
      {
        if (deployedServicePort.getServiceQName().getLocalPart().equals(endpoint.getServiceName().getLocalPart()))
        {
          String moduleNameOfDeployedService = getModuleNameOfDeployedService(deployedServicePort);
          if (moduleNameOfDeployedService != null)
          {
            throw new VelnonexException("WebServiceConnector.Deploy.ErrorEndpointWithSameServiceLocalPartExists", moduleData.getModuleName(),
                moduleNameOfDeployedService, endpoint.getServiceName().getLocalPart());
          }
          else
          {
            throw new VelnonexException("Endpoint " + endpoint + " cannot be deployed: another endpoint with the same service localname '"
                + endpoint.getServiceName().getLocalPart() + "' is already deployed");
          }
        }
      }

      try
      {
        deployEndpointNoDuplicateCheck(endpoint, servicePort);
      }
      catch (Exception e)
      {
        Tracer.error("error deploying webservice for module '" + moduleData.getModuleName() + "': " + e);
        // VelnonexException passes through unchanged; any other exception is wrapped with the module
        // name.
        if (e instanceof VelnonexException)
        {
          throw (VelnonexException) e;
        }
        else
        {
          throw new VelnonexException("WebServiceConnector.Deploy.ErrorDeployingModule", e, moduleData.getModuleName());
        }
      }
    }
    // Recorded for shared endpoints too, which is how several modules end up mapped to one port.
    moduleNameToPortMapping.put(moduleData.getModuleName(), servicePort);
  }

  /**
   * Deploys an endpoint without a module, rejecting both an exact service and port match and any
   * endpoint whose service local part is the same.
   */
  public synchronized void deployEndpoint(WebServiceEndpoint endpoint) throws VelnonexException
  {
    Tracer.debug("deploy Endpoint '" + endpoint + "'");
    final ServicePort servicePort = new ServicePort(endpoint.getServiceName(), endpoint.getPortName().getLocalPart());
    if (this.registeredEndpoints.containsKey(servicePort))
    {
      Tracer.error("Endpoint " + endpoint + " already registered");
      throw new VelnonexException("Endpoint " + endpoint + " already deployed");
    }
    for (ServicePort deployedServicePort : this.registeredEndpoints.keySet())
    {
      if (deployedServicePort.getServiceQName().getLocalPart().equals(endpoint.getServiceName().getLocalPart()))
      {
        throw new VelnonexException("Endpoint " + endpoint + " cannot be deployed: another endpoint with the same service localname '"
            + endpoint.getServiceName().getLocalPart() + "' is already deployed");
      }
    }
    deployEndpointNoDuplicateCheck(endpoint, servicePort);
  }

  /**
   * Callers do the duplicate checks first; on an adapter failure the endpoint's WSDL is removed
   * and the endpoint is not registered, so the registry only lists endpoints whose adapters were
   * installed.
   */
  private void deployEndpointNoDuplicateCheck(WebServiceEndpoint endpoint, final ServicePort servicePort) throws VelnonexException
  {
    try
    {
      addServletAdaptersForEndpoint(endpoint);
    }
    catch (Exception e)
    {
      Tracer.error("error deploying endpoint " + endpoint + ": " + e);
      endpoint.removeWSDL();
      if (e instanceof VelnonexException)
      {
        throw (VelnonexException) e;
      }
      else
      {
        throw new VelnonexException("WebServiceConnector.Deploy.ErrorDeployingEndpoint", e, endpoint.getPortName().getLocalPart());
      }
    }

    this.registeredEndpoints.put(servicePort, endpoint);
  }

  /**
   * Linear scan over the module mapping; when several modules share the port, which one is
   * returned follows HashMap order and is not fixed.
   */
  private String getModuleNameOfDeployedService(ServicePort deployedServicePort)
  {
    for (String moduleName : this.moduleNameToPortMapping.keySet())
    {
      if (this.moduleNameToPortMapping.get(moduleName).equals(deployedServicePort))
      {
        return moduleName;
      }
    }
    return null;
  }

  /**
   * For an operation-handling endpoint, only a WSConnectorListener whose module name matches
   * counts; otherwise the endpoint's single port listener is returned if it is a
   * WSConnectorListener, without comparing module names.
   */
  private synchronized WSConnectorListener getDeployedWSConnectorListener(String moduleName)
  {
    Tracer.debug("getDeployedWSConnectorListener for module '" + moduleName + "'");
    ServicePort servicePort = moduleNameToPortMapping.get(moduleName);
    if (servicePort != null)
    {
      WebServiceEndpoint endpoint = registeredEndpoints.get(servicePort);
      if (endpoint != null)
      {
        if (endpoint.isOperationHandler())
        {
          List<WebServiceListener> listeners = endpoint.getOperationListeners();
          for (WebServiceListener listener : listeners)
          {
            if (listener instanceof WSConnectorListener)
            {
              if (((WSConnectorListener) listener).getModuleName().equals(moduleName))
              {
                return (WSConnectorListener) listener;
              }
            }
          }
        }
        else
        {
          WebServiceListener listener = endpoint.getPortListener();
          if (listener instanceof WSConnectorListener)
          {
            return (WSConnectorListener) listener;
          }
        }

      }
    }
    return null;
  }

  /**
   * Removes the module only when the deployed listener stems from the same module and workflow, so
   * another instance with the same module name is left running.
   */
  public synchronized void undeployWebService(WorkflowModuleData moduleData, String workflowName)
  {
    WSConnectorListener existingListenerForModule = getDeployedWSConnectorListener(moduleData.getModuleName());
    if (existingListenerForModule != null)
    {
      if (existingListenerForModule.isBasedOnSameModule(moduleData, workflowName))
      {
        undeployWebService(moduleData.getModuleName());
      }
    }
  }

  public synchronized void undeployWebService(String moduleName)
  {
    Tracer.debug("undeploy web service for module '" + moduleName + "'");
    ServicePort servicePort = moduleNameToPortMapping.get(moduleName);
    if (servicePort != null)
    {
      WebServiceEndpoint endpoint = registeredEndpoints.get(servicePort);
      if (endpoint != null)
      {
        // A shared endpoint loses just this module's listeners and stays deployed while other
        // listeners remain; an endpoint with a single port listener is torn down whole.
        if (endpoint.isOperationHandler())
        {
          List<WebServiceListener> listeners = endpoint.getOperationListeners();
          for (WebServiceListener listener : listeners)
          {
            if (listener instanceof WSConnectorListener)
            {
              if (((WSConnectorListener) listener).getModuleName().equals(moduleName))
              {
                endpoint.removeOperationListener(listener);
              }
            }
          }
          if (!endpoint.hasListeners())
          {
            undeployEndpoint(endpoint);
          }
        }
        else
        {
          undeployEndpoint(endpoint);
        }
      }
    }
    // Mapping and fault entry are cleared even when no endpoint was found for the module.
    moduleNameToPortMapping.remove(moduleName);
    removeFromFaultyServices(moduleName);
  }

  /**
   * Adapters leave the servlet delegate first, then the map entry, rebuilt from the endpoint's own
   * service and port, and finally the WSDL.
   */
  public synchronized void undeployEndpoint(WebServiceEndpoint endpoint)
  {
    removeServletAdapterForEndpoint(endpoint);
    final ServicePort servicePort = new ServicePort(endpoint.getServiceName(), endpoint.getPortName().getLocalPart());
    this.registeredEndpoints.remove(servicePort);
    endpoint.removeWSDL();
  }

  /**
   * Keyed by module name with spaces removed, so "My Service" and "MyService" share one entry. The
   * value is HTML: an VelnonexException's short message joined with <br> breaks, or otherwise a
   * stack trace inside <pre>. Failures here are only traced at debug level.
   */
  public synchronized void addToFaultyServices(String moduleName, Throwable deploymentException)
  {
    try
    {
      String serviceName = IBISUtilsHandler.replaceChars(moduleName, " ", "");

      StringWriter errorWriter = new StringWriter();

      if (deploymentException instanceof VelnonexException)
      {
        VelnonexException deploymentVelnonexEx = (VelnonexException) deploymentException;
        errorWriter.append(deploymentVelnonexEx.getShortMessage(true, "\n" + "<br>" + "\n" + "<br>", true));
      }
      else
      {
        errorWriter.append("<pre>");
        deploymentException.printStackTrace(new PrintWriter(errorWriter));
        errorWriter.append("</pre>");
      }
      // A second failure for the same space-stripped name replaces the earlier text.
      this.moduleNameForFaultyWebService.put(serviceName, errorWriter.toString());
    }
    catch (Exception e)
    {
      Tracer.debug("addEntryWebServicesList", e);
    }

  }

  public synchronized void removeFromFaultyServices(String moduleName)
  {
    // Uses the same space stripping as addToFaultyServices, so "My Service" removes the entry
    // stored for "MyService".
    String serviceName = IBISUtilsHandler.replaceChars(moduleName, " ", "");
    this.moduleNameForFaultyWebService.remove(serviceName);
  }

  /**
   * Returns the live table, not a copy, so callers see later additions and removals.
   */
  public Hashtable<String, String> getFaultyServices()
  {
    return moduleNameForFaultyWebService;
  }

  /**
   * The delegate's adapter list is copied and extended rather than changed in place, and a new
   * delegate replaces the old one; an endpoint that yields no adapters is rejected.
   */
  private void addServletAdaptersForEndpoint(WebServiceEndpoint endpoint) throws VelnonexException
  {
    List<? extends ServletAdapter> servletAdaptersToAdd = endpoint.createServletAdapters();
    if (servletAdaptersToAdd.size() == 0)
    {
      throw new VelnonexException("error adding endpoint " + endpoint + ": ServletAdapter(s) empty");
    }

    // No delegate yet, or one without adapters, simply means the endpoint's adapters become the
    // whole list.
    WSServletDelegate delegate = (WSServletDelegate) getServletContext().getAttribute("com.sun.xml.ws.server.http.servletDelegate");
    List<ServletAdapter> newAdapters;
    if (delegate == null || delegate.adapters == null)
    {
      newAdapters = new ArrayList<ServletAdapter>();
    }
    else
    {
      newAdapters = new ArrayList<ServletAdapter>(delegate.adapters);
    }
    newAdapters.addAll(servletAdaptersToAdd);

    recreateAndRegisterWSServletDelegate(newAdapters);
  }

  private void removeServletAdapterForEndpoint(WebServiceEndpoint endpoint)
  {
    WSServletDelegate delegate = (WSServletDelegate) getServletContext().getAttribute("com.sun.xml.ws.server.http.servletDelegate");
    if (delegate == null || delegate.adapters == null)
    {
      return;
    }

    List<ServletAdapter> servletAdaptersToRemove = new ArrayList<ServletAdapter>();
    for (ServletAdapter servletAdapter : delegate.adapters)
    {
      if (endpoint.isMatchingServletAdapter(servletAdapter))
      {
        // Each matching adapter's endpoint is disposed before the adapter is taken out of the
        // list.
        servletAdapter.getEndpoint().dispose();
        servletAdaptersToRemove.add(servletAdapter);
      }
    }

    // When nothing matched, the current delegate is kept and no reload happens.
    if (servletAdaptersToRemove.size() > 0)
    {
      List<ServletAdapter> newAdapters = new ArrayList<ServletAdapter>(delegate.adapters);
      for (ServletAdapter servletAdapterToRemove : servletAdaptersToRemove)
      {
        newAdapters.remove(servletAdapterToRemove);
      }

      recreateAndRegisterWSServletDelegate(newAdapters);
    }
  }

  /**
   * Every adapter change goes through here: a new JAXWSServletDelegate is stored under the
   * attribute name read elsewhere in this class, and only then is JAXWSServlet asked to reload
   * from the context.
   */
  private void recreateAndRegisterWSServletDelegate(List<ServletAdapter> newAdapters)
  {
    final ServletContext context = getServletContext();
    WSServletDelegate newDelegate = new JAXWSServletDelegate(newAdapters, context);
    context.setAttribute("com.sun.xml.ws.server.http.servletDelegate", newDelegate);

    JAXWSServlet.reloadWSServletDelegate(context);
  }

  /**
   * Map key for endpoints: two keys are equal when the port local name and the service QName both
   * match, and QName equality compares namespace URI and local part; either field may be null.
   */
  static class ServicePort implements Serializable
  {
    private static final long serialVersionUID = 1L;

    private final QName serviceQName;
    private final String portName;

    public ServicePort(QName serviceQName, String portName)
    {
      this.serviceQName = serviceQName;
      this.portName = portName;
    }

    public QName getServiceQName()
    {
      return this.serviceQName;
    }

    public String getPortName()
    {
      return this.portName;
    }

    /**
     * The port is assumed to live in the service's namespace, e.g. service {urn:a}Orders with port
     * "P1" gives {urn:a}P1.
     */
    public QName getPortQName()
    {
      return new QName(this.serviceQName.getNamespaceURI(), this.portName);
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // Combines the same two fields that equals compares, with null counted as 0, so equal keys
      // always hash alike.
      result = prime * result + ((portName == null) ? 0 : portName.hashCode());
      result = prime * result + ((serviceQName == null) ? 0 : serviceQName.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      // Exact class comparison, so a subclass instance never equals a ServicePort.
      if (getClass() != obj.getClass())
        return false;
      ServicePort other = (ServicePort) obj;
      if (portName == null)
      {
        if (other.portName != null)
          return false;
      }
      else if (!portName.equals(other.portName))
        return false;
      if (serviceQName == null)
      {
        if (other.serviceQName != null)
          return false;
      }
      else if (!serviceQName.equals(other.serviceQName))
        return false;
      return true;
    }
  }
}
