/*
 * Reference info whose location is a WorkflowLocationInfo; everything else is inherited from
 * BaseRepositoryReferenceInfo.
 */
package com.velnonex.ibis.configuration.repository.references.info;

public class RepositoryReferenceInWorkflowInfo extends BaseRepositoryReferenceInfo<WorkflowLocationInfo> {
	
	public RepositoryReferenceInWorkflowInfo(Type type,
			WorkflowLocationInfo referenceLocationInfo) {
		
		super(type, referenceLocationInfo);
	}
}
