/*
 * Provides a connection line for message flows that sets its line type and its source and target
 * arrow types in the constructor and shows a localized tooltip. It can also act as a connection
 * target, and it is the only kind of line on which Message.canBePlacedOnConnectionLine lets a
 * message snap.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;

public class MessageFlow extends BaseBPDConnectionLine implements
                                                  ConnectableAsTargetDrawElement,
                                                  TooltipCaptionSupport,
                                                  GroupedDrawElement {

  public MessageFlow(DrawElement source, DrawElement target) {
    super(source, target);
    setLineType(3);
    setSourceArrowType(4);
    setTargetArrowType(2);
  }

  @Override
  public String getWorkflowModuleIdentifier() {
    return "MessageFlow";
  }

  public String getTooltipCaption() {
    return BasePanel.getLangString("BPD_Message_Flow");
  }

  /**
   * Adds nothing to the superclass copy beyond narrowing the returned type.
   */
  @Override
  public Object clone() {
    MessageFlow clone = (MessageFlow) super.clone();
    return clone;
  }
}
