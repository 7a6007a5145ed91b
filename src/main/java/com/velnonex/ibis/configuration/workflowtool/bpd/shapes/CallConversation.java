/*
 * Represents a call conversation on the diagram. It starts at a fixed 40 by 36 size and owns its
 * own background, border and font settings, an expanded flag, and anchored children that follow
 * it. The StyleSheet constructor reuses only the position, so both constructors attach the
 * sub-process state child and a CommentIndicator. translate and setBounds keep the children in
 * step with the shape, and clone deep-copies the mutable parts. It offers no settings pane, and
 * its module data goes out as a fresh BPMNCallConversation and comes back by being saved into the
 * draw element value.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.conversation.BPMNCallConversation;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CollapsibleDrawElement;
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

public class CallConversation extends RectangularDrawElement
        implements CollapsibleDrawElement,
                 ConnectableAsSourceDrawElement,
                 ConnectableAsTargetDrawElement,
                 LabeledDrawElement,
                 ModuleWithSpecificDataElement<BPMNCallConversation>,
                 ChangeableBackgroundColorElement,
                 ChangeableBorderColorElement,
                 ChangeableFontStyleElement,
                 TooltipCaptionSupport,
                 WorkflowLinkParentDrawElement {

  private ChangeableColor changeableBackgroundColor = new ChangeableColor( Color.white );
  private ChangeableColor changeableBorderColor = new ChangeableColor( Color.black );
  private ChangeableFont changeableFont = new ChangeableFont( 11, Font.PLAIN, Color.black );
  private AnchoredChildren anchoredChildren = new AnchoredChildren( BPDChildArranger.getInstance() );
  private boolean expanded = false;


  public CallConversation( Point position ) {
    // The size is fixed at 40 by 36 regardless of any stored dimension.
    super( position, 40.0, 36.0 );

    // Field initializers have run once super returns, so the children container exists; arranging
    // places the new child on the initial bounds.
    anchoredChildren.addChild( new SubProcessStateChild( this, position ) );
    anchoredChildren.arrange( this );

    // The indicator is constructed with this element and not kept in a field; the StyleSheet
    // constructor also reaches this line because it delegates here.
    new CommentIndicator(this);
  }


  public CallConversation( StyleSheet styleSheet ) {
    // Only the position is read from the style sheet; its dimension is not used.
    this(styleSheet.getPosition());
  }


  @Override
  public String getWorkflowModuleIdentifier() {
    // The same string serves as the module identifier and as the style identifier.
    return "CallConversation";
  }


  @Override
  public String getStyleIdentifier() {
    return "CallConversation";
  }


  @Override
  public String getTooltipCaption() {
    // Looks up the localized caption by key.
    return BasePanel.getLangString( "BPD_CallConversation" );
  }


  public ChangeableColor getChangeableBackgroundColor() {
    return changeableBackgroundColor;
  }


  public ChangeableColor getChangeableBorderColor() {
    return changeableBorderColor;
  }


  public ChangeableFont getChangeableFont() {
    return changeableFont;
  }


  public boolean isExpanded() {
    return expanded;
  }


  public boolean isCollapsed() {
    return !expanded;
  }


  /**
   * New shapes start collapsed, matching the field's initial value.
   */
  public boolean isDefaultExpanded() {
    return false;
  }


  public void setExpanded( boolean expandedFlag ) {
    this.expanded = expandedFlag;
  }


  public AnchoredChildren getAnchoredChildren() {
    return anchoredChildren;
  }


  public ElementLabel getLabel() {
    // The label is found as the first ElementLabel among the anchored children rather than stored
    // in a field.
    return (ElementLabel) anchoredChildren.getFirstChildOfClass( ElementLabel.class );
  }


  public ElementLabelLocation getLabelLocation() {
    return ElementLabelLocation.TOP;
  }


  @Override
  public void translate( double x, double y ) {
    super.translate( x, y );

    // Children move by the same offset so they stay attached during a drag.
    anchoredChildren.translate( x, y );
  }


  @Override
  public void setBounds( double x, double y, double w, double h ) {
    super.setBounds( x, y, w, h );

    // Any change of position or size re-runs the arranger on the new bounds.
    anchoredChildren.arrange( this );
  }


  public Class[] getModuleSpecificPaneClasses() {
    // Returns null rather than an array, so this shape contributes no module-specific settings
    // pane.
    return null;
  }


  public BPMNCallConversation getModuleSpecificDataObject() {
    // A new data object is built from this shape on every call.
    return new BPMNCallConversation( this );
  }


  public void setModuleSpecificDataObject( BPMNCallConversation bpmnCallConversation ) {
    // Settings go into the draw element value; the shape's own fields are not touched.
    bpmnCallConversation.saveSettingsTo( getDrawElementValue() );
  }


  @Override
  public Object clone() {
    // super.clone copies field references; the style objects and children are replaced so the
    // clone shares none of them.
    CallConversation clone = (CallConversation) super.clone();

    clone.changeableBackgroundColor = (ChangeableColor) changeableBackgroundColor.clone();
    clone.changeableBorderColor = (ChangeableColor) changeableBorderColor.clone();
    clone.changeableFont = (ChangeableFont) changeableFont.clone();
    // Cloning with the new owner ties the copied children to the clone.
    clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone( clone );

    return clone;
  }

}
