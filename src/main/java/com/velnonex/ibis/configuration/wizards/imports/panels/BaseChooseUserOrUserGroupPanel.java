/*
 * Provides the common user-or-group target panel for import wizards. It fills the target tree with
 * the current user's chain of groups and builds an optional settings panel of checkboxes, a
 * comment area and a password field. On save it writes whatever controls exist into the wizard
 * model, and on validation it checks the password and the user's rights to the chosen target.
 * Subclasses change which parts appear by overriding the description getters,
 * isTechnicalDiagramImport and isUserCommentRequired, or by calling the public add methods on a
 * panel of their own. Each control field stays null until its add method runs, and savePanel and
 * validatePanel skip null ones.
 */
package com.velnonex.ibis.configuration.wizards.imports.panels;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.actions.LocalModulePublishAction;
import com.velnonex.ibis.configuration.ui.GridBagConstraintsFactory;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.GradientDescriptionPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.dom4j.Element;

/**
 * New Panel for import dialogs to choose the user/usergroup the data
 * should be imported to
 *
 */
public class BaseChooseUserOrUserGroupPanel extends ChooseUserOrUserGroupPanel {

	/**
	 * Used both as the checkbox's component name and as the language key of the rename label.
	 */
	public static final String RENAME_CREATE_MODULE_FOR_NON_SYS_CONN = "RenameCreateModuleForNonSysConn";

	private static final String IMPORT_NO_RIGHTS = "ImportNoRights";

	private IBISJCheckBox ckbImportModulesToSameGroup;

	private IBISJCheckBox ckbUnlockWorkflowAndModules;

	private IBISJCheckBox ckbDeactivateAllWorkflowDuringImport;

	private IBISJCheckBox ckbActivateAllWorkflowDuringImport;

	private IBISJCheckBox ckbSourceStatusAllWorkflowDuringImport;

	private IBISJTextArea workflowImportCommentTextArea;

	private IBISJCheckBox ckbRenameCreateModuleForNonSysConn;

	/**
	 * Static, so one value is shared by every panel instance; createPasswordPanel shows the user
	 * hint when it is 0 and the group hint for any other value.
	 */
	private static int importSelection;

	private IBISJPasswordField passwordName;

	@Override
	protected void createUserOrUserGroupTreeDocument(final Element rootElement) {
		// node moves down with each added element, so the tree nests super group, then group, then
		// user. For example, super group A and group B give group A containing group B containing
		// the user.
		Element node = rootElement;
		if (StringUtil.isSet(CurrentUser.getSuperGroup())) {
			node = node.addElement("group").addText(CurrentUser.getSuperGroup());
		}
		// The group is skipped when it matches the super group ignoring case, so the same name
		// does not appear twice in the chain.
		if (StringUtil.isSet(CurrentUser.getGroup())
				&& !CurrentUser.getGroup().equalsIgnoreCase(CurrentUser.getSuperGroup())) {
			node = node.addElement("group").addText(CurrentUser.getGroup());
		}
		if (!CurrentUser.isUsingAdditionalUserGroup()) {
			node.addElement("user").addText(CurrentUser.getName());
		}
	}

	@Override
	protected DialogGroupPanel getSouthPanel() {
		// Returns null, meaning no settings panel, unless the user may unlock checked-out diagrams
		// or the import is a technical one. In this class isTechnicalDiagramImport is false, so
		// only the unlock right counts.
		if (!currentUserCanUnlock() && !isTechnicalDiagramImport()) {
			return null;
		}

		final DialogGroupPanel southPanel = createSouthPanel();
		if (isUserCommentRequired()) {
			addWorkflowOrModuleImportCommentPanel(southPanel);
		}
		if (currentUserCanUnlock()) {
			addUnlockWorkflowsAndModulesCheckBox(southPanel);
		}

		if (isTechnicalDiagramImport()) {
			addModulesToSameGroupCheckBox(southPanel);
		}

		return southPanel;
	}

	/**
	 * Subclasses call this to build their own settings panel when the base returns null.
	 */
	protected DialogGroupPanel createSouthPanel() {
		return new DialogGroupPanel(BasePanel.getLangString("ImportARISFilePanel.Panel.ImportSettings"));
	}

	public boolean isTechnicalDiagramImport() {
		return false;

	}

	public boolean isUserCommentRequired() {
		return false;
	}

	private final IBISPropertyHandler propertyHandler = new IBISPropertyHandler();

	/**
	 * Each panel keeps its own property handler; savePanel writes to the model passed in, not to
	 * this one.
	 */
	public IBISPropertyHandler getModel() {
		return propertyHandler;
	}

	protected void addModulesToSameGroupCheckBox(final DialogGroupPanel panel) {
		this.ckbImportModulesToSameGroup = IBISComponentFactory
				.createCheckBox(BasePanel.getLangString("ImportModuleToSameGroup")).withName("ImportModulesToSameGroup");
		final InfoButtonWithBalloonTip infoButton = new InfoButtonWithBalloonTip(
				BasePanel.getLangString("ImportModuleToSameGroup.Description"));
		// createPasswordPanel adds its rows before the checkbox, so when no comment is required
		// the password field appears above the same-group option.
		if (!isUserCommentRequired())
			createPasswordPanel(panel);
			
		addComponentWithInfoButton(this.ckbImportModulesToSameGroup, infoButton, panel);
	}

	private Component createPasswordPanel(final DialogGroupPanel panel) {

		// When switched on, the configured initial password prefills the mandatory field, so the
		// empty-password check fails only if the user clears it.
		final boolean userInitialPassword = ServerConfiguration.getProperty(ServerConfiguration.UserInitialPassword).booleanValue();
		final String userInitialPasswordValue = ServerConfiguration.getProperty(ServerConfiguration.UserInitialPasswordValue).getStringValue();
		GradientDescriptionPanel permissionHintPanel;
		if (importSelection == 0) {
			permissionHintPanel = new GradientDescriptionPanel(BasePanel.getLangString("ImportUserOrUsergroupFilePanel.User.secretKey"));
		} else {
			permissionHintPanel = new GradientDescriptionPanel(BasePanel.getLangString("ImportUserOrUsergroupFilePanel.UserGroup.secretKey"));
		}
		panel.addAsRow(permissionHintPanel);
		final IBISJLabel pwdTitle= new IBISJLabel("Password:");
		panel.add(pwdTitle);
		this.passwordName = IBISComponentFactory.createPasswordField().withName("Password");
		this.passwordName.setMandatory(true);
		if (userInitialPassword) {
			this.passwordName.setText(userInitialPasswordValue);
		}
		panel.addAsRow(this.passwordName);
		return panel;
	}

	private void addUnlockWorkflowsAndModulesCheckBox(final DialogGroupPanel panel) {
		this.ckbUnlockWorkflowAndModules = IBISComponentFactory
				.createCheckBox(getImportAndUnlockDiagramsAndModulesDescription()).withName("UnlockWorkflowAndModules");
		final InfoButtonWithBalloonTip infoButton = new InfoButtonWithBalloonTip(
				getImportAndUnlockDiagramsAndModulesInfoDescription());
		addComponentWithInfoButton(this.ckbUnlockWorkflowAndModules, infoButton, panel);
	}

	public void addWorkflowOrModuleImportCommentPanel(final DialogGroupPanel panel) {
		// Creates the 3-row, 35-column comment area that savePanel stores under
		// user_import_comments. The horizontal scroll bar is off, and the minimum size is the
		// area's preferred size, so the box does not shrink below it.
		this.workflowImportCommentTextArea = IBISComponentFactory.createTabTextArea(3, 35).withName("CheckinComment");
		final JScrollPane checkinCommentScrollPane = ScrollPaneFactory.createScrollPane(this.workflowImportCommentTextArea);
		checkinCommentScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		checkinCommentScrollPane.setMinimumSize(this.workflowImportCommentTextArea.getPreferredSize());
		panel.addAsRow("WorkflowVersionDialog.comment", checkinCommentScrollPane);
	}

	public void addActivateOrDeactivateAllWorkflowDuringImport(final DialogGroupPanel groupPanel) {
		final IBISJPanel activateOrDeactivateWorkflowPanel = IBISComponentFactory
				.createPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)).withName("activateDeactivateWorkflowPanel");
		this.ckbActivateAllWorkflowDuringImport = IBISComponentFactory
				.createCheckBox(BasePanel.getLangString("WorkflowImportAlwaysActivate")).withName("WorkflowImportAlwaysActivate");
		this.ckbDeactivateAllWorkflowDuringImport = IBISComponentFactory
				.createCheckBox(BasePanel.getLangString("WorkflowImportAlwaysDeactivate")).withName("WorkflowImportAlwaysDeactivate");
		this.ckbSourceStatusAllWorkflowDuringImport = IBISComponentFactory
				.createCheckBox(BasePanel.getLangString("WorkflowTargetAlwaysActivate")).withName("WorkflowTargetAlwaysActivate");
		activateOrDeactivateWorkflowPanel.add(this.ckbActivateAllWorkflowDuringImport);
		activateOrDeactivateWorkflowPanel.add(this.ckbDeactivateAllWorkflowDuringImport);
		activateOrDeactivateWorkflowPanel.add(this.ckbSourceStatusAllWorkflowDuringImport);
		// Each of the three boxes clears the other two when ticked, so at most one of them is
		// selected; for example, ticking the first after the second leaves only the first set.
		enableOrDisableActivateOrDeactivateOption(this.ckbDeactivateAllWorkflowDuringImport,
				this.ckbActivateAllWorkflowDuringImport, this.ckbSourceStatusAllWorkflowDuringImport);
		enableOrDisableActivateOrDeactivateOption(this.ckbActivateAllWorkflowDuringImport,
				this.ckbDeactivateAllWorkflowDuringImport, this.ckbSourceStatusAllWorkflowDuringImport);
		enableOrDisableActivateOrDeactivateOption(this.ckbSourceStatusAllWorkflowDuringImport,
				this.ckbActivateAllWorkflowDuringImport, this.ckbDeactivateAllWorkflowDuringImport);
		groupPanel.addAsRow(activateOrDeactivateWorkflowPanel);
	}
	
	public void addRenameCreateModuleForNonSysConnCheckBox(final DialogGroupPanel southPanel){
		this.ckbRenameCreateModuleForNonSysConn = IBISComponentFactory.createCheckBox().withName(RENAME_CREATE_MODULE_FOR_NON_SYS_CONN);
		// Starts unticked, so rename_create_module_fornonsysconn is saved as false unless the user
		// ticks it.
		this.ckbRenameCreateModuleForNonSysConn.setSelected(false);
		final InfoButtonWithBalloonTip infoButton = new InfoButtonWithBalloonTip(getRenameCreateModuleForNonSysConnInfoDescription());
		final MultilineLabel renameLabel = new MultilineLabel(BasePanel.getLangString(RENAME_CREATE_MODULE_FOR_NON_SYS_CONN));
		final IBISJPanel checkBoxPanel = new IBISJPanel(new GridBagLayout());
		checkBoxPanel.add(this.ckbRenameCreateModuleForNonSysConn, GridBagConstraintsFactory.create(0, 0, GridBagConstraints.WEST));
		checkBoxPanel.add(renameLabel, GridBagConstraintsFactory.create(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER, 0, 4));
		checkBoxPanel.add(infoButton, GridBagConstraintsFactory.create(0, 2, GridBagConstraints.EAST));
		southPanel.addAsRow(checkBoxPanel);
	}

	private void enableOrDisableActivateOrDeactivateOption(final IBISJCheckBox selectedCB, final IBISJCheckBox optionOneCB,
			final IBISJCheckBox optionTwoCB) {
		// Only ticking clears the others; unticking leaves them alone. Clearing the others fires
		// their listeners with nothing selected, so the change does not cascade.
		selectedCB.addItemListener(e -> {
			if (selectedCB.isSelected()) {
				optionOneCB.setSelected(false);
				optionTwoCB.setSelected(false);
			}
		});
	}

	protected String getImportAndUnlockDiagramsAndModulesDescription() {
		return BasePanel.getLangString("ImportAndUnlockDiagramsAndModules");
	}

	protected String getImportAndUnlockDiagramsAndModulesInfoDescription() {
		return BasePanel.getLangString("ImportAndUnlockDiagramsAndModules.Info");
	}
	
	protected String getRenameCreateModuleForNonSysConnInfoDescription() {
		return BasePanel.getLangString("RenameCreateModuleForNonSysConn.Info");
	}

	protected void addComponentWithInfoButton(final Component component, final InfoButtonWithBalloonTip infoButton,
			final DialogGroupPanel panel) {
		final IBISJPanel checkBoxPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		checkBoxPanel.add(component);
		checkBoxPanel.add(infoButton);
		panel.addAsRow(checkBoxPanel);
	}

	private boolean currentUserCanUnlock() {
		final boolean isOptionOn = ServerConfiguration.isBlockDiagramOnCheckout();
		final boolean hasUserRight = CurrentUser.hasUseRight("unlock_checkout_diagram");
		return isOptionOn && hasUserRight;
	}

	@Override
	public void savePanel(final IBISPropertyHandler model) {
		// The base class saves its part first. Each option below is written only when its control
		// was created, so options this panel never showed leave their keys absent from the model.
		super.savePanel(model);

		if (null != this.ckbImportModulesToSameGroup) {
			model.setProperty("import_modules_to_same_group", this.ckbImportModulesToSameGroup.isSelected());
		}

		if (null != this.ckbUnlockWorkflowAndModules) {
			model.setProperty("unlock_diagrams_and_modules", this.ckbUnlockWorkflowAndModules.isSelected());
		}

		if (null != this.workflowImportCommentTextArea) {
			model.setProperty("user_import_comments",
					LocalModulePublishAction.getValidCheckInComment(this.workflowImportCommentTextArea.getText()));
		}

		if (null != this.ckbDeactivateAllWorkflowDuringImport) {
			model.setProperty("deactivate_workflow_during_import", this.ckbDeactivateAllWorkflowDuringImport.isSelected());
		}

		if (null != this.ckbActivateAllWorkflowDuringImport) {
			model.setProperty("activate_workflow_during_import", this.ckbActivateAllWorkflowDuringImport.isSelected());
		}
		
		if(null != this.ckbRenameCreateModuleForNonSysConn) {
			model.setProperty("rename_create_module_fornonsysconn", this.ckbRenameCreateModuleForNonSysConn.isSelected());
		}

		if (null != this.ckbSourceStatusAllWorkflowDuringImport) {
			model.setProperty("source_status_workflow_during_import", this.ckbSourceStatusAllWorkflowDuringImport.isSelected());
		}
		if (this.passwordName != null) {
			// The password is stored as a plain string built from the field's char array.
			model.setProperty("secret_key", String.valueOf(this.passwordName.getPassword()));
		}

	}

	@Override
	public WizardErrors validatePanel() {
		// Checks run in order and stop at the first failing stage: base validation, then the
		// password, then the rights to the target.
		final WizardErrors errors = super.validatePanel();
		if (errors.existErrors()) {
			return errors;
		}
		// Applies only when createPasswordPanel built the field; the message is fixed English
		// text, not a language key.
		if(this.passwordName != null && String.valueOf(this.passwordName.getPassword()).isEmpty()) {
			errors.addError("Password field can not to be empty!");
			return errors;
		}
		validateUserRights(errors);
		return errors;
	}

	protected void validateUserRights(final WizardErrors errors) {
		// Compares the selected node's text with the super group, the group and the user name, in
		// that order, and checks the matching right. The first match decides, so a node named like
		// both groups is judged by the super group right, and a node matching none passes.
		if (getSelectedUserOrUserGroup() == null) {
			errors.addError(BasePanel.getLangString(IMPORT_NO_RIGHTS), getUserTree());
		} else if (getSelectedUserOrUserGroup().toString().equals(CurrentUser.getSuperGroup())
				&& !CurrentUser.canCreateWorkflowsInHisSuperUserGroup()) {
			errors.addError(BasePanel.getLangString(IMPORT_NO_RIGHTS), getUserTree());
		} else if (getSelectedUserOrUserGroup().toString().equals(CurrentUser.getGroup())
				&& !CurrentUser.canCreateWorkflowsInHisUserGroup()) {
			errors.addError(BasePanel.getLangString(IMPORT_NO_RIGHTS), getUserTree());
		} else if (getSelectedUserOrUserGroup().toString().equals(CurrentUser.getName())
				&& !CurrentUser.canManageWorkflowsInHisUser()) {
			errors.addError(BasePanel.getLangString(IMPORT_NO_RIGHTS), getUserTree());
		}
	}

	public static int getImportSelection() {
		return importSelection;
	}


	/**
	 * Changes the value for every panel instance; it must be set before the password panel is
	 * built for the matching hint to show.
	 */
	public static void setImportSelection(int importSelection) {
		BaseChooseUserOrUserGroupPanel.importSelection = importSelection;
	}

}
