/*
 * Location of a reference found inside another repository file, naming that parent file by UUID,
 * path and type. There is no constructor argument, so all three fields start null and are filled
 * only through setters.
 */
package com.velnonex.ibis.configuration.repository.references.info;

public class RepositoryObjectLocationInfo implements RepositoryReferenceInfo.ReferenceLocationInfo {
	private String parentRepositoryObjectUUID;
	private String parentRepositoryObjectPath;
	private RepositoryReferenceInfo.Type parentRepositoryObjectType;
	
	public String getParentRepositoryObjectUUID() {
		return parentRepositoryObjectUUID;
	}
	
	public void setParentRepositoryObjectUUID(String parentRepositoryObjectUUID) {
		this.parentRepositoryObjectUUID = parentRepositoryObjectUUID;
	}
	
	public String getParentRepositoryObjectPath() {
		return parentRepositoryObjectPath;
	}
	
	public void setParentRepositoryObjectPath(String parentRepositoryObjectPath) {
		this.parentRepositoryObjectPath = parentRepositoryObjectPath;
	}
	
	public RepositoryReferenceInfo.Type getParentRepositoryObjectType() {
		// A null parent type reads as UNSPECIFIED, the same way BaseRepositoryReferenceInfo treats
		// its own type.
		if(parentRepositoryObjectType == null) {
			return RepositoryReferenceInfo.Type.UNSPECIFIED;
		}
		return parentRepositoryObjectType;
	}
	
	public void setParentRepositoryObjectType(RepositoryReferenceInfo.Type parentRepositoryObjectType) {
		this.parentRepositoryObjectType = parentRepositoryObjectType;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		// The path takes precedence; without it the UUID is shown, which prints as "parent file
		// uuid: 'null'" if neither was set. The parent type is never included.
		if(getParentRepositoryObjectPath() != null) {
			builder.append("parent file: '").append(getParentRepositoryObjectPath()).append("'");
		} else {
			builder.append("parent file uuid: '").append(getParentRepositoryObjectUUID()).append("'");
		}
		
		return builder.toString();
	}
}
