/*
 * Edits a map-valued property whose entries are themselves properties keyed by name. The cell
 * shows an entry count, and the edit button opens MapPropertyDialog with a property sheet of the
 * entries. Each render stores that row's MapProperty in the static mapProp and reloads myValue
 * from it. editDialog then takes the dialog's name from mapProp, so it depends on a render having
 * set it. Entries are copied on load and replaced only when the dialog is confirmed, after which a
 * change is fired.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTableModel;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTable;

public class MapPropertyEditor extends ComplexEditor {

	/**
	 * A LinkedHashMap keeps insertion order, so entries reach the dialog in the order they were
	 * loaded.
	 */
	protected Map<String, IBISProperty> myValue;
	/**
	 * Static and shared by every instance, so editDialog uses the name of whichever MapProperty
	 * any instance rendered most recently.
	 */
	static MapProperty mapProp;
	
	/** If property is initialized from the Jsch Dialog*/
	public static boolean isInitializedFromJsch=false;

	public MapPropertyEditor() {
		super();
		myValue = new LinkedHashMap<String, IBISProperty>();
		// for the editor to the text-field
		getEditButton().setVisible(true);
		getEditButton().setEnabled(true);
		getTextField().setEditable(false);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		mapProp = (MapProperty)((PropertySheetTableModel.Item)table.getValueAt(row, 0)).getProperty();
		getTextField().setEditable(mapProp.isEditable());
		getTextField().setBorder(null);
		//the editor takes the background of the table-cell, so you can identify focused cells
		getTextField().setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
		// Every render replaces myValue with fresh copies of the property's current map.
		setValue((mapProp.getMapValue()));
		return editor;
	}

	@Override
	public Object getValue() {
		return myValue;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setValue(Object obj) {
		// Anything that is not a Map is ignored; the raw cast assumes its values are IBISProperty
		// objects.
		if (obj instanceof Map)
			setValue((Map)obj);
	}
	
	/**
	 * Keys come from each property's name, not from the incoming keys, and each entry is copied.
	 * For example, a map of three properties with distinct names shows the label text followed by
	 * " 3".
	 */
	public void setValue(Map<String, IBISProperty> map) {
		myValue.clear();
		IBISProperty[] props = map.values().toArray(new IBISProperty[map.size()]);
		for(IBISProperty prop : props) {
			myValue.put(prop.getName(), prop.copy());
		}
		getTextField().setText(BasePanel.getLangString("PropertyEditorMapSize")+" "+myValue.size());
	}

	@Override
	protected void openDialog()
	{
	}

	protected void editDialog() 
	{
		MapPropertyDialog myDialog = (MapPropertyDialog)createDialog(mapProp.getName());
		myDialog.setProperties(myValue.values().toArray(new IBISProperty[myValue.size()]));
		myDialog.pack();
		myDialog.setLocationRelativeTo(getOwner());
		// The static flag is set while the dialog is still hidden and is true only when the
		// property name contains "JschConfigurationType". It keeps that value after the dialog
		// closes, until the next edit.
		isInitializedFromJsch=myDialog.propName.contains("JschConfigurationType");
		myDialog.setVisible(true);

		if (myDialog.isCanceled())
		{
			return;
		}

		// On confirm the map is rebuilt from the sheet's properties, keyed by name and not copied;
		// a later duplicate name overwrites the earlier entry.
		myValue.clear();
		IBISProperty[] props = myDialog.getProperties();
		for(IBISProperty prop : props) {
			myValue.put(prop.getName(), prop);
		}
		firePropertyChange(null, myValue);
	}

	/**
	 * Builds a dialog with a null propName, which leaves modification enabled in createInputPane.
	 */
	public AbstractDialog createDialog()
	{
		return new MapPropertyDialog(getOwner());
	}
	
	public AbstractDialog createDialog(String name)
    {
        return new MapPropertyDialog(getOwner(), name);
    }
	
	protected static class MapPropertyDialog extends AbstractDialog {

		private static final long serialVersionUID = 1L;

		protected IBISPropertySheetPanel sheet;
		
		/** Name of current property */
		private String propName;

		public MapPropertyDialog(Component owner) {
			super(owner);
			buildDialog();
		}
		
		public MapPropertyDialog(Component owner, String name) {
            super(owner);
            this.propName = name;
            buildDialog();
        }

		@Override
		protected JComponent createInputPane() {
			sheet = new IBISPropertySheetPanel();
			sheet.setDescriptionFeatureVisible(false);

			sheet.setBorder(INPUT_PANE_BORDER);
			// Only the name "NodeMaintenanceModeMap" disables modifying entries; any other name,
			// null included, enables it.
			if("NodeMaintenanceModeMap".equals(propName))
			{
				sheet.setFeatureModifyEnabled(false);
			}
			else
			{
				sheet.setFeatureModifyEnabled(true);
			}
			
			// Headers are shown but sorting is off, so rows keep the order they were loaded in.
			sheet.getTable().setHeaderEnabled(true);
			sheet.getTable().setHeaderSortingEnabled(false);
			return sheet;
		}

		@Override
		protected String getDialogDescription() {
			return null;
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("PropertyEditorMapTitle");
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
			// Stops any cell edit still in progress when OK is pressed, so typed text reaches the
			// model before getProperties reads it.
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

		public IBISProperty[] getProperties() {
			return ((IBISPropertySheetTableModel)sheet.getTable().getModel()).getIBISProperties();
		}

		@Override
		public String getComponentName() {
			return "MapProperty";
		}
	}
}
