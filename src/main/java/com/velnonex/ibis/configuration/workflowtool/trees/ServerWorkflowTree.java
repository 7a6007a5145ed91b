/*
 * An abstract Swing tree of the server's workflows and workflow groups, which fills its context
 * menu, key bindings and double-click behaviour with workflow-specific actions. The constructor
 * installs a dedicated selection model and a mouse adapter, registers the tree as its own
 * will-expand listener and subscribes it to twelve diagram and tag event names with
 * ObservationManager. Most actions are built lazily by private getters and cached in fields, so
 * key bindings and menu entries share one instance per action. Expanding a ServerWorkflowTreeNode
 * makes it load its children first. Subclasses must supply getWorkflowPanel, which the picture and
 * EMF export entries receive.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.TreeNodeProcessor;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.CopyTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.ExpandAllAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.actions.AssignProcessRolesAction;
import com.velnonex.ibis.configuration.workflowtool.actions.CompareTargetDiagramAction;
import com.velnonex.ibis.configuration.workflowtool.actions.DeleteTagsAction;
import com.velnonex.ibis.configuration.workflowtool.actions.DeployWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ExportBPMNAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ExportDiagramTextsAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ExportWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ExportWorkflowEMFToTheClipboardAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ExportWorkflowPictureAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ExportXPDLAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ImportARISBPDDiagramAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ImportBPDDiagramAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ImportBonapartDiagramAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ImportDiagramTextsAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ImportWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ImportXPDLDiagramAction;
import com.velnonex.ibis.configuration.workflowtool.actions.RenameTagAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ServerWorkflowActivateAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ServerWorkflowCopyAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ServerWorkflowDeActivateAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ServerWorkflowDeleteAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ServerWorkflowEditAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ServerWorkflowMigrationToSaxonAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ServerWorkflowOrGroupMoveAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ServerWorkflowOrGroupRenameAction;
import com.velnonex.ibis.configuration.workflowtool.actions.SetActiveTagAction;
import com.velnonex.ibis.configuration.workflowtool.actions.SetReleaseTagAction;
import com.velnonex.ibis.configuration.workflowtool.actions.UnlockCheckedOutDiagramAction;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowCreateAction;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowCreateUnitTestSuiteAction;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowPropertiesShowAction;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowShowVersionInfoAction;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowTaggingAction;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowValidationAction;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions.ConstraintsDiagramViewSchemaAction;
import com.velnonex.ibis.configuration.workflowtool.diff.actions.CompareDiagramWizardAction;
import com.velnonex.ibis.configuration.workflowtool.organigram.actions.TaskRulesViewAction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;

/**
 * Tree listing the workflows of the server, so the user
 * can easily get access to them.
 */
public abstract class ServerWorkflowTree extends BaseWorkflowTree
        implements TreeWillExpandListener {

  /**
   * Shared class-level tracer; here it only logs the tree name when an instance is constructed.
   */
  private static final IBISTracer TRACER = IBISTracer.getTracer(ServerWorkflowTree.class);

  /**
   * Each action field below starts null and is filled on first call of its getter, then reused.
   * The menu builders and registerKeyBindings both go through these getters, so a bound key and a
   * menu entry work on the same action object.
   */
  private WorkflowCreateAction appendWorkflowAction;
  private DeleteTreeNodesAction<WorkflowTreeNode> deleteWorkflowsAction;
  private EditTreeNodeAction<WorkflowTreeNode> editWorkflowsAction;
  private CopyTreeNodesAction<WorkflowTreeNode> copyWorkflowAction;
  private ServerWorkflowOrGroupRenameAction renameWorkflowOrWorkflowGroupAction;
  private ServerWorkflowOrGroupMoveAction moveWorkflowOrGroupAction;
  private UnlockCheckedOutDiagramAction unlockDiagramsAction;
  private ExportWorkflowAction exportWorkflowAction;
  private DeployWorkflowAction deployWorkflowAction;
  private CompareDiagramWizardAction compareDiagramsAction;
  private WorkflowPropertiesShowAction showWorkflowPropertiesAction;
  private ServerWorkflowActivateAction activateWorkflowAction;
  private ServerWorkflowDeActivateAction deActivateWorkflowAction;
  private AssignProcessRolesAction assignProcessRolesAction;
  private TaskRulesViewAction viewTaskRulesAction;
  private WorkflowTaggingAction tagWorkflowAction;
  private SetActiveTagAction setActiveTagAction;
  private SetReleaseTagAction setReleaseTagAction;
  /**
   * A second SetReleaseTagAction, built with false instead of true, whose getter adds a
   * revision-right check on top of the normal rights check.
   */
  private SetReleaseTagAction setRevisionReleaseTagAction;
  private WorkflowShowVersionInfoAction showWorkflowVersionInfoAction;
  private DeleteTagsAction deleteTagsAction;
  private RenameTagAction renameTagAction;
  private WorkflowValidationAction validateWorkflowAction;
  private ServerWorkflowMigrationToSaxonAction migrateToSaxonAction;
  private WorkflowCreateUnitTestSuiteAction createWorkflowUnitTestSuite;
  private ConstraintsDiagramViewSchemaAction viewWorkflowSchemaAction;
  private ExpandAllAction<WorkflowTreeNode> expandAllAction;
  private CompareTargetDiagramAction diagramCompareAction;

  /**
   * Built on demand by getTreeMouseAdapter and kept so that the listener removed later is the same
   * object that was added. Being transient, it is not serialized and would be recreated by the
   * getter.
   */
  private transient MouseAdapter mouseAdapter;

  /**
   * Construction order: super constructor, then the selection model, then the listeners, then the
   * event subscriptions. The tree is passed as observer before the constructor returns.
   */
  public ServerWorkflowTree(String treeName) {
    super(treeName);
    TRACER.debug("ServerWorkflowTree(treeName=" + treeName + ")");
    // The selection model is replaced before any listener is attached, so selection queries made
    // by later handlers go to this model.
    setSelectionModel(new WorkflowTreeSelectionModel());

    // listen to expansion and mouse events
    addTreeWillExpandListener(this);
    // Uses the cached adapter, which lets removeWorkflowPanelRelatedListeners detach exactly this
    // instance.
    addMouseListener(getTreeMouseAdapter());

    // register for diagram and tag change events
    ObservationManager.register("DIAGRAM_ADDED_EVENT", this);
    ObservationManager.register("DIAGRAM_UPDATED_EVENT", this);
    ObservationManager.register("DIAGRAM_DELETED_EVENT", this);
    ObservationManager.register("DIAGRAM_MOVED_EVENT", this);
    ObservationManager.register("DIAGRAM_GROUP_RENAMED_EVENT", this);
    ObservationManager.register("ACTIVE_TAG_MODIFIED_EVENT", this);
    ObservationManager.register("DIAGRAM_TAG_DELETED_EVENT", this);
    ObservationManager.register("DIAGRAM_TAG_CREATED_EVENT", this);
    ObservationManager.register("DIAGRAM_TAG_MOVED_EVENT", this);
    ObservationManager.register("DIAGRAM_TAG_MODIFIED_EVENT", this);
    ObservationManager.register("REVISION_TAG_EVENT", this);
    ObservationManager.register("SERVER_DIAGRAM_SAXON_ADAPTED_EVENT", this);
  }

  @Override
  public void registerKeyBindings() {
    super.registerKeyBindings();
    registerKeyBinding(getActivateWorkflowAction());
    registerKeyBinding(getAssignProcessRolesAction());
    registerKeyBinding(getCompareDiagramsAction());
    registerKeyBinding(getDeActivateWorkflowAction());
    registerKeyBinding(getRenameTagAction());
    registerKeyBinding(getDeleteTagsAction());
    registerKeyBinding(getDeployWorkflowAction());
    registerKeyBinding(getExportWorkflowAction());
    registerKeyBinding(getMoveWorkflowOrWorkflowGroupAction());
    registerKeyBinding(getRenameWorkflowOrWorkflowGroupAction());
    registerKeyBinding(getSetActiveTagAction());
    registerKeyBinding(getSetReleaseTagAction());
    registerKeyBinding(getSetRevisionReleaseTagAction());
    registerKeyBinding(getShowWorkflowPropertiesAction());
    registerKeyBinding(getShowWorkflowVersionInfoAction());
    registerKeyBinding(getTagWorkflowAction());
    registerKeyBinding(getValidateWorkflowAction());
    registerKeyBinding(getViewTaskRulesAction());
    registerKeyBinding(getViewWorkflowSchemaAction());
    registerKeyBinding(getCreateWorkflowUnitTestSuite());
    registerKeyBinding(getCompareTargetDiagramAction());
    registerKeyBinding(getMigrateToSaxonAction());
  }

  /**
   * Lazily creates one anonymous MouseAdapter and returns the same instance on every call, so
   * adding and removing it stay paired.
   */
  private MouseListener getTreeMouseAdapter() {
    if (mouseAdapter == null) {
      mouseAdapter = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          // Only left-button clicks count, and a click count of two or more qualifies, so a triple
          // click is handled like a double click.
          if (SwingUtilities.isLeftMouseButton(e)) {
            if (e.getClickCount() >= 2) {
              handle(e, getSelectedNodes());
            }
          }
        }

        // A null or empty selection is ignored. Without Ctrl held, the event is left alone and the
        // tree's ordinary double-click handling runs instead.
        private void handle(InputEvent event, List<WorkflowTreeNode> workflowNodes) {
          if (workflowNodes != null && !workflowNodes.isEmpty()) {
            // With Ctrl down, the event is consumed and the edit action is invoked directly, with
            // a command string naming the editor variant and the tree as source.
            if (event.isControlDown()) {
              // consume that event to stop regular double click action
              // we will directly perform the "edit" action
              event.consume();
              // build action command string with the optional TAG_ prefix
              // and the server/local editor variant
              String command = buildCommandString(event);
              // trigger edit action directly with the correct variant
              getEditSelectedNodeAction().actionPerformed(new ActionEvent(ServerWorkflowTree.this, 0, command));
            }
          }
        }

        // Alt adds a "TAG_" prefix and Shift picks the server editor over the local one. For
        // example, Ctrl+Alt+Shift double-click gives "TAG_ShowServerEditor", Ctrl+Alt gives
        // "TAG_ShowLocalEditor", and Ctrl alone gives "ShowLocalEditor".
        private String buildCommandString(InputEvent event) {
          String command = "";
          if (event.isAltDown()) {
            command += "TAG_";
          }
          // prefer shift key to open server editor
          if (event.isShiftDown()) {
            return command + "ShowServerEditor";
          }
          return command + "ShowLocalEditor";
        }
      };
    }
    return mouseAdapter;
  }

  /**
   * Detaches the Ctrl+double-click handler; because getTreeMouseAdapter returns the cached
   * adapter, this removes the listener installed by the constructor.
   */
  public void removeWorkflowPanelRelatedListeners() {
    removeMouseListener(getTreeMouseAdapter());
  }

  /**
   * Supplies the workflow-creating action as the base tree's generic append action; it is created
   * once and reused.
   */
  @Override
  public AppendTreeNodeAction<WorkflowTreeNode> getAppendNodeAction() {
    if (appendWorkflowAction == null) {
      appendWorkflowAction = new WorkflowCreateAction(this);
    }
    return appendWorkflowAction;
  }

  /**
   * Returns the server-side delete action wherever the base tree asks for its generic delete
   * action.
   */
  @Override
  public DeleteTreeNodesAction<WorkflowTreeNode> getDeleteSelectedNodesAction() {
    if (deleteWorkflowsAction == null) {
      deleteWorkflowsAction = new ServerWorkflowDeleteAction(this);
    }
    return deleteWorkflowsAction;
  }

  /**
   * The server edit action created here is also the one the Ctrl+double-click handler fires with
   * its ShowServerEditor or ShowLocalEditor command.
   */
  @Override
  public EditTreeNodeAction<WorkflowTreeNode> getEditSelectedNodeAction() {
    if (editWorkflowsAction == null) {
      editWorkflowsAction = new ServerWorkflowEditAction(this);
    }
    return editWorkflowsAction;
  }

  /**
   * Returns the server-specific copy action for the base tree's copy/paste handling.
   */
  @Override
  public CopyTreeNodesAction<WorkflowTreeNode> getCopyAction() {
    if (copyWorkflowAction == null) {
      copyWorkflowAction = new ServerWorkflowCopyAction(this);
    }
    return copyWorkflowAction;
  }

  /**
   * Adds the move entry for workflows and groups after whatever copy/paste entries the base class
   * places.
   */
  @Override
  protected void appendCopyPasteActionsToContextMenu(ISPopupMenu popupMenu) {
    super.appendCopyPasteActionsToContextMenu(popupMenu);
    popupMenu.addOrNotActionMenuItem(getMoveWorkflowOrWorkflowGroupAction());
  }

  /**
   * After the base edit entries come unlock, rename, activate, deactivate, validate and Saxon
   * migration, each passed through addOrNotActionMenuItem, in that order.
   */
  @Override
  protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu) {
    super.appendEditActionsToContextMenu(popupMenu);
    popupMenu.addOrNotActionMenuItem(getUnlockDiagramsAction());
    popupMenu.addOrNotActionMenuItem(getRenameWorkflowOrWorkflowGroupAction());
    popupMenu.addOrNotActionMenuItem(getActivateWorkflowAction());
    popupMenu.addOrNotActionMenuItem(getDeActivateWorkflowAction());
    popupMenu.addOrNotActionMenuItem(getValidateWorkflowAction());
    popupMenu.addOrNotActionMenuItem(getMigrateToSaxonAction());
  }

  /**
   * Builds, after the base entries and a separator, the import submenu, the export submenu, then
   * deploy and the two compare entries.
   */
  @Override
  protected void appendImportExportActionsToContextMenu(ISPopupMenu popupMenu) {
    super.appendImportExportActionsToContextMenu(popupMenu);
    popupMenu.addSeparator();
    addImportMenu(popupMenu);
    addExportMenu(popupMenu);
    popupMenu.addOrNotActionMenuItem(getDeployWorkflowAction());
    popupMenu.addOrNotActionMenuItem(getCompareDiagramsAction());
    popupMenu.addOrNotActionMenuItem(getCompareTargetDiagramAction());
  }

  /**
   * Creates the context menu for importing workflows
   *
   * @param menu The menu to add to
   */
  private void addImportMenu(ISPopupMenu menu) {
    ISMenu importMenu = menu.addMenu(BasePanel.getLangString(
            "WorkflowImportMenu.Top"));
    // The workflow import and the diagram-texts import are added with addActionMenuItem, while the
    // other importers go through addOrNotActionMenuItem.
    importMenu.addActionMenuItem(new ImportWorkflowAction());
    importMenu.addOrNotActionMenuItem(new ImportBPDDiagramAction());
    importMenu.addOrNotActionMenuItem(new ImportARISBPDDiagramAction());
    importMenu.addOrNotActionMenuItem(new ImportBonapartDiagramAction());
    importMenu.addOrNotActionMenuItem(new ImportXPDLDiagramAction());
    importMenu.addSeparator();
    importMenu.addActionMenuItem(new ImportDiagramTextsAction());
  }

  /**
   * Creates the export menu
   *
   * @param menu the menu where the submenu is added
   */
  private void addExportMenu(ISPopupMenu menu) {
    ISMenu exportMenu = menu.addMenu(BasePanel.getLangString("WorkflowExportMenu.Top"));
    exportMenu.addActionMenuItem(new ExportWorkflowAction() {

      @Override
      public List<WorkflowTreeNode> getWorkflowTreeNodes() {
        return ServerWorkflowTree.this.getSelectedNodes();
      }
    });
    exportMenu.addOrNotActionMenuItem(new ExportBPMNAction() {
      @Override
      public WorkflowTreeNode getSelectedBPD() {
        return ServerWorkflowTree.this.getSelectedNode();
      }
    });
    // The picture and EMF clipboard exports are also given the panel from getWorkflowPanel, while
    // the other export entries are constructed without it.
    exportMenu.addActionMenuItem(new ExportWorkflowPictureAction(getWorkflowPanel()) {
      @Override
      protected WorkflowTreeNode getWorkflowTreeNode() {
        return ServerWorkflowTree.this.getSelectedNode();
      }
    });
    exportMenu.addOrNotActionMenuItem(new ExportWorkflowEMFToTheClipboardAction(getWorkflowPanel()){
      @Override
      protected WorkflowTreeNode getWorkflowTreeNode() {
        return ServerWorkflowTree.this.getSelectedNode();
      }
    });
    exportMenu.addOrNotActionMenuItem(new ExportXPDLAction() {

      @Override
      protected WorkflowTreeNode getWorkflowTreeNode() {
        return ServerWorkflowTree.this.getSelectedNode();
      }
    });
    exportMenu.addSeparator();
    exportMenu.addActionMenuItem(new ExportDiagramTextsAction());
  }

  /**
   * returns the currently shown WorkflowPanel
   *
   * @return the current WorkflowPanel
   */
  public abstract WorkflowPanel getWorkflowPanel();

  @Override
  protected void appendVersionActionsToContextMenu(ISPopupMenu popupMenu) {
    super.appendVersionActionsToContextMenu(popupMenu);
    boolean hasVersioningLicensed = CurrentUser.hasVersioningLicensed();
    boolean isRevisionEnabled = ServerConfiguration.isRevisionEnabled();
    if (hasVersioningLicensed) {
      ISMenu taggingSubMenu = new ISMenu("Tagging");
      if (getSelectedNodeCount() < 1) {
        taggingSubMenu.setEnabled(false);
      }
      taggingSubMenu.addOrNotActionMenuItem(getTagWorkflowAction());
      taggingSubMenu.addOrNotActionMenuItem(getSetActiveTagAction());
      if (isRevisionEnabled) {
        taggingSubMenu.addSeparator();
        taggingSubMenu.addOrNotActionMenuItem(getSetReleaseTagAction());
        taggingSubMenu.addOrNotActionMenuItem(getSetRevisionReleaseTagAction());
      }
      taggingSubMenu.addOrNotActionMenuItem(getRenameTagAction());
      // The delete-tags entry and its separator are added only when the action reports it can be
      // used, so no trailing separator is left behind.
      if(getDeleteTagsAction().canUseAction()) {
        taggingSubMenu.addSeparator();
        taggingSubMenu.addOrNotActionMenuItem(getDeleteTagsAction());
      }
      // The separator is added only inside the licensed branch, so an unlicensed user gets no
      // empty divider here.
      popupMenu.addSeparator();
      popupMenu.add(taggingSubMenu);
    }
  }

  @Override
  protected void appendCreateActionsToContextMenu(ISPopupMenu popupMenu) {
    super.appendCreateActionsToContextMenu(popupMenu);
    popupMenu.addOrNotActionMenuItem(getCreateWorkflowUnitTestSuite());
  }

  @Override
  protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
    super.appendOtherActionsToContextMenu(popupMenu);
    if (getViewWorkflowSchemaAction().canUseAction()
            || getViewTaskRulesAction().canUseAction()
            || getAssignProcessRolesAction().canUseAction()
            || getShowWorkflowVersionInfoAction().canUseAction()
            || getShowWorkflowPropertiesAction().canUseAction()) {
      popupMenu.addSeparator();
      popupMenu.addOrNotActionMenuItem(getViewWorkflowSchemaAction());
      popupMenu.addOrNotActionMenuItem(getViewTaskRulesAction());
      popupMenu.addOrNotActionMenuItem(getAssignProcessRolesAction());
      popupMenu.addOrNotActionMenuItem(getShowWorkflowVersionInfoAction());
      popupMenu.addOrNotActionMenuItem(getShowWorkflowPropertiesAction());
    }
  }

  /**
   * Lazily built schema-view action bound to this tree.
   */
  private ConstraintsDiagramViewSchemaAction getViewWorkflowSchemaAction() {
    if (viewWorkflowSchemaAction == null) {
      viewWorkflowSchemaAction = new ConstraintsDiagramViewSchemaAction(this);
    }
    return viewWorkflowSchemaAction;
  }

  private WorkflowCreateUnitTestSuiteAction getCreateWorkflowUnitTestSuite() {
    if (createWorkflowUnitTestSuite == null) {
      createWorkflowUnitTestSuite = new WorkflowCreateUnitTestSuiteAction(this);
    }
    return createWorkflowUnitTestSuite;
  }

  /**
   * The validation action is created once with false as its second constructor argument.
   */
  private WorkflowValidationAction getValidateWorkflowAction() {
    if (validateWorkflowAction == null) {
      validateWorkflowAction = new WorkflowValidationAction(this, false);
    }
    return validateWorkflowAction;
  }

  /**
   * The overridden hasRight first requires the normal release-tag right for the node, then the
   * "revision" versioning right; this second check uses the tree's currently selected node rather
   * than the node argument.
   */
  private SetReleaseTagAction getSetRevisionReleaseTagAction() {
    if (setRevisionReleaseTagAction == null) {
      setRevisionReleaseTagAction = new SetReleaseTagAction(this, false) {
        @Override
        protected boolean hasRight(WorkflowTreeNode node) {
          if (super.hasRight(node)) {
            return CurrentUser.hasVersioningUseRight("revision", getWorkflowTree().getSelectedNode());
          }
          return false;
        }
      };
    }
    return setRevisionReleaseTagAction;
  }

  /**
   * Created with true, unlike the revision variant that passes false and adds the extra rights
   * check.
   */
  private SetReleaseTagAction getSetReleaseTagAction() {
    if (setReleaseTagAction == null) {
      setReleaseTagAction = new SetReleaseTagAction(this, true);
    }
    return setReleaseTagAction;
  }

  private RenameTagAction getRenameTagAction() {
    if (renameTagAction == null) {
      renameTagAction = new RenameTagAction(this);
    }
    return renameTagAction;
  }

  /**
   * Also queried for canUseAction while the tagging submenu is built, so it gets created the first
   * time that submenu is built.
   */
  private DeleteTagsAction getDeleteTagsAction() {
    if (deleteTagsAction == null) {
      deleteTagsAction = new DeleteTagsAction(this);
    }
    return deleteTagsAction;
  }

  private SetActiveTagAction getSetActiveTagAction() {
    if (setActiveTagAction == null) {
      setActiveTagAction = new SetActiveTagAction(this);
    }
    return setActiveTagAction;
  }

  private TaskRulesViewAction getViewTaskRulesAction() {
    if (viewTaskRulesAction == null) {
      viewTaskRulesAction = new TaskRulesViewAction(this);
    }
    return viewTaskRulesAction;
  }

  private AssignProcessRolesAction getAssignProcessRolesAction() {
    if (assignProcessRolesAction == null) {
      assignProcessRolesAction = new AssignProcessRolesAction(this);
    }
    return assignProcessRolesAction;
  }

  private ServerWorkflowOrGroupRenameAction getRenameWorkflowOrWorkflowGroupAction() {
    if (renameWorkflowOrWorkflowGroupAction == null) {
      renameWorkflowOrWorkflowGroupAction = new ServerWorkflowOrGroupRenameAction(this);
    }
    return renameWorkflowOrWorkflowGroupAction;
  }
  
  private ServerWorkflowOrGroupMoveAction getMoveWorkflowOrWorkflowGroupAction() {
    if (moveWorkflowOrGroupAction == null) {
      moveWorkflowOrGroupAction = new ServerWorkflowOrGroupMoveAction(this);
    }
    return moveWorkflowOrGroupAction;
  }

  /**
   * Package-private, unlike most action getters here, so other classes of this package can reach
   * the activate action.
   */
  ServerWorkflowActivateAction getActivateWorkflowAction() {
    if (activateWorkflowAction == null) {
      activateWorkflowAction = new ServerWorkflowActivateAction(this);
    }
    return activateWorkflowAction;
  }

  /**
   * Package-private counterpart of the activate getter for the deactivate action.
   */
  ServerWorkflowDeActivateAction getDeActivateWorkflowAction() {
    if (deActivateWorkflowAction == null) {
      deActivateWorkflowAction = new ServerWorkflowDeActivateAction(this);
    }
    return deActivateWorkflowAction;
  }

  private WorkflowShowVersionInfoAction getShowWorkflowVersionInfoAction() {
    if (showWorkflowVersionInfoAction == null) {
      showWorkflowVersionInfoAction = new WorkflowShowVersionInfoAction(this);
    }
    return showWorkflowVersionInfoAction;
  }

  private WorkflowTaggingAction getTagWorkflowAction() {
    if (tagWorkflowAction == null) {
      tagWorkflowAction = new WorkflowTaggingAction(this);
    }
    return tagWorkflowAction;
  }

  private WorkflowPropertiesShowAction getShowWorkflowPropertiesAction() {
    if (showWorkflowPropertiesAction == null) {
      // The properties action is an anonymous subclass that reads the tree's selected node and
      // selection count live each time it asks.
      showWorkflowPropertiesAction = new WorkflowPropertiesShowAction() {
        @Override
        public WorkflowTreeNode getWorkflowTreeNode() {
          return ServerWorkflowTree.this.getSelectedNode();
        }

        @Override
        public int getWorkflowTreeNodeCount() {
          return ServerWorkflowTree.this.getSelectedNodeCount();
        }
      };
    }
    return showWorkflowPropertiesAction;
  }

  private CompareDiagramWizardAction getCompareDiagramsAction() {
    if (compareDiagramsAction == null) {
      compareDiagramsAction = new CompareDiagramWizardAction(this);
    }
    return compareDiagramsAction;
  }

  private ExportWorkflowAction getExportWorkflowAction() {
    if (exportWorkflowAction == null) {
      // This cached export action is the one used by the key binding; the export submenu builds
      // its own separate instance.
      exportWorkflowAction = new ExportWorkflowAction() {
        @Override
        public List<WorkflowTreeNode> getWorkflowTreeNodes() {
          return ServerWorkflowTree.this.getSelectedNodes();
        }
      };
    }
    return exportWorkflowAction;
  }

  /**
   * Public so that callers outside this tree can trigger a deploy; the node list is the tree's
   * selection at the time of the request.
   */
  public DeployWorkflowAction getDeployWorkflowAction() {
    if (deployWorkflowAction == null) {
      deployWorkflowAction = new DeployWorkflowAction() {
        @Override
        public List<WorkflowTreeNode> getWorkflowTreeNodes() {
          return ServerWorkflowTree.this.getSelectedNodes();
        }
      };
    }
    return deployWorkflowAction;
  }

  @Override
  public ExpandAllAction<WorkflowTreeNode> getExpandAllAction() {
    if (expandAllAction == null) {
      expandAllAction = new ExpandAllAction<WorkflowTreeNode>(this) {
        @Override
        protected TreeNodeProcessor<WorkflowTreeNode> getExpandProcessor() {
          return treeNode -> {
              //A workflow is selected
              if (getBaseTree().getSelectedNode().isWorkflow()) {
                //Expand all workflows
                return true;
              }
              //Expand any group
              return !treeNode.isWorkflow();
          };
        }
      };
    }
    return expandAllAction;
  }

  /**
   * Declared with the general AbstractToolsetAction type because it is only handed to the popup
   * menu.
   */
  private AbstractToolsetAction getUnlockDiagramsAction() {
    if (unlockDiagramsAction == null) {
      unlockDiagramsAction = new UnlockCheckedOutDiagramAction(this);
    }
    return unlockDiagramsAction;
  }
  
  /**
   * The compare-target action is an anonymous subclass that reports both the selected list and the
   * single selected node from this tree on demand.
   */
  private CompareTargetDiagramAction getCompareTargetDiagramAction() {
    if (diagramCompareAction == null) {
      diagramCompareAction = new CompareTargetDiagramAction() {
        @Override
        public List<WorkflowTreeNode> getSelectedTreeNodes() {
          return ServerWorkflowTree.this.getSelectedNodes();
        }
        
        @Override
        public WorkflowTreeNode getSelectedTreeNode(){
          return ServerWorkflowTree.this.getSelectedNode();
        }
      };
    }
    return diagramCompareAction;
  }
  
  /**
   * Lazily built Saxon migration action; it appears both in the edit menu section and in the key
   * bindings.
   */
  private ServerWorkflowMigrationToSaxonAction getMigrateToSaxonAction() {
    if (migrateToSaxonAction == null) {
      migrateToSaxonAction = new ServerWorkflowMigrationToSaxonAction(this);
    }
    return migrateToSaxonAction;
  }

  @Override
  public void showDetailsForSelectedNode(WorkflowTreeNode selectedNode) {
    BasePanel.getWorkflowPanel().showWorkflow(selectedNode, true, true, true, null);
    // in order to ensure keyboard events we need to change the focus manually
    requestFocus();
  }

  @Override
  public void treeWillExpand(TreeExpansionEvent event) {
    WorkflowTreeNode nodeToExpand = (WorkflowTreeNode) event.getPath().getLastPathComponent();
    if (nodeToExpand instanceof ServerWorkflowTreeNode) {
      ((ServerWorkflowTreeNode) nodeToExpand).loadChildren(this);
    }
  }

  @Override
  public void treeWillCollapse(TreeExpansionEvent event) {
    // do nothing on collapse
  }

  @Override
  public int getToggleClickCount() {
    WorkflowTreeNode selectedNode = getSelectedNode();
    if (selectedNode == null) {
      return toggleClickCount;
    }
    if (selectedNode.isNodeWithWorkflowData()) {
      // clicks do not toggle a diagram node
      return -1;
    }
    return toggleClickCount;
  }

  // since a double click is a simple expand here
  // this one does nothing
  @Override
  public void doDoubleClickAction(MouseEvent evt) {
    // do nothing here
  }

  @Override
  public String getComponentName() {
    return "ServerWorkflows";
  }

}
