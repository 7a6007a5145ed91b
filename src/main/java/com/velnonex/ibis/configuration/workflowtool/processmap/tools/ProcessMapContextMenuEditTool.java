/*
 * Builds the context menu and handles double clicks for elements on a process-map surface.
 * handlePopupTrigger picks one builder by the clicked element's kind. Connection lines and their
 * labels share one menu, and element labels edit their parent. Workflow links list edit, remove
 * and navigation entries for each stored link, resource links reuse the view tool's menu, and
 * anything else gets a menu driven by the selection. That menu depends on how many elements are
 * selected and offers creation, connect or disconnect, properties, style and arrange entries ahead
 * of the clipboard commands. Double clicks open the properties editor, except on resource and
 * workflow links, which the view tool handles.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.tools;

import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.actions.GeneralModulePropertiesEditAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.actions.ChooseRepositoryImageAction;
import com.velnonex.ibis.configuration.workflowtool.designer.actions.RemoveConnectionLineAction;
import com.velnonex.ibis.configuration.workflowtool.designer.actions.RestoreOriginalRepositoryImageSizeAction;
import com.velnonex.ibis.configuration.workflowtool.designer.arrange.ArrangeDrawElementsUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.StyleableDrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.actions.WorkflowLinkEditAction;
import com.velnonex.ibis.configuration.workflowtool.links.actions.WorkflowLinkRemoveAction;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapBaseDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapConnectionLineType;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.processmap.actions.ConnectProcessMapElementsAction;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditAnotherWorkflowAction;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JMenu;

public class ProcessMapContextMenuEditTool extends AbstractContextMenuTool {

   @Override
   protected void handlePopupTrigger(final MouseEvent e, DrawSurface drawSurface, DrawElement drawElement) {
      // One popup is built per trigger and shown once at the end; each branch only adds items to
      // it.
      final ISPopupMenu thePopup = new ISPopupMenu();

      // The first matching kind wins, so an element that is several of these kinds gets the
      // earliest menu.
      if (drawElement instanceof ConnectionLine) {
         addConnectionLinePopup(thePopup,e,drawSurface,(ConnectionLine)drawElement);
      } else if (drawElement instanceof ConnectionLineLabel) {
         // A click on a line label builds the menu of the line that owns it.
         addConnectionLinePopup(thePopup,e,drawSurface,((ConnectionLineLabel)drawElement).getParent());
      } else if (drawElement instanceof ElementLabel) {
         addElementLabelPopup(thePopup, drawSurface, (ElementLabel)drawElement);
      } else if (drawElement instanceof WorkflowLink) {
         addWorkflowLinkPopup(e,thePopup,drawSurface, (WorkflowLink)drawElement);
      } else if(drawElement instanceof ResourceLink) {
         ProcessMapContextMenuViewTool.addResourceLinkPopup(thePopup,e,drawSurface, (ResourceLink)drawElement);
      } else {
         // A null element fails every instanceof test and also lands here, which is why
         // addModulePopup checks for null; the surface is cast to ProcessMapBaseDrawSurface.
         addModulePopup(thePopup, e, (ProcessMapBaseDrawSurface)drawSurface, drawElement);
      }

      thePopup.show(e);
   }

   /**
    * Static: every entry is built from the link's parent value, not from the link itself.
    */
   private static void addWorkflowLinkPopup(final MouseEvent e, ISPopupMenu thePopup, DrawSurface drawSurface, WorkflowLink workflowLink) {
      DrawElement workflowLinkParent = workflowLink.getParent();
      // The cast assumes the link's parent carries a ProcessMapDrawElementValue.
      ProcessMapDrawElementValue workflowLinkParentDrawElementValue = (ProcessMapDrawElementValue)workflowLinkParent.getDrawElementValue();

      // Edit and Remove submenus appear only when the parent supports workflow links and reports
      // having some; each WorkflowLinkData gets one entry in each submenu.
      if(workflowLinkParentDrawElementValue instanceof WorkflowLinkDataSupport &&
            workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().hasWorkflowLinks()) {
         JMenu editWorkflowSubmenu = thePopup.addMenu("DiagramLink.Edit");
         JMenu removeWorkflowLinkSubmenu = thePopup.addMenu("DiagramLink.Remove");

         for(WorkflowLinkData workflowLinkData : workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator()) {
            editWorkflowSubmenu.add(new WorkflowLinkEditAction(drawSurface, workflowLink, workflowLinkData));
            removeWorkflowLinkSubmenu.add(new WorkflowLinkRemoveAction(drawSurface, workflowLink, workflowLinkData));
         }
      }

      // Added whatever the groups around it produce, even when both are empty.
      thePopup.addSeparator();

      if(workflowLinkParentDrawElementValue instanceof LinkDataSupport &&
            workflowLinkParentDrawElementValue.getLinkDataContainer().hasLinkDatas()) {
         // Each navigation entry gets the current workflow's tag and Direction.UP.
         String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();

         for(LinkData linkData: workflowLinkParentDrawElementValue.getLinkDataContainer().getLinkDatas()) {
            // Ctrl held while opening the menu turns each show entry into an edit entry for the
            // same link.
            if(e.isControlDown()) {
               thePopup.addActionMenuItem(
                     new EditAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
            } else {
               thePopup.addActionMenuItem(
                     new ShowAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
            }
         }
      }
   }

   private void addElementLabelPopup(ISPopupMenu thePopup, DrawSurface drawSurface, ElementLabel elementLabel) {
      if(elementLabel != null) {
         // Editing a label opens the properties of the element it belongs to.
         thePopup.addActionMenuItem(new GeneralModulePropertiesEditAction(drawSurface, elementLabel.getParent()));
      }
   }

   /**
    * Takes a ConnectionDrawElement because label clicks pass the label's parent, not a
    * ConnectionLine.
    */
   private void addConnectionLinePopup(ISPopupMenu thePopup, MouseEvent e, DrawSurface drawSurface, ConnectionDrawElement connectionLine) {
      thePopup.addActionMenuItem(new RemoveConnectionLineAction(drawSurface, connectionLine));
      thePopup.addSeparator();

      // The line is the context for the creation entries, just as the clicked element is in the
      // module menu.
      addCreateNewElementMenu(thePopup, e, drawSurface, connectionLine);

      thePopup.addActionMenuItem(new GeneralModulePropertiesEditAction(drawSurface, connectionLine));
      thePopup.addSeparator();
      thePopup.addCommandMenuItem(drawSurface, "SelectAll");
   }

   private void addModulePopup(ISPopupMenu thePopup, MouseEvent e, ProcessMapBaseDrawSurface drawSurface, DrawElement drawElement) {
      SelectionModel selectionModel = drawSurface.getSelectionModel();
      // The same list is used for the two-element case and handed to the style and arrange
      // helpers.
      ArrayList<DrawElement> selectedDrawElements = selectionModel.getAll();

      // Creation entries appear only when nothing is selected.
      if(selectionModel.size() == 0) {
         addCreateNewElementMenu(thePopup, e, drawSurface, drawElement);
         thePopup.addSeparator();
      }

      // With exactly two selected, the first in list order is the source and the second the
      // target. An existing line between them offers only its removal. Otherwise, if they can act
      // as source and target, a ConnectAs submenu lists both line types, each enabled only when
      // canConnect allows that pairing. For example, a comment and a non-comment element enable
      // only the Comments entry.
      if(selectionModel.size() == 2) {
         DrawElement source = selectedDrawElements.get(0);
         DrawElement target = selectedDrawElements.get(1);

         ConnectionLine connectionLine = drawSurface.getConnectionLine(source, target);
         if(connectionLine != null) {
            thePopup.addActionMenuItem(new RemoveConnectionLineAction(drawSurface, connectionLine));
         } else if(source instanceof ConnectableAsSourceDrawElement && target instanceof ConnectableAsTargetDrawElement) {
            ISMenu connectMenu = new ISMenu(BasePanel.getLangString("ConnectAs"));
            connectMenu.addActionMenuItem(new ConnectProcessMapElementsAction(drawSurface, source, target, ProcessMapConnectionLineType.Standard),
                  ProcessMapConnectionLineTool.canConnect(source, target, ProcessMapConnectionLineType.Standard));
            connectMenu.addActionMenuItem(new ConnectProcessMapElementsAction(drawSurface, source, target, ProcessMapConnectionLineType.Comments),
                  ProcessMapConnectionLineTool.canConnect(source, target, ProcessMapConnectionLineType.Comments));
            thePopup.add(connectMenu);
         }
      }

      // Properties need a single selection and a clicked element; a RepositoryImage also gets a
      // chooser over a fixed repository folder and a reset to its original size.
      if(selectionModel.size() == 1 && drawElement != null) {
         thePopup.addActionMenuItem(new GeneralModulePropertiesEditAction(drawSurface, drawElement));

         if(drawElement instanceof RepositoryImage) {
            thePopup.addActionMenuItem(new ChooseRepositoryImageAction(drawSurface, (RepositoryImage)drawElement, "/Global/System/Diagram Images/Process Map"));
            thePopup.addActionMenuItem(new RestoreOriginalRepositoryImageSizeAction(drawSurface, (RepositoryImage)drawElement));
         }
      }

      // The style and arrange helpers pick their own entries from the clicked element and the
      // whole selection.
      StyleableDrawElementUtil.addContextMenu(thePopup, drawSurface, drawElement, selectedDrawElements);
      ArrangeDrawElementsUtil.addContextMenu(thePopup, drawSurface, drawElement, selectedDrawElements);

      thePopup.addSeparator();
      // Remove is enabled whenever an element was clicked; Cut and Copy also exclude connection
      // elements, and Paste is added with no enabling condition.
      thePopup.addCommandMenuItem(drawSurface, "Remove",
            ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16),
            drawElement != null);
      thePopup.addCommandMenuItem(drawSurface, "Cut",
            ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-cut_16.png"),
            drawElement != null && !(drawElement instanceof ConnectionDrawElement));
      thePopup.addCommandMenuItem(drawSurface, "Copy",
            ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png"),
            drawElement != null && !(drawElement instanceof ConnectionDrawElement));
      thePopup.addCommandMenuItem(drawSurface, "Paste",
            ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-paste_16.png"));
      thePopup.addSeparator();

      thePopup.addCommandMenuItem(drawSurface, "SelectAll");
   }

   @Override
   protected void handleDoubleClick(final MouseEvent e, DrawSurface drawSurface, DrawElement drawElement) {
      // Both link kinds defer to the view tool's double-click handlers.
      if (drawElement instanceof ResourceLink) {
         ProcessMapContextMenuViewTool.handleResourceLinkDoubleClick(e, drawSurface, (ResourceLink)drawElement);
      } else if (drawElement instanceof WorkflowLink) {
         ProcessMapContextMenuViewTool.handleWorkflowLinkDoubleClick(e, drawSurface, (WorkflowLink)drawElement);
      } else if(drawElement instanceof ConnectionLineLabel) {
         // Labels open the properties of their owner; the action is invoked directly with a null
         // event.
         new GeneralModulePropertiesEditAction(drawSurface, ((ConnectionLineLabel)drawElement).getParent()).actionPerformed(null);
      } else if(drawElement instanceof ElementLabel) {
         new GeneralModulePropertiesEditAction(drawSurface, ((ElementLabel)drawElement).getParent()).actionPerformed(null);
      } else {
         // Any other element, a null one included, is passed to GeneralModulePropertiesEditAction.
         new GeneralModulePropertiesEditAction(drawSurface, drawElement).actionPerformed(null);
      }
   }
}
