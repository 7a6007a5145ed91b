/*
 * Property-sheet editor for an API key string: the real key is kept in currentApiKey, while the
 * table cell shows a fixed row of asterisks for any non-empty value. The edit button opens
 * BPCAPIKeyDialog, but only when ServerConfiguration has a PortalServer entry. The selected key is
 * stored through setValue, and then a property change is fired.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.editor.dialogs.BPCAPIKeyDialog;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Component;

import javax.swing.JTable;

/**
 * A Property-editor for the BPC API Key which hides the passwords behind * and provides a dialog
 * to select the key by a list of IDs
 * 
 */
public class BPCAPIKeyEditor extends ComplexEditor {

	/**
	 * Starts empty. Only String values update it, so null or any other type keeps the previous
	 * key.
	 */
	private String currentApiKey = "";

	/**
	 * Constructor
	 */
	public BPCAPIKeyEditor() {
		getEditButton().setEnabled(true);
		getEditButton().setVisible(true);
	}

	public void setValue(Object value) {
        super.setValue(value);

        if (value instanceof String) {
  		  currentApiKey = (String) value;      	 
        }
        getTextField().setText((String) getValue());
    }

	@Override
	protected void editDialog() {

		MapProperty portalServerConfiguration = (MapProperty) ServerConfiguration.getProperty("PortalServer");
		if (portalServerConfiguration == null) {
			String message = "Portal server configuration is not set. Please first select and save the portal server.";
			IBISMessage.getInstance().showError(this.getOwner(), message);
			return;
		}

		BPCAPIKeyDialog dialog = new BPCAPIKeyDialog(this.getOwner());
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);

		// A cancelled dialog leaves the value unchanged and fires no event.
		if (dialog.isCanceled()) {
			return;
		}

		Object oldValue = getValue();
		setValue(dialog.getSelectedBPCApiKey());
		firePropertyChange(oldValue, this.currentApiKey);
	}

	@Override
	protected void openDialog() {
	}
	

    /**
     * The renderer passes its own mask to setValue, so after rendering, currentApiKey and getValue
     * hold the mask (or an empty string) rather than the real key. A null value is masked as well,
     * because it is not equal to "".
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    	
    	String apiDisplayValue;
    	
    	if (!"".equals(value)) {
    		apiDisplayValue = "*******************************************";
    	} else {
    		apiDisplayValue = "";
    	}
        setValue(apiDisplayValue);
        
        getTextField().setBorder(null);
        getTextField().setBackground( ((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row) );
        
        return editor;
    }
	
	 @Override
    public Object getValue() {
    	
        return this.currentApiKey;
    }

}
