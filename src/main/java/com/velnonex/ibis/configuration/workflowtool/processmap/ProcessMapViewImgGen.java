/*
 * Same viewing surface as the process map view: VIEW mode, its own draw and selection models, and
 * the same five tools installed at construction. It registers no event subscription and has no
 * help or toolbar overrides, so destructor only runs base cleanup, uninstalls the tools and clears
 * their fields.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap;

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
 * without JToolBar for image generation only!
 * 
 */
public class ProcessMapViewImgGen extends ProcessMapBaseDrawSurface 
{
	private static final IBISTracer TRACER = IBISTracer.getTracer(ProcessMapViewImgGen.class);
	
	/**
	 * Tools are private to this surface and installed in the constructor after the models are set.
	 */
	private Tool tooltipTool = new ProcessMapTooltipTool();
	private Tool selectionTool = new SelectionTool();
	private Tool contextMenuTool = new ProcessMapContextMenuViewTool();
	private Tool zoomTool = new ZoomTool();
	private Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();

	public ProcessMapViewImgGen()
	{
		super(WorkflowMode.VIEW);
		
		setModel(new DefaultDrawModel());
		setSelectionModel(new DefaultSelectionModel());
		
		installTools();
	}
	
	@Override
	public void destructor()
	{
		TRACER.debug("destructor()");
		super.destructor();

		// Uninstalling must come before clearing the fields, since uninstallTools dereferences
		// each one. Calling destructor a second time would hit null fields.
		uninstallTools();		
		cleanToolsReferences();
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
}
