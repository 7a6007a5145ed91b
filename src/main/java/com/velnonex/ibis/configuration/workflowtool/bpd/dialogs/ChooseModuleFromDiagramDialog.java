/*
 * Lets the user mark one module on a system diagram or organigram as the link target of a workflow
 * link. The input pane turns the workflow into a draw model on a view-only surface and preloads an
 * optional preselected module id. It collects the marked module ids in a shared list,
 * assignedResources. The context menu and double-click actions add ids to that list or remove
 * them, then repaint. Both surfaces draw a link icon on each marked module. Validation requires
 * exactly one mark. savePanel writes the marks into the link data as watch points whose from and
 * to ids are equal.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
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
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.organigram.converter.OrganigramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.converter.SystemDiagramToDrawModelConverter;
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
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ChooseModuleFromDiagramDialog extends AbstractDialog {

    private I_Workflow workflow;

    private DrawSurface drawSurface;

    private WorkflowLinkData workflowLinkData;

    private String idOfDrawElementToSelect = null;
    /**
     * Holds the module ids the user has marked. It stays null until createInputPane creates a
     * fresh list, which is read later by the paint methods, the actions, validation and the
     * getters.
     */
    private ArrayList<Integer> assignedResources;

    /**
     * Creates the dialog for choosing a module from a system diagram or organigram.
     */
    public ChooseModuleFromDiagramDialog(Component parent, I_Workflow workflow, WorkflowLinkData workflowLinkData, String idOfDrawElementToSelect) {
      super(getTopParentFrame(parent));
      this.drawSurface = null;
      this.workflow = workflow;
      this.idOfDrawElementToSelect = idOfDrawElementToSelect;
      this.workflowLinkData = workflowLinkData;
      buildDialog();
    }

    @Override
    protected String getDialogTitle() {
      return getLangString("BPD.PoolLink.Title");
    }

    @Override
    protected String getDialogDescription() {
      return getLangString("BPD.PoolLink.Description");
    }
    
    /**
     * Reads the surface selection model, not the marked ids, so it can differ from the marks. It
     * returns null unless exactly one element is selected.
     */
    public DrawElementValue getChosenDrawElementValue(){
    	if(drawSurface.getSelectionModel().size()==1){
    		DrawElement selectedDrawElement = drawSurface.getSelectionModel().getAll().get(0);
    		return selectedDrawElement.getDrawElementValue();
        }else{
        	return null;
        }
    }
    
    /**
     * Converts the single marked id to a decimal string, so [42] gives "42". Zero marks or more
     * than one mark give null.
     */
    public String getChosenDrawElementID(){
    	if(this.assignedResources.size()==1){
    		return ""+String.valueOf(this.assignedResources.get(0));
    	}
    	return null;
    }
    
    /**
     * Replaces the link's watch points with one point per marked id, using the id as both from and
     * to. For example, [7] gives one point (7,7). With no marks an empty list is stored, which
     * clears any earlier points.
     */
    protected void savePanel(){
    	List<WorkflowLinkDataWatchPoint> newWatchPoints = new ArrayList<WorkflowLinkDataWatchPoint>();
		if(this.assignedResources != null && !this.assignedResources.isEmpty()){
			for (Integer moduleID : this.assignedResources)
				newWatchPoints.add(new WorkflowLinkDataWatchPoint((int)moduleID, (int)moduleID));
		}
		this.workflowLinkData.setWatchPoints(newWatchPoints);
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return null;
    }

    @Override
    protected boolean validateDialog() {
        // Exactly one mark is accepted. Too many marks and no mark report different message keys,
        // and the result of showError becomes the validation result.
        if (this.assignedResources.size() > 1) {
            return showError(null, "BPD.PoolLink.error.SelectSingleModule");
        } else if (this.assignedResources.size() == 0) {
            return showError(null, "BPD.PoolLink.error.ChooseOneModule");
        }
        return true;
    }

    @Override
    protected JComponent createInputPane() {
        assignedResources = new ArrayList<Integer>();

        JScrollPane drawSurfaceScrollPane = new JScrollPane();

        // The preselected id must be numeric, because parseInt throws NumberFormatException
        // otherwise. The link's watch points are overwritten with a single point for that id and
        // then read back, so "12" starts the marks as [12].
        if (this.idOfDrawElementToSelect != null) {
    		int assignModuleID = Integer.parseInt(this.idOfDrawElementToSelect);
    		WorkflowLinkDataWatchPoint workflowLinkDataWatchPoint = new WorkflowLinkDataWatchPoint(assignModuleID, assignModuleID);
    		ArrayList<WorkflowLinkDataWatchPoint> listWatchPoints = new ArrayList<WorkflowLinkDataWatchPoint>();
    		listWatchPoints.add(workflowLinkDataWatchPoint);
    		workflowLinkData.setWatchPoints(listWatchPoints);
    		
    		List<WorkflowLinkDataWatchPoint> currentAssignedResources = workflowLinkData.getWatchPoints();
            if (currentAssignedResources != null) {
                Iterator<WorkflowLinkDataWatchPoint> watchPointsIterator = currentAssignedResources.iterator();
                while (watchPointsIterator.hasNext()) {
                    WorkflowLinkDataWatchPoint watchPoint = watchPointsIterator.next();
                    assignedResources.add(watchPoint.getModuleIdFrom());
                }
            }
		}

        DrawModel newDrawModel = null;

        // The workflow type decides both the surface class and the converter. A systemdiagram gets
        // the SystemDiagram surface and organigram gets the Organigram surface.
        if (workflow.isType("systemdiagram")) {
            drawSurface = new SystemDiagram(drawSurfaceScrollPane);
            newDrawModel = SystemDiagramToDrawModelConverter.convert(workflow, false);
        } else if (workflow.isType("organigram")) {
            drawSurface = new Organigram(drawSurfaceScrollPane);
            newDrawModel = OrganigramToDrawModelConverter.convert(workflow, false);
        }

        // This replaces the empty default model that each surface constructor installs.
        drawSurface.setModel(newDrawModel);

        // The preselected element is also put into the surface selection, so
        // getChosenDrawElementValue returns it before the user clicks anything.
        if (newDrawModel != null && this.idOfDrawElementToSelect != null) {
            DrawElement drawElementToSelect = newDrawModel.getDrawElementById(this.idOfDrawElementToSelect);
            if (drawElementToSelect != null) {
                drawSurface.getSelectionModel().add(drawElementToSelect, true);
            }
        }

        drawSurfaceScrollPane.getViewport().setBackground(Colors.backgroundColor);
        drawSurfaceScrollPane.getViewport().add(drawSurface, null);

        JPanel panel = new JPanel(new BorderLayout());
        // The dialog opens at a preferred size of 800 by 600 pixels, with a 10 pixel empty margin
        // around the scrolling surface.
        panel.setPreferredSize(new Dimension(800, 600));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(drawSurfaceScrollPane, BorderLayout.CENTER);

        return panel;
    }

    @Override
    public String getComponentName() {
        return "ChooseModuleFromDiagram";
    }

    /**
     * A system diagram surface in VIEW mode with single selection, a context menu, wheel scrolling
     * and zoom. Its status panel and bird view updates do nothing.
     */
    private class SystemDiagram extends SystemDiagramDrawSurface {
        private Image linkImage;
        private SelectionTool selectionTool;
        private ContextMenuTool contextMenuTool;
        private MouseWheelScrollerTool mouseWheelScrollerTool;
        private ZoomTool zoomTool;


        public SystemDiagram(JScrollPane scrollPane) {
            super(WorkflowMode.VIEW);
            this.linkImage = ImageServer.getInstance().getImage("16x16/colored/workflow-link_system-diagram_16.png");
            this.selectionTool = new DoubleClickSelectionTool();
            this.contextMenuTool = new ContextMenuTool();
            this.mouseWheelScrollerTool = new MouseWheelScrollerTool();
            this.zoomTool = new ZoomTool();

            setScrollPane(scrollPane);

            // Empty model, selection model and scaler defaults; createInputPane swaps in the
            // converted model afterwards.
            setModel(new DefaultDrawModel());
            setSelectionModel(new DefaultSelectionModel());
            setScaler(new DefaultScaler());

            // With multi-select turned off, the selection tool keeps at most one element selected,
            // which matches the single-module rule.
            this.selectionTool.setMultiSelectEnabled(false);
            this.selectionTool.install(this);
            this.contextMenuTool.install(this);
            this.mouseWheelScrollerTool.install(this);
            this.zoomTool.install(this);
        }

        @Override
        public void updateStatusPanel() {
            // do nothing here
        }

        @Override
        public void refreshBirdView() {
            // do nothing here
        }

        @Override
        public void paintAfterLayers(Graphics2D g) {
        	// The same Rectangle is passed to getDecoratedBounds on each pass and filled again.
        	// Ids with no element in the model are skipped.
        	Rectangle decoratedBounds = new Rectangle();
			if (assignedResources != null && !assignedResources.isEmpty()) {
				for (Integer moduleId : assignedResources) {
					DrawElement drawElement = drawModel.getDrawElementById(moduleId.toString());
					if (drawElement == null) {
						continue;
					}
					DrawElementRenderer renderer = ChooseModuleFromDiagramDialog.this.drawSurface.getDrawElementRenderer(drawElement);
					decoratedBounds = (Rectangle) renderer.getDecoratedBounds(decoratedBounds);

					// The icon's top-left sits 10 pixels inside the bottom-right corner. For
					// example, bounds x=100, y=50, width=80, height=40 place it at (170,80).
					g.drawImage(linkImage,
							decoratedBounds.x + decoratedBounds.width - 10,
							decoratedBounds.y + decoratedBounds.height - 10, this);
				}
			}
        }
    }

    /**
     * The organigram version of SystemDiagram. It has the same tools and overlay, but a different
     * link icon and its own component name.
     */
    private class Organigram extends OrganigramDrawSurface {
        private Image linkImage;

        private SelectionTool selectionTool;
        private ContextMenuTool contextMenuTool;
        private MouseWheelScrollerTool mouseWheelScrollerTool;
        private ZoomTool zoomTool;


        public Organigram(JScrollPane scrollPane) {
            super(WorkflowMode.VIEW);
            this.linkImage = ImageServer.getInstance().getImage("16x16/colored/workflow-link_org_16.png");
            this.selectionTool = new DoubleClickSelectionTool();
            this.contextMenuTool = new ContextMenuTool();
            this.mouseWheelScrollerTool = new MouseWheelScrollerTool();
            this.zoomTool = new ZoomTool();

            setScrollPane(scrollPane);

            // These defaults are replaced by the converted model in createInputPane.
            setModel(new DefaultDrawModel());
            setSelectionModel(new DefaultSelectionModel());
            setScaler(new DefaultScaler());

            // Turning off multi-select keeps the selection to at most one element.
            this.selectionTool.setMultiSelectEnabled(false);
            this.selectionTool.install(this);
            this.contextMenuTool.install(this);
            this.mouseWheelScrollerTool.install(this);
            this.zoomTool.install(this);
        }

        @Override
        public void updateStatusPanel() {
            // do nothing here
        }

        @Override
        public void refreshBirdView() {
            // do nothing here
        }

        @Override
        public String getComponentName() {
            return "OrganigramDetails";
        }

        @Override
        public void paintAfterLayers(Graphics2D g) {
        	// Fills one Rectangle for each marked module and skips ids that are not found in the
        	// model.
        	Rectangle decoratedBounds = new Rectangle();
			if (assignedResources != null && !assignedResources.isEmpty()) {
				for (Integer moduleId : assignedResources) {
					DrawElement drawElement = drawModel.getDrawElementById(moduleId.toString());
					if (drawElement == null) {
						continue;
					}
					DrawElementRenderer renderer = ChooseModuleFromDiagramDialog.this.drawSurface.getDrawElementRenderer(drawElement);
					decoratedBounds = (Rectangle) renderer.getDecoratedBounds(decoratedBounds);

					// The icon is placed 10 pixels in from the bottom-right of the decorated
					// bounds, the same as on the system diagram.
					g.drawImage(linkImage,
							decoratedBounds.x + decoratedBounds.width - 10,
							decoratedBounds.y + decoratedBounds.height - 10, this);
				}
			}
        }
    }

    /**
     * Turns a module's mark on or off. Element ids are parsed with Integer.valueOf, so a
     * non-numeric id throws NumberFormatException.
     */
    private class ContextMenuTool extends AbstractContextMenuTool {

        @Override
        protected void handlePopupTrigger(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement) {
            // A popup appears only over an element. It offers the one action that flips that
            // element's current mark.
            if (drawElement != null) {
                ISPopupMenu thePopup = new ISPopupMenu();
                if (assignedResources.contains(Integer.valueOf(drawElement.getDrawElementValue().getId()))) {
                    thePopup.addActionMenuItem(new RemoveWatchPointAction(drawElement.getDrawElementValue().getId()));
                } else {
                    thePopup.addActionMenuItem(new AddWatchPointAction(drawElement.getDrawElementValue().getId()));
                }                
                thePopup.show(e);
            }
        }
        
        @Override
        protected void handleDoubleClick(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement) {
            // A double click runs the matching action directly with a null event, which the
            // actions never read.
            if (assignedResources.contains(Integer.valueOf(drawElement.getDrawElementValue().getId()))) {
                new RemoveWatchPointAction(drawElement.getDrawElementValue().getId()).actionPerformed(null);
            } else {
                new AddWatchPointAction(drawElement.getDrawElementValue().getId()).actionPerformed(null);
            }                
        }
    }

    /**
     * Appends the module id to the marks. It does not check for duplicates itself; both callers
     * only offer it when the id is absent.
     */
    private class AddWatchPointAction extends AbstractAction {
        private String moduleId;

        public AddWatchPointAction(String moduleId) {
            this.moduleId = moduleId;
            putValue(Action.NAME, BasePanel.getLangString("SettingLinkPoint"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        	assignedResources.add(new Integer(moduleId));
            // The repaint makes paintAfterLayers draw the new link icon.
            drawSurface.repaint();
        }
    }

    private class RemoveWatchPointAction extends AbstractAction {
        private String moduleId;

        public RemoveWatchPointAction(String moduleId) {
            this.moduleId = moduleId;
            putValue(Action.NAME, BasePanel.getLangString("RemovingLinkPoint"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Because an Integer object is passed, List.remove(Object) is used, which removes the
            // first equal id rather than an index.
            assignedResources.remove(new Integer(moduleId));
            // The repaint removes the link icon from the unmarked module.
            drawSurface.repaint();
        }
    }
}
