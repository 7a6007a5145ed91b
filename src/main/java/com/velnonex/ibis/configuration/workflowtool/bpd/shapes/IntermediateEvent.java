/*
 * Provides a diagram shape for an intermediate event whose BPMN settings are read and written
 * through a BPMNIntermediateEvent view. Each read builds a fresh view from this shape, and
 * setModuleSpecificDataObject saves a view's settings back into the draw element value, so a
 * change to a view has no effect until it is saved. The placement checks allow the event on the
 * border of a Task, SubProcess or CallActivity, or inside an expanded SubProcess. A static helper
 * tests any draw element for an intermediate event of a given trigger type.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.IntermediateEventSettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNSubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEventType;
import com.velnonex.ibis.configuration.workflowtool.designer.BorderSnappingChildDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Point;

public class IntermediateEvent extends BaseEvent implements
                                                ConnectableAsSourceDrawElement,
                                                ConnectableAsTargetDrawElement,
                                                ModuleWithSpecificDataElement<BPMNIntermediateEvent>,
                                                BorderSnappingChildDrawElement,
                                                TooltipCaptionSupport {

  public IntermediateEvent(Point position) {
    super(position);
  }

  public IntermediateEvent(StyleSheet styleSheet) {
    super(styleSheet);
  }

  @Override
  public String getWorkflowModuleIdentifier() {
    return "IntermediateEvent";
  }

  @Override
  public String getStyleIdentifier() {
    return "IntermediateEvent";
  }

  /**
   * The caption comes from the current trigger type, so it changes as soon as the saved trigger
   * type changes.
   */
  public String getTooltipCaption() {
    return getModuleSpecificDataObject().getTriggerType().getTooltip();
  }

  @Override
  public Class[] getModuleSpecificPaneClasses() {
    return new Class[]{IntermediateEventSettingsPane.class};
  }

  /**
   * Returns a new view on every call, not a cached one; edits made to it stay local until passed
   * to setModuleSpecificDataObject.
   */
  public BPMNIntermediateEvent getModuleSpecificDataObject() {
    return new BPMNIntermediateEvent(this);
  }

  public void setModuleSpecificDataObject(BPMNIntermediateEvent bpmnIntermediateEvent) {
    bpmnIntermediateEvent.saveSettingsTo( getDrawElementValue() );
  }

  /**
   * The host must be a Task, SubProcess or CallActivity, and the trigger type must allow boundary
   * interrupting use; anything else, including null, returns false.
   */
  public boolean canBePlacedOnBorderOf(DrawSurface drawSurface, DrawElement otherDrawElement) {
    if (otherDrawElement instanceof Task  || otherDrawElement instanceof SubProcess || otherDrawElement instanceof CallActivity) {
      BPMNIntermediateEvent bpmnIntermediateEvent = new BPMNIntermediateEvent(this);
      if (!bpmnIntermediateEvent.canBeUsedForBoundaryInterrupting()) {
        return false;
      }
      // A Cancel trigger is further limited to a SubProcess whose BPMN data marks it as a
      // transaction: Cancel on a Task gives false, and Cancel on a transaction SubProcess gives
      // true.
      if (bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Cancel)) {
        if (otherDrawElement instanceof SubProcess) {
          BPMNSubProcess bpmnSubProcess = new BPMNSubProcess(otherDrawElement);
          return bpmnSubProcess.isTransaction();
        } else {
          return false;
        }
      }

      return true;
    }
    return false;
  }

  /**
   * Only an expanded SubProcess can contain the event; a collapsed one or any other element,
   * including null, gives false.
   */
  public boolean canBePlacedInside(DrawSurface drawSurface, DrawElement otherDrawElement) {
    return otherDrawElement instanceof SubProcess && ((SubProcess) otherDrawElement).isExpanded();
  }

  /**
   * This checks only whether the trigger type allows boundary use, not where the shape sits;
   * isPlacedOnBoundaryOf checks the geometry.
   */
  public boolean isBoundaryEvent() {
    BPMNIntermediateEvent bpmnIntermediateEvent = new BPMNIntermediateEvent(this);
    return bpmnIntermediateEvent.canBeUsedForBoundaryInterrupting();
  }

  public boolean isPlacedOnBoundaryOf(DrawElement drawElement) {
    // True when this event's center lies on the boundary of the other element's extended bounds; a
    // null element gives false instead of throwing.
    return drawElement != null && drawElement.getExtBounds().isPointOnBoundary(getCenter(null));
  }

  /**
   * Any element that is not an IntermediateEvent, null included, gives false; otherwise the
   * trigger type is read from a freshly built view.
   */
  public static boolean isIntermediateEventWithTriggerType(DrawElement tested, BPMNIntermediateEventType intermediateEventType) {
    if (tested instanceof IntermediateEvent) {
      IntermediateEvent intermediateEvent = (IntermediateEvent) tested;
      BPMNIntermediateEvent bpmnIntermediateEvent = intermediateEvent.getModuleSpecificDataObject();
      return bpmnIntermediateEvent.isTriggerType(intermediateEventType);
    }
    return false;
  }
}
