/*
 * Provides a menu action for a test-mode point on a technical workflow diagram that looks up the
 * point's recorded test result entries and shows them in a TestResultsManagerDialog. The
 * constructor resolves the entries once through getTestResultEntries, and perform passes them to
 * the static manageTestResults, which other callers can also use directly. getTestResultEntries
 * picks the query from the point's parent: on a connection line it asks the panel by source and
 * target element IDs, on any other draw element it asks for that module's input or output results.
 * Dialogs are cached in BasePanel's open-watch-point map, keyed by the first entry's file name, so
 * later calls for the same file reopen the existing dialog.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultEntries;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultsManagerDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;

/**
 * Opens the TestResultsManagerDialog wizard with the 
 * attached test result file via the TestModePoint.
 * Contains a static method for showing the dialog.
 */
public class ShowTestResultsAction extends AbstractToolsetAction {
	
  private static IBISTracer Tracer = IBISTracer.getTracer(ShowTestResultsAction.class);
  
  private DrawPanelTechnicalWorkflowTestBase testPanel;
  private TestModePointDrawElement testModePointDrawElement;
  /**
   * Copied from the point when the action is built; it picks the menu label and is passed on to
   * manageTestResults.
   */
  private boolean isStartFile = false;
  /**
   * Resolved once in the constructor; perform uses this stored value and does not look the entries
   * up again, and it may be null.
   */
  private TestResultEntries testResultEntries;
	
	public ShowTestResultsAction(DrawPanelTechnicalWorkflowTestBase testPanel,TestModePointDrawElement testModePointDrawElement) {
	  super();
	  this.testPanel = testPanel;
	  this.testModePointDrawElement = testModePointDrawElement;
	  this.isStartFile = testModePointDrawElement.isStartPoint();
	  // A null result here is allowed: manageTestResults then returns at once, so performing the
	  // action does nothing.
	  this.testResultEntries = getTestResultEntries(testPanel, testModePointDrawElement);
		
		setName(testModePointDrawElement.isStartPoint() ? getLangString("ShowStartFile") : getLangString("ShowResultFile"));
	}

	@Override
	public void perform(ActionEvent evt) throws VelnonexException {
	  manageTestResults(this.testResultEntries, testPanel, testModePointDrawElement, isStartFile);
	}
	
	/**
	 * Returns quietly on null or empty entries; otherwise it builds the combined variable
	 * definitions for the workflow, panel and point, reuses or creates the cached dialog, and
	 * shows it. Any exception is traced and shown as the "ShowResultFileFailed" error message, so
	 * callers never see it.
	 */
	public static void manageTestResults(TestResultEntries testResultEntries, DrawPanelTechnicalWorkflowTestBase testPanel,TestModePointDrawElement testModePointDrawElement, boolean isStartFile) {
    Tracer.debug("manageTestResults(testResultEntries="+ testResultEntries+", isStartFile="+isStartFile+")");
    // This check must come before the get(0) below, which would fail on an empty list.
    if (testResultEntries == null || testResultEntries.isEmpty() ) {
      Tracer.debug("null or length==0 ... return");
      return;
    }
    I_Workflow workflow = testPanel.getCurrentWorkflowTreeNode().getWorkflow();
    boolean isLocalMode = testPanel.isLocalMode();
    try {
      //get the current variable definitions
      CombinedScopeVariableDefinitions variablesDefs = new CombinedScopeVariableDefinitions(workflow, testPanel, testModePointDrawElement);
      
      // Two entry lists whose first entries share a file name map to the same cached dialog, even
      // if their later entries differ.
      String openWatchPointKey = testResultEntries.get(0).getFileName();
      TestResultsManagerDialog testResultsManagerDialog = BasePanel.getOpenWatchPointWizardMap().get(openWatchPointKey);
      // Only a newly created dialog is packed, placed over the parent frame and stored in the map;
      // a cached one is shown as it is.
      if (testResultsManagerDialog == null) {
        testResultsManagerDialog = new TestResultsManagerDialog(
                                    BasePanel.myIBISConfigurationSuite.getParentFrame(), 
                                    testResultEntries, 
                                    null, null, 
                                    workflow,
                                    testPanel,
                                    variablesDefs,
                                    isLocalMode,
                                    null); 
        testResultsManagerDialog.pack();
        testResultsManagerDialog.pack();
        testResultsManagerDialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite.getParentFrame());
        BasePanel.getOpenWatchPointWizardMap().put(openWatchPointKey, testResultsManagerDialog);
      } 
      // The cancel and variables-added checks below read the dialog's state after this call
      // returns.
      testResultsManagerDialog.setVisible(true);
      
      // Only the local mode saves the diagram here; in remote mode added variables lead to no save
      // from this method.
      if (isLocalMode) {
        if (!testResultsManagerDialog.isCanceled() && testResultsManagerDialog.isVariablesAdded()) {
          // variables were added to the var defs --> always save diagram !
          // sync (=direct, not scheduled thread) ensures that the diagram is saved
          // before the user can close or change it, otherwise data could be lost
          ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
        } 
      }
    } catch (Exception e) {
      Tracer.error(e);
      IBISMessage.getInstance().showErrorByKey("ShowResultFileFailed", e);
    }
    
	}

  /**
   * Gets the TestResultEntries object which contains all entries of the test result file 
   * @param testPanel - (the test DrawPanelTechnicalWorkflowTestBase - can be local or remote)
   * @param testModePointDrawElement - the test point
   * @return the test result entries of the test point, or null if there are none
   */
  public static TestResultEntries getTestResultEntries(
                                    DrawPanelTechnicalWorkflowTestBase testPanel,
                                    TestModePointDrawElement testModePointDrawElement) {
    // Missing inputs give null, which existsTestResult reports as no result.
    if (testPanel==null || testModePointDrawElement==null) {
      return null;
    }
    
    DrawElement parentDrawElement = testModePointDrawElement.getParent();
    if (parentDrawElement instanceof ConnectionLine) {
      ConnectionLine connectionLine = (ConnectionLine)parentDrawElement;
      // Both ends of the line are cast to TechnicalWorkflowDrawElementValue; their IDs, together
      // with the start-point flag, select the entries for that connection.
      TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue)connectionLine.getSource().getDrawElementValue();
      TechnicalWorkflowDrawElementValue targetDrawElementValue = (TechnicalWorkflowDrawElementValue)connectionLine.getTarget().getDrawElementValue();
      return testPanel.getTestResultEntries(
                          testModePointDrawElement.isStartPoint(), 
                          drawElementValue.getId(), 
                          targetDrawElementValue.getId());      
    } if (parentDrawElement instanceof DrawElement) {
      // Reached only when the parent is not a connection line; a null parent fails both instanceof
      // tests and ends at the final return null.
      TechnicalWorkflowDrawElementValue parentDrawElementValue = 
          (TechnicalWorkflowDrawElementValue)parentDrawElement.getDrawElementValue();
      // Start points and input watch points read the module's input results; every other point
      // reads its output results.
      if (testModePointDrawElement.isStartPoint() || testModePointDrawElement.isInputWatchPoint()) {
        return testPanel.getModuleInputTestResults(parentDrawElementValue.getId());
      } else {
        return testPanel.getModuleOutputTestResults(parentDrawElementValue.getId());
      }      
    }
    return null;
  }

  /**
   * Only checks for non-null, so an empty entry list still counts as an existing result even
   * though manageTestResults does nothing with it.
   */
  public static boolean existsTestResult(DrawPanelTechnicalWorkflowTestBase testPanel,TestModePointDrawElement testModePointDrawElement) {
    return getTestResultEntries(testPanel, testModePointDrawElement)!=null;
  }
  
  @Override
  public boolean canPerform() {
    return super.canPerform();
  }
}
