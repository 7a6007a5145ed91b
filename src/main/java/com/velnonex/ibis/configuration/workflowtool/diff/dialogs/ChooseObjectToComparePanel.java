/*
 * Base class for the compare chooser panels. It can build a combo box for choosing the diff
 * algorithm, and it stores the chosen algorithm in the wizard model under PROPERTY_KEY_ALG, where
 * the wizards read it.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffAlgorithmModeComboBox;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNode;
import com.velnonex.ibis.utils.property.type.ObjectProperty;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

public abstract class ChooseObjectToComparePanel extends DefaultWizardBasePanel {
    
    public static final String PROPERTY_KEY_ALG = "algo";
    
    private static final long serialVersionUID = 1L;
    private DiffAlgorithmModeComboBox algorithmCB;
    
    protected Component createAlgoCB() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("diff.diagram.chooseDialog.algo"),
                new BorderLayout(5, 5));
        // Offers only Unsorted and CostBased.
        algorithmCB = new DiffAlgorithmModeComboBox(new DiffNode.DiffAlgorithmMode[]{DiffNode.DiffAlgorithmMode.Unsorted, DiffNode.DiffAlgorithmMode.CostBased});
        panel.add(algorithmCB, BorderLayout.CENTER);
        return panel;
    }

    protected JPanel initMainPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        // Returns the panel so that subclasses can add their own content to it.
        addCentered(panel);
        return panel;
    }
    
    protected final void saveInternalPanel() {
        // If createAlgoCB was never called, CostBased is stored instead, so the key is present
        // once this method has run.
        if (algorithmCB != null) {
            getModel().setProperty(new ObjectProperty(
                    PROPERTY_KEY_ALG, algorithmCB.getSelectedItem()));
        } else {
            getModel().setProperty(new ObjectProperty(
                    PROPERTY_KEY_ALG, DiffNode.DiffAlgorithmMode.CostBased));
        }
    }
}
