/*
 * Serializable holder for one task of a processing rule: an XPath string, the data source name it
 * uses, and active, case-sensitive and invert flags. All of these are empty or false until set.
 * ProcessingRule fills it from task.N properties and writes it back to them.
 */
package com.velnonex.ibis.plugins.lookup.core.module.model.processingrules;

import java.io.Serializable;

public class TaskAction implements Serializable {

	private String fXPath = "";
	private String fDataSourceName = "";
	private boolean fIsActive = false;
	private boolean fIsCaseSensitive = false;
	private boolean fIsInvert = false;

	public String getDataSourceName() {
		return fDataSourceName;
	}

	public boolean getIsActive() {
		return fIsActive;
	}

	public boolean getIsCaseSensitive() {
		return fIsCaseSensitive;
	}

	public boolean getIsInvert() {
		return fIsInvert;
	}

	public String getXPath() {
		return fXPath;
	}

	public void setDataSourceName(String dataSourceName) {
		fDataSourceName = dataSourceName;
	}

	public void setIsActive(boolean isActive) {
		fIsActive = isActive;
	}

	public void setIsCaseSensitive(boolean isCaseSensitive) {
		fIsCaseSensitive = isCaseSensitive;
	}

	public void setIsInvert(boolean isInvert) {
		fIsInvert = isInvert;
	}

	public void setXPath(String xPath) {
		fXPath = xPath;
	}

}
