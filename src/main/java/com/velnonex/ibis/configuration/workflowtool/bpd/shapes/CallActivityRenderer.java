/*
 * Paints a call activity: a rounded background, then either its wrapped name or, when it is
 * expanded and linked to a BPD, an inline view of that BPD, and finally a thick rounded border.
 * One label component and one inline draw surface are kept per renderer and reconfigured on each
 * paint instead of being recreated. The element's links decide the branch: an element with no
 * links, or one linked to a global task, is forced collapsed, and a global task also gets its task
 * type's marker in the top-left corner before the name.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.DrawModelToBPDConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataContainer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.DefaultWorkflow;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.ArrayList;

import javax.swing.SwingConstants;

/**
 * Renderer for {@link CallActivity}s
 */
public class CallActivityRenderer extends BaseBPDDrawElementRenderer {

    private static IBISTracer Tracer = IBISTracer.getTracer(CallActivityRenderer.class);

    /**
     * Created once in the constructor and refilled with font, colour, text, alignment and margin
     * by getUserComponent on every call, so it shows whichever element was prepared last.
     */
    private CallActivityLabel reusedComponent = null;
    /**
     * Created lazily on the first expanded paint and reused afterwards, with only its model
     * replaced.
     */
    private InlineBPDDrawSurface drawSurfacePanel = null;
    /**
     * Used for both the left and right margin of the label; top and bottom use -1.
     */
    private final int defaultMargin = -2;

    /**
     * constructor
     */
    public CallActivityRenderer() {
        super();
        reusedComponent = new CallActivityLabel();
    }

    @Override
    public Component getUserComponent() {
        // With no label text no component is returned, and drawElementName then paints no name.
        String label = getLabel();
        // if we have a label
        if(StringUtil.isSet(label)) {
            CallActivity callActivityDrawElement = (CallActivity)getDrawElement();
            // setup the font
            reusedComponent.setFont(FontsCache.getFont(callActivityDrawElement.getChangeableFont()));
            // setup the foreground
            reusedComponent.setForeground(callActivityDrawElement.getChangeableFont().getColor());
            // set the text
            reusedComponent.setText(label);
            reusedComponent.setVerticalAlignment(SwingConstants.CENTER);
            reusedComponent.setHorizontalAlignment(SwingConstants.CENTER);
            reusedComponent.setMargin(new Insets(-1, defaultMargin, -1, defaultMargin));
            // return the prepared component
            return reusedComponent;
        } else {
            return null;
        }
    }

    @Override
    public void paintDrawElement(Graphics2D g) {
        CallActivity callActivityDrawElement = (CallActivity)getDrawElement();
        // The rectangle starts at getExpansion() on both axes and uses the element's width and
        // height truncated to int; background, name, diagram and border are all painted in it.
        Rectangle bounds = new Rectangle(getExpansion(), getExpansion(), (int)callActivityDrawElement.getWidth(),
                (int)callActivityDrawElement.getHeight());
        // paint the background
        drawElementBackground(g, bounds, callActivityDrawElement);

        // check if the subprocess is linked to a bpd workflow
        if(callActivityDrawElement.hasLinks() && !callActivityDrawElement.isLinkedToGlobalTask()) {
            // yes, we are linked
            showOrHideLabelOfCollapsibleDrawElement();
            // are we expanded or collapsed?
            if(callActivityDrawElement.isCollapsed()) {
                // we are collapsed, paint the normal label
                drawElementName(g, bounds);
            } else {
                // we are expanded; paint the linked process
                drawLinkedDiagram(g, bounds);
            }
        } else {
            // set as collapsed
            callActivityDrawElement.setExpanded(false);
            // Runs after expanded is forced false, so it reads the collapsed state.
            showOrHideLabelOfCollapsibleDrawElement();
            // This repeats the workflow lookup already done by isLinkedToGlobalTask; the marker is
            // drawn only when a global task with a type is found and that type has a marker
            // painter.
            BPMNTask linkedTask = callActivityDrawElement.linkedTask();
            // the CallActivity is linked to a global task
            if(linkedTask != null && linkedTask.isGlobalTask()) {
                BPMNTaskType taskType = linkedTask.getTaskType();
                if(taskType != null) {
                    SvgPainter taskTypeMarkerPainter = taskType.getMarkerPainter();
                    if(taskTypeMarkerPainter != null) {
                        // The marker is painted 14 by 14 pixels at (9, 9), and the shift is undone
                        // so the name and border keep the original origin.
                        g.translate(9, 9);
                        taskTypeMarkerPainter.paint(g, 14, 14);
                        g.translate(-9, -9);
                    }
                }
            }
            
            // now paint the name label
            drawElementName(g, bounds);
        }
        // paint the border
        drawElementBorder(g, bounds, callActivityDrawElement);
    }

    protected void drawElementBackground(Graphics2D g, Rectangle bounds,
            ChangeableBackgroundColorElement backgroundColorElement) {
        // normal background color
        g.setColor(backgroundColorElement.getChangeableBackgroundColor().getColor());
        // An arc width and height of 10 round the corners; drawElementBorder uses the same values
        // so border and fill line up.
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 10, 10);
    }

    protected void drawElementBorder(Graphics2D g, Rectangle bounds,
            ChangeableBorderColorElement borderColorElement) {
        // draw border
        Stroke previousStroke = g.getStroke();
        // The 3-pixel stroke is for the border only; the previous stroke is restored so later
        // painting keeps its own width.
        g.setStroke(new BasicStroke(3));
        g.setColor(borderColorElement.getChangeableBorderColor().getColor());
        g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 10, 10);
        g.setStroke(previousStroke);
    }

    protected void drawElementName(Graphics2D g, Rectangle bounds) {
        // paint the user component
        Component userComp = getUserComponent();
        if (userComp != null) {
            // The origin moves to the bounds' corner so the component can be laid out at (0, 0);
            // g.create yields a graphics clipped to the bounds so wrapped text cannot spill past
            // them, and the translation is undone afterwards.
            g.translate(bounds.x, bounds.y);
            userComp.setBounds(0, 0, bounds.width, bounds.height);
            userComp.paint(g.create(0, 0, bounds.width, bounds.height));
            g.translate(-bounds.x, -bounds.y);
        }
    }

    /**
     * Paints only the first link of type bpd, taking the workflow from the model now on the draw
     * surface when that workflow is the one on display, else from the local workflow tree, else
     * from ServerWorkflows.
     */
    protected void drawLinkedDiagram(Graphics2D g, Rectangle bounds) {
        try {
            BPDDrawElementValue drawElementValue = (BPDDrawElementValue)getDrawElement().getDrawElementValue();
            // check if the subprocess is linked to a bpd
            WorkflowLinkDataContainer linkContainer = drawElementValue.getWorkflowLinkDataContainer();
            // if there is no link to a bpd we can break!
            if(linkContainer.hasWorkflowLinks()) {
                for(WorkflowLinkData workflowLinkData : drawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator()) {
                    if(workflowLinkData.isWorkflowType("bpd")) {
                        // there is a link to a bpd, lets load the data
                        I_Workflow bpd = null;
                        // The displayed workflow is rebuilt from the live draw model into a new
                        // DefaultWorkflow instead of being loaded by name.
                        if(getDrawSurface().isThisWorkflowInDisplay(workflowLinkData.getWorkflowName())) {
                            bpd = new DefaultWorkflow(workflowLinkData.getWorkflowName());
                            DrawModelToBPDConverter.convert(getDrawSurface().getModel(), bpd);
                        }
                        if(bpd == null) {
                            // Unlike CallActivity.linkedTask, this lookup in the local tree is
                            // made in server mode as well.
                            bpd = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(workflowLinkData.getWorkflowName());
                        }
                        if(bpd == null) {
                            bpd = ServerWorkflows.getInstance().getWorkflow(workflowLinkData.getWorkflowName());
                        }
                        if(bpd != null) {
                            // convert the bpd to a draw model
                            DrawModel newDrawModel = BPDToDrawModelConverter.convert(bpd);
                            if(drawSurfacePanel == null) {
                                // create a new bpd draw surface
                                drawSurfacePanel = new InlineBPDDrawSurface(newDrawModel);
                            } else {
                                // use existing bpd draw surface
                                drawSurfacePanel.setModel(newDrawModel);
                            }
                            // move the displayed bpd to snap to grid
                            ArrayList<DrawElement> moveable = drawSurfacePanel.getModel().getDrawElements();
                            // The diagram is shifted so the top-left of its decorated union bounds
                            // sits one grid step from the origin; e.g. with a grid size of 10 and
                            // a union starting at (135, 60), dx is -125 and dy is -50.
                            Rectangle unionBounds = drawSurfacePanel.getDecoratedUnionBounds(moveable, null);
                            int dx = Snapper.getInstance().getSnapToGridSize() - unionBounds.x;
                            int dy = Snapper.getInstance().getSnapToGridSize() - unionBounds.y;
                            for(DrawElement moveDrawElement : moveable) {
                                // translate only the top level elements
                                if(moveDrawElement instanceof AnchoredDrawElement) {
                                    continue;
                                }
                                moveDrawElement.translate(dx, dy);
                            }

                            // The view is inset 5 pixels on each side, so a 200 by 120 element
                            // gets a 190 by 110 surface starting 5 pixels in; the translation is
                            // undone after painting.
                            g.translate(bounds.x + 5, bounds.y + 5);
                            drawSurfacePanel.setBounds(0, 0, bounds.width - 10, bounds.height - 10);
                            drawSurfacePanel.paint(g);
                            g.translate(-bounds.x - 5, -bounds.y - 5);
                        }
                        // only the first bpd link is painted
                        break;
                    }
                }
            }
        } catch(Exception ex) {
            // Any failure while loading, converting or painting the linked diagram is logged, and
            // paintDrawElement still goes on to paint the border.
            Tracer.error("Could not paint the process.", ex);
        }
    }

}
