/*
 * Tooltip tool for process maps, inheriting all behavior from TooltipTool.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.tools.TooltipTool;

public class ProcessMapTooltipTool extends TooltipTool {

}
