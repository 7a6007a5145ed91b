/*
 * Shows a workflow drawing in a scrollable panel, with subclasses supplying the draw surface,
 * renderer and draw model through the abstract hooks. The constructor runs init, which calls those
 * hooks, wires the renderer and model into the surface and places it in a scroll pane. The
 * selection tool, with zoom and mouse-wheel scrolling, is added to the same surface only on the
 * first getDrawSurfaceSelectionTool call.
 */
package com.velnonex.ibis.configuration.wizards.exports.panels;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Base class for panels that show a workflow on a scrollable draw surface for the
 * selection of module elements.
 */
public abstract class AbstractChooseModulePanel extends JPanel {

	private DrawSurfaceSelectionTool fDrawSurfaceSelectionTool = null;
	private I_Workflow fWorkflow = null;
	private DrawSurface fDrawSurface = null;

	public AbstractChooseModulePanel(I_Workflow workflow) {
		super();
		fWorkflow = workflow;

		// init calls the abstract hooks during this constructor, so subclass overrides run before
		// the subclass's own field initialisers.
		init();
	}

	public abstract Class<?> getDrawElementRenderClass();

	public abstract DrawElementRenderer getDrawElementRenderer();

	public abstract DrawModel getDrawModel(I_Workflow workflow);

	public abstract DrawSurface getDrawSurface();

	/**
	 * The first call creates the selection tool and installs zoom and wheel scrolling on the
	 * stored surface. Later calls return the same tool without installing anything again.
	 */
	public DrawSurfaceSelectionTool getDrawSurfaceSelectionTool() {
		if (fDrawSurfaceSelectionTool == null) {
			fDrawSurfaceSelectionTool = new DrawSurfaceSelectionTool(fDrawSurface);

			Tool zoomTool = new ZoomTool();
			zoomTool.install(fDrawSurface);

			Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();
			mouseWheelScrollerTool.install(fDrawSurface);
		}
		return fDrawSurfaceSelectionTool;
	}

	private void init() {
		setLayout(new BorderLayout(5, 5));
		// getDrawSurface is called once here, and the result is kept for the selection tool.
		fDrawSurface = getDrawSurface();
		DrawElementRenderer renderer = getDrawElementRenderer();
		Class<?> rendererClass = getDrawElementRenderClass();
		fDrawSurface.setDrawElementRenderer(rendererClass, renderer);

		// The workflow stored by the constructor is turned into the draw model by the subclass.
		DrawModel drawModel = getDrawModel(fWorkflow);
		fDrawSurface.setModel(drawModel);

		JScrollPane technicalWorkflowDrawSurfaceScrollPane = new JScrollPane(fDrawSurface, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// The surface is given a reference to the scroll pane that wraps it.
		fDrawSurface.setScrollPane(technicalWorkflowDrawSurfaceScrollPane);
		technicalWorkflowDrawSurfaceScrollPane.setBorder(BorderFactory.createEtchedBorder());
		add(technicalWorkflowDrawSurfaceScrollPane, BorderLayout.CENTER);
	}
}
