/*
 * A read-only variant of the partner management edit dialog. The superclass constructor builds the
 * panels, and then all components of its five panels are disabled. The button pane is replaced
 * with a single button that runs the cancel action and carries an Ok label and a submit icon. The
 * dialog has no description text.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.twf.PartnerManagementConfiguration;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import javax.swing.JComponent;

/**
 * Show the selected PartnerManagement configuration.
 */
public class ShowPartnerManagementConfigurationDialog extends EditPartnerManagementConfigurationDialog 
{

    public ShowPartnerManagementConfigurationDialog(DrawSurface parent, PartnerManagementConfiguration partnerManagementConfiguration, String[] supportedInboundProtocols, String[] supportedOutboundProtocols, String[] supportedParameterTypes,VariableDefinitions variableDefinitions) 
    {
        super(parent, partnerManagementConfiguration, supportedInboundProtocols, supportedOutboundProtocols, supportedParameterTypes, variableDefinitions);
        
        // This runs after the superclass constructor, which must already have set these inherited
        // panel fields, because each call disables the components of one panel.
        setEnableComponents(typePanel, false);
        setEnableComponents(idPanel, false);
        setEnableComponents(supportedFormatsPanel, false);
        setEnableComponents(supportedProtocolsPanel, false);
        setEnableComponents(additionalParametersPanel, false);
        
        
    }

    @Override
    protected String getDialogTitle() 
    {
        return getLangString("PartnerManagement.dialog.view.title");
    }

    @Override
    protected String getDialogDescription() 
    {
        // A null description leaves the dialog without description text.
        return null;
    }

    @Override
    protected String getCancelButtonLabelKey() 
    {
        // The only button runs the cancel action, so these overrides give it an Ok label, an Ok
        // mnemonic and a submit icon.
        return "Ok";
    }
    
    @Override
    protected String getCancelButtonLabelMnemonicKey() 
    {
        return "Ok_MNEMONIC";
    }
    
    @Override
    protected String getCancelButtonImageIconName() 
    {
        return "16x16/colored/submit_16.png";
    }

    @Override
    protected JComponent createButtonPane() 
    {
        // The inherited cancelAction and cancelButton fields are set here. The pane holds only
        // this button, so the dialog has no separate confirm button.
        cancelAction = new AbstractFrame.CancelAction();
        cancelButton = IBISComponentFactory.createButton(cancelAction)
                             .withName("Cancel");
        return new DialogButtonsPanel(cancelButton);
    }

    @Override
    public String getComponentName() 
    {
        return "ShowPartnerManagementConfiguration";
    }

}
