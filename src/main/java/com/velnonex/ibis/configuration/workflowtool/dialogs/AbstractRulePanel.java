/*
 * A Swing panel that lets the user pick, create, edit or remove one business rule from the
 * repository, filtered to a given set of rule types and loaded in a given version tag. Every route
 * ends in setBpmRule: the browse dialog, the create actions (through loadBpmRule on the new
 * object's UUID), the edit dialog and the delete button. setBpmRule stores the rule, refreshes the
 * name field, rebuilds the button row and fires SELECTED_RULE_PROPERTY. Editing marks the
 * repository object in use while the edit dialog is open and clears the mark in a finally block.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.wizard.StandardPanelsModuleEditorWizard;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.repository.content.BpmRuleSet;
import com.velnonex.ibis.configuration.repository.content.BpmRuleUtil;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.BpmRulesRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.BpmRulesTableModel;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.actions.BpmRuleSetAddAction;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.actions.SingleBpmRuleAddAction;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.actions.SingleBpmRuleInstanceAddAction;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs.AbstractBpmRuleDialog;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs.BpmRuleSetDialog;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs.SingleBpmRuleDialog;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.RolloverMenuButton;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Subclasses can change behaviour through the protected hooks isShowRuleEditButton, getEditDialog,
 * editRule, updateRuleDataFields and openRepositoryRuleDialog, and can place
 * ruleNameComponentContainer in their own layout.
 */
public abstract class AbstractRulePanel extends DialogPanel {

    private static final long serialVersionUID = 1L;

	private static final IBISTracer TRACER = IBISTracer.getTracer(AbstractRulePanel.class);

	public static final ImageIcon VERSION_TAGS_ICON = ImageServer.getInstance().getImageIcon("16x16/colored/validation_karo_yellow_16.png");

	/** a property of this name is fired, when the selected Business rule has changed */
	public static final String SELECTED_RULE_PROPERTY = "SelectedBusinessRule";

	/**
	 * Used three ways: to filter the rows of the browse dialog, to reject a picked rule of another
	 * type, and as the selectable types of the three create actions.
	 */
	private final Set<RuleData.Type> ruleTypes;

	/** the selected business rule */
	private BpmRule selectedBpmRule;

	/**
	 * Passed to every BpmRuleAccess.get call, so all rules shown or selected here are loaded in
	 * this version tag.
	 */
	private final String tagName;

	/**
	 * Picks the default folder for new rules, "/Root/" plus the current group when true or the
	 * current user name when false, and is also handed to the browse dialog.
	 */
	private final boolean ruleUsedInGroupContext;

	private IBISJTextField ruleNameField;

	private BrowsableTextComponent ruleNameComponent;

	private RolloverMenuButton createRuleButton;
	private IBISImageButton editRuleButton;
	private IBISImageButton deleteRuleButton;

	protected JPanel ruleNameComponentContainer;

	/**
	 * Parent of the create actions and source of the edit dialog's frame; getEditDialog casts it
	 * to Frame unless it is a StandardPanelsModuleEditorWizard, so it must be one of those two.
	 */
	private final Component owner;

	/**
	 * create a new rule panel
	 *
	 * @param forRuleTypes Only rules of these types show up
	 * @param tagName The rule's versionTag
	 * @param ruleUsedInGroupContext If true, add rules to group folder instead of user folder
	 * @param owner The owner component
	 */
	public AbstractRulePanel(Set<RuleData.Type> forRuleTypes, String tagName, boolean ruleUsedInGroupContext, Component owner){
	 	/** Default layout is PropertyLayout */
		this(forRuleTypes, tagName, ruleUsedInGroupContext, new PropertyLayout(), owner);
	}

	/**
	 * create a new rule panel
	 *
	 * @param forRuleTypes Only rules of these types show up
	 * @param tagName The rule's versionTag
	 * @param ruleUsedInGroupContext If true, add rules to group folder instead of user folder
	 * @param layout The layout to be used
	 * @param owner The owner component
	 */
	public AbstractRulePanel(Set<RuleData.Type> forRuleTypes, String tagName, boolean ruleUsedInGroupContext, LayoutManager layout, Component owner) {
		super(layout);
		this.ruleTypes = forRuleTypes;
		this.tagName = tagName;
		this.ruleUsedInGroupContext = ruleUsedInGroupContext;
        this.owner = owner;
		// Runs after all final fields are set, because the popup menu built here reads ruleTypes,
		// owner and ruleUsedInGroupContext.
		initFields();
	}


	private void initFields() {
		this.ruleNameField = IBISComponentFactory.createTextField().withName("RuleName");
		// Read-only; its text is only written by updateRuleDataFields from the selected rule's
		// name.
		this.ruleNameField.setEditable(false);
		this.ruleNameComponent =
				new BrowsableTextComponent(this.ruleNameField, getLangString("RulePanel.SelectRule"), new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						BpmRule bpmRule = openRepositoryRuleDialog();
						// openRepositoryRuleDialog returns null on cancel, on a load failure or on
						// a wrong rule type, and in all these cases the current selection is kept.
						if (bpmRule != null) {
							setBpmRule(bpmRule);
						}
					}
				});

		this.createRuleButton = IBISComponentFactory.createRolloverMenuButton(initPopupMenuForCreateRuleButton()).withName("CreateRule");
		this.createRuleButton.showAsImageButton();
		this.createRuleButton.setToolTipText(BasePanel.getLangString("RulePanel.CreateRule"));
		this.createRuleButton.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_new-multi_16.png"));

		this.editRuleButton =  IBISComponentFactory.createImageButton(
				IconConstants.CONTEXT_MENU_EDIT, BasePanel.getLangString("RulePanel.EditRule")).withName("EditRule");
		this.editRuleButton.addActionListener(e -> editRule());
		// Shown according to the subclass hook, but disabled until showHideDeleteAndEditRuleButton
		// finds a selected rule the user may edit.
		this.editRuleButton.setVisible(isShowRuleEditButton());
		this.editRuleButton.setEnabled(false);

		this.deleteRuleButton =
				IBISComponentFactory.createImageButton(
						IconConstants.CONTEXT_MENU_DELETE_16, BasePanel.getLangString("DeMultiplexerEditorPanelDeleteCondition")).withName("DeleteRule");
		// Only drops the selection in this panel through clear(); the repository object itself is
		// not touched.
		this.deleteRuleButton.addActionListener(e -> clear());
		this.deleteRuleButton.setEnabled(false);

		this.ruleNameComponentContainer = new JPanel(new BorderLayout());
		// Initial row; showHideDeleteAndEditRuleButton replaces this content whenever the
		// selection or enabled state changes.
		this.ruleNameComponentContainer.add(DialogPanel.createRow(
				new DlgCellFilled(this.ruleNameComponent),
				new DlgCellSmallButton(this.createRuleButton),
				new DlgCellSmallButton(this.editRuleButton),
				new DlgCellSmallButton(this.deleteRuleButton)), BorderLayout.CENTER);
	}


	/**
	 * Create the PopUpMenu for the CreateRuleButton
	 */
	private JPopupMenu initPopupMenuForCreateRuleButton() {
		ISPopupMenu newRulePopupMenu = new ISPopupMenu();

		// Computed once when the menu is built, so all three actions share the same folder, e.g.
		// "/Root/" followed by the group name when the panel is used in group context.
		String defaultRepositoryDirectory = "/Root/"+ (this.ruleUsedInGroupContext ? CurrentUser.getGroup() : CurrentUser.getName());

		// Each of the three actions overrides the default folder and, once the object exists,
		// calls loadBpmRule with its UUID so the new rule becomes the selection and the property
		// change fires.
		SingleBpmRuleAddAction singleBpmRuleAddAction = new SingleBpmRuleAddAction(owner) {
			@Override
			public String getDefaultDirectoryPathForNewObject() {
				return defaultRepositoryDirectory;
			}

			@Override
			protected void afterRepositoryObjectCreated(String repositoryUuid) {
				loadBpmRule(repositoryUuid);
			}
		};
		singleBpmRuleAddAction.setSelectableRuleTypes(ruleTypes);
		singleBpmRuleAddAction.putValue(Action.NAME, BasePanel.getLangString("RulePanel.CreateRule.SingleRule"));
		IBISJMenuItem addSingleRuleMenuItem = new IBISJMenuItem(singleBpmRuleAddAction);
		newRulePopupMenu.add(addSingleRuleMenuItem);

		SingleBpmRuleInstanceAddAction singleBpmRuleInstanceAddAction = new SingleBpmRuleInstanceAddAction(owner) {
			@Override
			public String getDefaultDirectoryPathForNewObject() {
				return defaultRepositoryDirectory;
			}

			@Override
			protected BpmRule getSelectedBpmRule() {
				// The instance action gets no selected rule from this panel, even when one is
				// selected here.
				return null;
			}

			@Override
			protected void afterRepositoryObjectCreated(String repositoryUuid) {
				loadBpmRule(repositoryUuid);
			}
		};
		singleBpmRuleInstanceAddAction.setSelectableRuleTypes(ruleTypes);
		singleBpmRuleInstanceAddAction.putValue(Action.NAME, BasePanel.getLangString("RulePanel.CreateRule.SingleRuleInstance"));
		IBISJMenuItem addSingleRuleInstanceMenuItem = new IBISJMenuItem(singleBpmRuleInstanceAddAction);
		newRulePopupMenu.add(addSingleRuleInstanceMenuItem);

		BpmRuleSetAddAction bpmRuleSetAddAction = new BpmRuleSetAddAction(owner) {
			@Override
			public String getDefaultDirectoryPathForNewObject() {
				return defaultRepositoryDirectory;
			}

			@Override
			protected void afterRepositoryObjectCreated(String repositoryUuid) {
				loadBpmRule(repositoryUuid);
			}
		};
		bpmRuleSetAddAction.setSelectableRuleTypes(ruleTypes);
		bpmRuleSetAddAction.putValue(Action.NAME, BasePanel.getLangString("RulePanel.CreateRule.RuleSet"));
		IBISJMenuItem addRuleSetMenuItem = new IBISJMenuItem(bpmRuleSetAddAction);
		newRulePopupMenu.add(addRuleSetMenuItem);

		return newRulePopupMenu;
	}

	/** @return <code>true</code> if a rule was already selected */
	public boolean hasSelectedBpmRule() {
		return this.selectedBpmRule != null;
	}

	/** @return the current Business rule */
	public BpmRule getSelectedBpmRule() {
		return this.selectedBpmRule;
	}

	/** @return the UUID of the the selected BpmRule, <code>null</code> if no rule is currently selected */
	public String getSelectedRuleUUID() {
		// Null-safe: with no selection the repository object is never touched.
		return this.selectedBpmRule == null ? null : this.selectedBpmRule.getRepositoryObject().getUUID();
	}

	/**
	 * set the chosen {@link BpmRule}
	 *
	 * @param bpmRule (nullable)
	 */
	public void setBpmRule(BpmRule bpmRule) {
		// The field is set and the fields refreshed before the event, so listeners reading
		// getSelectedBpmRule see the new rule; as the old value is always null,
		// Component.firePropertyChange fires even when the same rule is set again or the selection
		// is cleared.
		this.selectedBpmRule = bpmRule;
		updateRuleDataFields();
		firePropertyChange(SELECTED_RULE_PROPERTY, null, this.selectedBpmRule);
	}

	/**
	 * Hook read both at construction and on each button refresh; returning false keeps the edit
	 * button hidden.
	 */
	protected boolean isShowRuleEditButton() {
		return true;
	}

	public void clear() {
		setBpmRule(null);
	}

	protected void editRule() {
		// do nothing if no rule has been selected
		if (!this.hasSelectedBpmRule()) {
			return;
		}

		// do nothing if the user mustn't edit the rule and show a message
		if (!userCanEditSelectedBpmRule()) {
			IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite,
					getLangString("Repository.EditFileEntry.NoWritePermission"));
			return;
		}

		// Reloads the object by path so the dialog works on current repository data; a null result
		// ends the edit silently.
		RepositoryObject repositoryObject = RepositoryUtils.getRepositoryObject(new Path(this.selectedBpmRule.getRepositoryObject().getPath()));
		if (repositoryObject == null) {
			return;
		}

		// Checked before the try block, so a refusal does not clear another user's in-use mark.
		if (!RepositoryUtils.canSetInUse(repositoryObject)) {
			return;
		}

		try{
			// From here the finally block always clears the in-use mark, whether the dialog is
			// cancelled, completes or throws.
			RepositoryUtils.setInUse(repositoryObject, true);

			// The fresh object replaces the rule's old one, and setBpmRule updates the panel and
			// notifies listeners before the dialog opens.
			this.selectedBpmRule.setRepositoryObject(repositoryObject);
			this.setBpmRule(this.selectedBpmRule);

			AbstractBpmRuleDialog dialog = getEditDialog();
			dialog.pack();
			dialog.pack();
			dialog.setLocationRelativeToOwner();

			// The code below reads the dialog's result, so it relies on this call returning only
			// after the user has closed the dialog.
			dialog.saveAndShowFrame();

			// return if the rule editor dialog has been canceled
			if (dialog.isCanceled()) {
				dialog.disposeDialog();
				return;
			}

			// set name from the dialog + update repository object with the dialog's data and comment
			repositoryObject.setName(dialog.getFileName());
			// The new name is set on the object before the update so the repository stores it
			// together with the dialog's data and comment.
			RepositoryUtils.updateRepositoryObject(repositoryObject, dialog.getDataInputStream(), dialog.getComment());

			// set file path
			repositoryObject.setPath(dialog.getFilePath());

			// The cancel path above disposes the dialog as well, so both ways out release it.
			dialog.disposeDialog();

			// wait until any remaining events are fired so that the panel reflects any
			// changes done to the repository object
			IBISEventWorkerThread.getInstance().getEventsImmediately();
			this.setBpmRule(this.selectedBpmRule); // fires a property change => refresh of GUI

		} finally {
			RepositoryUtils.setInUse(repositoryObject, false);
		}
	}

	/**
	 * Called from editRule only after a rule is selected; a rule set gets a BpmRuleSetDialog and
	 * any other rule is cast to SingleBpmRule for a SingleBpmRuleDialog.
	 */
	protected AbstractBpmRuleDialog getEditDialog() {
		BpmRule bpmRule = getSelectedBpmRule();
		String parentRepositoryPath = bpmRule.getRepositoryObject().getParentPath();
		Frame ownerFrame;
		if (this.owner instanceof StandardPanelsModuleEditorWizard){
			ownerFrame = (Frame) ((StandardPanelsModuleEditorWizard) this.owner).getTopLevelAncestor();
		} else {
			ownerFrame = (Frame) this.owner;
		}
		if (bpmRule.isRuleSet()) {
			return new BpmRuleSetDialog(ownerFrame, (BpmRuleSet)bpmRule, parentRepositoryPath, true);
		} else {
			return new SingleBpmRuleDialog(ownerFrame, (SingleBpmRule)bpmRule, parentRepositoryPath, true);
		}
	}

	private boolean userCanEditSelectedBpmRule() {
		// With no selection this returns false without asking the repository.
		if (!hasSelectedBpmRule()) return false;
		return RepositoryUtils.userCanEditRepositoryFile(this.selectedBpmRule.getRepositoryObject().getPath());
	}

	/**
	 * load the {@link BpmRule} for the given uuid
	 *
	 * @param repositoryRuleUUID
	 */
	public void loadBpmRule(String repositoryRuleUUID) {
		// A null or unset UUID selects nothing; a failed load shows an error and also selects
		// nothing, so the previous selection is always replaced.
		BpmRule bpmRule = null;
		if (StringUtil.isSet(repositoryRuleUUID)) {

			try {
				bpmRule = BpmRuleAccess.getInstance().get(repositoryRuleUUID, tagName);
			} catch (VelnonexException e) {
				TRACER.warn("loadBpmRule(): Could not get BpmRule with ID " + repositoryRuleUUID, e);
				// For an object in the attic whose first error parameter names the file, the
				// message shows that name; any other failure shows the UUID instead.
				if ("Repository.AccessDeniedException.ObjectIsInAttic".equals(e.getErrorKey())
						&& e.getParams().length > 0) {
					String ruleFileName = e.getParams()[0];
					IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite,
							BasePanel.getLangString("BusinessRule.ErrorLoadingRuleByUUID.IsInAttic", ruleFileName));
				} else {
					IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite,
						BasePanel.getLangString("BusinessRule.ErrorLoadingRuleByUUID", repositoryRuleUUID));
				}
			}
		}
		setBpmRule(bpmRule);
	}

	/**
	 * Update the fields for the selected Business rule
	 */
	protected void updateRuleDataFields() {
		// With no selection the field is emptied rather than left at the old name.
		this.ruleNameField.setText(this.selectedBpmRule != null? this.selectedBpmRule.getRuleData().getName(): "");
		showHideDeleteAndEditRuleButton();
		// Needed because showHideDeleteAndEditRuleButton may have swapped the container's
		// children.
		revalidate();
	}

	/**
	 * Open File Chooser Dialog for selecting Business Rule
	 *
	 * @return the selected {@link BpmRule} or <code>null</code> if no rule was selected
	 */
	protected BpmRule openRepositoryRuleDialog() {
		// Rows are added only when a tree node is selected, the object is a RepositoryRule and the
		// loaded rule matches ruleTypes; objects that fail to load are passed on as null.
		AbstractRepositoryFilterPanel detailPanel =
				new BpmRulesRepositoryObjectsPanel(false) {
			// insert only rules of the accepted rule types
			@Override
			public void insertRepositoryObject(RepositoryObject repositoryObject) {
				if (getCurrentRepositoryTreeNode() != null && repositoryObject instanceof RepositoryRule) {
					BpmRule bpmRule = null;
					try {
						bpmRule = BpmRuleAccess.getInstance().get(repositoryObject, tagName);
					}
					catch (VelnonexException ex) {
						// just ignore, bpmRule is null anyway
					}
					if (BpmRuleUtil.isOfRuleType(bpmRule, ruleTypes)) {
						((BpmRulesTableModel)this.getOverviewTable().getBaseTableModel()).appendRow(bpmRule);
					}
				}
			}
		};

		// Set up and show dialog
		RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(this, detailPanel, ruleUsedInGroupContext);
		// The result is read right after this call, so the dialog must block until the user closes
		// it.
		dialog.setVisible(true);

		// Do nothing if the user has cancelled the dialog
		if (dialog.isCanceled()) {
			return null;
		}

		BpmRule bpmRule = null;

		// Load rule
		RepositoryObject selectedRepositoryObject = null;
		try {
			// Both calls share one catch; if the selected object was not obtained, the error
			// message falls back to the generic text without a path.
			selectedRepositoryObject = dialog.getSelectedRepositoryObject();
			bpmRule = BpmRuleAccess.getInstance().get(selectedRepositoryObject, tagName);
		}
		catch (VelnonexException e) {
			if (selectedRepositoryObject != null) {
				TRACER.warn("Could not get BpmRule for object with path " + selectedRepositoryObject.getPath());
				IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite,
						BasePanel.getLangString("BpmRule.ErrorLoadingRuleWithPath",selectedRepositoryObject.getPath()));
			}
			else {
				TRACER.warn("Could not get BpmRule - given RepositoryObject is null");
				IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite,
						BasePanel.getLangString("BusinessRule.ErrorLoadingRule"));
			}
		}

		// A rule outside ruleTypes is reported with its name and type and discarded, so the caller
		// keeps the previous selection.
		if (bpmRule != null && !BpmRuleUtil.isOfRuleType(bpmRule, ruleTypes)) {
			TRACER.warn("BPM rule has wrong type: " + bpmRule.getRuleData().getRuleType() + " (expected: one of " + ruleTypes + ")");
			IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite,
					BasePanel.getLangString("BusinessRule.ErrorLoadingRule.WrongType", bpmRule.getRuleData().getName(), bpmRule.getRuleData().getRuleType().toString()));
			bpmRule = null;
		}

		return bpmRule;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The guard skips the child updates while the components do not exist yet, as when
		// setEnabled runs before initFields.
		if (this.ruleNameComponentContainer != null) {
			this.ruleNameComponent.setEnabled(enabled);
			this.ruleNameComponent.getBrowseButton().setVisible(enabled);
			this.ruleNameComponent.getBrowseButton().setVisible(enabled);
			// The create menu is hidden, not just disabled, when the panel is disabled.
			createRuleButton.setVisible(enabled);
			showHideDeleteAndEditRuleButton();
		}
	}

	/**
	 * An enabled panel shows the full row; a disabled one shows only the name component. With the
	 * panel enabled and a rule selected but no write permission, edit is visible but disabled
	 * while delete is enabled; userCanEditSelectedBpmRule queries the repository on each call.
	 */
	private void showHideDeleteAndEditRuleButton() {
		if (editRuleButton != null && deleteRuleButton != null) {
			ruleNameComponentContainer.removeAll();
			if (isEnabled()) {
				ruleNameComponentContainer.add(
						DialogPanel.createRow(
								new DlgCellFilled(ruleNameComponent),
								new DlgCellSmallButton(createRuleButton),
								new DlgCellSmallButton(editRuleButton),
								new DlgCellSmallButton(deleteRuleButton)), BorderLayout.CENTER);
			}
			else {
				ruleNameComponentContainer.add(ruleNameComponent, BorderLayout.CENTER);
			}
			editRuleButton.setVisible(isEnabled() && isShowRuleEditButton());
			deleteRuleButton.setVisible(isEnabled());
			editRuleButton.setEnabled(isEnabled() && isShowRuleEditButton() && hasSelectedBpmRule() && userCanEditSelectedBpmRule());
			deleteRuleButton.setEnabled(isEnabled() && hasSelectedBpmRule());
		}
	}

}
