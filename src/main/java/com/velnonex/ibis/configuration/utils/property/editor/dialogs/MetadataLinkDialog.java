/*
 * Modal dialog for picking one element from a server workflow diagram and returning it as a
 * LinkToObject. The left pane is a tree of the current user's server workflows; selecting a
 * workflow node makes MetadataLinkTree build a draw surface for that workflow's type. The tree
 * converts the workflow into a draw model, preselects the element whose id was passed in, and
 * shows the surface in the right scroll pane. The tree callback writes the dialog's workflow and
 * drawSurface fields; validateDialog and getValue read them, so the result always comes from the
 * diagram shown last. The editable flag decides whether the tree is enabled and whether surfaces
 * get a selection tool.
 */
package com.velnonex.ibis.configuration.utils.property.editor.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.property.editor.LinkEditor;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDBaseDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.converter.ConstraintsDiagramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.DefaultScaler;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.organigram.converter.OrganigramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapBaseDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.processmap.converter.ProcessMapToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.converter.SystemDiagramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.trees.DiagramTypesFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeLeafFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeModel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.LinkToObject;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * dialog to select an existing drawelement
 * 
 *
 */
public class MetadataLinkDialog extends AbstractDialog {

    private final String[] m_strArrAllowedDiagrams;    
    private I_Workflow workflow; 
    /**
     * Stays null until the tree shows a supported workflow; validateDialog and getValue both treat
     * null as "nothing chosen".
     */
    private DrawSurface drawSurface = null;
    /**
     * Id of the element to preselect; it is looked up in every draw model the tree builds, so it
     * only matches inside the workflow that contains it.
     */
    private final String idOfDrawElementToSelect;
    
    /**
     * Created empty in createInputPane and reused for every workflow the tree shows; each new draw
     * surface replaces the previous view inside it.
     */
    private JScrollPane drawSurfaceScrollPane = null;
    
    //member variable isEditable
    private boolean isEditable;

    /**
     * constructor for metadatalinkdialog
     * @param parent
     * @param workflow
     * @param idOfDrawElementToSelect
     * @param allowedDiagrams
     */
    public MetadataLinkDialog(Component parent, I_Workflow workflow, String idOfDrawElementToSelect, String[] allowedDiagrams, boolean editable) {
        super(parent);
        this.workflow = workflow;
        this.idOfDrawElementToSelect = idOfDrawElementToSelect;
        this.m_strArrAllowedDiagrams = allowedDiagrams;
        //set isEditable and perform build
        this.isEditable = editable;
        // The fields are assigned first because createInputPane reads workflow and the tree
        // constructor reads isEditable.
        buildDialog();
    }
    
    /**
     * set isEditable
     * @param editable
     */
    public void setEditable (boolean editable)
    {
        // Only draw surfaces created after this call see the new value; the tree's enabled state
        // was fixed when it was built.
        this.isEditable = editable;
    }
    
    /**
    * return isEditable value
    */
    public boolean isEditable()
    {
        return this.isEditable;
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("Metadata.Link.Title");
    }

    @Override
    protected String getDialogDescription() {
        return getLangString("Metadata.Link.Description");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return null;
    }

    /**
     * Passes when no diagram is shown yet or exactly one element is selected; with zero or two
     * selected elements it shows the error and returns showError's result.
     */
    @Override
    protected boolean validateDialog() {
        if(drawSurface != null) {
            if(drawSurface.getSelectionModel().size() == 1) {
                return true;
            }
        } else {
            return true;
        }
        return showError(null, "Metadata.Link.error.ChooseOneModule");
    }

    @Override
    protected JComponent createInputPane() {

        // Created before the tree because the tree's selection callback adds draw surfaces into
        // this scroll pane.
        drawSurfaceScrollPane = new JScrollPane();
        
        final MetadataLinkTree metadataWorkflowTree = new MetadataLinkTree(getLangString("WorkflowFromUser") + CurrentUser.getName());
        // Loads the workflows visible to the current user, their group and their super group.
        metadataWorkflowTree.setServerWorkflowsToTree(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
        // Dereferences workflow, so the constructor needs a non-null workflow; its name picks the
        // node the tree shows first.
        metadataWorkflowTree.showTreeNode(workflow.getName());
        
        final JScrollPane workflowTreeScrollPane = ScrollPaneFactory.createScrollPane(metadataWorkflowTree);
        // Tree on the left, diagram area on the right.
        final JSplitPane mainSplitPane = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(workflowTreeScrollPane, drawSurfaceScrollPane).withName("Main");

        final JPanel panel = new JPanel(new BorderLayout());
        panel.setPreferredSize(new Dimension(800, 600));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(mainSplitPane, BorderLayout.CENTER);

        
        return panel;
    }
    
    /**
     * View-mode surface with its own fresh model, selection model and scaler, so nothing is shared
     * with another editor. A selection tool is installed only when editable, with multi-select
     * off, so at most one element can end up selected; wheel scrolling and zoom are always
     * installed.
     */
    private static class SystemDiagram extends SystemDiagramDrawSurface {

        public SystemDiagram(JScrollPane scrollPane, boolean editable) {
            super(WorkflowMode.VIEW);
            setScrollPane(scrollPane);
            setModel(new DefaultDrawModel());
            setSelectionModel(new DefaultSelectionModel());
            setScaler(new DefaultScaler());
                  
            if (editable)
            {
                final SelectionTool selectionTool = new SpecialSelectionTool();
                selectionTool.setMultiSelectEnabled(false);
                selectionTool.install(this);
            }
            
            final MouseWheelScrollerTool mouseWheelScrollerTool = new MouseWheelScrollerTool();
            mouseWheelScrollerTool.install(this);
            final ZoomTool zoomTool = new ZoomTool();
            zoomTool.install(this);
        }

        /**
         * Left empty: the dialog shows no status panel.
         */
        @Override
        public void updateStatusPanel() {
            // nothing
        }

        /**
         * Left empty: the dialog shows no bird view.
         */
        @Override
        public void refreshBirdView() {
            // nothing
        }
        
        @Override
        public String getComponentName() {
            return "MetadataLinkSystemDiagramDetails";
        }

    }
    
    /**
     * Same setup as SystemDiagram, on the constraints diagram surface.
     */
    private static class BODDiagram extends ConstraintsDiagramDrawSurface {

        public BODDiagram(JScrollPane scrollPane, boolean editable) {
            super(WorkflowMode.VIEW);
            setScrollPane(scrollPane);
            setModel(new DefaultDrawModel());
            setSelectionModel(new DefaultSelectionModel());
            setScaler(new DefaultScaler());
                  
            if (editable)
            {
                final SelectionTool selectionTool = new SpecialSelectionTool();
                selectionTool.setMultiSelectEnabled(false);
                selectionTool.install(this);
            }
            
            final MouseWheelScrollerTool mouseWheelScrollerTool = new MouseWheelScrollerTool();
            mouseWheelScrollerTool.install(this);
            final ZoomTool zoomTool = new ZoomTool();
            zoomTool.install(this);
        }

        @Override
        public void updateStatusPanel() {
            // nothing
        }

        @Override
        public void refreshBirdView() {
            // nothing
        }
        
        @Override
        public String getComponentName() {
            return "MetadataLinkBODDiagramDetails";
        }

    }
    
    /**
     * Same setup as SystemDiagram, but the base class is built with its no-argument constructor
     * rather than WorkflowMode.VIEW.
     */
    private static class TWFDiagram extends DrawPanelTechnicalWorkflowBase {

        public TWFDiagram(JScrollPane scrollPane, boolean editable) {
            setScrollPane(scrollPane);
            setModel(new DefaultDrawModel());
            setSelectionModel(new DefaultSelectionModel());
            setScaler(new DefaultScaler());
                  
            if (editable)
            {
                final SelectionTool selectionTool = new SpecialSelectionTool();
                selectionTool.setMultiSelectEnabled(false);
                selectionTool.install(this);
            }
            
            final MouseWheelScrollerTool mouseWheelScrollerTool = new MouseWheelScrollerTool();
            mouseWheelScrollerTool.install(this);
            final ZoomTool zoomTool = new ZoomTool();
            zoomTool.install(this);
        }

        @Override
        public void updateStatusPanel() {
            // nothing
        }

        @Override
        public void refreshBirdView() {
            // nothing
        }
        
        @Override
        public String getComponentName() {
            return "MetadataLinkTWFDiagramDetails";
        }

    }
    
    /**
     * Same setup as TWFDiagram, on the BPD surface, also without an explicit WorkflowMode.
     */
    private static class BPDDiagram extends BPDBaseDrawSurface {

        public BPDDiagram(JScrollPane scrollPane, boolean editable) {
            setScrollPane(scrollPane);
            setModel(new DefaultDrawModel());
            setSelectionModel(new DefaultSelectionModel());
            setScaler(new DefaultScaler());
                  
            if (editable)
            {
                final SelectionTool selectionTool = new SpecialSelectionTool();
                selectionTool.setMultiSelectEnabled(false);
                selectionTool.install(this);
            }
            
            final MouseWheelScrollerTool mouseWheelScrollerTool = new MouseWheelScrollerTool();
            mouseWheelScrollerTool.install(this);
            final ZoomTool zoomTool = new ZoomTool();
            zoomTool.install(this);
        }

        @Override
        public void updateStatusPanel() {
            // nothing
        }

        @Override
        public void refreshBirdView() {
            // nothing
        }
        
        @Override
        public String getComponentName() {
            return "MetadataLinkBPDDiagramDetails";
        }

    }
    
    private static class Organigram extends OrganigramDrawSurface {

        public Organigram(JScrollPane scrollPane, boolean editable) {
            super(WorkflowMode.VIEW);
            setScrollPane(scrollPane);
            setModel(new DefaultDrawModel());
            setSelectionModel(new DefaultSelectionModel());
            setScaler(new DefaultScaler());
                  
            if (editable)
            {
                final SelectionTool selectionTool = new SpecialSelectionTool();
                selectionTool.setMultiSelectEnabled(false);
                selectionTool.install(this);
            }
            
            final MouseWheelScrollerTool mouseWheelScrollerTool = new MouseWheelScrollerTool();
            mouseWheelScrollerTool.install(this);
            final ZoomTool zoomTool = new ZoomTool();
            zoomTool.install(this);
        }

        @Override
        public void updateStatusPanel() {
            // nothing
        }

        @Override
        public void refreshBirdView() {
            // nothing
        }
        
        @Override
        public String getComponentName() {
            return "MetadataLinkOrganigramDetails";
        }

    }
    
    /**
     * Same setup as SystemDiagram, except the scroll pane is set through the two-argument
     * setScrollPane with false.
     */
    private static class ProcessMap extends ProcessMapBaseDrawSurface {

        public ProcessMap(JScrollPane scrollPane, boolean editable) {
            super(WorkflowMode.VIEW);
            setScrollPane(scrollPane, false);
            setModel(new DefaultDrawModel());
            setSelectionModel(new DefaultSelectionModel());
            setScaler(new DefaultScaler());
         
            if (editable)
            {
                final SelectionTool selectionTool = new SpecialSelectionTool();
                selectionTool.setMultiSelectEnabled(false);
                selectionTool.install(this);
            } 

            final MouseWheelScrollerTool mouseWheelScrollerTool = new MouseWheelScrollerTool();
            mouseWheelScrollerTool.install(this);
            final ZoomTool zoomTool = new ZoomTool();
            zoomTool.install(this);
        }

        @Override
        public void updateStatusPanel() {
            // nothing
        }

        @Override
        public void refreshBirdView() {
            // nothing
        }
        
        @Override
        public String getComponentName() {
            return "MetadataLinkProcessmapDetails";
        }

    }

    /**
     * Selection tool whose install registers only its own mouse handler, so selection changes only
     * on double-clicks. Connection lines and anchored elements are never selected.
     */
    private static class SpecialSelectionTool extends SelectionTool {

        private final MouseHandler mouseHandler = new MouseHandler();


        @Override
        public void install(final DrawSurface drawSurface) {
            // super.install is not called, so only mouseHandler is added as a listener on the
            // surface.
            drawSurface.addMouseListener(mouseHandler);
        }

        
        @Override
        protected void select(final DrawSurface drawSurface, final DrawElement drawElement) {
            // Filtering here also covers the calls in MouseHandler, since they go through select.
            if (isSelectable(drawElement)) {
                super.select(drawSurface, drawElement);
            }
        }
        
        private boolean isSelectable(final DrawElement drawElement) {
            return !(drawElement instanceof ConnectionLine) && !(drawElement instanceof AnchoredDrawElement);
        }


        protected class MouseHandler extends MouseAdapter {

            @Override
            public void mousePressed(MouseEvent e) {
                // Single presses return, so a plain click neither selects nor clears.
                if (e.getClickCount() < 2)
                    return;
                
                if (e.isConsumed() || SwingUtilities.isMiddleMouseButton(e))
                    return;
                                
                // Presses with Ctrl or Shift are ignored entirely.
                if (e.isControlDown() || e.isShiftDown())
                    return;
                
                final DrawSurface drawSurface = (DrawSurface) e.getSource();
                final SelectionModel selectionModel = drawSurface.getSelectionModel();
                
                // Converts the screen position into model coordinates through the surface's
                // scaler, so hit testing stays correct at any zoom level.
                final Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
                final DrawElement drawElement = getSelectableDrawElement(drawSurface, modelPoint);
                
                
                // A hit on an element that is not yet selected passes it to deselectAll; pressing
                // on empty space clears the whole selection. A hit on an already selected element
                // changes nothing.
                if (drawElement != null) {
                    if (!selectionModel.contains(drawElement))
                        deselectAll(drawSurface, selectionModel, drawElement);
                } else
                    selectionModel.removeAll();

            }
            
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only the single-click count is rejected, so double and triple clicks continue.
                if (e.getClickCount() == 1)
                    return;

                if (e.isConsumed() || SwingUtilities.isMiddleMouseButton(e))
                    return;

                // Every surface in this dialog disables multi-select, so modified clicks return
                // here and the toggle branch below is not reached.
                if (!isMultiSelectEnabled() && (e.isControlDown() || e.isShiftDown()))
                    return;

                final DrawSurface drawSurface = (DrawSurface) e.getSource();
                final SelectionModel selectionModel = drawSurface.getSelectionModel();

                final Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
                final DrawElement drawElement = getSelectableDrawElement(drawSurface, modelPoint);

                // With multi-select on, a modified click toggles the element under the cursor and
                // repaints only that element.
                if (e.isControlDown() || e.isShiftDown()) {
                    if (drawElement != null) {
                        if (selectionModel.contains(drawElement))
                            selectionModel.remove(drawElement);
                        else
                            select(drawSurface, drawElement);

                        drawSurface.repaintDrawElement(drawElement);
                    }
                } else {
                    // An unmodified click on empty space deselects everything; a hit on an element
                    // was already handled in mousePressed.
                    if (drawElement == null)
                        deselectAll(drawSurface, selectionModel, drawElement);
                }
            }

        }

    }

    /**
     * Non-static so it can replace the dialog's workflow and drawSurface and read isEditable and
     * idOfDrawElementToSelect. It has no WorkflowPanel, and the listeners tied to one are removed.
     */
    private class MetadataLinkTree extends ServerWorkflowTree {
        
        public MetadataLinkTree(String treeName) {
            super(treeName);
            removeWorkflowPanelRelatedListeners();
            
            final WorkflowTreeModel workflowTreeModel = getTM();
            // Workflow nodes are reported as leaves, so the tree does not expand into a workflow's
            // children.
            workflowTreeModel.setLeafFilter(new WorkflowsLeafFilter());
            // Nodes are filtered by the diagram types that StringUtil.remainder derives from
            // LinkEditor.allowedDiagramTypes and I_Workflow.ALL_TYPES.
            workflowTreeModel.setFilter(new DiagramTypesFilter(StringUtil.remainder(LinkEditor.allowedDiagramTypes, I_Workflow.ALL_TYPES)));
            
            //set tree enabled depending on the value of editable
            setEnabled(isEditable);
        }
        
        @Override
        public WorkflowPanel getWorkflowPanel() {
            return null;
        }

        @Override
        public WorkflowTreeNode getSelectedNode() {
            // Uses the lead selection path; with nothing selected there is none and the method
            // returns null.
            final TreePath path = getLeadSelectionPath();
            if (path == null)
                return null;

            // Casts without a check, so every node in this tree must be a WorkflowTreeNode.
            return (WorkflowTreeNode) path.getLastPathComponent();
        }
        
        @Override
        public void showDetailsForSelectedNode(final WorkflowTreeNode selectedNode) {
            // Non-workflow nodes, such as folders, leave the current diagram unchanged.
            if (selectedNode.isWorkflow()) {
                requestFocus();

                // The dialog's workflow is replaced before any check, so getValue later reports
                // the model name and type of this node's workflow.
                MetadataLinkDialog.this.workflow = selectedNode.getWorkflow();
                if(MetadataLinkDialog.this.workflow != null) {
                    DrawModel newDrawModel;

                    // Picks the surface class and converter from the workflow type; for example a
                    // "bpd" workflow gets a BPDDiagram and its model from BPDToDrawModelConverter.
                    if (MetadataLinkDialog.this.workflow.isType("systemdiagram")) {
                        MetadataLinkDialog.this.drawSurface = new SystemDiagram(drawSurfaceScrollPane, isEditable);
                        newDrawModel = SystemDiagramToDrawModelConverter.convert(MetadataLinkDialog.this.workflow, false);
                    } else if (MetadataLinkDialog.this.workflow.isType("organigram")) {
                        MetadataLinkDialog.this.drawSurface = new Organigram(drawSurfaceScrollPane, isEditable);
                        newDrawModel = OrganigramToDrawModelConverter.convert(MetadataLinkDialog.this.workflow, false);
                    } else if (MetadataLinkDialog.this.workflow.isType("constraintsdiagram")) {
                        MetadataLinkDialog.this.drawSurface = new BODDiagram(drawSurfaceScrollPane, isEditable);
                        newDrawModel = ConstraintsDiagramToDrawModelConverter.convert(MetadataLinkDialog.this.workflow, false);
                    } else if (MetadataLinkDialog.this.workflow.isType("bpd")) {
                        MetadataLinkDialog.this.drawSurface = new BPDDiagram(drawSurfaceScrollPane, isEditable);
                        newDrawModel = BPDToDrawModelConverter.convert(MetadataLinkDialog.this.workflow);
                    } else if (MetadataLinkDialog.this.workflow.isType("technical")) {
                        MetadataLinkDialog.this.drawSurface = new TWFDiagram(drawSurfaceScrollPane, isEditable);
                        newDrawModel = TechnicalWorkflowToDrawModelConverter.convert(MetadataLinkDialog.this.workflow, TechnicalWorkflowToDrawModelConverter.DiagramType.ServerDiagram);
                    } else if (MetadataLinkDialog.this.workflow.isType("processmap")) {
                        MetadataLinkDialog.this.drawSurface = new ProcessMap(drawSurfaceScrollPane, isEditable);
                        newDrawModel = ProcessMapToDrawModelConverter.convert(MetadataLinkDialog.this.workflow, false);
                    } else {
                        // Any other type returns here, and the previously shown surface stays in
                        // the viewport.
                        return;
                    }
                    // Replaces the empty model the surface constructor installed with the
                    // converted workflow.
                    MetadataLinkDialog.this.drawSurface.setModel(newDrawModel);

                    // Preselects the element by id. The selection model is new with each surface,
                    // so this is its only entry; if the id is absent from this model, nothing is
                    // selected and validateDialog rejects until the user picks an element.
                    if (newDrawModel != null && idOfDrawElementToSelect != null) {
                        final DrawElement drawElementToSelect = newDrawModel.getDrawElementById(idOfDrawElementToSelect);
                        if (drawElementToSelect != null) {
                            MetadataLinkDialog.this.drawSurface.getSelectionModel().add(drawElementToSelect, true);
                        }
                    }

                    MetadataLinkDialog.this.drawSurfaceScrollPane.getViewport().setBackground(Colors.backgroundColor);
                    // A JViewport has a single view, so adding the new surface replaces the
                    // previous diagram.
                    MetadataLinkDialog.this.drawSurfaceScrollPane.getViewport().add(MetadataLinkDialog.this.drawSurface, null);
                    MetadataLinkDialog.this.drawSurface.repaint();
                    
                    
                    requestFocus();
                } else if (MetadataLinkDialog.this.drawSurface != null) {
                    MetadataLinkDialog.this.drawSurface.setModel(new DefaultDrawModel());
                    MetadataLinkDialog.this.drawSurface.repaint();
                }
            }
        }
    }

    /**
     * Treats a server workflow node as a leaf even if it has children; every other node uses its
     * own isLeaf answer.
     */
    private static class WorkflowsLeafFilter implements TreeLeafFilter {

        public boolean isLeaf(final TreeNode treeNode) {
            if (treeNode instanceof ServerWorkflowTreeNode) {
                return ((ServerWorkflowTreeNode) treeNode).isWorkflow() || treeNode.isLeaf();
            }

            return treeNode.isLeaf();
        }
        
    }

    @Override
    public String getComponentName() {
        return "ChooseModuleFromDiagramForMetadaLink";
    }

    /**
     * Returns null unless a diagram is shown and exactly one element is selected. For example, a
     * selected element whose value has id X, in a workflow named Orders, yields objectID X, its
     * default-language name, modelName Orders and that workflow's type.
     */
    public Object getValue() {
        if(drawSurface == null) {
            return null;
        }
        if(drawSurface.getSelectionModel().size() != 1) {
            return null;
        }
        final DrawElement selectedDrawElement = drawSurface.getSelectionModel().getAll().get(0);
        final LinkToObject obj = new LinkToObject();
        obj.setObjectID(selectedDrawElement.getDrawElementValue().getId());
        obj.setObjectName(selectedDrawElement.getDrawElementValue().getName().getDefaultLanguageText());
        obj.setModelName(workflow.getName());
        obj.setModelType(workflow.getType());
        return obj;
    }
    
}
