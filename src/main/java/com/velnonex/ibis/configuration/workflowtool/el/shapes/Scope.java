/*
 * Models a scope element that anchors ScopeChild inbound and outbound connectors plus fault and
 * compensation handler children. It exposes its variable definitions as module-specific data,
 * edited through VariablesDefinitionPane. ForEach, Pick and Procezz share the handler flags and
 * the handler lookup; those that anchor different handlers override the flags so the two agree.
 * The data accessors read and write through the element's draw-element value, which must be a
 * TechnicalWorkflowDrawElementValue.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.el.VariablesDefinitionPane;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;

public class Scope extends ELDrawElement<ScopeChild> implements ModuleWithSpecificDataElement<VariableDefinitions> {

	public Scope(Point position) {
		super(position);
	}

	public Scope(Point position, Dimension size) {
		super(position, size);
	}

	public Scope(Point position, double w, double h) {
		super(position, w, h);
	}

	@Override
	public String getWorkflowModuleIdentifier() {
		return "Scope"; //$NON-NLS-1$
	}

	@Override
	public String getStyleIdentifier() {
		return "Scope"; //$NON-NLS-1$
	}

	@Override
	public String getTooltipCaption() {
		return BasePanel.getLangString("el.tooltip.drawelement.scope");
	}
	
	@Override
	protected void initializeAnchoredChildren(Point position) {
		// Connectors are added first, then the fault and compensation handlers; getHandlerChild
		// finds handlers by type, not by this order.
		anchoredChildren.addChild(new ScopeChild(this, InboundOutboundChild.Type.INBOUND, position));
		anchoredChildren.addChild(new ScopeChild(this, InboundOutboundChild.Type.OUTBOUND, position));
		anchoredChildren.addChild(new ScopeHandlerChild(this, ScopeHandlerChild.Type.FAULT_HANDLER, position));
		anchoredChildren.addChild(new ScopeHandlerChild(this, ScopeHandlerChild.Type.COMPENSATION_HANDLER, position));
	}
	
	/**
	 * Pick and Procezz override these flags, so keep each flag in line with the handler children
	 * that initializeAnchoredChildren adds.
	 */
	public boolean hasFaultHandlerChild() {
		return true;
	}
	
	public boolean hasCompensationHandlerChild() {
		return true;
	}
	
	public boolean hasOnAlarmHandlerChild() {
		return false;
	}
	
	public ScopeHandlerChild getFaultHandlerChild() {
		return getHandlerChild(ScopeHandlerChild.Type.FAULT_HANDLER);
	}
	
	public ScopeHandlerChild getCompensationHandlerChild() {
		return getHandlerChild(ScopeHandlerChild.Type.COMPENSATION_HANDLER);
	}
	
	public ScopeHandlerChild getOnAlarmHandlerChild() {
		return getHandlerChild(ScopeHandlerChild.Type.ONALARM_HANDLER);
	}
	
	/**
	 * Scans the anchored children in order and returns the first ScopeHandlerChild of the
	 * requested type. It returns null when there are no children or none matches. For example,
	 * with only the children Pick adds, a request for FAULT_HANDLER skips both PickChild
	 * connectors and the on-alarm handler, then returns null.
	 */
	protected ScopeHandlerChild getHandlerChild(ScopeHandlerChild.Type type) {
		if(anchoredChildren.existChildren()) {
			ArrayList<AnchoredDrawElement> childs = anchoredChildren.getAllChildren();
			for(AnchoredDrawElement child: childs) {
				if((child instanceof ScopeHandlerChild) && ((ScopeHandlerChild)child).isType(type)) {
					return (ScopeHandlerChild)child;
				}
			}
		} 
		return null;
	}
	
	@Override
	public Class[] getModuleSpecificPaneClasses() {
		return new Class[]{ VariablesDefinitionPane.class };
	}

	/**
	 * The draw-element value must be a TechnicalWorkflowDrawElementValue, or the cast throws
	 * ClassCastException.
	 */
	@Override
	public VariableDefinitions getModuleSpecificDataObject() {
		return ((TechnicalWorkflowDrawElementValue) getDrawElementValue()).getVariableDefinitions();
	}

	/**
	 * Writes through the same cast, so the same precondition applies.
	 */
	@Override
	public void setModuleSpecificDataObject(VariableDefinitions object) {
		((TechnicalWorkflowDrawElementValue) getDrawElementValue()).setVariableDefinitions(object);
	}
	
	@Override
	public boolean hasInboundAndOutboundChilds() {
		return true;
	}
	
	/**
	 * Matches only ScopeChild, so connectors of ForEach, Pick or any other shape never count here.
	 */
	public static boolean isInboundChild(DrawElement drawElement) {
		return (drawElement instanceof ScopeChild) && ((ScopeChild)drawElement).isInbound();
	}
	
	public static boolean isOutboundChild(DrawElement drawElement) {
		return (drawElement instanceof ScopeChild) && ((ScopeChild)drawElement).isOutbound();
	}
	
	/**
	 * Unlike the connector predicates, the handler predicates match handlers from Scope, ForEach,
	 * Pick and Procezz alike, because all of them anchor ScopeHandlerChild.
	 */
	public static boolean isFaultHandlerChild(DrawElement drawElement) {
		return (drawElement instanceof ScopeHandlerChild) && ((ScopeHandlerChild)drawElement).isFaultHandler();
	}
	
	public static boolean isCompensationHandlerChild(DrawElement drawElement) {
		return (drawElement instanceof ScopeHandlerChild) && ((ScopeHandlerChild)drawElement).isCompensationHandler();
	}
	
	public static boolean isOnAlarmHandlerChild(DrawElement drawElement) {
		return (drawElement instanceof ScopeHandlerChild) && ((ScopeHandlerChild)drawElement).isOnAlarmHandler();
	}
				
}
