/*
 * Edits the collection of logger definitions as a map of properties keyed by name, reusing the map
 * editor with its own count label and dialog. setValue loads copies of the incoming properties,
 * and the cell shows how many there are. editDialog shows them in a property sheet set up for the
 * rolling-file and custom logger types. If the user confirms, it rebuilds the map from the sheet
 * and fires a change.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTableModel;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JComponent;

public class LoggersPropertyEditor extends MapPropertyEditor {

	/**
	 * Keys come from each property's name, not from the incoming map's keys, and each property is
	 * copied so dialog edits do not touch the caller's objects. Two properties both named "root"
	 * would leave one entry, the later one.
	 */
	@Override
	public void setValue(Map<String, IBISProperty> map) {
		myValue.clear();
		IBISProperty[] props = map.values().toArray(new IBISProperty[map.size()]);
		for(IBISProperty prop : props) {
			myValue.put(prop.getName(), prop.copy());
		}
		getTextField().setText(BasePanel.getLangString("PropertyEditorLogsCount")+" "+myValue.size());
	}

	protected void editDialog() 
	{
		// Overrides the parent's editDialog, which depends on a static mapProp name. This version
		// uses the no-argument createDialog and never sets isInitializedFromJsch.
		LogPropertyDialog myDialog = (LogPropertyDialog)createDialog();
		myDialog.setProperties(myValue.values().toArray(new IBISProperty[myValue.size()]));
		myDialog.pack();
		myDialog.setLocationRelativeTo(getOwner());
		myDialog.setVisible(true);

		if (myDialog.isCanceled())
		{
			return;
		}

		// On confirm the sheet's properties are stored as returned, without copying; a later
		// property with the same name overwrites an earlier one.
		myValue.clear();
		IBISProperty[] props = myDialog.getProperties();
		for(IBISProperty prop : props) {
			myValue.put(prop.getName(), prop);
		}
		
		firePropertyChange(null, myValue);
	}

	@Override
	public AbstractDialog createDialog()
	{
		return new LogPropertyDialog(getOwner());
	}
	
	private static class LogPropertyDialog extends AbstractDialog {

		private IBISPropertySheetPanel sheet;
		private IBISPropertySheetTable table;

		public LogPropertyDialog(Component owner) {
			super(owner);
			buildDialog();
		}

		@Override
		protected JComponent createInputPane() {
			table = new IBISPropertySheetTable() {
				@Override
				public String getComponentName() {
					return "LoggersProperties";
				}
			};
			sheet = new IBISPropertySheetPanel(table);
			// Sets the sheet's supportedTypes to the rolling-file and custom logger types.
			sheet.supportedTypes = new String[]{"LoggerRollingFile", "LoggerCustom"};
			sheet.setDescriptionFeatureVisible(false);

			sheet.setBorder(INPUT_PANE_BORDER);
			sheet.setFeatureModifyEnabled(true);
			
			return sheet;
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("PropertyEditorLogsTitle");
		}

		@Override
		protected String getDialogDescription() {
			return getLangString("PropertyEditorLogsDesc");
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return null;
		}

		@Override
		protected boolean validateDialog() {
			return true;
		}
		
		@Override
		protected void installDialogSpecificListeners()
		{
			// Stops any cell edit still in progress when OK is pressed, so a value still being
			// typed is pushed into the table model before getProperties reads it.
			okButton.addActionListener(new ActionListener()
			{				
				public void actionPerformed(ActionEvent e)
				{					
					if(sheet.getTable().getCellEditor() != null)
					{
						sheet.getTable().getCellEditor().stopCellEditing();
					}					
				}
			});
		}

		public void setProperties(IBISProperty[] properties) {
			((IBISPropertySheetTableModel)sheet.getTable().getModel()).setProperties(properties);
		}
		
		/**
		 * Reads the current property array back from the sheet's table model, including changes
		 * made in the dialog.
		 */
		public IBISProperty[] getProperties() {
			return ((IBISPropertySheetTableModel)sheet.getTable().getModel()).getIBISProperties();
		}

		@Override
		public String getComponentName() {
			return "LogProperty";
		}
		
	}

}
