/*
 * Compares the properties of two modules, either at once from two tree nodes inside the
 * constructor or after the user picks the second module in a one-panel wizard. Both paths end in
 * diff, which takes the algorithm from the wizard model when one is stored, otherwise CostBased.
 * It can save the module open in the editor first, then runs the compare action.
 * isSecondModuleSelected tells the action which of the two starts was used, and failures are only
 * logged.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.dialogs;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNode;
import com.velnonex.ibis.configuration.workflowtool.diff.actions.ModulePropertiesCompareAction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Dimension;

public class ChooseModuleWizard extends DefaultWizard {

    private static final IBISTracer Tracer = IBISTracer
            .getTracer(ChooseModuleWizard.class);

    private static final long serialVersionUID = 1L;

    private static final String CHOOSE_MODULE_PANEL = "chooseModule";
    private final boolean localCompare;
    /**
     * True only for the two-node constructor; it is passed through to the compare action.
     */
    private final boolean isSecondModuleSelected;
    /**
     * Set only by the single-node constructor; finishWizard compares its module data with the
     * module the user picked.
     */
    private ModuleTreeNode selectedNode;

    /**
     * Wizard for user module tree node compare
     *
     * @param theSelectedNode the current module selected
     * @param isLocalCompare if true, the module currently edited is saved before comparing
     */
   public ChooseModuleWizard(
      ModuleTreeNode theSelectedNode, boolean isLocalCompare) {
      super(WizardMode.EDIT);
      selectedNode = theSelectedNode;
      localCompare = isLocalCompare;
      isSecondModuleSelected = false;

      addPanel(CHOOSE_MODULE_PANEL, new ChooseModuleAndVersionPanel(theSelectedNode));
   }

    /**
     * Runs the compare at once without adding a panel, so selectedNode stays null.
     */
    public ChooseModuleWizard(ModuleTreeNode firstModuleNode,
            ModuleTreeNode secondModuleNode, boolean localCompare) {
        super(WizardMode.EDIT);
        this.localCompare = localCompare;
        isSecondModuleSelected = true;
        diff(firstModuleNode.getModuleData(), secondModuleNode.getModuleData());
    }

    @Override
    protected Dimension getWizardSize() {
        return new Dimension(500, 400);
    }

    @Override
    protected String getWizardTitle() {
        return BasePanel.getLangString("diff.module.chooseDialog.title");
    }

    @Override
    protected void finishWizard() {
        // Filled in by ChooseModuleAndVersionPanel.savePanel.
        ModuleData moduleData = 
            (ModuleData) getModel().get(
                ChooseModuleAndVersionPanel.PROPERTY_KEY_MODULE_DATA).getValue();

        diff(selectedNode.getModuleData(), moduleData);
    }
    
    private void diff(
        ModuleData firstModuleData, ModuleData secondModuleData) {
        DiffNode.DiffAlgorithmMode diffAlgorithm = DiffNode.DiffAlgorithmMode.CostBased;
        if (getModel().containsProperty(
            ChooseObjectToComparePanel.PROPERTY_KEY_ALG)) {
            diffAlgorithm = 
                (DiffNode.DiffAlgorithmMode) getModel().get(
                    ChooseObjectToComparePanel.PROPERTY_KEY_ALG).getValue();
        }
        try {
            if (localCompare) {
                // Saving is skipped when there is no module editor panel.
                if (BasePanel.getModuleEditorPanel() != null) {
                    BasePanel.getModuleEditorPanel().saveCurrentModule();
                }
            } 
            
            new ModulePropertiesCompareAction(firstModuleData, secondModuleData, localCompare,
                            diffAlgorithm, isSecondModuleSelected).perform(null);

         } catch (VelnonexException e) {
            // Failures are only logged, and the user sees no message.
            Tracer.error("loadWizard: ", e);
         }
    }
    
    @Override
    public String getComponentName() {
        return "ChooseModule";
    }       
}
