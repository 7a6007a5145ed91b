/*
 * Organigram dragging tool; inherits all behaviour from DraggingTool unchanged.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.tools.DraggingTool;

public class OrganigramDraggingTool extends DraggingTool
{

}
