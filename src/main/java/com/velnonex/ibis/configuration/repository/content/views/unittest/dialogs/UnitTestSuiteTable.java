/*
 * Lists the test cases and suites that make up a test suite, one row per repository object,
 * showing a type icon, name, description and workflow. New rows come only through the append
 * action. It opens a repository browser, reads each chosen object as XML, and appends it if
 * shouldAddUnitTest accepts it. There is no edit action, and delete removes one selected row after
 * a yes/no question. The path given through setParentSuitePath keeps the suite being edited from
 * being added to itself.
 */
package com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.unittest.UnitTestRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.unittest.UnitTestRepositoryTestCase;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.dom4j.Document;

/**
 * Table providing a list of all test cases belonging to a certain test suite
 * (this means all unit tests involved when executing the suite file).
 * 
 * 
 */
@SuppressWarnings("serial")
public class UnitTestSuiteTable extends BaseTable {

  /**
   * Append action whose only behaviour is to open the repository browser for picking tests.
   */
  private class UnittestAddAction extends AppendRowsAction {
    public UnittestAddAction() {
      super(BasePanel.getLangString("UnittestOverviewTableAddTestsuiteActionName") + "...");
    }

    @Override
    @SuppressWarnings("synthetic-access")
    public void appendTableRow() {
      openAddTestcaseFromRepositoryDialog();
    }
  }

  private class UnittestDeleteAction extends DeleteRowsAction {

    public UnittestDeleteAction() {}

    @Override
    protected BaseTable getTable() {
      return UnitTestSuiteTable.this;
    }

    @Override
    public void perform(ActionEvent event) {
      // JTable returns the first selected row here, so only that row is deleted even when several
      // rows are selected.
      int row = UnitTestSuiteTable.this.getSelectedRow();
      if (row == -1) {
        // no row is currently selected
        return;
      }

      int result = IBISMessage.getInstance().showQuestion(
          BasePanel.getLangString("Repository.DeleteEntries.question.single"), JOptionPane.YES_NO_OPTION);
      if (result == JOptionPane.YES_OPTION) {
        // delete row from table model
        ((UnitTestSuiteTableModel) UnitTestSuiteTable.this.getModel()).deleteRows(new int[] {
          row
        });
      }
    }
  }

  private static final IBISTracer Tracer = IBISTracer.getTracer(UnitTestSuiteTable.class);

  @Override
  public String getComponentName() {
    return "UnitTestSuite";
  }

  /**
   * Empty by default, which turns off the self-reference check in shouldAddUnitTest.
   */
  private String fParentSuitePath = "";

  public UnitTestSuiteTable() {
    super(true);
    setModel(new UnitTestSuiteTableModel());
    // Column 0 holds "1" for a test case and "" otherwise (see the model); this renderer turns
    // that value into an icon with no text.
    getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {

      private static final long serialVersionUID = 1L;
      private Icon iconTestcase = ImageServer.getInstance().getImageIcon(
          "14x14/colored/repository_resource_rule_14.png");
      private Icon iconTestsuite = ImageServer.getInstance().getImageIcon(
          "14x14/colored/icon_ruleset_14.png");

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
          int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Any value other than "1", including null and "", gets the suite icon.
        if (value != null && "1".equals(value)) {
          setIcon(iconTestcase);
        }
        else {
          setIcon(iconTestsuite);
        }
        setText("");
        return this;
      }

    });
    // A narrow column, just wide enough for the 14-pixel icon.
    getColumnModel().getColumn(0).setMaxWidth(16);
    getColumnModel().getColumn(1).setPreferredWidth(200); // Name
    getColumnModel().getColumn(2).setPreferredWidth(350); // Description
    getColumnModel().getColumn(3).setPreferredWidth(200); // Workflow
  }

  @Override
  public AppendRowsAction getAppendRowAction() {
    return new UnittestAddAction();
  }

  /**
   * There is no edit action for the test cases within this test suite.
   */
  @Override
  public EditRowAction<?> getEditSelectedRowAction() {
    return null;
  }

  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    return new UnittestDeleteAction();
  }

  /**
   * Opens a repository file browser and adds the selected test cases and test
   * suites to the table.
   */
  void openAddTestcaseFromRepositoryDialog() {
    RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(BasePanel.myIBISConfigurationSuite,
        new UnitTestRepositoryObjectsPanel(false, false), false);

    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);
    // Nothing is added when the browser is canceled or when nothing was selected.
    if (!dialog.isCanceled()) {
      List<RepositoryObject> repObjects = dialog.getSelectedRepositoryObjects();
      if (repObjects.isEmpty()) {
        // nothing selected -> no testcase added
        return;
      }

      for (RepositoryObject repObject : repObjects) {
        try {
          // Each object is loaded separately, so a read or parse failure is traced and shown for
          // that object, and the loop continues with the next one.
          InputStream is = GenericRepositoryAccess.getInstance(CurrentUser.getName()).getInputStream(repObject.getPath(), null);
          Document doc = XmlUtil.getDocument(is);
          UnitTestRepositoryTestCase repTestCase = new UnitTestRepositoryTestCase(repObject, doc);

          if (shouldAddUnitTest(repTestCase)) {
            ((UnitTestSuiteTableModel) getModel()).appendRow(repTestCase);
          }
        }
        catch (IOException e) {
          Tracer.error("openAddTestcaseFromRepositoryDialog()", e);
          IBISMessage.getInstance().showError(this, e);
        }
        catch (VelnonexException e) {
          Tracer.error("openAddTestcaseFromRepositoryDialog()", e);
          IBISMessage.getInstance().showError(this, e);
        }
      }
    }
  }

  private boolean shouldAddUnitTest(UnitTestRepositoryTestCase repTestCase) {
    if (repTestCase == null) {
      return false;
    }

    if (repTestCase.isReport()) {
      // a report is not allowed to add to a testsuite
      return false;
    }

    String testCasePath = repTestCase.getRepositoryObject().getPath();
    // Prevents adding the suite being edited to itself; the check applies only when a parent path
    // was set.
    if (StringUtil.isSet(fParentSuitePath) && fParentSuitePath.equals(testCasePath)) {
      // no circle reference between test suite and any associated test cases
      return false;
    }

    // Scans the existing rows by repository path. Rows are appended inside the caller's loop, so
    // an object picked twice in one browse is also added only once.
    List<UnitTestRepositoryTestCase> rows = ((UnitTestSuiteTableModel) getModel()).getRows();
    for (UnitTestRepositoryTestCase row : rows) {
      String rowPath = row.getRepositoryObject().getPath();
      if (rowPath.equals(testCasePath)) {
        // testcase is added twice, do not add this testcase
        return false;
      }
    }

    // Objects that are neither a test case nor a test suite are rejected.
    return repTestCase.isTestCase() || repTestCase.isTestSuite();
  }

  /**
   * ensure that no circle reference gets added.
   * 
   * @param parentSuitePath
   */
  public void setParentSuitePath(String parentSuitePath) {
    fParentSuitePath = parentSuitePath;
  }
}
