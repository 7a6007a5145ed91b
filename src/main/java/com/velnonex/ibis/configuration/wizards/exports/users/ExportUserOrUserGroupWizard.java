/*
 * Runs the export of a single user or user group chosen in the user tree. Whether the node is a
 * user decides the name, the window title, the description, the server file type and the export
 * type given to its one panel. On finish it packs the name, the repository data choice and the tag
 * into a property string. It hands that string, with the target file, to the shared export finish.
 */
package com.velnonex.ibis.configuration.wizards.exports.users;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizard;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.awt.Dimension;

public class ExportUserOrUserGroupWizard extends ExportWizard {

	private static final String PANEL_EXPORT_USER_OR_USER_GROUP = "ExportUserOrUserGroupPanel";

	private final UserTreeNode node;

	public ExportUserOrUserGroupWizard(final UserTreeNode node) {
		this.node = node;
		// getWizardTitle, getUserOrGroupName and getImportType all read node, so node must be
		// assigned before the panel is built.
		addPanel(PANEL_EXPORT_USER_OR_USER_GROUP, new ExportUserOrUserGroupPanel(getWizardTitle(), getUserOrGroupName(), getImportType()));
	}

	@Override
	protected Dimension getWizardSize() {
		// The taller size when versioning is licensed matches the repository export wizard.
		if (CurrentUser.hasVersioningLicensed()) {
			return new Dimension(500, 400);
		} else {
			return new Dimension(500, 180);
		}
	}

	@Override
	protected String getWizardTitle() {
		return BasePanel.getLangString(getWizardTitleKey());
	}

	private String getWizardTitleKey() {
		String titleKey = "UserGroupExportDialogTitle";
		if (node.isUser()) {
			titleKey = "UserExportDialogTitle";
		}
		return titleKey;
	}
	
	@Override
	protected void finishWizard() {
		final IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("name",getUserOrGroupName());
		// A missing flag counts as not including repository data.
		ph.setProperty("includeRepository",getModel().getBoolProperty(ExportUserOrUserGroupPanel.PROPERTY_KEY_EXPORTREPOSITORYDATA, false));
		// The tag name defaults to empty when the model holds none.
		ph.setProperty("tagName", getModel().getProperty("property_export_tagname", ""));
		String dialogDescriptionKey = "UserGroupExportDialogDescription";
		String serverFileType = "user_group_export";
		if (node.isUser()) {
			dialogDescriptionKey = "UserExportDialogDescription";
			serverFileType = "user_export";
		}
		
		String exportFile = getModel().getProperty("property_export_file", "");
		finishExportWizard(exportFile, ph.saveToString(), serverFileType, getWizardTitleKey(), dialogDescriptionKey);
	}

	private int getImportType() {
		int importType = ExportUserOrUserGroupPanel.EXPORT_TYPE_USERGROUP;
		if (node.isUser()) {
			importType = ExportUserOrUserGroupPanel.EXPORT_TYPE_USER;
		}
		return importType;
	}

	private String getUserOrGroupName() {
		// The group name is the default and is replaced by the user name for user nodes.
		String name = node.getUserGroup();
		if (node.isUser()) {
			name = node.getUserName();
		}
		return name;
	}
	
	@Override
	public String getComponentName() {
		return "UserOrUserGroupExport";
	}

}
