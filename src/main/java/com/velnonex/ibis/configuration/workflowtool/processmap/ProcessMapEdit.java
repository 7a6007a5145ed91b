/*
 * Edit-mode drawing surface for process maps that takes two kinds of drag and drop: workflow tree
 * nodes, which link a diagram to a shape already on the map, and tool buttons, which add a new
 * shape or split it into a connection line. A drag runs in a fixed order: dragEnter prepares the
 * element to be dropped, dragOver finds and highlights the target and keeps it in
 * currentLinkableDrawElement, and drop uses that stored target and then resets the state. Model
 * changes set a modified flag and mark the workflow as modified. A save event writes the model
 * back into the current workflow. The observer registrations made in the constructor are removed
 * again in destructor.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.ToolProfileBurgerMenu;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitter;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitterSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonDragAndDropSupporter;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.I_GridPainter;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.actions.WorkflowLinkEditAction;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.processmap.converter.DrawModelToProcessMapConverter;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapArrowDown;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapArrowUp;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcess;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessGroup;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessUser;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapRoundRectangle;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;
import java.util.Collections;
import javax.swing.JOptionPane;

public class ProcessMapEdit extends ProcessMapBaseDrawSurface implements ConnectionLineSplitterSupport, DropTargetListener, I_SupportsHelp {

	private static final IBISTracer TRACER = IBISTracer.getTracer(ProcessMapEdit.class);

	/**
	 * Set to true by drawModelChangedInGeneral and cleared only after a successful conversion on
	 * save, so an unchanged or already saved model is not converted again.
	 */
	private boolean drawModelModified = false;

	/**
	 * Written by dragOver and read by drop. It stays null when no shape of a suitable class is
	 * under the cursor, which makes droppingDiagram reject the drop.
	 */
	private DrawElement currentLinkableDrawElement = null;

	private ToolButtonDragAndDropSupporter toolButtonDragAndDropSupporter = new ToolButtonDragAndDropSupporter(this);
	/**
	 * Field initializers run in textual order, so the drag-and-drop supporter already exists when
	 * it is passed to the splitter here; swapping the two lines would pass null.
	 */
	private ConnectionLineSplitter connectionLineSplitter = new ProcessMapConnectionLineSplitter(this, this.toolButtonDragAndDropSupporter);


	 /**
	  * Creates a new process map draw surface in edit mode.
	  */
	 public ProcessMapEdit() {

		super(WorkflowMode.EDIT);

		setModel(new DefaultDrawModel());
		setSelectionModel(new DefaultSelectionModel());

		// Creating the DropTarget attaches this listener to the component, so the drag callbacks
		// below receive drags over the surface.
		new DropTarget(this, this);

		// register on the save and the properties updated subjects
		ObservationManager.register("SAVE_CURRENT_DIAGRAM", this);
		// These are the two subjects that eventOccurred handles. The same two are unregistered in
		// destructor, so a discarded surface stops receiving events.
		ObservationManager.register("WORKFLOW_PROPERTIES_UPDATED_EVENT", this);
	 }

	 /**
	  * {@inheritDoc}
	  */
	@Override
	public void destructor() {
		TRACER.debug("destructor()");

		// The base class is torn down first, and the observer registrations are removed
		// afterwards.
		super.destructor();

		// unregister on the save and the properties updated subjects
		ObservationManager.unregister("SAVE_CURRENT_DIAGRAM", this);
		ObservationManager.unregister("WORKFLOW_PROPERTIES_UPDATED_EVENT", this);
	}

	@Override
	public I_GridPainter getGridPainter() {

		return GridPainter.getLocalInstance();
	}

	@Override
	public String getHelpIdentifier() {

		return "Designer.ProcessMap.Edit";
	}

	@Override
	public ConnectionLineSplitter getConnectionLineSplitter() {

		return this.connectionLineSplitter;
	}

	@Override
	public String getComponentName() {

		return "ProcessMapEdit";
	}

	@Override
	public void appendSpecificToolBarItems(IBISJToolBar toolBar) {

		// The last tool profile the user chose is kept under this options key, so it can be
		// restored for process maps.
		toolBar.add(new ToolProfileBurgerMenu(getLangString("BPD.ViewMenu.ToolProfile"), "Process Maps", WorkbenchDiagramDesignerOptions.LastProcessMapDesignerToolProfile));
	}

	/**
	 * {@inheritDoc}
	 */
	 @Override
	 public void dropActionChanged(DropTargetDragEvent e) {

	 // Nothing to do here.
	 }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dragEnter(DropTargetDragEvent e) {

		// Start the drag
		e.acceptDrag(e.getDropAction());

		// The new element is created as soon as the drag enters the surface, so dragOver can ask
		// the splitter whether it fits into a connection line.
		this.toolButtonDragAndDropSupporter.createDrawElementToBeDropped(e);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dragExit(DropTargetEvent e) {

		// When the cursor leaves the surface, the highlight and the pending element are cleared,
		// so an abandoned drag leaves nothing behind.
		unsetHoveredDrawElement();

		this.toolButtonDragAndDropSupporter.reset();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dragOver(DropTargetDragEvent e) {

		try {
			// Only the first data flavor is examined, and its human-presentable name decides which
			// branch runs; drop uses the same rule.
			DataFlavor[] dataFlavors = e.getCurrentDataFlavors();
			String nameOfTransferable = dataFlavors[0].getHumanPresentableName();
			Class<?> classOfTransferable = dataFlavors[0].getRepresentationClass();

			// Hit tests work in model coordinates, so the screen location is first converted
			// through the scaler, which applies the current zoom.
			Point modelPoint = this.scaler.fromScreen(e.getLocation());

			if (classOfTransferable.equals(WorkflowTreeNode.class)) {

				// A workflow node has been dragged in. It can only be linked to an existing draw element.
				this.currentLinkableDrawElement = null;

				// The diagram type decides which shapes may take the link. "organigram" matches
				// only process users. "bpd" matches processes, process groups, round rectangles
				// and both arrows. "processmap" matches the same shapes except plain processes.
				// Any other type leaves the target null, so nothing is highlighted.
				if (StringUtil.isOneOf(nameOfTransferable, "organigram")) {
					// User
					this.currentLinkableDrawElement = getLayerHandler().findDrawElementByClasses(
						modelPoint,
						new Class[] {
							ProcessMapProcessUser.class
						});
				} else if (StringUtil.isOneOf(nameOfTransferable, "bpd")) {
					// Process
					this.currentLinkableDrawElement = getLayerHandler().findDrawElementByClasses(
						modelPoint,
						new Class[] {
							ProcessMapProcess.class,
							ProcessMapProcessGroup.class,
							ProcessMapRoundRectangle.class,
							ProcessMapArrowDown.class,
							ProcessMapArrowUp.class
						});
				} else if (StringUtil.isOneOf(nameOfTransferable, "processmap")) {
					// Sub process map
					this.currentLinkableDrawElement = getLayerHandler().findDrawElementByClasses(
						modelPoint,
						new Class[] {
							ProcessMapProcessGroup.class,
							ProcessMapRoundRectangle.class,
							ProcessMapArrowDown.class,
							ProcessMapArrowUp.class
						});
				}

				// The value can be null here, so the highlight follows whatever lies under the
				// cursor, or nothing.
				setAsHoveredDrawElement(this.currentLinkableDrawElement);
			} else if ("ToolButtonIdentifier".equals(nameOfTransferable)) {

				// For a tool button, a connection line under the cursor is highlighted only if the
				// splitter accepts the prepared element for it.
				DrawElement hoverableDrawElement = this.connectionLineSplitter.findConnectionLineAtPoint(modelPoint);

				if (this.connectionLineSplitter.canSplitConnectionLineWithNewDrawElement(hoverableDrawElement, this.toolButtonDragAndDropSupporter.getDrawElementToBeDropped())) {
					setAsHoveredDrawElement(hoverableDrawElement);
				}
			}
		} catch (Exception ex) {
			// A failure only gets logged, so a faulty flavor does not break the drag gesture.
			TRACER.error("Could not process the drag over.", ex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drop(DropTargetDropEvent e) {

		try {
			Transferable trans = e.getTransferable();

			DataFlavor[] dataFlavors = trans.getTransferDataFlavors();

			String nameOfTransferable = dataFlavors[0].getHumanPresentableName();
			Class<?> classOfTransferable = dataFlavors[0].getRepresentationClass();
			// The transfer data is read using the same first flavor whose name and class were
			// checked.
			Object dataOfTransferable = trans.getTransferData(dataFlavors[0]);

			Point screenPoint = e.getLocation();
			Point modelPoint = this.scaler.fromScreen(screenPoint);

			boolean dropAccepted = false;

			if (classOfTransferable.equals(WorkflowTreeNode.class)) {

				WorkflowTreeNode droppedWorkflowTreeNode = (WorkflowTreeNode)dataOfTransferable;
				// The target comes from the last dragOver and is not hit-tested again at the drop
				// point.
				dropAccepted = droppingDiagram(this.currentLinkableDrawElement, droppedWorkflowTreeNode);
			} else if (classOfTransferable.equals(String.class) && nameOfTransferable.equalsIgnoreCase("ToolButtonIdentifier")) {

				String dndIdentifier = (String)dataOfTransferable;

				// First check if the new draw element can be split into the connection line.
 				if (!dropAccepted) {
 					// A split at the drop point is tried first. A non-null result means the
 					// element was inserted into the line, so the plain add below is skipped.
 					dropAccepted = this.connectionLineSplitter.tryToSplitConnectionLineAndInsertNewDrawElement(modelPoint, null, dndIdentifier, "", null) != null;
 				}

				// Standard add new draw element.
				if (!dropAccepted) {
					
					// This is the fallback when no line could be split: a new element of the
					// dropped tool type is added at the model point. A non-null result counts as
					// success.
					dropAccepted = addDrawElement(modelPoint, false, dndIdentifier, "", null, true, null, true) != null;
				}
			}

			// A successful drop is accepted and completed; anything else is rejected, so the drag
			// source can see the result.
			if (dropAccepted) {
				 e.acceptDrop(e.getDropAction());
				 e.getDropTargetContext().dropComplete(true);
			} else {
				e.rejectDrop();
			}
		} catch (Exception ex) {
			// Any exception, including a failed cast of the transfer data, ends in a rejected
			// drop.
			TRACER.error("Could not drop the draw element.", ex);
			e.rejectDrop();
		} finally {
			// Runs for every outcome, so the next drag starts with no pending element and no
			// highlight.
			this.toolButtonDragAndDropSupporter.reset();

			unsetHoveredDrawElement();
		}
	}

	/**
	 * Sets a link to a diagram as link data if the user confirms.
	 * @param drawElementToAddWorkflow The draw element, where the diagram will be added.
	 * @param droppedWorkflowTreeNode The dropped workflow tree node that contains the diagram.
	 * @return <b>true</b>, if the diagram has been linked, otherwise <b>false</b>.
	 */
	private boolean droppingDiagram(DrawElement drawElementToAddWorkflow, WorkflowTreeNode droppedWorkflowTreeNode) {

		TRACER.debug("droppingDiagram(drawElementToAddWorkflow=" + drawElementToAddWorkflow + ", droppedWorkflowTreeNode=" + droppedWorkflowTreeNode + ")");

		unsetHoveredDrawElement();

		// A null target means no suitable shape was under the cursor during the last dragOver.
		if  (drawElementToAddWorkflow == null) {

			// The dropped workflow node could not be linked to a draw element.
			return false;
		}

		I_Workflow droppedWorkflow = droppedWorkflowTreeNode.getWorkflow();
		String droppedWorkflowName = droppedWorkflow.getName();
		String droppedWorkflowType = droppedWorkflow.getType();

		// A shape found during dragOver is expected to carry this value type. If it does not, the
		// ClassCastException is caught in drop and the drop is rejected.
		ProcessMapDrawElementValue drawElementValue = (ProcessMapDrawElementValue)drawElementToAddWorkflow.getDrawElementValue();

		// Links are keyed by workflow name. Dropping the same diagram twice on one element shows a
		// notice and adds nothing.
		if (drawElementValue.getWorkflowLinkDataContainer().containsWorkflowLink(droppedWorkflowName)) {

			TRACER.debug("The diagram '" + droppedWorkflowName + "' is already linked with the draw element '" + drawElementToAddWorkflow + "'.");

			IBISMessage.getInstance().showInformation(getLangString("DiagramLink.AlreadyLinkedWithElement", new String[] {droppedWorkflowName}), getLangString("DiagramLink.DialogTitle"));
			return false;
		}

		// Create the workflow link data.
		WorkflowLinkData workflowLinkData = new WorkflowLinkData(droppedWorkflowName, droppedWorkflowType);

		// let the user edit the link-data ...
		AbstractDialog dialog = WorkflowLinkEditAction.showWorkflowLinkEditDialog(this, droppedWorkflow, workflowLinkData, drawElementToAddWorkflow);
		// The link data is added only after the dialog closes without cancel, so a cancel leaves
		// the element's links unchanged.
		if (dialog.isCanceled()) {

			// The workflow link editing has been cancelled.
			return false;
		}

		// Save the workflow link data to the draw element.
		drawElementValue.getWorkflowLinkDataContainer().addWorkflowLinkData(workflowLinkData);

		// Anchored to the parent draw element.
		if (drawElementToAddWorkflow instanceof WorkflowLinkParentDrawElement) {

			WorkflowLinkParentDrawElement workflowLinkParent = (WorkflowLinkParentDrawElement)drawElementToAddWorkflow;

			// An element can carry at most one anchored link marker. The existing marker is
			// reused, and a new one is created and added only if none exists yet.
			WorkflowLink workflowLink = workflowLinkParent.getAnchoredChildren().getWorkflowLink();

			if (workflowLink == null) {
				workflowLink = new WorkflowLink(drawElementToAddWorkflow);
				addDrawElement(workflowLink, null, true);
			}

			repaintDrawElement(workflowLink);
		}

		// For process users linked to an organigram, this may offer to rename the element after
		// the linked modules.
		updateDrawElementNameForWorkflowLink(drawElementToAddWorkflow, drawElementValue, workflowLinkData);

		// The model is notified only after the link and any rename are in place.
		getModel().update(drawElementToAddWorkflow);

		return true;
	}
	
	/**
	 * Runs only for an organigram link that has watch points on a process user. It looks up each
	 * watch point's source module in the named server workflow and keeps the modules that have a
	 * name. The names are sorted case-insensitively and joined with ", "; for example, modules
	 * "sales" and "Admin" give "Admin, sales". The names go into a list, not a set, so two watch
	 * points from the same module add its name twice.
	 */
	public void updateDrawElementNameForWorkflowLink(
			DrawElement drawElementToAddWorkflow,
			DrawElementValue drawElementValue, WorkflowLinkData workflowLinkData) {
		if ((workflowLinkData != null) && ("organigram"
				.equals(workflowLinkData.getWorkflowType()))
				&& (workflowLinkData.containsWatchPoints())
				&& (drawElementToAddWorkflow instanceof ProcessMapProcessUser)) {
			// get the current name of the ProcessUser-DrawElement
			String oldName = drawElementValue.getName().getDefaultLanguageText();
			// get the names of all ProcessUser
			ArrayList<String> moduleNames = new ArrayList<String>();

			I_Workflow selectedWorkflow = ServerWorkflows.getInstance()
					.getWorkflow(workflowLinkData.getWorkflowName());

			for (WorkflowLinkDataWatchPoint workflowLinkWatchPoint : workflowLinkData
					.getWatchPoints()) {
				I_WorkflowModule module = selectedWorkflow
						.getModuleById(String.valueOf(workflowLinkWatchPoint
								.getModuleIdFrom()));
				if ((module != null) && (StringUtil.isSet(module.getName()))) {
					moduleNames.add(module.getName());
				}
			}
			Collections.sort(moduleNames, String.CASE_INSENSITIVE_ORDER);
			String newName = StringUtil.implode(", ", moduleNames);

			// If no module names were found, the joined text is not set and no prompt appears.
			// There is also no prompt when the joined text already equals the current name.
			if (StringUtil.isSet(newName) && (!newName.equals(oldName))) {
				// A yes answer is taken as consent to rename.
				if (JOptionPane.YES_OPTION == IBISMessage.getInstance().showQuestion(
						getLangString("BPD.Link.SetNewName", new String[] { oldName,
								newName }), JOptionPane.YES_NO_OPTION)) {
					// Only the default language text is replaced, and the surface is repainted to
					// show it.
					drawElementValue.getName().setDefaultLanguageText(newName);
					repaintDrawSurface();
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawElementUpdated(DrawModel model, DrawElement drawElement) {

		super.drawElementUpdated(model, drawElement);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void drawModelChangedInGeneral(DrawModel model, DrawElement drawElement) {

		// Update the model.
		this.drawModelModified = true;

		// The local workflow tree is redrawn only when setStatus returns true; the code comment
		// says that happens when the status actually changed.
		if (getCurrentWorkflowTreeNode().getWorkflow().setStatus("modified")) {

			// As the status of the current workflow node has been changed, the local workflow tree has to be updated.
			getWorkflowPanel().getLocalWorkflowTree().treeDidChange();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void eventOccurred(String subject, Object object) {

		TRACER.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");

		// Persisting needs a current workflow node and unsaved changes.
		if (subject == "SAVE_CURRENT_DIAGRAM" &&
			getCurrentWorkflowTreeNode() != null &&
			this.drawModelModified) {

			TRACER.debug("Persisting the constraints diagram back to the workflow tree node.");

			try {

				//	Store the current status into the workflow
				DrawModelToProcessMapConverter.convert(getModel(), getCurrentWorkflowTreeNode().getWorkflow());

				// Update the model.
				this.drawModelModified = false;
			} catch (VelnonexException ex) {

				// The flag is not cleared after a failure, so the next save event tries the
				// conversion again.
				TRACER.error("Could not persist the constraints diagram.", ex);
			}
		}

		if (subject == "WORKFLOW_PROPERTIES_UPDATED_EVENT" &&
			object == getCurrentWorkflowTreeNode()) {

			// The comment view is refreshed only when the updated properties belong to the
			// workflow shown here.
			updateCommentView();
		}

		// The base class receives every subject, including the two handled above.
		super.eventOccurred(subject, object);
	}
}
