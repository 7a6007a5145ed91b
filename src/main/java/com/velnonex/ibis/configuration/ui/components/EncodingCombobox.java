/*
 * A combo box of the server's short encoding names that preselects UTF-8 and appends any name it
 * is asked to select but does not yet list.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

public class EncodingCombobox extends IBISJComboBox<String> {
	public EncodingCombobox() {
		super(ServerConfiguration.getShortServerEncodings());
		
		setAdjustPopupWidthToLongestEntry(true);
		
		setToolTipText(BasePanel.getLangString("XMLFormatterCharacterEncodingTitle"));
		// This goes through the override below, so UTF-8 is added if the server list lacks it.
		setSelectedItem("UTF-8");
	}

    @Override
    public void setSelectedItem(Object anObject) {
    	if(anObject != null) {
    		addItemIfMissing((String)anObject);
    	}
        super.setSelectedItem(anObject);
    }  	
    
    private void addItemIfMissing(String encodingValue) {
    	ComboBoxModel<String> model = this.getModel();
    	for(int i=0; i < model.getSize(); i++ ) {
    		// Matching ignores case, so selecting utf-8 while UTF-8 is listed adds no second
    		// entry.
    		if(model.getElementAt(i).equalsIgnoreCase(encodingValue)) {
    			return;
    		};
    	}    	
    	
    	// Only autocomplete if a default combobox model is set.
        if(model instanceof DefaultComboBoxModel) {
			DefaultComboBoxModel<String> dcbModel = (DefaultComboBoxModel<String>)model;    			
			dcbModel.addElement(encodingValue);			
    	}        
    }
}
