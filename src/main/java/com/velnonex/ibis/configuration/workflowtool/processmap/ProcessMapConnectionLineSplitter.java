package com.velnonex.ibis.configuration.workflowtool.processmap;

import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitter;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonDragAndDropSupporter;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineTool;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * This class allows to split a ProcessMapConnectionLine.
 */
public class ProcessMapConnectionLineSplitter extends ConnectionLineSplitter {
	private static IBISTracer Tracer = IBISTracer.getTracer(ProcessMapConnectionLineSplitter.class);

	/**
	 * Creates a new instance of this class.
	 * @param drawSurface The associated ProcessMapEdit.
	 * @param toolButtonDragAndDropSupporter The DragAndDropSupporter instance to use.
	 */
	public ProcessMapConnectionLineSplitter(ProcessMapEdit drawSurface, ToolButtonDragAndDropSupporter toolButtonDragAndDropSupporter) {
		super(drawSurface, toolButtonDragAndDropSupporter);
	}

	/**
	 * Returns the ConnectionLineTool of the ProcessMapToolsPane.
	 */
	@Override
	public ConnectionLineTool getConnectionLineTool() {
		// Assumes the pane registered as "Designer.ToolsWindow" is a ProcessMapToolsPane. Any
		// other pane type throws ClassCastException, and a missing pane throws
		// NullPointerException.
		ProcessMapToolsPane toolsPane = (ProcessMapToolsPane) this.drawSurface.getToolPane("Designer.ToolsWindow");
		return toolsPane.getConnectionLineTool();
	}
}
