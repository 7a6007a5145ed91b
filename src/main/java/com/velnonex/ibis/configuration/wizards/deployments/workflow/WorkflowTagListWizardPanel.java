/*
 * Wizard step that reuses the tag-list page and adds the workflow deployment options that
 * WorkflowRemoteSystemsWizardPanel later turns into its export string. The tag panel is shown only
 * when versioning is licensed. The option checkboxes are shown only when a linked deployment is
 * needed; otherwise the superclass settings are used. The checkboxes are created in both cases, so
 * savePanel can always store all five booleans in the model. savePanel also saves the
 * repository-objects choice to the workspace, where it becomes the initial state the next time
 * this panel is built.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.wizards.AbstractTagListWizardPanel;

import javax.swing.JPanel;

/**
* Wizard step to display additionally questions:
* '- Should linked diagrams also be deployed'
 * - should repository objects be exported
 *
*
*/
public class WorkflowTagListWizardPanel extends AbstractTagListWizardPanel {

    /**
     * Property Key for the decision to deploy linked Diagrams
     */
    public static final String PROPERTY_KEY_LINKED_DIAGRAMS = "linked_diagrams";
    /**
     * This key and the keys below are read back by WorkflowRemoteSystemsWizardPanel.getExportType,
     * partly as the matching string literals.
     */
    public static final String PROPERTY_KEY_WFC_LINKED_DIAGRAMS = "wfc_linked_diagrams";
    public static final String PROPERTY_KEY_UNIT_TESTS = "unit_tests";
    public static final String PROEPRTY_KEY_REPOSITORY_OBJECTS = "repository_objects";
    public static final String PROPERTY_KEY_INCLUDE_INPUT_OUTPUT_MESSAGE = "include_input_output_message";


    /**
     * checkbox for links decision
     */
    private IBISJCheckBox ckbDeployLinkedWFs;
    private IBISJCheckBox ckbDeployWFCLinkedWFs;
    private IBISJCheckBox ckbDeployUnitTests;
    private IBISJCheckBox ckbDeployRepositoryObjects;
    private IBISJCheckBox ckbDeployIncludeInputOutputMessage;

    private final TagList tagList;
    private final String tagName;
    /**
     * Chooses between the deployment-settings group and the superclass's additional settings in
     * getAdditionalSettings.
     */
    private final boolean isLinkedDeploymentNecessary;

    public WorkflowTagListWizardPanel(TagList tagList, String tagName, boolean isLinkedDeploymentNecessary) {
        this.tagList = tagList;
        this.tagName = tagName;
        this.isLinkedDeploymentNecessary = isLinkedDeploymentNecessary;
    }

    @Override
    protected JPanel createTagPanel() {
        // Without a versioning license no tag panel is returned.
        if (CurrentUser.hasVersioningLicensed()) {
            return super.createTagPanel();
        } else {
            return null;
        }
    }



    @Override
    protected JPanel getAdditionalSettings() {

        // All five checkboxes are built before the branch below, so savePanel can read them even
        // when they are not displayed; linked options start unticked and input/output messages
        // start ticked.
        ckbDeployLinkedWFs = IBISComponentFactory.createCheckBox(getLangString("WorkflowDeploy.dialog.withLinkedWFs"), false).withName("DeployLinkedWFs");
        ckbDeployWFCLinkedWFs = IBISComponentFactory.createCheckBox(getLangString("WorkflowDeploy.dialog.withWFConnectorWFs"), false).withName("DeployWFCLinkedWFs");
        ckbDeployUnitTests = IBISComponentFactory.createCheckBox(getLangString("WorkflowDeploy.dialog.withUnitTests")).withName("DeployUnitTests");
        ckbDeployRepositoryObjects = IBISComponentFactory.createCheckBox(getLangString("WorkflowDeploy.dialog.withRepositoryObjects")).withName("DeployRepositoryObjects");
        ckbDeployIncludeInputOutputMessage = IBISComponentFactory.createCheckBox(getLangString("WorkflowDeploy.dialog.includeInputOutputMessage"), true).withName("DeployIncludeInputOutputMessage");

        boolean isDesignerDeployRepositoryObjectsEnabled = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.EnableDesignerDeployRepositoryObjects);
        // The initial repository-objects state comes from the workspace option that savePanel
        // writes, so the last choice carries over between runs.
        ckbDeployRepositoryObjects.setSelected(isDesignerDeployRepositoryObjectsEnabled);

        if (isLinkedDeploymentNecessary) {
            DialogGroupPanel deploySettingsPanel = new DialogGroupPanel(getLangString("WorkflowDeploy.dialog.settingsTitle"));
            deploySettingsPanel.addAsRow(ckbDeployRepositoryObjects);
            deploySettingsPanel.addAsRow(ckbDeployUnitTests);
            ComponentUtils.addComponentRelative(deploySettingsPanel, ckbDeployUnitTests);
            deploySettingsPanel.addAsRow(ckbDeployLinkedWFs);
            deploySettingsPanel.addAsRow(ckbDeployWFCLinkedWFs);
            // After this listener is added, unticking repository objects disables and clears unit
            // tests, so from then on unit tests cannot be saved as ticked without repository
            // objects.
            ckbDeployRepositoryObjects.addItemListener((e -> {
                if (ckbDeployRepositoryObjects.isSelected()) {
                    ckbDeployUnitTests.setEnabled(true);
                } else {
                    ckbDeployUnitTests.setEnabled(false);
                    ckbDeployUnitTests.setSelected(false);
                }
            }));

            deploySettingsPanel.addAsRow(ckbDeployIncludeInputOutputMessage);

            return deploySettingsPanel;
        }

        // When no linked deployment is needed, the options stay hidden and keep the initial states
        // set above.
        return super.getAdditionalSettings();
    }

    @Override
    public TagList getTagList() {
        return this.tagList;
    }

    @Override
    protected String getInitialSelectedTagName() {
        return this.tagName;
    }

    @Override
    public void savePanel() {
        super.savePanel();

        // advanced workflow deployment setting, should linked diagrams also be deployed?
        getModel().setProperty(PROPERTY_KEY_LINKED_DIAGRAMS, ckbDeployLinkedWFs.isSelected());
        getModel().setProperty(PROPERTY_KEY_WFC_LINKED_DIAGRAMS, ckbDeployWFCLinkedWFs.isSelected());
        getModel().setProperty(PROPERTY_KEY_UNIT_TESTS, ckbDeployUnitTests.isSelected());
        getModel().setProperty(PROEPRTY_KEY_REPOSITORY_OBJECTS, ckbDeployRepositoryObjects.isSelected());
        getModel().setProperty(PROPERTY_KEY_INCLUDE_INPUT_OUTPUT_MESSAGE, ckbDeployIncludeInputOutputMessage.isSelected());
        // Saving the repository-objects choice to the workspace makes it the initial state when
        // this panel is next built.
        WorkSpace.setBooleanProperty(WorkbenchDiagramDesignerOptions.EnableDesignerDeployRepositoryObjects, ckbDeployRepositoryObjects.isSelected());
    }

    @Override
    protected String[] getDescriptionTypes() {
        // Three labels: singular, plural and capitalised plural.
        return new String[]{getLangString("WorkflowTagListWizardPanel.Type.Workflow"), getLangString("WorkflowTagListWizardPanel.Type.Workflows"), getLangString("WorkflowTagListWizardPanel.Type.WorkflowsUpper")};
    }
}
