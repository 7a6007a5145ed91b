/*
 * Lets a BPD task be linked to a start module inside a workflow, using one read-only row with a
 * browse button and a remove button. setUIFieldsFrom copies the task's script into
 * selectedStartModuleInWorkflow and renders it as readable text. The browse action opens a
 * two-page module editor wizard seeded from that value and replaces it when the wizard returns a
 * new choice. setUIFieldsTo writes the value back as the task's script with a fixed script
 * language, or clears both. The raw value is what gets saved, while the text field only shows a
 * derived label, so the two have to be updated together.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.bpdtask;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorChooseModulePanel;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorPanel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.WorkflowSelectProperty;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class SelectStartModuleInWorkflowPane extends DialogPanel {

  private static final long serialVersionUID = 1L;

  /**
   * Read-only display of the chosen workflow and module. Its text is derived and never written
   * back to the task, but whether it is empty drives the remove button.
   */
  protected IBISJTextField selectedStartModuleInWorkflowField;
  protected BrowsableTextComponent selectedStartModuleInWorkflowComponent;
  protected String selectedStartModuleInWorkflow; // raw value stored as the task script

  /**
   * Enabled only while the display field holds text, which the document listener below keeps in
   * step.
   */
  protected IBISImageButton removeSelectedStartModuleInWorkflowButton;

  public SelectStartModuleInWorkflowPane() {
    selectedStartModuleInWorkflowField = IBISComponentFactory.createTextField("", 30).withName("SelectedStartModuleInWorkflow");
    selectedStartModuleInWorkflowField.setEditable(false);
    // Every document change re-evaluates the remove button, including the clear done by the remove
    // button and the text set by setAsHumanReadableWorkflowAndModule.
    selectedStartModuleInWorkflowField.getDocument().addDocumentListener(new DocumentListener() {
      
      @Override
      public void insertUpdate(DocumentEvent e) {
        actualizeDeleteButton();
      }
      
      @Override
      public void removeUpdate(DocumentEvent e) {
        actualizeDeleteButton();
      }
      
      @Override
      public void changedUpdate(DocumentEvent e) {
        actualizeDeleteButton();
      }
      
      private void actualizeDeleteButton() {
        // The remove button is assigned later in the constructor, but this only runs on text
        // changes, and none happen before that assignment.
        removeSelectedStartModuleInWorkflowButton.setEnabled(StringUtil.isSet(selectedStartModuleInWorkflowField.getText()));
      }
    });
    selectedStartModuleInWorkflowComponent = new BrowsableTextComponent(
        selectedStartModuleInWorkflowField,
        getLangString(""),
        new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // The stored raw value, not the display text, seeds the selector, so the wizard opens
            // on the previous workflow and module.
            String previousWorkflowAndModuleWithId = selectedStartModuleInWorkflow;
            String newWorkflowAndModuleWithId = openStartModuleInWorkflowSelector(previousWorkflowAndModuleWithId);
            // The stored value is replaced only when the selector returns a value that differs by
            // equals(). A null result (wizard not finished) keeps the stored value.
            if (newWorkflowAndModuleWithId != null && !newWorkflowAndModuleWithId.equals(previousWorkflowAndModuleWithId)) {
              selectedStartModuleInWorkflow = newWorkflowAndModuleWithId;
              setAsHumanReadableWorkflowAndModule(newWorkflowAndModuleWithId);
            }
          }
        }
    );

    removeSelectedStartModuleInWorkflowButton = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16, getLangString("BPD.AdditionalTaskSettings.Script.AssignedWorkflowStartModule.Remove.Tooltip"), new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        // A yes answer from showQuestion counts as confirmation. Clearing the text fires the
        // document listener, which disables this button again.
        if (IBISMessage.getInstance().showQuestion(selectedStartModuleInWorkflowField, getLangString("BPD.AdditionalTaskSettings.Script.AssignedWorkflowStartModule.Remove.Question")) == JOptionPane.YES_OPTION) {
          selectedStartModuleInWorkflowField.setText("");
          // Clearing the raw value as well makes setUIFieldsTo remove both the script and the
          // script language from the task.
          selectedStartModuleInWorkflow = null;
        }
      }
    }).withName("RemoveSelectedStartModuleInWorkflow");
    // Starts disabled because the field starts empty and no document event has fired yet.
    removeSelectedStartModuleInWorkflowButton.setEnabled(false);
    
    JPanel selectStartModuleComponentContainer = new JPanel(new BorderLayout());
    selectStartModuleComponentContainer.add(selectedStartModuleInWorkflowComponent, BorderLayout.CENTER);
    selectStartModuleComponentContainer.add(removeSelectedStartModuleInWorkflowButton, BorderLayout.EAST);
    // The browse component and the remove button share one labelled row, with the button pinned to
    // the east edge.
    addAsRow("BPD.AdditionalTaskSettings.Script.AssignedWorkflowStartModule", selectStartModuleComponentContainer);
    
  }

  public void setUIFieldsFrom(BPMNTask moduleSpecificDataObject) {
    // An unset script leaves the display text as it is, since setAsHumanReadableWorkflowAndModule
    // only writes text for a set value.
    selectedStartModuleInWorkflow = moduleSpecificDataObject.getScript();
    setAsHumanReadableWorkflowAndModule(moduleSpecificDataObject.getScript());
  }

  public void setUIFieldsTo(BPMNTask moduleSpecificDataObject) {
    // Any value that StringUtil.isSet rejects counts as no selection, and both script fields are
    // then cleared rather than left at older values.
    if (StringUtil.isSet(selectedStartModuleInWorkflow)) {
      moduleSpecificDataObject.setScriptLanguage("velnonex:TechnicalWorkflow");
      moduleSpecificDataObject.setScript(selectedStartModuleInWorkflow);
    } else {
      moduleSpecificDataObject.setScriptLanguage(null);
      moduleSpecificDataObject.setScript(null);
    }
  }

  /* package */ void setAsHumanReadableWorkflowAndModule(String workflowAndModuleWithId) {
    // The raw value is split through WorkflowSelectProperty into a workflow name and a module name
    // with id. For workflow W and module M, the field reads: the localized workflow label, a
    // space, W, a comma and space, the localized module label, a space, and M.
    if (StringUtil.isSet(workflowAndModuleWithId)) {
      WorkflowSelectProperty selectedWorkflowAndModuleProperty = new WorkflowSelectProperty("Dummy", workflowAndModuleWithId);
      String workflowName = selectedWorkflowAndModuleProperty.getWorkflowName();
      String moduleWithId = selectedWorkflowAndModuleProperty.getModuleNameAndId();
      String text = 
          BasePanel.getLangString("ValidationWorkflowSelectedWorkflow") + " " + workflowName + ", " + 
          BasePanel.getLangString("ValidationWorkflowSelectedModule") + " " + moduleWithId;
      selectedStartModuleInWorkflowField.setText(text);
    }
  }

  /* package */ String openStartModuleInWorkflowSelector(String previousWorkflowAndModuleWithId) {
    // Both stay null when nothing is stored, so the wizard starts with no preselection.
    String previousWorkflow = null;
    String previousModuleAndId = null;
    if (StringUtil.isSet(previousWorkflowAndModuleWithId)) {
      WorkflowSelectProperty selectedWorkflowAndModuleProperty = new WorkflowSelectProperty("Dummy", previousWorkflowAndModuleWithId);
      previousWorkflow = selectedWorkflowAndModuleProperty.getWorkflowName();
      previousModuleAndId = selectedWorkflowAndModuleProperty.getModuleNameAndId();
    }
    ModulePropertyHandler mph = new ModulePropertyHandler();
    // The property handler is the wizard's shared state: it carries the previous choice in and the
    // new choice out under the same two keys.
    mph.setProperty("WorkflowName", previousWorkflow);
    mph.setProperty("ModuleNameAndId", previousModuleAndId);
    
    WorkflowConnectorPanel workflowConnectorPanel = new WorkflowConnectorPanel();
    workflowConnectorPanel.setTitle(BasePanel.getLangString("BPD.AdditionalTaskSettings.Script.AssignedWorkflowStartModule.workflowselect.title"));
    workflowConnectorPanel.setDescription(BasePanel.getLangString("BPD.AdditionalTaskSettings.Script.AssignedWorkflowStartModule.workflowselect.description"));

    WorkflowConnectorChooseModulePanel workflowConnectorChooseModulePanel = new WorkflowConnectorChooseModulePanel();
    workflowConnectorChooseModulePanel.setI18nKeyDialogTitle("BPD.AdditionalTaskSettings.Script.AssignedWorkflowStartModule.moduleselect.title");
    workflowConnectorChooseModulePanel.setI18nKeyDialogDescription("BPD.AdditionalTaskSettings.Script.AssignedWorkflowStartModule.moduleselect.description");
    workflowConnectorChooseModulePanel.setTitle(BasePanel.getLangString("BPD.AdditionalTaskSettings.Script.AssignedWorkflowStartModule.moduleselect.title"));
    workflowConnectorChooseModulePanel.setDescription(BasePanel.getLangString("BPD.AdditionalTaskSettings.Script.AssignedWorkflowStartModule.moduleselect.description"));
    
    ModuleEditorWizard moduleEditorWizard = new ModuleEditorWizard(mph, WizardMode.EDIT);
    // Pages are registered under their class names, with the workflow page added before the module
    // page.
    moduleEditorWizard.addPanel(WorkflowConnectorPanel.class.getName(), workflowConnectorPanel);
    moduleEditorWizard.addPanel(WorkflowConnectorChooseModulePanel.class.getName(), workflowConnectorChooseModulePanel);
    
    moduleEditorWizard.setFirst();
    moduleEditorWizard.setPreferredSize(new Dimension(600,500));
    // Only the workflow and module choice matter here, so the communication mode part of the
    // workflow page is hidden before the wizard is shown.
    workflowConnectorPanel.hideCommunicationModePanel(true);
    moduleEditorWizard.showAsFrame("", true);
    
    // If the wizard was not finished, or either property is unset afterwards, null is returned and
    // the caller keeps the stored value.
    if (moduleEditorWizard.finished()) {
      String workflow = mph.getProperty("WorkflowName");
      String moduleAndId = mph.getProperty("ModuleNameAndId");
      if (StringUtil.isSet(workflow) && StringUtil.isSet(moduleAndId)) {
        WorkflowSelectProperty workflowSelectProperty = new WorkflowSelectProperty();
        // The workflow and module with id are recombined into the single raw string that
        // setUIFieldsTo stores as the task script.
        workflowSelectProperty.setWorkflowNameAndModuleNameWithId(workflow, moduleAndId);
        return workflowSelectProperty.getStringValue();
      }
    }
    return null;
  }

  
}
