/*
 * Rectangular BPMN group artifact: a resizable box that can be dragged only by its border, with
 * its label inside at the top and a semi-transparent white fill. All constructors end in the one
 * that passes the requested size through the shared size defaults before building the rectangle.
 * As with the gateway, type-specific data is built fresh from the element on each call and written
 * back into its draw value. The anchored children move with the group and are re-arranged when its
 * bounds change. clone gives the copy its own style objects and children.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.artifacts.BPMNGroup;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.BorderOnlyDraggableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DraggingAlignedLeftTopDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DynamicLayerDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelLocation;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

public class Group extends RectangularDrawElement implements BorderOnlyDraggableDrawElement, DraggingAlignedLeftTopDrawElement, ChangeableSizeElement, ChangeableBackgroundColorElement, ChangeableBorderColorElement, ChangeableFontStyleElement, LabeledDrawElement, TooltipCaptionSupport, ModuleWithSpecificDataElement<BPMNGroup>, DynamicLayerDrawElement {
	
	//the default, minimum and maximum values
	private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults( 40 , 30 , 300 , 150 );
	//background- and bordercolor
	private ChangeableColor changeableBackgroundColor = new ChangeableColor( new Color( 255, 255, 255, 100 ) );
	private ChangeableColor changeableBorderColor = new ChangeableColor( Color.BLACK );
	//the font of the label
	private ChangeableFont changeableFont = new ChangeableFont( 11 , Font.PLAIN , Color.BLACK );
	//all children that can be accessed by this group
	private AnchoredChildren anchoredChildren = new AnchoredChildren( BPDChildArranger.getInstance() );

	/**
	 * this creates a new group with all default settings
	 */
	public Group( Point position ) {
		// With no size given, the default size from the shared static defaults is used.
		this( position, changeableSizeDefaultValues.getDefaultSize() );
	}
	
	/**
	 * this creates a new group with default settings on the passed position and with the dimension width x height
	 */
	public Group( Point position , Dimension dimension ) {
		// The Dimension is split into width and height so that every path reaches the same
		// checking constructor.
		this( position , dimension.width , dimension.height );
	}
	/**
	 * this creates a new group with default settings on the passed position and with the dimension width x height
	 */
	public Group( Point position , double width , double height ) {
		// The requested size goes through getCheckedDefaultSize before reaching the rectangle, so
		// explicit, default and style-sheet sizes all pass the same check.
		super( position , changeableSizeDefaultValues.getCheckedDefaultSize( width , height ) );
		new CommentIndicator(this);
	}
	/**
	 * this creates a new group with the settings that are inside the style sheet ( e.g per copy/paste)
	 */
	public Group(StyleSheet styleSheet) {
		// Position and size come from the style sheet; colors and font stay at their field
		// defaults.
		this( styleSheet.getPosition() , styleSheet.getDimension() );
	}

	@Override
	public String getWorkflowModuleIdentifier() {
		return "Group";
	}
	
	@Override
	public String getStyleIdentifier() {
		return "Group"; 
	}
	
	@Override
	public String getTooltipCaption() {
		// The tooltip is a fixed language string and does not depend on the group's data.
		return BasePanel.getLangString("BPD_Group");
	}
	
	@Override
	public ChangeableSizeDefaults getChangeableSizeDefaultValues() {
		// This is the one static instance shared by every group, so changing it affects all
		// groups.
		return changeableSizeDefaultValues;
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
		return (ElementLabel) anchoredChildren.getFirstChildOfClass( ElementLabel.class );
	}
		
	@Override
	public ElementLabelLocation getLabelLocation() {
		// The label sits inside the top edge, unlike the gateway, whose label sits below it.
		return ElementLabelLocation.TOP_INSIDE;
	}
	
	@Override
	public void translate( double deltaX , double deltaY ) {
		super.translate( deltaX, deltaY);
		// Children move by the same delta so the label stays at its place inside the group.
		anchoredChildren.translate( deltaX , deltaY );
	}

	@Override
	public void setBounds( double x , double y , double width , double height ) {
		super.setBounds( x , y, width , height );
		// Arranging after super.setBounds places the label against the new size.
		anchoredChildren.arrange( this );	
	}
	
	@Override
	public Class[] getModuleSpecificPaneClasses() {
		// A group offers no extra settings panes.
		return null;
	}
	
	@Override
	public BPMNGroup getModuleSpecificDataObject() {
		// A new data object is built on each call; edits need setModuleSpecificDataObject to
		// persist.
		return new BPMNGroup( this );
	}
	
	@Override
	public void setModuleSpecificDataObject( BPMNGroup bPMNGroup ) {
		// The settings are stored in the element's draw value, which getModuleSpecificDataObject
		// reads back.
		bPMNGroup.saveSettingsTo( getDrawElementValue() );
	}
	
	@Override
	public boolean isBorderOnlyDraggable() {
		// Returning true makes the group draggable only by its border.
		return true;
	}
	
	@Override
	public boolean drawWithDropShadow() {
		// Returning false turns off the drop shadow for groups.
		return false;
	}
	
	@Override
	public Object clone() {
		// super.clone copies field references only, so the mutable style objects are replaced
		// below to keep the copy independent.
		Group clone = ( Group ) super.clone();
		//We use copies, so copy the changeable style elements
		clone.changeableBackgroundColor = ( ChangeableColor ) changeableBackgroundColor.clone(); 
		clone.changeableBorderColor = ( ChangeableColor ) changeableBorderColor.clone();
		clone.changeableFont = ( ChangeableFont ) changeableFont.clone();
		// The children are cloned with the new group as owner.
		clone.anchoredChildren = ( AnchoredChildren ) anchoredChildren.clone( clone );
		return clone;
	}
}
