/*
 * Builds the right-click menus and double-click behaviour for organigram diagram elements,
 * choosing the action by the element's type. Resource links and workflow links offer actions that
 * show or edit another workflow; holding Control picks the edit action instead of the show action.
 * Resource-link targets and a workflow link parent's other link datas use direction UP, while that
 * parent's configured workflow links use DOWN. Labels and other elements open the general module
 * properties view. A double-click runs a lone target at once, and opens the same popup when there
 * is more than one target.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.tools;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.actions.GeneralModulePropertiesViewAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditAnotherWorkflowAction;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

public class OrganigramContextMenuViewTool extends AbstractContextMenuTool
{

   /**
    * Delegates to the static builder so that handleWorkflowLinkDoubleClick can show exactly the
    * same menu without needing an instance.
    */
   @Override
	protected void handlePopupTrigger(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement)
   {
      doPopupTrigger(e, drawSurface, drawElement);
   }

   //
   // The method which does the work of creating and showing the popup menu when it has been triggered.
   //

   private static void doPopupTrigger(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement)
   {
      // A new menu is built for every trigger, and show is reached on every path, including when
      // the chosen branch adds no item.
      ISPopupMenu thePopup = new ISPopupMenu();

      // Both label kinds are mapped to their parent element, so the properties view opens for the
      // labelled element rather than for the label itself.
      if (drawElement instanceof ResourceLink)
         addResourceLinkPopup(thePopup, e, drawSurface, (ResourceLink)drawElement);
      else if (drawElement instanceof WorkflowLink)
         addWorkflowLinkPopup(thePopup, e, drawSurface, (WorkflowLink)drawElement);
      else if (drawElement instanceof ConnectionLineLabel)
         addModulePopup(thePopup, drawSurface, ((ConnectionLineLabel)drawElement).getParent());
      else if (drawElement instanceof ElementLabel)
         addElementLabelPopup(thePopup, drawSurface, (ElementLabel)drawElement);
      else
         addModulePopup(thePopup, drawSurface, drawElement);

      thePopup.show(e);
   }

   private static void addElementLabelPopup(ISPopupMenu thePopup, DrawSurface drawSurface, ElementLabel elementLabel)
   {
      // A null label adds nothing, leaving the menu without this item.
      if (elementLabel != null)
         thePopup.addActionMenuItem(new GeneralModulePropertiesViewAction(drawSurface, elementLabel.getParent()));
   }

   /**
    * Adds one item per pool link data, each with direction UP, after a single separator. It is
    * public and static so that handleResourceLinkDoubleClick and other callers can fill their own
    * menu.
    */
   public static void addResourceLinkPopup(ISPopupMenu thePopup, MouseEvent e, DrawSurface drawSurface, ResourceLink resourceLink)
   {
      // The tag is read before any check, so the surface must have a current workflow identifier
      // even when no item ends up added.
      String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();

      ResourceLinkValue resourceLinkValue = (ResourceLinkValue)resourceLink.getDrawElementValue();

      if (resourceLinkValue != null
         && resourceLinkValue.getPoolLinksContainer().hasLinkDatas())
      {
         // The separator appears only when at least one pool link item follows it.
         thePopup.addSeparator();

         for (LinkData poolLinkData : resourceLinkValue.getPoolLinksContainer().getLinkDatas())
         {
            if (e.isControlDown())
               thePopup.addActionMenuItem(new EditAnotherWorkflowAction(poolLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
            else
               thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(poolLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
         }
      }
   }

   /**
    * Fills two groups taken from the link's parent element: its configured workflow links with
    * direction DOWN, then a separator, then its other link datas with direction UP.
    */
   private static void addWorkflowLinkPopup(ISPopupMenu thePopup, MouseEvent e, DrawSurface drawSurface, WorkflowLink workflowLink)
   {
      DrawElement workflowLinkParent = workflowLink.getParent();
      // The link lists live on the parent's value, not on the link itself, so the parent's value
      // must be an OrganigramDrawElementValue or null for this cast.
      OrganigramDrawElementValue workflowLinkParentDrawElementValue = (OrganigramDrawElementValue)workflowLinkParent.getDrawElementValue();

      if (workflowLinkParentDrawElementValue != null
         && workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().hasWorkflowLinks())
      {
         String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();

         for (WorkflowLinkData linkData : workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator())
         {
            if (e.isControlDown())
               thePopup.addActionMenuItem(new EditAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
            else
               thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
         }
      }

      // This separator is added even when the parent value is null or both groups are empty.
      thePopup.addSeparator();

      if (workflowLinkParentDrawElementValue != null
         && workflowLinkParentDrawElementValue.getLinkDataContainer().hasLinkDatas())
      {
         String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();

         for (LinkData linkData : workflowLinkParentDrawElementValue.getLinkDataContainer().getLinkDatas())
         {
            if (e.isControlDown())
               thePopup.addActionMenuItem(new EditAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
            else
               thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
         }
      }
   }

   private static void addModulePopup(ISPopupMenu thePopup, DrawSurface drawSurface, DrawElement drawElement)
   {
      // A null element, such as a connection line label without a parent, adds no item.
      if (drawElement != null)
         thePopup.addActionMenuItem(new GeneralModulePropertiesViewAction(drawSurface, drawElement));
   }

   /**
    * Unlike the popup, labels and plain elements open the properties view directly;
    * actionPerformed receives null because there is no action event to pass.
    */
   @Override
	protected void handleDoubleClick(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement)
   {
      if (drawElement instanceof ResourceLink)
         handleResourceLinkDoubleClick(e, drawSurface, (ResourceLink)drawElement);
      else if (drawElement instanceof WorkflowLink)
         handleWorkflowLinkDoubleClick(e, drawSurface, (WorkflowLink)drawElement);
      else if (drawElement instanceof ConnectionLineLabel)
         new GeneralModulePropertiesViewAction(drawSurface, ((ConnectionLineLabel)drawElement).getParent()).actionPerformed(null);
      else if (drawElement instanceof ElementLabel)
         new GeneralModulePropertiesViewAction(drawSurface, ((ElementLabel)drawElement).getParent()).actionPerformed(null);
      else
         new GeneralModulePropertiesViewAction(drawSurface, drawElement).actionPerformed(null);
   }

   /**
    * Worked cases: with 3 pool links a popup lists all 3; with exactly 1 its action runs at once;
    * with 0 links or a null value nothing happens.
    */
   public static void handleResourceLinkDoubleClick(MouseEvent e, DrawSurface drawSurface, ResourceLink drawElement)
   {
      String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();

      ResourceLinkValue resourceLinkValue = (ResourceLinkValue)drawElement.getDrawElementValue();

      // Null stands for "no pool links" here, and the next line turns that into a count of 0.
      ArrayList<LinkData> poolLinkDatas = (resourceLinkValue != null
         && resourceLinkValue.getPoolLinksContainer().hasLinkDatas()) ?
            resourceLinkValue.getPoolLinksContainer().getLinkDatas() : null;

      int numberOfPoolLinks = (poolLinkDatas == null) ? 0 : poolLinkDatas.size();

      if (numberOfPoolLinks > 1)
      {
         // This reuses the context-menu builder, so Control is read once more from the same event
         // when the items are created.
         ISPopupMenu thePopup = new ISPopupMenu();

         addResourceLinkPopup(thePopup, e, drawSurface, drawElement);
         thePopup.show(e);
      }
      else
      {
         LinkData linkData = null;

         // A count of 1 implies the list is non-null, so get(0) reads its only entry.
         if (numberOfPoolLinks == 1)
            linkData = poolLinkDatas.get(0);

         if (linkData != null)
         {
            if (e.isControlDown())
               new EditAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed(null);
            else
               new ShowAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed(null);
         }
      }
   }

   /**
    * Counts both link groups of the parent. With 1 workflow link and 1 other link the sum is 2 and
    * the full popup opens. With 1 and 0 the workflow link runs with DOWN. With 0 and 1 the other
    * link runs with UP. With 0 and 0, or a null parent value, nothing happens.
    */
   public static void handleWorkflowLinkDoubleClick(MouseEvent e, DrawSurface drawSurface, WorkflowLink workflowLink)
   {
      DrawElement workflowLinkParent = workflowLink.getParent();
      OrganigramDrawElementValue workflowLinkParentDrawElementValue = (OrganigramDrawElementValue)workflowLinkParent.getDrawElementValue();

      if (workflowLinkParentDrawElementValue != null)
      {
         int numberOfConfiguredWorkflowLinks = workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinksCount();
         int numberOfOtherLinkedOrganigrams = workflowLinkParentDrawElementValue.getLinkDataContainer().getLinkDataCount();

         if ((numberOfConfiguredWorkflowLinks + numberOfOtherLinkedOrganigrams) > 1)
         {
            // Passing the workflow link itself makes doPopupTrigger route it to
            // addWorkflowLinkPopup, which lists both groups.
            doPopupTrigger(e, drawSurface, workflowLink);
         }
         else
         {
            String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();

            // The sum here is at most 1, so at most one of these two branches can apply.
            if (numberOfConfiguredWorkflowLinks == 1)
            {
               // With exactly one configured workflow link, the first call to next yields that
               // single entry.
               WorkflowLinkData workflowLinkData = workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator().next();

               if (e.isControlDown())
                  new EditAnotherWorkflowAction(workflowLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN).actionPerformed(null);
               else
                  new ShowAnotherWorkflowAction(workflowLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN).actionPerformed(null);
            }
            else if (numberOfOtherLinkedOrganigrams == 1)
            {
               // With exactly one other linked organigram, get(0) is its only entry.
               ArrayList<LinkData> wlds = workflowLinkParentDrawElementValue.getLinkDataContainer().getLinkDatas();

               if (e.isControlDown())
                  new EditAnotherWorkflowAction(wlds.get(0), currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed(null);
               else
                  new ShowAnotherWorkflowAction(wlds.get(0), currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed(null);
            }
         }
      }
   }
}
