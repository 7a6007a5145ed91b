/*
 * Identifies a partner-management module by cloud name, partner id, system diagram name and
 * workflow name. The key is parsed from a module name shaped like
 * cloud[partner](diagram)(workflow) and can be turned back into that form. Each field is final and
 * set once in the constructor.
 */
package com.velnonex.ibis.utils.keymanager;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.Serializable;

public class PartnerManagementModuleKey implements Serializable {
	static final IBISTracer Tracer = IBISTracer.getTracer(PartnerManagementModuleKey.class);

	private final String cloudName;
	private final String partnerId;
	private final String systemDiagramName;
	private final String workflowName;

	public PartnerManagementModuleKey(
	    String cloudName,
	    String partnerId,
	    String systemDiagramName,
	    String workflowName
	) {
		this.cloudName = cloudName;
		this.partnerId = partnerId;
		this.systemDiagramName = systemDiagramName;
		this.workflowName = workflowName;
	}

	static public PartnerManagementModuleKey buildPartnerManagementModuleKey(String partnerManagementModuleName) {
		Tracer.debug(String.format("buildPartnerManagementModuleKey: partnerManagementModuleName = %s", partnerManagementModuleName));
		// For "c1[p7](sd)(wf)" the markers sit at 2, 5 and 9, giving cloud "c1", partner "p7",
		// diagram "sd" and workflow "wf". The first occurrence of each marker is used, and the
		// markers must appear in this order or substring throws.
		int index1 = partnerManagementModuleName.indexOf("[");
		int index2 = partnerManagementModuleName.indexOf("](");
		int index3 = partnerManagementModuleName.indexOf(")(");
		if (index1 != -1 && index2 != -1 && index3 != -1) {
			String cloudName = partnerManagementModuleName.substring(0, index1);
			String partnerId = partnerManagementModuleName.substring(index1 + 1, index2);
			String systemDiagramName = partnerManagementModuleName.substring(index2 + 2, index3);
			// The final character is always dropped as the closing parenthesis of the workflow
			// group.
			String workflowName = partnerManagementModuleName.substring(index3 + 2, partnerManagementModuleName.length() - 1);

			return new PartnerManagementModuleKey(cloudName, partnerId, systemDiagramName, workflowName);
		}
		return null;
	}

	/**
	 * Rebuilds the name that buildPartnerManagementModuleKey parses, so parsing then building
	 * returns the original name when no part contains a marker.
	 */
	public String buildModuleName() {
		Tracer.debug(String.format("buildModuleName: cloudName = %s, partnerId = %s, systemDiagramName = %s, twfName = %s", cloudName, partnerId, systemDiagramName, workflowName));

		return cloudName + "[" + partnerId + "](" + systemDiagramName + ")(" + workflowName + ")";
	}

	public String getCloudName() {
		return cloudName;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public String getSystemDiagramName() {
		return systemDiagramName;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	@Override
	public String toString() {
		return String.format(
			"{ cloudName=%s, partnerId=%s, twfName=%s, systemDiagramName=%s }",
			 getCloudName(), getPartnerId(), getWorkflowName(), getSystemDiagramName()
		);
	}
}
