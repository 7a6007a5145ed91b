/*
 * A wizard step that wraps a TableConfigPanel for one ReportConfig: the constructor builds the
 * panel and initializePanel adds it. validatePanel turns the panel's error string into
 * WizardErrors, savePanel writes the panel's values back into the same config object, and
 * setNextPanel chains to the process-roles step.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.charts.ReportConfig;

public class TableConfigWizardPanel extends DefaultWizardBasePanel {

    ReportConfig myConfig;
    TableConfigPanel myPanel;
    
    public TableConfigWizardPanel(ReportConfig config){
        super();
        
        // title and description
        this.setTitle(getLangString("ChartDlgOptionPanelTitle"));
        this.setDescription(getLangString("ChartDlgOptionPanelDesc"));
        
        myConfig = config;
        
        myPanel = new TableConfigPanel(myConfig);
    }
    
    public TableConfigPanel getPanel() {
        return myPanel;
    }
    
    @Override
    protected void initializePanel() {
        this.add(myPanel);
    }

    @Override
    protected void prepareComponents() {
        
    }

    @Override
    public WizardErrors validatePanel() {
        // A null message means the data is valid, and null is returned to the wizard in that case.
        String errorMessage = myPanel.validateData();
        if (errorMessage != null) {
            WizardErrors errors = new WizardErrors();
            errors.addError(errorMessage);
            return errors;
        }
        return null;
    }

    @Override
    public void savePanel() {
        // Writes into the ReportConfig passed to the constructor, so whoever holds that object
        // sees the changes.
        myPanel.storeConfig(myConfig);
    }
    
    @Override
    protected void setNextPanel(){
        this.getSequenceManager().setNext("TableConfigWizardPanel", "PortalProcessRolesWizardPanel");
    }

}
