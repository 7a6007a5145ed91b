package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.organigram.converter.OrganigramToDrawModelConverter;
import com.velnonex.ibis.utils.workflow.I_Workflow;

/**
 * This is a Layer above the {@link DrawElement}s respecting the velnoNex specific
 * un-readable must-be-casted elements and properties etc.
 *
 */
public class DrawElementUtil {

  /**
   * No instances
   */
  private DrawElementUtil() {
  }

  /**
   * This method will check, if the DrawElement is draggable only via its border.
   * Normally all elements can be dragges counted by their bounds, but for
   * Groups etc. this counts not, so we check here if its allowed to drag the
   * border only.
   *
   * @param e
   * @return
   */
  public static boolean isBorderOnlyDraggableDrawElement(final DrawElement e) {
    // TODO maybe this should only be possible for the edit mode...
    return e instanceof BorderOnlyDraggableDrawElement && ((BorderOnlyDraggableDrawElement) e).isBorderOnlyDraggable();
  }

  /**
   * If the given {@link DrawElement} is linked to a organigram, the linked elements
   * {@link DrawElement} in the organigram.
   * @param e
   * @return linked {@link DrawElement} or null, if there is no organigram to link to.
   */
  public static DrawElement getLinkedOrgChartElement(DrawElement e) {
      // A null element, a non-BPD value, missing pool link data or an unknown target workflow all
      // yield null.
      if(e != null) {
          final DrawElementValue dev = e.getDrawElementValue();
          if(dev instanceof BPDDrawElementValue) {
              final BPDDrawElementValue dev2 = (BPDDrawElementValue)dev;
              final LinkData ld = dev2.getPoolLinkData();
              if(ld != null) {
                  final String name = ld.getTargetWorkflowName();
                  final I_Workflow orgChart = ServerWorkflows.getInstance().getWorkflow(name);
                  if(orgChart != null) {
                      // The organigram is converted again on every call, and the element is looked
                      // up there by the linked module id.
                      final DrawModel org = OrganigramToDrawModelConverter.convert(orgChart, false);
                      return org.getDrawElementById(ld.getTargetModuleId());
                  }
              }
          }
      }
      return null;
  }

  /**
   * True only for a BPD value whose pool link targets a workflow of type "organigram". The target
   * type must not be null, since equals is called on it.
   */
  public static boolean isLinkedToOrgChart(DrawElement e) {
      if(e != null) {
          final DrawElementValue dev = e.getDrawElementValue();
          if(dev instanceof BPDDrawElementValue) {
              final BPDDrawElementValue dev2 = (BPDDrawElementValue)dev;
              final LinkData ld = dev2.getPoolLinkData();
              if(ld != null) {
                  return ld.getTargetWorkflowType().equals("organigram");
              }
          }
      }
      return false;
  }

  /**
   * Returns the pool link's display-linked-label flag. It is false for null elements, non-BPD
   * values or missing pool link data.
   */
  public static boolean displayLinkedLabel(DrawElement e) {
      if(e != null) {
          final DrawElementValue dev = e.getDrawElementValue();
          if(dev instanceof BPDDrawElementValue) {
              final BPDDrawElementValue dev2 = (BPDDrawElementValue)dev;
              final LinkData ld = dev2.getPoolLinkData();
              if(ld != null) {
                  return ld.isDisplayLinkedLabel();
              }
          }
      }
      return false;
  }
}
