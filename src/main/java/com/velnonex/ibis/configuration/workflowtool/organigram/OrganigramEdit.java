/*
 * Provides the editable organigram canvas: a draw surface in edit mode that owns its own draw
 * model and selection model, plugs in validation and auto-layout tools, and acts as its own drop
 * target. Tool button drags create new organigram elements, either inserted into a connection line
 * under the cursor or placed on their own. Workflow tree node drags attach a diagram link to the
 * element under the cursor. Any model change sets a dirty flag and marks the workflow modified,
 * and a SAVE_CURRENT_DIAGRAM notification converts the model back into the workflow and clears the
 * flag. The constructor registers tools and observers that destructor must remove again.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.ToolProfileBurgerMenu;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitter;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitterSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonDragAndDropSupporter;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.I_GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AutoLayoutingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.ValidationTool;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.actions.WorkflowLinkEditAction;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.organigram.converter.DrawModelToOrganigramConverter;
import com.velnonex.ibis.configuration.workflowtool.organigram.layouting.OrganigramLayouter;
import com.velnonex.ibis.configuration.workflowtool.organigram.validation.OrganigramValidator;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.Point2D;

/**
 * GUI element to edit an organigram. It extends {@link OrganigramDrawSurface}
 * with the functionality to add {@link DrawElement}s to the {@link DrawModel} (to edit it).
 */
public class OrganigramEdit
	  extends OrganigramDrawSurface
	  implements ConnectionLineSplitterSupport,
	  			DropTargetListener,
	  			I_SupportsHelp {

	/** The tracer instance of this (graphical) class. **/
	private static final IBISTracer TRACER = IBISTracer.getTracer(OrganigramEdit.class);
	
	/** A flag indicating whether the draw model has been modified or not. **/
	private boolean drawModelModified = false;
	
	/** The validation tool of the organigram edit panel. **/
	private ValidationTool validationTool = null;
	
	/** The helper class to support the auto-layouting functionality in this panel. **/
	private AutoLayoutingTool autoLayoutingTool = null;
	
	/** The helper class to support drag and drop functionality of the tool buttons. **/
	private ToolButtonDragAndDropSupporter toolButtonDragAndDropSupporter = new ToolButtonDragAndDropSupporter(this);
	
	/** The helper class to support splitting a connection line. **/
	private ConnectionLineSplitter connectionLineSplitter = new OrganigramConnectionLineSplitter(this, toolButtonDragAndDropSupporter);
	
	/**
	 * Constructor of the class.
	 * Initializes all stuff necessary for a usable edit panel.
	 */
	public OrganigramEdit() {
		// Field initializers such as the drag-and-drop supporter and the connection line splitter
		// run only after this call returns, so during the superclass constructor those fields are
		// still null.
		super(WorkflowMode.EDIT);
		
		// Each editor instance gets its own new, empty draw model and selection model rather than
		// sharing one.
		setModel(new DefaultDrawModel());
		setSelectionModel(new DefaultSelectionModel());
		
		this.validationTool = new ValidationTool(OrganigramValidator.getFactory());
		// Install attaches the tool to this surface; destructor calls uninstall for both tools, so
		// each install here needs its matching uninstall there.
		this.validationTool.install(this);

		this.autoLayoutingTool = new AutoLayoutingTool(new OrganigramLayouter());
		this.autoLayoutingTool.install(this);
		
		// The DropTarget is not stored: creating it with this component and this listener routes
		// the drag callbacks below to this object.
		new DropTarget(this, this);
		
		// Registering these two subjects is what lets eventOccurred receive save and
		// property-update notifications; destructor unregisters the same two.
		ObservationManager.register("SAVE_CURRENT_DIAGRAM", this);
		ObservationManager.register("WORKFLOW_PROPERTIES_UPDATED_EVENT", this);
	}
	
	@Override
	public void destructor() {
		TRACER.debug("destructor()");
		
		// The tools are removed before the superclass tears down, and the observer registrations
		// are dropped last.
		this.validationTool.uninstall(this);
		this.autoLayoutingTool.uninstall(this);
		
		super.destructor();
		
		ObservationManager.unregister("SAVE_CURRENT_DIAGRAM", this);
		ObservationManager.unregister("WORKFLOW_PROPERTIES_UPDATED_EVENT", this);
	}
	
	@Override
	public I_GridPainter getGridPainter() {
		// Uses the local grid painter instance rather than creating one per editor.
		return GridPainter.getLocalInstance();
	}
	
	@Override
	public String getHelpIdentifier() {
	  return "Designer.OrgChart.Edit";
	}
	
	@Override
	public ConnectionLineSplitter getConnectionLineSplitter() {
		return connectionLineSplitter;
	}
	
	@Override
	public void appendSpecificToolBarItems(IBISJToolBar toolBar) {
		// The tool profile menu is tied to the LastOrganigramToolProfile designer option; the
		// validation controls follow after a separator.
		toolBar.add(new ToolProfileBurgerMenu(getLangString("BPD.ViewMenu.ToolProfile"),
				"Organigram Designer", WorkbenchDiagramDesignerOptions.LastOrganigramToolProfile));
		toolBar.addSeparator();
		
		ValidationTool.addToToolbar(toolBar, this);
	}
	
	/* **** #####################################################################################
	 * **** Implementation of DropTargetListener  
	 * **** #################################################################################### */ 
	@Override
	public void dropActionChanged(DropTargetDragEvent e) {
	}

	@Override
	public void dragEnter(DropTargetDragEvent e) {
		// Accepts every drag with whatever action the source proposes, then has the supporter
		// prepare the element a tool button drop would create, so dragOver can test whether it
		// fits into a connection line.
		e.acceptDrag(e.getDropAction());
		toolButtonDragAndDropSupporter.createDrawElementToBeDropped(e);
	}

	@Override
	public void dragExit(DropTargetEvent e) {
		// Clears the highlight and the prepared element when the cursor leaves, so a later drag
		// starts fresh.
		unsetHoveredDrawElement();
		toolButtonDragAndDropSupporter.reset();
	}

	@Override
	public void dragOver(DropTargetDragEvent e) {
		try {
			// Only the first data flavor is inspected; its representation class identifies tree
			// nodes, and its human presentable name marks tool button drags.
			DataFlavor[] dataFlavors = e.getCurrentDataFlavors();
			String nameOfTransferable = dataFlavors[0].getHumanPresentableName();
			Class<?> classOfTransferable = dataFlavors[0].getRepresentationClass();
	        // Screen coordinates are converted to model coordinates so the hit tests match the
	        // drawn scale.
	        Point2D modelPoint = scaler.fromScreen(e.getLocation());
			
			if (classOfTransferable.equals(WorkflowTreeNode.class)) {
				// For a workflow tree node only elements that can hold diagram links are
				// highlighted, matching what droppingDiagram will accept.
				DrawElement hoverableDrawElement = getLayerHandler().findDrawElementByClass(modelPoint, WorkflowLinkParentDrawElement.class, true);
				
				setAsHoveredDrawElement(hoverableDrawElement);
			}
			else if (nameOfTransferable.equalsIgnoreCase("ToolButtonIdentifier")) {
				DrawElement hoverableDrawElement = connectionLineSplitter.findConnectionLineAtPoint(modelPoint);
				// A connection line is highlighted only if the prepared element can be inserted
				// into it; otherwise the grouped element under the cursor is highlighted instead.
				if (connectionLineSplitter.canSplitConnectionLineWithNewDrawElement(hoverableDrawElement, toolButtonDragAndDropSupporter.getDrawElementToBeDropped())) {
					setAsHoveredDrawElement(hoverableDrawElement);
				}
				else {
					hoverableDrawElement = getLayerHandler().findGroupedDrawElement(modelPoint, null);
					setAsHoveredDrawElement(hoverableDrawElement);
				}
			}
		}
		catch (Exception ex) {
			// Errors are logged and swallowed so a failing hover test does not end the drag
			// operation.
			TRACER.error("Could not process the drag over.", ex);
		}
	}

	@Override
	public void drop(DropTargetDropEvent e) {
		try {
			Transferable trans = e.getTransferable();
			DataFlavor[] dataFlavors = trans.getTransferDataFlavors();
			String nameOfTransferable = dataFlavors[0].getHumanPresentableName();
			Class<?> classOfTransferable = dataFlavors[0].getRepresentationClass();
			// The transfer data is read for the same first flavor used to classify the drop.
			Object dataOfTransferable = trans.getTransferData(dataFlavors[0]);
	        Point screenPoint = e.getLocation();
	        Point modelPoint = scaler.fromScreen(screenPoint);
			boolean dropAccepted = false;
	        
	        // A tree node drop links a diagram; a tool button drop carries the identifier string
	        // of the element type to create.
	        if (classOfTransferable.equals(WorkflowTreeNode.class)) {
	        	WorkflowTreeNode droppedWorkflowTreeNode = (WorkflowTreeNode) dataOfTransferable; 
				dropAccepted = droppingDiagram(modelPoint, droppedWorkflowTreeNode);
			}
	        else if (classOfTransferable.equals(String.class) && nameOfTransferable.equalsIgnoreCase("ToolButtonIdentifier")) {
				String dndIdentifier  = (String)dataOfTransferable;
				
				if (!dropAccepted) {
					// try to split a connection line
					dropAccepted = connectionLineSplitter.tryToSplitConnectionLineAndInsertNewDrawElement(modelPoint, null, dndIdentifier, "", null) != null;
				}

				// Splitting is tried first, so dropping a tool onto a connection line inserts the
				// element into that line; only when no split happens is a standalone element added
				// at the drop point.
				if (!dropAccepted) {
					// try to create a new draw element
					dropAccepted = addDrawElement(modelPoint, false, dndIdentifier, "", null, true, null, true) != null;
				}
	        }
	        
	        // acceptDrop comes before dropComplete(true); any other outcome, including an
	        // unrecognized flavor, rejects the drop.
	        if (dropAccepted) {
	        	e.acceptDrop(e.getDropAction());
	        	e.getDropTargetContext().dropComplete(true);
			}
	        else {
	        	e.rejectDrop();
	        }
		}
		catch (Exception ex) {
			// On any exception the drop is rejected after logging.
			TRACER.error("Could not drop the draw element.", ex);
			e.rejectDrop();
		}
		finally {
			// Runs on every path, so the prepared element and the hover highlight never outlive
			// the drop.
			toolButtonDragAndDropSupporter.reset();
			unsetHoveredDrawElement();
		}
	}
	
	/**
	 * Handle dropping a diagram onto a draw element that can hold diagram links.
	 * 
	 * @param position  the position on the draw surface where the drop occurred
	 * @param droppedWorkflowTreeNode  the workflow tree node that was dropped
	 * @return flag whether the diagram was dropped or not
	 */
	private boolean droppingDiagram(Point position, WorkflowTreeNode droppedWorkflowTreeNode) {
		TRACER.debug("droppingDiagram(position=" + position + ", droppedWorkflowTreeNode=" + droppedWorkflowTreeNode + ")");

		// The hover highlight is cleared before the dialog below can open.
		unsetHoveredDrawElement();
		DrawElement drawElementToAddWorkflow = getLayerHandler().findDrawElementByClass(
				  position, WorkflowLinkParentDrawElement.class, true);
		// Dropping outside an element that can hold links does nothing and reports the drop as not
		// accepted.
		if (drawElementToAddWorkflow == null) {
			return false;
		}
		
		I_Workflow droppedWorkflow = droppedWorkflowTreeNode.getWorkflow();
		String droppedWorkflowName = droppedWorkflow.getName();
		String droppedWorkflowType = droppedWorkflow.getType();
		OrganigramDrawElementValue drawElementValue = (OrganigramDrawElementValue) drawElementToAddWorkflow.getDrawElementValue();
		// Links are keyed by diagram name: dropping diagram X onto an element already linked to X
		// only shows a notice and returns false.
		if (drawElementValue.getWorkflowLinkDataContainer().containsWorkflowLink(droppedWorkflowName)) {
			TRACER.debug("The diagram '" + droppedWorkflowName + "' is already linked with the draw element '" + drawElementToAddWorkflow + "'.");
			IBISMessage.getInstance().showInformation(getLangString("DiagramLink.AlreadyLinkedWithElement",  new String[] {droppedWorkflowName}), getLangString("DiagramLink.DialogTitle"));
			return false;
		}
		
		WorkflowLinkData workflowLinkData = new WorkflowLinkData(droppedWorkflowName, droppedWorkflowType);
		// The user edits the new link data in a dialog; canceling discards it without touching the
		// element.
		AbstractDialog dialog = WorkflowLinkEditAction.showWorkflowLinkEditDialog(this, droppedWorkflow, workflowLinkData, drawElementToAddWorkflow);
		if (dialog.isCanceled()) {
			return false;
		}
		else {
			drawElementValue.getWorkflowLinkDataContainer().addWorkflowLinkData(workflowLinkData);
			
			if (drawElementToAddWorkflow instanceof WorkflowLinkParentDrawElement) {
				WorkflowLinkParentDrawElement workflowLinkParent = (WorkflowLinkParentDrawElement) drawElementToAddWorkflow;
				// The element shows its links through one anchored WorkflowLink child, which is
				// created and added on the first link and reused afterward; either way it is
				// repainted to show the new entry.
				WorkflowLink workflowLink = workflowLinkParent.getAnchoredChildren().getWorkflowLink();
				if (workflowLink == null) {
					workflowLink = new WorkflowLink(drawElementToAddWorkflow);
					addDrawElement(workflowLink, null, true);
				}
				repaintDrawElement(workflowLink);
			}
			
			// The model is told the element changed only after its link container has been
			// updated.
			getModel().update(drawElementToAddWorkflow);
			
			return true;
		}
	}
	/* **** #####################################################################################
	 * **** (end) Implementation of DropTargetListener  
	 * **** #################################################################################### */ 
	
	@Override
	public void drawElementUpdated(DrawModel model, DrawElement drawElement) {
		super.drawElementUpdated(model, drawElement);
	}
	
	@Override
	protected void drawModelChangedInGeneral(DrawModel model, DrawElement drawElement) {
		// Any model change sets the dirty flag that eventOccurred checks before saving.
		this.drawModelModified = true;
		// The workflow tree is redrawn only when setStatus returns true.
		if (getCurrentWorkflowTreeNode().getWorkflow().setStatus("modified")) {
			getWorkflowPanel().getLocalWorkflowTree().treeDidChange();
		}
	}
	
	/* **** #####################################################################################
	 * **** Implementation of I_Observer
	 * **** #################################################################################### */
	/**
	 * Callback method of I_observer.
	 * 
	 * @param subject - Subject of the event 
	 * @param object - Object of the event
	 */
	@Override
	public void eventOccurred(String subject, Object object) {
		TRACER.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");

		// Saving happens only when a workflow is open and the model changed since the last
		// successful save.
		if (subject == "SAVE_CURRENT_DIAGRAM" && getCurrentWorkflowTreeNode() != null && this.drawModelModified) {
			TRACER.debug("Persisting the organigram back to the workflow tree node.");
			try {
				DrawModelToOrganigramConverter.convert(getModel(), getCurrentWorkflowTreeNode().getWorkflow());
				// The flag is cleared only after conversion succeeds; if conversion throws, it
				// stays set so the next save notification tries again.
				this.drawModelModified = false;
			}
			catch (VelnonexException ex) {
				TRACER.error("Could not persist the organigram.", ex);
			}
		}
		
		// Property updates refresh the comment view only when they concern the workflow currently
		// shown, compared by reference.
		if (subject == "WORKFLOW_PROPERTIES_UPDATED_EVENT" && object == getCurrentWorkflowTreeNode()) {
			updateCommentView();
		}

		// The superclass receives every event after the specific handling here.
		super.eventOccurred(subject, object);
	}
	/* **** #####################################################################################
	 * **** (end) Implementation of I_Observer
	 * **** #################################################################################### */
	
	@Override
	public String getComponentName() {
	  return "OrganigramEdit";
	}
	
}
