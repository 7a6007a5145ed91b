/*
 * Builds the single wizard page for exporting repository data: an optional tag selector, shown
 * only when versioning is licensed, sits above a zip file field prefilled with the given name.
 * Picking a tag rewrites the file name so the tag sits before the .zip ending, and leaving a tag
 * strips it again. Before display, prepareComponents loads the tag list from the selected
 * repository objects or tree nodes. On save, the file path and tag name go into the wizard model
 * under the two public keys, which the export wizard reads back when it finishes.
 */
package com.velnonex.ibis.configuration.wizards.exports.repository;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.RepositoryPanel;
import com.velnonex.ibis.configuration.repository.tree.DirectoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.ZipFileFilter;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.versioning.SelectTagTable;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.wizards.exports.panels.TagInputPanel;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ExportRepositoryDataFilePanel extends DefaultWizardBasePanel {

	public static final String PROPERTY_KEY_EXPORTFILE	= "export_file";
	public static final String PROPERTY_KEY_TAGNAME = "tag_name";

	private TagInputPanel fTagInputPanel;
	private FileField fExportFileField;
	/**
	 * Selected tree nodes; prepareComponents reads the first entry unconditionally, so the list
	 * must not be empty.
	 */
	private List<RepositoryTreeNode> fSelectedNodes;
	/**
	 * May be null or empty, in which case prepareComponents builds the tag list from the nodes
	 * instead.
	 */
	private List<RepositoryObject> fSelectedRepositoryObjects;
	private String fExportFileName;

	public ExportRepositoryDataFilePanel(final String title, final List<RepositoryObject> repositoryObjectList,
			final List<RepositoryTreeNode> nodes, final String exportFileName) {
		fSelectedNodes = nodes;
		fSelectedRepositoryObjects = repositoryObjectList;
		fExportFileName = exportFileName;
		setTitle(title);
	}

	@Override
	public String getDescription() {
		if (ServerConfiguration.isRevisionEnabled()) {
			return getLangString("ExportRepositoryDataWizard.Description.Revision") + "\n" + getLangString("ExportRepositoryDataWizard.NonRecursiveHint");
		} else {
			return getLangString("ExportRepositoryDataWizard.Description") + "\n" + getLangString("ExportRepositoryDataWizard.NonRecursiveHint");
		}
	}

	@Override
	protected void initializePanel() {
		final JPanel panel = new JPanel(new BorderLayout(5, 5));

		// revision
		if (CurrentUser.hasVersioningLicensed()) {
			// Without this call fTagInputPanel stays null, and prepareComponents, savePanel and
			// validatePanel all skip their tag handling.
			panel.add(createTagPanel(), BorderLayout.CENTER);
		}
		panel.add(createChooseFilePanel(), BorderLayout.SOUTH);

		addCentered(panel);
	}

	private Component createChooseFilePanel() {
		final DialogGroupPanel filePanel = new DialogGroupPanel(getLangString("ExportRepositoryDataFilePanel.Panel.RepositoryData"));

		fExportFileField = new FileField(getLangString("File") + ":", 1);
		fExportFileField.setFileChooserDialogTitle(getLangString("Repository.Export.FileChooserTitle"));
		fExportFileField.setFileFilter(new ZipFileFilter());
		fExportFileField.setFileName(fExportFileName);

		filePanel.addAsRow(fExportFileField);

		return filePanel;
	}

	private Component createTagPanel() {
		final DialogGroupPanel tagPanel = new DialogGroupPanel(ServerConfiguration.isRevisionEnabled() ? getLangString("WorkflowExport.dialog.tagsTitle.Revision") : getLangString("WorkflowExport.dialog.tagsTitle"), new BorderLayout(5, 5));

		fTagInputPanel = new TagInputPanel();
		fTagInputPanel.getSelectTagTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate events while the selection is still changing, so the file
				// name is rewritten once per settled selection.
				if (e.getValueIsAdjusting()) {
					return;
				}

				SelectTagTable table = fTagInputPanel.getSelectTagTable();
				int selectedRow = table.getSelectedRow();
				int deselectedRow = -1;
				// The event range covers the rows whose state changed; whichever end is not the
				// current selection is taken as the row just left.
				if (e.getFirstIndex() != selectedRow) {
					deselectedRow = e.getFirstIndex();
				} else {
					deselectedRow = e.getLastIndex();
				}

				final String selectedTagName = table.getSelectedTagName();
				String fileName = getExportFileField().getFile();

				// remove previous one if somehow in filename
				if (deselectedRow != -1) {
					// Column 1 is read as that row's tag name.
					String tagName = (String)table.getValueAt(deselectedRow, 1);
					if (tagName != null) {
						String wfDefaultEnd = ".zip";
						if (fileName.endsWith(tagName + wfDefaultEnd)) {
							// The extra -1 also drops the dot before the tag, e.g. data.v1.zip
							// with tag v1 gives 11 - (2 + 4) - 1 = 4, so data plus .zip.
							fileName = fileName.substring(0,
									fileName.length() - (tagName.length() + wfDefaultEnd.length()) - 1)
									+ wfDefaultEnd;
							getExportFileField().setFilePath(fileName);
						}
					}
				}
				// HEAD is never added to the file name, and the short-circuit keeps the selected
				// name from being compared when no row is selected.
				if (selectedRow != -1 && !selectedTagName.equals("HEAD")) {
					String wfDefaultEnd = ".zip";
					// Only names ending in .zip get the tag inserted, e.g. data.zip with tag v2
					// becomes data.v2.zip.
					if (fileName.endsWith(wfDefaultEnd)) {
						fileName = fileName.substring(0, fileName.length() - wfDefaultEnd.length()) + "."
								+ selectedTagName + wfDefaultEnd;
						getExportFileField().setFilePath(fileName);
					}
				}

			}
		});
		tagPanel.add(fTagInputPanel, BorderLayout.CENTER);

		return tagPanel;
	}

	FileField getExportFileField() {
		return fExportFileField;
	}

	@Override
	protected void prepareComponents() {
		TagList tagList;
		if (fTagInputPanel != null) {
			// The tag list has three sources: the passed objects, else the repository panel's
			// current selection when the first node is a directory, else the first node alone.
			if (fSelectedRepositoryObjects != null && !fSelectedRepositoryObjects.isEmpty()) {
				tagList = RepositoryTreeUtil.getTaglistWithAllAttrsFromRepositoryObjects(
						fSelectedRepositoryObjects, fSelectedNodes.get(0));
			} else if (fSelectedNodes.get(0) instanceof DirectoryTreeNode) {
				RepositoryPanel repositoryPanel = BasePanel.getRepositoryPanel();
				tagList = RepositoryTreeUtil.getTaglistWithAllAttrsFromRepositoryObjects(
						repositoryPanel.getSelectedRepositoryObjects(), fSelectedNodes.get(0));
			} else {
				tagList = RepositoryTreeUtil.getTaglistWithAllAttrsFromRepositoryObjects(fSelectedNodes.get(0));
			}
			fTagInputPanel.setTagList(tagList);
			// && binds tighter than ||, so HEAD becomes selectable when either the first object or
			// the first node is inside global.
			if (null != fSelectedRepositoryObjects && !fSelectedRepositoryObjects.isEmpty()
					&& fSelectedRepositoryObjects.get(0).insideGlobal() || !fSelectedNodes.isEmpty()
					&& fSelectedNodes.get(0).insideGlobal()) {
				fTagInputPanel.enableTagHead();
			}
		}
	}

	@Override
	public void savePanel() {
		// Stored under keys the export wizard reads back by literal name, so both sides must
		// change together.
		getModel().setProperty(PROPERTY_KEY_EXPORTFILE, fExportFileField.getFile());
		if (fTagInputPanel != null) {
			getModel().setProperty(PROPERTY_KEY_TAGNAME, fTagInputPanel.getTagName());
		}
	}

	@Override
	public WizardErrors validatePanel() {
		WizardErrors ret = new WizardErrors();

		if (fTagInputPanel != null) {
			WizardErrors tagErrors = fTagInputPanel.validatePanelWizardErrors();
			// Any tag error is reported as one fixed message tied to the tag panel, not as the
			// individual errors.
			if (tagErrors.existErrors()) {
				ret.addError(BasePanel.getLangString("Revision.ErrorMessage.NoTagSelected.Export"), fTagInputPanel);
			}
		}

		WizardErrors fileErrors = fExportFileField.validateFileFieldWizardErrors();
		// File errors are copied over as plain messages, without a component attached.
		if (fileErrors != null) {
			for (String error : fileErrors.getErrors()) {
				ret.addError(error);
			}
		}
		return ret;
	}

}
