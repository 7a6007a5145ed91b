package com.velnonex.ibis.configuration.wizards.imports.panels;

import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

/**
 * User import panel to show the allowed groups meant for the user import
 * to ibis.
 */
public class BaseUserChooseUserOrGroupWizardPanel extends DefaultWizardBasePanel  {

    // stores the instance of BaseChooseUserOrUserGroupPanel
    private BaseChooseUserOrUserGroupPanel fWizardPanel;

    /**
     * Creates the panel with the default import title.
     */
    public BaseUserChooseUserOrGroupWizardPanel() {
        setTitle(getLangString("ImportTitle"));

    }

    /**
     * An overloaded constructor which sets the title to the given
     * title parameter.
     *
     * @param title to represent.
     */
    public BaseUserChooseUserOrGroupWizardPanel(String title){
        setTitle(title);
    }

    public String getDescription() {
        return getLangString("ImportUserDescription");
    }

    @Override
    protected void initializePanel() {
        // fWizardPanel is only created here. savePanel and validatePanel dereference it, so they
        // must not run before the panel has been initialized.
        fWizardPanel = new BaseChooseUserOrUserGroupPanel();
        addCentered(fWizardPanel);
    }

    @Override
    protected void prepareComponents() {

    }

    @Override
    public void savePanel() {
        fWizardPanel.savePanel(getModel());
    }

    @Override
    public WizardErrors validatePanel() {
        return fWizardPanel.validatePanel();
    }
}
