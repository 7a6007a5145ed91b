package com.velnonex.ibis.configuration.workflowtool.systemdiagram;

import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools.SystemDiagramContextMenuViewTool;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools.SystemDiagramTooltipTool;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * This class contains and manage the system diagram view, installing/uninstalling
 * the corresponding tools, setting the draw and select models and setting the mode and the view
 */
public class SystemDiagramViewImgGen extends SystemDiagramDrawSurface {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(SystemDiagramViewImgGen.class);
	
	// Tools
	private Tool tooltipTool = new SystemDiagramTooltipTool();
	private Tool selectionTool = new SelectionTool();
	private Tool contextMenuTool = new SystemDiagramContextMenuViewTool();
	private Tool zoomTool = new ZoomTool();
  private Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();

	/**
	 * Same tools and models as SystemDiagramView, but no observation events are registered, so
	 * destructor() has nothing to unregister.
	 */
	public SystemDiagramViewImgGen() {
		super(WorkflowMode.VIEW);
		setModel(new DefaultDrawModel());
		setSelectionModel(new DefaultSelectionModel());
		installTools();
	}
	
	/**
	 * Tools must be uninstalled before their references are nulled, since uninstallTools()
	 * dereferences every field.
	 */
	public void destructor() {
		TRACER.debug("destructor()");
		super.destructor();
		uninstallTools();
		cleanToolsReferences();
	}

	/**
	 * This method installs the tools to the view
	 */
	private void installTools() {
		tooltipTool.install(this);
		selectionTool.install(this);
		contextMenuTool.install(this);
		zoomTool.install(this);
		mouseWheelScrollerTool.install(this);
	}
	
	/**
	 * This method uninstalls the tools from the view
	 */
	private void uninstallTools() {
		tooltipTool.uninstall(this);
		selectionTool.uninstall(this);
		contextMenuTool.uninstall(this);
		zoomTool.uninstall(this);
		mouseWheelScrollerTool.uninstall(this);
	}

	/**
	 * This method clean the references to the desginer tools
	 */
	private void cleanToolsReferences() {
		tooltipTool = null;
		selectionTool = null;
		contextMenuTool = null;
		zoomTool = null;
		mouseWheelScrollerTool = null;
	}
}
