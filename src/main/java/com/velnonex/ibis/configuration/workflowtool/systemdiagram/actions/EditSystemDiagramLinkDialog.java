/*
 * Lets the user choose which system diagram modules are linked to a workflow link, on a zoomable
 * and scrollable copy of the diagram. When the input pane is built, the module ids in the link's
 * watch points are copied into assignedResources. The context menu and double-click handlers then
 * add or remove ids in that list, and the draw surface paints a link icon over every listed module
 * found in the model. On confirmation, validateDialog writes the list back to the link data as
 * watch points; in ExtSystem-only mode it requires exactly one ExtSystem.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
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
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.converter.SystemDiagramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ExtSystem;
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
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog for the systemDiagram ext system assignments to the business process diagram
 * 
 * 
 */
public class EditSystemDiagramLinkDialog extends AbstractDialog {

  /**
   * Workflow whose system diagram is converted into the draw model shown here, and converted again
   * during validation.
   */
  private I_Workflow workflow;
  /**
   * Link being edited; its watch points seed assignedResources and are replaced when validation
   * succeeds.
   */
  private WorkflowLinkData workflowLinkData;

	/**
	 * Chosen by the caller, it decides the description text, whether a single-selection tool is
	 * installed, and how validateDialog checks and writes the result.
	 */
	public enum SelectionMode {
		None, 				//no selection tool is installed (default)
		For_BPD_OnlyExtSystems	 	//For business process diagrams, only ext systems can get selected, only one selection
	}

	//default: no selection possible
	private SelectionMode selectionMode = SelectionMode.None;
	
  /**
   * The three fields are set before buildDialog because the input pane and the inner draw surface
   * constructor read them.
   */
  public EditSystemDiagramLinkDialog(Component parent, I_Workflow aWorkflow, WorkflowLinkData workflowlinkdata, SelectionMode mode) {
    super(getTopParentFrame(parent));
    this.workflow = aWorkflow;
    this.workflowLinkData = workflowlinkdata;
    this.selectionMode = mode;
    
    this.buildDialog();
    
    //select existing assignment objects
    if(workflowlinkdata.containsWatchPoints()) {
    	//after the dialog got build
    	//now need to iterate over assigned objects and select them
	    for(WorkflowLinkDataWatchPoint watchPoint : workflowlinkdata.getWatchPoints()){
			int moduleId = watchPoint.getModuleIdFrom();
			// Draw elements are looked up by the decimal string form of the module id, the same
			// key used by paintAfterLayers and validateDialog.
			DrawElement drawElementToSelect = drawSurfacePanel.getModel().getDrawElementById(String.valueOf(moduleId));
			// This only marks the elements in the selection model; the assignment itself is held
			// in assignedResources, which createInputPane has already filled from the same watch
			// points.
			drawSurfacePanel.getSelectionModel().add(drawElementToSelect);
	    }
    }
  }

  @Override
  protected String getDialogTitle() {
    // The link's workflow name is passed as the only parameter of the localized title.
    return getLangString("SystemDiagram.Dialog.WorkflowLink.Title", new String[] { this.workflowLinkData.getWorkflowName() });
  }

  @Override
  protected String getDialogDescription() {
	// ExtSystem-only mode gets its own description text; every other mode uses the general one.
	if(selectionMode == SelectionMode.For_BPD_OnlyExtSystems)
		return getLangString("SystemDiagram.Dialog.WorkflowLink.BPD.OnlyExtSystems.Description");
	else
		return getLangString("SystemDiagram.Dialog.WorkflowLink.Description");
  }

  /**
   * panel that displays this dialogs drawSurface and handles the tool events
   */
  private SystemDiagramLinkDrawSurface drawSurfacePanel;
  
  @Override
  protected JComponent createInputPane() 
  {
  	// A fresh list is made on each call, so after a rebuild only the link's stored watch points
  	// are assigned.
  	assignedResources = new ArrayList<Integer>();
  	List<WorkflowLinkDataWatchPoint> currentAssignedResources = workflowLinkData.getWatchPoints();
  	// A null watch point list leaves the assignment empty.
  	if(currentAssignedResources != null)
  	{
  		Iterator<WorkflowLinkDataWatchPoint> watchPointsIterator = currentAssignedResources.iterator();
  		while (watchPointsIterator.hasNext()) 
  		{
				WorkflowLinkDataWatchPoint watchPoint = watchPointsIterator.next();
					// Only the source module id of each watch point is kept, and duplicates are
					// not filtered.
					assignedResources.add(watchPoint.getModuleIdFrom());
			}
  	}
  	
  	
  	// Builds a separate draw model of the workflow's system diagram for this dialog to display.
  	DrawModel newDrawModel = SystemDiagramToDrawModelConverter.convert(workflow, false);
  	
    // create new ScrollPane
    JScrollPane workflowViewScrollPane = new JScrollPane();
    // The surface constructor installs an empty model, which the next statement replaces with the
    // converted diagram.
    drawSurfacePanel = new SystemDiagramLinkDrawSurface(workflowViewScrollPane);
    // set model of drawsurface
    drawSurfacePanel.setModel(newDrawModel);
    workflowViewScrollPane.getViewport().setBackground(Colors.backgroundColor);
    workflowViewScrollPane.getViewport().add(drawSurfacePanel, null);

    
    JPanel panel = new JPanel(new BorderLayout());
    // Requests an 800 by 600 pixel area for the diagram, inside a 10 pixel empty margin on every
    // side.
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
  protected JComponent createButtonPane()
  {
    // OK is the only button; the created action and button are stored in the inherited okAction
    // and okButton fields.
    this.okButton = IBISComponentFactory.createButton(this.okAction = new OkAction()).withName("Ok");
    return new DialogButtonsPanel(okButton);
  }

    @Override
	protected boolean validateDialog() 
	{
    	
    	//for bpd modules: we do only allow the setting of one ext system
    	if(selectionMode == SelectionMode.For_BPD_OnlyExtSystems) 
    	{
    		//exactly one module selected
    		if(assignedResources.size() == 1) 
    		{    	    	
    			// A fresh model is converted only to look up the type of the chosen element. For
    			// example, assignedResources [42] looks up element "42", and if that is an
    			// ExtSystem, its value id 42 becomes the single watch point (42, 42).
    			DrawModel newDrawModel = SystemDiagramToDrawModelConverter.convert(workflow, false);
    			DrawElement selectedDrawElement = newDrawModel.getDrawElementById(""+ assignedResources.get(0));
    			
    			if(selectedDrawElement instanceof ExtSystem) 
    			{
    				ExtSystem extSystem = (ExtSystem) selectedDrawElement;
    				DrawElementValue extSystemValue = extSystem.getDrawElementValue();
    				// The ExtSystem's value id is a string and is parsed back to an int for the
    				// watch point.
    				int extSystemId = Integer.parseInt(extSystemValue.getId());
    				
    				
    				//set assignment to business process model
    				this.workflowLinkData.setWatchPoints(Arrays.asList(new WorkflowLinkDataWatchPoint[] {new WorkflowLinkDataWatchPoint(extSystemId, extSystemId)}));
    				
    				// In this mode true is returned only here, after the link data holds exactly
    				// one watch point.
    				return true;
    			}
    		} 
    		else if(assignedResources.size() > 1) 
    		{
    			// With more than one id, a warning is shown and the link data stays unchanged.
    			IBISMessage.getInstance().showWarning(this, getLangString("SystemDiagram.Dialog.WorkflowLink.OnlyExtSystems.MultipleSelection"));
    			return false;
    		} 
    		else 
    		{
    			// With no id, the wrong-selection warning is shown and the link data stays
    			// unchanged.
    			IBISMessage.getInstance().showWarning(this, getLangString("SystemDiagram.Dialog.WorkflowLink.OnlyExtSystems.WrongSelection"));
    			return false;
    		}
    		// This is reached only when exactly one resource is assigned but it is not an
    		// ExtSystem.
    		IBISMessage.getInstance().showWarning(this, getLangString("SystemDiagram.Dialog.WorkflowLink.OnlyExtSystems.WrongSelection"));
    		return false;
    	}
    	// Outside For_BPD_OnlyExtSystems assignedResources is written back to workflowLinkData,
    	// keeping the existing watch point for each module that is still assigned.
    	List<WorkflowLinkDataWatchPoint> watchPoints = new ArrayList<WorkflowLinkDataWatchPoint>();
    	// The order follows assignedResources. For example, stored watch points for 5 and 7 with
    	// assigned ids [7, 9] give the stored object for 7 plus a new (9, 9), and 5 is dropped.
    	for (Integer moduleId : assignedResources) {
    		WorkflowLinkDataWatchPoint watchPoint = new WorkflowLinkDataWatchPoint(moduleId, moduleId);
    		if (this.workflowLinkData.getWatchPoints() != null)
    			for (WorkflowLinkDataWatchPoint existing : this.workflowLinkData.getWatchPoints())
    				if (existing.getModuleIdFrom() == moduleId) watchPoint = existing;
    		watchPoints.add(watchPoint);
    	}
    	this.workflowLinkData.setWatchPoints(watchPoints);
    	// Outside ExtSystem-only mode any assignment is accepted, including an empty one.
    	return true;
	}

  
    
  /**
   * Draw surface panel of this dialog
   * 
   * 
   */
  private class SystemDiagramLinkDrawSurface extends SystemDiagramDrawSurface
  {

	/**
	 * image that is drawn at module if linked
	 */
    private Image linkImage = ImageServer.getInstance().getImage("16x16/colored/workflow-link_system-diagram_16.png");
	
    /**
     * selection tool, installed only for the single selection of ext systems
     */
	private SelectionTool selectionTool = new DoubleClickSelectionTool();
	
	/**
	 * context menu tool for adding and removing link points
	 */
	private final ContextMenuTool contextMenuTool = new ContextMenuTool();

	/**
	 * Mouse wheel tool to simply scroll up and down in system diagram
	 */
	private MouseWheelScrollerTool mouseWheelScrollerTool = new MouseWheelScrollerTool();

	/**
	 * default zoom tool
	 */
	private ZoomTool zoomTool = new ZoomTool();

	  /**
     * creates a new DrawSurface within the given scrollpane
     * 
     * @param scrollPane
     *            the scroll pane to hold the drawsurface
     */
	public SystemDiagramLinkDrawSurface(JScrollPane scrollPane) 
	{
		// The mode passed is NONE, and the tools this dialog needs are installed explicitly below.
		super(WorkflowMode.NONE);
		this.setScrollPane(scrollPane);
		// Model, selection model and scaler start as defaults; createInputPane then replaces the
		// model with the converted diagram.
		this.setModel(new DefaultDrawModel());
		this.setSelectionModel(new DefaultSelectionModel());
		this.setScaler(new DefaultScaler());
		
		//install custom tools
		mouseWheelScrollerTool.install(this);
		zoomTool.install(this);
		
		// The context menu tool is installed in every mode, so links can be added or removed by
		// menu or double-click even when no selection tool exists.
		contextMenuTool.install(this);
		
		
	    // set custom selectionTool
	    if(selectionMode == SelectionMode.For_BPD_OnlyExtSystems) 
	    {
	    	// This reads the outer dialog's selectionMode, which the dialog constructor sets
	    	// before building the dialog; turning off multi-select limits selection to one element
	    	// at a time.
	    	selectionTool.setMultiSelectEnabled(false);
	    	selectionTool.install(this);
	    }
	}

	/**
	 * Both overrides do nothing, so no status panel or bird view is updated from this surface.
	 */
	@Override
	public void updateStatusPanel() {}

	@Override
	public void refreshBirdView() {}
	
	 /**
	   * handle paint of additional elements {@link DrawSurface#paint(java.awt.Graphics)}.
	   * paint the images for each already assigned module
	   * 
	 * @param g
	 */
	@Override
	public void paintAfterLayers(Graphics2D g) 
	{
		//paint link image for each already assigned resource
		Rectangle decoratedBounds = new Rectangle();
		
		//link image to paint over drawn modules.
		
		if(assignedResources == null || assignedResources.isEmpty()) return;
		
		// Ids whose element is missing from the model are skipped rather than painted.
		Iterator<Integer> idIterator = assignedResources.iterator();
		while(idIterator.hasNext()) 
		{			
			Integer moduleId = idIterator.next();
			DrawElement drawElement = this.drawModel.getDrawElementById(moduleId.toString());
			if (drawElement == null) {
				continue;
			}
			// The renderer comes from drawSurfacePanel, which is this same surface once
			// createInputPane has stored it.
			DrawElementRenderer renderer = drawSurfacePanel.getDrawElementRenderer(drawElement);
			// The rectangle is passed in for reuse and replaced by the element's returned
			// decorated bounds.
			decoratedBounds = (Rectangle) renderer.getDecoratedBounds(decoratedBounds);
			// The icon's top-left corner sits 10 pixels inside the bottom-right corner of the
			// bounds; for example, bounds at (100, 50) sized 80 by 40 place it at (170, 80).
			g.drawImage(this.linkImage, decoratedBounds.x + decoratedBounds.width - 10, decoratedBounds.y + decoratedBounds.height - 10, this);
		}
	}

	@Override
	public String getComponentName() {
		// Component name of the inner surface, separate from the dialog's own name.
		return "SystemDiagramLink"; 
	}
	
  }
  

  
  //ids of the assigned modules
  private ArrayList<Integer> assignedResources;

/**
 * Toggles an ExtSystem's id in assignedResources on right-click or double-click; any other element
 * is ignored.
 */
private class ContextMenuTool extends AbstractContextMenuTool 
{
	@Override
	protected void handlePopupTrigger(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement) 
	{
		//module selected
		if(drawElement instanceof ExtSystem)
		{
			ExtSystem extSystem = (ExtSystem) drawElement;
			SystemDiagramDrawElementValue value = (SystemDiagramDrawElementValue) extSystem.getDrawElementValue();

			ISPopupMenu thePopup = new ISPopupMenu();

			// The string id is parsed to an Integer so contains compares it with the stored ids by
			// value; the menu then offers only the action that flips the current state.
			if (assignedResources.contains(Integer.valueOf(value.getId()))) 
			{
				thePopup.addActionMenuItem(new RemoveWatchPointAction(value.getId()));
			} 
			else 
			{
				thePopup.addActionMenuItem(new AddWatchPointAction(value.getId()));
			}

			thePopup.show(e);
		}
	}

	@Override
	protected void handleDoubleClick(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement) 
	{
		//module selected
		if(drawElement instanceof ExtSystem)
		{
			ExtSystem extSystem = (ExtSystem) drawElement;
			SystemDiagramDrawElementValue value = (SystemDiagramDrawElementValue) extSystem.getDrawElementValue();
			
			// Double-click performs the same toggle as the menu without showing it, running the
			// action directly with a null event, which neither action reads.
			if (assignedResources.contains(Integer.valueOf(value.getId()))) 
			{
				(new RemoveWatchPointAction(value.getId())).actionPerformed(null);
			} 
			else 
			{
				(new AddWatchPointAction(value.getId())).actionPerformed(null);
			}
		}
	}
}


  /**
   * Adds one module id to the assignment and repaints the surface.
   */
  private class AddWatchPointAction extends AbstractAction
  {

    private String moduleId;

    public AddWatchPointAction(String moduleId) {
      this.moduleId = moduleId;
      this.putValue(Action.NAME, BasePanel.getLangString("SettingLinkPoint"));
    }

    public void actionPerformed(ActionEvent e) {
      // The string id is parsed into an Integer with no duplicate check; both callers offer adding
      // only for ids not yet assigned.
      assignedResources.add(new Integer(moduleId));
      // Repainting makes paintAfterLayers draw the new link icon.
      drawSurfacePanel.repaint();

    }

  }

  /**
   * Removes one module id from the assignment and repaints the surface.
   */
  private class RemoveWatchPointAction extends AbstractAction
  {

    private String moduleId;

    public RemoveWatchPointAction(String moduleId) {
      this.moduleId = moduleId;
      this.putValue(Action.NAME, BasePanel.getLangString("RemovingLinkPoint"));
    }

    public void actionPerformed(ActionEvent e) {
      // Passing an Integer object selects remove(Object), which deletes the first equal id rather
      // than the element at that index.
      assignedResources.remove(new Integer(moduleId));
      // Repainting makes paintAfterLayers drop the link icon for this module.
      drawSurfacePanel.repaint();

    }

  }

    /**
     * returns the name of this component
     * 
     * @return the name of this component
     */
    public String getComponentName() {
          // Name of the dialog component itself.
          return "EditSystemDiagramLink";
    }

}
