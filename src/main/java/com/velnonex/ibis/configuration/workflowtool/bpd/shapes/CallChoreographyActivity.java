/*
 * Represents a call choreography activity as a resizable rectangle on the diagram. Each shape owns
 * its own background, border and font settings, an expanded flag, and a set of anchored children
 * that move and re-arrange with it. Every constructor ends up in the (Point, double, double) one,
 * which checks the requested size against the shared size defaults, then adds and arranges a
 * SubProcessStateChild. Module data goes out as a freshly built BPMNCallChoreographyActivity and
 * comes back by being saved into the draw element value. getBottomBandsHeight reads that data to
 * size the bottom participant bands, and clone deep-copies the mutable parts so copies share none
 * of them.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.CallChoreographyActivitySettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.choreographyactivities.BPMNCallChoreographyActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNParticipant;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CollapsibleDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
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
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.util.List;

public class CallChoreographyActivity extends RectangularDrawElement
        implements CollapsibleDrawElement,
                 LabeledDrawElement,
                 ChangeableFontStyleElement,
                 ChangeableSizeElement,
                 ChangeableBackgroundColorElement,
                 ChangeableBorderColorElement,
                 ConnectableAsSourceDrawElement,
                 ConnectableAsTargetDrawElement,
                 WorkflowLinkParentDrawElement,
                 CompoundDrawElement,
                 ModuleWithSpecificDataElement<BPMNCallChoreographyActivity>,
                 TooltipCaptionSupport {

  /**
   * One instance shared by all call choreography activities; constructors take both the default
   * size and the checked size from it.
   */
  private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults( 40, 30, 140, 140 );

  private ChangeableColor changeableBackgroundColor = new ChangeableColor( Color.white );
  private ChangeableColor changeableBorderColor = new ChangeableColor( Color.black );
  private ChangeableFont changeableFont = new ChangeableFont( 11, Font.PLAIN, Color.black );
  /**
   * Holds the sub-process state child and any ElementLabel; BPDChildArranger decides where each
   * child sits relative to this shape.
   */
  private AnchoredChildren anchoredChildren = new AnchoredChildren( BPDChildArranger.getInstance() );
  /**
   * New shapes start collapsed, which matches isDefaultExpanded.
   */
  private boolean expanded = false;


  /**
   * Only this constructor attaches a CommentIndicator; shapes built from a StyleSheet or an
   * explicit size do not get one here.
   */
  public CallChoreographyActivity( Point position ) {
    this( position, changeableSizeDefaultValues.getDefaultSize() );

    // The indicator is constructed with this element and is not kept in a field.
    new CommentIndicator(this);
  }


  /**
   * Rebuilds a shape from saved layout, taking both position and dimension from the style sheet.
   */
  public CallChoreographyActivity( StyleSheet styleSheet ) {
    this( styleSheet.getPosition(), styleSheet.getDimension() );
  }


  public CallChoreographyActivity( Point position, Dimension dimension ) {
    this( position, dimension.width, dimension.height );
  }


  public CallChoreographyActivity( Point position, double w, double h ) {
    // The width and height are passed through getCheckedDefaultSize before the superclass stores
    // the bounds.
    super( position, changeableSizeDefaultValues.getCheckedDefaultSize( w, h ) );

    // Field initializers run after super returns, so anchoredChildren already exists here;
    // arranging right away places the new child relative to the initial bounds.
    anchoredChildren.addChild( new SubProcessStateChild( this, position ) );
    anchoredChildren.arrange( this );
  }


  @Override
  public String getWorkflowModuleIdentifier() {
    // The same string serves as the module identifier and, below, as the style identifier.
    return "CallChoreographyActivity";
  }


  @Override
  public String getStyleIdentifier() {
    return "CallChoreographyActivity";
  }

  @Override
  public String getTooltipCaption() {
    // Looks up the localized caption by key, so the tooltip follows the UI language.
    return BasePanel.getLangString( "BPD_CallChoreographyActivity" );
  }


  public ChangeableSizeDefaults getChangeableSizeDefaultValues() {
    return changeableSizeDefaultValues;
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


  public boolean isDefaultExpanded() {
    return false;
  }


  public void setExpanded( boolean expandedFlag ) {
    this.expanded = expandedFlag;
  }


  public ElementLabel getLabel() {
    // The label is not a field; it is found as the first ElementLabel among the anchored children.
    return (ElementLabel) anchoredChildren.getFirstChildOfClass( ElementLabel.class );
  }


  public ElementLabelLocation getLabelLocation() {
    return ElementLabelLocation.TOP;
  }


  public AnchoredChildren getAnchoredChildren() {
    return anchoredChildren;
  }


  @Override
  public void translate( double x, double y ) {
    super.translate(x, y);

    // Children are moved by the same offset so they stay attached to the shape while it is
    // dragged.
    anchoredChildren.translate( x, y );
  }

  @Override
  public void setBounds( double x, double y, double w, double h ) {
    super.setBounds( x, y, w, h );

    // Any change of position or size re-runs the arranger so children keep their anchored spots on
    // the new bounds.
    anchoredChildren.arrange( this );
  }


  public Class[] getModuleSpecificPaneClasses() {
    // Names the settings dialog pane class that edits this shape's module data.
    return new Class[]{ CallChoreographyActivitySettingsPane.class };
  }


  public BPMNCallChoreographyActivity getModuleSpecificDataObject() {
    // Builds a new data object from this shape on every call, so each caller, including
    // getBottomBandsHeight and the renderer, works on its own snapshot.
    return new BPMNCallChoreographyActivity( this );
  }


  public void setModuleSpecificDataObject( BPMNCallChoreographyActivity bpmnCallChoreographyActivity ) {
    // Writes the settings into the draw element value; none of this shape's own fields are
    // touched.
    bpmnCallChoreographyActivity.saveSettingsTo( getDrawElementValue() );
  }


  /**
   * Adds one band height per bottom participant, plus one marker height for each participant that
   * has multiplicity; for example, two participants with one multiplicity give 2 × HEIGHT_OF_BAND
   * + HEIGHT_OF_MARKER.
   */
  public int getBottomBandsHeight() {
    int bottomBandsHeight = 0;
    List<BPMNParticipant> bottomParticipants =
	this.getModuleSpecificDataObject().getParticipantsAtBottom();
    // A null or empty list still reserves one band, so the bottom area never has zero height.
    if ( bottomParticipants == null || bottomParticipants.isEmpty() ) {
      bottomBandsHeight = BaseChoreographyElementRenderer.HEIGHT_OF_BAND;
    } else {
      // participants are taken in reverse order
      for ( int i = bottomParticipants.size() - 1 ; i >= 0 ; i-- ) {
        // The order of iteration does not change the sum; only the count and the multiplicity
        // flags matter.
        BPMNParticipant participant = bottomParticipants.get( i );
        bottomBandsHeight += BaseChoreographyElementRenderer.HEIGHT_OF_BAND;
        if ( participant.existsParticipantMultiplicity() ) {
          bottomBandsHeight += BaseChoreographyElementRenderer.HEIGHT_OF_MARKER;
        }
      }
    }
    return bottomBandsHeight;
  }


  @Override
  public Object clone() {
    // super.clone copies field references, so the mutable style objects and children are replaced
    // below.
    CallChoreographyActivity clone = (CallChoreographyActivity) super.clone();

    clone.changeableBackgroundColor = (ChangeableColor) changeableBackgroundColor.clone();
    clone.changeableBorderColor = (ChangeableColor) changeableBorderColor.clone();
    clone.changeableFont = (ChangeableFont) changeableFont.clone();
    // Cloning with the new owner ties the copied children to the clone rather than to this shape.
    clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone( clone );

    return clone;
  }

}
