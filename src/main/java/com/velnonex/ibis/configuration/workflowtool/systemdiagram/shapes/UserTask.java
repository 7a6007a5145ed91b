/*
 * A resizable rectangular user task shape for the system diagram that can be both the source and
 * the target of connections. It owns anchored children, placed by SDChildArranger, which include
 * its comment indicator and, when present, a label shown above it; moving the task moves them too.
 * Its background colour is a changeable setting that starts from a fixed RGB value and is read by
 * the renderer. All constructors end in the one taking a midpoint, width and height, which falls
 * back to 30 for any non-positive size.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelLocation;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

/**
 * System diagram user task shape
 * 
 */
public class UserTask extends RectangularDrawElement implements ChangeableBackgroundColorElement,
      CompoundDrawElement, ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement, TooltipCaptionSupport,
      LabeledDrawElement, WorkflowLinkParentDrawElement
{
   /**
    * the default width
    */
   protected static final int DEFAULT_WIDTH = 30;
   /**
    * the default height
    */
   protected static final int DEFAULT_HEIGHT = 30;

   /**
    * Initialised before any constructor body runs, so it exists when the constructor creates the
    * comment indicator.
    */
   private AnchoredChildren anchoredChildren = new AnchoredChildren( SDChildArranger.getInstance() );

   private ChangeableColor changeableBackgroundColor = new ChangeableColor(new Color(179, 60, 27));

   /**
    * Creates a new user task shape
    * 
    * @param midPoint
    */
   public UserTask( Point midPoint )
   {
      this(midPoint, DEFAULT_WIDTH, DEFAULT_HEIGHT);
   }

   /**
    * Creates a new user task shape
    * 
    * @param styleSheet
    */
   public UserTask( StyleSheet styleSheet )
   {
      // Position and size come from the style sheet; a zero or negative size there still yields
      // the default.
      this(styleSheet.getPosition(), styleSheet.getDimension());
   }

   /**
    * Creates a new user task shape
    * 
    * @param midPoint
    * @param dimension
    */
   public UserTask( Point midPoint, Dimension dimension )
   {
      this( midPoint, dimension.width, dimension.height );
   }

   /**
    * Creates a new user task shape
    * 
    * @param midPoint
    * @param width
    * @param height
    */
   public UserTask( Point midPoint, double width, double height )
   {
      // Example: width 0 and height 40 give a 30 by 40 shape.
      super( midPoint, width <= 0 ? DEFAULT_WIDTH : width, height <= 0 ? DEFAULT_HEIGHT : height );
      new CommentIndicator( this );
   }
   
   @Override
   public String getWorkflowModuleIdentifier()
   {
      // The same identifier is returned as both module and style identifier.
      return "sdUserTask";
   }

   @Override
   public String getStyleIdentifier()
   {
      return "sdUserTask";
   }

   @Override
   public String getTooltipCaption()
   {
      return BasePanel.getLangString( "SystemDiagramTooltipUserTask" );
   }
   
   public String getImageName()
   {
      // Same SVG path the user task renderer loads for painting this shape.
      return "22x22/colored/system-diagram-tool_usertask_22.svg";
   }

   @Override
   public AnchoredChildren getAnchoredChildren()
   {
      return anchoredChildren;
   }
   
   @Override
   public ElementLabel getLabel()
   {
      // The first anchored ElementLabel child serves as this task's label.
      return (ElementLabel) anchoredChildren.getFirstChildOfClass( ElementLabel.class );
   }

   @Override
   public ElementLabelLocation getLabelLocation()
   {
      return ElementLabelLocation.TOP;
   }


   @Override
   public void translate( double dX, double dY )
   {
      super.translate( dX, dY );
      anchoredChildren.translate( dX, dY );
   }

   @Override
   public Object clone()
   {
      UserTask clonedElement = (UserTask) super.clone();
      // Colour and children are copied so the clone can be restyled and moved without affecting
      // this task; the children copy takes the clone as parent.
      clonedElement.changeableBackgroundColor = (ChangeableColor) this.changeableBackgroundColor.clone();
      clonedElement.anchoredChildren = (AnchoredChildren) this.anchoredChildren.clone( clonedElement );
      return clonedElement;
   }

   @Override
   public ChangeableColor getChangeableBackgroundColor()
   {
      return changeableBackgroundColor;
   }
}
