/*
 * Adds a repository path string to the rule details; the inherited toString does not include it.
 */
package com.velnonex.ibis.plugins.edi.util;

public class EDIRuleRepositoryDetails extends EDIRuleDetails {

	private String repositoryPath;
	
	public String getRepositoryPath() {
		return repositoryPath;
	}
	
	public void setRepositoryPath(String path) {
		this.repositoryPath = path;
	}
	
}
