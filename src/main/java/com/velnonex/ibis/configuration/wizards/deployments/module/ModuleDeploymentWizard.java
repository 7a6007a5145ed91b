/*
 * Deploys the selected module tree nodes to remote systems. doDeploy first runs an optional
 * server-side validation workflow, then builds deployment XML from the wizard model and the chosen
 * remote systems, then sends it to the server in one blocking call. Any failure is turned into an
 * error message. The wizard model supplies module_name, export_type, workflow_deploy_list and the
 * boolean options that shape the request, while the tag-list methods decide which tags the tag
 * step offers and which one it preselects. A static creation timestamp, set by each constructor
 * and so shared by all instances, is added to the key of each server request.
 */
package com.velnonex.ibis.configuration.wizards.deployments.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTagTreeNode;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.actions.LocalModuleDeleteAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.wizards.AbstractTagListWizardPanel;
import com.velnonex.ibis.configuration.wizards.deployments.AbstractDeploymentWizard;
import com.velnonex.ibis.configuration.wizards.deployments.AbstractRemoteSystemsWizardPanel;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.WorkflowDeploymentWizard;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowValidationAction;
import com.velnonex.ibis.configuration.workflowtool.dialogs.SaveDeploymentArtifactsDialog;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.server.utils.deployment.DeploymentResponseBuilder;
import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class ModuleDeploymentWizard extends AbstractDeploymentWizard {

    private static final IBISTracer Tracer =
        IBISTracer.getTracer(ModuleDeploymentWizard.class);

    public static final int WIDTH = 750;
    public static final int HEIGHT = 600;

    /**
     * Stays -1 until the first wizard is built; after that it holds the creation time of the most
     * recently constructed wizard, because every constructor overwrites it.
     */
    private static long wizardCreateTime = -1;

    /**
     * Creates a new ModuleDeploymentWizard for the given module tree nodes
     *
     * @param moduleTreeNodes the module tree nodes
     */
    public ModuleDeploymentWizard(List<ModuleTreeNode> moduleTreeNodes) {
        super(moduleTreeNodes, null);
        // doServerCall appends this value after the client UID and "_temp" in the third argument
        // of the server call.
        wizardCreateTime = System.currentTimeMillis();
    }

    @Override
    protected void deploymentCanceled() {
        // Cancelling hands off to the static cancelDeployment of the workflow wizard, so module
        // and workflow deployments share that cancel path.
        WorkflowDeploymentWizard.cancelDeployment();
    }

    @Override
    protected void doDeploy(List<RemoteSystem> remoteSystemList, String tagName) {
        try {
            // When the validation workflow is configured and ends canceled, the method returns
            // silently: no server call is made and no error is shown.
            if (isValidationWorkflowFailed(tagName)) {
                return;
            }
            String xmlDataForServerCall = getDeploymentXmlDataForServerCall(
                    remoteSystemList);
            doServerCall(xmlDataForServerCall);
        } catch (Exception ex) {
            Tracer.error("Could not deploy the workflow to the remote system(s).", ex);
            // A FileNotFoundException is reported as a permission problem without the exception;
            // every other exception gets the generic deploy error with the exception attached.
            if (ex instanceof FileNotFoundException) {
                IBISMessage.getInstance().showErrorByKey("InternalErrorWorkflowDeployPermissionDenied");
            } else {
                IBISMessage.getInstance().showErrorByKey("InternalErrorWorkflowDeploy", ex);
            }
        }
    }

    private void doServerCall(String xmlDataForServerCall) throws Exception {
        try {
            I_IBISClientInterface client = IBISClient.getBlockingInstance();
            boolean renameCreateModuleForNonSysConn =
                getModel().getBoolProperty("rename_create_module_fornonsysconn", false);
            String objectType = getDeployOperationName();
            // The suffix is added only when the flag is true, so it always ends in "true". For
            // example, with deactivate_wfs_modules false this gives
            // "deploy_active_processing###renameCreateModuleForNonSysConntrue".
            if (renameCreateModuleForNonSysConn) {
                objectType = objectType + "###" + "renameCreateModuleForNonSysConn"
                        + renameCreateModuleForNonSysConn;
            }
            // The third argument joins the operation name, "###", the client UID, "_temp" and the
            // wizard creation time, for example "deploy_active_processing###<uid>_temp<millis>".
            Vector deploymentResult = client.getObjectListCompressed(CurrentUser.getName(),
                    xmlDataForServerCall, objectType + "###" + CurrentUser.getClientUID()
                    + "_temp" + wizardCreateTime);
            // a non-empty result of even size holds deployment artifacts to save
            if (deploymentResult != null && !deploymentResult.isEmpty() && deploymentResult.size() %2 == 0){
                SaveDeploymentArtifactsDialog saveDeploymentArtifactsDialog =
                        new SaveDeploymentArtifactsDialog(this, deploymentResult);
                saveDeploymentArtifactsDialog.pack();
                saveDeploymentArtifactsDialog.pack();
                saveDeploymentArtifactsDialog.setLocationRelativeToOwner();
                saveDeploymentArtifactsDialog.setVisible(true);
            }

            // The success message is shown whether or not artifacts came back and whether or not
            // the save dialog was used.
            IBISMessage.getInstance().showSuccess(
                    BasePanel.getLangString("WorkflowDeploymentSuccessful"));
        } catch (VelnonexException ex) {
            // If a protocol report can be taken from the exception, it is shown and the method
            // returns normally, so doDeploy shows no second error. Failures while reading the
            // report are swallowed, and the original exception is rethrown.
            try {
                WizardProtocol report = getReport(ex);
                if (report != null) {
                    showReport(ex);
                    return;
                }
            } catch (Exception e) {
               //-- ignore this exception
            }
            throw ex;
        }
    }

    private String getDeploymentXmlDataForServerCall(List<RemoteSystem> remoteSystemList)
        throws Exception {
      //Collect the values of each remote system to deploy to.
      Vector<String> remoteSystemNameList = new Vector<String>();
      // The five vectors are filled in the same loop, so index i in each one describes the same
      // remote system, in the order of remoteSystemList.
      Vector<String> remoteSystemURLList = new Vector<String>();
      Vector<String> remoteSystemLoginList = new Vector<String>();
      Vector<String> remoteSystemPasswordList = new Vector<String>();
      Vector<String> remoteSelectedUserOrGroupList = new Vector<String>();

      for (RemoteSystem rs : remoteSystemList) {
          remoteSystemNameList.add(rs.getRemoteSystemName());
          remoteSystemURLList.add(rs.getUrl());
          remoteSystemLoginList.add(rs.getLogin());
          remoteSystemPasswordList.add(rs.getPassword());
          remoteSelectedUserOrGroupList.add(rs.getUserOrGroup());
      }

      String exportType =
          getModel().getProperty("export_type", "");
      String moduleName =
          getModel().getProperty("module_name", "");

      // The deploy list is read back from the wizard model as a four-level nested Hashtable,
      // holding the values edited in the earlier wizard steps.
      Hashtable<String,  Hashtable<String,
          Hashtable<String,
          Hashtable<String, ModuleVariableDeploymentData> > > > changedModuleDeployList =
          ((MapProperty) getModel().get("workflow_deploy_list")).toHashtable();

      // The builder receives the deploy list, module name, export type and the parallel
      // remote-system vectors. Its XML string is the request body that doServerCall sends.
      DeploymentResponseBuilder builder = new DeploymentResponseBuilder();
      builder.setWorkflowDeployList(changedModuleDeployList);
      builder.setWorkflowName(moduleName);
      builder.setDeploymentType(exportType);
      builder.setRemoteSystemNameList(remoteSystemNameList);
      builder.setRemoteSystemLoginList(remoteSystemLoginList);
      builder.setRemoteSystemURLList(remoteSystemURLList);
      builder.setRemoteSystemPasswordList(remoteSystemPasswordList);
      builder.setSelectedUserOrUserGroupList(remoteSelectedUserOrGroupList);
      return builder.buildResponseXml();
    }

    @Override
    protected AbstractRemoteSystemsWizardPanel getDeploymentWizardPanel() {
        // The tree nodes are cast unchecked to module nodes; this wizard is only constructed from
        // a list of ModuleTreeNode.
        return new ModuleRemoteSystemsWizardPanel((List<ModuleTreeNode>) this.getTreeNodes());
    }


    private String getDeployOperationName() {
        // deactivation must trigger module deactivation as well.
        boolean deactivateWFsAndModules =
            getModel().getBoolProperty("deactivate_wfs_modules", false);
        // The flag defaults to false, so without it the active operation name is returned.
        if (deactivateWFsAndModules) {
            return "deploy_deactive_processing";
        }
        return "deploy_active_processing";
    }


    @Override
    protected AbstractTagListWizardPanel getTagListWizardPanel() {
        // "HEAD" is preselected unless exactly one node is selected and it is a tag node; in that
        // case that node's own tag is preselected.
        String selectedTagName = "HEAD";
        if (this.getTreeNodes() != null && this.getTreeNodes().size() == 1) {
            //Preselect the active tag for module nodes
            ModuleTreeNode moduleNode = (ModuleTreeNode) this.getTreeNodes().get(0);
            if (moduleNode instanceof ModuleTagTreeNode) {
                selectedTagName = ((ModuleTagTreeNode) moduleNode).getTagname();
            }
        }
        return new ModuleTagListWizardPanel(this.getTagList(), selectedTagName);
    }



    /**
     * Returns the module tag list which should be viewed in the deployment tag
     * panel.
     *
     * @return module tag list which should be viewed in the deployment tag
     *         panel.
     */
    private TagList getTagList() {
        //tags are only offered if versioning is licensed
        if (CurrentUser.hasVersioningLicensed()) {
            // With a single tag node selected, only that one tag is offered. Its description is
            // added only when the server tag list for the node's owner exists.
            if (isModuleTagSelected()) {
                TagList tagList = new TagList();
                String tagName = ((ModuleTagTreeNode) getTreeNodes().get(0)).getTagname();
                tagList.addTagName(tagName);
                TagList serverTagList = ServerTaglists.getInstance()
                        .getTaglist(getModuleNodeTagList());
                if (serverTagList != null) {
                    tagList.addTagDescription(tagName,
                            serverTagList.getDescriptionOfTag(tagName));
                }
                return tagList;
            }
            // Otherwise the owner's tag list is merged with the tags of all selected nodes, and
            // the last argument passes whether revisioning is enabled. If the owner's list is
            // null, or versioning is not licensed, an empty TagList is returned.
            TagList userGroupTagList = ServerTaglists.getInstance()
                    .getTaglist(getModuleNodeTagList());
            TagList selectedModuleNodeTags = ServerTaglists.getInstance()
                    .getModuleNodeTagList(getTreeNodes());
            if (userGroupTagList != null) {
                // merge the tags of the selected module nodes, depending on
                // whether repository revisioning is enabled
                if (ServerConfiguration.isRevisionEnabled()) {
                    return ServerTaglists.addToTagList(userGroupTagList, selectedModuleNodeTags, true);
                }
                return ServerTaglists.addToTagList(userGroupTagList, selectedModuleNodeTags, false);
            }
        }
        return new TagList();
    }

    private boolean isModuleTagSelected() {
        List<?> nodeList = getTreeNodes();
        // True only for exactly one selected node flagged as a module tag; getTagList relies on
        // this before casting that node to ModuleTagTreeNode.
        return nodeList.size() == 1 && ((ModuleTreeNode) nodeList.get(0)).ismoduleTag();
    }

    /**
     * Returns the owner name of the first selected module tree node, used to
     * look up its tag list.
     *
     * @return the owner name of the first selected module tree node.
     */
    private String getModuleNodeTagList() {
        // Only the first selected node is consulted, so with several nodes the owner of the first
        // one decides which server tag list is used.
        List<?> nodeList = getTreeNodes();
        return ((ModuleTreeNode) nodeList.get(0)).getOwnerName();
    }


    @Override
    protected String getWizardTitle() {
        return BasePanel.getLangString("ModuleDeploy.dialog.title");
    }


    @Override
    public Dimension getWizardSize() {
        // The wizard always opens at the fixed 750 by 600 size from the constants.
        return new Dimension(WIDTH, HEIGHT);
    }

    private boolean isValidationWorkflowFailed(String tagName) {
        // Validation runs only when the ValidationWorkflow server property is set; otherwise the
        // method returns false and deployment goes ahead.
        if (ServerConfiguration.getProperty(ServerConfiguration.ValidationWorkflow).isSet()) {
            WorkflowValidationAction workflowValidationAction = new WorkflowValidationAction(
                    BasePanel.getWorkflowPanel().getServerWorkflowTree(), true, tagName) {

                @Override
                protected Document createInputDocument() {
                    ArrayList<ModuleTreeNode> moduleTreeNodes = getModuleTreeNodes();
                    Document validationDocument = DocumentFactory.getInstance().
                            createDocument();

                    Element rootElement = validationDocument.addElement("Validate");
                    // The tagName attribute is left out for null, empty or "Head" in any letter
                    // case. For example, "HEAD" adds nothing, while "v2" adds tagName="v2".
                    if (this.tagName != null && !this.tagName.equalsIgnoreCase("")
                            && !this.tagName.equalsIgnoreCase("Head")) {
                        rootElement.addAttribute("tagName", this.tagName);
                    }
                    // Each collected node yields one Module element whose text is the module name.
                    // User and UserGroup attributes are added only when they are non-null and
                    // non-empty.
                    for (ModuleTreeNode moduleTreeNode : moduleTreeNodes) {
                        ModuleData moduleData = moduleTreeNode.getModuleData();
                        Element el = rootElement.addElement("Module");
                        el.addText(moduleData.getModuleName());
                        String user = moduleTreeNode.getUser();
                        String userGroup = moduleTreeNode.getUserGroup();
                        if (user != null && !user.isEmpty()) {
                            el.addAttribute("User", user);
                        }
                        if (userGroup != null && !userGroup.isEmpty()) {
                            el.addAttribute("UserGroup", userGroup);
                        }
                    }
                    return validationDocument;
                }

                private ArrayList<ModuleTreeNode> getModuleTreeNodes() {
                    ArrayList<ModuleTreeNode> moduleTreeNodes = new ArrayList<ModuleTreeNode>();
                    // The nodes come from the current selection in the module editor's server
                    // tree, not from the wizard's own tree nodes. LocalModuleDeleteAction.explore
                    // fills the result list from them.
                    List<ModuleTreeNode> selectedNodes = BasePanel.getModuleEditorPanel()
                            .getServerModuleTree().getSelectedNodes();
                    LocalModuleDeleteAction.explore(selectedNodes, moduleTreeNodes);
                    return moduleTreeNodes;
                }
            };

            // The action is triggered directly with a synthetic event, and its canceled state is
            // read right after to decide whether doDeploy stops.
            workflowValidationAction.actionPerformed(new ActionEvent(this, 0, ""));
            return workflowValidationAction.isCanceled();
        }
        return false;
    }

    @Override
    public String getComponentName() {
        // Fixed name that identifies this wizard component.
        return "ModuleDeployment";
        }

    /**
     * The help id points to the chapter about deploying via the Workbench.
     */
    @Override
    public String getHelpIdentifier() {
       return "Deploying.via.the.velnonex.Workbench";
    }
}
