/*
 * Abstract base for organigram drawing surfaces. The constructor stores the workflow mode, maps
 * each supported element class to a renderer, and installs a default layer handler. showWorkflow
 * first delegates to the superclass and publishes an undo/redo clear. It then sets an empty model
 * when there is no current tree node, or otherwise a model converted from the node's workflow.
 * Next it announces the new workflow, repaints, and refreshes the scroll position, status panel,
 * bird view and comment view. New elements come from OrganigramElementFactory, and every new
 * element value is an OrganigramDrawElementValue. updateStatusPanel publishes the type, version,
 * tag and mode of the displayed workflow.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram;

import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.WorkflowStatus;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultLayerHandler;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.CommentsRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabelRenderer;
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
import com.velnonex.ibis.configuration.workflowtool.organigram.converter.OrganigramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgChiefRole;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgChiefRoleRenderer;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgConnectionLineRenderer;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgPerson;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgPersonRenderer;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgRole;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgRoleRenderer;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgSubstitutePerson;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgSubstitutePersonRenderer;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgUnit;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgUnitRenderer;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrganigramWorkflowLinkRenderer;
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

/**
 * Mainclass for all DrawSurfaces using the Organigram module
 */
public abstract class OrganigramDrawSurface extends DrawSurface {

    private static IBISTracer Tracer = IBISTracer.getTracer(OrganigramDrawSurface.class);
    /**
     * Set only in the constructor; only updateStatusPanel reads it, to fill the workflow mode.
     */
    private WorkflowMode currentMode;

    public OrganigramDrawSurface(WorkflowMode currentMode) {
        this.currentMode = currentMode;
        // here you add all that is common to ALL module drawsurfaces

        setDrawElementRenderer(OrgUnit.class, new OrgUnitRenderer());
        // Each element class is mapped to its own renderer instance, created here and used by this
        // surface.
        setDrawElementRenderer(OrgRole.class, new OrgRoleRenderer());
        setDrawElementRenderer(OrgChiefRole.class, new OrgChiefRoleRenderer());
        setDrawElementRenderer(OrgPerson.class, new OrgPersonRenderer());
        setDrawElementRenderer(OrgSubstitutePerson.class,
            new OrgSubstitutePersonRenderer());
        setDrawElementRenderer(OrgConnectionLine.class,
            new OrgConnectionLineRenderer());
        setDrawElementRenderer(Frames.class, new FramesRenderer());
        setDrawElementRenderer(Comments.class, new CommentsRenderer());
        setDrawElementRenderer(TextDrawElement.class, new TextDrawElementRenderer());
        setDrawElementRenderer(RepositoryImage.class, new RepositoryImageRenderer());
        setDrawElementRenderer(ResourceLink.class, new ResourceLinkRenderer());
        // WorkflowLink elements on organigram surfaces are painted by the organigram-specific link
        // renderer.
        setDrawElementRenderer(WorkflowLink.class, new OrganigramWorkflowLinkRenderer());
        setDrawElementRenderer(ElementLabel.class, new ElementLabelRenderer());
        setDrawElementRenderer(ConnectionLineLabel.class, new ConnectionLineLabelRenderer());
        setDrawElementRenderer(CommentIndicator.class, new CommentIndicatorRenderer());
        setDrawElementRenderer(ImageDrawElement.class, new ImageRenderer());

        // The layer handler is installed last and receives this surface.
        setLayerHandler(new DefaultLayerHandler(this));
    }

    @Override
	public void destructor(){
		Tracer.debug("destructor()");
		super.destructor();
	}

	@Override
    public DrawElement createDrawElement(String dndIdentifier,String dndSubIdentifier,Point position){
		// The sub-identifier is ignored; only the identifier and drop position reach the factory.
		return OrganigramElementFactory.createDrawElement(dndIdentifier,position);
	}

	@Override
    public DrawElementValue createDrawElementValue(){
		// Because every new value is an OrganigramDrawElementValue, elements created through this
		// surface carry both link containers and an assignment slot.
		return new OrganigramDrawElementValue();
	}

    @Override
    public void showWorkflow(WorkflowTreeNode workflowTreeNode, Rectangle scrollTo){
        // The superclass runs first, and the code below reads the current tree node through
        // getCurrentWorkflowTreeNode.
        super.showWorkflow(workflowTreeNode,scrollTo);

        // undo/redo-clear event, resets the undo/redo tools (status)
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_CLEAR");

        if(getCurrentWorkflowTreeNode() == null){
            // With no tree node, an empty model replaces the previous one, so the old diagram is
            // no longer shown.
            setModel(new DefaultDrawModel());
        }
        else{
            I_Workflow newWorkflow = getCurrentWorkflowTreeNode().getWorkflow();
            DrawModel newDrawModel = OrganigramToDrawModelConverter.convert(newWorkflow,true);

            setModel(newDrawModel);
        }

        // Observers are notified only after setModel, so they see the new model.
        ObservationManager.notifySync("DrawSurfaceHasNewWorkflow",this);
        repaintDrawSurface();

        // The scrollTo rectangle from the caller is passed on after the repaint.
        resetScrollPane(scrollTo);
        updateStatusPanel();
        refreshBirdView();
        updateCommentView();
    }

	@Override
    public void updateStatusPanel(){
		Tracer.debug("updateStatusPanel()");
		// When no workflow is displayed, a WorkflowStatus with none of these fields set is still
		// published.
		WorkflowStatus workflowStatus = new WorkflowStatus();
		if(isWorkflowInDisplay()){
			I_Workflow currentWorkflow = getCurrentWorkflowTreeNode().getWorkflow();
            // The workflow name shown in the panel is taken from the workflow's type.
            workflowStatus.setWorkflowName(currentWorkflow.getType());
            workflowStatus.setWorkflowVersion(currentWorkflow.getVersion());
            workflowStatus.setWorkflowTagname(currentWorkflow.getTag());
            workflowStatus.setWorkflowMode(currentMode);
		}
		ObservationManager.notifySync("workflow_status_panel_update_property",workflowStatus);
	}

}
