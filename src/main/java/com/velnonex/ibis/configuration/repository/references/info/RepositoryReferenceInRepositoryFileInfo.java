/*
 * Reference info found inside another repository file, carrying a RepositoryObjectLocationInfo;
 * all behaviour is inherited from BaseRepositoryReferenceInfo.
 */
package com.velnonex.ibis.configuration.repository.references.info;

public class RepositoryReferenceInRepositoryFileInfo extends BaseRepositoryReferenceInfo<RepositoryObjectLocationInfo> {
	
	public RepositoryReferenceInRepositoryFileInfo(Type type,
			RepositoryObjectLocationInfo referenceLocationInfo) {
		
		super(type, referenceLocationInfo);
	}
}
