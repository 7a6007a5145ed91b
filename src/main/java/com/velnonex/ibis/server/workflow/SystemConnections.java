/*
 * Counts licensed system connections against a maximum and records which modules share each
 * connection identifier. updateSCIdentifier creates the module's plugin by reflection and asks it
 * for a connection identifier and server details. A new identifier uses one license slot, later
 * modules with the same identifier reuse it, and deleteSCIdentifier frees the slot when the
 * identifier's last module leaves. The three static maps are shared by every instance and cleared
 * by each constructor, so creating a second instance wipes what the first recorded. The update and
 * delete paths lock on systemConnectionIdList, and getCurrentUsedSystemConnectionInfoDetails
 * groups the stored server details by plugin and server URL.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;

public class SystemConnections {
    private static final IBISTracer Tracer = IBISTracer.getTracer(SystemConnections.class);
    /**
     * Maps each connection identifier to the module UIds using it, stored as uid to uid. A key
     * costs one slot when it is first added, and this map is the monitor held by the update and
     * delete paths.
     */
    private static final Map<String, Map<String, String>> systemConnectionIdList = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    /**
     * Reverse lookup from module UId to the identifier it was last recorded under. Deletes use it
     * to find a module's entry, and module updates use it to spot a changed identifier.
     */
    private static final Map<String, String> moduleSystemConnectionIdMappingList = new HashMap<String, String>();
    /**
     * Maps module name to the server details its plugin reported, plus moduleName, owner and
     * pluginName entries. The report method reads it, and plugin resource overrides replace
     * entries in place.
     */
    private static final Hashtable<String, HashMap<String, String> > moduleServerDetails = new Hashtable<String, HashMap<String, String> >();
    private static final String PLUGIN_NAME = "pluginName";
    private static final String MODULE_NAME = "moduleName";
    private static final String OWNER = "owner";
    /**
     * Read once at construction from IBISController. setCurrentUsedSystemConnectorsPlus1 never
     * raises the count past it, but the grace path in updateSCIdentifierInternal can.
     */
    private final int maxLicensedSystemConnectors;
    private int currentSystemConnectorCount;

    /**
     * Clears the shared static maps before reading the limit, so each new instance starts with
     * zero connectors and no recorded modules.
     */
    public SystemConnections() {
      systemConnectionIdList.clear();
      moduleSystemConnectionIdMappingList.clear();
      currentSystemConnectorCount = 0;
      maxLicensedSystemConnectors = IBISController.getMaxLicensedConnectors();
      moduleServerDetails.clear();
    }

    public int getCurrentUsedSystemConnectors() {
      return currentSystemConnectorCount;
    }

    /**
     * Returns the builder's '###'-delimited text listing every identifier and its modules, with
     * module UIds resolved to names through workflowEngine.
     */
    public String getCurrentUsedSystemConnectionIdMappingList( final IBISWorkflowEngine workflowEngine ) {
      Tracer.debug("getCurrentUsedSystemConnectionIdMappingList()");
      SystemConnectionsBuilder builder = new SystemConnectionsBuilder(workflowEngine, systemConnectionIdList);
      return builder.buildSystemConnectorListAsString();
    }

    /**
     * Takes a module off its connection and frees the license slot if it was that connection's
     * last module. A null argument is logged and ignored.
     */
    public void deleteSCIdentifier( final GlobalModuleData moduleData ) {
      if (moduleData == null) {
        Tracer.error("deleteSCIdentifier: License check -> moduleData == null");
        return;
      }
      synchronized(SystemConnections.systemConnectionIdList) {
          // deleteModule runs first, dropping the server details and resolving the UId under which
          // the module was recorded.
          deleteSCIdentifier(deleteModule(moduleData));
      }
    }

    /**
     * Drops the module's server details by name and returns its key UId, using the getModuleUId
     * fallback when the module has no UId.
     */
    private String deleteModule(final GlobalModuleData moduleData) {
        final String moduleName = moduleData.getModuleNameObject().getName();
        final String moduleUId = getModuleUId(moduleData);
        Tracer.debug("deleteSCIdentifier(moduleName=" + moduleName + ". moduleUId=" + moduleUId + ")");
        moduleServerDetails.remove(moduleName);
        return moduleUId;
    }

    private void deleteSCIdentifier(String moduleUId) {
      // Modules that were never recorded have no identifier, for example those whose plugin
      // returned an empty one, so nothing is counted down for them.
      final String scIdentifier = moduleSystemConnectionIdMappingList.get(moduleUId);
      if (scIdentifier == null) {
        Tracer.debug("deleteSCIdentifier: scIdentifier == null, nothing to do");
        return;
      }
      final Map<String, String> moduleListForSCIdentifier = systemConnectionIdList.get(scIdentifier);
      if (moduleListForSCIdentifier == null) {
        Tracer.debug("deleteSCIdentifier: moduleListForSCIdentifier == null, nothing to do");
        return;
      }
      moduleListForSCIdentifier.remove(moduleUId);
      // When the last module is gone, the identifier is removed and its slot is returned, for
      // example a count of 3 becomes 2.
      if (moduleListForSCIdentifier.isEmpty()) {
        Tracer.debug("deleteSCIdentifier: moduleListForSCIdentifier is empty");
        systemConnectionIdList.remove(scIdentifier);
        currentSystemConnectorCount--;
      }
      else {
        Tracer.debug("deleteSCIdentifier: moduleListForSCIdentifier size=" + moduleListForSCIdentifier.size());
        systemConnectionIdList.put(scIdentifier, moduleListForSCIdentifier);
      }
      Tracer.debug("deleteSCIdentifier: mySystemConnectionIdList.size()=" + systemConnectionIdList.size());
    }

    /**
     * Registers or refreshes a module's connection and reports whether a license slot was
     * available. Inactive modules are removed and the call returns true, while a null argument
     * returns false. isModuleUpdate detaches the module from an identifier it no longer uses. The
     * grace flag lets the module be recorded when the limit is reached, though false is still
     * returned.
     */
    public boolean updateSCIdentifier( final GlobalModuleData globalModuleData,
                                       final IBISPropertyHandler propertyHandler,
                                       final boolean isModuleUpdate,
                                       final boolean numSystemConnectionsExceededButStillInGraceTime ) {

        if (globalModuleData == null) {
            Tracer.error("updateSCIdentifier: License check -> moduleData == null");
            return false;
        }
        if (propertyHandler == null) {
            Tracer.error("updateSCIdentifier: License check -> propertyHandler == null");
            return false;
        }
        boolean isActive = globalModuleData.getIsActive();
        if (!isActive) {
            deleteSCIdentifier(globalModuleData);
            Tracer.debug("updateSCIdentifier: !isActive -> return=true");
            return true;
        }
        return updateActiveSystemConnector( globalModuleData, propertyHandler, isModuleUpdate,
                                               numSystemConnectionsExceededButStillInGraceTime, isActive );
    }

    /**
     * Resolves the name, UId and plugin for the log line. It then runs the whole check-and-record
     * step inside the systemConnectionIdList lock, so the count and all three maps change
     * together.
     */
    private boolean updateActiveSystemConnector( final GlobalModuleData globalModuleData,
                                                 final IBISPropertyHandler propertyHandler,
                                                 final boolean isModuleUpdate,
                                                 final boolean numSystemConnectionsExceededButStillInGraceTime,
                                                 final boolean isActive ) {
        final String moduleName = globalModuleData.getModuleNameObject().getName();
        final String moduleUId = getModuleUId(globalModuleData);
        final String pluginName = globalModuleData.getPluginName();
        Tracer.debugf("updateActiveSystemConnector(moduleName=%s, moduleUId=%s, pluginName=%s, isActive=%s, isModuleUpdate=%s, numSystemConnectionsExceededButStillInGraceTime=%s)",
                moduleName,
                moduleUId,
                pluginName,
                isActive,
                isModuleUpdate,
                numSystemConnectionsExceededButStillInGraceTime);

        final boolean updateOK;
        synchronized(SystemConnections.systemConnectionIdList) {
            updateOK = updateSCIdentifierInternal(globalModuleData, pluginName,
                                                  propertyHandler, moduleName,
                                                  moduleUId, isModuleUpdate, numSystemConnectionsExceededButStillInGraceTime);
            Tracer.debugf("updateSCIdentifier:  -> return=%s", updateOK);
        }
        return updateOK;
    }

    /**
     * Decides the identifier and whether it needs a new slot. A plugin implementing
     * I_IBIS_SC_PluginInterface supplies both the identifier and the server details, and an empty
     * identifier means no license is needed. Other plugins fall back to one slot per module UId.
     * Any Throwable, including a failure to load the class, forces plus1 with whatever identifier
     * was obtained so far; a null identifier later becomes the UId.
     */
    private boolean updateSCIdentifierInternal(GlobalModuleData globalModuleData, final String pluginName,
                                               final IBISPropertyHandler propertyHandler, final String moduleName,
                                               final String moduleUId, final boolean isModuleUpdate,
                                               final boolean numSystemConnectionsExceededButStillInGraceTime ) {
        boolean plus1 = false;
        boolean noLicenseNecessary = false;
        String scIdentifier = null;
        try {
          final Object systemConnectorObject = createPluginObject(pluginName);
          if (systemConnectorObject instanceof I_IBIS_SC_PluginInterface) {
              scIdentifier = ((I_IBIS_SC_PluginInterface)systemConnectorObject).getSystemConnectionIdentifier(moduleUId, moduleName, new IBISPluginPropertyHandler(propertyHandler));
              Tracer.debugf("updateSCIdentifier: found scIdentifier=%s", scIdentifier);
              // Server details are stored before the identifier is checked, so they are kept even
              // for modules that need no license.
              HashMap<String, String> serverDetails = ((I_IBIS_SC_PluginInterface)systemConnectorObject).getSystemConnectionServerDetails(new IBISPluginPropertyHandler(propertyHandler));
              serverDetails.put(MODULE_NAME, moduleName);
              serverDetails.put(OWNER, globalModuleData.getUser());
              serverDetails.put(PLUGIN_NAME, pluginName);
              moduleServerDetails.put(moduleName, serverDetails);
              // Only the first module for an identifier costs a slot. If A is already recorded, a
              // second module reporting A leaves plus1 false.
              if (StringUtil.isSet(scIdentifier)) {
                  if (systemConnectionIdList.get(scIdentifier) == null) {
                      Tracer.debug("updateSCIdentifier: new scIdentifier found ...");
                      plus1 = true;
                  }
                  else {
                      Tracer.debug("updateSCIdentifier: new module for scIdentifier found ...");
                  }
              }
              else {
                  Tracer.debug("updateSCIdentifier: no system connection in license necessary ...");
                  noLicenseNecessary = true;
              }
          }
          else {
              Tracer.debug("updateSCIdentifier: no instance of I_IBIS_SC_PluginInterface -> use default license mechanism");
              scIdentifier = moduleUId;
              if (systemConnectionIdList.get(scIdentifier) == null) {
                  plus1 = true;
              }
          }
        }
        catch(Throwable ex) {
            Tracer.debug("updateSCIdentifier: ignore throwable/exception during license check -> use default license mechanism", ex);
            plus1 = true;
        }
        Tracer.debugf("updateSCIdentifier: noLicenseNecessary=%s", noLicenseNecessary);
        return updateSCIdentifierInternal(moduleName, moduleUId, isModuleUpdate, numSystemConnectionsExceededButStillInGraceTime, plus1, noLicenseNecessary, scIdentifier);
    }

    /**
     * Applies the decision; modules needing no license return true without being recorded. Example
     * with limit 5 and count 5: setCurrentUsedSystemConnectorsPlus1 rejects a new identifier. With
     * grace, the count goes to 6 and the module is recorded, but false is returned; without grace,
     * nothing is recorded.
     */
    private boolean updateSCIdentifierInternal(final String moduleName, final String moduleUId,
                                               final boolean isModuleUpdate,
                                               final boolean numSystemConnectionsExceededButStillInGraceTime,
                                               boolean plus1, boolean noLicenseNecessary, String scIdentifier) {
        if (noLicenseNecessary) {
            return true;
        }
        if (scIdentifier == null) {
            scIdentifier = moduleUId;
        }
        // An update first detaches the module from a different earlier identifier, which can free
        // a slot before the new one is requested.
        if (isModuleUpdate) {
            Tracer.debug("updateSCIdentifier: try to delete old entry");
            deleteSCEntry(moduleName, moduleUId, scIdentifier);
        }
        boolean updateOK = true;
        if (plus1) {
          updateOK = setCurrentUsedSystemConnectorsPlus1();
          if (!updateOK && numSystemConnectionsExceededButStillInGraceTime) {
              currentSystemConnectorCount++;
          }
        }
        if (updateOK || numSystemConnectionsExceededButStillInGraceTime) {
            Map<String, String> moduleListForSCIdentifier = systemConnectionIdList.get(scIdentifier);
            if (moduleListForSCIdentifier == null) {
                // A new identifier gets a Hashtable whose keys and values are both module UIds.
                moduleListForSCIdentifier = new Hashtable< String, String >();
            }
            moduleListForSCIdentifier.put( moduleUId, moduleUId );
            systemConnectionIdList.put(scIdentifier, moduleListForSCIdentifier);
            // Later deletes and updates find this entry by UId through this reverse mapping.
            moduleSystemConnectionIdMappingList.put(moduleUId, scIdentifier);
            Tracer.debugf("updateSCIdentifier: do update..., moduleListForSCIdentifier size=%s", moduleListForSCIdentifier.size());
        }
        Tracer.debugf("updateSCIdentifier: updateOK=%s, scIdentifier=%s, mySystemConnectionIdList size=%s", updateOK, scIdentifier, systemConnectionIdList.size());
        return updateOK;
    }

    /**
     * Detaches a module from its earlier identifier only when that identifier differs, ignoring
     * case, from the new one. An unchanged identifier keeps its entry and its slot.
     */
    private void deleteSCEntry(final String moduleName, final String moduleUId, final String scIdentifier) {
        final String oldSCIdentifier = moduleSystemConnectionIdMappingList.get(moduleUId);
        if (oldSCIdentifier == null) {
            Tracer.debug("oldSCIdentifier == null");
            return;
        }
        if (oldSCIdentifier.equalsIgnoreCase(scIdentifier)) {
            Tracer.debug("oldSCIdentifier == scIdentifier");
            return;
        }
        final Map<String, String> moduleListForSCIdentifier = systemConnectionIdList.get(oldSCIdentifier);
        if (moduleListForSCIdentifier == null) {
            Tracer.debug("moduleListForSCIdentifier == null");
            return;
        }
        deleteSCEntry(moduleListForSCIdentifier, moduleUId, moduleName, oldSCIdentifier);
    }

    /**
     * Removes the UId from the old identifier's set. If the set becomes empty, the identifier, the
     * module's server details and one count are dropped.
     */
    private void deleteSCEntry(Map<String, String> moduleListForSCIdentifier, String moduleUId, String moduleName, String oldSCIdentifier) {
        moduleListForSCIdentifier.remove(moduleUId);
        Tracer.debugf("Remove old module reference ..., tmpModuleList...size=%s", moduleListForSCIdentifier.size());
        if (moduleListForSCIdentifier.isEmpty()) {
            Tracer.debug("deleteSCIdentifier: myCurrentConnectors--");
            systemConnectionIdList.remove(oldSCIdentifier);
            moduleServerDetails.remove(moduleName);
            currentSystemConnectorCount--;
        }
        else {
            systemConnectionIdList.put( oldSCIdentifier, moduleListForSCIdentifier );
        }
    }

    /**
     * Uses one slot only while the count is below the limit. With limit 5, a count of 4 becomes 5
     * and returns true; a count of 5 stays 5 and returns false.
     */
    private boolean setCurrentUsedSystemConnectorsPlus1() {
      boolean updateOK = false;

      if (currentSystemConnectorCount < maxLicensedSystemConnectors) {
          currentSystemConnectorCount++;
          updateOK = true;
          Tracer.debug("setCurrentUsedSystemConnectorsPlus1 -> myCurrentConnectors++");
      }
      else {
          Tracer.debug("setCurrentUsedSystemConnectorsPlus1 -> no more licenses available");
      }
      return updateOK;
    }
    
    /**
     * Builds pluginName to serverUrl to a list of module detail maps from moduleServerDetails,
     * after applying resource overrides from system diagrams. Modules without a serverUrl are left
     * out. Example: m1 and m2 of plugin P on URL u and m3 of P on URL v give {P: {u: [m1, m2], v:
     * [m3]}}. List order follows the Hashtable enumeration.
     */
    public Map< String, HashMap<String, ArrayList<HashMap<String, String>>> > getCurrentUsedSystemConnectionInfoDetails(
            IBISWorkflowEngine wfEngine) {
        Tracer.debug("getCurrentUsedSystemConnectionDetails()");
        HashMap<String, MapProperty> ScResources = listSystemConnectorResourcesSettings(wfEngine);
        // Overrides are written back into moduleServerDetails, so they remain after this call
        // returns.
        overrideSCProperties(ScResources);
        Enumeration<String> moduleNames = moduleServerDetails.keys();
        HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> systemConnections = new HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>>();
        while(moduleNames.hasMoreElements()) {
            String moduleName = moduleNames.nextElement();
            HashMap<String, String> details = moduleServerDetails.get(moduleName);
            String pluginName = details.get(PLUGIN_NAME);
            String serverUrl = details.get("serverUrl");
            if (!StringUtil.isSet(serverUrl)) {
                continue;
            }
            // The first module of a plugin creates that plugin's URL map. Later modules either
            // start a new URL list or append to the existing one.
            if (systemConnections.isEmpty() || !systemConnections.containsKey(pluginName)) {
                ArrayList<HashMap<String, String> > moduleList = new ArrayList<HashMap<String, String> >();
                moduleList.add(details);
                HashMap<String, ArrayList<HashMap<String, String>>>urlList = new HashMap<String, ArrayList<HashMap<String, String>>>();
                urlList.put(serverUrl, moduleList);
                systemConnections.put(pluginName, urlList);
            }
            else if(systemConnections.containsKey(pluginName)) {
                if (systemConnections.get(pluginName).get(serverUrl) == null) {
                    ArrayList<HashMap<String, String> > moduleList = new ArrayList<HashMap<String, String> >();
                    moduleList.add(details);
                    systemConnections.get(pluginName).put(serverUrl, moduleList);
                }
                else {
                    ArrayList<HashMap<String, String> > list = systemConnections.get(pluginName).get(serverUrl);
                    list.add(details);
                }
            }
        }
        return systemConnections;
    }


    /**
     * For each linked module name that has stored details, a new plugin instance merges those
     * details with the diagram's resource settings, and the returned map replaces the stored one.
     * A failure, including a plugin that does not implement the interface, is logged and that
     * module keeps its earlier details.
     */
    private void overrideSCProperties(HashMap<String, MapProperty> scResources) {
        scResources.forEach((linkedSCName, mapProperty) -> {
            if (moduleServerDetails.containsKey(linkedSCName)) {
                HashMap<String, String> properties = moduleServerDetails.get(linkedSCName);
                String pluginName = properties.get(PLUGIN_NAME);
                //overrides settings in a plugin object
                try {
                    Object pluginObject = createPluginObject(pluginName);
                    HashMap<String, String> serverDetails = ((I_IBIS_SC_PluginInterface) pluginObject)
                            .updateSystemConnectorResourceSettings(properties, mapProperty);
                    //updates properties with overridden values
                    moduleServerDetails.put(linkedSCName, serverDetails);
                } catch(Exception e) {
                    Tracer.error("overrideSCProperties failed for - " + linkedSCName);
                }
            }
        });
    }

    /**
     * Collects resource settings from every workflow whose type is 'systemdiagram', ignoring case,
     * and skips null workflows.
     */
    private HashMap<String, MapProperty> listSystemConnectorResourcesSettings( final IBISWorkflowEngine wfEngine ) {
        HashMap<String,MapProperty> scResourceSettings = new HashMap<String,MapProperty>();
        Collection<WorkflowData> workflowList = wfEngine.getWorkflows().values();
        for (WorkflowData w: workflowList) {
            if (w != null && w.getWorkflowType().equalsIgnoreCase("systemdiagram")) {
                Tracer.debug( "listSystemConnectorResourcesSettings: found SD= " + w.getWorkflowUId() );
                fetchResourceSettingsDetails(scResourceSettings, w);
            }
        }      
        return scResourceSettings;
    }
    
    /**
     * Each module with a ResourcesLinked list maps every linked name to that module's
     * ResourceSettings property. A name linked from several modules keeps the last one visited.
     */
    private void fetchResourceSettingsDetails(HashMap<String,MapProperty> scResourceSettings, WorkflowData w) {
        w.getModuleList().stream()
            .filter(Objects::nonNull)
            .map(WorkflowModuleData::getWFModulePropertyHandler)
            .filter(Objects::nonNull)    
            .filter(handler -> handler.containsProperty("ResourcesLinked"))
            .forEach(propertyHandler -> {
                MapProperty resourceSettingsProperty = (MapProperty) propertyHandler.get("ResourceSettings");
                ListProperty moduleProperty = (ListProperty) propertyHandler.get("ResourcesLinked");
                moduleProperty.getListValue().stream()
                    .map(IBISProperty::getStringValue)
                    .forEach(linkedSCName -> scResourceSettings.put(linkedSCName, resourceSettingsProperty));
            });
    }
    
    /**
     * Returns the key used for the module in every map. That is its UId when set; otherwise it is
     * the module name, '@@@' and the unset UId, so the module still gets a key per name.
     */
    private String getModuleUId(final GlobalModuleData moduleData) {
        final String moduleUId = moduleData.getModuleUId();
        if (StringUtil.isSet(moduleUId)) {
          return moduleUId;
        }
        final String moduleName = moduleData.getModuleNameObject().getName();
        return moduleName + "@@@" + moduleUId;
    }

    /**
     * Looks up the plugin's server class name, falling back to the hidden-plugin lookup when the
     * normal lookup returns an empty string. It then loads the class with initialization through
     * the main class loader and calls its no-argument constructor, so each call creates a new
     * instance.
     */
    private Object createPluginObject(final String pluginName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
      String pluginClass = ServerComponentRegistry.getInstance().getPluginEngine().getJavaServerClass(pluginName);
      if (pluginClass.equals("")) {
          pluginClass = ServerComponentRegistry.getInstance().getPluginEngine().getHiddenPluginJavaServerClass(pluginName);
      }
      Class<?> pClass = Class.forName(pluginClass, true, ServerComponentRegistry.getInstance().getClassPathManager().getMainClassLoader());
      return pClass.getDeclaredConstructor().newInstance();
    }
}
