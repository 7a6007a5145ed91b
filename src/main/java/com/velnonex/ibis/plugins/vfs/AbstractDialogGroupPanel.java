package com.velnonex.ibis.plugins.vfs;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * abstract dialog-group-panel that enables access to Application-specific resources from within
 * vfs-settings package.
 */
public abstract class AbstractDialogGroupPanel extends DialogGroupPanel {

    /**
     * The parent gets an empty title and the real one is set afterwards. The title argument is a
     * key resolved through getLangString, which subclasses supply.
     */
    public AbstractDialogGroupPanel(String title) {
        super("");
        setTitle(getLangString(title));
    }

    @Override
    public abstract String getLangString(String i18nKey);

    /**
     * adds a row with a label for the localized key and the given component.
     *
     * @param i18nKey
     * @param rightComponent
     */
    @Override
    public void addAsRow(String i18nKey, Component rightComponent) {
        // The key is resolved to display text here, so callers pass resource keys, not labels.
        super.addAsRow(new JLabel(getLangString(i18nKey)), rightComponent);
    }

    /**
     * access from wizard-panel if settings should be validated.
     *
     * @param errors
     */
    public abstract void validateSettings(WizardErrors errors);

    /**
     * method for loading pre-saved settings into dialog-panel.
     *
     * @param ph
     */
    public abstract void loadSettings(ModulePropertyHandler ph);

    /**
     * method to save current values of the dialog-panel.
     *
     * @param ph
     */
    public abstract void saveSettings(ModulePropertyHandler ph);

    /**
     * method to clear the saved values (delete saved properties).
     *
     * @param ph
     */
    public abstract void clearSettings(ModulePropertyHandler ph);

    /**
     * method will be called from wizard-panel to initialize components (e.g. comboboxes)
     *
     * @param model
     */
    public void prepareComponents(ModulePropertyHandler model) {
    }

}
