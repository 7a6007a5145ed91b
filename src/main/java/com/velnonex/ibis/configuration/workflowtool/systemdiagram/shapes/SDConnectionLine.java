/*
 * A system diagram connection line that also carries anchored children, such as its comment
 * indicator and label, placed by the shared SDChildArranger. Moving the line moves the children by
 * the same offset, setting its bounds re-places them, and a clone gets its own copy of the
 * children.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableConnectionLineTypeElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;

/**
 * System diagram specific connection line
 * 
 */
public class SDConnectionLine extends ConnectionLine implements CompoundDrawElement, ChangeableConnectionLineTypeElement, LabeledConnectionLine
{
   private AnchoredChildren anchoredChildren;
   
   /**
    * Creates a new system diagram specific connection line
    * 
    * @param source
    * @param target
    */
   public SDConnectionLine( DrawElement source, DrawElement target )
   {
      super( source, target );
      anchoredChildren = new AnchoredChildren( SDChildArranger.getInstance() );
      // The indicator is not stored here; it is created only after anchoredChildren is set, since
      // getAnchoredChildren would return null before that.
      new CommentIndicator( this );
   }
   
   @Override
   public String getWorkflowModuleIdentifier()
   {
      return null;
   }
   
   @Override
   public AnchoredChildren getAnchoredChildren()
   {
      return anchoredChildren;
   }

   @Override
   public void translate( double x, double y )
   {
      super.translate( x, y );
      anchoredChildren.translate( x, y );
   }

   @Override
   public void setBounds( double x, double y, double w, double h )
   {
      super.setBounds( x, y, w, h );
      // Children are arranged after the new bounds are in place, because the arranger reads the
      // parent's bounds.
      anchoredChildren.arrange( this );
   }

   @Override
   public ConnectionLineLabel getConnectionLineLabel()
   {
      return (ConnectionLineLabel) anchoredChildren.getFirstChildOfClass( ConnectionLineLabel.class );
   }

   @Override
   public Object clone(){
      SDConnectionLine clonedConnection = (SDConnectionLine)super.clone();
      // The copy is bound to the clone as parent, so the clone's children follow the clone rather
      // than this line.
      clonedConnection.anchoredChildren = (AnchoredChildren)anchoredChildren.clone( clonedConnection );
      return clonedConnection;
   }
}
