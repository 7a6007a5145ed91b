/*
 * Shows an assignment in the edit-assignment layout but stops it from being changed. After the
 * superclass builds the panel, the constructor disables both type selectors, makes every source
 * and target panel read-only and disables the two option checkboxes. The overrides keep the panel
 * locked: isReadOnly always reports true, the new-variable button is created disabled, XPath is
 * refused for every variable type, and field data is never written back into the assignment.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.dialogs.EditAssignmentsDialog;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.AssignmentSourcePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.AssignmentTargetPanel;

import javax.xml.namespace.QName;

public class ViewAssignmentPanel extends EditAssignmentPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The locks are applied after super has built the selectors, panels and checkboxes, because
	 * those must exist before they can be disabled.
	 */
	public ViewAssignmentPanel(final EditAssignmentsDialog parentDialog, final AssignmentParams assignmentParams) {
		super(parentDialog, assignmentParams);

		srcTypeSelector.setTypeSelectionEnabled(false);
		targetTypeSelector.setTypeSelectionEnabled(false);
		// getAllPanels covers each panel of both selectors, not only the active one, so every
		// source and target stays read-only.
		for (final AssignmentSourcePanel srcPanel : srcTypeSelector.getAllPanels()) {
			srcPanel.setReadOnly();
		}
		for (final AssignmentTargetPanel targetPanel : targetTypeSelector.getAllPanels()) {
			targetPanel.setReadOnly();
		}
		ignoreMissingFromValueCB.setEnabled(false);
		ignoreUninitializedSrcVarCB.setEnabled(false);
	}

	@Override
	public boolean isReadOnly() {
		// Returns a constant, so the answer is true even if it is asked before this constructor's
		// body has run; the data-stream source panels use it to decide whether their encoding
		// combo is editable.
		return true;
	}

	@Override
	protected IBISImageButton createNewVariableButton(final IBISJComboBox variableComboBox) {
		final IBISImageButton newVariableButton = IBISComponentFactory.createImageButton(
				IconConstants.CONTEXT_MENU_NEW).withName("NewVariable");
		newVariableButton.setToolTipText(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.newVariable"));
		// The button gets its usual icon, name and tooltip but is disabled, so no variable can be
		// added from here.
		newVariableButton.setEnabled(false);
		return newVariableButton;
	}

	@Override
	protected boolean isXPathEnabledForType(final QName varType) {
		// Returning false for every type turns off XPath for variables in this view.
		return false;
	}

	@Override
	protected void updateCurrentAssignmentWithFieldData() {
		// Do nothing, since the assignment data must not be touched
	}
}
