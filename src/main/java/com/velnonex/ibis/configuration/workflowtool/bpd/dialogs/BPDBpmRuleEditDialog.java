/*
 * Opens a modal frame over the draw surface for choosing or editing the business rule linked to
 * one draw element. The surface, element and value are stored before buildDialog runs, since
 * createInputPane reads them. createInputPane limits the rule types to those allowed for the
 * element and preloads any link the value already holds. On validation the rule is saved only
 * under a user right, and callers read the chosen link through getBpmRuleLink.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.BpmRuleLink;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class BPDBpmRuleEditDialog extends AbstractFrame{

	protected DrawSurface drawSurface;
	protected DrawElement drawElement;
	protected DrawElementValue drawElementValue;

	protected BpmRulePanel bpmRulePanel;
	
	public BPDBpmRuleEditDialog(DrawSurface drawSurface, DrawElement drawElement, DrawElementValue drawElementValue) {
		super(drawSurface, true);
		setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		this.drawElementValue = drawElementValue;
		
        buildDialog();
    }
	
	@Override
	protected String getDialogTitle() {
		return getLangString("BPD.BusinessRule.Edit.Dialog.title");
	}
	
	@Override
	protected String getDialogDescription() {
		return null;
	}
	
	@Override
	protected JComponent getFirstFocusComponent() {
		return bpmRulePanel;
	}
	
	@Override
	protected boolean validateDialog() {
		// The rule is saved only when the user holds this right and the panel reports changes.
		// validateDialog returns true in every case, so it never keeps the dialog open.
		if(CurrentUser.hasUseRight("bpm_rules_manage_in_toolset")){
			if(bpmRulePanel.dataChanged()){
				bpmRulePanel.saveBpmRule();
			}
		}
		return true;
	}
	
	@Override
	protected JComponent createInputPane() {
		// The dialog passes itself as the panel's owner component.
		bpmRulePanel = new BpmRulePanel(drawSurface, BpmRuleLink.getPossibleBpmRuleTypes(drawSurface, drawElement), this);
		// Without an existing link the panel starts with no rule loaded.
		if(BpmRuleLink.existsIn(drawElementValue)){ 
			bpmRulePanel.setBpmRuleLink(BpmRuleLink.getBpmRuleLink(drawElementValue));
		}
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(bpmRulePanel, BorderLayout.CENTER);
		return pane;
	}
	
	/**
	 * Builds a new link from the panel's current selection on each call rather than returning a
	 * stored one.
	 */
	public BpmRuleLink getBpmRuleLink(){
		return bpmRulePanel.getBpmRuleLink();
	}

	@Override
    public String getComponentName() {
	    return "BPDBpmRuleEdit";
    }

}
