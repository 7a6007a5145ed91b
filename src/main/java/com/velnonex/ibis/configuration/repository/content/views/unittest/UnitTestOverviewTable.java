/*
 * Shows the unit-test entries of a repository directory (suites, test cases, data rows and
 * reports) in a filter table and supplies the actions for them. Each action is built lazily by its
 * getter and then cached, so the context menu, the enabling logic in setTableActionsEnabled and
 * the action handlers all act on the same instance. Editing sends a test case to the workflow
 * designer and a suite to an edit dialog. Executing runs the selected suite in a worker dialog and
 * then parses and shows its report. Renaming picks a file suffix from the kind of the selected
 * row.
 */
package com.velnonex.ibis.configuration.repository.content.views.unittest;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.actions.RepositoryFileAddAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryFileEditAction;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTable;
import com.velnonex.ibis.configuration.repository.content.views.dialogs.AbstractRepositoryObjectEditDialog;
import com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs.TestSuiteAddDialog;
import com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs.TestsuiteEditDialog;
import com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs.ValidationReportDialog;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.dialogs.AbstractRenameDialog;
import com.velnonex.ibis.configuration.workflowtool.designer.DesignerToolWindowManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsToolPane;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.AbstractUnitTest;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.server.unittest.model.UnitTestTestSuite;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.dom4j.Element;
import org.noos.xing.mydoggy.ToolWindow;

public class UnitTestOverviewTable extends AbstractRepositoryFilterTable {

   private static final IBISTracer Tracer =
      IBISTracer.getTracer(UnitTestOverviewTable.class);

   /**
    * Built on the first call to getDeleteSelectedRowsAction and reused after that.
    */
   private AbstractRepositoryFilterTable.ObjectDeleteAction fDeleteObjectAction;

   /** default action for adding a new row */
   private UnittestAddAction fAppendRowAction = null;

   /** default action for editing the selected row */
   private UnittestEditAction fEditRowAction = null;

   /** default action for executing a selected suite */
   private ExecuteTestsuiteAction fExecuteTestsuiteAction = null;

   /** default action for combining unittest cases to a test suite */
   private CombineTestsuiteAction fCombineTestsuiteAction = null;

   /**
    * Built on the first call to getRenameSelectedRowAction, so the enabled flag set in
    * setTableActionsEnabled stays on the instance the menu uses.
    */
   private UnittestRenameAction fRenameAction = null;

   public UnitTestOverviewTable(
         UnitTestOverviewTableModel tableModel) {
      super(tableModel);

   }

   @Override
   public DeleteRowsAction getDeleteSelectedRowsAction() {
      // Lazy creation keeps one instance per table, so enabling changes made elsewhere reach the
      // same object that is shown in menus.
      if (fDeleteObjectAction == null) {
         fDeleteObjectAction = new AbstractRepositoryFilterTable.ObjectDeleteAction();
      }
      return fDeleteObjectAction;
   }

   @Override
   public RepositoryFileAddAction getAddRepositoryObjectAction() {
      if (fAppendRowAction == null) {
         fAppendRowAction = new UnittestAddAction();
      }
      return fAppendRowAction;
    }

   public CombineTestsuiteAction getCombineTestsuiteAction() {
      if (fCombineTestsuiteAction == null) {
         fCombineTestsuiteAction = new CombineTestsuiteAction();
      }
      return fCombineTestsuiteAction;
    }

   @Override
   public RepositoryFileEditAction<?> getEditRepositoryObjectAction() {
      if (fEditRowAction == null) {
         fEditRowAction = new UnittestEditAction();
      }
      return fEditRowAction;
    }

   public ExecuteTestsuiteAction getExecuteTestsuiteAction() {
      if (fExecuteTestsuiteAction == null) {
         fExecuteTestsuiteAction = new ExecuteTestsuiteAction();
      }
      return fExecuteTestsuiteAction;
   }

   @Override
   protected void appendCreateActionsToContextMenu(ISPopupMenu popupMenu) {
      // The combine item is offered only when the action is enabled and at least one row is
      // selected, because the suite is built from the selected rows.
      popupMenu.addActionMenuItem(getCombineTestsuiteAction(), getCombineTestsuiteAction().isEnabled() && getSelectedRowCount() > 0);
   }

   @Override
   protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu) {
      super.appendEditActionsToContextMenu(popupMenu);
      // Execution takes a single suite, so the item is enabled only for exactly one selected row,
      // on top of the action's own enabled state.
      popupMenu.addActionMenuItem(getExecuteTestsuiteAction(), getExecuteTestsuiteAction().isEnabled() && getSelectedRowCount() == 1);
   }

   /**
    * Runs the selected suite and shows its validation report. No selection, a null row and a row
    * that is not a UnitTestTestSuite all show the same error and return before any work starts.
    */
   void executeTestsuite() {
      int row = getSelectedRow();
      if (row == -1) {
         IBISMessage.getInstance().showError(this, BasePanel.getLangString("UnittestOverviewTable.Error.NoTestSuiteSelected"));
         return;
      }
      UnitTestRepositoryTestCase selectedRow = ((UnitTestOverviewTableModel) getModel()).getRow(row);
      if (selectedRow == null) {
         IBISMessage.getInstance().showError(this, BasePanel.getLangString("UnittestOverviewTable.Error.NoTestSuiteSelected"));
         return;
      }
      if (!(selectedRow.getUnittest() instanceof UnitTestTestSuite)) {
         IBISMessage.getInstance().showError(this, BasePanel.getLangString("UnittestOverviewTable.Error.NoTestSuiteSelected"));
         return;
      }
      // Here a missing repository object only writes a debug trace and returns, with no message to
      // the user.
      RepositoryObject testsuiteObject = ((UnitTestOverviewTableModel) getModel()).getRepositoryObject(getSelectedRow());
      if (testsuiteObject == null) {
         if (Tracer.isDebugEnabled()){
            Tracer.debug("executeTestsuite(): table model is null!");
         }
         return;
      }
      TestsuiteExectionThread executionThread = new TestsuiteExectionThread(testsuiteObject);
      // The worker dialog drives the execution thread. It cannot be cancelled and does not show
      // errors itself, because the thread's exception is reported below once show returns.
      WorkerDialog progressDialog = new WorkerDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), executionThread);
      progressDialog.setWorkerName(BasePanel.getLangString("ValidationReport.WorkerDialog.Title"));
      progressDialog.setWorkerInfo(BasePanel.getLangString("ValidationReport.WorkerDialog.Info") + ": " + selectedRow.getUnittest().getName());
      progressDialog.setCancelable(false);
      progressDialog.setDisplayError(false);
      progressDialog.show(this);
      // The outcome is read from the thread after the dialog has finished: a report on success,
      // otherwise the stored exception.
      if (executionThread.success()) {
         try {
            ValidationReportDialog dialog = new ValidationReportDialog(this, executionThread.getReportName());
            // The report text is encoded as UTF-8 bytes and parsed, and its root element is handed
            // to the dialog.
            Element report = XmlUtil.getDocument(executionThread.getReport().getBytes("UTF-8")).getRootElement();
            dialog.setReport(report);
            dialog.pack();
            dialog.pack();
            dialog.setLocationRelativeToOwner();
            // setSize after packing and positioning fixes the dialog at 500 by 400 whatever size
            // pack chose.
            dialog.setSize(500,400);
            dialog.setVisible(true);
         } catch (VelnonexException | UnsupportedEncodingException e) {
            IBISMessage.getInstance().showError(this, e);
         }
      } else {
         IBISMessage.getInstance().showError(this, executionThread.getException());
      }
   }

   /**
    * Returns true as soon as any selected row holds a report. With no selection or an empty table
    * it returns false.
    */
   boolean isReportSelected() {
      int[] selectedRows = getSelectedRows();
      if (selectedRows.length != 0 && getRowCount() != 0){
         List<UnitTestRepositoryTestCase> selectedUnitTests = ((UnitTestOverviewTableModel) getModel()).getRows(selectedRows);
         for (UnitTestRepositoryTestCase unitTest : selectedUnitTests){
            if (unitTest != null && unitTest.getReport() != null){
               return true;
            }
         }
         return false;
      }
      return false;
   }

   /**
    * Returns true if any selected row is a UnitTestRepositoryTestCaseData. The edit action uses
    * this to stay disabled for data rows.
    */
   boolean isDataSelected() {
      int[] selectedRows = getSelectedRows();
      if (selectedRows.length != 0 && getRowCount() != 0) {
         List<UnitTestRepositoryTestCase> selectedUnitTests = ((UnitTestOverviewTableModel) getModel())
               .getRows(selectedRows);
         for (UnitTestRepositoryTestCase unitTest : selectedUnitTests) {
            if (unitTest instanceof UnitTestRepositoryTestCaseData) {
               return true;
            }
         }
         return false;
      }
      return false;
   }

   /**
    * Add action for a new suite. The repository file it saves is created once and then reused,
    * typed as XML with UTF-8 encoding.
    */
   private class UnittestAddAction extends RepositoryFileAddAction {

      private RepositoryFile newRepositoryObject;

      public UnittestAddAction(){
         super(BasePanel.getLangString("UnittestOverviewTableAddTestsuiteActionName") + "...");
      }
      public UnittestAddAction(String name) {
         super(name);
      }

      @Override
      protected RepositoryObject getNewRepositoryObject() {
         // Cached in the field, so repeated calls during one add flow return the same file object.
         if (newRepositoryObject == null){
            newRepositoryObject = new RepositoryFile();
            newRepositoryObject.setContentType("application/xml");
            newRepositoryObject.setContentEncoding("UTF-8");
         }
         return newRepositoryObject;
      }

      /**
       * Default suite for a plain add: named "New_Suite", with the current user as responsible.
       * CombineTestsuiteAction overrides this to fill the suite from the selection.
       */
      protected UnitTestTestSuite getSuite() {
         UnitTestTestSuite suite = new UnitTestTestSuite("New_Suite");
         suite.setResponsibles(CurrentUser.getName());
         return suite;
      }

      @Override
      protected AbstractRepositoryObjectEditDialog getAddDialog() {

         UnitTestTestSuite suite = getSuite();

         return new TestSuiteAddDialog(BasePanel.myIBISConfigurationSuite, suite);
      }

      @Override
      public RepositoryTreeNode getDefaultDirectoryNodeForNewObject() {
         return UnitTestOverviewTable.this.getCurrentRepositoryTreeNode();
      }

   }

   private class UnittestEditAction extends RepositoryFileEditAction<UnitTestRepositoryTestCase> {

      public UnittestEditAction() {
         super(BasePanel.getLangString("UnittestOverviewTableEditUnittestActionName") + "...");
      }

      /**
       * Editing is refused when any selected row is a report or a data row, even if the base
       * checks pass.
       */
      @Override
      public boolean canPerform() {
         if (super.canPerform()){
            return !isReportSelected() && !isDataSelected();
         }
         return false;
      }

      @Override
      public UnitTestRepositoryTestCase getSelectedRowObject() {
         return ((UnitTestOverviewTableModel) getModel()).getRow(getSelectedRow());
      }

      /**
       * Test cases are opened in the workflow designer. Every other row goes through the base
       * flow, which opens getEditDialog.
       */
      @Override
      public void actionPerformed(ActionEvent e) {
         if (!isEnabled()) {
            return;
         }
         AbstractUnitTest unittest = ((UnitTestOverviewTableModel) getModel()).getUnittest(getSelectedRow());
         if (unittest instanceof UnitTestTestCase) {
            editTestCase((UnitTestTestCase) unittest);
         } else {
            super.actionPerformed(e);
         }
      }

      private void editTestCase(UnitTestTestCase testCase) {
         // The selected repository object is captured before the workflow opens, and its UUID is
         // used at the end to select the test case in the tool pane.
         RepositoryObject repositoryObject = UnitTestOverviewTable.this.getCurrentSelectedRepositoryObject();
         DrawSurface drawSurface = null;
         // The workflow is looked up by UID, first in the local tree and then in the server tree.
         // A local hit opens it with showWorkflow and a server hit with editWorkflow, and both
         // switch to tab 0 first. When neither tree knows the UID, a warning is shown and nothing
         // opens.
         WorkflowTreeNode localWorkflowTreeNode = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflowTreeNodeByUID(testCase.getWorkflowUID());
         if (localWorkflowTreeNode != null) {
            BasePanel.myIBISConfigurationSuite.getTabbedPane().setSelectedIndex(0);
            drawSurface = BasePanel.getWorkflowPanel().showWorkflow(localWorkflowTreeNode, false, true, true, null);
         } else {
            WorkflowTreeNode serverWorkflowTreeNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNodeByUID(testCase.getWorkflowUID());
            if (serverWorkflowTreeNode != null) {
               BasePanel.myIBISConfigurationSuite.getTabbedPane().setSelectedIndex(0);
               drawSurface = BasePanel.getWorkflowPanel().editWorkflow(serverWorkflowTreeNode, true);
            } else {
               IBISMessage.getInstance().showWarning(getLangString("UnittestOverviewTable.Error.WorkflowUIDNotFound", new String[] { testCase.getWorkflowUID().toString() }));
            }
         }
         // Only when a designer surface was opened is its "Designer.UnitTests" tool window
         // activated and the test case selected in it.
         if (drawSurface != null){
            DesignerToolWindowManager designerToolWindowManager = drawSurface.getDesignerToolWindowManager();
            ToolWindow toolWindow = designerToolWindowManager.getToolWindowById("Designer.UnitTests");
            toolWindow.setActive(true);
            Component toolWindowComponent = toolWindow.getComponent();
            if (toolWindowComponent instanceof UnitTestsToolPane unitTestsToolPane) {
               unitTestsToolPane.selectTestCase(repositoryObject.getUUID());
            }
         }
      }

      /**
       * Reached only through super.actionPerformed for rows that are not test cases. canPerform
       * already keeps report and data rows out, so the unit test is cast to a suite here.
       */
      @Override
      protected AbstractRepositoryObjectEditDialog getEditDialog() {
         AbstractUnitTest unittest = ((UnitTestOverviewTableModel) getModel()).getRow(getSelectedRow()).getUnittest();
         return new TestsuiteEditDialog(BasePanel.myIBISConfigurationSuite, (UnitTestTestSuite) unittest);
      }

      @Override
      protected RepositoryObject getRepositoryObject() {
         return UnitTestOverviewTable.this.getCurrentSelectedRepositoryObject();
      }

      @Override
      public RepositoryTreeNode getSelectedRepositoryTreeNode() {
         return UnitTestOverviewTable.this.getCurrentRepositoryTreeNode();
      }

      @Override
      public AbstractRepositoryFilterTable getRepositoryFilterTable() {
         return UnitTestOverviewTable.this;
      }

   }

   private class ExecuteTestsuiteAction extends AbstractToolsetAction {

      private static final String ICON_TESTSUITE_EXECUTE = "14x14/colored/context-menu_rightend_14.png";

      public ExecuteTestsuiteAction(){
         super(BasePanel.getLangString("UnittestOverviewTableExecuteActionName") + "...",
               ImageServer.getInstance().getImageIcon(ICON_TESTSUITE_EXECUTE));
      }

      /**
       * The isEnabled check repeats the guard for callers that invoke perform directly.
       */
      @Override
      public void perform(ActionEvent e) throws VelnonexException {
         if (!isEnabled()) {
            return;
         }
         executeTestsuite();
      }
   }

   /**
    * Reuses the add flow but pre-fills the suite with the selected rows instead of starting empty.
    */
   private class CombineTestsuiteAction extends UnittestAddAction {

      public CombineTestsuiteAction(){
         super(BasePanel.getLangString("UnittestOverviewTableCombineTestsuiteActionName") + "...");
         // Clears the accelerator key so this action has no keyboard shortcut.
         setAcceleratorKey(null);
      }

      /**
       * The name comes from the first selected row, and each selected row that holds a unit test
       * adds its repository UUID as a test case. For example, selected rows "Login" and "Logout"
       * give "Login_Suite" with both UUIDs. Report and data rows have no unit test and are
       * skipped, and with no selection the suite keeps its default name and has no cases.
       */
      @Override
      protected UnitTestTestSuite getSuite() {
         UnitTestTestSuite suite = new UnitTestTestSuite();
         suite.setResponsibles(CurrentUser.getName());
         int[] rows = getSelectedRows();
         if (rows.length > 0){
            UnitTestOverviewTableModel model = (UnitTestOverviewTableModel) getModel();
            UnitTestRepositoryTestCase tc = model.getRow(rows[0]);
            suite.setName(tc.getName() + "_Suite");
            for (int row : rows){
               tc = model.getRow(row);
               if (tc.getUnittest() != null){
                  suite.addTestCase(tc.getRepositoryObject().getUUID());
               }
            }
         }
         return suite;
      }
   }

   /**
    * True if any selected row holds a suite, even in a mixed selection. With no selection the loop
    * does not run and the result is false.
    */
   private boolean isTestsuiteSelected() {
      List<UnitTestRepositoryTestCase> rows = ((UnitTestOverviewTableModel) getBaseTableModel()).getRows(getSelectedRows());
      for (UnitTestRepositoryTestCase unitTest : rows){
         AbstractUnitTest tc = unitTest.getUnittest();
         if (tc instanceof UnitTestTestSuite){
            return true;
         }
      }
      return false;
   }

   /**
    * Renaming is also blocked for reports. Combining needs a writable, non-attic, non-root
    * directory and no selected report. Execution only needs some selected suite here, and the
    * context menu adds the single-row check.
    */
   @Override
   public void setTableActionsEnabled() {
      super.setTableActionsEnabled();
      getRenameSelectedRowAction().setEnabled(
            getRenameSelectedRowAction().isEnabled()
                  && !isReportSelected());
      getCombineTestsuiteAction().setEnabled(
            !isAtticSelected()
                  && !isRootDirectorySelected()
                  && hasWritableRights()
                  && !isReportSelected());

      getExecuteTestsuiteAction().setEnabled(
            !isAtticSelected()
                  && !isRootDirectorySelected()
                  && isTestsuiteSelected()
      );
   }

   /**
    * Rename action that keeps the file suffix and, for unit tests, the stored name in step with
    * the new name.
    */
   class UnittestRenameAction extends AbstractRepositoryFilterTable.ObjectRenameAction {

      UnittestRenameAction() {
         super();
      }

      /**
       * Returns null for reports, so no dialog is opened for them. Data rows are pre-filled with
       * the row name and other rows with the unit test's own name.
       */
      @Override
      public AbstractRenameDialog createRenameDialog() {
         UnitTestRepositoryTestCase unittest = getSelectedUnittest();
         if (unittest.isReport()){
            return null;
         }
         if (unittest instanceof UnitTestRepositoryTestCaseData) {
            return new AbstractRenameDialog(UnitTestOverviewTable.this, unittest.getName()) {
               @Override
               protected String getDialogTitle() {
                  return getLangString("UnitTestOverviewTable.Dialog.Rename.Title");
               }

               @Override
               protected String getDialogDescription() {
                  return null;
               }

               @Override
               public String getComponentName() {
                  return "RenameUnitTest";
               }
            };
         }
         return new AbstractRenameDialog(UnitTestOverviewTable.this, unittest.getUnittest().getName()) {
            @Override
            protected String getDialogTitle() {
               return getLangString("UnitTestOverviewTable.Dialog.Rename.Title");
            }

            @Override
            protected String getDialogDescription() {
               return null;
            }

            @Override
            public String getComponentName() {
               return "RenameUnitTest";
            }
         };
      }

      /**
       * Reports and data rows are renamed as files only, with ".report" or ".data" passed to
       * getCorrectFileName along with the new name.
       */
      @Override
      protected void doRename(String newName, RepositoryObject repositoryObject) throws VelnonexException {
         UnitTestRepositoryTestCase unittest = getSelectedUnittest();
         if (unittest.isReport()) {
            String reportName = FileUtil.getCorrectFileName(newName, ".report");
            super.doRename(reportName, repositoryObject);
            return;
         }
         if (unittest instanceof UnitTestRepositoryTestCaseData) {
            String reportName = FileUtil.getCorrectFileName(newName, ".data");
            super.doRename(reportName, repositoryObject);
            return;
         }
         try {
            AbstractUnitTest test = unittest.getUnittest();
            // The name is set on the model before it is serialised, so the content saved under the
            // new ".unittest" file name carries the new name too.
            test.setName(newName);
            String unittestName = FileUtil.getCorrectFileName(newName, ".unittest");
            doRename(unittestName, repositoryObject, test.getInputStream());
         } catch (VelnonexException e) {
            Tracer.warn("doRename()", e);
            IBISMessage.getInstance().showErrorStackTrace(UnitTestOverviewTable.this, getLangString("UnitTestOverviewTable.Dialog.Rename.Error"), e);
         }
      }

      private UnitTestRepositoryTestCase getSelectedUnittest() {
         return ((UnitTestOverviewTableModel) getModel()).getRow(getSelectedRow());
      }

   }

   @Override
   protected ObjectRenameAction getRenameSelectedRowAction() {
      if (fRenameAction == null) {
         fRenameAction = new UnittestRenameAction();
      }
      return fRenameAction;
   }

   @Override
   public String getComponentName() {
      return "UnitTestOverview";
   }
}
