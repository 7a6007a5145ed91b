/*
 * Collects what a portlet deployment would publish (web application modules, enabled tasklists and
 * documentation portlets) into a metadata map of string lists, and tracks deployment progress in a
 * shared cache. deploy and describeDeployment lock the singleton instance and call writeToWAR.
 * writeToWAR copies the web application logins into the webAppsInternal field, optionally narrows
 * modules, tasklists and documentation portlets with filter maps, and hands everything to
 * writeToWARInternal. writeToWARInternal fills the map under the key constants, builds the
 * selected and available module lists that its sections share, and wraps any failure in
 * VelnonexException. The static cache methods store a running-deployment timestamp and per-archive
 * progress, current part and result strings, under keys built from the archive name, a prefix
 * constant and the action.
 */
package com.velnonex.ibis.portal;

import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.IBISServerConnection;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.PortalAccessInterface;
import com.velnonex.ibis.plugins.jsconnector.JSConnectorUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.cache.CacheConfigurations;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.DocumentationModuleProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.TasklistsProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

import org.dom4j.Element;

/**
 *
 * Helper class for the portlet deployment.<br>
 *
 */
public class PortletDeployment {

	/** the tracer */
	public static final IBISTracer	TRACER			= IBISTracer.getTracer( PortletDeployment.class );

	/** progress parameter for archive actions in cache */
	public static final String ARCHIVE_PROGRESS = "progress_";

	/** current state string of currently running action part in cache */
	public static final String ARCHIVE_CURR_PART = "currPart_";

	/** result parameter for archive actions in cache */
	public static final String ARCHIVE_RESULT = "result_";

	/** indicator for running portlet deployment in the cache */
	public static final String DEPLOYMENT_RUNNING = "DEPLOYMENT_IS_RUNNING";

	/**
	 * Key looked up in a module's WebProperties text to find its portlet id; see
	 * getWebAppPortletIdFromWebProperties.
	 */
	public static final String PARAM_PORTLET_ID = "isportletid";

	/** name of the portlet deployment */
	public static final String			PORTLET_DEPLOYMENT	= "Portlet Deployment";
	public static final String			DEPLOY_ARCHIVES		= "deployArchives";

	public static final String VELNONEX = "velnonex";

	public static final String			PORTLET_NAME	= "portlet-name";
	public static final String			CATEGORY		= "category";
	public static final String			ACTIVE			= "active";
	public static final String			VALUE			= "value";

	public static final String			PORTLET			= "portlet";

	public static final String			LOG		= ".log\n";
	private static final String TASKLIST = "Tasklist";

	public static final String FALSE = "false";

	public static final String VELNONEX_IS = "velnonexIS_";

	public static final String			TITLE			= "title";

	public static final String			PROPERTIES					= ".properties";
	/**
	 * Single instance handed out by getInstance; its monitor is the lock that deploy and
	 * describeDeployment both take.
	 */
	private static PortletDeployment	portletDeployment		= null;
	public static final String DEPL_META_DOCUMENTATION_PORTLET_NAMES = "DocumentationPortletNames";
	public static final String DEPL_META_DOCUMENTATION_PORTLET_ELEMENTS = "DocumentationPortletElements";
	public static final String DEPL_META_NR_DOCUMENTATION_PORTLETS = "nrDocumentationPortlets";
	public static final String DEPL_META_BPC_WEB_APPLICATION_NAMES = "WebApplicationNames";
	public static final String DEPL_META_BPC_NR_WEB_APPLICATION_MODULES = "nrWebAplicationModules";
	public static final String WEB_PROPERTIES = "WebProperties";
	public static final String PORTLET_ID = "portletId";
	public static final String IS_JS_CONNECTOR = "Is_JSConnector";
	public static final String JS_PORTLET_CTXT = "JSConnector_Context";
	public static final String JS_OBJECT_NAME = "JSConnector_Object_Name";
	public static final String JS_DIV_ID = "JSConnector_Div_Id";
	public static final  String JS_CONNECTOR_WAR_FILE = "JSConnectorWarFile";

	/**
	 * Meta data for WebApp modules.<br>
	 */
	public static final String DEPL_META_WEB_APP_MODULE_COMMENTS = "WebAppModuleComments";
	public static final String DEPL_META_WEB_APP_MODULE_U_IDS = "WebAppModuleUIds";
	public static final String DEPL_META_WEB_APP_MODULE_IDS = "WebAppModuleIds";
	public static final String DEPL_META_WEB_APP_MODULE_GU_IDS = "WebAppModuleGUIds";
	public static final String DEPL_META_WEB_APP_MODULE_NAMES = "WebAppModuleNames";
	public static final String DEPL_META_WEB_APP_MODULE_IS_ACTIVE = "WebAppModuleIsActive";


	/**
	 * Meta data for tasklist names.<br>
	 *
	 */
	public static final String DEPL_META_TASKLIST_NAMES = "TaskListNames";

	/**
	 * Meta data for TaskListElements.<br>
	 *
	 */
	public static final String DEPL_META_TASKLIST_ELEMENTS = "TaskListElements";

	/**
	 * Meta data for TaskList to be deployed.<br>
	 */
	public static final String DEPL_BPC_META_SELECTED_TASKLISTS = "SelectedTaskListNameToDeployed";
	public static final String DEPL_BPC_META_AVAILABLE_MODULES  = "AvailableModulesToDeployed";
	/**
	 * Names of selected module instances joined by "::". writeToWARInternal reads it to decide
	 * which tasklists, documentation portlets and web apps go into the selected list, so its value
	 * at call time decides the selection.
	 */
	public static String selectedBPCModuleInstances = null;

	/**
	 * Separator used by deployWebAppConnectorWithJSReference to join a web app's eight fields into
	 * one string.
	 */
	public static final String WEBAPP_DELIMITTER = "@@@###";

	/**
	 * The name of the meta data tag for the version of the stored meta data.
	 */
	public static final String DEPL_META_DATA_VERSION_TAG_NAME = "metaDataVersion";

	/**
	 * The version of the stored meta data.
	 */
	public static final String DEPL_META_DATA_VERSION = "1";

	/** the webapps collected by the last writeToWAR call */
	private HashMap<String, HashMap<String,String>> webAppsInternal = null;

	public static final int DEPLOY_TO_FILE = 4;

	/**
	 * the getInstance
	 * @return the instance
	 */
	public static PortletDeployment getInstance( ) {
		// Created on the first call; every later call returns that same object.
		if ( portletDeployment == null ) {
			portletDeployment = new PortletDeployment();
		}

		return portletDeployment;
	}

	private PortletDeployment( ) {

	}

	public void deploy( final String suParentUserName, String userName ) throws VelnonexException {
		synchronized ( this ) {
			boolean cachedDeployment = false;    //cached deployment for the portlet deployment is disabled
			HashMap<String, List<String>>  deploymentMetaData = new HashMap<String, List<String>>();

			String portletContextName = null;

			try {
				PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();

				// For the vendor string compared here, data collection is skipped and only the
				// archive description and audit log follow.
				if (!"Virtimo BPC".equals(portalInterface.getPortalCapabilities().getPortalVendor())) {
					portletContextName = writeToWAR(cachedDeployment, deploymentMetaData);
				}

				// describe the new deployment archive
				com.velnonex.ibis.external.systems.PortletArchiveDescription newArchive = portalInterface.describeNewDeploymentArchive();
				com.velnonex.ibis.external.systems.PortletArchiveDescription[] archDescrs = {newArchive};

				// The audit entry is written only after describeNewDeploymentArchive returned; a
				// VelnonexExternalException from either portal call skips it.
				IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog( "AuditLogDeployPortal", "PortalServer", System.currentTimeMillis(), true, "", userName, suParentUserName );

			} catch ( VelnonexExternalException e ) {
				// Portal-side exceptions are rethrown as VelnonexException for callers.
				throw PortalUtil.convertToVelnonexException( e );
			}
		}
	}

    /**
     * This method creates the new archive description for new archive ready to deploy.
     * @return The new archive description for new archive ready to deploy.
     * @throws VelnonexException
     */
	public com.velnonex.ibis.external.systems.PortletArchiveDescription describeDeployment() throws VelnonexException {
		// Uses the same lock as deploy, so the shared webAppsInternal field is not rebuilt by two
		// collections at once.
		synchronized ( this ) {
			TRACER.debug("Portlet describeDeployment cached starting: "+System.currentTimeMillis());
			HashMap<String, List<String>>  deploymentMetaData = new HashMap<String, List<String>>();

			// Cached, collect-only run with no war name and no filters. writeToWARInternal returns
			// the war name it was given, so the context name here is null.
			String portletContextName = writeToWAR(true, true, null, deploymentMetaData);

			TRACER.debug("Portlet describeDeployment cached dynamic war created: "+System.currentTimeMillis());

			com.velnonex.ibis.external.systems.PortletArchiveDescription pac = new com.velnonex.ibis.external.systems.PortletArchiveDescription( portletContextName );

			// Each list becomes an array under the same key, e.g. "metaDataVersion" -> ["1"].
			HashMap<String, String[]> metaDataForDescr = new HashMap<String, String[]>( deploymentMetaData.size() );
			for (String key : deploymentMetaData.keySet()) {
				metaDataForDescr.put(key, deploymentMetaData.get(key).toArray(new String[0]));
			}

			// Add the metadata that must be present
			metaDataForDescr.put("@@@newArchiveDescription@@@", null);
			String currentTime = Long.toString(System.currentTimeMillis());
			metaDataForDescr.put("deployTime:", new String[] {currentTime});

			pac.setMetaData(metaDataForDescr);
			return pac;
		}
	}

	 /**
	 * Collects the deployment data without filters.
	 *
	 * @param cachedDeployment Whether caching mechanism should be used
	 * @param deploymentMetaData the map receiving the deployment meta data
	 * @return name of the war
	 */

	private String writeToWAR( boolean cachedDeployment, HashMap<String, List<String>> deploymentMetaData) throws VelnonexException {
		return writeToWAR(cachedDeployment, false, null, deploymentMetaData);
	}

	private String writeToWAR( boolean cachedDeployment, boolean onlyCollectData, String warName, HashMap<String, List<String>> deploymentMetaData) throws VelnonexException {
		return writeToWAR(cachedDeployment, onlyCollectData, warName,
				deploymentMetaData, null, null, null);
	}

	private String writeToWAR(boolean cachedDeployment, boolean onlyCollectData, String warName,
			HashMap<String, List<String>> deploymentMetaData,
			HashMap<String, List<String>> webAppsFilter,
			HashMap<String, List<String>> tasklistFilter,
			HashMap<String, List<String>> monitorPortletsFilter
			) throws VelnonexException {
		// If the workflow engine returns null, webAppsInternal keeps whatever an earlier call
		// stored, and that map is what gets passed on below.
		Map<String, WorkflowModuleData> webAppGUIDs = getWebAppLogins();

		//move over the logins to an intermediate map including name, ids, comment and active state
		if (webAppGUIDs != null) {
			// Rebuilt on each call with logins. writeToWARInternal receives this same map both as
			// its webApps argument and through the field.
			webAppsInternal = new HashMap<String, HashMap<String, String>>(webAppGUIDs.size());

			for (Iterator<Map.Entry<String,WorkflowModuleData>> it = webAppGUIDs.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String,WorkflowModuleData> entry = it.next();
				String guid = entry.getKey();
				WorkflowModuleData moduleData = entry.getValue();
				String moduleName = moduleData.getModuleNameObject().getName();
				String moduleId = moduleData.getModuleId();
				String moduleUId = moduleData.getModuleUId();
				String moduleComment = moduleData.getComment();
				boolean moduleIsActive = moduleData.getIsActive();

				// The web app filter is keyed by module UID; a null filter keeps every login.
				if ( webAppsFilter != null && ! webAppsFilter.containsKey(moduleUId)) {
					continue; // selective deployment and that webapp doesn't show up in the filter
				}

				HashMap<String, String> moduleEntries = new HashMap<String, String>(5);
				moduleEntries.put("guid", guid);
				moduleEntries.put("name", moduleName);
				moduleEntries.put("id", moduleId);
				moduleEntries.put("uid", moduleUId);
				moduleEntries.put("comment", moduleComment);
				moduleEntries.put("active", Boolean.toString(moduleIsActive));
				// Adds portletId to the entry before it is stored: the WebProperties value, or ""
				// when there is none.
				getWebAppPortletIdFromWebProperties(moduleName, moduleEntries);
				webAppsInternal.put(guid, moduleEntries);
			}
		}

		//specific handling of the task list if any
		MapProperty portalDeploymentConfig = ServerConfiguration.getProperty(ServerConfiguration.PortalDeploymentDefault);


		List<Element> docPortlets = null;
		// Documentation portlets are gathered only for this portal server type. For any other type
		// docPortlets stays null and writeToWARInternal skips that section.
		if( ServerConfiguration.getPortalServerType().equals( "Business Process Center" ) ) {
			DocumentationModuleProperty docPortletProp = (DocumentationModuleProperty)portalDeploymentConfig.get(ServerConfiguration.PortalDocumentationPortlets);
			// A null filter takes every enabled documentation portlet; otherwise only those whose
			// name attribute is a key of the filter are kept.
			if (monitorPortletsFilter == null) {
				docPortlets = docPortletProp.getEnabledDocumentationPortlets();
			} else {
				// only for selective deployment
				List<Element> docPortletsInt;
				if (docPortletProp != null)
					docPortletsInt = docPortletProp.getEnabledDocumentationPortlets();
				else
					docPortletsInt = null;

				if (docPortletsInt != null) {
					docPortlets = new ArrayList<Element>();
					for (Element monitorPortlet : docPortletsInt) {
						String docName = monitorPortlet.attributeValue("name");
						if (monitorPortletsFilter.containsKey(docName)) {
							docPortlets.add(monitorPortlet);
						}
					}
					// Null rather than empty, so the later section adds no documentation keys at
					// all; e.g. a filter holding only "Help" with no portlet of that name yields
					// null.
					if (docPortlets.isEmpty()) {
						docPortlets = null;
					}

				}
			}
		}

		TasklistsProperty tasklistsProps = (TasklistsProperty) portalDeploymentConfig.get(ServerConfiguration.PortalTasklists);
		List<Element> enabledTaskLists = null;
		// The tasklist filter is matched against the name attribute, which defaults to "Tasklist"
		// when absent, so a filter key "Tasklist" matches unnamed tasklists.
		if (tasklistFilter == null) {
			enabledTaskLists = tasklistsProps.getEnabledTasklists();
		} else {
			// only for selective deployment
			List<Element> enabledTaskListsInternal;
			if (tasklistsProps != null)
				enabledTaskListsInternal = tasklistsProps.getEnabledTasklists();
			else
				enabledTaskListsInternal = null;

			if (enabledTaskListsInternal != null) {
				enabledTaskLists = new ArrayList<Element>();
				for (Element taskListElem : enabledTaskListsInternal) {
					String name = taskListElem.attributeValue("name", TASKLIST);
					if (tasklistFilter.containsKey(name)) {
						enabledTaskLists.add(taskListElem);
					}
				}
				// Same as for documentation portlets: an empty filtered result becomes null and
				// the tasklist section is skipped.
				if (enabledTaskLists.isEmpty()) {
					enabledTaskLists = null;
				}

			}
		}

		return writeToWARInternal(cachedDeployment, onlyCollectData, warName,
				deploymentMetaData, webAppsInternal, enabledTaskLists,
				docPortlets);
	}


	 /**
	 * collects the deployment meta data of the WebApps, tasklists and documentation portlets
	 *
	 * @param cachedDeployment Whether caching mechanism should be used
	 * @param onlyCollectData Whether only the meta data should be retrieved
	 * @param nameOfWebapp the name of the war
	 * @return the given name of the war
	 */
	private String writeToWARInternal( boolean cachedDeployment, boolean onlyCollectData, String nameOfWebapp,
			HashMap<String, List<String>> deploymentMetaData,
			HashMap<String, HashMap<String,String>> webApps,
			List<Element> enabledTaskLists,
			List<Element> docPortletList
			) throws VelnonexException {
		// These locals live across loop iterations; only repoPath, portletContext and divId are
		// reset, and only for a module that includes the connector.
		String isJSConnectorIncluded = "";
		String repoPath = "";
		String portletContext = "";
		String jsObject = "";
		String divId = "";
		ArrayList<String> jsObjectPropertiesList = null;

		// Add the deployment metadata version tag
		ArrayList<String> metaDataVersionList = new ArrayList<String>(1);
		metaDataVersionList.add(DEPL_META_DATA_VERSION);
		// A null map is replaced so the version tag can always be written. The callers shown pass
		// their own map and read the results from it.
		if (deploymentMetaData == null)
			deploymentMetaData = new HashMap<String, List<String>>();
		// The version tag is stored first, before any step that can throw, so it is present even
		// when collection fails.
		deploymentMetaData.put(DEPL_META_DATA_VERSION_TAG_NAME, metaDataVersionList);

		MapProperty portalServerConfig = ServerConfiguration.getProperty(ServerConfiguration.PortalServerConfigDefault);

		try {
			// If no Business Process Center URL is configured and no server port exists, this
			// throws IllegalStateException. The catch below turns that into an VelnonexException.
			getVelnonexISUrl(portalServerConfig);

			// collect the meta data of the webapplications
			if (webApps != null) {
				// Five parallel lists get one entry per web app in the map's iteration order, so
				// index n in each list describes the same module.
				List<String> webAppModuleNames = new ArrayList<String>(webApps.size());
				List<String> webAppModuleIds = new ArrayList<String>(webApps.size());
				List<String> webAppModuleUIds = new ArrayList<String>(webApps.size());
				List<String> webAppModuleComments = new ArrayList<String>(webApps.size());
				List<String> webAppModuleIsActive = new ArrayList<String>(webApps.size());
				for (String guid : webApps.keySet()) {

					HashMap<String, String> loginInfo = webApps.get(guid);
					String moduleName = loginInfo.get("name");


					// the webapp connector
					if (ServerConfiguration.getPortalServerType().equals("Business Process Center")) {
						// For this server type the display name carries the lowercased portlet id,
						// e.g. "Orders" with portletId "OrdApp" becomes "Orders (ordapp)", and an
						// empty id gives "Orders ()".
						String webAppModuleName = null != loginInfo.get(PORTLET_ID) ? loginInfo.get(PORTLET_ID).toLowerCase() : "";
						webAppModuleNames.add(moduleName + " (" + webAppModuleName + ")");
					} else {
						webAppModuleNames.add(moduleName);
					}

					String moduleId = loginInfo.get("id");
					webAppModuleIds.add(moduleId);

					String moduleUId = loginInfo.get("uid");
					webAppModuleUIds.add(moduleUId);

					String moduleComment = loginInfo.get("comment");
					webAppModuleComments.add(moduleComment);

					webAppModuleIsActive.add(loginInfo.get("active"));

					// The module's property handler supplies both the JS connector flag and the
					// WebProperties text.
					IBISPropertyHandler properties =
							IBISController.getInstance().getPropertyHandlerForModule(moduleName, null, null);

					// check if JSConnector is selected and valid
					boolean isJSConValid = false;
					if (properties.containsProperty( "WebAppIncludeJsCon")) {
						isJSConnectorIncluded = properties.getProperty( "WebAppIncludeJsCon");
					} else {
						isJSConnectorIncluded = "";
					}
					// Only the literal "true" starts the connector lookup; a missing property
					// leaves the flag as "".
					if ("true".equals(isJSConnectorIncluded)) {
						// Reset so that values from an earlier module cannot satisfy this module's
						// validity check below.
						repoPath = ""; portletContext = ""; divId = "";
						// get the JS Connector module
						String workflowName =
								IBISController.getInstance().getWorkflowEngine().getModuleData(moduleName).getWorkflowName();
						String jsModuleName =
								JSConnectorUtils.getInstance().getJSConnectorModuleName(workflowName);
						// An empty name means the workflow has no JS connector module, so nothing
						// is added to loginInfo.
						if (!"".equals(jsModuleName)) {
							ModulePropertyHandler moduleProperty =
									ServerModules.getInstance().getModulePropertyHandler(
											ServerModules.getInstance().getModuleData(jsModuleName, null));

							if (moduleProperty.containsProperty("JS.repopath")) {
								repoPath = moduleProperty.getProperty("JS.repopath");

								// loginInfo is the same map object held in webAppsInternal, so
								// these values reach deployWebAppConnectorWithJSReference in the
								// section further down.
								loginInfo.put(JS_CONNECTOR_WAR_FILE, repoPath);
							}
							if (moduleProperty.containsProperty("JS.portletcontext")) {
								portletContext = moduleProperty.getProperty("JS.portletcontext");
								loginInfo.put(JS_PORTLET_CTXT, portletContext);
							}
							if (moduleProperty.containsProperty("JS.Object.Name")) {
								jsObject = moduleProperty.getProperty("JS.Object.Name");
								loginInfo.put(JS_OBJECT_NAME, jsObject);
							}
							if (moduleProperty.containsProperty("JS.DivID")) {
								divId = moduleProperty.getProperty("JS.DivID");
								loginInfo.put(JS_DIV_ID, divId);
							}

							jsObjectPropertiesList = new ArrayList<String>();
							if (moduleProperty.containsProperty("IdentifiableObjects")) {
								ListProperty identifiableObjects = (ListProperty) moduleProperty.get("IdentifiableObjects");

								for (int i=0; i<identifiableObjects.size(); i++) {
									MapProperty identifiableObject = (MapProperty) identifiableObjects.get(i);
									String jsObjectName = (String) identifiableObject.toMap().get("ObjectPath");
									jsObjectPropertiesList.add(jsObjectName);
								}
							}

							// Valid only when repo path, portlet context and div id are all
							// non-empty; the object name is optional. Otherwise IS_JS_CONNECTOR
							// stays absent and the joined string later carries "false".
							if (!"".equals(repoPath) && !"".equals(portletContext) && !"".equals(divId)) {
								isJSConValid = true;
								loginInfo.put(IS_JS_CONNECTOR, "true");
							}

						} else {
							isJSConValid = false;
						}
					}

					Properties formProperties = new Properties();
					// Any IOException while reading WebProperties ends in the catch below and
					// aborts the whole collection as an VelnonexException.
					if (null != properties.getProperty( WEB_PROPERTIES))
						formProperties.load(new ByteArrayInputStream(properties.getProperty( WEB_PROPERTIES).getBytes()));
				}


				deploymentMetaData.put(DEPL_META_WEB_APP_MODULE_NAMES, webAppModuleNames);
				deploymentMetaData.put(DEPL_META_WEB_APP_MODULE_IDS, webAppModuleIds);
				deploymentMetaData.put(DEPL_META_WEB_APP_MODULE_U_IDS, webAppModuleUIds);
				deploymentMetaData.put(DEPL_META_WEB_APP_MODULE_COMMENTS, webAppModuleComments);
				deploymentMetaData.put(DEPL_META_WEB_APP_MODULE_IS_ACTIVE, webAppModuleIsActive);
				// One GUID entry per module with no lowercasing, e.g. guid "A1", name "Orders" and
				// portletId "Ord" give "A1(Orders (Ord))".
				if (webAppsInternal != null) {
					List<String> webAppModuleGUIds = new ArrayList<String>(webApps.size());
					for (Map.Entry<String, HashMap<String, String>> webApp : webAppsInternal.entrySet()) {
						String guid = webApp.getKey();
						HashMap<String, String> guidMap = webApp.getValue();
						String id = guidMap.get("name") + " (" + guidMap.get("portletId") + ")";
						webAppModuleGUIds.add(guid+"("+id+")");
					}
					deploymentMetaData.put(DEPL_META_WEB_APP_MODULE_GU_IDS, webAppModuleGUIds);
				}
			}

			// These two lists accumulate across the tasklist, documentation and web app sections.
			// Each section puts the same list objects again, so the final metadata holds the
			// entries of all sections in that order.
			List<String> selectedTaskListAsXML = new ArrayList<String>();
			List<String> availablemoduleAsXML = new ArrayList<String>();
			List<String> lstOfSelectedModuleInstances = new ArrayList<String>();
			// E.g. "Orders (ord)::Tasklist" yields two names; when the field is not set the list
			// stays empty and no instance is selected.
			if (StringUtil.isSet(selectedBPCModuleInstances)) {
				lstOfSelectedModuleInstances = Arrays.asList(selectedBPCModuleInstances.split("::"));
			}
			// list all existing enabled tasklists
			if (enabledTaskLists != null) {
				List<String> taskListNames = new ArrayList<String>(enabledTaskLists.size());
				List<String> taskListElements = new ArrayList<String>(enabledTaskLists.size());
				String name = null;
				for (Element tasklist : enabledTaskLists) {
					// Available entries take the form "name,name,xml" and selected ones
					// "name,xml", with the name defaulting to "Tasklist".
					name = tasklist.attributeValue("name", TASKLIST);
					taskListNames.add(name);
					taskListElements.add(tasklist.asXML());

					if (!lstOfSelectedModuleInstances.isEmpty()
							&& lstOfSelectedModuleInstances.contains(name)) {
						selectedTaskListAsXML.add(name + ","
								+ tasklist.asXML());
					}
					// Add all available TaskList to the List of available
					// modules for portlet selection page to display.

					availablemoduleAsXML.add(name+","+name+","+tasklist.asXML());

				}

				// Tasklist keys are added only when at least one name was collected.
				if (!taskListNames.isEmpty()) {
					deploymentMetaData.put(DEPL_META_TASKLIST_NAMES, taskListNames);
					deploymentMetaData.put(DEPL_META_TASKLIST_ELEMENTS, taskListElements);
					deploymentMetaData.put(DEPL_BPC_META_AVAILABLE_MODULES,
							availablemoduleAsXML);
					deploymentMetaData.put(DEPL_BPC_META_SELECTED_TASKLISTS,
							selectedTaskListAsXML);
				}
			}

			// list all existing enabled documentation portlets
			if (docPortletList != null) {
				// Ends equal to the number of documentation portlets and is stored as a
				// one-element string list.
				int i=0;
				List<String> docPortletNames = new ArrayList<String>(docPortletList.size());
				List<String> docPortletElements = new ArrayList<String>(docPortletList.size());
				String name = "";
				for (Element docPortlet : docPortletList) {
					// Selection and the available entry use this name, which defaults to
					// "Documentation". The names list on the next line records the raw attribute,
					// which is null when the attribute is absent.
					name = docPortlet.attributeValue("name", "Documentation");

					docPortletNames.add(docPortlet.attributeValue("name"));

					String xmlRepr = docPortlet.asXML();

					// Selected entries carry the category instead of the name, e.g.
					// "DocumentationPortlets,<xml>"; available entries are
					// "name,DocumentationPortlets,xml".
					if (!lstOfSelectedModuleInstances.isEmpty()
							&& lstOfSelectedModuleInstances.contains(name)) {
						selectedTaskListAsXML.add("DocumentationPortlets" + ","
								+ xmlRepr);
					}
					// Add all available documentation portlets to the List of available
					// modules for portlet selection page to display.

					availablemoduleAsXML.add(name+","+"DocumentationPortlets"+","+xmlRepr);

					docPortletElements.add( xmlRepr);
					i++;
				}
				addDeploymentMetaData(deploymentMetaData, DEPL_META_NR_DOCUMENTATION_PORTLETS, Integer.toString(i));
				deploymentMetaData.put(DEPL_META_DOCUMENTATION_PORTLET_NAMES, docPortletNames);
				deploymentMetaData.put(DEPL_META_DOCUMENTATION_PORTLET_ELEMENTS, docPortletElements);

				// Put whenever docPortletList is non-null, unlike the tasklist section, which puts
				// these keys only when it found names.
				deploymentMetaData.put(DEPL_BPC_META_AVAILABLE_MODULES,
						availablemoduleAsXML);
				deploymentMetaData.put(DEPL_BPC_META_SELECTED_TASKLISTS,
						selectedTaskListAsXML);


			}

			// list all existing web applications
			if (ServerConfiguration.getPortalServerType().equals( "Business Process Center")) {
				if (webApps != null) {
					int i = 0;
					String moduleName = "";
					List<String> webAppModuleNames = new ArrayList<String>(webApps.size());

					for (String guid : webApps.keySet()) {

						HashMap<String, String> loginInfo = webApps.get(guid);
						moduleName = loginInfo.get("name");
						// Built before moduleName gets its suffix, so the joined string carries
						// the plain module name.
						String selectedWebApp = deployWebAppConnectorWithJSReference(loginInfo, guid, moduleName);

						// Add all the webapp modules to the available_modules
						// property to select modules in  deployment configuration
						webAppModuleNames.add(moduleName);
						// Selection matches "name (portletid)" with the id lowercased, e.g.
						// "Orders (ord)"; the names list above keeps the plain name.
						moduleName += " (" + loginInfo.get("portletId").toLowerCase() + ")";
						if (!lstOfSelectedModuleInstances.isEmpty()
								&& lstOfSelectedModuleInstances.contains(moduleName)) {
							selectedTaskListAsXML.add("WebApplicationModules" + ","
									+ selectedWebApp);
						}

						// Add all available webapp modules to the List of available
						// modules for portlet selection page to display.

						availablemoduleAsXML.add(moduleName+","+"WebApplicationModules"+","+selectedWebApp);
						i++;
					}
					addDeploymentMetaData(deploymentMetaData, DEPL_META_BPC_NR_WEB_APPLICATION_MODULES, Integer.toString(i));
					deploymentMetaData.put(DEPL_META_BPC_WEB_APPLICATION_NAMES, webAppModuleNames);
					deploymentMetaData.put(DEPL_BPC_META_SELECTED_TASKLISTS, selectedTaskListAsXML);
					deploymentMetaData.put(DEPL_BPC_META_AVAILABLE_MODULES, availablemoduleAsXML);

				}
			}
		} catch (Exception e ) {
			TRACER.log( e );
			throw new VelnonexException("Portlet Deployment",e);
		}

		// Returns the name that was passed in, unchanged.
		return nameOfWebapp;
	}

	/**
	 * Joins the module name, guid, portlet id, JS connector flag (default "false"), context, div
	 * id, object name and war file (each defaulting to ""). E.g. a module without a connector
	 * gives "Orders@@@###A1@@@###ord@@@###false@@@###@@@###@@@###@@@###".
	 */
	private String deployWebAppConnectorWithJSReference(
			HashMap<String, String> loginInfo, String guid, String moduleName) {
		StringJoiner webAppDeploymentStringJoiner = new StringJoiner(WEBAPP_DELIMITTER);
		webAppDeploymentStringJoiner
		.add(moduleName)
		.add(guid)
		.add(loginInfo.get(PORTLET_ID))
		.add(getJsConnectorProperteryValue(loginInfo, IS_JS_CONNECTOR, FALSE))
		.add(getJsConnectorProperteryValue(loginInfo, JS_PORTLET_CTXT, ""))
		.add(getJsConnectorProperteryValue(loginInfo, JS_DIV_ID, ""))
		.add(getJsConnectorProperteryValue(loginInfo, JS_OBJECT_NAME, ""))
		.add(getJsConnectorProperteryValue(loginInfo, JS_CONNECTOR_WAR_FILE, ""));
		return webAppDeploymentStringJoiner.toString();
	}


	private String getJsConnectorProperteryValue(HashMap<String, String> loginInfo, String attachWarFileInJSConnector,
			String defaultOrEmptyValue) {
		// Returns the stored value, or the default when the key is absent or mapped to null.
		return loginInfo.get(attachWarFileInJSConnector) != null ? loginInfo.get(attachWarFileInJSConnector) : defaultOrEmptyValue;
	}

	private String getVelnonexISUrl( MapProperty portalServerConfig ) {
		String velnonexISURL = null;
		// A configured IS URL is read only when the configured server type's display value
		// matches; otherwise the port fallback below is used.
		if( portalServerConfig.get( "PortalServerType" ).getDisplayValue().equals( "Business Process Center" ) ) {
			velnonexISURL = ( portalServerConfig.get( ServerConfiguration.BPCPortalISServerUrl ).getStringValue() );
		}

		if( StringUtil.isNotSet( velnonexISURL ) ) {
			velnonexISURL = IBISServerConnection.getServerPorts().stream().findFirst().map(port -> "loginUrl=http://localhost:" + port + "/ibis/servlet/IBISSoapServlet")
			.orElseThrow(() -> new IllegalStateException("No port available"));
		}
		TRACER.debug( "velnonexISURL:"+velnonexISURL );
		return velnonexISURL;
	}

	/**
	 * Convenience method to add deployment meta data to <code>deploymentMetaData</code> even if it
	 * is <code>null</code>.
	 * @param deploymentMetaData The optional deployment meta data map.
	 * @param name The value name.
	 * @param value The actual value.
	 */
	private void addDeploymentMetaData(HashMap<String, List<String>> deploymentMetaData, String name, String value) {
		// Replaces any existing list under the name with a one-element list; a null map makes this
		// a no-op.
		if (deploymentMetaData != null) {
			List<String> singleList = new ArrayList<String>(1);
			singleList.add(value);
			deploymentMetaData.put(name, singleList);
		}
	}

	/**
	 * Returns all existing and logged in local webapps.
	 *
	 * @return A map of HexGUIDs and their corresponding login information.
	 */
	private Map<String, WorkflowModuleData> getWebAppLogins() {
		return IBISController.getInstance().getWorkflowEngine().getWebApplicationLogins();
	}

	/**
	 * The cache is looked up again on every call of the static cache methods; no reference to it
	 * is kept.
	 */
	private static Cache<String> getPortletDeploymentCache() {
		CacheManager cacheManager = ((CacheDataFacade) ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager();
		return cacheManager.getCache(CacheConfigurations.PORTLET_DEPLOYMENT);
	}

	/**
	 * Writes the marker "INIT" under the archive name unless the name is null; the null check on
	 * the cache runs first either way.
	 */
	private static void initProgressMapInCache(Cache<String> pdc,  String archiveName) {
		if(pdc == null)
			throw new RuntimeException("Portlet deployment cache is null");
		if (archiveName != null) {
			CacheKey archiveKey = CacheKey.cacheKey(archiveName);
			// An existing marker is kept, so repeated calls do not overwrite it.
			if (!pdc.containsKey(archiveKey)) {
				pdc.put(archiveKey, "INIT");
			}
		}
	}

	/**
	 * Writers are synchronized on the class. E.g. archive "app.war" and action "deploy" give the
	 * keys "app.warprogress_deploy" and "app.warcurrPart_deploy", with progress stored as a
	 * decimal string.
	 */
	public static synchronized void updateArchiveActionProgressInCache(String archiveName, String action, int progress, String currentPart) {
		Cache<String> pdc = getPortletDeploymentCache();
		initProgressMapInCache(pdc, archiveName);
		CacheKey archiveProgressKey = CacheKey.cacheKey(archiveName+ARCHIVE_PROGRESS+action);
		CacheKey archiveCurrPartKey = CacheKey.cacheKey(archiveName+ARCHIVE_CURR_PART+action);

		pdc.put(archiveProgressKey, Integer.toString(progress));
		pdc.put(archiveCurrPartKey, currentPart);
	}

	public static synchronized void startDeploymentInCache() {
		Cache<String> pdc = getPortletDeploymentCache();
		CacheKey deploymentKey = CacheKey.cacheKey(DEPLOYMENT_RUNNING);
		// Stores the start time in epoch milliseconds for isDeploymentRunningInCache; calling it
		// again restarts the window.
		pdc.put(deploymentKey, Long.toString(System.currentTimeMillis()));
	}

	public static synchronized void stopDeploymentInCache() {
		Cache<String> pdc = getPortletDeploymentCache();
		CacheKey deploymentKey = CacheKey.cacheKey(DEPLOYMENT_RUNNING);
		if(pdc.containsKey(deploymentKey))
			pdc.remove(deploymentKey);
	}

	/**
	 * Reports true only when the key holds a number less than 600000 ms old, e.g. started at 1000:
	 * at 600999 the difference is 599999 (true), at 601000 it is 600000 (false). Expired or
	 * unparseable entries are not removed.
	 */
	public static synchronized boolean isDeploymentRunningInCache() {
		Cache<String> pdc = getPortletDeploymentCache();
		CacheKey deploymentKey = CacheKey.cacheKey(DEPLOYMENT_RUNNING);
		if(!pdc.containsKey(deploymentKey))
			return false;
		String deploymentStartedAt = pdc.get(deploymentKey);
		if(deploymentStartedAt == null)
			return false;

		try {
			Long timeStarted = Long.parseLong(deploymentStartedAt);
			long currTime = System.currentTimeMillis();

			// check if deployment timeout (10 minutes) was reached
			if(currTime - timeStarted >= 600000L)
				return false;
		} catch (NumberFormatException e) {
			return false;
		}

		return true;
	}


	/**
	 * E.g. "app.war" and "deploy" give the key "app.warresult_deploy"; a later call for the same
	 * pair overwrites the result.
	 */
	public static synchronized void updateArchiveActionResultInCache(String archiveName, String action, String result) {
		Cache<String> pdc = getPortletDeploymentCache();
		initProgressMapInCache(pdc, archiveName);
		CacheKey archiveResultKey = CacheKey.cacheKey(archiveName+ARCHIVE_RESULT+action);
		pdc.put(archiveResultKey, result);
	}

	/**
	 * Unlike the writers, this method is not synchronized. It returns 0 when no progress was
	 * recorded; stored values come from Integer.toString, so they parse back.
	 */
	public static int getArchiveActionProgressInCache(String archiveName, String action) {
		Cache<String> pdc = getPortletDeploymentCache();
		initProgressMapInCache(pdc, archiveName);
		CacheKey archiveKey = CacheKey.cacheKey(archiveName);
		CacheKey archiveProgressKey = CacheKey.cacheKey(archiveName+ARCHIVE_PROGRESS+action);

		if(!pdc.containsKey(archiveKey))
			return 0;
		else if(!pdc.containsKey(archiveProgressKey))
			return 0;
		else{
			String prog = pdc.get(archiveProgressKey);
			return Integer.parseInt(prog);
		}
	}

	/**
	 * Gated on the progress key, which updateArchiveActionProgressInCache writes together with the
	 * current part; returns "" when either gate fails.
	 */
	public static String getArchiveActionCurrentPartInCache(String archiveName, String action) {
		Cache<String> pdc = getPortletDeploymentCache();
		initProgressMapInCache(pdc, archiveName);
		CacheKey archiveKey = CacheKey.cacheKey(archiveName);
		CacheKey archiveProgressKey = CacheKey.cacheKey(archiveName+ARCHIVE_PROGRESS+action);
		CacheKey archiveCurrPartKey = CacheKey.cacheKey(archiveName+ARCHIVE_CURR_PART+action);

		if(!pdc.containsKey(archiveKey))
			return "";
		else if(!pdc.containsKey(archiveProgressKey))
			return "";
		else{
			return pdc.get(archiveCurrPartKey);
		}
	}

	/**
	 * Returns "" when no result was recorded for the archive and action.
	 */
	public static String getArchiveActionResultInCache(String archiveName, String action) {
		Cache<String> pdc = getPortletDeploymentCache();
		initProgressMapInCache(pdc, archiveName);
		CacheKey archiveKey = CacheKey.cacheKey(archiveName);
		CacheKey archiveResultKey = CacheKey.cacheKey(archiveName+ARCHIVE_RESULT+action);

		if(!pdc.containsKey(archiveKey))
			return "";
		else if(!pdc.containsKey(archiveResultKey))
			return "";
		else{
			return pdc.get(archiveResultKey);
		}
	}

	/**
	 * In this method we are reading the WebProperties of the WebApp.
	 * from that we are getting the portlet ID if its available.
	 * @param moduleName the name of the webapp module
	 * @param moduleEntries the module entries receiving the portlet ID
	 */
	private void getWebAppPortletIdFromWebProperties(String moduleName,
			HashMap<String, String> moduleEntries) throws VelnonexException {
		// The text is parsed in java.util.Properties format, e.g. "isportletid=Orders" gives
		// "Orders".
		try {
			IBISPropertyHandler properties =
					IBISController.getInstance().getPropertyHandlerForModule(moduleName, null, null);
			Properties formProperties = new Properties();
			if(null != properties.getProperty(WEB_PROPERTIES))
				formProperties.load(new ByteArrayInputStream(properties.getProperty( WEB_PROPERTIES).getBytes()));

			// Stores "" when WebProperties is null or lacks the key.
			moduleEntries.put(PORTLET_ID, formProperties.getProperty(PARAM_PORTLET_ID) != null ? formProperties.getProperty(PARAM_PORTLET_ID) : "");

		} catch (IOException ex) {
			// An IOException is only logged; the portletId entry is not written and nothing is
			// thrown.
			TRACER.error("Error while getting the portletId from WebProperties");
		}
	}
}
