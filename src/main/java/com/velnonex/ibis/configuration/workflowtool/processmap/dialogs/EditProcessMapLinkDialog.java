/*
 * Lets the user choose which process map element, a process group or a process, a workflow link
 * points to. createInputPane converts the workflow into a draw model, shows it on a
 * ProcessMapLinkDrawSurface and seeds assignedResources with the module ids of the link's current
 * watch points. Context-menu and double-click gestures toggle ids in that list through the add and
 * remove actions, and each toggle repaints so paintAfterLayers marks every chosen element with a
 * link icon. On confirmation, validateDialog uses the SelectableType to decide which element kinds
 * are accepted. A single accepted element is written back as one watch point; any other selection
 * shows a warning and keeps the dialog open.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.dialogs;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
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
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapBaseDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.processmap.converter.ProcessMapToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcess;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessGroup;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Component;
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

/**
 * dialog to select the process map element (process group or process) that
 * a workflow link points to; the selection is stored as a watch point
 */
@SuppressWarnings("serial")
public class EditProcessMapLinkDialog extends AbstractDialog {

    /**
     * Decides which element kinds the gestures react to and which rules validateDialog applies.
     * NONE installs no toggling at all, yet it still reaches validateBPDToPMLink on confirmation.
     */
    public static enum SelectableType {
        NONE, PROCESSGROUP, FOR_BPD_PROCESS_AND_PROCESS_GROUP
    }

    private I_Workflow fWorkflow;
    private WorkflowLinkData fWorkflowLinkData;
    /**
     * The NONE default is always replaced by the constructor argument.
     */
    private SelectableType fSelectableType = SelectableType.NONE;

    /**
     * Assigned only in createInputPane; the constructor's selection loop and both watch-point
     * actions dereference it.
     */
    private ProcessMapLinkDrawSurface drawSurfacePanel;

    /**
     * Module ids the user has marked, shared by the gestures, the icon painting and validation.
     * Through the gestures an id is only added when it is absent, so the list holds no duplicates.
     */
    private ArrayList<Integer> assignedResources;

    public EditProcessMapLinkDialog(Component parent, I_Workflow workflow,
        WorkflowLinkData workflowLinkData, SelectableType selectableType) {
        // The dialog is parented to the top-level frame of the given component rather than to the
        // component itself.
        super(EditProcessMapLinkDialog.getTopParentFrame(parent));
        fWorkflow = workflow;
        fWorkflowLinkData = workflowLinkData;
        fSelectableType = selectableType;

        // The fields are assigned before this call. The loop below then relies on drawSurfacePanel
        // already existing.
        buildDialog();

        // init selection
        if (workflowLinkData.containsWatchPoints()) {
            // This selection only highlights the stored targets. It is separate from
            // assignedResources, and toggling a watch point never changes it.
            for (WorkflowLinkDataWatchPoint watchPoint : workflowLinkData.getWatchPoints()) {
                int moduleId = watchPoint.getModuleIdFrom();
                // Ids are looked up as strings, so a stored module id 42 is matched against
                // element id "42".
                DrawElement drawElementToSelect = drawSurfacePanel.getModel().getDrawElementById(
                        String.valueOf(moduleId));
                drawSurfacePanel.getSelectionModel().add(drawElementToSelect);
            }
        }
    }

    @Override
    protected JComponent createInputPane() {
        // Rebuilt on every call, so any toggles made earlier in the dialog are discarded whenever
        // the pane is built again.
        assignedResources = new ArrayList<Integer>();

        List<WorkflowLinkDataWatchPoint> currentAssignedResources = fWorkflowLinkData
                .getWatchPoints();
        // A null watch-point list is tolerated and leaves the list empty.
        if (currentAssignedResources != null) {
            for (WorkflowLinkDataWatchPoint watchPoint : currentAssignedResources) {
                assignedResources.add(watchPoint.getModuleIdFrom());
            }
        }

        // The model is built once here for display. Validation converts the workflow again, so it
        // checks against a fresh model rather than this one.
        DrawModel newDrawModel = ProcessMapToDrawModelConverter.convert(fWorkflow, false);

        JScrollPane workflowViewScrollPane = new JScrollPane();

        drawSurfacePanel = new ProcessMapLinkDrawSurface(workflowViewScrollPane);

        // This replaces the empty DefaultDrawModel that the surface's constructor installed.
        drawSurfacePanel.setModel(newDrawModel);
        workflowViewScrollPane.getViewport().setBackground(Colors.backgroundColor);
        workflowViewScrollPane.getViewport().add(drawSurfacePanel, null);

        JPanel panel = new JPanel(new BorderLayout());
        // Fixed 800x600 preferred size; the scroll pane handles maps that are larger than that.
        panel.setPreferredSize(new Dimension(800, 600));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(workflowViewScrollPane, BorderLayout.CENTER);
        return panel;
    }

    @Override
    protected String getDialogDescription() {
        // Stays null for NONE, since neither branch below matches.
        String description = null;

        if (fSelectableType == SelectableType.PROCESSGROUP) {
            description = getLangString("EditProcessMapLinkDialog.workflowlink.description");
        } else if (fSelectableType == SelectableType.FOR_BPD_PROCESS_AND_PROCESS_GROUP) {
            description = getLangString("EditBPDToProcessMapLinkDialog.description");
        }

        return description;
    }

    @Override
    protected String getDialogTitle() {
        // For example, a link to a workflow named "Billing" gives the localized title followed by
        // " (Billing)".
        return getLangString("EditProcessMapLinkDialog.Title") + " ("
                + fWorkflowLinkData.getWorkflowName() + ")";
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        // No component is named for first focus.
        return null;
    }

    @Override
    protected boolean validateDialog() {

        // for Black Box Pool
        if (this.assignedResources.isEmpty()
                && fSelectableType == SelectableType.FOR_BPD_PROCESS_AND_PROCESS_GROUP) {
            // No process group is selected
            fWorkflowLinkData.setWatchPoints(new ArrayList<WorkflowLinkDataWatchPoint>());
            return true;
        }
        // for Process group
        if (fSelectableType == SelectableType.PROCESSGROUP) {
            // Exactly one id is required. For example, [42] is looked up as element "42" in a
            // freshly converted model.
            if (this.assignedResources.size() == 1) {
                // Continue to check whether the object is a ProcessMapProcessGroup
                DrawModel newDrawModel = ProcessMapToDrawModelConverter.convert(fWorkflow, false);
                DrawElement selectedDrawElement = newDrawModel
                        .getDrawElementById("" + String.valueOf(this.assignedResources.get(0)));
                // A single selected id that is not a process group, or that is no longer in the
                // model, skips this branch and ends at the select-process-group warning.
                if (selectedDrawElement instanceof ProcessMapProcessGroup) {
                    ProcessMapProcessGroup processGroup = (ProcessMapProcessGroup) selectedDrawElement;

                    DrawElementValue processGroupValue = processGroup.getDrawElementValue();
                    // The id comes from the element's own value, not from assignedResources. A
                    // non-numeric id would make parseInt throw NumberFormatException.
                    int processGroupId = Integer.parseInt(processGroupValue.getId());
                    // Create predefined WorkflowLinkData
                    fWorkflowLinkData
                            .setWatchPoints(Arrays
                                    .asList(new WorkflowLinkDataWatchPoint(processGroupId,
                                            processGroupId)));
                    return true;
                }
            } else if (this.assignedResources.size() > 1) {
                IBISMessage.getInstance().showWarning(this,
                        getLangString("BPD2BPD.Link.ForBlackBoxPool.SingleSelection"));
                // More than one id is rejected before any lookup, so nothing is written to the
                // link.
                return false;
            }

            // Invalid selection
            IBISMessage.getInstance().showWarning(
                    this,
                    getLangString("EditProcessMapLinkDialog.Warning.SelectProcessGroup"));
            return false;
        }

        // Reached by FOR_BPD_PROCESS_AND_PROCESS_GROUP with a non-empty selection and by NONE.
        return validateBPDToPMLink();

    }

    /**
     * Like the process-group check, but a single process is accepted as well as a process group.
     * In each accepted case the link's watch points are replaced with one built from the element's
     * id used twice.
     */
    private boolean validateBPDToPMLink() {
        if (this.assignedResources.size() == 1) {
                // Continue to check whether the object is a ProcessMapProcessGroup or a ProcessMapProcess
            DrawModel newDrawModel = ProcessMapToDrawModelConverter.convert(fWorkflow, false);
            DrawElement selectedDrawElement = newDrawModel.getDrawElementById(""
                    + String.valueOf(this.assignedResources.get(0)));
            // The instanceof checks also reject a null lookup, when the id is missing from the
            // model, and send it to the final warning.
            if (selectedDrawElement instanceof ProcessMapProcessGroup) {
                ProcessMapProcessGroup processGroup = (ProcessMapProcessGroup) selectedDrawElement;

                DrawElementValue processGroupValue = processGroup.getDrawElementValue();
                int processGroupId = Integer.parseInt(processGroupValue.getId());
                    // Create predefined WorkflowLinkData
                fWorkflowLinkData.setWatchPoints(Arrays.asList(new WorkflowLinkDataWatchPoint(
                    processGroupId, processGroupId)));
                return true;
            } else if (selectedDrawElement instanceof ProcessMapProcess) {
                ProcessMapProcess processGroup = (ProcessMapProcess) selectedDrawElement;

                DrawElementValue processGroupValue = processGroup.getDrawElementValue();
                int processGroupId = Integer.parseInt(processGroupValue.getId());
                    // Create predefined WorkflowLinkData
                fWorkflowLinkData.setWatchPoints(Arrays.asList(new WorkflowLinkDataWatchPoint(
                    processGroupId, processGroupId)));
                return true;
                }
        } else if (this.assignedResources.size() > 1) {
                // The multi-selection warning is checked first, so two selected ids never reach
                // the type checks.
                IBISMessage.getInstance().showWarning(this,
                        getLangString("BPD2BPD.Link.ForBlackBoxPool.SingleSelection"));
                return false;
        }

            // Invalid selection
        IBISMessage.getInstance().showWarning(this,
                getLangString("EditProcessMapLinkDialog.Warning.SelectProcessGroup"));
        return false;
    }

    @Override
    public String getComponentName() {
        // Fixed identifier for this dialog.
        return "EditProcessMapLink";
    }

    /**
     * workflow draw surface which dynamically disables certain tools
     */
    private class ProcessMapLinkDrawSurface extends ProcessMapBaseDrawSurface {

        /**
         * Icon painted over the corner of each chosen element.
         */
        private Image linkImage;
        /**
         * A DoubleClickSelectionTool, installed only in PROCESSGROUP mode.
         */
        private SelectionTool selectionTool;
        private ContextMenuTool contextMenuTool;
        private MouseWheelScrollerTool mouseWheelScrollerTool;
        private ZoomTool zoomTool;

        public ProcessMapLinkDrawSurface(JScrollPane scrollPane) {
            // WorkflowMode.NONE is passed up to the base surface.
            super(WorkflowMode.NONE);

            linkImage = ImageServer.getInstance().getImage(
                    "16x16/colored/workflow-link_process-map_16.png");
            selectionTool = new DoubleClickSelectionTool();
            contextMenuTool = new ContextMenuTool();
            mouseWheelScrollerTool = new MouseWheelScrollerTool();
            zoomTool = new ZoomTool();

            // The scroll pane, an empty model and a selection model are set before any tool is
            // installed, so the tools attach to a fully configured surface.
            setScrollPane(scrollPane);
            setModel(new DefaultDrawModel());
            setSelectionModel(new DefaultSelectionModel());

            setScaler(new DefaultScaler());
            mouseWheelScrollerTool.install(this);
            zoomTool.install(this);

            // The context-menu tool is always installed; its handlers themselves ignore NONE mode.
            contextMenuTool.install(this);

            // Only PROCESSGROUP installs the selection tool, so in the other modes elements are
            // not selected by mouse.
            if (fSelectableType == SelectableType.PROCESSGROUP) {
                selectionTool.install(this);
            }
        }

        /**
         * Left empty so this surface updates no status panel.
         */
        @Override
        public void updateStatusPanel() {
            // do nothing
        }

        /**
         * Left empty so this surface refreshes no bird view.
         */
        @Override
        public void refreshBirdView() {
            // do nothing
        }

        @Override
        public void paintAfterLayers(Graphics2D g) {
            // A single rectangle is reused for every element; getDecoratedBounds receives it and
            // its result is cast back to a Rectangle.
            Rectangle decoratedBounds = new Rectangle();
            if ((assignedResources != null) && !assignedResources.isEmpty()) {
                for (Integer moduleId : assignedResources) {
                    DrawElement drawElement = drawModel.getDrawElementById(moduleId.toString());
                    // Ids that no longer exist in the current model are skipped rather than
                    // painted.
                    if (drawElement == null) {
                        continue;
                    }
                    DrawElementRenderer renderer = drawSurfacePanel
                            .getDrawElementRenderer(drawElement);
                    decoratedBounds = (Rectangle) renderer.getDecoratedBounds(decoratedBounds);
                    // The icon's top-left corner is set 10 pixels in from the right and bottom
                    // edges. For bounds x=100, y=50, width=80, height=40 it is drawn at (170, 80),
                    // overlapping the corner.
                    g.drawImage(this.linkImage, decoratedBounds.x + decoratedBounds.width - 10,
                            decoratedBounds.y + decoratedBounds.height - 10, this);
                }
            }
        }

        @Override
        public String getComponentName() {
            // Fixed identifier for this surface.
            return "ProcessMapLink";
        }

        /**
         * Turns right-click and double-click on a diagram element into adding or removing its id
         * from assignedResources, depending on the dialog's mode.
         */
        private class ContextMenuTool extends AbstractContextMenuTool {

            @Override
            protected void handlePopupTrigger(MouseEvent e,
                DrawSurface drawSurface, DrawElement drawElement) {
                // In both selectable modes a process group gets a menu.
                // FOR_BPD_PROCESS_AND_PROCESS_GROUP also gets one for a process, further down.
                if ((EditProcessMapLinkDialog.this.fSelectableType == SelectableType.PROCESSGROUP)
                        || (EditProcessMapLinkDialog.this.fSelectableType == SelectableType.FOR_BPD_PROCESS_AND_PROCESS_GROUP)) {
                    if (drawElement instanceof ProcessMapProcessGroup) {
                        ProcessMapProcessGroup processGroup = (ProcessMapProcessGroup) drawElement;
                        ProcessMapDrawElementValue value = (ProcessMapDrawElementValue) processGroup
                                .getDrawElementValue();

                        ISPopupMenu thePopup = new ISPopupMenu();
                        // The menu holds exactly one item: remove when the id is already marked,
                        // add otherwise. This is what keeps duplicates out of the list.
                        if (EditProcessMapLinkDialog.this.assignedResources.contains(Integer.valueOf(value.getId()))) {
                            thePopup.addActionMenuItem(new RemoveWatchPointAction(value.getId()));
                        } else {
                            thePopup.addActionMenuItem(new AddWatchPointAction(value.getId()));
                        }
                        // The two instanceof checks exclude each other, so at most one popup is
                        // shown per trigger.
                        thePopup.show(e);
                    }
                    if (EditProcessMapLinkDialog.this.fSelectableType == SelectableType.FOR_BPD_PROCESS_AND_PROCESS_GROUP) {
                        if (drawElement instanceof ProcessMapProcess) {
                            ISPopupMenu thePopup = getIsPopupMenu((ProcessMapProcess) drawElement);
                            thePopup.show(e);
                        }
                    }
                }

            }

            /**
             * Builds the same one-item toggle menu as the group branch above, for a process.
             */
            private ISPopupMenu getIsPopupMenu(final ProcessMapProcess drawElement) {
                ProcessMapDrawElementValue value = (ProcessMapDrawElementValue) drawElement
                    .getDrawElementValue();

                ISPopupMenu thePopup = new ISPopupMenu();
                if (EditProcessMapLinkDialog.this.assignedResources.contains(Integer.valueOf(value.getId()))) {
                    thePopup.addActionMenuItem(new RemoveWatchPointAction(value.getId()));
                } else {
                    thePopup.addActionMenuItem(new AddWatchPointAction(value.getId()));
                }
                return thePopup;
            }

            @Override
            protected void handleDoubleClick(MouseEvent e, DrawSurface drawSurface,
                    DrawElement drawElement) {
                if ((EditProcessMapLinkDialog.this.fSelectableType == SelectableType.PROCESSGROUP)
                        || (EditProcessMapLinkDialog.this.fSelectableType == SelectableType.FOR_BPD_PROCESS_AND_PROCESS_GROUP)) {

                    if (drawElement instanceof ProcessMapProcessGroup) {
                        ProcessMapProcessGroup processGroup = (ProcessMapProcessGroup) drawElement;
                        ProcessMapDrawElementValue value = (ProcessMapDrawElementValue) processGroup
                                .getDrawElementValue();
                        if (EditProcessMapLinkDialog.this.assignedResources.contains(Integer.valueOf(value.getId()))) {
                            // The action is run directly with a null event; its actionPerformed
                            // does not read the event.
                            new RemoveWatchPointAction(value.getId()).actionPerformed(null);
                        } else {
                            new AddWatchPointAction(value.getId()).actionPerformed(null);
                        }
                    }
                }
                // Checked separately from the block above. In PROCESSGROUP mode a double-click on
                // a process therefore does nothing.
                if (EditProcessMapLinkDialog.this.fSelectableType == SelectableType.FOR_BPD_PROCESS_AND_PROCESS_GROUP) {
                    if (drawElement instanceof ProcessMapProcess) {
                        ProcessMapProcess process = (ProcessMapProcess) drawElement;
                        ProcessMapDrawElementValue value = (ProcessMapDrawElementValue) process
                                .getDrawElementValue();
                        if (EditProcessMapLinkDialog.this.assignedResources.contains(Integer.valueOf(value.getId()))) {
                            new RemoveWatchPointAction(value.getId()).actionPerformed(null);
                        } else {
                            new AddWatchPointAction(value.getId()).actionPerformed(null);
                        }
                    }
                }
            }
        }

        /**
         * Marks one module id as a link target and repaints so the icon appears.
         */
        private class AddWatchPointAction extends AbstractAction {

            private String moduleId;

            public AddWatchPointAction(String moduleId) {
                this.moduleId = moduleId;
                // The label text comes from the localized string "SettingLinkPoint".
                putValue(Action.NAME, BasePanel.getLangString("SettingLinkPoint"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                EditProcessMapLinkDialog.this.assignedResources
                        .add(Integer.parseInt(this.moduleId));
                // Repainting lets paintAfterLayers draw the icon on the newly marked element.
                drawSurfacePanel.repaint();
            }

        }

        /**
         * Unmarks one module id and repaints so its icon disappears.
         */
        private class RemoveWatchPointAction extends AbstractAction {

            private String moduleId;

            public RemoveWatchPointAction(String moduleId) {
                this.moduleId = moduleId;
                // The label text comes from the localized string "RemovingLinkPoint".
                putValue(Action.NAME, BasePanel.getLangString("RemovingLinkPoint"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // remove the module id as an element, not as a list index
                EditProcessMapLinkDialog.this.assignedResources.remove(Integer
                        .valueOf(Integer.parseInt(this.moduleId)));
                // Repaint after removal so the element is drawn without its icon.
                drawSurfacePanel.repaint();
            }
        }

    }

}
