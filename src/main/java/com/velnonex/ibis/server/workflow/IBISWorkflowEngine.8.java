package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowSystemPropertyMapping;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;
import com.velnonex.ibis.utils.xml.ComplexLookupDeploymentUtil;
import com.velnonex.ibis.utils.xml.LookupDeploymentUtil;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Renames references to modules and workflows in workflow properties, system property mappings,
 * data assignments, loop frames, task modules and Workflow Connector modules. The rename methods
 * return or record whether anything changed. The tracer is static and so is not part of the
 * serialized state.
 */
public class IBISWorkflowEngine implements Serializable {

    /** Tracer instance */
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngine.class);

    /**
     * renames a module name if a module name is used inside the names of the Splitter or Mux or
     * inside some system properties
     *
     * @param propertyHandler
     * @param listOfRenamedModules
     * @param moduleData
     * @param checkInChangedComment
     * @param alreadyProcessedCheckInChangedComments
     * @return true -> something was changed, false -> there was not found one module name to be
     *         renamed
     */
    public boolean renameModuleNameForMuxDemuxSplitterInWF(IBISPropertyHandler propertyHandler,
            Hashtable<String, String> listOfRenamedModules, WorkflowModuleData moduleData, StringBuffer checkInChangedComment,
            Hashtable<String, String> alreadyProcessedCheckInChangedComments) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF(...)");
        }

        boolean changedSomething = false;
        for (String propertyName : propertyHandler.getPropertyNames()) {
            // Only names containing "(" count as module references. The text before the first "("
            // is the module name, and everything from "(" on is kept unchanged.
            int indexIdString = propertyName.indexOf("(");

            // change the key properties
            if (indexIdString != -1) {
                String moduleName = propertyName.substring(0, indexIdString);

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: key=" + propertyName + ", moduleName=" + moduleName);
                }

                // The lookup uses the lowercased prefix, so listOfRenamedModules must be keyed by
                // lowercase old names; its values are used as given. Example: with "splitter1" ->
                // "Split", the key "Splitter1(42)" becomes "Split(42)".
                String tmpNewWFModuleName = listOfRenamedModules.get(moduleName.toLowerCase());
                if (tmpNewWFModuleName != null) {
                    String newKey = tmpNewWFModuleName + propertyName.substring(indexIdString);
                    String value = propertyHandler.getProperty(propertyName);

                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: newKey=" + newKey + ", value=" + value);
                    }

                    propertyHandler.removeProperty(propertyName);
                    propertyHandler.setProperty(newKey, value);
                    if (!changedSomething) {
                        changedSomething = true;
                    }

                    updateCheckinChangedComment(tmpNewWFModuleName, moduleName, checkInChangedComment, alreadyProcessedCheckInChangedComments);
                }
            }

            // change the value properties
            String value = propertyHandler.getProperty(propertyName);
            // Values follow the same "name(...)" rule as keys. The property keeps its name and
            // only the module prefix of its value is replaced.
            if (value != null) {
                indexIdString = value.indexOf("(");

                // change the value properties
                if (indexIdString != -1) {
                    String moduleName = value.substring(0, indexIdString);

                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: value=" + value + ", moduleName=" + moduleName);
                    }

                    String tmpNewWFModuleName = listOfRenamedModules.get(moduleName.toLowerCase());
                    if (tmpNewWFModuleName != null) {
                        String newValue = tmpNewWFModuleName + value.substring(indexIdString);

                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: key=" + propertyName + ", newValue=" + newValue);
                        }

                        propertyHandler.removeProperty(propertyName);
                        propertyHandler.setProperty(propertyName, newValue);
                        if (!changedSomething) {
                            changedSomething = true;
                        }

                        updateCheckinChangedComment(tmpNewWFModuleName, moduleName, checkInChangedComment,
                                alreadyProcessedCheckInChangedComments);
                    }
                }
            }
        }

        // change the system properties
        Map<String, I_WorkflowSystemPropertyMapping> workflowSystemPropertiesMap = moduleData.getSystemPropertiesMapping();
        if (workflowSystemPropertiesMap != null) {

            // The loop removes keys from the mapping and stores renamed ones through moduleData,
            // so it walks a snapshot copy. Changing the map while iterating its own key set can
            // invalidate the iterator.
            Map<String, I_WorkflowSystemPropertyMapping> workingMap = new HashMap<String, I_WorkflowSystemPropertyMapping>();
            workingMap.putAll(workflowSystemPropertiesMap);
            Iterator<String> it = workingMap.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: process WSP name=" + key);
                }

                int indexIdString = key.indexOf("(");
                if (indexIdString != -1) {
                    String moduleName = key.substring(0, indexIdString);

                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: key=" + key + ", moduleName=" + moduleName);
                    }

                    String tmpNewWFModuleName = listOfRenamedModules.get(moduleName.toLowerCase());
                    if (tmpNewWFModuleName != null) {
                        String newKey = tmpNewWFModuleName + key.substring(indexIdString);

                        // The mapping is read from the live map before its key is removed, so the
                        // same object is stored again under the new key.
                        I_WorkflowSystemPropertyMapping mapping = workflowSystemPropertiesMap.get(key);

                        workflowSystemPropertiesMap.remove(key);

                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: key=" + key + ", newKey=" + newKey);
                        }

                        moduleData.putSystemPropertyMapping(newKey, mapping);

                        if (!changedSomething) {
                            changedSomething = true;
                        }
                        updateCheckinChangedComment(tmpNewWFModuleName, moduleName, checkInChangedComment,
                                alreadyProcessedCheckInChangedComments);
                    }
                }
            }
        }

        // change data assignments
        if (moduleData.hasDataAssignments()) {
            I_Assignments assignments = moduleData.getDataAssignments();
            for (I_SingleAssignment assignment : assignments.getAssignmentList()) {
                // Each assignment is renamed on one side only: the source if it is a module
                // property, otherwise the target if that is one.
                if (assignment.getFromType() == I_SingleAssignment.From.Type.MODULE_PROPERTY) {
                    FromModuleProperty from = (FromModuleProperty) assignment.getFrom();
                    String key = from.getName();

                    int indexIdString = key.indexOf("(");
                    if (indexIdString != -1) {
                        String moduleName = key.substring(0, indexIdString);
                        Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: key=" + key + ", moduleName=" + moduleName);
                        String tmpNewWFModuleName = listOfRenamedModules.get(moduleName.toLowerCase());
                        if (tmpNewWFModuleName != null) {
                            String newKey = tmpNewWFModuleName + key.substring(indexIdString);
                            Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: key=" + key + ", newKey=" + newKey);
                            from.setName(newKey);
                            changedSomething = true;
                            updateCheckinChangedComment(tmpNewWFModuleName, moduleName, checkInChangedComment,
                                    alreadyProcessedCheckInChangedComments);
                        }
                    }
                } else if (assignment.getToType() == I_SingleAssignment.To.Type.MODULE_PROPERTY) {
                    ToModuleProperty to = (ToModuleProperty) assignment.getTo();
                    String key = to.getName();

                    int indexIdString = key.indexOf("(");
                    if (indexIdString != -1) {
                        String moduleName = key.substring(0, indexIdString);
                        Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: key=" + key + ", moduleName=" + moduleName);
                        String tmpNewWFModuleName = listOfRenamedModules.get(moduleName.toLowerCase());
                        if (tmpNewWFModuleName != null) {
                            String newKey = tmpNewWFModuleName + key.substring(indexIdString);
                            Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: key=" + key + ", newKey=" + newKey);
                            to.setName(newKey);
                            changedSomething = true;
                            updateCheckinChangedComment(tmpNewWFModuleName, moduleName, checkInChangedComment,
                                    alreadyProcessedCheckInChangedComments);
                        }
                    }
                }
            }
        }

        return changedSomething;
    }

    /**
     * replaces the old module name to new module name inside a loop scope
     *
     * @param oldModuleName
     * @param newModuleName
     * @param frames
     *            a vector which contain all loop frames as xml Element objects
     * @param checkInChangedComment
     * @param alreadyProcessedCheckInChangedComments
     * @return true -> something was changed, false -> there was not found anything to be changed
     */
    public boolean renameModuleNameInLoopScope(String oldModuleName, String newModuleName, Vector<Element> frames,
            StringBuffer checkInChangedComment, Hashtable<String, String> alreadyProcessedCheckInChangedComments) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("renameModuleNameInLoopScope: oldName=" + oldModuleName + ", newName=" + newModuleName + ", frames.size()="
                    + (frames != null ? frames.size() : null));
        }

        boolean changedLoopScope = false;
        // If there is no new name or no frames, nothing is renamed and false is returned.
        if (newModuleName == null) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("newModuleName == null, nothing to do");
            }
            return changedLoopScope;
        }

        if (frames == null) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("frames == null, nothing to do");
            }
            return changedLoopScope;
        }

        // Properties are searched only in the direct "Properties" children of each frame and their
        // direct "Property" children. Tag names match case-insensitively, and the property name
        // comes from the "name" attribute.
        for (int cnt = 0; cnt < frames.size(); cnt++) {
            Element node = frames.elementAt(cnt);

            NodeList sList = node.getChildNodes();
            for (int sCnt = 0; sCnt < sList.getLength(); sCnt++) {
                Node sNode = sList.item(sCnt);
                if (sNode.getNodeName().equalsIgnoreCase("Properties")) {
                    NodeList pList = sNode.getChildNodes();
                    for (int pCnt = 0; pCnt < pList.getLength(); pCnt++) {
                        Node pNode = pList.item(pCnt);
                        if (pNode.getNodeName().equalsIgnoreCase("Property")) {
                            // get the attributes
                            String propName = null;
                            String propValue = null;

                            NamedNodeMap attributes = pNode.getAttributes();
                            Node nameNode = attributes.getNamedItem("name");
                            if (nameNode != null) {
                                propName = nameNode.getNodeValue();
                            }

                            // The value is taken from the first child node only, which is normally
                            // the property's text.
                            if (pNode.getFirstChild() != null) {
                                propValue = pNode.getFirstChild().getNodeValue();
                            }

                            if (Tracer.isDebugEnabled()) {
                                Tracer.debug(pCnt + ".) propName=" + propName + ", propValue=" + propValue);
                            }

                            // Matching is case-sensitive and needs "(" right after the name, so
                            // old "Loop" does not touch "Loop2(3)". The id suffix is kept, so
                            // "Loop(3)" becomes "Iter(3)".
                            if (propName != null && propName.startsWith(oldModuleName + "(")) {
                                if (Tracer.isDebugEnabled()) {
                                    Tracer.debug("renameModuleNameInLoopScope:propName: oldModuleName must changed");
                                }
                                nameNode.setNodeValue(newModuleName + propName.substring(oldModuleName.length(), propName.length()));
                                if (!changedLoopScope) {
                                    changedLoopScope = true;
                                }
                                updateCheckinChangedComment(newModuleName, oldModuleName, checkInChangedComment,
                                        alreadyProcessedCheckInChangedComments);
                            }
                            if (propName != null && propName.startsWith("error@@@" + oldModuleName + "(")) {
                                if (Tracer.isDebugEnabled()) {
                                    Tracer.debug("renameModuleNameInLoopScope: error:propName: oldModuleName must changed");
                                }
                                // The 8 is the length of the "error@@@" prefix, so the prefix and
                                // the old name are cut off together. Example: with old "Loop" and
                                // new "Iter", "error@@@Loop(3)" gives substring(12) = "(3)", and
                                // the result is "error@@@Iter(3)".
                                nameNode.setNodeValue("error@@@" + newModuleName + propName.substring(oldModuleName.length() + 8, propName.length()));
                                if (!changedLoopScope) {
                                    changedLoopScope = true;
                                }
                                updateCheckinChangedComment(newModuleName, oldModuleName, checkInChangedComment,
                                        alreadyProcessedCheckInChangedComments);
                            }

                            if (propValue != null && propValue.startsWith(oldModuleName + "(")) {
                                if (Tracer.isDebugEnabled()) {
                                    Tracer.debug("renameModuleNameInLoopScope:propValue: oldModuleName must changed");
                                }

                                if (Tracer.isDebugEnabled()) {
                                    Tracer.debug("propName=" + propName + ", propValue=" + propValue);
                                }
                                pNode.getFirstChild().setNodeValue(newModuleName + propValue.substring(oldModuleName.length(), propValue.length()));
                                if (!changedLoopScope) {
                                    changedLoopScope = true;
                                }
                                updateCheckinChangedComment(newModuleName, oldModuleName, checkInChangedComment,
                                        alreadyProcessedCheckInChangedComments);
                            }
                        }
                    }
                }
            }
        }

        return changedLoopScope;
    }

    /**
     * refresh the complex lookup properties of the given ModuleName object
     *
     * @param moduleName
     */
    public void refreshComplexLookupProperties(ModuleName moduleName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("refreshComplexLookupProperties(moduleName=" + moduleName.getName() + ")");
        }

        // The properties are read, their DB connection properties are updated, and the result is
        // written back. Any exception skips the write-back and is traced only at debug level.
        try {
            IBISPropertyHandler moduleProperties = getAACModelDataFacade().getModuleProperties(moduleName);
            ComplexLookupDeploymentUtil.updateDBConnectionProperties(moduleProperties);
            getAACModelDataFacade().setModuleProperties(moduleName, moduleProperties);
        } catch (Exception ex) {
            Tracer.debug("refreshComplexLookupProperties: ignore errors during complex lookup deploy check ...", ex);
        }
    }

    /**
     * refresh the lookup properties of the given ModuleName object
     *
     * @param moduleName
     */
    public void refreshLookupProperties(ModuleName moduleName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("refreshLookupProperties(moduleName=" + moduleName.getName() + ")");
        }

        // Same read, update and write-back sequence as the complex lookup variant. Errors are
        // likewise swallowed and traced only at debug level.
        try {
            IBISPropertyHandler moduleProperties = getAACModelDataFacade().getModuleProperties(moduleName);
            LookupDeploymentUtil.updateDBConnectionProperties(moduleProperties);
            getAACModelDataFacade().setModuleProperties(moduleName, moduleProperties);
        } catch (Exception ex) {
            Tracer.debug("refreshLookupProperties: ignore errors during lookup deploy check ...", ex);
        }
    }

    /**
     * renames a module name if the module name is used inside Task Modules
     *
     * @param oldModuleName -> name or name with id of a module
     * @param newModuleName -> the new module name of the relationship
     * @param userOrUserGroupName
     * @param clientUID
     * @param modulesChangedDuringModuleRename
     */
    public void renameModuleNameInTaskModules(String userOrUserGroupName, String oldModuleName, String newModuleName,
            ClientUID clientUID, Set<String> modulesChangedDuringModuleRename) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("renameModuleNameInTaskModules(oldModuleName=" + oldModuleName + ", newModuleName=" + newModuleName + ")");
        }

        // The whole loop sits in one try block, so an exception on one module stops the remaining
        // modules. It is logged as a warning and not rethrown.
        try {
            // Task modules are collected for every name returned by
            // getUserAndUserGroupAndSuperUserGroup for the given user or group.
            Vector<GlobalModuleData> taskModuleList = getModulesForPluginAndUserAndUserGroupList("Task Generator", IBISUserEngine.getInstance().
                    getUserAndUserGroupAndSuperUserGroup(userOrUserGroupName));
            for (GlobalModuleData moduleData : taskModuleList) {
                ModuleName moduleName = moduleData.getModuleNameObject();

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("renameModuleNameInTaskModules: process moduleName=" + moduleName.getName());
                }

                IBISPropertyHandler moduleProperties = getAACModelDataFacade().getModuleProperties(moduleName);
                // In task mode the workflow names are not used, so null is passed for them.
                boolean changedSomething = renameNameInTaskOrWFCModulePropertyHandler(oldModuleName, newModuleName, null, null, true,
                        moduleProperties);

                // Unchanged modules are not saved, recorded or announced. For a changed module the
                // current properties are stored first, then every version is updated, then an
                // ObjectModification event is published.
                if (changedSomething) {
                    getAACModelDataFacade().setModuleProperties(moduleName, moduleProperties);
                    // Names are recorded lowercased, so anything reading this set must compare
                    // lowercase names.
                    modulesChangedDuringModuleRename.add(moduleName.getNameLowerCase());

                    // update versions too
                    renameNameInVersionTaskOrWFCModules(oldModuleName, newModuleName, null, null, true, moduleData.getModuleNameObject());

                    ServerComponentRegistry
                            .getInstance()
                            .getEventManager()
                            .publishEvent(
                                    clientUID,
                                    createEventDataForUpdateModule("ObjectModification", moduleData, null, clientUID));
                }
            }
        } catch (Exception ex) {
            Tracer.warn("renameModuleNameInTaskModules: exception ignored ...", ex);
        }
    }

    /**
     * Returns the "Web Services Connector" modules; isAdminGroupUser is passed through unchanged.
     */
    public Set<GlobalModuleData> getWebserviceConnModule(boolean isAdminGroupUser) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getWebserviceConnModule");
        }

        return getModulesForPluginAndRootUser("Web Services Connector", isAdminGroupUser);
    }

    /**
     * renames a module name if the module name is used inside WFC modules
     *
     * @param oldModuleName -> name or name with id of a module
     * @param newModuleName -> the new module name of the relationship
     * @param oldWorkflowName
     * @param newWorkflowName
     * @param userOrUserGroupName
     * @param clientUID
     * @param modulesChangedDuringModuleRename
     */
    public void renameModuleNameInWFConnectorModules(String userOrUserGroupName, String oldModuleName, String newModuleName,
            String oldWorkflowName, String newWorkflowName, ClientUID clientUID, Set<String> modulesChangedDuringModuleRename) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("renameModuleNameInWFConnectorModules(oldModuleName=" + oldModuleName + ", newModuleName=" + newModuleName
                    + ", oldWorkflowName=" + oldWorkflowName + ", newWorkflowName=" + newWorkflowName + "in the user group"
                    + userOrUserGroupName + ")");
        }

        // This uses the same one-try structure as the task module rename, but errors are traced
        // only at debug level. With debug off, a failed rename leaves no log entry.
        try {
            // The list is fetched by plugin name only; userOrUserGroupName is used only in the
            // trace output.
            ArrayList<GlobalModuleData> wfcModuleList = getModulesForWFCAndUserAndUserGroupList("Workflow Connector");
            for (GlobalModuleData moduleData : wfcModuleList) {
                ModuleName moduleName = moduleData.getModuleNameObject();

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("renameModuleNameInWFConnectorModules: process moduleName=" + moduleName.getName());
                }

                IBISPropertyHandler moduleProperties = getAACModelDataFacade().getModuleProperties(moduleName);
                // oldModuleName selects the mode further down: when it is null, the workflow name
                // is renamed instead of the called module.
                boolean changedSomething = renameNameInTaskOrWFCModulePropertyHandler(oldModuleName, newModuleName, oldWorkflowName,
                        newWorkflowName, false, moduleProperties);
                if (changedSomething) {
                    getAACModelDataFacade().setModuleProperties(moduleName, moduleProperties);
                    modulesChangedDuringModuleRename.add(moduleName.getNameLowerCase());

                    // update versions too
                    renameNameInVersionTaskOrWFCModules(oldModuleName, newModuleName, oldWorkflowName, newWorkflowName, false,
                            moduleData.getModuleNameObject());

                    ServerComponentRegistry
                            .getInstance()
                            .getEventManager()
                            .publishEvent(
                                    clientUID,
                                    createEventDataForUpdateModule("ObjectModification", moduleData, null, clientUID));
                }
            }
        } catch (Exception ex) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("renameModuleNameInWFConnectorModules: exception ignored ...", ex);
            }
        }
    }

    /*
     * --------------------------------------------------------------------------------- private methods
     */
    /**
     * applies the rename to the module properties of every version of the given module
     */
    private void renameNameInVersionTaskOrWFCModules(final String oldModuleName, final String newModuleName,
            final String oldWorkflowName, final String newWorkflowName, final boolean changeTaskModule, final ModuleName moduleName) {
        // The properties of each version go through this callback, and its return value tells
        // whether that version changed.
        ModelDataFacade.PropertiesUpdater propertiesUpdater = new ModelDataFacade.PropertiesUpdater() {
            @Override
            public boolean updateProperties(IBISPropertyHandler properties) {
                boolean changedSomething = false;
                // An exception for one version is swallowed and reported as unchanged, so it does
                // not propagate out of the callback.
                try {
                    changedSomething = renameNameInTaskOrWFCModulePropertyHandler(oldModuleName, newModuleName, oldWorkflowName,
                            newWorkflowName, changeTaskModule, properties);
                } catch (Exception ex) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("renameNameInVersionTaskOrWFCModules: ignore error ", ex);
                    }
                }
                return changedSomething;
            }
        };

        getAACModelDataFacade().updateModulePropertiesForEveryVersion(moduleName, propertiesUpdater);
    }

    /**
     * renames the web application of a task module, or the called module or workflow of a WFC module
     *
     * @return true -> something was changed
     */
    private boolean renameNameInTaskOrWFCModulePropertyHandler(String oldModuleName, String newModuleName, String oldWorkflowName,
            String newWorkflowName, boolean changeTaskModule, IBISPropertyHandler modulePropertyHandler) {
        // With no property handler there is nothing to rename, so false is returned.
        if (modulePropertyHandler == null) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("renameNameInTaskOrWFCModulePropertyHandler: modulePropertyHandler == null");
            }
            return false;
        }

        boolean changedSomething = false;
        if (changeTaskModule) {
            // This is null when the module has no "WebApplications" property. The cast expects a
            // list property.
            ListProperty webApplicationList = (ListProperty) modulePropertyHandler.get("WebApplications");

            if (webApplicationList != null && !webApplicationList.isEmpty()) {
                for (int cnt = 0; cnt < webApplicationList.size(); cnt++) {
                    IBISProperty webApplicationProperty = webApplicationList.get(cnt);
                    String webApplicationName = webApplicationProperty.getName();

                    // Web application names compare case-insensitively, and only the first match
                    // is replaced because of the break below.
                    if (webApplicationName != null && webApplicationName.equalsIgnoreCase(oldModuleName)) {
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug(cnt + ".) renameNameInTaskOrWFCModulePropertyHandler: webApplicationName=" + webApplicationName
                                    + " must be changed");
                        }
                        IBISProperty copyProperty = webApplicationProperty.copy(newModuleName);

                        // Removing and re-adding at cnt keeps the entry's position in the list.
                        // The inserted copy carries the new name.
                        webApplicationList.removeProperty(cnt);
                        webApplicationList.addProperty(cnt, copyProperty);

                        changedSomething = true;
                        break;
                    }
                }
            }
        } else {
            // get in the task or wfc module the property 'ModuleNameAndId', which contains the name of the module called by the task|wfc
            // Module.
            if (oldModuleName != null) {
                // The called module is stored as "name(id)" and only the name prefix is swapped.
                // Example: with old "Mapper" and new "Map2", "Mapper(17)" becomes "Map2(17)".
                String moduleNameAndId = modulePropertyHandler.getProperty("ModuleNameAndId");

                if (moduleNameAndId != null && moduleNameAndId.startsWith(oldModuleName + "(")) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("renameNameInTaskOrWFCModulePropertyHandler: oldModuleName must be changed");
                    }

                    modulePropertyHandler.setProperty("ModuleNameAndId",
                            newModuleName + moduleNameAndId.substring(oldModuleName.length(), moduleNameAndId.length()));
                    changedSomething = true;
                }
            } else { // changeWorkflow
                // This branch is reached only when oldModuleName is null. The stored workflow name
                // matches case-insensitively and is replaced entirely by newWorkflowName.
                String workflowName = modulePropertyHandler.getProperty("WorkflowName");
                if (workflowName != null && workflowName.equalsIgnoreCase(oldWorkflowName)) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("renameNameInTaskOrWFCModulePropertyHandler: oldWorkflowName must be changed");
                    }

                    modulePropertyHandler.setProperty("WorkflowName", newWorkflowName);
                    changedSomething = true;
                }
            }
        }

        return changedSomething;
    }
}
