/*
 * Shows a read-only card for the legacy validator: a yellow-highlighted deprecation notice
 * followed by a hint. The card holds no settings of its own, so loading and saving do nothing and
 * validation returns an empty error collection. Text comes from this class's own "bundle"
 * resource, both directly and through the overridden lookups.
 */
package com.velnonex.ibis.plugins.jsonvalidator.ui;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.VirtimoColors;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.awt.Color;

import javax.swing.BorderFactory;

/**
 * A panel responsible for displaying FGE validator settings.
 */
class FGEValidatorSettingsPanel extends DialogPanel implements ValidatorSettingsPanel {

    /**
     * Both getLangString overrides read from this bundle, so the panel's keys resolve against its
     * own resource rather than an inherited one.
     */
    private final ResourceManager bundle =
        ResourceManager.getInstance(this.getClass(), "bundle");

    public FGEValidatorSettingsPanel() {
        // Field initializers, including bundle, have already run when the constructor body starts,
        // so initPanel can look up text.
        initPanel();
    }

    private void initPanel() {
        MultilineLabel deprecationPanel = new MultilineLabel(
            bundle.getString("JSONValidator.FGE.Deprecation"));
        // The label is made opaque so that its background color is actually painted.
        deprecationPanel.setOpaque(true);
        deprecationPanel.setBackground(VirtimoColors.SECONDARY_YELLOW);
        deprecationPanel.setBorder(
            BorderFactory.createLineBorder(new Color(255, 255, 225)));

        addAsRow(deprecationPanel);
        addAsRow(new HintLabel(getLangString("JSONValidator.FGE.Hint")));
    }

    /**
     * The card has no fields to fill, so the model passed in is ignored.
     */
    public void setFields(IBISPropertyHandler propertyHandler) { /* NOP */ }

    @Override
    public WizardErrors validatePanel() {
        // An empty error collection means this card never blocks the wizard.
        return new WizardErrors();
    }

    @Override
    public void savePanel(ModulePropertyHandler propertyHandler) { /* NOP */ }

    @Override
    protected String getLangString(String keyString) {
        return bundle.getString(keyString);
    }

    @Override
    protected String getLangString(String keyString, Object[] params) {
        return bundle.getMessage(keyString, params);
    }
}
