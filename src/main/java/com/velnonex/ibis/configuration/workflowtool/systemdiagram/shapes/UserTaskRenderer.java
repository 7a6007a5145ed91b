/*
 * Paints a user task by scaling the shared user task SVG to the task's width and height, offset by
 * the renderer's expansion, after filling the SVG's background part with the task's colour as
 * resolved for the current draw surface.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * System diagram specific renderer for user task shapes
 * 
 */
public class UserTaskRenderer extends BaseSystemDiagramDrawElementRenderer
{
   /**
    * One painter serves every renderer instance, so its fill colour must be set again before each
    * paint.
    */
   private static final SvgPainter userTaskPainter = SvgUtil.createSvgPainter( "22x22/colored/system-diagram-tool_usertask_22.svg" );

   @Override
   public void paintDrawElement( Graphics2D g )
   {
      UserTask userTask = (UserTask) getDrawElement();

      int width = (int) userTask.getWidth();
      int height = (int) userTask.getHeight();
      
      int x = getExpansion();
      int y = getExpansion();
      
      g.translate( x, y );
      adjustStyle( userTaskPainter, userTask );
      userTaskPainter.paint( g, width, height );
      g.translate( -x, -y );
   }
   
   protected void adjustStyle( SvgPainter svg, DrawElement element )
   {
	   UserTask userTask = (UserTask)element;
	   Color backgroundColor = userTask.getChangeableBackgroundColor().getColor(getDrawSurface(), userTask);
	   
	   svg.setFillColor( "background", backgroundColor );
   }
}
