/*
 * Provides the editable system-diagram surface. The constructor starts it in edit mode with a new
 * draw model and selection model, installs an auto-layout tool, makes the surface its own drop
 * target, and registers it for save and workflow-property events. During a drag, dragEnter
 * prepares the element to be dropped and dragOver highlights a hover target based on the
 * transferable's first data flavor. drop then either links a dragged diagram to a workflow-link
 * parent element, or inserts a tool-button element, first by splitting a connection line and
 * otherwise as a standalone element. Any model change sets a modified flag and marks the workflow
 * as modified. A save event writes the model back into the current workflow, and destructor undoes
 * the tool installation and observer registrations.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.ToolProfileBurgerMenu;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitter;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitterSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonDragAndDropSupporter;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.I_GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AutoLayoutingTool;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.actions.WorkflowLinkEditAction;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.converter.DrawModelToSystemDiagramConverter;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.layouter.SystemDiagramLayouter;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.CommunicationCloud;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ExtSystem;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.Partner;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.UserTask;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.Point2D;

public class SystemDiagramEdit extends SystemDiagramDrawSurface implements ConnectionLineSplitterSupport, DropTargetListener, I_SupportsHelp
{
  private static final IBISTracer TRACER = IBISTracer.getTracer(SystemDiagramEdit.class);

  /**
   * Set by drawModelChangedInGeneral and cleared only after a successful conversion on
   * SAVE_CURRENT_DIAGRAM. A failed save therefore leaves it true, so the next save event tries
   * again.
   */
  private boolean drawModelModified = false;

  private AutoLayoutingTool autoLayoutingTool = null;

  /**
   * The splitter receives this same supporter, so the element prepared in dragEnter is the one the
   * splitter tests in dragOver. Field initializers run before the constructor body, so both
   * objects exist before the surface becomes a drop target.
   */
  private final ToolButtonDragAndDropSupporter toolButtonDragAndDropSupporter = new ToolButtonDragAndDropSupporter(this);
  private final ConnectionLineSplitter connectionLineSplitter = new SystemDiagramConnectionLineSplitter(this, toolButtonDragAndDropSupporter);

  public SystemDiagramEdit()
  {
    super(WorkflowMode.EDIT);

    setModel(new DefaultDrawModel());
    setSelectionModel(new DefaultSelectionModel());

    // The layout tool uses the system-diagram layouter and stays installed until destructor
    // uninstalls it.
    autoLayoutingTool = new AutoLayoutingTool(new SystemDiagramLayouter());
    autoLayoutingTool.install(this);

    // registers this surface as drop target for itself
    new DropTarget(this, this);

    // Both subjects are handled in eventOccurred and are unregistered again in destructor.
    ObservationManager.register("SAVE_CURRENT_DIAGRAM", this);
    ObservationManager.register("WORKFLOW_PROPERTIES_UPDATED_EVENT", this);
  }

  @Override
  public void destructor()
  {
    TRACER.debug("destructor()");

    // Mirrors the install done in the constructor, before the superclass is torn down.
    autoLayoutingTool.uninstall(this);

    super.destructor();

    // Tie away the observers
    ObservationManager.unregister("SAVE_CURRENT_DIAGRAM", this);
    ObservationManager.unregister("WORKFLOW_PROPERTIES_UPDATED_EVENT", this);
  }

  @Override
  public I_GridPainter getGridPainter()
  {
    return GridPainter.getLocalInstance();
  }

  @Override
  public String getHelpIdentifier()
  {
    return "Designer.SystemDiagram.Edit";
  }

  @Override
  public ConnectionLineSplitter getConnectionLineSplitter()
  {
    return this.connectionLineSplitter;
  }

  @Override
  public String getComponentName()
  {
    return "SystemDiagramEdit";
  }

  @Override
  public void appendSpecificToolBarItems(final IBISJToolBar toolBar)
  {
    toolBar.add(new ToolProfileBurgerMenu(getLangString("BPD.ViewMenu.ToolProfile"), "System Diagram Designer", WorkbenchDiagramDesignerOptions.LastSystemDiagramToolProfile));
  }

  @Override
  public void dropActionChanged(final DropTargetDragEvent e)
  {
    // do nothing
  }

  @Override
  public void dragEnter(final DropTargetDragEvent e)
  {
    // Accepts whatever action the source proposes, then has the supporter build the element from
    // the transferable. dragOver and the splitter can then judge whether that element fits into a
    // connection line.
    e.acceptDrag(e.getDropAction());

    this.toolButtonDragAndDropSupporter.createDrawElementToBeDropped(e);
  }

  @Override
  public void dragExit(final DropTargetEvent e)
  {
    // Clears the highlight and discards the prepared element when the cursor leaves, so a later
    // drag does not reuse a stale element.
    unsetHoveredDrawElement();

    this.toolButtonDragAndDropSupporter.reset();
  }

  @Override
  public void dragOver(final DropTargetDragEvent e)
  {
    try
    {
      // Get the transferable as DataFlavor.
      final DataFlavor[] dataFlavors = e.getCurrentDataFlavors();
      // Only the first data flavor is looked at. An empty flavor array throws, and the catch block
      // below only logs it.
      final String nameOfTransferable = dataFlavors[0].getHumanPresentableName();
      final Class<?> classOfTransferable = dataFlavors[0].getRepresentationClass();

      // Hit tests run in model coordinates, so the scaled screen position is converted first.
      final Point2D modelPoint = this.scaler.fromScreen(e.getLocation());

      if (classOfTransferable.equals(WorkflowTreeNode.class))
      {
        // Organigram tree nodes can hover over user tasks, external systems and partners, while
        // system-diagram nodes can hover over communication clouds, external systems and partners.
        // A tree node with neither name leaves the highlight unchanged.
        if (StringUtil.isOneOf(nameOfTransferable, "organigram"))
        {
          final DrawElement hoverableDrawElement = getLayerHandler().findDrawElementByClasses(modelPoint, new Class<?>[] { UserTask.class, ExtSystem.class, Partner.class });

          setAsHoveredDrawElement(hoverableDrawElement);
        }

        if (StringUtil.isOneOf(nameOfTransferable, "systemdiagram"))
        {
          final DrawElement hoverableDrawElement = getLayerHandler().findDrawElementByClasses(modelPoint, new Class<?>[] { CommunicationCloud.class, ExtSystem.class, Partner.class });

          setAsHoveredDrawElement(hoverableDrawElement);
        }
      }
      else if (nameOfTransferable.equalsIgnoreCase("ToolButtonIdentifier"))
      {
        // For tool-button drags, a connection line under the cursor is highlighted only if the
        // splitter accepts the prepared element. Otherwise the grouped element at that point is
        // used as the hover target.
        DrawElement hoverableDrawElement = this.connectionLineSplitter.findConnectionLineAtPoint(modelPoint);

        if (this.connectionLineSplitter.canSplitConnectionLineWithNewDrawElement(hoverableDrawElement, this.toolButtonDragAndDropSupporter.getDrawElementToBeDropped()))
        {
          setAsHoveredDrawElement(hoverableDrawElement);
        }
        else
        {
          // When we dont hover over a connection line, then check if we can drop it in the container, like it is in groupedDrawElement
          hoverableDrawElement = getLayerHandler().findGroupedDrawElement(modelPoint, null);

          setAsHoveredDrawElement(hoverableDrawElement);
        }
      }
    }
    catch (final Exception ex)
    {
      // Failures are only logged; the drag itself is neither rejected nor aborted.
      TRACER.error("Could not process the drag over.", ex);
    }
  }

  @Override
  public void drop(final DropTargetDropEvent e)
  {
    try
    {
      // Get the transferable as DataFlavor.
      final Transferable trans = e.getTransferable();
      final DataFlavor[] dataFlavors = trans.getTransferDataFlavors();
      final String nameOfTransferable = dataFlavors[0].getHumanPresentableName();
      final Class<?> classOfTransferable = dataFlavors[0].getRepresentationClass();
      // Reading the data can throw for an unsupported flavor or an I/O problem. The catch block
      // below then rejects the drop.
      final Object dataOfTransferable = trans.getTransferData(dataFlavors[0]);

      final Point screenPoint = e.getLocation();
      final Point modelPoint = this.scaler.fromScreen(screenPoint);

      boolean dropAccepted = false;

      // diagram dropped from the workflow tree
      if (classOfTransferable.equals(WorkflowTreeNode.class))
      {
        final WorkflowTreeNode droppedWorkflowTreeNode = (WorkflowTreeNode) dataOfTransferable;

        // Refused when no link parent is under the point, when the diagram is already linked
        // there, or when the link dialog is canceled.
        dropAccepted = droppingDiagram(modelPoint, droppedWorkflowTreeNode);
      }
      // normal DrawElement
      else if (classOfTransferable.equals(String.class) && nameOfTransferable.equalsIgnoreCase("ToolButtonIdentifier"))
      {
        final String dndIdentifier = (String) dataOfTransferable;

        // try to drop and insert in connection
        if (!dropAccepted)
        {
          // Inserting into a connection line is tried first. A non-null result means the new
          // element now sits inside that line.
          dropAccepted = this.connectionLineSplitter.tryToSplitConnectionLineAndInsertNewDrawElement(modelPoint, null, dndIdentifier, "", null) != null;
        }

        // drop as new single draw element
        if (!dropAccepted)
        {
          // Fallback: the element is added on its own at the drop point, and a null return counts
          // as failure.
          dropAccepted = addDrawElement(modelPoint, false, dndIdentifier, "", null, true, null, true) != null;
        }
      }

      // Send 'accepted' to the system if the drop was successful
      if (dropAccepted)
      {
        // The drag-and-drop protocol requires acceptDrop before dropComplete(true) reports
        // success.
        e.acceptDrop(e.getDropAction());
        e.getDropTargetContext().dropComplete(true);
      }
      else
      {
        e.rejectDrop();
      }
    }
    catch (final Exception ex)
    {
      TRACER.error("Could not drop the draw element.", ex);

      e.rejectDrop();
    }
    finally
    {
      // Runs on success, rejection and exception alike, giving the same cleanup as dragExit.
      this.toolButtonDragAndDropSupporter.reset();
      unsetHoveredDrawElement();
    }
  }

  /**
   * Method to add a diagram to another diagram.
   *
   * @param position
   *          the position on the draw surface, to which the diagram was
   *          dropped to
   * @param droppedWorkflowTreeNode
   *          The workflowtreenode of the diagram which should be added
   * @return true when successfully added, false if operation was canceled.
   */
  private boolean droppingDiagram(final Point position, final WorkflowTreeNode droppedWorkflowTreeNode)
  {
    TRACER.debug("droppingDiagram(position=" + position + ", droppedWorkflowTreeNode=" + droppedWorkflowTreeNode + ")");

    unsetHoveredDrawElement();

    // The drop is refused silently, with no message, when no workflow-link parent element is at
    // the point.
    final DrawElement drawElementToAddWorkflow = getLayerHandler().findDrawElementByClass( //
        position, WorkflowLinkParentDrawElement.class, true);
    if (drawElementToAddWorkflow == null)
    {
      return false;
    }

    final I_Workflow droppedWorkflow = droppedWorkflowTreeNode.getWorkflow();
    final String droppedWorkflowName = droppedWorkflow.getName();
    final String droppedWorkflowType = droppedWorkflow.getType();

    final SystemDiagramDrawElementValue drawElementValue = (SystemDiagramDrawElementValue) drawElementToAddWorkflow.getDrawElementValue();
    // Links are keyed by workflow name. Dropping the same diagram onto the same element twice
    // shows an information dialog and adds nothing.
    if (drawElementValue.getWorkflowLinkDataContainer().containsWorkflowLink(droppedWorkflowName))
    {
      TRACER.debug("The diagram '" + droppedWorkflowName + "' is already linked with the draw element '" + drawElementToAddWorkflow + "'.");
      IBISMessage.getInstance().showInformation( //
          getLangString("DiagramLink.AlreadyLinkedWithElement", new String[] { droppedWorkflowName }), //
          getLangString("DiagramLink.DialogTitle"));
      return false;
    }

    // create a new instance and ask for the variables, needed by the workflow link
    final WorkflowLinkData workflowLinkData = new WorkflowLinkData(droppedWorkflowName, droppedWorkflowType);
    // show input dialog
    final AbstractDialog dialog = WorkflowLinkEditAction.showWorkflowLinkEditDialog( //
        this, droppedWorkflow, workflowLinkData, drawElementToAddWorkflow);
    // Returning here, before anything is added, leaves the element's link container unchanged when
    // the user cancels.
    if (dialog.isCanceled())
    {
      // operation was cancelled, so return no success.
      return false;
    }

    // The link data goes into the value first. The visual link shape is created only if the parent
    // has none yet, so each parent carries at most one WorkflowLink shape here.
    drawElementValue.getWorkflowLinkDataContainer().addWorkflowLinkData(workflowLinkData);
    if (drawElementToAddWorkflow instanceof WorkflowLinkParentDrawElement)
    {
      final WorkflowLinkParentDrawElement workflowLinkParent = (WorkflowLinkParentDrawElement) drawElementToAddWorkflow;
      WorkflowLink workflowLink = workflowLinkParent.getAnchoredChildren().getWorkflowLink();
      if (workflowLink == null)
      {
        workflowLink = new WorkflowLink(drawElementToAddWorkflow);
        addDrawElement(workflowLink, null, true);
      }

      repaintDrawElement(workflowLink);
    }
    // Reports the changed element to the model after both the value and the link shape were
    // updated.
    getModel().update(drawElementToAddWorkflow);
    // got so far, success.
    return true;
  }

  @Override
  public void drawElementUpdated(DrawModel model, DrawElement drawElement)
  {
    super.drawElementUpdated(model, drawElement);
  }

  @Override
  protected void drawModelChangedInGeneral(DrawModel model, DrawElement drawElement)
  {
    this.drawModelModified = true;

    // The workflow tree is refreshed only when setStatus returns true.
    if (getCurrentWorkflowTreeNode().getWorkflow().setStatus("modified"))
    {
      getWorkflowPanel().getLocalWorkflowTree().treeDidChange();
    }
  }

  @Override
  public void eventOccurred(final String subject, final Object object)
  {
    TRACER.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");

    if ("SAVE_CURRENT_DIAGRAM".equals(subject))
    {
      // Does nothing without a current tree node, or when nothing changed since the last
      // successful save.
      if ((getCurrentWorkflowTreeNode() != null) && this.drawModelModified)
      {
        // The modified draw model is converted and persisted to the
        // workflow tree node.
        TRACER.debug("Persisting the system diagram back to the workflow tree node.");

        try
        {
          // Writes the whole draw model into the current node's workflow. If it throws, the flag
          // stays set.
          DrawModelToSystemDiagramConverter.convert(getModel(), getCurrentWorkflowTreeNode().getWorkflow());

          this.drawModelModified = false;
        }
        catch (final VelnonexException ex)
        {
          TRACER.error("Could not persist the system diagram.", ex);
        }
      }
    }

    if ("WORKFLOW_PROPERTIES_UPDATED_EVENT".equals(subject))
    {
      // Compares by identity, so only an event for this surface's own tree node refreshes the
      // comment view.
      if (object == getCurrentWorkflowTreeNode())
      {
        updateCommentView();
      }
    }

    // Every event, including the two handled above, is also passed to the superclass.
    super.eventOccurred(subject, object);
  }
}
