package com.velnonex.ibis.server;

import com.google.common.collect.SetMultimap;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionUtil;
import com.velnonex.ibis.plugins.as4.AS4Controller;
import com.velnonex.ibis.plugins.as4.listener.AS4Registry;
import com.velnonex.ibis.plugins.as4.utils.AS4PartnerManagementUtils;
import com.velnonex.ibis.plugins.file.FileConnector;
import com.velnonex.ibis.plugins.iguasu.handler.FlowFilePackageHandler;
import com.velnonex.ibis.plugins.iguasu.handler.IGUASUListenerHandler;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.plugins.iguasu.websocket.connection.IGUASUConnectionHandler;
import com.velnonex.ibis.plugins.iguasu.websocket.connection.session.WebSocketSessionCache;
import com.velnonex.ibis.plugins.iguasu.websocket.handler.IGUASUProxyHandler;
import com.velnonex.ibis.plugins.iguasu.websocket.handler.IGUASUWebSocketClientHandler;
import com.velnonex.ibis.plugins.jms.JMSConnector;
import com.velnonex.ibis.plugins.jms.utils.JMSPartnerManagementUtils;
import com.velnonex.ibis.plugins.rabbitmq.RabbitMQListenerRegistry;
import com.velnonex.ibis.plugins.rest.listener.RESTConnectorsRegistry;
import com.velnonex.ibis.plugins.tcpipsocketconnector.TCPIPSocketConnector;
import com.velnonex.ibis.plugins.webservice.WSConnectorProperties;
import com.velnonex.ibis.plugins.webservice.WSConnectorPropertiesImpl;
import com.velnonex.ibis.plugins.webservice.WebServiceConnectorUtil;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.OnNodeExecutor;
import com.velnonex.ibis.server.cluster.ActiveNodeCoordinatorProvider;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.ThreadLocalData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.logging.LoggingSubject;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.websvc.WebServiceRegistry;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.exception.WorkflowFailedException;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.axis.IBISAxis2Handler;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;
import com.velnonex.ibis.utils.property.type.BooleanProperty;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class IBISListenerEngine {

	static final IBISTracer Tracer = IBISTracer.getTracer(IBISListenerEngine.class);

	/**
	 * Plugins whose listeners are only run on the active node coordinator
	 */
	private static final String[] ACTIVE_LISTENERS = new String []
			{"JMS Connector", "SAP Connector", "TCP/IP Connector", "File Connector", "RabbitMQ Connector"};

	private static final String LOGIN = "Login"; 
	private static final String SYSTEM = "System";
	private static final String PROCESS_ID = ", processId = ";

	private static IBISAxis2Handler axis2Handler = new IBISAxis2Handler();
	private final IGUASUWebSocketClientHandler iguasuWebSocketClientHandler = new IGUASUWebSocketClientHandler(new IGUASUProxyHandler());
	static JMSConnector ibisJmsConnector;
	static TCPIPSocketConnector tcpipConnector;
	static RabbitMQListenerRegistry rabbitMQListenerRegistry;

	private static final Hashtable<String, String> httpListenerURLsPerModule = new Hashtable<>();
	private static final Hashtable<String, WorkflowModuleData> httpListenerModules = new Hashtable<>();
	private static final Hashtable<String, String> httpListenerModulePerURLs = new Hashtable<>();

	private Hashtable<ModuleName, IBISListenerThread> moduleToListenerThreadMap = new Hashtable<>();
	private HashMap<ModuleName, IBISListenerThread> sapModuleToListenerThreadMap = new HashMap<>();

	/**
	 * True until doWSDeploymentAtStartup runs. While it is true, web service listener modules are
	 * only queued in webServiceModulesToDeployAtStartup, and unregisterWebService does nothing.
	 */
	private boolean isWaitForWebServiceDeployer = true;
	/**
	 * Keyed by module name, so adding the same module twice before deployment keeps only the last
	 * module/workflow pair. Set to null once startup deployment has run or found nothing to do.
	 */
	protected Map<String, Pair<WorkflowModuleData, WorkflowData>> webServiceModulesToDeployAtStartup = new HashMap<>();
	/**
	 * Only set when startup deployment runs asynchronously. It is reset to null by the deployer
	 * thread when it finishes.
	 */
	protected Thread activeThreadForWebServiceDeploymentOnStartup = null;
	
	/**
	 * Starts as false, so coordinator-only listeners (JMS, RabbitMQ, TCP/IP, SAP) are not started
	 * until checkOfActiveNodeCoordinatorChangeOnServerStartup or the coordinator change listener
	 * sets it.
	 */
	private boolean isActiveNodeCoordinator = false;

	/** 
	 * Create instance and register for changes of the local maintenance mode
	 */
	public IBISListenerEngine() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("IBISListenerEngine: maintenanceMode = " + isLocalMaintenanceMode());
		}

		// add property change listener
		IBISController.getNodeConfiguration().addNodeConfigurationChangeListener(
				NodeConfiguration.LOCAL_MAINTENANCE_MODE.getName(), evt -> {

					Tracer.debug("propertyChange of 'LocalMaintenanceMode' nodeConfiguration property");

					// The new value arrives either as a BooleanProperty or as a plain Boolean.
					// Both are turned into a Boolean here.
					Boolean newPropertyValue;
					if (evt.getNewValue() instanceof BooleanProperty) {
						newPropertyValue = ((BooleanProperty)evt.getNewValue()).booleanValue();
					} else {
						newPropertyValue = (Boolean)evt.getNewValue();
					}

					localMaintenanceModeUpdated(newPropertyValue);
				});
	}

	private void localMaintenanceModeUpdated(Boolean newPropertyValue) {
		// True switches maintenance mode on and stops listeners; false resumes them.
		if (newPropertyValue) {
			disableCertainListenersBecauseOfMaintenanceMode();
		} else {
			enableCertainListenersAfterMaintenanceModeOff();
		}
	}

	/**
	 * This method will stop all listener threads except SAP listeners,
	 * the TCP/IP server sockets and the file watch services.
	 */
	private void disableCertainListenersBecauseOfMaintenanceMode () {

		Tracer.debug("disableCertainListenersBecauseOfMaintenanceMode");

		// Threads are only interrupted; their entries stay in moduleToListenerThreadMap.
		// enableCertainListenersAfterMaintenanceModeOff can then reach the same thread objects
		// through notifyMaintenanceModeOff. SAP listener threads are left running.
		for (Map.Entry<ModuleName, IBISListenerThread> entry : moduleToListenerThreadMap.entrySet()) {
			if (!sapModuleToListenerThreadMap.containsKey(entry.getKey())) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("disableCertainListenersBecauseOfMaintenanceMode: thread.interrupt = " + entry.getValue());
				}
				entry.getValue().interrupt();
			}
		}

		// tcpipConnector stays null until the first TCP/IP listener is registered.
		if (tcpipConnector != null) {
			tcpipConnector.stopAllServerSockets();
		}

		// close all watch services
		FileConnector.closeWatchServices();
	}

	private void enableCertainListenersAfterMaintenanceModeOff () {

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("enableCertainListenersAfterMaintenanceModeOff: nmoduleToListenerThreadMap = " + moduleToListenerThreadMap);
		}

		// The same thread objects are notified rather than replaced, so listener threads are not
		// recreated when maintenance mode ends.
		for (Map.Entry<ModuleName, IBISListenerThread> entry : moduleToListenerThreadMap.entrySet()) {
			if (!sapModuleToListenerThreadMap.containsKey(entry.getKey())) {
				entry.getValue().notifyMaintenanceModeOff();
			}
		}

		// Server sockets are only stopped and started again. Their registrations inside the
		// connector are kept across maintenance mode.
		if (tcpipConnector != null) {
			tcpipConnector.startAllServerSockets();
		}
	}


	/**
	 * Wait for the thread started by doWSDeploymentAtStartup (if any) to finish.
	 */
	public void waitForWSDeploymentAtStartup() {
		// A null map means the startup deployment has already run, or found nothing to deploy.
		// Either way there is no thread to wait for.
		if (webServiceModulesToDeployAtStartup == null) {
			// all done; nothing to do
			return;
		}

		boolean interrupted = false;
		// The deployer thread is started before it is stored in
		// activeThreadForWebServiceDeploymentOnStartup, so the field can still be null right after
		// the start. The loop polls at most 10 times at 20 ms, about 200 ms in all, to bridge that
		// gap. If doWSDeploymentAtStartup has not been called yet, the map stays non-null and the
		// field stays null, so this gives up after those 10 attempts without waiting further.
		int remainingAttempts = 10;
		// try to wait for the deployment thread to start
		while (webServiceModulesToDeployAtStartup != null // WS are still being deployed
				&& activeThreadForWebServiceDeploymentOnStartup == null // deployment thread not started yet
				&& !interrupted
				&& remainingAttempts-- > 0) {
			Tracer.debug("waitForWSDeploymentAtStartup: waiting for deployment thread to start...");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restore the interrupt flag so the caller still sees the interrupt. The join
				// below is then skipped.
				Thread.currentThread().interrupt();
				Tracer.debug("waitForWSDeploymentAtStartup: interrupted while waiting for deployment thread to start");
				interrupted = true;
			}
		}

		if (activeThreadForWebServiceDeploymentOnStartup != null && !interrupted) {
			// wait for that thread to finish
			Tracer.debug("waitForWSDeploymentAtStartup: Web service deployment is still in progress; waiting for it to finish...");
			try {
				activeThreadForWebServiceDeploymentOnStartup.join();
				Tracer.debug("waitForWSDeploymentAtStartup: Web service deployment finished");
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				Tracer.debug("waitForWSDeploymentAtStartup: interrupted while waiting for deployment thread to finish");
			}
		}
	}

	/**
	 * Deploys the web services collected during startup.
	 * Web service modules added after this call are deployed directly.
	 * 
	 * @param async indicate if the deployment should be done in a separate thread.
	 */
	public void doWSDeploymentAtStartup(boolean async) {
		// Cleared before the queue is handed to the runnable. From now on addListenerModule
		// deploys web service modules directly and no longer puts them into
		// webServiceModulesToDeployAtStartup, which the deployer is iterating.
		isWaitForWebServiceDeployer = false;
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("doWSDeploymentAtStartup: async=" + async);
		}
		if (null != webServiceModulesToDeployAtStartup && !webServiceModulesToDeployAtStartup.isEmpty()) {
			// The finally block clears the queue and the thread field even if deployment throws. A
			// null queue is what waitForWSDeploymentAtStartup treats as "done".
			Runnable runnable = () -> {
				try {
					registerWebServices(webServiceModulesToDeployAtStartup.values());
				} finally {
					webServiceModulesToDeployAtStartup = null;
					activeThreadForWebServiceDeploymentOnStartup = null;
				}
			};
			if (async) {
				Thread wsDeployer = new Thread(runnable,
						NamedThreadFactory.createThreadName("WSDeployer"));
				// A new thread inherits the creator's context class loader. Here it is set
				// explicitly to the loader of this class for the deployment.
				wsDeployer.setContextClassLoader(this.getClass().getClassLoader());
				wsDeployer.start();
				// Assigned only after start(). The thread may already have finished and cleared
				// the field, so it can end up holding a finished thread. join() then returns at
				// once.
				activeThreadForWebServiceDeploymentOnStartup = wsDeployer;
			} else {
				// deploy in the calling thread
				runnable.run();
			}
		} else {
			// Nothing was queued. Null marks startup deployment as done for
			// waitForWSDeploymentAtStartup.
			webServiceModulesToDeployAtStartup = null;
		}
	}

	/**
	 * Initialize the listeners of the workflows of root and its groups on server startup
	 */
	public void initializeModules() {
		Tracer.debug("initializeModules:");
		try {
			Vector<IBISUserEntity> userList = IBISUserEngine.getInstance().getUserAndGroupsListForUser("root");
			for (IBISUserEntity userEntity: userList) {
				String userName = userEntity.getUserName();
				
				/* If a user has an active tag other than head, his workflows have already been initialized for that tag */
				String activeTag = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().getActiveTag(userName);
				if (activeTag != null && !activeTag.equalsIgnoreCase("head")) {
					Tracer.debugf("initializeModules: skipping workflows for user %s - they have already been initialized for the active tag %s", userName, activeTag);
					continue;
				}
				Vector<WorkflowData> workflowsForUserOrUserGroup = IBISController.getInstance().getWorkflowEngine().getWorkflowsForUserOrUserGroup(userName);
				for (WorkflowData workflowData: workflowsForUserOrUserGroup) {
					addWorkflow(workflowData, true);
				}
			}
		} catch (Exception ex) {
			Tracer.error("initializeModules: ignore", ex);
		}
	}
	
	/**
	 * Installs a listener that updates the active listeners
	 * when the active node coordinator changes.
	 */
	public void installListenerForActiveNodeChange() {
		// The flag is updated on every event. Listeners are only switched when this node actually
		// gains or loses the coordinator role.
		ActiveNodeCoordinatorProvider.ActiveNodeCoordinatorChangedListener listener = evt -> {
			NodeName nodeName = getCacheManager().getNodeName();
			boolean wasActiveNodeCoordinator = nodeName.equals(evt.getOldActiveNodeCoordinator());
			boolean isNewActiveNodeCoordinator = nodeName.equals(evt.getNewActiveNodeCoordinator());
			setActiveNodeCoordinator(isNewActiveNodeCoordinator);
			if (wasActiveNodeCoordinator != isNewActiveNodeCoordinator) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("activeNodeCoordinatorChanged: " + ((isNewActiveNodeCoordinator)
							? "our node will be the new active node coordinator"
							: "our node will not be the active node coordinator anymore"));
				}
				
				// may need to switch on/off listeners here
				IBISController.getInstance()
						.getListenerEngineInstance()
						.updateActiveListenersAfterActiveNodeCoordinatorChange();
			}
		};
		
		ServerComponentRegistry.getInstance().getActiveNodeCoordinatorProvider().addListener(listener);
	}

	/**
	 * Starts the active listeners if the current node is the active node coordinator,
	 * otherwise stops them.
	 */
	private synchronized void updateActiveListenersAfterActiveNodeCoordinatorChange() {
		Vector<WorkflowData> allWorkflowsWithActiveListenerModules = getAllWorkflowsWithActiveListenerModules();
		if (allWorkflowsWithActiveListenerModules.isEmpty()) {
			Tracer.debug("updateActiveListenersAfterActiveNodeCoordinatorChange: no workflows with active listeners present - nothing to do");
			return;
		}
		
		Tracer.debug("updateActiveListenersAfterActiveNodeCoordinatorChange");
		boolean weAreNewActiveNodeCoordinator = isActiveNodeCoordinator();
		for (WorkflowData workflowData : allWorkflowsWithActiveListenerModules) {
			for (WorkflowModuleData wfModuleData: workflowData.getModuleList()) {
				if (isActiveListenerPluginName(wfModuleData.getPluginName())) {
					Tracer.debugf("updateActiveListenersAfterActiveNodeCoordinatorChange: processing module %s", wfModuleData);
					
					if (weAreNewActiveNodeCoordinator) {
						try {
							// Failures are written to the system log and the trace. The loop goes
							// on with the remaining modules.
							addListenerModule(wfModuleData, workflowData, /*logExceptions*/ false);
						} catch (VelnonexException e) {
							addErrorToSystemLog(wfModuleData.getModuleNameAndId(),
									workflowData.getWorkflowNameObject().getName(),
									workflowData.getPriority(),
									e);
							Tracer.error("updateActiveListenersAfterActiveNodeCoordinatorChange: error adding module " + wfModuleData, e);
						}
					} else {
						// remove active listeners
						try {
							// On a node that is no longer coordinator, every module of a
							// coordinator-only plugin is stopped, errors included.
							removeListenerModule(wfModuleData, workflowData.getWorkflowNameObject().getName());
						} catch (Exception ex) {
							Tracer.error("updateActiveListenersAfterActiveNodeCoordinatorChange: error removing module " + wfModuleData, ex);
						}
					}
				}
			}
		}
	}

	/**
	 * @return all active or head workflows that contain an active listener module
	 */
	private Vector<WorkflowData> getAllWorkflowsWithActiveListenerModules() {
		Vector<WorkflowData> workflows = new Vector<>();
		try {
			
			for (WorkflowData workflow: IBISController.getInstance().getWorkflowEngine().getAllActiveOrHeadWorkflows()) {

				if (isWorkflowWithActiveListenerModule(workflow)) {
					workflows.add(workflow);
				}
			}
		} catch (Exception ex) {
			Tracer.error("getAllWorkflowsWithActiveListenerModules: ignore", ex);
		}
		return workflows;
	}
	
	private boolean isWorkflowWithActiveListenerModule(WorkflowData workflow) {
		for (WorkflowModuleData moduleData : workflow.getModuleList()) {
			if (isActiveListenerPluginName(moduleData.getPluginName())) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean isActiveListenerPluginName(String pluginName) {
		return StringUtil.isOneOf(pluginName, ACTIVE_LISTENERS);
	}

	/**
	 * Start the listener of the given module, if the module is an active listener in an active workflow.
	 * 
	 * @param module
	 * @param workflowData corresponding workflow
	 * @param logExceptions verbosity regarding exceptions
	 * @throws VelnonexException
	 */
	public void addListenerModule(WorkflowModuleData module, WorkflowData workflowData, boolean logExceptions) throws VelnonexException {

		// Only active listener modules in active workflows are started. Anything else returns
		// without changes.
		if (!module.getIsListenerConnector()) {
			Tracer.debugf("addListenerModule: module '%s' is not a listener, doing nothing", module);
			return;
		}

		if (!module.getIsActive()) {
			Tracer.debugf("addListenerModule: module '%s' is not active, doing nothing", module);
			return;
		}

		if (!workflowData.getIsActive())  {
			Tracer.debugf("addListenerModule: workflow '%s' is not active, doing nothing", workflowData);
			return;
		}

		Tracer.debugf("addListenerModule: moduleName = %s, workflowName = %s", module, workflowData);

		// Unregister first, so that re-adding a module never leaves two JMS listeners for it. The
		// second property handler is empty, and processId and globalPId are null, because this is
		// a plain start and not a start from a running process.
		if (module.getPluginName().equalsIgnoreCase("JMS Connector")) {
			// Only the active node coordinator runs JMS listeners. Other nodes skip the module
			// without error.
			if (isActiveNodeCoordinator()) {
				unregisterJMSListener(module.getModuleNameObject().getName());
				IBISPropertyHandler[] props = new IBISPropertyHandler[2];
				props[0] = getModuleProperties(module.getGlobalModuleData());
				props[1] = new IBISPropertyHandler();
				registerJMSListener(module, props, /*processId*/null, /*globalPId*/null, false);
			}
		} else if (module.getPluginName().equalsIgnoreCase("RabbitMQ Connector")) {
			// Same rule as JMS: only the coordinator runs RabbitMQ listeners, and any old listener
			// for the module is removed first.
			if (isActiveNodeCoordinator()) {
				unregisterRabbitMQListener(module.getModuleNameObject().getName());
				IBISPropertyHandler[] props = new IBISPropertyHandler[2];
				props[0] = getModuleProperties(module.getGlobalModuleData());
				props[1] = new IBISPropertyHandler();
				registerRabbitMQListener(module, props, /*processId*/null, /*globalPId*/null);
			}
		} else if (module.getPluginName().equalsIgnoreCase("File Connector")) {
			// Like JMS, RabbitMQ, TCP/IP and SAP, the file listener is only started on the active
			// node coordinator. Unregistering first also closes the module's watch service.
			if (isActiveNodeCoordinator()) {
				unregisterFileListener(module.getModuleNameObject());
				registerListenerThatUsesListenerThread(module, workflowData);
				/* Set the retry values of the listener thread just started */
				IBISListenerThread listenerThread = moduleToListenerThreadMap.get(module.getModuleNameObject());
				// Never null: registerListenerThatUsesListenerThread has just put this thread into the
				// map.
				listenerThread.setRetry(0, 1);
			}
		} else if (module.getPluginName().equalsIgnoreCase("REST Connector")) {
			unregisterRESTListener(module.getModuleNameObject().getName());
			IBISPropertyHandler moduleProperties = getModuleProperties(module.getGlobalModuleData());
			registerRESTListener(module, moduleProperties, workflowData);
		} else if (WebServiceConnectorUtil.isPluginUsedForWebServiceListeners(module.getPluginName())) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("addListenerModule: WSConnector module " + module.getModuleNameObject().getName()
						+ ", pluginName " + module.getPluginName());
			}
			// Before doWSDeploymentAtStartup, web service modules are only queued. After it, they
			// are deployed at once.
			if (!isWaitForWebServiceDeployer) {
				registerWebService(module, workflowData, logExceptions);
			} else {
				// the module will be deployed later by doWSDeploymentAtStartup
				webServiceModulesToDeployAtStartup.put(module.getModuleNameObject().getName(), new ImmutablePair<>(module, workflowData));
			}
		} else if (module.getPluginName().equalsIgnoreCase("TCP/IP Connector")) {
			if (isActiveNodeCoordinator()) {
				unregisterTCPIpListener(module.getModuleNameObject().getName());
				if (tcpipConnector == null) {
					tcpipConnector = new TCPIPSocketConnector();
					tcpipConnector.startWorkers();
				}
				// The TCP/IP server socket is only opened on the coordinator. Any existing socket
				// for the module is stopped first.
				IBISPropertyHandler pHandler = new IBISPropertyHandler(getModuleProperties(module.getGlobalModuleData()));
				registerTCPIpListener(module, pHandler, workflowData.getWorkflowNameObject().getName());
			}
			Tracer.debug("addListenerModule: Listener:" + module + " has been added");
		} else if (module.getPluginName().equalsIgnoreCase("HTTP Connector") ||
				module.getPluginName().equalsIgnoreCase("RosettaNet HTTPS Connector") ||
				module.getPluginName().equalsIgnoreCase("AS2 Connector"))
		{
			IBISPropertyHandler pHandler = new IBISPropertyHandler(getModuleProperties(module.getGlobalModuleData()));
			// Without a ServerName property, no HTTP listener entry is recorded for this module.
			final String httpURL = pHandler.getProperty("ServerName");
			if (httpURL != null) {
				// Example: a ServerName ending in ".../ibis/servlet/IBISHTTPUploadServlet/orders"
				// gives "/orders". A URL without the servlet path gives "".
				String lastURLPart = getHTTPListenerLastURLPart(httpURL);

				if (Tracer.isDebugEnabled()) {
					Tracer.debug("Http listener configuration: httpURL=" + httpURL + ", lastURLPart=" + lastURLPart);
				}

				// All three HTTP tables use the lower-cased module name, so lookups must pass
				// lower-case names too.
				final String moduleNameLowerCase = module.getModuleNameObject().getName().toLowerCase();
				httpListenerURLsPerModule.put(moduleNameLowerCase, httpURL);
				httpListenerModules.put(moduleNameLowerCase, module);
				// With an empty suffix, the module is still stored by name, but no URL entry
				// points to it.
				if (StringUtil.isSet(lastURLPart)) {
					// put replaces any module already mapped to the same suffix.
					// getRegisteredHTTPListenerModuleNameForGivenURL is the check for such
					// clashes.
					httpListenerModulePerURLs.put(lastURLPart, moduleNameLowerCase);
				} else {
					Tracer.warn("Module '" + module.getModuleNameObject().getName()
							+ "' of type '" + module.getPluginName()
							+ "' (in user '" + module.getUser()
							+ "') has an invalid server URL: \n'" + httpURL + "'"
							+ "\nIt must contain the servlet path \""
							+ "/ibis/servlet/IBISHTTPUploadServlet/"
							+ "\" with a non-empty following path part.");
				}
			}
		} else if (module.getPluginName().equalsIgnoreCase("Web Application Connector")) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("addListenerModule: call addSystemUser for moduleName=" + module.getModuleNameObject().getName());
			}

			IBISPropertyHandler pHandler = new IBISPropertyHandler(
					getModuleProperties(module.getGlobalModuleData()));
			// The system user created here is deleted in removeNonWSListenerModule, using the
			// module's "Login" property.
			IBISController.getInstance().getWorkflowEngine().addSystemUser(module, pHandler,
					workflowData.getWorkflowNameObject().getName());
		} else if (module.getPluginName().equalsIgnoreCase("AS4 Connector")) {
			registerAndDeployAS4Listener(module, workflowData);
		} else if (module.getPluginName().equalsIgnoreCase("SAP Connector")) {
			// SAP threads are started only on the coordinator. They are also recorded in
			// sapModuleToListenerThreadMap so that maintenance mode skips them.
			if (isActiveNodeCoordinator()) {
			    registerListenerThatUsesListenerThread(module, workflowData);
					
			    // keep track of SAP listener threads, so they are left out
	    	    // when the maintenance mode is switched on or off
    	        IBISListenerThread listenerThread = moduleToListenerThreadMap.get(module.getModuleNameObject());
    	        sapModuleToListenerThreadMap.put(module.getModuleNameObject(), listenerThread);
			}
		} else if (module.getPluginName().equalsIgnoreCase("velnonex IS Connector")) {
			// do nothing - there is no listener to register
		} else if (module.getPluginName().equalsIgnoreCase("IGUASU Connector")) {
			IBISPropertyHandler pHandler = new IBISPropertyHandler(
					getModuleProperties(module.getGlobalModuleData()));
			String url = pHandler.getProperty("IguasuURL");
			IGUASUConnectorModel model = new IGUASUConnectorModel(pHandler);
			// A new connection is opened only when the URL is set and no session is open for it
			// yet. Otherwise listeners are pushed into the existing WebSocket connection.
			if (StringUtil.isSet(url) && !WebSocketSessionCache.isSessionOpen(url)) {
				new IGUASUConnectionHandler(iguasuWebSocketClientHandler).openIGUASUConnectionIgnoreError(model);
			} else {
				//push listeners in already existing WebSocket connection
				new IGUASUListenerHandler(new FlowFilePackageHandler()).pushListeners(url);
			}
		} else if (module.getPluginName().equalsIgnoreCase("BSI-AS4 Connector")) {
			// stop a listener thread left over for this module
			if (moduleToListenerThreadMap.containsKey(module.getModuleNameObject())) {
		    	unregisterListenerThatUsesListenerThread(module.getModuleNameObject());
			}
		} else {
		    // The generic listener thread path rejects modules that are also scheduled, with the
		    // "ListenerAndScheduler" error key.
		    if (module.getIsScheduled()) {
		        Tracer.error("addListenerModule: module can't be scheduled and listener at the same time");
			    throw new VelnonexException("ListenerAndScheduler");
		    }

		    registerListenerThatUsesListenerThread(module, workflowData);
		}
	}

	private AS4Registry getAS4Registry() throws VelnonexException {
		AS4Controller controller = AS4Controller.getInstance();
		return controller.getRegistry();
	}

	/**
	 * Register a new listener thread with the <code>module</code>-information.
	 * 
	 * @param module the listener module to register a new listener thread for
	 * @param workflowData the corresponding workflow for the module
	 * @throws VelnonexException
	 */
	private void registerListenerThatUsesListenerThread(
			WorkflowModuleData module,
			WorkflowData workflowData) throws VelnonexException {
		// At most one listener thread per module: a running thread is interrupted and removed
		// before its replacement is created.
		if (moduleToListenerThreadMap.containsKey(module.getModuleNameObject())) {
			unregisterListenerThatUsesListenerThread(module.getModuleNameObject());
		}
		IBISListenerThread thread = new IBISListenerThread(module, workflowData);
		// Put into the map before start(), so callers can find the thread right after this method
		// returns.
		moduleToListenerThreadMap.put(module.getModuleNameObject(), thread);
		thread.start();

		Tracer.debug("addListenerModule: IBISListenerThread for module '" + module + "' has been started");
	}

	/**
	 * Register the AS4 listener module and deploy the AS4 endpoint using the data
	 * from <code>module</code> and <code>workflowData</code>. If the <code>module</code>
	 * is a partner management listener, it is registered for all of its partner management settings.
	 * 
	 * @param module the AS4 listener module
	 * @param workflowData the corresponding workflow for the module
	 * @throws VelnonexException
	 */
	private void registerAndDeployAS4Listener(WorkflowModuleData module, WorkflowData workflowData) throws VelnonexException {
		if(module.getIsListenerConnector()) {
			String workflowName = workflowData.getWorkflowNameObject().getName();
			// A partner management listener is deployed once for each of its partner management
			// settings. Otherwise the module is deployed once.
			if (AS4PartnerManagementUtils.isPMListener(workflowData, module)) {
				registerAndDeployAS4PMListener(module, workflowName);
			} else {
				getAS4Registry().registerAndDeployListenerModule(workflowName, module.getGlobalModuleData());
			}
		}
	}

	/**
	 * Registers and deploys the listener module for all of its partner management AS4 settings.
	 * 
	 * This method works only for the partner management enabled AS4 Connector.
	 * 
	 * @param moduleData the AS4 connector module data
	 * @param workflowName name of the corresponding workflow
	 * @throws VelnonexException
	 */
	private void registerAndDeployAS4PMListener(WorkflowModuleData moduleData, String workflowName) throws VelnonexException {
		IBISWorkflowEngine workflowEngine = IBISController.getInstance().getWorkflowEngine();

		List<AS4PartnerManagementSetting> findings = AS4PartnerManagementUtils.getAllAS4PartnerManagementSettings(workflowEngine, moduleData, workflowName);
		getAS4Registry().registerAndDeployListenerModuleForPartnerManagement(findings, moduleData.getGlobalModuleData());
	}

	/**
	 * Unregisters the AS4 listener module and undeploy the AS4 endpoint using the data
	 * from <code>module</code> and <code>workflowData</code>. If the <code>module</code>
	 * is a partner management listener, all of its partner management settings are undeployed.
	 * 
	 * @param module the AS4 listener module
	 * @param workflowData the corresponding workflowData for the module
	 * @return false if unregistering failed
	 */
	private boolean unregisterAndUndeployAS4Listener(WorkflowModuleData module, WorkflowData workflowData) {
		try {
			String workflowName = workflowData.getWorkflowNameObject().getName();
			if (AS4PartnerManagementUtils.isPMListener(workflowData, module)) {
				unregisterAndUndeployAS4PMListener(module, workflowName);
			} else {
				getAS4Registry().unregisterAndUndeployListenerModule(module.getGlobalModuleData());
			}

			// False only when the AS4 registry throws VelnonexException. The error is traced, not
			// rethrown.
			return true;
		} catch (VelnonexException e) {
			Tracer.error("Unable to unregister AS4 listener module=" + module.getModuleNameObject().getName(), e);
			return false;
		}
	}

	/**
	 * Unregisters and undeploys the listener module for all of its partner management AS4 settings.
	 * 
	 * @param module The AS4 listener module
	 * @param workflowName name of the corresponding workflow
	 * @throws VelnonexException
	 */
	private void unregisterAndUndeployAS4PMListener(WorkflowModuleData module, String workflowName) throws VelnonexException {
		IBISWorkflowEngine workflowEngine = IBISController.getInstance().getWorkflowEngine();

		List<AS4PartnerManagementSetting> findings = AS4PartnerManagementUtils.getAllAS4PartnerManagementSettings(workflowEngine, module, workflowName);
		getAS4Registry().unregisterAndUndeployListenerModuleForPartnerManagement(findings, module.getGlobalModuleData());
	}

	private boolean isActiveNodeCoordinator() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("isActiveNodeCoordinator: isActiveNodeCoordinator = " + isActiveNodeCoordinator);
		}
		return isActiveNodeCoordinator;
	}
	
	private synchronized void setActiveNodeCoordinator(boolean coordinator) {
		isActiveNodeCoordinator = coordinator;
	}

	/**
	 * @return Current state if local maintenance mode is ON or OFF
	 */
	private static boolean isLocalMaintenanceMode () {
		return IBISController.getNodeConfiguration().isLocalMaintenanceMode();
	}
	
	/**
	 * Check during server startup if current node is the active node coordinator.
	 * This should set the correct behavior for the active listeners (they should be deployed only on the coordinator). 
	 */
	public void checkOfActiveNodeCoordinatorChangeOnServerStartup() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("checkOfActiveNodeCoordinatorChangeOnServerStartup ...");
		}
		// Sets the flag from the provider at startup and starts the coordinator-only listeners if
		// this node is coordinator. Otherwise only the flag is cleared.
		if (ServerComponentRegistry.getInstance().getActiveNodeCoordinatorProvider().isActiveNodeCoordinator()) {
			setActiveNodeCoordinator(true);
			
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("checkOfActiveNodeCoordinatorChangeOnServerStartup: active coordinator changed to current node: " + getCacheManager().getNodeName());
			}
			
			// may need to switch on/off listeners here
			updateActiveListenersAfterActiveNodeCoordinatorChange();
		} else {
			
			setActiveNodeCoordinator(false);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("checkOfActiveNodeCoordinatorChangeOnServerStartup: ignore - current node is not active coordinator");
			}
		}
	}

	public static Collection<String> getHTTPListenerModuleNames() {
		// A live view of the Hashtable's keys, which are lower-cased module names. Later puts and
		// removes show through it.
		return httpListenerURLsPerModule.keySet();
	}

	public static String getHTTPListenerURL(String moduleNameLC) {
		return httpListenerURLsPerModule.get(moduleNameLC);
	}

	public static WorkflowModuleData getHTTPListenerModuleData(String moduleNameLC) {
		return httpListenerModules.get(moduleNameLC);
	}

	/**
	 * Returns the part of an HTTP listener URL following "/IBISHTTPUploadServlet"
	 * 
	 * @param completeURL
	 * @return the last path part with the preceding slash;<br/>
	 *     an empty value if completeURL contains only the servlet path or does not contain it at all
	 */
	private static String getHTTPListenerLastURLPart(String completeURL) {
		// StringUtils.substringAfter returns "" when the servlet path is absent and everything
		// after its first occurrence otherwise. Example: ".../IBISHTTPUploadServlet/orders" gives
		// "/orders".
		return StringUtils.substringAfter(completeURL, "/IBISHTTPUploadServlet");
	}
	
	/**
	 * Find an already registered HTTP listener module with the same URL that <code>modulePropertyHandler</code> has
	 * 
	 * @param modulePropertyHandler
	 * @param moduleName a module name
	 * @return the name of another module with the same URL or NULL if there is none;<p>
	 *         if the URL is missing or invalid, NULL is also returned
	 */
	public String getRegisteredHTTPListenerModuleNameForGivenURL(IBISPropertyHandler modulePropertyHandler, String moduleName) {
		final String httpURL = modulePropertyHandler.getProperty("ServerName");
		String returnValue = null;
		if (httpURL != null) {
			final String lastURLPart = getHTTPListenerLastURLPart(httpURL);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getRegisteredHTTPListenerModuleNameForGivenURL: moduleName=" + moduleName + ", httpURL=" + httpURL + ", lastURLPart=" + lastURLPart);
			}

			// The suffix lookup is case-sensitive. An empty suffix never matches, because
			// addListenerModule never stores an empty key.
			String alreadyExistsModuleName = httpListenerModulePerURLs.get(lastURLPart);
			// Module names are compared case-insensitively, so a module is never reported as
			// clashing with itself.
			if (alreadyExistsModuleName != null && !alreadyExistsModuleName.equalsIgnoreCase(moduleName)) {
				returnValue = alreadyExistsModuleName;
			}
		}

		if(Tracer.isDebugEnabled()) {
			Tracer.debug("getRegisteredHTTPListenerModuleNameForGivenURL: returning " + returnValue);
		}

		return returnValue;
	}

	protected static IBISPropertyHandler getModuleProperties(GlobalModuleData moduleData) {
		Tracer.debugf("getModuleProperties: moduleName = %s", moduleData);

		IBISPropertyHandler moduleProperties = IBISCore.getAACModelDataFacade().getModulePropertiesForVersion(moduleData);
		Tracer.debugf("getModuleProperties: moduleProperties = %s", moduleProperties);

		// Callers always get a handler back. Missing properties give an empty one instead of null.
		return (moduleProperties == null) ? new IBISPropertyHandler() : moduleProperties;
	}

	/**
	 * Stop a listener module that has previously been started by calling {@linkplain #addListenerModule(WorkflowModuleData, WorkflowData, boolean)}
	 *
	 * @param wfModuleData
	 * @param workflowName
	 */
	public void removeListenerModule(WorkflowModuleData wfModuleData, String workflowName) {
		Tracer.debugf("removeListenerModule: moduleName = %s, workflowName = %s", wfModuleData.getModuleNameObject().getName(), workflowName);

		// File Connector modules are stopped even when they are not flagged as listener
		// connectors, so their thread and watch service are still released.
		if (!wfModuleData.getIsListenerConnector() && !"File Connector".equalsIgnoreCase(wfModuleData.getPluginName())) {
			Tracer.debug("removeListenerModule: module is not a listener, return");
			return;
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("removeListenerModule: module = " + wfModuleData);
		}

		if (WebServiceConnectorUtil.isPluginUsedForWebServiceListeners(wfModuleData.getPluginName())) {
			unregisterWebService(wfModuleData, workflowName);
		} else {
			removeNonWSListenerModule(wfModuleData.getGlobalModuleData());
		}
	}

	/*
	 * Helper method to remove a listener module.
	 */
	public void removeListenerModule(GlobalModuleData module) {
		// Unlike the WorkflowModuleData overload, this one does not check whether the module is a
		// listener.
		if(WebServiceConnectorUtil.isPluginUsedForWebServiceListeners(module.getPluginName())) {
			unregisterWebService(module.getModuleNameObject().getName());
		} else {
			removeNonWSListenerModule(module);
		}
	}

	private void removeNonWSListenerModule(GlobalModuleData module) {
		if (module == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("removeListenerModule: module is null, nothing to do");
			}
			return;
		}
		final String moduleName = module.getModuleNameObject().getName();
		final String moduleNameLC = moduleName.toLowerCase();
		final String pluginName = module.getPluginName();

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("removeListenerModule: moduleName = " + moduleName + ", pluginName=" + pluginName);
		}

		if (pluginName.equalsIgnoreCase("JMS Connector")) {
			unregisterJMSListener(moduleName);
		} else if (pluginName.equalsIgnoreCase("RabbitMQ Connector")) {
			unregisterRabbitMQListener(moduleName);
		} else if (pluginName.equalsIgnoreCase("REST Connector")) {
			unregisterRESTListener(moduleName);
		} else if (pluginName.equalsIgnoreCase("TCP/IP Connector")) {
			unregisterTCPIpListener(moduleName);
		} else if (pluginName.equalsIgnoreCase("HTTP Connector") ||
				pluginName.equalsIgnoreCase("RosettaNet HTTPS Connector") ||
				pluginName.equalsIgnoreCase("AS2 Connector"))
		{
			// Only modules registered with a ServerName have entries. The URL suffix key is
			// derived again from the stored URL.
			if (httpListenerURLsPerModule.get(moduleNameLC) != null) {
				final String httpURL = httpListenerURLsPerModule.get(moduleNameLC);
				httpListenerURLsPerModule.remove(moduleNameLC);
				httpListenerModules.remove(moduleNameLC);
				httpListenerModulePerURLs.remove(getHTTPListenerLastURLPart(httpURL));
				Tracer.debug("httpURL for HTTP listener removed");
			}
		} else if (pluginName.equalsIgnoreCase("Web Application Connector")) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("removeListenerModule: call deleteSystemUser for moduleName=" + moduleName);
			}
			try {
				IBISPropertyHandler pHandler = getModuleProperties(module);
				// Without a "Login" property the system user cannot be found, so it is left in
				// place and a warning is logged.
				String loginString = pHandler.getProperty(LOGIN);
				if (loginString != null) {
					IBISController.getInstance().getWorkflowEngine()
							.deleteSystemUser(module, "", loginString, true);
				} else {
					Tracer.warn("removeListenerModule: cannot delete SystemUser for module " + moduleName
							+ "; module properties or 'login' property not found");
				}
			} catch (VelnonexException ex) {
				Tracer.warn("removeListenerModule: error deleting system user for module " + moduleName, ex);
			}
		} else if (pluginName.equalsIgnoreCase("AS4 Connector")) { 
			IBISWorkflowEngine workflowEngine = IBISController.getInstance().getWorkflowEngine();
			// AS4 undeployment needs the workflow module and its workflow. If the module is not
			// found in any workflow, nothing is undeployed.
			WorkflowModuleData workflowModuleData = workflowEngine.getModuleFromWorkflow(moduleName);
			if(workflowModuleData != null) {
				String workflowName = workflowModuleData.getWorkflowName();
				WorkflowData workflowData = workflowEngine.getWorkflowData(workflowName);
				unregisterAndUndeployAS4Listener(workflowModuleData, workflowData);
			}
		} else if (module.getPluginName().equalsIgnoreCase("SAP Connector")) {
			// SAP threads are removed from both maps, so maintenance mode handling no longer sees
			// them.
			unregisterListenerThatUsesListenerThread(module.getModuleNameObject());
			sapModuleToListenerThreadMap.remove(module.getModuleNameObject());
		} else if(module.getPluginName().equalsIgnoreCase("File Connector")) {
			unregisterFileListener(module.getModuleNameObject());
		} else {
			unregisterListenerThatUsesListenerThread(module.getModuleNameObject());
		}
	}

	/**
	 * Interrupt the listener thread and close the watch service of the file connector module
	 *
	 * @param moduleName
	 */
	private void unregisterFileListener(ModuleName moduleName) {
		unregisterListenerThatUsesListenerThread(moduleName);
		FileConnector.closeWatchService(moduleName.getName());
	}

	/**
	 * Interrupts the <code>moduleToListenerThreadMap</code>-entry associated with the <code>moduleName</code>.
	 *
	 * @param moduleName
	 */
	private void unregisterListenerThatUsesListenerThread(ModuleName moduleName) {
		// Removing before interrupting means a module without a thread is a no-op, and a second
		// call does nothing.
		IBISListenerThread thread = moduleToListenerThreadMap.remove(moduleName);
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Update a listener module
	 * @param module
	 * @param workflowData
	 * @throws VelnonexException
	 */
	public void updateListenerModule (WorkflowModuleData module, WorkflowData workflowData) throws VelnonexException {

		Tracer.debugf("updateListenerModule: module = %s, workflow = %s", module, workflowData);
		// The running thread's workflow name is copied to the module so that removal uses the name
		// the listener was started under.
		IBISListenerThread thread = moduleToListenerThreadMap.get(module.getModuleNameObject());
		if (thread != null) {
			// take over the workflow name of the running listener thread
			module.setWorkflowName(thread.getWorkflowName());
		}
		/*
		 * remove the existing listener first, so that the same listener is not running twice
		 */
		removeListenerModule(module, module.getWorkflowName());
		// logExceptions is false here. A failure is thrown to the caller after the old listener
		// has already been removed.
		addListenerModule(module, workflowData, false);
	}

	/**
	 * Starts all the listener modules of the given <code>workflow</code>, if it is active.
	 *
	 * @param workflow
	 *            The workflow whose modules will be checked if they are
	 *            listeners and will be started in that case
	 * @param suppressException
	 *            if true, errors are only written to the system log and not thrown
	 * @throws VelnonexException
	 */
	public void addWorkflow(WorkflowData workflow, boolean suppressException) throws VelnonexException {

		if (!workflow.getIsActive()) {
			Tracer.debugf("addWorkflow: workflow '%s' is not active, doing nothing", workflow);
			return;
		}

		Vector<WorkflowModuleData> modules = workflow.getModuleList();
		if (modules.isEmpty()) {
			Tracer.debugf("addWorkflow: workflow '%s' doesn't contain any modules, doing nothing", workflow);
			return;
		}

		Tracer.debugf("addWorkflow: workflow '%s'", workflow);

		boolean logExceptions = true;
		for (WorkflowModuleData module : modules) {
			try {
				if (module.getIsListenerConnector()) {
					// Set before the module is added, because registerJMSListener reads the
					// workflow name from the module.
					module.setWorkflowName(workflow.getWorkflowNameObject().getName());
					addListenerModule(module, workflow, logExceptions);
				}

				// Communication cloud modules in system diagrams also register the AS4 and JMS
				// partner management listeners they refer to.
				if (workflow.getWorkflowType().equals("systemdiagram") && module.getWorkflowModuleType().equals("sdCommunicationCloud")) {
					registerAS4PMListenersForGivenCloudModule(module);
					registerJMSPMListenersForGivenCloudModule(module);
				}
			} catch (VelnonexException e) {
				addErrorToSystemLog(
						module.getModuleNameAndId(),
						workflow.getWorkflowNameObject().getName(),
						workflow.getPriority(),
						e);
				if (!suppressException) {
					throw e;
				}
			}
		}
	}

	/**
	 * Write a error log entry to the system log.
	 * 
	 * @param moduleName
	 * @param workflowName
	 * @param priority processing priority
	 * @param exception
	 */
	private void addErrorToSystemLog(String moduleName, String workflowName, String priority, Exception exception) {
		/*
		 * log it under root
		 */
		String user = "root";
		List<LogData> logDataList = createLogDataList(workflowName, getMessageFrom(exception));
		final boolean errorFound = true;
		LoggingSubject loggingSubject = new LoggingSubject(workflowName, priority);
		IBISController.getInstance().getLoggerInstance().logMessage(user, logDataList, loggingSubject, moduleName, errorFound);
	}

	private String getMessageFrom(Exception exception) {
		if (exception instanceof VelnonexException) {
			return ((VelnonexException)exception).getFormattedMessageForLog();
		}
		// use the standard one
		return exception.getMessage();
	}

	/**
	 * Create a LogData object with the given values and system default values.
	 * 
	 * @param workflowName
	 * @param message
	 * @return A list with the LogData object
	 */
	private List<LogData> createLogDataList(String workflowName, String message) {

		final String now = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds();

		LogData logData = new LogData("0", workflowName, "NotOK", SYSTEM,
				SYSTEM, SYSTEM, SYSTEM, "", "", "0", "", "", "0", now, now, now,
				message, "", false, "");

		List<LogData> logDataList = new LinkedList<>();
		logDataList.add(logData);
		return logDataList;
	}

	private void registerAS4PMListenersForGivenCloudModule(WorkflowModuleData module) throws VelnonexException {
		Tracer.debugf("registerAS4PMListenersForGivenCloudModule; module=%s", module);

		AS4PartnerManagementTWDataMapper mapper = AS4PartnerManagementTWDataMapper.getAS4PartnerManagementTWDataMapper(module, IBISController.getInstance().getWorkflowEngine());
		Map<String, WorkflowModuleData> as4moduleName2ModuleDataMap = mapper.getModuleName2ModuleDataMap();
		SetMultimap<String, AS4PartnerManagementSetting> moduleName2PartnerManagementSettingsMap = mapper.getModuleName2PartnerManagementSettingsMap();

		if(!as4moduleName2ModuleDataMap.isEmpty()) {
			for(Map.Entry<String, WorkflowModuleData> entry : as4moduleName2ModuleDataMap.entrySet()) {
				String as4moduleName = entry.getKey();
				WorkflowModuleData as4moduleData = entry.getValue();

				if(!as4moduleData.getIsActive()) {
					Tracer.debugf("registerAS4PMListenersForGivenCloudModule: skipping inactive AS4 module '%s'", as4moduleData);
					continue;
				}

				// AS4 modules in a communication cloud are only deployed when both the module and
				// its active or head workflow are active.
				WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getActiveOrHeadWorkflowData(as4moduleData.getWorkflowName());
				if(!workflowData.getIsActive()) {
					Tracer.debugf("registerAS4PMListenersForGivenCloudModule: skipping AS4 module '%s' in inactive workflow '%s'", as4moduleData, workflowData);
					continue;
				}

				// The settings set is copied into a list for the registry call. A module name
				// without settings gives an empty list.
				ArrayList<AS4PartnerManagementSetting> as4PartnerManagementSettings = new ArrayList<>(moduleName2PartnerManagementSettingsMap.get(as4moduleName));
				getAS4Registry().registerAndDeployListenerModuleForPartnerManagement(as4PartnerManagementSettings, as4moduleData.getGlobalModuleData());
			}
		}
	}

	/**
	 * Removes the listeners of the given workflow.
	 *
	 * @param workflow
	 *            The workflow whose modules have listeners to be stopped
	 */
	public void removeWorkflow(WorkflowData workflow) {

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("removeWorkflow: workflow" + workflow);
		}

		for (WorkflowModuleData moduleData: workflow.getModuleList()) {

            if (workflow.getWorkflowType().equals("systemdiagram") && moduleData.getWorkflowModuleType().equals("sdCommunicationCloud")) {
				// Partner management listeners of a cloud module are removed before the module
				// itself.
				unregisterAS4PMListenersForGivenCloudModule(workflow, moduleData);
				unregisterJMSPMListenersForGivenCloudModule(moduleData);
			}

			removeListenerModule(moduleData, workflow.getWorkflowNameObject().getName());
		}
	}

	/**
	 * Unregisters and undeploys the partner management AS4 listeners of the given cloud module.
	 *
	 * @param workflow
	 * @param moduleData
	 */
	private void unregisterAS4PMListenersForGivenCloudModule(WorkflowData workflow, WorkflowModuleData moduleData) {
		AS4PartnerManagementTWDataMapper mapper = AS4PartnerManagementTWDataMapper.getAS4PartnerManagementTWDataMapper(moduleData, IBISController.getInstance().getWorkflowEngine());
		Map<String, WorkflowModuleData> as4moduleName2ModuleDataMap = mapper.getModuleName2ModuleDataMap();
		SetMultimap<String, AS4PartnerManagementSetting> moduleName2PartnerManagementSettingsMap = mapper.getModuleName2PartnerManagementSettingsMap();

		if(!as4moduleName2ModuleDataMap.isEmpty()) {
			for(Map.Entry<String, WorkflowModuleData> entry : as4moduleName2ModuleDataMap.entrySet()) {
				String as4moduleName = entry.getKey();
				WorkflowModuleData as4moduleData = entry.getValue();

				ArrayList<AS4PartnerManagementSetting> as4PartnerManagementSettings = new ArrayList<>(moduleName2PartnerManagementSettingsMap.get(as4moduleName));

				try {
					getAS4Registry().unregisterAndUndeployListenerModuleForPartnerManagement(as4PartnerManagementSettings, as4moduleData.getGlobalModuleData());
				} catch (VelnonexException e) {
					// A failure for one AS4 module is traced, and the remaining modules are still
					// undeployed.
					Tracer.error("removeWorkflow: error removing workflow '" + workflow.getWorkflowNameObject().getName() + "'", e);
				}
			}
		}
	}

	/**
	 * Stops the listeners of the old workflow and starts the listeners of the new workflow.
	 *
	 * @param oldWorkflowData
	 * @param workflow
	 * @throws VelnonexException
	 */
	public void updateWorkflow (WorkflowData oldWorkflowData, WorkflowData workflow) throws VelnonexException {

		if (Tracer.isDebugEnabled()) {
			Tracer.log("updateWorkflow: workflowName = " + workflow);
		}

		/* stop all listeners of old and delete */
		removeWorkflow(oldWorkflowData);

		/* add new modules */
		addWorkflow(workflow, false);
	}

	/**
	 * Stops all listeners of the engine.
	 */
	public void stopIBISListenerEngine() {

		if (Tracer.isDebugEnabled()) {
			Tracer.warn("stopIBISListenerEngine:");
		}
		// The JMS connection pool is closed even when no JMS listener was ever started.
		if (ibisJmsConnector != null) {
			ibisJmsConnector.stopJMSListener();
			ibisJmsConnector = null;

		}
		JMSConnector.closeConnectionPool();

		for (IBISListenerThread thread: moduleToListenerThreadMap.values()) {
			try {
				Tracer.warn("stopIBISListenerEngine: interrupt and stop thread " + thread);
				thread.interrupt();
				thread.stop();
			} catch (Exception t) {
				// ignore; must stop all the threads
				Tracer.debug("Failed stopping thread");
				Tracer.debug(t);
			}
		}

		// Static connectors are reset to null, so a later engine creates them again lazily.
		if (rabbitMQListenerRegistry != null) {
			rabbitMQListenerRegistry.stopRabbitMQListener();
			rabbitMQListenerRegistry = null;
		}

		if (tcpipConnector != null) {
			tcpipConnector.stopWorkers();
			tcpipConnector = null;
		}

		/* remove references */
		moduleToListenerThreadMap = null;
		// With both thread maps null, later calls that look up listener threads on this instance
		// throw NullPointerException. This instance cannot be reused after stopping.
		sapModuleToListenerThreadMap = null;
		axis2Handler = null;

		System.runFinalization();
	}

	/**
	 * Register a module as TCP/IP server connector.
	 * 
	 * @param module
	 * @param pHandler
	 * @param workflowName
	 * 
	 * @throws VelnonexException
	 *             if something goes wrong registering the listener
	 */
	public void registerTCPIpListener(WorkflowModuleData module,
										 IBISPropertyHandler pHandler,
										 String workflowName)
			throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("registerTCPIpListener: module = " + module
				+ ", workflowName = " + workflowName);
		}
		// The connector and its workers are created on first use.
		if (tcpipConnector == null) {
			tcpipConnector = new TCPIPSocketConnector();
			tcpipConnector.startWorkers();
		}
			
		tcpipConnector.startServerSocket(module, pHandler, workflowName);
	}
	
	/**
	 * Unregister a TCP/IP server connector module
	 * 
	 * @param moduleName connector module name
	 */
	public void unregisterTCPIpListener(String moduleName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("unregisterTCPIpListener:");
		}		
		// A null module name or a missing connector is a no-op. Errors are traced, not rethrown.
		if (tcpipConnector != null && moduleName != null) {
			try {
				tcpipConnector.stopServerSocket(moduleName);
			}
			catch (VelnonexException ex) {
				Tracer.error("unregisterTCPIpListener:", ex);
			}
		}
	}

	/**
	 * Register a JMS listener, on the active node coordinator if the current
	 * node is not the coordinator.
	 * 
	 * @param workflowName
	 * @param module
	 * @param propertyStreams
	 * @param processId
	 * @param globalPId
	 * @throws VelnonexException
	 */
	public void registerJMSListenerOnCoordinator(String workflowName,
			WorkflowModuleData module,
			InputStream[] propertyStreams,
			String processId,
			String globalPId) throws VelnonexException {
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("registerJMSListenerOnCoordinator: workflowName = " + workflowName 
					+ ", module = " + module
					+ ", processId = " + processId
					+ ", globalPId = " + globalPId);
		}
		// Only the first two streams are read. An array with fewer than two entries throws
		// ArrayIndexOutOfBoundsException.
		IBISPropertyHandler[] ph = new IBISPropertyHandler[] {
				new IBISPropertyHandler(propertyStreams[0]),
				new IBISPropertyHandler(propertyStreams[1])};
		
		// On the coordinator the listener is registered locally, with registerOnExecution true.
		// Otherwise the request is sent to the coordinator, whose callable passes false.
		if (isActiveNodeCoordinator()) {
			registerJMSListener(module, ph, processId, globalPId, true);
		} else {
			try {
				NodeName activeNodeCoordinatorNode =  ServerComponentRegistry.getInstance().getActiveNodeCoordinatorProvider().getCoordinatorNode();
				// With no coordinator node known, the listener is not registered anywhere and no
				// error is raised.
				if (activeNodeCoordinatorNode != null) {
					// Only names and the module id are sent. The coordinator looks the module up
					// again in its own workflow data.
					OnNodeExecutor<Void> onCoordinatorExecutor = new OnNodeExecutor<Void>(
							new RegisterJMSListenerCallable(
									workflowName, 
									module.getModuleNameObject().getName(),
									module.getModuleId(),
									processId, 
									ph, 
									globalPId),
							activeNodeCoordinatorNode);
					onCoordinatorExecutor.execute();
				}
			}
			catch (VelnonexException ex) {
				Tracer.error("registerJMSListenerOnCoordinator: ignore", ex);
			}
		}
	}

	/**
	 * Register a JMS listener
	 * 
	 * @param module JMS listener module
	 * @param propertyStreams
	 * @param processId
	 * @param globalPId
	 * @param registerOnExecution
	 * @throws VelnonexException
	 */
	public void registerJMSListener(
			WorkflowModuleData module,
			IBISPropertyHandler[] propertyStreams,
			String processId,
			String globalPId,
			boolean registerOnExecution) throws VelnonexException {
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("registerJMSListener: module = " + module
				+ ", processId = " + processId);
		}
		
		// The connector is created and started on first use.
		if (ibisJmsConnector == null) {
			ibisJmsConnector = new JMSConnector();
			ibisJmsConnector.startListener();
		}
		
		String workflowName = module.getWorkflowName();
		// The module's workflow name must be set, and it is lower-cased for the lookup.
		WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName.toLowerCase());
		// A partner management listener is registered once for each of its partner management
		// settings. Otherwise a single message listener is registered.
		if(JMSPartnerManagementUtils.isPMListener(workflowData, module)) {
			
			registerJMSPMListener(module, processId, globalPId, registerOnExecution);	
			
		} else {
			ibisJmsConnector.registerMessageListener(module, propertyStreams, processId, globalPId, registerOnExecution);
		}
	}
	
	/**
	 * Unregister JMS listener
	 * @param moduleName JMS listener module name
	 */
	public void unregisterJMSListener(String moduleName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("unregisterJMSListener: moduleName = " + moduleName);
		}		
		// A null process id selects the connector call without a process id.
		unregisterJMSListener(moduleName, null);
	}
	
	/**
	 * Unregister JMS listener. The unregister request is delivered at
	 * the active node coordinator.
	 * 
	 * @param moduleName JMS listener module name
	 */
	public void unregisterJMSListenerOnCoordinator(
			String moduleName,
			String processId) {
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("unregisterJMSListenerOnCoordinator: moduleName = " + moduleName 
					+ ", processId = " + processId);
		}
		try {
			// The request always goes to the coordinator node. With no coordinator known, nothing
			// happens.
			NodeName activeNodeCoordinatorNode =  ServerComponentRegistry.getInstance().getActiveNodeCoordinatorProvider().getCoordinatorNode();
			if (activeNodeCoordinatorNode != null) {
				OnNodeExecutor<Void> onCoordinatorExecutor = new OnNodeExecutor<Void>(
						new UnregisterJMSListenerCallable(moduleName, processId), 
						activeNodeCoordinatorNode);
				onCoordinatorExecutor.execute();
			}
		}
		catch (VelnonexException ex) {
			Tracer.error("unregisterJMSListenerOnCoordinator: ignore", ex);
		}
	}
	
	/**
	 * Unregister JMS listener with process id
	 * 
	 * @param moduleName JMS listener module name
	 * @param processId process id
	 */
	public void unregisterJMSListener(String moduleName, String processId) {
		Tracer.debugf("unregisterJMSListener: moduleName = %s", moduleName);
		
		if (ibisJmsConnector != null && moduleName != null) {
			if (processId == null) {
				ibisJmsConnector.unregisterMessageListener(moduleName);
			}
			else {
				ibisJmsConnector.unregisterMessageListener(moduleName, processId);
			}
		}
		
	
	}

	private void registerJMSPMListener(WorkflowModuleData moduleData, String processId, String globalPId, boolean registerOnExecution) throws VelnonexException {
		IBISWorkflowEngine workflowEngine = IBISController.getInstance().getWorkflowEngine();
		String workflowName = moduleData.getWorkflowName();

		List<JMSPartnerManagementSetting> findings = JMSPartnerManagementUtils.getAllJMSPartnerManagementSettings(workflowEngine, moduleData, workflowName);

		// Relies on ibisJmsConnector, which registerJMSListener creates before calling this.
		ibisJmsConnector.registerMessageListenerForPM(findings, moduleData, processId, globalPId, registerOnExecution);
	}

	private void registerJMSPMListenersForGivenCloudModule(WorkflowModuleData module) throws VelnonexException {
		Tracer.debugf("registerJMSPMListenersForGivenCloudModule; module=%s", module);

		JMSPartnerManagementTWDataMapper mapper = JMSPartnerManagementTWDataMapper.getJMSPartnerManagementTWDataMapper(module, IBISController.getInstance().getWorkflowEngine());
		Map<String, WorkflowModuleData> jmsModuleName2ModuleDataMap = mapper.getModuleName2ModuleDataMap();
		SetMultimap<String, JMSPartnerManagementSetting> moduleName2PartnerManagementSettingsMap = mapper.getModuleName2PartnerManagementSettingsMap();

		if(!jmsModuleName2ModuleDataMap.isEmpty()) {
			for(Map.Entry<String, WorkflowModuleData> entry : jmsModuleName2ModuleDataMap.entrySet()) {
				String jmsModuleName = entry.getKey();
				WorkflowModuleData jmsModuleData = entry.getValue();

				// Both checks run, so each reason for skipping is traced.
				boolean isActive = true;

				if(!jmsModuleData.getIsActive()) {
					Tracer.debugf("registerJMSPMListenersForGivenCloudModule: skipping inactive JMS module '%s'", jmsModuleData);
					isActive = false;
				}

				WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getActiveOrHeadWorkflowData(jmsModuleData.getWorkflowName());
				if(!workflowData.getIsActive()) {
					Tracer.debugf("registerJMSPMListenersForGivenCloudModule: skipping JMS module '%s' in inactive workflow '%s'", jmsModuleData, workflowData);
					isActive = false;
				}

				if(!isActive) {
					continue;
				}

				ArrayList<JMSPartnerManagementSetting> jmsPartnerManagementSettings = new ArrayList<>(moduleName2PartnerManagementSettingsMap.get(jmsModuleName));
				if (ibisJmsConnector == null) {
					ibisJmsConnector = new JMSConnector();
					ibisJmsConnector.startListener();
				}
				// Cloud-driven registrations carry no process id and no global process id.
				ibisJmsConnector.registerMessageListenerForPM(jmsPartnerManagementSettings, jmsModuleData, null, null, false);
			}
		}
	}

	private void unregisterJMSPMListenersForGivenCloudModule(WorkflowModuleData moduleData) {
		JMSPartnerManagementTWDataMapper mapper = JMSPartnerManagementTWDataMapper.getJMSPartnerManagementTWDataMapper(moduleData, IBISController.getInstance().getWorkflowEngine());
		Map<String, WorkflowModuleData> jmsmoduleName2ModuleDataMap = mapper.getModuleName2ModuleDataMap();

		if(!jmsmoduleName2ModuleDataMap.isEmpty()) {
			for(Map.Entry<String, WorkflowModuleData> entry : jmsmoduleName2ModuleDataMap.entrySet()) {
				String jmsmoduleName = entry.getKey();
				ibisJmsConnector.unregisterMessageListener(jmsmoduleName);
			}
		}
	}

	/**
	 * Register a RabbitMQ listener
	 * 
	 * @param module RabbitMQ listener module
	 * @param propertyStreams
	 * @param processId
	 * @param globalPId
	 * @throws VelnonexException
	 */
	public void registerRabbitMQListener(
			WorkflowModuleData module,
			IBISPropertyHandler[] propertyStreams,
			String processId,
			String globalPId) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("registerRabbitMQListener: module = " + module
				+ ", processId = " + processId);
		}
		
		// Created on first use. Unlike the JMS connector, no separate start call is made here.
		if (rabbitMQListenerRegistry == null) {
			rabbitMQListenerRegistry = new RabbitMQListenerRegistry();
		}
		rabbitMQListenerRegistry.registerMessageListener(module, propertyStreams, processId, globalPId);
	}
	
	/**
	 * Unregister a RabbitMQ listener
	 * 
	 * @param moduleName RabbitMQ listener module name
	 */
	public void unregisterRabbitMQListener(String moduleName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("unregisterRabbitMQListener: moduleName = " + moduleName);
		}		
		unregisterRabbitMQListener(moduleName, null);
	}
	
	/**
	 * Unregister a RabbitMQ listener on an active node coordinator
	 * 
	 * @param moduleName RabbitMQ listener module name
	 */
	public void unregisterRabbitMQListenerOnCoordinator(
			String moduleName,
			String processId) {
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("unregisterJMSListenerOnCoordinator: moduleName = " + moduleName 
					+ ", processId = " + processId);
		}
		try {
			NodeName activeNodeCoordinatorNode =  ServerComponentRegistry.getInstance().getActiveNodeCoordinatorProvider().getCoordinatorNode();
			if (activeNodeCoordinatorNode != null) {
				OnNodeExecutor<Void> onCoordinatorExecutor = new OnNodeExecutor<Void>(
						new UnregisterRabbitMQListenerCallable(moduleName, processId), 
						activeNodeCoordinatorNode);
				onCoordinatorExecutor.execute();
			}
		}
		catch (VelnonexException ex) {
			Tracer.error("unregisterRabbitMQListenerOnCoordinator: ignore", ex);
		}
	}
	
	/**
	 * Unregister a RabbitMQ listener with process id
	 * 
	 * @param moduleName RabbitMQ listener module name
	 * @param processId process id
	 */
	public void unregisterRabbitMQListener(String moduleName, String processId) {
		Tracer.debugf("unregisterRabbitMQListener: moduleName = %s", moduleName);
		
		if (rabbitMQListenerRegistry != null && moduleName != null) {
			// A null process id selects the registry call without a process id.
			if (processId == null) {
				rabbitMQListenerRegistry.unregisterMessageListener(moduleName);
			}
			else {
				rabbitMQListenerRegistry.unregisterMessageListener(moduleName, processId);
			}
		}
		
	
	}
	
	private void registerRESTListener(WorkflowModuleData moduleData, IBISPropertyHandler moduleProperties, WorkflowData workflowData) throws VelnonexException {
		RESTConnectorsRegistry.getInstance().deployWorkflowModule(
			moduleData.getModuleNameObject().getName(),
			moduleData.getComment(),
			workflowData.getWorkflowNameObject().getName(),
			moduleData.getUser(), 
			moduleProperties);
	}

	private void unregisterRESTListener(String moduleName) {
		RESTConnectorsRegistry.getInstance().undeployWorkflowModule(moduleName);
	}

	
	/**
	 * Checks whether the web service of the module could be deployed.
	 * Metro web services are test-deployed, for Axis2 the WSDL and the authentication settings are checked.
	 * 
	 * @param moduleData
	 * @param moduleProperties
	 * @param workflowData
	 * @throws VelnonexException
	 */
	public void testRegisterWebService(WorkflowModuleData moduleData, IBISPropertyHandler moduleProperties, WorkflowData workflowData) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("testRegisterWebService() module: " + moduleData.getModuleNameObject().getName());
		}
		
		WSConnectorProperties wsConnectorProperties = new WSConnectorPropertiesImpl(moduleProperties, workflowData, moduleData, true);		
		
		// Metro services are test-deployed. For Axis2 only the WSDL and the authentication
		// settings are checked, with nothing deployed.
		if (WebServiceConnectorUtil.isUsingMetro(moduleData.getPluginName(), moduleProperties)) {
			WebServiceRegistry.getInstance().testDeployWebService(moduleData, wsConnectorProperties);
		}
		else {
			// check that the WSDL and its schema imports can be loaded
			try {
				WSDLDefinition wsdlDefinition = wsConnectorProperties.getEndpointProperties().getWSDLDefinitionThrowing();
				WSDLDefinitionUtil.loadContainedSchemaImportLocations(wsdlDefinition);
			} catch (Exception e1) {
				Tracer.error("WSDL could not be loaded for module " + moduleData.getModuleNameObject().getName(), e1);
				throw new VelnonexException("WebServiceConnector.Deploy.ErrorLoadingWSDL", e1, moduleData.getModuleNameObject().getName());
			}
			
			// With authentication on, a login is required unless an alias is selected, and a
			// selected alias must be named. Here these values come from the endpoint property
			// handler.
			if (moduleProperties.getBoolProperty("Auth")) {
	    		boolean isAliasSelected = wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().getBoolProperty("IsAliasSelected", false);
				if (!isAliasSelected && wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().getProperty("Login") == null) {
					throw new VelnonexException("HttpAuthYesButMissingLogin");
				} else if (isAliasSelected && StringUtil.isNotSet(String.valueOf(wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().getProperty("Alias")))) {
					throw new VelnonexException("AliasNameMissing");
				}
			}
		}
	}


	/**
	 * Deploys the web services of the given modules. Errors are logged and
	 * the faulty services are marked, the remaining modules are deployed nevertheless.
	 * 
	 * @param modulesToDeploy The collection of pairs, left containing the module and right the corresponding workflow data.
	 */
	public void registerWebServices(Collection<Pair<WorkflowModuleData,WorkflowData>> modulesToDeploy) {
		Tracer.debug("registerWebServices; modulesToDeploy.size=" + modulesToDeploy.size());
		for (Pair<WorkflowModuleData,WorkflowData> wfModuleAndWorkflow : modulesToDeploy) {
			WorkflowModuleData moduleData = wfModuleAndWorkflow.getLeft();
			WorkflowData workflowData = wfModuleAndWorkflow.getRight();
			try {
				// Faulty services are recorded, and a failure does not stop the remaining modules.
				registerWebService(moduleData, workflowData, /*addToFaultyServicesInCaseOfException*/ true);
			} catch (Exception ex) {
				Tracer.error("registerWebServices: error registering web service module '" + moduleData +"'", ex);
			}
		}
	}

	/**
	 * Registers a web service module with Metro or Axis2.
	 * Module properties are only loaded for "Web Services Connector" and "Security Token Service" modules.
	 * 
	 * @param wfModuleData
	 * @param workflowData
	 * @param addToFaultyServicesInCaseOfException
	 * @throws VelnonexException when something went wrong during deployment
	 */
	public void registerWebService(WorkflowModuleData wfModuleData, WorkflowData workflowData, boolean addToFaultyServicesInCaseOfException) throws VelnonexException {
		IBISPropertyHandler moduleProperties;
		// Only these two plugins load module properties. Others get an empty handler, which then
		// drives the Metro choice and the authentication check.
		if (wfModuleData.getPluginName().equalsIgnoreCase("Web Services Connector")
				|| wfModuleData.getPluginName().equalsIgnoreCase("Security Token Service")) {
			moduleProperties = getModuleProperties(wfModuleData.getGlobalModuleData());
		} else {
			moduleProperties = new IBISPropertyHandler();
		}
		registerWebService(wfModuleData, moduleProperties, workflowData, addToFaultyServicesInCaseOfException);
	}

	private void registerWebService(WorkflowModuleData wfModuleData, IBISPropertyHandler moduleProperties, WorkflowData workflowData, boolean addToFaultyServicesInCaseOfException) throws VelnonexException {
		// The caller's thread-local data is saved and restored in the finally block, even when
		// deployment fails.
		final ThreadLocalData threadLocalDataBak = IBISController.getInstance().getCurrentThreadThreadLocalData();
		String tag = null;
		// A head tag or an unset tag is passed on as null, and "head" is compared
		// case-insensitively.
		if(StringUtil.isSet(wfModuleData.getTagName()) && !wfModuleData.getTagName().equalsIgnoreCase("head")) {
			tag = wfModuleData.getTagName();
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("registerWebService() module: " + wfModuleData.getModuleNameObject().getName()
					+ (tag != null ? "; tag: " + tag : "")
					);
		}
		IBISController.getInstance().setCurrentThreadLocalData(new ThreadLocalData(workflowData.getUser(), tag));
		try {
			if (WebServiceConnectorUtil.isUsingMetro(wfModuleData.getPluginName(), moduleProperties)) {
				WSConnectorProperties wsConnectorProperties = new WSConnectorPropertiesImpl(moduleProperties, workflowData, wfModuleData, true);
				if (wsConnectorProperties.isEndpointPropertiesNull()) {
					throw new VelnonexException("Error deploying module '"+wfModuleData.getModuleNameObject().getName()+"': Endpoint properties are not set");
				}
				// the endpoint properties must not be changed after deployment
				wsConnectorProperties.getEndpointProperties().setEndpointPropertiesReadOnly(true);
				// The old fault entry is cleared before deploying. A new failure adds it back
				// through markAsFaultyWebService.
				WebServiceRegistry.getInstance().removeFromFaultyServices(wfModuleData.getModuleNameObject().getName());
				WebServiceRegistry.getInstance().deployWebService(wfModuleData, wsConnectorProperties);
			} else {
				/*
				 * Axis2 (legacy) path
				 */
				if (moduleProperties.getBoolProperty("Auth")) {
		    		boolean isAliasSelected = moduleProperties.getBoolProperty("IsAliasSelected", false);
					if (!isAliasSelected && moduleProperties.getProperty("Login") == null) {
						throw new VelnonexException("HttpAuthYesButMissingLogin");
					} else if (isAliasSelected && StringUtil.isNotSet(String.valueOf(moduleProperties.getProperty("Alias")))) {
						throw new VelnonexException("AliasNameMissing");
					}
				}

				// Undeploy first, so redeploying a module replaces the existing service.
				axis2Handler.undeploy(wfModuleData.getModuleNameObject().getName());
				axis2Handler.deploy(moduleProperties, wfModuleData);
			}
		} catch (RuntimeException | VelnonexException exception) {
			if (addToFaultyServicesInCaseOfException) {
				markAsFaultyWebService(wfModuleData, moduleProperties, exception);
			}
			throw exception;
		} finally {
			IBISController.getInstance().setCurrentThreadLocalData(threadLocalDataBak);
		}

	}

	private void markAsFaultyWebService(WorkflowModuleData moduleData, IBISPropertyHandler moduleProperties, Throwable deploymentException) {
		// The same Metro/Axis2 decision used for deployment chooses which faulty-service list is
		// updated.
		if (WebServiceConnectorUtil.isUsingMetro(moduleData.getPluginName(), moduleProperties)) {
			WebServiceRegistry.getInstance().addToFaultyServices(moduleData.getModuleNameObject().getName(), deploymentException);
		} else {
			axis2Handler.addToFaultyServices(moduleData.getModuleNameObject().getName(), deploymentException);
		}
	}
	
	/**
	 * Unregister web service
	 * @param moduleData
	 * @param workflowName
	 */
	public void unregisterWebService(WorkflowModuleData moduleData, String workflowName) {
		if (isWaitForWebServiceDeployer) {
			// do nothing - no delete is necessary, if we have never deployed it
			return;
		}
		if (moduleData != null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("unregisterWebService: moduleName=" + moduleData.getModuleNameObject().getName()
						+ "; workflowName=" + workflowName);
			}
			try {
				// Both the Axis2 and the Metro registry are asked to undeploy the module.
				axis2Handler.undeploy(moduleData.getModuleNameObject().getName());
				WebServiceRegistry.getInstance().undeployWebService(moduleData, workflowName);
			}
			catch (Exception ex) {
				Tracer.error("unregisterWebService:", ex);
			}
		}
	}

	/**
	 * Unregister web service by module name
	 * @param moduleName
	 */
	public void unregisterWebService(String moduleName) {
		if (isWaitForWebServiceDeployer) {
			// do nothing - no delete is necessary, if we have never deployed it
			return;
		}
		if (moduleName != null) {
			Tracer.debugf("unregisterWebService (by moduleName): moduleName = %s", moduleName);			

			try {
				axis2Handler.undeploy(moduleName);
				
				WebServiceRegistry.getInstance().undeployWebService(moduleName);
			}
			catch (Exception ex) {
				Tracer.error("unregisterWebService:", ex);
			}
		}
	}

	/**
	 * Starts execution of the given workflow
	 *
	 * @param workflowName
	 * @param module
	 * @param inputStreams
	 * @param processId
	 * @param isTimeOut
	 * @param globalProcessId
	 * @param wfsp
	 */
	public static void startExecuteWorkflow(String workflowName, WorkflowModuleData module, InputStream[] inputStreams, String processId, boolean isTimeOut, String globalProcessId, IBISPropertyHandler wfsp) {
		startExecuteWorkflow(workflowName, module, inputStreams, processId, isTimeOut, globalProcessId, wfsp, false);
	}

	
	/**
	 * @param workflowName
	 * @param module
	 * @param inputStreams
	 * @param outputStream
	 * @param processId
	 * @param isTimeOut
	 * @param globalProcessId
	 * @param wfsp
	 * @param synchronousMode
	 */
	public static void startExecuteWorkflow(String workflowName, WorkflowModuleData module, InputStream[] inputStreams,
			OutputStream outputStream, String processId, boolean isTimeOut, String globalProcessId,
			IBISPropertyHandler wfsp, boolean synchronousMode) {

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("startExecuteWorkflow: workflowName=" + workflowName + ", module=" + module
					+ ", processId=" + processId + ", globalProcessId=" + globalProcessId
					+ ", Timeout=" + isTimeOut);
		}
		// Starts as an empty ProcessingData, so the catch block can call getPluginName even when
		// the failure happens before the real data is built.
		ProcessingData data = new ProcessingData();
		try {
			/*
			 * For JMS input listeners wait until the workflow is active
			 */
			while (module.getPluginName().equals("JMS Connector") && module.getIsInputConnector()
					&& !IBISController.getInstance().getWorkflowEngine()
					.getWorkflowData(workflowName).getIsActive()) {
			}
			IBISController.getInstance().getCronJobInstance().
			stopTimeOut(module.getModuleNameObject().getName(),
					module.getModuleId(),
					processId,
					"");

			/* use generic processId, if none is defined */
			if (processId == null) {
				// A missing process id is replaced by a newly generated one.
				processId = IBISController.generateNewProcessId();
			}

			String tagName = null;
			// The active tagged workflow is preferred, and its tag is recorded. Otherwise the
			// plain workflow data is used with a null tag.
			WorkflowData workflow = IBISController.getInstance().getWorkflowEngine().getActiveWorkflowData(workflowName);
			if (workflow == null) {
				workflow = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
			} else {
				tagName = IBISController.getInstance().getWorkflowEngine().getActiveWorkflowTag(workflowName);
			}
			data = new ProcessingData(workflow.getWorkflowNameObject().getName(), workflow,
					inputStreams, outputStream, "", workflow.getUser(),
					module, processId, wfsp, false, globalProcessId, null, false, synchronousMode, tagName);
			IBISController.getInstance().getSchedulerInstance().addConversion(data);

			if (synchronousMode) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("startExecuteWorkflow: start wait for workflow execution finish");
				}
				// The loop re-checks after every wake-up. It ends when the data is processed or a
				// shutdown starts.
				synchronized (data) {
					while (!data.isProcessed() && !IBISController.shutdownInProgress()) {
						data.wait();
						Tracer.debug("startExecuteWorkflow: interrupted, data.isProcessed = " + data.isProcessed()
						+ ", myShutdownFlag = " + IBISController.shutdownInProgress());
					}
				}
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("startExecuteWorkflow: workflow finished, stop wait");
				}
				// Only RabbitMQ listeners receive the workflow failure as an exception. For other
				// plugins it is only traced.
				if (data.isException()) {
					Tracer.error("startExecuteWorkflow: error in executing listener workflow: ", data.getException());
					if ("RabbitMQ Connector".equals(data.getPluginName())) {
						/* report the failure to the RabbitMQ listener */
						throw new WorkflowFailedException(data.getException());
					}
				}
			}
		} catch (Exception ex) {
			Tracer.error("executeWorkflow: ", ex);
			if ("RabbitMQ Connector".equals(data.getPluginName())) {
				/* report the failure to the RabbitMQ listener */
				throw new WorkflowFailedException("Wrapped executeWorkflow exception", ex);
			}
		}
	}
	
	
	/**
	 * Starts execution of the given workflow with a new ByteArrayOutputStream as output stream
	 * @param workflowName
	 * @param module
	 * @param inputStreams
	 * @param processId
	 * @param isTimeOut
	 * @param globalProcessId
	 * @param wfsp
	 * @param synchronousMode
	 */
	public static void startExecuteWorkflow(String workflowName, WorkflowModuleData module,
			InputStream[] inputStreams, String processId, boolean isTimeOut, String globalProcessId,
			IBISPropertyHandler wfsp, boolean synchronousMode) {
		// The caller keeps no reference to this stream, so the workflow output is not available to
		// it.
		startExecuteWorkflow(workflowName, module, inputStreams, new ByteArrayOutputStream(),
				processId, isTimeOut, globalProcessId, wfsp, synchronousMode);
	}

	/**
	 * This callable is invoked on the active node coordinator for unregister of JMS listener
	 *
	 */
	private static class UnregisterJMSListenerCallable implements CacheCallable<Void> {

		private final String moduleName;
		private final String processId;

		public UnregisterJMSListenerCallable(String moduleName, String processId) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("UnregisterJMSListenerCallable: moduleName = " + moduleName + ", processId = " + processId);
			}
			this.moduleName = moduleName;
			this.processId = processId;
		}

		@Override
		public Void call(CacheManager cm) throws Exception {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("UnregisterJMSListenerCallable.call:begin moduleName = " + moduleName + ", processId = " + processId);
			}
			IBISController.getInstance().getListenerEngineInstance().unregisterJMSListener(moduleName, processId);
			
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("UnregisterJMSListenerCallable.call:end");
			}			
			return null;
		}
	}

	/**
	 * This callable is invoked on the active node coordinator for unregister of RabbitMQ listener
	 */
	private static class UnregisterRabbitMQListenerCallable implements CacheCallable<Void> {

		private final String moduleName;
		private final String processId;

		public UnregisterRabbitMQListenerCallable(String moduleName, String processId) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("UnregisterRabbitMQListenerCallable: moduleName = " + moduleName + ", processId = " + processId);
			}
			this.moduleName = moduleName;
			this.processId = processId;
		}

		@Override
		public Void call(CacheManager cm) throws Exception {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("UnregisterRabbitMQListenerCallable.call:begin moduleName = " + moduleName + ", processId = " + processId);
			}
			IBISController.getInstance().getListenerEngineInstance().unregisterRabbitMQListener(moduleName, processId);
			
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("UnregisterRabbitMQListenerCallable.call:end");
			}
			return null;
		}
	}

	/**
	 * This callable is invoked on the active node coordinator for register of JMS listener
	 *
	 */
	private static class RegisterJMSListenerCallable implements CacheCallable<Void> {

		private final String workflowName;
		private final String moduleName;
		private final String moduleId;
		private final String processId;
		private final IBISPropertyHandler[] propertyStreams;
		private final String globalPId;
		
		public RegisterJMSListenerCallable(
				String workflowName, 
				String moduleName,
				String moduleId,
				String processId,
				IBISPropertyHandler[] propertyStreams,
				String globalPId) {
			this.workflowName = workflowName;
			this.moduleName = moduleName;
			this.moduleId = moduleId;
			this.processId = processId;
			this.propertyStreams = propertyStreams;
			this.globalPId = globalPId;
		}
		
		@Override
		public Void call(CacheManager cm) throws Exception {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("RegisterJMSListenerCallable.call:begin");
			}
			
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("RegisterJMSListenerCallable: moduleName = " + moduleName
						+ ", processId = " + processId);
			}
			WorkflowModuleData moduleData = null;
			WorkflowData workflowData = IBISController.getInstance().
			getWorkflowEngine().getWorkflowData(workflowName);
			// If the workflow is not found on the coordinator, moduleData stays null and is passed
			// on as null.
			if (workflowData != null) {
				moduleData = workflowData.getModuleById(moduleId);
			}
			IBISController.getInstance().
			getListenerEngineInstance().
			registerJMSListener(moduleData, propertyStreams, processId, globalPId, false);
			
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("RegisterJMSListenerCallable.call:end");
			}				
			return null;
		}
	}

	private static CacheManager getCacheManager() {
		// The data facade must be a CacheBasedDataFacade; any other type throws
		// ClassCastException.
		return ((CacheBasedDataFacade)ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager();
	}
	
}
