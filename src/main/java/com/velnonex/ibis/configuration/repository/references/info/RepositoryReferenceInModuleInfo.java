/*
 * Reference info whose location is a ModuleLocationInfo; all behaviour comes from
 * BaseRepositoryReferenceInfo.
 */
package com.velnonex.ibis.configuration.repository.references.info;

public class RepositoryReferenceInModuleInfo extends BaseRepositoryReferenceInfo<ModuleLocationInfo> {
	
	public RepositoryReferenceInModuleInfo(Type type,
			ModuleLocationInfo referenceLocationInfo) {
		
		super(type, referenceLocationInfo);
	}
}
