/*
 * Replaces one embedded sub-process with a call activity that points to a newly created workflow
 * holding the sub-process's contents. After checking the block structure and creating the
 * workflow, it cuts the sub-process and adds a CallActivity with the same bounds in its place. It
 * then reattaches the connection lines and pastes the cut content into a temporary BPDEdit bound
 * to the new workflow. The temporary model is converted into that workflow, and the call activity
 * gets a workflow link whose watch point refers to the pasted sub-process's id. None of these
 * steps is recorded for undo; instead the undo history is cleared at the end.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.BlockStructure;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowCreateAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.DrawModelToBPDConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNCallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivity;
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
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;

public class ReplaceEmbeddedSubProcessByCallActivityAction extends AbstractToolsetAction {

	private BPDEdit bpdEdit;
	/**
	 * The single element being replaced; it is checked as a one-element block structure and is
	 * also the key used to look up its pasted duplicate.
	 */
	private SubProcess embeddedSubProcess;

	public ReplaceEmbeddedSubProcessByCallActivityAction(BPDEdit bpdEdit, SubProcess embeddedSubProcess) {
		this.bpdEdit = bpdEdit;
		this.embeddedSubProcess = embeddedSubProcess;
		setName(getLangString("BPD.Refactoring.ContextMenu.ReplaceEmbeddedSubProcessByCallActivity"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {

		/**
		 * Check if the SubProcess has block-structure
		 */
		BlockStructure blockStructure = new BlockStructure(bpdEdit, new ArrayList<DrawElement>(Arrays.asList(embeddedSubProcess)));

		// A failed check only warns and returns before a workflow is created.
		if (!blockStructure.valid()) {
			IBISMessage.getInstance().showWarning(getLangString("BPD.Refactoring.Error.NoBlockStructure"));
			return;
		}

		/**
		 * Create new Workflow, referenced by the CallActivity
		 */
		WorkflowTreeNode localWorkflowTreeNode = WorkflowCreateAction.createWorkflow(bpdEdit.getCurrentWorkflowTreeNode(), false);

		// A null result means no workflow was created, so the action stops before anything in the
		// diagram is touched.
		if (localWorkflowTreeNode == null) {
			return;
		}

		/**
		 * Save the old source and target connection lines of the block structure
		 */
		ConnectionLine incomingConnectionLine = null;
		DrawElementValue incomingConnectionLineValue = null;
		if (blockStructure.hasValidIncomingConnectionLine()) {
			incomingConnectionLine = blockStructure.getIncomingConnectionLine();
			// Saved before the cut so the line can get this value back when it is reattached to
			// the call activity.
			incomingConnectionLineValue = incomingConnectionLine.getDrawElementValue();
		}

		ConnectionLine outgoingConnectionLine = null;
		DrawElementValue outgoingConnectionLineValue = null;
		if (blockStructure.hasValidOutgoingConnectionLine()) {
			outgoingConnectionLine = blockStructure.getOutgoingConnectionLine();
			outgoingConnectionLineValue = outgoingConnectionLine.getDrawElementValue();
		}

		/**
		 * Cut the embeddedSubProcess in the Clipboard. 
		 */
		ClipboardTool clipboardTool = bpdEdit.getClipboardTool();
		clipboardTool.doCopy();
		// The edit returned by the cut is discarded, as are those from the adds below, because
		// this action records no undo steps.
		clipboardTool.doCut(false);

		/**
		 * Create the CallActivity for the selection and add it to the drawSurface
		 */
		BPDDrawElementValue newCallActivityValue = new BPDDrawElementValue();
		BPMNCallActivity bpmnCallActivity = new BPMNCallActivity();
		bpmnCallActivity.saveSettingsTo(newCallActivityValue);

		// Read after the cut; the object still holds its bounds, so a sub-process at (40,80) sized
		// 200x120 yields a call activity at (40,80) sized 200x120.
		Rectangle boundsOfEmbeddedSubProcess = embeddedSubProcess.getBounds();

		CallActivity newCallActivity = new CallActivity(boundsOfEmbeddedSubProcess.getLocation(), boundsOfEmbeddedSubProcess.getSize());
		newCallActivity.setExpanded(true);
		newCallActivity.setDrawElementValue(newCallActivityValue);

		// Reset color-style attributes
		StyleableDrawElementUtil.restoreServerDefaults(newCallActivity);

		/**
		 * If the new CallActivity will be inserted into a Lane or Pool
		 */
		DrawElement groupableDrawElement = bpdEdit.getLayerHandler().findDrawElementByClasses(newCallActivity.getCenter(null), new Class[] { Pool.class, PoolLane.class, Task.class, SubProcess.class });

		bpdEdit.addDrawElement(newCallActivity, null, false);

		// The enclosing element found at the call activity's center becomes its parent, and layer
		// levels are recomputed to match.
		if (groupableDrawElement != null) {
			bpdEdit.getModel().assignToGroupedDrawElement(newCallActivity, (GroupedDrawElement) groupableDrawElement);
			bpdEdit.getLayerHandler().updateLayerLevels();
		}

		/**
		 * Reconnect the incomingConnectionLine
		 */
		if (incomingConnectionLine != null) {
			// The incoming line now targets the call activity and has its saved value restored
			// before being re-added.
			incomingConnectionLine.setAsTarget(newCallActivity);
			incomingConnectionLine.setDrawElementValue(incomingConnectionLineValue);
			bpdEdit.addDrawElement(incomingConnectionLine, null, false);
		}

		/**
		 * Reconnect the outgoingConnectionLine
		 */
		if (outgoingConnectionLine != null) {
			// The outgoing line now starts at the call activity and has its saved value restored
			// before being re-added.
			outgoingConnectionLine.setAsSource(newCallActivity);
			outgoingConnectionLine.setDrawElementValue(outgoingConnectionLineValue);
			bpdEdit.addDrawElement(outgoingConnectionLine, null, false);
		}

		/**
		 * Snap the newly created callActivity into the page-raster
		 */
		Snapper.getInstance().snapToGrid(newCallActivity);

		// Create a temporary BPDEdit to put the elements from the Clipboard into the localWorkflowTreeNode
		BPDEdit newBPD = new BPDEdit();
		// This off-screen editor only serves to build the new workflow's model and is destroyed at
		// the end.
		newBPD.setCurrentWorkflowTreeNode(localWorkflowTreeNode);

		/**
		 * Paste the original elements from the ClipBoard into the temporary BPDEdit
		 */
		Point savedClipboardMouseLocation = clipboardTool.getCurrentMouseLocation();
		// Pastes go to a fixed point in the temporary editor; the user's saved mouse location is
		// restored afterwards.
		clipboardTool.setCurrentMouseLocation(new Point(60, 60)); // fixed default location
		// The clipboard is pointed at the temporary editor only for this paste; without the switch
		// back below, later clipboard actions in the main editor would land in the temporary one.
		clipboardTool.setDrawSurface(newBPD);

		clipboardTool.doPaste(false);

		clipboardTool.setCurrentMouseLocation(savedClipboardMouseLocation);
		clipboardTool.setDrawSurface(bpdEdit);

		/**
		 * Get the pasted version of the embeddedSubProcess (needed because of different ids between original, duplicate and pasted elements)
		 */
		DrawElement insertedEmbeddedSubProcess = clipboardTool.getAssociationBetweenOriginalAndDuplicate().getDuplicate(embeddedSubProcess);
		// The duplicate made during copy has a different id from the original, so its id is the
		// one looked up and used for the watch point.
		DrawElementValue insertedEmbeddedSubProcessValue = insertedEmbeddedSubProcess.getDrawElementValue();
		// This id is later parsed with Integer.parseInt, which throws NumberFormatException if it
		// is not numeric.
		String embeddedSubProcessId = insertedEmbeddedSubProcessValue.getId();

		// Runs after the paste, so the new workflow receives the pasted sub-process and its
		// contents; the link data built next names this workflow and holds one watch point using
		// the pasted id as both of its values.
		DrawModelToBPDConverter.convert(newBPD.getModel(), localWorkflowTreeNode.getWorkflow());

		/**
		 * Create a new WorkflowLinkData
		 */
		WorkflowLinkData workflowLinkData = new WorkflowLinkData(localWorkflowTreeNode.getWorkflow().getName(), "bpd");

		/**
		 * Add a new WatchPoint, referencing the former embeddedSubProcess
		 */
		workflowLinkData.addWatchPoint(new WorkflowLinkDataWatchPoint(Integer.parseInt(embeddedSubProcessId), Integer.parseInt(embeddedSubProcessId)));

		/**
		 * Add a new WorkflowLinkData to newCallActivityValue
		 */
		newCallActivityValue.getWorkflowLinkDataContainer().addWorkflowLinkData(workflowLinkData);

		/**
		 * Add a WorkflowLink to newCallActivity
		 */
		WorkflowLink workflowLink = new WorkflowLink(newCallActivity);
		// The link shape is added to the main editor's model; the link data it represents was
		// already attached to the call activity's value.
		bpdEdit.getModel().add(workflowLink);

		// After repainting, the undo log is cleared because the unrecorded steps above could not
		// be undone consistently, and the temporary editor is then destroyed.
		bpdEdit.repaintDrawSurface();

		// clear UndoRedo log
		ObservationManager.notifySync("WORKFLOW_UNDOREDO_CLEAR");

		// Cleanup
		newBPD.destructor();

	}

}
