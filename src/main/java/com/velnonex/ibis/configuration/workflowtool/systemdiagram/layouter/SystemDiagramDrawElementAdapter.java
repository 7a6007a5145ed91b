package com.velnonex.ibis.configuration.workflowtool.systemdiagram.layouter;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.layouting.DrawElementAdapter;

/**
 * This is the draw element adapter for the SystemDiagramLayouter. 
 * At the moment, everything will be done by the inherited methods.
 * 
 */
public class SystemDiagramDrawElementAdapter extends DrawElementAdapter
{
   /**
    * Creates a new instance of {@link SystemDiagramDrawElementAdapter}. 
    *
    * @param drawModel the draw model for the underlying element.
    * @param de the element that should be represented by this adapter.
    */
   public SystemDiagramDrawElementAdapter(DrawModel drawModel, DrawElement de)
   {
      // All behaviour comes from DrawElementAdapter. This subclass only gives the system diagram
      // element adapters their own type.
      super(drawModel, de);
   }
}
