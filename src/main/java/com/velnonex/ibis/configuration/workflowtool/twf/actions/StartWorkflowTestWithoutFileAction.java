/*
 * Provides a menu action, bound to Ctrl+R, that opens the test workflow dialog of the current
 * workflow with no test file and no preset variables. In local mode perform first saves the
 * current diagram synchronously; canPerform requires a technical workflow panel and the
 * run_technical_testmode use right.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * opens the StartTestWorkflowDialog with
 * the calling drawsurface
 */
public class StartWorkflowTestWithoutFileAction extends AbstractToolsetAction {
	
  private DrawPanelTechnicalWorkflowTestBase testPanel;
  /**
   * Public and static so the same Ctrl+R stroke is available outside the instance; the constructor
   * sets it as this action's accelerator.
   */
  public static final KeyStroke KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK);

  public StartWorkflowTestWithoutFileAction(DrawPanelTechnicalWorkflowTestBase testPanel) {
    super();
    this.testPanel = testPanel;    
    setName(getLangString("StartTestWithoutFile"));
    setAcceleratorKey(KEY_STROKE);
  }

  @Override
  public void perform(ActionEvent evt) throws VelnonexException {
    if (testPanel.isLocalMode()) {
      //Parameter if directly/sync (not schedules thread) save 
      //=> is needed in test mode !!!
      ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
    }
    // The three nulls mean no input file, no workflow variables and no final argument.
    this.testPanel.showTestWorkflowDialog(this.testPanel.getCurrentWorkflowIdentifier(), null, null, null);
  }

  @Override
  public boolean canPerform() {
    return super.canPerform() && testPanel!=null 
        && testPanel.isTechnicalWorkflow()
        && CurrentUser.hasUseRight("run_technical_testmode");
  }
  
}
