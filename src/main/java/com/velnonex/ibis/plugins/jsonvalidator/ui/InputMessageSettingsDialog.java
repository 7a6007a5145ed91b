/*
 * Edits the limits applied to incoming JSON documents: a maximum document length in bytes with an
 * "unlimited" option, and four integer limits on spinners. The constructor builds the components,
 * then fills them from the given settings, then positions the window. prepareComponent relies on
 * the fields having been created while the dialog was built, so it has to come after buildDialog.
 * On loading, a stored length of zero or less checks "unlimited". On reading back,
 * getDocumentSettings turns "unlimited" into 0 and otherwise parses the text field, which
 * validateDialog has checked beforehand.
 */
package com.velnonex.ibis.plugins.jsonvalidator.ui;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.dialogs.FileSizeDialog;
import com.velnonex.ibis.plugins.jsonvalidator.JSONDocumentSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.SpinnerNumberModel;

/**
 * A dialog for configuring json document settings.
 */
class InputMessageSettingsDialog extends AbstractDialog {

    private final ResourceManager bundle =
        ResourceManager.getInstance(this.getClass(), "bundle");

    /**
     * Holds the byte count as text; it is read only when the unlimited box is unchecked.
     */
    private IBISJTextField maxDocLength;
    private IBISJCheckBox checkboxUnlimitedDocLength;
    /**
     * Each spinner accepts 1 to Integer.MAX_VALUE; see createSpinner.
     */
    private IBISJSpinner maxNameLength;
    private IBISJSpinner maxDepth;
    private IBISJSpinner maxNumberLength;
    private IBISJSpinner maxStringLength;

    /**
     * Create a new dialog for setting JSON document settings.
     *
     * @param parent the parent {@link Component} used for positioning
     * @param documentSettings current json document settings
     */
    public InputMessageSettingsDialog(Component parent,
        JSONDocumentSettings documentSettings) {
        super(parent);

        buildDialog();
        // Must run after buildDialog because it writes into the fields created there.
        prepareComponent(documentSettings);
        setLocationRelativeToOwner();
        setPreferredSize(new Dimension(550, 400));
    }

    @Override
    protected JComponent createInputPane() {
        IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 5));
        panel.setBorder(INPUT_PANE_BORDER);
        panel.add(new HintLabel(
            getLangString("JSONValidator.InputMessage.Settings.Hint")),
            BorderLayout.NORTH);
        panel.add(ScrollPaneFactory
            .createStrippedScrollPane(createInputMessageJSONSettingsPanel()),
            BorderLayout.CENTER);
        return panel;
    }

    private Component createInputMessageJSONSettingsPanel() {
        DialogPanel panel = new DialogPanel();

        Component maxDocLengthComponent = createDocumentLengthComponent();
        // The checkbox starts unchecked, so the length field starts enabled; only a change to
        // checked, as made by prepareComponent for a stored length of 0 or less, disables it
        // through this listener.
        checkboxUnlimitedDocLength = IBISComponentFactory.createCheckBox(
            getLangString("JSONValidator.InputMessage.MaxDocumentLength.Unlimited"))
            .withName("UnlimitedDocLength");
        // the length field is only editable while "unlimited" is not checked
        checkboxUnlimitedDocLength.addItemListener(
            e -> maxDocLengthComponent.setEnabled(
                e.getStateChange() == ItemEvent.DESELECTED));

        IBISJPanel maxDocLengthPanel = new IBISJPanel(new BorderLayout(5, 5));
        maxDocLengthPanel.add(maxDocLengthComponent, BorderLayout.WEST);
        maxDocLengthPanel.add(checkboxUnlimitedDocLength, BorderLayout.CENTER);

        maxNameLength = createSpinner("MaxNameLength");
        maxDepth = createSpinner("MaxDepth");
        maxNumberLength = createSpinner("MaxNumberLength");
        maxStringLength = createSpinner("MaxStringLength");

        // Rows are laid out as length, name, string, nesting depth and number, which differs from
        // the order in which the spinners are created.
        panel.addAsRow(
            new IBISJLabel(getLangString("JSONValidator.InputMessage.MaxDocumentLength") + ":"),
            maxDocLengthPanel);
        panel.addAsRow(
            new IBISJLabel(getLangString("JSONValidator.InputMessage.MaxNameLength") + ":"),
            maxNameLength);
        panel.addAsRow(
            new IBISJLabel(getLangString("JSONValidator.InputMessage.MaxStringLength") + ":"),
            maxStringLength);
        panel.addAsRow(
            new IBISJLabel(getLangString("JSONValidator.InputMessage.MaxNestingDepth") + ":"),
            maxDepth);
        panel.addAsRow(
            new IBISJLabel(getLangString("JSONValidator.InputMessage.MaxNumberLength") + ":"),
            maxNumberLength);

        return panel;
    }

    private Component createDocumentLengthComponent() {
        maxDocLength = IBISComponentFactory
            .createTextField(30)
            .withName("MaxDocLength");
        // The browse action converts between the byte count in the text field and the kilobyte
        // value that FileSizeDialog edits.
        BrowsableTextComponent component = new BrowsableTextComponent(
            maxDocLength,
            getLangString("JSONValidator.InputMessage.MaxDocumentLength.Configure.Tooltip"),
            new AbstractToolsetAction() {
                @Override
                public void perform(ActionEvent event) {
                    FileSizeDialog dialog = new FileSizeDialog(InputMessageSettingsDialog.this);
                    long value = 1L;
                    try {
                        // Integer division turns bytes into whole kilobytes, with a floor of 1.
                        // For example, "5000" gives 4, while "500" and "-1" both give 0 and are
                        // raised to 1.
                        value = Math.max(
                            1L,
                            Long.parseLong(maxDocLength.getText()) / 1024L);
                    } catch (NumberFormatException e) {
                        // Text that is not a number starts the dialog at 1
                    }
                    dialog.setValueInKByte(String.valueOf(value));
                    dialog.pack();
                    dialog.pack();
                    dialog.setLocationRelativeToOwner();
                    dialog.setVisible(true);

                    // The text is changed only when the size dialog is confirmed.
                    if (!dialog.isCanceled()) {
                        try {
                            String valueInKByte = dialog.getValueInKByte();
                            // Kilobytes are converted back to bytes, so "4" becomes 4096. A value
                            // that is not a number leaves the field's current text untouched.
                            long valueInBytes = Long.parseLong(valueInKByte) * 1024L;
                            maxDocLength.setText(valueInBytes);
                        } catch (NumberFormatException e) {
                            // We ignore it
                        }
                    }
                }
            });

        // German number formatting is used for the tooltip's range, so the upper bound reads
        // 9.223.372.036.854.775.807 and the lower bound reads -1.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.GERMANY);

        component.getTextComponent().setToolTipText(getLangString(
            "JSONValidator.InputMessage.MaxDocumentLength.Tooltip",
            new String[]{numberFormat.format(-1L),
                numberFormat.format(Long.MAX_VALUE)}));

        setComponentSize(component);
        return component;
    }

    private IBISJSpinner createSpinner(String name) {
        // The model has an initial value of 1, a minimum of 1, a maximum of Integer.MAX_VALUE and
        // a step of 1000, so one click up from 1 gives 1001. Because the model is built from int
        // arguments, getDocumentSettings casts the spinner values to Integer.
        IBISJSpinner spinner = IBISComponentFactory.<IBISJSpinner>createSpinner(
            new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1000)).withName(name);
        // Unlike the length tooltip, the spinner tooltip formats its maximum in the default
        // locale.
        NumberFormat numberFormatter = NumberFormat.getNumberInstance();

        String formattedMaxValue = numberFormatter.format(Integer.MAX_VALUE);

        String tooltipText = BasePanel.getLangString("Spinner.NumberModel.Tooltip", "1",
                formattedMaxValue);
        spinner.setToolTipText(tooltipText);
        setComponentSize(spinner);
        return spinner;
    }


    /**
     * Pins the width at 200 pixels for the minimum, preferred and maximum sizes, keeping each
     * height as it was. This lines up the length field and the spinners.
     */
    private void setComponentSize(JComponent component) {
        int width = 200;
        component.setMinimumSize(
            new Dimension(width, component.getMinimumSize().height));
        component.setPreferredSize(
            new Dimension(width, component.getPreferredSize().height));
        component.setMaximumSize(
            new Dimension(width, component.getMaximumSize().height));
    }

    private void prepareComponent(JSONDocumentSettings docSettings) {
        // Any stored length of 0 or less counts as unlimited.
        checkboxUnlimitedDocLength.setSelected(docSettings.getMaxDocumentLength() <= 0);
        // The field never shows less than 1024. A stored 0 is displayed as 1024, and a stored 500
        // also shows 1024, which is then saved as 1024 if the box stays unchecked.
        maxDocLength.setText(
            Math.max(docSettings.getMaxDocumentLength(), 1024L));
        maxNameLength.setValue(docSettings.getMaxNameLength());
        maxDepth.setValue(docSettings.getMaxNestingDepth());
        maxNumberLength.setValue(docSettings.getMaxNumberLength());
        maxStringLength.setValue(docSettings.getMaxStringLength());
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("JSONValidator.InputMessage.Settings.Dialog.Title");
    }

    @Override
    protected String getDialogDescription() {
        return getLangString("JSONValidator.InputMessage.Settings.Dialog.Description");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        // Focus starts on the name-length spinner rather than on the length field, which may be
        // disabled.
        return maxNameLength;
    }

    @Override
    protected boolean validateDialog() {
        // The length text has to parse as a long only while "unlimited" is unchecked; the spinners
        // are not checked here.
        if (!checkboxUnlimitedDocLength.isSelected()) {
            try {
                Long.parseLong(maxDocLength.getText());
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getLangString(String keyString) {
        return bundle.getString(keyString);
    }

    @Override
    protected String getLangString(String keyString, Object[] params) {
        return bundle.getMessage(keyString, params);
    }

    /**
     * Gets JSON document settings currently specified in the dialog.
     *
     * @return a JSON document settings object with the values entered for
     *         various settings in the dialog
     */
    public JSONDocumentSettings getDocumentSettings() {
        // Relies on validateDialog having passed; with "unlimited" unchecked and text that is not
        // a number, Long.parseLong throws NumberFormatException.
        long maxDocLengthValue = checkboxUnlimitedDocLength.isSelected()
            ? 0L
            : Long.parseLong(maxDocLength.getText());
        return new JSONDocumentSettings(
             maxDocLengthValue,
            (Integer) maxNameLength.getValue(),
            (Integer) maxDepth.getValue(),
            (Integer) maxNumberLength.getValue(),
            (Integer) maxStringLength.getValue());
    }
}
