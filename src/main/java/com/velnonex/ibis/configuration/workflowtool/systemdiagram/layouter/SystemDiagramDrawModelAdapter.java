/*
 * Presents a DrawModel to the layout library as a graph: connection lines become edges, and every
 * other element except anchored ones becomes a node. Both lists are rebuilt from the model's
 * current elements on each call, with new adapter objects, so no adapter is reused between calls.
 * Edges use SystemDiagramConnectionLineAdapter, whose createDrawElementAdapter also yields
 * system-diagram adapters.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.layouter;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.layouting.DrawModelAdapter;
import com.velnonex.research.layouter.interfaces.EdgeInterface;
import com.velnonex.research.layouter.interfaces.NodeInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the draw model adapter for the SystemDiagramLayouter. It ensures that instead of
 * <code>DrawElementAdapter</code> and <code>ConnectionLineAdapter</code> our new adapters are used.
 * 
 */
public class SystemDiagramDrawModelAdapter extends DrawModelAdapter
{  
   /**
    * Creates a new instance of {@link SystemDiagramDrawModelAdapter}. 
    *
    * @param drawModel the draw model to be wrapped.
    */
   public SystemDiagramDrawModelAdapter(DrawModel drawModel)
   {
      super(drawModel);
   }

   @Override
   public List<EdgeInterface> getEdgesInternal()
   {
      ArrayList<EdgeInterface> elements = new ArrayList<EdgeInterface>();
      
      for (DrawElement drawElement : drawModel.getDrawElements())
      {
         if (drawElement instanceof ConnectionLine)
         {
            // Wrapping with the system-diagram subclass, not the base ConnectionLineAdapter, keeps
            // element lookups through this edge on system-diagram adapters.
            elements.add(new SystemDiagramConnectionLineAdapter(drawModel, (ConnectionLine) drawElement));
         }
      }
      
      return elements;
   }
   
   @Override
   public List<NodeInterface> getNodesInternal()
   {
      ArrayList<NodeInterface> elements = new ArrayList<NodeInterface>();
      
      for (DrawElement drawElement : drawModel.getDrawElements())
      {
         // Anchored elements are left out of the node list, and unless they are connection lines
         // they are left out of the edge list too.
         if (!(drawElement instanceof ConnectionLine) &&
               !(drawElement instanceof AnchoredDrawElement))
         {
            elements.add(new SystemDiagramDrawElementAdapter(drawModel, drawElement));
         }
      }
      
      return elements;
   }
}
