/*
 * Publishes the workflows selected in a local workflow tree to the server, together with the new
 * or modified technical modules they use. perform expands the selection to workflow nodes and adds
 * the new or modified workflows that Workflow Connector modules link to. It proposes a target
 * owner for each workflow and lets the user confirm them in PublishWorkflowDialog.
 * publishWorkflows then strips image modules, checks group rights, uploads JS Connector archives
 * and moves bird-view settings from the local map to the server map. It then runs
 * PublishWorkflowRunnable in a progress dialog; for each workflow, that runnable publishes the
 * modules first, then releases and uploads the workflow XML, and finally refreshes the trees on
 * the Swing event thread. The static WorkFlowGroup field is reset and filled by
 * getExistingAdditionalGroups and read by publishModules and publishWorkflowServerCommunication,
 * so for special users that lookup has to run before each of those reads.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.PublishModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.actions.LocalModulePublishAction;
import com.velnonex.ibis.configuration.module.dialogs.RenameVarDialog;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.module.wizard.StandardPanelsModuleEditorWizard;
import com.velnonex.ibis.configuration.servercalls.ReleaseDiagramServerCall;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.BODBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.BPDBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.OrganizationBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.ProcessMapBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.SystemDiagramBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.utils.options.WorkflowBirdviewOptions;
import com.velnonex.ibis.configuration.workflowtool.BirdViewComponent;
import com.velnonex.ibis.configuration.workflowtool.PublishWorkflowData;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramSchemaUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.ValidationResults;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.ValidationResultsToolPane;
import com.velnonex.ibis.configuration.workflowtool.dialogs.PublishWorkflowDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.LocalWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseUtil;
import com.velnonex.ibis.plugins.jsconnector.JSConnectorRepoUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.LinkToObject;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.LinkProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * action to publish selected workflows
 * 
 */
public abstract class WorkflowPublishAction extends AbstractToolsetAction {

  /**
   * Debug calls in this class are wrapped in isDebugEnabled checks so that their string
   * concatenation only runs when debug output is on.
   */
  private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowPublishAction.class);
  /**
   * Static and therefore shared by every instance and every call. Null means the workflow was not
   * found in any additional user group on the server; otherwise it holds the name of the user
   * group whose workflows contain it, as set by getExistingAdditionalGroups.
   */
  private static String WorkFlowGroup = null;

  /**
   * The label and the accelerator both come from resources under the key "PublishWorkflow", and
   * the action is registered for the tree's key bindings. Because the abstract getWorkflowTree is
   * called here, a subclass implementation runs before that subclass's own field initialisers and
   * constructor body.
   */
  public WorkflowPublishAction() {
    super(BasePanel.getLangString("PublishWorkflow"));
    setAcceleratorKey( KeyStroke.getKeyStroke( BasePanel.getKeyMappingResources().getString( "PublishWorkflow" ) ) );
    getWorkflowTree().registerKeyBinding(this);
  }

  /**
   * Runs the whole publish in order: collect and expand the selection, check locks, save the open
   * diagram, clean the list, build the initial target data, validate, ask the user in a dialog,
   * publish, and finally send the task reinitialisation request. Each early return leaves
   * everything unpublished.
   */
  @Override
  public void perform(ActionEvent e) throws VelnonexException {

    // The selection may hold folders as well as workflows; it is expanded into workflowTreeNodes
    // before any checks.
    final List<WorkflowTreeNode> wfs = getWorkflowTree().getSelectedNodes();

    ArrayList<WorkflowTreeNode> workflowTreeNodes = new ArrayList<WorkflowTreeNode>();
    // explore fills workflowTreeNodes from the selected nodes; whatever it adds is filtered later
    // by cleanupWorkflowList, so only workflow nodes go on.
    LocalWorkflowDeleteAction.explore(wfs, workflowTreeNodes);

    //check for opened diagrams
    DiagrammVerifier verifier = new DiagrammVerifier();
    //check if locked in module editor
    if (!verifier.enableDisableLocalDeletePublishAction() && BaseWorkflowTree.isTechnicalWorkflow(getWorkflowTree().getSelectedNode())) {
      //Show error Dialog
      IBISMessage.getInstance().showWarning(getWorkflowTree(), getLangString("PublishWorkflows.ModuleOpen.Warn.Message"));
      // Publishing stops here only when both conditions hold: the verifier reports that the action
      // must be disabled and the node selected in the tree is a technical workflow. Other diagram
      // types go on even when the verifier refuses.
      return;
    }

    // Sent synchronously, before the list is cleaned and module data is read, so any handler for
    // this event has finished by the time the state of the workflows is examined.
    ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
    
    workflowTreeNodes = cleanupWorkflowList(workflowTreeNodes);

    // The list is empty when the selection held only folders without workflow nodes, since
    // cleanupWorkflowList keeps nothing else.
    if (workflowTreeNodes.isEmpty()) {
      IBISMessage.getInstance().showInformation(BasePanel.getLangString("NoWFIsSelected"));
      return;
    }

    // Each workflow is marked new or existing by a lookup in the server tree, which decides its
    // default target owner in the dialog.
    ArrayList<PublishWorkflowData> initialPublishWorkflowData = createInitialWorkflowData(workflowTreeNodes);
    
    // Merged list of the new or modified technical modules of all workflows, without duplicates,
    // handed to the dialog for display.
    ArrayList<ModuleData> localUsedModules = getLocalModules(initialPublishWorkflowData);

    // Returns false only when the user declines to go on after being told about validation errors.
    if (!isWorkflowsValidOrShouldIgnoreErrors(initialPublishWorkflowData)) {
      return;
    }

    // The dialog's result is read right after setVisible, which relies on that call blocking until
    // the dialog is closed.
    PublishWorkflowDialog dialog = new PublishWorkflowDialog(getWorkflowTree(), initialPublishWorkflowData, localUsedModules);
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);

    if (dialog.isCanceled()) {
      return;
    }

    boolean onlyMinorModifications = dialog.isOnlyMinorModifications();
    boolean reinitializeExistingTask = dialog.isReinitializeExistingTask();
    // The same check-in comment is later used for every published module and set on every
    // published workflow.
    String publishComment = LocalModulePublishAction.getValidCheckInComment( dialog.getComment() );

    // The workflows and their targets come from the dialog's state rather than from the initial
    // list built above.
    List<PublishWorkflowData> workflowsToPublish = dialog.getWorkflowsToPublish();
    publishWorkflows(workflowsToPublish, publishComment, onlyMinorModifications);
    // Runs after publishWorkflows has returned, and only sends a request if some published
    // technical workflow uses Task Generator modules.
    reInitializeExistingTask(workflowsToPublish, publishComment, onlyMinorModifications, reinitializeExistingTask);
  }
  /**
   * Copies the default metadata registry and, for each LinkProperty entry in the copy, renames the
   * linked object to the name of the module with the same object ID in the first workflow to
   * publish; the copy is then written back. workflowsToPublish must not be empty, since get(0)
   * throws otherwise.
   */
  private void  updateMetaDataForLinkProperty ( List<PublishWorkflowData> workflowsToPublish , ArrayList<ModuleData> localUsedModules  )
  {
    MapProperty property = ServerConfiguration.getProperty( ServerConfiguration.MetadataRegistryDefault );
    // Working on a copy keeps the registry untouched until every link has been updated, after
    // which the copy replaces the registry's properties in one call.
    MapProperty cloneProperty = property.copy();
    Map<String, IBISProperty> mapValue = cloneProperty.getMapValue();
    Set<String> keys = mapValue.keySet();
    for ( String key : keys ) {
      IBISProperty ibisProperty = mapValue.get( key );
      if ( ibisProperty instanceof LinkProperty) {
        LinkToObject module = (LinkToObject) ibisProperty.getValue();
        // Only the first workflow in the list is searched; a link whose object ID matches no
        // module there keeps its old name.
        I_WorkflowModule moduleById = workflowsToPublish.get( 0 ).getWorkflowTreeNode().getWorkflow().getModuleById( ( ( LinkToObject ) ibisProperty.getValue() ).getObjectID() );
        if (moduleById != null) {
          String name = moduleById.getName();
          module.setObjectName(name);
        }

      }
    }
    ServerConfiguration.getProperty ( ServerConfiguration.MetadataRegistryDefault ).setProperties(cloneProperty);
  }

  /**
   * Returns false as soon as any module of any listed workflow has an open local wizard registered
   * under the module's name; an empty list or workflows without modules give true.
   */
  private boolean canPerformPublish ( ArrayList<WorkflowTreeNode> workflowTreeNodeList )
  {
    Map<String, StandardPanelsModuleEditorWizard> openWizards 
        = BasePanel.getOpenLocalWizardMap();
    
    for (WorkflowTreeNode workflowTreeNode : workflowTreeNodeList )
    {      
      
      Collection<I_WorkflowModule> workflowModule = workflowTreeNode.getWorkflow().getModules();      
      for (I_WorkflowModule ibisWorkflowModule : workflowModule )
      {
        
        if (openWizards.get( ibisWorkflowModule.getName() )!= null )
        {
          return false;
        }
      }
      
    }
    return true;
  }

  /**
   * A single workflow that is open in the designer has its errors shown in the designer's
   * validation pane; in every other case each workflow is checked without display. Invalid
   * workflow names are collected, and the user is asked once, with a single-name or a multi-name
   * message.
   */
  private boolean isWorkflowsValidOrShouldIgnoreErrors(
      ArrayList<PublishWorkflowData> initialPublishWorkflowData) {
    List<String> invalidWorkflowNames = new ArrayList<String>();

    // The display branch applies only when exactly one workflow is being published and it is the
    // one on the current drawing surface.
    if (initialPublishWorkflowData.size() == 1 && isWorkflowCurrentlyInDisplay(initialPublishWorkflowData.get(0))) {
      ValidationResults validationResults = validateWorkflowIfNeeded(initialPublishWorkflowData.get(0));
      if (validationResults != null && validationResults.hasErrors()) {
        // The tool pane registered under this key is assumed to be a ValidationResultsToolPane;
        // the cast fails otherwise.
        ValidationResultsToolPane validationResultsToolPane = (ValidationResultsToolPane) BasePanel.getWorkflowPanel().getCurrentDiagramSurface().getToolPane("Designer.ValidationResultWindow");
        validationResultsToolPane.showValidationResultsIfNotEmpty(validationResults);

        invalidWorkflowNames.add(initialPublishWorkflowData.get(0).getWorkflowTreeNode().getWorkflow().getName());
      }
    } else {
      for (PublishWorkflowData publishWorkflowData : initialPublishWorkflowData) {
        ValidationResults validationResults = validateWorkflowIfNeeded(publishWorkflowData);
        if (validationResults != null && validationResults.hasErrors()) {
          invalidWorkflowNames.add(publishWorkflowData.getWorkflowTreeNode().getWorkflow().getName());
        }
      }
    }

    // With no invalid names, no question is asked and publishing goes on.
    if (!invalidWorkflowNames.isEmpty()) {
      if (invalidWorkflowNames.size() == 1) {
        // A no answer to the question cancels publishing. Several invalid names are joined, for
        // example "A, B".
        if (IBISMessage.getInstance().showQuestion(BasePanel.getLangString("PublishWorkflow.WFContainsValidationErrorsShouldProceed", new String[] { invalidWorkflowNames.get(0) })) == JOptionPane.NO_OPTION) {
          return false;
        }
      } else {
        String invalidWorkflowNamesString = StringUtil.implode(", ", invalidWorkflowNames);
        if (IBISMessage.getInstance().showQuestion(BasePanel.getLangString("PublishWorkflow.WFsContainValidationErrorsShouldProceed", new String[] { invalidWorkflowNamesString })) == JOptionPane.NO_OPTION) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Validation is currently disabled; no results are returned.
   */
  private ValidationResults validateWorkflowIfNeeded(PublishWorkflowData publishWorkflowData) {
    return null;
  }

  /**
   * False when no diagram surface is open; otherwise compares the surface's current node with the
   * workflow's node by equals.
   */
  private boolean isWorkflowCurrentlyInDisplay(PublishWorkflowData publishWorkflowData) {
    return BasePanel.getWorkflowPanel().getCurrentDiagramSurface() != null && BasePanel.getWorkflowPanel().getCurrentDiagramSurface().getCurrentWorkflowTreeNode().equals(publishWorkflowData.getWorkflowTreeNode());
  }

  /**
   * Enabled only when the base action allows it, the local workflow tree tab is the selected tab,
   * and at least one selected node is a workflow or leads to a non-empty group folder.
   */
  @Override
  public boolean canPerform () {
    boolean superCanPerform = super.canPerform();
    // only enabled while the local workflow tree tab is selected
    if (!superCanPerform || !BasePanel.getWorkflowPanel().isLocalWorkflowTreeTabbedPaneSelected() ) {
      return false;
    } else {
      return getWorkflowTree().getSelectedNodeCount() > 0 && canPublish (getWorkflowTree().getSelectedNodes());
    }
  }

  /**
   * Returns true if the parameter List selectedNodes contains nodes which represent
   * workflows or has an additional Group with workflows.
   * <p>
   * For these cases the button is enabled.
   */
  private boolean canPublish(List<WorkflowTreeNode> selectedNodes) {
    // Stops at the first node that qualifies, so the order of the selection only affects how much
    // of it is examined.
    for (WorkflowTreeNode node : selectedNodes) {
      if (node.isWorkflow()) {
        return true;
      } else if (hasWorkflowChildren(node)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Recursively descend from node and return true if a descendant is
   * a non-empty workflow group folder
   * @param node node to check
   */
  private boolean hasWorkflowChildren(WorkflowTreeNode node) {
    // A group folder counts as soon as it has any child, without looking at what the children are;
    // other nodes recurse into every child. Example: a folder holding an empty group folder and a
    // group folder with two children gives true through the second group folder, while a node with
    // no children gives false.
    if (node.isWorkflowGroupFolder()) {
      return node.getChildCount() > 0;
    } else {
      for (int i = 0; i < node.getChildCount(); i++) {
        if (hasWorkflowChildren((WorkflowTreeNode) node.getChildAt(i))) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * 
   * @return the WorkflowTree of this action
   */
  public abstract BaseWorkflowTree getWorkflowTree();

  /**
   * 
   * @param workflowsToPublish
   *          workflows to be published
   * @param publishComment
   *          checkin comment
   * @param onlyMinorModifications
   *          true if only minor modifications
   */
  private void publishWorkflows(List<PublishWorkflowData> workflowsToPublish, String publishComment, boolean onlyMinorModifications) {
    // Before publishing, remove the image modules from existing diagrams; stops at the first new diagram
    for (PublishWorkflowData publishWorkflowData : workflowsToPublish) {
      // The owner id of the first new workflow is stored as the workspace setting
      // LastUsedAsPublishingTarget, which createInitialWorkflowData reads to propose a target next
      // time. Example: for [existing A, new B, existing C], images are removed from A only and B's
      // owner id is stored.
      if (publishWorkflowData.isNewWorkflow()) {
        WorkSpace.setIntegerProperty(WorkbenchDiagramDesignerOptions.LastUsedAsPublishingTarget, publishWorkflowData.getTargetOwner().getId());
        break;
      }
      // The removal acts on the local workflow object itself, before any upload below.
      Collection<I_WorkflowModule> moduleList = publishWorkflowData.getWorkflowTreeNode().getWorkflow().getModules(ModuleSelectorFactory.onlyOfType("Image"));
      for (I_WorkflowModule moduleToDelete : moduleList) {
        publishWorkflowData.getWorkflowTreeNode().getWorkflow().removeModule(moduleToDelete);
      }
    }

    // Second pass over every workflow. A rights failure shows an error and ends the method;
    // workflows earlier in this loop have already had their JS archives uploaded and bird-view
    // settings moved, but no workflow is uploaded, because the progress dialog only starts after
    // this loop.
    for (PublishWorkflowData publishWorkflowData : workflowsToPublish) {
      if (!canPublishToGroup(publishWorkflowData)) {
        IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite, BasePanel.getLangString("PublishWorkflows.AccessDenied.Error.Message"));
        return;
      }

      String targetDirectory = "";

      // For a user group target, the directory chosen in the dialog is used; for any other owner,
      // the current user's name is used as the repository folder for JS archives.
      if (publishWorkflowData.getTargetOwner().isUserGroup()) {
        targetDirectory = publishWorkflowData.getTargetDirectory();
      } else {
        targetDirectory = CurrentUser.getName();
      }

      // Only modules of technical workflows that are new or modified locally, and that have a node
      // in the local module tree, are returned.
      ArrayList<ModuleTreeNode> newOrModifiedModuleTreeNodes = getNewOrModifiedModuleTreeNodes(publishWorkflowData.getWorkflowTreeNode());
      for (ModuleTreeNode newOrModifiedModuleTreeNode : newOrModifiedModuleTreeNodes) {
        // JS Connector modules whose file selection is the file radio button get their archive
        // uploaded to the repository and then the repository archive updated, both under
        // targetDirectory.
        if (newOrModifiedModuleTreeNode.getPluginName().equals("JS Connector")) {
          ModulePropertyHandler moduleProperty = LocalModules.getInstance().getModulePropertyHandler(newOrModifiedModuleTreeNode.getModuleData());
          if(moduleProperty != null && !moduleProperty.isEmpty()){
            String fileSelect = moduleProperty.getProperty("JS.fileselect");
            if (fileSelect.equals("FileRadioButton")){
              String archivePath = moduleProperty.getProperty("JS.archive");
              JSConnectorRepoUtils.getInstance().uploadFileInrepository(archivePath, targetDirectory, moduleProperty);
              try {
                String repopath = moduleProperty.getProperty("JS.repopath");
                JSConnectorRepoUtils.getInstance().updateRepositoryJSArchive(repopath, moduleProperty, targetDirectory);
              } catch (VelnonexException e) {
                // Failures of the repository update are only printed; the remaining modules and
                // workflows are still published.
                e.printStackTrace();
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }
        }
      }
      
      // The workflow name is the key under which bird-view settings are stored in the local and
      // server option maps.
      String diagramName = publishWorkflowData.getWorkflowTreeNode().getWorkflow().getWorkflowIdentifier().getWorkflowName();
      MapProperty serverBirdviewName = null, localBirdviewName = null;
      String folderType = publishWorkflowData.getWorkflowTreeNode().getFolderType();
      
      // The folder type picks a pair of workspace property names: technical, bpd, systemdiagram,
      // constraintsdiagram, organigram and processmap map to the workflow, BPD, system diagram,
      // BOD, organization and process map options. A pair is used only when its local name is not
      // null.
      if ( "technical".equals( folderType ) && WorkflowBirdviewOptions.LocalBirdViewOptions != null ) {
        serverBirdviewName = WorkflowBirdviewOptions.ServerBirdViewOptions;
        localBirdviewName = WorkflowBirdviewOptions.LocalBirdViewOptions;
      }
      else if ( "bpd".equals( folderType ) && BPDBirdviewOptions.LocalBirdViewOptions != null ) {
        serverBirdviewName = BPDBirdviewOptions.ServerBirdViewOptions;
        localBirdviewName = BPDBirdviewOptions.LocalBirdViewOptions;
      }
      else if ( "systemdiagram".equals( folderType ) && SystemDiagramBirdviewOptions.LocalBirdViewOptions != null ) {
        serverBirdviewName = SystemDiagramBirdviewOptions.ServerBirdViewOptions;
        localBirdviewName = SystemDiagramBirdviewOptions.LocalBirdViewOptions;
      }
      else if ( "constraintsdiagram".equals( folderType ) && BODBirdviewOptions.LocalBirdViewOptions != null ) {
        serverBirdviewName = BODBirdviewOptions.ServerBirdViewOptions;
        localBirdviewName = BODBirdviewOptions.LocalBirdViewOptions;
      }      
      else if ( "organigram".equals( folderType ) && OrganizationBirdviewOptions.LocalBirdViewOptions != null ) {
        serverBirdviewName = OrganizationBirdviewOptions.ServerBirdViewOptions;
        localBirdviewName = OrganizationBirdviewOptions.LocalBirdViewOptions;
      }
      else if ( "processmap".equals( folderType ) && ProcessMapBirdviewOptions.LocalBirdViewOptions != null ) {
        serverBirdviewName = ProcessMapBirdviewOptions.ServerBirdViewOptions;
        localBirdviewName = ProcessMapBirdviewOptions.LocalBirdViewOptions;
      }
      
      // When the local map has settings for this diagram, they are moved to the server map and
      // removed locally, and BirdViewComponent's static isNotSaved flag is cleared.
      MapProperty localProp = (MapProperty) WorkSpace.getProperty(localBirdviewName);
      if ( localProp.containsProperty( diagramName ) ) {
        MapProperty serverProp = (MapProperty) WorkSpace.getProperty(serverBirdviewName);
        serverProp.setProperty(localProp.get(diagramName));
        localProp.removeProperty( diagramName );
        BirdViewComponent.isNotSaved = false;
      }
    }

    // When no blocking client is returned, nothing is uploaded and no message is shown.
    I_IBISClientInterface client = IBISClient.getBlockingInstance();
    if (client != null) {
      PublishWorkflowRunnable publishWorkflowRunnable = new PublishWorkflowRunnable(workflowsToPublish, publishComment, onlyMinorModifications, client);
      // The anonymous subclass supplies the component name and a localized title; the runnable
      // does the publishing.
      ProgressDialog dialog = new ProgressDialog(getWorkflowTree(), publishWorkflowRunnable) {

        @Override
        public String getComponentName () {
          return "PublishWorkflows";
        }
       
       @Override
       protected String getDialogTitle () {
         return WorkflowPublishAction.this.getLangString("PublishWorkflows.dialog.title");
       }
      };
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);

      // The collected exceptions are read once setVisible has returned; an empty list shows
      // nothing.
      showBlockedWorkflows(publishWorkflowRunnable.getBlockedPublishExceptions());
    }
  }

  /**
   * Checks whether the current user may create or edit workflows of this type
   * in the selected user group or super user group.
   * 
   * @param publishWorkflowData
   *          workflow which is about to be published
   * @return true if publishing is allowed, otherwise false
   */
  private boolean canPublishToGroup(PublishWorkflowData publishWorkflowData) {

    // New workflows need create rights and existing ones need edit rights, each checked for the
    // user group and for the super user group; when the target is neither kind of group, the
    // method returns true.
    final boolean isNewWorkflow = publishWorkflowData.isNewWorkflow();
    final boolean isPublishToGroup = publishWorkflowData.getTargetOwner().isUserGroup();
    final boolean isPublishToSuperGroup = publishWorkflowData.getTargetOwner().isSuperUserGroup();
    final String workflowType = publishWorkflowData.getWorkflowTreeNode().getFolderType();

    if (isNewWorkflow) {
      if (isPublishToGroup && !CurrentUser.canCreateWorkflowsInHisUserGroup(workflowType)) {
        return false;
      }
      if (isPublishToSuperGroup && !CurrentUser.canCreateWorkflowsInHisSuperUserGroup(workflowType)) {
        return false;
      }
    } else {
      if (isPublishToGroup && !CurrentUser.canEditWorkflowsInHisUserGroup(workflowType)) {
        return false;
      }
      if (isPublishToSuperGroup && !CurrentUser.canEditWorkflowsInHisSuperUserGroup(workflowType)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Gives the scope used for global variables: "Group@" plus the user group or super group name,
   * but only for technical workflows published to a group; every other case gives "User@" plus the
   * current user name. Example: a bpd diagram published to a user group still gives "User@" with
   * the user name.
   */
  private String getWorkFlowGroupOrUSer(PublishWorkflowData publishWorkflowData) {

    final boolean isPublishToGroup = publishWorkflowData.getTargetOwner().isUserGroup();
    final boolean isPublishToSuperGroup = publishWorkflowData.getTargetOwner().isSuperUserGroup();
    final String workflowType = publishWorkflowData.getWorkflowTreeNode().getFolderType();

    if(workflowType.equals("technical")){
      if(isPublishToGroup){
        return "Group@"+CurrentUser.getGroup();
      }else if(isPublishToSuperGroup){
        return "Group@"+CurrentUser.getSuperGroup();
      }
    }

    return "User@"+CurrentUser.getName();
  }

  /**
   * 
   * @param workflowToPublish
   *          - workflow to publish
   * @param workflowTreeNode
   *          - worklow treenode to be published
   * @param publishComment
   *          - checkin comment
   * @param publishedModuleTreeNodes
   *          - container for published treenodes
   * @return true if no errors occur during publishing, otherwise false
   */
  boolean publishModules(PublishWorkflowData workflowToPublish, WorkflowTreeNode workflowTreeNode, String publishComment, ArrayList<ModuleTreeNode> publishedModuleTreeNodes) {
    List<PublishModuleData> localModulesToPublish;

    // For special users, getExistingAdditionalGroups is called only for its effect on
    // WorkFlowGroup, since its result is ignored. If the workflow is found in an additional user
    // group on the server, its modules go to that group's directory instead of the target chosen
    // in the dialog.
    if ( CurrentUser.isSpecialUser() ) {

      getExistingAdditionalGroups ( workflowTreeNode.getWorkflow().getGroup() , workflowTreeNode.getWorkflow().getName() );

      if ( WorkFlowGroup == null ) {
        localModulesToPublish = getPublishModuleData(workflowTreeNode, workflowToPublish.getTargetDirectory());
      } else {
        localModulesToPublish = getPublishModuleData(workflowTreeNode, WorkFlowGroup);
      }
    } else {
      localModulesToPublish = getPublishModuleData(workflowTreeNode, workflowToPublish.getTargetDirectory());
    }

    // A module template aborts this workflow with a warning, and so does the first module whose
    // publish fails; modules published before that stay published and remain in
    // publishedModuleTreeNodes. That list is shared across workflows, so a module published for
    // two workflows is listed once.
    for (PublishModuleData localModuleToPublish : localModulesToPublish) {
      ModuleTreeNode localModuleTreeNode = localModuleToPublish.getModuleTreeNode();
      String userGroup = localModuleToPublish.getTargetDirectory();
      ModuleData moduleData = localModuleTreeNode.getModuleData();
      //check whether we are using a service call template in our workflow
      if (moduleData.isModuleTemplate()) {
        IBISMessage.getInstance().showWarning(BasePanel.getLangString("PublishWorkflows.SCTemplate.Message", new String[] { workflowTreeNode.getWorkflow().getName() }));
        return false;
      }
      if (LocalModulePublishAction.publishModule(localModuleTreeNode, userGroup, publishComment)) {
        if (!publishedModuleTreeNodes.contains(localModuleTreeNode)) {
          publishedModuleTreeNodes.add(localModuleTreeNode);
        }
      } else {
        return false;
      }
    }

    //Check if Referencable Workflows used in SystemDiagrams are published on the server

    String folderType = workflowToPublish.getWorkflowTreeNode().getFolderType();
    // For system diagrams, every technical workflow named in a communication cloud's
    // ReferencableTWFs list must already exist in the server tree. This check runs after the
    // modules above were published, so a failure here leaves those modules on the server but stops
    // the workflow.
    if ("systemdiagram".equals(folderType)) {
      I_Workflow workflow = workflowTreeNode.getWorkflow();
      Collection<I_WorkflowModule> cloudModules = workflow.getModules(ModuleSelectorFactory.onlyOfType("sdCommunicationCloud"), ModuleSelectorFactory.onlyModulesWithProperties());
      for (I_WorkflowModule cloudModule : cloudModules) {
        IBISPropertyHandler tmpPH = cloudModule.getProperties();
        if (tmpPH != null) {
          MapProperty pMProperties = (MapProperty) tmpPH.get("PartnerManagementSettings");
          if (pMProperties != null) {
            ListProperty referencableTWFs = (ListProperty) pMProperties.get("ReferencableTWFs");
            if (referencableTWFs != null) {
              for (int cntX = 0; cntX < referencableTWFs.size(); cntX++) {
                IBISProperty property = referencableTWFs.get(cntX);
                // Each list entry's property name is taken as the name of a referencable technical
                // workflow.
                String twfName = property.getName();
                if (BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowOrFolderNode(twfName) == null) {
                  IBISMessage.getInstance().showErrorByKey(BasePanel.getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.check.publishTechnicalWorkflow", new String[] { workflowTreeNode.getWorkflow().getName() }));
                  return false;
                }
              }
            }
          }
        }
      }
    }

    return true;
  }

  /**
   * Shows a warning listing the exceptions that blocked publishing.
   * If the publishing is successful, the exceptions list is empty and nothing is shown.
   * 
   * @param blockedPublishExceptions - List of the thrown exceptions.
   */
  private void showBlockedWorkflows(List<VelnonexException> blockedPublishExceptions) {
    // The warning is shown with the owner window, the joined error text and the title from
    // getWizardErrors.
    WizardErrors wizardErrors = getWizardErrors(blockedPublishExceptions);
    if ( wizardErrors.existErrors() ) {
      IBISMessage.getInstance().showWarning(BasePanel.myIBISConfigurationSuite,
                                            wizardErrors.getErrorsAsString(),
                                            wizardErrors.getTitle() );
    }
  }

  /**
   * Returns a WizardErrors object containing the errors. If the publishing is successful, the list contains no error.
   * 
   * @param blockedPublishExceptions - List of the thrown exceptions.
   * 
   * @return WizardErrors object containing the errors.
   */
  private WizardErrors getWizardErrors(List<VelnonexException> blockedPublishExceptions) {
    // Each exception's formatted log message becomes one error line under the localized title key
    // "REErrorNoRuleTitle".
    WizardErrors errors = new WizardErrors(getLangString("REErrorNoRuleTitle"));
    for (VelnonexException exception : blockedPublishExceptions) {
      errors.addError(exception.getFormattedMessageForLog());
    }
    return errors;
  }

  /**
   * A workflow whose name exists in the server tree is marked as existing and keeps the server
   * node's owner. Otherwise it is marked new and gets the last used publishing target, which is
   * switched from the personal owner to USER_GROUP when the current user works in an additional
   * user group.
   */
  private ArrayList<PublishWorkflowData> createInitialWorkflowData(ArrayList<WorkflowTreeNode> cleanedWorkflowTreeNodes) {
    ArrayList<PublishWorkflowData> initialPublishWorkflowData = new ArrayList<PublishWorkflowData>();

    for (WorkflowTreeNode workflowTreeNode : cleanedWorkflowTreeNodes) {
      final WorkflowTreeNode serverWorkflowTreeNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(workflowTreeNode.getWorkflow().getName());
      if (serverWorkflowTreeNode != null) {
        initialPublishWorkflowData.add(new PublishWorkflowData(false, workflowTreeNode, serverWorkflowTreeNode.getOwner()));
      } else {
        // The workspace integer stored by publishWorkflows is converted back into an owner value
        // here.
        WorkflowAndModuleOwner lastUsedAsPublishingTarget = WorkflowAndModuleOwner.valueOf(WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.LastUsedAsPublishingTarget));
        if ( lastUsedAsPublishingTarget.isUser() && CurrentUser.isUsingAdditionalUserGroup() ) {
          lastUsedAsPublishingTarget = WorkflowAndModuleOwner.USER_GROUP;
        }
        
        initialPublishWorkflowData.add(new PublishWorkflowData(true, workflowTreeNode, lastUsedAsPublishingTarget));
      }
    }

    return initialPublishWorkflowData;
  }

  /**
   * Return a new ArrayList with only worflow nodes, extended by linked new or modified workflows.
   * 
   * @param workflowTreeNodes
   */
  private ArrayList<WorkflowTreeNode> cleanupWorkflowList(ArrayList<WorkflowTreeNode> workflowTreeNodes) {
    ArrayList<WorkflowTreeNode> cleanedWorkflowTreeNodes = new ArrayList<WorkflowTreeNode>();
    for (WorkflowTreeNode workflowTreeNode : workflowTreeNodes) {
      if (workflowTreeNode.isWorkflow()) {
        cleanedWorkflowTreeNodes.add(workflowTreeNode);
      }
    }
    // When no workflow nodes remain, a new empty list is returned without searching for linked
    // workflows.
    if (cleanedWorkflowTreeNodes.isEmpty()) {
      return new ArrayList<WorkflowTreeNode>(0);
    } else {
      // Linked new or modified workflows are appended after the selected ones, and the contains
      // check skips those already present. Example: selecting A, whose Workflow Connector module
      // names a modified B, gives [A, B].
      ArrayList<WorkflowTreeNode> linkedAndNewOrModifiedWorkflowTreeNodes = getLinkedAndNewOrModifiedWorkflowTreeNodes(cleanedWorkflowTreeNodes);
      for (WorkflowTreeNode linkedAndNewOrModifiedWorkflowTreeNode : linkedAndNewOrModifiedWorkflowTreeNodes) {
        if (!cleanedWorkflowTreeNodes.contains(linkedAndNewOrModifiedWorkflowTreeNode)) {
          cleanedWorkflowTreeNodes.add(linkedAndNewOrModifiedWorkflowTreeNode);
        }
      }
      return cleanedWorkflowTreeNodes;
    }
  }

  /**
   * Union of the per-workflow module lists, kept in the order of first appearance, without
   * duplicates.
   */
  private ArrayList<ModuleData> getLocalModules(ArrayList<PublishWorkflowData> publishWorkflowData) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getLocalModules(publishWorkflowData=" + publishWorkflowData + ")");
    }
    ArrayList<ModuleData> result = new ArrayList<ModuleData>();

    for (PublishWorkflowData workflowData : publishWorkflowData) {
      ArrayList<ModuleData> moduleDataList = getLocalModules(workflowData.getWorkflowTreeNode());
      for (ModuleData moduleData : moduleDataList) {
        if (!result.contains(moduleData)) {
          result.add(moduleData);
        }
      }
    }

    return result;
  }

  public static boolean publishWorkflowServerCommunication(I_IBISClientInterface client, WorkflowTreeNode localWorkflowTreeNode, String userGroup, boolean onlyMinorModifications) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("publishWorkflowServerCommunication(client=" + client + ", localWorkflowTreeNode=" + localWorkflowTreeNode + ", userGroup=" + userGroup + ")");
    }

    try {
      String fileType = StringUtil.isNotSet(userGroup) ? "user_workflow" : "user_workflow_group_" + userGroup;
      String fileName = (onlyMinorModifications ? "OnlyMinorModifications@@@" : "") + "workflow.xml###" + CurrentUser.getClientUID();

      // Runs before the XML stream is created, so the roles copied from the server group are
      // already on the workflow's group at that point.
      addProcessUserRolesIfGroupExists(localWorkflowTreeNode,userGroup);

      InputStream xml = BasePanel.getWorkflowPanel().getLocalWorkflowAsXML(localWorkflowTreeNode, true);
      // For special users, WorkFlowGroup was just refreshed by addProcessUserRolesIfGroupExists
      // through getExistingAdditionalGroups, and a non-null value replaces the upload type with
      // that group.
      if (CurrentUser.isSpecialUser() && WorkFlowGroup != null) {
        client.uploadFileUncompressed(CurrentUser.getName(), fileName, "user_workflow_group_" + WorkFlowGroup, xml);
      } else {
        client.uploadFileUncompressed(CurrentUser.getName(), fileName, fileType, xml);
      }

      return true;
    } catch (Exception ex) {
      Tracer.error("Could not publish the workflow to the server.", ex);
      IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite, ex);

      return false;
    }
  }

  /**
   * A null node or workflow does nothing. Otherwise, the first server group with the same name and
   * workflow type as the workflow's group gives its portal process roles to the local group; with
   * no match, the local roles stay as they are.
   */
  private static void addProcessUserRolesIfGroupExists(WorkflowTreeNode localWorkflowTreeNode, String userGroup) {
    if (localWorkflowTreeNode == null) {
      return;
    }
    final I_Workflow myWorkflow = localWorkflowTreeNode.getWorkflow();
    if(myWorkflow == null) {
      return;
    }
    final I_WorkflowGroup workflowGroup = myWorkflow.getGroup();
    Collection<I_WorkflowGroup> existingGroups;
    if (CurrentUser.isSpecialUser()) {
      existingGroups = getExistingAdditionalGroups(workflowGroup, myWorkflow.getName());
    } else {

          existingGroups = getExistingGroups(userGroup);
    }

    for (I_WorkflowGroup existingGroup: existingGroups) {
          if(existingGroup.getName().equals(workflowGroup.getName()) && existingGroup.getWorkflowType().equals(workflowGroup.getWorkflowType())) {
        workflowGroup.setPortalProcessRoles(existingGroup.getPortalProcessRoles());
              return;
          }
    }
  }




  /**
   * An unset userGroup selects the user's own workflows; otherwise the name is compared ignoring
   * case with the user's group and then with the super group. A name matching neither gives an
   * empty list.
   */
  private static Collection<I_WorkflowGroup> getExistingGroups(String userGroup ) {


    ServerWorkflows myWorkflows = ServerWorkflows.getInstance();

    Collection<I_WorkflowGroup> existingGroups = new ArrayList<I_WorkflowGroup>();

    if (StringUtil.isNotSet(userGroup)) {
      existingGroups = myWorkflows.getUserWorkflows().getWorkflowGroups();
    } else if (userGroup.equalsIgnoreCase(CurrentUser.getGroup())) {
      existingGroups = myWorkflows.getUserGroupWorkflows().getWorkflowGroups();
    } else if (userGroup.equalsIgnoreCase(CurrentUser.getSuperGroup())) {
      existingGroups = myWorkflows.getUserSuperGroupWorkflows().getWorkflowGroups();
    }

    return existingGroups;
  }




  /**
   * Clears WorkFlowGroup first, so a value from an earlier call never carries over. It then
   * searches each user group's workflow collection for a group with the same name that holds a
   * workflow with the same name. On the first hit, it returns all groups of that collection; if
   * nothing matches or the list is null, it returns an empty list.
   */
  private static Collection<I_WorkflowGroup> getExistingAdditionalGroups(I_WorkflowGroup workflowgroup, String workflowname) {

    WorkFlowGroup = null;

    ServerWorkflows myWorkflows = ServerWorkflows.getInstance();

    Collection<I_WorkflowGroup> existingGroups = new ArrayList<I_WorkflowGroup>();

    if (myWorkflows.getUserGroupWorflowsList() != null) {

      for (I_Workflows existingGroup : myWorkflows.getUserGroupWorflowsList()) {

        for (I_WorkflowGroup group : existingGroup.getWorkflowGroups()) {

          if (workflowgroup.getName().equals(group.getName())) {

            for (I_Workflow workflow : group.getWorkflows()) {

              if (workflow.getName().equals(workflowname)) {

                // The group name is taken from getUserGroupsList at the index of the matching
                // collection, which relies on the two lists being kept in the same order.
                WorkFlowGroup = myWorkflows.getUserGroupsList().get(myWorkflows.getUserGroupWorflowsList().indexOf(existingGroup));

                return existingGroup.getWorkflowGroups();
              }
            }
          }
        }
      }
    }

    return existingGroups;
  }

  /**
   * 
   * @param publishedWorkflowTreeNodes
   *          published workflows
   */
  public static void removePublishedWorkflowsFromLocalWorkflowTree(ArrayList<WorkflowTreeNode> publishedWorkflowTreeNodes) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("removePublishedWorkflowsFromLocalWorkflowTree(publishedWorkflowTreeNodes=" + publishedWorkflowTreeNodes + ")");
    }

    LocalWorkflowTree localWorkflowTree = BasePanel.getWorkflowPanel().getLocalWorkflowTree();

    for (WorkflowTreeNode workflowTreeNode : publishedWorkflowTreeNodes) {

      // Captured before the removal, when the node's parent link is still set.
      WorkflowTreeNode parentNode = (WorkflowTreeNode) workflowTreeNode.getParent();
      DeleteTreeNodesAction<WorkflowTreeNode> deleteSelectedNodesAction = localWorkflowTree.getDeleteSelectedNodesAction();
      WorkflowTreeNode nodeToSelect = deleteSelectedNodesAction.getNodeToSelectAfterDeletion(workflowTreeNode);
      if (null == nodeToSelect.getWorkflow()) {
        localWorkflowTree.showTreeNode();
      } else {
        localWorkflowTree.showTreeNode(nodeToSelect);
      }
      localWorkflowTree.removeWorkflowTreeNode(workflowTreeNode, true);

      removeParentNode(parentNode);
    }
  }

  /**
   * If node is not a null, then check if node is a workflow group and leaf then remove node
   * @param parentNode - parent node
   */
  private static void removeParentNode(final WorkflowTreeNode parentNode) {
    // Runs later on the event thread so the check sees the tree after the removal; only an empty
    // group folder is deleted, and only one level up.
    if (parentNode != null) {
      SwingUtilities.invokeLater(() -> {
        if (parentNode.isWorkflowGroupFolder() && parentNode.isLeaf()) {
          BasePanel.getWorkflowPanel().getLocalWorkflowTree().getTreeModel().deleteNode(parentNode);
        }
      } );
    }
  }

  /**
   * Stops at the first workflow for which a warning was shown, so at most one warning appears per
   * call, and returns true in that case.
   */
  public static boolean modulesRenamedDuringPublish(I_IBISClientInterface client, ArrayList<WorkflowTreeNode> publishedWorkflowTreeNodes) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("modulesRenamedDuringPublish(client=" + client + ", publishedWorkflowTreeNodes=" + publishedWorkflowTreeNodes + ")");
    }

    for (WorkflowTreeNode workflowTreeNode : publishedWorkflowTreeNodes) {
      I_Workflow workflow = workflowTreeNode.getWorkflow();
      if (showWarningIfModulesWereMovedDuringPublishWF(client, workflow.getName())) {
        return true;
      }
    }

    return false;

  }

  /**
   * @param client
   * @param workflowName
   */
  private static boolean showWarningIfModulesWereMovedDuringPublishWF(I_IBISClientInterface client, String workflowName) {
    // Asks the server for the modules moved during the last publish of this workflow; "false"
    // means none were moved. Example: "ModA@@@ModB" gives "ModA, ModB" with the plural message
    // key. Any exception, including one raised by a null reply, is logged and treated as no
    // warning.
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("showWarningIfModulesWereMovedDuringPublishWF(client=" + client + ", workflowName=" + workflowName + ")");
    }

    try {
      String lastMovedModulesForPublish = client.getObject(CurrentUser.getName(), workflowName + "###" + CurrentUser.getClientUID(), "last_moved_modules_for_publish");

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("showWarningIfModulesWereMovedDuringPublishWF -> lastMovedModulesForPublish=" + lastMovedModulesForPublish + " for WF=" + workflowName);
      }

      if (lastMovedModulesForPublish.equals("false")) {
        return false;
      }

      // StringTokenizer treats each '@' as a delimiter and skips empty tokens, so the
      // three-character separator splits names correctly.
      StringTokenizer st = new StringTokenizer(lastMovedModulesForPublish, "@@@");
      List<String> movedModuleList = new ArrayList<String>();
      while (st.hasMoreTokens()) {
        movedModuleList.add(st.nextToken());
      }

      String[] warningParameters = new String[1];
      warningParameters[0] = StringUtil.implode(", ", movedModuleList);
      String warningString = movedModuleList.size() > 1 ? "PublishWarningModulesMoved" : "PublishWarningModuleMoved";

      IBISMessage.getInstance().showWarning(BasePanel.getLangString(warningString, warningParameters), BasePanel.getLangString("Warning"));

      return true;
    } catch (Exception ex) { // Silent fail
      Tracer.error("Exception ignored in showWarningIfModulesWereMovedDuringPublishWF ... ", ex);
      return false;
    }
  }

  /**
   * 
   * @param workflowTreeNode
   *          workflow where modules are used
   * @param defaultUserGroup
   *          - if the modules are new, the defaultUserGroup will be used
   *          as ModulePublishInformation for those module trees node which are not existing on
   *          the server
   * 
   * @return a collection of all modules used within the local workflow and
   *         their associated ModulePuiblishInformation
   */
  public static ArrayList<PublishModuleData> getPublishModuleData(WorkflowTreeNode workflowTreeNode, String defaultUserGroup) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getPublishModuleData(workflowTreeNode=" + workflowTreeNode + ", defaultUserGroup=" + defaultUserGroup + ")");
    }

    // alreadyAdded tracks module tree nodes, so two ModuleData entries that resolve to the same
    // node produce one entry.
    ArrayList<PublishModuleData> result = new ArrayList<PublishModuleData>();
    ArrayList<ModuleTreeNode> alreadyAdded = new ArrayList<ModuleTreeNode>();
    if (workflowTreeNode != null) {
      ArrayList<ModuleData> localModules = getLocalModules(workflowTreeNode);
      for (ModuleData localModule : localModules) {
        //retrieve treenodes
        if (BasePanel.getModuleEditorPanel() != null) {
          ModuleTreeNode localModuleTreeNode = BasePanel.getModuleEditorPanel().getLocalModuleTree().getModuleTreeNode(localModule);
          if (localModuleTreeNode != null) {
            PublishModuleData publishModuleData = null;
            // New modules take the default group. Modified modules keep the user group of the
            // module of the same name found in the server tree, and are treated as new with the
            // default group when none is found there.
            if (localModule.isNew()) {
              publishModuleData = new PublishModuleData(true, localModuleTreeNode, defaultUserGroup);
            } else if (localModule.isModified()) {
              //search for the existing treeNode on the server
              ModuleTreeNode existingServerModuleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree().findModuleTreeNode(localModule.getModuleName());

              if (existingServerModuleTreeNode != null) {
                String existingModuleUserGroup = existingServerModuleTreeNode.getUserGroup();
                publishModuleData = new PublishModuleData(false, localModuleTreeNode, existingModuleUserGroup);
              } else {
                publishModuleData = new PublishModuleData(true, localModuleTreeNode, defaultUserGroup);
              }
            }

            if (publishModuleData != null && !alreadyAdded.contains(publishModuleData.getModuleTreeNode())) {
              alreadyAdded.add(publishModuleData.getModuleTreeNode());
              result.add(publishModuleData);
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * 
   * @param workflowTreeNode
   *          given workflow treenode
   * @return the new or modified technical modules used by the workflow
   */
  private static ArrayList<ModuleData> getLocalModules(WorkflowTreeNode workflowTreeNode) {
    // Only technical workflows are searched, and only their technical-type modules whose local
    // module data is new or modified; a module used twice is listed once.
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getLocalModules(WorkflowTreeNode=" + workflowTreeNode + ")");
    }

    ArrayList<ModuleData> result = new ArrayList<ModuleData>();
    if (workflowTreeNode != null) {
      I_Workflow workflow = workflowTreeNode.getWorkflow();
      if (BaseWorkflowTree.isTechnicalWorkflow(workflowTreeNode)) {
        Collection<I_WorkflowModule> technicalModules = workflow.getModules(ModuleSelectorFactory.onlyOfType("technical"));
        for (I_WorkflowModule technicalModule : technicalModules) {
          ModuleData moduleData = LocalModules.getInstance().getModuleData(technicalModule);

          if (moduleData != null && moduleData.isNewOrModified() && !result.contains(moduleData)) {
            result.add(moduleData);
          }
        }
      }
    }

    return result;
  }

  /**
   * One result list is shared by all roots, so a workflow reached from several selected workflows
   * is added once.
   */
  private static ArrayList<WorkflowTreeNode> getLinkedAndNewOrModifiedWorkflowTreeNodes(ArrayList<WorkflowTreeNode> workflowTreeNodes) {
    ArrayList<WorkflowTreeNode> result = new ArrayList<WorkflowTreeNode>();

    if (workflowTreeNodes != null && !workflowTreeNodes.isEmpty()) {
      for (WorkflowTreeNode workflowTreeNode : workflowTreeNodes) {
        getNewOrModifiedWorkflowTreeNodes(workflowTreeNode, result);
      }
    }

    return result;
  }

  /**
   * Recursively collects the new or modified local workflows referenced by Workflow Connector modules.
   * 
   * @param workflowTreeNode
   * @param addTo
   */
  private static void getNewOrModifiedWorkflowTreeNodes(WorkflowTreeNode workflowTreeNode, ArrayList<WorkflowTreeNode> addTo) {
    // The contains check comes before the recursive call, so a cycle such as A linking to B and B
    // linking back to A ends. Only new or modified targets are added and followed, so an unchanged
    // workflow ends its chain even if it links to modified ones.
    if (workflowTreeNode != null) {
      ArrayList<ModuleTreeNode> newOrModifiedModuleTreeNodes = getNewOrModifiedModuleTreeNodes(workflowTreeNode);
      for (ModuleTreeNode newOrModifiedModuleTreeNode : newOrModifiedModuleTreeNodes) {
        if ("Workflow Connector".equals(newOrModifiedModuleTreeNode.getPluginName())) {
          ModulePropertyHandler modulePropertyHandler = LocalModules.getInstance().getModulePropertyHandler(newOrModifiedModuleTreeNode.getModuleData());

          if (modulePropertyHandler != null && !modulePropertyHandler.isEmpty()) {
            // A missing WorkflowName property yields an empty string, which the isSet check then
            // skips.
            String workflowName = modulePropertyHandler.getProperty("WorkflowName", "");

            if (StringUtil.isSet(workflowName)) {
              WorkflowTreeNode localWorkflowTreeNode = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflowTreeNode(workflowName);
              if (localWorkflowTreeNode != null) {
                I_Workflow localWorkflow = localWorkflowTreeNode.getWorkflow();
                if (localWorkflow.isNew() || localWorkflow.isModified()) { //only selected new or modified workflows
                  if (!addTo.contains(localWorkflowTreeNode)) {
                    addTo.add(localWorkflowTreeNode);
                    getNewOrModifiedWorkflowTreeNodes(localWorkflowTreeNode, addTo);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns the distinct local module tree nodes of the new or modified technical modules;
   * non-workflow nodes, non-technical workflows and a missing module editor panel all give an
   * empty list.
   */
  private static ArrayList<ModuleTreeNode> getNewOrModifiedModuleTreeNodes(WorkflowTreeNode workflowTreeNode) {
    ArrayList<ModuleTreeNode> result = new ArrayList<ModuleTreeNode>();
    if (workflowTreeNode != null && workflowTreeNode.isWorkflow()) {
      I_Workflow workflow = workflowTreeNode.getWorkflow();
      if (BaseWorkflowTree.isTechnicalWorkflow(workflowTreeNode)) {
        Collection<I_WorkflowModule> technicalModules = workflow.getModules(ModuleSelectorFactory.onlyOfType("technical"));
        for (I_WorkflowModule technicalModule : technicalModules) {
          ModuleData moduleData = LocalModules.getInstance().getModuleData(technicalModule);
          if (moduleData != null && (moduleData.isNew() || moduleData.isModified())) {
            if (BasePanel.getModuleEditorPanel() != null) {
              ModuleTreeNode localModuleTreeNode = BasePanel.getModuleEditorPanel().getLocalModuleTree().getModuleTreeNode(moduleData);

              if (localModuleTreeNode != null && !result.contains(localModuleTreeNode)) {
                result.add(localModuleTreeNode);
              }
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Carries the publish inputs into the progress dialog, with one progress step per workflow, and
   * collects the exceptions that blocked a publish so the action can show them once the dialog
   * returns.
   */
  private class PublishWorkflowRunnable extends ProgressDialogRunnable {
    private final List<PublishWorkflowData> workflowsToPublish;
    private final I_IBISClientInterface ibisClient;
    private String publishComment = "";
    private boolean onlyMinorModifications = false;
    /**
     * Filled by addBlockedPublishException and read by the caller through
     * getBlockedPublishExceptions.
     */
    private final List<VelnonexException> blockedPublishExceptions = new ArrayList<VelnonexException>();

    /**
     * 
     * @param workflowsToPublish
     * @param publishComment
     * @param onlyMinorModifications
     * @param client
     */
    public PublishWorkflowRunnable(List<PublishWorkflowData> workflowsToPublish, String publishComment, boolean onlyMinorModifications, I_IBISClientInterface client) {
      this.workflowsToPublish = workflowsToPublish;
      this.publishComment = publishComment;
      this.onlyMinorModifications = onlyMinorModifications;
      this.ibisClient = client;
    }

    @Override
    public int getMaximumStepSize () {
      // Matches the single setNextStep and setNextStepFinished pair done for each workflow in
      // startProgress.
      return workflowsToPublish.size();
    }

    /**
     * Publishes each workflow in list order after resolving clashes with global variable names.
     * When at least one workflow reached the server, the trees are updated later on the Swing
     * event thread, and pending server events are fetched even if that update throws.
     */
    @Override
    public void startProgress () {
      try {
        ArrayList<WorkflowTreeNode> publishedWorkflowTreeNodes = new ArrayList<WorkflowTreeNode>();
        ArrayList<ModuleTreeNode> publishedModuleTreeNodes = new ArrayList<ModuleTreeNode>();

        for (PublishWorkflowData workflowToPublish : workflowsToPublish) {
          setNextStep(WorkflowPublishAction.this.getLangString("PublishWorkflows.dialog.PublishDiagram", new String[] { workflowToPublish.getWorkflowTreeNode().getWorkflow().getName() }));

          WorkflowTreeNode workflowTreeNode = workflowToPublish.getWorkflowTreeNode();
          // Can open modal rename dialogs in the middle of the publish run, one for each clashing
          // variable.
          checkDuplicateGlobalvariableRename(workflowTreeNode);
          publishModulesWorkflows( publishedWorkflowTreeNodes, publishedModuleTreeNodes, workflowToPublish, workflowTreeNode );
          setNextStepFinished();
        }

        if (!publishedWorkflowTreeNodes.isEmpty()) {
          // The two lists are handed to updateDesigner by the lambda and read on the event thread
          // once this loop is done.
          SwingUtilities.invokeLater(() -> {
            try {
              updateDesigner(ibisClient, publishedWorkflowTreeNodes, publishedModuleTreeNodes);
            } finally {
              // fetch pending server events right away
              IBISEventWorkerThread.getInstance().getEventsImmediately();
            }
          } );
        }
      } catch (Exception e) {
        // Only exceptions outside publishModulesWorkflows end the loop here. VelnonexExceptions for
        // one workflow are recorded there and the loop continues.
        setException(e);
      }
    }

    /**
     * Every non-global workflow variable whose name matches a global variable definition gets a
     * rename dialog; a confirmed name is set and the definition put back, while a cancelled dialog
     * leaves the name unchanged. All global definitions are then added to the workflow's
     * definitions.
     */
    private void checkDuplicateGlobalvariableRename ( WorkflowTreeNode workflowTreeNode )
    {
      VariableDefinitions variableDefinitions = workflowTreeNode.getWorkflow().getVariableDefinitions();
      WorkflowVariableDefinitions globalVariableDefinitions = GlobalVariableUtil.getGlobalVariableDefinitions();
      
      for( VariableDefinition vdef : variableDefinitions.getVariableDefinitionsList() ) 
      {   
        if ( !vdef.isGlobalVariable() && globalVariableDefinitions.containsVariableDefinition( vdef.getName() ) ) {            
            RenameVarDialog renameVarDialog = new RenameVarDialog( BasePanel.myIBISConfigurationSuite, 
                vdef.getName(), vdef, variableDefinitions , globalVariableDefinitions);
            renameVarDialog.pack();
            renameVarDialog.pack();
            renameVarDialog.setLocationRelativeToOwner();
            renameVarDialog.setVisible( true );                
            if ( !renameVarDialog.isCanceled() ){                
                vdef.setName ( renameVarDialog.getNewName() );
                variableDefinitions.put( vdef );  
            }    
        }
      }      
      variableDefinitions.putAll ( globalVariableDefinitions );
    }
    
    /**
     * Nothing beyond the modules is published when publishModules returns false. Otherwise the
     * steps are: schema for resource diagrams, global variables under the scope from
     * getWorkFlowGroupOrUSer, test cases, check-in comment, removal of debug points, partner link
     * data into the WSDLs, and finally the server upload. A VelnonexException is recorded, and the
     * loop goes on with the next workflow.
     */
    private void publishModulesWorkflows(ArrayList<WorkflowTreeNode> publishedWorkflowTreeNodes, ArrayList<ModuleTreeNode> publishedModuleTreeNodes, PublishWorkflowData workflowToPublish, WorkflowTreeNode workflowTreeNode) {
      try {
        if ( publishModules( workflowToPublish, workflowTreeNode, publishComment, publishedModuleTreeNodes ) ) {
          I_Workflow workflow = workflowTreeNode.getWorkflow();
          if ( BaseWorkflowTree.isResourceDiagram( workflowTreeNode ) ) {
            //Schema (Zeichnungs-) Datei nur dann publishen, wenn sie gespeichert ist
            ConstraintsDiagramSchemaUtil.publishLinkedSchemaToRepositoryIfNeeded( workflow );
          }
          // The scope decides whether the workflow's global variables are stored for the user or
          // for the group.
          String group = getWorkFlowGroupOrUSer(workflowToPublish);
          GlobalVariableUtil.updateGlobalVariables(workflow, group ,false, true);
          if ( workflow.hasTestCaseInfos() ) {
            TestCaseUtil.publishTestCases ( workflowToPublish );
          }
          workflow.setCheckinComment ( publishComment );
          // Start points, watch points and break points are all removed from the workflow before
          // it is uploaded.
          workflow.removeDebugStartPoints();
          workflow.removeDebugWatchPoints();
          workflow.removeDebugBreakPoints();
          // Partner link type data is written into the workflow's WSDLs before the upload.
          workflow.getPartnerLinks().storePartnerLinkTypeDataInWSDLs(workflow.getName(), workflow.getWsdls());
          publishWorkflowToServer( publishedWorkflowTreeNodes, workflowToPublish, workflowTreeNode, workflow );
        }
      } catch ( VelnonexException e ) {
        setException( e );
      }
    }

    /**
     * Performs the release before the upload and clears the checkout user in between. The node is
     * added to the published list only when the upload returns true; a false result has already
     * shown its own error.
     */
    private void publishWorkflowToServer ( ArrayList<WorkflowTreeNode> publishedWorkflowTreeNodes,
        PublishWorkflowData workflowToPublish, WorkflowTreeNode workflowTreeNode, I_Workflow workflow )
        throws VelnonexException {
      try {
        // Call the release diagram service BEFORE the actual publish.
        ReleaseDiagramServerCall call = new ReleaseDiagramServerCall( workflow );
        // wait for the response to ensure that the release is finished
        call.sendWithBlockingInstance();
        // then the workflow can be unlocked for this user
        workflow.setCheckoutUser( "" );
        // The dialog's target directory is passed as the user group, so an unset value uploads the
        // workflow as a personal one.
        if ( publishWorkflowServerCommunication( ibisClient, workflowTreeNode, workflowToPublish.getTargetDirectory(), onlyMinorModifications ) ) {
          publishedWorkflowTreeNodes.add( workflowTreeNode );
        }
      } catch ( VelnonexException ex ) {
        // Failures of the release call or the upload that arrive as a VelnonexException are sorted
        // here into collected or rethrown ones.
        addBlockedPublishException( ex );
      }
    }

    /**
     * If the exception wraps a nested VelnonexException, collect that one;
     * otherwise rethrow the received exception.
     * 
     * @param exception to analyse
     * @throws VelnonexException if no nested VelnonexException is found
     */
    private void addBlockedPublishException(VelnonexException exception) throws VelnonexException {
      // Only a nested VelnonexException counts as a blocked publish; it is collected and later shown
      // as a warning. Any other exception is rethrown and reaches setException in
      // publishModulesWorkflows.
      if (exception.getExceptionFromEncodedMessage().getNestedException() instanceof VelnonexException) {
        // The nested exception of the decoded message is stored, not the wrapper, so the warning
        // shows the inner message.
        blockedPublishExceptions.add((VelnonexException) exception.getExceptionFromEncodedMessage().getNestedException());
      } else
        throw exception;
    }

    /**
     * The live list is returned, so its contents reflect whatever the run has collected at the
     * time it is read.
     */
    public List<VelnonexException> getBlockedPublishExceptions () {
      return blockedPublishExceptions;
    }

    /**
     * 
     * @param client
     * @param publishedWorkflowTreeNodes
     * @param publishedModuleTreeNodes
     */
    void updateDesigner (I_IBISClientInterface client, ArrayList<WorkflowTreeNode> publishedWorkflowTreeNodes, ArrayList<ModuleTreeNode> publishedModuleTreeNodes) {
      // Notes the name of the workflow open in the designer, removes the published nodes from the
      // local tree, saves the local workflows and warns about moved modules. It reopens a local
      // workflow of the same name if one still exists, refreshes and saves the published modules,
      // and selects the first published workflow in the server tree.
      String currentLocalWorkflowName = null;
      // The name is read before the published nodes are removed from the local tree.
      DrawSurface currentDiagramDesigner = BasePanel.getWorkflowPanel().getCurrentDiagramSurface();
      if (currentDiagramDesigner != null) {
        currentLocalWorkflowName = currentDiagramDesigner.getCurrentWorkflowIdentifier().getWorkflowName();
      }

      WorkflowPublishAction.removePublishedWorkflowsFromLocalWorkflowTree(publishedWorkflowTreeNodes);

      BasePanel.getWorkflowPanel().saveAllLocalWorkflows(false);
      WorkflowPublishAction.modulesRenamedDuringPublish(client, publishedWorkflowTreeNodes);

      //If we have opened the workflow which is currently published, we display it in the editor again:
      if (StringUtil.isSet(currentLocalWorkflowName)) {
        // Found only when a local workflow with that name is still in the tree after the removal.
        WorkflowTreeNode localWorkflowTreeNode = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflowTreeNode(currentLocalWorkflowName);
        if (localWorkflowTreeNode != null) {
          BasePanel.getWorkflowPanel().getLocalWorkflowTree().showTreeNode(localWorkflowTreeNode);
        }
      }

      // Each published module gets its GUI update, then observers are notified synchronously with
      // the whole list before the local modules are saved.
      if (!publishedModuleTreeNodes.isEmpty()) {
        for (ModuleTreeNode publishedModuleNode : publishedModuleTreeNodes) {
          LocalModulePublishAction.updateGuiAfterPublishingModule(publishedModuleNode);
        }

        ObservationManager.notifySync("LOCAL_MODULES_PUBLISHED", publishedModuleTreeNodes);
  
        // persist the local modules
        BasePanel.getModuleEditorPanel().saveLocalModules();
      }

      if (!publishedWorkflowTreeNodes.isEmpty()) {
        // select the first published diagram in the server tree
        BasePanel.getWorkflowPanel().getServerWorkflowTree().showTreeNode(publishedWorkflowTreeNodes.get(0).getWorkflow().getName());
      }
    }
  }

  /**
   * Gathers the names of the Task Generator modules used by all published technical workflows and,
   * when there are any, sends a "ReinitializeTask" request to the server. A VelnonexException from
   * that call is only written to the debug log.
   */
  void reInitializeExistingTask(List<PublishWorkflowData> workflowsToPublish, String publishComment, boolean onlyMinorModifications, boolean reinitializeExistingTask) {
    String objectType;
    List<String> modulesList = new ArrayList<String>();
    for (PublishWorkflowData publishWorkflowData : workflowsToPublish) {
      modulesList.addAll(getAllTaskGeneratorModules(publishWorkflowData.getWorkflowTreeNode()));
    }
    if(!modulesList.isEmpty() ) {
      // Request format is the flag, a colon, then each module name followed by a comma. Example:
      // true with T1 and T2 gives "true:T1,T2,".
      objectType = String.valueOf(reinitializeExistingTask);
      objectType += ":";
      for (String  module : modulesList) {
        objectType += module;
        objectType += ",";
      }
      try {
        I_IBISClientInterface client = IBISClient.getBlockingInstance();
        if (client != null) {
          PublishWorkflowRunnable publishWorkflowRunnable = new PublishWorkflowRunnable(workflowsToPublish, publishComment, onlyMinorModifications, client);
          List<VelnonexException> publishException = publishWorkflowRunnable.getBlockedPublishExceptions();

          if (publishException.isEmpty()) {
            client.getObject(CurrentUser.getName(), "ReinitializeTask",objectType);
          }
        }
      } catch (VelnonexException e) {
        Tracer.debugf("Exception in reInitializeExistingTask: %s ",e.getMessage());
      }


    }
  }


  /**
   * Module data comes from the server module registry, not the local one, so only modules known
   * there are matched. Names are not deduplicated, so a Task Generator used twice appears twice.
   */
  private static ArrayList<String> getAllTaskGeneratorModules(WorkflowTreeNode workflowTreeNode) {
    ArrayList<String> result = new ArrayList<>();
    if (workflowTreeNode != null && workflowTreeNode.isWorkflow()) {
      I_Workflow workflow = workflowTreeNode.getWorkflow();
      if (BaseWorkflowTree.isTechnicalWorkflow(workflowTreeNode)) {
        Collection<I_WorkflowModule> technicalModules = workflow.getModules(ModuleSelectorFactory.onlyOfType("technical"));
        for (I_WorkflowModule technicalModule : technicalModules) {
          ModuleData moduleData = ServerModules.getInstance().getModuleData(technicalModule);
          if(moduleData != null) {
            if (("Task Generator").equals(moduleData.getPluginName())) {
              result.add(moduleData.getModuleName());
            }
          }
        }
      }
    }
    return result;
  }
}
