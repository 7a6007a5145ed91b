package com.velnonex.ibis.configuration.wizards;

import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.wizards.exports.panels.TagInputPanel;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Abstract class for all wizard panels that require a <code>TagList</code> to be displayed.
 * Title and description are set automatically.
 *
 */
public abstract class AbstractTagListWizardPanel extends DefaultWizardBasePanel {

	public static final String PROPERTY_KEY_TAG_NAME = "tag_name";
	
	private TagInputPanel tagInputPanel;
	
	/**
	 * Constructor of <code>AbstractTagListWizardPanel</code>.
	 * Sets the title automatically (returned by {@link #getTitle()}).
	 */
	public AbstractTagListWizardPanel() {
		// getTitle() is overridable and runs during construction, so a subclass override must not
		// rely on its own fields, which are not yet initialized.
		setTitle(getTitle());
	}

	/**
	 * Meant to create and fill the <code>TagList</code> for the tag panel.
	 * @return A <code>TagList</code> containing the tags to offer for selection.
	 */
	public abstract TagList getTagList();
	
	/**
	 * Creates the surrounding panels with a <code>BorderLayout</code> type.
	 * The tag panel will be added to this main panel and, if set, also the additional settings panel
	 * (as <code>JPanel</code> returned by {@link #getAdditionalSettings()}).
	 */
	@Override
	protected void initializePanel() {
		// If no tag panel is added, the additional settings panel takes CENTER instead of SOUTH
		// (see getPanelBorderLayoutConstraint).
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		
		// add tag panel
		JPanel tagPanel = createTagPanel();
		if(tagPanel != null)
			panel.add(tagPanel, BorderLayout.CENTER);
		
		// add optional additional settings
		JPanel additionalSettingsPanel = getAdditionalSettings();
		if(additionalSettingsPanel != null)
			panel.add(additionalSettingsPanel, getPanelBorderLayoutConstraint(panel));
		
		addCentered(panel);
	}
	
	/**
	 * Creates the tag panel containing a {@link TagInputPanel}.<br>
	 * The title of the tag panel depends on whether revisions are enabled or not.
	 * @return tag panel
	 */
	protected JPanel createTagPanel() {
		String title = getLangString("ModuleExport.dialog.tagsTitle");
		// check for revisions
		if(ServerConfiguration.isRevisionEnabled())
			title = getLangString("ModuleExport.dialog.tagsTitle.Revision");
		// build panel
		DialogGroupPanel tagPanel = new DialogGroupPanel(title, new BorderLayout(5, 5));
		// This is the only place tagInputPanel is assigned; the null checks below cover subclasses
		// whose createTagPanel does not call this one.
		tagInputPanel = new TagInputPanel();
		tagPanel.add(tagInputPanel, BorderLayout.CENTER);
		return tagPanel;
	}
	
	/**
	 * Get a <code>BorderLayout</code> constraint for a new component.
	 * Returns 'CENTER' if the panel is still empty, otherwise 'SOUTH'.
	 * @param panel invoking panel
	 * @return <code>BorderLayout</code> directive
	 */
	private String getPanelBorderLayoutConstraint(JPanel panel) {
		// if nothing is added there is no need for using 'SOUTH'
		if(panel.getComponents().length == 0)
			return BorderLayout.CENTER;
		return BorderLayout.SOUTH;
	}
	
	/**
	 * Extracts all settings not related to tags.
	 * The returned <code>JPanel</code> is added to the initial panel of the wizard.<br>
	 * Default implementation does nothing and returns <b>null</b>.
	 * @return additional settings panel
	 */
	protected JPanel getAdditionalSettings() {
		return null;
	}

	/**
	 * Get the description with specific <code>String</code> array.
	 * @return The wizard description
	 */
	@Override
	public String getDescription() {
		return getLangString("AbstractTagListWizardPanel.Description", getDescriptionTypes());
	}
	
	/** @return An array with the wizard description fields */
	protected abstract String[] getDescriptionTypes();

	@Override
	public String getTitle() {
		return getLangString("AbstractTagListWizardPanel.Title");
	}
	
	@Override
	protected void prepareComponents() {
		// Nothing to do
	}
	
	@Override
	public void prepareElementsForModeNew() {
		if(tagInputPanel != null) {
			// With revisions enabled, a null or empty tag list is not pushed and the panel keeps
			// its current list; without revisions the list is set even when null.
			if(ServerConfiguration.isRevisionEnabled()) {
				if(isSet(getTagList()))
					tagInputPanel.setTagList(getTagList());
			} else
				tagInputPanel.setTagList(getTagList());
			// set selected tag name
			tagInputPanel.getSelectTagTable().setSelectedTagName(getInitialSelectedTagName());
		}
	}
	
	/**
	 * Fetches the name of the tag to select initially in the tag panel.<br>
	 * Default implementation returns "HEAD".<br>
	 * May be overridden by subclasses.
	 * @return initially selected tag name
	 */
	protected String getInitialSelectedTagName() {
		// AbstractDeploymentWizard.finishWizard treats "HEAD" as no tag and passes null to
		// doDeploy.
		return "HEAD";
	}
	
	private boolean isSet(TagList tagList) {
		return tagList != null && tagList.hasTagNames();
	}
	
	@Override
	public void savePanel() {
		// AbstractDeploymentWizard.finishWizard reads the tag back under this key and falls back
		// to "HEAD" when it is absent.
		if(tagInputPanel != null)
			getModel().setProperty(PROPERTY_KEY_TAG_NAME, tagInputPanel.getTagName());
	}

	@Override
	protected void setNextPanel() {
		// These names must match AbstractDeploymentWizard.PANEL_TAG_LIST and PANEL_DEPLOYMENT.
		getSequenceManager().setNext("TagListPanel", "DeploymentWizardPanel");
	}

	@Override
	public WizardErrors validatePanel() {
		if(tagInputPanel != null)
			return tagInputPanel.validatePanelWizardErrors();
		return new WizardErrors();
	}

	@Override
	public String getComponentName() {
		return "ServerSideValidationsWizard";
	}

}
