/*
 * Lists a workflow's unit-test cases in a tree and keeps that tree in step with the start and
 * break points drawn on the diagram surface. Selecting a node in the tree puts that test case's
 * points into the diagram and selects the matching point. Selecting a point on the surface reveals
 * its tree node, and points added to or removed from the surface repaint their nodes. The tree
 * also drives the edit, view, delete and start actions, and edits mark the test case modified and
 * persist it. Test data recorded in the diagram can be downloaded into points, and a validation
 * report from the observation manager is attached to the last started test case. The fields
 * currentTestCaseInfo and startedTestCaseInfo tie these paths together.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest;

import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractToolPane;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModelListener;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionListener;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTest;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.RemoveTestModePointAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowTestResultsAction;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestModePointsContainer;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestModePointsHandlerForDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestModePointsSingleTypeOfWorkflow;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultEntries;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultEntry;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultsFileWorkerThread;
import com.velnonex.ibis.configuration.workflowtool.unittest.dialogs.EditTestCaseDialog;
import com.velnonex.ibis.configuration.workflowtool.unittest.dialogs.StartfileDataEditDialog;
import com.velnonex.ibis.configuration.workflowtool.unittest.dialogs.StartfileDataViewDialog;
import com.velnonex.ibis.configuration.workflowtool.unittest.dialogs.ValidationSettingsEditDialog;
import com.velnonex.ibis.configuration.workflowtool.unittest.dialogs.ValidationSettingsViewDialog;
import com.velnonex.ibis.configuration.workflowtool.unittest.dialogs.ViewTestCaseDialog;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPointCompareValidation;
import com.velnonex.ibis.server.unittest.model.UnitTestPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestStartFile;
import com.velnonex.ibis.server.unittest.model.UnitTestStartPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.server.unittest.validation.report.ValidationReport;
import com.velnonex.ibis.server.unittest.validation.report.ValidationReportUnitTest;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Most methods cast drawSurface to the technical-workflow panel classes, so the surface passed in
 * must be one of them or a ClassCastException follows.
 */
public class UnitTestsToolPane extends AbstractToolPane {

  /** Tracer of this class */
  private static final IBISTracer Tracer = IBISTracer.getTracer(UnitTestsToolPane.class);

  /**
   * May be null; hideToolBar and setEnabled both check it before changing its visibility.
   */
  private IBISJToolBar toolBar;

  /**
   * Built in lazyConstructor; the methods that use it without a null check rely on the lazy
   * constructor having run first.
   */
  private UnitTestsTestCasesTree testCasesTree;

  // The currently active test-case shows its start- and breakpoints in the desktop.
  // Only one can be active at a time.
  private TestCaseInfo currentTestCaseInfo = null;
  // The test-case that has been started; it receives the validation result of the next report.
  private TestCaseInfo startedTestCaseInfo = null;
  // the workflow from a server
  private I_Workflow workflow = null;

  /**
   * Only the surface and mode are stored here; the tree, the listeners and the observer
   * registrations are set up later in lazyConstructor.
   */
  public UnitTestsToolPane(DrawSurface drawSurface, WizardMode editMode) {
    super(drawSurface, editMode);
  }


  /**
   * Initialize the components of this tool-pane lazily.
   */
  @Override
  protected void lazyConstructor() {
    // Lets a click on a test-mode point on the surface reveal the matching start or breakpoint
    // node in the tree.
    drawSurface.getSelectionModel().addSelectionListener(new DrawSurfaceSelectionListener());

    // The anonymous subclass sends the tree's detail callback to updateDiagramBySelectedNode, so
    // selecting a node changes the diagram.
    testCasesTree = new UnitTestsTestCasesTree(this, isModeEdit()) {
      @Override
      public void showDetailsForSelectedNode(UnitTestsTestCasesTreeNode selectedNode) {
        updateDiagramBySelectedNode(selectedNode);
      }
    };
    add(new TreeDecorator(testCasesTree));

    // These three subjects are the ones eventOccurred handles itself; any other subject goes to
    // the superclass.
    ObservationManager.register("UnitTestReport", this);
    ObservationManager.register("ActivatingWatchMode", this);
    ObservationManager.register("ResettingTestMode", this);

    // Fills the tree from the workflow field, which newWorkflowArrived may already have set before
    // lazy construction.
    updateTestCasesTree();
  }


  /**
   * Update the points in the diagram, resulting from the selected test case,
   * only if the selected test case differs from the current one.
   *
   * Then highlight the start/breakpoint of the node in the diagram.
   *
   * Do NOT update when more than one node is selected in the tree.
   *
   * @param selectedNode
   */
  private void updateDiagramBySelectedNode(UnitTestsTestCasesTreeNode selectedNode)
  {
    // With no node or with several nodes selected the diagram is left as it is.
    List<UnitTestsTestCasesTreeNode> nodes = testCasesTree.getSelectedNodes();

    if (nodes.size() == 1) {

      // This compares object identity. Resetting the test mode clears the old case's points first;
      // setPointsInDiagram is then passed false, which is enough here because the case is known to
      // differ from the current one.
      if (currentTestCaseInfo != selectedNode.getTestCaseInfo()) { // Select a new test-case?
        DrawPanelTechnicalWorkflowTestBase drawPanel = (DrawPanelTechnicalWorkflowTestBase) drawSurface;
        drawPanel.resetTestMode(true);
        setPointsInDiagram(selectedNode.getTestCaseInfo(), false);
      }

      // After any points are placed, a start or breakpoint node also selects its point on the
      // surface; a test-case node selects nothing.
      if (selectedNode.isStartPointNode()) {
        selectPointInDiagram(selectedNode.getStartPoint());
      }
      else if (selectedNode.isBreakPointNode()) {
        selectPointInDiagram(selectedNode.getBreakPoint());
      }

    }

  }


  /**
   * Make the tool bar of this tool pane visible/invisible.
   *
   * @param hide
   */
  public void hideToolBar(final boolean hide) {

    // Passing true hides the tool bar and false shows it; nothing happens while no tool bar is
    // set.
    if (toolBar != null) {
      toolBar.setVisible(!hide);
    }
  }


  /**
   * Enable this tool pane and show its tool bar accordingly.
   *
   * @param enabled
   */
  @Override
  public void setEnabled(boolean enabled) {
    // The tool bar's visibility follows the enabled state, so a disabled pane shows no tool bar.
    super.setEnabled(enabled);
    if (toolBar != null) {
      toolBar.setVisible(enabled);
    }
  }


  /**
   * Receive a new workflow on the technical workflow model.
   *
   * @param newWorkflow   the newly loaded workflow
   */
  @Override
  public void newWorkflowArrived(I_Workflow newWorkflow) {
    // The workflow is always stored, but the tree is rebuilt only after lazy construction; before
    // that, lazyConstructor does the first fill itself.
    this.workflow = newWorkflow;
    if (isLazyConstructorCalled()) {
      updateTestCasesTree();
    }
  }


  /**
   * update the tree on the right side that shows all the startpoint and breakpoints
   *
   */
  private void updateTestCasesTree() {

    // Forgetting the active case means the next selection in the tree puts its points into the
    // diagram again.
    currentTestCaseInfo = null;
    testCasesTree.reset();

    // Local file names already shown. If two test cases that are not deleted share the local file
    // "a", the first is added to the tree and the second is marked deleted and left out.
    Set<String> testcaseTreeFileInfo = new HashSet<String>();
    // With no workflow or no test cases the tree stays empty and is not reloaded.
    if (workflow != null && workflow.hasTestCaseInfos()) {
      for (TestCaseInfo testCaseInfo : workflow.getTestCaseInfos()) {
        if (!testCaseInfo.isDeleted()) {
          String fileName = testCaseInfo.getLocalFileName();
          if (!testcaseTreeFileInfo.contains(fileName)) {
            testCasesTree.addTestCaseInfo(testCaseInfo);
            testcaseTreeFileInfo.add(fileName);
            // The continue skips the deleted-marking below, so the first test case for a file name
            // stays untouched.
            continue;
          }
          // a second test-case with the same local file is marked as deleted
          testCaseInfo.setStatus(TestCaseInfoStatus.valueOf("deleted"));
        }
      }
      // A single reload after all insertions makes the tree show the new children.
      testCasesTree.getTreeModel().reload();
    }

    // Registers a model listener on each call, so tree nodes are refreshed when test-mode points
    // are added to or removed from the surface.
    drawSurface.getModel().addDrawModelListener(new DrawSurfaceModelListener());
  }


  /**
   * Only writes a trace line; showing or hiding the window has no other effect here.
   */
  @Override
  public void toolWindowSetVisible(boolean value) {
    // The debug check avoids building the message when debug tracing is off.
    if ( Tracer.isDebugEnabled() ) {
      Tracer.debug("toolWindowSetVisible(value=" + value + ")");
    }
  }


  /**
   * Ignores null and any node that is not a test-case node. The dialog works on the test case
   * object itself.
   */
  public void editTestCase(UnitTestsTestCasesTreeNode treeNode)
  {
    if (treeNode!=null && treeNode.isTestCaseInfoNode()) {
      TestCaseInfo testCaseInfo = treeNode.getTestCaseInfo();
      UnitTestTestCase testCase = testCaseInfo.getTestCase();

      EditTestCaseDialog dialog = new EditTestCaseDialog(this, testCase);
      // The dialog's cancel state is read right after setVisible returns; only an accepted edit
      // changes status and storage.
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeTo(dialog.getOwner());
      dialog.setVisible(true);

      if (!dialog.isCanceled()) {
        // The status is set before persist so that the stored state reflects the change; the test
        // case's subtree is then reloaded and the node scrolled into view.
        testCaseInfo.setStatus(TestCaseInfoStatus.Modified);
        testCaseInfo.persist();
        testCasesTree.getTreeModel().reload(treeNode.getTestCaseInfoNode());
        testCasesTree.showTreeNode(treeNode);
      }
    }
  }


  /**
   * A read-only counterpart of editTestCase: no status change, persisting or tree reload follows.
   */
  public void viewTestCase(UnitTestsTestCasesTreeNode treeNode)
  {
    if (treeNode!=null && treeNode.isTestCaseInfoNode()) {
      TestCaseInfo testCaseInfo = treeNode.getTestCaseInfo();
      UnitTestTestCase testCase = testCaseInfo.getTestCase();

      ViewTestCaseDialog dialog = new ViewTestCaseDialog(this, testCase);
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);
    }
  }


  /**
   * Takes the workflow from the surface's current workflow tree node, not from the workflow field,
   * and hands it to the dialog with the start point to edit.
   */
  public void editStartpointConfiguration(UnitTestsTestCasesTreeNode treeNode)
  {
    if (treeNode!=null && treeNode.isStartPointNode()) {
      I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
      UnitTestStartPoint startPointWithStartFileData = treeNode.getStartPoint();

      StartfileDataEditDialog dialog = new StartfileDataEditDialog(this, startPointWithStartFileData, currentWorkflow);
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);

      // Only an accepted edit marks the owning test case modified, persists it and refreshes its
      // subtree.
      if (!dialog.isCanceled()) {
        TestCaseInfo testCaseInfo = treeNode.getTestCaseInfo();
        testCaseInfo.setStatus(TestCaseInfoStatus.Modified);
        testCaseInfo.persist();
        testCasesTree.getTreeModel().reload(treeNode.getTestCaseInfoNode());
        testCasesTree.showTreeNode(treeNode);
      }
    }
  }


  /**
   * A read-only counterpart of editStartpointConfiguration; it changes neither status nor storage.
   */
  public void viewStartpointConfiguration(UnitTestsTestCasesTreeNode treeNode)
  {
   if (treeNode!=null && treeNode.isStartPointNode()) {
      I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
      UnitTestStartPoint startPointWithStartFileData = treeNode.getStartPoint();

      StartfileDataViewDialog dialog = new StartfileDataViewDialog(this, startPointWithStartFileData, currentWorkflow);
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);
    }
  }


  /**
   * edit a breakpoint with the validation-settings, which offers to set a filter.
   */
  public void editBreakpointConfiguration(UnitTestsTestCasesTreeNode treeNode)
  {
    // The dialog gets the diagram, no draw element and a fresh empty property handler, along with
    // the breakpoint being edited.
    if (treeNode!=null && treeNode.isBreakPointNode()) {

      DrawPanelTechnicalWorkflowBase technicalDiagram = (DrawPanelTechnicalWorkflowBase)drawSurface;
      DrawElement drawElement = null;
      IBISPropertyHandler drawElementPropertyHandler = new IBISPropertyHandler();

      ValidationSettingsEditDialog dialog = new ValidationSettingsEditDialog(treeNode.getBreakPoint(), technicalDiagram, drawElement, drawElementPropertyHandler);
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);

      // As with the other edit dialogs, only an accepted edit marks the test case modified,
      // persists it and refreshes its subtree.
      if (!dialog.isCanceled()) {
        TestCaseInfo testCaseInfo = treeNode.getTestCaseInfo();
        testCaseInfo.setStatus(TestCaseInfoStatus.Modified);
        testCaseInfo.persist();
        testCasesTree.getTreeModel().reload(treeNode.getTestCaseInfoNode());
        testCasesTree.showTreeNode(treeNode);
      }
    }
  }


  /**
   * A read-only counterpart of editBreakpointConfiguration, given the same empty draw element and
   * property handler.
   */
  public void viewBreakpointConfiguration(UnitTestsTestCasesTreeNode treeNode)
  {
    if (treeNode!=null && treeNode.isBreakPointNode()) {

      DrawPanelTechnicalWorkflowBase technicalDiagram = (DrawPanelTechnicalWorkflowBase)drawSurface;
      DrawElement drawElement = null;
      IBISPropertyHandler drawElementPropertyHandler = new IBISPropertyHandler();

      ValidationSettingsViewDialog dialog = new ValidationSettingsViewDialog(treeNode.getBreakPoint(), technicalDiagram, drawElement, drawElementPropertyHandler);
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);
    }
  }


  /**
   * A test case that has never been stored loses its local file and its entry in the current
   * workflow's list. A stored one is only marked Deleted and persisted, and updateTestCasesTree
   * skips it on later rebuilds.
   */
  public void deleteTestCase(UnitTestsTestCasesTreeNode selectedTreeNode)
  {
    if (selectedTreeNode != null && selectedTreeNode.isTestCaseInfoNode()) {
      TestCaseInfo testCaseInfo = selectedTreeNode.getTestCaseInfo();

      if (testCaseInfo.isNew()) {  // a new test-case is dropped completely
        testCaseInfo.deleteLocalFile();
        I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
        currentWorkflow.getTestCaseInfos().remove(testCaseInfo);
      }
      else {
        testCaseInfo.setStatus(TestCaseInfoStatus.Deleted);
        testCaseInfo.persist();
      }

      // Both cases end with the node leaving the tree and a full reload of the tree model.
      testCasesTree.getTreeModel().removeNodeFromParent(selectedTreeNode);
      testCasesTree.getTreeModel().reload();
    }
  }


  /**
   * Delete the startpoint, remove it from the test-case.
   *
   * @param selectedTreeNode
   * @return the parent node with the test-case-info. May be null.
   */
  public UnitTestsTestCasesTreeNode deleteStartpoint(UnitTestsTestCasesTreeNode selectedTreeNode)
  {
    // The test-case parent node is fetched before the start point node is removed, and it is what
    // the caller receives back.
    if (selectedTreeNode != null && selectedTreeNode.isStartPointNode()) {

      UnitTestsTestCasesTreeNode selectedTestCaseInfoNode = testCasesTree.getNodeWithTestCaseInfoFromNode(selectedTreeNode);
      TestCaseInfo testCaseInfo = selectedTreeNode.getTestCaseInfo();
      UnitTestTestCase testCase = testCaseInfo.getTestCase();  // the test-case contains the startpoints and breakpoints
      UnitTestStartPoint startPoint = selectedTreeNode.getStartPoint();

      // The point is removed from the diagram through the same action the surface uses before it
      // is removed from the test case model.
      new RemoveTestModePointAction((DrawPanelTechnicalWorkflowTestBase) drawSurface, getTestModePoint(startPoint)).actionPerformed(null);
      // The test case holds a single start point, so the removal needs no argument.
      testCase.removeStartPoint();

      testCaseInfo.setStatus(TestCaseInfoStatus.Modified);
      testCaseInfo.persist();

      testCasesTree.getTreeModel().removeNodeFromParent(selectedTreeNode);
      testCasesTree.getTreeModel().reload();

      return selectedTestCaseInfoNode;
    }

    return null;
  }


  /**
   * Delete the breakpoint, remove it from the test-case.
   *
   * @param selectedTreeNode
   * @return the parent node with the test-case-info. May be null.
   */
  public UnitTestsTestCasesTreeNode deleteBreakpoint(UnitTestsTestCasesTreeNode selectedTreeNode)
  {
    if (selectedTreeNode != null && selectedTreeNode.isBreakPointNode()) {

      UnitTestsTestCasesTreeNode selectedTestCaseInfoNode = testCasesTree.getNodeWithTestCaseInfoFromNode(selectedTreeNode);
      TestCaseInfo testCaseInfo = selectedTreeNode.getTestCaseInfo();
      UnitTestTestCase testCase = testCaseInfo.getTestCase();
      UnitTestBreakPoint breakPoint = selectedTreeNode.getBreakPoint();

      // No point may be found, for example when the breakpoint's modules or connection are not in
      // the diagram; then only the model and the tree are changed.
      TestModePointDrawElement testModePointDrawElement = getTestModePoint(breakPoint);
      if (testModePointDrawElement != null) {
        new RemoveTestModePointAction((DrawPanelTechnicalWorkflowTestBase) drawSurface, testModePointDrawElement).actionPerformed(null);
      }

      // Here the breakpoint to drop is named, since a test case can hold several breakpoints.
      testCase.removeBreakPoint(breakPoint);

      testCaseInfo.setStatus(TestCaseInfoStatus.Modified);
      testCaseInfo.persist();

      testCasesTree.getTreeModel().removeNodeFromParent(selectedTreeNode);
      testCasesTree.getTreeModel().reload();

      return selectedTestCaseInfoNode;
    }

    return null;
  }


  /**
   * Test if the current model-diagram has any start- or breakpoints...
   *
   * @return
   */
  public boolean currentDiagramHasStartOrBreakPoints()
  {
    // Start points are checked first, and breakpoints are asked for only when no start point
    // exists.
    boolean hasUnittestPoints = false;

    DrawPanelTechnicalWorkflowTestBase drawPanel = (DrawPanelTechnicalWorkflowTestBase) drawSurface;
    TestModePointsContainer testModePointsContainer = drawPanel.getTestPointsContainer();

    // The container holds points per workflow identifier, so only the workflow now shown is
    // checked.
    TestModePointsSingleTypeOfWorkflow startPoints = testModePointsContainer.getStartPoints(drawPanel.getCurrentWorkflowIdentifier());
    if (startPoints != null && !startPoints.isEmpty()) {
      hasUnittestPoints = true;
    }

    else {
      TestModePointsSingleTypeOfWorkflow breakPoints = testModePointsContainer.getBreakPoints(drawPanel.getCurrentWorkflowIdentifier());
      if (breakPoints != null && !breakPoints.isEmpty()) {
        hasUnittestPoints = true;
      }
    }

    return hasUnittestPoints;
  }


  /**
   * Take over the points of the current diagram into the given test-case.
   * The startpoint from the diagram overwrites the startpoint in the test-case.
   * Similarly, the breakpoints from the diagram overwrite the breakpoints from the test-case.
   */
  public void takeOverPointsFromDiagram(TestCaseInfo testCaseInfo)
  {
    // A null test case is ignored without any trace.
    if (testCaseInfo == null) {
      return;
    }

    UnitTestTestCase testCase = testCaseInfo.getTestCase();

    if (testCase != null) {

      DrawPanelTechnicalWorkflowTestBase drawPanel = (DrawPanelTechnicalWorkflowTestBase) drawSurface;
      TestModePointsContainer testModePointsContainer = drawPanel.getTestPointsContainer();

      // The collected list replaces every point of the test case. A diagram with start A→B and
      // breakpoints B→C and C→D gives one start point followed by two breakpoints; the order
      // inside each group follows set iteration.
      ArrayList<UnitTestPoint> unitTestPoints = new ArrayList<UnitTestPoint>();

      addExistingStartPointsFromDiagram(drawPanel, testModePointsContainer, unitTestPoints);
      addExistingBreakPointsFromDiagram(drawPanel, testModePointsContainer, unitTestPoints);

      // Only the status is changed here; unlike the edit methods, no persist call is made.
      testCase.setPoints(unitTestPoints);
      testCaseInfo.setStatus(TestCaseInfoStatus.Modified);
    }
    else {
      // Tracing an error is the only effect when the info has no test case.
      Tracer.error("Could not find the test case object to store the diagram points to.");
    }
  }


  /**
   * Each source-to-target pair in the diagram's breakpoint map becomes one breakpoint, so a source
   * with three targets yields three. Each one may open a download dialog through
   * setDataOnBreakPoint.
   */
  private void addExistingBreakPointsFromDiagram(DrawPanelTechnicalWorkflowTestBase drawPanel, TestModePointsContainer testModePointsContainer, ArrayList<UnitTestPoint> unitTestPoints)
  {
    TestModePointsSingleTypeOfWorkflow breakPoints = testModePointsContainer.getBreakPoints(drawPanel.getCurrentWorkflowIdentifier());

    if (breakPoints != null) {

      for (String sourceModuleId : breakPoints.getSourceModuleIDs()) {
        Set<String> targetModuleIDs = breakPoints.getTargetModuleIDs(sourceModuleId);
        for (String targetModuleId : targetModuleIDs) {

          UnitTestBreakPoint unitTestBreakPoint = new UnitTestBreakPoint(sourceModuleId, targetModuleId);
          setDataOnBreakPoint(unitTestBreakPoint);
          unitTestPoints.add(unitTestBreakPoint);
        }
      }
    }
  }

  /**
   * Mirrors the breakpoint version for start points, filling each one through setDataOnStartPoint.
   */
  private void addExistingStartPointsFromDiagram(DrawPanelTechnicalWorkflowTestBase drawPanel, TestModePointsContainer testModePointsContainer, ArrayList<UnitTestPoint> unitTestPoints)
  {
    TestModePointsSingleTypeOfWorkflow startPoints = testModePointsContainer.getStartPoints(drawPanel.getCurrentWorkflowIdentifier());

    if (startPoints != null) {

      for (String sourceModuleId : startPoints.getSourceModuleIDs()) {
        Set<String> targetModuleIDs = startPoints.getTargetModuleIDs(sourceModuleId);
        for (String targetModuleId : targetModuleIDs) {

          UnitTestStartPoint unitTestStartPoint = new UnitTestStartPoint(sourceModuleId, targetModuleId);
          setDataOnStartPoint(unitTestStartPoint);
          unitTestPoints.add(unitTestStartPoint);
        }
      }
    }
  }


  /**
   * If there is test-data for the breakpoint, that test-data is downloaded, copied to a temporary file and
   * set as a compare-validation, to compare any later result with that test-data.
   *
   * If there is no test-data for the breakpoint, this breakpoint is kept without any validation.
   *
   * @param unitTestBreakPoint
   */
  public void setDataOnBreakPoint(UnitTestBreakPoint unitTestBreakPoint)
  {
    // Finds the point's test-mode draw element and reads the test results recorded there.
    TestModePointDrawElement bp = getTestModePoint(unitTestBreakPoint);
    TestResultEntries dataAtStartPoint = getTestData(bp);

    File dataStreamFile = null;

    // Only the first result entry is used; any further entries are ignored.
    if (dataAtStartPoint != null && !dataAtStartPoint.isEmpty()) {
      // Use the first test result.
      TestResultEntry testResultEntry = dataAtStartPoint.get(0);

      // The download runs behind a worker dialog; a null thread or an unset path leaves no compare
      // file, so the breakpoint gets no validation.
      TestResultsFileWorkerThread finishedDownloadThread = TestResultsFileWorkerThread.downloadAndSaveLocalWithWorkerDialog(this, testResultEntry.getFileName());
      if (finishedDownloadThread != null && StringUtil.isSet(finishedDownloadThread.getLocalDataStreamFilePath())) {
        File testResultFile = new File(finishedDownloadThread.getLocalDataStreamFilePath());
        // The download is copied into the user temp directory under a name built from the current
        // time in milliseconds, and the compare validation points at that copy.
        dataStreamFile = new File(WorkSpace.getDirectoryUserTmp(), "UnitTest_BreakPointFile_" + System.currentTimeMillis() + ".tmp");
        FileUtil.copyFile(testResultFile, dataStreamFile);
      }
    }

    if (dataStreamFile != null) {
      String pathToCompareFile = dataStreamFile.getAbsolutePath();

      UnitTestBreakPointCompareValidation compareValidation = new UnitTestBreakPointCompareValidation();
      // The local path goes into the UUID field, and the next flag marks it as a file path rather
      // than an identifier.
      compareValidation.setUUID(pathToCompareFile);
      compareValidation.setIsLocalFilePath(true);
      compareValidation.setUseDataStream(true);
      // Later results are compared against the data stream of this file and are expected to be
      // equal.
      compareValidation.setCompareEquals(true);
      unitTestBreakPoint.setValidationByCompare(compareValidation);
    }
  }


  /**
   * If there is test-data for the startpoint, that test-data is downloaded and
   * set into the startpoint as start file and variables.
   * If there is no test-data for the startpoint, this startpoint is kept without any input data.
   *
   * @param unitTestStartPoint
   */
  public void setDataOnStartPoint(UnitTestStartPoint unitTestStartPoint)
  {
    // Results are looked up first on the start point's own draw element.
    TestModePointDrawElement sp = getTestModePoint(unitTestStartPoint);
    TestResultEntries dataAtStartPoint = getTestData(sp);

    // With no results there, the results recorded between the same two modules are used instead.
    if (dataAtStartPoint == null || dataAtStartPoint.isEmpty()) {  // test-data not available on the startpoint, but maybe on the same connection?

      String sourceModuleId = unitTestStartPoint.getFromModuleId();
      String targetModuleId = unitTestStartPoint.getToModuleId();

      DrawPanelTechnicalWorkflowTestBase drawPanel = (DrawPanelTechnicalWorkflowTestBase) drawSurface;
      DrawModel drawModel = drawSurface.getModel();
      DrawElement sourceDrawElement = drawModel.getDrawElementById(sourceModuleId);
      DrawElement targetDrawElement = drawModel.getDrawElementById(targetModuleId);
      // Only whether a connection line exists is passed on; the line itself is not used.
      ConnectionLine connLine = drawPanel.getConnectionLine(sourceDrawElement, targetDrawElement);

      // fall back to the test results between the two modules
      dataAtStartPoint = drawPanel.getTestResultEntries(connLine != null, sourceModuleId, targetModuleId);
    }


    File dataStreamFile = null;
    File variablesFile = null;

    // As with breakpoints, only the first result entry is downloaded.
    if (dataAtStartPoint != null && !dataAtStartPoint.isEmpty()) {
      // Use the first test result.
      TestResultEntry testResultEntry = dataAtStartPoint.get(0);

      TestResultsFileWorkerThread finishedDownloadThread = TestResultsFileWorkerThread.downloadAndSaveLocalWithWorkerDialog(this, testResultEntry.getFileName());
      // The data stream and the variables are taken independently, so either may be set without
      // the other.
      if (finishedDownloadThread != null) {

        if (StringUtil.isSet(finishedDownloadThread.getLocalDataStreamFilePath())) {
          dataStreamFile = new File(finishedDownloadThread.getLocalDataStreamFilePath());
        }
        if (StringUtil.isSet(finishedDownloadThread.getLocalVariablesFilePath())) {
          variablesFile = new File(finishedDownloadThread.getLocalVariablesFilePath());
        }
      }
    }

    // Unlike the breakpoint data, the start file refers directly to the downloaded path and is not
    // copied.
    if (dataStreamFile != null) {
      unitTestStartPoint.setStartFile(new UnitTestStartFile(dataStreamFile.getAbsolutePath()));
    }

    // The variables file is loaded into a property handler that becomes the start point's
    // variables.
    if (variablesFile != null) {
      unitTestStartPoint.setVariables(new IBISPropertyHandler(variablesFile));
    }
  }


  /**
   * Delegates to the static lookup in ShowTestResultsAction, with the surface cast to the test
   * panel.
   */
  private TestResultEntries getTestData(TestModePointDrawElement drawElement)
  {
    DrawPanelTechnicalWorkflowTestBase drawPanel = (DrawPanelTechnicalWorkflowTestBase) drawSurface;
    return ShowTestResultsAction.getTestResultEntries(drawPanel, drawElement);
  }


  /**
   * Put the start- and breakpoints of 'testCaseInfo' into the diagram.
   * The startpoint is only set when it is not yet in the diagram.
   * An active watch mode is deactivated first.
   *
   * @param testCaseInfo
   * @param force         set the points even if 'testCaseInfo' is already the current test-case
   */
  public void setPointsInDiagram(TestCaseInfo testCaseInfo, boolean force)
  {
    // Without force, asking again for the case already shown does nothing, which keeps points from
    // being added twice.
    if (force || testCaseInfo != currentTestCaseInfo) {

      DrawPanelTechnicalWorkflowTestBase drawPanel = (DrawPanelTechnicalWorkflowTestBase) drawSurface;

      // Only a DrawPanelTest has a watch mode; an active one is switched off before test-case
      // points are placed.
      if (drawPanel instanceof DrawPanelTest) {

        DrawPanelTest drawPanelTest = (DrawPanelTest) drawPanel;
        if (drawPanelTest.isWatchModeActive()) {
          drawPanelTest.deactivateWatchMode();
        }
      }

      // This is set before the null check, so passing null clears the active case without touching
      // the diagram.
      currentTestCaseInfo = testCaseInfo;  // remember that now this test-case is active

      if (testCaseInfo != null) {
        UnitTestTestCase testCase = testCaseInfo.getTestCase();

        if (testCase != null) {

          // put the startpoint of the test-case into the diagram, but only once!
          if (testCase.hasStartPoint()) {
            // If the diagram already holds start A→B and the case's start point is also A→B,
            // nothing is added; if the case has A→C, setStartPoint is called.
            UnitTestStartPoint unitTestStartPoint = testCase.getStartPoint();
            TestModePointsSingleTypeOfWorkflow startPointsInDiagram = drawPanel.getTestPointsContainer().getStartPoints(drawPanel.getCurrentWorkflowIdentifier());
            String fromModuleID = unitTestStartPoint.getFromModuleId();
            String toModuleID = unitTestStartPoint.getToModuleId();
            boolean isSetStartPoint = false;
            // With no start points recorded for this workflow, the case's start point is always
            // added.
            if (startPointsInDiagram != null) {
              Set<String> fromModuleIDs = startPointsInDiagram.getSourceModuleIDs();

              if (fromModuleIDs.contains(fromModuleID)) {
                Set<String> toModuleIDs = startPointsInDiagram.getTargetModuleIDs(fromModuleID);
                isSetStartPoint = toModuleIDs.contains(toModuleID);
              }
            }
            if (!isSetStartPoint) {
              drawPanel.setStartPoint(fromModuleID, toModuleID);
            }
          }

          // put the breakpoints of the test-case into the diagram
          if (testCase.hasBreakPoints()) {

            // Every breakpoint of the case is added, with no check for points already in the
            // diagram.
            for (UnitTestBreakPoint breakPoint : testCase.getBreakPoints()) {
              drawPanel.addBreakPoint(breakPoint.getFromModuleId(), breakPoint.getToModuleId());
            }
          }

          // generate the images...
          TestModePointsHandlerForDrawSurface testModePointsHandlerForDrawSurface = drawPanel.getTestModePointsHandler();
          // Called once, after all start and breakpoints have been registered with the panel.
          testModePointsHandlerForDrawSurface.addTestModePoints();
        }
        else {
          // Tracing an error is the only effect; currentTestCaseInfo still points at this info.
          Tracer.error("Could not find the test case to set it's points in the diagram.");
        }
      }
    }
  }


  /**
   * Does nothing if the point is already selected; otherwise the selection is replaced by the
   * point, which is scrolled into view.
   */
  private void selectPointInDiagram(UnitTestPoint unitTestPoint)
  {
    TestModePointDrawElement testModePoint = getTestModePoint(unitTestPoint);

    if (!drawSurface.getSelectionModel().contains(testModePoint)) {

      // The selection is cleared even when no point was found, so a node without a visible point
      // leaves nothing selected.
      drawSurface.getSelectionModel().removeAll();

      if (testModePoint != null) {
        drawSurface.scrollToDrawElement(testModePoint);
        drawSurface.getSelectionModel().add(testModePoint);
      }
    }
  }


  /**
   * select a test-case-info-node in the tree.
   *
   * @param repositoryUIDofTestCase
   */
  public void selectTestCase(String repositoryUIDofTestCase)
  {
    // The tree is null until the lazy constructor has run, and then the call is ignored.
    if (testCasesTree != null) {
      testCasesTree.selectTestCaseInfoNode(repositoryUIDofTestCase);
    }
  }


  /**
   * indicates if this testCaseInfo is in display.
   *
   * @param testCaseInfo
   * @return
   */
  public boolean isThisTestCaseInfoInDisplay(TestCaseInfo testCaseInfo)
  {
    // This compares identity, and null is never reported as displayed.
    return testCaseInfo != null && testCaseInfo == currentTestCaseInfo;
  }


  /**
   * get the TestModePointDrawElement from the UnitTestPoint. Only used for start- and breakpoints...
   *
   * @param unitTestPoint
   * @return
   */
  public TestModePointDrawElement getTestModePoint(UnitTestPoint unitTestPoint)
  {
    // the startpoint is defined by the source/fromModuleID and the target/toModuleID

    DrawElement drawElement = getDrawElement(unitTestPoint);

    // The point's connection line or module must be a compound element. Among its anchored
    // test-mode children the first one of the matching kind is returned: a start point for a start
    // point, a breakpoint for a breakpoint.
    if (drawElement instanceof CompoundDrawElement) {
      CompoundDrawElement compoundDrawElement = (CompoundDrawElement) drawElement;

      ArrayList<AnchoredDrawElement<?>> anchoredPoints = compoundDrawElement.getAnchoredChildren().getChildsOfClass(TestModePointDrawElement.class);
      for (AnchoredDrawElement<?> anchoredPoint : anchoredPoints) {
        TestModePointDrawElement testModePointDrawElement = (TestModePointDrawElement) anchoredPoint;
        if (unitTestPoint instanceof UnitTestStartPoint && testModePointDrawElement.isStartPoint()) {
          return (TestModePointDrawElement)anchoredPoint;
        }
        if (unitTestPoint instanceof UnitTestBreakPoint && testModePointDrawElement.isBreakPoint()) {
          return (TestModePointDrawElement)anchoredPoint;
        }
      }
    }

    return null;
  }


  /**
   * Get the drawelement for this unit-test-config-point
   *
   * @param unitTestPoint
   * @return
   */
  private DrawElement getDrawElement(UnitTestPoint unitTestPoint) {

    // When both modules are found, the directed connection from the source to the target is
    // returned. If only one is found, that module is returned, the target taking precedence. A
    // null point, or one with neither module found, gives null.
    if (unitTestPoint != null) {

      DrawElement fromDrawElement = drawSurface.getModel().getDrawElementById(unitTestPoint.getFromModuleId(), true);
      DrawElement toDrawElement = drawSurface.getModel().getDrawElementById(unitTestPoint.getToModuleId(), true);

      if (fromDrawElement != null && toDrawElement != null) {
        return drawSurface.getConnectionLineDirected(fromDrawElement, toDrawElement);
      }
      else if (toDrawElement != null) {
        return toDrawElement;
      }
      else if (fromDrawElement != null) {
        return fromDrawElement;
      }
    }

    return null;
  }


  /**
   * Find the child node of the selected test-case-info-node whose start- or breakpoint
   * belongs to the draw element the given test mode point is anchored to.
   * Returns null if there is no such node.
   *
   * @param testModePoint
   *
   * @return
   */
  private UnitTestsTestCasesTreeNode getTestCasesTreeNode(TestModePointDrawElement testModePoint)
  {
    // Only the children of the test case owning the current tree selection are searched; points of
    // other test cases are never matched.
    UnitTestsTestCasesTreeNode currentTestCaseInfoNode = testCasesTree.getNodeWithTestCaseInfoFromNode(testCasesTree.getSelectedNode());

    if (currentTestCaseInfoNode != null) {  // Is there an associated TestCaseInfo?
      // A node matches when the point's parent is the very element getDrawElement returns for that
      // node's start or breakpoint; a point without a parent matches nothing.
      DrawElement testModePointParent = testModePoint.getParent();
      if (testModePointParent != null) {

        if (testModePoint.isStartPoint()) {
          for (int i=0; i<currentTestCaseInfoNode.getChildCount(); i++) {
            UnitTestsTestCasesTreeNode testCaseInfoChildNode = (UnitTestsTestCasesTreeNode)currentTestCaseInfoNode.getChildAt(i);

            if (testCaseInfoChildNode.isStartPointNode()) {
              UnitTestStartPoint unittestPoint = testCaseInfoChildNode.getStartPoint();
              DrawElement unittestDrawElement = getDrawElement(unittestPoint);
              if (testModePointParent == unittestDrawElement) {
                return testCaseInfoChildNode;
              }
            }
          }
        }

        // The two searches are separate, so a point that is neither a start nor a breakpoint
        // returns null.
        if (testModePoint.isBreakPoint()) {
          for (int i=0; i<currentTestCaseInfoNode.getChildCount(); i++) {
            UnitTestsTestCasesTreeNode testCaseInfoChildNode = (UnitTestsTestCasesTreeNode)currentTestCaseInfoNode.getChildAt(i);

            if (testCaseInfoChildNode.isBreakPointNode()) {
              UnitTestBreakPoint unittestPoint = testCaseInfoChildNode.getBreakPoint();
              DrawElement unittestDrawElement = getDrawElement(unittestPoint);
              if (testModePointParent == unittestDrawElement) {
                return testCaseInfoChildNode;
              }
            }
          }
        }
      }
    }  // if (currentTestCaseInfoNode!=null)

    return null;
  }



  /**
   * Only single additions to the selection are acted on; bulk additions and all removals are
   * ignored.
   */
  private class DrawSurfaceSelectionListener implements SelectionListener {

    @Override
    public void drawElementAdded(SelectionModel model, DrawElement drawElement) {
      // Reveals the tree node of a selected start or breakpoint, if the currently selected test
      // case owns one.
      if (drawElement instanceof TestModePointDrawElement) {
        TestModePointDrawElement selectedTestModePointDrawElement = (TestModePointDrawElement)drawElement;
        UnitTestsTestCasesTreeNode unitTestsTestCasesTreeNode = getTestCasesTreeNode(selectedTestModePointDrawElement);
        if (unitTestsTestCasesTreeNode != null) {
          testCasesTree.showTreeNode(unitTestsTestCasesTreeNode);
        }
      }
    }

    @Override
    public void drawElementsAdded(SelectionModel model, List<DrawElement> drawElements) {}

    @Override
    public void drawElementRemoved(SelectionModel model, DrawElement drawElement) {}

    @Override
    public void drawElementsRemoved(SelectionModel model,
        List<DrawElement> drawElements) {}

  }



  /**
   * update the tree in the right pane ...
   *
   */
  private class DrawSurfaceModelListener implements DrawModelListener {

    /**
     * Additions and removals of test-mode points both repaint the matching tree node; updates and
     * general model changes are ignored.
     */
    @Override
    public void drawElementAdded(DrawModel model, DrawElement drawElement) {
      refreshTreeNode(drawElement);
    }

    @Override
    public void drawElementRemoved(DrawModel model, DrawElement drawElement) {
      refreshTreeNode(drawElement);
    }

    @Override
    public void drawElementUpdated(DrawModel model, DrawElement drawElement) {}

    @Override
    public void modelChanged(DrawModel model) {}

    /**
     * Calls nodeChanged only, so the node is repainted while the tree structure stays the same.
     */
    private void refreshTreeNode(DrawElement drawElement) {
      if (drawElement instanceof TestModePointDrawElement) {
        TestModePointDrawElement removedTestModePointDrawElement = (TestModePointDrawElement)drawElement;
        UnitTestsTestCasesTreeNode unitTestsTestCasesTreeNode = getTestCasesTreeNode(removedTestModePointDrawElement);
        if (unitTestsTestCasesTreeNode != null) {
          testCasesTree.getTreeModel().nodeChanged(unitTestsTestCasesTreeNode);
        }
      }
    }
  }



  /**
   * A validation report is attached to the started test case, and watch-mode activation or a
   * test-mode reset clears the active case. Every other subject goes to the superclass.
   */
  @Override
  public void eventOccurred(String subject, Object object) {
    if ("UnitTestReport".equals(subject) && object instanceof ValidationReport) {

      // While the tool window is hidden a report is ignored, and startedTestCaseInfo stays set for
      // a later report.
      if (getToolWindow().isVisible()) {

        final ValidationReport validationReport = (ValidationReport) object;
        List<ValidationReportUnitTest> validationsResults = validationReport.getUnittestList();

        // Attach the first validation result to the started test case.
        if (validationsResults != null && !validationsResults.isEmpty()){

          // Only the first unit-test result of the report is used.
          ValidationReportUnitTest validationResult = validationsResults.get(0);

          // is the model the same as this validationResult was started from?
          if (drawSurface.getCurrentWorkflowIdentifier().getWorkflowName().equals(validationResult.getWorkflowName()) && startedTestCaseInfo != null) {

            // The report must name the workflow now shown and a test case must have been started.
            // The node is looked up before the started case is cleared.
            UnitTestsTestCasesTreeNode testCaseInfoTreeNode = testCasesTree.getUnitTestCasesTreeNode(startedTestCaseInfo);

            startedTestCaseInfo.setValidationResult(validationResult);
            // Clearing it means a second report cannot attach to the same test case.
            startedTestCaseInfo = null;

            // Tree changes must happen on the event dispatch thread, so a report arriving on
            // another thread is handed over with invokeLater.
            if (SwingUtilities.isEventDispatchThread()) {
              testCasesTree.expand(testCaseInfoTreeNode);
              testCasesTree.getTreeModel().nodeStructureChanged(testCaseInfoTreeNode);
            }
            else {
              SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                  testCasesTree.expand(testCaseInfoTreeNode);
                  testCasesTree.getTreeModel().nodeStructureChanged(testCaseInfoTreeNode);
                }
              });
            }
          }
        }
      }
    }
    else if ("ActivatingWatchMode".equals(subject) || "ResettingTestMode".equals(subject)) {

      if (getToolWindow().isVisible()) {

        // Forgetting the current case makes a later selection of the same node put its points into
        // the diagram again, since updateDiagramBySelectedNode compares against it.
        testCasesTree.getSelectionModel().clearSelection();
        currentTestCaseInfo = null;
      }
    }
    else {
      super.eventOccurred(subject, object);
    }
  }


  /**
   * Start the test-case of the given tree node and remember it,
   * so that the next validation report is attached to it.
   *
   * @param treeNode
   */
  public void startTestCase(UnitTestsTestCasesTreeNode treeNode)
  {
    // Ignores null and any node that is not a test-case node, and in that case also forgets any
    // earlier started case.
    if (treeNode!=null && treeNode.isTestCaseInfoNode()) {

      // Ensure that the selected node is visible in the tree
      TreeUIUtil.selectAndScrollTo(testCasesTree, treeNode);
      TreeUIUtil.expand(testCasesTree, treeNode);

      // Set before the dialog opens, so the next validation report for this workflow is attached
      // to this case.
      startedTestCaseInfo = treeNode.getTestCaseInfo();

      DrawPanelTechnicalWorkflowTestBase testPanel = (DrawPanelTechnicalWorkflowTestBase) drawSurface;

      // In local mode the save notification is sent before the test dialog is shown.
      if (testPanel.isLocalMode()) {
        // save the current diagram first when in local mode
        ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
      }
      testPanel.showTestWorkflowDialog(testPanel.getCurrentWorkflowIdentifier(), null, null, startedTestCaseInfo);
    }
    else {
      startedTestCaseInfo = null;
    }
  }

 /**
  * Reads the surface's current workflow, which can differ from the workflow field set by
  * newWorkflowArrived.
  */
 public I_Workflow getWorkflow(){
    return drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
 }

}
