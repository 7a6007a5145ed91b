/*
 * Supplies system-diagram connection lines to the generic connection-line tool by overriding the
 * factory method it uses to build a line between two draw elements.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.SDConnectionLine;

public class SystemDiagramConnectionLineTool extends ConnectionLineTool
{

  /**
   * Returns an SDConnectionLine rather than the base ConnectionLine, for any source and target.
   */
  @Override
  protected ConnectionLine createConnectionLine(DrawElement source, DrawElement target)
  {
    // it is important to instantiate SystemDiagram connectionlines here
    return new SDConnectionLine(source, target);
  }
}
