package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.LayoutManager;
import java.util.Set;

/**
 * 
 * a RulePanel where the Data can be changed
 * 
 */
public abstract class EditableRulePanel extends AbstractRulePanel {
	
	private static final long serialVersionUID = 1L;
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(EditableRulePanel.class);
	
	
	public EditableRulePanel(Set<RuleData.Type> forRuleTypes, String tagName,
			boolean ruleUsedInGroupContext) {
		
		super(forRuleTypes, tagName, ruleUsedInGroupContext, BasePanel.myIBISConfigurationSuite);
	}
	
	
	public EditableRulePanel(Set<RuleData.Type> forRuleTypes, String tagName,
			boolean ruleUsedInGroupContext, LayoutManager layout,
			Component owner) {
		
		super(forRuleTypes, tagName, ruleUsedInGroupContext, layout, owner);
	}
	
	
	/**
	 * Final, so no subclass can bring back the rule edit button.
	 */
	@Override
	protected final boolean isShowRuleEditButton() {
		
		return false;
	}
	
	
	/**
	 * try to save the current bpm-Rule to the server
	 */
	public void saveBpmRule() {

		// Without a selected rule nothing is saved and no error is shown.
		if (!hasSelectedBpmRule()) {
			return;
		}
		
		Tracer.debug("saveBpmRule()");

		try {

			// On an VelnonexException the user sees an error message and the selected rule is handed
			// its repository object again.
			BpmRuleAccess.getInstance().save(getSelectedBpmRule());
		} 
		catch (VelnonexException e) {

			IBISMessage.getInstance().showError(
					BasePanel.myIBISConfigurationSuite,
					BasePanel.getLangString("BusinessRule.ErrorSavingRule")); // NOI18N

			// reset changes
			getSelectedBpmRule().setRepositoryObject(
					getSelectedBpmRule().getRepositoryObject());
		}
	}
	
	
	/**
	 * Always false in this class; subclasses may override it.
	 */
	public boolean dataChanged() {
		
		return false;
	}
	
	
	/**
	 * @see com.velnonex.ibis.configuration.workflowtool.dialogs.AbstractRulePanel#setBpmRule(com.velnonex.ibis.configuration.repository.content.BpmRule)
	 */
	@Override
	public void setBpmRule(BpmRule bpmRule) {
		
		super.setBpmRule(bpmRule);
		
		// A disabled panel keeps its current field state. Editing needs the use right, and for a
		// non-null rule the user must also be able to edit its repository file. A null rule with
		// the right stays editable.
		if (isEnabled()) {

			boolean editable = CurrentUser.hasUseRight("bpm_rules_manage_in_toolset");
			if (editable && bpmRule != null) {
				
				editable = RepositoryUtils.userCanEditRepositoryFile(bpmRule.getRepositoryObject().getPath());
			}

			setRuleDataFieldsEditable(editable);
		}
	}
	
	
	/**
	 * set the fields that enable changing rule-data as selected by <code>editable</code>
	 * @param editable
	 */
	protected abstract void setRuleDataFieldsEditable(boolean editable);

}
