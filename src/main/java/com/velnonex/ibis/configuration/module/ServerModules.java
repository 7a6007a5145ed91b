/*
 * Keeps a client-side cache of workflow module data and module property handlers for the current
 * user, filled from the server through the IBIS client. loadModules downloads the module lists and
 * parses each XML document into ModuleData with extractModuleDataList. It indexes every entry by
 * ModuleKey in allModuleDataMap and also keeps user, user-group and super-user-group lists, or one
 * list per group for a special user. Key lookups fall back to downloading a single module or a
 * specific version, and record deleted, renamed and not-accessible modules in separate maps.
 * Property handlers are cached per key and fetched singly or in a batch; in server mode, module
 * data and properties come from the local workflow engine instead.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramUtil;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.plugins.csv.core.CsvXmlPropertyConverter;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.keymanager.PartnerManagementData;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;

/**
 * An instance of this class provides access to all modules
 * of the server.
 */
public class ServerModules implements I_Modules, ObservationObserver {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ServerModules.class);

    /**
     * Subject fired after loadModules finishes without an exception, so observers can refresh from
     * the new cache.
     */
    public static final String SERVER_MODULES_RELOADED_EVENT = "SERVER_MODULES_RELOADED_EVENT";
    
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before the
     * constructor has run.
     */
    private volatile static ServerModules INSTANCE = null;

    /**
     * Modules removed through removeModuleData; getModuleData returns them flagged as deleted for
     * head-version keys. loadModules clears it, and cacheModuleData clears single keys.
     */
    private final HashMap<ModuleKey, ModuleData> deletedModuleDataMap = new HashMap<ModuleKey, ModuleData>();
    /**
     * Results of getAnyModuleData per key, flagged as not accessible by the user. A null value
     * records a failed lookup. Nothing in this class clears the map.
     */
    private final HashMap<ModuleKey, ModuleData> notAccessibleModuleDataMap = new HashMap<ModuleKey, ModuleData>();
    /**
     * Main index of every known module by key. Later puts for the same key replace earlier
     * entries.
     */
    private final HashMap<ModuleKey, ModuleData> allModuleDataMap = new HashMap<ModuleKey, ModuleData>();
    /**
     * Filled together with deletedModuleDataMap by removeModuleData, but loadModules does not
     * clear it; only cacheModuleData removes single keys.
     */
    private final HashMap<ModuleKey, ModuleData> renamedModuleDataMap;

    /**
     * Filled only by the non-special-user branch of loadModules, so it stays null until such a
     * load succeeds.
     */
    private ArrayList<ModuleData> userModuleDataList;
    private ArrayList<ModuleData> userGroupModuleDataList;
    private ArrayList<ModuleData> superUserGroupModuleDataList;
    /**
     * One list per document of the module_group_list answer. cacheModuleData picks the list by the
     * group's position in ServerWorkflows' user group list, so both orders must match.
     */
    private ArrayList<ArrayList<ModuleData>> GroupModuleDataList;
    
    /**
     * Property handlers per key. loadModules empties the whole cache, and
     * forceModulePropertyHandlerReload drops single keys so the next lookup fetches them again.
     */
    private final HashMap<ModuleKey, ModulePropertyHandler> modulePropertyHandlers = new HashMap<ModuleKey, ModulePropertyHandler>();
    
    private ServerModules() {
    	renamedModuleDataMap = new HashMap<ModuleKey, ModuleData>();
       
        // Registration lets eventOccurred drop the singleton when the toolset is torn down.
        ObservationManager.register("TOOLSET_DESTRUCTOR", this);
    }
    
    /**
     * @return the singleton-instance of this class.
     */
    public static ServerModules getInstance() {
    	// First check avoids locking once the instance exists. The second check inside the lock
    	// keeps two threads from both constructing it.
    	if (INSTANCE == null) {
    		synchronized(ServerModules.class) {
    			if (INSTANCE == null) {
    				INSTANCE = new ServerModules();
    			}
    		}
    	}
        return INSTANCE;
    }
    
    @Override
	public void loadModules()
    {
    	Tracer.debug("downloadServerModules()");
		// With no client, nothing is loaded, the caches keep their old contents and no reload
		// event is fired.
		I_IBISClientInterface client = IBISClient.getBlockingInstance();
		if (client != null) {
			try {
				// SpecialUser: load groupModuleData
				if (CurrentUser.isSpecialUser()) {
					// clear lists if needed...
					this.allModuleDataMap.clear();
					this.modulePropertyHandlers.clear();
					this.deletedModuleDataMap.clear();

					// The outer list is reused when present, so callers holding it see the new
					// group lists.
					if (this.GroupModuleDataList != null) {
						this.GroupModuleDataList.clear();
					} else
						this.GroupModuleDataList = new ArrayList<ArrayList<ModuleData>>();

					// build object name
					String objectName = CurrentUser.getClientUID() + "@@@SwitchUserGroup" + CurrentUser.getUsedAdditionalUserGroup();

					// Each element is one XML document string holding the modules of one group;
					// group lists are appended in the order of this vector.
					Vector<String> moduleVector = client.getObjectListCompressed(CurrentUser.getName(), objectName, "module_group_list");
					for (String moduledata : moduleVector) {
						// A null selector keeps every module found in the document.
						ArrayList<ModuleData> groupModules = extractModuleDataList(XmlUtil.getDocument(new StringReader(moduledata)), null);
						this.GroupModuleDataList.add(groupModules);
						this.cacheModuleData(groupModules);
					}
				} else {
					// build object name
					// extend objectname in case of additional usergroups
					String objectName = CurrentUser.getClientUID();
					// The object name gets the group suffix only while an additional user group is
					// in use.
					if (CurrentUser.isUsingAdditionalUserGroup())
						objectName = objectName + "@@@SwitchUserGroup" + CurrentUser.getUsedAdditionalUserGroup();

					// The answer is read as three documents in a fixed order: user, user group,
					// super-user group. Fewer elements make elementAt throw, which the catch below
					// logs.
					Vector moduleVector = client.getObjectListCompressed(CurrentUser.getName(), objectName, "module_list");

					    

						// The user document is written to the user directory, while the two group
						// documents go to the temporary user directory.
						File userModuleFile = new File(WorkSpace.getDirectoryUser(), "download_user_module.xml");
						File userGroupModuleFile = new File(WorkSpace.getDirectoryUserTmp(), "download_usergroup_module.xml");
						File superUserGroupModuleFile = new File(WorkSpace.getDirectoryUserTmp(), "download_superusergroup_module.xml");
						
						
						Document userModulesDoc = XmlUtil.getDocument(new StringReader((String)moduleVector.elementAt(0)));
						
						IBISFileHandler.writeXMLToFile(userModulesDoc,userModuleFile.getAbsolutePath(),true);						
						
						Document userGroupModulesDoc = XmlUtil.getDocument(new StringReader((String)moduleVector.elementAt(1)));
						
						IBISFileHandler.writeXMLToFile(userGroupModulesDoc,userGroupModuleFile.getAbsolutePath(),true);						
						
						Document superUserGroupModulesDoc = XmlUtil.getDocument(new StringReader((String) moduleVector.elementAt(2)));
						IBISFileHandler.writeXMLToFile(superUserGroupModulesDoc,superUserGroupModuleFile.getAbsolutePath(),true);						
						
						// Clearing happens only after all three documents have been parsed and
						// written, so a failure above leaves the previous cache in place.
						this.allModuleDataMap.clear();
						this.modulePropertyHandlers.clear();
						this.deletedModuleDataMap.clear();
					    
					
						    // Each assignment stores the list and indexes it in one step. A key
						    // present in several lists ends up mapped to the entry from the last
						    // one, the super-user-group list.
						    this.cacheModuleData(this.userModuleDataList = extractModuleDataList(userModulesDoc, null));
						    this.cacheModuleData(this.userGroupModuleDataList = extractModuleDataList(userGroupModulesDoc, null));
						    this.cacheModuleData(this.superUserGroupModuleDataList = extractModuleDataList(superUserGroupModulesDoc, null));
						   

				}
				ObservationManager.notifySync(SERVER_MODULES_RELOADED_EVENT);
			} catch (Exception ex) {
				// Any failure, including parse errors or a short server answer, is logged. The
				// reload event is then skipped because notifySync is never reached.
				Tracer.error("downloadServerModules() Exception caught ... " + ex.getMessage(), ex);
			} finally {
				Tracer.debug("downloadServerModules() finished");
			}
		} else if (Tracer.isDebugEnabled()) {
			Tracer.debug("downloadServerModules() client==null; no server modules downloaded.");
		}
    }


    /**
     * Indexes every entry by its key; a duplicate key overwrites the earlier entry. Null or empty
     * lists add nothing.
     */
    private void cacheModuleData(ArrayList<ModuleData> moduleDataList) {
        if (moduleDataList != null && ! moduleDataList.isEmpty()) {
            for (ModuleData moduleData : moduleDataList) {
                this.allModuleDataMap.put(moduleData.getModuleKey(), moduleData);
            }
        }
    }
    
    
    @Override
    public void removeModuleData(ModuleData moduleData) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("removeModuleData(moduleData="+moduleData+")");
        }
        
        if (moduleData != null) {
            ModuleKey moduleKey = moduleData.getModuleKey();
            this.deletedModuleDataMap.put(moduleKey, moduleData);
            this.renamedModuleDataMap.put(moduleKey, moduleData);
            this.allModuleDataMap.remove(moduleKey);
            
            // loadModules does not fill the three per-user lists for a special user, so they are
            // only touched for other users.
            if (!CurrentUser.isSpecialUser()) {
                this.userModuleDataList.remove(moduleData);
                this.userGroupModuleDataList.remove(moduleData);
                this.superUserGroupModuleDataList.remove(moduleData);
			}
            
            this.forceModulePropertyHandlerReload(moduleKey);
        }
    }
    
    /**
     * Builds keys from name and version and reports true when either the deleted or the renamed
     * map holds one.
     */
    public boolean isRemoved(ModuleData moduleData ){
    	return (this.deletedModuleDataMap.containsKey(new ModuleKey(moduleData.getModuleName(),moduleData.getVersion())) || 
    			this.renamedModuleDataMap.containsKey(new ModuleKey(moduleData.getModuleName(),moduleData.getVersion())));
    }

    /**
     * For a known key, the new values are copied into the existing object with setFromOther, so
     * references held elsewhere see the update. The existing object is returned without changing
     * any list or deletion mark. A new key is indexed, added to the list chosen by userGroup, and
     * has its deleted and renamed marks cleared.
     */
    public ModuleData cacheModuleData(ModuleData moduleData, String userGroup) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("cacheModuleData(moduleData="+moduleData+", userGroup="+userGroup+")");
        }
        
        if (moduleData != null) {
            ModuleKey moduleKey = moduleData.getModuleKey();
            
            if (this.allModuleDataMap.containsKey(moduleKey)) {
                // Update the current module data. Do not insert a new one!
                ModuleData existingModuleData = this.allModuleDataMap.get(moduleKey);
                existingModuleData.setFromOther(moduleData);
                
                this.forceModulePropertyHandlerReload(moduleKey);
                
                return existingModuleData;
            } else {
                this.allModuleDataMap.put(moduleKey, moduleData);
            }

            // For a special user, a blank group adds the module only to the index. Otherwise the
            // group's position in ServerWorkflows' user group list selects the group list.
            if (CurrentUser.isSpecialUser()) {
                // Special User
                if (userGroup != null && StringUtil.isSet(userGroup)) {
                    // Save module to correct SpecialUserGroup
                    this.GroupModuleDataList.get(
                            ServerWorkflows.getInstance().getUserGroupsList().indexOf(
                                    userGroup)).add(moduleData);
                }
            } else {
                // File groups (no special user)
                if (StringUtil.isNotSet(userGroup)) {
                    // User
                    this.userModuleDataList.add(moduleData);
                } else if ((CurrentUser.getGroup()).equals(userGroup)) {
                    // User Group
                    this.userGroupModuleDataList.add(moduleData);
                } else if (CurrentUser.getSuperGroup().equals(userGroup)) {
                    // Super User Group
                    this.superUserGroupModuleDataList.add(moduleData);
                }
            }
            // Clears the marks so getModuleData no longer reports a re-added module as deleted.
            if(this.deletedModuleDataMap.containsKey(moduleKey)){
            	this.deletedModuleDataMap.remove(moduleKey);
            }
            if(this.renamedModuleDataMap.containsKey(moduleKey)){
            	this.renamedModuleDataMap.remove(moduleKey);
            }
            return moduleData;
        } else {
            return null;
        }
    }

    /**
     * True only when the key is in allModuleDataMap.
     */
    public boolean existsModuleData(ModuleKey moduleKey) {
        return ! this.allModuleDataMap.isEmpty() && this.allModuleDataMap.containsKey(moduleKey);
    }

    /**
     * Returns a new filtered list, never the internal one. A null internal list, for example
     * before any load, gives an empty result.
     */
    public ArrayList<ModuleData> getUserModuleData(ModuleDataSelector moduleDataSelector) {
        return getModuleData(this.userModuleDataList, moduleDataSelector);
    }

    public ArrayList<ModuleData> getUserGroupModuleData(ModuleDataSelector moduleDataSelector) {
        return getModuleData(this.userGroupModuleDataList, moduleDataSelector);
    }

    public ArrayList<ModuleData> getSuperUserGroupModuleData(ModuleDataSelector moduleDataSelector) {
        return getModuleData(this.superUserGroupModuleDataList, moduleDataSelector);
    }


    /**
     * Returns one filtered list per group in the stored order. A null inner list yields an empty
     * list, so indices still line up with the user group list.
     */
    public ArrayList<ArrayList<ModuleData>> getGroupModuleDataList(ModuleDataSelector moduleDataSelector) {
        // create result
        
    	ArrayList<ArrayList<ModuleData>> grouplist = new ArrayList<ArrayList<ModuleData>>();
    	for(ArrayList<ModuleData> moduleDataList : this.GroupModuleDataList){
    		final ArrayList<ModuleData> result = new ArrayList<ModuleData>();
    		if (moduleDataList != null) {
                //  get entries
                for (ModuleData moduleData : moduleDataList) {
                    if (moduleDataSelector == null || moduleDataSelector.accepts(moduleData)) {
                        result.add(moduleData);
                    }
                }
            }
    		grouplist.add(result);
    	}
    	return grouplist;
    }

    /**
     * Shared filter. A null selector accepts all entries, and a null source list yields an empty
     * result.
     */
    private static ArrayList<ModuleData> getModuleData(ArrayList<ModuleData> moduleDataList,
    		ModuleDataSelector moduleDataSelector) {
        // create result
        final ArrayList<ModuleData> result = new ArrayList<ModuleData>();

        if (moduleDataList != null) {
            //  get entries
            for (ModuleData moduleData : moduleDataList) {
                if (moduleDataSelector == null || moduleDataSelector.accepts(moduleData)) {
                    result.add(moduleData);
                }
            }
        }

        return result;
    }


    /**
     * A null document gives an empty list; otherwise the root element is treated as the workflow
     * element that holds Modules.
     */
    public static ArrayList<ModuleData> extractModuleDataList(Document modulesDocument, 
    		ModuleDataSelector moduleDataSelector) {
        if (modulesDocument != null) {
            Element ibisWorkflowElement = modulesDocument.getRootElement();
            return ServerModules.extractModuleData(ibisWorkflowElement, moduleDataSelector);
        } else {
            return new ArrayList<ModuleData>(0);
        }
    }

    @SuppressWarnings("unchecked")
	public static ArrayList<ModuleData> extractModuleData(Element workflowXMLElement, 
    		
    		ModuleDataSelector moduleDataSelector) {
        // Walks Modules/ModuleGroup/Module and flattens all groups into one list in document
        // order. A missing Modules element gives an empty list.
        ArrayList<ModuleData> result = new ArrayList<ModuleData>();

        if (workflowXMLElement != null) {
            Element modulesElement = workflowXMLElement.element("Modules");
            if (modulesElement != null) {
                Iterator moduleGroupIterator = modulesElement.elementIterator("ModuleGroup");

                while (moduleGroupIterator.hasNext()) {
                    Element moduleGroup = (Element) moduleGroupIterator.next();

                    Iterator moduleIterator = moduleGroup.elementIterator("Module");
                    while (moduleIterator.hasNext()) {
                        Element moduleElement = (Element) moduleIterator.next();
                        ModuleData moduleData = new ModuleData(moduleElement);
                        if (moduleDataSelector == null || moduleDataSelector.accepts(moduleData)) {
                            result.add(moduleData);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Asks the server for one module by name, suffixed with ### and the client UID. A module is
     * returned only when the answer parses to exactly one module; zero or several give null.
     * Errors from getObject itself propagate to the caller.
     */
    public static ModuleData getAnyModuleData(String moduleName) throws VelnonexException {
        if (Tracer.isDebugEnabled()) { Tracer.debug("getAnyModuleData(moduleName="+ moduleName +")"); }
        String serverModuleData = IBISClient.getInstance().getObject(CurrentUser.getName(), moduleName + "###" + CurrentUser.getClientUID(), "getModule");
        
        if (StringUtil.isSet(serverModuleData)) {
            try {
                Document serverModuleDocument = XmlUtil.getDocument(new StringReader(serverModuleData));
                ArrayList<ModuleData> serverModules = extractModuleDataList(serverModuleDocument, null);
                if (serverModules.size() == 1) {
                    return serverModules.get(0);
                }
            } catch (VelnonexException ex) {
                if (Tracer.isInfoEnabled()) { Tracer.info("Could not parse the data of the module '"+moduleName+"'.", ex); }
            }
        }
        
        if (Tracer.isInfoEnabled()) { Tracer.info("Could not get the data of the module '"+moduleName+"' from the server!"); }
        return null;
    }

    /**
     * This method searches for the requested ModuleData.
     * @param workflowModule specifies the requested workflow module
     * @return if I_WorkflowModule is not null, the ModuleData for the request module is returned
     * @see getModuleData(ModuleKey moduleKey)
     */
    @Override
    public ModuleData getModuleData(I_WorkflowModule workflowModule) {
        return workflowModule == null ? null : this.getModuleData(workflowModule.getName(), workflowModule.getVersion());
    }

    /**
     * @see getModuleData(I_WorkflowModule workflowModule).
     */
    public ModuleData getModuleData(String moduleName, String moduleVersion) {
        // The key is built from name and version, so head and non-head versions of one module are
        // separate cache entries.
        return this.getModuleData(new ModuleKey(moduleName, moduleVersion));
    }

    /**
     * This method searches for the requested ModuleData.
     * @param moduleKey specifies the requested (workflow) module
     * @return the ModuleData for the requested module, or null if it could not be found
     */
    @Override
    public ModuleData getModuleData(ModuleKey moduleKey) {
        // In server mode, each call wraps the engine's data in a new ModuleData, looked up by name
        // only. The version is ignored and nothing is cached.
        ModuleData moduleData = null;
        if(IBISConfigurationSuite.ToolsetInServerMode){
        	GlobalModuleData serverModuleData = IBISController.getInstance().getWorkflowEngine().getModuleData(moduleKey.getModuleName());
        	if(serverModuleData!=null){
        		moduleData = new ModuleData(serverModuleData);
        	}
        } else {
	        // Try to find in allModuleDataMap
	        moduleData = this.allModuleDataMap.get(moduleKey);
	        
	        if (moduleData == null) {
	        	// A specific version is downloaded on a miss and indexed, so the next lookup for
	        	// that key hits the map.
	        	if (!moduleKey.isHeadVersion()) {
	    			// Download version...
	    			
	    			moduleData = this.downloadModuleDataOfModuleVersion(moduleKey);
	    			if (moduleData != null) {
	    				this.allModuleDataMap.put(moduleKey, moduleData);
	    			}
	    		} else {
		            // For head versions, the deleted map is checked first and then the renamed
		            // map. Both return early with the deleted flag set, skipping the reset at the
		            // end.
		            if (this.deletedModuleDataMap.containsKey(moduleKey)) {
		                // The module is marked as deleted ...
		                moduleData = this.deletedModuleDataMap.get(moduleKey);
		                moduleData.setDeletedOnServer(true);
		                return moduleData;
		            } if (this.renamedModuleDataMap.containsKey(moduleKey)) {
		                // The module is marked as renamed ...
		                moduleData = this.renamedModuleDataMap.get(moduleKey);
		                moduleData.setDeletedOnServer(true);
		                return moduleData;
		            } else {
		                // Try to download the module data
		                try {
			                // Once a key is stored here, even with null, the server is not asked
			                // again for it. An exception from getAnyModuleData stores nothing, so
			                // that key is retried later.
			                if (this.notAccessibleModuleDataMap.containsKey(moduleKey)) {
			                    // Reuse it ...
			                    moduleData = this.notAccessibleModuleDataMap.get(moduleKey);
			                } else {
			                    // Modules found only by this name-wide lookup are flagged as not
			                    // accessible by the user.
			                    moduleData = getAnyModuleData(moduleKey.getModuleName());
			                    if (moduleData != null) {
			                        // Mark as not accessible
			                        moduleData.setAccessibleByUser(false);
			                    }
			                    this.notAccessibleModuleDataMap.put(moduleKey, moduleData);
			                }
		                } catch (VelnonexException ex) {
			                if (Tracer.isInfoEnabled()) { Tracer.info("Could not load the module ("+moduleKey+") from the server.", ex); }
		                }
		            }
	    		}
	        }
        }
        // Every path reaching this point clears the deleted flag. Only the deleted and renamed
        // branches above keep it set.
        if (moduleData != null) {
            // Reset deleted status ...
            moduleData.setDeletedOnServer(false);
        }
        
        return moduleData;
    }
   
    /**
     * Copies the cached data for the module's name and version into a new object, renamed to the
     * module's original name. Unless that renamed entry is already marked, it is registered as
     * removed, which also drops the cached entry for the original name. The copy is returned
     * flagged as deleted.
     */
    public ModuleData getDeletedModuleData(I_WorkflowModule module){
    	ModuleData serverModuleData = new ModuleData();
    	
    	serverModuleData.setFromOther(this.allModuleDataMap.get( new ModuleKey(module.getName(), module.getVersion())));
    	serverModuleData.setModuleName(module.getOriginalName());
    	if(!this.isRemoved(serverModuleData)){
    		removeModuleData(serverModuleData);
    	}
    	serverModuleData.setDeletedOnServer(true);
    	return serverModuleData;
    }

    /**
     * Matches on module name only and returns the first hit, so the version in the key plays no
     * part.
     */
    private static ModuleData getModuleData(ModuleKey moduleKey, ArrayList<ModuleData> moduleDataList) {
        if (moduleDataList != null && ! moduleDataList.isEmpty()) {
            final String moduleName = moduleKey.getModuleName();
            for (ModuleData moduleData : moduleDataList) {
                if (moduleName.equals(moduleData.getModuleName())) {
                    return moduleData;
                }
            }
        }
        return null;
    }

    /**
     * Fetches the version history of one module and picks the Module element for the requested
     * version. A null key, a missing client, a parse failure or a missing version all give null.
     */
    private ModuleData downloadModuleDataOfModuleVersion(final ModuleKey moduleKey){
    	if(Tracer.isDebugEnabled()){Tracer.debug("downloadModuleDataOfModuleVersion(moduleKey="+moduleKey+")");}
    	if(moduleKey != null){
    		I_IBISClientInterface client = IBISClient.getInstance();
    		if(client != null){
    			try {
					// For example, a module "Orders" at version 4 is requested as "Orders.@@@.4".
					// The object type depends on which group list holds the module.
					final String objectName = moduleKey.getModuleName() + getVersionSuffix(moduleKey);
					final String objectType = getObjectTypeForModuleDataVersionDownload(moduleKey);
					final String xmlModulesVersionData = client.getObject(
							CurrentUser.getName(), objectName + "###" + CurrentUser.getClientUID(), objectType);

					Document modulesVersionDataDocument;
					try {
						ByteArrayInputStream inputStream = new ByteArrayInputStream(
								xmlModulesVersionData.getBytes(ServerConfiguration.getServerEncoding()));
						modulesVersionDataDocument = XmlUtil.getDocument(inputStream);
					} catch (Exception ex) {
						if (Tracer.isInfoEnabled()) {
							Tracer.info("getModuleDataOfModuleVersion(...) Could not read/parse the module data.", ex);
						}
						return null;
					}
					
					// The version is bound as an XPath variable instead of being concatenated into the expression
					final String xpath = "/IBISVersionData/Version[Number=$version]"
							+ "/IBISWorkflow/Modules/ModuleGroup/Module";
					// For version 4, the variable is set to "4" and the path selects the Module
					// under the Version element whose Number child reads "4".
					final XPath versionXPath = modulesVersionDataDocument.createXPath(xpath);
					final SimpleVariableContext variables = new SimpleVariableContext();
					variables.setVariableValue("version", String.valueOf(moduleKey.getModuleVersion()));
					versionXPath.setVariableContext(variables);
					// selectSingleNode returns the first match in document order, so only the
					// first module listed under that version is used.
					Node moduleVersionNode = versionXPath.selectSingleNode(
							modulesVersionDataDocument);
					if (moduleVersionNode == null) {
						if (Tracer.isInfoEnabled()) {
							Tracer.info("getModuleDataOfModuleVersion(...) Could not extract the module data from the server document:" + modulesVersionDataDocument.asXML());
						}
						return null;
					}
					return new ModuleData((Element) moduleVersionNode);
				} catch (VelnonexException ex) {
					if(Tracer.isInfoEnabled()){Tracer.info("Could not download the module data for the module '"+ moduleKey.getModuleName() + "' from the server.", ex);}
					return null;
				}
    		}
    	}
    	return null;
    }

    /**
     * This method searches for the requested ModulePropertyHandler
     * @param moduleTreeNode
     * @return if the moduleTreeNode is a module then the ModulePropertyHandler of its ModuleData is returned
     * @see getModulePropertyHandler(ModuleData moduleData)
     */
    public ModulePropertyHandler getModulePropertyHandler(ModuleTreeNode moduleTreeNode) {
        // Gives null for a null node or for a tree node that is not a module.
        return moduleTreeNode == null || ! moduleTreeNode.isModule() ? null : this.getModulePropertyHandler(moduleTreeNode.getModuleData());
    }
    
    /**
     * Fetches all uncached handlers in one request, then answers every module through
     * getModulePropertyHandler. Keys the batch could not fill are downloaded one by one there.
     */
    public HashMap<ModuleData, ModulePropertyHandler> getModulePropertyHandlers(Collection<ModuleData> moduleDataList) {
        final HashMap<ModuleData, ModulePropertyHandler> result = new HashMap<ModuleData, ModulePropertyHandler>();
        if (moduleDataList != null) {
            final ArrayList<ModuleData> notCachedModules = new ArrayList<ModuleData>();
            for (ModuleData moduleData : moduleDataList) {
                if (moduleData != null) {
                    final ModuleKey moduleKey = moduleData.getModuleKey();
                    if (! this.modulePropertyHandlers.containsKey(moduleKey)) {
                        notCachedModules.add(moduleData);
                    }
                }
            }
            if (! notCachedModules.isEmpty()) {
                // Lookup the properties all at once ...

                // Builds something like
                //  <moduleName>.xml<versionSuffix>===<objectType>
                final String[] objectNames = new String[notCachedModules.size()];
                // For example, "Orders" at version 4 gives "Orders.xml.@@@.4===" followed by the
                // properties object type; a head version gives "Orders.xml===" and the type.
                for (int i=0; i<notCachedModules.size(); i++) {
                    final ModuleData moduleData = notCachedModules.get(i);
                    final ModuleKey moduleKey = moduleData.getModuleKey();
                    final String moduleNameWithVersionSuffix = moduleKey.getModuleName() + ".xml" + getVersionSuffix(moduleKey);
                    final String objectType = this.getObjectTypeForModulePropertiesDownload(moduleKey);
                    objectNames[i] = moduleNameWithVersionSuffix + "===" + objectType;
                }
                // The per-module names are combined with the ### separator into one request name,
                // which is then followed by the client UID.
                final String objectNameWorkaround = StringUtil.implode("###", objectNames);
                
				try {
					I_IBISClientInterface client = IBISClient.getInstance();
					if (client != null) {
						Vector objects = client.getObjectList(CurrentUser.getName(), objectNameWorkaround + "###"
								+ CurrentUser.getClientUID(), "module_properties");
						// The i-th answer is assigned to the i-th uncached module, so the server
						// must answer in request order. Empty answers leave that key uncached.
						for (int i = 0; i < objects.size(); i++) {
							String modulePropertyString = (String) objects.get(i);
							if (StringUtil.isSet(modulePropertyString)) {
								ByteArrayInputStream prop = new ByteArrayInputStream(
										modulePropertyString.getBytes(ServerConfiguration.getServerEncoding()));
								final ModulePropertyHandler modulePropertyHandler = new ModulePropertyHandler(prop);
								final ModuleData moduleData = notCachedModules.get(i);
								final ModuleKey moduleKey = moduleData.getModuleKey();
								
								this.modulePropertyHandlers.put(moduleKey, modulePropertyHandler);
							}
						}
					}
				} catch (Exception ex) {
					if (Tracer.isInfoEnabled()) {
						Tracer.info("Could not get the module properties.", ex);
					}
				}
            }
            // Every module in the input, cached or not, passes through getModulePropertyHandler,
            // which also applies system diagram properties.
            for (ModuleData moduleData : moduleDataList) {
                result.put(moduleData, this.getModulePropertyHandler(moduleData));
            }
        }
        return result;
    }

    /**
     * This method searches for the requested ModulePropertyHandler
     * @param moduleData
     * @return if the moduleData is not null then the ModulePropertyHandler of this ModuleData is returned
     * @see ServerModules#getModulePropertyHandler(ModuleKey moduleKey)
     */
    public ModulePropertyHandler getModulePropertyHandler(ModuleData moduleData) {
        return moduleData == null ? null : this.getModulePropertyHandler(moduleData.getModuleKey());
    }
    
    public void updatePropertyHandlers(ModulePropertyHandler handler, ModuleData moduleData){
    	if(this.modulePropertyHandlers != null){
    		// Replaces any cached handler for the module's key, so later lookups return this one
    		// instead of fetching.
    		this.modulePropertyHandlers.put(moduleData.getModuleKey(), handler);
    	}
    }

    /**
     * This method searches for the requested ModulePropertyHandler
     * @param moduleKey
     * @return first the ModulePropertyHandler is searched for in the ModulePropertyHandler list
     * if this search fails and the toolset runs in server mode
     * then the properties from the workflow engine are used.
     * Otherwise a new ModulePropertyHandler is loaded from the server with
     * the given params and the result will be returned.
     */
    @Override
    public ModulePropertyHandler getModulePropertyHandler(ModuleKey moduleKey) {
        // Order: cache, then the workflow engine in server mode (not cached), then a server
        // download that is cached when not null. Each call then applies system diagram link
        // properties, including to cached handlers.
        ModulePropertyHandler modulePropertyHandler = null;

        if( this.modulePropertyHandlers.containsKey( moduleKey) ) {
            modulePropertyHandler = this.modulePropertyHandlers.get( moduleKey);
        } else if (IBISConfigurationSuite.ToolsetInServerMode) {
        	try {
				// Any failure reading from the engine is logged and leaves the handler null.
				IBISPropertyHandler prop = ServerModules.getModulePropertiesFromWFEngine(moduleKey.getModuleName());
				modulePropertyHandler = new ModulePropertyHandler(prop);
			} catch (Exception ex) {
				if (Tracer.isInfoEnabled()) {
					Tracer.info("Error reading module properties from WF engine!", ex);
				}
			}
        } else {
        	// Download from server ...
        	final String objectName = moduleKey.getModuleName() + ".xml" + getVersionSuffix(moduleKey);
        	final String objectType = this.getObjectTypeForModulePropertiesDownload(moduleKey);
        	modulePropertyHandler = ServerModules.downloadModuleProperties(moduleKey.getModuleName(), objectName, objectType);
        	// Add to cache ...
        	if(modulePropertyHandler != null) {
        		this.modulePropertyHandlers.put(moduleKey, modulePropertyHandler);
        	}
        }
        
        if( modulePropertyHandler != null ) {
            // When a system diagram link exists for this module name and version, its properties
            // are set on the handler.
            final ResourceLinkValue systemDiagramLink = SystemDiagramUtil.getResourceLinkValueForTechnicalWorkflowModule(
            		moduleKey.getModuleName(), moduleKey.getModuleVersion(), null);
            if (systemDiagramLink != null) {
            	modulePropertyHandler.setProperties(systemDiagramLink.getProperties());
            }
        }
        return modulePropertyHandler;
    }
    
    @SuppressWarnings("deprecation")
	private static IBISPropertyHandler getModulePropertiesFromWFEngine(String moduleName) {
        // The workflow engine exists only in server mode, so any other call fails fast.
        if (! IBISConfigurationSuite.ToolsetInServerMode) {
            throw new IllegalStateException("Method can only be called in server mode!");
        }
        
        if (Tracer.isDebugEnabled()) { Tracer.debug("getProperties: moduleName = "+moduleName); }
        
        final IBISWorkflowEngine we = IBISController.getInstance().getWorkflowEngine();
        // check for keymanager links
        final PartnerManagementData pmData = PartnerManagementData.buildPartnerManagementData(moduleName);
        final IBISPropertyHandler ph;
        // Names that resolve to partner management data take their properties from the key manager
        // links. All others are read from the engine's module data.
        if (pmData != null) {
            ph = we.getLinksHelper().getPropertiesForKeyManager(pmData.getPartnerId(), pmData.getSystemDiagramName(),
                    pmData.getCloudName(), pmData.getWorkflowName());
        } else {
            // get properties from workflow engine
            final GlobalModuleData moduleData = we.getModuleData(moduleName);
            ph = IBISCore.getAACModelDataFacade().getModuleProperties(moduleData);
        }
        return ph;
    }

	/**
	 * A head version gets no suffix; version 5 gets ".@@@.5".
	 */
	private static String getVersionSuffix(ModuleKey moduleKey) {
		if (! moduleKey.isHeadVersion()) {
			return ".@@@." + moduleKey.getModuleVersion();
		} else {
			return "";
		}
	}
	
	private String getObjectTypeForModulePropertiesDownload(ModuleKey moduleKey) {
		final String userGroup = this.getUserGroup(moduleKey);
		// The group comes from getUserGroup, so it depends on which loaded list holds the module.
		return ModuleHelper.getObjectType4Properties(userGroup);
	}
	
	private String getObjectTypeForModuleDataVersionDownload(ModuleKey moduleKey) {
		final String userGroup = this.getUserGroup(moduleKey);
		// A blank group gives "module_user_version_data"; a group G gives
		// "module_user_version_data_group_G".
		return StringUtil.isNotSet(userGroup) ? "module_user_version_data" : "module_user_version_data_group_" + userGroup;
	}
	
	/**
	 * The super-user-group list is checked first, so a name in both group lists reports the super
	 * group. Matching is by name only. An empty string means the module is not in either group
	 * list, and the same holds while the lists are still null.
	 */
	public String getUserGroup(ModuleKey moduleKey) {
		// Check if super user group ...
		if (this.getModuleData(moduleKey, this.superUserGroupModuleDataList) != null) {
			return CurrentUser.getSuperGroup();
		} else 
			// Check if user group ...
			if (this.getModuleData(moduleKey, this.userGroupModuleDataList) != null) {
			return CurrentUser.getGroup();
		}
		return "";
	}
	
	public void forceModulePropertyHandlerReload(ModuleData moduleData) {
		if (moduleData != null) {
			this.forceModulePropertyHandlerReload(moduleData.getModuleKey());
		}
	}
	
	/**
	 * Removing the entry makes the next getModulePropertyHandler call fetch the handler again.
	 */
	public void forceModulePropertyHandlerReload(ModuleKey moduleKey) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("forceModulePropertyHandlerReload(moduleKey=" + moduleKey + ")");
		}
		this.modulePropertyHandlers.remove(moduleKey);
	}
    
	/**
	 * Downloads one properties object, suffixed with ### and the client UID, and parses it with
	 * the server encoding. It returns null when there is no client or the answer is empty, and
	 * also when fetching or parsing the answer fails.
	 */
	public static ModulePropertyHandler downloadModuleProperties(String moduleName, String objectName, String objectType) {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("downloadModuleProperties(objectName=" + objectName + ", objectType=" + objectType + ")");
		}
		ModulePropertyHandler modulePropertyHandler = null;
		try {
			final I_IBISClientInterface client = IBISClient.getInstance();
			if (client != null) {
				String fileString = client.getObject(CurrentUser.getName(), objectName + "###"
						+ CurrentUser.getClientUID(), objectType);
				if (StringUtil.isSet(fileString)) {
					ByteArrayInputStream prop = new ByteArrayInputStream(
							fileString.getBytes(ServerConfiguration.getServerEncoding()));
					modulePropertyHandler = new ModulePropertyHandler(prop);
					// An empty parse of a text containing the CSV-XML adapter tag is treated as an
					// older property layout and converted instead.
					if (modulePropertyHandler.isEmpty() && fileString.contains("<IBISCsvXmlAdapter")) {
						modulePropertyHandler = CsvXmlPropertyConverter.convertOldXmlPropertyStructure(fileString);
					}
				}
			}
		} catch (Exception e) {
		}
		if (modulePropertyHandler == null && Tracer.isInfoEnabled()) {
			Tracer.info("Could not get the module properties for the module '" + moduleName + "' from the server.");
		}
		return modulePropertyHandler;
	}

	public void adaptModulePropertiesForModuleEditor(ModulePropertyHandler modulePropertyHandler, ModuleData moduleData) {
	}
	
	@Override
	public void eventOccurred(String subject, Object object) {
		// Dropping the static reference makes the next getInstance call build a new instance with
		// empty caches.
		if("TOOLSET_DESTRUCTOR".equals(subject)) {
			this.INSTANCE = null;
		}
	}
}
