/*
 * Builds the first page of the task generator module wizard. Three radio buttons choose a web app,
 * form or info task, and a card panel below shows the property panel for that choice. Selecting a
 * button swaps the card and sets which wizard pages follow. prepareComponents loads the module
 * properties into all three cards and selects the button for the stored task type; savePanel
 * writes the tenant and task type back, then lets only the visible card save. Each of these steps
 * wraps getModel() in a new TaskGeneratorModel.
 */
package com.velnonex.ibis.plugins.taskgenerator;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.taskgenerator.panels.FormPropertiesPanel;
import com.velnonex.ibis.plugins.taskgenerator.panels.SavableWizardPanel;
import com.velnonex.ibis.plugins.taskgenerator.panels.TaskInfoPropertiesPanel;
import com.velnonex.ibis.plugins.taskgenerator.panels.TaskPermissionPanel;
import com.velnonex.ibis.plugins.taskgenerator.panels.TaskXsltConfigurationWizardPanel;
import com.velnonex.ibis.plugins.taskgenerator.panels.WebAppPermissionWizardPanel;
import com.velnonex.ibis.plugins.taskgenerator.panels.WebAppPropertiesPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.event.ItemEvent;
import java.util.Objects;

import javax.swing.JPanel;

/**
 * Panel to enable the configuration of aspects for task generator modules.
 *
 */
public class TaskGeneratorPanel extends ModuleEditorWizardBasePanel {

    /**
     * Card names; showCard must use the same strings that were passed to addCard.
     */
    private static final String WEB_APP_PROPERTIES = "webAppProperties";
    private static final String FORM_PROPERTIES = "formProperties";
    private static final String TASK_INFO_PROPERTIES = "taskInfoProperties";
    private static final IBISTracer Tracer = IBISTracer.getTracer(TaskGeneratorPanel.class);

    private IBISJRadioButton webAppButton;
    private IBISJRadioButton formButton;
    private IBISJRadioButton taskInfoButton;
    private CardLayoutPanel taskPropertiesPanel;
    private WebAppPropertiesPanel webAppPropertiesPanel;
    private FormPropertiesPanel formPropertiesPanel;
    private TaskInfoPropertiesPanel infoPropertiesPanel;
    /**
     * Empty "ProcessTenant" property that stays in use when the module has none, so saving such a
     * module adds an empty tenant.
     */
    private IBISProperty tenant = new StringProperty("ProcessTenant", "");

    @Override
    public String getTitle() {
        return getLangString("TaskFormDialogTitle");
    }

    @Override
    public String getDescription() {
        return getLangString("TaskFormDialogDescription");
    }

    @Override
    protected void initializePanel() {
        // The rows must be built before grouping, because the create methods assign the button
        // fields; grouping first would pass nulls.
        var panel = new DialogPanel();

        panel.addAsRow(createWebAppPanel());
        panel.addAsRow(createTaskListPanel());
        panel.addAsRow(createTaskPropertiesPanel());

        ComponentUtils.group(webAppButton, formButton, taskInfoButton);

        addScrollable(panel);
    }

    private JPanel createWebAppPanel() {
        webAppButton = IBISComponentFactory.createRadioButton(getLangString("TaskFormWebApp"))
                .withName("WebApp");
        // Only SELECTED events act, so the deselect event of the previous button is ignored and
        // each change of choice runs once.
        webAppButton.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                showWebAppPropertiesPanel();
                setNextPanel();
            }
        });

        var panel = new DialogGroupPanel(getLangString("TaskTypeWebApp"));
        panel.addAsRow(webAppButton);

        return panel;
    }

    private JPanel createTaskListPanel() {
        formButton = createFormButton();
        taskInfoButton = createTaskInfoButton();

        var panel = new DialogGroupPanel(getLangString("TaskType"));
        panel.addAsRow(formButton);
        panel.addAsRow(taskInfoButton);

        return panel;
    }

    private IBISJRadioButton createFormButton() {
        var button = IBISComponentFactory.createRadioButton(getLangString("TaskForm"))
                .withName("Form");
        button.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                showFormPropertiesPanel();
                setNextPanel();
            }
        });

        return button;
    }

    private IBISJRadioButton createTaskInfoButton(){
        var button = IBISComponentFactory.createRadioButton(getLangString("TaskInfo"))
                .withName("Info");
        button.addItemListener(e -> {
            if(e.getStateChange() == ItemEvent.SELECTED){
                showTaskInfoPropertiesPanel();
                setNextPanel();
            }
        });

        return button;
    }

    /**
     * The three panels are created once and reused by prepareComponents and savePanel, each
     * registered under its card constant.
     */
    private JPanel createTaskPropertiesPanel() {
        webAppPropertiesPanel = new WebAppPropertiesPanel();
        formPropertiesPanel = new FormPropertiesPanel();
        infoPropertiesPanel = new TaskInfoPropertiesPanel();

        taskPropertiesPanel = new CardLayoutPanel();
        taskPropertiesPanel.addCard(webAppPropertiesPanel, WEB_APP_PROPERTIES);
        taskPropertiesPanel.addCard(formPropertiesPanel, FORM_PROPERTIES);
        taskPropertiesPanel.addCard(infoPropertiesPanel, TASK_INFO_PROPERTIES);

        var panel = new DialogGroupPanel(getLangString("TaskProperties"));
        panel.addAsRow(taskPropertiesPanel);

        return panel;
    }

    private void showWebAppPropertiesPanel() {
        taskPropertiesPanel.showCard(WEB_APP_PROPERTIES);
    }

    private void showFormPropertiesPanel() {
        taskPropertiesPanel.showCard(FORM_PROPERTIES);
    }

    private void showTaskInfoPropertiesPanel(){
        taskPropertiesPanel.showCard(TASK_INFO_PROPERTIES);
    }

    @Override
    protected void prepareComponents() {
        // Building the model here already deletes the obsolete rule-set keys from the module.
        var model = new TaskGeneratorModel(getModel());
        var tenantProperty = getModel().get("ProcessTenant");
        // Uses the module's stored tenant property when present, otherwise keeps the default.
        tenant = Objects.requireNonNullElse(tenantProperty, tenant);

        // All three cards are loaded, not just the visible one, so switching the type later shows
        // values already filled in.
        webAppPropertiesPanel.prepareComponent(model);
        formPropertiesPanel.prepareComponent(model);
        infoPropertiesPanel.prepareComponent(model);

        // Because the type defaults to "WebApp", a module with no "Action" selects the web app
        // button. Selecting a button fires its item listener, which shows the card and sets the
        // following pages. If no type matches, no button is selected and the page sequence is left
        // unset.
        if (model.isWebAppTask()) {
            webAppButton.setSelected(true);
        } else if (model.isFormTask()) {
            formButton.setSelected(true);
        } else if(model.isInfoTask()){
            taskInfoButton.setSelected(true);
        } else {
            Tracer.warn("Module is configured with unsupported or deprecated task type");
        }
    }

    @Override
    public void savePanel() {
        // The tenant is written before the type, whatever type is chosen.
        getModel().setProperty(tenant);

        var model = new TaskGeneratorModel(getModel());
        // With no button selected, the stored "Action" value is left unchanged.
        if (webAppButton.isSelected()) {
            model.setWebAppTask();
        } else if (formButton.isSelected()) {
            model.setFormTask();
        } else if(taskInfoButton.isSelected()){
            model.setInfoTask();
        }

        // Only the visible card saves, so edits made in hidden cards are dropped. The cast throws
        // ClassCastException if the card is not a SavableWizardPanel.
        var currentCard = (SavableWizardPanel) taskPropertiesPanel.getCurrentCard();
        currentCard.saveComponent(model);
    }

    @Override
    protected void setNextPanel() {
        // Web app runs WebAppPermissionWizardPanel, then TaskXsltConfigurationWizardPanel, then
        // finish. Form runs TaskPermissionPanel, then the XSLT page, then finish. Info runs
        // TaskPermissionPanel, then finish, skipping the XSLT page. With no button selected the
        // sequence is not touched.
        if (webAppButton.isSelected()) {
            getSequenceManager().setNext(TaskGeneratorPanel.class.getName(), WebAppPermissionWizardPanel.class.getName());
            getSequenceManager().setNext(WebAppPermissionWizardPanel.class.getName(), TaskXsltConfigurationWizardPanel.class.getName());
            getSequenceManager().setNextFinish(TaskXsltConfigurationWizardPanel.class.getName());
        } else if (formButton.isSelected()) {
            getSequenceManager().setNext(TaskGeneratorPanel.class.getName(), TaskPermissionPanel.class.getName());
            getSequenceManager().setNext(TaskPermissionPanel.class.getName(), TaskXsltConfigurationWizardPanel.class.getName());
            getSequenceManager().setNextFinish(TaskXsltConfigurationWizardPanel.class.getName());
        } else if(taskInfoButton.isSelected()){
            getSequenceManager().setNext(TaskGeneratorPanel.class.getName(), TaskPermissionPanel.class.getName());
            getSequenceManager().setNextFinish(TaskPermissionPanel.class.getName());
        }
    }

    @Override
    public WizardErrors validatePanel() {
        // validation not required for task selection
        return new WizardErrors();
    }

    @Override
    protected String getLangString(String keyString) {
        return TaskGeneratorClient.getLangString(keyString);
    }

    @Override
    protected String getLangString(String keyString, Object... params) {
        return TaskGeneratorClient.getLangString(keyString, params);
    }
}
