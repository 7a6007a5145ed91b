package com.velnonex.ibis.configuration.workflowtool.systemdiagram.layouter;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.layouting.ConnectionLineAdapter;
import com.velnonex.research.layouter.interfaces.ObjectInterface;

/**
 * This is the connection line adapter for the SystemDiagramLayouter.
 * It makes sure, that the <code>SystemDiagramDrawElementAdapter</code> will be used instead of
 * <code>DrawElementAdapter</code>
 * 
 */
public class SystemDiagramConnectionLineAdapter extends ConnectionLineAdapter
{
   /**
    * Creates a new instance of {@link SystemDiagramConnectionLineAdapter}. 
    *
    * @param drawModel the underlying draw model.
    * @param cl the connection line represented by this adapter.
    */
   public SystemDiagramConnectionLineAdapter(DrawModel drawModel, ConnectionLine cl)
   {
      super(drawModel, cl);
   }

   /**
    * Overridden so that every adapter made through this factory method stays a system diagram
    * adapter. Connection lines get this class again, and all other elements get
    * SystemDiagramDrawElementAdapter.
    */
   @Override
   public ObjectInterface createDrawElementAdapter(DrawElement drawElement)
   {  
      // Only connection lines are told apart here. Every other element, anchored ones included,
      // falls through to the element adapter.
      if (drawElement instanceof ConnectionLine)
      {
         return new SystemDiagramConnectionLineAdapter(getDrawModel(), (ConnectionLine) drawElement);
      }
      else
      {
         return new SystemDiagramDrawElementAdapter(getDrawModel(), drawElement);
      }
   }
}
