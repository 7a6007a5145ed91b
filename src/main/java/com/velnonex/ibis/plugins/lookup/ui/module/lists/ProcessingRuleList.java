/*
 * Shows the processing rules of a lookup table model as a bold list and connects its context menu
 * and toolbar actions to a ProcessingRulePanel. setLookupModuleModule must run before any edit: it
 * stores the model whose data sources feed the edit dialog and fills the list from the model's
 * rules. Editing first saves the panel's pending properties, then opens a
 * ProcessingRulePropertiesDialog on the selected rule and reselects it afterwards. Testing and
 * validation are handed to the panel. Validation walks every rule in turn, selecting each before
 * saving it, and stops at the first rule that fails.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.lists;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.plugins.complexlookup.ui.module.lists.ProcessingRuleListCellRenderer;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;
import com.velnonex.ibis.plugins.lookup.core.module.model.LookupTableModel;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.plugins.lookup.ui.module.ProcessingRulePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JList;

public class ProcessingRuleList extends AbstractBaseList<ProcessingRule> {

	/**
	 * Set once in the constructor; the test, validate and edit actions all delegate to this panel.
	 */
	private ProcessingRulePanel fProcessingRulePanel = null;
	private ProcessingRuleTestAction fActionProcessingRuleTest = null;
	private ProcessingRuleEditAction fEditProcessingRuleAction = null;
        /**
         * Null until setLookupModuleModule is called; editProcessingRule reads its data source
         * list, so it must be set before any edit.
         */
        private LookupTableModel fModuleModel;
        private ValidateProcessingRuleAction fValidateProcessingRule;

	public ProcessingRuleList(ProcessingRulePanel processingRulePanel) {
		super(false, false);
                setModel(new ProcessingRuleListModel());
		// Wraps the shared renderer so each cell keeps its usual look but is drawn in a bold
		// variant of the list's font.
		setCellRenderer(new ProcessingRuleListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				comp.setFont(getFont().deriveFont(Font.BOLD));
				return comp;
			}
		});
		this.fProcessingRulePanel = processingRulePanel;
	}


	/**
	 * Validate and test are each preceded by a separator. The second argument follows the current
	 * selection, so validate is enabled only with exactly one rule selected and test with at least
	 * one.
	 */
	@Override
	protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
		popupMenu.addSeparator();
		popupMenu.addActionMenuItem(getValidateProcessingRuleAction(), getValidateProcessingRuleAction().canValidate());
		popupMenu.addSeparator();
		popupMenu.addActionMenuItem(getTestProcessingRuleAction(), getTestProcessingRuleAction().canTest());
	}


	@Override
	public void setListActionsEnabled() {
		super.setListActionsEnabled();
		getTestProcessingRuleAction().setEnabled(getTestProcessingRuleAction().canTest());
		getValidateProcessingRuleAction().setEnabled(getValidateProcessingRuleAction().canValidate());
	}


	/**
	 * With no rule selected this returns at once. Otherwise it asks for confirmation, naming the
	 * rule, and removes the entry at the selected index from the list model.
	 */
	public void deleteProcessingRule() {
		// currently selected processing rule
		final ProcessingRule processingRule = getSelectedEntry();
		if (processingRule == null) {
			return;
		}
		// show confirm message
		final String title = BasePanel.getLangString("Warning");
		final String msg = IBISLookupClient.getLangString(
				"ProcessingRuleList.Question.DeleteProcessingRule", new String[] { processingRule.toString() });
		// A result of 0 is taken as confirmation and deletes the rule; any other result keeps it.
		final int cancel = IBISMessage.getInstance().showWarningOkCancel(this, msg, title);
		// delete or CANCEL
		if (cancel == 0) {
			((ProcessingRuleListModel) getModel()).deleteEntry(getSelectedIndex());
		}
	}

	/**
	 * Edit the currently selected processing rule using an appropriate editing dialog.
	 * 
	 * @param processingRule the processing rule to edit
	 */
	void editProcessingRule(ProcessingRule processingRule) {
		// Requires setLookupModuleModule to have run first, since the module model is otherwise
		// null here.
		List<AbstractDataSource> datasourceList = getLookupModuleModel().getDataSourceList();

		// On confirmation the dialog writes the fail-fast flag and the chosen data sources
		// straight into the passed rule object, so nothing has to be copied back here.
		final ProcessingRulePropertiesDialog dialog = new ProcessingRulePropertiesDialog(this, fModuleModel);
		dialog.setProcessingRule(processingRule, datasourceList);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		// The cancel flag is read as soon as setVisible returns.
		dialog.setVisible(true);

		// Canceled
		if (dialog.isCanceled()) {
			return;
		}
		
		// Clears the selection and restores it on the same rule, falling back to the first entry
		// if that rule cannot be selected again.
		reselectEntry();
	}


	/**
	 * Returns null, so this list supplies no append action; in this class rules are filled in
	 * through setProcessingRules.
	 */
	public AppendListEntryAction<ProcessingRule> getAppendEntryAction() {
		return null;
	}

	/**
	 * No multi-entry delete action is supplied; deleteProcessingRule removes a single rule after
	 * confirmation.
	 */
	public DeleteListEntriesAction<ProcessingRule> getDeleteSelectedEntriesAction() {
		return null;
	}

	/**
	 * Created on first request and then reused, so every caller enables and disables the same
	 * instance; the test and validate getters below follow the same pattern.
	 */
	public EditListEntryAction<ProcessingRule> getEditSelectedEntryAction() {
		if (fEditProcessingRuleAction == null) {
			fEditProcessingRuleAction = new ProcessingRuleEditAction();
		}
		return fEditProcessingRuleAction;
	}


	public ProcessingRuleTestAction getTestProcessingRuleAction() {
		if (fActionProcessingRuleTest == null) {
			fActionProcessingRuleTest = new ProcessingRuleTestAction();
		}
		return fActionProcessingRuleTest;
	}
        
        public ValidateProcessingRuleAction getValidateProcessingRuleAction() {
		if (fValidateProcessingRule == null) {
			fValidateProcessingRule = new ValidateProcessingRuleAction();
		}
		return fValidateProcessingRule;
	}

	@Override
	public String getComponentName() {
		return "ProcessingRule";
	}

	/**
	 * Edit processing rule action.
	 */
	class ProcessingRuleEditAction extends EditListEntryAction<ProcessingRule> {
		/**
		 * Pending edits in the panel are saved before the dialog opens on the same rule.
		 */
		@Override
		public void editListEntry(ProcessingRule selectedEntry) {
			getProcessingRulePanel().saveProperties();
			editProcessingRule(selectedEntry);
		}


		@Override
		public AbstractBaseList<ProcessingRule> getBaseList() {
			return ProcessingRuleList.this;
		}
	}

	/**
	 * Test processing rule action.
	 */
	private class ProcessingRuleTestAction extends AbstractToolsetAction {
		public ProcessingRuleTestAction() {
			super(IBISLookupClient.getLangString("ProcessingRuleList.Action.ExecuteTest"),
                                ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_host_16.png"));
		}


		/**
		 * Runs the panel's test only while the action is enabled and at least one rule is
		 * selected; otherwise it does nothing.
		 */
		public void perform(final ActionEvent event) throws VelnonexException {
			if (isEnabled() && canTest()) {
				getProcessingRulePanel().testProcessingRule();
			}
		}


		public boolean canTest() {
			return (getSelectedEntryCount() > 0);
		}
	}
        
        /**
	 * Validate processing rules action.
	 */
	private class ValidateProcessingRuleAction extends AbstractToolsetAction {
		public ValidateProcessingRuleAction() {
			super(IBISLookupClient.getLangString("ValidateProcessingRulesAction.Name.Validate"),
                                ImageServer.getInstance().getScaledImageIcon("16x16/colored/context-menu_validation-results_16.png", 16, 16));
		}


		/**
		 * Validates every rule in the list, not only the selected one: each is selected, then the
		 * panel saves it with validation. The first failure returns at once, leaving that rule
		 * selected and skipping the success message. An empty list goes straight to the success
		 * message.
		 */
		@Override
		public void perform(ActionEvent event) throws VelnonexException { 
			if (isEnabled() && canValidate()) {
                            for (ProcessingRule selectedProcessingRule : getProcessingRulesToValidate()) {
                                setSelectedEntry(selectedProcessingRule);
                                if(!getProcessingRulePanel().savePropertiesWithValidation()) {
                                    return;
                                }
                            }
                            String message = IBISLookupClient.getLangString("ValidateProcessingRulesAction.Info.ValidationSuccess");
                            IBISMessage.getInstance().showInformation(ProcessingRuleList.this, message);
                        }
		}
                
                public List<ProcessingRule> getProcessingRulesToValidate() {
                    return getListModel().getAllEntries();
                }
                
                
		/**
		 * Requires exactly one selected rule, even though perform checks all of them.
		 */
		public boolean canValidate() {
			return (getSelectedEntryCount() == 1);
		}
	}
        
    LookupTableModel getLookupModuleModel() {
        return fModuleModel;
    }
    
	/**
	 * Stores the model and replaces the list contents with the model's processing rules, in the
	 * model's order.
	 */
	public void setLookupModuleModule(LookupTableModel moduleModel) {
		this.fModuleModel = moduleModel;    
                setProcessingRules(fModuleModel.getProcessingRuleList());
	}
        
       /**
        * Clears the list model first, so repeated calls replace the contents rather than add to
        * them. An empty input leaves the list empty.
        */
       public void setProcessingRules(List<ProcessingRule> processingRules) {
                getListModel().deleteAllEntries();
		for (ProcessingRule processingRule : processingRules) {
			getListModel().appendEntry(processingRule);
		}
	}
       
       	ProcessingRulePanel getProcessingRulePanel() {
		return fProcessingRulePanel;
	}
    
    /**
     * If setSelectedEntry leaves nothing selected, for instance when rule is null, the first entry
     * is selected instead; an empty list stays unselected.
     */
    public void reselectEntry(ProcessingRule rule) {
		// select previous entry
		this.clearSelection();
		this.setSelectedEntry(rule);

		// no selection?
		if ((getSelectedEntryCount() == 0) && (!getListModel().isEmpty())) {
			setSelectedIndex(0);
		}
	}
    /**
     * Passes the current selection, which is null when nothing is selected, so the fallback to the
     * first entry applies.
     */
    private void reselectEntry() {
        reselectEntry(getSelectedEntry());
    }
}
