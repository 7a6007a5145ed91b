/*
 * Contract for a reference to a repository object: its type, its path or UUID, an optional usage
 * description as a language key plus parameters, and where it was found. Type lists the kinds of
 * referenced objects, and ReferenceLocationInfo is an empty marker interface that each location
 * class implements.
 */
package com.velnonex.ibis.configuration.repository.references.info;

public interface RepositoryReferenceInfo {

	Type getType();

	void setType(Type type);

	String getRepositoryObjectUUID();

	void setRepositoryObjectUUID(String repositoryObjectUUID);

	String getRepositoryObjectPath();

	void setRepositoryObjectPath(String repositoryObjectPath);

	String getUsageDescriptionLangKey();

	void setUsageDescriptionLangKey(String usageDescriptionLangKey);

	String[] getUsageDescriptionParams();

	void setUsageDescriptionParams(String[] usageDescriptionParams);

	ReferenceLocationInfo getReferenceLocationInfo();

	public enum Type {
		UNSPECIFIED,
		WSDL,
		XSD,
		XSL,
		BUSINESS_RULE,
		UNIT_TEST,
		XML,
		JKS;
	}
	
	public interface ReferenceLocationInfo {
	}
}
