/*
 * Handles splitting a BPD connection line when an element is inserted into it. The connection line
 * tool is read from the BPD tools pane, and no free-space rearrangement is done. For the new
 * right-hand part, adjustProperties removes any simulation probability, clears the name and
 * comment on its value, and gives sequence flows and associations a new empty model object. The
 * left part and the original line are not changed by this class.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociation;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Association;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BaseBPDConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitter;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonDragAndDropSupporter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableAddDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.actions.SetSimProbabilityAction;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * BPD implementation of the ConnectionLineSplitter
 * 
 *
 */
public class BPDConnectionLineSplitter extends ConnectionLineSplitter {
	/** Logging */
	private static IBISTracer Tracer = IBISTracer.getTracer(BPDConnectionLineSplitter.class);
	/**
	 * Accepts only a BPDEdit surface, and passes it and the tool-button drag-and-drop supporter
	 * unchanged to the parent.
	 */
	public BPDConnectionLineSplitter(BPDEdit drawSurface,
			ToolButtonDragAndDropSupporter toolButtonDragAndDropSupporter) {
		super(drawSurface, toolButtonDragAndDropSupporter);
	}

	@Override
	public ConnectionLineTool getConnectionLineTool() {
		// The pane found under Designer.ToolsWindow must be a BPDToolsPane, or the cast throws
		// ClassCastException.
		BPDToolsPane toolsPane = (BPDToolsPane) drawSurface.getToolPane("Designer.ToolsWindow");
		return toolsPane.getConnectionLineTool();
	}

	@Override
	public void freeSpaceHandlingForInsertedDrawElement(
			ConnectionLine connectionLineToSplit, DrawElement drawElement) {
		// no free space handling; the bounds are only queried
		drawElement.getBounds();
		connectionLineToSplit.getSource().getBounds();
		connectionLineToSplit.getTarget().getBounds();
	}

	@Override
	public void adjustProperties(ConnectionLine connectionLineToSplit,
			ConnectionLine newLeftConnectionLine,
			ConnectionLine newRightConnectionLine,
			UndoableAddDrawElementEdit undoableAddDrawElementEdit) {
		// Only a right part that is a BaseBPDConnectionLine gets reset; other line types pass
		// through unchanged, and the instanceof test already rejects null.
		if (newRightConnectionLine != null && newRightConnectionLine instanceof BaseBPDConnectionLine) {
			
			// Any simulation probability on the right part is cleared first, before its labels and
			// model object are reset.
			SetSimProbabilityAction.removeProbability(newRightConnectionLine);
			// reset name annotation fields
			if (newRightConnectionLine.getDrawElementValue() != null) {
				
				// Setting both fields to null leaves the new part with no annotation; this is
				// skipped when the part has no value object.
				newRightConnectionLine.getDrawElementValue().setName(null);
				newRightConnectionLine.getDrawElementValue().setComment(null);
			}
			
			// reset data objects in the new connection part
			if (newRightConnectionLine instanceof SequenceFlow) {
				((SequenceFlow)newRightConnectionLine).setModuleSpecificDataObject(new BPMNSequenceFlow());
			}
			else if (newRightConnectionLine instanceof Association) {
				((Association)newRightConnectionLine).setModuleSpecificDataObject(new BPMNAssociation());
			}
		}
	}

}
