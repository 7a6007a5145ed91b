/*
 * Selects elements so that picking either a test mode point or the connection line it sits on also
 * selects the other. The partner is repainted so its highlight shows.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;

public class TWFSelectionTool extends SelectionTool {

  @Override
  protected void select(DrawSurface drawSurface, DrawElement drawElement) {
    SelectionModel selectionModel = drawSurface.getSelectionModel();
    // The clicked element is added first in every case; partner additions follow.
    selectionModel.add(drawElement);
    // a test mode point and its connection line are selected together
    if (drawElement instanceof TestModePointDrawElement) {
      TestModePointDrawElement testModePointDrawElement = (TestModePointDrawElement) drawElement;
      DrawElement parentDrawElement = testModePointDrawElement.getParent();
      // A test mode point whose parent is not a connection line is selected alone.
      if (parentDrawElement instanceof ConnectionLine) {
        selectionModel.add(parentDrawElement);
        drawSurface.repaintDrawElement(parentDrawElement);
      }
    }
    // Only lines that are also compound elements have anchored children to search; a line with no
    // test mode point selects nothing extra.
    if (drawElement instanceof ConnectionLine && drawElement instanceof CompoundDrawElement) {
      CompoundDrawElement compoundConnectionLine = (CompoundDrawElement)drawElement;
      TestModePointDrawElement testModePointDrawElement = compoundConnectionLine.getAnchoredChildren().getTestModePoint();
      if (testModePointDrawElement != null) {
        // Only the added partner is repainted here; the clicked element's own repaint is not done
        // in this method.
        selectionModel.add(testModePointDrawElement);
        drawSurface.repaintDrawElement(testModePointDrawElement);
      }
    }
  }

  
}
