/*
 * Decides whether a connector module is a partner-management listener. It follows the module's
 * scope-out key to the parent frame with the same ModuleId in the workflow's DOM, then requires
 * that frame's moduleType to be "PartnerManagement" and its configuration Type to be "inbound". It
 * also gathers the partner management settings for a listener module. These are built from
 * communication cloud modules found in system-diagram workflows owned by the module's user.
 */
package com.velnonex.ibis.plugins.as4.utils;

import com.velnonex.ibis.server.AS4PartnerManagementSetting;
import com.velnonex.ibis.server.AS4PartnerManagementSettingUtils;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

public class AS4PartnerManagementUtils {

    public static boolean isPMListener(WorkflowData workflowData, WorkflowModuleData as4ConnectorModule){
        String parentModuleId = as4ConnectorModule.getScopeOutKey();
        // Without a parent id no frame lookup is made and the result is false.
        if(StringUtils.isBlank(parentModuleId)){
            return false;
        }

        // May be null when no frame matches, which isPartnerManagementModule treats as false.
        Element refParentModule = getRefParentModule(workflowData, parentModuleId);
        if(!isPartnerManagementModule(refParentModule)){
            return false;
        }

        return isInboundConfiguration(refParentModule);
    }

    private static boolean isInboundConfiguration(Element refParentModule) {
        // Path is relative to the frame element: the Type property nested in the
        // PartnerManagementConfiguration property.
        Node pmConfigType = refParentModule.selectSingleNode("Properties/Property[@name='PartnerManagementConfiguration']/Property[@name='Type']");

        // A missing node gives false. The text comparison is exact and case-sensitive.
        return null != pmConfigType && pmConfigType.getText().equals("inbound");
    }

    private static boolean isPartnerManagementModule(Element refParentModule) {
        if (null != refParentModule) {
            Attribute moduleType = refParentModule.attribute("moduleType");

            // A frame without a moduleType attribute is not a partner management module. The match
            // is case-sensitive.
            return moduleType != null && moduleType.getText().equals("PartnerManagement");
        }

        return false;
    }

    private static Element getRefParentModule(WorkflowData workflowData, String parentModuleId) {
        List<Element> framesAsDom4jElements = workflowData.getFramesAsDom4JElements();
        // Frames are scanned in list order, and the first ModuleId equal to the parent id wins.
        for (Element parentModule : framesAsDom4jElements) {
            Element moduleId = parentModule.element("ModuleId");
            if (moduleId.getText().equals(parentModuleId)) {
                return parentModule;
            }
        }
        return null;
    }


    public static List<AS4PartnerManagementSetting> getAllAS4PartnerManagementSettings(IBISWorkflowEngine workflowEngine, WorkflowModuleData module, String workflowName) {
        // Cloud modules are collected for the listener module's own user or user group.
        Set<WorkflowModuleData> cloudModules = getCommunicationCloudModulesForUserOrUserGroup(workflowEngine, module.getUser());
        AS4PartnerManagementSettingUtils utils = new AS4PartnerManagementSettingUtils();
        return utils.getAS4PartnerManagementSettingsForListenerModule(module, workflowName, cloudModules);
    }

    private static Set<WorkflowModuleData> getCommunicationCloudModulesForUserOrUserGroup(
            IBISWorkflowEngine workflowEngine, String userOrUserGroupName) {

        Set<WorkflowModuleData> result = new HashSet<WorkflowModuleData>();
        for (WorkflowData workflowData : workflowEngine.getAllActiveOrHeadWorkflows()) {
            // The owner must match exactly, while the workflow type is compared
            // case-insensitively.
            if (workflowData.getUser().equals(userOrUserGroupName) &&
                    workflowData.getWorkflowType().equalsIgnoreCase("systemdiagram")) {
                for (WorkflowModuleData cloudModule : workflowData.getModuleList()) {
                    // Module type is matched case-sensitively. Collecting into a HashSet merges
                    // modules that are equal.
                    if (cloudModule.getWorkflowModuleType().equals("sdCommunicationCloud")) {
                        result.add(cloudModule);
                    }
                }
            }
        }
        return result;
    }
}
