/*
 * Opens a dialog to set a resource link on a diagram element and writes the chosen type,
 * properties, linked resources and processing rules into it. perform stops with a traced error
 * unless the element is a ResourceLinkParentDrawElement and at least one linkable resource name
 * exists. The dialog is seeded with the existing link's value, or with null when there is none.
 * After a confirmed dialog, a missing link is created and added to the surface, and its value is
 * filled in. The model is then updated and all local workflows are saved.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramLinkableResources;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;

public class EditResourceSettingsAction extends AbstractToolsetAction {

   private static final IBISTracer Tracer = IBISTracer.getTracer(EditResourceSettingsAction.class);

   private DrawSurface drawSurface = null;
   private DrawElement resourceLinkParent = null;
   
   /**
    * @param drawSurface
    * @param resourceLinkParent
    */
   public EditResourceSettingsAction(DrawSurface drawSurface, DrawElement resourceLinkParent) {
      this.drawSurface = drawSurface;
      this.resourceLinkParent = resourceLinkParent;

      setName(getLangString("SystemDiagram.linkedresources.edit.menu"));
   }

   @Override
   public void perform(ActionEvent e) throws VelnonexException {
      // instanceof is false for null, so a missing element takes this same early return.
      if (!(resourceLinkParent instanceof ResourceLinkParentDrawElement)) {
         Tracer.error("Could not open the resources settings dialog. No draw element given!");
         return;
      }

      String[] availableResourceNames = getAvailableResourceTypes();
      if (availableResourceNames == null || availableResourceNames.length == 0) {
         Tracer.error("Could not open the resources settings dialog. No resources exist!");
         return;
      }

      ResourceLink resourceLink = ((ResourceLinkParentDrawElement) resourceLinkParent).getAnchoredChildren().getResourceLink();

      // With no link yet, the dialog receives null instead of a value.
      ResourceLinkValue resourceLinkValue = resourceLink == null ? null : (ResourceLinkValue) resourceLink.getDrawElementValue();

      EditResourceSettingsDialog dialog = new EditResourceSettingsDialog(drawSurface, availableResourceNames, resourceLinkValue,
            "EditResource");
      dialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.SystemdiagramResourceSettingsDialogBounds);
      dialog.setVisible(true);

      if (dialog.isCanceled()) {
         return;
      }
      
      // The link is created only after the dialog was confirmed, so cancelling never leaves a new
      // link on the surface. The new value is attached before addDrawElement, so the element is
      // added already holding its value.
      if (resourceLink == null) {
         resourceLinkValue = new ResourceLinkValue();
   
         resourceLink = new ResourceLink(resourceLinkParent);
         resourceLink.setDrawElementValue(resourceLinkValue);
   
         drawSurface.addDrawElement(resourceLink, null, true);
      }

      resourceLinkValue.setResourceType(dialog.getResourceType());
      resourceLinkValue.setProperties(dialog.getProperties());
      // This runs before setLinkedResources, so it reads the list that getResourcesLinked returns
      // before this edit.
      ArrayList<String> linkedResources = getResourceReload(resourceLink, dialog);
      resourceLinkValue.setLinkedResources(linkedResources);
      
      resourceLinkValue.setProcessingRuleList(dialog.getProcessingRuleList());

      // The model update comes before the save, so the save runs after the edited link is in the
      // model.
      drawSurface.getModel().update(resourceLink);

      //save the diagram right away.
      BasePanel.getWorkflowPanel().saveAllLocalWorkflows(true);
   }

   private String[] getAvailableResourceTypes() {
      return SystemDiagramLinkableResources.getInstance().getLinkableResourceNames();
   }

   /**
    * calculate the reloadable resourcelist from the resource-dialog
    * 
    * @param resourceLink
    * @param dialog
    * 
    * @return the list of reloadable resources.
    */
   private ArrayList<String> getResourceReload(ResourceLink resourceLink, EditResourceSettingsDialog dialog) {
      // The link's current list is copied, so the set operations below work on the copy.
      ArrayList<String> resourceLinkArrayList = new ArrayList<String>(
            ((ResourceLinkValue) resourceLink.getDrawElementValue()).getResourcesLinked());

      // The set merges the dialog's selected modules with the resources already linked and drops
      // duplicates. The returned list takes the HashSet's order, not insertion order.
      HashSet<String> resourceSet = new HashSet<String>();
      //collect the selected modules of the dialog and the resources already linked.
      resourceSet.addAll(dialog.getSelectedModules());
      resourceSet.addAll(resourceLinkArrayList);

      int size = dialog.moduleCheckBoxes.size();
      // Each checkbox fixes the final state of its own name: checked adds it, unchecked removes it
      // if present. Names without a checkbox keep whatever the merge gave them. Example: linked
      // {B, C}, selected {A}, checkbox A checked, checkbox B unchecked, and no checkbox for C; the
      // merge gives {A, B, C}, and the loop removes B, leaving {A, C}.
      for (int i = 0; i < size; i++) {
         //add or remove all selected/deselected items.
         if (dialog.moduleCheckBoxes.get(i).isSelected()) {
            resourceSet.add(dialog.moduleCheckBoxes.get(i).getText());
         } else if (!dialog.moduleCheckBoxes.get(i).isSelected() && resourceSet.contains(dialog.moduleCheckBoxes.get(i).getText())) {
            resourceSet.remove(dialog.moduleCheckBoxes.get(i).getText());
         }
      }
      return new ArrayList<String>(resourceSet);
   }

   /* (non-Javadoc)
    * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#canPerform()
    */
   @Override
   public boolean canPerform() {
      return super.canPerform();
   }
}
