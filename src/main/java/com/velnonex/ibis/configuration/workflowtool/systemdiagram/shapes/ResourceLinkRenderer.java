/*
 * Paints a resource link as one of four SVG icons chosen from its value's linked resources, pool
 * link data and resource type, centred in the renderer's area and ringed with an oval when
 * selected. A null value, or one with neither linked resources nor pool link data, paints nothing.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.links.LinkTypes;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * The renderer for the RessourceLink class
 *
 */
public class ResourceLinkRenderer extends DefaultDrawElementRenderer
{

   /**
    * Default constructor of the ResourceLinkRenderer
    */
   public ResourceLinkRenderer()
   {
      super( true );
   }

   @Override
   public void paintDrawElement( final Graphics2D g )
   {  
      ResourceLink rl = (ResourceLink)getDrawElement();
      ResourceLinkValue value = (ResourceLinkValue)getDrawElement().getDrawElementValue();
      if(value != null){
         SvgPainter painter = null;
         // Branch order matters: resources together with pool link data give type 17 whether or
         // not a resource type is set, and the resource type is only checked once no resources are
         // linked.
         if(value.existLinkedResources() && value.getPoolLinksContainer().hasLinkDatas()){
            painter = LinkTypes.getSvgPainter( 17 );
         } else if(value.existLinkedResources()){
            painter = LinkTypes.getSvgPainter( 5 );
         } else if(value.getPoolLinksContainer().hasLinkDatas() && value.getResourceType() != null){
            painter = LinkTypes.getSvgPainter( 15 );
         } else if(value.getPoolLinksContainer().hasLinkDatas()){
            painter = LinkTypes.getSvgPainter( 1 );
         }
         
         if(painter != null){
            int width = (int)rl.getWidth();
            int height = (int)rl.getHeight();
    
            // Centres the icon: a 16-wide element in a 20-wide renderer gives x = (20 - 16) / 2 =
            // 2.
            int x = (getWidth()-width)/2;
            int y = (getHeight()-height)/2;
    
            g.translate( x, y );
            painter.paint( g );
            // Undoing the shift restores the original origin, so the oval below is drawn at x and
            // y directly.
            g.translate( -x, -y );
            // rendering hint 1 marks a selected element
            Color col = getRenderingHint()==1 ? Colors.workflowSelectionColor : Colors.workflowGeneralColor;
            if(col != Colors.workflowGeneralColor){
               g.setColor( col );
               g.drawOval( x, y, width, height );
            }
         }
      }
   }
   
}
