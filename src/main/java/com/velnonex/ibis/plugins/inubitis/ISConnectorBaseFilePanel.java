/*
 * Abstract wizard panel that edits one stored FileName property as two text fields, a directory
 * and a file name, plus a checkbox for the UseFileWildcardNameFromWF flag. On edit or view, the
 * stored path is split at its last separator. On save, the two parts are joined again and written
 * before the subclass's own fields. Validation, loading and saving are final here, so subclasses
 * can only add behaviour through validateFields, setFields and saveFields. Each of these runs
 * after the base step. The static cleanFCProperties helper lets other panels strip every file
 * connector key from a property handler.
 */
package com.velnonex.ibis.plugins.inubitis;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISPropertyHandler;

public abstract class ISConnectorBaseFilePanel extends ModuleEditorWizardBasePanel {

	private static final long serialVersionUID = 1L;
	/**
	 * base fields
	 */
	protected final IBISJTextField directoryName;
	protected final IBISJTextField fileName;
	protected final IBISJCheckBox useFileWildcardNameFromWFCheckBox;

	public ISConnectorBaseFilePanel() {
		directoryName = IBISComponentFactory.createTextField().withName("directoryName");
		directoryName.setHint(getLangString("HintWorkingDirectoryMissing"));
		fileName = IBISComponentFactory.createTextField().withName("fileName");
		fileName.setHint(getLangString("HintFileNameEmpty"));
		// Only the file name is mandatory; the directory field carries a hint but is never
		// checked.
		fileName.setMandatory(true);
		useFileWildcardNameFromWFCheckBox = IBISComponentFactory.createCheckBox(getLangString("FileConnectorUseWildcardNameFromWF"))
				.withName("useFileWildcardNameFromWFCheckBox");
	}

	@Override
	public final WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

		// A whitespace-only name counts as empty, so "  " still gets the missing-filename error.
		if (fileName.getText().trim().length() <= 0) {
			errors.addError(getLangString("FileConnectorMissingFilename"), fileName);
		}

		// Subclass checks add to the same error object after the base check, so the filename error
		// is listed first.
		validateFields(errors);

		return errors;
	}

	protected abstract void validateFields(WizardErrors errors);

	@Override
	public final void prepareElementsForModeEdit() {
		// Base fields load first, so setFields runs after the directory, file name and checkbox
		// already hold model values.
		setBaseFields();
		setFields();
	}

	@Override
	public final void prepareElementsForModeView() {
		setBaseFields();
		setFields();
	}

	private void setBaseFields() {
		// A missing FileName loads as empty and falls into the last branch, which leaves
		// directoryName unchanged and clears fileName.
		String origFileName = getModel().getProperty("FileName", "");

		// A backslash path is split before a slash path is tried. For example, "C:\data\in.xml"
		// gives directory "C:\data" and file "in.xml", while "/srv/in/a.xml" gives "/srv/in" and
		// "a.xml".
		if (origFileName.contains("\\")) {
			directoryName.setText(origFileName.substring(0, origFileName.lastIndexOf("\\")));
			fileName.setText(origFileName.substring(origFileName.lastIndexOf("\\") + 1));
		} else {
			if (origFileName.contains("/")) {
				directoryName.setText(origFileName.substring(0, origFileName.lastIndexOf("/")));
				fileName.setText(origFileName.substring(origFileName.lastIndexOf("/") + 1));
			} else {
				fileName.setText(origFileName);
			}
		}

		useFileWildcardNameFromWFCheckBox.setSelected(getModel().getBoolProperty("UseFileWildcardNameFromWF"));
	}

	/**
	 * Sets the fields specific to the subclass.
	 */
	protected abstract void setFields();

	@Override
	public final void savePanel() {
		String dirName = directoryName.getText().trim();
		// A separator is added only to a non-empty directory without a trailing one, and it
		// matches the directory's style: "C:\data" becomes "C:\data\" and "/srv/in" becomes
		// "/srv/in/". An empty directory stores the file name alone, which is not trimmed.
		if (!dirName.isEmpty() && !dirName.endsWith("/") && !dirName.endsWith("\\")) {
			if (dirName.contains("\\"))
				dirName += "\\";
			else
				dirName += "/";
		}
		getModel().setProperty("FileName", dirName + fileName.getText());
		// A disabled checkbox always stores false, whatever its selection.
		if(useFileWildcardNameFromWFCheckBox.isEnabled())
			getModel().setProperty("UseFileWildcardNameFromWF", useFileWildcardNameFromWFCheckBox.isSelected());
		else
			getModel().setProperty("UseFileWildcardNameFromWF", false);
		// Subclass saving runs last, so it can overwrite anything written above.
		saveFields();
	}

	protected abstract void saveFields();
	
	/**
	 * Removes the file connector keys in four groups: file, conditions, write and other. The
	 * function and login panels call it when the chosen connector role has no file panel.
	 */
	public static void cleanFCProperties(IBISPropertyHandler prop){
    	// file
		prop.removeProperty("FileName");
		prop.removeProperty("UseFileWildcardNameFromWF");
		prop.removeProperty("UseFileNameFromWF");
		prop.removeProperty("DeleteFile");
		prop.removeProperty("DeleteFileError");
		prop.removeProperty("MaxFileNumbers");
		// conditions
		prop.removeProperty("CheckExists");
		prop.removeProperty("CheckNotExistsXML");
		prop.removeProperty("CheckNotExists");
		prop.removeProperty("WildcardOrder");
		prop.removeProperty("WildcardSort");
		// write
		prop.removeProperty("AppendData");
		prop.removeProperty("OverwriteData");
		prop.removeProperty("DataPassThrough");
		prop.removeProperty("SafeWriting");
		prop.removeProperty("mkDirs");
		// other
		prop.removeProperty("RegExp");
		prop.removeProperty("RegExpExpression");
		prop.removeProperty("FileClearance");
		prop.removeProperty("FileClearanceInterval");
		prop.removeProperty("OutputStyle");
		prop.removeProperty("XMLEncoding");
		prop.removeProperty("XMLData");
		prop.removeProperty("XMLDataEncode");
		prop.removeProperty("XMLDataCompress");
		prop.removeProperty("DirectoriesInclusive");
		prop.removeProperty("DirectoriesRecursive");
	}

}
