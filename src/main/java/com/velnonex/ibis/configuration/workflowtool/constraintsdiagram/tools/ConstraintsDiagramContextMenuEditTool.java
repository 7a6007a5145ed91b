/*
 * Builds the right-click menus and double-click actions for a constraints diagram that is open for
 * editing. handlePopupTrigger chooses a menu builder from the clicked element's type. Connection
 * lines and their labels go to addConnectionLinePopup. Workflow links reuse the static menu in
 * ConstraintsDiagramContextMenuViewTool. Everything else, including a click on no element, goes to
 * addModulePopup, which reads the surface's selection model. In both builders,
 * drawSurface.hasXsdMapping() narrows what is offered, and handleDoubleClick resolves a label to
 * its parent line and runs the matching edit action at once.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.tools;

import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.actions.GeneralModulePropertiesEditAction;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions.AddReflexiveAssociationAction;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions.ConvertCompositionToAggregationConnectionLineAction;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions.CreateAssociationConnectionLineAction;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions.CreateGeneralizationConnectionLineAction;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions.EditAssociationAction;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions.EditClassAction;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions.RemoveUMLConnectionLineAction;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.actions.ChooseRepositoryImageAction;
import com.velnonex.ibis.configuration.workflowtool.designer.actions.RestoreOriginalRepositoryImageSizeAction;
import com.velnonex.ibis.configuration.workflowtool.designer.arrange.ArrangeDrawElementsUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.StyleableDrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

public class ConstraintsDiagramContextMenuEditTool extends AbstractContextMenuTool
{

  @Override
  protected void handlePopupTrigger (final MouseEvent e, final DrawSurface drawSurface, final DrawElement drawElement)
  {
    // The cast requires this tool to be installed only on a ConstraintsDiagramDrawSurface; any
    // other surface throws ClassCastException here.
    ConstraintsDiagramDrawSurface constraintsDiagramDrawSurface = (ConstraintsDiagramDrawSurface) drawSurface;
    ISPopupMenu thePopup = new ISPopupMenu ();

    if (drawElement instanceof ConnectionLine)
    {
      this.addConnectionLinePopup( thePopup, e, constraintsDiagramDrawSurface, (ConnectionLine) drawElement );
    }
    else if (drawElement instanceof ConnectionLineLabel)
    {
      // A label is swapped for the line that owns it, so right-clicking a line's label gives the
      // same menu as right-clicking the line.
      this.addConnectionLinePopup (thePopup, e, constraintsDiagramDrawSurface, ( (ConnectionLineLabel) drawElement ).getParent ());
    }
    else if (drawElement instanceof WorkflowLink)
    {
      // The server flag is the inverse of the Control key: without Control the link entries are
      // Show actions, with Control they are Edit actions.
      ConstraintsDiagramContextMenuViewTool.addWorkflowLinkMenu (thePopup, drawSurface, (WorkflowLink) drawElement, ! e.isControlDown ());
    }
    else
    {
      // drawElement may be null here when the click hit empty canvas, and addModulePopup guards
      // each element-specific entry against that.
      this.addModulePopup (e, thePopup, constraintsDiagramDrawSurface, drawElement);
    }

    thePopup.show (e);
  }

  /**
   * Fills the menu for one connection line in a fixed order: removal and conversion entries, a
   * separator, the create-new-element menu, edit entries when there is no XSD mapping, and finally
   * Select All.
   */
  private void addConnectionLinePopup(final ISPopupMenu thePopup, final MouseEvent e, final ConstraintsDiagramDrawSurface drawSurface, final ConnectionDrawElement connectionLine)
  {
    // Association lines can always be removed; any other kind of line, such as a generalization,
    // can be removed only while the diagram has no XSD mapping.
    if ((connectionLine instanceof AssociationConnectionLine) || ! drawSurface.hasXsdMapping ())
    {
      thePopup.addActionMenuItem (new RemoveUMLConnectionLineAction (drawSurface, connectionLine));
    }

    if (connectionLine instanceof AssociationConnectionLine)
    {
      // The cast assumes association lines always carry a ConstraintsDiagramDrawElementValue whose
      // UML element is a UMLAssociation.
      ConstraintsDiagramDrawElementValue drawElementValue = (ConstraintsDiagramDrawElementValue) connectionLine.getDrawElementValue ();
      final UMLAssociation umlElement = (UMLAssociation) drawElementValue.getUMLElement ();
      // The null check skips the conversion entry when the line has no UML element attached yet;
      // only composition associations are offered the conversion.
      if (umlElement != null && umlElement.isTypeComposition ())
      {
        thePopup.addActionMenuItem (new ConvertCompositionToAggregationConnectionLineAction (drawSurface, (AssociationConnectionLine) connectionLine));
      }
    }

    //Create new element menu
    thePopup.addSeparator ();
    // The line itself is passed as the context element of the create-new-element menu.
    this.addCreateNewElementMenu (thePopup, e, drawSurface, connectionLine);

    // edit association/generalization
    if ( !drawSurface.hasXsdMapping () )
    {
      // Edit entries appear only without an XSD mapping: associations get the dedicated
      // association editor, and every other line gets the general properties editor.
      if (connectionLine instanceof AssociationConnectionLine)
      {
        thePopup.addActionMenuItem (new EditAssociationAction (drawSurface, (AssociationConnectionLine) connectionLine));
      }
      else
      {
        thePopup.addActionMenuItem (new GeneralModulePropertiesEditAction (drawSurface, connectionLine));
      }
      thePopup.addSeparator ();
    }

    // others
    thePopup.addCommandMenuItem (drawSurface, "SelectAll");
  }

  /**
   * Builds the menu for a class, another element or empty canvas, taking into account both the
   * clicked element and the current selection.
   */
  private void addModulePopup(final MouseEvent e, final ISPopupMenu thePopup, final ConstraintsDiagramDrawSurface drawSurface, final DrawElement drawElement)
  {
    SelectionModel selectionModel = drawSurface.getSelectionModel ();
    // getAll returns the selection in the selection model's order, which decides the source and
    // target below.
    ArrayList<DrawElement> selectedDrawElements = selectionModel.getAll ();

    // The create-new-element menu is offered only when nothing is selected.
    if (selectionModel.size () == 0)
    {
      //Create new element menu
      this.addCreateNewElementMenu (thePopup, e, drawSurface, drawElement);
      thePopup.addSeparator ();
    }

    // With exactly two elements selected, the first is treated as source and the second as target.
    // If a line already joins them, only its removal is offered; if not, a Connect As submenu
    // appears, provided the pair can be connected in that direction.
    if (selectionModel.size () == 2)
    {
      DrawElement source = selectedDrawElements.get (0);
      DrawElement target = selectedDrawElements.get (1);
      ConnectionLine connectionLine = drawSurface.getConnectionLine (source, target);

      if (connectionLine != null)
      {
        // create remove connection
        thePopup.addActionMenuItem (new RemoveUMLConnectionLineAction (drawSurface, connectionLine));
      }
      else if (source instanceof ConnectableAsSourceDrawElement && target instanceof ConnectableAsTargetDrawElement)
      {
        // create association/generalization
        ISMenu connectMenu = new ISMenu (BasePanel.getLangString ("ConnectAs"));
        // Under an XSD mapping a generalization cannot be created, so the submenu shrinks from
        // four entries to three: association, aggregation and composition.
        if ( !drawSurface.hasXsdMapping () )
        {
          connectMenu.addActionMenuItem (new CreateGeneralizationConnectionLineAction (drawSurface, source, target));
        }
        connectMenu.addActionMenuItem (new CreateAssociationConnectionLineAction (drawSurface, "association", source, target));
        connectMenu.addActionMenuItem (new CreateAssociationConnectionLineAction (drawSurface, "aggregation", source, target));
        connectMenu.addActionMenuItem (new CreateAssociationConnectionLineAction (drawSurface, "composition", source, target));
        thePopup.add (connectMenu);
      }
    }

    // This branch uses the clicked element, not the single selected one, so the entries act on
    // whatever was right-clicked.
    if (selectionModel.size () == 1 && drawElement != null)
    {
      if (drawElement instanceof ClassDrawElement)
      {
        thePopup.addActionMenuItem (new EditClassAction (drawSurface, drawElement));

        // add reflexive association/aggregation/composition
        ISMenu reflexiveAssociationMenu = new ISMenu (BasePanel.getLangString ("Add"));
        // Reflexive kinds depend on the mapping: without it the Add submenu holds association,
        // aggregation and composition; with it, aggregation is its only entry.
        if ( !drawSurface.hasXsdMapping () )
        {
          reflexiveAssociationMenu.addActionMenuItem (new AddReflexiveAssociationAction (drawSurface, (ClassDrawElement) drawElement, "association"));
        }

        reflexiveAssociationMenu.addActionMenuItem (new AddReflexiveAssociationAction (drawSurface, (ClassDrawElement) drawElement, "aggregation"));
        if ( !drawSurface.hasXsdMapping () )
        {
          reflexiveAssociationMenu.addActionMenuItem (new AddReflexiveAssociationAction (drawSurface, (ClassDrawElement) drawElement, "composition"));
        }
        thePopup.add (reflexiveAssociationMenu);
      }
      else
      {
        thePopup.addActionMenuItem (new GeneralModulePropertiesEditAction (drawSurface, drawElement));

        if (drawElement instanceof RepositoryImage)
        {
          // The image chooser is started at a fixed repository folder path.
          thePopup.addActionMenuItem (new ChooseRepositoryImageAction (drawSurface, (RepositoryImage) drawElement, "/Global/System/Diagram Images/Resource Diagram"));
          thePopup.addActionMenuItem (new RestoreOriginalRepositoryImageSizeAction (drawSurface, (RepositoryImage) drawElement));
        }
      }
    }

    // The style and arrange helpers receive both the clicked element and the whole selection, so
    // they can act on several elements at once.
    StyleableDrawElementUtil.addContextMenu (thePopup, drawSurface, drawElement, selectedDrawElements);
    ArrangeDrawElementsUtil.addContextMenu (thePopup, drawSurface, drawElement, selectedDrawElements);
    thePopup.addSeparator ();

    // Remove is enabled only when an element was clicked.
    thePopup.addCommandMenuItem (drawSurface, "Remove", ImageServer.getInstance ().getImageIcon (IconConstants.CONTEXT_MENU_DELETE_16), drawElement != null);
    // Without an XSD mapping, Cut and Copy are enabled only on elements that are not connections,
    // and Paste is always enabled. With a mapping, all three are enabled only when a connection
    // element was clicked.
    if ( !drawSurface.hasXsdMapping ())
    {
      thePopup.addCommandMenuItem (drawSurface, "Cut", ImageServer.getInstance ().getImageIcon ("16x16/colored/context-menu_mini-cut_16.png"), (drawElement != null && ! (drawElement instanceof ConnectionDrawElement)));
      thePopup.addCommandMenuItem (drawSurface, "Copy", ImageServer.getInstance ().getImageIcon ("16x16/colored/context-menu_mini-copy_16.png"), (drawElement != null && ! (drawElement instanceof ConnectionDrawElement)));
      thePopup.addCommandMenuItem (drawSurface, "Paste", ImageServer.getInstance ().getImageIcon ("16x16/colored/context-menu_mini-paste_16.png"));
    }
    else
    {
      thePopup.addCommandMenuItem (drawSurface, "Cut", ImageServer.getInstance ().getImageIcon ("16x16/colored/context-menu_mini-cut_16.png"), (drawElement != null && drawElement instanceof ConnectionDrawElement));
      thePopup.addCommandMenuItem (drawSurface, "Copy", ImageServer.getInstance ().getImageIcon ("16x16/colored/context-menu_mini-copy_16.png"), (drawElement != null && drawElement instanceof ConnectionDrawElement));
      thePopup.addCommandMenuItem (drawSurface, "Paste", ImageServer.getInstance ().getImageIcon ("16x16/colored/context-menu_mini-paste_16.png"), (drawElement != null && drawElement instanceof ConnectionDrawElement));
    }

    //Global
    thePopup.addSeparator ();
    thePopup.addCommandMenuItem (drawSurface, "SelectAll");
  }

  /**
   * Runs the default action for the double-clicked element without showing a menu; a label is
   * first resolved to its parent line.
   */
  @Override
  protected void handleDoubleClick (final MouseEvent e, final DrawSurface drawSurface, final DrawElement element)
  {
    DrawElement drawElement = element;

    if (element instanceof ConnectionLineLabel)
    {
      drawElement = ( (ConnectionLineLabel) element ).getParent ();
    }

    if (drawElement instanceof ClassDrawElement)
    {
      // Control and Shift together resize the class box to its preferred size instead of opening
      // the class editor.
      if (e.isControlDown () && e.isShiftDown ())
      {
        ( (ConstraintsDiagramDrawSurface) drawSurface ).setToPreferredSize ((ClassDrawElement)drawElement);
      }
      else
      {
        // The action is run directly with a null event, so the edit dialog opens just as it would
        // from the menu entry.
        new EditClassAction (drawSurface, drawElement).actionPerformed (null);
      }
    }
    else if (drawElement instanceof AssociationConnectionLine)
    {
      new EditAssociationAction (drawSurface, (AssociationConnectionLine) drawElement).actionPerformed (null);
    }
    else if (drawElement instanceof WorkflowLink)
    {
      // Workflow links share the view tool's handling, which opens a chooser menu or a single
      // linked workflow depending on how many links exist.
      ConstraintsDiagramContextMenuViewTool.handleWorkflowLinkDoubleClick (e, drawSurface, (WorkflowLink) drawElement);
    }
    else
    {
      // Every element type not matched above falls back to the general properties editor.
      new GeneralModulePropertiesEditAction (drawSurface, drawElement).actionPerformed (null);
    }
  }

}
