/*
 * Keeps the usage records of global workflow variables in step with the workflows and modules that
 * reference them. Each operation loads the current definitions as XML from the client or the
 * controller, edits the usage data of matching definitions in memory, and sends definitions back
 * one by one through updateGlobalVariable with the "updateGlobalVariableCache" command. A
 * definition carries three kinds of usage data: module entries of the form
 * owner^workflow^moduleId, module-name lists joined by commas, and a string of local workflow
 * names each followed by "^". Removal works by collecting the entries to keep, clearing the set,
 * adding the kept entries back and sending the definition.
 */
package com.velnonex.ibis.client.globalvariable;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowModule;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionsFactory;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Util for GlobalVariable
 */
public class GlobalVariableUtil {

    /**
     * Mode value handed to DefaultWorkflowModule.getUsedVarNamesInWFModuleProperties by
     * updateGlobalVariableUsageCacheForTools.
     */
    private static final int MODE_USED_VARS = 0x03;

    /**
     * Private constructor, since the class only offers static methods.
     */
    private GlobalVariableUtil(){}
    
    /**
     * get the List of Global Variable Definitions
     */
    public static WorkflowVariableDefinitions getGlobalVariableDefinitions(){
        // Stays null when no client instance exists or the request fails, so callers need to
        // handle a null result.
        WorkflowVariableDefinitions gVarDefs = null;
        try {
            if(IBISClient.getInstance() != null){
                // The "getGlobalVariable" request for the current user returns an XML document,
                // and the factory builds the definitions from its root element.
                String dataXMLString = IBISClient.getInstance().getObject(CurrentUser.getName(), "", "getGlobalVariable");
                gVarDefs = WorkflowVariableDefinitionsFactory.newInstance(XmlUtil.getDocument(new StringReader(dataXMLString)).getRootElement(), false);
            } 
        } 
        catch (VelnonexException e) {
            // The error is shown to the user rather than rethrown, and the method then returns
            // null.
            IBISMessage.getInstance().showError(e);
        }	
        return gVarDefs;
    }

    /**
    * get the List of Global Variable Definitions of User
    */
    public static WorkflowVariableDefinitions getGlobalVariableDefinitionsList(String user){
        // Asks the controller for the given user's definitions instead of going through the
        // client; updateWorkflowNameInGlobalVariable uses this when a user name is given. Errors
        // are shown and null is returned.
        WorkflowVariableDefinitions gVarDefs = null;
        try {
            String dataXMLString = IBISController.getInstance().getObject(null,user, "", "getGlobalVariable");
            gVarDefs = WorkflowVariableDefinitionsFactory.newInstance(XmlUtil.getDocument(new StringReader(dataXMLString)).getRootElement(), false);
        }
        catch (VelnonexException e) {
            IBISMessage.getInstance().showError(e);
        }
        return gVarDefs;
    }

    /**
     * Removes each module entry that points at the given module of the given workflow from all
     * global variables, and sends back only the definitions that had such an entry. Example: with
     * workflow Orders and module m3, User@ann^Orders^m3 is dropped while User@ann^Billing^m3 is
     * kept.
     */
    public static void removeUsedModuleIdFRomGlobalVariable(String workflowName, String moduleId){
        boolean updateVariable = false;
        WorkflowVariableDefinitions workflowVariableDefinitions = getGlobalVariableDefinitions();
        if (workflowVariableDefinitions != null) {
            for (VariableDefinition variableDefinition : workflowVariableDefinitions.getVariableDefinitionsList()) {
                WorkflowVariableDefinition workflowVariableDefinition = (WorkflowVariableDefinition) variableDefinition;
                // A fresh set for each definition collects the entries to keep.
                Set<String> usedInModule = new HashSet<>();
                updateVariable = isUpdateVariable(workflowName, moduleId, workflowVariableDefinition, usedInModule);
                if(updateVariable){
                    // Clearing and refilling with the kept entries is what drops the matching
                    // ones.
                    workflowVariableDefinition.setUsedInModuleEmpty();
                    for(String usedInmod: usedInModule){
                        workflowVariableDefinition.setUsedInModulesNames(usedInmod);
                    }
                    updateGlobalVariable(workflowVariableDefinition,"");
                }

            }
        }
    }

    /**
     * Splits each entry on '^' and returns true when one has workflowName in segment 1 and
     * moduleId in segment 2; every other entry, including ones with fewer than three segments,
     * goes into usedInModule for the caller to keep.
     */
    private static boolean isUpdateVariable(String workflowName, String moduleId,
        WorkflowVariableDefinition workflowVariableDefinition, Set<String> usedInModule) {
        boolean updateVariable = false;
        for (String mId : workflowVariableDefinition.getUsedInModulesNames()) {
            String[] mmid = mId.split("\\^");
            if (mmid.length > 2 && mmid[2].equals(moduleId) && workflowName.equals(mmid[1])) {
                updateVariable = true;
            }
            else {
                usedInModule.add(mId);
            }
        }
        return updateVariable;
    }

    /**
     * update the old Global Variable in
     * Global Variable Definitions
     */
    public static void updateGlobalVariable(VariableDefinition variableDefinition, String status) {
        // Sends the whole definition as XML; status is passed through as given, which in this
        // class is empty, a user name, or "root" after a group deletion.
        try {
            WorkflowVariableDefinition workflowVariableDefinition = (WorkflowVariableDefinition) variableDefinition;
            IBISClient.getInstance().modifyObject(CurrentUser.getName(), status, "updateGlobalVariableCache", "", workflowVariableDefinition.asDom4JElement().asXML());
        }
        catch (VelnonexException e) {
            IBISMessage.getInstance().showError(e);
        }
    }

    /**
     * For each global variable named in the draw element's data assignments, adds the entry
     * currentUser^workflow^elementId, with the plain user name and no User@ or Group@ prefix, and
     * sends the definition at once. The element value must be a TechnicalWorkflowDrawElementValue
     * or the cast fails.
     */
    public static void updateGlobalVariableCacheRedoData(String workFlowName, DrawElement drawElement) {
        Set<String> variableNames = ((TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue()).getDataAssignments().getUsedVariableNames();
        WorkflowVariableDefinitions workflowVariableDefinitions = getGlobalVariableDefinitions();
        if (workflowVariableDefinitions != null) {
            List<VariableDefinition> listGlobalVariables = workflowVariableDefinitions.getVariableDefinitionsList();
            for (VariableDefinition variableDefinition : listGlobalVariables) {
                WorkflowVariableDefinition workflowVariableDefinition = (WorkflowVariableDefinition) variableDefinition;
                for(String vname:variableNames){
                    if(vname.equals(workflowVariableDefinition.getName())){ 
                        String usedVariable = CurrentUser.getName() + "^" + workFlowName +"^"+ drawElement.getDrawElementValue().getId();
                        workflowVariableDefinition.setUsedInModulesNames(usedVariable);
                        updateGlobalVariable(workflowVariableDefinition,"");
                    }
                }
            }
        }
    }


    /**
     * To update the global variable usages of a workflow
     */ 
    public static void updateGlobalVariables(I_Workflow workflow, String group, boolean isEditAction, boolean isPublishAction){
        // All earlier entries of this workflow are removed before the definitions are loaded, so
        // usages are rebuilt only from the modules the workflow has now.
        deleteGlobalVariableFromWorkFlow(workflow.getName());
        WorkflowVariableDefinitions workflowVariableDefinitions = getGlobalVariableDefinitions();
        //Iterate through the modules of the workflow
        for(I_WorkflowModule module: workflow.getModules()){
            // Modules with neither data assignments nor properties are skipped, so no entry is
            // added or removed for them in this pass.
            if(!module.getDataAssignments().getAssignmentList().isEmpty() || !module.getProperties().isEmpty()){
                Set<String> variableNamesUsedINModule = new HashSet<>();
                // For the XSLT Converter plugin only the data-assignment variables count; other
                // modules report their used names themselves.
                if (("XSLT Converter").equals(module.getPluginName())) {
                    if(module.hasDataAssignments()){
                        variableNamesUsedINModule.addAll(module.getDataAssignments().getUsedVariableNames());
                    }
                }else{
                    variableNamesUsedINModule = module.getUsedVariableNames();
                }

                setEditAction(workflow, group, isEditAction, workflowVariableDefinitions, module, variableNamesUsedINModule);
            }
        }
        // The second pass cleans up entries for modules that no longer exist in the workflow and
        // handles publishing.
        updateGlobalVariables(workflow, isEditAction, isPublishAction);
    }

    /**
     * For each global variable, adds the entry group^workflow^moduleId when the module uses it and
     * sends it, or else removes this module's entry. Example: group User@ann, workflow Orders,
     * module m2 gives User@ann^Orders^m2. Both branches also update the local-workflow list
     * according to isEditAction.
     */
    private static void setEditAction(I_Workflow workflow, String group, boolean isEditAction,
        WorkflowVariableDefinitions workflowVariableDefinitions, I_WorkflowModule module, Set<String> variableNamesUsedINModule) {
        for(VariableDefinition vDef:workflowVariableDefinitions) {
            //Comparing the name of variables used in each workflow module with global variables to add the usage of the variable in the workflow
            if(variableNamesUsedINModule.contains(vDef.getName())){
                WorkflowVariableDefinition wDef = (WorkflowVariableDefinition)vDef;
                wDef.setUsedInModulesNames(group + "^" + workflow.getName() + "^" + module.getId());
                setLocalWorkflowUsage(workflow, wDef, isEditAction);
                updateGlobalVariable(wDef, "");
            }
            else{
                updateGlobalVariables(workflow, isEditAction, module, (WorkflowVariableDefinition)vDef);
            }
        }
    }

    /**
     * Drops this workflow and module's entry from a variable the module does not use. The
     * local-workflow list is updated first, but the definition is sent only when an entry was
     * actually dropped.
     */
    private static void updateGlobalVariables(I_Workflow workflow, boolean isEditAction, I_WorkflowModule module,
        WorkflowVariableDefinition vDef) {
        setLocalWorkflowUsage(workflow, vDef, isEditAction);
        //removing the usage of the variable from a module that no longer uses it
        Set<String> usedNames = new HashSet<>();
        boolean modifyGlobalVariableEntry = false;
        for(String name : vDef.getUsedInModulesNames()){
            // Blank entries are neither kept nor flagged, so they vanish whenever the set is
            // rebuilt.
            if(!StringUtil.isNotSet(name)){
                String[] details = name.split("\\^");
                if(details.length>1 ){
                    if(!(details[1].equals(workflow.getName()) && details[2].equals(module.getId()))){
                        usedNames.add(name);
                    }else{
                        modifyGlobalVariableEntry = true;
                    }
                }
            }
        }
        if(modifyGlobalVariableEntry){
            vDef.setUsedInModuleEmpty();
            for (String usedName : usedNames) {
                vDef.setUsedInModulesNames(usedName);
            }
            updateGlobalVariable(vDef, "");
        }
    }

   /**
    * Merges the workflow's own variable definitions with the global ones and checks each resulting
    * definition for entries that point into this workflow.
    */
   private static void updateGlobalVariables(I_Workflow workflow, boolean isEditAction, boolean isPublishAction) {
        WorkflowVariableDefinitions workflowVariableDefinitions = workflow.getVariableDefinitions();
        workflowVariableDefinitions.putAll(getGlobalVariableDefinitions());
        //removing usage of variables from deleted modules of the workflow
        for(VariableDefinition vDef : workflowVariableDefinitions){
            deleteUsage(workflow, isEditAction, isPublishAction, (WorkflowVariableDefinition)vDef);
        }
   }

    /**
     * Drops entries whose workflow segment names this workflow but whose module id is no longer
     * found in it, for example Orders^m9 after module m9 was deleted from Orders. When publishing,
     * a global variable also loses this workflow from its local-workflow list and is sent, even if
     * no entry was dropped.
     */
    private static void deleteUsage(I_Workflow workflow, boolean isEditAction, boolean isPublishAction,
        WorkflowVariableDefinition vDef) {
        Set<String> listUsedVariable = vDef.getUsedInModulesNames();
        Set<String> usedNames = new HashSet<>();
        boolean modifyGlobalVariableEntry = false;
        for (String workFlow : listUsedVariable) {
            String[] list = workFlow.split("\\^");
            // list[1] = workFlow name, list[2] = module id
            if (list.length > 1 && list[1].equals(workflow.getName()) && workflow.getModuleById(list[2]) == null) {
                modifyGlobalVariableEntry = true;
            }
            else{
                usedNames.add(workFlow);
            }
        }
        if (modifyGlobalVariableEntry) {
            vDef.setUsedInModuleEmpty();
            for (String usedName : usedNames) {
                vDef.setUsedInModulesNames(usedName);
            }
            // The local-workflow list is adjusted before sending, so both changes go out in one
            // update.
            setLocalWorkflowUsage(workflow, vDef, isEditAction);
            updateGlobalVariable(vDef,"");
        }
        //Removing the usage of a variable in a workflow while publishing it
        if(isPublishAction && vDef.isGlobalVariable()){
            // Passing false removes this workflow's name from the local-workflow list.
            setLocalWorkflowUsage(workflow, vDef, false);
            updateGlobalVariable(vDef,"");
        }
    }

    /**
     * Maintains the local-workflow string as names each followed by '^'. On edit the name is
     * appended when not already present, e.g. "Orders^" plus Billing gives "Orders^Billing^";
     * otherwise "name^" is removed. The current usage string must not be null.
     */
    private static void setLocalWorkflowUsage(I_Workflow workflow, WorkflowVariableDefinition wDef, boolean isEditAction) {
        if(isEditAction){
            String currentUsage = wDef.getisUsedInLocalWorkflow();
            if(!currentUsage.contains(workflow.getName())){
                if (currentUsage.length() == 0){
                    wDef.setUsedInLocalWorkflow(workflow.getName() + "^");
                }
                else{
                    wDef.setUsedInLocalWorkflow(currentUsage+workflow.getName() + "^");
                }
            }
        }
        else{
            String currentUsage = wDef.getisUsedInLocalWorkflow();
            if(currentUsage.contains(workflow.getName())){
                wDef.setUsedInLocalWorkflow(currentUsage.replace(workflow.getName() +"^", ""));
            }    
        }
    }


    /**
     * Rebuilds global variable usages for each workflow opened for editing; the owner prefix is
     * Group@<group> when the node has a user group, otherwise User@<current user>.
     */
    public static void resetGlobalVariableOnEditOfWorkFlow(
    List<WorkflowTreeNode> nodesToEdit) {
        I_Workflow workflow = null;
        String user = null;
        String group = null;
        for (WorkflowTreeNode workflowTreeNode : nodesToEdit) {
            workflow = workflowTreeNode.getWorkflow();
            user = CurrentUser.getName();
            group = (StringUtil.isSet(workflowTreeNode.getUserGroup()) ? "Group@" + workflowTreeNode.getUserGroup() : "User@" + user);
            updateGlobalVariables(workflow, group, true, false);
        }
    }

    /*
     * Remove the usage of workflow from Gloabl Variable
     */ 
    public static void deleteGlobalVariableFromWorkFlow(String workflowName) {
       // Client-side removal: the workflow stays in the local-workflow lists.
       deleteGlobalVariableFromWorkFlow(workflowName, false);
       
    }

    /*
     * Remove the usage of workflow from Gloabl Variable
     */
    public static void deleteGlobalVariableFromWorkFlow(String workflowName, boolean serverSideDelete) {
        // Removes every module entry of the named workflow, whatever the module, from all global
        // variables. Example: for Orders, User@ann^Orders^m1 and Group@ops^Orders^m4 both go,
        // while entries with fewer than two segments are kept.
        boolean updateVariable = false;
        WorkflowVariableDefinitions workflowVariableDefinitions = getGlobalVariableDefinitions();
        if (workflowVariableDefinitions == null) {
            return;
        }
        for (VariableDefinition variableDefinition : workflowVariableDefinitions.getVariableDefinitionsList()) {
            WorkflowVariableDefinition workflowVariableDefinition = (WorkflowVariableDefinition) variableDefinition;
            Set<String> usedInModule = new HashSet<>();
            // Reset for each definition so only definitions that had an entry for this workflow
            // are sent.
            updateVariable = false;
            for (String mId : workflowVariableDefinition.getUsedInModulesNames()) {
                String[] mmid = mId.split("\\^");
                if (mmid.length > 1 && workflowName.equals(mmid[1])) {
                    updateVariable = true;
                }
                else {
                    usedInModule.add(mId);
                }
            }
            if (updateVariable) {
                deleteUsageFromWorkflow(workflowName, serverSideDelete, workflowVariableDefinition, usedInModule);

            }
        }

    }

    /**
     * Rewrites the module entries to the kept ones; a server-side delete also strips
     * "workflowName^" from the local-workflow list. Sending is skipped when there is no client
     * instance.
     */
    private static void deleteUsageFromWorkflow(String workflowName, boolean serverSideDelete,
        WorkflowVariableDefinition workflowVariableDefinition, Set<String> usedInModule) {
        workflowVariableDefinition.setUsedInModuleEmpty();
        if (serverSideDelete) {
            String localWorkflowListUsingGV = workflowVariableDefinition.getisUsedInLocalWorkflow();
            workflowVariableDefinition.setUsedInLocalWorkflow(localWorkflowListUsingGV.replace(workflowName +"^", ""));
        }
        for (String usedInmod : usedInModule) {
            workflowVariableDefinition.setUsedInModulesNames(usedInmod);
        }
        if (IBISClient.getInstance() != null) {
            updateGlobalVariable(workflowVariableDefinition, "");
        }
    }

    /**
     * For each user of a deleted group, drops that user's entries from every global variable that
     * has any usage data and sends the result with status "root". Each user gets its own pass with
     * fresh sets.
     */
    public static void updateGlobalVariableAfterDeletingUserGroup(Set<String> usersForUserGroup) {
        WorkflowVariableDefinitions workflowVariableDefinitions = GlobalVariableUtil.getGlobalVariableDefinitions();
        if (workflowVariableDefinitions != null) {
            for (VariableDefinition variableDefinition : workflowVariableDefinitions.getVariableDefinitionsList()) {
                WorkflowVariableDefinition workflowVariableDefinition = (WorkflowVariableDefinition) variableDefinition;
                if (!workflowVariableDefinition.getUsedInModulesNames().isEmpty()
                || !workflowVariableDefinition.getUsedWithInModules().isEmpty()) {

                    for (String user : usersForUserGroup) {
                        Set<String> usedInModule = new HashSet<>();
                        Set<String> usedWithInModule = new HashSet<>();
                        updateUsedInModule(workflowVariableDefinition, user, usedInModule, usedWithInModule);
                        updateGlobalVariableAfterDeletingUser(workflowVariableDefinition, usedInModule, usedWithInModule, "root");
                    }
                }
            }
        }
    }

    /**
     * Sorts usage data into what to keep: module entries starting with the user name or with
     * User@<user> are left out, which covers both the plain-name form written by the redo and tool
     * paths and the User@ form written on edit. Module-name entries starting with the user name
     * are left out too, and everything else goes into the given sets.
     */
    private static void updateUsedInModule(WorkflowVariableDefinition workflowVariableDefinition, String user,
        Set<String> usedInModule, Set<String> usedWithInModule) {
        for (String usedInModuleNames : workflowVariableDefinition.getUsedInModulesNames()) {
            if ((usedInModuleNames.startsWith(user)) || (usedInModuleNames.startsWith("User@" + user))) {
                usedInModule.remove(usedInModuleNames);
            } else {
                usedInModule.add(usedInModuleNames);
            }
        }

        for (String usedInWithInModuleNames : workflowVariableDefinition.getUsedWithInModules()) {
            if ((usedInWithInModuleNames.startsWith(user))) {
                usedWithInModule.remove(usedInWithInModuleNames);
            } else {
                usedWithInModule.add(usedInWithInModuleNames);
            }
        }
    }

    /**
    * @param user name of user
    */
  
    public static void updateGlobalVariableAfterDeletingUser(String user) {
        // Drops the given user's entries from each global variable that has any usage data and
        // sends each such definition with an empty status.
        WorkflowVariableDefinitions workflowVariableDefinitions = GlobalVariableUtil.getGlobalVariableDefinitions();
        if (workflowVariableDefinitions == null) {
            return;
        }
        for (VariableDefinition variableDefinition : workflowVariableDefinitions.getVariableDefinitionsList()) {
            WorkflowVariableDefinition workflowVariableDefinition = (WorkflowVariableDefinition) variableDefinition;
            Set<String> usedInModule = new HashSet<>();
            Set<String> usedWithInModule = new HashSet<>();
            boolean updateVariable = false;
            if (!workflowVariableDefinition.getUsedInModulesNames().isEmpty() || !workflowVariableDefinition.getUsedWithInModules().isEmpty()) {
                updateVariable = true;
                updateUsedInModule(workflowVariableDefinition, user, usedInModule, usedWithInModule);
            }
            if (updateVariable) {
                updateGlobalVariableAfterDeletingUser(workflowVariableDefinition, usedInModule, usedWithInModule, "");
            }
        }
    }

    /**
     * Clears both kinds of usage with the per-user clear methods, adds the kept entries back and
     * sends the definition with the given status, but only when a client instance exists.
     */
    private static void updateGlobalVariableAfterDeletingUser(WorkflowVariableDefinition workflowVariableDefinition,
        Set<String> usedInModule, Set<String> usedWithInModule, String status) {
        workflowVariableDefinition.setUsedInModuleEmptyForUser();
        workflowVariableDefinition.setUsedWithInModulesEmptyForUser();
        for (String usedInmod : usedInModule) {
            workflowVariableDefinition.setUsedInModulesNames(usedInmod);
        }
        for (String usedInmodNam : usedWithInModule) {
            workflowVariableDefinition.setUsedWithInModules(usedInmodNam);
        }
        if (IBISClient.getInstance() != null) {
            updateGlobalVariable(workflowVariableDefinition, status);
        }
    }

   
    /**
     * Removes a module name from the comma-joined module lists of every global variable; the user
     * argument becomes the update status.
     */
    public static void deleteGlobalVariableFromModule(String moduleName,String user) {
        WorkflowVariableDefinitions workflowVariableDefinitions = getGlobalVariableDefinitions();
        if (workflowVariableDefinitions == null) {
            return;
        }
        Collection<VariableDefinition> globalVariablesData = workflowVariableDefinitions.getVariableDefinitionsList();
        for (VariableDefinition variableDefinition : globalVariablesData) {
            WorkflowVariableDefinition gvd = (WorkflowVariableDefinition) variableDefinition;
            HashSet<String> globalVariableDataUsedInModulesNames = gvd.getUsedWithInModules();
            StringBuilder usedWithINmodule = new StringBuilder();
            deleteGlobalVariableFromModule(moduleName, user, gvd, globalVariableDataUsedInModulesNames, usedWithINmodule);
        }
    }

    private static void deleteGlobalVariableFromModule(String moduleName, String user,
        WorkflowVariableDefinition gvd, HashSet<String> globalVariableDataUsedInModulesNames,
        StringBuilder usedWithInModule) {
        // The quick check looks for the name anywhere in the set's text, so partial matches pass
        // too; the loop then drops only exact names. Example: {"A,B","C"} without B becomes the
        // single entry "A,C", in the set's iteration order.
        if(globalVariableDataUsedInModulesNames.toString().contains(moduleName)){
            for(String modules:globalVariableDataUsedInModulesNames){
            for(String addModuleName:modules.split(",")){
                if(!addModuleName.equals(moduleName)){
                    usedWithInModule.append(addModuleName).append(",");
                }
            }
            }
            // Strips the trailing comma left by the join; when no names remain an empty string is
            // stored.
            if(usedWithInModule.length() >0){
            usedWithInModule = new StringBuilder(usedWithInModule.substring(0, usedWithInModule.length()-1));
            }
            gvd.setUsedWithInModuleEmpty();
            gvd.setUsedWithInModules(usedWithInModule.toString());
            // With an empty user the definition is sent with an empty status and the workflow
            // panel is told its properties changed; otherwise the user is the status and no event
            // is raised.
            if (user.isEmpty()) {
                updateGlobalVariable(gvd,"");
                ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT",BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode());
            } else {
                updateGlobalVariable(gvd,user);
            }
        }
    }

    /**
     * @param user name of user
     */
    public static void updateWorkflowNameInGlobalVariable(String newWfName, String oldWfName, String user) {
        // Entries of any owner whose workflow segment equals oldWfName are rewritten; definitions
        // without such an entry are not sent.
        WorkflowVariableDefinitions workflowVariableDefinitions = null;
        // Definitions are loaded for the current user when the user is empty, otherwise for the
        // given user.
        if (user.isEmpty()) {
            workflowVariableDefinitions = GlobalVariableUtil.getGlobalVariableDefinitions();
        } else {
            workflowVariableDefinitions = GlobalVariableUtil.getGlobalVariableDefinitionsList(user);
        }
        if (workflowVariableDefinitions == null) {
            return;
        }
        for (VariableDefinition variableDefinition: workflowVariableDefinitions.getVariableDefinitionsList()) {
            updateUsage(newWfName, oldWfName, user, (WorkflowVariableDefinition) variableDefinition);
        }
    }

    /**
     * Collects each module entry, renamed where its workflow segment matches, and sends the
     * definition only if at least one entry was renamed; a non-empty user becomes the update
     * status.
     */
    private static void updateUsage(String newWfName, String oldWfName, String user,
        WorkflowVariableDefinition variableDefinition) {
        Set<String> usedInModule = new HashSet<>();
        boolean updateVariable = false;
        for (String mId : variableDefinition.getUsedInModulesNames()) {
            String[] mmid = mId.split("\\^");
            updateVariable = isUpdateVariable(newWfName, oldWfName, usedInModule, updateVariable, mId, mmid);
        }
        if (updateVariable) {
            variableDefinition.setUsedInModuleEmpty();
            for (String usedInmod : usedInModule) {
                variableDefinition.setUsedInModulesNames(usedInmod);
            }

            if (!user.isEmpty()) {
                updateGlobalVariable(variableDefinition, user);
            } else {
                updateGlobalVariable(variableDefinition, "");
            }
        }
    }

    /**
     * The flag is passed in and returned for each entry, so once true it stays true for the
     * definition. Example: old Orders, new Sales turns User@ann^Orders^m2 into User@ann^Sales^m2.
     */
    private static boolean isUpdateVariable(String newWfName, String oldWfName, Set<String> usedInModule,
        boolean updateVariable, String mId, String[] mmid) {
        if (mmid.length > 1 && oldWfName.equals(mmid[1])) {
            mId = mId.replaceAll(oldWfName, newWfName);
            mmid[1] = mmid[1].replaceAll(mmid[1], newWfName);
            usedInModule.add(mId);
            updateVariable = true;;
        }
        else {
            usedInModule.add(mId);
        }
        return updateVariable;
    }

    @SuppressWarnings("unchecked")
    public static void updateXSLTConverterDataToCache(ModulePropertyHandler modulePropertyHandler, String moduleName) {
        WorkflowVariableDefinitions workflowVariableDefinitions = null; 
        IBISProperty xsltParams = modulePropertyHandler.get("xslt.params");
        Set<String> variableNames = new HashSet<>();
        if (xsltParams != null) {
            ListProperty xsltParamsList = (ListProperty)xsltParams;
            for (IBISProperty paramProperty: xsltParamsList.getListValue()) {
                variableNames.add(paramProperty.getStringValue());
            }
        }
        String styleSheet = modulePropertyHandler.getProperty("xslt.stylesheet", "");
        updateProperty(variableNames, styleSheet);
        styleSheet = modulePropertyHandler.getProperty("xsl.input", "");
        updateProperty(variableNames, styleSheet);
        for(String variable: variableNames){
            // Definitions are loaded again for each name, so each update starts from a fresh copy.
            workflowVariableDefinitions=getGlobalVariableDefinitions();
            if (workflowVariableDefinitions != null) {
                WorkflowVariableDefinition workflowVariableDefinition=(WorkflowVariableDefinition)workflowVariableDefinitions.getVariableDefinition(variable);
                if(workflowVariableDefinition!=null){
                    String usedWithInModule=moduleName;
                    usedWithInModule = usedWithInModule.trim();
                    workflowVariableDefinition.setUsedWithInModules(usedWithInModule);
                    updateGlobalVariable(workflowVariableDefinition,"");
                }
            }    
        }
    }
    
    /**
     * Reads only the first xsl:result-document element with a quoted href, and its href counts
     * only when a global variable of exactly that name exists. Example: <xsl:result-document
     * href="outFile"> adds outFile if such a variable exists.
     */
    private static void updateProperty(Set<String> variableNames, String styleSheet) {
        if (styleSheet.contains("<xsl:result-document")) {
            Pattern pattern = Pattern.compile("<xsl:result-document\\s+href=[\"']([^\"']+)[\"']");
            Matcher matcher = pattern.matcher(styleSheet);
            if(matcher.find()){
                WorkflowVariableDefinitions workflowVariableDefinitions=getGlobalVariableDefinitions();
                getUsage(variableNames, matcher, workflowVariableDefinitions);
            }
        }
    }

    /**
     * @param newModuleName
     * @param oldModuleName
     */
    public static void renameModuleUpdateGVCache(String newModuleName, String oldModuleName) {
        // Replaces exact matches of the old module name in every variable's module-name lists and
        // merges each set into one comma-joined entry, e.g. {"A,Old"} becomes "A,New"; a variable
        // with no names gets an empty entry. Every definition is sent, changed or not, and the
        // panel is notified once at the end.
        WorkflowVariableDefinitions workflowVariableDefinitions = getGlobalVariableDefinitions();
        if (workflowVariableDefinitions == null) {
            return;
        }
        Collection<VariableDefinition> globalVariablesData = workflowVariableDefinitions.getVariableDefinitionsList();
        for (VariableDefinition variableDefinition : globalVariablesData) {
            WorkflowVariableDefinition gvd = (WorkflowVariableDefinition) variableDefinition;
            HashSet<String> globalVariableDataUsedInModulesNames = gvd.getUsedWithInModules();
            StringBuilder usedWithInModule = new StringBuilder();
            for(String modules:globalVariableDataUsedInModulesNames){
                for(String moduleName:modules.split(",")){
                    if(moduleName.equals(oldModuleName)){
                        usedWithInModule.append(newModuleName).append(",");
                    }
                    else{
                        usedWithInModule.append(moduleName).append(",");
                    }
                } 
            }
            if(usedWithInModule.length() >0){
                usedWithInModule = new StringBuilder(usedWithInModule.substring(0,usedWithInModule.length()-1));
            }
            gvd.setUsedWithInModuleEmpty();
            gvd.setUsedWithInModules(usedWithInModule.toString());
            updateGlobalVariable(gvd,"");
        }
        ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT",BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode());
    }
    
    
    /**
     * Rebuilds the entries for one module edited in a tool: its old entries are removed first,
     * then currentUser^workflow^moduleId is added to each global variable that the module's
     * properties use. Nothing happens when the workflow name or module id is not set.
     */
    public static void updateGlobalVariableUsageCacheForTools(IBISPropertyHandler wfModuleProperties, String workflowName, String moduleId, String workflowModuleType){
        if(!StringUtil.isSet(workflowName) || !StringUtil.isSet(moduleId)){
            return;
        }
        removeUsedModuleIdFRomGlobalVariable(workflowName, moduleId);
        Set<String> variableNamesUsedINModule = DefaultWorkflowModule.getUsedVarNamesInWFModuleProperties(wfModuleProperties, workflowModuleType, MODE_USED_VARS);
        WorkflowVariableDefinitions workflowVariableDefinitions=getGlobalVariableDefinitions();
         if (workflowVariableDefinitions != null) {
            if(!variableNamesUsedINModule.isEmpty()){
                for (Object object : variableNamesUsedINModule) {
                    if (!(object instanceof String)) {
                        continue;
                    }
                    String globalVar = (String) object;
                    WorkflowVariableDefinition wDef=(WorkflowVariableDefinition)workflowVariableDefinitions.getVariableDefinition(globalVar);
                    if (null != wDef) {
                        wDef.setUsedInModulesNames(CurrentUser.getName()+"^"+workflowName+"^"+moduleId);
                        updateGlobalVariable(wDef, "");
                    }
                }
            }
        }
    }
    
    /**
     * Finds {Property:NAME} placeholders in the module's Parameters text and records the module
     * name with each NAME that is a global variable. Example: "-in {Property:inDir} -x
     * {Property:tmp}" yields inDir and tmp when both exist. The panel event is raised even when
     * nothing was found or the arguments were null.
     */
    public static void addUsageGVExecConnToCache(ModulePropertyHandler modulePropertyHandler, String moduleName ) {
        WorkflowVariableDefinitions workflowVariableDefinitions = null; 
        Set<String> variableNames = new HashSet<>();
        if(null != modulePropertyHandler &&  null != moduleName ){
            String execConnParameters = modulePropertyHandler.getProperty("Parameters", "");
            String startPattern = "{Property:";
            String endPattern = "}";
            if(execConnParameters.contains(startPattern)){
                // Quoting keeps the brace and colon literal, and the lazy group stops at the first
                // closing brace.
                Pattern pattern = Pattern.compile(Pattern.quote(startPattern) + "(.*?)" + Pattern.quote(endPattern));
                Matcher matcher = pattern.matcher(execConnParameters);
                while (matcher.find()) {
                    workflowVariableDefinitions=getGlobalVariableDefinitions();
                    getUsage(variableNames, matcher, workflowVariableDefinitions);
                }
            }
        } 

        setUsedWithInModule(moduleName, variableNames);
        ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode());
    }

    /**
     * Looks up the text captured by group 1 and adds the definition's own name only when a global
     * variable of that name exists; a null definitions object adds nothing.
     */
    private static void getUsage(Set<String> variableNames, Matcher matcher,
        WorkflowVariableDefinitions workflowVariableDefinitions) {
        if (workflowVariableDefinitions != null) {
            WorkflowVariableDefinition  workflowVariableDefinition =(WorkflowVariableDefinition) workflowVariableDefinitions.getVariableDefinition(matcher.group(1));
            
            if ( workflowVariableDefinition != null) {
                variableNames.add( workflowVariableDefinition.getName());    
            } 
        }
    }

    /**
     * For each name, reloads the definitions, appends the trimmed module name, or an empty string
     * for null, to the variable's module-name list and sends it.
     */
    private static void setUsedWithInModule(String moduleName, Set<String> variableNames) {
        for (String variable : variableNames) {
            WorkflowVariableDefinitions workflowVariableDefinitions=getGlobalVariableDefinitions();
            if (workflowVariableDefinitions != null) {
                WorkflowVariableDefinition workflowVariableDefinition = (WorkflowVariableDefinition) workflowVariableDefinitions.getVariableDefinition(variable);
                if (workflowVariableDefinition != null) {
                    String usedWithInModule = moduleName;
                    if (usedWithInModule != null) {
                        usedWithInModule = usedWithInModule.trim();
                    } else {
                        usedWithInModule = "";
                    } 
                    workflowVariableDefinition.setUsedWithInModules(usedWithInModule);
                    updateGlobalVariable(workflowVariableDefinition, "");
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static void updateGlobalVariableUsageForModuleProperties(ModulePropertyHandler moduleProperties, String moduleName, String pluginName) {
        deleteGlobalVariableFromModule(moduleName, "");
        // Mode 0 is passed here, unlike the tool path that uses MODE_USED_VARS; a null result
        // skips the loop.
        Set<String> variableNamesUsedINModule = DefaultWorkflowModule.getUsedVarNamesInModuleProperties(moduleProperties,pluginName, 0);
        if(null != variableNamesUsedINModule){
        for (String variable : variableNamesUsedINModule) {
            WorkflowVariableDefinitions workflowVariableDefinitions=getGlobalVariableDefinitions();
            if (workflowVariableDefinitions != null) {
                WorkflowVariableDefinition workflowVariableDefinition=(WorkflowVariableDefinition)workflowVariableDefinitions.getVariableDefinition(variable);
                if(workflowVariableDefinition!=null){
                    String usedWithInModule=moduleName;
                    usedWithInModule = usedWithInModule.trim(); 
                    workflowVariableDefinition.setUsedWithInModules(usedWithInModule);
                    updateGlobalVariable(workflowVariableDefinition,"");
                }
            }    
        }
        }
            ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT",BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode());
    }

}
