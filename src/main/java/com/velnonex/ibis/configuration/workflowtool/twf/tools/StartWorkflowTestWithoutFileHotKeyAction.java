/*
 * Starts a technical workflow test without an input file from a hot key on the given test panel.
 * It returns quietly when no workflow is open, and runs the start action only when the panel
 * reports start points are set. Any VelnonexException is logged as a warning instead of being
 * passed on.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.tools;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.StartWorkflowTestWithoutFileAction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class StartWorkflowTestWithoutFileHotKeyAction extends AbstractToolsetAction {

   private static final IBISTracer Tracer = IBISTracer.getTracer(StartWorkflowTestWithoutFileHotKeyAction.class);

   private final DrawPanelTechnicalWorkflowTestBase testPanel;


   public StartWorkflowTestWithoutFileHotKeyAction(DrawPanelTechnicalWorkflowTestBase aPanel) {
      testPanel = aPanel;
   }


   @Override
   public void perform(ActionEvent e) throws VelnonexException {
      try {
         if (testPanel.getCurrentWorkflowTreeNode() == null || testPanel.getCurrentWorkflowTreeNode().getWorkflow() == null) {
            return;
         }
         if (testPanel.checkIfStartPointsSet()) {
            // No event is forwarded; the start action receives null.
            new StartWorkflowTestWithoutFileAction(testPanel).perform(null);
         }
      } catch (VelnonexException ex) {
         Tracer.warn("StartTestWithoutFileShortcut: ", ex);
      }
   }

}
