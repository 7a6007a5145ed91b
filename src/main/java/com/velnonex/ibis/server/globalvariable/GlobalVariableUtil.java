/*
 * Keeps the usage records of global variables in step when modules and workflows are deleted,
 * renamed or imported. Maintenance calls read every global variable from the server container
 * through getGlobalVariableDefinitionsList, change usage entries of the form
 * "User@owner^workflow^module" (used in) and "owner@module" (used within), and send each changed
 * definition back with updateGlobalVariable. An import first runs importWorkflowUpdateUsageOfGV,
 * which sorts the imported global variables into shared create, rename, update and case-difference
 * maps. Only then can the updateVarNames and updateGVUsageFor methods run, because they rewrite
 * workflow frames, assignments, properties and usage from those maps.
 */
package com.velnonex.ibis.server.globalvariable;

import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalVariableContainer;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.utils.WorkflowDataReader;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowModule;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionsFactory;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * this utility class reads, deletes and updates the usage of global variables in workflows
 */
public class GlobalVariableUtil {

    /**
     * Element name of a single property node. Both the control-flow frame walk and the partner
     * management walk match it without regard to case.
     */
    private static final String PROPERTY = "Property";

    /**
     *  hide constructor
     */
    private GlobalVariableUtil() {
        super();
    }
    
    /**
     * Only the unique-name generator writes through this tracer, and only when debug output is
     * enabled.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(GlobalVariableUtil.class);

    /**
     * 
     * @return global variable definitions, {@code null} on error
     */
    public static WorkflowVariableDefinitions getGlobalVariableDefinitionsList() {
        // Stays null when reading fails. Every caller in this class checks for null and then does
        // nothing.
        WorkflowVariableDefinitions gVarDefs = null;
        try {
            // The container is serialized to UTF-8 XML and parsed again into definitions. Edits
            // made by callers reach the server only through updateGlobalVariable, not through this
            // container reference.
            GlobalVariableContainer globalVariables = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().getGlobalVariableContainer();
            String dataXMLString = StringUtil.createStringUTF8(IBISWorkflowEngine.writeGlobalVariablesAsXMLByteArray(globalVariables));
            gVarDefs = WorkflowVariableDefinitionsFactory.newInstance(XmlUtil.getDocument(new StringReader(dataXMLString)).getRootElement(), false);
        } catch (VelnonexException e) {
            // The error is shown to the user and swallowed, so the only sign of failure that
            // callers get is the null result.
            IBISMessage.getInstance().showError(e);
        }
        return gVarDefs;
    }

    /**
     * this method removes the module from the "used within module" usage of the global variables
     *
     * @param moduleName - name of module in which gv is deleted, usedWithinModule = workflow
     * @param user - workflow user
     */
    public static void deleteGlobalVariableFromModule(String moduleName, String user) {
        /* Delete module usage from gv */
        WorkflowVariableDefinitions workflowVariableDefinitions = getGlobalVariableDefinitionsList();
        // The usage cannot be cleaned when the definitions could not be read, so the method quits
        // without notice.
        if (workflowVariableDefinitions == null) {
            return;
        }
        Collection<VariableDefinition> globalVariablesData = workflowVariableDefinitions.getVariableDefinitionsList();
        for (VariableDefinition variableDefinition : globalVariablesData) {
            WorkflowVariableDefinition gvd = (WorkflowVariableDefinition) variableDefinition;
            HashSet<String> globalVariableDataUsedInModulesNames = gvd.getUsedWithInModules();
            StringBuilder usedWithINmodule = new StringBuilder();
            // This is a substring test on the set's printed form, such as "[bob@Mod1, bob@Mod2]".
            // A name like Mod1 also selects a variable that only holds Mod10. The exact token
            // comparison happens in the list-based helper.
            if (globalVariableDataUsedInModulesNames.toString().contains(moduleName)) {
                // The first overload collects every used-within token except the one equal to
                // moduleName. The second overload stores that result and pushes it to the server.
                updateUsedWithInModule(moduleName, globalVariableDataUsedInModulesNames, usedWithINmodule);
                updateUsedWithInModule(user, gvd, usedWithINmodule);

            }
        }
    }

    /**
     * Entries may hold several comma-separated names, so each entry is split again. Each token not
     * exactly equal to moduleName is appended with a trailing comma. For example, entries
     * {"bob@A,bob@B"} with moduleName "bob@A" give "bob@B,".
     */
    private static void updateUsedWithInModule(String moduleName, HashSet<String> globalVariableDataUsedInModulesNames, StringBuilder usedWithINmodule) {
        for (String modules : globalVariableDataUsedInModulesNames) {
            for (String addModuleName : modules.split(",")) {
                if (!addModuleName.equals(moduleName)) {
                    usedWithINmodule.append(addModuleName).append(",");
                }
            }
        }
    }

    private static void updateUsedWithInModule(String user, WorkflowVariableDefinition gvd, StringBuilder usedWithINmodule) {
        // Drops the trailing comma, so "bob@B," becomes "bob@B". An empty builder stays empty, and
        // the variable then keeps an empty string as its only used-within value.
        if (usedWithINmodule.length() > 0) {
            usedWithINmodule = new StringBuilder(usedWithINmodule.substring(0, usedWithINmodule.length() - 1));
        }
        // The old used-within set is cleared before the joined string is stored as one value.
        // Without clearing, the removed module would remain.
        gvd.setUsedWithInModuleEmpty();
        gvd.setUsedWithInModules(usedWithINmodule.toString());
        // With an empty user, the update is sent with no user and then a synchronous
        // WORKFLOW_PROPERTIES_UPDATED_EVENT is raised for the selected node of the local workflow
        // tree. With a named user, only the server update happens.
        if (user.isEmpty()) {
            updateGlobalVariable(gvd, "");
            ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode());
        } else {
            updateGlobalVariable(gvd, user);
        }
    }

    /**
     * this method updates modified global variable to server cache
     *
     * @param variableDefinition wfVarDef - the global variable definition
     */
    public static void updateGlobalVariable(VariableDefinition variableDefinition, String user) {
        // The cast accepts only WorkflowVariableDefinition. The definition goes to modifyObject as
        // its dom4j XML text with the action "updateGlobalVariableCache", and the user is passed
        // in the second argument. Failures are shown and swallowed, so callers cannot tell whether
        // the cache changed.
        try {
            WorkflowVariableDefinition workflowVariableDefinition = (WorkflowVariableDefinition) variableDefinition;
            IBISController.getInstance().modifyObject("", user, "", "updateGlobalVariableCache",
                    "", workflowVariableDefinition.asDom4JElement().asXML());
        } catch (VelnonexException e) {
            IBISMessage.getInstance().showError(e);
        }
    }

    /**
     * removes the usage of the given workflow from all global variables
     *
     * @param workflowName name of workflow for which usedInModules is deleted
     */
    public static void deleteGlobalVariableFromWorkFlow(String workflowName, boolean serverSideDelete) {
        // A read failure makes the method do nothing.
        WorkflowVariableDefinitions workflowVariableDefinitions = getGlobalVariableDefinitionsList();
        if (workflowVariableDefinitions == null) {
            return;
        }
        for (VariableDefinition variableDefinition : workflowVariableDefinitions.getVariableDefinitionsList()) {
            WorkflowVariableDefinition workflowVariableDefinition = (WorkflowVariableDefinition) variableDefinition;
            // Collects, per variable, the used-in entries that survive. updateVariable records
            // whether at least one entry belonged to the workflow.
            Set<String> usedInModule = new HashSet<String>();
            boolean updateVariable = false;
            // add all the usedInModules except the one involving this workflow
            for (String mId : workflowVariableDefinition.getUsedInModulesNames()) {
                // The second "^" segment holds the workflow name. For example,
                // "User@bob^Orders^M1" with workflowName "Orders" is dropped. Entries with fewer
                // than two segments are always kept.
                String[] mmid = mId.split("\\^");
                if (mmid.length > 1 && workflowName.equals(mmid[1])) {
                    updateVariable = true;
                } else {
                    usedInModule.add(mId);
                }
            }
            // Only variables that lost an entry are rewritten and sent. All others are left
            // unchanged on the server.
            updateUsage(workflowName, serverSideDelete, workflowVariableDefinition, usedInModule, updateVariable);

        }
    }

    private static void updateUsage(String workflowName, boolean serverSideDelete, WorkflowVariableDefinition workflowVariableDefinition, Set<String> usedInModule, boolean updateVariable) {
        if (updateVariable) {
            // The used-in set is cleared and refilled from the surviving entries, because the
            // definition has no single-entry remove.
            workflowVariableDefinition.setUsedInModuleEmpty();
            if (serverSideDelete) {
                // remove only workflow name in local workflow gv usage
                String localWorkflowListUsingGV = workflowVariableDefinition.getisUsedInLocalWorkflow();
                // Removes every occurrence of "workflowName^" from the local-workflow string. For
                // example, "A^Orders^B^" with Orders gives "A^B^". This is a text replace, so
                // "MyOrders^" would also lose its "Orders^" part.
                workflowVariableDefinition.setUsedInLocalWorkflow(localWorkflowListUsingGV.replace(workflowName + "^",""));
            }
            for (String usedInmod : usedInModule) {
                workflowVariableDefinition.setUsedInModulesNames(usedInmod);
            }
            // With no client instance, the update is attributed to the user root. Otherwise it is
            // sent with an empty user.
            if (IBISClient.getInstance() == null) {
                updateGlobalVariable(workflowVariableDefinition, "root");
            } else {
                updateGlobalVariable(workflowVariableDefinition, "");
            }
        }
    }

    /**
     * The method checks the Global variable usage in all imported workflow files and sync them with targeted system global variable.
     *
     * @param importedWorkflowData
     * @param serverGVAll
     * @param toBeRenamedGvList
     * @param toBeCreatedGVList
     * @param createGlobalVariableList
     * @param renameGlobalVariableList
     * @param updateGlobalVariableList
     * @param ignoreGVNames
     * @param gvCaseDiffList
     * @param userName
     */
    public static void importWorkflowUpdateUsageOfGV(WorkflowData importedWorkflowData, WorkflowVariableDefinitions serverGVAll,
            List<String> toBeRenamedGvList, List<String> toBeCreatedGVList,
            HashMap<String, WorkflowVariableDefinition> createGlobalVariableList, HashMap<String, WorkflowVariableDefinition> renameGlobalVariableList,
            HashMap<String, WorkflowVariableDefinition> updateGlobalVariableList, List<String> ignoreGVNames, HashMap<String, WorkflowVariableDefinition> gvCaseDiffList, String userName) {
        // These definitions include the workflow's local variables. Only those flagged as global
        // are handled below.
        WorkflowVariableDefinitions workflowVariableDefinitions = importedWorkflowData.getVariableDefinitions();
        // Both server maps are keyed by the lower-cased name, so the imported name "TIMEOUT" finds
        // the server's "Timeout". If two server variables differ only in case, the later one wins.
        HashMap<String, WorkflowVariableDefinition> serverGVMap = new HashMap<String, WorkflowVariableDefinition>();
        HashMap<String, VariableType> serverGvTypeAndNameMap = new HashMap<String, VariableType>();
        // Both maps are filled from the same entries. The type-map check further down therefore
        // succeeds whenever serverGV was found.
        for (VariableDefinition vardef : serverGVAll.getVariableDefinitionsList()) {
            if (vardef.isGlobalVariable()) {
                serverGvTypeAndNameMap.put(vardef.getName().toLowerCase(), vardef.getVariableType());
                serverGVMap.put(vardef.getName().toLowerCase(), (WorkflowVariableDefinition) vardef);
            }
        }
        // iterate over workflows/wfVarDef and collect global variable usage of imported workflow
        for (VariableDefinition variableDefinition : workflowVariableDefinitions) {
            // check for gv in imported workflows
            if (variableDefinition.isGlobalVariable()) {
                WorkflowVariableDefinition workflowVariableDefinition = (WorkflowVariableDefinition) variableDefinition;
                // The lookup ignores case, as the map keys are lower-cased.
                WorkflowVariableDefinition serverGV = serverGVMap.get(variableDefinition.getName().toLowerCase());
                // check for variable in server if not exists added to list of variables to be created
                if (serverGV == null) {
                    // The variable is already queued in the shared create map. Its usage is merged
                    // into the queued definition instead of being queued twice.
                    if (createGlobalVariableList.containsKey(variableDefinition.getName().toLowerCase())) {
                        // The local-workflow record is cleared, and the usage is re-owned by the
                        // importing user under the imported workflow's name before merging.
                        workflowVariableDefinition.setUsedInLocalWorkflow("");
                        updateUsageForImportedUser(userName, workflowVariableDefinition, importedWorkflowData.getWorkflowNameObject().getName());

                        updateGVUsageAndAddToList(workflowVariableDefinition, createGlobalVariableList);
                    } else {
                        workflowVariableDefinition.setUsedInLocalWorkflow("");
                        updateUsageForImportedUser(userName, workflowVariableDefinition, importedWorkflowData.getWorkflowNameObject().getName());

                        // The first occurrence is stored under its lower-cased key. The original
                        // spelling goes into toBeCreatedGVList.
                        createGlobalVariableList.put(variableDefinition.getName().toLowerCase(), workflowVariableDefinition);
                        toBeCreatedGVList.add(variableDefinition.getName());
                    }
                } else {
                    // check if same variable is used in the workflow and the target system
                    if (serverGvTypeAndNameMap.containsKey(variableDefinition.getName().toLowerCase())) {
                        // check if there is datatype mismatch, if their is datatype mismatch, rename the variable and keep the list of
                        // renamed variables
                        if (variableDefinition.getVariableType().equals(serverGvTypeAndNameMap.get(variableDefinition.getName().toLowerCase()))) {
                            workflowVariableDefinition.setUsedInLocalWorkflow("");
                            // if datatype is matching, check if either the default value is different or the attribute of variable is
                            // changed from variable to
                            // fixed value or vice versa
                            String varName = variableDefinition.getName().toLowerCase();
                            // A rename is required when exactly one side is a fixed value, or when
                            // both are fixed values with unequal defaults. Two non-fixed variables
                            // are never renamed here, even if their defaults differ.
                            boolean isRenameRequired = checkForConstantAndDefaultValues(serverGVMap.get(varName), variableDefinition);
                            // If Default value is different or attribute is changed from variable to fixed value or vice versa, rename
                            // the global variable from
                            // the workflow file and keep the
                            // list of renamed variables to modify the workflow.
                            if (isRenameRequired) {
                                // varName is already lower-case. An earlier rename of the same
                                // variable is reused, so every importer of it shares one new name.
                                if (renameGlobalVariableList.containsKey(varName.toLowerCase())) {
                                    WorkflowVariableDefinition wfvdTemp = renameGlobalVariableList.get(workflowVariableDefinition.getName().toLowerCase());
                                    // Usage is re-owned first, so the merged entries carry the
                                    // importing user and workflow.
                                    updateUsageForImportedUser(userName, workflowVariableDefinition, importedWorkflowData.getWorkflowNameObject().getName());
                                    
                                    for (String moduleUsage : workflowVariableDefinition.getUsedInModulesNames()) {
                                        wfvdTemp.setUsedInModulesNames(moduleUsage);
                                    }
                                    for (String moduleUsage : workflowVariableDefinition.getUsedWithInModules()) {
                                        wfvdTemp.setUsedWithInModules(moduleUsage);
                                    }
                                    // This stores the merged entry under the same lower-cased old
                                    // name that was looked up.
                                    renameGlobalVariableList.put(workflowVariableDefinition.getName().toLowerCase(), wfvdTemp);
                                } else {
                                    // The definition is renamed in place. variableDefinition is
                                    // the same object, so the pair added below reads
                                    // "oldName|newName", for example "Timeout|Timeout-1".
                                    String oldName = workflowVariableDefinition.getName();
                                    // The generator adds the chosen name to ignoreGVNames. Later
                                    // renames in the same import therefore cannot pick it again.
                                    workflowVariableDefinition.setName(getImportedGlobalVariableNewUniqueName(importedWorkflowData.getVariableDefinitions().getVariableNames(),
                                            serverGVAll.getVariableNames(), ignoreGVNames, oldName));
                                    workflowVariableDefinition.setUsedInLocalWorkflow("");
                                    updateUsageForImportedUser(userName, workflowVariableDefinition, importedWorkflowData.getWorkflowNameObject().getName());

                                    // Keyed by the lower-cased old name, because the rewrite
                                    // methods look up references by the name the workflow still
                                    // uses.
                                    renameGlobalVariableList.put(oldName.toLowerCase(), workflowVariableDefinition);
                                    toBeRenamedGvList.add(oldName + '|' + variableDefinition.getName());
                                }
                            } else {
                                // No rename is needed. If an earlier workflow already queued this
                                // variable for update, its usage is merged into that entry.
                                if (updateGlobalVariableList.containsKey(variableDefinition.getName().toLowerCase())) {
                                    updateUsageForImportedUser(userName, workflowVariableDefinition, importedWorkflowData.getWorkflowNameObject().getName());
                                    updateGVUsageAndAddToList(workflowVariableDefinition, updateGlobalVariableList);
                                } else {
                                    // The import's usage is copied onto the server's own
                                    // definition, and that definition is queued. The update map
                                    // therefore holds server definitions extended with the
                                    // imported usage.
                                    updateUsageForImportedUser(userName, workflowVariableDefinition, importedWorkflowData.getWorkflowNameObject().getName());

                                    for (String moduleUsage : ((WorkflowVariableDefinition) variableDefinition).getUsedInModulesNames()) {
                                        serverGV.setUsedInModulesNames(moduleUsage);
                                    }
                                    for (String moduleUsage : ((WorkflowVariableDefinition) variableDefinition).getUsedWithInModules()) {
                                        serverGV.setUsedWithInModules(moduleUsage);
                                    }
                                    updateGlobalVariableList.put(serverGV.getName().toLowerCase(), serverGV);
                                    // Imported references spelled differently from the server,
                                    // such as "timeout" against "Timeout", are recorded under the
                                    // imported exact spelling. Later rewrites then switch them to
                                    // the server spelling.
                                    if (!variableDefinition.getName().equals(serverGV.getName())) {
                                        gvCaseDiffList.put(variableDefinition.getName(), serverGV);
                                    }
                                }
                            }
                        } else {
                            // check if that variable is already renamed
                            if (renameGlobalVariableList.containsKey(variableDefinition.getName().toLowerCase())) {
                                // This repeats the reuse of an existing rename from the
                                // matching-type branch. Usage is merged into the definition that
                                // already holds the new name.
                                workflowVariableDefinition.setUsedInLocalWorkflow("");
                                WorkflowVariableDefinition wfvdTemp = renameGlobalVariableList.get(workflowVariableDefinition.getName().toLowerCase());
                                updateUsageForImportedUser(userName, workflowVariableDefinition, importedWorkflowData.getWorkflowNameObject().getName());

                                for (String moduleUsage : workflowVariableDefinition.getUsedInModulesNames()) {
                                    wfvdTemp.setUsedInModulesNames(moduleUsage);
                                }
                                for (String moduleUsage : workflowVariableDefinition.getUsedWithInModules()) {
                                    wfvdTemp.setUsedWithInModules(moduleUsage);
                                }
                                renameGlobalVariableList.put(workflowVariableDefinition.getName().toLowerCase(), wfvdTemp);
                            } else {
                                // A new unique name is generated and recorded exactly as in the
                                // matching-type branch: a lower-cased old-name key and an
                                // "old|new" pair.
                                String oldName = workflowVariableDefinition.getName();
                                workflowVariableDefinition.setName(getImportedGlobalVariableNewUniqueName(importedWorkflowData.getVariableDefinitions().getVariableNames(),
                                        serverGVAll.getVariableNames(), ignoreGVNames, oldName));
                                workflowVariableDefinition.setUsedInLocalWorkflow("");
                                updateUsageForImportedUser(userName, workflowVariableDefinition, importedWorkflowData.getWorkflowNameObject().getName());

                                renameGlobalVariableList.put(oldName.toLowerCase(), workflowVariableDefinition);
                                toBeRenamedGvList.add(oldName + '|' + variableDefinition.getName());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-owns usage for an import. In each three-part used-in entry, the owner segment becomes
     * "User@" plus userName and the workflow segment becomes workflowName. Entries already owned
     * by that user keep their workflow segment. For example, "User@alice^Old^M1" with bob and New
     * gives "User@bob^New^M1". Entries without exactly three parts are kept.
     */
    private static void updateUsageForImportedUser(String userName, WorkflowVariableDefinition workflowVariableDefinition, String workflowName) {
        Set<String> usedInModuleNamesUpdated = new HashSet<String>();
        for (String usedInModuleName : workflowVariableDefinition.getUsedInModulesNames()) {
            String[] usedInModuleNameArray = usedInModuleName.split("\\^");
            if (usedInModuleNameArray.length == 3) {
                String currentUserName = "User" + '@' + userName;
                if (!currentUserName.equals(usedInModuleNameArray[0])) {
                    usedInModuleNamesUpdated.add(currentUserName + '^' + workflowName + '^' + usedInModuleNameArray[2]);
                } else {
                    usedInModuleNamesUpdated.add(usedInModuleName);
                }
            } else {
                usedInModuleNamesUpdated.add(usedInModuleName);
            }
        }
        // The set is rebuilt rather than edited because the rewritten strings differ from the
        // originals. Duplicates that the rewrite produces collapse into one entry.
        workflowVariableDefinition.setUsedInModuleEmpty();
        for (String usedInmod : usedInModuleNamesUpdated) {
            workflowVariableDefinition.setUsedInModulesNames(usedInmod);
        }

        // Used-within entries are re-owned in the same way, so both usage sets name the importing
        // user.
        updateUsedWithInModule(userName, workflowVariableDefinition);
    }

    /**
     * Replaces the owner part of each "owner@module" entry with userName. For example, "alice@M1"
     * becomes "bob@M1". Entries with no "@" or with more than one are kept as they are, and
     * entries that end up equal merge in the set.
     */
    private static void updateUsedWithInModule(String userName, WorkflowVariableDefinition workflowVariableDefinition) {
        Set<String> usedWithinModuleNamesUpdated = new HashSet<String>();
        for (String usedWithinModuleName : workflowVariableDefinition.getUsedWithInModules()) {
            String[] usedWithinModuleNameArray = usedWithinModuleName.split("@");
            if (usedWithinModuleNameArray.length == 2) {

                if (!userName.equals(usedWithinModuleNameArray[0])) {
                    usedWithinModuleNamesUpdated.add(userName + '@' + usedWithinModuleNameArray[1]);
                } else {
                    usedWithinModuleNamesUpdated.add(usedWithinModuleName);
                }
            } else {
                usedWithinModuleNamesUpdated.add(usedWithinModuleName);
            }
        }
        workflowVariableDefinition.setUsedWithInModuleEmpty();
        for (String usedInmod : usedWithinModuleNamesUpdated) {
            workflowVariableDefinition.setUsedWithInModules(usedInmod);
        }
    }

    /**
     * Returns whether the imported variable must be renamed. If the server side is fixed and the
     * import side is fixed, the result is true only when the defaults differ. If the server side
     * is fixed and the import side is not, the result is true. If the server side is not fixed,
     * the result equals the import's fixed flag.
     */
    private static boolean checkForConstantAndDefaultValues(WorkflowVariableDefinition workflowVariableDefinition, VariableDefinition variableDefinition) {
        boolean isServerSideConstant = workflowVariableDefinition.isFixedValue();
        boolean isImportSideConstant = variableDefinition.isFixedValue();
        if (isServerSideConstant) {
            if (isImportSideConstant) {
                return !compareIfDefaultValuesAreEqual(workflowVariableDefinition, variableDefinition);
            } else {
                return true;
            }
        } else {
            return isImportSideConstant;
        }
    }

    /**
     * Merges both usage sets of currentWFVDef into the entry already queued under its lower-cased
     * name. Callers check containsKey first, because a missing key would leave vardef null.
     */
    private static void updateGVUsageAndAddToList(WorkflowVariableDefinition currentWFVDef, HashMap<String, WorkflowVariableDefinition> updateList) {
        HashSet<String> usageOfCurrentinModules = currentWFVDef.getUsedInModulesNames();
        HashSet<String> usageWithinModules = currentWFVDef.getUsedWithInModules();
        WorkflowVariableDefinition vardef = updateList.get(currentWFVDef.getName().toLowerCase());
        for (String moduleUsage : usageOfCurrentinModules) {
            vardef.setUsedInModulesNames(moduleUsage);
        }
        for (String moduleUsage : usageWithinModules) {
            vardef.setUsedWithInModules(moduleUsage);
        }
        // The entry is put back under the queued definition's own lower-cased name, which is the
        // same key that was looked up.
        updateList.put(vardef.getName().toLowerCase(), vardef);

    }

    /**
     * Produces a name that no import variable, target variable or earlier choice has taken. It
     * adds the result to ignoreGVNames, which belongs to the caller and is shared across calls.
     */
    private static String getImportedGlobalVariableNewUniqueName(List<String> varListInImport, List<String> varListInTargetSystem,
            List<String> ignoreGVNames, String oldVarName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getImportedGlobalVariableNewUniqueName(oldVarName=" + oldVarName);
        }
        // The first candidate is oldVarName plus "-1", and newCnt is already 2 afterwards. "Var"
        // therefore tries "Var-1", then "Var-2", "Var-3" and so on.
        int newCnt = 1;
        String newName = oldVarName + "-" + newCnt++;

        // A name that already ends in "-1" is bumped instead of extended: "Var-1" first tries
        // "Var-2". If that is taken, the loop falls back to "Var-1-2", "Var-1-3" and so on.
        if (oldVarName.endsWith("-1")) {
            newName = oldVarName.substring(0, oldVarName.length() - 1) + newCnt;
        }

        while (true) {
            String tempNewName = newName.toLowerCase();
            // The import list and ignore list are checked with the lower-cased candidate. The
            // target list is checked with both the lower-cased and the exact spelling.
            // List.contains is case-sensitive, so each list must hold names in a matching case.
            if (varListInImport.contains(tempNewName) || varListInTargetSystem.contains(tempNewName) || varListInTargetSystem.contains(newName) || ignoreGVNames.contains(tempNewName)) {
                newName = oldVarName + "-" + newCnt++;
            } else {
                // The chosen name is reserved in lower case before it is returned. This loop is
                // the only exit, and it ends with the first free candidate.
                ignoreGVNames.add(tempNewName);
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Return new unique global variable name = " + newName);
                }
                return newName;
            }
        }
    }

    /**
     * Compares if default values for a global variable imported into workflow and existing global variable in the server is same.
     *
     * @param workflowVariableDefinition variable definition on server
     * @param variableDefinition variable definition in the workflow
     *
     * @return {@code true} variable are equal, {@code false} variables are unequal or the type is not supported
     */
    private static boolean compareIfDefaultValuesAreEqual(WorkflowVariableDefinition workflowVariableDefinition, VariableDefinition variableDefinition) {
        // Takes the text after the first closing brace of the type's printed form. A type printing
        // as "{ns}int" gives "int". A form without "}" would throw ArrayIndexOutOfBoundsException.
        String workflowVarType = workflowVariableDefinition.getVariableType().toString().split("}")[1];
        switch (workflowVarType) {
        case "boolean":
        case "encryptedPasswordString":
        case "password":
        case "maskedString":
        case "anyElement":
        case "date":
        case "dateTime":
        case "base64Binary":
        case "string":
            // for strings it is simple
            String wfvalString = workflowVariableDefinition.getDefaultValue().getStringValue();
            String varvalString = ((WorkflowVariableDefinition) variableDefinition).getDefaultValue().getStringValue();
            return wfvalString.equals(varvalString);
        case "int":
            // convert the string to int
            int wfvalInt = workflowVariableDefinition.getDefaultValue().integerValue();
            int varvalInt = ((WorkflowVariableDefinition) variableDefinition).getDefaultValue().integerValue();
            return wfvalInt == varvalInt;
        case "long":
            // convert the string to long
            long wfvalLong = workflowVariableDefinition.getDefaultValue().longValue();
            long varvalLong = ((WorkflowVariableDefinition) variableDefinition).getDefaultValue().longValue();
            return wfvalLong == varvalLong;
        // Any other type reports unequal. Two fixed values of such a type therefore always lead to
        // a rename.
        default:
            // other types are treated as unequal
            return false;

        }
    }

    /**
     * update variable names for changed global variables to point to the updated global variable.
     *
     * @param workflowFramesGV
     * @param renameGlobalVariableList
     * @param gvCaseDiffList
     */
    public static void updateVarNamesInFrames(Vector<Element> workflowFramesGV,
            HashMap<String, WorkflowVariableDefinition> renameGlobalVariableList, HashMap<String, WorkflowVariableDefinition> gvCaseDiffList) {
        // With both maps empty there is nothing to rewrite, so the DOM is not walked at all.
        if (!renameGlobalVariableList.isEmpty() || !gvCaseDiffList.isEmpty()) {
            for (Element frameElement : workflowFramesGV) {
                String pluginName = frameElement.getAttribute("moduleType");
                // Only these control-flow module types get their Property texts rewritten here.
                // PartnerManagement frames are handled by the separate check after this block.
                // Frames of any other type are left unchanged.
                if ("If".equals(pluginName) || "WhileLoop".equals(pluginName) || "SwitchLoop".equals(pluginName) || "RepeatUntilLoop".equals(pluginName)
                        || "ForEachLoop".equals(pluginName) || "Pick".equals(pluginName)) {
                    NodeList nodeList = frameElement.getChildNodes();
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node mNode = nodeList.item(i);
                        if (null != mNode && mNode.getNodeName().equalsIgnoreCase("Properties")) {
                            Element propertiesElement = (Element) mNode;
                            // The whole Properties element is parsed once per frame. Single
                            // properties are then taken from it by name.
                            IBISPropertyHandler wfModulePH = WorkflowDataReader.parseProperties(propertiesElement);
                            NodeList pList = mNode.getChildNodes();
                            for (int pCnt = 0; pCnt < pList.getLength(); pCnt++) {
                                Node pNode = pList.item(pCnt);
                                if (pNode.getNodeName().equalsIgnoreCase(PROPERTY)) {
                                    String propName = null;
                                    NamedNodeMap attributes = pNode.getAttributes();
                                    Node nameNode = attributes.getNamedItem("name");
                                    if (nameNode != null) {
                                        propName = nameNode.getNodeValue();
                                    }
                                    // Only a Property with a name attribute and non-empty text can
                                    // carry variable names.
                                    if (pNode.getFirstChild() != null) {
                                        String propValue = pNode.getFirstChild().getNodeValue();
                                        if (StringUtil.isSet(propName) && StringUtil.isSet(propValue)) {
                                            // Construct the  IBISPropertyHandler in order to fetch the Object Properties by it's name.
                                            IBISPropertyHandler wfModulePHTemp = new IBISPropertyHandler();
                                            wfModulePHTemp.setProperty(wfModulePH.get(propName));
                                            Set<String> usedVarNames = GlobalVariableUsageUtil.getUsedVarNamesInWFModuleProperties(wfModulePHTemp, pluginName);
                                            boolean isRenameOrUpdate = false;
                                            for (String usedVar : usedVarNames) {
                                                // Rename entries are found by the lower-cased
                                                // variable name.
                                                if (!renameGlobalVariableList.isEmpty() && renameGlobalVariableList.containsKey(usedVar.toLowerCase())) {
                                                    WorkflowVariableDefinition newVarDefRename = renameGlobalVariableList.get(usedVar.toLowerCase());
                                                    if (null != newVarDefRename) {
                                                        GlobalVariableUsageUtil.renameVariableInWFModuleProperties(wfModulePHTemp, pluginName, usedVar, newVarDefRename.getName());
                                                        isRenameOrUpdate = true;
                                                    }
                                                }
                                                // Case-difference entries are keyed by the exact
                                                // imported spelling. This lookup uses the original
                                                // usedVar, so it applies even after a rename in the
                                                // step above.
                                                if (!gvCaseDiffList.isEmpty() && gvCaseDiffList.containsKey(usedVar)) {
                                                    WorkflowVariableDefinition newVarDefUpdate = gvCaseDiffList.get(usedVar);
                                                    if (null != newVarDefUpdate && !usedVar.equals(newVarDefUpdate.getName())) {
                                                        GlobalVariableUsageUtil.renameVariableInWFModuleProperties(wfModulePHTemp, pluginName, usedVar, newVarDefUpdate.getName());
                                                        isRenameOrUpdate = true;
                                                    }
                                                }
                                            }
                                            // The DOM text is replaced only when something
                                            // changed. Properties without renamed variables keep
                                            // their exact original text.
                                            if (isRenameOrUpdate) {
                                                pNode.getFirstChild().setNodeValue(wfModulePHTemp.get(propName).getStringValue());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // PartnerManagement is not in the control-flow list, so its frames take only this
                // path.
                if ("PartnerManagement".equals(pluginName)) {
                    updatePartnerManagementConfiguration(renameGlobalVariableList, gvCaseDiffList, frameElement);
                }
            }
        }
    }

    /**
     * Once the module properties are constructed it needs to be updated with the new variable names.
     *
     * @param importWorkflowData
     * @param wfModuleData
     * @param renameGlobalVariableList
     * @param gvCaseDiffList
     */
    public static void updateVarNamesInVariableMapping(WorkflowData importWorkflowData, WorkflowModuleData wfModuleData,
            HashMap<String, WorkflowVariableDefinition> renameGlobalVariableList, HashMap<String, WorkflowVariableDefinition> gvCaseDiffList) {
        // Each assignment's from side and to side are handled on their own. A variable-to-variable
        // assignment is rewritten on both sides.
        List<I_SingleAssignment> assignmentList = wfModuleData.getDataAssignments().getAssignmentList();
        if (!assignmentList.isEmpty()) {
            for (I_SingleAssignment assignment : assignmentList) {
                if (assignment.getFromType() == I_SingleAssignment.From.Type.VARIABLE) {
                    updateVarNamesInFromVariableMapping(importWorkflowData, renameGlobalVariableList, gvCaseDiffList, assignment);

                }
                if (assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE) {
                    updateVarNamesInToVariableMapping(importWorkflowData, renameGlobalVariableList, gvCaseDiffList, assignment);
                }
            }
        }
    }

    /**
     * Updates the to variable mapping if the variable names are changed.
     *
     * @param importWorkflowData
     * @param renameGlobalVariableList
     * @param gvCaseDiffList
     * @param assignment
     */
    private static void updateVarNamesInToVariableMapping(WorkflowData importWorkflowData,
            HashMap<String, WorkflowVariableDefinition> renameGlobalVariableList, HashMap<String, WorkflowVariableDefinition> gvCaseDiffList,
            I_SingleAssignment assignment) {
        // The rename lookup uses the lower-cased reference name and replaces it with the new
        // definition's name.
        ToVariable toVar = (ToVariable) assignment.getTo();
        if (renameGlobalVariableList.containsKey(toVar.getName().toLowerCase())) {
            String updatedName = renameGlobalVariableList.get(toVar.getName().toLowerCase()).getName();
            toVar.setName(updatedName);
        }
        // The case-difference lookup uses the name after any rename and matches it exactly. For
        // example, a reference "timeout" with the entry "timeout" pointing to "Timeout" has the
        // server definition put into the import's definitions. The reference then becomes
        // "Timeout", so the workflow declares the spelling it uses.
        if (gvCaseDiffList.containsKey(toVar.getName())) {
            String updatedName = gvCaseDiffList.get(toVar.getName()).getName();
            if (!toVar.getName().equals(updatedName)) {
                importWorkflowData.getVariableDefinitions().put(gvCaseDiffList.get(toVar.getName()));
                toVar.setName(updatedName);
            }
        }

    }

    /**
     * Updates the from variable mapping if the variable names are changed.
     *
     * @param importWorkflowData
     * @param renameGlobalVariableList
     * @param gvCaseDiffList
     * @param assignment
     */
    private static void updateVarNamesInFromVariableMapping(WorkflowData importWorkflowData,
            HashMap<String, WorkflowVariableDefinition> renameGlobalVariableList, HashMap<String, WorkflowVariableDefinition> gvCaseDiffList,
            I_SingleAssignment assignment) {
        // Mirrors the to-side update: a case-insensitive rename first, then an exact
        // case-difference match. The server definition is added before the reference is renamed.
        FromVariable fromVar = (FromVariable) assignment.getFrom();
        if (renameGlobalVariableList.containsKey(fromVar.getName().toLowerCase())) {
            String updatedName = renameGlobalVariableList.get(fromVar.getName().toLowerCase()).getName();
            fromVar.setName(updatedName);
        }
        if (gvCaseDiffList.containsKey(fromVar.getName())) {
            String updatedName = gvCaseDiffList.get(fromVar.getName()).getName();
            if (!fromVar.getName().equals(updatedName)) {
                importWorkflowData.getVariableDefinitions().put(gvCaseDiffList.get(fromVar.getName()));
                fromVar.setName(updatedName);
            }
        }
    }

    /**
     * Updates the variable usage in case if it is a partner management activity, ID stores gv.
     *
     * @param renameGlobalVariableList
     * @param gvCaseDiffList
     * @param frameElement
     */
    private static void updatePartnerManagementConfiguration(HashMap<String, WorkflowVariableDefinition> renameGlobalVariableList,
            HashMap<String, WorkflowVariableDefinition> gvCaseDiffList, Element frameElement) {
        // Walks Properties, then the Property named PartnerManagementConfiguration, then its
        // nested Property named ID. Only that ID text is examined.
        NodeList nodeList = frameElement.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node mNode = nodeList.item(i);
            if (null != mNode && mNode.getNodeName().equalsIgnoreCase("Properties")) {
                NodeList pList = mNode.getChildNodes();
                for (int pCnt = 0; pCnt < pList.getLength(); pCnt++) {
                    Node pNode = pList.item(pCnt);
                    if (pNode.getNodeName().equalsIgnoreCase(PROPERTY)) {
                        String propName = null;
                        NamedNodeMap attributes = pNode.getAttributes();
                        Node nameNode = attributes.getNamedItem("name");
                        if (nameNode != null) {
                            propName = nameNode.getNodeValue();
                        }
                        if ("PartnerManagementConfiguration".equals(propName)) {
                            NodeList partnerMgtPropertyList = pNode.getChildNodes();
                            for (int pMgtCnt = 0; pMgtCnt < partnerMgtPropertyList.getLength(); pMgtCnt++) {
                                Node pMgtNode = partnerMgtPropertyList.item(pMgtCnt);
                                if (pMgtNode.getNodeName().equalsIgnoreCase(PROPERTY)) {
                                    NamedNodeMap pgmtAttributes = pMgtNode.getAttributes();
                                    Node pgmtNameNode = pgmtAttributes.getNamedItem("name");
                                    String pgmtPropName = null;
                                    if (pgmtNameNode != null) {
                                        pgmtPropName = pgmtNameNode.getNodeValue();
                                    }
                                    if ("ID".equals(pgmtPropName)) {
                                        if (null != pMgtNode.getFirstChild()) {
                                            String pgmtPropertyVal = pMgtNode.getFirstChild().getNodeValue();
                                            // The value is divided at the "@@@" separator. A first
                                            // part of "V" means the second part is a variable
                                            // name.
                                            List<String> valueParts = StringUtil.explode("@@@", pgmtPropertyVal);
                                            if (valueParts.size() >= 2 && valueParts.get(0).equals("V")) {
                                                String usedVar = valueParts.get(1);
                                                if (renameGlobalVariableList.containsKey(usedVar.toLowerCase())) {
                                                    WorkflowVariableDefinition newVarDefRename = renameGlobalVariableList.get(usedVar.toLowerCase());
                                                    if (null != newVarDefRename) {
                                                        // The rewritten value keeps only the marker and the
                                                        // new name. For example, "V@@@old@@@x" becomes
                                                        // "V@@@Timeout-1".
                                                        String renamedPmgtProperty = valueParts.get(0) + "@@@" + newVarDefRename.getName();
                                                        pMgtNode.getFirstChild().setNodeValue(renamedPmgtProperty);
                                                    }
                                                }
                                                // This also keys on the original usedVar. When both
                                                // maps match, this write replaces the rename written
                                                // just before.
                                                if (!gvCaseDiffList.isEmpty() && gvCaseDiffList.containsKey(usedVar)) {
                                                    WorkflowVariableDefinition newVarDefUpdate = gvCaseDiffList.get(usedVar);
                                                    if (null != newVarDefUpdate && !usedVar.equals(newVarDefUpdate.getName())) {
                                                        String updatedPmgtProperty = valueParts.get(0) + "@@@" + newVarDefUpdate.getName();
                                                        pMgtNode.getFirstChild().setNodeValue(updatedPmgtProperty);
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Based on the plugin type, renames the variables based on the rename/gv case diff.
     *
     * @param moduleProperties
     * @param pluginName
     * @param renameGlobalVariableList
     * @param gvCaseDiffList
     */
    public static void updateVarNamesInModuleProperties(IBISPropertyHandler moduleProperties, String pluginName,
            HashMap<String, WorkflowVariableDefinition> renameGlobalVariableList, HashMap<String, WorkflowVariableDefinition> gvCaseDiffList) {
        // A null or empty handler is left untouched. For XML Diff, Execution Connector and XSLT
        // Converter, the names are collected by DefaultWorkflowModule with argument 3. All other
        // plugins use GlobalVariableUsageUtil.
        if (null != moduleProperties && !moduleProperties.isEmpty()) {
            Set<String> usedVarNames;
            if ("XML Diff".equals(pluginName) || "Execution Connector".equals(pluginName) || "XSLT Converter".equals(pluginName)) {
                usedVarNames = DefaultWorkflowModule.getUsedVarNamesInModuleProperties(moduleProperties, pluginName, 3);
            } else {
                usedVarNames = GlobalVariableUsageUtil.getUsedVarNamesInWFModuleProperties(moduleProperties, pluginName);
            }
            // The collected names drive in-place renames in the handler. No DOM text is written
            // here.
            updateVarNamesInModuleProperties(moduleProperties, pluginName, renameGlobalVariableList, gvCaseDiffList, usedVarNames);
        }
    }

    /**
     * Updates the variable names after a rename/gv case diff for the module properties.
     *
     * @param moduleProperties
     * @param pluginName
     * @param renameGlobalVariableList
     * @param gvCaseDiffList
     * @param usedVarNames
     */
    private static void updateVarNamesInModuleProperties(IBISPropertyHandler moduleProperties, String pluginName,
            HashMap<String, WorkflowVariableDefinition> renameGlobalVariableList, HashMap<String, WorkflowVariableDefinition> gvCaseDiffList,
            Set<String> usedVarNames) {
        // For each used name, the lower-cased rename lookup runs first. The exact-spelling
        // case-difference lookup follows, and both are checked against the original name.
        for (String usedVar : usedVarNames) {
            if (renameGlobalVariableList.containsKey(usedVar.toLowerCase())) {
                WorkflowVariableDefinition newVarDefRename = renameGlobalVariableList.get(usedVar.toLowerCase());
                if (null != newVarDefRename) {
                    GlobalVariableUsageUtil.renameVariableInWFModuleProperties(moduleProperties, pluginName, usedVar, newVarDefRename.getName());
                }
            }
            if (gvCaseDiffList.containsKey(usedVar)) {
                WorkflowVariableDefinition newVarDefUpdate = gvCaseDiffList.get(usedVar);
                // The rename is skipped when the spelling already matches, so it only writes when
                // the name actually changes.
                if (null != newVarDefUpdate && !usedVar.equals(newVarDefUpdate.getName())) {
                    GlobalVariableUsageUtil.renameVariableInWFModuleProperties(moduleProperties, pluginName, usedVar, newVarDefUpdate.getName());
                }
            }
        }
    }

    /**
     *  In case workflow is renamed while importing internally, this method gets called.
     *  Method updates GV usage with the new name.
     *
     * @param listOfRenamedWorkflows  list of renamed workflows
     * @param updateGlobalVariableList list of variables to update
     * @param createGlobalVariableList list of variables to create
     * @param renameGlobalVariableList list of variables to rename
     */
    public static void updateGVUsageForRenamedWorkflows(Hashtable<String, String> listOfRenamedWorkflows,
            HashMap<String, WorkflowVariableDefinition> updateGlobalVariableList, HashMap<String, WorkflowVariableDefinition> createGlobalVariableList,
            HashMap<String, WorkflowVariableDefinition> renameGlobalVariableList, String userName) {
        // Each old-to-new workflow pair is applied to all three maps. Their definitions are edited
        // in place, so the changes are seen by whatever later creates, renames or updates them.
        Set<String> renameWorkflowKeys = listOfRenamedWorkflows.keySet();
        for (String key : renameWorkflowKeys) {
            String newWorkflowName = listOfRenamedWorkflows.get(key);
            updateNewWorkflowNameInGVUsage(updateGlobalVariableList, key, newWorkflowName, userName);
            updateNewWorkflowNameInGVUsage(createGlobalVariableList, key, newWorkflowName, userName);
            updateNewWorkflowNameInGVUsage(renameGlobalVariableList, key, newWorkflowName, userName);
        }

    }

    /**
     *    Updates usedInModulesNames string with new workflow name
     *
     * @param globalVariableList global variable list
     * @param oldWorkflowName old workflow name
     * @param newWorkflowName new workflow name
     */
    private static void updateNewWorkflowNameInGVUsage(HashMap<String, WorkflowVariableDefinition> globalVariableList, String oldWorkflowName,
            String newWorkflowName, String userName) {
        // For each definition, the used-in set is rebuilt through updateUsage, then cleared and
        // refilled. Entries for other users or workflows pass through unchanged.
        for (Map.Entry<String, WorkflowVariableDefinition> entry : globalVariableList.entrySet()) {
            WorkflowVariableDefinition globalVarDef = entry.getValue();
            Set<String> usedInModuleNamesUpdated = new HashSet<>();
            for (String usedInModuleName : globalVarDef.getUsedInModulesNames()) {
                updateUsage(oldWorkflowName, newWorkflowName, userName, usedInModuleNamesUpdated, usedInModuleName);

            }
            globalVarDef.setUsedInModuleEmpty();
            for (String usedInmod : usedInModuleNamesUpdated) {
                globalVarDef.setUsedInModulesNames(usedInmod);
            }
        }
    }

    /**
     * Rewrites an entry only when it has three "^" parts, its workflow part equals oldWorkflowName
     * ignoring case, and its owner part splits at "@" into two parts with userName second. For
     * example, "User@bob^orders^M1" with old "Orders", new "Orders_1" and user bob gives
     * "User@bob^Orders_1^M1".
     */
    private static void updateUsage(String oldWorkflowName, String newWorkflowName, String userName, Set<String> usedInModuleNamesUpdated, String usedInModuleName) {
        String[] usedInModuleNameArray = usedInModuleName.split("\\^");
        if (usedInModuleNameArray.length == 3 && oldWorkflowName.equalsIgnoreCase(usedInModuleNameArray[1])) {
            String[] user = usedInModuleNameArray[0].split("@");
            if (user.length == 2 && userName.equals(user[1])) {
                usedInModuleNamesUpdated.add(user[0] + '@' + userName + '^' + newWorkflowName + '^' + usedInModuleNameArray[2]);
            } else {
                usedInModuleNamesUpdated.add(usedInModuleName);
            }
        } else {
            usedInModuleNamesUpdated.add(usedInModuleName);
        }
    }

    /**
     * In case modules are renamed while importing internally, this method gets called.
     *
     * Method updates GV usage with the new name.
     *
     * @param listOfRenamedModules  list of renamed modules
     * @param updateGlobalVariableList list of variables to update
     * @param createGlobalVariableList list of variables to create
     * @param renameGlobalVariableList list of variables to rename
     */
    public static void updateGVUsageForRenamedModules(Hashtable<String, String> listOfRenamedModules,
            HashMap<String, WorkflowVariableDefinition> updateGlobalVariableList, HashMap<String, WorkflowVariableDefinition> createGlobalVariableList,
            HashMap<String, WorkflowVariableDefinition> renameGlobalVariableList, String userName) {
        // Each old-to-new module pair is applied to the used-within entries of all three maps.
        Set<String> renameWorkflowKeys = listOfRenamedModules.keySet();
        for (String key : renameWorkflowKeys) {
            String newModuleName = listOfRenamedModules.get(key);
            updateNewModuleNameInGVUsage(updateGlobalVariableList, key, newModuleName, userName);
            updateNewModuleNameInGVUsage(createGlobalVariableList, key, newModuleName, userName);
            updateNewModuleNameInGVUsage(renameGlobalVariableList, key, newModuleName, userName);
        }

    }

    /**
     * Updates usedWithInModules string with new module name
     *
     * @param globalVariableList global variable list
     * @param oldModuleName old module name
     * @param newModuleName new module name
     */
    private static void updateNewModuleNameInGVUsage(HashMap<String, WorkflowVariableDefinition> globalVariableList, String oldModuleName,
            String newModuleName, String userName) {
        // Collects the rebuilt used-within entries. Only "owner@module" entries whose owner equals
        // userName and whose module exactly equals oldModuleName change. For example, "bob@M1"
        // becomes "bob@M1_1".
        for (Map.Entry<String, WorkflowVariableDefinition> entry : globalVariableList.entrySet()) {
            WorkflowVariableDefinition globalVarDef = entry.getValue();
            Set<String> usedInModuleNamesUpdated = new HashSet<String>();
            for (String usedWithinModuleName : globalVarDef.getUsedWithInModules()) {
                String[] usedWithinModuleNameArray = usedWithinModuleName.split("@");
                if (usedWithinModuleNameArray.length == 2) {
                    if (oldModuleName.equals(usedWithinModuleNameArray[1]) && userName.equals(usedWithinModuleNameArray[0])) {
                        usedInModuleNamesUpdated.add(usedWithinModuleNameArray[0] + '@' + newModuleName);
                    } else {
                        usedInModuleNamesUpdated.add(usedWithinModuleName);
                    }

                } else {
                    usedInModuleNamesUpdated.add(usedWithinModuleName);
                }
            }
            globalVarDef.setUsedWithInModuleEmpty();
            for (String usedInmod : usedInModuleNamesUpdated) {
                globalVarDef.setUsedWithInModules(usedInmod);
            }
        }
    }

    /**
     * To update the workflow name in the "used in module" usage of the global variables.
     *
     * @param newWfName
     * @param oldWfName
     * @param user
     */
    public static void updateWorkflowNameInGlobalVariable(String newWfName, String oldWfName, String user) {
        // This reads fresh definitions from the server container, not from the import maps, and
        // does nothing on a read failure.
        WorkflowVariableDefinitions workflowVariableDefinitions = getGlobalVariableDefinitionsList();
        if (workflowVariableDefinitions == null) {
            return;
        }
        for (VariableDefinition variableDefinition : workflowVariableDefinitions.getVariableDefinitionsList()) {
            WorkflowVariableDefinition workflowVariableDefinition = (WorkflowVariableDefinition) variableDefinition;
            Set<String> usedInModule = new HashSet<String>();
            // Fills usedInModule with every entry, renamed where needed. It reports whether any
            // entry referred to oldWfName.
            boolean updateVariable = isUpdateVariable(newWfName, oldWfName, workflowVariableDefinition, usedInModule);
            if (updateVariable) {
                // Only variables with a renamed entry are cleared, refilled and sent to the
                // server.
                workflowVariableDefinition.setUsedInModuleEmpty();

                for (String usedInmod : usedInModule) {
                    workflowVariableDefinition.setUsedInModulesNames(usedInmod);
                }

                if (!user.isEmpty()) {
                    updateGlobalVariable(workflowVariableDefinition, user);
                } else {
                    updateGlobalVariable(workflowVariableDefinition, "");
                }
            }
        }
    }

    /**
     * Returns true if any entry's second "^" segment exactly equals oldWfName. All entries are
     * added to usedInModule, so the caller can replace the whole set.
     */
    private static boolean isUpdateVariable(String newWfName, String oldWfName, WorkflowVariableDefinition workflowVariableDefinition, Set<String> usedInModule) {
        boolean updateVariable = false;
        for (String mId : workflowVariableDefinition.getUsedInModulesNames()) {
            String[] mmid = mId.split("\\^");
            if (mmid.length > 1 && oldWfName.equals(mmid[1])) {
                // The workflow name is spliced in right after the first "^". For example,
                // "User@bob^Orders^M1" with Orders renamed to Sales gives wfStart 9 and the result
                // "User@bob^Sales^M1".
                int wfStart = mId.indexOf('^') + 1;
                mId = mId.substring(0, wfStart) + newWfName + mId.substring(wfStart + oldWfName.length());
                mmid[1] = mmid[1].replace(mmid[1], newWfName);
                usedInModule.add(mId);
                updateVariable = true;
            } else {
                usedInModule.add(mId);
            }
        }
        return updateVariable;
    }
}
