package com.velnonex.ibis.configuration.workflowtool.systemdiagram.layouter;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AbstractDiagramLayouter;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.converter.DrawModelToSystemDiagramConverter;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.converter.SystemDiagramToDrawModelConverter;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.research.layouter.sugiyama.SugiyamaLayoutAlgorithm;

import java.util.Properties;

/**
 * This class is some autolayouter for the system diagram based on the sugiyama algorithm. Wrapping our draw model is done by <code>SystemDiagramDrawModelAdapter</code> 
 *
 */
public class SystemDiagramLayouter extends AbstractDiagramLayouter
{
   /**
    * A new algorithm with empty properties is created on each call, so no state carries over from
    * one layout to the next.
    */
   @Override
   public void layout(DrawModel drawModel) throws Exception
   {
      // Create the adapter instance.
      SystemDiagramDrawModelAdapter drawModelAdapter = new SystemDiagramDrawModelAdapter(drawModel);
      
      // Create an instance of the sugiyama algorithm.
      SugiyamaLayoutAlgorithm layoutAlgorithm = new SugiyamaLayoutAlgorithm(true, new Properties());
      
      // Start the algorithm on our graph.
      layoutAlgorithm.layoutModel(drawModelAdapter);
   }
   
   /**
    * This method lays out an {@link DrawModel} retrieved by a given workflow.
    * @param workflow the workflow.
    * @throws Exception if something went wrong.
    */
   public void layout(I_Workflow workflow) throws Exception
   {
      // Convert the workflow into a DrawModel and layout it.
      DrawModel drawModel = SystemDiagramToDrawModelConverter.convert(workflow, false);
      // Order matters: convert to a draw model, lay it out, then write it back. If layout throws,
      // the conversion back into the workflow is skipped.
      this.layout(drawModel);
      
      // Now convert the draw model into the workflow again.
      DrawModelToSystemDiagramConverter.convert(drawModel, workflow);
   }
}
