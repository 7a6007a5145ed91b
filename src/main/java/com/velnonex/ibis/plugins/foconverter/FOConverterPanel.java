/*
 * Provides the wizard page where a user picks the FO processor, the output target and a base
 * directory for an FO converter module, and stores them as model properties under the keys that
 * IBISFoConverter.execute reads back. initializePanel must run first because it creates the fields
 * the other methods use. prepareComponents then fills those fields from the model, and savePanel
 * writes them back. The processor combo drives the target combo: each processor change swaps in
 * the targets for that processor and shows a deprecation bar only for XMLmind.
 */
package com.velnonex.ibis.plugins.foconverter;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.panels.TopBarWarningPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

public class FOConverterPanel extends ModuleEditorWizardBasePanel {
    private static final IBISTracer TRACER = IBISTracer
            .getTracer(FOConverterPanel.class);

    private IBISJComboBox<String> foProcessors;

    private IBISJComboBox<String> outputTargets;

    private TopBarWarningPanel warningPanel;

    private IBISJTextField basedirField;

    public FOConverterPanel() {
        setTitle(getLangString("FOConverterPanelTitle"));
        setDescription(getLangString("FOConverterPanelInfoText"));
    }

    @Override
    public void initializePanel() {

        JLabel baseDirLabel = new IBISJLabel(getLangString("FOConverterPanelBaseDir"));
        basedirField = IBISComponentFactory.createTextField().withName("BaseDir");
        JLabel foProcessorLabel = new IBISJLabel(getLangString("FOConverterPanelFOProcessor"));
        JLabel outputTargetsLabel = new IBISJLabel(getLangString("FOConverterPanelOutputTarget"));
        outputTargets = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("OutputTarget");
        foProcessors = (IBISJComboBox)IBISComponentFactory.createComboBox().withName("FoProcessor");

        foProcessors.addItem(IBISFoConverter.FO_PROCESSOR_FOP);
        foProcessors.addItem(IBISFoConverter.FO_PROCESSOR_XMLMIND);
        // The listener is registered after both items are added, so adding them does not call it;
        // the target list stays empty until a processor selection fires this listener.
        foProcessors.addActionListener(e -> foProcessorChanged());
        foProcessors.setRenderer(new IBISFoComboBoxRenderer());
        warningPanel = new TopBarWarningPanel();
        warningPanel.setText(getLangString("FOConverterProcessorDeprecatedWarning"));
        warningPanel.setVisible(false);

        DialogPanel panel = new DialogPanel();
        panel.addAsRow(foProcessorLabel, foProcessors);
        panel.addAsRow(warningPanel);
        panel.addAsRow(outputTargetsLabel, outputTargets );
        panel.addAsRow(baseDirLabel, basedirField);

        add(panel);
    }

    /**
     * For FOP, the longer target list (adding PDF/A-1b, PDF/X-3:2003 and RTF) is used only when
     * the current user has the PDF/A feature; XMLmind gets RTF and WML. Any other selection leaves
     * the list empty and the warning bar unchanged.
     */
    private void foProcessorChanged() {
        outputTargets.removeAllItems();
        if (IBISFoConverter.FO_PROCESSOR_FOP.equals(foProcessors.getSelectedItem())) {
            if (CurrentUser
                    .checkIfFeatureIsAvailable(IBISFoConverter.PDF_A_SUPPORT)) {
                outputTargets.setModel(new DefaultComboBoxModel<>(
                        IBISFoConverter.FO_OUTPUTTARGETS_FOP_PDFA));
            } else {
                outputTargets.setModel( new DefaultComboBoxModel<>(IBISFoConverter.FO_OUTPUTTARGETS_FOP));
            }
            warningPanel.setVisible(false);
        } else if (IBISFoConverter.FO_PROCESSOR_XMLMIND.equals(foProcessors.getSelectedItem()) ) {
            outputTargets.setModel( new DefaultComboBoxModel<>(IBISFoConverter.FO_OUTPUTTARGETS_XMLMIND));
            warningPanel.setVisible(true);
        }
    }

    @Override
    public void prepareComponents() {
        // A new module has no stored properties, so it starts on Apache FOP, whose target lists
        // both begin with PDF, and the base directory stays empty.
        if (isModeNew()) {
            foProcessors.setSelectedItem(IBISFoConverter.FO_PROCESSOR_FOP);
            return;
        }
        String foProcessor = getModel().getProperty(
                IBISFoConverter.PROPERTY_FO_PROCESSOR, IBISFoConverter.FO_PROCESSOR_FOP);
        String outputTarget = getModel().getProperty(
                IBISFoConverter.PROPERTY_OUTPUT_TARGET,
                IBISFoConverter.DEFAULT_OUTPUT_TARGET);
        // The processor is selected before the target so the listener has already loaded the
        // matching list; a stored XMLmind/RTF pair first loads RTF and WML, then selects RTF. In
        // the reverse order, the target would be chosen from the old list, which is then replaced.
        foProcessors.setSelectedItem(foProcessor);
        outputTargets.setSelectedItem(outputTarget);
        basedirField.setText(getModel().getProperty(IBISFoConverter.PROPERTY_BASE_DIRECTORY, ""));
    }

    @Override
    public WizardErrors validatePanel() {
        return null;
    }

    @Override
    public void savePanel() {
        TRACER.log("savePanel()");
        // The stored values are the display strings themselves, such as "Apache FOP", which
        // execute compares case-insensitively against the same constants.
        getModel().setProperty(IBISFoConverter.PROPERTY_FO_PROCESSOR,
                foProcessors.getSelectedItem());
        getModel().setProperty(IBISFoConverter.PROPERTY_OUTPUT_TARGET,
                outputTargets.getSelectedItem());
        getModel().setProperty(IBISFoConverter.PROPERTY_BASE_DIRECTORY, basedirField.getText());
    }
}
