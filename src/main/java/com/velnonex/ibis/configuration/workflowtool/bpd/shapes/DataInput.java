package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.DataInputSettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.data.BPMNDataInput;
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
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;

/**
 * DataInput shape
 */
public class DataInput  extends  RectangularDrawElement 
						implements ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement,
									LabeledDrawElement, WorkflowLinkParentDrawElement,
									TooltipCaptionSupport, ChangeableBackgroundColorElement, ChangeableBorderColorElement, 
									ChangeableFontStyleElement, ModuleWithSpecificDataElement<BPMNDataInput>,
									LinkableWithSchemaDrawElement {

	/**
	 * Each instance owns its style objects. clone() replaces them with copies so a copy can be
	 * restyled on its own.
	 */
	private ChangeableColor changeableBackgroundColor = new ChangeableColor( Color.white );
	private ChangeableColor changeableBorderColor     = new ChangeableColor( Color.black );
	private ChangeableFont changeableFont             = new ChangeableFont( 11, Font.PLAIN, Color.black );
	
	/**
	 * Anchored children, such as the label, follow this element in translate() and are rearranged
	 * in setBounds().
	 */
	private AnchoredChildren anchoredChildren         = new AnchoredChildren( BPDChildArranger.getInstance() );


	
	/**
	 * Creates a new instance of DataInput
	 * @param position 
	 */
	public DataInput( Point position ) {
		// Default size is 30 by 30.
		super( position, 30.0, 30.0 );
		new CommentIndicator( this );
	}
	
	/**
	 * Creates a new DataInput object from StyleSheet
	 * @param styleSheet the stylesheet to create object from
	 */
	public DataInput( StyleSheet styleSheet ) {
		// Only the position is read from the stylesheet. Size and colors keep the defaults of the
		// position constructor.
		this( styleSheet.getPosition() );
	}
	
	
	/**
	 * @return  String used as identifier for the persistence
	 */
	public String getWorkflowModuleIdentifier() {
		// Persistence key. It is the same string as the style identifier.
		return "DataInput";
	}
	
	
	/**
	 * Stylesheet identifier to use
	 * @return 
	 */
	public String getStyleIdentifier() {
		return "DataInput";
	}
	
	
	/**
	 * Caption to display as tooltip
	 * @return caption
	 */
	public String getTooltipCaption() {
		return BasePanel.getLangString("BPD_DataInput");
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
	 * @return Label Location at bottom
	 */
	public ElementLabelLocation getLabelLocation() {
		// The label sits below the shape, unlike Communication, whose label sits above.
		return ElementLabelLocation.BOTTOM;
	}
	
	
	/**
	 * Translates the drawelement together with its anchored children
	 */
	@Override
	public void translate( double x, double y ) {
		// The children move by the same offset, so they keep their place relative to the shape.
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
		// The arrangement must follow super.setBounds, so the children are placed against the new
		// bounds.
		anchoredChildren.arrange( this );
	}
	
	
	/**
	 * Get the specific Pane class for module
	 */
	public Class[] getModuleSpecificPaneClasses() {
		// A new one-element array is returned on each call. DataInputSettingsPane is the only
		// settings pane.
		return new Class[]{ DataInputSettingsPane.class }; 
	}
	
	
	/** 
	 * Method to get the Data Objects of this Shape
	 * @return BPMNDataInput
	 */
	public BPMNDataInput getModuleSpecificDataObject() {
		// Each call builds a new data object from this shape. The renderer calls this on every
		// paint.
		return new BPMNDataInput( this );
	}
	
	
	/** 
	 * Method to set the Data Objects of this Shape
	 * @param dataInput set the BPMN object (corresponding to the shape)
	 * to initialize the shape
	 */
	public void setModuleSpecificDataObject( BPMNDataInput dataInput ) {
		// Settings are written into the element's value. The argument is not kept, and null throws
		// NullPointerException.
		dataInput.saveSettingsTo( getDrawElementValue() );
	}

	
	/**
     * Clones this DrawElement
     * @return the cloned De object
     */
    public Object clone() {
      // super.clone is cast to DataInput. The fields below are then replaced so the copy shares no
      // mutable style state.
      DataInput clone = ( DataInput )super.clone();
      clone.changeableBackgroundColor = ( ChangeableColor )changeableBackgroundColor.clone();
      clone.changeableBorderColor     = ( ChangeableColor )changeableBorderColor.clone();
      clone.changeableFont            = ( ChangeableFont )changeableFont.clone();

      // Children are cloned with the copy as their new owner, so they anchor to the copy rather
      // than to this shape.
      clone.anchoredChildren = ( AnchoredChildren )anchoredChildren.clone( clone );

      return clone;
    }

}
