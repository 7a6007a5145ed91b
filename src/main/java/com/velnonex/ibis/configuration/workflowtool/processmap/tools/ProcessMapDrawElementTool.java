/*
 * Places a new element on a process map at the drop point. It first tries to split a connection
 * line the drop started on and insert the element into it. Otherwise it adds the element as a
 * standalone shape.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AbstractDrawElementTool;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapEdit;

import java.awt.Point;

public class ProcessMapDrawElementTool extends AbstractDrawElementTool{

    public ProcessMapDrawElementTool(String drawElementIdentifier, String drawElementSubIdentifier) {
        super(drawElementIdentifier, drawElementSubIdentifier);
    }

    @Override
    public void addDrawElementToDrawSurface(DrawSurface drawSurface, Point modelPoint, String identifier, String subIdentifier, DrawElement initiatedOnDrawElement) {
        // The cast requires the drawing surface to be a ProcessMapEdit; any other surface throws
        // ClassCastException.
        ProcessMapEdit processMapEdit = (ProcessMapEdit) drawSurface;
        boolean dropAccepted = false;
        if (!dropAccepted && initiatedOnDrawElement instanceof ConnectionLine) {
            dropAccepted = processMapEdit.getConnectionLineSplitter().tryToSplitConnectionLineAndInsertNewDrawElement(modelPoint, (ConnectionLine) initiatedOnDrawElement, identifier, subIdentifier, null) != null;
        }
        if (!dropAccepted) {
            // Runs when the drop was not on a connection line or the split returned null, so a
            // failed split still places the element freely.
            dropAccepted = processMapEdit.addDrawElement(modelPoint, false, identifier, subIdentifier, null, true, null, true) != null;
        }
    }
}
