package com.velnonex.ibis.plugins.xlsx;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class XLSXWizardPanel extends ModuleEditorWizardBasePanel implements XLSXStatics{

    
    private IBISJComboBox type;
    
    public XLSXWizardPanel() {
        setTitle(XLSXAdapterClient.getLangString("XLSXAdapterTitle"));
        setDescription(XLSXAdapterClient.getLangString("XLSXAdapterDesc"));
    }

    
    /**
     * Creates the GUI elements.
     * 
     */
    protected void initializePanel() {
        // Items are the raw type constants; savePanel stores them unchanged.
        type = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[]{TYPE_XLSX2XML, TYPE_XML2XLSX}).withName("Type");
        type.setRenderer(new TypeCellRenderer());
        // Preselects extraction, which is also the adapter's behaviour for any value other than
        // xml2xlsx.
        type.setSelectedItem(TYPE_XLSX2XML);
        
        DialogGroupPanel panel = new DialogGroupPanel(XLSXAdapterClient.getLangString("XLSXAdapterBaseConfig"));
        panel.addAsRow(new JLabel(XLSXAdapterClient.getLangString("XLSXAdapterType")), DialogGroupPanel.createKeepPreferredSizePane(type));
        addScrollable(panel);
    }


    /**
     * Nothing to prepare.
     * 
     */
    protected void prepareComponents() {

    }


    /**
     * Loads all saved Properties from the model into the GUI.
     * 
     */
    public void prepareElementsForModeNew() {
        // New mode also loads from the model, so a stored type overrides the preselection above.
        setFields();
    }
    
    /**
     * Loads all saved Properties from the model into the GUI.
     */
    public void prepareElementsForModeEdit(){
        setFields();
    }
    
    /**
     * Loads all saved Properties from the model into the GUI.
     */
    public void prepareElementsForModeView(){
        setFields();
    }


    /**
     * Loads all saved Properties from the model into the GUI.
     */
    private void setFields() {
        //Load saved type
        type.setSelectedItem(getModel().getProperty(PROP_TYPE));        
    }


    /**
     * Saves the selected type into the model.
     * 
     */
    public void savePanel() {
        //Set the type
        getModel().setProperty(PROP_TYPE, (String)type.getSelectedItem());
    }


    /**
     * No validation is done.
     * 
     */
    public WizardErrors validatePanel() {
        return null;
    }
    
    
    
    /**
     * Shows a localized label per type constant. Any value other than xml2xlsx, including null, is
     * labelled as conversion to XML, matching the adapter's default.
     */
    private class TypeCellRenderer extends DefaultListCellRenderer{
        
        public TypeCellRenderer() {
            setOpaque(true);
        }
        
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            
            if(TYPE_XML2XLSX.equals(value)) {
                setText(XLSXAdapterClient.getLangString("XLSXAdapterType2XLSX"));                
            }
            else {
                setText(XLSXAdapterClient.getLangString("XLSXAdapterType2XML"));                
            }
            return this;
        }
    }
}
