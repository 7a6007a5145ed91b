/*
 * Static helpers for JMS connector modules. isPMListener follows a module's scope-out key to the
 * workflow frame whose ModuleId text equals it. It is true only when that frame's moduleType is
 * PartnerManagement and its configuration Type property reads inbound.
 * getAllJMSPartnerManagementSettings gathers sdCommunicationCloud modules from the module user's
 * systemdiagram workflows. It hands them, with the module and workflow name, to
 * JMSPartnerManagementSettingUtils.
 */
package com.velnonex.ibis.plugins.jms.utils;

import com.velnonex.ibis.server.JMSPartnerManagementSetting;
import com.velnonex.ibis.server.JMSPartnerManagementSettingUtils;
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

public class JMSPartnerManagementUtils {

	private JMSPartnerManagementUtils() {
		super();
	}

	public static boolean isPMListener(WorkflowData workflowData, WorkflowModuleData jmsConnectorModule) {
		// jmsConnectorModule is read before any check, so it must not be null. A null workflowData
		// or a blank scope-out key simply yields false.
		String parentModuleId = jmsConnectorModule.getScopeOutKey();
		if (workflowData == null || StringUtils.isBlank(parentModuleId)) {
			return false;
		}
		
		Element refParentModule = getRefParentModule(workflowData, parentModuleId);
		
		if (refParentModule == null || !isPartnerManagementModule(refParentModule)) {
			return false;
		}
		
		return isInboundConfiguration(refParentModule);
	}

	private static boolean isInboundConfiguration(Element refParentModule) {
		// Path is relative to the frame: a Property named PartnerManagementConfiguration
		// containing a Property named Type. The match against inbound is exact and case-sensitive,
		// so Inbound yields false.
		Node pmConfigType = refParentModule.selectSingleNode("Properties/Property[@name='PartnerManagementConfiguration']/Property[@name='Type']");
		return pmConfigType != null && pmConfigType.getText().equals("inbound");
	}

	private static boolean isPartnerManagementModule(Element refParentModule) {
		Attribute moduleType = refParentModule.attribute("moduleType");
		return moduleType != null
					&& moduleType.getText().equals("PartnerManagement");
	}

	private static Element getRefParentModule(WorkflowData workflowData, String parentModuleId) {
		// Returns the first frame whose ModuleId text equals the key exactly. Later frames with
		// the same id are never reached, and null means no frame matched.
		for (Element parentModule : workflowData.getFramesAsDom4JElements()) {
			Element moduleId = parentModule.element("ModuleId");
			if (moduleId != null && moduleId.getText().equals(parentModuleId)) {
				return parentModule;
			}
		}
		return null;
	}

	public static List<JMSPartnerManagementSetting> getAllJMSPartnerManagementSettings(IBISWorkflowEngine workflowEngine, WorkflowModuleData module, String workflowName) {
		Set<WorkflowModuleData> cloudModules = getCommunicationCloudModulesForUserOrUserGroup(workflowEngine, module.getUser());
		JMSPartnerManagementSettingUtils utils = new JMSPartnerManagementSettingUtils();
		return utils.getJMSPartnerManagementSettingsForListenerModule(module, workflowName, cloudModules);
	}
	
	private static Set<WorkflowModuleData> getCommunicationCloudModulesForUserOrUserGroup(IBISWorkflowEngine workflowEngine, String userOrUserGroupName) {
		Set<WorkflowModuleData> result = new HashSet<>();
		for (WorkflowData workflowData : workflowEngine.getAllActiveOrHeadWorkflows()) {
			// The user name must match exactly, while the workflow type ignores case, so
			// SystemDiagram also qualifies. The module type sdCommunicationCloud, however, is
			// compared case-sensitively.
			if (workflowData.getUser().equals(userOrUserGroupName) && workflowData.getWorkflowType().equalsIgnoreCase("systemdiagram")) { //NOI18N
				for (WorkflowModuleData cloudModule : workflowData.getModuleList()) {
					if (cloudModule.getWorkflowModuleType().equals("sdCommunicationCloud"))
						result.add(cloudModule);
				}
			}
		}
		return result;
	}
	
}
