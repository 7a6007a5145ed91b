package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.conversation.BPMNCommunication;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelLocation;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;

/**
 * Communication shape for the BPD
 */
public class Communication  extends  RectangularDrawElement 
							implements ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement,
										LabeledDrawElement, ModuleWithSpecificDataElement<BPMNCommunication>,
										ChangeableBackgroundColorElement, ChangeableBorderColorElement, 
										ChangeableFontStyleElement, TooltipCaptionSupport {

	/**
	 * Each instance owns its style objects. clone() replaces them with copies, so restyling a copy
	 * never changes the original.
	 */
	private ChangeableColor changeableBackgroundColor  = new ChangeableColor( Color.white );
	private ChangeableColor changeableBorderColor      = new ChangeableColor( Color.black );
	private ChangeableFont  changeableFont             = new ChangeableFont( 11, Font.PLAIN, Color.black );
	
	/**
	 * Anchored children, such as the label, follow this element in translate() and are rearranged
	 * in setBounds().
	 */
	private AnchoredChildren anchoredChildren = new AnchoredChildren( BPDChildArranger.getInstance() );
	
	/**
	 * Creates a new Communication at the given position
	 * @param position
	 */
	public Communication( Point position ) {
		// Default size is 40 wide by 36 high. The renderer uses half the width, 20, as the hexagon
		// radius.
		super( position, 40.0, 36.0 );
		new CommentIndicator( this );
	}
	
	/**
	 * Creates a new Communication object from StyleSheet
	 * @param styleSheet the stylesheet to create object from
	 */
	public Communication( StyleSheet styleSheet ) {
		// Only the position is read from the stylesheet. Size and colors keep the defaults of the
		// position constructor.
		this( styleSheet.getPosition() );
	}
	
	
	/**
	 * @return  String used as identifier for the persistence
	 */
	public String getWorkflowModuleIdentifier() {
		// Persistence key. It is the same string as the style identifier, so both should change
		// together.
		return "Communication";
	}
	
	
	/**
	 * Stylesheet identifier to use
	 * @return 
	 */
	public String getStyleIdentifier() {
		return "Communication";
	}
	
	/**
	 * Caption to display as tooltip
	 * @return caption
	 */
	public String getTooltipCaption() {
		return BasePanel.getLangString("BPD_Communication");
	}
	
	
	/**
	 * Gets changeable background color of DrawElement
	 */
	public ChangeableColor getChangeableBackgroundColor() {
		return changeableBackgroundColor;
	}
	
	
	/**
	 * Gets changeable border color of DrawElement
	 */
	public ChangeableColor getChangeableBorderColor() {
		return changeableBorderColor;
	}
	
	/**
	 * Gets changeable font
	 */
	public ChangeableFont getChangeableFont() {
		return changeableFont;
	}
	
	/**
	 * Gets AnchoredChildren
	 */
	public AnchoredChildren getAnchoredChildren() {
		return anchoredChildren;
	}
	
	/**
	 * Gets elements label
	 */
	public ElementLabel getLabel() {
		// The label is whichever child of class ElementLabel comes first among the anchored
		// children.
		return (ElementLabel)anchoredChildren.getFirstChildOfClass( ElementLabel.class );
	}
	
	/**
	 * Return position of Label
	 * @return Label Location at top
	 */
	public ElementLabelLocation getLabelLocation() {
		// The label sits above the shape, unlike DataInput, whose label sits below.
		return ElementLabelLocation.TOP;
	}
	
	/**
	 * Translates the drawelement together with its anchored children
	 */
	@Override
	public void translate( double x, double y ) {
		// The children move by the same offset, so they stay in place relative to the shape.
		super.translate( x, y );

		// label handling 
		anchoredChildren.translate( x, y );
	}
	
	/**
	 * We override the setBounds method because we need to update the Label position
	 *	whenever we change the bounds of the drawelement
	 */
	public void setBounds( double x, double y, double width, double height ) {
		super.setBounds( x, y, width, height );
		// The arrangement must run after super.setBounds, so the children are placed against the
		// new bounds.
		anchoredChildren.arrange( this );
	}
	
	
	/**
	 * Communication has no specific Pane.
	 */
	public Class[] getModuleSpecificPaneClasses() {
		// Returns null, not an empty array, so callers must handle null.
		return null;
	}

	
	/** 
	 * Method to get the Data Objects of this Shape
	 * @return BPMNCommunication
	 */
	public BPMNCommunication getModuleSpecificDataObject() {
		// Each call builds a new data object from this shape. Nothing is cached, so changes to a
		// returned object stay in that object until setModuleSpecificDataObject writes them back.
		return new BPMNCommunication( this );
	}
	
	/** 
	 * Method to set the Data Objects of this Shape
	 * @param bpmnCommunication set the BPMN object (corresponding to the shape)
	 * to initialize the shape
	 */
	public void setModuleSpecificDataObject( BPMNCommunication bpmnCommunication ) {
		// Settings are written into the element's value. The argument is not kept, and a null
		// argument throws NullPointerException.
		bpmnCommunication.saveSettingsTo( getDrawElementValue() );
	}

	  /**
	   * Clones this DrawElement
	   * @return the cloned De object
	   */
	  public Object clone() {
	    // super.clone is cast to Communication. The fields below are then replaced so the copy
	    // shares no mutable style state.
	    Communication clone = ( Communication )super.clone();
	    clone.changeableBackgroundColor      = ( ChangeableColor )changeableBackgroundColor.clone();
	    clone.changeableBorderColor          = ( ChangeableColor )changeableBorderColor.clone();
	    clone.changeableFont                 = ( ChangeableFont )changeableFont.clone();

	    // Children are cloned with the copy as their new owner, so they anchor to the copy rather
	    // than to this shape.
	    clone.anchoredChildren = ( AnchoredChildren )anchoredChildren.clone( clone );

	    return clone;
	  }
}
