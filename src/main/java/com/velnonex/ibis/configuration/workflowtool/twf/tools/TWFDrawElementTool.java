/*
 * Places new shapes on a technical workflow canvas by handing the drop point and identifier to
 * DrawPanel.droppingDrawElement; the sub-identifier and the element the drop began on are not
 * used.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AbstractDrawElementTool;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanel;

import java.awt.Point;

public class TWFDrawElementTool extends AbstractDrawElementTool {

  public TWFDrawElementTool(String drawElementIdentifier, String drawElementSubIdentifier) {
    super(drawElementIdentifier, drawElementSubIdentifier);
  }

  @Override
  public void addDrawElementToDrawSurface(DrawSurface drawSurface, Point modelPoint, String identifier, String subIdentifier, DrawElement initiatedOnDrawElement) {
    // The cast requires the technical workflow DrawPanel; any other DrawSurface throws
    // ClassCastException.
    DrawPanel drawPanel = (DrawPanel) drawSurface;
    drawPanel.droppingDrawElement(modelPoint, identifier);
  }
}
