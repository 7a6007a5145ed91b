/*
 * Runs a graphical comparison of two workflow diagrams. The constructor decides which workflow
 * goes on the left and which on the right. perform computes the diff node list on a low-priority
 * worker thread behind a modal, cancelable progress dialog. The worker fills the shared
 * DiagramDiffPanel and, when differences exist, loads it on the Swing event thread. Once the
 * progress dialog returns, perform reports an error, reports that nothing differs, or shows the
 * DiagramsDiffDialog built around that panel.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.workflowtool.diff.DiagramDiffPanel;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNode;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNodeCreator;
import com.velnonex.ibis.configuration.workflowtool.diff.dialogs.DiagramsDiffDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.SwingUtilities;

public class GraphicalDiagramsCompareAction
		extends AbstractToolsetAction {

    /** The serial version UID */
	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(GraphicalDiagramsCompareAction.class);

	/**
	 * These are the left and right sides of the comparison; for two versions of the same workflow
	 * the constructor puts the newer one on the right when it can tell.
	 */
	private I_Workflow leftWorkflow;
	private I_Workflow rightWorkflow;

	/**
	 * This mode is handed to DiffNodeCreator; the two-argument constructor uses CostBased.
	 */
	private DiffNode.DiffAlgorithmMode diffAlgorithmMode;

	public GraphicalDiagramsCompareAction(I_Workflow firstWorkflow, I_Workflow secondWorkflow) {
		this(firstWorkflow, secondWorkflow, DiffNode.DiffAlgorithmMode.CostBased);
	}

	public GraphicalDiagramsCompareAction(I_Workflow firstWorkflow, I_Workflow secondWorkflow, DiffNode.DiffAlgorithmMode theDiffAlgorithmMode) {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("GraphicalDiagramsCompareAction: Sorting diagrams");
		}

		this.leftWorkflow = firstWorkflow;
		this.rightWorkflow = secondWorkflow;
		this.diffAlgorithmMode = theDiffAlgorithmMode;

		// The version "head" is equal to the highest version number,
		// so this version is the newest tag variation.
		if(firstWorkflow.getUId().equals(secondWorkflow.getUId())) {
			// Reordering happens only for equal UIds. If the first is head it moves to the right;
			// if only the second is head, the given order already has it on the right.
			if(firstWorkflow.getVersion().equals("head")) {

				rightWorkflow = firstWorkflow;
				leftWorkflow = secondWorkflow;

			} else if(!secondWorkflow.getVersion().equals("head")) {

				try {

					// Try an int parse over both versions
					final int firstVersion = Integer.parseInt(firstWorkflow.getVersion());
					final int secondVersion = Integer.parseInt(secondWorkflow.getVersion());

					// For example, versions 5 and 3 give 5 >= 3, so the first moves right, and
					// equal numbers swap too; versions 2 and 7 keep the given order.
					if(firstVersion >= secondVersion) {

						rightWorkflow = firstWorkflow;
						leftWorkflow = secondWorkflow;
					}

				} catch(final Exception e) {

					// Unable to cast the versions to int,
					// so keep the given order
					Tracer.warn("GraphicalDiagramsCompareAction: Unable to cast versions to int");
				}
			}
		}

		this.setName(this.getLangString("diff.diagram.treePopup"));
	}

	@Override
    public final void perform(ActionEvent event)
      throws VelnonexException {

		if(Tracer.isDebugEnabled()) {
			Tracer.debug("perform: Graphical diagrams compare");
		}

		final DiagramDiffPanel diffPanel = new DiagramDiffPanel();

		final IBISWorkerThread worker = new IBISWorkerThread() {

			@Override
			public void run() {
				try {

					// This runs on the worker thread; a VelnonexException is stored with
					// setException and read back by perform through exceptionOccured.
					final List<DiffNode> diffNodeList = new DiffNodeCreator().createWorkflowDiffNodeList(leftWorkflow, rightWorkflow, diffAlgorithmMode);
					diffPanel.setDiffNodeList(diffNodeList);
					if(diffNodeList.isEmpty()) {
						Tracer.info("run: The diff node list is empty.");
					} else {

						// Swing components are meant to be updated on the event dispatch thread,
						// so the panel is loaded there, queued with invokeLater when the worker
						// runs elsewhere.
						if(SwingUtilities.isEventDispatchThread()) {
							diffPanel.loadPanel(leftWorkflow, rightWorkflow, false, "");
						} else {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									diffPanel.loadPanel(leftWorkflow, rightWorkflow, false, "");
								}
							});
						}
					}

				} catch (final VelnonexException e) {
					this.setException(e);
				}
			}
		};

		// The dialog is created before the worker runs, so it can act as the parent of the error
		// message or be disposed when nothing differs.
		final DiagramsDiffDialog dialog = new DiagramsDiffDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), diffPanel);

		//set the priority to min
		worker.setPriority(Thread.MIN_PRIORITY);

		final WorkerDialog progressDialog = new WorkerDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(),
				worker);
		progressDialog.setWorkerName(BasePanel.getLangString("diff.diagram.dialog.processing"));
		progressDialog.setWorkerInfo(null);
		progressDialog.setCancelable(true);
		progressDialog.setDisplayError(false);
		progressDialog.setModal(true);
		progressDialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
		// Because the progress dialog is modal, show blocks here until it closes; only then are
		// the worker's exception and the panel's diffs examined.
		progressDialog.show();

		//if an exception occured, display a message
		if (worker.exceptionOccured()) {
			IBISMessage.getInstance().showError(dialog, BasePanel.getLangString("diff.errorMessage.compare"));
		} else {

			//if no differences found, then do not show the dialog
			if (!diffPanel.hasDiffsToDisplay()) {
				// no diffs
				IBISMessage.getInstance().showInformation(BasePanel.getLangString("diff.diagram.dialog.noDifferences"));

				dialog.dispose();

				// Send a window_closing event so the dialog knows what is to do.
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			} else {
				// there are diffs

				// set diff panel as current dock
				diffPanel.getToolWindow(BasePanel.getLangString("diff.diagram.panel.diffs")).setActive(true);

				// display the dialog
				dialog.pack();
				dialog.setVisible(true);
			}
		}
	}
}
