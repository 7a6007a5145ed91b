/*
 * Lets the rename action from the server module tree work on a technical workflow diagram, taking
 * the modules to rename from the draw surface selection. canPerform first asks the parent action,
 * then refuses when the diagram's workflow is reported blocked. The selection goes from selected
 * element IDs to draw elements. From those it keeps only technical workflow module shapes whose
 * module data is present and not blocked. It then looks up each module's node in the server module
 * tree. Nothing is selected unless the surface shows the head version of the workflow.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.tools;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.actions.ServerModuleRenameAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.utils.DiagramBlockedDetector;
import com.velnonex.ibis.configuration.workflowtool.utils.ModuleBlockedDetector;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RenameModuleInsideTechnicalWorkflowAction extends ServerModuleRenameAction {

   private final DrawSurface drawSurface;


   public RenameModuleInsideTechnicalWorkflowAction(DrawSurface aDrawSurface) {
      drawSurface = aDrawSurface;
   }


   @Override
   public boolean canPerform() {
      if (super.canPerform()) {
         // Assumes the draw surface has a current workflow tree node; the whole diagram's workflow
         // decides whether renaming is possible.
         I_Workflow workflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
         DiagramBlockedDetector detector = new DiagramBlockedDetector(workflow);
         return !detector.isBlocked();
      }

      return false;
   }


   /**
    * Supplies the parent rename action with tree nodes derived from the diagram selection instead
    * of a tree selection.
    */
   @Override
   public List<ModuleTreeNode> getModuleTreeNodes() {
      return getModuleTreeNodeList();
   }


   private List<ModuleTreeNode> getModuleTreeNodeList() {
      List<ModuleData> moduleDataList = getSelectedModuleDataList();
      List<ModuleTreeNode> moduleTreeNodes = new ArrayList<>(moduleDataList.size());

      for (ModuleData moduleData : moduleDataList) {
         // A module with no node in the server module tree gives null and is skipped, so the
         // result can be shorter than the module list.
         ModuleTreeNode treeNode = BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleTreeNode(moduleData);

         if (treeNode != null) {
            moduleTreeNodes.add(treeNode);
         }
      }

      return moduleTreeNodes;
   }


   private List<ModuleData> getSelectedModuleDataList() {
      // Any version other than the head yields an empty list, so nothing is offered for renaming
      // there.
      if (drawSurface.isWorkflowHeadVersion()) {
         List<DrawElement> drawElements = getSelectedDrawElements(drawSurface);
         List<ModuleData> moduleDataList = new ArrayList<>(drawElements.size());

         for (DrawElement drawElement : drawElements) {
            if (drawElement instanceof TechnicalWorkflowModule) {
               TechnicalWorkflowModule technicalWorkflowModule = (TechnicalWorkflowModule)drawElement;
               // The cast requires every module shape to carry a
               // TechnicalWorkflowDrawElementValue; any other value type throws
               // ClassCastException.
               TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue)technicalWorkflowModule.getDrawElementValue();
               ModuleData moduleData = drawElementValue.getModuleData();

               if (moduleData != null) {
                  ModuleBlockedDetector detector = new ModuleBlockedDetector(moduleData);

                  // Blocked modules are left out silently rather than reported.
                  if (!detector.isBlocked()) {
                     moduleDataList.add(moduleData);
                  }
               }
            }
         }

         return moduleDataList;
      }

      return Collections.emptyList();
   }


   private List<DrawElement> getSelectedDrawElements(DrawSurface aDrawSurface) {
      List<String> ids = aDrawSurface.getIDsOfTheCurrentlySelectedElements();
      // With zero or several selected IDs the list stays empty; for example, two selected shapes
      // give no modules and so nothing to rename.
      List<DrawElement> drawElements = new ArrayList<>(ids.size());

      // Currently only renaming of a single element is allowed.
      if (ids.size() == 1) {
         String drawElementId = ids.get(0);
         DrawElement drawElement = aDrawSurface.getModel().getDrawElementById(drawElementId);

         // An ID with no matching element in the model is dropped.
         if (drawElement != null) {
            drawElements.add(drawElement);
         }
      }

      return drawElements;
   }
}
