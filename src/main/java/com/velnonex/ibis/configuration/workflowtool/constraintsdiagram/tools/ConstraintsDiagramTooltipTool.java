/*
 * Builds the tooltip header as the element's name in the surface's current language, HTML-escaped
 * so that markup characters in a name appear literally in the tooltip.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.TooltipTool;
import com.velnonex.ibis.utils.StringUtil;

public class ConstraintsDiagramTooltipTool extends TooltipTool
{
  @Override
  protected String getTooltipHeader (final DrawSurface drawSurface, final DrawElementValue drawElementValue)
  {
    return StringUtil.escapeHtml (drawElementValue.getName ().getText (drawSurface.getLanguage ()));
  }
}
