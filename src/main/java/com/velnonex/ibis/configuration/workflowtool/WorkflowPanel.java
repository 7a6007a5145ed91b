/*
 * Hosts the diagram designer: server and local workflow trees in tabs on the left, bird view and
 * comment tabs below them, and a DiagramDesignerPanel on the right that holds one view and one
 * edit draw surface per diagram type. Choosing the server tab means read-only display and choosing
 * the local tab means editing, and showWorkflow is the common path that syncs global variables,
 * records navigation history and puts the chosen workflow on the matching surface. Server events
 * reach receiveEventList, run on the Swing event thread, refresh the ServerWorkflows cache and are
 * passed on as ObservationManager notifications. Local workflows are written as one XML document
 * to workflow.xml. initialize must run before most methods, because it creates the trees and the
 * designer panel that they use.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.globalsearch.GlobalSearchNavigation;
import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.ModuleUpdatedEventData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.dialogs.RenameVarDialog;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.user.trees.users.UsersTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.I_EventBasePanel;
import com.velnonex.ibis.configuration.utils.I_IBISClientPluginInterface;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.actions.SetLanguageAction;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.configuration.workflowtool.actions.DeployWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.actions.LocalWorkflowDeleteAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ServerWorkflowDeleteAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ServerWorkflowEditAction;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowCreateAction;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowPropertiesEditAction;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowPropertiesShowAction;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowPublishAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDiagramTemplatesPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDView;
import com.velnonex.ibis.configuration.workflowtool.bpd.DiagramTemplate;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramView;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementQuickFindAction;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonPane;
import com.velnonex.ibis.configuration.workflowtool.designer.animation.DrawSurfaceAnimation;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramEdit;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramView;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapEdit;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapView;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramEdit;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramView;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.LocalWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.UserGroupWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.UserWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowGroupTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTagTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNodeRenderer;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTypeTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTest;
import com.velnonex.ibis.configuration.workflowtool.twf.FavouriteModulesTreeForDragAndDrop;
import com.velnonex.ibis.configuration.workflowtool.twf.LocalModulesTreeForDragAndDrop;
import com.velnonex.ibis.configuration.workflowtool.twf.ServerModulesTreeForDragAndDrop;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.VariablesDefinitionToolPane;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModulePropertiesHelper;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModuleRenderer;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.globalsearch.result.DiagramContentResult;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.server.globalsearch.result.TagResult;
import com.velnonex.ibis.server.globalsearch.result.VariableMappingResult;
import com.velnonex.ibis.server.globalsearch.result.VariablesResult;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;
import com.velnonex.ibis.utils.workflow.WorkflowUID;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;
import com.velnonex.ibis.utils.workflow.io.I_WorkflowsWriter;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Swing panel plugin that ties together the workflow trees, the designer surfaces, workspace
 * settings and server event handling; most getters delegate to diagramDesignerPanel, so they need
 * initialize to have run first and fail after TOOLSET_DESTRUCTOR has nulled the field.
 */
public class WorkflowPanel extends BasePanel implements I_IBISClientPluginInterface, I_EventBasePanel, ObservationObserver, PropertyChangeListener, I_SupportsHelp, GlobalSearchNavigation,
        TabWithIcon {

  private static final IBISTracer TRACER = IBISTracer.getTracer(WorkflowPanel.class);

  /**
   * Serves both as the value stored under LastTabbedPane and as the language key for the server
   * tab title; isServerWorkflowTreeTabbedPaneSelected compares the selected tab title with
   * getLangString of this same literal.
   */
  public static final String TABBEDPANE_SERVER = "ServerWorkflowTree";
  /**
   * Like TABBEDPANE_SERVER, this is the stored last-tab value and the language key for the local
   * tab title, and isLocalWorkflowTreeTabbedPaneSelected relies on the title matching it.
   */
  public static final String TABBEDPANE_LOCAL = "LocalWorkflowTree";

  /**
   * Command strings in this group are compared with the source text of the ActionEvent in
   * actionPerformed; PublishModule and PublishWorkflow both run WorkflowPublishAction on the local
   * tree.
   */
  private static final String MODULE_PUBLISH_MENU = "PublishModule";
  private static final String CMD_WORKFLOW_PUBLISH = "PublishWorkflow";
  public static final String CMD_WORKFLOW_EDIT = "EditWorkflow";
  private static final String CMD_WORKFLOW_DEPLOY = "WorkflowDeploy";
  /**
   * Source text that actionPerformed uses for deletion: on the server tab it runs
   * ServerWorkflowDeleteAction, otherwise LocalWorkflowDeleteAction on the local tree.
   */
  private static final String CMD_WORKFLOW_DELETE = "WorkflowDeleteActiveSchedulerTopic";

  private static final String CMD_PROPERTIES_EDIT = "EditProperties";
  private static final String CMD_PROPERTIES_SHOW = "ShowProperties";

  /**
   * Observation subject that clears the undo/redo queue in eventOccurred; the ADD subject below
   * carries an UndoableEdit, which eventOccurred posts to the undo support.
   */
  public static final String UNDOREDO_CLEAR_EVENT = "WORKFLOW_UNDOREDO_CLEAR";
  public static final String UNDOREDO_ADD_EVENT = "WORKFLOW_UNDOREDO_ADD";

  /**
   * Sent synchronously before local workflows are read, saved or renamed, so the diagram open in
   * the designer can write its pending changes into the workflow model first.
   */
  public static final String SAVE_CURRENT_DIAGRAM_EVENT = "SAVE_CURRENT_DIAGRAM";

  public static final String WORKFLOW_PROPERTIES_UPDATED_EVENT = "WORKFLOW_PROPERTIES_UPDATED_EVENT";

  /**
   * Passed to NavigationManager.setLimit in the constructor, which caps the back/forward history
   * of shown workflows at 20 entries.
   */
  private static final int MAX_NAVIGATION_STEPS = 20;
  /**
   * Duration value given to every DrawSurfaceAnimation created for Undo and Redo in
   * actionPerformed.
   */
  private static final int DEFAULT_UNDO_REDO_ANIMATION_DURATION = 300;

  /**
   * Compared with the additional event data exactly; RELEASE_WORKFLOW below is matched as a prefix
   * in processReceivedEvents but exactly in shouldSwitchOnEvent.
   */
  private static final String EDIT_WORKFLOW = "Edit_Workflow";
  private static final String RELEASE_WORKFLOW = "Release_Workflow";

  /**
   * Static re-entrancy guard for showWorkflow, shared by every instance; it is set on entry and
   * reset in a finally block, so a nested call made while a workflow is being shown returns null
   * at once.
   */
  private static boolean showWorkflowIsAlreadyRunning = false;


  /**
   * Back/forward history of shown workflows, filled with UndoableShowWorkflowEdit entries by
   * showWorkflow, the tab change listener and showBlankWorkflowPanel, and shared with the designer
   * panel.
   */
  private final NavigationManager navigationManager;

  private IBISJTabbedPane workflowTreesTabbedPane;

  private ServerWorkflowTree serverWorkflowTree;
  private LocalWorkflowTree localWorkflowTree;
  private IBISJTabbedPane infoTabbedPane;
  private IBISJSplitPane splitPaneLeftSide;
  private IBISJSplitPane mainSplitPane;

  /**
   * Set to true by persistPanelState, so the JVM shutdown hook skips a second save after a
   * TOOLSET_SHUTDOWN event has already persisted the state.
   */
  private boolean localStateSaved = false;

  /**
   * Created in initialize only when CurrentUser.isSpecialUser() is true; loadTree dereferences it
   * without a null check, so loadTree requires such a user.
   */
  private UsersTree tree;

  /**
   * Right-hand designer area holding all draw surfaces, the top bar and the module trees for drag
   * and drop; it is null before initialize and after TOOLSET_DESTRUCTOR.
   */
  private DiagramDesignerPanel diagramDesignerPanel;


  /**
   * Registers this panel for static access through BasePanel.getWorkflowPanel(), sets up the
   * navigation history limit and subscribes to the observation subjects handled in eventOccurred;
   * the UI itself is only built in initialize.
   */
  public WorkflowPanel() {
    TRACER.debug("WorkflowPanel()");

    setWorkflowPanel(this);
    this.navigationManager = new NavigationManager();
    navigationManager.setLimit(MAX_NAVIGATION_STEPS);

    final UndoableEditSupport navigationSupport = new UndoableEditSupport();
    navigationSupport.addUndoableEditListener(e -> {
      navigationManager.addEdit(e.getEdit());
      diagramDesignerPanel.setDesignerActionsEnabled();
    });

    // Each subject registered here is delivered to eventOccurred with this panel as observer; the
    // two undo/redo subjects use the public constants so other classes can publish them.
    ObservationManager.register("MODULE_UPDATED", this);
    ObservationManager.register("MODULE_TAG_CREATED_EVENT", this);
    ObservationManager.register("MODULE_TAG_MOVED_EVENT", this);
    ObservationManager.register(UNDOREDO_CLEAR_EVENT, this);
    ObservationManager.register(UNDOREDO_ADD_EVENT, this);
    ObservationManager.register("TOOLSET_SHUTDOWN", this);
    ObservationManager.register("TOOLSET_DESTRUCTOR", this);
    ObservationManager.register("REPOSITORY_TAG_CREATED_EVENT", this);
    ObservationManager.register("REPOSITORY_TAG_DELETED_EVENT", this);
    ObservationManager.register("REPOSITORY_TAG_RENAMED_EVENT", this);

    // Each time the panel is added to a component hierarchy, refreshCurrentDesigner re-shows the
    // current technical workflow if its module model was marked invalid while the panel was
    // hidden.
    addAncestorListener(new AncestorListener() {
      @Override
      public void ancestorAdded(AncestorEvent event) {
        refreshCurrentDesigner();
      }

      @Override
      public void ancestorRemoved(AncestorEvent event) {}

      @Override
      public void ancestorMoved(AncestorEvent event) {}
    });
  }

  /**
   * Asks the current surface for its own help id when it implements I_SupportsHelp; with no
   * surface, or a surface without help support, the instanceof test fails and the generic
   * "Designer" id is returned.
   */
  @Override
  public String getHelpIdentifier() {
    DrawSurface currentDrawSurface = getCurrentDiagramSurface();
    if (currentDrawSurface instanceof I_SupportsHelp) {
      return ((I_SupportsHelp) currentDrawSurface).getHelpIdentifier();
    }
    return "Designer";
  }

  /**
   * Undo state is kept by the designer panel, so Undo and Redo in actionPerformed act on whatever
   * surface that panel tracks.
   */
  @Override
  public UndoManager getUndoManager() {
    return diagramDesignerPanel.getUndoManager();
  }

  @Override
  public String getPluginName() {
    return getLangString("WorkflowDesigner");
  }

  @Override
  public String getImageName() {
    return "22x22/colored/tabbar_workflow_22.png";
  }

  @Override
  public boolean isModuleEditorPlugin() {
    return false;
  }

  /**
   * Get the current technical workflow draw panel.
   *
   * @return the current technical workflow draw panel.
   */
  public DrawPanel getDrawPanel() {
    // Edit-mode technical workflow surface; getDiagramPanel returns it for every non-read-only
    // workflow type it does not match explicitly.
    return diagramDesignerPanel.getDrawPanelTechnicalWorkflowEdit();
  }

  /**
   * Get the current draw panel.
   *
   * @return the current draw panel.
   */
  public DrawPanelTest getDrawPanelTest() {
    // Read-only technical workflow surface, the fallback of getDiagramPanel in view mode and the
    // surface watch mode and MODULE_UPDATED handling work with.
    return diagramDesignerPanel.getDrawPanelTechnicalWorkflowView();
  }

  /**
   * Get the organigram view draw panel.
   *
   * @return the organigram view draw panel.
   */
  public OrganigramView getDrawPanelOrganigramView() {
    return diagramDesignerPanel.getDrawPanelOrganigramView();
  }

  /**
   * Get the organigram edit draw panel.
   *
   * @return the organigram edit draw panel.
   */
  public OrganigramEdit getDrawPanelOrganigramEdit() {
    return diagramDesignerPanel.getDrawPanelOrganigramEdit();
  }

  /**
   * Get the system diagram view draw panel.
   *
   * @return the system diagram view draw panel.
   */
  public SystemDiagramView getDrawPanelSystemDiagramView() {
    return diagramDesignerPanel.getDrawPanelSystemDiagramView();
  }

  /**
   * Get the system diagram edit draw panel.
   *
   * @return the system diagram edit draw panel.
   */
  public SystemDiagramEdit getDrawPanelSystemDiagramEdit() {
    return diagramDesignerPanel.getDrawPanelSystemDiagramEdit();
  }

  /**
   * Get the resource diagram view draw panel.
   *
   * @return the resource diagram view draw panel.
   */
  public ConstraintsDiagramView getDrawPanelResourceDiagramView() {
    return diagramDesignerPanel.getDrawPanelResourceDiagramView();
  }

  /**
   * Get the resource diagram edit draw panel.
   *
   * @return the resource diagram edit draw panel.
   */
  public ConstraintsDiagramEdit getDrawPanelResourceDiagramEdit() {
    return diagramDesignerPanel.getDrawPanelResourceDiagramEdit();
  }

  /**
   * Get the BPD edit draw panel.
   *
   * @return the BPD edit draw panel.
   */
  public BPDEdit getDrawPanelBPDEdit() {
    return diagramDesignerPanel.getDrawPanelBPDEdit();
  }

  /**
   * Get the BPD view draw panel.
   *
   * @return the BPD view draw panel.
   */
  public BPDView getDrawPanelBPDView() {
    return diagramDesignerPanel.getDrawPanelBPDView();
  }


  public ProcessMapEdit getDrawPanelProcessMapEdit() {
    return diagramDesignerPanel.getDrawPanelProcessMapEdit();
  }


  public ProcessMapView getDrawPanelProcessMapView() {
    return diagramDesignerPanel.getDrawPanelProcessMapView();
  }

  /**
   * @return the twfServerModulesTreeForDragAndDrop
   */
  public ServerModulesTreeForDragAndDrop getTwfServerModulesTreeForDragAndDrop() {
    return diagramDesignerPanel.getTWFServerModulesTreeForDragAndDrop();
  }

  /**
   * @return the twfLocalModulesTreeForDragAndDrop
   */
  public LocalModulesTreeForDragAndDrop getLocalModulesTreeForDragAndDrop() {
    return diagramDesignerPanel.getTWFLocalModulesTreeForDragAndDrop();
  }

  /**
   * @return the twfFavouriteModulesTreeForDragAndDrop
   */
  public FavouriteModulesTreeForDragAndDrop getTwfFavouriteModulesTreeForDragAndDrop() {
    return diagramDesignerPanel.getTWFFavouriteModulesTreeForDragAndDrop();
  }

  /**
   * @return the serverWorkflowTree
   */
  public ServerWorkflowTree getServerWorkflowTree() {
    return serverWorkflowTree;
  }

  /**
   * @return the localWorkflowTree
   */
  public LocalWorkflowTree getLocalWorkflowTree() {
    return localWorkflowTree;
  }

  /**
   * Index 0 is the server tab because initialize adds the server tree tab before the local one;
   * selecting it fires the tab change listener when the selection actually changes.
   */
  public void showServerWorkflowTreeTabbedPane() {
    workflowTreesTabbedPane.setSelectedIndex(0);
  }

  /**
   * Index 1 is the local tab, added second in initialize.
   */
  public void showLocalWorkflowTreeTabbedPane() {
    workflowTreesTabbedPane.setSelectedIndex(1);
  }

  /**
   * Get the (server or local) workflow treenode which is in display.
   *
   * @return the workflow treenode in display, or null.
   */
  public WorkflowTreeNode getWorkflowTreeNodeInDisplay() {
    // Returns null when there is no current surface; otherwise the surface reports its own node,
    // which may also be null when it shows nothing.
    WorkflowTreeNode result = null;
    DrawSurface currentDrawSurface = getCurrentDiagramSurface();
    if (currentDrawSurface != null) {
      result = currentDrawSurface.getCurrentWorkflowTreeNode();
    }
    return result;
  }

  /**
   * Whether a diagram (as part of DrawSurface) is in display or not.
   *
   * @return true if in display, otherwise false.
   */
  public boolean isDiagramInDisplay() {
    // A diagram counts as displayed exactly when the current surface reports a workflow tree node,
    // so an empty surface yields false.
    return getWorkflowTreeNodeInDisplay() != null;
  }

  /**
   * Builds the whole panel in a fixed order: server tree, server data, local tree, info tabs, tree
   * tabs, split panes, designer panel, then restoration of the last shown nodes and tab. The
   * designer panel must exist before the tab change listener can run, and the server data must be
   * fetched before the server tree is reloaded.
   */
  @Override
  public void initialize() {
    TRACER.debug("initialize()");

    setLayout(new BorderLayout());

    // The users tree is only built for special users; loadTree works on it.
    if (CurrentUser.isSpecialUser()) {
      this.tree = new UsersTree();
    }

    // Anonymous subclass so the tree can reach this panel through getWorkflowPanel; its root title
    // is the localized prefix followed by the current user name.
    this.serverWorkflowTree =
        new ServerWorkflowTree(
            getLangString("WorkflowFromUser") + CurrentUser.getName()) {
          @Override
          public WorkflowPanel getWorkflowPanel() {
            return WorkflowPanel.this;
          }
        };
    // A row height of zero or less makes a JTree ask its renderer for each row's height, so rows
    // can differ in height.
    serverWorkflowTree.setRowHeight(0);

    try {
      // Server workflows and the local versioning containers are loaded before reloadWorkflowTree
      // fills the server tree from them.
      ServerWorkflows.getInstance().initializeFromServer();
      VersioningClient.initializeLocalContainers();
      reloadWorkflowTree(getServerWorkflowTree());
      // The local root title is the localized DIRNAME_LOCAL_DIAGRAMS string, the same string
      // isLocalWorkflowTreeNode compares against to tell local from server nodes.
      this.localWorkflowTree = new LocalWorkflowTree(getLangString(WorkflowTypeTreeNode.DIRNAME_LOCAL_DIAGRAMS));
      localWorkflowTree.setRowHeight(0);
      localWorkflowTree.expandAll();
      localWorkflowTree.setLocalWorkflowsToTree();

      // Tabs are placed at the bottom with scroll layout; the bird view and comment components are
      // refreshed through refreshBirdView, updateCommentView and observation events elsewhere.
      this.infoTabbedPane =
          IBISComponentFactory.createTabbedPane(
              SwingConstants.BOTTOM, JTabbedPane.SCROLL_TAB_LAYOUT)
              .withName("Info");
      infoTabbedPane.addTab(getLangString("WorkflowDesignerInfoTabbedPaneBirdView"),
          null,
          new BirdViewComponent(), getLangString("WorkflowDesignerInfoTabbedPaneBirdView"));
      infoTabbedPane.addTab(getLangString("WorkflowDesignerInfoTabbedPaneComment"),
          null,
          new CommentViewComponent(), getLangString("WorkflowDesignerInfoTabbedPaneComment"));
      // Restores the info tab that was selected when persistPanelState last stored
      // LastInfoTabbedPaneIdx.
      infoTabbedPane.setSelectedIndex(WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.LastInfoTabbedPaneIdx));

      this.workflowTreesTabbedPane =
          IBISComponentFactory.createTabbedPane(
              SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT)
              .withName("WorkflowTrees");

      // Each tree gets a decorator with a status bar; the decorators, not the trees, are the tab
      // contents.
      TreeDecorator serverTreeDecorator = new TreeDecorator(serverWorkflowTree);
      serverTreeDecorator.setShowStatusBar(true);
      workflowTreesTabbedPane.addTab(getLangString(TABBEDPANE_SERVER),
          ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SERVER),
          serverTreeDecorator);

      TreeDecorator localTreeDecorator = new TreeDecorator(localWorkflowTree);
      localTreeDecorator.setShowStatusBar(true);
      workflowTreesTabbedPane.addTab(getLangString(TABBEDPANE_LOCAL),
          ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_LOCAL),
          localTreeDecorator);

      // Build split pane left side:
      this.splitPaneLeftSide =
          IBISComponentFactory.createVerticalSplitPane(
              workflowTreesTabbedPane, infoTabbedPane).withName("Split");
      splitPaneLeftSide.setBorder(BorderFactory.createEmptyBorder());
      // A resize weight of 0.75 gives three quarters of any extra height to the tree tabs and one
      // quarter to the info tabs.
      splitPaneLeftSide.setResizeWeight(0.75);
      // The divider is only moved when a position was stored; otherwise the split pane keeps its
      // default layout.
      if (WorkSpace.existsProperty(WorkbenchDiagramDesignerOptions.DividerLocationTreeAndInfo)) {
        int dividerLocation = WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.DividerLocationTreeAndInfo);
        splitPaneLeftSide.setDividerLocation(dividerLocation);
      }

      IBISJPanel treePanel = new IBISJPanel(new BorderLayout());
      treePanel.add(splitPaneLeftSide, BorderLayout.CENTER);
      treePanel.setBorder(BorderFactory.createEmptyBorder());

      // reinitialize the static clipboard
      initializeStaticClipboard();

      // Build split pane right side:
      this.diagramDesignerPanel = new DiagramDesignerPanel(myIBISConfigurationSuite, navigationManager) {
        @Override
        protected void updateGlobalToolbar() {
          WorkflowPanel.this.updateGlobalToolbar();
        }
      };

      this.mainSplitPane =
          IBISComponentFactory.createHorizontalSplitPane(
              treePanel, diagramDesignerPanel).withName("Main");

      // The horizontal divider position is read unconditionally from the workspace, unlike the
      // vertical one above.
      mainSplitPane.setDividerLocation(WorkSpace
          .getIntegerProperty(WorkbenchDiagramDesignerOptions.DividerLocationTreeAndDrawSurface));
      mainSplitPane.setOpaque(false);
      add(mainSplitPane, BorderLayout.CENTER);
      // From here on propertyChange receives every workspace property change; TOOLSET_DESTRUCTOR
      // removes this listener again.
      WorkSpace.addPropertyChangeListener(this);

      DrawPanelTechnicalWorkflowBase.restoreWorkSpace();
      // The tab change listener is registered only after both trees are filled, so the tab
      // selections below can trigger it once everything it uses exists.
      workflowTreesTabbedPane.addChangeListener(new TabbedPaneStateChangeListener());

      String lastSelectedTab =
          WorkSpace.getStringProperty(WorkbenchDiagramDesignerOptions.LastTabbedPane);
      // Stored paths are persistable strings converted back to name arrays; the server node is
      // located and shown right away, while the tab is chosen further down.
      String[] lastServerWorkflowPathArray =
          TreeUtil.getPersistablePath(WorkSpace
              .getStringProperty(WorkbenchDiagramDesignerOptions.LastServerWorkflow));
      serverWorkflowTree.getAndShowTreeNode(lastServerWorkflowPathArray);
      String[] lastLocalWorkflowPathArray =
          TreeUtil.getPersistablePath(WorkSpace
              .getStringProperty(WorkbenchDiagramDesignerOptions.LastLocalWorkflow));

      // The first element of the stored local path is the root title in the language active when
      // it was saved; after a language change it is replaced with the current-language title so
      // the name lookup can still match.
      if (null != lastLocalWorkflowPathArray && SetLanguageAction.workbenchLanguageChanged) {
        lastLocalWorkflowPathArray[0] = BasePanel.getLangString("WorkingDirectory");
      }

      localWorkflowTree.getAndShowTreeNode(lastLocalWorkflowPathArray);

      // Any stored value other than the server tab name, including none at all, selects the local
      // tab.
      if (TABBEDPANE_SERVER.equals(lastSelectedTab)) {
        showServerWorkflowTreeTabbedPane();
      } else {
        showLocalWorkflowTreeTabbedPane();
      }

      // Persists state when the JVM exits, unless a TOOLSET_SHUTDOWN event already did so and set
      // localStateSaved.
      Runtime.getRuntime().addShutdownHook(new Thread() {
        @Override
        public void run() {
          if (!localStateSaved) {
            TRACER.debug("Start shutdown hook: close workflow panel");
            persistPanelState();
          }
        }
      });

    } catch (VelnonexException ex) {
      // The checked VelnonexException is rethrown unchecked. Components created before the failure
      // stay in place.
      throw new RuntimeException(ex);
    }
  }

  /**
   * Only a non-empty clipboard is replaced; the cut flag is reset together with it so a later
   * paste is not treated as the second half of a cut.
   */
  private void initializeStaticClipboard() {
    // reinitialize the static clipboard
    if (!ClipboardTool.twfClipboard.isEmpty()) {
      TRACER.debug("Reinitializing the static clipboards which is used for Copy Paste");
      ClipboardTool.twfCutPerformed = false;
      ClipboardTool.twfClipboard = new ArrayList<>();
    }
  }

  /**
   * Workspace settings of the designer surfaces are restored through
   * restoreDiagramWorkspaceSettings instead.
   */
  @Override
  public void restoreWorkSpace() {
    TRACER.debug("restoreWorkSpace()");
    // nothing to restore here, see restoreDiagramWorkspaceSettings()
  }

  /**
   * Restores the diagram workspace settings for the current active designer surface.
   */
  public void restoreDiagramWorkspaceSettings() {
    diagramDesignerPanel.restoreDiagramWorkspaceSettings();
  }

  /**
   * Dispatches on the source text of the event; commands not matched here go to
   * BasePanel.actionPerformed. Most commands act on the tree of the selected tab or on the
   * workflow currently in display.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("actionPerformed(e=" + e + ")");
    }
    String sourceText = getSourceText(e);

    // A new workflow is created under the node selected in whichever tree tab is visible; that
    // node may be null when nothing is selected.
    if ("New".equals(sourceText)) {
      final WorkflowTreeNode workflowNode;
      if (isServerWorkflowTreeTabbedPaneSelected()) {
        workflowNode = getServerWorkflowTree().getSelectedNode();
      } else {
        workflowNode = getLocalWorkflowTree().getSelectedNode();
      }
      WorkflowCreateAction.createWorkflow(workflowNode, true);

    } else if ("Refresh".equals(sourceText)) {
      refreshWorkflowTrees(true);

    } else if ("Close".equals(sourceText)) {
      closeCurrentWorkflowDesigner();

    } else if ("Save".equals(sourceText)) {
      // Saving is only done from the local tab, because only local workflows are written to
      // workflow.xml.
      if (isLocalWorkflowTreeTabbedPaneSelected()) {
        saveAllLocalWorkflows(true);
      }

    } else if (CMD_WORKFLOW_DEPLOY.equals(sourceText)) {
      // Deploys just the workflow in display; with nothing displayed the action receives an empty
      // list.
      new DeployWorkflowAction() {
        @Override
        public List<WorkflowTreeNode> getWorkflowTreeNodes() {
          List<WorkflowTreeNode> nodes = new ArrayList<>(1);
          final WorkflowTreeNode node = WorkflowPanel.this.getWorkflowTreeNodeInDisplay();
          if (node == null) {
            return nodes;
          }
          nodes.add(node);
          return nodes;
        }
      }.actionPerformed(e);
    } else if (StringUtil.isOneOf(sourceText, MODULE_PUBLISH_MENU, CMD_WORKFLOW_PUBLISH)) {

      new WorkflowPublishAction() {
        @Override
        public BaseWorkflowTree getWorkflowTree() {
          return WorkflowPanel.this.getLocalWorkflowTree();
        }
      }.actionPerformed(e);

    } else if (CMD_WORKFLOW_EDIT.equals(sourceText)) {
      // Opens the displayed server workflow for editing and switches to the local editor;
      // editWorkflow returns null when the action cannot be performed.
      editWorkflow(getWorkflowTreeNodeInDisplay(), true);

    } else if (CMD_WORKFLOW_DELETE.equals(sourceText)) {
      if (isServerWorkflowTreeTabbedPaneSelected()) {
        new ServerWorkflowDeleteAction(getServerWorkflowTree()).actionPerformed(e);
      } else {
        new LocalWorkflowDeleteAction() {
          @Override
          public AbstractBaseTree<WorkflowTreeNode> getBaseTree() {
            return WorkflowPanel.this.getLocalWorkflowTree();
          }
        }.actionPerformed(e);
      }

    } else if (CMD_PROPERTIES_SHOW.equals(sourceText)) {
      // The count tells the properties action whether there is anything to show: 1 when a workflow
      // is displayed, 0 otherwise.
      new WorkflowPropertiesShowAction() {
        @Override
        public WorkflowTreeNode getWorkflowTreeNode() {
          return WorkflowPanel.this.getWorkflowTreeNodeInDisplay();
        }

        @Override
        public int getWorkflowTreeNodeCount() {
          if (WorkflowPanel.this.getWorkflowTreeNodeInDisplay() == null) {
            return 0;
          }
          return 1;
        }
      }.actionPerformed(e);

    } else if (CMD_PROPERTIES_EDIT.equals(sourceText)) {
      new WorkflowPropertiesEditAction() {
        @Override
        public BaseWorkflowTree getWorkflowTree() {
          return WorkflowPanel.this.getLocalWorkflowTree();
        }
      }.actionPerformed(e);

    } else if ("Undo".equals(sourceText)) {
      // The animation is created on the current surface before undo() changes it and played
      // afterwards; undo/redo buttons are then refreshed and local workflows saved so the undone
      // state is persisted right away.
      DrawSurfaceAnimation animation =
          new DrawSurfaceAnimation(getCurrentDiagramSurface(), DEFAULT_UNDO_REDO_ANIMATION_DURATION);
      getUndoManager().undo();
      animation.playWhenEnabled();
      refreshUndoRedo();
      saveAllLocalWorkflows(true);
    } else if ("Redo".equals(sourceText)) {
      // Same sequence as Undo: build the animation, redo, play it, refresh buttons, save local
      // workflows.
      DrawSurfaceAnimation animation =
          new DrawSurfaceAnimation(getCurrentDiagramSurface(), DEFAULT_UNDO_REDO_ANIMATION_DURATION);
      getUndoManager().redo();
      animation.playWhenEnabled();
      refreshUndoRedo();
      saveAllLocalWorkflows(true);
    } else if ("Publish".equals(sourceText)) {
      // The plain "Publish" command uses the local tree's own publish action, unlike
      // PublishWorkflow above, which builds a WorkflowPublishAction.
      getLocalWorkflowTree().getPublishWorkflowsAction().actionPerformed(e);
    } else {
      TRACER.debug("actionPerformed not here implemented, call base class");
      super.actionPerformed(e);
    }
  }

  /**
   * The designer panel's own toolbar is set up first, then the global toolbar items are added in
   * display order; the final updateGlobalToolbar call sets the initial state of Save.
   */
  @Override
  public void initializeToolBar(IBISJToolBar toolBar) {
    diagramDesignerPanel.initializeLocalToolBar();

    addTimeAndMemoryInfoToolBar(toolBar);
    addSaveToolBar(this, toolBar, true);
    addRefreshToolBar(this, toolBar);
    addHelpToolBar(toolBar);
    addGlobalSearchToolBar(toolBar);
    addNotificationAndBurgerMenuToolBar(toolBar);
    updateGlobalToolbar();
  }

  /**
   * Save is enabled only when a diagram is displayed, the local tab is selected and the user has
   * management rights for the node selected in the visible tree; without a current toolbar nothing
   * changes.
   */
  public void updateGlobalToolbar() {
    IBISJToolBar toolBar = getCurrentToolBar();
    if (toolBar == null) {
      return;
    }
    final WorkflowTreeNode selectedWorkflowTreeNode;
    if (isServerWorkflowTreeTabbedPaneSelected()) {
      selectedWorkflowTreeNode = getServerWorkflowTree().getSelectedNode();
    } else {
      selectedWorkflowTreeNode = getLocalWorkflowTree().getSelectedNode();
    }

    final boolean hasUserWorkflowManagementRights = BaseWorkflowTree.hasCurrentUserManagementRightsForNode(selectedWorkflowTreeNode);
    final boolean enabled = isDiagramInDisplay() && isDiagramInEditMode() && hasUserWorkflowManagementRights;
    setToolbarButtonEnabled(enabled, toolBar, new String[]{"Save"});

  }

  @Override
  public void refreshUndoRedo() {
    diagramDesignerPanel.setDesignerActionsEnabled();
  }

  /**
   * Refreshes the content of the workflow trees.
   *
   * @param keepWatchModeActive If true watch mode will be kept (active) after trees were refreshed.
   */
  public void refreshWorkflowTrees(boolean keepWatchModeActive) {
    TRACER.debug("refreshWorkflowTrees()");

    try {
      saveAllLocalWorkflows(true);

      // Remember which workflow tree tab was selected!
      boolean selectServerTab = isServerWorkflowTreeTabbedPaneSelected();

      ModuleEditorPanel.refreshServerModuleTrees();
      forceTechnicalWorkflowsModelReload();

      if (keepWatchModeActive) {
        ensureWatchModeKeeping();
      }

      if (selectServerTab) {
        reloadWorkflowTree(getLocalWorkflowTree());
        reloadServerWorkflowTrees();
        showServerWorkflowTreeTabbedPane();

      } else {
        reloadServerWorkflowTrees();
        reloadWorkflowTree(getLocalWorkflowTree());
        showLocalWorkflowTreeTabbedPane();
      }

    } catch (VelnonexException ex) {
      TRACER.error("Could not refresh the workflow trees.", ex);
      IBISMessage.getInstance().showError(ex);
    }
  }

  /**
   * Ensures, that watch mode for current draw surface will be kept "active" or "not active" (depending on information to watch mode active which was stored in watch mode panel instance).
   */
  private void ensureWatchModeKeeping() {
    DrawSurface currentDesigner = getCurrentDiagramSurface();
    if (currentDesigner instanceof DrawPanelTest) {
      DrawPanelTest workflowDesigner = (DrawPanelTest) currentDesigner;
      workflowDesigner.keepWatchModeActive(workflowDesigner.isWatchModeActive());
    } else if (currentDesigner instanceof BPDView) {
      BPDView bpdView = (BPDView) currentDesigner;
      bpdView.keepWatchModeActive(bpdView.isWatchModeActive());
    }
  }

  /**
   * Compares the selected tab title with the localized server title; this is how the read-only
   * versus edit state of the whole panel is decided.
   */
  public boolean isServerWorkflowTreeTabbedPaneSelected() {
    return getCurrentWorkflowTreeTabbedPaneTitle().equals(getLangString("ServerWorkflowTree"));
  }

  public boolean isLocalWorkflowTreeTabbedPaneSelected() {
    return getCurrentWorkflowTreeTabbedPaneTitle().equals(getLangString("LocalWorkflowTree"));
  }

  private String getCurrentWorkflowTreeTabbedPaneTitle() {
    return workflowTreesTabbedPane.getTitleAt(workflowTreesTabbedPane.getSelectedIndex());
  }

  /**
   * View mode and server tab are the same thing in this panel; edit mode is the local tab.
   */
  public boolean isDiagramInViewMode() {
    return isServerWorkflowTreeTabbedPaneSelected();
  }

  public boolean isDiagramInEditMode() {
    return isLocalWorkflowTreeTabbedPaneSelected();
  }

  public DrawSurface getCurrentDiagramSurface() {
    return diagramDesignerPanel.getCurrentDiagramSurface();
  }

  /**
   * Picks the surface by workflow type and mode; any type other than the five named ones, such as
   * technical, falls through to the technical workflow panels. For example, a "bpd" workflow with
   * readOnly true gets the BPD view, and with false the BPD edit surface.
   */
  public DrawSurface getDiagramPanel(boolean readOnly, I_Workflow workflow) {
    if (workflow.isType("organigram")) {
      return readOnly ? getDrawPanelOrganigramView() : getDrawPanelOrganigramEdit();
    } else if (workflow.isType("systemdiagram")) {
      return readOnly ? getDrawPanelSystemDiagramView() : getDrawPanelSystemDiagramEdit();
    } else if (workflow.isType("constraintsdiagram")) {
      return readOnly ? getDrawPanelResourceDiagramView() : getDrawPanelResourceDiagramEdit();
    } else if (workflow.isType("bpd")) {
      return readOnly ? getDrawPanelBPDView() : getDrawPanelBPDEdit();
    }
    else if(workflow.isType("processmap")){
      return readOnly ? getDrawPanelProcessMapView() : getDrawPanelProcessMapEdit();
    }
    else {
      return readOnly ? getDrawPanelTest() : getDrawPanel();
    }
  }

  public WorkflowTopBarPanel getWorkflowTopBarPanel() {
    return diagramDesignerPanel.getWorkflowTopBarPanel();
  }

  /**
   * Refresh order matters: versioning containers, then the server workflow cache, then this
   * panel's server tree, then the designer panel's server trees that are built from the same
   * cache.
   */
  private void reloadServerWorkflowTrees() throws VelnonexException {
    TRACER.debug("reloadServerWorkflowTrees()");

    VersioningClient.initializeLocalContainers();
    ServerWorkflows.getInstance().initializeFromServer();
    reloadWorkflowTree(getServerWorkflowTree());
    diagramDesignerPanel.reloadServerWorkflowTrees();
  }

  /**
   * Reloads the given workflow tree. Keeps/manages tree node expansion if
   * possible.
   *
   * @param workflowTree workflow tree to reload.
   */
  private void reloadWorkflowTree(BaseWorkflowTree workflowTree) {

    if (TRACER.isDebugEnabled()) {
      TRACER.debug("reloadWorkflowTree(workflowTree=" + workflowTree + ")");
    }
    TreeState state = TreeUIUtil.saveTreeState(workflowTree);

    final ArrayList<TreePath> versionParentTreePaths = new ArrayList<>();
    if (workflowTree instanceof ServerWorkflowTree) {
      for (TreePath treePath : TreeUIUtil.getExpandedTreePaths(workflowTree)) {
        final WorkflowTreeNode workflowTreeNode = (WorkflowTreeNode) treePath.getLastPathComponent();
        if (workflowTreeNode.isWorkflowVersion()) {
          final WorkflowTreeNode versionParent = (WorkflowTreeNode) workflowTreeNode.getParent();
          final TreePath versionParentTreePath = TreeUtil.getTreePath(versionParent);
          // Several expanded versions can share one parent; the check keeps each parent path once
          // so its children are loaded only once.
          if (!versionParentTreePaths.contains(versionParentTreePath)) {
            versionParentTreePaths.add(versionParentTreePath);
          }
        }
      }
    }

    // The local tree is rebuilt from local data; the server tree is filtered by the current user's
    // name, group and super group.
    if (workflowTree instanceof LocalWorkflowTree) {
      workflowTree.setLocalWorkflowsToTree();
    } else {
      workflowTree.setServerWorkflowsToTree(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
    }

    for (TreePath oldVersionParentPath : versionParentTreePaths) {
      // Old TreePath objects refer to discarded nodes, so they are turned into name arrays and
      // resolved again in the rebuilt tree; parents that no longer exist are skipped.
      final String[] oldVersionParentPathAsStrings = TreeUtil.convert(oldVersionParentPath);
      if (oldVersionParentPathAsStrings != null) {
        final TreePath newVersionParentPath = TreeUtil.findTreePathByNames(workflowTree, oldVersionParentPathAsStrings);
        if (newVersionParentPath != null) {
          final ServerWorkflowTreeNode serverWorkflowTreeNode = (ServerWorkflowTreeNode) newVersionParentPath.getLastPathComponent();
          serverWorkflowTreeNode.loadChildren(workflowTree);
        }
      }
    }

    TreeUIUtil.restoreTreeState(workflowTree, state);
  }

  /**
   * Get the specified server workflow as XML input stream containing it's
   * direct group parent.
   */
  public InputStream getServerWorkflowAsXML(WorkflowTreeNode workflowTreeNode) {
    TRACER.debug("getServerWorkflowAsXML(workflowTreeNode=...)");

    try {
      I_Workflows workflows = new DefaultWorkflows();
      getServerWorkflowTree().save(workflows, workflowTreeNode);
      I_WorkflowsWriter writer = new DefaultWorkflowsWriter();
      return writer.getInputStream(workflows);

    } catch (VelnonexException ex) {
      TRACER.error(ex);
      return null;
    }
  }

  /**
   * Get the specified local workflow as XML input stream containing it's direct
   * group parent.
   *
   * @param workflowTreeNode the local workflowtree node.
   * @return the input stream representing the local workflow, or null.
   */
  public InputStream getLocalWorkflowAsXML(WorkflowTreeNode workflowTreeNode, boolean removeModuleVersionIfTagged) {
    TRACER.debug("getLocalWorkflowAsXML(workflowTreeNode=...)");

    try {
      I_Workflows workflows = new DefaultWorkflows();
      getLocalWorkflowTree().save(workflows, workflowTreeNode);

      // removes the module version if the module has a tag
      if (removeModuleVersionIfTagged) {
        // With removeModuleVersionIfTagged, tagged technical modules are written with version
        // "head" and no tag. Every exception, not only VelnonexException, ends in null.
        for (I_Workflow workflow : workflows.getWorkflows()) {
          Collection<I_WorkflowModule> modules = workflow.getModules(ModuleSelectorFactory.onlyOfType("technical"));
          for (I_WorkflowModule module : modules) {
            if (module.isTagged()) {
              module.setVersion("head");
              module.setTag(null);
            }
          }
        }
      }

      I_WorkflowsWriter writer = new DefaultWorkflowsWriter();
      return writer.getInputStream(workflows);

    } catch (Exception ex) {
      TRACER.error("getLocalWorkflowAsXML(workflowTreeNode=...)", ex);
      return null;
    }
  }

  /**
   * Returns null before initialize has created the local tree; otherwise it saves the whole local
   * tree, passing null as the node, and the resulting stream is what saveAllLocalWorkflows writes
   * to workflow.xml.
   */
  public InputStream getAllLocalWorkflowsAsXML() {
    TRACER.debug("getAllLocalWorkflowsAsXML()");

    try {
      I_Workflows workflows = new DefaultWorkflows();
      if (null == getLocalWorkflowTree()) {
        return null;
      }
      getLocalWorkflowTree().save(workflows, null);
      I_WorkflowsWriter writer = new DefaultWorkflowsWriter();
      return writer.getInputStream(workflows);

    } catch (VelnonexException ex) {
      TRACER.error("Could not create the input stream to the local workflows.", ex);
      return null;
    }
  }

  /**
   * Open the given server workflow for editing.
   *
   * @param workflowTreeNode the server workflowtree node.
   * @param switchToLocalEditor true, if after editing the workflow on server, also the DrawSurface for the local workflow will be displayed, otherwise not.
   * @return The DrawSurface for the local workflow if a switch is wanted and editing workflow on server was possible, otherwise null.
   */
  public DrawSurface editWorkflow(final WorkflowTreeNode workflowTreeNode, boolean switchToLocalEditor) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("editWorkflow(workflowTreeNode=" + workflowTreeNode + ", switchToLocalEditor=" + switchToLocalEditor + ")");
    }

    final ServerWorkflowEditAction action = new ServerWorkflowEditAction(getServerWorkflowTree()) {
      @Override
      protected List<WorkflowTreeNode> getSelectedNodes() {
        List<WorkflowTreeNode> nodes = new ArrayList<>(1);
        nodes.add(workflowTreeNode);
        return nodes;
      }
    };

    if (action.canPerform()) {

      String command = "ShowServerEditor";
      if (switchToLocalEditor) {
        command = "ShowLocalEditor";
      }

      action.actionPerformed(new ActionEvent(this, 0, command));

      if (switchToLocalEditor) {
        return getCurrentDiagramSurface();
      }
    }

    return null;
  }

  /**
   * Searches for a workflow in the current trees and returns its name.
   *
   * @param uid
   *          the uid of the workflow.
   * @return the name of the workflow or the empty string if the workflow is not found.
   */
  public String getWorkflowNameByUID(WorkflowUID uid) {

    final WorkflowTreeNode localWorkflowTreeNode = getLocalWorkflowTree().getWorkflowTreeNodeByUID(uid);
    if (localWorkflowTreeNode != null) {
      return localWorkflowTreeNode.getWorkflow().getName();
    }

    final WorkflowTreeNode serverWorkflowTreeNode = getServerWorkflowTree().getWorkflowTreeNodeByUID(uid);
    if (serverWorkflowTreeNode != null) {
      return serverWorkflowTreeNode.getWorkflow().getName();
    }

    return "";
  }

  /**
   * Searches for a workflow in the current trees and returns this object.
   *
   * @param uid the uid of the workflow.
   * @return the workflow or null.
   */
  public I_Workflow getWorkflowByUID(WorkflowUID uid) {

    final WorkflowTreeNode localWorkflowTreeNode = getLocalWorkflowTree().getWorkflowTreeNodeByUID(uid);
    if (localWorkflowTreeNode != null) {
      return localWorkflowTreeNode.getWorkflow();
    }

    final WorkflowTreeNode serverWorkflowTreeNode = getServerWorkflowTree().getWorkflowTreeNodeByUID(uid);
    if (serverWorkflowTreeNode != null) {
      return serverWorkflowTreeNode.getWorkflow();
    }

    return null;
  }

  /**
   * @return the file where the local workflows are saved.
   */
  public static File getLocalWorkflowsFile() {

    File localFile = new File(WorkSpace.getDirectoryUser(), "workflow.xml");
    if (!localFile.exists()) {
      File oldLocalFile = new File(WorkSpace.getDirectoryUserTmp() + "workflow.xml");
      if (oldLocalFile.exists()) {
        try {
          IBISFileHandler.copyFile(oldLocalFile, localFile);
          Files.delete(oldLocalFile.toPath());
        } catch (VelnonexException | IOException e) {
          TRACER.error("Could not copy the old workflows.xml to the new position.", e);
          return oldLocalFile;
        }
      }
    }

    return localFile;
  }

  /**
   * Closes whatever workflow the current surface shows, without checking its name and without
   * switching to the empty view.
   */
  private void closeCurrentWorkflowDesigner() {
    DrawSurface currentDiagramDesigner = getCurrentDiagramSurface();
    if (currentDiagramDesigner != null) {
      currentDiagramDesigner.closeCurrentWorkflow();
    }
  }


  /**
   * Only acts when the named workflow is the one in display; afterwards the designer switches to
   * its empty view. The soft variant calls closeCurrentWorkflowSoftly, the other
   * closeCurrentWorkflow.
   */
  public void closeCurrentWorkflowDesigner(String workflowName, boolean closeSoftly) {
    TRACER.debug("closeCurrentWorkflowDesigner(workflowName=" + workflowName + ", closeSoftly=" + closeSoftly + ")");

    DrawSurface currentDesigner = getCurrentDiagramSurface();
    if (currentDesigner != null && currentDesigner.isThisWorkflowInDisplay(workflowName)) {
      if (closeSoftly) {
        currentDesigner.closeCurrentWorkflowSoftly();
      } else {
        currentDesigner.closeCurrentWorkflow();
      }
      diagramDesignerPanel.showNoDiagram(null);
    }
  }

  /**
   * Save all local workflows.
   */
  public synchronized void saveAllLocalWorkflows(boolean saveCurrentDiagram) {
    TRACER.debug("saveAllLocalWorkflows(saveCurrentDiagram=" + saveCurrentDiagram + ")");

    if (saveCurrentDiagram) {
      // Lets the open diagram push its edits into the model before the tree is serialized; callers
      // that have just done this themselves pass false.
      ObservationManager.notifySync(SAVE_CURRENT_DIAGRAM_EVENT);
    }

    FileOutputStream outputStream = null;
    InputStream inputStream = null;

    try {
      inputStream = getAllLocalWorkflowsAsXML();
      // A null stream, for example before initialize, leaves workflow.xml untouched; otherwise the
      // file is replaced by the full XML of all local workflows.
      if (null != inputStream) {
        outputStream = new FileOutputStream(getLocalWorkflowsFile());
        IBISPluginStreamUtils.readStream(inputStream, outputStream);
      }

    } catch (Exception ex) {
      TRACER.error("Exception in saveAllLocalWorkflows(...)", ex);
      InstantMessagingDialog.addToolsetException("Exception in saveAllLocalWorkflows(...)", ex);

    } finally {
      FileUtil.close(outputStream);
      FileUtil.close(inputStream);
      TRACER.debug("saveAllLocalWorkflows() done");
    }
  }

  /**
   * Does nothing while the panel is hidden or when the current surface is not a technical workflow
   * panel or its module model is still valid. Otherwise the node selected in the visible tree is
   * shown again with the same visible rectangle, so the user keeps the scroll position.
   */
  public void refreshCurrentDesigner() {
    if (isVisible()) {
      DrawSurface currentDesigner = getCurrentDiagramSurface();

      if (currentDesigner instanceof DrawPanelTechnicalWorkflowBase) {
        DrawPanelTechnicalWorkflowBase drawPanelTechnicalWorkflowBase = (DrawPanelTechnicalWorkflowBase) currentDesigner;

        if (drawPanelTechnicalWorkflowBase.isModuleModelInvalid()) {
          Rectangle currentVisibleRect = drawPanelTechnicalWorkflowBase.getVisibleRect();
          if (isServerWorkflowTreeTabbedPaneSelected()) {
            WorkflowTreeNode selectedServerWorkflowTreeNode = getServerWorkflowTree().getSelectedNode();
            if (selectedServerWorkflowTreeNode != null) {
              // Only nodes that carry workflow data are re-shown; group or folder nodes leave the
              // surface as it is.
              if (selectedServerWorkflowTreeNode.isNodeWithWorkflowData()) {
                // Watch mode is preserved for the server view before showWorkflow reloads it.
                ensureWatchModeKeeping();
                showWorkflow(selectedServerWorkflowTreeNode, true, true, true, currentVisibleRect);
              }
            }

          } else {
            WorkflowTreeNode selectedLocalWorkflowTreeNode = getLocalWorkflowTree().getSelectedNode();
            if (selectedLocalWorkflowTreeNode != null) {
              if (selectedLocalWorkflowTreeNode.isNodeWithWorkflowData()) {
                showWorkflow(selectedLocalWorkflowTreeNode, false, true, true, currentVisibleRect);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Convenience overload that selects no draw elements after showing.
   */
  public DrawSurface showWorkflow(WorkflowTreeNode workflowTreeNode, boolean readOnly, boolean addToNavigationQueue, boolean saveBefore, Rectangle scrollTo) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("showWorkflow(workflowTreeNode=" + workflowTreeNode + ", readOnly=" + readOnly + ", addToNavigationQueue=" + addToNavigationQueue + ", saveBefore=" + saveBefore
          + ", scrollTo=" + scrollTo + ")");
    }
    return showWorkflow(workflowTreeNode, readOnly, addToNavigationQueue, saveBefore, scrollTo, null);
  }

  /**
   * Shows this workflow.
   * If it is server workflow (readOnly=true) the local workflow is NOT overwritten and left as is.
   *
   * @param selectThisDrawElementIDs A list with draw element "ids" which should be selected within the new loaded workflow. Use null if you do not want any selection.
   * @return The instance of draw surface where all happens. Or null if nothing happens.
   */
  public DrawSurface showWorkflow(WorkflowTreeNode workflowTreeNode, boolean readOnly, boolean addToNavigationQueue,
                                 boolean saveBefore, Rectangle scrollTo, List<String> selectThisDrawElementIDs) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("showWorkflow(workflowTreeNode=" + workflowTreeNode + ", readOnly=" + readOnly
          + ", addToNavigationQueue=" + addToNavigationQueue + ", saveBefore=" + saveBefore
          + ", scrollTo=" + scrollTo + ", selectThisDrawElementIDs=...)");
    }

    final WorkflowVariableDefinitions globalVariables = GlobalVariableUtil.getGlobalVariableDefinitions();
    //update the global variables
    List<I_Workflow> worklows = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(WorkflowSelectorFactory.onlyOfType("technical"));
    // For each server technical workflow, global definitions are removed by name and then the
    // current set is added, so globals deleted since the last call disappear and changed ones are
    // replaced.
    for (I_Workflow workflow : worklows) {
      //first remove all vdefs which are global
      for (VariableDefinition vdef : workflow.getVariableDefinitions().getVariableDefinitionsList()) {
        if (vdef.isGlobalVariable()) {
          workflow.getVariableDefinitions().removeVariableDefinition(vdef.getName());
        }
      }
      //and then add all global vdefs to overwrite possible found global variables
      workflow.getVariableDefinitions().putAll(globalVariables);
    }

    // Checked after the global variable sync, so a nested call still updates the variables but
    // shows nothing; switching tabs inside this method fires the change listener, which would
    // otherwise call showWorkflow again.
    if (showWorkflowIsAlreadyRunning) {
      if (TRACER.isInfoEnabled()) {
        TRACER.info("Ignoring a nested showWorkflow call. Could happen when the tabbed pane change listener runs.");
      }
      return null;
    }

    try {
      showWorkflowIsAlreadyRunning = true;

      if (workflowTreeNode == null || !workflowTreeNode.isNodeWithWorkflowData()) {
        showBlankWorkflowPanel(workflowTreeNode, readOnly, addToNavigationQueue);
        return null;
      }

      // Update workflow top bar panel
      diagramDesignerPanel.getWorkflowTopBarPanel().setWorkflow(workflowTreeNode);

      if (saveBefore) {
        // Save all changes on current diagram, if available.
        ObservationManager.notifySync(SAVE_CURRENT_DIAGRAM_EVENT);
      }

      // Add to navigation queue, if wanted, and if necessary.
      if (addToNavigationQueue && isDiagramInDisplay()) {
        if (!getCurrentDiagramSurface().isThisWorkflowInDisplay(workflowTreeNode)) {
          WorkflowTreeNode workflowTreeNodeInDisplay = getWorkflowTreeNodeInDisplay();
          Rectangle visibleRect = getCurrentDiagramSurface().getVisibleRect();
          navigationManager.addEdit(new UndoableShowWorkflowEdit(workflowTreeNodeInDisplay,
              isServerWorkflowTreeNode(workflowTreeNodeInDisplay), visibleRect, workflowTreeNode, readOnly));
        }
      }

      // Remember which workflow is shown.
      if (readOnly) {
        showServerWorkflow(workflowTreeNode, globalVariables);
      } else {
        showLocalWorkflow(workflowTreeNode, globalVariables);
      }

      // Show workflow content in diagram designer panel
      return showDiagram(workflowTreeNode, readOnly, scrollTo, selectThisDrawElementIDs);

    } finally {
      showWorkflowIsAlreadyRunning = false;
    }

  }

  /**
   * Switches the designer to the card for the workflow's type and mode, then loads the workflow
   * into the matching surface. The module model is marked valid before showWorkflow so
   * refreshCurrentDesigner does not reload it again at once; selection is applied after loading
   * because the element ids refer to the new model.
   */
  private DrawSurface showDiagram(WorkflowTreeNode workflowTreeNode, boolean readOnly, Rectangle scrollTo, List<String> selectThisDrawElementIDs) {

    // Show workflow drawing panels:
    I_Workflow workflow = workflowTreeNode.getWorkflow();
    int card = diagramDesignerPanel.getDiagramCardIndex(readOnly, workflow);
    diagramDesignerPanel.showWorkflowCard(card);

    DrawSurface diagramPanel = getDiagramPanel(readOnly, workflow);

    diagramPanel.setModuleModelInvalid(false);
    diagramPanel.showWorkflow(workflowTreeNode, scrollTo);
    diagramPanel.refreshBirdView();
    diagramPanel.updateCommentView();

    if (selectThisDrawElementIDs != null) {
      diagramPanel.selectDrawElementsByIDs(selectThisDrawElementIDs);
    }

    diagramPanel.requestFocusInWindow();

    return diagramPanel;
  }

  /**
   * Stores the node as the last shown local workflow, then resolves name clashes: each non-global
   * local variable whose name matches a global variable opens RenameVarDialog, and unless
   * cancelled the variable is renamed and put back. For example, a local "customerId" next to a
   * global "customerId" prompts for a new name. All globals are then added before the tree and tab
   * are synced.
   */
  private void showLocalWorkflow(WorkflowTreeNode workflowTreeNode, WorkflowVariableDefinitions globalVariableDefinitions) {
    keepAsLastShownLocalWorkflow(workflowTreeNode);
    VariableDefinitions variableDefinitions = workflowTreeNode.getWorkflow().getVariableDefinitions();

    for (VariableDefinition vdef : variableDefinitions.getVariableDefinitionsList()) {
      if (!vdef.isGlobalVariable() && globalVariableDefinitions.containsVariableDefinition(vdef.getName())) {

        RenameVarDialog renameVarDialog = new RenameVarDialog(BasePanel.myIBISConfigurationSuite, vdef.getName(), vdef, variableDefinitions, globalVariableDefinitions);
        renameVarDialog.pack();
        renameVarDialog.pack();
        renameVarDialog.setLocationRelativeToOwner();
        renameVarDialog.setVisible(true);
        if (!renameVarDialog.isCanceled()) {
          vdef.setName(renameVarDialog.getNewName());
          variableDefinitions.put(vdef);
        }

      }
    }

    variableDefinitions.putAll(globalVariableDefinitions);

    getLocalWorkflowTree().showTreeNode(workflowTreeNode);
    showLocalWorkflowTreeTabbedPane();
  }

  /**
   * Server workflows get the global definitions added without any clash dialog, since they are
   * shown read-only.
   */
  private void showServerWorkflow(WorkflowTreeNode workflowTreeNode, WorkflowVariableDefinitions globalVariables) {
    keepAsLastShownServerWorkflow(workflowTreeNode);

    VariableDefinitions variableDefinitions = workflowTreeNode.getWorkflow().getVariableDefinitions();
    variableDefinitions.putAll(globalVariables);

    getServerWorkflowTree().showTreeNode(workflowTreeNode);
    showServerWorkflowTreeTabbedPane();
  }

  /**
   * Shows a blank "workflow" windows.
   *
   * @param workflowTreeNode
   * @param readOnly
   * @param addToNavigationQueue true, if this blank view must be added to the navigation queue, otherwise false.
   */
  private void showBlankWorkflowPanel(WorkflowTreeNode workflowTreeNode, boolean readOnly, boolean addToNavigationQueue) {
    if (workflowTreeNode != null) {
      if (addToNavigationQueue) {
        if (diagramDesignerPanel.isNotEmptyViewWithNode(workflowTreeNode)) {
          WorkflowTreeNode currentlySelectedTreeNode;
          if (isServerWorkflowTreeTabbedPaneSelected()) {
            currentlySelectedTreeNode = getServerWorkflowTree().getSelectedNode();
          } else {
            currentlySelectedTreeNode = getLocalWorkflowTree().getSelectedNode();
          }
          navigationManager.addEdit(new UndoableShowWorkflowEdit(currentlySelectedTreeNode, readOnly, new Rectangle(0, 0, 50, 50), workflowTreeNode, readOnly));
        }
      }
    }
    diagramDesignerPanel.showNoDiagram(workflowTreeNode);
    ObservationManager.notifySync("workflow_status_panel_update_property", new WorkflowStatus());
    ObservationManager.notifySync("commentview_clear");
  }


  /**
   * Determines whether a WorkflowTreeNode is a local workflow or a server workflow.
   *
   * @param workflowTreeNode the workflowTreeNode to check, or null.
   * @return false, if it is a local workflow, otherwise true.
   */
  public static boolean isServerWorkflowTreeNode(WorkflowTreeNode workflowTreeNode) {
    return !isLocalWorkflowTreeNode(workflowTreeNode);
  }

  /**
   * Determines whether a WorkflowTreeNode is a local workflow or a server workflow.
   *
   * @param workflowTreeNode the workflowTreeNode to check, or null.
   * @return false, if it is a server workflow, otherwise true.
   */
  public static boolean isLocalWorkflowTreeNode(WorkflowTreeNode workflowTreeNode) {
    boolean result = false;

    if (workflowTreeNode != null) {
      String rootTitle = workflowTreeNode.getRoot().toString();
      result = rootTitle.equals(getLangString(WorkflowTypeTreeNode.DIRNAME_LOCAL_DIAGRAMS));
    }

    return result;
  }

  public boolean isTechnicalWorkflowView() {
    return diagramDesignerPanel.isTechnicalWorkflowView();
  }

  public boolean isTechnicalWorkflowEdit() {
    return diagramDesignerPanel.isTechnicalWorkflowEdit();
  }

  public boolean isBPDView() {
    return diagramDesignerPanel.isBPDView();
  }

  public boolean isBPDEdit() {
    return diagramDesignerPanel.isBPDEdit();
  }

  public boolean isResourceDiagramView() {
    return diagramDesignerPanel.isResourceDiagramView();
  }

  public boolean isResourceDiagramEdit() {
    return diagramDesignerPanel.isResourceDiagramEdit();
  }

  public boolean isOrganigramView() {
    return diagramDesignerPanel.isOrganigramView();
  }

  public boolean isOrganigramEdit() {
    return diagramDesignerPanel.isOrganigramEdit();
  }

  public boolean isProcessMapView()
  {
    return diagramDesignerPanel.isProcessMapView();
  }

  public boolean isProcessMapEdit()
  {
    return diagramDesignerPanel.isProcessMapEdit();
  }


  public boolean isSystemDiagramView() {
    return diagramDesignerPanel.isSystemDiagramView();
  }

  public boolean isSystemDiagramEdit() {
    return diagramDesignerPanel.isSystemDiagramEdit();
  }


  /**
   * Renames a module in all local technical workflows.
   *
   * @param oldModuleName the old module name.
   * @param newModuleName the new module name.
   */
  public void renameModuleInLocalWorkflows(String oldModuleName, String newModuleName) {
    TRACER.debug("renameModuleInLocalWorkflows(oldModuleName=" + oldModuleName + ", newModuleName=" + newModuleName + ")");

    //Have always "current" data
    ObservationManager.notifySync(SAVE_CURRENT_DIAGRAM_EVENT);

    Collection<I_Workflow> workflows = getLocalWorkflowTree().getAllWorkflows(new String[]{"technical"});
    for (I_Workflow workflow : workflows) {

      //change all local module instances (not opened at the time):
      for (I_WorkflowModule module : workflow.getModules()) {
        if (module.getName().equals(oldModuleName)) {
          module.setName(newModuleName);
          // Each renamed module instance marks the workflow's local draw model invalid, so a
          // designer that shows it later rebuilds from the changed model.
          ObservationManager.notifySync("LOCAL_DRAW_MODEL_IS_INVALID_EVENT", workflow.getName());
        }

        // Change the name in the module properties.
        if (module.hasProperties()) {
          ModulePropertiesHelper.renameModule(module.getProperties(), oldModuleName, newModuleName);
        }
      }

      //Change all global variable affected steps.
      for (VariableDefinition variable : workflow.getVariableDefinitions()) {
        if (variable != null) {
          if (variable.isGlobalVariable() &&
              ((WorkflowVariableDefinition) variable).getUsedInModulesNames().contains(oldModuleName)) {
            ((WorkflowVariableDefinition) variable).getUsedInModulesNames().remove(oldModuleName);
            ((WorkflowVariableDefinition) variable).getUsedInModulesNames().add(newModuleName);
          }
        }

      }

      //change all local module instances (currently opened):
      if (isDiagramInDisplay() && isDiagramInEditMode()) {

        if (getCurrentDiagramSurface().isThisWorkflowInDisplay(workflow.getName())) {
          DrawSurface currentDrawSurface = getCurrentDiagramSurface();
          for (DrawElement twfDrawElement : currentDrawSurface.getModel().getDrawElements()) {
            // Every element of the surface's model is cast to the technical workflow value type,
            // which holds because only technical workflows reach this loop; elements with a null
            // value are skipped.
            TechnicalWorkflowDrawElementValue twfDrawElementValue = (TechnicalWorkflowDrawElementValue) twfDrawElement.getDrawElementValue();
            if (twfDrawElementValue != null) {
              ModuleKey moduleKey = twfDrawElementValue.getModuleKey();
              if (moduleKey != null && moduleKey.getModuleName().equals(oldModuleName)) {
                twfDrawElementValue.setModuleKey(new ModuleKey(newModuleName, moduleKey.getModuleVersion()));
                twfDrawElementValue.getName().setDefaultLanguageText(newModuleName);
              }
              // Change the name in the module properties.
              ModulePropertiesHelper.renameModule(twfDrawElementValue, oldModuleName, newModuleName);
            }
          }

          // Update all changes in the designer panel:
          currentDrawSurface.repaintDrawSurface();
          // Writes the changed draw elements back into the workflow model so the final save
          // includes them.
          ObservationManager.notifySync(SAVE_CURRENT_DIAGRAM_EVENT);
        }

      }

    }

    //save local workflows:
    saveAllLocalWorkflows(false);
  }

  /**
   * Renames a local workflow.
   *
   * @param oldWorkflowName the old workflow name.
   * @param newWorkflowName the new workflow name.
   */
  public void renameWorkflowInLocalWorkflows(String oldWorkflowName, String newWorkflowName) {
    TRACER.debug("renameModuleInLocalWorkflows(oldModuleName=" + oldWorkflowName + ", newModuleName=" + newWorkflowName + ")");

    //Have always "current" data
    ObservationManager.notifySync(SAVE_CURRENT_DIAGRAM_EVENT);

    I_Workflow workflow = getLocalWorkflowTree().getWorkflow(oldWorkflowName);

    workflow.setName(newWorkflowName);
    ObservationManager.notifySync("LOCAL_DRAW_MODEL_IS_INVALID_EVENT", workflow.getName());

    saveAllLocalWorkflows(true);
  }

  /**
   * Marks both technical workflow surfaces, edit and view, as needing a rebuild;
   * refreshCurrentDesigner and showDiagram then reload the one in use.
   */
  public void forceTechnicalWorkflowsModelReload() {
    TRACER.debug("forceTechnicalWorkflowModelReload()");
    getDrawPanel().setModuleModelInvalid(true);
    getDrawPanelTest().setModuleModelInvalid(true);
  }


  /**
   * First works out which workflow the result belongs to, since variable, diagram content and
   * mapping results carry it separately from their own name. Tag results are located in the server
   * tree; every other result opens the workflow read-only. A second step then moves to the
   * matching element, variable or module inside the opened surface.
   */
  @Override
  public void navigateToResultLocation(final GlobalSearchResult searchResult) {
    String selectedWFName = searchResult.getName();
    if (searchResult instanceof VariablesResult) {
      selectedWFName = ((VariablesResult) searchResult).getVariableWorfklowName();
    }
    else if(searchResult instanceof DiagramContentResult){
      selectedWFName = ((DiagramContentResult) searchResult).getContentWorkflowName();
    }
    else if(searchResult instanceof VariableMappingResult){
      selectedWFName = ((VariableMappingResult) searchResult).getWorkflowName();
    }
    TRACER.debugf("Search for %s in WorkflowTree", selectedWFName);

    // Navigate to the respective tags node in the ServerWorkflowTree panel
    if (searchResult instanceof TagResult) {
      final String tagObject = ((TagResult) searchResult).getObjectName();

      // For a tagged object, its server node's children are loaded so tag nodes exist; tag nodes
      // sit two levels below, and every one whose text equals the result name is selected. The
      // cast assumes each grandchild is a WorkflowTagTreeNode.
      final WorkflowTreeNode workflowTreeNode = getServerWorkflowTree().getWorkflowTreeNode(tagObject);
      if (workflowTreeNode != null) {
        if (workflowTreeNode instanceof ServerWorkflowTreeNode) {
          ((ServerWorkflowTreeNode) workflowTreeNode).loadChildren(getServerWorkflowTree());
        }
        // Iterate through the children of the node in order to find the respective WorkflowTagTreeNode
        for (int i = 0; i < workflowTreeNode.getChildCount(); i++) {
          final TreeNode child = workflowTreeNode.getChildAt(i);
          for (int j = 0; j < child.getChildCount(); j++) {
            WorkflowTagTreeNode tagNode = (WorkflowTagTreeNode) child.getChildAt(j);
            if (tagNode.toString().equals(selectedWFName)) {
              TreeUIUtil.selectAndScrollTo(getServerWorkflowTree(), tagNode);
            }
          }
        }
      } else {
        // For this special tag object, the tree is walked down from the root through user and user
        // group nodes until the owner name matches; within one level the last user or group child
        // wins. The walk stops when a node's last child is a workflow type node, and only a
        // matching owner is selected.
        if ("\u2205".equals(tagObject)) {
          final String ownerName = searchResult.getOwner();
          WorkflowTreeNode serverTreeNode = getServerWorkflowTree().getRootNode();
          while (!serverTreeNode.getOwnerName().equalsIgnoreCase(ownerName)) {
            if (serverTreeNode.getLastChild() instanceof WorkflowTypeTreeNode) {
              TRACER.debug("Last Tree node reached, Node User/UserGroup Name :: "+serverTreeNode.getOwnerName());
              break;
            }
            for (int i = 0; i < serverTreeNode.getChildCount(); i++) {
              final TreeNode childNode = serverTreeNode.getChildAt(i);
              if (childNode instanceof UserWorkflowTreeNode || childNode instanceof UserGroupWorkflowTreeNode) {
                serverTreeNode = (WorkflowTreeNode) childNode;
              }
            }
          }
          if (serverTreeNode.getOwnerName().equalsIgnoreCase(ownerName)) {
            TreeUIUtil.selectAndScrollTo(getServerWorkflowTree(), serverTreeNode);
            if(!isServerWorkflowTreeTabbedPaneSelected()){
              showServerWorkflowTreeTabbedPane();
            }
          }
        }
      }

      // Navigate to the respective workflow in the ServerWorkflowTree panel
    } else {
      // Opens the workflow read-only, records navigation and saves first; a name not found in the
      // server tree makes showWorkflow show the blank panel.
      final WorkflowTreeNode targetWorkflowTreeNode = getServerWorkflowTree().getWorkflowTreeNode(selectedWFName);
      showWorkflow(targetWorkflowTreeNode, true, true, true, null);
    }

    // Navigate to the resource in the DrawSurface
    if (searchResult instanceof VariablesResult) {
      final VariablesResult variablesResult = (VariablesResult) searchResult;

      // A scope variable is located by finding draw elements named after its scope module and
      // picking the one whose id equals the scope module id; other variables are shown in the
      // variables definition tool window.
      if (variablesResult.isScopeVariable()) {
        final String scopeName = variablesResult.getScopeModuleName();
        final String scopeId = variablesResult.getScopeModuleId();

        final DrawElementQuickFindAction drawElementQuickFindAction = new DrawElementQuickFindAction();
        final List<DrawElement> drawElements = drawElementQuickFindAction.getDrawElements(getCurrentDiagramSurface(), scopeName);
        for (DrawElement drawElement : drawElements) {
          final String drawElementId = drawElement.getDrawElementValue().getId();
          if (drawElementId.equals(scopeId)) {
            DrawElementQuickFindAction.updateDrawSurface(getCurrentDiagramSurface(), drawElement);
          }
        }
      } else {
        final String variableName = searchResult.getName();

        final VariablesDefinitionToolPane variablesDefinitionToolPane =
            (VariablesDefinitionToolPane) getCurrentDiagramSurface().
            getDesignerToolWindowManager().getToolWindowById("Designer.VariablesDefinition").getComponent();
        variablesDefinitionToolPane.navigateToVariableLocation(variableName);
      }
    } else if(searchResult instanceof VariableMappingResult){
      // Mapping results are shown by scrolling to and selecting the module by name on the current
      // surface.
      final String moduleName = ((VariableMappingResult) searchResult).getModuleName();
      getCurrentDiagramSurface().scrollToAndSelectModule(null, moduleName, true);
    } else if(searchResult instanceof DiagramContentResult){

      // The result name must end in "(id)": for "Approve Order(17)", lastIndexOf finds the "(" at
      // index 13, giving the name "Approve Order" and the id "17" without the closing parenthesis.
      final String diagramContentname = searchResult.getName();
      final int endIndex = diagramContentname.lastIndexOf("(");
      final String diagramName = diagramContentname.substring(0, endIndex);
      final String diagramId = diagramContentname.substring(endIndex + 1,diagramContentname.length() - 1);

      final DrawElementQuickFindAction drawElementQuickFindAction = new DrawElementQuickFindAction();
      final List<DrawElement> drawElements = drawElementQuickFindAction.getDrawElements(getCurrentDiagramSurface(), diagramName);
      for (DrawElement drawElement : drawElements) {
        final String drawElementId = drawElement.getDrawElementValue().getId();
        if (drawElementId.equals(diagramId)) {
          DrawElementQuickFindAction.updateDrawSurface(getCurrentDiagramSurface(), drawElement);
        }
      }
    }
  }

  //---------------------------------------------
  // Helper classes

  class TabbedPaneStateChangeListener implements ChangeListener {
    @Override
    public void stateChanged(ChangeEvent e) {
      if (e.getSource() instanceof IBISJTabbedPane) {

        boolean readOnly = isServerWorkflowTreeTabbedPaneSelected();
        keepAsLastUsedTabbedPane(readOnly ? TABBEDPANE_SERVER : TABBEDPANE_LOCAL);

        WorkflowTreeNode selectedWorkflowTreeNode = readOnly ? //
            getServerWorkflowTree().getSelectedNode() : getLocalWorkflowTree().getSelectedNode();

        if (selectedWorkflowTreeNode == null && readOnly) {
          selectedWorkflowTreeNode = getServerWorkflowTree().getRootNode();
        }

        if (selectedWorkflowTreeNode != null) {
          if (selectedWorkflowTreeNode.isNodeWithWorkflowData()) {
            I_Workflow selectedWorkflow = selectedWorkflowTreeNode.getWorkflow();
            DrawSurface diagramPanel = getDiagramPanel(readOnly, selectedWorkflow);
            if (diagramPanel.isThisWorkflowInDisplay(selectedWorkflowTreeNode)) {
              if (diagramPanel.isModuleModelValid()) {

                if (isDiagramInDisplay() && !getCurrentDiagramSurface().isThisWorkflowInDisplay(selectedWorkflowTreeNode)) {
                  WorkflowTreeNode workflowTreeNodeInDisplay = getWorkflowTreeNodeInDisplay();
                  Rectangle visibleRect = getCurrentDiagramSurface().getVisibleRect();
                  navigationManager.addEdit(new UndoableShowWorkflowEdit(workflowTreeNodeInDisplay,
                      isServerWorkflowTreeNode(workflowTreeNodeInDisplay), visibleRect, selectedWorkflowTreeNode, readOnly));
                }

                int card = diagramDesignerPanel.getDiagramCardIndex(readOnly, selectedWorkflow);
                diagramDesignerPanel.showWorkflowCard(card);

                diagramPanel.updateTopBarPanel();
                diagramPanel.updateStatusPanel();
                diagramPanel.refreshBirdView();
                diagramPanel.updateCommentView();

                updateGlobalToolbar();

                // Returning here skips the reload, so the surface keeps its zoom, scroll position
                // and selection.
                return; // "stay" in the same designer!
              }
            }
          }
        }

        // must be "reloaded"
        showWorkflow(selectedWorkflowTreeNode, readOnly, true, true, null);
      }
    }
  }

  //---------------------------------------------
  // "Keeping" position information methods

  public static void keepAsLastUsedTabbedPane(String tabbedPane) {
    WorkSpace.setStringProperty(WorkbenchDiagramDesignerOptions.LastTabbedPane, tabbedPane);
  }

  /**
   * Stored as a persistable path string, which initialize turns back into names with
   * TreeUtil.getPersistablePath.
   */
  private void keepAsLastShownServerWorkflow(WorkflowTreeNode workflowTreeNode) {
    WorkSpace.setStringProperty(WorkbenchDiagramDesignerOptions.LastServerWorkflow,
        TreeUtil.getPersistablePath(workflowTreeNode));
  }

  private void keepAsLastShownLocalWorkflow(WorkflowTreeNode workflowTreeNode) {
    WorkSpace.setStringProperty(WorkbenchDiagramDesignerOptions.LastLocalWorkflow,
        TreeUtil.getPersistablePath(workflowTreeNode));
  }

  //---------------------------------------------
  // General helper methods

  private void clearNavigationQueue() {
    navigationManager.discardAllEdits();
    diagramDesignerPanel.setDesignerActionsEnabled();
  }

  //---------------------------------------------
  // I_EventBasePanel


  /**
   * Is called from SystemEventThread as soon as a new event list is
   * available for this panel.
   */
  @Override
  public void receiveEventList(Vector<EventData> eventList) {
    TRACER.debug("receiveEventList(eventList=...)");

    try {
      if (SwingUtilities.isEventDispatchThread()) {
        processReceivedEvents(eventList);

      } else {
        SwingUtilities.invokeAndWait(() -> processReceivedEvents(eventList));
      }

    } catch (Exception ex) {
      TRACER.error("Could not process the diagram events!", ex);
      InstantMessagingDialog.addToolsetException("Could not process the diagram events!", ex);
    }
  }

  /**
   * Works in two passes. The backward pass records, per workflow, the last modification event,
   * whether any modification concerns the server diagram in display, and how many tagging events
   * there are. The forward pass then dispatches each event in order.
   */
  private void processReceivedEvents(List<EventData> eventList) {

    boolean existsModificationEventForCurrentServerDiagram = false;
    HashMap<String, EventData> lastEventPerWorkflow = new HashMap<>();
    int numTaggingEventsWithCreateOrModify = 0;

    // First step: Iterate backwards through the event list and
    // remember the last workflow modification event per workflow here!
    // Also, remember whether we want to reload the current diagram designer panel.
    for (int j = (eventList.size() - 1); j >= 0; j--) {
      EventData eventData = eventList.get(j);

      if (eventData.isEventType("WorkflowEvent") && eventData.isEventInfo("ObjectModification")) {

        if (!lastEventPerWorkflow.containsKey(eventData.getObjectName())) {
          lastEventPerWorkflow.put(eventData.getObjectName(), eventData);
        }

        if (isServerWorkflowTreeTabbedPaneSelected()) {
          if (isDiagramInDisplay()) {
            if (getCurrentDiagramSurface().isThisWorkflowInDisplay(eventData.getObjectName())) {
              existsModificationEventForCurrentServerDiagram = true;
            }
          }
        }

      } else if (eventData.isEventType("TagEvent") ||
          eventData.isEventType("VersionTagEvent") &&
              (eventData.isEventInfo("ObjectCreation") ||
                  eventData.isEventInfo("ObjectModification"))) {

        numTaggingEventsWithCreateOrModify++;
      }

    }

    // Shared by all creation events in this batch, so at most one newly created workflow of this
    // client is opened.
    EventStatus eventStatus = new EventStatus();

    for (int i = 0; i < eventList.size(); i++) {
      EventData eventData = eventList.get(i);

      // Additional data is checked before event info: edit and release events are treated as
      // modifications regardless of their info. The identity comparison is true only for the event
      // stored in the first pass, and that pass only stores ObjectModification events.
      if (eventData.isEventType("WorkflowEvent")) {

        String additionalEventData = eventData.getAdditionalEventData();
        if (EDIT_WORKFLOW.equals(additionalEventData)) {
          processDiagramModificationEvent(eventData,
              lastEventPerWorkflow.get(eventData.getObjectName()) == eventData,
              existsModificationEventForCurrentServerDiagram);

        } else if (StringUtil.isSet(additionalEventData) && additionalEventData.startsWith(RELEASE_WORKFLOW)) {
          processDiagramModificationEvent(eventData,
              lastEventPerWorkflow.get(eventData.getObjectName()) == eventData,
              existsModificationEventForCurrentServerDiagram);

        } else if (eventData.isEventInfo("ObjectCreation")) {
          processDiagramCreationEvent(eventData, eventStatus);

        } else if (eventData.isEventInfo("ObjectDeletion")) {
          processDiagramDeletionEvent(eventData);

        } else if (eventData.isEventInfo("ObjectModification")) {
          processDiagramModificationEvent(eventData,
              lastEventPerWorkflow.get(eventData.getObjectName()) == eventData,
              existsModificationEventForCurrentServerDiagram);

        } else if (eventData.isEventInfo("ObjectRenamed")) {
          processDiagramRenamedEvent(eventData);

        } else if (eventData.isEventInfo("ObjectMovement")) {
          processDiagramMovementEvent(eventData);
        }

      } else if (eventData.isEventType("WorkflowGroupEvent")) {
        if (eventData.isEventInfo("ObjectRenamed")) {
          processDiagramGroupRenamedEvent(eventData);
        }

      } else if (eventData.isEventType("VersionTagEvent")) {

        if (eventData.isEventInfo("ObjectCreation")) {
          processTaggingCreateEvent(eventData, numTaggingEventsWithCreateOrModify);

        } else if (eventData.isEventInfo("ObjectModification")) {
          processTaggingModificationEvent(eventData, numTaggingEventsWithCreateOrModify);

        } else if (eventData.isEventInfo("ObjectDeletion")) {
          processTaggingDeletedEvent(eventData);
        }

      } else if (eventData.isEventType("RevisionTagEvent")) {

        if (eventData.isEventInfo("ObjectCreation", "ObjectModification")) {
          processRevisionEvent(eventData);
        }

      } else if (eventData.isEventType("RepositoryEvent")) {

        processRepositoryEvent(eventData);

      } else if (eventData.isEventType("TagEvent")) {
        processTaggingCreateEvent(eventData, numTaggingEventsWithCreateOrModify);

      } else {
        if (TRACER.isDebugEnabled()) {
          TRACER.debug(eventData.getEventType() + " ignored here...");
        }
      }
    }
  }


  /**
   * Only acts while the BPD pattern pane is visible. The event's additional data is an XML
   * document whose root carries "path" for creation or modification and "oldpath" for movement; if
   * that path is a diagram template file, the pane reloads. Exceptions are only logged.
   */
  private void processRepositoryEvent(EventData eventData) {

    try {
      BPDDiagramTemplatesPane bpdPatternPane = (BPDDiagramTemplatesPane) getDrawPanelBPDEdit().getToolPane("BPD.PatternWindow");
      if (bpdPatternPane != null && bpdPatternPane.isVisible()) {

        if (eventData.isEventInfo("ObjectCreation") ||
            eventData.isEventInfo("ObjectModification")) {
          String additionalEventData = eventData.getAdditionalEventData();
          if (StringUtil.isSet(additionalEventData)) {
            Document additionalEventDataDocument = XmlUtil.getDocument(new StringReader(additionalEventData));
            Element currentElement = additionalEventDataDocument.getRootElement();
            Path repositoryPath = new Path(currentElement.attributeValue("path"));
            if (DiagramTemplate.isDiagramTemplateFile(repositoryPath)) {
              bpdPatternPane.reload();
            }
          }
        }

        if (eventData.isEventInfo("ObjectMovement")) {
          String additionalEventData = eventData.getAdditionalEventData();
          if (StringUtil.isSet(additionalEventData)) {
            Document additionalEventDataDocument = XmlUtil.getDocument(new StringReader(additionalEventData));
            Element currentElement = additionalEventDataDocument.getRootElement();
            Path fromRepositoryPath = new Path(currentElement.attributeValue("oldpath"));
            if (DiagramTemplate.isDiagramTemplateFile(fromRepositoryPath)) {
              bpdPatternPane.reload();
            }
          }
        }
      }
    } catch (Exception ex) {
      TRACER.error("Could not process the repository event.", ex);
    }
  }

  /**
   * Handles TagEvents, whose object name is the tag name, and workflow tag creations, whose object
   * name is split at "@@@" with the diagram name at index 0 and the tag name at index 3. The
   * owner's taglist is downloaded again only if one is cached and lacks the tag. Only workflow tag
   * creations update the tagged-workflow cache and send DIAGRAM_TAG_CREATED_EVENT.
   */
  private void processTaggingCreateEvent(EventData eventData, int numTaggingEventsWithCreateOrModify) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("processTaggingCreateEvent(eventData=" + eventData + ")");
    }
    if ("workflow".equals(eventData.getAdditionalEventData())
        || "TagEvent".equals(eventData.getEventType())) {

      final String[] parts;
      final String createdTagName;
      if ("TagEvent".equals(eventData.getEventType())) {
        createdTagName = eventData.getObjectName();
        parts = null;
      } else {
        parts = StringUtil.convertStringArray(StringUtil.explode("@@@", eventData.getObjectName()));
        createdTagName = parts[3];
      }
      final String userOrUserGroupName = eventData.getUserName();

      Optional<TagList> tagNamesNotNull = Optional.ofNullable(ServerTaglists.getInstance().getTaglist(userOrUserGroupName));
      if (tagNamesNotNull.isPresent() && !tagNamesNotNull.get().containsTag(createdTagName)) {
        try {
          ServerTaglists.getInstance().downloadFromServer(userOrUserGroupName);
        } catch (VelnonexException e) {
          TRACER.error("processTaggingCreateEvent: Unable to download taglist", e);
        }
      }

      if (parts != null) {
        // Event data is about a diagram tag creation:
        final String diagramName = parts[0];

        updateServerWorkflowsTaggedWorkflowsCache(createdTagName, diagramName, numTaggingEventsWithCreateOrModify);
        ObservationManager.notifySync("DIAGRAM_TAG_CREATED_EVENT", parts);
      }
    }
  }

  /**
   * With fewer than 5 tagging events in the batch the diagram is added to the tag's cache; at 5 or
   * more the tag's cache is invalidated. For example, 3 events add each diagram one by one, while
   * 7 drop the cache once per event.
   */
  private void updateServerWorkflowsTaggedWorkflowsCache(final String createdOrModifiedTagName, final String diagramName,
      int numTaggingEventsWithCreateOrModify) {

    // With fewer than 5 tagging events only the newly tagged diagram is added to the cache,
    // otherwise the cache of the tag is invalidated.
    if (numTaggingEventsWithCreateOrModify < 5) {
      ServerWorkflows.getInstance().addNewlyTaggedWorkflow(createdOrModifiedTagName, diagramName);
    } else {
      ServerWorkflows.getInstance().invalidateTaggedWorkflowsCache(createdOrModifiedTagName);
    }
  }

  /**
   * The additional data selects one of three cases. "activeTag" reloads the owner's taglist and
   * notifies. "workflow" is a tag move with diagram name at index 0 and moved tag at index 2; it
   * updates the cache and re-shows the diagram if that tag of it is on screen. "renameTagWorkflow"
   * reloads the taglist and uses index 3 as the updated tag. Exceptions are logged and reported.
   */
  private void processTaggingModificationEvent(EventData eventData, int numTaggingEventsWithCreateOrModify) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("processTaggingModificationEvent(eventData=" + eventData + ")");
    }

    try {
      if ("activeTag".equals(eventData.getAdditionalEventData())) {
        final String userOrUserGroupName = eventData.getUserName();
        ServerTaglists.getInstance().downloadFromServer(userOrUserGroupName);
        ObservationManager.notifySync("ACTIVE_TAG_MODIFIED_EVENT", userOrUserGroupName);
      }
      if ("workflow".equals(eventData.getAdditionalEventData())) {
        final String[] parts = StringUtil.convertStringArray(StringUtil.explode("@@@", eventData.getObjectName()));
        // Event data is about a diagram tag move:
        final String diagramName = parts[0];
        final String movedTagName = parts[2];

        updateServerWorkflowsTaggedWorkflowsCache(movedTagName, diagramName, numTaggingEventsWithCreateOrModify);
        ObservationManager.notifySync("DIAGRAM_TAG_MOVED_EVENT", parts);

        // Show modified tagged diagram if tag was moved and tag is currently shown:
        if (isServerWorkflowTreeTabbedPaneSelected() && isDiagramInDisplay()) {
          final WorkflowIdentifier wfId = getCurrentDiagramSurface().getCurrentWorkflowIdentifier();
          // Only when both the diagram name and the tag of the displayed workflow match is the
          // moved tag's node looked up and shown read-only.
          if (diagramName.equals(wfId.getWorkflowName()) && movedTagName.equals(wfId.getWorkflowTag())) {
            final WorkflowTreeNode newNode = getServerWorkflowTree().
                getWorkflowTreeNode(new WorkflowIdentifier(diagramName, movedTagName));
            showWorkflow(newNode, true, true, true, null);
          }
        }
      }
      if ("renameTagWorkflow".equals(eventData.getAdditionalEventData())) {
        final String userOrUserGroupName = eventData.getUserName();
        ServerTaglists.getInstance().downloadFromServer(userOrUserGroupName);
        String[] parts = StringUtil.convertStringArray(StringUtil.explode("@@@", eventData.getObjectName()));
        if (parts != null) {
          final String updatedTag = parts[3];
          updateServerWorkflowsTaggedWorkflowsCache(updatedTag, parts[0], numTaggingEventsWithCreateOrModify);
          ObservationManager.notifySync("DIAGRAM_TAG_MODIFIED_EVENT", parts);
        }
      }
    } catch (Exception ex) {
      TRACER.error("Could not process the tagging modification event.", ex);
      InstantMessagingDialog.addToolsetException("Could not process the tagging modification event.", ex);
    }
  }

  /**
   * For workflow tags, index 0 is the diagram, index 2 the tag and index 3 a flag. "delete", in
   * any case, removes the tag from the owner's taglist and invalidates its cache; any other flag
   * only removes the diagram from the tag's cache. This handler has no catch, so an exception
   * reaches receiveEventList and ends the batch.
   */
  private void processTaggingDeletedEvent(EventData eventData) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("processTaggingDeletedEvent(eventData=" + eventData + ")");
    }

    String[] parts;

    if ("workflow".equals(eventData.getAdditionalEventData())) {
      parts = StringUtil.convertStringArray(StringUtil.explode("@@@", eventData.getObjectName()));
      String diagramName = parts[0];
      String deletedTagName = parts[2];
      String deleteOrRemoveFlag = parts[3];
      String userOrUserGroupName = eventData.getUserName();

      if ("delete".equalsIgnoreCase(deleteOrRemoveFlag)) {
        ServerTaglists.getInstance().removeTag(userOrUserGroupName, deletedTagName);
        ServerWorkflows.getInstance().invalidateTaggedWorkflowsCache(deletedTagName);
      } else {
        ServerWorkflows.getInstance().removeWorkflowFromTaggedWorkflowsCache(deletedTagName, diagramName);
      }

      ObservationManager.notifySync("DIAGRAM_TAG_DELETED_EVENT", parts);
    }
  }

  /**
   * Revision tag events carry the user or group as object name and the tag name as object id; the
   * taglist is reloaded before observers are told.
   */
  private void processRevisionEvent(EventData eventData) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("processRevisionEvent(eventData=" + eventData + ")");
    }

    try {
      String userOrUserGroupName = eventData.getObjectName();
      String nameOfTag = eventData.getObjectId();
      ServerTaglists.getInstance().downloadFromServer(userOrUserGroupName);
      ObservationManager.notifySync("REVISION_TAG_EVENT", new String[]{userOrUserGroupName, nameOfTag});
    } catch (Exception ex) {
      TRACER.error("Could not process the revision event.", ex);
      InstantMessagingDialog.addToolsetException("Could not process the revision event.", ex);
    }
  }

  /**
   * The additional data is XML whose root holds the old folder name, folder type, user and user
   * group. Whether the renamed group was selected is checked before the cache update, so it can be
   * selected again under its new name afterwards.
   */
  private void processDiagramGroupRenamedEvent(EventData eventData) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("processDiagramGroupRenamedEvent(eventData=" + eventData + ")");
    }

    try {
      String newDiagramGroupName = eventData.getObjectName();
      String oldValues = eventData.getAdditionalEventData();

      Document additionalEventDataDocument = XmlUtil.getDocument(new StringReader(oldValues));
      Element cur = additionalEventDataDocument.getRootElement();

      if (cur != null) {
        String oldDiagramGroupName = cur.attributeValue("folder");
        String folderType = cur.attributeValue("type");
        String user = cur.attributeValue("user");
        String userGroup = cur.attributeValue("userGroup");

        boolean renamedDiagramGroupWasSelected = false;

        final WorkflowTreeNode selectedWorkflowTreeNode = getServerWorkflowTree().getSelectedNode();
        if (selectedWorkflowTreeNode instanceof WorkflowGroupTreeNode) {
          WorkflowGroupTreeNode workflowGroupTreeNode = (WorkflowGroupTreeNode) selectedWorkflowTreeNode;
          renamedDiagramGroupWasSelected = workflowGroupTreeNode.equalsTo(user, userGroup, folderType, oldDiagramGroupName);
        }

        ServerWorkflows.getInstance().updateWorkflowGroup(oldDiagramGroupName, userGroup, folderType);

        ObservationManager.notifySync("DIAGRAM_GROUP_RENAMED_EVENT", //
            new DiagramGroupRenamedEvent(user, userGroup, folderType, oldDiagramGroupName, newDiagramGroupName));

        if (renamedDiagramGroupWasSelected) {
          // Select the renamed diagram group again
          getServerWorkflowTree().clearSelection();
          final WorkflowTreeNode newWorkflowGroupTreeNode = getServerWorkflowTree()
              .getWorkflowTreeNodeByBaseData(user, userGroup, folderType, newDiagramGroupName);
          getServerWorkflowTree().showTreeNode(newWorkflowGroupTreeNode);
        }
      }

    } catch (Exception ex) {
      TRACER.error("Could not process the diagram group renaming event.", ex);
      InstantMessagingDialog.addToolsetException("Could not process the diagram group renaming event.", ex);
    }
  }


  /**
   * Per-batch flag object passed between creation events.
   */
  private static class EventStatus {
    public boolean workflowAlreadyDisplayed = false;

    @Override
    public String toString() {
      return "[workflowAlreadyDisplayed=" + workflowAlreadyDisplayed + "]";
    }
  }

  /**
   * The workflow group is resolved from the event's user name; without one the event is ignored.
   * The new head version is downloaded and added to the cache, observers are notified, and if this
   * client created it the server tab is selected and the workflow shown, at most once per batch.
   */
  private void processDiagramCreationEvent(EventData eventData, EventStatus eventStatus) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("processDiagramCreationEvent(eventData=" + eventData + ", eventStatus=" + eventStatus + ")");
    }

    try {
      String diagramName = eventData.getObjectName();
      String workflowGroup = ModuleEditorPanel.getWorkflowOrModuleGroup(eventData.getUserName());

      if (workflowGroup != null) {
        I_Workflow workflow = ServerWorkflows.getInstance().downloadWorkflowHead(diagramName);
        ServerWorkflows.getInstance().addWorkflow(workflow, workflowGroup);

        ObservationManager.notifySync("DIAGRAM_ADDED_EVENT", //
            new DiagramAddEvent(workflowGroup, workflow));

        if (CurrentUser.isMyClientUID(eventData.getClientId())) {
          // Show the newly added workflow in the diagram designer - if not already done.
          showServerWorkflowTreeTabbedPane();

          if (!eventStatus.workflowAlreadyDisplayed) {
            WorkflowTreeNode newWorkflowTreeNode = getServerWorkflowTree().getWorkflowTreeNode(diagramName);
            showWorkflow(newWorkflowTreeNode, true, true, true, null);
            eventStatus.workflowAlreadyDisplayed = true;
          }
        }

      } else {
        TRACER.debug("Diagram creation event ignored for current user (Could not determine the user group).");
      }

    } catch (Exception ex) {
      TRACER.error("Could not process the diagram creation event.", ex);
      InstantMessagingDialog.addToolsetException("Could not process the diagram creation event.", ex);
    }
  }

  /**
   * Keeps the server cache and display in step with a modified diagram. The displayed node's path
   * is captured as names before the cache is replaced, because the tree is rebuilt from the new
   * data. A changed group is reported as a move, otherwise as an update.
   */
  private void processDiagramModificationEvent(EventData eventData, boolean isLastWorkflowModificationEvent,
      boolean existsModificationEventForCurrentServerDiagram) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("processDiagramModificationEvent(eventData=" + eventData
          + ", isLastWorkflowModificationEvent=" + isLastWorkflowModificationEvent
          + ", existsModificationEventForCurrentServerDiagram=" + existsModificationEventForCurrentServerDiagram + ")");
    }

    try {
      // Remember currently edited workflow:
      String[] workflowInDisplayTreePath =
          isServerWorkflowTreeTabbedPaneSelected() && isDiagramInDisplay() ?
          TreeUtil.convertToTreePath(getCurrentDiagramSurface().getCurrentWorkflowTreeNode())
          : null;

      String diagramName = eventData.getObjectName();
      I_Workflow outdatedWorkflow = ServerWorkflows.getInstance().getWorkflow(diagramName);
      I_WorkflowGroup outdatedWorkflowGroup = outdatedWorkflow == null ? null : outdatedWorkflow.getGroup();
      I_Workflow updatedWorkflow = ServerWorkflows.getInstance().downloadWorkflowHead(diagramName);

      // A null head means the diagram is no longer on the server; this is only logged.
      if (updatedWorkflow != null) {
        I_WorkflowGroup updatedWorkflowGroup = updatedWorkflow.getGroup();

        ServerWorkflows.getInstance().replaceExistingWorkflowWith(updatedWorkflow);

        if (outdatedWorkflowGroup != null && outdatedWorkflowGroup.getName().equals(updatedWorkflowGroup.getName())) {
          ObservationManager.notifySync("DIAGRAM_UPDATED_EVENT", diagramName);
        } else {
          ServerWorkflows.getInstance().updateWorkflowGroupInTaggedWorkflowsCaches(updatedWorkflow);
          ObservationManager.notifySync("DIAGRAM_MOVED_EVENT", diagramName);
        }

        // For this client's own changes, other than edit and release events, the panel jumps from
        // the local to the server tab when it is on screen.
        if (CurrentUser.isMyClientUID(eventData.getClientId()) && shouldSwitchOnEvent(eventData)) {
          if (isLocalWorkflowTreeTabbedPaneSelected() && isShowing()) {
            showServerWorkflowTreeTabbedPane();
          }
        }
        if (isServerWorkflowTreeTabbedPaneSelected()) {

          // The diagram is reloaded only once per batch, on its last modification event, and only
          // when the first pass found it in display. The saved path is preferred so the same node,
          // for example a version, is shown again, with the visible rectangle and selection kept
          // and no navigation entry.
          if (isLastWorkflowModificationEvent && existsModificationEventForCurrentServerDiagram) {
            if (isDiagramInDisplay() && getCurrentDiagramSurface().isThisWorkflowInDisplay(diagramName)) {
              WorkflowTreeNode updatedWorkflowTreeNode;

              if (workflowInDisplayTreePath != null) {
                //Set this if the updated workflow was the one in display before
                updatedWorkflowTreeNode = (WorkflowTreeNode) TreeUtil.findTreeNodeByNames(getServerWorkflowTree(), workflowInDisplayTreePath);
              } else {
                //... otherwise set it to the updated workflow
                updatedWorkflowTreeNode = getServerWorkflowTree().getWorkflowTreeNode(diagramName);
              }

              DrawSurface currentDesigner = getCurrentDiagramSurface();
              if (currentDesigner instanceof DrawPanelTest) {
                DrawPanelTest drawPanelTest = (DrawPanelTest) currentDesigner;
                drawPanelTest.keepWatchModeActive(drawPanelTest.isWatchModeActive());
              }

              showWorkflow(updatedWorkflowTreeNode,
                  true, false, true, currentDesigner.getVisibleRect(), currentDesigner.getIDsOfTheCurrentlySelectedElements());
            }

          } else if (isLastWorkflowModificationEvent && !existsModificationEventForCurrentServerDiagram) {
            if (isDiagramInDisplay() && getCurrentDiagramSurface().isThisWorkflowInDisplay(diagramName)) {
              final WorkflowTreeNode updatedWorkflowTreeNode = getServerWorkflowTree().getWorkflowTreeNode(diagramName);
              if (CurrentUser.isMyClientUID(eventData.getClientId()) && isShowing()) {
                showWorkflow(updatedWorkflowTreeNode, true, false, true, null);
              }
            }
          }

        } else {
          // On the local tab the server diagram is only marked invalid, so it is rebuilt when the
          // server view is used next.
          ObservationManager.notifySync("SERVER_DRAW_MODEL_IS_INVALID_EVENT", diagramName);
        }

      } else {
        TRACER.info("Could not find the modified diagram (" + diagramName + ") on the server! Deleted meanwhile?");
      }

    } catch (Exception ex) {
      TRACER.error("Could not process the diagram modification event.", ex);
      InstantMessagingDialog.addToolsetException("Could not process the diagram modification event.", ex);
    }
  }

  /**
   * Checks if the additional data in an event is not in the list of events dont want to switch reference.
   * @param eventData to check for the additional data content
   * @return false if the event contains additional data as release or edit, true otherwise.
   */
  private boolean shouldSwitchOnEvent(EventData eventData) {
    return !StringUtil.isOneOf(eventData.getAdditionalEventData(), EDIT_WORKFLOW, RELEASE_WORKFLOW);
  }

  /**
   * The additional data is the new name; the diagram is downloaded under it, the old entry removed
   * and the new one added to the group resolved from the user name. Observers get delete, add and
   * rename in that order, and if the old diagram was selected its new node is selected.
   */
  private void processDiagramRenamedEvent(EventData eventData) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("processDiagramRenamedEvent(eventData=" + eventData + ")");
    }

    try {
      String oldDiagramName = eventData.getObjectName();
      String newDiagramName = eventData.getAdditionalEventData();
      String workflowGroup = ModuleEditorPanel.getWorkflowOrModuleGroup(eventData.getUserName());

      boolean renamedWorkflowWasSelected = false;
      WorkflowTreeNode selectedWorkflowTreeNode = getServerWorkflowTree().getSelectedNode();
      if (selectedWorkflowTreeNode != null) {
        I_Workflow selectedWorkflow = selectedWorkflowTreeNode.getWorkflow();
        if (selectedWorkflow != null) {
          renamedWorkflowWasSelected = oldDiagramName.equals(selectedWorkflow.getName());
        }
      }

      I_Workflow workflow = ServerWorkflows.getInstance().downloadWorkflowHead(newDiagramName);
      ServerWorkflows.getInstance().removeWorkflow(oldDiagramName, true);
      ServerWorkflows.getInstance().addWorkflow(workflow, workflowGroup);
      ServerWorkflows.getInstance().updateWorkflowNameInTaggedWorkflowsCaches(oldDiagramName, workflow);

      ObservationManager.notifySync("DIAGRAM_DELETED_EVENT", oldDiagramName);
      ObservationManager.notifySync("DIAGRAM_ADDED_EVENT", //
          new DiagramAddEvent(workflowGroup, workflow));
      ObservationManager.notifySync("DIAGRAM_RENAMED_EVENT", //
          new DiagramRenamedEvent(oldDiagramName, newDiagramName));

      if (renamedWorkflowWasSelected) {
        getServerWorkflowTree().showTreeNode(newDiagramName);
      }

    } catch (Exception ex) {
      TRACER.error("Could not process the diagram rename event!", ex);
      InstantMessagingDialog.addToolsetException("Could not process the diagram rename event!", ex);
    }
  }

  /**
   * The additional data names the target user or group, from which the target workflow group is
   * resolved. The diagram is downloaded, removed and added under that group, tagged caches are
   * updated, observers get delete then add, and a previously selected diagram is selected again.
   */
  private void processDiagramMovementEvent(EventData eventData) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("processDiagramMovementEvent(eventData=" + eventData + ")");
    }

    try {
      String movedDiagramName = eventData.getObjectName();
      String targetUserOrGroup = eventData.getAdditionalEventData();
      String targetWorkflowGroup = ModuleEditorPanel.getWorkflowOrModuleGroup(targetUserOrGroup);

      boolean movedWorkflowWasSelected = false;
      WorkflowTreeNode selectedWorkflowTreeNode = getServerWorkflowTree().getSelectedNode();
      if (selectedWorkflowTreeNode != null) {
        I_Workflow selectedWorkflow = selectedWorkflowTreeNode.getWorkflow();
        if (selectedWorkflow != null) {
          movedWorkflowWasSelected = movedDiagramName.equals(selectedWorkflow.getName());
        }
      }

      I_Workflow workflow = ServerWorkflows.getInstance().downloadWorkflowHead(movedDiagramName);
      ServerWorkflows.getInstance().removeWorkflow(movedDiagramName, true);
      ServerWorkflows.getInstance().addWorkflow(workflow, targetWorkflowGroup);
      ServerWorkflows.getInstance().updateWorkflowGroupInTaggedWorkflowsCaches(workflow);

      ObservationManager.notifySync("DIAGRAM_DELETED_EVENT", movedDiagramName);
      ObservationManager.notifySync("DIAGRAM_ADDED_EVENT", //
          new DiagramAddEvent(targetWorkflowGroup, workflow));

      if (movedWorkflowWasSelected) {
        getServerWorkflowTree().showTreeNode(movedDiagramName);
      }

    } catch (Exception ex) {
      TRACER.error("Could not process the diagram movement event!", ex);
      InstantMessagingDialog.addToolsetException("Could not process the diagram movement event!", ex);
    }
  }

  /**
   * Removes the diagram from the cache, notifies observers and closes it in the designer if it is
   * on display, switching to the empty view.
   */
  private void processDiagramDeletionEvent(EventData eventData) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("processDiagramDeletionEvent(eventData=" + eventData + ")");
    }

    try {
      String diagramName = eventData.getObjectName();
      ServerWorkflows.getInstance().removeWorkflow(diagramName, false);
      ObservationManager.notifySync("DIAGRAM_DELETED_EVENT", diagramName);
      closeCurrentWorkflowDesigner(diagramName, false);

    } catch (Exception ex) {
      TRACER.error("Could not process the diagram deletion event.", ex);
      InstantMessagingDialog.addToolsetException("Could not process the diagram deletion event.", ex);
    }
  }


  //-----------------------------------------------------------------------------------
  // ObservationObserver


  /**
   * Called as soon as an observed event for this panel occurs.
   */
  @Override
  public void eventOccurred(String subject, Object object) {
    if (subject.equals("MODULE_UPDATED")
        && object instanceof ModuleUpdatedEventData) {

      // Only the read-only technical workflow view is refreshed here, so the current surface can
      // be cast to DrawPanelTest.
      if (isTechnicalWorkflowView()) {
        // When current workflow panel is active:
        // Only update the current open TWF.
        ModuleUpdatedEventData moduleUpdatedEventData =
            (ModuleUpdatedEventData) object;

        DrawPanelTest twfView = (DrawPanelTest) getCurrentDiagramSurface();
        List<DrawElement> updatedDrawElements =
            twfView.getModel().getDrawElementsByName(
                moduleUpdatedEventData.getModuleName());
        if (!updatedDrawElements.isEmpty()) {
          ModuleData moduleData =
              ServerModules.getInstance().getModuleData(
                  moduleUpdatedEventData.getModuleName(),
                  "head");

          // For workflow connector modules, link data marked as origin is removed from each
          // element and rebuilt from the server module data. The list is walked from the end so
          // removing an entry does not shift the ones not yet checked.
          if (moduleData.getPluginName().equalsIgnoreCase("Workflow Connector")) {
            for (DrawElement updatedDrawElement : updatedDrawElements) {
              TechnicalWorkflowDrawElementValue wfcValue =
                  (TechnicalWorkflowDrawElementValue) updatedDrawElement.getDrawElementValue();
              if (wfcValue.getLinkDataContainer().hasLinkDatas()) {
                ArrayList<LinkData> wflds =
                    wfcValue.getLinkDataContainer().getLinkDatas();
                for (int i = wflds.size() - 1; i >= 0; i--) {
                  LinkData wfld = wflds.get(i);
                  if (wfld.isOrigin()) {
                    wflds.remove(i);
                  }
                }
              }
              wfcValue.getLinkDataContainer().addLinkData(
                  TechnicalWorkflowToDrawModelConverter.createTechnicalWorkflowLinkDataFromWorkflowConnector(
                      moduleData, TechnicalWorkflowToDrawModelConverter.DiagramType.ServerDiagram));
            }
          }

          for (DrawElement updatedDrawElement : updatedDrawElements) {
            twfView.repaintDrawElement(updatedDrawElement);
          }
        }
      }

    } else if (subject.equals("MODULE_TAG_MOVED_EVENT")) {

      // Object is a string array of module name, version and tag name. In view mode on a tagged
      // workflow with the same tag, modules carrying that tag get a new module key with the moved
      // version and are repainted, and the workflow's modules of that name get the same version.
      String[] parts = (String[]) object;
      String moduleName = parts[0];
      String moduleVersion = parts[1];
      String tagName = parts[2];

      if (isDiagramInViewMode()) {
        DrawSurface currentDrawSurface = getCurrentDiagramSurface();
        if (currentDrawSurface.isTaggedWorkflow()) {
          WorkflowIdentifier currentWorkflowIdentifier =
              currentDrawSurface.getCurrentWorkflowIdentifier();
          if (tagName.equals(currentWorkflowIdentifier.getWorkflowTag())) {
            List<DrawElement> modules =
                currentDrawSurface.getModel().getDrawElementsByNameAndClass(moduleName,
                    TechnicalWorkflowModule.class);
            if (!modules.isEmpty()) {
              for (DrawElement module : modules) {
                TechnicalWorkflowDrawElementValue moduleValue =
                    (TechnicalWorkflowDrawElementValue) module.getDrawElementValue();
                if (tagName.equals(moduleValue.getModuleTag())) {
                  moduleValue.setModuleKey(new ModuleKey(moduleName, moduleVersion));
                  currentDrawSurface.repaintDrawElement(module);

                  I_Workflow currentWorkflow =
                      currentDrawSurface.getCurrentWorkflowTreeNode().getWorkflow();
                  Collection<I_WorkflowModule> workflowModules =
                      currentWorkflow.getModules(ModuleSelectorFactory.byNames(moduleName));
                  for (I_WorkflowModule workflowModule : workflowModules) {
                    workflowModule.setVersion(moduleVersion);
                  }
                }
              }
            }
          }
        }
      }

    } else if (subject.equals(WorkflowPanel.UNDOREDO_ADD_EVENT)
        && object instanceof UndoableEdit) {

      // Posting goes through the panel's undo support, which hands the edit to its listeners.
      getUndoSupport().postEdit((UndoableEdit) object);

    } else if (subject.equals(WorkflowPanel.UNDOREDO_CLEAR_EVENT)) {
      clearUndoRedoQueue();

    } else if (subject.equals("TOOLSET_SHUTDOWN")) {
      persistPanelState();

    } else if (subject.equals("TOOLSET_DESTRUCTOR")) {
      try {
        diagramDesignerPanel.persistPanelState();
        WorkSpace.removePropertyChangeListener(this);
        clearUndoRedoQueue();
        clearNavigationQueue();

        Destructor.destruct(infoTabbedPane);
        infoTabbedPane = null;
        Destructor.destruct(workflowTreesTabbedPane);
        workflowTreesTabbedPane = null;
        Destructor.destruct(serverWorkflowTree);
        serverWorkflowTree = null;
        Destructor.destruct(localWorkflowTree);
        localWorkflowTree = null;
        QueueManagerProcessInformations.getInstance().reset();

        diagramDesignerPanel.destruct();
        diagramDesignerPanel = null;

        Destructor.destruct(splitPaneLeftSide);
        splitPaneLeftSide = null;
        Destructor.destruct(mainSplitPane);
        mainSplitPane = null;

        Destructor.destruct(this);

      } catch (Exception ex) {
        TRACER.error("Could not destruct the WorkflowPanel.", ex);
      }
    }
  }

  /**
   * Must run while the split panes and info tabs still exist, since it reads their positions.
   * Saves designer state and all local workflows, stores both divider positions and the selected
   * info tab, and sets localStateSaved so the shutdown hook does not save again.
   */
  private void persistPanelState() {
    diagramDesignerPanel.persistPanelState();
    saveAllLocalWorkflows(true);

    WorkSpace.setIntegerProperty(
        WorkbenchDiagramDesignerOptions.DividerLocationTreeAndDrawSurface,
        mainSplitPane.getDividerLocation());

    WorkSpace.setIntegerProperty(
        WorkbenchDiagramDesignerOptions.DividerLocationTreeAndInfo,
        splitPaneLeftSide.getDividerLocation());

    WorkSpace.setIntegerProperty(
        WorkbenchDiagramDesignerOptions.LastInfoTabbedPaneIdx,
        infoTabbedPane.getSelectedIndex());

    localStateSaved = true;
  }


  //-----------------------------------------------------------------------------------
  // PropertyChangeListener and settings methods


  @Override
  public void propertyChange(PropertyChangeEvent event) {
    if (event != null) {
      String propertyName = event.getPropertyName();

      if (StringUtil.isSet(propertyName)
          && propertyName.startsWith("Designer.")) {

        // ----- General Designer Settings -----

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.TWFBreakModuleNameAfterChars.getName())) {
          TechnicalWorkflowModuleRenderer.moduleNamesBreakAfterChars =
              WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.TWFBreakModuleNameAfterChars);
        }

        // ----- (Server) Workflow Designer Settings -----

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.ServerBackgroundColor.getName())) {
          GridPainter.getServerInstance().setBackgroundColor(WorkSpace.getColorProperty(WorkbenchDiagramDesignerOptions.ServerBackgroundColor));
        }

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.ServerShowGrid.getName())) {
          GridPainter.getServerInstance().setShowGrid(WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ServerShowGrid));
        }

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.ServerGridSize.getName())) {
          GridPainter.getServerInstance().setGridSize(WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.ServerGridSize));
        }

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.ServerGridColor.getName())) {
          GridPainter.getServerInstance().setGridColor(WorkSpace.getColorProperty(WorkbenchDiagramDesignerOptions.ServerGridColor));
        }


        // ----- Local (Workflow) Designer Settings -----

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.LocalBackgroundColor.getName())) {
          GridPainter.getLocalInstance().setBackgroundColor(WorkSpace.getColorProperty(WorkbenchDiagramDesignerOptions.LocalBackgroundColor));
        }

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.LocalShowGrid.getName())) {
          GridPainter.getLocalInstance().setShowGrid(WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.LocalShowGrid));
        }

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.LocalGridSize.getName())) {
          GridPainter.getLocalInstance().setGridSize(WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.LocalGridSize));
        }

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.LocalGridColor.getName())) {
          GridPainter.getLocalInstance().setGridColor(WorkSpace.getColorProperty(WorkbenchDiagramDesignerOptions.LocalGridColor));
        }

        // Virtual print area settings apply to both painters, unlike the server and local grid
        // settings above.
        if (propertyName.equals(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Show.getName())) {
          GridPainter.getServerInstance().setShowVirtualPrintArea(WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Show));
          GridPainter.getLocalInstance().setShowVirtualPrintArea(WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Show));
        }

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Width.getName())) {
          GridPainter.getServerInstance().setVirtualPrintAreaWidth(WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Width));
          GridPainter.getLocalInstance().setVirtualPrintAreaWidth(WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Width));
        }

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Height.getName())) {
          GridPainter.getServerInstance().setVirtualPrintAreaHeight(WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Height));
          GridPainter.getLocalInstance().setVirtualPrintAreaHeight(WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Height));
        }


        // ----- Finally reset and enforce drawing draw surface -----

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.ProcessWorkflowConnectorLinks.getName())) {
          forceTechnicalWorkflowsModelReload();
          refreshCurrentDesigner();
        }
        else {
          DrawSurface currentDesigner = getCurrentDiagramSurface();
          if (currentDesigner != null) {
            currentDesigner.repaint();
            ObservationManager.notifySync("birdview_update", currentDesigner);
          }
        }

        // ----- Tool pane settings -----

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.ToolPane_OnlyOneGroupExpanded.getName())) {
          ObservationManager.notifySync(ToolButtonPane.ONLY_ONE_GROUP_EXPANDED_CHANGE_EVENT);
        }

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.ToolPane_ShowIcon.getName())) {
          ObservationManager.notifySync(ToolButtonPane.SHOW_ICON_CHANGE_EVENT);
        }

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.ToolPane_ShowLabel.getName())) {
          ObservationManager.notifySync(ToolButtonPane.SHOW_LABEL_CHANGE_EVENT);
        }

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.ToolPane_LabelAlignment.getName())) {
          ObservationManager.notifySync(ToolButtonPane.LABEL_ALIGNMENT_CHANGE_EVENT);
        }

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.ToolPane_LabelSize.getName())) {
          ObservationManager.notifySync(ToolButtonPane.LABEL_SIZE_CHANGE_EVENT);
        }

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.ToolPane_LabelColor.getName())) {
          ObservationManager.notifySync(ToolButtonPane.LABEL_COLOR_CHANGE_EVENT);
        }

        if (propertyName.equals(WorkbenchDiagramDesignerOptions.ToolPane_ShowToolTip.getName())) {
          ObservationManager.notifySync(ToolButtonPane.SHOW_TOOLTIP_CHANGE_EVENT);
        }

        // Reload designer trees to reflect editing layout options.
        if (propertyName.equals(SystemUserOptions.DefaultFontSize.getName())) {
            ObservationManager.notifySync(WorkflowTreeNodeRenderer.LABEL_SIZE_CHANGE_EVENT);
            reloadWorkflowTree(getServerWorkflowTree());
            reloadWorkflowTree(getLocalWorkflowTree());
        }

      }
    }
  }

  @Override
  public String getComponentName() {
    return "Workflow";
  }

  private UsersTree getTree() {
    return tree;
  }

  /**
   * Clears the users tree and its group list, splits the user list into groups and users while
   * skipping null entries, adds groups before users and reloads the model; needs the tree created
   * for special users.
   */
  public void loadTree() {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("loadTree()");
    }

    getTree().getTreeModel().deleteAllNodes();
    getTree().getUserGroups().clear();

    List<IBISUserEntity> users = new ArrayList<>();
    List<IBISUserEntity> groups = new ArrayList<>();

    List<IBISUserEntity> userAndGroups = UserConfigPanel.getUserList();

    for (IBISUserEntity entity : userAndGroups) {
      if (entity != null) {
        if (UsersTree.isUserGroupEntity(entity)) {
          groups.add(entity);

        } else {
          users.add(entity);
        }
      }
    }

    getTree().addUsersOrGroups(groups); // first the groups
    getTree().addUsersOrGroups(users);

    getTree().getTreeModel().reload();
  }


  @Override
  public Character getTabIconFileName() {
    return '\uf53f';
  }
}
