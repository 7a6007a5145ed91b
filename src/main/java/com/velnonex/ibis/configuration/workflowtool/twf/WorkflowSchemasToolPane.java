/*
 * Tool pane that shows the workflow's schemas. It builds a WorkflowSchemasPanel and installs it as
 * the active panel, so the base class's visibility, save and property events reach it.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.schema.WorkflowSchemasPanel;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;

public class WorkflowSchemasToolPane extends WorkflowPropertiesRelatedToolPane {

	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowSchemasToolPane.class);
	
	public WorkflowSchemasToolPane(DrawSurface drawSurface, WizardMode mode) {
		super(drawSurface, mode);
	}
	
	@Override
	protected void lazyConstructorInternal() {
		// The panel is read-only when the wizard mode is VIEW and editable in any other mode.
		WorkflowSchemasPanel schemaDefinitionPanel = new WorkflowSchemasPanel(drawSurface, mode == WizardMode.VIEW);
		setActivePanel(schemaDefinitionPanel);
		
		add(schemaDefinitionPanel, BorderLayout.CENTER);
	}
	
	
}
