/*
 * Places the small elements anchored to a system diagram shape relative to the parent's bounds.
 * The general arrange call checks the child's runtime type and hands it to the overload for
 * resource links, workflow links or comment indicators; any other child is left where it is.
 * Workflow links sit centred on the parent's bottom-right corner, and resource links move 20 units
 * further left when the parent also holds a workflow link.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractAnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;

import java.awt.Rectangle;

/**
 * Arranges the children of system diagram elements
 * 
 */
public class SDChildArranger extends AbstractAnchoredChildArranger
{
   /**
    * Returns the singleton instance of this arranger
    */
   public static AnchoredChildArranger getInstance()
   {
      return getInstance( SDChildArranger.class );
   }
   

   @Override
   public void arrange( DrawElement parent, AnchoredDrawElement child )
   {
      if( child instanceof ResourceLink )
      {
         arrange(parent, (ResourceLink) child );
      }
      else if( child instanceof WorkflowLink )
      {
         arrange(parent, (WorkflowLink) child );
      }
      
      else if(child instanceof CommentIndicator){
         arrange(parent, (CommentIndicator) child);
   }
   }
   

   @Override
   public void arrange( DrawElement parent, CommentIndicator comment )
   {
      final Rectangle parentBounds = parent.getBounds();
      // Puts the indicator near the top-right corner: parent x 100, width 30 and y 50 give (124,
      // 45).
      comment.x = parentBounds.x + parentBounds.width - 6;
      comment.y = parentBounds.y - 5;
   }


   /**
    * Arranges the given resource link
    */
   public void arrange( DrawElement parent, ResourceLink resourceLink )
   {
      boolean existsWorkflowLink = false;
      if( parent instanceof CompoundDrawElement )
      {
         AnchoredChildren anchoredChildren = ((CompoundDrawElement) parent).
            getAnchoredChildren();
         // A parent that is not a CompoundDrawElement counts as having no workflow link, so its
         // resource link stays on the corner.
         if( anchoredChildren.getWorkflowLink() != null )
         {
            existsWorkflowLink = true;
         }
      }
      final Rectangle parentBounds = parent.getBounds();
      
      // Example: parent x 100, width 30 and link width 16 give 100 + 30 - 8 = 122, or 102 when a
      // workflow link exists, keeping the two icons apart.
      resourceLink.x = parentBounds.x + parentBounds.width - resourceLink.width / 2.0 - ( existsWorkflowLink ? 20 : 0 );
      resourceLink.y = parentBounds.y + parentBounds.height - resourceLink.height / 2.0;
   }
   
   /**
    * Arranges the given workflow link
    */
   public void arrange( DrawElement parent, WorkflowLink workflowLink )
   {  
      final Rectangle parentBounds = parent.getBounds();
      workflowLink.x = parentBounds.x + parentBounds.width - workflowLink.width / 2.0;
      workflowLink.y = parentBounds.y + parentBounds.height - workflowLink.height / 2.0;
   }

}
