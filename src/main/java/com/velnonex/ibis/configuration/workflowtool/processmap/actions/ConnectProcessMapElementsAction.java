package com.velnonex.ibis.configuration.workflowtool.processmap.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapBaseDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapConnectionLineType;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapCommentsConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapConnectionLine;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action to connect a ProcessMapDrawElement to another.
 * <br>-----<br>
 *
 */
public class ConnectProcessMapElementsAction extends AbstractToolsetAction {
	
	private ProcessMapBaseDrawSurface drawSurface;
	private DrawElement sourceDrawElement;
	private DrawElement targetDrawElement;
	private ProcessMapConnectionLineType connectionLineType;
	
	/**
	 * Connecting the sourceDrawElement to the targetDrawElement
	 * using a connection line of type connectionLineType
	 * 
	 * @param drawSurface - to create element in
	 * @param sourceDrawElement - the source draw element in the connection
	 * @param targetDrawElement - the target draw element in the connection
	 * @param connectionLineType - the needed connection line type 
	 */
	public ConnectProcessMapElementsAction(ProcessMapBaseDrawSurface drawSurface, DrawElement sourceDrawElement, DrawElement targetDrawElement,
		ProcessMapConnectionLineType connectionLineType) {
		
		this.drawSurface = drawSurface;
		this.sourceDrawElement = sourceDrawElement;
		this.targetDrawElement = targetDrawElement;
		this.connectionLineType = connectionLineType;
		
		// connectionLineType must not be null: it is used here at construction, and perform never
		// checks it.
		setName(connectionLineType.getDisplayName());
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// With no surface or a missing endpoint, the action does nothing and raises no error.
		if ((drawSurface == null) || (sourceDrawElement == null) || (targetDrawElement == null)) {
			return;
		}
		
        ConnectionLine connectionLine = null;
        // Comments lines have their own class, which takes no type; every other type is passed
        // into ProcessMapConnectionLine.
        if (connectionLineType == ProcessMapConnectionLineType.Comments) {
        	connectionLine = new ProcessMapCommentsConnectionLine(sourceDrawElement, targetDrawElement);
        } else {
        	connectionLine = new ProcessMapConnectionLine(connectionLineType, sourceDrawElement, targetDrawElement);
        }
        
        drawSurface.addDrawElement(connectionLine, null, true);
	}
}
