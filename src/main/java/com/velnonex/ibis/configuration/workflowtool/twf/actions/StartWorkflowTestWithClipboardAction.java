/*
 * Provides a menu action that starts a technical-workflow test with the test file and workflow
 * variables held in TestResultsClipboard. In local mode perform first saves the current diagram
 * synchronously, then passes the clipboard file's absolute path and its variables, without the
 * "ISTagName" property, to the panel's showTestWorkflowDialog.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.clipboard.TestResultsClipboard;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class StartWorkflowTestWithClipboardAction extends AbstractToolsetAction {

  private DrawPanelTechnicalWorkflowTestBase testPanel;

  public StartWorkflowTestWithClipboardAction(DrawPanelTechnicalWorkflowTestBase testPanel) {
    super();
    this.testPanel = testPanel;    
    setName(getLangString("StartTestFromClipboard"));
  }

  @Override
  public void perform(ActionEvent evt) throws VelnonexException {
    if (testPanel.isLocalMode()) {
      //Parameter if directly/sync (not schedules thread) save 
      //=> is needed in test mode !!!
      ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
    }
    
    // The clipboard file is dereferenced directly, so the clipboard must hold a test file when
    // this runs.
    String clipboardTestFileName = TestResultsClipboard.getTestResultFile().getAbsolutePath();
    IBISPropertyHandler clipboardPropertyHandler = TestResultsClipboard.getTestResultWorkflowVariables();
    // Without clipboard variables, null is passed on and the test starts without preset variables.
    if (clipboardPropertyHandler!=null) {
      clipboardPropertyHandler.removeProperty("ISTagName");
    }
    testPanel.showTestWorkflowDialog(testPanel.getCurrentWorkflowIdentifier(), clipboardTestFileName, clipboardPropertyHandler, null);
  }

  @Override
  public boolean canPerform() {
    // The null test on testPanel comes before the calls on it, so an action built without a panel
    // is simply disabled.
    return super.canPerform() && testPanel!=null 
        && testPanel.isTechnicalWorkflow()
        && CurrentUser.hasUseRight("run_technical_testmode");
  }
  
}
