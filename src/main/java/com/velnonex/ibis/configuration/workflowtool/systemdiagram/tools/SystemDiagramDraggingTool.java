/*
 * Dragging tool for system diagrams that inherits all behaviour from DraggingTool.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.tools.DraggingTool;

public class SystemDiagramDraggingTool extends DraggingTool
{

}
