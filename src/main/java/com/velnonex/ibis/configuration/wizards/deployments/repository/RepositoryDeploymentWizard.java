package com.velnonex.ibis.configuration.wizards.deployments.repository;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.admin.dialogs.DeploymentProgressDialog;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryPanel;
import com.velnonex.ibis.configuration.repository.tree.DirectoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.wizards.AbstractTagListWizardPanel;
import com.velnonex.ibis.configuration.wizards.deployments.AbstractDeploymentWizard;
import com.velnonex.ibis.configuration.wizards.deployments.AbstractRemoteSystemsWizardPanel;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Deploys repository elements to remote systems. Progress is polled on one worker thread while
 * another runs the deployment, and the result message is chosen from the server's progress report
 * and the deployed paths.
 */
public class RepositoryDeploymentWizard extends AbstractDeploymentWizard {

    /**
     * this is the deploy string that appears as user/group when repository
     * elements are deployed to the global folder
     */
    private static final String GLOBAL_REPO_DEPLOY = "Global";

    private static final String ROOT_USER_NAME = "root";

    private static final String GLOBAL_SYSTEM_NODE_PATH = "/Global/System";

    private static final IBISTracer Tracer = IBISTracer
            .getTracer(RepositoryDeploymentWizard.class);

    /**
     * creates a new RepositoryDeployment Wizard
     *
     * @param nodeList
     * @param repositoryObjectList
     */
    public RepositoryDeploymentWizard(List<RepositoryTreeNode> nodeList,
            List<RepositoryObject> repositoryObjectList) {
        super(nodeList, repositoryObjectList);
    }

    @Override
    protected void doDeploy(final List<RemoteSystem> remoteSystemList, final String tagName) {

        final List<String> repositoryPathList = new ArrayList<String>();

        if (canDeploy(remoteSystemList)) {
            // Repository objects take precedence. Tree nodes are used only when the object list is
            // null or empty, and each of them must be a RepositoryTreeNode or the cast throws.
            if (getRepositoryObjects() != null && !getRepositoryObjects().isEmpty()) {
                for (RepositoryObject repositoryObject : getRepositoryObjects()) {
                    repositoryPathList.add(repositoryObject.getPath());
                }
            } else {
                for (Object node : getTreeNodes()) {
                    repositoryPathList.add(((RepositoryTreeNode) node).getRepositoryPath());
                }
            }

            final RepositoryClient client = new RepositoryClient(IBISClient
                    .getBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
                    CurrentUser.getUsedAdditionalUserGroup());
            final DeploymentProgressDialog progDialog = new DeploymentProgressDialog(
                    BasePanel.myIBISConfigurationSuite);
            progDialog.setLocationRelativeToOwner();
            progDialog.getProgressBar().setValue(0);
            progDialog.pack();
            progDialog.pack();

            // reset the progress of a previous deployment
            try {
                // Without this reset the poller could read the previous run's 100 and stop at
                // once. A failed reset is only logged and the deployment still goes ahead.
                IBISClient.getInstance().getObject(CurrentUser.getName(), null,
                        "resetDeployProgress");
            } catch (VelnonexException e) {
                Tracer.debug(" Error when resetting the progress");
            }

            // worker thread to get the progress of the deployment and report to the progress bar
            final SwingWorker progressThread = new SwingWorker(false) {
                @Override
                public Object construct() {

                    long miliSeconds = 200;
                    // The key advances by 20 per report other than -1. Polls use keys 0, 20, 40,
                    // 60, 80 and 100; after the sixth such report the key is 120 and polling ends
                    // at the check below.
                    int deploymentProgressKey = 0;
                    while (true) {
                        try {
                            String result = client.getDeploymentProgress(deploymentProgressKey);
                            Map<String, String> progMap = parseProgressMessage(result);
                            // A missing or non-numeric progress value throws
                            // NumberFormatException. That lands in the generic catch and ends
                            // polling.
                            int tempResult = Integer.parseInt(progMap.get("progress"));
                            // A -1 report leaves the key unchanged, so the same key is polled
                            // again.
                            if (tempResult != -1) {
                                deploymentProgressKey += 20;
                            }
                            final int progress = tempResult;

                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    progDialog.getProgressBar().setValue(progress);
                                }
                            });
                            Thread.sleep(miliSeconds);
                        } catch (VelnonexException ie) {
                            Tracer.debug(ie.getMessage());
                            // The continue skips the sleep, so the same key is asked for again
                            // straight away.
                            continue;
                        } catch (Exception e) {
                            // any other failure (e.g. interruption) ends the progress polling
                            break;
                        }

                        // 100% progress in the progress bar means the deployment is completed
                        // so break the while loop and come out of the thread
                        if (progDialog.getProgressBar().getValue() == 100) {
                            break;
                        }
                        // this condition is to break the thread if for some reason the progress
                        // is not reported properly to the dialog
                        if (deploymentProgressKey > 100) {
                            break;
                        }
                    }
                    // Reached on every way out of the loop, so the dialog closes even when polling
                    // ends early.
                    progDialog.setVisible(false);
                    progDialog.dispose();
                    return null;
                }
            };

            // worker thread that deploys to the server.
            SwingWorker deploymentWorker = new SwingWorker(true) {
                @Override
                public Object construct() {
                    // Paired with the call in the finally block, so the flag is cleared on every
                    // exit, including the early return of -1.
                    IBISConfigurationSuite.longRunner(true, true);
                    boolean errorOccurred = false;
                    progressThread.start();
                    try {
                        // Once this returns, key 0 is queried to read the final result of the
                        // deployment.
                        client.deployElements(remoteSystemList, repositoryPathList, tagName);

                        String result = client.getDeploymentProgress(0);
                        Map<String, String> progMap = parseProgressMessage(result);

                        // if the deployment result is "success" then show a success message
                        boolean showSuccessMessage = true;
                        // Only an explicit "error" result suppresses the path check. Any other
                        // value, or none, goes on to validateAndShowMessage.
                        if ("error".equals(progMap.get("result"))) {
                            showSuccessMessage = false;
                        }

                        // wait for the progress thread to finish executing
                        while (progressThread.isAlive()) {}
                        if (showSuccessMessage) {
                            validateAndShowMessage(remoteSystemList, repositoryPathList);
                        }

                    } catch (VelnonexException e) {
                        String exceptionMessage = e.getMessage();
                        // A read timeout is not treated as a failure. The outcome is taken from
                        // the server's progress report after the poller stops. This path returns 0
                        // whatever that report says.
                        if ("Read timed out".equals(exceptionMessage)) {
                            Tracer.debug(" Ignoring read time out exception for repository "
                                    + exceptionMessage);
                            // wait for the progress thread to finish executing
                            while (progressThread.isAlive()) {}
                            try {
                                String result = client.getDeploymentProgress(0);
                                Map<String, String> progMap = parseProgressMessage(result);
                                // if the deployment result is "success" then show a success message
                                if ("error".equals(progMap.get("result"))) {
                                    IBISMessage.getInstance().showError(getDeploymentWizardPanel(),
                                            new VelnonexException("Repository request error.",
                                                    new RepositoryException(progMap
                                                            .get("resultMessageText"))));
                                } else {
                                    IBISMessage.getInstance().showSuccess(
                                            BasePanel.getLangString("Repository.Deploy.Success.Message"));
                                }
                            } catch (VelnonexException e1) {
                                Tracer.debug(" Ignoring read time out exception for repository "
                                        + e1);
                            }
                        } else {
                            // Any other VelnonexException stops the poller. The poll loop ends on
                            // every exception that is not an VelnonexException.
                            progressThread.interrupt();
                            try {
                                // When a report can be built it is shown in place of the error
                                // dialog. Exceptions while building it are dropped and the generic
                                // error dialog follows.
                                WizardProtocol report = getReport(e);
                                if (report != null) {
                                    showReport(e);
                                    return -1;
                                }
                            } catch (Exception e2) {
                            }
                            errorOccurred = true;
                            Tracer.error("doDeploy()", e);
                            IBISMessage.getInstance().showError(getDeploymentWizardPanel(), e);
                        }
                    } finally {
                        IBISConfigurationSuite.longRunner(false, true);
                    }
                    // -1 marks a failed deployment, 0 everything else.
                    return errorOccurred ? -1 : 0;
                }
            };
            deploymentWorker.start();
            progDialog.setVisible(true);
        } else {
            IBISMessage.getInstance().showErrorByKey("DeployErrorMissingRights");
        }

    }

    /**
     * this method takes in the xml response received from the server when the progress
     * for deployment is requested at a regular interval of time.
     *
     * @param xmlRepresentation response from the server
     * @return Map containing progress status, result and message
     */
    private Map<String, String> parseProgressMessage(String xmlRepresentation) {
        // The root element must contain "progress" and "result" children, and also
        // "resultMessageText" when result is "error". A missing one makes get(0) throw.
        Document modulesXml = XmlUtil.parseTextAsDocument(xmlRepresentation);
        Element actionProgressTag = modulesXml.getRootElement();
        List<Element> progressTags = actionProgressTag.elements("progress");
        List<Element> resultTags = actionProgressTag.elements("result");
        List<Element> resultMessageTags = actionProgressTag.elements("resultMessageText");
        Map<String, String> results = new HashMap<String, String>();
        results.put("progress", progressTags.get(0).getText());
        results.put("result", resultTags.get(0).getText());
        if ("error".equals(resultTags.get(0).getText())) {
            results.put("resultMessageText", resultMessageTags.get(0).getText());
        }

        return results;
    }

    /**
     * Chooses between the success, warning and failure messages. Paths under /Global/System count
     * as not deployed unless a target logs in as root.
     */
    private void validateAndShowMessage(List<RemoteSystem> remoteSystemList,
            List<String> repositoryPathList) {

        ArrayList<String> nonDeployedPaths = new ArrayList<String>();
        boolean hasRootUser = false;
        boolean allFilesNotDeployed = false;
        // This logic checks if the user has only deployed files under the
        // global/System node.
        // if the deployed user is "root" then we do not show any warning dialog
        // since the root user can deploy anything
        // we consider the /Global/System nodes to be non deployable by ordinary users
        // except the ones under the default Diagram Images node
        for (RemoteSystem remoteSystem : remoteSystemList) {
            // A root login on any system ends the check at once. Paths already collected from
            // earlier systems stay in the list.
            if (ROOT_USER_NAME.equals(remoteSystem.getLogin())) {
                hasRootUser = true;
                break;
            } else {
                for (String repositoryPath : repositoryPathList) {
                    // An exact "/Global" is neither blocked nor flagged. An exact "/Global/System"
                    // only sets the warning flag.
                    if (GLOBAL_SYSTEM_NODE_PATH.equalsIgnoreCase(repositoryPath)
                            || "/Global".equalsIgnoreCase(repositoryPath)) {
                        if (GLOBAL_SYSTEM_NODE_PATH.equalsIgnoreCase(repositoryPath)) {
                            allFilesNotDeployed = true;
                        }
                    } else if (repositoryPath.startsWith(GLOBAL_SYSTEM_NODE_PATH)
                            && !repositoryPath.startsWith("/Global/System/Diagram Images")
                            && !nonDeployedPaths.contains(repositoryPath)) {
                        nonDeployedPaths.add(repositoryPath);
                    }
                }
            }
        }
        // if all paths can not be deployed then show the failure message
        if (nonDeployedPaths.size() == repositoryPathList.size() && !hasRootUser) {
            IBISMessage.getInstance().showError(getDeploymentWizardPanel(),
                    BasePanel.getLangString("Repository.Deploy.Failure.Message"));
        } else {
            // if some paths are deployed and some are not then show a partial success message
            boolean partialDeployedFilesForNonRootUsr = nonDeployedPaths.size() <= repositoryPathList.size();
            if ((!nonDeployedPaths.isEmpty() && partialDeployedFilesForNonRootUsr)
                    || allFilesNotDeployed) {
                IBISMessage.getInstance().showWarning(getDeploymentWizardPanel(),
                        BasePanel.getLangString("Repository.Deploy.All.FilesNotDeployed.Message"));
                // all files successfully deployed, a success message
            } else {
                IBISMessage.getInstance().showSuccess(
                        BasePanel.getLangString("Repository.Deploy.Success.Message"));
            }
        }
    }

    /**
     * checks the repository deploy rights as required
     *
     * @param remoteSystemList the list of remote systems
     * @return canDeploy the deploy permission
     */
    private boolean canDeploy(List<RemoteSystem> remoteSystemList) {
        // all selected remote systems gets the same group as the deploying group
        // so we can use the first system on the list to check the group
        String deployUserorGroup = remoteSystemList.get(0).getUserOrGroup();

        // The first system decides for all of them, so the list must not be empty. A known target
        // type without its use right returns false.
        if (GLOBAL_REPO_DEPLOY.equals(deployUserorGroup)
                && CurrentUser.hasUseRight("repository_deploy_to_global")) {
            return true;
        }
        if ("superGroup".equals(deployUserorGroup)
                && CurrentUser.hasUseRight("repository_deploy_to_supergroup")) {
            return true;
        }
        if ("group".equals(deployUserorGroup)
                && CurrentUser.hasUseRight("repository_deploy_to_group")) {
            return true;
        }
        if ("user".equals(deployUserorGroup)
                && CurrentUser.hasUseRight("repository_deploy_to_user")) {
            return true;
        }
        // if the deployUserOrGroup name is anything else then it is deployed to some directory, in
        // this case no use right check is done here
        if (!GLOBAL_REPO_DEPLOY.equals(deployUserorGroup) && !"superGroup".equals(deployUserorGroup)
                && !"group".equals(deployUserorGroup) && !"user".equals(deployUserorGroup)) {
            return true;
        }


        return false;
    }

    @Override
    protected AbstractRemoteSystemsWizardPanel getDeploymentWizardPanel() {
        // Each call builds a new panel, so nothing is shared between calls.
        return new RepositoryRemoteSystemsWizardPanel();
    }

    @Override
    protected AbstractTagListWizardPanel getTagListWizardPanel() {
        TagList tagList;
        // Every branch reads the first tree node, so the tree node list must not be empty.
        if (getRepositoryObjects() != null && !getRepositoryObjects().isEmpty()) {
            tagList = RepositoryTreeUtil.getTaglistWithAllAttrsFromRepositoryObjects(
                    getRepositoryObjects(), (RepositoryTreeNode) getTreeNodes().get(0));
        } else if (getTreeNodes().get(0) instanceof DirectoryTreeNode) {
            RepositoryPanel repositoryPanel = BasePanel.getRepositoryPanel();
            tagList = RepositoryTreeUtil
                    .getTaglistWithAllAttrsFromRepositoryObjects(repositoryPanel
                            .getSelectedRepositoryObjects(), (RepositoryTreeNode) getTreeNodes()
                            .get(0));
        } else {
            tagList = RepositoryTreeUtil
                    .getTaglistWithAllAttrsFromRepositoryObjects((RepositoryTreeNode) getTreeNodes()
                            .get(0));
        }
        return new RepositoryTagListWizardPanel(tagList);
    }

    @Override
    protected String getWizardTitle() {
        return BasePanel.getLangString("Repository.Deploy.Title");
    }

    @Override
    protected boolean shouldDisplayTagListPanel() {
        if (ServerConfiguration.isRevisionEnabled()) {
            // Only the first object or node is checked. An empty object list falls through to
            // the tree nodes.
            if (getRepositoryObjects() != null && !getRepositoryObjects().isEmpty()
                    && getRepositoryObjects().get(0) != null
                    && getRepositoryObjects().get(0).insideGlobal()) {
                return false;
            } else if (getTreeNodes() != null && !getTreeNodes().isEmpty()
                    && getTreeNodes().get(0) instanceof RepositoryTreeNode
                    && ((RepositoryTreeNode) getTreeNodes().get(0)).insideGlobal()) {
                return false;
            }
        }

        return true;
    }
}
