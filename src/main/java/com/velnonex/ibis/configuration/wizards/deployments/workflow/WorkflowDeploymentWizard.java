/*
 * Runs the workflow deployment wizard. It supplies the wizard's tag list and remote systems
 * panels. On deploy it may first run a validation workflow, then turns the wizard model and the
 * chosen remote systems into one deployment XML and sends it to the server under a key built from
 * the operation, the client UID and the wizard creation time. Cancellation sends a request keyed
 * by the same creation time. An odd-sized server result carries an encoded exception as its last
 * entry; that entry drives a report, and the other entries go to an artifact-saving dialog.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.wizards.AbstractTagListWizardPanel;
import com.velnonex.ibis.configuration.wizards.deployments.AbstractDeploymentWizard;
import com.velnonex.ibis.configuration.wizards.deployments.AbstractRemoteSystemsWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowValidationAction;
import com.velnonex.ibis.configuration.workflowtool.dialogs.SaveDeploymentArtifactsDialog;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTagTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.server.utils.deployment.DeploymentResponseBuilder;
import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class WorkflowDeploymentWizard extends AbstractDeploymentWizard {
    private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowDeploymentWizard.class);
    public static final int WIDTH = 750;
    public static final int HEIGHT = 600;
    /**
     * Static, so all instances share it: each constructor overwrites it, so deploy and cancel
     * requests both refer to the most recently created wizard. It holds -1 until the first wizard
     * is built.
     */
    private static long wizardCreateTime = -1;
    /**
     * Placed between the operation part of a request key and the creation time, for example
     * deploy_cancel_processing_temp12345.
     */
    public static final String TMP_DELIMITER = "_temp";

    public static long getWizardCreateTime() {
        return wizardCreateTime;
    }

    /**
     * Sends an empty payload under the key deploy_cancel_processing plus TMP_DELIMITER plus
     * wizardCreateTime. Any exception, including one from obtaining the client, is traced at debug
     * level and dropped, so this method never throws.
     */
    public static void cancelDeployment() {
        try {

            I_IBISClientInterface client = IBISClient.getBlockingInstance();
            client.getObjectListCompressed(CurrentUser.getName(), "", "deploy_cancel_processing" + TMP_DELIMITER + wizardCreateTime);

        } catch (Exception ex) {
            Tracer.debug("Exc. ignored in deploy_cancel_processing ...", ex);
        }
    }

    /**
     * Records the creation time that keys this wizard's deploy and cancel requests; null is passed
     * as the superclass's second argument.
     */
    public WorkflowDeploymentWizard(List<WorkflowTreeNode> nodeList) {
        super(nodeList, null);
        wizardCreateTime = System.currentTimeMillis();
    }

    @Override
    protected void deploymentCanceled() {
        cancelDeployment();
    }

    @Override
    protected void doDeploy(List<RemoteSystem> remoteSystemList, String tagName) {
        try {
            // If the validation run is canceled, deployment stops quietly before any XML is built
            // or sent.
            if (isValidationWorkflowFailed(tagName)) {
                return;
            }
            String deployOperationName = getDeployOperationNameFromModel();
            String responseXML = getDeploymentXml(remoteSystemList);
            try {
                I_IBISClientInterface client = IBISClient.getBlockingInstance();
                String objectType = deployOperationName;
                // When the flag is set, the text is appended with the boolean turned into a
                // string, for example
                // deploy_active_processing###renameCreateModuleForNonSysConntrue.
                boolean renameCreateModuleForNonSysConn = getModel().getBoolProperty("rename_create_module_fornonsysconn", false);
                if (renameCreateModuleForNonSysConn) {
                    objectType += "###renameCreateModuleForNonSysConn" + true;
                }
                // The request key is operation[###flag]###clientUID_temp plus creation time; the
                // XML holds the workflows and the remote system details.
                Vector<String> deploymentResult = client.getObjectListCompressed(CurrentUser.getName(), responseXML, objectType + "###" + CurrentUser.getClientUID() + TMP_DELIMITER
                        + wizardCreateTime);
                // Only a result of odd size, so at least three entries, counts as carrying an
                // encoded exception in its last entry. A null, one-entry or even-sized result
                // skips this block, and the method returns with no dialog.
                if (deploymentResult != null && deploymentResult.size() >= 2 && deploymentResult.size() % 2 != 0) {
                    // Removing the exception entry leaves an even-sized list, which is passed to
                    // the artifact-saving dialog below.
                    String includedExceptionMessage = deploymentResult.remove(deploymentResult.size() - 1);
                    final VelnonexException includedException = VelnonexException.createFromEncodedMessage(includedExceptionMessage);
                    try {
                        WizardProtocol report = getReport(includedException);
                        if (report != null) {
                            // The worker marks a long-running operation, fetches and processes
                            // pending server events synchronously, then shows the report on the
                            // Swing event thread with invokeAndWait. Its finally block and
                            // finished both clear the long-running mark.
                            SwingWorker sw = new SwingWorker(true) {

                                @Override
                                public Object construct() {
                                    IBISConfigurationSuite.longRunner(true, false);
                                    IBISEventWorkerThread.getInstance().getEventsImmediately();
                                    IBISEventWorkerThread.getInstance().processServerEventsSynchronously();
                                    try {

                                        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                                            public void run() {
                                                showReport(includedException);
                                            }
                                        });
                                    } catch (InterruptedException e) {
                                        Tracer.warn("doDeploy", e);
                                    } catch (java.lang.reflect.InvocationTargetException e) {
                                        Tracer.warn("doDeploy", e);
                                    } finally {
                                        IBISConfigurationSuite.longRunner(false, false);
                                    }

                                    return null;
                                }

                                @Override
                                public void finished() {
                                    IBISConfigurationSuite.longRunner(false, false);
                                }
                            };
                            sw.start();

                            // Once the report worker is started, the remaining result entries are
                            // offered for saving, and the method returns without rethrowing.
                            SaveDeploymentArtifactsDialog saveDeploymentArtifactsDialog = new SaveDeploymentArtifactsDialog(this, deploymentResult);
                            saveDeploymentArtifactsDialog.pack();
                            saveDeploymentArtifactsDialog.pack();
                            saveDeploymentArtifactsDialog.setLocationRelativeToOwner();
                            saveDeploymentArtifactsDialog.setVisible(true);
                            return;
                        }
                    } catch (Exception e) {
                        Tracer.warn("doDeploy", e);
                    } finally {
                        // Runs on every path out of the report attempt, clearing the long-running
                        // mark even when the report failed or was null.
                        IBISConfigurationSuite.longRunner(false, false);
                    }

                    // no report could be shown: hand the exception to the handler below
                    throw includedException;
                }

            } catch (final VelnonexException ex) {
                try {
                    WizardProtocol report = getReport(ex);
                    // With a report, the worker shows it and the method returns normally, with no
                    // artifact dialog on this path. With no report, or if building it fails, the
                    // exception is traced and rethrown to the outer handler.
                    if (report != null) {
                        SwingWorker sw = new SwingWorker(true) {

                            @Override
                            public Object construct() {
                                IBISConfigurationSuite.longRunner(true, false);
                                IBISEventWorkerThread.getInstance().getEventsImmediately();
                                IBISEventWorkerThread.getInstance().processServerEventsSynchronously();
                                try {
                                    javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                                        public void run() {
                                            showReport(ex);
                                        }
                                    });
                                } catch (InterruptedException e) {
                                    Tracer.warn("doDeploy ", e);
                                } catch (java.lang.reflect.InvocationTargetException e) {
                                    Tracer.warn("doDeploy ", e);
                                }

                                return null;
                            }

                            @Override
                            public void finished() {
                                IBISConfigurationSuite.longRunner(false, false);
                            }
                        };
                        sw.start();
                        return;
                    }
                } catch (Exception e) {
                    // failure while showing the report: rethrow the original exception below
                } finally {
                    IBISConfigurationSuite.longRunner(false, false);
                }
                Tracer.warn("doDeploy()", ex);
                throw ex;

            }
        } catch (Exception ex) {
            Tracer.error("Could not deploy the workflow to the remote system(s).", ex);
            if (ex instanceof FileNotFoundException) {
                IBISMessage.getInstance().showErrorByKey("InternalErrorWorkflowDeployPermissionDenied");
            } else {
                IBISMessage.getInstance().showErrorByKey("InternalErrorWorkflowDeploy", ex);
            }
        }
    }

    /**
     * Fills five lists in one loop, so index i in each list describes the i-th selected system;
     * for example, two systems give five two-entry lists. The builder combines these lists with
     * the changed-workflow map, the workflow name and the export type from the wizard model into
     * one XML string. An empty system list gives five empty lists.
     */
    private String getDeploymentXml(List<RemoteSystem> remoteSystemList) throws Exception {
        List<String> remoteSystemNameList = new ArrayList<String>();
        List<String> remoteSystemURLList = new ArrayList<String>();
        List<String> remoteSystemLoginList = new ArrayList<String>();
        List<String> remoteSystemPasswordList = new ArrayList<String>();
        List<String> remoteSelectedUserOrGroupList = new ArrayList<String>();
        for (RemoteSystem rs : remoteSystemList) {
            remoteSystemNameList.add(rs.getRemoteSystemName());
            remoteSystemURLList.add(rs.getUrl());
            remoteSystemLoginList.add(rs.getLogin());
            remoteSystemPasswordList.add(rs.getPassword());
            remoteSelectedUserOrGroupList.add(rs.getUserOrGroup());
        }
        DeploymentResponseBuilder builder = new DeploymentResponseBuilder();
        builder.setWorkflowDeployList(getChangedWorkflowDeployListFromModel());
        builder.setWorkflowName(getWorkflowNameFromModel());
        builder.setDeploymentType(getDeploymentTypeModel());
        builder.setRemoteSystemNameList(remoteSystemNameList);
        builder.setRemoteSystemLoginList(remoteSystemLoginList);
        builder.setRemoteSystemURLList(remoteSystemURLList);
        builder.setRemoteSystemPasswordList(remoteSystemPasswordList);
        builder.setSelectedUserOrUserGroupList(remoteSelectedUserOrGroupList);
        return builder.buildResponseXml();
    }

    private String getDeploymentTypeModel() {
        // The deployment type comes from the model's export_type property and defaults to an empty
        // string.
        return getModel().getProperty("export_type", "");
    }

    private String getWorkflowNameFromModel() {
        return getModel().getProperty("workflow_name", "");
    }

    @SuppressWarnings("unchecked")
    private Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> getChangedWorkflowDeployListFromModel() {
        return ((MapProperty) getModel().get("workflow_deploy_list")).toHashtable();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected AbstractRemoteSystemsWizardPanel getDeploymentWizardPanel() {
        // The raw List cast lets the generic node list be handed to the panel constructor.
        return new WorkflowRemoteSystemsWizardPanel((List) getTreeNodes());
    }

    private String getDeployOperationNameFromModel() {
        // The deactivate_wfs_modules flag chooses the server operation: true gives the
        // deactivating operation, and false or absent gives the active one.
        boolean deactivateWFsAndModules = getModel().getBoolProperty("deactivate_wfs_modules", false);
        if (deactivateWFsAndModules) {
            return "deploy_deactive_processing";
        } else {
            return "deploy_active_processing";
        }
    }

    @Override
    protected boolean shouldDisplayTagListPanel() {
        return true;
    }

    @Override
    protected AbstractTagListWizardPanel getTagListWizardPanel() {
        // HEAD is preselected unless exactly one workflow tag node is selected, in which case that
        // node's tag is preselected. The panel is also told whether any selected node lies in a
        // technical folder.
        String selectedTagName = "HEAD";
        if (isWorkflowTagSelected()) {
            selectedTagName = ((WorkflowTagTreeNode) getTreeNodes().get(0)).getTagName();
        }
        boolean linked = isLinkedDeploymentNecessary();
        return new WorkflowTagListWizardPanel(getTagList(), selectedTagName, linked);
    }

    private TagList getTagList() {
        // Without a versioning licence, the method falls through to an empty tag list.
        if (CurrentUser.hasVersioningLicensed()) {
            if (isWorkflowTagSelected()) {
                // A single selected tag node gives a one-entry list. The description is added only
                // when the owner's server tag list exists.
                TagList tagList = new TagList();
                String tagName = ((WorkflowTagTreeNode) getTreeNodes().get(0)).getTagName();
                tagList.addTagName(tagName);
                TagList serverTagList = ServerTaglists.getInstance().getTaglist(getUserOrUserGroupName());
                if (serverTagList != null) {
                    tagList.addTagDescription(tagName, serverTagList.getDescriptionOfTag(tagName));
                }
                return tagList;
            } else {
                TagList userGroupTagList = ServerTaglists.getInstance().getTaglist(getUserOrUserGroupName());
                TagList selectedNodeTags = ServerTaglists.getInstance().getWorkflowTaglist(getUserOrUserGroupName(), getTreeNodes());
                if (userGroupTagList != null) {
                    // Merges the owner's server tag list with the tags of the selected nodes,
                    // taking the revision setting into account. If the owner has no server tag
                    // list, the method falls through to an empty list, even when the node tags
                    // exist.
                    return ServerTaglists.addToTagList(userGroupTagList, selectedNodeTags, ServerConfiguration.isRevisionEnabled());
                }
            }
        }
        return new TagList();
    }

    private boolean isWorkflowTagSelected() {
        List<?> nodeList = getTreeNodes();
        // The size check runs first, so the cast is reached only when exactly one node is
        // selected.
        return nodeList.size() == 1 && ((WorkflowTreeNode) nodeList.get(0)).isWorkflowTag();
    }

    private String getUserOrUserGroupName() {
        List<?> nodeList = getTreeNodes();
        // The first selected node's owner names the tag lists for the whole selection, so at least
        // one node must be selected.
        return ((WorkflowTreeNode) nodeList.get(0)).getOwnerName();
    }

    @Override
    protected String getWizardTitle() {
        return BasePanel.getLangString("WorkflowDeploy.dialog.title");
    }

    @Override
    public Dimension getWizardSize() {
        return new Dimension(WIDTH, HEIGHT);
    }

    private boolean isLinkedDeploymentNecessary() {
        for (int i = 0; i < getTreeNodes().size(); i++) {
            WorkflowTreeNode serverWorkflowTreeNode = (WorkflowTreeNode) getTreeNodes().get(i);
            // A single selected node in a technical folder is enough to require a linked
            // deployment.
            if (StringUtil.isOneOf(serverWorkflowTreeNode.getFolderType(), "technical")) {
                return true;
            }
        }
        return false;
    }

    private boolean isValidationWorkflowFailed(String tagName) {
        // Validation runs only when the validation-workflow server setting is set. The action is
        // invoked directly with a placeholder ActionEvent, and its canceled state then decides
        // whether doDeploy stops.
        if (ServerConfiguration.getProperty(ServerConfiguration.ValidationWorkflow).isSet()) {
            WorkflowValidationAction workflowValidationAction = new WorkflowValidationAction(BasePanel.getWorkflowPanel().getServerWorkflowTree(), true, tagName);
            workflowValidationAction.actionPerformed(new ActionEvent(this, 0, ""));
            return workflowValidationAction.isCanceled();
        }
        return false;
    }

    @Override
    public String getComponentName() {
        // This name identifies the wizard as a component, as distinct from its localized title.
        return "WorkflowDeployment";
    }

    @Override
    public String getHelpIdentifier() {
        return "Deploying.via.the.velnonex.Workbench";
    }
}
