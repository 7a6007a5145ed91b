package com.velnonex.ibis.configuration.wizards.exports.panels;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleTagTreeNode;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.versioning.Revision;
import com.velnonex.ibis.configuration.versioning.SelectTagTable;
import com.velnonex.ibis.configuration.versioning.SelectTagTableModel;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;

/**
 * Container that holds the tag selection of a module repository tree.
 * 
 */
public class TagInputPanel extends JPanel {

	private static final IBISTracer Tracer = IBISTracer.getTracer(TagInputPanel.class);

	/**
	 * HEAD is never taken from the tag list. It is added only by prepareComponents() or
	 * enableTagHead().
	 */
	public static final String TAG_HEAD = "HEAD";

	private SelectTagTable fSelectTagTable = null;

	private TagList fTagList = null;

	public TagInputPanel() {
		setLayout(new BorderLayout(5, 5));
		fSelectTagTable = new SelectTagTable(false, true);
		add(new TableDecorator(fSelectTagTable), BorderLayout.CENTER);
	}

	public SelectTagTable getSelectTagTable() {
		return fSelectTagTable;
	}

	/**
	 * Returns the name of the selected tag.
	 * 
	 * @return the selected tag name
	 */
	public String getTagName() {
		return fSelectTagTable.getSelectedTagName();
	}

	/**
	 * @return <code>true</code> if the tag list contains tag names
	 */
	public boolean hasTagNames() {
		if (fTagList == null) {
			return false;
		}
		return fTagList.hasTagNames();
	}

	/**
	 * Fills the tag table with the data from the tag list.
	 */
	private void prepareComponents() {
		Tracer.debug("prepareComponents()");
		((SelectTagTableModel) fSelectTagTable.getModel()).deleteAllRows();

		// Without revisions, HEAD is always the first row and is preselected. With revisions it
		// appears only after enableTagHead().
		if (!ServerConfiguration.isRevisionEnabled()) {
			fSelectTagTable.addEntry(TAG_HEAD, null, null, false);
			fSelectTagTable.setSelectedTagName(TAG_HEAD);
		}
		if ((fTagList != null) && fTagList.hasTagNames()) {
			for (String existingTagName : fTagList.getTagNames()) {
				if (ServerConfiguration.isRevisionEnabled()) {
					// A HEAD entry in the tag list is skipped in any letter case, so the table
					// never holds a second HEAD row. With revisions, only tags in the
					// TAG_RELEASE_ABLE state are listed.
					if (StringUtil.isSet(existingTagName) && !existingTagName.equalsIgnoreCase(TAG_HEAD)) {
						if (fTagList.getTagReleaseStates().containsKey(existingTagName)
								&& fTagList.getTagReleaseStates().get(existingTagName).equals(Revision.TagReleaseState.TAG_RELEASE_ABLE)) {
							// The last argument marks the owner's active tag.
							fSelectTagTable.addEntry(existingTagName, fTagList.getDescriptionOfTag(existingTagName), fTagList
									.getTagReleaseStates().get(existingTagName), existingTagName.equals(fTagList.getActiveTagName()));
						}
					}
				} else {
					if (StringUtil.isSet(existingTagName) && !existingTagName.equalsIgnoreCase(TAG_HEAD)) {
						fSelectTagTable.addEntry(existingTagName, fTagList.getDescriptionOfTag(existingTagName), fTagList
								.getTagReleaseStates().get(existingTagName), existingTagName.equals(fTagList.getActiveTagName()));
					}
				}
			}
		}
	}

	/**
	 * Adds the head tag to the table and selects it if revisions are enabled.
	 */
	public void enableTagHead() {
		// This must be called after setTagList, since prepareComponents() clears all rows. Each
		// call adds one more HEAD row.
		if (ServerConfiguration.isRevisionEnabled()) {
			fSelectTagTable.addEntry(TAG_HEAD, null, null, false);
			fSelectTagTable.setSelectedTagName(TAG_HEAD);
		}
	}

	/**
	 * Set the tag list from the data in the given module tree nodes. The selected nodes have
	 * information about the owning user or user group. This information can be used to request the
	 * tag list of the owner.
	 * 
	 * @param moduleTreeNodes
	 *            the selected module tree nodes
	 */
	public void setModuleTreeNodes(List<ModuleTreeNode> moduleTreeNodes) {
		// This only replaces the tag list. The table stays unchanged until setTagList is called.
		if (moduleTreeNodes == null) {
			fTagList = new TagList();
			return;
		}

		if (CurrentUser.hasVersioningLicensed()) {
			// A single tag node gets an empty list, because the node already names its tag.
			if ((moduleTreeNodes.size() == 1) && (moduleTreeNodes.get(0) instanceof ModuleTagTreeNode)) {
				fTagList = new TagList();
				return;
			}
			// Only the owner of the first node is used. The result may be null, which
			// hasTagNames() treats as having no tags.
			String userOrUserGroupName = moduleTreeNodes.get(0).getOwnerName();
			fTagList = ServerTaglists.getInstance().getTaglist(userOrUserGroupName);
		} else {
			fTagList = new TagList();
		}
	}

	/**
	 * Sets the tag list information and updates the tag table.
	 * 
	 * @param tagList
	 *            the new tag list
	 */
	public void setTagList(TagList tagList) {
		this.fTagList = tagList;
		prepareComponents();
	}

	public WizardErrors validatePanelWizardErrors() {
		WizardErrors errors = new WizardErrors(BasePanel.getLangString("Errors"));

		// A missing selection is the only error reported.
		if (StringUtil.isNotSet(fSelectTagTable.getSelectedTagName())) {
			errors.addError(BasePanel.getLangString("Revision.ErrorMessage.NoTagSelected"), this);
		}

		return errors;
	}

	/**
	 * Validates the components and gives error messages to the user.
	 * 
	 * @return <code>true</code> if the components contain errors.
	 */
	public boolean validatePanel() {

		// Shows the errors in a dialog and moves focus to the first faulty component. The result
		// is true when there are errors.
		WizardErrors errors = validatePanelWizardErrors();

		if (errors.existErrors()) {
			IBISMessage.getInstance().showError(this, errors.getErrorsAsString());
			if (errors.getFirstErrorComponent() != null) {
				ComponentUtils.requestFocus(errors.getFirstErrorComponent());
			}
		}
		return errors.existErrors();
	}
}
