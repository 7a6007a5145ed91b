/*
 * Supplies the text of a BPD connection-line label from the probability text that the simulation
 * action builds for the parent line's value on the current draw surface.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabelRenderer;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.actions.SetSimProbabilityAction;

public class BPDConnectionLineLabelRenderer extends ConnectionLineLabelRenderer {

  @Override
  protected String getLabel() {
    // The text comes from the parent line's value, not from the label itself; the cast requires
    // the drawn element to be a ConnectionLineLabel.
    ConnectionLineLabel connectionLineLabel = (ConnectionLineLabel) getDrawElement();
    LabeledConnectionLine connectionLine = connectionLineLabel.getParent();
    DrawElementValue connectionLineValue = connectionLine.getDrawElementValue();
    return SetSimProbabilityAction.getConnectionLineLabel(this.getDrawSurface(), connectionLineValue);
  }
}
