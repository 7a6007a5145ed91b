/*
 * Lets the user pick classes of a workflow's constraints diagram as watch points of a workflow
 * link. createInputPane copies the link's current module ids into assignedResources and shows the
 * diagram on a read-only draw surface in a scroll pane. A double-click or the context menu on a
 * class adds or removes its id through the two actions, and the surface then paints an icon on
 * each chosen class. On validation, savePanel turns the list back into watch points on the link
 * data. The one list is shared by the dialog, the surface, the tool and both actions, and is
 * edited in place.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.converter.ConstraintsDiagramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLStereotype;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.DefaultScaler;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DoubleClickSelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class EditResourceDiagramLinkDialog extends AbstractDialog {

    /*
     * If "For_BPD_DataObjects" then you can only select elements that represent
     * BPD data objects. We define a BPD data object as follows: a xsd constraints diagram exists
     * in that case the following case is true: the class is not stereotyped with <<external>> and
     * is stereotyped with <<element>>. If no xsd constraints diagram exists, then all elements
     * are selectable.
     */
    public static enum SelectableType {
        Default,
        /**
         * Limits which classes canBeUsedForLink accepts and which description text is shown.
         */
        For_BPD_DataObjects
    }

    private final I_Workflow workflow;
    private final WorkflowLinkData workflowLinkData;
    private ResourceDiagramLinkDrawSurface drawSurfacePanel;

    /**
     * Module ids of the chosen classes, in order of selection; null until createInputPane fills
     * it, then read by paintAfterLayers, the context menu tool and savePanel.
     */
    private ArrayList<Integer> assignedResources;

    /**
     * Overwritten by the constructor; a null value acts like Default, because each check compares
     * only against For_BPD_DataObjects.
     */
    private SelectableType selectableType = SelectableType.Default;

    public EditResourceDiagramLinkDialog(Component parent, I_Workflow workflow, WorkflowLinkData workflowLinkData, SelectableType selectableType) {
        super(getTopParentFrame(parent));
        this.workflow = workflow;
        this.workflowLinkData = workflowLinkData;
        // Assigned before buildDialog because the overridden title, description and input-pane
        // methods read workflow, workflowLinkData and selectableType.
        this.selectableType = selectableType;
        buildDialog();
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("ConstraintsDiagram.dialog.workflowlink.title", new String[] { workflowLinkData.getWorkflowName() });
    }

    @Override
    protected String getDialogDescription() {
        // Picks one of three description keys: BPD mode without an XSD mapping, BPD mode with a
        // mapping, or any other mode.
        if(selectableType == SelectableType.For_BPD_DataObjects) {
            if(!ConstraintsDiagramDrawSurface.workflowHasXsdMapping(workflow)) {
                return getLangString("ConstraintsDiagram.dialog.workflowlink.ForBPDComponent.WithoutSchema.description");
            }
            return getLangString("ConstraintsDiagram.dialog.workflowlink.ForBPDComponent.WithSchema.description");
        }
        return getLangString("ConstraintsDiagram.dialog.workflowlink.description");
    }

    /**
     * Accepts only class elements; in BPD mode with an XSD mapping, a class also needs an
     * "element" stereotype and no "external" one, compared ignoring case, so [Element, foo]
     * passes, while [element, EXTERNAL] and a class with no stereotypes fail.
     */
    private boolean canBeUsedForLink(DrawElement drawElement) {
        if(!(drawElement instanceof ClassDrawElement)) {
            return false;
        }
        if(selectableType == SelectableType.For_BPD_DataObjects) {
            if(!ConstraintsDiagramDrawSurface.workflowHasXsdMapping(workflow)) {
                return true;
            }
            //check if the element can be used as BPD object.
            UMLClass umlClass = new UMLClass(drawElement.getDrawElementValue());
            if(umlClass.containsStereotypes()) {
                List<UMLStereotype> stereotypes = umlClass.getStereotypes();
                boolean foundElementStereoType = false;
                for(UMLStereotype stereotype : stereotypes) {
                    // Returns at once, so "external" rejects the class even when "element" was
                    // already seen earlier in the loop.
                    if("external".equalsIgnoreCase(stereotype.getName())) {
                        return false;
                    }
                    if("element".equalsIgnoreCase(stereotype.getName())) {
                        foundElementStereoType = true;
                    }
                }
                if(foundElementStereoType) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        // No component gets the first focus.
        return null;
    }

    @Override
    protected boolean validateDialog() {
        // Validation never fails here, and the watch points are written into the link data as a
        // side effect of every call.
        savePanel();
        return true;
    }

    protected void savePanel() {
        List<WorkflowLinkDataWatchPoint> newWatchPoints = new ArrayList<WorkflowLinkDataWatchPoint>();

        if ((assignedResources != null) && !assignedResources.isEmpty()) {
            for (Integer moduleId : assignedResources) {
                // Each id becomes one watch point whose from and to module are the same id; a
                // duplicate id gives a duplicate watch point.
                newWatchPoints.add(new WorkflowLinkDataWatchPoint(moduleId, moduleId));
            }
        }
        // An empty or null list still sets an empty list, so deselecting every class clears the
        // link's watch points.
        workflowLinkData.setWatchPoints(newWatchPoints);
    }

    @Override
    protected JComponent createInputPane() {
        // Rebuilt on each call from the from-module of each existing watch point; the to-module is
        // not read, and a null watch point list gives an empty selection.
        assignedResources = new ArrayList<Integer>();
        List<WorkflowLinkDataWatchPoint> currentAssignedResources = workflowLinkData.getWatchPoints();
        if (currentAssignedResources != null) {
            for (WorkflowLinkDataWatchPoint watchPoint : currentAssignedResources) {
                assignedResources.add(watchPoint.getModuleIdFrom());
            }
        }
        JScrollPane workflowViewScrollPane = new JScrollPane();
        drawSurfacePanel = new ResourceDiagramLinkDrawSurface(workflowViewScrollPane, workflow);
        workflowViewScrollPane.getViewport().setBackground(Colors.backgroundColor);
        workflowViewScrollPane.getViewport().add(drawSurfacePanel, null);

        JPanel panel = new JPanel(new BorderLayout());
        panel.setPreferredSize(new Dimension(800, 600));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(workflowViewScrollPane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Reuses the constraints diagram surface with WorkflowMode.NONE, showing the workflow's
     * diagram while tree navigation, the status panel and the bird view do nothing.
     */
    private class ResourceDiagramLinkDrawSurface extends ConstraintsDiagramDrawSurface {

        private final SvgPainter svgPainter;
        private final SelectionTool selectionTool;
        private final ContextMenuTool contextMenuTool;
        private final MouseWheelScrollerTool mouseWheelScrollerTool;
        private final ZoomTool zoomTool;

        private final boolean workflowHasXsdMapping;

        public ResourceDiagramLinkDrawSurface(JScrollPane scrollPane, I_Workflow workflow) {
            super(WorkflowMode.NONE);
            svgPainter = SvgUtil.createSvgPainter("16x16/colored/workflow-link_bpd_16.svg");
            selectionTool = new DoubleClickSelectionTool();
            contextMenuTool = new ContextMenuTool();
            mouseWheelScrollerTool = new MouseWheelScrollerTool();
            zoomTool = new ZoomTool();
            // Cached once when the surface is built, so hasXsdMapping does not see a later change
            // to the workflow's mapping, while canBeUsedForLink checks the workflow anew each
            // time.
            workflowHasXsdMapping = workflowHasXsdMapping(workflow);

            setScrollPane(scrollPane);
            setModel(ConstraintsDiagramToDrawModelConverter.convert(workflow, false));
            setSelectionModel(new DefaultSelectionModel());
            setScaler(new DefaultScaler());

            selectionTool.install(this);
            // This tool handles both the popup trigger and the double-click that toggle a class's
            // selection.
            contextMenuTool.install(this);
            mouseWheelScrollerTool.install(this);
            zoomTool.install(this);
        }

        @Override
        public boolean hasXsdMapping() {
            return workflowHasXsdMapping;
        }

        @Override
        public void showWorkflow(WorkflowTreeNode tn, Rectangle scrollTo) {
            //do nothing
        }

        @Override
        public void updateStatusPanel() {
            //do nothing
        }

        @Override
        public void refreshBirdView() {
            //do nothing
        }

        @Override
        public void paintAfterLayers(Graphics2D g) {
            // For each chosen id, looks up the element by the id's string form and skips ids with
            // no element on the diagram, then paints the icon near the element's lower right
            // corner.
            if((assignedResources != null) && !assignedResources.isEmpty()) {
                Rectangle decoratedBounds = new Rectangle();
                for(Integer moduleId : assignedResources) {
                    DrawElement drawElement = drawModel.getDrawElementById(moduleId.toString());
                    if (drawElement == null) {
                        continue;
                    }
                    DrawElementRenderer renderer = drawSurfacePanel.getDrawElementRenderer(drawElement);
                    // The rectangle is passed in for reuse and the returned bounds replace it, so
                    // one Rectangle serves every element.
                    decoratedBounds = (Rectangle) renderer.getDecoratedBounds(decoratedBounds);
                    // The icon's origin is 10 pixels left of and above the bottom-right corner,
                    // e.g. bounds x=100, y=50, width=80, height=40 place it at (170, 80).
                    double x = decoratedBounds.x + decoratedBounds.width - 10;
                    double y = decoratedBounds.y + decoratedBounds.height - 10;
                    g.translate(x, y);
                    svgPainter.paint(g);
                    // Undoes the translation so the next icon and later painting use the original
                    // transform.
                    g.translate(-x, -y);
                }
            }
        }

        @Override
        public String getComponentName() {
            return "ResourceDiagramLink";
        }
    }

    private class ContextMenuTool extends AbstractContextMenuTool {

        @Override
        protected void handlePopupTrigger(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement) {
            // Other elements get no menu; the menu offers only one item, removal if the class is
            // already chosen, otherwise adding it.
            if(drawElement instanceof ClassDrawElement) {
                // Assumes class elements carry a ConstraintsDiagramDrawElementValue;
                // Integer.valueOf throws NumberFormatException if the id is not a decimal number.
                ConstraintsDiagramDrawElementValue value = (ConstraintsDiagramDrawElementValue) drawElement.getDrawElementValue();
                ISPopupMenu thePopup = new ISPopupMenu();
                if (assignedResources.contains(Integer.valueOf(value.getId()))) {
                    thePopup.addActionMenuItem(new RemoveWatchPointAction(value.getId()));
                } else {
                    thePopup.addActionMenuItem(new AddWatchPointAction(value.getId(), drawElement));
                }
                thePopup.show(e);
            }
        }

        @Override
        protected void handleDoubleClick(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement) {
            if(drawElement instanceof ClassDrawElement) {
                //Just use the same logic as the context menu
                ConstraintsDiagramDrawElementValue value = (ConstraintsDiagramDrawElementValue) drawElement.getDrawElementValue();
                if (assignedResources.contains(Integer.valueOf(value.getId()))) {
                    // Both actions ignore their event, so passing null is enough to run them
                    // directly.
                    new RemoveWatchPointAction(value.getId()).actionPerformed(null);
                } else {
                    new AddWatchPointAction(value.getId(), drawElement).actionPerformed(null);
                }
            }
        }

    }

    private class AddWatchPointAction extends AbstractAction {

        private final String moduleId;
        private final DrawElement drawElement;

        public AddWatchPointAction(String moduleId, DrawElement drawElement) {
            this.moduleId = moduleId;
            this.drawElement = drawElement;
            putValue(AbstractAction.NAME, BasePanel.getLangString("SettingLinkPoint"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Classes that fail canBeUsedForLink are not added; with an XSD mapping the user sees
            // a notice, otherwise the click has no visible effect.
            if(canBeUsedForLink(drawElement)) {
                // Parses the string id into the same Integer form that createInputPane and
                // paintAfterLayers use, so contains and remove match it.
                assignedResources.add(new Integer(moduleId));
                drawSurfacePanel.repaint();
            } else if(ConstraintsDiagramDrawSurface.workflowHasXsdMapping(workflow)) {
                //give the user a hint, otherwise it looks like nothing happens.
                IBISMessage.getInstance().showInformation(getLangString("ConstraintsDiagram.dialog.workflowlink.onlyXsdElementsCanBeSelected"));
            }
        }
    }

    private class RemoveWatchPointAction extends AbstractAction {

        private final String moduleId;

        public RemoveWatchPointAction(String moduleId) {
            this.moduleId = moduleId;
            putValue(AbstractAction.NAME, BasePanel.getLangString("RemovingLinkPoint"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Passing an Integer object selects List.remove(Object), which removes the first equal
            // id; an int argument would instead remove by index.
            assignedResources.remove(new Integer(moduleId));
            drawSurfacePanel.repaint();
        }
    }

    @Override
    public String getComponentName() {
        return "EditResourceDiagramLink";
    }
}
