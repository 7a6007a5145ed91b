/*
 * Resets the test mode of a technical workflow test panel. Observers are told synchronously first,
 * so they react before anything changes. The panel is then reset, the shared queue-manager process
 * information is cleared, and the panel is repainted so the drawing no longer shows old test
 * state.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.QueueManagerProcessInformations;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ResetTestModeAction extends AbstractToolsetAction {

    private DrawPanelTechnicalWorkflowTestBase testPanel = null;
    
    public ResetTestModeAction ( DrawPanelTechnicalWorkflowTestBase testPanel ) {
        super( BasePanel.getLangString( "ResetTestMode" ) );
        this.testPanel = testPanel;
    }

    public void perform(ActionEvent evt) throws VelnonexException {
    	
    	ObservationManager.notifySync( "ResettingTestMode" );
    	// The panel resets before the shared process information, and the repaint comes last so it
    	// draws the cleared state.
    	testPanel.resetTestMode(true);
    	// complete reset of test mode
    	QueueManagerProcessInformations.getInstance().reset();
    	testPanel.repaint();
    }
}
