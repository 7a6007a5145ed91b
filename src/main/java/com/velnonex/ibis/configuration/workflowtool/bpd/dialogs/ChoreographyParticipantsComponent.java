/*
 * Edits the participants of a choreography activity in two tables, one for the top bands and one
 * for the bottom bands, plus a combo box naming the initiating participant. setUIFieldsFrom loads
 * the activity's lists and initiator and only then attaches table listeners. From then on every
 * table change rebuilds the combo box through participantsModelChanged, which keeps the chosen
 * name while it still exists. Rows are added and edited through a ParticipantDialog that checks
 * names case-insensitively against both tables and writes straight into the participant object,
 * and setUIFieldsTo copies rows and the selected name back.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.choreographyactivities.BPMNChoreographyActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNParticipant;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ChoreographyParticipantsComponent
		extends
			DialogGroupPanel {
	/**
	 * MaxTwoParticipants lets each of the two tables hold at most one row, so the activity gets at
	 * most two participants in total; UnlimitedParticipants sets no limit.
	 */
	public static enum Mode {
		MaxTwoParticipants, UnlimitedParticipants,
	}

	/**
	 * Tells ParticipantDialog whether it fills a fresh participant or an existing row, which
	 * changes how the uniqueness check treats the current name.
	 */
	private static enum ParticipantMode {
		New, Update,
	}

	private final Mode mode;

	/**
	 * Both tables are searched together for name uniqueness and both feed the combo box, so the
	 * dialog accepts a given name in only one of them.
	 */
	private final ParticipantsComponent participantsAtTopComponent;
	private final ParticipantsComponent participantsAtBottomComponent;
	private final IBISJComboBox initiatingParticipantCB;

	public ChoreographyParticipantsComponent(Mode mode) {
		super(
				BasePanel.getLangString("BPDChoreographyParticipants.Title"), true);
		this.mode = mode;

		participantsAtTopComponent = new ParticipantsComponent(
				getLangString("BPDChoreographyParticipants.TopBands"));
		participantsAtBottomComponent = new ParticipantsComponent(
				getLangString("BPDChoreographyParticipants.BottomBands"));

		DialogGroupPanel initiatedByPanel = new DialogGroupPanel(
				getLangString("BPDChoreographyParticipants.InitiatedBy"));
		initiatedByPanel.addAsRow(initiatingParticipantCB = (IBISJComboBox) IBISComponentFactory
				.createComboBox().withName("InitiatedBy"));

		addAsRow(participantsAtTopComponent);
		addAsRow(participantsAtBottomComponent);
		addAsRow(initiatedByPanel);
	}

	public boolean isMaxTwoParticipantsMode() {
		return mode == Mode.MaxTwoParticipants;
	}

	/**
	 * The combo box model and selection are set before the tables are filled and before listeners
	 * are attached, so loading rows does not run participantsModelChanged; a null initiator
	 * therefore stays unselected instead of being replaced by the first name. Rows are appended to
	 * whatever the tables already hold.
	 */
	public void setUIFieldsFrom(BPMNChoreographyActivity moduleSpecificDataObject) {
		List<BPMNParticipant> participantsAtTop = moduleSpecificDataObject
				.getParticipantsAtTop();
		List<BPMNParticipant> participantsAtBottom = moduleSpecificDataObject
				.getParticipantsAtBottom();

		initiatingParticipantCB
				.setModel(new DefaultComboBoxModel<>(getParticipantNames(participantsAtTop, participantsAtBottom)));
		initiatingParticipantCB.setSelectedItem(moduleSpecificDataObject
				.getInitiatingParticipant());

		participantsAtTopComponent.setParticipants(participantsAtTop);
		participantsAtBottomComponent.setParticipants(participantsAtBottom);

		participantsAtTopComponent.activateModelListener();
		participantsAtBottomComponent.activateModelListener();
	}

	/**
	 * The selected name is null when the combo box is empty or nothing is chosen; both row lists
	 * come from the table models.
	 */
	public void setUIFieldsTo(BPMNChoreographyActivity moduleSpecificDataObject) {
		moduleSpecificDataObject.setInitiatingParticipant((String) initiatingParticipantCB
				.getSelectedItem());
		moduleSpecificDataObject.setParticipantsAtTop(participantsAtTopComponent.getParticipants());
		moduleSpecificDataObject.setParticipantsAtBottom(participantsAtBottomComponent.getParticipants());
	}

	/**
	 * Collects top names first, then bottom names, in row order; a null list is skipped and
	 * duplicate names are kept, so the result is never null but may be empty.
	 */
	private Vector<String> getParticipantNames(
			List<BPMNParticipant> participantsAtTop,
			List<BPMNParticipant> participantsAtBottom) {
		Vector<String> result = new Vector<String>();
		if (participantsAtTop != null) {
			for (BPMNParticipant participant : participantsAtTop) {
				result.add(participant.getParticipantName());
			}
		}
		if (participantsAtBottom != null) {
			for (BPMNParticipant participant : participantsAtBottom) {
				result.add(participant.getParticipantName());
			}
		}
		return result;
	}

	/**
	 * Compares ignoring case against every row in both tables, so "Buyer" collides with "buyer" in
	 * either band; returns true only when no row matches.
	 */
	private boolean isUniqueParticipantName(String participantName) {
		// check top
		for (BPMNParticipant participant : participantsAtTopComponent.getParticipants()) {
			if (participant.getParticipantName().equalsIgnoreCase(
					participantName)) {
				return false;
			}
		}
		// check bottom
		for (BPMNParticipant participant : participantsAtBottomComponent.getParticipants()) {
			if (participant.getParticipantName().equalsIgnoreCase(
					participantName)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Rebuilds the combo box from both tables on every table change and tries to keep the previous
	 * choice. Example: with "Buyer" selected, deleting or renaming that row yields a model without
	 * "Buyer", so index 0 is selected; if both tables become empty the new model has no entries
	 * and nothing is selected.
	 */
	public void participantsModelChanged(TableModelEvent e) {
		// update combo box
		String currentSelectedParticipant = (String) initiatingParticipantCB
				.getSelectedItem();

		List<BPMNParticipant> participantsAtTop = participantsAtTopComponent.getParticipants();
		List<BPMNParticipant> participantsAtBottom = participantsAtBottomComponent.getParticipants();
		DefaultComboBoxModel model = new DefaultComboBoxModel<>(getParticipantNames(participantsAtTop, participantsAtBottom));
		initiatingParticipantCB.setModel(model);

		// A blank previous selection, or one no longer present, falls back to the first name;
		// otherwise the old name is reselected.
		if (model.getSize() > 0) {
			if (StringUtil.isNotSet(currentSelectedParticipant)) {
				initiatingParticipantCB.setSelectedIndex(0);
			} else {
				if (model.getIndexOf(currentSelectedParticipant) == -1) {
					initiatingParticipantCB.setSelectedIndex(0);
				} else {
					initiatingParticipantCB
							.setSelectedItem(currentSelectedParticipant);
				}
			}
		}

	}

	private class ParticipantsComponent
			extends
				DialogGroupPanel {
		protected ParticipantsTable participantsTable;
		protected TableDecorator decoratedParticipantsPanel;

		public ParticipantsComponent(String title) {
			super(title, new BorderLayout());

			participantsTable = new ParticipantsTable();
			// Titled panel holding one ParticipantsTable inside a TableDecorator; the outer class
			// keeps one instance per band.
			decoratedParticipantsPanel = new TableDecorator(participantsTable,
					2);

			add(decoratedParticipantsPanel, BorderLayout.CENTER);
		}

		/**
		 * Appends the given rows to the table model rather than replacing its contents.
		 */
		public void setParticipants(List<BPMNParticipant> participants) {
			((ParticipantsTableModel) participantsTable.getModel())
					.appendRows(participants);
		}

		/**
		 * This row list is what the uniqueness check, the combo box rebuild and setUIFieldsTo all
		 * read.
		 */
		public List<BPMNParticipant> getParticipants() {
			return ((ParticipantsTableModel) participantsTable.getModel())
					.getRows();
		}

		/**
		 * Each call adds one more listener that forwards every change of this model to
		 * participantsModelChanged; setUIFieldsFrom calls it after rows are loaded.
		 */
		public void activateModelListener() {
			participantsTable.getModel().addTableModelListener(
					new TableModelListener() {
						public void tableChanged(TableModelEvent e) {
							participantsModelChanged(e);
						}
					});
		}
	}

	public class ParticipantsTable
			extends
				BaseTable {

		public ParticipantsTable() {
			super();
			this.setModel(new ParticipantsTableModel());
		}

		@Override
		public String getComponentName() {
			return "Participant";
		}

		@Override
		public AppendRowsAction getAppendRowAction() {
			return new AppendNewAction();
		}

		@Override
		public EditRowAction getEditSelectedRowAction() {
			return new EditSelectedAction();
		}

		@Override
		public DeleteRowsAction getDeleteSelectedRowsAction() {
			return new DeleteSelectedAction();
		}

		/**
		 * Creates a participant named "Participant", lets the user change it in the dialog and
		 * appends it only when the dialog was not canceled.
		 */
		private class AppendNewAction extends AppendRowsAction {

			public AppendNewAction() {
				super(
						BasePanel.getLangString("BPDChoreographyParticipants.newParticipant"));
			}

			@Override
			public void appendTableRow() {
				// In MaxTwoParticipants mode a band that already has one row gets no new row; the
				// action returns without any message.
				if (isMaxTwoParticipantsMode()
						&& ParticipantsTable.this.getBaseTableModel().getRowCount() >= 1) {
					return;
				}

				// The default name still goes through validation, so if any row in either table is
				// already called "Participant" in any letter case, the dialog rejects it until the
				// user changes it.
				BPMNParticipant newParticipant = new BPMNParticipant();
				newParticipant.setParticipantName("Participant");

				ParticipantDialog dialog = new ParticipantDialog(
						ParticipantsTable.this, newParticipant,
						ParticipantMode.New);
				dialog.pack();
				dialog.pack();
				dialog.setLocationRelativeTo(dialog.getOwner());
				dialog.setVisible(true);

				// ParticipantDialog writes into newParticipant during validation; the row is added
				// only when the dialog reports it was not canceled.
				if (!dialog.isCanceled()) {
					ParticipantsTable.this.getBaseTableModel().appendRow(newParticipant);
				}
			}

		}

		private class EditSelectedAction
				extends
					EditRowAction<BPMNParticipant> {

			public EditSelectedAction() {
				super(
						BasePanel.getLangString("BPDChoreographyParticipants.editParticipant"));
			}

			@Override
			public void editRow(BPMNParticipant selectedParticipant)
					throws VelnonexException {
				if (selectedParticipant == null) {
					return;
				}

				ParticipantDialog dialog = new ParticipantDialog(
						ParticipantsTable.this, selectedParticipant,
						ParticipantMode.Update);
				dialog.pack();
				dialog.pack();
				dialog.setLocationRelativeTo(dialog.getOwner());
				dialog.setVisible(true);

				// The dialog has already changed the row object itself, so this event is what lets
				// the table show the new values and, through the attached listener, rebuilds the
				// initiator combo box.
				if (!dialog.isCanceled()) {
					((AbstractBaseTableModel<?>) ParticipantsTable.this.getBaseTableModel())
							.fireTableRowsUpdated(getTable().getSelectedRow(),
									getTable().getSelectedRow());
				}
			}

			@Override
			public BaseTable getTable() {
				return ParticipantsTable.this;
			}

		}

		/**
		 * The label is fixed when the action is created, singular or plural from the selection
		 * count at that moment, while the confirmation question is chosen from the selection when
		 * it is asked.
		 */
		private class DeleteSelectedAction extends DeleteRowsAction {

			public DeleteSelectedAction() {
				int[] selectedRows = ParticipantsTable.this.getSelectedRows();
				putValue(Action.NAME, selectedRows.length == 1 ? BasePanel.getLangString(
						"BPDChoreographyParticipants.deleteParticipant")
						: BasePanel.getLangString(
								"BPDChoreographyParticipants.deleteParticipants"));
			}

			@Override
			protected String getDeleteQuestion() {
				if (getTable().getSelectedRows().length == 1) {
					return getLangString(
							"BPDChoreographyParticipants.deleteParticipant.question");
				}

				return getLangString(
						"BPDChoreographyParticipants.deleteParticipants.question");
			}

			@Override
			protected BaseTable getTable() {
				return ParticipantsTable.this;
			}

		}

	}

	/**
	 * Two read-only columns per participant: the name as String and, as Boolean, whether a
	 * multiplicity exists.
	 */
	private static class ParticipantsTableModel
			extends
				AbstractBaseTableModel<BPMNParticipant> {
		public static final int PARTICIPANT_NAME_COLUMN = 0;
		public static final int MULTI_INSTANCE_COLUMN = 1;

		public ParticipantsTableModel() {
			super(new String[]{
					BasePanel.getLangString("BPDChoreographyParticipants.Table.Column.Name"),
					BasePanel.getLangString("BPDChoreographyParticipants.Table.Column.Multiplicity")});
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == PARTICIPANT_NAME_COLUMN) {
				return String.class;
			} else if (columnIndex == MULTI_INSTANCE_COLUMN) {
				return Boolean.class;
			}

			return super.getColumnClass(columnIndex);
		}

		@Override
		public Class<BPMNParticipant> getRowClass() {
			return BPMNParticipant.class;
		}

		/**
		 * Cells are never edited in place; names and multiplicity change only through
		 * ParticipantDialog.
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		@Override
		public Object getValueAt(BPMNParticipant row, int columnIndex) {
			if (columnIndex == PARTICIPANT_NAME_COLUMN) {
				return row.getParticipantName();
			} else if (columnIndex == MULTI_INSTANCE_COLUMN) {
				return row.existsParticipantMultiplicity();
			} else {
				return null;
			}
		}

	}

	/**
	 * Settings dialog for one participant that edits the object passed in: the constructor fills
	 * the fields from it, and validateDialog writes them back only once every check passes.
	 */
	private class ParticipantDialog
			extends
				AbstractDialog {
		/** the bpmnParticipant to set up this dialog */
		private final BPMNParticipant bpmnParticipant;

		/** the mode: new or update */
		private final ParticipantMode mode;

		// ui components
		private IBISJTextField participantNameField;
		private ParticipantMultiplicityComponent participantMultiplicityComponent;

		public ParticipantDialog(Component parent,
				BPMNParticipant bpmnParticipant, ParticipantMode mode) {
			super(ComponentUtils.getDialog(parent));

			this.bpmnParticipant = bpmnParticipant;
			this.mode = mode;

			// participantNameField and participantMultiplicityComponent are assigned only in
			// createInputPane, so buildDialog has to run before the fields are filled from
			// bpmnParticipant.
			buildDialog();

			participantNameField.setText(bpmnParticipant.getParticipantName());
			participantMultiplicityComponent.setUIFieldsFrom(bpmnParticipant.getParticipantMultiplicity());

			participantNameField.selectAll();
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("BPDChoreographyParticipants.ParticipantSettingsDialog.Title");
		}

		@Override
		protected String getDialogDescription() {
			return null;
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return participantNameField;
		}

		@Override
		public String getComponentName() {
			return "Participant";
		}

		/**
		 * Trims the typed name and rejects it when blank or already used in either table, ignoring
		 * case. In Update mode the uniqueness check runs only when the name differs from the
		 * participant's current one ignoring case, so renaming "buyer" to "Buyer" passes even
		 * though the row itself would match. On any failure an error is shown, focus returns to
		 * the name field and nothing is written.
		 */
		@Override
		protected boolean validateDialog() {
			String participantName = participantNameField.getText().trim();

			// participant name must be set
			if (StringUtil.isNotSet(participantName)) {
				IBISMessage
						.getInstance()
						.showError(
								this,
								getLangString(
										"BPDChoreographyParticipants.ParticipantSettingsDialog.Error.NoName"));
				requestFocus(participantNameField);
				return false;
			} else if (mode == ParticipantMode.New
					&& !isUniqueParticipantName(participantName)) {
				// new participant name must be unique
				IBISMessage
						.getInstance()
						.showError(
								this,
								getLangString(
										"BPDChoreographyParticipants.ParticipantSettingsDialog.Error.NoUniqueName"));
				participantNameField.selectAll();
				requestFocus(participantNameField);
				return false;
			} else if (mode == ParticipantMode.Update && !participantName.equalsIgnoreCase(bpmnParticipant.getParticipantName())
					&& !isUniqueParticipantName(participantName)) {
				// changed participant name must be unique
				IBISMessage
						.getInstance()
						.showError(
								this,
								getLangString(
										"BPDChoreographyParticipants.ParticipantSettingsDialog.Error.NoUniqueName"));
				participantNameField.selectAll();
				requestFocus(participantNameField);
				return false;
			}
			// Reached only after all checks pass; the trimmed name and the multiplicity settings
			// go straight into the object the dialog was opened with.
			bpmnParticipant.setParticipantName(participantName);
			participantMultiplicityComponent.setUIFieldsTo(bpmnParticipant);

			return true;
		}

		@Override
		protected JComponent createInputPane() {
			participantNameField = IBISComponentFactory
					.createTextField("")
					.withName("ParticipantName");

			participantMultiplicityComponent = new ParticipantMultiplicityComponent();

			DialogPanel panel = new DialogPanel();
			panel.setBorder(INPUT_PANE_BORDER);

			panel.addAsRow(
					"BPDChoreographyParticipants.ParticipantSettingsDialog.Label.Name",
					participantNameField);
			panel.addAsRow(participantMultiplicityComponent);

			return panel;
		}

	}

}
