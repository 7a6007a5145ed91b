package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Define the panel actions which are used by most panels.
 *
 * @see X400SEBaseWizardPanel
 * @see X400SEAbstractDialogGroupPanel
 */
abstract class X400SEAbstractWizardPanel extends ConnectorWizardBasePanel implements X400SEStatics {

    private JPanel wizardContentPane;

    @Override
    public String getLangString(String i18nKey) {
        return X400SEStatics.RES.getString(i18nKey);
    }

    /**
     * Convenient method to add the given pane to the wizard-content-pane.
     * If the content pane is <code>null</code>, a new one will be created.
     *
     * @param pane - the pane to add to the content pane
     */
    protected void addGroupPane(final DialogGroupPanel pane) {
        // The content pane is created on the first call only. setFields, validatePanel and
        // savePanel read it directly, so at least one pane must be added before they run.
        if (wizardContentPane == null) {
            wizardContentPane = new JPanel(new RowLayout());
            addScrollable(wizardContentPane);
        }
        wizardContentPane.add(pane);
    }

    @Override
    public void prepareElementsForModeEdit() {
        setFields();
    }

    @Override
    public void prepareElementsForModeView() {
        setFields();
    }

    private void setFields() {
        // Only the plugin's own group panes take part in loading. Other children, such as the test
        // connection pane, are skipped.
        for (Component c: wizardContentPane.getComponents()) {
            if (c instanceof X400SEAbstractDialogGroupPanel) {
                ((X400SEAbstractDialogGroupPanel)c).loadSettings(getModel());
            }
        }
    }

    @Override
    protected void prepareComponents() {
        // Properties are prepared on the model before the panes load from it.
        X400SEUtils.prepareProperties(getModel());
    }

    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors();
        // Every pane reports into the same WizardErrors instance, so the errors of all panes are
        // shown together.
        for (Component c: wizardContentPane.getComponents()) {
            if (c instanceof X400SEAbstractDialogGroupPanel) {
                ((X400SEAbstractDialogGroupPanel)c).validateSettings(errors);
            }
        }
        return errors;
    }

    @Override
    public void savePanel() {
        for (Component c: wizardContentPane.getComponents()) {
            if (c instanceof X400SEAbstractDialogGroupPanel) {
                ((X400SEAbstractDialogGroupPanel)c).saveSettings(getModel());
            }
        }
    }
}
