/*
 * Wraps a selected group of diagram elements in a new expanded sub-process sized around them, as
 * one undoable step. It first checks that the selection forms a valid BlockStructure, then records
 * the old grouping and the old values of the incoming and outgoing connection lines. It then cuts
 * the selection to the clipboard, adds the SubProcess, places it inside any enclosing pool, lane,
 * task or sub-process, reattaches the two lines and pastes the cut elements back. Each change is
 * collected in one UndoableCompoundEdit, which is published only after the new grouping has been
 * recorded.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.BlockStructure;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNSubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.StyleableDrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableCompoundEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableConnectionLineSourceAndTargetEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDrawElementGroupingEdit;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;

public class ReplaceBlockStructureByEmbeddedSubProcessAction extends AbstractToolsetAction {

	private BPDEdit bpdEdit;
	/**
	 * Used as given, not copied: the same list feeds the block-structure check, the old-grouping
	 * snapshot and the union-bounds calculation.
	 */
	private ArrayList<DrawElement> drawElementsToExtract;

	public ReplaceBlockStructureByEmbeddedSubProcessAction(BPDEdit bpdEdit, ArrayList<DrawElement> drawElementsToExtract) {
		this.bpdEdit = bpdEdit;
		this.drawElementsToExtract = drawElementsToExtract;
		setName(getLangString("BPD.Refactoring.ContextMenu.ReplaceBlockStructureByEmbeddedSubprocess"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {

		/**
		 * Check for block-structure
		 */
		BlockStructure blockStructure = new BlockStructure(bpdEdit, drawElementsToExtract);

		// An invalid selection only shows a warning; it returns before any undo object exists or
		// the diagram changes.
		if (!blockStructure.valid()) {
			IBISMessage.getInstance().showWarning(getLangString("BPD.Refactoring.Error.NoBlockStructure"));
			return;
		}

		/**
		 * Save old grouping for all selected elements
		 */
		UndoableDrawElementGroupingEdit undoableDrawElementGroupingEdit = new UndoableDrawElementGroupingEdit(bpdEdit);
		// The grouping before the change has to be taken now, before the cut moves anything; the
		// matching new grouping is recorded at the very end.
		undoableDrawElementGroupingEdit.keepOldGrouping(drawElementsToExtract);

		/**
		 * Start UndoRedo logging
		 */
		UndoableCompoundEdit undoableCompoundEdit = new UndoableCompoundEdit();
		// The grouping edit joins the compound while still half-filled; keepNewGrouping completes
		// it later through the same reference.
		undoableCompoundEdit.addOtherEdit(undoableDrawElementGroupingEdit);

		/**
		 * Save the old source and target connection lines of the block structure
		 */
		ConnectionLine incomingConnectionLine = null;
		// The value is kept separately because the cut below changes the line, and the saved value
		// is set back on the line when it is reattached.
		DrawElementValue incomingConnectionLineValue = null;
		if (blockStructure.hasValidIncomingConnectionLine()) {
			incomingConnectionLine = blockStructure.getIncomingConnectionLine();
			incomingConnectionLineValue = incomingConnectionLine.getDrawElementValue();
		}

		ConnectionLine outgoingConnectionLine = null;
		DrawElementValue outgoingConnectionLineValue = null;
		if (blockStructure.hasValidOutgoingConnectionLine()) {
			outgoingConnectionLine = blockStructure.getOutgoingConnectionLine();
			outgoingConnectionLineValue = outgoingConnectionLine.getDrawElementValue();
		}
		UndoableConnectionLineSourceAndTargetEdit connectionLineSourceAndTargetEdit = new UndoableConnectionLineSourceAndTargetEdit(bpdEdit);
		// Either entry may be null when the structure has no valid line on that side; the new
		// values are later recorded from a list with the same two positions.
		connectionLineSourceAndTargetEdit.keepOldDrawElementValues(Arrays.asList(new ConnectionLine[] {incomingConnectionLine, outgoingConnectionLine}));

		/**
		 * Cut the selection in the Clipboard (The duplicate of the original elements is kept)
		 */
		ClipboardTool clipboardTool = bpdEdit.getClipboardTool();
		// Copying before the cut leaves duplicates of the originals in the clipboard, and the
		// later paste puts those duplicates into the diagram.
		clipboardTool.doCopy();
		undoableCompoundEdit.addEdit(clipboardTool.doCut(false));

		/**
		 * Get the union-bounds of the drawElementsToExtract
		 */
		Rectangle boundsOfSelectedDrawElements = bpdEdit.getDecoratedUnionBounds(drawElementsToExtract, null);

		/**
		 * Create the SubProcess for the selection and add it to the drawSurface
		 */
		BPDDrawElementValue newSubProcessValue = new BPDDrawElementValue();
		// The default BPMN sub-process settings are written into a fresh value object, which
		// becomes the new shape's value.
		BPMNSubProcess bpmnSubProcess = new BPMNSubProcess();
		bpmnSubProcess.saveSettingsTo(newSubProcessValue);

		int insetX = 5;
		int insetY = 5;

		// The box grows by the inset on every side; bounds at (100,200) sized 300x150 give a
		// sub-process at (95,195) sized 310x160.
		Point subProcessLocation = new Point(boundsOfSelectedDrawElements.getLocation().x - insetX, boundsOfSelectedDrawElements.getLocation().y - insetY);
		Dimension subProcessDimension = new Dimension(boundsOfSelectedDrawElements.getSize().width + 2 * insetX, boundsOfSelectedDrawElements.getSize().height + 2 * insetY);

		SubProcess newSubProcess = new SubProcess(subProcessLocation, subProcessDimension);
		// Created expanded so the pasted elements stay visible inside it.
		newSubProcess.setExpanded(true);
		newSubProcess.setDrawElementValue(newSubProcessValue);

		// Reset color-style attributes
		StyleableDrawElementUtil.restoreServerDefaults(newSubProcess);

		/**
		 * If the new SubProcess will be inserted into a Lane or Pool
		 */
		DrawElement groupableDrawElement = bpdEdit.getLayerHandler().findDrawElementByClasses(newSubProcess.getCenter(null), new Class[] { Pool.class, PoolLane.class, Task.class, SubProcess.class });

		// The parent lookup above runs before this add, so the new shape is not yet on the surface
		// when the element at its center is searched for.
		undoableCompoundEdit.addEdit(bpdEdit.addDrawElement(newSubProcess, null, false));

		if (groupableDrawElement != null) {
			// The found element becomes the parent of the new sub-process, and layer levels are
			// recomputed so the child draws above it.
			bpdEdit.getModel().assignToGroupedDrawElement(newSubProcess, (GroupedDrawElement) groupableDrawElement);
			bpdEdit.getLayerHandler().updateLayerLevels();
		}

		/**
		 * Reconnect the incomingConnectionLine
		 */
		if (incomingConnectionLine != null) {
			// The line now ends at the sub-process, gets its saved value back and is re-added, so
			// this add also becomes part of the compound edit.
			incomingConnectionLine.setAsTarget(newSubProcess);
			incomingConnectionLine.setDrawElementValue(incomingConnectionLineValue);
			undoableCompoundEdit.addEdit(bpdEdit.addDrawElement(incomingConnectionLine, null, false));
		}

		/**
		 * Reconnect the outgoingConnectionLine
		 */
		if (outgoingConnectionLine != null) {
			// Same handling as the incoming line, but here the sub-process becomes the line's
			// source.
			outgoingConnectionLine.setAsSource(newSubProcess);
			outgoingConnectionLine.setDrawElementValue(outgoingConnectionLineValue);
			undoableCompoundEdit.addEdit(bpdEdit.addDrawElement(outgoingConnectionLine, null, false));
		}

		/**
		 * Save new source and target connection lines of the block structure
		 */
		connectionLineSourceAndTargetEdit.keepNewDrawElementValues(Arrays.asList(new ConnectionLine[] {incomingConnectionLine, outgoingConnectionLine}));

		// Added only after the new values are stored, so the edit holds both the before and after
		// state of the two lines.
		undoableCompoundEdit.addEdit(connectionLineSourceAndTargetEdit);

		/**
		 * Paste the original elements from the ClipBoard into the newly created subProcess
		 */
		Point savedClipboardMouseLocation = clipboardTool.getCurrentMouseLocation();
		// The clipboard mouse position is overridden just for this paste and put back right after
		// it, so later user pastes still use their own position.
		clipboardTool.setCurrentMouseLocation(new Point(Integer.MAX_VALUE, Integer.MAX_VALUE));

		undoableCompoundEdit.addEdit(clipboardTool.doPaste(false));

		clipboardTool.setCurrentMouseLocation(savedClipboardMouseLocation);

		/**
		 * Snap the newly created subprocess into the page-raster
		 */
		Snapper.getInstance().snapToGrid(newSubProcess);

		/**
		 * Create final undoable
		 */
		bpdEdit.repaintDrawSurface();

		// The new grouping is taken from the pasted duplicates, because the originals were cut and
		// only the duplicates remain in the diagram.
		undoableDrawElementGroupingEdit.keepNewGrouping(new ArrayList<DrawElement>(clipboardTool.getAssociationBetweenOriginalAndDuplicate().getDuplicates()));

		// end the compound edit
		undoableCompoundEdit.end();
		// Ending the compound before notifying means the undo history receives the whole
		// refactoring as a single step.
		ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableCompoundEdit);

	}

}
