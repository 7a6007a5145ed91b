/*
 * Holds the label prefixes that make up a metadata comment string, which MetaInfo parses, and a
 * helper that collects the outgoing connection lines of a diagram element.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

import java.util.HashSet;
import java.util.Set;

public class ConverterUtils{

   public static final String BPD_NAME_KEY = "Diagram name: ";
   public static final String BPD_ELEMENT_ID_KEY  = "Element id: ";
   public static final String TEMPLATE_MODULE_ID_KEY  = "Template module id: ";
   public static final String BPD_VERSION_KEY = "Version: ";
   public static final String EDITABLE_KEY    = "Editable: ";
   public static final String META_INFO_KEY   = "TWFGeneration.metaInfo";

   /**
    * Scans every connection line of the model and keeps those whose source is the given element,
    * so the cost grows with the number of lines in the model; an element with no outgoing lines
    * yields an empty set.
    */
   public static Set<ConnectionLine> getElementConnectionLinesToTarget(DrawElement sourceElement, DrawModel model){
      Set<ConnectionLine> lines = new HashSet<ConnectionLine>();
      for(ConnectionLine line : model.getConnectionLines()){
         if(line.isSource(sourceElement)){
            lines.add(line);
         }
      }
      return lines;
   }
}
