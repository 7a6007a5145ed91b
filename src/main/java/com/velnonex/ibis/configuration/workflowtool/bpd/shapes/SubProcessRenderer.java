package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.DrawModelToBPDConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNSubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEventType;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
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
import java.util.Iterator;

/**
 * renderes a subprocess
 *
 */
public class SubProcessRenderer extends BaseBPDDrawElementRenderer {

  private static IBISTracer Tracer = IBISTracer.getTracer(SubProcessRenderer.class);

  // the label component is reused for every paint
  private SubProcessLabel reusedComponent = null;

  // if the subprocess is displaying a separate diagram (linked), then we need to create a
  // partial draw surface
  private InlineBPDDrawSurface drawSurfacePanel = null;

  /**
   * Negative side insets let the label use 2 px more on the left and right; the 14 px bottom inset
   * keeps the text clear of the bottom row, where the ad hoc marker is painted 14 px high.
   */
  private final int defaultMargin = -2;

  private final int bottomMargin = 14;

  public SubProcessRenderer() {
    this.reusedComponent = new SubProcessLabel();
  }

  @Override
  public Component getUserComponent() {
    // Every call returns the same label instance, overwriting its font, colour, text and margins.
    // It returns null when no label is set, so callers must check for null.
    String label = getLabel();
    // DO NOT USE THIS METHOD TO CREATE A COMPONENT THAT IS NOT SHOWN ON SCREEN

    if (StringUtil.isSet(label)) {
      SubProcess subProcessDrawElement = (SubProcess) getDrawElement();
      reusedComponent.setFont(FontsCache.getFont(subProcessDrawElement.getChangeableFont()));
      reusedComponent.setForeground(subProcessDrawElement.getChangeableFont().getColor());
      reusedComponent.setText(label);
      reusedComponent.setMargin(new Insets(-1, defaultMargin, bottomMargin, defaultMargin));
      return reusedComponent;
    }
    else {
      return null;
    }

  }

  @Override
  public void paintDrawElement(Graphics2D g) {

    // draw the subprocess
    SubProcess subProcessDrawElement = (SubProcess) getDrawElement();
    BPMNSubProcess subProcessData = subProcessDrawElement.getModuleSpecificDataObject();

    // The box is drawn offset by the expansion on both axes, not at 0;0.
    int x = getExpansion();
    int y = getExpansion();
    int drawElementWidth = (int) subProcessDrawElement.getWidth();
    int drawElementHeight = (int) subProcessDrawElement.getHeight();

    Rectangle bounds = new Rectangle(x, y, (int) subProcessDrawElement.getWidth(), (int) subProcessDrawElement.getHeight());

    // draw the outer rounded box

    // event subprocesses get a dotted stroke
    Stroke previousStroke = g.getStroke();
    if (subProcessData.isTriggeredByEvent()) {
      // A 1 px dash, a 5 px gap and round caps make the dashes look like dots.
      g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] { 1.0f, 5.0f }, 0));
    }

    g.setColor(subProcessDrawElement.getChangeableBackgroundColor().getColor());
    // The fill comes before the border so the border stays visible on top.
    g.fillRoundRect(x, y, drawElementWidth, drawElementHeight, 10, 10);
    g.setColor(subProcessDrawElement.getChangeableBorderColor().getColor());
    g.drawRoundRect(x, y, drawElementWidth, drawElementHeight, 10, 10);
    // draw transaction mark for transactions
    if (subProcessData.isTransaction()) {
      g.setColor(subProcessDrawElement.getChangeableBorderColor().getColor());
      // The transaction mark is a second border inset 3 px on every side. For example, a 100x60
      // box gets an inner 94x54 box at x+3, y+3.
      g.drawRoundRect(x + 3, y + 3, drawElementWidth - 6, drawElementHeight - 6, 10, 10);
    }
    // Restore the stroke so the markers and the label are not drawn with the dotted event stroke.
    g.setStroke(previousStroke);

    // draw the start event into the subprocess as an idication that the plus will toggle the
    // subprocess
    if (subProcessData.isTriggeredByEvent() && subProcessDrawElement.isCollapsed()) {
      // first we need to find the start event
      int numberOfFoundStartEvents = 0;
      StartEvent foundStartEvent = null;
      // Only start events with the listed trigger types are counted. Start events with any other
      // trigger type are ignored.
      for (DrawElement child : getDrawSurface().getModel().getChildDrawElements(subProcessDrawElement)) {
        if (child instanceof StartEvent) {
          BPMNStartEvent bpmnStartEvent = ((StartEvent) child).getModuleSpecificDataObject();
          if (bpmnStartEvent.isTriggerType(BPMNStartEventType.Message, BPMNStartEventType.Error, BPMNStartEventType.Escalation,
              BPMNStartEventType.Compensation, BPMNStartEventType.Conditional, BPMNStartEventType.Signal,
              BPMNStartEventType.Multiple)) {
            foundStartEvent = (StartEvent) child;
            numberOfFoundStartEvents++;
          }
        }
      }

      // draw it only if exactly one start event with one of these trigger types was found
      if (numberOfFoundStartEvents == 1) {
        // With zero matches, or more than one, nothing is drawn, because no single event can be
        // chosen.
        DrawElementRenderer startEventRenderer = getDrawSurface().getDrawElementRenderer(foundStartEvent);
        // paint at 3; 3
        Rectangle decoratedBounds = new Rectangle();
        decoratedBounds = (Rectangle) startEventRenderer.getDecoratedBounds(decoratedBounds);
        // The position is a fixed 3;3 in the graphics and is not shifted by the expansion used for
        // the box.
        decoratedBounds.setLocation(3, 3);

        Component component = startEventRenderer.getRendererComponent(getRenderingHint());
        // The cell renderer pane paints the component without adding it to the component
        // hierarchy.
        getDrawSurface().getCellRendererPane().paintComponent(g, component, getDrawSurface(), decoratedBounds.x,
            decoratedBounds.y, decoratedBounds.width, decoratedBounds.height);
      }

    }

    // draw the markers
    TaskRenderer.drawMarkers(g, subProcessData, getDrawSurface(), subProcessDrawElement, bounds, true);

    // ADHOC marker
    if (subProcessData.isAdHoc()) {
      SvgPainter adhocPainter = BPDSvgUtil.getCachedSvgPainter("21x21/colored/BPD-modeling-area_Marker_adhoc_21.svg");
      // The marker sits 10 px right of the horizontal centre and ends at the bottom edge. For
      // example, a 100x60 box puts the 14x14 icon at x+60, y+46.
      int markerImageX = x + ((drawElementWidth / 2) + 7 + 3);
      int markerImageY = y + (drawElementHeight - 14);
      // The painter draws at the origin, so the graphics is moved there and moved back right
      // after.
      g.translate(markerImageX, markerImageY);
      adhocPainter.paint(g, 14, 14);
      // back again
      g.translate(-markerImageX, -markerImageY);
    }

    // if the "link" field is filled, it is a collapsible subprocess, which shows a plus button
    if (subProcessDrawElement.hasLinks() && (!subProcessDrawElement.isLinkedToGlobalTask())) {
      showOrHideLabelOfCollapsibleDrawElement();
      // collapsed: draw the name, expanded: draw the linked diagram
      if (subProcessDrawElement.isCollapsed()) {
        drawElementName(g, bounds);
      }
      else {
        drawLinkedDiagram(g, bounds);
      }
    }
    else {
      // hide the subprocess label - we do not want a custom label then:
      hideLabelOfCollapsibleSubProcess();

      // paint the type marker of a linked global task in the upper left corner
      BPMNTask linkedTask = subProcessDrawElement.linkedTask();

      if ((linkedTask != null) && (linkedTask.isGlobalTask())) {
        BPMNTaskType taskType = linkedTask.getTaskType();
        if (taskType != null) {
          SvgPainter taskTypeMarkerPainter = taskType.getMarkerPainter();
          if (taskTypeMarkerPainter != null) {
            // Fixed offset of 9;9 for the task type marker, not shifted by the expansion.
            g.translate(9, 9);
            taskTypeMarkerPainter.paint(g, 14, 14);
            // back again
            g.translate(-9, -9);
          }
        }
      }

      drawElementName(g, bounds);
    }

    // a collapsed subprocess gets its label painted over the whole box
    if (subProcessDrawElement.isCollapsed()) {
      // Uses the same shared label instance as drawElementName, sized to the whole box.
      Component userComp = getUserComponent();
      if (userComp != null) {
        g.translate(x, y);
        userComp.setBounds(0, 0, drawElementWidth, drawElementHeight);
        userComp.paint(g);
        // back again
        g.translate(-x, -y);

      }
    }

  }

  /**
   * Paints the shared label into the given bounds. The created graphics clips the text to those
   * bounds.
   */
  private void drawElementName(Graphics2D g, Rectangle bounds) {
    Component userComp = getUserComponent();
    if (userComp != null) {
      g.translate(bounds.x, bounds.y);
      userComp.setBounds(0, 0, bounds.width, bounds.height);
      userComp.paint(g.create(0, 0, bounds.width, bounds.height));
      // back again
      g.translate(-bounds.x, -bounds.y);
    }
  }

  /**
   * Paints the first linked BPD diagram inside the given bounds.
   */
  private void drawLinkedDiagram(Graphics2D g, Rectangle bounds) {
    // Any failure while loading or painting the linked diagram is only traced, so the rest of
    // paintDrawElement still runs.
    try {
      BPDDrawElementValue drawElementValue = (BPDDrawElementValue) getDrawElement().getDrawElementValue();
      WorkflowLinkDataContainer linkContainer = drawElementValue.getWorkflowLinkDataContainer();
      if (linkContainer.hasWorkflowLinks()) {
        Iterator iterator = drawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator().iterator();
        while (iterator.hasNext()) {
          WorkflowLinkData workflowLinkData = (WorkflowLinkData) iterator.next();
          // Only links of type "bpd" are used. The loop stops after the first one, even if its
          // workflow cannot be found.
          if (workflowLinkData.isWorkflowType("bpd")) {
            I_Workflow bpd = null;

            // Lookup order is: the diagram currently on display (converted from its live model, so
            // unsaved edits show), then the local workflow tree, then the server.
            if (getDrawSurface().isThisWorkflowInDisplay(workflowLinkData.getWorkflowName())) {
              // create a copy of our displayed workflow
              bpd = new DefaultWorkflow(workflowLinkData.getWorkflowName());
              // fill it from the current draw model
              DrawModelToBPDConverter.convert(getDrawSurface().getModel(), bpd);
            }

            if (bpd == null) {
              bpd = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(workflowLinkData.getWorkflowName());
            }

            if (bpd == null) {
              // if the workflow is still not found, we might want to show the server version
              bpd = ServerWorkflows.getInstance().getWorkflow(workflowLinkData.getWorkflowName());
            }

            if (bpd != null) {
              // The draw model is rebuilt on every paint. The inline surface is created once and
              // then only gets the new model.
              DrawModel newDrawModel = BPDToDrawModelConverter.convert(bpd);
              if (drawSurfacePanel == null) {
                drawSurfacePanel = new InlineBPDDrawSurface(newDrawModel);
              }
              else {
                drawSurfacePanel.setModel(newDrawModel);
              }

              ArrayList<DrawElement> moveable = drawSurfacePanel.getModel().getDrawElements();
              Rectangle unionBounds = drawSurfacePanel.getDecoratedUnionBounds(moveable, null);
              // Shift the diagram so its decorated top-left corner lands one grid step from the
              // origin. For example, with grid 10 and union x 250, dx is -240.
              int dx = Snapper.getInstance().getSnapToGridSize() - unionBounds.x;
              int dy = Snapper.getInstance().getSnapToGridSize() - unionBounds.y;

              for (DrawElement moveDrawElement : moveable) {
                // Anchored elements are skipped because translating their parent already moves
                // them; moving them here would shift them twice.
                if (moveDrawElement instanceof AnchoredDrawElement) {
                  continue;
                }

                moveDrawElement.translate(dx, dy);
              }

              // paint inset
              g.translate(bounds.x + 5, bounds.y + 5);

              // A 5 px inset on each side, so the inner surface is 10 px smaller than the box.
              drawSurfacePanel.setBounds(0, 0, bounds.width - 10, bounds.height - 10);

              drawSurfacePanel.paint(g);

              // move back
              g.translate(-bounds.x - 5, -bounds.y - 5);
            }
            // only the first bpd link is shown
            break;
          }
        }
      }
    }
    catch (Exception ex) {
      Tracer.error("Could not paint the process.", ex);
    }
  }

}
