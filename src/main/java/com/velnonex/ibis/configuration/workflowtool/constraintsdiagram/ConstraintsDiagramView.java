/*
 * Read-only constraints diagram surface in WorkflowMode.VIEW that installs five tools directly on
 * itself: tooltip, selection, context menu, zoom and wheel scrolling. The constructor gives it a
 * fresh draw model and selection model and registers it for server draw model invalidation events.
 * destructor undoes these steps, in order, before dropping the tool references.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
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

import javax.swing.JToolBar;

public class ConstraintsDiagramView extends ConstraintsDiagramDrawSurface implements I_SupportsHelp {
	private static final IBISTracer Tracer = IBISTracer.getTracer(ConstraintsDiagramView.class);

	private JToolBar.Separator toolBarSeparator;
	private Tool tooltipTool = new ConstraintsDiagramTooltipTool();
	private Tool selectionTool = new SelectionTool();
	private Tool contextMenuTool = new ConstraintsDiagramContextMenuViewTool();
	private Tool zoomTool = new ZoomTool();
	private Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();

	/**
	 * The draw and selection models are set before installTools, so the tools are installed on a
	 * surface that already has both models.
	 */
	public ConstraintsDiagramView() {
		super(WorkflowMode.VIEW);

		setModel(new DefaultDrawModel());
		setSelectionModel(new DefaultSelectionModel());

		installTools();

		// listen for notifications that the server draw model is invalid
		ObservationManager.register("SERVER_DRAW_MODEL_IS_INVALID_EVENT", this);
	}

	/**
	 * uninstallTools must run before cleanToolsReferences, because uninstalling through nulled
	 * fields would throw a NullPointerException; after this call the surface cannot reinstall its
	 * tools.
	 */
	@Override
	public void destructor() {
		Tracer.debug("destructor()");
		super.destructor();

		uninstallTools();

		ObservationManager.unregister("SERVER_DRAW_MODEL_IS_INVALID_EVENT", this);

		cleanToolsReferences();
	}

	@Override
	public String getHelpIdentifier() {
		return "Designer.RessourceDiagram.View";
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

	private void cleanToolsReferences() {
		tooltipTool = null;
		selectionTool = null;
		contextMenuTool = null;
		zoomTool = null;
		mouseWheelScrollerTool = null;
	}

	/**
	 * This must run before updateToolBarActions, which dereferences toolBarSeparator without a
	 * null check.
	 */
	@Override
	public void appendSpecificToolBarItems(IBISJToolBar toolBar) {
		// add a toolbar separator that stays hidden
		toolBarSeparator = new JToolBar.Separator();
		toolBarSeparator.setVisible(false);

		toolBar.add(toolBarSeparator);
	}

	@Override
	public void updateToolBarActions() {
		// The separator is hidden again on every update, so it never appears in view mode.
		toolBarSeparator.setVisible(false);
	}

	@Override
	public void eventOccurred(String subject, Object object) {
		Tracer.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");
		// Only adds tracing; handling of the registered invalidation event is left to the
		// superclass.
		super.eventOccurred(subject, object);
	}
	
	@Override
	public String getComponentName() {
		return "ConstraintDiagramView";
	}
}
