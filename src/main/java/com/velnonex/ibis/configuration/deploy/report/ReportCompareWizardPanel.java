/*
 * Shows report comparison results against a remote deployment server, gathers the reports ticked
 * in the comparison tree, and deploys them in a background worker after the user confirms. The
 * three setters must run before getCompareTablePanel, which builds the panel from the stored
 * results, user and scope. validatePanel reads the selection from the inherited comparePanel,
 * which must be a ReportComparePanel for the casts to hold. It stores the deploy data under
 * "Summary" and the protocol built by getWizardProtocol under "Result" in the wizard model, and
 * setNextPanel routes the wizard on to "DeploySummary".
 */
package com.velnonex.ibis.configuration.deploy.report;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.tree.report.ReportComparePanel;
import com.velnonex.ibis.configuration.compare.tree.report.ReportCompareTreeNode;
import com.velnonex.ibis.configuration.compare.tree.report.ReportNode;
import com.velnonex.ibis.configuration.deploy.DeployData;
import com.velnonex.ibis.configuration.deploy.DeploymentThread;
import com.velnonex.ibis.configuration.deploy.RemoteSystemDetails;
import com.velnonex.ibis.configuration.deploy.ResultData;
import com.velnonex.ibis.configuration.deploy.wizardpanel.CompareSystemWizardPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ObjectProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * 
 * This class extends CompareSystemWizardPanel used to Compare & select the Reports/ExecSQLReports
 * to be deployed.
 *
 */

public class ReportCompareWizardPanel extends CompareSystemWizardPanel {
  public static final String SELECTED_REPORTS = "Report";
  public static final String REPORT_PANEL_COMPARE = "ReportPanelCompare";
  private String compareUser;
  private String compareScope;
  private static final String COMPARE_USER = "compareUser";
  private static final String COMPARE_SCOPE = "compareScope";
  /**
   * Handed unchanged to ReportComparePanel; the setter replaces the reference instead of copying
   * it. Being transient, it is skipped by Java serialization.
   */
  private transient List<List<CompareResult>> reportCompareResult = new ArrayList<List<CompareResult>>();

  /**
   * Set Report Compare Result
   * 
   * @param reportCompareResult
   */
  public void setReportCompareResult(List<List<CompareResult>> reportCompareResult) {
    this.reportCompareResult = reportCompareResult;
  }

  /**
   * Set Report CompareUser
   * 
   * @param compareUser
   */
  public void setReportCompareUser(String compareUser) {
    this.compareUser = compareUser;
  }
  
  /**
   * Set Report Compare Scope
   * 
   * @param compareScope
   */
  public void setReportCompareScope(String compareScope) {
    this.compareScope = compareScope;
  }

  /**
   * This method is used to set data to ReportComparePanel (to display Compare result in UI)
   * 
   * @return the Report CompareTablePanel instance
   */
  @Override
  protected JPanel getCompareTablePanel() {
    // Expects an earlier step to have put a RemoteSystemDetails value under this key; any other
    // value type makes the cast throw.
    IBISProperty remoteSystemProperty = getModel().get("RemoteSystemDetails");
    RemoteSystemDetails remoteSystem = (RemoteSystemDetails) remoteSystemProperty.getValue();
    Map<String,String> compareDetails = new HashMap<>();
    compareDetails.put(COMPARE_USER, compareUser);
    compareDetails.put(COMPARE_SCOPE, compareScope);
    CompareInputData compareInputData = new CompareInputData();
    String baseUrl = remoteSystem.getProtocol() + "://" + remoteSystem.getDeploymentServerIp() + ":" + remoteSystem.getDeploymentServerPort() + "/ibis/rest";
    compareInputData.setBaseUrl(baseUrl);
    compareInputData.setServerName(remoteSystem.getDeploymentServerIp());
    compareInputData.setUserName(remoteSystem.getUserName());
    compareInputData.setPassword(remoteSystem.getPassword());
    return new ReportComparePanel(reportCompareResult, compareDetails, false,  null, compareInputData);
  }

  @Override
  protected WizardProtocol getWizardProtocol(RemoteSystemDetails remoteSystem, DeployData deployData, WizardProtocol report, List<ResultData> resultDataList) {
    // The report type is a message key, not display text.
    report.setReportType("DeployReportType.Reports");

    for (ResultData resultData : resultDataList) {
      // One protocol entry is added per deployment result, typed by that result's own result type.
      WizardProtocolResult result = new WizardProtocolResult(resultData.getResultType());
      // The message key is chosen by the deployed flag, and the affected file is its only
      // argument.
      if (resultData.isDeployed()) {
        result.setDescription("DeployReport.Reports.Info.Deployed", new String[] { resultData.getAffectedFile() });
      } else {
        result.setDescription("DeployReport.Reports.Info.Deployed.Error", new String[] { resultData.getAffectedFile() });
      }
      result.setUser(remoteSystem.getUserName());
      // The target system is written as server and port joined by a colon, without protocol or
      // REST path.
      result.setTargetSystem(remoteSystem.getDeploymentServerIp() + ":" + remoteSystem.getDeploymentServerPort());
      report.addResult(result);
    }    
    return report;
  }

  @Override
  protected void setNextPanel() {
    // Registers "DeploySummary" as the step that follows this panel's sequence key.
    getSequenceManager().setNext(REPORT_PANEL_COMPARE, "DeploySummary");
  }

  @Override
  public WizardErrors validatePanel() {

    WizardErrors errors = new WizardErrors(getLangString("ModuleWizardMissingOrWrongInput"));

    // Pressing Back skips selection checks and deployment and returns the still-empty error list.
    if (BasePanel.getLangString("WizardButtonBack").equalsIgnoreCase(getWizard().getNavigator().selectedAction)) {
      return errors;
    }

    WizardProtocol report = new WizardProtocol();
    report.setReportDate(new Date());
    report.setUser(CurrentUser.getName());

    IBISProperty remoteSystemProperty = getModel().get("RemoteSystemDetails");
    RemoteSystemDetails remoteSystem = (RemoteSystemDetails) remoteSystemProperty.getValue();
    DeployData deployData = new DeployData();

    deployData.setType(SELECTED_REPORTS);
    
    // The selected report IDs arrive as one string joined with "@@@", or as an empty string when
    // nothing is ticked.
    String reports = getSelectedReports();
    deployData.setData(reports);
    // An empty selection stops here with an error, before the user is asked to confirm.
    if (StringUtil.isNotSet(deployData.getData())) {
      return errors.addError(getLangString("MissingReportNames"));
    }

    int result = IBISMessage.getInstance().showQuestion(this, "Do you really want to deploy the artifacts ?", null, JOptionPane.YES_NO_OPTION, null);
    // Any answer other than Yes, including closing the dialog, marks the step as canceled and
    // deploys nothing.
    if (result != JOptionPane.YES_OPTION) {
      errors.setCanceled(true);
      return errors;
    }

    // The summary is stored before the deployment runs, so it holds the requested data whatever
    // the outcome.
    getModel().setProperty(new ObjectProperty("Summary", deployData));
    DeploymentThread workerThread = new DeploymentThread(remoteSystem, deployData, "deploy_report");
    WorkerDialog progressDialog = new WorkerDialog(getParentFrame(), workerThread);
    progressDialog.setWorkerName(getLangString("ProgressPleaseWait"));
    progressDialog.setWorkerInfo(getLangString("Repository.Deploy.Progress.Message"));
    // The dialog cannot be canceled, and worker errors are shown to the user.
    progressDialog.setCancelable(false);
    progressDialog.setDisplayError(true);
    progressDialog.show(this);

    // The result list is read after show returns, so the protocol covers whatever the worker
    // recorded by then.
    getModel().setProperty(new ObjectProperty("Result", getWizardProtocol(remoteSystem, deployData, report, workerThread.getResultDataList())));
    
    return errors;
  }
  
  private String getSelectedReports(){
    String reportNameList = "";
    
    // The walk covers at most three levels below the root: top-level nodes, their children, and
    // those children's children.
    int count = ((ReportComparePanel) this.comparePanel).getReportCompareTree().getRootNode().getChildCount();
    if (count > 0) {
      for (int i = 0; i < count; i++) {
        ReportCompareTreeNode reportNode = (ReportCompareTreeNode) ((ReportComparePanel) this.comparePanel).getReportCompareTree().getRootNode().getChildAt(i);
        reportNameList = buildReportNameList(reportNameList, reportNode);
      }
    }
    return reportNameList;
  }

  private String buildReportNameList(String reportNameList, ReportCompareTreeNode reportNode) {
    int keysCount = reportNode.getChildCount();
    // A node with children is searched through its children; a childless node counts as a report
    // itself and must be a ReportNode.
    if (reportNode.getChildCount() > 0) {
      for (int j = 0; j < keysCount; j++) {
        ReportCompareTreeNode key = (ReportCompareTreeNode) reportNode.getChildAt(j);
        reportNameList = extractReportChildNodeNames(reportNameList, key);
      }
    } else {
      if (reportNode.isSelected()) {
        reportNameList = fetchReportList(reportNameList, (ReportNode) reportNode);
      }
    }
    return reportNameList;

  }

  private String fetchReportList(String reportNameList, ReportNode reportNode) {
    if (!reportNameList.isEmpty()) {
      reportNameList = reportNameList + "@@@";
    }
    reportNameList = reportNameList + reportNode.getMyReportID();
    return reportNameList;
  }

  private String extractReportChildNodeNames(String reportNameList, ReportCompareTreeNode key) {
    // Only direct children are examined, and each one is cast to ReportNode, so no deeper level is
    // searched.
    if (key.getChildCount() > 0) {
      for (int k = 0; k < key.getChildCount(); k++) {
        ReportNode report = (ReportNode) key.getChildAt(k);
        if (report.isSelected()) {
          reportNameList = fetchReportList(reportNameList, report);
        }
      }
    } else {
      // A childless second-level node is treated as a report and added only if it is ticked.
      if (key.isSelected()) {
        reportNameList = fetchReportList(reportNameList,(ReportNode) key);
      }
    }
    return reportNameList;
  }
}
