/*
 * Declares the operations a key manager offers: startup initialization, registering SSL keys for
 * workflows and partner management, and keeping key data in step with workflow, module and partner
 * changes. It also covers scheduling, cancelling and running key updates.
 */
package com.velnonex.ibis.utils.keymanager;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * The interface for the key manager.
 */
public interface IBISKeyManager {

    /**
     * The workflow registration, removal and update methods declare no checked exception; the
     * module, task, key and partner management methods throw VelnonexException.
     */
    void initialize();

    void registerWorkflowSSLKeys(WorkflowData workflowData);

    void registerPartnerManagementSSLKeys(WorkflowData workflowData);

    void removeWorkflow(WorkflowData workflowData);

    void updateWorkflow(WorkflowData oldWorkflowData, WorkflowData newWorkflowData);

    void updateModule(WorkflowData workflowData, WorkflowModuleData workflowModuleData) throws VelnonexException;

    void addModule(WorkflowData workflowData, WorkflowModuleData workflowModuleData) throws VelnonexException;

    void deleteUpdateTask(String fSUParentUserName, String fUserName, String fsModuleName, String pt) throws VelnonexException;

    void addUpdateTask(String fSUParentUserName, String fUserName, String fsModuleName, String properties) throws VelnonexException;

    /**
     * Unlike the update-task methods, the key change takes an IBISPropertyHandler rather than a
     * string of properties.
     */
    void changeKey(String suparentuserName, String fUserName, String moduleName, IBISPropertyHandler fProperties) throws VelnonexException;

    void addPartnerManagement(final PartnerManagementData partnerManagementData) throws VelnonexException;

    void removePartnerManagement(PartnerManagementData partnerData) throws VelnonexException;

    void updatePartnerManagement(PartnerManagementData partnerManagementData) throws VelnonexException;

    void removePartnerManagementForSystemDiagram(String sSystemDiagramName) throws VelnonexException;

    /**
     * Takes an UpdateTaskData object, while addUpdateTask and deleteUpdateTask describe a task by
     * user, module and property strings.
     */
    void updateScheduledKey(UpdateTaskData updateTask) throws VelnonexException;
}
