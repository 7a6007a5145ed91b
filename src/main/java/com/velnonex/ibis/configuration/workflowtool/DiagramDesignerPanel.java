/*
 * Builds the diagram designer area: a top bar and a local toolbar sit above a card stack, and a
 * status panel sits below it. The stack holds a view card and an edit card for each diagram kind,
 * plus a placeholder card. Each card's name is the decimal string of an int constant.
 * getDiagramCardIndex turns a workflow's type and read-only flag into a card number,
 * showWorkflowCard switches to that card and rebuilds the toolbars, and the is*View/is*Edit checks
 * parse the shown card's name back into a number to find the current draw surface. Twelve toolset
 * actions are created lazily, find their target surface at run time, and have their enabled state
 * recomputed after card switches and after completed undo, redo and navigation. Subclasses supply
 * updateGlobalToolbar.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.factories.PanelFactory;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.KeyStrokeBinder;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramAutoLayoutAction;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramCopyAction;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramCutAction;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPasteAction;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPublishAction;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramRedoAction;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramUndoAction;
import com.velnonex.ibis.configuration.workflowtool.actions.NavigateBackAction;
import com.velnonex.ibis.configuration.workflowtool.actions.NavigateForwardAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDiagramTemplatesPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDReportsTreeForDragAndDropToolPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDToolsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDTreeForDragAndDrop;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDView;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramToolsPane;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramView;
import com.velnonex.ibis.configuration.workflowtool.designer.DesignerToolWindowManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.actions.DiagramZoomInAction;
import com.velnonex.ibis.configuration.workflowtool.designer.actions.DiagramZoomOutAction;
import com.velnonex.ibis.configuration.workflowtool.designer.actions.DiagramZoomResetAction;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.ValidationResultsToolPane;
import com.velnonex.ibis.configuration.workflowtool.el.ELDefinitionsToolPane;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramEdit;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramToolsPane;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramView;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramWorkflowTreeForDragAndDrop;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapEdit;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapToolsPane;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapView;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapWorkflowTreeForDragAndDrop;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramEdit;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramToolsPane;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramView;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramWorkflowTreeForDragAndDrop;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.LocalWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTest;
import com.velnonex.ibis.configuration.workflowtool.twf.FavouriteModulesTreeForDragAndDrop;
import com.velnonex.ibis.configuration.workflowtool.twf.LocalModulesTreeForDragAndDrop;
import com.velnonex.ibis.configuration.workflowtool.twf.ServerModulesTreeForDragAndDrop;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowToolsPane;
import com.velnonex.ibis.configuration.workflowtool.twf.VariablesDefinitionToolPane;
import com.velnonex.ibis.configuration.workflowtool.twf.WorkflowSchemasToolPane;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsToolPane;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoManager;

import org.noos.xing.mydoggy.ToolWindowAnchor;

/**
 * This class represents the shared panels and components of the diagram designer.
 */
public abstract class DiagramDesignerPanel extends IBISJPanel {

	private static final IBISTracer TRACER = IBISTracer.getTracer(DiagramDesignerPanel.class);
	/**
	 * Language key for the favourites tab title. The module-tree factory also passes the same text
	 * as a literal when it names the favourites tree.
	 */
	private static final String TABBED_PANE_FAVOURITE = "FavouriteModules";
	/**
	 * Card number of the placeholder card, named "-1". getDiagramCardIndex never returns it; only
	 * showNoDiagram selects it, and getCurrentDiagramSurface yields null while it is shown.
	 */
	private static final int NO_DIAGRAM_VIEW = -1;
	/**
	 * Card numbers are used only through Integer.toString as card names, so they must stay
	 * distinct. In each view/edit pair the edit number is the view number plus one. The numbers in
	 * the gaps (2, 3, 8, 9, 14, 15) are not used here.
	 */
	private static final int TECHNICAL_WORKFLOW_VIEW = 0;
	private static final int TECHNICAL_WORKFLOW_EDIT = 1;
	private static final int ORGANIGRAM_VIEW = 4;
	private static final int ORGANIGRAM_EDIT = 5;
	private static final int SYSTEM_DIAGRAM_VIEW = 6;
	private static final int SYSTEM_DIAGRAM_EDIT = 7;
	private static final int RESOURCE_DIAGRAM_VIEW = 10;
	private static final int RESOURCE_DIAGRAM_EDIT = 11;
	private static final int BPD_VIEW = 12;
	private static final int BPD_EDIT = 13;
	private static final int PROCESS_MAP_VIEW = 16;
	private static final int PROCESS_MAP_EDIT = 17;
	/**
	 * Tool-window ids shared by several edit managers. The same id appears once in each manager,
	 * so each manager can persist and restore the window under the same key.
	 */
	private static final String DESIGNER_TOOLS_WINDOW = "Designer.ToolsWindow";
	private static final String DESIGNER_LINKS_WINDOW = "Designer.LinksWindow";
	private static final String DESIGNER_VALIDATION_RESULT_WINDOW = "Designer.ValidationResultWindow";
	/**
	 * Language key whose text is prefixed to the current user name to label the root of each
	 * diagram-link tree.
	 */
	private static final String WORKFLOW_FROM_USER = "WorkflowFromUser";
	private static final String USER_WORKFLOW_TREE_INFO = "UserWorkflowTreeInfo";
	/**
	 * UIManager colour keys for the raised bevel border drawn around each diagram-link tree pane.
	 */
	private static final String TABBED_PANE_HIGHLIGHT = "TabbedPane.highlight";
	private static final String TABBED_PANE_DARK_SHADOW = "TabbedPane.darkShadow";
	/**
	 * Asked by showWorkflowCard whether the workflow tab is selected; only then is the suite's
	 * menu and toolbar switched.
	 */
	private final IBISConfigurationSuite ibisConfigurationSuite;
	/**
	 * Returned to the back and forward navigation actions through their getNavigationManager
	 * hooks.
	 */
	private final NavigationManager navigationManager;
	/**
	 * The local toolbar. initializeLocalToolBar clears and refills it each time, so it has no
	 * fixed set of buttons.
	 */
	private final IBISJToolBar toolBar;
	private final WorkflowTopBarPanel workflowTopBarPanel;
	/**
	 * Card stack whose shown card decides the current draw surface. persistPanelState,
	 * restoreDiagramWorkspaceSettings and destruct all walk its children.
	 */
	private final CardLayoutPanel drawPanels;
	/**
	 * Immutable list of all twelve actions. It is used for keyboard bindings and for
	 * enable/disable passes. List.of rejects null elements, so every lazy getter feeding it must
	 * return an instance.
	 */
	private final List<AbstractToolsetAction> designerActions;
	/**
	 * Content of the placeholder card. showNoDiagram tells it which tree node to describe.
	 */
	private NoDiagramInView noDiagramInView;
	private ProcessMapEdit drawPanelProcessMapEdit;
	private ProcessMapWorkflowTreeForDragAndDrop processMapWorkflowTreeForDragAndDrop;
	/**
	 * Built by the process map view factory but shown in the edit manager's links window. The view
	 * card therefore has to be created before the edit card.
	 */
	private IBISJPanel processMapWorkflowTreeForDragAndDropPane;
	private ProcessMapView drawPanelProcessMapView;
	private BPDEdit drawPanelBPDEdit;
	private BPDTreeForDragAndDrop bpdLinkOtherDiagramsTreeForDragAndDrop;
	/**
	 * Built by the BPD view factory and reused as the links window of the BPD edit card, so the
	 * creation order of these two cards matters.
	 */
	private IBISJPanel bpdLinkOtherDiagramsTreeForDragAndDropPane;
	private BPDView drawPanelBPDView;
	private ConstraintsDiagramEdit drawPanelResourceDiagramEdit;
	private ConstraintsDiagramView drawPanelResourceDiagramView;
	private SystemDiagramEdit drawPanelSystemDiagramEdit;
	private SystemDiagramWorkflowTreeForDragAndDrop systemDiagramWorkflowTreeForDragAndDrop;
	/**
	 * Built by the system diagram view factory and reused as the links window of the system
	 * diagram edit card.
	 */
	private IBISJPanel systemDiagramWorkflowTreeForDragAndDropPane;
	private SystemDiagramView drawPanelSystemDiagramView;
	private OrganigramEdit drawPanelOrganigramEdit;
	private OrganigramWorkflowTreeForDragAndDrop organigramWorkflowTreeForDragAndDrop;
	/**
	 * Built by the organigram view factory and reused as the links window of the organigram edit
	 * card.
	 */
	private IBISJPanel organigramWorkflowTreeForDragAndDropPane;
	private OrganigramView drawPanelOrganigramView;
	private DrawPanel drawPanelTechnicalWorkflowEdit;
	private ServerModulesTreeForDragAndDrop twfServerModulesTreeForDragAndDrop;
	private LocalModulesTreeForDragAndDrop twfLocalModulesTreeForDragAndDrop;
	private FavouriteModulesTreeForDragAndDrop twfFavouriteModulesTreeForDragAndDrop;
	/**
	 * Tabbed pane holding the server, local and favourite module trees. It is built in the
	 * technical workflow view factory and shown only in the edit card's modules window. Its
	 * selected tab is saved by persistPanelState.
	 */
	private IBISJTabbedPane twfModuleTreesForDragAndDropPane;
	private DrawPanelTest drawPanelTechnicalWorkflowView;
	private DiagramPublishAction diagramPublishAction;
	private NavigateForwardAction navigateForwardAction;
	private NavigateBackAction navigateBackwardAction;
	private DiagramPasteAction diagramPasteAction;
	private DiagramCutAction diagramCutAction;
	private DiagramCopyAction diagramCopyAction;
	private DiagramAutoLayoutAction autoLayoutAction;
	private DiagramUndoAction undoAction;
	private DiagramRedoAction redoAction;
	private DiagramZoomInAction zoomInAction;
	private DiagramZoomOutAction zoomOutAction;
	private DiagramZoomResetAction zoomResetAction;
	/**
	 * Created on first use by getUndoManager. The undo and redo actions get it through their
	 * hooks.
	 */
	private UndoManager undoManager;

	DiagramDesignerPanel(IBISConfigurationSuite ibisConfigurationSuite, NavigationManager navigationManager) {
		// BorderLayout holds the top panel in NORTH, the card stack in CENTER and the status panel
		// in SOUTH.
		super(new BorderLayout());
		this.ibisConfigurationSuite = ibisConfigurationSuite;
		this.navigationManager = navigationManager;

		this.toolBar = IBISComponentFactory.createToolBar().withName("Toolbar");
		// Five-pixel margin on all sides. The toolbar is fixed in place and draws no border of its
		// own.
		this.toolBar.setMargin(new Insets(5, 5, 5, 5));
		this.toolBar.setFloatable(false);
		this.toolBar.setBorderPainted(false);
		this.workflowTopBarPanel = new WorkflowTopBarPanel();

		IBISJPanel topPanel = new IBISJPanel(new BorderLayout());
		topPanel.add(this.workflowTopBarPanel, BorderLayout.NORTH);
		topPanel.add(this.toolBar, BorderLayout.SOUTH);

		// Builds every card, which also creates all draw surfaces, trees and tool windows and
		// loads the trees. Every draw-panel getter returns non-null from this point until
		// destruct.
		this.drawPanels = createDrawCardPanel();
		WorkflowStatusPanel workflowStatusPanel = new WorkflowStatusPanel();
		add(topPanel, BorderLayout.NORTH);
		add(drawPanels, BorderLayout.CENTER);
		add(workflowStatusPanel, BorderLayout.SOUTH);
		// Calling each getter here forces every action to be created now. The list's order is the
		// order in which enabled states are recomputed and keys are bound.
		this.designerActions = List.of(getAutoLayoutAction(), getDiagramCopyAction(),
				getDiagramCutAction(), getDiagramPasteAction(), getDiagramPublishAction(), getNavigateBackAction(),
				getNavigateForwardAction(), getRedoAction(), getUndoAction(), getZoomInAction(), getZoomOutAction(),
				getZoomResetAction());
		// Binds the action keystrokes on each card component with
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT. The shortcuts therefore fire whenever focus is
		// anywhere inside that card. Children that are not JComponents are skipped.
		Arrays.stream(drawPanels.getComponents())
				.filter(JComponent.class::isInstance).forEach(component -> new KeyStrokeBinder()
						.registerKeyBindings((JComponent) component, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, designerActions));
	}

	/**
	 * Adds each card under its number's string, for example BPD_EDIT becomes card "13". Each view
	 * card is added before its edit card because the view factory creates the tree pane or tabbed
	 * pane that the edit factory puts into a tool window. Reversing a pair would hand null to
	 * addToolWindow.
	 */
	private CardLayoutPanel createDrawCardPanel() {
		CardLayoutPanel panel = new CardLayoutPanel(0, 0);
		panel.addCard(createTWFViewComponent(), Integer.toString(TECHNICAL_WORKFLOW_VIEW));
		panel.addCard(createTWFEditComponent(), Integer.toString(TECHNICAL_WORKFLOW_EDIT));
		panel.addCard(createOrganigramViewComponent(), Integer.toString(ORGANIGRAM_VIEW));
		panel.addCard(createOrganigramEditComponent(), Integer.toString(ORGANIGRAM_EDIT));
		panel.addCard(createSystemDiagramViewComponent(), Integer.toString(SYSTEM_DIAGRAM_VIEW));
		panel.addCard(createSystemDiagramEditComponent(), Integer.toString(SYSTEM_DIAGRAM_EDIT));
		panel.addCard(createResourceDiagramViewComponent(), Integer.toString(RESOURCE_DIAGRAM_VIEW));
		panel.addCard(createResourceDiagramEditComponent(), Integer.toString(RESOURCE_DIAGRAM_EDIT));
		panel.addCard(createNoDiagramInViewComponent(), Integer.toString(NO_DIAGRAM_VIEW));
		panel.addCard(createBPDViewComponent(), Integer.toString(BPD_VIEW));
		panel.addCard(createBPDEditComponent(), Integer.toString(BPD_EDIT));
		panel.addCard(createProcessMapViewComponent(), Integer.toString(PROCESS_MAP_VIEW));
		panel.addCard(createProcessMapEditComponent(), Integer.toString(PROCESS_MAP_EDIT));
		return panel;
	}

	/**
	 * Wraps the placeholder in a scroll pane whose scroll bars move 50 units per step in both
	 * directions. The default step would be slow for a large panel.
	 */
	private Component createNoDiagramInViewComponent() {
		this.noDiagramInView = new NoDiagramInView();
		JScrollPane noDiagramInViewComponent = ScrollPaneFactory.createScrollPane(this.noDiagramInView);
		this.noDiagramInView.setComponentName("NoDiagramInView");
		noDiagramInViewComponent.getHorizontalScrollBar().setUnitIncrement(50);
		noDiagramInViewComponent.getVerticalScrollBar().setUnitIncrement(50);
		return noDiagramInViewComponent;
	}

	/**
	 * Edit card for process maps. It has a tools window tied to the edit surface, a links window
	 * reusing the drag-and-drop pane from the view factory, and a validation window anchored at
	 * the bottom. Its layout is kept in its own workspace file.
	 */
	private Component createProcessMapEditComponent() {
		this.drawPanelProcessMapEdit = new ProcessMapEdit();
		DesignerToolWindowManager processMapEditComponent = new DesignerToolWindowManager("processmap_edit_workspace.xml");
		processMapEditComponent.setComponentName("ProcessMapEdit");
		processMapEditComponent.setDrawSurface(this.drawPanelProcessMapEdit);
		processMapEditComponent.addToolWindow(DESIGNER_TOOLS_WINDOW, DiagramPopupHelper.PROCESSMAP_IMAGEICON, new ProcessMapToolsPane(this.drawPanelProcessMapEdit));
		processMapEditComponent.addToolWindow(DESIGNER_LINKS_WINDOW, ImageServer.getInstance().getImageIcon("16x16/colored/tabbar_links_16.png"), this.processMapWorkflowTreeForDragAndDropPane);
		processMapEditComponent.addToolWindow(DESIGNER_VALIDATION_RESULT_WINDOW, ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_validation-results_16.png"), new ValidationResultsToolPane(this.drawPanelProcessMapEdit), ToolWindowAnchor.BOTTOM);
		return processMapEditComponent;
	}

	private Component createProcessMapViewComponent() {
		// The tree's root label is the localised prefix followed by the current user's name.
		this.processMapWorkflowTreeForDragAndDrop = new ProcessMapWorkflowTreeForDragAndDrop(getLangString(WORKFLOW_FROM_USER) + CurrentUser.getName());
		Border border = BorderFactory.createBevelBorder(BevelBorder.RAISED, UIManager.getColor(TABBED_PANE_HIGHLIGHT), UIManager.getColor(TABBED_PANE_DARK_SHADOW));
		this.processMapWorkflowTreeForDragAndDropPane = PanelFactory.createScrollableInfoPanel("ProcessMapTreeForDND", getLangString(USER_WORKFLOW_TREE_INFO), this.processMapWorkflowTreeForDragAndDrop, border);
		// Fills the tree right away, before any card is shown, so the links window already has
		// content.
		reloadWorkflowTree(this.processMapWorkflowTreeForDragAndDrop);
		this.drawPanelProcessMapView = new ProcessMapView();
		// The view card's manager gets a draw surface but no tool windows.
		DesignerToolWindowManager processMapViewComponent = new DesignerToolWindowManager("processmap_view_workspace.xml");
		processMapViewComponent.setComponentName("ProcessMapView");
		processMapViewComponent.setDrawSurface(this.drawPanelProcessMapView);
		return processMapViewComponent;
	}

	/**
	 * Edit card for BPD diagrams, with five tool windows: tools, links to other diagrams, links to
	 * reports, diagram templates, and validation results at the bottom. The links pane is the one
	 * built by createBPDViewComponent.
	 */
	private Component createBPDEditComponent() {
		this.drawPanelBPDEdit = new BPDEdit();
		DesignerToolWindowManager bpdEditComponent = new DesignerToolWindowManager("bpd_edit_workspace.xml");
		bpdEditComponent.setComponentName("BPDEdit");
		bpdEditComponent.setDrawSurface(this.drawPanelBPDEdit);
		bpdEditComponent.addToolWindow(DESIGNER_TOOLS_WINDOW, DiagramPopupHelper.BPD_IMAGEICON, new BPDToolsPane(this.drawPanelBPDEdit));
		bpdEditComponent.addToolWindow(DESIGNER_LINKS_WINDOW, ImageServer.getInstance().getImageIcon("16x16/colored/tabbar_links_16.png"), this.bpdLinkOtherDiagramsTreeForDragAndDropPane);
		bpdEditComponent.addToolWindow("Designer.LinkReportsWindow", ImageServer.getInstance().getImageIcon("16x16/colored/tabbar_links_reports_16.png"), new BPDReportsTreeForDragAndDropToolPane(this.drawPanelBPDEdit));
		bpdEditComponent.addToolWindow("BPD.PatternWindow", ImageServer.getInstance().getImageIcon("16x16/colored/tabbar_diagram-templates_16.png"), new BPDDiagramTemplatesPane(this.drawPanelBPDEdit));
		bpdEditComponent.addToolWindow(DESIGNER_VALIDATION_RESULT_WINDOW, ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_validation-results_16.png"), new ValidationResultsToolPane(this.drawPanelBPDEdit), ToolWindowAnchor.BOTTOM);
		return bpdEditComponent;
	}

	/**
	 * Builds the BPD link tree and its pane for the edit card, loads the tree, and returns a view
	 * manager that gets no tool windows.
	 */
	private Component createBPDViewComponent() {
		this.bpdLinkOtherDiagramsTreeForDragAndDrop = new BPDTreeForDragAndDrop(getLangString(WORKFLOW_FROM_USER) + CurrentUser.getName());
		Border border = BorderFactory.createBevelBorder(BevelBorder.RAISED, UIManager.getColor(TABBED_PANE_HIGHLIGHT), UIManager.getColor(TABBED_PANE_DARK_SHADOW));
		this.bpdLinkOtherDiagramsTreeForDragAndDropPane = PanelFactory.createScrollableInfoPanel("BPDLinkTreeForDND", getLangString(USER_WORKFLOW_TREE_INFO), this.bpdLinkOtherDiagramsTreeForDragAndDrop, border);
		reloadWorkflowTree(this.bpdLinkOtherDiagramsTreeForDragAndDrop);
		this.drawPanelBPDView = new BPDView();
		DesignerToolWindowManager bpdViewComponent = new DesignerToolWindowManager("bpd_view_workspace.xml");
		bpdViewComponent.setName("BPDView");
		bpdViewComponent.setDrawSurface(this.drawPanelBPDView);
		return bpdViewComponent;
	}

	/**
	 * Resource diagrams are drawn with the constraints diagram edit surface. Unlike the other edit
	 * cards, this one has no links window, only tools and bottom-anchored validation results.
	 */
	private Component createResourceDiagramEditComponent() {
		this.drawPanelResourceDiagramEdit = new ConstraintsDiagramEdit();
		DesignerToolWindowManager resourceDiagramEditComponent = new DesignerToolWindowManager("ressource_diagram_edit_workspace.xml");
		resourceDiagramEditComponent.setComponentName("ResourceDiagramEdit");
		resourceDiagramEditComponent.setDrawSurface(this.drawPanelResourceDiagramEdit);
		resourceDiagramEditComponent.addToolWindow(DESIGNER_TOOLS_WINDOW, DiagramPopupHelper.RESOURCEDIAGRAM_IMAGEICON, new ConstraintsDiagramToolsPane(this.drawPanelResourceDiagramEdit));
		resourceDiagramEditComponent.addToolWindow(DESIGNER_VALIDATION_RESULT_WINDOW, ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_validation-results_16.png"), new ValidationResultsToolPane(this.drawPanelResourceDiagramEdit), ToolWindowAnchor.BOTTOM);
		return resourceDiagramEditComponent;
	}

	/**
	 * View card for resource diagrams. It has just the constraints diagram view surface and its
	 * own workspace file.
	 */
	private Component createResourceDiagramViewComponent() {
		this.drawPanelResourceDiagramView = new ConstraintsDiagramView();
		DesignerToolWindowManager resourceDiagramViewComponent = new DesignerToolWindowManager("ressource_diagram_view_workspace.xml");
		resourceDiagramViewComponent.setComponentName("ResourceDiagramView");
		resourceDiagramViewComponent.setDrawSurface(this.drawPanelResourceDiagramView);
		return resourceDiagramViewComponent;
	}

	/**
	 * Edit card for system diagrams. Its links window reuses the tree pane built by
	 * createSystemDiagramViewComponent.
	 */
	private Component createSystemDiagramEditComponent() {
		this.drawPanelSystemDiagramEdit = new SystemDiagramEdit();
		DesignerToolWindowManager systemDiagramEditComponent = new DesignerToolWindowManager("sd_edit_workspace.xml");
		systemDiagramEditComponent.setComponentName("SystemDiagramEdit");
		systemDiagramEditComponent.setDrawSurface(this.drawPanelSystemDiagramEdit);
		systemDiagramEditComponent.addToolWindow(DESIGNER_TOOLS_WINDOW, DiagramPopupHelper.SD_IMAGEICON, new SystemDiagramToolsPane(this.drawPanelSystemDiagramEdit));
		systemDiagramEditComponent.addToolWindow(DESIGNER_LINKS_WINDOW, ImageServer.getInstance().getImageIcon("16x16/colored/tabbar_links_16.png"), this.systemDiagramWorkflowTreeForDragAndDropPane);
		systemDiagramEditComponent.addToolWindow(DESIGNER_VALIDATION_RESULT_WINDOW, ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_validation-results_16.png"), new ValidationResultsToolPane(this.drawPanelSystemDiagramEdit), ToolWindowAnchor.BOTTOM);
		return systemDiagramEditComponent;
	}

	/**
	 * Builds and loads the system diagram link tree for the edit card, then returns a view manager
	 * that gets no tool windows.
	 */
	private Component createSystemDiagramViewComponent() {
		this.systemDiagramWorkflowTreeForDragAndDrop = new SystemDiagramWorkflowTreeForDragAndDrop(getLangString(WORKFLOW_FROM_USER) + CurrentUser.getName());
		Border border = BorderFactory.createBevelBorder(BevelBorder.RAISED, UIManager.getColor(TABBED_PANE_HIGHLIGHT), UIManager.getColor(TABBED_PANE_DARK_SHADOW));
		this.systemDiagramWorkflowTreeForDragAndDropPane = PanelFactory.createScrollableInfoPanel("SystemDiamgramTreeForDND", getLangString(USER_WORKFLOW_TREE_INFO), this.systemDiagramWorkflowTreeForDragAndDrop, border);
		reloadWorkflowTree(this.systemDiagramWorkflowTreeForDragAndDrop);
		this.drawPanelSystemDiagramView = new SystemDiagramView();
		DesignerToolWindowManager systemDiagramViewComponent = new DesignerToolWindowManager("sd_view_workspace.xml");
		systemDiagramViewComponent.setDrawSurface(this.drawPanelSystemDiagramView);
		return systemDiagramViewComponent;
	}

	/**
	 * Edit card for organigrams. Its links window reuses the tree pane built by
	 * createOrganigramViewComponent.
	 */
	private Component createOrganigramEditComponent() {
		this.drawPanelOrganigramEdit = new OrganigramEdit();
		DesignerToolWindowManager organigramEditComponent = new DesignerToolWindowManager("organigram_edit_workspace.xml");
		organigramEditComponent.setComponentName("OrganigramEdit");
		organigramEditComponent.setDrawSurface(this.drawPanelOrganigramEdit);
		organigramEditComponent.addToolWindow(DESIGNER_TOOLS_WINDOW, DiagramPopupHelper.ORGANIGRAM_IMAGEICON, new OrganigramToolsPane(this.drawPanelOrganigramEdit));
		organigramEditComponent.addToolWindow(DESIGNER_LINKS_WINDOW, ImageServer.getInstance().getImageIcon("16x16/colored/tabbar_links_16.png"), this.organigramWorkflowTreeForDragAndDropPane);
		organigramEditComponent.addToolWindow(DESIGNER_VALIDATION_RESULT_WINDOW, ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_validation-results_16.png"), new ValidationResultsToolPane(this.drawPanelOrganigramEdit), ToolWindowAnchor.BOTTOM);
		return organigramEditComponent;
	}

	/**
	 * Builds and loads the organigram link tree used by the edit card, then returns a view manager
	 * that gets no tool windows.
	 */
	private Component createOrganigramViewComponent() {
		this.organigramWorkflowTreeForDragAndDrop = new OrganigramWorkflowTreeForDragAndDrop(getLangString(WORKFLOW_FROM_USER) + CurrentUser.getName());
		Border border = BorderFactory.createBevelBorder(BevelBorder.RAISED, UIManager.getColor(TABBED_PANE_HIGHLIGHT), UIManager.getColor(TABBED_PANE_DARK_SHADOW));
		this.organigramWorkflowTreeForDragAndDropPane = PanelFactory.createScrollableInfoPanel("OrganigramTreeForDND", getLangString(USER_WORKFLOW_TREE_INFO), this.organigramWorkflowTreeForDragAndDrop, border);
		reloadWorkflowTree(this.organigramWorkflowTreeForDragAndDrop);
		this.drawPanelOrganigramView = new OrganigramView();
		DesignerToolWindowManager organigramViewComponent = new DesignerToolWindowManager("organigram_view_workspace.xml");
		organigramViewComponent.setComponentName("OrganigramView");
		organigramViewComponent.setDrawSurface(this.drawPanelOrganigramView);
		return organigramViewComponent;
	}

	/**
	 * Edit card for technical workflows. Its modules window reuses the tabbed pane built by
	 * createTWFViewComponent. All the panes here are created in WizardMode.EDIT.
	 */
	private Component createTWFEditComponent() {
		this.drawPanelTechnicalWorkflowEdit = new DrawPanel();
		DesignerToolWindowManager twfEditComponent = new DesignerToolWindowManager("twf_edit_workspace.xml");
		twfEditComponent.setComponentName("TWFDiagramEdit");
		twfEditComponent.setDrawSurface(this.drawPanelTechnicalWorkflowEdit);
		twfEditComponent.addToolWindow(DESIGNER_TOOLS_WINDOW, DiagramPopupHelper.TWF_IMAGEICON, new TechnicalWorkflowToolsPane(this.drawPanelTechnicalWorkflowEdit));
		twfEditComponent.addToolWindow("Designer.ModulesWindow", ImageServer.getInstance().getImageIcon("16x16/colored/tabbar_modules_16.png"), this.twfModuleTreesForDragAndDropPane);
		// The EL window is added only when the current user may use this plugin, so the set of
		// tool windows can differ between users.
		if(CurrentUser.canUsePlugin("Web Services Connector")) {
			twfEditComponent.addToolWindow("Designer.ELWindow", ImageServer.getInstance().getImageIcon("16x16/colored/edit_webservices_16.png"), new ELDefinitionsToolPane(this.drawPanelTechnicalWorkflowEdit, WizardMode.EDIT));
		}
		twfEditComponent.addToolWindow("Designer.VariablesDefinition", ImageServer.getInstance().getImageIcon("16x16/colored/variable_16.png"), new VariablesDefinitionToolPane(this.drawPanelTechnicalWorkflowEdit, WizardMode.EDIT));
		twfEditComponent.addToolWindow("Designer.SchemaDefinition", ImageServer.getInstance().getImageIcon("16x16/colored/icon_schemas_16.png"), new WorkflowSchemasToolPane(this.drawPanelTechnicalWorkflowEdit, WizardMode.EDIT));
		// The unit tests window is likewise added only when the user may use this plugin.
		if(CurrentUser.canUsePlugin("Unit Tests")) {
			twfEditComponent.addToolWindow( "Designer.UnitTests", ImageServer.getInstance().getImageIcon("16x16/colored/icon_unittest_16.png"), new UnitTestsToolPane(this.drawPanelTechnicalWorkflowEdit, WizardMode.EDIT));
		}
		twfEditComponent.addToolWindow(DESIGNER_VALIDATION_RESULT_WINDOW, ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_validation-results_16.png"), new ValidationResultsToolPane(this.drawPanelTechnicalWorkflowEdit), ToolWindowAnchor.BOTTOM);
		return twfEditComponent;
	}

	/**
	 * Builds the three module trees and their tabbed pane for the edit card's modules window, and
	 * loads all three. It then returns the technical workflow view manager, whose panes are
	 * created in WizardMode.VIEW. This manager gets no tools, modules or validation window.
	 */
	private Component createTWFViewComponent() {
		this.twfServerModulesTreeForDragAndDrop = new ServerModulesTreeForDragAndDrop(getLangString("UserModules"));
		TreeDecorator serverModuleTreeDecorator = new TreeDecorator(this.twfServerModulesTreeForDragAndDrop);
		IBISJPanel serverModuleTreeForDragAndDropPane = PanelFactory.createScrollableInfoPanel("ServerModuleTreeForDND", getLangString("UserModuleTreeInfo"), serverModuleTreeDecorator);
		this.twfLocalModulesTreeForDragAndDrop = new LocalModulesTreeForDragAndDrop(getLangString("WorkingDirectory"));
		TreeDecorator localModuleTreeDecorator = new TreeDecorator(this.twfLocalModulesTreeForDragAndDrop);
		IBISJPanel localModuleTreeForDragAndDropPane = PanelFactory.createScrollableInfoPanel("LocalModuleTreeForDND", getLangString("UserWorkingWorkflowTreeInfo"), localModuleTreeDecorator);
		this.twfFavouriteModulesTreeForDragAndDrop = new FavouriteModulesTreeForDragAndDrop(getLangString("FavouriteModules"));
		TreeDecorator favouriteModuleTreeDecorator = new TreeDecorator(this.twfFavouriteModulesTreeForDragAndDrop);
		IBISJPanel favouriteModuleTreeForDragAndDropPane = PanelFactory.createScrollableInfoPanel("FavouriteModuleTreeForDND", getLangString("UserFavouriteModuleTreeInfo"), favouriteModuleTreeDecorator);
		// The tab order is fixed as server (index 0), local (1) and favourites (2). The stored tab
		// index relies on this order.
		this.twfModuleTreesForDragAndDropPane = IBISComponentFactory.createTabbedPane(1, 1).withName("TWFModuleTreesForDragAndDrop");
		this.twfModuleTreesForDragAndDropPane.addTab(getLangString("ServerWorkflowTree"), ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SERVER), serverModuleTreeForDragAndDropPane);
		this.twfModuleTreesForDragAndDropPane.addTab(getLangString("LocalWorkflowTree"), ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_LOCAL), localModuleTreeForDragAndDropPane);
		this.twfModuleTreesForDragAndDropPane.addTab(getLangString(TABBED_PANE_FAVOURITE), ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_favourites_16.png"), favouriteModuleTreeForDragAndDropPane);
		// Restores the tab index that persistPanelState last stored under
		// LastModulesTabbedPaneIdx.
		this.twfModuleTreesForDragAndDropPane.setSelectedIndex(WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.LastModulesTabbedPaneIdx));

		// Loads the trees after they are placed in their panes: the server tree from local files,
		// the local tree for the current user, group and super group, and the favourites tree.
		ModuleEditorPanel.reloadServerModuleTreeFromLocalFiles(this.twfServerModulesTreeForDragAndDrop);
		this.twfLocalModulesTreeForDragAndDrop.openLocalModules(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
		ModuleEditorPanel.reloadFavouriteModuleTreeFromLocalFiles(this.twfFavouriteModulesTreeForDragAndDrop, null, true);

		this.drawPanelTechnicalWorkflowView = new DrawPanelTest();
		DesignerToolWindowManager twfViewComponent = new DesignerToolWindowManager("twf_view_workspace.xml");
		twfViewComponent.setComponentName("TWFDiagramView");
		twfViewComponent.setDrawSurface(this.drawPanelTechnicalWorkflowView);

		if(CurrentUser.canUsePlugin("Web Services Connector")) {
			twfViewComponent.addToolWindow("Designer.ELWindow", ImageServer.getInstance().getImageIcon("16x16/colored/edit_webservices_16.png"), new ELDefinitionsToolPane(this.drawPanelTechnicalWorkflowView, WizardMode.VIEW));
		}
		twfViewComponent.addToolWindow("Designer.VariablesDefinition", ImageServer.getInstance().getImageIcon("16x16/colored/variable_16.png"), new VariablesDefinitionToolPane(this.drawPanelTechnicalWorkflowView, WizardMode.VIEW));
		twfViewComponent.addToolWindow("Designer.SchemaDefinition", ImageServer.getInstance().getImageIcon("16x16/colored/icon_schemas_16.png"), new WorkflowSchemasToolPane(this.drawPanelTechnicalWorkflowView, WizardMode.VIEW));
		if(CurrentUser.canUsePlugin("Unit Tests")) {
			twfViewComponent.addToolWindow( "Designer.UnitTests", ImageServer.getInstance().getImageIcon("16x16/colored/icon_unittest_16.png"), new UnitTestsToolPane(this.drawPanelTechnicalWorkflowView, WizardMode.VIEW));
		}

		return twfViewComponent;
	}

	/**
	 * Reloads only the four diagram-link trees. The technical workflow module trees are not
	 * touched here.
	 */
	public void reloadServerWorkflowTrees() {
		reloadWorkflowTree(this.bpdLinkOtherDiagramsTreeForDragAndDrop);
		reloadWorkflowTree(this.organigramWorkflowTreeForDragAndDrop);
		reloadWorkflowTree(this.systemDiagramWorkflowTreeForDragAndDrop);
		reloadWorkflowTree(this.processMapWorkflowTreeForDragAndDrop);
	}

	/**
	 * Expansion state and the expanded version parents must be captured before the reload rebuilds
	 * the nodes. The version children are loaded again before the expansion state is restored, so
	 * that restoring has the reloaded nodes to expand.
	 */
	private void reloadWorkflowTree(BaseWorkflowTree workflowTree) {
		TRACER.debug("reloadWorkflowTree(workflowTree=" + workflowTree + ")");
		TreeState state = TreeUIUtil.saveTreeState(workflowTree);
		Set<TreePath> versionParentTreePaths = getVersionParentsTreePaths(workflowTree);

		// Local trees take local workflows. Every other tree takes the server workflows visible to
		// the current user, group and super group.
		if (workflowTree instanceof LocalWorkflowTree) {
			workflowTree.setLocalWorkflowsToTree();
		} else {
			workflowTree.setServerWorkflowsToTree(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
		}

		reloadVersionChildNodes(versionParentTreePaths, workflowTree);
		TreeUIUtil.restoreTreeState(workflowTree, state);
	}

	/**
	 * Applies only to server trees; every other tree gets an empty set. The method collects the
	 * parent path of each expanded node that is a workflow version. The set drops duplicates, so
	 * two expanded versions under the same workflow yield one path. Each expanded node is cast to
	 * WorkflowTreeNode, so such trees must hold only that node type.
	 */
	private Set<TreePath> getVersionParentsTreePaths(BaseWorkflowTree workflowTree) {
		if(!(workflowTree instanceof ServerWorkflowTree)) {
			return Collections.emptySet();
		}

		return Arrays.stream(TreeUIUtil.getExpandedTreePaths(workflowTree))
				.map(TreePath::getLastPathComponent)
				.map(WorkflowTreeNode.class::cast)
				.filter(WorkflowTreeNode::isWorkflowVersion)
				.map(workflowTreeNode -> TreeUtil.getTreePath((WorkflowTreeNode) workflowTreeNode.getParent()))
				.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * Does nothing for trees that are not server trees. Each saved path is converted and then
	 * looked up by names in the rebuilt tree. A path that fails either step, for example a
	 * workflow deleted on the server, is dropped at the null filters instead of failing the
	 * reload.
	 */
	private void reloadVersionChildNodes(Set<TreePath> versionParentTreePaths, BaseWorkflowTree workflowTree) {
		if(!(workflowTree instanceof ServerWorkflowTree)) {
			return;
		}

		versionParentTreePaths.stream()
				.map(TreeUtil::convert)
				.filter(Objects::nonNull)
				.map(treePath -> TreeUtil.findTreePathByNames(workflowTree, treePath))
				.filter(Objects::nonNull)
				.forEach(treePath -> {
					// The match is cast to ServerWorkflowTreeNode and its children are loaded from
					// the tree.
					ServerWorkflowTreeNode serverWorkflowTreeNode = (ServerWorkflowTreeNode) treePath.getLastPathComponent();
					serverWorkflowTreeNode.loadChildren(workflowTree);
				});
	}

	/**
	 * Delegates to BasePanel's shared lookup so every label in this panel uses the same language
	 * table.
	 */
	private String getLangString(String key) {
		return BasePanel.getLangString(key);
	}

	public WorkflowTopBarPanel getWorkflowTopBarPanel() {
		return this.workflowTopBarPanel;
	}

	/**
	 * These getters return the surfaces created during construction, or null once destruct has
	 * run.
	 */
	public DrawPanelTest getDrawPanelTechnicalWorkflowView() {
		return drawPanelTechnicalWorkflowView;
	}

	public DrawPanel getDrawPanelTechnicalWorkflowEdit() {
		return drawPanelTechnicalWorkflowEdit;
	}

	public OrganigramView getDrawPanelOrganigramView() {
		return drawPanelOrganigramView;
	}

	public OrganigramEdit getDrawPanelOrganigramEdit() {
		return drawPanelOrganigramEdit;
	}

	public SystemDiagramView getDrawPanelSystemDiagramView() {
		return drawPanelSystemDiagramView;
	}

	public SystemDiagramEdit getDrawPanelSystemDiagramEdit() {
		return drawPanelSystemDiagramEdit;
	}

	public ConstraintsDiagramView getDrawPanelResourceDiagramView() {
		return drawPanelResourceDiagramView;
	}

	public ConstraintsDiagramEdit getDrawPanelResourceDiagramEdit() {
		return drawPanelResourceDiagramEdit;
	}

	public BPDView getDrawPanelBPDView() {
		return drawPanelBPDView;
	}

	public BPDEdit getDrawPanelBPDEdit() {
		return drawPanelBPDEdit;
	}

	public ProcessMapView getDrawPanelProcessMapView() {
		return drawPanelProcessMapView;
	}

	public ProcessMapEdit getDrawPanelProcessMapEdit() {
		return drawPanelProcessMapEdit;
	}

	/**
	 * Parses the shown card's name back into a number. A null name or a non-numeric one returns
	 * false instead of throwing. For example, while "-1" is shown, only NO_DIAGRAM_VIEW matches.
	 */
	private boolean isCurrentCardSelected(final int card) {
		final String currentCardName = this.drawPanels.getCurrentCardName();
		if (currentCardName != null) {
			try {
				return Integer.parseInt(currentCardName) == card;
			} catch (NumberFormatException e) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Type tests run in order and the first match wins. Any type not listed falls back to the
	 * technical workflow cards. For example, a bpd workflow opened read-only gives 12 and opened
	 * for editing gives 13. NO_DIAGRAM_VIEW is never returned.
	 */
	public int getDiagramCardIndex(boolean readOnly, I_Workflow workflow) {
		if (workflow.isType("organigram")) {
			return readOnly ? ORGANIGRAM_VIEW : ORGANIGRAM_EDIT;
		}

		if (workflow.isType("systemdiagram")) {
			return readOnly ? SYSTEM_DIAGRAM_VIEW : SYSTEM_DIAGRAM_EDIT;
		}

		if (workflow.isType("constraintsdiagram")) {
			return readOnly ? RESOURCE_DIAGRAM_VIEW : RESOURCE_DIAGRAM_EDIT;
		}

		if (workflow.isType("bpd")) {
			return readOnly ? BPD_VIEW : BPD_EDIT;
		}

		if (workflow.isType("processmap")) {
			return readOnly ? PROCESS_MAP_VIEW : PROCESS_MAP_EDIT;
		}

		return readOnly ? TECHNICAL_WORKFLOW_VIEW : TECHNICAL_WORKFLOW_EDIT;
	}

	public void showWorkflowCard(final int workflowCardToShow) {
		TRACER.debug("showWorkflowCard(workflowCardToShow=" + workflowCardToShow + ")");
		// The card is switched, and the suite's menu and toolbar refreshed, only when the card
		// actually changes. The refresh also requires the workflow tab to be selected.
		if (!this.drawPanels.isCardShown(Integer.toString(workflowCardToShow))) {
			this.drawPanels.showCard(Integer.toString(workflowCardToShow));
			if (this.ibisConfigurationSuite.isTabbedPaneSelected(WorkflowPanel.class.getName())) {
				this.ibisConfigurationSuite.setMenuAndToolBar(WorkflowPanel.class.getName());
			}
		}
		// Both toolbars are rebuilt on every call, even when the card was already shown, so button
		// states follow the surface's current state.
		updateGlobalToolbar();
		updateLocalToolbar();
	}

	/**
	 * Rebuilds the local toolbar from scratch. The returned toolbar is not needed here.
	 */
	private void updateLocalToolbar() {
		initializeLocalToolBar();
	}

	/**
	 * Subclasses refresh toolbar content outside this panel.
	 */
	protected abstract void updateGlobalToolbar();

	/**
	 * Switches to the placeholder card before giving it the node, then synchronously notifies
	 * "birdview_update" observers with the placeholder as payload. During the switch the current
	 * surface is null, so no surface-specific buttons are added.
	 */
	public void showNoDiagram(final WorkflowTreeNode workflowTreeNode) {
		showWorkflowCard(NO_DIAGRAM_VIEW);
		this.noDiagramInView.setWorkflowNode(workflowTreeNode);
		ObservationManager.notifySync("birdview_update", this.noDiagramInView);
	}

	/**
	 * Checks the placeholder's node even when another card is shown. It is false only when the
	 * placeholder currently holds this node.
	 */
	public boolean isNotEmptyViewWithNode(final WorkflowTreeNode workflowTreeNode) {
		return !this.noDiagramInView.isThisWorkflowTreeNodeInDisplay(workflowTreeNode);
	}

	/**
	 * Saves every card's tool-window layout and the selected module tab, which
	 * createTWFViewComponent reads back. Call this before destruct, which nulls the tabbed pane.
	 */
	public void persistPanelState() {
		TRACER.debug("persistDiagramWorkspaceSettings()");
		Arrays.stream(this.drawPanels.getComponents())
				.filter(DesignerToolWindowManager.class::isInstance)
				.forEach(component -> ((DesignerToolWindowManager) component).persist());
		WorkSpace.setIntegerProperty(WorkbenchDiagramDesignerOptions.LastModulesTabbedPaneIdx, this.twfModuleTreesForDragAndDropPane.getSelectedIndex());
	}

	/**
	 * Restores only the tool-window layouts. The module tab index is restored once, during
	 * construction.
	 */
	public void restoreDiagramWorkspaceSettings() {
		TRACER.debug("restoreDiagramWorkspaceSettings()");
		Arrays.stream(this.drawPanels.getComponents())
				.filter(DesignerToolWindowManager.class::isInstance)
				.forEach(component -> ((DesignerToolWindowManager) component).restore());
	}

	/**
	 * Releases each tree pane before its tree, then the draw surfaces, then every tool-window
	 * manager in the stack, and finally the stack itself. Fields are nulled as they go, so later
	 * calls to reloadServerWorkflowTrees, persistPanelState or the getters see null. Destruct must
	 * be the last call on this panel.
	 */
	public void destruct() {
		Destructor.destruct(this.twfModuleTreesForDragAndDropPane);
		this.twfModuleTreesForDragAndDropPane = null;
		Destructor.destruct(this.twfServerModulesTreeForDragAndDrop);
		this.twfServerModulesTreeForDragAndDrop = null;
		Destructor.destruct(this.twfLocalModulesTreeForDragAndDrop);
		this.twfLocalModulesTreeForDragAndDrop = null;
		Destructor.destruct(this.twfFavouriteModulesTreeForDragAndDrop);
		this.twfFavouriteModulesTreeForDragAndDrop = null;
		Destructor.destruct(this.organigramWorkflowTreeForDragAndDropPane);
		this.organigramWorkflowTreeForDragAndDropPane = null;
		Destructor.destruct(this.organigramWorkflowTreeForDragAndDrop);
		this.organigramWorkflowTreeForDragAndDrop = null;
		Destructor.destruct(this.bpdLinkOtherDiagramsTreeForDragAndDropPane);
		this.bpdLinkOtherDiagramsTreeForDragAndDropPane = null;
		Destructor.destruct(this.bpdLinkOtherDiagramsTreeForDragAndDrop);
		this.bpdLinkOtherDiagramsTreeForDragAndDrop = null;
		Destructor.destruct(this.systemDiagramWorkflowTreeForDragAndDropPane);
		this.systemDiagramWorkflowTreeForDragAndDropPane = null;
		Destructor.destruct(this.systemDiagramWorkflowTreeForDragAndDrop);
		this.systemDiagramWorkflowTreeForDragAndDrop = null;
		Destructor.destruct(this.processMapWorkflowTreeForDragAndDropPane);
		this.processMapWorkflowTreeForDragAndDropPane = null;
		Destructor.destruct(this.processMapWorkflowTreeForDragAndDrop);
		this.processMapWorkflowTreeForDragAndDrop = null;
		Destructor.destruct(this.noDiagramInView);
		this.noDiagramInView = null;
		Destructor.destruct(this.drawPanelTechnicalWorkflowEdit);
		this.drawPanelTechnicalWorkflowEdit = null;
		Destructor.destruct(this.drawPanelTechnicalWorkflowView);
		this.drawPanelTechnicalWorkflowView = null;
		Destructor.destruct(this.drawPanelOrganigramView);
		this.drawPanelOrganigramView = null;
		Destructor.destruct(this.drawPanelOrganigramEdit);
		this.drawPanelOrganigramEdit = null;
		Destructor.destruct(this.drawPanelSystemDiagramView);
		this.drawPanelSystemDiagramView = null;
		Destructor.destruct(this.drawPanelSystemDiagramEdit);
		this.drawPanelSystemDiagramEdit = null;
		Destructor.destruct(this.drawPanelResourceDiagramView);
		this.drawPanelResourceDiagramView = null;
		Destructor.destruct(this.drawPanelResourceDiagramEdit);
		this.drawPanelResourceDiagramEdit = null;
		Destructor.destruct(this.drawPanelBPDView);
		this.drawPanelBPDView = null;
		Destructor.destruct(this.drawPanelBPDEdit);
		this.drawPanelBPDEdit = null;
		Destructor.destruct(this.drawPanelProcessMapView);
		this.drawPanelProcessMapView = null;
		Destructor.destruct(this.drawPanelProcessMapEdit);
		this.drawPanelProcessMapEdit = null;
		Arrays.stream(this.drawPanels.getComponents()).filter(DesignerToolWindowManager.class::isInstance).forEach(component -> Destructor.destruct((DesignerToolWindowManager) component));
		Destructor.destruct(this.drawPanels);
	}

	/**
	 * The module tree getters return null after destruct, like the draw surfaces.
	 */
	public ServerModulesTreeForDragAndDrop getTWFServerModulesTreeForDragAndDrop() {
		return twfServerModulesTreeForDragAndDrop;
	}

	public LocalModulesTreeForDragAndDrop getTWFLocalModulesTreeForDragAndDrop() {
		return twfLocalModulesTreeForDragAndDrop;
	}

	public FavouriteModulesTreeForDragAndDrop getTWFFavouriteModulesTreeForDragAndDrop() {
		return twfFavouriteModulesTreeForDragAndDrop;
	}

	/**
	 * Each of these checks compares the shown card with one constant through
	 * isCurrentCardSelected.
	 */
	public boolean isTechnicalWorkflowView() {
		return isCurrentCardSelected(TECHNICAL_WORKFLOW_VIEW);
	}

	public boolean isTechnicalWorkflowEdit() {
		return isCurrentCardSelected(TECHNICAL_WORKFLOW_EDIT);
	}

	public boolean isBPDView() {
		return isCurrentCardSelected(BPD_VIEW);
	}

	public boolean isBPDEdit() {
		return isCurrentCardSelected(BPD_EDIT);
	}

	public boolean isResourceDiagramView() {
		return isCurrentCardSelected(RESOURCE_DIAGRAM_VIEW);
	}

	public boolean isResourceDiagramEdit() {
		return isCurrentCardSelected(RESOURCE_DIAGRAM_EDIT);
	}

	public boolean isOrganigramView() {
		return isCurrentCardSelected(ORGANIGRAM_VIEW);
	}

	public boolean isOrganigramEdit() {
		return isCurrentCardSelected(ORGANIGRAM_EDIT);
	}

	public boolean isProcessMapView() {
		return isCurrentCardSelected(PROCESS_MAP_VIEW);
	}

	public boolean isProcessMapEdit() {
		return isCurrentCardSelected(PROCESS_MAP_EDIT);
	}

	public boolean isSystemDiagramView() {
		return isCurrentCardSelected(SYSTEM_DIAGRAM_VIEW);
	}

	public boolean isSystemDiagramEdit() {
		return isCurrentCardSelected(SYSTEM_DIAGRAM_EDIT);
	}

	/**
	 * Returns the current draw surface, which is visible for the user.
	 *
	 * @return the visible draw surface, or null if no diagram card is shown
	 */
	public DrawSurface getCurrentDiagramSurface() {
		// Only one card is shown at a time, so at most one check matches and the order of the
		// checks does not change the result. The placeholder card, or no card at all, falls
		// through to null.
		if (isTechnicalWorkflowEdit()) {
			return getDrawPanelTechnicalWorkflowEdit();
		} else if (isTechnicalWorkflowView()) {
			return getDrawPanelTechnicalWorkflowView();
		} else if (isOrganigramEdit()) {
			return getDrawPanelOrganigramEdit();
		} else if (isOrganigramView()) {
			return getDrawPanelOrganigramView();
		} else if (isSystemDiagramEdit()) {
			return getDrawPanelSystemDiagramEdit();
		} else if (isSystemDiagramView()) {
			return getDrawPanelSystemDiagramView();
		} else if (isResourceDiagramEdit()) {
			return getDrawPanelResourceDiagramEdit();
		} else if (isResourceDiagramView()) {
			return getDrawPanelResourceDiagramView();
		} else if (isBPDEdit()) {
			return getDrawPanelBPDEdit();
		} else if (isBPDView()) {
			return getDrawPanelBPDView();
		} else if(isProcessMapEdit()) {
			return getDrawPanelProcessMapEdit();
		} else if(isProcessMapView()) {
			return getDrawPanelProcessMapView();
		}

		return null;
	}

	public IBISJToolBar initializeLocalToolBar() {
		// Clears every button, including the previous surface's own items, before adding the
		// shared buttons in fixed groups separated by separators.
		this.toolBar.removeAll();
		this.toolBar.addOrNotActionButton(getDiagramPublishAction(), "Publish");
		this.toolBar.addSeparator();
		this.toolBar.addOrNotActionButton(getDiagramCopyAction(), "Copy");
		this.toolBar.addOrNotActionButton(getDiagramCutAction(), "Cut");
		this.toolBar.addOrNotActionButton(getDiagramPasteAction(), "Paste");
		this.toolBar.addSeparator();
		this.toolBar.addOrNotActionButton(getNavigateBackAction(), "NavigateBack");
		this.toolBar.addOrNotActionButton(getNavigateForwardAction(), "NavigateForward");
		this.toolBar.addSeparator();
		this.toolBar.addOrNotActionButton(getRedoAction(), "Redo");
		this.toolBar.addOrNotActionButton(getUndoAction(), "Undo");
		this.toolBar.addSeparator();
		// Zoom buttons are added directly, not through addOrNotActionButton.
		this.toolBar.add(ComponentUtils.createButton(getZoomInAction(), "ZoomIn"));
		this.toolBar.add(ComponentUtils.createButton(getZoomOutAction(), "ZoomOut"));
		this.toolBar.add(ComponentUtils.createButton(getZoomResetAction(), "ZoomReset"));
		this.toolBar.addSeparator();
		this.toolBar.addOrNotActionButton(getAutoLayoutAction(), "AutoLayout");

		// Only a real surface adds its own items and refreshes its toolbar actions. On the
		// placeholder card, only the shared buttons remain.
		DrawSurface currentDiagramDesigner = getCurrentDiagramSurface();
		if (currentDiagramDesigner != null) {
			currentDiagramDesigner.appendSpecificToolBarItems(toolBar);
			currentDiagramDesigner.updateToolBarActions();
		}

		// Enabled states are recomputed last, after the surface has updated its actions, and the
		// toolbar is returned for callers that place it.
		setDesignerActionsEnabled();
		return toolBar;
	}

	/**
	 * Created on first use and reused afterwards, so the toolbar and the keyboard bindings share
	 * one instance.
	 */
	private AbstractToolsetAction getDiagramPublishAction() {
		if (diagramPublishAction == null) {
			diagramPublishAction = new DiagramPublishAction(BasePanel.getWorkflowPanel());
		}

		return diagramPublishAction;
	}

	/**
	 * Anonymous subclass whose hooks route to this panel: the editable check, the shared undo
	 * manager and the current surface. performComplete recomputes the states of all twelve
	 * actions, so undo and redo follow the changed history.
	 */
	private AbstractToolsetAction getRedoAction() {
		if (redoAction == null) {
			redoAction = new DiagramRedoAction() {
				@Override
				protected boolean isEditableDrawSurface() {
					return DiagramDesignerPanel.this.isEditableDrawSurface();
				}

				@Override
				protected UndoManager getUndoManager() {
					return DiagramDesignerPanel.this.getUndoManager();
				}

				@Override
				protected DrawSurface getCurrentDiagramSurface() {
					return DiagramDesignerPanel.this.getCurrentDiagramSurface();
				}

				@Override
				protected void performComplete() {
					DiagramDesignerPanel.this.setDesignerActionsEnabled();
				}
			};
		}

		return redoAction;
	}

	/**
	 * Shares the undo manager with the redo action and refreshes all action states after each
	 * undo. Unlike redo, it does not override isEditableDrawSurface here.
	 */
	private AbstractToolsetAction getUndoAction() {
		if (undoAction == null) {
			undoAction = new DiagramUndoAction() {

				@Override
				protected DrawSurface getCurrentDiagramSurface() {
					return DiagramDesignerPanel.this.getCurrentDiagramSurface();
				}

				@Override
				protected UndoManager getUndoManager() {
					return DiagramDesignerPanel.this.getUndoManager();
				}

				@Override
				protected void performComplete() {
					DiagramDesignerPanel.this.setDesignerActionsEnabled();
				}
			};
		}

		return undoAction;
	}

	/**
	 * @return true, if current diagram surface is editable.
	 */
	private boolean isEditableDrawSurface() {
		return isTechnicalWorkflowEdit() || isOrganigramEdit() || isSystemDiagramEdit()
				|| isResourceDiagramEdit() || isBPDEdit() || isProcessMapEdit();
	}

	/**
	 * The auto layout action is told about editability and the surface through its
	 * getCurrentDrawSurface hook, and it does no refresh on completion.
	 */
	private AbstractToolsetAction getAutoLayoutAction() {
		if (autoLayoutAction == null) {
			autoLayoutAction = new DiagramAutoLayoutAction() {

				@Override
				protected boolean isEditableDrawSurface() {
					return DiagramDesignerPanel.this.isEditableDrawSurface();
				}

				@Override
				protected DrawSurface getCurrentDrawSurface() {
					return DiagramDesignerPanel.this.getCurrentDiagramSurface();
				}
			};
		}

		return autoLayoutAction;
	}

	/**
	 * Copy, cut and paste are created with the workflow panel and find their surface through this
	 * panel when they run.
	 */
	private AbstractToolsetAction getDiagramCopyAction() {
		if (diagramCopyAction == null) {
			diagramCopyAction = new DiagramCopyAction(BasePanel.getWorkflowPanel()) {
				@Override
				protected DrawSurface getCurrentDiagramSurface() {
					return DiagramDesignerPanel.this.getCurrentDiagramSurface();
				}
			};
		}

		return diagramCopyAction;
	}

	private AbstractToolsetAction getDiagramCutAction() {
		if (diagramCutAction == null) {
			diagramCutAction = new DiagramCutAction(BasePanel.getWorkflowPanel()) {
				@Override
				protected DrawSurface getCurrentDiagramSurface() {
					return DiagramDesignerPanel.this.getCurrentDiagramSurface();
				}
			};
		}

		return diagramCutAction;
	}

	private AbstractToolsetAction getDiagramPasteAction() {
		if (diagramPasteAction == null) {
			diagramPasteAction = new DiagramPasteAction(BasePanel.getWorkflowPanel()) {
				@Override
				protected DrawSurface getCurrentDiagramSurface() {
					return DiagramDesignerPanel.this.getCurrentDiagramSurface();
				}
			};
		}

		return diagramPasteAction;
	}

	/**
	 * Navigation uses the manager passed to the constructor. After each step it recomputes all
	 * action states, since the shown surface may have changed.
	 */
	private AbstractToolsetAction getNavigateForwardAction() {
		if (navigateForwardAction == null) {
			navigateForwardAction = new NavigateForwardAction() {

				@Override
				protected NavigationManager getNavigationManager() {
					return DiagramDesignerPanel.this.navigationManager;
				}

				@Override
				protected DrawSurface getCurrentDiagramSurface() {
					return DiagramDesignerPanel.this.getCurrentDiagramSurface();
				}

				@Override
				protected void performComplete() {
					DiagramDesignerPanel.this.setDesignerActionsEnabled();
				}
			};
		}

		return navigateForwardAction;
	}

	private AbstractToolsetAction getNavigateBackAction() {
		if (navigateBackwardAction == null) {
			navigateBackwardAction = new NavigateBackAction() {
				@Override
				protected NavigationManager getNavigationManager() {
					return DiagramDesignerPanel.this.navigationManager;
				}

				@Override
				protected DrawSurface getCurrentDiagramSurface() {
					return DiagramDesignerPanel.this.getCurrentDiagramSurface();
				}

				@Override
				protected void performComplete() {
					DiagramDesignerPanel.this.setDesignerActionsEnabled();
				}
			};
		}

		return navigateBackwardAction;
	}

	/**
	 * The zoom actions resolve the surface at run time, so one instance serves every card.
	 */
	private AbstractToolsetAction getZoomResetAction() {
		if (zoomResetAction == null) {
			zoomResetAction = new DiagramZoomResetAction() {
				@Override
				protected DrawSurface getCurrentDrawSurface() {
					return DiagramDesignerPanel.this.getCurrentDiagramSurface();
				}
			};
		}

		return zoomResetAction;
	}

	private AbstractToolsetAction getZoomOutAction() {
		if (zoomOutAction == null) {
			zoomOutAction = new DiagramZoomOutAction() {
				@Override
				protected DrawSurface getCurrentDrawSurface() {
					return DiagramDesignerPanel.this.getCurrentDiagramSurface();
				}
			};
		}

		return zoomOutAction;
	}

	private AbstractToolsetAction getZoomInAction() {
		if (zoomInAction == null) {
			zoomInAction = new DiagramZoomInAction() {
				@Override
				protected DrawSurface getCurrentDrawSurface() {
					return DiagramDesignerPanel.this.getCurrentDiagramSurface();
				}
			};
		}

		return zoomInAction;
	}

	/**
	 * Sets each action's enabled flag from its own canPerform, in the list's order.
	 */
	public void setDesignerActionsEnabled() {
		this.designerActions.forEach(this::setDesignerActionEnabled);
	}

	/**
	 * Skips null entries. List.of already rejects nulls when the list is built.
	 */
	private void setDesignerActionEnabled(AbstractToolsetAction action) {
		if (action != null) {
			action.setEnabled(action.canPerform());
		}
	}

	/**
	 * Created on first use and shared by undo and redo. The limit of 20 keeps only the newest
	 * edits; for example, after 21 edits only the last 20 can be undone.
	 */
	public UndoManager getUndoManager() {
		if (undoManager == null) {
			undoManager = new UndoManager();
			undoManager.setLimit(20);
		}

		return undoManager;
	}
}
