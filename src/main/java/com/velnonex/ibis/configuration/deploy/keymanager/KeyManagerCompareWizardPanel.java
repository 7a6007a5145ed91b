/*
 * Deployment wizard step for key manager keys. It builds a KeyManagerComparePanel from the stored
 * compare results and the remote system's IP. On confirmed forward navigation it deploys the
 * selected keys through a DeploymentThread shown in a WorkerDialog. validatePanel reads the remote
 * system from the model, collects keys from the tree via getSelectedKeys, runs the
 * deploy_keymanager action, and stores the WizardProtocol built by getWizardProtocol under Result.
 * The inherited comparePanel must hold a KeyManagerComparePanel when validatePanel runs.
 */
package com.velnonex.ibis.configuration.deploy.keymanager;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.tree.keymanager.KeyManagerComparePanel;
import com.velnonex.ibis.configuration.compare.tree.keymanager.KeyManagerCompareTreeNode;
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

public class KeyManagerCompareWizardPanel extends CompareSystemWizardPanel {

    /**
     * Public sequence key of this step; setNextPanel links it to DeploySummary.
     */
    public static final String KEY_PANEL_COMPARE = "KeyPanelCompare";

    /**
     * Two-level grouping of compare results by string keys, handed to KeyManagerComparePanel. It
     * starts empty so an unset field is not null, and it is transient so it is not serialized.
     */
    private transient Map<String, Map<String, List<CompareResult>>> keyManagerCompareResult = new HashMap<String, Map<String, List<CompareResult>>>();


    public void setKeyManagerCompareResult(Map<String, Map<String, List<CompareResult>>> keyManagerCompareResult) {
        this.keyManagerCompareResult = keyManagerCompareResult;
    }
    @Override
    protected JPanel getCompareTablePanel() {
        IBISProperty remoteSystemProperty = getModel().get("RemoteSystemDetails");
        RemoteSystemDetails remoteSystem = (RemoteSystemDetails) remoteSystemProperty.getValue();
        // Only the deployment server IP identifies the remote side here; no port, user or password
        // reach the panel.
        return new KeyManagerComparePanel(keyManagerCompareResult, remoteSystem.getDeploymentServerIp(), false, null);
    }

    @Override
    protected WizardProtocol getWizardProtocol(RemoteSystemDetails remoteSystem, DeployData deployData, WizardProtocol report, List<ResultData> resultDataList) {

        report.setReportType("DeployReportType.KeyManager");
        // One protocol entry per ResultData. Each entry also records the affected element,
        // deployed entries cite only the affected file, and failed entries carry the error
        // description.
        for (ResultData resultData : resultDataList) {

            WizardProtocolResult result = new WizardProtocolResult(resultData.getResultType());

            if(resultData.isDeployed()){
                result.setDescription("DeployReport.KeyManager.Info.Deployed", new String[]{resultData.getAffectedFile()});
            } else
                result.setDescription("DeployReport.KeyManager.Info.Deployed.Error", new String[]{resultData.getDescription()});
            result.setAffectedElement(resultData.getAffectedElement());
            result.setUser(remoteSystem.getUserName());
            result.setTargetSystem(remoteSystem.getDeploymentServerIp() + ":" + remoteSystem.getDeploymentServerPort());
            report.addResult(result);
        }
        return report;
    }

    @Override
    protected void setNextPanel() {
        getSequenceManager().setNext(KEY_PANEL_COMPARE, "DeploySummary");
    }

    /**
     * Check if all the required input was made on the GUI and
     * return a corresponding error message, if required
     */
    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors(getLangString("ModuleWizardMissingOrWrongInput"));
        // Going Back skips confirmation and deployment and returns an empty error set so
        // navigation proceeds.
        if (BasePanel.getLangString("WizardButtonBack").equalsIgnoreCase(getWizard().getNavigator().selectedAction)) {
            return errors;
        }
        //Ask the user to confirm the deployment.
        int result = IBISMessage.getInstance().showQuestion(this, "Do you really want to deploy the artifacts ?", null, JOptionPane.YES_NO_OPTION, null);

        // Any answer other than Yes marks the errors canceled and stops before keys are read.
        if (result != JOptionPane.YES_OPTION) {
            errors.setCanceled(true);
            return errors;
        }

        WizardProtocol report = new WizardProtocol();
        report.setReportDate(new Date());
        report.setUser(CurrentUser.getName());


        IBISProperty remoteSystemProperty = getModel().get("RemoteSystemDetails");
        RemoteSystemDetails remoteSystem = (RemoteSystemDetails) remoteSystemProperty.getValue();
        // Keys are collected after confirmation; this step stores nothing under Summary.
        List<String> selectedKeys = getSelectedKeys();

        DeployData deployData = new DeployData();
        deployData.setType("KeyManager");
        // Entries are joined with @@@, each entry having the form group###key.
        deployData.setData(StringUtil.implode("@@@", selectedKeys));

        // If the imploded data is not set, MissingKeyNames is returned and no thread is started.
        if (StringUtil.isNotSet(deployData.getData())) {
            return errors.addError(getLangString("MissingKeyNames"));
        }

        DeploymentThread workerThread = new DeploymentThread(remoteSystem, deployData, "deploy_keymanager");
        WorkerDialog progressDialog = new WorkerDialog(getParentFrame(), workerThread);

        progressDialog.setWorkerName(getLangString("ProgressPleaseWait"));
        progressDialog.setWorkerInfo(getLangString("Repository.Deploy.Progress.Message"));
        progressDialog.setCancelable(false);
        progressDialog.setDisplayError(true);

        progressDialog.show(this);

        // The worker's result list is read after show returns; failures land in the Result
        // protocol, not in errors.
        getModel().setProperty(new ObjectProperty("Result", getWizardProtocol(remoteSystem, deployData, report, workerThread.getResultDataList())));

        return errors;
    }

    private List<String> getSelectedKeys() {
        List<String> selectedKeys = new ArrayList<String>();
        // Walks exactly two levels: root children are groups and their children are keys. Only
        // selected second-level nodes count, and deeper nodes are never visited.
        int count = ((KeyManagerComparePanel)comparePanel).getKeyManagerCompareTree().getRootNode().getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                KeyManagerCompareTreeNode keyManagerCompareTreeNode = (KeyManagerCompareTreeNode) ((KeyManagerComparePanel)comparePanel).getKeyManagerCompareTree().getRootNode().getChildAt(i);
                int keysCount = keyManagerCompareTreeNode.getChildCount();
                if (keysCount > 0) {
                    for (int j = 0; j < keysCount; j++) {
                        KeyManagerCompareTreeNode key = (KeyManagerCompareTreeNode) keyManagerCompareTreeNode.getChildAt(j);
                        if (key.isSelected()) {
                            // The entry joins the string forms of the group node and the key node,
                            // so it depends on their toString. For example, nodes showing G1 and
                            // K1 give G1###K1.
                            selectedKeys.add(keyManagerCompareTreeNode + "###" + key);
                        }
                    }
                }
            }
        }
        return selectedKeys;
    }
}
