/*
 * Base drawing surface for process maps: it binds each process-map element class to its renderer,
 * creates new elements through ProcessMapDrawElementFactory and loads workflows into a draw model.
 * When showWorkflow receives a tree node, it clears the undo history through the
 * ObservationManager and installs either an empty model or one converted from the node's workflow.
 * It then announces the new workflow and refreshes painting, scrolling, the status panel, the bird
 * view and comments. The WorkflowMode given at construction is kept only so it can be published
 * with the status panel data.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap;

import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.WorkflowStatus;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BPDConnectionLineLabelRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.CommentsRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.FramesRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ImageDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImageRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.processmap.converter.ProcessMapToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapArrowDown;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapArrowDownRenderer;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapArrowUp;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapArrowUpRenderer;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapComments;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapCommentsConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapCommentsConnectionLineRenderer;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapConnectionLineRenderer;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcess;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessGroup;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessGroupRenderer;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessRenderer;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessUser;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessUserRenderer;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapRoundRectangle;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapRoundRectangleRenderer;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapWorkflowLinkRenderer;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkRenderer;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicatorRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ImageRenderer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Point;
import java.awt.Rectangle;

public abstract class ProcessMapBaseDrawSurface extends DrawSurface {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ProcessMapBaseDrawSurface.class);
	/**
	 * Fixed at construction and read only by updateStatusPanel.
	 */
	private WorkflowMode currentMode;

	public ProcessMapBaseDrawSurface(WorkflowMode currentMode){
		super();
		this.currentMode = currentMode;
		// Each call binds a DrawElement class to the renderer instance that paints elements of
		// that class.
		setDrawElementRenderer(ElementLabel.class, new ElementLabelRenderer());
		setDrawElementRenderer(ConnectionLineLabel.class, new BPDConnectionLineLabelRenderer());


		// ProcessMap specific element renderer
		setDrawElementRenderer(ProcessMapConnectionLine.class, new ProcessMapConnectionLineRenderer());
		setDrawElementRenderer(ProcessMapCommentsConnectionLine.class, new ProcessMapCommentsConnectionLineRenderer());
		setDrawElementRenderer(ProcessMapProcessUser.class, new ProcessMapProcessUserRenderer());
		setDrawElementRenderer(ProcessMapProcess.class, new ProcessMapProcessRenderer());
		setDrawElementRenderer(ProcessMapProcessGroup.class, new ProcessMapProcessGroupRenderer());
		setDrawElementRenderer(ProcessMapRoundRectangle.class, new ProcessMapRoundRectangleRenderer());
		setDrawElementRenderer(ProcessMapArrowDown.class, new ProcessMapArrowDownRenderer());
		setDrawElementRenderer(ProcessMapArrowUp.class, new ProcessMapArrowUpRenderer());
		setDrawElementRenderer(Frames.class, new FramesRenderer());
		setDrawElementRenderer(ProcessMapComments.class, new CommentsRenderer());
		setDrawElementRenderer(TextDrawElement.class, new TextDrawElementRenderer());
		setDrawElementRenderer(RepositoryImage.class, new RepositoryImageRenderer());
		setDrawElementRenderer(ResourceLink.class, new ResourceLinkRenderer());
		setDrawElementRenderer(WorkflowLink.class, new ProcessMapWorkflowLinkRenderer());
		setDrawElementRenderer(CommentIndicator.class, new CommentIndicatorRenderer());
		setDrawElementRenderer(ImageDrawElement.class, new ImageRenderer());

		setLayerHandler(new ProcessMapLayerHandler(this));	
	}

	@Override
	public void destructor() {
		// Only traces the call and leaves all teardown to DrawSurface.
		Tracer.debug("destructor()");
		super.destructor();
	}

	@Override
	public DrawElement createDrawElement(String dndIdentifier, String dndSubIdentifier, Point position) {
		// The sub-identifier is ignored. The factory matches dndIdentifier case-insensitively and
		// returns null for an unknown identifier, and that null is passed on unchanged.
		return ProcessMapDrawElementFactory.createDrawElement(dndIdentifier, position);
	}

	@Override
	public DrawElementValue createDrawElementValue() {
		// Returns a new ProcessMapDrawElementValue on each call, the same type the factory
		// attaches to the elements it creates.
		return new ProcessMapDrawElementValue();
	}



	/**
	 * Shows the given workflow in this drawpanel
	 */
	@Override
	public void showWorkflow(WorkflowTreeNode workflowTreeNode, Rectangle scrollTo) {
		// The base call runs before any model is built; the node checked below is read back
		// through getCurrentWorkflowTreeNode.
		super.showWorkflow(workflowTreeNode, scrollTo);

		// Reset the undoredo history
		ObservationManager.notifySync("WORKFLOW_UNDOREDO_CLEAR");

		// With no current node, the surface gets an empty DefaultDrawModel instead of keeping the
		// previous workflow's model.
		if (getCurrentWorkflowTreeNode() == null) {
			setModel(new DefaultDrawModel());
		} else {
			// Convert the workflow to a drawmodel and set it in the base
			// class
			// present it in a screen
			I_Workflow newWorkflow = getCurrentWorkflowTreeNode().getWorkflow();
			// Converts the node's workflow into a new draw model, passing true to the converter,
			// and replaces the current model with it.
			DrawModel newDrawModel = ProcessMapToDrawModelConverter.convert(newWorkflow, true);	
			setModel(newDrawModel);

		}

		// Sent after setModel, so observers that receive this surface find the new model already
		// installed.
		ObservationManager.notifySync("DrawSurfaceHasNewWorkflow", this);

		// The refreshes follow the announcement, so each one works on the new model; scrollTo is
		// passed through unchanged to resetScrollPane.
		repaintDrawSurface();
		resetScrollPane(scrollTo);
		updateStatusPanel();
		refreshBirdView();
		updateCommentView();
	}

	@Override
	public void updateStatusPanel() {
		Tracer.debug("updateStatusPanel()");

		// A status is published on every call. When no workflow is displayed, none of the setters
		// below run and listeners receive the WorkflowStatus as constructed.
		WorkflowStatus workflowStatus = new WorkflowStatus();

		if (isWorkflowInDisplay()) {
			I_Workflow currentWorkflow = getCurrentWorkflowTreeNode().getWorkflow();
			// The workflow's type is what the status panel shows as the workflow name.
			workflowStatus.setWorkflowName(currentWorkflow.getType());
			workflowStatus.setWorkflowVersion(currentWorkflow.getVersion());
			workflowStatus.setWorkflowTagname(currentWorkflow.getTag());
			workflowStatus.setWorkflowMode(currentMode);
		}

		ObservationManager.notifySync("workflow_status_panel_update_property", workflowStatus);
	}
}
