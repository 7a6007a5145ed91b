/*
 * Migrates a set of stored workflows named in an XML request by loading each one, refreshing it
 * through WorkflowDataUtils.updateWorkflowData and checking it back in with a fixed migration
 * comment. It runs as a cluster-lock callable. call() first fetches the workflow engine into a
 * field. migrateWorkflow then binds thread-local data for the target user or group, resolves that
 * entity, collects the workflows from the XML and hands them to WorkflowUpdater.
 * getWorkflowsFromXML reads the engine field, so it depends on call() having set it first.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.WorkflowDataUtils;
import com.velnonex.ibis.server.data.ThreadLocalData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class MigrateToSaxonWorkflowCallable extends AbstractClusterLockCallable<Void> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(MigrateToSaxonWorkflowCallable.class);

    private static final long serialVersionUID = 1L;
    
    /**
     * Forwarded unchanged to WorkflowUpdater as the first argument of updateWorkflowsNoDelete.
     */
    private final String suParentUserName;
    private final ModelChangeContext context;
    /**
     * Name of the user or user group the migration runs as; it is put into the thread-local data
     * and must resolve through getUserOrUserGroupWithCheck.
     */
    private final String userOrGroupName;
    /**
     * Not final and left null by the constructor; call() fills it before any method that reads it
     * runs.
     */
    private IBISWorkflowEngine workflowEngine;
    /**
     * Raw XML listing what to migrate; it is parsed only when call() runs, not when the callable
     * is built.
     */
    private final String dataXMLAsString;

    public MigrateToSaxonWorkflowCallable(String suParentUserName, String userOrGroupName, ModelChangeContext context, String dataXMLAsString) {
        super();
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("MigrateToSaxonWorkflowCallable:");
        }
        this.suParentUserName = suParentUserName;
        this.userOrGroupName = userOrGroupName;
        this.context = context;
        this.dataXMLAsString = dataXMLAsString;
    }    
    
    @Override
    public Void call() throws Exception {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("MigrateToSaxonWorkflowCallable.call:begin");
        }
        // Must come before migrateWorkflow, because getWorkflowsFromXML looks workflows up through
        // this field.
        this.workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
        
        migrateWorkflow(this.suParentUserName, this.context, this.dataXMLAsString);
        
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("MigrateToSaxonWorkflowCallable.call:end");
        }
        
        return null;
    }
    
    private void migrateWorkflow(String suParentUserName, ModelChangeContext context, String dataXMLAsString) throws VelnonexException {

        // Sets this thread's thread-local data to the target user or group before the user lookup
        // and the workflow loading.
        IBISController.getInstance().setCurrentThreadLocalData(new ThreadLocalData(this.userOrGroupName, null));
        
        // Resolved once and passed both to the table copy and to the updater.
        IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(this.userOrGroupName);
        
        List<WorkflowData> workflowsToMigrate = getWorkflowsFromXML(dataXMLAsString);
        
        // Keys are lower-cased workflow names, so two loaded workflows whose names differ only in
        // case share one key and the later one replaces the earlier; a Hashtable also accepts no
        // null key or value.
        Hashtable<String, WorkflowData> tmpWorkflowTable = new Hashtable<>();
        for (WorkflowData workflowData : workflowsToMigrate) {
            Tracer.debug("Workflow : " + workflowData.getWorkflowNameObject().getName() );
            if (workflowData == null ) {
                continue;
            }
            
            // Each workflow is refreshed in place and tagged with the check-in comment before it
            // enters the table, so the copy made below already holds the migrated state.
            WorkflowDataUtils.updateWorkflowData(workflowData);
            workflowData.setCheckinComment("DefaultWorkflowUpdateCheckinComment@@@Migrated to Saxon 10@@@");
            tmpWorkflowTable.put(workflowData.getWorkflowNameObject().getName().toLowerCase(), workflowData);
        }
        
        // The engine builds a container from the migrated table and its current workflow groups;
        // only this container, not tmpWorkflowTable, reaches the updater.
        WorkflowsAndGroupsContainer parsedWorkflowsContainer = workflowEngine.copyWorkflowTableBeforeUpdateWorkflows(tmpWorkflowTable, workflowEngine.getWorkflowGroups(), userEntity);

        Collection<WorkflowData> workflows = parsedWorkflowsContainer.getWorkflows();
        // Checks the modules these workflows contain before the updater runs; an exception here
        // ends the migration before any update is written.
        getWorkflowEngine().checkIfContainedModulesExist(workflows);

        WorkflowUpdater workflowUpdater = new WorkflowUpdater();
        
        // Hands the container to the updater together with the caller's context and the resolved
        // user entity.
        workflowUpdater.updateWorkflowsNoDelete(suParentUserName, userEntity, parsedWorkflowsContainer, true, false, true, context, false, null, false, true, null, true); 
    }
    
    /**
     * Looks the engine up in the registry on every call instead of reading the field.
     */
    private IBISWorkflowEngine getWorkflowEngine() {
        return ServerComponentRegistry.getInstance().getWorkflowEngine();
    }
    
    /**
     * Walks the direct children of the root element. A child named Workflow, compared ignoring
     * case, that has a name attribute is looked up in the engine and added only if found, so
     * unknown names are dropped without error. Any other child with a folder attribute only adds
     * that folder to a local list. Example: a root holding a workflow element with name A and an
     * element with folder F yields just A's data, provided the engine knows A.
     */
    private List<WorkflowData> getWorkflowsFromXML(String dataXMLAsString) throws VelnonexException {
        List<WorkflowData> workflowsToMigrate = new ArrayList<>();
        ArrayList<String> sourceDiagramGroups = new ArrayList<>();
        String sourceDiagramType = "technical";
        String sourceUserOrUserGroupName = null;
        
        // When no root element is found the loop is skipped, the else branch logs, and an empty
        // list is returned.
        Element sourceXmlRootElement = XmlUtil.getDocument(new StringReader(dataXMLAsString)).getRootElement();
        
        if (sourceXmlRootElement != null) {
            List<Element> list = sourceXmlRootElement.elements();
            for (Element element : list) {
                Attribute folderAttribute = element.attribute("folder");
                Attribute typeAttribute = element.attribute("type");
                Attribute userAttribute = element.attribute("user");
                Attribute userGroupAttribute = element.attribute("userGroup");
                if (typeAttribute != null) {
                    sourceDiagramType = typeAttribute.getText();
                }
                if (userAttribute != null) {
                    sourceUserOrUserGroupName = userAttribute.getText();
                }
                // userGroup is read only while no user name is set, so a user attribute seen on
                // any earlier element wins over a later userGroup.
                if (StringUtil.isNotSet(sourceUserOrUserGroupName)) {
                    if (userGroupAttribute != null) {
                        sourceUserOrUserGroupName = userGroupAttribute.getText();
                    }
                }
                
                String sourceDiagram = null;
                if (element.getName().equalsIgnoreCase("Workflow")) {
                    Attribute nameAttribute = element.attribute("name");
                    if (nameAttribute != null) {
                        sourceDiagram = nameAttribute.getText();
                        WorkflowData workflowData = workflowEngine.getWorkflowData(sourceDiagram);
                        if(workflowData != null) {
                            workflowsToMigrate.add(workflowData);
                        }
                    }
                }
                else if (folderAttribute != null) {
                    sourceDiagramGroups.add(folderAttribute.getText());
                }
                
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getWorkflowsFromXML: sourceDiagram=" + sourceDiagram + ", sourceDiagramGroup=" + sourceDiagramGroups +
                            ", sourceDiagramType=" + sourceDiagramType + ", sourceUserOrUserGroupName=" + sourceUserOrUserGroupName);
                }
            }
        }
        else {
            Tracer.debug("getWorkflowsFromXML: sourceObject.rootElement == null");
        }
        return workflowsToMigrate;
    }
    
}
