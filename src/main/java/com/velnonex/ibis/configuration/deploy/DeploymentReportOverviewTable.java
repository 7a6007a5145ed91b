/*
 * Adapts the shared report overview table so that adding, reloading and deleting reports go
 * through a DeploymentReportPanel and its static report list. An added report is stored first, and
 * the panel then rebuilds the table from the list. Deleting rows removes those reports from the
 * list but does not reload the table.
 */
package com.velnonex.ibis.configuration.deploy;

import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportOverviewTable;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportOverviewTableModel;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.util.List;

public class DeploymentReportOverviewTable extends ReportOverviewTable{

  private final DeploymentReportPanel reportPanel;

  public DeploymentReportOverviewTable(DeploymentReportPanel reportPanel){
    // The base constructor gets null; every override below works only through reportPanel.
    super(null);
    this.reportPanel = reportPanel;
  }

  @Override
  public void resetAndReloadReport(WizardProtocol report){
    DeploymentReportPanel.addReport(report);
    reportPanel.reloadReportList();
  }

  @Override
  protected void reloadReports(){
    reportPanel.reloadReportList();
  }

  @Override
  protected void deleteReportRow(int[] idx){
    // Reports are read from the model for the given row indices before they are removed from the
    // list.
    List<WizardProtocol> rows = ((ReportOverviewTableModel)getBaseTableModel()).getRows(idx);
    reportPanel.removeReport(rows);
  }

}
