/*
 * Property-sheet editor for a process-user API key string held in myValue, which getValue returns.
 * The open button copies the API key from the PortalServer map when the portal server type is
 * Business Process Center. The edit button makes the text field editable; on Enter, the typed key
 * is stored with its last twelve characters replaced by X. The renderer shows one asterisk for
 * each character of the cell value.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Component;
import java.awt.Insets;
import java.util.stream.IntStream;

import javax.swing.JTable;

public class BPCAPIKeyProcessUserEditor extends ComplexEditor {
	
	/**
	 * Holds the last String passed to setValue; values of other types leave it unchanged.
	 */
	private String myValue = "";
    
    public BPCAPIKeyProcessUserEditor() {
        getOpenButton().setEnabled(true);
        getOpenButton().setVisible(true);
        getOpenButton().setToolTipText(BasePanel.getLangString("ProcessUserFetchApiKeyTooltip"));
        getOpenButton().setText(BasePanel.getLangString("ProcessUserFetchApiKey"));
        getOpenButton().setIcon(null);
        getOpenButton().setMargin(new Insets(1, 3, 1, 3));
        getEditButton().setEnabled(true);
        getEditButton().setVisible(true);
        getEditButton().setToolTipText(BasePanel.getLangString("ProcessUserEditApiKeyTooltip"));
    }
    
    @Override
    public void setValue(Object value) {
        super.setValue(value);

        if(value instanceof String) {
        	myValue = (String)value;
        }
        getTextField().setText((String) getValue());
    }
    
    @Override
    protected void openDialog() {
    	// Does nothing for other portal server types. It calls setValue directly and fires no
    	// property change.
    	if (ServerConfiguration.getPortalServerType().equals("Business Process Center")) {
    		// Getting API Key for portal server from portal server map using BPC
    		MapProperty portalServerMap = (MapProperty) ServerConfiguration.getProperty("PortalServer");
    		String apiKey = portalServerMap.get(ServerConfiguration.BPCPortalServerApiKey).getStringValue(); 
			// Setting API key for ProcessUser
			setValue(apiKey);
		}
    	
    }
    
    @Override
    protected void editDialog() {
    	MapProperty processUserServerMap = (MapProperty) ServerConfiguration.getProperty("ProcessUserServer");
		
		// The key currently saved for ProcessUserServer; typed text equal to it is not stored.
		String apiKey = null != processUserServerMap
				? processUserServerMap.get(ServerConfiguration.BPCProcessUserServerApiKey).getStringValue() : "";
		super.getOwner();
    	// Without a ProcessUserServer map, an error is shown and the field stays read-only.
    	if(null != processUserServerMap) { 
    	getTextField().setEditable(true);
    	}
    	else {
    		IBISMessage.getInstance().showError(new VelnonexException(" Portal-server configuration is not set. Please select and save the portal-server "));
    		return;
    	}
		
    	getTextField().addActionListener(e -> {
    		String updatedApiKey = getTextField().getText(); 
    		if (!apiKey.equals(updatedApiKey)) {
    			
    			// Example: a 20-character key keeps its first 8 characters followed by
    			// XXXXXXXXXXXX. A key of 12 characters or fewer is stored unchanged.
    			String maskedApiKey = updatedApiKey.length() > 12?(updatedApiKey.substring(0 ,updatedApiKey.length()-12))+"X".repeat(12)  : updatedApiKey;
    			setValue(maskedApiKey);	
    		}
    		});
		
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    	
    	String stringValue = (String)value;
        String maskedValue;
    	// Example: a 5-character value renders as "*****". The mask is also written to myValue, so
    	// getValue returns the mask after rendering. Null or empty values render as empty text.
    	if (stringValue != null && !"".equals(value)) {
    		
    		StringBuilder maskString = new StringBuilder();
    		IntStream.rangeClosed(0, stringValue.length()-1).forEach(num -> {
    			maskString.append('*');
    		});
    		maskedValue=maskString.toString();
    		myValue=maskedValue;
    	} else {
    		maskedValue="";
    	}
        setValue(maskedValue);
        
        getTextField().setBorder(null);
        getTextField().setBackground( ((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row) );
        return editor;
    }
    
    @Override
    public Object getValue() {
    	
        return myValue;
    }

}
