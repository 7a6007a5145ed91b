/*
 * Provides the editing canvas for technical workflow diagrams. Drops from the tool palette, the
 * plugin tree and the module tree become draw elements or module elements; a module dropped onto a
 * connection line splits that line in two. Model changes set a modified flag and mark the shown
 * workflow "modified". The model is converted back into the workflow only when a
 * SAVE_CURRENT_DIAGRAM event arrives and that flag is set. The constructor registers for three
 * observer subjects and installs the tools, and destructor() must be called to undo both.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.PluginTreeNode;
import com.velnonex.ibis.configuration.module.actions.LocalModuleCopyAction;
import com.velnonex.ibis.configuration.module.actions.LocalModuleCreateAction;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.WorkflowStatus;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitter;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitterSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonDragAndDropSupporter;
import com.velnonex.ibis.configuration.workflowtool.designer.animation.DrawSurfaceAnimation;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.I_GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.StyleableDrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AutoLayoutingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableAddDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableBoundsEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDeleteDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.ValidationTool;
import com.velnonex.ibis.configuration.workflowtool.el.ScopeUtil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELDrawElement;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Flow;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.If;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Pick;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Procezz;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Switch;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.While;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.DrawModelToTechnicalWorkflowConverter;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.twf.layouting.TWFLayouter;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.AdditionalSettingsIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.AdditionalSettingsIndicatorRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.SchedulerIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.VariablesIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.TWFValidator;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawPanel
		extends DrawPanelTechnicalWorkflowTestBase
		implements ConnectionLineSplitterSupport, DropTargetListener, I_SupportsHelp {
	
	
	/**
	 * One tracer shared by every instance; the debug messages built by string concatenation are
	 * guarded by isDebugEnabled() only in some methods.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(DrawPanel.class);
	
	
	/**
	 * Set by drawModelChangedInGeneral for any change other than a test mode point, and cleared
	 * only after a successful conversion in eventOccurred. A failed save therefore leaves it true,
	 * so the next SAVE_CURRENT_DIAGRAM event tries again.
	 */
	private boolean drawModelModified = false;
	
	/**
	 * Picks how modules are created when a plugin is dropped, and is passed into every new
	 * TechnicalWorkflowDrawElementValue. Only LocalDiagram and BPDTemplateDiagram lead to module
	 * creation here.
	 */
	private TechnicalWorkflowToDrawModelConverter.DiagramType diagramType = TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram;
	/**
	 * Always constructed, but installed and uninstalled only outside EL mode, so the same
	 * isELMode() answer must hold at construction and in destructor().
	 */
	private ValidationTool validationTool = null;
	/**
	 * Installed unconditionally in the constructor and uninstalled unconditionally in
	 * destructor().
	 */
	private AutoLayoutingTool autoLayoutingTool = null;
	/**
	 * Holds the element pre-created in dragEnter so dragOver can ask whether that element could
	 * split a hovered connection line; reset on dragExit.
	 */
	private ToolButtonDragAndDropSupporter toolButtonDragAndDropSupporter = new ToolButtonDragAndDropSupporter(this);
	/**
	 * Field initializers run in textual order, so the supporter above must stay declared first;
	 * otherwise this splitter would receive null.
	 */
	private ConnectionLineSplitter connectionLineSplitter = new TWFConnectionLineSplitter(this, toolButtonDragAndDropSupporter);
	
	
	/**
	 * Model and selection model are set before the drop target and tools are attached, because the
	 * tools are installed against an already configured panel.
	 */
	public DrawPanel() {
		super();
		setModel(new DefaultDrawModel());
		setSelectionModel(new DefaultSelectionModel());
		
		/*
		 * Allows the user to drop elements onto this panel.
		 */
		new DropTarget(this, this);
		
		// The validator factory is fixed to the TWF validator; in EL mode the tool exists but
		// stays detached, and the toolbar button is also omitted (see appendSpecificToolBarItems).
		validationTool = new ValidationTool(TWFValidator.getFactory());
		if (!isELMode()) {
			validationTool.install(this);
		}
		// Auto layouting uses the TWF layouter and is attached in every mode.
		autoLayoutingTool = new AutoLayoutingTool(new TWFLayouter());
		autoLayoutingTool.install(this);
		
        // These three subjects arrive in eventOccurred; each must be unregistered in destructor(),
        // or the observation manager keeps calling a discarded panel.
        ObservationManager.register("SAVE_CURRENT_DIAGRAM", this);
        ObservationManager.register("WORKFLOW_PROPERTIES_UPDATED_EVENT", this);
        ObservationManager.register("LOCAL_DRAW_MODEL_IS_INVALID_EVENT", this);
        
        // Done last, after the panel is fully wired, so test-event debugging sees a complete
        // panel.
        registerForTestEventsDebugging();
	}
	
	
	@Override
	public void destructor() {
		// Teardown mirrors the constructor: tools are detached first under the same isELMode()
		// condition, then the superclass cleans up, then the observer registrations are removed.
		Tracer.debug("destructor()");
		if (!isELMode()) {
			validationTool.uninstall(this);
		}
		autoLayoutingTool.uninstall(this);
		super.destructor();

        ObservationManager.unregister("SAVE_CURRENT_DIAGRAM", this);
        ObservationManager.unregister("WORKFLOW_PROPERTIES_UPDATED_EVENT", this);
        ObservationManager.unregister("LOCAL_DRAW_MODEL_IS_INVALID_EVENT", this);
	}
	
	
	@Override
	public I_GridPainter getGridPainter() {
		// Uses the local grid painter instance.
		return GridPainter.getLocalInstance();
	}

	
	@Override
	public String getHelpIdentifier() {
		// A help id configured for the panel wins; when it is null or empty the fixed
		// "Designer.TWF.Edit" topic is used instead.
		String helpIdentifier = getHelpIdIdentifier();
		if (StringUtil.isNotSet(helpIdentifier)) {
			helpIdentifier = "Designer.TWF.Edit";
		}
		return helpIdentifier;
	}
	
	
	@Override
	public ConnectionLineSplitter getConnectionLineSplitter() {
		// Shared by dragOver, drop handling and droppingTechnicalWorkflowModule, so all of them
		// use the same line-hit and split rules.
		return connectionLineSplitter;
	}
	
	
	@Override
	public boolean isServerMode() {
		// This panel always edits the local side; it never reports server mode.
		return false;
	}
	
	
	@Override
	public TechnicalWorkflowToDrawModelConverter.DiagramType getDiagramType() {
		// Defaults to LocalDiagram until setDiagramType is called.
		return diagramType;
	}
	
	
	/**
	 * Should be set before elements are dropped, since every new draw element value captures the
	 * diagram type at creation.
	 */
	public void setDiagramType(TechnicalWorkflowToDrawModelConverter.DiagramType diagramType) {
		this.diagramType = diagramType;
	}
	
	
	@Override
	public String getComponentName() {
		// Fixed component name that identifies this panel type.
		return "TechnicalWorkflowDrawPanel";
	}
	
	
	/**
	 * Called by the base class for each model change; it flags the model for the next save and
	 * updates the tree status.
	 */
	@Override
	protected void drawModelChangedInGeneral(DrawModel model, DrawElement drawElement) {
		// Adding or moving test mode points must neither dirty the model nor change the workflow's
		// status, so those changes are filtered out here.
		if (!(drawElement instanceof TestModePointDrawElement)) {
			/*
			 * Only notify the model being modified, if the modified draw element
			 * is not only a test mode point.
			 */
			drawModelModified = true;
			
			// setStatus reports whether the status actually changed; only then is the local
			// workflow tree told to refresh, which avoids a repaint on every edit once the
			// workflow is already "modified".
			if (getCurrentWorkflowTreeNode().getWorkflow().setStatus("modified")) {
				getWorkflowPanel().getLocalWorkflowTree().treeDidChange();
			}
		}
	}


	@Override
	public void showWorkflow(WorkflowTreeNode workflowTreeNode, Rectangle scrollTo) {
		// The superclass loads the workflow first; the steps below rely on the loaded model, so
		// they must run after it.
		super.showWorkflow(workflowTreeNode, scrollTo);
		
        // Test mode points are added after loading so they appear in the new diagram, and they are
        // added before the repaint so it shows them.
        myTestModePointsHandlerForDrawSurface.addTestModePoints();
		repaintDrawSurface();
		resetScrollPane(scrollTo);
		updateStatusPanel();
		refreshBirdView();
		updateCommentView();
	}
	
	
	/**
	 * Builds a fresh status object on every call and publishes it synchronously to the status
	 * panel observers.
	 */
	@Override
	public void updateStatusPanel() {
		Tracer.debug("updateStatusPanel()");

        WorkflowStatus workflowStatus = new WorkflowStatus();
        // With no workflow displayed, an empty status is still published, which clears what the
        // status panel showed before.
        if (isWorkflowInDisplay()) {
            I_Workflow currentWorkflow = getCurrentWorkflowTreeNode().getWorkflow();
            workflowStatus.setWorkflowName(currentWorkflow.getType());
            workflowStatus.setWorkflowVersion(currentWorkflow.getVersion());
            workflowStatus.setWorkflowTagname(currentWorkflow.getTag());
            workflowStatus.setWorkflowMode(WorkflowMode.EDIT);
            // Example: with a current process id of 42 the watch info becomes " (PID=42) "; with
            // no process id it is null.
            workflowStatus.setWatchModeInfo(myCurrentProcessId != null ? " (PID=" + myCurrentProcessId + ") " : null);
        }
        ObservationManager.notifySync("workflow_status_panel_update_property", workflowStatus);
	}
	
	
	@Override
	public void appendSpecificToolBarItems(IBISJToolBar toolBar) {
		// The validation button is shown only outside EL mode, matching the condition under which
		// the validation tool was installed.
		if (!isELMode()) {
			toolBar.addSeparator();
			ValidationTool.addToToolbar(toolBar, this);
		}
		// The module info menu is added in every mode.
		addModuleInfoMenu(toolBar);
	}

	
	/*
	 * (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
	 */
	@Override
	public void dropActionChanged(DropTargetDragEvent e) {
		// Not interested in the dropAction changes.
	}

	
	/*
	 * (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	 */
	@Override
	public void dragEnter(DropTargetDragEvent e) {
		// Every drag is accepted on entry; dragOver may still reject it later for protected
		// workflows.
		e.acceptDrag(e.getDropAction());
		// Pre-creates the element being dragged so dragOver can ask whether it can split a
		// connection line before the drop happens.
		toolButtonDragAndDropSupporter.createDrawElementToBeDropped(e);
	}

	
	/*
	 * (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
	 */
	@Override
	public void dragExit(DropTargetEvent e) {
		// Clears the highlight and the pre-created element so a later drag starts clean.
		unsetHoveredDrawElement();
		toolButtonDragAndDropSupporter.reset();
	}

	
	/*
	 * (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
	 */
	@Override
	public void dragOver(DropTargetDragEvent e) {
		// Any exception, including an empty flavor array making index 0 fail, is only logged, and
		// the drag keeps its current accept state.
		try {
			Transferable trans = e.getTransferable();
			DataFlavor[] dataFlavors = trans.getTransferDataFlavors();
			// Only the first data flavor is inspected; its presentable name identifies tool button
			// drags, and its representation class identifies module tree nodes.
			String nameOfTransferable = dataFlavors[0].getHumanPresentableName();
			Class<?> classOfTransferable = dataFlavors[0].getRepresentationClass();
			// Hit tests use model coordinates, so the screen location is converted through the
			// scaler first.
			Point modelPoint = scaler.fromScreen(e.getLocation());
        	// A connection line under the cursor takes precedence; the grouped-element search
        	// below runs only when no line is kept.
        	DrawElement hoverableDrawElement = connectionLineSplitter.findConnectionLineAtPoint(modelPoint);
        	if (hoverableDrawElement != null) {
            	// For tool buttons the line is highlighted only if the pre-created element could
            	// split it. If it cannot, the candidate is cleared so the code falls through to
            	// grouped elements; if no element was pre-created yet, the line is highlighted
            	// anyway.
            	if (nameOfTransferable.equalsIgnoreCase("ToolButtonIdentifier")) {
            		if (toolButtonDragAndDropSupporter.isDrawElementToBeDroppedAlreadyCreated()) {
        				if (connectionLineSplitter.canSplitConnectionLineWithNewDrawElement(hoverableDrawElement, toolButtonDragAndDropSupporter.getDrawElementToBeDropped())) {
        					setAsHoveredDrawElement(hoverableDrawElement);
        				}
        				else {
        					// Setting this to null sends the code into the grouped-element branch
        					// below instead of highlighting the line.
        					hoverableDrawElement = null;
        				}
            		}
            		else {
            			setAsHoveredDrawElement(hoverableDrawElement);
            		}
            	}
            	else if (classOfTransferable.equals(ModuleTreeNode.class)) {
            		setAsHoveredDrawElement(hoverableDrawElement);
            	}
        	}
            if (hoverableDrawElement == null) {
            	// Passing null excludes no element from the search; the result may be null when
            	// the cursor is over empty space.
            	hoverableDrawElement = getLayerHandler().findGroupedDrawElement(modelPoint, null);
                // In workflows with protected areas the drag is allowed only over elements that
                // count as non-protected; in other workflows every position is accepted.
                if (isWorkflowWithProtectedAreas()) {
    				if (isNonProtectedElementInProtectedWorkflow(hoverableDrawElement)) {
    					e.acceptDrag(e.getDropAction());
    				}
    				else {
    					// Rejecting here shows the user a no-drop cursor but does not end the
    					// drag; a later dragOver can accept again.
    					e.rejectDrag();
    				}
    			}
                else {
                	e.acceptDrag(e.getDropAction());
    			}
            	setAsHoveredDrawElement(hoverableDrawElement);
            }
		}
		catch (Exception ex) {
			Tracer.error("Could not process the drag over.", ex);
		}
	}

	
	/*
	 * (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
	 */
	@Override
	public void drop(DropTargetDropEvent e) {
		/*
		 * Supports dropping elements of the tool palette, plugin tree nodes
		 * and module tree nodes.
		 */
		boolean dropCompleted = false;
		// Failures are logged; the drop is rejected only if it has not already been reported
		// complete, and the hover highlight is cleared in every case.
		try {
			Transferable trans = e.getTransferable();
			DataFlavor[] dataFlavors = trans.getTransferDataFlavors();
			// As in dragOver, only the first flavor decides what was dropped, and its data is read
			// up front.
			String nameOfTransferable = dataFlavors[0].getHumanPresentableName();
			Object dataOfTransferable = trans.getTransferData(dataFlavors[0]);
			
			Point screenPoint = e.getLocation();
			Point modelPoint = scaler.fromScreen(screenPoint);
			boolean dropAccepted = false;
			
			// Tool buttons and plugin nodes are reported complete before any element is created.
			// If creation later fails or the diagram type matches neither branch, dropCompleted
			// stays true, so no reject is sent.
			if (nameOfTransferable.equalsIgnoreCase("ToolButtonIdentifier") || dataOfTransferable instanceof PluginTreeNode) {
				/*
				 * The location of the drop target drop event is used to retrieve the
				 * drawing coordinates where the user has dropped the new draw element.
				 */
				e.acceptDrop(e.getDropAction());
				// Completing the drop here ends the drag-and-drop operation before the element is
				// built.
				e.getDropTargetContext().dropComplete(true);
				dropCompleted = true;
				
				// A tool button drop carries the element identifier or plugin name as a String;
				// any other payload type under that name results in nothing being added.
				if (nameOfTransferable.equalsIgnoreCase("ToolButtonIdentifier") && dataOfTransferable instanceof String) {
					dropAccepted = droppingDrawElement(modelPoint, (String) dataOfTransferable);
				}
				else  if (dataOfTransferable instanceof PluginTreeNode) {
					// The plugin node supplies the group and plugin name used to create a brand
					// new module, which is then placed as a workflow module.
					PluginTreeNode droppedPluginTreeNode = (PluginTreeNode) dataOfTransferable;
					// Local diagrams create a regular local module; the created node may be null,
					// in which case nothing is placed.
					if (getDiagramType() == TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram) {
						ModuleTreeNode createdNode = LocalModuleCreateAction.createModule(droppedPluginTreeNode.getPluginGroup(), droppedPluginTreeNode.getPluginName(), false);
						if (createdNode != null) {
							ModuleData moduleData = createdNode.getModuleData();
							dropAccepted = droppingTechnicalWorkflowModule(modelPoint, moduleData, false) != null;
						}
					}
					
					// BPD template diagrams create a template module instead; for any other
					// diagram type neither branch runs.
					if (getDiagramType() == TechnicalWorkflowToDrawModelConverter.DiagramType.BPDTemplateDiagram) {
						ModuleData moduleData = LocalModuleCreateAction.createBPDTemplateModule(droppedPluginTreeNode.getPluginGroup(), droppedPluginTreeNode.getPluginName());
						if (moduleData != null) {
							dropAccepted = droppingTechnicalWorkflowModule(modelPoint, moduleData, false) != null;
						}
					}
				}
			}
			else if (dataOfTransferable instanceof ModuleTreeNode) {
				// An existing module is placed as is, unless it is a connector or starter already
				// used elsewhere, in which case a renamed copy is placed.
				ModuleTreeNode droppedModuleTreeNode = (ModuleTreeNode) dataOfTransferable;
				ModuleData moduleData = droppedModuleTreeNode.getModuleData();
				// true here means "already used", which makes droppingTechnicalWorkflowModule
				// create a copy under a new name.
				boolean createNewConnector = checkIfModuleIsAlreadyUsed(droppedModuleTreeNode);
				dropAccepted = droppingTechnicalWorkflowModule(modelPoint, moduleData, createNewConnector) != null;
			}
	
			// Only module tree node drops, and payloads that matched no branch, reach this point
			// uncompleted; they are accepted or rejected according to whether a module element was
			// returned.
			if (!dropCompleted) {
				if (dropAccepted) {
					e.acceptDrop(e.getDropAction());
					e.getDropTargetContext().dropComplete(true);
				}
				else {
					e.rejectDrop();
				}
			}
		}
		catch (Exception ex) {
			Tracer.error("Could not drop the draw element.", ex);
			// Avoids rejecting a drop that was already reported complete to the drag source.
			if (!dropCompleted) {
				e.rejectDrop();
			}
		}
		finally {
			// Runs on success, failure and rejection alike, so no highlight is left behind after a
			// drop.
			unsetHoveredDrawElement();
		}
	}
	

	/**
	 * @param moduleTreeNode
	 * 		A module tree node, which might have just been dropped onto this DrawPanel.
	 * @return
	 * 		{@code true} if the module of the given module tree node is a
	 * 		"System Connector" or a "Workflow Starter" plugin and a module with
	 * 		that module name is already used in some other workflow, and
	 * 		{@code false} otherwise.
	 */
	@SuppressWarnings("boxing")
	public boolean checkIfModuleIsAlreadyUsed(ModuleTreeNode moduleTreeNode) {
		// Guarded so the node's string form is built only when debug output is on.
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("checkIfModuleIsAlreadyUsed(moduleTreeNode=" + moduleTreeNode + ")");
		}
		
		// Only real module nodes are checked; any other node yields false.
		if (moduleTreeNode.isModule()) {
			ModuleData moduleData = moduleTreeNode.getModuleData();
			
			// deleteFlag false makes checkIfModuleIsFree ignore the current workflow in the server
			// search, so only use in another workflow counts on the server side.
			if (moduleData.isPluginGroup("System Connector") && !checkIfModuleIsFree(moduleData.getModuleName(), false)) {
				Tracer.debug("The selected system connector is already used in another workflow.");
				return true;
			}
			
			// The starter check is by plugin name, while the connector check above is by plugin
			// group; both use the same freeness test.
			if (moduleData.isPlugin("Workflow Starter") && !checkIfModuleIsFree(moduleData.getModuleName(), false)) {
				Tracer.debug("The selected plugin is already used in another workflow.");
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * @param moduleTreeNode
	 * 		A module tree node, which might have just been dropped onto this DrawPanel.
	 */
	public static void showWarningDialogIfModuleIsAlreadyUsed(ModuleTreeNode moduleTreeNode) {
		// A node can match both conditions, in which case two warnings are shown one after the
		// other.
		if (moduleTreeNode.isPluginGroup("System Connector")) {
			IBISMessage.getInstance().showWarning(
					getLangString("ConnectorAlreadyInUse"),
					getLangString("Warning"));
		}
		if (moduleTreeNode.isPlugin("Workflow Starter")) {
			IBISMessage.getInstance().showWarning(
					getLangString("PluginAlreadyInUse"),
					getLangString("Warning"));
		}
	}
	
	
	/**
	 * @param drawElement
	 * 		A draw element, which might be added to this draw panel.
	 * @param showWarning
	 * 		<code>true</code> if the user shall be informed if the draw element is invalid,
	 * 		and <code>false</code> otherwise.
	 * @return
	 * 		<ul>
	 * 		<li>If the given draw element is a TWF {@link Procezz} element and there
	 * 			is already such an element in this DrawPanel's model, then <code>false</code>
	 * 			is returned.</li>
	 * 		<li>In all other cases <code>true</code> is returned.</li>
	 * 		</ul>
	 */
	public boolean cannAddDrawElementToDrawPanel(DrawElement drawElement, boolean showWarning) {
		// The single Procezz rule: a model may hold at most one Procezz element. Example: if the
		// model already has one, dropping a second returns false and shows a warning when
		// requested.
		boolean invalid = false;
		
		// Every other element type passes unchecked.
		if (drawElement instanceof Procezz) {
			List<Procezz> existingProcezzElements = getModel().getDrawElementsByClass(Procezz.class);
			if (!existingProcezzElements.isEmpty()) {
				invalid = true;
				
				if (showWarning) {
					IBISMessage.getInstance().showWarning(
							getLangString("OnlyOneProcessElementInDiagram"),
							getLangString("Warning"));
				}
			}
		}
		
		// Returns true unless the Procezz rule was broken.
		return !invalid;
	}
	
	
	/**
	 * @param moduleData
	 * 		An {@link ModuleData} object, which might be added to this draw panel.
	 * @param showWarning
	 * 		<code>true</code> if the user shall be informed if a protected module
	 * 		cannot be added to this draw panel, and <code>false</code> otherwise.
	 * @return
	 * 		Whether this {@link ModuleData} object can be added to this draw panel
	 * 		or not:
	 * 		<ul>
	 * 		<li>If the given module is a protected one, then the user might be
	 * 			informed and {@code false} is returned immediately.</li>
	 * 		<li>If the given {@link ModuleData} object either belongs to the category
	 * 			of System Connectors or refers to the Workflow Starter plugin, and its
	 * 			module name is not free, then {@code false} is returned.</li>
	 * 		<li>In all other cases {@code true} is returned.</li>
	 * 		</ul>
	 */
	public boolean canAddModuleToDrawPanel(ModuleData moduleData, boolean showWarning) {
		// Checks run in order and stop at the first failure: protection, then connector freeness,
		// then starter freeness.
		boolean invalid = false;
		
		// Protected modules are refused outright; only this case can show a message, and the
		// freeness checks below fail silently.
		if (moduleData.isProtected()) {
			invalid = true;
			
			if (showWarning) {
				IBISMessage.getInstance().showInformation(getLangString("RuntimeLicense.ProtectedModule.NoUseInWorkflow"));
			}
		}
		else if (moduleData.isPluginGroup("System Connector") && !checkIfModuleIsFree(moduleData.getModuleName(), false)) {
			// Uses the same freeness test as checkIfModuleIsAlreadyUsed, so a connector refused
			// here would be copied when dropped.
			invalid = true;
		}
		else if (moduleData.isPlugin("Workflow Starter") && !checkIfModuleIsFree(moduleData.getModuleName(), false)) {
			invalid = true;
		}
		
		return !invalid;
	}

	
	/**
	 * @param moduleName
	 * 		The name of the module to search for.
	 * @param deleteFlag
	 * 		<code>true</code> if the usage of the module in the current workflow
	 * 		shall be considered when searching the server workflows, <code>false</code>
	 * 		if the current workflow shall be ignored there.
	 * @return 
	 * 		<ul>
	 * 		<li>{@code false} if a module of the given name is used in the server
	 * 			workflows or in another local workflow.</li>
	 * 		<li>{@code true} otherwise.</li>
	 * 		</ul>
	 */
	public boolean checkIfModuleIsFree(String moduleName, boolean deleteFlag) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("checkIfModuleIsFree(moduleName=" + moduleName + ", deleteFlag=" + deleteFlag + ")");
		}
		
		// Starts as free and is changed only by one of the two tree searches below.
		boolean returnValue = true;
		// Example: deleteFlag false passes true to the server search, so the current workflow's
		// own use is ignored there; deleteFlag true includes it.
		boolean ignoreCurrentWorkflow = !deleteFlag;
		
		// search for the module in the server workflows
		Tracer.debug("Searching the module '" + moduleName + "' in the server workflows.");
		// Server workflows are searched first; if the module is found there, the local tree is
		// never consulted.
		if (!getWorkflowPanel().getServerWorkflowTree().moduleIsNotUsedInWorkflows(moduleName, getCurrentWorkflowIdentifier().getWorkflowName(), ignoreCurrentWorkflow)) {
			Tracer.debug("Module found in myServerWorkflowTree");
			returnValue = false;
		}
		else {
			// else search for the module in the local workflows
			Tracer.debug("Searching the module '" + moduleName + "' in the local workflows.");
			// The local search always passes false, regardless of deleteFlag, and its answer
			// becomes the result.
			returnValue = getWorkflowPanel().getLocalWorkflowTree().moduleIsNotUsedInWorkflows(moduleName, getCurrentWorkflowIdentifier().getWorkflowName(), false);
		}
		
		Tracer.debug("checkIfModuleIsFree(...) -> returnValue = " + returnValue);
		return returnValue;
	}
	
	
	/**
	 * Puts the module, which is defined through the given {@link ModuleTreeNode} into
	 * this draw panel.
	 * 
	 * @param selectedNode
	 * 		The module tree node of the module to put into the workflow.
	 */
	public void putModuleToWorkflow(ModuleTreeNode selectedNode) {
		// find a free location for the selected node on the workflow
		Point pt = new Point(30, 30);
		// Scans right along y = 30 in steps of 30 for a point not covered by an element. The
		// condition is checked before each step, so the points tried are x = 30, 60, …, 510; if
		// all 17 are covered, the module is still placed at (510, 30).
		DrawElement drawElement = getLayerHandler().findDrawElement(pt);
		while (drawElement != null && pt.x < 500) {
			pt.x += 30;
			drawElement = getLayerHandler().findDrawElement(pt);
		}
	
		/*
		 * If the module is already used in another workflow, 
		 * a copy of the module is added.
		 */
		ModuleData moduleData = selectedNode.getModuleData();
		// Follows the same copy-if-already-used rule as a module tree drop.
		boolean createNewConnector = checkIfModuleIsAlreadyUsed(selectedNode);
		droppingTechnicalWorkflowModule(pt, moduleData, createNewConnector);
	}
	
	
	/**
	 * Drops a new workflow element to the current workflow's draw model.
	 * 
	 * @param location
	 * 		A Point object, the location where to drop the new workflow element
	 * 		on the {@code scaler} paint area 
	 * @param identifier
	 * 		The identifier of the new draw element or the name of the plugin
	 * 		of which a new module shall be created.
	 * @return
	 * 		<code>true</code> if the draw element or module has been dropped,
	 * 		and <code>false</code> otherwise.
	 */
	public boolean droppingDrawElement(Point location, String identifier) {
		// Returns false for a null or empty identifier without creating anything.
		Tracer.debug("droppingDrawElement(location="+location+", identifier="+identifier+")");
		
		// check if the identifier is set
		if (StringUtil.isSet(identifier)) {

			// retrieve an instance of the draw element by the given identifier
			DrawElement drawElement = createDrawElement(identifier, "", location);
			
			// check if the drawElement is not null
			if (drawElement != null) {

				// Refusal happens before any defaults, snapping or model change, so a rejected
				// Procezz leaves the model untouched.
				if (!cannAddDrawElementToDrawPanel(drawElement, true)) {
					return false;
				}
				
				// restore the server defaults of the draw element
				StyleableDrawElementUtil.restoreServerDefaults(drawElement);
				
				//snap to grid
				Snapper.getInstance().snapToGrid(drawElement);

				// EL elements need a value set on the parent, labels and values for their
				// children, and a name chosen by type before they are added.
				if (drawElement instanceof ELDrawElement) {
					// Each new element gets its own value object tied to the current diagram type.
					TechnicalWorkflowDrawElementValue elDrawElementValue = new TechnicalWorkflowDrawElementValue(getDiagramType());
					ELDrawElement elDrawElement = (ELDrawElement)drawElement;
					elDrawElement.setDrawElementValue(elDrawElementValue);
					
					// Scopes get a unique generated name, and a label is added only when a name
					// was produced; the other EL types below use a fixed localized tooltip text as
					// their name.
					if (ScopeUtil.isScope(elDrawElement)) {
						// The uniqueness check runs against the current model, so it must happen
						// before the element itself is added.
						String newScopeName = ScopeUtil.getNextUniqueName(getModel(), elDrawElement);
						if (StringUtil.isSet(newScopeName)) {
							elDrawElementValue.getName().setDefaultLanguageText(newScopeName);
							getModel().add(new ElementLabel(elDrawElement));
						}
					}
					else if (elDrawElement instanceof Switch) {
						// The label is added to the model before the element itself; the same
						// order is used for the If, While, RepeatUntil, Flow and Pick branches.
						elDrawElementValue.getName().setDefaultLanguageText(getLangString("ELTooltipSwitch"));
						getModel().add(new ElementLabel(elDrawElement));
					}
					else if (elDrawElement instanceof If) {
						elDrawElementValue.getName().setDefaultLanguageText(getLangString("ELTooltipIf"));
						getModel().add(new ElementLabel(elDrawElement));
					}
					else if (elDrawElement instanceof While) {
						elDrawElementValue.getName().setDefaultLanguageText(getLangString("ELTooltipWhile"));
						getModel().add(new ElementLabel(elDrawElement));
					}
					else if (elDrawElement instanceof RepeatUntil) {
						elDrawElementValue.getName().setDefaultLanguageText(getLangString("ELTooltipRepeatUntil"));
						getModel().add(new ElementLabel(elDrawElement));
					}
					else if (elDrawElement instanceof Flow) {
						elDrawElementValue.getName().setDefaultLanguageText(getLangString("ELTooltipFlow"));
						getModel().add(new ElementLabel(elDrawElement));
					}
					else if (elDrawElement instanceof Pick) {
						elDrawElementValue.getName().setDefaultLanguageText(getLangString("ELTooltipPick"));
						getModel().add(new ElementLabel(elDrawElement));
					}

					// The inbound child's value is created with the parent value's id, while the
					// outbound child gets a fresh value; the parent value must be set first for
					// that id to exist.
					if (elDrawElement.hasInboundAndOutboundChilds()) {
						ELChild inboundChild = elDrawElement.getInboundChild();
						ELChild outboundChild = elDrawElement.getOutboundChild();
						inboundChild.setDrawElementValue(new TechnicalWorkflowDrawElementValue(getDiagramType(), elDrawElementValue.getId()));
						outboundChild.setDrawElementValue(new TechnicalWorkflowDrawElementValue(getDiagramType()));
					}
					// Each fault, compensation or alarm handler child that a scope has receives
					// its own value; absent handlers are skipped.
					if (elDrawElement instanceof Scope) {
						Scope scopeDrawElement = (Scope) elDrawElement;
						if (scopeDrawElement.hasFaultHandlerChild()) {
							scopeDrawElement.getFaultHandlerChild().setDrawElementValue(new TechnicalWorkflowDrawElementValue(getDiagramType()));
						}
						if (scopeDrawElement.hasCompensationHandlerChild()) {
							scopeDrawElement.getCompensationHandlerChild().setDrawElementValue(new TechnicalWorkflowDrawElementValue(getDiagramType()));
						}
						if (scopeDrawElement.hasOnAlarmHandlerChild()) {
							scopeDrawElement.getOnAlarmHandlerChild().setDrawElementValue(new TechnicalWorkflowDrawElementValue(getDiagramType()));
						}
					}
					
					// Passing null as the undo edit leaves undo recording to addDrawElement; true
					// is passed here, while module drops pass false.
					addDrawElement(elDrawElement, null, true);
				}
				else if (drawElement instanceof PartnerManagement) {
					// Partner management follows the same pattern: parent value first, then the
					// child value carrying the parent's id.
					TechnicalWorkflowDrawElementValue partnerManagementDrawElementValue = new TechnicalWorkflowDrawElementValue(getDiagramType());
					PartnerManagement partnerManagementDrawElement = (PartnerManagement) drawElement;
					partnerManagementDrawElement.setDrawElementValue(partnerManagementDrawElementValue);
					partnerManagementDrawElement.getChild().setDrawElementValue(new TechnicalWorkflowDrawElementValue(getDiagramType(), partnerManagementDrawElementValue.getId()));
					
					// The unique name is computed before the element is added, and a label is
					// added only if a name came back.
					String newPartnerManagementName = ScopeUtil.getNextUniqueName(getModel(), partnerManagementDrawElement);
					if (StringUtil.isSet(newPartnerManagementName)) {
						partnerManagementDrawElementValue.getName().setDefaultLanguageText(newPartnerManagementName);
						getModel().add(new ElementLabel(partnerManagementDrawElement));
					}
					
					addDrawElement(partnerManagementDrawElement, null, true);
				}
				else if (drawElement instanceof TransactionScope) {
					// The transaction scope always has inbound, outbound and rollback handler
					// children, each of which gets a value without any presence check.
					TechnicalWorkflowDrawElementValue transactionScopeValue = new TechnicalWorkflowDrawElementValue(getDiagramType());
					TransactionScope transactionScope = (TransactionScope) drawElement;
					transactionScope.setDrawElementValue(transactionScopeValue);
					TransactionScopeChild inboundChild = transactionScope.getInboundChild();
					TransactionScopeChild outboundChild = transactionScope.getOutboundChild();
					// The inbound child again carries the parent value's id, so the parent value
					// is set on the scope first.
					inboundChild.setDrawElementValue(new TechnicalWorkflowDrawElementValue(getDiagramType(), transactionScopeValue.getId()));
					outboundChild.setDrawElementValue(new TechnicalWorkflowDrawElementValue(getDiagramType()));
					transactionScope.getRollbackHandlerChild().setDrawElementValue(new TechnicalWorkflowDrawElementValue(getDiagramType()));
					
					String newTransactionScopeName = ScopeUtil.getNextUniqueName(getModel(), transactionScope);
					if (StringUtil.isSet(newTransactionScopeName)) {
						transactionScopeValue.getName().setDefaultLanguageText(newTransactionScopeName);
						getModel().add(new ElementLabel(transactionScope));
					}
					
					addDrawElement(transactionScope, null, true);
				}				
				else {
					// Any other element gets a plain value; only text elements also get a default
					// localized label text.
					DrawElementValue drawElementValue = new TechnicalWorkflowDrawElementValue(getDiagramType());
					if (drawElement instanceof TextDrawElement) {
						drawElementValue.getName().setDefaultLanguageText(BasePanel.getLangString("TextDrawElement.DefaultLabelValue"));
					}
					drawElement.setDrawElementValue(drawElementValue);					
					addDrawElement(drawElement, null, true);
				}
				
				// can we group this drawElement?
				GroupedDrawElement hoverableDrawElement = getLayerHandler().findGroupedDrawElement(location, Arrays.asList(drawElement));
				// The search excludes the new element itself, and the element joins the group only
				// if the layer handler allows it; layer levels are then recomputed.
				if (getLayerHandler().isGroupable(drawElement, hoverableDrawElement, null)) {
					getModel().assignToGroupedDrawElement(drawElement, hoverableDrawElement);
					getLayerHandler().updateLayerLevels();
				}
				return true;
			}
			else {
				// the identifier is a plugin name: create a new module of that plugin
				String pluginName = identifier;
				// A null result from createDrawElement means the identifier names a plugin, whose
				// group is looked up for the current user.
				String pluginGroupName = CurrentUser.getPluginGroupOfPlugin(identifier);
				
				// Returns true as soon as the module is created, without checking whether placing
				// it succeeded.
				if (getDiagramType() == TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram) {
					ModuleTreeNode createdNode = LocalModuleCreateAction.createModule(pluginGroupName, pluginName, false);
					if (createdNode != null) {
						ModuleData moduleData = createdNode.getModuleData();
						droppingTechnicalWorkflowModule(location, moduleData, false);
						return true;
					}
					return false;
				}
				
				// Template diagrams create a template module instead of a regular local one.
				if (getDiagramType() == TechnicalWorkflowToDrawModelConverter.DiagramType.BPDTemplateDiagram) {
					ModuleData moduleData = LocalModuleCreateAction.createBPDTemplateModule(pluginGroupName, pluginName);
					if (moduleData != null) {
						droppingTechnicalWorkflowModule(location, moduleData, false);
						return true;
					}
					return false;
				}
			}
		}
		// Reached for an empty identifier, or for a plugin name when the diagram type matches
		// neither branch.
		return false;
	}
	
	
    /**
     * Places a module element at the given model point and returns it. If a connection line lies
     * there, the line is replaced by two lines through the new element and neighbours may be moved
     * to free space. Everything is recorded as one undoable edit, and the method ends by asking
     * for an immediate save.
     */
    public TechnicalWorkflowModule droppingTechnicalWorkflowModule(Point location, ModuleData moduleData, boolean createNewConnector) {
        // The line is looked up before the new element exists, so the new element cannot be found
        // by this hit test.
        ConnectionLine connectionLineToSplit = connectionLineSplitter.findConnectionLineAtPoint(location);
        // The snapshot is taken before the new element is added, so the moveable list and the
        // animation cover only pre-existing elements.
        ArrayList<DrawElement> allDrawElements = new ArrayList<DrawElement>(getModel().getDrawElements());
        ArrayList<DrawElement> moveableDrawElements = getLayerHandler().exploreMoveableDrawElements(allDrawElements);
        // The animation is created from the starting positions but played only when a line was
        // split.
        DrawSurfaceAnimation animation = new DrawSurfaceAnimation(this, moveableDrawElements);
        
        // This edit is the umbrella: the line delete edit and the bounds edit are attached to it
        // later, and it is published as the single undo step.
        UndoableAddDrawElementEdit undoableAddDrawElementEdit = new UndoableAddDrawElementEdit(this);
        UndoableBoundsEdit undoableBoundsEdit = new UndoableBoundsEdit(this);
        // Old junctures and bounds must be captured before any change, or undo could not restore
        // positions moved by free-space handling.
        undoableBoundsEdit.keepOldJunctures(getModel().getConnectionLines());
        undoableBoundsEdit.keepOldBoundsOfDrawElements(moveableDrawElements);
        
        // The element is built at the drop point; only when splitting a line is it moved below so
        // that its center lies on the point.
        TechnicalWorkflowModule newDrawElement = new TechnicalWorkflowModule(location);
        // Example: a drop at (100,100) whose element center lands at (130,120) gives dx = -30 and
        // dy = -20, centering the element on the line.
        if (connectionLineToSplit != null) {
            Point2D currentCenter = newDrawElement.getCenter(null);
            double dx = location.getX() - currentCenter.getX();
            double dy = location.getY() - currentCenter.getY();
            newDrawElement.translate(dx, dy);
        }
        // Snapping happens after centering, so the final position may differ slightly from the
        // drop point.
        Snapper.getInstance().snapToGrid(newDrawElement);
        
        TechnicalWorkflowDrawElementValue drawElementValue = new TechnicalWorkflowDrawElementValue(getDiagramType());
        // The id is explicitly cleared for module elements.
        drawElementValue.setId(null);
        drawElementValue.getComment().setDefaultLanguageText(moduleData.getComment());
        
		/*
		 * System connectors and workflow starter plugins that are already used
		 * are added as a copy with a new module name.
		 */
        String oldModuleName = moduleData.getModuleName();
        // A copy is made only for connectors or starters when the caller asked for one; other
        // modules keep their name even if createNewConnector is true.
        if ((moduleData.isPluginGroup("System Connector") || moduleData.isPlugin("Workflow Starter")) && createNewConnector) {
        	// the new module name gets the current time as suffix
        	String newModuleName = oldModuleName + "-" + String.valueOf(System.currentTimeMillis());
        	// find the local module tree node, if present
        	ModuleTreeNode localModuleTreeNode = BasePanel.getModuleEditorPanel().getLocalModuleTree().getModuleTreeNode(oldModuleName, "head");
        	
            // The new name has the form oldName + "-" + current milliseconds and is set before the
            // copy is attempted.
            drawElementValue.getName().setDefaultLanguageText(newModuleName);
            // A local "head" version is copied as a file when present; otherwise the server module
            // is copied into the local working area.
            if (localModuleTreeNode != null) {
    			LocalModuleCopyAction.createModuleCopyFile(newModuleName, localModuleTreeNode);
    			drawElementValue.setModuleKey(new ModuleKey(newModuleName, "head"));
            }
            else {
            	// If the server copy throws, the error is only logged: the element keeps the new
            	// name but receives no module key.
            	try {
            		/*
            		 * If there is no local module, the server module is copied
            		 * to the working directory. 
            		 */
					ModuleTreeNode serverModuleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleTreeNode(moduleData);
					TWFClipboardTool.createLocalCopyOfServerModule(serverModuleTreeNode, newModuleName);
					drawElementValue.setModuleKey(new ModuleKey(newModuleName, "head"));					
				}
				catch (Exception ex) {
					Tracer.error(ex);
				}
            }
        }
        else {
            // Without copying, the element refers to the original module by its existing key.
            drawElementValue.getName().setDefaultLanguageText(oldModuleName);
            drawElementValue.setModuleKey(moduleData.getModuleKey());
        }
        //visibility of Indicators
        if (isELMode()) {
        	// In EL mode only a comment indicator is attached, plus a variables indicator for
        	// "Assign" modules; each indicator is given the element, and nothing here keeps the
        	// instance.
        	new CommentIndicator(newDrawElement);
			// Adding variables indicator only for "Assign" modules
            if (moduleData.isPlugin("Assign")) {
              	new VariablesIndicator(newDrawElement);
            }
        }
        else {
	        // Outside EL mode variables and comment indicators are always attached.
	        new VariablesIndicator(newDrawElement);
		
	        new CommentIndicator(newDrawElement);
	
	        // The scheduler indicator depends on the SCHEDULER property in the value's module
	        // properties, which are read here before the value is set on the element.
	        if (drawElementValue.getModulePropertyHandler().containsProperty("SCHEDULER")) {
				new SchedulerIndicator(newDrawElement);
        	}	
        }       
        
        // add AdditionalSettingsIndicator
		if(AdditionalSettingsIndicatorRenderer.isModuleWithAdditionalSettings(moduleData, isELMode())) {
			// Attached in both modes whenever the renderer reports additional settings for this
			// module.
			new AdditionalSettingsIndicator(newDrawElement);
		}
		
        // The value must be set before adding the element, so the model and listeners see the
        // module key and name.
        newDrawElement.setDrawElementValue(drawElementValue);
        // The element is recorded in the umbrella edit instead of starting an edit of its own.
        addDrawElement(newDrawElement, undoableAddDrawElementEdit, false);
        
        // Splitting happens only after the new element is in the model, because the new lines
        // reference it as target and source.
        if (connectionLineToSplit != null) {
            /*
             * remove exactly <connectionLineToSplit>
             */
            UndoableDeleteDrawElementEdit undoableDeleteConnectionLineEdit = new UndoableDeleteDrawElementEdit(this);
            // The removed line is recorded first, so undo can restore it when the two replacements
            // are removed.
            undoableDeleteConnectionLineEdit.addDrawElement(connectionLineToSplit);
            getModel().remove(connectionLineToSplit);
            undoableAddDrawElementEdit.addOtherEdit(undoableDeleteConnectionLineEdit);
            
            /*
             * add <newLeftConnectionLine>
             */
            ConnectionLine newLeftConnectionLine = (ConnectionLine) connectionLineToSplit.clone();
            // Both halves start from clones of the old line so they keep its properties, but with
            // manual routing cleared and new endpoints.
            newLeftConnectionLine.setManuallyModified(false);
            newLeftConnectionLine.setAsSource(connectionLineToSplit.getSource());
            newLeftConnectionLine.setAsTarget(newDrawElement);
            addDrawElement(newLeftConnectionLine, undoableAddDrawElementEdit, false);
            
            /*
             * add <newRightConnectionLine>
             */
            ConnectionLine newRightConnectionLine = (ConnectionLine) connectionLineToSplit.clone();
            // The right half runs from the new element to the old line's target, completing the
            // path source → new element → target.
            newRightConnectionLine.setManuallyModified(false);
            newRightConnectionLine.setAsSource(newDrawElement);
            newRightConnectionLine.setAsTarget(connectionLineToSplit.getTarget());
            addDrawElement(newRightConnectionLine, undoableAddDrawElementEdit, false);

            // The splitter then reconciles the old line's properties with the two new lines,
            // recording its changes in the same umbrella edit.
            connectionLineSplitter.adjustProperties(connectionLineToSplit, newLeftConnectionLine, newRightConnectionLine, undoableAddDrawElementEdit);
        }
        
        /*
         * can it be grouped into a grouped draw element?
         */
        GroupedDrawElement hoverableDrawElement = getLayerHandler().findGroupedDrawElement(location, Arrays.asList(new DrawElement[] {newDrawElement}));
        // Grouping follows the same rule as droppingDrawElement, with the new element excluded
        // from its own search.
        if (getLayerHandler().isGroupable(newDrawElement, hoverableDrawElement, null)) {
            /*
             * add <newDrawElement> to <hoverableDrawElement>
             */
            getModel().assignToGroupedDrawElement(newDrawElement, hoverableDrawElement);
            getLayerHandler().updateLayerLevels();
        }
        
        // Workflow Connector modules also get a link element and link data pointing at their
        // target workflow.
        if (moduleData.isPlugin("Workflow Connector")) {
        	// add WorkflowLink
            getModel().add(new WorkflowLink(newDrawElement));
            // The link data is derived from the module data and the diagram type.
            LinkData linkData = TechnicalWorkflowToDrawModelConverter.createTechnicalWorkflowLinkDataFromWorkflowConnector(moduleData, getDiagramType());
            drawElementValue.getLinkDataContainer().addLinkData(linkData);
            
            // Skipped when no link data was produced or the value has no property map.
            if (null != linkData && null != drawElementValue.getProperties()) {
            	/*
            	 * Enable the useVariableFiltering option in case that variable filtering is enabled
            	 * for the linked workflow.
            	 */
            	MapProperty wfConnectorSettings = drawElementValue.getProperties();
            	I_Workflow linkedWorkflow = null;
            	// In local diagrams the local tree is checked first, and the server tree is used
            	// as a fallback when nothing is found there; other diagram types go straight to
            	// the server tree.
            	if (diagramType == TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram) {
            		linkedWorkflow = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(linkData.getTargetWorkflowName());
            	}
            	if (null == linkedWorkflow) {
            		linkedWorkflow = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflow(linkData.getTargetWorkflowName());
            	}
            	if (null != linkedWorkflow && null != linkedWorkflow.getVariableDefinitions()) {
            		// The connector's useVariableFiltering property mirrors the linked workflow's
            		// requirement, whether true or false; it is left unset when the workflow or
            		// its variable definitions are missing.
            		boolean useVariableFiltering = linkedWorkflow.getVariableDefinitions().isRequireVariableFiltering();
            		@SuppressWarnings("boxing")
					BooleanProperty enableFiltering = new BooleanProperty("useVariableFiltering", useVariableFiltering);
            		wfConnectorSettings.setProperty(enableFiltering);
            	}
            }
        }
        
        /*
         * make space for <newDrawElement>
         */
        if (connectionLineToSplit != null) {
			// Free-space handling runs only when the new element, enlarged by a 20-unit margin,
			// overlaps the old line's source or target.
			Rectangle sourceElementBounds = connectionLineToSplit.getSource().getBounds();
			Rectangle targetElementBounds = connectionLineToSplit.getTarget().getBounds();
			Rectangle drawElementBounds = newDrawElement.getBounds();
			// Example: a 60×40 element at (100,100) is grown to 100×80 at (80,80) for this overlap
			// test only; the element itself is unchanged.
			drawElementBounds.grow(20, 20);
			if (drawElementBounds.intersects(sourceElementBounds) || drawElementBounds.intersects(targetElementBounds)) {
				connectionLineSplitter.freeSpaceHandlingForInsertedDrawElement(connectionLineToSplit, newDrawElement);
			}
		}
        
        // combine all edits into one undoable edit
        undoableBoundsEdit.keepNewJunctures(getModel().getConnectionLines());
        // New bounds are captured after free-space handling, so the bounds edit covers every move
        // it made.
        undoableBoundsEdit.keepNewBoundsOfDrawElements(moveableDrawElements);
        undoableAddDrawElementEdit.addOtherEdit(undoableBoundsEdit);
        
        // Played only after a split, since only free-space handling can move the other elements.
        if (connectionLineToSplit != null) {
			animation.playWhenEnabled();
		}
        
        // Publishes the combined undo step once all parts have been attached.
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableAddDrawElementEdit);
        // This panel registered for this subject itself, so it receives the event in eventOccurred
        // and persists the model if the modified flag is set.
        ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
        return newDrawElement;
    }
    
    
	@Override
	public void eventOccurred(String subject, Object object) {
		Tracer.debug("eventOccurred(subject="+subject+", object="+object+")");
        // Persists only when a workflow is shown and the model has changed since the last
        // successful conversion.
        if (subject.equals("SAVE_CURRENT_DIAGRAM")) {
            if (getCurrentWorkflowTreeNode() != null && drawModelModified) {
            	Tracer.debug("Persisting the technical workflow back to the workflow tree node.");
                try {
					DrawModelToTechnicalWorkflowConverter.convert(getModel(), getCurrentWorkflowTreeNode().getWorkflow());
					// Cleared only after conversion succeeds; the catch below leaves it set so a
					// later save retries.
					drawModelModified = false;
				}
				catch (VelnonexException ex) {
					Tracer.error("Could not persist the technical workflow.", ex);
				}
            }
        }
        
        // Comparison is by identity, so only updates for the exact node currently shown refresh
        // the comment view.
        if (subject.equals("WORKFLOW_PROPERTIES_UPDATED_EVENT") && object == getCurrentWorkflowTreeNode()) {
            updateCommentView();
        }
        // Every subject, including LOCAL_DRAW_MODEL_IS_INVALID_EVENT, which has no branch here, is
        // also passed on to the superclass.
        super.eventOccurred(subject, object);
	}
	
}
