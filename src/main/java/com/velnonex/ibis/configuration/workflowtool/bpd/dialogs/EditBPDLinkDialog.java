/*
 * Shows a workflow's diagram in a dialog and lets the user choose which element a link points to:
 * a start event, a global task, a pool or a link event, depending on the mode. createInputPane
 * converts the workflow into a draw model and seeds assignedResources from the link's existing
 * watch points. The constructor then marks those elements in the surface's selection model.
 * Context-menu and double-click actions add or remove entries in assignedResources, and the
 * surface paints a link icon on each entry. validateDialog checks assignedResources against the
 * rule for the current SelectableType and writes the chosen element's id back to the link data as
 * a single watch point.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDBaseDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.DefaultScaler;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DoubleClickSelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.UnboundZoomTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class EditBPDLinkDialog extends AbstractDialog {


	private static final long serialVersionUID = 1L;

	/**
	 * Workflow whose diagram createInputPane converts into the draw model shown on the surface.
	 */
	private final I_Workflow workflow;

    /**
     * Link being edited: its watch points seed the initial assignment, and validateDialog replaces
     * them when a selection passes, or clears them in process-map mode.
     */
    private final WorkflowLinkData workflowLinkData;

    /**
     * Assigned only in createInputPane; the constructor, the actions and painting dereference it,
     * so they need that method to have run first.
     */
    private BPDDrawSurface drawSurfacePanel;

	/**
	 * Mode chosen by the caller. It picks the description, the button set, whether the surface
	 * installs a selection tool, and which rule validateDialog applies.
	 */
	protected final SelectableType selectableType;

    /**
     * Elements currently chosen as link targets. validateDialog checks this list, not the
     * surface's selection model, and paintAfterLayers decorates it. A single-select selection tool
     * therefore does not limit it to one entry; validation enforces the count.
     */
    private ArrayList<DrawElement> assignedResources;

    public EditBPDLinkDialog(DrawSurface parentDrawSurface, I_Workflow workflow, WorkflowLinkData workflowLinkData, SelectableType selectableType) {
        // The owner is the top-level frame of the surface the dialog was opened from.
        super(AbstractDialog.getTopParentFrame(parentDrawSurface));

        this.workflow = workflow;
        this.workflowLinkData = workflowLinkData;
        this.selectableType = selectableType;

        buildDialog();

        // select already assigned resources
        if (workflowLinkData.containsWatchPoints()) {
            // drawSurfacePanel is set only in createInputPane, so this loop relies on buildDialog
            // having created it. Each watch point's source module id is looked up as a string id,
            // and the element found is added to the visual selection.
            for (WorkflowLinkDataWatchPoint watchPoint : workflowLinkData.getWatchPoints()) {

                int moduleId = watchPoint.getModuleIdFrom();
                DrawElement drawElementToSelect = drawSurfacePanel.getModel().getDrawElementById(String.valueOf(moduleId));
                drawSurfacePanel.getSelectionModel().add(drawElementToSelect);
            }
        }

    }

    @Override
    protected String getDialogTitle() {
        // For a workflow named Orders, the title is the localized link title followed by "
        // (Orders)".
        return getLangString("BPD2BPD.Link.Title") + " (" + workflowLinkData.getWorkflowName() + ")";
    }

    @Override
    protected String getDialogDescription() {
		// Every mode except None has its own localized description, so only None reaches the final
		// null.
		if (selectableType == SelectableType.For_BPD_CallActivity ) {
			return getLangString("BPD2BPD.Link.ForCallActivity.Description");
		}
		if (selectableType == SelectableType.For_BPD_SubProcess) {
			return getLangString("BPD2BPD.Link.ForSubProcess.Description");
		}
		if (selectableType == SelectableType.For_BPD_SubConversation) {
			return getLangString("BPD2BPD.Link.ForSubConversation.Description");
		}
		if (selectableType == SelectableType.For_BPD_CallConversation) {
			return getLangString("BPD2BPD.Link.ForCallConversation.Description");
		}
		if (selectableType == SelectableType.For_BPD_BlackBoxPool) {
			return getLangString("BPD2BPD.Link.ForBlackBoxPool.Description");
		}
		if (selectableType == SelectableType.For_BPD_LinkEventThrowing) {
			return getLangString("BPD2BPD.Link.ForLinkEventThrowing.Description");
		}
		if (selectableType == SelectableType.For_ProcessMap_Process) {
			return getLangString("BPD2BPD.Link.ForProcessMapComponent.Description");
		}
		return null;
    }

	@Override
	protected JComponent createButtonPane() {
		// These five modes get the inherited button pane. None, For_BPD_SubConversation and
		// For_BPD_CallConversation get a panel holding only an OK button, stored in the inherited
		// okAction and okButton fields.
		if (selectableType == SelectableType.For_BPD_CallActivity
   				|| selectableType == SelectableType.For_BPD_SubProcess
   				|| selectableType == SelectableType.For_BPD_BlackBoxPool
   				|| selectableType == SelectableType.For_BPD_LinkEventThrowing
   				|| selectableType == SelectableType.For_ProcessMap_Process) {
			return super.createButtonPane();
		} else {
	        okAction = new OkAction();
	        okButton = IBISComponentFactory.createButton(okAction).withName("Ok");
	        return new DialogButtonsPanel(okButton);
		}
	}

    @Override
    protected JComponent createInputPane() {
        // build drawSurfacePanel
        DrawModel newDrawModel = BPDToDrawModelConverter.convert(workflow);
        assignedResources = new ArrayList<DrawElement>();
        List<WorkflowLinkDataWatchPoint> currentAssignedResources = workflowLinkData.getWatchPoints();
        // A null watch-point list leaves the assignment empty.
        if (currentAssignedResources != null) {
            for (WorkflowLinkDataWatchPoint watchPoint : currentAssignedResources) {
                assignedResources.add(newDrawModel.getDrawElementById("" + watchPoint.getModuleIdFrom()));
            }
        }
        JScrollPane workflowViewScrollPane = new JScrollPane();

        // The surface installs its own empty DefaultDrawModel in its constructor, so the converted
        // model has to be set after construction.
        drawSurfacePanel = new BPDDrawSurface(workflowViewScrollPane);

        drawSurfacePanel.setModel(newDrawModel);
        workflowViewScrollPane.getViewport().setBackground(Colors.backgroundColor);
        workflowViewScrollPane.getViewport().add(drawSurfacePanel, null);


        JPanel panel = new JPanel(new BorderLayout(5, 5));
        // Preferred size is 800 by 600 pixels, with a 10-pixel empty border around the scroll
        // pane.
        panel.setPreferredSize(new Dimension(800, 600));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(workflowViewScrollPane, BorderLayout.CENTER);

        return panel;
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        // No component is named for initial focus.
        return null;
    }

    @Override
    protected boolean validateDialog() {

        // for call activity and subprocess: select a single start event or global task
        if (selectableType == SelectableType.For_BPD_CallActivity
        		|| selectableType == SelectableType.For_BPD_SubProcess) {
            // Exactly one assigned element is accepted. It must be a start event, or a task that
            // both can be and is a global task. Zero elements, several elements or any other
            // element fall through to the mode's warning.
            if (assignedResources.size() == 1) {
                DrawElement selectedDrawElement = assignedResources.get(0);
                if (selectedDrawElement instanceof StartEvent) {
                    DrawElementValue startEventValue = ((StartEvent) selectedDrawElement).getDrawElementValue();
                    // Element ids must be decimal integer strings, since Integer.parseInt throws
                    // NumberFormatException otherwise. An id of "17" stores one watch point built
                    // from 17 and 17, replacing the earlier list.
                    int startEventId = Integer.parseInt(startEventValue.getId());
	                workflowLinkData.setWatchPoints(Arrays.asList(new WorkflowLinkDataWatchPoint(startEventId, startEventId)));
	                return true;
                }
                if (selectedDrawElement instanceof Task) {
                    DrawElementValue taskValue = ((Task) selectedDrawElement).getDrawElementValue();
                    BPMNTask bpmnTask = ((Task) selectedDrawElement).getModuleSpecificDataObject();
                    if (bpmnTask.canBeUsedAsGlobalTask() && bpmnTask.isGlobalTask()) {
                        int taskId = Integer.parseInt(taskValue.getId());
                        workflowLinkData.setWatchPoints(Arrays.asList(new WorkflowLinkDataWatchPoint(taskId, taskId)));
                        return true;
                    }
                }
            }
            if (selectableType == SelectableType.For_BPD_CallActivity ) {
                IBISMessage.getInstance().showWarning(this, getLangString("BPD2BPD.Link.ForCallActivity.WrongSelection"));
            } else if (selectableType == SelectableType.For_BPD_SubProcess) {
                IBISMessage.getInstance().showWarning(this, getLangString("BPD2BPD.Link.ForSubProcess.WrongSelection"));
            }
            return false;
        }

		// Four outcomes: nothing assigned, a non-pool element, or a pool whose isBlackBox is true
		// each show the wrong-selection warning. Several elements show the single-module warning.
		// Only one pool with isBlackBox false is stored as the watch point.
		if (selectableType == SelectableType.For_BPD_BlackBoxPool) {
			if (assignedResources.isEmpty()) {
                IBISMessage.getInstance().showWarning(this, getLangString("BPD2BPD.Link.ForBlackBoxPool.WrongSelection"));
				return false;
			} else if (assignedResources.size() == 1) {
                DrawElement selectedDrawElement = assignedResources.get(0);
                if (selectedDrawElement instanceof Pool) {
                	Pool pool = (Pool)selectedDrawElement;
                	if (!pool.isBlackBox()) {
	                    DrawElementValue poolValue = pool.getDrawElementValue();
	                    int poolId = Integer.parseInt(poolValue.getId());
	                    workflowLinkData.setWatchPoints(Arrays.asList(new WorkflowLinkDataWatchPoint(poolId, poolId)));
	                    return true;
                	} else {
                        IBISMessage.getInstance().showWarning(this, getLangString("BPD2BPD.Link.ForBlackBoxPool.WrongSelection"));
                		return false;
                	}
                } else {
                    IBISMessage.getInstance().showWarning(this, getLangString("BPD2BPD.Link.ForBlackBoxPool.WrongSelection"));
            		return false;
                }
			} else {
                IBISMessage.getInstance().showWarning(this, getLangString("BPD.PoolLink.error.SelectSingleModule"));
				return false;
			}
		}

		// Only a single intermediate event whose trigger type is Link is accepted; every other
		// case shows the same warning and fails.
		if (selectableType == SelectableType.For_BPD_LinkEventThrowing) {
            if (assignedResources.size() == 1) {
                DrawElement selectedDrawElement = assignedResources.get(0);
                if (selectedDrawElement instanceof IntermediateEvent) {
                    IntermediateEvent intermediateEvent = (IntermediateEvent)selectedDrawElement;
                    DrawElementValue intermediateEventValue = intermediateEvent.getDrawElementValue();
                    BPMNIntermediateEvent bpmnIntermediateEvent = intermediateEvent.getModuleSpecificDataObject();
                    if (bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Link)) {
	                    int intermediateEventId = Integer.parseInt(intermediateEventValue.getId());
	                    workflowLinkData.setWatchPoints(Arrays.asList(new WorkflowLinkDataWatchPoint(intermediateEventId, intermediateEventId)));
	                    return true;
                    }
                }
            }
            IBISMessage.getInstance().showWarning(this, getLangString("BPD2BPD.Link.ForLinkEventThrowing.WrongSelection"));
        	return false;
		}

        if (selectableType == SelectableType.For_ProcessMap_Process) {
            // val marks exactly one assigned element that is not a start event, which leads to the
            // wrong-selection warning at the end of this block.
            boolean val = false;
            if (assignedResources.isEmpty()) { // an empty selection will deselect an existing link
            	// This is the one branch that changes the link data without a chosen element: it
            	// drops the existing link and still succeeds.
            	workflowLinkData.removeAllWatchPoints();
            	return true;
            } else if (assignedResources.size() == 1) {
                DrawElement selectedDrawElement = assignedResources.get(0);
                if (selectedDrawElement instanceof StartEvent) {
                    DrawElementValue startEventValue = ((StartEvent) selectedDrawElement).getDrawElementValue();
                    int startEventId = Integer.parseInt(startEventValue.getId());
                    workflowLinkData.setWatchPoints(Arrays.asList(new WorkflowLinkDataWatchPoint(startEventId, startEventId)));
                    return true;
                }
                else {
                	val = true;
                }
            }
            else if (assignedResources.size() > 1) {
                // Several assigned elements are rejected with a single-selection warning before
                // val is checked.
                IBISMessage.getInstance().showWarning(this, getLangString("BPD2BPD.Link.ForBlackBoxPool.SingleSelection"));
                return false;
            }
            if (val) {
                IBISMessage.getInstance().showWarning(this, getLangString("BPD2BPD.Link.ForProcessMapComponent.WrongSelection"));
        		return false;
        	}
        }

        // for all others: nothing to validate
        return true;
    }

    /**
     * private implementation of the Drawingarea
     */
    private class BPDDrawSurface extends BPDBaseDrawSurface {

		private static final long serialVersionUID = 1L;

		/**
		 * Double-click selection tool. It is installed only for the five modes listed in the
		 * constructor, with multi-select turned off.
		 */
		private SelectionTool selectionTool = new DoubleClickSelectionTool();

        /**
         * Icon that paintAfterLayers draws on each assigned element.
         */
        private Image linkImage = ImageServer.getInstance().getImage("16x16/colored/workflow-link_bpd_16.png");

		/**
         * Tool for ContextMenus
         */
        private final ContextMenuTool contextMenuTool = new ContextMenuTool();

	    private MouseWheelScrollerTool mouseWheelScrollerTool = new MouseWheelScrollerTool();

		private ZoomTool zoomTool = new UnboundZoomTool();

        public BPDDrawSurface(JScrollPane scrollPane) {
            super();
            // scrollpane
            setScrollPane(scrollPane);

            // standard model
            setModel(new DefaultDrawModel());
            setSelectionModel(new DefaultSelectionModel());
            setScaler(new DefaultScaler());

            // In None, For_BPD_SubConversation and For_BPD_CallConversation no selection tool is
            // installed. The context-menu, wheel-scroll and zoom tools below are installed in
            // every mode.
            if (selectableType == SelectableType.For_BPD_CallActivity
       				|| selectableType == SelectableType.For_BPD_SubProcess
       				|| selectableType == SelectableType.For_BPD_BlackBoxPool
       				|| selectableType == SelectableType.For_BPD_LinkEventThrowing
       				|| selectableType == SelectableType.For_ProcessMap_Process) {
                selectionTool.setMultiSelectEnabled(false);

                selectionTool.install(this);
            }

            contextMenuTool.install(this);
            mouseWheelScrollerTool.install(this);
            zoomTool.install(this);

        }

        @Override
        public void updateStatusPanel() {
            // noop
        }

        /**
         * in this implementation, this is a noop, we do not need a birdview
         */
        @Override
        public void refreshBirdView() {
        }

        @Override
        public void paintAfterLayers(Graphics2D g) {
            Rectangle decoratedBounds = new Rectangle();

            // The null check covers painting before createInputPane has filled the list.
            if (assignedResources != null && !assignedResources.isEmpty()) {
                for (DrawElement drawElement : assignedResources) {
                    DrawElementRenderer renderer = drawSurfacePanel.getDrawElementRenderer(drawElement);
                    // One Rectangle is passed to every renderer and the returned bounds are cast
                    // back, so each renderer has to return a Rectangle.
                    decoratedBounds = (Rectangle) renderer.getDecoratedBounds(decoratedBounds);
                    // The icon's top-left corner sits 10 pixels left of and above the bottom-right
                    // corner of the decorated bounds. For example, bounds at (100, 50) sized 80 by
                    // 40 place it at (170, 80).
                    g.drawImage(linkImage, decoratedBounds.x + decoratedBounds.width - 10, decoratedBounds.y + decoratedBounds.height - 10, this);
                }
            }
        }

    }

    @Override
    public String getComponentName() {
        return "EditBPDLink";
    }

    /**
     * Tool for ContextMenus
     */
    private class ContextMenuTool extends AbstractContextMenuTool {

        @Override
        protected void handlePopupTrigger(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement) {
            // Only start events, pools, tasks and intermediate events get a menu. Matching against
            // assignedResources compares id strings, not identity. The menu offers Remove when an
            // assigned element has the same id, one item per matching entry, and Add otherwise.
            if (drawElement instanceof StartEvent ||
                    drawElement instanceof Pool ||
                    drawElement instanceof Task ||
                    drawElement instanceof IntermediateEvent) {
                BPDDrawElementValue value = (BPDDrawElementValue)drawElement.getDrawElementValue();

                ISPopupMenu thePopup = new ISPopupMenu();

                boolean contains = false;
                for (DrawElement drawElementToAdd : assignedResources) {
                    if (drawElementToAdd.getDrawElementValue().getId().equals(value.getId())) {
                        thePopup.addActionMenuItem(new RemoveWatchPointAction(value.getId()));
                        contains = true;
                    }
                }

                if (!contains) {
                    thePopup.addActionMenuItem(new AddWatchPointAction(drawElement));
                }

                thePopup.show(e);
            }
        }

        @Override
        protected void handleDoubleClick(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement) {
            // Double-click toggles the same four element kinds: it removes the element when its id
            // is already assigned and adds it otherwise. The loop stops at the first match.
            if (drawElement instanceof StartEvent ||
                    drawElement instanceof Pool ||
                    drawElement instanceof Task ||
                    drawElement instanceof IntermediateEvent) {
                BPDDrawElementValue value = (BPDDrawElementValue)drawElement.getDrawElementValue();

                boolean contains = false;
                RemoveWatchPointAction removeWatchPointAction = null;
                for (DrawElement drawElementToAdd : assignedResources) {
                    if (drawElementToAdd.getDrawElementValue().getId().equals(value.getId())) {
                        removeWatchPointAction = new RemoveWatchPointAction(value.getId());
                        contains = true;
                        break;
                    }
                }

                if (removeWatchPointAction != null) {
                	// Both actions are run directly with a null event, which neither of them
                	// reads.
                	removeWatchPointAction.actionPerformed(null);
                }
                if (!contains) {
                    new AddWatchPointAction(drawElement).actionPerformed(null);
                }
            }
        }

    }

    /**
     * Appends the element to assignedResources and repaints so the link icon appears. The count
     * rule for the mode is left to validateDialog.
     */
    private class AddWatchPointAction extends AbstractAction {

        private final DrawElement drawElement;

        public AddWatchPointAction(DrawElement drawElement) {
            this.drawElement = drawElement;

            putValue(Action.NAME, BasePanel.getLangString("SettingLinkPoint"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            assignedResources.add(drawElement);
            drawSurfacePanel.repaint();
        }
    }

    /**
     * Removes one assigned element whose id string equals moduleId. The loop keeps the last match;
     * when nothing matches, the list is left alone and no repaint happens.
     */
    private class RemoveWatchPointAction extends AbstractAction {

        private final String moduleId;

        public RemoveWatchPointAction(String moduleId) {
            this.moduleId = moduleId;

            putValue(Action.NAME, BasePanel.getLangString("RemovingLinkPoint"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DrawElement removeElement = null;
            for (DrawElement drawElement : assignedResources) {
                if (drawElement.getDrawElementValue().getId().equals(moduleId)) {
                    removeElement = drawElement;
                }
            }
            if (removeElement != null) {
                assignedResources.remove(removeElement);
                drawSurfacePanel.repaint();
            }
        }
    }

	/**
	 * None plus seven link modes. None, For_BPD_SubConversation and For_BPD_CallConversation pass
	 * validateDialog with any assignment and never write to the link data.
	 */
	public enum SelectableType { None, For_BPD_CallActivity, For_BPD_SubConversation, For_BPD_CallConversation, For_BPD_BlackBoxPool, For_BPD_LinkEventThrowing, For_ProcessMap_Process, For_BPD_SubProcess }

}
