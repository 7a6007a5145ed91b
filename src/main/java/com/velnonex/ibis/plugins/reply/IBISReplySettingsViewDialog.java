/*
 * Read-only variant of the reply settings editor: it reuses the edit dialog's layout and disables
 * its input components after construction. It reports itself as read-only and replaces the button
 * row with one button that runs the cancel action but is labelled with the "Ok" keys and a submit
 * icon.
 */
package com.velnonex.ibis.plugins.reply;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import javax.swing.JComponent;

/**
 * Read-only dialog showing the settings of the Reply module.
 */
public class IBISReplySettingsViewDialog extends IBISReplySettingsEditDialog {
	
	private static final long serialVersionUID = 1L;

	public IBISReplySettingsViewDialog(
			DrawPanelTechnicalWorkflowBase drawSurface, I_Workflow wf,
			MapProperty replySettings,
            TechnicalWorkflowModule wfModule) {
		super(drawSurface, wf, replySettings, wfModule);
        // The parent constructor must have built inputPane already, so disabling happens here,
        // after super returns.
        setEnableComponents(this.inputPane, false);      
	}

   @Override
    protected String getDialogTitle() {
        return getLangString("el.reply.settings.dialog.view.title");
    }
    
    @Override
    protected String getDialogDescription() {
        // Returning null leaves the dialog without a description text.
        return null;
    }
    

    /**
     * These return lookup keys, not display text, so the single close button reads as Ok while
     * still canceling.
     */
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
    
    @Override
    protected JComponent createButtonPane() {

        // create actions
        cancelAction = new AbstractDialog.CancelAction();

        // create buttons
        this.cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
        
        final DialogButtonsPanel buttons = new DialogButtonsPanel(cancelButton);
        return buttons;
    }
		
	@Override
	protected boolean isReadOnly() {
		return true;
	}

    @Override
    public String getComponentName() {
        return "ViewReplySettings";
    }
}
