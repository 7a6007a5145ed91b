/*
 * Connection line for process maps that stores its type as the string property "Type" in its draw
 * element value and carries anchored children, such as a label and a comment indicator. The
 * constructor first builds the children list with the process map arranger, then records the type,
 * then creates a CommentIndicator for this line. Moving the line or setting its bounds also moves
 * or re-arranges the children. getType reads the property back and falls back to the Standard
 * type's model value when none is stored.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapConnectionLineType;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.property.type.StringProperty;

/**
 * Base process map connection line draw element that offers the functionality of a connection line
 * with a label and with anchored children like for example a comment indicator. Therefore it implements
 * {@link CompoundDrawElement}.
 * This class is abstract. Please use more specific subclasses
 * for your own data processed in the drawing area.
 *
 */
public abstract class BaseProcessMapConnectionLine extends ConnectionLine implements CompoundDrawElement, LabeledConnectionLine,
    TooltipCaptionSupport
{
  /**
   * Owned by this line alone: clone gives each copy its own instance, and translate and setBounds
   * keep its members placed relative to the line.
   */
  private AnchoredChildren anchoredChildren;

  public BaseProcessMapConnectionLine(final ProcessMapConnectionLineType type, final DrawElement source, final DrawElement target)
  {
    super(source, target);
    // Assigned before setType and the CommentIndicator run, so anything in those steps that reads
    // getAnchoredChildren gets this list rather than null.
    this.anchoredChildren = new AnchoredChildren(ProcessMapChildArranger.getInstance());
    this.setType(type);
    new CommentIndicator(this);
  }

  @Override
  public DrawElementValue getDrawElementValue()
  {
    DrawElementValue result = super.getDrawElementValue();
    if (result == null)
    {
      // On the first access no value exists yet, so a ProcessMapDrawElementValue is created and
      // stored; setType in the constructor reaches this path before any property is written.
      this.setDrawElementValue(result = new ProcessMapDrawElementValue());
    }
    return result;
  }

  @Override
  public String getWorkflowModuleIdentifier()
  {
    // Connection lines report no workflow module identifier.
    return null;
  }

  @Override
  public String getTooltipCaption()
  {
    // With no type the caption is an empty string rather than null; otherwise the caption comes
    // from the type's tooltip.
    if (getType() == null)
    {
      return "";
    }
    else
    {
      return getType().getTooltip();
    }
  }

  @Override
  public AnchoredChildren getAnchoredChildren()
  {
    return anchoredChildren;
  }

  @Override
  public void translate(final double x, final double y)
  {
    super.translate(x, y);
    // Children get the same offset as the line, so a label or indicator keeps its place next to
    // the line after a move.
    anchoredChildren.translate(x, y);
  }

  @Override
  public void setBounds(final double x, final double y, final double w, final double h)
  {
    super.setBounds(x, y, w, h);
    // Bounds change the geometry the arranger reads, so children are placed again against the new
    // bounds.
    this.anchoredChildren.arrange(this);
  }

  @Override
  public ConnectionLineLabel getConnectionLineLabel()
  {
    // The label is not a separate field; it is whichever ConnectionLineLabel the anchored children
    // list finds first.
    return (ConnectionLineLabel) anchoredChildren.getFirstChildOfClass(ConnectionLineLabel.class);
  }

  public boolean isType(final ProcessMapConnectionLineType type)
  {
    return this.getType() == type;
  }

  public ProcessMapConnectionLineType getType()
  {
    // Reads the "Type" string property, using Standard's model value when it is absent, and
    // converts the string back through valueOf.
    return ProcessMapConnectionLineType.valueOf(getDrawElementValue().getProperties().getStringPropertyValue("Type", ProcessMapConnectionLineType.Standard.getModelValue()));
  }

  public void setType(final ProcessMapConnectionLineType type)
  {
    // A null type is ignored and the stored value is kept; from the constructor this leaves the
    // property unset, so getType then yields Standard.
    if (type == null)
    {
      return;
    }
    getDrawElementValue().getProperties().setProperty(new StringProperty("Type", type.getModelValue()));
  }

  @Override
  public Object clone()
  {
    final BaseProcessMapConnectionLine clone = (BaseProcessMapConnectionLine) super.clone();
    // The children are cloned against the new line as their owner, so the copy does not share the
    // original's anchored children.
    clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
    return clone;
  }
}
