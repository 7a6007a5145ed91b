/*
 * Provides the read-only counterpart of the constraints diagram context menu and double-click
 * handling: every entry opens a View action rather than an edit action. It also holds two static
 * helpers for workflow links that ConstraintsDiagramContextMenuEditTool reuses. Both helpers read
 * the link's parent element value, which has two containers. The link-data container yields
 * actions with Direction.UP, and the workflow-link-data container yields actions with
 * Direction.DOWN. The Control key decides whether these actions are Edit or Show.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.tools;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.actions.GeneralModulePropertiesViewAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions.ViewAssociationAction;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions.ViewClassAction;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditAnotherWorkflowAction;

import java.awt.event.MouseEvent;
import java.util.Iterator;

public class ConstraintsDiagramContextMenuViewTool extends AbstractContextMenuTool
{

  @Override
  protected void handlePopupTrigger (final MouseEvent e, final DrawSurface drawSurface, final DrawElement drawElement)
  {
    ISPopupMenu thePopup = new ISPopupMenu ();

    if (drawElement instanceof ConnectionLine)
    {
      // Lines and their labels lead to the same view entry; a label is replaced by its parent
      // line.
      this.addConnectionLinePopup (thePopup, drawSurface, (ConnectionLine) drawElement);
    }
    else if (drawElement instanceof ConnectionLineLabel)
    {
      this.addConnectionLinePopup (thePopup, drawSurface, ( (ConnectionLineLabel) drawElement ).getParent ());
    }
    else if (drawElement instanceof WorkflowLink)
    {
      ConstraintsDiagramContextMenuViewTool.addWorkflowLinkMenu (thePopup, drawSurface, (WorkflowLink) drawElement, ! e.isControlDown ());
    }
    else
    {
      // drawElement is null on empty canvas, and the menu is then shown with no entries.
      this.addModulePopup (thePopup, drawSurface, drawElement);
    }

    thePopup.show (e);
  }

  /**
   * Adds one view entry for the line: the association viewer for associations and general
   * properties for any other line. A null line, such as a label without a parent, adds nothing.
   */
  private static void addConnectionLinePopup(final ISPopupMenu thePopup, final DrawSurface drawSurface, final ConnectionDrawElement connectionLine)
  {
    if (connectionLine != null)
    {
      if (connectionLine instanceof AssociationConnectionLine)
      {
        thePopup.addActionMenuItem (new ViewAssociationAction (drawSurface, (AssociationConnectionLine) connectionLine));
      }
      else
      {
        thePopup.addActionMenuItem (new GeneralModulePropertiesViewAction (drawSurface, connectionLine));
      }
    }
  }

  /**
   * Adds a single view entry: the class viewer for classes and general properties for anything
   * else. A null element adds nothing.
   */
  private static void addModulePopup(final ISPopupMenu thePopup, final DrawSurface drawSurface, final DrawElement drawElement)
  {
    if (drawElement != null)
    {
      if (drawElement instanceof ClassDrawElement)
      {
        thePopup.addActionMenuItem (new ViewClassAction (drawSurface, drawElement));
      }
      else
      {
        thePopup.addActionMenuItem (new GeneralModulePropertiesViewAction (drawSurface, drawElement));
      }
    }
  }

  /**
   * Adds one entry per LinkData of the link's parent element, all with Direction.UP. When server
   * is true each entry is a Show action; when false each is an Edit action. The parent's value
   * must be a ConstraintsDiagramDrawElementValue, or the cast fails. When the value is null or
   * holds no link data, the menu is left unchanged.
   */
  public static void addWorkflowLinkMenu (final ISPopupMenu thePopup, final DrawSurface drawSurface, final WorkflowLink workflowLink, final boolean server)
  {
    final DrawElement workflowLinkParent = workflowLink.getParent ();
    final ConstraintsDiagramDrawElementValue workflowLinkParentDrawElementValue = (ConstraintsDiagramDrawElementValue) workflowLinkParent.getDrawElementValue ();

    if (workflowLinkParentDrawElementValue != null && workflowLinkParentDrawElementValue.getLinkDataContainer ().hasLinkDatas ())
    {
      // The current workflow tag is read once and shared by every entry, and only when there is at
      // least one entry to build.
      final String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier ().getWorkflowTag ();
      for (LinkData workflowLinkData : workflowLinkParentDrawElementValue.getLinkDataContainer ().getLinkDatas ())
      {
        if (server)
        {
          thePopup.addActionMenuItem (new ShowAnotherWorkflowAction (workflowLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
        }
        else
        {
          thePopup.addActionMenuItem (new EditAnotherWorkflowAction (workflowLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
        }
      }
    }
  }

  @Override
  protected void handleDoubleClick (final MouseEvent e, final DrawSurface drawSurface, final DrawElement element)
  {
    DrawElement drawElement = element;

    if (element instanceof ConnectionLineLabel)
    {
      drawElement = ( (ConnectionLineLabel) element ).getParent ();
    }

    // Double-clicking only ever opens viewers here, so the Control and Shift resize shortcut of
    // the edit tool is absent.
    if (drawElement instanceof ClassDrawElement)
    {
      new ViewClassAction (drawSurface, drawElement).actionPerformed (null);
    }
    else if (drawElement instanceof AssociationConnectionLine)
    {
      new ViewAssociationAction (drawSurface, (AssociationConnectionLine) drawElement).actionPerformed (null);
    }
    else if (drawElement instanceof WorkflowLink)
    {
      ConstraintsDiagramContextMenuViewTool.handleWorkflowLinkDoubleClick (e, drawSurface, (WorkflowLink) drawElement);
    }
    else
    {
      new GeneralModulePropertiesViewAction (drawSurface, drawElement).actionPerformed (null);
    }
  }

  /**
   * Opens the workflow a link points to, or lets the user choose when there are several.
   * Configured workflow links use Direction.DOWN and other link data uses Direction.UP, and
   * Control switches from Show to Edit.
   */
  public static void handleWorkflowLinkDoubleClick (final MouseEvent e, final DrawSurface drawSurface, final WorkflowLink workflowLink)
  {
    final DrawElement workflowLinkParent = workflowLink.getParent ();
    final ConstraintsDiagramDrawElementValue workflowLinkParentDrawElementValue = (ConstraintsDiagramDrawElementValue) workflowLinkParent.getDrawElementValue ();

    if (workflowLinkParentDrawElementValue != null)
    {
      final int numberOfConfiguredWorkflowsLinks = workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer ().getWorkflowLinksCount ();
      final int numberOfOtherLinkedDiagrams = workflowLinkParentDrawElementValue.getLinkDataContainer ().getLinkDataCount ();

      // Traced counts: 2 configured and 0 other gives 2, so a menu opens with two DOWN entries; 1
      // and 1 also gives 2, so the menu has one DOWN entry followed by one UP entry. A total of 1
      // runs that single action directly. A total of 0 matches no branch below and does nothing.
      if ( (numberOfConfiguredWorkflowsLinks + numberOfOtherLinkedDiagrams) > 1)
      {
        final ISPopupMenu thePopup = new ISPopupMenu ();
        final String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier ().getWorkflowTag ();
        for (Iterator<WorkflowLinkData> it = workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer ().getWorkflowLinkDataIterator (); it.hasNext ();)
        {
          final WorkflowLinkData configuredLinkData = it.next ();
          if (e.isControlDown ())
          {
            thePopup.addActionMenuItem (new EditAnotherWorkflowAction (configuredLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
          }
          else
          {
            thePopup.addActionMenuItem (new ShowAnotherWorkflowAction (configuredLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
          }
        }
        // Passing the inverse of Control keeps the appended UP entries the same Show or Edit kind
        // as the DOWN entries added above.
        ConstraintsDiagramContextMenuViewTool.addWorkflowLinkMenu (thePopup, drawSurface, workflowLink, ! e.isControlDown ());

        thePopup.show (e);
      }
      else
      {
        final String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier ().getWorkflowTag ();

        // Since the total is at most 1 here, exactly one configured link means there are no other
        // link data.
        if (numberOfConfiguredWorkflowsLinks == 1)
        {
          final WorkflowLinkData workflowLinkData = workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer ().getWorkflowLinkDataIterator ().next ();
          if (e.isControlDown ())
          {
            new EditAnotherWorkflowAction (workflowLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN).actionPerformed (null);
          }
          else
          {
            new ShowAnotherWorkflowAction (workflowLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN).actionPerformed (null);
          }
        }
        else if (numberOfOtherLinkedDiagrams == 1)
        {
          // The other container was counted as 1, so its first list entry is the one to open.
          final LinkData linkDataFromOtherDiagram = workflowLinkParentDrawElementValue.getLinkDataContainer ().getLinkDatas ().get (0);
          if (e.isControlDown ())
          {
            new EditAnotherWorkflowAction (linkDataFromOtherDiagram, currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed (null);
          }
          else
          {
            new ShowAnotherWorkflowAction (linkDataFromOtherDiagram, currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed (null);
          }
        }
      }
    }
  }

}
