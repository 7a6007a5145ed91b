/*
 * Shows the same scope setting as the edit dialog but read-only. The checkbox is disabled, and
 * saving does nothing, so the inherited validation leaves the handler unchanged. The button pane
 * is replaced by a single button that runs the cancel action and is labelled Ok.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import javax.swing.JComponent;

public class ScopeConfigurationViewDialog extends ScopeConfigurationEditDialog {
    
    /**
     * creates a instance
     */
    public ScopeConfigurationViewDialog(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement modelElement, IBISPropertyHandler propertyHandler) {
        super( drawSurface, modelElement, propertyHandler );
        // The superclass constructor has already built the checkbox and loaded the stored value,
        // so it can be disabled here.
        setEnableComponents( errorSuppression, false );
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("Scope.Settings.dialog.view.title");
    }

    @Override
    protected String getDialogDescription() {
        return null;
    }

    /**
     * Since this override is empty, the inherited validateDialog still returns true but writes
     * nothing back.
     */
    @Override
    protected void saveProperties() {
    	// View dialog has no changes
    }

    /**
     * The cancel button is relabelled Ok because it is the dialog's only way out.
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
        // Only a cancel button is created, so closing the dialog takes the cancel path.
        cancelAction = new AbstractFrame.CancelAction();
        cancelButton = IBISComponentFactory.createButton(
                cancelAction)
            .withName( "Cancel" );

        return new DialogButtonsPanel( cancelButton );
    }

    public String getComponentName() {
        return "ViewScopeConfiguration";
    }
}
