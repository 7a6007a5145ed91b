/*
 * Edits a rolling-file logger setting inside a property sheet. The cell shows the setting as
 * read-only text, and the edit button opens RollingAppenderDialog with controls for level, layout,
 * file, maximum file size, maximum backup index and additivity. editDialog copies the held Struct
 * into those controls and shows the dialog. If the user confirms, it replaces the held value with
 * a new Struct read back from the controls and notifies listeners. Before accepting, the dialog
 * requires both numeric fields to be plain integers.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.dialogs.FileSizeDialog;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.LoggerProperty;
import com.velnonex.ibis.utils.property.type.LoggerRollingFileProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * Editor to configure Logger Appender 
 *
 */
public class LoggerRollingFileEditor extends ComplexEditor {

	/**
	 * The Struct being edited; it stays null until setValue receives a Struct, and other value
	 * types leave it unchanged.
	 */
	private LoggerRollingFileProperty.Struct myValue;
	
	public LoggerRollingFileEditor() {
		super();
		// for the editor to the text-field
		getEditButton().setVisible(true);
		getEditButton().setEnabled(true);
		// The text field is read-only, so the value can only change through the dialog opened by
		// the edit button.
		getTextField().setEditable(false);
		getTextField().setBorder(null);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// The text comes from the property held in column 0 of the row, not from the value
		// argument, so the table must be an IBISPropertySheetTable whose first column holds
		// PropertySheetTableModel.Item objects.
		IBISProperty prop = (IBISProperty)((PropertySheetTableModel.Item)table.getValueAt(row, 0)).getProperty();
		getTextField().setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
		getTextField().setText(prop.toString());
		// The same editor component is returned for rendering and for editing.
		return editor;
		
	}
	@Override
	public Object getValue() {
		return myValue; 
	}

	@Override
	public void setValue(Object value) {
		// Any other type, null included, is ignored, so the text field keeps showing the previous
		// value.
		if (value instanceof LoggerRollingFileProperty.Struct){
			this.myValue = (LoggerRollingFileProperty.Struct)value;
			getTextField().setText(myValue.toString());
		}
	}

	@Override
	protected void openDialog() {
	}

	@Override
	protected void editDialog() {
		// The cast requires createDialog, which is public and can be overridden, to return a
		// RollingAppenderDialog.
		RollingAppenderDialog myDialog = (RollingAppenderDialog)createDialog();
		myDialog.setValue(myValue);
		myDialog.pack();
		myDialog.setLocationRelativeTo(getOwner());
		myDialog.setVisible(true);

		// Returning here on cancel leaves myValue unchanged and fires no change event.
		if (myDialog.isCanceled())
		{
			return;
		}

		// getValue on the dialog builds a new Struct, so the object held before editing is
		// replaced rather than changed; listeners then receive it with null as the old value.
		setValue(myDialog.getValue());
		firePropertyChange(null, myValue);
	}
	
	public AbstractDialog createDialog()
	{
		return new RollingAppenderDialog(getOwner());
	}
	
	
	protected static class RollingAppenderDialog
	extends AbstractDialog {

		/**
		 * Despite its name, this field holds the maximum backup index: setValue fills it from
		 * getMaxBackupIndex and getValue writes it back with setMaxBackupIndex.
		 */
		private IBISJTextField maxBackupSize;
		private IBISJTextField maxFileSize;
		private IBISJTextField layout;
		private IBISJTextField file;
		
		private IBISJComboBox level;
		private IBISJCheckBox additivity;
		
		/** check if Struct is editable */
		protected boolean isEditable = true;
		
		public RollingAppenderDialog(Component owner) {
			super(owner);
			// buildDialog is called in the constructor, so the controls exist by the time
			// editDialog calls setValue.
			buildDialog();
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("PropertyEditorLogRollingAppenderTitle");
		}

		@Override
		protected String getDialogDescription() {
			return null;
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return file;
		}

		/**
		 * Each field must parse as an int after trimming. Any parse failure, or the explicit throw
		 * when IBISRegExp reports a non-digit match, shows the same numeric error and moves focus
		 * to that field. For example, an empty maxBackupSize throws NumberFormatException. The
		 * backup field is checked first, so its error is the one shown when both fields are bad.
		 */
		@Override
		protected boolean validateDialog() {
			try {
				Integer.parseInt(maxBackupSize.getText().trim());
				if (IBISRegExp.match("/[^0-9]/", maxBackupSize.getText().trim()) ) throw new Exception();
			} catch (Exception ex) {
				IBISMessage.getInstance().showErrorByKey(this, "LimitedIdentifierStringNumeric");
				maxBackupSize.requestFocus();
				return false;
			}
			try {
				Integer.parseInt(maxFileSize.getText().trim());
				if (IBISRegExp.match("/[^0-9]/",maxFileSize.getText().trim()) ) throw new Exception();
				// true is returned only after both fields have passed.
				return true;
			} catch (Exception ex) {
				IBISMessage.getInstance().showErrorByKey(this, "LimitedIdentifierStringNumeric");
				maxFileSize.requestFocus();
				return false;
			}
		}

		@Override
		protected JComponent createInputPane() 
		{
			DialogPanel panel = new DialogPanel();
			panel.setBorder(INPUT_PANE_BORDER);

			// The combo is filled from LoggerProperty.LEVELS, starts on the first entry, and
			// cannot be typed into, so only listed levels can be chosen.
			level = (IBISJComboBox)IBISComponentFactory.createComboBox(LoggerProperty.LEVELS).withName("Level");
			level.setSelectedIndex(0);
			level.setEditable(false);
			panel.addAsRow("PropertyEditorLogRollingAppenderLevel", level);

			layout = IBISComponentFactory.createTextField(50).withName("Layout");
			panel.addAsRow("PropertyEditorLogRollingAppenderLayout", layout);

			file = IBISComponentFactory.createTextField(50).withName("File");
			panel.addAsRow("PropertyEditorLogRollingAppenderFile", file);

			maxFileSize = IBISComponentFactory.createTextField(4).withName("MaxFileSize");
			// The field is disabled, so the user cannot type into it. Its text changes only
			// through the "..." button, which opens a FileSizeDialog seeded with the current text
			// and writes back its megabyte value unless that dialog is canceled.
			maxFileSize.setEnabled(false);
			BrowsableTextComponent comp = new BrowsableTextComponent(maxFileSize, "...", 
					new AbstractToolsetAction() {
						public void perform(ActionEvent event)
						throws VelnonexException {
							FileSizeDialog dialog = new FileSizeDialog(maxFileSize);
							dialog.setValueInMByte(maxFileSize.getText());
							dialog.pack();
							dialog.pack();
							dialog.setLocationRelativeToOwner();
							dialog.setVisible(true);
							if (!dialog.isCanceled())
								maxFileSize.setText(dialog.getValueInMByte());
						}
					});
			panel.addAsRow("PropertyEditorLogRollingAppenderMaxFileSize", comp);

			// Unlike maxFileSize, this field takes typed input directly, which is why
			// validateDialog checks it.
			maxBackupSize = IBISComponentFactory.createTextField(4).withName("MaxBackupSize");
			panel.addAsRow("PropertyEditorLogRollingAppenderMaxBackupSize", maxBackupSize);

			additivity = IBISComponentFactory.createCheckBox().withName("Additivity");
			panel.addAsRow("PropertyEditorLogRollingAppenderEnableTraceLog", additivity);
			return panel;
		}

		/**
		 * Copies each Struct property into its control; the two numbers are shown through
		 * String.valueOf.
		 */
		public void setValue(LoggerRollingFileProperty.Struct value) {
			level.setSelectedItem(value.getLevel());
			layout.setText(value.getLayout());
			file.setText(value.getFile());
			maxFileSize.setText(String.valueOf(value.getMaxFileSize()));
			maxBackupSize.setText(String.valueOf(value.getMaxBackupIndex()));
			additivity.setSelected(value.getAdditivity());
		}

		/**
		 * Builds a new Struct from the controls. The parseInt calls throw NumberFormatException on
		 * non-numeric text, so this relies on validateDialog having accepted both fields.
		 */
		public LoggerRollingFileProperty.Struct getValue() {
			LoggerRollingFileProperty.Struct struct = new LoggerRollingFileProperty.Struct();
			struct.setLevel((String)level.getSelectedItem());
			struct.setLayout(layout.getText());
			struct.setFile(file.getText());
			struct.setMaxFileSize(Integer.parseInt(maxFileSize.getText().trim()));
			struct.setMaxBackupIndex(Integer.parseInt(maxBackupSize.getText().trim()));
			struct.setAdditivity(additivity.isSelected());
			return struct;
		}

		@Override
		public String getComponentName() {
			return "RollingAppender";
		}
	}
}
