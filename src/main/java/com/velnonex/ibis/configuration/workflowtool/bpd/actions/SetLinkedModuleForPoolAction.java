/*
 * Lets the user change which module in a target workflow a pool's link points to. The pool's link
 * data supplies the target workflow name, which is looked up in the server workflow tree. If the
 * workflow is not there, the action checks whether it exists on the server at all. If it exists,
 * the user is told they lack rights; if not, the user is offered removal of the link; if the check
 * itself fails, a connection error is shown. If the workflow is found, a dialog lets the user
 * choose a module, and its id and name are written back to the pool.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.ChooseModuleFromDiagramDialog;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class SetLinkedModuleForPoolAction extends AbstractToolsetAction {

	private BPDEdit drawSurface;
	private DrawElement drawElement;

	private static IBISTracer Tracer = IBISTracer.getTracer(SetLinkedModuleForPoolAction.class);

	public SetLinkedModuleForPoolAction(BPDEdit drawSurface, DrawElement drawElement) {
		super();
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		this.setName(getLangString("DiagramLink.Edit"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		BPDDrawElementValue drawElementValue = (BPDDrawElementValue) drawElement.getDrawElementValue();
		// The link data is changed in place, so the module id set below reaches the pool without
		// being stored again.
		LinkData linkData = drawElementValue.getPoolLinkData();
		String targetWorkflowName = linkData.getTargetWorkflowName();
		I_Workflow targetWorkflow = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflow(targetWorkflowName);

		// check if the target was not loaded
		if (targetWorkflow == null) {
			// workflow was not loaded. We can assume that it is not available in the workflow-tree
			// at all. Could be caused by:
			// - workflow deleted or changed name
			// - tree not refreshed since workflow was created
			// - no right to see workflow
			try {
				if (ServerWorkflows.existsOnServer(targetWorkflowName)) {
					IBISMessage.getInstance().showInformation(getLangString("DiagramLink.Error.NoRights", new String[] { targetWorkflowName }));
				} else {
					// Only a YES answer removes the link; any other answer leaves the pool
					// unchanged.
					int result = IBISMessage.getInstance().showQuestion(getLangString("DiagramLink.RemoveWrongQuestion", new String[] { targetWorkflowName }),
							getLangString("DiagramLink.DialogTitle"));
					if (result == JOptionPane.YES_OPTION) {
						// Clearing the link data must be followed by a model update and a repaint,
						// or the diagram would keep showing the old link.
						drawElementValue.setPoolLinkData(null);
						drawSurface.getModel().update(drawElement);
						drawSurface.repaintDrawElement(drawElement);

					}
				}
			} catch (Exception ex) { // existsOnServer() threw an exception - probably the server is not connected
				// Any exception from the server check ends up here, so no link is removed when the
				// server state is unknown.
				IBISMessage.getInstance().showErrorByKey(getLangString("MissingIBISServerConnection"));
			}

		}
		// targetWorkflow is available
		else {
			WorkflowLinkData wfLinkData = new WorkflowLinkData(targetWorkflowName, targetWorkflow.getType());
			// The current target module id is passed along with a link object built from the
			// workflow's name and type.
			ChooseModuleFromDiagramDialog dialog = new ChooseModuleFromDiagramDialog(drawSurface, targetWorkflow, wfLinkData, linkData.getTargetModuleId());
			dialog.pack();
			dialog.setLocationRelativeTo(dialog.getOwner());
			dialog.setVisible(true);
			// Cancelling leaves both the module id and the pool name untouched.
			if (dialog.isCanceled()) {
				return;
			}

			DrawElementValue chosen = dialog.getChosenDrawElementValue();
			linkData.setTargetModuleId(dialog.getChosenDrawElementID());
			// A null choice still stores the dialog's chosen id but sets an empty name; otherwise
			// the pool takes the chosen element's name.
			drawElementValue.setName(chosen == null ? new TranslatableText("") : chosen.getName());

			drawSurface.getModel().update(drawElement);
			drawSurface.repaintDrawElement(drawElement);

		}
	}
}
