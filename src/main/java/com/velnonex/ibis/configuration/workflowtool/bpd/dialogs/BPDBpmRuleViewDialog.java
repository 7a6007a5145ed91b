/*
 * Shows the same rule panel as the edit dialog in read-only form. It reuses the parent's
 * constructor, then disables the rule panel and gives the dialog its own title. The button row is
 * reduced to one cancel action that is labelled Ok and carries a submit icon.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import javax.swing.JComponent;

public class BPDBpmRuleViewDialog extends BPDBpmRuleEditDialog{

	public BPDBpmRuleViewDialog(DrawSurface drawSurface, DrawElement drawElement, DrawElementValue drawElementValue) {
		super(drawSurface, drawElement, drawElementValue);
		// bpmRulePanel is non-null here only because the super constructor has already built the
		// input pane. Disabling reaches just the inner rule panel.
		bpmRulePanel.setEnabled(false);
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("BPD.BusinessRule.View.Dialog.title");
	}
	
	@Override
	protected String getDialogDescription() {
		return null;
	}
	
	@Override
	protected String getCancelButtonLabelKey() {
		return "Ok";
	}
	
	@Override
	protected String getCancelButtonLabelMnemonicKey() {
		return "Ok_MNEMONIC";
	}
	
	@Override
	protected String getCancelButtonImageIconName() {
		return "16x16/colored/submit_16.png";
	}
	
	/**
	 * Only one button is created. It runs the cancel action but shows the Ok label, mnemonic and
	 * icon supplied by the overrides above.
	 */
	@Override
	protected JComponent createButtonPane() {
		//Create buttons
		cancelAction = new AbstractFrame.CancelAction();
        cancelButton = 
        				IBISComponentFactory.createButton(cancelAction)
        				.withName("Cancel");
        //Add buttons to panel
        return new DialogButtonsPanel(cancelButton);
	}

	@Override
    public String getComponentName() {
	    return "BPDBpmRuleView";
    }

}
