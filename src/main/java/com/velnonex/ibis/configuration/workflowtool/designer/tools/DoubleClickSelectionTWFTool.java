/*
 * Double-click selection variant whose isSelectable accepts ConnectionLine elements only and
 * rejects every other element, the reverse of the base tool's rule for connection lines.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

public class DoubleClickSelectionTWFTool extends DoubleClickSelectionTool {

	  @Override
	  public boolean isSelectable(DrawElement drawElement)
	  {
	    if (drawElement instanceof ConnectionLine)
	    {
	      return true;
	    }
	    return false;
	  }
}
