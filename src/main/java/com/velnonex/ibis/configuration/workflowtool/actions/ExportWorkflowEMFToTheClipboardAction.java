/*
 * Copies the open diagram surface to the system clipboard as vector graphics through a FreeHEP
 * transferable. The action is offered only when a panel was given and the platform is Windows, and
 * it is enabled only while the subclass supplies a workflow node. Grid painting and double
 * buffering are switched off around building the transferable and switched back on afterwards.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;

import javax.swing.RepaintManager;

import org.freehep.util.export.VectorGraphicsTransferable;

public abstract class ExportWorkflowEMFToTheClipboardAction extends AbstractToolsetAction {

	private final WorkflowPanel workflowPanel;


	public ExportWorkflowEMFToTheClipboardAction(WorkflowPanel workflowPanel) {
	    super(BasePanel.getLangString("WorkflowExportEMF"));
		this.workflowPanel = workflowPanel;
	}
	
	@Override
	public boolean canUseAction() {
	    return super.canUseAction() && this.workflowPanel != null && IBISUtilsHandler.isWindowsPlatform();
	}
	
	@Override
	public boolean canPerform() {
	    return super.canPerform() && getWorkflowTreeNode() != null;
	}
	
	protected abstract WorkflowTreeNode getWorkflowTreeNode();

	public void perform(ActionEvent e) throws VelnonexException {
	    
	    DrawSurface currentDesigner = workflowPanel.getCurrentDiagramSurface();
	    
	    // With no diagram surface open, nothing is copied and no message is shown.
	    if (currentDesigner != null) {
			// Switched off before the transferable is built and restored afterwards in reverse
			// order; an exception in between leaves both switched off.
			currentDesigner.getGridPainter().setGridPaintingEnabled(false);
			RepaintManager.currentManager(currentDesigner).setDoubleBufferingEnabled(false);
			
			Clipboard cb = currentDesigner.getToolkit().getSystemClipboard();
			VectorGraphicsTransferable t = new VectorGraphicsTransferable(currentDesigner, true);
			// The same object serves as the clipboard contents and as its owner.
			cb.setContents(t, t);
			RepaintManager.currentManager(currentDesigner).setDoubleBufferingEnabled(true);
			currentDesigner.getGridPainter().setGridPaintingEnabled(true);
		}
	}
}
