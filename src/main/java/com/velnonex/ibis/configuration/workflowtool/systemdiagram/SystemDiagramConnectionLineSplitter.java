/*
 * Adapts the designer's connection-line splitter to the system diagram by supplying the connection
 * line tool from the system diagram tools pane. The constructor only hands the editor and the
 * tool-button drag-and-drop helper to the base class.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram;

import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitter;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonDragAndDropSupporter;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineTool;
import com.velnonex.ibis.utils.IBISTracer;

public class SystemDiagramConnectionLineSplitter extends ConnectionLineSplitter {
  //Tracer
  private static IBISTracer     Tracer = IBISTracer.getTracer(SystemDiagramConnectionLineSplitter.class); 

  
  public SystemDiagramConnectionLineSplitter(SystemDiagramEdit parent, ToolButtonDragAndDropSupporter toolButtonDragAndDropSupporter) {
    super(parent, toolButtonDragAndDropSupporter);
  }
  
  @Override
  public ConnectionLineTool getConnectionLineTool() {
    // The pane registered as "Designer.ToolsWindow" on the inherited drawSurface is cast to
    // SystemDiagramToolsPane, so a pane of another type raises ClassCastException.
    SystemDiagramToolsPane toolPane = (SystemDiagramToolsPane)drawSurface.getToolPane("Designer.ToolsWindow");
    return toolPane.getConnectionLineTool();
  }
  

}
