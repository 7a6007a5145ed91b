/*
 * Supplies the file page of the user and user group export wizards, on top of the shared export
 * file panel. The export type chosen at construction decides the description, the file chooser
 * title and the default file name. The tag names come from the server tag list stored under the
 * user or group name. The page adds a settings group with a hint and a checkbox, selected by
 * default, for including repository data, and saves that choice into the wizard model next to
 * whatever the base panel stores.
 */
package com.velnonex.ibis.configuration.wizards.exports.users;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizardBaseFilePanel;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

public class ExportUserOrUserGroupPanel extends ExportWizardBaseFilePanel {

	public static final int EXPORT_TYPE_USER	= 1;
	public static final int EXPORT_TYPE_USERGROUP = 2;
	public static final String PROPERTY_KEY_EXPORTREPOSITORYDATA = "export_repository_data";
	
	private IBISJCheckBox fCkbExportRepositoryData;
	
	private IBISJLabel repositoryExportHint;

	private String fUserOrUserGroupName				= "";
	/**
	 * Defaults to user export; any value other than the two constants gives group texts and a file
	 * name without suffix.
	 */
	private int fExportType = EXPORT_TYPE_USER;
	
	private HintLabel repositoryHintLabel;

	public ExportUserOrUserGroupPanel(final String title, final String userOrUserGroupName, final int importType) {
		super(title);
		// Holds one of the EXPORT_TYPE constants, which decides every type-dependent text and the
		// file name suffix.
		fExportType = importType;
		fUserOrUserGroupName = userOrUserGroupName;
	}
	
	@Override
	protected void addAdditionalSettings(final JPanel panel) {
	
		final DialogGroupPanel settingsPanel = new DialogGroupPanel(getLangString("UserExport.SettingsTitle"));
		
		fCkbExportRepositoryData = IBISComponentFactory.createCheckBox(getLangString("UserExport.IncludeRepository")).withName("ExportRepositoryData");
		fCkbExportRepositoryData.setName("CheckBox:IncludeRepository");
		fCkbExportRepositoryData.setSelected(true);
		settingsPanel.addAsRow(fCkbExportRepositoryData);
		// Must run before the next row is added, because it creates repositoryHintLabel.
		createHintLabel();
		settingsPanel.addAsRow(repositoryHintLabel);
		
		panel.add(settingsPanel,BorderLayout.CENTER);
		
	}

	@Override
	public String getDescription() {
		if (isUserExport()) {
			return getLangString("UserExport.Description");
		} else {
			return getLangString("UserGroupExport.Description");
		}
	}

	private boolean isUserExport() {
		return fExportType == EXPORT_TYPE_USER;
	}
	
	private boolean isUserGroupExport() {
		return fExportType == EXPORT_TYPE_USERGROUP;
	}
	
	@Override
	public void savePanel() {
		super.savePanel();
		// Stored as a boolean, which the wizard reads back with a default of false.
		getModel().setProperty(PROPERTY_KEY_EXPORTREPOSITORYDATA, fCkbExportRepositoryData.isSelected());
	}
	
	@Override
	protected String getExportFileName() {
		String fileName = getUserOrUserGroupName();
		// The suffix follows the type, e.g. group sales gives sales.usergroup.zip; an unknown type
		// leaves the bare name.
		if (isUserExport()) {
			fileName += ".user.zip"; //$NON-NLS-1$
		}
		if (isUserGroupExport()) {
			fileName += ".usergroup.zip"; //$NON-NLS-1$
		}
		return fileName;
	}

	@Override
	protected String getFileChooserTitle() {
		if (isUserExport()) {
			return getLangString("UserExport"); //$NON-NLS-1$
		} else {
			return getLangString("UserGroupExport"); //$NON-NLS-1$
		}
	}

	@Override
	protected List<String> getTagNames() {
		final TagList tagList = ServerTaglists.getInstance().getTaglist(getUserOrUserGroupName());
		// When there is no tag list for this name, an empty list is returned instead of null.
		if (tagList != null) {
			return tagList.getTagNames();
		} else {
			return new Vector<String>(0);
		}
	}

	@Override
	protected String getTagPanelTitle() {
		return getLangString("WorkflowExport.dialog.tagsTitle");	
	}

	@Override
	protected String getTagPanelTitleWithRevision() {
		return getLangString("WorkflowExport.dialog.tagsTitle.Revision");	
	}

	@Override
	protected String getUserOrUserGroupName() {
		return fUserOrUserGroupName;
	}
	
	private void createHintLabel() {
		repositoryHintLabel = new HintLabel();
		repositoryHintLabel.setDescription(getLangString("UserExport.ExportRepository.Message"));
		repositoryHintLabel.setVisible(true);
	}
}
