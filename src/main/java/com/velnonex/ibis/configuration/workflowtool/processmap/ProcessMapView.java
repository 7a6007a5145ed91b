/*
 * Shows process map content in VIEW mode on its own empty draw model and selection model. It
 * installs five viewing tools: tooltip, selection, view context menu, zoom and wheel scrolling. It
 * also subscribes to the "SERVER_DRAW_MODEL_IS_INVALID_EVENT" subject and passes notifications to
 * the base surface. destructor undoes the setup in a fixed order: base cleanup, tool removal,
 * unsubscription, then clearing the tool fields. The view adds nothing to the toolbar and supplies
 * its own help identifier.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.processmap.tools.ProcessMapContextMenuViewTool;
import com.velnonex.ibis.configuration.workflowtool.processmap.tools.ProcessMapTooltipTool;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * draw surface which displays process map content
 *
 */
public class ProcessMapView extends ProcessMapBaseDrawSurface implements I_SupportsHelp
{
    private static final IBISTracer TRACER = IBISTracer.getTracer(ProcessMapView.class);

	/**
	 * Each tool instance belongs to this surface alone and is installed in the constructor.
	 */
	private Tool tooltipTool 		= new ProcessMapTooltipTool();
	private Tool selectionTool 		= new SelectionTool();	
	private Tool contextMenuTool 	= new ProcessMapContextMenuViewTool();
	private Tool zoomTool			= new ZoomTool();
	private Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();
	
	public ProcessMapView()
	{
		super(WorkflowMode.VIEW);
		
		// The model and selection model are set before installTools, so the tools are installed on
		// a surface that already has both.
		setModel(new DefaultDrawModel());
		setSelectionModel(new DefaultSelectionModel());
		
		installTools();
		
		// Registration makes eventOccurred receive this subject, and destructor must unregister
		// it.
		ObservationManager.register("SERVER_DRAW_MODEL_IS_INVALID_EVENT", this);
	}
	
	@Override
	public void destructor()
	{
		TRACER.debug("destructor()");
		super.destructor();

		// Tools are uninstalled before their fields are nulled, because uninstallTools
		// dereferences every field. After destructor has run, the fields are null, so destructor
		// must run only once.
		uninstallTools();		
		ObservationManager.unregister("SERVER_DRAW_MODEL_IS_INVALID_EVENT", this);
		cleanToolsReferences();
	}
	
	/**
	 * Return help file id which contains the help for this Window
	 */	
	@Override
	public String getHelpIdentifier()
	{
		// Key used to find this view's help content.
		return "Designer.ProcessMap.View";
	}
	
	private void installTools()
	{
		tooltipTool.install(this);
		selectionTool.install(this);
		contextMenuTool.install(this);
		zoomTool.install(this);
		mouseWheelScrollerTool.install(this);
	}
	
	private void uninstallTools()
	{
		tooltipTool.uninstall(this);
		selectionTool.uninstall(this);
		contextMenuTool.uninstall(this);
		zoomTool.uninstall(this);
		mouseWheelScrollerTool.uninstall(this);
	}
	
	private void cleanToolsReferences()
	{
		tooltipTool = null;
		selectionTool = null;
		contextMenuTool = null;
		zoomTool = null;
		mouseWheelScrollerTool = null;
	}
	
	/**
	 * No toolbar items are added for this view.
	 */
	@Override
	public void appendSpecificToolBarItems(IBISJToolBar toolBar)
    {
		
    }
	
	@Override
	public void updateToolBarActions() {
	}
	@Override
	public void eventOccurred(String subject, Object object) {
		TRACER.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");
		// Logs the event, then leaves all handling to the base surface.
		super.eventOccurred(subject, object);
	}

	@Override
	public String getComponentName()
	{
		// Name this surface reports as its component name.
		return "ProcessMapView";
	}
}
