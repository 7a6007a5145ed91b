/*
 * An editable business-process-diagram canvas. It turns the workflow of the selected tree node
 * into a draw model for display, lets the user change that model, and writes it back into the
 * workflow when the save event arrives, but only if the model changed since the last successful
 * save. Drag-and-drop runs in two phases: dragOver finds and highlights the element a dragged item
 * could attach to and stores it in currentLinkableDrawElement, and drop then acts on that stored
 * element. A drop can add workflow, diagram or report links, create elements from tool buttons, or
 * paste a diagram template. When exactly one element is selected, indicator shapes offer follow-up
 * elements allowed by the current tool profile, and undo entries are published through the
 * observation manager rather than kept here.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButtonMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.ToolProfileBurgerMenu;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.WorkflowStatus;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.SwitchToolProfileAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.DrawModelToBPDConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.ChooseModuleFromDiagramDialog;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.AddConnectionLineIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.AddElementIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.AnchoredIndicatorDrawElement;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.DeleteElementIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.RefactoringIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.layouting.BPDLayouter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallChoreographyActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallConversation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographySubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographyTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Communication;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataInput;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataObject;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataOutput;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataStore;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.EndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.LinkableWithSchemaDrawElement;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.MessageFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ReportsLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubConversation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDAddConnectionLineMouseTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDDeleteElementMouseTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDRefactoringMouseTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDToolUtility;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.BPDValidator;
import com.velnonex.ibis.configuration.workflowtool.designer.BorderSnappingChildDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSnappingDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitter;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitterSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonDragAndDropSupporter;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.I_GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AutoLayoutingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableAddDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.ValidationTool;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.actions.WorkflowLinkEditAction;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;

/**
 * The constructor registers the surface as its own AWT drop target and as a listener for two
 * observer subjects, and installs a validation tool and a layout tool. destructor undoes the
 * installs and the registrations, so every instance, including temporary ones, has to be destroyed
 * when it is no longer used.
 */
public class BPDEdit
		extends BPDBaseDrawSurface
		implements
			ConnectionLineSplitterSupport,
			DropTargetListener,
			I_SupportsHelp
{
	private static final IBISTracer TRACER = IBISTracer.getTracer(BPDEdit.class);
	
	/**
	 * Element classes searched under the cursor when a tool-button element might be placed inside
	 * a group. dragOver uses them to highlight and addNewDrawElementAt uses them to insert, so the
	 * highlight shown while dragging matches where the element ends up.
	 */
	private static final Class<? extends DrawElement>[] GROUPABLE_DRAW_ELEMENTS = new Class[]{
			Pool.class, PoolLane.class, 
			Task.class, SubProcess.class, ChoreographySubProcess.class,
			MessageFlow.class};

	/**
	 * whether the draw model was already modified
	 */
	private boolean drawModelModified = false;
	/**
	 * Holds the element built for a tool button while it is being dragged. It is created on
	 * dragEnter, read in dragOver and addNewDrawElementAt, and reset on drag exit and after every
	 * drop, whatever the drop's outcome.
	 */
	private final ToolButtonDragAndDropSupporter toolButtonDragAndDropSupporter = new ToolButtonDragAndDropSupporter(this);
	/**
	 * Set by dragOver for workflow tree node drags and read by drop, which does not search again
	 * at the drop point. A drop of a tree node therefore relies on the last dragOver having looked
	 * at the same position; the field is null when nothing suitable was under the cursor.
	 */
	private DrawElement currentLinkableDrawElement = null;
	/**
	 * Both tools are installed on this surface in the constructor and uninstalled in destructor.
	 */
	private final ValidationTool validationTool;
	private final AutoLayoutingTool autoLayoutingTool;
	/**
	 * Shares the drag-and-drop supporter so the splitter can test the element currently being
	 * dragged against connection lines.
	 */
	private final ConnectionLineSplitter connectionLineSplitter = new BPDConnectionLineSplitter(this, toolButtonDragAndDropSupporter);
	/**
	 * Stays null until appendSpecificToolBarItems builds the toolbar; before that, updateToolsPane
	 * does nothing.
	 */
	private ToolProfileBurgerMenu profileMenu;

	public BPDEdit()
	{
		// Constructing a DropTarget with this component as both target and listener routes AWT
		// drag events to the DropTargetListener methods below, so the reference need not be kept.
		@SuppressWarnings("unused")
		DropTarget dropTarget = new DropTarget(this, this); // set the drop target

		// An empty model and selection model let the surface work before any workflow is shown.
		setModel(new DefaultDrawModel());
		setSelectionModel(new DefaultSelectionModel());
		
		this.validationTool = new ValidationTool(BPDValidator.getFactory());
		validationTool.install(this);
		this.autoLayoutingTool = new AutoLayoutingTool(new BPDLayouter());
		autoLayoutingTool.install(this);

		// register for events
		ObservationManager.register("SAVE_CURRENT_DIAGRAM", this);
		// Both subjects are handled in eventOccurred: the save subject writes the model back into
		// the workflow, and the properties subject refreshes the comment view.
		ObservationManager.register("WORKFLOW_PROPERTIES_UPDATED_EVENT", this);
	}

	@Override
	public void destructor()
	{
		// The tools are uninstalled before the base teardown and the observer registrations are
		// dropped after it, the reverse of the constructor.
		TRACER.debug("destructor()");
		
		validationTool.uninstall(this);
		autoLayoutingTool.uninstall(this);
		
		super.destructor();

		// deregister from events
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
		return "Designer.BPD.Edit";
	}
	
	@Override
	public ConnectionLineSplitter getConnectionLineSplitter()
	{
		return connectionLineSplitter;
	}

	@Override
	public void appendSpecificToolBarItems(IBISJToolBar toolBar)
	{
		// The menu is given the option key that stores the last used BPD profile, which
		// updateToolsPane compares against when it picks the profile to select.
		profileMenu = new ToolProfileBurgerMenu(
			getLangString("BPD.ViewMenu.ToolProfile"),
			"BPD", WorkbenchDiagramDesignerOptions.LastBPDToolProfile);
		toolBar.add(profileMenu);
		// Called right after the menu is added so that a profile is selected, and its switch
		// action run, as soon as the toolbar exists.
		updateToolsPane();
		toolBar.addSeparator();

		ValidationTool.addToToolbar(toolBar, this);
	}
	
	/**
	 * Brings the profile menu in line with the diagram now shown. For an executable BPD, only
	 * executable profiles stay enabled, and each one is selected and its action run in menu order,
	 * so the last executable profile in the menu is the switch applied last. Otherwise every item
	 * is enabled, and the item whose profile identifier equals the stored option value is
	 * selected. When no current profile is known, the item at component index 0 is selected
	 * instead.
	 */
	private void updateToolsPane()
	{
		if (profileMenu != null)
		{
			// determine the last profile that has been used
			final ToolProfilesManager.ToolProfile lastProfile = BPDToolUtility.getCurrentBPDProfile();
			
			for (int i = 0; i < profileMenu.getComponentCount(); i++)
			{
				final Component comp = profileMenu.getComponent(i);
				
				if (comp instanceof IBISJRadioButtonMenuItem)
				{
					IBISJRadioButtonMenuItem button = (IBISJRadioButtonMenuItem) comp;
					// Each radio item in this menu is expected to carry a SwitchToolProfileAction;
					// the cast fails for any other action.
					SwitchToolProfileAction action = (SwitchToolProfileAction) button.getAction();
					final ToolProfilesManager.ToolProfile toolProfile = action.getToolProfile();
					
					if (isExecutableBPD())
					{
						boolean isExecutableProfile = ToolProfilesManager.isBPDExecutableProfile(toolProfile);
						if (isExecutableProfile)
						{
							selectProfile(button);
						}
						button.setEnabled(isExecutableProfile);
					}
					else
					{
						button.setEnabled(true);
						
						if (lastProfile == null)
						{
							// i counts all child components, not just radio items, so this selects
							// something only if a radio item sits at index 0.
							if (i == 0)
							{
								// User has no last profile and the current is the first in the list
								selectProfile(button);
							}
						}
						else
						{
							// The match is made against the stored option string, not against
							// lastProfile, which is used here only to decide between the two
							// branches.
							if (toolProfile.getIdentifier().equals(WorkbenchDiagramDesignerOptions.LastBPDToolProfile.getStringValue()))
							{
								// Select this profile if button is the last used one
								selectProfile(button);
							}
						}
					}
				}
			}
		}
	}

	private void selectProfile(IBISJRadioButtonMenuItem button) 
	{
		button.setSelected(true);
		// setSelected only changes the radio state; running the action with a null event performs
		// the switch, so that action must not read its event.
		button.getAction().actionPerformed(null); // actually does the switch
	}

	/**
	 * Shows the given workflow tree node: its workflow is converted to a
	 * draw model for display and the draw surface is repainted.
	 *
	 * @param workflowTreeNode the new workflow tree node
	 * @param scrollTo the area to scroll to
	 */
	@Override
	public void showWorkflow(WorkflowTreeNode workflowTreeNode, Rectangle scrollTo)
	{
		// The base handling runs first; the code below then reads the current tree node through
		// getCurrentWorkflowTreeNode.
		super.showWorkflow(workflowTreeNode, scrollTo);
		
		// Undo history is cleared before the model is replaced, so no recorded edit is replayed
		// against a model it was not made on.
		ObservationManager.notifySync("WORKFLOW_UNDOREDO_CLEAR");

		if (getCurrentWorkflowTreeNode() == null)
		{
			// With no node selected, an empty model is shown rather than keeping the previous
			// diagram.
			setModel(new DefaultDrawModel());
		}
		else
		{
			I_Workflow newWorkflow = getCurrentWorkflowTreeNode().getWorkflow();

			DrawModel newDrawModel = BPDToDrawModelConverter.convert(newWorkflow, true, true);
			setModel(newDrawModel);
		}
		
		// Sent after setModel so listeners see the new model.
		ObservationManager.notifySync("DrawSurfaceHasNewWorkflow", this);
		
		repaintDrawSurface();
		resetScrollPane(scrollTo);
		// The profile menu is refreshed because the new diagram may be executable where the
		// previous one was not, which changes which profiles are enabled.
		updateToolsPane();
		updateStatusPanel();
		refreshBirdView();
		updateCommentView();
	}

	@Override
	public void updateStatusPanel()
	{
		TRACER.debug("updateStatusPanel()");
		// When no workflow is on display, a status with no fields set is sent, so the panel is
		// still updated.
		WorkflowStatus workflowStatus = new WorkflowStatus();
		
		if (isWorkflowInDisplay())
		{
			I_Workflow currentWorkflow = getCurrentWorkflowTreeNode().getWorkflow();

			// The workflow type, not its name, is what the panel receives as the workflow name.
			workflowStatus.setWorkflowName(currentWorkflow.getType());
			workflowStatus.setWorkflowVersion(currentWorkflow.getVersion());
			workflowStatus.setWorkflowTagname(currentWorkflow.getTag());
			
			// This surface always reports edit mode.
			workflowStatus.setWorkflowMode(WorkflowMode.EDIT);
		}
		
		ObservationManager.notifySync("workflow_status_panel_update_property", workflowStatus);
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dropActionChanged(DropTargetDragEvent dtde)
	{
		// nothing to do here
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dragEnter(DropTargetDragEvent dtde)
	{
		// Any drop action is accepted at this stage; whether the drop is really taken is decided
		// in drop. The supporter builds the element to be placed when the drag comes from a tool
		// button.
		dtde.acceptDrag(dtde.getDropAction());
		toolButtonDragAndDropSupporter.createDrawElementToBeDropped(dtde);
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
	 */
	public void dragExit(DropTargetEvent dte)
	{
		// Clears the highlight and the pending tool element so a later drag starts fresh.
		unsetHoveredDrawElement();
		toolButtonDragAndDropSupporter.reset();
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dragOver(DropTargetDragEvent dtde)
	{
		// Only the first data flavor is examined. Its human-presentable name tells what kind of
		// item is dragged, and its representation class separates tree nodes from the other
		// sources. Any exception is logged, and the highlight then stays as it was.
		try
		{
			DataFlavor[] dataFlavors = dtde.getCurrentDataFlavors();
			String nameOfTransferable = dataFlavors[0].getHumanPresentableName();
			Class<?> classOfTransferable = dataFlavors[0].getRepresentationClass();

			// get current mouse location and try to find a draw element
			Point modelPoint = scaler.fromScreen(dtde.getLocation());
			// currentLinkableDrawElement is cleared first, so a diagram kind not listed below
			// leaves nothing for drop to link to.
			if (classOfTransferable.equals(WorkflowTreeNode.class))
			{
				currentLinkableDrawElement = null;
				if (StringUtil.isOneOf(nameOfTransferable, "processmap"))
				{
					// only start events can be linked to a process map
					currentLinkableDrawElement = getLayerHandler().findDrawElementByClasses(
						modelPoint,
						new Class[]{StartEvent.class});
				}
				else if (StringUtil.isOneOf(nameOfTransferable, "organigram"))
				{
					// Organigrams can be linked only to pools and pool lanes.
					currentLinkableDrawElement = getLayerHandler().findDrawElementByClasses(
						modelPoint,
						new Class[]{Pool.class, PoolLane.class});
				}
				else if (StringUtil.isOneOf(nameOfTransferable, "systemdiagram"))
				{
					// System diagrams accept pools, lanes, data stores and repository images; drop
					// later decides between a workflow link and a pool link by the target's type.
					currentLinkableDrawElement = getLayerHandler().findDrawElementByClasses(
							modelPoint,
							new Class[]{Pool.class, PoolLane.class, DataStore.class, RepositoryImage.class});
				}
				else if (StringUtil.isOneOf(nameOfTransferable, "bpd"))
				{
					// The candidates found here are narrowed by the two checks below, which clear
					// the target when it does not qualify.
					currentLinkableDrawElement = getLayerHandler().findDrawElementByClasses(
							modelPoint, 
							new Class[]{IntermediateEvent.class, CallActivity.class, SubConversation.class, 
							CallConversation.class, CallChoreographyActivity.class, Pool.class, SubProcess.class});
					// pool link only possible on collapsed pools
					if (currentLinkableDrawElement instanceof Pool && !((Pool)currentLinkableDrawElement).isBlackBox())
					{
						// An expanded pool found under the cursor does not count as a target.
						currentLinkableDrawElement = null;
					}
					// intermediate event link only possible on link throwing intermediate event
					if (currentLinkableDrawElement instanceof IntermediateEvent && 
						!((IntermediateEvent) currentLinkableDrawElement).getModuleSpecificDataObject().isTriggerType(BPMNIntermediateEventType.LinkThrowing))
					{
						// Only intermediate events whose trigger type is link throwing can take a
						// BPD link.
						currentLinkableDrawElement = null;
					}
				}
				else if (StringUtil.isOneOf(nameOfTransferable, "constraintsdiagram"))
				{
					// Which elements can be linked to a diagram?
					currentLinkableDrawElement = getLayerHandler().findDrawElementByClass(
						modelPoint,
						LinkableWithSchemaDrawElement.class,
						true);
				}
				else if (StringUtil.isOneOf(nameOfTransferable, "technical"))
				{
					// Any element that can parent a workflow link qualifies for technical
					// diagrams, except pools, which the next check removes.
					currentLinkableDrawElement = getLayerHandler().findDrawElementByClass(
						modelPoint,
						WorkflowLinkParentDrawElement.class,
						true);
					if (currentLinkableDrawElement instanceof Pool)
					{
						currentLinkableDrawElement = null;						
					}
				}
				
				// Passed even when null, so moving off every valid target updates the highlight as
				// well.
				setAsHoveredDrawElement(currentLinkableDrawElement);
			}
			else if ("ToolButtonIdentifier".equals(nameOfTransferable))
			{
				// Splitting a connection line is tried before grouping, the same order
				// addNewDrawElementAt follows, so the highlight predicts what the drop will do.
				DrawElement hoverableDrawElement = connectionLineSplitter.findConnectionLineAtPoint(modelPoint);
				if (connectionLineSplitter.canSplitConnectionLineWithNewDrawElement(hoverableDrawElement,
						toolButtonDragAndDropSupporter.getDrawElementToBeDropped()))
				{
					// draw element can be used to split connection line
					setAsHoveredDrawElement(hoverableDrawElement);
				}
				else
				{
					// With no splittable line under the cursor, a groupable parent is highlighted
					// only if the layer handler allows the dragged element inside it.
					hoverableDrawElement = getLayerHandler().findDrawElementByClasses(
							modelPoint,
							GROUPABLE_DRAW_ELEMENTS);
					// check if group is possible on layer
					if (hoverableDrawElement != null && getLayerHandler().isGroupable(
							toolButtonDragAndDropSupporter.getDrawElementToBeDropped(),
							hoverableDrawElement, null))
					{
						setAsHoveredDrawElement(hoverableDrawElement);						
					}
					else
					{
						unsetHoveredDrawElement();
					}
				}
			}
			else if ("ReportTreeNodeIdentifier".equals(nameOfTransferable))
			{
				// Report drags highlight the same element kinds that createLinkToReport will
				// accept.
				DrawElement hoverableDrawElement = getDrawElementLinkableWithReport(modelPoint);
				setAsHoveredDrawElement(hoverableDrawElement);
			}
			else if (DiagramTemplateTransferable.DIAGRAM_TEMPLATE_IDENTIFIER.equals(nameOfTransferable))
			{
				// do nothing
			}
		}
		catch (Exception ex)
		{
			// Errors are logged only; the drag itself goes on.
			TRACER.error("Could not process the drag over.", ex);
		}
	}

	/**
	 * The workflow tree node is dropped on the drawsurface as current draw element.
	 * Based on the draw element dropped - appropriate actions are dispatched.
	 *
	 * @param dtde java.awt.dnd.DropTargetDropEvent
	 */
	public void drop(DropTargetDropEvent dtde)
	{
		// The kind of transfer decides the action, and every branch yields dropAccepted, which
		// controls whether the drop is accepted or rejected. Tree node drops act on
		// currentLinkableDrawElement from the last dragOver, while tool button, report and
		// template drops search at the drop point. The finally block always clears the tool
		// element and the highlight.
		try
		{
			//Ok get the dropped object and try to figure out the dataflavor
			Transferable trans = dtde.getTransferable();
			DataFlavor[] dataFlavors = trans.getTransferDataFlavors();
			String nameOfTransferable = dataFlavors[0].getHumanPresentableName();
			Class<?> classOfTransferable = dataFlavors[0].getRepresentationClass();
			// The payload is read from the first flavor, matching the flavor that dragOver
			// inspected.
			Object dataOfTransferable = trans.getTransferData(dataFlavors[0]);
			Point modelPoint = scaler.fromScreen(dtde.getLocation());
			boolean dropAccepted = false;

			//the node object is cast into treenode
			if (classOfTransferable.equals(WorkflowTreeNode.class))
			{
				WorkflowTreeNode droppedWorkflowTreeNode = (WorkflowTreeNode)dataOfTransferable;
				if (StringUtil.isOneOf(nameOfTransferable, "processmap"))
				{
					// A process map is linked only when the stored target is a start event; any
					// other target leaves the drop rejected.
					if (currentLinkableDrawElement instanceof StartEvent)
					{
						// workflows can only be dropped on the startevent
						dropAccepted = droppingWorkflow(currentLinkableDrawElement, droppedWorkflowTreeNode, false);
					}
				}
				else if (StringUtil.isOneOf(nameOfTransferable, "organigram"))
				{
					// try to insert the diagram
					dropAccepted = droppingDiagram(currentLinkableDrawElement, droppedWorkflowTreeNode);
				}
				else if (StringUtil.isOneOf(nameOfTransferable, "systemdiagram"))
				{
					// Data stores and repository images receive a workflow link limited to one per
					// workflow type; pools and lanes receive a pool link through droppingDiagram
					// instead.
					if ((currentLinkableDrawElement instanceof DataStore) || (currentLinkableDrawElement instanceof RepositoryImage))
					{
						// workflows can only be dropped on the DataStore or RepositoryImage
						dropAccepted = currentLinkableDrawElement != null && 
							droppingWorkflow(currentLinkableDrawElement, droppedWorkflowTreeNode, false);
					}
					else
					{
						// try to link the diagram
						dropAccepted = currentLinkableDrawElement != null && 
							droppingDiagram(currentLinkableDrawElement, droppedWorkflowTreeNode);
					}
				}
				else if (StringUtil.isOneOf(nameOfTransferable, "bpd"))
				{
					// Several BPD links are allowed only when the target is an intermediate event;
					// every other target gets at most one link per workflow type.
					dropAccepted = currentLinkableDrawElement != null && 
						droppingWorkflow(currentLinkableDrawElement, droppedWorkflowTreeNode, 
								currentLinkableDrawElement instanceof IntermediateEvent);
				}
				else if (StringUtil.isOneOf(nameOfTransferable, "constraintsdiagram"))
				{
					// Constraint and technical diagrams may each be linked several times to the
					// same element.
					dropAccepted = currentLinkableDrawElement != null && 
						droppingWorkflow(currentLinkableDrawElement, droppedWorkflowTreeNode, true);
				}
				else if (StringUtil.isOneOf(nameOfTransferable, "technical"))
				{
					dropAccepted = currentLinkableDrawElement != null && 
						droppingWorkflow(currentLinkableDrawElement, droppedWorkflowTreeNode, true);
				}
			}
			else if (classOfTransferable.equals(String.class) && "ToolButtonIdentifier".equals(nameOfTransferable))
			{
				// a tool button was dropped, create the new element at the corresponding location
				String dndIdentifier = (String) dataOfTransferable;

				// The sub identifier comes from the second flavor, so tool button transferables
				// have to offer at least two flavors.
				String dndSubIdentifier = (String) trans.getTransferData(dataFlavors[1]);
				// The element is placed uncentered at the drop point, may split a connection line,
				// and has no undo edit, so the drop is accepted exactly when an element was added.
				dropAccepted = addNewDrawElementAt(modelPoint, null, false, true, dndIdentifier, dndSubIdentifier, null, true) != null;
			}
			else if (classOfTransferable.equals(ReportTreeNode.class))
			{
				// The payload is cast to the report subtype; a non-report tree node throws, and
				// the catch block rejects the drop.
				ReportTreeReportNode droppedReportTreeNode = (ReportTreeReportNode)dataOfTransferable;
				dropAccepted = createLinkToReport(modelPoint, droppedReportTreeNode);
			}
			else if (classOfTransferable.equals(DiagramTemplate.class))
			{
				DiagramTemplate droppedDiagramTemplate = (DiagramTemplate)dataOfTransferable;
				dropAccepted = insertDiagramTemplate(modelPoint, droppedDiagramTemplate);
			}
			
			// correctly handle the drop
			if (dropAccepted)
			{
				// The drop is accepted before completion is signalled to the drop target context.
				dtde.acceptDrop(dtde.getDropAction());
				dtde.getDropTargetContext().dropComplete(true);
			}
			else
			{
				dtde.rejectDrop();
			}
		}
		catch (Exception ex)
		{
			TRACER.error("Could not drop the draw element.", ex);
			// A drop that threw is rejected, so the drag source sees it as failed.
			dtde.rejectDrop();
		}
		finally
		{
			// Runs in every outcome, so no stale tool element or highlight carries over into the
			// next drag.
			toolButtonDragAndDropSupporter.reset();
			unsetHoveredDrawElement();
		}
	}

	/**
	 * Completely imports the template.
	 * 
	 * Therefore, it uses the clipboard to 
	 * transfer both model.
	 * 
	 * @param modelPoint the drop location
	 * @param diagramTemplate the template
	 * @return whether the template has been accepted or not.
	 */
	public boolean insertDiagramTemplate(Point modelPoint, final DiagramTemplate diagramTemplate) 
	{
		// The template is moved through the clipboard. A temporary BPDEdit receives the converted
		// template model, all its elements are selected and copied, and the clipboard tool is then
		// pointed at this surface and the drop point and pastes. The method returns true in every
		// case where no exception is thrown.
		unsetHoveredDrawElement();
		
		// create a temporary diagram to copy the template from
		BPDEdit newBPD = new BPDEdit();
		ClipboardTool newClipboardTool = new BPDClipboardTool();
		newClipboardTool.install(newBPD);
		
		newBPD.setModel(BPDToDrawModelConverter.convert(diagramTemplate.getTemplateWorkflow()));
		// Everything in the template is selected, connection lines included, unlike selectAll.
		newBPD.getSelectionModel().add(newBPD.getModel().getDrawElements());
		newClipboardTool.doCopy();
		// Location and target surface are changed only after the copy, so the copy reads from the
		// temporary surface and the paste writes here at the drop point.
		newClipboardTool.setCurrentMouseLocation(modelPoint);
		newClipboardTool.setDrawSurface(this);
		newClipboardTool.doPaste(true);
		// The temporary surface registered observers and installed tools in its constructor, so it
		// is torn down once the paste is done.
		newBPD.destructor();  
		
		return true;
	}

	/**
	 * Shared by dragOver for highlighting and by createLinkToReport for the actual link, so both
	 * accept the same element kinds.
	 */
	public DrawElement getDrawElementLinkableWithReport(Point modelPoint) 
	{
		return getLayerHandler().findDrawElementByClasses(
			modelPoint,
			new Class[]{Task.class, SubProcess.class, ChoreographySubProcess.class, CallActivity.class});
	}

	public boolean createLinkToReport(Point modelPoint, ReportTreeReportNode droppedReportTreeNode) 
	{
		// The target is searched again at the drop point rather than taken from dragOver. Reports
		// are identified by ID: a report already linked shows a notice and returns false without
		// changing anything.
		unsetHoveredDrawElement();
		DrawElement drawElementToAddReport = getDrawElementLinkableWithReport(modelPoint);
		if (drawElementToAddReport == null)
		{
			return false;
		}
		
		// The node's display text is used only in the duplicate notice.
		String reportName = droppedReportTreeNode.toString();
		String reportId = droppedReportTreeNode.getID();
		BPDDrawElementValue drawElementValue = (BPDDrawElementValue) drawElementToAddReport.getDrawElementValue();
		
		if (drawElementValue.getLinkedReportsContainer().isLinkedReport(reportId))
		{
			IBISMessage.getInstance().showInformation(
				getLangString("DiagramLink.AlreadyLinkedWithElement", new String[]{reportName}),
				getLangString("DiagramLink.DialogTitle"));
			return false;
		}

		// Add the link to the report to the draw element value
		drawElementValue.getLinkedReportsContainer().addReport(reportId);
		
		// Add a the reports link if not already there
		if (drawElementToAddReport instanceof CompoundDrawElement)
		{
			// A compound element keeps at most one reports link child; it is created only when
			// missing, so later reports share the existing shape.
			CompoundDrawElement reportsLinkParent = (CompoundDrawElement) drawElementToAddReport;
			ReportsLink reportsLink = reportsLinkParent.getAnchoredChildren().getReportsLink();
			if (reportsLink == null)
			{
				reportsLink = new ReportsLink(drawElementToAddReport);
				this.addDrawElement(reportsLink, null, true);
			}
		}
		
		// The element is repainted and reported as updated to the model after its value changed.
		repaintDrawElement(drawElementToAddReport);
		getModel().update(drawElementToAddReport);
		
		return true;
	}
	
	/**
	 * Adds draw element for BPD that takes draw element connection splitting and grouping into consideration.
	 * 
	 * @param modelPoint
	 * @param initiatedOnDrawElement
	 * @param centered
	 * @param tryToInsertOnConnectionLine
	 * @param dndIdentifier
	 * @param dndSubIdentifier
	 * @param undoableAddDrawElementEdit if from undo/redo to compute the correct coordinates to be added, or a copy already added for paste. Else null.
	 * @param finalizeUndoRedo if this is the last call within a undo/redo or paste step and a notification should be sent out.
	 * @return the created drawelement that had been added, or null if no drawelement was added.
	 */
	public DrawElement addNewDrawElementAt(Point modelPoint, DrawElement initiatedOnDrawElement, boolean centered,
			boolean tryToInsertOnConnectionLine, String dndIdentifier, String dndSubIdentifier,
			UndoableAddDrawElementEdit undoableAddDrawElementEdit, boolean finalizeUndoRedo)
	{
		// Tries three placements in order. First, when asked, it splits a connection line. Next,
		// it adds the element freely if no groupable element lies under the point or the element
		// is itself a group. Finally, it adds the element into that group if the layer handler
		// allows it. If every stage fails it returns null. For example, a tool dropped on a pool
		// that does not accept it finds a groupable element, skips the free add, fails the group
		// check, and adds nothing.
		DrawElement newDrawElement = null;
		// check if the draw element lies on a connection line or is dropped in a group
		DrawElement groupableDrawElement = getLayerHandler()
				.findDrawElementByClasses(modelPoint, GROUPABLE_DRAW_ELEMENTS);
		if (tryToInsertOnConnectionLine)
		{
			// Only a connection line counts as the element the action was started on; any other
			// element is passed on as null.
			ConnectionLine initiatedOnConnectionLine = initiatedOnDrawElement instanceof ConnectionLine
					? (ConnectionLine) initiatedOnDrawElement
					: null;
			newDrawElement = connectionLineSplitter.tryToSplitConnectionLineAndInsertNewDrawElement(modelPoint,
					initiatedOnConnectionLine, dndIdentifier, dndSubIdentifier, groupableDrawElement,
					undoableAddDrawElementEdit, finalizeUndoRedo);
		}
		if (newDrawElement == null)
		{
			// add the element directly if it is not dropped into a group (or is a group itself)
			if (groupableDrawElement == null || "BPD_Group".equals(dndIdentifier))
			{
				// The null parent means the element is added outside any group.
				newDrawElement = addDrawElement(modelPoint, centered, dndIdentifier, dndSubIdentifier,
						null, false, undoableAddDrawElementEdit, finalizeUndoRedo);
			}
		}
		if (newDrawElement == null)
		{
			// The pending dragged element is preferred. Without one, as for paste or undo, an
			// element is built from the identifiers only to test whether it can be grouped; the
			// actual add still goes through addDrawElement with the identifiers.
			DrawElement drawElementToAdd = toolButtonDragAndDropSupporter.getDrawElementToBeDropped() != null
					? toolButtonDragAndDropSupporter.getDrawElementToBeDropped()
					: createDrawElement(dndIdentifier, dndSubIdentifier, modelPoint);
			if (groupableDrawElement != null && getLayerHandler().isGroupable(drawElementToAdd,
					groupableDrawElement, null))
			{
				// The groupable element becomes the parent of the new element.
				newDrawElement = addDrawElement(modelPoint, centered, dndIdentifier, dndSubIdentifier,
						(GroupedDrawElement) groupableDrawElement, false, undoableAddDrawElementEdit, finalizeUndoRedo);
				
				if (newDrawElement != null)
				{
					// Border-capable children are moved so their center sits on the nearest border
					// point, unless they may also sit inside and the drop point is more than 20
					// units from the border. A drop 25 units away stays where it was placed; one
					// 12 units away snaps.
					if (newDrawElement instanceof BorderSnappingChildDrawElement &&
							((BorderSnappingChildDrawElement) newDrawElement)
								.canBePlacedOnBorderOf(this, groupableDrawElement))
					{
						// snap the element onto the border of the group unless it may be placed inside and is far from the border
						Point2D useAsClosestBorderPt = ((RectangularDrawElement) groupableDrawElement).getBorderPointFromInsidePt(modelPoint);
						Point2D newDrawElementCenterPt = newDrawElement.getCenter(null);
						boolean snappOnBorder = true;
						if (((BorderSnappingChildDrawElement) newDrawElement)
								.canBePlacedInside(this, groupableDrawElement))
						{
							double distance = modelPoint.distance(useAsClosestBorderPt);
							if (distance > 20.0)
							{
								snappOnBorder = false;
							}
						}
						if (snappOnBorder)
						{
							// The offset is rounded up. With border point (100.0, 47.3) and center
							// (90.5, 40.0), dx is ceil(9.5) = 10 and dy is ceil(7.3) = 8.
							int dx = (int) Math.ceil(useAsClosestBorderPt.getX() - newDrawElementCenterPt.getX());
							int dy = (int) Math.ceil(useAsClosestBorderPt.getY() - newDrawElementCenterPt.getY());
							newDrawElement.translate(dx, dy);
						}
					}
					
					// An element that snaps to a connection line stores its position as the
					// percentage of line length from the source, plus the line it belongs to, so
					// it can follow the line later.
					if (newDrawElement instanceof ConnectionLineSnappingDrawElement &&
							groupableDrawElement instanceof ConnectionLine)
					{
						ConnectionLineSnappingDrawElement connectionLineSnappingChildDrawElement = (ConnectionLineSnappingDrawElement) newDrawElement;
						ConnectionLine snapToConnectionLine = (ConnectionLine) groupableDrawElement;
						if (connectionLineSnappingChildDrawElement.canBePlacedOnConnectionLine(snapToConnectionLine))
						{
							Point2D useAsClosestConnectionLinePoint = snapToConnectionLine.getClosestPointOnLine(modelPoint);
							double distanceFromSource = snapToConnectionLine.getDistanceFromSourceInPercent(useAsClosestConnectionLinePoint);
							connectionLineSnappingChildDrawElement.setPercentFromSource(distanceFromSource);
							connectionLineSnappingChildDrawElement.setSnappedConnectionLine(snapToConnectionLine);
						}
					}
				}
			}
		}
		if (newDrawElement != null)
		{
			// now update all layer levels
			getLayerHandler().updateLayerLevels();
		}
		// The undo manager is told only when an edit object was provided and this is the last call
		// of the undo, redo or paste step.
		if (undoableAddDrawElementEdit != null && finalizeUndoRedo)
		{
			// inform redo/undo manager of the available undo
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableAddDrawElementEdit);
		}
		return newDrawElement;
	}

	/**
	 * Links a diagram module to a pool or lane. A dialog lets the user pick a module of the
	 * dropped diagram; a link equal to the existing one is dropped silently, and a different
	 * existing link is replaced only after the user agrees. The element values are saved before
	 * and after the change so one undo step restores them, and if a new link shape is added, its
	 * add edit carries the settings edit.
	 */
	private boolean droppingDiagram(
			DrawElement drawElementToAddWorkflow, 
			WorkflowTreeNode droppedWorkflowTreeNode)
	{
		TRACER.debug("droppingDiagram(drawElementToAddWorkflow=" + drawElementToAddWorkflow + ", droppedWorkflowTreeNode=" + droppedWorkflowTreeNode + ")");
		
		unsetHoveredDrawElement();
		// Null targets come from drops where dragOver found nothing suitable.
		if (drawElementToAddWorkflow == null)
		{
			return false;
		}
		
		I_Workflow droppedWorkflow = droppedWorkflowTreeNode.getWorkflow();
		String droppedWorkflowName = droppedWorkflow.getName();
		String droppedWorkflowType = droppedWorkflow.getType();

		// Create workflow link data object which reference the workflow
		WorkflowLinkData workflowLinkData = new WorkflowLinkData(droppedWorkflowName, droppedWorkflowType);
		
		ChooseModuleFromDiagramDialog dialog = new ChooseModuleFromDiagramDialog(
			this,
			droppedWorkflow,
			workflowLinkData,
			null);
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.setVisible(true);
		if (dialog.isCanceled())
		{
			return false;
		}
		
		DrawElementValue chosenDrawElementValue = dialog.getChosenDrawElementValue(); 
		String chosenModuleId = dialog.getChosenDrawElementID();

		// get pool link data
		BPDDrawElementValue drawElementValue = 
			(BPDDrawElementValue) drawElementToAddWorkflow.getDrawElementValue();
		LinkData existingPoolLinkData = drawElementValue.getPoolLinkData();
		
		// add the link to the pool link data
		final LinkData newPoolLinkData =
			new LinkData(true, droppedWorkflowType, droppedWorkflowName, chosenModuleId);
		if (existingPoolLinkData != null)
		{
			// An identical link returns false without any message.
			if (existingPoolLinkData.equals(newPoolLinkData))
			{
				return false;
			}
			if (IBISMessage.getInstance().showQuestion(
				getLangString(
					"BPD.Link.Replace", 
					new String[]{
							getLangString(newPoolLinkData.getTargetWorkflowType()),
							getLangString(existingPoolLinkData.getTargetWorkflowType())})) != JOptionPane.YES_OPTION)
			{
				return false;
			}
		}
		// The old values are captured before any field of the element value changes, which is
		// required for undo to restore them.
		final UndoableModuleSettingsEdit undoableModuleSettingsEdit = new UndoableModuleSettingsEdit(this);
		undoableModuleSettingsEdit.keepOldDrawElementValues(new DrawElement[]{drawElementToAddWorkflow});

		TranslatableText oldPoolLaneNames = drawElementValue.getName();
		TranslatableText chosenPoolLaneNames = chosenDrawElementValue == null ? new TranslatableText("") : chosenDrawElementValue.getName();

		TranslatableText newPoolLaneNames = null;
		// When the chosen module's name differs from the current one, the user decides whether to
		// take it over. Yes adopts the name and marks the link to show its label; no keeps the old
		// name and hides that label. Equal names leave both the name and the label flag untouched.
		if (chosenPoolLaneNames != null && !chosenPoolLaneNames.equals(oldPoolLaneNames))
		{
			if (JOptionPane.YES_OPTION == IBISMessage.getInstance().showQuestion(
				getLangString(
					"BPD.Link.SetNewName", 
					new String[]{
							oldPoolLaneNames.getDefaultLanguageText(),
							chosenPoolLaneNames.getDefaultLanguageText()}),
				JOptionPane.YES_NO_OPTION))
			{
				newPoolLaneNames = chosenPoolLaneNames;
				newPoolLinkData.setDisplayLinkedLabel(true);
			}
			else
			{
				newPoolLinkData.setDisplayLinkedLabel(false);
				newPoolLaneNames = oldPoolLaneNames;
			}
		}
		drawElementValue.setPoolLinkData(newPoolLinkData);
		if (newPoolLaneNames != null)
		{
			drawElementValue.setName(newPoolLaneNames);			
		}

		// Add the link to the pool to the draw element
		UndoableEdit undoableEdit = null;
		// Only elements that can parent a workflow link get the link shape, and an existing link
		// shape is reused.
		if (drawElementToAddWorkflow instanceof WorkflowLinkParentDrawElement)
		{	
			WorkflowLinkParentDrawElement workflowLinkParent = (WorkflowLinkParentDrawElement) drawElementToAddWorkflow;
			WorkflowLink workflowLink = workflowLinkParent.getAnchoredChildren().getWorkflowLink();
			if (workflowLink == null)
			{
				workflowLink = new WorkflowLink(drawElementToAddWorkflow);
				// The add is requested with false as its last argument, which is the form whose
				// returned edit is merged into a single undo step below.
				undoableEdit = this.addDrawElement(workflowLink, null, false);
			}
		}
		
		// The new values are captured after the link data and name have been set.
		undoableModuleSettingsEdit.keepNewDrawElementValues(new DrawElement[]{drawElementToAddWorkflow});

		// inform redo/undo manager of the available undo
		if (undoableEdit instanceof UndoableAddDrawElementEdit)
		{
			((UndoableAddDrawElementEdit)undoableEdit).addOtherEdit(undoableModuleSettingsEdit);
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
		}
		else
		{
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableModuleSettingsEdit);
		}
		
		// The element is repainted and reported as updated after its value changed.
		repaintDrawElement(drawElementToAddWorkflow);
		getModel().update(drawElementToAddWorkflow);

		return true;
	}



	/**
	 * Droping of a workflow link to a draw element.
	 */
	private boolean droppingWorkflow(DrawElement drawElementToAddWorkflow, WorkflowTreeNode droppedWorkflowTreeNode, boolean multipleLinksAllowed)
	{
		// Every caller in drop checks the target against null or by type first, so the target is
		// assumed present. Links are keyed by workflow name: a second link to the same workflow is
		// refused with a notice, and when multiple links are not allowed, any existing link of the
		// same workflow type is refused as well. A cancelled dialog leaves the element unchanged.
		TRACER.debug("droppingWorkflow(drawElementToAddWorkflow=" + drawElementToAddWorkflow + ", droppedWorkflowTreeNode=" + droppedWorkflowTreeNode + ", multipleLinksAllowed=" + multipleLinksAllowed + ")");
		unsetHoveredDrawElement();
		
		I_Workflow droppedWorkflow = droppedWorkflowTreeNode.getWorkflow();
		String droppedWorkflowName = droppedWorkflow.getName();
		String droppedWorkflowType = droppedWorkflow.getType();

		BPDDrawElementValue drawElementValue = 
			(BPDDrawElementValue) drawElementToAddWorkflow.getDrawElementValue();
		
		// The check runs before the dialog, so the user is never asked to configure a link that
		// would be refused.
		if (drawElementValue.getWorkflowLinkDataContainer().containsWorkflowLink(droppedWorkflowName))
		{
			TRACER.debug("The workflow '" + droppedWorkflowName +
					"' is already linked with the draw element '" + drawElementToAddWorkflow + "'.");
			IBISMessage.getInstance().showInformation(
					getLangString("DiagramLink.AlreadyLinkedWithElement", new String[]{droppedWorkflowName}),
					getLangString("DiagramLink.DialogTitle"));
			return false;
		}

		if (!multipleLinksAllowed)
		{
			// multiple links of the same workflow type are not allowed
			if (drawElementValue.getWorkflowLinkDataContainer().getWorkflowTypeLinksCount(droppedWorkflowType) >= 1)
			{
				IBISMessage.getInstance().showInformation(getLangString("OnlyOneLinkPossible", droppedWorkflowType));
				return false;
			}
		}
		
		// Create workflow link data object which reference the workflow
		WorkflowLinkData workflowLinkData = new WorkflowLinkData(droppedWorkflowName, droppedWorkflowType);
		// The dialog receives the link data object, and that same object is stored below once the
		// dialog is not cancelled.
		AbstractDialog dialog = WorkflowLinkEditAction.showWorkflowLinkEditDialog(this, droppedWorkflow, workflowLinkData, drawElementToAddWorkflow);
		if (dialog.isCanceled())
		{
			return false;
		}

		// add the link to the workflow link data
		drawElementValue.getWorkflowLinkDataContainer().addWorkflowLinkData(workflowLinkData);
		
		// Add the workflow link to the draw element
		if (drawElementToAddWorkflow instanceof WorkflowLinkParentDrawElement)
		{	
			WorkflowLinkParentDrawElement workflowLinkParent = (WorkflowLinkParentDrawElement) drawElementToAddWorkflow;
			WorkflowLink workflowLink = workflowLinkParent.getAnchoredChildren().getWorkflowLink();
			if (workflowLink == null)
			{
				workflowLink = new WorkflowLink(drawElementToAddWorkflow);
				// The link shape is added only when the element has none, so several workflow
				// links share one shape.
				this.addDrawElement(workflowLink, null, true);
			}
			// Repainted even when the shape already existed, since the linked data behind it
			// changed.
			repaintDrawElement(workflowLink);
		}

		// May offer to rename the element after the linked modules.
		updateDrawElementNameForWorkflowLink(drawElementToAddWorkflow, drawElementValue, workflowLinkData);
		
		getModel().update(drawElementToAddWorkflow);
		
		return true;
	}

	/**
	 * Updates name of given draw element with the previously created workflowlinkdata
	 * @param drawElementToAddWorkflow
	 * @param drawElementValue
	 * @param workflowLinkData
	 */
	public void updateDrawElementNameForWorkflowLink(
			DrawElement drawElementToAddWorkflow,
			DrawElementValue drawElementValue,
			WorkflowLinkData workflowLinkData) 
	{
		// Update the name of the draw element to the names of the linked modules.
		if (workflowLinkData != null && 
				!"technical".equals(workflowLinkData.getWorkflowType()) && 
				workflowLinkData.containsWatchPoints() && 
				((drawElementToAddWorkflow instanceof DataObject) || (drawElementToAddWorkflow instanceof DataStore) ||
				 (drawElementToAddWorkflow instanceof DataInput) || (drawElementToAddWorkflow instanceof DataOutput) ||
				 (drawElementToAddWorkflow instanceof Task) || (drawElementToAddWorkflow instanceof CallActivity) ||
				 (drawElementToAddWorkflow instanceof IntermediateEvent)))
		{
			String oldName = drawElementValue.getName().getDefaultLanguageText();
			ArrayList<String> moduleNames = new ArrayList<String>();
			// The workflow is looked up by the link's workflow name through the shared server
			// workflow registry.
			I_Workflow selectedWorkflow = ServerWorkflows.getInstance().getWorkflow(workflowLinkData.getWorkflowName());
			for (WorkflowLinkDataWatchPoint workflowLinkWatchPoint : workflowLinkData.getWatchPoints())
			{
				I_WorkflowModule module = 
					selectedWorkflow.getModuleById(String.valueOf(workflowLinkWatchPoint.getModuleIdFrom()));
				if (module != null && StringUtil.isSet(module.getName()))
				{
					moduleNames.add(module.getName());
				}
			}
			Collections.sort(moduleNames, String.CASE_INSENSITIVE_ORDER);
			String newName = StringUtil.implode(", ", moduleNames);
			// The user is asked only when the joined name is non-empty and differs from the
			// current default-language text.
			if (StringUtil.isSet(newName) && !newName.equals(oldName))
			{
				if (JOptionPane.YES_OPTION == IBISMessage.getInstance().showQuestion(
					getLangString("BPD.Link.SetNewName", new String[]{oldName, newName}),
					JOptionPane.YES_NO_OPTION))
				{
					// Only the default-language text is replaced; other translations keep their
					// values, and the whole surface is repainted.
					drawElementValue.getName().setDefaultLanguageText(newName);
					repaintDrawSurface();
				}
			}
		}
	}

	@Override
	public void selectAll()
	{
		// Connection lines are left out, so select all picks shapes only.
		ArrayList<DrawElement> drawElementsToSelect = new ArrayList<DrawElement>();
		for (DrawElement drawElement : getModel().getDrawElements())
		{
			// ignore connection lines
			if (!(drawElement instanceof ConnectionLine))
			{
				drawElementsToSelect.add(drawElement);
			}
		}
		selectionModel.add(drawElementsToSelect);
	}

	@Override
	protected void selectionModelChangedInGeneral() {
		// Indicators are offered only when exactly one element is selected and the show-on-select
		// option is enabled. Existing indicators are removed only when none were added for the
		// current selection. The base handling runs last.
		boolean added = false;
		if (getSelectionModel().size() == 1 &&
				WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.LocalShowOnSelectMenu))
		{
			added = addSelectionIndicators(
				getSelectionModel().getAll().get(0));
		}
		if (!added)
		{
			removeAllExistingSelectionIndicators();
		}
		super.selectionModelChangedInGeneral();
	}

	/**
	 * Each type check below is independent, so an element matching several of them collects
	 * indicators from each branch. Most offers also depend on the current tool profile. The result
	 * is true if at least one indicator was added to the model.
	 */
	private boolean addSelectionIndicators(DrawElement drawElement) 
	{
		boolean indicatorAdded = false;
		if (BPDRefactoringMouseTool.canBeUsedForDrawElement(drawElement))
		{
			RefactoringIndicator indicator = new RefactoringIndicator(drawElement);
			if (drawElement instanceof ConnectionLine)
			{
				// Only for connection lines is the refactoring indicator made visible right away.
				indicator.setVisible(true);
			}
			drawModel.add(indicator);
			indicatorAdded = true;
		}
		if (BPDDeleteElementMouseTool.canBeUsedForDrawElement(drawElement))
		{
			drawModel.add(new DeleteElementIndicator(drawElement));
			indicatorAdded = true;
		}
		if (BPDAddConnectionLineMouseTool.canBeUsedForDrawElement(drawElement))
		{
			drawModel.add(new AddConnectionLineIndicator(drawElement));
			indicatorAdded = true;
		}
		// Tasks, sub-processes and call activities offer a task plus up to five follow-up
		// elements, each only when the profile allows it.
		if (drawElement instanceof Task || drawElement instanceof SubProcess || drawElement instanceof CallActivity)
		{
			if (addTask(drawElement))
				indicatorAdded = true;
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_IntermediateEvent_None"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_IntermediateEvent_None"));
				indicatorAdded = true;
			}
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_StopEvent_None"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_StopEvent_None"));
				indicatorAdded = true;
			}
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_Gateway_XOR_DataBased"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_Gateway_XOR_DataBased"));
				indicatorAdded = true;
			}
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_DataObject"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_DataObject"));
				indicatorAdded = true;
			}
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_TextAnnotation"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_TextAnnotation"));
				indicatorAdded = true;
			}
		}
		if (drawElement instanceof StartEvent)
		{
			if (addTask(drawElement))
				indicatorAdded = true;
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_Gateway_XOR_DataBased"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_Gateway_XOR_DataBased"));
				indicatorAdded = true;
			}
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_TextAnnotation"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_TextAnnotation"));
				indicatorAdded = true;
			}
		}
		if (drawElement instanceof IntermediateEvent)
		{
			if (addTask(drawElement))
				indicatorAdded = true;
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_StopEvent_None"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_StopEvent_None"));
				indicatorAdded = true;
			}
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_Gateway_XOR_DataBased"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_Gateway_XOR_DataBased"));
				indicatorAdded = true;
			}
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_TextAnnotation"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_TextAnnotation"));
				indicatorAdded = true;
			}
		}
		if (drawElement instanceof EndEvent)
		{
			// A message is offered after an end event only when its result type is message.
			if (((EndEvent)drawElement).getModuleSpecificDataObject().isResultType(BPMNEndEventType.Message) && 
					BPDToolUtility.canUseByCurrentBPDProfile("BPD_Message"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_Message"));
				indicatorAdded = true;
			}
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_TextAnnotation"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_TextAnnotation"));
				indicatorAdded = true;
			}
		}
		if (drawElement instanceof Gateway)
		{
			if (addTask(drawElement))
				indicatorAdded = true;
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_IntermediateEvent_None"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_IntermediateEvent_None"));
				indicatorAdded = true;
			}
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_StopEvent_None"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_StopEvent_None"));
				indicatorAdded = true;
			}
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_TextAnnotation"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_TextAnnotation"));
				indicatorAdded = true;
			}
		}
		if (drawElement instanceof ChoreographyTask)
		{
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_StopEvent_None"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_StopEvent_None"));
				indicatorAdded = true;
			}
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_Gateway_XOR_DataBased"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_Gateway_XOR_DataBased"));
				indicatorAdded = true;
			}
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_ChoreographyTask"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_ChoreographyTask"));
				indicatorAdded = true;
			}
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_Message"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_Message"));
				indicatorAdded = true;
			}
		}
		// Pools offer only a call conversation.
		if (drawElement instanceof Pool)
		{
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_CallConversation"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_CallConversation"));
				indicatorAdded = true;
			}
		}
		// Communications and call conversations offer a black-box pool.
		if ((drawElement instanceof Communication) || (drawElement instanceof CallConversation))
		{
			if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_Pool_BlackBox"))
			{
				drawModel.add(new AddElementIndicator(drawElement, "BPD_Pool_BlackBox"));
				indicatorAdded = true;
			}
		}
	
		return indicatorAdded;
		
	}
	/**
	 * Adds at most one task indicator: the plain task when the profile allows it, otherwise the
	 * user task, otherwise none.
	 */
	private boolean addTask(DrawElement drawElement)
	{
		if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_Task"))
		{
			drawModel.add(new AddElementIndicator(drawElement, "BPD_Task"));
			return true;
		}
		if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_Task_User"))
		{
			drawModel.add(new AddElementIndicator(drawElement, "BPD_Task_User"));	
			return true;
		}
		return false;
	}

	private void removeAllExistingSelectionIndicators() 
	{
		// remove all selection indicators
		ArrayList<DrawElement> allDrawElement = new ArrayList<DrawElement>(drawModel.getDrawElements());
		for (DrawElement drawElement : allDrawElement)
		{
			if (drawElement instanceof AnchoredIndicatorDrawElement)
			{
				// The area is damaged before removal so the indicator's former region is
				// repainted.
				damageDrawElement(drawElement);
				drawModel.remove(drawElement);
			}
		}

	}
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.designer.BaseDrawSurface#drawElementAdded(com.velnonex.ibis.configuration.workflowtool.designer.DrawModel, com.velnonex.ibis.configuration.workflowtool.designer.DrawElement)
	 */
	@Override
	public void drawElementAdded(final DrawModel model, final DrawElement drawElement)
	{
		// A new pool lane is assigned to its parent pool's group, and layer levels are recomputed,
		// before the base handling runs.
		if (drawElement instanceof PoolLane)
		{
			// add the pool lane to the corresponding group
			PoolLane poolLane = (PoolLane) drawElement;
			getModel().assignToGroupedDrawElement(poolLane, poolLane.getParent());
			// might change layout
			layerHandler.updateLayerLevels();
		}
		super.drawElementAdded(model, drawElement);
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.designer.BaseDrawSurface#drawElementRemoved(com.velnonex.ibis.configuration.workflowtool.designer.DrawModel, com.velnonex.ibis.configuration.workflowtool.designer.DrawElement)
	 */
	@Override
	public void drawElementRemoved(DrawModel model, DrawElement drawElement)
	{
		// Only delegates to the base handling.
		super.drawElementRemoved(model, drawElement);
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.designer.BaseDrawSurface#drawElementUpdated(com.velnonex.ibis.configuration.workflowtool.designer.DrawModel, com.velnonex.ibis.configuration.workflowtool.designer.DrawElement)
	 */
	@Override
	public void drawElementUpdated(DrawModel model, DrawElement drawElement)
	{
		// For choreography sub-processes and pools, the anchored children are re-arranged around
		// the changed element before the base handling runs; both types are cast to
		// CompoundDrawElement.
		if ((drawElement instanceof ChoreographySubProcess) || (drawElement instanceof Pool))
		{
			CompoundDrawElement compoundDrawElement = (CompoundDrawElement) drawElement;
			compoundDrawElement.getAnchoredChildren().arrange(compoundDrawElement);
		}
		super.drawElementUpdated(model, drawElement);
	}

	@Override
	protected void drawModelChangedInGeneral(final DrawModel model, final DrawElement drawElement)
	{
		// Any change marks the model for writing back on the next save event.
		drawModelModified = true;
		// update icon in tree
		WorkflowTreeNode currentWorkflowTreeNode = getCurrentWorkflowTreeNode();
		// The tree is refreshed only when setStatus returns true for the modified status.
		if (currentWorkflowTreeNode != null && currentWorkflowTreeNode.getWorkflow().setStatus("modified"))
		{
			getWorkflowPanel().getLocalWorkflowTree().treeDidChange();
		}
	}
	
	@Override
	public void eventOccurred(String subject, Object object)
	{
		TRACER.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");
		// Writes back only when a node is shown and the model changed since the last successful
		// write.
		if (subject.equals("SAVE_CURRENT_DIAGRAM") && (getCurrentWorkflowTreeNode() != null) && drawModelModified)
		{
			// persist data back to the workflow tree node if modified
			TRACER.debug("Persisting the business process diagram back to the workflow tree node.");
			
			try
			{
				DrawModelToBPDConverter.convert(getModel(), getCurrentWorkflowTreeNode().getWorkflow());
				// The flag is cleared only after a successful conversion, so a failed write is
				// retried on the next save event; the failure itself is only logged.
				drawModelModified = false;
			}
			catch (VelnonexException ex)
			{
				TRACER.error("Could not persist the business process diagram diagram.", ex);
			}
		}
		// The node is compared by identity, so only property updates for the node currently shown
		// refresh the comment view.
		if (subject.equals("WORKFLOW_PROPERTIES_UPDATED_EVENT") && (object == getCurrentWorkflowTreeNode()))
		{
			updateCommentView();
		}
		// The base class sees every event, including the two handled here.
		super.eventOccurred(subject, object);
	}

}
