/*
 * Shows a comparison of EDI rules against a remote deployment server and, when the user moves
 * forward, deploys the rules checked in that comparison. getCompareTablePanel reads the
 * "RemoteSystemDetails" model property and builds an EDIRuleComparePanel from the stored compare
 * results and the server's connection data. validatePanel casts the inherited comparePanel to that
 * type, collects the checked rules from its tree and, after a Yes/No confirmation, runs a
 * DeploymentThread inside a non-cancelable WorkerDialog. The "Summary" and "Result" model
 * properties it stores are read by the following "DeploySummary" step. The static selection map in
 * EDICompareResultTableModel is shared state and is cleared each time the compare panel is built.
 */
package com.velnonex.ibis.configuration.deploy.edi;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.EDICompareResultTableModel;
import com.velnonex.ibis.configuration.compare.tree.edi.EDICompareTreeNode;
import com.velnonex.ibis.configuration.compare.tree.edi.EDIRuleComparePanel;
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

public class EDIRulesCompareWizardPanel extends CompareSystemWizardPanel {

    /**
     * Type tag put on the DeployData, so the deployment treats the joined payload as EDI rules.
     */
    private static final String SELECTED_EDI_RULES = "EdiRules";
    private static final String EDI_PANEL_COMPARE = "EDIPanelCompare";

    /**
     * Compare results keyed by string and handed to the compare panel when it is built. The setter
     * only affects panels built after it is called.
     */
    private transient Map<String, List<CompareResult>> ediRuleCompareResult = new HashMap<String, List<CompareResult>>();


    public void setEdiRuleCompareResult(Map<String, List<CompareResult>> ediRuleCompareResult) {
        this.ediRuleCompareResult = ediRuleCompareResult;
    }
    @Override
    protected JPanel getCompareTablePanel() {

        IBISProperty remoteSystemProperty = getModel().get("RemoteSystemDetails");
        RemoteSystemDetails remoteSystem = (RemoteSystemDetails) remoteSystemProperty.getValue();

        // The selection map is static, so without this clear, selections from an earlier
        // comparison would carry over into this one.
        EDICompareResultTableModel.getSelectedEdiRulesMap().clear();
        CompareInputData compareInputData = new CompareInputData();
        String baseUrl = remoteSystem.getProtocol() + "://" + remoteSystem.getDeploymentServerIp() + ":" + remoteSystem.getDeploymentServerPort() + "/ibis/rest";


        compareInputData.setBaseUrl(baseUrl);
        compareInputData.setServerName(remoteSystem.getDeploymentServerIp());
        compareInputData.setUserName(remoteSystem.getUserName());
        compareInputData.setPassword(remoteSystem.getPassword());

        return new EDIRuleComparePanel(ediRuleCompareResult, false, null, compareInputData);
    }

    @Override
    protected WizardProtocol getWizardProtocol(RemoteSystemDetails remoteSystem, DeployData deployData, WizardProtocol report, List<ResultData> resultDataList) {
        // Each result is described one of two ways. A deployed result names its affected and
        // modified files. A failed result carries its own description. The target system is
        // written as "ip:port".
        report.setReportType("DeployReportType.EdiRules");
        for (ResultData resultData : resultDataList) {

            WizardProtocolResult result = new WizardProtocolResult(resultData.getResultType());

            if(resultData.isDeployed()){
                result.setDescription("DeployReport.EdiRules.Info.Deployed", new String[]{resultData.getAffectedFile(), resultData.getModifiedFile()});
            } else
                result.setDescription("DeployReport.EdiRules.Info.Deployed.Error", new String[]{resultData.getDescription()});
            result.setUser(remoteSystem.getUserName());
            result.setTargetSystem(remoteSystem.getDeploymentServerIp() + ":" + remoteSystem.getDeploymentServerPort());
            report.addResult(result);
        }
        return report;
    }

    @Override
    protected void setNextPanel() {
        // The step after EDI_PANEL_COMPARE is "DeploySummary".
        getSequenceManager().setNext(EDI_PANEL_COMPARE, "DeploySummary");
    }

    /**
     * Check if all the required input was made on the GUI and
     * return a corresponding error message, if required
     */
    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors(getLangString("ModuleWizardMissingOrWrongInput"));

        // Going back skips the confirmation and the deployment. The empty error set that is
        // returned lets the wizard move back.
        if (BasePanel.getLangString("WizardButtonBack").equalsIgnoreCase(getWizard().getNavigator().selectedAction)) {
            return errors;
        }

        //Ask the user to confirm the deployment.
        int result = IBISMessage.getInstance().showQuestion(this, "Do you really want to deploy the artifacts ?", null, JOptionPane.YES_NO_OPTION, null);

        // Any answer other than Yes, including closing the dialog, marks the errors as canceled,
        // and nothing is deployed.
        if (result != JOptionPane.YES_OPTION) {
            errors.setCanceled(true);
            return errors;
        }

        WizardProtocol report = new WizardProtocol();
        report.setReportDate(new Date());
        report.setUser(CurrentUser.getName());


        IBISProperty remoteSystemProperty = getModel().get("RemoteSystemDetails");
        RemoteSystemDetails remoteSystem = (RemoteSystemDetails) remoteSystemProperty.getValue();


        DeployData deployData = new DeployData();
        deployData.setType(SELECTED_EDI_RULES);
        // Entries are joined with "@@@". Inside each entry, the local and remote names are already
        // separated by "###".
        deployData.setData(StringUtil.implode("@@@", getSelectedEDIRules()));

        // If no rule is checked, the data is empty. The error is then returned before the summary
        // is stored or a deployment starts.
        if (StringUtil.isNotSet(deployData.getData())) {
            return errors.addError(getLangString("MissingRuleFileNames"));
        }

        // The summary is stored before the deployment thread runs.
        getModel().setProperty(new ObjectProperty("Summary", deployData));

        DeploymentThread workerThread = new DeploymentThread(remoteSystem, deployData, "deploy_edi");
        WorkerDialog progressDialog = new WorkerDialog(getParentFrame(), workerThread);

        progressDialog.setWorkerName(getLangString("ProgressPleaseWait"));
        progressDialog.setWorkerInfo(getLangString("Repository.Deploy.Progress.Message"));
        // The dialog cannot be canceled, and any error raised by the worker is shown in it.
        progressDialog.setCancelable(false);
        progressDialog.setDisplayError(true);

        progressDialog.show(this);

        // The protocol is built from the entries the worker thread's result list holds once show
        // returns.
        getModel().setProperty(new ObjectProperty("Result", getWizardProtocol(remoteSystem, deployData, report, workerThread.getResultDataList())));

        return errors;
    }

    private List<String> getSelectedEDIRules() {
        List<String> selectedEntries = new ArrayList<String>();
        // Only the root's direct children are visited. Each child's own result list is scanned,
        // and deeper nodes are never walked.
        int count = ((EDIRuleComparePanel)comparePanel).getEdiRuleCompareTree().getRootNode().getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                EDICompareTreeNode ediCompareTreeNode = (EDICompareTreeNode) ((EDIRuleComparePanel)comparePanel).getEdiRuleCompareTree().getRootNode().getChildAt(i);
                fetchSelectedEDIRules(selectedEntries, ediCompareTreeNode);
            }
        }
        return  selectedEntries;
    }

    private void fetchSelectedEDIRules(List<String> selectedEntries, EDICompareTreeNode ediCompareTreeNode){
        int keysCount = ediCompareTreeNode.getResults().size();
        if (keysCount > 0) {
            for (int j = 0; j < keysCount; j++) {
                CompareResult entry = ediCompareTreeNode.getResults().get(j);
                if (entry.isChecked()) {
                    // A rule with no remote result exists only locally, so its local name fills
                    // both sides, as in "a.xml###a.xml". Otherwise the entry becomes
                    // "local###remote", for example "a.xml###b.xml".
                    if (StringUtil.isNotSet(entry.getRemoteResult())) {
                        selectedEntries.add(entry.getLocalResult() + "###" + entry.getLocalResult());
                    } else {
                        selectedEntries.add(entry.getLocalResult() + "###" + entry.getRemoteResult());
                    }
                }
            }
        }
    }
}
