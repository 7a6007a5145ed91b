/*
 * Models a pick element as a specialised Scope that anchors PickChild inbound and outbound
 * connectors and a single on-alarm handler. It changes Scope's handler flags to match: no fault
 * handler, no compensation handler, but an on-alarm handler. It also returns null from both
 * module-specific data hooks, so unlike Scope it supplies no pane classes and no data object.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.awt.Dimension;
import java.awt.Point;

public class Pick extends Scope {

	public Pick(Point position) {
		super(position);
	}

	public Pick(Point position, Dimension size) {
		super(position, size);
	}

	public Pick(Point position, double w, double h) {
		super(position, w, h);
	}

	@Override
	public String getWorkflowModuleIdentifier() {
		return "Pick"; //$NON-NLS-1$
	}

	@Override
	public String getStyleIdentifier() {
		return "Pick"; //$NON-NLS-1$
	}

	@Override
	public String getTooltipCaption() {
		return BasePanel.getLangString("el.tooltip.drawelement.pick");
	}
	
	@Override
	protected void initializeAnchoredChildren(Point position) {
		anchoredChildren.addChild(new PickChild(this, InboundOutboundChild.Type.INBOUND, position));
		anchoredChildren.addChild(new PickChild(this, InboundOutboundChild.Type.OUTBOUND, position));
		// The inherited getOnAlarmHandlerChild finds this child; with only these children
		// anchored, getFaultHandlerChild and getCompensationHandlerChild return null.
		anchoredChildren.addChild(new ScopeHandlerChild(this, ScopeHandlerChild.Type.ONALARM_HANDLER, position));
	}
	
	@Override
	public boolean hasFaultHandlerChild() {
		return false;
	}
	
	@Override
	public boolean hasCompensationHandlerChild() {
		return false;
	}
	
	@Override
	public boolean hasOnAlarmHandlerChild() {
		return true;
	}
	
	@Override
	public boolean hasInboundAndOutboundChilds() {
		return true;
	}
	
	/**
	 * PickChild is not a ScopeChild, so Scope.isInboundChild returns false for these connectors.
	 */
	public static boolean isInboundChild(DrawElement drawElement) {
		return (drawElement instanceof PickChild) && ((PickChild)drawElement).isInbound();
	}
	
	public static boolean isOutboundChild(DrawElement drawElement) {
		return (drawElement instanceof PickChild) && ((PickChild)drawElement).isOutbound();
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
	 * Overloads Scope's one-argument setter with a two-argument form whose body ignores both
	 * arguments; calls to the one-argument setter still reach Scope's version.
	 */
	public void setModuleSpecificDataObject(WorkflowVariableDefinitions object, DrawElementValue value) {
	}
					
}
