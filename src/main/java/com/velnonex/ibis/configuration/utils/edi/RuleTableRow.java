/*
 * Holds one rule file with its selection flag, a display name taken from the file's name, and a
 * fixed validation result. The result is exposed both as a boolean through isValid and as
 * localized text from the resource bundle registered for RuleValidationResultsDialog.
 */
package com.velnonex.ibis.configuration.utils.edi;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;

import java.io.File;

/**
 * Data model for a distributed rule display.
 */
class RuleTableRow {

	private final ResourceManager bundle;
	private final boolean ruleValidationStatus;
	private final File ruleFile;
	private boolean selected;
	private String ruleFileName;

	RuleTableRow(boolean selected, File file, boolean ruleValidationStatus) {
		// Each row fetches the bundle keyed on the dialog class, so the status keys must exist in
		// the dialog's resources.
		bundle = ResourceManager.getInstance(RuleValidationResultsDialog.class, "bundle");
		this.selected = selected;
		this.ruleFile = file;
		this.ruleFileName = file.getName();
		this.ruleValidationStatus = ruleValidationStatus;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isValid(){
		return ruleValidationStatus;
	}

	public String getRuleFileName() {
		return ruleFileName;
	}

	public void setRuleFileName(String ruleFileName) {
		this.ruleFileName = ruleFileName;
	}

	public String getRuleValidationStatus() {
		// Looks up "RuleFile.Valid" or "RuleFile.Invalid" on every call rather than caching the
		// text.
		return ruleValidationStatus ? getLangString("RuleFile.Valid") : getLangString("RuleFile.Invalid");
	}

	public File getFile() {
		return ruleFile;
	}
	
	public void setSelected(Boolean selected) {
		// The argument is unboxed, so passing a null Boolean throws NullPointerException.
		this.selected = selected;
	}

	private String getLangString(final String key) {
		return bundle.getString(key);
	}
}
