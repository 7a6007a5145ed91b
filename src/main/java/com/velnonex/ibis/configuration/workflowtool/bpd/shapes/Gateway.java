/*
 * Diamond-shaped BPMN gateway on the designer canvas with its own background, border and
 * label-font settings and a set of anchored children. Its label is not a field but is looked up
 * among those children, which move with the gateway and are re-arranged whenever its bounds
 * change. Type-specific settings are not kept in fields: getModuleSpecificDataObject builds a new
 * BPMNGateway from the element on each call, and setModuleSpecificDataObject writes one back into
 * the element's draw value. The gateway type picks which settings panes are offered and which
 * tooltip is shown. clone gives the copy its own style objects and its own anchored children.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.GatewayConnectionsSettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.GatewaySettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGatewayType;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.DiamondDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelLocation;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;

/**
 * this class represents a generic gateway.
 * all optional properties are stored inside @see BPMNGateway.
 */
public class Gateway extends DiamondDrawElement implements ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement, WorkflowLinkParentDrawElement, LabeledDrawElement, ModuleWithSpecificDataElement<BPMNGateway>, ChangeableBackgroundColorElement, ChangeableBorderColorElement, ChangeableFontStyleElement, TooltipCaptionSupport {

	//background- and bordercolor
	private ChangeableColor changeableBackgroundColor = new ChangeableColor( Color.WHITE );
	private ChangeableColor changeableBorderColor = new ChangeableColor(Color.BLACK);
	//the font of the label
	private ChangeableFont changeableFont = new ChangeableFont( 11 , Font.PLAIN , Color.BLACK );
	//all children that can be accessed by this gateway
	private AnchoredChildren anchoredChildren = new AnchoredChildren( BPDChildArranger.getInstance() );

	/**
	 * this creates the standard gateway with default settings
	 */
	public Gateway( Point position ) {
		// The diamond gets a fixed 40.0 here; unlike Group, no size defaults or checks are
		// applied.
		super( position , 40.0 ); 
		// The indicator is built for this gateway and its reference is not kept here.
		new CommentIndicator(this);
	}
	
	/**
	 * this creates a new gateway with the settings that are inside the style sheet ( e.g per copy/paste)
	 */
	public Gateway(StyleSheet styleSheet) {
		// Only the position is taken from the style sheet; colors and font start at their field
		// defaults.
		this(styleSheet.getPosition());
	}
	
	@Override
	public String getWorkflowModuleIdentifier() {
		return "Gateway";
	}

	@Override
	public String getStyleIdentifier() {
		return "Gateway";
	}
	
	@Override
	public String getTooltipCaption() {
		// Builds a fresh data object just to read the gateway type, so the tooltip follows the
		// type currently stored on the element.
		return getModuleSpecificDataObject().getGatewayType().getTooltip();
	}

	@Override
	public ChangeableColor getChangeableBackgroundColor() {
		return changeableBackgroundColor;
	}

	@Override
	public ChangeableColor getChangeableBorderColor() {
		return changeableBorderColor;
	}

	@Override
	public ChangeableFont getChangeableFont() {
		return changeableFont;
	}

	@Override
	public AnchoredChildren getAnchoredChildren() {
		return anchoredChildren;
	}

	@Override
	public ElementLabel getLabel() {
		// The label is searched for among the anchored children on every call, so it reflects
		// whatever label child is currently attached.
		return (ElementLabel) anchoredChildren.getFirstChildOfClass( ElementLabel.class );
	}
		
	@Override
	public ElementLabelLocation getLabelLocation() {
		return ElementLabelLocation.BOTTOM;
	}
			
	@Override
	public void translate( double deltaX , double deltaY ) {
		// Children are shifted by the same delta so the label keeps its offset from the gateway.
		super.translate( deltaX, deltaY);
		anchoredChildren.translate( deltaX , deltaY );
	}

	@Override
	public void setBounds( double x , double y , double width , double height ) {
		super.setBounds( x , y, width , height );
		// Arranging runs after super.setBounds so the children are placed against the new bounds,
		// not the old ones.
		anchoredChildren.arrange( this );
	}

	@Override
	public Class[] getModuleSpecificPaneClasses() {
		// Only two types get a pane: EventBased gets GatewaySettingsPane, ExclusiveDataBased gets
		// GatewayConnectionsSettingsPane. Any other type, for example Parallel, falls through and
		// returns null.
		if ( getModuleSpecificDataObject().isGatewayType( BPMNGatewayType.EventBased ) )
			return new Class[]{ GatewaySettingsPane.class };
		if ( getModuleSpecificDataObject().isGatewayType( BPMNGatewayType.ExclusiveDataBased ) )
			return new Class[]{ GatewayConnectionsSettingsPane.class };
		return null;
	}
	
	@Override
	public BPMNGateway getModuleSpecificDataObject() {
		// A new object is built on each call, so edits to it change nothing until it is passed to
		// setModuleSpecificDataObject.
		return new BPMNGateway( this );
	}
	
	@Override
	public void setModuleSpecificDataObject( BPMNGateway bPMNGateway ) {
		// The settings are stored in the element's draw value, which is where
		// getModuleSpecificDataObject reads them from again.
		bPMNGateway.saveSettingsTo( getDrawElementValue() );
	}
	
	@Override
	public Object clone() {
		// super.clone copies field references only, so each mutable style object is replaced below
		// to keep the copy from sharing it with the original.
		Gateway clone = ( Gateway ) super.clone();
		//We use copies, so copy the changeable style elements
		clone.changeableBackgroundColor = ( ChangeableColor ) changeableBackgroundColor.clone();
		clone.changeableBorderColor = ( ChangeableColor ) changeableBorderColor.clone();
		clone.changeableFont = ( ChangeableFont ) changeableFont.clone();	
		// The children are cloned with the new gateway passed in, so the copied label belongs to
		// the clone rather than to this gateway.
		clone.anchoredChildren = ( AnchoredChildren ) anchoredChildren.clone( clone );
		return clone;
	}
}
