package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.ToolProfileBurgerMenu;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.converter.DrawModelToConstraintsDiagramConverter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs.NewXsdUMLClassDialog;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs.TypesAggregator;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.layouting.ConstraintsDiagramLayouter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableAddXsdBitEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.validation.ConstraintsDiagramValidator;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitter;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitterSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonDragAndDropSupporter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.I_GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AutoLayoutingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableAddDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.ValidationTool;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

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

/**
 * Implementation for the actual EDIT mode. It contains everything that is
 * required for allowing to perform changes on a constrains diagram. So, the
 * Edit class specializes on everything done on top of the SHOW / READ ONLY
 * implementation.
 *
 */
public class ConstraintsDiagramEdit extends ConstraintsDiagramDrawSurface
implements ConnectionLineSplitterSupport, DropTargetListener, I_SupportsHelp {

	private final static IBISTracer TRACER = IBISTracer.getTracer(ConstraintsDiagramEdit.class);

	/** Indicates whether the draw model is modified, if not you do not need to persist to the workflow tree node. */
	private boolean drawModelModified = false;
	
	/** The tool used for validation. */
	private ValidationTool validationTool = null;
	
	/** The AutoLayout tool. */
	private AutoLayoutingTool autoLayoutingTool = null;

	/** Contains the draw element that shall be dropped. */
	private final ToolButtonDragAndDropSupporter toolButtonDragAndDropSupporter =
		new ToolButtonDragAndDropSupporter(this);

	/** Supports splitting nodes and connection lines. */
	private final ConnectionLineSplitter connectionLineSplitter =
		new ConstraintsDiagramConnectionLineSplitter(this, toolButtonDragAndDropSupporter);

	/**
	 * Creates the edit draw surface for the resource diagram designer.
	 */
	public ConstraintsDiagramEdit() {
		super(WorkflowMode.EDIT);
		setModel(new DefaultDrawModel());
		setSelectionModel(new DefaultSelectionModel());
		// register draw surface as drop target
		new DropTarget(this, this);

		// Install the validation tool.
		validationTool = new ValidationTool(ConstraintsDiagramValidator.getFactory());
		validationTool.install(this);
		
		// Install the AutoLayout tool.
		autoLayoutingTool = new AutoLayoutingTool(new ConstraintsDiagramLayouter());
		autoLayoutingTool.install(this);
		
		// Each subject registered here is unregistered in destructor(). Change both places
		// together, or this surface stays registered after it is destroyed.
		ObservationManager.register("SAVE_CURRENT_DIAGRAM", this);
		ObservationManager.register("WORKFLOW_PROPERTIES_UPDATED_EVENT", this);
	}

	@Override
	public void destructor() {
		// Teardown mirrors the constructor. The tools are uninstalled from this surface before the
		// superclass tears down.
		TRACER.debug("destructor()");
		
		// Uninstall the validation tool.
		validationTool.uninstall(this);
		
		// Uninstall the AutoLayout tool.
		autoLayoutingTool.uninstall(this);
		
		super.destructor();
		
		ObservationManager.unregister("SAVE_CURRENT_DIAGRAM", this);
		ObservationManager.unregister("WORKFLOW_PROPERTIES_UPDATED_EVENT", this);
	}


	@Override
	public I_GridPainter getGridPainter() {
		return GridPainter.getLocalInstance();
	}

	@Override
	public String getHelpIdentifier() {
		return "Designer.RessourceDiagram.Edit";
	}

	@Override
	public ConnectionLineSplitter getConnectionLineSplitter() {
		return connectionLineSplitter;
	}

	@Override
	public String getComponentName() {
		return "ConstraintDiagramEdit";
	}


	@Override
	public void appendSpecificToolBarItems(IBISJToolBar toolBar) {
		toolBar.add(new ToolProfileBurgerMenu(getLangString("BPD.ViewMenu.ToolProfile"), "Resource Diagram Designer", WorkbenchDiagramDesignerOptions.LastResourceDiagramToolProfile));
		toolBar.addSeparator();

		// Add a button for the validation tools.
		ValidationTool.addToToolbar(toolBar, this);
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent e) {}

	@Override
	public void dragEnter(DropTargetDragEvent e) {
		// The drag is accepted with the action the source proposed. The element to be dropped is
		// created at drag start so that dragOver can test whether it fits into a connection line.
		e.acceptDrag(e.getDropAction());
		// process toolbutton drag and drop operation, start
		toolButtonDragAndDropSupporter.createDrawElementToBeDropped(e);
	}

	@Override
	public void dragExit(DropTargetEvent e) {
		// process toolbutton drag and drop operation, abort
		unsetHoveredDrawElement();
		// Abort path: clears the hover highlight and the pending element, so the next drag starts
		// from scratch.
		toolButtonDragAndDropSupporter.reset();
	}

	@Override
	public void dragOver(DropTargetDragEvent e) {
		try {
			// Only the first data flavor is examined. A tool-button drag is recognised by its
			// human-presentable name, compared case-insensitively.
			DataFlavor flavors[] = e.getCurrentDataFlavors();
			String nameOfTransferable = flavors[0].getHumanPresentableName();
			Point2D modelPoint = scaler.fromScreen(e.getLocation());

			// process toolbutton drag and drop operation, split connection line
			if (nameOfTransferable.equalsIgnoreCase("ToolButtonIdentifier")) {

				// A connection line is highlighted only when the pending element could be inserted
				// into it.
				DrawElement hoverableDrawElement =
						connectionLineSplitter.findConnectionLineAtPoint(modelPoint);

				// change color for hover
				if (connectionLineSplitter.canSplitConnectionLineWithNewDrawElement(
						hoverableDrawElement, toolButtonDragAndDropSupporter.getDrawElementToBeDropped())) {
					setAsHoveredDrawElement(hoverableDrawElement);
				}
			}
		} catch (Exception ex) {
			// Failures are logged and swallowed so that a failing hover check does not end the
			// drag.
			TRACER.error("Could not process the drag over.", ex);
		}
	}


	@Override
	public void drop(DropTargetDropEvent e) {
		try {
			Transferable trans = e.getTransferable();
			DataFlavor flavors[] = trans.getTransferDataFlavors();
			String nameOfTransferable = flavors[0].getHumanPresentableName();
			Class<?> classOfTransferable = flavors[0].getRepresentationClass();
			Object dataOfTransferable = trans.getTransferData(flavors[0]);
			// The location, where the user dropped the draw element on the
			// draw surface. This is not the location, where draw element is
			// inserted on.
			Point screenPoint = e.getLocation();
			Point modelPoint = scaler.fromScreen(screenPoint);
			// The drop is accepted and reported complete before the element is added. The source
			// therefore sees success even when addDrawElement adds nothing, for example when the
			// class dialog is canceled.
			e.acceptDrop(e.getDropAction());
			e.getDropTargetContext().dropComplete(true);

			if (classOfTransferable.equals(String.class)
					&& nameOfTransferable.equalsIgnoreCase("ToolButtonIdentifier")) {
				// ToolButtonIdentifier is a DnD of a ToolButton.
				String dndIdentifier = (String)dataOfTransferable;
				// Dropped on the surface itself, so no initiating draw element is passed.
				addDrawElement(modelPoint, dndIdentifier, null);
			}
		} catch (Exception ex) {
			TRACER.error("Could not drop the draw element.", ex);
			e.rejectDrop();
		} finally {
			// process toolbutton drag and drop operation, reset
			toolButtonDragAndDropSupporter.reset();
			unsetHoveredDrawElement();
		}
	}

	/**
	 * Adds a draw element to the draw model and the container draw element, if provided.
	 *
	 * @param position The position where the draw element should be added.
	 * @param dndIdentifier Used identifier for the drag and drop operation
	 * @param initiatedOnDrawElement The drawelement, which initiated the drop operation.
	 * @return The DrawElement, that was added to the drawmodel.
	 */
	public DrawElement addDrawElement(Point position, String dndIdentifier, DrawElement initiatedOnDrawElement) {
		TRACER.debug("addDrawElement(position=" + position
				+ ", dndIdentifier=" + dndIdentifier
				+ ", initiatedOnDrawElement=" + initiatedOnDrawElement + ")");
		DrawElement createdDrawElement = null;

		// Add a new class to the constraints diagram using the dialog for defining the XSD representation too.
		if (hasXsdMapping() && "cdClass".equalsIgnoreCase(dndIdentifier)) {
			// With an XSD mapping, a class is created through a dialog that also defines its XSD
			// representation. Other identifiers, and classes without a mapping, take the generic
			// path below.
			NewXsdUMLClassDialog dialog = new NewXsdUMLClassDialog(
					this,
					getUMLToXsdAdapterContext().getXsdDocument(),
					position);
			dialog.pack();
			dialog.setLocationRelativeTo(dialog.getOwner());
			dialog.setVisible(true);

			if (dialog.isCanceled()) {
				// User pressed the cancel button of the new class dialog, so cancel the addition
				// of the class draw element.
				return null;
			}
			UndoableAddXsdBitEdit undoableEdit = dialog.saveDrawElement();
			createdDrawElement = undoableEdit.getDrawElement();
			// The edit is announced synchronously, so listeners have handled it before the layer
			// levels are updated and the surface is repainted.
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);

			// Update the layer levels for the ordering in the constraints diagram.
			getLayerHandler().updateLayerLevels();
			repaintDrawSurface();

		} else if (StringUtil.isSet(dndIdentifier)) {

			boolean finalizeUndoRedo = false;

			// One edit collects the addition, whether it came from splitting a line or from a
			// plain add. It is announced only if an element was created, so an empty edit is never
			// published.
			UndoableAddDrawElementEdit undoableAddDrawElementEdit = new UndoableAddDrawElementEdit(this);

			// Only a connection line counts as the initiator; any other element is treated as
			// none.
			ConnectionLine initiatedOnConnectionLine =
				initiatedOnDrawElement instanceof ConnectionLine ? (ConnectionLine) initiatedOnDrawElement : null;


			// Attempt to split a connection line.
			createdDrawElement = connectionLineSplitter.
				tryToSplitConnectionLineAndInsertNewDrawElement(
					position, initiatedOnConnectionLine,
					dndIdentifier, "", null, undoableAddDrawElementEdit, false);
			
			// Still draw element that needs to be created? --> Create it.	
			if (createdDrawElement == null) {
				// Fallback when no line was split: add the element plainly at the given position.
				createdDrawElement = addDrawElement(position, false, 
					dndIdentifier, "", null, true,
					undoableAddDrawElementEdit, false);
			}


			finalizeUndoRedo = (createdDrawElement != null);
			if (finalizeUndoRedo) {
				ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", 
						undoableAddDrawElementEdit);
			}
		}
		// Null when the dialog was canceled, when nothing could be created, or when the identifier
		// fails StringUtil.isSet.
		return createdDrawElement;
	}

	@Override
    public void drawElementUpdated(DrawModel model, DrawElement drawElement) {
		super.drawElementUpdated(model, drawElement);
	}
	
	@Override
	protected void drawModelChangedInGeneral(DrawModel model, DrawElement drawElement) {
		// Any model change marks the diagram dirty so that SAVE_CURRENT_DIAGRAM persists it. The
		// tree is refreshed only when setStatus returns true.
		drawModelModified = true;
		
		if (getCurrentWorkflowTreeNode() != null 
				&& getCurrentWorkflowTreeNode().getWorkflow().setStatus("modified")) {			
			getWorkflowPanel().getLocalWorkflowTree().treeDidChange();
		}
	}

	@Override
	public void showWorkflow(WorkflowTreeNode workflowTreeNode, Rectangle scrollTo) {
		super.showWorkflow(workflowTreeNode, scrollTo);

		// Update the types aggregator instance with the newly selected workflow and its types.
		if (workflowTreeNode != null) {
			// For a null node the aggregator is not updated and keeps the types it already had.
			TypesAggregator.getInstance().update(workflowTreeNode.getWorkflow());
		}
	}
	
	@Override
	public void eventOccurred(String subject, Object object) {
		TRACER.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");
		
		// Persist the current draw model to the workflow tree node (if there has been a change since last persisting)
		if (subject == "SAVE_CURRENT_DIAGRAM") {
			// Persisting runs only while the model is dirty. The flag is cleared only after a
			// successful conversion, so a failed save is retried on the next request.
			if (getCurrentWorkflowTreeNode() != null && drawModelModified) {
				TRACER.debug("Persisting the constraints diagram back to the workflow tree node.");
				try {
					DrawModelToConstraintsDiagramConverter.convert(getModel(), getCurrentWorkflowTreeNode().getWorkflow()); 
					drawModelModified = false;
				} catch (VelnonexException ex) {
					TRACER.error("Could not persist the constraints diagram.", ex);
				}
			}
		}

		if (subject == "WORKFLOW_PROPERTIES_UPDATED_EVENT"
				&& object == getCurrentWorkflowTreeNode()) {

			// The comment view is refreshed only for property updates of the workflow currently
			// shown.
			updateCommentView();
		}
		// The superclass still receives every event, including the two subjects handled above.
		super.eventOccurred(subject, object);
	}
}
