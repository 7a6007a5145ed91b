/*
 * Lets the user choose which organigram elements a workflow link watches, by toggling them on a
 * drawing of the workflow's organigram. createInputPane copies the link's current watch points
 * into assignedResources, a list of module ids shared by the draw surface, the context-menu tool
 * and the add/remove actions. The surface paints a small link icon on the corner of every listed
 * element. A right click offers add or remove, a double click toggles directly, and each change
 * repaints. validateDialog calls savePanel, which replaces the link's watch points with one entry
 * per listed id.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.dialogs;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.DefaultScaler;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DoubleClickSelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.organigram.converter.OrganigramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.BaseOrganigramDrawElement;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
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

/**
 * This dialog will let you change assigned resources for a workflow link
 */
public class EditOrganigramLinkDialog extends AbstractInfoDialog {
	
	private I_Workflow workflow;
	/**
	 * The link edited in place: savePanel overwrites its watch points, and getDialogTitle reads
	 * its workflow name.
	 */
	private WorkflowLinkData workflowLinkData;
	/**
	 * Set in createInputPane; the add and remove actions repaint it after changing
	 * assignedResources.
	 */
	private OrganigramLinkDrawSurface drawSurfacePanel;
	//lists all "assigned" resources
	private ArrayList<Integer> assignedResources;
	
	
	/**
	 * The parent is replaced by its top-level frame. Both fields are assigned before buildDialog
	 * because the overridden title and input-pane hooks read them.
	 */
	public EditOrganigramLinkDialog(final Component parent, final I_Workflow workflow, final WorkflowLinkData workflowLinkData) {
		super(getTopParentFrame(parent));
		
		//
		//Init
		//
		this.workflow = workflow;
		this.workflowLinkData = workflowLinkData;
		
		//
		//Build UI
		//
		buildDialog();
	}
	

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle() {
		// The link's workflow name is passed as the only placeholder argument of the localized
		// title.
		return getLangString("organigram.dialog.workflowlink.title", new String[] {workflowLinkData.getWorkflowName()});
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog#getDialogDescription()
	 */
	@Override
	protected String getDialogDescription() {
		return getLangString("organigram.dialog.workflowlink.description");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}

	@Override
	protected boolean validateDialog() {
		// Validation never fails, so confirming the dialog always writes the current selection
		// into workflowLinkData.
		savePanel();
		return true;
	}
	
	/**
	 * Builds one watch point per id, with the id as both from and to module; for example, [12, 7]
	 * gives (12,12) and (7,7). A null or empty list sets an empty list rather than null, which
	 * clears every watch point on the link.
	 */
	protected void savePanel() {
		//Build new watchpoints contents
		List<WorkflowLinkDataWatchPoint> newWatchPoints = new ArrayList<WorkflowLinkDataWatchPoint>();
		//Build watchpoints
		if((assignedResources != null) && !assignedResources.isEmpty()) {
			Iterator<Integer> iter = assignedResources.iterator();
			while(iter.hasNext()) {
				Integer moduleId = iter.next();
				newWatchPoints.add(new WorkflowLinkDataWatchPoint(moduleId, moduleId));
			}
		}

		//Set watch points
		workflowLinkData.setWatchPoints(newWatchPoints);
	}
	
	@Override
	protected JComponent createInputPane() {
		// Rebuilt from the link each time the pane is created, so unsaved toggles do not survive a
		// rebuild.
		assignedResources = new ArrayList<Integer>();
		
		List<WorkflowLinkDataWatchPoint> currentAssignedResources =
			workflowLinkData.getWatchPoints();
		if(currentAssignedResources != null) {
			Iterator<WorkflowLinkDataWatchPoint> watchPointsIterator =
				currentAssignedResources.iterator();
			while(watchPointsIterator.hasNext()) {
				WorkflowLinkDataWatchPoint watchPoint = watchPointsIterator.next();
				//add to internal list
				assignedResources.add(watchPoint.getModuleIdFrom());//from and to module id
			}
		}
		
				
		
		JScrollPane workflowViewScrollPane = new JScrollPane();

		// The surface's constructor installs an empty DefaultDrawModel; the converted organigram
		// then replaces it.
		drawSurfacePanel = new OrganigramLinkDrawSurface(workflowViewScrollPane);
		
		DrawModel newDrawModel = OrganigramToDrawModelConverter.convert(workflow, false);
		drawSurfacePanel.setModel(newDrawModel);
		
		
		workflowViewScrollPane.getViewport().setBackground( Colors.backgroundColor );
		//Add a drawing surface
		workflowViewScrollPane.getViewport().add(drawSurfacePanel, null);


		JPanel panel = new JPanel(new BorderLayout());
		// The panel asks for 800x600 pixels, inside a 10-pixel empty border on each side.
		panel.setPreferredSize(new Dimension(800, 600));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(workflowViewScrollPane, BorderLayout.CENTER);

		return panel;
	}
	
	/**
	 * Draw surface in WorkflowMode.NONE with four tools installed: double-click selection, context
	 * menu, mouse-wheel scrolling and zoom. Its navigation, status and bird-view hooks do nothing.
	 */
	private class OrganigramLinkDrawSurface extends OrganigramDrawSurface {
		
		private Image linkImage;
		private SelectionTool selectionTool;
		private ContextMenuTool contextMenuTool;
		private MouseWheelScrollerTool mouseWheelScrollerTool;
		private ZoomTool zoomTool;
		public OrganigramLinkDrawSurface(JScrollPane scrollPane) {
			super(WorkflowMode.NONE);
			// This icon is stamped on each assigned element in paintAfterLayers.
			linkImage = ImageServer.getInstance().getImage("16x16/colored/workflow-link_org_16.png");
			selectionTool = new DoubleClickSelectionTool();
			contextMenuTool = new ContextMenuTool();
			mouseWheelScrollerTool = new MouseWheelScrollerTool();
			zoomTool = new ZoomTool();
			// The scroll pane, model, selection model and scaler are all set before any tool is
			// installed.
			setScrollPane(scrollPane);
			//Setup a default model
			setModel(new DefaultDrawModel());
			setSelectionModel(new DefaultSelectionModel());
			setScaler(new DefaultScaler());

			/*
			 *	Install tools 
			 */
			selectionTool.install(this);
			contextMenuTool.install(this);
			mouseWheelScrollerTool.install(this);
			zoomTool.install(this);
		}
		
		/**
		 * Ignored: showWorkflow requests leave the displayed model unchanged.
		 */
		@Override
		public void showWorkflow(WorkflowTreeNode workflowTreeNode,
				Rectangle scrollTo) {
			//nop
		}
		
		@Override
		public void updateStatusPanel() {
			//nop
		}

		@Override
		public void refreshBirdView() {
			//nop
		}
		
		/**
		 * For each assigned id, looks up the element whose id is the decimal string of the number.
		 * Ids with no element in the current model are skipped. The icon's top-left corner goes 10
		 * pixels in from the bottom-right corner of the decorated bounds; for example, bounds
		 * (100, 50, 80×40) place it at (170, 80).
		 */
		@Override
		public void paintAfterLayers(Graphics2D g) {
			Rectangle decoratedBounds = new Rectangle();
			if ((assignedResources != null) && !assignedResources.isEmpty()) {
				for(Integer moduleId: assignedResources) {
					DrawElement drawElement = drawModel.getDrawElementById(moduleId.toString());
					if (drawElement == null) {
						continue;
					}
					DrawElementRenderer renderer = drawSurfacePanel.getDrawElementRenderer(drawElement);
					// The same Rectangle is passed in and reused on every iteration, so the value
					// read here is always the current element's bounds.
					decoratedBounds = (Rectangle) renderer.getDecoratedBounds(decoratedBounds);
					g.drawImage(linkImage, decoratedBounds.x + decoratedBounds.width - 10, decoratedBounds.y + decoratedBounds.height - 10, this);
				}
			}
		}
		
		@Override
		public String getComponentName() {
			return "OrganigramLink";
		}
		
	}
	
	/**
	 * Reacts only to BaseOrganigramDrawElement elements. Their value id is parsed with
	 * Integer.valueOf, so a non-numeric id throws NumberFormatException. Both handlers read
	 * assignedResources without a null check and depend on createInputPane having run.
	 */
	private class ContextMenuTool extends AbstractContextMenuTool {

		@Override
		protected void handlePopupTrigger(MouseEvent e, DrawSurface drawSurface,
				DrawElement drawElement) {
			if (drawElement instanceof BaseOrganigramDrawElement) {
				BaseOrganigramDrawElement classDrawElement = (BaseOrganigramDrawElement) drawElement;
				OrganigramDrawElementValue value = (OrganigramDrawElementValue) classDrawElement.getDrawElementValue();
				// The popup holds exactly one item: remove if the id is already assigned,
				// otherwise add.
				ISPopupMenu thePopup = new ISPopupMenu();
				
				//If an organigram element is clicked, offer the opportunity to add/remove watching for this linking
				if (assignedResources.contains(Integer.valueOf(value.getId()))) {
					thePopup.addActionMenuItem(new RemoveWatchPointAction(value.getId()));
				}else {
					thePopup.addActionMenuItem(new AddWatchPointAction(value.getId()));
				}
				
				thePopup.show(e);
			}		
			
		}

		@Override
		protected void handleDoubleClick(MouseEvent e, DrawSurface drawSurface,
				DrawElement drawElement) {
			if (drawElement instanceof BaseOrganigramDrawElement) {
				BaseOrganigramDrawElement classDrawElement = (BaseOrganigramDrawElement) drawElement;
				OrganigramDrawElementValue value = (OrganigramDrawElementValue) classDrawElement.getDrawElementValue();
				
				//If an organigram element is clicked, add/remove watching for this linking
				if (assignedResources.contains(Integer.valueOf(value.getId()))) {
					// Runs the action directly with a null event; actionPerformed in both actions
					// ignores the event.
					new RemoveWatchPointAction(value.getId()).actionPerformed(null);
				}else {
					new AddWatchPointAction(value.getId()).actionPerformed(null);
				}
			}		
			
		}
		
	}

	
	@Override
	public String getComponentName() {

		return "EditOrganigramLink";
	}
	
	/**
	 * Appends the parsed module id to assignedResources and repaints, so the link icon appears
	 * immediately. The add item is only offered when the id is absent, so toggling through the UI
	 * adds no duplicates.
	 */
	private class AddWatchPointAction extends AbstractAction {
	
		private String moduleId;
		
		/**
		 * Creates a new instance of <code>AddWatchPointAction</code>, adds the given module as a link point
		 */
		public AddWatchPointAction(String moduleId) {
			this.moduleId = moduleId;
			putValue(Action.NAME, BasePanel.getLangString("SettingLinkPoint"));//$NON-NLS-1$
		}
	
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			assignedResources.add(new Integer(moduleId));
			drawSurfacePanel.repaint();
		}
		
		
	}
	
	private class RemoveWatchPointAction extends AbstractAction {
		
		private String moduleId;
		
		/**
		 * Creates a new instance of <code>RemoveWatchPointAction</code>, removes the given module as a link point
		 */
		public RemoveWatchPointAction(String moduleId) {
			this.moduleId = moduleId;
			putValue(Action.NAME, BasePanel.getLangString("RemovingLinkPoint"));//$NON-NLS-1$
		}
	
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Passing an Integer object selects List.remove(Object), which removes the first equal
			// value; an int argument would be taken as an index instead.
			assignedResources.remove(new Integer(moduleId));
			drawSurfacePanel.repaint();
		}
	}

}
