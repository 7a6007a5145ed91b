/*
 * Edits a property that names a workflow together with a module, stored as one string of the form
 * workflow@@@module. setValue splits that string into two fields and shows both in the text field,
 * getValue joins them again, and editing runs a two-page module editor wizard that reads and
 * writes the same two fields through a ModulePropertyHandler. The clear button empties both fields
 * after a confirmation, and both edit and clear fire a property change.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorChooseModulePanel;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorPanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JOptionPane;
import javax.swing.JTable;

public class WorkflowSelectPropertyEditor extends ComplexEditor {

    /**
     * Both fields are null when no selection is held; setValue sets and clears them together.
     */
    private String workflowName;
    private String moduleNameAndId;

    public WorkflowSelectPropertyEditor() {
        super();
        getEditButton().setVisible(true);
        getEditButton().setEnabled(true);
        getEditButton().setToolTipText(BasePanel.getLangString("PropertyEditorWorkflowSelect.workflowselect.tooltip"));

        getClearButton().setVisible(true);
        getClearButton().setEnabled(true);
        getClearButton().setToolTipText(BasePanel.getLangString("PropertyEditorWorkflowSelect.clear.tooltip"));

    }

    @Override
    public Object getValue() {
        // An empty string is returned unless both parts are set, so a half-filled selection is not
        // reported.
        if (StringUtil.isSet(workflowName) && StringUtil.isSet(moduleNameAndId)) {
            return workflowName + "@@@" + moduleNameAndId;
        }
        return "";
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        if (value instanceof String && StringUtil.isSet((String) value)) {
            String valueString = (String) value;
            // Example: "Orders@@@Billing" gives idx 6, workflowName "Orders" and moduleNameAndId
            // from index 9, "Billing"; a second "@@@" would stay inside the module part.
            int idx = valueString.indexOf("@@@");
            workflowName = valueString.substring(0, idx);
            moduleNameAndId = valueString.substring(idx + 3);
            getTextField().setText(BasePanel.getLangString("ValidationWorkflowSelectedWorkflow") + " " + workflowName + ", " + BasePanel.getLangString("ValidationWorkflowSelectedModule") + " " + moduleNameAndId);
        } else {
            // Null, empty and non-String values all reset both parts and blank the text.
            workflowName = null;
            moduleNameAndId = null;
            getTextField().setText("");
        }
    }

    @Override
    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // Rendering goes through setValue, so drawing a cell overwrites this editor's selected
        // workflow and module with that cell's value.
        setValue(value);
        getTextField().setBorder(null);

        getTextField().setBackground(
                ((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));

        return editor;
    }

    public ModuleEditorWizard createDialog(ModulePropertyHandler mph) {

        return new ModuleEditorWizard(mph, WizardMode.EDIT);
    }

    @Override
    protected void editDialog() {
        // The old value is captured before the wizard runs so the change event can carry it.
        Object oldValue = super.getValue();
        ModulePropertyHandler mph = new ModulePropertyHandler();
        // The handler seeds the wizard with the current selection; after the wizard it is read
        // back for the new one.
        mph.setProperty("WorkflowName", workflowName);
        mph.setProperty("ModuleNameAndId", moduleNameAndId);

        WorkflowConnectorPanel workflowConnectorPanel = new WorkflowConnectorPanel();
        workflowConnectorPanel.setTitle(BasePanel.getLangString("PropertyEditorWorkflowSelect.workflowselect.title"));
        workflowConnectorPanel.setDescription(BasePanel.getLangString("PropertyEditorWorkflowSelect.workflowselect.description"));

        WorkflowConnectorChooseModulePanel workflowConnectorChooseModulePanel = new WorkflowConnectorChooseModulePanel();
        workflowConnectorChooseModulePanel.setI18nKeyDialogTitle("PropertyEditorWorkflowSelect.moduleselect.title");
        workflowConnectorChooseModulePanel.setI18nKeyDialogDescription("PropertyEditorWorkflowSelect.moduleselect.description");
        workflowConnectorChooseModulePanel.setTitle(BasePanel.getLangString("PropertyEditorWorkflowSelect.moduleselect.title"));
        workflowConnectorChooseModulePanel.setDescription(BasePanel.getLangString("PropertyEditorWorkflowSelect.moduleselect.description"));

        ModuleEditorWizard moduleEditorWizard = createDialog(mph);
        moduleEditorWizard.addPanel(WorkflowConnectorPanel.class.getName(), workflowConnectorPanel);
        moduleEditorWizard.addPanel(WorkflowConnectorChooseModulePanel.class.getName(), workflowConnectorChooseModulePanel);
        moduleEditorWizard.setFirst();
        moduleEditorWizard.setPreferredSize(new Dimension(600, 500));
        workflowConnectorPanel.hideCommunicationModePanel(true);

        moduleEditorWizard.showAsDialog("");

        // Only a finished wizard changes the value; otherwise the editor keeps its previous
        // selection and fires nothing.
        if (moduleEditorWizard.finished()) {


            String workflow = mph.getProperty("WorkflowName");
            String moduleAndId = mph.getProperty("ModuleNameAndId");

            // If the wizard leaves either part unset, the value becomes empty rather than partial.
            if (StringUtil.isSet(workflow) && StringUtil.isSet(moduleAndId)) {
                setValue(workflow + "@@@" + moduleAndId);
            } else {
                setValue("");
            }

            firePropertyChange(oldValue, getValue());
        }
    }

    @Override
    protected void openDialog() {
        return;
    }

    @Override
    protected void clearDialog() {
        // Only a YES answer clears; the old combined string is passed as the old value and null as
        // the new one.
        if (IBISMessage.getInstance().showQuestion(getOwner(), BasePanel.getLangString("PropertyEditorWorkflowSelect.clear.question")) == JOptionPane.YES_OPTION) {
            Object old = getValue();
            setValue(null);
            firePropertyChange(old, null);
        }
    }
}
