/*
 * Turns the edit assignments dialog into a read-only view. It swaps in a table whose row-action
 * getters return null and a view panel, and after construction it turns off copy-paste, the table
 * decorator and the validation checkbox. The button row is replaced by a single Ok button bound to
 * the cancel action.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.CutRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.actions.PasteRowsAction;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.EditAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.ViewAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AssignmentsOverviewTable;

import java.awt.Component;

import javax.swing.JComponent;

public class ViewAssignmentsDialog extends EditAssignmentsDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Runs after the super constructor, since the inherited table, decorator and checkbox must
	 * exist before they can be disabled.
	 */
	public ViewAssignmentsDialog(Component parent,
			AssignmentParams assignmentParams) {
		super(parent, assignmentParams);

		nsTable.enableCopyPaste(false);
		nsTableDecorator.setEnabled(false);
		nsTableDecorator.setDecoratedComponentEnabled(false);
		enableValidationCB.setEnabled(false);
	}

	@Override
	protected AssignmentsOverviewTable createAssignmentsOverviewTable() {
		// The two false flags go to the base table constructor; the subclass also returns no row
		// actions.
		return new ReadOnlyAssignmentsOverviewTable(this, getAssignmentsParams());
	}

	@Override
	protected EditAssignmentPanel createAssignmentPanel() {
		return new ViewAssignmentPanel(this, getAssignmentsParams());
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("ModuleDataAssignments.View.Dialog.Title");
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}
	
	/**
	 * The cancel button key, mnemonic and icon are overridden so that the only button reads Ok
	 * with a submit icon.
	 */
	@Override
	protected String getCancelButtonLabelKey() {
		return "Ok";
	}
	
	@Override
	protected String getCancelButtonLabelMnemonicKey() {
		return "Ok_MNEMONIC";
	}
	
	@Override
	protected String getCancelButtonImageIconName() {
		return "16x16/colored/submit_16.png";
	}

	/**
	 * Builds a button panel with only the cancel button, so the dialog offers no other button.
	 */
	@Override
	protected JComponent createButtonPane() {
		cancelAction = new AbstractFrame.CancelAction();
		cancelButton= IBISComponentFactory.createButton(cancelAction)
        .withName("Cancel");
		return new DialogButtonsPanel(cancelButton);
	}

	/**
	 * Each row action getter (append, edit, delete, cut, paste) returns null instead of an action.
	 */
	static public class ReadOnlyAssignmentsOverviewTable extends AssignmentsOverviewTable {
		private static final long serialVersionUID = 1L;

		public ReadOnlyAssignmentsOverviewTable(Component parentComponent,
				AssignmentParams assignmentParams) {
			super(parentComponent, assignmentParams, false, false);
		}

		@Override
		public AppendRowsAction getAppendRowAction() {
			return null;
		}

		@Override
		public EditRowAction getEditSelectedRowAction() {
			return null;
		}

		@Override
		public DeleteRowsAction getDeleteSelectedRowsAction() {
			return null;
		}

		@Override
		public CutRowsAction getCutAction() {
			return null;
		}

		@Override
		public PasteRowsAction getPasteAction() {
			return null;
		}

	}

	@Override
	public String getComponentName() {
		return "ViewAssignmentsDialog";
	}
}
