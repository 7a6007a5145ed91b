/*
 * Declares a content bit that holds one derivation, either a restriction or an extension. It can
 * read, set, remove or switch that derivation and report whether it is complex content.
 */
package com.velnonex.ibis.configuration.utils.xsd;

public interface XsdContent extends XsdContainer {

   
    XsdRestriction getRestriction();
    
    void setRestriction(XsdRestriction restriction);
    
    XsdExtension getExtension();
    
    void setExtension(XsdExtension extension);
    
    XsdDerivation getDerivation();
    
    XsdDerivation removeDerivation();
    
    boolean isComplexContent();
    
    XsdDerivation switchDerivationType();

}
