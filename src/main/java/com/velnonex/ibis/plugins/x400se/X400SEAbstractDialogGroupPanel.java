/*
 * Base for the titled setting groups of the connector wizard: titles and row labels are i18n keys
 * looked up in X400SEStatics.RES, and each subclass loads, checks and stores its own fields
 * against the ModulePropertyHandler model when X400SEAbstractWizardPanel walks its group panes.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * Abstract super class to determine the interface to communicate between panel and the UI.
 *
 * @see X400SEBaseWizardPanel.BasePane
 * @see X400SEBaseWizardPanel.AuthPane
 * @see X400SEAbstractWizardPanel
 */
abstract class X400SEAbstractDialogGroupPanel extends DialogGroupPanel {

    public X400SEAbstractDialogGroupPanel(String title) {
        // The title is set only after super returns, translated through the overridden lookup.
        super("");
        setTitle(getLangString(title));
    }

    @Override
    public String getLangString(String i18nKey) {
        return X400SEStatics.RES.getString(i18nKey);
    }

    @Override
    public void addAsRow(String i18nKey, Component rightComponent) {
        super.addAsRow(new JLabel(getLangString(i18nKey)), rightComponent);
    }

    abstract void validateSettings(WizardErrors errors);

    abstract void loadSettings(ModulePropertyHandler ph);

    abstract void saveSettings(ModulePropertyHandler ph);
}
