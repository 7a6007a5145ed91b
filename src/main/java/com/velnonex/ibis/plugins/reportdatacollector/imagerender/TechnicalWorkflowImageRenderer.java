/*
 * Paints a technical workflow diagram into a BufferedImage. The workflow is converted into a draw
 * model, using either the plain or the external-REST conversion, and set on a draw surface inside
 * a scroll pane. Both are sized from the model's computed size times the zoom, and the surface is
 * painted with antialiasing. Any exception is logged and the method returns null instead of an
 * image.
 */
package com.velnonex.ibis.plugins.reportdatacollector.imagerender;

import com.velnonex.ibis.configuration.ui.util.ImageHelper;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTestImgGen;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter;
import com.velnonex.ibis.plugins.reportdatacollector.ProcessReferenceHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_Workflows;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RepaintManager;

public class TechnicalWorkflowImageRenderer
{
   static final IBISTracer Tracer = IBISTracer.getTracer(TechnicalWorkflowImageRenderer.class);


   public BufferedImage render(I_Workflow workflow, boolean localWorkflow)
   {
      Tracer.log("generateTechnicalWorkflowPicture:"+workflow.getName()+"."+workflow.getVersion());
      // This shorthand uses no linked diagrams, no language, no REST conversion, no workflow set
      // and a zoom of 1.0.
      return render(workflow, localWorkflow, null, null, false, null, 1.0);
   }

   public  BufferedImage render(
         I_Workflow workflow, boolean localWorkflow
         , Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram
         , String language
         , boolean isExternalRestCall
         , I_Workflows allWorkflows
         , double zoomValue )
   {
      try
      {
         //create local swing panel to draw preview to image
         JPanel panel = new JPanel();

         JScrollPane workflowViewScrollPane = new JScrollPane(panel);
         final DrawSurface drawSurfacePanel = new DrawPanelTestImgGen();
         drawSurfacePanel.setScrollPane(workflowViewScrollPane);

         final TechnicalWorkflowToDrawModelConverter.DiagramType diagramType;
         if(localWorkflow)
            diagramType  = TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram;
         else
            diagramType  = TechnicalWorkflowToDrawModelConverter.DiagramType.ServerDiagram;

         DrawModel drawModel;

         // Only the REST conversion uses the linked diagrams, the language and allWorkflows. With
         // the plain conversion those arguments have no effect.
         if(isExternalRestCall)
            drawModel = TechnicalWorkflowToDrawModelConverter.convertForExternalRestCall(workflow, diagramType, true,
                  allOtherDiagramsWithLinksToThisDiagram, language, allWorkflows);
         else
            drawModel = TechnicalWorkflowToDrawModelConverter.convert(workflow, diagramType);

         drawSurfacePanel.setModel(drawModel);

         workflowViewScrollPane.getViewport().setBackground(Colors.businessWorkflowFrameBackgroundColor);
         workflowViewScrollPane.setViewportView(drawSurfacePanel);

         //calculate the size of the workflow
         ProcessReferenceHelper helper = new ProcessReferenceHelper();

         // The size is computed unscaled and then multiplied. Dimension.setSize(double, double)
         // rounds up, so 601x401 at zoom 1.5 becomes 902x602.
         Dimension size = helper.getWorkflowSize(drawModel, drawSurfacePanel);
         size.setSize(size.width * zoomValue, size.height * zoomValue);
         drawSurfacePanel.setSize(size);
         drawSurfacePanel.setMinimumSize(size);
         //because of using scroll pane, the size of the scroll pane is important
         workflowViewScrollPane.setSize(size);
         // The image below takes its width and height from the scroll pane, so the pane must carry
         // the zoomed size and not its default size.
         workflowViewScrollPane.setMinimumSize(size);

         drawSurfacePanel.setVisible(true);

         final BufferedImage img = ImageHelper.createImage(
               workflowViewScrollPane.getWidth(),
               workflowViewScrollPane.getHeight());
         final Graphics2D g2 = img.createGraphics();
         g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
               RenderingHints.VALUE_ANTIALIAS_ON);
         g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
               RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

         //set the scale
         drawSurfacePanel.getScaler().setScaleFactor(zoomValue);
         //paint without double buffering
         RepaintManager.currentManager(drawSurfacePanel).setDoubleBufferingEnabled(false);
         drawSurfacePanel.paint(g2);
         RepaintManager.currentManager(drawSurfacePanel).setDoubleBufferingEnabled(true);
         g2.dispose();


         return img;
      } catch (Exception ex)
      {
         Tracer.log(ex);
         return null;
      }

   }

}
