/*
 * Compares the properties of two modules and shows the result as a single diff node. The
 * constructor assigns the two ModuleData objects to left and right. perform runs a DiffNodeWorker
 * behind a modal, cancelable progress dialog. The worker looks up a property handler for each
 * side, preferring local modules in a local compare and falling back to the server. Afterwards
 * perform reports an error, reports no differences when no node was produced, or hands the node to
 * DisplayDiffNodeDetailsDialogAction.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.actions;

import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNode;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNodeCreator;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ModulePropertiesCompareAction
		extends AbstractToolsetAction {

    /** The serial version UID */
	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(ModulePropertiesCompareAction.class);

	/**
	 * The left data feeds the master property handler and the right data the other one in
	 * DiffNodeWorker.
	 */
	private ModuleData leftData;
	private ModuleData rightData;

	private final DiffNode.DiffAlgorithmMode diffAlgorithmMode;

	/**
	 * Both flags are read by DiffNodeWorker to choose between local and server property handlers.
	 */
	private final boolean localCompare;
	private final boolean modulesSelectedTogether;

	public ModulePropertiesCompareAction(ModuleData firstModuleData, ModuleData secondModuleData, boolean isLocalCompare,
			DiffNode.DiffAlgorithmMode theDiffAlgorithmMode, boolean isModulesSelectedTogether) {

		if(Tracer.isDebugEnabled()) {
			Tracer.debug("perform: Module properties compare");
		}

		this.leftData = firstModuleData;
		this.rightData = secondModuleData;
		this.diffAlgorithmMode = theDiffAlgorithmMode;

		// The version "head" is equal to the highest version number,
		// so this version is the newest tag variation.
		if (isLocalCompare) {
			// A local compare always swaps the arguments, putting the second on the left and the
			// first on the right regardless of version; the version rules below apply only
			// otherwise.
			leftData = secondModuleData;
			rightData = firstModuleData;
		} else if(firstModuleData.getModuleUId().equals(secondModuleData.getModuleUId())) {
			// For the same module UId, a head first argument goes right; a head second argument
			// keeps the given order, which already has it on the right.
			if(firstModuleData.getVersion().equals("head")) {

				leftData = secondModuleData;
				rightData = firstModuleData;

			} else if(!secondModuleData.getVersion().equals("head")) {

				try {

					// Try an int parse over both versions
					final int firstVersion = Integer.parseInt(firstModuleData.getVersion());
					final int secondVersion = Integer.parseInt(secondModuleData.getVersion());

					// For example, versions 4 and 4 or 4 and 1 move the first argument right,
					// while 1 and 4 keep it left; non-numeric versions land in the catch and keep
					// the order.
					if(firstVersion >= secondVersion) {

						rightData = firstModuleData;
						leftData = secondModuleData;
					}

				} catch(final Exception e) {

					// Unable to cast the versions to int,
					// so keep the given order
					Tracer.warn("GraphicalDiagramsCompareAction: Unable to cast versions to int");
				}
			}
		}

		this.localCompare = isLocalCompare;
		this.modulesSelectedTogether = isModulesSelectedTogether;
	}

	@Override
    public final void perform(ActionEvent event)
      throws VelnonexException {

		final DiffNodeWorker worker = new DiffNodeWorker();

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
		progressDialog.show();

		// This is read after the modal dialog returns; it stays null if a side had no handler or
		// the worker failed.
		final DiffNode node = worker.getDiffNode();

		//if an issue occurred, display a message.
		if (worker.getException() != null) {
			IBISMessage.getInstance().showWarning(BasePanel.getLangString("diff.errorMessage.compare"));
		} else {

			if (node != null) {

				// Show the diff node
				try {

					final DisplayDiffNodeDetailsDialogAction action = new DisplayDiffNodeDetailsDialogAction(node);
					// That perform ignores its event argument, and it shows nothing when the node
					// has no details component.
					action.perform(null);

				} catch (final VelnonexException e) {
					Tracer.error("run: ", e);
					IBISMessage.getInstance().showWarning(BasePanel.getLangString("diff.errorMessage.compare"));
				}

			} else {
				// no difference
				IBISMessage.getInstance().showInformation(BasePanel.getLangString("diff.diagram.dialog.noDifferences"));
			}
		}
	}

	private class DiffNodeWorker
			extends IBISWorkerThread {

		private DiffNode diffNode;

        public DiffNode getDiffNode() {
			return diffNode;
		}

		@Override
		public void run() {

			ModulePropertyHandler otherProperties = null;
			ModulePropertyHandler masterProperties = null;

			if (localCompare) {
				// In a local compare the right side always comes from LocalModules, and the left
				// side does only when both modules were selected together.
				otherProperties = LocalModules.getInstance().getModulePropertyHandler(rightData);

				// Modules selected together
				if (modulesSelectedTogether) {
					masterProperties = LocalModules.getInstance().getModulePropertyHandler(leftData);
				}
			}

			// Any handler still null, whether from a non-local compare or a local lookup that
			// returned null, is fetched from ServerModules by module name and version.
			if (otherProperties == null) {
				otherProperties = ServerModules.getInstance().getModulePropertyHandler(new ModuleKey(rightData.getModuleName(),
						rightData.getVersion()));
			}

			if (masterProperties == null) {
				masterProperties = ServerModules.getInstance().getModulePropertyHandler(new ModuleKey(leftData.getModuleName(),
						leftData.getVersion()));
			}

			try {


				// If either handler is missing, no node is created and no exception is set, so
				// perform reports no differences rather than an error.
				if(otherProperties != null && masterProperties != null) {
					diffNode = new DiffNodeCreator().createPropertyDiffNode(masterProperties,
							otherProperties, leftData, rightData,
							diffAlgorithmMode);
				}

			} catch (final VelnonexException e) {
				this.setException(e);
			}
		}
	}
}
