/*
 * Rectangular shaping tool for process maps, taking all behavior unchanged from
 * RectangularDrawElementShapingTool.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.tools.RectangularDrawElementShapingTool;

public class ProcessMapRectangularDrawElementShapingTool extends RectangularDrawElementShapingTool{
}
