/*
 * Shows deployment reports in a vertical split, with an overview table of reports above a details
 * table of the selected report's results. Reports live in one static list shared by every panel
 * instance. Adding through the overview table or the load action appends to that list, and
 * reloadReportList rebuilds the overview from it, showing only reports with no user or the current
 * user's, then selecting the last row. Selecting an overview row fills the details table.
 * Selecting a detail whose third column holds an element path opens that workflow or module.
 */
package com.velnonex.ibis.configuration.deploy;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.actions.LoadReportAction;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportDetailsTable;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportOverviewTable;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportOverviewTableModel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.validation.WorkflowAndModuleDisplayer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;
import com.velnonex.ibis.utils.protocol.WizardProtocolResultElementPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DeploymentReportPanel extends IBISJPanel{

  public static final Border INPUT_PANE_BORDER = BorderFactory.createEmptyBorder(15, 10, 15, 10);

  private DeploymentReportOverviewTable fOverviewTable = null;

  private ReportDetailsTable fDetailsTable = null;

  /**
   * Static, so every panel instance sees the same reports; addReport and removeReport change it in
   * place.
   */
  private static List<WizardProtocol> fReportList = new ArrayList<WizardProtocol>();

  private final WorkflowAndModuleDisplayer workflowAndModuleDisplayer = new WorkflowAndModuleDisplayer();

  public DeploymentReportPanel(){
    setLayout(new BorderLayout(5, 5));
    setBorder(INPUT_PANE_BORDER);

    JPanel overviewPanel = createReportOverviewPanel();
    JPanel detailsPanel = createReportDetailsPanel();

    // Both halves get the same preferred size, and resize weight 0.5 splits extra height evenly
    // between them.
    Dimension minimumSize = new Dimension(600, 50);
    overviewPanel.setPreferredSize(minimumSize);
    detailsPanel.setPreferredSize(minimumSize);

    JSplitPane fTableSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, overviewPanel, detailsPanel);
    fTableSplitter.setResizeWeight(0.5);
    add(fTableSplitter, BorderLayout.CENTER);
  }

  private JPanel createReportDetailsPanel(){
    JPanel panel = new JPanel(new BorderLayout(5, 5));

    fDetailsTable = new ReportDetailsTable();

    // Listening to column selection as well as row selection means a click on another cell of the
    // same row still triggers navigation.
    fDetailsTable.getSelectionModel().addListSelectionListener(new ReportDetailsTableSelectionListener());
    fDetailsTable.getColumnModel().getSelectionModel().addListSelectionListener(new ReportDetailsTableSelectionListener());

    TableSorter.applyTo(fDetailsTable);

    panel.add(new TableDecorator(fDetailsTable), BorderLayout.CENTER);

    return panel;
  }

  /**
   * Events from a selection still being dragged are ignored, so details are rebuilt once per final
   * selection.
   */
  void overviewReportSelected(ListSelectionEvent e){
    if(!e.getValueIsAdjusting()){
      showReportDetails();
    }
  }

  private void showReportDetails(){
    // Details are cleared first, so with no overview selection the details table stays empty.
    fDetailsTable.getBaseTableModel().deleteAllRows();
    int selectedRow = fOverviewTable.getSelectedRow();
    if(selectedRow == -1)
      return;

    WizardProtocol report = ((ReportOverviewTableModel)fOverviewTable.getBaseTableModel()).getRow(selectedRow);
    List<WizardProtocolResult> results = report.getResultList();
    for(WizardProtocolResult result : results){
      fDetailsTable.getBaseTableModel().appendRow(result);
    }
  }

  private JPanel createReportOverviewPanel(){
    JPanel panel = new JPanel(new BorderLayout(5, 5));

    fOverviewTable = new DeploymentReportOverviewTable(this);
    // Besides filling the details, each selection event also calls setVisible(true) on the panel.
    fOverviewTable.getSelectionModel().addListSelectionListener(e -> {
          overviewReportSelected(e);
          setVisible(true);
        }
    );

    TableSorter.applyTo(fOverviewTable);

    // Places Load and Store buttons and a separator at toolbar positions 0, 1 and 2, ahead of the
    // actions the base decorator added.
    TableDecorator decorator = new TableDecorator(fOverviewTable) {
      @Override
      public void addActionsToToolBar(IBISJToolBar toolBar){
        super.addActionsToToolBar(toolBar);
        toolBar.add(
            ComponentUtils.createButton(
                new DeployReportLoaderAction(fOverviewTable),
                "LoadProtocol"), 0);
        toolBar.add(
            ComponentUtils.createButton(
                fOverviewTable.getStoreReportAction(),
                "StoreProtocol"), 1);
        toolBar.add(new JToolBar.Separator(null), 2);
      }
    };

    panel.add(decorator, BorderLayout.CENTER);

    return panel;
  }

  /**
   * Null is ignored. Duplicates are not checked, so loading the same report twice lists it twice.
   */
  public static void addReport(WizardProtocol report){
    if(report == null)
      return;

    fReportList.add(report);
  }

  /**
   * Each report is removed by equals, one occurrence each. The table is not refreshed here.
   */
  public void removeReport(List<WizardProtocol> reports){
    if(reports == null || reports.isEmpty())
      return;
    for(WizardProtocol report : reports){

      fReportList.remove(report);
    }
  }

  /**
   * Rebuilds the whole overview from the static list rather than patching single rows.
   */
  public void reloadReportList(){
    fOverviewTable.getBaseTableModel().deleteAllRows();
    if(!fReportList.isEmpty()){
      for(WizardProtocol report : fReportList){
        // A report is shown when it has no user set or its user exactly equals the current user
        // name. Other reports stay in the list but are hidden.
        if(StringUtil.isNotSet(report.getUser()) || CurrentUser.getName().equals(report.getUser())){
          fOverviewTable.getBaseTableModel().appendRow(report);
        }
      }
      // Selecting the last visible row fires the selection listener, so the details follow. The
      // index is -1 when every report was filtered out.
      fOverviewTable.setSelectedRow(fOverviewTable.getRowCount() - 1, true);
    }
  }

  /**
   * Load action that routes a loaded report into the shared list and refreshes this panel.
   */
  private class DeployReportLoaderAction extends LoadReportAction{

    private final ReportOverviewTable table;

    DeployReportLoaderAction(ReportOverviewTable table){
      this.table = table;
    }

    @Override
    public void reportLoaded(WizardProtocol report){
      DeploymentReportPanel.addReport(report);
      DeploymentReportPanel.this.reloadReportList();
    }

    @Override
    public ReportOverviewTable getReportOverviewTable(){
      return this.table;
    }

  }

  /**
   * With a workflow name it selects by module id when one is set, otherwise by module. Without a
   * workflow name it shows the module alone.
   */
  void showToolsetElementPath(WizardProtocolResultElementPath path){
    String workflowName = path.getWorkflow();
    if(StringUtil.isSet(workflowName)){
      if(StringUtil.isSet(path.getModuleId())){
        workflowAndModuleDisplayer.showWorkflowAndSelectModuleById(workflowName, path.getModuleId());
      }else{
        workflowAndModuleDisplayer.showWorkflowAndSelectModules(workflowName, path.getModule());
      }
    }else{
      workflowAndModuleDisplayer.showModule(path.getModule());
    }
  }

  private class ReportDetailsTableSelectionListener implements ListSelectionListener{

    @Override
    public void valueChanged(ListSelectionEvent e){
      // Reads column 2 of the details model for the selected row; only an element path value
      // triggers navigation.
      if(!e.getValueIsAdjusting() && fDetailsTable.getSelectedRowCount() > 0){
        Object value = fDetailsTable.getModel().getValueAt(fDetailsTable.getSelectedRow(), 2);
        if(value instanceof WizardProtocolResultElementPath){
          WizardProtocolResultElementPath path = (WizardProtocolResultElementPath)value;
          showToolsetElementPath(path);
          setVisible(true);
        }
      }
    }
  }
}
