/*
 * Connection-line splitter for organigram surfaces. It differs from its base only in where it
 * obtains the connection line tool: the organigram tools pane registered on the draw surface.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram;

import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitter;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonDragAndDropSupporter;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineTool;
import com.velnonex.ibis.utils.IBISTracer;

public class OrganigramConnectionLineSplitter extends ConnectionLineSplitter {

    private static IBISTracer Tracer = IBISTracer.getTracer(OrganigramConnectionLineSplitter.class);

    public OrganigramConnectionLineSplitter(OrganigramEdit drawSurface,ToolButtonDragAndDropSupporter toolButtonDragAndDropSupporter) {
        super(drawSurface,toolButtonDragAndDropSupporter);
    }

    @Override
    public ConnectionLineTool getConnectionLineTool(){
        // This assumes the pane under "Designer.ToolsWindow" is an OrganigramToolsPane. Another
        // pane type fails the cast, and a null pane makes the next line throw
        // NullPointerException.
        OrganigramToolsPane toolsPane = (OrganigramToolsPane) drawSurface.getToolPane("Designer.ToolsWindow");
        return toolsPane.getConnectionLineTool();
    }

}
