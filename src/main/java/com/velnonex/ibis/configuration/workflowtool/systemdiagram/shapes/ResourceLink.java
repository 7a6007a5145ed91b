package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;

/**
 * This element is used to render a link within a pool.
 * This link is used to display a privileged Resource
 * within a pool.
 * 
 */
public class ResourceLink extends RectangularDrawElement implements AnchoredDrawElement<DrawElement>
{
   
   public static final int IMAGE_WIDTH = 16;
   public static final int IMAGE_HEIGHT = 16;
   
   /**
    * The element this link is anchored to. The element is not cloneable.
    */
   private DrawElement parentDrawElement;
   
   /**
    * @param parent The parent of this element
    */
   public ResourceLink( DrawElement parent )
   {
      // Placed at the parent's top-left corner with a fixed 16x16 size. For a compound parent the
      // arrange call below then repositions it.
      super( parent.getBounds().x, parent.getBounds().y, IMAGE_WIDTH, IMAGE_HEIGHT );

      parentDrawElement = parent;
      // For any other parent the link is not registered and stays at the parent's top-left corner.
      if( parent instanceof CompoundDrawElement )
      {
         CompoundDrawElement cde = (CompoundDrawElement) parent;
         // Registered before arrange, so arranging the parent's children also places this link.
         cde.getAnchoredChildren().addChild( this );
         cde.getAnchoredChildren().arrange( parent );
      }
   }


   @Override
   public String getWorkflowModuleIdentifier()
   {
      return null;
   }
   
   

   @Override
   public void setParent( DrawElement parent )
   {
      parentDrawElement = parent;
   }


   /**
    * @return the RessourceContainer 
    */
   @Override
   public DrawElement getParent()
   {
      return parentDrawElement;
   }


   @Override
   public boolean drawWithParent()
   {
      return false;
   }
   

   @Override
   public boolean isCloneable() {
      return false;
   }
}
