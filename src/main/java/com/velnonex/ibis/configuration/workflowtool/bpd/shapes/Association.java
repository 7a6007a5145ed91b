/*
 * Draws a BPMN association as a connection line between two draw elements. Either end may be
 * another connection line; the attachment point on that line is kept as a percentage along it,
 * limited to 0–100 and defaulting to 50. The BPMN data is rebuilt from this element each time it
 * is read and is written back into the element's DrawElementValue when set, and the tooltip text
 * comes from that data's direction.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociation;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

public class Association extends BaseBPDConnectionLine implements ModuleWithSpecificDataElement<BPMNAssociation>, TooltipCaptionSupport, ConnectableWithOtherConnectionLine {

  /**
   * Where the association meets its source when the source is itself a connection line, as a
   * percentage along that line; 50 is the midpoint.
   */
  private double percentOnSourceConnectionLine = 50;
  private double percentOnTargetConnectionLine = 50;

  public Association(DrawElement source, DrawElement target) {
    super(source, target);
    setLineType(6);
  }

  @Override
  public String getWorkflowModuleIdentifier() {
    return "Association";
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport#getTooltipCaption()
   */
  @Override
  public String getTooltipCaption() {
    // getModuleSpecificDataObject builds a new BPMNAssociation on every call, so each tooltip
    // request reads the element's current direction.
    return getModuleSpecificDataObject().getDirection().getTooltip();
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine#isShapeable()
   */
  @Override
  public boolean isShapeable() {
    // An association attached to another connection line at either end cannot be reshaped; it can
    // only when both ends are ordinary elements.
    return !(source instanceof ConnectionLine || target instanceof ConnectionLine);
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine#getPercentOnSourceConnectionLine()
   */
  @Override
  public double getPercentOnSourceConnectionLine() {
    return this.percentOnSourceConnectionLine;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine#setPercentOnSourceConnectionLine(double)
   */
  @Override
  public void setPercentOnSourceConnectionLine(double percentOnSourceConnectionLine) {
    // Values outside the range are reset to 50 rather than pulled to the nearest bound: 120
    // becomes 50, not 100. The bounds 0 and 100 themselves are kept.
    if (percentOnSourceConnectionLine < 0. || percentOnSourceConnectionLine > 100.) {
      this.percentOnSourceConnectionLine = 50.;
    }
    else {
      this.percentOnSourceConnectionLine = percentOnSourceConnectionLine;
    }
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine#getPercentOnTargetConnectionLine()
   */
  @Override
  public double getPercentOnTargetConnectionLine() {
    return this.percentOnTargetConnectionLine;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine#setPercentOnTargetConnectionLine(double)
   */
  @Override
  public void setPercentOnTargetConnectionLine(double percentOnTargetConnectionLine) {
    // Follows the same rule as the source setter: -5 becomes 50, while 0 and 100 are accepted
    // unchanged.
    if (percentOnTargetConnectionLine < 0. || percentOnTargetConnectionLine > 100.) {
      this.percentOnTargetConnectionLine = 50.;
    }
    else {
      this.percentOnTargetConnectionLine = percentOnTargetConnectionLine;
    }
  }

  @Override
  public Class[] getModuleSpecificPaneClasses() {
    // Callers get null rather than an empty array for this element.
    return null;
  }

  @Override
  public BPMNAssociation getModuleSpecificDataObject() {
    // Every call builds a separate BPMNAssociation from this element, so the renderer and the
    // tooltip never share one instance.
    return new BPMNAssociation(this);
  }

  @Override
  public void setModuleSpecificDataObject(BPMNAssociation data) {
    // The settings go into this element's DrawElementValue, which is what the next
    // getModuleSpecificDataObject call builds from.
    data.saveSettingsTo(getDrawElementValue());
  }

  @Override
  public Object clone() {
    Association copy = (Association) super.clone();
    return copy;
  }
}
