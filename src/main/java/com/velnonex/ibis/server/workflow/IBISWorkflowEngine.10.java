package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.plugins.mux.MultiplexerInstancesManager;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import org.restlet.Request;
import org.restlet.data.Parameter;

/**
 * Modules, workflows and workflow groups are held in Hashtables, which synchronize each single
 * call but not sequences of calls.
 */
public class IBISWorkflowEngine implements Serializable
{
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngine.class);
    
    protected final IBISWorkflowEngineHelper myHelper;
    
    private final Hashtable< String, GlobalModuleData > myModules = new Hashtable< String, GlobalModuleData >();
    private final Hashtable<String, WorkflowData> myWorkflows = new Hashtable<String, WorkflowData>();
    private final Hashtable< String, WorkflowGroupData > myWorkflowGroups = new Hashtable< String, WorkflowGroupData >();
	
    /**
     * Modifies all Workflow and ModuleData of user or usergroup with a specified 'Modification'.
     *
     * Use this interface to do some modification to a workflow (e.g. rename Metadata..).
     */
    private void modifyWorkflowForUserOrUserGroup(ModifyWorkflowAction action, IBISUserEntity userEntity)
    {        
        try
        {
            // Collect userOrUserGroup related to this user.
            String userOrUserGroupName = userEntity.getUserName();
            
            if (Tracer.isDebugEnabled())
            {
                Tracer.debug("modifyWorkflowForUserOrUserGroup: Process user workflows " + userEntity.getUserName());
            }
            // Only workflows whose action reported a change are collected here and later written
            // back.
            Hashtable<String, WorkflowData> updateWorkflowTable = new Hashtable<String, WorkflowData>();            
            WorkflowsAndGroupsContainer workflowsAndGroupsContainer = getAACModelDataFacade().getWorkflowsAndGroupsContainer(userOrUserGroupName);
            
            if (Tracer.isDebugEnabled())
            {
                Tracer.debug("modifyWorkflowForUserOrUserGroup workflow count: "+workflowsAndGroupsContainer.getWorkflows().size());
            }
            
            for (WorkflowData workflowData : workflowsAndGroupsContainer.getWorkflows())
            {                  
                WorkflowName workflowName = workflowData.getWorkflowNameObject();
                if (Tracer.isDebugEnabled())
                {
                    Tracer.debug("modifyWorkflowForUserOrUserGroup workflow: "+workflowName.getName());
                }
                // Changed workflows are keyed by lower-cased name, so two changed workflows whose
                // names differ only in case share one entry and only the later one is written.
                boolean wfChanged = action.modify(workflowData);
                if (wfChanged)
                {
                    updateWorkflowTable.put(workflowName.getNameLowerCase(), workflowData);
                }
            }//END of for workflowname
            
            //Write updated workflows
            if (!updateWorkflowTable.isEmpty())
            {
                if (Tracer.isDebugEnabled())
                {
                    Tracer.debug("modifyWorkflowForUserOrUserGroup: update "+ updateWorkflowTable.size() + " workflow(s) for userOrUserGroupName="+userOrUserGroupName);
                }

                ModelChangeContext context = new ModelChangeContext(action.getUser(), ClientUID.clientUIDFromObjectNameOrType(action.getClientUID()));
                // The changed workflows are packed together with the engine's current workflow
                // groups before the update.
                WorkflowsAndGroupsContainer parsedWorkflowsContainer = copyWorkflowTableBeforeUpdateWorkflows(updateWorkflowTable, this.myWorkflowGroups, userEntity);

                WorkflowUpdater workflowUpdater = new WorkflowUpdater();
                workflowUpdater.updateWorkflowsNoDelete(action.getSUParentUser(), userEntity, parsedWorkflowsContainer, true, true, true, context, true, null, false, false, null);
            }
        }
        catch(Exception ex)
        {
            Tracer.error("renameMetadataForUserOrUserGroup: ignore exception ... ", ex);
        }
    }
    
    /**
     * Implement this abstract class to modify a workflow with individual actions.
     * 
     * Use the method modify(WorkflowData) to do your stuff.
     * The given UserName is stored and can be requested in your ModifyAction-Implementation
     * with the getUser method.
     *
     */
    private static abstract class ModifyWorkflowAction {
        
        private final String user;
        private final String suParentUser;
        private final String clientUID;

        /**
         * The constructor with user name of action.
         * 
         * @param user 
         */
        public ModifyWorkflowAction(String user, String suParentUser, String clientUID) {
            this.user = user;
            this.suParentUser = suParentUser;
            this.clientUID = clientUID;
        }
        
        public String getUser() {
            return user;
        }

        public String getSUParentUser() {
            return suParentUser;
        }
        
        public String getClientUID() {
            return clientUID;
        }
        
        /**
         * Modifies this workflow data.
         * 
         * @param workflow
         * @return true, if workflow is modified, false otherwise.
         */
        public abstract boolean modify(WorkflowData workflow);
    }
    
    /** Renames metadata in modules and workflows.
     * 
     * @param oldName
     * @param newName
     */
    public void renameMetadata(String user, final WizardProtocol renameProtocol, final String oldName, final String newName, final String suParentUserName, final String clientUID) 
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("renameMetadata(oldName=" + oldName + ", newName=" + newName + ")");
        
        // Equal names need no workflow changes, so the per-user updates are never started. oldName
        // must not be null here.
        if( oldName.equals(newName) )
        {
            // Keine Workflow-Bearbeitungen notwendig, wenn die Namen gleich sind.
            Tracer.debug("Names are equal, no workflow processing needed.");
            return;
        }
        
        modifyAllWorkflows(new ModifyWorkflowAction(user, suParentUserName, clientUID) {

            @Override
            public boolean modify(WorkflowData workflowData) {
                if (Tracer.isDebugEnabled())
                    Tracer.debug("renameMetadata Check " + workflowData.getUser() + " " + workflowData.getWorkflowName());
                
                boolean modified = false;
                
                // Check diagramm metadata.
                IBISPropertyHandler wfMetaData = workflowData.getWFMetadata();
                if (wfMetaData != null && wfMetaData.containsProperty(oldName)) {
                    // The property is copied under the new name rather than renamed in place. Any
                    // i18n names on the copy are then cleared, so the renamed entry carries no
                    // texts from the old one.
                    IBISProperty newMetadata = wfMetaData.get(oldName).copy(newName);
                    if (newMetadata.getNames() != null) {
                        newMetadata.getNames().clear();
                    }
                    // The old key is removed and the copy is stored under the new key. Equal names
                    // return early above, so this never removes the entry it has just stored.
                    wfMetaData.removeProperty(oldName);
                    wfMetaData.setProperty(newMetadata);
                    modified = true;
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("renameMetadata in diagramName=" + workflowData.getWorkflowName());
                }
                
                // Check all module metadata.
                for (WorkflowModuleData moduleData : workflowData.getModuleList()) {
                    
                    if (Tracer.isDebugEnabled() && moduleData.getMetadata() != null)
                        Tracer.debug("renameMetadata module " + moduleData.getModuleName() + " MD:" + moduleData.getMetadata().saveToString());
                    
                    if (moduleData.getMetadata() != null && 
                            moduleData.getMetadata().containsProperty(oldName)) {
                        
                        IBISProperty newMetadata = moduleData.getMetadata().get(oldName).copy(newName);
                        if (newMetadata.getNames() != null) {
                            newMetadata.getNames().clear();
                        }
                        
                        moduleData.getMetadata().removeProperty(oldName);
                        moduleData.getMetadata().setProperty(newMetadata);
                        
                        modified = true;
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("renameMetadata in moduleName=" + moduleData.getModuleName() + " in diagramName=" + workflowData.getWorkflowName());
                    }
                    else {
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("renameMetadata module has not metadata: '" + oldName + "'");
                    }
                }
                
                if (modified) {
                    // Create checkin label and write result.
                    // The checkin comment contains a label to localize the comment.
                    workflowData.setCheckinComment("DefaultRenameMetadataCheckinComment@@@" + newName + "/" + oldName + "@@@");
                    WizardProtocolResult result = new WizardProtocolResult(3);
                    result.setDescription("ReportMetadata.ModifiedWorkflow", new String[] {workflowData.getWorkflowName(), workflowData.getUser()});
                    renameProtocol.addResult(result);
                }
                
                return modified;
            }
        });
    }
    
    /** Deprecate metadata in modules and workflows.
     * 
     * @param tt
     */
    public void deprecateMetadata(String user, final WizardProtocol protocol, final TranslatableText tt, final String suParentUserName, final String clientUID) {
        
        if (Tracer.isDebugEnabled())
            Tracer.debug("deprecateMetadata " + tt.getDefaultLanguageText());
        
        // Only metadata with texts in additional languages is processed. Otherwise the call
        // returns without touching any workflow.
        if (!tt.hasAdditionalLanguages()) {
            if (Tracer.isDebugEnabled())
                Tracer.debug("deprecateMetadata: Metadata has no i18n texts, so skip. " + tt.getDefaultLanguageText());
            return;
        }

        modifyAllWorkflows(new ModifyWorkflowAction(user, suParentUserName, clientUID) {

            @Override
            public boolean modify(WorkflowData workflowData) {
                if (Tracer.isDebugEnabled())
                    Tracer.debug("Check " + workflowData.getUser() + " " + workflowData.getWorkflowName());
                
                boolean modified = false;
                
                // Check diagramm metadata.
                IBISPropertyHandler wfMetaData = workflowData.getWFMetadata();
                // Metadata is looked up by its default-language text. A property stored under any
                // other key is not touched.
                if (wfMetaData != null && wfMetaData.containsProperty(tt.getDefaultLanguageText())) {
                    IBISProperty md = wfMetaData.get(tt.getDefaultLanguageText());
                    // Unlike rename, the existing property is changed in place. Its names are
                    // cleared and then rebuilt from every language in tt, so languages missing
                    // from tt are dropped.
                    if (md.getNames() != null) {
                        md.getNames().clear();
                    }
                    
                    // write the new i18n texts
                    for (String lang : tt.getExistingLanguages()) {
                        md.setName(lang, tt.getText(lang));
                    }

                    modified = true;
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("deprecateMetadata in diagramName=" + workflowData.getWorkflowName());
                }
                
                // Check all module metadata.
                for (WorkflowModuleData moduleData : workflowData.getModuleList()) {
                                        
                    if (moduleData.getMetadata() != null && 
                            moduleData.getMetadata().containsProperty(tt.getDefaultLanguageText())) {
                        
                        IBISProperty md = moduleData.getMetadata().get(tt.getDefaultLanguageText());
                        if (md.getNames() != null) {
                            md.getNames().clear();
                        }
                        
                        // write the new i18n texts
                        for (String lang : tt.getExistingLanguages()) {
                            md.setName(lang, tt.getText(lang));
                        }                        
                        
                        modified = true;
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("deprecateMetadata in moduleName=" + moduleData.getModuleName() + " in diagramName=" + workflowData.getWorkflowName());
                    }
                }
                
                if (modified) {
                    // Create checkin label and write result.
                    // The checkin comment contains a label to localize the comment.
                    workflowData.setCheckinComment("DefaultDeprecateMetadataCheckinComment@@@" + tt.getDefaultLanguageText() + "@@@");
                    WizardProtocolResult result = new WizardProtocolResult(3);
                    result.setDescription("ReportMetadata.ModifiedWorkflow", new String[] {workflowData.getWorkflowName(), workflowData.getUser()});
                    protocol.addResult(result);
                }
                
                return modified;
            }
        });
    }
    
    /**
     * Every element must be a String, or the cast throws ClassCastException. An empty vector gives
     * an empty array.
     */
    private static String[] convertVectorToStringArray(Vector vector)
	{
		String[] stringArray = new String[vector.size()];
		for(int cnt = 0; cnt < vector.size(); cnt++)
		{
			stringArray[cnt] = (String)vector.elementAt(cnt);
		}
		return stringArray;
	}	

    /**
     * A new array is built on each call, so changing it leaves the helper's vector as it is.
     */
    public String[] getInputMessageTypes(final String email) throws VelnonexException 
	{
		return convertVectorToStringArray(myHelper.myInputMessageTypes);
	}

	public String[] getOutputMessageTypes(final String email) throws VelnonexException 
	{
		return convertVectorToStringArray(myHelper.myOutputMessageTypes);
	}

	public void postProcessWorkflowData(final WorkflowData wfData, final String tagName, final boolean writeTagNameToVersion, final boolean initFlag)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("postProcessWorkflowData: workflowName=" + wfData.getWorkflowName()
			        + (StringUtil.isSet(tagName) ? ", tagName=" + tagName : "") 
			        + (StringUtil.isSet(wfData.getVersion()) ? ", version=" + wfData.getVersion() : ""));
		}
		
		applyGlobalModuleDataToWorkflowModuleData(wfData, tagName, writeTagNameToVersion);
		//update Workflow Name in GlobalSystemConnectorModuleData
		updateWorkflowNameInGlobalSystemConnectorModuleData(wfData, initFlag);
		// The flag is set only after both steps have run, so an exception in either leaves it
		// unset.
		wfData.setPostProcessingDone(true);//avoid multiple postprocessing for same workflowdata
	}
	
	/**
	 * Updates value of WorkflowName for all input/output connectors in specified workflow
	 * and registers the changed module data in the module tables.
	 * 
	 * @param wfData
	 */
	public void updateWorkflowNameInGlobalSystemConnectorModuleData(final WorkflowData wfData, final boolean initFlag) {
		final String workflowName = wfData.getWorkflowName();
		Iterator<WorkflowModuleData> iterModules = wfData.getModuleList().iterator();
		while (iterModules.hasNext()) {
			WorkflowModuleData moduleData = iterModules.next();
			
			// Only input and output connectors carry the workflow name into the global module
			// data.
			if (moduleData.getIsInputConnector() || moduleData.getIsOutputConnector()) {
			    if (Tracer.isDebugEnabled()) {
	                Tracer.debugf("updateWorkflowNameInGlobalSystemConnectorModuleData: workflowName=%s, pluginName=%s, moduleName=%s",
	                        workflowName, moduleData.getPluginName(), moduleData.getModuleName());
			    }
			    
				// The global entry is found by module name alone. An unknown name is only traced
				// and is not an error.
				GlobalModuleData wfEngineModuleData = getModuleData(moduleData.getModuleName());
				if (wfEngineModuleData != null) {
					wfEngineModuleData.setWorkflowName(workflowName);
					// The changed global entry is registered again so the module tables reflect
					// the new workflow name.
					addToModuleTables(wfEngineModuleData, initFlag);
				} else {
	                Tracer.debugf("updateWorkflowNameInGlobalSystemConnectorModuleData: "
	                        + "Update not possible; module '%s' not found in workflow engine", moduleData.getModuleName());
				}
			}
		}
	}
	
	 
	 void initMuxInstances(WorkflowData wfData){
		Iterator<WorkflowModuleData> it = wfData.getModuleList().iterator();
		while (it.hasNext()){
			WorkflowModuleData currentModule = it.next();
			// The plugin name must match "Multiplexer" exactly, including case. Every matching
			// module in the workflow gets its own instance, keyed by module name and id.
			if (currentModule.getPluginName().equals("Multiplexer")){
				MultiplexerInstancesManager muxInstancesManager = MultiplexerInstancesManager.getManager();
				muxInstancesManager.initMuxInstance(currentModule.getModuleNameAndId(), wfData);
			}
		}	
	}

	 void removeMuxInstances(WorkflowData wfData){
		Iterator<WorkflowModuleData> it = wfData.getModuleList().iterator();
		while (it.hasNext()){
			WorkflowModuleData currentModule = it.next();
			// The same match and key are used as when the instances were created, so each removal
			// hits its own instance.
			if (currentModule.getPluginName().equals("Multiplexer")){
				MultiplexerInstancesManager muxInstancesManager = MultiplexerInstancesManager.getManager();
				muxInstancesManager.removeMuxInstance(currentModule.getModuleNameAndId(), wfData);
			}
		}	
	}
	
	public static ModelDataFacade getAACModelDataFacade()
	{
		return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
	}

	public void removeActiveModuleTags(final String moduleName)
	{
		this.getActiveModules().removeActiveModulesTag(moduleName);
	}

	public void removeActiveWorkflowTags(final String workflowName){
		this.getActiveWorkflows().removeActiveWorkflowsTag(workflowName);
	}
	
    private boolean isProcessEngineUser(Request request)
    {
        boolean isProcessEngineUser = false;
        
        //true if no userType parameter is given or it is "processEngineUser"
        Parameter parameter = (Parameter)((Request)request).getResourceRef().getQueryAsForm().getFirst("userType");
        // A missing userType counts as a process engine user. An empty or any other value does
        // not.
        if (null == parameter || (StringUtil.isSet(parameter.getValue()) && parameter.getValue().equals("processEngineUser") ) )
        {
            isProcessEngineUser = true;
        }
 
        return isProcessEngineUser;
    }
    
    /**
     * The enumeration is backed by the live table.
     */
    public Enumeration<GlobalModuleData> getAllModules() {
        return myModules.elements();
    }
    
    public Enumeration<WorkflowData> getAllWorkflowsData() {
        return myWorkflows.elements();
    }
    
    /**
     * The live table is returned, so changes made by callers act on the engine's own module map.
     */
    public Hashtable<String, GlobalModuleData> getModules() {
        return myModules;
    }
}
