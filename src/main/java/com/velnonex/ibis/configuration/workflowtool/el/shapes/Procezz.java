/*
 * Models the process element as a Scope with no inbound or outbound connectors and only a fault
 * handler child. Each constructor replaces the background colour with a translucent light grey.
 * The element also reports a fixed layer level and draws without a drop shadow, and like Pick it
 * returns null from both module-specific data hooks.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DisplacingOthersDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.FixedLayerLevelDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

public class Procezz extends Scope implements FixedLayerLevelDrawElement, DisplacingOthersDrawElement {

	public Procezz(Point position) {
		super(position);
		// The assignment runs after super(...) returns, so this colour replaces any value the
		// superclass constructor set; an alpha of 80 out of 255 makes it about 31% opaque.
		changeableBackgroundColor = new ChangeableColor(new Color(245, 245, 245, 80));
	}

	public Procezz(Point position, Dimension size) {
		super(position, size);
		changeableBackgroundColor = new ChangeableColor(new Color(245, 245, 245, 80));
	}

	public Procezz(Point position, double w, double h) {
		super(position, w, h);
		changeableBackgroundColor = new ChangeableColor(new Color(245, 245, 245, 80));
	}

	@Override
	public String getWorkflowModuleIdentifier() {
		return "Process"; //$NON-NLS-1$
	}

	@Override
	public String getStyleIdentifier() {
		return "Process"; //$NON-NLS-1$
	}
	
	@Override
	public String getTooltipCaption() {
		return BasePanel.getLangString("el.tooltip.drawelement.procezz");
	}

	@Override
	public int getFixedLayerLevel() {
		return 2;
	}

	@Override
	protected void initializeAnchoredChildren(Point position) {
		// Only the fault handler is anchored, which matches the flags below: fault true,
		// compensation and on-alarm false. The inherited getCompensationHandlerChild therefore
		// finds no match and returns null.
		anchoredChildren.addChild(new ScopeHandlerChild(this, ScopeHandlerChild.Type.FAULT_HANDLER, position));
	}
	
	@Override
	public boolean hasInboundAndOutboundChilds() {
		return false;
	}

	@Override
	public boolean hasFaultHandlerChild() {
		return true;
	}
	
	@Override
	public boolean hasCompensationHandlerChild() {
		return false;
	}
	
	@Override
	public boolean hasOnAlarmHandlerChild() {
		return false;
	}
	
	@Override
	public boolean drawWithDropShadow() {
		return false;
	}

	@Override
	public Class[] getModuleSpecificPaneClasses() {
		return null;
	}

	@Override
	public WorkflowVariableDefinitions getModuleSpecificDataObject() {
		return null;
	}

	/**
	 * Ignores both arguments; this overload does not replace the one-argument setter inherited
	 * from Scope.
	 */
	public void setModuleSpecificDataObject(WorkflowVariableDefinitions object, DrawElementValue value) {
	}
			
}
