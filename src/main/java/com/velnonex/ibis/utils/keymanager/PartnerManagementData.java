/*
 * Describes a partner-management module by its parsed PartnerManagementModuleKey, which is fixed,
 * plus an optional partner name, plugin name, property handler, workflow module data, workflow
 * data and tag. The factory method builds an instance from a module name and fills in only the
 * key. The name-derived getters delegate to that key, while the inbound and outbound setters write
 * connector flags into the property handler.
 */
package com.velnonex.ibis.utils.keymanager;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.Serializable;

public class PartnerManagementData implements Serializable {
	private final PartnerManagementModuleKey partnerManagementModuleKey;
	private String partnerName;
	private String pluginName;
	private IBISPropertyHandler ph;
	private WorkflowModuleData moduleData;
	private WorkflowData workflowData;
	private String tag;

	public PartnerManagementData(
	    PartnerManagementModuleKey partnerManagementModuleKey,
	    String partnerName,
	    String pluginName,
	    IBISPropertyHandler ph,
	    WorkflowModuleData moduleData,
	    WorkflowData workflowData,
	    String tag
	) {
		this.partnerManagementModuleKey = partnerManagementModuleKey;
		this.partnerName = partnerName;
		this.pluginName = pluginName;
		this.ph = ph;
		this.moduleData = moduleData;
		this.workflowData = workflowData;
		this.tag = tag;
	}

	/**
	 * Every field except the key stays null, so the inbound and outbound setters throw
	 * NullPointerException on an instance built this way.
	 */
	public PartnerManagementData(PartnerManagementModuleKey partnerManagementModuleKey) {
		this.partnerManagementModuleKey = partnerManagementModuleKey;
	}

	public String getPartnerName() {
		return partnerName;
	}

	public String getPluginName() {
		return pluginName;
	}

	public IBISPropertyHandler getPropertyHandler() {
		return ph;
	}

	public WorkflowModuleData getModuleData() {
		return moduleData;
	}

	public WorkflowData getWorkflowData() {
		return workflowData;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Returns null when the name does not parse into a key, which callers use to tell
	 * partner-management modules from plain ones.
	 */
	static public PartnerManagementData buildPartnerManagementData(String partnerManagementModuleName) {
		PartnerManagementModuleKey partnerManagementModuleKey = PartnerManagementModuleKey.buildPartnerManagementModuleKey(partnerManagementModuleName);
		return partnerManagementModuleKey != null ? new PartnerManagementData(partnerManagementModuleKey) : null;
	}


	public String getCloudName() {
		return partnerManagementModuleKey.getCloudName();
	}

	public String getPartnerId() {
		return partnerManagementModuleKey.getPartnerId();
	}

	public String getSystemDiagramName() {
		return partnerManagementModuleKey.getSystemDiagramName();
	}

	public String getWorkflowName() {
		return partnerManagementModuleKey.getWorkflowName();
	}

	public PartnerManagementModuleKey getPartnerManagementModuleKey() {
		return partnerManagementModuleKey;
	}

	/**
	 * Stores the flag under "InputConnector"; this needs a non-null property handler, which only
	 * the full constructor can supply.
	 */
	public void setInboundType(boolean inbound) {
		getPropertyHandler().setProperty("InputConnector", inbound);
	}

	public void setOutboundType(boolean outbound) {
		getPropertyHandler().setProperty("OutputConnector", outbound);
	}

	/**
	 * The module and workflow data are left out of this text.
	 */
	@Override
	public String toString() {
		return String.format(
			"{ key=%s, partnerName=%s, pluginName=%s, tag=%s, ph=%s }",
			getPartnerManagementModuleKey(), getPartnerName(), getPluginName(), getTag(), getPropertyHandler()
		);
	}
}
