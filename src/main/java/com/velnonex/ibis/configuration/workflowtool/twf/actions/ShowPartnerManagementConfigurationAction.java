/*
 * Shows a partner management configuration read-only. The constructor resolves the parent
 * PartnerManagement shape from the selected child and caches its draw value. perform builds
 * variable definitions that combine the current workflow, the draw surface and that parent, and
 * wraps the cached value in a PartnerManagementConfiguration. It then asks
 * PartnerManagementServerConfig for inbound and outbound protocols. The view dialog opens only if
 * at least one of those lists has an entry.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.PartnerManagementConfiguration;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagementChild;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.partnermanagement.PartnerManagementServerConfig;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

public class ShowPartnerManagementConfigurationAction extends AbstractToolsetAction {

    private static IBISTracer Tracer = IBISTracer.getTracer(ShowPartnerManagementConfigurationAction.class);
    
    private DrawPanelTechnicalWorkflowBase drawSurface;
    /**
     * Only the constructor reads this child, to find the parent, and the field is kept alongside
     * the parent after that.
     */
    private PartnerManagementChild partnerManagementChild;
    private PartnerManagement partnerManagement;
    private TechnicalWorkflowDrawElementValue partnerManagementValue;
    
    public ShowPartnerManagementConfigurationAction(DrawPanelTechnicalWorkflowBase pDrawSurface, PartnerManagementChild partnerManagementChild) {
        super(BasePanel.getLangString("PartnerManagement.view.popup"));
        drawSurface = pDrawSurface;
        this.partnerManagementChild = partnerManagementChild;
        // The parent is resolved at construction, so a null child throws NullPointerException
        // here, before perform can run.
        partnerManagement = partnerManagementChild.getParent();
        // The cast requires the parent's draw value to be a TechnicalWorkflowDrawElementValue.
        partnerManagementValue = (TechnicalWorkflowDrawElementValue)partnerManagement.getDrawElementValue();
    }
    
    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
        // The variable definitions are built fresh on each perform, so they reflect the workflow
        // at the time the action runs.
        CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow, drawSurface, partnerManagement);
        PartnerManagementConfiguration partnerManagementConfiguration = new PartnerManagementConfiguration(partnerManagementValue);
        final String[] supportedInboundProtocols = PartnerManagementServerConfig.getInstance().getSupportedProtocols(PartnerManagementServerConfig.ProtocolType.INBOUND);
        final String[] supportedOutboundProtocols = PartnerManagementServerConfig.getInstance().getSupportedProtocols(PartnerManagementServerConfig.ProtocolType.OUTBOUND);
        // Example: null inbound and a one-entry outbound array opens the dialog. If both are null
        // or empty, only an error is logged and no dialog appears.
        if ((supportedInboundProtocols != null && supportedInboundProtocols.length != 0)
        		|| (supportedOutboundProtocols != null && supportedOutboundProtocols.length != 0)) {
            // Parameter types are fetched only when the dialog will actually be shown.
            final String[] supportedParameterTypes = PartnerManagementServerConfig.getInstance().getSupportedParameterTypes();
            final ShowPartnerManagementConfigurationDialog dialog = new ShowPartnerManagementConfigurationDialog(
                    drawSurface, partnerManagementConfiguration, supportedInboundProtocols, supportedOutboundProtocols, supportedParameterTypes, currentVariableDefinitions);
            // The fixed 700x630 size is set before centering, so centering uses the final size.
            dialog.setSize(new Dimension(700, 630));
            dialog.setLocationRelativeToOwner();
        	dialog.setVisible(true);
        } else {
        	Tracer.error("No protocols exist!");
        }
    }

}
