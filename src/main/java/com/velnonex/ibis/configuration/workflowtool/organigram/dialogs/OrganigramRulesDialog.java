/*
 * Read-only dialog listing the BPM rules tied to one organigram workflow. After the UI is built,
 * setData fetches every rule repository object under the workflow's tag, loads each rule, and
 * appends those whose organigram UID equals the workflow's UID. The table offers no append,
 * delete, edit or mouse actions. The only button is the cancel action, relabelled "Ok", and
 * validateDialog returns false.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.dialogs;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.BpmRulesTableModel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class OrganigramRulesDialog extends AbstractDialog {

	private static final long serialVersionUID = 1L;
	private static final int DIALOG_WIDTH = 700, DIALOG_HEIGHT = 450;
	
	private BpmRulesTable rulesTable;

	public OrganigramRulesDialog(Component parent, I_Workflow organigramWorkflow) {
		super(parent);
		// setData appends to rulesTable, which createInputPane creates, so it must run after
		// buildDialog.
		buildDialog();
		setData(organigramWorkflow);
		setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
	}
	
	private void setData(I_Workflow organigramWorkflow) {
		try {
			// All objects passing the rule filter for the tag are listed first; each one is then
			// loaded separately in the loop.
			List<RepositoryObject> repositoryObjects = GenericRepositoryAccess.getInstance().getAllRepositoryObjects(BpmRuleAccess.REPOSITORY_FILTER, organigramWorkflow.getTag());
			for (RepositoryObject repositoryObject : repositoryObjects) {
				BpmRule bpmRule = BpmRuleAccess.getInstance().get(repositoryObject, organigramWorkflow.getTag());
				// Calling equals on the workflow's UID means rules with a null organigram UID are
				// simply skipped.
				if (organigramWorkflow.getUId().equals(bpmRule.getOrganigramUID())) {
					rulesTable.getTM().appendRow(bpmRule);
				}
			}
		} catch (VelnonexException e) {
			// On failure the error is shown and loading stops; rows appended before the exception
			// stay in the table.
			IBISMessage.getInstance().showError(e);
		}
	}

	@Override
	protected JComponent createInputPane() {
		rulesTable = new BpmRulesTable();
		TableDecorator rulesTableDec = new TableDecorator(rulesTable, 5);
		// The decorated table is disabled, which matches the read-only table that returns null for
		// every row action.
		rulesTableDec.setEnabled(false);
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.add(rulesTableDec, BorderLayout.CENTER);
		
		return panel;
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("organigram.task.rules.view.dialog.title");
	}

	@Override
	protected String getDialogDescription() {
		return getLangString("organigram.task.rules.view.dialog.description");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}

	@Override
	protected boolean validateDialog() {
		// Returning false keeps validation from ever succeeding; the dialog is closed through the
		// relabelled cancel button.
		return false;
	}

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
	
	@Override
	protected JComponent createButtonPane() {
		// Builds a button pane with just the cancel button, so no confirm button exists.
		cancelAction = new CancelAction();
		cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
		return new DialogButtonsPanel(cancelButton);
	}

	
	/**
	 * Table over a BpmRulesTableModel with five configured columns. Column 0 shows only the rule's
	 * icon.
	 */
	public static class BpmRulesTable extends BaseTable {
		private static final long serialVersionUID = 1L;

		private BpmRulesTableModel tm;
		
		public BpmRulesTable() {
			super(false);
			tm = new BpmRulesTableModel();
			setModel(tm);
			
			getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getTableCellRendererComponent(
						JTable table, Object value,
						boolean isSelected, boolean hasFocus, int row, int column) {
					super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
							row, column);
					
					// The renderer fetches the BpmRule for the row from the model to choose the
					// icon and tooltip.
					BpmRule rowObject = getTM().getRow(row);
					if (rowObject.isRuleSet()) {
						// Only rule sets get a tooltip; other rows set none here.
						setToolTipText(BasePanel.getLangString("Repository.table.businessRules.isRuleSet"));
					}
					setIcon(ImageServer.getInstance().getImageIcon(rowObject.getIcon()));
					// Text is cleared so column 0 shows the icon alone, capped at 16 pixels wide.
					setText("");
					
					return this;
				}
			});
			getColumnModel().getColumn(0).setMaxWidth(16);
			// Column 3 gets a maximum width of 110 and a preferred width of 100; columns 1, 2 and
			// 4 get preferred widths only.
			getColumnModel().getColumn(3).setMaxWidth(110);
			getColumnModel().getColumn(1).setPreferredWidth(200);
			getColumnModel().getColumn(2).setPreferredWidth(400);
			getColumnModel().getColumn(3).setPreferredWidth(100);
			getColumnModel().getColumn(4).setPreferredWidth(200);
		}

		public BpmRulesTableModel getTM() {
			return this.tm;
		}
		
		@Override
		public AppendRowsAction getAppendRowAction() {
			// Returning null here and in the three overrides below leaves the table without
			// append, delete, edit or mouse handlers.
			return null;
		}

		@Override
		public DeleteRowsAction getDeleteSelectedRowsAction() {
			return null;
		}

		@Override
		public EditRowAction getEditSelectedRowAction() {
			return null;
		}

		@Override
		public MouseAdapter getMouseAdapter() {
			return null;
		}

		@Override
		public String getComponentName() {
			return "BpmRule";
		}

	}

	@Override
	public String getComponentName() {
		return "OrganigramRules";
	}

}
