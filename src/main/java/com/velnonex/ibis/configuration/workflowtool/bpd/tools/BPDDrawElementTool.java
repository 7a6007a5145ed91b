package com.velnonex.ibis.configuration.workflowtool.bpd.tools;

import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AbstractDrawElementTool;

import java.awt.Point;

public class BPDDrawElementTool extends AbstractDrawElementTool
{
  /**
   * Constructor
   * 
   * @param drawElementIdentifier the identifier of the draw element (e.g.
   *                              the shape) which should be added, if the
   *                              current tool is used
   * @param drawElementSubIdentifier for the draw element which should be
   *                              implicitly added (e.g. label of the
   *                              DecisionNode Shape) may be <code>null</code>
   *                              if no sub identifier is needed
   */
  public BPDDrawElementTool(String drawElementIdentifier, String drawElementSubIdentifier) {
    super(drawElementIdentifier, drawElementSubIdentifier);
  }

  @Override
  public void addDrawElementToDrawSurface(DrawSurface drawSurface, Point modelPoint,
      String identifier, String subIdentifier, DrawElement initiatedOnDrawElement) {
    // The surface must be a BPDEdit; any other surface throws ClassCastException here.
    BPDEdit bpdEdit = (BPDEdit)drawSurface;
    // Position, initiating element and both identifiers are passed through unchanged.
    bpdEdit.addNewDrawElementAt(
        modelPoint, initiatedOnDrawElement, false, true, identifier, subIdentifier, null, true);
  }
}
