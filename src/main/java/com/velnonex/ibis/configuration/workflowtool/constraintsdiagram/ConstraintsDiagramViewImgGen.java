/*
 * Constraints diagram surface in WorkflowMode.VIEW with the same five view tools as
 * ConstraintsDiagramView. Unlike that view, it registers no observer and adds no toolbar items or
 * help identifier. The constructor sets fresh draw and selection models, then installs the tools
 * on this surface. destructor removes the tools again and releases their references.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram;

import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.tools.ConstraintsDiagramContextMenuViewTool;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.tools.ConstraintsDiagramTooltipTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.utils.IBISTracer;

public class ConstraintsDiagramViewImgGen extends ConstraintsDiagramDrawSurface {
	private static final IBISTracer Tracer = IBISTracer.getTracer(ConstraintsDiagramViewImgGen.class);

	private Tool tooltipTool = new ConstraintsDiagramTooltipTool();
	private Tool selectionTool = new SelectionTool();
	private Tool contextMenuTool = new ConstraintsDiagramContextMenuViewTool();
	private Tool zoomTool = new ZoomTool();
	private Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();

	public ConstraintsDiagramViewImgGen() {
		super(WorkflowMode.VIEW);

		setModel(new DefaultDrawModel());
		setSelectionModel(new DefaultSelectionModel());

		installTools();
	}

	/**
	 * The superclass teardown runs first, then the tools are uninstalled; the order within
	 * uninstallTools matches the install order.
	 */
	@Override
	public void destructor() {
		Tracer.debug("destructor()");
		super.destructor();

		uninstallTools();

		cleanToolsReferences();
	}

	private void installTools() {
		tooltipTool.install(this);
		selectionTool.install(this);
		contextMenuTool.install(this);
		zoomTool.install(this);
		mouseWheelScrollerTool.install(this);
	}

	private void uninstallTools() {
		tooltipTool.uninstall(this);
		selectionTool.uninstall(this);
		contextMenuTool.uninstall(this);
		zoomTool.uninstall(this);
		mouseWheelScrollerTool.uninstall(this);
	}

	/**
	 * The references are nulled only after uninstallTools has used them, so calling destructor or
	 * uninstallTools a second time would throw a NullPointerException.
	 */
	private void cleanToolsReferences() {
		tooltipTool = null;
		selectionTool = null;
		contextMenuTool = null;
		zoomTool = null;
		mouseWheelScrollerTool = null;
	}

}
