/*
 * Shows a dialog with one spinner for the maximum nesting depth of JSON output documents, starting
 * from the settings passed to the constructor. The spinner is created while the input pane is
 * built, and only then receives its starting value. After the dialog closes, the caller reads a
 * new settings object built from the spinner's current value.
 */
package com.velnonex.ibis.plugins.json.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.json.JSONAdapterClient;
import com.velnonex.ibis.plugins.json.JSONOutputDocumentSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.text.NumberFormat;

import javax.swing.JComponent;
import javax.swing.SpinnerNumberModel;

class OutputMessageSettingsDialog extends AbstractDialog {

    /**
     * Plugin bundle behind both getLangString overrides, so the title, description, hint and label
     * keys resolve here.
     */
    private final ResourceManager bundle = ResourceManager.getInstance(JSONAdapterClient.class, "bundle");

    private IBISJSpinner maxDepth;

    public OutputMessageSettingsDialog(Component parent, JSONOutputDocumentSettings documentSettings) {
        super(parent);
        buildDialog();
        // Must come after buildDialog, because prepareComponent writes into maxDepth, which is
        // assigned only when the dialog content and its input pane are created.
        prepareComponent(documentSettings);
        setLocationRelativeToOwner();
        setPreferredSize(new Dimension(550, 400));
    }

    @Override
    protected JComponent createInputPane() {
        IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 5));
        panel.setBorder(AbstractDialog.INPUT_PANE_BORDER);
        panel.add(new HintLabel(getLangString("JSONAdapter.OutputMessage.Settings.Hint")), BorderLayout.NORTH);
        panel.add(ScrollPaneFactory
            .createStrippedScrollPane(createOutputMessageJSONSettingsPanel()), BorderLayout.CENTER);
        return panel;
    }

    private Component createOutputMessageJSONSettingsPanel() {
        maxDepth = createSpinner("MaxDepth");

        DialogPanel panel = new DialogPanel();
        panel.addAsRow(new IBISJLabel(getLangString("JSONAdapter.OutputMessage.MaxNestingDepth") + ":"), maxDepth);
        return panel;
    }

    private IBISJSpinner createSpinner(String name) {
        // The model starts at 1 and is bounded to 1..Integer.MAX_VALUE, so the spinner cannot hold
        // zero or a negative depth. Each arrow click moves the value by 1000, for example from 1
        // to 1001.
        IBISJSpinner spinner = IBISComponentFactory
            .createSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1000))
            .withName(name);
        NumberFormat numberFormatter = NumberFormat.getNumberInstance();
        // Formatted with the default locale's grouping, for example 2,147,483,647 in an English
        // locale, so the tooltip shows the same upper bound as the model.
        String formattedMaxValue = numberFormatter.format(Integer.MAX_VALUE);
        // Uses the shared BasePanel lookup rather than this dialog's plugin bundle, passing 1 and
        // the formatted maximum as the range parameters.
        String tooltipText = BasePanel.getLangString("Spinner.NumberModel.Tooltip", "1", formattedMaxValue);
        spinner.setToolTipText(tooltipText);
        setComponentSize(spinner);
        return spinner;
    }

    private void setComponentSize(JComponent component) {
        // Pins the minimum, preferred and maximum width to 200 pixels while keeping each existing
        // height, so layouts cannot stretch or shrink the spinner horizontally.
        int width = 200;
        component.setMinimumSize(new Dimension(width, component.getMinimumSize().height));
        component.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
        component.setMaximumSize(new Dimension(width, component.getMaximumSize().height));
    }

    private void prepareComponent(JSONOutputDocumentSettings docSettings) {
        maxDepth.setValue(docSettings.getMaxNestingDepth());
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("JSONAdapter.OutputMessage.Settings.Dialog.Title");
    }

    @Override
    protected String getDialogDescription() {
        return getLangString("JSONAdapter.OutputMessage.Settings.Dialog.Description");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return maxDepth;
    }

    @Override
    protected boolean validateDialog() {
        return true; //no validation necessary
    }

    @Override
    protected String getLangString(String keyString) {
        return bundle.getString(keyString);
    }

    @Override
    protected String getLangString(String keyString, Object[] params) {
        return bundle.getMessage(keyString, params);
    }

    public JSONOutputDocumentSettings getDocumentSettings() {
        // The cast holds because a number model built from int arguments stores Integer values;
        // each call builds a new settings object rather than returning the one passed in.
        return new JSONOutputDocumentSettings((Integer)maxDepth.getValue());
    }

}
