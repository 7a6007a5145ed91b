package com.velnonex.ibis.plugins.rest.listener;

import com.velnonex.ibis.plugins.rest.RESTConnectorProperties;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.rest.RESTComponent;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Class managing all of the RESTConnectorsApplications and RESTConnectorRestlets of all deployed modules;
 * itself implemented as a singleton
 *
 *
 *
 */
public class RESTConnectorsRegistry
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(RESTConnectorsRegistry.class);
	/**
	 * Every application is mounted under this prefix plus its application path. The default
	 * application has the empty path and sits at the prefix itself.
	 */
	private static final String BASE_PATH = "/rc";


	/**
	 * Map containing all deployed ModuleRestlets, mapped with the RESTConnectorRestlets' ModulName
	 */
	private final Map<String, RESTConnectorRestletFacade> deployedModules = new HashMap<String, RESTConnectorRestletFacade>();


	/**
	 * Map containing all deployed RESTConnectorsApplications, mapped with their application path
	 */
	private final Map<String, RESTConnectorsApplication> deployedApplications = new HashMap<String, RESTConnectorsApplication>();

	/**
	 * singleton constructor
	 */
	private RESTConnectorsRegistry()
	{
		//private
	}

	/**
	 * Returns the RESTConnectorsRegistry instance.
	 * @return the RESTConnectorsRegistry instance
	 */
	public static RESTConnectorsRegistry getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Creates the default {@link RESTConnectorsApplication}.
	 */
	public synchronized void deployDefaultApplication()
	{
		String defaultApplicationPath = "";
		// The empty path is the key of the default application, which it shares with modules whose
		// application path is empty.
		RESTConnectorsApplication moduleApplication = deployedApplications.get(defaultApplicationPath);
		if(moduleApplication == null)
		{
			moduleApplication = new RESTConnectorsApplication();
			RESTComponent.getInstance().attachRestlet(BASE_PATH+defaultApplicationPath, moduleApplication);
			deployedApplications.put(defaultApplicationPath, moduleApplication);
		}

	}

	/**
	 * Creates a new RESTConnectorRestlet belonging to the given module and adds the restlet
	 * to a registered application in map deployedApplications using the module's application path as key; if the application does not exist yet, it
	 * will be created and attached to the RESTComponent
	 * @param moduleName
	 * @param moduleComment
	 * @param workflowName
	 * @param userName
	 * @param moduleProperties
	 * @throws VelnonexException
	 */
	public synchronized void deployWorkflowModule(
			final String						moduleName,
			final String						moduleComment,
			final String						workflowName,
			final String                        userName,
			final IBISPropertyHandler     		moduleProperties) throws VelnonexException
	{

		//if such an module already exists we remove it first
		if (deployedModules.containsKey(moduleName))
		{
			// Redeploying a name first detaches the old restlet, so at most one facade per module
			// name stays routed.
			undeployWorkflowModule(moduleName);
		}
		
		Tracer.debug("deployWorkflowModule() Creating restlet for module '"+moduleName+"'");
		
		// If creation throws, for example for missing credentials, a module previously deployed
		// under this name has already been removed.
		RESTConnectorRestletFacade moduleRestlet = RESTConnectorRestletFacade.createInstance(moduleName, moduleComment, workflowName, userName, new RESTConnectorProperties(new IBISPluginPropertyHandler(moduleProperties)));

		Tracer.debug("deployWorkflowModule() Restlet created with URI-Template '"+moduleRestlet.getURITemplate()+"'");
		
		String applicationPath = moduleRestlet.getApplicationPath();
		RESTConnectorsApplication moduleApplication = deployedApplications.get(applicationPath);
		
		// Applications are created lazily per path and are never removed here, even after their
		// last module is undeployed.
		if (moduleApplication == null)
		{
			moduleApplication = new RESTConnectorsApplication();
			RESTComponent.getInstance().attachRestlet(BASE_PATH+applicationPath, moduleApplication);
			deployedApplications.put(applicationPath, moduleApplication);
		}
		
		Tracer.debug("deployWorkflowModule() Restlet is using "+
				(StringUtil.isSet(applicationPath) ?
						"RESTConnectorsApplication with path " + applicationPath : "default RESTConnectorsApplication"));
		
		moduleApplication.attachRESTConnectorRestlet(moduleRestlet);
		// The module is registered only after it has been attached to its application.
		deployedModules.put(moduleName, moduleRestlet);
	}

	/**
	 * Removes the given moduleName from deployedModules and detaches its RESTConnectorRestlet from its RESTConnectorsApplication
	 * @param moduleName
	 */
	public synchronized void undeployWorkflowModule(String moduleName)
	{
		Tracer.debug("undeployWorkflowModule() module "+moduleName);
		
		RESTConnectorRestletFacade moduleRestlet = deployedModules.get(moduleName);
		if(moduleRestlet != null)
		{
			// The application is looked up by the facade's own path, which is the key used when it
			// was deployed.
			RESTConnectorsApplication moduleApplication = deployedApplications.get(moduleRestlet.getApplicationPath());
			if(moduleApplication != null)
			{
				moduleApplication.detachRESTConnectorRestlet(moduleRestlet);
			}
			else
			{
				Tracer.warn("undeployWorkflowModule() no corresponding deployed application found; deployedApplications:"+deployedApplications);
			}
			deployedModules.remove(moduleName);
		} else {
			Tracer.debug("undeployWorkflowModule() moduleRestlet not in List of deployed modules - nothing to do");
		}
	}

	/**
	 * Called when the RestComponent has changed (e.g. stopped or started); all registered
	 * RESTConnectorsApplications and module Restlets are forgotten.
	 */
	public synchronized void restComponentChanged()
	{
		// This only forgets entries; no restlet is detached from any router.
		this.deployedApplications.clear();
		this.deployedModules.clear();
	}
	
	

	/**
	 * This method registers a RestConnector which has the new alias.
	 *
	 * @param alias
	 *            the alias that is added or updated.
	 */
	public void registerRestConnectorWithNewAlias(String alias)
	{
		// This method is not synchronized. The module names are copied first so the redeploys
		// below, which change deployedModules, do not disturb the loop.
		IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

		ArrayList<String> modules = new ArrayList<String>(deployedModules.keySet());
		for(String restModule : modules)
		{
			try
			{
				GlobalModuleData globalModuleData = workflowEngine.getModuleData(restModule);
				IBISPropertyHandler moduleProperties = workflowEngine.getPropertyHandlerForModule(globalModuleData);
				// Only modules that use alias authentication with exactly this alias are
				// redeployed. A missing IsAliasSelected parses as false.
				if (Boolean.parseBoolean(moduleProperties.getProperty("IsAliasSelected"))
						&& alias.equals(moduleProperties.getProperty("Alias")))
				{
					Tracer.log("Deploying the rest module" + globalModuleData.getModuleNameObject().getName() + "with new alias");
					String workflowName = globalModuleData.getWorkflowName();
					// An empty workflow name marks a globally mapped module. Its name is then
					// taken from the engine's module data, which is only found when the module
					// name is unique.
					if(workflowName.isEmpty()) 
					{
						//global alias-mapping...
						WorkflowModuleData module = IBISController.getInstance().getWorkflowEngine().getModuleFromWorkflow(restModule);
						if(module != null) //returns null if moduleName is not-unique...
						{
							workflowName = module.getWorkflowName(); //... so we read the workflow name from our module data
						}
					}
					deployWorkflowModule(globalModuleData.getModuleNameObject().getName(), globalModuleData.getComment(), 
						workflowName, globalModuleData.getUser(), moduleProperties);
				}
			}
			catch(VelnonexException e)
			{
				Tracer.error("Error while deploying module with new alias :" + e.getMessage());
			}
		}
			
	}
	
	/**
	 * Singleton-holder class; implementation of the initialization-on-demand holder singleton pattern
	 */
	private static class SingletonHolder
	{
		static final RESTConnectorsRegistry INSTANCE = new RESTConnectorsRegistry();
	}
}
