package com.velnonex.ibis.configuration.wizards.diagrams;

import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;

/**
 * Abstract base class for a view diagram wizard.
 *
 */
public abstract class AbstractViewDiagramWizard extends AbstractEditDiagramWizard
{
   /**
    * Stays false unless switchToEditMode has run.
    */
   private boolean fIsWwitchToEditModeRequested = false;

   protected AbstractViewDiagramWizard(WorkflowDialogModel model)
   {
      super(WizardMode.VIEW, model);
   }

   @Override
   public String getWizardTitle()
   {
      return BasePanel.getLangString("ViewWorkflowPropertiesTitle");
   }

   /**
    * Returns true by default. Subclasses may override it.
    */
   protected boolean shouldSwitchToEditMode()
   {
      return true;
   }

   protected void switchToEditMode()
   {
      // The flag is set before cancelling, so it is already true when the cancelled dialog
      // returns.
      fIsWwitchToEditModeRequested = true;
      getNavigator().cancelWizard(false);
   }

   public boolean isSwitchToEditModeRequested()
   {
      return fIsWwitchToEditModeRequested;
   }

   @Override
   protected void wizardFinished()
   {
      // diagram properties cannot be edited using view wizard, so nothing to do here
   }
}
