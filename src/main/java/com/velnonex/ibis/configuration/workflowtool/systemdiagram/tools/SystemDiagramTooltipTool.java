/*
 * Sets the tooltip header of system diagram elements to the module name, in the surface's
 * language, passed through StringUtil.encodeCR.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.TooltipTool;
import com.velnonex.ibis.utils.StringUtil;

public class SystemDiagramTooltipTool extends TooltipTool
{

  /**
   * The value must be non-null and have a name, since both are dereferenced without checks.
   */
  @Override
  protected String getTooltipHeader(DrawSurface drawSurface, DrawElementValue drawElementValue)
  {
    //in a system diagram display the name of the module
    return StringUtil.encodeCR(drawElementValue.getName().getText(drawSurface.getLanguage()));
  }

}
