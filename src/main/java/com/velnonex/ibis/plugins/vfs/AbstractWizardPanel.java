/*
 * Base for wizard pages built from stacked group panels. addGroupPane lazily creates one
 * DialogPanel and appends each group to it as a row. The wizard lifecycle methods then walk that
 * panel's children and forward each call to every AbstractDialogGroupPanel among them.
 * prepareComponents and the edit and view preparation hand getModel() to each group, validatePanel
 * collects errors from visible groups only, and savePanel clears hidden groups before saving
 * visible ones.
 */
package com.velnonex.ibis.plugins.vfs;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.Component;

public abstract class AbstractWizardPanel extends ConnectorWizardBasePanel {

    /**
     * Null until the first addGroupPane call; every lifecycle method except removeGroupPane
     * dereferences it without a check, so a subclass must add at least one group before the wizard
     * drives this page.
     */
    private DialogPanel wizardContentPane;

    @Override
    public abstract String getLangString(String i18nKey);

    /**
     * use to add new components to the wizard. they'll be added to a dialogpanel in a vertical list.
     * @param pane
     */
    protected void addGroupPane(final DialogGroupPanel pane) {
        if (this.wizardContentPane == null) {
            this.wizardContentPane = new DialogPanel();
            this.add(this.wizardContentPane);
        }
        this.wizardContentPane.addAsRow(pane);
    }

    /**
     * use to remove components to the wizard
     * @param pane
     */
    protected void removeGroupPane(final DialogGroupPanel pane) {
        if (this.wizardContentPane == null) {
            return;
        }
        this.wizardContentPane.remove(pane);
    }

    @Override
    public void prepareElementsForModeEdit() {
        // Edit and view mode prepare the page the same way: each group loads its values from
        // getModel().
        setFields();
    }

    @Override
    public void prepareElementsForModeView() {
        setFields();
    }

    private void setFields() {
        for (Component c : this.wizardContentPane.getComponents()) {
            if (c instanceof AbstractDialogGroupPanel) {
                ((AbstractDialogGroupPanel) c).loadSettings(getModel());
            }
        }
    }

    /**
     * @see ConnectorWizardBasePanel#prepareComponents()
     */
    @Override
    protected void prepareComponents() {
        for (Component c : this.wizardContentPane.getComponents()) {
            if (c instanceof AbstractDialogGroupPanel) {
                ((AbstractDialogGroupPanel) c).prepareComponents(getModel());
            }
        }
    }

    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors();
        for (Component c : this.wizardContentPane.getComponents()) {
            // Hidden groups are not validated, so their empty fields add no errors to the result.
            if (c instanceof AbstractDialogGroupPanel && c.isVisible()) {
                ((AbstractDialogGroupPanel) c).validateSettings(errors);
            }

        }
        return errors;
    }

    /**
     * saves the settings. the settings of hidden group panels are cleared first, then the visible ones are saved.
     */
    @Override
    public void savePanel() {
        // Clearing runs as its own pass before any save because groups can share keys.
        // CIFSHostPane and FTPHostPane both write vfs.host and vfs.port, so clearing a hidden one
        // after the visible one had saved would remove the host and port just stored.
        for (Component c : this.wizardContentPane.getComponents()) {
            if (c instanceof AbstractDialogGroupPanel && !c.isVisible()) {
                ((AbstractDialogGroupPanel) c).clearSettings(getModel());
            }
        }
        for (Component c : this.wizardContentPane.getComponents()) {
            if (c instanceof AbstractDialogGroupPanel && c.isVisible()) {
                ((AbstractDialogGroupPanel) c).saveSettings(getModel());
            }
        }
    }

}
