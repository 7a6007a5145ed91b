/*
 * Supplies the type-specific parts of a new-diagram wizard: the type name, the icon path, the
 * panel that follows the general settings and a component name. It also builds the resulting
 * workflow. All panels share one WorkflowDialogModel. When the wizard finishes, wizardFinished
 * turns that model into a fresh DefaultWorkflow that getNewWorkflow returns afterwards.
 */
package com.velnonex.ibis.configuration.wizards.diagrams;

import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.DiagramGeneralWizardPanel;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.DiagramMetadataWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.utils.workflow.DefaultWorkflow;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_Workflow;

public abstract class AbstractNewDiagramWizardDelegate
{
   private final WorkflowDialogModel model;
   /**
    * Stays null until wizardFinished runs, so getNewWorkflow returns null before then.
    */
   private DefaultWorkflow fNewWorkflow;

   public AbstractNewDiagramWizardDelegate(WorkflowDialogModel model)
   {
      this.model = model;
   }

   protected final WorkflowDialogModel getWorkflowModel()
   {
      return model;
   }

   public abstract String getDiagramTypName();

   public abstract String getImageIconPath();

   protected abstract AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel();

   protected DiagramMetadataWizardPanel getMetadataPanel()
   {
      return new DiagramMetadataWizardPanel(getWorkflowModel());
   }

   protected DiagramGeneralWizardPanel getGeneralSettingsPanel()
   {
      return new DiagramGeneralWizardPanel(getWorkflowModel());
   }

   /**
    * Names the workflow after the default-language text of the model's name, then fills it in
    * createWorkflow.
    */
   protected void wizardFinished()
   {
      String wfName = getWorkflowModel().getWorkflowName().getDefaultLanguageText();
      fNewWorkflow = new DefaultWorkflow(wfName);
      createWorkflow(fNewWorkflow);
   }

   public I_Workflow getNewWorkflow()
   {
      return fNewWorkflow;
   }

   /**
    * Fills a workflow from the model: the status is always "new", the checkout user is the empty
    * string, and the group and the workflow both take the model's workflow type.
    */
   protected void createWorkflow(I_Workflow newWorkflow)
   {
      newWorkflow.getTranslatableName().setValues(model.getWorkflowName());
      DefaultWorkflowGroup group = new DefaultWorkflowGroup(model.getWorkflowGroup().getDefaultLanguageText(), model.getWorkflowType());
      group.getTranslatableName().setAdditionalLanguageTexts(model.getWorkflowGroup().getAdditionalLanguagesAsMapProperty());
      newWorkflow.setStatus("new");
      newWorkflow.setType(model.getWorkflowType());
      newWorkflow.setResponsibleForDiagram(model.getResponsible());
      newWorkflow.setCheckoutUser("");
      newWorkflow.getTranslatableComment().setValues(model.getComment(), true);
      newWorkflow.setGroup(group);
      newWorkflow.getMetadata().setProperties(model.getMetadata());
   }

   /**
    * Returns the diagram type name, so anything that shows the delegate through toString displays
    * that name.
    */
   @Override
   public String toString()
   {
      return getDiagramTypName();
   }

   public abstract String getComponentName();
}
