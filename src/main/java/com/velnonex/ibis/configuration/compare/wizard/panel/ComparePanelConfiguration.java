/*
 * Serializable holder that pairs a compare wizard name, a panel name and an endpoint string with a
 * CompareSystemWizardPanel; all four are set in the constructor and can be replaced through
 * setters.
 */
package com.velnonex.ibis.configuration.compare.wizard.panel;

import com.velnonex.ibis.configuration.deploy.wizardpanel.CompareSystemWizardPanel;

import java.io.Serializable;

/**
 * Java serialization also writes the compareSystemWizardPanel field, so serializing succeeds only
 * if that panel object is serializable or the field is null.
 */
public class ComparePanelConfiguration implements Serializable {

    private String compareWizard;
    private String comparePanel;
    private String compareEndPoint;
    private CompareSystemWizardPanel compareSystemWizardPanel;


    public ComparePanelConfiguration(String compareWizard, String comparePanel,
                                     String compareEndPoint, CompareSystemWizardPanel compareSystemWizardPanel) {
        this.compareWizard = compareWizard;
        this.comparePanel = comparePanel;
        this.compareEndPoint = compareEndPoint;
        this.compareSystemWizardPanel = compareSystemWizardPanel;
    }

    public String getCompareWizard() {
        return compareWizard;
    }

    public void setCompareWizard(String compareWizard) {
        this.compareWizard = compareWizard;
    }

    public String getComparePanel() {
        return comparePanel;
    }

    public void setComparePanel(String comparePanel) {
        this.comparePanel = comparePanel;
    }

    public String getCompareEndPoint() {
        return compareEndPoint;
    }

    public void setCompareEndPoint(String compareEndPoint) {
        this.compareEndPoint = compareEndPoint;
    }

    public CompareSystemWizardPanel getCompareSystemWizardPanel() {
        return compareSystemWizardPanel;
    }

    public void setCompareSystemWizardPanel(CompareSystemWizardPanel compareSystemWizardPanel) {
        this.compareSystemWizardPanel = compareSystemWizardPanel;
    }
}
