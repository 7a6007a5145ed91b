/*
 * Lets the user pick a tag from the given TagList, starting with the given tag name, and offers a
 * checkbox for deploying repository objects. The checkbox starts from a WorkSpace option. On save,
 * its state goes into the wizard model under PROPERTY_KEY_REPOSITORY_OBJECTS and back into that
 * WorkSpace option, so the choice becomes the default next time. ModuleRemoteSystemsWizardPanel
 * reads the model key when it builds the export type.
 */
package com.velnonex.ibis.configuration.wizards.deployments.module;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.wizards.AbstractTagListWizardPanel;

import javax.swing.JPanel;

/**
 * Wizard Panel to Select a Tag From TagList
 */
public class ModuleTagListWizardPanel extends AbstractTagListWizardPanel {

    private final TagList tagList;
    private final String tagName;
    private IBISJCheckBox ckbDeployRepositoryObjects;

    /**
     * Read by ModuleRemoteSystemsWizardPanel.getExportType, which treats a missing value as true.
     */
    public static final String PROPERTY_KEY_REPOSITORY_OBJECTS = "repository_objects";

    public ModuleTagListWizardPanel(TagList aTagList, String aTagName) {
        this.tagList = aTagList;
        this.tagName = aTagName;
    }

    @Override
    protected JPanel getAdditionalSettings() {
        this.ckbDeployRepositoryObjects = IBISComponentFactory.createCheckBox(this.getLangString("ModuleDeploy.dialog.withRepositoryObjects")).withName("DeployRepositoryObjects");
        this.ckbDeployRepositoryObjects.setVisible(true);
        // The checkbox starts from the stored WorkSpace option, so the last saved choice is shown
        // again.
        boolean isModuleDeployRepositoryObjectsEnabled = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.EnableModuleDeployRepositoryObjects);
        this.ckbDeployRepositoryObjects.setSelected(isModuleDeployRepositoryObjectsEnabled);
        DialogGroupPanel deploySettingsPanel = new DialogGroupPanel(this.getLangString("ModuleDeploy.dialog.settingsTitle"));
        deploySettingsPanel.addAsRow(this.ckbDeployRepositoryObjects);
        return deploySettingsPanel;
    }

    @Override
    public void savePanel() {
        super.savePanel();
        // getAdditionalSettings must have created the checkbox before this runs.
        this.getModel().setProperty(ModuleTagListWizardPanel.PROPERTY_KEY_REPOSITORY_OBJECTS, this.ckbDeployRepositoryObjects.isSelected());
        // Writes the choice back to the same WorkSpace option that getAdditionalSettings reads.
        WorkSpace.setBooleanProperty(WorkbenchDiagramDesignerOptions.EnableModuleDeployRepositoryObjects, this.ckbDeployRepositoryObjects.isSelected());
    }

    @Override
    protected String[] getDescriptionTypes() {
        // Three localized texts, passed to the base class for its descriptions.
        String[] types = new String[3];

        types[0] = this.getLangString("ModuleDeploy.Type.Module");
        types[1] = this.getLangString("ModuleDeploy.Type.Modules");
        types[2] = this.getLangString("ModuleDeploy.Type.ModulesUpper");

        return types;
    }

    @Override
    public TagList getTagList() {
        return this.tagList;
    }

    @Override
    protected String getInitialSelectedTagName() {
        // The tag name given to the constructor, which the base panel uses as its starting
        // selection.
        return this.tagName;
    }
}
