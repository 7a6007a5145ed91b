/*
 * Supplies the diagram-selection panel base with BPD-specific pieces: the workflow is turned into
 * a draw model by the BPD converter, shown on a BPDRenderer surface, and start events are drawn
 * with a start event renderer. The renderer and the surface are each created on first request and
 * then reused, so every later call on the same panel returns the same instance.
 */
package com.velnonex.ibis.configuration.wizards.exports.bpd;

import com.velnonex.ibis.configuration.wizards.exports.panels.AbstractChooseModulePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEventRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.workflow.I_Workflow;

/**
 * Panel instance that is showing a start event and lets you choose a task in the diagram.
 *
 */
public class ChooseElementFromBPDDiagramPanel extends AbstractChooseModulePanel {
	
	
	
	/**
	 * Null until the first getDrawElementRenderer call.
	 */
	private DrawElementRenderer fRenderer = null;
	private DrawSurface fDrawSurface = null;

	public ChooseElementFromBPDDiagramPanel(I_Workflow workflow) {
		super(workflow);
	}

	
	@Override
	public Class<?> getDrawElementRenderClass() {
		return StartEvent.class;
	}

	
	@Override
	public DrawElementRenderer getDrawElementRenderer() {
		if (fRenderer == null) {
			fRenderer = new StartEventRenderer();
		}
		return fRenderer;
	}

	
	/**
	 * Returns the converted DrawModel of the Workflow
	 * @see AbstractChooseModulePanel#getDrawModel(I_Workflow)
	 */
	@Override
	public DrawModel getDrawModel(I_Workflow wf) {
		// Converts on every call; nothing is cached here.
		return BPDToDrawModelConverter.convert(wf);
	}


	@Override
	public DrawSurface getDrawSurface() {
		if (fDrawSurface == null) {
			fDrawSurface = new BPDRenderer();
		}
		return fDrawSurface;
	}
}
