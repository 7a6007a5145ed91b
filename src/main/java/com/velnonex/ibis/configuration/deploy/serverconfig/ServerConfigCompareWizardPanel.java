/*
 * Supplies the server-configuration step of the compare-and-deploy wizard. Callers inject a
 * two-level map of comparison results, which getCompareTablePanel shows in a
 * ServerConfigComparePanel labelled with the server IP. On moving forward, validatePanel asks for
 * confirmation and collects checked comparison results from the panel's tree as "###"-composed
 * entries. It joins them with "@@@", runs the "deploy_server_config" DeploymentThread and stores
 * "Summary" and "Result" in the wizard model. The protocol adds a single restart warning once
 * anything has been deployed.
 */
package com.velnonex.ibis.configuration.deploy.serverconfig;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.tree.ServerConfigComparePanel;
import com.velnonex.ibis.configuration.compare.tree.ServerConfigCompareTreeNode;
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
 * This class extends CompareSystemWizardPanel used to Compare & select the ServerConfig
 * to be deployed.
 *
 */

public class ServerConfigCompareWizardPanel extends CompareSystemWizardPanel {
  /**
   * Passed as the DeployData type for server-configuration deployments.
   */
  public static final String SELECTED_SERVER_CONFIGURATION = "ServerConfiguration";
  /**
   * Step name used as the source of the transition to "DeploySummary".
   */
  public static final String SERVER_CONFIG_PANEL_COMPARE = "ServerConfigPanelCompare";
  /**
   * Empty until setServerConfCompareResult replaces it with the caller's map reference.
   */
  private transient Map<String, Map<String, List<CompareResult>>> serverConfCompareResult = new HashMap<String, Map<String, List<CompareResult>>>();

  /**
   * Set Server Configuration Compare Result
   * 
   * @param serverConfCompareResult
   */
  public void setServerConfCompareResult(Map<String, Map<String, List<CompareResult>>> serverConfCompareResult) {
    this.serverConfCompareResult = serverConfCompareResult;
  }

  /**
   * This method is used to set data to ServerConfigComparePanel (to display ServerConfiguration in UI)
   * 
   * @return the ServerConfig CompareTablePanel instance
   */
  @Override
  protected JPanel getCompareTablePanel() {
    IBISProperty remoteSystemProperty = getModel().get("RemoteSystemDetails");
    RemoteSystemDetails remoteSystem = (RemoteSystemDetails) remoteSystemProperty.getValue();
    // Only the results and the deployment server IP come from this class. The boolean and null
    // arguments are fixed constructor values.
    return new ServerConfigComparePanel(serverConfCompareResult, remoteSystem.getDeploymentServerIp(), false, null);
  }

  /**
   * The isWarning flag adds the "RestartPE.Info" warning once, just before the entry for the first
   * deployed result. Results [failed, deployed, deployed] give one warning while handling the
   * second entry, and no warning appears if nothing deployed. Unlike reports, descriptions carry
   * no file argument.
   */
  @Override
  protected WizardProtocol getWizardProtocol(RemoteSystemDetails remoteSystem, DeployData deployData, WizardProtocol report, List<ResultData> resultDataList) {
    report.setReportType("DeployReportType.ServerConfig");
    String targetSystemUrl = remoteSystem.getDeploymentServerIp() + ":" + remoteSystem.getDeploymentServerPort();
    boolean isWarning = true;
    for (ResultData resultData : resultDataList) {

      if (isWarning && resultData.isDeployed()) {
        report.addWarningToReport("RestartPE.Info",new String[]{targetSystemUrl});
        isWarning = false;
       }

      WizardProtocolResult result = new WizardProtocolResult(resultData.getResultType());
      if (resultData.isDeployed()) {
        result.setDescription("DeployReport.ServerConfig.Info.Deployed");
       } else {
        result.setDescription("DeployReport.ServerConfig.Info.Deployed.Error");
       }
      result.setUser(remoteSystem.getUserName());
      result.setTargetSystem(remoteSystem.getDeploymentServerIp() + ":" + remoteSystem.getDeploymentServerPort());
      report.addResult(result);
     }
    return report;
  }
  
  @Override
  protected void setNextPanel() {
     // Makes "DeploySummary" the step that follows this panel.
     getSequenceManager().setNext(SERVER_CONFIG_PANEL_COMPARE, "DeploySummary"); 
   }

  /**
   * Unlike the report step, confirmation is asked before the selection is read. An empty selection
   * is therefore reported only after the user has answered YES.
   */
  @Override
  public WizardErrors validatePanel() {

    WizardErrors errors = new WizardErrors(getLangString("ModuleWizardMissingOrWrongInput"));

    // Leaving with Back returns an empty error set, so no prompt or deployment happens.
    if (BasePanel.getLangString("WizardButtonBack").equalsIgnoreCase(getWizard().getNavigator().selectedAction)) {
      return errors;
    }
    
    int result = IBISMessage.getInstance().showQuestion(this, "Do you really want to deploy the artifacts ?", null, JOptionPane.YES_NO_OPTION, null);
    if (result != JOptionPane.YES_OPTION) {
      errors.setCanceled(true);
      return errors;
    }

    WizardProtocol report = new WizardProtocol();
    report.setReportDate(new Date());
    report.setUser(CurrentUser.getName());

    IBISProperty remoteSystemProperty = getModel().get("RemoteSystemDetails");
    RemoteSystemDetails remoteSystem = (RemoteSystemDetails) remoteSystemProperty.getValue();

    List<String> selectedEntries = getSelectedServerConfigEntries();
    
    DeployData deployData = new DeployData();
    deployData.setType(SELECTED_SERVER_CONFIGURATION);
    // Entries are joined with the "@@@" separator before the emptiness check, so an empty
    // selection builds a DeployData that is then discarded.
    deployData.setData(StringUtil.implode("@@@", selectedEntries));
    
    if (selectedEntries.isEmpty()) {
      return errors.addError(getLangString("ServerConfigMissingSelectedProperties"));
    }

    // Stored before the deployment runs, so the summary exists whatever the outcome.
    getModel().setProperty(new ObjectProperty("Summary", deployData));
    DeploymentThread workerThread = new DeploymentThread(remoteSystem, deployData, "deploy_server_config");
    WorkerDialog progressDialog = new WorkerDialog(getParentFrame(), workerThread);
    progressDialog.setWorkerName(getLangString("ProgressPleaseWait"));
    progressDialog.setWorkerInfo(getLangString("Repository.Deploy.Progress.Message"));
    progressDialog.setCancelable(false);
    progressDialog.setDisplayError(true);
    progressDialog.show(this);

    // The protocol is built from the worker's results as soon as the dialog's show call returns.
    getModel().setProperty(new ObjectProperty("Result", getWizardProtocol(remoteSystem, deployData, report, workerThread.getResultDataList())));
    
    return errors;
  }
  
  /**
   * The cast assumes comparePanel is the ServerConfigComparePanel built in getCompareTablePanel.
   * Entries are added in tree order into the one shared list.
   */
  private List<String> getSelectedServerConfigEntries(){
    List<String> selectedEntries = new ArrayList <String>();
    int count = ((ServerConfigComparePanel) this.comparePanel).getServerConfigurationTree().getRootNode().getChildCount();
    if (count > 0) {
      for (int i = 0; i < count; i++) {
        ServerConfigCompareTreeNode serverConfigCompareTreeNode = (ServerConfigCompareTreeNode) ((ServerConfigComparePanel) this.comparePanel).getServerConfigurationTree().getRootNode().getChildAt(i);
        fetchSelectedServerConfigEntries(selectedEntries, serverConfigCompareTreeNode);
      }
    }
    return selectedEntries;
  }

  /**
   * Only the children of each root child are inspected. A root child without children contributes
   * nothing.
   */
  private void fetchSelectedServerConfigEntries(List<String> selectedEntries,
      ServerConfigCompareTreeNode serverConfigCompareTreeNode) {
    int keysCount = serverConfigCompareTreeNode.getChildCount();
    if (keysCount > 0) {
      for (int j = 0; j < keysCount; j++) {
        ServerConfigCompareTreeNode entry = (ServerConfigCompareTreeNode) serverConfigCompareTreeNode.getChildAt(j);
        buildSelectedServerConfigPropertyWithValues(selectedEntries, entry);
      }
    }
  }

  /**
   * Selection is read from each CompareResult's checked flag, not from node selection, and results
   * without a property name are skipped. A name split on "###" into two or more parts becomes
   * part0 + "###" + remote value + "###" + part1, so "Sec###key" with remote "v" gives
   * "Sec###v###key". A single part becomes "key###v". Java's split drops trailing empty strings,
   * so "a###" gives "a###v".
   */
  private void buildSelectedServerConfigPropertyWithValues(List<String> selectedEntries, ServerConfigCompareTreeNode entry) {
    List<CompareResult> results = entry.getResults();
    if(!results.isEmpty()) {                    
      for(int k=0; k<results.size();k++) {
        if(results.get(k).isChecked() && (results.get(k).getServerPropertyName() != null) ) {                            
          if(results.get(k).getServerPropertyName().split("###").length > 1) {
            selectedEntries.add(results.get(k).getServerPropertyName().split("###")[0] + "###" + results.get(k).getRemoteResult() + "###" +results.get(k).getServerPropertyName().split("###")[1]);  
          } else {
            selectedEntries.add(results.get(k).getServerPropertyName().split("###")[0] + "###" + results.get(k).getRemoteResult());
          }
        }
      }
    }
  }
}
