/*
 * Carries two property handlers beside the inherited assignment execution data: one for
 * source-side module properties and one for metadata properties. Each getter creates an empty
 * handler on first access if none is stored, so the getters never return null. Passing null to a
 * setter makes the next get create a fresh handler.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.mapping;

import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.utils.IBISPropertyHandler;

public class BPDTemplateMappingExecutionData extends AssignmentExecutionData {

	private static final long serialVersionUID = 1L;
	private IBISPropertyHandler sourceSideModuleProperties;
	private IBISPropertyHandler metaDataProperties;

	/**
	 * Lazily creates the handler, so repeated calls return the same instance until a setter
	 * replaces it.
	 */
	public IBISPropertyHandler getSourceSideModuleProperties() {
		if (sourceSideModuleProperties == null) {
			sourceSideModuleProperties = new IBISPropertyHandler();
		}
		return sourceSideModuleProperties;
	}

	public void setSourceSideModuleProperties(IBISPropertyHandler sourceSideProperties) {
		this.sourceSideModuleProperties = sourceSideProperties;
	}

	public IBISPropertyHandler getMetaDataProperties() {
		if (metaDataProperties == null) {
			metaDataProperties = new IBISPropertyHandler();
		}
		return metaDataProperties;
	}

	public void setMetaDataProperties(IBISPropertyHandler metaDataProperties) {
		this.metaDataProperties = metaDataProperties;
	}
}
