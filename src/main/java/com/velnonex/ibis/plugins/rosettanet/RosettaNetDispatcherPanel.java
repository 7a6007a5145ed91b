/*
 * Dispatcher page that sends the wizard to the PIP page for an input connector and to the
 * asynchronous message output page for any other connector.
 */
package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardDispatcherPanel;
import com.velnonex.ibis.plugins.rosettanet.ui.module.RosettaNetConnectorAsynchMsgOutputPanel;
import com.velnonex.ibis.plugins.rosettanet.ui.module.RosettaNetConnectorPIPPanel;

public class RosettaNetDispatcherPanel extends ModuleEditorWizardDispatcherPanel
{
    private static final long serialVersionUID = 1L;

    @Override
    protected Class< ? > getNextPanelClass()
    {
        if( this.getModel().isInputConnector())
            return RosettaNetConnectorPIPPanel.class;
        else
            return RosettaNetConnectorAsynchMsgOutputPanel.class;
    }

    @Override
    protected Class< ? >[] getAllPossibleNextPanelClasses()
    {
        // Must include every class getNextPanelClass can return, that is both the PIP page and the
        // asynchronous output page.
        return new Class< ? >[] { RosettaNetConnectorPIPPanel.class, RosettaNetConnectorAsynchMsgOutputPanel.class };
    }

}
