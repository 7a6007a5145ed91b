/*
 * Splits connection lines on a constraints-diagram surface. The superclass gets the draw surface
 * and drag-and-drop supporter, and this class only supplies the connection-line tool to use.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram;

import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitter;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonDragAndDropSupporter;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineTool;
import com.velnonex.ibis.utils.IBISTracer;

public class ConstraintsDiagramConnectionLineSplitter extends
		ConnectionLineSplitter {
	private static IBISTracer Tracer = IBISTracer.getTracer(ConstraintsDiagramConnectionLineSplitter.class);

    public ConstraintsDiagramConnectionLineSplitter(
    		ConstraintsDiagramEdit drawSurface,
			ToolButtonDragAndDropSupporter toolButtonDragAndDropSupporter) {
		super(drawSurface, toolButtonDragAndDropSupporter);
	}

	@Override
	public ConnectionLineTool getConnectionLineTool() {
    	  // The tool pane registered under "Designer.ToolsWindow" is fetched and cast on every
    	  // call. If there is no such pane, the next line fails with a NullPointerException; if
    	  // the pane has another type, the cast throws a ClassCastException.
    	  ConstraintsDiagramToolsPane toolsPane = (ConstraintsDiagramToolsPane)drawSurface.getToolPane("Designer.ToolsWindow");
    	  return toolsPane.getConnectionLineTool();
	}
}
