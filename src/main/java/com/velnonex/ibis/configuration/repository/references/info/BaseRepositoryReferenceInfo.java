/*
 * Holds one reference to a repository object: its type, its path or UUID, an optional usage
 * description given as a language key with parameters, and a typed location saying where the
 * reference was found. The type parameter fixes which location class a subclass carries. The
 * location is set once in the constructor and cannot be replaced, while every other field stays
 * mutable through setters. toString joins all of this into one readable line.
 */
package com.velnonex.ibis.configuration.repository.references.info;

import com.velnonex.ibis.utils.IBISUtilsHandler;

public abstract class BaseRepositoryReferenceInfo<T extends RepositoryReferenceInfo.ReferenceLocationInfo> implements RepositoryReferenceInfo {
	private Type type;
	private String repositoryObjectPath;
	private String repositoryObjectUUID;
	private String usageDescriptionLangKey;
	private String[] usageDescriptionParams;
	private final T referenceLocationInfo;
	
	public BaseRepositoryReferenceInfo(Type type, T referenceLocationInfo) {
		this.type = type;
		this.referenceLocationInfo = referenceLocationInfo;
	}

	@Override
	public Type getType() {
		// A null type, whether from the constructor or from setType, is reported as UNSPECIFIED,
		// so toString and callers never receive null here.
		if(type == null) {
			return Type.UNSPECIFIED;
		}
		return type;
	}
	
	@Override
	public void setType(Type type) {
		this.type = type;
	}
	
	@Override
	public String getRepositoryObjectPath() {
		return repositoryObjectPath;
	}
	
	@Override
	public void setRepositoryObjectPath(String repositoryObjectPath) {
		this.repositoryObjectPath = repositoryObjectPath;
	}
	
	@Override
	public String getRepositoryObjectUUID() {
		return repositoryObjectUUID;
	}
	
	@Override
	public void setRepositoryObjectUUID(String repositoryObjectUUID) {
		this.repositoryObjectUUID = repositoryObjectUUID;
	}
	
	@Override
	public String getUsageDescriptionLangKey() {
		return usageDescriptionLangKey;
	}
	
	@Override
	public void setUsageDescriptionLangKey(String usageDescriptionLangKey) {
		 this.usageDescriptionLangKey = usageDescriptionLangKey;
	}
	
	@Override
	public String[] getUsageDescriptionParams() {
		return usageDescriptionParams;
	}
	
	@Override
	public void setUsageDescriptionParams(String[] usageDescriptionParams) {
		this.usageDescriptionParams = usageDescriptionParams;
	}
	
	@Override
	public T getReferenceLocationInfo() {
		return referenceLocationInfo;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(getType().toString());
		
		// The path wins over the UUID; when the path is null the UUID is printed even if it is
		// null too, giving "uuid: 'null'".
		if(getRepositoryObjectPath() != null) {
			builder.append(", path: '").append(getRepositoryObjectPath()).append("'");
		} else {
			builder.append(", uuid: '").append(getRepositoryObjectUUID()).append("'");
		}
		
		// Uses the location's own toString, for example "local module 'Orders'", so its format is
		// decided by the location class.
		builder.append(", ").append(referenceLocationInfo);
		
		// The description is added only when a key is set; the key and params are passed to
		// IBISUtilsHandler.getLangString and the result is wrapped in parentheses.
		if(getUsageDescriptionLangKey() != null) {
			builder.append(" (");
			builder.append(IBISUtilsHandler.getLangString(getUsageDescriptionLangKey(), getUsageDescriptionParams()));
			builder.append(")");
		}
		
		return builder.toString();
	}
}
