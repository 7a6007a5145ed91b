/*
 * Organigram tooltip tool; inherits all behaviour from TooltipTool unchanged.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.tools.TooltipTool;

public class OrganigramTooltipTool extends TooltipTool
{

}
