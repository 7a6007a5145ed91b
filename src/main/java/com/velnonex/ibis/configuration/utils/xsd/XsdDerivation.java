/*
 * Declares a restriction or extension with its base type and composition, a way to add attributes,
 * and a check on whether its parent is complex content.
 */
package com.velnonex.ibis.configuration.utils.xsd;

public interface XsdDerivation extends XsdContainer {

   boolean isParentComplexContent();

   XsdType getBase();

   void setBase(XsdTypeTopLevel base);

   XsdComposition getComposition();

   void setComposition(XsdComposition composition);
   
   void addAttribute(final XsdAttribute attRef);  
}
