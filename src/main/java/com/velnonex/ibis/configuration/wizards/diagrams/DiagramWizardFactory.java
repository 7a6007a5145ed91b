/*
 * Picks the wizard or delegate class that matches a model's workflow type, for the copy, edit, new
 * and view modes. Each method tests the type in the same order: BPD, organigram, process map,
 * business object diagram, system diagram, technical workflow. The first test that matches wins.
 * An unmatched type raises a VelnonexException carrying an error key and the type, except in
 * createNewDiagramWizardDelegate, which returns null and leaves the error to its caller. Adding a
 * diagram type means extending every one of these chains.
 */
package com.velnonex.ibis.configuration.wizards.diagrams;

import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.wizards.diagrams.bpd.EditBPDWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.bpd.NewBPDWizardDelegate;
import com.velnonex.ibis.configuration.wizards.diagrams.bpd.ViewBPDWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.constraints.EditConstraintsDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.constraints.NewConstraintsDiagramWizardDelegate;
import com.velnonex.ibis.configuration.wizards.diagrams.constraints.ViewConstraintsDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.organigram.EditOrganigramDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.organigram.NewOrganigramDiagramWizardDelegate;
import com.velnonex.ibis.configuration.wizards.diagrams.organigram.ViewOrganigramDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.processmap.EditProcessMapDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.processmap.NewProcessMapDiagramWizardDelegate;
import com.velnonex.ibis.configuration.wizards.diagrams.processmap.ViewProcessMapDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.system.EditSystemDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.system.NewSystemDiagramWizardDelegate;
import com.velnonex.ibis.configuration.wizards.diagrams.system.ViewSystemDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.twf.EditTechnicalWorkflowWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.twf.NewTechnicalWorkflowWizardDelegate;
import com.velnonex.ibis.configuration.wizards.diagrams.twf.ViewTechnicalWorkflowWizard;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.WorkflowUtils;

public final class DiagramWizardFactory
{
   /**
    * Passes WizardMode.COPY explicitly, so wizardFinished in the edit base class also copies the
    * model's name into the workflow.
    */
   public static AbstractEditDiagramWizard createCopyInstance(WorkflowDialogModel model)
      throws VelnonexException
   {
      String workflowType = model.getWorkflowType();
      if (WorkflowUtils.isBPD(workflowType))
      {
         return new EditBPDWizard(WizardMode.COPY, model);
      }
      else if (WorkflowUtils.isOrganigram(workflowType))
      {
         return new EditOrganigramDiagramWizard(WizardMode.COPY, model);
      }
      else if (WorkflowUtils.isProcessMap(workflowType))
      {
         return new EditProcessMapDiagramWizard(WizardMode.COPY, model);
      }
      else if (WorkflowUtils.isBusinessObjectDiagram(workflowType))
      {
         // Business object diagrams are handled by the constraints wizard family in all four
         // methods.
         return new EditConstraintsDiagramWizard(WizardMode.COPY, model);
      }
      else if (WorkflowUtils.isSystemDiagram(workflowType))
      {
         return new EditSystemDiagramWizard(WizardMode.COPY, model);
      }
      else if (WorkflowUtils.isTechnical(workflowType))
      {
         return new EditTechnicalWorkflowWizard(WizardMode.COPY, model);
      }
      else
      {
         throw getUnknownWorkflowTypeException(workflowType);
      }
   }

   /**
    * Uses the single-argument constructors, so the mode is whatever each wizard class chooses by
    * default.
    */
   public static AbstractEditDiagramWizard createEditInstance(WorkflowDialogModel model)
      throws VelnonexException
   {
      String workflowType = model.getWorkflowType();
      if (WorkflowUtils.isBPD(workflowType))
      {
         return new EditBPDWizard(model);
      }
      else if (WorkflowUtils.isOrganigram(workflowType))
      {
         return new EditOrganigramDiagramWizard(model);
      }
      else if (WorkflowUtils.isProcessMap(workflowType))
      {
         return new EditProcessMapDiagramWizard(model);
      }
      else if (WorkflowUtils.isBusinessObjectDiagram(workflowType))
      {
         return new EditConstraintsDiagramWizard(model);
      }
      else if (WorkflowUtils.isSystemDiagram(workflowType))
      {
         return new EditSystemDiagramWizard(model);
      }
      else if (WorkflowUtils.isTechnical(workflowType))
      {
         return new EditTechnicalWorkflowWizard(model);
      }
      else
      {
         throw getUnknownWorkflowTypeException(workflowType);
      }
   }

   /**
    * Turns the null that createNewDiagramWizardDelegate returns for an unknown type into the same
    * exception the other factory methods throw.
    */
   public static NewDiagramWizard createNewInstance(WorkflowDialogModel model)
      throws VelnonexException
   {
      String workflowType = model.getWorkflowType();
      AbstractNewDiagramWizardDelegate delegate = createNewDiagramWizardDelegate(model);
      if (delegate == null)
      {
         throw getUnknownWorkflowTypeException(workflowType);
      }
      return new NewDiagramWizard(delegate);
   }

   /**
    * Returns null rather than throwing for an unknown or null-matching type, so callers that list
    * delegates must check for null.
    */
   public static AbstractNewDiagramWizardDelegate createNewDiagramWizardDelegate(WorkflowDialogModel model)
   {
      String workflowType = model.getWorkflowType();
      if (WorkflowUtils.isBPD(workflowType))
      {
         return new NewBPDWizardDelegate(model);
      }
      else if (WorkflowUtils.isOrganigram(workflowType))
      {
         return new NewOrganigramDiagramWizardDelegate(model);
      }
      else if (WorkflowUtils.isProcessMap(workflowType))
      {
         return new NewProcessMapDiagramWizardDelegate(model);
      }
      else if (WorkflowUtils.isBusinessObjectDiagram(workflowType))
      {
         return new NewConstraintsDiagramWizardDelegate(model);
      }
      else if (WorkflowUtils.isSystemDiagram(workflowType))
      {
         return new NewSystemDiagramWizardDelegate(model);
      }
      else if (WorkflowUtils.isTechnical(workflowType))
      {
         return new NewTechnicalWorkflowWizardDelegate(model);
      }
      return null;
   }

   public static AbstractViewDiagramWizard createViewInstance(WorkflowDialogModel model)
      throws VelnonexException
   {
      String workflowType = model.getWorkflowType();
      if (WorkflowUtils.isBPD(workflowType))
      {
         return new ViewBPDWizard(model);
      }
      else if (WorkflowUtils.isOrganigram(workflowType))
      {
         return new ViewOrganigramDiagramWizard(model);
      }
      else if (WorkflowUtils.isProcessMap(workflowType))
      {
         return new ViewProcessMapDiagramWizard(model);
      }
      else if (WorkflowUtils.isBusinessObjectDiagram(workflowType))
      {
         return new ViewConstraintsDiagramWizard(model);
      }
      else if (WorkflowUtils.isSystemDiagram(workflowType))
      {
         return new ViewSystemDiagramWizard(model);
      }
      else if (WorkflowUtils.isTechnical(workflowType))
      {
         return new ViewTechnicalWorkflowWizard(model);
      }
      else
      {
         throw getUnknownWorkflowTypeException(workflowType);
      }
   }

   /**
    * Builds but does not throw the exception, so callers write "throw
    * getUnknownWorkflowTypeException(...)". The type is passed as the message argument.
    */
   private static VelnonexException getUnknownWorkflowTypeException(String workflowType)
   {
      return new VelnonexException("DiagramWizard.Error.UnknownDiagramType", workflowType);
   }
}
